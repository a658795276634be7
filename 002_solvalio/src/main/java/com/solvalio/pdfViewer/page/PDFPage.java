package com.solvalio.pdfViewer.page;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

import java.awt.geom.Rectangle2D;
import java.util.IdentityHashMap;

/**
 * A page read from its page dictionary. MediaBox, CropBox, Rotate and Resources are inherited
 * from the Pages nodes above the page when the page itself lacks them.
 */
public class PDFPage implements IPDFPage {
	/** US Letter, the media box of a page that gives none. */
	private static final double DEFAULT_WIDTH = 612;
	private static final double DEFAULT_HEIGHT = 792;

	protected IPDFDocument pdfDocument;
	protected PdfDictionary pageDictionary;
	protected Rectangle2D mediaBox;
	protected Rectangle2D cropBox;
	protected Rectangle2D bleedBox;
	protected Rectangle2D trimBox;
	protected Rectangle2D artBox;
	protected int rotation;

	/**
	 * A page whose dictionary and boxes the subclass sets up.
	 */
	protected PDFPage(IPDFDocument document) {
		pdfDocument = document;
	}

	public PDFPage(IPDFDocument document, PdfDictionary pageDictionary) throws PDFException {
		this.pdfDocument = document;
		this.pageDictionary = pageDictionary;

		mediaBox = readBox(getInheritedAttribute(pageDictionary, "MediaBox"));
		if (mediaBox == null)
			mediaBox = new Rectangle2D.Double(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);

		cropBox = clipToMedia(readBox(getInheritedAttribute(pageDictionary, "CropBox")), mediaBox);
		bleedBox = clipToMedia(readBox(pageDictionary.get("BleedBox")), cropBox);
		trimBox = clipToMedia(readBox(pageDictionary.get("TrimBox")), cropBox);
		artBox = clipToMedia(readBox(pageDictionary.get("ArtBox")), cropBox);

		rotation = normalizeRotation(getInheritedAttribute(pageDictionary, "Rotate"));
	}

	/**
	 * The value of an inheritable page attribute (Resources, MediaBox, CropBox, Rotate): the
	 * page's own, else that of the nearest Pages node above it that has one; null when none has.
	 */
	public static PdfObject getInheritedAttribute(PdfDictionary page, String key) throws PDFException {
		IdentityHashMap<PdfDictionary, Boolean> seen = new IdentityHashMap<PdfDictionary, Boolean>();
		PdfDictionary node = page;
		while (node != null && seen.put(node, Boolean.TRUE) == null) {
			PdfObject value = node.get(key);
			if (value != null)
				return value;
			PdfObject parent = node.get("Parent");
			node = parent instanceof PdfDictionary ? (PdfDictionary) parent : null;
		}
		return null;
	}

	private static Rectangle2D readBox(PdfObject box) throws PDFException {
		if (!(box instanceof PdfArray))
			return null;
		Rectangle2D rect = RectUtil.toRectangle((PdfArray) box);
		if (rect == null || rect.getWidth() <= 0 || rect.getHeight() <= 0)
			return null;
		return rect;
	}

	/**
	 * A box cut to the part inside bounds; bounds itself when there is no box or nothing of it is
	 * inside.
	 */
	private static Rectangle2D clipToMedia(Rectangle2D box, Rectangle2D bounds) {
		if (box == null)
			return (Rectangle2D) bounds.clone();
		Rectangle2D clipped = box.createIntersection(bounds);
		if (clipped.getWidth() <= 0 || clipped.getHeight() <= 0)
			return (Rectangle2D) bounds.clone();
		return clipped;
	}

	/**
	 * Rotate taken to 0, 90, 180 or 270: -90 is 270, 450 is 90, and a value between multiples of
	 * 90 goes down to the multiple below it.
	 */
	private static int normalizeRotation(PdfObject rotate) throws PDFException {
		if (rotate == null)
			return 0;
		int degrees = rotate.intValue() % 360;
		if (degrees < 0)
			degrees += 360;
		return degrees - degrees % 90;
	}

	public PdfDictionary getPageDictionary() {
		return pageDictionary;
	}

	/**
	 * The resource dictionary of the page, inherited when the page has none; null when no node
	 * has one.
	 */
	public PdfDictionary getResources() throws PDFException {
		if (pageDictionary == null)
			return null;
		PdfObject resources = getInheritedAttribute(pageDictionary, "Resources");
		return resources instanceof PdfDictionary ? (PdfDictionary) resources : null;
	}

	public IPDFDocument getIDocument() {
		return pdfDocument;
	}

	/**
	 * The index of this page among the pages of its document, or -1 when it is not one of them.
	 */
	public int getPageIndex() {
		if (pdfDocument == null)
			return -1;
		for (int i = 0; i < pdfDocument.getPageCount(); i++) {
			if (pdfDocument.getIPage(i) == this)
				return i;
		}
		return -1;
	}

	public Rectangle2D getMediaBox() {
		return mediaBox;
	}

	public Rectangle2D getCropBox() {
		return cropBox;
	}

	public Rectangle2D getBleedBox() {
		return bleedBox != null ? bleedBox : cropBox;
	}

	public Rectangle2D getTrimBox() {
		return trimBox != null ? trimBox : cropBox;
	}

	public Rectangle2D getArtBox() {
		return artBox != null ? artBox : cropBox;
	}

	public int getPageRotation() {
		return rotation;
	}

	public double getDisplayWidth() {
		return cropBox.getWidth();
	}

	public double getDisplayHeight() {
		return cropBox.getHeight();
	}

	public double getDisplayX() {
		return cropBox.getX();
	}

	public double getDisplayY() {
		return cropBox.getY();
	}
}
