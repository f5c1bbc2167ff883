/*
 * Holds widgets in a Vector that starts empty and grows by 32 slots at a time.
 */
import java.util.Vector;

public final class ObjectList {

    public final Widget getItem(int idx)
    {
        // Each element is cast to Widget.
        return (Widget)items.elementAt(idx);
    }

    public final int size()
    {
        return items.size();
    }

    public ObjectList()
    {
        this(0, 32);
    }

    public Vector items;

    public static int defaultCapacity()
    {
        return 0;
    }

    private ObjectList(int capacity, int capacityIncrement)
    {

        items = new Vector(capacity, capacityIncrement);
    }



}
