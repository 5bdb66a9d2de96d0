package cl.continuum.test.web;

import java.io.UnsupportedEncodingException;

import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Response de prueba usado por {@link UtilTestCase#invokeController}.
 */
public class HttpServletResponseImpl extends MockHttpServletResponse {

	/**
	 * @return el cuerpo escrito en la respuesta.
	 */
	public String getStringOut() throws UnsupportedEncodingException {
		return getContentAsString();
	}
}
