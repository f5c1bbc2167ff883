import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A single-player game through the MIDlet's own start: the setup page starts a game against the
 * computer, and once the human's turn is over the computer plays its turn by itself.
 */
public class SinglePlayerTest extends Midlet {

    /**
     * Key codes as the device sends them for the select key and the left soft key.
     */
    private static final int FIRE = -5, LEFT_SOFT = -6;

    @Test
    public void theComputerPlaysItsTurnByItself() throws Exception {
        mainMenu();
        key(LEFT_SOFT);
        shown("AudioOptionsScreen");
        // The match object is read through reflection, so its methods are called by name.
        Object match = startGame(3);
        assertEquals(2, call(match, "getCount"));
        // Player 1 is the computer: the turn passes from player 0 to player 1 and back.
        Object cpu = match.getClass().getMethod("getPlayer", int.class).invoke(match, 1);
        // the computer at the level chosen on the page (Medium)
        assertEquals(1, call(cpu, "getType"));

        // the human rolls, moves and answers with the select key until the turn passes
        for (int i = 0; i < 30 && (Integer) call(match, "getActive") == 0; i++) {
            // The cap of 30 presses makes a turn that never passes fail the assertion below
            // instead of looping forever.
            key(FIRE);
        }
        assertEquals(1, call(match, "getActive"));
        // no key from here on: the computer's turn ends by itself (its piece may end it back on the hub)
        boolean moved = false;
        // This waits at most 120 times 500 ms, a minute, for the computer to finish its turn.
        for (int i = 0; i < 120 && (Integer) call(match, "getActive") == 1; i++) {
            Thread.sleep(500);
            // Sampled every half second, because the piece may be back on square 0 by the time the
            // turn ends.
            moved |= (Short) call(cpu, "getSquare") != 0;
        }
        assertEquals(0, call(match, "getActive"));
        assertTrue("the computer left the hub", moved);

        // left through the in-game menu, the next game builds its own player tabs: in pass and
        // play the second tab is the second player's, not the computer's of the game before
        key(RIGHT_SOFT);
        shown("StatusIcon");
        key(DOWN);
        key(DOWN);
        key(LEFT_SOFT);
        shown("ConfirmScreen");
        key(DOWN);
        key(LEFT_SOFT);
        shown("ItemLayoutPanel");
        startGame(2);
        Object tabs = game.loadClass("TextResources").getMethod("openResource", int.class).invoke(null, 204825);
        assertEquals("P2", text(tabs.getClass().getMethod("getValueAt", int.class).invoke(tabs, 51)));
    }
}
