/*
 * Drives playback of one MediaClip taken from a MediaPlayer resource: setSource swaps the clip,
 * play prefetches and starts it, stop halts it in place, and pause either restarts or stops and
 * rewinds it. Most state changes hold the sound system lock, the same object MediaClip locks, so
 * controller and clip updates do not interleave. Volume and looping are kept here and reapplied to
 * each new or rebuilt player, and stopped records that stop halted a playing clip.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundController
{
    /**
     * Level passed through toVolumeLevel whenever applyVolume runs; starts at 255.
     */
    public short volume = 255;
    /**
     * When set, play returns without starting.
     */
    public boolean disabled;
    public MediaPlayer source;
    /**
     * Counts failed starts for play's retries; reset only by setSource.
     */
    public int retries;
    public boolean looping;
    public boolean stopped;
    public MediaClip clip;

    private boolean isStarted()
    {
        MediaClip clip = this.clip;
        // Checked before locking, so a missing clip or player answers false at once.
        if (clip == null || clip.player == null) return false;
        synchronized (TextResources.getSoundSystem()) { return clip != null && clip.getState() == Player.STARTED; }
    }

    /** Recreates the player and restores its volume and looping. */
    private void restart(boolean clearStopped)
    {
        synchronized (TextResources.getSoundSystem())
        {
            if (clearStopped)
                stopped = false;

            // A rebuilt player loses its volume and loop count, so both are set again.
            clip.reload();
            applyVolume();
            setLooping(looping);
        }
    }

    public final void setSource(MediaPlayer soundResource)
    {
        synchronized (TextResources.getSoundSystem())
        {
            if (clip != null)
            {
                // Halts the current clip before switching: always when it is playing, and when it
                // is stopped unless the keepPaused setting is on.
                if (isStarted() || isStopped() && !TextResources.context().settings.keepPaused)
                    pause();

                // Same resource already loaded.
                if (source == soundResource && clip.player != null)
                    return;

                // A prefetched player is left open and keeps its channel; others are closed.
                if (clip.getState() != Player.PREFETCHED && clip.player != null)
                    clip.close();
            }

            source = soundResource;

            retries = 0;

            if (source != null)
            {
                clip = soundResource.stream;

                if (clip.player == null)
                    clip.create();

                setLooping(looping);
            }
            else
                clip = null;
        }
    }

    public final boolean isStopped() {
        synchronized (TextResources.getSoundSystem()) { return stopped; }
    }

    public final void play()
    {
        MediaClip stream = clip;

        // A player that is only realized is prefetched here, which also reserves a channel.
        if (stream.getState() == Player.REALIZED)
            stream.prefetchAll();

        try
        {
            synchronized (TextResources.getSoundSystem())
            {
                // Returns quietly if prefetching failed, playback is disabled or the sound system
                // is suspended.
                if (stream.getState() != Player.PREFETCHED || disabled || TextResources.getSoundSystem().isSuspended())
                    return;

                applyVolume();

                if (stopped)
                    stopped = false;

                stream.player.start();
            }
        }
        catch (Throwable t)
        {
            // Retries by calling itself, up to 20 failures per source in all, since retries is not
            // reset after a successful start.
            if (retries < 20)
            {
                retries++;
                play();
            }
        }
    }

    public final void stop()
    {
        try
        {
            synchronized (TextResources.getSoundSystem())
            {
                if (!isStarted())
                    return;

                clip.player.stop();

                // Set only after stop succeeds; a failure leaves the flag as it was.
                stopped = true;
            }
        }
        catch (Throwable t)
        {
            // Deliberately empty
        }
    }

    public final short getVolume()
    {
        synchronized (TextResources.getSoundSystem())
        {
            return volume;
        }
    }

    public final void setLooping(boolean looping)
    {
        synchronized (TextResources.getSoundSystem())
        {
            this.looping = looping;
            if (clip != null && clip.player != null)
            {
                try
                {
                    // -1 loops without end and 1 plays once; looping is stored even with no
                    // player, so setSource can apply it later.
                    clip.player.setLoopCount(looping ? -1 : 1);
                }
                catch (Exception ex)
                {
                    // Deliberately empty
                }
            }
        }
    }

    public final void pause()
    {
        MediaClip clip = this.clip;
        if (clip == null || clip.player == null)
            return;

        if (clip.configure((byte) 0))
        {
            synchronized (TextResources.getSoundSystem())
            {
                if (isStarted() || isStopped())
                {
                    if (clip.configure((byte) 1))
                        restart(true);
                    else
                    {
                        // Not possible to continue the sound, releasing
                        clip.deallocate();

                        this.stopped = false;
                    }
                }
            }
        }
        else
        {
            // Stop the sound completely and rewind it
            stop();
            try
            {
                synchronized (TextResources.getSoundSystem())
                {
                    // Cleared after rewinding, so the clip no longer counts as stopped and the
                    // next play starts from the beginning.
                    this.stopped = false;
                    clip.player.setMediaTime(0);
                }
            }
            catch (Throwable t)
            {}
        }
    }

    public final void applyVolume()
    {
        try
        {
            synchronized (TextResources.getSoundSystem())
            {
                if (clip != null)
                {
                    VolumeControl volumeControl = (VolumeControl) clip.player.getControl("VolumeControl");
                    // getControl gives null when the player has no volume control, and the level
                    // is then left as it is.
                    if (volumeControl != null)
                    {
                        volumeControl.setLevel(TextResources.toVolumeLevel(volume));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Silent fail
        }
    }
}
