/*
 * Writes objects in PDF syntax with PdfOutputWriter and parses them back with PdfObjectParser,
 * checking both the written text and that the round trip gives the same values. Other tests check
 * how PDFString decodes and encodes text, and that contentEquals follows references and stops on
 * cycles. They also check that remapReferences swaps references in nested arrays, and that merge
 * adds missing resources through a reference map without changing the source.
 */
package com.solvalio.pdf.objects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.content.ByteArrayPdfStream;
import com.solvalio.pdf.content.PdfObjectParser;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.encoding.PdfOutputWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * Objects written in PDF syntax and parsed back give the same objects.
 */
public class PdfObjectWriteTest {

	/**
	 * Flushing puts everything written into bout before its bytes are taken.
	 */
	private static byte[] write(PdfObject obj) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PdfOutputWriter writer = new PdfOutputWriter(bout);
		obj.write(writer, null, -1, 0);
		writer.flush();
		return bout.toByteArray();
	}

	/**
	 * Parses exactly one object from the bytes.
	 */
	private static PdfObject parse(byte[] bytes) throws Exception {
		return PdfObjectParser.parseObject(new ByteArrayPdfStream(bytes), null);
	}

	@Test
	public void dictionaryWrittenAndParsedBackIsEqual() throws Exception {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Name With Space", new PdfName("A#B/C"));
		dict.put("Text", new PDFString("(paren) back\\slash\r\nline".getBytes(StandardCharsets.ISO_8859_1)));
		dict.put("Hex", new PDFString(new byte[] { 0, (byte) 0xFF, 0x41 }, PDFString.HEX));
		dict.put("Int", new PdfNumber(-42));
		dict.put("Real", new PdfNumber(0.125));
		dict.put("Tiny", new PdfNumber(1e-7));
		dict.put("Flag", new PdfBoolean(false));
		dict.put("Nothing", new PDFNull());
		dict.put("Ref", new PDFReference(null, 12, 3));
		PdfArray nested = new PdfArray();
		nested.add(new PdfArray());
		nested.add(new PdfDictionary());
		dict.put("Nested", nested);

		String text = new String(write(dict), StandardCharsets.ISO_8859_1);
		// In names a space becomes #20, # becomes #23 and / becomes #2F, so the delimiters do not
		// end the name.
		assertTrue(text.contains("/Name#20With#20Space /A#23B#2FC"), text);
		assertTrue(text.contains("/Real 0.125"), text);
		// 1e-7 is written as plain 0, not in exponent form; the round trip below does not check
		// this value.
		assertTrue(text.contains("/Tiny 0"), text);

		PdfDictionary back = (PdfDictionary) parse(write(dict));
		assertEquals(dict.size(), back.size());
		assertEquals("A#B/C", ((PdfName) back.get("Name With Space")).getName());
		assertArrayEquals(((PDFString) dict.get("Text")).getBytes(), ((PDFString) back.get("Text")).getBytes());
		assertArrayEquals(new byte[] { 0, (byte) 0xFF, 0x41 }, ((PDFString) back.get("Hex")).getBytes());
		assertEquals(-42, back.get("Int").intValue());
		assertEquals(0.125, back.get("Real").doubleValue(), 0);
		assertEquals(false, ((PdfBoolean) back.get("Flag")).booleanValue());
		assertTrue(back.get("Nothing") instanceof PDFNull);
		// The reference keeps object number 12 and generation 3.
		assertEquals("12 3 R", back.getEntry("Ref").toString());
		PdfArray nestedBack = (PdfArray) back.get("Nested");
		assertTrue(nestedBack.get(0) instanceof PdfArray && nestedBack.get(1) instanceof PdfDictionary);
	}

	@Test
	public void anEscapedParenInsideNestedParensStaysInTheString() throws Exception {
		// Unescaped parentheses nest: the ( before b opens depth 2, the escaped \) is a literal,
		// the ) after c closes depth 2, and the final ) ends the string, giving a (b) c) d.
		PdfDictionary dict = (PdfDictionary) parse("<< /Title (a (b\\) c) d) /Author (me) >>".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("a (b) c) d", ((PDFString) dict.get("Title")).getText());
		assertEquals("me", ((PDFString) dict.get("Author")).getText());
	}

	@Test
	public void textStringsDecodeByTheirByteOrderMark() throws Exception {
		// PDFDocEncoding: 0x80 is a bullet, 0xA0 the euro sign
		assertEquals("\u2022\u20ac", new PDFString(new byte[] { (byte) 0x80, (byte) 0xA0 }).getText());
		// The FE FF mark switches decoding to UTF-16BE, so 04 16 is read as the single character
		// U+0416.
		assertEquals("\u0416", new PDFString(new byte[] { (byte) 0xFE, (byte) 0xFF, 0x04, 0x16 }).getText());
		// Text PDFDocEncoding cannot hold is stored as UTF-16BE with a mark
		PDFString cyrillic = new PDFString("\u0416");
		// The character has no PDFDocEncoding byte, so it is stored as the mark followed by two
		// UTF-16BE bytes.
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFF, 0x04, 0x16 }, cyrillic.getBytes());
		// The bullet does fit PDFDocEncoding, so it is stored as the one byte 0x80 with no mark.
		assertArrayEquals(new byte[] { (byte) 0x80 }, new PDFString("\u2022").getBytes());
	}

	@Test
	public void contentEqualsFollowsReferencesAndEndsOnCycles() throws Exception {
		// A one-object file whose only use is to give the dictionaries below their object numbers.
		String pdf = "%PDF-1.4\n1 0 obj\n<< /Type /Catalog >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n";
		XRefDocumentLoader doc = new XRefDocumentLoader(pdf.getBytes(StandardCharsets.ISO_8859_1), null);

		PDFStream s1 = new PDFStream();
		s1.setStreamData(new byte[] { 1, 2, 3 }, null);
		PDFStream s2 = new PDFStream();
		s2.setStreamData(new byte[] { 1, 2, 3 }, null);
		PdfDictionary a = new PdfDictionary();
		// a holds its stream through a reference and b holds an equal stream directly; each also
		// refers to itself through Self.
		a.put("S", doc.addIndirectObject(s1));
		a.put("Self", doc.addIndirectObject(a));
		PdfDictionary b = new PdfDictionary();
		b.put("S", s2);
		b.put("Self", doc.addIndirectObject(b));
		// Equal means references are followed to their content, and the comparison of the Self
		// cycles ends instead of recursing forever.
		assertTrue(a.contentEquals(b));

		// Changing one byte of s2 makes the two dictionaries unequal.
		s2.setStreamData(new byte[] { 1, 2, 4 }, null);
		assertFalse(a.contentEquals(b));
		// A number and a string are unequal even when their text matches.
		assertFalse(new PdfNumber(1).contentEquals(new PDFString("1")));

		// References in a copy are replaced through the map, in nested arrays too
		PdfArray dest = new PdfArray();
		PdfArray inner = new PdfArray();
		inner.add(a.getEntry("S"));
		dest.add(inner);
		Hashtable<PdfObject, PdfObject> map = new Hashtable<PdfObject, PdfObject>();
		map.put(a.getEntry("S"), b.getEntry("Self"));
		// remapReferences replaces a's S reference inside the inner array with b's Self reference.
		dest.remapReferences(map);
		assertEquals(b.getEntry("Self"), ((PdfArray) dest.get(0)).getEntry(0));
	}

	@Test
	public void mergeAddsMissingResourcesOneLevelDown() throws Exception {
		PDFReference oldRef = new PDFReference(null, 7, 0);
		PDFReference newRef = new PDFReference(null, 70, 0);
		PdfDictionary mine = new PdfDictionary();
		PdfDictionary myFonts = new PdfDictionary();
		myFonts.put("F1", new PdfName("Mine"));
		mine.put("Font", myFonts);

		PdfDictionary other = new PdfDictionary();
		PdfDictionary otherFonts = new PdfDictionary();
		otherFonts.put("F1", new PdfName("Theirs"));
		otherFonts.put("F2", oldRef);
		other.put("Font", otherFonts);
		PdfArray procSet = new PdfArray();
		procSet.add(oldRef);
		other.put("ProcSet", procSet);

		Hashtable<PdfObject, PdfObject> map = new Hashtable<PdfObject, PdfObject>();
		map.put(oldRef, newRef);
		// Merging keeps mine's own F1 and adds the missing F2 inside Font, one level down. It also
		// adds the missing ProcSet, with oldRef swapped for newRef through the map.
		mine.merge(other, map);

		assertEquals("Mine", myFonts.getString("F1"));
		assertEquals(newRef, myFonts.getEntry("F2"));
		// The merged ProcSet array holds newRef while the source array still holds oldRef, so the
		// merge copies the array instead of sharing it.
		assertEquals(newRef, ((PdfArray) mine.get("ProcSet")).getEntry(0));
		// The other document's array is left as it was
		assertEquals(oldRef, procSet.getEntry(0));
	}
}
