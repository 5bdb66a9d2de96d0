package cl.continuum.utils.dao.exceptions;

/**
 * El objeto que se intenta guardar ya existe en el sistema.
 */
public class DuplicateRegisterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DuplicateRegisterException(String message) {
		super(message);
	}
}
