package com.solvalio.pdf.objects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.content.ByteArrayPdfStream;
import com.solvalio.pdf.content.PdfObjectParser;
import com.solvalio.pdf.encoding.PdfOutputWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Objects written in PDF syntax and parsed back give the same objects.
 */
public class PdfObjectWriteTest {

	private static byte[] write(PdfObject obj) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PdfOutputWriter writer = new PdfOutputWriter(bout);
		obj.write(writer, null, -1, 0);
		writer.flush();
		return bout.toByteArray();
	}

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
		assertTrue(text.contains("/Name#20With#20Space /A#23B#2FC"), text);
		assertTrue(text.contains("/Real 0.125"), text);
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
		assertEquals("12 3 R", back.getEntry("Ref").toString());
		PdfArray nestedBack = (PdfArray) back.get("Nested");
		assertTrue(nestedBack.get(0) instanceof PdfArray && nestedBack.get(1) instanceof PdfDictionary);
	}

	@Test
	public void textStringsDecodeByTheirByteOrderMark() throws Exception {
		// PDFDocEncoding: 0x80 is a bullet, 0xA0 the euro sign
		assertEquals("\u2022\u20ac", new PDFString(new byte[] { (byte) 0x80, (byte) 0xA0 }).getText());
		assertEquals("\u0416", new PDFString(new byte[] { (byte) 0xFE, (byte) 0xFF, 0x04, 0x16 }).getText());
		// Text PDFDocEncoding cannot hold is stored as UTF-16BE with a mark
		PDFString cyrillic = new PDFString("\u0416");
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFF, 0x04, 0x16 }, cyrillic.getBytes());
		assertArrayEquals(new byte[] { (byte) 0x80 }, new PDFString("\u2022").getBytes());
	}
}
