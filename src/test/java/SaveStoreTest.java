import static org.junit.Assert.*;

import org.junit.Test;

/** The saved options and profile: chunks of one record in the record store, written and read back. */
public class SaveStoreTest {

    @Test
    public void optionsAndProfileSurviveARestart() {
        Host.saving();
        GameProgress.setMusicOn(false);
        GameProgress.setStage((short) 14);
        GameProgress.setCheckpoint((short) 14);
        PlayerState profile = Game.getCamera();
        profile.setReady(false);
        profile.stats.metrics[0] = 3;
        Game.getFaderMenu().start();

        Host.setup();
        assertTrue(GameProgress.isMusicOn());
        Game.getFaderMenu().load();
        assertFalse(GameProgress.isMusicOn());
        assertEquals(14, GameProgress.getStage());
        assertEquals(14, TextResources.locale);
        assertEquals(14, Game.getSoundPlayer().checkpoint);
        assertFalse(Game.getCamera().hasReady());
        assertEquals(3, Game.getCamera().stats.metrics[0]);
    }

    @Test
    public void withoutARecordTheDefaultsStay() {
        Host.saving();
        GameProgress.setStage((short) 2);
        Game.getFaderMenu().load();
        assertTrue(GameProgress.isMusicOn());
        assertTrue(GameProgress.isVibrationOn());
        assertEquals(2, GameProgress.getStage());
        assertTrue(Game.getCamera().hasReady());
    }
}
