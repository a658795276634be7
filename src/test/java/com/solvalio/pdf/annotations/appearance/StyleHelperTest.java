/*
 * Checks that StyleHelper keeps a fractional font size alongside Swing's whole-point one, and
 * reads it through resolve parents, falling back to Swing's size.
 */
package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

class StyleHelperTest {

	@Test
	void fontSizeKeepsItsFractionWhileSwingSeesWholePoints() {
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		StyleHelper.setFontSize(attrs, 10.5f);

		assertEquals(10.5f, StyleHelper.getFontSize(attrs));
		// Swing's integer size holds a whole number: 11 for 10.5.
		assertEquals(11, StyleConstants.getFontSize(attrs));
	}

	@Test
	void sizeIsReadThroughTheParentAndFallsBackToSwingsSize() {
		SimpleAttributeSet parent = new SimpleAttributeSet();
		StyleHelper.setFontSize(parent, 7.25f);
		SimpleAttributeSet child = new SimpleAttributeSet();
		child.setResolveParent(parent);
		// The child has no size of its own, so the lookup follows setResolveParent and finds 7.25.
		assertEquals(7.25f, StyleHelper.getFontSize(child));

		// only the whole-point size of Swing: that one; nothing at all: Swing's default of 12
		SimpleAttributeSet swingOnly = new SimpleAttributeSet();
		StyleConstants.setFontSize(swingOnly, 9);
		assertEquals(9f, StyleHelper.getFontSize(swingOnly));
		assertEquals(12f, StyleHelper.getFontSize(new SimpleAttributeSet()));
	}
}
