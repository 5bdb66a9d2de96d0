/*
 * Base Spring multi-action controller with helpers that turn a perform value into a view name or
 * model entry, and that build responses not backed by templates: JSON bodies and file downloads.
 * View names are composed as main/, then an optional prefix normalized to end in one slash, then
 * the perform value, which checkPerform screens first. The ok and fail helpers produce the
 * msg/success objects that renderJson writes. renderByteArray streams bytes with download headers
 * set through the WebUtils instance each controller owns.
 */
package cl.continuum.utils.web.controller;

import cl.continuum.utils.Util;
import cl.continuum.utils.config.PropertiesConfigUtils;
import cl.continuum.utils.pdf.PdfVelocityUtils;
import cl.continuum.utils.velocity.VelocityUtils;
import cl.continuum.utils.web.WebUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.context.ApplicationContextException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class AbstractCommonController extends MultiActionController {
	
	public AbstractCommonController() throws ApplicationContextException {
		super();
	}

	public AbstractCommonController(Object delegate)throws ApplicationContextException {
		super(delegate);
	}

	/** CONSTANTS **/
	protected static final String _HEADER = "header";
	protected static final String _FOOTER = "footer";
	/**
	 * _BODY is the only key the getHeaderFooterAndBody methods write; it names the body view
	 * chosen from perform.
	 */
	protected static final String _BODY   = "body";

	/** PARAMETERS FOR DICTIONARY KEYS **/
	private static final String _MSG = "msg";
	private static final String _SUCCESS = "success";
	
	/** LOG FOR DEBUGGING **/
	protected final static Log log = LogFactory.getLog(AbstractCommonController.class);

	private PdfVelocityUtils 	     pdfVelocityUtils;
    private VelocityUtils           velocityUtils;
    private PropertiesConfigUtils   propertiesConfigUtils;
    /**
     * A separate instance per controller rather than the getWebUtils() singleton; here it only
     * sets download headers.
     */
    private WebUtils 				webUtils = new WebUtils();
	
	public void setPdfVelocityUtils(PdfVelocityUtils pdfVelocityUtils) {
		this.pdfVelocityUtils = pdfVelocityUtils;
	}
	public PdfVelocityUtils getPdfVelocityUtils() {
		return pdfVelocityUtils;
	}
	public VelocityUtils getVelocityUtils() {
		return velocityUtils;
	}
	public void setVelocityUtils(VelocityUtils velocityUtils) {
		this.velocityUtils = velocityUtils;
	}
	public PropertiesConfigUtils getPropertiesConfigUtils() {
		return propertiesConfigUtils;
	}
	public void setPropertiesConfigUtils(PropertiesConfigUtils propertiesConfigUtils) {
		this.propertiesConfigUtils = propertiesConfigUtils;
	}
	
	public WebUtils getWebUtils() {
		return webUtils;
	}

	protected Map getHeaderFooterAndBody(HttpServletRequest req, String header, String footer){
		
		Map model 	 	   		   = new HashMap();
	    
		// Stores the checked perform parameter, or index when the request or the parameter is
		// null.
		model.put( _BODY  , (null != req && null != req.getParameter("perform")) ? checkPerform(req.getParameter("perform")) : "index" );
		return model;
	}

	protected Map getHeaderFooterAndBody(String prefix, HttpServletRequest req, String header, String footer, Map othersModel){
		
		Map model 	 	   		   = new HashMap();
	    // Entries from othersModel are copied first, so a _BODY key there gets overwritten; a null
	    // othersModel makes putAll throw.
	    model.putAll( othersModel );
		// Prefix normalization: admin becomes admin/, admin/ stays as it is, and null becomes
		// empty; with perform=list the body is admin/list, without it admin/index.
		String  pref               = (null != prefix) ? prefix + ((Util.endsWith(prefix, "/")) ? "" : "/") : "";
		
		model.put( _BODY  , (null != req && null != req.getParameter("perform")) ? pref + checkPerform(req.getParameter("perform")) : pref + "index" );
		return model;
	}	
	protected Map getHeaderFooterAndBody(HttpServletRequest req){
		
		return getHeaderFooterAndBody( req, null, null);
	}
	
	protected Map getHeaderFooterAndBody(String prefix, HttpServletRequest req){
		
	    return getHeaderFooterAndBody(prefix, req, null, null, new HashMap() );
	}
	protected Map getHeaderFooterAndBody(String prefix, HttpServletRequest req, Map model){
		
	    return getHeaderFooterAndBody(prefix, req, null, null, model );
	}
	
	protected Map getHeaderFooterAndBody(String prefix, String perform, Map othersModel){
		
		Map model 	 	   		   = new HashMap();
	    model.putAll( othersModel );
		String  pref               = (null != prefix) ? prefix + ((Util.endsWith(prefix, "/")) ? "" : "/") : "";
		
		// Takes perform from the argument instead of the request; a null, empty or whitespace-only
		// value falls back to index.
		model.put( _BODY  , (StringUtils.isNotBlank( perform )) ? pref + checkPerform(perform) : pref + "index" );
		return model;
	}	

	protected ModelAndView getViewFromPerform( HttpServletRequest req, Map model ) {
		// Produces main/ plus the checked perform parameter; for example, perform=orders/list
		// gives main/orders/list.
		return new ModelAndView("main/" + checkPerform(req.getParameter("perform")), model );
	}
	
	protected ModelAndView getViewFromPerform( String prefix, HttpServletRequest req, Map model ) {
		return new ModelAndView("main/" + ((null != prefix) ? prefix + ((Util.endsWith(prefix, "/")) ? "" : "/") : "") + checkPerform(req.getParameter("perform")), model );
	}


	protected ModelAndView getViewFromPerform( String prefix, String view, HttpServletRequest req, Map model ) {
		// An explicit view wins; the perform parameter is used only when view is null or empty,
		// and both go through checkPerform.
		if( StringUtils.isEmpty( view ) )
			return new ModelAndView("main/" + ((null != prefix) ? prefix + ((Util.endsWith(prefix, "/")) ? "" : "/") : "") + checkPerform(req.getParameter("perform")), model );
		else
			return new ModelAndView("main/" + ((null != prefix) ? prefix + ((Util.endsWith(prefix, "/")) ? "" : "/") : "") + checkPerform(view), model );
	}
	protected ModelAndView getViewFromPerform( String prefix, String view, HttpServletRequest req ) {
		return getViewFromPerform(prefix, view, req, new HashMap());
	}
	
	protected ModelAndView getViewFromPerform( String prefix, HttpServletRequest req ) {
		return new ModelAndView("main/" + ((null != prefix) ? prefix + ((Util.endsWith(prefix, "/")) ? "" : "/") : "") + checkPerform(req.getParameter("perform")));
	}


	protected ModelAndView getViewFromPerform( HttpServletRequest req ) {
		return new ModelAndView("main/" + checkPerform(req.getParameter("perform")));
	}

	/**
	 * Rejects any name containing .. or a backslash with IllegalArgumentException, so ../WEB-INF/x
	 * fails while orders/list passes; null is returned unchanged.
	 */
	private static String checkPerform( String perform ) {
		if( null != perform && (perform.indexOf("..") != -1 || perform.indexOf('\\') != -1) )
			throw new IllegalArgumentException("Invalid view name: " + perform);
		return perform;
	}
	
	protected ModelAndView renderJson( final JSONObject json) {
		 
		 if( log.isInfoEnabled() )
	     log.info("returning view in json format");
	     
	     // The anonymous View ignores the Spring model and writes only the captured json as UTF-8
	     // text, or {} when it is null; no content type is set here.
	     return new ModelAndView(new View() {
		  public void render(Map model, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		    	  resp.setCharacterEncoding("UTF-8");
		      if( log.isDebugEnabled() )
		    	  log.debug("model is : " + json);

		      resp.getWriter().write((null != json) ? json.toString(): "{}");
		  }
	     });
	 }
	
	protected JSONObject ok(String message) throws JSONException{
		
		// Builds {msg: message, success: true}; fail builds the same shape with success false.
		return new JSONObject().put(_MSG, message).put( _SUCCESS, true );
	}

	protected JSONObject ok(List lstMessages) throws JSONException{
		
		// Each element's string form is followed by a newline and <br>, so [a, b] yields
		// a\n<br>b\n<br> with a trailing separator, and an empty list gives an empty msg.
		StringBuffer sb = new StringBuffer();
		Iterator iterator = lstMessages.iterator();
	
		while( iterator.hasNext() )
			sb.append( iterator.next() ).append( "\n<br>" );
		
		return new JSONObject().put(_MSG, sb.toString()).put( _SUCCESS, true );
	}
	
	protected JSONObject fail(String message) throws JSONException{
		
		return new JSONObject().put(_MSG, message).put( _SUCCESS, false );
	}

	protected JSONObject fail(List lstMessages) throws JSONException{
		
		// Same joining as ok(List), but with success false.
		StringBuffer sb = new StringBuffer();
		Iterator iterator = lstMessages.iterator();
	
		while( iterator.hasNext() )
			sb.append( iterator.next() ).append( "\n<br>" );
		
		return new JSONObject().put(_MSG, sb.toString()).put( _SUCCESS, false );
	}
	
	
	 /**
	  * The stream is read only when the view renders, not when this method runs, so it must stay
	  * open until then.
	  */
	 protected ModelAndView renderByteArray( final InputStream in, final String fileName) {
		 
		 if( log.isInfoEnabled() )
	     log.info("returning view byte array");
	     
	     return new ModelAndView(new View() {
	     
		  public void render(Map model, HttpServletRequest req, HttpServletResponse resp) throws Exception {
			  
			  // Sets the content type from the file extension plus an attachment
			  // Content-disposition; a null fileName leaves the headers untouched.
			  getWebUtils().responseFileName(fileName, resp);
		      OutputStream out = resp.getOutputStream();
		      int c = 0;
		      
		      try {
		      // Copies one byte at a time until end of stream; the input closes in finally even if
		      // writing fails, while the response output stream is not closed here.
		      while((c = in.read()) != -1)
		             out.write( c );
		      } finally {
		          in.close();
		      }
		  }
	     });
	 }
	 
	 protected ModelAndView renderByteArray( final byte[] buffer, final String fileName) {
			 
		 if( log.isInfoEnabled() )
		     log.info("returning view byte array");
		     
		 return new ModelAndView(new View() {
		     
			  public void render(Map model, HttpServletRequest req, HttpServletResponse resp) throws Exception {
				  
				  // Unlike the stream variant, this one skips download headers for a blank file
				  // name, so the bytes go out with whatever content type the response already has.
				  if( StringUtils.isNotBlank( fileName ) )
					  getWebUtils().responseFileName(fileName, resp);
			      
				  OutputStream out = resp.getOutputStream();
			      out.write( buffer );
			  }
		 });
	} 

}
