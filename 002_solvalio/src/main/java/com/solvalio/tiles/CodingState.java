/*
 * Holds mutable coding state as package-private fields: bands, a sample buffer with its size and
 * offsets, CoderStats and counters.
 */
package com.solvalio.tiles;

public class CodingState {
	byte mode;

	Band[] bands;

	short[] samples;
	int bandWidth;
	int bandHeight;
	int offsetX;
	int offsetY;

	CoderStats stats = new CoderStats();
	int bitDepth;
	int level;
	int index;
	int guardBits;
	int stepIndex;
	boolean signed;

	int bandIndex;
	int passes;
	int numLayers;
	int quality;
	int lastBand;

	int codeBlockIndex;
	int segmentIndex;
	int count;


}
