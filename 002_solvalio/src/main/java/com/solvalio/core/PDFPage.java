package com.solvalio.core;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.selection.PageText;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * A page of a PDFCore, read for its text. Its text is placed in page space: points from the top
 * left corner of the crop box as the page is shown (turned by its rotation), y down.
 */
public class PDFPage extends com.solvalio.pdfViewer.page.PDFPage {
	private PDFCore core;
	private int pageIndex;
	private AffineTransform pageTransform;

	PDFPage(PDFCore core, com.solvalio.pdf.objects.PdfDictionary pageDictionary, int pageIndex) throws PDFException {
		// The page reads its boxes and rotation itself; it is not one of a viewer's documents.
		super(null, pageDictionary);
		this.core = core;
		this.pageIndex = pageIndex;
		pageTransform = createPageTransform();
	}

	@Override
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * The transform from the user space of the page to page space.
	 */
	public AffineTransform getPageTransform() {
		return new AffineTransform(pageTransform);
	}

	private AffineTransform createPageTransform() {
		Rectangle2D crop = getCropBox();
		double w = crop.getWidth();
		double h = crop.getHeight();
		AffineTransform rotate;
		switch (getPageRotation()) {
		case 90:
			rotate = new AffineTransform(0, 1, -1, 0, h, 0);
			break;
		case 180:
			rotate = new AffineTransform(-1, 0, 0, -1, w, h);
			break;
		case 270:
			rotate = new AffineTransform(0, -1, 1, 0, 0, w);
			break;
		default:
			rotate = new AffineTransform();
		}
		// y flipped so that it runs down from the top of the crop box
		rotate.concatenate(new AffineTransform(1, 0, 0, -1, -crop.getMinX(), crop.getMaxY()));
		return rotate;
	}

	/**
	 * The text of the page, placed in page space.
	 */
	private PageText getPageText() {
		return new PageText(this, core.getFontFactory(), pageTransform);
	}

	/**
	 * The runs of text the page shows, in page space, in the order its content shows them. Each
	 * call reads them anew, since formatting them merges and trims them in place.
	 */
	public Vector collectRuns() throws PDFException {
		return getPageText().collectRuns();
	}

	/**
	 * The text of the page inside an area of page space, or null when none is.
	 */
	public TextSelection getTextInArea(Rectangle2D area) throws PDFException {
		core.checkExtractPermission();

		return getPageText().getTextInArea(area);
	}

	/**
	 * The text between two points of page space, as a mouse selects it (see
	 * PageText.getTextWithCursors). Null when no text lies between them.
	 */
	public TextSelection getTextWithCursors(Point2D start, Point2D end) throws PDFException {
		core.checkExtractPermission();

		return getPageText().getTextWithCursors(start, end);
	}

	/**
	 * Every occurrence of the text on the page, each with its position.
	 */
	public Vector<TextPosition> findText(String searchText, boolean matchCase, boolean wholeWord) throws PDFException {
		core.checkExtractPermission();

		return getPageText().findText(searchText, matchCase, wholeWord);
	}

	/**
	 * Every occurrence of the text on the page, each with its position in page space and the
	 * text around it.
	 */
	@Override
	public Vector<TextPositionWithContext> findTextWithContext(String searchText, boolean matchCase, boolean wholeWords)
			throws PDFException {
		core.checkExtractPermission();

		return getPageText().findTextWithContext(searchText, matchCase, wholeWords);
	}

	/**
	 * The text of the page, as the document gives it (in the evaluation mode with some tokens
	 * replaced).
	 */
	@Override
	public String getText() throws PDFException {
		return core.getText(pageIndex);
	}
}
