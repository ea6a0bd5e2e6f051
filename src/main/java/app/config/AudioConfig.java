package app.config;

/**
 * Audio settings shared by the sound layer.
 */
public final class AudioConfig {
    /**
     * While true, volume controls send no volume steps to the system.
     */
    public static boolean muted = false;
}
