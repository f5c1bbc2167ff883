/**
 * The question card of a match: the texts of the three answers plus the question at index 3.
 * order records which original answer sits in each of slots 0 to 2.
 */
public final class PaletteState {
    /**
     * Slot (0 to 2) holding the correct answer; shuffle moves it along with the text.
     */
    public int rightAnswer;
    public int chosenAnswer;
    public int count;
    public int category;
    public int questionId;
    public int secondary;
    public boolean enabled;
    public boolean locked;
    /**
     * order[i] is the original answer index now in slot i; it starts as 0, 1, 2.
     */
    public byte[] order = null;
    public TextBuffer[] texts = null;
    public boolean loaded;

    public PaletteState() {
        init();
        // Three answer buffers plus one for the question text.
        TextBuffer[] buffers = new TextBuffer[3 + 1];
        texts = buffers;
        for (int i = 0; i <= 3; i++) {
            buffers[i] = new TextBuffer(1);
        }
    }

    private void init() {
        rightAnswer = 0;
        // These defaults are also what reset() restores. The text buffers are untouched by it.
        category = 6;
        chosenAnswer = 5;
        count = 3;
        enabled = true;
        questionId = -1;
        secondary = -1;
        locked = false;
        loaded = false;
        order = new byte[3];
        for (byte i = 0; i < 3; i++) {
            order[i] = i;
        }
    }

    private TextBuffer textAt(int index) {
        return texts[index];
    }

    public final void reset() {
        init();
    }

    /**
     * Answer and question texts are not written; only the state fields and order.
     */
    public final void writeTo(ByteStream2 bytestream) {
        bytestream.writeInt(chosenAnswer);
        bytestream.writeInt(rightAnswer);
        bytestream.writeInt(count);
        bytestream.writeInt(category);
        bytestream.writeBool(enabled);
        bytestream.writeInt(questionId);
        bytestream.writeInt(secondary);
        bytestream.writeBool(locked);
        bytestream.writeBytes(order, 3);
        // Marks the stream so that readFrom accepts it.
        bytestream.setFlag(true);
    }

    public final void readFrom(ByteStream2 bytestream) {
        // Nothing is read unless the stream flag is set, leaving current values in place. Fields
        // come back in the order writeTo wrote them, so a change to one method needs the same
        // change in the other.
        if (bytestream.flag) {
            chosenAnswer = bytestream.readInt();
            rightAnswer = bytestream.readInt();
            count = bytestream.readInt();
            category = bytestream.readInt();
            enabled = bytestream.readBool();
            questionId = bytestream.readInt();
            secondary = bytestream.readInt();
            locked = bytestream.readBool();
            loaded = true;
            bytestream.readBytes(order, 3);
        }
    }

    public final void setAnswer(int index, TextBuffer text) {
        texts[index].assignFrom(text);
    }

    /**
     * Goes through temporary buffers so that no slot is overwritten before it has been copied.
     * Example: order 2, 0, 1 puts old answer 2 in slot 0, old 0 in slot 1 and old 1 in slot 2.
     */
    public final void applyOrder() {
        TextBuffer[] buffers = TextResources.tempBuffers(3);
        int i = 0;
        while (i < 3) {
            buffers[i].assignFrom(getAnswer(order[i]));
            i++;
        }
        i = 0;

        while (i < 3) {
            setAnswer(i, buffers[i]);
            i++;
        }
    }

    public final void shuffle() {
        TextBuffer[] texts = this.texts;
        byte[] order = this.order;
        int count = this.count;
        int right = this.rightAnswer;
        byte i = 0;

        TextBuffer text;
        byte entry;
        short swapWith;
        // swap each slot with a random one at or after it; right follows the right answer
        while (i < count) {
            swapWith = ActionRouter.randomRange(i, (short) (count - 1));
            if (swapWith != i) {
                text = texts[i];
                texts[i] = texts[swapWith];
                texts[swapWith] = text;
                entry = order[i];
                order[i] = order[swapWith];
                order[swapWith] = entry;
                // Example: with right at 0, swapping slots 0 and 2 moves right to 2; a later swap
                // of 1 and 2 moves it to 1.
                if (i == right) {
                    right = swapWith;
                }
                else if (swapWith == right) {
                    right = i;
                }
            }

            i = (byte) (i + 1);
        }

        this.rightAnswer = right;
    }

    /**
     * Restores the identity order without touching texts or rightAnswer.
     */
    public final void initOrder() {
        for (byte i = 0; i < 3; i++) {
            order[i] = i;
        }
    }

    public final void resetRightAnswer() {
        rightAnswer = 0;
    }

    public final void setSelection(int questionId, int secondary) {
        this.questionId = questionId;
        this.secondary = secondary;
    }

    public final TextBuffer getAnswer(int index) {
        return textAt(index);
    }

    public final TextBuffer getQuestionText() {
        return textAt(3);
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
