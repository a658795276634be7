/*
 * Checks the pattern dictionary that GradientPattern builds from a java.awt.GradientPaint. It is
 * PatternType 2 with an axial (type 2) shading. Its Coords are the paint's two points, flipped
 * into PDF space by the page height. Its function runs from the first colour to the second.
 * matches decides whether a pattern can be reused: the points, the colours and the cyclic flag
 * must all agree.
 */
package com.solvalio.graphics.dither;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;

import java.awt.Color;
import java.awt.GradientPaint;

import org.junit.jupiter.api.Test;

/**
 * A gradient drawn on a page becomes an axial shading pattern placed in PDF space, and a page
 * reuses the pattern of a gradient that paints the same.
 */
public class GradientPatternTest {

	@Test
	void theGradientIsPlacedFromTheBottomOfThePage() throws Exception {
		GradientPaint paint = new GradientPaint(10, 20, Color.red, 110, 220, Color.blue);
		// 792 is the page height used for the vertical flip.
		GradientPattern pattern = new GradientPattern("GP", paint, 792);

		assertEquals(2, pattern.get("PatternType").intValue());
		PdfDictionary shading = (PdfDictionary) pattern.get("Shading");
		assertEquals(2, shading.get("ShadingType").intValue());
		PdfArray coords = (PdfArray) shading.get("Coords");
		assertEquals(10, coords.get(0).doubleValue(), 1e-9);
		// y is mirrored as height minus y, 792 - 20 = 772 and 792 - 220 = 572, while x is kept as
		// drawn.
		assertEquals(772, coords.get(1).doubleValue(), 1e-9);
		assertEquals(110, coords.get(2).doubleValue(), 1e-9);
		assertEquals(572, coords.get(3).doubleValue(), 1e-9);
		PdfDictionary function = (PdfDictionary) shading.get("Function");
		// C0's first component is 1 from red and C1's third is 1 from blue, so colours are written
		// as RGB components in 0 to 1.
		assertEquals(1, ((PdfArray) function.get("C0")).get(0).doubleValue(), 1e-9);
		assertEquals(1, ((PdfArray) function.get("C1")).get(2).doubleValue(), 1e-9);
		assertEquals("GP", pattern.getResourceName());
	}

	@Test
	void onlyAGradientThatPaintsTheSameMatches() {
		GradientPaint paint = new GradientPaint(0, 0, Color.red, 100, 0, Color.blue);
		assertTrue(GradientPattern.matches(paint, new GradientPaint(0, 0, Color.red, 100, 0, Color.blue)));
		// Changing only the cyclic flag, the end colour or the start y by one point each breaks
		// the match.
		assertFalse(GradientPattern.matches(paint, new GradientPaint(0, 0, Color.red, 100, 0, Color.blue, true)));
		assertFalse(GradientPattern.matches(paint, new GradientPaint(0, 0, Color.red, 100, 0, Color.green)));
		assertFalse(GradientPattern.matches(paint, new GradientPaint(0, 1, Color.red, 100, 0, Color.blue)));
	}
}
