/*
 * RC4 stream cipher: the constructor runs key scheduling over a 256-byte permutation, and crypt
 * draws keystream bytes and XORs them into the output. iIndex and jIndex carry over between calls,
 * so successive calls continue one stream; encrypting and decrypting are the same operation.
 * In-place use works because each input byte is read before its output slot is written.
 */
package com.solvalio.licensing;

/**
 * RC4 symmetric cipher.
 */

public class Rc4Cipher implements Cloneable {
	// 256-byte scrambled state
	private byte state[] = new byte[256];

	// position in the key stream
	private short iIndex, jIndex;

	private Rc4Cipher(byte[] state) throws CloneNotSupportedException {
		byte[] clonedState = (byte[]) state.clone();
		iIndex = 0;
		jIndex = 0;
	}

	/**
	 * Constructs RC4 cipher object and initializes it with a key.
	 * 
	 * @param key
	 *            encryption key.
	 * @param start
	 *            index of the key[] array element where encryption key data
	 *            starts.
	 * @param length
	 *            length of the encryption key data.
	 */
	public Rc4Cipher(byte key[], int start, int length) {
		int i;
		byte t;

		for (i = 0; i < 256; i++)
			state[i] = (byte) i;

		// iIndex doubles as the key position and wraps at length. Adding the signed key byte and
		// masking with 0xFF gives the same index mod 256 as adding it unsigned. Both indices are
		// zeroed afterwards, so the keystream starts from the initial positions.
		for (iIndex = jIndex = 0, i = 0; i < 256; i++) {
			t = state[i];
			jIndex = (short) ((jIndex + key[start + iIndex] + t) & 0xFF);
			state[i] = state[jIndex];
			state[jIndex] = t;
			if (++iIndex >= length)
				iIndex = 0;
		}
		iIndex = jIndex = 0;
	}

	/**
	 * Synchronized so that concurrent calls on one instance cannot interleave their state swaps.
	 */
	public synchronized void crypt(byte input[], int iStart, byte output[], int oStart, int length) {
		byte t;

		while (length-- > 0) {
			iIndex = (short) ((iIndex + 1) & 0xFF);
			t = state[iIndex];
			jIndex = (short) ((jIndex + t) & 0xFF);
			state[iIndex] = state[jIndex];
			state[jIndex] = t;
			// The signed state bytes are summed and masked to 0–255 to index the keystream byte.
			output[oStart++] = (byte) (input[iStart++] ^ state[(state[iIndex] + state[jIndex]) & 0xFF]);
		}
	}

	/**
	 * Encrypts/decrypts data array of bytes into array of bytes.
	 * 
	 * @param input
	 *            input data.
	 * @param output
	 *            output data.
	 */
	public void crypt(byte input[], byte output[]) {
		crypt(input, 0, output, 0, input.length);
	}

	/**
	 * Encrypts/decrypts data array of bytes into array of bytes.
	 * 
	 * @param input
	 *            input data.
	 * @param output
	 *            output data.
	 * @param length
	 *            number of bytes to encrypt/decrypt.
	 */
	public void crypt(byte input[], byte output[], int length) {
		crypt(input, 0, output, 0, length);
	}

	/**
	 * Creates clone of the object.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new Rc4Cipher(state);
	}
}
