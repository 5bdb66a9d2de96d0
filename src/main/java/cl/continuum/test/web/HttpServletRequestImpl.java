/*
 * Test request whose setParameters copies each map entry into a request parameter through the
 * inherited setParameter.
 */
package cl.continuum.test.web;

import java.util.Iterator;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Request de prueba usado por {@link UtilTestCase#invokeController}.
 */
public class HttpServletRequestImpl extends MockHttpServletRequest {

	public void setParameters(Map params) {
		for (Iterator iterator = params.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			// Keys and values must be Strings, or these casts throw ClassCastException.
			setParameter((String) entry.getKey(), (String) entry.getValue());
		}
	}
}
