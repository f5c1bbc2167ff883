import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The hidden key codes typed with the digit keys through the MIDlet's own start: the unlock
 * sequence 0 7 8 9 opens the code entry, 8 6 5 unlocks every challenge level, and 8 7 8 4 with the
 * digit 2 sets the purchase mode, so that the main menu shows More games and its page opens.
 */
public class HiddenCodeTest {

    private static final int UP = -1;

    @Test
    public void codesUnlockTheChallengeLevelsAndShowMoreGames() throws Exception {
        StartTest.start();
        StartTest.shown("LevelSelectScreen");
        type("0789865");
        type("078987842");
        Object profile = StartTest.game.loadClass("Game").getMethod("getCamera").invoke(null);
        Object stats = profile.getClass().getMethod("getStats").invoke(profile);
        assertEquals("every challenge level unlocked", 24, ((int[]) StartTest.get(stats, "metrics"))[2]);

        StartTest.key(StartTest.DOWN);
        StartTest.key(StartTest.LEFT_SOFT);
        List<String> menu = StartTest.labels(StartTest.shown("ConfirmScreen"));
        assertEquals("More games", menu.get(menu.size() - 1));
        StartTest.key(UP);
        StartTest.key(StartTest.LEFT_SOFT);
        Object page = StartTest.shown("MenuScreen3");
        assertEquals("the catalogue's entries", 3, StartTest.get(StartTest.get(page, "menuData"), "itemTotal"));
        Object list = StartTest.get(page, "list");
        assertEquals(3, list.getClass().getMethod("getCount").invoke(list));
    }

    /** Digit keys (device codes 48 to 57), faster than the code entry's 3 s time-out. */
    private static void type(String digits) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (char c : digits.toCharArray()) {
            display.keyPressed(c);
            Thread.sleep(100);
            display.keyReleased(c);
            Thread.sleep(200);
        }
    }
}
