/*
 * Links MediaPlayer completion to a MediaSoundPlayer by writing its package-visible playState
 * field directly.
 */
package app.audio;

import android.media.MediaPlayer;

/**
 * Listener for MediaPlayer completion - sets playState to 0
 */
final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    private MediaSoundPlayer soundPlayer;

    /**
     * There is no null check, so a null player makes onCompletion throw.
     */
    PlaybackCompletionListener(MediaSoundPlayer soundPlayer) {
        this.soundPlayer = soundPlayer;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        soundPlayer.playState = 0;
    }
}
