/*
 * Measures, paints, hit-tests and line-breaks styled text for a Swing GlyphView whose text is
 * split into font runs, each of which may use a different font source. Every public entry point
 * first calls loadMetrics, which stores the view's font metrics in the shared metrics field; the
 * measuring and breaking helpers then read that field. paint walks the FontRuns of the view's
 * DocumentGlyphView and hands each covered slice to paintRun. paintRun draws either with an AWT
 * Font or with glyphs built from a PDF-side font through a GraphicsWrapper. Comb fields, detected
 * from a TextFieldContext, put each character in its own fixed-width cell.
 */
package com.solvalio.pdf.annotations.appearance;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabExpander;
import javax.swing.text.View;

import com.solvalio.pdf.font.opentype.OpenTypeFont;
import com.solvalio.pdf.content.ColorOperator;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.content.RenderHints;
import com.solvalio.pdf.render.stroke.StrokeFactory;
import com.solvalio.pdf.font.DocumentGlyphView;
import com.solvalio.pdf.font.EmbeddedFont;
import com.solvalio.pdf.richtext.fonts.FontMetricsWrapper;
import com.solvalio.pdf.richtext.fonts.FontRun;
import com.solvalio.pdf.font.FontRef;
import com.solvalio.pdf.font.PdfFontFactory;
import com.solvalio.pdfViewer.text.FontMetricsSource;
import com.solvalio.pdfViewer.fonts.GlyphContent;
import com.solvalio.pdfViewer.font.StandardFont;
import com.solvalio.pdfViewer.fonts.TextGlyphs;
import com.solvalio.pdfViewer.fonts.TextGlyphs.GlyphList;
import com.solvalio.pdfViewer.fonts.TextGlyphs.GlyphPosition;
import com.solvalio.pdfViewer.fonts.encoding.FontEncoding;

/**
 * Glyph painter whose layout results come from per-character width sums, with tab stops, optional
 * justification data and comb cells applied along the way.
 */
public class XfaRtGlyphPainter extends GlyphView.GlyphPainter {
	/**
	 * One 1x1 image graphics shared by every instance, used only as the render context for
	 * getStringBounds measurements. Fractional metrics are on, so widths are not rounded to whole
	 * pixels.
	 */
	static Graphics2D scratchGraphics;
	static Font cachedFont;
	static boolean initialized;

	/**
	 * Every width, font size and comb cell size in this painter is multiplied by this value.
	 * Returning 1 makes all of those multiplications leave the values unchanged.
	 */
	double getScale(View v) {
		return 1;
	}

	static {
		// Runs once, before any measurement, so scratchGraphics is never null when the measuring
		// loops use it.
		scratchGraphics = (Graphics2D) new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
		scratchGraphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		cachedFont = null;
		initialized = true;
	}

	/**
	 * These alignment codes match the values returned by StyleConstants.getAlignment; only CENTER
	 * is compared, in the comb layout code.
	 */
	static final int LEFT = 0;
	static final int CENTER = 1;
	static final int RIGHT = 2;
	static final int JUSTIFIED = 3;
	/**
	 * Overwritten by every loadMetrics call and read by the measuring, breaking and drawing
	 * helpers, so one of those calls must come before any of them.
	 */
	FontMetrics metrics;

	/**
	 * Retrieve the metrics for the current view.
	 * 
	 * @param v
	 *            the view
	 */
	void loadMetrics(GlyphView v) {
		// The view's document must be a RichFontDocument; any other document makes this cast
		// throw. paint later casts the font of these metrics to DocumentGlyphView, and the getters
		// cast the metrics themselves to FontMetricsWrapper.
		metrics = ((RichFontDocument) v.getDocument()).createView(v).getFontMetrics();
	}

	/**
	 * Fetch the height of the glyphs in pixels, taken from the scaled line
	 * metrics of the current font.
	 */
	public float getHeight(GlyphView v) {
		loadMetrics(v);
		// Line metrics come straight from the wrapper without a sample string; the height is then
		// multiplied by the view scale.
		LineMetrics lm = ((FontMetricsWrapper) metrics).getLineMetrics(null, null);
		return (float) getScale(v) * lm.getHeight();
	}

	/**
	 * Fetch the ascent of the glyphs in pixels. This can be thought of as the
	 * distance above the baseline that this view should be responsible for
	 * rendering.
	 */
	public float getAscent(GlyphView v) {
		loadMetrics(v);
		LineMetrics lm = ((FontMetricsWrapper) metrics).getLineMetrics(null, null);
		return (float) getScale(v) * lm.getAscent();
	}

	/**
	 * Fetch the descent of the glyphs in pixels. This can be thought of as the
	 * distance below the baseline that this view should be responsible for
	 * rendering.
	 */
	public float getDescent(GlyphView v) {
		loadMetrics(v);
		LineMetrics lm = ((FontMetricsWrapper) metrics).getLineMetrics(null, null);
		return (float) getScale(v) * lm.getDescent();
	}

	/**
	 * Paints the glyphs, run by run, each run with its own font.
	 */
	public void paint(GlyphView v, Graphics g, Shape alloc, int p0, int p1) {
		loadMetrics(v);
		Graphics2D g2d = (Graphics2D) g;

		TextSegmentView segmentView = (TextSegmentView) v;
		TabExpander expander = v.getTabExpander();
		Rectangle bounds = (alloc instanceof Rectangle) ? (Rectangle) alloc : alloc.getBounds();
		assert bounds.getY() >= 0;
		// Painting begins at the left edge of the allocation, before the prefix below moves it.
		float x = bounds.x;

		// Skip any text before our start offset
		int startOffset = v.getStartOffset();
		// Null here, so every measuring call in this method runs without justification.
		int[] justificationData = getSpacingData(v);
		// When the painted range starts after the view start, the text in between is measured so
		// drawing starts at the right X. For example, with a view start of 10 and p0 of 13, the
		// width of three characters is added.
		if (startOffset != p0) {
			Segment prefix = segmentView.getText(startOffset, p0);
			x += measureText(v, prefix, metrics, x, expander, startOffset, justificationData);
		}

		// Baseline position: the allocation's top plus the font ascent.
		float y = (float) bounds.getY() + metrics.getAscent();

		// Get text
		Segment text = segmentView.getText(p0, p1);
		String line = text.toString();
		// The segment goes back to the cache once it has been turned into a String, so only the
		// String is used from here on.
		SegmentCache.release(text);

		// Carriage returns and line feeds are removed before drawing, and a range made only of
		// them paints nothing. lineEnd is derived from the stripped length, so offsets past a line
		// break are shifted by the removed characters.
		String stripped = line.replace("\r", "").replace("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (stripped.isEmpty())
			return;

		DocumentGlyphView backgroundView = (DocumentGlyphView) metrics.getFont();

		AttributeSet attributes = ((StyledDocument) v.getDocument()).getCharacterElement(p0).getAttributes();
		double scale = getScale(v);

		// runOffset tracks the model offset where each run begins, starting at the view start and
		// advancing by each run's text length.
		int runOffset = v.getStartOffset();
		int lineOffset = p0;
		int lineEnd = p0 + stripped.length();

		Iterator<FontRun> runIt = backgroundView.getFontRuns().iterator();
		// Stops when the runs are exhausted or the painted range is fully covered.
		while (runIt.hasNext() && lineOffset < p1) {
			FontRun run = runIt.next();
			int runEnd = runOffset + run.getText().length();
			// A run is painted only when the next unpainted offset falls inside it and it has a
			// font source. A run without a source leaves lineOffset unchanged, so no later run
			// matches after it.
			if (lineOffset >= runOffset && lineOffset < runEnd && run.getSource() != null) {
				// Worked example: view start 0, runs "Hello" and " world", p0 3, p1 9. stripped is
				// "lo wor", and the first run covers 0..5, so end is 5 and "lo" is painted. The
				// second run covers 5..11 and end is min(11, 9), so " wor" is painted.
				int end = Math.min(runEnd, lineEnd);
				String runString = stripped.substring(lineOffset - p0, end - p0);
				// paintRun returns the X where the next run continues.
				x = paintRun(v, g2d, run.getSource(), runString, attributes, scale, x, y, expander, runOffset,
						justificationData);
				lineOffset = end;
			}
			runOffset = runEnd;
		}
	}

	/**
	 * Draws one run in the font its source describes and returns the X after it. The caller's
	 * rendering hints, colour and transform are put back before returning; the font set on g2d is
	 * not.
	 */
	private float paintRun(View v, Graphics2D g2d, FontRef fontSource, String runString, AttributeSet attributes,
			double scale, float x, float y, TabExpander expander, int runOffset, int[] justificationData) {
		// The point size comes from the character style, times the view scale.
		float size = StyleHelper.getFontSize(attributes) * (float) scale;
		Color fontColor = StyleConstants.getForeground(attributes);
		// Color(int) ignores the alpha bits of getRGB, so runs are always drawn fully opaque in
		// the foreground's RGB.
		Color bottomColor = new Color(fontColor.getRGB());
		float result = x;
		if (fontSource.isLocal()) {
			// The local font file is loaded by the document and derived at the run's size.
			Font f = ((RichFontDocument) v.getDocument()).loadFontFile(fontSource.getLocalFile()).deriveFont(size);
			RenderingHints prevRenderingHints = g2d.getRenderingHints();
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			Color oldColor = g2d.getColor();
			g2d.setColor(bottomColor);
			g2d.setFont(f);
			// Comb branch: characters are drawn one per cell. Its return value is not kept, so
			// result stays at the starting X.
			if (isCombField(v)) {
				drawText(runString, x, y, f, v, result, runOffset, justificationData, expander, g2d);
			} else {
				// The general drawText draws the run and returns the X after it, which becomes
				// this run's result.
				result = drawText(v, new Segment(runString.toCharArray(), 0, runString.length()), x, y, g2d, expander,
						runOffset, justificationData);
			}
			g2d.setColor(oldColor);
			g2d.setRenderingHints(prevRenderingHints);
		} else if (fontSource.isResource()) {
			// A resource font is identified by its name and its index, wrapped in an OpenTypeFont
			// for the document to load.
			Font f = ((RichFontDocument) v.getDocument())
					.loadResourceFont(
							new OpenTypeFont(fontSource.getResName(), fontSource.getResIndex()))
					.deriveFont(size);
			RenderingHints prevRenderingHints = g2d.getRenderingHints();
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			Color oldColor = g2d.getColor();
			g2d.setColor(bottomColor);
			g2d.setFont(f);
			if (isCombField(v)) {
				drawText(runString, x, y, f, v, result, runOffset, justificationData, expander, g2d);
			} else {
				result = drawText(v, new Segment(runString.toCharArray(), 0, runString.length()), x, y, g2d, expander,
						runOffset, justificationData);
			}
			g2d.setColor(oldColor);
			g2d.setRenderingHints(prevRenderingHints);

		} else if (fontSource.isDocFont()) {
			// Write with doc font
			EmbeddedFont fontRef = fontSource.getDocFont();
			FontMetricsSource fontBg = null;
			try {
				// The embedded font is built at the run's size; if that throws, a message is
				// printed and 0 is returned without drawing.
				fontBg = fontRef.getFont(size);
			} catch (Exception e) {
				System.out.println("ERROR - Couldn't get PDFFont from FontRef..."); //$NON-NLS-1$
				return 0;
			}
			RenderingHints prevRenderingHints = g2d.getRenderingHints();
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

			// The run is encoded into the font's byte codes. Each byte is masked into a char so
			// codes of 128 and above stay positive; for example, byte -23 becomes 233.
			byte[] pfBytes = fontBg.encode(runString).toBytes(false);
			char[] oneGlyph = new char[pfBytes.length];
			for (int y2 = 0; y2 < pfBytes.length; y2++) {
				oneGlyph[y2] = (char) (pfBytes[y2] & 0XFF); // treat the byte as unsigned
			}

			// The glyphs are built from the encoded codes rather than from the Unicode text.
			TextGlyphs glyphs = (fontBg.createGlyphs(new RenderHints(), null, oneGlyph));
			if (isCombField(v)) {
				// Comb fields move each glyph into its cell before drawing.
				layoutGlyphs(v, glyphs);
			}
			AffineTransform oldTx = g2d.getTransform();
			// Translating to the pen position and then flipping the Y axis draws glyphs whose
			// outlines point up in the upright direction on screen. The old transform is restored
			// afterwards.
			g2d.translate(x, y);
			g2d.transform(new AffineTransform(1, 0, 0, -1f, 0, 0));
			GraphicsWrapper gw = new GraphicsWrapper(g2d);
			// The fill colour is set on the wrapper's graphics state so the glyph fill uses the
			// style foreground.
			gw.getGraphicsState().setFillColor(new ColorOperator(((int) (bottomColor.getRGB()))));
			BasicStroke stroke = null;
			// A stroke is built only when the wrapper's text state asks for stroked text;
			// otherwise null is passed and the glyphs are only filled.
			if (gw.getGraphicsState().textState.isStroked()) {
				stroke = StrokeFactory.createStroke(gw.getGraphicsState().textState.getLineWidth(),
						(BasicStroke) gw.graphics.getStroke(), gw.getGraphicsState().textState.strokeAttributes);
			}
			// draw returns the advance of the glyphs, which moves the result past this run.
			result += (float) glyphs.draw(gw, stroke, g2d.getTransform());

			g2d.setTransform(oldTx);
			g2d.setRenderingHints(prevRenderingHints);

		} else if (fontSource.isStd14()) {
			RenderingHints prevRenderingHints = g2d.getRenderingHints();
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

			// The distinct characters of the run let chooseEncoding pick one encoding that covers
			// them.
			Set<Character> glyphChars = new HashSet<Character>();
			for (int y2 = 0; y2 < runString.length(); y2++) {
				char c = runString.charAt(y2);
				glyphChars.add(new Character(c));
			}
			String encodingName = PdfFontFactory.chooseEncoding(glyphChars);
			// Any encoding other than these two only prints a warning; drawing still goes ahead
			// with it.
			if (!encodingName.equalsIgnoreCase("WinAnsiEncoding") && !encodingName.equalsIgnoreCase("MacRomanEncoding")) { //$NON-NLS-1$ //$NON-NLS-2$
				System.out.printf("WARNING - Std14 font --> '%s' encoding...\n", encodingName); //$NON-NLS-1$
			}

			FontEncoding encoder = FontEncoding.forName(encodingName);

			StandardFont font = fontSource.getStdFont();
			// The standard font is created at the run size using the chosen encoding, and then
			// follows the same encode-and-draw path as the document font.
			FontMetricsSource fontBg = font.createFont(font.getBaseFont(), size, encoder, null, null);
			byte[] pfBytes = fontBg.encode(runString).toBytes(false);
			char[] oneGlyph = new char[pfBytes.length];
			for (int y2 = 0; y2 < pfBytes.length; y2++) {
				oneGlyph[y2] = (char) (pfBytes[y2] & 0XFF); // treat the byte as unsigned
			}

			TextGlyphs glyphs = (fontBg.createGlyphs(new RenderHints(), null, oneGlyph));
			if (isCombField(v)) {
				layoutGlyphs(v, glyphs);
			}
			AffineTransform oldTx = g2d.getTransform();
			g2d.translate(x, y);
			g2d.transform(new AffineTransform(1, 0, 0, -1f, 0, 0));
			GraphicsWrapper gw = new GraphicsWrapper(g2d);
			gw.getGraphicsState().setFillColor(new ColorOperator(((int) (bottomColor.getRGB()))));
			BasicStroke stroke = null;
			if (gw.getGraphicsState().textState.isStroked()) {
				stroke = StrokeFactory.createStroke(gw.getGraphicsState().textState.getLineWidth(),
						(BasicStroke) gw.graphics.getStroke(), gw.getGraphicsState().textState.strokeAttributes);
			}
			result += (float) glyphs.draw(gw, stroke, g2d.getTransform());

			g2d.setTransform(oldTx);
			g2d.setRenderingHints(prevRenderingHints);
		}
		return result;
	}

	/**
	 * Overwrites each glyph's x with its cell position: index times cell width, minus twice the
	 * border inset, plus half the space left in the cell. Example with cell 20, border 1 and glyph
	 * width 8 at index 2: 40 - 2 + 6 = 44.
	 */
	private void layoutGlyphs(View v, TextGlyphs glyphs) {
		GlyphContent gc = glyphs.getContent();
		if (gc instanceof GlyphList) {
			List<GlyphPosition> positions = ((GlyphList) gc).getPositions();
			for (int y = 0; y < positions.size(); y++) {
				// The index here counts from the first glyph of this run, not from the field
				// start.
				positions.get(y).x = (y * getCombWidth(v));
				positions.get(y).x -= 2 * getBorderInset(v);
				positions.get(y).x += (getCombWidth(v) - positions.get(y).width) / 2.0;
				if (getAlignment(v) == CENTER) {
					// With centered alignment, an odd sum of glyph count and maximum length shifts
					// every glyph left by half a cell. For example, 3 glyphs with a maximum length
					// of 10 give 13, so the glyph above moves from 44 to 34.
					if ((positions.size() + getMaxLength2(v)) % 2 != 0) {
						positions.get(y).x -= getCombWidth(v) / 2.0;
					}
				}
			}
		}
	}

	/**
	 * Comb drawing for AWT fonts: each character is centered in the cell numbered by its index
	 * plus runOffset. Example with cell 18, border 1, character width 10, runOffset 0 and index 1:
	 * 18 - 2 + 4 = 20.
	 */
	private void drawText(String runString, float x, float y, Font f, View v, float result, int runOffset,
			int[] justificationData, TabExpander expander, Graphics2D g2d) {
		char[] charArray = runString.toCharArray();
		for (int y2 = 0; y2 < charArray.length; y2++) {
			float xOffset = (float) ((float) ((y2 + runOffset) * getCombWidth(v)) - 2.0 * getBorderInset(v));
			// Character width is measured with an identity-transform, antialiased,
			// fractional-metrics context in the derived run font.
			xOffset += (getCombWidth(v)
					- f.getStringBounds(new String(charArray[y2] + ""), new FontRenderContext(null, true, true))
							.getWidth())
					/ 2.0;
			if (getAlignment(v) == CENTER) {
				if ((charArray.length + getMaxLength2(v)) % 2 != 0) {
					xOffset -= getCombWidth(v) / 2.0;
				}
			}
			// Each character is drawn as a one-character segment through the general drawText at
			// its cell X.
			drawText(v, new Segment(new char[] { charArray[y2] }, 0, 1), xOffset, y, g2d, expander, runOffset,
					justificationData);
		}
	}

	/**
	 * Determines the caret rectangle for the given model position.
	 * 
	 * @param v
	 *            the view
	 * @param pos
	 *            the position to convert >= 0
	 * @param b
	 *            the bias of the position
	 * @param a
	 *            the allocated region to render into
	 * @return the caret rectangle for the given position
	 * @exception BadLocationException
	 *                if the given position does not represent a valid location in
	 *                the associated document
	 * @see javax.swing.text.View#modelToView
	 */
	public Shape modelToView(GlyphView v, int pos, Position.Bias b, Shape a) throws BadLocationException {

		loadMetrics(v);

		Rectangle alloc = (a instanceof Rectangle) ? (Rectangle) a : a.getBounds();
		int p0 = v.getStartOffset();
		int p1 = v.getEndOffset();
		TabExpander expander = v.getTabExpander();
		double scale = getScale(v);

		// The end offset is handled before the range check, so a position equal to the view end
		// always yields a zero-width caret at the right edge.
		if (pos == p1) {
			// At the end of the view, return our end location.
			return (new Rectangle(alloc.x + alloc.width, alloc.y, 0, metrics.getHeight()));
		}

		// A position before the view start, or one past its end, has no caret location here.
		if ((pos < p0) || (pos > p1)) {
			throw new BadLocationException("      - XfaRtGlyphPaint.modelToView() - CAN'T CONVERT!", p1);
		}

		Segment segment = ((TextSegmentView) v).getText(p0, pos);
		int[] justificationData = getSpacingData(v);
		// The width of the text from the view start up to pos is measured from the allocation's X
		// and truncated to whole pixels.
		int xOffset = (int) measureText(v, segment, metrics, alloc.x, expander, p0, justificationData);
		SegmentCache.release(segment);
		// The caret height is the font height times the scale, rounded.
		return new Rectangle(alloc.x + xOffset, alloc.y, 0, (int) (Math.round(scale * (double) metrics.getHeight())));
	}

	/**
	 * Provides a mapping from the view coordinate space to the logical coordinate
	 * space of the model.
	 * 
	 * @param v
	 *            the view
	 * @param x
	 *            the X coordinate >= 0
	 * @param y
	 *            the Y coordinate >= 0
	 * @param a
	 *            the allocated region in which to render
	 * @param biasReturn
	 *            always returns Position.Bias.Forward
	 * @return the location within the model that best represents the given point in
	 *         the view >= 0
	 * @see javax.swing.text.View#viewToModel
	 */
	public int viewToModel(GlyphView v, float x, float y, Shape a, Position.Bias[] biasReturn) {

		loadMetrics(v);

		Rectangle alloc = (a instanceof Rectangle) ? (Rectangle) a : a.getBounds();
		int p0 = v.getStartOffset();
		int p1 = v.getEndOffset();
		TabExpander expander = v.getTabExpander();
		Segment segment = ((TextSegmentView) v).getText(p0, p1);
		int[] justificationData = getSpacingData(v);

		// Passing the point's X as maxX with split on asks for the character boundary nearest that
		// X rather than the last one that fits.
		int offs = p0 + findBreakOffsetSplit(v, segment, metrics, alloc.x, (int) x, expander, p0, true,
				justificationData);
		SegmentCache.release(segment);

		// A hit at or past the end maps to the last character inside the view, so the result stays
		// below p1.
		if (offs == p1) {
			offs--;
		}
		// The caller must pass an array with at least one element; the bias is always Forward.
		biasReturn[0] = Position.Bias.Forward;
		return offs;
	}

	/**
	 * Determines the span the glyphs given a start location (for tab expansion).
	 */
	public float getSpan(GlyphView v, int p0, int p1, TabExpander e, float x) {

		// At the document's end position there is nothing to measure, so the span is zero.
		if (p0 == v.getDocument().getEndPosition().getOffset()) {
			return 0.0f;
		}

		loadMetrics(v);

		Segment seg = ((TextSegmentView) v).getText(p0, p1);

		int[] justificationData = getSpacingData(v);
		// Measuring starts at x, so tab stops resolve against the real start of this span.
		float ret = measureText(v, seg, metrics, x, e, p0, justificationData);
		SegmentCache.release(seg);
		return ret;
	}

	/**
	 * Determines where the glyphs should be broken. This should try and break the
	 * given view. If the view can not be broken, this should return a value less
	 * than or equal to <code>p0</code>. If the view can be broken, the return value
	 * should be a position &gt; p0.
	 * 
	 * @param v
	 *            the view
	 * @param p0
	 *            the location in the model where the fragment should start its
	 *            representation >= 0
	 * @param x
	 *            the graphic location along the axis that the broken view would
	 *            occupy >= 0
	 * @param len
	 *            the distance along the axis that the broken view would occupy >= 0
	 */
	public int getBoundedPosition(GlyphView v, int p0, float x, float len) {
		int p1;

		// At the end of the document the view cannot be split, so its own end offset is returned.
		if (p0 == v.getDocument().getLength()) {
			p1 = v.getEndOffset();
		} else {
			loadMetrics(v);

			TabExpander expander = v.getTabExpander();
			Segment s = ((TextSegmentView) v).getText(p0, v.getEndOffset());
			int[] justificationData = getSpacingData(v);
			// The break must fit between x and x + len. The result is relative to p0, so 0 means
			// no break point was found.
			int index = findBreakOffset(v, s, metrics, x, x + len, expander, p0, justificationData);
			SegmentCache.release(s);

			p1 = p0 + index;
		}

		return p1;
	}

	/**
	 * Find the point to break.
	 * 
	 * @param s
	 *            the text
	 * @param metrics
	 *            the font metrics used to measure the text
	 * @param x
	 *            the location of the view the text is being painted with
	 * @param maxX
	 *            the maximum location to render the text into
	 * @param expander
	 *            it will expand tabs
	 * @param startOffset
	 *            the model offset of the text
	 * @return the location where the broken view can be broken
	 */
	int findBreakOffset(View v, Segment s, FontMetrics metrics, float x, float maxX, TabExpander expander,
			int startOffset, int[] justificationData) {
		// With no room at all, nothing fits.
		if (x >= maxX) {
			return 0;
		}

		double scale = getScale(v);
		float currentX = x;
		char[] txt = s.array;
		int txtOffset = s.offset;
		int n = s.count;

		int justificationAmount = 0;
		int justificationSpaceIndex = -1;
		int justificationIncludeStartIndex = 0;
		int justificationIncludeEndIndex = 0;
		if (justificationData != null) {
			// Justification indices are relative to the parent view's start. This offset turns
			// them into indices of the segment array: parent start minus startOffset plus the
			// segment offset.
			int offset = -startOffset + txtOffset;
			View parent = null;
			if (v != null) {
				parent = v.getParent();
				if (parent != null) {
					offset += parent.getStartOffset();
				}
			}

			// The extra space per justified blank is scaled and rounded to whole pixels.
			justificationAmount = (int) Math.round(scale * justificationData[0]);
			justificationSpaceIndex = justificationData[1] + offset;
			justificationIncludeStartIndex = justificationData[2] + offset;
			justificationIncludeEndIndex = justificationData[3] + offset;
		}

		int i0 = s.offset;
		int i1 = s.offset + s.count;
		Rectangle2D r;

		for (int i = i0; i < i1; i++) {
			// Tabs always take this branch. Spaces take it only when justification applies to them
			// and they lie inside the inclusive range; other spaces are measured like ordinary
			// characters.
			if (txt[i] == '\t'
					|| (((justificationAmount != 0) || (i <= justificationSpaceIndex)) && (txt[i] == ' ')
							&& (justificationIncludeStartIndex <= i && i <= justificationIncludeEndIndex))) {
				if (txt[i] == '\t') {
					if (expander != null) {
						// The tab stop is asked for with the model offset of the tab, and its
						// result is truncated to an int.
						currentX = (int) expander.nextTabStop(currentX, startOffset + i - txtOffset);
					} else {
						// Without a tab expander, a tab advances by one space width.
						r = metrics.getStringBounds(spaceChars, 0, 1, scratchGraphics);
						currentX += scale * r.getWidth();
					}
				} else if (txt[i] == ' ') {
					currentX += (justificationAmount + (scale * metrics.getStringBounds(spaceChars, 0, 1,
							scratchGraphics).getWidth()));
					if (i <= justificationSpaceIndex) {
						// Spaces up to the space index get one more scaled pixel, which spreads
						// leftover justification pixels over the leading spaces.
						currentX += scale;
					}
				}
			} else {
				r = metrics.getStringBounds(txt, i, i + 1, scratchGraphics);
				if (r != null) {
					currentX += scale * r.getWidth();
				}
			}

			// The character at i is the first that overflows, so it is left off the row.
			if (maxX < currentX) {
				int breakIndex = i - s.offset;

				// back off until the text before the break fits
				while (breakIndex > 0
						&& scale * (int) Math.round(metrics
								.getStringBounds(txt, s.offset, s.offset + breakIndex, scratchGraphics)
								.getWidth()) > (maxX - x)) {
					breakIndex--;
				}
				// whitespace right after the break stays on this row
				int rowEnd = breakIndex;
				// Trailing whitespace joins the row. Example with 10-wide characters and 45 of
				// room in "abcd ef": the space overflows at 50, the break is 4, and the space
				// extends it to 5.
				while (rowEnd < s.count && Character.isWhitespace(txt[rowEnd + s.offset])) {
					rowEnd++;
				}
				if (rowEnd > breakIndex) {
					breakIndex = rowEnd;
				}
				return breakIndex;
			}
		}
		// Everything fits, so the whole segment length is returned.
		return n;
	}

	/**
	 * Same walk as findBreakOffset, with comb cells added. With split set, it returns the
	 * character boundary nearest maxX for hit-testing instead of the last break that fits.
	 */
	int findBreakOffsetSplit(View v, Segment s, FontMetrics metrics, float x, float maxX, TabExpander expander,
			int startOffset, boolean split, int[] justificationData) {
		if (x >= maxX) {
			return 0;
		}

		double scale = getScale(v);
		float currentX = x;
		char[] txt = s.array;
		int txtOffset = s.offset;
		int n = s.count;

		int justificationAmount = 0;
		int justificationSpaceIndex = -1;
		int justificationIncludeStartIndex = 0;
		int justificationIncludeEndIndex = 0;
		if (justificationData != null) {
			int offset = -startOffset + txtOffset;
			View parent = null;
			if (v != null) {
				parent = v.getParent();
				if (parent != null) {
					offset += parent.getStartOffset();
				}
			}

			justificationAmount = (int) Math.round(scale * justificationData[0]);
			justificationSpaceIndex = justificationData[1] + offset;
			justificationIncludeStartIndex = justificationData[2] + offset;
			justificationIncludeEndIndex = justificationData[3] + offset;
		}

		int i0 = s.offset;
		int i1 = s.offset + s.count;
		Rectangle2D r;

		for (int i = i0; i < i1; i++) {
			if (txt[i] == '\t'
					|| (((justificationAmount != 0) || (i <= justificationSpaceIndex)) && (txt[i] == ' ')
							&& (justificationIncludeStartIndex <= i && i <= justificationIncludeEndIndex))) {
				if (txt[i] == '\t') {
					if (expander != null) {
						currentX = (int) expander.nextTabStop(currentX, startOffset + i - txtOffset);
					} else {
						r = metrics.getStringBounds(spaceChars, 0, 1, scratchGraphics);
						currentX += scale * r.getWidth();
					}
				} else if (txt[i] == ' ') {
					currentX += (justificationAmount + (scale * metrics.getStringBounds(spaceChars, 0, 1,
							scratchGraphics).getWidth()));
					if (i <= justificationSpaceIndex) {
						currentX += scale;
					}
				}
			} else {
				r = metrics.getStringBounds(txt, i, i + 1, scratchGraphics);
				if (r != null) {
					currentX += scale * r.getWidth();
				}

				// comb fields place each character in its own cell
				if (isCombField(v)) {
					// In a comb field the running X is replaced by the right edge of this
					// character's cell.
					currentX = (float) (x + (i - s.offset) * getCombWidth(v) + getCombWidth(v));
					if (maxX < currentX) {
						// The cell's midpoint decides the result. With x 0 and cell 20, a maxX of
						// 47 overflows at index 2 (edge 60, midpoint 50) and returns 2, while a
						// maxX of 53 returns 3.
						if (maxX < (currentX - getCombWidth(v) / 2.0)) {
							return i - s.offset;
						} else {
							return i - s.offset + 1;
						}
					}
				}

			}

			if (maxX < currentX) {
				if (split) {
					// Includes the overflowing character, so w0 is the width up to its right edge.
					i += 1;
					int breakIndex = i - s.offset;

					float w0 = (float) (scale * metrics.getStringBounds(txt, s.offset, s.offset + breakIndex,
							scratchGraphics).getWidth());
					float diff = maxX - x;

					if (diff < w0) {

						// step back to the character boundary nearest to the point
						while (true) {
							if (breakIndex <= 0)
								break;

							// w1 is the width without the last character, which is 0 once only one
							// character is left.
							float w1 = (breakIndex > 1) ? (float) (scale * metrics.getStringBounds(txt, s.offset,
									s.offset + breakIndex - 1, scratchGraphics).getWidth()) : 0;
							if (diff >= w1) {
								// Picks the nearer boundary. With 10-wide characters and 23 of
								// room, w0 is 30 and w1 is 20, and 3 < 7 gives 2; with 27 of room
								// it stays at 3.
								if (diff - w1 < w0 - diff) { // take previous if it is closer
									breakIndex--;
								}
								break;
							}
							breakIndex--;
							w0 = w1;
						}
					}
					return breakIndex;
				} else {
					// Without split, the break matches findBreakOffset's back-off, but trailing
					// whitespace is not pulled onto the row.
					int breakIndex = i - s.offset;

					// back off until the text before the break fits
					while (breakIndex > 0
							&& scale * (int) Math
									.round(metrics.getStringBounds(txt, s.offset, s.offset + breakIndex, scratchGraphics)
											.getWidth()) > (maxX - x)) {
						breakIndex--;
					}
					return breakIndex;
				}
			}
		}
		return n;
	}

	/**
	 * Returns null, so every measuring loop keeps its defaults: no extra space and no extra
	 * pixels. When an array is given, element 0 is the extra width per justified space, 1 the last
	 * index that gets one more pixel, and 2 and 3 the inclusive index range that is justified.
	 */
	public static int[] getSpacingData(GlyphView g) {
		// no justification data is supplied
		return null;
	}

	/**
	 * Does the actual work of measuring the text.
	 */
	public float measureText(View v, Segment text, FontMetrics metrics, float x, TabExpander expander, int startOffset,
			int[] justificationData) {

		// Plain characters are counted in lineCount and measured together as one string when a
		// tab, justified space or line feed is reached, or at the end.
		float currentX = x;
		int lineCount = 0;
		char[] txt = text.array;
		// The String covers the whole backing array, so the array indices i can be used on it
		// directly.
		String s = new String(txt);

		int txtOffset = text.offset;
		int n = text.offset + text.count;

		int justificationAmount = 0;
		int justificationSpaceIndex = -1;
		int justificationIncludeStartIndex = 0;
		int justificationIncludeEndIndex = 0;
		if (justificationData != null) {
			int offset = -startOffset + txtOffset;
			View parent = null;
			if (v != null) {
				parent = v.getParent();
				if (parent != null) {
					offset += parent.getStartOffset();
				}
			}

			justificationAmount = justificationData[0];
			justificationSpaceIndex = justificationData[1] + offset;
			justificationIncludeStartIndex = justificationData[2] + offset;
			justificationIncludeEndIndex = justificationData[3] + offset;
		}

		int i0 = text.offset;
		int i1 = text.offset + text.count;

		Rectangle2D r;
		for (int i = i0; i < i1; i++) {
			if (txt[i] == '\t'
					|| (((justificationAmount != 0) || (i <= justificationSpaceIndex)) && (txt[i] == ' ')
							&& (justificationIncludeStartIndex <= i && i <= justificationIncludeEndIndex))) {

				// The pending characters before the tab or space are measured and added first.
				r = metrics.getStringBounds(s, i - lineCount, i, scratchGraphics);
				currentX += r.getWidth();
				lineCount = 0;

				if (txt[i] == '\t') {
					if (expander != null) {
						// With a tab expander, X jumps straight to the next tab stop instead of
						// adding a width.
						currentX = expander.nextTabStop(currentX, startOffset + i - txtOffset);
					} else {
						r = metrics.getStringBounds(spaceChars, 0, 1, scratchGraphics);
						currentX = (int) (float) (currentX + r.getWidth());
					}

				} else if (txt[i] == ' ') {
					r = metrics.getStringBounds(spaceChars, 0, 1, scratchGraphics);
					// A justified space adds its width plus the justification amount, with the
					// result truncated to an int.
					currentX = (int) (float) (currentX + (r.getWidth() + justificationAmount));
					if (i <= justificationSpaceIndex) {
						currentX += 1.0F;
					}
				}
			} else if (txt[i] == '\n') {
				// A line feed only closes off the pending characters and adds no width of its own.
				r = metrics.getStringBounds(s, i - lineCount, i, scratchGraphics);
				if (r != null) {
					currentX += (float) r.getWidth();
					lineCount = 0;
				}
			} else {
				lineCount += 1;
			}
		}

		if (lineCount > 0) {
			// Characters after the last break are measured up to the segment end.
			r = metrics.getStringBounds(s, n - lineCount, n, scratchGraphics);
			if (r != null) {
				currentX += r.getWidth();
			}
		}

		// The result is a width relative to the start X, times the scale.
		x = (currentX - x) * (float) getScale(v);

		if (isCombField(v)) {
			// In comb fields the width is the cell width times the characters after the last
			// break. For example, 4 characters with an 18-wide cell give 72.
			x = (float) (getCombWidth(v) * lineCount);
		}

		return x;
	}

	/**
	 * A single space, used wherever one space width is measured.
	 */
	static char[] spaceChars = { ' ' };

	/**
	 * Does the actual work of rendering the text. It assumes the font and color
	 * are set in the Graphics object.
	 */
	float drawText(View v, Segment text, float x, float y, Graphics2D g2d, TabExpander expander, int startOffset,
			int[] justificationData) {

		// draws the characters gathered so far whenever a tab, justified space or
		// line break is reached, then continues at the new X location
		float currentX = x;
		// lineStart and lineCount mark the stretch of characters still waiting to be drawn.
		int lineCount = 0;
		char[] txt = text.array;
		String s = new String(txt);

		int lineStart = text.offset;

		int txtOffset = text.offset;

		int justificationAmount = 0;
		int justificationSpaceIndex = -1;
		int justificationIncludeStartIndex = 0;
		int justificationIncludeEndIndex = 0;
		if (justificationData != null) {
			int offset = -startOffset + txtOffset;
			View parent = null;
			if (v != null) {
				parent = v.getParent();
				if (parent != null) {
					offset += parent.getStartOffset();
				}
			}

			justificationAmount = justificationData[0];
			justificationSpaceIndex = justificationData[1] + offset;
			justificationIncludeStartIndex = justificationData[2] + offset;
			justificationIncludeEndIndex = justificationData[3] + offset;
		}

		double scale = getScale(v);
		int i0 = text.offset;
		int i1 = text.offset + text.count;
		Rectangle2D r;
		for (int i = i0; i < i1; i++) {
			if (txt[i] == '\t'
					|| (((justificationAmount != 0) || (i <= justificationSpaceIndex)) && (txt[i] == ' ')
							&& (justificationIncludeStartIndex <= i && i <= justificationIncludeEndIndex))) {

				if (lineCount > 0) {
					// The pending stretch is drawn at x, the X where that stretch began, and
					// currentX then moves past its measured width.
					g2d.drawString(s.substring(lineStart, lineStart + lineCount), x, y);
					r = metrics.getStringBounds(s, lineStart, lineStart + lineCount, scratchGraphics);
					currentX += (scale * r.getWidth());
					lineCount = 0;
				}
				// The break character itself is never drawn, because the next stretch starts after
				// it.
				lineStart = i + 1;

				if (txt[i] == '\t') {
					if (expander != null) {
						currentX = expander.nextTabStop(currentX, startOffset + i - txtOffset);
					} else {
						r = metrics.getStringBounds(spaceChars, 0, 1, scratchGraphics);
						currentX = (int) (float) (currentX + scale * r.getWidth());
					}

				} else if (txt[i] == ' ') {
					r = metrics.getStringBounds(spaceChars, 0, 1, scratchGraphics);
					// Here the justification amount is scaled together with the space width,
					// unlike in measureText.
					currentX = (float) (currentX + scale * (r.getWidth() + justificationAmount));
					if (i <= justificationSpaceIndex) {
						currentX += 1.0F;
					}
				}
				// The next stretch starts where the tab or space left off.
				x = currentX;
			} else if ((txt[i] == '\n') || (txt[i] == '\r')) {
				if (lineCount > 0) {
					g2d.drawString(s.substring(lineStart, lineStart + lineCount), x, y);
					r = metrics.getStringBounds(s, lineStart, lineStart + lineCount, scratchGraphics);
					currentX += (scale * r.getWidth());
					lineCount = 0;
				}
				lineStart = i + 1;
				x = currentX;
			} else {
				lineCount += 1;
			}

		}
		// Any characters after the last break are drawn last, and the final X is returned to
		// paintRun.
		if (lineCount > 0) {
			g2d.drawString(s.substring(lineStart, lineStart + lineCount), x, y);
			r = metrics.getStringBounds(s, lineStart, lineStart + lineCount, scratchGraphics);
			currentX += (scale * r.getWidth());
		}

		return currentX;
	}

	/**
	 * Comb mode is on only when the document context is a TextFieldContext that reports comb
	 * format, so the comb helpers below always see that context.
	 */
	private boolean isCombField(View v) {
		XfaContext context = ((RichFontDocument) v.getDocument()).getContext();
		if (context instanceof TextFieldContext)
			return ((TextFieldContext) context).isCombFormat();
		return false;
	}

	/**
	 * Returns -1 when the context is not a text field.
	 */
	private int getMaxLength2(View v) {
		XfaContext context = ((RichFontDocument) v.getDocument()).getContext();
		if (context instanceof TextFieldContext)
			return ((TextFieldContext) context).getMaxLength();
		return -1;
	}

	/**
	 * The cell width in view units, times the scale, or -1 without a text field context.
	 */
	private double getCombWidth(View v) {
		XfaContext context = ((RichFontDocument) v.getDocument()).getContext();
		if (context instanceof TextFieldContext)
			return ((TextFieldContext) context).getCombCellWidth() * getScale(v);
		return -1;
	}

	/**
	 * The border width times the scale, or 0 without a text field context; comb positions subtract
	 * it twice.
	 */
	private double getBorderInset(View v) {
		XfaContext context = ((RichFontDocument) v.getDocument()).getContext();
		if (context instanceof TextFieldContext)
			return ((TextFieldContext) context).getBorderWidth() * getScale(v);
		return 0;
	}

	/**
	 * Reads the paragraph alignment from the view's attributes, to be compared with CENTER.
	 */
	private int getAlignment(View v) {
		return StyleConstants.getAlignment(v.getAttributes());
	}
}
