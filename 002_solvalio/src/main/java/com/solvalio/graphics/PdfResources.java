package com.solvalio.graphics;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.reader.PdfReader;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.writer.PdfWriter;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * The document of the notes bean: the viewer's document read through a PdfWriter, so that what
 * the editor adds (annotations, appearance streams, fonts, images) is registered with the
 * writer as new objects and the document can be saved with all of it.
 */
public class PdfResources extends PDFDocumentImpl {

	/**
	 * The context the annotations and pages of this document are built in; new objects go
	 * to the document's writer.
	 */
	private DocumentContext documentContext;

	/**
	 * The graphics state dictionaries added by addGroup, by their alphas and blend mode, so that
	 * pages drawing with the same ones share one object.
	 */
	private Hashtable<String, PDFReference> groups = new Hashtable<String, PDFReference>();

	public PdfResources(PDFSource source, IPassword password) throws PDFException {
		super(source, password);
	}

	/**
	 * Opens the PDF file of the given name.
	 */
	public PdfResources(String fileName, IPassword password) throws PDFException {
		this(new FilePDFSource(fileName), password);
	}

	/**
	 * The document is read through a writer, which takes its new and changed objects.
	 */
	protected PdfReader createReader(PDFSource source, IPassword password) throws PDFException, IOException {
		return new PdfWriter(source, password);
	}

	/**
	 * Where the objects the editor creates are added: the document's writer.
	 */
	public PdfWriter getObjectWriter() {
		return (PdfWriter) xref;
	}

	/**
	 * The context annotations and pages of this document are created in (see BaseAnnotation).
	 */
	public DocumentContext getResourceManager() {
		if (documentContext == null)
			documentContext = new DocumentContext(this, layerManager, getObjectWriter());
		return documentContext;
	}

	/**
	 * Records that objects read from the file were changed in place (a page's contents, its
	 * annotations); the next save then writes the whole document rather than copying the file.
	 */
	public void markChanged() {
		getObjectWriter().setForceRewrite(true);
	}

	/**
	 * Writes the document, with everything added and changed, to the stream. The stream is left
	 * open.
	 */
	public void saveToStream(OutputStream os) throws IOException, PDFException {
		getObjectWriter().write(os);
		os.flush();
	}

	/**
	 * Writes the document, with everything added and changed, to the file of the given name.
	 */
	public void saveToFile(String fileName) throws IOException, PDFException {
		OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName));
		try {
			saveToStream(os);
		} finally {
			os.close();
		}
	}

	/**
	 * The index (0 based) of the page in this document, or -1 when the page is not one of its
	 * pages. Pages are the same when they stand for the same page dictionary.
	 */
	public int indexOfPage(PdfPage page) {
		PdfDictionary dict = page.getPageDictionary();
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).getPageDictionary() == dict)
				return i;
		}
		return -1;
	}

	/**
	 * A graphics state (ExtGState) dictionary with the fill alpha (/ca), stroke alpha (/CA) and,
	 * when not null, the blend mode (/BM), added to the document once for each combination.
	 */
	public PDFReference addGroup(double fillAlpha, double strokeAlpha, String blendMode) {
		String key = fillAlpha + " " + strokeAlpha + " " + blendMode;
		PDFReference ref = groups.get(key);
		if (ref == null) {
			PdfDictionary gs = new PdfDictionary();
			gs.put("Type", new PdfName("ExtGState"));
			gs.put("ca", new PdfNumber(fillAlpha));
			gs.put("CA", new PdfNumber(strokeAlpha));
			if (blendMode != null)
				gs.put("BM", new PdfName(blendMode));
			ref = getObjectWriter().addObject(gs);
			groups.put(key, ref);
		}
		return ref;
	}
}
