/*
 * Renders Velocity templates into strings by two routes: named templates go through the engine of
 * an injected Spring VelocityConfig, and file paths go through the static Velocity singleton. Both
 * routes build a VelocityContext from the caller's map and merge into a StringWriter. The
 * configured route needs setVelocityConfig to be called first, because the instance from
 * getVelocityUtils starts with a null config.
 */
package cl.continuum.utils.velocity;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.springframework.web.servlet.view.velocity.VelocityConfig;

public class VelocityUtils{

	  protected final static Log log = LogFactory.getLog(VelocityUtils.class);
	  
	  private VelocityConfig velocityConfig = null;

		/** SINGLETON **/
		private static VelocityUtils velocityUtils;
		/** SINGLETON **/
		public static VelocityUtils getVelocityUtils(){
			// Creates the shared instance on the first call; it has no VelocityConfig until one is
			// set.
			if( null == VelocityUtils.velocityUtils)
				velocityUtils = new VelocityUtils();
			return velocityUtils;
		}
	  
	  public VelocityConfig getVelocityConfig() {
			return velocityConfig;
		}
	  public void setVelocityConfig(VelocityConfig velocityConfig) {
			this.velocityConfig = velocityConfig;
		}
	  
		public String mergeTemplate( String name, Map model ) throws Exception 
		{
			return mergeTemplate( name, "UTF-8", model );
		}
		
		public String mergeTemplate( String name, String encoding, Map model ) throws Exception 
		{
			// The template loads outside the try, so a missing template or a parse error
			// propagates without being logged here.
			Template template = getVelocityConfig().getVelocityEngine().getTemplate(name, encoding);
			VelocityContext  context  = new VelocityContext(model); 
			StringWriter     w        = new StringWriter();
			try {
				template.merge(context, w);
			} catch (Exception e) {
				log.error( "Problem merging template.", e );
				throw e;
			}
			
			return w.toString();
		}
		
		public String mergeTemplate( File filePath, Map model ) 
		{
			return mergeTemplate( filePath, "UTF-8", model );
		}

		public String mergeTemplate( File filePath, String encoding, Map model ) 
		{
			try {
				// Initializes the static Velocity runtime on every call; if that fails, this
				// method logs and returns null instead of throwing.
				Velocity.init();
			} catch (Exception e) {
				log.error( "Problem initializing Velocity.", e );
				return null;
			}
			
			VelocityContext  context  = new VelocityContext(model);
			StringWriter     w        = new StringWriter();
			
			try {	
				// The path string serves as a template name, resolved by the static runtime's
				// resource loaders; merge errors are rethrown wrapped in a RuntimeException.
				Velocity.mergeTemplate( filePath.getPath(), encoding, context, w );
			} catch (Exception e) {
				log.error( "Problem merging template.", e );
				throw new RuntimeException(e);
			}			
			
			return w.toString();
		}
		
		public ResourceLoader getResourceLoader(String templatePath ){
			try{
				// Loads the template only to reach the resource loader that found it; any failure,
				// including a null config, becomes a RuntimeException.
				Template t = this.velocityConfig.getVelocityEngine().getTemplate (templatePath);
				return t.getResourceLoader();
			}
			catch(Exception e){
				throw new RuntimeException(e);
			}
		}

}
