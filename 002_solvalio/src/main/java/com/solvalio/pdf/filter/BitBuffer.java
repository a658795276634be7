/*
 * Works bit by bit on the array it was given, without copying it, so changes show in the caller's
 * array and bits outside the addressed range are never touched.
 */
package com.solvalio.pdf.filter;

/**
 * Reads and writes groups of bits in a byte array, addressed by bit offset with the most
 * significant bit of each byte first, as PDF packs samples.
 */
public class BitBuffer {
	private final byte[] data;

	public BitBuffer(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns the count bits (at most 31) that start at bit offset pos, as an unsigned value.
	 */
	public int getBits(int pos, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			int bit = pos + i;
			// Example: with bytes 0xAB and 0xCD, getBits(4, 8) reads 1011 and then 1100, giving
			// 0xBC.
			value = (value << 1) | ((data[bit >> 3] >> (7 - (bit & 7))) & 1);
		}
		return value;
	}

	/**
	 * Stores the low count bits of value at bit offset pos; higher bits of value are dropped, so
	 * a sum wraps modulo 2^count.
	 */
	public void setBits(int pos, int count, int value) {
		for (int i = 0; i < count; i++) {
			int bit = pos + i;
			int mask = 1 << (7 - (bit & 7));
			if (((value >> (count - 1 - i)) & 1) != 0)
				data[bit >> 3] |= mask;
			else
				data[bit >> 3] &= ~mask;
		}
	}
}
