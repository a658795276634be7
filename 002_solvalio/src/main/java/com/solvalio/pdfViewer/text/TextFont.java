/*
 * Measures, lays out and paints PDF text with an AWT font scaled to one size, using a metrics
 * source for advances, an encoder to map text to codes, and an optional descriptor for ascent and
 * descent. Text goes through the encoder and becomes a glyph vector. TextRun then places each
 * glyph cluster by metric advance plus character spacing, word spacing and TJ adjustments, and
 * LineBuilder groups the placed glyphs into per-segment TextPiece lists. Drawing flips the y axis,
 * fills, strokes or clips the outlines according to the graphics state's hints, and returns the
 * run advance. TextRun reads the outer font, metricsSource, encoder and useGlyphCodes, and the
 * encoder can be replaced through setEncoder. Writing mode 1 switches positioning to the vertical
 * values of a VerticalMetricsSource.
 */
package com.solvalio.pdfViewer.text;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.content.RenderHints;
import com.solvalio.pdf.layout.LineSegments;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.text.encoding.EncodedText;
import com.solvalio.pdfViewer.text.encoding.FontEncoder;
import com.solvalio.pdfViewer.text.encoding.IdentityEncoder;
import com.solvalio.util.DebugLog;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextFont implements FontInterface {
	protected Font font;
	/**
	 * Identity transform with antialiasing and fractional metrics; runs created with a null
	 * context use it, and so do the bounds and outline queries.
	 */
	protected static final FontRenderContext DEFAULT_RENDER_CONTEXT = new FontRenderContext(new AffineTransform(),
			true, true);
	protected FontMetricsSource metricsSource;
	protected FontEncoder encoder;
	protected FontDescriptor descriptor;
	/**
	 * Ascent per unit of font size, so getAscent scales it by the current size: a descriptor
	 * ascent of 800 gives 0.8, which is 9.6 at size 12.
	 */
	protected double ascentRatio;
	protected double descentRatio;

	String familyName;
	int style;

	/**
	 * When true, createGlyphVector treats each char as a glyph index instead of a character to
	 * map.
	 */
	protected boolean useGlyphCodes;

	/**
	 * Shared zero used to seed the TJ adjustment slots.
	 */
	private static final Double ZERO = new Double(0);

	/**
	 * The AWT font is derived at the given size, but family, style and the fallback ratios come
	 * from the font passed in, so the ratios do not depend on the size.
	 */
	public TextFont(FontMetricsSource fi, Font font, float size, FontEncoder encoder, FontDescriptor fd) {
		useGlyphCodes = false;

		this.metricsSource = fi;
		this.font = font.deriveFont(size);
		descriptor = fd;
		this.encoder = encoder;

		familyName = font.getFamily();
		style = font.getStyle();

		// Computed even when a descriptor is present; only the fallback branch reads it.
		Rectangle2D maxBounds = font.getMaxCharBounds(new FontRenderContext(new AffineTransform(), true, true));

		if (fd != null) {
			// Descriptor values are in thousandths of an em; the absolute value turns a descent of
			// -200 into 0.2.
			ascentRatio = fd.getAscent() / 1000.0;
			descentRatio = Math.abs(fd.getDescent()) / 1000.0;
		} else {
			// Without a descriptor, max char bounds are divided by the source font's size: a minY
			// of -9 at size 10 gives an ascent ratio of 0.9.
			ascentRatio = Math.abs(maxBounds.getMinY()) / font.getSize2D();
			descentRatio = maxBounds.getMaxY() / font.getSize2D();
		}
	}

	public TextFont(FontMetricsSource fi, Font font, float size, FontEncoder encoder, FontDescriptor fd,
			boolean useGlyphCodes) {
		// The delegated constructor resets useGlyphCodes to false, so the flag must be set after
		// it.
		this(fi, font, size, encoder, fd);

		this.useGlyphCodes = useGlyphCodes;
	}

	@Override
	public String getFamilyName() {
		return familyName;
	}

	@Override
	public int getStyle() {
		return style;
	}

	@Override
	public void setEncoder(FontEncoder enc) {
		encoder = enc;
	}

	@Override
	public double draw(char[] chars, GraphicsWrapper gr, Stroke pdfStroke, AffineTransform textRenderingMatrix) {
		// Builds a run with the current graphics hints and the default render context, then
		// returns the advance from drawRun.
		RenderHints hints = gr.getState().hints;
		TextRun run = new TextRun(hints, null, chars);
		return run.drawRun(gr, pdfStroke, textRenderingMatrix);
	}

	@Deprecated
	private GlyphRun layoutGlyphs(EncodedText et, RenderHints hints) {
		char[] codes = et.getChars(false);

		GlyphVector gv = font.createGlyphVector(DEFAULT_RENDER_CONTEXT, codes);
		double origin = layoutWidth(gv, et.getCodes(false), hints);
		return new GlyphRun(gv, origin);
	}

	/**
	 * Horizontal extent covered by all glyphs that map to one character index.
	 */
	private static class GlyphBounds {
		double minX, maxX;
	}

	/**
	 * Each glyph spans from its x position to that position plus its advance, swapped when the
	 * advance is negative, and spans of one character index are merged. For example, glyphs at x 0
	 * with advance 5 and at x 5 with advance 3 give [0, 8]. Indices that no glyph maps to stay
	 * null.
	 */
	private GlyphBounds[] computeGlyphBounds(GlyphVector gv, int numCodes) {
		GlyphBounds bounds[] = new GlyphBounds[numCodes];

		for (int i = 0; i < gv.getNumGlyphs(); ++i) {
			int cindex = gv.getGlyphCharIndex(i);
			double minX = gv.getGlyphPosition(i).getX();
			double maxX = minX + gv.getGlyphMetrics(i).getAdvanceX();

			if (maxX < minX) {
				double tmp = minX;
				minX = maxX;
				maxX = tmp;
			}

			if (bounds[cindex] == null) {
				bounds[cindex] = new GlyphBounds();
				bounds[cindex].minX = minX;
				bounds[cindex].maxX = maxX;
			} else {
				if (minX < bounds[cindex].minX) {
					bounds[cindex].minX = minX;
				}
				if (maxX > bounds[cindex].maxX) {
					bounds[cindex].maxX = maxX;
				}
			}
		}

		return bounds;
	}

	/**
	 * True as soon as any glyph's character index differs from its own position, meaning glyphs
	 * and characters are not matched one to one in order.
	 */
	private boolean hasReordering(GlyphVector gv) {
		for (int i = 0; i < gv.getNumGlyphs(); ++i) {
			if (gv.getGlyphCharIndex(i) != i) {
				return true;
			}
		}
		return false;
	}

	protected void shiftX(double shift, Point2D p) {
		// Sets x to the shift instead of adding to it, and keeps y.
		p.setLocation(shift, p.getY());
	}

	@Deprecated
	protected double layoutWidth(GlyphVector gv, char[] codes, RenderHints p) {
		if (hasReordering(gv)) {
			return layoutGlyphsInOrder(gv, codes, p);
		}

		double shiftX = 0;
		for (int i = 0; i < gv.getNumGlyphs(); ++i) {
			Point2D g = gv.getGlyphPosition(i);
			shiftX(shiftX, g);
			gv.setGlyphPosition(i, g);

			GlyphMetrics gmetrics = gv.getGlyphMetrics(i);
			double advance = metricsSource.getGlyphAdvance(codes[i], gmetrics.getAdvance());

			advance += p.charSpacing;
			if (codes[i] == ' ') {
				advance += p.wordSpacing;
			}
			shiftX += advance;
		}
		return shiftX;
	}

	// compute the distance between the character boxes taking into account
	// character and word spacing
	private double[] computeOffsets(char[] codes, RenderHints p, GlyphBounds[] bounds) {
		// offsets has one slot more than codes: offsets[i] is where character i starts and the
		// last slot holds the total advance.
		double totalAdvance = 0.0;
		double[] offsets = new double[codes.length + 1];
		for (int i = 0; i < codes.length; i++) {
			double assumedW = 0;
			GlyphBounds b = bounds[i];
			// A character with no glyph gets 0 as the fallback width for the metrics lookup.
			if (b != null) {
				assumedW = b.maxX - b.minX;
			} else {
				DebugLog.log(new RuntimeException("missing min/max vaules for char code"));
			}

			double adv = metricsSource.getGlyphAdvance(codes[i], assumedW);
			adv += p.charSpacing;
			if (codes[i] == ' ') {
				adv += p.wordSpacing;
			}

			offsets[i] = totalAdvance;
			totalAdvance += adv;
		}
		offsets[offsets.length - 1] = totalAdvance;
		return offsets;
	}

	/**
	 * Moves every glyph to the offset of its character while keeping its distance from that
	 * character's leftmost glyph, so multi-glyph clusters keep their inner layout.
	 */
	private double layoutGlyphsInOrder(GlyphVector gv, char[] codes, RenderHints p) {
		GlyphBounds[] dimensions = computeGlyphBounds(gv, codes.length);
		double[] offsets = computeOffsets(codes, p, dimensions);

		for (int i = 0; i < gv.getNumGlyphs(); i++) {
			int cindex = gv.getGlyphCharIndex(i);
			double xShift = 0;
			Point2D pos = gv.getGlyphPosition(i);
			GlyphBounds db = dimensions[cindex];

			if (db != null) {
				xShift = pos.getX() - db.minX;
			}
			pos.setLocation(offsets[cindex] + xShift, pos.getY());
			gv.setGlyphPosition(i, pos);
		}

		return (offsets.length > 0 ? offsets[offsets.length - 1] : 0.0);
	}

	@Override
	public double measureWidth(char[] chars, RenderHints p) {
		// Lays out a whole run just to read its advance, then multiplies by the horizontal scale:
		// an advance of 20 with scale 0.5 gives 10.
		TextRun run = new TextRun(p, null, chars);
		return run.getAdvance() * p.horizontalScale;
	}

	@Override
	public LineSegments layoutText(char[] text, RenderHints p) {
		// The text is turned into PDF string bytes and decoded by the encoder. Each glyph cluster,
		// meaning consecutive glyphs with one character index, then adds that character's byte
		// sequence, width and space flag to the segments.
		byte[] bytes = PDFString.encodeText(new String(text));
		EncodedText et = encoder.decode(bytes);

		char[] codes = et.getCodes(false);
		List byteSequences = et.getByteSequences();

		// used only for computing text width
		float fontSize = getFontSize();

		GlyphRun run = layoutGlyphs(et, p);
		LineSegments line = new LineSegments();

		for (int i = 0; i < run.vectors.length; ++i) {
			GlyphVector gv = run.vectors[i];

			int numGlyphs = gv.getNumGlyphs();
			for (int j = 0; j < numGlyphs; ++j) {
				Shape gspace = gv.getGlyphLogicalBounds(j);
				Rectangle2D bbox = gspace.getBounds2D();
				GlyphMetrics gmetrics = gv.getGlyphMetrics(j);

				int cindex = gv.getGlyphCharIndex(j);

				// The first glyph's width is replaced by the metric advance; later glyphs of the
				// cluster are unioned in below.
				double advanceWidth = metricsSource.getGlyphAdvance(codes[cindex], gmetrics.getAdvance());
				bbox.setRect(bbox.getX(), bbox.getY(), advanceWidth, bbox.getHeight());

				// merge the bounds of the remaining glyphs of this character
				j += 1;
				while (j < numGlyphs && cindex == gv.getGlyphCharIndex(j)) {
					bbox.add(gv.getGlyphLogicalBounds(j).getBounds2D());
					++j;
				}
				--j;

				// Width is stored per unit of font size: 6 at size 12 becomes 0.5.
				line = line.append((byte[]) byteSequences.get(cindex), bbox.getWidth() / fontSize,
						codes[cindex] == ' ');
			}
		}

		return line;
	}

	@Override
	public boolean canDisplay(String s) {
		// check if we can layout the string
		if (font.canDisplayUpTo(s) != -1) {
			return false;
		}

		char[] codes = encoder.encode(s).getCodes(false);
		for (int i = 0; i < codes.length; ++i) {
			// check if we have an advance width
			if (metricsSource.getGlyphAdvance(codes[i], 0) <= 0) {
				return false;
			}
		}

		return true;
	}

	@Override
	public double getMaxCharHeight() {
		// Measured on the derived font, so the height follows the current size.
		Rectangle2D rf = font.getMaxCharBounds(DEFAULT_RENDER_CONTEXT);
		return rf.getHeight();
	}

	@Override
	public double getAscent() {
		return ascentRatio * font.getSize2D();
	}

	@Override
	public double getDescent() {
		return descentRatio * font.getSize2D();
	}

	@Override
	public float getFontSize() {
		return font.getSize2D();
	}

	@Override
	public double getCharWidth(char ch) {
		// The fallback width of 0 signals a missing metric, and the AWT string width is then used
		// instead.
		double w = metricsSource.getGlyphAdvance(ch, 0);
		if (w <= 0) {
			Rectangle2D rf = font.getStringBounds(Character.toString(ch), DEFAULT_RENDER_CONTEXT);
			w = rf.getWidth();
		}
		return w;
	}

	@Override
	public boolean isEncodable(char ch) {
		String s = ch + "";
		EncodedText et = encoder.encode(s);
		// Only the first code of the encoded character is checked for a glyph.
		char[] codes = et.getCodes(true);
		if (codes == null || codes.length <= 0) {
			return false;
		}

		return metricsSource.hasGlyph(codes[0]);
	}

	@Override
	public int getWritingMode() {
		return encoder.getMode();
	}

	@Override
	public AffineTransform transform(AffineTransform textMatrix) {
		return textMatrix;
	}

	@Override
	public FontInterface deriveFont(FontMetricsSource font, FontEncoder fe, float size) {
		// The parameter hides the field, so this.font is the already sized AWT font; the
		// descriptor and glyph-code flag carry over, while metrics, encoder and size come from the
		// arguments.
		return new TextFont(font, this.font, size, fe, descriptor, useGlyphCodes);
	}

	/**
	 * A run is laid out once, in its constructor; advance, width, bounds and hints come from
	 * TextRunBase, and advance grows as layout proceeds.
	 */
	protected class TextRun extends TextRunBase {
		protected TextRun.LineBuilder glyphLayout;
		protected FontRenderContext renderContext;
		/**
		 * Built on first vertical use and kept for the run.
		 */
		Map<Character, Character> verticalForms = null;

		public TextRun(RenderHints p, FontRenderContext ctx, char[] text) {
			super(p);
			renderContext = (ctx == null ? DEFAULT_RENDER_CONTEXT : ctx);

			// vertical runs start with the default vertical advance
			if (isVertical() && metricsSource instanceof VerticalMetricsSource) {
				VerticalMetricsSource vmsi = (VerticalMetricsSource) metricsSource;
				advance = (vmsi.defaultVerticalAdvance / 1000.0) * getFontSize();
			}

			layoutText(text);
		}

		public TextRun(RenderHints p, FontRenderContext ctx, PdfArray tjArray) {
			super(p);
			renderContext = ctx == null ? DEFAULT_RENDER_CONTEXT : ctx;

			// vertical runs start with the default vertical advance
			if (isVertical() && metricsSource instanceof VerticalMetricsSource) {
				VerticalMetricsSource vmsi = (VerticalMetricsSource) metricsSource;
				advance = (vmsi.defaultVerticalAdvance / 1000.0) * getFontSize();
			}

			// Every string in the array is encoded and its glyphs, codes, chars, texts and space
			// flags are appended to running totals. The glyph count of each string goes into
			// counts in string order.
			boolean useStringCodes = encoder instanceof IdentityEncoder;
			boolean[] spaces = new boolean[0];

			StringBuilder glyphs = new StringBuilder();
			StringBuilder codes = new StringBuilder();
			StringBuilder chars = new StringBuilder();
			List texts = new ArrayList();
			ArrayList tjArrayValues = new ArrayList();
			// Slot i holds the adjustment applied before code i, and each number subtracts from
			// the last slot. For [(AB) -120 (C)], slot 2 becomes 120 and applies before C; numbers
			// before the first string go into slot 0.
			tjArrayValues.add(ZERO);

			// counts has one entry per array element, but only strings fill it, so trailing
			// entries stay 0 and end line building.
			int[] counts = new int[tjArray.size()];
			int n = 0;
			for (int i = 0; i < tjArray.size(); ++i) {
				// An element whose access or numeric value throws PDFException is skipped.
				try {
					PdfObject tjObj = tjArray.get(i);

					if (tjObj instanceof PDFString) {
						char[] sb = ((PDFString) tjObj).getValue();
						String s = new String(sb);

						EncodedText et = null;
						if (useStringCodes) {
							et = encoder.encode(s);
						} else {
							byte[] bytes = PDFString.encodeText(s);
							et = encoder.decode(bytes);
						}

						char[] tmp = et.getUnicode();
						tmp = toVerticalForms(tmp);
						glyphs.append(tmp);
						int glyphCount = tmp.length;

						char[] segmentCodes = et.getCodes(false);
						codes.append(segmentCodes);

						tmp = et.getChars(false);
						chars.append(tmp);

						texts.addAll(et.getTexts());

						boolean[] spacesNew = et.getSpaceFlags();
						boolean[] spacesSum = new boolean[spaces.length + spacesNew.length];
						System.arraycopy(spaces, 0, spacesSum, 0, spaces.length);
						System.arraycopy(spacesNew, 0, spacesSum, spaces.length, spacesNew.length);
						spaces = spacesSum;
						counts[n++] = glyphCount;

						for (int c = 0; c < segmentCodes.length; ++c) {
							tjArrayValues.add(ZERO);
						}
					} else {
						Double x = (Double) tjArrayValues.get(tjArrayValues.size() - 1);
						tjArrayValues.set(tjArrayValues.size() - 1, new Double(x.doubleValue() - tjObj.getNumericValue()));
					}
				} catch (PDFException e) {
					// keep going
				}
			}

			// create characters array
			char[] tmp = new char[glyphs.length()];
			glyphs.getChars(0, tmp.length, tmp, 0);

			// create chars array
			char[] cTmp = new char[chars.length()];
			chars.getChars(0, cTmp.length, cTmp, 0);

			// create codes array
			char[] otmp = new char[codes.length()];
			codes.getChars(0, otmp.length, otmp, 0);

			layoutFromBuilders(cTmp, tmp, otmp, tjArrayValues, counts, texts, spaces);
		}

		@Override
		protected RunRenderer createRenderer() {
			// Writing mode 1 wraps the layout block in a vertical renderer.
			if (getWritingMode() == 1) {
				return new VerticalRenderer(new LayoutBlock(glyphLayout.buildLines()));
			} else {
				return new LayoutBlock(glyphLayout.buildLines());
			}
		}

		private void layoutFromBuilders(char[] chars, char[] glyphs, char[] codes, ArrayList<Double> tjArray,
				int[] counts, List<String> texts, boolean[] spaces) {
			// A vAdvance of 0 selects the per-cluster positioning path in positionGlyphs.
			appendRun(createGlyphVector(renderContext, glyphs), codes, chars, 0, tjArray, counts, texts, spaces);
		}

		private void layoutText(char[] text) {
			// With an identity encoder the text is encoded directly; otherwise it is turned into
			// PDF bytes and decoded.
			boolean useStringCodes = encoder instanceof IdentityEncoder;

			String s = new String(text);

			EncodedText et = null;
			if (useStringCodes) {
				et = encoder.encode(s);
			} else {
				byte[] bytes = PDFString.encodeText(s);
				et = encoder.decode(bytes);
			}

			char[] c = et.getUnicode();
			List texts = et.getTexts();
			char[] chars = et.getChars(false);
			c = toVerticalForms(c);
			char[] codes = et.getCodes(false);
			boolean[] spaces = et.getSpaceFlags();
			// One count covering every glyph, so buildLines returns a single list.
			int[] counts = new int[] { c.length };

			GlyphVector gv = createGlyphVector(renderContext, c);

			appendRun(gv, codes, chars, 0, null, counts, texts, spaces);
		}

		protected GlyphVector createGlyphVector(FontRenderContext ctx, char[] chars) {
			// Each char value is widened to an int glyph code without any mapping.
			if (useGlyphCodes) {
				int[] glyphCodes = new int[chars.length];
				for (int i = 0; i < glyphCodes.length; ++i) {
					glyphCodes[i] = chars[i];
				}
				return font.createGlyphVector(ctx, glyphCodes);
			} else {
				return font.createGlyphVector(ctx, chars);
			}
		}

		private void appendRun(GlyphVector gv, char[] codes, char[] chars, int vAdvance, List<Double> tjArray,
				int[] clusterSizes, List<String> texts, boolean[] spaces) {
			// The run's current advance becomes the origin of this layout; positionGlyphs then
			// moves advance on, and the visual bounds, shifted by the origin, are merged into the
			// run bounds.
			double origin = advance;
			glyphLayout = new LineBuilder(gv, origin, chars, codes, clusterSizes, texts);
			positionGlyphs(gv, codes, vAdvance, tjArray, chars, spaces);
			Rectangle2D runBounds = computeVisualBounds(gv, origin);
			if (bounds.isEmpty()) {
				bounds = runBounds;
			} else {
				bounds.add(runBounds);
			}
		}

		private char[] toVerticalForms(char[] text) {
			// check on vertical forms
			if (isVertical() == false) {
				return text;
			}

			if (verticalForms == null) {
				verticalForms = new HashMap<Character, Character>();
				verticalForms.put(new Character('\uFF0C'), new Character('\uFE10'));
				verticalForms.put(new Character('\u3001'), new Character('\uFE11'));
				verticalForms.put(new Character('\u3002'), new Character('\uFE12'));
				verticalForms.put(new Character('\uFF1A'), new Character('\uFE13'));
				verticalForms.put(new Character('\uFF1B'), new Character('\uFE14'));
				verticalForms.put(new Character('\uFF01'), new Character('\uFE15'));
				verticalForms.put(new Character('\uFF1F'), new Character('\uFE16'));
				verticalForms.put(new Character('\u3016'), new Character('\uFE17'));
				verticalForms.put(new Character('\u3017'), new Character('\uFE18'));
				verticalForms.put(new Character('\u2026'), new Character('\uFE19'));
				verticalForms.put(new Character('\u2025'), new Character('\uFE30'));
				verticalForms.put(new Character('\u2014'), new Character('\uFE31'));
				verticalForms.put(new Character('\u2013'), new Character('\uFE32'));
				verticalForms.put(new Character('\uFF3F'), new Character('\uFE33'));
				verticalForms.put(new Character('\uFE4F'), new Character('\uFE34'));
				verticalForms.put(new Character('\uFF08'), new Character('\uFE35'));
				verticalForms.put(new Character('\uFF09'), new Character('\uFE36'));
				verticalForms.put(new Character('\uFF5B'), new Character('\uFE37'));
				verticalForms.put(new Character('\uFF5D'), new Character('\uFE38'));
				verticalForms.put(new Character('\u3014'), new Character('\uFE39'));
				verticalForms.put(new Character('\u3015'), new Character('\uFE3A'));
				verticalForms.put(new Character('\u3010'), new Character('\uFE3B'));
				verticalForms.put(new Character('\u3011'), new Character('\uFE3C'));
				verticalForms.put(new Character('\u300A'), new Character('\uFE3D'));
				verticalForms.put(new Character('\u300B'), new Character('\uFE3E'));
				verticalForms.put(new Character('\u3008'), new Character('\uFE3F'));
				verticalForms.put(new Character('\u3009'), new Character('\uFE40'));
				verticalForms.put(new Character('\u2329'), new Character('\uFE3F'));
				verticalForms.put(new Character('\u232A'), new Character('\uFE40'));
				verticalForms.put(new Character('\u300C'), new Character('\uFE41'));
				verticalForms.put(new Character('\u300D'), new Character('\uFE42'));
				verticalForms.put(new Character('\u300E'), new Character('\uFE43'));
				verticalForms.put(new Character('\u300F'), new Character('\uFE44'));
				verticalForms.put(new Character('\uFF3B'), new Character('\uFE47'));
				verticalForms.put(new Character('\uFF3D'), new Character('\uFE48'));
			}

			char[] newStr = new char[text.length];
			for (int i = 0; i < text.length; ++i) {
				Character c = new Character(text[i]);
				if (verticalForms.containsKey(c)) {
					char tmp = ((Character) verticalForms.get(c)).charValue();
					if (font.canDisplay(tmp)) {
						newStr[i] = tmp;
					} else {
						newStr[i] = text[i];
					}
				} else {
					newStr[i] = text[i];
				}
			}

			return newStr;
		}

		@Override
		public Rectangle2D getBounds() {
			// Horizontal bounds run from the descent below the baseline to the ascent above it,
			// over the run width.
			if (getWritingMode() == 0) {
				double ascent = metricsSource.getAscent();
				double descent = metricsSource.getDescent();

				return new Rectangle2D.Double(0, -descent, width, ascent + descent);
			} else {
				return super.getBounds();
			}
		}

		private Rectangle2D computeVisualBounds(GlyphVector gv, double origin) {
			// Horizontal runs take the visual x extent shifted by the origin, with metric ascent
			// and descent for height. Vertical runs union logical glyph bounds for height and
			// centre the width on x=0: a vertical glyph width of 1000 at size 12 spans -6 to 6.
			Rectangle2D gvBbox = gv.getVisualBounds();
			if (getWritingMode() == 0) {
				double ascent = metricsSource.getAscent();
				double descent = metricsSource.getDescent();
				gvBbox.setRect(origin + gvBbox.getMinX(), -descent, gvBbox.getWidth(), ascent + descent);
			} else {
				if (gv.getNumGlyphs() > 0) {
					gvBbox = gv.getGlyphLogicalBounds(0).getBounds2D();
					for (int i = 1; i < gv.getNumGlyphs(); ++i) {
						gvBbox.add(gv.getGlyphLogicalBounds(i).getBounds2D());
					}
				}

				// The vertical branch casts without checking, so vertical mode expects a
				// VerticalMetricsSource here.
				VerticalMetricsSource vmInfo = (VerticalMetricsSource) metricsSource;
				gvBbox.setRect(-vmInfo.verticalGlyphWidth / 2000.0 * getFontSize(), -gvBbox.getHeight(),
						vmInfo.verticalGlyphWidth / 1000.0 * getFontSize(), gvBbox.getHeight());
			}
			return gvBbox;
		}

		private void positionGlyphs(GlyphVector gv, char[] codes, int vAdvance, List<Double> tjArray, char[] chars,
				boolean[] spaces) {
			boolean isVertical = isVertical();

			double shiftX = 0, shiftY = 0;

			// Vertical runs without vertical metrics are positioned horizontally, though
			// isVertical() still flips the TJ sign below.
			if (isVertical && metricsSource instanceof VerticalMetricsSource) {
				VerticalMetricsSource vmInfo = (VerticalMetricsSource) metricsSource;
				shiftX = (-vmInfo.verticalGlyphWidth / 2000.0 * getFontSize());
				shiftY = -vmInfo.verticalAdvance / 1000.0 * getFontSize();
			} else // forced to be horizontal
			{
				isVertical = false;
			}

			// Even vAdvance places each cluster by metric advance; odd vAdvance only adds the
			// vector's logical width.
			if ((vAdvance & 0x1) == 0) {
				double advance = 0.0, prevAdvance = 0.0;
				int lastIndex = -1;
				for (int i = 0; i < gv.getNumGlyphs(); ++i) {
					int index = gv.getGlyphCharIndex(i);

					// apply the tj array shifts between glyph clusters
					if (tjArray != null && index != lastIndex) {
						// TJ values are scaled by 0.001 times the metrics scale, so 120 with scale
						// 12 moves 1.44; vertical runs negate the value.
						Double value = tjArray.get(index);
						value = new Double(value.doubleValue() * (0.001 * getFontInfo().getScale()));
						if (isVertical()) {
							value = new Double(-value.doubleValue());
						}

						advance += value.doubleValue();
					}

					Point2D gpos = gv.getGlyphPosition(i);

					Point2D tpos = new Point2D.Double(gpos.getX(), gpos.getY());
					if (isVertical) {
						tpos.setLocation(shiftX, advance);
					} else {
						tpos.setLocation(advance, tpos.getY());
					}
					gv.setGlyphPosition(i, tpos);

					// Advance grows once per cluster, so the extra glyphs of one character share
					// its start position.
					if (index != lastIndex) {
						double a = 0.0;

						if (isVertical) {
							a = shiftY;
						} else {
							GlyphMetrics gmetrics = gv.getGlyphMetrics(i);
							// When the metrics source reports no advance, the AWT advance fallback
							// is 0.
							float adv = (metricsSource.hasNoAdvance() ? 0.0f : gmetrics.getAdvance());
							a = metricsSource.getGlyphAdvance(codes[index], adv);
						}

						assert a >= 0.0;

						// end of this glyph, without spacing
						prevAdvance = advance + a;
						double cAdv = a;

						// Vertical advances are negative, so spacing is subtracted to move further
						// down the same way.
						cAdv += (isVertical ? -hints.charSpacing : hints.charSpacing);

						if (spaces[index]) {
							cAdv += (isVertical ? -hints.wordSpacing : hints.wordSpacing);
						}

						advance += cAdv;
					}

					lastIndex = index;
				}

				// Width ends at the last glyph's edge without trailing spacing, while advance
				// includes it: one glyph of advance 5 with character spacing 1 gives width 5 and
				// advance 6.
				width = this.advance + prevAdvance;
				this.advance += advance;
			} else {
				width = this.advance += gv.getLogicalBounds().getWidth();
			}
		}

		protected class LineBuilder {
			GlyphVector glyphs;
			double origin;
			char[] chars, codes;
			int[] counts;
			private List<String> texts;

			LineBuilder(GlyphVector glyphs, double origin, char[] chars, char[] codes, int[] charCounts, List<String> texts) {
				this.glyphs = glyphs;
				this.origin = origin;
				this.chars = chars;
				this.codes = codes;
				counts = charCounts;
				this.texts = texts;
			}

			/**
			 * Glyphs are read in vector order, and a segment continues while the next glyph's
			 * character index is below the running sum of counts. Consecutive glyphs with one
			 * character index merge into one TextPiece, whose start is the origin plus the min x
			 * (min y in vertical mode) and whose size is the matching width or height.
			 */
			public List<List<TextPiece>> buildLines() {
				List<List<TextPiece>> fontRuns = new ArrayList<List<TextPiece>>();

				int currentCount = 0;
				int glyphLimit = 0;
				int i = 0, j = glyphs.getGlyphCharIndex(i);
				// Stops at the end of counts or at the first zero count.
				while (currentCount < counts.length && counts[currentCount] > 0) {
					List<TextPiece> currentRun = new ArrayList<TextPiece>();

					int lastj = -1;
					Rectangle2D g = null;
					boolean vertical = getWritingMode() == 1;

					glyphLimit += counts[currentCount++];
					while (j < glyphLimit) {
						// compute the bounds around like index runs
						if (i < glyphs.getNumGlyphs()) {
							Rectangle2D r = glyphs.getGlyphLogicalBounds(i++).getBounds2D();
							if (j == lastj) {
								g.add(r);
							} else {
								if (g != null) {
									double s = (vertical ? g.getMinY() : g.getMinX());
									s += origin;
									double w = (vertical ? g.getHeight() : g.getWidth());

									TextPiece piece = new TextPiece(codes[lastj], chars[lastj], texts.get(lastj), s, w);
									currentRun.add(piece);
								}
								g = r;
								lastj = j;
							}
						}

						// Running out of glyphs ends the segment even if its limit has not been
						// reached.
						if (i >= glyphs.getNumGlyphs()) {
							break;
						} else {
							j = glyphs.getGlyphCharIndex(i);
						}
					}

					// The last cluster of a segment is only flushed here, after the loop.
					if (g != null) {
						double s = (vertical ? g.getMinY() : g.getMinX());
						s += origin;
						double w = (vertical ? g.getHeight() : g.getWidth());

						TextPiece piece = new TextPiece(codes[lastj], chars[lastj], texts.get(lastj), s, w);
						currentRun.add(piece);
					}

					fontRuns.add(currentRun);
				}

				return fontRuns;
			}
		}

		public int getGlyphCount() {
			// Returns 0 before any layout has been made.
			if (glyphLayout == null || glyphLayout.glyphs == null) {
				return 0;
			}

			return glyphLayout.glyphs.getNumGlyphs();
		}

		@Override
		public double getSpaceWidth() {
			// Falls back to the metrics source's default when the measured width is exactly 0.
			double sw = getCharWidth(' ');
			if (sw == 0) {
				sw = metricsSource.getDefaultSpaceWidth();
			}

			return sw;
		}

		@Override
		public double[] getAdvanceVector() {
			// Vertical runs advance along negative y.
			if (isVertical()) {
				return new double[] { 0, -advance };
			}

			return new double[] { advance, 0 };
		}

		@Override
		protected FontMetricsSource getFontInfo() {
			return metricsSource;
		}

		@Override
		public double drawRun(GraphicsWrapper gr, Stroke pdfStroke, AffineTransform textRenderMatrix) {
			// Flips y so glyph shapes, which point down in AWT, point up in PDF space; paint and
			// restore follow, and the run advance is returned.
			gr.scale(1.0, -1.0);
			paint(gr, pdfStroke);
			gr.restore();
			return advance;
		}

		// Core routine that paints the run of text
		public void paint(GraphicsWrapper gr, Stroke pdfStroke) {
			if (glyphLayout == null) {
				return;
			}

			// Shifts by the layout origin along the writing direction before painting.
			applyOffset(gr, glyphLayout.origin);
			paintGlyphs(glyphLayout.glyphs, gr, pdfStroke);
		}

		private void applyOffset(GraphicsWrapper gr, double origin) {
			if (getWritingMode() == 0) {
				gr.graphics.translate(origin, 0.0);
			} else {
				gr.graphics.translate(0.0, origin);
			}
		}

		private void paintGlyphs(GlyphVector glyphs, GraphicsWrapper gr, Stroke pdfStroke) {
			// Fill, stroke and clip are checked separately, so one run can be painted and clipped
			// in one pass; stroking swaps in the PDF stroke and then puts the previous one back.
			if (gr.getState().hints.isFilled() == true) {
				gr.fillGlyphs(glyphs, 0f, 0f);
			}

			if (gr.getState().hints.isStroked()) {
				Stroke gs = gr.graphics.getStroke();
				gr.graphics.setStroke(pdfStroke);
				gr.drawShape(glyphs.getOutline());
				gr.graphics.setStroke(gs);
			}

			if (gr.getState().hints.isClipped()) {
				Shape s = glyphs.getOutline();
				gr.clipShape(s);
			}
		}

		public double getAdvance() {
			return advance;
		}

		@Override
		protected boolean isVertical() {
			if (getWritingMode() == 1) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean hasConsistentWidths() {
			if (glyphLayout == null) {
				return true;
			}

			// compare the metric widths with the font's own string widths
			String text = new String(glyphLayout.chars);
			for (int j = 0; j < text.length(); ++j) {
				String s = text.substring(j, j + 1);
				EncodedText et = encoder.encode(s);
				char[] codes = et.getCodes(true);

				if (codes != null) {
					double defWidth = 0;
					for (int i = 0; i < codes.length; ++i) {
						defWidth += metricsSource.getGlyphAdvance(codes[i], 0);
					}

					double ttWidth = font.getStringBounds(s, DEFAULT_RENDER_CONTEXT).getWidth();

					if (Math.abs(defWidth - ttWidth) > 0.1) {
						return false;
					}
				}
			}

			return true;
		}

		@Override
		public List<List<TextPiece>> getLineRuns() {
			// Rebuilds the pieces on each call instead of caching them.
			return glyphLayout.buildLines();
		}
	}

	/**
	 * Holds exactly one vector; advances and totalAdvance both hold the value passed in, which
	 * layoutGlyphs sets to the laid-out width.
	 */
	protected static class GlyphRun {
		public GlyphVector vectors[];
		public double advances[];
		public double totalAdvance;

		public GlyphRun(GlyphVector c, double origin) {
			vectors = new GlyphVector[] { c };
			advances = new double[] { origin };
			totalAdvance = origin;
		}
	}

	@Override
	public double getGlyphWidth(int code) {
		return 0;
	}

	@Override
	public boolean isSymbolic(int charCode) {
		return false;
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public boolean isSkipped(int charCode) {
		return false;
	}

	@Override
	public Shape getGlyphOutline(char charCode) {
		// Encodes the character and builds the outline from the encoded chars at the default
		// context.
		EncodedText et = encoder.encode(new char[] { charCode });
		char[] code = et.getChars(false);
		return font.createGlyphVector(DEFAULT_RENDER_CONTEXT, code).getOutline();
	}

	@Override
	public int getUnitsPerEm() {
		// Thousand units per em, matching the thousandths used for descriptor and vertical metrics
		// above.
		return 1000;
	}

	@Override
	public int getDefaultCode() {
		return -1;
	}

	@Override
	public int getNoGlyphIndex() {
		return -1;
	}

	@Override
	public TextRunBase createRun(RenderHints hints, FontRenderContext frc, char[] chars) {
		return new TextRun(hints, frc, chars);
	}

	@Override
	public TextRunBase createRun(RenderHints hints, FontRenderContext frc, PdfArray array) {
		return new TextRun(hints, frc, array);
	}
}
