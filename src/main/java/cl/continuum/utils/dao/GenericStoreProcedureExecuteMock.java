package cl.continuum.utils.dao;

import java.util.Map;

import javax.sql.DataSource;

/**
 * Interfaz. Simula el procedimiento execute y setDataSource y que no depende
 * de Spring.
 * <p>
 * Ver {@link GenericStoreProcedure#setGenericStoreProcedureExecuteMock}
 */
public interface GenericStoreProcedureExecuteMock {

	/**
	 * Simulador del procedimiento <code>setDataSource()</code> de la clase
	 * encapsulada {@link StoredProcedure}.
	 * 
	 * @param dataSource fuente de datos.
	 */
	public void setDataSource(DataSource dataSource);

	/**
	 * Simulador del procedimiento <code>execute()</code> de la clase
	 * encapsulada {@link StoredProcedure}.
	 * 
	 * @param inParams Parametros de entrada.
	 * @return Una simulacion de los parametros de <i>salida</i>.
	 */
	public Map execute(Map inParams);

}
