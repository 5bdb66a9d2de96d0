/*
 * Minimal domain object keyed by a numeric id; it counts as already stored only when the id is
 * positive, so a new instance with id 0 is treated as not yet saved.
 */
package cl.continuum.utils.dao.ibatis;

/** Objeto de dominio de la aplicacion. */
public class Cliente implements ISimpleKey {

	private int id;
	private String nombre;

	public Cliente() {
	}

	public Cliente(String nombre) {
		this.nombre = nombre;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getNombre() { return nombre; }
	public void setNombre(String nombre) { this.nombre = nombre; }

	public boolean isPersistente() {
		return id > 0;
	}
}
