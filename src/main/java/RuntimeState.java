/**
 * Runtime state behind ActionRouter.state(): the random seed, the object pool and the zoom.
 */
public final class RuntimeState {
    /**
     * The seed is the clock's low 32 bits, so each run starts a different sequence.
     */
    public int seed = (int) System.currentTimeMillis();
    public Pool pool;
    public Zoom zoom = new Zoom();
}
