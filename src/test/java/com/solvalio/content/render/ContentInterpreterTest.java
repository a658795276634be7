package com.solvalio.content.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.content.errors.ErrorHandler;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Paints small content streams, made here, onto a 100 x 100 white image. The page is 100 units
 * square and the base transform flips it, so page point (x, y) is pixel (x, 100 - y).
 */
public class ContentInterpreterTest {
	private static final int WHITE = 0xffffffff;
	private static final int BLACK = 0xff000000;
	private static final int RED = 0xffff0000;
	private static final int BLUE = 0xff0000ff;

	private final List<String> errors = new ArrayList<String>();

	private static PDFStream stream(String content) {
		PDFStream s = new PDFStream();
		s.setData(content.getBytes(StandardCharsets.ISO_8859_1));
		return s;
	}

	private BufferedImage paint(PdfDictionary resources, String... contents) throws Exception {
		return paint(new FormFieldContext(), resources, contents);
	}

	private BufferedImage paint(FormFieldContext context, PdfDictionary resources, String... contents) throws Exception {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 100, 100);
		g.setClip(0, 0, 100, 100);
		render(g, new AffineTransform(1, 0, 0, -1, 0, 100), context, resources, contents);
		g.dispose();
		return img;
	}

	/** Paints the contents onto g, the page taken to the space of g by base. */
	private void render(Graphics2D g, AffineTransform base, FormFieldContext context, PdfDictionary resources, String... contents)
			throws Exception {
		Vector streams = new Vector();
		for (String c : contents)
			streams.add(stream(c));
		Vector renderers = new Vector();
		renderers.add(new PagePainter(new GraphicsContext(g)));
		ErrorHandler eh = (title, message, page) -> errors.add(message);
		ContentInterpreter.render(streams, new PageResources(null, resources), context, renderers, new Vector(), eh, 1, base);
	}

	/** Pixel at page point (x, y). */
	private static int at(BufferedImage img, int x, int y) {
		return img.getRGB(x, 100 - y);
	}

	@Test
	public void filledRectangleIsPaintedInItsPlaceAndColor() throws Exception {
		BufferedImage img = paint(null, "1 0 0 rg 10 20 30 40 re f");
		assertEquals(RED, at(img, 15, 25));
		assertEquals(RED, at(img, 38, 58));
		assertEquals(WHITE, at(img, 5, 25));
		assertEquals(WHITE, at(img, 45, 25));
		assertEquals(WHITE, at(img, 15, 65));
		assertEquals(WHITE, at(img, 15, 15));
		assertTrue(errors.isEmpty(), errors.toString());
	}

	@Nested
	public class GraphicsStateSaveRestore {
		@Test
		public void colorSetInsideQIsDroppedAtQ() throws Exception {
			BufferedImage img = paint(null, "q 1 0 0 rg Q 10 10 20 20 re f");
			assertEquals(BLACK, at(img, 15, 15));
		}

		@Test
		public void transformSetInsideQIsDroppedAtQ() throws Exception {
			BufferedImage img = paint(null, "q 1 0 0 1 50 50 cm Q 0 0 10 10 re f");
			assertEquals(BLACK, at(img, 5, 5));
			assertEquals(WHITE, at(img, 55, 55));
		}

		@Test
		public void unmatchedRestoreIsIgnored() throws Exception {
			BufferedImage img = paint(null, "1 0 0 rg Q Q 10 10 20 20 re f");
			assertEquals(RED, at(img, 15, 15));
		}

		@Test
		public void stateCarriesAcrossContentStreams() throws Exception {
			BufferedImage img = paint(null, "q 0 0 1 rg", "10 10 20 20 re f Q");
			assertEquals(BLUE, at(img, 15, 15));
		}
	}

	@Nested
	public class TransformConcatenation {
		@Test
		public void laterMatrixAppliesFirst() throws Exception {
			// translate then scale: (0..10) maps to 50 + 2 * (0..10) = 50..70
			BufferedImage img = paint(null, "1 0 0 1 50 0 cm 2 0 0 2 0 0 cm 0 0 10 10 re f");
			assertEquals(BLACK, at(img, 65, 15));
			assertEquals(WHITE, at(img, 45, 5));
			assertEquals(WHITE, at(img, 75, 5));
		}

		@Test
		public void formMatrixPlacesFormContent() throws Exception {
			PDFStream form = stream("0 0 10 10 re f");
			form.put("Subtype", new PdfName("Form"));
			PdfArray matrix = new PdfArray();
			for (int v : new int[] { 1, 0, 0, 1, 30, 40 })
				matrix.add(new PdfInteger(v));
			form.put("Matrix", matrix);
			form.put("BBox", bbox());
			BufferedImage img = paint(xobjects("Fm1", form), "1 0 0 1 10 0 cm /Fm1 Do");
			assertEquals(BLACK, at(img, 45, 45));
			assertEquals(WHITE, at(img, 5, 5));
			assertEquals(WHITE, at(img, 35, 45));
		}

		@Test
		public void formPaintsOnlyInsideItsBox() throws Exception {
			PDFStream form = stream("0 0 100 100 re f");
			form.put("Subtype", new PdfName("Form"));
			PdfArray box = new PdfArray();
			for (int v : new int[] { 0, 0, 10, 10 })
				box.add(new PdfInteger(v));
			form.put("BBox", box);
			BufferedImage img = paint(xobjects("Fm1", form), "/Fm1 Do 1 0 0 rg 90 90 10 10 re f");
			assertEquals(BLACK, at(img, 5, 5));
			assertEquals(WHITE, at(img, 50, 50));
			// the box clips the form only
			assertEquals(RED, at(img, 95, 95));
		}

		@Test
		public void formThatDrawsItselfIsReportedNotRepeated() throws Exception {
			PDFStream form = stream("0 0 10 10 re f /Fm1 Do");
			form.put("Subtype", new PdfName("Form"));
			form.put("BBox", bbox());
			BufferedImage img = paint(xobjects("Fm1", form), "/Fm1 Do");
			assertEquals(BLACK, at(img, 5, 5));
			assertEquals(1, errors.size(), errors.toString());
		}
	}

	@Nested
	public class Clipping {
		@Test
		public void clipLimitsLaterFills() throws Exception {
			BufferedImage img = paint(null, "0 0 50 100 re W n 0 0 100 100 re f");
			assertEquals(BLACK, at(img, 25, 50));
			assertEquals(WHITE, at(img, 75, 50));
		}

		@Test
		public void clipEndsWithItsSavedState() throws Exception {
			BufferedImage img = paint(null, "q 0 0 10 10 re W n Q 0 0 100 100 re f");
			assertEquals(BLACK, at(img, 75, 75));
		}

		@Test
		public void clipsIntersect() throws Exception {
			BufferedImage img = paint(null, "0 0 50 100 re W n 0 0 100 50 re W n 0 0 100 100 re f");
			assertEquals(BLACK, at(img, 25, 25));
			assertEquals(WHITE, at(img, 75, 25));
			assertEquals(WHITE, at(img, 25, 75));
		}

		@Test
		public void clipUsesTransformAtTheTimeItIsSet() throws Exception {
			BufferedImage img = paint(null, "q 0.5 0 0 0.5 0 0 cm 0 0 100 100 re W n 2 0 0 2 0 0 cm 0 0 100 100 re f Q");
			assertEquals(BLACK, at(img, 25, 25));
			assertEquals(WHITE, at(img, 75, 75));
		}

		@Test
		public void evenOddClipLeavesAHole() throws Exception {
			BufferedImage img = paint(null, "0 0 100 100 re 25 25 50 50 re W* n 0 0 100 100 re f");
			assertEquals(BLACK, at(img, 10, 10));
			assertEquals(WHITE, at(img, 50, 50));
		}
	}

	@Nested
	public class PathPainting {
		@Test
		public void evenOddFillLeavesInnerSquareEmpty() throws Exception {
			BufferedImage img = paint(null, "0 0 100 100 re 25 25 50 50 re f*");
			assertEquals(BLACK, at(img, 10, 10));
			assertEquals(WHITE, at(img, 50, 50));
		}

		@Test
		public void nonZeroFillCoversInnerSquareOfSameDirection() throws Exception {
			BufferedImage img = paint(null, "0 0 100 100 re 25 25 50 50 re f");
			assertEquals(BLACK, at(img, 50, 50));
		}

		@Test
		public void strokeUsesStrokeColorAndWidth() throws Exception {
			BufferedImage img = paint(null, "1 0 0 rg 0 0 1 RG 10 w 0 50 m 100 50 l S");
			assertEquals(BLUE, at(img, 50, 53));
			assertEquals(BLUE, at(img, 50, 47));
			assertEquals(WHITE, at(img, 50, 60));
		}

		@Test
		public void dashPatternLeavesGaps() throws Exception {
			BufferedImage img = paint(null, "[10 10] 0 d 4 w 0 50 m 100 50 l S");
			assertEquals(BLACK, at(img, 5, 50));
			assertEquals(WHITE, at(img, 15, 50));
			assertEquals(BLACK, at(img, 25, 50));
		}

		@Test
		public void roundLineJoinRoundsTheCorner() throws Exception {
			// The outer edges meet at (50, 60 + 10 / sin 36.87) = (50, 76.7) when mitered; the
			// round join ends 10 above the corner.
			BufferedImage img = paint(null, "1 j 20 w 20 20 m 50 60 l 80 20 l S");
			assertEquals(BLACK, at(img, 50, 68));
			assertEquals(WHITE, at(img, 50, 74));
		}

		@Test
		public void zeroWidthLineIsStillPainted() throws Exception {
			BufferedImage img = paint(null, "0 w 0 50.5 m 100 50.5 l S");
			int dark = 0;
			for (int y = 45; y < 56; y++)
				if (at(img, 50, y) != WHITE)
					dark++;
			assertTrue(dark >= 1 && dark <= 2, "rows painted: " + dark);
		}

		@Test
		public void fillAndStrokePaintsBoth() throws Exception {
			BufferedImage img = paint(null, "1 0 0 rg 0 0 1 RG 6 w 20 20 60 60 re B");
			assertEquals(RED, at(img, 50, 50));
			assertEquals(BLUE, at(img, 20, 50));
		}

		@Test
		public void lineWidthFromExtGState() throws Exception {
			PdfDictionary gs = new PdfDictionary();
			gs.put("LW", new PdfInteger(20));
			PdfDictionary gsDict = new PdfDictionary();
			gsDict.put("GS1", gs);
			PdfDictionary res = new PdfDictionary();
			res.put("ExtGState", gsDict);
			BufferedImage img = paint(res, "/GS1 gs 0 50 m 100 50 l S");
			assertEquals(BLACK, at(img, 50, 58));
			assertEquals(WHITE, at(img, 50, 62));
		}

		private PdfDictionary extGState(String key, com.solvalio.pdf.objects.PdfObject value) {
			PdfDictionary gs = new PdfDictionary();
			gs.put(key, value);
			PdfDictionary gsDict = new PdfDictionary();
			gsDict.put("GS1", gs);
			PdfDictionary res = new PdfDictionary();
			res.put("ExtGState", gsDict);
			return res;
		}

		@Test
		public void fillOpacityBlendsWithThePage() throws Exception {
			BufferedImage img = paint(extGState("ca", new com.solvalio.pdf.objects.PdfReal(0.5)), "/GS1 gs 0 0 100 100 re f");
			assertEquals(128, at(img, 50, 50) & 0xff, 2);
		}

		@Test
		public void strokeOpacityAppliesToStrokesOnly() throws Exception {
			BufferedImage img = paint(extGState("CA", new com.solvalio.pdf.objects.PdfReal(0.5)), "/GS1 gs 10 w 0 50 m 100 50 l S 0 0 20 20 re f");
			assertEquals(128, at(img, 50, 50) & 0xff, 2);
			assertEquals(0xff000000, at(img, 10, 10));
		}

		@Test
		public void blendModeFromExtGState() throws Exception {
			BufferedImage img = paint(extGState("BM", new PdfName("Multiply")), "1 1 0 rg 0 0 100 100 re f /GS1 gs 0 0 1 rg 0 0 50 100 re f");
			assertEquals(0xff000000, at(img, 25, 50));
		}

		private PdfDictionary softMask(String subtype, String group) {
			PDFStream g = stream(group);
			g.put("Subtype", new PdfName("Form"));
			g.put("BBox", bbox());
			PdfDictionary smask = new PdfDictionary();
			smask.put("S", new PdfName(subtype));
			smask.put("G", g);
			return extGState("SMask", smask);
		}

		@Test
		public void luminositySoftMaskLetsPaintThroughWhereTheGroupIsLight() throws Exception {
			BufferedImage img = paint(softMask("Luminosity", "1 g 0 0 50 100 re f 0.5 g 50 50 50 50 re f"), "/GS1 gs 0 0 100 100 re f");
			assertEquals(0xff000000, at(img, 25, 50));
			assertEquals(WHITE, at(img, 75, 25));
			assertEquals(128, at(img, 75, 75) & 0xff, 2);
		}

		@Test
		public void alphaSoftMaskUsesTheGroupsOpacity() throws Exception {
			BufferedImage img = paint(softMask("Alpha", "0 0 1 rg 0 0 50 100 re f"), "/GS1 gs 1 0 0 rg 0 0 100 100 re f");
			assertEquals(RED, at(img, 25, 50));
			assertEquals(WHITE, at(img, 75, 50));
		}

		@Test
		public void softMaskEndsWithItsSavedState() throws Exception {
			BufferedImage img = paint(softMask("Alpha", "0 0 50 100 re f"), "q /GS1 gs Q 0 0 100 100 re f");
			assertEquals(0xff000000, at(img, 75, 50));
		}

		@Test
		public void badOperandsSpoilOnlyTheirOperator() throws Exception {
			BufferedImage img = paint(null, "10 10 re 1 0 0 rg 10 10 20 20 re f");
			assertEquals(RED, at(img, 15, 15));
			assertEquals(1, errors.size(), errors.toString());
		}

		@Test
		public void commentsInlineDictionariesAndUnknownOperatorsAreSkipped() throws Exception {
			BufferedImage img = paint(null, "% a comment 1 0 0 rg\nq /Span <</MCID 0 /Alt (x\\)y)>> BDC 1 0 0 rg 0 0 10 10 re f EMC Q BX 1 2 frob EX /Missing Do 0 0 1 rg 20 20 10 10 re f");
			assertEquals(RED, at(img, 5, 5));
			assertEquals(BLUE, at(img, 25, 25));
		}

		@Test
		public void missingResourceIsReportedAndTheRestPainted() throws Exception {
			BufferedImage img = paint(null, "/NoSuchSpace cs 1 0 0 rg 10 10 20 20 re f");
			assertEquals(RED, at(img, 15, 15));
			assertEquals(1, errors.size(), errors.toString());
		}
	}

	@Nested
	public class ColorOperators {
		@Test
		public void grayLevel() throws Exception {
			BufferedImage img = paint(null, "0.5 g 0 0 100 100 re f");
			assertEquals(0xff808080, at(img, 50, 50));
		}

		@Test
		public void cmykIsConvertedToRgb() throws Exception {
			BufferedImage img = paint(null, "0 1 1 0 k 0 0 50 100 re f 0 0 0 1 k 50 0 50 100 re f");
			assertEquals(RED, at(img, 25, 50));
			assertEquals(BLACK, at(img, 75, 50));
		}

		@Test
		public void colorSpaceOperatorSelectsInitialColor() throws Exception {
			BufferedImage img = paint(null, "1 0 0 rg /DeviceRGB cs 0 0 100 100 re f");
			assertEquals(BLACK, at(img, 50, 50));
		}

		@Test
		public void scSetsComponentsInCurrentSpace() throws Exception {
			BufferedImage img = paint(null, "/DeviceCMYK cs 0 1 1 0 sc 0 0 100 100 re f");
			assertEquals(RED, at(img, 50, 50));
		}
	}

	@Nested
	public class ShadingsAndPatterns {
		private PdfDictionary axial() {
			PdfDictionary fn = new PdfDictionary();
			fn.put("FunctionType", new PdfInteger(2));
			fn.put("Domain", ints(0, 1));
			fn.put("C0", ints(1, 0, 0));
			fn.put("C1", ints(0, 0, 1));
			fn.put("N", new PdfInteger(1));
			PdfDictionary sh = new PdfDictionary();
			sh.put("ShadingType", new PdfInteger(2));
			sh.put("ColorSpace", new PdfName("DeviceRGB"));
			sh.put("Coords", ints(0, 0, 100, 0));
			sh.put("Function", fn);
			return sh;
		}

		@Test
		public void shOperatorFillsTheClipWithTheGradient() throws Exception {
			PdfDictionary shadings = new PdfDictionary();
			shadings.put("Sh1", axial());
			PdfDictionary res = new PdfDictionary();
			res.put("Shading", shadings);
			BufferedImage img = paint(res, "0 0 100 50 re W n /Sh1 sh");
			int left = at(img, 2, 25), right = at(img, 97, 25);
			assertTrue((left >> 16 & 0xff) > 240 && (left & 0xff) < 15, Integer.toHexString(left));
			assertTrue((right & 0xff) > 240 && (right >> 16 & 0xff) < 15, Integer.toHexString(right));
			assertEquals(WHITE, at(img, 50, 75));
		}

		@Test
		public void radialShadingBlendsFromInnerToOuterCircle() throws Exception {
			PdfDictionary sh = axial();
			sh.put("ShadingType", new PdfInteger(3));
			sh.put("Coords", ints(50, 50, 0, 50, 50, 40));
			PdfDictionary shadings = new PdfDictionary();
			shadings.put("Sh1", sh);
			PdfDictionary res = new PdfDictionary();
			res.put("Shading", shadings);
			BufferedImage img = paint(res, "/Sh1 sh");
			int center = at(img, 50, 50), edge = at(img, 50, 88);
			assertTrue((center >> 16 & 0xff) > 240 && (center & 0xff) < 15, Integer.toHexString(center));
			assertTrue((edge & 0xff) > 220 && (edge >> 16 & 0xff) < 35, Integer.toHexString(edge));
			// outside the outer circle, without Extend, nothing is painted
			assertEquals(WHITE, at(img, 3, 3));
		}

		/** Resources with the shading pattern P1, which paints axial(). */
		private PdfDictionary axialPattern() {
			PdfDictionary pattern = new PdfDictionary();
			pattern.put("PatternType", new PdfInteger(2));
			pattern.put("Shading", axial());
			PdfDictionary patterns = new PdfDictionary();
			patterns.put("P1", pattern);
			PdfDictionary res = new PdfDictionary();
			res.put("Pattern", patterns);
			return res;
		}

		private PdfDictionary tiling(int paintType) {
			PDFStream cell = stream("1 0 0 rg 0 0 5 5 re f");
			cell.put("PatternType", new PdfInteger(1));
			cell.put("PaintType", new PdfInteger(paintType));
			cell.put("TilingType", new PdfInteger(1));
			cell.put("BBox", ints(0, 0, 10, 10));
			cell.put("XStep", new PdfInteger(10));
			cell.put("YStep", new PdfInteger(10));
			PdfDictionary patterns = new PdfDictionary();
			patterns.put("P1", cell);
			PdfDictionary res = new PdfDictionary();
			res.put("Pattern", patterns);
			return res;
		}

		@Test
		public void coonsPatchMeshBlendsItsCornerColors() throws Exception {
			int[][] points = { { 0, 0 }, { 0, 33 }, { 0, 67 }, { 0, 100 }, { 33, 100 }, { 67, 100 }, { 100, 100 }, { 100, 67 }, { 100, 33 },
					{ 100, 0 }, { 67, 0 }, { 33, 0 } };
			int[][] colors = { { 255, 0, 0 }, { 255, 0, 0 }, { 0, 0, 255 }, { 0, 0, 255 } };
			byte[] data = new byte[1 + 24 + 12];
			int n = 1;
			for (int[] pt : points) {
				data[n++] = (byte) pt[0];
				data[n++] = (byte) pt[1];
			}
			for (int[] c : colors)
				for (int v : c)
					data[n++] = (byte) v;
			PDFStream sh = new PDFStream();
			sh.put("ShadingType", new PdfInteger(6));
			sh.put("ColorSpace", new PdfName("DeviceRGB"));
			sh.put("BitsPerCoordinate", new PdfInteger(8));
			sh.put("BitsPerComponent", new PdfInteger(8));
			sh.put("BitsPerFlag", new PdfInteger(8));
			sh.put("Decode", ints(0, 255, 0, 255, 0, 1, 0, 1, 0, 1));
			sh.setData(data);
			PdfDictionary shadings = new PdfDictionary();
			shadings.put("Sh1", sh);
			PdfDictionary res = new PdfDictionary();
			res.put("Shading", shadings);
			BufferedImage img = paint(res, "/Sh1 sh");
			int left = at(img, 3, 50), right = at(img, 97, 50), middle = at(img, 50, 50);
			assertTrue((left >> 16 & 0xff) > 240 && (left & 0xff) < 15, Integer.toHexString(left));
			assertTrue((right & 0xff) > 240 && (right >> 16 & 0xff) < 15, Integer.toHexString(right));
			assertEquals(128, middle >> 16 & 0xff, 8);
			assertEquals(128, middle & 0xff, 8);
			// the corners keep their own colors (p03 red, p30 blue)
			int topLeft = at(img, 1, 98), bottomRight = at(img, 98, 1);
			assertTrue((topLeft >> 16 & 0xff) > 240 && (topLeft & 0xff) < 15, Integer.toHexString(topLeft));
			assertTrue((bottomRight & 0xff) > 240 && (bottomRight >> 16 & 0xff) < 15, Integer.toHexString(bottomRight));
		}

		private BufferedImage mesh(int type, byte[] data, com.solvalio.pdf.objects.PdfObject extraValue) throws Exception {
			PDFStream sh = new PDFStream();
			sh.put("ShadingType", new PdfInteger(type));
			sh.put("ColorSpace", new PdfName("DeviceRGB"));
			sh.put("BitsPerCoordinate", new PdfInteger(8));
			sh.put("BitsPerComponent", new PdfInteger(8));
			if (type == 4)
				sh.put("BitsPerFlag", new PdfInteger(8));
			else
				sh.put("VerticesPerRow", extraValue);
			sh.put("Decode", ints(0, 255, 0, 255, 0, 1, 0, 1, 0, 1));
			sh.setData(data);
			PdfDictionary shadings = new PdfDictionary();
			shadings.put("Sh1", sh);
			PdfDictionary res = new PdfDictionary();
			res.put("Shading", shadings);
			return paint(res, "/Sh1 sh");
		}

		private byte[] bytes(int... values) {
			byte[] b = new byte[values.length];
			for (int i = 0; i < values.length; i++)
				b[i] = (byte) values[i];
			return b;
		}

		@Test
		public void freeFormTriangleMeshBlendsVertexColors() throws Exception {
			// flag x y r g b, three times
			BufferedImage img = mesh(4, bytes(0, 0, 0, 255, 0, 0, 0, 100, 0, 0, 255, 0, 0, 0, 100, 0, 0, 255), null);
			int nearRed = at(img, 3, 3), nearGreen = at(img, 94, 3);
			assertTrue((nearRed >> 16 & 0xff) > 230, Integer.toHexString(nearRed));
			assertTrue((nearGreen >> 8 & 0xff) > 220, Integer.toHexString(nearGreen));
			assertEquals(WHITE, at(img, 90, 90));
		}

		@Test
		public void latticeMeshJoinsItsRows() throws Exception {
			// two rows of two vertices: x y r g b
			BufferedImage img = mesh(5, bytes(0, 0, 255, 0, 0, 100, 0, 255, 0, 0, 0, 100, 0, 0, 255, 100, 100, 0, 0, 255), new PdfInteger(2));
			int bottom = at(img, 50, 2), top = at(img, 50, 97);
			assertTrue((bottom >> 16 & 0xff) > 240 && (bottom & 0xff) < 15, Integer.toHexString(bottom));
			assertTrue((top & 0xff) > 240 && (top >> 16 & 0xff) < 15, Integer.toHexString(top));
		}

		@Test
		public void functionShadingColorsItsDomainOnly() throws Exception {
			// red = x, blue = y over the domain 0..1, placed at 0..50 by the matrix
			PDFStream fn = stream("{ 0 exch }");
			fn.put("FunctionType", new PdfInteger(4));
			fn.put("Domain", ints(0, 1, 0, 1));
			fn.put("Range", ints(0, 1, 0, 1, 0, 1));
			PdfDictionary sh = new PdfDictionary();
			sh.put("ShadingType", new PdfInteger(1));
			sh.put("ColorSpace", new PdfName("DeviceRGB"));
			sh.put("Matrix", ints(50, 0, 0, 50, 0, 0));
			sh.put("Function", fn);
			PdfDictionary shadings = new PdfDictionary();
			shadings.put("Sh1", sh);
			PdfDictionary res = new PdfDictionary();
			res.put("Shading", shadings);
			BufferedImage img = paint(res, "/Sh1 sh");
			int c = at(img, 40, 10);
			assertEquals(204, c >> 16 & 0xff, 8);
			assertEquals(0, c >> 8 & 0xff);
			assertEquals(51, c & 0xff, 8);
			assertEquals(WHITE, at(img, 75, 75));
		}

		@Test
		public void tilingPatternRepeatsItsCell() throws Exception {
			BufferedImage img = paint(tiling(1), "/Pattern cs /P1 scn 0 0 100 100 re f");
			assertEquals(RED, at(img, 2, 2));
			assertEquals(RED, at(img, 12, 42));
			assertEquals(WHITE, at(img, 7, 7));
			assertEquals(WHITE, at(img, 17, 47));
		}

		@Test
		public void uncoloredTilingPatternTakesTheGivenColor() throws Exception {
			PdfDictionary res = tiling(2);
			PdfArray space = new PdfArray();
			space.add(new PdfName("Pattern"));
			space.add(new PdfName("DeviceRGB"));
			PdfDictionary spaces = new PdfDictionary();
			spaces.put("PCS", space);
			res.put("ColorSpace", spaces);
			BufferedImage img = paint(res, "/PCS cs 0 0 1 /P1 scn 0 0 100 100 re f");
			assertEquals(BLUE, at(img, 22, 32));
			assertEquals(WHITE, at(img, 27, 37));
		}

		@Test
		public void patternMatrixMovesTheCells() throws Exception {
			PdfDictionary res = tiling(1);
			((PdfDictionary) ((PdfDictionary) res.get("Pattern")).get("P1")).put("Matrix", ints(1, 0, 0, 1, 5, 5));
			BufferedImage img = paint(res, "/Pattern cs /P1 scn 0 0 100 100 re f");
			assertEquals(WHITE, at(img, 2, 2));
			assertEquals(RED, at(img, 7, 7));
		}

		@Test
		public void strokesPaintWithTheirOwnPattern() throws Exception {
			PdfDictionary res = axialPattern();
			BufferedImage img = paint(res, "/Pattern CS /P1 SCN 0 1 0 rg 20 w 0 50 m 100 50 l S 0 0 10 10 re f");
			int left = at(img, 2, 50), right = at(img, 97, 50);
			assertTrue((left >> 16 & 0xff) > 240 && (left & 0xff) < 15, Integer.toHexString(left));
			assertTrue((right & 0xff) > 240 && (right >> 16 & 0xff) < 15, Integer.toHexString(right));
			// fills keep their color
			assertEquals(0xff00ff00, at(img, 5, 5));
		}

		@Test
		public void shadingPatternPaintsFills() throws Exception {
			PdfDictionary res = axialPattern();
			BufferedImage img = paint(res, "/Pattern cs /P1 scn 0 50 100 50 re f 1 0 0 rg 0 0 10 10 re f");
			int left = at(img, 2, 75), right = at(img, 97, 75);
			assertTrue((left >> 16 & 0xff) > 240, Integer.toHexString(left));
			assertTrue((right & 0xff) > 240, Integer.toHexString(right));
			// a plain color afterwards ends the pattern
			assertEquals(RED, at(img, 5, 5));
		}

		@Test
		public void shadingPatternFillsAViewScrolledPastTheScreenHeight() throws Exception {
			PdfDictionary res = axialPattern();
			// Swing paints into a back buffer of the screen's configuration, whose bounds are the
			// screen's; a view scrolled down by 5000 pixels paints through a translated graphics
			VolatileImage buffer = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
					.getDefaultConfiguration().createCompatibleVolatileImage(100, 100);
			Graphics2D g = buffer.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 100, 100);
			g.translate(0, -5000);
			render(g, new AffineTransform(1, 0, 0, -1, 0, 5100), new FormFieldContext(), res, "/Pattern cs /P1 scn 0 0 100 100 re f");
			g.dispose();
			BufferedImage img = buffer.getSnapshot();
			int left = at(img, 2, 50), right = at(img, 97, 50);
			assertTrue((left >> 16 & 0xff) > 240 && (left & 0xff) < 15, Integer.toHexString(left));
			assertTrue((right & 0xff) > 240 && (right >> 16 & 0xff) < 15, Integer.toHexString(right));
		}
	}

	@Nested
	public class Text {
		private PdfDictionary helvetica() {
			PdfDictionary font = new PdfDictionary();
			font.put("Type", new PdfName("Font"));
			font.put("Subtype", new PdfName("Type1"));
			font.put("BaseFont", new PdfName("Helvetica"));
			PdfDictionary fonts = new PdfDictionary();
			fonts.put("F1", font);
			PdfDictionary res = new PdfDictionary();
			res.put("Font", fonts);
			return res;
		}

		private int darkPixels(BufferedImage img, int x0, int x1) {
			int n = 0;
			for (int x = x0; x < x1; x++)
				for (int y = 0; y < 100; y++)
					if ((img.getRGB(x, y) & 0xff) < 128)
						n++;
			return n;
		}

		@Test
		public void textIsPaintedAtTheTextPosition() throws Exception {
			BufferedImage img = paint(helvetica(), "BT /F1 30 Tf 50 40 Td (HH) Tj ET");
			assertTrue(darkPixels(img, 50, 100) > 50);
			assertEquals(0, darkPixels(img, 0, 48));
			assertTrue(errors.isEmpty(), errors.toString());
		}

		@Test
		public void eachStringStartsWhereTheLastEnded() throws Exception {
			BufferedImage once = paint(helvetica(), "BT /F1 30 Tf 10 40 Td (HH) Tj ET");
			BufferedImage twice = paint(helvetica(), "BT /F1 30 Tf 10 40 Td (H) Tj (H) Tj ET");
			BufferedImage array = paint(helvetica(), "BT /F1 30 Tf 10 40 Td [(H) (H)] TJ ET");
			assertEquals(darkPixels(once, 0, 100), darkPixels(twice, 0, 100));
			for (int x = 0; x < 100; x++)
				for (int y = 0; y < 100; y++) {
					assertEquals(once.getRGB(x, y), twice.getRGB(x, y));
					assertEquals(once.getRGB(x, y), array.getRGB(x, y));
				}
		}

		@Test
		public void arrayAdjustmentMovesLaterStrings() throws Exception {
			BufferedImage img = paint(helvetica(), "BT /F1 30 Tf 0 40 Td [(H) -2000 (H)] TJ ET");
			// -2000 thousandths of 30 units moves the second H 60 units right
			assertTrue(darkPixels(img, 62, 100) > 20);
			assertEquals(0, darkPixels(img, 25, 58));
		}

		private PdfDictionary type3(String glyph) {
			PDFStream proc = stream(glyph);
			PdfDictionary procs = new PdfDictionary();
			procs.put("sq", proc);
			PdfArray differences = new PdfArray();
			differences.add(new PdfInteger(65));
			differences.add(new PdfName("sq"));
			PdfDictionary encoding = new PdfDictionary();
			encoding.put("Type", new PdfName("Encoding"));
			encoding.put("Differences", differences);
			PdfDictionary font = new PdfDictionary();
			font.put("Type", new PdfName("Font"));
			font.put("Subtype", new PdfName("Type3"));
			font.put("FontBBox", ints(0, 0, 1000, 1000));
			PdfArray matrix = new PdfArray();
			for (double v : new double[] { 0.001, 0, 0, 0.001, 0, 0 })
				matrix.add(new com.solvalio.pdf.objects.PdfReal(v));
			font.put("FontMatrix", matrix);
			font.put("CharProcs", procs);
			font.put("Encoding", encoding);
			font.put("FirstChar", new PdfInteger(65));
			font.put("LastChar", new PdfInteger(65));
			font.put("Widths", ints(1000));
			PdfDictionary fonts = new PdfDictionary();
			fonts.put("T3", font);
			PdfDictionary res = new PdfDictionary();
			res.put("Font", fonts);
			return res;
		}

		@Test
		public void type3GlyphWithBoxIsPaintedInTheFillColor() throws Exception {
			BufferedImage img = paint(type3("1000 0 0 0 1000 1000 d1 0 0 1000 1000 re f"), "BT /T3 20 Tf 1 0 0 rg 10 10 Td (AA) Tj ET");
			assertEquals(RED, at(img, 15, 15));
			// the second glyph starts one width (20 units) further
			assertEquals(RED, at(img, 45, 15));
			assertEquals(WHITE, at(img, 55, 15));
			assertEquals(WHITE, at(img, 15, 35));
		}

		@Test
		public void type3GlyphWithoutBoxKeepsItsOwnColors() throws Exception {
			BufferedImage img = paint(type3("1000 0 d0 0 0 1 rg 0 0 1000 1000 re f"), "BT /T3 20 Tf 1 0 0 rg 10 10 Td (A) Tj ET");
			assertEquals(BLUE, at(img, 15, 15));
		}

		@Test
		public void clippingRenderModeClipsLaterPaintingToTheGlyphs() throws Exception {
			BufferedImage img = paint(helvetica(), "BT 7 Tr /F1 60 Tf 10 30 Td (H) Tj ET 1 0 0 rg 0 0 100 100 re f");
			int red = 0;
			for (int x = 0; x < 100; x++)
				for (int y = 0; y < 100; y++)
					if (img.getRGB(x, y) == RED)
						red++;
			assertTrue(red > 200 && red < 3000, "red pixels: " + red);
			assertEquals(WHITE, at(img, 95, 95));
			assertEquals(WHITE, at(img, 5, 5));
		}

		@Test
		public void invisibleRenderModePaintsNothing() throws Exception {
			BufferedImage img = paint(helvetica(), "BT 3 Tr /F1 30 Tf 10 40 Td (HH) Tj ET");
			assertEquals(0, darkPixels(img, 0, 100));
		}
	}

	@Nested
	public class Images {
		@Test
		public void imageXObjectFillsTheUnitSquareOfUserSpace() throws Exception {
			PDFStream image = new PDFStream();
			image.put("Type", new PdfName("XObject"));
			image.put("Subtype", new PdfName("Image"));
			image.put("Width", new PdfInteger(2));
			image.put("Height", new PdfInteger(1));
			image.put("ColorSpace", new PdfName("DeviceRGB"));
			image.put("BitsPerComponent", new PdfInteger(8));
			image.setData(new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 });
			BufferedImage img = paint(xobjects("Im1", image), "q 80 0 0 40 10 20 cm /Im1 Do Q");
			// left half red, right half blue, over x 10..90, y 20..60
			assertEquals(RED, at(img, 30, 40));
			assertEquals(BLUE, at(img, 70, 40));
			assertEquals(WHITE, at(img, 50, 70));
			assertTrue(errors.isEmpty(), errors.toString());
		}

		@Test
		public void inlineImageIsDrawnAndParsingGoesOnAfterIt() throws Exception {
			String content = "q 80 0 0 40 10 20 cm BI /W 2 /H 1 /CS /RGB /BPC 8 ID \u00ff\u0000\u0000\u0000\u0000\u00ff\nEI Q 0 1 0 rg 0 0 5 5 re f";
			BufferedImage img = paint(null, content);
			assertEquals(RED, at(img, 30, 40));
			assertEquals(BLUE, at(img, 70, 40));
			assertEquals(0xff00ff00, at(img, 2, 2));
			assertTrue(errors.isEmpty(), errors.toString());
		}
	}

	@Nested
	public class OptionalContent {
		private final PdfDictionary on = ocg("On"), off = ocg("Off");

		private PdfDictionary ocg(String name) {
			PdfDictionary d = new PdfDictionary();
			d.put("Type", new PdfName("OCG"));
			d.put("Name", new com.solvalio.pdf.objects.PDFString(name));
			return d;
		}

		private FormFieldContext layers() throws Exception {
			PdfArray offList = new PdfArray();
			offList.add(off);
			PdfDictionary config = new PdfDictionary();
			config.put("OFF", offList);
			PdfDictionary props = new PdfDictionary();
			props.put("D", config);
			PdfDictionary catalog = new PdfDictionary();
			catalog.put("OCProperties", props);
			com.solvalio.pdfViewer.resources.LayerManager manager = new com.solvalio.pdfViewer.resources.LayerManager();
			manager.loadLayers(catalog);
			return new FormFieldContext(null, manager);
		}

		private PdfDictionary properties() {
			PdfDictionary p = new PdfDictionary();
			p.put("L1", on);
			p.put("L2", off);
			PdfDictionary res = new PdfDictionary();
			res.put("Properties", p);
			return res;
		}

		@Test
		public void markedContentOfALayerThatIsOffIsNotPainted() throws Exception {
			BufferedImage img = paint(layers(), properties(),
					"/OC /L2 BDC 1 0 0 rg 0 0 50 100 re f EMC /OC /L1 BDC 0 0 1 rg 50 0 50 100 re f EMC 0 1 0 rg 0 0 10 10 re f");
			assertEquals(WHITE, at(img, 25, 50));
			assertEquals(BLUE, at(img, 75, 50));
			// after EMC, painting goes on, and the color set inside the hidden section holds
			assertEquals(0xff00ff00, at(img, 5, 5));
		}

		@Test
		public void hiddenSectionsNestAndClipsInsideThemStillCount() throws Exception {
			BufferedImage img = paint(layers(), properties(), "/OC /L2 BDC /Span BMC 0 0 50 100 re f EMC 0 0 50 100 re W n EMC 0 0 100 100 re f");
			assertEquals(BLACK, at(img, 25, 50));
			assertEquals(WHITE, at(img, 75, 50));
		}

		@Test
		public void formWithAnOcEntryThatIsOffIsSkipped() throws Exception {
			PDFStream form = stream("0 0 100 100 re f");
			form.put("Subtype", new PdfName("Form"));
			form.put("BBox", bbox());
			form.put("OC", off);
			BufferedImage img = paint(layers(), xobjects("Fm1", form), "/Fm1 Do");
			assertEquals(WHITE, at(img, 50, 50));
		}
	}

	@Test
	public void namedColorSpaceComesFromResources() throws Exception {
		PdfArray indexed = new PdfArray();
		indexed.add(new PdfName("Indexed"));
		indexed.add(new PdfName("DeviceRGB"));
		indexed.add(new PdfInteger(1));
		indexed.add(new com.solvalio.pdf.objects.PDFString(new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 }));
		PdfDictionary spaces = new PdfDictionary();
		spaces.put("CS1", indexed);
		PdfDictionary res = new PdfDictionary();
		res.put("ColorSpace", spaces);
		BufferedImage img = paint(res, "/CS1 cs 1 sc 0 0 50 100 re f 0 sc 50 0 50 100 re f");
		assertEquals(BLUE, at(img, 25, 50));
		assertEquals(RED, at(img, 75, 50));
	}

	private static PdfArray ints(int... values) {
		PdfArray a = new PdfArray();
		for (int v : values)
			a.add(new PdfInteger(v));
		return a;
	}

	private static PdfArray bbox() {
		PdfArray a = new PdfArray();
		for (int v : new int[] { 0, 0, 100, 100 })
			a.add(new PdfInteger(v));
		return a;
	}

	private static PdfDictionary xobjects(String name, PDFStream form) {
		PdfDictionary xo = new PdfDictionary();
		xo.put(name, form);
		PdfDictionary res = new PdfDictionary();
		res.put("XObject", xo);
		return res;
	}
}
