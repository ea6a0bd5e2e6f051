/*
 * Holds one constant table read by index, laid out as 41 groups of three ints whose first value
 * counts from 0 to 40.
 */
package com.solsatra.android.GAND.GloftIRO3.S800x480;

abstract interface GameData
{
  public static final int[] entryTable = { 0, 1, 0, 1, 1, 0, 2, 1, 0, 3, 1, 0, 4, 1, 0, 5, 1, 0, 6, 1, 0, 7, 1, 0, 8, 1, 0, 9, 1, 0, 10, 3, 2, 11, 5, 2, 12, 3, 1, 13, 3, 1, 14, 5, 2, 15, 3, 1, 16, 4, 1, 17, 3, 1, 18, 3, 1, 19, 3, 1, 20, 3, 1, 21, 5, 1, 22, 5, 2, 23, 5, 2, 24, 2, 1, 25, 3, 1, 26, 3, 1, 27, 3, 1, 28, 3, 1, 29, 3, 1, 30, 4, 1, 31, 5, 1, 32, 5, 2, 33, 5, 2, 34, 5, 2, 35, 3, 2, 36, 5, 2, 37, 5, 2, 38, 5, 2, 39, 5, 2, 40, 5, 1 };
}
