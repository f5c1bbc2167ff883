/**
 * The token layer: each player slot's token and its shadow, moved along a hop between squares.
 */
public abstract class Actor extends Sprite
{
    /** Each player slot's shadow. */
    public Tile[] shadows;

    /** Each player slot's token. */
    public Tile[] tokens = TextResources.makeTileArray(4);

    /**
     * Constructor.
     */
    public Actor()
    {
        super();
        shadows = TextResources.makeTileArray(4);
    }

    /**
     * Similar to {@link #advanceWith}, but always passes a hop height of 2.
     */
    public final boolean advance(PlayerState state, int slot, int time)
    {
        return advanceWith(state, slot, time, 2);
    }

    /**
     * Calculates the correct linear interpolation of the animation for the
     * given parameters, and moves the slot's shadow and token to the
     * resulting positions.
     */
    public final void layoutSprite(int slot, int time, short fromSquare, int fromLevel, short toSquare, int toLevel, int hopHeight, int duration)
    {
        // Extract and calculate some values.
        int span = TextResources.toFixed(getRange());
        int timeFixed = TextResources.fixedValue(time << 16);
        int progress = ActionRouter.fixedDiv(TextResources.fixedValue(duration << 16), 16, timeFixed);
        boolean atEnd = (time == 0) || (time == duration);
        int stackLevel = 2 * time > duration ? toLevel : fromLevel;
        ActionRouter.fixedOrigin();
        int deltaA = TextResources.toFixed(ActionRouter.fixedAdd(progress, TextResources.shiftLeftBy(1, 16)));
        int squared = TextResources.toFixed(ActionRouter.fixedMul(progress, 16, progress));
        int fromLevelFixed = TextResources.toFixed(ActionRouter.fixedMul(TextResources.shiftLeftBy(fromLevel, 16), 16, span));
        int toLevelFixed = TextResources.toFixed(ActionRouter.fixedMul(TextResources.shiftLeftBy(toLevel, 16), 16, span));
        int d = ActionRouter.fixedMul(fromLevelFixed, 16, deltaA);
        int levelLift = TextResources.toFixed(ActionRouter.fixedAdd(ActionRouter.fixedMul(toLevelFixed, 16, progress), d));

        // The lift: the hop's arc, hopHeight * t * (1 - t), plus the level lift.
        int delta = TextResources.toFixed(TextResources.shiftLeftBy(-hopHeight, 16));
        int predelta = TextResources.toFixed(TextResources.shiftLeftBy(hopHeight, 16));
        int hopDrop = ActionRouter.fixedMul(squared, 16, delta);
        int lift = ActionRouter.fixedAdd(TextResources.toFixed(ActionRouter.fixedAdd(ActionRouter.fixedMul(progress, 16, predelta), hopDrop)), levelLift);

        // Move the shadow to the ground point under the token.
        int position = positionBetween(fromSquare, toSquare, progress, ActionRouter.fixedZero());
        short groundX = ActionRouter.highShort(position);
        short groundY = TextResources.lowShort(position);
        getShadow(slot).moveTo(groundX, groundY, groundY);
        short tokenX = groundX;
        short tokenY;
        if (atEnd)
        {
            tokenY = (short) (groundY - computeDelta(lift));
        }
        else
        {
            position = positionBetween(fromSquare, toSquare, progress, lift);
            tokenX = ActionRouter.highShort(position);
            tokenY = TextResources.lowShort(position);
        }

        // Update the token's state and position.
        int depth = groundY + ActionRouter.fixedShift(16, ActionRouter.fixedMul(TextResources.fixedValue(5898240), 16, lift));
        Tile token  = getToken(slot);
        token.setState( TextResources.stateFor(stackLevel) );
        token.moveTo(tokenX, tokenY, depth);
    }

    /**
     * The board point between two squares, raised by a lift.
     *
     * @param from the square the hop starts on
     * @param to the square the hop ends on
     * @param progress the fixed point fraction of the hop done
     * @param lift the fixed point height above the ground
     * @return the point, x in the high and y in the low short
     */
    public abstract int positionBetween(short from, short to, int progress, int lift);

    /**
     * Similar to {@link #advanceBounded}, but always uses a duration of 938.
     */
    public final boolean advanceWith(PlayerState state, int slot, int time, int hopHeight)
    {
        return advanceBounded(state, slot, time, hopHeight, 938);
    }

    /**
     * Applies a frame at the end of the hop when the token already stands on
     * its destination square, else at its start.
     */
    public final void applyStep(PlayerState state, int slot, int hopHeight, int duration)
    {
        int time = 0;
        if (state.getNextSquare() == state.getSquare())
            time = duration;
        applyFrame(state, slot, time, hopHeight, duration);
    }

    /**
     * Lays out the sprite using the values of the given player state.
     */
    public final void applyFrame(PlayerState state, int slot, int time, int hopHeight, int duration)
    {
        layoutSprite(slot, time, state.getSquare(), state.getLevel(), state.getNextSquare(), state.getTargetLevel(), hopHeight, duration);
    }

    /**
     * Applies a frame with the time clamped to the duration.
     *
     * @return true if the time reached the duration
     */
    public final boolean advanceBounded(PlayerState state, int slot, int time, int hopHeight, int duration)
    {
        boolean landed = false;
        int clampedTime = time;
        if (time >= duration)
        {
            clampedTime = duration;
            landed = true;
        }

        // Apply the clamped frame.
        applyFrame(state, slot, clampedTime, hopHeight, duration);
        return landed;
    }

    /**
     * Resets the rendered animation to its initial state.
     */
    public final void reset()
    {
        // Detach the tokens and shadows.
        resetTokens();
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
     * Attaches the token and shadow of every player to this actor and lays them out.
     */
    public void renderAll()
    {
        BattleState match = ActionRouter.match();
        int mode = match.getMode();
        int count = ActionRouter.match().getCount();

        // Attach and configure the shadows.
        for (int i = count - 1; i >= 0; i--)
        {
            int row = ActionRouter.slotOf(i);
            Tile buffer = getShadow(row);
            buffer.setParent(this);
            buffer.configure(row, mode);
        }

        // Attach and initialize the tokens, then lay out each slot.
        for (int i = count - 1; i >= 0; i--)
        {
            int row = ActionRouter.slotOf(i);
            PlayerState state = match.getPlayer(row);
            Tile buffer = getToken(row);
            buffer.setParent(this);
            buffer.initialize(state, row, mode);
            refreshRow(match.getPlayer(row), row);
        }
    }

    /**
     * Scales a fixed point lift by the range and span of this actor.
     *
     * @param lift the fixed point lift
     * @return the scaled value
     */
    public final short computeDelta(int lift)
    {
        int baseUnit = ActionRouter.fixedDiv(getRange(), 16, lift);
        baseUnit = ActionRouter.fixedMul(TextResources.fixedValue(getSpan() << 16), 16, baseUnit);
        return (short) ActionRouter.fixedShift(16, baseUnit);
    }

    /**
     * Returns the shadow of a player slot.
     *
     * @param slot the slot
     * @return the shadow
     */
    public final Tile getShadow(int slot)
    {
        return shadows[slot];
    }

    /**
     * Returns the token of a player slot.
     *
     * @param slot the slot
     * @return the token
     */
    public final Tile getToken(int slot)
    {
        return tokens[slot];
    }

    /**
     * Detaches and clears every token and shadow.
     */
    public void resetTokens()
    {
        for (int i = 3; i >= 0; i--)
        {
            getToken(i).setParent(null);
            getToken(i).releasePictures();
            getShadow(i).setParent(null);
            getShadow(i).releasePictures();
        }
    }

    /**
     * Shows or hides the token and shadow of every player on the square
     * of the active player.
     *
     * @param visible <code>false</code> to hide them
     */
    public final void setActiveSquareTokensVisible(boolean visible)
    {
        BattleState match = ActionRouter.match();
        PlayerState state = match.getPlayer(match.getActive());
        setTokensVisibleAt(state.getSquare(), visible, match);
    }

    /**
     * Shows or hides the token and shadow of every player on a given
     * square.
     *
     * @param square the square
     * @param visible <code>false</code> to hide them
     * @param match the data structure containing the players' data
     */
    public final void setTokensVisibleAt(short square, boolean visible, BattleState match)
    {
        for (int i = match.getCount() - 1; i >= 0; i--)
        {
            PlayerState player = match.getPlayer(i);

            // Skip players on other squares.
            if (player.getSquare() != square)
                continue;

            int index = ActionRouter.slotOf(i);
            getToken(index).setVisible(visible);
            getShadow(index).setVisible(visible);
        }
    }

    /**
     * Returns the token for a given index.
     *
     * @param index the index of the token to return
     * @return the token
     */
    public final Tile getFrontSlot(int index)
    {
        return tokens[index];
    }

    /**
     * Property 105 is whether the tokens on the active player's square are shown: set applies
     * the channel's flag, otherwise the channel reads the active token's.
     */
    public final void onChange(int id, boolean set, Sprite3 channel)
    {
        if (id == 105)
        {
            if (! set)
                channel.setFlag( getToken(ActionRouter.match().getActive()).shown );
            else
                setActiveSquareTokensVisible( channel.getFlag() );
        }
        else
            super.onChange(id, set, channel);
    }

    /**
     * Same as {@link #refreshRow}.
     */
    public final void refreshPlayer(PlayerState state, int row)
    {
        refreshRow(state, row);
    }

    /**
     * Lays out the token and shadow of a slot with a hop height of 2.
     *
     * @param state the player's state
     * @param slot the slot
     */
    public final void refreshRow(PlayerState state, int slot)
    {
        advanceBy(state, slot, 2);
    }

    /**
     * Similar to {@link #applyStep}, but always uses a duration of 938.
     */
    public final void advanceBy(PlayerState state, int slot, int hopHeight)
    {
        applyStep(state, slot, hopHeight, 938);
    }

    /**
     * The token the camera keeps in view while a path is shown: the active player's.
     */
    public final Widget getWidget(int index)
    {
        return getToken(ActionRouter.slotOf(ActionRouter.match().getActive()));
    }
}
