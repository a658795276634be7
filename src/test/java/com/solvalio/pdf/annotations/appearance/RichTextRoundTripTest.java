/*
 * Round-trips Swing styled text through TextFormatter: writeXfa serializes a RichFontDocument
 * range, and parseXfaInto reads it into a fresh document. The attributes are then compared at a
 * character inside the text. StyleHelper.parseStyle is checked on a default style string with a
 * font shorthand. FreeTextAnnotation's default style must read back the same size under a locale
 * whose decimal separator is a comma.
 */
package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Locale;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

/**
 * The rich text of free text annotations and fields: written as XFA rich text (TextFormatter)
 * and read back (XfaContentHandler) with its character attributes and effects, and the CSS
 * shorthand of a default style (/DS).
 */
class RichTextRoundTripTest {

	private static RichFontDocument document() {
		return new RichFontDocument(null);
	}

	@Test
	void styledTextIsWrittenAndReadBackWithItsAttributesAndEffects() throws Exception {
		RichFontDocument doc = document();
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		StyleConstants.setFontFamily(attrs, "Courier");
		StyleConstants.setBold(attrs, true);
		StyleConstants.setUnderline(attrs, true);
		StyleConstants.setForeground(attrs, new Color(0x12, 0x34, 0x56));
		StyleHelper.setFontSize(attrs, 9.5f);
		// Highlight colour and baseline shift have no StyleConstants setter, so they travel under
		// FontSizeUtil's own attribute keys.
		attrs.addAttribute(FontSizeUtil.highlightColorAttr, Color.YELLOW);
		attrs.addAttribute(FontSizeUtil.baselineShiftAttr, Float.valueOf(-2f));
		doc.insertString(0, "Hello rich", attrs);

		StringWriter out = new StringWriter();
		TextFormatter.writeXfa(out, doc, 0, doc.getLength());
		assertTrue(TextFormatter.looksLikeXfa(out.toString()), out.toString());

		RichFontDocument back = document();
		// The writer's string is encoded as UTF-8 and parsed into the new document from offset 0.
		TextFormatter.parseXfaInto(new ByteArrayInputStream(out.toString().getBytes("UTF-8")), back, 0);
		// trim drops any whitespace the parse adds around the text, so only the characters
		// themselves are compared.
		assertEquals("Hello rich", back.getText(0, back.getLength()).trim());
		// Offset 1 falls inside the single styled run written above.
		AttributeSet read = back.getCharacterElement(1).getAttributes();
		assertEquals("Courier", StyleConstants.getFontFamily(read));
		assertTrue(StyleConstants.isBold(read));
		assertTrue(StyleConstants.isUnderline(read));
		assertEquals(new Color(0x12, 0x34, 0x56), StyleConstants.getForeground(read));
		assertEquals(9.5f, StyleHelper.getFontSize(read));
		assertEquals(Color.YELLOW, FontSizeUtil.getHighlightColor(read));
		assertEquals(-2f, FontSizeUtil.getBaselineShift(read));
	}

	@Test
	void textWithACharacterBeyondTheBasicPlaneIsWrittenAndReadBack() throws Exception {
		RichFontDocument doc = document();
		// an emoji, two UTF-16 chars
		doc.insertString(0, "Done \uD83D\uDE00", new SimpleAttributeSet());

		StringWriter out = new StringWriter();
		TextFormatter.writeXfa(out, doc, 0, doc.getLength());
		RichFontDocument back = document();
		TextFormatter.parseXfaInto(new ByteArrayInputStream(out.toString().getBytes("UTF-8")), back, 0);
		// The surrogate pair must come back whole, neither split nor replaced.
		assertEquals("Done \uD83D\uDE00", back.getText(0, back.getLength()).trim());
	}

	@Test
	void theFontShorthandOfADefaultStyleIsRead() {
		// The shorthand gives style, weight, quoted family and size in that order; other
		// declarations follow after semicolons.
		SimpleAttributeSet attrs = StyleHelper.parseStyle("font: italic bold 'Times New Roman' 10.5pt; color:#FF0000; text-align:center");
		assertEquals("Times New Roman", StyleConstants.getFontFamily(attrs));
		assertTrue(StyleConstants.isItalic(attrs));
		assertTrue(StyleConstants.isBold(attrs));
		assertEquals(10.5f, StyleHelper.getFontSize(attrs));
		assertEquals(Color.RED, StyleConstants.getForeground(attrs));
		assertEquals(StyleConstants.ALIGN_CENTER, StyleConstants.getAlignment(attrs));
	}

	@Test
	void theDefaultStyleOfAFreeTextIsWrittenAlikeInEveryLocale() {
		Locale locale = Locale.getDefault();
		// a locale whose decimal separator is a comma
		Locale.setDefault(Locale.GERMANY);
		// The try restores the default locale even when an assertion fails, so later tests do not
		// run in the German one.
		try {
			FreeTextAnnotation text = new FreeTextAnnotation(800, null);
			text.setFontSize(10.5f);
			// Were 10.5 written as "10,5", parseStyle would not read back 10.5; the default style
			// string is passed as the failure message.
			assertEquals(10.5f, StyleHelper.getFontSize(StyleHelper.parseStyle(text.getDefaultStyle())), text.getDefaultStyle());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
