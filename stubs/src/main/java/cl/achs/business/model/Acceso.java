/*
 * Stand-in del cliente SCAI (servicio de acceso de ACHS), que ningun
 * repositorio publica. Solo lo que usa SCAIAbstractCommonController.scaiinit;
 * guarda en memoria lo que recibe.
 */
package cl.achs.business.model;

import java.util.List;

public class Acceso {

	private Usuario usuario;
	private Empresa empresa;
	private Aplicacion aplicacion;
	private List perfiles;

	public Acceso(Usuario usuario, Empresa empresa, Aplicacion aplicacion, List perfiles) {
		this.usuario = usuario;
		this.empresa = empresa;
		this.aplicacion = aplicacion;
		this.perfiles = perfiles;
	}

	public String toString() {
		return "Acceso [usuario: " + usuario + ", empresa: " + empresa + ", aplicacion: " + aplicacion
				+ ", perfiles: " + perfiles + "]";
	}
}
