/*
 * Makes the configurer's merged properties readable from outside, either as Properties or as a raw
 * Map.
 */
package cl.continuum.utils.config;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Clase con utilidades.
 */
public class PropertiesConfigUtils extends PropertyPlaceholderConfigurer {

	public Properties getProperties() throws IOException{
		return super.mergeProperties();
	}

        /**
         * Returns the same merged set, typed as a raw Map.
         */
        public Map getPropertiesMap() throws IOException {
                return super.mergeProperties();
        }
}
