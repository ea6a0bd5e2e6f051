package com.solsatra.android.util;

import android.content.Context;
import android.provider.Settings;

import com.solsatra.android.core.ResourceLoader;

public final class AndroidUtils {

	/**
	 * The application context that the launcher set, or null before it.
	 */
	public static Context getContext() {
		return ResourceLoader.getContext();
	}

	/**
	 * The device's ANDROID_ID, or an empty string when the device has none.
	 */
	public static String getDeviceId() {
		String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}
}
