public final class BattleState {

    public int activeIndex;
    public int weight;
    public int posY;
    public int posX;
    public byte kind;
    public int mode;
    public boolean canMove;
    public boolean doubleSpeed;
    public boolean locked;
    public int speed;
    public int energy;
    public int moveCost;
    public int target;
    public int turnState;
    public PlayerState[] units;
    public int maxRounds;
    public boolean done;
    public boolean ranged;
    public TextBuffer[] sequences;
    public PaletteState effects;
    public int targetIndex;
    public MapData map;
    public int selectedIndex;
    public int count;
    public int priority;
    public boolean canAct;

    public final int getCount() { return count; }

    public final int getWeight() { return computeMoveCost(); }

    public final int getMoveCost() { return moveCost; }

    public final boolean isDone() { return done; }

    public final void setSelectedIndex(int selectedIndex) { this.selectedIndex = selectedIndex; }

    public final int getSelectedIndex() { return selectedIndex; }

    public final void resetSelection() { clearSelectionAndWeight(); }

    public final boolean hasSelection() { return hasSelectionIndex(); }

    public final int getReach() { return weight; }

    public final void updateWeightCache()
    {
        computeWeight();
    }

    public final void finishTurn() { selectFirstMatch(); }

    public final void applyGraphics(BitGrid g) { applyGraphicsCore(g); }

    public final int getSpeed() { return computeSpanPath(); }

    private void applyTurn(boolean g)
    {
        if(kind != 1)
            setPhaseFlag(g);
        else
            applyTurnFull(g);
    }

    public final boolean isActive() { return isPhaseOne(); }

    public final boolean hasMoves() { return isPhaseNonZero(); }

    public final int getTargetIndex() { return resolveTargetIndex(); }

    private void resetTargetIndex()
    {
        clearTargetIndex();
    }

    public final void setTargetIndex(int targetIndex) { this.targetIndex = targetIndex; }

    public final void applyActionFlag(boolean apply) { applyAction(apply); }

    public final void addEnergy(int e) { addEnergyValue(e); }

    private void clearEnergyPrivate()
    {
        zeroEnergy();
    }

    public final int getEnergy() { return energy; }

    public final void endBattle() { markDone(); }

    public final void clearEnergy() { spendMoveCost(); }

    public final void assignTargetIndex(int i) { storeTargetIndex(i); }

    public final boolean isLocked() { return locked; }

    public final PaletteState getEffects() { return effects; }

    public final int countUnitsOfKind(short s) { return countUnitsWith(s); }

    public final boolean isTargeted() { return isUnitTargeted(); }

    public final boolean isKindOfContainer() { return isTargetOk(); }

    public final void resetTurn()
    {
        if(kind != 1)
            resetTurnState();
        else
            cancelTurn();
    }

    public final void setMoveCost(int moveCost) { this.moveCost = moveCost; }

    public final boolean isCanAct() { return canAct; }

    public final void setCanAct(boolean canAct) { this.canAct = canAct; }

    private boolean checkCanAct()
    {
        return isReadyToAct();
    }

    public final boolean hasPending() { return hasTarget(); }

    public final void resetUnits(int x) { setUnitCount(x); }

    public final int getPriority() { return priority; }

    public final void setPriority(int priority) { this.priority = priority; }

    private void initUnitArray()
    {
        createUnitArray();
    }

    private void clearUnitsForReset()
    {
        releaseUnits();
    }

    public final void clearTarget() { clearTargetValue(); }

    public final int getProgress() { return computeRemainingSpeed(); }

    public final int getSpeedBonus() { return turnTimeout(); }

    public final void setPosAndSize(int x, int y, int w, int h) { applyPosAndSize(x, y, w, h); }

    public final int getPhase() { return getActiveKindCode(); }

    public final boolean isDoubleSpeed() { return doubleSpeed; }

    public final void setDoubleSpeed(boolean doubleSpeed) { this.doubleSpeed = doubleSpeed; }

    public final void setCanMove(boolean canMove) { this.canMove = canMove; }

    public final int getPosX() { return posX; }

    public final int getPosY() { return posY; }

    public final boolean isFull() { return isFinalPhase(); }

    public final boolean isCanMove() { return canMoveWithOne(); }

    public final boolean isRanged() { return ranged; }

    public final void setRanged(boolean ranged) { this.ranged = ranged; }

    public final boolean hasUnits() { return isSelectable(); }

    public final void beginRound()
    {
        if(kind != 1)
            resetRound();
        else
            endRound();
    }

    private TextBuffer currentSequence()
    {
        return sequences[selectedIndex];
    }

    public final TextBuffer[] getSequences() { return sequences; }

    public final TextBuffer getCurrentSequence() { return currentSequence(); }

    public BattleState(int x, int y, int u)
    {
        kind = (byte) u;
        setPosition(x, y);
    }

    public final MapData getContainer() { return getMap(); }

    public final MapData getContainerAlt() { return getMapAlt(); }

    public final MapData getContainerField() { return map; }

    public final MapData getContainerNext() { return map; }

    public final void setMap(MapData v) { map = v; }

    public final void readFrom(ByteStream2 ds)
    {
        if(kind != 1)
            readBase(ds);
        else
            readFull(ds);
    }

    public final void writeTo(ByteStream2 ds)
    {
        if(kind != 1)
            writeBase(ds);
        else
            writeFull(ds);
    }

    public BattleState(int f)
    {
        kind = (byte) f;
        initModeZero();
    }

    /**
     * Clears each slot of the array and then drops it.
     */
    private void releaseUnits()
    {
        PlayerState unitarray[] = units;
        if(unitarray != null)
        {
            for(int i = 0; i < unitarray.length; i++)
                if(unitarray[i] != null)
                    unitarray[i] = null;

            units = null;
        }
    }

    private boolean isUnitTargeted()
    {
        return isSpecialMatch(getActiveUnit().savedKind);
    }

    /**
     * The order matters: the old array is released using the old count, then a new one is
     * allocated at x, and the active unit is reset to 0.
     */
    private void setUnitCount(int x)
    {
        clearUnitsForReset();
        count = x;
        initUnitArray();
        activeIndex = 0;
    }

    private int countUnitsWith(short s)
    {
        int i = 0;
        for(int j = count - 1; j >= 0; j--)
            if(getUnit(j).savedKind == s)
                i++;

        return i;
    }

    private boolean isTypeEight(short s)
    {
        return getContainer().getKindCode(s) == 8;
    }

    private boolean isActiveTarget(short to)
    {
        PlayerState unit = getActiveUnit();
        boolean matches = map.getState() == to;
        boolean empty = unit.isExhausted();
        return matches && !empty;
    }

    private void spendMoveCost()
    {
        int bo = getTargetIndex();
        getActiveUnit().setLevel(bo);
    }

    /**
     * True only when the unit's kind is flagged, it is not below the limit, and it is not both
     * matching the map state and empty.
     */
    private boolean isReadyToAct()
    {
        PlayerState unit = getActiveUnit();
        boolean pending = map.isFlagged(unit.savedKind);
        boolean over = unit.isFlagSet(targetIndex);
        boolean hasGoal = isActorActive(unit) && unit.isExhausted();
        if(pending && !over && !hasGoal)
            return true;
        return false;
    }

    private void setPosition(int x, int y)
    {
        init(1);
        posX = x;
        posY = y;
        moveCost = 6;
    }

    private boolean isSelectable()
    {
        int phase = getPhase();
        return isFull() && (isKindOfContainer() || phase == 6 || phase == 9);
    }

    private boolean isPhaseOne()
    {
        return turnState == 1;
    }

    private void cancelTurn()
    {
        resetTurnState();
        moveCost = 6;
        doubleSpeed = false;
        canMove = false;
        effects.count = 3;
    }

    private void resetTurnState()
    {
        clearEnergyPrivate();
        resetTargetIndex();
        locked = false;
        turnState = 0;
        // Each turn asks a new question, drawn when it is shown.
        effects.reset();
        effects.locked = true;
    }

    /**
     * A targetIndex of 6 means unset and is swapped for the map's maximum level for the active
     * unit's kind; the result is stored, so it is resolved only once.
     */
    private int resolveTargetIndex()
    {
        if(targetIndex == 6)
            targetIndex = map.getCellValueAt(getActiveUnit().savedKind);
        return targetIndex;
    }

    /**
     * The budget is doubled in double-speed mode. isOverBudget repeats the same two values, so
     * both places must stay in step.
     */
    private int turnTimeout()
    {
        if(doubleSpeed)
            return 24000;
        else
            return 12000;
    }

    /**
     * Counts units not in the not-mode state; more than one is required.
     */
    private boolean hasMultipleAliveUnits()
    {
        int c = 0;
        for(int i = 0; i < count; i++)
            if(!units[i].isIncomplete())
                c++;

        return c > 1;
    }

    private static boolean isFinalPhase()
    {
        return TextResources.isEventField(ActionRouter.match().getPhase());
    }

    /**
     * Written as the base block followed by extra fields, the mirror of readFull. The field order
     * must match readBase and readFull exactly.
     */
    private void writeFull(ByteStream2 ds)
    {
        writeBase(ds);
        ds.writeByteValue(posX);
        ds.writeByteValue(posY);
        ds.writeBool(doubleSpeed);
        ds.writeBool(canMove);
        ds.setFlag(true);
    }

    /**
     * Field order here is the save format, matching readBase field for field. Values written as
     * bytes must fit one byte, and units are written after effects and before the map.
     */
    private void writeBase(ByteStream2 ds)
    {
        ds.writeByteValue(mode);
        ds.writeByteValue(target);
        ds.writeByteValue(count);
        ds.writeInt(speed);
        ds.writeByteValue(moveCost);
        ds.writeByteValue(turnState);
        ds.writeByteValue(priority);
        ds.writeBool(done);
        ds.writeBool(locked);
        ds.writeInt(energy);
        ds.writeByteValue(targetIndex);
        ds.writeByteValue(maxRounds);
        effects.writeTo(ds);
        for(int i = 0; i < count; i++)
            getUnit(i).writeState(ds);

        map.saveTo(ds);
        ds.writeByteValue(activeIndex);
        ds.setFlag(true);
    }

    private void clearTargetIndex()
    {
        targetIndex = 6;
    }

    /**
     * On apply, moveCost and the unit's bits become the remaining speed; otherwise both become 1.
     */
    private void applyTurnFull(boolean f)
    {
        setPhaseFlag(f);
        int moveCost = f ? getProgress() : 1;
        this.moveCost = moveCost;
        getActiveUnit().bits = moveCost;
    }

    private void setPhaseFlag(boolean f)
    {
        turnState = f ? 1 : 2;
    }

    private int computeSpanPath()
    {
        int b = weight;
        MapData v = map;
        TextBuffer seqs[] = sequences;
        int i;
        if(isAiControlled())
            i = ActionRouter.pickLowestIndex(b, seqs, v);
        else
            i = ActionRouter.pickBestTarget(b, seqs, v, getActiveUnit());
        return i;
    }

    private boolean isModeOne()
    {
        return getMode() == 1;
    }

    /**
     * Locking happens only when apply is true and the unit can act. The outcome is then passed to
     * the unit, the history and the status display, in that order.
     */
    private void applyAction(boolean apply)
    {
        applyTurn(apply);

        PlayerState pr = getActiveUnit();
        int x = getTargetIndex();

        if(pr.isKindThreeValue())
            effects.enabled = true;

        boolean flag = false;

        if(apply && checkCanAct())
        {
            flag = true;
            locked = true;
        }

        boolean f = isActorActive(pr);
        pr.recordResult(flag, x, apply, f);

        Game.getProfile().getStats().recordFull(flag, x, apply, getActive(), f);

        TextResources.getGameScreen().hud.showLevelInfo(x);
    }

    private void clearTargetValue()
    {
        setTarget(-1);
    }

    private boolean hasTarget()
    {
        return getTarget() != -1;
    }

    private void applyPosAndSize(int x, int y, int w, int h)
    {
        posX = x;
        posY = y;
        MapData mapdata = getContainer();
        mapdata.width = w;
        mapdata.height = h;
    }

    private void initModeZero()
    {
        init(0);
    }

    public final MapData getMap()
    {
        return map;
    }

    private boolean isPendingKind(short s)
    {
        if(map.getStateCode(s) == 6 && !matchesKind(s))
            return true;
        return false;
    }

    private boolean isTargetMatch(short t)
    {
        PlayerState oneData = getActiveUnit();
        boolean matches = map.getState() == t;
        boolean empty = oneData.isExhausted();
        return matches && empty;
    }

    private boolean isReadyAndMovable()
    {
        return isActive() && isCanMove();
    }

    private boolean canUseSpecial()
    {
        PlayerState unit = getActiveUnit();
        boolean menut = map.getState() == unit.savedKind;
        boolean specialkind = unit.isExhausted();
        boolean cando = locked && unit.isCodeMatch();
        if(isActive() && menut && specialkind && !cando)
            return true;
        return false;
    }

    /**
     * Wraps activeIndex over 0 to count-1; each return to 0 counts one more full cycle in speed.
     */
    private void advanceActiveIndex()
    {
        activeIndex = ActionRouter.wrap(activeIndex + 1, 0, count - 1);
        if(activeIndex == 0)
            speed++;
    }

    private boolean hasSelectionIndex()
    {
        return selectedIndex >= 0;
    }

    private void endRound()
    {
        resetRound();
        ranged = false;
    }

    /**
     * Restores the turn and round fields, then prepares each unit with the priority and its spread
     * position within the count.
     */
    private void resetRound()
    {
        setTarget(0);
        resetSelection();
        activeIndex = 0;
        speed = 0;
        resetTurn();
        done = false;
        effects.reset();
        int unitcount = count;
        for(int i = 0; i < unitcount; i++)
        {
            PlayerState unitdata = getUnit(i);
            unitdata.restart(priority, TextResources.spread(unitcount, i));
        }

    }

    private void zeroEnergy()
    {
        energy = 0;
    }

    private void addEnergyValue(int val)
    {
        energy += val;
    }

    /**
     * Shared defaults for both constructors. targetIndex and priority start at 6, the same value
     * clearTargetIndex uses to mean "unset". selectedIndex and activeIndex start at -1, meaning
     * none.
     */
    private void init(int f)
    {
        sequences = TextResources.newTextArray(14);
        units = null;
        mode = f;
        target = 0;
        selectedIndex = -1;
        activeIndex = -1;
        speed = 1;
        moveCost = 1;
        turnState = 0;
        priority = 6;
        targetIndex = 6;
        maxRounds = 5;
        effects = new PaletteState();
    }

    private int computeMoveCost()
    {
        PlayerState pr = getActiveUnit();
        short ff = pr.savedKind;
        int i = pr.roll();

        boolean rtFlag = false;
        rtFlag = isInBattle();
        rtFlag = rtFlag && pr.isExhausted();
        rtFlag = rtFlag && (ActionRouter.isSpokeField(ff) || ActionRouter.isHeadquartersField(ff));
        if(rtFlag)
        {
            // occasional bonus roll
            int randVal = TextResources.randomInt(0, 9999);
            if(randVal < 1633)
                i = TextResources.bonusFor(ff);
        }

        // Getting the weight also stores the result as moveCost, so a new random roll is made on
        // each call.
        moveCost = i;
        return i;
    }

    /**
     * The extra fields are read only if the flag is still set after the base block is read.
     */
    private void readFull(ByteStream2 dataStream)
    {
        readBase(dataStream);
        if(dataStream.flag)
        {
            posX = dataStream.readByteValue();
            posY = dataStream.readByteValue();
            doubleSpeed = dataStream.readBool();
            canMove = dataStream.readBool();
        }
    }

    /**
     * Does nothing unless the stream flag is set. The units array is rebuilt at the read count
     * before units are stored, and activeIndex is read last.
     */
    private void readBase(ByteStream2 dataStream)
    {
        if(dataStream.flag)
        {
            mode = dataStream.readByteValue();
            target = dataStream.readByteValue();
            int unitscount = dataStream.readByteValue();
            count = unitscount;
            speed = dataStream.readInt();
            moveCost = dataStream.readByteValue();
            turnState = dataStream.readByteValue();
            priority = dataStream.readByteValue();
            done = dataStream.readBool();
            locked = dataStream.readBool();
            energy = dataStream.readInt();
            targetIndex = dataStream.readByteValue();
            maxRounds = dataStream.readByteValue();
            effects.readFrom(dataStream);
            resetUnits(unitscount);
            for(int i = 0; i < unitscount; i++)
            {
                setUnit(new PlayerState(dataStream, 2), i);
            }

            map.loadFrom(dataStream);
            activeIndex = dataStream.readByteValue();
        }
    }

    private int computeRemainingSpeed()
    {
        // Remaining share in sixths of the turn budget, floored at 1; energy 6000 against 12000
        // gives 6 - 3 = 3.
        int remainingPercent = 6 - (6 * energy) / getSpeedBonus();
        return remainingPercent >= 1 ? remainingPercent : 1;
    }

    private boolean isPhaseNonZero()
    {
        return turnState != 0;
    }

    private boolean isNotAi()
    {
        return !isAiControlled();
    }

    /**
     * Over budget only while no effect is enabled; the limit is exceeded only strictly.
     */
    private boolean isOverBudget()
    {
        return energy > (doubleSpeed ? 24000 : 12000) && !effects.enabled;
    }

    private static boolean alwaysFalse()
    {
        return false;
    }

    private void computeWeight()
    {
        PlayerState pr = getActiveUnit();
        short savedkind = pr.savedKind;
        short rank = pr.kind;
        int bits = pr.bits;
        TextBuffer seqs[] = sequences;
        ActionRouter.clearTexts(seqs, 14);
        int i = ActionRouter.findPaths(map, savedkind, rank, seqs, bits);
        weight = i;
    }

    private int getActiveKindCode()
    {
        return getContainer().getKindCode(getActiveUnit().savedKind);
    }

    private void markDone()
    {
        done = true;
    }

    private void storeTargetIndex(int i)
    {
        targetIndex = i;
    }

    private boolean canMoveWithOne()
    {
        PlayerState pr = getActiveUnit();
        return isActorActive(pr) && pr.bits > 0;
    }

    private boolean isTargetOk()
    {
        return matchesKind(getActiveUnit().savedKind);
    }

    private void clearSelectionAndWeight()
    {
        selectedIndex = -1;
        weight = 0;
    }

    private void createUnitArray()
    {
        int y = count;
        units = new PlayerState[y];
    }

    private void applyGraphicsCore(BitGrid g)
    {
        updateWeightCache();
        TextResources.markPathEnds(sequences, weight, getActiveUnit().savedKind, g);
    }

    private int getUnitIndex()
    {
        short uid = getActiveUnit().savedKind;
        return TextResources.lookupKind(uid);
    }

    /**
     * Searches sequences from last to first and their positions from end down to 1 for the map
     * state. The first match is copied into slot 0, weight becomes 1, and the method returns at
     * once.
     */
    private void selectFirstMatch()
    {
        int wt = weight;
        TextBuffer ai[] = sequences;
        short ff = map.getState();
        for(int i = wt - 1; i >= 0; i--)
        {
            TextBuffer ai1[] = ai;
            int k = ActionRouter.fieldCount(ai1[i]) - 1;
            for(; k > 0; k--)
            {
                int l = TextResources.squareAt(k, ai1[i]);
                if(l != ff)
                    continue;
                TextBuffer ai2[] = ai;
                ActionRouter.assignText(ai2[i], ai2[0]);
                TextBuffer ai3[] = ai;
                TextResources.truncatePath(k + 1, ai3[0]);
                weight = 1;
                return;
            }

        }

    }

    private MapData getMapAlt()
    {
        return map;
    }

    public final boolean matchesKind(short s)
    {
        if(kind != 1)
            return isActiveTarget(s);
        else
            return isTypeEight(s);
    }

    public final boolean hasMultipleUnits() { return hasMultipleAliveUnits(); }

    public final boolean isSpecialMatch(short s)
    {
        if(kind != 1)
            return isTargetMatch(s);
        else
            return isPendingKind(s);
    }

    public final boolean canSpecial()
    {
        if(kind != 1)
            return canUseSpecial();
        else
            return isReadyAndMovable();
    }

    public final boolean isOverTime()
    {
        if(kind != 1)
            return alwaysFalse();
        else
            return isOverBudget();
    }

    public final int findUnitId() { return getUnitIndex(); }

    public final PlayerState getUnit(int index) { return unitAt(index); }

    public final PlayerState getActiveUnit() { return activeUnit(); }

    private boolean isActorMatch(PlayerState unit)
    {
        return map.getState() == unit.savedKind;
    }

    private PlayerState unitAt(int i)
    {
        return units[i];
    }

    private PlayerState activeUnit()
    {
        return units[activeIndex];
    }

    private void setUnitAt(PlayerState unitdata, int i)
    {
        units[i] = unitdata;
    }

    public final void setUnit(PlayerState playerState, int i) { setUnitAt(playerState, i); }

    private boolean isActorActive(PlayerState unit)
    {
        return isActorMatch(unit);
    }

    public final int getMode() { return mode; }

    public final boolean isInBattle() { return isNotAi(); }

    public final boolean isAiControlled() { return isModeOne(); }

    public final void setTarget(int target) { this.target = target; }

    public final int getTarget() { return target; }

    public final int getActive() { return activeIndex; }

    public final void advanceActive() { advanceActiveIndex(); }

    public boolean waiting;

    /**
     * While the player skips a CPU turn (setCanAct), the state machine runs the clock on in
     * 2000 ms steps until the current state has waited 2000 ms; a human's turn ends the skipping.
     */
    public final boolean canSkip()
    {
        if(!getActiveUnit().isIncomplete())
            canAct = false;
        return canAct && ActionRouter.clock().total - TextResources.stateStartTime < 2000;
    }

    public final boolean isWaiting() { return waiting; }

    public final void setWaiting(boolean waiting) { this.waiting = waiting; }

    /**
     * Called once the category of the question is settled: unless the player chose it, the
     * active player (a CPU on a choice square) picks one it does not own yet.
     */
    public final void setConfirmed(boolean chosen)
    {
        if(!chosen)
            assignTargetIndex(getActiveUnit().pickIndex());
    }

    public final boolean isLastRound() { return speed >= maxRounds; }

    /**
     * The grading table of the challenge level: segment starts 0 and, for grades 1 to 3, the
     * question counts just above par times rankThresholds[grade] / 100 (see findSegment).
     */
    public final short[] levelTable()
    {
        short table[] = new short[12];
        table[0] = 4;
        table[1] = 1;
        table[2] = 2;
        table[7] = -1;
        for(int g = 1; g < 4; g++)
            table[8 + g] = (short)(posY * TextResources.rankThresholds[g] / 100 + 1);
        return table;
    }
}
