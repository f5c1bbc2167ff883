/**
 * A soft key of a screen (BaseScreen.leftSoftKey, rightSoftKey): the Selectable button of the
 * layout (entries 1 and 2) and its label. Keys 5 and 6 press and release it.
 */
public final class SoftKey {
    public Selectable selectable;
    /** The child of the button that holds its label (a Slider). */
    public int labelIndex;

    public SoftKey(int labelIndex) {
        this.labelIndex = labelIndex;
    }

    public final void clear() {
        selectable = null;
    }

    /** Presses (true) or releases the button; the release runs its command. */
    public final void setPressed(boolean pressed) {
        // Every method here does nothing while no button is bound, as after clear().
        if (selectable != null) {
            selectable.setSelected(pressed);
        }
    }

    /** The command that the button runs. */
    public final void setCommand(int command) {
        if (selectable != null) {
            // The tag is a short, so the command must fit in 16 bits.
            selectable.tag = (short) command;
        }
    }

    public final void setLabel(TextBuffer label) {
        if (selectable != null) {
            ((Slider) selectable.childAt(labelIndex)).setText(label);
        }
    }

    public final void setHighlighted(boolean on) {
        if (selectable != null) {
            selectable.updateFlags(on, false, false);
        }
    }
}
