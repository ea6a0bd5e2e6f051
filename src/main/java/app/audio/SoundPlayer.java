/*
 * Lifecycle and playback contract for one sound: prepare, start, stop, looping, unload, close.
 */
package app.audio;

public interface SoundPlayer {

    void prepare();

    void unload();

    long getDuration();

    void setLoopMode(int i);

    void close();

    int getState();

    void start();

    void stop();
}
