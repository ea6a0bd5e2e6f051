/*
 * Plays one sound file from the app's files directory through a single SoundPool that all
 * instances share statically. The constructor loads the sample and keeps its id; start plays it,
 * looping endlessly if setLoopMode chose that, and stop halts the latest stream started. unload
 * and close free the sample and zero the id so later start calls do nothing, and close also
 * deletes the file. createControl gives a music-volume control or, for RateControl, a HudMenu.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import com.solsatra.android.core.ResourceLoader;

public final class SoundPoolPlayer implements ControlFactory, SoundPlayer {
    public static int activeCount = 0;
    private static int maxStreams = 10;
    private static int sampleQuality = 100;
    private static SoundPool soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, sampleQuality);
    private static boolean released = false;
    private boolean looping = false;
    private String fileName;
    private int soundId = 0;
    private int streamId = 0;

    protected SoundPoolPlayer(String str) {
        fileName = str;
        // The path is filesDir plus '/' plus the name, so the name is relative to the app's
        // private files.
        soundId = soundPool.load(ResourceLoader.getContext().getFilesDir() + "/" + str, 1);
    }

    /**
     * After this the shared pool is null for every instance; later pool calls throw, and only
     * those inside try blocks are swallowed.
     */
    public static void release() {
        soundPool.release();
        soundPool = null;
    }

    @Override
    public final void prepare() {
    }

    @Override
    public final void unload() {
        try {
            soundPool.unload(soundId);
            soundId = 0;
            looping = false;
        } catch (Exception e) {
        }
    }

    @Override
    public final long getDuration() {
        return 0L;
    }

    // Counts of 0 or 1 play once; any other value loops
    @Override
    public final void setLoopMode(int i) {
        if (!looping || (i <= 1 && i >= 0)) {
            if (i <= 1 && i >= 0) {
                looping = false;
            } else {
                looping = true;
            }
        }
    }

    @Override
    public final void close() {
        try {
            looping = false;
            soundPool.unload(soundId);
            soundId = 0;
            ResourceLoader.getContext().deleteFile(fileName);
        } catch (Exception e) {
        }
    }

    @Override
    public final int getState() {
        return 0;
    }

    @Override
    public final AudioControl createControl(String controlType) {
        // A new control is built on each call; any other name gives null.
        if ("VolumeControl".equals(controlType)) {
            return new VolumeControl(ResourceLoader.getContext().getSystemService(Context.AUDIO_SERVICE));
        }
        if ("RateControl".equals(controlType)) {
            return new HudMenu(this, this);
        }
        return null;
    }

    @Override
    public final void start() {
        if (soundId != 0) {
            try {
                // A loop value of -1 repeats until stopped and 0 plays once; the returned stream
                // id is kept for stop.
                streamId = soundPool.play(soundId, 1.0f, 1.0f, 1, looping ? -1 : 0, 1.0f);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void stop() {
        looping = false;
        // Only the most recent stream is stopped; earlier overlapping plays from repeated start
        // calls keep sounding.
        soundPool.stop(streamId);
    }
}
