/**
 * The shared object pool that ActionRouter.getPool() creates on first use.
 */
public final class Pool {
}
