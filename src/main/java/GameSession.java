/**
 * The running session: clock is the app timer (the display root, which stops, pauses, starts and
 * resumes the root timeline with the MIDlet).
 */
public final class GameSession {
    public GameView2 clock;

    /** The rules of the game being set up or played: the local player's setup (its mode). */
    public final PlayerState getRules() {
        // The rules are the local profile's setup; the session keeps no copy of its own.
        return Game.getProfile();
    }

    /** Statistics are not recorded while the game plays itself. */
    public final boolean isSuspended() {
        return AutoPlay.isEnabled();
    }
}
