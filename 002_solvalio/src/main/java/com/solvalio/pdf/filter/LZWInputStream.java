/*
 * Rebuilds the bytes of an LZW stream one code at a time. readCode takes codeLength bits from the
 * source, fillBuffer writes each code's string with writeString and extends the table with
 * addEntry, and clearTable resets the width and previousCode when code 256 arrives. previousCode
 * links each code to the one before it, since every new entry is the previous string followed by
 * the first byte of the current one. Each fillBuffer call returns exactly one string.
 */
package com.solvalio.pdf.filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes LZWDecode data: codes of 9 to 12 bits, most significant bit first, where 256 clears the
 * table and 257 ends the data. With early change (the default, 1) the code width grows one code
 * sooner than the table needs it.
 */
public class LZWInputStream extends DecodeFilterStream {
	private static final int CLEAR_TABLE = 256;
	private static final int END_OF_DATA = 257;
	private static final int MAX_CODES = 4096;

	private final int earlyChange;

	/**
	 * The table: each code is the string of its prefix code followed by its last byte.
	 */
	private final int[] prefix = new int[MAX_CODES];
	/**
	 * length and first give a string's size and first byte without walking its prefix chain.
	 */
	private final byte[] suffix = new byte[MAX_CODES];
	private final int[] length = new int[MAX_CODES];
	private final byte[] first = new byte[MAX_CODES];

	private int nextCode;
	private int codeLength;
	private int previousCode = -1;
	private boolean ended;

	private int bitBuffer;
	private int bitCount;

	public LZWInputStream(InputStream source, int earlyChange) {
		super(source);
		this.earlyChange = earlyChange;
		// Codes 0 to 255 are the single bytes and never change; clearTable only resets the
		// counters, so older entries are overwritten as codes are reused.
		for (int i = 0; i < 256; i++) {
			prefix[i] = -1;
			suffix[i] = (byte) i;
			first[i] = (byte) i;
			length[i] = 1;
		}
		clearTable();
	}

	private void clearTable() {
		// 258 skips the clear and end-of-data codes.
		nextCode = 258;
		codeLength = 9;
		previousCode = -1;
	}

	private int readCode() throws IOException {
		while (bitCount < codeLength) {
			int b = source.read();
			if (b == -1)
				return -1;
			bitBuffer = (bitBuffer << 8) | b;
			bitCount += 8;
		}
		bitCount -= codeLength;
		// Older bits above bitCount stay in the int but are masked away.
		return (bitBuffer >> bitCount) & ((1 << codeLength) - 1);
	}

	/**
	 * Writes the string of code into buf from its end backwards, and returns its length.
	 */
	private int writeString(int code, byte[] buf) {
		int len = length[code];
		// No chain is longer than the number of table codes, so any string fits the 4096-byte base
		// buffer.
		for (int i = len - 1; i >= 0; i--) {
			buf[i] = suffix[code];
			code = prefix[code];
		}
		return len;
	}

	private void addEntry(int prefixCode, byte lastByte) {
		if (nextCode >= MAX_CODES)
			return;
		prefix[nextCode] = prefixCode;
		suffix[nextCode] = lastByte;
		length[nextCode] = length[prefixCode] + 1;
		first[nextCode] = first[prefixCode];
		nextCode++;
		// Example with earlyChange 1: adding the entry 510 makes nextCode 511, and 511 + 1 reaches
		// 512, so the next code is read with 10 bits. With 0 the switch comes one entry later. The
		// width stops at 12.
		if (nextCode + earlyChange >= (1 << codeLength) && codeLength < 12)
			codeLength++;
	}

	@Override
	protected int fillBuffer(byte[] buf) throws IOException {
		while (!ended) {
			int code = readCode();
			if (code == -1 || code == END_OF_DATA) {
				ended = true;
				return 0;
			}
			if (code == CLEAR_TABLE) {
				clearTable();
				continue;
			}

			if (previousCode == -1) {
				// Right after a reset only a single byte can follow, since no table code exists
				// yet to refer to.
				if (code > 255)
					throw new IOException("Invalid LZW code after table reset: " + code); //$NON-NLS-1$
				previousCode = code;
				return writeString(code, buf);
			}

			int len;
			if (code < nextCode) {
				len = writeString(code, buf);
				// The new entry needs only the first byte of the current string, so it can be
				// added after writing.
				addEntry(previousCode, first[code]);
			} else if (code == nextCode) {
				// The code being defined: the previous string followed by its own first byte.
				addEntry(previousCode, first[previousCode]);
				// The entry must be in the table before writeString reads it; a previous string
				// "ab" yields "aba".
				len = writeString(code, buf);
			} else {
				throw new IOException("Invalid LZW code: " + code); //$NON-NLS-1$
			}
			previousCode = code;
			return len;
		}
		return 0;
	}
}
