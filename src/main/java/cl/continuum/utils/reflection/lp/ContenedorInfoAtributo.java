/*
 * Contract for types that expose their input and output field descriptors.
 */
package cl.continuum.utils.reflection.lp;

public interface ContenedorInfoAtributo {

	public InfoAtributo[] atributosIn();
	
	public InfoAtributo[] atributosOut();
}
