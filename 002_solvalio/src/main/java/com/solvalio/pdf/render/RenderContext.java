/*
 * Bundles the graphics and text state that font code draws through. drawGlyphs and strokeShape
 * paint at once, while clipShape only collects device-space outlines until takeTextClip returns
 * them as an Area and resets them. The glyph painter used for glyph procedures stays null until
 * setGlyphPainter is called.
 */
package com.solvalio.pdf.render;

import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;

/**
 * Where fonts draw their glyphs: the graphics (its transform set to the text space of the glyphs
 * by the caller, its paint and stroke to the current colours) and the text state. Glyphs of a
 * clipping render mode are collected as the text clip, for the painter to apply at the end of the
 * text object.
 */
public class RenderContext {
	/**
	 * Public and reassignable; each call uses whatever transform this graphics has at that moment.
	 */
	public Graphics2D graphics;

	private final State state;
	private GeneralPath textClip;
	private GlyphProcedurePainter glyphPainter;

	/**
	 * Runs the glyph procedures of Type 3 fonts: the content stream of one glyph, with the
	 * resources of its font (or of the page when the font has none), on the graphics, whose
	 * transform is set to the glyph space of the glyph.
	 */
	public interface GlyphProcedurePainter {
		void paintGlyph(PDFStream glyphProcedure, PdfDictionary resources, Graphics2D graphics);
	}

	/**
	 * The state the fonts read while drawing: the text state.
	 */
	public static class State {
		public LayoutContext textState;

		public State(LayoutContext textState) {
			this.textState = textState;
		}
	}

	public RenderContext(Graphics2D graphics, LayoutContext textState) {
		this.graphics = graphics;
		this.state = new State(textState);
	}

	public GlyphProcedurePainter getGlyphPainter() {
		return glyphPainter;
	}

	public void setGlyphPainter(GlyphProcedurePainter glyphPainter) {
		this.glyphPainter = glyphPainter;
	}

	public State getState() {
		return state;
	}

	/**
	 * Fills the glyphs with the current paint at (x, y) of the current transform.
	 */
	public void drawGlyphs(GlyphVector glyphs, float x, float y) {
		graphics.drawGlyphVector(glyphs, x, y);
	}

	/**
	 * Strokes a shape given in the current transform with the current stroke and paint.
	 */
	public void strokeShape(Shape shape) {
		graphics.draw(shape);
	}

	/**
	 * Adds a shape given in the current transform to the text clip, in device space.
	 */
	public void clipShape(Shape shape) {
		// Converted at once because the transform may change before the clip is taken; in device
		// space the collected outlines stay in place.
		Shape device = graphics.getTransform().createTransformedShape(shape);
		if (textClip == null)
			textClip = new GeneralPath();
		// Appended unconnected, so each glyph stays a separate subpath.
		textClip.append(device, false);
	}

	/**
	 * The glyphs collected for clipping, in device space, or null when none was; taking it clears
	 * it.
	 */
	public Area takeTextClip() {
		if (textClip == null)
			return null;
		// The Area resolves the path with its winding rule, nonzero by default; clearing textClip
		// makes the next call return null until more glyphs are clipped.
		Area clip = new Area(textClip);
		textClip = null;
		return clip;
	}
}
