package app.audio;

import com.solsatra.android.core.ResourceLoader;
import java.io.FileOutputStream;

/**
 * Creates players from a sound's bytes. The bytes go to a temp file in the app's files
 * directory, which the player plays from and deletes on close.
 */
public final class PlayerFactory {

    /**
     * Music plays through MediaPlayer, effects through the shared SoundPool. Returns null when
     * the temp file or the player can't be made.
     */
    public static SoundPlayer createPlayer(byte[] data, boolean music) {
        String fileName = "sound" + SoundPoolPlayer.activeCount++ + ".tmp";
        try {
            FileOutputStream out = ResourceLoader.getContext().openFileOutput(fileName, 0);
            out.write(data);
            out.close();
            if (music) {
                return new MediaSoundPlayer(fileName);
            }
            return new SoundPoolPlayer(fileName);
        } catch (Exception e) {
            return null;
        }
    }
}
