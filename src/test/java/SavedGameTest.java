import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * A game against the computer kept through the MIDlet's own start (the helpers of Midlet): the
 * in-game menu covers the game and resumes it, an interruption pauses it, and after a restart the
 * single-player page continues it.
 */
public class SavedGameTest extends Midlet {

    static final int FIRE = -5, RIGHT_SOFT = -7;

    @Test
    public void theInGameMenuResumesTheCoveredGame() throws Exception {
        Object match = newGame();
        Object scene = shown("GameScene");
        Object machine = get(scene, "controller");

        key(RIGHT_SOFT);
        Object menu = shown("StatusIcon");
        assertEquals(Arrays.asList("Resume", "Options", "Main menu"), labels(menu));
        // The menu hangs on the covered scene, which stays in the chain; its state is then 8.
        assertSame(scene, get(menu, "parent"));
        assertEquals(8, get(scene, "state"));

        // a tap on an entry acts as Select on it: Options, Back, then Resume
        tap(250, 171);
        shown("VideoOptionsScreen");
        key(RIGHT_SOFT);
        assertSame(menu, shown("StatusIcon"));
        tap(250, 128);
        assertSame(scene, shown("GameScene"));
        // Resumed, not rebuilt: the same match and controller as before the menu.
        assertSame(match, match());
        assertSame(machine, get(scene, "controller"));

        // An interruption stops the game's clock; on the return it goes on from where it stood.
        MIDletBridge.getMIDletAccess().pauseApp();
        // Half a second for the pause to take hold before the clock is read.
        Thread.sleep(500);
        int paused = time();
        Thread.sleep(2000);
        assertEquals(paused, time());
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(1000);
        // The paused two seconds do not count: after one second of play the clock is ahead, but by
        // less than 1900.
        assertTrue(time() > paused && time() < paused + 1900);
        assertSame(scene, shown("GameScene"));
        assertSame(match, match());
    }

    @Test
    public void aGameContinuesAfterARestart() throws Exception {
        Object match = newGame();
        // the human rolls, moves and answers until the computer's turn
        for (int i = 0; i < 30 && (Integer) call(match, "getActive") == 0; i++) {
            key(FIRE);
        }

        // File > Close MIDlet: the MIDlet pauses (the game stands still) and is destroyed.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(500);
        // Taken while paused, so the game cannot move on before the restart.
        String played = state(match);
        restart();
        shown("ConfirmScreen");
        key(LEFT_SOFT);
        Object page = shown("AudioOptionsScreen");
        // With a saved game the page leads with Resume game, which holds the focus.
        assertArrayEquals(new Object[] { "Resume game", "Wedges to win", "Level", "Start" },
                labels(page).toArray());
        key(LEFT_SOFT);
        shown("GameScene");
        // A new match object, rebuilt from the record with the same turn, squares and wedges.
        assertNotSame(match, match());
        assertEquals(played, state(match()));
    }

    @Test
    public void aChoiceNotYetTakenComesBackOnItsCardAndATapAnswers() throws Exception {
        newGame();
        for (int i = 0; i < 30 && !card(true); i++) {
            key(FIRE);
        }
        // A new card marks no answer; Down chooses the first, whose text is drawn on its box.
        Object hud = hud();
        Object marker = game.loadClass("ActionRouter").getMethod("imageAt", game.loadClass("SaveReader"), int.class)
                .invoke(null, get(hud, "resources"), 81);
        // No parent: the marker is not on the card, so no answer is marked.
        assertNull(get(marker, "parent"));
        key(DOWN);
        // More than 20 light pixels in the first answer's box: its text is drawn.
        assertTrue(lightPixels(28, 296, 304, 76) > 20);

        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(500);
        restart();
        shown("ConfirmScreen");
        key(LEFT_SOFT);
        shown("AudioOptionsScreen");
        key(LEFT_SOFT);
        shown("GameScene");
        assertTrue(card(true));
        // The choice made with Down before the restart comes back as answer 0.
        assertEquals(0, get(call(match(), "getQuestion"), "chosenAnswer"));
        // A tap on the chosen answer's box gives that answer and closes the card.
        tap(180, 334);
        assertFalse(card(false));
    }

    /** Waits up to five seconds for the question card to be open (or closed); tells whether it is open. */
    static boolean card(boolean open) throws Exception {
        Object hud = hud();
        for (int i = 0; i < 50; i++) {
            // the answers are hung on the card when a question is laid out
            boolean shown = get(((Object[]) get(hud, "slots"))[0], "parent") != null && (Boolean) call(hud, "isPopupOpen");
            if (shown == open) {
                return shown;
            }
            Thread.sleep(100);
        }
        // On time-out the opposite of the wanted state is given, so an assertion on it fails.
        return !open;
    }

    /** The game's question card (BoardScreen.hud). */
    static Object hud() throws Exception {
        return get(game.loadClass("TextResources").getMethod("getGameScreen").invoke(null), "hud");
    }

    /** A new game against the computer from the single-player page, on the MIDlet's first start or a restart. */
    static Object newGame() throws Exception {
        // The first start goes through a fresh main menu; later ones keep the saved record.
        if (game == null) {
            mainMenu();
        } else {
            restart();
            shown("ConfirmScreen");
        }
        key(LEFT_SOFT);
        shown("AudioOptionsScreen");
        return startGame(3);
    }

    /** The MIDlet is closed (it saves) and started again. */
    static void restart() throws Exception {
        // Not paused here; callers that need the game to stand still pause first.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        while (MIDletBridge.getMIDletAccess().getDisplayAccess() == null) {
            Thread.sleep(100);
        }
        // Each start loads the game anew, so the class loader is taken again.
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Whose turn it is, and each player's square and wedges. */
    static String state(Object match) throws Exception {
        StringBuilder s = new StringBuilder("turn " + call(match, "getActive"));
        for (int i = 0; i < (Integer) call(match, "getCount"); i++) {
            Object player = match.getClass().getMethod("getPlayer", int.class).invoke(match, i);
            s.append(", square ").append(call(player, "getSquare")).append(" wedges");
            // Wedges as 0s and 1s, so two states can be compared as text.
            for (boolean wedge : (boolean[]) get(player, "wedges")) {
                s.append(wedge ? '1' : '0');
            }
        }
        return s.toString();
    }

    static int time() throws Exception {
        return (Integer) game.loadClass("TextResources").getMethod("time").invoke(null);
    }
}
