package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.PDFException;

/**
 * Base64 Encoder/Decoder using the standard alphabet, not the URL-safe one.
 */
public class Base64 {

	/**
	 * Decoding table; -1 marks characters outside the Base64 alphabet.
	 */
	private static byte[] DECODE_TABLE = new byte[255];

	/**
	 * Maximum line length (76) of Base64 output.
	 */
	static final int LINE_LENGTH = 76;

	/**
	 * Line separator for chunked encoding.
	 */
	static final byte[] LINE_SEPARATOR = "\n".getBytes();

	private static byte[] ENCODE_TABLE = new byte[64];

	static final int DECODE_TABLE_SIZE = 255;
	static final int ENCODE_TABLE_SIZE = 64;
	static final int BYTE_BITS = 8;
	static final int SHORT_BITS = 16;
	static final int GROUP_BITS = 24;
	static final int NIBBLE_BITS = 4;
	static final int HIGH_BIT_MASK = -128;
	static final byte PAD_CHAR = (byte) '=';

	static {
		// Every slot starts at -1, so anything not filled below counts as outside the alphabet.
		for (int i = 0; i < DECODE_TABLE_SIZE; i++) {
			DECODE_TABLE[i] = (byte) -1;
		}

		/* Fill upper alphabet. */
		for (int i = 'Z'; i >= 'A'; i--) {
			DECODE_TABLE[i] = (byte) (i - 'A');
		}
		
		/* Fill lower alphabet. */
		for (int i = 'z'; i >= 'a'; i--) {
			DECODE_TABLE[i] = (byte) (i - 'a' + 26);
		}

		/* Fill numerals. */
		for (int i = '9'; i >= '0'; i--) {
			DECODE_TABLE[i] = (byte) (i - '0' + 52);
		}

		/* Fill remainder. */
		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;

		
		for (int i = 0; i <= 25; i++) {
			ENCODE_TABLE[i] = (byte) ('A' + i);
		}

		int i = 26;
		int k = 0;
		while (i <= 51) {
			ENCODE_TABLE[i] = (byte) ('a' + k);
			i++;
			k++;
		}

		i = 52;
		k = 0;
		while (i <= 61) {
			ENCODE_TABLE[i] = (byte) ('0' + k);
			i++;
			k++;
		}

		ENCODE_TABLE[62] = (byte) '+';
		ENCODE_TABLE[63] = (byte) '/';
	}

	/**
	 * Returns true if the given octet is valid per Base64.
	 * 
	 * @param octet
	 */
	private static boolean isValidBase64Char(byte octet) {
		// The pad character is accepted here even though its table entry stays -1.
		if (octet == PAD_CHAR) {
			return true;
		}

		// bytes outside the ASCII range are never Base64 characters
		if (octet < 0 || DECODE_TABLE[octet] == -1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Tests a given byte array for Base64 inclusion of only legal Base64
	 * characters.
	 * 
	 * @param base64Data
	 *            A byte array to test.
	 * @return <code>true</code> if all byte entries are valid Base64
	 *         characters (including '=') or <code>false</code> if not; if array
	 *         is empty, return true.
	 * @throws NullPointerException
	 *             If <code>base64Data</code> is <code>null</code>.
	 */
	public static boolean isValidBase64(byte[] base64Data) {
		// Whitespace is removed first, so line-broken (chunked) input still passes validation.
		byte[] base64ChunkFreeData = stripWhitespace(base64Data);
		final int length = base64ChunkFreeData.length;

		if (length == 0) { // empty array
			return true;
		}

		for (int i = 0; i < length; i++) {
			if (!isValidBase64Char(base64ChunkFreeData[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Base64 Encode byte array.
	 * 
	 * @param binaryData
	 *            The raw byte array to encode.
	 * @return Base64 encoded byte array without chunking.
	 */
	public static byte[] encode(byte[] binaryData) { // binData to octet
		return encodeWithOptions(binaryData, false);
	}

	/**
	 * Base64 encodes a byte array and chunks the resulting output into 76
	 * character blocks.
	 * 
	 * @param binaryData
	 *            Raw byte data for encoding.
	 * @return A byte array of the Base64 notation representation of the raw
	 *         input data.
	 */
	public static byte[] encodeChunked(byte[] binaryData) {
		return encodeWithOptions(binaryData, true);
	}

	/**
	 * Decode the given object.
	 * 
	 * @param base64ObjIn
	 *            The raw Base64 notated Object to decode. Must be a byte[].
	 * @return A Object containing the decoded data. Contains a byte[] with the
	 *         decoded data.
	 * @throws PDFException
	 *             Thrown if an error in casting parameters occurs.
	 */
	public Object decodeObject(Object base64ObjIn) throws PDFException {
		if (!(base64ObjIn instanceof byte[])) {
			throw new PDFException(
					"Parameter supplied to Base64 decode is not a byte[]");
		}
		return decode((byte[]) base64ObjIn);
	}

	/**
	 * Decode the given byte array.
	 * 
	 * @param base64In
	 *            A byte array holding the Base64 notated data.
	 * @return The decoded data as a byte array.
	 */
	public byte[] decode(byte[] base64In) {
		return decodeData(base64In);
	}

	/**
	 * Encode byte array with optional chunking.
	 * 
	 * @param binaryData
	 *            A byte array for Base64 conversion.
	 * @param isChunked
	 *            <code>true</code> if the encoded result should be delimited
	 *            into 76 character blocks or left as a continuous byte array
	 *            that is not delimited in any way.
	 * @return A byte array of Base64 notated data.
	 */
	public static byte[] encodeWithOptions(byte[] binaryData, boolean isChunked) {
		// Example: 5 input bytes give 40 bits, i.e. one full 24-bit group plus 16 bits left over,
		// and 8 output characters.
		int binDataLength = binaryData.length * BYTE_BITS;
		int bin6Count = binDataLength % GROUP_BITS;
		int b64Count = binDataLength / GROUP_BITS;
		int chunkAdd = 0; // number of line separators in the chunked output
		int odd8Count = 0;
		byte[] encoded = null;
		int encodeIndex = 0;
		int nextChunkIndex = 0;
		int encodeDataAddedLength = 0;
		int chunkCount = 0;
		int encodeLen = 0;
		int fourBytes = 0;
		int sixBy1 = 0;
		int sixBy2 = 0;
		int sixBy3 = 0;
		int sixBy4 = 0;

		if (bin6Count != 0) { // odd count of 6-bit groups
			encodeLen = (b64Count + 1) * 4;
		} else {
			encodeLen = b64Count * 4; // with 24-bit groups
		}
		if (isChunked) {
			// Example: 100 bytes encode to 136 characters, so ceil(136/76)=2 separators and 138
			// bytes in all. The last one goes after the final, possibly short, line.
			chunkAdd = (LINE_SEPARATOR.length == 0 ? 0 : (int) Math
					.ceil((float) (encodeLen) / LINE_LENGTH));
			// full linesep count
			encodeDataAddedLength = chunkAdd * LINE_SEPARATOR.length;
			// room for the line separators
			encodeLen += encodeDataAddedLength;
		}
		encoded = new byte[encodeLen];
		nextChunkIndex = LINE_LENGTH; // load for first line length
		for (fourBytes = 0; fourBytes < b64Count; fourBytes++) {
			byte a, b, c, x, y; // 3 8-bit octets 'a - b - c'
			a = binaryData[fourBytes * 3];
			b = binaryData[fourBytes * 3 + 1];
			c = binaryData[fourBytes * 3 + 2];

			// split the 3 octets into 4 6-bit groups
			y = (byte) (b & 0x0f); // low 4 bits of 'b'
			x = (byte) (a & 0x03); // low 2 bits of 'a'
			// When the high bit is set, the arithmetic shift copies the sign bit, and the XOR
			// clears those copied bits so the index stays within 0..63.
			sixBy1 = (a & HIGH_BIT_MASK) == 0 ? (byte) (a >> 2)
					: (byte) ((a) >> 2 ^ 0xc0);
			sixBy2 = (b & HIGH_BIT_MASK) == 0 ? (byte) (b >> 4)
					: (byte) ((b) >> 4 ^ 0xf0);
			sixBy3 = (c & HIGH_BIT_MASK) == 0 ? (byte) (c >> 6)
					: (byte) ((c) >> 6 ^ 0xfc);
			sixBy4 = 63 & c;
			encoded[encodeIndex++] = ENCODE_TABLE[sixBy1];
			encoded[encodeIndex++] = ENCODE_TABLE[sixBy2 | (x << 4)];
			encoded[encodeIndex++] = ENCODE_TABLE[(y << 2) | sixBy3];
			encoded[encodeIndex++] = ENCODE_TABLE[sixBy4];

			// check to see if we need to introduce a chunk marker

			if (isChunked && encodeIndex == nextChunkIndex) {
				System.arraycopy(LINE_SEPARATOR, 0, encoded, encodeIndex,
						LINE_SEPARATOR.length);
				chunkCount++; // increment chunking count
				// calculate where we need to chunk on next iteration
				nextChunkIndex = (chunkCount + 1) * LINE_LENGTH + chunkCount
						* LINE_SEPARATOR.length;
				encodeIndex += LINE_SEPARATOR.length; // increment encoding
														// data index
			}
		}

		// encode the remaining 1 or 2 bytes
		int remValueCnt = binDataLength - ((b64Count * GROUP_BITS));

		if (remValueCnt == BYTE_BITS) {
			byte a, x, y;
			a = binaryData[fourBytes * 3];
			x = (byte) (a & 0x03); // low 2 bits of 'a'
			sixBy1 = (a & HIGH_BIT_MASK) == 0 ? (byte) (a >> 2)
					: (byte) ((a) >> 2 ^ 0xc0);
			y = x;
			encoded[encodeIndex++] = ENCODE_TABLE[sixBy1];
			// The last 2 bits of the lone byte fill the top of the second character; "==" pads the
			// group to 4.
			encoded[encodeIndex++] = ENCODE_TABLE[y << 4];
			encoded[encodeIndex++] = PAD_CHAR;
			encoded[encodeIndex++] = PAD_CHAR;
		} else if (remValueCnt == SHORT_BITS) {
			byte a, b, x, y, z;
			a = binaryData[fourBytes * 3];
			b = binaryData[fourBytes * 3 + 1];
			y = (byte) (b & 0x0f);
			x = (byte) (a & 0x03); // low 2 bits of 'a'
			sixBy1 = (a & HIGH_BIT_MASK) == 0 ? (byte) (a >> 2)
					: (byte) ((a) >> 2 ^ 0xc0);
			sixBy2 = (b & HIGH_BIT_MASK) == 0 ? (byte) (b >> 4)
					: (byte) ((b) >> 4 ^ 0xf0);
			z = (byte) sixBy2;
			encoded[encodeIndex++] = ENCODE_TABLE[sixBy1];
			encoded[encodeIndex++] = ENCODE_TABLE[z | (x << 4)];
			encoded[encodeIndex++] = ENCODE_TABLE[y << 2];
			encoded[encodeIndex++] = PAD_CHAR;
		}
		// Adds the trailing separator only when the loop did not already place the last one, for
		// instance when the output ends exactly on a line boundary.
		if (isChunked && chunkCount < chunkAdd) {
			System.arraycopy(LINE_SEPARATOR, 0, encoded,
					encodeLen - LINE_SEPARATOR.length, LINE_SEPARATOR.length);
		}
		return encoded;
	}

	/**
	 * Decodes Base64 notated data.
	 * 
	 * @param base64Data
	 *            Base64 notated data to decode into byte[] stream.
	 * @return A byte array containing binary data, decoded out of the provided
	 *         Base64 notated data.
	 */
	public static byte[] decodeData(byte[] base64Data) {
		// Anything outside the alphabet, including whitespace, is dropped silently rather than
		// rejected.
		byte[] byteIn = stripInvalid(base64Data); // strip out none valid base64
													// chars
		final int byteInLen = byteIn.length;
		if (byteInLen == 0) {
			return new byte[0];
		}
		int cycles = byteInLen / 4;
		byte[] decodedData = null;
		int decodeIndex = 0;
		int paddingCount = 0;

		byte b0, b1, b2;

		// count the padding characters at the end of the data
		int padCharOffset = byteInLen;
		// Counts '=' backwards from the end; padCharOffset ends at the first non-pad position.
		do {
			if (byteIn[padCharOffset - 1] == PAD_CHAR) {
				paddingCount++;
			} else {
				break;
			}
		} while (--padCharOffset != 0);

		// nothing but padding
		if (padCharOffset == 0) {
			return new byte[0];
		}

		// Output size is the unpadded character count minus one per 4-character group. Example:
		// "QUI=" gives 3-1=2 bytes.
		decodedData = new byte[padCharOffset - cycles];
		// Only whole 4-character groups are decoded; leftover characters after the last full group
		// are ignored.
		for (int each24Bit = 0; each24Bit < cycles; each24Bit++) { // one group of
																	// 4 base64
																	// characters
																	// per pass
			int pos = each24Bit * 4; // determine initial byteIn Position
			byte c2 = byteIn[pos + 2];
			byte c3 = byteIn[pos + 3];
			byte c0 = DECODE_TABLE[byteIn[pos]]; // convert each base64 character
													// into within 0 - 64
			byte c1 = DECODE_TABLE[byteIn[pos + 1]];
			// c2 and c3 are still raw characters here, so the pad test compares them before table
			// lookup.
			if (c2 == PAD_CHAR || c3 == PAD_CHAR) {
				if (c2 == PAD_CHAR) {
					b0 = (byte) (c0 << 2 | c1 >> 4);
					decodedData[decodeIndex] = b0;
				}

				else if (c3 == PAD_CHAR) {
					byte c2Base64 = DECODE_TABLE[c2];
					b0 = (byte) (c0 << 2 | c1 >> 4);
					b1 = (byte) (((c1 & 0x0f) << 4) | ((c2Base64 >> 2) & 15));
					decodedData[decodeIndex] = b0;
					decodedData[decodeIndex + 1] = b1;
				}
			} else {
				byte c2base64 = DECODE_TABLE[c2];
				byte c3Base64 = DECODE_TABLE[c3];
				b0 = (byte) (c0 << 2 | c1 >> 4);
				// The "& 15" keeps only four bits of the shifted value, so sign extension cannot
				// leak into the low half.
				b1 = (byte) (((c1 & 0x0f) << 4) | ((c2base64 >> 2) & 15));
				b2 = (byte) (((c2base64 << 6) | c3Base64));
				decodedData[decodeIndex] = b0;
				decodedData[decodeIndex + 1] = b1;
				decodedData[decodeIndex + 2] = b2;
			}
			decodeIndex += 3;

		}
		return decodedData;
	}

	/**
	 * Removes only whitespace from the incoming byte array.
	 * 
	 * @param base64Data
	 *            Byte array of data to strip.
	 * @return A byte array stripped of spaces, tabs and line breaks.
	 */
	static byte[] stripWhitespace(byte[] base64Data) {
		int bytesStripped = 0;
		byte[] base64Cursor = new byte[base64Data.length];
		int index = 0;

		// Only space, newline, carriage return and tab count as whitespace.
		while (index < base64Data.length) { // move through entire length of data
			// fastest approach
			switch (base64Data[index]) {
			// Whitespace found, do nothing.
			case ' ':
			case '\n':
			case '\r':
			case '\t':
				break;
			// Is a valid char, so copy data to data array
			default:
				base64Cursor[bytesStripped++] = base64Data[index];
			}
			index++;
		}

		byte[] strippedBase64Data = new byte[bytesStripped]; // new data array
		System.arraycopy(base64Cursor, 0, strippedBase64Data, 0,
				bytesStripped);

		return strippedBase64Data;
	}

	/**
	 * Removes all illegal Base64 alphabet characters or delimiters from the
	 * incoming byte array: anything but a..z, A..Z, 0..9, '=', '+' or '/'.
	 * 
	 * @param dataToCheck
	 *            Byte array of data to strip.
	 * @return A byte array stripped of all non-Base64 alphabet or padding
	 *         characterizations.
	 */
	static byte[] stripInvalid(byte[] dataToCheck) {
		int bytesStripped = 0;
		byte[] cursor = new byte[dataToCheck.length];
		int index = 0;

		while (index < dataToCheck.length) {
			// The '=' character is kept, so the decoder can still see padding.
			if (isValidBase64Char(dataToCheck[index])) {
				cursor[bytesStripped++] = dataToCheck[index];
			}
			index++;
		}

		byte[] strippedBase64Data = new byte[bytesStripped];

		System.arraycopy(cursor, 0, strippedBase64Data, 0,
				bytesStripped);

		return strippedBase64Data;
	}
	

	/**
	 * Encode an object. Works identically to encode, but a wrapper for when
	 * only object to byte[] conversion is to be exposed.
	 * 
	 * @param nonBase64Obj
	 *            A byte[] containing the data to encode.
	 * @return A byte[] containing Base64 notated data for the given byte[].
	 * @throws PDFException
	 *             Thrown if the parameter is not a byte[].
	 */
	public Object encodeObject(Object nonBase64Obj) throws PDFException {
		if (!(nonBase64Obj instanceof byte[])) {
			throw new PDFException(
					"Parameter supplied to Base64 encode is not a byte[]");
		}
		return encodeData((byte[]) nonBase64Obj);
	}

	/**
	 * Encode a byte array, without chunking.
	 * 
	 * @param binaryData
	 *            A byte[] with the binary data to encode into Base64
	 *            characterizations.
	 * @return A byte[] with Base64 notated data.
	 */
	public byte[] encodeData(byte[] binaryData) {
		return encodeWithOptions(binaryData, false);
	}

}
