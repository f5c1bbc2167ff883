import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The music switched off and on with Select on the Options page's Music row, through the MIDlet's
 * own start: off takes no sound, on plays sound 1 (VideoOptionsScreen.isKeyAllowed). The build
 * machine has no sound device, so the clip's player cannot be made; the sound system still takes
 * the clip and the game goes on.
 */
public class SoundTest extends Midlet {

    @Test
    public void musicOffTakesNoSoundAndMusicOnTakesSoundOne() throws Exception {
        mainMenu();
        open(3, "VideoOptionsScreen");
        Object sounds = game.loadClass("Game").getMethod("getMainMenu").invoke(null);
        Object system = game.loadClass("TextResources").getMethod("getSoundSystem").invoke(null);
        // The first player of the sound system, whose control shows what it was last given.
        Object track = get(((Object[]) get(system, "players"))[0], "control");

        // The music starts on, so the first Select turns it off and the second turns it on again.
        key(LEFT_SOFT);
        assertFalse((Boolean) get(sounds, "musicOn"));
        // No source is set while the music is off, and the sound system is inactive.
        assertNull("no sound while the music is off", get(track, "source"));
        assertFalse((Boolean) get(system, "active"));

        key(LEFT_SOFT);
        assertTrue((Boolean) get(sounds, "musicOn"));
        // The clip is still taken although no player can be made for it on the build machine.
        assertEquals("sound 1, entry 14's tone", "audio/x-wav", get(get(track, "clip"), "contentType"));
        assertTrue((Boolean) get(system, "active"));
    }
}
