import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A pass-and-play game of two through the MIDlet's own start: a right answer on the
 * headquarters of the question's category wins that category's wedge.
 */
public class PassAndPlayTest {

    private static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, KEY_1 = 49;

    @Test
    public void aRightAnswerOnAHeadquartersWinsItsWedge() throws Exception {
        StartTest.startToMainMenu();
        StartTest.key(DOWN);
        StartTest.key(LEFT_SOFT);
        StartTest.shown("ItemLayoutPanel");
        Object match = StartTest.startGame(2);
        assertEquals(2, StartTest.call(match, "getCount"));
        Object player = StartTest.call(match, "getActiveUnit");
        assertEquals("both players are human", 3, StartTest.call(player, "getValue"));

        // roll and move until the question card is shown
        Object question = StartTest.call(match, "getEffects");
        for (int i = 0; i < 20 && (Integer) StartTest.get(question, "limit") == 6; i++) {
            StartTest.key(FIRE);
        }
        int category = (Integer) StartTest.get(question, "limit");
        assertTrue(category < 6);
        // the player stands on the headquarters of the question's category
        player.getClass().getField("savedKind").set(player, (short) (31 + 7 * category));
        Thread.sleep(1500);
        StartTest.key(KEY_1 + (Integer) StartTest.get(question, "cursor"));
        for (int i = 0; i < 40 && !(Boolean) player.getClass().getMethod("isFlagSet", int.class).invoke(player, category); i++) {
            StartTest.key(FIRE);
        }
        assertTrue("the wedge is won", (Boolean) player.getClass().getMethod("isFlagSet", int.class).invoke(player, category));
        assertEquals(5, StartTest.get(player, "count"));
    }
}
