/**
 * Runs the turn flow as a table of ActionRouter states indexed by number, with -999 meaning no
 * current state. updateState builds the table: mode 1 or 3 fills it, and any other mode leaves all
 * slots null. For modes other than 0 and 2, it then re-enters the index saved in the match. step
 * runs the current state, and whenever the state or the busy flag asks to go on, advanceState
 * (mode 3) or advanceStateAlt (other modes) reads the match to pick the next index and switches to
 * it. Commands and input reach the current router, may change the match and can force a switch.
 * Each switch through applyState also saves the index in the match.
 */
public final class StateMachine
{
    /**
     * Index into states of the running state; -999 marks none, which hasCurrentState tests before
     * indexing.
     */
    public int currentState;
    public ActionRouter[] states;
    /**
     * Selects the table (1 light, 3 full, others all null) and the advance routine (3 versus the
     * rest). In mode 1 it also adds sound muting while locked and the key-4 skip.
     */
    public byte mode;
    public boolean savedSoundEnabled;
    /**
     * Set when a state or an input asks for another step. Within this class it is lowered only by
     * applyStateDirect, from the entered state's enter() result, so while it is true runLoop
     * advances without calling update().
     */
    public boolean busy;
    /**
     * True while runLoop pushes the clock forward; a step that finds its state idle and this flag
     * set ends without moving time.
     */
    public boolean locked;

    /**
     * Must run after construction, because the constructor leaves states null. Mode 2 only
     * rebuilds and refreshes the board, mode 0 only rebuilds, and any other mode also re-enters
     * the index the last applyState saved.
     */
    public void updateState() {
        switch (mode) {
            case 2: rebuildAndRefresh(); break;
            case 0: rebuildStates(); break;
            default: commitAndSwitch(); break;
        }
    }

    public void onEvent(int type, int msg) { dispatchCommand(type, msg); }
    /**
     * Unknown types are ignored. Commands 23 and 24 become a key for the current state and act
     * only in state 8, 21 sets the die roll only in state 4, 19 ends the match, and 22 moves a
     * player.
     */
    private void dispatchCommand(final int type, final int msg) {
        switch (type) {
            case 23: doAdvance(); break;
            case 24: doStateD(); break;
            case 21: setRollCmd(msg); break;
            case 26: ActionRouter.hideLayer(msg); break;
            case 19: doEnter(); break;
            // the command packs a one-based player index in the thousands digit and a slot in the lower three digits
            case 22: movePlayerCmd(ActionRouter.slotOf(msg%10000/1000 - 1), (short)(msg%1000)); break;
            case 25: ActionRouter.advanceClock(msg); break;
            // the game's own events (ActionRouter.queue): 2 right answer, 3 piece arrived, 4 die
            // stopped, 5 and 6 end of the game (another player or player 1 won), 7 wedge won, 8
            // wrong answer, 9 last round; each has the sound of its number in the media entry
            case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                Game.getMainMenu().playSound(type);
                break;
            default: break;
        }
    }
    /**
     * Ignores an index outside the match's players and a square at or past the map size. Another
     * player can be moved at any time; the active player only in state 4.
     */
    private void movePlayer(final int playerIndex, final short square) {
        final BattleState match = ActionRouter.match();
        final MapData map = match.getMap();
        if (playerIndex >= 0 && playerIndex < match.getCount() && square < map.getSizeValue() ) {
            final int current = match.getActive();
            final PlayerState player = match.getPlayer(playerIndex);
            final int isCurrent = (playerIndex == current) ? 1 : 0;
            final int isChoosing = (getState() == 4) ? 1 : 0;
            // The move is skipped only when the player is active and the state is not 4.
            if (isCurrent == 0 || isChoosing != 0) {
                player.setNextSquare(square, square, match.countPlayersOn(square));
                player.snapshot();
                TextResources.getGameScreen().board.getTokenLayer().refreshRow(player, ActionRouter.slotOf(playerIndex));
                // In state 4 the paths are recomputed and state 4 is left and entered again;
                // applyState also saves 4 in the match.
                if (isCurrent != 0 && isChoosing != 0) { match.updatePaths(); applyState(4); }
            }
        }
    }

    private void resetInternal() {
        clearAll();
    }
    /**
     * Mode 1 table: fills all 20 slots, 0 to 19, matching lightCapacity. The slot numbers are the
     * indices advanceStateAlt moves between, and the order of the calls does not matter.
     */
    private void initStatesLight() {
        allocateStates();
        storeState(0, new ActionRouter(7));
        storeState(1, new ActionRouter(24));
        storeState(2, new ActionRouter(20));
        storeState(3, new ActionRouter(2));
        storeState(17, new ActionRouter(11));
        storeState(18, new ActionRouter(22));
        storeState(4, new ActionRouter(29));
        storeState(6, new ActionRouter(12));
        storeState(7, new ActionRouter(16));
        storeState(8, new ActionRouter(28));
        storeState(9, new ActionRouter(0));
        storeState(5, new ActionRouter(5));
        storeState(12, new ActionRouter(3));
        storeState(13, new ActionRouter(18));
        storeState(14, new ActionRouter(26));
        storeState(15, new ActionRouter(13));
        storeState(16, new ActionRouter(1));
        storeState(10, new ActionRouter(25));
        storeState(11, new ActionRouter(17));
        storeState(19, new ActionRouter(8));
    }
    /**
     * The length comes from capacity(), so mode must not change between this and freeStates, which
     * walks the same length.
     */
    private void allocateStates() {
        states = new ActionRouter[capacity()];
    }
    private void clearAll() {
        clearStates();
    }
    /**
     * Every constructor path ends here: no table, no current state and unlocked. busy keeps its
     * value.
     */
    private void clearStates() {
        states = null;
        currentState = -999;
        locked = false;
    }
    /**
     * In states 7 and 8, the choice is recorded and confirmed only if ActionRouter.isDigitKey
     * accepts it and it is below 6; state 7 is entered either way. Other states ignore it.
     */
    private void handleCommand(final int choice) {
        final int state = getState();
        final BattleState match = ActionRouter.match();
        if (state == 7 || state == 8) {
            if (ActionRouter.isDigitKey(choice) && choice < 6) {
                match.assignCategory(choice);
                match.getQuestion().confirmed = true;
            }
            applyState(7);
        }
    }
    /**
     * The old state leaves with true only when nothing asked for more steps. busy is then replaced
     * by the new state's enter() result, unless the new slot is empty, in which case busy keeps
     * its value.
     */
    private void applyStateDirect(int index) {
        if (hasState()) this.states[this.currentState].leave(!isBusy());
        currentState = index;
        if (hasState()) this.setBusy(this.states[this.currentState].enter());
    }
    private void doEnter() {
        endMatch();
    }

    private void endMatch() {
        ActionRouter.match().endMatch();
        // Saving 10 lets a later updateState in modes other than 0 and 2 return to it.
        this.applyState(10);
    }
    /**
     * On lock the prior sound setting is stored and audio is muted; on unlock that setting is
     * restored.
     */
    private void updateSoundMode(final boolean lock) {
        if (lock) {
            this.savedSoundEnabled = SoundChannelPool.isSoundEnabled();
            TextResources.getSoundSystem().setEnabled(false);
        }
        else {
            // Lock mutes through the sound system's own setEnabled, while unlock goes through
            // setSoundEnabled, which also resumes all sound when the saved setting is on.
            SoundChannelPool.setSoundEnabled(this.savedSoundEnabled);
        }
        this.locked = lock;
    }
    private void doAdvance() {
        this.pickReportStateByType();
    }
    /**
     * Acts only in state 8: question type 1 sends key 7, type 2 key 8, and any other type key 6.
     * The key goes through onKey, so mode 1's handling applies.
     */
    private void pickReportStateByType() {
        final BattleState match = ActionRouter.match();
        final int state = this.getState();
        int key = -1;
        if (state == 8) {
            key = 6;
            final int type = match.getQuestion().type;
            if (type == 1) {
                key = 7;
            }
            else if (type == 2) {
                key = 8;
            }
            this.onKey(key);
        }
    }
    private void doStateD() {
        this.pickReportState();
    }
    /**
     * Acts only in state 8: question type 0 sends key 7, and every other type sends key 6.
     */
    private void pickReportState() {
        final BattleState match = ActionRouter.match();
        final int state = this.getState();
        int key = -1;
        if (state == 8) {
            key = 6;
            if (match.getQuestion().type == 0) {
                key = 7;
            }
            this.onKey(key);
        }
    }
    /**
     * Requires a current state. update() is not called while busy. While a pass is active,
     * advanceOrWait switches state and the loop repeats, so states returning true from enter() or
     * update() chain within one call.
     */
    private void runLoop() {
        boolean active;
        do {
            active = (this.isBusy() || this.states[this.currentState].update());
            this.setBusy(active);
            if (active) {
                this.advanceOrWait();
            }
            else {
                if (this.isLocked()) {
                    // continue jumps to the while test, where active is false, so the loop ends
                    // without skipping time.
                    continue;
                }
                final ObjectList2 clock = ActionRouter.clock();
                int time = clock.total;
                final int timeStep = 2000;
                // Moves the shared clock in 2000-unit steps while the state reports canSkip; for
                // example, a total of 5000 becomes 9000 after two skips. The lock is held during
                // notifyItems, and in mode 1 it also mutes sound.
                while (this.hasState() && this.states[this.currentState].canSkip()) {
                    time += timeStep;
                    clock.total = time;
                    this.setLocked(true);
                    clock.notifyItems(time, timeStep);
                    this.setLocked(false);
                }
            }
        } while (active);
    }
    private void doWait() {
        this.confirmSelection();
    }
    /**
     * Only in states 7 and 8: marks the question confirmed and enters state 7 without recording an
     * answer.
     */
    private void confirmSelection() {
        final BattleState match = ActionRouter.match();
        final int state = this.getState();
        int nextState = -1;
        if (state == 7 || state == 8) {
            nextState = 7;
            match.getQuestion().confirmed = true;
            this.applyState(nextState);
        }
    }
    private int getState() {
        return currentState;
    }
    private void storeState(final int index, final ActionRouter router) {
        this.setStateAt(index, router);
    }
    private void setStateAt(final int index, final ActionRouter state) {
        states[index] = state;
    }
    private void applyState(final int state) {
        this.applyBoardState(state);
    }
    /**
     * The index is saved in the match before switching, so updateState in modes other than 0 and 2
     * can restore it.
     */
    private void applyBoardState(final int state) {
        ActionRouter.match().setSavedState(state);
        this.switchState(state);
    }
    /**
     * Ignored outside state 4 or for a roll outside 1 to 6. The roll is set on the active player
     * with setBits, the paths are recomputed, and state 4 is left and entered again.
     */
    private void setRoll(final int roll) {
        final BattleState match = ActionRouter.match();
        if (this.getState() == 4 && roll > 0 && roll <= 6) {
            match.getActivePlayer().setBits(roll);
            match.updatePaths();
            this.applyState(4);
        }
    }
    private void applyInput(final int choice) {
        this.handleCommand(choice);
    }
    /**
     * Next after 3 outside mode 3: 17, or 15 if the active player isComputer. On a type-3 square
     * with at least the wedges needed to win, the result is 7 if the player isHuman and 13
     * otherwise. For example, a human holding all wedges there gets 7.
     */
    private int computeEndState() {
        int n = 17;
        if (ActionRouter.match().getActivePlayer().isComputer()) {
            n = 15;
        }
        final BattleState match = ActionRouter.match();
        if (TextResources.stateType(match.getActivePlayer().getSquare()) == 3 && match.getActivePlayer().getWedgesWon(match) >= match.getWedgesToWin()) {
            if (!match.getActivePlayer().isHuman()) {
                n = 13;
            }
            else {
                n = 7;
            }
        }
        return n;
    }
    /**
     * Next after 14 outside mode 3: 15 on a type-2 square, 12 on a choice square and 13 otherwise;
     * the square-type test comes first.
     */
    private int computeGameOverState() {
        final BattleState match = ActionRouter.match();
        int n;
        if (TextResources.stateType(match.getActivePlayer().getSquare()) == 2) {
            n = 15;
        }
        else if (match.isOnChoiceSquare()) {
            n = 12;
        }
        else {
            n = 13;
        }
        return n;
    }
    /**
     * Next after 17 in mode 3. Without units it defers to computeAltState (4, 13 or 12). Otherwise
     * a choice square gives 6, square kind 6 gives 14, kind 9 gives 15, and anything else gives 7.
     */
    private int computeRankState() {
        final BattleState match = ActionRouter.match();
        int n = 7;
        final int scoreMode = match.getSquareKind();
        if (!match.hasUnits()) {
            n = this.getStateC();
        }
        else if (match.isOnChoiceSquare()) {
            n = 6;
        }
        else if (scoreMode == 6) {
            n = 14;
        }
        else if (scoreMode == 9) {
            n = 15;
        }
        return n;
    }
    /**
     * Square kind 4 maps to 13, kind 3 to 12, and anything else to 4.
     */
    private int computeAltState() {
        int n = 4;
        final int outcome = ActionRouter.match().getSquareKind();
        if (outcome == 4) {
            n = 13;
        }
        else if (outcome == 3) {
            n = 12;
        }
        return n;
    }
    private int getStateAfterMove() {
        return this.computeStateAfterMove();
    }
    /**
     * Next after 5 outside mode 3: a computer player goes to 14. A human goes to 17 on a type-2
     * square, 6 on a choice square and 7 otherwise.
     */
    private int computeStateAfterMove() {
        int n = -1;
        final BattleState match = ActionRouter.match();
        final short type = match.getActivePlayer().getSquare();
        if (match.getActivePlayer().isComputer()) {
            n = 14;
        }
        else {
            if (TextResources.stateType(type) == 2) {
                n = 17;
            }
            else if (match.isOnChoiceSquare()) {
                n = 6;
            }
            else {
                n = 7;
            }
        }
        return n;
    }
    /**
     * Used after states 9 and 13 outside mode 3: 19 when a wedge was won, which then leads to 10,
     * and otherwise 10 directly.
     */
    private int computeSubState() {
        int n = 10;
        final BattleState match = ActionRouter.match();
        if (match.isWedgeWon()) {
            n = 19;
        }
        return n;
    }
    private static int getMaxStates() {
        return 3;
    }
    /**
     * The full table holds 19 slots (0 to 18) and the light table 20 (0 to 19).
     */
    private static int fullCapacity() {
        return 19;
    }
    private static int lightCapacity() {
        return 20;
    }
    private static int getDefaultState() {
        return 7;
    }
    /**
     * The current state leaves, the table is dropped and no state is current. locked and busy keep
     * their values, and updateState must run before another step.
     */
    private void stopAndClear() {
        if (this.hasState()) this.currentObj().leave(!this.isBusy());
        this.freeAll();
        currentState = -999;
    }
    private void freeAll() {
        this.freeStates();
    }
    private static int getFourState() {
        return 4;
    }
    /**
     * Next after 3 in mode 3: 16 when the match is on an event square, else 7.
     */
    private int getAltState() {
        int n = 7;
        final BattleState match = ActionRouter.match();
        if (match.isOnEventSquare()) {
            n = 16;
        }
        return n;
    }
    /**
     * In mode 1 the flag goes through updateSoundMode, which also mutes or restores sound; other
     * modes set only the flag.
     */
    private void setLocked(boolean locked) {
        if (mode != 1) {
            this.locked = locked;
        }
        else {
            this.updateSoundMode(locked);
        }
    }
    private boolean isLocked() {
        return locked;
    }
    private int getStateA() {
        return getMaxStates();
    }
    private int getStateM() {
        return this.resolveAltState();
    }
    private int resolveAltState() {
        return this.getStateZ();
    }
    private int getStateK() {
        return getDefaultState();
    }
    /**
     * Next after 9, and after 13 outside mode 3: mode 3 uses computeIdleState, other modes
     * computeSubState.
     */
    private int getStateI() {
        int n;
        if (this.mode != 3) {
            n = this.computeSubState();
        }
        else {
            n = this.getStateH();
        }
        return n;
    }
    private int getStateH() {
        return this.getStateN();
    }
    private int getStateD() {
        return this.computeEndState();
    }
    private int getStateF() {
        return this.computeGameOverState();
    }
    private int getStateJ() {
        return this.computeRankState();
    }
    private int getStateC() {
        return this.computeAltState();
    }
    private int getStateP() {
        return getFourState();
    }
    /**
     * Must match the table initByMode fills: mode 3 uses 19 slots, the other modes 20.
     */
    private int capacity() {
        int n;
        if (this.mode != 3) {
            n = lightCapacity();
        }
        else {
            n = fullCapacity();
        }
        return n;
    }
    /**
     * The index restored here comes from the last applyState, so the rebuilt table resumes where
     * the match left off.
     */
    private void commitAndSwitch() {
        this.rebuildAndRefresh();
        this.switchState(ActionRouter.match().getSavedState());
    }
    /**
     * Mode 3 follows advanceState's transitions and every other mode follows advanceStateAlt's.
     */
    private void advanceOrWait() {
        if (this.mode != 3) {
            this.advanceStateAlt();
        }
        else {
            this.advanceState();
        }
    }
    private void movePlayerCmd(int playerIndex, short square) {
        this.movePlayer(playerIndex, square);
    }
    private ActionRouter castCurrentState() {
        return this.currentObj();
    }
    private ActionRouter activeRouter() {
        return this.castCurrentState();
    }
    private ActionRouter currentObj() {
        return this.getCurrentStateObject();
    }
    /**
     * Has no bounds or null check of its own; hasState makes that check.
     */
    private ActionRouter getCurrentStateObject() {
        return states[currentState];
    }
    private boolean hasCurrentState() {
        // The -999 test comes first so the array is never indexed with it.
        return currentState != -999 && states[currentState] != null;
    }
    private boolean hasState() {
        return this.hasCurrentState();
    }
    private void switchState(final int state) {
        this.applyStateDirect(state);
    }
    private void rebuildStates() {
        this.initByMode();
    }
    /**
     * Mode 3 table: 19 slots, 0 to 18. Some slots get other router numbers than in the light
     * table; for example, slot 8 gets 27 here and 28 there.
     */
    private void initStatesFull() {
        this.allocateStates();
        this.storeState(0, new ActionRouter(7));
        this.storeState(1, new ActionRouter(24));
        this.storeState(2, new ActionRouter(20));
        this.storeState(3, new ActionRouter(2));
        this.storeState(6, new ActionRouter(12));
        this.storeState(4, new ActionRouter(29));
        this.storeState(7, new ActionRouter(16));
        this.storeState(8, new ActionRouter(27));
        this.storeState(9, new ActionRouter(0));
        this.storeState(5, new ActionRouter(5));
        this.storeState(10, new ActionRouter(25));
        this.storeState(11, new ActionRouter(17));
        this.storeState(13, new ActionRouter(6));
        this.storeState(14, new ActionRouter(9));
        this.storeState(12, new ActionRouter(14));
        this.storeState(16, new ActionRouter(10));
        this.storeState(18, new ActionRouter(23));
        this.storeState(17, new ActionRouter(15));
        this.storeState(15, new ActionRouter(4));
    }
    private void setBusy(boolean active) {
        this.busy = active;
    }
    private boolean isBusy() {
        return this.busy;
    }
    /**
     * Mode 3 fixed steps: 0 to 1 to 2 to 3, 7 to 8 to 9, 4 to 5 to 10, 12, 13 and 18 to 4, and 6,
     * 14 and 15 to 7. Computed steps: 3 goes to 16 or 7, 9 by computeIdleState, 10 to 2 or 11, 16
     * to 17 or 7, and 17 by computeRankState.
     */
    private void advanceState() {
        int n = -1;
        final int state = this.getState();
        if (state == 0) {
            n = 1;
        }
        else if (state == 1) {
            n = 2;
        }
        else if (state == 2) {
            n = this.getStateA();
        }
        else if (state == 3) {
            n = this.getStateM();
        }
        else if (state == 6) {
            n = this.getStateK();
        }
        else if (state == 7) {
            n = 8;
        }
        else if (state == 8) {
            n = 9;
        }
        else if (state == 9) {
            n = this.getStateI();
        }
        else if (state == 4) {
            n = 5;
        }
        else if (state == 5) {
            n = 10;
        }
        else if (state == 10) {
            n = this.getStateO();
        }
        else if (state == 14) {
            n = 7;
        }
        else if (state == 12) {
            n = 4;
        }
        else if (state == 13) {
            n = 4;
        }
        else if (state == 16) {
            n = this.getStateOp();
        }
        else if (state == 18) {
            n = this.getStateP();
        }
        else if (state == 17) {
            n = this.getStateJ();
        }
        else if (state == 15) {
            n = 7;
        }
        this.applyState(n);
    }
    /**
     * Both branches test isDone the same way: 11 when the match is done, else back to 2.
     */
    private int getStateO() {
        int n;
        if (this.mode != 3) {
            n = this.computeModeS();
        }
        else {
            n = this.computeModeD();
        }
        return n;
    }
    private int computeModeS() {
        int n = 2;
        if (ActionRouter.match().isDone()) {
            n = 11;
        }
        return n;
    }
    private int computeModeD() {
        int n = 2;
        if (ActionRouter.match().isDone()) {
            n = 11;
        }
        return n;
    }
    /**
     * Walks capacity() slots, so it relies on mode matching the one the table was built with.
     */
    private void freeStates() {
        final ActionRouter[] states = this.states;
        if (states != null) {
            for (int capacity = this.capacity(), i = 0; i < capacity; ++i) {
                if (states[i] != null) {
                    states[i] = null;
                }
            }
            this.states = null;
        }
    }
    /**
     * Modes 0 and 2 and any other value get an all-null table, so hasState is false for every
     * index.
     */
    private void initByMode() {
        switch (this.mode) {
            case 1: {
                this.initStatesLight();
                break;
            }
            case 3: {
                this.initStatesFull();
                break;
            }
            default: {
                this.allocateStates();
                break;
            }
        }
    }
    private void rebuildAndRefresh() {
        this.rebuildStates();
        final BoardScreen screen = TextResources.getGameScreen();
        final GameRoot board = screen.board;
        // After the rebuild, the board's walker reapplies the match to the world, and the board is
        // invalidated.
        board.walker.applyMove(ActionRouter.match(), board.getWorld());
        screen.board.invalidate();
    }
    /**
     * Mode 1 only: key 4, while a computer player is active and the current router
     * isInterruptible, turns on skipping in the match. The key is then handled as usual.
     */
    private boolean handleKeyInputWithLock(final int n) {
        if (n == 4) {
            final BattleState match = ActionRouter.match();
            if (match.getActivePlayer().isComputer() && this.activeRouter().isInterruptible()) {
                match.setSkipping(true);
            }
        }
        return this.sendKey(n);
    }
    /**
     * Starts at 4. On an event square with no units, the result is 17 if the match is done and 18
     * otherwise. An answered question with the match done or over time overrides this to 10. For
     * example, answered, not done and not over time on an ordinary square gives 4.
     */
    private int computeIdleState() {
        final BattleState match = ActionRouter.match();
        int n = 4;
        final boolean finished = match.isDone();
        if (match.isOnEventSquare() && !match.hasUnits()) {
            if (finished) {
                n = 17;
            }
            else {
                n = 18;
            }
        }
        if (match.isAnswered() && (finished || match.isOverTime())) {

            n = 10;
        }
        return n;
    }
    /**
     * Dispatch returns 1 to request another step and 2 for not handled; a 1 sets busy.
     */
    private boolean sendPointerPressed(final int key) {
        boolean handled = false;
        if (this.hasState()) {
            // The key argument is not passed on; the router's onKeyRepeated takes none.
            final int result = this.activeRouter().onKeyRepeated();
            final boolean active = this.isBusy() || result == 1;
            this.setBusy(active);
            handled = (result != 2);
        }
        return handled;
    }
    private boolean sendPointerReleased(final int position) {
        boolean handled = false;
        if (this.hasState()) {
            // Same result rules as sendPointerPressed; here the position is passed to the router.
            final int result = this.activeRouter().onPointer(position);
            final boolean active = this.isBusy() || result == 1;
            this.setBusy(active);
            handled = (result != 2);
        }
        return handled;
    }
    private boolean sendKey(final int key) {
        boolean handled = false;
        if (this.hasState()) {
            final Slot[] patterns = ActionRouter.patterns();
            // With flag 20 set, key 1 confirms the selection and key 0 cycles the choice within 0
            // to 5 (5 wraps to 0).
            if (key == 1 && TextResources.findSlot(20, patterns).isSet()) {
                this.doWait();
            }
            else if (key == 0 && TextResources.findSlot(20, patterns).isSet()) {
                final int lastChoice = 5;
                final BattleState match = ActionRouter.match();
                final int choice = ActionRouter.wrap(match.getQuestion().chosenAnswer + 1, 0, lastChoice);
                this.applyInput(choice);
            }
            // The key still goes to the current router, which after doWait or applyInput can be
            // state 7's.
            final int result = this.activeRouter().onKey(key);
            final boolean active = this.isBusy() || result == 1;
            this.setBusy(active);
            handled = (result != 2);
        }
        return handled;
    }
    private boolean sendKeyReleased(final int n) {
        boolean handled = false;
        if (this.hasState()) {
            // The key code is not passed on; the router's onKeyReleased takes none.
            final int result = this.activeRouter().onKeyReleased();
            final boolean active = this.isBusy() || result == 1;
            this.setBusy(active);
            handled = (result != 2);
        }
        return handled;
    }
    private int getStateOp() {
        return getDefaultEndState();
    }
    /**
     * 17 if the match has units, else 7.
     */
    private static int getDefaultEndState() {
        int n = 7;
        final BattleState match = ActionRouter.match();
        if (match.hasUnits()) {
            n = 17;
        }
        return n;
    }
    private int getStateN() {
        return this.computeIdleState();
    }
    private int getStateL() {
        return getMenuStateId();
    }
    /**
     * Transitions for every mode but 3. Fixed steps: 0 to 1 to 2 to 3, 17 to 18 to 4, 4 to 5, 6 to
     * 7 to 8 to 9, 19 to 10, 12 to 13, and 15 to 16 to 4. Computed steps: 3 by computeEndState, 5
     * by computeStateAfterMove, 9 and 13 by computeSubState, 10 to 2 or 11, and 14 by
     * computeGameOverState. For example, a human ending a move on a type-2 square goes 5, 17, 18,
     * 4.
     */
    private void advanceStateAlt() {
        int n = -1;
        final int state = this.getState();
        if (state == 0) {
            n = 1;
        }
        else if (state == 1) {
            n = 2;
        }
        else if (state == 2) {
            n = this.getStateL();
        }
        else if (state == 3) {
            n = this.getStateD();
        }
        else if (state == 17) {
            n = 18;
        }
        else if (state == 18) {
            n = 4;
        }
        else if (state == 4) {
            n = 5;
        }
        else if (state == 5) {
            n = this.getStateAfterMove();
        }
        else if (state == 6) {
            n = 7;
        }
        else if (state == 7) {
            n = 8;
        }
        else if (state == 8) {
            n = 9;
        }
        else if (state == 9) {
            n = this.getStateI();
        }
        else if (state == 10) {
            n = this.getStateO();
        }
        else if (state == 19) {
            n = 10;
        }
        else if (state == 11) {}
        else if (state == 12) {
            n = 13;
        }
        else if (state == 13) {
            n = this.getStateI();
        }
        else if (state == 14) {
            n = this.getStateF();
        }
        else if (state == 15) {
            n = 16;
        }
        else if (state == 16) {
            n = 4;
        }
        this.applyState(n);
    }
    private int getStateZ() {
        return this.getAltState();
    }
    private static int getMenuStateId() {
        return 3;
    }
    /**
     * Mode 1 goes through handleKeyInputWithLock for the key-4 skip, and other modes go straight
     * to sendKey. The result is false when no state is current or the router reports the key
     * unhandled.
     */
    public boolean onKey(int key) {
        boolean result;
        if (this.mode != 1) {
            result = this.sendKey(key);
        }
        else {
            result = this.handleKeyInputWithLock(key);
        }
        return result;
    }
    public boolean onKeyReleased(final int key) {
        return this.sendKeyReleased(key);
    }
    public boolean onPointerPressed(final int position) {
        return this.sendPointerPressed(position);
    }
    public boolean onPointerReleased(final int position) {
        return this.sendPointerReleased(position);
    }
    public final void step() {
        this.runLoop();
    }
    /**
     * Call before dropping the machine so that the current state gets its leave call.
     */
    public final void finish() {
        this.stopAndClear();
    }

    /**
     * Every mode ends in clearStates, with no table, state -999 and unlocked; updateState then
     * builds the table.
     */
    public StateMachine(final int mode) {
        this.mode = (byte)mode;
        switch (mode) {
            case 0: {
                this.clearStates();
                break;
            }
            case 2: {
                this.clearAll();
                break;
            }
            default: {
                this.resetInternal();
                break;
            }
        }
    }

    private void setRollCmd(int roll) {
        this.setRoll(roll);
    }
}
