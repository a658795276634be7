package com.solvalio.pdf.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.util.zip.InflaterInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;

class SoundObjectTest {

	private static byte[] inflate(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
			in.transferTo(out);
		}
		return out.toByteArray();
	}

	@Test
	void storesLittleEndianSamplesBigEndianAndCompressed() throws Exception {
		// two 16-bit mono samples, 0x0102 and 0x0304, written little-endian
		byte[] samples = { 0x02, 0x01, 0x04, 0x03 };
		AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
		SoundObject sound = new SoundObject(new AudioInputStream(new ByteArrayInputStream(samples), format, 2));

		assertEquals("Sound", ((PdfName) sound.get("Type")).getName());
		assertEquals(8000, ((PdfNumber) sound.get("R")).intValue());
		assertEquals(16, ((PdfNumber) sound.get("B")).intValue());
		assertEquals("Signed", ((PdfName) sound.get("E")).getName());
		assertEquals("FlateDecode", ((PdfName) sound.get("Filter")).getName());
		assertArrayEquals(new byte[] { 0x01, 0x02, 0x03, 0x04 }, inflate(sound.getRawData()));

		Object copy = sound.copy();
		assertTrue(copy instanceof SoundObject, "a copy is a sound object of its own");
		assertNotSame(sound.getRawData(), ((SoundObject) copy).getRawData());
		assertArrayEquals(sound.getRawData(), ((SoundObject) copy).getRawData());
	}

	@Test
	void keepsTheSamplesAfterAReadThatEndsInsideASample() throws Exception {
		// four 16-bit samples, little-endian, from a recording kept in two pieces of 3 and 5 bytes
		SequenceInputStream pieces = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 0x02, 0x01, 0x04 }),
				new ByteArrayInputStream(new byte[] { 0x03, 0x06, 0x05, 0x08, 0x07 }));
		AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
		SoundObject sound = new SoundObject(new AudioInputStream(pieces, format, 4));

		assertArrayEquals(new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 }, inflate(sound.getRawData()));
	}
}
