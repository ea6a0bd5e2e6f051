/*
 * Derives marginWidth from the design width, so 800 - 30 gives 770, and it follows
 * Screen.designWidth if that changes.
 */
package com.solsatra.android.GAND.GloftIRO3.S800x480;

abstract interface Config
{
  public static final int marginWidth = Screen.designWidth - 30;
}
