/*
 * Wraps one MD5 MessageDigest so callers can feed whole arrays, slices and single bytes in any
 * order and then read the 16-byte result.
 */
package com.solvalio.pdf.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Collects bytes for an MD5 digest, the hash the standard security handler derives its keys with.
 */
public class DigestAccumulator {
	private final MessageDigest md5;

	public DigestAccumulator() {
		try {
			md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5.
			throw new IllegalStateException(e);
		}
	}

	public void append(byte[] data) {
		md5.update(data);
	}

	public void append(byte[] data, int offset, int length) {
		md5.update(data, offset, length);
	}

	public void appendByte(byte b) {
		md5.update(b);
	}

	/**
	 * Returns the 16-byte digest of everything appended, and starts a new one.
	 */
	public byte[] digest() {
		// MessageDigest.digest resets its state, so the next append starts a fresh hash on the
		// same instance.
		return md5.digest();
	}
}
