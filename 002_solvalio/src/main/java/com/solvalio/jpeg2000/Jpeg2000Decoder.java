package com.solvalio.jpeg2000;

import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the header of a JPEG 2000 image (a JP2 file or a bare codestream) through the JPEG 2000
 * reader of Java Image I/O (jai-imageio-jpeg2000): its size in pixels.
 */
public class Jpeg2000Decoder {
	private final int width;
	private final int height;

	/**
	 * @throws Jpeg2000Exception when no JPEG 2000 reader is installed or the data is not a JPEG
	 *             2000 image
	 */
	public Jpeg2000Decoder(ByteBufferSource source) throws Jpeg2000Exception {
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg2000"); //$NON-NLS-1$
		if (!readers.hasNext())
			throw new Jpeg2000Exception("No JPEG 2000 reader is installed."); //$NON-NLS-1$
		ImageReader reader = readers.next();
		try (ImageInputStream in = ImageIO.createImageInputStream(source.openStream())) {
			reader.setInput(in);
			width = reader.getWidth(0);
			height = reader.getHeight(0);
		} catch (IOException | RuntimeException e) {
			throw new Jpeg2000Exception("Not a JPEG 2000 image.", e); //$NON-NLS-1$
		} finally {
			reader.dispose();
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
