/*
 * Exercises UtilEngine, which turns objects into fixed-width text records and back using the
 * InfoAtributo list each ContenedorInfoAtributo returns. Each attribute gives a property name,
 * type and width; a container attribute embeds the nested object's own record, and a name with @
 * reaches a property of a nested object through its getter. The engine is a shared singleton, so
 * the interceptor switch turned on in one test is turned off again in a finally block.
 */
package cl.continuum.utils.reflection.lp;

import cl.continuum.utils.DateUtil;
import cl.continuum.utils.reflection.lp.exceptions.business.DataSizeFormatException;
import cl.continuum.utils.reflection.lp.exceptions.business.ObligatoryDataException;
import cl.continuum.utils.reflection.lp.exceptions.system.CompilerException;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import junit.framework.TestCase;

public class UtilEngineTest extends TestCase {

	public static class Contacto {
		private String mail;
		public String getMail() { return mail; }
		public void setMail(String mail) { this.mail = mail; }
	}

	public static class Direccion implements ContenedorInfoAtributo {
		private String calle;
		private Integer numero;
		public String getCalle() { return calle; }
		public void setCalle(String calle) { this.calle = calle; }
		public Integer getNumero() { return numero; }
		public void setNumero(Integer numero) { this.numero = numero; }
		public InfoAtributo[] atributosIn() {
			// The widths add up to 14, 10 for calle plus 4 for numero, which is the width Persona
			// gives its direccion attribute.
			return new InfoAtributo[] { new InfoAtributo("calle", String.class, 10), new InfoAtributo("numero", Integer.class, 4) };
		}
		public InfoAtributo[] atributosOut() { return atributosIn(); }
	}

	public static class Persona implements ContenedorInfoAtributo {
		private String nombre;
		private Integer edad;
		private Date nacimiento;
		private Timestamp hora;
		private Direccion direccion = new Direccion();
		private Contacto contacto = new Contacto();
		public String getNombre() { return nombre; }
		public void setNombre(String nombre) { this.nombre = nombre; }
		public Integer getEdad() { return edad; }
		public void setEdad(Integer edad) { this.edad = edad; }
		public Date getNacimiento() { return nacimiento; }
		public void setNacimiento(Date nacimiento) { this.nacimiento = nacimiento; }
		public Timestamp getHora() { return hora; }
		public void setHora(Timestamp hora) { this.hora = hora; }
		public Direccion getDireccion() { return direccion; }
		public void setDireccion(Direccion direccion) { this.direccion = direccion; }
		public Contacto getContacto() { return contacto; }
		public InfoAtributo[] atributosIn() {
			// nombre is the only attribute marked obligatory by the fourth argument; contacto@mail
			// reaches mail through getContacto, and Persona has no setContacto.
			return new InfoAtributo[] { new InfoAtributo("nombre", String.class, 10, true), new InfoAtributo("edad", Integer.class, 3),
					new InfoAtributo("nacimiento", Date.class, 8), new InfoAtributo("hora", Timestamp.class, 4),
					new InfoAtributo("direccion", ContenedorInfoAtributo.class, 14), new InfoAtributo("contacto@mail", String.class, 12) };
		}
		public InfoAtributo[] atributosOut() { return atributosIn(); }
	}

	/** Entrada con nombre y edad; la salida los devuelve al reves tras un relleno sin nombre. */
	public static class Eco implements ContenedorInfoAtributo {
		public InfoAtributo[] atributosIn() {
			return new InfoAtributo[] { new InfoAtributo("nombre", String.class, 4), new InfoAtributo("edad", Integer.class, 2) };
		}
		public InfoAtributo[] atributosOut() {
			return new InfoAtributo[] { new InfoAtributo(InfoAtributo.SIN_NOMBRE, String.class, 3), new InfoAtributo("edad", Integer.class, 2),
					new InfoAtributo("nombre", String.class, 4) };
		}
	}

	private UtilEngine engine = UtilEngine.getUtilEngine();

	private Persona persona() throws Exception {
		Persona p = new Persona();
		p.setNombre("Ana");
		p.setEdad(new Integer(35));
		p.setNacimiento(new java.text.SimpleDateFormat("dd/MM/yyyy").parse("02/01/1990"));
		p.setHora(new Timestamp(new java.text.SimpleDateFormat("HH:mm").parse("10:30").getTime()));
		p.getDireccion().setCalle("Prat");
		p.getDireccion().setNumero(new Integer(123));
		p.getContacto().setMail("ana@x.cl");
		return p;
	}

	public void testCompilaYDescompilaUnRegistro() throws Exception {
		String registro = engine.compilar(persona());
		// Traced field by field: name padded to 10, age 35 zero-filled to 3 as 035, birth date as
		// ddMMyyyy 02011990, time as HHmm 1030, street padded to 10 and number zero-filled to 4 as
		// 0123, then the mail padded to 12, 51 characters in all.
		assertEquals("Ana       035020119901030Prat      0123ana@x.cl    ", registro);

		Persona leida = new Persona();
		engine.descompilar(leida, registro);
		assertEquals("Ana", leida.getNombre());
		assertEquals(new Integer(35), leida.getEdad());
		assertEquals("02011990", DateUtil.formatDate(leida.getNacimiento(), "ddMMyyyy"));
		assertEquals("1030", DateUtil.formatDate(leida.getHora(), "HHmm"));
		assertEquals("Prat", leida.getDireccion().getCalle());
		assertEquals(new Integer(123), leida.getDireccion().getNumero());
		assertEquals("ana@x.cl", leida.getContacto().getMail());
	}

	public void testErroresDeCompilacion() throws Exception {
		Persona p = persona();
		// Nineteen characters exceed the width of 10, and 1000 needs four digits against a width
		// of 3; both must raise DataSizeFormatException, while a null obligatory name raises
		// ObligatoryDataException.
		p.setNombre("un nombre muy largo");
		try {
			engine.compilar(p);
			fail("texto largo");
		} catch (DataSizeFormatException e) {
		}
		p = persona();
		p.setEdad(new Integer(1000));
		try {
			engine.compilar(p);
			fail("numero largo");
		} catch (DataSizeFormatException e) {
		}
		p = persona();
		p.setNombre(null);
		try {
			engine.compilar(p);
			fail("obligatorio");
		} catch (ObligatoryDataException e) {
		}
		try {
			// The anonymous subclass declares an attribute with no getter, which compilar must
			// report as CompilerException.
			engine.compilar(new Persona() {
				public InfoAtributo[] atributosIn() {
					return new InfoAtributo[] { new InfoAtributo("noExiste", String.class, 3) };
				}
			});
			fail("getter inexistente");
		} catch (CompilerException e) {
		}
	}

	public void testFechaYHoraEnCerosSeLeenNull() throws Exception {
		Persona p = persona();
		// Date and time fields made only of zeros decode to null instead of a date.
		engine.descompilar(p, "Ana       035000000000000Prat      0123ana@x.cl    ");
		assertNull(p.getNacimiento());
		assertNull(p.getHora());
	}

	public void testInicializaDejaLosNullComoValoresVacios() throws Exception {
		Persona p = persona();
		p.setEdad(null);
		p.getContacto().setMail(null);
		// Initialising replaces null values with empty ones, 0 for Integer and an empty String,
		// also for the nested mail.
		engine.inicializaContenedorInfoAtributo(p);
		assertEquals(new Integer(0), p.getEdad());
		assertEquals("", p.getContacto().getMail());
	}

	public void testInterceptorTest() throws Exception {
		// While the interceptor is off the record comes back unchanged; once on, the HDR header is
		// removed, the name and age are read with the input widths 4 and 2, and written in the
		// output order: three blank filler characters, 07, then the name with its trailing space.
		assertEquals("HDRAna 07", engine.interceptorTest(Eco.class, "HDR", "HDRAna 07"));
		engine.habilitarInterceptorTest(true);
		try {
			assertEquals("   07Ana ", engine.interceptorTest(Eco.class, "HDR", "HDRAna 07"));
		} finally {
			engine.habilitarInterceptorTest(false);
		}
	}

	public void testGetValoresFromGetters() throws Exception {
		InfoAtributo[] atributos = { new InfoAtributo("nombre", String.class, 10), new InfoAtributo("noExiste", String.class, 3) };
		// Unlike compilar, a missing getter is skipped here and leaves no key in the map.
		Map valores = engine.getValoresFromGetters(persona(), atributos);
		assertEquals("Ana", valores.get("nombre"));
		assertFalse(valores.containsKey("noExiste"));
	}

	public void testSetValorAMetodoConvierteAlTipoDelAtributo() throws Exception {
		Persona p = new Persona();
		// Text is converted to the attribute's type: 042 becomes 42, surrounding spaces are
		// trimmed, an all-zero date becomes null, and a container attribute splits its 14
		// characters among the nested fields.
		engine.setValorAMetodo(p, new InfoAtributo("edad", Integer.class, 3), "042");
		engine.setValorAMetodo(p, new InfoAtributo("nombre", String.class, 10), " Eva  ");
		engine.setValorAMetodo(p, new InfoAtributo("nacimiento", Date.class, 8), "00000000");
		assertEquals(new Integer(42), p.getEdad());
		assertEquals("Eva", p.getNombre());
		assertNull(p.getNacimiento());
		engine.setValorAMetodo(p, new InfoAtributo("direccion", ContenedorInfoAtributo.class, 14), "Prat      0123");
		assertEquals("Prat", p.getDireccion().getCalle());
		assertEquals(new Integer(123), p.getDireccion().getNumero());
	}

	public void testIsValido() {
		// isValido checks both type and width: four characters fit width 5, six do not, and an
		// Integer does not match a String attribute.
		InfoAtributo texto = new InfoAtributo("nombre", String.class, 5);
		assertTrue(texto.isValido("abcd"));
		assertFalse(texto.isValido("abcdef"));
		assertFalse(texto.isValido(12));
		assertTrue(new InfoAtributo("edad", Integer.class, 3).isValido(12));
	}
}
