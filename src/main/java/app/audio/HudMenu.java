package app.audio;

/**
 * The "RateControl" of a player: it belongs to that player and to the factory that made it.
 */
final class HudMenu implements AudioControl {
    private SoundPlayer player;
    private ControlFactory factory;

    HudMenu(SoundPlayer player, ControlFactory factory) {
        this.player = player;
        this.factory = factory;
    }
}
