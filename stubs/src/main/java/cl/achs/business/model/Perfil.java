/*
 * Stand-in del cliente SCAI (servicio de acceso de ACHS), que ningun
 * repositorio publica. Solo lo que usa SCAIAbstractCommonController.scaiinit;
 * guarda en memoria lo que recibe.
 */
package cl.achs.business.model;

public class Perfil {

	private String codigo;

	public Perfil(String codigo) {
		this.codigo = codigo;
	}

	public String toString() {
		return "Perfil [codigo: " + codigo + "]";
	}
}
