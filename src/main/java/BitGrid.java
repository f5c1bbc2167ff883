/**
 * Keeps one value per cell in a working buffer, plus a second buffer holding the values as of the
 * last flush, while subclasses supply the corner, middle and per-cell geometry. The edit calls
 * (setCell, updateCell, setCellRange and setAll) change only the working buffer. flushChanges then
 * copies any differences into the snapshot and invalidates the display. Events 102 to 104 go
 * through applyMode, which either rewrites cells from the current match's sequences and flushes,
 * or writes state back into the Sprite3.
 */
public abstract class BitGrid extends Sprite {

    public TextBuffer values;   // current cell values
    public TextBuffer snapshot; // cell values as of the last flush

    public BitGrid() {
        values = new TextBuffer(2);
        snapshot = new TextBuffer(2);

        // Both buffers take the size of the current match's container field, so
        // ActionRouter.match() must already return a match when a grid is built. Valid cell
        // indexes run from 0 to that size minus one.
        int containerSize = ActionRouter.match().getContainerField().getSizeValue();
        values.resize(containerSize);
        snapshot.resize(containerSize);
    }

    public abstract int topLeftCorner();

    public abstract int topRightCorner();

    public abstract int bottomLeftCorner();

    public abstract int bottomRightCorner();

    public abstract int middlePoint();

    public abstract int cellPosition(short cell);

    public abstract int cellSize(short cell);

    public abstract int cellCenter(short cell);

    // Copies changed values into the snapshot; every change requests a redraw
    public final void flushChanges() {
        TextBuffer currentValues = this.values;
        TextBuffer stateSnapshot = this.snapshot;

        // Walks the snapshot from its last slot down to 0, so only as many cells are compared as
        // the snapshot reports through getCount.
        for (int i = stateSnapshot.getCount() - 1; i >= 0; i--) {
            int position = currentValues.getInt(i);
            if (position != stateSnapshot.getInt(i)) {
                // markDirty runs once for each differing cell, so three changed cells invalidate
                // the display three times.
                markDirty();
                // setIntAt takes the value first and the index second, the same order setCell
                // uses.
                stateSnapshot.setIntAt(position, i);
            }
        }
    }

    public final int getTopLeft() {
        return topLeftCorner();
    }

    public final int getTopRight() {
        return topRightCorner();
    }

    public final int getBottomLeft() {
        return bottomLeftCorner();
    }

    public final int getBottomRight() {
        return bottomRightCorner();
    }

    public final int getMiddle() {
        return middlePoint();
    }

    // A set cell stores 0xFF, a cleared one 0
    public final void setCell(short col, boolean state) {
        TextBuffer grid = values;
        int bitIdx = state ? 0xFF : 0x0;

        grid.setIntAt(bitIdx, col);
    }

    public final void updateCell(short col, boolean newState) {
        boolean currentState = isCellSet(col);
        if (currentState == newState)
            return;  // no change needed

        // Execution reaches this line only when the two states differ, so finalState always equals
        // newState: a false newState means currentState was true, and !true is false.
        boolean finalState = newState ? true : !currentState;
        setCell(col, finalState);
    }

    public final void setCellRange(short start, short end, boolean state) {
        // Walks from end down to start, both inclusive, and does nothing when start is greater
        // than end. Because every cell goes through updateCell, cells already in the wanted state
        // are left untouched.
        for (int col = end; col >= start; col--) {
            updateCell((short) col, state);
        }
    }

    public final void setAll(boolean state) {
        // With getCount of 0, lastCell is -1 and the range is empty.
        int lastCell = values.getCount() - 1;
        setCellRange((short) 0, (short) lastCell, state);
    }

    //-------------------------------------------------------------------------
    // Check if a cell is set (non-zero)
    //-------------------------------------------------------------------------
    public final boolean isCellSet(short col) {
        return valueAt(col) != 0;
    }

    public abstract short readCell(int point);

    public final int getCellPosition(short col) {
        return cellPosition(col);
    }

    public final int getCellSize(short col) {
        return cellSize(col);
    }

    public final int getCellCenter(short col) {
        return cellCenter(col);
    }

    public static void markDirty() {
        TextResources.getDisplay().invalidate();
    }

    // Modes: 0 = count for every layer, 1 = single layer flag, other = span in the selected layer
    public final void applyMode(int action, boolean writeFlag, Sprite3 text) {
        BattleState states = ActionRouter.match();
        TextBuffer[] paths = states.getSequences();
        int selected = states.getSelectedIndex();
        int pathCount = states.getPathCount();

        // Clearing first means that, in write mode, every cell the chosen mode does not fill ends
        // up cleared.
        if (writeFlag)
            setAll(false);

        if (action == 0) {
            applyCount(writeFlag, text, paths, pathCount);
        } else if (action == 1) {
            applySecond(writeFlag, text, paths, pathCount, selected);
        } else {
            applyFirst(writeFlag, text, paths, pathCount, selected);
        }

        // Only write mode flushes. Read mode fills the Sprite3 and leaves both buffers unchanged.
        if (writeFlag) {
            flushChanges();
        }
    }

    public void draw(Sprite2 graphics) {
        super.draw(graphics);
    }

    // Events 102-104 select the apply mode
    public void onChange(int event, boolean mode, Sprite3 data) {
        // Event 102 maps to mode 0 (applyCount), 103 to mode 1 (applySecond) and 104 to mode 2
        // (applyFirst). Any other event goes to the parent handler.
        if (event >= 102 && event <= 104)
            applyMode(event - 102, mode, data);
        else
            super.onChange(event, mode, data);
    }

    //-------------------------------------------------------------------------
    // Read the cell value from the grid
    //-------------------------------------------------------------------------
    public final short valueAt(short col) {
        // The value is narrowed to short, so the 0xFF that setCell stores reads back as 255.
        return (short) values.getInt(col);
    }

    public final void fillSpan(TextBuffer path, int spanLength, boolean fillState) {
        int cellCount = ActionRouter.fieldCount(path);
        // Worked example with cellCount 4: spanLength 3 gives start 0 and end 3, so it fills 0 to
        // 2. spanLength 5 gives start 1 and end 4, so it fills 1 to 3 when fillState is true, and
        // 1 to 2 when false because end drops to 3. spanLength 8 or more returns without filling,
        // and 0 gives the empty range 0 to -1.
        if (spanLength >= cellCount * 2)
            return;

        int start = 0;
        int end = spanLength;

        if (end >= cellCount) {
            start = end - cellCount;
            end = cellCount;
        }
        if (!fillState && end >= cellCount)
            end--;

        fillRange(path, start, end - 1);
    }

    public final void fillAll(TextBuffer[] paths, int total, boolean newState) {
        for (int i = total - 1; i >= 0; i--) {
            fillLayer(paths[i], newState);
        }
    }

    public final void fillLayer(TextBuffer path, boolean newState) {
        short index = TextResources.squareOf(path);
        updateCell(index, newState);
    }

    public final void fillRange(TextBuffer path, int start, int end) {
        for (int i = start; i <= end; i++) {
            // fillRange only ever sets cells; it never clears them.
            short index = TextResources.squareAt(i, path);
            updateCell(index, true);
        }
    }

    public final void applyFirst(boolean apply, Sprite3 text, TextBuffer[] paths, int total, int selected) {
        if (apply) {
            int anchor = text.getValue();
            fillAll(paths, total, true);
            // The span uses fillState false, so once the anchor reaches the path's cell count, the
            // span stops one cell short of the end.
            fillSpan(paths[selected], anchor, false);
        } else {
            // Read mode reports -1 instead of reading any cells.
            text.setValue(-1);
        }
    }

    public final void applySecond(boolean apply, Sprite3 text, TextBuffer[] paths, int total, int selected) {
        TextBuffer target = paths[selected];
        if (apply) {
            boolean state = text.getFlag();
            fillAll(paths, total, true);
            fillLayer(target, state);
        } else {
            // Read mode reports whether the selected path's square is currently set.
            text.setFlag(isCellSet(TextResources.squareOf(target)));
        }
    }

    public final void applyCount(boolean apply, Sprite3 text, TextBuffer[] paths, int total) {
        if (apply) {
            int length = text.getValue();
            for (int i = 0; i < total; i++) {
                // Every path gets the same span length, each measured against its own cell count.
                fillSpan(paths[i], length, true);
            }
        } else {
            text.setValue(-1);
        }
    }
}
