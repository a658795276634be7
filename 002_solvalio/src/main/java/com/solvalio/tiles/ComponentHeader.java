/*
 * Plain package-private holder of resolution, band, dx, dy and bit-depth fields.
 */
package com.solvalio.tiles;

public class ComponentHeader {
	int numResolutions;
	int dx;
	int dy;
	int numBands;
	Resolution[] resolutions;
	int bitDepth;
}
