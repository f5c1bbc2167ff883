import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * A game kept through the MIDlet's own start (the helpers of StartTest): the in-game menu covers the
 * game and resumes it, and an interruption of the MIDlet pauses it.
 */
public class SavedGameTest {

    static final int RIGHT_SOFT = -7;

    @Test
    public void theInGameMenuResumesTheCoveredGame() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--resizableDevice", "360", "610", StartTest.suiteJar().getPath() });
        StartTest.game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        StartTest.shown("LevelSelectScreen");
        StartTest.key(StartTest.DOWN);
        StartTest.key(StartTest.LEFT_SOFT);
        StartTest.shown("ConfirmScreen");
        StartTest.key(StartTest.LEFT_SOFT);
        StartTest.shown("AudioOptionsScreen");
        for (int i = 0; i < 3; i++) {
            StartTest.key(StartTest.DOWN);
        }
        StartTest.key(StartTest.LEFT_SOFT);
        Object scene = StartTest.shown("GameScene");
        Object match = match();
        Object machine = StartTest.get(scene, "controller");

        StartTest.key(RIGHT_SOFT);
        Object menu = StartTest.shown("StatusIcon");
        assertEquals(Arrays.asList("Resume", "Options", "Main menu"), StartTest.labels(menu));
        assertSame(scene, StartTest.get(menu, "parent"));
        assertEquals(8, StartTest.get(scene, "flags"));

        StartTest.key(StartTest.LEFT_SOFT);
        assertSame(scene, StartTest.shown("GameScene"));
        assertSame(match, match());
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
        assertSame(match, match());
    }

    static int time() throws Exception {
        return (Integer) StartTest.game.loadClass("TextResources").getMethod("time").invoke(null);
    }

    static Object match() throws Exception {
        return StartTest.game.loadClass("TextResources").getField("lastMatch").get(null);
    }
}
