/**
 * A counter that steps round a fixed number of positions (GameSetup.hud, Game.rotateScene): rotate
 * gives the next position.
 */
public final class Cycle {
    public int size;
    public int position;

    public Cycle(int size) {
        this.size = size;
    }

    public final Cycle rotate() {
        Cycle next = new Cycle(size);
        // Wraps to 0 after size - 1; a size of 0 throws on the modulo. This Cycle is left
        // unchanged.
        next.position = (position + 1) % size;
        return next;
    }
}
