/*
 * Parses ToUnicode CMap programs given as PDFStream data, as well as predefined and embedded CID
 * CMaps. It checks three things: the character set of a ToUnicode map, the Identity-V map made
 * without any file, and mapping CIDs back to codes when the CIDs of the ranges do not ascend.
 */
package com.solvalio.pdfViewer.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.opentype.CharacterSet;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdfViewer.font.CMapFile;

class UnicodeCMapTest {

	private static PDFStream stream(String program) {
		PDFStream stream = new PDFStream();
		// ISO-8859-1 turns each char into exactly one byte, so the parser gets the program as
		// written.
		stream.setData(program.getBytes(StandardCharsets.ISO_8859_1));
		return stream;
	}

	@Test
	void theCharactersOfAToUnicodeMapAreTheFirstCharsOfItsTexts() throws Exception {
		UnicodeCMap map = new UnicodeCMap(stream("1 begincodespacerange <00> <FF> endcodespacerange\n"
				+ "2 beginbfchar <01> <0041> <02> <00660069> endbfchar\n"
				+ "1 beginbfrange <10> <12> <0061> endbfrange\nendcmap"));
		// bfchar maps <01> to "A" and <02> to "fi"; bfrange maps codes <10> to <12> to a, b and c.
		CharacterSet chars = map.getCharacterSet();
		assertTrue(chars.contains('A'));
		assertTrue(chars.contains('f')); // of the ligature "fi"
		assertFalse(chars.contains('i'));
		assertTrue(chars.contains('a') && chars.contains('c'));
		// Three codes from 'a' end at 'c'.
		assertFalse(chars.contains('d'));

		// A program with no mappings gives null, not an empty set.
		assertNull(new UnicodeCMap(stream("endcmap")).getCharacterSet());
	}

	@Test
	void identityCMapsAreMadeOtherPredefinedOnesMustBeBundled() throws Exception {
		CMapFile identity = CMapFactory.getCMap("Identity-V");
		// WMode 1, and the identity map gives 0x1234 for code 0x1234.
		assertEquals(1, identity.getWMode());
		assertEquals(0x1234L, ((Number) identity.getMapping(0x1234)).longValue());
		// No Adobe-Identity converter is made; the call throws PDFException.
		assertThrows(PDFException.class, () -> CMapFactory.getConverter("Adobe", "Identity"));
	}

	@Test
	void aCidIsTurnedBackIntoItsCodeWhenTheRangesCidsDoNotAscend() throws Exception {
		// codes ascend, their CIDs do not: 'A'-'B' are CIDs 10-11, 'a'-'b' CIDs 5-6
		CMapFile cmap = new CMapFile(new ByteArrayInputStream(("1 begincodespacerange <0000> <FFFF> endcodespacerange\n"
				+ "2 begincidrange <0041> <0042> 10 <0061> <0062> 5 endcidrange\nendcmap").getBytes(StandardCharsets.ISO_8859_1)));
		// CIDs 10, 6, 11 and 5 go back to the codes 'A', 'b', 'B' and 'a'.
		assertEquals("AbBa", new CMapFactory.UnicodeCidSource(cmap, null).toUnicode(new char[] { 10, 6, 11, 5 }, true));
	}
}
