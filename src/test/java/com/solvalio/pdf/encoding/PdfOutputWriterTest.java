package com.solvalio.pdf.encoding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class PdfOutputWriterTest {

	@Test
	void countsEveryByteWrittenSoFarAsTheOffset() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfOutputWriter writer = new PdfOutputWriter(out);
		writer.writeString("%PDF-1.4\n");
		writer.write('%');
		writer.write(new byte[] { (byte) 0xe2, (byte) 0xe3, '\n' }, 0, 3);
		// Still buffered, yet counted: the offset of the next object.
		assertEquals(13, writer.getBytesWritten());

		String title = "(Caf\u00e9)";
		writer.writeString(title);
		writer.flush();
		byte[] titleBytes = title.getBytes();
		assertEquals(13 + titleBytes.length, writer.getBytesWritten());
		assertEquals(out.size(), writer.getBytesWritten());
		byte[] tail = new byte[titleBytes.length];
		System.arraycopy(out.toByteArray(), 13, tail, 0, tail.length);
		assertArrayEquals(titleBytes, tail);
	}
}
