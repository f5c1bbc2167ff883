import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The music and vibration switches through the MIDlet's own start: the commands -71 and -78 that
 * the Options page leaves to the navigator, and sound 1, which the page plays when music turns on
 * (VideoOptionsScreen.isKeyAllowed). The build machine has no sound device, so the clip's player
 * cannot be made; the sound system still takes the clip and the game goes on.
 */
public class SoundTest {

    @Test
    public void musicOffPlaysNothingAndMusicOnTakesSoundOne() throws Exception {
        StartTest.start();
        StartTest.shown("LevelSelectScreen");
        StartTest.key(StartTest.DOWN);
        StartTest.key(StartTest.LEFT_SOFT);
        StartTest.shown("ConfirmScreen");
        Class<?> game = StartTest.game.loadClass("Game");
        Object navigator = game.getMethod("getHomeMenu").invoke(null);
        Object sounds = game.getMethod("getMainMenu").invoke(null);
        Object system = StartTest.game.loadClass("TextResources").getMethod("getSoundSystem").invoke(null);
        Object track = StartTest.get(((Object[]) StartTest.get(system, "players"))[0], "control");

        dispatch(navigator, -71);
        assertFalse((Boolean) StartTest.get(sounds, "musicOn"));
        sounds.getClass().getMethod("playSound", int.class).invoke(sounds, 1);
        assertNull("no sound while the music is off", StartTest.get(track, "source"));

        dispatch(navigator, -71);
        assertTrue((Boolean) StartTest.get(sounds, "musicOn"));
        sounds.getClass().getMethod("playSound", int.class).invoke(sounds, 1);
        Object clip = StartTest.get(track, "clip");
        assertEquals("audio/x-wav", StartTest.get(clip, "contentType"));
        assertSame(StartTest.get(StartTest.get(track, "source"), "stream"), clip);
        assertTrue((Boolean) StartTest.get(system, "active"));

        Object vibration = StartTest.get(sounds, "vibration");
        dispatch(navigator, -78);
        assertFalse((Boolean) StartTest.get(vibration, "enabled"));
        dispatch(navigator, -78);
        assertTrue((Boolean) StartTest.get(vibration, "enabled"));

        // The clip that could not play stops nothing: the main menu still moves.
        Object list = StartTest.get(StartTest.shown("ConfirmScreen"), "list");
        StartTest.key(StartTest.DOWN);
        assertEquals(1, StartTest.get(list, "focusIndex"));
    }

    private static void dispatch(Object navigator, int command) throws Exception {
        navigator.getClass().getMethod("dispatchEvent", int.class).invoke(navigator, command);
    }
}
