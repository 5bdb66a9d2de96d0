/*
 * Spring multi-action controller with test actions: one echoes a request parameter as JSON, and
 * two fetch a document by URL and return its bytes. The document actions pass the requested URL
 * through getDocumento, which only opens URLs whose normalized form starts with urlBase, set
 * through setUrlBase. Rendering is done by the inherited renderJson and renderByteArray.
 */
package cl.continuum.test.web;

import cl.continuum.utils.web.controller.AbstractCommonController;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.context.ApplicationContextException;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.web.bind.RequestUtils;
import org.springframework.web.servlet.ModelAndView;

public class TestController extends AbstractCommonController {
    public TestController() throws ApplicationContextException {
        super();
    }

    public TestController(Object delegate) throws ApplicationContextException {
        super(delegate);
    }

    /** URL bajo la que deben quedar los documentos pedidos, p. ej. http://localhost:8080/docs/ */
    private String urlBase;

    public void setUrlBase(String urlBase) {
        this.urlBase = urlBase;
    }

    /** El documento de urlDoc, solo si queda bajo urlBase una vez resueltos sus "..", tambien los codificados. */
    private Resource getDocumento(String urlDoc) throws Exception {
        URI uri = new URL(urlDoc).toURI();
        URI ruta = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, null).normalize();
        if (null == urlBase || !ruta.toString().startsWith(urlBase))
            throw new IllegalArgumentException("El documento no esta bajo " + urlBase + ": " + urlDoc);
        // The raw query is attached again only after the prefix check, so it takes no part in that
        // check.
        return new UrlResource(new URL(ruta + (null == uri.getRawQuery() ? "" : "?" + uri.getRawQuery())));
    }

    public ModelAndView getDatosJSON(HttpServletRequest req,
                                     HttpServletResponse resp) throws Exception {

        // A missing parametro1 throws here, outside the try, so it propagates instead of producing
        // the fail JSON.
        String parametro1 = RequestUtils.getRequiredStringParameter(req, "parametro1");
        try{
        return super.renderJson(super.ok("Datos encontrados")
                .put("parametro1", "El valor del parametro 1 es: " + parametro1));
        } catch (Exception ex){
            return super.renderJson(super.fail("No fue posible cargar los datos, causa: " + ex.getMessage()));
        }
    }

    public ModelAndView getDatosBinarios(HttpServletRequest req,
                                         HttpServletResponse resp) throws Exception {
        String urlDoc = RequestUtils.getRequiredStringParameter(req, "urlDoc");

        Resource r = getDocumento(urlDoc);

        InputStream in = r.getInputStream();

        // The open stream is handed to renderByteArray as it is, and closing it is left to that
        // method.
        return super.renderByteArray(in, r.getFilename());
    }

    public ModelAndView getDatosBinarios2(HttpServletRequest req,
                                          HttpServletResponse resp) throws Exception {
        String urlDoc = RequestUtils.getRequiredStringParameter(req, "urlDoc");

        Resource r = getDocumento(urlDoc);

        InputStream in = r.getInputStream();
        
        byte[] buffer;
        try {
            // Reads the whole document into memory, and the finally closes the stream even when
            // reading fails.
            buffer = IOUtils.toByteArray(in);
        } finally {
            in.close();
        }

        return super.renderByteArray(buffer, r.getFilename());
    }
}
