package cl.continuum.utils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilidades generales.
 */
public class Util {

	/**
	 * Convierte un texto a entero.
	 * 
	 * @param valor texto a convertir.
	 * @param defecto valor a devolver si el texto no existe o no es un numero.
	 * @return el numero o el valor por defecto.
	 */
	public static int toInt(String valor, int defecto) {
		if (valor == null) {
			return defecto;
		}
		try {
			return Integer.parseInt(valor.trim());
		} catch (NumberFormatException e) {
			return defecto;
		}
	}

	public static boolean endsWith(String texto, String sufijo) {
		return texto != null && sufijo != null && texto.endsWith(sufijo);
	}

	/**
	 * Construye un JSONObject con las entradas del mapa.
	 * 
	 * @param bean mapa con los valores.
	 * @param nullAsString si es <code>true</code> los valores null se guardan
	 *            como el texto "null".
	 * @return JSONObject con las entradas del mapa.
	 */
	public static JSONObject beanToJson(Map bean, boolean nullAsString) throws JSONException {
		JSONObject json = new JSONObject();
		for (Iterator iterator = bean.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Object valor = entry.getValue();
			json.put(String.valueOf(entry.getKey()), (valor == null && nullAsString) ? "null" : valor);
		}
		return json;
	}
}
