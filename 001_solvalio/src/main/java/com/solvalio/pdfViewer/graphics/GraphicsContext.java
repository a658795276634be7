/*
 * Paints PDF page content on a Graphics2D while holding the parts of the PDF graphics state that
 * Graphics2D lacks. Every fill, stroke, glyph run and image goes through the private paint method.
 * It sets the fill or stroke paint and a composite for opacity and blend mode, and under a soft
 * mask it paints to an offscreen layer first. Clipping takes two steps: addClip gathers outlines
 * in device space, then applyClip or discardClip ends the gathering. save and restore keep a stack
 * of paints, opacities, blend mode, soft mask and clip; restore brings back the clip but keeps the
 * current transform.
 */
package com.solvalio.pdfViewer.graphics;

import com.solvalio.pdf.graphics.BlendModes;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Stack;

/**
 * The Java graphics that page content is painted on, with the painting calls that operators, fonts
 * and images make. It keeps the parts of the PDF graphics state that Graphics2D has no place for:
 * separate fill and stroke paints and opacities, and the clip outlines collected until they take
 * effect. Callers may change the graphics' transform directly and must put it back.
 */
public class GraphicsContext {
	public Graphics2D graphics;

	private Paint fillPaint = Color.BLACK;
	private Paint strokePaint = Color.BLACK;
	private float fillAlpha = 1f;
	private float strokeAlpha = 1f;
	private String blendMode = "Normal";
	private MaskSource softMask;
	/**
	 * Maps the mask group's space to user space; paint appends it to the current transform to
	 * reach device pixels, so it must be set together with softMask.
	 */
	private AffineTransform softMaskTransform;
	/**
	 * Clip outlines collected in device space (the graphics' space when made), or null.
	 */
	private Area pendingClip;
	/**
	 * Each entry is an Object[] of nine values whose order restore reads back by index: fill
	 * paint, stroke paint, fill opacity, stroke opacity, clip, transform, blend mode, soft mask
	 * and mask transform.
	 */
	private Stack saved = new Stack();
	/**
	 * Tags of the open marked content sections, innermost last.
	 */
	private Stack markedContent = new Stack();

	public GraphicsContext(Graphics2D graphics) {
		this.graphics = graphics;
	}

	/**
	 * A soft mask: the opacity it gives each pixel of a device area.
	 */
	public interface MaskSource {
		/**
		 * One byte of opacity a pixel of the area, row by row.
		 * 
		 * @param groupToDevice maps the mask's own space to device pixels
		 */
		byte[] getMask(Rectangle area, AffineTransform groupToDevice);
	}

	/**
	 * What one painting call paints on the graphics given to it.
	 */
	private interface Painting {
		void paint(Graphics2D g);
	}

	/**
	 * Paints with the fill or stroke paint, opacity and blend mode. Under a soft mask the painting
	 * goes to a layer the size of the clip whose opacity the mask multiplies, and the layer is then
	 * laid over the graphics.
	 */
	private void paint(boolean fill, Painting painting) {
		Paint p = graphics.getPaint();
		Composite c = graphics.getComposite();
		// The composite is set before either branch, so the masked layer drawn onto graphics also
		// gets the opacity and blend mode; the finally block puts paint and composite back even if
		// painting fails.
		graphics.setComposite(composite(c, fill ? fillAlpha : strokeAlpha));
		try {
			Shape clip = graphics.getClip();
			// Without a clip there is no bounded area for a layer, so the mask is not applied and
			// the painting goes straight to the graphics.
			if (softMask == null || clip == null) {
				graphics.setPaint(fill ? fillPaint : strokePaint);
				painting.paint(graphics);
				return;
			}
			AffineTransform t = graphics.getTransform();
			// The layer covers the clip's device bounds: a clip that transforms to x 10..110 and y
			// 20..70 gives a 100 by 50 layer at (10, 20).
			Rectangle area = t.createTransformedShape(clip).getBounds();
			if (area.isEmpty())
				return;
			BufferedImage layer = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D lg = layer.createGraphics();
			lg.setRenderingHints(graphics.getRenderingHints());
			AffineTransform lt = AffineTransform.getTranslateInstance(-area.x, -area.y);
			lt.concatenate(t);
			lg.setTransform(lt);
			lg.setClip(clip);
			lg.setPaint(fill ? fillPaint : strokePaint);
			lg.setStroke(graphics.getStroke());
			lg.setFont(graphics.getFont());
			painting.paint(lg);
			lg.dispose();
			AffineTransform groupToDevice = new AffineTransform(t);
			groupToDevice.concatenate(softMaskTransform);
			byte[] mask = softMask.getMask(area, groupToDevice);
			WritableRaster alpha = layer.getAlphaRaster();
			int[] row = new int[area.width];
			for (int y = 0; y < area.height; y++) {
				alpha.getSamples(0, y, area.width, 1, 0, row);
				for (int x = 0; x < area.width; x++)
					row[x] = row[x] * (mask[y * area.width + x] & 0xff) / 255;
				alpha.setSamples(0, y, area.width, 1, 0, row);
			}
			// The layer is already in device pixels, so it is drawn under the identity transform
			// at the area's origin before the user transform is restored.
			graphics.setTransform(new AffineTransform());
			graphics.drawImage(layer, area.x, area.y, null);
			graphics.setTransform(t);
		} finally {
			graphics.setPaint(p);
			graphics.setComposite(c);
		}
	}

	/**
	 * Fills the glyphs with the fill paint.
	 */
	public void fillGlyphs(final GlyphVector glyphs, final float x, final float y) {
		paint(true, g -> g.drawGlyphVector(glyphs, x, y));
	}

	/**
	 * Fills the shape with the fill paint, using the shape's winding rule.
	 */
	public void fill(final Shape shape) {
		paint(true, g -> g.fill(shape));
	}

	/**
	 * Strokes the shape with the graphics' current stroke and the stroke paint.
	 */
	public void stroke(final Shape shape) {
		paint(false, g -> g.draw(shape));
	}

	/**
	 * Sets the soft mask of later painting, or none (null).
	 * 
	 * @param groupTransform maps the mask group's space to the graphics' user space
	 */
	public void setSoftMask(MaskSource mask, AffineTransform groupTransform) {
		softMask = mask;
		softMaskTransform = groupTransform;
	}

	/**
	 * The composite to paint with: the blend mode at the given opacity, times the opacity the
	 * graphics already has.
	 */
	private Composite composite(Composite current, float alpha) {
		if (alpha >= 1f && (!BlendModes.isSupported(blendMode) || blendMode.equals("Normal") || blendMode.equals("Compatible")))
			return current;
		float base = current instanceof AlphaComposite ? ((AlphaComposite) current).getAlpha() : 1f;
		// Opacities multiply: fill opacity 0.5 on a graphics whose AlphaComposite has 0.8 paints
		// at 0.4. The given opacity is clamped to 0..1 first, and a composite that is not an
		// AlphaComposite counts as 1.
		return BlendModes.getComposite(blendMode, Math.max(0f, Math.min(1f, alpha)) * base);
	}

	/**
	 * Sets the fill (or stroke) paint and its opacity and blend mode on a graphics made from this
	 * one, for painting that goes through it.
	 */
	public void applyPaint(Graphics2D g, boolean fill) {
		g.setPaint(fill ? fillPaint : strokePaint);
		g.setComposite(composite(g.getComposite(), fill ? fillAlpha : strokeAlpha));
	}

	/**
	 * Adds the shape, given in the graphics' current user space, to the clip outlines collected
	 * so far; applyClip makes them clip. Text in a clipping render mode adds each glyph run.
	 */
	public void addClip(Shape shape) {
		// Transforming now fixes the outline in device space, so transform changes made before
		// applyClip do not move it; overlapping outlines are united.
		Area a = new Area(graphics.getTransform().createTransformedShape(shape));
		if (pendingClip == null)
			pendingClip = a;
		else
			pendingClip.add(a);
	}

	/**
	 * Intersects the clip with the outlines collected by addClip, and starts a new collection.
	 * With nothing collected, nothing can be painted until the clip is restored.
	 */
	public void applyClip() {
		Area clip = pendingClip != null ? pendingClip : new Area();
		pendingClip = null;
		AffineTransform at = graphics.getTransform();
		// The collected area is in device space, so the clip is applied under the identity
		// transform.
		graphics.setTransform(new AffineTransform());
		graphics.clip(clip);
		graphics.setTransform(at);
	}

	/**
	 * Drops the outlines collected by addClip without clipping.
	 */
	public void discardClip() {
		pendingClip = null;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public void setFillPaint(Paint paint) {
		fillPaint = paint;
	}

	public void setStrokePaint(Paint paint) {
		strokePaint = paint;
	}

	public void setFillAlpha(float alpha) {
		fillAlpha = alpha;
	}

	public void setStrokeAlpha(float alpha) {
		strokeAlpha = alpha;
	}

	/**
	 * The PDF name of the blend mode of later painting; modes that cannot be painted paint as
	 * Normal.
	 */
	public void setBlendMode(String mode) {
		// A PDF name such as /Multiply is stored as Multiply; names without the slash, and null,
		// are kept as given.
		blendMode = mode != null && mode.startsWith("/") ? mode.substring(1) : mode;
	}

	/**
	 * Saves the paints, opacities and clip, as the q operator does.
	 */
	public void save() {
		saved.push(new Object[] { fillPaint, strokePaint, Float.valueOf(fillAlpha), Float.valueOf(strokeAlpha), graphics.getClip(),
				graphics.getTransform(), blendMode, softMask, softMaskTransform });
	}

	/**
	 * Goes back to what the matching save kept; without one, nothing changes.
	 */
	public void restore() {
		if (saved.isEmpty())
			return;
		Object[] s = (Object[]) saved.pop();
		fillPaint = (Paint) s[0];
		strokePaint = (Paint) s[1];
		fillAlpha = ((Float) s[2]).floatValue();
		strokeAlpha = ((Float) s[3]).floatValue();
		blendMode = (String) s[6];
		softMask = (MaskSource) s[7];
		softMaskTransform = (AffineTransform) s[8];
		// the clip was saved in the user space of the transform saved with it
		AffineTransform at = graphics.getTransform();
		graphics.setTransform((AffineTransform) s[5]);
		graphics.setClip((Shape) s[4]);
		graphics.setTransform(at);
	}

	public void beginMarkedContent(String tag) {
		markedContent.push(tag);
	}

	/**
	 * Closes the innermost section; an EMC without a section is ignored.
	 */
	public void endMarkedContent() {
		if (!markedContent.isEmpty())
			markedContent.pop();
	}

	/**
	 * Draws the image into the unit square of image space, as the PDF image operator does: the
	 * first row of the image at the top (y = 1). imageTransform maps image space to the graphics'
	 * user space (for a page image, the current transformation matrix).
	 */
	public void drawImage(final BufferedImage image, AffineTransform imageTransform) {
		final AffineTransform at = new AffineTransform(imageTransform);
		at.translate(0, 1);
		// Pixel (0, 0) maps to (0, 1) and pixel (w, h) maps to (1, 0). For a 100 by 50 image,
		// pixel (100, 50) goes to (100/100, 1 - 50/50) = (1, 0), which flips the rows.
		at.scale(1.0 / image.getWidth(), -1.0 / image.getHeight());
		paint(true, g -> g.drawImage(image, at, null));
	}
}
