/*
 * Formats a date as text using a SimpleDateFormat pattern.
 */
package cl.continuum.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilidades de fechas.
 */
public class DateUtil {

	public static String formatDate(Date fecha, String formato) {
		// A new formatter is built on each call, so no instance is shared between threads.
		return new SimpleDateFormat(formato).format(fecha);
	}
}
