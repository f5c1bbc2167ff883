/**
 * Keeps an ordered set of widgets that sit inside a host sprite and scrolls them by moving the
 * host's offset. load reads the arrows, the host, the layout flags, count, capacity and the items
 * from the stream, then aligns the scroll. alignScroll either centres short content or puts the
 * first item at the host's edge, then refreshes arrow visibility from how far the first and last
 * selectable items lie from the host's view. handleEvent turns arrow presses and directional keys
 * into stepSelection calls, which scroll the host to the next item outside the view and report the
 * change with event -104. The scrolling flag, set by directional keys, stops arrow presses from
 * also stepping.
 */
public class ScrollableItemList extends Sprite {
    public Sprite host;
    public Widget[] items;
    public int capacity;
    public int count;
    public boolean vertical;
    public boolean centered;
    public Selectable forwardArrow;
    public Selectable backArrow;
    /**
     * Set false by key -121 and true by -120 or -119 while arrows exist; while true, arrow presses
     * with action 1 or 2 do not step.
     */
    public boolean scrolling;

    public ScrollableItemList() {
        vertical = true;
    }

    /**
     * Scans from the end for the last shown item whose parent host contains. If none qualifies
     * it falls back to the last live item, or to slot 0 when count is 0, which may be null.
     */
    public final Widget lastSelectable() {
        for (int i = count - 1; i >= 0; i--) {
            if (items[i].shown && host.contains(items[i].parent))
                return items[i];
        }
        return items[count > 0 ? count - 1 : 0];
    }

    /**
     * Scans from the start for the first shown item whose parent host contains. If none
     * qualifies it returns items[0], even when count is 0.
     */
    public final Widget firstSelectable() {
        for (int i = 0; i < count; i++) {
            if (items[i].shown && host.contains(items[i].parent))
                return items[i];
        }
        return items[0];
    }

    /**
     * Any nonzero value highlights both arrows. Only forwardArrow is checked for null, so both
     * arrows must be set together.
     */
    public final void setArrowsActive(int value) {
        if (forwardArrow != null) {
            boolean on = value != 0;
            forwardArrow.setActive(on);
            backArrow.setActive(on);
        }
    }

    public final void setItem(int index, Widget widget) {
        items[index] = widget;
    }

    public final Widget getItem(int index) {
        return items[index];
    }

    /**
     * vertical selects height and not width here; alignScroll compares against the host on the
     * same axis.
     */
    public final short getTotalSize() {
        return vertical ? getTotalHeight() : getTotalWidth();
    }

    public final Widget[] createItemArray() {
        return new Widget[capacity];
    }

    public boolean handleEvent(Widget widget, int key, int action) {
        if (key == -107) {
            alignScroll();
            return true;
        }

        // The action value is passed on as the arrows' highlight, and the event still goes up the
        // chain.
        if (key == -128) {
            setArrowsActive(action);
            return false;
        }

        boolean isForward;
        boolean isBack;

        if (key == -125) {
            isForward = forwardArrow != null && forwardArrow.contains(widget);
            isBack = backArrow != null && backArrow.contains(widget);

            // Actions 0 or 3 on either arrow report -104 with 1; actions 1 or 2 step toward that
            // arrow's direction.
            if ((action == 0 || action == 3) && (isForward || isBack)) {
                sendEvent(this, -104, 1);
            }
            else if ((action == 1 || action == 2) && !scrolling) {
                if (isForward) {
                    stepSelection(1);
                }
                else if (isBack) {
                    stepSelection(-1);
                }
            }
        }
        else if (key == -121 || key == -120 || key == -119) {
            // A vertical list reacts to actions 1 and 2, a horizontal one to 3 and 4; -1 steps
            // back and 1 steps forward. Any other action goes to handleCustomKey.
            int step = 0;
            if (vertical) {
                if (action == 1) {
                    step = -1;
                }
                else if (action == 2) {
                    step = 1;
                }
            }
            else {
                if (action == 3) {
                    step = -1;
                }
                else if (action == 4) {
                    step = 1;
                }
            }

            if (step != 0) {
                // An empty list consumes the key without doing anything.
                if (count <= 0) return true;

                if (forwardArrow != null) {
                    Selectable chosen = (step == 1) ? forwardArrow : backArrow;
                    // The arrow in the step's direction is selected for -120 and -119 and
                    // unselected for -121.
                    scrolling = (key != -121);
                    chosen.setSelected(scrolling);
                }
                else if (-121 == key) {
                    sendEvent(this, -104, 1);
                }

                // Of the three keys, only -119 moves the selection.
                if (key == -119) {
                    stepSelection(step);
                }
                return true;
            }
            else if (handleCustomKey(key, action)) {
                return true;
            }
        }

        return super.handleEvent(widget, key, action);
    }

    /**
     * Both arrows become visible when either end item is off its place on either axis; with no
     * items both are hidden.
     */
    public final void updateArrows() {
        if (forwardArrow != null) {
            boolean enabled = false;

            if (count > 0) {
                short[] offset = ActionRouter.newPair();

                // arrows are needed unless both end items sit exactly in place
                host.computeOffset(offset, firstSelectable(), false);
                enabled = (ActionRouter.firstShort(offset) != 0)
                        | (ActionRouter.secondShort(offset) != 0);

                host.computeOffset(offset, lastSelectable(), true);
                enabled = enabled
                        | (ActionRouter.firstShort(offset) != 0)
                        | (ActionRouter.secondShort(offset) != 0);
            }

            forwardArrow.setVisible(enabled);
            backArrow.setVisible(enabled);
        }
    }

    public boolean handleCustomKey(int key, int action) {
        return false;
    }

    public final void refresh() {
        updateArrows();

        // Runs after updateArrows and may hide one arrow again: back stays only if the first item
        // lies before the view, forward only if the last lies after it.
        updateScrollArrows();
    }

    public void updateScrollArrows() {
        // With no items this is skipped, so the hidden state from updateArrows stands.
        if (forwardArrow != null && count > 0) {
            short[] offset = ActionRouter.newPair();

            host.computeOffset(offset, firstSelectable(), false);
            backArrow.setVisible(ActionRouter.secondShort(offset) < 0);

            host.computeOffset(offset, lastSelectable(), true);
            forwardArrow.setVisible(ActionRouter.secondShort(offset) > 0);
        }
    }

    public void stepSelection(int direction) {
        moveSelection(direction, true);
    }

    /**
     * Picks the first item ahead in the direction that lies outside the view on the active axis
     * and is shown. A Slider scrolls host by one line instead of being attached. commit is not
     * read here.
     */
    public void moveSelection(int direction, boolean commit) {
        int found = -1;
        short[] offset = ActionRouter.newPair();
        Widget[] list = items;

        // Forward scans from the start using offsets toward the far edge; backward scans from the
        // end using the near edge.
        if (direction == 1) {
            for (int i = 0; i < count; i++) {
                host.computeOffset(offset, list[i], true);
                if (((vertical && ActionRouter.secondShort(offset) > 0) ||
                        (!vertical && ActionRouter.firstShort(offset) > 0))
                        && list[i].shown) {
                    found = i;
                    break;
                }
            }
        }
        else {
            for (int i = count - 1; i >= 0; i--) {
                host.computeOffset(offset, list[i], false);
                if (((vertical && ActionRouter.secondShort(offset) < 0) ||
                        (!vertical && ActionRouter.firstShort(offset) < 0))
                        && list[i].shown) {
                    found = i;
                    break;
                }
            }
        }

        if (found >= 0) {
            if (list[found] instanceof Slider) {
                // Example: direction -1 and line height 12 translate the host by (0, -12); the
                // move is always on the y axis.
                short length = (short)(direction *
                        ((Slider)list[found]).getLineHeight());
                host.translate((short)0, length);
            }
            else {
                host.scrollIntoView(list[found], (direction == 1));
            }
            // Only runs when an item was found; otherwise neither the arrows nor listeners are
            // touched.
            updateScrollArrows();

            sendEvent(this, -104, 0);
        }
    }

    public final void setCapacity(int newCapacity) {
        capacity = newCapacity;

        Widget[] newItems = createItemArray();

        // Example: count 5 and new capacity 3 copies items 0 to 2; a larger capacity copies all 5
        // and leaves the rest null.
        int oldCount = (capacity < count) ? capacity : count;
        for (int i = 0; i < oldCount; i++) {
            newItems[i] = items[i];
        }

        items = newItems;
    }

    public final short getTotalWidth() {
        Widget last = lastSelectable();

        short lastOffset = last.x;
        short firstOffset = firstSelectable().x;

        // Span from the first item's left edge to the last item's right edge. Example: first x 10,
        // last x 90 with width 30 gives 110.
        return (short)(last.width + lastOffset - firstOffset);
    }

    public final short getTotalHeight() {
        Widget last = lastSelectable();

        short lastTop = last.y;
        short firstTop = firstSelectable().y;

        return (short)(last.height + lastTop - firstTop);
    }

    public void load(SaveReader stream) {
        super.load(stream);

        // The reads must follow the stream layout: two arrows, host, two flags, count, capacity,
        // then count items.
        forwardArrow = ActionRouter.asItem(
                stream.readObject((byte)97, true, false));
        backArrow = ActionRouter.asItem(
                stream.readObject((byte)97, true, false));
        host = TextResources.toSprite(stream.readObject((byte)68, true, false));
        // The key focus of an item goes to the list, which hands it to the focused item.
        host.focusable = false;

        vertical = stream.readFlag();
        centered = stream.readFlag();
        count = stream.readIntValue();
        capacity = stream.readIntValue();

        // Sized by capacity; only the first count slots are filled.
        items = createItemArray();
        for (int i = 0; i < count; i++) {
            Widget item = ActionRouter.asWidget(
                    stream.readObject((byte)67, true, false));
            setItem(i, item);
        }

        if (SaveReader.alwaysTrue()) {
            alignScroll();
        }
    }

    public final void alignScroll() {
        if (count > 0) {
            Widget firstItem = firstSelectable();
            Widget lastItem = lastSelectable();
            Sprite container = host;

            boolean overflows = vertical
                    ? getTotalHeight() > container.height
                    : getTotalWidth() > container.width;

            short offX = container.offsetX;
            short offY = container.offsetY;

            if (centered && !overflows) {
                if (vertical) {
                    // Example: host height 200, first y 0, last y 100 with height 40 leaves 60
                    // free, so offY is -30 and the items sit in the middle.
                    int clientArea = container.height + firstItem.y -
                            lastItem.y - lastItem.height;
                    offY = (short)(firstItem.y - clientArea / 2);
                }
                else {
                    int clientArea = container.width + firstItem.x -
                            lastItem.x - lastItem.width;
                    offX = (short)(firstItem.x - clientArea / 2);
                }
            }
            else {
                // Overflowing or non-centred content puts the first item at the host's top or left
                // edge; the other axis keeps its offset.
                if (vertical) {
                    offY = firstItem.y;
                }
                else {
                    offX = firstItem.x;
                }
            }

            container.setOffset(offX, offY);
        }
        // Arrows are refreshed even when the list is empty.
        refresh();
    }

    /**
     * Laying a list out aligns its scroll to the items.
     */
    public void layout() {
        alignScroll();
    }
}
