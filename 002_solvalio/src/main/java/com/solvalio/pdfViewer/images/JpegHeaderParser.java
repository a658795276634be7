/*
 * Scans a JPEG stream marker by marker until the scan starts or the image ends. Each segment is
 * read whole, and frame, APP14 and APP0 segments go to small readers that fill one JpegHeaderInfo;
 * other segments are read and dropped. Only a frame header is required: running out of data ends
 * the scan quietly, and the result is rejected only if no frame was seen.
 */
package com.solvalio.pdfViewer.images;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads what a PDF image dictionary needs from the markers of a JPEG file, up to the start of
 * its scan: the frame header (size, components, precision), the Adobe marker (APP14, its colour
 * transform) and the JFIF marker (APP0, the resolution).
 */
public class JpegHeaderParser {

	/**
	 * What the header of a JPEG file says.
	 */
	public static class JpegHeaderInfo {
		public int width;
		public int height;
		public int componentCount;
		public int bitsPerComponent;
		/**
		 * Whether the file has an Adobe APP14 marker.
		 */
		public boolean adobe;
		/**
		 * The colour transform of the Adobe marker: 0 none (RGB or CMYK), 1 YCbCr, 2 YCCK.
		 */
		public int adobeTransform;
		/**
		 * The resolution in dots per inch; 0 when the file gives none (no JFIF marker, or one
		 * that gives only the aspect ratio).
		 */
		public double xDensity;
		public double yDensity;
	}

	private static final int SOI = 0xD8;
	private static final int SOS = 0xDA;
	private static final int EOI = 0xD9;
	private static final int APP0 = 0xE0;
	private static final int APP14 = 0xEE;

	/**
	 * @throws IOException when the data is not a JPEG file or ends before its frame header
	 */
	public static JpegHeaderInfo parse(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// The first two bytes must be 0xFF and then SOI; anything else fails before any segment is
		// read.
		if (data.readUnsignedByte() != 0xFF || data.readUnsignedByte() != SOI)
			throw new IOException("Not a JPEG file."); //$NON-NLS-1$

		JpegHeaderInfo info = new JpegHeaderInfo();
		boolean frame = false;
		try {
			while (true) {
				// nextMarker throws on any byte other than 0xFF, so stray data between segments
				// ends the parse with an IOException.
				int marker = nextMarker(data);
				if (marker == SOS || marker == EOI)
					break;
				// Markers without a segment: TEM and the restart markers.
				if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
					continue;
				// The length field counts its own two bytes: a field of 18 leaves a 16-byte
				// segment, and a field below 2 is rejected.
				int length = data.readUnsignedShort() - 2;
				if (length < 0)
					throw new IOException("Bad JPEG marker segment."); //$NON-NLS-1$
				byte[] segment = new byte[length];
				// The whole segment is consumed even when it is ignored, which keeps the stream
				// positioned on the next marker.
				data.readFully(segment);

				// A second frame header overwrites the values of the first.
				if (isStartOfFrame(marker)) {
					readFrame(info, segment);
					frame = true;
				} else if (marker == APP14) {
					readAdobe(info, segment);
				} else if (marker == APP0) {
					readJfif(info, segment);
				}
			}
		} catch (EOFException e) {
			// A file cut short is fine as long as its frame header was read.
		}
		// This check is also reached after an EOFException, so a stream cut off before any frame
		// header fails here.
		if (!frame)
			throw new IOException("The JPEG file has no frame header."); //$NON-NLS-1$
		return info;
	}

	/**
	 * The code of the next marker, fill bytes (0xFF) skipped.
	 */
	private static int nextMarker(DataInputStream data) throws IOException {
		int b = data.readUnsignedByte();
		if (b != 0xFF)
			throw new IOException("Bad JPEG marker."); //$NON-NLS-1$
		// Any run of fill bytes is skipped; the first other byte is the marker code.
		while (b == 0xFF)
			b = data.readUnsignedByte();
		return b;
	}

	/**
	 * SOF0 to SOF15, less DHT (C4), JPG (C8) and DAC (CC).
	 */
	private static boolean isStartOfFrame(int marker) {
		return marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
	}

	private static int uint16(byte[] b, int offset) {
		// The value is big-endian: bytes 0x01 and 0x90 give 400.
		return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
	}

	private static void readFrame(JpegHeaderInfo info, byte[] s) throws IOException {
		if (s.length < 6)
			throw new IOException("Bad JPEG frame header."); //$NON-NLS-1$
		// The precision is at offset 0, the height at 1, the width at 3 and the component count at
		// 5.
		info.bitsPerComponent = s[0] & 0xFF;
		info.height = uint16(s, 1);
		info.width = uint16(s, 3);
		info.componentCount = s[5] & 0xFF;
	}

	/**
	 * "Adobe", version (2 bytes), flags0 (2), flags1 (2), transform (1).
	 */
	private static void readAdobe(JpegHeaderInfo info, byte[] s) {
		if (s.length >= 12 && new String(s, 0, 5, StandardCharsets.ISO_8859_1).equals("Adobe")) { //$NON-NLS-1$
			info.adobe = true;
			// The transform sits at offset 11, after the five bytes of "Adobe" and three two-byte
			// fields.
			info.adobeTransform = s[11] & 0xFF;
		}
	}

	/**
	 * "JFIF\0", version (2 bytes), units (1: 0 aspect ratio only, 1 dots per inch, 2 dots per
	 * centimetre), x density (2), y density (2).
	 */
	private static void readJfif(JpegHeaderInfo info, byte[] s) {
		if (s.length < 12 || !new String(s, 0, 5, StandardCharsets.ISO_8859_1).equals("JFIF\0")) //$NON-NLS-1$
			return;
		// The units byte is at offset 7, the x density at 8 and the y density at 10, after the
		// five bytes of "JFIF\0" and a two-byte version.
		int units = s[7] & 0xFF;
		double x = uint16(s, 8);
		double y = uint16(s, 10);
		if (units == 1) {
			info.xDensity = x;
			info.yDensity = y;
		} else if (units == 2) {
			// Dots per centimetre times 2.54 gives dots per inch, so 118 becomes 299.72. Units 0
			// leaves both densities at 0.
			info.xDensity = x * 2.54;
			info.yDensity = y * 2.54;
		}
	}
}
