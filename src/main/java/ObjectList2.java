import java.util.Vector;

public class ObjectList2 extends GameEventListener
{
    public Vector items;
    public boolean cleared;
    public boolean pending;
    public int total;
    public int cursor = TextResources.encode(ActionRouter.fixedPow2(16));
    public int seed = TextResources.encode(ActionRouter.fixedZero());

    public ObjectList2()
    {
        items = TextResources.newVector();
    }

    public final void setCursor(int cursor)
    {
        this.cursor = ActionRouter.fixedShift(0, cursor);
    }

    public final int getCursor()
    {
        return TextResources.shiftLeft(0, this.cursor);
    }

    public final void onEvent(int timer, int v)
    {
        if (!isReady())
        {
            // When the cursor is not the fixed default value, v is rescaled through the cursor and
            // mixed with seed. Each call also advances seed, so the same input can give different
            // outputs.
            if (!TextResources.sameValue(ActionRouter.fixedPow2(16), this.cursor))
            {
                final int dd = TextResources.shiftLeftBy(v, 16);
                final int t = ActionRouter.fixedMul(this.cursor, 16, dd);
                final int cc = TextResources.encode(ActionRouter.fixedAdd(seed, t));
                v = TextResources.fixedToInt(16, cc);
                seed = TextResources.mix(TextResources.shiftLeftBy(v, 16), cc);
            }

            // total accumulates the possibly rescaled deltas and is passed on as the current time.
            total += v;

            notifyItems(total, v);
        }

        // Removals made during notification only set entries to null. Compacting happens here,
        // after the loop, so indices stay stable while iterating.
        flush();
    }

    public final void clearFlag()
    {
        cleared = false;
    }

    public void add(GameEventListener i)
    {
        if (!contains(i))
            ActionRouter.add(i, items);
    }

    /**
     * Removes the listener from the list so that it is no longer notified.
     *
     * @param i item to be removed
     */
    public void remove(GameEventListener i)
    {
        final int index = ActionRouter.indexOf(i, items);

        if (index >= 0)
        {
            // The slot is set to null rather than removed, so it is safe to call during
            // notifyItems.
            TextResources.setAt(null, index, items);
            pending = true;
        }
    }

    public final boolean contains(GameEventListener i)
    {
        return ActionRouter.indexOf(i, items) >= 0;
    }

    public final boolean isReady()
    {
        return cleared || TextResources.sameValue(ActionRouter.fixedZero(), cursor);
    }

    public void flush()
    {
        if (pending)
        {
            Vector ts_   = items;

            while (true)
            {
                final int index = ActionRouter.indexOf((GameEventListener) null, ts_);
                if (index == -1)
                    break;

                // Move the last entry into the empty slot and drop the last slot
                TextResources.setAt(ActionRouter.entryAt(TextResources.size(ts_) - 1, ts_), index, ts_);
                TextResources.removeAt(TextResources.size(ts_) - 1, ts_);
            }

            pending = false;
        }
    }

    public void notifyItems(int time, int dt)
    {
        final int t = TextResources.size(items);

        // Listeners added during the loop are still visited, but they receive a delta of 0,
        // because t records the size before the loop.
        for (int i = 0; i < TextResources.size(items); i++)
        {
            final GameEventListener s = ActionRouter.entryAt(i, items);
            if (s != null)
                s.onEvent(time, i>=t ? 0 : dt);
        }
    }

    public final void reset()
    {
        total = 0;
        cleared = true;
    }

    public void loadFrom(SaveReader db)
    {
        total = db.readIntValue();
        cleared = db.readFlag();
        cursor   = db.readNumber();
        TextResources.readListeners(db, items);
        pending = false;
    }
}
