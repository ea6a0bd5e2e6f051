/*
 * Checks CinematicScript against scene files written byte by byte in this test, stepping frames by
 * hand with no drawing. Each test starts from the state newGame resets and appends scenes and keys
 * to the buffer. Then load patches the scene count into the first byte and hands the bytes over. A
 * frame here only advances Unit.frameCount and updates every script, and a key press sets a bit in
 * GameScreen.keysDown for a single frame.
 */
package com.solsatra.android.GAND.GloftIRO3.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsatra.android.core.ResourceLoader;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CinematicScriptTest {
	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty buffer.
	 */
	private final ByteArrayOutputStream file = new ByteArrayOutputStream();

	private void u8(int value) {
		// write keeps only the low 8 bits, so callers pass wider values unmasked.
		file.write(value);
	}

	private void s16(int value) {
		// Little-endian: 380 = 0x017C is written as 0x7C, then 0x01.
		u8(value);
		u8(value >> 8);
	}

	private void s32(int value) {
		// The low half goes first, keeping every value in the file little-endian.
		s16(value);
		s16(value >> 16);
	}

	/** A scene with one track that drives the player through keyCount keys, written next. */
	private void scene(int id, int keyCount) {
		// The fields between the id and the key count are written the same for every scene here.
		s16(id);
		u8(1);
		s16(0);
		u8(2);
		u8(0);
		s16(0);
		s16(keyCount);
	}

	private void moveKey(int step, int x) {
		s16(step);
		u8(1);
		u8(21);
		s16(x);
		// 380 is the y that newGame's Unit.reset puts the player on, so only x changes.
		s16(380);
	}

	private void slotKey(int step, int chain, int kind, int key, int duration, int count) {
		s16(step);
		u8(1);
		u8(107);
		// chain is the id of the scene the slot chains to, as playSlotScene uses it; the zero
		// fields are written as zero in every test.
		s16(chain);
		s16(kind);
		s32(key);
		s16(duration);
		s32(0);
		s32(count);
		s32(0);
	}

	/**
	 * Plays scene 11, whose first key opens a slot that chains to scene 12, and whose player
	 * walks to x 50 at step end; scene 12 walks it to x 10.
	 */
	private void playSlotScene(int kind, int key, int duration, int count, int end) {
		scene(11, 2);
		slotKey(0, 12, kind, key, duration, count);
		moveKey(end, 50);
		scene(12, 1);
		moveKey(1, 10);
		// Two scenes were written, 11 and 12.
		load(2);
		CinematicScript.trigger(11, 0);
	}

	private void load(int scenes) {
		byte[] data = file.toByteArray();
		// Patches the placeholder that newGame wrote first, since the count is known only after
		// all scenes are written; one byte holds at most 255.
		data[0] = (byte) scenes;
		CinematicScript.load(data);
	}

	@Before
	public void newGame() {
		// The game's state is static, so the player, keys, pause and pending prompt are reset
		// before each test.
		Unit.reset(0, 380);
		GameScreen.keysDown = 0;
		GameScreen.paused = false;
		CinematicScript.pendingMode = -1;
		// Placeholder byte for the scene count.
		u8(0);
	}

	private static void frames(int count) {
		for (int i = 0; i < count; i++) {
			Unit.frameCount++;
			CinematicScript.updateAll();
		}
	}

	private static void press(int key) {
		// Key 7 sets bit 0x80. The bit is cleared after one frame so that the press is not seen
		// again.
		GameScreen.keysDown |= 1 << key;
		frames(1);
		GameScreen.keysDown &= ~(1 << key);
	}

	@Test
	public void pendingPromptHaltsEveryTrackUntilItsKeyAndModeFivePausesTheGame() {
		scene(10, 2);
		moveKey(4, 100);
		moveKey(30, 200);
		load(1);
		CinematicScript.trigger(10, 0);
		CinematicScript.pendingMode = 1;
		// While a prompt is pending no track moves, so the player stays at x 0 past its step-4
		// key.
		frames(3);
		assertEquals(0, Unit.player.posX);
		press(7);
		assertEquals(-1, CinematicScript.pendingMode);
		frames(5);
		// Once the prompt is answered the track resumes, and the step-4 key puts the player at x
		// 100.
		assertEquals(100, Unit.player.posX);
		CinematicScript.pendingMode = 5;
		// Mode 5 also pauses the game, holding the player at 100 until key 5 resumes it.
		frames(3);
		assertTrue(GameScreen.paused);
		assertEquals(100, Unit.player.posX);
		press(5);
		assertFalse(GameScreen.paused);
		frames(1);
		assertTrue(Unit.player.posX > 100);
	}

	@Test
	public void repeatedHitSlotNeedsTwoHitsAtMost() {
		playSlotScene(3, 4, 1000, 5, 100);
		frames(2);
		// The slot's prompt hangs under the player, and its first stat holds the count 5.
		Unit prompt = Unit.player.getChild();
		assertNotNull(prompt);
		assertEquals(5, prompt.stats[0]);
		press(4);
		// One hit leaves the prompt at 1 health with the game still paused; the second hit ends it
		// and resumes play.
		assertEquals(1, prompt.getHealth());
		assertTrue(GameScreen.paused);
		press(4);
		assertFalse(GameScreen.paused);
		assertNull(Unit.player.getChild());
		frames(100);
		// The slot chained scene 12, which walks the player to x 10.
		assertEquals(10, Unit.player.posX);
	}

	@Test
	public void slotThatRunsOutLetsItsPromptGoAndChainsNothing() {
		playSlotScene(0, 3, 3, 1, 10);
		frames(2);
		assertTrue(GameScreen.paused);
		// The game is paused with focus on the slot's key, 3.
		assertEquals(3, GameScreen.focusIndex);
		// After the slot's duration of 3 frames it runs out, unpauses the game and drops the
		// prompt.
		frames(3);
		assertFalse(GameScreen.paused);
		assertNull(Unit.player.getChild());
		frames(10);
		assertFalse(CinematicScript.findById(11).isRunning());
		// Scene 11 ended on its own move to x 50, and scene 12 never started, so x is not 10.
		assertEquals(50, Unit.player.posX);
	}

	@Test
	public void skippedSceneThatRewindsOnFinishIsLeftRewoundSoItCanStartAgain() {
		scene(15, 2);
		moveKey(4, 100);
		moveKey(30, 200);
		load(1);
		CinematicScript.trigger(15, 2 | 8);
		// the skip's sound is read from the assets
		ResourceLoader.setContext(RuntimeEnvironment.getApplication());
		// skipEnabled is static, so it is set only for the press of key 19 and cleared again for
		// later tests.
		TouchButtons.skipEnabled = true;
		press(19);
		TouchButtons.skipEnabled = false;
		CinematicScript scene = CinematicScript.findById(15);
		// Skipping stopped the scene, and triggering it again restarts it, which shows it was left
		// rewound.
		assertFalse(scene.isRunning());
		CinematicScript.trigger(15, 0);
		assertTrue(scene.isRunning());
	}

	@Test
	public void loopedTriggerMakesASkippableSceneWithAUnitOfItsOwn() {
		scene(14, 1);
		moveKey(3, 40);
		load(1);
		// The looped trigger makes the scene blocking and puts its own unit in slot 1 of
		// Unit.units, at x 14.
		CinematicScript.triggerLooped(14, 0, true);
		assertTrue(CinematicScript.hasBlocking());
		assertEquals(14, Unit.units[1].posX);
		// After one frame, both gameOver and bossActive are set.
		frames(1);
		assertTrue(GameScreen.gameOver);
		assertTrue(GameScreen.bossActive);
	}
}
