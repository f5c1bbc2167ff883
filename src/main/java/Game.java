/**
 * Has the responsibility for rendering the Screen and relaying input events.
 */
public final class Game extends GameView2
{
    public int status;

    /**
     * Constructor.
     */
    public Game()
    {
        // Create the setup object.
        TextResources.gameSetup = new GameSetup();
        TextResources.gameSetup.initialize();

        // Record the license state and start.
        TextResources.gameSetup.paused = checkLicense();
        start();
    }

    /**
     * Handles a key event.
     *
     * @return true if the event was consumed
     */
    public final boolean handleEvent(Widget source, int event, int value)
    {
        if (event == -49)
        {
            refreshAll();
            return true;
        }

        else if ((event == -121) && (value == 6))
        {
            final BaseScreen screen = TextResources.toScreen(TextResources.gameSetup.screens);
            if ((hasPendingPopup()) || ((screen != null) && (screen.hasFlag(8))))
            {
                TextResources.reinitAll();
                return true;
            }
        }

        // What the root does not take goes to the screen on top, while it is built or shown.
        final BaseScreen top = getCurrentScreen();
        return top != null && (top.state == 6 || top.state == 2) && top.handleKey(source, event, value);
    }

    /**
     * Action to perform when application gains focus.
     */
    public final void onResume()
    {
        getHomeMenu().dispatchEvent(-85);
    }

    /**
     * Action to perform when application loses focus.
     */
    public final void onPause()
    {
        if (!getProfile().isDefault())
        {
            TextResources.gameSetup.saveStore.save();
            TextResources.gameSetup.saveStore.stop();
        }
    }

    /**
     * Action to perform when application leaves screen.
     */
    public final void onLeave()
    {
        // Set the license state.
        final Navigator menu = getHomeMenu();
        final SoundPlayer alertMenu = getMainMenu();
        alertMenu.clearItems();
        alertMenu.reload();
        final boolean oldState = TextResources.gameSetup.paused;
        final boolean newState = checkLicense();
        TextResources.gameSetup.paused = newState;
        if (oldState && newState)
        {
            menu.dispatchEvent(-64);
        }
        else if (oldState && !newState)
        {
            menu.dispatchEvent(-95);
        }
        else if (!oldState && newState)
        {
            menu.dispatchEvent(-96);
        }
        else
        {
            menu.dispatchEvent(-64);
        }
    }

    /**
     * Closes the pending popup, if it is ready.
     */
    public final void dismissDialog(int code, int state)
    {
        if (TextResources.isReady(TextResources.gameSetup.pendingDialog))
        {
            closePopup();
            TextResources.gameSetup.pendingDialog = null;
        }
    }

    /**
     * Refreshes the entire state of the application and returns to main menu.
     */
    public final void refreshAll()
    {
        refreshState();
        onPause();
        TextResources.reinitAll();
    }

    /**
     * Returns the game progress.
     */
    public static GameProgress getProgress()
    {
        return TextResources.gameSetup.progress;
    }

    /**
     * Rotates the current menu.
     */
    public static void rotateScene()
    {
        final GameSetup gameSetup = TextResources.gameSetup;
        gameSetup.hud = gameSetup.hud.rotate();
    }

    /**
     * Sets the pending scene.
     */
    public static void setGameScene(GameScene scene)
    {
        TextResources.gameSetup.pendingScene = scene;
    }

    /**
     * Returns the animation slots.
     */
    public static Slot[] getPatterns()
    {
        return TextResources.gameSetup.animations;
    }

    /**
     * Returns whether the license is valid.
     */
    public static boolean checkLicense()
    {
        return TextResources.getLicense().isValid((byte) 0);
    }

    /**
     * Returns the cheat code handler.
     */
    public static CheatCodeHandler getCheatCodeHandler()
    {
        return TextResources.gameSetup.codeHandler;
    }

    /**
     * Returns <code>true</code> if there is a pending popup to display.
     */
    private static boolean hasPendingPopup()
    {
        return (TextResources.gameSetup.pendingDialog != null);
    }

    /**
     * Returns the current player state.
     */
    public static PlayerState getProfile()
    {
        return TextResources.gameSetup.profile;
    }

    /**
     * Returns the tile renderer.
     */
    public static TileRenderer getTileRenderer()
    {
        return TextResources.gameSetup.tileRenderer;
    }

    /**
     * Returns the slot manager.
     */
    public static SlotManager getSlotManager()
    {
        return TextResources.gameSetup.slotManager;
    }

    /**
     * Returns the purchase state.
     */
    public static PurchaseState getSettings()
    {
        return TextResources.gameSetup.textStore;
    }

    /**
     * Frees the loaded content and stops the engine.
     */
    public static void stopGame()
    {
        TextResources.gameSetup.shutdown();
    }

    /**
     * Returns the HUD menu.
     */
    public static EventDispatcher getGameEvents()
    {
        return TextResources.gameSetup.gameEvents;
    }

    /**
     * Returns the current main menu.
     */
    public static SoundPlayer getMainMenu()
    {
        return TextResources.gameSetup.soundPlayer;
    }

    /**
     * Returns the value set.
     */
    public static ValueTable getLanguages()
    {
        return TextResources.gameSetup.languages;
    }

    /**
     * Returns the current alert menu.
     */
    public static EventDispatcher getSoftKeyEvents()
    {
        return TextResources.gameSetup.softKeyEvents;
    }

    /**
     * Returns the current home menu.
     */
    public static Navigator getHomeMenu()
    {
        return TextResources.gameSetup.navigator;
    }

    /**
     * Returns the current screen.
     */
    public static BaseScreen getCurrentScreen()
    {
        return TextResources.toScreen(TextResources.gameSetup.screens);
    }

    /**
     * Returns the pending scene, or null if none.
     */
    public static GameScene getGameScene()
    {
        return TextResources.gameSetup.pendingScene;
    }

    /**
     * Returns the save store.
     */
    public static SaveStore getSaveStore()
    {
        return TextResources.gameSetup.saveStore;
    }

    /**
     * Returns the current menu.
     */
    public static Cycle getCurrentMenu()
    {
        return TextResources.gameSetup.hud;
    }

    /**
     * Returns the game menu.
     */
    public static EventDispatcher getInputEvents()
    {
        return TextResources.gameSetup.inputEvents;
    }

    /**
     * Loads the saved data, binds the soft keys and opens the first screen.
     */
    public final void start()
    {
        TextResources.gameSetup.saveStore.load();
        new TableSetup();
        getHomeMenu().start();
    }

    /**
     * Closes the pending popup: the screen on top goes back.
     */
    public final void closePopup()
    {
        getHomeMenu().back();
    }

    /**
     * Drops the held keys and pointer presses and repaints everything.
     */
    public final void refreshState()
    {
        clearState();
        invalidate();
    }
}
