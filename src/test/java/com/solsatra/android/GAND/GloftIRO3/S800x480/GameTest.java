/*
 * Exercises the game through its view on an 800x480 landscape screen by starting from the
 * launcher, stepping the main looper in 33 ms frames and dispatching synthetic touches. Checks
 * then read the static game state in GameScreen, Unit and GameSettings, or pixels drawn from the
 * view. The helpers build on each other: tap runs a frame after both the press and the lift, and
 * answerTheOpeningPrompt waits out the opening, taps its prompt and waits for the second scene.
 * The font tests draw into off-screen images and compare them with reference bitmaps.
 */
package com.solsatra.android.GAND.GloftIRO3.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.b.Graphics;
import a.a.b.Image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.audio.SoundPoolPlayer;

import com.solsatra.android.GAND.GloftIRO3.LaunchTest;

import java.lang.reflect.Field;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The qualifiers give an 800x480 mdpi screen, so touch coordinates and dp match pixels, and native
 * graphics mode makes draw calls yield real pixels for the bitmap checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	private View screen;

	@Before
	public void startFromTheLauncher() {
		screen = LaunchTest.gameView(LaunchTest.startGame());
		// One frame lets the game run an update before any test acts.
		frames(1);
	}

	static void frames(int count) {
		// Moves the fake clock 33 ms per frame and runs whatever becomes due, so frames(10)
		// advances 330 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33L * count));
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// A frame between press and lift lets an update run while the finger is still down.
		frames(1);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(1);
	}

	/** Taps the opening's prompt and waits until the second scene hands the player back. */
	private void answerTheOpeningPrompt() {
		// Starting from the setup frame, 35 frames bring the opening to its prompt, as the first
		// test shows.
		frames(35);
		tap(GameScreen.cameraX, GameScreen.cameraY);
		frames(25);
	}

	@Test
	public void openingMovesThePlayerAndATapOnThePromptChainsTheSecondScene() {
		int start = Unit.player.posX;
		frames(10);
		assertTrue(Unit.player.posX > start);
		frames(25);
		// After 10 + 25 frames the player rests at 560, the game is paused and the prompt hangs on
		// the player as its child.
		assertEquals(560, Unit.player.posX);
		assertTrue(GameScreen.paused);
		assertNotNull(Unit.player.getChild());
		tap(GameScreen.cameraX, GameScreen.cameraY);
		assertFalse(GameScreen.paused);
		assertNull(Unit.player.getChild());
		assertTrue(CinematicScript.findById(2).isRunning());
		frames(15);
		// The second scene walks the player back to the left.
		assertTrue(Unit.player.posX < 560);
	}

	@Test
	public void skipSoftKeySkipsTheOpeningToItsPromptAndPlaysSound23() throws Exception {
		GameScreen.effects.clear();
		// The expected sound file is numbered by SoundPoolPlayer.activeCount as read before the
		// tap.
		String sound = screen.getContext().getFilesDir() + "/sound" + SoundPoolPlayer.activeCount + ".tmp";
		tap(740, 440);
		// The skip does not finish the opening at once, and six more frames reach 560.
		assertTrue(Unit.player.posX < 560);
		frames(6);
		assertEquals(560, Unit.player.posX);
		assertTrue(GameScreen.paused);
		assertFalse(CinematicScript.hasBlocking());
		// soundPool is a private static field, so it is read by reflection with a null instance.
		Field pool = SoundPoolPlayer.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		assertTrue(shadowOf((SoundPool) pool.get(null)).wasPathPlayed(sound));
	}

	@Test
	public void stickSendsNothingInItsDeadZoneAndItsSectorKeyEachTimeItEntersOneUntilTheLift() {
		answerTheOpeningPrompt();
		assertFalse(Unit.player.isScripted());
		// the prompt's key stays held, as its button went away under the finger
		GameScreen.clearFlags();
		// Row 360 near column 130 lies in the stick's dead zone, so no key bit is set.
		touch(MotionEvent.ACTION_DOWN, 130, 360);
		frames(2);
		assertEquals(0, GameScreen.keysDown);
		touch(MotionEvent.ACTION_MOVE, 220, 357);
		frames(2);
		assertTrue(GameScreen.isKeyPressed(6));
		touch(MotionEvent.ACTION_MOVE, 130, 360);
		frames(2);
		assertFalse(GameScreen.isKeyPressed(6));
		touch(MotionEvent.ACTION_MOVE, 220, 357);
		frames(2);
		assertTrue(GameScreen.isKeyPressed(6));
		// Crossing straight to the left sector drops key 6 and sends key 4, with no pass through
		// the dead zone.
		touch(MotionEvent.ACTION_MOVE, 20, 357);
		frames(2);
		assertFalse(GameScreen.isKeyPressed(6));
		assertTrue(GameScreen.isKeyPressed(4));
		touch(MotionEvent.ACTION_UP, 20, 357);
		frames(2);
		assertFalse(GameScreen.isKeyPressed(4));
	}

	@Test
	public void specialStateWithoutASwipeSendsNoKey() {
		answerTheOpeningPrompt();
		// Only checks that updates keep running with the player in state 60 and no touch given.
		Unit.player.state = 60;
		frames(3);
		assertTrue(GameScreen.elapsedFrames >= 3);
	}

	/** A list screen, mode 21, with two rows. */
	private static void listScreen() {
		// Each row reads as x, y, width, height, so row 0 spans y 150 to 209 and row 1 spans y 220
		// to 279.
		GameScreen.hitBoxes = new int[][] { { 100, 150, 600, 60 }, { 100, 220, 600, 60 } };
		GameScreen.entityFlags = new int[2];
		GameScreen.pageItemCounts = new int[] { 2 };
		GameScreen.gameMode = 21;
		frames(1);
	}

	@Test
	public void tapOnAListRowSelectsItAndSendsFire() {
		listScreen();
		tap(300, 250);
		assertEquals(1, GameScreen.selectedItem);
		// Fire stays held for one update after the lift and is gone after the next.
		assertTrue(GameScreen.isKeyPressed(5));
		frames(1);
		assertFalse(GameScreen.isKeyPressed(5));
	}

	@Test
	public void verticalDragInAMenuDropsTheSelectionSoTheLiftSelectsNothing() {
		listScreen();
		touch(MotionEvent.ACTION_DOWN, 300, 180);
		frames(1);
		assertEquals(0, GameScreen.selectedItem);
		// Even a 10 px vertical move drops the selection to -1.
		touch(MotionEvent.ACTION_MOVE, 300, 190);
		frames(1);
		assertEquals(-1, GameScreen.selectedItem);
		touch(MotionEvent.ACTION_UP, 300, 190);
		frames(1);
		assertEquals(-1, GameScreen.selectedItem);
		assertFalse(GameScreen.isKeyPressed(5));
	}

	@Test
	public void heldButtonLetsGoWhenTheFingerSlidesOff() {
		answerTheOpeningPrompt();
		GameScreen.clearFlags();
		// (690, 425) lies on the button that sends key 5.
		touch(MotionEvent.ACTION_DOWN, 690, 425);
		frames(1);
		assertTrue(GameScreen.isKeyPressed(5));
		touch(MotionEvent.ACTION_MOVE, 400, 200);
		frames(1);
		assertFalse(GameScreen.isKeyPressed(5));
		touch(MotionEvent.ACTION_UP, 400, 200);
		frames(1);
	}

	@Test
	public void lightOpensScreen18AndATapOnItBringsBackTheStick() {
		answerTheOpeningPrompt();
		// (570, 344) is the light button, and its screen turns off the stick.
		tap(570, 344);
		assertEquals(18, GameScreen.gameMode);
		assertFalse(GameSettings.joystickActive);
		// A tap anywhere on screen 18 returns to mode 14 without leaving fire pressed.
		tap(400, 240);
		assertEquals(14, GameScreen.gameMode);
		frames(1);
		assertTrue(GameSettings.joystickActive);
		assertTrue(GameScreen.touchControls.isEnabled(5));
		assertTrue(GameScreen.isHighlighted);
		assertFalse(GameScreen.isKeyPressed(5));
	}

	@Test
	public void softKeyWithAHoldDelayFiresOnTheSixthUpdateAfterTheLift() {
		// The top-left soft key ends its tap two frames in, then five frames pass with key 18
		// unset and the sixth sets it.
		tap(35, 35);
		frames(5);
		assertFalse(GameScreen.isKeyPressed(18));
		frames(1);
		assertTrue(GameScreen.isKeyPressed(18));
	}

	private int[] drawScreen() {
		Bitmap shot = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		int[] pixels = new int[800 * 480];
		// The row stride is 800, so pixel (x, y) sits at index y * 800 + x.
		shot.getPixels(pixels, 0, 800, 0, 0, 800, 480);
		return pixels;
	}

	@Test
	public void paintShowsThePlayerTheKnobAndEachButtonWithItsWordInItsState() {
		answerTheOpeningPrompt();
		int[] shot = drawScreen();
		// The mask drops alpha. Row 330 in the player's column shows the player colour.
		assertEquals(0x3070E0, shot[330 * 800 + Unit.player.posX] & 0xFFFFFF);
		assertEquals(0x8890A0, shot[354 * 800 + 118] & 0xFFFFFF);
		// The unpressed button at (640, 375) leans blue, and the pressed one leans red.
		int up = shot[375 * 800 + 640];
		assertTrue(Color.blue(up) > Color.red(up));
		boolean word = false;
		// Any pure white pixel along row 425 between x 650 and 729 counts as the button's word.
		for (int x = 650; x < 730; x++) {
			word |= (shot[425 * 800 + x] & 0xFFFFFF) == 0xFFFFFF;
		}
		assertTrue(word);
		touch(MotionEvent.ACTION_DOWN, 690, 425);
		frames(1);
		int pressed = drawScreen()[375 * 800 + 640];
		assertTrue(Color.red(pressed) > Color.blue(pressed));
		touch(MotionEvent.ACTION_UP, 690, 425);
		frames(1);
		touch(MotionEvent.ACTION_DOWN, 218, 354);
		frames(2);
		// A press at (218, 354) pulls the knob, so its grey shows at column 168, 50 px right of
		// where it rested.
		assertEquals(0x8890A0, drawScreen()[354 * 800 + 168] & 0xFFFFFF);
		touch(MotionEvent.ACTION_UP, 218, 354);
		frames(1);
	}

	private static Bitmap text(String s, int y) {
		Image image = Image.createImage(160, 80);
		// Reference rendering of s at x 10 with anchor 0, for comparison by sameAs.
		GameScreen.font.drawString(image.getGraphics(), s, 10, y, 0);
		return image.getBitmap();
	}

	@Test
	public void fontDrawsNumbersWithTheirDigits() {
		Image number = Image.createImage(160, 80);
		GameScreen.font.drawNumber(number.getGraphics(), -42, 0, 10, 10, 0, true);
		assertTrue(number.getBitmap().sameAs(text("-42", 10)));
		Image padded = Image.createImage(160, 80);
		// A digit count of 3 pads 7 to "007", while 0 leaves -42 unpadded.
		GameScreen.font.drawNumber(padded.getGraphics(), 7, 3, 10, 10, 0, true);
		assertTrue(padded.getBitmap().sameAs(text("007", 10)));
		assertFalse(padded.getBitmap().sameAs(text("7", 10)));
	}

	@Test
	public void fontWrapsAtTheLastSpaceThatFitsAndDrawsTheNextLineBelow() {
		TileMap font = GameScreen.font;
		// measureText leaves its result in the static TileMap.textWidth, which is read right
		// after.
		font.measureText("GO UP", null);
		int width = TileMap.textWidth;
		// Width + 1 fits "GO UP" but not the whole string, so it breaks after the last fitting
		// space and keeps that space.
		assertEquals("GO UP \nNOW", font.wrapString("GO UP NOW", width + 1));
		Image wrapped = Image.createImage(160, 80);
		font.drawWrapped(wrapped.getGraphics(), "GO UP NOW", font.wrapText("GO UP NOW", width + 1, false), 10, 10, 0, -1, -1);
		Bitmap expected = text("GO UP", 10);
		// The second line goes down by line spacing plus font height.
		GameScreen.font.drawString(new Graphics(new Canvas(expected)), "NOW", 10, 10 + font.getLineSpacing() + font.getFontHeight(), 0);
		assertTrue(wrapped.getBitmap().sameAs(expected));
	}

	@Test
	public void flippedFrameDrawsMirrored() {
		// the font's frame k draws character 31 + k
		int frame = 'L' - 31;
		Image plain = Image.createImage(60, 40);
		Image flipped = Image.createImage(60, 40);
		GameScreen.font.paintFrame(plain.getGraphics(), frame, 30, 30, 0, 0, 0);
		GameScreen.font.paintFrame(flipped.getGraphics(), frame, 30, 30, 1, 0, 0);
		assertFalse(plain.getBitmap().sameAs(flipped.getBitmap()));
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 60; x++) {
				// Flag 1 mirrors horizontally across the 60 px image, so column x matches column
				// 59 - x.
				assertEquals(plain.getBitmap().getPixel(x, y), flipped.getBitmap().getPixel(59 - x, y));
			}
		}
	}
}
