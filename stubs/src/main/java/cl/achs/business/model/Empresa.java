/*
 * Stand-in del cliente SCAI (servicio de acceso de ACHS), que ningun
 * repositorio publica. Solo lo que usa SCAIAbstractCommonController.scaiinit;
 * guarda en memoria lo que recibe.
 */
package cl.achs.business.model;

public class Empresa {

	private int rut;

	public Empresa(int rut) {
		this.rut = rut;
	}

	public String toString() {
		return "Empresa [rut: " + rut + "]";
	}
}
