/**
 * Element with visible, highlighted and selected states that reports each
 * state change as an event.
 */
public class Selectable extends Sprite {
    public boolean held, highlighted, itemVisible, autoRepeat;
    public byte type;

    /**
     * Same as {@link #updateFlags} with the last argument set to true.
     */
    public final void update(boolean on, boolean report) {
        updateFlags(on, report, true);
    }

  /**
   * Shows or hides this object. Hiding it also clears its selection
   * and its highlight.
   */
    public final void setVisible(boolean visible) {
        // Only a real change fires the event, so repeated calls stay silent.
        if (visible != itemVisible) {
            if (!visible) {
                // Selection and highlight are cleared before the visible state changes, as
                // setSelected ignores hidden objects.
                clearSelected();
                setActive(false);
            }
            itemVisible = visible;
            super.setVisible(visible);
            sendEvent(this, -126, (visible ? 1 : 0));
            // Focus is released after the event, so listeners still see the focused state.
            if (!itemVisible && hasFocus()) {
                releaseFocus();
            }
        }
    }

    /**
     * Ensures this object is not considered selected.
     *
     * @see #setSelected
     */
    public final void clearSelected() {
        if (held) {
            setHeld(false);
            sendEvent(this, -125, 3);
        }
    }

    /**
     * Sets whether this object is selected, if it is currently visible.
     *
     * @param val true to select it, false otherwise
     * @see #setVisible
     */
    public final void setSelected(boolean val) {
        // A hidden object cannot be selected or unselected here; use clearSelected for that.
        if (itemVisible && val != held) {
            setHeld(val);
            sendEvent(this, -125, val ? 1 : 0);
        }
    }

    /**
     * Stores the type id.
     *
     * @param value the new type id
     */
    public final void setType(int value) {
        this.type = (byte) value;
    }

    public final void updateFlags(boolean on, boolean report, boolean chosen) {
        // Hidden objects send no highlight or report events and keep their highlight.
        if (itemVisible) {
            if (on != highlighted) {
                highlighted = on;
                sendEvent(this, -127, (on ? 1 : 0));
            }
            if (on && report) {
                sendEvent(this, -124, (chosen ? 1 : 0));
            }
        }
    }

    public final void releasePress() {
        if (itemVisible && highlighted) {
            setSelected(false);
        }
    }

    public final void activate() {
        if (itemVisible) {
            update(true, true);
            setSelected(true);
        }
    }

    public final void deactivate() {
        clearSelected();
    }

    public final void setActive(boolean on) {
        update(on, false);
    }

    /**
     * Returns the target while visible and a target is set, else this object.
     */
    public final Widget getActiveItem() {
        if (itemVisible && target != null) {
            return target;
        }
        return this;
    }

    public final boolean handleEvent(Widget source, int id, int param) {
        // Commands -121 to -119 with parameter 5 set the selection: -121 clears it, the others set
        // it.
        if (id >= -121 && id <= -119 && param == 5) {
            setSelected(id != -121);
            return true;
        }
        switch (id) {
            case -117:
                releasePress();
                return true;
            case -116:
            case -115:
                activate();
                return true;
            case -114:
            case -113:
                deactivate();
                return true;
        }
        return super.handleEvent(source, id, param);
    }


    public final void onEvent(int time, int delta) {
        timer += delta;
        // Once the added time passes 150, a repeat event is sent and the count restarts.
        if (timer > 150) {
            sendEvent(this, -125, 2);
            timer = 0;
        }
    }


    public final void setHeld(boolean val) {
        held = val;
        if (autoRepeat) {
            if (val) {
                // Selecting starts the timer at -350, giving a longer delay before the first
                // repeat.
                timer = -350;
                register();
            } else {
                unregister();
            }
        }
    }


    public Selectable() {
        super();
        type = -1;
        focusable = false;
    }

    public final void load(SaveReader reader) {
        super.load(reader);
        target = ActionRouter.asWidget(reader.readObject((byte) 67, true, false));
        itemVisible = reader.readFlag();
        type = reader.readByte();
        tag = reader.readShort();
        autoRepeat = reader.readFlag();
    }

    public int timer;
    public short tag;
    public Widget target;
}
