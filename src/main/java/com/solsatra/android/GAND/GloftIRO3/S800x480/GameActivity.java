package com.solsatra.android.GAND.GloftIRO3.S800x480;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The 800x480 build of the game, which ScreenScaler starts. It shows GameScreen and runs its
 * frames on the main looper.
 */
public final class GameActivity extends Activity implements Runnable
{
	private static final int FRAME_MILLIS = 33;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private GameScreen screen;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// ScreenScaler passes 0 for a build wider than tall
		GameScreen.isPortrait = getIntent().getIntExtra("SCREEN_ORIENTATION", 0) == 1;
		setRequestedOrientation(GameScreen.isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		screen = new GameScreen(this);
		setContentView(screen);
		screen.start();
		handler.post(this);
	}

	@Override
	public void run()
	{
		screen.tick();
		handler.postDelayed(this, FRAME_MILLIS);
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(this);
		super.onDestroy();
	}
}
