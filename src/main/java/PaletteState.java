/**
 * Holds three palettes plus a special fourth at index 3. order records which original palette sits
 * in each of slots 0 to 2.
 */
public final class PaletteState {
    public int cursor;
    public int primary;
    public int count;
    public int limit;
    public int selected;
    public int secondary;
    public boolean enabled;
    public boolean locked;
    public byte[] order = null;
    public TextBuffer[] palettes = null;
    public boolean loaded;

    public PaletteState() {
        init();
        TextBuffer[] paletteBuffers = new TextBuffer[3 + 1];
        palettes = paletteBuffers;
        for (int i = 0; i <= 3; i++) {
            paletteBuffers[i] = new TextBuffer(1);
        }
    }

    private void init() {
        cursor = 0;
        // These defaults are also what reset() restores. The palette buffers are untouched by it.
        limit = 6;
        primary = 5;
        count = 3;
        enabled = true;
        selected = -1;
        secondary = -1;
        locked = false;
        loaded = false;
        order = null;
        order = new byte[3];
        for (byte i = 0; i < 3; i++) {
            order[i] = i;
        }
    }

    private TextBuffer paletteAt(int index) {
        return palettes[index];
    }

    public final void reset() {
        init();
    }

    /**
     * The field order must match readFrom. Setting the flag marks the stream as holding data.
     */
    public final void writeTo(ByteStream2 bytestream) {
        bytestream.writeInt(primary);
        bytestream.writeInt(cursor);
        bytestream.writeInt(count);
        bytestream.writeInt(limit);
        bytestream.writeBool(enabled);
        bytestream.writeInt(selected);
        bytestream.writeInt(secondary);
        bytestream.writeBool(locked);
        bytestream.writeBytes(order, 3);
        bytestream.setFlag(true);
    }

    public final void readFrom(ByteStream2 bytestream) {
        // An unflagged stream leaves every field and loaded as they were.
        if (bytestream.flag) {
            primary = bytestream.readInt();
            cursor = bytestream.readInt();
            count = bytestream.readInt();
            limit = bytestream.readInt();
            enabled = bytestream.readBool();
            selected = bytestream.readInt();
            secondary = bytestream.readInt();
            locked = bytestream.readBool();
            loaded = true;
            bytestream.readBytes(order, 3);
        }
    }

    public final void setPalette(int index, TextBuffer pixels) {
        palettes[index].assignFrom(pixels);
    }

    public final void applyPalettes() {
        // The buffers are copied first so that the in-place reorder cannot overwrite a source
        // before it is read.
        TextBuffer[] buffers = TextResources.tempBuffers(3);
        int i = 0;
        while (i < 3) {
            buffers[i].assignFrom(getPalette(order[i]));
            i++;
        }
        i = 0;

        while (i < 3) {
            setPalette(0 + i, buffers[i]);
            i++;
        }
    }

    public final void shuffle() {
        TextBuffer[] palettes = this.palettes;
        byte[] order = this.order;
        int count = this.count;
        int cursor = this.cursor;
        byte i = 0;

        TextBuffer palette;
        byte entry;
        short swapWith;
        // swap each slot with a random one at or after it, keeping the cursor on the same palette
        while (i < count) {
            swapWith = ActionRouter.randomRange((short) i, (short) (count - 1));
            if (swapWith != i) {
                palette = palettes[i];
                palettes[i] = palettes[swapWith];
                palettes[swapWith] = palette;
                entry = order[i];
                order[i] = order[swapWith];
                order[swapWith] = entry;
                if (i == cursor) {
                    cursor = swapWith;
                }
                else if (swapWith == cursor) {
                    cursor = i;
                }
            }

            i = (byte) (i + 1);
        }

        this.cursor = cursor;
    }

    public final void initOrder() {
        for (byte i = 0; i < 3; i++) {
            order[i] = i;
        }
    }

    public final void resetCursor() {
        cursor = 0;
    }

    public final void setSelection(int selected, int secondary) {
        this.selected = selected;
        this.secondary = secondary;
    }

    public final TextBuffer getPalette(int index) {
        return paletteAt(index);
    }

    public final TextBuffer getSpecialPalette() {
        return paletteAt(3);
    }

    public boolean confirmed;
    public int type;
    public boolean used;

    /**
     * A question just drawn: its answers are shuffled and it can be answered.
     */
    public final void consume() {
        locked = false;
        shuffle();
    }
}
