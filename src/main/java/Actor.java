/**
 * An animated sprite.
 */
public abstract class Actor extends Sprite
{
    /** The sprite's back buffers. */
    public Tile[] backBuffers;

    /** The sprite's front buffers. */
    public Tile[] frontBuffers = TextResources.makeTileArray(4);

    /**
     * Constructor.
     */
    public Actor()
    {
        super();
        backBuffers = TextResources.makeTileArray(4);
    }

    /**
     * Similar to {@link #advanceWith}, but always passes a level of 2.
     */
    public final boolean advance(PlayerState state, int row, int offset)
    {
        return advanceWith(state, row, offset, 2);
    }

    /**
     * Calculates the correct linear interpolation of the animation for the
     * given parameters, and moves the sprite's back and front buffers to the
     * resulting positions.
     */
    public final void layoutSprite(int playerIndex, int row, short baseLevel, int baseSpan, short split, int splitSpan, int offset, int level)
    {
        // Extract and calculate some values.
        int span = TextResources.toFixed(getRange());
        int offset_f = TextResources.fixedValue(row << 16);
        int turnSpan = ActionRouter.fixedDiv(TextResources.fixedValue(level << 16), 16, offset_f);
        boolean horizontal = (row == 0) || (row == level);
        int upperSpan = 2 * row > level ? splitSpan : baseSpan;
        ActionRouter.fixedOrigin();
        int deltaA = TextResources.toFixed(ActionRouter.fixedAdd(turnSpan, TextResources.shiftLeftBy(1, 16)));
        int squared = TextResources.toFixed(ActionRouter.fixedMul(turnSpan, 16, turnSpan));
        int deltaB = TextResources.toFixed(ActionRouter.fixedMul(TextResources.shiftLeftBy(baseSpan, 16), 16, span));
        int deltaC = TextResources.toFixed(ActionRouter.fixedMul(TextResources.shiftLeftBy(splitSpan, 16), 16, span));
        int d = ActionRouter.fixedMul(deltaB, 16, deltaA);
        int mixed = TextResources.toFixed(ActionRouter.fixedAdd(ActionRouter.fixedMul(deltaC, 16, turnSpan), d));

        // Combine the offset terms into the interpolated position.
        int delta = TextResources.toFixed(TextResources.shiftLeftBy(-1 * offset, 16));
        int predelta = TextResources.toFixed(TextResources.shiftLeftBy(1 * offset, 16));
        int mod_a = ActionRouter.fixedMul(squared, 16, delta);
        int offset_since = ActionRouter.fixedAdd(TextResources.toFixed(ActionRouter.fixedAdd(ActionRouter.fixedMul(turnSpan, 16, predelta), mod_a)), mixed);

        // Move the back buffer to the starting position.
        int row_offset = computeOffset(baseLevel, split, turnSpan, ActionRouter.fixedZero());
        short x_since = ActionRouter.highShort(row_offset);
        short y_since = TextResources.lowShort(row_offset);
        getBackBuffer(playerIndex).moveTo(x_since, y_since, y_since);
        short x_next = x_since;
        short y_next;
        if (horizontal)
        {
            y_next = (short) (y_since - computeDelta(offset_since));
        }
        else
        {
            row_offset = computeOffset(baseLevel, split, turnSpan, offset_since);
            x_next = ActionRouter.highShort(row_offset);
            y_next = TextResources.lowShort(row_offset);
        }

        // Update the front buffer's state and position.
        int depth = y_since + ActionRouter.fixedShift(16, ActionRouter.fixedMul(TextResources.fixedValue(5898240), 16, offset_since));
        Tile buffer  = getFrontBuffer(playerIndex);
        buffer.setState( TextResources.stateFor(upperSpan) );
        buffer.moveTo(x_next, y_next, depth);
    }

    /**
     * Converts a fixed point position into an offset.
     *
     * @param lowX the base level
     * @param lowY the split level
     * @param dx the fixed point span
     * @param decimal the fixed point position
     * @return the offset
     */
    public abstract int computeOffset(short lowX, short lowY, int dx, int decimal);

    /**
     * Similar to {@link #advanceBounded}, but always uses a limit of 938.
     */
    public final boolean advanceWith(PlayerState state, int row, int offset, int level)
    {
        return advanceBounded(state, row, offset, level, 938);
    }

    /**
     * Applies a frame, passing the given level only when the player's level
     * equals its maximum level.
     */
    public final void applyStep(PlayerState state, int row, int offset, int level)
    {
        int level_fixed = 0;
        if (state.getNextSquare() == state.getSquare())
            level_fixed = level;
        applyFrame(state, row, level_fixed, offset, level);
    }

    /**
     * Lays out the sprite using the values of the given player state.
     */
    public final void applyFrame(PlayerState state, int row, int level_fixed, int offset, int level)
    {
        layoutSprite(row, level_fixed, state.getSquare(), state.getLevel(), state.getNextSquare(), state.getTargetLevel(), offset, level);
    }

    /**
     * Applies a frame with the offset clamped to the given limit.
     *
     * @return true if the offset reached the limit
     */
    public final boolean advanceBounded(PlayerState state, int row, int offset, int level, int limit)
    {
        boolean reset = false;
        int level_fixed = offset;
        if (offset >= limit)
        {
            level_fixed = limit;
            reset = true;
        }

        // Apply the clamped frame.
        applyFrame(state, row, level_fixed, level, limit);
        return reset;
    }

    /**
     * Draws the actor.
     */
    public void draw(Sprite2 buffer)
    {
        super.draw(buffer);
    }

    /**
     * Resets the rendered animation to its initial state.
     */
    public final void reset()
    {
        // Nullify the buffers.
        resetBuffers();
    }

    /**
     * Returns the range of this actor.
     *
     * @return the range
     */
    public abstract int getRange();

    /**
     * Returns the span of this actor.
     *
     * @return the span
     */
    public abstract int getSpan();

    /**
     * Attaches the buffers of every player to this actor and lays them out.
     */
    public void renderAll()
    {
        BattleState root = ActionRouter.match();
        int root_mode = root.getMode();
        int count = ActionRouter.match().getCount();

        // Attach and configure the back buffers.
        for (int i = count - 1; i >= 0; i--)
        {
            int row = ActionRouter.slotOf(i);
            Tile buffer = getBackBuffer(row);
            buffer.setParent(this);
            buffer.configure(row, root_mode);
        }

        // Attach and initialize the front buffers, then lay out each row.
        for (int i = count - 1; i >= 0; i--)
        {
            int row = ActionRouter.slotOf(i);
            PlayerState state = root.getPlayer(row);
            Tile buffer = getFrontBuffer(row);
            buffer.setParent(this);
            buffer.initialize(state, row, root_mode);
            refreshRow(root.getPlayer(row), row);
        }
    }

    /**
     * Scales a fixed point span by the range and span of this actor.
     *
     * @param span the fixed point span
     * @return the scaled value
     */
    public final short computeDelta(int span)
    {
        int baseUnit = ActionRouter.fixedDiv(getRange(), 16, span);
        baseUnit = ActionRouter.fixedMul(TextResources.fixedValue(getSpan() << 16), 16, baseUnit);
        return (short) ActionRouter.fixedShift(16, baseUnit);
    }

    /**
     * Returns the back buffer at a specified subscript.
     *
     * @param subscript the subscript
     * @return the buffer
     */
    public final Tile getBackBuffer(int subscript)
    {
        return backBuffers[subscript];
    }

    /**
     * Returns the front buffer at a specified subscript.
     *
     * @param subscript the subscript
     * @return the buffer
     */
    public final Tile getFrontBuffer(int subscript)
    {
        return frontBuffers[subscript];
    }

    /**
     * Resets the sprite buffers to their original state.
     */
    public void resetBuffers()
    {
        for (int i = 3; i >= 0; i--)
        {
            getFrontBuffer(i).setParent(null);
            getFrontBuffer(i).releasePictures();
            getBackBuffer(i).setParent(null);
            getBackBuffer(i).releasePictures();
        }
    }

    /**
     * Sets the visibility flag of the buffers of every player at the level
     * of the active player.
     *
     * @param visible <code>false</code> to hide the buffers
     */
    public final void updateFocus(boolean visible)
    {
        BattleState root = ActionRouter.match();
        PlayerState state = root.getPlayer(root.getActive());
        setFlagFor(state.getSquare(), visible, root);
    }

    /**
     * Sets the visibility flag of the buffers of every player at a given
     * level.
     *
     * @param level the level
     * @param state <code>false</code> to hide the buffers
     * @param root the data structure containing the players' data
     */
    public final void setFlagFor(short level, boolean state, BattleState root)
    {
        for (int i = root.getCount() - 1; i >= 0; i--)
        {
            PlayerState role = root.getPlayer(i);

            // Skip players at other levels.
            if (role.getSquare() != level)
                continue;

            int index = ActionRouter.slotOf(i);
            getFrontBuffer(index).setVisible(state);
            getBackBuffer(index).setVisible(state);
        }
    }

    /**
     * Returns the front buffer for a given index.
     *
     * @param index the index of the front buffer to return
     * @return the front buffer
     */
    public final Tile getFrontSlot(int index)
    {
        return frontBuffers[index];
    }

    /**
     * Relays an event.
     */
    public final void onChange(int event, boolean down, Sprite3 event_info)
    {
        if (event == 105)
        {
            if (! down)
                event_info.setFlag( getFrontBuffer(ActionRouter.match().getActive()).enabled );
            else
                updateFocus( event_info.isLeftOdd() );
        }
        else
            super.onChange(event, down, event_info);
    }

    /**
     * Same as {@link #refreshRow}.
     */
    public final void refreshPlayer(PlayerState state, int row)
    {
        refreshRow(state, row);
    }

    /**
     * Lays out the buffers of a row with an offset of 2.
     *
     * @param state the player's state
     * @param row_index the row
     */
    public final void refreshRow(PlayerState state, int row_index)
    {
        advanceBy(state, row_index, 2);
    }

    /**
     * Similar to {@link #applyStep}, but always uses a level of 938.
     */
    public final void advanceBy(PlayerState state, int row, int offset)
    {
        applyStep(state, row, offset, 938);
    }

    /**
     * The token the camera keeps in view while a path is shown: the active player's.
     */
    public final Widget getWidget(int index)
    {
        return getFrontBuffer(ActionRouter.slotOf(ActionRouter.match().getActive()));
    }
}
