/*
 * Gives each object its own key derived from the document key and the object and generation
 * numbers, so subclasses can encrypt or decrypt any string or stream given only these numbers and
 * the data.
 */
package com.solvalio.pdf.encryption;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.crypto.DigestAccumulator;

/**
 * Encrypts and decrypts the strings and streams of one object, with the key of the document
 * turned into a key of that object.
 */
public abstract class Cipher {
	/**
	 * Salt appended to the object key digest for AES.
	 */
	private static final byte[] AES_SALT = { 0x73, 0x41, 0x6C, 0x54 }; // "sAlT"

	public abstract byte[] encrypt(int objNum, int genNum, byte[] data) throws PDFException;

	public abstract byte[] decrypt(int objNum, int genNum, byte[] data) throws PDFException;

	/**
	 * Derives the key of an object: the MD5 digest of the document key, the three low bytes of
	 * the object number and the two low bytes of the generation number (least significant
	 * first), and for AES the salt "sAlT", cut to the document key length plus 5, at most 16
	 * bytes.
	 */
	protected static byte[] objectKey(byte[] key, int keyLength, int objNum, int genNum, boolean aes) {
		DigestAccumulator digest = new DigestAccumulator();
		digest.append(key, 0, keyLength);
		// Casting to byte keeps the lowest eight bits, so object 0x012345 appends 0x45, 0x23 and
		// 0x01.
		digest.appendByte((byte) objNum);
		digest.appendByte((byte) (objNum >> 8));
		digest.appendByte((byte) (objNum >> 16));
		digest.appendByte((byte) genNum);
		digest.appendByte((byte) (genNum >> 8));
		if (aes)
			digest.append(AES_SALT);
		byte[] hash = digest.digest();

		// Example: a 5-byte (40-bit) document key gives a 10-byte object key; a 16-byte key gives
		// min(21, 16) = 16 bytes, the full digest.
		int length = Math.min(keyLength + 5, 16);
		byte[] objKey = new byte[length];
		System.arraycopy(hash, 0, objKey, 0, length);
		return objKey;
	}

	/**
	 * Returns the key length in bytes for a length in bits, no longer than the key itself.
	 */
	protected static int keyBytes(int keyBits, byte[] key) {
		// Example: 128 bits with a 16-byte key gives 16 and 40 bits gives 5; a bit count that is
		// not a multiple of 8 rounds down.
		return Math.min(keyBits / 8, key.length);
	}
}
