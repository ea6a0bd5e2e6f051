package app.audio;

import android.media.MediaPlayer;
import com.solsatra.android.core.ResourceLoader;

/**
 * Plays music from a temp file in the app's files directory through MediaPlayer.
 */
final class MediaSoundPlayer implements SoundPlayer {
    /**
     * 1 while playing, 0 when stopped or when playback completes.
     */
    int playState = 0;
    private String fileName;
    private MediaPlayer mediaPlayer;

    protected MediaSoundPlayer(String str) throws java.io.IOException {
        fileName = str;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(ResourceLoader.getContext().getFilesDir() + "/" + str);
        mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
    }

    @Override
    public final void prepare() {
        try {
            mediaPlayer.prepare();
        } catch (Exception e) {
        }
    }

    @Override
    public final void unload() {
        // A stopped MediaPlayer must be prepared again before it can start.
        try {
            playState = 0;
            mediaPlayer.stop();
        } catch (Exception e) {
        }
    }

    @Override
    public final long getDuration() {
        return mediaPlayer.getDuration();
    }

    // Counts of 0 or 1 play once; any other value loops, as in SoundPoolPlayer
    @Override
    public final void setLoopMode(int i) {
        mediaPlayer.setLooping(i < 0 || i > 1);
    }

    @Override
    public final void close() {
        playState = 0;
        mediaPlayer.release();
        ResourceLoader.getContext().deleteFile(fileName);
    }

    @Override
    public final int getState() {
        return playState;
    }

    @Override
    public final void start() {
        try {
            mediaPlayer.start();
            playState = 1;
        } catch (Exception e) {
        }
    }

    @Override
    public final void stop() {
        try {
            playState = 0;
            mediaPlayer.pause();
        } catch (Exception e) {
        }
    }
}
