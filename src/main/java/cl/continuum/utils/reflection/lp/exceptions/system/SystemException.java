/*
 * Checked exception offering the usual constructors: empty, message, cause, or both.
 */
package cl.continuum.utils.reflection.lp.exceptions.system;

public class SystemException extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemException() {
		super();
	}

	public SystemException(String msg) {
		super(msg);
	}

	/**
	 * With only a cause, the message becomes the cause's toString, or null when the cause is null.
	 */
	public SystemException(Throwable cause) {
		super(cause);
	}

	public SystemException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
