/*
 * AudioControl that reads an integer level and moves it toward a target level.
 */
package app.audio.control;

import app.audio.AudioControl;

public interface AudioLevelControl extends AudioControl {

    int setLevel(int targetLevel);

    int getLevel();
}
