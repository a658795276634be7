/*
 * Reads a JPEG 2000 image's width and height once, in the constructor, and keeps them. Any
 * IOException, J2kException or runtime failure from the reader becomes a Jpeg2000Exception. So a
 * decoder that was constructed always has both sizes.
 */
package com.solvalio.jpeg2000;

import com.solvalio.tiles.J2kException;
import com.solvalio.tiles.J2kImageReader;

import java.io.IOException;

/**
 * Reads the header of a JPEG 2000 image (a JP2 file or a bare codestream) through the project's
 * J2kImageReader: its size in pixels.
 */
public class Jpeg2000Decoder {
	private final int width;
	private final int height;

	/**
	 * @throws Jpeg2000Exception when the data is not a JPEG 2000 image that can be read
	 */
	public Jpeg2000Decoder(ByteBufferSource source) throws Jpeg2000Exception {
		try {
			J2kImageReader reader = new J2kImageReader(source);
			width = reader.getWidth();
			height = reader.getHeight();
		} catch (IOException | J2kException | RuntimeException e) {
			throw new Jpeg2000Exception("Not a JPEG 2000 image.", e); //$NON-NLS-1$
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
