/*
 * Image description shared by decoding and encoding: readHeader and setDecodeArea set the area,
 * and decode or writeTileBytes fill the components.
 */
package com.solvalio.tiles;

/**
 * An image of a JPEG 2000 stream: its area on the reference grid and its components.
 */
public class J2kImage {
	int x0;
	int y0;
	int x1;
	int y1;
	int numComps;
	Component[] components;

	/**
	 * One component: its subsampling on the grid, its samples row by row (stride samples a row)
	 * and their bit depth.
	 */
	static class Component {
		int dx = 1;
		int dy = 1;
		int width;
		int height;
		int stride;
		int precision;
		/** 1 when the samples are signed. */
		int signed;
		/**
		 * width * height values, filled by decode or writeTileBytes.
		 */
		int[] samples;
	}
}
