/**
 * The game's sound settings and sounds: the music switch (it gates every sound), the vibration
 * switch, and the sounds of resource 14 (key 114702), played one at a time on the sound system's
 * player.
 */
public final class SoundPlayer
{
    public boolean musicOn = true;
    public VibrationController vibration = new VibrationController();

    public SoundPlayer()
    {
        // Vibration starts on; setVibrationOn may switch it off later.
        vibration.setEnabled(true);
    }

    private static MediaPlayer player()
    {
        return TextResources.getSoundSystem().players[0];
    }

    public final void setMusicOn(boolean on)
    {
        musicOn = on;
        // Turning music off stops the current sound; turning it on starts nothing.
        if (!on)
            stopSound();
    }

    /** The vibration switch: GameProgress saves isVibrationOn and restores it through here. */
    public final void setVibrationOn(boolean on)
    {
        vibration.setEnabled(on);
    }

    public final boolean isVibrationOn()
    {
        return vibration.enabled;
    }

    /** The player's volume, 0 to 255. */
    public final short getVolume()
    {
        return player().getVolume();
    }

    /** Plays value id of resource 14 once, if music is on and the sound system is not muted. */
    public final void playSound(int id)
    {
        SoundSystem sound = TextResources.getSoundSystem();
        if (musicOn && sound.soundEnabled)
        {
            MediaPlayer player = player();
            // Every sound uses the single shared player, which is why sounds play one at a time.
            player.attachChild(ActionRouter.soundAt(TextResources.openResource(114702), id));
            player.setLooping(false);
            player.play();
            // This marks that a player has been started; SoundSystem clears it whenever it stops
            // the players.
            sound.active = true;
        }
    }

    public final void vibrate(int ms)
    {
        vibration.vibrate(ms);
    }

    /** Stops the sound that is playing. */
    public final void stopSound()
    {
        player().stop();
    }

    /** Lets go of the sound, so that a released resource leaves no clip in use. */
    public final void detachSound()
    {
        player().attachChild(null);
    }

    /** Stops the sound and rewinds it. */
    public final void clearItems()
    {
        player().pause();
    }

    /** Builds the sound's player anew, as a device may drop it while the application is hidden. */
    public final void reload()
    {
        MediaPlayer source = player().getChild();
        if (source != null)
            source.stream.reload();
    }
}
