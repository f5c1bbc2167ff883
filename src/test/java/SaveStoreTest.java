/*
 * Checks that options, profile and matches come back after being saved. Store tests call
 * Host.saving, set values, save through Game.getSaveStore, reset with Host.setup or clear the
 * state, then load and compare. Two tests write a BattleState or PlayerStats straight into a
 * ByteStream2, rewind it with reset and read it into a new object.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The saved options and profile: chunks of one record in the record store, written and read back. */
public class SaveStoreTest {

    @Test
    public void optionsAndProfileSurviveARestart() {
        Host.saving();
        GameProgress.setMusicOn(false);
        GameProgress.setLanguage((short) 14);
        GameProgress.setConfirmedLanguage((short) 14);
        PlayerState profile = Game.getProfile();
        profile.setReady(false);
        profile.stats.metrics[0] = 3;
        Game.getSaveStore().save();

        Host.setup();
        // Host.setup brings music back on, so the false read after load can only come from the
        // record.
        assertTrue(GameProgress.isMusicOn());
        Game.getSaveStore().load();
        assertFalse(GameProgress.isMusicOn());
        assertEquals(14, GameProgress.getLanguage());
        // Loading the language also sets TextResources.locale and the confirmed language.
        assertEquals(14, TextResources.locale);
        assertEquals(14, Game.getLanguages().confirmedLanguage);
        assertFalse(Game.getProfile().hasReady());
        assertEquals(3, Game.getProfile().stats.metrics[0]);
    }

    @Test
    public void aGameAgainstTheComputerIsKeptWithItsTurnWedgesAndQuestion() {
        Host.saving();
        TextResources.getSetup().putLevel(1, 2, 1);
        BattleState match = TextResources.newMatch(0);
        // advanceActive makes player 1 the active one, which is read back by getActive.
        match.advanceActive();
        match.getPlayer(0).winWedge(2);
        match.getPlayer(1).setNextSquare((short) 40, (short) 40, 0);
        // snapshot follows setNextSquare so square 40 is among the saved values.
        match.getPlayer(1).snapshot();
        match.getQuestion().setSelection(7, 4);
        byte[] order = { 2, 0, 1 };
        // The match holds a clone, so the later assertion compares against an array the match
        // never changed.
        match.getQuestion().order = (byte[]) order.clone();
        Game.getSaveStore().save();

        Host.setup();
        // With the slot cleared, the match found after load must be one read from the record.
        TextResources.matches[0] = null;
        Game.getSaveStore().load();
        BattleState saved = TextResources.matches[0];
        assertSame(saved, TextResources.currentMatch());
        assertTrue(TextResources.getSetup().isReady());
        assertEquals(2, saved.getCount());
        assertEquals(1, saved.getActive());
        assertTrue(saved.getPlayer(0).hasWedge(2));
        assertEquals(5, saved.getPlayer(0).count);
        assertEquals(40, saved.getPlayer(1).getSquare());
        assertFalse(saved.getPlayer(1).isHuman());
        assertEquals(7, saved.getQuestion().questionId);
        assertArrayEquals(order, saved.getQuestion().order);
        assertTrue(saved.getQuestion().loaded);
    }

    @Test
    public void aSavedMatchOfMorePlayersLoadsOverASmallerOne() {
        BattleState saved = new BattleState(0);
        saved.setMap(new MapData(0, 1));
        saved.resetPlayers(2);
        saved.setPlayer(new PlayerState(6, 0, 3, 2), 0);
        saved.setPlayer(new PlayerState(6, 0, 1, 2), 1);
        ByteStream2 data = new ByteStream2(512);
        data.setFlag(true);
        saved.writeTo(data);
        // reset rewinds the stream so readFrom starts at the first byte written.
        data.reset();
        BattleState match = new BattleState(0);
        match.setMap(new MapData(0, 1));
        // The target has one player; readFrom must grow it to the two saved.
        match.resetPlayers(1);
        match.readFrom(data);
        assertEquals(2, match.getCount());
        assertEquals(1, match.getPlayer(1).getType());
    }

    @Test
    public void aPlayersCategoryStatsAreReadBack() {
        PlayerStats stats = new PlayerStats(2);
        stats.successes[3] = 4;
        ByteStream2 data = new ByteStream2(64);
        stats.save(data);
        data.reset();
        PlayerStats loaded = new PlayerStats(2);
        loaded.load(data);
        assertEquals(4, loaded.getSuccesses(3));
    }

    @Test
    public void withoutARecordTheDefaultsStay() {
        Host.saving();
        // The language is set before load; with no record it stays 2 while the other options keep
        // their defaults.
        GameProgress.setLanguage((short) 2);
        Game.getSaveStore().load();
        assertTrue(GameProgress.isMusicOn());
        assertTrue(GameProgress.isVibrationOn());
        assertEquals(2, GameProgress.getLanguage());
        assertTrue(Game.getProfile().hasReady());
    }
}
