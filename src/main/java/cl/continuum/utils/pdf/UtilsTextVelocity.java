/*
 * Wraps text in an XSL-FO inline element that renders it bold.
 */
package cl.continuum.utils.pdf;

public class UtilsTextVelocity {

    public String getBold(String texto){
    	System.out.println(texto);
        return "<fo:inline font-weight=\"bold\">" + texto + "</fo:inline>";
    }
}
