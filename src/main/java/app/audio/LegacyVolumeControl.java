/*
 * Moves the device music stream volume one system step at a time toward a requested level, reading
 * the real level back after each step so the loop can stop when the target is met or passed.
 */
package app.audio;

import android.media.AudioManager;
import app.audio.control.AudioLevelControl;
import app.config.AudioConfig;

final class LegacyVolumeControl implements AudioLevelControl {
    private AudioManager audioManager;

    /**
     * The argument must be an AudioManager, or the cast throws ClassCastException.
     */
    public LegacyVolumeControl(Object obj) {
        audioManager = (AudioManager) obj;
    }

    // Steps the music stream volume towards the target until it is reached or stops changing
    @Override
    public final int setLevel(int level) {
        int currentLevel = getLevel();
        if (level < currentLevel) {
            while (level < currentLevel) {
                // While AudioConfig.muted is set no step is taken, so the unchanged level below
                // ends the loop at once.
                if (!AudioConfig.muted) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                }
                // If a step did not move the level, for instance at the stream's limit, return it
                // instead of looping forever; target 20 with a maximum of 15 returns 15.
                if (currentLevel == getLevel()) {
                    return currentLevel;
                }
                currentLevel = getLevel();
            }
        } else if (level > currentLevel) {
            while (level > currentLevel) {
                if (!AudioConfig.muted) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                }
                if (currentLevel == getLevel()) {
                    return currentLevel;
                }
                currentLevel = getLevel();
            }
        }
        return currentLevel;
    }

    @Override
    public final int getLevel() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
