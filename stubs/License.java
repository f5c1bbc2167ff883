/**
 * Stand-in for the licence and purchase service, which this build does not have (no licence server,
 * no billing): it always answers "not licensed", and a purchase can neither run nor finish.
 */
public final class License {
    public final boolean isValid(byte kind) {
        return false;
    }

    /** Whether a purchase flow has finished: none ever runs. */
    public final boolean isPlayerDone() {
        return false;
    }

    /** Starts a purchase flow: not available, so it reports nothing done. */
    public final boolean onResume() {
        return false;
    }
}
