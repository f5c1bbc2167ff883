/**
 * A timer slot of SlotManager: its cell (owner), its length and whether it stops once done.
 */
public final class Slot2
{
    public boolean autoStop;

    public int length;

    public ObjectList2 owner;
}
