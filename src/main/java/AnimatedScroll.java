/**
 * Scrolls an attached sprite along one axis in timed steps until an end offset, then rewinds it.
 * attach measures the sprite's content range against its view size, moves the sprite to the range
 * start, computes end and registers for events. onEvent spends elapsed time and moves by one step
 * per elapsed interval. At end it detaches and reattaches the same sprite to scroll it back. With
 * the repeat bit set, the sprite must be a ProgressBar, whose copy is shown so the content wraps
 * with a gap.
 */
public final class AnimatedScroll extends GameEventListener
{
    public short position;
    public Sprite target;
    public int remaining;
    public int flags;
    public int delay;
    public short end;
    public int interval;

    public final void onEvent(int time, int dt)
    {
        // Nothing moves until the countdown set by attach, or by the reset below, has run out.
        remaining -= dt;
        if (remaining > 0)
        {
            return;
        }
        Sprite t = target;
        // At the end, attach(null) scrolls the sprite back by -position and unregisters it, and
        // attach(t) registers it again with remaining set to delay; a repeating scroll waits one
        // interval instead.
        if (position == end)
        {
            attach(null);
            attach(t);
            if (isRepeating())
            {
                remaining = interval;
            }
            return;
        }
        // remaining is zero or negative here, so steps is negative and grows by one per elapsed
        // interval: remaining -25 with interval 10 gives -25/10 - 1 = -3 steps and leaves
        // remaining at 5.
        int steps = remaining / interval - 1;
        remaining -= steps * interval;
        // end lies below position, so a step that would reach or pass it is clamped to end -
        // position, and a one-shot scroll then waits delay before rewinding.
        if (position + steps <= end)
        {
            steps = end - position;
            if (isRepeating())
            {
                remaining = 0;
            }
            else
            {
                remaining += delay;
            }
        }
        TextResources.scrollBy(t, getDirection(), (short) steps);
        position += steps;
    }

    // Bit 0 holds the direction, bit 1 the repeat flag, the bits above the gap between the copies.
    public final void configure(int dir, int repeat, int interval, int delay, int gap)
    {
        this.interval = interval;
        this.delay = delay;
        // With the bit layout above, dir 1, repeat 1 and gap 5 pack to 23.
        flags = dir | repeat << 1 | gap << 2;
        target = null;
        position = 0;
    }

    public final int getDirection()
    {
        return TextResources.toAxis(flags & 1);
    }

    private boolean isRepeating()
    {
        return getRepeatBit() == 1;
    }

    public final void attach(Sprite s)
    {
        int dir = getDirection();
        boolean repeating = isRepeating();
        if (target != null)
        {
            TextResources.scrollBy(target, dir, (short) -position);
            position = 0;
            unregister();
            if (repeating)
            {
                ProgressBar oldBar = (ProgressBar) target;
                oldBar.setHorizontal(false);
                oldBar.setVertical(false);
                oldBar.hideCopy();
            }
        }
        if (repeating && s != null)
        {
            ProgressBar newBar = (ProgressBar) s;
            newBar.setHorizontal(false);
            newBar.setVertical(false);
        }
        target = s;
        if (s == null)
        {
            return;
        }
        // Example: range 0..100 with a 40-wide view gives position 0 and end -60 for a one-shot
        // scroll, leaving the last 40 units in view; repeating with gap 20 gives end -120.
        int range = TextResources.getRange(s, dir);
        short start = ActionRouter.highShort(range);
        int total = TextResources.lowShort(range) - start;
        short viewSpan = TextResources.getViewSize(s, dir);
        if (total <= viewSpan)
        {
            return;
        }
        if (repeating)
        {
            ProgressBar bar = (ProgressBar) s;
            boolean horizontal = dir == 0;
            bar.setHorizontal(horizontal);
            bar.setVertical(!horizontal);
            bar.showCopy();
        }
        TextResources.scrollBy(s, dir, (short) -start);
        position = (short) -start;
        int visible = -start - total;
        int computedEnd;
        if (repeating)
        {
            int gap = getGapAsShort();
            computedEnd = visible - gap;
        } else
        {
            computedEnd = visible + viewSpan;
        }
        end = (short) computedEnd;
        remaining = delay;
        register();
    }

    private int getRepeatBit()
    {
        return (flags >> 1 & 1);
    }

    private int getGap()
    {
        return (flags >> 2 & 0x1FFFFFFF);
    }

    private short getGapAsShort()
    {
        return (short) getGap();
    }
}
