package com.solsatra.android.GAND.GloftIRO3;

import android.app.Activity;
import android.os.Bundle;

import com.solsatra.android.core.ResourceLoader;
import com.solsatra.android.scaling.ScreenScaler;

/**
 * The app's entry: it hands out the application context and has ScreenScaler start the build
 * that fits the display.
 */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceLoader.setContext(getApplicationContext());
		new ScreenScaler(this, 0.01F, new String[] { "0", "25", "50" }, new String[0], new String[0], getPackageName());
		ScreenScaler.applyDisplay(getPackageManager(), getWindowManager().getDefaultDisplay());
		finish();
	}
}
