/*
 * Lets the strings and the streams of an encrypted document use different ciphers, both asked of
 * this one handler.
 */
package com.solvalio.pdf.encryption;

/**
 * What the objects of an encrypted document need to encrypt and decrypt themselves: the cipher
 * of strings and the cipher of stream data.
 */
public interface EncryptionHandler {
	public Cipher getStringCipher();

	public Cipher getStreamCipher();
}
