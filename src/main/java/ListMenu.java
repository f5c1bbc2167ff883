/**
 * Menu of Selectable items with one focused index, -1 for none. The flags byte holds bit 1 for
 * skipping hidden items, bit 2 for wrapping at the ends and bit 4 for taking focus on a -124
 * event. moveSelection steps the focus and either just stores it or commits it through
 * applySelection. applySelection deactivates the old item, scrolls the new one into view, updates
 * its flags and the arrows, and records lastIndex. A -124 event from inside an item selects that
 * item and sends -104.
 */
public final class ListMenu extends ScrollableItemList
{
    public int focusIndex;
    /**
     * The last index that applySelection actually applied, which can differ from focusIndex after
     * a move that was not committed.
     */
    public int lastIndex;
    public byte flags;

    public final void setCount(int count)
    {
        this.count = count;
    }

    public final boolean handleEvent(Widget widget, int event, int arg)
    {
        if (-124 == event)
        {
            // Setting index to count ends the loop after the first item that contains the widget.
            for (int index = 0; index < count; index++)
            {
                if (getSelectable(index).contains(widget))
                {
                    selectIndex(index, keepFocus());
                    sendEvent(this, -104, arg);
                    index = count;
                }
            }

        }
        return super.handleEvent(widget, event, arg);
    }

    public final int getCount()
    {
        return count;
    }

    private boolean isWrapped()
    {
        if ((flags & 2) != 0)
        {
            return true;
        }
        return false;
    }

    private boolean skipHidden()
    {
        if ((flags & 1) != 0)
        {
            return true;
        }
        return false;
    }

    private boolean keepFocus()
    {
        if ((flags & 4) != 0)
        {
            return true;
        }
        return false;
    }

    public final void load(SaveReader reader)
    {
        super.load(reader);
        int initial = 0;
        if (SaveReader.alwaysTrue())
        {
            initial = reader.readIntValue();
        }
        else
        {
            focusIndex = reader.readIntValue();
        }
        flags = reader.readByte();
        // A negative stored index leaves the menu with nothing selected.
        if (SaveReader.alwaysTrue() && initial >= 0)
        {
            selectIndex(initial);
        }
    }

    /**
     * Without wrapping, an arrow shows only when a visible item lies beyond focus in that
     * direction; the scan stops once both ends are found.
     */
    public final void updateScrollArrows()
    {
        if (forwardArrow == null)
        {
            return;
        }
        if (!isWrapped())
        {
            int current = focusIndex;
            int last = count - 1;
            int lastVisible = -1;
            int firstVisible = -1;
            // Scans from both ends at once. The OR stays -1 while either index is still -1,
            // because -1 has every bit set, so the loop breaks only once both are found.
            for (int offset = 0; offset < count; offset++)
            {
                if (firstVisible == -1 && ((Selectable) items[offset]).itemVisible)
                {
                    firstVisible = offset;
                }
                if (lastVisible == -1 && ((Selectable) items[last - offset]).itemVisible)
                {
                    lastVisible = last - offset;
                }
                if ((firstVisible | lastVisible) != -1)
                {
                    break;
                }
            }

            forwardArrow.setVisible(current < lastVisible);
            backArrow.setVisible(current > firstVisible);
        }
        else
        {
            forwardArrow.setVisible(true);
            backArrow.setVisible(true);
        }
    }

    public final void moveSelection(int step, boolean commit)
    {
        int current = focusIndex;
        int next = current;
        int total = count;
        boolean wrapped = isWrapped();
        boolean skip = skipHidden();
        do
        {
            next += step;
            int prev = next;
            if (next < 0)
            {
                next = total - 1;
            }
            if (next >= total)
            {
                next = 0;
            }
            if (wrapped)
            {
                // A full circle back to the start ends the loop, so a menu whose items are all
                // hidden cannot loop forever.
                if (next == current)
                {
                    break;
                }
            }
            else if (next != prev)
            {
                next = prev - step;
                if (skip && !((Selectable) items[next]).itemVisible)
                {
                    // At an edge whose item is hidden, the focus stays where it was.
                    next = focusIndex;
                }
                break;
            }
        }
        while (skip && !((Selectable) items[next]).itemVisible);
        if (commit)
        {
            // A move that was not committed may have changed focusIndex without applying it;
            // restoring lastIndex makes applySelection deactivate the item that really was active.
            if (lastIndex != focusIndex)
            {
                focusIndex = lastIndex;
            }
            applySelection(next, true, true, false);
        }
        else
        {
            focusIndex = next;
        }
    }

    /**
     * Selects the first eligible item whose type matches; code -121 clears its selected mark, any
     * other code sets it.
     */
    public final boolean selectByType(int code, int type)
    {
        boolean skip = skipHidden();
        int index = 0;
        while (index < count) 
        {
            Selectable item = (Selectable) items[index];
            if (item.itemVisible || !skip)
            {
                if (type == item.type)
                {
                    applySelection(index, true, true, true);
                    item.setSelected(code != -121);
                    return true;
                }
            }
            index++;
        }
        return false;
    }

    private void applySelection(int index, boolean takeFocus, boolean report, boolean chosen)
    {
        int previous = focusIndex;
        focusIndex = index;
        // The range check skips the -1 start and any index past count.
        if (previous >= 0 && previous != index && previous < count)
        {
            ((Selectable) items[previous]).setActive(false);
        }
        Selectable item = (Selectable) items[index];
        host.scrollIntoView(item, false);
        item.updateFlags(true, report, chosen);
        updateScrollArrows();
        if (takeFocus)
        {
            item.focus();
        }
        lastIndex = focusIndex;
    }

    public final void selectIndex(int i)
    {
        selectIndex(i, false);
    }

    public final void selectIndex(int index, boolean takeFocus)
    {
        // Selecting by index sets the chosen mark but sends no report.
        applySelectionDefault(index, takeFocus, false);
    }

    public final void stepSelection(int step)
    {
        moveSelection(step, true);
    }

    public final void setWrapped(boolean wrapped)
    {
        if (wrapped)
        {
            flags |= 2;
        }
        else
        {
            flags &= ~2;
        }
    }

    public final Widget getActiveItem()
    {
        // With nothing focused, the menu itself is the active item.
        if (focusIndex == -1)
        {
            return this;
        }
        else
        {
            return getItem(focusIndex).getActiveItem();
        }
    }

    public final Selectable getSelectable(int i)
    {
        return (Selectable) super.getItem(i);
    }

    private void applySelectionDefault(int index, boolean takeFocus, boolean report)
    {
        applySelection(index, takeFocus, report, true);
    }

    public ListMenu()
    {
        focusIndex = -1;
        lastIndex = -1;
        flags = 1;
        vertical = false;
    }
}
