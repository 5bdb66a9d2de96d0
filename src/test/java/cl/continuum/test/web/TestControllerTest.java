/*
 * Loads the web context from test-servlet.xml and drives the controller mapped at /test.htm in two
 * ways: reflectively through invokeController for the JSON method, and through atender, which
 * calls handleRequest and renders the returned view. setUp reloads the context before every test,
 * and the controller is fetched from it each time it is needed. The binary tests also check that
 * only files under the configured base URL are served.
 */
package cl.continuum.test.web;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * TestController tal como lo publica WEB-INF/test-servlet.xml.
 */
public class TestControllerTest extends UtilTestCase {

	/**
	 * The path is relative to the working directory, so the tests must run from the project root.
	 */
	public static final String CONTEXTO = "src/main/webapp/WEB-INF/test-servlet.xml";

	protected void setUp() {
		initAppContext(CONTEXTO);
	}

	private MultiActionController controller() {
		return (MultiActionController) getBean("/test.htm");
	}

	/** Atiende la peticion como el DispatcherServlet: el metodo lo elige el parametro perform. */
	static MockHttpServletResponse atender(MultiActionController controller, Map params) throws Exception {
		HttpServletRequestImpl req = new HttpServletRequestImpl();
		req.setMethod("GET");
		req.setParameters(params);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		// The returned view is rendered with an empty model, so everything the tests check comes
		// from what the view writes straight to the response.
		controller.handleRequest(req, resp).getView().render(new HashMap(), req, resp);
		return resp;
	}

	public void testGetDatosJSON() throws Exception {
		Map params = new HashMap();
		params.put("parametro1", "hola");
		JSONObject json = new JSONObject(invokeController(controller(), "getDatosJSON", params));
		assertEquals("Datos encontrados", json.getString("msg"));
		assertTrue(json.getBoolean("success"));
		assertEquals("El valor del parametro 1 es: hola", json.getString("parametro1"));
	}

	public void testGetDatosJSONSinParametro() throws Exception {
		try {
			invokeController(controller(), "getDatosJSON", new HashMap());
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof ServletRequestBindingException);
		}
	}

	public void testGetDatosBinarios() throws Exception {
		File docs = new File(System.getProperty("java.io.tmpdir"), "docs");
		File archivo = new File(docs, "doc.pdf");
		// ISO-8859-1 maps each character to one byte, so the bytes read back from the response
		// compare exactly with the written text.
		FileUtils.writeStringToFile(archivo, "%PDF-contenido", "ISO-8859-1");
		File fuera = new File(docs.getParentFile(), "docs-fuera.pdf");
		FileUtils.writeStringToFile(fuera, "fuera", "ISO-8859-1");
		((TestController) controller()).setUrlBase(docs.toURI().toString());
		String[] metodos = { "getDatosBinarios", "getDatosBinarios2" };
		for (int i = 0; i < metodos.length; i++) {
			Map params = new HashMap();
			params.put("perform", metodos[i]);
			params.put("urlDoc", archivo.toURI().toURL().toString());
			MockHttpServletResponse resp = atender(controller(), params);
			assertEquals("%PDF-contenido", new String(resp.getContentAsByteArray(), "ISO-8859-1"));
			assertEquals("application/pdf", resp.getContentType());
			assertEquals("attachment; filename=\"doc.pdf\"", resp.getHeader("Content-disposition"));

			// Three addresses outside the base folder: the sibling file named directly, a ../
			// step, and the same step percent-encoded; both handler methods must refuse each with
			// IllegalArgumentException.
			String[] otras = { fuera.toURI().toString(), docs.toURI() + "../docs-fuera.pdf", docs.toURI() + "%2e%2e/docs-fuera.pdf" };
			for (int j = 0; j < otras.length; j++) {
				params.put("urlDoc", otras[j]);
				try {
					atender(controller(), params);
					fail(otras[j]);
				} catch (IllegalArgumentException e) {
				}
			}
		}
	}
}
