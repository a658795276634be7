/*
 * Implements a Graphics2D that turns AWT drawing calls into calls on a PdfCanvas. Shapes, glyph
 * outlines and strings go to the canvas untransformed, together with the current AffineTransform,
 * and images go with the current RenderSettings. The clip is kept in device space (already
 * transformed) and is pushed to the canvas each time it changes. Composite and render mode are
 * delegated to a GraphicsState that create() shares with every copy. PDFException from the canvas
 * is rethrown as RuntimeException carrying its message.
 */
package com.solvalio.graphics;

import com.solvalio.graphics.support.GraphicsState;
import com.solvalio.graphics.support.PdfFontMetrics;
import com.solvalio.graphics.support.PdfFont;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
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
import java.text.CharacterIterator;
import java.util.HashSet;
import java.util.Map;

public class PdfGraphics2D extends Graphics2D {
	private PdfCanvas canvas;
	private GraphicsState state;
	private Font font;
	/**
	 * Created once by the first constructor call and shared by all instances; draw() compares
	 * against it by identity to choose native stroking over outline filling.
	 */
	private static Stroke DEFAULT_STROKE;
	private Stroke stroke;
	/**
	 * Held in device space, so getClip and getClipBounds must map it back through the inverse
	 * transform.
	 */
	private Area clip;
	private Color color;
	private Color background;
	private Paint paint;
	private RenderingHints hints;
	private AffineTransform transform;
	public final static Font ITALIC_FONT = new PdfFont(Font.ITALIC, 0, 12);
	public final static Font PLAIN_FONT = new PdfFont(Font.PLAIN, 0, 12);
	public final static Font BOLD_FONT = new PdfFont(Font.BOLD, 0, 12);
	public final static Font UNDERLINE_FONT = new PdfFont(4, 0, 12);
	public final static Font BOLD_ITALIC_FONT = new PdfFont(Font.ITALIC | Font.BOLD, 0, 12);
	/**
	 * Base font for attributed-text runs that carry no FONT attribute; the current font is not
	 * used for those runs.
	 */
	private static Font defaultFont = ITALIC_FONT;
	private int flags = 0;
	/**
	 * Stays null until setSettings is called; create() does not copy it, so a copy starts with
	 * null settings.
	 */
	private RenderSettings settings;

	public final static int MODE_NONE = 0;
	public final static int MODE_STROKE = 1;
	public final static int MODE_FILL = 0;
	public final static int MODE_FILL_STROKE = 2;
	public final static int MODE_CLIP = 3;
	public final static int MODE_INVISIBLE = 4;
	public final static int MODE_CLIP_STROKE = 5;
	public final static int MODE_CLIP_FILL = 6;

	/**
	 * Starts with an identity transform, black paint on a white background, and a clip covering
	 * the page; because the transform is the identity, the page rectangle is already in device
	 * space.
	 */
	PdfGraphics2D(PdfCanvas canvas, GraphicsState state) {
		this.canvas = canvas;
		this.state = state;
		font = ITALIC_FONT;
		color = Color.black;
		background = Color.white;
		paint = color;
		transform = new AffineTransform();
		if (DEFAULT_STROKE == null) {
			DEFAULT_STROKE = new BasicStroke();
		}
		stroke = DEFAULT_STROKE;
		hints = new RenderingHints(null);

		java.awt.geom.Rectangle2D.Double bounds = new java.awt.geom.Rectangle2D.Double(0, 0, PdfUtil.getPageWidth(canvas), PdfUtil.getPageHeight(canvas));
		clip = new Area(bounds);
	}

	public void addRenderingHints(Map hints) {
		this.hints.add(new RenderingHints(hints));
	}

	/**
	 * Fills with the background colour instead of the paint, through the current transform; the
	 * clip and paint are left unchanged.
	 */
	public void clearRect(int x, int y, int width, int height) {
		canvas.fillShape(new java.awt.geom.Rectangle2D.Double(x, y, width, height),
				background, 0, 0, transform);
	}

	/**
	 * The shape is mapped into device space and intersected with the stored clip. The canvas is
	 * updated before the field, so if applyClip throws, the stored clip keeps its old value.
	 */
	public void clip(Shape s) {
		Area newClip = new Area(s);
		newClip = newClip.createTransformedArea(transform);
		newClip.intersect(clip);
		applyClip(newClip);
		clip = newClip;
	}

	public void clipRect(int x, int y, int width, int height) {
		Area newClip = new Area(new java.awt.geom.Rectangle2D.Double(x, y,
				width, height));
		newClip = newClip.createTransformedArea(transform);
		newClip.intersect(clip);
		applyClip(newClip);
		clip = newClip;
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
	}

	/**
	 * The canvas and the GraphicsState are shared, so setComposite or setRenderMode on the copy
	 * also changes the original. The transform is cloned, so translating the copy leaves the
	 * original in place. The hints object is shared by reference. The clip Area is shared, but
	 * this class only replaces it and never edits it in place.
	 */
	public Graphics create() {
		PdfGraphics2D clon = new PdfGraphics2D(canvas, state);
		clon.font = this.font;
		clon.stroke = this.stroke;
		clon.color = this.color;
		clon.paint = this.paint;
		clon.background = this.background;
		clon.clip = this.clip;
		clon.hints = this.hints;
		clon.transform = (AffineTransform)this.transform.clone();
		clon.flags = flags;

		return clon;
	}

	/**
	 * Clears the canvas reference, so any later drawing call on this instance fails with a
	 * NullPointerException.
	 */
	public void dispose() {
		canvas = null;
		font = null;
		color = null;
		background = null;
		paint = null;
		clip = null;
	}

	/**
	 * A non-default stroke is turned into its outline and filled. The default stroke lets the
	 * canvas stroke the path itself. setStroke maps null and any stroke equal to the default onto
	 * DEFAULT_STROKE, so an equal BasicStroke also takes the native branch.
	 */
	public void draw(Shape s) {
		if (stroke != DEFAULT_STROKE) {
			Shape ps = stroke.createStrokedShape(s);
			canvas.fillShape(ps, paint, 0, 0, transform);
		} else {
			canvas.strokeShape(s, paint, 0, 0, transform);
		}
	}

	public void drawArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		draw(new Arc2D.Double(x, y, width, height, startAngle, arcAngle,
				Arc2D.OPEN));
	}

	/**
	 * Text drawn this way becomes filled outlines, not PDF text.
	 */
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		canvas.fillShape(g.getOutline(x, y), paint, 0, 0, transform);
	}

	/**
	 * Filtering with a null destination makes the op create a new image, which is then drawn at
	 * (x, y).
	 */
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		drawImage(op.filter(img, null), x, y, null);
	}

	/**
	 * Swaps in transform·xform for one inner call so that the image is drawn at its own origin.
	 * Because of concatenate, xform acts first on image coordinates. The saved transform is
	 * restored afterwards.
	 */
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		AffineTransform tf = new AffineTransform(transform);
		tf.concatenate(xform);
		AffineTransform saved = transform;
		transform = tf;
		boolean res = drawImage(img, 0, 0, obs);
		transform = saved;
		return res;
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor,
			ImageObserver observer) {
		try {
			canvas.drawImage(img, x, y, bgcolor, transform, settings);
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
		return false;
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return drawImage(img, x, y, null, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			Color bgcolor, ImageObserver observer) {
		try {
			canvas.drawScaledImage(img, x, y, width, height, bgcolor, transform, settings);
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			ImageObserver observer) {
		return drawImage(img, x, y, width, height, null, observer);
	}

	/**
	 * Source and destination corners are inclusive. For sx1=10 and sx2=19, sw is 10, and the
	 * source region is first copied into a 10-pixel-wide ARGB image. That crop is then scaled to
	 * dx2-dx1+1 pixels at (dx1, dy1) under the current transform.
	 */
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, Color bgcolor,
			ImageObserver observer) {
		int sw = sx2 - sx1 + 1;
		int sh = sy2 - sy1 + 1;
		BufferedImage cropped = new BufferedImage(sw, sh,
				BufferedImage.TYPE_INT_ARGB);
		cropped.createGraphics().drawImage(img, 0, 0, sw - 1, sh - 1, sx1, sy1,
				sx2, sy2, bgcolor, observer);

		int width = dx2 - dx1 + 1;
		int height = dy2 - dy1 + 1;

		try {
			canvas.drawScaledImage(cropped, dx1, dy1, width, height, bgcolor, transform, settings);
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
		return true;
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null,
				observer);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Double(x1, y1, x2, y2));
	}

	public void drawOval(int x, int y, int width, int height) {
		draw(new Arc2D.Double(x, y, width, height, 0, 360, Arc2D.OPEN));
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	/**
	 * Draws nPoints-1 separate segments and nothing when nPoints is below 2. Each segment is its
	 * own shape, so no line joins are applied between them.
	 */
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		for (int i = 0; i < nPoints - 1; i++) {
			drawLine(xPoints[i], yPoints[i], xPoints[i + 1],
					yPoints[i + 1]);
		}
	}

	public void drawRect(int x, int y, int width, int height) {
		draw(new java.awt.Rectangle(x, y, width, height));
	}

	public void drawRenderableImage(RenderableImage img,
			AffineTransform xform) {
		BufferedImage image = new BufferedImage((int) img.getWidth(),
				(int) img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		image.createGraphics().drawImage(image, 0, 0, null);
		drawImage(image, 0, 0, null);
	}

	/**
	 * A RenderedImage that is not already an Image is copied into a BufferedImage with its own
	 * colour model. A null xform means the current transform is used alone.
	 */
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		Image image = null;
		if (img instanceof Image) {
			image = (Image) img;
		} else {
			WritableRaster raster = img.copyData(null);
			image = new BufferedImage(img.getColorModel(),
					raster, false, null);
		}

		AffineTransform saved = transform;
		if (xform != null) {
			AffineTransform tf = new AffineTransform(transform);
			tf.concatenate(xform);
			transform = tf;
		}
		drawImage(image, 0, 0, null);
		transform = saved;
	}

	public void drawRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Double(x, y, width, height, arcWidth,
				arcHeight));
	}

	/**
	 * A null string draws nothing.
	 */
	public void drawString(String str, float x, float y) {
		if (str == null) {
			return;
		}
		try {
			canvas.drawString(str, font, paint, x, y, transform);
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	/**
	 * Collects every character into one string, then walks runs in which the font, size, weight,
	 * posture and family attributes stay constant. Each run gets a font, is drawn at x, and x
	 * moves right by the run's width. The font is restored at the end. Offsets into the collected
	 * string subtract the begin index: with begin 5 and a run from 7 to 10, the substring is 2 to
	 * 5.
	 */
	public void drawString(AttributedCharacterIterator iterator, float x,
			float y) {
		String result = new String();
		char currentChar = iterator.first();
		while (currentChar != CharacterIterator.DONE) {
			result = new StringBuffer(String.valueOf(result))
					.append(String.valueOf(currentChar)).toString();
			currentChar = iterator.next();
		}
		iterator.first();
		Font saved = font;
		HashSet set = new HashSet();
		set.add(TextAttribute.FONT);
		set.add(TextAttribute.SIZE);
		set.add(TextAttribute.WEIGHT);
		set.add(TextAttribute.POSTURE);
		set.add(TextAttribute.FAMILY);
		do {
			int start = iterator.getRunStart(set);
			int limit = iterator.getRunLimit(set);
			Font f;
			if (iterator.getAttribute(TextAttribute.FONT) != null) {
				f = (Font)iterator.getAttribute(TextAttribute.FONT);
			} else {
				f = defaultFont;
				if (iterator.getAttribute(TextAttribute.FAMILY) != null) {
					String family = (String) iterator
							.getAttribute(TextAttribute.FAMILY);
					// Rebuilds the font from the family name, keeping the base style and the
					// integer size.
					f = new Font(family, f.getStyle(), f.getSize());
				}
				if (iterator.getAttribute(TextAttribute.SIZE) != null) {
					f = f.deriveFont(((Float) iterator
							.getAttribute(TextAttribute.SIZE)).floatValue());
				}
				if (iterator.getAttribute(TextAttribute.WEIGHT) != null) {
					Float weight = (Float) iterator
							.getAttribute(TextAttribute.WEIGHT);
					// Only these five weights set bold. deriveFont(int) replaces the style, so the
					// italic of the default base font is dropped unless the posture check below
					// adds it back.
					if (TextAttribute.WEIGHT_BOLD.equals(weight)
							|| TextAttribute.WEIGHT_DEMIBOLD.equals(weight)
							|| TextAttribute.WEIGHT_EXTRABOLD.equals(weight)
							|| TextAttribute.WEIGHT_HEAVY.equals(weight)
							|| TextAttribute.WEIGHT_ULTRABOLD.equals(weight)) {
						f = f.deriveFont(Font.BOLD);
					}
				}
				if (iterator.getAttribute(TextAttribute.POSTURE) != null) {
					if (TextAttribute.POSTURE_OBLIQUE.equals(iterator
							.getAttribute(TextAttribute.POSTURE))) {
						// OR-ing the style keeps any bold set just above.
						f = f.deriveFont(f.getStyle() | Font.ITALIC);
					}
				}
			}
			setFont(f);
			// Moves the iterator to the next run; the loop ends once the index reaches the end
			// index.
			iterator.setIndex(limit);

			String subString = result.substring(start - iterator.getBeginIndex(), limit - iterator.getBeginIndex());
			drawString(subString, x, y);
			// The width is measured with the run's font, which setFont has just made current.
			x += (float) getFontMetrics().stringWidth(subString);
		} while (iterator.getIndex() < iterator.getEndIndex());

		setFont(saved);
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	public void fill(Shape s) {
		canvas.fillShape(s, paint, 0, 0, transform);
	}

	public void fillArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		Arc2D.Double arc = new Arc2D.Double(x, y, width, height, startAngle,
				arcAngle, Arc2D.PIE);
		canvas.fillShape(arc, paint, 0, 0, transform);
	}

	public void fillOval(int x, int y, int width, int height) {
		Arc2D.Double oval = new Arc2D.Double(x, y, width, height, 0, 360,
				Arc2D.OPEN);
		canvas.fillShape(oval, paint, 0, 0, transform);
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		Polygon pol = new Polygon(xPoints, yPoints, nPoints);
		canvas.fillShape(pol, paint, 0, 0, transform);
	}

	public void fillRect(int x, int y, int width, int height) {
		Rectangle2D.Double rect = new Rectangle2D.Double(x, y, width, height);
		canvas.fillShape(rect, paint, 0, 0, transform);
	}

	public void fillRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		RoundRectangle2D.Double rect = new RoundRectangle2D.Double(x, y, width,
				height, arcWidth, arcHeight);
		canvas.fillShape(rect, paint, 0, 0, transform);
	}

	public void finalize() {
	}

	public Color getBackground() {
		return background;
	}

	/**
	 * Maps the device-space clip back into user space. A singular transform, such as one after
	 * scale(0, 0), raises a RuntimeException.
	 */
	public Shape getClip() {
		try {
			return clip.createTransformedArea(transform.createInverse());
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException("Error");
		}
	}

	public Rectangle getClipBounds() {
		try {
			return clip.createTransformedArea(transform.createInverse()).getBounds();
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException("Error");
		}
	}

	public Color getColor() {
		return this.color;
	}

	public Composite getComposite() {
		return state.getComposite();
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDefaultConfiguration();
	}

	public Font getFont() {
		return font;
	}

	/**
	 * PdfFont instances supply their own metrics. Any other font is measured with a render context
	 * built from the current transform, with antialiasing and fractional metrics turned on.
	 */
	public FontMetrics getFontMetrics(Font f) {
		if (f instanceof PdfFont) {
			return ((PdfFont) f).getFontMetrics();
		}
		return new PdfFontMetrics(f, new FontRenderContext(transform, true, true));
	}

	public FontRenderContext getFontRenderContext() {
		return new FontRenderContext(transform, true, true);
	}

	public Paint getPaint() {
		return paint;
	}

	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return hints.get(hintKey);
	}

	public RenderingHints getRenderingHints() {
		return hints;
	}

	public Stroke getStroke() {
		return this.stroke;
	}

	public AffineTransform getTransform() {
		return (AffineTransform) transform.clone();
	}

	/**
	 * Tests only whether the shape's interior meets the rectangle; onStroke, the stroke and the
	 * transform are not consulted.
	 */
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		return s.intersects(new Rectangle2D.Double(rect.getX(), rect.getY(),
				rect.getWidth(), rect.getHeight()));
	}

	/**
	 * Concatenation applies the rotation to user coordinates before the existing transform; the
	 * same holds for scale, shear, translate and transform below.
	 */
	public void rotate(double theta) {
		AffineTransform tf = new AffineTransform();
		tf.setToRotation(theta);
		transform.concatenate(tf);
	}

	public void rotate(double theta, double x, double y) {
		AffineTransform tf = new AffineTransform();
		tf.setToRotation(theta, x, y);
		transform.concatenate(tf);
	}

	public void scale(double sx, double sy) {
		AffineTransform tf = new AffineTransform();
		tf.setToScale(sx, sy);
		transform.concatenate(tf);
	}

	public void setBackground(Color color) {
		this.background = color;
	}

	/**
	 * Replaces the clip instead of intersecting it; the rectangle is mapped into device space
	 * first.
	 */
	public void setClip(int x, int y, int width, int height) {
		Area newClip = new Area(new java.awt.geom.Rectangle2D.Double(x, y,
				width, height));
		newClip = newClip.createTransformedArea(transform);
		applyClip(newClip);
		clip = newClip;
	}

	private void applyClip(Area clip) {
		try {
			canvas.setClip(clip);
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}

	}

	/**
	 * A null shape resets the clip to the canvas crop box, which is also run through the current
	 * transform.
	 */
	public void setClip(Shape s) {
		if (s == null) {
			s = new Area(canvas.getCropBox());
		}
		Area newClip = new Area(s);
		newClip = newClip.createTransformedArea(transform);
		applyClip(newClip);
		clip = newClip;
	}

	/**
	 * Also sets the paint, because drawing calls use the paint, not the colour.
	 */
	public void setColor(Color col) {
		color = col;
		paint = col;
	}

	public void setComposite(Composite comp) {
		state.setComposite(comp);
	}

	/**
	 * A null font falls back to ITALIC_FONT, so getFont never returns null after this call.
	 */
	public void setFont(Font f) {
		this.font = f;
		if (this.font == null) {
			this.font = ITALIC_FONT;
		}
	}

	/**
	 * A paint that is not a Color leaves getColor returning the last colour set.
	 */
	public void setPaint(Paint pnt) {
		paint = pnt;
		if (paint instanceof Color) {
			color = (Color) pnt;
		}
	}

	public void setPaintMode() {
	}

	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		hints.put(hintKey, hintValue);
	}

	/**
	 * Clears the existing hints first, so keys missing from the new map are removed.
	 */
	public void setRenderingHints(Map hints) {
		this.hints.clear();
		this.hints.putAll(hints);
	}

	/**
	 * Normalises null and strokes equal to the default onto the shared instance, which is what
	 * draw() tests for.
	 */
	public void setStroke(Stroke s) {
		if (s == null || s.equals(DEFAULT_STROKE)) {
			stroke = DEFAULT_STROKE;
		} else {
			stroke = s;
		}
	}

	/**
	 * Copies the argument, so later changes by the caller do not affect this graphics.
	 */
	public void setTransform(AffineTransform newTransform) {
		this.transform = new AffineTransform(newTransform);
	}

	public void setXORMode(Color col) {}

	public void shear(double shx, double shy) {
		AffineTransform tf = new AffineTransform();
		tf.setToShear(shx, shy);
		transform.concatenate(tf);
	}

	public void transform(AffineTransform tx) {
		transform.concatenate(tx);
	}

	public void translate(double tx, double ty) {
		// Matrix with scale 1 and no shear, moving user coordinates by (tx, ty).
		AffineTransform tf = new AffineTransform(1, 0, 0, 1, tx, ty);
		transform.concatenate(tf);
	}

	public void translate(int x, int y) {
		translate((double) x, (double) y);
	}

	public RenderSettings getSettings() {
		return settings;
	}

	public void setSettings(RenderSettings settings) {
		this.settings = settings;
	}

	/**
	 * Stored in the shared GraphicsState, so the mode is seen by every graphics object made by
	 * create from this one.
	 */
	public void setRenderMode(int mode) {
		state.setRenderMode(mode);
	}

	public int getRenderMode() {
		return state.getRenderMode();
	}
	
	public PdfPage getPage() {
		return canvas.getPage();
	}
}
