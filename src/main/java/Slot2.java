/**
 * A record of an index, a flag and an owning list.
 */
public final class Slot2
{
    public boolean autoStop;

    public int length;

    public ObjectList2 owner;
}
