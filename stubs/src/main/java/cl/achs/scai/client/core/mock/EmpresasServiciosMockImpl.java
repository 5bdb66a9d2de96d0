/*
 * Stand-in del cliente SCAI (servicio de acceso de ACHS), que ningun
 * repositorio publica. Solo lo que usa SCAIAbstractCommonController.scaiinit;
 * guarda en memoria lo que recibe.
 */
package cl.achs.scai.client.core.mock;

import cl.achs.business.model.Empresa;

public class EmpresasServiciosMockImpl {

	public static Empresa buscaPorId(int rut) {
		return new Empresa(rut);
	}
}
