/*
 * Checks the static helpers of PdfUtil, grouped by kind in nested classes. The groups cover
 * reading numbers, booleans and text from PDF objects, Java values and typed strings; comparing
 * names and strings; normalizing angles and building the transforms between page space, annotation
 * boxes and rendered images; escaping XML and reading file URLs; and the offsets of a page's shown
 * area. Page helpers are given a dynamic-proxy page that answers only its display box.
 */
package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfReal;

class PdfUtilTest {

	@Nested
	class Numbers {
		@Test
		void readsPdfAndJavaNumbers() {
			// The same converters accept PDF numbers and Java Numbers.
			assertEquals(2.5, PdfUtil.toDouble(new PdfReal(2.5)));
			assertEquals(7, PdfUtil.toInt(new PdfInteger(7)));
			assertEquals(1.5f, PdfUtil.toFloat(Double.valueOf(1.5)));
			assertEquals(-2, PdfUtil.toInt(new PdfReal(-2.7)), "cut toward zero");
		}

		@Test
		void readsTheNumberATextStartsWith() {
			// zoom combo items such as "125%" and the fit entries that stand for no zoom
			assertEquals(125, PdfUtil.toInt("125%"));
			assertEquals(-0.5, PdfUtil.toDouble(" -0.5pt"));
			assertEquals(0, PdfUtil.toInt("Fit Width"));
			// A PDF string is read by its text, just like a Java string.
			assertEquals(3.0, PdfUtil.toDouble(new PDFString("3")));
		}

		@Test
		void givesZeroOrTheDefaultForNoNumber() {
			assertEquals(0, PdfUtil.toInt(null));
			// Null, a name and other non-numbers give 0. The OrDefault form returns its default
			// for them instead, yet still reads a real number.
			assertEquals(0.0, PdfUtil.toDouble(new PdfName("Width")));
			assertEquals(8, PdfUtil.toIntOrDefault(null, 8));
			assertEquals(8, PdfUtil.toIntOrDefault("abc", 8));
			assertEquals(4, PdfUtil.toIntOrDefault(new PdfInteger(4), 8));
		}

		@Test
		void clampsAndConvertsArrays() throws Exception {
			assertEquals(1f, PdfUtil.toClampedFloat(new PdfReal(1.7), 0, 1));
			assertEquals(0f, PdfUtil.toClampedFloat(new PdfReal(-0.2), 0, 1));
			PdfArray a = new PdfArray();
			a.add(new PdfReal(0.9505));
			a.add(new PdfInteger(1));
			assertEquals(2, PdfUtil.toFloatArray(a).length);
			assertEquals(0.9505f, PdfUtil.toFloatArray(a)[0]);
		}

		@Test
		void parsesWholeTextsStrictlyUnlessGivenADefault() {
			// parseInt trims spaces but rejects trailing text, unlike toInt. The forms that take a
			// default return it for null, for non-numbers and for the empty string instead of
			// throwing.
			assertEquals(24, PdfUtil.parseInt(" 24 "));
			assertThrows(NumberFormatException.class, () -> PdfUtil.parseInt("24x24"));
			assertEquals(1, PdfUtil.parseInt("page", 1));
			assertEquals(1, PdfUtil.parseInt(null, 1));
			assertEquals(2.0, PdfUtil.parseDoubleOrDefault("", 2.0));
		}

		@Test
		void readsHexDigits() {
			assertEquals(10, PdfUtil.hexValue('a'));
			assertEquals(15, PdfUtil.hexValue('F'));
			assertFalse(PdfUtil.isHexDigit('g'));
			// toHex writes two upper-case digits per byte and treats bytes as unsigned, so (byte)
			// 0xFF gives FF.
			assertEquals("00FF7F", PdfUtil.toHex(new byte[] { 0, (byte) 0xFF, 0x7F }));
		}
	}

	@Nested
	class Booleans {
		@Test
		void readsPdfBooleansAndTextAndKeepsTheDefaultOtherwise() {
			// A PdfBoolean gives its own value whatever the default is.
			assertTrue(PdfUtil.toBoolean(new PdfBoolean(true), false));
			assertFalse(PdfUtil.toBoolean(new PdfBoolean(false), true));
			// Text is trimmed and compared without regard to case.
			assertTrue(PdfUtil.toBoolean(" TRUE ", false));
			assertTrue(PdfUtil.toBoolean(null, true));
			assertTrue(PdfUtil.toBoolean("yes", true));
			// getBoolean takes no default and gives false for a number, even for 1.
			assertFalse(PdfUtil.getBoolean(new PdfInteger(1)));
		}
	}

	@Nested
	class TextAndEquality {
		@Test
		void comparesPdfNamesAndStringsByTheirText() {
			// Names and strings compare by their text, so a PDFString and a PdfName with the same
			// letters are equal. isEqual keeps case; equalsIgnoreCase drops it.
			assertTrue(PdfUtil.namesEqual(new PdfName("Highlight"), "Highlight"));
			assertTrue(PdfUtil.isEqual(new PDFString("Draft"), new PdfName("Draft")));
			assertFalse(PdfUtil.isEqual(new PdfName("Draft"), "draft"));
			assertTrue(PdfUtil.equalsIgnoreCase(new PdfName("Draft"), "draft"));
			// Two nulls are equal, but null does not equal the empty string, and an Integer does
			// not match its decimal text.
			assertTrue(PdfUtil.isEqual(null, null));
			assertFalse(PdfUtil.isEqual(null, ""));
			assertFalse(PdfUtil.isEqual(Integer.valueOf(1), "1"));
		}

		@Test
		void seesEmptyAndBlankValues() {
			assertTrue(PdfUtil.isEmpty(null));
			// isEmpty counts null and zero-length text, PDF strings included, but not a space.
			// isBlank also counts whitespace.
			assertTrue(PdfUtil.isEmpty(new PDFString("")));
			assertFalse(PdfUtil.isEmpty(" "));
			assertTrue(PdfUtil.isBlank(" \t"));
			// toText turns null into the empty string, while asString keeps null as null and reads
			// a name's text.
			assertEquals("", PdfUtil.toText(null));
			assertEquals(null, PdfUtil.asString(null));
			assertEquals("Helv", PdfUtil.asString(new PdfName("Helv")));
		}

		@Test
		void ordersNullFirst() {
			// null sorts before any string. Plain compare follows char order, so 'a' (97) sorts
			// after 'B' (66).
			assertTrue(PdfUtil.compare(null, "a") < 0);
			assertTrue(PdfUtil.compareIgnoreCase("b", "A") > 0);
			assertTrue(PdfUtil.compare("b", "A") > 0);
			assertTrue(PdfUtil.compare("a", "B") > 0, "case-sensitive: lower case after upper case");
		}

		@Test
		void comparesAppearanceStringsIgnoringSpacing() {
			// Runs of spaces and line breaks count as one separator and trailing space is ignored,
			// but a changed value, 12 against 10, still differs.
			assertTrue(PdfUtil.sameAppearance("/Helv  12 Tf\n0 g ", "/Helv 12 Tf 0 g"));
			assertFalse(PdfUtil.sameAppearance("/Helv 12 Tf 0 g", "/Helv 10 Tf 0 g"));
		}
	}

	@Nested
	class Rotation {
		@Test
		void bringsAnglesIntoOneTurn() {
			// Angles are brought into one turn by adding or removing whole turns: -90 + 360 = 270,
			// 450 - 360 = 90, and -360 lands on 0.
			assertEquals(270, PdfUtil.normalizeRotation(-90));
			assertEquals(90, PdfUtil.normalizeRotation(450));
			assertEquals(0, PdfUtil.normalizeAngle(-360));
		}

		@Test
		void fitsTurnedContentIntoAnAnnotationRectangle() {
			// a box 200 wide and 100 high, content turned a quarter: the frame is 100 x 200
			TransformedPoint r = PdfUtil.rotationTransform(Math.toRadians(90), new Rectangle2D.Double(30, 40, 200, 100));
			// The returned point holds the frame size, 100 by 200, and is compared by magnitude
			// only.
			assertEquals(100, Math.abs(r.point.getX()), 1e-9);
			assertEquals(200, Math.abs(r.point.getY()), 1e-9);
			// the frame's corners land on the box's corners
			Rectangle2D image = r.transform.createTransformedShape(new Rectangle2D.Double(0, 0, 100, 200)).getBounds2D();
			assertEquals(new Rectangle2D.Double(0, 0, 200, 100), image);
			// and its x axis runs up the box
			Point2D p = r.transform.transform(new Point2D.Double(10, 0), null);
			// (10, 0) maps to (200, 10): distance along the frame's x axis becomes height at the
			// box's right edge.
			assertEquals(200, p.getX(), 1e-9);
			assertEquals(10, p.getY(), 1e-9);
		}

		@Test
		void mapsARotatedPageOntoItsImage() {
			// a 612 x 792 page turned 270 degrees at 144 dpi: a 1584 x 1224 image
			TransformedPoint r = PdfUtil.computeViewTransform(Math.toRadians(270), 2, 612, 792);
			// At scale 2 with a 270-degree turn the sides swap: 792 × 2 = 1584 wide and 612 × 2 =
			// 1224 high.
			assertEquals(1584, Math.abs(r.point.getX()), 1e-9);
			assertEquals(1224, Math.abs(r.point.getY()), 1e-9);
			Rectangle2D image = r.transform.createTransformedShape(new Rectangle2D.Double(0, 0, 612, 792)).getBounds2D();
			// The whole page lands inside the image starting at its origin, with no negative
			// offset left over.
			assertEquals(0, image.getX(), 1e-9);
			assertEquals(0, image.getY(), 1e-9);
			assertEquals(1584, image.getWidth(), 1e-9);
			assertEquals(1224, image.getHeight(), 1e-9);
			// the page's top left corner goes to the image's bottom left
			Point2D corner = r.transform.transform(new Point2D.Double(0, 0), null);
			assertEquals(0, corner.getX(), 1e-9);
			assertEquals(1224, corner.getY(), 1e-9);
		}
	}

	@Nested
	class XmlAndPaths {
		@Test
		void escapesAnAttributeValueForTheCharsetOfTheFile() {
			// Quotes, angle brackets and ampersands become named entities, and é, which is outside
			// US-ASCII, becomes the decimal reference 233.
			assertEquals("a&quot;b&lt;c&amp;&#233;", PdfUtil.escapeXml("a\"b<c&\u00e9", java.nio.charset.StandardCharsets.US_ASCII));
			assertEquals("&#128512;", PdfUtil.escapeXml("\ud83d\ude00", java.nio.charset.StandardCharsets.ISO_8859_1),
					"a character outside the BMP becomes one reference");
			// With no charset only markup and control characters are escaped: the newline becomes
			// &#10; and é stays as it is. A null text gives an empty string.
			assertEquals("line&#10;\u00e9", PdfUtil.escapeXml("line\n\u00e9", null));
			assertEquals("", PdfUtil.escapeXml(null, null));
		}

		@Test
		void turnsAFileUrlIntoItsPath() {
			java.io.File font = new java.io.File(System.getProperty("java.io.tmpdir"), "stamp font.ttf");
			// A file URL, with its space escaped as %20, and a plain path both give the absolute
			// path.
			assertEquals(font.getAbsolutePath(), PdfUtil.toPath(font.toURI().toString()));
			assertEquals(font.getAbsolutePath(), PdfUtil.toPath(font.getPath()));
		}
	}

	@Nested
	class Pages {
		/**
		 * Builds a page that answers only the four display-box getters, each returning the given
		 * number. Any other call throws, which shows that the helpers tested need nothing else.
		 */
		private com.solvalio.pdf.dom.IPDFPage page(double x, double y, double w, double h) {
			return (com.solvalio.pdf.dom.IPDFPage) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { com.solvalio.pdf.dom.IPDFPage.class }, (proxy, method, args) -> {
						switch (method.getName()) {
						case "getDisplayX":
							return x;
						case "getDisplayY":
							return y;
						case "getDisplayWidth":
							return w;
						case "getDisplayHeight":
							return h;
						default:
							throw new UnsupportedOperationException(method.getName());
						}
					});
		}

		@Test
		void theWatermarkTransformUndoesTheMoveOfTheShownAreaToTheOrigin() {
			// a page whose crop box starts at (36, 18): rendering moves that corner to the origin
			com.solvalio.pdf.dom.IPDFPage p = page(36, 18, 540, 756);
			// Rendering shifts by (-36, -18), and concatenating getRenderTransform must give the
			// identity, so for this page that transform is a translation by exactly (36, 18).
			java.awt.geom.AffineTransform render = java.awt.geom.AffineTransform.getTranslateInstance(-PdfUtil.getOffsetX(p), -PdfUtil.getOffsetY(p));
			render.concatenate(PdfUtil.getRenderTransform(p));
			assertTrue(render.isIdentity());
			// Page width and height are the size of the display box, 540 by 756, not the position
			// of its far corner.
			assertEquals(540, PdfUtil.getPageWidth(p));
			assertEquals(756, PdfUtil.getPageHeight(p));
		}
	}
}
