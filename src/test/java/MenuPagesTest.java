/*
 * Runs the real MIDlet through Midlet's helpers and checks the pages reached from the main menu:
 * the options switches and language, statistics, about, quit, taps on tiles and rows, and a link's
 * query. Most tests begin with mainMenu, a fresh start that ends on ConfirmScreen as the main
 * menu, and end by going back and waiting for ConfirmScreen again. Page contents are read by
 * reflection through labels, value and text, and the private helpers assertBarOn, title and
 * shownValue build on them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The pages behind the main menu, each opened from the main menu through the MIDlet's own start. */
public class MenuPagesTest extends Midlet {

    @Test
    public void optionsSwitchIsSavedAndReadBackOnTheNextStart() throws Exception {
        mainMenu();
        // Entry 3 of the main menu is the options page, whose first list is the music switch.
        Object page = open(3, "VideoOptionsScreen");
        assertEquals(Arrays.asList("Music", "Vibration", "Hints", "Language"), labels(page));
        assertEquals("On", shownValue(page, 4));
        // LEFT_SOFT flips the focused switch; value 4 of the page is the music switch, as the
        // isMusicOn check after the restart shows.
        key(LEFT_SOFT);
        assertEquals("Off", shownValue(page, 4));

        // start(false) keeps the record store, so the Off saved before the restart must be read
        // back.
        start(false);
        shown("ConfirmScreen");
        page = open(3, "VideoOptionsScreen");
        assertEquals("Off", shownValue(page, 4));
        assertEquals(false, game.loadClass("GameProgress").getMethod("isMusicOn").invoke(null));
        key(RIGHT_SOFT);
        shown("ConfirmScreen");
    }

    @Test
    public void anotherLanguageFromOptionsIsAppliedAndSaved() throws Exception {
        assertEquals("Main menu", title(mainMenu()));
        open(3, "VideoOptionsScreen");
        // The language page is opened from entry 3 of the options page, not from the main menu.
        Object page = open(3, "LevelSelectScreen");
        assertEquals(15, get(page, "screenId"));
        // UP then LEFT_SOFT picks the entry above English, whose titles are German.
        key(UP);
        key(LEFT_SOFT);
        assertEquals("Hauptmenü", title(shown("ConfirmScreen")));
        // The restart keeps the record, so the language chosen must survive it.
        start(false);
        assertEquals("Hauptmenü", title(shown("ConfirmScreen")));
        assertEquals((short) 9, game.loadClass("GameProgress").getMethod("getLanguage").invoke(null));
        // English again: the page reads its English texts
        open(3, "VideoOptionsScreen");
        open(3, "LevelSelectScreen");
        // DOWN moves back to English; its titles must replace the German ones.
        key(DOWN);
        key(LEFT_SOFT);
        assertEquals("Main menu", title(shown("ConfirmScreen")));
    }

    @Test
    public void statisticsShowZerosOnAFreshProfile() throws Exception {
        mainMenu();
        Object page = open(4, "StatusScreen");
        assertEquals("Overall: 0%", text(value(page, 9)));
        assertEquals("0%", text(value(page, 23)));
        assertEquals("0", text(value(page, 41)));
        assertEquals("0 0 0 0 1", text(value(page, 54)) + " " + text(value(page, 55)) + " " + text(value(page, 56))
                + " " + text(value(page, 57)) + " " + text(value(page, 58)));
        // RIGHT moves the page's list focus from row 0 to row 1.
        key(RIGHT);
        assertEquals(1, get(get(page, "list"), "focusIndex"));
        key(RIGHT_SOFT);
        shown("ConfirmScreen");
    }

    @Test
    public void aboutPageShowsTheVersionOfTheDescriptor() throws Exception {
        mainMenu();
        Object page = open(5, "InfoPanel");
        // Five RIGHT presses move the focus to row 5, where value 16 of the page holds the about
        // list.
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
        }
        assertEquals(5, get(get(page, "list"), "focusIndex"));
        Object about = value(page, 16);
        String text = text(about.getClass().getMethod("getItem", int.class).invoke(about, 0));
        // The text is passed as the message so a failure shows what was found.
        assertTrue(text, text.startsWith("Board Quiz\nVersion\n1.0.0\n"));
        key(RIGHT_SOFT);
        shown("ConfirmScreen");
    }

    @Test
    public void noOnTheQuitPageReturnsToTheMainMenu() throws Exception {
        mainMenu();
        // RIGHT_SOFT on the main menu opens the quit page; RIGHT then moves the focus from Yes to
        // No.
        key(RIGHT_SOFT);
        Object page = shown("ActionScreen");
        assertEquals(Arrays.asList("Yes", "No"), labels(page));
        key(RIGHT);
        key(LEFT_SOFT);
        shown("ConfirmScreen");
    }

    @Test
    public void aTapOnAMainMenuTileOpensItsPage() throws Exception {
        mainMenu();
        Thread.sleep(1000);
        // The point (250, 317) lies on the tile of entry 4, the statistics page.
        tap(250, 317);
        shown("StatusScreen");
    }

    @Test
    public void theHighlightBarFollowsTheFocusAndATapOnASetupPage() throws Exception {
        mainMenu();
        Object page = open(0, "AudioOptionsScreen");
        key(DOWN);
        assertBarOn(page, 1);
        // The tap at (180, 120) lands on row 0: it moves the focus there, and the bar follows.
        tap(180, 120);
        assertEquals(0, get(get(page, "list"), "focusIndex"));
        assertBarOn(page, 0);
        key(RIGHT_SOFT);
        shown("ConfirmScreen");
    }

    @Test
    public void aMoreGamesLinkCarriesItsQueryOnceAfterItsEntryIsShownAgain() throws Exception {
        start(true);
        shown("LevelSelectScreen");
        type("078987842");
        key(DOWN);
        key(LEFT_SOFT);
        shown("ConfirmScreen");
        key(UP);
        key(LEFT_SOFT);
        // From the language page, ConfirmScreen and then UP with LEFT_SOFT reach MenuScreen3.
        shown("MenuScreen3");
        List<String> urls = new Vector<>();
        // Every message the emulator shows adds its text from "http" on, so urls holds each link
        // opened.
        Message.addListener((level, title, text, e) -> urls.add(text.substring(text.indexOf("http"))));
        key(RIGHT);
        key(LEFT);
        key(LEFT_SOFT);
        // Exactly one link is expected, with the query once.
        assertEquals(Arrays.asList("http://localhost/boardquiz/game1?ctx=&lng=en"), urls);
    }

    /** The page's highlight bar stands on row i of its list. */
    private static void assertBarOn(Object page, int i) throws Exception {
        // The bar stands on row i when its view has the same parent and the same y as that row.
        Object list = get(page, "list");
        Object row = list.getClass().getMethod("getSelectable", int.class).invoke(list, i);
        Object bar = get(get(page, "holder"), "view");
        assertEquals(get(row, "parent"), get(bar, "parent"));
        assertEquals(get(row, "y"), get(bar, "y"));
    }

    /** The text of the page's title: the first label on its root. */
    private static String title(Object page) throws Exception {
        // Walks the children of value 0 until the first Slider; the page must have a Slider there,
        // or the walk reaches null.
        Object w = get(value(page, 0), "firstChild");
        while (!w.getClass().getName().equals("Slider")) {
            w = get(w, "nextSibling");
        }
        return text(w);
    }

    /** The text of the entry in focus of the on/off list i of the options page. */
    private static String shownValue(Object page, int i) throws Exception {
        Object list = value(page, i);
        // Picks the entry at the list's focusIndex and reads its first child's text.
        Object item = list.getClass().getMethod("getSelectable", int.class).invoke(list, get(list, "focusIndex"));
        return text(get(item, "firstChild"));
    }
}
