import static org.junit.Assert.assertEquals;

import java.util.Vector;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The hidden key codes typed with the digit keys through the MIDlet's own start: the unlock
 * sequence 0 7 8 9 opens the code entry, 8 6 5 unlocks every challenge level, and 8 7 8 4 with the
 * digit 2 sets the purchase mode, so that the main menu shows More games and its page opens with
 * the focused entry shown, and each link is reached and opened with the platform.
 */
public class HiddenCodeTest extends Midlet {

    @Test
    public void codesUnlockTheChallengeLevelsAndShowMoreGames() throws Exception {
        start(true);
        shown("LevelSelectScreen");
        // 0789 opens the code entry, and 865 unlocks the levels.
        type("0789865");
        // 0789 again, then 8784 followed by the digit 2 sets the purchase mode.
        type("078987842");
        Object profile = game.loadClass("Game").getMethod("getProfile").invoke(null);
        Object stats = profile.getClass().getMethod("getStats").invoke(profile);
        // metrics[2], the highest level reached, is 24 once every level is open.
        assertEquals("every challenge level unlocked", 24, ((int[]) get(stats, "metrics"))[2]);

        key(DOWN);
        key(LEFT_SOFT);
        List<String> menu = labels(shown("ConfirmScreen"));
        assertEquals("More games", menu.get(menu.size() - 1));
        key(UP);
        key(LEFT_SOFT);
        Object page = shown("MenuScreen3");
        assertEquals("the catalogue's entries", 3, get(get(page, "menuData"), "itemTotal"));
        Object list = get(page, "list");
        assertEquals(3, list.getClass().getMethod("getCount").invoke(list));
        assertEquals("the focused entry's texts from the start", "Placeholder Game One",
                text(get(value(page, 10), "firstChild")));

        // The second button and the second row of the links (the link with no label before it is
        // left out) are reached (Down, a tap) and pressed.
        List<String> urls = new Vector<>();
        // Each platform request shows a message; the URL is cut from its text at "http".
        Message.addListener((level, title, text, e) -> urls.add(text.substring(text.indexOf("http"))));
        key(DOWN);
        key(LEFT_SOFT);
        key(LEFT);
        tap(180, 196);
        // ctx is empty, and lng comes from the language in use.
        assertEquals(Arrays.asList("http://localhost/boardquiz/game1/info?ctx=&lng=en",
                "http://localhost/boardquiz/link2?ctx=&lng=en"), urls);
        key(RIGHT_SOFT);
        shown("ConfirmScreen");
    }
}
