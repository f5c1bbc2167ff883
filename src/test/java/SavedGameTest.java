import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * A game against the computer kept through the MIDlet's own start (the helpers of StartTest): the
 * in-game menu covers the game and resumes it, an interruption pauses it, and after a restart the
 * single-player page continues it.
 */
public class SavedGameTest {

    static final int FIRE = -5, RIGHT_SOFT = -7;

    @Test
    public void theInGameMenuResumesTheCoveredGame() throws Exception {
        Object match = newGame();
        Object scene = StartTest.shown("GameScene");
        Object machine = StartTest.get(scene, "controller");

        StartTest.key(RIGHT_SOFT);
        Object menu = StartTest.shown("StatusIcon");
        assertEquals(Arrays.asList("Resume", "Options", "Main menu"), StartTest.labels(menu));
        assertSame(scene, StartTest.get(menu, "parent"));
        assertEquals(8, StartTest.get(scene, "flags"));

        StartTest.key(StartTest.LEFT_SOFT);
        assertSame(scene, StartTest.shown("GameScene"));
        assertSame(match, StartTest.match());
        assertSame(machine, StartTest.get(scene, "controller"));

        // An interruption stops the game's clock; on the return it goes on from where it stood.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(500);
        int paused = time();
        Thread.sleep(2000);
        assertEquals(paused, time());
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(1000);
        assertTrue(time() > paused && time() < paused + 1900);
        assertSame(scene, StartTest.shown("GameScene"));
        assertSame(match, StartTest.match());
    }

    @Test
    public void aGameContinuesAfterARestart() throws Exception {
        Object match = newGame();
        // the human rolls, moves and answers until the computer's turn
        for (int i = 0; i < 30 && (Integer) StartTest.call(match, "getActive") == 0; i++) {
            StartTest.key(FIRE);
        }

        // File > Close MIDlet: the MIDlet pauses (the game stands still) and is destroyed.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(500);
        String played = state(match);
        restart();
        StartTest.shown("ConfirmScreen");
        StartTest.key(StartTest.LEFT_SOFT);
        Object page = StartTest.shown("AudioOptionsScreen");
        assertArrayEquals(new Object[] { "Resume game", "Wedges to win", "Level", "Start" },
                StartTest.labels(page).toArray());
        StartTest.key(StartTest.LEFT_SOFT);
        StartTest.shown("GameScene");
        assertNotSame(match, StartTest.match());
        assertEquals(played, state(StartTest.match()));
    }

    /** A new game against the computer from the single-player page, on the MIDlet's first start or a restart. */
    static Object newGame() throws Exception {
        if (StartTest.game == null) {
            StartTest.startToMainMenu();
        } else {
            restart();
            StartTest.shown("ConfirmScreen");
        }
        StartTest.key(StartTest.LEFT_SOFT);
        StartTest.shown("AudioOptionsScreen");
        return StartTest.startGame(3);
    }

    /** The MIDlet is closed (it saves) and started again. */
    static void restart() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        while (MIDletBridge.getMIDletAccess().getDisplayAccess() == null) {
            Thread.sleep(100);
        }
        StartTest.game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Whose turn it is, and each player's square and wedges. */
    static String state(Object match) throws Exception {
        StringBuilder s = new StringBuilder("turn " + StartTest.call(match, "getActive"));
        for (int i = 0; i < (Integer) StartTest.call(match, "getCount"); i++) {
            Object player = match.getClass().getMethod("getUnit", int.class).invoke(match, i);
            s.append(", square ").append(StartTest.call(player, "getSavedKind")).append(" wedges");
            for (boolean wedge : (boolean[]) StartTest.get(player, "flags")) {
                s.append(wedge ? '1' : '0');
            }
        }
        return s.toString();
    }

    static int time() throws Exception {
        return (Integer) StartTest.game.loadClass("TextResources").getMethod("time").invoke(null);
    }
}
