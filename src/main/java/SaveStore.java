/**
 * The saved data (GameSetup.saveStore): the first count chunks of ActionRouter.createSaveChunks()
 * (options, profile, the game in progress) kept as one record of the record store "save". save()
 * writes the chunks and stores the record if a chunk changed; stop() ends the writing.
 */
public final class SaveStore {
    public ArchiveReader archive;

    public SaveStore(int count) {
        archive = new ArchiveReader(TextResources.toText("save"), ActionRouter.createSaveChunks(), count, 1);
    }

    /** Reads the record and applies the options, the profile and the saved game. */
    public final void load() {
        archive.loadOrStore(0);
        Game.getProgress().readState(archive.getChunk(0, 0));
        ByteStream2 profile = archive.getChunk(1, 0);
        // A chunk whose flag is clear holds nothing; the profile and the match then keep their
        // current state.
        if (profile.flag) {
            Game.getProfile().load(profile);
        }
        ByteStream2 game = archive.getChunk(2, 0);
        if (game.flag) {
            TextResources.loadMatch(game);
        }
    }

    public final void save() {
        Game.getProgress().writeState(archive.getChunk(0, 0));
        ByteStream2 profile = archive.getChunk(1, 0);
        Game.getProfile().writeState(profile);
        // The profile is written on every save, so its chunk is always flagged.
        profile.setFlag(true);
        // A classic game of one player against the computer is kept until it ends.
        BattleState match = TextResources.matches[0];
        boolean kept = match != null && !match.isDone() && !match.hasMultipleHumans();
        ByteStream2 game = archive.getChunk(2, 0);
        if (kept) {
            match.writeTo(game);
        }
        // With no game kept the flag is cleared, so the next load resumes nothing. The setup's
        // ready state follows the same value.
        game.setFlag(kept);
        TextResources.getSetup().setReady(kept);
        // Mode 1 stores the record, where load's mode 0 reads it.
        archive.loadOrStore(1);
    }

    public final void stop() {
        archive.clearFlags();
    }
}
