/*
 * Implements the Java2D Graphics2D API on top of a PDF page, so AWT drawing code can render into
 * PDF content. The object keeps its own font, color and paint, stroke, background, transform,
 * rendering hints and clip, with the clip held in page space. Each drawing call becomes a shape
 * fill, a shape stroke, an image or a text call on the PdfPage, and the current clip is pushed to
 * the page just before every such call. Composite and text render mode live in the
 * PageContentBuilder, which create() shares with every derived graphics object. Attributed strings
 * are split into bidirectional runs and then style runs, and each piece is drawn with its own
 * font, color and decorations.
 */
package com.solvalio.graphics;

import com.solvalio.dither.PdfGraphicsDevice;
import com.solvalio.graphics.output.PageContentBuilder;
import com.solvalio.dither.AwtFontMetrics;
import com.solvalio.dither.ArabicDetector;
import com.solvalio.dither.PdfStandardFont;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.font.PdfCustomFont;
import com.solvalio.pdf.settings.ImageCompression;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;
import java.text.Bidi;
import java.text.CharacterIterator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Every Graphics2D call ends in PdfPage or PageContentBuilder calls. No pixels are rasterised
 * here, except when part of a source image is copied into a buffer first.
 */
public class PdfGraphics2D extends Graphics2D {
	/**
	 * The page that receives all drawing. It is shared with graphics objects made by create().
	 * dispose() clears it, so no drawing call may follow dispose().
	 */
	private PdfPage page;

	/**
	 * Shared by reference with every object made by create(). A composite or text render mode set
	 * through one of them is seen by all of them.
	 */
	private PageContentBuilder state;

	/**
	 * Built from the page size truncated to int. Only getDeviceConfiguration reads it.
	 */
	private PdfGraphicsDevice device;

	private Font font;

	/**
	 * Created by the first constructor call and then shared by all instances. draw() compares the
	 * stroke to it by identity to choose between a native page stroke and a filled outline.
	 */
	private static Stroke DEFAULT_STROKE;

	private Stroke stroke;

	/**
	 * Held in page space, already multiplied by the transform that was current when the clip was
	 * set. getClip maps it back through the inverse of the current transform.
	 */
	private Area clipArea;

	/**
	 * setColor updates this field and paint together. setPaint updates it only when the new paint
	 * is a Color.
	 */
	private Color color;

	private Color background;

	/**
	 * The paint that shape fills, strokes and text use. A non-Color paint leaves color unchanged.
	 */
	private Paint paint;

	private RenderingHints renderingHints;

	/**
	 * The user-to-page transform. rotate, scale, shear, translate and transform change it in
	 * place, so create() and getTransform hand out clones rather than this object.
	 */
	private AffineTransform transform;

	public static final Font DEFAULT_FONT = new PdfStandardFont(Font.ITALIC,
			Font.PLAIN, 12);

	public static final Font PLAIN_FONT = new PdfStandardFont(Font.PLAIN,
			Font.PLAIN, 12);

	public static final Font BOLD_FONT = new PdfStandardFont(Font.BOLD,
			Font.PLAIN, 12);

	public static final Font UNDERLINE_FONT = new PdfStandardFont(
			4, Font.PLAIN, 12);

	public static final Font BOLD_ITALIC_FONT = new PdfStandardFont(
			Font.BOLD | Font.ITALIC, Font.PLAIN, 12);

	/**
	 * The base font for attributed text that carries no FONT attribute. Family, size, weight and
	 * posture attributes are derived from it.
	 */
	private static Font FALLBACK_FONT = DEFAULT_FONT;

	public static final int TEXT_MODE_FILL = 0;

	public static final int TEXT_MODE_STROKE = 1;

	public static final int TEXT_MODE_STROKE_OUTLINE = 1;

	public static final int TEXT_MODE_FILL_STROKE = 2;

	public static final int TEXT_MODE_INVISIBLE = 3;

	public static final int TEXT_MODE_FILL_CLIP = 4;

	public static final int TEXT_MODE_STROKE_CLIP = 5;

	public static final int TEXT_MODE_FILL_STROKE_CLIP = 6;

	private int textRenderMode = TEXT_MODE_FILL;

	/**
	 * Null until setImageCompression or setImageSettings is called. It is passed to every image
	 * draw, and getImageSettings needs it to be set first.
	 */
	private ImageCompression imageCompression;

	public static final String BLEND_NORMAL = "Normal"; //$NON-NLS-1$

	public static final String BLEND_MULTIPLY = "Multiply"; //$NON-NLS-1$

	public static final String BLEND_SCREEN = "Screen"; //$NON-NLS-1$

	public static final String BLEND_OVERLAY = "Overlay"; //$NON-NLS-1$

	public static final String BLEND_DARKEN = "Darken"; //$NON-NLS-1$

	public static final String BLEND_LIGHTEN = "Lighten"; //$NON-NLS-1$

	public static final String BLEND_COLOR_DODGE = "ColorDodge"; //$NON-NLS-1$

	public static final String BLEND_COLOR_BURN = "ColorBurn"; //$NON-NLS-1$

	public static final String BLEND_HARD_LIGHT = "HardLight"; //$NON-NLS-1$

	public static final String BLEND_SOFT_LIGHT = "SoftLight"; //$NON-NLS-1$

	public static final String BLEND_DIFFERENCE = "Difference"; //$NON-NLS-1$

	public static final String BLEND_EXCLUSION = "Exclusion"; //$NON-NLS-1$

	/**
	 * Package-private, so instances come from the package or from create(). The device uses the
	 * page size truncated to int, while the initial clip keeps the exact size. Example: a width of
	 * 595.5 gives a device 595 wide but a clip 595.5 wide.
	 */
	PdfGraphics2D(PdfPage page, PageContentBuilder state) {
		super();
		this.page = page;
		this.state = state;

		int w = (int) PdfUtil.getPageWidth(page);
		int h = (int) PdfUtil.getPageHeight(page);
		device = new PdfGraphicsDevice(w, h);
		font = DEFAULT_FONT;
		color = Color.black;
		background = Color.white;
		paint = color;
		transform = new AffineTransform();
		// The shared default stroke is made once, on the first construction, and is reused
		// afterwards.
		if (DEFAULT_STROKE == null)
			DEFAULT_STROKE = new BasicStroke();
		stroke = DEFAULT_STROKE;
		renderingHints = new RenderingHints(null);
		Rectangle2D rc = new Rectangle2D.Double(0, 0, PdfUtil.getPageWidth(page),
				PdfUtil.getPageHeight(page));
		// The transform is still the identity here, so the page rectangle is already in page
		// space.
		clipArea = new Area(rc);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#addRenderingHints(java.util.Map)
	 */
	@Override
	public void addRenderingHints(Map<?, ?> hints) {
		// Merges the new hints into the existing ones. Keys that are already present take the new
		// values.
		renderingHints.add(new RenderingHints((Map) hints));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#clearRect(int, int, int, int)
	 */
	@Override
	public void clearRect(int x, int y, int width, int height) {
		// Fills with the background color instead of the paint, through the current transform and
		// clip. Nothing is erased; the rectangle is painted over.
		fillShape(new Rectangle2D.Double(x, y, width, height), background, 0,
				0, transform);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#clip(java.awt.Shape)
	 */
	@Override
	public void clip(Shape s) {
		// The new shape is first moved into page space with the current transform, because
		// clipArea is stored there, and is then intersected. Example: a clip of (0,0,100,100)
		// under translate(50,0) becomes (50,0,100,100) on the page, and only its overlap with the
		// old clip remains.
		Area area = new Area(s).createTransformedArea(transform);
		area.intersect(clipArea);
		clipArea = area;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#clipRect(int, int, int, int)
	 */
	@Override
	public void clipRect(int x, int y, int width, int height) {
		// Works like clip(Shape) for a rectangle. It always narrows the clip and never widens it.
		Area area = new Area(new Rectangle2D.Double(x, y, width, height))
				.createTransformedArea(transform);
		area.intersect(clipArea);
		clipArea = area;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#copyArea(int, int, int, int, int, int)
	 */
	@Override
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#create()
	 */
	@Override
	public Graphics create() {
		// The copy shares page and state. clipArea is shared by reference, but the clip methods
		// always assign a new Area, so later clipping in one object does not change the other.
		// renderingHints is the same object in both, and put or clear on it is seen by both.
		// imageCompression is not copied, so the new object starts with null.
		PdfGraphics2D graphics2D = new PdfGraphics2D(page, state);
		graphics2D.font = font;
		graphics2D.stroke = stroke;
		graphics2D.color = color;
		graphics2D.paint = paint;
		graphics2D.background = background;
		graphics2D.clipArea = clipArea;
		graphics2D.renderingHints = renderingHints;
		// Cloned because rotate, scale and the other transform methods change the transform in
		// place, and the two objects must not move each other.
		graphics2D.transform = (AffineTransform) transform.clone();
		graphics2D.textRenderMode = textRenderMode;

		return graphics2D;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#dispose()
	 */
	@Override
	public void dispose() {
		// Clears the references that drawing needs. The shared state, the transform and the device
		// stay as they are.
		page = null;
		font = null;
		color = null;
		background = null;
		paint = null;
		clipArea = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#draw(java.awt.Shape)
	 */
	@Override
	public void draw(Shape s) {
		// setStroke replaces any stroke equal to the default with the DEFAULT_STROKE instance. The
		// default stroke is therefore drawn by the page directly. Any other stroke is turned into
		// its outline in user space and filled, so its width, dashes, caps and joins come from the
		// geometry.
		if (stroke != DEFAULT_STROKE) {
			fillShape(stroke.createStrokedShape(s), paint, 0, 0, transform);
		} else {
			drawShape(s, paint, 0, 0, transform);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#drawArc(int, int, int, int, int, int)
	 */
	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		draw(new Arc2D.Double(x, y, width, height, startAngle, arcAngle,
				Arc2D.OPEN));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#drawGlyphVector(java.awt.font.GlyphVector,
	 * float, float)
	 */
	@Override
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		// Uses the glyph vector's own font and layout, not this object's font. The glyphs are
		// filled as outlines with the current paint.
		fillShape(g.getOutline(x, y), paint, 0, 0, transform);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#drawImage(java.awt.image.BufferedImage,
	 * java.awt.image.BufferedImageOp, int, int)
	 */
	@Override
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		// The filter result is a new image, because the destination is null, and it is drawn at
		// (x, y) with no observer.
		drawImage(op.filter(img, null), x, y, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#drawImage(java.awt.Image,
	 * java.awt.geom.AffineTransform, java.awt.image.ImageObserver)
	 */
	@Override
	public boolean drawImage(Image img, AffineTransform xform,
			ImageObserver obs) {
		// The image transform is applied after the current one, and only for this draw. The saved
		// transform is put back once the delegated draw returns.
		AffineTransform localTransform = new AffineTransform(transform);
		localTransform.concatenate(xform);
		AffineTransform tmp = transform;
		transform = localTransform;
		boolean result = drawImage(img, 0, 0, obs);
		transform = tmp;
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.Graphics#drawImage(java.awt.Image, int, int,
	 * java.awt.Color, java.awt.image.ImageObserver)
	 */
	@Override
	public boolean drawImage(Image img, int x, int y, Color bgcolor,
			ImageObserver observer) {
		try {
			// Only an AlphaComposite in the shared state passes its alpha to the page. Any other
			// composite draws the image with a null alpha. Width and height of 0 are passed
			// because the caller gave no size.
			if (state.getComposite() instanceof AlphaComposite) {
				AlphaComposite ac = (AlphaComposite) state.getComposite();
				float alpha = ac.getAlpha();
				drawImageWithCompression(img, x, y, 0, 0, bgcolor, transform,
						imageCompression, new Float(alpha));
			} else {
				drawImageWithCompression(img, x, y, 0, 0, bgcolor, transform,
						imageCompression, null);
			}
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}

		return false;
	}

	// Applies the current clip and draws the image onto the page.
	private void drawImageWithCompression(Image img, int x, int y, int width,
			int height, Color bgcolor, AffineTransform transform_,
			ImageCompression ic, Float alpha) throws PDFException {
		// Graphics objects made by create() draw on the same page with their own clips. The clip
		// is therefore pushed to the page right before each draw.
		page.setClipArea(clipArea);
		page.drawImageWithCompression(img, x, y, width, height, bgcolor, transform_,
				ic, alpha);
	}

	// Custom fonts take the bold flag and run direction; other fonts are drawn plainly.
	private void drawTextRun(String text, Font f, boolean forbold, Paint paint_, double x, double y,
			AffineTransform maybeTransform, boolean istextRun) throws PDFException {

		page.setClipArea(clipArea);

		if (f instanceof PdfCustomFont) {
			page.drawTextRun(text, (PdfCustomFont) f, forbold, paint_, x,
					y, maybeTransform, istextRun);
		} else {
			page.drawTextString(text, f, paint_, x,
					 y, maybeTransform);
		}
	}

	/**
	 * Every caller in this class passes 0 offsets, so placement comes only from the shape and the
	 * transform. A checked PDFException becomes a RuntimeException that keeps only its message,
	 * because the Graphics2D signatures cannot throw it.
	 */
	private void fillShape(Shape shape, Paint paint_, double x, double y,
			AffineTransform transform_) {
		try {
			page.setClipArea(clipArea);
			page.fillShape(shape, paint_, x, y, transform_);
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Only draw() reaches this method, and only with the default stroke. Other strokes are filled
	 * as outlines instead.
	 */
	private void drawShape(Shape shape, Paint paint_, double x, double y,
			AffineTransform transform_) {
		try {
			page.setClipArea(clipArea);
			page.drawShape(shape, paint_, x, y, transform_);
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.Graphics#drawImage(java.awt.Image, int, int,
	 * java.awt.image.ImageObserver)
	 */
	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return drawImage(img, x, y, null, observer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int,
	 * java.awt.Color, java.awt.image.ImageObserver)
	 */
	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height,
			Color bgcolor, ImageObserver observer) {
		// Same alpha handling as the unsized overload, but the requested width and height go to
		// the page so the image is scaled to them.
		try {
			if (state.getComposite() instanceof AlphaComposite) {
				AlphaComposite ac = (AlphaComposite) state.getComposite();
				float alpha = ac.getAlpha();
				drawImageWithCompression(img, x, y, width, height, bgcolor,
						transform, imageCompression, new Float(alpha));
			} else {
				drawImageWithCompression(img, x, y, width, height, bgcolor,
						transform, imageCompression, null);
			}
			return true;
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int,
	 * java.awt.image.ImageObserver)
	 */
	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height,
			ImageObserver observer) {
		return drawImage(img, x, y, width, height, null, observer);
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, Color bgcolor,
			ImageObserver observer) {

		// An empty source or destination area draws nothing.
		if (sx1 == sx2 || sy1 == sy2 || dx1 == dx2 || dy1 == dy2)
			return true;
		// Second corners are exclusive. Example: sx1 = 0 and sx2 = 10 give a width of 10.
		int sWidth = sx2 - sx1;
		int sHeight = sy2 - sy1;
		// sx2 must be greater than sx1 and sy2 greater than sy1, because BufferedImage rejects a
		// width or height that is not positive. The ARGB buffer keeps the transparency of the
		// source.
		BufferedImage subRegion = new BufferedImage(sWidth, sHeight,
				BufferedImage.TYPE_INT_ARGB);

		Graphics2D gr = subRegion.createGraphics();
		// AWT copies the source rectangle 1:1 into the buffer. bgcolor fills the transparent
		// pixels there, and it is passed to the page again below.
		gr.drawImage(img, 0, 0, sWidth, sHeight, sx1, sy1, sx2, sy2, bgcolor,
				observer);

		// The destination size is exclusive in the same way: dx1 = 10 and dx2 = 20 give 10.
		int width = dx2 - dx1;
		int height = dy2 - dy1;

		try {
			// This path passes a null alpha, so the shared composite does not reach the page here,
			// unlike the other drawImage overloads.
			drawImageWithCompression(subRegion, dx1, dy1, width, height,
					bgcolor, transform, imageCompression, null);
			return true;
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, int, int, int,
	 * int, int, int, java.awt.image.ImageObserver)
	 */
	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null,
				observer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#drawLine(int, int, int, int)
	 */
	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Double(x1, y1, x2, y2));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#drawOval(int, int, int, int)
	 */
	@Override
	public void drawOval(int x, int y, int width, int height) {
		// A full 360-degree open arc traces the whole ellipse.
		draw(new Arc2D.Double(x, y, width, height, 0.0, 360, Arc2D.OPEN));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#drawPolygon(int[], int[], int)
	 */
	@Override
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		// Polygon closes the outline from the last point back to the first.
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#drawPolyline(int[], int[], int)
	 */
	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		// Draws n - 1 separate segments. Example: 3 points give 2 lines, and fewer than 2 points
		// draw nothing. Each segment is stroked on its own, so no line join is applied between
		// them.
		for (int i = 0; i < nPoints - 1; i++) {
			drawLine(xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1]);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#drawRect(int, int, int, int)
	 */
	@Override
	public void drawRect(int x, int y, int width, int height) {
		draw(new Rectangle(x, y, width, height));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#drawRenderableImage(java.awt.image.renderable.RenderableImage,
	 * java.awt.geom.AffineTransform)
	 */
	@Override
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		// The renderable image is drawn at its default size, truncated to int, into an ARGB
		// buffer. The buffer then goes through the rendered-image path with the caller's
		// transform.
		BufferedImage tmp = new BufferedImage((int) img.getWidth(), (int) img
				.getHeight(), BufferedImage.TYPE_INT_ARGB);
		tmp.createGraphics().drawRenderableImage(img, new AffineTransform());
		drawRenderedImage(tmp, xform);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#drawRenderedImage(java.awt.image.RenderedImage,
	 * java.awt.geom.AffineTransform)
	 */
	@Override
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		Image tmp;
		// A BufferedImage is both an Image and a RenderedImage and is used as it is. Any other
		// rendered image is copied into a raster with its own color model, marked as not
		// premultiplied.
		if (img instanceof Image) {
			tmp = (Image) img;
		} else {
			WritableRaster raster = img.copyData(null);
			tmp = new BufferedImage(img.getColorModel(), raster, false, null);
		}
		// A null xform draws with the current transform alone. Either way the saved transform is
		// put back after the draw.
		AffineTransform saved = transform;
		if (xform != null) {
			AffineTransform local = new AffineTransform(transform);
			local.concatenate(xform);
			transform = local;
		}
		drawImage(tmp, 0, 0, null);
		transform = saved;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#drawRoundRect(int, int, int, int, int, int)
	 */
	@Override
	public void drawRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Double(x, y, width, height, arcWidth,
				arcHeight));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#drawString(java.lang.String, float, float)
	 */
	@Override
	public void drawString(String str, float x, float y) {
		// A null string draws nothing. The last argument is true here, while the attributed-string
		// path passes the right-to-left flag of each run in that position.
		if (str == null)
			return;
		try {
			drawTextRun(str, font, false, paint, x, y, transform, true);
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#drawString(java.lang.String, int, int)
	 */
	@Override
	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.Graphics2D#drawString(java.text.AttributedCharacterIterator,
	 * float, float)
	 */
	@Override
	public void drawString(AttributedCharacterIterator iterator, float x,
			float y) {
		// All characters are copied first. An index in text is then the iterator index minus
		// getBeginIndex, which is how substrings are cut below.
		StringBuffer text = new StringBuffer(iterator.getEndIndex()
				- iterator.getBeginIndex());
		for (char c = iterator.first(); c != CharacterIterator.DONE; c = iterator
				.next()) {
			text.append(c);
		}

		// Rewinds the iterator so that the run-direction attribute below is read at the first
		// character. The font and color are kept so they can be restored at the end.
		iterator.first();
		Font savedFont = font;
		Color savedColor = color;

		// A style run ends where any of these attributes changes. getRunStart and getRunLimit with
		// this set give stretches in which the font, color and decorations stay the same.
		Set<Attribute> set = new HashSet<Attribute>();
		set.add(TextAttribute.FONT);
		set.add(TextAttribute.SIZE);
		set.add(TextAttribute.WEIGHT);
		set.add(TextAttribute.POSTURE);
		set.add(TextAttribute.FAMILY);
		set.add(TextAttribute.FOREGROUND);
		set.add(TextAttribute.UNDERLINE);
		set.add(TextAttribute.STRIKETHROUGH);

		// Only the first character's run direction counts. A missing attribute or the
		// left-to-right value gives a left-to-right paragraph.
		Boolean runDirection = (Boolean) iterator.getAttribute(TextAttribute.RUN_DIRECTION); 
		boolean isRTL = TextAttribute.RUN_DIRECTION_RTL.equals(runDirection);
		
		// Bidi splits the text into directional runs. In a right-to-left paragraph the runs are
		// taken from last to first, and x only grows, so the logically last run is placed
		// leftmost.
		Bidi bidiHelper = new Bidi(text.toString(), isRTL ? Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT : Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		for (int i = 0; i < bidiHelper.getRunCount(); i++) {
			int runIndex = i;
			if (isRTL) {
				runIndex = bidiHelper.getRunCount() - i - 1;
			}
			// Bidi offsets are relative to text. Adding getBeginIndex turns them into iterator
			// indices.
			int beginIndex = bidiHelper.getRunStart(runIndex) + iterator.getBeginIndex();
			int endIndex = bidiHelper.getRunLimit(runIndex) + iterator.getBeginIndex();
			// An odd embedding level means right to left. Example: level 1 is right to left, while
			// levels 0 and 2 are left to right.
			boolean direction = ((bidiHelper.getRunLevel(runIndex) % 2) != 0);

			// Right-to-left runs are walked backwards from their exclusive end, and left-to-right
			// runs forwards from their start.
			if (direction) {
				iterator.setIndex(endIndex);
			} else {
				iterator.setIndex(beginIndex);
			}
			
			// Iterate over styled text
			while (true) {
				if (direction) {
					// Steps back one character so that attributes are read inside the run.
					// Example: a run 5..9 with limit 9 reads its attributes at index 8.
					iterator.setIndex(iterator.getIndex() - 1);
				}
				// The style run is clamped to the bidi run. Example: a style run of 0..12 inside a
				// bidi run of 5..9 gives 5..9.
				int beginStyle = Math.max(iterator.getRunStart(set), beginIndex);
				int endStyle = Math.min(iterator.getRunLimit(set), endIndex);

				boolean bold = false;
				FontRenderContext frc = null;
				Font currentFont = null;
				// An explicit FONT attribute wins. Posture is then added as a shear for custom
				// fonts, where a posture of 0.2 gives a shear of -0.2, and as the ITALIC style for
				// other fonts.
				if (iterator.getAttribute(TextAttribute.FONT) != null) {
					// (assume AWT-derived) font instance is available, use it
					currentFont = (Font) iterator
							.getAttribute(TextAttribute.FONT);
					Float posture = (Float) iterator
							.getAttribute(TextAttribute.POSTURE);
					if (posture != null
							&& posture != TextAttribute.POSTURE_REGULAR) {
						if (currentFont instanceof PdfCustomFont) {
							AffineTransform at = new AffineTransform();
							at.shear(-1 * posture.doubleValue(), 0);
							currentFont = currentFont.deriveFont(at);
						} else {
							currentFont = currentFont
									.deriveFont(java.awt.Font.ITALIC);
						}
					}
				} else {
					// derive font from scratch
					currentFont = FALLBACK_FONT;

					// Without a FONT attribute the font is built from the fallback font. The
					// family keeps the fallback style and size, then the size, weight and posture
					// are applied in that order.
					if (iterator.getAttribute(TextAttribute.FAMILY) != null) {
						// select face
						String face = (String) iterator
								.getAttribute(TextAttribute.FAMILY);
						currentFont = new Font(face, currentFont.getStyle(),
								currentFont.getSize());
					}
					if (iterator.getAttribute(TextAttribute.SIZE) != null) {
						float size = ((Float) iterator
								.getAttribute(TextAttribute.SIZE)).floatValue();
						currentFont = currentFont.deriveFont(size);
					}
					if (iterator.getAttribute(TextAttribute.WEIGHT) != null) {
						Float w = (Float) iterator
								.getAttribute(TextAttribute.WEIGHT);
						// Bold, demibold, extrabold, heavy and ultrabold weights all give the BOLD
						// style. The local bold flag is set as well, and it later thickens the
						// decoration lines.
						if (TextAttribute.WEIGHT_BOLD.equals(w)
								|| TextAttribute.WEIGHT_DEMIBOLD.equals(w)
								|| TextAttribute.WEIGHT_EXTRABOLD.equals(w)
								|| TextAttribute.WEIGHT_HEAVY.equals(w)
								|| TextAttribute.WEIGHT_ULTRABOLD.equals(w)) {
							currentFont = currentFont
									.deriveFont(java.awt.Font.BOLD);
							bold = true;
						}
					}
					if (iterator.getAttribute(TextAttribute.POSTURE) != null) {
						if (TextAttribute.POSTURE_OBLIQUE.equals(iterator
								.getAttribute(TextAttribute.POSTURE))) {
							currentFont = currentFont
									.deriveFont(currentFont.getStyle() | java.awt.Font.ITALIC);
						}
					}
				}

				// Changes this object's own font and color, so the text drawing and getFontMetrics
				// below use them. Both are restored once all runs are done.
				setFont(currentFont);
				if (iterator.getAttribute(TextAttribute.FOREGROUND) != null) {
					setColor((Color) iterator
							.getAttribute(TextAttribute.FOREGROUND));
				} else {
					setColor(savedColor);
				}

				// Cuts the style run out of the copied text by subtracting the iterator's begin
				// index.
				String s = text.substring(beginStyle
						- iterator.getBeginIndex(), endStyle
						- iterator.getBeginIndex());

				// Only the WEIGHT_BOLD constant itself, and only on a font that is not already
				// bold, requests bold drawing. A fallback font already given the BOLD style never
				// gets this flag.
				boolean drawBold = false;
				Object weightAttr = iterator.getAttribute(TextAttribute.WEIGHT);
				if (weightAttr != null
						&& weightAttr == TextAttribute.WEIGHT_BOLD
						&& !currentFont.isBold()) {
					drawBold = true;
				}

				// The advance from this object's font metrics moves x on and sets the length of
				// the underline and strike-through lines.
				FontMetrics fm = getFontMetrics();
				int width = fm.stringWidth(s);

				// Right-to-left runs that contain Arabic are laid out by TextLayout, which shapes
				// the glyphs, and are drawn by calling back into this object. The advance of the
				// layout, truncated to int, then replaces the metric width.
				if (direction && ArabicDetector.containsArabic(s)) {				
					Font stringFont = font;
					
					// Bold is requested but missing from the font, so a bold style is derived for
					// the layout.
					if (drawBold && !stringFont.isBold()) {
						int style = font.getStyle() | Font.BOLD;
						stringFont = font.deriveFont(style);
					}
					
					TextLayout jtext = new TextLayout(s, stringFont, getFontRenderContext());
					jtext.draw(this, x, y);
					
					width = (int) (jtext.getAdvance());
					
				} else {
					// All other runs go to the page text path, together with the bold flag and the
					// run direction.
					try {	
						drawTextRun(s, font, drawBold, paint, x, y, transform, direction);						
					} catch (PDFException e) {
						throw new RuntimeException(e.getMessage());
					}
				}

				// X Underline
				if ((iterator.getAttribute(TextAttribute.UNDERLINE) != null)
						&& iterator.getAttribute(TextAttribute.UNDERLINE) == TextAttribute.UNDERLINE_ON) {

					// The current stroke must be a BasicStroke, because its cap, join and dash
					// settings are copied into the underline stroke.
					BasicStroke understroke = (BasicStroke) getStroke();
					// The line width is the font size over 12, times 1.5 when bold. Example: 12 pt
					// gives 1.0, 12 pt bold gives 1.5 and 18 pt bold gives 2.25.
					float lineWidth = currentFont.getSize2D() / 12f;
					if (bold || currentFont.isBold()) {
						lineWidth *= 1.5f;
					}
					setStroke(new BasicStroke(lineWidth, understroke.getEndCap(), understroke.getLineJoin(),
							understroke.getMiterLimit(), understroke.getDashArray(),
							understroke.getDashPhase()));

					LineMetrics lineMetrics = currentFont.getLineMetrics(s,
							(frc != null) ? frc : (frc = getFontRenderContext()));

					// The underline sits one descent below the baseline and spans the advance
					// width of the run.
					float lineBottom = lineMetrics.getDescent();

					Line2D line = new Line2D.Float(x, y + lineBottom, (x + width), y
							+ lineBottom);
					draw(line);
					// Restores the caller's stroke, so later shapes are not drawn with the
					// underline width.
					setStroke(understroke);
				}

				// X Strike Thru
				if ((iterator.getAttribute(TextAttribute.STRIKETHROUGH) != null)
						&& iterator.getAttribute(TextAttribute.STRIKETHROUGH) == TextAttribute.STRIKETHROUGH_ON) {
					// The stroke is derived exactly as for the underline, with the same width
					// rule.
					BasicStroke strikestroke = (BasicStroke) getStroke();
					float lineWidth = currentFont.getSize2D() / 12f;
					if (bold || currentFont.isBold()) {
						lineWidth *= 1.5f;
					}

					setStroke(new BasicStroke(lineWidth, strikestroke.getEndCap(), strikestroke.getLineJoin(),
							strikestroke.getMiterLimit(), strikestroke.getDashArray(),
							strikestroke.getDashPhase()));

					LineMetrics lineMetrics = currentFont.getLineMetrics(s,
							(frc != null) ? frc : getFontRenderContext());

					// The strike-through sits a quarter of the ascent above the baseline. Example:
					// an ascent of 9.6 puts it 2.4 above.
					float strikeLinePos = lineMetrics.getAscent() / 4f;

					Line2D strike = new Line2D.Float(x, y - strikeLinePos, (x + width), 
							y - strikeLinePos);
					draw(strike);
					setStroke(strikestroke);
				}

				// Moves to the next style run: back to its start for right to left, where the loop
				// then steps back one more, or on to its end for left to right.
				if (direction) {
					iterator.setIndex(beginStyle);
				} else {
					iterator.setIndex(endStyle);
				}

				// x grows in both directions, so the pieces of a right-to-left run are placed left
				// to right, taken from the end of the run to its start.
				x += width;

				// The run is finished when the iterator reaches its end (left to right) or its
				// start (right to left).
				if (iterator.getIndex() == endIndex || iterator.getIndex() == beginIndex) {
					break;
				}
			}
		}
		// The caller's font and color are restored once all runs are done.
		setFont(savedFont);
		setColor(savedColor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.Graphics2D#drawString(java.text.AttributedCharacterIterator,
	 * int, int)
	 */
	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#fill(java.awt.Shape)
	 */
	@Override
	public void fill(Shape s) {
		fillShape(s, paint, 0, 0, transform);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#fillArc(int, int, int, int, int, int)
	 */
	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		// PIE closes the arc through the centre, so the filled area is a wedge.
		fillShape(new Arc2D.Double(x, y, width, height, startAngle, arcAngle,
				Arc2D.PIE), paint, 0, 0, transform);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#fillOval(int, int, int, int)
	 */
	@Override
	public void fillOval(int x, int y, int width, int height) {
		fillShape(new Arc2D.Double(x, y, width, height, 0.0, 360,
				Arc2D.OPEN), paint, 0, 0, transform);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#fillPolygon(int[], int[], int)
	 */
	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fillShape(new Polygon(xPoints, yPoints, nPoints), paint, 0, 0, transform);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#fillRect(int, int, int, int)
	 */
	@Override
	public void fillRect(int x, int y, int width, int height) {
		fillShape(new Rectangle2D.Double(x, y, width, height), paint, 0, 0,
				transform);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#fillRoundRect(int, int, int, int, int, int)
	 */
	@Override
	public void fillRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		fillShape(new RoundRectangle2D.Double(x, y, width, height, arcWidth,
				arcHeight), paint, 0, 0, transform);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#finalize()
	 */
	@Override
	public void finalize() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#getBackground()
	 */
	@Override
	public Color getBackground() {
		return background;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#getClip()
	 */
	@Override
	public Shape getClip() {
		try {
			// The clip is held in page space and is mapped back to user space through the inverse
			// of the current transform. Example: a clip set at (0,0) under translate(10,0) sits at
			// (10,0) on the page and reads as (0,0) while that translation is current. A transform
			// that cannot be inverted, such as scale 0, gives a RuntimeException.
			return clipArea.createTransformedArea(transform.createInverse());
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException("Error"); //$NON-NLS-1$
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#getClipBounds()
	 */
	@Override
	public Rectangle getClipBounds() {
		try {
			// Returns the integer rectangle that encloses the user-space clip. The same rule for
			// non-invertible transforms applies.
			return clipArea.createTransformedArea(transform.createInverse())
					.getBounds();
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException("Error"); //$NON-NLS-1$
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#getColor()
	 */
	@Override
	public Color getColor() {
		return color;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#getComposite()
	 */
	@Override
	public Composite getComposite() {
		// The composite lives in the shared builder, so every object made by create() returns the
		// same value.
		return state.getComposite();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#getDeviceConfiguration()
	 */
	@Override
	public GraphicsConfiguration getDeviceConfiguration() {
		return device.getDefaultConfiguration();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#getFont()
	 */
	@Override
	public Font getFont() {
		return font;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#getFontMetrics(java.awt.Font)
	 */
	@Override
	public FontMetrics getFontMetrics(Font f) {
		// Standard and custom PDF fonts supply their own metrics. Any other font is measured by
		// AWT with the current transform, with antialiasing and fractional metrics turned on.
		if (f instanceof PdfStandardFont)
			return ((PdfStandardFont) f).getFontMetrics();
		if (f instanceof PdfCustomFont)
			return ((PdfCustomFont) f).createMetrics();
		return new AwtFontMetrics(f, new FontRenderContext(transform, true,
				true));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#getFontRenderContext()
	 */
	@Override
	public FontRenderContext getFontRenderContext() {
		// A new context is built on each call from the current transform, so later transform
		// changes are not seen by a context obtained earlier.
		return new FontRenderContext(transform, true, true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#getPaint()
	 */
	@Override
	public Paint getPaint() {
		return paint;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#getRenderingHint(java.awt.RenderingHints.Key)
	 */
	@Override
	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return renderingHints.get(hintKey);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#getRenderingHints()
	 */
	@Override
	public RenderingHints getRenderingHints() {
		// Returns the live hints object. Changes made to it affect this object and every object
		// made by create() from it.
		return renderingHints;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#getStroke()
	 */
	@Override
	public Stroke getStroke() {
		return stroke;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#getTransform()
	 */
	@Override
	public AffineTransform getTransform() {
		// A clone, so callers cannot change the transform without going through the setters.
		return (AffineTransform) transform.clone();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#hit(java.awt.Rectangle, java.awt.Shape, boolean)
	 */
	@Override
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		// The test uses s as given, without the current transform or stroke, and onStroke does not
		// change the result.
		return s.intersects(new Rectangle2D.Double(rect.getX(), rect.getY(),
				rect.getWidth(), rect.getHeight()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#rotate(double)
	 */
	@Override
	public void rotate(double theta) {
		// Concatenation applies the rotation before the existing transform. Example: after
		// translate(100,0), rotate(pi/2) maps (1,0) to (0,1) and then to (100,1).
		AffineTransform t = new AffineTransform();
		t.setToRotation(theta);
		transform.concatenate(t);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#rotate(double, double, double)
	 */
	@Override
	public void rotate(double theta, double x, double y) {
		AffineTransform t = new AffineTransform();
		t.setToRotation(theta, x, y);
		transform.concatenate(t);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#scale(double, double)
	 */
	@Override
	public void scale(double x, double y) {
		AffineTransform t = new AffineTransform();
		t.setToScale(x, y);
		transform.concatenate(t);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#setBackground(java.awt.Color)
	 */
	@Override
	public void setBackground(Color color) {
		background = color;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#setClip(int, int, int, int)
	 */
	@Override
	public void setClip(int x, int y, int width, int height) {
		// Replaces the clip instead of intersecting it. The rectangle is moved into page space
		// with the current transform.
		clipArea = new Area(new Rectangle2D.Double(x, y, width, height))
				.createTransformedArea(transform);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#setClip(java.awt.Shape)
	 */
	@Override
	public void setClip(Shape s) {
		if (s == null)
			clipArea = new Area(page.getCropBox());
		// A null clip resets the clip to the page crop box, which is already in device space.
		else
			clipArea = new Area(s).createTransformedArea(transform);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#setColor(java.awt.Color)
	 */
	@Override
	public void setColor(Color color) {
		// Setting a color also replaces the paint, so a gradient or other paint set earlier is
		// dropped.
		this.color = color;
		paint = color;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#setComposite(java.awt.Composite)
	 */
	@Override
	public void setComposite(Composite comp) {
		// Stored in the shared builder, so the composite also changes the parent and the other
		// objects made by create(). Image draws read their alpha from it.
		state.setComposite(comp);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#setFont(java.awt.Font)
	 */
	@Override
	public void setFont(Font f) {
		// A null font falls back to DEFAULT_FONT, so getFont does not return null before
		// dispose().
		font = f;
		if (font == null)
			font = DEFAULT_FONT;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#setPaint(java.awt.Paint)
	 */
	@Override
	public void setPaint(Paint paint) {
		// A non-Color paint leaves color unchanged, so getColor keeps returning the last color
		// that was set.
		this.paint = paint;
		if (paint instanceof Color)
			color = (Color) paint;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#setPaintMode()
	 */
	@Override
	public void setPaintMode() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#setRenderingHint(java.awt.RenderingHints.Key,
	 * java.lang.Object)
	 */
	@Override
	public void setRenderingHint(RenderingHints.Key key, Object arg1) {
		renderingHints.put(key, arg1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#setRenderingHints(java.util.Map)
	 */
	@Override
	public void setRenderingHints(Map<?, ?> hints) {
		// Drops all existing hints before the new ones are added, unlike addRenderingHints, which
		// merges them.
		renderingHints.clear();
		renderingHints.putAll(hints);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#setStroke(java.awt.Stroke)
	 */
	@Override
	public void setStroke(Stroke s) {
		// A stroke equal to the default, or null, is replaced by the DEFAULT_STROKE instance so
		// that the identity check in draw() takes the native stroking path.
		if (s == null || s.equals(DEFAULT_STROKE))
			stroke = DEFAULT_STROKE;
		else
			stroke = s;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#setTransform(java.awt.geom.AffineTransform)
	 */
	@Override
	public void setTransform(AffineTransform tx) {
		// Copied, so later changes to tx by the caller do not move this object.
		transform = new AffineTransform(tx);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#setXORMode(java.awt.Color)
	 */
	@Override
	public void setXORMode(Color arg0) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#shear(double, double)
	 */
	@Override
	public void shear(double shx, double shy) {
		AffineTransform t = new AffineTransform();
		t.setToShear(shx, shy);
		// Like rotate, the shear is applied before the existing transform, in user space.
		transform.concatenate(t);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#transform(java.awt.geom.AffineTransform)
	 */
	@Override
	public void transform(AffineTransform tx) {
		transform.concatenate(tx);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#translate(double, double)
	 */
	@Override
	public void translate(double x, double y) {
		// The matrix holds a translation only. Concatenating it moves the user-space origin by (x,
		// y).
		AffineTransform t = new AffineTransform(1.0, 0.0, 0.0, 1.0, x, y);
		transform.concatenate(t);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#translate(int, int)
	 */
	@Override
	public void translate(int x, int y) {
		translate((double) x, (double) y);
	}

	public ImageCompression getImageSettings() {
		// Returns a copy, so callers cannot change the stored settings. imageCompression must
		// already be set.
		return new ImageCompression(imageCompression.getCompression(),
				imageCompression.getQuality());
	}

	public void setImageSettings(ImageCompression imageSettings) {
		// Stores a copy of the given settings, so later changes to the argument do not affect
		// images drawn afterwards.
		setImageCompression(new ImageCompression(imageSettings.getCompression(),
				imageSettings.getQuality()));

	}

	public ImageCompression getImageCompression() {
		return imageCompression;
	}

	public void setImageCompression(ImageCompression imageCompression) {
		this.imageCompression = imageCompression;
	}

	public void setGraphicsMode(int i) {
		// Writes to the shared builder, so the mode applies to every object made by create() from
		// this one.
		state.setTextRenderMode(i);
	}

	public void writeContent(String text) throws PDFException {
		// The text goes to the builder as it is. This class applies no clip, transform or paint to
		// it.
		state.appendString(text);
	}

	public int getSaveLevel() {
		// Reads the text render mode stored in the shared builder.
		return state.getTextRenderMode();
	}

	public PdfResources getResources() {
		// The page's document is returned as the resource holder.
		return page.getDocument();
	}

	/**
	 * @return The PdfPage associated with this PdfGraphics2D object.
	 */
	public PdfPage getPage() {
		return page;
	}

}
