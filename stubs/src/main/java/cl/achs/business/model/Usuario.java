/*
 * Stand-in del cliente SCAI (servicio de acceso de ACHS), que ningun
 * repositorio publica. Solo lo que usa SCAIAbstractCommonController.scaiinit;
 * guarda en memoria lo que recibe.
 */
package cl.achs.business.model;

public class Usuario {

	private String login;
	private int rut;
	private String nombres;
	private String paterno;
	private String materno;
	private String mail;
	private String telefono;

	public Usuario(String login, int rut, String nombres, String paterno, String materno, String mail, String telefono) {
		this.login = login;
		this.rut = rut;
		this.nombres = nombres;
		this.paterno = paterno;
		this.materno = materno;
		this.mail = mail;
		this.telefono = telefono;
	}

	public String getLogin() {
		return login;
	}

	public String toString() {
		return "Usuario [login: " + login + ", rut: " + rut + ", nombres: " + nombres + ", paterno: " + paterno
				+ ", materno: " + materno + ", mail: " + mail + ", telefono: " + telefono + "]";
	}
}
