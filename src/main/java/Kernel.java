/**
 * The engine core: the game clock, the command stack with its state, and the root views that
 * GameView2 registers (owner takes the key slots and paints, target is hit-tested and holds the
 * focus chain).
 */
public final class Kernel {
    public ObjectList2 clock = new ObjectList2();
    public Command commands;
    public byte state;
    public GameView2 owner;
    public GameView2 target;

    /** Restarts the clock for the state just set: time starts again from 0. */
    public final void reset() {
        // The clock is reset before it starts, so time counts from 0 for the new state.
        clock.reset();
        clock.start();
    }
}
