/*
 * Merges the same Velocity template by name and by File, checking that model values are
 * substituted, and that the resource loader can find the template. config() is also used by
 * PdfTest to build its documents.
 */
package cl.continuum.utils.velocity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.springframework.web.servlet.view.velocity.VelocityConfigurer;

public class VelocityUtilsTest extends TestCase {

	static final String CARPETA = "src/test/resources/velocity/";

	/** Motor configurado como en una aplicacion Spring, sobre la carpeta de plantillas de prueba. */
	public static VelocityConfigurer config() throws Exception {
		VelocityConfigurer config = new VelocityConfigurer();
		// The path is relative to the working directory, so tests must run from the project root.
		config.setResourceLoaderPath("file:" + CARPETA);
		// Outside a Spring container afterPropertiesSet has to be called by hand so the Velocity
		// engine gets built.
		config.afterPropertiesSet();
		return config;
	}

	public void testMergePorNombreYPorArchivo() throws Exception {
		VelocityUtils velocity = new VelocityUtils();
		velocity.setVelocityConfig(config());
		Map model = new HashMap();
		model.put("nombre", "Ana");
		model.put("bold", "*");
		model.put("bold_end", "*");
		// With bold and bold_end set to asterisks, the name is expected between them in the merged
		// text.
		assertTrue(velocity.mergeTemplate("documento.fo.vm", model).indexOf("Estimado *Ana*:") != -1);
		assertTrue(velocity.mergeTemplate(new File(CARPETA + "documento.fo.vm"), model).indexOf("Estimado *Ana*:") != -1);
		assertNotNull(velocity.getResourceLoader("documento.fo.vm").getResourceStream("documento.fo.vm"));
	}
}
