/*
 * Tests the scaiinit action of SCAIAbstractCommonController. setUp builds a GET request with
 * perform=scaiinit and the SCAI parameters. One test takes the controller bean mapped to
 * "/scai.htm" from the test context and checks the Acceso stored in the session. The others call
 * scaiinit directly on the local Portal subclass to cover the redirect and a missing parameter.
 */
package cl.continuum.utils.web.controller;

import cl.achs.business.model.Acceso;
import cl.continuum.test.web.TestControllerTest;
import cl.continuum.test.web.UtilTestCase;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.servlet.ModelAndView;

public class SCAIAbstractCommonControllerTest extends UtilTestCase {

	/** Controlador de una aplicacion con su propia pagina de inicio. */
	public static class Portal extends SCAIAbstractCommonController {
		/**
		 * The "redirect" parameter names this method, so its view "inicio" is what scaiinit must
		 * return.
		 */
		public ModelAndView inicio(HttpServletRequest req, HttpServletResponse resp) {
			return new ModelAndView("inicio");
		}
	}

	private MockHttpServletRequest req;

	/**
	 * JUnit runs this before every test, so each test starts from the full parameter set and may
	 * add or remove parameters.
	 */
	protected void setUp() {
		req = new MockHttpServletRequest("GET", "/scai.htm");
		req.addParameter("perform", "scaiinit");
		req.addParameter("clave", "k1");
		req.addParameter("loginUsuario", "ana");
		req.addParameter("rutUsuario", "12345678");
		req.addParameter("codigoAplicacion", "APP");
		req.addParameter("rutEmpresa", "76543210");
		// The first test expects a Perfil with code USER built from this comma-separated list.
		req.addParameter("listaPerfiles", "admin, user");
	}

	public void testScaiinitGuardaElAccesoEnSesion() throws Exception {
		initAppContext(TestControllerTest.CONTEXTO);
		SCAIAbstractCommonController controller = (SCAIAbstractCommonController) getBean("/scai.htm");
		ModelAndView mv = controller.handleRequest(req, new MockHttpServletResponse());
		// Without a "redirect" parameter scaiinit yields an empty ModelAndView.
		assertTrue(mv.isEmpty());
		Acceso acceso = (Acceso) req.getSession().getAttribute("accesoUsuario");
		assertTrue(acceso.toString().indexOf("login: ana") != -1);
		assertTrue(acceso.toString().indexOf("Perfil [codigo: USER]") != -1);
	}

	public void testScaiinitRedireccionaAlMetodoIndicado() throws Exception {
		req.addParameter("redirect", "inicio");
		Portal portal = new Portal();
		assertEquals("inicio", portal.scaiinit(req, new MockHttpServletResponse()).getViewName());
	}

	public void testScaiinitSinParametroRequerido() throws Exception {
		// Removing rutEmpresa must make scaiinit throw ServletRequestBindingException, so that
		// parameter is required.
		req.removeParameter("rutEmpresa");
		try {
			new Portal().scaiinit(req, new MockHttpServletResponse());
			fail();
		} catch (ServletRequestBindingException e) {
		}
	}
}
