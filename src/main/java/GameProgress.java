public final class GameProgress {
	public short            stage; public static void setMusicOn(boolean f) {
		Game.getMainMenu().setMusicOn(f);
	}

	public static boolean isMusicOn() {
		return Game.getMainMenu().musicOn;
	}

	public static boolean isDebugMode() {
		return false;
	}

	public static void setSfxOn(boolean f) {
		Game.getMainMenu().setSfxOn(f);
	}

	public static boolean isVibrationOn() {
		return Game.getMainMenu().isVibrationOn();
	}

	public static void setStage(short s) {
		Game.getLanguages().setLanguage(s);
	}

	public static short getStage() {
		return Game.getLanguages().currentLanguage;
	}

	public static void setCheckpoint(short b) {
		Game.getLanguages().confirmedLanguage = b;
	}

	private static short getCheckpoint() {
		return Game.getLanguages().confirmedLanguage;
	}

	/**
	 * Reads only once the flag is set, i.e. after writeState has filled the stream; otherwise
	 * current settings stay untouched.
	 */
	public final void readState(ByteStream2 stream) {
		if (stream.flag) {
			boolean musicOn = stream.readBool();
			// Fields are skipped in exactly the order writeState wrote them, so both methods must
			// change together.
			stream.readShort();
			stream.readByte();
			stream.readBool();
			stream.readShort();
			stream.readShort();
	// This slot holds the vibration value written by writeState; setSfxOn is the vibration switch.
	boolean mb_on = stream.readBool();
			int stageValue = stream.readInt();
			// Stage and checkpoint are written as ints and narrowed back to short here.
			short checkpoint = (short) stream.readInt();
			stream.readInt();
			SoundPlayer menu = Game.getMainMenu();
			menu.setMusicOn(musicOn);
			menu.setSfxOn(mb_on);
			setStage((short) stageValue);
			setCheckpoint(checkpoint);
		}
	}

	public final void writeState(ByteStream2 stream) {
		SoundPlayer menu = Game.getMainMenu();
		boolean musicOn = menu.musicOn;
		short progressValue = menu.getProgressValue();
		short stageValue;
		stageValue = GameProgress.getStage();
		short checkpoint = GameProgress.getCheckpoint();
		boolean isVibra = menu.isVibrationOn();
		boolean reserved = false;
		
			// Field order is the save format that readState expects.
			stream.writeBool(musicOn);
			stream.writeShort(progressValue);
			stream.writeByte((byte) 0);
			stream.writeBool(reserved);
			stream.writeShort((short) 0);
			stream.writeShort((short) 0);
	stream.writeBool(isVibra);
			int i1 = (int) stageValue;
			int i2 = (int) checkpoint;
			int i3 = 0;
			stream.writeInt(i1);
			stream.writeInt(i2);
			stream.writeInt(i3);
			// Marks the stream as holding data so readState will parse it.
			stream.setFlag(true);
		
	}
}
