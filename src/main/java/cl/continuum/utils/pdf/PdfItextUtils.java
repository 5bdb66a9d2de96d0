package cl.continuum.utils.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Merges several PDFs into one with iText and can stamp an "n of total" footer on each page.
 */
public class PdfItextUtils {

	protected static final Log log = LogFactory.getLog(PdfItextUtils.class);

	/**
	 * Concatena a través de itext una lista de streams de arreglo de bytes de pdfs.
	 *
	 * @param streamOfPDFFiles listado de pdf. Un List<InputStream> o List<byte[]>
	 * @param paginate si se paginara el documento final o no.
	 * @return un arreglo de bytes con el pdf resultante
	 */
	public byte[] concatPDFs(final List streamOfPDFFiles, final boolean paginate) {

		// The overload below closes this stream, but a ByteArrayOutputStream keeps its bytes after
		// close, so toByteArray still works.
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		concatPDFs(streamOfPDFFiles, outputStream, paginate);
		// deja el flujo de salida en un arreglo de bytes
		return outputStream.toByteArray();
	}

	/**
	 * Concatena a través de itext una lista de streams de arreglo de bytes de pdfs.
	 *
	 * @param pdfs lista de stream de arreglo de bytes de pdfs. Un List<InputStream> o List<byte[]>
	 * @param outputStream stream de salida donde se dejara el pdf concatenado.
	 * @param paginate si se paginara el documento final o no.
	 */
	public void concatPDFs(final List pdfs, final OutputStream outputStream, final boolean paginate) {

		// Empty or null input is rejected before any Document is opened, so no empty PDF is ever
		// written.
		if (pdfs == null || pdfs.isEmpty()) {
			throw new IllegalArgumentException("pdfs es null, la lista de stream de pdf de entrada no debe ser vacia o null.");
		}

		if (outputStream == null) {
			throw new IllegalArgumentException("outputStream es null, el flujo de salida para el pdf mezclado no puede ser null.");
		}

		final Document document = new Document();
		try {

			final List readers = new ArrayList();
			int totalPages = 0;

			// recorre el listado de pdf
			PdfReader pdfReader;

			// All readers are built before writing so that totalPages is known for the footer. For
			// example, inputs of 3 and 2 pages give "1 of 5" to "5 of 5". Any element that is not
			// an InputStream is cast to byte[], and other types end up wrapped in the
			// RuntimeException below.
			for (Iterator iteratorPDFs = pdfs.iterator(); iteratorPDFs.hasNext();) {

				final Object objPdf = iteratorPDFs.next();

				pdfReader = null;
				if (objPdf instanceof InputStream) {

					pdfReader = new PdfReader((InputStream) objPdf);

				} else {
					pdfReader = new PdfReader((byte[]) objPdf);
				}

				// agrega el reader a la coleccion
				readers.add(pdfReader);
				totalPages += pdfReader.getNumberOfPages();
			}

			// open the writer

			final PdfWriter writer = PdfWriter.getInstance(document, outputStream);
			document.open();
			final PdfContentByte cb = writer.getDirectContent();

			PdfImportedPage page;
			int currentPageNumber = 0;
			int pageOfCurrentReaderPDF = 0;

			// Loop through the PDF files and add to the output.
			for (Iterator iteratorPDFReader = readers.iterator(); iteratorPDFReader.hasNext();) {

				final PdfReader pdfReader2 = (PdfReader) iteratorPDFReader.next();

				// Crea un nuevo documento de pagina
				while (pageOfCurrentReaderPDF < pdfReader2.getNumberOfPages()) {

					// la hoja nueva toma el tamano de la pagina que recibe
					final Rectangle pageSize = pdfReader2.getPageSizeWithRotation(pageOfCurrentReaderPDF + 1);
					// The size must be set before newPage(), which applies it to the page it
					// starts, so each output page matches its source page.
					document.setPageSize(pageSize);
					document.newPage();
					// iText page numbers are 1-based, so the counter is advanced before
					// getImportedPage and getPageRotation.
					pageOfCurrentReaderPDF++;
					currentPageNumber++;

					page = writer.getImportedPage(pdfReader2, pageOfCurrentReaderPDF);
					final int rotation = pdfReader2.getPageRotation(pageOfCurrentReaderPDF);
					// Pages rotated 90 or 270 are drawn through a quarter-turn matrix shifted up
					// by the rotated page height.
					if (rotation == 90 || rotation == 270) {
						cb.addTemplate(page, 0, -1f, 1f, 0, 0, pageSize.getHeight());
					} else {
						cb.addTemplate(page, 0, 0);
					}

					// paginar
					if (paginate) {
						cb.beginText();
						final BaseFont bf = BaseFont.createFont("Helvetica", "Cp1252", false);
						cb.setFontAndSize(bf, 9);
						// The footer sits at fixed coordinates (x=520, y=5 points) whatever the
						// page size.
						cb.showTextAligned(PdfContentByte.ALIGN_CENTER, "" + currentPageNumber + " of " + totalPages, 520, 5, 0);
						cb.endText();
					}

				}

				// Reset so that the next reader starts from its own first page.
				pageOfCurrentReaderPDF = 0;
			}

			outputStream.flush();

			document.close();

		} catch (final Exception e) {

			throw new RuntimeException("No se logro concatenar los pdf.", e);

		} finally {

			// On failure the document may still be open. The output stream is always closed here,
			// so callers cannot append to it afterwards.
			if (document.isOpen()) {
				document.close();
			}

			IOUtils.closeQuietly(outputStream);
		}
	}
}
