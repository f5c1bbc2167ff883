import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * One per-state handler chosen by kind: enter(), update(), key and pointer events and leave() each
 * switch on kind to reach that state's code. enter() and update() return true once the state is
 * finished, and a key result of 2 means the state did not consume the key.
 */
public final class ActionRouter {

    public boolean pending;
    public byte kind;
    public int phase;

    private static int cursorModeWait() {
        return 8;
    }

    private static int cursorModeMenu() {
        return 3;
    }

    private static void refreshHud() {
        Engine.screen().hud.invalidate();
        Engine.hudDirty = true;
    }

    private void showMoveHint() {
        Match match = match();
        Popup popup = Engine.screen().popup;
        int remaining = max(0, match.targetScore() - match.currentPlayer().progressIn(match));
        popup.showValue(match.currentIndex(), remaining);
    }

    private void initPhase() {
        phase = 6;
    }

    private static void clearMenuShown() {
        Engine.menuShown = false;
    }

    private int hintCodeForEvent() {
        int code = 12;
        int mode = currentMatch().mode();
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

    private int hintCodeForBoard() {
        Match match = match();
        int code = 12;
        if (match.isAutomatic()) {
            code = 0;
        } else {
            Player local = Engine.localPlayer();
            BoardGraph graph = currentMatch().map();
            if (!local.hasItem(2)) {
                code = 2;
            } else if (graph.isBlocked()) {
                code = 8;
            }
        }
        return code;
    }

    private int hintCodeForPlayer() {
        int code = 12;
        Match match = match();
        if (match.isLocal()) {
            if (match.mode() == 1) {
                code = 9;
            }
        } else if (Engine.settings().playerMode() == 1) {
            code = 1;
        }
        return code;
    }

    private static void closeMenuPanel() {
        Engine.screen().menu.close();
    }

    private static ChoicePanel choicePanel() {
        return Engine.screen().choicePanel;
    }

    private int enterBonus() {
        int result = enterCommon();
        Match match = match();
        int usable = 0;
        if (match.isLocal()) {
            Player local = Engine.localPlayer();
            if (match.level() == 24 && local.canUse(match, 10)) {
                usable = 1;
            } else {
                usable = 0;
            }
        }
        if (usable != 0) {
            Popup popup = Engine.screen().popup;
            setCursorMode(8);
            setHintMode(11);
            popup.show(12);
        } else {
            doCompleteBonus();
        }
        return result;
    }

    private int enterPath() {
        int result = enterCommon();
        Match match = match();
        GameScreen screen = Engine.screen();
        BoardView board = screen.board;
        BoardLayout layout = board.layout();
        PieceAnimator animator = board.animator();
        Hud hud = screen.hud;
        BoardCamera camera = board.camera;
        BoardGraph graph = match.board();
        Engine.pathAborted = false;
        Engine.pathStage = 0;
        Engine.hudDirty = true;
        hud.setDiceVisible(true);
        hud.setVisible(true);
        if (!match.isFinished()) {
            match.attach(layout);
            if (match.isLocal()) {
                match.resetPath();
            }
            match.setCursor(match.defaultCursor());
            Engine.time();
            startPathTimer(7);
            Engine.pathStage = 1;
            camera.followPath(match, animator, layout);
            short field = Engine.firstField(match.path());
            hud.clear();
            hud.showRoute(graph, field, match);
            hud.setHighlight(match.highlight());
        } else {
            Engine.time();
            startPathTimer(9);
            Engine.pathStage = 3;
            camera.showPath(match, animator, layout);
            short field = Engine.firstField(match.path());
            hud.clear();
            hud.showRoute(graph, field, match);
            doShowPathDone();
            Engine.hudDirty = false;
        }
        return result;
    }

    private int enterRoll() {
        int result = enterCommon();
        Match match = match();
        Selection selection = match.selection();
        Hud hud = getHud();
        Timers timers = timers();
        hud.setVisible(true);
        hud.setHighlight(match.highlight());
        hud.setMenuVisible(true);
        if (match.isAutomatic()) {
            hud.setDiceVisible(false);
        } else {
            Engine.screen().sidebar().refresh();
        }
        if (match.hasResult()) {
            timers.start(6, engineTime());
            timers.restart(6);
        } else {
            hud.select(selection.value);
            if (match.isLocal() && !match.hasRolled()) {
                Engine.screen().scorePanel().setValue(1);
            }
            int timer = 6;
            if (match.hasRolled()) {
                timer = 5;
                timers.play(12, engineTime(), true);
            }
            timers.start(timer, engineTime());
        }
        return result;
    }

    private int enterDice() {
        int result = enterCommon();
        Match match = match();
        Hud hud = Engine.screen().hud;
        Player player = match.currentPlayer();
        Timers timers = timers();
        hud.showRoute(match.route(), player.field(), match);
        hud.setVisible(true);
        hud.update();
        boolean rolled = match.hasRolled();
        if (!match.hasChoice()) {
            rolled = Engine.canMove(player);
            match.setChoice(rolled);
        }
        hud.setHighlight(rolled);
        int first = 6;
        int second = 5;
        if (rolled) {
            first = 5;
            second = 6;
        }
        timers.play(first, engineTime(), true);
        timers.stop(second);
        return result;
    }

    private int enterPick() {
        int result = enterOptions();
        Match match = currentMatch();
        ScorePanel panel = getScorePanel();
        int roll = currentMatch().rollValue();
        match.setRoll(roll);
        panel.setValue(roll);
        panel.show();
        Engine.screen().sidebar().refresh();
        return result;
    }

    private int enterEvent() {
        int result = enterCommon();
        Sidebar.open(currentMatch().mode(), false);
        doStartTimerOnce(21, engineTime());
        return result;
    }

    private int enterChoice() {
        enterCommon();
        getChoicePanel().setOpen(true);
        Engine.screen().hud.invalidate();
        return 0;
    }

    private int enterApplyScore() {
        enterCommon();
        Match match = match();
        int points = match.points();
        match.currentPlayer().setScore(points);
        return 1;
    }

    private int enterCountdown() {
        int result = enterCommon();
        Match match = currentMatch();
        Sidebar.open(match.mode(), true);
        Sidebar.open(match.mode(), true);
        doStartTimerOnce(22, engineTime());
        return result;
    }

    private int enterReorder() {
        enterCommon();
        Match match = match();
        int index = match.activeIndex();
        if (moveToRankSlot(match.player(index), index, match, Engine.screen().board.animator())) {
            doStartTimer(10, engineTime(), true);
        }
        return 0;
    }

    private int enterPass() {
        enterCommon();
        return 1;
    }

    private int enterFinish() {
        enterCommon();
        currentMatch().setDone(true);
        return 1;
    }

    /**
     * Shared entry step for every state. It resets the cursor and hint modes for this kind and
     * sets the state start time used by elapsed().
     */
    private int enterCommon() {
        int result = idleResult();
        setCursorMode(defaultCursorMode());
        setHintMode(defaultHintMode());
        doResetStateTime();
        return result;
    }

    private int enterDelay() {
        enterCommon();
        Match match = match();
        int waiting;
        if (match.canSkip() && match.isWaiting()) {
            waiting = 1;
        } else {
            waiting = 0;
        }
        int wasWaiting = waiting;
        if (waiting != 0) {
            match.setWaiting(false);
        }
        int delay;
        if (wasWaiting != 0) {
            delay = 2;
        } else {
            delay = 0;
        }
        // phase becomes the number of update ticks to wait. updateDelay finishes once it drops
        // below 0, so 2 gives three ticks and 0 gives one.
        phase = delay;
        return 0;
    }

    private int enterApplyScoreAgain() {
        // enterApplyScore already sets the same score, so the score is written twice.
        enterApplyScore();
        Match match = match();
        int points = match.points();
        match.currentPlayer().setScore(points);
        return 1;
    }

    private int enterCapture() {
        int result = enterCommon();
        queue(7);
        Match match = match();
        MoveAnimator animator = (MoveAnimator) Engine.screen().board.animator();
        pending = true;
        int index = match.currentIndex();
        if (!match.currentPlayer().owns(index)) {
            animator.start(index);
        }
        return result;
    }

    private int enterTally() {
        enterCommon();
        Match match = match();
        match.selection().used = false;
        if (match.needsReset()) {
            match.resetRound();
        }
        if (match.roundEnded()) {
            Record record = Services.records().currentRecord();
            match.resetRound();
            if (match.isAutomatic()) {
                boolean won;
                if (match.activeIndex() == 0) {
                    won = true;
                } else {
                    won = false;
                }
                record.setWon(won);
            } else {
                Player player = match.currentPlayer();
                Player scorer;
                if (player.isFinished()) {
                    scorer = match.player(0);
                } else {
                    scorer = player;
                }
                Record scorerRecord = scorer.record();
                short score = scorerRecord.score();
                Match current = currentMatch();
                int level = current.level();
                // The segment lookup caches its position in the level table, see findSegment.
                boolean lucky = Engine.chance(findSegment((int) scorerRecord.score(), current.levelTable()), 2);
                if (!match.currentPlayer().isFinished()) {
                    int best = record.best(level);
                    boolean bonus;
                    // best -1 means the level has no record, so any score earns the bonus.
                    if (score >= best && best != -1) {
                        bonus = false;
                    } else {
                        bonus = true;
                    }
                    current.setBonus(bonus);
                }
                record.store(level, score, lucky);
            }
        } else if (!match.hasRolled()) {
            match.nextRound();
        }
        return 1;
    }

    private int enterResult() {
        int result = enterCommon();
        Engine.screen().sidebar().close();
        Sidebar.open(currentMatch().mode(), false);
        return result;
    }

    private int enterRank() {
        int result = enterCommon();
        Match match = match();
        Player player = match.currentPlayer();
        if (!match.hasRolled() && match.playerCount() != 1) {
            GameScreen screen = Engine.screen();
            BoardView board = screen.board;
            BoardLayout layout = board.layout();
            Popup popup = screen.popup;
            Hud hud = screen.hud;
            int index = match.activeIndex();
            match.setWaiting(false);
            board.camera.focus(match, layout);
            if (match.isAutomatic()) {
                screen.tracker().select(index);
                timers().play(15, engineTime(), true);
            }
            // A rank popup stays up until dismissed unless the current player has finished, in
            // which case it closes after 1500 ms.
            int duration = Integer.MAX_VALUE;
            if (player.isFinished()) {
                duration = 1500;
            }
            Engine.rankDuration = duration;
            int offset = 0;
            if (match.player(1).isFinished()) {
                offset = 4;
            }
            // Offset 4 picks the second set of rank messages when player 1 has finished.
            popup.showRank(offset + index, hintFlagsFor(index));
            hud.invalidate();
        } else {
            result = 1;
        }
        if (match.isLocal()) {
            Sidebar sidebar = Engine.screen().sidebar();
            sidebar.update(player);
            sidebar.highlight(player);
        }
        return result;
    }

    private int enterMarkDone() {
        enterCommon();
        Match match = match();
        match.setConfirmed(true);
        match.selection().count = 2;
        return 1;
    }

    private int enterInfo() {
        int result = enterCommon();
        Engine.menuOpenedAt = -1;
        GameScreen screen = Engine.screen();
        InfoBox infoBox = screen.infoBox;
        infoBox.setHighlight(match().highlight());
        Timers timers = timers();
        infoBox.setVisible(true);
        timers.start(13, engineTime());
        timers.play(15, engineTime(), true);
        screen.hud.invalidate();
        return result;
    }

    private int enterOptions() {
        int result = enterCommon();
        Selection selection = match().selection();
        Hud hud = getHud();
        hud.setDiceVisible(false);
        hud.setVisible(true);
        hud.setMenuVisible(true);
        hud.layout();
        if (selection.locked) {
            result = 1;
        }
        return result;
    }

    private int enterSelect() {
        int result = enterCommon();
        Engine.menuShown = false;
        History history = getHistory();
        Match match = match();
        int index = match.currentIndex();
        Hud hud = getHud();
        hud.invalidate();
        hud.setVisible(true);
        if (match.selection().locked && !history.contains(index)) {
            getUiEngine().setSoftkeysVisible(true);
        }
        if (match.isLocal()) {
            Engine.screen().sidebar().refresh();
        }
        return result;
    }

    private int enterSync() {
        enterCommon();
        Match match = match();
        match.setConfirmed(match.currentPlayer().isConfirmed());
        return 1;
    }

    private int enterMoveTo() {
        int result = 0;
        Match match = match();
        short target = getTargetField();
        Player player = match.currentPlayer();
        // Landing on the field the player already holds finishes the state at once.
        if (target != player.position()) {
            player.moveTo(target, target, match.countAt(target));
        } else {
            result = 1;
        }
        enterMove();
        return result;
    }

    private int enterStart() {
        int result = enterCommon();
        Match match = match();
        BoardGraph graph = match.board();
        GameScreen screen = Engine.screen();
        BoardView board = screen.board;
        PieceAnimator animator = board.animator();
        BoardLayout layout = board.layout();
        Banner banner = screen.banner;
        BoardCamera camera = board.camera;
        camera.center(graph.start(), match, layout);
        camera.center(homeField(), match, layout);
        animator.showField(homeField(), false, match);
        screen.banner.setVisible(false);
        banner.setVisible(false);
        banner.setActive(false);
        screen.hud.invalidate();
        if (match.isLocal()) {
            Text message = new Text(textAt(Engine.resource(221211), 96), 1);
            replacePlaceholder(message, 0, new Text(currentMatch().level() + 1, 1));
            screen.popup.showText(message);
        }
        return result;
    }

    private int enterTurnInfo() {
        int result = enterInfo();
        Match match = match();
        Engine.screen().infoBox.setHighlight(match.highlight());
        Engine.screen().hud.invalidate();
        pending = false;
        return result;
    }

    private int enterMove() {
        int result = enterCommon();
        Engine.moveDone = false;
        Match match = match();
        Player player = match.currentPlayer();
        Hud hud = Engine.screen().hud;
        hud.showRoute(match.route(), player.field(), match);
        hud.setVisible(true);
        hud.update();
        if (player.hasBonus()) {
            // Shifting the start time back 1388 ms pushes elapsed() past the 1388 threshold in
            // updateMove, so a bonus move skips the walk.
            rewindClock(1388);
            Engine.moveDone = true;
        }
        return result;
    }

    private static int idleResult() {
        return 0;
    }

    private int enterRegroup() {
        int result = enterCommon();
        Match match = match();
        int last = match.playerCount() - 1;
        GameScreen screen = Engine.screen();
        PieceAnimator animator = screen.board.animator();
        screen.banner.setVisible(false);
        screen.hud.invalidate();
        // The start time is moved back 500 ms so the first jump starts partway through its
        // animation.
        rewindClock(500);
        Engine.regroupIndex = last;
        // Players are ranked in reverse order. The last index gets rank 0.
        for (int i = last; i >= 0; i--) {
            Player player = match.player(i);
            int rank = last - i;
            player.setRank(rank);
            player.moveTo(homeField(), player.position(), rank);
            animator.animateJump(player, slotOf(i), 500, 5, 1000);
        }
        animator.showField(homeField(), true, match);
        return result;
    }

    private void showEventHint(int code) {
        Popup popup = Engine.screen().popup;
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
        popup.show(message);
    }

    private void showBoardHint(int code) {
        Popup popup = Engine.screen().popup;
        int message = 19;
        if (code == 0) {
            message = 9;
        } else if (code == 8) {
            message = 14;
        } else if (code == 2) {
            message = 13;
        }
        popup.show(message);
    }

    private void showPlayerHint(int code) {
        Popup popup = Engine.screen().popup;
        int message = 19;
        if (code == 1) {
            message = 10;
        } else if (code == 9) {
            message = 11;
        }
        popup.show(message);
    }

    private static Hud hud() {
        return Engine.screen().hud;
    }

    private void stepCursor(boolean forward) {
        Match match = match();
        int cursor = match.cursor();
        int step;
        if (forward) {
            step = 1;
        } else {
            step = -1;
        }
        match.setCursor(wrap(cursor + step, 0, match.pathCount() - 1));
    }

    private boolean menuTimedOut() {
        if (currentTime() - Engine.menuOpenedAt > 500) {
            return true;
        }
        return false;
    }

    private int sendBack() {
        pressKey(-36);
        return 0;
    }

    private static Stats stats() {
        return effects().stats;
    }

    private static int clockTime() {
        return clock().time;
    }

    private static int noUpdate() {
        return 0;
    }

    /**
     * Path stages: 1 means the first delay (timer 7), after which the whole route is shown. Then
     * the state alternates between 3 (show, timer 9) and 2 (step, timer 8). Stage 3 returns 1 only
     * after abortPath set pathAborted.
     */
    private int updatePath() {
        int result = 0;
        Match match = match();
        GameScreen screen = Engine.screen();
        Hud hud = screen.hud;
        int stage = Engine.pathStage;
        if (stage == 1) {
            if (!Timers.isRunning(7)) {
                BoardView board = screen.board;
                PieceAnimator animator = board.animator();
                BoardLayout layout = board.layout();
                board.camera.showPath(match, animator, layout);
                Engine.time();
                startPathTimer(9);
                Engine.pathStage = 3;
            }
        } else if (stage == 2) {
            if (!Timers.isRunning(8)) {
                Engine.time();
                startPathTimer(9);
                Engine.pathStage = 3;
            }
        } else if (stage == 3 && !Timers.isRunning(9)) {
            if (Engine.pathAborted) {
                result = 1;
            } else {
                Engine.time();
                startPathTimer(8);
                Engine.pathStage = 2;
            }
        }
        int current = Engine.pathStage;
        // The HUD is redrawn once per path display, after it goes idle in the show or step stage.
        if (Engine.hudDirty && hud.isIdle() && (current == 3 || current == 2)) {
            doShowBoardHud();
            doShowPathDone();
            Engine.hudDirty = false;
        }
        // A finished current player has the path aborted automatically after one second.
        if (!Engine.pathAborted && match.currentPlayer().isFinished() && elapsed() > 1000) {
            result = abortPath();
        }
        return result;
    }

    private int updateRoll() {
        int result = 0;
        Timers timers = timers();
        boolean rolled = match().hasRolled();
        Hud hud = getHud();
        if (rolled || timers.isFinished(6)) {
            if (!Timers.isRunning(5)) {
                timers.start(5, engineTime());
            } else if (timers.isFinished(5)) {
                if (!Hud.isAnimating() && !hud.isDone()) {
                    hud.advance();
                }
                if (hud.isDone()) {
                    hud.setVisible(false);
                    hud.reset();
                    result = 1;
                }
            }
        }
        return result;
    }

    private int updateDice() {
        int result = 0;
        if (!Timers.isRunning(5) && !Timers.isRunning(6)) {
            result = 1;
        }
        return result;
    }

    private int updatePick() {
        int result = pickResult();
        doMarkMoveTime();
        Match match = currentMatch();
        Timers timers = timers();
        if (match.hasResult()) {
            confirmChoice(false);
            if (match.isLastRound() && !match.hasEnded()) {
                queue(9);
            }
            result = 1;
        } else {
            Hud panel = getScorePanel();
            int time = match.animTime();
            boolean fast = match.isFast();
            int roll = currentMatch().rollValue();
            match.setRoll(roll);
            // phase holds the last roll shown, so the timers and panel restart only when the roll
            // changes. phase starts at 6 (see the constructor), which is no die face from rollDie
            // (0..5), so the first roll always triggers.
            if (phase != roll) {
                phase = roll;
                int offset = time % 2000;
                int timer = 18;
                if (fast) {
                    offset = time % 4000;
                    timer = 19;
                }
                timers.schedule(timer, engineTime(), offset);
                timers.play(12, engineTime(), true);
                panel.setValue(roll);
            }
        }
        return result;
    }

    private int updateEvent() {
        int result = 0;
        if (timerDone(21)) {
            int code = pendingHintCode();
            if (Engine.localPlayer().canUse(match(), code)) {
                if (!Engine.screen().popup.visible) {
                    setCursorMode(8);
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

    private int updateCountdown() {
        int result = 0;
        Timers timers = Engine.timers();
        if (Timers.isRunning(22) && timers.isFinished(22)) {
            // Countdown: timer 22 first, then timer 21 for one second, and when 21 finishes the
            // state ends.
            timers.cancel(22);
            timers.schedule(21, Engine.realTime(), 1000);
        }
        if (timers.isFinished(21)) {
            result = 1;
        }
        return result;
    }

    private int updateReorder() {
        int result = 0;
        if (!Timers.isRunning(10)) {
            result = 1;
        }
        return result;
    }

    private static int waitResult() {
        return 0;
    }

    /**
     * Counts phase down and finishes once it drops below zero.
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

    private int updateCapture() {
        int result = 0;
        Match match = match();
        GameScreen screen = Engine.screen();
        MoveAnimator animator = (MoveAnimator) screen.board.animator();
        if (pending) {
            if (!MoveAnimator.isBusy()) {
                pending = false;
                finishCapture(match, screen, animator);
            }
        } else if (match.currentPlayer().isFinished()) {
            if (elapsed() > 1500) {
                result = 1;
            }
        } else if (!screen.popup.isOpen()) {
            setCursorMode(8);
            doShowMoveHint();
        }
        return result;
    }

    private int updateResult() {
        int result = 0;
        if (elapsed() > 1375) {
            result = 1;
        }
        return result;
    }

    private int updateRank() {
        int result = waitResult();
        if (elapsed() >= Engine.rankDuration || !Engine.screen().popup.isOpen()) {
            result = doClosePopup();
        }
        return result;
    }

    private int updateInfo() {
        int result = 0;
        Timers timers = timers();
        if (timers.isFinished(14)) {
            timers.cancel(14);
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

    private int updateSelect() {
        int result = 0;
        History history = getHistory();
        Hud hud = getHud();
        Match match = match();
        int index = match.currentIndex();
        Selection selection = match.selection();
        // The selection HUD is shown once per state. A locked selection is shown only if the
        // history already holds this index, and is recorded and consumed when shown.
        if (!Engine.menuShown && (!selection.locked || history.contains(index))) {
            Engine.menuShown = true;
            getUiEngine().setSoftkeysVisible(false);
            if (selection.locked) {
                history.record(selection, index);
                selection.consume();
                selection.used = true;
            }
            hud.showSelection(selection);
        } else if (Engine.menuShown && (hud.isIdle() || hud.isOpen())) {
            if (!Hud.isAnimating() && !hud.isOpen()) {
                hud.setDiceVisible(false);
                hud.setVisible(true);
                hud.setMenuVisible(false);
            } else if (hud.isOpen() && (match().isAutomatic() || elapsed() >= 1250)) {
                result = 1;
            }
        }
        return result;
    }

    private int updateStart() {
        int result = 0;
        GameScreen screen = Engine.screen();
        if (!Scroller.isScrolling() && (match().isAutomatic() || elapsed() >= 2200)) {
            Popup popup = screen.popup;
            Match match = match();
            int code = pendingHintCode();
            if (Engine.localPlayer().canUse(match, code) && !popup.isActive()) {
                setCursorMode(8);
                showHint(code);
            }
            if (!popup.isActive()) {
                popup.setOpen(false);
            }
            if (!popup.isOpen()) {
                result = 1;
            }
        }
        return result;
    }

    private int updateTurnInfo() {
        int result = updateInfo();
        // After 750 ms the info panel closes by itself, once, through the pending flag.
        if (elapsed() >= 750 && !pending) {
            pending = true;
            finishInfo();
        }
        return result;
    }

    private int updateMove() {
        int result = 0;
        Match match = match();
        Player player = match.currentPlayer();
        GameScreen screen = Engine.screen();
        BoardView board = screen.board;
        PieceAnimator animator = board.animator();
        int time = elapsed();
        BoardCamera camera = board.camera;
        int timeNow = elapsed();
        int tracked = 0;
        if (timeNow > 1126 && !Scroller.isScrolling()) {
            BoardLayout layout = board.layout();
            camera.track(player.field(), match, layout);
            tracked = 1;
        }
        // The step animation runs until it reports arrival. moveDone stops it from repeating.
        // Arrival can start the trail effect and posts event 3.
        if (!Engine.moveDone && animator.animateStep(player, match.activeIndex(), time)) {
            Engine.moveDone = true;
            player.settle();
            if (match.isLocal()) {
                int mode = currentMatch().mode();
                if ((Engine.isEventField(mode) || mode == 1) && (!match.isBonusTurn() || match.hasRolled())) {
                    ((TrailAnimator) animator).start();
                    doStartTimer(20, engineTime(), true);
                }
            }
            queue(3);
        } else if (time >= 1388) {
            match.advance();
            int code = pendingHintCode();
            if (Engine.localPlayer().canUse(match, code)) {
                if (!screen.popup.visible) {
                    setCursorMode(8);
                    showHint(code);
                }
            } else if (tracked != 0) {
                if (match.board().contains(player.field())) {
                    screen.hud.invalidate();
                }
                result = 1;
            }
        }
        return result;
    }

    private int updateRegroup() {
        int result = 0;
        GameScreen screen = Engine.screen();
        PieceAnimator animator = screen.board.animator();
        Match match = match();
        boolean landed = false;
        int time = elapsed();
        int last = match.playerCount() - 1;
        int delay = 0;
        int remaining = Engine.regroupIndex;
        // Jumps are staggered by 150 ms per player. regroupIndex goes down by one each time the
        // latest jump passes 650 ms, adding the next player.
        for (int i = last; i >= remaining; i--) {
            Player player = match.player(i);
            delay = time - (last - i) * 150;
            landed = animator.animateJump(player, slotOf(i), delay, 5, 1000);
            if (landed) {
                player.settle();
            }
        }
        // The banner appears once all players are included and the last jump has landed.
        if (remaining > 0 && delay > 650) {
            remaining = --Engine.regroupIndex;
        }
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

    private int handleKey(int key) {
        int result = runKey(key);
        // Key 5 that the state did not consume is sent on as a back key.
        if (result == 2 && key == 5) {
            result = backKey();
        }
        return result;
    }

    private void doLeave(boolean cancelled) {
        runLeave(cancelled);
    }

    private static void openMenuPanel() {
        Engine.screen().menu.open();
    }

    private void doPostEvent(int id, boolean flag) {
        engine().post(id, flag);
    }

    private void markMoveTime() {
        match().setMoveTime(elapsed());
        doResetStateTime();
    }

    private void startPathWalk() {
        Match match = match();
        BoardView board = Engine.screen().board;
        BoardLayout layout = board.layout();
        PieceAnimator animator = board.animator();
        doRefreshHud();
        Engine.time();
        startPathTimer(9);
        Engine.pathStage = 3;
        board.camera.showPath(match, animator, layout);
    }

    private void applyCursorMode(int requested) {
        int mode = resolveCursorMode(requested);
        getStats().set(0, mode);
    }

    private boolean enterFinished() {
        if (runEnter() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Cancels the other two path timers so only one runs. The step timer is sized by the selected
     * path's field count, and the first delay by the longest path.
     */
    private void restartPathTimer(int timer) {
        Timers timers = timers();
        if (timer != 9) {
            timers.cancel(9);
        }
        if (timer != 7) {
            timers.cancel(7);
        }
        if (timer != 8) {
            timers.cancel(8);
        }
        if (timer == 8 || timer == 7) {
            Match match = match();
            Text[] paths = match.paths();
            Timers.setDuration(8, Engine.stepDuration(fieldCount(paths[match.cursor()])));
            int longest = -1;
            for (int i = match.pathCount() - 1; i >= 0; i--) {
                longest = max(longest, fieldCount(paths[i]));
            }
            Timers.setDuration(7, pathDelay(longest));
        }
        timers.play(timer, engineTime(), true);
    }

    private void leavePath(boolean cancelled) {
        BoardView board = Engine.screen().board;
        Timers timers = timers();
        timers.cancel(7);
        timers.cancel(9);
        timers.cancel(8);
        BoardLayout layout = board.layout();
        layout.setHighlight(false);
        layout.refresh();
        // A cancelled leave drops the path. Otherwise the path is added to the player's trail and
        // the log, and the match moves on.
        if (!cancelled) {
            Match match = match();
            match.currentPlayer().trail().extend(match.path());
            Engine.localPlayer().log().add(match.path(), match.activeIndex());
            match.advance();
        }
    }

    private void leaveRoll() {
        Timers timers = timers();
        timers.stop(5);
        timers.stop(6);
        Engine.pattern(20, patterns()).apply();
    }

    private void leaveDice() {
        Timers timers = timers();
        timers.cancel(5);
        timers.cancel(6);
        Hud hud = Engine.screen().hud;
        hud.invalidate();
        hud.reset();
    }

    private void leavePick(boolean cancelled) {
        Player player = match().currentPlayer();
        Sidebar sidebar = Engine.screen().sidebar();
        ScorePanel panel = getScorePanel();
        sidebar.update(player);
        sidebar.highlight(player);
        doMarkMoveTime();
        panel.hide();
    }

    private void leaveEvent() {
        stopTimer(21);
    }

    private void leaveChoice(boolean cancelled) {
        ChoicePanel panel = getChoicePanel();
        match().setConfirmed(panel.isConfirmed());
    }

    private static void leaveCountdown() {
        Timers timers = Engine.timers();
        timers.cancel(22);
        timers.cancel(21);
    }

    private static void leaveReorder() {
        Engine.screen().board.animator().setEnabled(true);
    }

    private static void leavePass(boolean cancelled) {
        if (!cancelled) {
            Player player = match().currentPlayer();
            player.setScore(player.score() + 2);
        }
    }

    private void leaveRank(boolean cancelled) {
        GameScreen screen = Engine.screen();
        BoardView board = screen.board;
        if (match().isAutomatic()) {
            timers().cancel(15);
            BoardLayout layout = screen.board.layout();
            layout.setHighlight(false);
            layout.refresh();
        }
        match().clearRanks();
        board.animator().setEnabled(true);
    }

    private void leaveInfo() {
        Widget infoBox = Engine.screen().infoBox;
        Timers timers = timers();
        timers.stop(14);
        timers.stop(13);
        infoBox.setVisible(false);
        hideInfoBoard();
    }

    private void leaveMoveTo(boolean cancelled) {
        Match match = currentMatch();
        match.currentPlayer().setScore(match.rollValue());
    }

    private static void leaveStart(boolean cancelled) {
        Popup popup = Engine.screen().popup;
        if (popup.isOpen()) {
            popup.setOpen(false);
        }
    }

    private void leaveTurnInfo() {
        leaveInfo();
    }

    private short targetField() {
        Match match = currentMatch();
        short target = match.currentPlayer().position();
        if (match.map().isJunction(target)) {
            target = match.map().next(target, true);
        }
        return target;
    }

    private void showBoardHud() {
        Hud hud = Engine.screen().hud;
        Match match = match();
        hud.showRoute(match.board(), Engine.firstField(match.path()), match);
        hud.setVisible(true);
    }

    private void openMenuTimer() {
        Engine.menuOpenedAt = currentTime();
        setCursorMode(0);
    }

    private void resetStateTime() {
        Engine.stateStartTime = now();
    }

    private void showPathDone() {
        setCursorMode(1);
        Engine.screen().hud.update();
    }

    private void queueAfterMove() {
        Match match = match();
        int next;
        // Event 5 follows a normal move by a player other than player 0. A bonus turn or player 0
        // posts 6.
        if (!match.isBonusTurn() && match.activeIndex() != 0) {
            next = 5;
        } else {
            next = 6;
        }
        // next is never -1 here, so this test always passes.
        if (next != -1) {
            queue(next);
        }
    }

    private void confirmPick(boolean value) {
        setMatchChoice(value);
        Match match = currentMatch();
        int timer = 18;
        // A 24000 duration match uses timer 19, matching the fast pick timer chosen in updatePick.
        if (match.duration() == 24000) {
            timer = 19;
        }
        Timers timers = Engine.timers();
        timers.pause(timer);
        timers.resume(12);
    }

    private static void setMatchChoice(boolean value) {
        match().setChoice(value);
    }

    private void startTimer(int id, int time, boolean restart) {
        timers().play(id, time, restart);
    }

    private int closePopup() {
        int result = 0;
        Popup popup = Engine.screen().popup;
        popup.setOpen(false);
        if (!popup.isClosing()) {
            result = 1;
        }
        return result;
    }

    private static boolean isMenuPanelOpen() {
        return Engine.screen().menu.visible;
    }

    private static int cursorModeIdle() {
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

    private Hud getHud() {
        return hud();
    }

    private ScorePanel getScorePanel() {
        return scorePanel();
    }

    private ChoicePanel getChoicePanel() {
        return choicePanel();
    }

    private void queueDelayed(int delay) {
        queueDelayedNow(delay);
    }

    private void queue(int id) {
        queueNow(id);
    }

    private void postEvent(int id, boolean flag) {
        doPostEvent(id, flag);
    }

    /**
     * Kind 16 starts with the menu hidden. Kind 27 sets phase to 6, which rollDie never produces,
     * so the first roll is always shown.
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

    private void confirmChoice(boolean value) {
        // Only the pick state (27) also pauses its timers when a choice is confirmed.
        if (kind != 27) {
            setMatchChoice(value);
            return;
        }
        confirmPick(value);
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

    private void doShowMoveHint() {
        showMoveHint();
    }

    private void doQueueAfterMove() {
        queueAfterMove();
    }

    private void doCompleteBonus() {
        completeBonus();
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

    private int abortPath() {
        return doAbortPath();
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
     * Finds the segment holding value in a sorted table. table[0] is the segment count, table[4] a
     * left shift applied to each stored start, table[7] a cached last hit (-1 means none), and
     * starts begin at table[8]. The cached segment and the one after it are tried first, so
     * forward-moving lookups skip the binary search.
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
            // Segment last holds value if its start is <= value and the next start is > value.
            // next == 0 means last is the final segment, which has no upper bound.
            if (table[8 + last] << table[4] <= value && (next == 0 || table[8 + next] << table[4] > value)) {
                return last;
            }
            short after;
            if (candidate < table[0] - 1) {
                after = (short) (candidate + 1);
            } else {
                after = 0;
            }
            if (table[8 + candidate] << table[4] <= value && (after == 0 || table[8 + after] << table[4] > value)) {
                // The value has moved on by one segment, so the cache moves with it.
                table[7] = candidate;
                return candidate;
            }
        }
        int mid = table[0] >> 1;
        int high = table[0] - 1;
        int low = 0;
        while (high != low) {
            int key = table[8 + mid] << table[4];
            if (key < value) {
                low = mid;
                // The step is kept at least 1 so mid always moves and the loop cannot stall when
                // high - mid is 0 or 1.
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
        // The value lies below the first segment start. The cache is cleared, and if table[6]
        // holds a fallback value other than this one, the lookup is retried with it. The table[6]
        // != value test stops endless recursion.
        if (low == 0 && table[8] << table[4] > value) {
            table[7] = -1;
            if (table[6] != 0 && table[6] != value) {
                return findSegment((int) table[6], table);
            }
            return -1;
        }
        table[7] = (short) low;
        return low;
    }

    /**
     * Lays items side by side in a content panel one item wide, centred in the list, with
     * prev/next buttons at its left and right edges. Uses item 0's size for all items.
     */
    public static void layoutCarousel(ListView list, int selected, byte tag) {
        Panel content = (Panel) list.child(0);
        Panel buttons = (Panel) list.child(1);
        Widget first = list.item(0);
        Item prev = (Item) buttons.child(0);
        Item next = (Item) buttons.child(1);
        if (tag != 0) {
            prev.tag = (short) tag;
            next.tag = (short) tag;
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
        content.setSize((short) itemWidth, (short) itemHeight);
        list.nextButton = next;
        list.prevButton = prev;
        list.content = content;
        buttons.setSize((short) listWidth, (short) listHeight);
        buttons.setPosition((short) 0, (short) 0);
        prev.setPosition((short) (contentX - prevWidth), (short) buttonY);
        next.setPosition((short) (contentX + itemWidth), (short) buttonY);
        int count = list.size();
        int x = 0;
        for (int i = 0; i < count; i++) {
            Item item = list.item(i);
            item.setParent(content);
            item.setPosition((short) x, (short) itemY);
            x += itemWidth;
            if (item.child(0) instanceof Label) {
                Widget label = (Label) item.child(0);
                // When an item starts with a label, the buttons are re-centred vertically on that
                // label. The last such item decides their final position.
                prev.setPosition(prev.x, (short) (label.y + (label.height - prev.height) / 2 + 0));
                next.setPosition(next.x, (short) (label.y + (label.height - next.height) / 2 + 0));
            }
        }
        list.layout();
        list.select(selected, false);
    }

    /**
     * Separators (space, underscore, hyphen) are removed, at most one of each kind, before
     * matching. Full locales such as "engb" are tried first, then only the two-letter language. 1
     * means unrecognised, and 2 is the value for "menu".
     */
    private static short parseLocale(Text name) {
        if (name.length() < 2) {
            return 1;
        }
        name.toLowerCase();
        byte[] separators = new byte[3];
        separators[0] = 32;
        separators[1] = 95;
        separators[2] = 45;
        for (int i = 0; i < 3; i++) {
            int at = name.indexOf((short) separators[i]);
            if (at != -1) {
                name.delete(at, 1);
            }
        }
        if (name.matches(Engine.text("menu"))) {
            return 2;
        }
        if (name.matches(Engine.text("deat"))) {
            return 4105;
        }
        if (name.matches(Engine.text("dede"))) {
            return 8201;
        }
        if (name.matches(Engine.text("enau"))) {
            return 4107;
        }
        if (name.matches(Engine.text("enca"))) {
            return 8203;
        }
        if (name.matches(Engine.text("engb"))) {
            return 12299;
        }
        if (name.matches(Engine.text("enus"))) {
            return 16395;
        }
        if (name.matches(Engine.text("esco"))) {
            return 4108;
        }
        if (name.matches(Engine.text("eses"))) {
            return 8204;
        }
        name.set(name.substring(0, 2));
        if (name.matches(Engine.text("de"))) {
            return 9;
        }
        if (name.matches(Engine.text("en"))) {
            return 11;
        }
        if (name.matches(Engine.text("es"))) {
            return 12;
        }
        if (name.matches(Engine.text("fr"))) {
            return 14;
        }
        if (name.matches(Engine.text("it"))) {
            return 19;
        }
        return 1;
    }

    /**
     * Fixed transform (an x flip and a tilted y/z rotation with a z offset), then a perspective
     * divide by the rotated z and scaling to screen units. It returns packed screen x,y. A rotated
     * z of zero would divide by zero.
     */
    public static int projectPoint(int x, int y, int z) {
        int scale = Engine.fixed(14614);
        int scaleNorm = Engine.normalize(scale);
        int m00 = Engine.fixed(-65536);
        int m10 = Engine.fixed(0);
        int m20 = Engine.fixed(0);
        int m01 = Engine.fixed(0);
        int m11 = Engine.fixed(46361);
        int m21 = Engine.fixed(-46361);
        int m02 = Engine.fixed(0);
        int m12 = Engine.fixed(46320);
        int m22 = Engine.fixed(46320);
        int t0 = Engine.fixed(0);
        int t1 = Engine.fixed(0);
        int t2 = Engine.fixed(-693460);
        int px = fixedMul(m00, 16, x);
        int pxy = fixedAdd(fixedMul(m01, 16, y), px);
        int rx = Engine.normalize(fixedAdd(t0, fixedAdd(fixedMul(m02, 16, z), pxy)));
        int py = fixedMul(m10, 16, x);
        int pyy = fixedAdd(fixedMul(m11, 16, y), py);
        int ry = Engine.normalize(fixedAdd(t1, fixedAdd(fixedMul(m12, 16, z), pyy)));
        int pz = fixedMul(m20, 16, x);
        int pzy = fixedAdd(fixedMul(m21, 16, y), pz);
        int rz = Engine.normalize(fixedAdd(t2, fixedAdd(fixedMul(m22, 16, z), pzy)));
        int sx = fixedDiv(scale, 16, fixedDiv(rz, 16, rx));
        int sy = fixedDiv(scaleNorm, 16, fixedDiv(rz, 16, ry));
        int ox = fixedDiv(Engine.fixed(131072), 16, sx);
        int screenX = Engine.fromFixed(16, fixedMul(Engine.toFixed(2377, 16), 16, ox));
        int oy = fixedDiv(Engine.fixed(131072), 16, sy);
        return Engine.pack((short) screenX, (short) Engine.fromFixed(16, fixedMul(Engine.toFixed(2377, 16), 16, oy)));
    }

    /**
     * When the items do not fit, the visible height is reduced by the button bar (if scrollable)
     * and rounded down to whole rows. Example: height 100, item 20, gap 5 gives row 25, so 4 rows
     * and visible 100.
     */
    public static void layoutList(ListView list, int gap, int selected, boolean scrollable, boolean paged) {
        Panel content = (Panel) list.child(0);
        Panel buttons = (Panel) list.child(1);
        Item prev = (Item) buttons.child(0);
        Item next = (Item) buttons.child(1);
        short width = list.width;
        short height = list.height;
        int visibleHeight = height;
        short buttonsHeight = buttons.height;
        list.nextButton = next;
        list.prevButton = prev;
        list.content = content;
        int count = list.size();
        short itemHeight = list.item(0).height;
        int rowHeight = itemHeight + gap;
        if (count * itemHeight + (count - 1) * gap > height) {
            if (scrollable) {
                visibleHeight = height - buttonsHeight;
                buttons.setPosition(buttons.x, (short) (height - buttonsHeight));
            }
            visibleHeight = rowHeight * (visibleHeight / rowHeight);
        }
        content.setSize((short) width, (short) visibleHeight);
        int y = 0;
        int rows = visibleHeight / rowHeight;
        for (int i = 0; i < count; i++) {
            Widget item = list.item(i);
            item.setPosition(item.x, (short) y);
            if (paged) {
                item.setSize(item.width, (short) (rows * rowHeight));
            }
            item.setParent(content);
            y += rowHeight;
        }
        if (paged) {
            // With paging, each step shifts the window by one row, so count - rows + 1 pages
            // exist. At least one page is kept.
            list.setPages(max(1, count - rows + 1));
            list.setWrap(false);
        }
        list.layout();
        list.select(selected, false);
        if (!scrollable) {
            buttons.setVisible(false);
        }
    }

    /**
     * -127 appears to be the select event. Types -1, -2, -11 and -12 toggle. Types from -18 to -30
     * go to the form screen. Types -10 and -12 also mirror value into the checked state of the
     * selected entry in the nested list.
     */
    public static void handleWidgetEvent(Screen screen, Widget widget, int event, int value) {
        if (widget instanceof Item && ((Item) widget).type == -16) {
            Engine.handleSpecialEvent(screen, widget, event, value);
        }
        if (widget instanceof Item) {
            Item item = (Item) widget;
            byte type = item.type;
            if (event == -127) {
                if (type != -1 && type != -2 && type != -11 && type != -12) {
                    if (type < -17 && type > -31) {
                        ((FormScreen) screen).onItem(item, value);
                    }
                } else {
                    Engine.toggleItem(item, screen);
                }
                if (type == -10 || type == -12) {
                    ListView list = (ListView) item.child(1);
                    Item selectedItem = list.item(list.selected);
                    boolean checked;
                    if (value == 1) {
                        checked = true;
                    } else {
                        checked = false;
                    }
                    selectedItem.setChecked(checked);
                }
            }
            if (type != -6 && type != -5) {
                if ((type == -7 || type == -8) && screen.state != 0) {
                    updateButtonOnKey(item, event, false);
                }
            } else {
                updateButtonOnKey(item, event, true);
            }
        }
        if (screen.hasFlag(2) && event == -127 && value == 1) {
            WidgetListener listener = ((DialogScreen) screen).listener;
            if (listener != null) {
                listener.onSelect(widget);
            }
        }
    }

    /**
     * The icon frames come in groups of three: 0 normal, 1 pressed, 2 disabled. base keeps the
     * group chosen by the current frame. The panel branch never sets frame 2, so an inactive icon
     * there keeps its last frame.
     */
    public static void updateButtonIcon(Item item, boolean active) {
        if (item.child(0) instanceof Icon) {
            Icon icon = (Icon) item.child(0);
            int base = icon.frame / 3;
            if (item.enabled && (active || item.focused)) {
                if (item.pressed) {
                    icon.setFrame(base * 3 + 1);
                    return;
                }
                icon.setFrame(base * 3 + 0);
                return;
            }
            icon.setFrame(base * 3 + 2);
            return;
        }
        Icon icon = (Icon) ((Panel) item.child(0)).child(0);
        int base = icon.frame / 3;
        if (item.enabled && (active || item.focused)) {
            if (item.pressed) {
                icon.setFrame(base * 3 + 1);
                return;
            }
            icon.setFrame(base * 3 + 0);
        }
    }

    /**
     * Packs one row of table[1] columns at row * width * columns. width 2 means whole shorts.
     * Otherwise two bytes are packed per short, and the even index goes in the high byte.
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
                // Operator precedence makes this (table[slot] & (255 << shift)) | ..., which keeps
                // the other byte of the short and replaces this byte.
                table[slot] = (short) (table[slot] & 255 << ((index & 1) << 3) | (value & 0xff) << ((~index & 1) << 3));
            }
            index++;
        }
    }

    /**
     * Fixed-point angle from x and y. If both are within epsilon of zero the angle is 0. If only x
     * is near zero, the result is ±right angle depending on y. Otherwise the angle comes from the
     * ratio, with the negative-x half corrected by a constant and the sign of y.
     */
    public static int fixedAngle(int x, int y, int precision) {
        Engine.ensureFixedMode();
        int absX = fixedAbs(x);
        if (Engine.fixedCompare(Engine.epsilon(), absX)) {
            int absY = fixedAbs(y);
            if (Engine.fixedCompare(Engine.epsilon(), absY)) {
                return fixedZero();
            }
            if (isNonNegative(y)) {
                return Engine.rightAngle(precision);
            }
            return fixedNegate(Engine.rightAngle(precision));
        }
        int ratio = Engine.normalize(fixedDiv(x, precision, y));
        if (Engine.isNegativeFixed(x)) {
            int angle = Engine.fixedSub(Engine.normalize(Engine.fixedDivide(precision, fixedAbs(ratio))), fixedScale(precision));
            if (Engine.isNegativeFixed(y)) {
                return fixedNegate(angle);
            }
            return angle;
        }
        return Engine.fixedDivide(precision, ratio);
    }

    /**
     * Standard reflected CRC-32 using polynomial 0xEDB88320, initial value all ones and final XOR
     * all ones. The 256-entry table is rebuilt on every call.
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
            // data[i] is a signed byte, but the & 0xff after the XOR keeps the table index within
            // 0..255.
            crc = table[(int) (crc ^ data[i]) & 0xff] ^ crc >> 8;
        }
        return crc ^ 0xffffffffL;
    }

    /**
     * The result is cached in Engine.locale. Resolution order: the forced property, then the
     * system locale, then the closest supported locale, then an "auto-" prefixed forced value. If
     * everything fails it ends at 2.
     */
    public static short getLocale() {
        if (Engine.locale != 0) {
            return Engine.locale;
        }
        Text forced = new Text(Engine.appProperty(Engine.text("Force-Locale")), 1);
        Engine.locale = parseLocale(forced);
        if (Engine.locale == 2) {
            return Engine.locale;
        }
        if (Engine.locale == 1) {
            Engine.locale = systemLocale();
        }
        Engine.locale = matchLocale(Engine.locale);
        // substring(5, -1) takes the rest after the "auto-" prefix.
        if (Engine.locale == 1 && forced.substring(0, 5).matches(Engine.text("auto-"))) {
            Engine.locale = matchLocale(parseLocale(forced.substring(5, -1)));
        }
        if (Engine.locale == 1) {
            Engine.locale = 2;
        }
        return Engine.locale;
    }

    /**
     * Iterative depth-first walk from stack[1], where stack[0] is the previous field so the walk
     * never steps straight back. counters[level] counts down the untried neighbours at each level,
     * and a branch is stored as a path only when no neighbour extended it (a leaf, or depth
     * reached). The caller must set stack[0], stack[1] and counters[1] before calling.
     */
    public static int collectPaths(BoardGraph graph, int depth, Text[] paths, short[] stack, int[] counters, boolean[] extended) {
        int found = 0;
        int level = 1;
        while (level > 0) {
            int remaining = counters[level] - 1;
            counters[level] = remaining;
            if (remaining >= 0) {
                short previous = stack[level - 1];
                short neighbor = graph.neighbor(stack[level], counters[level]);
                if (neighbor != previous) {
                    extended[level] = true;
                    level++;
                    stack[level] = neighbor;
                    int slot = level;
                    int count;
                    // At the depth limit the neighbour count is 0, so the next pass records this
                    // node as a path end and backs up.
                    if (level >= depth) {
                        count = 0;
                    } else {
                        count = graph.neighborCount(neighbor);
                    }
                    counters[slot] = count;
                    extended[level] = false;
                }
                continue;
            }
            if (!extended[level]) {
                found = addPath(paths, found, stack, level);
            }
            level--;
        }
        return found;
    }

    /**
     * Reverse of writeTableRow. The row is found through the key's segment. Byte-packed cells are
     * sign-extended by the (byte) cast.
     */
    public static void readTableRow(int key, int[] out, int offset, short[] table) {
        short rows = table[0];
        short width = table[2];
        short columns = table[1];
        int base = 8 + rows;
        int index = Engine.segmentOf(key, table) * width * columns;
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
     * Picks the path whose first field gives the lowest estimated cost to a goal. Each path is
     * scored twice, once by a short search (6 steps from a shortcut field, otherwise 0) and once
     * by a 19-step search. random(0, 5) jitter breaks ties, so equal paths are not always chosen
     * the same way.
     */
    public static int pickBestTarget(int count, Text[] paths, BoardGraph graph, Player player) {
        int best = 66666;
        int bestIndex = 0;
        for (int i = count - 1; i >= 0; i--) {
            short field = Engine.firstField(paths[i]);
            int depth;
            if (Engine.isShortcut(field)) {
                depth = 6;
            } else {
                depth = 0;
            }
            // The starting cost of -12345 makes a short-search goal win over almost any
            // deep-search result.
            int cost = searchCost(graph, field, field, depth, -12345, player) + Engine.random(0, 5);
            if (cost < best) {
                best = cost;
                bestIndex = i;
            }
            int farCost = searchCost(graph, field, field, 19, 0, player) + Engine.random(0, 5);
            if (farCost < best) {
                best = farCost;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    public static void log(String message, int level) {
        if (Engine.loggingEnabled) {
            if (Engine.logBuffer == null) {
                Engine.logBuffer = new StringBuffer();
            }
            Engine.logBuffer.setLength(0);
            switch (level) {
                case 1:
                    {
                        Engine.logBuffer.append("I:");
                        break;
                    }
                case 2:
                    {
                        Engine.logBuffer.append("S:");
                        break;
                    }
                case 3:
                    {
                        Engine.logBuffer.append("W:");
                        break;
                    }
                case 4:
                    {
                        Engine.logBuffer.append("E:");
                        break;
                    }
                default:
                    break;
            }
            Engine.logBuffer.append(message);
            System.out.println(Engine.logBuffer.toString());
        }
    }

    /**
     * A write replaces the whole store: the old store is deleted first (errors ignored because it
     * may not exist), then a single record is added. A read returns the most recently added
     * record. A failed write returns null, while a failed read returns the data argument
     * unchanged.
     */
    private static byte[] accessRecord(Text name, byte[] data, int length, boolean write) {
        String storeName = asString(name);
        RecordStore store = null;
        if (write) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {}
        }
        try {
            store = RecordStore.openRecordStore(storeName, write);
            if (write) {
                // length -1 means write the whole array.
                if (length == -1) {
                    length = data.length;
                }
                store.addRecord(data, 0, length);
            } else {
                // Assumes the newest record ID is next ID minus one, which matches the
                // single-record stores written above.
                data = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (Exception e) {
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
     * progress is fixed-point 16.16. The arc term adds a fixed vertical lift scaled by height on
     * top of the straight line from the start point to the end point.
     */
    public static int interpolateArc(short fromX, short fromY, short toX, short toY, int progress, int height) {
        int arc = Engine.normalize(fixedMul(Engine.fixed(-25952256), 16, height));
        return Engine.pack((short) (fromX + Engine.fromFixed(16, fixedMul(Engine.fixed(toX - fromX << 16), 16, progress))),
                (short) (fromY + Engine.fromFixed(16, fixedAdd(arc, fixedMul(Engine.fixed(toY - fromY << 16), 16, progress)))));
    }

    /**
     * Exhaustive search with a depth limit that never returns straight back to from. It returns
     * 66666 when no goal is within depth. Shortcut fields cost 20 and other fields 100.
     */
    private static int searchCost(BoardGraph graph, short field, short from, int depth, int cost, Player player) {
        if (Engine.isGoal(field, graph, player)) {
            return cost;
        }
        int total = cost + fieldCost(field);
        int best = 66666;
        if (depth > 0) {
            for (int i = graph.neighborCount(field) - 1; i >= 0; i--) {
                short next = graph.neighbor(field, i);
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

    public static boolean containsRect(short x, short y, short width, short height, short innerX, short innerY, short innerWidth, short innerHeight) {
        // Both right and bottom edges are compared as inclusive coordinates truncated to short,
        // matching the short widget geometry.
        if (innerX >= x && innerY >= y && (short) (innerX + innerWidth - 1) <= (short) (x + width - 1)
                && (short) (innerY + innerHeight - 1) <= (short) (y + height - 1)) {
            return true;
        }
        return false;
    }

    public static void insertItem(ListView list, Item item, int index) {
        item.setVisible(true);
        int count = list.size();
        list.count = count + 1;
        short rowHeight = item.height;
        // Shifts items after index down one slot. The new item's height is used for every row, so
        // rows are assumed to have equal height.
        for (int i = count; i > index; i--) {
            list.set(i, list.get(i - 1));
            list.get(i).setPosition((short) 0, (short) (i * rowHeight));
        }
        list.set(index, item);
        item.setPosition((short) 0, (short) (index * rowHeight));
        list.invalidate();
    }

    /**
     * True when two cross-product-style sign pairs agree. Zero counts as either sign, so collinear
     * points pass.
     */
    public static boolean isBetween(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        if (sameSign(-(dx - ax), -(cy - by)) && sameSign(-(dy - ay), cx - bx)) {
            return true;
        }
        return false;
    }

    /**
     * Linear congruential generator using multiplier 214013 and increment 2531011. The small
     * variant returns 15 bits (0..32767) taken from bits 16..30.
     */
    private static int nextRandom(boolean small) {
        int seed = state().seed;
        int value;
        if (!small) {
            RuntimeState runtime = state();
            long next = seed * 214013L + 2531011L;
            // With a long product the high 32 bits are taken, masked to non-negative. The seed
            // keeps only the low 32 bits.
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
     * Items after index move up one slot. The removed item stays in the backing storage at the old
     * last index until it is overwritten.
     */
    public static void removeItem(ListView list, int index) {
        list.get(index).setVisible(false);
        int count = list.size();
        short rowHeight = list.get(index).height;
        for (; index < count - 1; index++) {
            list.set(index, list.get(index + 1));
            list.get(index).setPosition((short) 0, (short) (index * rowHeight));
        }
        list.count = count - 1;
        list.invalidate();
    }

    public static void setItemWidth(ListView list, short width) {
        for (int i = list.size() - 1; i >= 0; i--) {
            Item item = list.item(i);
            item.setSize(width, item.height);
            item.setPosition((short) (i * width), item.y);
            Widget label = (Label) item.child(0);
            label.setSize(width, label.height);
        }
        int selected = list.selected;
        list.layout();
        if (selected >= 0) {
            list.setSelected(selected);
        }
    }

    /**
     * Paths are deduplicated by their first field. A second branch ending on an already recorded
     * field is dropped, so each end field appears once. paths[count] must already exist and be
     * empty, because fields are appended to it.
     */
    private static int addPath(Text[] paths, int count, short[] stack, int depth) {
        short end = stack[depth];
        for (int i = count - 1; i >= 0; i--) {
            if (Engine.firstField(paths[i]) == end) {
                return count;
            }
        }
        Text path = paths[count];
        for (int i = 1; i <= depth; i++) {
            Engine.appendField(stack[i], path);
        }
        return count + 1;
    }

    /**
     * An exact match wins. Otherwise the last supported locale with the same low 12 bits (the
     * language part) is used. 1 means no match.
     */
    private static short matchLocale(short locale) {
        short result = 1;
        for (int i = 0; i < localeCount(); i++) {
            if (locale == Engine.locales[i]) {
                return Engine.locales[i];
            }
            if ((locale & 0xfff) == (Engine.locales[i] & 0xfff)) {
                result = Engine.locales[i];
            }
        }
        return result;
    }

    /**
     * Converts screen x,y to an isometric column with rounding. The bias of ±5900 is half the
     * 11800 divisor applied after doubling, so a nonzero bias rounds away from zero instead of
     * truncating toward it.
     */
    public static int isoColumn(short x, short y, boolean roundUp) {
        int sum = 70 * x - -36 * y;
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
     * Writes decimal digits right to left, ending just before index 15, and puts a 0 terminator at
     * buffer[15]. It returns the index of the first character. The buffer needs at least 16 slots.
     * Integer.MIN_VALUE stays negative after negation, and its digits come out wrong.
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

    public static int languageIndex(short locale) {
        Text code = new Text(languageCode(locale), 1);
        for (int i = 0; i < Engine.languageNames.length; i++) {
            if (code.matches(Engine.text(Engine.languageNames[i]).substring(0, 2))) {
                return i;
            }
        }
        return -1;
    }

    public static void readHeader(Resource resource, short[] header) {
        header[0] = (short) Engine.toInt(resource.readByte());
        header[1] = (short) Engine.toInt(resource.readByte());
        header[2] = (short) Engine.toInt(resource.readByte());
    }

    /**
     * Returns 0 if a prefix digit differs, 2 if the input has exactly the prefix length plus the
     * digit count, and 1 if it is still partial.
     */
    public static int matchPattern(Pattern pattern, int[] digits, int length) {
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

    public static int fieldDistance(BoardGraph graph, short from, short to, int first, int second) {
        fixedOrigin();
        fixedOrigin();
        int column = columnOf(from);
        int row = Engine.fieldRow(from);
        int angle = rotateFixed(column, row);
        int size = Engine.dimension(column, row);
        fixedOrigin();
        fixedOrigin();
        int toColumn = columnOf(to);
        int toRow = Engine.fieldRow(to);
        return Engine.distance(angle, size, rotateFixed(toColumn, toRow), Engine.dimension(toColumn, toRow), first, second);
    }

    /**
     * Writes each char as two bytes, high byte first. It returns the offset after the last byte,
     * so out needs 2 * length bytes free.
     */
    public static int writeChars(String text, byte[] out, int offset) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            out[offset] = (byte) (ch >>> 8);
            int next = offset + 1;
            offset = next + 1;
            out[next] = (byte) (ch & 0xff);
        }
        return offset;
    }

    /**
     * The percentage uses integer division, so total must be non-zero. Results below 1% get rank
     * 3, and otherwise the first threshold from index 3 down that is exceeded decides the rank.
     */
    public static int percentRank(int value, int total) {
        int rank = 3;
        int percent = 100 * value / total;
        if (percent >= 1) {
            for (int i = 3; i >= 0; i--) {
                if (percent > Engine.rankThresholds[i]) {
                    return i;
                }
            }
            return rank;
        }
        rank = 3;
        return rank;
    }

    public static boolean intersectsRect(short x, short y, short width, short height, short otherX, short otherY, short otherWidth, short otherHeight) {
        if (otherX + otherWidth > x && otherY + otherHeight > y && x + width > otherX && y + height > otherY) {
            return true;
        }
        return false;
    }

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
     * Standard binary search on graph order within [low, high]. It returns the first index whose
     * order is >= value, or high + 1 if there is none.
     */
    private static short lowerBound(BoardGraph graph, short value, short low, short high) {
        while (low <= high) {
            int mid = (high + low) / 2;
            if (graph.order((short) mid) < value) {
                low = (short) (mid + 1);
                continue;
            }
            high = (short) (mid - 1);
        }
        return low;
    }

    /**
     * Looks for "%" followed by the marker character (90 - index), so index 0 uses marker 90,
     * index 1 uses 89, and so on. Only the first match is replaced, and the two-character
     * placeholder is replaced.
     */
    public static boolean replacePlaceholder(Text text, int index, Text value) {
        short marker = (short) (90 - index);
        int from = 0;
        while (true) {
            int at = text.indexOf((short) 37, from);
            if (at == -1) {
                return false;
            }
            if (text.charAt(at + 1) == marker) {
                text.replace(at, value, 2);
                return true;
            }
            from = at + 1;
        }
    }

    private void finishCapture(Match match, GameScreen screen, MoveAnimator animator) {
        doFinishCapture(match, screen, animator);
    }

    private void doFinishCapture(Match match, GameScreen screen, MoveAnimator animator) {
        Player player = match.currentPlayer();
        int index = match.activeIndex();
        match.capture();
        screen.tracker().capture(player, index);
        animator.finish(player, index);
        animator.setActive(false);
    }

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

    private Stats getStats() {
        return stats();
    }

    /**
     * Reads the last digitCount entries as a decimal number. length must be at least digitCount.
     */
    public static int patternValue(Pattern pattern, int[] digits, int length) {
        int digitCount = pattern.digits();
        int value = 0;
        for (int i = digitCount - 1; i >= 0; i--) {
            value = value * 10 + Engine.digitValue(digits[length - 1 - i]);
        }
        return value;
    }

    public static int pickLowestIndex(int count, Text[] paths, BoardGraph graph) {
        int bestIndex = 0;
        int lowest = 99999;
        for (int i = count - 1; i >= 0; i--) {
            int order = graph.order(Engine.firstField(paths[i]));
            if (order < lowest) {
                lowest = order;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    public static short maxLabelWidth(ListView list) {
        short widest = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            Item item = list.item(i);
            if (Engine.isLabelItem(item)) {
                short width = ((Label) item.child(0)).textWidth();
                if (width > widest) {
                    widest = width;
                }
            }
        }
        return widest;
    }

    public static int toScreen(int column, int row, int offsetX, int offsetY) {
        // Isometric projection: a column moves (74, 20) and a row moves (-36, 70) in screen
        // pixels.
        return Engine.pack((short) (column * 74 + row * -36 + offsetX), (short) (column * 20 + row * 70 + offsetY));
    }

    public static Text versionText() {
        Text version = new Text(Engine.versionString(), 1);
        if (new Text(Engine.appProperty(Engine.text("MIDlet-Version")), 1).matches(version)) {
            return version;
        }
        version.append(Engine.text("-Error"));
        return version;
    }

    public static void pushCommand(byte state, Command command, int mode) {
        Kernel kernel = Engine.kernel();
        if (mode == -2) {
            command.next = kernel.commands;
            kernel.commands = command;
        }
        kernel.state = state;
        kernel.reset();
        Engine.display().refresh();
        command.run(kernel.commands, -110, mode);
    }

    public static short[] copyTriple(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        return target;
    }

    public static void copyBounds(Widget source, Widget target) {
        target.setPosition(source.x, source.y);
        target.setSize(source.width, source.height);
        target.setVisible(source.visible);
        target.style = source.getStyle();
        target.setParent(source.parent);
    }

    private static Text languageCode(short locale) {
        switch (locale & 0xfff) {
            case 9:
                return Engine.text("de");
            case 11:
                return Engine.text("en");
            case 12:
                return Engine.text("es");
            case 14:
                return Engine.text("fr");
            case 19:
                return Engine.text("it");
            default:
                return Engine.text("en");
        }
    }

    public static int areaAnchor(Area area) {
        short x = area.x();
        short y = area.y();
        return Engine.packPoint((short) ((short) (x + area.width()) + 92), (short) ((short) (y + area.height()) + 98));
    }

    /**
     * Loads resources in order. A resource that is not yet loaded stays removed and stops
     * processing, while loaded ones are appended again to the back of the queue.
     */
    public static void processQueue(Vector queue) {
        while (!Engine.isEmpty(queue)) {
            Resource resource = Engine.removeFirst(0, queue);
            resource.load();
            if (!resource.isLoaded()) {
                return;
            }
            Engine.addLast(resource, queue);
        }
    }

    public static void centerInParent(Widget widget) {
        Widget parent = widget.parent;
        widget.setPosition((short) (parent.width - widget.width >> 1), (short) (parent.height - widget.height >> 1));
    }

    private static boolean recordExists(Text name) {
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

    public static Slot[] createSlots() {
        Slot[] slots = new Slot[4];
        slots[0] = new Slot(22);
        slots[1] = new Slot(285);
        slots[2] = new Slot(156);
        slots[3] = new Slot(137);
        return slots;
    }

    /**
     * The product is widened to long before the shift so 16.16 values do not overflow.
     */
    public static int fixedMul(int factor, int shift, int value) {
        Engine.ensureFixedMode();
        return Engine.fixed((int) ((long) value * factor >> shift));
    }

    /**
     * The value is shifted in a long before dividing. divisor 0 throws ArithmeticException.
     */
    public static int fixedDiv(int divisor, int shift, int value) {
        Engine.ensureFixedMode();
        return Engine.fixed((int) (((long) value << shift) / divisor));
    }

    public static void setupInfoBox(InfoBox infoBox) {
        Resource resource = Engine.resource(204825);
        Sprite background = imageAt(resource, 66);
        Sprite frame = imageAt(resource, 65);
        Palette palette = infoBox.palette;
        frame.setPalette(palette);
        background.setPalette(palette);
        Services.effectsPlayer().play(resource, 13, 60, 2);
    }

    public static int indexOfTag(ListView list, int tag) {
        int count = list.size();
        for (int i = 0; i < count; i++) {
            if (list.item(i).tag == tag) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Euclid's algorithm by alternating remainders. b must be non-zero on entry or the first %
     * throws ArithmeticException.
     */
    public static long gcd(long a, long b) {
        do {
            a %= b;
            if (a == 0L) {
                return b;
            }
            b %= a;
        } while (b != 0L);
        b = a;
        return b;
    }

    public static void swapText(Text first, Text second) {
        Text copy = new Text(second, 2);
        second.set(first);
        first.set(copy);
    }

    public static int fieldOffset(Text path, short x, short y, BoardLayout layout) {
        int point = layout.pointOf(Engine.firstField(path));
        return Engine.normalize(Engine.offset(x, y, highShort(point), Engine.lowShort(point)));
    }

    public static int areaTopAnchor(Area area) {
        short x = area.x();
        short y = area.y();
        return isoXFromEngine((short) ((short) (x + area.width()) + 92), (short) (y - 80));
    }

    public static int rotateFixed(int angle, int length) {
        return Engine.normalize(fixedMul(Engine.normalize(Engine.radius(length)), 16, Engine.normalize(tableSin(angle))));
    }

    /**
     * align 0 means start, 1 means centre (half the difference), and any other value means end
     * (the full difference).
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
     * Inclusive range. The modulo adds a slight bias toward low values. Example: low 0, high 5
     * gives 0..5, as in rollDie.
     */
    public static short randomRange(short low, short high) {
        if (high == low) {
            return low;
        }
        return (short) (low + nextRandom(true) % (high - low + 1));
    }

    /**
     * Wraps value into [low, high] inclusive and handles negative values. Example: wrap(-1, 0, 3)
     * gives offset -1 + 4 = 3, so it returns 3. high must be >= low, or span is zero or negative.
     */
    public static int wrap(int value, int low, int high) {
        int span = high - low + 1;
        int offset = (value - low) % span;
        if (offset < 0) {
            offset += span;
        }
        return offset + low;
    }

    private static int hintFlagsFor(int index) {
        int flags = 0;
        if (index == 1) {
            flags = 1;
        } else if (index == 2) {
            flags = 4;
        } else if (index == 3) {
            flags = 2;
        }
        return flags;
    }

    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    /**
     * Lanes 0..5 map into the block of 31 regular fields. Lane 6 and above map to the special
     * fields from 31 on. isSpecialField checks the 7-step spacing from 31.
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

    private static int tableSin(int angle) {
        int index = Engine.sineIndex(angle);
        boolean positive = Engine.sinePositive(angle);
        int value = Engine.fixed(Engine.sineTable[index]);
        if (positive) {
            return value;
        }
        return fixedNegate(value);
    }

    /**
     * Bits 0x80000 (horizontal) and 0x100000 (vertical) replace the existing mirror bits in flags.
     * The others are kept.
     */
    public static int setMirrorFlags(int flags, boolean horizontal, boolean vertical) {
        int bits = 0;
        if (horizontal) {
            bits = 524288;
        }
        if (vertical) {
            bits |= 0x100000;
        }
        return replaceMirrorBits(flags, bits);
    }

    public static void setActiveFlag(boolean active, int[] stack) {
        int value;
        if (active) {
            value = 1;
        } else {
            value = 0;
        }
        stack[11] = value;
    }

    public static void updateButtonOnKey(Item item, int event, boolean active) {
        if ((event == -125 || event == -126 || event == -127) && item.visible) {
            updateButtonIcon(item, active);
        }
    }

    public static void copyPanelStyle(Panel source, Panel target) {
        target.mode = source.mode;
        target.setPadding(source.padX, source.padY);
        target.setBackground(source.background);
    }

    /**
     * The property can throw or be null on some devices. Both cases become "NULL", which
     * parseLocale treats as unrecognised.
     */
    private static short systemLocale() {
        String name = "NULL";
        try {
            name = System.getProperty("microedition.locale");
        } catch (Exception e) {}
        if (name == null) {
            name = "NULL";
        }
        return parseLocale(Engine.text(name));
    }

    public static int columnsFor(int mode) {
        int columns;
        if (mode != 0 && mode != 2) {
            if (mode == 1) {
                columns = 3;
            } else {
                columns = 6;
            }
        } else {
            columns = 2;
        }
        return columns;
    }

    public static Effect[] createEffects(int count) {
        Effect[] effects = new Effect[count];
        for (int i = 0; i < count; i++) {
            effects[i] = new Effect();
        }
        return effects;
    }

    public static Anim[] createAnims(int count) {
        Anim[] anims = new Anim[count];
        for (int i = 0; i < count; i++) {
            anims[i] = new Anim(0);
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
     * Walks up Engine.parents until it finds ancestor or reaches -1 (root). A node counts as its
     * own ancestor.
     */
    public static boolean isAncestor(byte node, byte ancestor) {
        byte[] parents = Engine.parents;
        for (; node != ancestor; node = parents[node]) {
            if (node == -1) {
                return false;
            }
        }
        return true;
    }

    public static Frames[] createFrames(int count) {
        Frames[] frames = new Frames[count];
        for (int i = 0; i < count; i++) {
            frames[i] = new Frames(2);
        }
        return frames;
    }

    /**
     * The zoom factor is 16.16 fixed point. The product is int and can overflow for large inputs.
     */
    public static int scaleValue(short value, int factor) {
        return factor * value * state().zoom.factor >> 16;
    }

    public static boolean saveText(Text text, boolean flag, Store store) {
        if (text.isEmpty()) {
            return false;
        }
        return store.save(text, flag);
    }

    public static int fixedShift(int shift, int value) {
        Engine.ensureFixedMode();
        Engine.normalize(value);
        return value >> shift;
    }

    public static int fixedAdd(int a, int b) {
        Engine.ensureFixedMode();
        return Engine.clamp(b + a);
    }

    private static DataPath resolvePath(Text name, boolean temporary) {
        Text root = Engine.dataRoot();
        if (temporary) {
            root = newText();
        }
        return new DataPath(root.join(name));
    }

    public static void applyScreenMode(Screen screen) {
        Engine engine = Services.engine();
        int mode = 1;
        if (!screen.hasFlag(4)) {
            mode = 2;
        }
        engine.setInputMode(mode);
    }

    public static void clearTexts(Text[] texts, int count) {
        for (int i = 0; i < count; i++) {
            clearText(texts[i]);
        }
    }

    public static int packRange(BoardGraph graph, short from, short to, short low, short high) {
        short start = lowerBound(graph, from, low, high);
        return Engine.pack(start, Engine.upperBound(graph, to, start, high));
    }

    public static short[] pair(short first, short second) {
        short[] values = new short[2];
        values[0] = first;
        values[1] = second;
        return values;
    }

    public static boolean loadArea(int[] data) {
        Area area = Engine.createArea(data);
        Engine.area = null;
        Engine.area = area;
        if (Engine.area != null) {
            return true;
        }
        return false;
    }

    public static Pool getPool() {
        RuntimeState runtime = state();
        if (runtime.pool == null) {
            runtime.pool = new Pool();
        }
        return runtime.pool;
    }

    public static boolean fixedGreater(int a, int b) {
        Engine.ensureFixedMode();
        if (b > a) {
            return true;
        }
        return false;
    }

    public static void push(int value, int[] stack) {
        int top = topIndex(stack) + 1;
        Engine.setTop(top, stack);
        stack[top] = value;
    }

    private static boolean sameSign(int a, int b) {
        if (a >= 0 && b >= 0 || a <= 0 && b <= 0) {
            return true;
        }
        return false;
    }

    public static short[] readShorts(Resource resource) {
        return resource.readShorts(resource.readCount() << 3);
    }

    public static int findPaths(BoardGraph graph, short from, short to, Text[] paths, int depth) {
        return Engine.findPaths(graph, from, to, paths, depth + 1);
    }

    public static int saveRecord(Text name, byte[] data, int length) {
        byte[] saved = accessRecord(name, data, length, true);
        if (saved == null) {
            return -1;
        }
        return saved.length;
    }

    /**
     * Fields 31, 38, 45 and so on are special.
     */
    public static boolean isSpecialField(short field) {
        short offset = (short) (field - 31);
        if (offset >= 0 && offset % 7 == 0) {
            return true;
        }
        return false;
    }

    public static int playerColumns(Match match) {
        int columns;
        if (match.side() == 0) {
            columns = 2;
        } else {
            columns = 3;
        }
        return columns;
    }

    public static void zoomIn() {
        Zoom zoom = state().zoom;
        zoom.setLevel((short) (zoom.level + 51));
    }

    public static void zoomOut() {
        Zoom zoom = state().zoom;
        zoom.setLevel((short) (zoom.level - 51));
    }

    /**
     * The array must hold a 0 terminator, or the loop runs off the end and throws.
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
        Engine.ensureFixedMode();
        if (value < 0) {
            return fixedNegate(value);
        }
        return value;
    }

    /**
     * Clears the active flag in stack[11] and lowers the top index in stack[12], then returns the
     * new top value, not the removed one.
     */
    public static int pop(int[] stack) {
        setActiveFlag(false, stack);
        Engine.setTop(topIndex(stack) - 1, stack);
        return peek(stack);
    }

    private static History history() {
        return historyStore();
    }

    public static Text textOrNull(String value) {
        if (value != null && !value.equals("NULL")) {
            return Engine.text(value);
        }
        return null;
    }

    public static void assignText(Text source, Text target) {
        if (target != source) {
            target.set(source);
        }
    }

    public static int tableLookup(int index) {
        Engine.ensureFixedMode();
        return Engine.tableValue(Engine.tables().entry(index));
    }

    public static Text menuLabel(int index) {
        return Engine.toText(Engine.resource(180246).get(141 + index));
    }

    public static short coordinate(Widget widget, int axis) {
        if (axis == 0) {
            return widget.x;
        }
        return widget.y;
    }

    public static int rowRange(BoardGraph graph) {
        return Engine.range(graph.minRow() - 1, graph.maxRow() + 1);
    }

    public static int columnRange(BoardGraph graph) {
        return Engine.range(graph.minColumn() + 1, graph.maxColumn() - -1);
    }

    public static void advanceClock(int seconds) {
        if (seconds > 0) {
            clock().advance(Engine.fixed(seconds * 65536));
        }
    }

    public static void enqueue(Resource resource, Vector queue) {
        resource.open();
        appendRaw(resource, queue);
    }

    public static boolean isNonNegative(int value) {
        Engine.ensureFixedMode();
        if (!Engine.isNegativeFixed(value)) {
            return true;
        }
        return false;
    }

    public static int fixedNegate(int value) {
        Engine.ensureFixedMode();
        return Engine.fixed(-value);
    }

    public static Vector newVector(int capacity, int increment) {
        return new Vector<>(capacity, increment);
    }

    public static Entry entryAt(int index, Vector entries) {
        return (Entry) entries.elementAt(index);
    }

    public static void setSecond(int value, short[] values) {
        values[1] = (short) value;
    }

    private static int replaceMirrorBits(int flags, int bits) {
        Engine.ensureFixedMode();
        return flags & ~0x180000 | bits;
    }

    public static boolean isActive(int[] stack) {
        if (stack[11] != 0) {
            return true;
        }
        return false;
    }

    public static boolean isTaskDone(Task task) {
        if (task != null && task.isDone()) {
            return true;
        }
        return false;
    }

    public static Clock clockAt(Resource resource, int index) {
        return asClock(resource.get(index));
    }

    public static Frames framesAt(Resource resource, int index) {
        return Engine.toFrames(resource.get(index));
    }

    public static Text textAt(Resource resource, int index) {
        return Engine.toText(resource.get(index));
    }

    public static Typeface fontAt(Resource resource, int index) {
        return Engine.toFont(resource.get(index));
    }

    public static Sprite spriteAt(Resource resource, int index) {
        return Engine.toSprite(resource.get(index));
    }

    public static Picture imageAt(Resource resource, int index) {
        return Engine.toPicture(resource.get(index));
    }

    public static Item itemAt(Resource resource, int index) {
        return asItem(resource.get(index));
    }

    public static Sound soundAt(Resource resource, int index) {
        return Engine.toSound(resource.get(index));
    }

    /**
     * Equals base + value * 8193.
     */
    private static int mixHash(int base, int value) {
        return base + (value << 13) + value;
    }

    public static int maskShift(int value, int mask, int shift) {
        return shiftRight(value & mask, shift);
    }

    public static void insertFormatted(Text text, int value, int index) {
        text.insert(index, Engine.marker(value, (byte) 2));
    }

    public static void insertPlain(Text text, int value, int index) {
        text.insert(index, Engine.marker(value, (byte) 0));
    }

    private static int fieldCost(short field) {
        if (Engine.isShortcut(field)) {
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
        Services.layers().layer(index).setVisible(false);
    }

    public static Vector createVector(int capacity, int increment) {
        return new Vector<>(capacity, increment);
    }

    public static Text singleCharText(short ch) {
        short[] chars = new short[2];
        chars[0] = ch;
        chars[1] = 0;
        return wrapText(chars);
    }

    public static short extractId(int value) {
        return (short) (value >> 4 & 0x3fff);
    }

    public static void setFirst(int value, int[] stack) {
        stack[0] = value;
    }

    public static void append(Resource resource, Vector queue) {
        Engine.addLast(resource, queue);
    }

    public static void setFlagValue(boolean value, Flag flag) {
        flag.set(value);
    }

    private static Text wrapText(short[] chars) {
        return new Text(chars, 1);
    }

    public static int fixedSquare(int shift, int value) {
        Engine.ensureFixedMode();
        return fixedMul(value, shift, value);
    }

    public static int fixedPow2(int bits) {
        Engine.ensureFixedMode();
        return Engine.fixed(1 << bits);
    }

    public static int indexOf(Entry entry, Vector entries) {
        return entries.indexOf(entry);
    }

    public static void reserve(int capacity, Vector entries) {
        entries.ensureCapacity(capacity);
    }

    public static void add(Entry entry, Vector entries) {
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

    public static int lowBits(int value) {
        return 0 + maskShift(value, 8191, 0) * 1;
    }

    public static int turnHash() {
        return mixHash(245790, currentMatch().level() + 1);
    }

    public static Frames loadFrames(int id, int index) {
        return framesAt(Engine.resource(id), index);
    }

    public static void copyValue(Value source, Value target) {
        target.set(source.value);
    }

    public static int findFormatted(Text text, int value) {
        return text.find(Engine.marker(value, (byte) 2));
    }

    public static int findPlain(Text text, int value) {
        return text.find(Engine.marker(value, (byte) 0));
    }

    public static Screen newToast() {
        return new Toast(5, 16386, 3000);
    }

    public static void appendChar(int ch, Text text) {
        text.appendChar(ch);
    }

    public static boolean isDigitKey(int key) {
        if (key >= 0 && key < 9) {
            return true;
        }
        return false;
    }

    public static void selectInList(ListView list, int index, int flags) {
        Engine.selectItem(list, index, flags, true);
    }

    /**
     * Field 0 is the home field, and fields 31 and up are special.
     */
    public static boolean isRegularField(short field) {
        if (field != 0 && field < 31) {
            return true;
        }
        return false;
    }

    public static InputStream openResource(String path) {
        return System.out.getClass().getResourceAsStream(path);
    }

    private static void appendRaw(Resource resource, Vector queue) {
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

    public static String asString(Text text) {
        return Engine.substring(text, 0, text.length());
    }

    public static int fixedScale(int value) {
        Engine.ensureFixedMode();
        return Engine.fixedMulConst(205887, value);
    }

    public static int fixedZero() {
        Engine.ensureFixedMode();
        return Engine.fixed(0);
    }

    public static void clear(Vector entries) {
        entries.removeAllElements();
    }

    public static int secondAsInt(short[] values) {
        return values[1];
    }

    public static int integerPart(int value) {
        Engine.ensureFixedMode();
        return value >>> 16;
    }

    public static int abs(int value) {
        if (value < 0) {
            value = -value;
        }
        return value;
    }

    private void doStartTimer(int id, int time, boolean restart) {
        startTimer(id, time, restart);
    }

    private static int topIndex(int[] stack) {
        return stack[12];
    }

    public static Screen screenOf(Holder holder) {
        return holder.screen;
    }

    private void doStartTimerOnce(int id, int time) {
        startTimerOnce(id, time);
    }

    private static DataPath dataPath(Text name) {
        return resolvePath(name, false);
    }

    public static int intAt(Resource resource, int index) {
        return resource.getInt(index);
    }

    private static int shiftRight(int value, int bits) {
        return value >>> bits;
    }

    public static short highShort(int value) {
        return (short) (value >> 16);
    }

    private static void clearText(Text text) {
        text.clear();
    }

    public static int fieldCount(Text path) {
        return path.fieldCount();
    }

    /**
     * Path timers finish 75 ms before the step duration.
     */
    private static int pathDelay(int steps) {
        return Engine.stepDuration(steps) - 75;
    }

    public static void layoutCarouselDefault(ListView list, int selected) {
        layoutCarousel(list, selected, (byte) 0);
    }

    public static int isoX(short x, short y) {
        return isoColumn(x, y, false);
    }

    public static int isoXFromEngine(short x, short y) {
        return Engine.isoColumn(x, y, false);
    }

    public static History historyStore() {
        return Services.records().history();
    }

    public static Pattern[] newPatterns() {
        return new Pattern[29];
    }

    public final int onKey(int key) {
        return handleKey(key);
    }

    public final int onKeyReleased() {
        return keyReleasedResult();
    }

    public final int onKeyRepeated() {
        return keyRepeatedResult();
    }

    public final int onPointer(int position) {
        if (kind != 29) {
            return defaultPointerResult();
        }
        return onPathPointer(position);
    }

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
                return onCaptureKey(key);
            case 10:
                return onEventKey(key);
            case 12:
                return onChoiceKey(key);
            case 17:
                return onBonusKey(key);
            case 20:
                return onRankKey(key);
            case 27:
            case 28:
                return onPickKey(key);
            case 29:
                return onPathKey(key);
            default:
                return defaultKeyResult();
        }
    }

    private int runEnter() {
        switch (kind) {
            case 0:
                return enterRoll();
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
                return enterCapture();
            case 9:
                return enterFinish();
            case 10:
                return enterEvent();
            case 11:
                return enterApplyScore();
            case 12:
                return enterChoice();
            case 13:
                return enterApplyScoreAgain();
            case 14:
                return enterMoveTo();
            case 15:
                return enterResult();
            case 16:
                return enterSelect();
            case 17:
                return enterBonus();
            case 18:
                return enterDice();
            case 19:
                return enterCommon();
            case 20:
                return enterRank();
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

    private int runUpdate() {
        switch (kind) {
            case 0:
                return updateRoll();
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
                return updateCapture();
            case 10:
                return updateEvent();
            case 12:
                return updateChoice();
            case 15:
                return updateResult();
            case 16:
                return updateSelect();
            case 18:
                return updateDice();
            case 20:
                return updateRank();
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

    private void setHintMode(int mode) {
        applyHintMode(mode);
    }

    private void setCursorMode(int mode) {
        applyCursorMode(mode);
    }

    private boolean pressKey(int key) {
        return dispatchKey(key);
    }

    private Timers timers() {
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

    private int defaultCursorMode() {
        switch (kind) {
            case 1:
            case 22:
                return cursorModeMenu();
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
                return cursorModeIdle();
            case 17:
                return cursorModeEndTurn();
            case 20:
                return cursorModeWait();
            default:
                return cursorModeNone();
        }
    }

    private int defaultHintMode() {
        if (kind != 17) {
            return hintModeDefault();
        }
        return hintModeEndTurn();
    }

    private int resolveCursorMode(int requested) {
        if (kind != 17) {
            return restrictCursorMode(requested);
        }
        return sameMode(requested);
    }

    private boolean skipAllowed() {
        if (kind != 18) {
            return currentCanSkip();
        }
        return skipAllowedForDice();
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

    private void rewindClock(int offset) {
        shiftStateStart(offset);
    }

    public static short secondShort(short[] values) {
        return values[1];
    }

    public static short firstShort(short[] values) {
        return values[0];
    }

    public static Clock clock() {
        return Engine.kernel().clock;
    }

    private static void flushInput() {
        Engine.input.clear();
    }

    public static Text newText() {
        return new Text(1);
    }

    private static void resetInputState() {
        Engine.resetInput();
        flushInput();
    }

    public static byte currentState() {
        return (byte) Engine.stateCode();
    }

    public static void refreshArea() {
        Engine.area.refresh();
    }

    public static int[] areaData() {
        return Engine.area.values;
    }

    public static Vector loadQueue() {
        return Engine.queue();
    }

    public static Widget asWidget(Object value) {
        return (Widget) value;
    }

    private static Clock asClock(Object value) {
        return (Clock) value;
    }

    public static Entry asEntry(Object value) {
        return (Entry) value;
    }

    public static int fixedOrigin() {
        Engine.ensureFixedMode();
        return 0;
    }

    public static Shape asShape(Object value) {
        return (Shape) value;
    }

    public static DataPath pathOf(Text name) {
        return dataPath(name);
    }

    public static Resource currentResource() {
        return Engine.resource(Engine.resourceId());
    }

    public static SoundPlayer soundPlayer() {
        return Services.sounds();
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

    private void runLeave(boolean cancelled) {
        switch (kind) {
            case 0:
                leaveRoll();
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
                leaveDice();
                return;
            case 20:
                leaveRank(cancelled);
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

    private Engine engine() {
        return mainEngine();
    }

    private static Engine uiEngine() {
        return Services.uiEngine();
    }

    private Engine getUiEngine() {
        return uiEngine();
    }

    private static Engine mainEngine() {
        return Services.mainEngine();
    }

    public static Effects effects() {
        return Services.effects();
    }

    public static Cell asCell(Object value) {
        return (Cell) value;
    }

    public static Item asItem(Object value) {
        return (Item) value;
    }

    public static void detach(Panel panel) {
        Engine.attach(panel, null);
    }

    public static GameScreen newScreen() {
        return new GameScreen();
    }

    public static ListView asList(Object value) {
        return (ListView) value;
    }

    public static Tile asTile(Object value) {
        return (Tile) value;
    }

    public static Icon asIcon(Object value) {
        return (Icon) value;
    }

    public static short[] asShorts(Object value) {
        return (short[]) value;
    }

    public static Label asLabel(Object value) {
        return (Label) value;
    }

    public static boolean hasRecord(Text name) {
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

    public static byte[] loadRecord(Text name) {
        return accessRecord(name, null, 0, false);
    }

    public static int columnOf(short field) {
        return Engine.fieldColumn(field);
    }

    public static Match currentMatch() {
        return match();
    }

    public static Pattern[] patterns() {
        return Services.patterns();
    }

    public static short[] newPair() {
        return new short[2];
    }

    public static byte[] asBytes(Object value) {
        return (byte[]) value;
    }

    public static Frames asFrames(Object value) {
        return (Frames) value;
    }

    public static RuntimeState state() {
        return Engine.state;
    }

    public static void reset() {
        resetInputState();
    }

    public static int[] areaValues() {
        return areaData();
    }

    public static short[] emptyTriple() {
        return Engine.triple(0, 0, 0);
    }

    public static int random() {
        return nextRandom(false);
    }

    public static int minusOne() {
        return Engine.fixed(-65536);
    }

    public static int slotOf(int index) {
        return index;
    }

    public static int rollDie() {
        return randomRange((short) 0, (short) 5);
    }

    public static int idOf(int value) {
        return value;
    }

    public static int keyOf(int value) {
        return value;
    }

    public static Match match() {
        return Engine.currentMatch();
    }

    public static Match lastMatch() {
        return Engine.lastMatch;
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

    private static int engineTime() {
        return Engine.time();
    }

    private boolean checkTimer(int id) {
        return timers().isFinished(id);
    }

    private void startTimerOnce(int id, int time) {
        doStartTimer(id, time, false);
    }

    private boolean skipAllowedForDice() {
        if (!match().hasRolled()) {
            return false;
        }
        return currentCanSkip();
    }

    private static boolean currentCanSkip() {
        return match().canSkip();
    }

    private static boolean isMenuTimerSet() {
        if (Engine.menuOpenedAt != -1) {
            return true;
        }
        return false;
    }

    private void completeBonus() {
        doQueueAfterMove();
        doOpenMenuPanel();
    }

    /**
     * A correct pick posts 2. A wrong pick posts 8, or under AutoPlay a delayed event after 500
     * ms.
     */
    private int applySelection() {
        Selection selection = match().selection();
        boolean matches;
        if (getHud().selectedValue() == selection.value) {
            matches = true;
        } else {
            matches = false;
        }
        confirmChoice(matches);
        int next = -1;
        if (matches) {
            next = 2;
        } else if (AutoPlay.isEnabled()) {
            queueDelayed(500);
        } else {
            next = 8;
        }
        if (next != -1) {
            queue(next);
        }
        return 1;
    }

    private static Timers timerManager() {
        return Engine.timers();
    }

    private static boolean dispatchKey(int key) {
        return Services.input().handle(key);
    }

    private static boolean interruptBlocked() {
        return false;
    }

    private static boolean interruptAllowed() {
        return true;
    }

    private void doHideInfoBoard() {
        timers().stop(15);
        BoardLayout layout = Engine.screen().board.layout();
        layout.setHighlight(false);
        layout.refresh();
    }

    private void closeInfo() {
        Timers timers = timers();
        setCursorMode(0);
        timers.stop(13);
        timers.start(14, engineTime());
        queue(4);
        hideInfoBoard();
    }

    /**
     * Puts the player back on the path's first field, facing from the field before it, then holds
     * the shown route for timer 9.
     */
    private int doAbortPath() {
        Engine.pathAborted = true;
        Match match = match();
        Text path = match.path();
        int count = fieldCount(path);
        short first = Engine.firstField(path);
        short previous;
        // A one-field path has no earlier field, so the first field is used as the facing too.
        if (count > 1) {
            previous = Engine.fieldAt(count - 2, path);
        } else {
            previous = first;
        }
        int stack = match.countAt(first);
        match.currentPlayer().moveTo(first, previous, stack);
        setCursorMode(0);
        Engine.fixed(91750);
        startPathTimer(9);
        Engine.pathStage = 3;
        return 0;
    }

    private int onPathPointer(int position) {
        Match match = match();
        BoardView board = Engine.screen().board;
        BoardLayout layout = board.layout();
        int busy;
        // Input is ignored while the player is finished, during the first delay (stage 1), or
        // after an abort.
        if (!match().currentPlayer().isFinished() && Engine.pathStage != 1 && !Engine.pathAborted) {
            busy = 0;
        } else {
            busy = 1;
        }
        int found = 0;
        int result = 2;
        if (busy == 0) {
            short field = layout.fieldAt(position);
            if (field != -1) {
                int cursor = match.cursor();
                int count = match.pathCount();
                // The cursor steps through the paths until one starts at the tapped field. Tapping
                // the path already selected counts as the confirm key.
                for (int i = 0; i < count; i++) {
                    if (Engine.firstField(match.path()) == field) {
                        found = 1;
                        break;
                    }
                    moveCursor(true);
                }
                if (found != 0) {
                    if (match.cursor() == cursor) {
                        result = runKey(4);
                    } else {
                        doStartPathWalk();
                    }
                }
            }
            // A tap that hits no path start scrolls the camera to that point.
            if (found == 0) {
                Scroller camera = board.camera;
                short x = (short) (layout.x + highShort(position));
                short y = (short) (layout.y + Engine.lowShort(position));
                camera.scrollTo(x - camera.offsetX(), y - camera.offsetY());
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

    /**
     * Moves player to the top slot of the stack on its field. Pieces above its old rank move down
     * one. Returns true if its rank changed, so an animation is needed.
     */
    private boolean moveToRankSlot(Player player, int index, Match match, PieceAnimator animator) {
        return doMoveToRankSlot(player, index, match, animator);
    }

    private boolean doMoveToRankSlot(Player player, int index, Match match, PieceAnimator animator) {
        int count = match.playerCount();
        short position = player.position();
        int slot = match.countAt(position) - 1;
        int rank = player.rank();
        for (int i = count - 1; i >= 0; i--) {
            Player other = match.player(i);
            if (other.position() == position) {
                int otherRank = other.rank();
                if (otherRank > rank) {
                    other.setRank(otherRank - 1);
                    animator.place(other, slotOf(i));
                }
            }
        }
        player.setRank(slot);
        animator.place(player, index);
        if (rank != slot) {
            return true;
        }
        return false;
    }

    private void queueDelayedNow(int delay) {
        engine().postDelayed(delay);
    }

    private void cancelTimer(int id) {
        timers().cancel(id);
    }

    private void applyHintMode(int mode) {
        getStats().set(1, mode);
    }

    private int stateElapsed() {
        return now() - Engine.stateStartTime;
    }

    private static int keyRepeatedResult() {
        return 2;
    }

    /**
     * Key 4 with the popup open uses the bonus item. With the menu panel open, key 4 restarts this
     * match (a local player may move up a level at random and has the setup reloaded), and key 5
     * restarts the opponent's match.
     */
    private int onBonusKey(int key) {
        int result = 2;
        GameScreen screen = Engine.screen();
        Match match = match();
        Popup popup = screen.popup;
        if (key == 4 && popup.isActive()) {
            result = 0;
            Engine.localPlayer().use(10);
            popup.setOpen(false);
            setCursorMode(defaultCursorMode());
            setHintMode(defaultHintMode());
            doCompleteBonus();
        } else if ((key == 4 || key == 5) && menuPanelOpen()) {
            int effect = -32;
            doCloseMenuPanel();
            if (key == 4) {
                if (match.isLocal()) {
                    Match current = currentMatch();
                    int level = current.level();
                    if (Engine.chance(Engine.randomValue(), 2)) {
                        // The level wraps around, so after level 24 it goes back to 0.
                        level = wrap(current.level() + 1, 0, 24);
                    }
                    Record best = Engine.localPlayer().log().best();
                    boolean easy = Engine.options().isEasy();
                    int hits;
                    if (easy) {
                        hits = 6;
                    } else {
                        hits = best.hits();
                    }
                    int misses;
                    if (easy) {
                        misses = 6;
                    } else {
                        misses = best.misses();
                    }
                    current.setup(level, Engine.rewardFor(level), hits, misses);
                }
                match.restart();
                effect = -90;
            } else {
                Engine.opponentMatch().restart();
            }
            effects().trigger(effect);
            result = 0;
        }
        return result;
    }

    private int onPathKey(int key) {
        int result = 2;
        int single;
        if (match().pathCount() <= 1) {
            single = 1;
        } else {
            single = 0;
        }
        int busy;
        if (!match().currentPlayer().isFinished() && Engine.pathStage != 1 && !Engine.pathAborted) {
            busy = 0;
        } else {
            busy = 1;
        }
        if (busy == 0) {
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
                result = abortPath();
            }
        }
        return result;
    }

    private int onEventKey(int key) {
        int result = 2;
        Popup popup = Engine.screen().popup;
        if (key == 4 && popup.visible) {
            result = 0;
            popup.setOpen(false);
            Engine.localPlayer().use(pendingHintCode());
        }
        return result;
    }

    private int onChoiceKey(int key) {
        int result = 2;
        Widget panel = getChoicePanel();
        if (key == 4 && panel.visible) {
            getChoicePanel().setOpen(false);
            result = 0;
        }
        return result;
    }

    private static int defaultKeyResult() {
        return 2;
    }

    private int onCaptureKey(int key) {
        int result = 2;
        Popup popup = Engine.screen().popup;
        if (key == 4 && popup.isOpen()) {
            popup.setOpen(false);
            result = 1;
        }
        if (result != 2) {
            return result;
        }
        return defaultKeyResult();
    }

    private int onRankKey(int key) {
        int result = 2;
        if (key == 4) {
            result = doClosePopup();
        }
        return result;
    }

    private int onInfoKey(int key) {
        int result = 2;
        if (key == 4) {
            if (Timers.isRunning(13)) {
                finishInfo();
            }
            result = 0;
        }
        return result;
    }

    /**
     * Keys 3 and 2 cycle the selection. 6..8 pick slots 0..2 directly, with key 8 only when there
     * are three options. Key 4 confirms. Nothing is handled while the HUD is busy or the selection
     * is locked.
     */
    private int onPickKey(int key) {
        int result = 0;
        Hud hud = getHud();
        Selection selection = match().selection();
        int index = selection.index;
        int target = index;
        int last = selection.count - 1;
        int confirm = 0;
        if (Hud.isReady() && !selection.locked) {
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
        if (index != target) {
            selection.index = target;
            hud.moveSelection(target, selection);
        }
        if (confirm != 0) {
            result = confirmSelection();
        }
        return result;
    }

    private int onStartKey(int key) {
        int result = 2;
        Popup popup = Engine.screen().popup;
        if (key == 4 && popup.isActive()) {
            Engine.localPlayer().use(pendingHintCode());
            popup.setOpen(false);
            result = 0;
        }
        return result;
    }

    private int onMoveKey(int key) {
        int result = 2;
        Popup popup = Engine.screen().popup;
        if (key == 4 && popup.isOpen()) {
            result = 0;
            popup.setOpen(false);
            Engine.localPlayer().use(pendingHintCode());
        }
        return result;
    }

    private void queueNow(int id) {
        postEvent(id, false);
    }

    private void shiftStateStart(int offset) {
        Engine.stateStartTime = now() - offset;
    }

    private static int hintModeEndTurn() {
        return 5;
    }

    private static int hintModeDefault() {
        return 11;
    }

    private static int sameMode(int mode) {
        return mode;
    }

    /**
     * A finished player gets cursor mode 0, or 2 if the state can be interrupted.
     */
    private int restrictCursorMode(int requested) {
        int mode = 0;
        if (!match().currentPlayer().isFinished()) {
            mode = requested;
        } else if (isInterruptible()) {
            mode = 2;
        }
        return mode;
    }

    private static ScorePanel scorePanel() {
        return Engine.screen().scorePanel();
    }

    private static int clockNow() {
        return clock().time;
    }

    private static int keyReleasedResult() {
        return 2;
    }

    /**
     * Only a local match varies the end-turn mode: 10 normally, 7 on a random chance, or 9 on that
     * chance at level 24.
     */
    private int cursorModeEndTurn() {
        int mode = 6;
        Match match = match();
        if (match.isLocal()) {
            int lastLevel;
            if (24 == match.level()) {
                lastLevel = 1;
            } else {
                lastLevel = 0;
            }
            boolean lucky = Engine.chance(Engine.randomValue(), 2);
            mode = 10;
            if (lucky) {
                mode = 7;
                if (lastLevel != 0) {
                    mode = 9;
                }
            }
        }
        return mode;
    }

    private static int cursorModeNone() {
        return 0;
    }
}
