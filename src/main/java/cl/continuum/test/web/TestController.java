package cl.continuum.test.web;

import cl.continuum.utils.web.controller.AbstractCommonController;

import java.io.InputStream;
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

    public ModelAndView getDatosJSON(HttpServletRequest req,
                                     HttpServletResponse resp) throws Exception {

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

        Resource r = new UrlResource(new URL(urlDoc));

        InputStream in = r.getInputStream();

        return super.renderByteArray(in, r.getFilename());
    }

    public ModelAndView getDatosBinarios2(HttpServletRequest req,
                                          HttpServletResponse resp) throws Exception {
        String urlDoc = RequestUtils.getRequiredStringParameter(req, "urlDoc");

        Resource r = new UrlResource(new URL(urlDoc));

        InputStream in = r.getInputStream();
        
        byte[] buffer = IOUtils.toByteArray(in);

        return super.renderByteArray(buffer, r.getFilename());
    }
}
