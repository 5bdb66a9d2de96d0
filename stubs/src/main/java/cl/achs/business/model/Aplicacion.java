/*
 * Stand-in del cliente SCAI (servicio de acceso de ACHS), que ningun
 * repositorio publica. Solo lo que usa SCAIAbstractCommonController.scaiinit;
 * guarda en memoria lo que recibe.
 */
package cl.achs.business.model;

public class Aplicacion {

	private String codigo;

	public Aplicacion(String codigo) {
		this.codigo = codigo;
	}

	public String toString() {
		return "Aplicacion [codigo: " + codigo + "]";
	}
}
