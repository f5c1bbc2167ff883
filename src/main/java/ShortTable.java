public final class ShortTable extends Sprite3
{
    public short[] keyframes;

    /**
     * Does nothing until the sprite has an owner; otherwise applies the loaded keyframes at this
     * time and tells the owner if its values changed.
     */
    public final void onEvent(int time, int msg) {
        if (owner == null) { return; }
        TextResources.applyValues(time, values, keyframes);
        update();
    }

    public final void load(SaveReader input) {
        super.load(input);
        // Only after the base state is read is the short array read, so the save stream order must
        // match.
        keyframes = ActionRouter.asShorts(input.readObject((byte)89, false, false));
    }
}
