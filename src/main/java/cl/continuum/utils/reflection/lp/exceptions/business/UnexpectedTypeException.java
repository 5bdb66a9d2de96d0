/*
 * Business exception carrying only a caller-supplied message about an unexpected type.
 */
package cl.continuum.utils.reflection.lp.exceptions.business;

public class UnexpectedTypeException extends BusinessException {

	private static final long serialVersionUID = 7112637253686966048L;

	public UnexpectedTypeException(String message) {
		super( message );
	}

}
