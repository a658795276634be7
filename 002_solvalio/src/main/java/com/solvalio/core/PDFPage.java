/*
 * Places a page's text and rendering in page space through one transform, pageTransform, built by
 * createPageTransform from the crop box, the page's rotation and contentTransform. applyOptions
 * changes the boxes and contentTransform, then rebuilds pageTransform, so the text methods and the
 * render methods both follow the resize. Each text method checks the document's extract
 * permission, then builds a fresh PageText on pageTransform and the document's font factory. The
 * render methods size an image from the shown width and height and paint the page scaled from
 * points to pixels.
 */
package com.solvalio.core;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.ResizePageOptions;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.selection.PageText;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.util.Vector;

/**
 * A page of a PDFCore, read for its text. Its text is placed in page space: points from the top
 * left corner of the crop box as the page is shown (turned by its rotation), y down.
 */
public class PDFPage extends com.solvalio.pdfViewer.page.PDFPage {
	private PDFCore core;
	private int pageIndex;
	/**
	 * Set only by createPageTransform, and must be rebuilt whenever the crop box or
	 * contentTransform changes.
	 */
	private AffineTransform pageTransform;
	/**
	 * How the content is placed on the page (see applyOptions), in the user space of the page;
	 * rendering and the placing of the page's text follow it.
	 */
	private AffineTransform contentTransform = new AffineTransform();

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
		// A copy, so callers cannot change the transform the page uses.
		return new AffineTransform(pageTransform);
	}

	private AffineTransform createPageTransform() {
		Rectangle2D crop = getCropBox();
		double w = crop.getWidth();
		double h = crop.getHeight();
		AffineTransform rotate;
		switch (getPageRotation()) {
		case 90:
			// Turns (x, y) into (h - y, x), so a w by h page becomes h by w and the top left
			// corner goes to the top right.
			rotate = new AffineTransform(0, 1, -1, 0, h, 0);
			break;
		case 180:
			// Turns (x, y) into (w - x, h - y).
			rotate = new AffineTransform(-1, 0, 0, -1, w, h);
			break;
		case 270:
			// Turns (x, y) into (y, w - x).
			rotate = new AffineTransform(0, -1, 1, 0, 0, w);
			break;
		default:
			// Any other rotation, 0 included, leaves the page unturned.
			rotate = new AffineTransform();
		}
		// y flipped so that it runs down from the top of the crop box
		rotate.concatenate(new AffineTransform(1, 0, 0, -1, -crop.getMinX(), crop.getMaxY()));
		// The content transform acts first, then the flip, then the turn; for a crop box of (0, 0,
		// 612, 792) unturned, the user space point (0, 792) lands at (0, 0).
		rotate.concatenate(contentTransform);
		return rotate;
	}

	/**
	 * The text of the page, placed in page space.
	 */
	public PageText getPageText() {
		// A new PageText on each call, so it always reads the page's current content and
		// transform.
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
		// Checked before any text is read, so a refused page throws rather than return text.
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

	/**
	 * Reads the content of the page anew, so that what is inspected and rendered next is what its
	 * content streams hold now.
	 */
	public void prepare() throws PDFException {
		// The cache must be flushed first, or getContentList would hand back the content read
		// earlier.
		flushCache();
		getContentList();
	}

	/**
	 * Resizes the page as PdfPage.resizePage does, for rendering: the content is scaled, moved and
	 * turned about the centre of the crop box, and the media and crop boxes set anew. The page's
	 * file is not changed.
	 */
	public void applyOptions(ResizePageOptions options) {
		Rectangle2D oldMediaBox = mediaBox;
		// Cloned, so changing the options afterwards does not move the page's media box.
		Rectangle2D newMediaBox = options.getMediaBox() != null ? (Rectangle2D) options.getMediaBox().clone() : mediaBox;
		mediaBox = newMediaBox;

		double scale;
		if (options.isAutoScale())
			scale = Math.min(newMediaBox.getWidth() / oldMediaBox.getWidth(), newMediaBox.getHeight() / oldMediaBox.getHeight());
		else
			scale = options.getScale();

		double tx = 0;
		double ty = 0;
		if (options.isCenter()) {
			// Splits the space left over equally on both sides: 612 points scaled by 0.773 into
			// 792 leaves 319, so tx is about 160.
			tx = (newMediaBox.getWidth() - oldMediaBox.getWidth() * scale) / 2;
			ty = (newMediaBox.getHeight() - oldMediaBox.getHeight() * scale) / 2;
		} else if (!options.isAutoScale()) {
			tx = options.getXOffset();
			ty = options.getYOffset();
		}
		AffineTransform at = new AffineTransform(scale, 0, 0, scale, tx, ty);
		// The turn is in radians, about the centre of the old crop box, and is applied to the
		// content before the scale and offset.
		at.rotate(options.getRotation(), cropBox.getCenterX(), cropBox.getCenterY());

		if (options.isFitToMedia()) {
			cropBox = (Rectangle2D) newMediaBox.clone();
		} else if (options.isAutoScale()) {
			// The new crop box is the bounding box of the old one after scaling, moving and
			// turning.
			cropBox = at.createTransformedShape(cropBox).getBounds2D();
		} else {
			// the crop box keeps its margins to the media box
			double x = newMediaBox.getX() + cropBox.getX() - oldMediaBox.getX();
			double y = newMediaBox.getY() + cropBox.getY() - oldMediaBox.getY();
			double maxX = newMediaBox.getMaxX() - (oldMediaBox.getMaxX() - cropBox.getMaxX());
			double maxY = newMediaBox.getMaxY() - (oldMediaBox.getMaxY() - cropBox.getMaxY());
			cropBox = new Rectangle2D.Double(x, y, maxX - x, maxY - y);
		}

		// The old content transform is applied first, so repeated calls build on each other
		// instead of replacing earlier ones.
		at.concatenate(contentTransform);
		contentTransform = at;
		pageTransform = createPageTransform();
	}

	/**
	 * The page rendered at a resolution (pixels an inch) into an RGB image, on white.
	 */
	public BufferedImage renderPage(int resolution) {
		return render(new BufferedImage(getPixels(getShownWidth(), resolution), getPixels(getShownHeight(), resolution),
				BufferedImage.TYPE_INT_RGB), resolution, false);
	}

	/**
	 * The page rendered at a resolution into an image of three bytes a pixel (blue, green, red),
	 * on white.
	 */
	public BufferedImage renderRgb(int resolution) {
		return render(new BufferedImage(getPixels(getShownWidth(), resolution), getPixels(getShownHeight(), resolution),
				BufferedImage.TYPE_3BYTE_BGR), resolution, false);
	}

	/**
	 * The page rendered at a resolution into a black and white image, one bit a pixel.
	 */
	public BufferedImage renderBitmap(int resolution) {
		return render(new BufferedImage(getPixels(getShownWidth(), resolution), getPixels(getShownHeight(), resolution),
				BufferedImage.TYPE_BYTE_BINARY), resolution, false);
	}

	/**
	 * The page rendered at a resolution into an image whose pixels are in a colour space (with
	 * alpha, one byte a component), on white, anti-aliased when asked.
	 */
	public BufferedImage renderWithColorSpace(int resolution, ColorSpace colorSpace, boolean antiAlias) {
		ComponentColorModel model = new ComponentColorModel(colorSpace, true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		BufferedImage image = new BufferedImage(model, model.createCompatibleWritableRaster(getPixels(getShownWidth(), resolution),
				getPixels(getShownHeight(), resolution)), false, null);
		return render(image, resolution, antiAlias);
	}

	/**
	 * The width of the crop box as the page is shown, turned by its rotation.
	 */
	private double getShownWidth() {
		// At 90 or 270 degrees the width shown is the crop box's height.
		return getPageRotation() % 180 == 0 ? getDisplayWidth() : getDisplayHeight();
	}

	private double getShownHeight() {
		return getPageRotation() % 180 == 0 ? getDisplayHeight() : getDisplayWidth();
	}

	/**
	 * Pixels for a length in points at a resolution; at least one.
	 */
	private static int getPixels(double points, int resolution) {
		// For example, 612 points at 150 pixels an inch gives 612 * 150 / 72 = 1275 pixels; a part
		// of a pixel rounds up, and a length of 0 still gives one pixel.
		return Math.max(1, (int) Math.ceil(points * resolution / 72.0));
	}

	/**
	 * Paints the page onto an image of its display size at a resolution: white, then its content
	 * as it is shown (turned by its rotation, placed as applyOptions set).
	 */
	private BufferedImage render(BufferedImage image, int resolution, boolean antiAlias) {
		Graphics2D g2d = image.createGraphics();
		g2d.setColor(Color.white);
		// The page is painted on white, whatever the image starts with.
		g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
		if (antiAlias)
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		AffineTransform transform = AffineTransform.getScaleInstance(resolution / 72.0, resolution / 72.0);
		// The page transform acts first, then the scale from points to pixels, so page space maps
		// straight onto the image.
		transform.concatenate(pageTransform);
		paintContent(g2d, transform);
		g2d.dispose();
		return image;
	}
}
