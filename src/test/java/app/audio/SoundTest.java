/*
 * Exercises the players that PlayerFactory makes from raw sound bytes under Robolectric. An effect
 * goes through the shared static SoundPool, which is read back by reflection, and music goes
 * through MediaPlayer, whose shadow is caught when it is created. Each player is expected to write
 * its bytes to a temporary file in the app's files folder and delete it on close, so every test
 * works out that file's path before creating the player. The static state the tests change, the
 * muted flag and the shadow's media info, is reset around each test.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import app.audio.control.AudioLevelControl;
import app.config.AudioConfig;

import com.solsatra.android.core.ResourceLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	/**
	 * The content is never inspected; the tests only need some bytes for the player to write out.
	 */
	private static final byte[] TONE = { 'R', 'I', 'F', 'F' };
	private Context context;

	@Before
	public void setContext() {
		context = RuntimeEnvironment.getApplication();
		ResourceLoader.setContext(context);
		// AudioConfig.muted is static and the volume test leaves it true, so each test starts
		// unmuted again.
		AudioConfig.muted = false;
	}

	@After
	public void forgetMediaInfo() {
		// Clears the media info provider and the create listener that the music test installs.
		ShadowMediaPlayer.resetStaticState();
	}

	private File nextSoundFile() {
		// Must be called before createPlayer, because the expected name uses activeCount as it
		// stands before the new player exists: a count of 0 gives sound0.tmp.
		return new File(context.getFilesDir(), "sound" + SoundPoolPlayer.activeCount + ".tmp");
	}

	private static ShadowSoundPool pool() throws Exception {
		// soundPool is a static field, hence get(null); its shadow records each playback by file
		// path.
		Field field = SoundPoolPlayer.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return shadowOf((SoundPool) field.get(null));
	}

	@Test
	public void effectLoopsOrPlaysOnceAndIsGoneAfterUnloadAndClose() throws Exception {
		File file = nextSoundFile();
		SoundPlayer effect = PlayerFactory.createPlayer(TONE, false);
		assertTrue(effect instanceof SoundPoolPlayer);
		assertTrue(file.exists());
		// Loop mode -1 reaches SoundPool as loop -1, endless, and mode 1 arrives as loop 0, a
		// single play, as the two recorded playbacks show.
		effect.setLoopMode(-1);
		effect.start();
		effect.stop();
		effect.setLoopMode(1);
		effect.start();
		List<ShadowSoundPool.Playback> plays = pool().getPathPlaybacks(file.getPath());
		assertEquals(2, plays.size());
		assertEquals(-1, plays.get(0).loop);
		assertEquals(0, plays.get(1).loop);
		// After unload, start records no new playback, so the count stays at two.
		effect.unload();
		effect.start();
		assertEquals(2, pool().getPathPlaybacks(file.getPath()).size());
		effect.close();
		assertFalse(file.exists());
	}

	@Test
	public void volumeControlStepsTheMusicStreamAndSendsNothingWhileMuted() {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		ControlFactory player = (ControlFactory) PlayerFactory.createPlayer(TONE, false);
		AudioLevelControl volume = (AudioLevelControl) player.createControl("VolumeControl");
		// setLevel returns the level it applied, and the music stream follows it from 2 to 6.
		assertEquals(6, volume.setLevel(6));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4, volume.setLevel(4));
		// While muted, the call returns the previous level 4 and leaves the stream at 4, so
		// nothing reaches the audio manager.
		AudioConfig.muted = true;
		assertEquals(4, volume.setLevel(1));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The control factory answers RateControl with a HudMenu and an unknown name such as
		// PitchControl with null.
		assertTrue(player.createControl("RateControl") instanceof HudMenu);
		assertNull(player.createControl("PitchControl"));
	}

	@Test
	public void musicPlaysThroughMediaPlayerUntilItCompletes() {
		ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
		// Every source reports a 1000 ms duration and no preparation delay, so prepare completes
		// at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) -> created[0] = shadow);
		File file = nextSoundFile();
		MediaSoundPlayer music = (MediaSoundPlayer) PlayerFactory.createPlayer(TONE, true);
		music.prepare();
		assertEquals(1000, music.getDuration());
		music.start();
		assertEquals(1, music.getState());
		assertTrue(created[0].isReallyPlaying());
		// Firing completion by hand drops playState from 1 back to 0.
		created[0].invokeCompletionListener();
		assertEquals(0, music.playState);
		music.close();
		assertFalse(file.exists());
	}
}
