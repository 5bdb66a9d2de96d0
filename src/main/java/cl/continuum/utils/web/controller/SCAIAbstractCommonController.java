package cl.continuum.utils.web.controller;

import cl.achs.business.model.Acceso;
import cl.achs.business.model.Aplicacion;
import cl.achs.business.model.Empresa;
import cl.achs.business.model.Usuario;
import cl.achs.scai.client.core.mock.AccesoServiciosMockImpl;
import cl.achs.scai.client.core.mock.AplicacionesServiciosMockImpl;
import cl.achs.scai.client.core.mock.EmpresasServiciosMockImpl;
import cl.achs.scai.client.core.mock.ServicioAccesoWebMockImpl;
import cl.achs.scai.client.core.mock.UsuarioServiciosMockImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContextException;
import org.springframework.web.bind.RequestUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Extiende el controlador comun con la inicializacion de accesos desde SCAI.
 */
public class SCAIAbstractCommonController extends AbstractCommonController {

	public SCAIAbstractCommonController() throws ApplicationContextException {
		super();
	}

	public SCAIAbstractCommonController(Object delegate) throws ApplicationContextException {
		super(delegate);
	}

	/**
	 * Genera los datos de acceso del usuario conectado a partir de los
	 * parametros recibidos.
	 * 
	 * Luego de generar los datos necesarios para la aplicacion, redirecciona al
	 * metodo pasado por el parametro <i>redirect</i> o al metodo index, donde
	 * se encuentra la pagina inicial.
	 * 
	 * @param req
	 *            objeto HttpServletRequest con los parametros enviados desde
	 *            SCAI.
	 * @param resp
	 *            objeto HttpServletResponse con los elementos para dar la
	 *            respuesta al cliente.
	 * @return ModelAndView con el objeto e informacion para mostrar en la
	 *         pagina actual.
	 * @throws Exception
	 *             en caso de error.
	 */
	public ModelAndView scaiinit(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		// Each required parameter makes Spring throw a binding exception if it is missing, before
		// anything is stored for this clave.
		String clave = RequestUtils.getRequiredStringParameter(req, "clave");
		String loginUsuario = RequestUtils.getRequiredStringParameter(req, "loginUsuario");
		String rutUsuario = RequestUtils.getRequiredStringParameter(req, "rutUsuario");
		String codigoAplicacion = RequestUtils.getRequiredStringParameter(req, "codigoAplicacion");
		String rutEmpresa = RequestUtils.getRequiredStringParameter(req, "rutEmpresa");
		String listaPerfiles = RequestUtils.getRequiredStringParameter(req, "listaPerfiles");
		String uNombres = RequestUtils.getStringParameter(req, "unombres", "");
		String uAPaterno = RequestUtils.getStringParameter(req, "upaterno", "");
		String uAMaterno = RequestUtils.getStringParameter(req, "umaterno", "");
		String uMail = RequestUtils.getStringParameter(req, "umail", "");
		String uTelefono = RequestUtils.getStringParameter(req, "utelefono", "");

		// String.split drops trailing empty entries, so "A,B," yields two codes, but "A,,B" still
		// passes an empty code to the lookup.
		String[] sp = listaPerfiles.split(",");

		// The clave must be registered first; every following setter and the access created below
		// are keyed by it.
		ServicioAccesoWebMockImpl.setClaveUsuarioConectado(req, clave);

		/** aplicacion que se conecta a traves de SCAI */
		log.info("Buscando aplicacion por codigo: " + codigoAplicacion);
		Aplicacion 	aplicacion = AplicacionesServiciosMockImpl.buscaPorCodigo(codigoAplicacion);
		log.info("Aplicacion conectada: " + aplicacion);
		ServicioAccesoWebMockImpl.setAplicacionConectada(clave, aplicacion);

		/** empresa que se conecta a traves de SCAI */
		log.info("Buscando empresa por rut: " + rutEmpresa);
		// A rutEmpresa that is not a plain integer, including one with separators, throws
		// NumberFormatException here.
		Empresa empresa = EmpresasServiciosMockImpl.buscaPorId(Integer.parseInt(rutEmpresa));
		log.info("Empresa conectada: " + empresa);
		ServicioAccesoWebMockImpl.setEmpresaConectada(clave, empresa);

		/** inicializar usuario y perfiles */
		log.info("Creando usuario conectado: " + loginUsuario);
		// rutUsuario is parsed the same way and fails the same way on non-numeric input.
		Usuario usuario = UsuarioServiciosMockImpl.addUsuario(loginUsuario, Integer.parseInt(rutUsuario), uNombres, uAPaterno, uAMaterno, uMail, uTelefono);
		log.info("Usuario creado: " + usuario);
		ServicioAccesoWebMockImpl.setLoginUsuarioConectado(clave, usuario.getLogin());

		List perfiles = new ArrayList();
		for (int i = 0; i < sp.length; i++) {
			// Codes are trimmed and upper-cased, so " admin" and "ADMIN" resolve to the same
			// profile.
			perfiles.add(ServicioAccesoWebMockImpl.buscaPorCodigo(sp[i].trim().toUpperCase()));
		}
		log.info("Lista de perfiles: " + perfiles);
		ServicioAccesoWebMockImpl.setPerfilesConectado(clave, perfiles);

		// creo un acceso de usuario con los parametros
		log.info("Creando acceso del usuario conectado");
		Acceso acc = AccesoServiciosMockImpl.addAcceso(usuario, empresa, aplicacion, perfiles);
		
		// guardo el acceso del usuario creado
		log.info("Guardando el acceso creado en la sesion con la clave[accesoUsuario]");
		// Creates a session if the request has none.
		HttpSession session = req.getSession(true);
		session.setAttribute("accesoUsuario", acc);

		// ahora se redirecciona el flujo al metodo requerido
		String redirect = RequestUtils.getStringParameter(req, "redirect");
		// A missing or blank redirect falls through to index.
		if(StringUtils.isNotBlank(redirect)){
			log.info("Redireccionando al metodo: " + redirect);
			// Only public methods, including inherited ones, taking exactly (HttpServletRequest,
			// HttpServletResponse) are found; any other name throws NoSuchMethodException.
			Method m = getClass().getMethod(
					redirect, 
					new Class[] { 
							HttpServletRequest.class, 
							HttpServletResponse.class });
			if (m != null) {
				// The target must return a ModelAndView or the cast fails; exceptions it throws
				// arrive wrapped in InvocationTargetException.
				return (ModelAndView) m.invoke(this, new Object[] { req, resp });
			}
		}
		
		// no hay  metodo de redireccion entonces se llama al index.
		return index(req, resp);
	}
	
	
	/**
	 * Metodo index por defecto.
	 * 
	 * @param req objeto HttpServletRequest.
	 * @param resp objeto HttpServletResponse.
	 * @return ModelAndView con el objeto e informacion para mostrar en la pagina actual.
	 * @throws Exception en caso de errores.
	 */
	public ModelAndView index(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Returns a ModelAndView with no view name and an empty model.
		return new ModelAndView();
	}
}
