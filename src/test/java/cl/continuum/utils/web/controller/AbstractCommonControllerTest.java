/*
 * Tests a plain AbstractCommonController: JSON success and failure replies, rendering of byte
 * arrays and streams, view and body names built from the "perform" parameter, and WebUtils MIME
 * lookup and download headers. Each returned ModelAndView is passed through the render helper, so
 * assertions read exactly what the view wrote to a fresh mock response.
 */
package cl.continuum.utils.web.controller;

import cl.continuum.utils.web.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.ModelAndView;

public class AbstractCommonControllerTest extends TestCase {

	private AbstractCommonController controller = new AbstractCommonController();

	/**
	 * Renders with an empty model and a new request, so the response holds only what the view
	 * itself writes.
	 */
	private MockHttpServletResponse render(ModelAndView mv) throws Exception {
		MockHttpServletResponse resp = new MockHttpServletResponse();
		mv.getView().render(new HashMap(), new MockHttpServletRequest(), resp);
		return resp;
	}

	public void testOkYFail() throws Exception {
		// renderJson(ok("listo")) must produce a JSON body with msg "listo" and success true.
		JSONObject ok = new JSONObject(render(controller.renderJson(controller.ok("listo"))).getContentAsString());
		assertEquals("listo", ok.getString("msg"));
		assertTrue(ok.getBoolean("success"));
		JSONObject fail = controller.fail(Arrays.asList(new String[] { "a", "b" }));
		// Each list message is followed by "\n<br>", trailing one included, so ["a","b"] gives
		// "a\n<br>b\n<br>".
		assertEquals("a\n<br>b\n<br>", fail.getString("msg"));
		assertFalse(fail.getBoolean("success"));
		assertEquals("x\n<br>", controller.ok(Arrays.asList(new String[] { "x" })).getString("msg"));
		assertFalse(controller.fail("mal").getBoolean("success"));
		// A null JSON object still renders as "{}" rather than failing.
		assertEquals("{}", render(controller.renderJson(null)).getContentAsString());
	}

	public void testRenderByteArraySinNombre() throws Exception {
		// A blank name " " counts as no name, so neither Content-disposition nor a content type is
		// set.
		MockHttpServletResponse resp = render(controller.renderByteArray("abc".getBytes(), " "));
		assertEquals("abc", resp.getContentAsString());
		assertNull(resp.getHeader("Content-disposition"));
		assertNull(resp.getContentType());
	}

	public void testRenderByteArrayCierraElStream() throws Exception {
		final boolean[] cerrado = { false };
		// The anonymous subclass flags close() in a one-element array, because the inner class
		// cannot assign a local variable.
		InputStream in = new ByteArrayInputStream("abc".getBytes()) {
			public void close() {
				cerrado[0] = true;
			}
		};
		assertEquals("abc", render(controller.renderByteArray(in, "a.txt")).getContentAsString());
		assertTrue(cerrado[0]);
	}

	public void testVistaYCuerpoDesdePerform() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest();
		// Without "perform" the body defaults to "index", and a prefix such as "main" is joined
		// with a slash.
		assertEquals("index", controller.getHeaderFooterAndBody(req).get("body"));
		assertEquals("main/index", controller.getHeaderFooterAndBody("main", req).get("body"));
		req.addParameter("perform", "listar");
		assertEquals("main/clientes/listar", controller.getViewFromPerform("clientes", req).getViewName());
		// A prefix that already ends in "/" must not produce a double slash.
		assertEquals("main/clientes/listar", controller.getViewFromPerform("clientes/", req).getViewName());
		assertEquals("main/clientes/editar", controller.getViewFromPerform("clientes", "editar", req).getViewName());
		Map model = controller.getHeaderFooterAndBody("clientes", req);
		// The body omits the "main/" that the view names above carry.
		assertEquals("clientes/listar", model.get("body"));
		assertEquals("x/index", controller.getHeaderFooterAndBody("x", "", new HashMap()).get("body"));

		// A parent-directory segment and a backslash must each raise IllegalArgumentException in
		// both methods.
		String[] malos = { "../WEB-INF/web", "a\\b" };
		for (int i = 0; i < malos.length; i++) {
			MockHttpServletRequest malo = new MockHttpServletRequest();
			malo.addParameter("perform", malos[i]);
			try {
				controller.getViewFromPerform(malo);
				fail(malos[i]);
			} catch (IllegalArgumentException e) {
			}
			try {
				controller.getHeaderFooterAndBody(malo);
				fail(malos[i]);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	public void testWebUtils() throws Exception {
		WebUtils web = WebUtils.getWebUtils();
		assertEquals("application/pdf", web.getMimeType("pdf"));
		assertEquals("application/vnd.lotus-1-2-3", web.getMimeType("wk1"));
		// Only whole extensions match, so prefixes of known ones ("pd", "wk") give null.
		assertNull(web.getMimeType("pd"));
		assertNull(web.getMimeType("wk"));

		MockHttpServletResponse resp = new MockHttpServletResponse();
		// The quote, CR and LF each become "_", giving a_b__c.txt, and the ".txt" extension sets
		// text/plain.
		web.responseFileName("a\"b\r\nc.txt", resp);
		assertEquals("attachment; filename=\"a_b__c.txt\"", resp.getHeader("Content-disposition"));
		assertEquals("text/plain", resp.getContentType());
	}
}
