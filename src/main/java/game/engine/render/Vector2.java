package game.engine.render;

public final class Vector2 {
	/**
	 * Set by ScreenScaler when the device's model, resolution or firmware is on its whitelist.
	 */
	public static boolean optimizeForDevice = false;
}
