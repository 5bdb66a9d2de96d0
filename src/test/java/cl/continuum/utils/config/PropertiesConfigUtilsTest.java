/*
 * Loads config.properties from the classpath through setLocation and expects the same entries both
 * in the Properties object and through getPropertiesMap.
 */
package cl.continuum.utils.config;

import junit.framework.TestCase;

import org.springframework.core.io.ClassPathResource;

public class PropertiesConfigUtilsTest extends TestCase {

	public void testLeeLasPropiedadesDelArchivo() throws Exception {
		PropertiesConfigUtils config = new PropertiesConfigUtils();
		config.setLocation(new ClassPathResource("config.properties"));
		assertEquals("continuum", config.getProperties().getProperty("app.nombre"));
		assertEquals("es", config.getPropertiesMap().get("app.idioma"));
	}
}
