/**
 * The screen navigator (Game.getHomeMenu()): it keeps the screen stack, moves the top screen through
 * its lifecycle on every logic step and carries out the menu commands that the screens do not take
 * themselves (BaseScreen.isKeyAllowed).
 *
 * A screen's state is its lifecycle state: 2 loading, 5 entering, 6 shown, 7 leaving, 8 covered
 * (a game under its pause menu stays loaded).
 */
public final class Navigator {
    public Settings settings;
    public LinkedChain screens;
    /** The main menu and the language screen of the first start. */
    public int homeScreen;
    public int firstScreen;
    /** The screen to open once the top one has left, or 0. */
    public int nextScreen;
    /** The top screen is leaving for good (back), not only covered. */
    public boolean closing;
    /** Every screen is dropped once the top one has left. */
    public boolean clearing;
    /** A language chosen on the options page waits to be applied. */
    public boolean languagePending;

    public Navigator(int homeScreen, int firstScreen) {
        this.homeScreen = homeScreen;
        this.firstScreen = firstScreen;
    }

    public final void attach(Settings settings, LinkedChain screens) {
        this.settings = settings;
        this.screens = screens;
    }

    /** Opens the first screen: the language screen while no language is chosen, else the main menu. */
    public final void start() {
        // Language 2 means that none is chosen yet.
        open(GameProgress.getLanguage() == 2 ? firstScreen : homeScreen);
    }

    /** Sends an event to the top screen as an action; what the screen leaves goes to acceptInput. */
    public final boolean dispatchEvent(int event) {
        BaseScreen top = screens.tail;
        // Only a shown screen gets the event; while loading, entering or leaving, the navigator
        // handles it.
        if (top != null && top.state == 6) {
            return top.isKeyAllowed(event);
        }
        return acceptInput(event);
    }

    public final boolean acceptInput(int action) {
        switch (action) {
            case -94:
            case -80:
            case -81:
                back();
                return true;
            case -39:
                // -39 exits the MIDlet.
                TextResources.events.shutdown();
                return true;
            case -71:
                GameProgress.setMusicOn(!GameProgress.isMusicOn());
                return true;
            case -78:
                GameProgress.setVibrationOn(!GameProgress.isVibrationOn());
                return true;
            case -124:
                // The language chosen on the options page (left pending in
                // progress.pendingLanguage, which the page sets after this command) is applied once
                // the screens have left; then every screen reloads.
                languagePending = true;
                reset();
                return true;
            case -24:
                // The single-player page's entry that continues the saved game.
                TextResources.lastMatch = TextResources.matches[0];
                clearing = true;
                open(17);
                return true;
            case -86:
            case -16:
                // A new match from the setup: the challenge page starts a challenge level, the
                // other setup pages a classic game.
                TextResources.newMatch(screens.tail instanceof GameplayScreen ? 1 : 0);
                clearing = true;
                open(17);
                return true;
            case -90:
                // The end-of-game menu: the match begun again is played anew.
                clearing = true;
                open(17);
                return true;
            case -32:
                // The end-of-game menu and the in-game menu: back to the main menu. The game is
                // saved, to be resumed if it has not ended.
                TextResources.save(ActionRouter.currentState());
                reset();
                return true;
            case -48:
                return openLink(Game.getSettings().mainBuffer);
            case -49:
                return openLink(Game.getSettings().secondaryBuffer);
        }
        // Any other action may name a screen to open; 0 or less means the action is not taken.
        int screenId = settings.screenFor(action);
        if (screenId > 0) {
            open(screenId);
            return true;
        }
        return false;
    }

    /** Opens a link with the platform; when the platform must close the MIDlet first, it exits. */
    private boolean openLink(TextBuffer url) {
        try {
            // A true result means the MIDlet must exit before the platform can open the link.
            if (TextResources.events.openUrl(ActionRouter.asString(url))) {
                TextResources.events.shutdown();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /** Opens a screen on top of the current one, which leaves (or is covered) first. */
    public final void open(int screenId) {
        BaseScreen top = screens.tail;
        if (top == null) {
            // On an empty stack the screen loads at once; otherwise it waits until the top screen
            // has left.
            load(push(screenId));
        } else {
            nextScreen = screenId;
            leave(top);
        }
    }

    /** Closes the top screen and returns to the one below; on the first screen it opens the main menu. */
    public final void back() {
        BaseScreen top = screens.tail;
        if (top == null) {
            return;
        }
        // The bottom screen has no parent: back from it builds the main menu again on a cleared
        // stack.
        if (top.parent == null) {
            clearing = true;
            open(homeScreen);
        } else {
            closing = true;
            leave(top);
        }
    }

    /** Closes every screen and opens the main menu. */
    public final void reset() {
        clearing = true;
        open(homeScreen);
    }

    private BaseScreen push(int screenId) {
        BaseScreen screen = settings.create(screenId);
        screens.append(screen);
        return screen;
    }

    private void load(BaseScreen screen) {
        screen.state = 2;
        screen.loadResources();
    }

    private void leave(BaseScreen screen) {
        // A screen already leaving is not left twice; a second open only replaces nextScreen.
        if (screen.state == 7) {
            return;
        }
        // A shown game that a plain open covers stays loaded and hidden; clearing or back release
        // it instead.
        if (screen.state == 6 && screen instanceof GameScene && !clearing && !closing) {
            // A game stays loaded under its pause menu.
            screen.state = 8;
            screen.sprite.setVisible(false);
            // nextScreen is loaded here, because no leave will complete to open it.
            load(push(nextScreen));
            nextScreen = 0;
            return;
        }
        screen.onLeave();
        // update polls isLeaveDone while the screen is in state 7.
        screen.state = 7;
    }

    /** The lifecycle step of the top screen; run by TextResources.tick. */
    public final void update() {
        BaseScreen top = screens.tail;
        if (top == null) {
            return;
        }
        switch (top.state) {
            case 2:
                if (top.isReady()) {
                    build(top);
                }
                break;
            case 5:
                if (top.isEnterDone()) {
                    top.onEntered();
                    top.state = 6;
                }
                break;
            case 7:
                if (top.isLeaveDone()) {
                    // Resources are released and the state set to 1 before the next screen is
                    // chosen.
                    top.releaseResources();
                    top.state = 1;
                    afterLeave();
                }
                break;
        }
    }

    private void build(BaseScreen screen) {
        GameView2 root = TextResources.getDisplay();
        screen.attachSprite();
        screen.createMenuGroup();
        // On the root before its setup, so that the focus events of its setup reach the screen.
        screen.sprite.setParent(root);
        screen.setupSprites();
        if (screen.menuGroup != null) {
            screen.menuGroup.owner = screen;
        }
        root.attachView(screen.sprite);
        screen.updateScreen();
        screen.onEnter();
        // State 5 comes after onEnter, so update then waits for the enter transition to finish.
        screen.state = 5;
        root.invalidate();
    }

    private void afterLeave() {
        if (clearing) {
            // The screens below the top one are covered or released already; a covered game is
            // released now.
            for (BaseScreen s = screens.tail; s != null; s = s.parent) {
                if (s.state == 8) {
                    s.releaseResources();
                    s.state = 1;
                }
            }
            // The whole chain is emptied by hand; removeLast is used only for a single back.
            screens.head = null;
            screens.tail = null;
            screens.size = 0;
            clearing = false;
            if (languagePending) {
                // Applied only now, once every screen has been released.
                GameProgress.setLanguage(Game.getProgress().pendingLanguage);
                languagePending = false;
            }
        } else if (closing) {
            screens.removeLast();
            closing = false;
        }
        // A queued screen comes before resuming or reloading the one below.
        if (nextScreen != 0) {
            int id = nextScreen;
            nextScreen = 0;
            load(push(id));
            return;
        }
        BaseScreen top = screens.tail;
        if (top != null) {
            // A covered game is shown again as it was, with no reload.
            if (top.state == 8) {
                top.sprite.setVisible(true);
                TextResources.getDisplay().attachView(top.sprite);
                top.onResume();
                top.state = 6;
            } else {
                // A screen whose resources were released loads again from state 2.
                load(top);
            }
        }
    }
}
