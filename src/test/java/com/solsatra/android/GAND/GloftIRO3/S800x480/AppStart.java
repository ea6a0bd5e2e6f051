/*
 * Each step prints what it did, so the run can be followed in the console. The game is advanced
 * with GameTest.frames between touches. Touches are sent to the game view through
 * dispatchTouchEvent, so they pass through the same coordinate mapping as a real finger.
 */
package com.solsatra.android.GAND.GloftIRO3.S800x480;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solsatra.android.GAND.GloftIRO3.LauncherActivity;
import com.solsatra.android.core.ResourceLoader;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start, not a test: runs the app with Robolectric as its device on an 800x480
 * landscape display, from the launcher through the activity it starts, plays a few seconds of
 * frames as a player would, and writes target/game-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static void touch(View screen, int action, int x, int y) {
		// Down time and event time are both now, and each call sends one event, so a tap is a down
		// call and an up call with frames between them.
		long now = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void run() throws Exception {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		System.out.println("started " + launcher.getComponentName().getClassName());
		// The activity the launcher asked to start. By this point the asset folder has been
		// picked, and the intent carries the orientation extra.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		System.out.println("started " + intent.getComponent().getClassName() + " with SCREEN_ORIENTATION "
				+ intent.getIntExtra("SCREEN_ORIENTATION", -1) + " and data from assets/" + ResourceLoader.resourcePrefix);
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		View screen = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		GameTest.frames(40);
		System.out.println("opening scene walked the player to x " + Unit.player.posX + "; tapping its prompt");
		// At 800x480 the frame is drawn at scale one with no offset, so the camera position in
		// frame units can be touched as view coordinates.
		touch(screen, MotionEvent.ACTION_DOWN, GameScreen.cameraX, GameScreen.cameraY);
		GameTest.frames(1);
		touch(screen, MotionEvent.ACTION_UP, GameScreen.cameraX, GameScreen.cameraY);
		GameTest.frames(40);
		System.out.println("second scene walked the player back to x " + Unit.player.posX + "; pushing the stick right");
		// Only a down is sent, so the stick stays pushed for the next ten frames.
		touch(screen, MotionEvent.ACTION_DOWN, 218, 354);
		GameTest.frames(10);
		// The shot is the size of the view, which here is the whole display.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, and the stream is closed even if compress
		// throws.
		try (FileOutputStream out = new FileOutputStream("target/game-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/game-screen.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
	}
}
