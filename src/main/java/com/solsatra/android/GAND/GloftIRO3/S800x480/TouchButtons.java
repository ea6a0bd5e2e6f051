package com.solsatra.android.GAND.GloftIRO3.S800x480;

final class TouchButtons
{
	/**
	 * The skip key works while a skippable scene runs; GameScreen sets it every frame.
	 */
	static boolean skipEnabled = false;
	/**
	 * While false, every cinematic that finishes resets the game.
	 */
	static boolean pauseAllowed = true;
}
