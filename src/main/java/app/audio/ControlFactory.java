/*
 * Hands out an AudioControl matching a string control type name.
 */
package app.audio;

public interface ControlFactory {

    AudioControl createControl(String controlType);
}
