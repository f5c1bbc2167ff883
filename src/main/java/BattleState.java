public final class BattleState {

    public int activeIndex;
    public int pathCount;
    public int par;
    public int level;
    public byte kind;
    public int mode;
    public boolean canMove;
    public boolean doubleSpeed;
    public boolean wedgeWon;
    public int round;
    public int answerTime;
    public int roll;
    public int savedState;
    public int turnState;
    public PlayerState[] players;
    public int maxRounds;
    public boolean done;
    public boolean newRecord;
    public TextBuffer[] sequences;
    public PaletteState question;
    public int category;
    public MapData map;
    public int selectedIndex;
    public int count;
    public int wedgesToWin;
    public boolean skipping;

    public final int getCount() { return count; }

    public final int rollDie() { return computeRoll(); }

    public final int getRoll() { return roll; }

    public final boolean isDone() { return done; }

    public final void setSelectedIndex(int selectedIndex) { this.selectedIndex = selectedIndex; }

    public final int getSelectedIndex() { return selectedIndex; }

    public final void resetSelection() { clearSelectionAndPaths(); }

    public final boolean hasSelection() { return hasSelectionIndex(); }

    public final int getPathCount() { return pathCount; }

    public final void updatePaths()
    {
        computePaths();
    }

    public final void finishTurn() { selectFirstMatch(); }

    public final void applyGraphics(BitGrid g) { applyGraphicsCore(g); }

    public final int choosePath() { return choosePathIndex(); }

    private void applyTurn(boolean right)
    {
        if(kind != 1)
            setPhaseFlag(right);
        else
            applyTurnFull(right);
    }

    public final boolean isAnsweredRight() { return isPhaseOne(); }

    public final boolean isAnswered() { return isPhaseNonZero(); }

    public final int getCategory() { return resolveCategory(); }

    private void resetCategory()
    {
        clearCategory();
    }

    public final void setCategory(int category) { this.category = category; }

    public final void recordAnswer(boolean right) { applyAnswer(right); }

    public final void addAnswerTime(int ms) { addAnswerTimeValue(ms); }

    private void resetAnswerTime()
    {
        clearAnswerTime();
    }

    public final int getAnswerTime() { return answerTime; }

    public final void endMatch() { markDone(); }

    public final void copyCategoryToLevel() { storeCategoryAsLevel(); }

    public final void assignCategory(int category) { storeCategory(category); }

    public final boolean isWedgeWon() { return wedgeWon; }

    public final PaletteState getQuestion() { return question; }

    public final int countPlayersOn(short square) { return countPlayersAt(square); }

    public final boolean isOnFinalSquare() { return checkOnFinalSquare(); }

    public final boolean isOnChoiceSquare() { return checkOnChoiceSquare(); }

    public final void resetTurn()
    {
        if(kind != 1)
            resetTurnState();
        else
            cancelTurn();
    }

    public final void setRoll(int roll) { this.roll = roll; }

    public final boolean isSkipping() { return skipping; }

    public final void setSkipping(boolean skipping) { this.skipping = skipping; }

    private boolean isWedgeAtStake()
    {
        return checkWedgeAtStake();
    }

    public final boolean hasSavedState() { return checkSavedState(); }

    public final void resetPlayers(int count) { setPlayerCount(count); }

    public final int getWedgesToWin() { return wedgesToWin; }

    public final void setWedgesToWin(int wedgesToWin) { this.wedgesToWin = wedgesToWin; }

    private void initPlayerArray()
    {
        createPlayerArray();
    }

    private void clearPlayersForReset()
    {
        releasePlayers();
    }

    public final void clearSavedState() { clearSavedStateValue(); }

    public final int getTimedRoll() { return computeTimedRoll(); }

    public final int getTimeLimit() { return turnTimeout(); }

    public final void setLevel(int level, int par, int bestCategory, int worstCategory) { applyLevel(level, par, bestCategory, worstCategory); }

    public final int getSquareKind() { return activeSquareKind(); }

    public final boolean isDoubleSpeed() { return doubleSpeed; }

    public final void setDoubleSpeed(boolean doubleSpeed) { this.doubleSpeed = doubleSpeed; }

    public final void setCanMove(boolean canMove) { this.canMove = canMove; }

    public final int getLevel() { return level; }

    public final int getPar() { return par; }

    public final boolean isOnEventSquare() { return checkOnEventSquare(); }

    public final boolean isCanMove() { return canMoveWithOne(); }

    public final boolean isNewRecord() { return newRecord; }

    public final void setNewRecord(boolean newRecord) { this.newRecord = newRecord; }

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

    public BattleState(int level, int par, int matchKind)
    {
        kind = (byte) matchKind;
        initChallenge(level, par);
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

    public BattleState(int matchKind)
    {
        kind = (byte) matchKind;
        initModeZero();
    }

    /**
     * Clears each slot of the array and then drops it.
     */
    private void releasePlayers()
    {
        PlayerState array[] = players;
        if(array != null)
        {
            for(int i = 0; i < array.length; i++)
                if(array[i] != null)
                    array[i] = null;

            players = null;
        }
    }

    private boolean checkOnFinalSquare()
    {
        return isFinalSquare(getActivePlayer().square);
    }

    /**
     * The order matters: the old array is released using the old count, then a new one is
     * allocated at x, and the active player is reset to 0.
     */
    private void setPlayerCount(int x)
    {
        clearPlayersForReset();
        count = x;
        initPlayerArray();
        activeIndex = 0;
    }

    private int countPlayersAt(short square)
    {
        int i = 0;
        for(int j = count - 1; j >= 0; j--)
            if(getPlayer(j).square == square)
                i++;

        return i;
    }

    private boolean isChoiceKind(short square)
    {
        return getContainer().getKindCode(square) == 8;
    }

    private boolean isHubChoice(short square)
    {
        PlayerState player = getActivePlayer();
        boolean matches = map.getGoal() == square;
        boolean empty = player.hasAllWedges();
        return matches && !empty;
    }

    private void storeCategoryAsLevel()
    {
        getActivePlayer().setLevel(getCategory());
    }

    /**
     * True only when the active player's square carries a wedge, the player does not own that
     * category's wedge yet, and the player is not on the hub with every wedge.
     */
    private boolean checkWedgeAtStake()
    {
        PlayerState player = getActivePlayer();
        boolean pending = map.isWedgeSquare(player.square);
        boolean over = player.hasWedge(category);
        boolean hasGoal = isAtGoal(player) && player.hasAllWedges();
        if(pending && !over && !hasGoal)
            return true;
        return false;
    }

    private void initChallenge(int level, int par)
    {
        init(1);
        this.level = level;
        this.par = par;
        roll = 6;
    }

    private boolean isSelectable()
    {
        int phase = getSquareKind();
        return isOnEventSquare() && (isOnChoiceSquare() || phase == 6 || phase == 9);
    }

    private boolean isPhaseOne()
    {
        return turnState == 1;
    }

    private void cancelTurn()
    {
        resetTurnState();
        roll = 6;
        doubleSpeed = false;
        canMove = false;
        question.count = 3;
    }

    private void resetTurnState()
    {
        resetAnswerTime();
        resetCategory();
        wedgeWon = false;
        turnState = 0;
        // Each turn asks a new question, drawn when it is shown.
        question.reset();
        question.locked = true;
    }

    /**
     * A category of 6 means none and is replaced by the category of the active player's square;
     * the result is stored, so it is resolved only once.
     */
    private int resolveCategory()
    {
        if(category == 6)
            category = map.getCategoryAt(getActivePlayer().square);
        return category;
    }

    /**
     * The answer time limit, doubled in double-speed mode; isOverBudget and computeTimedRoll
     * measure the answer time against it.
     */
    private int turnTimeout()
    {
        if(doubleSpeed)
            return 24000;
        else
            return 12000;
    }

    /**
     * Counts the human players; more than one is required.
     */
    private boolean hasMultipleHumanPlayers()
    {
        int c = 0;
        for(int i = 0; i < count; i++)
            if(!players[i].isComputer())
                c++;

        return c > 1;
    }

    private static boolean checkOnEventSquare()
    {
        return TextResources.isEventField(ActionRouter.match().getSquareKind());
    }

    /**
     * Written as the base block followed by extra fields, the mirror of readFull. The field order
     * must match readBase and readFull exactly.
     */
    private void writeFull(ByteStream2 ds)
    {
        writeBase(ds);
        ds.writeByteValue(level);
        ds.writeByteValue(par);
        ds.writeBool(doubleSpeed);
        ds.writeBool(canMove);
        ds.setFlag(true);
    }

    /**
     * Field order here is the save format, matching readBase field for field. Values written as
     * bytes must fit one byte, and the players are written after the question and before the map.
     */
    private void writeBase(ByteStream2 ds)
    {
        ds.writeByteValue(mode);
        ds.writeByteValue(savedState);
        ds.writeByteValue(count);
        ds.writeInt(round);
        ds.writeByteValue(roll);
        ds.writeByteValue(turnState);
        ds.writeByteValue(wedgesToWin);
        ds.writeBool(done);
        ds.writeBool(wedgeWon);
        ds.writeInt(answerTime);
        ds.writeByteValue(category);
        ds.writeByteValue(maxRounds);
        question.writeTo(ds);
        for(int i = 0; i < count; i++)
            getPlayer(i).writeState(ds);

        map.saveTo(ds);
        ds.writeByteValue(activeIndex);
        ds.setFlag(true);
    }

    private void clearCategory()
    {
        category = 6;
    }

    /**
     * On a right answer, roll and the player's bits become the timed roll; otherwise both become 1.
     */
    private void applyTurnFull(boolean right)
    {
        setPhaseFlag(right);
        int roll = right ? getTimedRoll() : 1;
        this.roll = roll;
        getActivePlayer().bits = roll;
    }

    private void setPhaseFlag(boolean right)
    {
        turnState = right ? 1 : 2;
    }

    private int choosePathIndex()
    {
        int b = pathCount;
        MapData v = map;
        TextBuffer seqs[] = sequences;
        int i;
        if(isChallenge())
            i = ActionRouter.pickLowestIndex(b, seqs, v);
        else
            i = ActionRouter.pickBestTarget(b, seqs, v, getActivePlayer());
        return i;
    }

    private boolean isModeOne()
    {
        return getMode() == 1;
    }

    /**
     * The wedge is won only on a right answer with a wedge at stake. The outcome is then passed to
     * the player, the profile's stats and the status display, in that order.
     */
    private void applyAnswer(boolean right)
    {
        applyTurn(right);

        PlayerState pr = getActivePlayer();
        int x = getCategory();

        if(pr.isHuman())
            question.enabled = true;

        boolean flag = false;

        if(right && isWedgeAtStake())
        {
            flag = true;
            wedgeWon = true;
        }

        boolean f = isAtGoal(pr);
        pr.recordAnswer(flag, x, right, f);

        Game.getProfile().getStats().recordAnswer(flag, x, right, getActive(), f);

        TextResources.getGameScreen().hud.showCategory(x);
    }

    private void clearSavedStateValue()
    {
        setSavedState(-1);
    }

    private boolean checkSavedState()
    {
        return getSavedState() != -1;
    }

    private void applyLevel(int level, int par, int bestCategory, int worstCategory)
    {
        this.level = level;
        this.par = par;
        MapData mapdata = getContainer();
        mapdata.bestCategory = bestCategory;
        mapdata.worstCategory = worstCategory;
    }

    private void initModeZero()
    {
        init(0);
    }

    public final MapData getMap()
    {
        return map;
    }

    private boolean isAnyCategorySquare(short square)
    {
        if(map.getStateCode(square) == 6 && !isChoiceSquare(square))
            return true;
        return false;
    }

    private boolean isHubFinal(short square)
    {
        PlayerState player = getActivePlayer();
        boolean matches = map.getGoal() == square;
        boolean empty = player.hasAllWedges();
        return matches && empty;
    }

    private boolean isChallengeWon()
    {
        return isAnsweredRight() && isCanMove();
    }

    private boolean isClassicWon()
    {
        PlayerState player = getActivePlayer();
        boolean onGoal = map.getGoal() == player.square;
        boolean allWedges = player.hasAllWedges();
        boolean wedgeJustWon = wedgeWon && player.isNextSquareCurrent();
        if(isAnsweredRight() && onGoal && allWedges && !wedgeJustWon)
            return true;
        return false;
    }

    /**
     * Wraps activeIndex over 0 to count-1; each return to 0 counts one more round.
     */
    private void advanceActiveIndex()
    {
        activeIndex = ActionRouter.wrap(activeIndex + 1, 0, count - 1);
        if(activeIndex == 0)
            round++;
    }

    private boolean hasSelectionIndex()
    {
        return selectedIndex >= 0;
    }

    private void endRound()
    {
        resetRound();
        newRecord = false;
    }

    /**
     * Restores the turn and round fields, then prepares each player with the wedges to win and its
     * spread position within the count.
     */
    private void resetRound()
    {
        setSavedState(0);
        resetSelection();
        activeIndex = 0;
        round = 0;
        resetTurn();
        done = false;
        question.reset();
        int playerCount = count;
        for(int i = 0; i < playerCount; i++)
        {
            PlayerState player = getPlayer(i);
            player.restart(wedgesToWin, TextResources.spread(playerCount, i));
        }

    }

    private void clearAnswerTime()
    {
        answerTime = 0;
    }

    private void addAnswerTimeValue(int ms)
    {
        answerTime += ms;
    }

    /**
     * Shared defaults for both constructors. category and wedgesToWin start at 6, the same value
     * clearCategory uses to mean "none". selectedIndex and activeIndex start at -1, meaning
     * none.
     */
    private void init(int f)
    {
        sequences = TextResources.newTextArray(14);
        players = null;
        mode = f;
        savedState = 0;
        selectedIndex = -1;
        activeIndex = -1;
        round = 1;
        roll = 1;
        turnState = 0;
        wedgesToWin = 6;
        category = 6;
        maxRounds = 5;
        question = new PaletteState();
    }

    private int computeRoll()
    {
        PlayerState player = getActivePlayer();
        short square = player.square;
        int rolled = player.roll();

        boolean bonusAllowed = isClassic();
        bonusAllowed = bonusAllowed && player.hasAllWedges();
        bonusAllowed = bonusAllowed && (ActionRouter.isSpokeField(square) || ActionRouter.isHeadquartersField(square));
        if(bonusAllowed)
        {
            // occasional bonus roll
            int draw = TextResources.randomInt(0, 9999);
            if(draw < 1633)
                rolled = TextResources.bonusFor(square);
        }

        // The result is also stored as roll, so a new random roll is made on each call.
        roll = rolled;
        return rolled;
    }

    /**
     * The extra fields are read only if the flag is still set after the base block is read.
     */
    private void readFull(ByteStream2 dataStream)
    {
        readBase(dataStream);
        if(dataStream.flag)
        {
            level = dataStream.readByteValue();
            par = dataStream.readByteValue();
            doubleSpeed = dataStream.readBool();
            canMove = dataStream.readBool();
        }
    }

    /**
     * Does nothing unless the stream flag is set. The players array is rebuilt at the read count
     * before the players are stored, and activeIndex is read last.
     */
    private void readBase(ByteStream2 dataStream)
    {
        if(dataStream.flag)
        {
            mode = dataStream.readByteValue();
            savedState = dataStream.readByteValue();
            int playerCount = dataStream.readByteValue();
            count = playerCount;
            round = dataStream.readInt();
            roll = dataStream.readByteValue();
            turnState = dataStream.readByteValue();
            wedgesToWin = dataStream.readByteValue();
            done = dataStream.readBool();
            wedgeWon = dataStream.readBool();
            answerTime = dataStream.readInt();
            category = dataStream.readByteValue();
            maxRounds = dataStream.readByteValue();
            question.readFrom(dataStream);
            resetPlayers(playerCount);
            for(int i = 0; i < playerCount; i++)
            {
                setPlayer(new PlayerState(dataStream, 2), i);
            }

            map.loadFrom(dataStream);
            activeIndex = dataStream.readByteValue();
        }
    }

    private int computeTimedRoll()
    {
        // Remaining share in sixths of the time limit, floored at 1; an answer time of 6000
        // against 12000 gives 6 - 3 = 3.
        int squares = 6 - (6 * answerTime) / getTimeLimit();
        return squares >= 1 ? squares : 1;
    }

    private boolean isPhaseNonZero()
    {
        return turnState != 0;
    }

    private boolean isNotChallenge()
    {
        return !isChallenge();
    }

    /**
     * Over the time limit only while the question is not enabled; the limit is exceeded only
     * strictly.
     */
    private boolean isOverBudget()
    {
        return answerTime > turnTimeout() && !question.enabled;
    }

    private static boolean alwaysFalse()
    {
        return false;
    }

    private void computePaths()
    {
        PlayerState pr = getActivePlayer();
        short square = pr.square;
        short previous = pr.previousSquare;
        int bits = pr.bits;
        TextBuffer seqs[] = sequences;
        ActionRouter.clearTexts(seqs, 14);
        int i = ActionRouter.findPaths(map, square, previous, seqs, bits);
        pathCount = i;
    }

    private int activeSquareKind()
    {
        return getContainer().getKindCode(getActivePlayer().square);
    }

    private void markDone()
    {
        done = true;
    }

    private void storeCategory(int i)
    {
        category = i;
    }

    private boolean canMoveWithOne()
    {
        PlayerState pr = getActivePlayer();
        return isAtGoal(pr) && pr.bits > 0;
    }

    private boolean checkOnChoiceSquare()
    {
        return isChoiceSquare(getActivePlayer().square);
    }

    private void clearSelectionAndPaths()
    {
        selectedIndex = -1;
        pathCount = 0;
    }

    private void createPlayerArray()
    {
        players = new PlayerState[count];
    }

    private void applyGraphicsCore(BitGrid g)
    {
        updatePaths();
        TextResources.markPathEnds(sequences, pathCount, getActivePlayer().square, g);
    }

    private int activeSquareType()
    {
        short uid = getActivePlayer().square;
        return TextResources.lookupKind(uid);
    }

    /**
     * Searches sequences from last to first and their positions from end down to 1 for the goal
     * square. The first match is copied into slot 0, pathCount becomes 1, and the method returns
     * at once.
     */
    private void selectFirstMatch()
    {
        int total = pathCount;
        TextBuffer paths[] = sequences;
        short goal = map.getGoal();
        for(int i = total - 1; i >= 0; i--)
        {
            int k = ActionRouter.fieldCount(paths[i]) - 1;
            for(; k > 0; k--)
            {
                int l = TextResources.squareAt(k, paths[i]);
                if(l != goal)
                    continue;
                ActionRouter.assignText(paths[i], paths[0]);
                TextResources.truncatePath(k + 1, paths[0]);
                pathCount = 1;
                return;
            }

        }

    }

    private MapData getMapAlt()
    {
        return map;
    }

    public final boolean isChoiceSquare(short square)
    {
        if(kind != 1)
            return isHubChoice(square);
        else
            return isChoiceKind(square);
    }

    public final boolean hasMultipleHumans() { return hasMultipleHumanPlayers(); }

    public final boolean isFinalSquare(short square)
    {
        if(kind != 1)
            return isHubFinal(square);
        else
            return isAnyCategorySquare(square);
    }

    public final boolean isWon()
    {
        if(kind != 1)
            return isClassicWon();
        else
            return isChallengeWon();
    }

    public final boolean isOverTime()
    {
        if(kind != 1)
            return alwaysFalse();
        else
            return isOverBudget();
    }

    public final int getActiveSquareType() { return activeSquareType(); }

    public final PlayerState getPlayer(int index) { return playerAt(index); }

    public final PlayerState getActivePlayer() { return activePlayer(); }

    private boolean isOnGoal(PlayerState player)
    {
        return map.getGoal() == player.square;
    }

    private PlayerState playerAt(int i)
    {
        return players[i];
    }

    private PlayerState activePlayer()
    {
        return players[activeIndex];
    }

    private void setPlayerAt(PlayerState unitdata, int i)
    {
        players[i] = unitdata;
    }

    public final void setPlayer(PlayerState player, int index) { setPlayerAt(player, index); }

    private boolean isAtGoal(PlayerState player)
    {
        return isOnGoal(player);
    }

    public final int getMode() { return mode; }

    public final boolean isClassic() { return isNotChallenge(); }

    public final boolean isChallenge() { return isModeOne(); }

    public final void setSavedState(int state) { this.savedState = state; }

    public final int getSavedState() { return savedState; }

    public final int getActive() { return activeIndex; }

    public final void advanceActive() { advanceActiveIndex(); }

    public boolean waiting;

    /**
     * While the player skips a CPU turn (setSkipping), the state machine runs the clock on in
     * 2000 ms steps until the current state has waited 2000 ms; a human's turn ends the skipping.
     */
    public final boolean canSkip()
    {
        if(!getActivePlayer().isComputer())
            skipping = false;
        return skipping && ActionRouter.clock().total - TextResources.stateStartTime < 2000;
    }

    public final boolean isWaiting() { return waiting; }

    public final void setWaiting(boolean waiting) { this.waiting = waiting; }

    /**
     * Called once the category of the question is settled: unless the player chose it, the
     * active player (a CPU on a choice square) picks one it does not own yet.
     */
    public final void confirmCategory(boolean chosen)
    {
        if(!chosen)
            assignCategory(getActivePlayer().pickCategory());
    }

    public final boolean isLastRound() { return round >= maxRounds; }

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
            table[8 + g] = (short)(par * TextResources.rankThresholds[g] / 100 + 1);
        return table;
    }
}
