/**
 * One key code: a fixed key sequence, optionally followed by digits that form its argument. Kind 4
 * sends its id and argument to the current screen as a command (the game scene hands ids 19 to 26
 * to its state machine), kind 1 unlocks every challenge level, kind 0 is ActionHandler's. The
 * flag records that the code was entered; clear() clears it again.
 */
public class Slot {
    public byte kind;
    public int id;
    public int[] keys;
    public int count;
    public int digits;
    public boolean set;

    public Slot(int kind) {
        this.kind = (byte) kind;
    }

    public final void copyMoves(int id, int[] keys, int count, int digits) {
        this.id = id;
        // Only the first count keys are taken, and they are copied, so the caller may reuse its
        // array.
        this.keys = new int[count];
        for (int i = 0; i < count; i++) {
            this.keys[i] = keys[i];
        }
        this.count = count;
        this.digits = digits;
    }

    public final int[] values() {
        return keys;
    }

    public final int offset() {
        return count;
    }

    public final int digits() {
        return digits;
    }

    public final int getPhase() {
        return id;
    }

    /**
     * A code without argument digits is complete once its keys are typed.
     */
    public final boolean isDone() {
        return digits == 0;
    }

    public final boolean isSet() {
        return set;
    }

    public void run() {
        apply(0);
    }

    public void apply(int value) {
        // The flag is set before the action runs, even for kinds that do nothing here.
        set = true;
        if (kind == 4) {
            // value is the typed argument; run passes 0 for a code without digits.
            Game.getCurrentScreen().onCommand(id, value);
        } else if (kind == 1) {
            Game.getProfile().getStats().unlockAllLevels();
        }
    }

    public final void clear() {
        set = false;
    }
}
