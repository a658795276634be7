/*
 * Turns a CCITT bit stream into rows of packed pixels, one row per fillBuffer call. fillBuffer
 * handles the framing around each row: end-of-line codes, tag bits, byte alignment and the row
 * count. Then decode1DRow or decode2DRow reads codes through readCode and readRun, records the
 * colour changes in curChanges with addChange and endRow, and writeRow packs those changes into
 * the buffer. Swapping refChanges and curChanges makes each decoded row the reference for the next
 * two-dimensional row. All reading goes through bitBuffer and bitsLeft, which are filled a whole
 * byte at a time, so peeking, skipping and aligning share one position.
 */
package com.solvalio.pdf.filter;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PdfDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Decodes CCITTFaxDecode data (ITU-T T.4 one- and two-dimensional, and T.6) into rows of packed
 * 1-bit pixels, each row padded to a whole byte. As PDF asks, a 0 bit is black unless the decode
 * parameters say BlackIs1. Parameters: K (below 0 for T.6, 0 for one-dimensional T.4, above 0 for
 * mixed T.4), Columns (1728), Rows (0: until the data or the end-of-block code ends),
 * EncodedByteAlign, EndOfBlock and BlackIs1.
 */
public class CCITTFaxInputStream extends DecodeFilterStream {
	private static final int WHITE = 0;
	private static final int BLACK = 1;

	/** Two-dimensional mode codes. */
	private static final int MODE_PASS = 0;
	private static final int MODE_HORIZONTAL = 1;
	private static final int MODE_VERTICAL = 2; // + 3 + offset, offsets -3 to 3
	/**
	 * 10 and 11 lie above the vertical values 2 to 8, so every mode decodes to a distinct number.
	 */
	private static final int MODE_EOL = 10;
	private static final int MODE_EXTENSION = 11;

	/**
	 * Indexed by run length 0 to 63; the encoder writes codes from these tables and the static
	 * block builds the decode maps from them.
	 */
	static final String[] WHITE_TERMINATING = { "00110101", "000111", "0111", "1000", "1011", "1100",
			"1110", "1111", "10011", "10100", "00111", "01000", "001000", "000011", "110100", "110101", "101010",
			"101011", "0100111", "0001100", "0001000", "0010111", "0000011", "0000100", "0101000", "0101011",
			"0010011", "0100100", "0011000", "00000010", "00000011", "00011010", "00011011", "00010010", "00010011",
			"00010100", "00010101", "00010110", "00010111", "00101000", "00101001", "00101010", "00101011",
			"00101100", "00101101", "00000100", "00000101", "00001010", "00001011", "01010010", "01010011",
			"01010100", "01010101", "00100100", "00100101", "01011000", "01011001", "01011010", "01011011",
			"01001010", "01001011", "00110010", "00110011", "00110100" };

	/** Make-up codes for 64, 128, ... 1728. */
	static final String[] WHITE_MAKEUP = { "11011", "10010", "010111", "0110111", "00110110", "00110111",
			"01100100", "01100101", "01101000", "01100111", "011001100", "011001101", "011010010", "011010011",
			"011010100", "011010101", "011010110", "011010111", "011011000", "011011001", "011011010", "011011011",
			"010011000", "010011001", "010011010", "011000", "010011011" };

	static final String[] BLACK_TERMINATING = { "0000110111", "010", "11", "10", "011", "0011", "0010",
			"00011", "000101", "000100", "0000100", "0000101", "0000111", "00000100", "00000111", "000011000",
			"0000010111", "0000011000", "0000001000", "00001100111", "00001101000", "00001101100", "00000110111",
			"00000101000", "00000010111", "00000011000", "000011001010", "000011001011", "000011001100",
			"000011001101", "000001101000", "000001101001", "000001101010", "000001101011", "000011010010",
			"000011010011", "000011010100", "000011010101", "000011010110", "000011010111", "000001101100",
			"000001101101", "000011011010", "000011011011", "000001010100", "000001010101", "000001010110",
			"000001010111", "000001100100", "000001100101", "000001010010", "000001010011", "000000100100",
			"000000110111", "000000111000", "000000100111", "000000101000", "000001011000", "000001011001",
			"000000101011", "000000101100", "000001011010", "000001100110", "000001100111" };

	/**
	 * In the same order as WHITE_MAKEUP, index i standing for (i + 1) * 64, so one loop enters
	 * both colours.
	 */
	static final String[] BLACK_MAKEUP = { "0000001111", "000011001000", "000011001001", "000001011011",
			"000000110011", "000000110100", "000000110101", "0000001101100", "0000001101101", "0000001001010",
			"0000001001011", "0000001001100", "0000001001101", "0000001110010", "0000001110011", "0000001110100",
			"0000001110101", "0000001110110", "0000001110111", "0000001010010", "0000001010011", "0000001010100",
			"0000001010101", "0000001011010", "0000001011011", "0000001100100", "0000001100101" };

	/** Make-up codes for 1792, 1856, ... 2560, the same for both colours. */
	static final String[] EXTENDED_MAKEUP = { "00000001000", "00000001100", "00000001101",
			"000000010010", "000000010011", "000000010100", "000000010101", "000000010110", "000000010111",
			"000000011100", "000000011101", "000000011110", "000000011111" };

	/**
	 * Entered in both run tables and in the mode table, so a row that meets it mid-row stops
	 * instead of reading it as a run or a mode.
	 */
	private static final String EOL_CODE = "000000000001";

	/** Code tables keyed by (length << 16) | code, giving the run length. */
	private static final HashMap<Integer, Integer> WHITE_CODES = new HashMap<Integer, Integer>();
	private static final HashMap<Integer, Integer> BLACK_CODES = new HashMap<Integer, Integer>();
	private static final HashMap<Integer, Integer> MODE_CODES = new HashMap<Integer, Integer>();
	/** Run value that stands for the end-of-line code inside a run table. */
	private static final int RUN_EOL = -1;

	static {
		// Terminating codes, then make-up codes, then the extended make-up shared by both colours,
		// so each run table maps every code to the length it adds.
		for (int i = 0; i < 64; i++) {
			addCode(WHITE_CODES, WHITE_TERMINATING[i], i);
			addCode(BLACK_CODES, BLACK_TERMINATING[i], i);
		}
		for (int i = 0; i < WHITE_MAKEUP.length; i++) {
			addCode(WHITE_CODES, WHITE_MAKEUP[i], (i + 1) * 64);
			addCode(BLACK_CODES, BLACK_MAKEUP[i], (i + 1) * 64);
		}
		for (int i = 0; i < EXTENDED_MAKEUP.length; i++) {
			addCode(WHITE_CODES, EXTENDED_MAKEUP[i], 1792 + i * 64);
			addCode(BLACK_CODES, EXTENDED_MAKEUP[i], 1792 + i * 64);
		}
		// RUN_EOL is -1, the same value readRun returns for a failure, so an end-of-line inside a
		// row ends that row.
		addCode(WHITE_CODES, EOL_CODE, RUN_EOL);
		addCode(BLACK_CODES, EOL_CODE, RUN_EOL);

		addCode(MODE_CODES, "0001", MODE_PASS);
		addCode(MODE_CODES, "001", MODE_HORIZONTAL);
		addCode(MODE_CODES, "1", MODE_VERTICAL + 3);
		addCode(MODE_CODES, "011", MODE_VERTICAL + 3 + 1);
		addCode(MODE_CODES, "000011", MODE_VERTICAL + 3 + 2);
		addCode(MODE_CODES, "0000011", MODE_VERTICAL + 3 + 3);
		addCode(MODE_CODES, "010", MODE_VERTICAL + 3 - 1);
		addCode(MODE_CODES, "000010", MODE_VERTICAL + 3 - 2);
		addCode(MODE_CODES, "0000010", MODE_VERTICAL + 3 - 3);
		addCode(MODE_CODES, "0000001", MODE_EXTENSION);
		addCode(MODE_CODES, EOL_CODE, MODE_EOL);
	}

	private static void addCode(HashMap<Integer, Integer> table, String bits, int value) {
		// The length goes into the high bits because codes that differ only in leading zeros parse
		// to the same number: 1 and 01 both parse to 1 but get the keys (1 << 16) | 1 and (2 <<
		// 16) | 1.
		table.put(Integer.valueOf((bits.length() << 16) | Integer.parseInt(bits, 2)), Integer.valueOf(value));
	}

	private int k;
	private int columns = 1728;
	private int rows;
	private boolean byteAlign;
	private boolean endOfBlock = true;
	private boolean blackIs1;

	private int rowBytes;
	private int rowsDone;
	private boolean ended;

	/** Changing elements of the reference row and of the row being decoded, ended by sentinels. */
	private int[] refChanges;
	private int[] curChanges;
	/**
	 * Counts only the real changes in curChanges; the sentinels after them are not included.
	 */
	private int curCount;

	private int bitBuffer;
	/**
	 * Only the low bitsLeft bits of bitBuffer are unread; the bits above them are stale.
	 */
	private int bitsLeft;
	/**
	 * Set once source.read returns -1, after which fillBits reads nothing more.
	 */
	private boolean sourceEnded;

	public CCITTFaxInputStream(InputStream encoded, PdfDictionary decodeParms) throws PDFException {
		super(encoded);
		if (decodeParms != null) {
			k = PdfUtil.toInt(decodeParms.get("K"));
			// Columns is read only when present, so the 1728 default stays otherwise.
			if (decodeParms.get("Columns") != null)
				columns = PdfUtil.toInt(decodeParms.get("Columns"));
			rows = PdfUtil.toInt(decodeParms.get("Rows"));
			byteAlign = PdfUtil.toBoolean(decodeParms.get("EncodedByteAlign"), false);
			endOfBlock = PdfUtil.toBoolean(decodeParms.get("EndOfBlock"), true);
			blackIs1 = PdfUtil.toBoolean(decodeParms.get("BlackIs1"), false);
		}
		if (columns < 1)
			throw new PDFException("Invalid CCITTFaxDecode columns: " + columns);

		rowBytes = (columns + 7) / 8;
		// Each fillBuffer call yields exactly one row, so the base buffer is cut to one row.
		buffer = new byte[rowBytes];
		// Room for every change a row can hold, a change at columns included, plus the three
		// sentinels that endRow writes.
		refChanges = new int[columns + 5];
		curChanges = new int[columns + 5];
		// The row above the first one is all white.
		refChanges[0] = columns;
		refChanges[1] = columns;
		refChanges[2] = columns;
	}

	@Override
	protected int fillBuffer(byte[] buf) throws IOException {
		// A Rows value above 0 caps the row count; 0 decodes until the data or an end-of-block
		// stops it.
		if (ended || (rows > 0 && rowsDone >= rows))
			return 0;

		boolean twoDimensional = k < 0;
		if (k >= 0) {
			// An end-of-line code may stand before the row, after fill bits; two or more in a row
			// end the block.
			int eols = skipEndOfLines();
			// A single end-of-line is just skipped, and with EndOfBlock false several are skipped
			// as well.
			if (eols > 1 && endOfBlock) {
				ended = true;
				return 0;
			}
			// With K above 0 a tag bit follows the row start: 0 codes the row against the
			// reference row, 1 codes it one-dimensionally.
			if (k > 0)
				twoDimensional = readBit() == 0;
		} else if (byteAlign) {
			// For T.6 with EncodedByteAlign each row starts on a byte; for T.4 the alignment is
			// done after the row instead.
			alignToByte();
		}
		if (!hasMoreBits()) {
			ended = true;
			return 0;
		}

		boolean complete;
		if (twoDimensional)
			complete = decode2DRow();
		else
			complete = decode1DRow();

		// A row cut short before any change gives no output. A row cut short after some changes is
		// still written, with the colour at the cut running to the row's end, and the stream ends
		// after it.
		if (!complete && curCount == 0) {
			ended = true;
			return 0;
		}
		writeRow(buf);
		rowsDone++;

		// The finished row becomes the reference, and its old array is reused for the next row.
		int[] t = refChanges;
		refChanges = curChanges;
		curChanges = t;
		if (!complete)
			ended = true;
		if (byteAlign && k >= 0)
			alignToByte();
		return rowBytes;
	}

	/**
	 * Reads a row coded with white and black runs only.
	 * 
	 * @return false when the data ended or held an end-of-block inside the row
	 */
	private boolean decode1DRow() throws IOException {
		// Runs alternate white then black from pixel 0, each adding one change, and a run that
		// overshoots is clipped to columns. Example: white 3, black 2 and white 3 in 8 columns
		// give the changes 3, 5, 8.
		curCount = 0;
		int pos = 0;
		int color = WHITE;
		while (pos < columns) {
			int run = readRun(color);
			// -1 stands for both the end of the data and an end-of-line code.
			if (run < 0) {
				endRow(pos);
				return false;
			}
			pos = Math.min(columns, pos + run);
			addChange(pos);
			color = 1 - color;
		}
		endRow(columns);
		return true;
	}

	/**
	 * Reads a row coded against the reference row (pass, horizontal and vertical modes).
	 */
	private boolean decode2DRow() throws IOException {
		curCount = 0;
		// a0 = -1 is the imaginary white pixel before the row, so the first b1 is the first change
		// to black on the reference row.
		int a0 = -1;
		int color = WHITE;
		int refIndex = 0;
		while (a0 < columns) {
			// b1: the first change on the reference row right of a0 whose colour is the opposite
			// of a0's; changes at even indexes turn to black, at odd ones to white.
			while (refIndex > 0 && refChanges[refIndex - 1] > a0)
				refIndex--;
			// The backward step above is needed because a vertical code with a negative offset can
			// leave a0 left of an entry already passed. The forward scan then stops at the first
			// change right of a0 that has the wanted parity.
			while (refChanges[refIndex] <= a0 || (refIndex & 1) != color)
				refIndex++;
			int b1 = refChanges[refIndex];
			// b2 always lies inside the array: the row ends with three sentinels equal to columns,
			// and while a0 < columns the scan stops no later than the second of them.
			int b2 = refChanges[refIndex + 1];

			int mode = readCode(MODE_CODES);
			// The end of the data, an end-of-line or an extension code each end the row where a0
			// stands.
			if (mode < 0 || mode == MODE_EOL || mode == MODE_EXTENSION) {
				endRow(Math.max(a0, 0));
				return false;
			}
			if (mode == MODE_PASS) {
				// Pass mode adds no change and keeps the colour, so a0 simply jumps to b2.
				a0 = b2;
			} else if (mode == MODE_HORIZONTAL) {
				int start = Math.max(a0, 0);
				int run1 = readRun(color);
				// The second run is read only when the first one succeeded; either failure ends
				// the row at the start of this mode.
				int run2 = run1 < 0 ? -1 : readRun(1 - color);
				if (run2 < 0) {
					endRow(start);
					return false;
				}
				// Both ends are clipped to columns, so an oversized run cannot write past the row.
				int a1 = Math.min(columns, start + run1);
				int a2 = Math.min(columns, a1 + run2);
				addChange(a1);
				addChange(a2);
				a0 = a2;
			} else {
				// Subtracting MODE_VERTICAL + 3 turns the mode back into its offset: code 011 is
				// stored as MODE_VERTICAL + 4 and gives a1 = b1 + 1.
				int a1 = b1 + (mode - MODE_VERTICAL - 3);
				// Corrupt data could move a1 left of a0; it is held at a0 so the row moves on.
				a1 = Math.max(Math.max(a0, 0), Math.min(columns, a1));
				addChange(a1);
				a0 = a1;
				color = 1 - color;
			}
		}
		endRow(columns);
		return true;
	}

	/**
	 * Example: a horizontal mode whose first run is 0 adds an a1 equal to the last change, which
	 * removes that change, so the colour before it carries on.
	 */
	private void addChange(int pos) {
		// A change at or before the last one (a run of 0) cancels it.
		if (curCount > 0 && curChanges[curCount - 1] >= pos && pos < columns) {
			curCount--;
			return;
		}
		// Once a change at columns is stored the row is full, and later changes are dropped.
		if (curCount > 0 && curChanges[curCount - 1] >= columns)
			return;
		curChanges[curCount++] = pos;
	}

	private void endRow(int pos) {
		// Drops entries past columns, then writes three sentinels so that the next row's b1 and b2
		// scan stops inside the array.
		while (curCount > 0 && curChanges[curCount - 1] > columns)
			curCount--;
		curChanges[curCount] = columns;
		curChanges[curCount + 1] = columns;
		curChanges[curCount + 2] = columns;
	}

	/**
	 * Packs the current row: the pixels between a change at an even index and the next one are
	 * black.
	 */
	private void writeRow(byte[] buf) {
		// With BlackIs1 off a 0 bit is black, so the row starts as 0xFF. Example: changes 2 and 5
		// in 8 columns clear bits 2 to 4, giving 0xC7.
		byte white = blackIs1 ? 0 : (byte) 0xFF;
		for (int i = 0; i < rowBytes; i++)
			buf[i] = white;
		for (int i = 0; i < curCount; i += 2) {
			int start = curChanges[i];
			// With an odd count the last black span runs to the end of the row.
			int end = Math.min(columns, i + 1 < curCount ? curChanges[i + 1] : columns);
			for (int x = start; x < end; x++) {
				if (blackIs1)
					buf[x >> 3] |= (byte) (0x80 >> (x & 7));
				else
					buf[x >> 3] &= (byte) ~(0x80 >> (x & 7));
			}
		}
	}

	/**
	 * A run of one colour: make-up codes followed by a terminating code.
	 * 
	 * @return the run length, or -1 when the data ended or an end-of-line code came instead
	 */
	private int readRun(int color) throws IOException {
		HashMap<Integer, Integer> table = color == WHITE ? WHITE_CODES : BLACK_CODES;
		int total = 0;
		while (true) {
			int run = readCode(table);
			if (run < 0)
				return -1;
			// Make-up codes (64 and up) add up until a terminating code below 64 ends the run; a
			// white run of 1800 comes as 1792 and then 8.
			total += run;
			if (run < 64)
				return total;
		}
	}

	/**
	 * Reads bits until they form a code of the table.
	 * 
	 * @return the code's value, RUN_EOL for an end-of-line, or -1 when no code matches
	 */
	private int readCode(HashMap<Integer, Integer> table) throws IOException {
		int code = 0;
		// 13 bits cover the longest code in the tables. Bits read before a failed match stay
		// consumed.
		for (int length = 1; length <= 13; length++) {
			int bit = readBit();
			if (bit < 0)
				return -1;
			code = (code << 1) | bit;
			Integer value = table.get(Integer.valueOf((length << 16) | code));
			if (value != null)
				return value.intValue();
		}
		return -1;
	}

	/**
	 * Skips fill bits and end-of-line codes before a row.
	 * 
	 * @return the number of end-of-line codes skipped
	 */
	private int skipEndOfLines() throws IOException {
		int count = 0;
		while (true) {
			// An end-of-line code is eleven or more 0 bits (fill included) and a 1.
			int zeros = peekZeros();
			if (zeros < 11)
				return count;
			if (!skipBits(zeros))
				return count;
			if (readBit() != 1)
				return count + 1;
			count++;
		}
	}

	/** Counts the 0 bits ahead without consuming them (up to 32). */
	private int peekZeros() throws IOException {
		// Loading up to 32 bits first lets an end-of-line with its fill zeros be seen in one look.
		fillBits(32);
		int zeros = 0;
		while (zeros < bitsLeft && zeros < 32 && ((bitBuffer >>> (bitsLeft - 1 - zeros)) & 1) == 0)
			zeros++;
		// Zeros that run to the end of the buffered bits give 0, so zero padding at the end of the
		// data is not taken for an end-of-line.
		return zeros < bitsLeft ? zeros : 0;
	}

	private boolean skipBits(int count) throws IOException {
		for (int i = 0; i < count; i++)
			if (readBit() < 0)
				return false;
		return true;
	}

	private void fillBits(int wanted) throws IOException {
		// Whole bytes are added only while they fit under wanted; with wanted 32 the buffer ends
		// with 25 to 32 bits, which the int can hold.
		while (bitsLeft <= wanted - 8 && !sourceEnded) {
			int b = source.read();
			if (b < 0) {
				sourceEnded = true;
				return;
			}
			bitBuffer = (bitBuffer << 8) | b;
			bitsLeft += 8;
		}
	}

	private boolean hasMoreBits() throws IOException {
		fillBits(8);
		return bitsLeft > 0;
	}

	private int readBit() throws IOException {
		if (bitsLeft == 0) {
			fillBits(8);
			if (bitsLeft == 0)
				return -1;
		}
		bitsLeft--;
		return (bitBuffer >>> bitsLeft) & 1;
	}

	private void alignToByte() {
		// Bytes enter whole, so bitsLeft % 8 is what remains of the byte being read; 13 bits left
		// becomes 8.
		bitsLeft -= bitsLeft % 8;
	}
}
