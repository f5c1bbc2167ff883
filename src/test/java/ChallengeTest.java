import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Challenge mode through the MIDlet's own start: the first level played to its end, its record
 * saved in the profile and the next level listed, also after a restart.
 */
public class ChallengeTest extends Midlet {

    /**
     * MIDP key codes: FIRE for the fire game key, 49 for the digit key 1.
     */
    static final int FIRE = -5, KEY_1 = 49;

    @Test
    public void theFirstLevelPlayedToItsEndIsRecordedAndOpensTheNext() throws Exception {
        mainMenu();
        Object page = open(2, "GameplayScreen");
        assertEquals(Arrays.asList("Level 1"), labels(page));
        // a tap on the level's row plays it
        tap(180, 158);
        Object scene = shown("GameScene");
        Object match = game.loadClass("TextResources").getField("lastMatch").get(null);
        Object question = get(match, "question");
        // The timed questions answered with the digit keys, the first one wrong, the others right.
        int asked = 0;
        // At most 60 steps, so a level that never ends fails the test instead of hanging it.
        for (int i = 0; i < 60 && !(Boolean) get(match, "done"); i++) {
            // State 8 waits for an answer; keys 1..3 choose answers 0..2, and (right + 1) % 3 is
            // always wrong.
            if ((Integer) get(get(scene, "controller"), "currentState") == 8) {
                int right = (Integer) get(question, "rightAnswer");
                key(KEY_1 + (asked++ == 0 ? (right + 1) % 3 : right));
            } else {
                key(FIRE);
            }
        }
        Object records = get(game.loadClass("Game").getMethod("getProfile").invoke(null), "stats");
        // The record is the number of questions answered, the wrong one included.
        assertEquals("the level's record", asked, ((int[]) get(records, "tallies"))[0]);
        assertTrue("a medal", asked <= 9);
        assertEquals("the highest level reached", 0, ((int[]) get(records, "metrics"))[2]);
        assertEquals("the results panel", "New record!", resultsTitle());

        key(RIGHT_SOFT);
        shown("ConfirmScreen");
        // The level list must still show the record after the restart.
        start(false);
        shown("ConfirmScreen");
        page = open(2, "GameplayScreen");
        assertEquals(Arrays.asList("Level 1", "Level 2"), labels(page));
        // The focus lands on the newly opened level.
        assertEquals(1, get(get(page, "list"), "focusIndex"));
        key(LEFT);
        assertTrue(text(value(page, 11)).startsWith("Best " + asked + " questions."));
    }
}
