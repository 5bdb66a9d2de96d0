package cl.continuum.utils.dao;

import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Esta clase se crea debido a que necesitamos hacer publicos los metodos de
 * acceso a connectionProperties.
 * <p>
 * Este objeto utilizar varios mecanismos de la super clase como BasicDataSource
 * del framework
 */
public class BasicDataSourceEx extends BasicDataSource {

	/**
	 * Returns the inherited field itself, so changing it changes the properties this data source
	 * holds.
	 */
	public Properties getConnectionProperties() {
		return super.connectionProperties;
	}

	/**
	 * Replaces the whole Properties object rather than adding entries to it.
	 */
	public void setConnectionProperties(Properties connectionProperties) {
		super.connectionProperties = connectionProperties;
	}

}
