/*
 * Maps each operation on a persistent object to an iBatis mapped statement whose id is a verb
 * prefix, an optional namespace and the object's short class name, such as
 * "update.ventas.Cliente", and runs it through the shared SqlMapClientTemplate. Single-column and
 * multi-column updates bypass the mappings and go through a lazily built JdbcTemplate, with values
 * bound as parameters and table or column names checked against an identifier pattern.
 * insertOrUpdateObject picks insert or update from the object's own persistence flag and can first
 * look for duplicates through a "get.equals" query fed by reflection-built criteria. The batch and
 * transaction variants run those same per-object calls inside both a Spring DataSource transaction
 * and an iBatis SqlMapClient transaction. Several lookups return null or 0 instead of throwing
 * when iBatis raises SqlMapException.
 */
package cl.continuum.utils.dao.ibatis;

import cl.continuum.utils.dao.exceptions.DuplicateRegisterException;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapException;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.orm.ibatis.SqlMapClientTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class IbatisEngine {
	
	/**
	 * Shared by every instance; most debug messages are guarded by isDebugEnabled so the string
	 * concatenation only happens when debug logging is on.
	 */
	protected static final Log log = LogFactory.getLog(IbatisEngine.class); 
	
	/**
	 * Used by every mapped-statement operation; it is never created here, so it must be injected
	 * before any object method is called.
	 */
	protected SqlMapClientTemplate sqlMapClientTemplate;
	
	/**
	 * Only used by updateColumna and updateColumnas; built on demand from dataSource when not
	 * injected.
	 */
	protected JdbcTemplate jdbcTemplate;
	
	protected DataSource dataSource;

	public SqlMapClientTemplate getSqlMapClientTemplate() {
		return sqlMapClientTemplate;
	}

	public void setSqlMapClientTemplate(SqlMapClientTemplate sqlMapClientTemplate) {
		this.sqlMapClientTemplate = sqlMapClientTemplate;
	}

	public JdbcTemplate getJdbcTemplate() {
		// The template is built once from the DataSource present at that moment; a later
		// setDataSource does not rebuild it. With neither a template nor a DataSource the call
		// fails with IllegalArgumentException.
		if(this.jdbcTemplate==null){
			if(getDataSource()==null) throw new IllegalArgumentException("Debe definir un DataSource.");
			this.jdbcTemplate = new JdbcTemplate(getDataSource());
		}
		return jdbcTemplate;
	}
	
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Obtiene el id del objeto independiente si es simple key o 
	 * composite key
	 * @param persistente
	 * @return Object
	 */
	protected Object getId(IPersistenteEngine persistente){
		// A simple key is boxed to Integer, which is the type isObjectSelf expects for simple-key
		// lists; any object that is not ISimpleKey is cast to ICompositeKey, so other
		// implementations fail with ClassCastException.
		if(persistente instanceof ISimpleKey){
			return new Integer(((ISimpleKey)persistente).getId());
		}else{
			return ((ICompositeKey)persistente).getId();
		}
	}
	
	/**
	 * Obtiene el nombre corto de la clase (sin el package)
	 * @param clase
	 */
	protected String getShortClassName(Class clase){
		String largeName = clase.getName();
		// For "cl.app.Cliente" the last dot is at the package boundary and "Cliente" is returned;
		// a name with no dot gives -1 and the whole name; a nested class keeps its "Outer$Inner"
		// form.
		int index = largeName.lastIndexOf('.');
		return largeName.substring(index + 1);	
	}
	
	/**
	 * Revisa si el objeto es persistente.
	 * Un objeto es persistente si en bbdd existe y
	 * posee algun identificador (id) unico para la
	 * misma
	 * @param ipersistente
	 * @return boolean
	 */
	public boolean isPersistente(IPersistenteEngine ipersistente){
		return ipersistente.isPersistente();
	}
	
	/**
	 * Builds "UPDATE tabla SET columna = ? [WHERE columnaId = ?]" and binds the value and id;
	 * returns true only when exactly one row changed. With a null columnaId there is no WHERE
	 * clause, so every row is updated and the result is true only for a one-row table.
	 */
	public boolean updateColumna(String tabla, String columna, Object valor, String columnaId, Object id, String tipo){
		List params = new ArrayList();
		// Any tipo other than "string" or "char", including null, is normalised by valorNoTexto,
		// so "3,5" is bound as BigDecimal 3.5 while text types keep the raw value.
		if((!"string".equals(tipo))&&(!"char".equals(tipo))){
			valor = valorNoTexto(valor);
		}
		// los valores se envian como parametro
		params.add(valor);
		// The real value has already been queued in params; from here on valor is only the
		// placeholder, which is why the debug log shows "?" rather than the value.
		valor = "?";
		String where = "";
		if(columnaId!=null){
			where = " WHERE " + nombreSql(columnaId) + " = ?";
			// Parameter order must match placeholder order: the SET value first, then the id.
			params.add(id);
		}
		String sql = "UPDATE " + nombreSql(tabla) + " SET " + nombreSql(columna) + " = " + valor + where;
		if(log.isDebugEnabled()){
			log.debug("Params[tabla: " + tabla + ", columna: " + columna + ", valor: " + valor + ", columnaId: " + columnaId + ", id: " + id + ", tipo: " + tipo + "]");
			log.debug("realizando update: " + sql);
		}
		return getJdbcTemplate().update(sql, params.toArray())==1;
	}
	
	/**
	 * Each map in columnasValor carries the keys "columna", "valor" and "tipo". For
	 * [{columna=NOMBRE, valor=" x", tipo=string}, {columna=PRECIO, valor="1,5", tipo=num}] with
	 * columnaId ID and id 7 the SQL is "UPDATE T SET NOMBRE = ?,PRECIO = ? WHERE ID = ?" with
	 * params [" x", 1.5, 7].
	 */
	public boolean updateColumnas(String tabla, List columnasValor, String columnaId, Object id){
		if(StringUtils.isBlank(tabla))
			throw new IllegalArgumentException("tabla es null o vacia");
		if(CollectionUtils.isEmpty(columnasValor))
			throw new IllegalArgumentException("columnasValor es null o vacia");
		
		String valores = "";
		List params = new ArrayList();
		
		for(Iterator iterator = columnasValor.iterator();iterator.hasNext();){
			Map m = (Map)iterator.next();
			// String.valueOf turns a missing key into the text "null"; for "columna" that text
			// still passes the identifier check, and for "tipo" it sends the value through
			// valorNoTexto.
			String columna 	= String.valueOf(m.get("columna"));
			Object valor 	= m.get("valor");
			String tipo 	= String.valueOf(m.get("tipo"));
			if((!"string".equals(tipo))&&(!"char".equals(tipo))){
				valor = valorNoTexto(valor);
			}
			// los valores se envian como parametro
			params.add(valor);
			valor = "?";
			valores += nombreSql(columna) + " = " + valor + ",";
		}
		
		// Strips the trailing comma left by the loop; because the list was checked to be
		// non-empty, valores always has at least one entry here.
		if(StringUtils.isNotBlank(valores)){
			valores = valores.substring(0, valores.length()-1);
		}
		
		String where = "";
		if(columnaId!=null){
			where = " WHERE " + nombreSql(columnaId) + " = ?";
			params.add(id);
		}
		String sql = "UPDATE " + nombreSql(tabla) + " SET " + valores + where;
		if(log.isDebugEnabled()){
			log.debug("Params[tabla: " + tabla + ", columnas/valores/tipos: " + valores + ", columnaId: " + columnaId + ", id: " + id + "]");
			log.debug("realizando update: " + sql);
		}
		return getJdbcTemplate().update(sql, params.toArray())==1;
	}
	
	/**
	 * Los nombres de tabla y columna van en el texto del SQL: solo se aceptan identificadores
	 */
	private static String nombreSql(String nombre){
		// Names are concatenated into the SQL text, so they must start with a letter or underscore
		// and contain only letters, digits, "_", "$", "#" or "." (allowing schema.table); null or
		// anything else throws IllegalArgumentException.
		if(nombre==null||!nombre.matches("[A-Za-z_][A-Za-z0-9_$#.]*"))
			throw new IllegalArgumentException("nombre de tabla o columna no valido: " + nombre);
		return nombre;
	}
	
	/**
	 * Valor que no es texto: numero si lo es (con coma o punto decimal), si no su texto
	 */
	private static Object valorNoTexto(Object valor){
		if(valor==null) return null;
		// Commas become decimal points before the numeric test: "1,5" gives BigDecimal 1.5, "-12"
		// gives -12, and "1,000" becomes 1.000, not one thousand. Text that does not match, such
		// as ".5" or "abc", is returned as a String.
		String s = valor.toString().replaceAll(",", ".");
		return s.matches("[-+]?\\d+(\\.\\d*)?") ? new BigDecimal(s) : s;
	}
	
	/**
	 * Inserta un objeto
	 * @param ipersistente
	 */
	public void insertObject(IPersistenteEngine ipersistente, String prefijo){
		// When the insert mapping returns a generated key, a simple-key object receives it as its
		// id if it parses as an int; a key that does not parse is logged and the insert still
		// stands. Composite-key objects are left unchanged.
		if(log.isDebugEnabled()) log.debug("Insertando el objeto: " + ipersistente);
		// A non-blank prefix becomes a namespace with a trailing dot, so "ventas" yields
		// "insert.ventas.Cliente" and a blank one yields "insert.Cliente"; the same rule is used
		// by update and delete.
		if(StringUtils.isBlank(prefijo)){
			prefijo = "";
		}else prefijo += ".";
		String name = getShortClassName(ipersistente.getClass());
		Object key = getSqlMapClientTemplate().insert("insert." + prefijo + name, ipersistente);
		if(key!=null){
			try{
				if(ipersistente instanceof ISimpleKey) 
					((ISimpleKey)ipersistente).setId(Integer.parseInt(key.toString()));
			}catch(NumberFormatException ex){
				log.error("Error al establecer el id al objeto[" + ipersistente + "]", ex);
			}
		}
	}
	
	public void insertObject(IPersistenteEngine ipersistente){
		insertObject(ipersistente, null);
	}
	
	/**
	 * Actualiza el objeto dado, utilizando el id del mismo
	 * @param ipersistente
	 */
	public boolean updateObject(IPersistenteEngine ipersistente, String prefijo){
		// Returns true when the mapped update reports at least one affected row.
		if(log.isDebugEnabled()) log.debug("Actualizando el objeto: " + ipersistente);
		if(StringUtils.isBlank(prefijo)){
			prefijo = "";
		}else prefijo += ".";
		String name = getShortClassName(ipersistente.getClass());
		return getSqlMapClientTemplate().update("update." + prefijo + name, ipersistente)>0;
	}
	
	public boolean updateObject(IPersistenteEngine ipersistente){
		// Same as the prefixed overload with a blank prefix, with the statement id built directly.
		if(log.isDebugEnabled()) log.debug("Actualizando el objeto: " + ipersistente);
		String name = getShortClassName(ipersistente.getClass());
		return getSqlMapClientTemplate().update("update." + name, ipersistente)>0;
	}
	
	public boolean updateObject(IPersistenteEngine ipersistente, Map objeto, String prefijo){
		// The object only chooses the statement id; the Map is what iBatis receives as the
		// parameter.
		if(log.isDebugEnabled()) log.debug("Actualizando el objeto: " + ipersistente);
		if(StringUtils.isBlank(prefijo)){
			prefijo = "";
		}else prefijo += ".";
		String name = getShortClassName(ipersistente.getClass());
		return getSqlMapClientTemplate().update("update." + prefijo + name, objeto)>0;
	}
	
	public boolean updateObject(IPersistenteEngine ipersistente, Map objeto){
		return updateObject(ipersistente, objeto, null);
	}

	public void insertOrUpdateObject(IPersistenteEngine ipersistente, String prefijo){
		insertOrUpdateObject(ipersistente, false, prefijo);
	}
	
	public void insertOrUpdateObject(IPersistenteEngine ipersistente){
		insertOrUpdateObject(ipersistente, false, null);
	}
	
	public boolean isObjectSelf(List lista, Object id){
		// Returns true as soon as any element of lista carries the given id, and false for an
		// empty list. Simple-key elements need id to be an Integer, and composite-key elements are
		// compared with id.equals, so id must not be null.
		boolean is = false;
		for(Iterator iterator = lista.iterator();!is&&iterator.hasNext();){
			IPersistenteEngine p = (IPersistenteEngine)iterator.next();
			if(p instanceof ISimpleKey){
				is = ((Integer)id).intValue()==((ISimpleKey)p).getId();
			}else{
				is = id.equals(((ICompositeKey)p).getId());
			}
		}
		return is;
	}
	
	/**
	 * Inserta o actualiza el objeto dependiendo de si ya existe en BBDD
	 * @param ipersistente
	 */
	public void insertOrUpdateObject(IPersistenteEngine ipersistente, boolean validaExistencia, String prefijo) throws DuplicateRegisterException{
		// Not yet persistent: with validation, any row from getEqualsObject throws
		// DuplicateRegisterException, and a null list (SqlMapException in the lookup) counts as no
		// match. Already persistent: matches are accepted when one of them is the object itself,
		// so updating id 5 passes with [5] or [5, 8] but throws with [8].
		if(!isPersistente(ipersistente)){
			if(validaExistencia){
				List lst = getEqualsObject(ipersistente);
				if(lst!=null&&!lst.isEmpty()){
					throw new DuplicateRegisterException("El objeto ya existe en el sistema.");
				}else insertObject(ipersistente, prefijo);
			}else insertObject(ipersistente, prefijo);
		}else{
			if(validaExistencia){
				List lst = getEqualsObject(ipersistente);
				if(lst!=null&&!lst.isEmpty()&&!isObjectSelf(lst, getId(ipersistente))){
					throw new DuplicateRegisterException("El objeto ya existe en el sistema.");
				}else updateObject(ipersistente, prefijo);
			}else updateObject(ipersistente, prefijo);
		}
	}
	
	public void insertOrUpdateObject(IPersistenteEngine ipersistente, boolean validaExistencia) throws DuplicateRegisterException{
		insertOrUpdateObject(ipersistente, validaExistencia, null);
	}
	
	/**
	 * Borra el objeto dado
	 * @param ipersistente
	 */
	public boolean deleteObject(IPersistenteEngine ipersistente, String prefijo){
		// The debug line is not guarded, so getId runs on every call, and a non-ISimpleKey object
		// must be an ICompositeKey even when debug logging is off.
		String name = getShortClassName(ipersistente.getClass());
		log.debug("Borrando el objeto: " + name + "(" + getId(ipersistente) + ")");
		if(StringUtils.isBlank(prefijo)){
			prefijo = "";
		}else prefijo += ".";
		return getSqlMapClientTemplate().delete("delete." + prefijo + name, ipersistente)>0;
	}
	
	public boolean deleteObject(IPersistenteEngine ipersistente){
		return deleteObject(ipersistente, null);
	}
	
	public boolean deleteObject(IPersistenteEngine ipersistente, boolean validaDependencia, String prefijo) throws DataIntegrityViolationException{
		// Objects that are not persistent return false without touching the database.
		if(isPersistente(ipersistente)){
			if(validaDependencia){
				// A count above zero from "get.count.depends.<Clase>" blocks the delete with
				// DataIntegrityViolationException; a null count, which is returned when iBatis
				// raises SqlMapException, lets the delete proceed.
				Integer count = getCountDependsObject(ipersistente);
				if(count!=null&&count.intValue() > 0){
					String name = getShortClassName(ipersistente.getClass());
					if(log.isDebugEnabled()) log.debug("El objeto " + name + " tiene un total de [" + count + "] dependencias y no puede ser borrado.");
					throw new DataIntegrityViolationException("El objeto " + name + "(" + getId(ipersistente) + ") no puede ser borrado, tiene dependencia de datos.");
				}else return deleteObject(ipersistente, prefijo);
			}else return deleteObject(ipersistente, prefijo);
		}else return false;
	}
	
	/**
	 * Borra el objeto dado
	 * @param ipersistente
	 */
	public boolean deleteObject(IPersistenteEngine ipersistente, boolean validaDependencia) throws DataIntegrityViolationException{
		return deleteObject(ipersistente, validaDependencia, null);
	}
	
	public Integer getCountDependsObject(IPersistenteEngine ipersistente){
		String name = getShortClassName(ipersistente.getClass());
		if(log.isDebugEnabled()) log.debug("Buscando los objetos dependientes de: " + name + "(" + getId(ipersistente) + ")");
		try{
			// Uses no namespace prefix, and the mapping's result must be an Integer for the cast
			// to succeed.
			Integer count = (Integer)getSqlMapClientTemplate().queryForObject("get.count.depends." + name, ipersistente);
			if(log.isDebugEnabled()) log.debug("El objeto: " + name + "(" + getId(ipersistente) + "), tiene: " + count + " dependencias");
			return count;
		}catch(SqlMapException ex){
			log.warn("No se logro encontrar el mapeo, causa: " + ex.getMessage());
			return null;
		}
	}
	
	public List getEqualsObject(IPersistenteEngine ipersistente){
		String name = getShortClassName(ipersistente.getClass());
		if(log.isDebugEnabled()) log.debug("Buscando objetos equals al objeto: " + name + "(" + getId(ipersistente) + ")");
		try{
			// Criteria come from the object's getters, with nested persistent objects flattened,
			// so the "get.equals" mapping must refer to those derived property names.
			Map criterios = objectToCriterios(ipersistente);
			if(log.isDebugEnabled()) log.debug("Buscando el objeto con los criterios: " + criterios);
			List lstEquals = getSqlMapClientTemplate().queryForList("get.equals." + name, criterios);
			if(log.isDebugEnabled()) log.debug("El objeto: " + name + "(" + getId(ipersistente) + "), tiene los siguientes objetos iguales: " + lstEquals);
			return lstEquals;
		}catch(SqlMapException ex){
			log.warn("No se logro encontrar el mapeo, causa: " + ex.getMessage());
			return null;
		}catch (Exception e) {
			throw new DataRetrievalFailureException("No se logro buscar los objetos iguales a: " + name, e);
		}
	}
	
	/**
	 * Obtiene un objeto de Bbdd dado el id del mismo
	 * @param clase Class
	 * @param id int
	 * @return Object
	 */
	public Object getObject(Class clase, int id){
		String name = getShortClassName(clase);
		if(log.isDebugEnabled()) log.debug("Buscando el objeto: " + name + "(" + id + ")");
		try{
			// Runs "get.<Clase>" with the id boxed as Integer; the result type depends on the
			// mapping.
			Object obj = getSqlMapClientTemplate().queryForObject("get." + name, new Integer(id));
			if(log.isDebugEnabled()) log.debug("El objeto encontrado para la clase: " + name + " y el id: " + id + " fue: " + obj);
			return obj;
		}catch(SqlMapException ex){
			log.warn("No se logro encontrar el mapeo, causa: " + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Obtiene un listado de objetos que concuerdan con el(los) criterio(s) especificados
	 * @param clase Class
	 * @param criterios Map
	 * @return List
	 */
	public List getCriterioObject(Class clase, Map criterios){
		String name = getShortClassName(clase);
		if(log.isDebugEnabled()) log.debug("Buscando el listado de objetos: " + name + " con criterios: " + criterios);
		try{
			// filtrarCriterios rewrites String values in the caller's map itself, trimmed and
			// uppercased, so the caller sees the change.
			Map criteriosFiltrados = filtrarCriterios(criterios);
			if(log.isDebugEnabled()) log.debug("criterios filtrados: " + criteriosFiltrados);
			List lst = getSqlMapClientTemplate().queryForList("get.criterio." + name, criteriosFiltrados);
			if(log.isDebugEnabled()) log.debug("El listado de objetos encontrados para la clase: " + name + " y criterios: " + criterios + " fue: " + lst);
			return lst;
		}catch(SqlMapException ex){
			ex.printStackTrace();
			log.warn("No se logro encontrar el mapeo, causa: " + ex.getMessage());
			return null;
		}
	}
	
	public Map getCriterioObject(Class clase, Map criterios, int desde, int cantidad){
		String name = getShortClassName(clase);
		if(log.isDebugEnabled()) log.debug("Buscando el listado de objetos: " + name + " con criterios: " + criterios);
		try{
			Map criteriosFiltrados = filtrarCriterios(criterios);
			if(log.isDebugEnabled()) log.debug("criterios filtrados: " + criteriosFiltrados);
			// skip and max are passed to the template, so desde rows are skipped and at most
			// cantidad rows are returned; the total is counted separately by
			// "get.count.criterio.<Clase>" with the same filtered criteria.
			List lst = getSqlMapClientTemplate().queryForList("get.criterio." + name, criteriosFiltrados, desde, cantidad);
			if(log.isDebugEnabled()) log.debug("El listado de objetos encontrados para la clase: " + name + " y criterios: " + criterios + " fue: " + lst);
			Integer iCount = (Integer)getSqlMapClientTemplate().queryForObject("get.count.criterio." + name, criteriosFiltrados);
			// Returns a Map with the page under "list" and the Integer total under "count", so
			// callers can page without a second call.
			Map ret = new HashMap();
			ret.put("list", lst);
			ret.put("count", iCount);
			return ret;
		}catch(SqlMapException ex){
			ex.printStackTrace();
			log.warn("No se logro encontrar el mapeo, causa: " + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Obtiene un listado de objetos dado el tipo de clase que los representa
	 * @param clase Class
	 * @return List
	 */
	public List getListObject(Class clase){
		String name = getShortClassName(clase);
		if(log.isDebugEnabled()) log.debug("Buscando el listado de objetos: " + name);
		// Runs "get.list.<Clase>" with no parameter; unlike the criteria lookups, a
		// SqlMapException is not caught and reaches the caller.
		return getSqlMapClientTemplate().queryForList("get.list." + name, null);
	}
	
	/**
	 * Obtiene un listado de objetos dado el tipo de clase que los 
	 * representa, considerando el primer objeto encontrado 
	 * (basado en el id o clave) y el total de campos
	 * requeridos
	 * @param clase Class
	 * @param desde int
	 * @param cantidad int
	 * @return Map con el listado ("list") y el total ("count")
	 */
	public Map getListObject(Class clase, int desde, int cantidad){
		String name = getShortClassName(clase);
		if(log.isDebugEnabled()) log.debug("Buscando el listado de objetos: " + name + ", desde: " + desde + ", cantidad: " + cantidad);
		// Here the total comes from "get.count.list.<Clase>", not the criteria count; neither
		// query catches SqlMapException.
		List lst = getSqlMapClientTemplate().queryForList("get.list." + name, null, desde, cantidad);
		Integer iCount = (Integer)getSqlMapClientTemplate().queryForObject("get.count.list." + name, null);
		Map ret = new HashMap();
		ret.put("list", lst);
		ret.put("count", iCount);
		return ret;
	}
	
	public int getCountListObject(Class clase){
		// With null criteria filtrarCriterios returns null, so "get.count.criterio.<Clase>" runs
		// with a null parameter rather than "get.count.list".
		return getCountListObject(clase, null);
	}
	
	public int getCountListObject(Class clase, Map criterios){
		String name = getShortClassName(clase);
		if(log.isDebugEnabled()) log.debug("Buscando el total de objetos: " + name);
		try{
			Map criteriosFiltrados = filtrarCriterios(criterios);
			if(log.isDebugEnabled()) log.debug("criterios filtrados: " + criteriosFiltrados);
			Integer count = (Integer)getSqlMapClientTemplate().queryForObject("get.count.criterio." + name, criteriosFiltrados);
			// A null count from the mapping is reported as 0, which is also what a SqlMapException
			// gives.
			if(count==null) return 0; 
			return count.intValue();
		}catch(SqlMapException ex){
			log.warn("No se logro encontrar el mapeo, causa: " + ex.getMessage());
			return 0;
		}
	}
	
	/**
	 * Obtiene el objeto de relacion dado 2 objetos diferentes
	 * Para que resulte este query debe existir una tabla/objeto
	 * intermedio que represente dicha dependencia
	 * @param ip1 IPersistenteEngine
	 * @param ip2 IPersistenteEngine
	 * @param extraIdQuery String
	 * @return Object
	 */
	public Object getRelObject(IPersistenteEngine ip1, IPersistenteEngine ip2, String extraIdQuery){
		// The statement id depends on argument order: ip1 Marca with id 3, ip2 Modelo with id 9
		// and an empty extraIdQuery run "get.rel.Marca.Modelo" with {id1=3, id2=9}; swapping them
		// looks for "get.rel.Modelo.Marca".
		if(ip1==null) throw new IllegalArgumentException("ip1 es null");
		if(ip2==null) throw new IllegalArgumentException("ip2 es null");
		if(extraIdQuery==null) extraIdQuery = "";
		if(log.isDebugEnabled()) log.debug("Buscando relacion entre los objetos: " + ip1 + " y " + ip2);
		String nameIp1 = getShortClassName(ip1.getClass());
		String nameIp2 = getShortClassName(ip2.getClass());
		Map params = new HashMap();
		// Only pairs where both objects use a simple key are handled; any composite key throws
		// NotImplementedException.
		if((ip1 instanceof ISimpleKey)&&(ip2 instanceof ISimpleKey)){
			params.put("id1", new Integer(((ISimpleKey)ip1).getId()));
			params.put("id2", new Integer(((ISimpleKey)ip2).getId()));
			return getSqlMapClientTemplate().queryForObject("get.rel." + nameIp1 + "." + nameIp2 + extraIdQuery, params);
		}else{
			throw new NotImplementedException("falta implementar composite key");
		}
	}
	
	/**
	 * Obtiene el listado de objetos de dependencia dado un objeto padre.
	 * Por ej: marca (n) -> (n) modelo, etc.
	 * @param claseDependencia Class
	 * @param clasePadre Class
	 * @param id int
	 * @return List
	 */	
	public List getListRelObject(Class claseDependencia, Class clasePadre, int id){
		String nameDep = getShortClassName(claseDependencia);
		String namePadre = getShortClassName(clasePadre);
		if(log.isDebugEnabled()) log.debug("Buscando el listado de objetos: " + nameDep + " dependientes del objeto: " + namePadre + ".id = " + id);
		try{
			// Runs "get.list.rel.<Dependencia>.<Padre>" with the parent id boxed as Integer.
			return getSqlMapClientTemplate().queryForList("get.list.rel." + nameDep + "." + namePadre, new Integer(id));
		}catch(SqlMapException ex){
			log.warn("No se logro encontrar el mapeo, causa: " + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Borra la relacion entre los objetos dados
	 * @param ip1 IPersistenteEngine
	 * @param ip2 IPersistenteEngine
	 * @param extraIdQuery String
	 * @return boolean
	 */
	public boolean deleteRelObject(IPersistenteEngine ip1, IPersistenteEngine ip2, String extraIdQuery){
		// Uses the same id1/id2 naming as getRelObject, with the "delete.rel." prefix; returns
		// true when at least one row is removed.
		if(ip1==null) throw new IllegalArgumentException("ip1 es null");
		if(ip2==null) throw new IllegalArgumentException("ip2 es null");
		if(extraIdQuery==null) extraIdQuery = "";
		if(log.isDebugEnabled()) log.debug("Borrando relacion entre los objetos: " + ip1 + " y " + ip2);
		String nameIp1 = getShortClassName(ip1.getClass());
		String nameIp2 = getShortClassName(ip2.getClass());
		Map params = new HashMap();
		if((ip1 instanceof ISimpleKey)&&(ip2 instanceof ISimpleKey)){
			params.put("id1", new Integer(((ISimpleKey)ip1).getId()));
			params.put("id2", new Integer(((ISimpleKey)ip2).getId()));
			return getSqlMapClientTemplate().delete("delete.rel." + nameIp1 + "." + nameIp2 + extraIdQuery, params)>0;
		}else{
			throw new NotImplementedException("falta implementar composite key");
		}
	}
	
	/**
	 * Crea la relacion entre el primer objeto con el segundo
	 * y la inserta dentro de su tabla intermedia en bbdd.
	 * En caso de un objeto no persistente, este se 
	 * inserta en bbdd para finalmente crear la relacion 
	 * @param ip1 IPersistenteEngine
	 * @param ip2 IPersistenteEngine
	 * @param extraIdQuery String
	 */
	public void insertRelObject(IPersistenteEngine ip1, IPersistenteEngine ip2, String extraIdQuery){
		if(ip1==null) throw new IllegalArgumentException("ip1 es null");
		if(ip2==null) throw new IllegalArgumentException("ip2 es null");
		if(extraIdQuery==null) extraIdQuery = "";
		// Unsaved objects are inserted first, without duplicate validation or prefix, so their
		// generated ids exist before id1 and id2 are read below.
		if(!isPersistente(ip1)) insertOrUpdateObject(ip1);
		if(!isPersistente(ip2)) insertOrUpdateObject(ip2);
		if(log.isDebugEnabled()) log.debug("Creando relacion entre los objetos: " + ip1 + " y " + ip2);
		String nameIp1 = getShortClassName(ip1.getClass());
		String nameIp2 = getShortClassName(ip2.getClass());
		Map params = new HashMap();
		// The key-type check runs after those saves, so an object inserted above has already been
		// sent to the database when a composite key raises NotImplementedException.
		if((ip1 instanceof ISimpleKey)&&(ip2 instanceof ISimpleKey)){
			params.put("id1", new Integer(((ISimpleKey)ip1).getId()));
			params.put("id2", new Integer(((ISimpleKey)ip2).getId()));
			getSqlMapClientTemplate().insert("insert.rel." + nameIp1 + "." + nameIp2 + extraIdQuery, params);
		}else{
			throw new NotImplementedException("falta implementar composite key");
		}
	}
	
	/**
	 * Each element goes through insertOrUpdateObject inside a Spring transaction on the template's
	 * DataSource plus an iBatis transaction and batch. An empty or null list does nothing.
	 */
	public void insertOrUpdateObjectBatch(List lista, boolean validaExistencia, String prefijo){
		if(lista!=null&&!lista.isEmpty()){
			SqlMapClient smc = getSqlMapClientTemplate().getSqlMapClient(); 
			// cada operacion usa su propia sesion del template: las une la transaccion de Spring sobre su DataSource
			PlatformTransactionManager tm = new DataSourceTransactionManager(getSqlMapClientTemplate().getDataSource());
			TransactionStatus tx = tm.getTransaction(new DefaultTransactionDefinition());
			// ok turns true only after commitTransaction succeeds; any exception, including
			// DuplicateRegisterException from one element, leaves it false so the Spring
			// transaction is rolled back.
			boolean ok = false;
			try{
				smc.startTransaction();
				smc.startBatch();
				for(int i=0;i<lista.size();i++){
					IPersistenteEngine ipersistente = (IPersistenteEngine)lista.get(i);
					insertOrUpdateObject(ipersistente, validaExistencia, prefijo);
				}
				// Sends the statements queued since startBatch before the iBatis commit.
				smc.executeBatch();
	            smc.commitTransaction();
	            ok = true;
			}catch(SQLException e){
				log.error("Error al intentar insertar/actualizar en batch.", e);
				// Only SQLException from the SqlMapClient calls is translated into Spring's
				// DataAccessException hierarchy; runtime exceptions pass through unchanged.
				throw getSqlMapClientTemplate().getExceptionTranslator().translate("insertar/actualizar en batch", null, e);
			}finally{
				// endTransaction always runs and its SQLException is ignored, so the Spring commit
				// or rollback on the next line is never skipped.
				try{smc.endTransaction();}catch(SQLException e){}
				if(ok) tm.commit(tx); else tm.rollback(tx);
			}
		}
	}
	
	public void insertOrUpdateObjectBatch(List lista, boolean validaExistencia){
		insertOrUpdateObjectBatch(lista, validaExistencia, null);
	}
	
	/**
	 * Same transaction handling as insertOrUpdateObjectBatch but without startBatch, so each
	 * statement executes as it is issued, with the same commit-or-rollback rule.
	 */
	public void insertOrUpdateObjectTransaction(List lista, boolean validaExistencia, String prefijo){
		if(lista!=null&&!lista.isEmpty()){
			SqlMapClient smc = getSqlMapClientTemplate().getSqlMapClient(); 
			// cada operacion usa su propia sesion del template: las une la transaccion de Spring sobre su DataSource
			PlatformTransactionManager tm = new DataSourceTransactionManager(getSqlMapClientTemplate().getDataSource());
			TransactionStatus tx = tm.getTransaction(new DefaultTransactionDefinition());
			boolean ok = false;
			try{
				smc.startTransaction();
				for(int i=0;i<lista.size();i++){
					IPersistenteEngine ipersistente = (IPersistenteEngine)lista.get(i);
					insertOrUpdateObject(ipersistente, validaExistencia, prefijo);
				}
	            smc.commitTransaction();
	            ok = true;
			}catch(SQLException e){
				log.error("Error al intentar insertar/actualizar en transaccion.", e);
				throw getSqlMapClientTemplate().getExceptionTranslator().translate("insertar/actualizar en transaccion", null, e);
			}finally{
				try{smc.endTransaction();}catch(SQLException e){}
				if(ok) tm.commit(tx); else tm.rollback(tx);
			}
		}
	}
	
	public void insertOrUpdateObjectTransaction(List lista, boolean validaExistencia){
		insertOrUpdateObjectTransaction(lista, validaExistencia, null);
	}
	
	public void deleteObjectBatch(List lista, boolean validaDependencia, String prefijo){
		if(lista!=null&&!lista.isEmpty()){
			SqlMapClient smc = getSqlMapClientTemplate().getSqlMapClient(); 
			// cada operacion usa su propia sesion del template: las une la transaccion de Spring sobre su DataSource
			PlatformTransactionManager tm = new DataSourceTransactionManager(getSqlMapClientTemplate().getDataSource());
			TransactionStatus tx = tm.getTransaction(new DefaultTransactionDefinition());
			boolean ok = false;
			try{
				smc.startTransaction();
				smc.startBatch();
				for(int i=0;i<lista.size();i++){
					IPersistenteEngine ipersistente = (IPersistenteEngine)lista.get(i);
					// With validaDependencia the checking overload skips non-persistent objects
					// and throws on dependencies, which rolls back the whole list; without it
					// every element is deleted through its prefixed statement.
					if(validaDependencia) deleteObject(ipersistente, validaDependencia, prefijo);
					else deleteObject(ipersistente, prefijo);
				}
				smc.executeBatch();
	            smc.commitTransaction();
	            ok = true;
			}catch(SQLException e){
				log.error("Error al intentar borrar en batch.", e);
				throw getSqlMapClientTemplate().getExceptionTranslator().translate("borrar en batch", null, e);
			}finally{
				try{smc.endTransaction();}catch(SQLException e){}
				if(ok) tm.commit(tx); else tm.rollback(tx);
			}
		}
	}
	
	public void deleteObjectBatch(List lista, boolean validaDependencia){
		deleteObjectBatch(lista, validaDependencia, null);
	}
	
	/**
	 * Builds criteria from every public no-argument-style getter, inherited ones included:
	 * getNombre gives key "nombre", isActivo gives "activo", and getClass gives "class". String
	 * values are trimmed and uppercased, and a getter that throws, or needs arguments, is stored
	 * with a null value.
	 */
	private Map objectToCriterios(Object obj){
		if(obj==null) return null;
		
		Method[] metodos = obj.getClass().getMethods();
		
		if(metodos!=null){
			Map criterios = new HashMap();
			for(int i=0;i<metodos.length;i++){
				Method m = metodos[i];
				String name = m.getName();
				
				if(name.startsWith("get")||name.startsWith("is")){
					
					Object valor = null;
					
					try{
						valor = m.invoke(obj, null);
					}catch(Exception e){}
					
					// invoke boxes primitive results, so they can never be IPersistenteEngine;
					// primitives, nulls and non-persistent values all take this plain branch.
					if(m.getReturnType().isPrimitive()||(!(valor instanceof IPersistenteEngine))){
						
						// largo del prefijo "get" o "is"
						int prefijo = name.startsWith("get") ? 3 : 2;
						// Strips the "get" or "is" prefix and lowercases the next character, e.g.
						// "getFechaAlta" becomes "fechaAlta".
						name = Character.toLowerCase(m.getName().charAt(prefijo)) + name.substring(prefijo + 1);
						if(valor instanceof String)
							criterios.put(name, (valor!=null?valor.toString().trim().toUpperCase():null));
						else
							criterios.put(name, valor);
						
					}else{
						// A nested persistent value is flattened recursively with keys prefixed by
						// its short class name: getMarca returning a Marca whose getNombre is "
						// ford" adds "Marca_nombre" = "FORD".
						Map criteriosObjHijo = objectToCriterios(valor);
						String nameClassObjHijo = getShortClassName(valor.getClass());
						Map newCriteriosObjHijo = new HashMap();
						for(Iterator iterator = criteriosObjHijo.keySet().iterator();iterator.hasNext();){
							String key = (String)iterator.next();
							newCriteriosObjHijo.put(nameClassObjHijo + "_" + key, criteriosObjHijo.get(key));
						}
						criterios.putAll(newCriteriosObjHijo);
					}
				}
			}
			return criterios;
		}
		return null;
	}
	
	/**
	 * Modifies the given map in place and returns that same map, or null for null input. Replacing
	 * values of existing keys is not a structural change, so iterating the HashMap's keySet while
	 * writing is allowed.
	 */
	protected Map filtrarCriterios(Map criterios){
		if(criterios!=null){
			Set keys = criterios.keySet();
			if(keys!=null&&!keys.isEmpty()){
				for(Iterator iterator = keys.iterator();iterator.hasNext();){
					String key = (String)iterator.next();
					Object valor = criterios.get(key);
					if(valor instanceof String)
						criterios.put(key, valor.toString().trim().toUpperCase());
				}
			}
		}
		return criterios;
	}
}
