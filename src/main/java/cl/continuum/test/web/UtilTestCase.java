/*
 * Base class for JUnit tests that load a Spring application context from files and call controller
 * actions without a servlet container. The static context is shared by every test in the JVM and
 * must be set with initAppContext before getBean is used. invokeController builds its own request
 * and response objects, calls the named action by reflection and returns the rendered text.
 */
package cl.continuum.test.web;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class UtilTestCase extends TestCase{

	protected final static Log log = LogFactory
	.getLog(UtilTestCase.class);

	
	protected static ApplicationContext app;

	public static void initAppContext(String fileNameAppContext) {
		app = new FileSystemXmlApplicationContext(fileNameAppContext);
	}
	
	
	public static void initAppContext(String[] filesNameAppContext) {

		app = new FileSystemXmlApplicationContext(filesNameAppContext);

	}

	public static Object getBean(String id) {
		return app.getBean(id);
	}

	public String invokeController(MultiActionController controller, String perform, Map params)
			throws Exception {
		HttpServletRequestImpl req = new HttpServletRequestImpl();
		HttpServletResponseImpl resp = new HttpServletResponseImpl();

		// With null params no parameters are set, not even perform. Otherwise each value is sent
		// as its toString, e.g. Integer 5 becomes "5", and null stays null.
		if (params != null) {
			Map newParams = new HashMap();

			newParams.put("perform", perform);
			Set keys = params.keySet();
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				Object valor = params.get(key);
				newParams.put(key, valor != null ? valor.toString() : null);
				
			}
			req.setParameters(newParams);
			
		}

        // the action method named by perform is called reflectively with (request, response)
        Class[] paramTypes = {HttpServletRequest.class, HttpServletResponse.class};

        // perform must name a public method taking exactly (HttpServletRequest,
        // HttpServletResponse), or getMethod throws NoSuchMethodException.
        Method method = controller.getClass().getMethod(perform,paramTypes);

        Object[] arguments = {req,resp};
		ModelAndView view = (ModelAndView)method.invoke(controller, arguments);

        // The view is rendered with an empty model, not the model of the returned ModelAndView.
        // Without a View object, the ModelAndView's toString is returned instead.
        if (view.getView()!=null){
		    view.getView().render(new HashMap(),req,resp);
		 
	
    		return resp.getStringOut();
        }
        return view.toString();
	
	}
}
