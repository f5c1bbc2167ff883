/**
 * Stand-in for the "more games" catalogue, which comes from an outside service this build cannot
 * reach: it reads nothing and lists no games.
 */
public final class MoreGamesCatalog
{
    public int[] entries = new int[0];
    public byte kind;
    public int titleId;
    public int iconId;
    public int backId;
    public int[] focusIds;
    public int[] pressIds;
    public int largeIconId;
    public int smallIconId;
    public short posX;
    public short posY;
    public int itemCount;
    public int[] itemIconIds;
    public int[] itemLabelIds;
    public int[] itemAltLabelIds;
    public int disabledId;

    public final void load(SaveReader reader)
    {
    }

    public final void parse()
    {
    }

    public final void select(int index)
    {
    }
}
