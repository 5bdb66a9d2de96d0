/*
 * Describes one fixed-width field: its declared type, width, decimal width, name and whether a
 * value is required. validarYComponeValor checks a value against the width and renders it as
 * padded text of exactly length characters, formatting dates and timestamps first. Fields declared
 * as String or Void are padded with spaces on the right, and every other type is padded with zeros
 * on the left. The isValido overloads only check that the declared type matches and that the text
 * fits. No setters exist, so fields are fixed at construction.
 */
package cl.continuum.utils.reflection.lp;

import cl.continuum.utils.DateUtil;
import cl.continuum.utils.reflection.lp.exceptions.business.DataSizeFormatException;
import cl.continuum.utils.reflection.lp.exceptions.business.ObligatoryDataException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

public final class InfoAtributo implements Serializable {

	private static final long serialVersionUID = 6152911637670404220L;

	/**
	 * A null name constant, for passing as nombreAtributo when a field has no name.
	 */
	public static final String SIN_NOMBRE = null;

	private Class tipo;
	private int length;
	private int decimalLength;
	private String nombreAtributo;
	private boolean obligatorio = false;

	private InfoAtributo() {}
	
	public InfoAtributo(String nombreAtributo, Class tipo, int length) {
		this(nombreAtributo, tipo, length, false);
	}

	public InfoAtributo(String nombreAtributo, Class tipo, int length, int decimalLength) {
		this(nombreAtributo, tipo, length, false, decimalLength);
	}

	/**
	 * decimalLength stays 0 with this constructor.
	 */
	public InfoAtributo(String nombreAtributo, Class tipo, int length, boolean obligatorio) {
		super();
		this.tipo = tipo;
		this.length = length;
		this.nombreAtributo = nombreAtributo;
		this.obligatorio = obligatorio;
	}
	
	public InfoAtributo(String nombreAtributo, Class tipo, int length, boolean obligatorio, int decimalLength) {
		super();
		this.tipo = tipo;
		this.length = length;
		this.nombreAtributo = nombreAtributo;
		this.obligatorio = obligatorio;
		this.decimalLength = decimalLength;
	}
	
	public int getLength() {
		return length;
	}

	public Class getTipo() {
		return tipo;
	}
	
	public String getNombreAtributo() {
		return nombreAtributo;
	}
	
	public boolean isObligatorio() {
		return obligatorio;
	}

	/**
	 * Throws when a required value is null; a null optional value is treated as "" and comes back
	 * as length spaces or zeros. Widths are measured on the text form, so -12 counts as 3
	 * characters and fails a length-2 field.
	 */
	public String validarYComponeValor(Object valor) throws DataSizeFormatException, ObligatoryDataException {
		if (valor == null) {
			if (obligatorio) {
				throw ObligatoryDataException.paraElValor(nombreAtributo);
			} else {
				valor = "";
			}
		// Número
		} else if (valor instanceof Number) {
			String valorTmp = valor.toString();
			if (valorTmp.length() > length) {
				throw DataSizeFormatException.paraElValor(nombreAtributo, (Number)valor, length);
			}
		// Timestamp a String de la forma "HHmm"
		} else if (valor instanceof Timestamp) {
			// Only hour and minute are kept; for example, 14:05 gives "1405", so any length below
			// 4 throws.
			String valorTmp = DateUtil.formatDate((Timestamp)valor, "HHmm");
			if (valorTmp.length() > length) {
				throw DataSizeFormatException.paraElValor(nombreAtributo, valorTmp, length);
			}
			valor = valorTmp;
		// Date de la forma "ddMMyyyy"
		} else if (valor instanceof Date) {
			// For example, the fifth of March gives "0503" followed by the four-digit year, which
			// is eight characters.
			String valorTmp = DateUtil.formatDate((Date)valor, "ddMMyyyy");
			if (valorTmp.length() > length) {
				throw DataSizeFormatException.paraElValor(nombreAtributo, valorTmp, length);
			}
			valor = valorTmp;
		// Cualquier otro tipo se toma como texto
		} else {
			String valorTmp = valor.toString();
			if (valorTmp.length() > length) {
				throw DataSizeFormatException.paraElValor(nombreAtributo, valorTmp, length);
			}
		}

		String retorno = null;

        // Chequeando que dato se recibe para saber como formatear el resultado
		if (tipo.equals(String.class) || tipo.equals(Void.class)) {
			// For example, with length 5, "ab" becomes "ab" followed by three spaces.
			retorno = fillSpacesRight(valor.toString(), length);
		} else {
			// For example, with length 5, 42 becomes "00042".
			retorno = fillWithZeroLeft(valor.toString(), length);
		}

		return retorno;
	}

	/**
	 * Pads target on the left with zeros up to count characters; longer input is cut to its first
	 * count characters.
	 */
	private String fillWithZeroLeft(String target, int count){
		if(target == null){
			return null;
		}
		if (target.length() > count){
			return target.substring(0, count);
		}

		StringBuffer sb = new StringBuffer();
		int zeros = 0;

		if (target.length() < count) {
			zeros = count - target.length();
		}

		for(int i = 1; i <= zeros; i++)	{
			sb.append("0");
		}

		return sb.append(target).toString();
	}

	/**
	 * Pads str on the right with spaces up to size characters; longer input is cut to its first
	 * size characters.
	 */
	private String fillSpacesRight(String str, int size){
		if (null == str){
			return null;
		}

		if (str.length() > size){
			return str.substring(0, size);
		}

		StringBuffer buffer = new StringBuffer(str);
		//completando con espacios hasta size
		int len = size - str.length();
		char[] arrayBlancos = new char[len];
		for(int i=0; i < len; i++){
			arrayBlancos[i] = ' ';
		}
		buffer.append(new String(arrayBlancos));

		return buffer.toString();
	}

	/**
	 * Returns true only when tipo is exactly Integer.class and the digits fit; for example, length
	 * 3 accepts 999 and -99 but rejects 1000.
	 */
	public boolean isValido(int valor) {
			return checkValor(new Integer(valor), Integer.class);
	}

	/**
	 * Requires tipo to be String.class. A null valor is measured as the text "null", which is four
	 * characters.
	 */
	public boolean isValido(String valor) {
			return checkValor(valor, String.class);
	}

	private boolean checkValor(Object valor, Class tipoACheckear) {
		if (tipoACheckear.equals(tipo)) {
			String s = String.valueOf(valor);
			return s.length() <= length;
		} else {
			return false;
		}
	}

	public String toString() {
		return "InfoAtributo [" 
			+ "tipo: " + tipo
			+ ", nombreAtributo: " + nombreAtributo
			+ ", length: " + length
			+ ", decimalLength: " + decimalLength
			+ ", obligatorio: " + obligatorio
			+ "]";
	}

	public int getDecimalLength() {
		return decimalLength;
	}

}
