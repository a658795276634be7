package com.solvalio.pdf.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.writer.ObjectWriter;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.PageResources;

/**
 * The context of a document that is edited as well as read: what its pages, forms and annotations
 * are read with (see FormFieldContext), and where the objects that annotations and pages create
 * are added (its object writer). One context serves a whole document.
 */
public class DocumentContext extends FormFieldContext {
	private ObjectWriter objectWriter;

	/**
	 * @param document
	 *            the document, or null
	 * @param layerManager
	 *            its layers, which resolve /OC entries
	 * @param objectWriter
	 *            where new objects of the document are registered (the loaded document itself), or
	 *            null for a document that takes no new objects
	 */
	public DocumentContext(IPDFDocument document, LayerManager layerManager, ObjectWriter objectWriter) {
		super(document, layerManager);
		this.objectWriter = objectWriter;
	}

	/**
	 * Where new objects of the document are added; null when the document takes none.
	 */
	public ObjectWriter getObjectWriter() {
		return objectWriter;
	}

	/**
	 * What the actions and the optional content of annotations are resolved with: the layers of
	 * the document.
	 */
	public LayerManager getActionContext() {
		return getOptionalContentConfig();
	}

	/**
	 * A form XObject (an appearance stream) read in this document.
	 * 
	 * @param form
	 *            the form stream
	 * @param resources
	 *            the resources that enclose it (a page's), or null; the form's own /Resources are
	 *            searched first
	 */
	public AppearanceForm createAppearanceForm(PDFStream form, PageResources resources) throws PDFException {
		return new AppearanceForm(form, resources, this);
	}
}
