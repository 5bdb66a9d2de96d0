/*
 * Turns a Velocity template plus a model into PDF bytes and renders one page of a PDF fetched from
 * a URL as an image. The template is merged into an XSL-FO string, and an identity XSLT transform
 * streams that string as SAX events into Apache FOP, which writes the PDF into memory. A Velocity
 * helper must be set, through setVelocityConfig or setVelocityUtils, before either creaPdf
 * overload is called. getPdfVelocityUtils returns a lazily created shared instance, and each
 * instance reuses one FopFactory and one TransformerFactory for all of its calls.
 */
package cl.continuum.utils.pdf;

import cl.continuum.utils.velocity.VelocityUtils;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.springframework.web.servlet.view.velocity.VelocityConfig;

public class PdfVelocityUtils {

    /**
     * Shared by both creaPdf overloads, which create a fresh user agent and Fop from it on every
     * call.
     */
    private FopFactory fopFactory = FopFactory.newInstance();
    private static PdfVelocityUtils pdfVelocityUtils;

    /**
     * Creates the instance on the first call and returns that same object afterwards. It starts
     * with no Velocity helper, so it has to be configured before creaPdf.
     */
    public static PdfVelocityUtils getPdfVelocityUtils(){
        if(pdfVelocityUtils == null){
            pdfVelocityUtils = new PdfVelocityUtils();
        }
        return pdfVelocityUtils;
    }

    /**
     * newTransformer() is called with no stylesheet, which gives an identity transform. Here it
     * only feeds the FO text to FOP.
     */
    private TransformerFactory factory = TransformerFactory.newInstance();
    private VelocityUtils velocityUtils;
    private VelocityConfig velocityConfig;

    public VelocityConfig getVelocityConfig() {
        return velocityConfig;
    }

    /**
     * Replaces any helper passed earlier to setVelocityUtils with a new one bound to this config,
     * so the order of the two setter calls decides which helper is used.
     */
    public void setVelocityConfig(VelocityConfig velocityConfig) {
        this.velocityConfig = velocityConfig;
        this.velocityUtils = new VelocityUtils();
        this.velocityUtils.setVelocityConfig(this.velocityConfig);
    }

    public VelocityUtils getVelocityUtils() {
        return velocityUtils;
    }

    public void setVelocityUtils(VelocityUtils velocityUtils) {
        this.velocityUtils = velocityUtils;
    }

    /**
     * Writes FO markup snippets into the caller's map so templates can use them as variables such
     * as $ln or $bold. Existing entries under these keys are overwritten, and the map must be
     * non-null and mutable.
     */
    private void addVars(Map model){

        // An empty block with a fixed line height and spacing, which yields a blank line.
        model.put("ln", "<fo:block line-height=\"12pt\" font-size=\"10pt\" space-before.optimum=\"1.5pt\" " +
                "space-after.optimum=\"12pt\" keep-together=\"always\" margin-bottom=\"0cm\" text-align=\"justify\">" +
                "<fo:inline white-space-collapse=\"false\"></fo:inline></fo:block>");
        // break-after forces a page break after this block; breakpage_before differs only in using
        // break-before.
        model.put("breakpage_after", "<fo:block line-height=\"12pt\" space-before.optimum=\"1.5pt\" " +
                "space-after.optimum=\"1.5pt\" keep-together=\"always\" break-after=\"page\" margin-bottom=\"0cm\" " +
                "margin-right=\"-1.2cm\" text-align=\"center\"><fo:inline text-decoration=\"underline\" " +
                "font-weight=\"bold\" font-size=\"10pt\"></fo:inline></fo:block>");
        model.put("breakpage_before", "<fo:block line-height=\"12pt\" space-before.optimum=\"1.5pt\" " +
                "space-after.optimum=\"1.5pt\" keep-together=\"always\" break-before=\"page\" margin-bottom=\"0cm\" " +
                "margin-right=\"-1.2cm\" text-align=\"center\"><fo:inline text-decoration=\"underline\" " +
                "font-weight=\"bold\" font-size=\"10pt\"></fo:inline></fo:block>");
        // An absolutely positioned container that draws large light-grey text across the page as a
        // watermark.
        model.put("selloParaRevision", "<fo:block-container position=\"absolute\" top=\"10cm\" left=\"2cm\" height=\"14pt\" width=\"100%\">" +
                "<fo:block font=\"Arial\" color=\"#cccccc\" font-size=\"72pt\">Para revisi\u00f3n</fo:block></fo:block-container>");
        // bold opens an inline element and bold_end closes it, so templates must emit them as a
        // pair around the text.
        model.put("bold", "<fo:inline font-weight=\"bold\">");
        model.put("bold_end", "</fo:inline>");

    }


    /**
     * Merges the named template with the model and renders the result to PDF bytes. The merged
     * text must be well-formed XSL-FO, or transform throws.
     */
    public byte[] creaPdf(String name, Map model) throws Exception {
        OutputStream out = null;
        try {
            addVars(model);
           String plantilla = getVelocityUtils().mergeTemplate(name, model);
            FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
            out = new ByteArrayOutputStream();
            // FOP writes PDF bytes into out as the transform delivers SAX events, so the output is
            // complete once transform returns.
            Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);
            Transformer transformer = factory.newTransformer();
            Source src = new StreamSource(new StringReader(plantilla));
            // Routes the parser events straight into FOP's content handler, so no intermediate XML
            // is written anywhere.
            Result res = new SAXResult(fop.getDefaultHandler());
            transformer.transform(src, res);

        } finally {
            IOUtils.closeQuietly(out);
        }
        // Closing a ByteArrayOutputStream keeps its buffer, so toByteArray still returns the whole
        // PDF after the finally block.
        return ((ByteArrayOutputStream) out).toByteArray();
    }

    /**
     * Runs the same pipeline as the name-based overload, but reads the template from a File.
     */
    public byte[] creaPdf(File file, Map model) throws Exception {
        OutputStream out = null;
        try {
            addVars(model);
            String plantilla = getVelocityUtils().mergeTemplate(file, model);
            FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
            out = new ByteArrayOutputStream();
            Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);
            Transformer transformer = factory.newTransformer();
            Source src = new StreamSource(new StringReader(plantilla));
            Result res = new SAXResult(fop.getDefaultHandler());
            transformer.transform(src, res);

        } finally {
            IOUtils.closeQuietly(out);
        }
        return ((ByteArrayOutputStream) out).toByteArray();
    }

    /**
     * Reads the whole response body into memory and wraps it in a ByteBuffer with position 0 and
     * limit equal to the byte count.
     */
    public static ByteBuffer getByteBuffer(final URL url) throws IOException {
        InputStream inputStream = null;
        ByteArrayOutputStream out = null;
        try {
            URLConnection connection = url.openConnection();
            inputStream = connection.getInputStream();
            out = new ByteArrayOutputStream();
            byte chunk[] = new byte[512];
            int largo;
            // read returns -1 at end of stream. Only the largo bytes actually read are copied, so
            // a short final chunk adds no stale data.
            while ((largo = inputStream.read(chunk)) != -1) {
                out.write(chunk,0,largo);
            }
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(out);
        }
        byte array[] = out.toByteArray();
        return ByteBuffer.wrap(array);
    }

    /**
     * Downloads the PDF, renders page numeroPagina and encodes the image in the ImageIO format
     * named by formatoImg. If ImageIO has no writer for that format, write returns false and the
     * returned array is empty.
     */
    public byte[] pdfAImagen(URL url, int numeroPagina, int ancho, int largo, String formatoImg) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            final PDFFile pdf = new PDFFile(getByteBuffer(url));
            PDFPage pagina = pdf.getPage(numeroPagina);
            // The bounding box size is truncated to ints; for example, a 595.3 by 841.9 box gives
            // a 595 by 841 clip rectangle.
            final int anchoCaja = (int) pagina.getBBox().getWidth();
            final int largoCaja = (int) pagina.getBBox().getHeight();
            final Rectangle recta = new Rectangle(0, 0, anchoCaja, largoCaja);
            // The page area given by recta is drawn into an image that is ancho by largo pixels.
            BufferedImage img = (BufferedImage) pagina.getImage(ancho, largo, recta, null, true, true);
            ImageIO.write(img, formatoImg, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
        return out.toByteArray();
    }
}
