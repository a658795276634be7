package com.solvalio.pdfViewer.encoding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import com.solvalio.pdfViewer.font.GlyphCodes;

class CustomEncoderTest {

	@Test
	void writesEachCharAsItsOwnCodeAndReadsWithTheFontEncoding() {
		CustomEncoder encoder = new CustomEncoder(new SimpleEncoding(WinAnsiEncoding.getInstance(), null));
		// the euro sign has code 0x80 in WinAnsi, but is written as the low byte of its own value
		assertArrayEquals(new byte[] { 'A', (byte) 0xAC }, encoder.encodeString("A\u20AC", true));
		GlyphCodes glyphs = encoder.decodeCodes(new byte[] { 'A', (byte) 0x80 });
		assertEquals(2, glyphs.size());
		assertEquals("A\u20AC", glyphs.getText());
	}

	@Test
	void registersACustomEncodingBeforeAnyLookupByName() throws Exception {
		// as in a fresh program, where nothing has looked an encoding up by name yet
		Field registry = FontEncoding.class.getDeclaredField("registry");
		registry.setAccessible(true);
		registry.set(null, null);
		FontEncoding custom = new FontEncoding(new char[256]);
		FontEncoding.register(custom);
		assertSame(custom, FontEncoding.forName(custom.getName()));
		assertSame(WinAnsiEncoding.getInstance(), FontEncoding.forName("WinAnsiEncoding"));
	}

	@Test
	void rawCodecKeepsTheEncodingAndSimpleFlagOfItsSource() {
		FontEncoding winAnsi = WinAnsiEncoding.getInstance();
		RawTextCodec raw = new RawTextCodec(new DefaultTextCodec(winAnsi, null, true));
		assertSame(winAnsi, raw.getEncoding());
		assertTrue(raw.isSimple());
		DefaultTextCodec copy = (DefaultTextCodec) raw.clone();
		assertSame(winAnsi, copy.getEncoding());
		assertTrue(copy.isSimple());
		assertFalse(new RawTextCodec(new DefaultTextCodec(winAnsi, null, false)).isSimple());
	}

	@Test
	void decodesEachByteAsItsOwnCodeWhenTheTransformIsOff() {
		// 0xE9 alone is no valid UTF-8 (nor ASCII), so the platform charset gave U+FFFD for it
		byte[] bytes = { 'A', (byte) 0xE9 };
		DefaultTextCodec codec = new DefaultTextCodec(WinAnsiEncoding.getInstance(), null, false);
		codec.disableTransform();
		assertEquals("A\u00E9", codec.decode(bytes, false));
		RawTextCodec raw = new RawTextCodec(new DefaultTextCodec(WinAnsiEncoding.getInstance(), null, true));
		assertEquals("A\u00E9", raw.decode(bytes, false));
		assertArrayEquals(bytes, raw.wrapBytes(bytes).getBytes(false));
	}
}
