/*
 * Checks when FontUtil treats a font dictionary as one of the standard fonts that need no embedded
 * program, and that it offers no program stream for a name outside that set. The font helper
 * builds a minimal dictionary holding only Type, Subtype and BaseFont.
 */
package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;

class FontUtilTest {

	private static PdfDictionary font(String subtype, String baseFont) {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Font"));
		dict.put("Subtype", new PdfName(subtype));
		dict.put("BaseFont", new PdfName(baseFont));
		return dict;
	}

	@Test
	void onlyAnUnembeddedStandardType1FontNeedsNoEmbedding() throws PDFException {
		// The check needs both the Type1 subtype and a standard base name: a TrueType font named
		// Helvetica fails, and so does a Type1 font with another name.
		assertTrue(FontUtil.isPlainStd(font("Type1", "Helvetica-Bold")));
		assertFalse(FontUtil.isPlainStd(font("TrueType", "Helvetica")), "a TrueType font of that name is not the standard one");
		assertFalse(FontUtil.isPlainStd(font("Type1", "Garamond")));

		// The prefix before the plus sign is set aside, so the font still counts as standard while
		// no font file is attached to its descriptor.
		PdfDictionary described = font("Type1", "ABCDEF+Times-Roman");
		PdfDictionary descriptor = new PdfDictionary();
		descriptor.put("FontName", new PdfName("ABCDEF+Times-Roman"));
		described.put("FontDescriptor", descriptor);
		assertTrue(FontUtil.isPlainStd(described), "a descriptor alone embeds nothing");

		// Adding a FontFile3 stream to the descriptor changes the answer, so the check looks
		// inside the descriptor and not only at the names.
		descriptor.put("FontFile3", new PDFStream());
		assertFalse(FontUtil.isPlainStd(described), "the document carries its own program");
	}

	@Test
	void hasNoProgramForOtherFonts() {
		// Arial is outside the standard set, so the result is null rather than an exception.
		assertNull(FontUtil.openStandardFontStream("Arial"));
	}
}
