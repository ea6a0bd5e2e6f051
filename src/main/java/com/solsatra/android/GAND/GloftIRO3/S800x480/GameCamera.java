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
  /**
   * Touch control positions and sizes on the 800x480 screen: the soft keys sit in the bottom
   * corners, the jump button top right, the attack button bottom right with the secondary button
   * left of it, and the skill area between the stick and the jump button.
   */
  public static final int softLeftY = 400;
  public static final int softRightX = 692;
  public static final int softRightY = 400;
  public static final int scrollAreaWidth = 800;
  public static final int scrollAreaHeight = 390;
  public static final int attackButtonX = 635;
  public static final int attackButtonY = 370;
  public static final int jumpButtonX = 702;
  public static final int skillAreaWidth = 380;
  public static final int skillAreaHeight = 290;
  public static final int secondaryButtonX = 520;
  public static final int creditsButtonX = 400;
  public static final int rightArrowX = 755;
  public static final int sliderWidth = 640;
  public static final int sliderHeight = 70;
  public static final int shopArrowX = 755;
  public static final int shopButtonX = 400;
}
