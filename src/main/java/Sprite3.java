/**
 * Holds two four-value frames in values: 0..3 is the base frame and 4..7 the offset frame, while
 * 8..11 is scratch space for update. When relative is nonzero, readers add the offset frame to
 * the base.
 */
public abstract class Sprite3 extends GameEventListener {
    /**
     * The base frame is at 0..3, the offset frame at 4..7 and scratch at 8..11; every setter here
     * writes only the offset frame.
     */
    public int[] values;
    /**
     * Nonzero once update has done its extra refresh since the last attach, clearDirty or change
     * of relative.
     */
    public byte primed;
    public GameEventListener owner;
    /**
     * 1 makes readers add the offset frame to the base, and 0 makes them read the base alone.
     */
    public byte relative;
    /**
     * Passed with every owner.onChange call so the owner knows which property is meant.
     */
    public int property;

    public Sprite3() {
        values = new int[12];
        primed = 0;
    }

    public final void setOffset(short offX, short offY) {
        values[4] = offX;
        values[5] = offY;
    }

    public final void setBounds(short x, short y, short w, short h) {
        values[4] = x;
        values[5] = y;
        values[6] = w;
        values[7] = h;
    }

    public final void setFlag(boolean flag) {
        // Stored as 1 or 0 in the first offset entry. getFlag reads bit 0 of getValue, which also
        // adds the base when relative is set.
        values[4] = flag ? 1 : 0;
    }

    public final void setValue(int value) {
        values[4] = value;
    }

    public final void readValues(int[] out, int count) {
        for (int i = 0; i < count; i++) {
            out[i] = values[i];
            // With relative set, each output is base plus offset, e.g. values[0]=10 and
            // values[4]=3 give out[0]=13.
            if (this.relative != 0) {
                out[i] += values[4 + i];
            }
        }
    }

    public final void writeValues(int[] src, int count) {
        for (int i = 0; i < count; i++) {
            values[4 + i] = src[i];
        }
    }

    public final void attach(GameEventListener listener, int property) {
        this.owner = listener;
        this.property = property;
        // Clearing primed makes the next update refresh once more before it compares.
        this.primed = 0;
    }

    public final void attachTo(GameEventListener listener) {
        attach(listener, this.property);
    }

    public final void setAbsolute(boolean absolute) {
        // relative is the inverse of the argument: absolute=true stores 0 and false stores 1.
        boolean current = this.relative == 0;
        if (absolute != current) {
            this.relative = (byte) (absolute ? 0 : 1);
            this.primed = 0;
        }
    }

    public final void clearDirty() {
        this.primed = 0;
    }

    // Lets the owner refresh the values and notifies it again when they changed.
    public final void update() {
        if (owner == null) {
            return;
        }
        if (this.primed == 0) {
            refresh();
            this.primed = 1;
        }
        boolean changed = false;
        if (this.relative == 1) {
            // Saves the offset frame to scratch, because the refresh below may overwrite it.
            copyFrame(8, 4);
        }
        refresh();
        // In absolute mode, a change is any offset entry that differs from its base entry. In
        // relative mode, base 10, saved offset 3 and refreshed offset 13 count as unchanged.
        for (int i = 0; i < 4; i++) {
            int eff = values[i];
            if (this.relative == 1) {
                // Compares against base plus the saved offset of the same entry.
                eff += values[8 + i];
            }
            if (values[4 + i] != eff) {
                changed = true;
            }
        }
        if (this.relative == 1) {
            // Puts the saved offset frame back, so a relative refresh never leaves its writes in
            // 4..7.
            copyFrame(4, 8);
        }
        if (changed) {
            owner.onChange(property, true, this);
        }
    }

    /**
     * Asks the owner to write current values, passing false, while update's change notice passes
     * true; owner must be set.
     */
    public final void refresh() {
        owner.onChange(property, false, this);
    }

    public final void copyFrame(int dst, int src) {
        for (int i = 0; i < 4; i++) {
            values[dst + i] = values[src + i];
        }
    }

    public final void setColor(short[] color) {
        values[4] = ActionRouter.firstShort(color);
        values[5] = ActionRouter.secondShort(color);
        values[6] = ActionRouter.thirdShort(color);
    }

    public final short[] getColor() {
        int[] vals = values;
        short[] pt = ActionRouter.emptyTriple();
        if (this.relative != 0) {
            // Each channel is base plus offset cut to a byte, so 200 and 100 wrap to 44.
            ActionRouter.setFirstShort(TextResources.unsignedChannel((byte)(vals[0] + vals[4])), pt);
            ActionRouter.setSecond(TextResources.unsignedChannel((byte)(vals[1] + vals[5])), pt);
            TextResources.writeThird(TextResources.unsignedChannel((byte)(vals[2] + vals[6])), pt);
        } else {
            ActionRouter.setFirstShort(TextResources.unsignedChannel((byte)vals[0]), pt);
            ActionRouter.setSecond(TextResources.unsignedChannel((byte)vals[1]), pt);
            TextResources.writeThird(TextResources.unsignedChannel((byte)vals[2]), pt);
        }
        return pt;
    }

    public final short[] getBounds() {
        int[] vals = values;
        if (this.relative != 0) {
            // The sums are cut to short, so they wrap past 32767.
            return TextResources.makeRect((short)(vals[0] + vals[4]), (short)(vals[1] + vals[5]), (short)(vals[2] + vals[6]), (short)(vals[3] + vals[7]));
        }
        return TextResources.makeRect((short)vals[0], (short)vals[1], (short)vals[2], (short)vals[3]);
    }

    public final boolean getFlag() {
        // Only bit 0 counts, so a value of 2 reads as false.
        if ((getValue() & 1) != 0) {
            return true;
        }
        return false;
    }

    public abstract void onEvent(int time, int delta);

    public final short getShortLeft() {
        int[] vals = values;
        return (short)(this.relative != 0 ? vals[0] + vals[4] : vals[0]);
    }

    public final short getShortTop() {
        int[] vals = values;
        return (short)(this.relative != 0 ? vals[1] + vals[5] : vals[1]);
    }

    /**
     * setAbsolute runs after owner and property are set, and a change in relative clears primed.
     */
    public void load(SaveReader reader) {
        this.owner = ActionRouter.asEntry(reader.readObject((byte)0, true, false));
        this.property = reader.readIntValue();
        setAbsolute(reader.readFlag());
    }

    public final int getValue() {
        int[] vals = values;
        if (this.relative != 0) {
            return vals[0] + vals[4];
        }
        return vals[0];
    }
}
