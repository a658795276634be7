/*
 * Returns the very array it is given, not a copy, in both directions.
 */
package com.solvalio.pdf.encryption;

/**
 * The Identity crypt filter: data passes unchanged.
 */
public class IdentityCipher extends Cipher {
	@Override
	public byte[] encrypt(int objNum, int genNum, byte[] data) {
		return data;
	}

	@Override
	public byte[] decrypt(int objNum, int genNum, byte[] data) {
		return data;
	}
}
