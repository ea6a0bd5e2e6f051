package com.solsatra.android.GAND.GloftIRO3.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.audio.SoundPoolPlayer;

import com.solsatra.android.GAND.GloftIRO3.LauncherActivity;

import java.lang.reflect.Field;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameTest {
	private View screen;

	@Before
	public void startFromTheLauncher() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		screen = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		frames(1);
	}

	static void frames(int count) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33L * count));
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(1);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(1);
	}

	@Test
	public void openingMovesThePlayerAndATapOnThePromptChainsTheSecondScene() {
		int start = Unit.player.posX;
		frames(10);
		assertTrue(Unit.player.posX > start);
		frames(25);
		assertEquals(560, Unit.player.posX);
		assertTrue(GameScreen.paused2);
		assertNotNull(Unit.player.getChild());
		tap(GameScreen.cameraX, GameScreen.cameraY);
		assertFalse(GameScreen.paused2);
		assertNull(Unit.player.getChild());
		assertTrue(CinematicScript.findById(2).isRunning());
		frames(15);
		assertTrue(Unit.player.posX < 560);
	}

	@Test
	public void skipSoftKeySkipsTheOpeningToItsPromptAndPlaysSound23() throws Exception {
		GameScreen.effects.clear();
		String sound = screen.getContext().getFilesDir() + "/sound" + SoundPoolPlayer.activeCount + ".tmp";
		tap(740, 440);
		assertTrue(Unit.player.posX < 560);
		frames(6);
		assertEquals(560, Unit.player.posX);
		assertTrue(GameScreen.paused2);
		assertFalse(CinematicScript.hasBlocking());
		Field pool = SoundPoolPlayer.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		assertTrue(shadowOf((SoundPool) pool.get(null)).wasPathPlayed(sound));
	}

	@Test
	public void stickDragSendsItsSectorKeyAndLiftReleasesIt() {
		frames(35);
		tap(GameScreen.cameraX, GameScreen.cameraY);
		frames(25);
		assertFalse(Unit.player.isDead2());
		touch(MotionEvent.ACTION_DOWN, 220, 357);
		frames(2);
		assertTrue(GameScreen.isKeyPressed(6));
		touch(MotionEvent.ACTION_MOVE, 20, 357);
		frames(2);
		assertFalse(GameScreen.isKeyPressed(6));
		assertTrue(GameScreen.isKeyPressed(4));
		touch(MotionEvent.ACTION_UP, 20, 357);
		frames(2);
		assertFalse(GameScreen.isKeyPressed(4));
	}

	@Test
	public void tapOnAListRowSelectsItAndSendsFire() {
		GameScreen.hitBoxes = new int[][] { { 100, 150, 600, 60 }, { 100, 220, 600, 60 } };
		GameScreen.entityFlags = new int[2];
		GameScreen.pageItemCounts = new int[] { 2 };
		GameScreen.gameMode = 21;
		frames(1);
		tap(300, 250);
		assertEquals(1, GameScreen.selectedItem);
		assertTrue(GameScreen.isKeyPressed(5));
		frames(1);
		assertFalse(GameScreen.isKeyPressed(5));
	}

	@Test
	public void softKeyWithAHoldDelayFiresOnTheSixthUpdateAfterTheLift() {
		tap(35, 35);
		frames(5);
		assertFalse(GameScreen.isKeyPressed(18));
		frames(1);
		assertTrue(GameScreen.isKeyPressed(18));
	}
}
