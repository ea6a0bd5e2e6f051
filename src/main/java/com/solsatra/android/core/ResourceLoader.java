package com.solsatra.android.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hands out the application context and reads the game's data files from the assets folder of the
 * build that ScreenScaler picked.
 */
public final class ResourceLoader {
	/**
	 * Folder of the picked build inside the assets, such as "800x480/"; ScreenScaler sets it.
	 */
	public static String resourcePrefix = "";
	public static String userAgent = null;
	private static Context context;

	public static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	/**
	 * Null until the launcher has set the application context.
	 */
	public static Context getContext() {
		return context;
	}

	/**
	 * Reads assets/resourcePrefix/name whole; null when the file is missing.
	 */
	public static byte[] getResource(String name) {
		try {
			InputStream in = context.getAssets().open(resourcePrefix + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
