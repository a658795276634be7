/*
 * Checks IndexMath's rounded division: ceilDiv rounds the quotient toward positive infinity, and
 * the power-of-two forms divide by 2 to the n, rounding up or down.
 */
package com.solvalio.tiles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IndexMathTest {

	@Test
	void roundsUpForTileAndComponentBounds() {
		assertEquals(4, IndexMath.ceilDiv(7, 2));
		assertEquals(3, IndexMath.ceilDiv(6, 2));
		assertEquals(0, IndexMath.ceilDiv(0, 3));
		// -7 / 2 is -3.5, which rounds up to -3.
		assertEquals(-3, IndexMath.ceilDiv(-7, 2), "up, not away from zero");
	}

	@Test
	void shiftsByPowersOfTwoRoundingEachWay() {
		assertEquals(3, IndexMath.ceilDivPow2(5, 1));
		assertEquals(2, IndexMath.ceilDivPow2(8, 2));
		// -5 / 2 is -2.5: rounding up gives -2 and rounding down gives -3, the result of -5 >> 1.
		assertEquals(-2, IndexMath.ceilDivPow2(-5, 1));
		assertEquals(2, IndexMath.floorDivPow2(5, 1));
		assertEquals(-3, IndexMath.floorDivPow2(-5, 1));
		assertEquals(5, IndexMath.ceilDivPow2(5, 0));
	}
}
