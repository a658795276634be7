/*
 * Builds display lists of operators by hand, draws them through one GraphicsContext onto a white
 * image, and checks pixel colours. It covers plain fills and strokes, tiling and shading pattern
 * paints, save and restore of paint and clip, text and form clipping, and transparency through
 * fill alpha, blend modes and a soft mask. All operators share the state held by the one context,
 * so the order of each list is what each test exercises.
 */
package com.solvalio.pdfViewer.operators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.resources.GraphicsState;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Draws display lists made here onto a 100 x 100 white image; the paths are in device space.
 */
public class OperatorTest {
	/**
	 * Colours are compared as ARGB ints from getRGB, so each constant carries an opaque alpha
	 * byte.
	 */
	private static final int WHITE = 0xffffffff;
	private static final int RED = 0xffff0000;
	private static final int BLUE = 0xff0000ff;

	private static GeneralPath rect(double x, double y, double w, double h) {
		return new GeneralPath(new Rectangle2D.Double(x, y, w, h));
	}

	/**
	 * The f keyword makes the PathOperator fill its path; it gets a fresh default GraphicsState,
	 * and its last argument is null.
	 */
	private static PathOperator fill(GeneralPath p) {
		return new PathOperator(p, new PdfKeyword("f"), new GraphicsState(), null);
	}

	/**
	 * The white background is laid down first so that unpainted pixels read WHITE; operators then
	 * draw in argument order, so paint, clip and state set by earlier ones apply to later ones.
	 */
	private static BufferedImage draw(Operator... ops) {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 100, 100);
		GraphicsContext gc = new GraphicsContext(g);
		for (Operator op : ops)
			op.draw(gc);
		g.dispose();
		return img;
	}

	@Test
	public void pathIsFilledWithTheFillPaint() {
		// The stroke paint is set to blue as well, to show that a fill uses only the fill paint.
		BufferedImage img = draw(new FillPaintOperator(Color.RED), new StrokePaintOperator(Color.BLUE), fill(rect(10, 10, 30, 30)));
		assertEquals(RED, img.getRGB(20, 20));
		assertEquals(WHITE, img.getRGB(50, 50));
	}

	@Test
	public void tilingPatternPaintRepeatsItsCell() throws Exception {
		com.solvalio.pdf.objects.PDFStream cell = new com.solvalio.pdf.objects.PDFStream();
		// The cell fills a 5 x 5 square in the lower left of its 10 x 10 box and repeats every 10
		// units in both directions.
		cell.setData("0 0 5 5 re f".getBytes("ISO-8859-1"));
		cell.put("PatternType", new com.solvalio.pdf.objects.PdfInteger(1));
		// Paint type 2 gives the cell no colour of its own, so the blue comes from the
		// PatternFillOperator.
		cell.put("PaintType", new com.solvalio.pdf.objects.PdfInteger(2));
		com.solvalio.pdf.objects.PdfArray box = new com.solvalio.pdf.objects.PdfArray();
		for (int v : new int[] { 0, 0, 10, 10 })
			box.add(new com.solvalio.pdf.objects.PdfInteger(v));
		cell.put("BBox", box);
		cell.put("XStep", new com.solvalio.pdf.objects.PdfInteger(10));
		cell.put("YStep", new com.solvalio.pdf.objects.PdfInteger(10));
		com.solvalio.pdfViewer.shading.TilingShading tiling = new com.solvalio.pdfViewer.shading.TilingShading(cell, null,
				new com.solvalio.pdfViewer.resources.FormFieldContext(), new java.awt.geom.AffineTransform(), Color.BLACK, (t, m, p) -> {
				});
		com.solvalio.pdfViewer.shading.PatternPaint paint = new com.solvalio.pdfViewer.shading.PatternPaint(tiling, new java.awt.geom.AffineTransform());
		BufferedImage img = draw(new PatternFillOperator(paint, Color.BLUE), fill(rect(0, 0, 100, 100)));
		// (2, 2) lies in the square of the first cell, and (42, 12) is the same spot in the cell 4
		// across and 1 down; (7, 7) lies in the uncovered part of a cell.
		assertEquals(BLUE, img.getRGB(2, 2));
		assertEquals(BLUE, img.getRGB(42, 12));
		assertEquals(WHITE, img.getRGB(7, 7));
	}

	@Test
	public void shadingPatternFromTheFactoryPaintsAGradient() throws Exception {
		com.solvalio.pdf.objects.PdfDictionary fn = new com.solvalio.pdf.objects.PdfDictionary();
		// A type 2 function interpolates from C0, red at 0, to C1, blue at 1, with exponent N of
		// 1, that is linearly.
		fn.put("FunctionType", new com.solvalio.pdf.objects.PdfInteger(2));
		fn.put("Domain", ints(0, 1));
		fn.put("C0", ints(1, 0, 0));
		fn.put("C1", ints(0, 0, 1));
		fn.put("N", new com.solvalio.pdf.objects.PdfInteger(1));
		com.solvalio.pdf.objects.PdfDictionary shading = new com.solvalio.pdf.objects.PdfDictionary();
		shading.put("ShadingType", new com.solvalio.pdf.objects.PdfInteger(2));
		shading.put("ColorSpace", new com.solvalio.pdf.objects.PdfName("DeviceRGB"));
		// The shading is axial along x from 0 to 100, so the colour changes from left to right
		// only.
		shading.put("Coords", ints(0, 0, 100, 0));
		shading.put("Function", fn);
		com.solvalio.pdf.objects.PdfDictionary pattern = new com.solvalio.pdf.objects.PdfDictionary();
		pattern.put("PatternType", new com.solvalio.pdf.objects.PdfInteger(2));
		pattern.put("Shading", shading);
		com.solvalio.pdfViewer.resources.FormFieldContext context = new com.solvalio.pdfViewer.resources.FormFieldContext();
		BufferedImage img = draw(new FillPaintOperator(context.getPatternFactory().createPaint(pattern, context)), fill(rect(0, 0, 100, 100)));
		int left = img.getRGB(2, 50), right = img.getRGB(97, 50);
		// Each end is only checked to be near pure red or near pure blue, within 15 of 255 or 0
		// per channel; the hex value serves as the failure message.
		assertEquals(true, (left >> 16 & 0xff) > 240 && (left & 0xff) < 15, Integer.toHexString(left));
		assertEquals(true, (right & 0xff) > 240 && (right >> 16 & 0xff) < 15, Integer.toHexString(right));
	}

	private static com.solvalio.pdf.objects.PdfArray ints(int... values) {
		com.solvalio.pdf.objects.PdfArray a = new com.solvalio.pdf.objects.PdfArray();
		for (int v : values)
			a.add(new com.solvalio.pdf.objects.PdfInteger(v));
		return a;
	}

	@Test
	public void strokeUsesTheStateWidthAndStrokePaint() {
		GraphicsState state = new GraphicsState();
		state.setLineWidth(6);
		GeneralPath line = new GeneralPath();
		line.moveTo(0, 50);
		line.lineTo(100, 50);
		// The width of 6 comes from the state given to the PathOperator. The line along y 50
		// covers about 47 to 53, so (50, 52) is blue and (50, 56) is white.
		BufferedImage img = draw(new StrokePaintOperator(Color.BLUE), new PathOperator(line, new PdfKeyword("S"), state, null));
		assertEquals(BLUE, img.getRGB(50, 52));
		assertEquals(WHITE, img.getRGB(50, 56));
	}

	@Nested
	public class StateAndClip {
		@Test
		public void restoreBringsBackPaintAndClip() {
			// The 10 x 10 clip and the blue paint are set between save and restore, so the final
			// fill is red and unclipped; (50, 50) lies outside the old clip.
			BufferedImage img = draw(new FillPaintOperator(Color.RED), new SaveStateOperator(), new ClipPathOperator(rect(0, 0, 10, 10), "W"),
					new FillPaintOperator(Color.BLUE), new RestoreStateOperator(), fill(rect(0, 0, 100, 100)));
			assertEquals(RED, img.getRGB(50, 50));
		}

		@Test
		public void clipLimitsLaterPaths() {
			BufferedImage img = draw(new ClipPathOperator(rect(0, 0, 50, 100), "W"), new FillPaintOperator(Color.RED), fill(rect(0, 0, 100, 100)));
			assertEquals(RED, img.getRGB(25, 50));
			assertEquals(WHITE, img.getRGB(75, 50));
		}

		@Test
		public void evenOddClipLeavesAHole() {
			GeneralPath p = rect(0, 0, 100, 100);
			// The inner square is appended to the outer one, and under the even-odd rule W* their
			// overlap falls outside the clip.
			p.append(rect(25, 25, 50, 50), false);
			BufferedImage img = draw(new ClipPathOperator(p, "W*"), new FillPaintOperator(Color.RED), fill(rect(0, 0, 100, 100)));
			assertEquals(RED, img.getRGB(10, 10));
			assertEquals(WHITE, img.getRGB(50, 50));
		}

		@Test
		public void textClipWithNoGlyphsClipsEverything() {
			// The end-text-with-clip operator runs with no text before it, and the test expects
			// the resulting clip to shut out all later painting.
			BufferedImage img = draw(new EndTextWithClipOperator(), new FillPaintOperator(Color.RED), fill(rect(0, 0, 100, 100)));
			assertEquals(WHITE, img.getRGB(50, 50));
		}

		@Test
		public void formContentIsClippedToItsBoxAndEndsItsState() {
			Vector formOps = new Vector();
			formOps.add(new FillPaintOperator(Color.BLUE));
			formOps.add(fill(rect(0, 0, 100, 100)));
			// The form fills its whole 100 x 100 path in blue, but only its 50 x 50 box shows.
			// After the form the red fill paint is back, so the form's state ends with it.
			BufferedImage img = draw(new FillPaintOperator(Color.RED), new FormOperator(formOps, rect(0, 0, 50, 50), null), fill(rect(60, 60, 10, 10)));
			assertEquals(BLUE, img.getRGB(25, 25));
			assertEquals(WHITE, img.getRGB(75, 25));
			assertEquals(RED, img.getRGB(65, 65));
		}
	}

	@Nested
	public class Transparency {
		@Test
		public void fillAlphaBlendsWithTheBackdrop() {
			// Half-alpha black over white gives about 128 per channel; the delta of 2 allows for
			// rounding.
			BufferedImage img = draw(new FillAlphaOperator(0.5f), new FillPaintOperator(Color.BLACK), fill(rect(0, 0, 100, 100)));
			int gray = img.getRGB(50, 50) & 0xff;
			assertEquals(128, gray, 2);
		}

		@Test
		public void multiplyBlendMode() {
			OperatorGroup gs = new OperatorGroup();
			// The blend mode is set inside an OperatorGroup and named with a leading slash here,
			// but without one in the Screen test, so both spellings are exercised.
			gs.add(new BlendModeOperator("/Multiply"));
			BufferedImage img = draw(new FillPaintOperator(Color.YELLOW), fill(rect(0, 0, 100, 100)), gs, new FillPaintOperator(new Color(0, 0, 255)),
					fill(rect(0, 0, 50, 100)));
			// yellow x blue = black; with Normal blue would cover it
			assertEquals(0xff000000, img.getRGB(25, 50));
			// The right half is painted only by the first, yellow fill.
			assertEquals(0xffffff00, img.getRGB(75, 50));
		}

		@Test
		public void softMaskLimitsLaterPaintingUntilRestore() throws Exception {
			com.solvalio.pdf.objects.PDFStream group = new com.solvalio.pdf.objects.PDFStream();
			group.setData("0 0 50 100 re f".getBytes("ISO-8859-1"));
			com.solvalio.pdf.objects.PdfDictionary smask = new com.solvalio.pdf.objects.PdfDictionary();
			smask.put("S", new com.solvalio.pdf.objects.PdfName("Alpha"));
			smask.put("G", group);
			// The group fills the left half, 0 to 50 across, and with S Alpha the group's alpha
			// becomes the mask, so later painting shows only where the group painted.
			com.solvalio.pdf.graphics.SoftMask mask = new com.solvalio.pdf.graphics.SoftMask(smask, new com.solvalio.pdfViewer.resources.FormFieldContext());
			// The operators are driven by hand here instead of through draw(), and the graphics
			// gets an explicit clip over the whole image before the context is built.
			BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 100, 100);
			g.setClip(0, 0, 100, 100);
			GraphicsContext gc = new GraphicsContext(g);
			new FillPaintOperator(Color.RED).draw(gc);
			new SaveStateOperator().draw(gc);
			new SoftMaskOperator(mask, null).draw(gc);
			fill(rect(0, 0, 100, 50)).draw(gc);
			new RestoreStateOperator().draw(gc);
			fill(rect(0, 50, 100, 50)).draw(gc);
			// The top half is filled under the mask, so only its left part turns red; the bottom
			// half is filled after restore, when the mask no longer applies.
			assertEquals(RED, img.getRGB(25, 25));
			assertEquals(WHITE, img.getRGB(75, 25));
			assertEquals(RED, img.getRGB(75, 75));
		}

		@Test
		public void screenBlendModeLightens() {
			BufferedImage img = draw(new FillPaintOperator(new Color(0, 0, 255)), fill(rect(0, 0, 100, 100)), new BlendModeOperator("Screen"),
					new FillPaintOperator(Color.RED), fill(rect(0, 0, 100, 100)));
			// Screen keeps the full channels of both colours, so red over blue gives magenta.
			assertEquals(0xffff00ff, img.getRGB(50, 50));
		}
	}
}
