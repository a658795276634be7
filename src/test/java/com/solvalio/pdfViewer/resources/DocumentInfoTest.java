/*
 * Builds small PDF files in memory and reads them with DocumentInfoReader.readInfo from a byte
 * stream, then checks the DocumentInfo it returns. The first test covers the page count, text
 * entries, a name entry, dates with and without a zone offset, and the XMP stream. The second
 * shows that every entry is null when the trailer has no /Info and the catalog has no /Metadata.
 */
package com.solvalio.pdfViewer.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdfViewer.layers.DocumentInfoReader;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The information a file gives about itself, read from the trailer's Info dictionary and the
 * catalog's Metadata stream without opening the pages.
 */
public class DocumentInfoTest {

	@Test
	void infoEntriesAreReadAsTextAndDates() throws Exception {
		String xmp = "<x:xmpmeta xmlns:x='adobe:ns:meta/'/>";
		byte[] file = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R /Metadata 4 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [] /Count 7 >>")
				// the title in UTF-16BE with its byte order mark: "Ré"
				.obj(3, "<< /Title <FEFF005200E9> /Author (Ann) /Trapped /False"
						+ " /CreationDate (D:20240102030405+01'30') /ModDate (D:2024) >>")
				.obj(4, "<< /Type /Metadata /Subtype /XML /Length " + xmp.length() + " >>\nstream\n" + xmp + "\nendstream")
				.trailer("/Info 3 0 R").bytes();

		DocumentInfo info = DocumentInfoReader.readInfo(new ByteArrayInputStream(file), null);

		// The 7 comes from /Count alone; /Kids is empty, so the pages themselves are not walked.
		assertEquals(7, info.getPageCount());
		assertEquals("R\u00e9", info.getTitle());
		assertEquals("Ann", info.getAuthor());
		// /Trapped is a name, and its text comes back without the slash.
		assertEquals("False", info.getTrapped());
		// An entry the dictionary lacks, such as /Subject, comes back null.
		assertNull(info.getSubject());

		// A GMT calendar keeps the hour and minute checks independent of the machine's time zone.
		Calendar created = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		created.setTime(info.getCreationDate());
		// 03:04 at +01:30 is 01:34 GMT
		assertEquals(2024, created.get(Calendar.YEAR));
		assertEquals(1, created.get(Calendar.HOUR_OF_DAY));
		assertEquals(34, created.get(Calendar.MINUTE));
		Calendar modified = Calendar.getInstance();
		modified.setTime(info.getModDate());
		// a year alone is the first of January
		assertEquals(Calendar.JANUARY, modified.get(Calendar.MONTH));
		assertEquals(1, modified.get(Calendar.DAY_OF_MONTH));

		// The metadata stream's bytes come back as text in the requested encoding, equal to what
		// was written.
		assertEquals(xmp, info.getXMPMetadata("UTF-8"));
	}

	@Test
	void fileWithoutInfoHasNoEntries() throws Exception {
		byte[] file = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [] /Count 0 >>").bytes();

		DocumentInfo info = DocumentInfoReader.readInfo(new ByteArrayInputStream(file), null);

		assertNull(info.getTitle());
		assertNull(info.getCreationDate());
		assertNull(info.getXMPMetadata("UTF-8"));
	}
}
