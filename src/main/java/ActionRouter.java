/*
 * Runs one step of a turn-based board game round. Each instance is built with a kind code from 0
 * upward, and the public enter, update, leave, onKey, onPointer, canSkip and isInterruptible calls
 * switch on that code to reach the matching enter…, update…, leave… and on…Key methods. enter()
 * and update() report true when their step returns 1, and leave(cancelled) runs the exit steps.
 * State shared across calls and between instances lives in TextResources static fields (path
 * stage, state start time, menu and HUD flags) and in SlotManager timers named by small ids such
 * as 5 to 22. The remaining static members are helpers: sorted table lookup with packed rows,
 * locale resolution, 16.16 fixed-point math, list and button layout, record store access, CRC-32,
 * a linear congruential random source and path search over the board graph.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class ActionRouter {

    /**
     * Set by the wedge-won state while its animation runs and cleared once the wedge is awarded.
     * The turn-info state clears it on entry and sets it after closing the info box at 750 ms, so
     * closeInfo runs once per entry.
     */
    public boolean pending;
    /**
     * Selects the branch of every dispatching switch. Codes 29 and above fall to the path-choosing
     * state in runEnter, runUpdate and runLeave, while runKey and onPointer send only 29 there.
     */
    public byte kind;
    /**
     * Used by two kinds. The delay state (26) counts it down once per update, and the timed pick
     * state (27) keeps in it the last roll shown, so the countdown restarts only when the roll
     * changes.
     */
    public int phase;

    /**
     * The soft key mode codes returned by these small methods are passed to setMode on the soft
     * key holder. During a CPU turn, resolveLeftSoftKey may replace the requested left code.
     */
    private static int leftSoftKeyOk() {
        return 8;
    }

    private static int leftSoftKeyRoll() {
        return 3;
    }

    /**
     * Invalidates the HUD and raises hudDirty, so updatePath redraws the board HUD once the HUD is
     * idle and the path stage is 2 or 3.
     */
    private static void refreshHud() {
        TextResources.getGameScreen().hud.invalidate();
        TextResources.hudDirty = true;
    }

    private void showWedgesLeft() {
        BattleState match = match();
        MenuScreen4 popup = TextResources.getGameScreen().popup;
        // remaining is the number of wedges the active player still needs; max clamps it at 0. For
        // example, 6 to win and 7 won gives 0 rather than -1.
        int remaining = max(0, match.getWedgesToWin() - match.getActivePlayer().getWedgesWon(match));
        popup.showWedgeWon(match.getCategory(), remaining);
    }

    private void initPhase() {
        phase = 6;
    }

    private static void clearMenuShown() {
        TextResources.menuShown = false;
    }

    /**
     * Maps the square kind under the active player to a hint code, which showEventHint turns into
     * a popup message and onEventKey passes to setBit on dismissal. Square kinds without an entry
     * give 12, which shows message 19.
     */
    private int hintCodeForEvent() {
        int code = 12;
        int mode = currentMatch().getSquareKind();
        if (mode == 4) {
            code = 3;
        } else if (mode == 6) {
            code = 4;
        } else if (mode == 9) {
            code = 7;
        } else if (mode == 3) {
            code = 5;
        } else if (mode == 8) {
            code = 6;
        }
        return code;
    }

    /**
     * Classic matches give 0. Otherwise the code is 2 while profile bit 2 is unset, then 8 when
     * the map has a special cell, else 12.
     */
    private int hintCodeForBoard() {
        BattleState match = match();
        int code = 12;
        if (match.isClassic()) {
            code = 0;
        } else {
            PlayerState profile = Game.getProfile();
            MapData graph = currentMatch().getMap();
            if (!profile.hasBit(2)) {
                code = 2;
            } else if (graph.hasSpecialCell()) {
                code = 8;
            }
        }
        return code;
    }

    /**
     * Challenge matches give 9 only on square kind 1. Other matches give 1 when the session rules
     * report mode 1. Everything else gives 12.
     */
    private int hintCodeForPlayer() {
        int code = 12;
        BattleState match = match();
        if (match.isChallenge()) {
            if (match.getSquareKind() == 1) {
                code = 9;
            }
        } else if (TextResources.session.getRules().getMode() == 1) {
            code = 1;
        }
        return code;
    }

    private static void closeMenuPanel() {
        TextResources.getGameScreen().results.reset();
        TextResources.getGameScreen().menu.close();
    }

    private static MainScreen choicePanel() {
        return TextResources.getGameScreen().choicePanel;
    }

    /**
     * At challenge level 24, while the profile still allows hint 10, a note (message 12) comes
     * first and the end-of-game menu waits until onGameOverKey dismisses it with key 4 and sets
     * bit 10. In every other case the menu opens at once.
     */
    private int enterGameOver() {
        int result = enterCommon();
        BattleState match = match();
        int usable = 0;
        if (match.isChallenge()) {
            PlayerState profile = Game.getProfile();
            if (match.getLevel() == 24 && profile.canShowHint(match, 10)) {
                usable = 1;
            } else {
                usable = 0;
            }
        }
        if (usable != 0) {
            MenuScreen4 popup = TextResources.getGameScreen().popup;
            setLeftSoftKey(leftSoftKeyOk());
            setRightSoftKey(rightSoftKeyMenu());
            popup.showMessage(12);
        } else {
            doShowGameOver();
        }
        return result;
    }

    /**
     * Clears the path flags and shows the HUD, then branches on isDone(). While moves remain, a
     * path is chosen, stage 1 starts with timer 7 and the full route is shown. Otherwise the route
     * display is removed and the state jumps straight to stage 3 with the HUD drawn and the select
     * key shown.
     */
    private int enterPath() {
        int result = enterCommon();
        BattleState match = match();
        BoardScreen screen = TextResources.getGameScreen();
        GameRoot board = screen.board;
        BitGrid layout = board.getWorld();
        Actor animator = board.getTokenLayer();
        GameScreen hud = screen.hud;
        MoveApplier camera = board.walker;
        MapData graph = match.getMap();
        TextResources.pathConfirmed = false;
        TextResources.pathStage = 0;
        TextResources.hudDirty = true;
        hud.setEnabled(true);
        hud.setVisible(true);
        if (!match.isDone()) {
            match.applyGraphics(layout);
            if (match.isChallenge()) {
                match.finishTurn();
            }
            match.setSelectedIndex(match.choosePath());
            // startPathTimer(7) recomputes the lengths of timers 7 and 8 from the path sizes and
            // the selected index, so the selection must be set before this call.
            startPathTimer(7);
            TextResources.pathStage = 1;
            camera.applyComplexMove(match, animator, layout);
            short field = TextResources.squareOf(match.getCurrentSequence());
            hud.clear();
            hud.showSquare(graph, field, match);
            hud.setHighlight(match.isChallenge());
        } else {
            startPathTimer(9);
            TextResources.pathStage = 3;
            camera.removeMove(match, animator, layout);
            short field = TextResources.squareOf(match.getCurrentSequence());
            hud.clear();
            hud.showSquare(graph, field, match);
            doShowPathDone();
            // The HUD was just drawn here, so hudDirty is lowered to keep updatePath from drawing
            // it again.
            TextResources.hudDirty = false;
        }
        return result;
    }

    /**
     * Prepares the answer display. updateAnswerResult then waits on timers 5 and 6, which are
     * started here.
     */
    private int enterAnswerResult() {
        int result = enterCommon();
        BattleState match = match();
        PaletteState selection = match.getQuestion();
        GameScreen hud = getHud();
        SlotManager timers = timers();
        hud.setVisible(true);
        hud.setHighlight(match.isChallenge());
        hud.setDieVisible(true);
        if (match.isClassic()) {
            hud.setEnabled(false);
        } else {
            TextResources.getGameScreen().sidebar().refreshPanel();
        }
        // When time ran out, only timer 6 (the wrong-answer wait) starts and no answer is marked.
        if (match.isOverTime()) {
            timers.startSlotSimple(6, forwardSpeed());
            timers.refreshSlot(6);
        } else {
            hud.markAnswers(selection.rightAnswer);
            if (match.isChallenge() && !match.isAnsweredRight()) {
                // A wrong challenge answer sets the timed card's die to 1.
                TextResources.getGameScreen().timedCard().setDieValue(1);
            }
            // Timer 5 runs after a right answer, with timer 12 started alongside; timer 6 runs
            // after a wrong one.
            int timer = 6;
            if (match.isAnsweredRight()) {
                timer = 5;
                timers.startSlotAt(12, forwardSpeed(), true);
            }
            timers.startSlotSimple(timer, forwardSpeed());
        }
        return result;
    }

    /**
     * Shows the square the CPU is heading to, then settles its answer.
     */
    private int enterCpuAnswer() {
        int result = enterCommon();
        BattleState match = match();
        GameScreen hud = TextResources.getGameScreen().hud;
        PlayerState player = match.getActivePlayer();
        SlotManager timers = timers();
        hud.showSquare(match.getMap(), player.getNextSquare(), match);
        hud.setVisible(true);
        hud.update();
        boolean correct = match.isAnsweredRight();
        // If no answer has been recorded yet, the CPU's result is drawn now with cpuAnswersRight
        // and recorded. An answer already recorded is reused.
        if (!match.isAnswered()) {
            correct = TextResources.cpuAnswersRight(player);
            match.recordAnswer(correct);
        }
        hud.setHighlight(correct);
        // Timer 5 runs for a right answer and timer 6 for a wrong one, and the other is stopped.
        // updateCpuAnswer ends once isCellReady reports neither.
        int first = 6;
        int second = 5;
        if (correct) {
            first = 5;
            second = 6;
        }
        timers.startSlotAt(first, forwardSpeed(), true);
        timers.stopSlot(second);
        return result;
    }

    /**
     * Reuses the options entry for the HUD layout and the locked check, which returns 1 and ends
     * the state for a locked question. It then stores the current timed roll on the match and
     * shows it on the score panel before the countdown starts.
     */
    private int enterPick() {
        int result = enterOptions();
        BattleState match = currentMatch();
        TitleScreen panel = getScorePanel();
        int roll = currentMatch().getTimedRoll();
        match.setRoll(roll);
        panel.setDieValue(roll);
        panel.startCountdown();
        TextResources.getGameScreen().sidebar().refreshPanel();
        return result;
    }

    /**
     * Opens the tab panel for the square kind and starts timer 21 once. updateEvent waits for that
     * timer before deciding on a hint.
     */
    private int enterEvent() {
        int result = enterCommon();
        TabPanel.open(currentMatch().getSquareKind(), false);
        doStartTimerOnce(21, forwardSpeed());
        return result;
    }

    private int enterChoice() {
        enterCommon();
        getChoicePanel().setOpen(true);
        TextResources.getGameScreen().hud.invalidate();
        return 0;
    }

    /**
     * Returns 1, so the state ends on entry. The roll is stored on the active player with setBits
     * before it is shown.
     */
    private int enterRollDie() {
        enterCommon();
        BattleState match = match();
        int roll = match.rollDie();
        match.getActivePlayer().setBits(roll);
        // the die shows the roll
        getHud().setDieValue(roll);
        return 1;
    }

    /**
     * Starts timer 22 once. updateCountdown later swaps it for timer 21 started with a 1000 delay
     * and ends when 21 is done.
     */
    private int enterCountdown() {
        int result = enterCommon();
        BattleState match = currentMatch();
        TabPanel.open(match.getSquareKind(), true);
        TabPanel.open(match.getSquareKind(), true);
        doStartTimerOnce(22, forwardSpeed());
        return result;
    }

    /**
     * Moves the active player's token to the top rank on its square. Timer 10 runs only when the
     * rank actually changed, and updateReorder ends once isCellReady(10) is false.
     */
    private int enterReorder() {
        enterCommon();
        BattleState match = match();
        int index = match.getActive();
        if (moveToRankSlot(match.getPlayer(index), index, match, TextResources.getGameScreen().board.getTokenLayer())) {
            doStartTimer(10, forwardSpeed(), true);
        }
        return 0;
    }

    /**
     * Ends at once. The effect comes from leavePass, which adds 2 to the active player's bits
     * unless the state was cancelled.
     */
    private int enterPass() {
        enterCommon();
        return 1;
    }

    /**
     * Ends the match on the current match object and finishes at once.
     */
    private int enterFinish() {
        enterCommon();
        currentMatch().endMatch();
        return 1;
    }

    /**
     * Shared entry step for every state. It resets the two soft-key labels for this kind and
     * sets the state start time used by elapsed().
     */
    private int enterCommon() {
        int result = idleResult();
        setLeftSoftKey(defaultLeftSoftKey());
        setRightSoftKey(defaultRightSoftKey());
        doResetStateTime();
        return result;
    }

    /**
     * phase becomes 2 only when the match allows skipping and is waiting; that case also clears
     * the waiting flag. Otherwise phase is 0. updateDelay decrements before testing, so 0 ends on
     * the first update and 2 ends on the third.
     */
    private int enterDelay() {
        enterCommon();
        BattleState match = match();
        int waiting;
        if (match.canSkip() && match.isWaiting()) {
            waiting = 1;
        } else {
            waiting = 0;
        }
        if (waiting != 0) {
            match.setWaiting(false);
        }
        int delay;
        if (waiting != 0) {
            delay = 2;
        } else {
            delay = 0;
        }
        phase = delay;
        return 0;
    }

    private int enterCpuRollDie() {
        // rollDie() rolls anew on each call, so this second roll replaces enterRollDie's.
        enterRollDie();
        BattleState match = match();
        int roll = match.rollDie();
        match.getActivePlayer().setBits(roll);
        getHud().setDieValue(roll);
        return 1;
    }

    /**
     * Posts event 7 and raises pending in every case. The wedge animation starts only if the
     * player lacks the wedge for the current category; updateWedgeWon waits for SceneView.isBusy
     * to clear before awarding it.
     */
    private int enterWedgeWon() {
        int result = enterCommon();
        queue(7);
        BattleState match = match();
        SceneView animator = (SceneView) TextResources.getGameScreen().board.getTokenLayer();
        pending = true;
        int index = match.getCategory();
        if (!match.getActivePlayer().hasWedge(index)) {
            animator.startWedge(index);
        }
        return result;
    }

    /**
     * Settles the turn and returns 1. A won match is ended first. If the match is then done, its
     * result goes to the profile stats; otherwise the turn passes to the next player only after a
     * wrong answer.
     */
    private int enterTally() {
        enterCommon();
        BattleState match = match();
        match.getQuestion().used = false;
        if (match.isWon()) {
            match.endMatch();
        }
        if (match.isDone()) {
            PlayerStats record = Game.getProfile().getStats();
            match.endMatch();
            if (match.isClassic()) {
                boolean won;
                // In classic mode the game counts as won only when player 0 is active at the end.
                if (match.getActive() == 0) {
                    won = true;
                } else {
                    won = false;
                }
                record.recordGame(won);
            } else {
                PlayerState player = match.getActivePlayer();
                PlayerState scorer;
                // When the active player is a CPU, the attempts total is taken from player 0's
                // category stats instead.
                if (player.isComputer()) {
                    scorer = match.getPlayer(0);
                } else {
                    scorer = player;
                }
                PlayerStats scorerRecord = scorer.getCategoryStats();
                short score = scorerRecord.getTotalAttempts();
                BattleState current = currentMatch();
                int level = current.getLevel();
                // The attempts total is located in the level table with findSegment, and that row
                // index, with 2, decides the medal through earnsMedal.
                boolean medal = TextResources.earnsMedal(findSegment(scorerRecord.getTotalAttempts(), current.levelTable()), 2);
                if (!match.getActivePlayer().isComputer()) {
                    int best = record.getBest(level);
                    boolean newRecord;
                    // best -1 means the level has no record, so any score is a new record.
                    if (score >= best && best != -1) {
                        newRecord = false;
                    } else {
                        newRecord = true;
                    }
                    current.setNewRecord(newRecord);
                }
                record.recordLevelResult(level, score, medal);
            }
        } else if (!match.isAnsweredRight()) {
            match.advanceActive();
        }
        return 1;
    }

    private int enterResult() {
        int result = enterCommon();
        TextResources.getGameScreen().sidebar().setActive(false);
        TabPanel.open(currentMatch().getSquareKind(), false);
        return result;
    }

    /**
     * The turn popup appears only after a wrong answer and when more than one player is in the
     * match. Otherwise the result is 1 and the state ends on entry.
     */
    private int enterTurnStart() {
        int result = enterCommon();
        BattleState match = match();
        PlayerState player = match.getActivePlayer();
        if (!match.isAnsweredRight() && match.getCount() != 1) {
            BoardScreen screen = TextResources.getGameScreen();
            GameRoot board = screen.board;
            BitGrid layout = board.getWorld();
            MenuScreen4 popup = screen.popup;
            GameScreen hud = screen.hud;
            int index = match.getActive();
            match.setWaiting(false);
            board.walker.applyMove(match, layout);
            // Classic matches also select the sidebar entry and start timer 15; leaveTurnStart
            // stops that timer again for classic matches.
            if (match.isClassic()) {
                screen.sidebar().select(index);
                timers().startSlotAt(15, forwardSpeed(), true);
            }
            // The turn popup stays up until dismissed, unless the current player is a CPU; then it
            // closes after 1500 ms.
            int duration = Integer.MAX_VALUE;
            if (player.isComputer()) {
                duration = 1500;
            }
            TextResources.turnPopupDuration = duration;
            int offset = 0;
            if (match.getPlayer(1).isComputer()) {
                offset = 4;
            }
            // Offset 4 picks the second set of turn messages when the second player is a CPU.
            popup.showMessage(offset + index, turnIconFrame(index));
            hud.invalidate();
        } else {
            result = 1;
        }
        // In a challenge, the sidebar wedges are refreshed for the active player whether or not
        // the popup was shown.
        if (match.isChallenge()) {
            TabPanel sidebar = TextResources.getGameScreen().sidebar();
            sidebar.showWedges(player, match.getActive());
            sidebar.select(match.getActive());
        }
        return result;
    }

    /**
     * Confirms the category and sets the question's count to 2. onPickKey takes count - 1 as the
     * last answer index, so only answers 0 and 1 stay reachable.
     */
    private int enterMarkDone() {
        enterCommon();
        BattleState match = match();
        match.confirmCategory(true);
        match.getQuestion().count = 2;
        return 1;
    }

    /**
     * menuOpenedAt -1 keeps the menu timeout in updateInfo off until timer 14 finishes and
     * openMenuTimer stamps the time. Timer 13 drives the info box, and timer 15 is stopped again
     * by doHideInfoBoard.
     */
    private int enterInfo() {
        int result = enterCommon();
        TextResources.menuOpenedAt = -1;
        BoardScreen screen = TextResources.getGameScreen();
        InfoBox infoBox = screen.infoBox;
        infoBox.setHighlight(match().isChallenge());
        SlotManager timers = timers();
        infoBox.setVisible(true);
        timers.startSlotSimple(13, forwardSpeed());
        timers.startSlotAt(15, forwardSpeed(), true);
        screen.hud.invalidate();
        return result;
    }

    /**
     * Lays out the HUD with the die visible. A locked question returns 1, which ends the state on
     * entry.
     */
    private int enterOptions() {
        int result = enterCommon();
        PaletteState selection = match().getQuestion();
        GameScreen hud = getHud();
        hud.setEnabled(false);
        hud.setVisible(true);
        hud.setDieVisible(true);
        hud.layout();
        if (selection.locked) {
            result = 1;
        }
        return result;
    }

    /**
     * menuShown starts false, so updateSelect shows the question on its first pass.
     */
    private int enterSelect() {
        int result = enterCommon();
        TextResources.menuShown = false;
        History history = getHistory();
        BattleState match = match();
        int index = match.getCategory();
        GameScreen hud = getHud();
        hud.invalidate();
        hud.setVisible(true);
        // Soft keys are shown here only for a locked question whose category is not yet in the
        // history. updateSelect hides them again when it shows the question.
        if (match.getQuestion().locked && !history.contains(index)) {
            getUiEngine().setSoftkeysVisible(true);
        }
        if (match.isChallenge()) {
            TextResources.getGameScreen().sidebar().refreshPanel();
        }
        return result;
    }

    private int enterSync() {
        enterCommon();
        BattleState match = match();
        match.confirmCategory(match.getActivePlayer().isReady());
        return 1;
    }

    /**
     * Sets up a move to targetField and then runs the move entry. A target equal to the current
     * square returns 1 and ends at once.
     */
    private int enterMoveTo() {
        int result = 0;
        BattleState match = match();
        short target = getTargetField();
        PlayerState player = match.getActivePlayer();
        if (target != player.getSquare()) {
            // The third argument is the stacking position, here the number of players already on
            // the target.
            player.setNextSquare(target, target, match.countPlayersOn(target));
        } else {
            result = 1;
        }
        // Must run after setNextSquare, because enterMove reads the next square and compares it
        // with the current one.
        enterMove();
        return result;
    }

    /**
     * Aims the board view first at the goal and then at the home field. It hides the tokens on the
     * home field and the banner; enterRegroup later shows the tokens again.
     */
    private int enterStart() {
        int result = enterCommon();
        BattleState match = match();
        MapData graph = match.getMap();
        BoardScreen screen = TextResources.getGameScreen();
        GameRoot board = screen.board;
        Actor animator = board.getTokenLayer();
        BitGrid layout = board.getWorld();
        Banner banner = screen.banner;
        MoveApplier camera = board.walker;
        camera.applyPairMove(graph.getGoal(), match, layout);
        camera.applyPairMove(homeField(), match, layout);
        animator.setTokensVisibleAt(homeField(), false, match);
        screen.banner.setVisible(false);
        banner.setVisible(false);
        banner.setActive(false);
        screen.hud.invalidate();
        if (match.isChallenge()) {
            // In a challenge, the popup text comes from item 96 of that resource, with placeholder
            // 0 replaced by the level counted from 1, so level 0 shows as 1.
            TextBuffer message = new TextBuffer(textAt(TextResources.openResource(221211), 96), 1);
            replacePlaceholder(message, 0, new TextBuffer(currentMatch().getLevel() + 1, 1));
            screen.popup.start(message);
        }
        return result;
    }

    private int enterTurnInfo() {
        int result = enterInfo();
        BattleState match = match();
        TextResources.getGameScreen().infoBox.setHighlight(match.isChallenge());
        TextResources.getGameScreen().hud.invalidate();
        pending = false;
        return result;
    }

    /**
     * Shows the next square on the HUD and clears moveDone, so updateMove runs the step animation.
     */
    private int enterMove() {
        int result = enterCommon();
        TextResources.moveDone = false;
        BattleState match = match();
        PlayerState player = match.getActivePlayer();
        GameScreen hud = TextResources.getGameScreen().hud;
        hud.showSquare(match.getMap(), player.getNextSquare(), match);
        hud.setVisible(true);
        hud.update();
        // When the next square is already the current one, the clock is set back 1388 ms so
        // updateMove's time >= 1388 branch applies on the first update. moveDone also skips the
        // step animation.
        if (player.isNextSquareCurrent()) {
            rewindClock(1388);
            TextResources.moveDone = true;
        }
        return result;
    }

    private static int idleResult() {
        return 0;
    }

    /**
     * Sends every token back to the home field. Index i gets rank last - i; with 4 players,
     * indices 3, 2, 1, 0 get ranks 0, 1, 2, 3.
     */
    private int enterRegroup() {
        int result = enterCommon();
        BattleState match = match();
        int last = match.getCount() - 1;
        BoardScreen screen = TextResources.getGameScreen();
        Actor animator = screen.board.getTokenLayer();
        screen.banner.setVisible(false);
        screen.hud.invalidate();
        // The clock is set 500 ms back to match the 500 passed to advanceBounded below.
        // regroupIndex starts at the last index, and updateRegroup releases lower indices one at a
        // time.
        rewindClock(500);
        TextResources.regroupIndex = last;
        for (int i = last; i >= 0; i--) {
            PlayerState player = match.getPlayer(i);
            int rank = last - i;
            player.setLevel(rank);
            player.setNextSquare(homeField(), player.getSquare(), rank);
            animator.advanceBounded(player, slotOf(i), 500, 5, 1000);
        }
        animator.setTokensVisibleAt(homeField(), true, match);
        return result;
    }

    /**
     * Message ids for hintCodeForEvent's codes. Code 12 and any unmatched value show message 19.
     */
    private void showEventHint(int code) {
        MenuScreen4 popup = TextResources.getGameScreen().popup;
        int message = 19;
        if (code == 3) {
            message = 15;
        } else if (code == 4) {
            message = 18;
        } else if (code == 7) {
            message = 16;
        } else if (code == 5) {
            message = 17;
        } else if (code == 6) {
            message = 8;
        }
        popup.showMessage(message);
    }

    /**
     * Message ids for hintCodeForBoard's codes 0, 8 and 2. Code 12 and any other value show
     * message 19.
     */
    private void showBoardHint(int code) {
        MenuScreen4 popup = TextResources.getGameScreen().popup;
        int message = 19;
        if (code == 0) {
            message = 9;
        } else if (code == 8) {
            message = 14;
        } else if (code == 2) {
            message = 13;
        }
        popup.showMessage(message);
    }

    /**
     * Message ids for hintCodeForPlayer's codes 1 and 9. Code 12 and any other value show message
     * 19.
     */
    private void showPlayerHint(int code) {
        MenuScreen4 popup = TextResources.getGameScreen().popup;
        int message = 19;
        if (code == 1) {
            message = 10;
        } else if (code == 9) {
            message = 11;
        }
        popup.showMessage(message);
    }

    private static GameScreen hud() {
        return TextResources.getGameScreen().hud;
    }

    /**
     * Moves the selected path by one and wraps past either end; with 3 paths, index 2 stepped
     * forward gives 0. It needs at least one path, since wrap divides by the path count.
     */
    private void stepCursor(boolean forward) {
        BattleState match = match();
        int cursor = match.getSelectedIndex();
        int step;
        if (forward) {
            step = 1;
        } else {
            step = -1;
        }
        match.setSelectedIndex(wrap(cursor + step, 0, match.getPathCount() - 1));
    }

    /**
     * True once more than 500 ms of clock time have passed since openMenuTimer stored
     * menuOpenedAt.
     */
    private boolean menuTimedOut() {
        if (currentTime() - TextResources.menuOpenedAt > 500) {
            return true;
        }
        return false;
    }

    /**
     * Re-dispatches an unhandled key 5 to the home menu as key -36 and reports the key handled
     * with 0.
     */
    private int sendBack() {
        pressKey(-36);
        return 0;
    }

    private static DualPieceHolder softKeys() {
        return gameScene().pieceHolders;
    }

    private static int clockTime() {
        return clock().total;
    }

    private static int noUpdate() {
        return 0;
    }

    /**
     * Path stages: 1 means the first delay (timer 7), after which the whole route is shown. Then
     * the state alternates between 3 (show, timer 9) and 2 (step, timer 8). Stage 3 returns 1 only
     * after confirmPath set pathConfirmed.
     */
    private int updatePath() {
        int result = 0;
        BattleState match = match();
        BoardScreen screen = TextResources.getGameScreen();
        GameScreen hud = screen.hud;
        // Each stage waits until SlotManager.isCellReady reports its timer not ready, then starts
        // the timer of the next stage.
        int stage = TextResources.pathStage;
        if (stage == 1) {
            if (!SlotManager.isCellReady(7)) {
                GameRoot board = screen.board;
                Actor animator = board.getTokenLayer();
                BitGrid layout = board.getWorld();
                // Leaving stage 1 removes the full route display before stage 3 shows the selected
                // path alone.
                board.walker.removeMove(match, animator, layout);
                startPathTimer(9);
                TextResources.pathStage = 3;
            }
        } else if (stage == 2) {
            if (!SlotManager.isCellReady(8)) {
                startPathTimer(9);
                TextResources.pathStage = 3;
            }
        } else if (stage == 3 && !SlotManager.isCellReady(9)) {
            if (TextResources.pathConfirmed) {
                result = 1;
            } else {
                startPathTimer(8);
                TextResources.pathStage = 2;
            }
        }
        // The stage is read again after the transitions, so a change made on this tick already
        // counts for the redraw test.
        int current = TextResources.pathStage;
        // The selected path's HUD is drawn once per raised hudDirty, only while the HUD is idle in
        // stage 2 or 3. refreshHud raises the flag again after each cursor move.
        if (TextResources.hudDirty && hud.isIdle() && (current == 3 || current == 2)) {
            doShowBoardHud();
            doShowPathDone();
            TextResources.hudDirty = false;
        }
        // A CPU player's path is confirmed automatically after one second.
        if (!TextResources.pathConfirmed && match.getActivePlayer().isComputer() && elapsed() > 1000) {
            result = confirmPath();
        }
        return result;
    }

    /**
     * Holds the answer display until its timers run out and the HUD has stepped back to its start.
     */
    private int updateAnswerResult() {
        int result = 0;
        SlotManager timers = timers();
        boolean correct = match().isAnsweredRight();
        GameScreen hud = getHud();
        // A right answer skips the wait for timer 6. A wrong one waits until isSlotDone(6).
        if (correct || timers.isSlotDone(6)) {
            if (!SlotManager.isCellReady(5)) {
                timers.startSlotSimple(5, forwardSpeed());
            } else if (timers.isSlotDone(5)) {
                // While timer 5 is done, the HUD is stepped with advance on ticks without
                // animation. When it reports isAtStart, it is hidden and reset and the state ends.
                if (!GameScreen.isAnimating() && !hud.isAtStart()) {
                    hud.advance();
                }
                if (hud.isAtStart()) {
                    hud.setVisible(false);
                    hud.reset();
                    result = 1;
                }
            }
        }
        return result;
    }

    private int updateCpuAnswer() {
        int result = 0;
        if (!SlotManager.isCellReady(5) && !SlotManager.isCellReady(6)) {
            result = 1;
        }
        return result;
    }

    /**
     * Each tick first adds the time since the previous tick to the answer time and restarts the
     * clock (markMoveTime).
     */
    private int updatePick() {
        int result = pickResult();
        doMarkMoveTime();
        BattleState match = currentMatch();
        SlotManager timers = timers();
        // On timeout the choice is confirmed as wrong. In the last round of a match that is not
        // done, event 9 is posted as well, and the state ends.
        if (match.isOverTime()) {
            confirmChoice(false);
            if (match.isLastRound() && !match.isDone()) {
                queue(9);
            }
            result = 1;
        } else {
            GameScreen panel = getScorePanel();
            int time = match.getAnswerTime();
            boolean fast = match.isDoubleSpeed();
            int roll = currentMatch().getTimedRoll();
            match.setRoll(roll);
            // phase holds the last roll shown, so the timers and panel restart only when the roll
            // changes. phase starts at 6 (see the constructor).
            if (phase != roll) {
                phase = roll;
                // The countdown timer starts partway, at the answer time modulo its period. The
                // period is 2000 with timer 18, or 4000 with timer 19 at double speed; 3000 ms
                // gives an offset of 1000 or 3000.
                int offset = time % 2000;
                int timer = 18;
                if (fast) {
                    offset = time % 4000;
                    timer = 19;
                }
                timers.startSlotDelayed(timer, forwardSpeed(), offset);
                timers.startSlotAt(12, forwardSpeed(), true);
                panel.setDieValue(roll);
            }
        }
        return result;
    }

    /**
     * Once timer 21 is done, an allowed hint is shown unless the popup is already up
     * (clipChildren). The state ends only on a tick where canShowHint refuses the code.
     */
    private int updateEvent() {
        int result = 0;
        if (timerDone(21)) {
            int code = pendingHintCode();
            if (Game.getProfile().canShowHint(match(), code)) {
                if (!TextResources.getGameScreen().popup.clipChildren) {
                    setLeftSoftKey(leftSoftKeyOk());
                    showHint(code);
                }
            } else {
                result = 1;
            }
        }
        return result;
    }

    private int updateChoice() {
        int result = 0;
        if (getChoicePanel().isClosed()) {
            result = 1;
        }
        return result;
    }

    /**
     * Starts timer 21 with a 1000 delay when timer 22 is done, and ends when timer 21 is done.
     */
    private int updateCountdown() {
        int result = 0;
        SlotManager timers = Game.getSlotManager();
        // Both conditions are needed: isCellReady keeps this block from running again after timer
        // 22 has been stopped.
        if (SlotManager.isCellReady(22) && timers.isSlotDone(22)) {
            timers.stopSlot(22);
            timers.startSlotDelayed(21, TextResources.forwardDirection(), 1000);
        }
        if (timers.isSlotDone(21)) {
            result = 1;
        }
        return result;
    }

    /**
     * Ends once isCellReady(10) is false, meaning the rank animation started by enterReorder has
     * run out.
     */
    private int updateReorder() {
        int result = 0;
        if (!SlotManager.isCellReady(10)) {
            result = 1;
        }
        return result;
    }

    private static int waitResult() {
        return 0;
    }

    /**
     * Decrements phase before testing it; see enterDelay for how the starting value sets the
     * number of ticks.
     */
    private int updateDelay() {
        int result = 0;
        int remaining = phase - 1;
        phase = remaining;
        if (remaining < 0) {
            result = 1;
        }
        return result;
    }

    /**
     * Runs in three steps. While pending, it waits for the wedge animation and then awards the
     * wedge. After that, a CPU turn ends 1500 ms after entry, and a player turn keeps showing the
     * wedges-left popup until key 4 in onWedgeWonKey closes it.
     */
    private int updateWedgeWon() {
        int result = 0;
        BattleState match = match();
        BoardScreen screen = TextResources.getGameScreen();
        SceneView animator = (SceneView) screen.board.getTokenLayer();
        if (pending) {
            if (!SceneView.isBusy()) {
                pending = false;
                finishWedgeWon(match, screen, animator);
            }
        } else if (match.getActivePlayer().isComputer()) {
            if (elapsed() > 1500) {
                result = 1;
            }
        } else if (!screen.popup.isPanelEnabled()) {
            setLeftSoftKey(leftSoftKeyOk());
            doShowWedgesLeft();
        }
        return result;
    }

    /**
     * Ends the state 1375 ms after entry.
     */
    private int updateResult() {
        int result = 0;
        if (elapsed() > 1375) {
            result = 1;
        }
        return result;
    }

    /**
     * Closes the popup once turnPopupDuration has elapsed or the popup is no longer enabled. With
     * Integer.MAX_VALUE only the second case or key 4 in onTurnStartKey ends it.
     */
    private int updateTurnStart() {
        int result = waitResult();
        if (elapsed() >= TextResources.turnPopupDuration || !TextResources.getGameScreen().popup.isPanelEnabled()) {
            result = doClosePopup();
        }
        return result;
    }

    /**
     * When timer 14, started by closeInfo, is done, it is stopped and openMenuTimer stamps
     * menuOpenedAt. The state ends 500 ms later. Kind 22 reaches closeInfo only through key 4,
     * while the turn-info kind calls it after 750 ms.
     */
    private int updateInfo() {
        int result = 0;
        SlotManager timers = timers();
        if (timers.isSlotDone(14)) {
            timers.stopSlot(14);
            doOpenMenuTimer();
        }
        if (menuTimerRunning() && isMenuTimedOut()) {
            result = 1;
        }
        return result;
    }

    private static int pickResult() {
        return 0;
    }

    /**
     * Shows the question and waits for the HUD to open its popup.
     */
    private int updateSelect() {
        int result = 0;
        History history = getHistory();
        GameScreen hud = getHud();
        BattleState match = match();
        int index = match.getCategory();
        PaletteState selection = match.getQuestion();
        // The first pass shows the question when it is not locked or its category is already in
        // the history. A locked question is first recorded in the history, consumed and marked
        // used.
        if (!TextResources.menuShown && (!selection.locked || history.contains(index))) {
            TextResources.menuShown = true;
            getUiEngine().setSoftkeysVisible(false);
            if (selection.locked) {
                history.record(selection, index);
                selection.consume();
                selection.used = true;
            }
            hud.showQuestion(selection);
        } else if (TextResources.menuShown && (hud.isIdle() || hud.isPopupOpen())) {
            if (!GameScreen.isAnimating() && !hud.isPopupOpen()) {
                hud.setEnabled(false);
                hud.setVisible(true);
                hud.setDieVisible(false);
            } else if (hud.isPopupOpen() && (match().isClassic() || elapsed() >= 1250)) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Waits until the board walker has stopped and, outside classic mode, 2200 ms have passed.
     */
    private int updateStart() {
        int result = 0;
        BoardScreen screen = TextResources.getGameScreen();
        if (!Walker.canMove() && (match().isClassic() || elapsed() >= 2200)) {
            MenuScreen4 popup = screen.popup;
            BattleState match = match();
            int code = pendingHintCode();
            // Shows a pending hint if the profile allows it and no popup panel is active. The
            // state ends once the popup is no longer enabled, which includes the case where no
            // hint was shown.
            if (Game.getProfile().canShowHint(match, code) && !popup.isPanelActive()) {
                setLeftSoftKey(leftSoftKeyOk());
                showHint(code);
            }
            if (!popup.isPanelActive()) {
                popup.setActive(false);
            }
            if (!popup.isPanelEnabled()) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Adds the 750 ms automatic close of the info box to updateInfo's menu timeout.
     */
    private int updateTurnInfo() {
        int result = updateInfo();
        if (elapsed() >= 750 && !pending) {
            pending = true;
            finishInfo();
        }
        return result;
    }

    /**
     * Runs the step animation and ends once the board view has followed the token and no hint is
     * pending.
     */
    private int updateMove() {
        int result = 0;
        BattleState match = match();
        PlayerState player = match.getActivePlayer();
        BoardScreen screen = TextResources.getGameScreen();
        GameRoot board = screen.board;
        Actor animator = board.getTokenLayer();
        int time = elapsed();
        MoveApplier camera = board.walker;
        int tracked = 0;
        // After 1126 ms, once Walker reports it can no longer move, the view is aimed at the next
        // square. tracked records that this happened on the current tick.
        if (time > 1126 && !Walker.canMove()) {
            BitGrid layout = board.getWorld();
            camera.applyPairMove(player.getNextSquare(), match, layout);
            tracked = 1;
        }
        // The step animation runs until it reports arrival. moveDone stops it from repeating.
        // Arrival may start the landing effect (timer 20) in a challenge, and posts event 3.
        if (!TextResources.moveDone && animator.advance(player, match.getActive(), time)) {
            TextResources.moveDone = true;
            player.snapshot();
            if (match.isChallenge()) {
                int mode = currentMatch().getSquareKind();
                // The landing effect needs an event square or square kind 1. It is skipped when
                // the match holds a new record and the answer was wrong.
                if ((TextResources.isEventField(mode) || mode == 1) && (!match.isNewRecord() || match.isAnsweredRight())) {
                    ((SceneView) animator).markLandingSquare();
                    doStartTimer(20, forwardSpeed(), true);
                }
            }
            queue(3);
        } else if (time >= 1388) {
            match.resetSelection();
            int code = pendingHintCode();
            if (Game.getProfile().canShowHint(match, code)) {
                if (!screen.popup.clipChildren) {
                    setLeftSoftKey(leftSoftKeyOk());
                    showHint(code);
                }
            } else if (tracked != 0) {
                if (match.getMap().contains(player.getNextSquare())) {
                    screen.hud.invalidate();
                }
                result = 1;
            }
        }
        return result;
    }

    /**
     * Moves tokens from the last index down to regroupIndex, each one starting later than the one
     * above it.
     */
    private int updateRegroup() {
        int result = 0;
        BoardScreen screen = TextResources.getGameScreen();
        Actor animator = screen.board.getTokenLayer();
        BattleState match = match();
        boolean landed = false;
        int time = elapsed();
        int last = match.getCount() - 1;
        int delay = 0;
        int remaining = TextResources.regroupIndex;
        for (int i = last; i >= remaining; i--) {
            PlayerState player = match.getPlayer(i);
            // Each lower index lags 150 ms more; with last 3, index 1 is advanced at time - 300.
            delay = time - (last - i) * 150;
            landed = animator.advanceBounded(player, slotOf(i), delay, 5, 1000);
            if (landed) {
                player.snapshot();
            }
        }
        // delay here comes from the final loop pass, the lowest index released so far. Once it
        // passes 650 ms, the next lower token is released.
        if (remaining > 0 && delay > 650) {
            remaining = --TextResources.regroupIndex;
        }
        // landed also comes from that final pass, so with index 0 released, the banner appears and
        // the state ends when token 0 lands.
        if (remaining == 0 && landed) {
            Banner banner = screen.banner;
            banner.setActive(true);
            banner.setVisible(true);
            result = 1;
        }
        return result;
    }

    private boolean updateFinished() {
        if (runUpdate() == 1) {
            return true;
        }
        return false;
    }

    /**
     * A result of 2 means the kind did not handle the key. An unhandled key 5 is passed on through
     * backKey.
     */
    private int handleKey(int key) {
        int result = runKey(key);
        if (result == 2 && key == 5) {
            result = backKey();
        }
        return result;
    }

    private void doLeave(boolean cancelled) {
        runLeave(cancelled);
    }

    private static void openMenuPanel() {
        TextResources.getGameScreen().results.refreshStatus();
        TextResources.getGameScreen().menu.open();
    }

    private void doPostEvent(int id, boolean now) {
        engine().post(id, now);
    }

    /**
     * Adds the time since the state clock started to the match's answer time and then restarts the
     * clock, so repeated calls add only the interval since the previous call.
     */
    private void markMoveTime() {
        match().addAnswerTime(elapsed());
        doResetStateTime();
    }

    /**
     * Used after the cursor moves: it raises hudDirty, goes to stage 3 with timer 9 and removes
     * the full route display.
     */
    private void startPathWalk() {
        BattleState match = match();
        GameRoot board = TextResources.getGameScreen().board;
        BitGrid layout = board.getWorld();
        Actor animator = board.getTokenLayer();
        doRefreshHud();
        startPathTimer(9);
        TextResources.pathStage = 3;
        board.walker.removeMove(match, animator, layout);
    }

    /**
     * The requested mode passes through resolveLeftSoftKey, which may replace it during a CPU
     * turn; slot 0 is the left key.
     */
    private void applyLeftSoftKey(int requested) {
        int mode = resolveLeftSoftKey(requested);
        getSoftKeys().setMode(0, mode);
    }

    private boolean enterFinished() {
        if (runEnter() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Stops the two path timers other than the requested one, so at most one of 7, 8 and 9 runs.
     */
    private void restartPathTimer(int timer) {
        SlotManager timers = timers();
        if (timer != 9) {
            timers.stopSlot(9);
        }
        if (timer != 7) {
            timers.stopSlot(7);
        }
        if (timer != 8) {
            timers.stopSlot(8);
        }
        // For timers 7 and 8, timer 8 gets the step duration of the selected path and timer 7 gets
        // pathDelay of the longest path. With paths of 3 and 5 fields and the first selected, that
        // is stepDuration(3) and stepDuration(5) - 75. Timer 9's length is not touched here.
        if (timer == 8 || timer == 7) {
            BattleState match = match();
            TextBuffer[] paths = match.getSequences();
            SlotManager.setSlotLength(8, TextResources.stepDuration(fieldCount(paths[match.getSelectedIndex()])));
            int longest = -1;
            for (int i = match.getPathCount() - 1; i >= 0; i--) {
                longest = max(longest, fieldCount(paths[i]));
            }
            SlotManager.setSlotLength(7, pathDelay(longest));
        }
        timers.startSlotAt(timer, forwardSpeed(), true);
    }

    /**
     * Stops all three path timers and clears the board highlight grid.
     */
    private void leavePath(boolean cancelled) {
        GameRoot board = TextResources.getGameScreen().board;
        SlotManager timers = timers();
        timers.stopSlot(7);
        timers.stopSlot(9);
        timers.stopSlot(8);
        BitGrid layout = board.getWorld();
        layout.setAll(false);
        layout.flushChanges();
        // Unless cancelled, the chosen path goes into the player's stats and the profile's move
        // stats. The selection is reset only afterwards, since both calls read getCurrentSequence.
        if (!cancelled) {
            BattleState match = match();
            match.getActivePlayer().getStats().advance(match.getCurrentSequence());
            Game.getProfile().getStats().recordMove(match.getCurrentSequence(), match.getActive());
            match.resetSelection();
        }
    }

    /**
     * Stops both answer timers and clears pattern slot 20.
     */
    private void leaveAnswerResult() {
        SlotManager timers = timers();
        timers.stopSlot(5);
        timers.stopSlot(6);
        TextResources.findSlot(20, patterns()).clear();
    }

    /**
     * Stops both CPU answer timers and resets the HUD.
     */
    private void leaveCpuAnswer() {
        SlotManager timers = timers();
        timers.stopSlot(5);
        timers.stopSlot(6);
        GameScreen hud = TextResources.getGameScreen().hud;
        hud.invalidate();
        hud.reset();
    }

    /**
     * Marks the move time once more so the interval since the last tick is counted, refreshes the
     * sidebar for the active player and stops the countdown.
     */
    private void leavePick(boolean cancelled) {
        PlayerState player = match().getActivePlayer();
        TabPanel sidebar = TextResources.getGameScreen().sidebar();
        TitleScreen panel = getScorePanel();
        sidebar.showWedges(player, match().getActive());
        sidebar.select(match().getActive());
        doMarkMoveTime();
        panel.stopCountdown();
    }

    private void leaveEvent() {
        stopTimer(21);
    }

    /**
     * The choice panel's confirmed flag decides the category confirmation whether or not the state
     * was cancelled.
     */
    private void leaveChoice(boolean cancelled) {
        MainScreen panel = getChoicePanel();
        match().confirmCategory(panel.isConfirmed());
    }

    private static void leaveCountdown() {
        SlotManager timers = Game.getSlotManager();
        timers.stopSlot(22);
        timers.stopSlot(21);
    }

    private static void leaveReorder() {
        TextResources.getGameScreen().board.getTokenLayer().setActiveSquareTokensVisible(true);
    }

    /**
     * Adds 2 to the active player's bits unless cancelled.
     */
    private static void leavePass(boolean cancelled) {
        if (!cancelled) {
            PlayerState player = match().getActivePlayer();
            player.setBits(player.getBits() + 2);
        }
    }

    /**
     * Timer 15 and the board grid are cleared only in classic matches, matching enterTurnStart.
     * The turn reset and the showing of the active square's tokens apply in every mode.
     */
    private void leaveTurnStart(boolean cancelled) {
        BoardScreen screen = TextResources.getGameScreen();
        GameRoot board = screen.board;
        if (match().isClassic()) {
            timers().stopSlot(15);
            BitGrid layout = screen.board.getWorld();
            layout.setAll(false);
            layout.flushChanges();
        }
        match().resetTurn();
        board.getTokenLayer().setActiveSquareTokensVisible(true);
    }

    private void leaveInfo() {
        Widget infoBox = TextResources.getGameScreen().infoBox;
        SlotManager timers = timers();
        timers.stopSlot(14);
        timers.stopSlot(13);
        infoBox.setVisible(false);
        hideInfoBoard();
    }

    /**
     * Stores the timed roll in the active player's bits on exit, cancelled or not.
     */
    private void leaveMoveTo(boolean cancelled) {
        BattleState match = currentMatch();
        match.getActivePlayer().setBits(match.getTimedRoll());
    }

    /**
     * Deactivates the popup if it is still enabled when the start state is left.
     */
    private static void leaveStart(boolean cancelled) {
        MenuScreen4 popup = TextResources.getGameScreen().popup;
        if (popup.isPanelEnabled()) {
            popup.setActive(false);
        }
    }

    private void leaveTurnInfo() {
        leaveInfo();
    }

    /**
     * A junction square is replaced by the neighbour getNeighborIndex picks with true; any other
     * square is returned unchanged.
     */
    private short targetField() {
        BattleState match = currentMatch();
        short target = match.getActivePlayer().getSquare();
        if (match.getMap().isJunction(target)) {
            target = match.getMap().getNeighborIndex(target, true);
        }
        return target;
    }

    /**
     * Shows the end field of the selected path on the HUD.
     */
    private void showBoardHud() {
        GameScreen hud = TextResources.getGameScreen().hud;
        BattleState match = match();
        hud.showSquare(match.getMap(), TextResources.squareOf(match.getCurrentSequence()), match);
        hud.setVisible(true);
    }

    /**
     * Stamps the menu timeout start, which menuTimedOut measures against, and blanks the left soft
     * key.
     */
    private void openMenuTimer() {
        TextResources.menuOpenedAt = currentTime();
        setLeftSoftKey(leftSoftKeyNone());
    }

    private void resetStateTime() {
        TextResources.stateStartTime = now();
    }

    private void showPathDone() {
        setLeftSoftKey(leftSoftKeySelect());
        TextResources.getGameScreen().hud.update();
    }

    private void queueGameOverEvent() {
        BattleState match = match();
        int next;
        // Event 5: the game was won by a player other than the first; event 6: by the first player,
        // or with a new record.
        if (!match.isNewRecord() && match.getActive() != 0) {
            next = 5;
        } else {
            next = 6;
        }
        if (next != -1) {
            queue(next);
        }
    }

    /**
     * Records the answer, stops the countdown and starts timer 12.
     */
    private void confirmPick(boolean correct) {
        setMatchChoice(correct);
        BattleState match = currentMatch();
        int timer = 18;
        // Timer 19 is stopped when the time limit is 24000, otherwise timer 18; updatePick picks
        // between the same two with isDoubleSpeed.
        if (match.getTimeLimit() == 24000) {
            timer = 19;
        }
        SlotManager timers = Game.getSlotManager();
        timers.stopSlot(timer);
        timers.startSlotAt(12, forwardSpeed(), true);
    }

    private static void setMatchChoice(boolean correct) {
        match().recordAnswer(correct);
    }

    private void startTimer(int id, int speed, boolean autoStop) {
        timers().startSlotAt(id, speed, autoStop);
    }

    /**
     * Deactivates the popup and returns 1 only when the popup reports not enabled straight
     * afterwards. Otherwise it returns 0 and the caller tries again on a later tick.
     */
    private int closePopup() {
        int result = 0;
        MenuScreen4 popup = TextResources.getGameScreen().popup;
        popup.setActive(false);
        if (!popup.isPanelEnabled()) {
            result = 1;
        }
        return result;
    }

    private static boolean isMenuPanelOpen() {
        return TextResources.getGameScreen().menu.shown;
    }

    private static int leftSoftKeySelect() {
        return 1;
    }

    public static int baseDelay() {
        return 10;
    }

    public static int originX() {
        return 0;
    }

    public static int originY() {
        return 0;
    }

    public static int fullTurnDegrees() {
        return 360;
    }

    public static short maxPlayers() {
        return 4;
    }

    private static short localeCount() {
        return 5;
    }

    public static boolean debugEnabled() {
        return false;
    }

    public static short homeField() {
        return 0;
    }

    private GameScreen getHud() {
        return hud();
    }

    private TitleScreen getScorePanel() {
        return scorePanel();
    }

    private MainScreen getChoicePanel() {
        return choicePanel();
    }

    private void holdEvents(int delay) {
        holdEventsNow(delay);
    }

    private void queue(int id) {
        queueNow(id);
    }

    private void postEvent(int id, boolean now) {
        doPostEvent(id, now);
    }

    /**
     * Only two kinds need setup before enter: 16 starts with menuShown false, and 27 starts phase
     * at 6 through initPhase.
     */
    public ActionRouter(int kind) {
        this.kind = (byte) kind;
        switch (kind) {
            case 16: {
                clearMenuShown();
                break;
            }
            case 27: {
                initPhase();
                break;
            }
        }
    }

    /**
     * The timed pick kind (27) also stops its countdown and starts timer 12 through confirmPick;
     * every other kind only records the answer.
     */
    private void confirmChoice(boolean correct) {
        if (kind != 27) {
            setMatchChoice(correct);
            return;
        }
        confirmPick(correct);
    }

    private int confirmSelection() {
        return applySelection();
    }

    private void doOpenMenuTimer() {
        openMenuTimer();
    }

    private void finishInfo() {
        closeInfo();
    }

    private void hideInfoBoard() {
        doHideInfoBoard();
    }

    private boolean menuTimerRunning() {
        return isMenuTimerSet();
    }

    private boolean isMenuTimedOut() {
        return menuTimedOut();
    }

    private int currentTime() {
        return clockTime();
    }

    private void doShowWedgesLeft() {
        showWedgesLeft();
    }

    private void doQueueGameOverEvent() {
        queueGameOverEvent();
    }

    private void doShowGameOver() {
        showGameOver();
    }

    private void doOpenMenuPanel() {
        openMenuPanel();
    }

    private void doCloseMenuPanel() {
        closeMenuPanel();
    }

    private boolean menuPanelOpen() {
        return isMenuPanelOpen();
    }

    /**
     * Kind 10 uses the event message table, kind 7 the board table and every other kind the player
     * table.
     */
    private void showHint(int code) {
        byte current = kind;
        if (current != 10) {
            if (current != 7) {
                showPlayerHint(code);
                return;
            }
            showBoardHint(code);
            return;
        }
        showEventHint(code);
    }

    /**
     * Splits by kind the same way as showHint, so each hint code is looked up in the table it came
     * from.
     */
    private int pendingHintCode() {
        byte current = kind;
        if (current != 10) {
            if (current != 7) {
                return hintCodeForPlayer();
            }
            return hintCodeForBoard();
        }
        return hintCodeForEvent();
    }

    private int doClosePopup() {
        return closePopup();
    }

    private int confirmPath() {
        return doConfirmPath();
    }

    private void doRefreshHud() {
        refreshHud();
    }

    private void doShowBoardHud() {
        showBoardHud();
    }

    private void moveCursor(boolean forward) {
        stepCursor(forward);
    }

    private void doStartPathWalk() {
        startPathWalk();
    }

    private void doShowPathDone() {
        showPathDone();
    }

    private void startPathTimer(int timer) {
        restartPathTimer(timer);
    }

    private void doMarkMoveTime() {
        markMoveTime();
    }

    private short getTargetField() {
        return targetField();
    }

    /**
     * Returns the index of the last row whose key is at most value. The table holds the row count
     * in table[0], the key shift in table[4], a fallback value in table[6] and a cached row in
     * table[7] (-1 for none); keys start at table[8]. With keys 0, 10, 20, shift 0 and no cache,
     * value 15 returns 1 and caches it. A later value of 25 is then caught by the second fast
     * check, which returns 2.
     */
    public static int findSegment(int value, short[] table) {
        if (table[7] != -1) {
            short last = table[7];
            short next;
            if (last < table[0] - 1) {
                next = (short) (last + 1);
            } else {
                next = 0;
            }
            short candidate = next;
            // First fast check: the cached row still brackets value. next == 0 means the cached
            // row is the last one, which has no upper bound.
            if (table[8 + last] << table[4] <= value && (next == 0 || table[8 + next] << table[4] > value)) {
                return last;
            }
            short after;
            if (candidate < table[0] - 1) {
                after = (short) (candidate + 1);
            } else {
                after = 0;
            }
            // Second fast check: value has moved into the following row, as with values rising row
            // by row, and the cache moves with it.
            if (table[8 + candidate] << table[4] <= value && (after == 0 || table[8 + after] << table[4] > value)) {
                table[7] = candidate;
                return candidate;
            }
        }
        // Binary search over the keys, each shifted left by table[4]. Moving right adds at least 1
        // to mid, so low always advances and the loop ends when high meets low.
        int mid = table[0] >> 1;
        int high = table[0] - 1;
        int low = 0;
        while (high != low) {
            int key = table[8 + mid] << table[4];
            if (key < value) {
                low = mid;
                int step = high - mid >> 1;
                if (step <= 0) {
                    step = 1;
                }
                mid += step;
                continue;
            }
            if (key <= value) {
                table[7] = (short) mid;
                return mid;
            }
            high = mid - 1;
            mid = high - (high - low >> 1);
        }
        // value below the first key clears the cache. When table[6] is nonzero and differs from
        // value, the search is repeated with it; otherwise the result is -1, and the retry cannot
        // recurse again with the same value.
        if (low == 0 && table[8] << table[4] > value) {
            table[7] = -1;
            if (table[6] != 0 && table[6] != value) {
                return findSegment(table[6], table);
            }
            return -1;
        }
        table[7] = (short) low;
        return low;
    }

    /**
     * Places the items side by side in the content sprite, itemWidth apart from x 0, centres the
     * content in the list and puts the arrows just outside it, centred on the first item's height.
     * With list width 240 and item width 160, content sits at x 40, prev at 40 minus its width and
     * next at 200.
     */
    public static void layoutCarousel(ListMenu list, int selected, byte tag) {
        Sprite content = (Sprite) list.childAt(0);
        Sprite buttons = (Sprite) list.childAt(1);
        Widget first = list.getSelectable(0);
        Selectable prev = (Selectable) buttons.childAt(0);
        Selectable next = (Selectable) buttons.childAt(1);
        // A nonzero tag is copied to both arrows; 0 leaves their tags unchanged.
        if (tag != 0) {
            prev.tag = tag;
            next.tag = tag;
        }
        short listWidth = list.width;
        short listHeight = list.height;
        short itemWidth = first.width;
        short itemHeight = first.height;
        short itemY = first.y;
        short prevWidth = prev.width;
        int buttonY = (itemHeight - prev.height) / 2 + itemY;
        int contentX = (listWidth - itemWidth) / 2;
        content.setPosition((short) contentX, (short) 0);
        content.setSize(itemWidth, itemHeight);
        list.forwardArrow = next;
        list.backArrow = prev;
        list.host = content;
        buttons.setSize(listWidth, listHeight);
        buttons.setPosition((short) 0, (short) 0);
        prev.setPosition((short) (contentX - prevWidth), (short) buttonY);
        next.setPosition((short) (contentX + itemWidth), (short) buttonY);
        int count = list.getCount();
        int x = 0;
        for (int i = 0; i < count; i++) {
            Selectable item = list.getSelectable(i);
            item.setParent(content);
            item.setPosition((short) x, itemY);
            x += itemWidth;
            // An item whose first child is a Slider centres both arrows on that label instead;
            // when several items have one, the last wins.
            if (item.childAt(0) instanceof Slider) {
                Widget label = item.childAt(0);
                prev.setPosition(prev.x, (short) (label.y + (label.height - prev.height) / 2));
                next.setPosition(next.x, (short) (label.y + (label.height - next.height) / 2));
            }
        }
        list.layout();
        list.selectIndex(selected, false);
    }

    /**
     * Turns a locale name into a code. Names shorter than 2 give 1, meaning unrecognised.
     */
    private static short parseLocale(TextBuffer name) {
        if (name.size() < 2) {
            return 1;
        }
        name.toLowerCase();
        // The first match of each of the three separator byte values is closed up with shiftTail,
        // so a separated form can compare against the joined four-letter codes below.
        byte[] separators = new byte[3];
        separators[0] = 32;
        separators[1] = 95;
        separators[2] = 45;
        for (int i = 0; i < 3; i++) {
            int at = name.find(separators[i]);
            if (at != -1) {
                name.shiftTail(at, 1);
            }
        }
        // The text menu gives 2, which getLocale returns without further matching.
        if (name.isEqualTo(TextResources.toText("menu"))) {
            return 2;
        }
        if (name.isEqualTo(TextResources.toText("deat"))) {
            return 4105;
        }
        if (name.isEqualTo(TextResources.toText("dede"))) {
            return 8201;
        }
        if (name.isEqualTo(TextResources.toText("enau"))) {
            return 4107;
        }
        if (name.isEqualTo(TextResources.toText("enca"))) {
            return 8203;
        }
        if (name.isEqualTo(TextResources.toText("engb"))) {
            return 12299;
        }
        if (name.isEqualTo(TextResources.toText("enus"))) {
            return 16395;
        }
        if (name.isEqualTo(TextResources.toText("esco"))) {
            return 4108;
        }
        if (name.isEqualTo(TextResources.toText("eses"))) {
            return 8204;
        }
        // An unknown region form falls back to its first two letters. The language codes returned
        // here are the low 12 bits of the four-letter codes above; for example, 4105 and 8201 both
        // have low bits 9.
        name.assignFrom(name.slice(0, 2));
        if (name.isEqualTo(TextResources.toText("de"))) {
            return 9;
        }
        if (name.isEqualTo(TextResources.toText("en"))) {
            return 11;
        }
        if (name.isEqualTo(TextResources.toText("es"))) {
            return 12;
        }
        if (name.isEqualTo(TextResources.toText("fr"))) {
            return 14;
        }
        if (name.isEqualTo(TextResources.toText("it"))) {
            return 19;
        }
        return 1;
    }

    /**
     * Applies a fixed 3x3 matrix and translation to (x, y, z) in 16.16, then divides the
     * transformed x and y by the transformed z. Both results are scaled by the same fixed factors
     * and their integer parts packed into one int, x in the high half, as unpacked by highShort
     * and lowShort.
     */
    public static int projectPoint(int x, int y, int z) {
        int scale = TextResources.fixedValue(14614);
        int scaleNorm = TextResources.normalize(scale);
        int m00 = TextResources.fixedValue(-65536);
        int m10 = TextResources.fixedValue(0);
        int m20 = TextResources.fixedValue(0);
        int m01 = TextResources.fixedValue(0);
        int m11 = TextResources.fixedValue(46361);
        int m21 = TextResources.fixedValue(-46361);
        int m02 = TextResources.fixedValue(0);
        int m12 = TextResources.fixedValue(46320);
        int m22 = TextResources.fixedValue(46320);
        int t0 = TextResources.fixedValue(0);
        int t1 = TextResources.fixedValue(0);
        int t2 = TextResources.fixedValue(-693460);
        int px = fixedMul(m00, 16, x);
        int pxy = fixedAdd(fixedMul(m01, 16, y), px);
        int rx = TextResources.normalize(fixedAdd(t0, fixedAdd(fixedMul(m02, 16, z), pxy)));
        int py = fixedMul(m10, 16, x);
        int pyy = fixedAdd(fixedMul(m11, 16, y), py);
        int ry = TextResources.normalize(fixedAdd(t1, fixedAdd(fixedMul(m12, 16, z), pyy)));
        int pz = fixedMul(m20, 16, x);
        int pzy = fixedAdd(fixedMul(m21, 16, y), pz);
        int rz = TextResources.normalize(fixedAdd(t2, fixedAdd(fixedMul(m22, 16, z), pzy)));
        // fixedDiv(divisor, shift, value) computes value / divisor, so this line is the
        // transformed x over the depth, and the outer call then divides by scale.
        int sx = fixedDiv(scale, 16, fixedDiv(rz, 16, rx));
        int sy = fixedDiv(scaleNorm, 16, fixedDiv(rz, 16, ry));
        int ox = fixedDiv(TextResources.fixedValue(131072), 16, sx);
        int screenX = fixedShift(16, fixedMul(TextResources.shiftLeftBy(2377, 16), 16, ox));
        int oy = fixedDiv(TextResources.fixedValue(131072), 16, sy);
        return TextResources.pack((short) screenX, (short) fixedShift(16, fixedMul(TextResources.shiftLeftBy(2377, 16), 16, oy)));
    }

    /**
     * Stacks the items vertically in the content sprite, rowHeight = item height + gap apart.
     */
    public static void layoutList(ListMenu list, int gap, int selected, boolean scrollable, boolean paged) {
        Sprite content = (Sprite) list.childAt(0);
        Sprite buttons = (Sprite) list.childAt(1);
        Selectable prev = (Selectable) buttons.childAt(0);
        Selectable next = (Selectable) buttons.childAt(1);
        short width = list.width;
        short height = list.height;
        int visibleHeight = height;
        short buttonsHeight = buttons.height;
        list.forwardArrow = next;
        list.backArrow = prev;
        list.host = content;
        int count = list.getCount();
        short itemHeight = list.getSelectable(0).height;
        int rowHeight = itemHeight + gap;
        // When the items do not fit, a scrollable list reserves the button strip at the bottom,
        // and the visible height is cut to whole rows. Height 100, 5 items of 20 with gap 5 need
        // 120; with a 20-pixel strip that leaves 80, cut to 75, which is 3 rows of 25.
        if (count * itemHeight + (count - 1) * gap > height) {
            if (scrollable) {
                visibleHeight = height - buttonsHeight;
                buttons.setPosition(buttons.x, (short) (height - buttonsHeight));
            }
            visibleHeight = rowHeight * (visibleHeight / rowHeight);
        }
        content.setSize(width, (short) visibleHeight);
        int y = 0;
        // rows is computed even when everything fits, then from the full height; paged items are
        // sized to hold that many rows.
        int rows = visibleHeight / rowHeight;
        for (int i = 0; i < count; i++) {
            Widget item = list.getSelectable(i);
            item.setPosition(item.x, (short) y);
            if (paged) {
                item.setSize(item.width, (short) (rows * rowHeight));
            }
            item.setParent(content);
            y += rowHeight;
        }
        // A paged list gets one scroll position per possible first row, at least 1, and does not
        // wrap. With 5 items and 3 rows that is 3 positions.
        if (paged) {
            list.setCount(max(1, count - rows + 1));
            list.setWrapped(false);
        }
        list.layout();
        list.selectIndex(selected, false);
        if (!scrollable) {
            buttons.setVisible(false);
        }
    }

    /**
     * Routes a widget event by the Selectable type code. Type -16 also receives the special
     * handler first and then continues through the general steps.
     */
    public static void handleWidgetEvent(BaseScreen screen, Widget widget, int event, int value) {
        if (widget instanceof Selectable && ((Selectable) widget).type == -16) {
            TextResources.handleSpecialEvent(screen, widget, event, value);
        }
        if (widget instanceof Selectable) {
            Selectable item = (Selectable) widget;
            byte type = item.type;
            // For event -127, types -1, -2, -11 and -12 toggle the item, and types -18 to -30 go
            // to the form screen's onItem.
            if (event == -127) {
                if (type != -1 && type != -2 && type != -11 && type != -12) {
                    if (type < -17 && type > -31) {
                        ((FormScreen) screen).onItem(item, value);
                    }
                } else {
                    TextResources.toggleItem(item, screen);
                }
                // Types -10 and -12 mark the item under the child list's focus index active when
                // value is 1 and inactive otherwise.
                if (type == -10 || type == -12) {
                    ListMenu list = (ListMenu) item.childAt(1);
                    Selectable selectedItem = list.getSelectable(list.focusIndex);
                    boolean checked;
                    if (value == 1) {
                        checked = true;
                    } else {
                        checked = false;
                    }
                    selectedItem.setActive(checked);
                }
            }
            // Types -5 and -6 refresh their icon as active. Types -7 and -8 refresh it as
            // inactive, and only when the screen state is not 0.
            if (type != -6 && type != -5) {
                if ((type == -7 || type == -8) && screen.state != 0) {
                    updateButtonOnKey(item, event, false);
                }
            } else {
                updateButtonOnKey(item, event, true);
            }
        }
        // Screens with flag 2 forward event -127 with value 1 to their listener, when one is set.
        if (screen.hasFlag(2) && event == -127 && value == 1) {
            WidgetListener listener = ((DialogScreen) screen).listener;
            if (listener != null) {
                listener.onSelect(widget);
            }
        }
    }

    /**
     * Icon frames come in groups of three: base * 3 for active, + 1 for held and + 2 for inactive,
     * where base is the current group. A visible item that is active or highlighted shows held or
     * active; any other shows the inactive frame.
     */
    public static void updateButtonIcon(Selectable item, boolean active) {
        if (item.childAt(0) instanceof ItemList) {
            ItemList icon = (ItemList) item.childAt(0);
            int base = icon.index / 3;
            if (item.itemVisible && (active || item.highlighted)) {
                if (item.held) {
                    icon.showIndex(base * 3 + 1);
                    return;
                }
                icon.showIndex(base * 3 + 0);
                return;
            }
            icon.showIndex(base * 3 + 2);
            return;
        }
        // Without an ItemList first child, the icon is the first child of a Sprite child. In this
        // layout, an inactive button keeps its current frame.
        ItemList icon = (ItemList) ((Sprite) item.childAt(0)).childAt(0);
        int base = icon.index / 3;
        if (item.itemVisible && (active || item.highlighted)) {
            if (item.held) {
                icon.showIndex(base * 3 + 1);
                return;
            }
            icon.showIndex(base * 3 + 0);
        }
    }

    /**
     * Writes one row of columns values (table[1]) after the keys, starting at 8 + rows. Width 2
     * stores one short per value; width 1 packs two bytes per short, even byte index in the high
     * half. With 3 rows and 3 columns, row 2 at width 2 fills table[17..19], and at width 1 uses
     * byte offsets 6 to 8, that is the high and low halves of table[14] and the high half of
     * table[15].
     */
    public static void writeTableRow(int row, int[] values, short[] table) {
        int base = 8 + table[0];
        short width = table[2];
        int index = row * (width * table[1]);
        if (width > 1) {
            index = (index >> 1) + base;
        }
        for (int i = 0; i < table[1]; i++) {
            int value = values[i];
            if (width == 2) {
                table[index] = (short) value;
            } else {
                int slot = base + (index >> 1);
                // The mask keeps the other byte of the short, and the new byte is shifted into its
                // half.
                table[slot] = (short) (table[slot] & 255 << ((index & 1) << 3) | (value & 0xff) << ((~index & 1) << 3));
            }
            index++;
        }
    }

    /**
     * Fixed-point angle from x and y. When x is within epsilon by fixedCompare, the result is zero
     * if y is too, and otherwise plus or minus rightAngle(precision) by the sign of y.
     */
    public static int fixedAngle(int x, int y, int precision) {
        TextResources.ensureFixedMode();
        int absX = fixedAbs(x);
        if (TextResources.fixedCompare(TextResources.epsilon(), absX)) {
            int absY = fixedAbs(y);
            if (TextResources.fixedCompare(TextResources.epsilon(), absY)) {
                return fixedZero();
            }
            if (isNonNegative(y)) {
                return TextResources.rightAngle(precision);
            }
            return fixedNegate(TextResources.rightAngle(precision));
        }
        // ratio is y / x. For negative x, the angle is atan(|ratio|) minus fixedScale(precision),
        // negated for negative y. For positive x, the arctangent of the signed ratio is returned
        // directly.
        int ratio = TextResources.normalize(fixedDiv(x, precision, y));
        if (TextResources.isNegativeFixed(x)) {
            int angle = TextResources.fixedSub(TextResources.normalize(TextResources.fixedAtan(precision, fixedAbs(ratio))), fixedScale(precision));
            if (TextResources.isNegativeFixed(y)) {
                return fixedNegate(angle);
            }
            return angle;
        }
        return TextResources.fixedAtan(precision, ratio);
    }

    /**
     * CRC-32 with the reflected polynomial 0xEDB88320, starting at all ones and inverted at the
     * end, so the ASCII text 123456789 gives 0xCBF43926. The 256-entry table is rebuilt on every
     * call.
     */
    public static long crc32(byte[] data, int offset, int length) {
        long[] table = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) != 0L) {
                    c = 0xedb88320L ^ c >> 1;
                } else {
                    c >>= 1;
                }
            }
            table[n] = c;
        }
        long crc = 4294967295L;
        for (int i = offset; i < length + offset; i++) {
            // The & 0xff removes the sign extension of the byte before indexing.
            crc = table[(int) (crc ^ data[i]) & 0xff] ^ crc >> 8;
        }
        return crc ^ 0xffffffffL;
    }

    /**
     * The result is cached in TextResources.locale. Resolution order: the forced property, then the
     * system locale, then the closest supported locale, then an "auto-" prefixed forced value. If
     * everything fails it ends at 2.
     */
    public static short getLocale() {
        if (TextResources.locale != 0) {
            return TextResources.locale;
        }
        TextBuffer forced = new TextBuffer(TextResources.toChars(TextResources.toText("Force-Locale")), 1);
        // A forced code of 2 is returned straight away. Code 1 (nothing recognised) falls back to
        // the system locale property.
        TextResources.locale = parseLocale(forced.slice(0, -1));
        if (TextResources.locale == 2) {
            return TextResources.locale;
        }
        if (TextResources.locale == 1) {
            TextResources.locale = systemLocale();
        }
        // matchLocale narrows the code to the supported list: an exact entry if present, else an
        // entry with the same language bits, else 1.
        TextResources.locale = matchLocale(TextResources.locale);
        // slice(5, -1) takes the rest after the "auto-" prefix.
        if (TextResources.locale == 1 && forced.slice(0, 5).isEqualTo(TextResources.toText("auto-"))) {
            TextResources.locale = matchLocale(parseLocale(forced.slice(5, -1)));
        }
        if (TextResources.locale == 1) {
            TextResources.locale = 2;
        }
        return TextResources.locale;
    }

    /**
     * Depth-first walk from stack[1], with stack[0] as the field just left. It expects stack[0],
     * stack[1], counters[1] (the number of exits of stack[1]) and extended[1] = false to be set,
     * and all three arrays to have depth + 1 slots. counters[level] is the number of exits still
     * untried at that level. It returns the number of distinct paths stored.
     */
    public static int collectPaths(MapData graph, int depth, TextBuffer[] paths, short[] stack, int[] counters, boolean[] extended) {
        int found = 0;
        int level = 1;
        while (level > 0) {
            int remaining = counters[level] - 1;
            counters[level] = remaining;
            if (remaining >= 0) {
                short previous = stack[level - 1];
                short neighbor = graph.getNextState(stack[level], counters[level]);
                // Turning straight back to the previous field is skipped. A field whose only exit
                // is the way back therefore ends a branch early, and that shorter branch is
                // recorded too.
                if (neighbor != previous) {
                    extended[level] = true;
                    level++;
                    stack[level] = neighbor;
                    int slot = level;
                    int count;
                    // At the depth limit the counter is 0, so the next pass records the branch and
                    // backs up.
                    if (level >= depth) {
                        count = 0;
                    } else {
                        count = graph.getLevel(neighbor);
                    }
                    counters[slot] = count;
                    extended[level] = false;
                }
                continue;
            }
            // A level records its branch only if nothing was pushed from it. With depth 3, every
            // two-step walk that never turns straight back becomes a path of three fields,
            // stack[1] to stack[3].
            if (!extended[level]) {
                found = addPath(paths, found, stack, level);
            }
            level--;
        }
        return found;
    }

    /**
     * Reads the row found by findSegment(key) into out from offset, with the same layout as
     * writeTableRow. Byte-wide values are sign-extended by the (byte) cast, so a stored 200 reads
     * back as -56.
     */
    public static void readTableRow(int key, int[] out, int offset, short[] table) {
        short rows = table[0];
        short width = table[2];
        short columns = table[1];
        int base = 8 + rows;
        int index = findSegment(key, table) * width * columns;
        if (width > 1) {
            index = (index >> 1) + base;
        }
        for (int i = 0; i < columns; i++) {
            short value;
            if (width == 2) {
                value = table[index];
            } else {
                value = (byte) (table[base + (index >> 1)] >> ((~index & 1) << 3));
            }
            index++;
            out[i + offset] = value;
        }
    }

    /**
     * Picks the path whose end field gives the lowest estimated cost to a goal. Each path is
     * scored twice, once by a short search (6 steps from a shortcut field, otherwise 0) and once
     * by a 19-step search. random(0, 5) jitter breaks ties, so equal paths are not always chosen
     * the same way.
     */
    public static int pickBestTarget(int count, TextBuffer[] paths, MapData graph, PlayerState player) {
        int best = 66666;
        int bestIndex = 0;
        for (int i = count - 1; i >= 0; i--) {
            short field = TextResources.squareOf(paths[i]);
            int depth;
            if (TextResources.isShortcut(field)) {
                depth = 6;
            } else {
                depth = 0;
            }
            // The short search starts at -12345. With depth 0 it returns that only when the end
            // field itself is a goal, and 66666 otherwise, so a path ending on a goal wins
            // outright. From a shortcut field, the 6-step search also stays far below zero when a
            // goal is within reach.
            int cost = searchCost(graph, field, field, depth, -12345, player) + TextResources.randomInt(0, 5);
            if (cost < best) {
                best = cost;
                bestIndex = i;
            }
            // The 19-step search starts at 0 and adds 20 per shortcut field and 100 per other
            // field passed. Because paths are scanned from the last index down and only a strictly
            // lower cost replaces the best, a tie keeps the higher index.
            int farCost = searchCost(graph, field, field, 19, 0, player) + TextResources.randomInt(0, 5);
            if (farCost < best) {
                best = farCost;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Prints only when loggingEnabled. The buffer is reused, so its contents are cleared first.
     * Levels 1 to 4 get a two-character tag; any other level prints the bare message.
     */
    public static void log(String message, int level) {
        if (TextResources.loggingEnabled) {
            if (TextResources.logBuffer == null) {
                TextResources.logBuffer = new StringBuffer();
            }
            TextResources.logBuffer.setLength(0);
            switch (level) {
                case 1:
                    {
                        TextResources.logBuffer.append("I:");
                        break;
                    }
                case 2:
                    {
                        TextResources.logBuffer.append("S:");
                        break;
                    }
                case 3:
                    {
                        TextResources.logBuffer.append("W:");
                        break;
                    }
                case 4:
                    {
                        TextResources.logBuffer.append("E:");
                        break;
                    }
                default:
                    break;
            }
            TextResources.logBuffer.append(message);
            System.out.println(TextResources.logBuffer.toString());
        }
    }

    /**
     * Reads or writes one record in a MIDP RecordStore named by name.
     */
    private static byte[] accessRecord(TextBuffer name, byte[] data, int length, boolean write) {
        String storeName = asString(name);
        RecordStore store = null;
        // A write deletes the whole store first, ignoring a missing store, so a saved store holds
        // exactly one record.
        if (write) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {}
        }
        try {
            store = RecordStore.openRecordStore(storeName, write);
            if (write) {
                // length -1 writes the whole array.
                if (length == -1) {
                    length = data.length;
                }
                store.addRecord(data, 0, length);
            } else {
                // getNextRecordID() - 1 is the id of the most recently added record, which after
                // such a write is the only one.
                data = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (Exception e) {
            // A failed write returns null. A failed read, such as a missing store, returns the
            // data argument unchanged, which is null from loadRecord.
            if (write) {
                data = null;
            }
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return data;
    }

    /**
     * Moves x and y from the start toward the end by progress in 16.16, and adds to y an arc
     * offset computed from height alone. The two results are packed with x in the high half.
     */
    public static int interpolateArc(short fromX, short fromY, short toX, short toY, int progress, int height) {
        int arc = TextResources.normalize(fixedMul(TextResources.fixedValue(-25952256), 16, height));
        return TextResources.pack((short) (fromX + fixedShift(16, fixedMul(TextResources.fixedValue(toX - fromX << 16), 16, progress))),
                (short) (fromY + fixedShift(16, fixedAdd(arc, fixedMul(TextResources.fixedValue(toY - fromY << 16), 16, progress)))));
    }

    /**
     * Cheapest total cost from field to a goal within depth further steps, where from is the field
     * not to step straight back to.
     */
    private static int searchCost(MapData graph, short field, short from, int depth, int cost, PlayerState player) {
        // Reaching a goal returns the cost so far, without adding the goal field's own cost.
        if (TextResources.isGoal(field, graph, player)) {
            return cost;
        }
        int total = cost + fieldCost(field);
        int best = 66666;
        // A non-goal field at depth 0 returns 66666 (no goal reached). For example, a normal field
        // next to a goal, searched from cost 0 with depth 1, returns 100.
        if (depth > 0) {
            for (int i = graph.getLevel(field) - 1; i >= 0; i--) {
                short next = graph.getNextState(field, i);
                if (next != from) {
                    int nextCost = searchCost(graph, next, field, depth - 1, total, player);
                    if (nextCost < best) {
                        best = nextCost;
                    }
                }
            }
        }
        return best;
    }

    /**
     * True when the inner rectangle lies fully inside the outer one, with right and bottom edges
     * compared inclusively after short wraparound.
     */
    public static boolean containsRect(short x, short y, short width, short height, short innerX, short innerY, short innerWidth, short innerHeight) {
        if (innerX >= x && innerY >= y && (short) (innerX + innerWidth - 1) <= (short) (x + width - 1)
                && (short) (innerY + innerHeight - 1) <= (short) (y + height - 1)) {
            return true;
        }
        return false;
    }

    /**
     * Shifts the items from index onward down one row and puts item at index, using the new item's
     * height as the row height. Inserting at 1 into 3 items moves items 2 and 1 to slots 3 and 2
     * and puts the new one at y = rowHeight.
     */
    public static void insertItem(ListMenu list, Selectable item, int index) {
        item.setVisible(true);
        int count = list.getCount();
        list.count = count + 1;
        short rowHeight = item.height;
        for (int i = count; i > index; i--) {
            list.setItem(i, list.getItem(i - 1));
            list.getItem(i).setPosition((short) 0, (short) (i * rowHeight));
        }
        list.setItem(index, item);
        item.setPosition((short) 0, (short) (index * rowHeight));
        list.invalidate();
    }

    /**
     * Compares the sign of ax - dx with by - cy and of ay - dy with cx - bx through sameSign,
     * where zero matches either sign. Both pairs must agree.
     */
    public static boolean isBetween(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        if (sameSign(-(dx - ax), -(cy - by)) && sameSign(-(dy - ay), cx - bx)) {
            return true;
        }
        return false;
    }

    /**
     * Linear congruential step (multiplier 214013, increment 2531011) on the shared seed in the
     * runtime state.
     */
    private static int nextRandom(boolean small) {
        int seed = state().seed;
        int value;
        // The large form uses 64-bit math and returns bits 32 to 62 of the product, 0 to
        // 2147483647. The small form wraps in 32 bits and returns bits 16 to 30, 0 to 32767. Both
        // keep the low 32 bits as the new seed.
        if (!small) {
            RuntimeState runtime = state();
            long next = seed * 214013L + 2531011L;
            value = (int) (next >> 32) & 0x7fffffff;
            runtime.seed = (int) next;
        } else {
            int next = seed * 214013 + 2531011;
            value = next >> 16 & 0x7fff;
            state().seed = next;
        }
        return value;
    }

    /**
     * Hides the item at index, moves the items below it up one row and repositions them, then
     * lowers the count by one. The row height comes from the removed item.
     */
    public static void removeItem(ListMenu list, int index) {
        list.getItem(index).setVisible(false);
        int count = list.getCount();
        short rowHeight = list.getItem(index).height;
        for (; index < count - 1; index++) {
            list.setItem(index, list.getItem(index + 1));
            list.getItem(index).setPosition((short) 0, (short) (index * rowHeight));
        }
        list.count = count - 1;
        list.invalidate();
    }

    /**
     * Sets every item to width and places item i at x = i * width. The current focus is restored
     * after layout; a negative focus index is left alone.
     */
    public static void setItemWidth(ListMenu list, short width) {
        for (int i = list.getCount() - 1; i >= 0; i--) {
            Selectable item = list.getSelectable(i);
            item.setSize(width, item.height);
            item.setPosition((short) (i * width), item.y);
            Widget label = (Slider) item.childAt(0);
            label.setSize(width, label.height);
        }
        int selected = list.focusIndex;
        list.layout();
        if (selected >= 0) {
            list.selectIndex(selected);
        }
    }

    /**
     * Paths are deduplicated by their end field. A second branch ending on an already recorded
     * field is dropped, so each end field appears once. paths[count] must already exist and be
     * empty, because fields are appended to it.
     */
    private static int addPath(TextBuffer[] paths, int count, short[] stack, int depth) {
        short end = stack[depth];
        for (int i = count - 1; i >= 0; i--) {
            if (TextResources.squareOf(paths[i]) == end) {
                return count;
            }
        }
        TextBuffer path = paths[count];
        for (int i = 1; i <= depth; i++) {
            TextResources.appendField(stack[i], path);
        }
        return count + 1;
    }

    /**
     * Scans the first 5 supported codes. An exact match returns at once; otherwise the last entry
     * with the same low 12 language bits is kept; with neither, the result is 1.
     */
    private static short matchLocale(short locale) {
        short result = 1;
        for (int i = 0; i < localeCount(); i++) {
            if (locale == TextResources.locales[i]) {
                return TextResources.locales[i];
            }
            if ((locale & 0xfff) == (TextResources.locales[i] & 0xfff)) {
                result = TextResources.locales[i];
            }
        }
        return result;
    }

    /**
     * Column from the weighted sum 70x + 36y, divided after doubling by 11800. The bias of half a
     * column (5900) rounds to nearest only when roundUp matches the sign of the sum; otherwise
     * Java's division truncates toward zero. With x = 84, y = 0 the doubled sum is 11760, giving 1
     * with roundUp and 0 without.
     */
    public static int isoColumn(short x, short y, boolean roundUp) {
        int sum = 70 * x + 36 * y;
        int bias = 0;
        boolean positive;
        if (sum >= 0) {
            positive = true;
        } else {
            positive = false;
        }
        if (roundUp == positive) {
            int half;
            if (roundUp) {
                half = 5900;
            } else {
                half = -5900;
            }
            bias = half;
        }
        return (2 * sum + bias) / 11800;
    }

    /**
     * Writes the decimal digits of value backwards so that they end just before a 0 terminator at
     * index 15, and returns the index of the first character. The buffer needs at least 16 slots.
     * For -42, indices 12 to 14 hold the sign, 4 and 2, and 12 is returned.
     */
    public static int formatInt(short[] buffer, int value) {
        int negative = 0;
        if (value < 0) {
            negative = 1;
            value = -value;
        }
        int pos = 15;
        buffer[15] = 0;
        do {
            pos--;
            buffer[pos] = (short) (48 + value % 10);
            value /= 10;
        } while (value != 0);
        if (negative != 0) {
            pos--;
            buffer[pos] = 45;
        }
        return pos;
    }

    /**
     * Index of the first language name whose first two letters equal the locale's language code,
     * or -1 if none does.
     */
    public static int languageIndex(short locale) {
        TextBuffer code = new TextBuffer(languageCode(locale), 1);
        for (int i = 0; i < TextResources.languageNames.length; i++) {
            if (code.isEqualTo(TextResources.toText(TextResources.languageNames[i]).slice(0, 2))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the three header bytes, which the table helpers use as row count, column count and
     * value width.
     */
    public static void readHeader(SaveReader resource, short[] header) {
        header[0] = (short) TextResources.toInt(resource.readByte());
        header[1] = (short) TextResources.toInt(resource.readByte());
        header[2] = (short) TextResources.toInt(resource.readByte());
    }

    /**
     * Checks the first min(length, offset) entered digits against the pattern's fixed values; any
     * mismatch gives 0. A total length of exactly offset + digits gives 2 (complete), and every
     * other length gives 1. With offset 3 and 4 digits, 5 matching entries give 1 and 7 give 2.
     */
    public static int matchPattern(Slot pattern, int[] digits, int length) {
        int[] expected = pattern.values();
        int offset = pattern.offset();
        int digitCount = pattern.digits();
        int limit = min(length, offset);
        for (int i = 0; i < limit; i++) {
            if (digits[i] != expected[i]) {
                return 0;
            }
        }
        if (length == offset + digitCount) {
            return 2;
        }
        return 1;
    }

    public static int fieldDistance(MapData graph, short from, short to, int first, int second) {
        int column = columnOf(from);
        int row = TextResources.fieldRow(from);
        int angle = rotateFixed(column, row);
        int size = TextResources.dimension(column, row);
        int toColumn = columnOf(to);
        int toRow = TextResources.fieldRow(to);
        return TextResources.distance(angle, size, rotateFixed(toColumn, toRow), TextResources.dimension(toColumn, toRow), first, second);
    }

    /**
     * Writes each char as one byte (its low 8 bits). It returns the offset after the last byte,
     * so out needs length bytes free.
     */
    public static int writeChars(String text, byte[] out, int offset) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            out[offset++] = (byte) text.charAt(i);
        }
        return offset;
    }

    /**
     * Converts value to a whole percent of total, which must not be 0. Below 1 percent the result
     * is 3. Otherwise indices 3 down to 0 are tried and the first whose threshold the percent
     * exceeds is returned, with 3 when none does.
     */
    public static int percentRank(int value, int total) {
        int rank = 3;
        int percent = 100 * value / total;
        if (percent >= 1) {
            for (int i = 3; i >= 0; i--) {
                if (percent > TextResources.rankThresholds[i]) {
                    return i;
                }
            }
            return rank;
        }
        return rank;
    }

    /**
     * True when the two rectangles overlap; rectangles that only touch do not count. (0, 0, 10,
     * 10) and (10, 0, 5, 5) give false.
     */
    public static boolean intersectsRect(short x, short y, short width, short height, short otherX, short otherY, short otherWidth, short otherHeight) {
        if (otherX + otherWidth > x && otherY + otherHeight > y && x + width > otherX && y + height > otherY) {
            return true;
        }
        return false;
    }

    /**
     * Maps key codes 4, 6, 8 and 9 to 1 to 4. Key 3 and every other key give 0.
     */
    public static int directionIndex(int key) {
        int index = 0;
        if (key == 4) {
            index = 1;
        } else if (key == 6) {
            index = 2;
        } else if (key == 8) {
            index = 3;
        } else if (key == 9) {
            index = 4;
        } else if (key == 3) {
            index = 0;
        }
        return index;
    }

    /**
     * Binary search for the first index in low..high whose group is at least value, assuming
     * groups rise over that range. When every group is lower, the result is high + 1. Groups 1, 3,
     * 3, 5 searched for 3 give 1.
     */
    private static short lowerBound(MapData graph, short value, short low, short high) {
        while (low <= high) {
            int mid = (high + low) / 2;
            if (graph.getGroup((short) mid) < value) {
                low = (short) (mid + 1);
                continue;
            }
            high = (short) (mid - 1);
        }
        return low;
    }

    /**
     * Looks for the value 37 followed by 90 - index, so index 0 matches 37, 90 and index 1 matches
     * 37, 89. The first such pair is replaced by value, and the search resumes after each 37 that
     * does not match. False when no pair is found.
     */
    public static boolean replacePlaceholder(TextBuffer text, int index, TextBuffer value) {
        short marker = (short) (90 - index);
        int from = 0;
        while (true) {
            int at = text.indexOfShort((short) 37, from);
            if (at == -1) {
                return false;
            }
            if (text.getShort(at + 1) == marker) {
                text.replaceRange(at, value, 2);
                return true;
            }
            from = at + 1;
        }
    }

    private void finishWedgeWon(BattleState match, BoardScreen screen, SceneView animator) {
        doFinishWedgeWon(match, screen, animator);
    }

    /**
     * winWedge runs first so that showWedges and finish already see the newly won wedge.
     */
    private void doFinishWedgeWon(BattleState match, BoardScreen screen, SceneView animator) {
        PlayerState player = match.getActivePlayer();
        int index = match.getActive();
        match.getActivePlayer().winWedge(match.getCategory());
        screen.sidebar().showWedges(player, index);
        animator.finish(player, index);
        animator.setActive(false);
    }

    /**
     * Translates key codes 1 to 6 into 2, 3, 0, 1, 4, 5; every other code becomes 9.
     */
    public static int mapKeyCode(int code) {
        int mapped;
        switch (code) {
            case 1:
                mapped = 2;
                break;
            case 2:
                mapped = 3;
                break;
            case 3:
                mapped = 0;
                break;
            case 4:
                mapped = 1;
                break;
            case 5:
                mapped = 4;
                break;
            case 6:
                mapped = 5;
                break;
            default:
                mapped = 9;
                break;
        }
        return mapped;
    }

    private DualPieceHolder getSoftKeys() {
        return softKeys();
    }

    /**
     * Builds a decimal number from the last digitCount entered digits, most significant first,
     * each converted by digitValue. With length 5 and 3 digits, entries 2, 3 and 4 are used.
     */
    public static int patternValue(Slot pattern, int[] digits, int length) {
        int digitCount = pattern.digits();
        int value = 0;
        for (int i = digitCount - 1; i >= 0; i--) {
            value = value * 10 + TextResources.digitValue(digits[length - 1 - i]);
        }
        return value;
    }

    /**
     * Index of the path whose end field has the lowest group. Scanning from the last index with a
     * strict comparison keeps the higher index on ties.
     */
    public static int pickLowestIndex(int count, TextBuffer[] paths, MapData graph) {
        int bestIndex = 0;
        int lowest = 99999;
        for (int i = count - 1; i >= 0; i--) {
            int order = graph.getGroup(TextResources.squareOf(paths[i]));
            if (order < lowest) {
                lowest = order;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Widest text among the items that isLabelItem accepts, 0 when there are none.
     */
    public static short maxLabelWidth(ListMenu list) {
        short widest = 0;
        for (int i = list.getCount() - 1; i >= 0; i--) {
            Selectable item = list.getSelectable(i);
            if (TextResources.isLabelItem(item)) {
                short width = ((Slider) item.childAt(0)).textWidth();
                if (width > widest) {
                    widest = width;
                }
            }
        }
        return widest;
    }

    /**
     * Board column and row to a packed screen point, with x = 74c - 36r + offsetX and y = 20c +
     * 70r + offsetY.
     */
    public static int toScreen(int column, int row, int offsetX, int offsetY) {
        return TextResources.pack((short) (column * 74 + row * -36 + offsetX), (short) (column * 20 + row * 70 + offsetY));
    }

    /**
     * Returns the version text, with -Error appended when the text built from the MIDlet-Version
     * key does not equal it.
     */
    public static TextBuffer versionText() {
        TextBuffer version = new TextBuffer(TextResources.versionString(), 1);
        if (new TextBuffer(TextResources.toChars(TextResources.toText("MIDlet-Version")), 1).isEqualTo(version)) {
            return version;
        }
        version.concatenate(TextResources.toText("-Error"));
        return version;
    }

    /**
     * Mode -2 links command in front of the kernel's command list before it runs. Every mode sets
     * the kernel state, resets it and flushes pointer input, then runs the command with the list
     * head.
     */
    public static void pushCommand(byte state, Command command, int mode) {
        Kernel kernel = TextResources.kernel();
        if (mode == -2) {
            command.next = kernel.commands;
            kernel.commands = command;
        }
        kernel.state = state;
        kernel.reset();
        TextResources.pointer().flush();
        command.run(kernel.commands, -110, mode);
    }

    public static short[] copyTriple(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        return target;
    }

    /**
     * Copies position, size, visibility, style and parent from source to target.
     */
    public static void copyBounds(Widget source, Widget target) {
        target.setPosition(source.x, source.y);
        target.setSize(source.width, source.height);
        target.setVisible(source.shown);
        target.style = source.style;
        target.setParent(source.parent);
    }

    /**
     * Two-letter code for the locale's low 12 bits; an unknown language gives en.
     */
    private static TextBuffer languageCode(short locale) {
        switch (locale & 0xfff) {
            case 9:
                return TextResources.toText("de");
            case 11:
                return TextResources.toText("en");
            case 12:
                return TextResources.toText("es");
            case 14:
                return TextResources.toText("fr");
            case 19:
                return TextResources.toText("it");
            default:
                return TextResources.toText("en");
        }
    }

    /**
     * Packs a point 92 to the right of and 98 below the area's far corner.
     */
    public static int areaAnchor(Area area) {
        short x = area.x();
        short y = area.y();
        return TextResources.pack((short) (x + area.width() + 92), (short) (y + area.height() + 98));
    }

    /**
     * Loads resources in order, each taken off the queue. A resource that is not yet loaded stays
     * removed and stops processing.
     */
    public static void processQueue(Vector queue) {
        while (!TextResources.isEmpty(queue)) {
            SaveReader resource = TextResources.removeFirst(0, queue);
            resource.finish();
            if (!resource.isDone()) {
                return;
            }
        }
    }

    /**
     * Centres widget in its parent; a widget larger than its parent gets a negative offset.
     */
    public static void centerInParent(Widget widget) {
        Widget parent = widget.parent;
        widget.setPosition((short) (parent.width - widget.width >> 1), (short) (parent.height - widget.height >> 1));
    }

    /**
     * Opens the store without creating it. A failure either to open or to close counts as no
     * record.
     */
    private static boolean recordExists(TextBuffer name) {
        RecordStore store = null;
        boolean exists = true;
        try {
            store = RecordStore.openRecordStore(asString(name), false);
        } catch (Exception e) {
            exists = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    /**
     * Four buffers of fixed sizes, 22, 285, 156 and 137.
     */
    public static ByteStream2[] createSaveChunks() {
        ByteStream2[] chunks = new ByteStream2[4];
        chunks[0] = new ByteStream2(22);
        chunks[1] = new ByteStream2(285);
        chunks[2] = new ByteStream2(156);
        chunks[3] = new ByteStream2(137);
        return chunks;
    }

    /**
     * (value * factor) >> shift, computed in 64 bits so the product does not overflow before the
     * shift. 0x18000 and 0x20000 with shift 16 give 0x30000 before fixedValue.
     */
    public static int fixedMul(int factor, int shift, int value) {
        TextResources.ensureFixedMode();
        return TextResources.fixedValue((int) ((long) value * factor >> shift));
    }

    /**
     * (value << shift) / divisor in 64 bits; a zero divisor throws ArithmeticException.
     */
    public static int fixedDiv(int divisor, int shift, int value) {
        TextResources.ensureFixedMode();
        return TextResources.fixedValue((int) (((long) value << shift) / divisor));
    }

    /**
     * Both info box images take the box's palette, and the timer slots from 13 on, used by
     * enterInfo and closeInfo, are loaded from the same resource.
     */
    public static void setupInfoBox(InfoBox infoBox) {
        SaveReader resource = TextResources.openResource(204825);
        ImageAsset background = TextResources.readImage(resource, 66);
        ImageAsset frame = TextResources.readImage(resource, 65);
        ChunkReader palette = infoBox.palette;
        frame.setPalette(palette);
        background.setPalette(palette);
        Game.getSlotManager().loadSlotRange(resource, 13, 60, 2);
    }

    /**
     * Index of the first item carrying tag, or -1.
     */
    public static int indexOfTag(ListMenu list, int tag) {
        int count = list.getCount();
        for (int i = 0; i < count; i++) {
            if (list.getSelectable(i).tag == tag) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Euclid's algorithm by alternating remainders; b must not be 0. For 12 and 18: 12 % 18 = 12,
     * 18 % 12 = 6, 12 % 6 = 0, giving 6.
     */
    public static long gcd(long a, long b) {
        do {
            a %= b;
            if (a == 0L) {
                return b;
            }
            b %= a;
        } while (b != 0L);
        return a;
    }

    /**
     * Exchanges the contents of the two buffers through a copy of second.
     */
    public static void swapText(TextBuffer first, TextBuffer second) {
        TextBuffer copy = new TextBuffer(second, 2);
        second.assignFrom(first);
        first.assignFrom(copy);
    }

    public static int fieldOffset(TextBuffer path, short x, short y, BitGrid layout) {
        int point = layout.cellCenter(TextResources.squareOf(path));
        return TextResources.normalize(TextResources.distanceSquared(x, y, highShort(point), TextResources.lowShort(point)));
    }

    public static int areaTopAnchor(Area area) {
        short x = area.x();
        short y = area.y();
        return isoXFromEngine((short) (x + area.width() + 92), (short) (y - 80));
    }

    /**
     * radius(length) times the sine of angle, both in 16.16.
     */
    public static int rotateFixed(int angle, int length) {
        return TextResources.normalize(fixedMul(TextResources.normalize(TextResources.radius(length)), 16, TextResources.normalize(tableSin(angle))));
    }

    /**
     * Align 0 gives 0, 1 centres by giving half the difference, and any other value gives the full
     * difference. outer 100 and inner 40 give 30 for 1 and 60 for 2.
     */
    public static short alignOffset(byte align, short outer, short inner) {
        short offset = 0;
        if (align != 0) {
            offset = (short) (outer - inner);
            if (align == 1) {
                offset >>= 1;
            }
        }
        return offset;
    }

    /**
     * Inclusive range; equal bounds return low without advancing the seed. rollDie's 0 to 5 is low
     * + r % 6.
     */
    public static short randomRange(short low, short high) {
        if (high == low) {
            return low;
        }
        return (short) (low + nextRandom(true) % (high - low + 1));
    }

    /**
     * Maps value into low..high cyclically; wrap(-1, 0, 3) is 3 and wrap(5, 0, 3) is 1. The range
     * must hold at least one value, since its span is the divisor.
     */
    public static int wrap(int value, int low, int high) {
        int span = high - low + 1;
        int offset = (value - low) % span;
        if (offset < 0) {
            offset += span;
        }
        return offset + low;
    }

    /**
     * Icon frame per player index: 0, 1, 4, 2 for indices 0 to 3, and 0 for any other index.
     */
    private static int turnIconFrame(int index) {
        int frame = 0;
        if (index == 1) {
            frame = 1;
        } else if (index == 2) {
            frame = 4;
        } else if (index == 3) {
            frame = 2;
        }
        return frame;
    }

    /**
     * Big-endian 16-bit read at offset.
     */
    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    /**
     * Lanes 0..5 map into the block of 31 hub and spoke fields. Lane 6 and above map to the ring
     * fields from 31 on. isHeadquartersField checks the 7-step spacing from 31.
     */
    public static short fieldIndex(int position, int lane) {
        short index;
        if (lane < 6) {
            index = (short) (position / 7 * 5 + lane);
        } else {
            index = (short) (31 + position);
        }
        return index;
    }

    /**
     * The sine table holds magnitudes; sinePositive supplies the sign.
     */
    private static int tableSin(int angle) {
        int index = TextResources.sineIndex(angle);
        boolean positive = TextResources.sinePositive(angle);
        int value = TextResources.fixedValue(TextResources.sineTable[index]);
        if (positive) {
            return value;
        }
        return fixedNegate(value);
    }

    /**
     * Bit 0x80000 marks horizontal and 0x100000 vertical mirroring. replaceMirrorBits clears both
     * before setting, so 0x100003 with horizontal only becomes 0x80003.
     */
    public static int setMirrorFlags(int flags, boolean horizontal, boolean vertical) {
        int bits = 0;
        if (horizontal) {
            bits = 0x80000;
        }
        if (vertical) {
            bits |= 0x100000;
        }
        return replaceMirrorBits(flags, bits);
    }

    /**
     * In these int stacks, slot 11 is the active flag and slot 12 the top index.
     */
    public static void setActiveFlag(boolean active, int[] stack) {
        int value;
        if (active) {
            value = 1;
        } else {
            value = 0;
        }
        stack[11] = value;
    }

    public static void updateButtonOnKey(Selectable item, int event, boolean active) {
        if ((event == -125 || event == -126 || event == -127) && item.clipChildren) {
            updateButtonIcon(item, active);
        }
    }


    /**
     * microedition.locale is the MIDP locale property. A missing value or an exception leaves the
     * text NULL, which parseLocale does not recognise, so the result is 1.
     */
    private static short systemLocale() {
        String name = "NULL";
        try {
            name = System.getProperty("microedition.locale");
        } catch (Exception e) {}
        if (name == null) {
            name = "NULL";
        }
        return parseLocale(TextResources.toText(name));
    }

    /**
     * Types 0 and 2 have 2 exits, type 1 has 3, and any other type has 6.
     */
    public static int exitsFor(int type) {
        int exits;
        if (type != 0 && type != 2) {
            if (type == 1) {
                exits = 3;
            } else {
                exits = 6;
            }
        } else {
            exits = 2;
        }
        return exits;
    }

    public static Effect[] createEffects(int count) {
        Effect[] effects = new Effect[count];
        for (int i = 0; i < count; i++) {
            effects[i] = new KerningTable();
        }
        return effects;
    }

    public static Animation[] createAnims(int count) {
        Animation[] anims = new Animation[count];
        for (int i = 0; i < count; i++) {
            anims[i] = new Animation(0);
        }
        return anims;
    }

    public static History[] createHistories(int count) {
        History[] histories = new History[count];
        for (int i = 0; i < count; i++) {
            histories[i] = new History(1);
        }
        return histories;
    }

    /**
     * Walks up TextResources.parents until it finds ancestor or reaches -1 (root). A node counts as its
     * own ancestor.
     */
    public static boolean isAncestor(byte node, byte ancestor) {
        byte[] parents = TextResources.parents;
        for (; node != ancestor; node = parents[node]) {
            if (node == -1) {
                return false;
            }
        }
        return true;
    }

    public static Animation[] createFrames(int count) {
        Animation[] frames = new Animation[count];
        for (int i = 0; i < count; i++) {
            frames[i] = new Animation(2);
        }
        return frames;
    }

    /**
     * factor * value * zoom factor >> 16; factor 2, value 100 and zoom factor 32768 give 100.
     */
    public static int scaleValue(short value, int factor) {
        return factor * value * state().zoom.factor >> 16;
    }

    /**
     * Empty text is not saved, and false is returned.
     */
    public static boolean saveText(TextBuffer text, boolean append, Store store) {
        if (text.isEmptyString()) {
            return false;
        }
        return store.save(text, append);
    }

    /**
     * Arithmetic shift, so negative values stay negative.
     */
    public static int fixedShift(int shift, int value) {
        TextResources.ensureFixedMode();
        return value >> shift;
    }

    /**
     * The sum is clamped by TextResources.clamp.
     */
    public static int fixedAdd(int a, int b) {
        TextResources.ensureFixedMode();
        return TextResources.clamp(b + a);
    }

    /**
     * A temporary path starts from a new empty text instead of the data root.
     */
    private static TextBuffer resolvePath(TextBuffer name, boolean temporary) {
        TextBuffer root = TextResources.dataRoot();
        if (temporary) {
            root = newText();
        }
        return root.withAppended(name);
    }

    /**
     * Screens with flag 4 use input mode 1, all others mode 2.
     */
    public static void applyScreenMode(BaseScreen screen) {
        EventDispatcher engine = Game.getInputEvents();
        int mode = 1;
        if (!screen.hasFlag(4)) {
            mode = 2;
        }
        engine.setInputMode(mode);
    }

    public static void clearTexts(TextBuffer[] texts, int count) {
        for (int i = 0; i < count; i++) {
            clearText(texts[i]);
        }
    }

    /**
     * Packs the first index whose group is at least from, and the upperBound for to searched from
     * that index.
     */
    public static int packRange(MapData graph, short from, short to, short low, short high) {
        short start = lowerBound(graph, from, low, high);
        return TextResources.pack(start, TextResources.upperBound(graph, to, start, high));
    }

    public static short[] pair(short first, short second) {
        short[] values = new short[2];
        values[0] = first;
        values[1] = second;
        return values;
    }

    /**
     * The created area is stored even when it is null; the result tells whether it was created.
     */
    public static boolean loadArea(int[] data) {
        Area area = TextResources.createArea(data);
        TextResources.area = area;
        if (TextResources.area != null) {
            return true;
        }
        return false;
    }

    /**
     * Creates the pool on first use and keeps it in the runtime state.
     */
    public static Pool getPool() {
        RuntimeState runtime = state();
        if (runtime.pool == null) {
            runtime.pool = new Pool();
        }
        return runtime.pool;
    }

    /**
     * True when a is less than b.
     */
    public static boolean fixedLess(int a, int b) {
        TextResources.ensureFixedMode();
        if (b > a) {
            return true;
        }
        return false;
    }

    /**
     * Raises the top index kept in slot 12 and stores value at the new top.
     */
    public static void push(int value, int[] stack) {
        int top = topIndex(stack) + 1;
        TextResources.setTop(top, stack);
        stack[top] = value;
    }

    private static boolean sameSign(int a, int b) {
        if (a >= 0 && b >= 0 || a <= 0 && b <= 0) {
            return true;
        }
        return false;
    }

    /**
     * The leading short times 8 gives the number of shorts to read.
     */
    public static short[] readShorts(SaveReader resource) {
        return resource.readShorts(resource.readShort() << 3);
    }

    /**
     * Adds one to depth before passing the search on.
     */
    public static int findPaths(MapData graph, short from, short to, TextBuffer[] paths, int depth) {
        return TextResources.findPaths(graph, from, to, paths, depth + 1);
    }

    /**
     * Returns the saved array's full length, not the length argument, or -1 when the write failed.
     */
    public static int saveRecord(TextBuffer name, byte[] data, int length) {
        byte[] saved = accessRecord(name, data, length, true);
        if (saved == null) {
            return -1;
        }
        return saved.length;
    }

    /**
     * Fields 31, 38, 45 and so on are the headquarters.
     */
    public static boolean isHeadquartersField(short field) {
        short offset = (short) (field - 31);
        if (offset >= 0 && offset % 7 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Mode 0 uses 2 columns, any other mode 3.
     */
    public static int playerColumns(BattleState match) {
        int columns;
        if (match.getMode() == 0) {
            columns = 2;
        } else {
            columns = 3;
        }
        return columns;
    }

    /**
     * Zoom steps are 51 level units in either direction; setLevel receives the new level.
     */
    public static void zoomIn() {
        Zoom zoom = state().zoom;
        zoom.setLevel((short) (zoom.level + 51));
    }

    public static void zoomOut() {
        Zoom zoom = state().zoom;
        zoom.setLevel((short) (zoom.level - 51));
    }

    /**
     * Counts entries up to the 0 terminator, which must be present.
     */
    public static int terminatedLength(short[] text) {
        int length;
        for (length = 0; text[length] != 0; length++) {}
        return length;
    }

    private History getHistory() {
        return history();
    }

    public static int fixedAbs(int value) {
        TextResources.ensureFixedMode();
        if (value < 0) {
            return fixedNegate(value);
        }
        return value;
    }

    /**
     * Clears the active flag, lowers the top index and returns the value now on top, not the one
     * removed.
     */
    public static int pop(int[] stack) {
        setActiveFlag(false, stack);
        TextResources.setTop(topIndex(stack) - 1, stack);
        return peek(stack);
    }

    private static History history() {
        return historyStore();
    }

    /**
     * The text NULL is treated like a null reference, the same marker systemLocale uses.
     */
    public static TextBuffer textOrNull(String value) {
        if (value != null && !value.equals("NULL")) {
            return TextResources.toText(value);
        }
        return null;
    }

    /**
     * Skips the copy when both are the same buffer.
     */
    public static void assignText(TextBuffer source, TextBuffer target) {
        if (target != source) {
            target.assignFrom(source);
        }
    }

    public static int tableLookup(int index) {
        TextResources.ensureFixedMode();
        return TextResources.fixedValue(TextResources.sineTable[index]);
    }

    public static TextBuffer categoryName(int category) {
        return TextResources.toText(TextResources.openResource(180246).getValueAt(141 + category));
    }

    public static short coordinate(Widget widget, int axis) {
        if (axis == 0) {
            return widget.x;
        }
        return widget.y;
    }

    public static int rowRange(MapData graph) {
        return TextResources.range(graph.getLeft() - 1, graph.getTop() + 1);
    }

    public static int columnRange(MapData graph) {
        return TextResources.range(graph.getRight() + 1, graph.getBottom() + 1);
    }

    /**
     * Only positive seconds are passed on, in milliseconds.
     */
    public static void advanceClock(int seconds) {
        if (seconds > 0) {
            clock().onEvent(0, seconds * 1000);
        }
    }

    /**
     * Marks the resource pending before appending it to the queue that processQueue drains.
     */
    public static void enqueue(SaveReader resource, Vector queue) {
        resource.markPending();
        appendRaw(resource, queue);
    }

    public static boolean isNonNegative(int value) {
        TextResources.ensureFixedMode();
        if (!TextResources.isNegativeFixed(value)) {
            return true;
        }
        return false;
    }

    public static int fixedNegate(int value) {
        TextResources.ensureFixedMode();
        return TextResources.fixedValue(-value);
    }

    public static Vector newVector(int capacity, int increment) {
        return new Vector<>(capacity, increment);
    }

    public static GameEventListener entryAt(int index, Vector entries) {
        return (GameEventListener) entries.elementAt(index);
    }

    public static void setSecond(int value, short[] values) {
        values[1] = (short) value;
    }

    /**
     * Clears both mirror bits (0x180000) and ORs in the new ones.
     */
    private static int replaceMirrorBits(int flags, int bits) {
        TextResources.ensureFixedMode();
        return flags & ~0x180000 | bits;
    }

    public static boolean isActive(int[] stack) {
        if (stack[11] != 0) {
            return true;
        }
        return false;
    }

    public static boolean isTaskDone(StreamSlot task) {
        if (task != null && task.isReady()) {
            return true;
        }
        return false;
    }

    public static ObjectList2 clockAt(SaveReader resource, int index) {
        return asClock(resource.getValueAt(index));
    }

    public static Animation framesAt(SaveReader resource, int index) {
        return asFrames(resource.getValueAt(index));
    }

    public static TextBuffer textAt(SaveReader resource, int index) {
        return TextResources.toText(resource.getValueAt(index));
    }

    public static MediaPlayer fontAt(SaveReader resource, int index) {
        return TextResources.toSound(resource.getValueAt(index));
    }

    public static Sprite spriteAt(SaveReader resource, int index) {
        return TextResources.toSprite(resource.getValueAt(index));
    }

    public static TextItem imageAt(SaveReader resource, int index) {
        return TextResources.toPicture(resource.getValueAt(index));
    }

    public static Selectable itemAt(SaveReader resource, int index) {
        return asItem(resource.getValueAt(index));
    }

    public static MediaPlayer soundAt(SaveReader resource, int index) {
        return TextResources.toSound(resource.getValueAt(index));
    }

    /**
     * base + value * 8193, since (value << 13) + value is 8193 * value.
     */
    private static int mixHash(int base, int value) {
        return base + (value << 13) + value;
    }

    /**
     * Masks value, then shifts it right logically.
     */
    public static int maskShift(int value, int mask, int shift) {
        return shiftRight(value & mask, shift);
    }

    public static void insertFormatted(TextBuffer text, int value, int index) {
        text.insertAt(index, TextResources.marker(value, (byte) 2));
    }

    public static void insertPlain(TextBuffer text, int value, int index) {
        text.insertAt(index, TextResources.marker(value, (byte) 0));
    }

    /**
     * Shortcut fields cost 20 and all others 100 in searchCost, so routes through shortcuts score
     * lower.
     */
    private static int fieldCost(short field) {
        if (TextResources.isShortcut(field)) {
            return 20;
        }
        return 100;
    }

    public static int bonusFor(int value) {
        if (value == 3) {
            return 1;
        }
        return 0;
    }

    public static boolean hasFlag(int flags, int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    public static void hideLayer(int index) {
        TextResources.getGameScreen().board.childAt(index).setVisible(false);
    }

    public static Vector createVector(int capacity, int increment) {
        return new Vector<>(capacity, increment);
    }

    public static TextBuffer singleCharText(short ch) {
        short[] chars = new short[2];
        chars[0] = ch;
        chars[1] = 0;
        return wrapText(chars);
    }

    /**
     * Bits 4 to 17 of value; 0x12345 gives 0x1234.
     */
    public static short extractId(int value) {
        return (short) (value >> 4 & 0x3fff);
    }

    public static void setFirst(int value, int[] stack) {
        stack[0] = value;
    }

    public static void append(SaveReader resource, Vector queue) {
        appendRaw(resource, queue);
    }

    public static void setFlagValue(boolean value, Flag flag) {
        flag.set(value);
    }

    private static TextBuffer wrapText(short[] chars) {
        return new TextBuffer(chars, 1);
    }

    public static int fixedSquare(int shift, int value) {
        TextResources.ensureFixedMode();
        return fixedMul(value, shift, value);
    }

    public static int fixedPow2(int bits) {
        TextResources.ensureFixedMode();
        return TextResources.fixedValue(1 << bits);
    }

    public static int indexOf(GameEventListener entry, Vector entries) {
        return entries.indexOf(entry);
    }

    public static void reserve(int capacity, Vector entries) {
        entries.ensureCapacity(capacity);
    }

    public static void add(GameEventListener entry, Vector entries) {
        entries.addElement(entry);
    }

    public static int max(int a, int b) {
        if (a > b) {
            b = a;
        }
        return b;
    }

    public static int min(int a, int b) {
        if (a < b) {
            b = a;
        }
        return b;
    }

    public static int peek(int[] stack) {
        return stack[topIndex(stack)];
    }

    /**
     * Low 13 bits of value.
     */
    public static int lowBits(int value) {
        return maskShift(value, 8191, 0);
    }

    /**
     * Level 0 gives 245790 + 8193 = 253983, and each further level adds 8193.
     */
    public static int levelResourceKey() {
        return mixHash(245790, currentMatch().getLevel() + 1);
    }

    public static Animation loadFrames(int id, int index) {
        return framesAt(TextResources.openResource(id), index);
    }

    public static void copyValue(Value source, Value target) {
        target.set(source.value);
    }

    public static int findFormatted(TextBuffer text, int value) {
        return text.find(TextResources.marker(value, (byte) 2));
    }

    public static int findPlain(TextBuffer text, int value) {
        return text.find(TextResources.marker(value, (byte) 0));
    }

    public static Screen newToast() {
        return new Toast(5, 16386, 3000);
    }

    public static void appendChar(int ch, TextBuffer text) {
        text.insertAt(text.size(), (short) ch);
    }

    public static boolean isDigitKey(int key) {
        if (key >= 0 && key < 9) {
            return true;
        }
        return false;
    }

    public static void layoutScrollableList(ListMenu list, int gap, int selected) {
        layoutList(list, gap, selected, true, false);
    }

    /**
     * Field 0 is the home field (the hub), fields 31 and up the ring.
     */
    public static boolean isSpokeField(short field) {
        if (field != homeField() && field < 31) {
            return true;
        }
        return false;
    }

    /**
     * A name starting with a slash is looked up from the classpath root; one without it is
     * resolved relative to the package of System.out's class. The result is null when nothing is
     * found.
     */
    public static InputStream openResource(String path) {
        return System.out.getClass().getResourceAsStream(path);
    }

    private static void appendRaw(SaveReader resource, Vector queue) {
        queue.addElement(resource);
    }

    public static void setFirstShort(short value, short[] values) {
        values[0] = value;
    }

    public static boolean reloadArea(int[] data) {
        return loadArea(data);
    }

    public static int secondOf(int[] stack) {
        return stack[1];
    }

    public static Flag newFlag() {
        return new Flag();
    }

    public static boolean flagValue(Flag flag) {
        return flag.value;
    }

    public static Style newStyle() {
        return new Style();
    }

    /**
     * Converts the whole buffer to a String.
     */
    public static String asString(TextBuffer text) {
        return TextResources.substring(text, 0, text.size());
    }

    public static int fixedScale(int value) {
        TextResources.ensureFixedMode();
        return TextResources.fixedMulConst(205887, value);
    }

    public static int fixedZero() {
        TextResources.ensureFixedMode();
        return TextResources.fixedValue(0);
    }

    public static void clear(Vector entries) {
        entries.removeAllElements();
    }

    public static int secondAsInt(short[] values) {
        return values[1];
    }

    /**
     * Logical shift, so a negative 16.16 value such as 0xFFFF0000 gives 65535, not -1.
     */
    public static int integerPart(int value) {
        TextResources.ensureFixedMode();
        return value >>> 16;
    }

    public static int abs(int value) {
        if (value < 0) {
            value = -value;
        }
        return value;
    }

    private void doStartTimer(int id, int speed, boolean autoStop) {
        startTimer(id, speed, autoStop);
    }

    private static int topIndex(int[] stack) {
        return stack[12];
    }

    public static BaseScreen screenOf(Holder holder) {
        return holder.screen;
    }

    private void doStartTimerOnce(int id, int speed) {
        startTimerOnce(id, speed);
    }

    private static TextBuffer dataPath(TextBuffer name) {
        return resolvePath(name, false);
    }

    public static int intAt(SaveReader resource, int index) {
        return resource.getInt(index);
    }

    private static int shiftRight(int value, int bits) {
        return value >>> bits;
    }

    public static short highShort(int value) {
        return (short) (value >> 16);
    }

    private static void clearText(TextBuffer text) {
        text.clear();
    }

    public static int fieldCount(TextBuffer path) {
        return path.getCount();
    }

    /**
     * 75 ms shorter than the step duration of the same number of fields.
     */
    private static int pathDelay(int steps) {
        return TextResources.stepDuration(steps) - 75;
    }

    public static void layoutCarouselDefault(ListMenu list, int selected) {
        layoutCarousel(list, selected, (byte) 0);
    }

    public static int isoX(short x, short y) {
        return isoColumn(x, y, false);
    }

    public static int isoXFromEngine(short x, short y) {
        return isoColumn(x, y, false);
    }

    public static History historyStore() {
        return Game.getProfile().getCurrentRecorder();
    }

    public static Slot[] newPatterns() {
        return new Slot[29];
    }

    /**
     * Key result 2 means not handled, and 0 means handled.
     */
    public final int onKey(int key) {
        return handleKey(key);
    }

    public final int onKeyReleased() {
        return keyReleasedResult();
    }

    public final int onKeyRepeated() {
        return keyRepeatedResult();
    }

    /**
     * Only the path state (29) takes pointer input; every other kind returns 2.
     */
    public final int onPointer(int position) {
        if (kind != 29) {
            return defaultPointerResult();
        }
        return onPathPointer(position);
    }

    /**
     * Kinds 17, 18, 20 and 26 cannot be interrupted. restrictLeftSoftKey uses this to decide
     * between the skip code and no key during a CPU turn.
     */
    public final boolean isInterruptible() {
        byte current = kind;
        if (current != 17 && current != 20 && current != 26 && current != 18) {
            return interruptAllowed();
        }
        return interruptBlocked();
    }

    private int backKey() {
        return sendBack();
    }

    /**
     * Kinds missing from this switch, including 30 and above, leave every key unhandled.
     */
    private int runKey(int key) {
        switch (kind) {
            case 1:
            case 22:
                return onInfoKey(key);
            case 5:
            case 14:
                return onMoveKey(key);
            case 7:
                return onStartKey(key);
            case 8:
                return onWedgeWonKey(key);
            case 10:
                return onEventKey(key);
            case 12:
                return onChoiceKey(key);
            case 17:
                return onGameOverKey(key);
            case 20:
                return onTurnStartKey(key);
            case 27:
            case 28:
                return onPickKey(key);
            case 29:
                return onPathKey(key);
            default:
                return defaultKeyResult();
        }
    }

    /**
     * A return of 1 makes enter() report true. Kind 19 runs only the common entry, while kind 21
     * skips it, so its soft keys and state clock are not reset.
     */
    private int runEnter() {
        switch (kind) {
            case 0:
                return enterAnswerResult();
            case 1:
                return enterTurnInfo();
            case 2:
                return enterReorder();
            case 3:
                return enterSync();
            case 4:
                return enterMarkDone();
            case 5:
                return enterMove();
            case 6:
                return enterPass();
            case 7:
                return enterStart();
            case 8:
                return enterWedgeWon();
            case 9:
                return enterFinish();
            case 10:
                return enterEvent();
            case 11:
                return enterRollDie();
            case 12:
                return enterChoice();
            case 13:
                return enterCpuRollDie();
            case 14:
                return enterMoveTo();
            case 15:
                return enterResult();
            case 16:
                return enterSelect();
            case 17:
                return enterGameOver();
            case 18:
                return enterCpuAnswer();
            case 19:
                return enterCommon();
            case 20:
                return enterTurnStart();
            case 21:
                return idleResult();
            case 22:
                return enterInfo();
            case 23:
                return enterCountdown();
            case 24:
                return enterRegroup();
            case 25:
                return enterTally();
            case 26:
                return enterDelay();
            case 27:
                return enterPick();
            case 28:
                return enterOptions();
            default:
                return enterPath();
        }
    }

    /**
     * Kinds 3, 4, 6, 9, 11, 13 and 25 already end on entry. Kinds 17, 19 and 21, and 28 with an
     * unlocked question, have no update step that returns 1.
     */
    private int runUpdate() {
        switch (kind) {
            case 0:
                return updateAnswerResult();
            case 1:
                return updateTurnInfo();
            case 2:
                return updateReorder();
            case 3:
            case 4:
            case 6:
            case 9:
            case 11:
            case 13:
            case 17:
            case 19:
            case 21:
            case 25:
            case 28:
                return noUpdate();
            case 5:
            case 14:
                return updateMove();
            case 7:
                return updateStart();
            case 8:
                return updateWedgeWon();
            case 10:
                return updateEvent();
            case 12:
                return updateChoice();
            case 15:
                return updateResult();
            case 16:
                return updateSelect();
            case 18:
                return updateCpuAnswer();
            case 20:
                return updateTurnStart();
            case 22:
                return updateInfo();
            case 23:
                return updateCountdown();
            case 24:
                return updateRegroup();
            case 26:
                return updateDelay();
            case 27:
                return updatePick();
            default:
                return updatePath();
        }
    }

    private void setRightSoftKey(int mode) {
        applyRightSoftKey(mode);
    }

    private void setLeftSoftKey(int mode) {
        applyLeftSoftKey(mode);
    }

    private boolean pressKey(int key) {
        return dispatchKey(key);
    }

    private SlotManager timers() {
        return timerManager();
    }

    public static short thirdShort(short[] values) {
        return values[2];
    }

    private void stopTimer(int id) {
        cancelTimer(id);
    }

    private boolean timerDone(int id) {
        return checkTimer(id);
    }

    /**
     * Left soft key on entry: roll for the info kinds, select for the kinds listed here, the
     * game-over label for 17, ok for 20, and none for all others.
     */
    private int defaultLeftSoftKey() {
        switch (kind) {
            case 1:
            case 22:
                return leftSoftKeyRoll();
            case 3:
            case 4:
            case 6:
            case 9:
            case 11:
            case 12:
            case 13:
            case 18:
            case 19:
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
                return leftSoftKeySelect();
            case 17:
                return leftSoftKeyGameOver();
            case 20:
                return leftSoftKeyOk();
            default:
                return leftSoftKeyNone();
        }
    }

    /**
     * The game-over state shows the main-menu code 5 on the right; all others show 11.
     */
    private int defaultRightSoftKey() {
        if (kind != 17) {
            return rightSoftKeyMenu();
        }
        return rightSoftKeyMainMenu();
    }

    /**
     * Kind 17 keeps the requested mode even during a CPU turn.
     */
    private int resolveLeftSoftKey(int requested) {
        if (kind != 17) {
            return restrictLeftSoftKey(requested);
        }
        return sameMode(requested);
    }

    /**
     * The CPU answer state (18) may be skipped only after a right answer; the match decides for
     * every other kind.
     */
    private boolean skipAllowed() {
        if (kind != 18) {
            return currentCanSkip();
        }
        return skipAllowedForCpuAnswer();
    }

    private int now() {
        return clockNow();
    }

    private void doResetStateTime() {
        resetStateTime();
    }

    private int elapsed() {
        return stateElapsed();
    }

    /**
     * Moves the state start back by offset, so elapsed() jumps forward by that much.
     */
    private void rewindClock(int offset) {
        shiftStateStart(offset);
    }

    public static short secondShort(short[] values) {
        return values[1];
    }

    public static short firstShort(short[] values) {
        return values[0];
    }

    public static ObjectList2 clock() {
        return TextResources.kernel().clock;
    }

    private static void flushInput() {
        TextResources.pointer().flush();
    }

    public static TextBuffer newText() {
        return new TextBuffer(1);
    }

    private static void resetInputState() {
        TextResources.clearKeys();
        flushInput();
    }

    public static byte currentState() {
        return (byte) TextResources.stateCode();
    }

    public static void refreshArea() {
        TextResources.area.refresh();
    }

    public static int[] areaData() {
        return TextResources.area.values;
    }

    public static Vector loadQueue() {
        return TextResources.queue();
    }

    public static Widget asWidget(Object value) {
        return (Widget) value;
    }

    private static ObjectList2 asClock(Object value) {
        return (ObjectList2) value;
    }

    public static GameEventListener asEntry(Object value) {
        return (GameEventListener) value;
    }

    public static int fixedOrigin() {
        TextResources.ensureFixedMode();
        return 0;
    }

    public static ItemSlot asShape(Object value) {
        return (ItemSlot) value;
    }

    public static TextBuffer pathOf(TextBuffer name) {

        return dataPath(name);
    }

    public static SaveReader currentResource() {
        return TextResources.openResource(TextResources.resourceId());
    }

    public static SoundPlayer soundPlayer() {
        return Game.getMainMenu();
    }

    public final boolean update() {
        return updateFinished();
    }

    public final boolean enter() {
        return enterFinished();
    }

    public final void leave(boolean cancelled) {
        doLeave(cancelled);
    }

    public final boolean canSkip() {
        return checkSkip();
    }

    /**
     * Kinds without exit steps return at once; 29 and above get leavePath.
     */
    private void runLeave(boolean cancelled) {
        switch (kind) {
            case 0:
                leaveAnswerResult();
                return;
            case 1:
                leaveTurnInfo();
                return;
            case 2:
                leaveReorder();
                return;
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 11:
            case 13:
            case 15:
            case 16:
            case 17:
            case 19:
            case 21:
            case 24:
            case 25:
            case 26:
            case 28:
                return;
            case 6:
                leavePass(cancelled);
                return;
            case 7:
                leaveStart(cancelled);
                return;
            case 10:
                leaveEvent();
                return;
            case 12:
                leaveChoice(cancelled);
                return;
            case 14:
                leaveMoveTo(cancelled);
                return;
            case 18:
                leaveCpuAnswer();
                return;
            case 20:
                leaveTurnStart(cancelled);
                return;
            case 22:
                leaveInfo();
                return;
            case 23:
                leaveCountdown();
                return;
            case 27:
                leavePick(cancelled);
                return;
            default:
                leavePath(cancelled);
                return;
        }
    }

    private EventDispatcher engine() {
        return mainEngine();
    }

    private static EventDispatcher uiEngine() {
        return Game.getSoftKeyEvents();
    }

    private EventDispatcher getUiEngine() {
        return uiEngine();
    }

    private static EventDispatcher mainEngine() {
        return Game.getGameEvents();
    }

    public static GameScene gameScene() {
        return Game.getGameScene();
    }

    public static Container asCell(Object value) {
        return (Container) value;
    }

    public static Selectable asItem(Object value) {
        return (Selectable) value;
    }


    public static BoardScreen newScreen() {
        return new BoardScreen();
    }

    public static ListMenu asList(Object value) {
        return (ListMenu) value;
    }

    public static Tile asTile(Object value) {
        return (Tile) value;
    }

    public static ItemList asIcon(Object value) {
        return (ItemList) value;
    }

    public static short[] asShorts(Object value) {
        return (short[]) value;
    }

    public static Slider asLabel(Object value) {
        return (Slider) value;
    }

    public static boolean hasRecord(TextBuffer name) {
        return recordExists(name);
    }

    public static int offsetId(int id) {
        return id + 14;
    }

    public static boolean isHighlighted(int flags) {
        return hasFlag(flags, 4);
    }

    public static boolean isLocked(int flags) {
        return hasFlag(flags, 32);
    }

    public static boolean isHidden(int flags) {
        return hasFlag(flags, 16);
    }

    public static byte[] loadRecord(TextBuffer name) {
        return accessRecord(name, null, 0, false);
    }

    public static int columnOf(short field) {
        return TextResources.fieldColumn(field);
    }

    public static BattleState currentMatch() {
        return match();
    }

    public static Slot[] patterns() {
        return Game.getPatterns();
    }

    public static short[] newPair() {
        return new short[2];
    }

    public static byte[] asBytes(Object value) {
        return (byte[]) value;
    }

    public static Animation asFrames(Object value) {
        return (Animation) value;
    }

    public static RuntimeState state() {
        return TextResources.state;
    }

    public static void reset() {
        resetInputState();
    }

    public static int[] areaValues() {
        return areaData();
    }

    public static short[] emptyTriple() {
        return TextResources.triple(0, 0, 0);
    }

    public static int random() {
        return nextRandom(false);
    }

    public static int minusOne() {
        return TextResources.fixedValue(-65536);
    }

    public static int slotOf(int index) {
        return index;
    }

    /**
     * 0 to 5 inclusive, drawn from the small generator mode.
     */
    public static int rollDie() {
        return randomRange((short) 0, (short) 5);
    }

    public static int idOf(int value) {
        return value;
    }

    public static int keyOf(int value) {
        return value;
    }

    public static BattleState match() {
        return TextResources.currentMatch();
    }

    public static BattleState lastMatch() {
        return TextResources.lastMatch;
    }

    public static byte[] noData() {
        return null;
    }

    public static int frameRate() {
        return 30;
    }

    public static int maxRetries() {
        return 3;
    }

    public static int maxScore() {
        return 9999;
    }

    public static int maxDistance() {
        return 99999;
    }

    public static int maxCost() {
        return 99999;
    }

    public static int maxTime() {
        return 99999;
    }

    public static int maxSteps() {
        return 99999;
    }

    public static int minScore() {
        return -9999;
    }

    public static int seedConstant() {
        return 42;
    }

    public static int invalidScore() {
        return -9996;
    }

    public static int maxValue() {
        return 99999;
    }

    private static int forwardSpeed() {
        return TextResources.forwardDirection();
    }

    private boolean checkTimer(int id) {
        return timers().isSlotDone(id);
    }

    private void startTimerOnce(int id, int speed) {
        doStartTimer(id, speed, false);
    }

    private boolean skipAllowedForCpuAnswer() {
        if (!match().isAnsweredRight()) {
            return false;
        }
        return currentCanSkip();
    }

    private static boolean currentCanSkip() {
        return match().canSkip();
    }

    private static boolean isMenuTimerSet() {
        if (TextResources.menuOpenedAt != -1) {
            return true;
        }
        return false;
    }

    private void showGameOver() {
        doQueueGameOverEvent();
        doOpenMenuPanel();
    }

    /**
     * A correct pick posts 2. A wrong pick posts 8, or under AutoPlay posts nothing and holds the
     * event queue for 500 ms.
     */
    private int applySelection() {
        PaletteState selection = match().getQuestion();
        boolean matches;
        if (getHud().findActiveSlot() == selection.rightAnswer) {
            matches = true;
        } else {
            matches = false;
        }
        confirmChoice(matches);
        int next = -1;
        if (matches) {
            next = 2;
        } else if (AutoPlay.isEnabled()) {
            holdEvents(500);
        } else {
            next = 8;
        }
        if (next != -1) {
            queue(next);
        }
        return 1;
    }

    private static SlotManager timerManager() {
        return Game.getSlotManager();
    }

    private static boolean dispatchKey(int key) {
        return Game.getHomeMenu().dispatchEvent(key);
    }

    private static boolean interruptBlocked() {
        return false;
    }

    private static boolean interruptAllowed() {
        return true;
    }

    /**
     * Stops timer 15 and clears the board highlight grid.
     */
    private void doHideInfoBoard() {
        timers().stopSlot(15);
        BitGrid layout = TextResources.getGameScreen().board.getWorld();
        layout.setAll(false);
        layout.flushChanges();
    }

    /**
     * Stops timer 13 and starts timer 14, which updateInfo turns into the menu timeout. It also
     * posts event 4, blanks the left soft key and clears the board highlights.
     */
    private void closeInfo() {
        SlotManager timers = timers();
        setLeftSoftKey(leftSoftKeyNone());
        timers.stopSlot(13);
        timers.startSlotSimple(14, forwardSpeed());
        queue(4);
        hideInfoBoard();
    }

    /**
     * Puts the player on the path's end field (its destination), facing from the field before it, then holds
     * the shown route for timer 9.
     */
    private int doConfirmPath() {
        TextResources.pathConfirmed = true;
        BattleState match = match();
        TextBuffer path = match.getCurrentSequence();
        int count = fieldCount(path);
        short destination = TextResources.squareOf(path);
        short previous;
        // A one-field path has no earlier field, so the end field is used as the facing too.
        if (count > 1) {
            previous = TextResources.squareAt(count - 2, path);
        } else {
            previous = destination;
        }
        // As in enterMoveTo, the third argument is how many players already stand on the field.
        int stack = match.countPlayersOn(destination);
        match.getActivePlayer().setNextSquare(destination, previous, stack);
        setLeftSoftKey(leftSoftKeyNone());
        startPathTimer(9);
        TextResources.pathStage = 3;
        return 0;
    }

    private int onPathPointer(int position) {
        BattleState match = match();
        GameRoot board = TextResources.getGameScreen().board;
        BitGrid layout = board.getWorld();
        int busy;
        // Input is ignored while a CPU plays, during the first delay (stage 1), or once the path is
        // confirmed.
        if (!match().getActivePlayer().isComputer() && TextResources.pathStage != 1 && !TextResources.pathConfirmed) {
            busy = 0;
        } else {
            busy = 1;
        }
        int found = 0;
        int result = 2;
        if (busy == 0) {
            // A position that reads as field -1 skips the path search and goes straight to
            // scrolling.
            short field = layout.readCell(position);
            if (field != -1) {
                int cursor = match.getSelectedIndex();
                int count = match.getPathCount();
                // The cursor steps through the paths until one ends at the tapped field. Tapping
                // the path already selected counts as the confirm key.
                for (int i = 0; i < count; i++) {
                    if (TextResources.squareOf(match.getCurrentSequence()) == field) {
                        found = 1;
                        break;
                    }
                    moveCursor(true);
                }
                if (found != 0) {
                    if (match.getSelectedIndex() == cursor) {
                        result = runKey(4);
                    } else {
                        doStartPathWalk();
                    }
                }
            }
            // A tap that hits no path end scrolls the camera to that point.
            if (found == 0) {
                // position packs x in the high half and y in the low half. Both are shifted by the
                // grid's origin, and the camera moves by the difference from its current position.
                MoveApplier camera = board.walker;
                short x = (short) (layout.x + highShort(position));
                short y = (short) (layout.y + TextResources.lowShort(position));
                camera.moveBy(x - camera.getPosX(), y - camera.getPosY());
            }
        }
        return result;
    }

    private static int defaultPointerResult() {
        return 2;
    }

    private boolean checkSkip() {
        return skipAllowed();
    }

    private boolean moveToRankSlot(PlayerState player, int index, BattleState match, Actor animator) {
        return doMoveToRankSlot(player, index, match, animator);
    }

    /**
     * Puts the player at the top of the stack on its square. Its new rank is the number of players
     * there minus 1, and every other player there ranked above its old rank moves down one. With
     * ranks 0, 1, 2 and the player at 0, the others become 0 and 1, the player becomes 2, and true
     * is returned because the rank changed.
     */
    private boolean doMoveToRankSlot(PlayerState player, int index, BattleState match, Actor animator) {
        int count = match.getCount();
        short position = player.getSquare();
        int slot = match.countPlayersOn(position) - 1;
        int rank = player.getLevel();
        for (int i = count - 1; i >= 0; i--) {
            PlayerState other = match.getPlayer(i);
            if (other.getSquare() == position) {
                int otherRank = other.getLevel();
                if (otherRank > rank) {
                    other.setLevel(otherRank - 1);
                    animator.refreshRow(other, slotOf(i));
                }
            }
        }
        player.setLevel(slot);
        animator.refreshRow(player, index);
        if (rank != slot) {
            return true;
        }
        return false;
    }

    private void holdEventsNow(int delay) {
        engine().hold(delay);
    }

    private void cancelTimer(int id) {
        timers().stopSlot(id);
    }

    private void applyRightSoftKey(int mode) {
        getSoftKeys().setMode(1, mode);
    }

    /**
     * Clock time since resetStateTime, or since the value shifted by rewindClock.
     */
    private int stateElapsed() {
        return now() - TextResources.stateStartTime;
    }

    private static int keyRepeatedResult() {
        return 2;
    }

    /**
     * Key 4 with the last-level note open dismisses it and shows the end of the game. With the end
     * menu open, key 4 plays again (a challenge moves on one level when the last game earned a
     * medal), and key 5 begins the other mode's match anew and goes back to the main menu.
     */
    private int onGameOverKey(int key) {
        int result = 2;
        BoardScreen screen = TextResources.getGameScreen();
        BattleState match = match();
        MenuScreen4 popup = screen.popup;
        if (key == 4 && popup.isPanelActive()) {
            result = 0;
            Game.getProfile().setBit(10);
            popup.setActive(false);
            setLeftSoftKey(defaultLeftSoftKey());
            setRightSoftKey(defaultRightSoftKey());
            doShowGameOver();
        } else if ((key == 4 || key == 5) && menuPanelOpen()) {
            // The command sent to isKeyAllowed is -90 after key 4 and -32 after key 5.
            int command = -32;
            doCloseMenuPanel();
            if (key == 4) {
                if (match.isChallenge()) {
                    BattleState current = currentMatch();
                    int level = current.getLevel();
                    if (TextResources.earnsMedal(TextResources.challengeGrade(), 2)) {
                        // With a medal the level advances and wraps within 0 to 24, so level 24
                        // goes back to 0.
                        level = wrap(current.getLevel() + 1, 0, 24);
                    }
                    PlayerStats best = Game.getProfile().getStats().getSharedStats();
                    // An easy setup fixes both category values at 6; otherwise the shared stats
                    // supply the best and worst category.
                    boolean easy = TextResources.getSetup().isEasy();
                    int hits;
                    if (easy) {
                        hits = 6;
                    } else {
                        hits = best.getBestCategory();
                    }
                    int misses;
                    if (easy) {
                        misses = 6;
                    } else {
                        misses = best.getWorstCategory();
                    }
                    current.setLevel(level, Game.getProfile().stats.getPar(level), hits, misses);

                }
                match.beginRound();
                command = -90;
            } else {
                // Key 5 begins a new round on the other mode's match, not the current one.
                TextResources.otherModeMatch().beginRound();
            }
            gameScene().isKeyAllowed(command);
            result = 0;
        }
        return result;
    }

    /**
     * Input is ignored under the same busy rule as pointer input.
     */
    private int onPathKey(int key) {
        int result = 2;
        int single;
        if (match().getPathCount() <= 1) {
            single = 1;
        } else {
            single = 0;
        }
        int busy;
        if (!match().getActivePlayer().isComputer() && TextResources.pathStage != 1 && !TextResources.pathConfirmed) {
            busy = 0;
        } else {
            busy = 1;
        }
        if (busy == 0) {
            // With two or more paths, keys 1 and 3 step forward and keys 0 and 2 step back, and
            // the walk restarts at stage 3. Key 4 confirms the selected path.
            if (single == 0 && (key == 2 || key == 0 || key == 3 || key == 1)) {
                boolean forward;
                if (key != 3 && key != 1) {
                    forward = false;
                } else {
                    forward = true;
                }
                moveCursor(forward);
                doStartPathWalk();
                result = 0;
            }
            if (key == 4) {
                result = confirmPath();
            }
        }
        return result;
    }

    /**
     * Key 4 with the popup up closes it and stores the pending hint code as a profile bit.
     */
    private int onEventKey(int key) {
        int result = 2;
        MenuScreen4 popup = TextResources.getGameScreen().popup;
        if (key == 4 && popup.clipChildren) {
            result = 0;
            popup.setActive(false);
            Game.getProfile().setBit(pendingHintCode());
        }
        return result;
    }

    /**
     * Key 4 closes an open choice panel; updateChoice then ends the state on isClosed.
     */
    private int onChoiceKey(int key) {
        int result = 2;
        Widget panel = getChoicePanel();
        if (key == 4 && panel.shown) {
            getChoicePanel().setOpen(false);
            result = 0;
        }
        return result;
    }

    private static int defaultKeyResult() {
        return 2;
    }

    /**
     * Key 4 with the popup enabled closes it and returns 1. Every other key falls through to the
     * default result 2.
     */
    private int onWedgeWonKey(int key) {
        int result = 2;
        MenuScreen4 popup = TextResources.getGameScreen().popup;
        if (key == 4 && popup.isPanelEnabled()) {
            popup.setActive(false);
            result = 1;
        }
        if (result != 2) {
            return result;
        }
        return defaultKeyResult();
    }

    /**
     * Key 4 tries to close the popup; the result is 1 only when it reports no longer enabled.
     */
    private int onTurnStartKey(int key) {
        int result = 2;
        if (key == 4) {
            result = doClosePopup();
        }
        return result;
    }

    /**
     * Key 4 is always consumed. It closes the info early only while isCellReady(13) holds.
     */
    private int onInfoKey(int key) {
        int result = 2;
        if (key == 4) {
            if (SlotManager.isCellReady(13)) {
                finishInfo();
            }
            result = 0;
        }
        return result;
    }

    /**
     * Moves and confirms the chosen answer of the current question.
     */
    private int onPickKey(int key) {
        int result = 0;
        GameScreen hud = getHud();
        PaletteState selection = match().getQuestion();
        int index = selection.chosenAnswer;
        int target = index;
        int last = selection.count - 1;
        int confirm = 0;
        // Keys count only when the HUD is ready and the question unlocked; otherwise the result is
        // 2 and the choice stays.
        if (GameScreen.isReady() && !selection.locked) {
            // Keys 3 and 2 step the chosen answer forward and back with wrap. Key 4 confirms the
            // current one. Any key other than 6, 7 and 8 gives 2.
            if (key == 3) {
                target = wrap(index + 1, 0, last);
            } else if (key == 2) {
                target = wrap(index - 1, 0, last);
            } else if (key != 6 && key != 7 && key != 8) {
                if (key == 4) {
                    confirm = 1;
                } else {
                    result = 2;
                }
            } else if (key != 8 || last >= 2) {
                target = key - 6;
                confirm = 1;
            }
        } else {
            result = 2;
        }
        // A changed choice is shown on the HUD before confirmSelection runs.
        if (index != target) {
            selection.chosenAnswer = target;
            hud.selectSlot(target, selection);
        }
        if (confirm != 0) {
            result = confirmSelection();
        }
        return result;
    }

    /**
     * Key 4 with the popup panel active stores the pending hint code as a profile bit and closes
     * the popup.
     */
    private int onStartKey(int key) {
        int result = 2;
        MenuScreen4 popup = TextResources.getGameScreen().popup;
        if (key == 4 && popup.isPanelActive()) {
            Game.getProfile().setBit(pendingHintCode());
            popup.setActive(false);
            result = 0;
        }
        return result;
    }

    private int onMoveKey(int key) {
        int result = 2;
        MenuScreen4 popup = TextResources.getGameScreen().popup;
        if (key == 4 && popup.isPanelEnabled()) {
            result = 0;
            popup.setActive(false);
            Game.getProfile().setBit(pendingHintCode());
        }
        return result;
    }

    private void queueNow(int id) {
        postEvent(id, false);
    }

    /**
     * Sets the start so that elapsed() equals offset right now.
     */
    private void shiftStateStart(int offset) {
        TextResources.stateStartTime = now() - offset;
    }

    private static int rightSoftKeyMainMenu() {
        return 5;
    }

    private static int rightSoftKeyMenu() {
        return 11;
    }

    private static int sameMode(int mode) {
        return mode;
    }

    /**
     * During a CPU turn the left soft key shows nothing (0), or Skip (2) if the state can be interrupted.
     */
    private int restrictLeftSoftKey(int requested) {
        int mode = leftSoftKeyNone();
        if (!match().getActivePlayer().isComputer()) {
            mode = requested;
        } else if (isInterruptible()) {
            mode = 2;
        }
        return mode;
    }

    private static TitleScreen scorePanel() {
        return TextResources.getGameScreen().timedCard();
    }

    private static int clockNow() {
        return clock().total;
    }

    private static int keyReleasedResult() {
        return 2;
    }

    /**
     * Only a challenge varies the label: 10 (Retry) normally, 7 (Next level) when the last game
     * earned a medal, 9 at the last level (24).
     */
    private int leftSoftKeyGameOver() {
        // Matches other than challenges keep mode 6.
        int mode = 6;
        BattleState match = match();
        if (match.isChallenge()) {
            int lastLevel;
            if (24 == match.getLevel()) {
                lastLevel = 1;
            } else {
                lastLevel = 0;
            }
            boolean medal = TextResources.earnsMedal(TextResources.challengeGrade(), 2);
            mode = 10;
            if (medal) {
                mode = 7;
                if (lastLevel != 0) {
                    mode = 9;
                }
            }
        }
        return mode;
    }

    private static int leftSoftKeyNone() {
        return 0;
    }
}
