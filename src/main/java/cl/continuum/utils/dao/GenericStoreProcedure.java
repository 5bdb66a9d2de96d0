package cl.continuum.utils.dao;

import cl.continuum.utils.Util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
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
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.SqlReturnResultSet;
import org.springframework.jdbc.object.StoredProcedure;

/**
 * Objeto generico para extender de <code>StoredProcedure</code> y configurar
 * cualquier procdedimiento estatico desde un fichero
 * de propiedades.
 * <p>
 * <h3>Salida del procedimiento</h3>
 * <p>
 * Si no se entrega el <code>rowMapper</code> (mediante el metodo
 * <code>setRowMapper()</code>), este objeto construye el rowMapper para
 * generar un cursor
 * interno (<code>SqlReturnResultSet</code>) y a su vez utilizar los metodos
 * <code>listData()</code>, <code>getData()</code>, <code>getObject()</code> y
 * demas titulares que manejan los parametros de entrada/salida como un Map.
 * <p>
 * De esta forma, no es necesario definir una clase especifica parecida a esto:
 * <p>
 * <pre>
 *   public class AlgoRowMapper implements RowMapper {
 *   	private String algo;
 * 	      public String getAlgo() {
 *         return algo;
 *       }
 *       public void setAlgo(String algo) {
 *         this.algo = algo;
 *       }
 *       public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
 *         AlgoRowMapper row = new AlgoRowMapper();
 *         row.setAlgo(rs.getString("ALGO"));
 *         return row;
 *       }
 *   }
 *   // ... codigo
 *   public static void main (String[] args){
 *   	// ... fin de declaraciones de cualquier spring
 * 
 *      // RECUPERA UN DATASOURCE DE ALGUN LUGAR
 *      DataSource dataSource = (DataSource)factory.getBean("dataSourceOracle");
 * 
 *      GenericStoreProcedure sp = new GenericStoreProcedure("SP", dataSource, new AlgoRowMapper() );
 * 
 *      // SETEA LOS PARAMETROS
 *      List parameters = new ArrayList();
 *      parameters.add(new JSONObject("{type:'IN', datatype:'VARCHAR', name:'PAM_CLIENTE'}"));
 *      parameters.add(new JSONObject("{type:'IN', datatype:'INT(15)', name:'PAM_LLAVE'}"));
 *      parameters.add(new JSONObject("{type:'OUT', datatype:'VARCHAR(40)', name:'ADM_MEDIO_INFORMATIVO'}"));
 * 		sp.setParameters(parameters);
 * 
 *      // EVALUA LA LLAMADA
 *      Map params = new HashMap();
 *      params.put("PAM_CLIENTE", "1234567890");
 *      params.put("PAM_LLAVE", new Long(987654321));
 *      params.put("ADM_MEDIO_INFORMATIVO", null);
 *      Map output = sp.getData(params);
 * 
 *      System.out.println(output);
 *   }
 * </pre>
 * 
 * <p>
 * Obviamente esto SOLO es util si se necesitan todos los resultados del
 * cursor. Si se desea algo mas especifico, se debe definir el RowMapper y pasarlo
 * al contructor o bien, utilizar el metodo <code>setRowMapper()</code>
 * <p>
 * <h3>Parametros de entrada</h3>
 * <p>
 * Esta clase necesita tener definidos los parametros de entrada tal y como
 * venga esperando el procedimiento estatico. Estos parametros se entregan a
 * traves del JSON tal y como se indica en el ejemplo de <i>configuracion</i>.
 * <p>
 * <b>Ejemplo</b><br/>
 * Suponiendo esta definicion del SP
 * 
 * <pre>
 * create or replace procedure sp_obtener_nombre
 * (
 * in p_rut varchar2,
 * in p_fecha_desde varchar2,
 * in p_other_date date,
 * out p_cursor out cA_cursor
 * )
 * 
 *         as
 * begin
 * open p_cursor for select 'found' || ' rut = '||p_rut||', desde='||p_fecha_desde||', other='||p_other_date as msg from al_dual ;
 * end sp_obtener_nombre;
 * </pre>
 * 
 * Se debe definir un <code>jsonArray.add()</code> de la siguiente forma
 * 
 * <pre>
 * JSONArray sql_parameters = new JSONArray();
 * 
 * // Cada elemento del JSONArray DEBE ser un JSONObject o su texto
 * sql_parameters.add(&quot;{ type: 'IN', datatype:'VARCHAR(10)', name:'p_rut', defaultValue:'1'}&quot;);
 * sql_parameters.add(&quot;{ type: 'IN', datatype:'VARCHAR(10)', name:'p_fecha_desde', defaultValue:'e'}&quot;);
 * 
 * JSONObject jo = new JSONObject(&quot;{ type: 'IN', datatype:'DATE', name:'p_other_date'}&quot;);
 * sql_parameters.add(jo);
 * 
 * // Espera un OUT en el SP
 * sql_parameters.add(&quot;{ type: 'OUT', datatype:'INT', name:'p_salida'}&quot;);
 * 
 * // Setea la cantidad de parametros
 * sp.setParameters(sql_parameters);
 * </pre>
 * <p>
 * <h3>Utilizacion del objeto</h3>
 * <p>
 * 
 * A traves de los metodos expuestos, este objeto permite:
 * <ul>
 * <li>Obtener un listado de objetos manyados habiamente por Spring (basado en
 * el RowMapper interno o entregado en la configuracion y opcionalmente con
 * parametros de entrada)</li>
 * <li>Obtener un listado de objetos JSON (basado en
 * el RowMapper interno o entregado en la configuracion y opcionalmente con
 * parametros de entrada)</li>
 * <li>Obtener un objeto JSON directamente o bien un objeto Map</li>
 * </ul>
 */
public class GenericStoreProcedure extends StoredProcedure {

	/** log para los mensajes. */
	protected final static Log log = LogFactory.getLog(GenericStoreProcedure.class);

	/**
	 * Maps an upper-cased type name from the parameter configuration to a java.sql.Types code.
	 * Names not listed here are rejected by setParameters.
	 */
	private static Map MAP_DATA_TYPES;

	static {
		MAP_DATA_TYPES = new HashMap();
		MAP_DATA_TYPES.put("CHAR", new Integer(Types.CHAR));
		MAP_DATA_TYPES.put("VARCHAR", new Integer(Types.VARCHAR));
		// INT is declared with SQL type VARCHAR, which matches getData sending it as a zero-padded
		// string rather than a number.
		MAP_DATA_TYPES.put("INT", new Integer(Types.VARCHAR));
		MAP_DATA_TYPES.put("INTEGER", new Integer(Types.INTEGER));
		MAP_DATA_TYPES.put("NUMERIC", new Integer(Types.NUMERIC));
		MAP_DATA_TYPES.put("BIGINT", new Integer(Types.BIGINT));
		MAP_DATA_TYPES.put("BOOLEAN", new Integer(Types.BOOLEAN));
		MAP_DATA_TYPES.put("DATE", new Integer(Types.DATE));
		MAP_DATA_TYPES.put("DECIMAL", new Integer(Types.DECIMAL));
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

	/** Nombre del procedimiento. */
	private String name;

	/** Fuente de datos. */
	private DataSource dataSource;

	/** Lista de objetos de parametros. */
	private List parameters;

	/**
	 * Parameter definitions by name, with the datatype normalized and a length added. Filled by
	 * setParameters and read by getData.
	 */
	private Map mapJSONParameters;

	/** RowMapper. */
	private RowMapper rowMapper;

	/** Indica si ya se declaro el cursor de salida con el RowMapper. */
	private boolean crearRowMapper;

	/**
	 * Set by each data call and read by the default row mapper to choose between JSONObject and
	 * Map rows.
	 */
	private boolean isJSON;

	/**
	 * When set, no Spring parameters are declared, the object is never compiled, and calls go to
	 * this mock.
	 */
	private GenericStoreProcedureExecuteMock genericStoreProcedureExecuteMock;

	private boolean nullAsString = false;

        /**
         * Objeto generico para extender de <code>StoredProcedure</code> y
         * configurar cualquier procdedimiento estatico desde un fichero de
         * propiedades.
         */
	public GenericStoreProcedure() {
	}

        /**
         * Construye el objeto configurando el nombre del procedimiento y la
         * fuente de datos. Como no se entrega el row mapper se asume que el
         * procedimiento poseera un cursor y autoconfigura un
         * <code>SqlReturnResultSet</code>. (ver el JavaDoc principal del
         * objeto).
         * @param name Nombre del procedimiento.
         * @param dataSource Fuente de datos.
         */
	public GenericStoreProcedure(String name, DataSource dataSource) {
		// No mapper is given here, so setName builds the default mapper, which returns each row as
		// a Map or JSONObject keyed by column name.
		setDataSource(dataSource);
		setName(name);
	}

        /**
         * Construye el objeto configurando el nombre del procedimiento, un
         * row mapper (opcional) y fuente de datos. Si no se entrega el
         * row mapper se asume que el procedimiento poseera un cursor y
         * autoconfigura un <code>SqlReturnResultSet</code>. (ver el JavaDoc
         * principal del objeto).
         * @param name Nombre del procedimiento.
         * @param dataSource Fuente de datos.
         * @param rowMapper Row mapper.
         */
	public GenericStoreProcedure(String name, DataSource dataSource, RowMapper rowMapper) {
		// The mapper is set before the name so the cursor is declared with this mapper. setName
		// then finds the cursor already declared and leaves it alone.
		setRowMapper(rowMapper);
		setDataSource(dataSource);
		setName(name);
	}

        /**
         * Construye el objeto configurando el nombre del procedimiento, un
         * row mapper y fuente de datos.
         * @param name Nombre del procedimiento.
         * @param dataSource Fuente de datos.
         * @param rowMapper Nombre de la clase del row mapper.
         * @throws InstantiationException
         * @throws IllegalAccessException
         * @throws ClassNotFoundException En caso de no encontrar la clase
         * indicada en <code>rowmapper</code>.
         */
	public GenericStoreProcedure(String name, DataSource dataSource, String rowMapper) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// The class needs a public no-argument constructor and must implement RowMapper, or this
		// fails before the name is set.
		setRowMapperClass(rowMapper);
		setDataSource(dataSource);
		setName(name);
	}

        /**
         * Construye el objeto configurando el nombre del procedimiento, un
         * row mapper y fuente de datos.
         * @param name Nombre del procedimiento.
         * @param dataSource Fuente de datos.
         * @param rowMapper Clase del row mapper.
         * @throws InstantiationException
         * @throws IllegalAccessException
         * @throws ClassNotFoundException
         */
	public GenericStoreProcedure(String name, DataSource dataSource, Class rowMapper) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		setRowMapperClass(rowMapper);
		setDataSource(dataSource);
		setName(name);
	}

	/**
	 * Indica si se va utilizar JSON para la salida.
	 * 
	 * @return boolean.
	 */
	private boolean isJSON() {
		return isJSON;
	}

	/**
	 * Setea el flag que indica si se va utilizar JSON para la salida.
	 * 
	 * @param isJSON true o false.
	 */
	private void setJSON(boolean isJSON) {
		this.isJSON = isJSON;
	}

        /**
         * @return <code>true</code> si se debe manejar <code>NULL</code> como
         * <code>String</code>.
         */
	public boolean isNullAsString() {
		return nullAsString;
	}

        /**
         * @param nullAsString Si es <code>true</code> maneja <code>NULL</code>
         * como el <code>String</code> "null".
         */
	public void setNullAsString(boolean nullAsString) {
		this.nullAsString = nullAsString;
	}

        /**
         * @return Objeto genericStoreProcedureExecuteMock.
         */
	public GenericStoreProcedureExecuteMock getGenericStoreProcedureExecuteMock() {
		return genericStoreProcedureExecuteMock;
	}

        /**
         * Establecer un genericStoreProcedureExecuteMock. ESTE METODO SOLO
         * ES UTIL EN PROCESOS DE TEST.
         * @param genericStoreProcedureExecuteMock Objeto con la interfaz de
         * prueba.
         */
	public void setGenericStoreProcedureExecuteMock(GenericStoreProcedureExecuteMock genericStoreProcedureExecuteMock) {
		this.genericStoreProcedureExecuteMock = genericStoreProcedureExecuteMock;
	}

        /**
         * Loguea cualquier error en el formateo del row mapper interno.
         * @param meta Objeto de la meta data del cursor actual.
         * @param i Indice de la columna actual.
         * @param name Nombre de la columna actual.
         * @param ex Excepcion con el error.
         */
	private void logErrorInRowMapper(ResultSetMetaData meta, int i, String name, NumberFormatException ex) {
		log.error("Ha ocurrido una excepcion al obtener el resultado de la columna[" + name + "]", ex);
		log.error("Estableciendo valor[" + ex.getMessage() + "] rescatado de la excepcion[" + ex.getClass() + "] en la llave[" + name + "] para el JSONObject de resultado.");

		// Metadata lookups may fail as well. Those errors are swallowed so that the original
		// exception stays the one reported.
		try {
			// JUST METADATA INFORMATION FOR DEBUG PROCESS...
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
		} catch (Exception metaEx) {
			// NOTHING
		}
	}

        /**
         * @return Nombre del procedimiento.
         */
	public String getName() {
		return name;
	}

        /**
         * @param name Nombre del procedimiento.
         */
	public void setName(String name) {
		this.name = name;
		// The blank value is already stored in the field when this throws.
		if (StringUtils.isBlank(this.name)) {
			throw new IllegalArgumentException("Debe definir un \"name\" para el procedimiento.");
		}
		// StoredProcedure uses this SQL string as the procedure name in the call it builds.
		setSql(getName());
		// The flag keeps a later setRowMapper from declaring the cursor again. With a mock no
		// Spring declaration is made.
		if (getGenericStoreProcedureExecuteMock() == null && !crearRowMapper) {
			declareParameter(new SqlReturnResultSet("rs", getRowMapper()));
			crearRowMapper = true;
		}
	}

        /**
         * @return Row mapper utilizado
         */
	public RowMapper getRowMapper() {
		// The default mapper is built lazily. It is set through setRowMapper, so the first access
		// also declares or replaces the "rs" cursor.
		if (rowMapper == null) {
			this.setRowMapper(new RowMapper() {
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					ResultSetMetaData meta = rs.getMetaData();
					int numberOfColumns = meta.getColumnCount();
					if (isJSON()) {
						JSONObject map = new JSONObject();
						for (int i = 1; i <= numberOfColumns; i++) {
							// Columns are keyed by getColumnName, so two columns with the same
							// name keep only the last value.
							String name = meta.getColumnName(i);
							try {
								Object value = rs.getObject(i);
								if (nullAsString) {
									// With nullAsString, SQL NULL is stored as the text "null".
									// Without it, org.json's put with a null value drops the key,
									// so the column is absent from the JSON row, while the Map
									// form keeps the key with null.
									map.put(name, (value != null ? value : "null"));
								} else {
									map.put(name, value);
								}
							} catch (NumberFormatException ex) {
								logErrorInRowMapper(meta, i, name, ex);

								try {
									map.put(name, ex.getMessage());
								} catch (JSONException e) {
									log.warn("Error en parser JSON", e);
								}
							} catch (JSONException e) {
								log.warn("Error en parser JSON", e);
							}
						}
						return map;
					} else {
						Map map = new HashMap();
						for (int i = 1; i <= numberOfColumns; i++) {
							String name = meta.getColumnName(i);
							try {
								Object value = rs.getObject(i);
								if (nullAsString) {
									map.put(name, (value != null ? value : "null"));
								} else {
									map.put(name, value);
								}
							} catch (NumberFormatException ex) {
								logErrorInRowMapper(meta, i, name, ex);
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

        /**
         * Settea la clase del row mapper.
         * @param className Nombre de la clase.
         * @throws InstantiationException En caso de no poder instanciar el
         * row mapper.
         * @throws IllegalAccessException En caso de no poder acceder a la clase.
         * @throws ClassNotFoundException En caso de no ubicar la clase.
         */
	public void setRowMapperClass(String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		setRowMapper((RowMapper) Class.forName(className).newInstance());
	}

        /**
         * Settea la clase del row mapper.
         * @param className Objeto <code>Class</code> de la clase.
         * @throws InstantiationException En caso de no poder instanciar el
         * row mapper.
         * @throws IllegalAccessException En caso de no poder acceder a la clase.
         * @throws ClassNotFoundException
         */
	public void setRowMapperClass(Class className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		setRowMapper((RowMapper) className.newInstance());
	}

        /**
         * @param rowMapper Row mapper.
         */
	public void setRowMapper(RowMapper rowMapper) {
		this.rowMapper = rowMapper;
		// The first call declares the "rs" cursor. Later calls swap the mapper in place, so the
		// cursor keeps its position among the declared parameters.
		if (!crearRowMapper) {
			declareParameter(new SqlReturnResultSet("rs", getRowMapper()));
			crearRowMapper = true;
		} else {
			// el cursor ya se declaro con el row mapper anterior
			for (ListIterator it = getDeclaredParameters().listIterator(); it.hasNext();) {
				if (it.next() instanceof SqlReturnResultSet) {
					it.set(new SqlReturnResultSet("rs", rowMapper));
				}
			}
		}
	}

        /**
         * @return Parametros configurados.
         */
	public List getParameters() {
		return parameters;
	}

        /**
         * Settea los parametros del procedimiento definidos en formato JSON.
         * @param parameters Parametros del procedimiento.
         * @see GenericStoreProcedure
         */
	public void setParameters(List parameters) {
		this.parameters = parameters;
		if (getGenericStoreProcedureExecuteMock() == null && !crearRowMapper) {
			declareParameter(new SqlReturnResultSet("rs", getRowMapper()));
			crearRowMapper = true;
		}

		// A null or empty list declares nothing and keeps any previously built parameter map.
		if (parameters != null && !parameters.isEmpty()) {
			mapJSONParameters = new HashMap();
			Iterator iterator = parameters.iterator();
			while (iterator.hasNext()) {
				try {
					// Each element is parsed from its toString(), so both a JSONObject and its
					// JSON text are accepted. A new object is built, and the caller's element is
					// left as it was.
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

					// SEPARA EL TIPO DE SU LARGO, P.EJ. "VARCHAR(10)"
					int index = datatype_all.indexOf('(');
					int index2 = datatype_all.indexOf(')');
					String[] datatype = new String[] { "", "0" };
					// Example: "varchar(10)" gives datatype "VARCHAR" and length "10", while
					// "DATE" gives "DATE" and length "0". Both are written back into the parameter
					// object for getData.
					if (index != -1 && index2 != -1) {
						datatype[0] = datatype_all.substring(0, index).trim().toUpperCase();
						datatype[1] = datatype_all.substring(index + 1, index2).trim();
					} else {
						datatype[0] = datatype_all.trim().toUpperCase();
					}

					p.put("datatype", datatype[0]);
					p.put("length", datatype[1]);

					Integer tipo;
					if ((tipo = (Integer) MAP_DATA_TYPES.get(datatype[0])) == null) {
						// Unknown types fail here at configuration time rather than when the
						// procedure is called.
						throw new IllegalArgumentException("Debe definir un \"datatype\" valido para el parametro: " + p);
					}

					if (getGenericStoreProcedureExecuteMock() == null) {
						// Only "OUT", in any case, declares an output parameter. Any other type,
						// including "INOUT", is declared as input.
						if ("OUT".equals(type.trim().toUpperCase())) {
							// Parameters are declared in list order, and that order has to match
							// the procedure's argument order.
							declareParameter(new SqlOutParameter(name, tipo.intValue()));
						} else {
							declareParameter(new SqlParameter(name, tipo.intValue()));
						}
					}
					if (log.isDebugEnabled()) {
						log.debug(name + ": " + p);
					}
					// Entries are keyed by name, so a later entry with the same name replaces the
					// earlier one here.
					mapJSONParameters.put(name, p);
				} catch (JSONException e) {
					log.error("Error al establecer los parametros del procedimiento: " + getName(), e);
					throw new IllegalArgumentException("Error al establecer los parametros del procedimiento: " + getName(), e);
				}
			}
		}
	}

        /**
         * @return Fuente de datos a utilizar.
         */
	public DataSource getDataSource() {
		return dataSource;
	}

        /**
         * @param dataSource Fuente de datos.
         */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		super.setDataSource(dataSource);
	}

        /**
         * Validar los parametros vitales del procedimiento.
         */
	private void validar() {
		// Checked on every call, because the no-argument constructor leaves both the name and the
		// data source unset.
		if (StringUtils.isBlank(getName())) {
			throw new IllegalArgumentException("Debe definir un \"name\" para el procedimiento.");
		}
		if (getDataSource() == null) {
			throw new IllegalArgumentException("Debe definir un datasource");
		}
	}

        /**
         * Obtiene el valor de la clave indicada desde un JSONObject.
         * Si no existe, se establece el objeto por defecto.
         * @param p JSONObject.
         * @param key Clave a obtener del JSONObject.
         * @param defaultValue Valor por defecto.
         * @return El valor que se debe utilizar
         */
	private String getString(JSONObject p, String key, String defaultValue) {
		try {
			String s = p.getString(key);
			// Blank values count as missing, so a blank "type" or "defaultValue" falls back to the
			// default.
			return (StringUtils.isNotBlank(s) ? s : defaultValue);
		} catch (JSONException e) {
			return defaultValue;
		}
	}

        /**
         * Obtiene los datos desde el resultado del SP.
         * @param inParams Parametros de entrada.
         * @param json_output <code>true</code> si se deben devolver los datos
         * como JSON. En caso contrario se devuelve como objeto.
         * @return Map con el resultado de la llamada bajo la llave
         * <code>rs</code> o bien <code>null</code>.
         */
	private Map getData(Map inParams, boolean json_output) {

		// A null input means no inputs, so every parameter falls back to its defaultValue.
		inParams = inParams == null ? new HashMap() : inParams;

		// The output form is kept in an instance field that the default row mapper reads while
		// mapping, so one instance serves one output form at a time.
		setJSON(json_output);

		validar();

		// Compiles once, on the first call, and Spring accepts no new parameter declarations after
		// that. So setName and setParameters must come before the first call. With a mock the
		// object is never compiled.
		if (getGenericStoreProcedureExecuteMock() == null && !isCompiled()) {
			this.compile();
		}

		// Only configured parameters are copied. Extra keys in inParams are ignored, and names
		// must match exactly, case included.
		Map newParams = new HashMap();
		if (mapJSONParameters != null && !mapJSONParameters.isEmpty()) {
			Set keys = mapJSONParameters.keySet();
			Iterator iterator = keys.iterator();
			String key;
			JSONObject jo;
			Object valor;
			while (iterator.hasNext()) {
				key = (String) iterator.next();
				jo = (JSONObject) mapJSONParameters.get(key);
				valor = inParams.get(key);

				if (log.isDebugEnabled()) {
					log.debug("=========================================");
					log.debug("VERIFICANDO CONFIGURACION DE PARAMETRO CON NOMBRE " + key);
					log.debug("PARAMETRO = " + jo);
					log.debug("VALOR = " + valor);
				}

				// A missing input takes the configured defaultValue, or an empty string when none
				// is set, so the parameter is still sent. Only the literal string "null", given or
				// defaulted, leaves it out of the call.
				valor = (valor != null ? valor : getString(jo, "defaultValue", ""));

				if (log.isDebugEnabled()) {
					log.debug("VALOR DESPUES de verificar la propiedad \"defautValue\" = " + valor);
				}

				try {
					// Reads the upper-cased type that setParameters wrote back into the parameter
					// object.
					String datatype = jo.getString("datatype");
					String newValor;
					// EN CASO DE QUE EL VALOR FINAL (CONSIDERANDO
					// DEFECTOS) SEA DIFERENTE DE "null"
					if (!"null".equals(valor)) {
						if (log.isDebugEnabled()) {
							log.debug("El valor del parametro[" + key + "] posee un valor final != \"null\"");
						}

						newValor = null;
						// This is a substring test against "VARCHAR", so CHAR values are
						// right-padded with spaces too. Example: "ab" with VARCHAR(5) is sent as
						// "ab   ". With no length given the length is 0 and the value is sent
						// unchanged.
						if ("VARCHAR".indexOf(datatype) != -1) {
							newValor = StringUtils.rightPad(valor.toString(),
									jo.getInt("length"), " ");
						} else if ("INT".equals(datatype)) {
							// INT values are left-padded with zeros to the configured length, so
							// 42 with INT(6) becomes "000042". A value longer than the length is
							// not cut.
							newValor = StringUtils.leftPad(valor.toString(), jo.getInt("length"), "0");
						} else {
							// Every other type is sent as its toString() text, so a Date or Long
							// input reaches the procedure as a String.
							newValor = valor.toString();
						}

						if (log.isDebugEnabled()) {
							log.debug("APLICANDO VALOR[" + newValor + "] AL PARAMETRO[" + key + "]");
						}
						newParams.put(key, newValor);
					} else {
						if (log.isDebugEnabled()) {
							log.debug("El valor del parametro[" + key + "] posee un valor final = \"null\" por lo tanto se excluye en el seteo de parametros al SP[" + getName() + "]");
						}
						// OJO: NO PONEMOS NULL EN EL MAPA YA QUE
						// LOS OUT PARAMETER SE TOMAN DE ESTA
						// COLECCION
						// YA QUE LOS OUT SOLO PUEDEN SER
						// RECUPERADOS LUEGO DE LA EJECUCION
					}
				} catch (JSONException e) {
					// A non-numeric length makes getInt fail. The call is then aborted with
					// IllegalArgumentException before anything runs.
					log.error("Error al establecer los parametros del procedimiento: " + getName(), e);
					throw new IllegalArgumentException("Error al establecer los parametros del procedimiento: " + getName(), e);
				}
			}
		}
		Map rs = null;
		if (log.isDebugEnabled()) {
			log.debug("Estableciendo valores de entrada[" + newParams + "] al SP[" + getName() + "]");
		}
		// With a mock set, the mock receives the data source and the prepared inputs instead of
		// Spring running the call.
		if (getGenericStoreProcedureExecuteMock() == null) {
			rs = super.execute(newParams);
		} else {
			getGenericStoreProcedureExecuteMock().setDataSource(getDataSource());
			rs = getGenericStoreProcedureExecuteMock().execute(newParams);
		}
		if (log.isDebugEnabled()) {
			log.debug("rs: " + rs);
		}

		// When the procedure returns a cursor, its rows are under "rs" and the output map is
		// returned as is. Otherwise the output map itself becomes the only element of a list under
		// "rs", so callers always find "rs". An empty or null result gives null.
		if (rs != null && !rs.isEmpty()) {
			List lst = (List) rs.get("rs");
			if (lst != null) {
				return rs;
			}
			// NO EXISTE CURSOR, SE CONSIDERA UN RESULTADO SIMPLE
			lst = new ArrayList();
			lst.add(rs);

			Map m = new HashMap();
			m.put("rs", lst);

			return m;
		}
		return null;
	}

        /**
         * Obtiene los datos desde el resultado del SP como un objeto utilizado
         * en el Row Mapper configurado.
         * @return Map que contiene la llave <code>rs</code> con la instancia
         * del RowMapper o bien <code>null</code>.
         */
	public Map getData() {
		return getData(null, false);
	}

        /**
         * Obtiene los datos desde el resultado del SP como un objeto utilizado
         * en el Row Mapper configurado.
         * @return Objeto del RowMapper o bien <code>null</code>.
         */
	public Object getObject() {
		return getObject(null);
	}

        /**
         * Obtiene los datos desde el resultado del SP como un JSON.
         * @return JSONObject o bien <code>null</code>.
         */
	public JSONObject getDataJSON() {
		return getDataJSON(null);
	}

        /**
         * Obtiene los datos desde el resultado del SP.
         * @param inParams Parametros de entrada.
         * @return Map con el resultado del SP bajo la llave <code>rs</code> con la
         * instancia del RowMapper o bien <code>null</code>.
         */
	public Map getData(Map inParams) {
		return getData(inParams, false);
	}

        /**
         * Obtiene el objeto en el primer registro del resulset de llamada al SP.
         * @param inParams Parametros de entrada.
         * @return Objeto del RowMapper o bien <code>null</code>.
         */
	public Object getObject(Map inParams) {
		// Only the first row is returned, and null when the call gives no result or no rows.
		Object obj = null;
		List array = listData(inParams);
		if (array != null && !array.isEmpty()) {
			try {
				obj = array.get(0);
			} catch (Exception e) {
				log.error("Error al intentar obtener los datos desde el resulset del procedimiento: " + getName(), e);
			}
		}
		return obj;
	}

        /**
         * Obtiene el JSONObject en el primer registro del resulset de llamada
         * al SP.
         * @param inParams Parametros de entrada.
         * @return JSONObject o bien <code>null</code>.
         */
	public JSONObject getDataJSON(Map inParams) {
		JSONObject obj = null;
		JSONArray array = listDataJSON(inParams);
		if (array != null && !array.isEmpty()) {
			try {
				// If the first element is not a JSONObject, the error is logged and null is
				// returned.
				obj = array.getJSONObject(0);
			} catch (JSONException e) {
				log.error("Error al intentar obtener los datos desde el resulset del procedimiento: " + getName(), e);
			}
		}
		return obj;
	}

        /**
         * Obtiene los datos desde el resultado del SP.
         * @param inParams Parametros de entrada.
         * @param json_output <code>true</code> si se deben devolver los datos
         * como JSON. En caso contrario se devuelve como objeto.
         * @return El resultado de la llamada o bien en un JSONArray o bien
         * en un List o bien <code>null</code>.
         */
	@SuppressWarnings("unchecked")
	private Object listData(Map inParams, boolean json_output) {
		Map rs = getData(inParams, json_output);
		if (rs != null && !rs.isEmpty()) {
			// In JSON form, JSONObject rows are kept as they are, and every other row must be a
			// Map to be converted with Util.beanToJson.
			if (json_output) {
				List lst = (List) rs.get("rs");
				JSONArray array = new JSONArray();
				Iterator iterator = lst.iterator();
				Object o;
				while (iterator.hasNext()) {
					o = iterator.next();
					if (o instanceof JSONObject) {
						array.put(o);
					} else {
						try {
							array.put(Util.beanToJson((Map) o, false));
						} catch (JSONException e) {
							// A conversion error is rethrown unchecked and aborts the whole list.
							throw new RuntimeException(e);
						}
					}
				}
				return array;

			}
			return (List) rs.get("rs");
		}
		return null;
	}

        /**
         * Obtiene una lista de los datos desde el resultado del SP.
         * @return El resultado de la llamada como un objeto o bien un
         * <code>null</code>.
         */
	public List listData() {
		return (List) listData(null, false);
	}

        /**
         * Obtiene una lista de los datos desde el resultado del SP.
         * @return El resultado de la llamada como un JSONArray o bien un
         * <code>null</code>.
         */
	public JSONArray listDataJSON() {
		return (JSONArray) listData(null, true);
	}

        /**
         * Obtiene una lista de los datos desde el resultado del SP.
         * @param inParams Parametros de entrada.
         * @return El resultado de la llamada como un objeto o bien un
         * <code>null</code>.
         */
	public List listData(Map inParams) {
		return (List) listData(inParams, false);
	}

        /**
         * Obtiene una lista de los datos desde el resultado del SP.
         * @param inParams Parametros de entrada.
         * @return El resultado de la llamada como un JSONArray o bien un
         * <code>null</code>.
         */
	public JSONArray listDataJSON(Map inParams) {
		return (JSONArray) listData(inParams, true);
	}
}
