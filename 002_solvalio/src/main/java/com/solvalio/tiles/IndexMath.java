/*
 * Rounding helpers for coordinates that may be negative, where Java's / would truncate toward
 * zero.
 */
package com.solvalio.tiles;

/**
 * Integer divisions for tile, component and precinct coordinates, which are rounded up or down
 * rather than toward zero.
 */
public class IndexMath
{
  /**
   * a / b rounded up, for b &gt; 0: ceilDiv (7, 2) is 4, ceilDiv (-7, 2) is -3.
   */
  public static int ceilDiv (int a, int b)
  {
    // floorDiv rounds down; negating both the dividend and the result turns that into rounding up.
    return -Math.floorDiv (-a, b);
  }

  /**
   * a / 2^n rounded up: ceilDivPow2 (5, 1) is 3, ceilDivPow2 (-5, 1) is -2.
   */
  public static int ceilDivPow2 (int a, int n)
  {
    // >> on an int is arithmetic and rounds toward negative infinity, so the same double negation
    // gives the ceiling.
    return -((-a) >> n);
  }

  /**
   * a / 2^n rounded down: floorDivPow2 (5, 1) is 2, floorDivPow2 (-5, 1) is -3.
   */
  public static int floorDivPow2 (int a, int n)
  {
    return a >> n;
  }
}
