/*
 * Creates a user in the shared in-memory HSQLDB database, then opens a BasicDataSourceEx whose
 * user and password come only from setConnectionProperties; CURRENT_USER returning that user shows
 * the properties reach the driver. GenericStoreProcedureTest.dataSource() runs first so the
 * database and its administrator connection exist.
 */
package cl.continuum.utils.dao;

import java.util.Properties;

import junit.framework.TestCase;

import org.springframework.jdbc.core.JdbcTemplate;

public class BasicDataSourceExTest extends TestCase {

	public void testLasPropiedadesDeConexionLleganAlDriver() throws Exception {
		new JdbcTemplate(GenericStoreProcedureTest.dataSource()).execute("CREATE USER ANA PASSWORD 'secreto'");
		BasicDataSourceEx ds = new BasicDataSourceEx();
		ds.setDriverClassName("org.hsqldb.jdbc.JDBCDriver");
		ds.setUrl("jdbc:hsqldb:mem:sp");
		Properties props = new Properties();
		props.setProperty("user", "ANA");
		props.setProperty("password", "secreto");
		ds.setConnectionProperties(props);
		assertEquals("ANA", new JdbcTemplate(ds).queryForObject("VALUES CURRENT_USER", String.class));
		ds.close();
	}
}
