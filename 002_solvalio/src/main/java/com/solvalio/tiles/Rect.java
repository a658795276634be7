/*
 * Plain holder of two corner coordinates: x0, y0 and x1, y1.
 */
package com.solvalio.tiles;

public class Rect {
	int x0;
	int y0;
	int x1;
	int y1;
}
