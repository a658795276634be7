/*
 * Checks that a document read from a URL can be held either in memory or in a local copy, and that
 * both load correctly. The test writes a small PDF to a temporary file and reads it back through
 * its file URL. It loads the memory-held copy first, then the file copy, and parses each to reach
 * the catalog. Both copies must match the written file's length.
 */
package com.solvalio.pdf.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.objects.PdfDictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A document at a URL is transferred into memory or into a file, and loads from there.
 */
public class URLOnDemandPDFSourceTest {

	/**
	 * The text ends after "startxref" with no offset. The test appends the offset, so the number
	 * always matches the position of "xref". Object 1 sits at offset 9, the length of
	 * "%PDF-1.4\n", which is why its table entry reads 0000000009.
	 */
	private static final String PDF = "%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Title (Remote) >>\nendobj\n"
			+ "xref\n0 2\n0000000000 65535 f \n0000000009 00000 n \ntrailer\n<< /Size 2 /Root 1 0 R >>\nstartxref\n";

	/**
	 * The loader is an anonymous subclass whose instance initializer calls load, so parsing
	 * happens during construction. A null password is passed because the document is not
	 * encrypted.
	 */
	private static PdfDictionary rootOf(final PDFContent content) throws Exception {
		XRefDocumentLoader loader = new XRefDocumentLoader() {
			{
				load(content, null);
			}
		};
		return (PdfDictionary) loader.getTrailer().get("Root");
	}

	@Test
	public void transfersIntoMemoryOrIntoAFile(@TempDir Path dir) throws Exception {
		File f = dir.resolve("remote.pdf").toFile();
		// The offset of "xref" is written as the startxref value, followed by the end marker.
		String pdf = PDF + PDF.indexOf("xref") + "\n%%EOF\n";
		FileOutputStream out = new FileOutputStream(f);
		out.write(pdf.getBytes(StandardCharsets.ISO_8859_1));
		out.close();
		URL url = f.toURI().toURL();

		URLOnDemandPDFSource memory = new URLOnDemandPDFSource(url, URLOnDemandPDFSource.STORE_BYTE_ARRAY);
		// A sector size far smaller than the file means the content is fetched in many pieces. Its
		// length and parse must still come out whole.
		memory.setSectorSize(16);
		assertEquals("remote.pdf", memory.getName());
		assertEquals(pdf.length(), memory.getContent().length());
		assertTrue(rootOf(memory.getContent()).get("Type").isName("Catalog"));

		File temp = dir.resolve("copy.pdf").toFile();
		URLOnDemandPDFSource file = new URLOnDemandPDFSource(url, temp);
		assertEquals("Remote", rootOf(file.getContent()).get("Title").getStringValue());
		// Once the content has been read, the local copy holds every byte of the document.
		assertEquals(pdf.length(), temp.length());
		// The content is closed before the test ends, so the copy is no longer held open when the
		// temporary directory is removed.
		file.getContent().close();
	}
}
