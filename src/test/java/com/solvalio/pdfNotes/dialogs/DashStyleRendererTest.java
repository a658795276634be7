/*
 * Checks the style list createStrokeStyles builds for three settings of its two flags. Both off
 * gives only the seven line styles. The first flag adds the stroke-less border entry at the end,
 * and the second adds two cloud entries just before it.
 */
package com.solvalio.pdfNotes.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.solvalio.pdfNotes.dialogs.DashStyleRenderer.StrokeStyle;

/**
 * The property dialogs store the index of the chosen line style, so the style list must keep its
 * order: seven line styles, then the two cloud styles, then the no-border entry.
 */
class DashStyleRendererTest {

	@Test
	void styleListKeepsItsOrderAndOptionalEntries() {
		Vector<StrokeStyle> lines = DashStyleRenderer.createStrokeStyles(false, false);
		// Both flags off: only the seven line styles.
		assertEquals(7, lines.size());
		assertEquals('S', lines.get(0).getStyle());
		// The first style is solid, with no dash array.
		assertNull(lines.get(0).getStroke().getDashArray());
		assertEquals('D', lines.get(1).getStyle());
		assertArrayEquals(new float[] { 2, 2 }, lines.get(1).getStroke().getDashArray());
		// The seventh style, at index 6, is the last line style, with the dash pattern 8, 4, 4, 4.
		assertArrayEquals(new float[] { 8, 4, 4, 4 }, lines.get(6).getStroke().getDashArray());

		// Both flags on: 7 line styles, 2 cloud entries at indices 7 and 8, then the border entry
		// at index 9.
		Vector<StrokeStyle> all = DashStyleRenderer.createStrokeStyles(true, true);
		assertEquals(10, all.size());
		// Cloud entries carry no stroke, only their scale.
		assertEquals('C', all.get(7).getStyle());
		assertNull(all.get(7).getStroke());
		assertEquals(1, all.get(7).getScale());
		assertEquals(2, all.get(8).getScale());
		// The border entry comes last: solid style without a stroke.
		assertEquals('S', all.get(9).getStyle());
		assertNull(all.get(9).getStroke());

		// With only the first flag, no cloud entries are added, so the border entry moves up to
		// index 7 and the list has 8 entries.
		Vector<StrokeStyle> borders = DashStyleRenderer.createStrokeStyles(true, false);
		assertEquals(8, borders.size());
		assertNull(borders.get(7).getStroke());
	}
}
