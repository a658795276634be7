/*
 * Overwrites bit fields in place in a byte array the caller supplies.
 */
package com.solvalio.pdf.bits;

/**
 * Packs values of any width up to 32 bits into a byte array, most significant bit first, at any
 * bit position.
 */
public class BitWriter {
	private byte[] buffer;

	public BitWriter(byte[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * Writes the low nBits bits of value at bit position bitPos (0 is the top bit of the first
	 * byte), replacing the bits there.
	 */
	public void writeBits(int bitPos, int nBits, int value) {
		for (int i = 0; i < nBits; i++) {
			int pos = bitPos + i;
			int mask = 0x80 >> (pos & 7);
			// Example: bitPos 3, nBits 4, value 0b1011 on byte 0x00 gives 0x16; bits of value
			// above nBits are ignored.
			if (((value >> (nBits - 1 - i)) & 1) != 0)
				buffer[pos >> 3] |= mask;
			else
				buffer[pos >> 3] &= ~mask;
		}
	}
}
