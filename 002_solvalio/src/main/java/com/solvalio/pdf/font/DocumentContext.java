/*
 * Extends the read-only form field context with two things: an object writer that takes the
 * document's new objects, and a font manager made on first use and shared by every caller.
 * getFontManager is synchronized, so concurrent callers still get a single PdfFontFactory, and
 * getFonts only forwards to it. getPages reads the catalog through the writer's document trailer
 * and walks its page tree, wrapping each page dictionary in an AnnotationContext. A context built
 * without a writer therefore lists no pages.
 */
package com.solvalio.pdf.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.writer.ObjectWriter;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.resources.PageTree;

import java.util.ArrayList;
import java.util.List;

/**
 * The context of a document that is edited as well as read: what its pages, forms and annotations
 * are read with (see FormFieldContext), and where the objects that annotations and pages create
 * are added (its object writer). One context serves a whole document.
 */
public class DocumentContext extends FormFieldContext {
	private ObjectWriter objectWriter;
	/**
	 * Stays null until getFontManager first runs; the factory is built with this context, so it
	 * reaches the same writer and layers.
	 */
	private PdfFontFactory fontManager;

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

	/**
	 * The fonts of the document: those its pages use, and the ones pages and annotations add
	 * (standard, system and embedded fonts). One for the whole document.
	 */
	public synchronized PdfFontFactory getFontManager() {
		// The check and the assignment both run under the instance lock, so two threads asking at
		// once still share one factory.
		if (fontManager == null)
			fontManager = new PdfFontFactory(this);
		return fontManager;
	}

	/**
	 * The font manager of the document, under the name the appearance writers call it by.
	 */
	public PdfFontFactory getFonts() {
		return getFontManager();
	}

	/**
	 * The resources of each page of the document, in page order (read through its catalog);
	 * empty when the document takes no new objects and so has no catalog here.
	 */
	public List<AnnotationContext> getPages() {
		final List<AnnotationContext> pages = new ArrayList<AnnotationContext>();
		if (objectWriter == null)
			return pages;
		try {
			// The trailer's /Root is the catalog; a /Root that is not a dictionary, or a /Pages
			// that is not one, leaves the list empty instead of failing.
			PdfObject root = objectWriter.getDocument().getTrailer().get("Root"); //$NON-NLS-1$
			PdfObject tree = root instanceof PdfDictionary ? ((PdfDictionary) root).get("Pages") : null; //$NON-NLS-1$
			if (tree instanceof PdfDictionary) {
				// The visitor is called once per page, in page order, so entry i of the list is
				// page i; the list is final so the anonymous visitor can add to it.
				PageTree.visitPages((PdfDictionary) tree, new PageTree.PageVisitor() {
					public void visitPage(PdfDictionary pageDictionary) {
						pages.add(new AnnotationContext(pageDictionary));
					}
				});
			}
		} catch (PDFException e) {
			// a page tree that cannot be read gives the pages read so far
		}
		// On a read error part way through, the pages visited before it are still returned.
		return pages;
	}
}
