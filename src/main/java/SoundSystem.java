/**
 * The sound engine: the channel table, the playback players and the on, suspended and active
 * states. It is also the lock every sound class takes.
 */
public final class SoundSystem
{
    public SoundChannelPool channels = new SoundChannelPool();
    /** One player: SoundChannelPool checks players[0] before it takes a channel away. */
    public MediaPlayer[] players = new MediaPlayer[1];
    public boolean soundEnabled = true;
    public boolean suspended;

    /** Set once a player has been started, cleared when the players are suspended or released. */
    public boolean active;

    public SoundSystem()
    {
        for (int i = 0; i < players.length; i++)
        {
            players[i] = new MediaPlayer(1);
        }
    }

    public final boolean isSuspended()
    {
        return suspended;
    }

    public final boolean isEnabled()
    {
        return soundEnabled;
    }

    /** Turning sound off stops every player; turning it on resumes the stopped ones. */
    public final void setEnabled(boolean enabled)
    {
        // Every change to the switches is made while holding this object, the lock the sound
        // classes share.
        synchronized (this)
        {
            // Either switch ends a suspension.
            suspended = false;
            if (enabled)
            {
                SoundChannelPool.setSoundEnabled(true);
            }
            else
            {
                // The flag is cleared before the players stop, so from then on playSound finds
                // sound off.
                soundEnabled = false;
                stopAll();
            }
        }
    }

    /** Stops every playing player so that resumeAll can start it again. */
    public final void suspend()
    {
        synchronized (this)
        {
            // suspended is set as the players stop, so resumeAll later finds them stopped with
            // their clips still attached.
            suspended = true;
            stopAll();
        }
    }

    public final void resumeAll()
    {
        synchronized (this)
        {
            for (int i = 0; i < players.length; i++)
            {
                // The controller's stopped flag is set when stop() halted a started clip.
                if (players[i].getChild() != null && players[i].isStopped())
                {
                    players[i].play();
                }
            }
        }
    }

    /** Stops the players and frees every clip they hold; used on exit. */
    public final void release()
    {
        synchronized (this)
        {
            // The players are stopped before their streams are closed. Detaching the clips
            // afterwards leaves resumeAll nothing to restart.
            stopAll();
            for (int i = 0; i < players.length; i++)
            {
                MediaPlayer source = players[i].getChild();
                if (source != null)
                {
                    source.stream.close();
                }
                players[i].attachChild(null);
            }
        }
    }

    private void stopAll()
    {
        for (int i = 0; i < players.length; i++)
        {
            players[i].stop();
        }
        // active is cleared whenever the players are stopped, whether by suspend, switch-off or
        // release.
        active = false;
    }
}
