package app.audio;

/**
 * A control that a player hands out through ControlFactory.createControl, such as the volume
 * control.
 */
public interface AudioControl {
}
