package com.solsatra.android.GAND.GloftIRO3.S800x480;

/**
 * Receives every pointer event in 800x480 coordinates and keeps where the finger is. Unlike
 * GameSettings.touchX and touchY, which a handled touch clears, this lasts until the next event.
 */
final class InputSink
{
	static int pointerX;
	static int pointerY;
	static boolean pointerDown = false;

	static void onPointerPressed(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		pointerDown = true;
	}

	static void onPointerReleased(int x, int y)
	{
		pointerX = x;
		pointerY = y;
		pointerDown = false;
	}

	static void onPointerDragged(int x, int y)
	{
		pointerX = x;
		pointerY = y;
	}
}
