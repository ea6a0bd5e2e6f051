/*
 * Groups fixed layout constants for the 800x480 build as static fields, with no methods or state
 * that changes. The slot arrays hold int sequences that other code reads by index. The scalar
 * fields are plain literals, so none of them is computed from another.
 */
package com.solsatra.android.GAND.GloftIRO3.S800x480;

final class FrameData
{
	/**
	 * These repeat Screen's 480 and 800 as literals rather than referencing Screen, so editing one
	 * does not update the other.
	 */
	public static final int screenHeight = 480;
	public static final int screenWidth = 800;

	static final int[] layoutSlotsA = { 460, 25, 180, 25, 180, 25, 180, 25, 460, 25, 180, 25, 180, 25, 180, 25 };

	static final int[] layoutSlotsC = { 140, 50, 200, 50, 140, 50, 200, 50 };

	static final int[] layoutSlotsD = { 360, 50, 300, 50, 360, 50, 300, 50 };

	public static final int[] layoutSlotsB = { 50, 80, 50, 100, 50, 80, -62, 80, 50, 80, 50, 100, 50, 80, -62, 80 };

	public static final int margin = 100;
	public static final int rowOffset = 37;
	public static final int buttonX = 450;
	public static final int rowY = 400;
	public static final int panelWidth = 425;
	public static final int footerY = 550;
	public static final int bottomY = 700;
	public static final int accentX = 88;
	public static final int accentY = 623;
	public static final int labelX = 81;
	public static final int labelY = 37;
	public static final int negativeOffset = -90;

	public static final int centerY = 400;
	private static int defaultOffset = 400;
}
