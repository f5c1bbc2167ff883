/**
 * A number held by reference: value is read directly and written through set.
 */
public final class Value
{
    /**
     * Nothing is told of changes: set only stores the number.
     */
    public int value;

    public final void set(int value)
    {
        this.value = value;
    }
}
