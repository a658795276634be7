/*
 * Tests how FieldAppearance reads a default appearance string. Tf sets the font name and size, and
 * the operands of rg, g or k set the color, its color space and its components. When the field
 * dictionary has no DA, the form's default string passed as the fourth argument is used, and the
 * font is looked up by name in the resources given. Each test builds a field dictionary with
 * withDA and passes null for every other argument it does not need.
 */
package com.solvalio.pdf.form.field;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdfViewer.color.CmykColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class FieldAppearanceTest {

	/**
	 * Builds a field dictionary whose only entry is the DA string, so the constructor finds the
	 * appearance in the dictionary and not in the form-level argument.
	 */
	private static PdfDictionary withDA(String da) {
		PdfDictionary dict = new PdfDictionary();
		dict.put("DA", new PDFString(da));
		return dict;
	}

	@Test
	void readsFontSizeAndColorOfTheDefaultAppearance() throws Exception {
		// Tf takes the name and size written before it, giving Helv and 12; rg takes its three
		// operands 0 0 1, which is pure blue in RGB.
		FieldAppearance fa = new FieldAppearance(withDA("/Helv 12 Tf 0 0 1 rg"), null, null, null);

		assertEquals("Helv", fa.getFontName());
		assertEquals(12f, fa.getFontSize());
		// The font object is derived with the Tf size, so it is 12 as well.
		assertEquals(12.0, fa.getFont().getSize(), 1e-6);
		assertEquals(Color.BLUE, fa.getColor());
		assertSame(RgbColorSpace.getInstance(), fa.getColorSpace());
		assertArrayEquals(new float[] { 0, 0, 1 }, fa.getColorComponents());
		// The string is returned unchanged, not rebuilt from the parsed parts.
		assertEquals("/Helv 12 Tf 0 0 1 rg", fa.getAppearanceString());
	}

	@Test
	void grayAndCmykOperatorsSetTheirColorSpace() throws Exception {
		// The color operator comes before Tf here, so the two are read independently of their
		// order.
		FieldAppearance gray = new FieldAppearance(withDA("0.5 g /Cour 9 Tf"), null, null, null);
		assertSame(GrayColorSpace.getInstance(), gray.getColorSpace());
		assertArrayEquals(new float[] { 0.5f }, gray.getColorComponents());
		assertEquals("Cour", gray.getFontName());

		// With k the four operands 0 0 0 1 mean full black ink, which maps to Color.BLACK.
		FieldAppearance cmyk = new FieldAppearance(withDA("/F1 0 Tf 0 0 0 1 k"), null, null, null);
		assertSame(CmykColorSpace.getInstance(), cmyk.getColorSpace());
		assertEquals(Color.BLACK, cmyk.getColor());
		// a size of 0 is kept: the widget works the size out from its box
		assertEquals(0f, cmyk.getFontSize());
	}

	@Test
	void operandsOfOtherOperatorsDoNotLeakIntoTheColor() throws Exception {
		// "100 Tz" is not a color; "1 0 0" before rg is, and the last Tf wins
		FieldAppearance fa = new FieldAppearance(withDA("/A 8 Tf 100 Tz 1 0 0 rg /B 10 Tf"), null, null, null);
		// Two Tf operators appear, and the later /B 10 replaces /A 8.
		assertEquals("B", fa.getFontName());
		assertEquals(10f, fa.getFontSize());
		assertEquals(Color.RED, fa.getColor());

		// With no rg, g or k, the color falls back to black and no color space is set.
		FieldAppearance noColor = new FieldAppearance(withDA("/Helv 11 Tf 3 Tz"), null, null, null);
		assertEquals(Color.BLACK, noColor.getColor());
		assertNull(noColor.getColorSpace());
	}

	@Test
	void withoutDATheFormsDefaultAppearanceIsRead() throws Exception {
		// The dictionary has no DA, so the fourth argument, the form's default appearance,
		// supplies the name, the size and the returned string.
		FieldAppearance fa = new FieldAppearance(new PdfDictionary(), null, null, "/TiRo 14 Tf 0 g");
		assertEquals("TiRo", fa.getFontName());
		assertEquals(14f, fa.getFontSize());
		assertEquals("/TiRo 14 Tf 0 g", fa.getAppearanceString());

		// With no appearance anywhere, the string is null, the font name falls back to Helv and
		// the size is 0.
		FieldAppearance none = new FieldAppearance(new PdfDictionary(), null, null, null);
		assertNull(none.getAppearanceString());
		assertEquals("Helv", none.getFontName());
		assertEquals(0f, none.getFontSize());
	}

	@Test
	void fontIsLookedUpInTheResourcesByItsName() throws Exception {
		// Builds a resources dictionary of the form Font << TiRo << Type1 Times-Roman >> >> so
		// that the name in Tf can be resolved.
		PdfDictionary times = new PdfDictionary();
		times.put("Type", new PdfName("Font"));
		times.put("Subtype", new PdfName("Type1"));
		times.put("BaseFont", new PdfName("Times-Roman"));
		PdfDictionary fonts = new PdfDictionary();
		fonts.put("TiRo", times);
		PdfDictionary resources = new PdfDictionary();
		resources.put("Font", fonts);

		// The DA names TiRo, so the font is taken from the Font entry of these resources and sized
		// to 10.
		FieldAppearance fa = new FieldAppearance(withDA("/TiRo 10 Tf"), new PageResources(null, resources), null, null);
		assertEquals("Times-Roman", fa.getFont().getName());
		assertEquals(10.0, fa.getFont().getSize(), 1e-6);

		// a name the resources do not hold is drawn with Helvetica
		FieldAppearance missing = new FieldAppearance(withDA("/Nope 10 Tf"), new PageResources(null, resources), null, null);
		// The name from the DA is reported even though the resources do not hold it, and the
		// fallback font still gets the size 10.
		assertEquals("Nope", missing.getFontName());
		assertEquals(10.0, missing.getFont().getSize(), 1e-6);
	}

	@Test
	void settingTheBaseSizeResizesTheFont() throws Exception {
		// A Tf size of 0 is what setBaseSize replaces: afterwards both the reported size and the
		// font's size are 9.5.
		FieldAppearance fa = new FieldAppearance(withDA("/Helv 0 Tf 0 g"), null, null, null);
		fa.setBaseSize(9.5);
		assertEquals(9.5f, fa.getFontSize());
		assertEquals(9.5, fa.getFont().getSize(), 1e-6);
	}
}
