package cl.continuum.utils.dao.ibatis;

/**
 * Objeto que el IbatisEngine puede guardar en bbdd.
 */
public interface IPersistenteEngine {

	/**
	 * @return <code>true</code> si el objeto ya existe en bbdd.
	 */
	public boolean isPersistente();
}
