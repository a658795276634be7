/*
 * Turns a page into a form builder: once the page constructor has run, it swaps the page
 * dictionary for a new form stream and returns that stream as the content. The parent is kept only
 * to decide the permission check.
 */
package com.solvalio.graphics.dither;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.graphics.output.PageContentBuilder;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.objects.PdfName;

import java.awt.geom.Rectangle2D;

/**
 * A form XObject drawn on as a page: what is drawn on it goes into the form's own stream (its
 * page dictionary is the form's stream dictionary, its content stream the form itself), and the
 * resources it uses are named in the form's /Resources. The editor draws a form of a page (a
 * layer, another page placed on it) this way and then draws the form on that page.
 */
public class PdfFormPage extends PdfPage {
	private PdfPage parent;
	private PageContentBuilder form;

	/**
	 * @param document
	 *            the document the form goes into
	 * @param parent
	 *            the page the form is drawn on, or null for a form of no page
	 * @param bounds
	 *            the bounding box of the form, in its own space
	 */
	public PdfFormPage(PdfResources document, PdfPage parent, Rectangle2D bounds) throws PDFException {
		// The page constructor gets only the width and height; the boxes are set from the full
		// bounds below.
		super(document, bounds.getWidth(), bounds.getHeight());
		this.parent = parent;

		form = new PageContentBuilder();
		form.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		form.put("Subtype", new PdfName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		form.put("BBox", RectUtil.toPdfRect(bounds)); //$NON-NLS-1$

		// Assigned after super, so the form replaces whatever the page constructor left in this
		// field.
		pageDictionary = form;
		// The boxes are copies of the bounds, so later changes to the caller's rectangle do not
		// move them.
		mediaBox = (Rectangle2D) bounds.clone();
		cropBox = (Rectangle2D) bounds.clone();
	}

	/**
	 * The form itself: what is drawn on the page is written into it.
	 */
	@Override
	protected PageContentBuilder getContentStream() throws PDFException {
		return form;
	}

	/**
	 * Drawing on the form changes the page it is drawn on, so it needs the permission check of
	 * that page; a form of no page needs none.
	 */
	public boolean needsPermissionCheck() {
		return parent != null;
	}
}
