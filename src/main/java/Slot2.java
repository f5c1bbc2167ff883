/**
 * A record of an index, a flag and an owning list.
 */
public final class Slot2
{
    public boolean active;

    public int index;

    public ObjectList2 owner;
}
