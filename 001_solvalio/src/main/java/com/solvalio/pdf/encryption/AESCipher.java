/*
 * Encrypts and decrypts per object with AES in CBC mode. Each call derives the object's key from
 * the document key, key length, object and generation numbers, and builds a fresh JCE cipher.
 * Output is framed as a random 16-byte vector followed by the ciphertext, and decryption reads
 * that vector back from the first 16 bytes.
 */
package com.solvalio.pdf.encryption;

import com.solvalio.pdf.PDFException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of strings and streams (crypt filter method AESV2): AES in CBC mode with PKCS#5
 * padding, the 16-byte initialisation vector written before the encrypted bytes.
 */
public class AESCipher extends Cipher {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding"; //$NON-NLS-1$
	private static final int BLOCK_SIZE = 16;

	private final byte[] key;
	private final int keyLength;

	/**
	 * @param keyBits key length in bits
	 * @param key document encryption key
	 */
	public AESCipher(int keyBits, byte[] key) {
		this.key = key;
		this.keyLength = keyBytes(keyBits, key);
	}

	private javax.crypto.Cipher createCipher(int mode, int objNum, int genNum, byte[] iv) throws GeneralSecurityException {
		byte[] objKey = objectKey(key, keyLength, objNum, genNum, true);
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(objKey, "AES"), new IvParameterSpec(iv)); //$NON-NLS-1$
		return cipher;
	}

	@Override
	public byte[] encrypt(int objNum, int genNum, byte[] data) throws PDFException {
		byte[] iv = new byte[BLOCK_SIZE];
		// A new random vector per call means encrypting the same data twice gives different bytes.
		new SecureRandom().nextBytes(iv);
		try {
			// PKCS#5 padding always adds 1 to 16 bytes: 20 bytes of data give 32 bytes of
			// ciphertext and 48 in all, and 16 bytes also give 32 and 48.
			byte[] encrypted = createCipher(javax.crypto.Cipher.ENCRYPT_MODE, objNum, genNum, iv).doFinal(data);
			byte[] out = new byte[BLOCK_SIZE + encrypted.length];
			System.arraycopy(iv, 0, out, 0, BLOCK_SIZE);
			System.arraycopy(encrypted, 0, out, BLOCK_SIZE, encrypted.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new PDFException("AES encryption failed: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	@Override
	public byte[] decrypt(int objNum, int genNum, byte[] data) throws PDFException {
		if (data.length < BLOCK_SIZE)
			throw new PDFException("AES data shorter than its initialisation vector"); //$NON-NLS-1$
		byte[] iv = new byte[BLOCK_SIZE];
		System.arraycopy(data, 0, iv, 0, BLOCK_SIZE);
		try {
			// A wrong key or damaged data shows as a padding or length error, which is reported as
			// a PDFException carrying only the message.
			return createCipher(javax.crypto.Cipher.DECRYPT_MODE, objNum, genNum, iv).doFinal(data, BLOCK_SIZE,
					data.length - BLOCK_SIZE);
		} catch (GeneralSecurityException e) {
			throw new PDFException("AES decryption failed: " + e.getMessage()); //$NON-NLS-1$
		}
	}
}
