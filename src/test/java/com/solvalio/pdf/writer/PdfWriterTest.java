/*
 * Tests PdfWriter by writing documents and parsing them back with XRefDocumentLoader. Objects are
 * compared through their serialized text. newDocument builds a fixed five-object document, and
 * objectStreamFile builds a file whose objects live in an object stream. Output is covered for
 * classic tables, cross-reference streams, encryption, byte-for-byte unchanged saves, incremental
 * appends, forced rewrites, encryption removal and renumbering of duplicate object numbers.
 * Existing files are reopened through an in-memory PDFSource with an optional password.
 */
package com.solvalio.pdf.writer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.content.ByteArraySource;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.source.PDFSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Writes documents with PdfWriter and reads them back with the loader, object by object.
 */
public class PdfWriterTest {

	/**
	 * These bytes become the content stream. After decoding, the same bytes must come back as
	 * object 3.
	 */
	private static final String CONTENT = "BT /F1 12 Tf 72 712 Td (Hello writer) Tj ET";

	/**
	 * Sixteen bytes used twice in the file's /ID array and also passed to encrypt.
	 */
	private static final byte[] FILE_ID = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);

	/**
	 * A new one-page document: catalog, page tree, page, content stream and an info dictionary.
	 */
	private static PdfWriter newDocument() throws PDFException {
		PdfArray id = new PdfArray();
		id.add(new PDFString(FILE_ID));
		id.add(new PDFString(FILE_ID));
		// A new writer already holds a trailer whose Root is a catalog. Its number is 1, so the
		// addObject calls below hand out 2 to 5.
		PdfWriter w = new PdfWriter(id);

		PdfDictionary catalog = (PdfDictionary) w.getTrailer().get("Root");
		PdfDictionary pages = new PdfDictionary();
		pages.put("Type", new PdfName("Pages"));
		// Numbers follow the order of addObject: page tree 2, content 3, page 4, info 5. The tests
		// rely on these, for example reading object 3 as the stream and replacing object 5.
		PDFReference pagesRef = w.addObject(pages);
		catalog.put("Pages", pagesRef);

		PDFStream content = new PDFStream();
		content.setStreamData(CONTENT.getBytes(StandardCharsets.ISO_8859_1), null);
		PDFReference contentRef = w.addObject(content);

		PdfDictionary page = new PdfDictionary();
		page.put("Type", new PdfName("Page"));
		page.put("Parent", pagesRef);
		PdfArray box = new PdfArray();
		box.add(new PdfInteger(0));
		box.add(new PdfInteger(0));
		box.add(new PdfInteger(612));
		box.add(new PdfInteger(792));
		page.put("MediaBox", box);
		page.put("Contents", contentRef);
		PdfArray kids = new PdfArray();
		// The page is added as it is put into Kids, so its reference, not the dictionary, is
		// stored there.
		kids.add(w.addObject(page));
		pages.put("Kids", kids);
		pages.put("Count", new PdfInteger(1));

		PdfDictionary info = new PdfDictionary();
		info.put("Title", new PDFString("A (written) title"));
		// Info is added last, which makes it object 5 and the file's Size 6.
		w.getTrailer().put("Info", w.addObject(info));
		return w;
	}

	private static byte[] write(PdfWriter w) throws IOException, PDFException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		w.write(out);
		return out.toByteArray();
	}

	/**
	 * The object as it is written unencrypted; references are written as "n g R", so two
	 * objects of two documents compare equal when their trees are equal.
	 */
	private static String serialized(PdfObject obj) throws IOException, PDFException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfOutputWriter writer = new PdfOutputWriter(out);
		obj.write(writer, null, -1, 0);
		// Flushing pushes any buffered bytes into out before they are turned into text.
		writer.flush();
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static IPassword password(final String pwd) {
		return new IPassword() {
			public String[] getPasswords() {
				// A single candidate password. The loader either accepts it or throws.
				return new String[] { pwd };
			}
		};
	}

	/**
	 * A document read from bytes in memory.
	 */
	private static PdfWriter open(final byte[] pdf, IPassword pwd) throws Exception {
		PDFSource source = new PDFSource() {
			public String getName() {
				return "test.pdf";
			}

			public String getPath() {
				return "test.pdf";
			}

			public PDFContent getContent() {
				// Each call gets its own copy, so nothing done to the content can change the array
				// the test compares against.
				return new ByteArraySource(pdf.clone());
			}

			public boolean equals(PDFSource other) {
				return other == this;
			}
		};
		// Constructed from a source, the writer starts from the existing file. This is what makes
		// unchanged and incremental saves possible.
		return new PdfWriter(source, pwd);
	}

	/**
	 * Every object of the writer is found in the file read back, equal to what was written.
	 */
	private static void assertReadsBackEqual(PdfWriter w, XRefDocumentLoader read) throws Exception {
		// Objects 1 to 5 are every in-use object newDocument creates. A missing or altered one
		// fails with its number.
		for (int num = 1; num <= 5; num++) {
			PdfObject original = w.getObject(new PDFReference(w, num, 0));
			PdfObject back = read.getObject(new PDFReference(read, num, 0));
			assertEquals(serialized(original), serialized(back), "object " + num);
		}
		// getEntry returns the stored reference unresolved, so this compares the "n g R" text and
		// proves Root and Info point at the same numbers.
		assertEquals(serialized(w.getTrailer().getEntry("Root")), serialized(read.getTrailer().getEntry("Root")));
		assertEquals(serialized(w.getTrailer().getEntry("Info")), serialized(read.getTrailer().getEntry("Info")));
	}

	@Test
	public void newDocumentReadsBackEqual() throws Exception {
		PdfWriter w = newDocument();
		byte[] pdf = write(w);

		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-1.5\n"), text.substring(0, 12));
		assertTrue(text.endsWith("%%EOF\n"));

		XRefDocumentLoader read = new XRefDocumentLoader(pdf, null);
		assertReadsBackEqual(w, read);
		PDFStream content = (PDFStream) read.getObject(new PDFReference(read, 3, 0));
		assertArrayEquals(CONTENT.getBytes(StandardCharsets.ISO_8859_1), content.getDecodedData());
		// Size counts object 0 as well: five objects plus the free head gives 6.
		assertEquals(6, read.getTrailer().get("Size").intValue());
	}

	/**
	 * The table lists object 0 as the head of the free list and one line per object, each
	 * offset pointing at that object's "n 0 obj", and startxref points at the table.
	 */
	@Test
	public void xrefTableOffsetsPointAtTheirObjects() throws Exception {
		String text = new String(write(newDocument()), StandardCharsets.ISO_8859_1);

		// Anchored at the end, so only the final startxref is read.
		Matcher startxref = Pattern.compile("startxref\n(\\d+)\n%%EOF\n$").matcher(text);
		assertTrue(startxref.find());
		int xrefPos = Integer.parseInt(startxref.group(1));
		// The table has one subsection of 6 entries starting at 0. The free head carries
		// generation 65535, and each entry ends in "\r\n", keeping entries at the 20-byte width
		// the format fixes.
		assertTrue(text.startsWith("xref\n0 6\n0000000000 65535 f\r\n", xrefPos), text.substring(xrefPos));

		Matcher line = Pattern.compile("(\\d{10}) (\\d{5}) n\r\n").matcher(text);
		// The region starts at the table, so text inside objects before it cannot match.
		line.region(xrefPos, text.length());
		List<Integer> offsets = new ArrayList<Integer>();
		while (line.find()) {
			offsets.add(Integer.parseInt(line.group(1)));
		}
		assertEquals(5, offsets.size());
		for (int num = 1; num <= 5; num++) {
			// Entry num−1 holds object num. Each offset must land exactly on that object's header.
			assertTrue(text.startsWith(num + " 0 obj\n", offsets.get(num - 1)), "object " + num);
		}
		assertTrue(text.substring(xrefPos).contains("trailer\n<<"));
	}

	/**
	 * In write mode 1 the cross-reference is a stream, which also carries the trailer's entries.
	 */
	@Test
	public void xrefStreamModeReadsBackEqual() throws Exception {
		PdfWriter w = newDocument();
		w.setWriteMode(1);
		byte[] pdf = write(w);

		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		// With the trailer's entries carried by the stream, no "trailer" keyword is written.
		assertFalse(text.contains("\ntrailer"));
		assertTrue(text.contains("/XRef"));

		XRefDocumentLoader read = new XRefDocumentLoader(pdf, null);
		assertReadsBackEqual(w, read);
	}

	/**
	 * An encrypted save keeps strings and streams unreadable in the file; it opens with the
	 * user password and reads back equal, and is refused with a wrong one.
	 */
	@Test
	public void encryptedDocumentOpensOnlyWithItsPassword() throws Exception {
		// Both encrypt modes, 0 and 1, are exercised with the same passwords and ID.
		for (int mode = 0; mode <= 1; mode++) {
			PdfWriter w = newDocument();
			w.encrypt("user", "owner", new PDFPermissions(), FILE_ID, mode);
			byte[] pdf = write(w);

			String text = new String(pdf, StandardCharsets.ISO_8859_1);
			// Neither the content text nor the title's "written" may appear in plain bytes, so
			// both streams and strings are encrypted.
			assertFalse(text.contains("Hello writer"), "mode " + mode);
			assertFalse(text.contains("written"), "mode " + mode);

			XRefDocumentLoader read = new XRefDocumentLoader(pdf, password("user"));
			assertReadsBackEqual(w, read);

			final byte[] file = pdf;
			// A wrong password must be refused with PDFException, not yield garbled objects.
			assertThrows(PDFException.class, () -> new XRefDocumentLoader(file, password("wrong")), "mode " + mode);
		}
	}

	@Test
	public void unchangedDocumentIsSavedAsItWasRead() throws Exception {
		byte[] pdf = write(newDocument());
		PdfWriter w = open(pdf, null);

		// With nothing changed, the save reproduces the bytes it read exactly.
		assertArrayEquals(pdf, write(w));
	}

	/**
	 * An incremental save keeps the file as it was and appends the changed object with a table
	 * of its own, linked to the first by Prev; a full save of the same change reads back equal.
	 */
	@Test
	public void changedObjectIsAppendedOrRewritten() throws Exception {
		byte[] pdf = write(newDocument());
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		// Reads the number between the last "startxref\n" (10 characters, hence + 10) and the last
		// "\n%%EOF". This is the offset of the first table.
		int firstXref = Integer.parseInt(text.substring(text.lastIndexOf("startxref\n") + 10, text.lastIndexOf("\n%%EOF")));

		PdfWriter w = open(pdf, null);
		PdfDictionary info = new PdfDictionary();
		info.put("Title", new PDFString("Changed"));
		// Replacing object 5 at generation 0 swaps the info dictionary in place without using a
		// new number.
		w.setObject(new PDFReference(w, 5, 0), info);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		w.writeIncremental(out);
		byte[] updated = out.toByteArray();
		// The original bytes must be kept unchanged as a prefix.
		assertArrayEquals(pdf, Arrays.copyOf(updated, pdf.length));
		String appended = new String(updated, pdf.length, updated.length - pdf.length, StandardCharsets.ISO_8859_1);
		assertTrue(appended.startsWith("5 0 obj\n"), appended);
		// The changed object starts right where the old file ended, so its offset equals
		// pdf.length. The new table has one subsection for object 5 alone.
		assertTrue(appended.contains("xref\n5 1\n" + String.format("%010d", pdf.length) + " 00000 n\r\n"), appended);
		assertTrue(appended.contains("/Prev " + firstXref), appended);

		XRefDocumentLoader read = new XRefDocumentLoader(updated, null);
		assertEquals("Changed", ((PDFString) ((PdfDictionary) read.getTrailer().get("Info")).get("Title")).getText());
		// Replacing an existing object adds no number, so Size stays 6.
		assertEquals(6, read.getTrailer().get("Size").intValue());
		assertReadsBackEqual(w, read);

		// A forced rewrite writes the whole file again, so no Prev link to an older table remains.
		w.setForceRewrite(true);
		byte[] rewritten = write(w);
		assertNull(new XRefDocumentLoader(rewritten, null).getTrailer().getEntry("Prev"));
		assertReadsBackEqual(w, new XRefDocumentLoader(rewritten, null));
	}

	/**
	 * A file kept in object streams is saved with object streams and a cross-reference stream
	 * again; the catalog stays outside the object stream.
	 */
	/**
	 * Catalog 1 and page tree 2 in object stream 3, page 4, cross-reference stream 5.
	 */
	private static byte[] objectStreamFile() {
		String o1 = "<< /Type /Catalog /Pages 2 0 R >>";
		String o2 = "<< /Type /Pages /Kids [4 0 R] /Count 1 /Label (in a stream) >>";
		// The object stream's header pairs each object number with its offset after /First. Object
		// 1 is at 0, and object 2 follows o1 and its newline, at o1.length() + 1.
		String header = "1 0 2 " + (o1.length() + 1) + " ";
		String objStm = header + o1 + "\n" + o2;
		StringBuilder b = new StringBuilder("%PDF-1.5\n");
		int objStmPos = b.length();
		b.append("3 0 obj\n<< /Type /ObjStm /N 2 /First " + header.length() + " /Length " + objStm.length() + " >>\nstream\n" + objStm + "\nendstream\nendobj\n");
		int pagePos = b.length();
		b.append("4 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>\nendobj\n");
		int xrefPos = b.length();
		// Rows of type, field 2, field 3. Type 0 is the free head (generation 255). Type 2 rows
		// put objects 1 and 2 at indices 0 and 1 of stream 3. Type 1 rows give the byte offsets of
		// objects 3, 4 and 5.
		int[][] entries = { { 0, 0, 255 }, { 2, 3, 0 }, { 2, 3, 1 }, { 1, objStmPos, 0 }, { 1, pagePos, 0 }, { 1, xrefPos, 0 } };
		StringBuilder rows = new StringBuilder();
		for (int[] e : entries) {
			// /W [1 2 1] gives one byte for the type, two big-endian bytes for field 2 (high byte
			// e[1] >> 8, then e[1] & 255), and one for field 3. Six rows of 4 bytes make the
			// /Length of 24. ISO_8859_1 maps each char 0 to 255 to one byte.
			rows.append((char) e[0]).append((char) (e[1] >> 8)).append((char) (e[1] & 255)).append((char) e[2]);
		}
		b.append("5 0 obj\n<< /Type /XRef /Size 6 /W [1 2 1] /Root 1 0 R /Length 24 >>\nstream\n" + rows + "\nendstream\nendobj\nstartxref\n" + xrefPos + "\n%%EOF\n");
		return b.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void objectStreamsAreKeptOnRewrite() throws Exception {
		PdfWriter w = open(objectStreamFile(), null);
		w.setForceRewrite(true);
		byte[] pdf = write(w);

		XRefDocumentLoader read = new XRefDocumentLoader(pdf, null);
		// With a cross-reference stream, the trailer read back is that stream itself.
		assertTrue(read.getTrailer() instanceof PDFStream);
		PdfDictionary catalog = (PdfDictionary) read.getTrailer().get("Root");
		PdfDictionary pages = (PdfDictionary) catalog.get("Pages");
		assertEquals("in a stream", ((PDFString) pages.get("Label")).getText());
		for (int num = 1; num <= 4; num++) {
			assertEquals(serialized(w.getObject(new PDFReference(w, num, 0))), serialized(read.getObject(new PDFReference(read, num, 0))), "object " + num);
		}
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		// The catalog is written as a top-level object, not packed into the object stream.
		assertTrue(text.contains("\n1 0 obj\n<</Type /Catalog"), "the catalog is written outside the object stream");
		// The page tree has no top-level header, so it went back into an object stream.
		assertFalse(text.contains("\n2 0 obj"), "the page tree is in an object stream");
	}

	/**
	 * A file read through a cross-reference stream gets its update's cross-reference as a
	 * stream too, indexed by the changed object and the stream itself.
	 */
	@Test
	public void updateOfXrefStreamFileIsAppendedAsXrefStream() throws Exception {
		byte[] pdf = objectStreamFile();
		PdfWriter w = open(pdf, null);
		PdfDictionary page = (PdfDictionary) w.getObject(new PDFReference(w, 4, 0));
		page.put("Rotate", new PdfInteger(90));
		// Setting the modified page back marks object 4 as changed, so the incremental save
		// appends it.
		w.setObject(new PDFReference(w, 4, 0), page);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		w.writeIncremental(out);
		byte[] updated = out.toByteArray();
		String appended = new String(updated, pdf.length, updated.length - pdf.length, StandardCharsets.ISO_8859_1);
		assertFalse(appended.contains("\nxref\n"), appended);
		// Two subsections: object 4, count 1, and object 6, count 1. The new cross-reference
		// stream takes number 6 because the old Size was 6.
		assertTrue(appended.contains("/Index [4 1 6 1]"), appended);

		XRefDocumentLoader read = new XRefDocumentLoader(updated, null);
		assertEquals(90, ((PdfDictionary) read.getObject(new PDFReference(read, 4, 0))).get("Rotate").intValue());
		PdfDictionary pages = (PdfDictionary) ((PdfDictionary) read.getTrailer().get("Root")).get("Pages");
		assertEquals("in a stream", ((PDFString) pages.get("Label")).getText());
	}

	/**
	 * Reading an encrypted file with its password and saving it without encryption gives a file
	 * that opens without a password and holds the same objects.
	 */
	@Test
	public void encryptionIsRemovedOnRewrite() throws Exception {
		PdfWriter encrypted = newDocument();
		encrypted.encrypt("user", "owner", new PDFPermissions(), FILE_ID, 1);
		// The encrypted bytes are opened with the user password, so the writer holds decrypted
		// objects.
		PdfWriter w = open(write(encrypted), password("user"));

		w.removeEncryption();
		w.setForceRewrite(true);
		// After removal, the forced rewrite must drop /Encrypt and write strings and streams in
		// plain form.
		byte[] pdf = write(w);

		assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).contains("Hello writer"));
		XRefDocumentLoader read = new XRefDocumentLoader(pdf, null);
		assertNull(read.getTrailer().getEntry("Encrypt"));
		assertReadsBackEqual(w, read);
	}

	/**
	 * Two objects under one number (generations 0 and 1) are written under two numbers, and
	 * the references to the moved one follow it.
	 */
	@Test
	public void duplicateObjectNumbersAreRenumbered() throws Exception {
		PdfWriter w = open(write(newDocument()), null);
		PdfDictionary extra = new PdfDictionary();
		extra.put("Marker", new PdfName("Extra"));
		// Generation 1 under number 5, which is already used by info at generation 0.
		PDFReference extraRef = new PDFReference(w, 5, 1);
		w.setObject(extraRef, extra);
		((PdfDictionary) w.getTrailer().get("Root")).put("Extra", extraRef);
		byte[] pdf = write(w);

		XRefDocumentLoader read = new XRefDocumentLoader(pdf, null);
		PdfDictionary catalog = (PdfDictionary) read.getTrailer().get("Root");
		assertTrue(((PdfDictionary) catalog.get("Extra")).get("Marker").isName("Extra"));
		assertEquals("A (written) title", ((PDFString) ((PdfDictionary) read.getTrailer().get("Info")).get("Title")).getText());
		PDFReference infoRef = (PDFReference) read.getTrailer().getEntry("Info");
		PDFReference movedRef = (PDFReference) catalog.getEntry("Extra");
		// The two objects end up under different numbers, and each reference still leads to the
		// right one.
		assertFalse(infoRef.getObjectNumber() == movedRef.getObjectNumber());
	}
}
