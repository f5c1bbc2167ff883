/**
 * Holds one map whose meaning depends on mode: mode 1 answers from TextResources and ActionRouter
 * state rather than data, mode 3 also carries a best and a worst category, and other modes read
 * everything from the byte table in data.
 */
public final class MapData {
    /**
     * Stored as a byte, so an int mode outside -128 to 127 wraps. It also decides what loadFrom
     * and saveTo move: mode 3 the two categories, mode 1 the shared TextResources.currentMode, and
     * any other mode nothing.
     */
    public byte mode;
    public int bestCategory;
    public int worstCategory;
    /**
     * Read little-endian. Header shorts sit at bytes 2 (entry count) and 4, 6, 8, 10 (left, top,
     * right, bottom), with a per-entry offset table from byte 16. Each entry holds a state short
     * at +0, a group short at +2, a kind byte at +4, an attribute byte at +5 and a count byte at
     * +6. That many successor shorts follow from +7, then further shorts read by getNeighborIndex.
     * Both constructors leave it null.
     */
    public byte[] data;

    /**
     * Writes global into the static TextResources.currentMode, so the value changes for every map
     * and every reader of that field, not just this instance.
     */
    public MapData(int global, int mode) {
        this.mode = (byte) mode;
        setGlobal(global);
    }

    /**
     * Categories are passed in field order, best first and then worst.
     */
    public MapData(int bestCategory, int worstCategory, int mode) {
        this.mode = (byte) mode;
        setCategories(bestCategory, worstCategory);
    }

    private static short fetchStaticShort() {
        return ActionRouter.homeField();
    }

    private static short unitValue() {
        return 1;
    }

    /**
     * Mode-1 successor of a packed state code. It decodes the code into type, param and index,
     * moves one of them according to dir, and re-encodes index and param with
     * ActionRouter.fieldIndex. The type is never passed back in directly.
     */
    private short nextState(short state, int dir) {
        short next;
        // State 0 has nothing to decode, so the successor comes from dir alone: dir 0 gives 1, and
        // dir 2 gives 11.
        if (state == 0) {
            next = (short) (dir * 5 + 1);
        } else {
            int type = TextResources.stateType(state);
            int param = TextResources.stateParam(state);
            int index = TextResources.stateIndex(state);
            // For type 1, dirs 0 and 1 move index around its wrap-around range in opposite
            // directions, and any other dir lowers param by one.
            if (type == 1) {
                if (dir == 0) {
                    index = TextResources.wrapStep(index, 1);
                } else if (dir == 1) {
                    index = TextResources.wrapStep(index, -1);
                } else {
                    param--;
                }
            } else if (type != 2 && (type != 0 || param != 6)) {
                if (dir == 0) {
                    param++;
                } else if (param == 1) {
                    param = 0;
                    index = 0;
                } else {
                    param--;
                }
            } else if (dir == 0) {
                index = TextResources.wrapStep(index, 1);
            } else {
                index = TextResources.wrapStep(index, -1);
            }
            next = ActionRouter.fieldIndex(index, param);
        }
        return next;
    }

    /**
     * Non-mode-1 successor: the dir-th short after the entry's seven fixed bytes. For an entry at
     * offset 40 and dir 2, that is the short at byte 51.
     */
    private short computeCellState(short offset, int dir) {
        return readShortAt(computeEntryOffset(offset, dir));
    }

    private int stateAtCell(short idx) {
        return readStateAt(idx);
    }

    private int readWordAt10() {
        return readShortAt(10);
    }

    /**
     * Mode-1 value for getIndex, computed by TextResources.boardY from the state's index and param
     * rather than read from data.
     */
    private static int computeIndex(short state) {
        return TextResources.boardY(TextResources.stateIndex(state), TextResources.stateParam(state));
    }

    private static int defaultSize() {
        return TextResources.packBits(0, 16);
    }

    private static boolean isNotTypeTwo(short n) {
        return TextResources.stateType(n) != 2;
    }

    private static boolean isDefaultKnown() {
        return TextResources.defaultKnownFlag();
    }

    private void writeState(ByteStream2 stream) {
        writeStateData(stream);
    }

    /**
     * Loads the shared global from the stream, only when the stream's flag is set.
     */
    private static void readGlobal(ByteStream2 s) {
        if (s.flag) {
            TextResources.currentMode = s.readInt();
        }
    }

    /**
     * The best and the worst category are one unsigned byte each, so only 0 to 255 survive a save
     * and load round trip.
     */
    private void readCategories(ByteStream2 s) {
        if (s.flag) {
            bestCategory = s.readByteValue() & 0xFF;
            worstCategory = s.readByteValue() & 0xFF;
        }
    }

    private boolean checkKnownState(short offset) {
        return isKnownState(offset);
    }

    private static int zeroValue() {
        return 0;
    }

    private static int oneValue() {
        return 1;
    }

    private static int getGlobalAt() {
        return TextResources.currentMode;
    }

    /**
     * Classifies the entry's resolved kind with TextResources.kindClass. Class 2 has two slots,
     * and prev picks slot 0 or 1. Class 0 yields -1. Any other class uses slot 0, but only when
     * prev equals TextResources.getFlagValue(); otherwise it yields -1.
     */
    private short findNeighbor(short offset, boolean prev) {
        int n2 = TextResources.kindClass(getKind(offset));
        short n;
        if (n2 == 2) {
            int n3;
            if (prev) {
                n3 = 0;
            } else {
                n3 = 1;
            }
            n = neighborAt(offset, n3);
        } else if (n2 == 0) {
            n = -1;
        } else if (TextResources.getFlagValue() == prev) {
            n = neighborAt(offset, 0);
        } else {
            n = -1;
        }
        return n;
    }

    private short currentGoal() {
        return resolveGoal();
    }

    private static int defaultLimit() {
        return 73;
    }

    private int readWordAt2() {
        return readShortAt(2);
    }

    private void clearData() {
        data = null;
        data = null;
    }

    /**
     * Depends on the shared currentMode. When it is 0, only state type 1 qualifies; for any other
     * value, types 0, 1 and 3 qualify.
     */
    private static boolean isWedgeType(short state) {
        int cState = TextResources.stateType(state);
        boolean ret = false;
        if (TextResources.currentMode == 0) {
            if (cState == 1) {
                ret = true;
            }
        } else if (cState == 0 || cState == 1 || cState == 3) {
            ret = true;
        }
        return ret;
    }

    private static boolean alwaysFalse() {
        return false;
    }

    private int getLimitValue(short idx) {
        return getLimit(idx);
    }

    private int readWordAt8() {
        return readShortAt(8);
    }

    /**
     * The offset table starts at byte 16 with one short per entry, so entry 3's offset is read
     * from bytes 22 and 23.
     */
    private int slotOffset(short idx) {
        return readShortAt(16 + idx * 2);
    }

    private int getAttr(short idx) {
        return getAttrValue(idx);
    }

    private int groupAt(short idx) {
        return readGroupAt(idx);
    }

    private int readWordAt6() {
        return readShortAt(6);
    }

    /**
     * Position just after the successor list, which starts at +7 and holds getLevel(idx) shorts.
     * An entry at 40 with level 2 ends at 51.
     */
    private int endOffset(short idx) {
        return computeEntryOffset(idx, getLevel(idx));
    }

    private int readKindByte(short idx) {
        return readByteAt(getOffset(idx) + 4);
    }

    private int getDefaultSizeValue() {
        return getDefaultSize();
    }

    private static void setGlobal(int g) {
        TextResources.currentMode = g;
    }

    private void readAll(ByteStream2 s) {
        readStateData(s);
    }

    /**
     * The value 6 marks a category as unset, so a map given a best or worst category of 6 is
     * treated as having none.
     */
    private boolean isWorstCategorySet() {
        return worstCategory != 6;
    }

    private static boolean isTypeTwo(short n) {
        return TextResources.stateType(n) == 2;
    }

    private static boolean hasFeature() {
        return TextResources.defaultOpenFlag();
    }

    private boolean isBestCategorySet() {
        return bestCategory != 6;
    }

    private int countItems() {
        return getDefaultCount();
    }

    /**
     * Reads the index-th short after the successor list. Entries whose kind class is -1 have one
     * extra byte there, which is skipped first. For example, entry at 40, level 2, class -1 and
     * index 1 gives the end 51, then 52, then the short at 54.
     */
    private short lookupNext(short offset, int index) {
        int charOffset = getEndOffset(offset);
        if (TextResources.kindClass(getKind(offset)) == -1) {
            ++charOffset;
        }
        return readShortAt(charOffset + index * 2);
    }

    private short readGroupField(short n) {
        return readShortAt(getOffset(n) + 2);
    }

    /**
     * Must mirror readGlobal: one int, read back only when the stream's flag is set.
     */
    private static void writeGlobal(ByteStream2 stream) {
        stream.writeInt(TextResources.currentMode);
        stream.setFlag(true);
    }

    /**
     * Must mirror readCategories: the best then the worst category, one byte each, so values above
     * 255 are truncated.
     */
    private void writeCategories(ByteStream2 stream) {
        stream.writeByteValue(bestCategory);
        stream.writeByteValue(worstCategory);
        stream.setFlag(true);
    }

    /**
     * Kinds 2 and 8 are forced when an entry's attribute refers to the worst (7) or best (8)
     * category and that category is still 6.
     */
    private int resolveKind(short idx) {
        int kind = kindByte(idx);
        int type = attrAt(idx);
        if (type == 7 && !hasWorstCategory()) {
            kind = 2;
        } else if (type == 8 && !hasBestCategory()) {
            kind = 8;
        }
        return kind;
    }

    private int readWordAt4() {
        return readShortAt(4);
    }

    private short readStateField(short idx) {
        return readShortAt(getOffset(idx));
    }

    /**
     * Byte position of the index-th successor short: entry offset 40 and index 2 give 51.
     */
    private int entryOffset(short idx, int index) {
        return getOffset(idx) + 7 + index * 2;
    }

    /**
     * Attribute 7 means the worst category, 8 the best, and 6 a random category.
     */
    private int resolveByIndex(int index) {
        int index2;
        if (index == 7) {
            index2 = getWorstCategory();
        } else if (index == 8) {
            index2 = getBestCategory();
        } else {
            index2 = mapSpecial(index);
        }
        return index2;
    }

    /**
     * Only 6 is replaced, by whatever TextResources.randomCategory returns on that call; every
     * other value passes through unchanged.
     */
    private static int mapSpecial(int index) {
        int index2 = index;
        if (index2 == 6) {
            index2 = TextResources.randomCategory();
        }
        return index2;
    }

    private short readShortAt(int n) {
        return readShortAtIndex(n);
    }

    private byte getAttrValue(short idx) {
        return getAttrByte(idx);
    }

    public final int getIndex(short idx) {
        return indexAt(idx);
    }

    private byte readByteAt(int n) {
        return readByteAtIndex(n);
    }

    /**
     * Mode 1 derives the value from the state code with TextResources.boardX. Other modes return
     * packBits(0, 16) and never read data for it.
     */
    private int getLimit(short offset) {
        if (mode != 1) {
            return getDefaultWidth();
        }
        return getCellScore(offset);
    }

    private int resolveIndex(short idx) {
        if (mode != 1) {
            return defaultSize();
        }
        return computeIndex(idx);
    }

    public final int getRawIndex(short idx) {
        return getLimitValue(idx);
    }

    private int getOffset(short idx) {
        return slotOffset(idx);
    }

    private int getEndOffset(short idx) {
        return endOffset(idx);
    }

    private short readGroupAt(short idx) {
        return readGroupField(idx);
    }

    private short readStateAt(short idx) {
        return readStateField(idx);
    }

    private int computeEntryOffset(short idx, int index) {
        return entryOffset(idx, index);
    }

    public final void loadFrom(ByteStream2 stream) {
        readAll(stream);
    }

    public final void saveTo(ByteStream2 stream) {
        writeState(stream);
    }

    public final boolean isValidAt(short i) {
        return isValidCell(i);
    }

    public final short getNeighborIndex(short slotIndex, boolean useAlt) {
        return findNeighbor(slotIndex, useAlt);
    }

    private short neighborAt(short offset, int index) {
        return lookupNext(offset, index);
    }

    public final int getStateAt(short i) {
        return stateAtCell(i);
    }

    public final int getGroup(short i) {
        return groupAt(i);
    }

    /**
     * These four bounds are read from the data header whatever the mode is.
     */
    public final int getLeft() {
        return readWordAt4();
    }

    public final int getTop() {
        return readWordAt6();
    }

    public final int getRight() {
        return readWordAt8();
    }

    public final int getBottom() {
        return readWordAt10();
    }

    public final int getBestCategory() {
        return bestCategory;
    }

    private boolean hasBestCategory() {
        return isBestCategorySet();
    }

    public final int getWorstCategory() {
        return worstCategory;
    }

    private boolean hasWorstCategory() {
        return isWorstCategorySet();
    }

    public final boolean hasSpecialCell() {
        return hasSpecialKind();
    }

    /**
     * Mode 3 resolves 7 and 8 to the stored categories before the 6 check. Other modes only apply
     * the 6 rule, so 7 and 8 come back unchanged.
     */
    private int getCellValue(int index) {
        int cell = index;
        if (mode != 3) {
            cell = mapSpecial(cell);
        } else {
            cell = resolveByIndex(cell);
        }
        return cell;
    }

    private int kindByte(short idx) {
        return readKindByte(idx);
    }

    private int attrAt(short idx) {
        return getAttr(idx);
    }

    public final int getItemCount() {
        return countItems();
    }

    public final int getSizeValue() {
        return getDefaultSizeValue();
    }

    public final short getGoal() {
        return currentGoal();
    }

    public final boolean isWedgeSquare(short offset) {
        return isFlagSet(offset);
    }

    public final boolean isAtState(short idx) {
        return checkKnownState(idx);
    }

    public final boolean isOpen(short idx) {
        return isMarkedAt(idx);
    }

    public final int getLevel(short idx) {
        return getOrderedLevel(idx);
    }

    public final short getNextState(short offset, int dir) {
        return stepState(offset, dir);
    }

    public final int getCategoryAt(short idx) {
        return categoryAt(idx);
    }

    public final int getStateCode(short idx) {
        return stateCodeAt(idx);
    }

    public final int getKind(short idx) {
        return resolveKind(idx);
    }

    public final int getGlobal() {
        return getGlobalAt();
    }

    private short resolveGoal() {
        if (mode != 1) {
            return unitValue();
        }
        return fetchStaticShort();
    }

    /**
     * Table maps report one item and mode-1 maps report zero.
     */
    private int getDefaultCount() {
        if (mode != 1) {
            return oneValue();
        }
        return zeroValue();
    }

    /**
     * Entry count used by contains, hasSpecialKind and the renderer's index ranges. It is the
     * header short at byte 2 for table maps and a fixed 73 for mode 1.
     */
    private int getDefaultSize() {
        if (mode != 1) {
            return readWordAt2();
        }
        return defaultLimit();
    }

    /**
     * In mode 1, a state is known unless its type is 2. Other modes defer to a single
     * TextResources flag that ignores the offset.
     */
    private boolean isKnownState(short offset) {
        if (mode != 1) {
            return isDefaultKnown();
        }
        return isNotTypeTwo(offset);
    }

    /**
     * Mode 1 takes a 3-bit value from TextResources.squareCategories. Other modes use the
     * attribute byte with 7 and 8 replaced by the stored worst and best categories.
     */
    private int resolveStateCode(short idx) {
        if (mode != 1) {
            return getDimension(idx);
        }
        return getLevelBits(idx);
    }

    private boolean isCellOpenLocal(short n) {
        if (mode != 1) {
            return alwaysFalse();
        }
        return isWedgeType(n);
    }

    /**
     * Length of the successor list. Table maps read the count byte at +6; mode 1 asks
     * ActionRouter.exitsFor about the state type.
     */
    private int getCellCount(short i) {
        if (mode != 1) {
            return readLevelByte(i);
        }
        return getBaseLevel(i);
    }

    private short getCellState(short offset, int dir) {
        if (mode != 1) {
            return computeCellState(offset, dir);
        }
        return nextState(offset, dir);
    }

    private boolean isMarked(short n) {
        if (mode != 1) {
            return hasFeature();
        }
        return isTypeTwo(n);
    }

    /**
     * Must be paired with writeStateData for the same mode. Modes other than 1 and 3 read nothing,
     * and the byte table itself is never part of this stream.
     */
    private void readStateData(ByteStream2 stream) {
        switch (mode) {
            case 3: {
                readCategories(stream);
                break;
            }
            case 1: {
                readGlobal(stream);
                break;
            }
        }
    }

    private void writeStateData(ByteStream2 stream) {
        switch (mode) {
            case 3: {
                writeCategories(stream);
                break;
            }
            case 1: {
                writeGlobal(stream);
                break;
            }
        }
    }

    /**
     * Scans every entry from last to first without stopping early; any attribute 7 or 8 makes the
     * result true. With a size of 0 the loop never runs and the result is false.
     */
    private boolean hasSpecialKind() {
        boolean found = false;
        for (short i = (short) (getSizeValue() - 1); i >= 0; i--) {
            int type = attrAt(i);
            if (type == 7 || type == 8) {
                found = true;
            }
        }
        return found;
    }

    private boolean isFlagSet(short n) {
        return isCellOpenLocal(n);
    }

    // Little-endian 16-bit value.
    private short readShortAtIndex(int n) {
        return (short) ((data[n] & 0xff) | (data[n + 1] & 0xff) << 8);
    }

    private boolean isMarkedAt(short idx) {
        return isMarked(idx);
    }

    private int stateCodeAt(short idx) {
        return resolveStateCode(idx);
    }

    private static int getBaseLevel(short offset) {
        return ActionRouter.exitsFor(TextResources.stateType(offset));
    }

    private int readLevelByte(short idx) {
        return readByteAt(getOffset(idx) + 6);
    }

    private byte getAttrByte(short idx) {
        return readByteAt(getOffset(idx) + 5);
    }

    private int indexAt(short idx) {
        return resolveIndex(idx);
    }

    private byte readByteAtIndex(int n) {
        return data[n];
    }

    private void setCategories(int bestCategory, int worstCategory) {
        clearData();
        this.bestCategory = bestCategory;
        this.worstCategory = worstCategory;
    }

    private short stepState(short offset, int dir) {
        return getCellState(offset, dir);
    }

    /**
     * Uses the resolved kind, so the forced kinds 2 and 8 are what TextResources.isValidKind sees.
     */
    private boolean isValidCell(short idx) {
        return TextResources.isValidKind(getKind(idx));
    }

    private static int getCellScore(short state) {
        return TextResources.boardX(TextResources.stateIndex(state), TextResources.stateParam(state));
    }

    private static int getDefaultWidth() {
        return TextResources.packBits(0, 16);
    }

    private int getOrderedLevel(short n) {
        return getCellCount(n);
    }

    private int categoryAt(short idx) {
        return getCellValue(getStateCode(idx));
    }

    // Three bits per entry, ten entries per table word.
    private static int getLevelBits(short offset) {
        // For example, entry 23 reads table word 2 and shifts it right by 9, keeping bits 9 to 11.
        return TextResources.squareCategories[offset / 10] >> offset % 10 * 3 & 7;
    }

    /**
     * The 7 and 8 substitution here applies in every non-mode-1 mode, not only mode 3.
     */
    private int getDimension(short idx) {
        int value = attrAt(idx);
        if (value == 7) {
            value = worstCategory;
        } else if (value == 8) {
            value = bestCategory;
        }
        return value;
    }

    /**
     * Kind of a square (3 move on, 4 pass, 6 finish, 8 choice, 9 half the answers); the standard
     * board has none.
     */
    public final int getKindCode(short idx) {
        // Mode 1 always reports 0. Table maps report the resolved kind, including the forced 2 and
        // 8.
        if (mode != 1) {
            return getKind(idx);
        }
        return 0;
    }

    /** A square from which a move-on square sends the player to a next square. */
    public final boolean isJunction(short idx) {
        // Mode-1 maps never report a junction. Table maps do when the lookup with prev set to true
        // finds a slot other than -1.
        return mode != 1 && getNeighborIndex(idx, true) != -1;
    }

    /**
     * Valid indexes run from 0 to getSizeValue() - 1, so a mode-1 map accepts 0 to 72.
     */
    public final boolean contains(short idx) {
        return idx >= 0 && idx < getSizeValue();
    }
}
