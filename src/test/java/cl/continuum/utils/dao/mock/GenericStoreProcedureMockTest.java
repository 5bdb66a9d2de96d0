/*
 * Checks GenericStoreProcedureMock with an executor that records the inputs it receives and
 * answers with one row or, when a cursor is requested, a map holding two rows under rs. No
 * database is touched; the empty BasicDataSourceEx only satisfies the constructor.
 */
package cl.continuum.utils.dao.mock;

import cl.continuum.utils.dao.BasicDataSourceEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class GenericStoreProcedureMockTest extends TestCase {

	/**
	 * JUnit builds a new test instance for each test method, so this map starts empty in every
	 * test.
	 */
	private final Map recibidos = new HashMap();

	/** Ejecutor de la aplicacion: guarda los parametros y responde con una o dos filas. */
	private GenericStoreProcedureMock sp(final boolean conCursor) {
		GenericStoreProcedureMock sp = new GenericStoreProcedureMock("SP_CLIENTE", new BasicDataSourceEx());
		sp.setGenericStoreProcedureExecuteMock(new GenericStoreProcedureExecuteMock() {
			public Map execute(Map params) {
				recibidos.putAll(params);
				Map fila = new HashMap();
				fila.put("NOMBRE", "Ana");
				fila.put("COD", params.get("P_COD"));
				if (!conCursor) {
					return fila;
				}
				Map salida = new HashMap();
				salida.put("rs", new ArrayList(Arrays.asList(new Object[] { fila, fila })));
				return salida;
			}
		});
		sp.setParameters(Arrays.asList(new Object[] { "{type:'IN', datatype:'CHAR(4)', name:'P_COD', defaultValue:'ab'}",
				"{type:'IN', datatype:'INT(6)', name:'P_ID'}" }));
		return sp;
	}

	public void testElEjecutorRecibeLosParametrosYSuRespuestaVuelve() throws Exception {
		Map params = new HashMap();
		params.put("P_ID", "17");
		List filas = sp(true).listData(params);
		// CHAR(4) pads the default 'ab' with two spaces and INT(6) zero-fills "17" to 000017.
		assertEquals("ab  ", recibidos.get("P_COD"));
		assertEquals("000017", recibidos.get("P_ID"));
		assertEquals(2, filas.size());
		assertEquals("Ana", ((Map) sp(true).getObject(params)).get("NOMBRE"));
		assertEquals("Ana", sp(true).getDataJSON(params).getString("NOMBRE"));
		assertEquals(2, sp(true).listDataJSON(params).length());
	}

	public void testSinCursorLaRespuestaEsUnaFila() throws Exception {
		// Called without arguments, the declared defaults are used, and the single-row answer is
		// wrapped as a one-element rs list.
		Map data = sp(false).getData();
		assertEquals(1, ((List) data.get("rs")).size());
		assertEquals("ab  ", sp(false).getDataJSON().getString("COD"));
	}
}
