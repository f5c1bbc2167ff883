/**
 * Stand-in for the detection of the network operator's purchase channel, which this build cannot
 * reach: it detects nothing, so the purchase mode stays 0 (off).
 */
public final class NetworkTypeDetector
{
    public final int detectType()
    {
        return 0;
    }
}
