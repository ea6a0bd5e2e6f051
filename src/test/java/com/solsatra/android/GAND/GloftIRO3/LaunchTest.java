/*
 * Starts LauncherActivity on displays of three sizes. The tests check which game activity it
 * starts, with which orientation extra and asset folder, and how GameBase places the frame and
 * maps touches back. Native graphics mode lets the tests draw the view into a bitmap and read real
 * pixels.
 */
package com.solsatra.android.GAND.GloftIRO3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solsatra.android.GAND.GloftIRO3.S800x480.GameActivity;
import com.solsatra.android.GAND.GloftIRO3.S800x480.GameSettings;
import com.solsatra.android.core.ResourceLoader;
import com.solsatra.android.scaling.ScreenScaler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

	/** ScreenScaler scans the package once per process; each display here is a new device. */
	@Before
	public void forgetScannedActivities() throws Exception {
		Field candidates = ScreenScaler.class.getDeclaredField("candidates");
		candidates.setAccessible(true);
		((List<?>) candidates.get(null)).clear();
		// A launch that picks a build sets this static prefix. It goes back to empty so that a
		// display with no build is not judged by a previous test's folder.
		ResourceLoader.resourcePrefix = "";
	}

	static Intent launch() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Null when the launcher started nothing, as on a display too small for any build.
		return shadowOf(launcher).getNextStartedActivity();
	}

	public static GameActivity startGame() {
		Intent intent = launch();
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}

	public static View gameView(GameActivity game) {
		// The game view is read as the first child of the content frame.
		return ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static int pixelAt(View view, int x, int y) {
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// Masks off alpha so pixels compare as 0xRRGGBB, e.g. the frame's background 0x203040.
		return screen.getPixel(x, y) & 0xFFFFFF;
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void fittingDisplayStartsThe800x480BuildAtScaleOne() {
		Intent intent = launch();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("SCREEN_ORIENTATION", -1));
		assertEquals("800x480/", ResourceLoader.resourcePrefix);
		View screen = gameView(Robolectric.buildActivity(GameActivity.class, intent).setup().get());
		// Lets 200 ms of queued main-thread work run, so the game has drawn before the view is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// An 800-wide display with an 800-wide frame means scale one and no offset, so x 0 is
		// already the frame's background.
		assertEquals(800, screen.getWidth());
		assertEquals(0x203040, pixelAt(screen, 0, 240));
		// the right soft key starts at x 692 of the frame
		assertEquals(0x203040, pixelAt(screen, 691, 420));
		assertNotEquals(0x203040, pixelAt(screen, 692, 420));
	}

	@Test
	@Config(qualifiers = "w854dp-h480dp-land-mdpi")
	public void widerDisplayCentresTheFrameAndMapsTouchesBack() {
		GameActivity game = startGame();
		View screen = gameView(game);
		// At 854 wide, (854 - 800) / 2 = 27 units are left on each side: x 20 is unpainted black,
		// and x 27 is the frame's first column.
		assertEquals(0, pixelAt(screen, 20, 240));
		assertEquals(0x203040, pixelAt(screen, 27, 240));
		long now = SystemClock.uptimeMillis();
		// GameBase maps x 427 to 427 / 1 - 27 = 400 in frame coordinates, which the game records
		// as touchX.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 427, 240, 0));
		assertEquals(400, GameSettings.touchX);
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp-land-mdpi")
	public void tooSmallDisplayStartsNothing() {
		// A 320x240 display fits no build, so the launcher starts no activity.
		assertNull(launch());
	}
}
