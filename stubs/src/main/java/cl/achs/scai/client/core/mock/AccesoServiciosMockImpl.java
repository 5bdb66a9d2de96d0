/*
 * Stand-in del cliente SCAI (servicio de acceso de ACHS), que ningun
 * repositorio publica. Solo lo que usa SCAIAbstractCommonController.scaiinit;
 * guarda en memoria lo que recibe.
 */
package cl.achs.scai.client.core.mock;

import cl.achs.business.model.Acceso;
import cl.achs.business.model.Aplicacion;
import cl.achs.business.model.Empresa;
import cl.achs.business.model.Usuario;

import java.util.ArrayList;
import java.util.List;

public class AccesoServiciosMockImpl {

	private static List accesos = new ArrayList();

	public static Acceso addAcceso(Usuario usuario, Empresa empresa, Aplicacion aplicacion, List perfiles) {
		Acceso acceso = new Acceso(usuario, empresa, aplicacion, perfiles);
		accesos.add(acceso);
		return acceso;
	}
}
