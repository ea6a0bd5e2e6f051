package com.solsatra.android.GAND.GloftIRO3.S800x480;

abstract interface GameCamera
{
  /**
   * titleX, menuX, bannerX and centerX all equal half the 800 width. screenWidth and screenHeight
   * repeat the 800x480 size found in FrameData.
   */
  public static final int titleX = 400;
  public static final int iconX = 692;
  public static final int menuX = 400;
  public static final int buttonsX = 565;
  public static final int menuY = 350;
  public static final int footerX = 700;
  public static final int footerRightX = 702;
  public static final int listWidth = 500;
  public static final int screenHeight = 480;
  public static final int screenWidth = 800;
  public static final int listY = 300;
  public static final int footerLeftX = 660;
  public static final int subY = 237;
  public static final int softkeyX = 755;
  public static final int bannerX = 400;
  public static final int softkeyRightX = 755;
  public static final int centerX = 400;
}
