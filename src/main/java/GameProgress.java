/**
 * Keeps music, vibration and language settings as static accessors over the main menu and language
 * table, and saves them to a ByteStream2. writeState writes bool, short, byte, bool, short, short,
 * bool, int, int, int in that order, then sets the stream flag. readState reads the same order
 * back only when that flag is set, so both methods must change together.
 */
public final class GameProgress {
	public short            pendingLanguage; public static void setMusicOn(boolean f) {
		Game.getMainMenu().setMusicOn(f);
	}

	public static boolean isMusicOn() {
		return Game.getMainMenu().musicOn;
	}

	public static boolean isDebugMode() {
		return false;
	}

	public static void setVibrationOn(boolean on) {
		Game.getMainMenu().setVibrationOn(on);
	}

	public static boolean isVibrationOn() {
		return Game.getMainMenu().isVibrationOn();
	}

	public static void setLanguage(short language) {
		Game.getLanguages().setLanguage(language);
	}

	public static short getLanguage() {
		return Game.getLanguages().currentLanguage;
	}

	public static void setConfirmedLanguage(short language) {
		Game.getLanguages().confirmedLanguage = language;
	}

	private static short getConfirmedLanguage() {
		return Game.getLanguages().confirmedLanguage;
	}

	public final void readState(ByteStream2 stream) {
		if (stream.flag) {
			boolean musicOn = stream.readBool();
			// Reads and drops the volume short and the zero placeholders, so the volume is written
			// but never restored.
			stream.readShort();
			stream.readByte();
			stream.readBool();
			stream.readShort();
			stream.readShort();
	// This slot holds the vibration value written by writeState; setVibrationOn restores it.
	boolean vibrationOn = stream.readBool();
			int language = stream.readInt();
			// The language and the confirmed language are written as ints and narrowed back to
			// short here.
			short confirmedLanguage = (short) stream.readInt();
			stream.readInt();
			SoundPlayer menu = Game.getMainMenu();
			menu.setMusicOn(musicOn);
			menu.setVibrationOn(vibrationOn);
			setLanguage((short) language);
			setConfirmedLanguage(confirmedLanguage);
		}
	}

	public final void writeState(ByteStream2 stream) {
		SoundPlayer menu = Game.getMainMenu();
		boolean musicOn = menu.musicOn;
		// Volume fills the second slot of the record.
		short progressValue = menu.getVolume();
		short language = GameProgress.getLanguage();
		short confirmedLanguage = GameProgress.getConfirmedLanguage();
		boolean vibrationOn = menu.isVibrationOn();
		boolean reserved = false;
		
			stream.writeBool(musicOn);
			stream.writeShort(progressValue);
			stream.writeByte((byte) 0);
			stream.writeBool(reserved);
			stream.writeShort((short) 0);
			stream.writeShort((short) 0);
	stream.writeBool(vibrationOn);
			stream.writeInt(language);
			stream.writeInt(confirmedLanguage);
			stream.writeInt(0);
			// Marks the stream as holding settings, which is the condition readState checks.
			stream.setFlag(true);
		
	}
}
