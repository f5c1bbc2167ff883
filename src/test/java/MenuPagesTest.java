import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The pages behind the main menu, each opened from the main menu through the MIDlet's own start. */
public class MenuPagesTest extends Midlet {

    @Test
    public void optionsSwitchIsSavedAndReadBackOnTheNextStart() throws Exception {
        mainMenu();
        Object page = open(3, "VideoOptionsScreen");
        assertEquals(Arrays.asList("Music", "Vibration", "Hints", "Language"), labels(page));
        assertEquals("On", shownValue(page, 4));
        key(LEFT_SOFT);
        assertEquals("Off", shownValue(page, 4));

        start(false);
        shown("ConfirmScreen");
        page = open(3, "VideoOptionsScreen");
        assertEquals("Off", shownValue(page, 4));
        assertEquals(false, game.loadClass("GameProgress").getMethod("isMusicOn").invoke(null));
        key(RIGHT_SOFT);
        shown("ConfirmScreen");
    }

    /** The text of the entry in focus of the on/off list i of the options page. */
    private static String shownValue(Object page, int i) throws Exception {
        Object list = value(page, i);
        Object item = list.getClass().getMethod("getItem2", int.class).invoke(list, get(list, "focusIndex"));
        return text(get(item, "firstChild"));
    }
}
