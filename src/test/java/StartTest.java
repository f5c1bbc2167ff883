import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The start through the MIDlet's own code (Midlet): the device keys take it from the first screen
 * to the main menu and into one of its pages.
 */
public class StartTest extends Midlet {

    @Test
    public void startShowsTheLanguageScreenThenTheMainMenu() throws Exception {
        // The start sees an empty store here: there are no saved options, so the language screen
        // comes first.
        start(true);

        // First start, no saved options, Force-Locale "menu": the language screen.
        Object top = shown("LevelSelectScreen");
        assertEquals(8, get(top, "screenId"));
        assertEquals(Arrays.asList("Deutsch", "English", "Español", "Français", "Italiano"), labels(top));
        // This only checks that more than 100 pixels are bright, not what exactly is drawn.
        assertTrue("the title is drawn in the font", brightPixels() > 100);

        // Down then Select picks the second entry, English, which is language 11 as in
        // TextRulesTest.
        key(DOWN);
        key(LEFT_SOFT);
        top = shown("ConfirmScreen");
        assertEquals((short) 11, game.loadClass("GameProgress").getMethod("getLanguage").invoke(null));
        // More games is left out: no More Games mode is set.
        assertEquals(Arrays.asList("Single player", "Pass and play", "Challenge", "Options", "Statistics", "Help"),
                labels(top));
        Object list = get(top, "list");
        // The menu opens with the focus on its first entry.
        assertEquals(0, get(list, "focusIndex"));
        key(DOWN);
        assertEquals(1, get(list, "focusIndex"));
        assertTrue("the menu is drawn", brightPixels() > 100);

        // Pass and play opens its page. Its layout entry comes with its own issue: until then the
        // page stops in BaseScreen.attachSprite on the empty entry (the trace in the output).
        key(LEFT_SOFT);
        waitFor("ItemLayoutPanel", 2);
    }
}
