/*
 * Shares one constant int table, with no methods, with any type that implements or names this
 * interface.
 */
package com.solsatra.android.GAND.GloftIRO3.S800x480;

abstract interface Collidable
{
  public static final int[] eventTable = { 0, 0, 1, 1, 0, 1, 0, 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 0, 2, 0, 2, 0, 1, 0, 4, 0, 4, 0, 0, 1, 1, 0, 1, 0, 0, 2, 2, 0 };
}
