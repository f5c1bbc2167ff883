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
public class SoundTest extends Midlet {

    @Test
    public void musicOffPlaysNothingAndMusicOnTakesSoundOne() throws Exception {
        mainMenu();
        Class<?> hub = game.loadClass("Game");
        Object navigator = hub.getMethod("getHomeMenu").invoke(null);
        Object sounds = hub.getMethod("getMainMenu").invoke(null);
        Object system = game.loadClass("TextResources").getMethod("getSoundSystem").invoke(null);
        Object track = get(((Object[]) get(system, "players"))[0], "control");

        dispatch(navigator, -71);
        assertFalse((Boolean) get(sounds, "musicOn"));
        sounds.getClass().getMethod("playSound", int.class).invoke(sounds, 1);
        assertNull("no sound while the music is off", get(track, "source"));

        dispatch(navigator, -71);
        assertTrue((Boolean) get(sounds, "musicOn"));
        sounds.getClass().getMethod("playSound", int.class).invoke(sounds, 1);
        Object clip = get(track, "clip");
        assertEquals("audio/x-wav", get(clip, "contentType"));
        assertSame(get(get(track, "source"), "stream"), clip);
        assertTrue((Boolean) get(system, "active"));

        Object vibration = get(sounds, "vibration");
        dispatch(navigator, -78);
        assertFalse((Boolean) get(vibration, "enabled"));
        dispatch(navigator, -78);
        assertTrue((Boolean) get(vibration, "enabled"));

        // The clip that could not play stops nothing: the main menu still moves.
        Object list = get(shown("ConfirmScreen"), "list");
        key(DOWN);
        assertEquals(1, get(list, "focusIndex"));
    }

    private static void dispatch(Object navigator, int command) throws Exception {
        navigator.getClass().getMethod("dispatchEvent", int.class).invoke(navigator, command);
    }
}
