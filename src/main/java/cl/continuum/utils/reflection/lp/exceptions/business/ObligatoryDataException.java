/*
 * Business exception for a required attribute that holds null; paraElValor builds the Spanish
 * message from the attribute name alone.
 */
package cl.continuum.utils.reflection.lp.exceptions.business;

public class ObligatoryDataException extends BusinessException {

	private static final long serialVersionUID = -7447635155448645573L;

	public ObligatoryDataException(String message) {
		super( message );
	}
	
	public static ObligatoryDataException paraElValor(String atributo) {
		return new ObligatoryDataException("El atributo: \"" + atributo 
										+ "\" es obligatorio por lo tanto no debe llevar un valor null." );
	}

}
