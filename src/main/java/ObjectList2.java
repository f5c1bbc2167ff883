import java.util.Vector;

public class ObjectList2 extends GameEventListener
{
    public Vector items;
    public boolean stopped;
    public boolean pending;
    public int total;
    public int rate = TextResources.encode(ActionRouter.fixedPow2(16));
    public int fraction = TextResources.encode(ActionRouter.fixedZero());

    public ObjectList2()
    {
        items = TextResources.newVector();
    }

    public final void setRate(int rate)
    {
        this.rate = ActionRouter.fixedShift(0, rate);
    }

    public final int getRate()
    {
        return TextResources.shiftLeft(0, this.rate);
    }

    public final void onEvent(int time, int delta)
    {
        if (!isStopped())
        {
            // When the rate is not the fixed default value (1.0), delta is rescaled by the rate,
            // with the fraction carried from the last call added. Each call also advances fraction,
            // so the same input can give different outputs.
            if (!TextResources.sameValue(ActionRouter.fixedPow2(16), this.rate))
            {
                final int fixedDelta = TextResources.shiftLeftBy(delta, 16);
                final int scaled = ActionRouter.fixedMul(this.rate, 16, fixedDelta);
                final int sum = TextResources.encode(ActionRouter.fixedAdd(fraction, scaled));
                delta = TextResources.fixedToInt(16, sum);
                fraction = TextResources.mix(TextResources.shiftLeftBy(delta, 16), sum);
            }

            // total accumulates the possibly rescaled deltas and is passed on as the current time.
            total += delta;

            notifyItems(total, delta);
        }

        // Removals made during notification only set entries to null. Compacting happens here,
        // after the loop, so indices stay stable while iterating.
        flush();
    }

    public final void start()
    {
        stopped = false;
    }

    public void add(GameEventListener listener)
    {
        if (!contains(listener))
            ActionRouter.add(listener, items);
    }

    /**
     * Removes the listener from the list so that it is no longer notified.
     *
     * @param listener item to be removed
     */
    public void remove(GameEventListener listener)
    {
        final int index = ActionRouter.indexOf(listener, items);

        if (index >= 0)
        {
            // The slot is set to null rather than removed, so it is safe to call during
            // notifyItems.
            TextResources.setAt(null, index, items);
            pending = true;
        }
    }

    public final boolean contains(GameEventListener listener)
    {
        return ActionRouter.indexOf(listener, items) >= 0;
    }

    public final boolean isStopped()
    {
        return stopped || TextResources.sameValue(ActionRouter.fixedZero(), rate);
    }

    public void flush()
    {
        if (pending)
        {
            Vector list   = items;

            while (true)
            {
                final int index = ActionRouter.indexOf(null, list);
                if (index == -1)
                    break;

                // Move the last entry into the empty slot and drop the last slot
                TextResources.setAt(ActionRouter.entryAt(TextResources.size(list) - 1, list), index, list);
                TextResources.removeAt(TextResources.size(list) - 1, list);
            }

            pending = false;
        }
    }

    public void notifyItems(int time, int dt)
    {
        final int count = TextResources.size(items);

        // Listeners added during the loop are still visited, but they receive a delta of 0,
        // because t records the size before the loop.
        for (int i = 0; i < TextResources.size(items); i++)
        {
            final GameEventListener listener = ActionRouter.entryAt(i, items);
            if (listener != null)
                listener.onEvent(time, i>=count ? 0 : dt);
        }
    }

    public final void reset()
    {
        total = 0;
        stopped = true;
    }

    public void loadFrom(SaveReader reader)
    {
        total = reader.readIntValue();
        stopped = reader.readFlag();
        rate   = reader.readNumber();
        TextResources.readListeners(reader, items);
        pending = false;
    }
}
