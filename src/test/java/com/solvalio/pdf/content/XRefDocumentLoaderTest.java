/*
 * Builds small PDF files in memory, byte by byte, loads them with XRefDocumentLoader, and follows
 * the trailer through Root, Pages and Kids to the page. PdfBuilder appends objects while recording
 * each one's offset, then writes a classic cross-reference table from those offsets. The tests
 * cover a classic table, a cross-reference stream with an object stream and PNG-predicted rows, an
 * update chained by Prev, a Prev that loops, and damaged input. Further cases are a missing
 * trailer, a wrong startxref, a wrong stream Length, and reading from a file on disk.
 */
package com.solvalio.pdf.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.source.RAFilePDFSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads small PDFs made here byte by byte: a classic cross-reference table, a cross-reference
 * stream with object streams, an updated file, and damaged ones.
 */
public class XRefDocumentLoaderTest {

	/**
	 * Used as the page's content stream; its length also becomes the indirect Length object 5.
	 */
	private static final String CONTENT = "BT /F1 12 Tf 72 712 Td (Hello) Tj ET";

	/**
	 * Builds a PDF, object by object, noting where each object starts.
	 */
	static class PdfBuilder {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		/**
		 * Each entry is a pair: object number, then the byte offset where that object starts.
		 */
		final List<int[]> offsets = new ArrayList<int[]>();

		PdfBuilder() {
			text("%PDF-1.4\n");
		}

		/**
		 * ISO 8859-1 writes one byte per character, so string lengths equal byte offsets.
		 */
		PdfBuilder text(String s) {
			bytes(s.getBytes(StandardCharsets.ISO_8859_1));
			return this;
		}

		PdfBuilder bytes(byte[] b) {
			out.write(b, 0, b.length);
			return this;
		}

		int pos() {
			return out.size();
		}

		/**
		 * Records the offset before writing, so the entry points at the "N 0 obj" line.
		 */
		PdfBuilder obj(int num, String body) {
			offsets.add(new int[] { num, pos() });
			return text(num + " 0 obj\n" + body + "\nendobj\n");
		}

		/**
		 * A classic table of the objects added so far, with its trailer and startxref.
		 */
		PdfBuilder xref(String trailerEntries, int startxref) {
			// Size is the highest object number plus one. Numbers never added are written as free
			// entries, and if a number was added twice, the last offset wins. Each in-use line is
			// exactly 20 bytes: a 10-digit offset, a 5-digit generation, n, and a space with a
			// newline. A negative startxref means the table's own position; any other value is
			// written as given.
			int xrefPos = pos();
			int size = 0;
			for (int[] o : offsets) {
				size = Math.max(size, o[0] + 1);
			}
			StringBuilder sb = new StringBuilder("xref\n0 " + size + "\n0000000000 65535 f \n");
			for (int n = 1; n < size; n++) {
				int off = -1;
				for (int[] o : offsets) {
					if (o[0] == n) {
						off = o[1];
					}
				}
				sb.append(off < 0 ? "0000000000 65535 f \n" : String.format("%010d 00000 n \n", off));
			}
			sb.append("trailer\n<< /Size " + size + " " + trailerEntries + " >>\nstartxref\n" + (startxref < 0 ? xrefPos : startxref) + "\n%%EOF\n");
			return text(sb.toString());
		}

		byte[] toBytes() {
			return out.toByteArray();
		}
	}

	/**
	 * DeflaterOutputStream writes zlib-wrapped data, which is what FlateDecode expects.
	 */
	private static byte[] deflate(byte[] data) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(bout);
		d.write(data);
		d.close();
		return bout.toByteArray();
	}

	/**
	 * Catalog 1, pages 2, page 3, content 4 whose Length is the indirect object 5, info 6.
	 */
	private static PdfBuilder classicDocument() {
		PdfBuilder b = new PdfBuilder();
		b.obj(1, "<< /Type /Catalog /Pages 2 0 R >>");
		b.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		b.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792.5] /Contents 4 0 R >>");
		b.obj(4, "<< /Length 5 0 R >>\nstream\n" + CONTENT + "\nendstream");
		b.obj(5, Integer.toString(CONTENT.length()));
		// The strings test the escaped parentheses and the \n escape, a hex string starting with
		// the FEFF UTF-16 byte order mark, and the name escapes #20 (space) and #2F (slash).
		b.obj(6, "<< /Title (Hello \\(world\\)\\n) /Author <FEFF00C4> /Key#20Name /A#2FB >>");
		return b;
	}

	/**
	 * The casts to dictionaries show that get returns the resolved objects, not references.
	 */
	private static PdfDictionary pageOf(XRefDocumentLoader loader) throws Exception {
		PdfDictionary root = (PdfDictionary) loader.getTrailer().get("Root");
		PdfDictionary pages = (PdfDictionary) root.get("Pages");
		return (PdfDictionary) ((PdfArray) pages.get("Kids")).get(0);
	}

	@Test
	public void readsClassicXrefTableObjectByObject() throws Exception {
		byte[] pdf = classicDocument().xref("/Root 1 0 R /Info 6 0 R", -1).toBytes();
		XRefDocumentLoader loader = new XRefDocumentLoader(pdf, null);

		PdfDictionary root = (PdfDictionary) loader.getTrailer().get("Root");
		assertTrue(root.get("Type").isName("Catalog"));
		PdfDictionary page = pageOf(loader);
		assertTrue(page.get("Type").isName("Page"));
		PdfArray box = (PdfArray) page.get("MediaBox");
		assertEquals(612, box.get(2).intValue());
		assertEquals(792.5, box.get(3).doubleValue(), 1e-9);

		PDFStream content = (PDFStream) page.get("Contents");
		assertEquals(CONTENT, new String(content.getDecodedData(), StandardCharsets.ISO_8859_1));
		assertEquals(new PDFReference(loader, 4, 0), content.getReference());

		PdfDictionary info = (PdfDictionary) loader.getTrailer().get("Info");
		assertEquals("Hello (world)\n", ((PDFString) info.get("Title")).getText());
		assertEquals("\u00c4", ((PDFString) info.get("Author")).getText());
		assertEquals("A/B", ((PdfName) info.get("Key Name")).getName());
		assertEquals(1, loader.getMajorVersion());
		assertEquals(4, loader.getMinorVersion());
		// No object 40 exists in the table, so the lookup returns null instead of throwing.
		assertNull(loader.getObject(new PDFReference(loader, 40, 0)));
	}

	@Test
	public void readsXrefStreamWithObjectStreams() throws Exception {
		PdfBuilder b = new PdfBuilder();
		// Objects 1, 2 and 3 are stored in object stream 4
		String o1 = "<< /Type /Catalog /Pages 2 0 R >>";
		String o2 = "<< /Type /Pages /Kids [3 0 R] /Count 1 >>";
		String o3 = "<< /Type /Page /Parent 2 0 R /Contents 5 0 R /Label (in a stream) >>";
		String body = o1 + "\n" + o2 + "\n" + o3;
		// The header holds pairs of object number and offset, counted from First. o2 starts one
		// byte after o1 because of the newline, and o3 starts two bytes after o1 and o2 together.
		String header = "1 0 2 " + (o1.length() + 1) + " 3 " + (o1.length() + o2.length() + 2) + " ";
		byte[] objStm = deflate((header + body).getBytes(StandardCharsets.ISO_8859_1));
		int objStmPos = b.pos();
		// First is the header's length, so offset 0 is the first byte of o1.
		b.text("4 0 obj\n<< /Type /ObjStm /N 3 /First " + header.length() + " /Filter /FlateDecode /Length " + objStm.length + " >>\nstream\n");
		b.bytes(objStm).text("\nendstream\nendobj\n");
		byte[] content = deflate(CONTENT.getBytes(StandardCharsets.ISO_8859_1));
		int contentPos = b.pos();
		// Fl is the abbreviated Flate filter name.
		b.text("5 0 obj\n<< /Filter /Fl /Length " + content.length + " >>\nstream\n").bytes(content).text("\nendstream\nendobj\n");
		int xrefPos = b.pos();

		// Entries of widths 1 2 1 for objects 0 to 6, PNG Up predicted over 4 columns
		int[][] entries = { { 0, 0, 255 }, { 2, 4, 0 }, { 2, 4, 1 }, { 2, 4, 2 }, { 1, objStmPos, 0 }, { 1, contentPos, 0 }, { 1, xrefPos, 0 } };
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		byte[] prev = new byte[4];
		for (int[] e : entries) {
			byte[] row = { (byte) e[0], (byte) (e[1] >> 8), (byte) e[1], (byte) e[2] };
			// Each row starts with the PNG filter byte 2, Up. Each byte is then the difference
			// from the byte above, with the first row taken against zeros. Example: object 4's
			// type 1 minus object 3's type 2 gives 255.
			rows.write(2);
			for (int i = 0; i < 4; i++) {
				rows.write((row[i] - prev[i]) & 0xFF);
			}
			prev = row;
		}
		byte[] xrefData = deflate(rows.toByteArray());
		b.text("6 0 obj\n<< /Type /XRef /Size 7 /W [1 2 1] /Root 1 0 R /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 4 >> /Length "
				+ xrefData.length + " >>\nstream\n");
		// There is no xref keyword; startxref points at object 6, the cross-reference stream
		// itself.
		b.bytes(xrefData).text("\nendstream\nendobj\nstartxref\n" + xrefPos + "\n%%EOF\n");

		XRefDocumentLoader loader = new XRefDocumentLoader(b.toBytes(), null);
		PdfDictionary page = pageOf(loader);
		assertEquals("in a stream", ((PDFString) page.get("Label")).getText());
		assertEquals(new PDFReference(loader, 3, 0), page.getReference());
		assertEquals(CONTENT, new String(((PDFStream) page.get("Contents")).getDecodedData(), StandardCharsets.ISO_8859_1));
		// With a cross-reference stream, the trailer entries are read from that stream's
		// dictionary.
		assertTrue(loader.getTrailer() instanceof PDFStream);
	}

	@Test
	public void laterUpdateReplacesObjectsThroughPrev() throws Exception {
		PdfBuilder b = classicDocument().xref("/Root 1 0 R /Info 6 0 R", -1);
		byte[] first = b.toBytes();
		// The first file has only one table, so this finds where it starts.
		int firstXref = new String(first, StandardCharsets.ISO_8859_1).lastIndexOf("xref\n0 ");
		// Clearing the offsets makes the second table list only object 6, which replaces the older
		// Info.
		b.offsets.clear();
		b.obj(6, "<< /Title (Updated) >>");
		// The new table is appended after the first file and its startxref points to it; the Prev
		// entry leads back to the older table.
		b.xref("/Root 1 0 R /Info 6 0 R /Prev " + firstXref, -1);

		XRefDocumentLoader loader = new XRefDocumentLoader(b.toBytes(), null);
		PdfDictionary info = (PdfDictionary) loader.getTrailer().get("Info");
		assertEquals("Updated", ((PDFString) info.get("Title")).getText());
		// Objects only in the older section are still found
		assertTrue(pageOf(loader).get("Type").isName("Page"));
	}

	@Test
	public void prevPointingBackToItselfIsReadOnce() throws Exception {
		PdfBuilder b = classicDocument();
		int xrefPos = b.pos();
		// The position is taken before the table is written, so Prev names this very table;
		// loading has to end instead of looping.
		byte[] pdf = b.xref("/Root 1 0 R /Prev " + xrefPos, -1).toBytes();
		XRefDocumentLoader loader = new XRefDocumentLoader(pdf, null);
		assertTrue(pageOf(loader).get("Type").isName("Page"));
	}

	@Test
	public void dataWithoutObjectsOrTrailerIsRefused() {
		byte[] notPdf = "%PDF-1.4\njust some text\n".getBytes(StandardCharsets.ISO_8859_1);
		PDFException e = assertThrows(PDFException.class, () -> new XRefDocumentLoader(notPdf, null));
		assertEquals("Unable to find PDF trailer.", e.getMessage());
		// Empty input is refused too, though the message is not checked.
		assertThrows(PDFException.class, () -> new XRefDocumentLoader(new byte[0], null));
	}

	@Test
	public void damagedXrefOffsetStillLoads() throws Exception {
		// startxref points into the middle of object 2
		byte[] pdf = classicDocument().xref("/Root 1 0 R /Info 6 0 R", 60).toBytes();
		XRefDocumentLoader loader = new XRefDocumentLoader(pdf, null);
		PdfDictionary page = pageOf(loader);
		assertEquals(CONTENT, new String(((PDFStream) page.get("Contents")).getDecodedData(), StandardCharsets.ISO_8859_1));

		// startxref past the end of the file
		pdf = classicDocument().xref("/Root 1 0 R", 100000).toBytes();
		loader = new XRefDocumentLoader(pdf, null);
		assertTrue(pageOf(loader).get("Type").isName("Page"));
	}

	@Test
	public void streamWithWrongLengthReadsUpToEndstream() throws Exception {
		PdfBuilder b = new PdfBuilder();
		b.obj(1, "<< /Type /Catalog /C 2 0 R >>");
		// Length 5 is far shorter than the 36 content bytes, and the lines end in CRLF; the data
		// must still run up to endstream.
		b.obj(2, "<< /Length 5 >>\r\nstream\r\n" + CONTENT + "\r\nendstream");
		byte[] pdf = b.xref("/Root 1 0 R", -1).toBytes();
		XRefDocumentLoader loader = new XRefDocumentLoader(pdf, null);
		PdfDictionary root = (PdfDictionary) loader.getTrailer().get("Root");
		assertEquals(CONTENT, new String(((PDFStream) root.get("C")).getDecodedData(), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void readsFileByRandomAccess(@TempDir Path dir) throws Exception {
		File f = dir.resolve("doc.pdf").toFile();
		FileOutputStream fout = new FileOutputStream(f);
		fout.write(classicDocument().xref("/Root 1 0 R /Info 6 0 R", -1).toBytes());
		fout.close();

		PDFContent content = new RAFilePDFSource(f.getPath()).getContent();
		// The loader is created empty and then given the file's content through load.
		XRefDocumentLoader loader = new XRefDocumentLoader() {
		};
		loader.load(content, null);
		PDFStream stream = (PDFStream) pageOf(loader).get("Contents");
		assertEquals(CONTENT, new String(stream.getDecodedData(), StandardCharsets.ISO_8859_1));
		// The content is closed only after the stream data has been decoded.
		content.close();
	}
}
