/**
 * The saved data (GameSetup.fader): the first count chunks of ActionRouter.createSlots() (options,
 * profile, ...) kept as one record of the record store "save". start() writes the
 * options and the profile and stores the record if a chunk changed; stop() ends the writing.
 */
public final class SaveStore {
    public ArchiveReader archive;

    public SaveStore(int count) {
        archive = new ArchiveReader(TextResources.toText("save"), ActionRouter.createSlots(), count, 1);
    }

    /** Reads the record and applies the options and the profile. */
    public final void load() {
        archive.handleFlag(0);
        Game.getInputHandler().readState(archive.getChunk(0, 0));
        ByteStream2 profile = archive.getChunk(1, 0);
        if (profile.flag) {
            Game.getCamera().load(profile);
        }
    }

    public final void start() {
        Game.getInputHandler().writeState(archive.getChunk(0, 0));
        ByteStream2 profile = archive.getChunk(1, 0);
        Game.getCamera().writeState(profile);
        profile.setFlag(true);
        archive.handleFlag(1);
    }

    public final void stop() {
        archive.flush();
    }
}
