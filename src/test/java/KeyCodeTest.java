/*
 * Checks that the cheat-code handler turns typed keys into commands on the current screen. setUp
 * starts the host, makes a recording Screen the only entry of the screen chain, gives the handler
 * the four opening keys and registers three codes with 0, 2 and 1 argument digits. Each test types
 * keys through handleKey and compares the recorded commands and the input-events setting.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Key codes: after the opening keys 17 24 25 26, a code's keys and its argument digits (keys 17..26
 * = 0..9) send the code's command to the current screen.
 */
public class KeyCodeTest {

    /**
     * Made again by setUp for each test, so commands start empty.
     */
    private Screen screen;

    /** The current screen; it notes the commands it gets. */
    static final class Screen extends BaseScreen {
        final StringBuffer commands = new StringBuffer();

        Screen() {
            super(0, 0);
        }

        public void onCommand(int id, int value) {
            // Each command is noted as "id=value " so a test can compare every command sent, in
            // order, with one string.
            commands.append(id).append('=').append(value).append(' ');
        }
    }

    /**
     * Puts the code's id, its keys and its count of argument digits into a Slot and registers it
     * with the game's patterns, where the handler can match it.
     */
    private static void register(int id, int[] keys, int digits) {
        Slot slot = new Slot(4);
        slot.copyMoves(id, keys, keys.length, digits);
        TextResources.registerSlot(slot, Game.getPatterns());
    }

    @Before
    public void setUp() {
        Host.start();
        GameSetup setup = Host.setup();
        screen = new Screen();
        setup.screens = new LinkedChain();
        setup.screens.append(screen);
        setup.codeHandler = new CheatCodeHandler();
        setup.codeHandler.setSequence(new int[] { 17, 24, 25, 26 }, 4);
        setup.animations = ActionRouter.newPatterns();
        register(19, new int[] { 22, 21, 22, 22 }, 0);
        // Code 25 takes two digits after its keys 18 19, and code 26 takes one after 18 20; both
        // start with 18.
        register(25, new int[] { 18, 19 }, 2);
        register(26, new int[] { 18, 20 }, 1);
    }

    private void type(int[] keys) {
        for (int k = 0; k < keys.length; k++) {
            screen.handleKey(null, -120, keys[k]);
            screen.handleKey(null, -121, keys[k]);
        }
    }

    private static final int[] OPEN = { 17, 24, 25, 26 };

    @Test
    public void aCodeAndItsDigitsSendItsCommand() {
        type(OPEN);
        assertEquals(0, Game.getInputEvents().setting);
        type(new int[] { 22, 21, 22, 22 });
        type(OPEN);
        // Keys 17+4 and 17+2 are the digits 4 and 2, read first digit highest, so code 25 is sent
        // with 42.
        type(new int[] { 18, 19, 17 + 4, 17 + 2 });
        type(OPEN);
        type(new int[] { 18, 20, 17 + 9 });
        // Code 19 has no digits, so its value is 0.
        assertEquals("19=0 25=42 26=9 ", screen.commands.toString());
        assertEquals(1, Game.getInputEvents().setting);
    }

    @Test
    public void withoutTheOpeningKeysOrAfterAWrongKeyOrAPauseNothingIsSent() {
        type(new int[] { 22, 21, 22, 22 });
        // 17 24 26 misses key 25, so no opening is complete and the code typed next is ignored.
        type(new int[] { 17, 24, 26 });
        type(new int[] { 22, 21, 22, 22 });
        type(OPEN);
        // After 18, key 23 fits neither 19 (code 25) nor 20 (code 26), so the entry is dropped.
        type(new int[] { 18, 23 });
        type(new int[] { 22, 21, 22, 22 });
        type(OPEN);
        // A clock event of 3000 stands for the pause: it ends the open entry before the code is
        // typed.
        ActionRouter.clock().onEvent(0, 3000);
        type(new int[] { 22, 21, 22, 22 });
        assertEquals("", screen.commands.toString());
        assertEquals(1, Game.getInputEvents().setting);
    }
}
