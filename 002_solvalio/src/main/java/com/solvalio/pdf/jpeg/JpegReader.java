/*
 * Handles JPEG data in two ways. readAll walks the marker segments of one datastream, copying
 * every byte it consumes, and stops right after the end-of-image marker, leaving the stream at the
 * data that follows. read buffers the whole input and checks the frame header for the component
 * count and the Adobe APP14 segment for its transform byte. It then decodes with the first ImageIO
 * JPEG reader: as an image for any component count but four, or as a raw raster converted to RGB
 * here when there are four.
 */
package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.jpeg.codec.JpegException;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads JPEG data: one JPEG datastream from a stream that goes on after it (an inline image), and
 * images, four-component (CMYK and YCCK) ones included, which the JDK's reader only gives as
 * rasters.
 */
public class JpegReader {
	private static final int SOI = 0xD8;
	private static final int EOI = 0xD9;
	private static final int SOS = 0xDA;
	private static final int APP14 = 0xEE;

	/**
	 * Reads one JPEG datastream, from its start-of-image marker to its end-of-image marker, and
	 * nothing after it.
	 * 
	 * @return the bytes of the datastream
	 * @throws IOException if the data does not start with a JPEG marker or ends before the
	 *             end-of-image marker
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (readByte(in, out) != 0xFF || readByte(in, out) != SOI)
			throw new IOException("Not JPEG data: no start-of-image marker.");

		while (true) {
			int b = readByte(in, out);
			if (b != 0xFF)
				throw new IOException("Invalid JPEG data: marker expected.");
			int marker = readByte(in, out);
			// Fill bytes before a marker.
			while (marker == 0xFF)
				marker = readByte(in, out);
			if (marker == EOI)
				return out.toByteArray();
			// TEM (0x01) and the restart markers RST0–RST7 have no length field, so no segment
			// follows them to skip.
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
				continue;

			// The two-byte length counts itself, so length - 2 segment bytes follow, all copied
			// through readByte.
			int length = (readByte(in, out) << 8) | readByte(in, out);
			for (int i = 2; i < length; i++)
				readByte(in, out);

			if (marker == SOS) {
				// Entropy-coded data runs to the next marker other than a stuffed 0 or a restart.
				int prev = readByte(in, out);
				while (true) {
					int cur = readByte(in, out);
					// Inside entropy-coded data, 0xFF 0x00 is a stuffed byte, 0xFF 0xFF is fill
					// and 0xFF 0xD0–0xD7 is a restart; any other byte after 0xFF ends the scan.
					if (prev == 0xFF && cur != 0 && cur != 0xFF && !(cur >= 0xD0 && cur <= 0xD7)) {
						if (cur == EOI)
							return out.toByteArray();
						// Another segment after the scan (e.g. the next scan of a progressive JPEG).
						int len = (readByte(in, out) << 8) | readByte(in, out);
						for (int i = 2; i < len; i++)
							readByte(in, out);
						// After a segment that is not a new scan, the next byte must begin another
						// marker. cur is set to that 0xFF so the following byte is taken as its
						// marker code. After an SOS, the loop simply continues over the new scan's
						// data.
						if (cur != SOS) {
							prev = -1;
							b = readByte(in, out);
							if (b != 0xFF)
								throw new IOException("Invalid JPEG data: marker expected.");
							cur = b;
						}
					}
					prev = cur;
				}
			}
		}
	}

	/**
	 * Every byte consumed is also written to out, so the returned array is exactly the datastream
	 * read.
	 */
	private static int readByte(InputStream in, ByteArrayOutputStream out) throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException("JPEG data ends before its end-of-image marker.");
		out.write(b);
		return b;
	}

	/**
	 * Decodes a JPEG image. Three-component data is YCbCr (RGB with an Adobe marker saying so),
	 * four-component data is CMYK (YCCK with an Adobe marker of transform 2), stored inverted when
	 * an Adobe marker is present, as Adobe's applications write it.
	 */
	public static BufferedImage read(InputStream in) throws IOException, JpegException {
		byte[] data = in.readAllBytes();
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
		if (!readers.hasNext())
			throw new JpegException("No JPEG reader.");
		ImageReader reader = readers.next();
		try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
			reader.setInput(iis);
			// Any count but 4, including 0 when no frame header was found, is left to the reader's
			// own colour conversion.
			if (componentCount(data) != 4) {
				try {
					return reader.read(0);
				} catch (IOException e) {
					throw new JpegException("Unable to decode JPEG image: " + e.getMessage(), e);
				}
			}
			// Four components: the raster holds them as stored, converted here.
			Raster raster;
			try {
				raster = reader.readRaster(0, null);
			} catch (IOException e) {
				throw new JpegException("Unable to decode JPEG image: " + e.getMessage(), e);
			}
			return cmykToRgb(raster, adobeTransform(data));
		} finally {
			reader.dispose();
		}
	}

	/**
	 * The number of components of the frame header, or 0 when there is none.
	 */
	private static int componentCount(byte[] data) {
		int pos = 2;
		// The search starts after the two-byte SOI and hops from segment to segment by their
		// lengths. It stops at SOS or at the first byte that does not start a marker. pos + 9 <
		// length keeps the read of the count inside the array.
		while (pos + 9 < data.length && (data[pos] & 0xFF) == 0xFF) {
			int marker = data[pos + 1] & 0xFF;
			// In a frame header the count sits at offset 9: marker 2, length 2, precision 1,
			// height 2, width 2. DHT (C4), JPG (C8) and DAC (CC) share the C0–CF range but are not
			// frame headers.
			if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
				return data[pos + 9] & 0xFF;
			if (marker == SOS)
				break;
			pos += 2 + (((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF));
		}
		return 0;
	}

	/**
	 * The colour transform of the Adobe APP14 segment, or -1 without one.
	 */
	private static int adobeTransform(byte[] data) {
		int pos = 2;
		while (pos + 4 <= data.length && (data[pos] & 0xFF) == 0xFF) {
			int marker = data[pos + 1] & 0xFF;
			if (marker == SOS)
				break;
			int length = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			// The transform byte is at offset 15: marker 2, length 2, "Adobe" 5, version 2, two
			// flag words 4. Only the first two letters of the identifier are checked.
			if (marker == APP14 && length >= 12 && pos + 15 < data.length && data[pos + 4] == 'A' && data[pos + 5] == 'd')
				return data[pos + 15] & 0xFF;
			pos += 2 + length;
		}
		return -1;
	}

	private static BufferedImage cmykToRgb(Raster raster, int transform) {
		int w = raster.getWidth();
		int h = raster.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] p = new int[4];
		int[] row = new int[w];
		// Any Adobe segment, whatever its transform, marks the data as stored inverted.
		boolean inverted = transform >= 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				raster.getPixel(x, y, p);
				int c, m, ye;
				if (transform == 2) {
					// YCCK: the first three are YCbCr of the inverted CMY.
					double yy = p[0], cb = p[1] - 128, cr = p[2] - 128;
					c = 255 - clamp(yy + 1.402 * cr);
					m = 255 - clamp(yy - 0.344136 * cb - 0.714136 * cr);
					ye = 255 - clamp(yy + 1.772 * cb);
				} else {
					c = p[0];
					m = p[1];
					ye = p[2];
				}
				int k = p[3];
				if (inverted) {
					c = 255 - c;
					m = 255 - m;
					ye = 255 - ye;
					k = 255 - k;
				}
				// Each channel is 255 minus ink plus black, floored at 0. Example: with no Adobe
				// segment, stored (0, 0, 0, 0) gives white. With an Adobe segment, the same white
				// is stored as (255, 255, 255, 255) and inverted back to 0 first.
				int r = clamp(255 - Math.min(255, c + k));
				int g = clamp(255 - Math.min(255, m + k));
				int b = clamp(255 - Math.min(255, ye + k));
				row[x] = (r << 16) | (g << 8) | b;
			}
			out.setRGB(0, y, w, 1, row, 0, w);
		}
		return out;
	}

	/**
	 * Rounds to the nearest integer and limits the result to 0–255.
	 */
	private static int clamp(double v) {
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}
}
