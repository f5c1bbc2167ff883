public final class ShortTable extends Sprite3
{
    public short[] values2;

    /**
     * Does nothing until the sprite has an owner; otherwise applies the loaded shorts at this
     * index and redraws.
     */
    public final void onEvent(int type, int msg) {
        if (owner == null) { return; }
        TextResources.applyValues(type, slot, values2);
        invalidate();
    }

    public final void load(SaveReader input) {
        super.load(input);
        // Only after the base state is read is the short array read, so the save stream order must
        // match.
        values2 = ActionRouter.asShorts(input.readObject((byte)89, false, false));
    }
}
