/*
 * Plain holder pairing a TileComponent array with tileX and tileY integers.
 */
package com.solvalio.tiles;

public class Tile {
	TileComponent components[];

	int tileX, tileY;
}
