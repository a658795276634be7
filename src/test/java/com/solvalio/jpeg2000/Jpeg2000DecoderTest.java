/*
 * Checks that Jpeg2000Decoder reads the width and height of a JP2 file written by ImageIO, and
 * that it throws Jpeg2000Exception on bytes that are not JPEG 2000.
 */
package com.solvalio.jpeg2000;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class Jpeg2000DecoderTest {

	@Test
	void readsTheSizeOfAJp2File() throws Exception {
		ByteArrayOutputStream jp2 = new ByteArrayOutputStream();
		// 9 x 4 makes width and height differ, so a swap would show; the write needs an ImageIO
		// writer registered under the name jpeg2000.
		ImageIO.write(new BufferedImage(9, 4, BufferedImage.TYPE_3BYTE_BGR), "jpeg2000", jp2);
		Jpeg2000Decoder decoder = new Jpeg2000Decoder(new ByteBufferSource(ByteBuffer.wrap(jp2.toByteArray())));
		assertEquals(9, decoder.getWidth());
		assertEquals(4, decoder.getHeight());
	}

	@Test
	void refusesOtherData() {
		assertThrows(Jpeg2000Exception.class,
				() -> new Jpeg2000Decoder(new ByteBufferSource(ByteBuffer.wrap(new byte[] { 'n', 'o', 't', ' ', 'j', 'p', '2' }))));
	}
}
