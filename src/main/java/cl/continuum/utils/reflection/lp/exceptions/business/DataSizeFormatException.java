/*
 * Business exception for a value longer than its allowed size. The factory methods build Spanish
 * messages that name the attribute, the value and the limit.
 */
package cl.continuum.utils.reflection.lp.exceptions.business;

public class DataSizeFormatException extends BusinessException {

	private static final long serialVersionUID = -7447635155448645573L;

	public DataSizeFormatException(String message) {
		super( message );
	}
	
	public static DataSizeFormatException paraElValor(String atributo, String valor, int length) {
		return new DataSizeFormatException("Para el atributo: \"" + atributo 
										+ "\" con valor: \"" + valor 
										+ "\", se ha excedido el largo de dato: " + length );
	}	
	
	/**
	 * Numeric variant: the limit counts digits, and the value appears through its string form, so
	 * a null Number prints as null.
	 */
	public static DataSizeFormatException paraElValor(String atributo, Number valor, int length) {
		return new DataSizeFormatException("Para el atributo: \"" + atributo 
													+ "\" con valor num\u00e9rico: \"" + valor
													+ "\", se ha excedido la cantidad de digitos: " + length );
	}
	

}
