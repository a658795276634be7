/*
 * Checks how a file attached to a document is read from its file specification dictionary. A small
 * document is built in memory and loaded, and the helper resolves one object number in it to get a
 * specification dictionary. One specification embeds a stream. The other only names a file, which
 * shows what happens when there is no contents.
 */
package com.solvalio.pdfViewer.document;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A file attached to a document, read from its file specification: its name, description,
 * dates and contents, which can be read, checked and saved.
 */
public class EmbeddedFileTest {
	private static final String TEXT = "Quarterly figures\n";

	/**
	 * File specification 3 embeds stream 4; specification 5 only names a file.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Names << /EmbeddedFiles << /Names [(a) 3 0 R] >> >> >>")
			.obj(3, "<< /Type /Filespec /F (report.txt) /UF (r\\351sum\\351.txt) /Desc (The figures) /EF << /F 4 0 R >> >>")
			.obj(4, "<< /Type /EmbeddedFile /Length 18 /Params << /ModDate (D:20240102030405Z) /Size 18 >> >>\nstream\n"
					+ TEXT + "endstream")
			.obj(5, "<< /Type /Filespec /F (elsewhere.pdf) >>");

	/**
	 * Each call loads the document anew, then resolves object number num, generation 0, in the
	 * document that the loaded catalog belongs to.
	 */
	private static PdfDictionary object(int num) throws Exception {
		PdfDictionary catalog = DOC.load();
		return (PdfDictionary) new PDFReference(catalog.getReference().getDocument(), num, 0).getObject();
	}

	@Test
	void anEmbeddedFileIsReadFromItsSpecification(@TempDir File dir) throws Exception {
		EmbeddedFile file = EmbeddedFile.fromDictionary(object(3));

		// the Unicode name is preferred to the plain one
		assertEquals("r\u00e9sum\u00e9.txt", file.getFileName());
		assertEquals("The figures", file.getDescription());
		// The size comes from /Size in the stream's /Params, which is 18, the length of TEXT.
		assertEquals(18, file.getSize());
		// The modification date ends in Z, so it is read back in UTC; this keeps the checked hour
		// the same whatever zone the test machine runs in.
		Calendar modified = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		modified.setTime(file.getModDate());
		assertEquals(2024, modified.get(Calendar.YEAR));
		assertEquals(3, modified.get(Calendar.HOUR_OF_DAY));
		// The stream's /Params has no /CreationDate, so none is reported.
		assertNull(file.getCreationDate());

		InputStream in = file.getInputStream();
		assertEquals(TEXT, new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
		// The /Params have no /CheckSum, yet a checksum equal to the MD5 of the stream's bytes
		// comes back.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(TEXT.getBytes(StandardCharsets.ISO_8859_1)),
				file.getCheckSum());

		File saved = new File(dir, "saved.txt");
		file.saveFile(saved);
		assertEquals(TEXT, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		file.write(out);
		assertEquals(TEXT, out.toString("ISO-8859-1"));
	}

	@Test
	void aSpecificationWithoutAStreamHasNoContents(@TempDir File dir) throws Exception {
		EmbeddedFile file = EmbeddedFile.fromDictionary(object(5));

		assertEquals("elsewhere.pdf", file.getFileName());
		// With no /EF entry there is no stream: the size is 0, there is no checksum, and the input
		// stream is empty rather than null.
		assertEquals(0, file.getSize());
		assertNull(file.getCheckSum());
		assertEquals(0, file.getInputStream().readAllBytes().length);
		// Saving fails with a PDFException instead of writing an empty file.
		assertThrows(PDFException.class, () -> file.saveFile(new File(dir, "nothing")));
	}
}
