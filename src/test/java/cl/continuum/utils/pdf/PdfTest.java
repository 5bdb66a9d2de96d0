/*
 * Builds PDFs from a Velocity XSL-FO template, merges them with PdfItextUtils and renders a page
 * to an image, reading results back with PdfReader. The template document is made once and cached
 * in a static field shared by all tests, with VelocityUtilsTest.config() supplying the template
 * folder.
 */
package cl.continuum.utils.pdf;

import cl.continuum.utils.velocity.VelocityUtilsTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class PdfTest extends TestCase {

	/**
	 * Kept static because JUnit creates a new instance per test method; documento() fills it on
	 * first use.
	 */
	private static byte[] documento;

	/** PDF de dos hojas hecho desde la plantilla XSL-FO por su nombre. */
	private byte[] documento() throws Exception {
		if (documento == null) {
			PdfVelocityUtils pdf = new PdfVelocityUtils();
			pdf.setVelocityConfig(VelocityUtilsTest.config());
			Map model = new HashMap();
			model.put("nombre", "Ana");
			documento = pdf.creaPdf("documento.fo.vm", model);
		}
		return documento;
	}

	private String texto(byte[] pdf, int pagina) throws Exception {
		// Page numbers passed here are one-based, as PdfTextExtractor expects.
		return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(pagina);
	}

	public void testCreaPdfDesdePlantilla() throws Exception {
		assertEquals(2, new PdfReader(documento()).getNumberOfPages());
		assertTrue(texto(documento(), 1).indexOf("Estimado Ana:") != -1);

		PdfVelocityUtils pdf = new PdfVelocityUtils();
		pdf.setVelocityConfig(VelocityUtilsTest.config());
		Map model = new HashMap();
		model.put("nombre", "Eva");
		byte[] desdeArchivo = pdf.creaPdf(new File("src/test/resources/velocity/documento.fo.vm"), model);
		assertEquals(2, new PdfReader(desdeArchivo).getNumberOfPages());
		assertTrue(texto(desdeArchivo, 1).indexOf("Estimado Eva:") != -1);

		// getBold wraps the text in a bold fo:inline element for use inside XSL-FO templates.
		assertEquals("<fo:inline font-weight=\"bold\">Ana</fo:inline>", new UtilsTextVelocity().getBold("Ana"));
	}

	public void testConcatenaPdfs() throws Exception {
		PdfItextUtils itext = new PdfItextUtils();
		// Inputs may be byte arrays or input streams; with numbering on, two two-page documents
		// give four pages and page 3 carries "3 of 4".
		byte[] unido = itext.concatPDFs(Arrays.asList(new Object[] { documento(), new ByteArrayInputStream(documento()) }), true);
		assertEquals(4, new PdfReader(unido).getNumberOfPages());
		assertTrue(texto(unido, 3).indexOf("3 of 4") != -1);

		byte[] sinNumeros = itext.concatPDFs(Arrays.asList(new Object[] { documento(), documento() }), false);
		assertEquals(4, new PdfReader(sinNumeros).getNumberOfPages());
		assertEquals(-1, texto(sinNumeros, 3).indexOf("of 4"));

		// cada hoja conserva su tamano
		ByteArrayOutputStream apaisado = new ByteArrayOutputStream();
		// 842 by 595 points is a landscape page, used to show that the third merged page keeps its
		// own width instead of taking the first document's size.
		Document hoja = new Document(new Rectangle(842, 595));
		PdfWriter.getInstance(hoja, apaisado);
		hoja.open();
		hoja.add(new Paragraph("apaisado"));
		hoja.close();
		PdfReader mixto = new PdfReader(itext.concatPDFs(Arrays.asList(new Object[] { documento(), apaisado.toByteArray() }), false));
		assertEquals(new PdfReader(documento()).getPageSizeWithRotation(1).getWidth(), mixto.getPageSizeWithRotation(1).getWidth(), 0.5f);
		assertEquals(842f, mixto.getPageSizeWithRotation(3).getWidth(), 0.5f);

		try {
			// An empty list, a null output stream and bytes that are not a PDF must each make
			// concatPDFs fail.
			itext.concatPDFs(new ArrayList(), true);
			fail("lista vacia");
		} catch (IllegalArgumentException e) {
		}
		try {
			itext.concatPDFs(Arrays.asList(new Object[] { documento() }), null, true);
			fail("sin salida");
		} catch (IllegalArgumentException e) {
		}
		try {
			itext.concatPDFs(Arrays.asList(new Object[] { "no es un pdf".getBytes() }), false);
			fail("pdf danado");
		} catch (RuntimeException e) {
		}
	}

	public void testPaginaAImagen() throws Exception {
		File archivo = File.createTempFile("documento", ".pdf");
		archivo.deleteOnExit();
		FileUtils.writeByteArrayToFile(archivo, documento());
		// getByteBuffer must read the whole file, so its remaining bytes equal the document
		// length.
		assertEquals(documento().length, PdfVelocityUtils.getByteBuffer(archivo.toURI().toURL()).remaining());

		// Renders page 2 as PNG at exactly the requested 120 by 150 pixels.
		byte[] png = new PdfVelocityUtils().pdfAImagen(archivo.toURI().toURL(), 2, 120, 150, "png");
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(120, img.getWidth());
		assertEquals(150, img.getHeight());
	}
}
