/*
 * Stand-in del cliente SCAI (servicio de acceso de ACHS), que ningun
 * repositorio publica. Solo lo que usa SCAIAbstractCommonController.scaiinit;
 * guarda en memoria lo que recibe.
 */
package cl.achs.scai.client.core.mock;

import cl.achs.business.model.Usuario;

import java.util.HashMap;
import java.util.Map;

public class UsuarioServiciosMockImpl {

	private static Map usuarios = new HashMap();

	public static Usuario addUsuario(String login, int rut, String nombres, String paterno, String materno,
			String mail, String telefono) {
		Usuario usuario = new Usuario(login, rut, nombres, paterno, materno, mail, telefono);
		usuarios.put(login, usuario);
		return usuario;
	}
}
