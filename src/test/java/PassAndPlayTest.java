import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A pass-and-play game of two through the MIDlet's own start: a right answer on the
 * headquarters of the question's category wins that category's wedge.
 */
public class PassAndPlayTest extends Midlet {

    /**
     * KEY_1 is device code 49, the '1' key.
     */
    private static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, KEY_1 = 49;

    @Test
    public void aRightAnswerOnAHeadquartersWinsItsWedge() throws Exception {
        mainMenu();
        // Entry 1 of the main menu, the pass-and-play setup page.
        key(DOWN);
        key(LEFT_SOFT);
        shown("ItemLayoutPanel");
        Object match = startGame(2);
        assertEquals(2, call(match, "getCount"));
        Object player = call(match, "getActivePlayer");
        assertEquals("both players are human", 3, call(player, "getType"));

        // roll and move until the question card is shown
        Object question = call(match, "getQuestion");
        // Category 6 is taken as no card shown yet; at most 20 presses.
        for (int i = 0; i < 20 && (Integer) get(question, "category") == 6; i++) {
            key(FIRE);
        }
        int category = (Integer) get(question, "category");
        assertTrue(category < 6);
        // the player stands on the headquarters of the question's category
        player.getClass().getField("square").set(player, (short) (31 + 7 * category));
        Thread.sleep(1500);
        // rightAnswer counts from 0, so answer 0 is key 1.
        key(KEY_1 + (Integer) get(question, "rightAnswer"));
        for (int i = 0; i < 40 && !(Boolean) player.getClass().getMethod("hasWedge", int.class).invoke(player, category); i++) {
            key(FIRE);
        }
        assertTrue("the wedge is won", (Boolean) player.getClass().getMethod("hasWedge", int.class).invoke(player, category));
        assertEquals(5, get(player, "count"));

        // the code that ends the game (0 7 8 9, then 5 4 5 5): the results panel names the winner,
        // and the end menu's Main menu goes back to the main menu
        for (int digit : new int[] { 0, 7, 8, 9, 5, 4, 5, 5 }) {
            // Digit keys are device codes 48 to 57.
            key(48 + digit);
        }
        // getActive counts from 0, the shown player number from 1.
        assertEquals("Player " + ((Integer) call(match, "getActive") + 1) + " wins!", resultsTitle());
        key(RIGHT_SOFT);
        shown("ConfirmScreen");
    }
}
