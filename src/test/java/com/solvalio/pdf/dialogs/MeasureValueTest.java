/*
 * Checks the round trip between a PDF array of NumberFormat dictionaries and MeasureValue objects.
 * fromArray reads each dictionary into one value and skips entries that are not dictionaries, and
 * toArray writes the edited list back into the same array. The numberFormat helper builds a
 * dictionary holding only Type, the unit U and the factor C.
 */
package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfReal;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The number formats of a line annotation's /Measure dictionary: 1 pt = 1/72 in, shown as a
 * fraction in sixteenths, with a second format falling back to the defaults.
 */
class MeasureValueTest {

	private static PdfDictionary numberFormat(String unit, double factor) {
		PdfDictionary nf = new PdfDictionary();
		nf.put("Type", new PdfName("NumberFormat"));
		nf.put("U", new PDFString(unit));
		nf.put("C", new PdfReal(factor));
		return nf;
	}

	@Test
	void readsTheFormatsOfAMeasureArrayAndWritesThemBackInPlace() throws Exception {
		PdfDictionary inches = numberFormat("in", 1.0 / 72);
		inches.put("F", new PdfName("F"));
		inches.put("D", new PdfInteger(16));
		inches.put("SS", new PDFString("\""));
		PdfDictionary feet = numberFormat("ft", 12);
		PdfArray x = new PdfArray();
		x.add(inches);
		// The name in the middle is not a format dictionary and is dropped, so three entries give
		// two values.
		x.add(new PdfName("NotAFormat"));
		x.add(feet);

		Vector<MeasureValue> values = MeasureValue.fromArray(x);

		assertEquals(2, values.size());
		assertEquals(1.0 / 72, values.get(0).getValue(), 1e-12);
		assertEquals("in", values.get(0).getUnit());
		assertEquals("F", values.get(0).getFormat());
		assertEquals(16, values.get(0).getPrecision());
		assertEquals("\"", values.get(0).getSuffix());
		// Only the entries present are read: there is no PS key, so the prefix is null, while SS
		// gives the suffix.
		assertNull(values.get(0).getPrefix());
		// no F or D: a decimal shown to two places
		assertEquals("D", values.get(1).getFormat());
		// Precision is the denominator of the rounding step, so 100 means hundredths, just as 16
		// meant sixteenths for the fraction format.
		assertEquals(100, values.get(1).getPrecision());

		values.remove(0);
		// toArray rewrites x in place. With the first value removed, x holds one entry, and that
		// entry is the same feet dictionary object rather than a rebuilt one.
		MeasureValue.toArray(values, x);
		assertEquals(1, x.size());
		assertSame(feet, x.get(0));
	}
}
