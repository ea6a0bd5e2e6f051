/*
 * Derives the half sizes from the 800x480 design size by shifting, giving 400 and 240. The screen
 * sizes are aliases of the design values.
 */
package com.solsatra.android.GAND.GloftIRO3.S800x480;

abstract interface Screen
{
  public static final int designWidth = 800;
  public static final int designHeight = 480;
  public static final int halfWidth = designWidth >> 1;
  public static final int halfHeight = designHeight >> 1;
  public static final int screenWidth = designWidth;
  public static final int screenHeight = designHeight;
}
