/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package cl.continuum.utils.reflection.lp.exceptions.business;

public class BusinessException extends Exception {

	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super( message );
	}

}
