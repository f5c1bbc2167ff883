/**
 * Growable buffer that holds either zero-terminated 16-bit characters
 * (kind 1) or a list of ints (any other kind).
 */
public final class TextBuffer {
    /**
     * A value of 1 selects the chars representation; any other value selects ints, and capacity,
     * assignFrom and equals branch on it.
     */
    public byte kind;
    /**
     * Number of ints in use; the length of the chars is instead found from the terminator.
     */
    public int count;
    public int[] ints;
    /**
     * Smallest number of slots ensureIntCapacity adds when it has to grow; resetInts sets it to
     * 32.
     */
    public int growth;
    /**
     * size() comes from ActionRouter.terminatedLength, not from the array length, so the array may
     * hold spare slots after the terminator.
     */
    public short[] chars;

    /**
     * Int buffers compare by identity through Object.equals. Char buffers compare content with
     * another buffer whose kind passes ActionRouter.isAncestor with 1.
     */
    public final boolean equals(Object o) {
        if (kind != 1) {
            return super.equals(o);
        }
        return equalsObject(o);
    }

    private static int zero() {
        return 0;
    }

    private void replaceShorts(short[] src, int start, int len) {
        // Passing the buffer's own array returns at once and leaves the content as it is.
        if (chars == src) {
            return;
        }
        chars = null;
        // Allocates exactly len plus one slots, so the extra last slot holds the terminator.
        chars = new short[len + 1];
        TextResources.arrayCopy(chars, src, 0, start, len);
        chars[capacity() - 1] = 0;
    }

    /**
     * An index past the current size is ignored. Shifting starts at the terminator, so "abc" with
     * 'x' inserted at 1 moves 0, c and b right one place and becomes "axbc".
     */
    private void insertShort(int index, short value) {
        int n = size();
        if (index <= n) {
            growShorts(n + 1);
            for (int j = n + 1; j > index; j--) {
                chars[j] = chars[j - 1];
            }
            chars[index] = value;
        }
    }

    private void initShorts() {
        // Starts as an empty string: one slot holding only the terminator.
        copyShorts(new short[]{0}, 0, 0);
    }

    private void resetInts() {
        ints = null;
        growth = 32;
    }

    /**
     * Linear scan from from up to size; returns -1 when the value is not found or from is already
     * at or past the end.
     */
    private int indexOfShortFrom(short s, int from) {
        int n = size();
        for (; from < n; from++) {
            if (chars[from] == s) {
                return from;
            }
        }
        return -1;
    }

    private void ensureIntCapacity(int n) {
        int cap = capacity();
        if (cap >= n) {
            return;
        }
        // A shortfall smaller than growth is rounded up. With capacity 32 and growth 32, asking
        // for 33 gives 64, while asking for 100 gives exactly 100; only the count used entries are
        // copied.
        if (n - cap < growth) {
            n = cap + growth;
        }
        int[] grown = new int[n];
        for (int j = 0; j < count; j++) {
            grown[j] = ints[j];
        }
        ints = grown;
    }

    private void setSize(int n) {
        // Shrinking only lowers count. The dropped values stay in the array and reappear if count
        // grows again without a reallocation.
        ensureIntCap(n);
        count = n;
    }

    public TextBuffer(int kindValue) {
        kind = (byte) kindValue;
        if (kindValue != 1) {
            resetInts();
            return;
        }
        initShorts();
    }

    private void ensureShortCapacity(int n) {
        if (n + 1 > capacity()) {
            short[] old = chars;
            // Rounds n plus the terminator up past a multiple of 16, so n of 20 gives (21>>4)+1 =
            // 2 blocks, i.e. 32 slots.
            chars = new short[(((n + 1) >> 4) + 1) << 4];
            TextResources.copyInto(chars, old);
        }
    }

    private void setDecimalShort(short s) {
        setDecimal(s);
    }

    /**
     * Appends after the last used entry, growing as needed, and returns the index it wrote.
     */
    private int addInt(int value) {
        int index = count;
        int next = index + 1;
        ensureIntCap(next);
        ints[index] = value;
        count = next;
        return index;
    }

    private void setShortAt(int index, short value) {
        chars[index] = value;
    }

    private short shortAt(int index) {
        return chars[index];
    }

    private void removeValue(int value) {
        // Only the last occurrence is removed; an absent value changes nothing.
        int idx = lastIndexOf(value);
        if (idx >= 0) {
            removeAt(idx);
        }
    }

    private void shiftShorts(int dst, int gap) {
        // Copies from gap places further on, down to and including the zero terminator, which
        // closes the gap.
        do {
            chars[dst] = chars[dst + gap];
        } while (chars[dst++] != 0);
    }

    private void setDecimalInt(int n) {
        setDecimal(n);
    }

    private void writeDecimal(int n) {
        short[] buf = new short[16];
        int len = ActionRouter.formatInt(buf, n);
        // formatInt fills the buffer from the end and returns where the text starts.
        copyShorts(buf, len, 16 - len);
    }

    public void toLowerCase() {
        int n = size();
        for (int i = 0; i < n; i++) {
            short c = getShort(i);
            // Maps A–Z and the Latin-1 capitals 192–214 and 216–222 to lower case by adding 32, so
            // 196 becomes 228. Character 215 lies between the two ranges and is left alone.
            if (c >= 65 && c <= 90) {
                putShort(i, (short) (c - 65 + 97));
            } else if (c >= 192 && c <= 214) {
                putShort(i, (short) (c - 192 + 224));
            } else if (c >= 216 && c <= 222) {
                putShort(i, (short) (c - 216 + 248));
            }
        }
    }

    private void initInts(int cap, int growth) {
        ints = null;
        this.growth = growth;
        // A capacity of 0 leaves ints null. intCapacity reports that as 0, and the first pushInt
        // then allocates growth slots.
        if (cap != 0) {
            ints = new int[cap];
        }
    }

    /**
     * Trims space, tab, LF and CR from both ends and replaces the content only if something was
     * trimmed. "  ab " gives start 2 and end 3, so slice(2, 2) yields "ab"; an all-blank string
     * ends with start equal to n and becomes empty.
     */
    private void trimWhitespace() {
        int n = size();
        int start = 0;
        int end = n - 1;
        for (; start < n; start++) {
            short c = getShort(start);
            if (c != 32 && c != 9 && c != 10 && c != 13) {
                break;
            }
        }
        for (; end > start; end--) {
            short c = getShort(end);
            if (c != 32 && c != 9 && c != 10 && c != 13) {
                break;
            }
        }
        if (start > 0 || end < n - 1) {
            assignFrom(slice(start, end - start + 1));
        }
    }

    private boolean isEmptyChars() {
        if (chars[0] == 0) {
            return true;
        }
        return false;
    }

    private void removeIntAt(int i) {
        // Indices outside 0 to count-1 are ignored. Otherwise the later entries move down one
        // slot.
        if (i >= 0 && i < count) {
            if (count > 0) {
                count--;
            }
            for (; i < count; i++) {
                ints[i] = ints[i + 1];
            }
            return;
        }
    }

    private int intAt(int i) {
        return ints[i];
    }

    public final int indexOfShort(short s, int from) {
        return indexOfShortFrom(s, from);
    }

    private void setShorts(short[] ss) {
        copyShorts(ss, 0, ActionRouter.terminatedLength(ss));
    }

    private void clearInts() {
        count = 0;
    }

    private int indexOfFirst(short s) {
        return indexOfShort(s, 0);
    }

    private int usedCount() {
        // zeroValue is always 0, so this equals count.
        return intCount() - zeroValue();
    }

    private int shortLength() {
        return ActionRouter.terminatedLength(chars);
    }

    public final void insertAt(int i, short s) {
        insertShort(i, s);
    }

    private void growShorts(int n) {
        ensureShortCapacity(n);
    }

    private void copyShorts(short[] ss, int start, int len) {
        replaceShorts(ss, start, len);
    }

    /**
     * Searches from the last used entry down and returns -1 when no entry matches.
     */
    private int findIntFromEnd(int value) {
        int idx;
        for (idx = count - 1; idx >= 0 && ints[idx] != value; idx--) {
        }
        return idx;
    }

    private void setInt(int value, int index) {
        ints[index] = value;
    }

    /**
     * Reads a short length and then that many shorts, replacing chars wholesale; count and ints
     * are untouched.
     */
    private void loadShorts(SaveReader reader) {
        short n = reader.readShort();
        chars = null;
        chars = reader.readShorts(n);
    }

    private boolean equalsObject(Object o) {
        if (o instanceof TextBuffer && ActionRouter.isAncestor(((TextBuffer) o).kind, (byte) 1)) {
            return isEqualTo((TextBuffer) o);
        }
        return false;
    }

    /**
     * Includes the terminator and any spare slots, not just the text length.
     */
    private int shortCapacity() {
        return chars.length;
    }

    private int intCapacity() {
        if (ints == null) {
            return 0;
        }
        return ints.length;
    }

    private void setDecimalByte(byte value) {
        setDecimal(value);
    }

    /**
     * Like the other numeric constructors, writes the number's decimal text into chars whatever
     * kindValue is given.
     */
    public TextBuffer(short s, int kindValue) {
        kind = (byte) kindValue;
        setDecimalShort(s);
    }

    private void putShort(int i, short s) {
        setShortAt(i, s);
    }

    public final short getShort(int i) {
        return shortAt(i);
    }

    public final void shiftTail(int at, int gap) {
        shiftShorts(at, gap);
    }

    public TextBuffer(int value, int kindValue) {
        kind = (byte) kindValue;
        setDecimalInt(value);
    }

    private void setDecimal(int n) {
        writeDecimal(n);
    }

    public final void normalizeCase() {
        toLowerCase();
    }

    public final void trim() {
        trimWhitespace();
    }

    public final boolean isEmptyString() {
        return isEmptyChars();
    }

    public TextBuffer(short[] ss, int kindValue) {
        kind = (byte) kindValue;
        setShorts(ss);
    }

    public final int find(short s) {
        return indexOfFirst(s);
    }

    public final int size() {
        return shortLength();
    }

    public TextBuffer(byte value, int kindValue) {
        kind = (byte) kindValue;
        setDecimalByte(value);
    }

    public final int capacity() {
        if (kind != 1) {
            return intCapacity();
        }
        return shortCapacity();
    }

    public final TextBuffer append(String s) {
        return appendChars(s);
    }

    private TextBuffer appendShorts(short[] ss) {
        return appendArray(ss);
    }

    public final boolean isEqualTo(TextBuffer text) {
        return contentEquals(text);
    }

    public final TextBuffer withAppended(TextBuffer text) {
        return copyWithAppended(text);
    }

    public final TextBuffer assignFrom(TextBuffer text) {
        // Int buffers copy capacity, growth and entries; char buffers copy the text up to its
        // terminator.
        if (kind != 1) {
            return copyFields(text);
        }
        return assignAll(text);
    }

    /**
     * Builds an appended copy and assigns it back. append instead grows the array in place.
     */
    public final TextBuffer appendText(String s) {
        return appendCharsViaCopy(s);
    }

    public final TextBuffer slice(int start, int len) {
        return subText(start, len);
    }

    public final void replaceRange(int start, TextBuffer text, int len) {
        copyRange(start, text, len);
    }

    public final TextBuffer concatenate(TextBuffer text) {
        return appendBuffer(text);
    }

    private TextBuffer appendCopy(short[] ss) {
        return copyAndAppend(ss);
    }

    private TextBuffer copyWithAppended(TextBuffer text) {
        return appendCopy(text.chars);
    }

    private TextBuffer copyFields(TextBuffer text) {
        count = 0;
        growth = text.growth;
        ints = null;
        // A source capacity of 0 leaves ints null. count is rebuilt by copying each used entry.
        if (text.capacity() > 0) {
            ints = new int[text.capacity()];
        }
        for (int i = 0; i < text.intCount(); i++) {
            ints[i] = text.getInt(i);
            count++;
        }
        return this;
    }

    private TextBuffer assignAll(TextBuffer text) {
        copyShorts(text.chars, 0, text.size());
        return this;
    }

    private TextBuffer(TextBuffer text, int start, int len, int kindValue) {
        kind = (byte) kindValue;
        copyRangeFrom(text, start, len);
    }

    /**
     * Compares lengths first and then each char before the terminator, so spare capacity never
     * affects the result.
     */
    private boolean contentEquals(TextBuffer text) {
        int n = size();
        if (text.size() != n) {
            return false;
        }
        short[] other = text.chars;
        for (int i = 0; i < n; i++) {
            if (chars[i] != other[i]) {
                return false;
            }
        }
        return true;
    }

    private TextBuffer appendArray(short[] ss) {
        // Appending the buffer's own array returns it unchanged, so concatenate with itself does
        // not double the text.
        if (chars == ss) {
            return this;
        }
        int n = size();
        int len = ActionRouter.terminatedLength(ss);
        growShorts(n + len);
        // Copies len plus one shorts, so the source's terminator lands right after the appended
        // text.
        TextResources.arrayCopy(chars, ss, n, 0, len + 1);
        return this;
    }

    public final void clear() {
        // Resets only count, so it empties an int list and leaves the chars unchanged.
        clearInts();
    }

    private TextBuffer appendChars(String s) {
        appendArray(TextResources.toShorts(s));
        return this;
    }

    private TextBuffer appendCharsViaCopy(String s) {
        assignFrom(appendCopy(TextResources.toShorts(s)));
        return this;
    }

    private TextBuffer subText(int start, int len) {
        int n = size();
        // A start at or past the end gives an empty buffer. A negative or too long len is clipped
        // to the rest, so "hello" sliced from 1 with length 10 gives "ello".
        if (start >= n) {
            return new TextBuffer(1);
        }
        int rest = n - start;
        if (len < 0 || len > rest) {
            len = rest;
        }
        return new TextBuffer(this, start, len, 1);
    }

    /**
     * Replaces len chars at start with the whole of text. "abcdef" with start 1, text "XY" and len
     * 3 writes X and Y, then shiftTail(3, 1) closes the gap to give "aXYef". A longer text
     * overwrites len chars and inserts the rest one at a time.
     */
    private void copyRange(int start, TextBuffer text, int len) {
        int n = text.size();
        if (n < len) {
            for (int j = 0; j < n; j++) {
                putShort(start + j, text.getShort(j));
            }
            shiftTail(start + n, len - n);
            return;
        }
        for (int j = 0; j < len; j++) {
            putShort(start + j, text.getShort(j));
        }
        for (int j = len; j < n; j++) {
            insertAt(start + j, text.getShort(j));
        }
    }

    public final void removeAt(int i) {
        removeIntAt(i);
    }

    private void ensureIntCap(int n) {
        ensureIntCapacity(n);
    }

    public final void resize(int n) {
        setSize(n);
    }

    private TextBuffer appendBuffer(TextBuffer text) {
        return appendShorts(text.chars);
    }

    private TextBuffer copyAndAppend(short[] ss) {
        // The copy is built from this buffer's chars, so the receiver itself is left unchanged.
        TextBuffer copy = new TextBuffer(chars, 1);
        copy.appendShorts(ss);
        return copy;
    }

    private void copyIntList(TextBuffer text) {
        ints = null;
        growth = 32;
        assignFrom(text);
    }

    private void copyAllShorts(TextBuffer text) {
        copyShorts(text.chars, 0, text.size());
    }

    private void copyRangeFrom(TextBuffer text, int start, int len) {
        copyShorts(text.chars, start, len);
    }

    public TextBuffer(int size, int growth, int kindValue) {
        kind = (byte) kindValue;
        initInts(size, growth);
    }

    public TextBuffer(TextBuffer text, int kindValue) {
        kind = (byte) kindValue;
        if (kindValue != 1) {
            copyIntList(text);
            return;
        }
        copyAllShorts(text);
    }

    private int zeroValue() {
        return zero();
    }

    private int intCount() {
        return count;
    }

    public final int lastIndexOf(int value) {
        return findIntFromEnd(value);
    }

    public final int getCount() {
        return usedCount();
    }

    public final int getInt(int i) {
        return intAt(i);
    }

    public final void setIntAt(int value, int index) {
        setInt(value, index);
    }

    public final int pushInt(int value) {
        return addInt(value);
    }

    public final void removeInt(int value) {
        removeValue(value);
    }

    /**
     * Loads only the chars; the int fields keep their values.
     */
    public final void load(SaveReader reader) {
        loadShorts(reader);
    }
}
