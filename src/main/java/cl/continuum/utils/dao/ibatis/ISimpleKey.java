package cl.continuum.utils.dao.ibatis;

/**
 * Objeto persistente identificado por un id numerico.
 */
public interface ISimpleKey extends IPersistenteEngine {

	public int getId();

	public void setId(int id);
}
