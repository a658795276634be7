/*
 * Converts colors of each space class, built directly, to RGB, with device, CIE-based and special
 * spaces each in a nested class. rgb() drops the alpha byte so results read as 0xRRGGBB. Where a
 * conversion goes through float math or a profile, assertEquals is given a delta. That delta
 * applies to the whole packed int, not to each channel.
 */
package com.solvalio.pdfViewer.color;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdfViewer.function.PdfFunction;

import java.awt.Color;
import java.awt.color.ICC_Profile;
import java.awt.color.ColorSpace;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Converts colors of each PDF color space to sRGB.
 */
public class ColorSpaceTest {

	private static int rgb(ColorConverter cs, float... c) {
		return cs.toRGB(c) & 0xffffff;
	}

	@Nested
	public class DeviceSpaces {
		@Test
		public void grayRgbAndCmykConvert() {
			assertEquals(0x808080, rgb(GrayColorSpace.getInstance(), 0.5f));
			assertEquals(0xff8000, rgb(RgbColorSpace.getInstance(), 1f, 0.5f, 0f));
			// CMYK 0 1 1 0 is full magenta and yellow, which is red; K of 1 alone gives black.
			assertEquals(0xff0000, rgb(CmykColorSpace.getInstance(), 0f, 1f, 1f, 0f));
			assertEquals(0x000000, rgb(CmykColorSpace.getInstance(), 0f, 0f, 0f, 1f));
			// cyan and black together cannot go below zero red
			assertEquals(0x008080, rgb(CmykColorSpace.getInstance(), 1f, 0f, 0f, 0.5f));
		}

		@Test
		public void componentsOutOfRangeOrMissingAreClamped() {
			// Gray 3 clamps to white and -1 to black. RGB given only one component treats the
			// missing green and blue as 0, which gives red.
			assertEquals(0xffffff, rgb(GrayColorSpace.getInstance(), 3f));
			assertEquals(0x000000, rgb(GrayColorSpace.getInstance(), -1f));
			assertEquals(0xff0000, rgb(RgbColorSpace.getInstance(), 1f));
		}

		@Test
		public void initialColorIsBlack() {
			assertEquals(0x000000, rgb(RgbColorSpace.getInstance(), RgbColorSpace.getInstance().getDefaultColor()));
			assertEquals(0x000000, rgb(CmykColorSpace.getInstance(), CmykColorSpace.getInstance().getDefaultColor()));
		}

		@Test
		public void rgbToCmykTakesBlackFromDarkestChannel() {
			// Black is one minus the brightest channel: (1, 0, 0) gives K 0 with M and Y 1; black
			// gives K 1; gray 0.5 gives K 0.5 and no color ink.
			assertArrayEquals(new float[] { 0f, 1f, 1f, 0f }, CmykColorSpace.toCmyk(new float[] { 1f, 0f, 0f }), 1e-6f);
			assertArrayEquals(new float[] { 0f, 0f, 0f, 1f }, CmykColorSpace.toCmyk(new float[] { 0f, 0f, 0f }), 1e-6f);
			assertArrayEquals(new float[] { 0f, 0f, 0f, 0.5f }, CmykColorSpace.toCmyk(new float[] { 0.5f, 0.5f, 0.5f }), 1e-6f);
		}

		@Test
		public void imageSamplesAreScaledFrom255() {
			// An image sample of 128 is 128 / 255, about 0.502, which is 0x80. This overload is
			// not masked, so the opaque alpha 0xff shows.
			assertEquals(0xff808080, GrayColorSpace.getInstance().toRGB(new int[] { 128 }));
		}

		@Test
		public void familyOfDeviceAndCalibratedSpaces() {
			// A device space is its own family and CalGray reports DeviceGray, while Lab has no
			// device family and gives null.
			assertSame(RgbColorSpace.getInstance(), RgbColorSpace.getInstance().getFamily());
			assertSame(GrayColorSpace.getInstance(), new CalGrayColorSpace(null, null, null).getFamily());
			assertNull(new LabColorSpace(new float[] { 0.9505f, 1f, 1.089f }, null, null, null).getFamily());
		}
	}

	@Nested
	public class CieSpaces {
		/**
		 * The white point as XYZ, with Y at 1.
		 */
		private final float[] d65 = { 0.9505f, 1f, 1.089f };

		@Test
		public void labWhiteAndBlack() {
			LabColorSpace lab = new LabColorSpace(d65, null, null, null);
			// With a* and b* at 0, L* 100 gives white and L* 0 gives black.
			assertEquals(0xffffff, rgb(lab, 100f, 0f, 0f));
			assertEquals(0x000000, rgb(lab, 0f, 0f, 0f));
			// a* positive is red-ish
			int c = rgb(lab, 50f, 80f, 0f);
			assertEquals(true, ((c >> 16) & 0xff) > (c & 0xff) && ((c >> 16) & 0xff) > ((c >> 8) & 0xff));
		}

		@Test
		public void labClampsToItsRange() {
			// With a* limited to -10..10, an a* of 90 is clamped to 10, so both colors come out
			// the same.
			LabColorSpace lab = new LabColorSpace(d65, null, new float[] { -10f, 10f }, new float[] { -10f, 10f });
			assertEquals(rgb(lab, 50f, 10f, 0f), rgb(lab, 50f, 90f, 0f));
		}

		@Test
		public void calGrayAppliesGamma() {
			PdfArray white = array(0.9505f, 1f, 1.089f);
			// A null gamma acts as 1, so linear passes its value straight through, while gamma
			// raises it to the power 2.2.
			CalGrayColorSpace linear = new CalGrayColorSpace(white, null, null);
			CalGrayColorSpace gamma = new CalGrayColorSpace(white, null, new PdfReal(2.2));
			assertEquals(0xffffff, rgb(linear, 1f));
			// linear 0.5 is sRGB 188; 0.5 ^ 2.2 is about 0.22, sRGB 128
			assertEquals(188, rgb(linear, 0.5f) & 0xff, 1);
			assertEquals(128, rgb(gamma, 0.5f) & 0xff, 2);
		}

		@Test
		public void calRgbWithIdentityLikeMatrixGivesWhite() {
			// the sRGB primaries' XYZ, column by column
			PdfArray matrix = array(0.4124f, 0.2126f, 0.0193f, 0.3576f, 0.7152f, 0.1192f, 0.1805f, 0.0722f, 0.9505f);
			CalRgbColorSpace cal = new CalRgbColorSpace(array(0.9505f, 1f, 1.089f), null, null, matrix);
			// Full red, green and blue sum to the white point, so the result is white within the
			// delta.
			assertEquals(0xffffff, rgb(cal, 1f, 1f, 1f), 0x010101);
			int red = rgb(cal, 1f, 0f, 0f);
			assertEquals(255, (red >> 16) & 0xff, 1);
			assertEquals(0, (red >> 8) & 0xff, 1);
		}
	}

	@Nested
	public class SpecialSpaces {
		@Test
		public void indexedLooksUpAndClampsTheIndex() {
			// Table entry 0 is red (255 0 0) and entry 1 is blue (0 0 255); the IndexColorModel
			// holds the same two colors.
			byte[] table = { (byte) 255, 0, 0, 0, 0, (byte) 255 };
			IndexColorModel cm = new IndexColorModel(8, 2, new byte[] { (byte) 255, 0 }, new byte[] { 0, 0 }, new byte[] { 0, (byte) 255 });
			IndexedColorSpace indexed = new IndexedColorSpace(cm, RgbColorSpace.getInstance(), table);
			assertEquals(0xff0000, rgb(indexed, 0f));
			assertEquals(0x0000ff, rgb(indexed, 1f));
			// An index of 7 is past hival 1 and is clamped to 1, which is blue.
			assertEquals(0x0000ff, rgb(indexed, 7f));
			// an image sample is the index, not a fraction of 255
			assertEquals(0xff0000ff, indexed.toRGB(new int[] { 1 }));
		}

		@Test
		public void separationRunsTintTransformIntoAlternate() {
			PdfFunction tintToCmyk = new PdfFunction() {
				public float[] evaluate(float[] input) {
					// Maps tint t to CMYK (0, t, t, 0): t 1 is red and t 0 is white.
					return new float[] { 0f, input[0], input[0], 0f };
				}
			};
			SeparationColorSpace sep = new SeparationColorSpace("Red", CmykColorSpace.getInstance(), tintToCmyk);
			assertEquals(0xff0000, rgb(sep, 1f));
			assertEquals(0xffffff, rgb(sep, 0f));
			// The initial color of a separation is full tint, {1}.
			assertArrayEquals(new float[] { 1f }, sep.getDefaultColor());
		}

		@Test
		public void failingTintTransformGivesAlternateBlack() {
			PdfFunction broken = new PdfFunction() {
				public float[] evaluate(float[] input) throws PDFException {
					throw new PDFException("bad function");
				}
			};
			PdfArray names = new PdfArray();
			names.add(new PdfName("Cyan"));
			names.add(new PdfName("Spot"));
			DeviceNColorSpace devn = new DeviceNColorSpace(names, RgbColorSpace.getInstance(), broken);
			// Two colorant names give two components whatever the alternate space has.
			assertEquals(2, devn.getNumComponents());
			// The tint function throws, and the conversion gives the alternate's black instead of
			// passing the exception on.
			assertEquals(0x000000, rgb(devn, 0.5f, 0.5f));
		}

		@Test
		public void patternUsesUnderlyingSpaceForUncoloredPatterns() {
			// Components pass straight to the underlying RGB space; with no underlying space, the
			// pattern space has no components.
			assertEquals(0x00ff00, rgb(new PatternColorSpace(RgbColorSpace.getInstance()), 0f, 1f, 0f));
			assertEquals(0, new PatternColorSpace(null).getNumComponents());
		}

		@Test
		public void iccProfileConverts() {
			IccColorSpace srgb = new IccColorSpace(ICC_Profile.getInstance(ColorSpace.CS_sRGB));
			assertEquals(3, srgb.getNumComponents());
			// The profile path may be off by a little, so the delta is 0x000202.
			assertEquals(0xff0000, rgb(srgb, 1f, 0f, 0f), 0x000202);
			// the shared instance is the profile-less CMYK conversion
			assertEquals(4, IccColorSpace.getInstance().getNumComponents());
			// The profile-less CMYK conversion gives exact red for 0 1 1 0.
			assertEquals(0xff0000, rgb(IccColorSpace.getInstance(), 0f, 1f, 1f, 0f));
		}

		@Test
		public void ycckBecomesCmyk() {
			// One pixel with four byte bands, as a YCCK JPEG decodes.
			WritableRaster r = Raster.createBandedRaster(java.awt.image.DataBuffer.TYPE_BYTE, 1, 1, 4, null);
			// Y=255 with neutral chroma is white: no ink, K kept
			r.setPixel(0, 0, new int[] { 255, 128, 128, 77 });
			int[] px = YccConverter.convert(r).getPixel(0, 0, (int[]) null);
			assertArrayEquals(new int[] { 0, 0, 0, 77 }, px);
		}
	}

	private static PdfArray array(float... values) {
		PdfArray a = new PdfArray();
		for (float v : values)
			a.add(new PdfReal(v));
		return a;
	}
}
