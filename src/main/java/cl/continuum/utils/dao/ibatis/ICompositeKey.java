package cl.continuum.utils.dao.ibatis;

/**
 * Objeto persistente identificado por una clave compuesta.
 */
public interface ICompositeKey extends IPersistenteEngine {

	public Object getId();
}
