/*
 * Turns packed bilevel rows into a T.6 bit string. encodeGroup4 finds each row's colour changes
 * with changes, codes them against the previous row's changes in encodeRow, and packs the codes
 * most significant bit first into out through the shared bitBuffer and bitCount. The reference row
 * starts as all white. The two change arrays swap after every row, so each coded row becomes the
 * reference for the next one. flush must run once after the last row to emit the partly filled
 * byte. The run code strings come from CCITTFaxInputStream, so the encoder and the decoder share
 * one set of tables.
 */
package com.solvalio.pdf.filter;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a bilevel image with the two-dimensional coding of ITU-T T.6 (CCITT Group 4, as MMR
 * coded JBIG2 regions and CCITTFaxDecode with K below 0 hold it), without the end-of-block code.
 */
public class CCITTFaxEncoder {
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private int bitBuffer;
	private int bitCount;

	/**
	 * @param rows the pixels, one bit each, 1 for black, each row starting on a byte
	 * @return the coded rows, the last byte padded with 0 bits
	 */
	public static byte[] encodeGroup4(byte[] rows, int width, int height) {
		CCITTFaxEncoder encoder = new CCITTFaxEncoder();
		// Rows start on a byte, so a width of 10 takes (10 + 7) / 8 = 2 bytes.
		int rowBytes = (width + 7) / 8;
		// Width + 3 entries hold every change a row can have (at most width) plus the three width
		// sentinels, which let next and encodeRow read a2 and b2 past the last real change.
		int[] ref = new int[width + 3];
		int[] cur = new int[width + 3];
		ref[0] = width;
		ref[1] = width;
		ref[2] = width;
		for (int y = 0; y < height; y++) {
			changes(rows, y * rowBytes, width, cur);
			encoder.encodeRow(ref, cur, width);
			int[] t = ref;
			ref = cur;
			cur = t;
		}
		encoder.flush();
		return encoder.out.toByteArray();
	}

	/**
	 * The positions where the colour changes, white being the colour before the first pixel,
	 * followed by three entries of width.
	 */
	private static void changes(byte[] rows, int offset, int width, int[] changes) {
		int count = 0;
		int color = 0;
		for (int x = 0; x < width; x++) {
			int index = offset + (x >> 3);
			// Bytes past the end of rows read as white.
			int pixel = index < rows.length ? (rows[index] >> (7 - (x & 7))) & 1 : 0;
			if (pixel != color) {
				changes[count++] = x;
				color = pixel;
			}
		}
		changes[count] = width;
		changes[count + 1] = width;
		changes[count + 2] = width;
	}

	/** The first change right of a0 that turns to the colour other than color. */
	private static int next(int[] changes, int a0, int color) {
		int i = 0;
		// An even index is a change to black and an odd one a change to white, so color 0 finds
		// the next change to black. Example: a row of width 8 with pixels 2 to 4 black has changes
		// 2, 5, 8; next(changes, -1, 0) gives index 0 and next(changes, 2, 1) gives index 1.
		while (changes[i] <= a0 || (i & 1) != color)
			i++;
		return i;
	}

	private void encodeRow(int[] ref, int[] cur, int width) {
		// a0 starts at -1, before the first pixel. Example, with an all-white reference and pixels
		// 2 to 4 black in width 8: b1 = b2 = 8 and a1 = 2 lies 6 away, so horizontal mode writes
		// white 2 and black 3 and sets a0 to 5; then a1 = b1 = 8, so the vertical offset 0 code
		// ends the row.
		int a0 = -1;
		int color = 0;
		while (a0 < width) {
			int i = next(cur, a0, color);
			int a1 = cur[i];
			int a2 = cur[i + 1];
			int j = next(ref, a0, color);
			int b1 = ref[j];
			int b2 = ref[j + 1];

			// When b2 lies left of a1, the pass code skips the reference pair: a0 moves to b2 and
			// the colour stays.
			if (b2 < a1) {
				writeCode("0001");
				a0 = b2;
			} else if (Math.abs(a1 - b1) <= 3) {
				int d = a1 - b1;
				writeCode(d == 0 ? "1" : d == 1 ? "011" : d == 2 ? "000011" : d == 3 ? "0000011" : d == -1 ? "010"
						: d == -2 ? "000010" : "0000010");
				a0 = a1;
				color = 1 - color;
			} else {
				writeCode("001");
				// At a row start a0 is -1, but the first run counts from pixel 0.
				writeRun(a1 - Math.max(a0, 0), color);
				writeRun(a2 - a1, 1 - color);
				a0 = a2;
			}
		}
	}

	private void writeRun(int run, int color) {
		String[] terminating = color == 0 ? CCITTFaxInputStream.WHITE_TERMINATING : CCITTFaxInputStream.BLACK_TERMINATING;
		String[] makeup = color == 0 ? CCITTFaxInputStream.WHITE_MAKEUP : CCITTFaxInputStream.BLACK_MAKEUP;
		// Example: a run of 3000 writes the 2560 code and leaves 440, then make-up index 5 (384)
		// and terminating 56. A run of exactly 2560 takes extended index 12 and terminating 0.
		while (run > 2560) {
			writeCode(CCITTFaxInputStream.EXTENDED_MAKEUP[CCITTFaxInputStream.EXTENDED_MAKEUP.length - 1]);
			run -= 2560;
		}
		if (run >= 1792) {
			writeCode(CCITTFaxInputStream.EXTENDED_MAKEUP[(run - 1792) / 64]);
			// 1792 is a multiple of 64, so run % 64 is what the make-up code left over; 1800 gives
			// index 0 and terminating 8.
			run %= 64;
		} else if (run >= 64) {
			writeCode(makeup[run / 64 - 1]);
			run %= 64;
		}
		writeCode(terminating[run]);
	}

	private void writeCode(String bits) {
		for (int i = 0; i < bits.length(); i++) {
			// '0' and '1' become the bit values 0 and 1.
			bitBuffer = (bitBuffer << 1) | (bits.charAt(i) - '0');
			if (++bitCount == 8) {
				out.write(bitBuffer);
				bitBuffer = 0;
				bitCount = 0;
			}
		}
	}

	private void flush() {
		if (bitCount > 0) {
			// Pads the low bits with zeros: three pending bits 101 go out as 10100000.
			out.write(bitBuffer << (8 - bitCount));
			bitBuffer = 0;
			bitCount = 0;
		}
	}
}
