/**
 * Draws a 73-cell board whose per-cell highlight frames come from one animation and whose lit
 * cells are kept as BitGrid flags. Event 101 hands a die to onDieRoll, which relights four cells
 * counting back from the roll. draw paints every lit cell, and readCell finds the cell nearest a
 * packed point by using cellCenter and cellSize.
 */
public final class BoardView extends BitGrid {
    public Animation highlights;

    /**
     * Packs the cell's frame origin, shifted by the same -540, -366 that draw uses to paint
     * highlights.
     */
    public final int cellPosition(short i) {
        return TextResources.pack((short) (highlights.getFrameX(i) - 540), (short) (highlights.getFrameY(i) - 366));
    }

    public BoardView() {
        setSize((short) 360, (short) 610);

        SaveReader reader = TextResources.openResource(204825);
        // Frames 0 to 72 of this animation are the per-cell highlights, and widgets 67 to 71 of
        // the same resource become children of the board.
        highlights = ActionRouter.framesAt(reader, 72);
        for (int i = 0; i < 5; i++) {
            TextResources.getWidget(reader, 67 + i).setParent(this);
        }
    }

    public final int cellCenter(short index) {
        // The projected point is packed with x in the high short and y in the low short, which is
        // how readCell unpacks it.
        MapData map = ActionRouter.match().getMap();
        return ActionRouter.projectPoint(TextResources.thousandthsToFixed(map.getRawIndex(index)), 
            TextResources.thousandthsToFixed(map.getIndex(index)), ActionRouter.fixedZero());
    }

    /**
     * Returns the cell nearest to the given packed point within the cell's
     * reach, or -1 if there is none.
     */
    public final short readCell(int point) {
        short x = (short) (offsetX + ActionRouter.highShort(point));
        short y = (short) (offsetY + TextResources.lowShort(point));
        short nearest = -1;
        int minDist = 2341448;
        for (int i = 0; i < 73; i++) {
            int cellA = cellCenter((short) i);
            int cellB = cellSize((short) i);
            // Reach is a circle whose squared radius is twice the square of half the larger frame
            // side. A 40x30 frame gives radius 20 and maxDist 800, so a point 28 pixels to the
            // side (784) still counts.
            short radius = (short) (ActionRouter.max(ActionRouter.highShort(cellB), TextResources.lowShort(cellB)) >> 1);
            int maxDist = radius * radius << 1;
            short cellX = ActionRouter.highShort(cellA);
            int dY = y - TextResources.lowShort(cellA);
            int dX = x - cellX;
            int dist = dY * dY + dX * dX;
            // Strict comparisons keep the lower index when two cells are equally near.
            if (dist < maxDist && dist < minDist) {
                nearest = (short) i;
                minDist = dist;
            }
        }
        return nearest;
    }

    private void onDieRoll(boolean valid, Sprite3 die) {
        int moves;
        short i;

        if (valid) {
            moves = die.getValue();
            // A roll of 5 clears every cell and then lights 5, 4, 3 and 2, each index passed
            // through ActionRouter.wrap with bounds 0 and 72.
            setAll(false);
            for (i = 0; i < 4; i++) {
                setCell((short) ActionRouter.wrap(moves - i, 0, 72), true);
            }
        } else {
            die.setValue(-1);
        }

        flushChanges();
    }

    @Override
    public final int topLeftCorner() {
        return TextResources.pack((short) -540, (short) -406);
    }

    @Override
    public final int topRightCorner() {
        return TextResources.pack((short) 182, (short) -406);
    }

    @Override
    public final int bottomLeftCorner() {
        return TextResources.pack((short) -540, (short) -150);
    }

    @Override
    public final int bottomRightCorner() {
        return TextResources.pack((short) 182, (short) -150);
    }

    @Override
    public final int middlePoint() {
        return TextResources.pack((short) 0, (short) -1006);
    }

    @Override
    public final int cellSize(short i) {
        return TextResources.pack(highlights.frameWidth(i), highlights.frameHeight(i));
    }

    @Override
    public final void draw(Sprite2 g) {
        super.draw(g);

        short x = offsetX;
        short y = offsetY;
        // The canvas is shifted by the negative offset while the highlights are painted and
        // shifted back afterwards, so later drawing keeps its origin.
        g.moveBy((short) -x, (short) -y);
        for (short i = 0; i < 73; i++) {
            if (isCellSet(i)) {
                highlights.paintFrame(i, g, (short) -540, (short) -366);
            }
        }
        g.moveBy(x, y);
    }

    @Override
    public final void onChange(int id, boolean down, Sprite3 source) {
        if (id == 101) {
            onDieRoll(down, source);
            return;
        }
        super.onChange(id, down, source);
    }
}
