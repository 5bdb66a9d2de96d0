/*
 * Runs GenericStoreProcedure against real HSQLDB procedures: one returning a cursor plus an OUT
 * total, and one with only an OUT value. Parameters are declared as JSON text or JSONObject
 * entries with type, datatype, name and an optional defaultValue. The tests check how inputs are
 * padded, how rows come back as maps, lists, single objects or JSON, how row mappers plug in, how
 * a mock executor replaces the database, and which configurations are refused.
 */
package cl.continuum.utils.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import junit.framework.TestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;

public class GenericStoreProcedureTest extends TestCase {

	/**
	 * Static, so it is shared by every test in the JVM, including BasicDataSourceExTest, and the
	 * schema is built only once.
	 */
	static BasicDataSourceEx dataSource;

	/** Base HSQLDB en memoria con una tabla y sus procedimientos. */
	static DataSource dataSource() {
		// The null check keeps the DDL from running a second time, which would fail because the
		// table and procedures would already exist.
		if (dataSource == null) {
			dataSource = new BasicDataSourceEx();
			dataSource.setDriverClassName("org.hsqldb.jdbc.JDBCDriver");
			dataSource.setUrl("jdbc:hsqldb:mem:sp");
			Properties props = new Properties();
			props.setProperty("user", "SA");
			props.setProperty("password", "");
			// getColumnName devuelve el alias de la columna, como en Oracle
			props.setProperty("get_column_name", "false");
			dataSource.setConnectionProperties(props);
			String[] ddl = {
					"CREATE TABLE EMPRESA (ID INT, GPS3DIRCAL VARCHAR(30), GPS3NOGEGE VARCHAR(30))",
					"INSERT INTO EMPRESA VALUES (1, 'Prat 123', 'Ana Soto')",
					"INSERT INTO EMPRESA VALUES (2, 'Lira 45', NULL)",
					"CREATE PROCEDURE SP_EMPRESAS(IN P_COD VARCHAR(10), IN P_ID VARCHAR(10), OUT P_TOTAL INT) READS SQL DATA DYNAMIC RESULT SETS 1 "
							+ "BEGIN ATOMIC DECLARE R CURSOR WITH RETURN FOR SELECT P_COD AS COD, P_ID AS PID, GPS3DIRCAL, GPS3NOGEGE FROM EMPRESA ORDER BY ID; "
							+ "SET P_TOTAL = (SELECT COUNT(*) FROM EMPRESA); OPEN R; END",
					"CREATE PROCEDURE SP_SUMA(IN P_A INT, OUT P_R INT) BEGIN ATOMIC SET P_R = P_A + 1; END" };
			JdbcTemplate jdbc = new JdbcTemplate(dataSource);
			for (int i = 0; i < ddl.length; i++) {
				jdbc.execute(ddl[i]);
			}
		}
		return dataSource;
	}

	/**
	 * Returns a fresh ArrayList on each call so no two procedures share one parameter list.
	 */
	static List parametros() {
		// With these declarations the default 'x' for P_COD is padded to the VARCHAR(6) width,
		// P_ID is zero-filled to the INT(5) width, and P_TOTAL is an OUT value that starts as
		// null.
		return new ArrayList(Arrays.asList(new Object[] { "{type:'IN', datatype:'VARCHAR(6)', name:'P_COD', defaultValue:'x'}",
				"{type:'IN', datatype:'INT(5)', name:'P_ID'}", "{type:'OUT', datatype:'INTEGER', name:'P_TOTAL', defaultValue:'null'}" }));
	}

	private GenericStoreProcedure sp() {
		GenericStoreProcedure sp = new GenericStoreProcedure("SP_EMPRESAS", dataSource());
		sp.setParameters(parametros());
		return sp;
	}

	private Map params() {
		Map params = new HashMap();
		params.put("P_ID", new Integer(42));
		return params;
	}

	/**
	 * The procedure echoes its inputs, so COD and PID show the formatting: 'x' becomes x plus five
	 * spaces and 42 becomes 00042; rows arrive under the key rs and OUT values sit beside it.
	 */
	public void testGetDataDevuelveFilasYSalidas() throws Exception {
		Map data = sp().getData(params());
		assertEquals(new Integer(2), data.get("P_TOTAL"));
		List filas = (List) data.get("rs");
		assertEquals(2, filas.size());
		Map fila = (Map) filas.get(0);
		assertEquals("x     ", fila.get("COD"));
		assertEquals("00042", fila.get("PID"));
		assertEquals("Prat 123", fila.get("GPS3DIRCAL"));
		assertNull(((Map) filas.get(1)).get("GPS3NOGEGE"));
	}

	public void testListaObjetoYJSON() throws Exception {
		assertEquals(2, sp().listData(params()).size());
		assertEquals("Lira 45", ((Map) sp().listData(params()).get(1)).get("GPS3DIRCAL"));
		assertEquals("Ana Soto", ((Map) sp().getObject(params())).get("GPS3NOGEGE"));

		JSONArray json = sp().listDataJSON(params());
		assertEquals(2, json.length());
		assertEquals("Lira 45", json.getJSONObject(1).getString("GPS3DIRCAL"));
		// With nullAsString off, a null column is left out of the JSON object entirely rather than
		// stored as a JSON null.
		assertFalse(json.getJSONObject(1).has("GPS3NOGEGE"));
		JSONObject primera = sp().getDataJSON(params());
		assertEquals("00042", primera.getString("PID"));
	}

	public void testNullAsString() throws Exception {
		GenericStoreProcedure sp = sp();
		sp.setNullAsString(true);
		assertEquals("null", ((Map) sp.listData(params()).get(1)).get("GPS3NOGEGE"));
		assertEquals("null", sp.listDataJSON(params()).getJSONObject(1).getString("GPS3NOGEGE"));
	}

	/**
	 * The same row mapper can be given as an instance, a Class or a fully qualified class name;
	 * getObject maps only the first row, which is ID 1 because the cursor orders by ID.
	 */
	public void testRowMapperComoObjetoClaseYNombre() throws Exception {
		GenericStoreProcedure[] sps = { new GenericStoreProcedure("SP_EMPRESAS", dataSource(), new RowMapTest()),
				new GenericStoreProcedure("SP_EMPRESAS", dataSource(), RowMapTest.class),
				new GenericStoreProcedure("SP_EMPRESAS", dataSource(), "cl.continuum.utils.dao.RowMapTest") };
		for (int i = 0; i < sps.length; i++) {
			sps[i].setParameters(parametros());
			RowMapTest fila = (RowMapTest) sps[i].getObject(params());
			assertEquals("Prat 123", fila.getDireccion());
			assertEquals("Ana Soto", fila.getGerenteGeneral());
		}
		// el row mapper tambien se puede dar despues del nombre y los parametros
		GenericStoreProcedure despues = sp();
		despues.setRowMapper(new RowMapTest());
		assertEquals("Prat 123", ((RowMapTest) despues.getObject(params())).getDireccion());
	}

	public void testProcedimientoSinCursorEsUnaFila() throws Exception {
		// A procedure with no cursor still yields one row from listData, holding the OUT value;
		// the string "4" is accepted for an INTEGER input, giving 4 + 1 = 5.
		GenericStoreProcedure sp = new GenericStoreProcedure("SP_SUMA", dataSource());
		sp.setParameters(Arrays.asList(new Object[] { new JSONObject("{type:'IN', datatype:'INTEGER', name:'P_A'}"),
				"{type:'OUT', datatype:'INTEGER', name:'P_R', defaultValue:'null'}" }));
		Map params = new HashMap();
		params.put("P_A", "4");
		List filas = sp.listData(params);
		assertEquals(1, filas.size());
		assertEquals(new Integer(5), ((Map) filas.get(0)).get("P_R"));
	}

	/**
	 * The mock executor receives the already formatted inputs, P_ID as 00042, and no OUT
	 * parameters; its returned map becomes the result, so the nonexistent procedure name is never
	 * looked up.
	 */
	public void testExecuteMockRespondeEnLugarDeLaBase() throws Exception {
		final Map recibidos = new HashMap();
		GenericStoreProcedure sp = new GenericStoreProcedure();
		sp.setGenericStoreProcedureExecuteMock(new GenericStoreProcedureExecuteMock() {
			public void setDataSource(DataSource dataSource) {
			}

			public Map execute(Map inParams) {
				recibidos.putAll(inParams);
				Map fila = new HashMap();
				fila.put("P_TOTAL", new Integer(7));
				return fila;
			}
		});
		sp.setName("SP_NO_EXISTE");
		sp.setDataSource(dataSource());
		sp.setParameters(parametros());
		assertEquals(new Integer(7), ((Map) sp.getObject(params())).get("P_TOTAL"));
		assertEquals("00042", recibidos.get("P_ID"));
		assertFalse(recibidos.containsKey("P_TOTAL"));
	}

	public void testErroresDeConfiguracion() throws Exception {
		// Missing type, missing datatype, missing name and an unknown datatype must each be
		// rejected as soon as the parameters are set.
		String[] malos = { "{datatype:'INT', name:'A'}", "{type:'IN', name:'A'}", "{type:'IN', datatype:'INT'}", "{type:'IN', datatype:'TEXTO', name:'A'}" };
		for (int i = 0; i < malos.length; i++) {
			try {
				new GenericStoreProcedure("SP_EMPRESAS", dataSource()).setParameters(Arrays.asList(new Object[] { malos[i] }));
				fail(malos[i]);
			} catch (IllegalArgumentException e) {
			}
		}
		try {
			new GenericStoreProcedure(" ", dataSource());
			fail("nombre");
		} catch (IllegalArgumentException e) {
		}
		try {
			// A null data source passes the constructor and is only refused when getData runs.
			new GenericStoreProcedure("SP_EMPRESAS", null).getData();
			fail("datasource");
		} catch (IllegalArgumentException e) {
		}
	}
}
