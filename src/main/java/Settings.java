/**
 * The navigator's screen table: every screen id with its page class, its layout resource and the
 * menu command that opens it. A screen's layout key packs its slot as (slot << 13) | slot.
 */
public final class Settings {
    /** Screen ids, in table order. */
    public int[] ids = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 16, 17 };
    /** Layout slot of each screen. */
    public int[] layouts = { 2, 4, 5, 7, 9, 10, 11, 6, 13, 12, 23, 3, 26 };
    /** The menu command that opens each screen; 0 where no menu item does. */
    public int[] commands = { 0, -18, -20, -30, -25, -37, -26, 0, -42, -38, -28, -36, 0 };

    /**
     * ids, layouts and commands are parallel: index i of each describes one screen. All three must
     * keep the same length and order.
     */
    public final int indexOf(int screenId) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == screenId) {
                return i;
            }
        }
        // An id not in the table gives -1, and create then returns null.
        return -1;
    }

    /** The screen that a menu command opens, or -1. */
    public final int screenFor(int command) {
        for (int i = 0; i < commands.length; i++) {
            // Command 0 means no menu item, so it never finds a screen, even though several
            // entries hold 0.
            if (command != 0 && commands[i] == command) {
                return ids[i];
            }
        }
        return -1;
    }

    /** Builds the page of a screen id (a new object each time it is opened). */
    public final BaseScreen create(int screenId) {
        int i = indexOf(screenId);
        if (i < 0) {
            return null;
        }
        // << binds tighter than |, so slot 2 gives 2 << 13 | 2 = 16386.
        int key = layouts[i] << 13 | layouts[i];
        switch (screenId) {
            case 1:
                return new ConfirmScreen(screenId, key);
            case 2:
                return new AudioOptionsScreen(screenId, key);
            case 3:
                return new ItemLayoutPanel(screenId, key);
            case 4:
                return new GameplayScreen(screenId, key);
            case 5:
                return new VideoOptionsScreen(screenId, key);
            case 6:
                return new StatusScreen(screenId, key);
            case 7:
                return new InfoPanel(screenId, key);
            case 8:
            // Screens 8 and 15 share a page class but have their own layouts (slots 6 and 23).
            case 15:
                return new LevelSelectScreen(screenId, key);
            case 9:
                return new MenuScreen3(screenId, key);
            case 10:
                // Quit: yes exits, no goes back; title text 22.
                return new ActionScreen(screenId, key, -39, -94, 22);
            case 16:
                return new StatusIcon(screenId, key);
            default:
                // This case is reached for the table's remaining id, 17.
                return new GameScene(screenId, key);
        }
    }
}
