/*
 * Checks how AppearanceBuilder turns a box and paint settings into a form XObject. The box is
 * stored as corner coordinates, and each painted shape ends with the PDF path operator that the
 * current colours call for. Each test makes its own builder with a null second argument and reads
 * the result back through getContent, either as the BBox entry or as the content text.
 */
package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;

class AppearanceBuilderTest {

	@Test
	void writesTheBoxAsCornersAndPaintsWithTheColoursSet() throws Exception {
		AppearanceBuilder builder = new AppearanceBuilder(new Rectangle2D.Double(10, 20, 100, 50), null);
		PdfArray bbox = (PdfArray) builder.getContent().get("BBox");
		// The box at (10, 20), 100 wide and 50 high, is stored as its corners, so entries 2 and 3
		// are 10 + 100 = 110 and 20 + 50 = 70.
		assertEquals(110, ((PdfNumber) bbox.get(2)).doubleValue(), 1e-9);
		assertEquals(70, ((PdfNumber) bbox.get(3)).doubleValue(), 1e-9);

		builder.setBorderColor(Color.RED);
		builder.setFillColor(Color.BLUE);
		builder.paintShape(new Rectangle2D.Double(0, 0, 4, 2));
		String both = builder.getContent().toString();
		assertTrue(both.contains("1.0 0.0 0.0 RG"), both);
		// With both a border colour and a fill colour set, the rectangle is closed, filled and
		// stroked by the single b operator rather than by separate f and S operators.
		assertTrue(both.contains("re\nb\n"), "fill and stroke in one operator: " + both);
	}

	@Test
	void aShapeWithoutFillIsOnlyStrokedAndAClipEndsThePath() throws Exception {
		AppearanceBuilder builder = new AppearanceBuilder(new Rectangle2D.Double(0, 0, 10, 10), null);
		builder.setStrokeColor(Color.BLACK);
		builder.setFillColor(null);
		builder.setClip(new Ellipse2D.Double(0, 0, 10, 10));
		builder.paintShape(new Rectangle2D.Double(1, 1, 2, 2));
		String ops = builder.getContent().toString();
		// The clip shape is written as a path followed by W n, which sets the clipping path
		// without painting it.
		assertTrue(ops.contains("W\nn\n"), ops);
		assertTrue(ops.contains("re\nS\n"), ops);
		// Lower-case rg is the non-stroking (fill) colour operator and upper-case RG the stroking
		// one, so a null fill writes no fill colour at all.
		assertFalse(ops.contains("rg"), "no fill colour was written: " + ops);
	}
}
