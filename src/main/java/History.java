/**
 * The question history of a profile: for each of the six categories, which questions of that
 * category's pack were already asked, so that a question comes back only after all the others of
 * its category. It also loads the packs: category c's questions are archive entry 59 + c, whose
 * value 0 is the question count n and whose values 1 + 4q .. 4 + 4q are question q's text, its
 * right answer and its two wrong answers.
 */
public final class History {
    public byte kind;
    public int[][] asked;
    public SaveReader[] packs;

    public History(int kind) {
        this.kind = (byte) kind;
        // Six categories, each with its own asked bits and a pack that is opened on first use.
        asked = new int[6][];
        packs = new SaveReader[6];
        clear();
    }

    public final void clear() {
        for (int c = 0; c < 6; c++) {
            // Empty arrays, not null: draw grows them to the pack's size on first use.
            asked[c] = new int[0];
        }
    }

    public final History getTrack() {
        return this;
    }

    public final History getRecorder() {
        return this;
    }

    public final void write(ByteStream2 out) {
        for (int c = 0; c < 6; c++) {
            // Each category is written as its length, then its ints; read expects the same order.
            out.writeInt(asked[c].length);
            out.writeInts(asked[c], asked[c].length);
        }
        // The flag tells read that the six arrays follow.
        out.setFlag(true);
    }

    public final void read(ByteStream2 in) {
        // Without the flag, the history in memory is kept as it is.
        if (in.flag) {
            for (int c = 0; c < 6; c++) {
                asked[c] = new int[in.readInt()];
                in.readInts(asked[c], asked[c].length);
            }
        }
    }

    /**
     * Opens the pack of a category; the question id is drawn or restored by record.
     */
    public final void load(int category, int id) {
        pack(category);
    }

    public final boolean isLoaded(int category) {
        return packs[category] != null;
    }

    /**
     * True once a question of the category can be drawn.
     */
    public final boolean contains(int category) {
        return pack(category) != null;
    }

    /**
     * Puts a question of the category into the selection, the right answer at 0 before the
     * shuffle: a restored selection keeps its question, a new one gets a question not asked yet.
     */
    public final void record(PaletteState selection, int category) {
        SaveReader pack = pack(category);
        int n = pack.getInt(0);
        int id = selection.questionId;
        // A restored id outside 0..n-1 is replaced by a fresh draw.
        if (!selection.loaded || id < 0 || id >= n) {
            id = draw(category, n);
        }
        for (int i = 0; i < 3; i++) {
            // Values 2, 3 and 4 of question id become answers 0 to 2, with the right answer at 0;
            // for id 5 these are values 22, 23 and 24.
            selection.setAnswer(i, TextResources.toText(pack.getValueAt(2 + 4 * id + i)));
        }
        // Text slot 3 takes the question itself, value 1 + 4 * id (21 for id 5).
        selection.texts[3].assignFrom(TextResources.toText(pack.getValueAt(1 + 4 * id)));
        selection.category = category;
        selection.setSelection(id, category);
        // A restored selection applies its saved answer order again; a new one gets a fresh order
        // and right answer.
        if (selection.loaded) {
            selection.applyOrder();
        } else {
            selection.initOrder();
            selection.resetRightAnswer();
        }
    }

    private SaveReader pack(int category) {
        if (packs[category] == null) {
            // The key is the entry number times 8193: category 0 opens 59 * 8193 = 483387.
            packs[category] = TextResources.openResource((59 + category) * 8193);
        }
        return packs[category];
    }

    /**
     * A random question of the category not asked yet; once all were asked the category starts
     * over.
     */
    private int draw(int category, int n) {
        int[] bits = asked[category];
        // One bit per question in 32-bit words: 70 questions need (70 + 31) >> 5 = 3 words.
        // Growing keeps the old bits.
        if (bits.length < (n + 31) >> 5) {
            int[] grown = new int[(n + 31) >> 5];
            System.arraycopy(bits, 0, grown, 0, bits.length);
            bits = grown;
            asked[category] = bits;
        }
        int free = 0;
        for (int q = 0; q < n; q++) {
            if ((bits[q >> 5] & 1 << (q & 31)) == 0) {
                free++;
            }
        }
        // Once every question was asked, the bits are cleared and the category starts over.
        if (free == 0) {
            for (int i = 0; i < bits.length; i++) {
                bits[i] = 0;
            }
            free = n;
        }
        int pick = TextResources.randomInt(0, free - 1);
        int q = 0;
        for (; q < n; q++) {
            // pick counts down over the questions not asked yet; the one where it reaches 0 is
            // chosen.
            if ((bits[q >> 5] & 1 << (q & 31)) == 0 && pick-- == 0) {
                break;
            }
        }
        // The drawn question is marked at once, so it comes back only after all the others.
        bits[q >> 5] |= 1 << (q & 31);
        return q;
    }

    /** The number of questions of a category. */
    public final int count(int category) {
        return pack(category).getInt(0);
    }
}
