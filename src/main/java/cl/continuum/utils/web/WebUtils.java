package cl.continuum.utils.web;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebUtils {

	  protected final static Log log = LogFactory.getLog(WebUtils.class);
	  
		private static WebUtils webUtils;
		
		/**
		 * Each key is a space-separated list of extensions, so a plain get with one extension
		 * misses; look up through getMimeType. Each extension occurs in only one key.
		 */
		protected static Map mapMimeTypes   = new HashMap();
		static{
			
		// Wordperfect
	      mapMimeTypes.put( "wp wpd w51",      "application/wordperfect5" );
	      // GIF
	      mapMimeTypes.put( "gif",             "image/gif" );
	      // MPEG
	      mapMimeTypes.put( "mpeg mpg m1s m1v m1a m75 m15 mp2",
	      											   "video/mpeg" );
	      // Microsoft Word
	      mapMimeTypes.put( "doc dot rtf",     "application/msword" );
	      // Microsoft Visio
	      mapMimeTypes.put( "vsd",             "application/vnd.visio" );
	      // Microsoft Excel
	      mapMimeTypes.put( "xls xlt xlm xld xla xlc xlw xll",
	      												 "application/vnd.ms-excel" );
	      // .avi
	      mapMimeTypes.put( "avi vfw",         "video/x-msvideo" );
	      // Basic sound
	      mapMimeTypes.put( "au snd ulw",      "audio/basic" );
	      // Group 3 fax
	      mapMimeTypes.put( "g3f",             "image/g3fax" );
	      // Audio interchange file format
	      mapMimeTypes.put( "aiff aif aifc",   "audio/x-aiff" );
	      // Lotus freelance
	      mapMimeTypes.put( "prz pre",         "application/vnd.lotus-freelance" );
	      // Powerpoint
	      mapMimeTypes.put( "ppt pot ppa pps pwz",
	      										 "application/vnd.ms-powerpoint" );
	      // FAX bitmap graphic
	      mapMimeTypes.put( "dcx",             "image/x-dcx" );
	      // QCELP audio
	      mapMimeTypes.put( "qcp",             "audio/vnd.qcelp" );
	      // Tagged image file format
	      mapMimeTypes.put( "tif tiff",        "image/tiff" );
	      // MPEG audio stream
	      mapMimeTypes.put( "mpm mpa mp3",     "audio/mpeg" );
	      // AutoCAD drawing graphic
	      mapMimeTypes.put( "dwg",             "image/dwg" );
	      // AutoCAD Design Web Format
	      mapMimeTypes.put( "dwf",             "image/dwf" );
	      // Microsoft Outlook e-mail
	      mapMimeTypes.put( "msg",             "application/vnd.ms-outlook" );
	      // quicktime
	      mapMimeTypes.put( "mov qt",          "video/quicktime" );
	      // Microsoft bitmap type
	      mapMimeTypes.put( "bmp dib",         "image/bmp" );
	      // lotus word pro
	      mapMimeTypes.put( "lwp sam mwp smm", "application/vnd.lotus-wordpro" );
	      // Microsoft video
	      mapMimeTypes.put( "asf asx",         "video/x-ms-asf" );
	      // Lotus 1-2-3 spreadsheet
	      mapMimeTypes.put( "123 wk4 wk3 wk1 wks wg1",
	      												 "application/vnd.lotus-1-2-3" );
	      // Advanced Function Presentation
	      mapMimeTypes.put( "afp", 						 "application/afp");
	      // Adobe acrobat Document
	      mapMimeTypes.put( "pdf",						 "application/pdf");
	      // JPEG
	      mapMimeTypes.put( "jpeg jpg jpe jfif pjpeg pjp",
	      												 "image/jpeg" );
	      // Binary file
	      mapMimeTypes.put( "bin",             "application/octet-stream" );
	      // Adobe acrobat
	      mapMimeTypes.put( "pdf",             "application/pdf" );
	      // XML
	      mapMimeTypes.put( "xml",             "text/xml" );
	      // Text file
	      mapMimeTypes.put( "txt text",        "text/plain" );
	      // HTML
	      mapMimeTypes.put( "html htm shtml plg", 
	      												 "text/html" );
	      // FrameMaker document
	      mapMimeTypes.put( "fm frm",          "application/vnd.framemaker" );
	      // Windows PCM audio  
	      mapMimeTypes.put( "wav",             "audio/x-wav" );
	      // MIDI instrument file
	      mapMimeTypes.put( "midi mid smf kar",
	      												 "audio/x-midi" );
	      // Mixed Object Document Content Architecture (MO:DCA)
	      mapMimeTypes.put( "mda",             "application/vnd.ibm.modcap" );
	      // PC paintbrush
	      mapMimeTypes.put( "pcx",             "image/x-pcx" );
		}
	  
		/** SINGLETON **/
		public static WebUtils getWebUtils(){
			if( null == webUtils)
				webUtils = new WebUtils();
			return webUtils;
		}
		
		/**
		 * Linear scan over all keys. Matching is case-sensitive, so "PDF" finds nothing. A null,
		 * empty or unknown extension returns null.
		 */
		public String getMimeType(String ext){

		
			Set keys = mapMimeTypes.keySet();
			Iterator iterator = keys.iterator();
			while ( iterator.hasNext() ) {
				String key = (String) iterator.next();
				
				// keys are space separated extension lists; match whole extensions only
				if ((" " + key + " ").indexOf( " " + ext + " " ) != -1 ) {
					String mimeType = (String) mapMimeTypes.get( key );
					log.info( "MimeType: " + mimeType );
					return mimeType;
				}
			}
		
			return null;
		}
		
		/**
		 * Does nothing if either argument is null.
		 */
		public void responseFileName( String fileName, HttpServletResponse resp ){
			
			if( (null != fileName) && (null != resp) ){
				try{
					
					// With no dot, lastIndexOf gives -1 and ++index makes it 0, so the whole name
					// is taken as the extension. For "report.pdf" the index becomes 7 and the
					// extension is "pdf".
					int index              = fileName.lastIndexOf(".");
					String ext             = fileName.substring(++index);
					resp.setContentType(   getMimeType(ext));
					
				}catch(Exception ex){
					// If deriving the type throws, the response falls back to the "bin" type,
					// application/octet-stream.
					resp.setContentType(   getMimeType("bin"));
				}
				// line breaks and quotes would break out of the header value
				String safeFileName    = fileName.replaceAll("[\\r\\n\"]", "_");
				// setHeader first clears any earlier Cache-Control, then addHeader appends a
				// second value, giving both no-cache and max-age=0.
				resp.setHeader(      "Cache-Control", "no-cache");
				resp.addHeader(      "Cache-Control", "max-age=0");
				// The attachment disposition makes browsers download the content instead of
				// showing it.
				resp.setHeader(      "Content-disposition",
									 					"attachment; filename=\"" + safeFileName + "\"");
			}
		}

}
