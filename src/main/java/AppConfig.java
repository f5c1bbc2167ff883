/**
 * The configuration that TextResources.install builds the engine from: the start locale, the
 * build's feature flags, the design size of the screen area and the device quirks.
 */
public final class AppConfig {
    /**
     * The locale the engine starts in; flags holds the build's feature bits.
     */
    public short locale;
    public int flags;
    /** A sound that was stopped stays paused when its player gets another source. */
    public boolean keepPaused;
    /** The design size {width, height} of every layout. */
    public int[] designSize = { 360, 610 };
}
