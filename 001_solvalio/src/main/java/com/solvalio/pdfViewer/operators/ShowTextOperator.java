/*
 * Captures a string at parse time as characters, a copy of the text style, the text transform at
 * the current position and the state's stroke, then advances the live text position. drawText,
 * shared with ShowTextArrayOperator, paints on a copy of the graphics with the stroke converted
 * into glyph space. It sends Type 3 glyphs to PagePainter and adds any clip outline to the
 * context.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.content.render.PagePainter;
import com.solvalio.pdf.render.RenderContext;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.pdfViewer.resources.GraphicsState;
import com.solvalio.pdfViewer.resources.TextStyle;
import com.solvalio.util.DebugLog;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

/**
 * Tj, ' and ": a string in the font, text style and position of the state it was parsed in. Made,
 * it moves the state's text position past the string, so the next string starts there.
 */
public class ShowTextOperator extends Operator {
	private char[] chars;
	private TextStyle style;
	private AffineTransform textTransform;
	private Stroke stroke;

	public ShowTextOperator(byte[] text, GraphicsState state, VisibilityGroup optionalContent) {
		this.optionalContent = optionalContent;
		// Without & 0xff, byte -1 would become char 65535; with it, 255.
		chars = toChars(text);
		style = (TextStyle) state.getTextState().clone();
		textTransform = textTransform(style);
		stroke = state.createStroke();
		// The transform is computed before the live state advances, so the string is placed where
		// it starts.
		advance(state.getTextState(), chars);
	}

	static char[] toChars(byte[] text) {
		char[] chars = new char[text.length];
		for (int i = 0; i < text.length; i++)
			chars[i] = (char) (text[i] & 0xff);
		return chars;
	}

	/**
	 * Device space of the glyphs: the text matrix (which includes the transform of the page) at
	 * the text position, with horizontal scaling and rise.
	 */
	static AffineTransform textTransform(TextStyle style) {
		AffineTransform at = new AffineTransform(style.getTextMatrix());
		at.translate(style.textX, style.textY);
		// The translation comes first, so textX and textY are not multiplied by the horizontal
		// scale; glyphs drawn after it are stretched by it and raised by the rise.
		at.concatenate(new AffineTransform(style.getHorizontalScale(), 0, 0, 1, 0, style.getRise()));
		return at;
	}

	/**
	 * Moves the text position past the string in the style's font.
	 */
	static void advance(TextStyle style, char[] chars) {
		FontBase font = style.getFont();
		if (font == null)
			return;
		double width = font.measureChars(chars, style);
		if (font.isVertical())
			style.textY -= width;
		else
			style.textX += width;
	}

	public void draw(GraphicsContext gc) {
		if (!isVisible() || style.getFont() == null)
			return;
		drawText(gc, chars, style, textTransform, stroke);
	}

	/**
	 * Fills and strokes the string as the render mode says; in a clipping mode its outline is
	 * collected for the clip that ET sets.
	 */
	static void drawText(GraphicsContext gc, char[] chars, TextStyle style, AffineTransform textTransform, Stroke stroke) {
		if (!style.isFill() && !style.isStroke() && !style.isClip())
			return;
		// Working on a copy keeps the text transform and paint out of gc.graphics; the copy is
		// disposed in finally.
		Graphics2D g = (Graphics2D) gc.graphics.create();
		try {
			g.transform(textTransform);
			// The flag is false only for stroke-only modes; clip-only text counts as fill.
			gc.applyPaint(g, style.isFill() || !style.isStroke());
			RenderContext rc = new RenderContext(g, style);
			// Type 3 glyphs are content streams of their own: d1 glyphs take the fill paint
			Paint fill = gc.getFillPaint();
			rc.setGlyphPainter((procedure, fontResources, glyphGraphics) -> PagePainter.paintType3Glyph(procedure, fontResources, glyphGraphics, fill,
					(title, message, page) -> DebugLog.warn(title + ": " + message), 0));
			style.getFont().drawText(chars, rc, textStroke(stroke, textTransform), textTransform);
			Area clip = rc.takeTextClip();
			if (clip != null) {
				// the outlines are in device space
				AffineTransform at = gc.graphics.getTransform();
				// The identity transform stops the device-space outline from being transformed
				// twice; the previous transform is put back afterwards.
				gc.graphics.setTransform(new AffineTransform());
				gc.addClip(clip);
				gc.graphics.setTransform(at);
			}
		} finally {
			g.dispose();
		}
	}

	/**
	 * The device-space stroke of the state, measured in the glyphs' space instead.
	 */
	private static Stroke textStroke(Stroke stroke, AffineTransform textTransform) {
		if (!(stroke instanceof BasicStroke))
			return stroke;
		BasicStroke bs = (BasicStroke) stroke;
		// The square root of the determinant is the mean scale: a text transform scaling 12 in
		// both directions has determinant 144, so a 2-unit line becomes 2/12.
		double scale = Math.sqrt(Math.abs(textTransform.getDeterminant()));
		// A degenerate transform would divide by zero, so the stroke is kept as is.
		if (scale == 0)
			return bs;
		float[] dash = bs.getDashArray();
		if (dash != null) {
			dash = dash.clone();
			for (int i = 0; i < dash.length; i++)
				dash[i] /= scale;
		}
		return new BasicStroke((float) (bs.getLineWidth() / scale), bs.getEndCap(), bs.getLineJoin(), bs.getMiterLimit(), dash,
				(float) (bs.getDashPhase() / scale));
	}
}
