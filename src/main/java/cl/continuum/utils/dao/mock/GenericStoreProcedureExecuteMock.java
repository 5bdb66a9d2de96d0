/*
 * Defines the single call that produces a simulated stored procedure's result map.
 */
package cl.continuum.utils.dao.mock;

import java.util.Map;

public interface GenericStoreProcedureExecuteMock {
	Map execute(Map params);
}
