/*
 * Looks up a page template by name in the catalog's /Names /Templates name tree and hands it to
 * the document to be spawned as a new page or as an overlay. The lookup gives null at the first
 * missing or wrongly typed level, and spawn then throws. Spawning itself belongs to documents that
 * are also PdfResources; other documents are refused once the template has been found.
 */
package com.solvalio.pdfViewer.document;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;

import java.util.IdentityHashMap;

/**
 * Makes pages from the page templates of a document (the /Templates name tree of the catalog's
 * /Names), as the JavaScript calls template.spawn and doc.spawnPageFromTemplate ask.
 */
public class TemplateSpawner {

	/**
	 * Spawns the named template: a new page made from it at pageIndex, or, with overlay, its
	 * content and fields laid over the page at pageIndex.
	 * 
	 * @param pageIndex the 0-based page; the page count (or more) appends the new page
	 * @param rename whether the fields of the spawned page get names of their own
	 *            (P&lt;page&gt;.&lt;template&gt;.&lt;name&gt;), so that they do not share values
	 *            with the template's fields
	 * @param notify whether the document's listeners are told of the new page
	 * @throws PDFException when the document has no such template, or cannot be changed (a
	 *             document opened for viewing only)
	 */
	public static void spawn(PDFDocumentImpl doc, String templateName, int pageIndex, boolean rename, boolean overlay,
			boolean notify) throws PDFException {
		// The template is looked up before the document type is checked, so a missing template is
		// reported even for a view-only document.
		PdfDictionary template = findTemplate(doc, templateName);
		if (template == null) {
			throw new PDFException("No page template named " + templateName); //$NON-NLS-1$
		}
		// Only a document that is also a PdfResources can spawn pages; for any other the call
		// stops here.
		if (!(doc instanceof PdfResources)) {
			throw new PDFException("Pages cannot be added to a document opened for viewing only"); //$NON-NLS-1$
		}
		((PdfResources) doc).spawnTemplate(templateName, template, pageIndex, rename, overlay, notify);
	}

	/**
	 * The page dictionary the /Templates name tree gives for the name, or null.
	 */
	static PdfDictionary findTemplate(PDFDocumentImpl doc, String templateName) throws PDFException {
		// A null name or a document without a catalog finds nothing instead of throwing.
		if (templateName == null || doc.getCatalog() == null) {
			return null;
		}
		PdfObject names = doc.getCatalog().get("Names"); //$NON-NLS-1$
		if (!(names instanceof PdfDictionary)) {
			return null;
		}
		PdfObject tree = ((PdfDictionary) names).get("Templates"); //$NON-NLS-1$
		if (!(tree instanceof PdfDictionary)) {
			return null;
		}
		// A new IdentityHashMap goes with each lookup, so nothing recorded during one search
		// carries into the next.
		PdfObject template = PDFDocumentImpl.findInNameTree((PdfDictionary) tree, templateName, new IdentityHashMap<PdfDictionary, Boolean>());
		// An entry that is not a dictionary counts as not found.
		return template instanceof PdfDictionary ? (PdfDictionary) template : null;
	}
}
