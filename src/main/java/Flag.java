/**
 * A boolean that can be handed around and set in place (ActionRouter.newFlag, flagValue,
 * setFlagValue).
 */
public final class Flag {
    /**
     * A mutable box, so a callee can set a boolean that the caller reads.
     */
    public boolean value;

    public final void set(boolean value) {
        this.value = value;
    }
}
