/*
 * Derives a key for each object from the document key and the object and generation numbers, then
 * runs an RC4 keystream over the data.
 */
package com.solvalio.pdf.encryption;

import com.solvalio.licensing.Rc4Cipher;

/**
 * RC4 encryption of strings and streams (security handler versions 1 and 2, crypt filter method
 * V2). Encrypting and decrypting are the same operation.
 */
public class RC4Cipher extends Cipher {
	private final byte[] key;
	private final int keyLength;

	/**
	 * @param keyBits key length in bits, 40 to 128
	 * @param key document encryption key
	 */
	public RC4Cipher(int keyBits, byte[] key) {
		this.key = key;
		this.keyLength = keyBytes(keyBits, key);
	}

	private byte[] crypt(int objNum, int genNum, byte[] data) {
		byte[] objKey = objectKey(key, keyLength, objNum, genNum, false);
		// RC4 is a stream cipher, so the output always has the input's length and is returned in a
		// new array.
		byte[] out = new byte[data.length];
		new Rc4Cipher(objKey, 0, objKey.length).crypt(data, out);
		return out;
	}

	@Override
	public byte[] encrypt(int objNum, int genNum, byte[] data) {
		return crypt(objNum, genNum, data);
	}

	@Override
	public byte[] decrypt(int objNum, int genNum, byte[] data) {
		return crypt(objNum, genNum, data);
	}
}
