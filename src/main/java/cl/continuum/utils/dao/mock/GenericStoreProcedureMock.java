/*
 * Simulates calling a named stored procedure without touching a database. setParameters turns JSON
 * parameter descriptors into normalized entries. Each call pads the matching input values to their
 * declared length and passes them to a pluggable GenericStoreProcedureExecuteMock, which returns
 * the result map. Every public getData, listData, getObject and JSON variant goes through the
 * private getData(Map, boolean), which shapes the result so that its "rs" entry holds the list of
 * rows. The isJSON flag is instance state written on every call and read by the default RowMapper,
 * so calls on one instance that overlap with different output modes see whichever flag was written
 * last.
 */
package cl.continuum.utils.dao.mock;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.jdbc.core.RowMapper;

public class GenericStoreProcedureMock {
    protected static final Log log = LogFactory.getLog(GenericStoreProcedureMock.class);
    /**
     * Known datatype names; setParameters only checks that a parameter's datatype is a key here,
     * and the Integer value itself is not read anywhere in this class.
     */
    private static Map MAP_DATA_TYPES = new HashMap();
    private String name;
    private DataSource dataSource;
    private List parameters;
    /**
     * Parameter descriptors keyed by parameter name, each a JSONObject whose datatype has been
     * split into an upper-cased "datatype" and a string "length"; built by setParameters and read
     * by getData on every call.
     */
    private Map mapJSONParameters;
    private RowMapper rowMapper;
    private boolean crearRowMapper;
    /**
     * Output mode of the current call, written by getData and read by the default row mapper to
     * choose between JSONObject rows and HashMap rows.
     */
    private boolean isJSON;
	/**
	 * Produces the procedure's result from the padded parameters; it must be set before any data
	 * call, or getData fails with a NullPointerException when it calls execute.
	 */
	private GenericStoreProcedureExecuteMock genericStoreProcedureExecuteMock;

    static {
        MAP_DATA_TYPES.put("CHAR", new Integer(Types.CHAR)); //1
        MAP_DATA_TYPES.put("VARCHAR", new Integer(Types.VARCHAR));
        MAP_DATA_TYPES.put("INT", new Integer(Types.VARCHAR));
        MAP_DATA_TYPES.put("INTEGER", new Integer(Types.INTEGER));
        MAP_DATA_TYPES.put("NUMERIC", new Integer(Types.NUMERIC)); //2
        MAP_DATA_TYPES.put("BIGINT", new Integer(Types.BIGINT));
        MAP_DATA_TYPES.put("BOOLEAN", new Integer(Types.BOOLEAN));
        MAP_DATA_TYPES.put("DATE", new Integer(Types.DATE));
        MAP_DATA_TYPES.put("DECIMAL", new Integer(Types.DECIMAL)); //3
        MAP_DATA_TYPES.put("DOUBLE", new Integer(Types.DOUBLE));
        MAP_DATA_TYPES.put("FLOAT", new Integer(Types.FLOAT));
        MAP_DATA_TYPES.put("TIME", new Integer(Types.TIME));
        MAP_DATA_TYPES.put("TIMESTAMP", new Integer(Types.TIMESTAMP));
        MAP_DATA_TYPES.put("ARRAY", new Integer(Types.ARRAY));
        MAP_DATA_TYPES.put("BINARY", new Integer(Types.BINARY));
        MAP_DATA_TYPES.put("BIGINT", new Integer(Types.BIGINT));
        MAP_DATA_TYPES.put("BIT", new Integer(Types.BIT));
        MAP_DATA_TYPES.put("BLOB", new Integer(Types.BLOB));
    }

    public GenericStoreProcedureMock() {
        super();
    }

    /**
     * The data source is set before the name, and setName throws IllegalArgumentException for a
     * blank name, so construction fails on a blank name.
     */
    public GenericStoreProcedureMock(String name, DataSource dataSource) {
        super();
        setDataSource(dataSource);
        setName(name);
    }

    public GenericStoreProcedureMock(String name, DataSource dataSource, RowMapper rowMapper) {
        super();
        setDataSource(dataSource);
        setName(name);
        setRowMapper(rowMapper);
    }

    private boolean isJSON(){
    	return isJSON;
    }

    private void setJSON(boolean isJSON){
    	this.isJSON = isJSON;
    }

    public String getName() {
        return name;
    }

    /**
     * The name is assigned before the check, so a blank name is still stored when
     * IllegalArgumentException is thrown.
     */
    public void setName(String name) {
        this.name = name;
        if (StringUtils.isBlank(this.name)) {
            throw new IllegalArgumentException("Debe definir un \"name\" para el procedimiento.");
        }
        if (!crearRowMapper)
            crearRowMapper = true;
    }

    /**
     * Lazily installs a default mapper that turns each row into column name to rs.getObject value,
     * as a JSONObject or a HashMap depending on the isJSON flag set by the current getData call.
     */
    public RowMapper getRowMapper() {
        if (rowMapper == null) {
            setRowMapper(new RowMapper() {
                public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                    if(isJSON()){
                    	JSONObject map = new JSONObject();
	                    ResultSetMetaData meta = rs.getMetaData();
	                    int numberOfColumns = meta.getColumnCount();
	                    for (int i = 1; i <= numberOfColumns; i++) {
	                        String name = meta.getColumnName(i);
	                        try {
	                            Object value = rs.getObject(i);
	                            map.put(name, value);
	                        } catch (NumberFormatException ex) {
	                            // A NumberFormatException from the driver is logged together with
	                            // the column's metadata, and the exception message then replaces
	                            // the value, so the row still gets an entry for that column.
	                            log.error("Ha ocurrido una excepcion al obtener el resultado de la columna[" + name + "]", ex);
	                            log.error("Estableciendo valor[" + ex.getMessage() + "] rescatado de la excepcion[" + ex.getClass() + "] en la llave[" + name + "] para el JSONObject de resultado.");
	                            try {
	                                StringBuffer sb = new StringBuffer("\nInformacion de METADATA para la columna[" + name + "]:");
	                                sb.append("\n  -ColumnType: " + meta.getColumnType(i));
	                                sb.append("\n  -ColumnTypeName: " + meta.getColumnTypeName(i));
	                                sb.append("\n  -ColumnClassName: " + meta.getColumnClassName(i));
	                                sb.append("\n  -ColumnDisplaySize: " + meta.getColumnDisplaySize(i));
	                                sb.append("\n  -ColumnLabel: " + meta.getColumnLabel(i));
	                                sb.append("\n  -TableName: " + meta.getTableName(i));
	                                sb.append("\n  -CatalogName: " + meta.getCatalogName(i));
	                                sb.append("\n  -SchemaName: " + meta.getSchemaName(i));
	                                log.error(sb);
	                            } catch (Exception ex2) {
	                                /* NOP */
	                            }
	                            // The fallback put can itself throw JSONException, which is only
	                            // logged, so the column may be left out of the row.
	                            try{
	                            	map.put(name, ex.getMessage());
	                            }catch(JSONException e){
	                            	log.warn("Error en parser JSON", e);
	                            }
	                        }catch(JSONException e){
	                        	// A JSONException from the first put is logged and that column is
	                        	// skipped, but the row is still returned.
	                        	log.warn("Error en parser JSON", e);
	                        }
	                    }
	                    return map;
                    }else{
	                    // Same column mapping into a plain HashMap; here a null column value stays
	                    // as an entry with a null value, whereas JSONObject.put with null drops
	                    // the key.
	                    Map map = new HashMap();
	                    ResultSetMetaData meta = rs.getMetaData();
	                    int numberOfColumns = meta.getColumnCount();
	                    for (int i = 1; i <= numberOfColumns; i++) {
	                        String name = meta.getColumnName(i);
	                        try {
	                            Object value = rs.getObject(i);
	                            map.put(name, value);
	                        } catch (NumberFormatException ex) {
	                            log.error("Ha ocurrido una excepcion al obtener el resultado de la columna[" + name + "]", ex);
	                            log.error("Estableciendo valor[" + ex.getMessage() + "] rescatado de la excepcion[" + ex.getClass() + "] en la llave[" + name + "] para el mapa de resultado.");
	                            try {
	                                StringBuffer sb = new StringBuffer("\nInformacion de METADATA para la columna[" + name + "]:");
	                                sb.append("\n  -ColumnType: " + meta.getColumnType(i));
	                                sb.append("\n  -ColumnTypeName: " + meta.getColumnTypeName(i));
	                                sb.append("\n  -ColumnClassName: " + meta.getColumnClassName(i));
	                                sb.append("\n  -ColumnDisplaySize: " + meta.getColumnDisplaySize(i));
	                                sb.append("\n  -ColumnLabel: " + meta.getColumnLabel(i));
	                                sb.append("\n  -TableName: " + meta.getTableName(i));
	                                sb.append("\n  -CatalogName: " + meta.getCatalogName(i));
	                                sb.append("\n  -SchemaName: " + meta.getSchemaName(i));
	                                log.error(sb);
	                            } catch (Exception ex2) {
	                                /* NOP */
	                            }
	                            map.put(name, ex.getMessage());
	                        }
	                    }
	                    return map;
                    }
                }
            });
        }
        return rowMapper;
    }

    public void setRowMapperClass(String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Instantiates the named class through its no-argument constructor; a class that does not
        // implement RowMapper fails with ClassCastException.
        setRowMapper((RowMapper)Class.forName(className).newInstance());
    }

    public void setRowMapper(RowMapper rowMapper) {
        this.rowMapper = rowMapper;
        if (!crearRowMapper)
            crearRowMapper = true;
    }

    public List getParameters() {
        return parameters;
    }

    public void setParameters(List parameters) {
        this.parameters = parameters;
        if (!crearRowMapper)
            crearRowMapper = true;
        // A null or empty list leaves mapJSONParameters as it was, so descriptors from an earlier
        // call stay in effect.
        if ((parameters != null) && (!parameters.isEmpty())) {
            mapJSONParameters = new HashMap();
            Iterator iterator = parameters.iterator();
            while (iterator.hasNext()) {
                try {
                    // Each element is parsed from its toString(), so an element can be a JSON
                    // string or any object whose text is a JSON object.
                    JSONObject p = new JSONObject(iterator.next().toString());
                    String type = getString(p, "type", null);
                    if (StringUtils.isBlank(type)) {
                        throw new IllegalArgumentException("Debe definir un \"type\" para el parametro: " + p);
                    }
                    String datatype_all = getString(p, "datatype", null);
                    if (StringUtils.isBlank(datatype_all)) {
                        throw new IllegalArgumentException("Debe definir un \"datatype\" para el parametro: " + p);
                    }
                    String name = getString(p, "name", null);
                    if (StringUtils.isBlank(name)) {
                        throw new IllegalArgumentException("Debe definir un \"name\" para el parametro: " + p);
                    }
                    // Splits, for example, "varchar(10)" into "VARCHAR" and "10"; without both
                    // parentheses the length stays "0", which makes the later padding a no-op.
                    int index = datatype_all.indexOf('(');
                    int index2 = datatype_all.indexOf(')');
                    String[] datatype = { "", "0" };
                    if ((index != -1) && (index2 != -1)) {
                        datatype[0] = datatype_all.substring(0, index).trim().toUpperCase();
                        datatype[1] = datatype_all.substring(index + 1, index2).trim();
                    } else {
                        datatype[0] = datatype_all.trim().toUpperCase();
                    }
                    p.put("datatype", datatype[0]);
                    p.put("length", datatype[1]);
                    // An unknown type name such as "NVARCHAR" throws here, after the descriptor
                    // has already been normalized in place.
                    Integer tipo = (Integer)MAP_DATA_TYPES.get(datatype[0]);
                    if (tipo == null) {
                        throw new IllegalArgumentException("Debe definir un \"datatype\" valido para el parametro: " + p);
                    }
                    if (log.isDebugEnabled())
                        log.debug(name + ": " + p);
                    // A later descriptor with the same name replaces an earlier one.
                    mapJSONParameters.put(name, p);
                } catch (JSONException e) {
                    // A malformed element aborts the loop with IllegalArgumentException;
                    // descriptors already stored in the new map stay there.
                    log.error("Error al establecer los parametros del procedimiento: " + getName(), e);
                    throw new IllegalArgumentException("Error al establecer los parametros del procedimiento: " + getName(), e);
                }
            }
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Runs on every call; a data source is required even though results come from the execute
     * mock.
     */
    private void validar() {
        if (StringUtils.isBlank(getName())) {
            throw new IllegalArgumentException("Debe definir un \"name\" para el procedimiento.");
        }
        if (getDataSource() == null) {
            throw new IllegalArgumentException("Debe definir un datasource");
        }
    }

    /**
     * Treats a missing key and a blank value alike, returning defaultValue in both cases.
     */
    private String getString(JSONObject p, String key, String defaultValue) {
        try {
            String s = p.getString(key);
            return StringUtils.isNotBlank(s) ? s : defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    private Map getData(Map inParams, boolean json_output) {
        inParams = (inParams == null ? new HashMap() : inParams);
        setJSON(json_output);
        this.validar();
        Map newParams = new HashMap();
        // Only declared parameters are forwarded; keys of inParams without a descriptor are
        // dropped, and with no descriptors the mock receives an empty map.
        if ((mapJSONParameters != null) && (!mapJSONParameters.isEmpty())) {
        	Set keys = mapJSONParameters.keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();
                JSONObject jo = (JSONObject)mapJSONParameters.get(key);
                Object valor = inParams.get(key);
                // A missing input falls back to the descriptor's defaultValue and then to the
                // empty string, and every forwarded value becomes a String.
                valor = valor != null ? valor : getString(jo, "defaultValue", "");
                try {
                    String datatype = jo.getString("datatype");
                    // "CHAR" and "VARCHAR" are both right-padded with spaces
                    if ("VARCHAR".indexOf(datatype) != -1) {
                        // Example: VARCHAR(5) with "ab" gives "ab   "; rightPad never truncates,
                        // so a longer value passes unchanged.
                        newParams.put(key, StringUtils.rightPad(valor.toString(), jo.getInt("length"), " "));
                    } else if ("INT".equals(datatype)) {
                        // Example: INT(6) with 42 gives "000042", and a value already six or more
                        // characters long is left as is.
                        newParams.put(key, StringUtils.leftPad(valor.toString(), jo.getInt("length"), "0"));
                    } else {
                        newParams.put(key, valor.toString());
                    }
                } catch (JSONException e) {
                    // The length is stored as text and getInt parses it, so a non-numeric length
                    // on a CHAR, VARCHAR or INT parameter ends up here.
                    log.error("Error al establecer los parametros del procedimiento: " + getName(), e);
                    throw new IllegalArgumentException("Error al establecer los parametros del procedimiento: " + getName(), e);
                }
            }
        }
        Map rs = this.getGenericStoreProcedureExecuteMock().execute(newParams);
        if (log.isDebugEnabled())
            log.debug("rs: " + rs);
        // A result that already holds an "rs" entry is returned as is; otherwise the whole map is
        // treated as one row and wrapped as {"rs": [map]}, and a null or empty result yields null.
        if (rs != null && !rs.isEmpty()) {
            // An "rs" value that is not a List throws ClassCastException here.
            List lst = (List) rs.get("rs");
            if (lst != null) {
            	return rs;
			} else {
	            lst = new ArrayList();
	            lst.add(rs);
	        	Map m = new HashMap();
	            m.put("rs", lst);
	        	return m;
            }
        }
        return null;
    }

    public Map getData() {
        return getData(null, false);
    }

	public Object getObject() {
        return this.getObject(null);
    }

	public JSONObject getDataJSON() {
        return this.getDataJSON(null);
    }

    public Map getData(Map inParams) {
        return getData(inParams, false);
    }

    /**
     * Returns the first row, or null when the call yields no rows.
     */
    public Object getObject(Map inParams) {
        Object obj = null;
        List array = listData(inParams);
        if (array != null && !array.isEmpty()) {
            try {
				// A failure reading the first element is logged and null is returned.
				obj = array.get(0);
			} catch (Exception e) {
        		log.error("Error al intentar obtener los datos desde el resulset del procedimiento: " + getName(), e);
			}
        }
        return obj;
    }

    /**
     * Returns the first row as a JSONObject, or null when there are no rows or the first element
     * is not a JSONObject.
     */
    public JSONObject getDataJSON(Map inParams) {
        JSONObject obj = null;
        JSONArray array = listDataJSON(inParams);
        if (array != null && !array.isEmpty()) {
            try {
				obj = array.getJSONObject(0);
			} catch (JSONException e) {
        		log.error("Error al intentar obtener los datos desde el resulset del procedimiento: " + getName(), e);
			}
        }
        return obj;
    }

    /**
     * Returns a JSONArray when json_output is true and otherwise the raw List under "rs", which is
     * why the public overloads cast the result to different types.
     */
    private Object listData(Map inParams, boolean json_output) {
        Map rs = getData(inParams, json_output);
        if (rs != null && !rs.isEmpty()) {
            if(json_output){
            	List lst = (List) rs.get("rs");
            	JSONArray array = new JSONArray();
            	Iterator iterator = lst.iterator();
            	while (iterator.hasNext()) {
            		Object o = iterator.next();
            		// Rows already built as JSONObject are kept; any other row must be a Map, or
            		// the cast fails.
            		if(o instanceof JSONObject){
            			array.put(o);
            		}else{
            			array.put(new JSONObject((Map)o));
            		}
            	}
            	return array;
            }else{
            	return (List) rs.get("rs");
            }
        }
        return null;
    }

    public List listData() {
        return (List) listData(null, false);
    }

    public JSONArray listDataJSON() {
        return (JSONArray)listData(null, true);
    }

    public List listData(Map inParams) {
        return (List) listData(inParams, false);
    }

    public JSONArray listDataJSON(Map inParams) {
        return (JSONArray)listData(inParams, true);
    }

	public GenericStoreProcedureExecuteMock getGenericStoreProcedureExecuteMock() {
		return genericStoreProcedureExecuteMock;
	}

	/**
	 * Replaces the result source used by every later call on this instance.
	 */
	public void setGenericStoreProcedureExecuteMock(
			GenericStoreProcedureExecuteMock genericStoreProcedureExecuteMock) {
		this.genericStoreProcedureExecuteMock = genericStoreProcedureExecuteMock;
	}

}
