/*
 * Holds the raw bytes of a PDF string and moves them between three forms: Java text, PDF literal
 * or hex syntax, and encrypted bytes. Text comes in through the shared codec, or as UTF-16BE with
 * an FE FF mark when the codec returns null. Text goes out through a decoding chosen from the
 * leading byte order mark. write, encode, writeChars and writeEscaped apply the same literal
 * escaping, and hexMode chooses between literal and hex only in write. decrypt and decryptField
 * replace the byte array in place, so text read before they run comes from the encrypted bytes.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.encryption.EncryptionHandler;
import com.solvalio.pdfViewer.encoding.StringCodec;
import com.solvalio.pdfViewer.encoding.StringCodecFactory;
import com.solvalio.xml.XmlElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Represents a PDF string object.
 */
public class PDFString extends PdfObject implements Comparable<PDFString> {
	/**
	 * One codec shared by every instance; it encodes text in the String constructor and decodes
	 * strings that carry no byte order mark.
	 */
	private static final StringCodec encoder = StringCodecFactory.getDefaultCodec();
	/**
	 * The raw string content, unescaped and without delimiters; getBytes hands out this array, and
	 * decrypt replaces it with the cipher's result.
	 */
	private byte[] bytes;
	/**
	 * Picks the output syntax of write only; toHex, encode and writeEscaped ignore it.
	 */
	private int hexMode = LITERAL;
	
	public static final int LITERAL = 0;
	public static final int HEX = 1;

	/**
	 * Keeps the given array without copying it, so later changes to that array show in this
	 * string; the output mode stays LITERAL.
	 */
	public PDFString(byte[] bytes) {
		this.bytes = bytes;
	}
	
	/**
	 * Creates a PDF string object.
	 * @param hexMode Either LITERAL or HEX.
	 */
	public PDFString(byte[] bytes, int hexMode) {
		this.bytes = bytes;
		this.hexMode = hexMode;
	}

	/**
	 * A null string gives an empty byte array rather than an exception.
	 */
	public PDFString(String string) {
		// Fall back to UTF-16BE with a byte order mark if the codec cannot encode the string
		if (string != null) {
			bytes = encoder.encode(string, true);
			if (bytes == null) {
				// Two bytes per char plus the two-byte mark: "ab" becomes FE FF 00 61 00 62, six
				// bytes in all.
				bytes = new byte[string.length() * 2 + 2];
				bytes[0] = (byte)0xFE;
				bytes[1] = (byte)0xFF;
				for (int count = 0; count < string.length(); count++) {
					bytes[count * 2 + 2] = (byte)((string.charAt(count) >> 8));
					bytes[count * 2 + 3] = (byte)((string.charAt(count) & 0xFF));
				}
				return;
			}
		} else {
			bytes = new byte[0];
		}
	}
	
	/**
	 * Widens each byte as unsigned, so 0xE9 becomes char U+00E9 rather than a sign-extended value;
	 * for chars below 256 this inverts stringToBytes.
	 */
	public static char [] bytesToChars(byte[] bytes) {
		char [] chars = new char[bytes.length];
		for (int count = 0; count < bytes.length; count++) {
			chars[count] = (char)(bytes[count] & 0xFF);
		}
		
		return chars;
	}
	
	
	/**
	 * Keeps only the low eight bits of each char, so U+0141 becomes byte 0x41; a null string
	 * throws NullPointerException at length().
	 */
	public static byte [] stringToBytes(String string) {
		byte [] res = new byte[string.length()];
		for (int count = 0; count < string.length(); count++) {
			res[count] = (byte)string.charAt(count);
		}
		return res;
	}
	
	public char [] getChars() {
		return bytesToChars(bytes);
	}

	public String getText(){
		return decodeString();
	}

	public String getTextValue() {
		return getText();
	}

	@Override
	public String decodeString() {
		// Big-endian UTF-16 marked FE FF: each pair after the mark forms one char with the high
		// byte first, so FE FF 00 41 gives "A"; an odd trailing byte is dropped by the integer
		// division.
		if  (bytes.length > 2 && bytes[0] == (byte)0xFE && bytes[1] == (byte)0xFF) {
			char [] chars = new char[(bytes.length - 2)/2];
			for (int count = 0; count < chars.length; count++) {
				chars[count] = (char)(((bytes[count * 2 + 2] & 0xFF) << 8) + (bytes[count * 2 + 3] & 0xFF));
			}
			return new String(chars);
		} else if (bytes.length > 2 && bytes[0] == (byte)0xFF && bytes[1] == (byte)0xFE) {
			// Little-endian form marked FF FE: the second byte of each pair is the high one, so FF
			// FE 41 00 gives "A".
			char [] chars = new char[(bytes.length - 2)/2];
			for (int count = 0; count < chars.length; count++) {
				chars[count] = (char)(((bytes[count * 2 + 3] & 0xFF) << 8) + (bytes[count * 2 + 2] & 0xFF));
			}
			return new String(chars);
		} else if (bytes.length > 3 && bytes[0] == (byte)0xEF && bytes[1] == (byte)0xBB && bytes[2] == (byte)0xBF) {
			// The UTF-8 mark EF BB BF is skipped and the rest is decoded as UTF-8; every Java
			// platform supports UTF-8, so the catch is not expected to run.
			try {
				return new String(bytes, 3, bytes.length - 3, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return new String(bytes, 3, bytes.length - 3);
			}
		} else if (bytes.length > 1 && bytes[0] == (byte)0xFE && bytes[1] == (byte)0xFF) {
			try {
				return new String(bytes, 2, bytes.length - 2, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return new String(bytes, 2, bytes.length - 2);
			}
		}
		
		// No byte order mark: decode with the string codec
		return new String(encoder.decode(bytes));
	}

	/**
	 * Returns the internal array itself, so a caller that writes into it changes this string.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public void write(PdfOutputWriter writer, EncryptionHandler encHandler,
			int objNum, int genNum) throws IOException, PDFException {
		
		// Encrypt string
		byte [] bytesToWrite = bytes;
		// Encryption needs both a handler and an objNum other than -1; only the output is
		// encrypted, and the field keeps the plain bytes.
		if (encHandler != null && objNum != -1) {
			bytesToWrite = encHandler.getStringCipher().encrypt(objNum, genNum, bytes);
		}
		
		// Literal form backslash-escapes '(', ')' and '\', and turns LF, CR, TAB, BS and FF into
		// backslash-letter pairs, so byte 0x0A is written as two characters; all other bytes,
		// including 0x80 and above, are written as they are.
		if (hexMode == LITERAL) {		
			writer.write('(');
			int curByte;
			for ( int count = 0; count < bytesToWrite.length; count++) {
				curByte = bytesToWrite[count] & 0xFF;
				
				if (curByte == '(' || curByte == ')' || curByte == '\\') {
					// Escape parentheses and backslashes
					writer.write('\\');
					writer.write (curByte);
					
				} else if (curByte == 0x0A) {
					// Catch control chars and escape them.
					writer.writeString ("\\n");
					
				} else if (curByte == 0x0D) {
					writer.writeString ("\\r");
					
				} else if (curByte == 0x09) {
					writer.writeString("\\t"); 
					
				} else if (curByte == 0x08) {
					writer.writeString( "\\b"); 
					
				} else if (curByte == 0x0C) {
					writer.writeString( "\\f"); 
					
				} else {
					// Otherwise write the char
					writer.write(curByte);
				}
			}
			writer.write(')');
		} else {
			// Hex form writes two lowercase digits per byte; toHexString gives a single digit
			// below 0x10, hence the padding '0', so 0x0A is written as 0a.
			writer.write('<');			
			 for (int count = 0; count < bytesToWrite.length; count++)  {
				 int chHigh = (0xFF & bytesToWrite[count]);
				 
				 if (chHigh < 0x10) {
					 writer.write('0');
					 writer.writeString(Integer.toHexString(chHigh));
				 } else {
					 writer.writeString(Integer.toHexString(chHigh));
				 }
			 }
			 writer.write('>');
		}
	}
	
	/**
	 * Ignores hexMode and encryption and takes two entries from the HEX_DIGITS table per byte,
	 * high nibble first, so 0xA5 gives the entries at index 10 and then 5.
	 */
	public String toHex(boolean useDelims) {
		StringBuffer hexString = new StringBuffer();
		
		if (useDelims) hexString.append('<');
		
		int chHigh;
		 for ( int count = 0; count < bytes.length; count++)  {
			 chHigh = (0xFF & bytes[count]);
			 
			 hexString.append (PdfUtil.HEX_DIGITS[((chHigh & 0xF0) >> 4)]);
			 hexString.append (PdfUtil.HEX_DIGITS[(chHigh & 0xF)]);
		 }
		 
		 if (useDelims) hexString.append('>');
		 
		 return hexString.toString();
	}

	/**
	 * True for exactly the bytes that the literal writers in this class escape.
	 */
	public static boolean isSpecialChar(byte bt) {
		int curByte = bt & 0xFF;
		
		if (curByte == '(' || curByte == ')' || curByte == '\\') {
			// Parentheses and backslashes need escaping
			return true;
			
		} else if (curByte == 0x0A) {
			// Control chars need escaping too
			return true;
			
		} else if (curByte == 0x0D) {
			return true;
			
		} else if (curByte == 0x09) {
			return true;
			
		} else if (curByte == 0x08) {
			return true; 
			
		} else if (curByte == 0x0C) {
			return true;
		}
		
		return false;
	}

	/**
	 * A stand-alone byte version of the literal and hex writers that never encrypts; a null array
	 * yields only the delimiters, or zero bytes when bWriteDelims is false.
	 */
	public static byte[]  encode(byte[] bytes, boolean bWriteDelims, boolean hex) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		if (bWriteDelims) {
			if (hex) {
				baos.write('<');
			} else {
				baos.write('(');
			}
		}
		
		if (bytes != null) {			
			int curByte;
			if (hex) {
				for ( int count = 0; count < bytes.length; count++)  {
					curByte = (0xFF & bytes[count]);
					
					baos.write(PdfUtil.HEX_DIGITS[((curByte & 0xF0) >> 4)]);
					baos.write(PdfUtil.HEX_DIGITS[(curByte & 0xF)]);
				}
			} else {
				for ( int count = 0; count < bytes.length; count++) {
					curByte = bytes[count] & 0xFF;
					
					if (curByte == '(' || curByte == ')' || curByte == '\\') {
						// Escape parentheses and backslashes
						baos.write('\\');
						baos.write (curByte);
						
					} else if (curByte == 0x0A) {
						// Catch control chars and escape them.
						baos.write('\\');
						baos.write('n');
						
					} else if (curByte == 0x0D) {
						baos.write('\\');
						baos.write('r');
						
					} else if (curByte == 0x09) {
						baos.write('\\');
						baos.write('t');
					} else if (curByte == 0x08) {
						baos.write('\\');
						baos.write('b');
						
					} else if (curByte == 0x0C) {
						baos.write('\\');
						baos.write('f');
					} else {
						// Otherwise write the char
						baos.write(curByte);
					}
				}
			}
		}
		
		if (bWriteDelims) {
			if (hex) {
				baos.write('>');
			} else {
				baos.write(')');
			}
		}
		
		return baos.toByteArray();
	}

	/**
	 * Decrypts this string using the supplied encryption handler.
	 * @throws PDFException
	 */
	@Override
	public void decrypt(EncryptionHandler encHandler, int objNum, int genNum)  throws PDFException  {
		// An empty string is left as it is, so the cipher is never called with zero bytes.
		if (bytes.length > 0) {
			bytes = encHandler.getStringCipher().decrypt (objNum, genNum, bytes);
		}
	}
	
	/**
	 * Works like decrypt, except that a failure on the TU key is printed and the value cleared to
	 * zero bytes instead of thrown; for any other key the exception propagates and the bytes stay
	 * unchanged.
	 */
	public void decryptField(EncryptionHandler h, int objNum, int objGenNum,
			String key) throws PDFException {
		try {
			if (bytes.length > 0) {
				bytes = h.getStringCipher().decrypt (objNum, objGenNum, bytes);
			}
		} catch (PDFException e) {
			// A TU value that fails to decrypt is reported and dropped.
			if (key.equals("TU")) {
				System.out.println("Invalid unencrypted value \"" + decodeString() + "\" in the TU entry of the field." );
				bytes = new byte[0];
				e.printStackTrace();
			} else {
				throw e;
			}
		}
	}
	
	public void setHexMode(int mode) {
		hexMode = mode;
	}

	@Override
	public boolean isEqualTo(PdfObject obj) {
		// Compares byte content only; hexMode is ignored, so a literal string and a hex string
		// with the same bytes are equal.
		if (obj instanceof PDFString) {
			return Arrays.equals(bytes, ((PDFString)obj).bytes);
		}
		return false;
	}

	@Override
	public int compareTo(PDFString o) {
		// Orders by the first differing byte as a signed Java byte, so 0x80 to 0xFF sort before
		// 0x00 to 0x7F; when one string is a prefix of the other, the shorter sorts first, e.g.
		// "ab" before "abc".
		byte[] oBytes = o.bytes;

		int len = Math.min(bytes.length, oBytes.length);
		for (int count = 0; count < len; count++) {
			if (bytes[count] < oBytes[count]) return -1;
			if (bytes[count] > oBytes[count]) return 1;
		}
		if (bytes.length < oBytes.length) return -1;
		if (bytes.length > oBytes.length) return 1;
		return 0;
	}

	/**
	 * Writes the specified characters as a string to the writer.
	 */
	public static void writeChars(TextBuffer writer, char[] chars) {
		// Null writes nothing, not even the parentheses; each char is cut to its low byte before
		// escaping, so U+0128 becomes 0x28 and is written as \(.
		if (chars == null) return;

		writer.appendChar('(');
		int curByte;
		for (int count = 0; count < chars.length; count++) {
			curByte = (0xFF & chars[count]);

			if (curByte == '(' || curByte == ')' || curByte == '\\') {
				writer.appendChar('\\');
				writer.appendChar (curByte);
			} else if (curByte == 0x0A) {
				writer.appendText("\\n");
			} else if (curByte == 0x0D) {
				writer.appendText ("\\r");
			} else if (curByte == 0x09) {
				writer.appendText ("\\t");
			} else if (curByte == 0x08) {
				writer.appendText ("\\b");
			} else if (curByte == 0x0C) {
				writer.appendText ("\\f");
			} else {
				writer.appendChar (curByte);
			}
		}	
		writer.appendChar (')');
	}

	@Override
	public void writeEscaped(ObjectBuffer writer) {
		// Same literal escaping as write, applied to the plain bytes with no encryption, whatever
		// hexMode says.
		writer.appendChar ('(');
		int curByte;
		for (int count = 0; count < bytes.length; count++) {
			curByte = (0xFF & bytes[count]);

			if (curByte == '(' || curByte == ')' || curByte == '\\') {
				writer.appendChar('\\');
				writer.appendChar (curByte);
			} else if (curByte == 0x0A) {
				writer.appendText("\\n");
			} else if (curByte == 0x0D) {
				writer.appendText ("\\r");
			} else if (curByte == 0x09) {
				writer.appendText ("\\t");
			} else if (curByte == 0x08) {
				writer.appendText ("\\b");
			} else if (curByte == 0x0C) {
				writer.appendText ("\\f");
			} else {
				writer.appendChar (curByte);
			}
		}
		writer.appendChar (')');
	}

	@Override
	public XmlElement toXml(String key) throws PDFException {
		// ENCODING is always the fixed text ASCII, while the element text comes from decodeString
		// under whichever byte order mark the bytes carry.
		XmlElement item = new XmlElement("STRING");
		item.setAttribute("KEY", key);
		item.setAttribute("ENCODING", "ASCII");
		item.setText(getText());
		return item;
	}

	@Override
	public String toString() {
		return decodeString();
	}

}
