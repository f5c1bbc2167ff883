/**
 * Holds one public static int, frameCount, with no logic of its own.
 */
public final class FrameCounter
{
    public static int frameCount;
}
