/*
 * Holds one run of consecutive codes with the width or first Unicode value the whole run shares;
 * codeLength counts both ends, so start 32 and end 34 give 3.
 */
package com.solvalio.pdf.font;

/**
 * A run of consecutive codes (start to end, both included): as a /W array of a CID font lists
 * them, of glyphs of one width; as a ToUnicode CMap lists them, of consecutive Unicode values
 * from unicode on.
 */
class CharRange {
	int start;
	int end;
	int width;
	char unicode;

	/**
	 * The number of codes in the run.
	 */
	int codeLength() {
		return end - start + 1;
	}
}
