/*
 * Represents one page of a viewed document and adds what the viewer needs on top of the base page:
 * its annotations, page images and painting. Annotations come from the page's /Annots. Widgets are
 * matched by dictionary identity against the form's widget list and are given this page and its
 * top offset; other annotations are read from their dictionaries, and replies are then linked.
 * getImage, paintPage and drawContentLayers paint the content and then draw annotations in a
 * translated copy of the Graphics2D, each annotation at its own rectangle's corner. paintContent
 * and drawAllContent add the marks in the crop box's display space.
 */
package com.solvalio.pdfViewer.doc;

import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.text.AnnotationNodes;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.layers.LayerRegistry;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.render.WatermarkRenderer;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.Vector;

/**
 * A page of a document opened in the viewer. Its content is read with the document's context, so
 * it belongs to the document's layers.
 */
public class PDFPageImpl extends PDFPage {
	/**
	 * Set only by the public constructor; the protected constructor leaves it at 0.
	 */
	private int pageIndex;
	private TriggerActions pageActions;
	/**
	 * Kept apart from pageActions being null, because a page with no /AA also reads as null;
	 * without this flag every call would read the dictionary again.
	 */
	private boolean pageActionsRead = false;

	/**
	 * The last image getImage made, kept while memory allows; a page whose content changes drops
	 * it.
	 */
	protected SoftReference<BufferedImage> imageCache = new SoftReference<BufferedImage>(null);

	public PDFPageImpl(PDFDocumentImpl document, PdfDictionary pageDictionary, int pageIndex) throws PDFException {
		super(document, pageDictionary);
		this.pageIndex = pageIndex;
		// The page takes the document's formContext rather than one of its own, and the protected
		// constructor does the same.
		formContext = document.formContext;
	}

	/**
	 * A new page of the document, whose dictionary and boxes the subclass sets up.
	 */
	protected PDFPageImpl(PDFDocumentImpl document) {
		super(document);
		formContext = document.formContext;
	}

	/**
	 * The actions the page runs when it is opened and closed (its /AA), or null when it has none;
	 * read once.
	 */
	public TriggerActions getPageActions() {
		if (!pageActionsRead) {
			pageActions = ((PDFDocumentImpl) getIDocument()).readTriggerActions(getPageDictionary());
			pageActionsRead = true;
		}
		return pageActions;
	}

	/**
	 * Gives the page the actions it runs when it is opened and closed, in place of those read
	 * from its /AA (the editor's page writes them back with updatePageActions).
	 */
	public void setPageActions(TriggerActions pageActions) {
		this.pageActions = pageActions;
		// Setting the flag stops a later getPageActions from replacing these with what /AA holds;
		// a null here means the page has no actions.
		pageActionsRead = true;
	}

	/**
	 * Reads the annotations of the page's /Annots: a widget is the one of the document's form
	 * whose dictionary it is (a widget of no field is left out), any other annotation is read from
	 * its dictionary; popups are read with their parents, not on their own. An annotation that
	 * replies to another one of the page (/IRT) is joined to it, as the editor joins its own.
	 */
	@Override
	protected Vector<Annotation> getAnnotationsList() throws PDFException {
		Vector<Annotation> list = new Vector<Annotation>();
		// A page without a dictionary, or whose /Annots is missing or not an array, gives an empty
		// list, never null.
		PdfObject annots = pageDictionary != null ? pageDictionary.get("Annots") : null; //$NON-NLS-1$
		if (!(annots instanceof PdfArray))
			return list;

		PDFDocumentImpl document = (PDFDocumentImpl) getIDocument();
		AcroFormImpl form = document.getAcroForm();
		// With no form, no widget can match, so every Widget annotation of the page is dropped.
		Vector widgets = form != null ? form.getWidgets() : new Vector();
		// This is the media box's top edge: for [0 0 612 792] it is 792, and for a box with y =
		// 100 and height 692 it is also 792.
		double pageHeight = getMediaBox().getHeight() + getMediaBox().getY();

		PdfArray array = (PdfArray) annots;
		for (int i = 0; i < array.size(); i++) {
			// Entries that are not dictionaries are skipped without notice.
			PdfObject entry = array.get(i);
			if (!(entry instanceof PdfDictionary))
				continue;
			PdfDictionary dict = (PdfDictionary) entry;
			PdfObject subtype = dict.get("Subtype"); //$NON-NLS-1$
			if (subtype != null && subtype.isName("Widget")) { //$NON-NLS-1$
				for (int w = 0; w < widgets.size(); w++) {
					// Matched by object identity, not equality, so the widget must hold the very
					// dictionary object that /Annots gives; a copy would not match.
					if (((BaseAnnotation) widgets.get(w)).getDictionary() == dict) {
						// the widget stands on this page, placed from its top as the other annotations
						((FormWidget) widgets.get(w)).setTopOffset(pageHeight);
						((FormWidget) widgets.get(w)).setPage(this);
						// The search stops at the first match, so a dictionary that /Annots lists
						// twice adds the same widget twice.
						registerWidget(list, (FormWidget) widgets.get(w));
						break;
					}
				}
				// Widgets never reach readAnnotation, even when no field matched them.
				continue;
			}
			BaseAnnotation annotation = BaseAnnotation.readAnnotation(dict, document.getResourceManager(), document.formOptions, pageHeight);
			// A null from readAnnotation is left out of the list.
			if (annotation != null)
				list.add(annotation);
		}
		// Runs once over the full list, so replies are linked only after every annotation of the
		// page, widgets included, has been read.
		AnnotationNodes.linkReplies(list);
		return list;
	}

	/**
	 * Puts a widget of the document's form that stands on this page into the list of its
	 * annotations (the editor's page also makes itself the widget's flattener).
	 */
	protected void registerWidget(Vector<Annotation> newAnnotations, FormWidget fw) {
		newAnnotations.add(fw);
	}

	/**
	 * A new widget of the field standing on this page: a widget annotation dictionary whose /P is
	 * the page, read as the widget of the field's kind and attached to the field (as a kid of it
	 * when it has widgets already). Null when the field has no kind.
	 */
	protected FormWidget createFormWidget(AbstractFormField field) throws PDFException {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Subtype", new PdfName("Widget")); //$NON-NLS-1$ //$NON-NLS-2$
		// A page with no reference yet gets no /P, but the widget is still made.
		if (pageDictionary != null && pageDictionary.getReference() != null)
			dict.put("P", pageDictionary.getReference()); //$NON-NLS-1$

		PDFDocumentImpl document = (PDFDocumentImpl) getIDocument();
		// Unlike the widgets that getAnnotationsList reads, this one gets no top offset from the
		// page here.
		FormWidget widget = FormWidget.createWidget(field, dict, document.getResourceManager(), document.formOptions, null, 0, 0);
		// When createWidget gives null, nothing is attached and the null goes back to the caller.
		if (widget != null) {
			widget.setPage(this);
			field.attachWidget(widget);
		}
		return widget;
	}

	/**
	 * The label of the page as the document's PageLabels give it, else its number.
	 */
	public String getPageLabel() throws PDFException {
		return ((PDFDocumentImpl) getIDocument()).getPageLabel(getPageIndex());
	}

	/**
	 * The page as it is shown (turned by its rotation) drawn on a white image of width x height
	 * pixels; with preserveAspect the page keeps its proportions, and the image is as large as
	 * the page then is within width x height. The image of the last call is given again while
	 * the size asked for is the same and the page's content has not changed.
	 */
	public BufferedImage getImage(int width, int height, boolean preserveAspect) {
		// A rotation whose remainder by 180 is not 0 swaps the sides: display width 612 and height
		// 792 at rotation 90 give pageWidth 792 and pageHeight 612.
		double pageWidth = getPageRotation() % 180 == 0 ? getDisplayWidth() : getDisplayHeight();
		double pageHeight = getPageRotation() % 180 == 0 ? getDisplayHeight() : getDisplayWidth();
		// Without preserveAspect the two scales differ, so the page is stretched to fill width x
		// height exactly.
		double sx = width / pageWidth;
		double sy = height / pageHeight;
		if (preserveAspect) {
			// Example: a 612 x 792 page asked at 300 x 300 gives sx 0.490 and sy 0.379; both
			// become 0.379, and the image is 232 x 300.
			sx = sy = Math.min(sx, sy);
			// Math.max keeps each side at least one pixel, because BufferedImage refuses a zero
			// size.
			width = Math.max(1, (int) Math.round(pageWidth * sx));
			height = Math.max(1, (int) Math.round(pageHeight * sy));
		}

		BufferedImage image = imageCache.get();
		// Only the pixel size is compared. The soft reference may also have been cleared, and then
		// it gives null and the page is drawn again.
		if (image != null && image.getWidth() == width && image.getHeight() == height)
			return image;

		// TYPE_INT_RGB has no alpha, so the white fill below is the page's background.
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
			AffineTransform transform = AffineTransform.getScaleInstance(sx, sy);
			// The scale is applied after the page's own transform: points go through getTransform
			// first and are then scaled to pixels.
			transform.concatenate(getTransform());
			paintContent(g, transform);
		} finally {
			// Disposed in finally, so the graphics context is released even if painting throws.
			g.dispose();
		}
		// Replaces the cache, so only the image of the latest size is kept.
		imageCache = new SoftReference<BufferedImage>(image);
		return image;
	}

	/**
	 * Paints the page as paintPage(g2d) does, and over it, when drawAnnotations is set, the
	 * annotations of the page in their order. Annotations are placed from the top left corner of
	 * the media box, y going down.
	 */
	@Override
	public void paintPage(Graphics2D g2d, boolean drawAnnotations) {
		// The content is painted on g2d itself; the annotations use a copy so that the translation
		// below does not stay on the caller's graphics.
		paintPage(g2d);
		if (!drawAnnotations)
			return;
		try {
			Vector<Annotation> list = getAnnotations();
			Graphics2D g = (Graphics2D) g2d.create();
			try {
				// With crop box [10 20 600 780] and media box top 792, the shift is (-10, 780 -
				// 792) = (-10, -12).
				g.translate(-getCropBox().getX(), getCropBox().getMaxY() - getMediaBox().getMaxY());
				for (int i = 0; i < list.size(); i++)
					drawAnnotation(g, (BaseAnnotation) list.get(i));
			} finally {
				g.dispose();
			}
		} catch (PDFException e) {
			// If the annotations cannot be read, the failure is logged and the content painted
			// above stays.
			DebugLog.log(e);
		}
	}

	/**
	 * Paints the annotations of the page onto g, in the space drawAllContent paints the content
	 * in: form widgets when drawWidgets is set, the other annotations (comments) when
	 * drawComments is set; hidden ones never, and when printing only those flagged to print.
	 */
	public void drawContentLayers(GraphicsWrapper g, boolean printing, boolean drawComments, boolean drawWidgets) {
		try {
			Vector<Annotation> list = getAnnotations();
			Graphics2D g2d = (Graphics2D) g.graphics.create();
			try {
				// annotations are placed from the top of the media box, y going down
				g2d.translate(0, getCropBox().getMinY() + getCropBox().getMaxY() - getMediaBox().getMaxY());
				for (int i = 0; i < list.size(); i++) {
					BaseAnnotation annotation = (BaseAnnotation) list.get(i);
					// Whether an annotation is a widget decides which of the two flags applies to
					// it.
					boolean widget = annotation instanceof Widget;
					if ((widget ? drawWidgets : drawComments) && !annotation.isHidden()
							&& (!printing || annotation.isPrintable()))
						drawAnnotation(g2d, annotation);
				}
			} finally {
				g2d.dispose();
			}
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Draws the annotation at the corner of its rectangle: an annotation draws itself at its own
	 * origin.
	 */
	private static void drawAnnotation(Graphics2D g, BaseAnnotation annotation) {
		Rectangle2D r = annotation.getRectangle();
		// Each annotation gets its own copy, so the per-annotation translation does not add up
		// over the loop.
		Graphics2D ag = (Graphics2D) g.create();
		try {
			ag.translate(r.getX(), r.getY());
			annotation.drawContent(ag);
		} finally {
			ag.dispose();
		}
	}

	/**
	 * The index the page had when the document was read.
	 */
	@Override
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Paints the page's content (on screen and in print), then over it the document's watermark,
	 * if it has one, and the evaluation mark while the document is in the evaluation mode.
	 */
	@Override
	protected void paintContent(Graphics2D g2d, AffineTransform baseTransform) {
		// The base content is painted first, so the marks lie over it.
		super.paintContent(g2d, baseTransform);

		// Computed once and used by both the watermark and the evaluation mark.
		AffineTransform displayToDevice = getDisplayToDevice(baseTransform);
		Rectangle2D crop = getCropBox();
		IWatermark watermark = getIDocument().getWatermark();
		if (watermark != null) {
			Graphics2D wmg = (Graphics2D) g2d.create();
			try {
				wmg.transform(displayToDevice);
				// The int casts truncate the crop box origin toward zero, so an x of 10.7 is
				// passed as 10.
				watermark.drawWatermark(wmg, 0, getPageIndex(), (int) crop.getX(), (int) crop.getY());
			} finally {
				wmg.dispose();
			}
		}

		drawEvaluationMark(g2d, displayToDevice);
	}

	/**
	 * Paints the page's content onto g as PDFPage.drawAllContent does, with the evaluation mark
	 * over it while the document is in the evaluation mode; the document's watermark is left to
	 * the caller, which draws it over the annotations too (the editor's page images).
	 */
	@Override
	public void drawAllContent(GraphicsWrapper g) {
		Rectangle2D crop = getCropBox();
		// Flips y around the crop box: y' = minY + maxY - y, so a point at minY lands at maxY and
		// the reverse, as on a device where y goes down.
		AffineTransform baseTransform = new AffineTransform(1, 0, 0, -1, 0, crop.getMinY() + crop.getMaxY());
		// Calls the base paintContent directly, bypassing this class's override, so the watermark
		// is not drawn here.
		super.paintContent(g.graphics, baseTransform);
		drawEvaluationMark(g.graphics, getDisplayToDevice(baseTransform));
	}

	/**
	 * The marks are drawn in the display space of the crop box (its top left corner at the
	 * origin, y going down): baseTransform after the inverse of page-to-display.
	 */
	private AffineTransform getDisplayToDevice(AffineTransform baseTransform) {
		Rectangle2D crop = getCropBox();
		AffineTransform displayToDevice = new AffineTransform(baseTransform);
		// Sends display point (x, y) to page point (cropX + x, cropY + cropHeight - y); for crop
		// box [0 0 612 792], (0, 0) goes to (0, 792), the crop box's top-left corner.
		displayToDevice.concatenate(new AffineTransform(1, 0, 0, -1, crop.getX(), crop.getY() + crop.getHeight()));
		return displayToDevice;
	}

	private void drawEvaluationMark(Graphics2D g2d, AffineTransform displayToDevice) {
		if (LayerRegistry.isEvaluation(getIDocument())) {
			Graphics2D eg = (Graphics2D) g2d.create();
			try {
				eg.transform(displayToDevice);
				// A new WatermarkRenderer is made each time the mark is drawn.
				new WatermarkRenderer().drawWatermark(eg, this);
			} finally {
				eg.dispose();
			}
		}
	}
}
