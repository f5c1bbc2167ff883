/**
 * The self-playing test mode. It is a build switch, and this build has it off.
 */
public final class AutoPlay {
    public static boolean isEnabled() {
        // Constant false: every auto-play branch that tests this is skipped in this build.
        return false;
    }
}
