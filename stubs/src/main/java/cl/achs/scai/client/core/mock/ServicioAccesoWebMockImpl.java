/*
 * Stand-in del cliente SCAI (servicio de acceso de ACHS), que ningun
 * repositorio publica. Solo lo que usa SCAIAbstractCommonController.scaiinit;
 * guarda en memoria lo que recibe.
 */
package cl.achs.scai.client.core.mock;

import cl.achs.business.model.Aplicacion;
import cl.achs.business.model.Empresa;
import cl.achs.business.model.Perfil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Datos de la conexion de cada usuario, por su clave SCAI.
 */
public class ServicioAccesoWebMockImpl {

	private static Map conexiones = new HashMap();

	private static Map getConexion(String clave) {
		Map conexion = (Map) conexiones.get(clave);
		if (conexion == null) {
			conexion = new HashMap();
			conexiones.put(clave, conexion);
		}
		return conexion;
	}

	public static void setClaveUsuarioConectado(HttpServletRequest req, String clave) {
		req.getSession(true).setAttribute("claveUsuarioConectado", clave);
	}

	public static void setAplicacionConectada(String clave, Aplicacion aplicacion) {
		getConexion(clave).put("aplicacion", aplicacion);
	}

	public static void setEmpresaConectada(String clave, Empresa empresa) {
		getConexion(clave).put("empresa", empresa);
	}

	public static void setLoginUsuarioConectado(String clave, String login) {
		getConexion(clave).put("login", login);
	}

	public static void setPerfilesConectado(String clave, List perfiles) {
		getConexion(clave).put("perfiles", perfiles);
	}

	public static Perfil buscaPorCodigo(String codigo) {
		return new Perfil(codigo);
	}
}
