/*
 * Wraps one JSR-135 Player built from this clip's encoded bytes and content type. Every player
 * call runs while holding the lock on the shared sound system object, which also owns the channel
 * table: prefetchAll reserves a channel for the clip, while close and deallocate hand it back.
 * create makes a realized player, prefetchAll creates one if needed and prefetches it, and reload
 * rebuilds it from data.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MediaClip
{
    /**
     * MIME type given to createPlayer and used when searching for a free channel.
     */
    public String contentType = new String();
    public Player player;
    /**
     * Kept encoded; decoded again each time create builds a player.
     */
    public byte[] data = ActionRouter.noData();

    public final boolean create()
    {
        try
        {
            synchronized (TextResources.getSoundSystem())
            {
                player = Manager.createPlayer(
                    new ByteArrayInputStream(TextResources.decodeBytes(data)), contentType);

                player.realize();
            }
        }
        catch (Throwable t)
        {
            // A half-built player is closed so that only a realized player is kept; the method
            // then returns false.
            if (player != null)
                player.close();
            player = null;
        }

        return player != null;
    }

    public final void close()
    {
        if (player == null)
            return;

        synchronized (TextResources.getSoundSystem())
        {
            // The channel is given back before the player closes, while the lock is still held.
            TextResources.getSoundSystem().channels.releaseChannel(this);
            try {
               player.close();
            } catch (Exception ex) {}
            // Null whether or not close threw, so create can start over.
            player = null;
        }
    }

    public final void deallocate()
    {
        try
        {
            synchronized (TextResources.getSoundSystem())
            {
                TextResources.getSoundSystem().channels.releaseChannel(this);
                // Returns the player to REALIZED, dropping its prefetched resources; the channel
                // is released first.
                player.deallocate();
            }
        }
        catch (Throwable t)
        {
            // Deliberately empty.
        }
    }

    public final int getState()
    {
        // Without a player this gives 0, the value of Player.CLOSED, so it never matches STARTED
        // or PREFETCHED.
        int state = 0;
        synchronized (TextResources.getSoundSystem())
        {
            if (player != null)
                state = player.getState();
        }
        return state;
    }

    public final void prefetchAll()
    {
        if (player == null)
        {
            if (!create())
                return;
        }

        final SoundSystem sound = TextResources.getSoundSystem();
        boolean firstAttempt = true;
        boolean done = false;

        while (!done)
        {
            try
            {
                synchronized (sound)
                {
                    int index;
                    // Prefetching repeats until the player is PREFETCHED or no channel can be
                    // reserved. After an exception, firstAttempt is false for the following
                    // reservations.
                    if (player.getState() != Player.PREFETCHED && (index = sound.channels.findChannel(firstAttempt, contentType)) != -1)
                    {
                        player.prefetch();
                        // The channel is recorded for this clip only after prefetch succeeds.
                        sound.channels.setChannel(this, index);
                    }
                    else
                        done = true;
                }
            }
            catch (Throwable t)
            {
                // Retry; later attempts no longer count as the first one
                firstAttempt = false;
            }
        }
    }

    public final void reload()
    {
        synchronized (TextResources.getSoundSystem())
        {
            // Both steps share one lock, so other threads locking the sound system never see the
            // player between close and create.
            close();
            create();
        }
    }

    public final boolean configure(byte action)
    {
        if (action == 1)
        {
            contentType.equals("audio/x-wav");
            contentType.equals("audio/midi");
            if (contentType.equals("audio/amr")) {}
        }
        else if (action == 0)
        {
            contentType.equals("audio/x-wav");
            contentType.equals("audio/midi");
            contentType.equals("audio/amr");
        }
        return false;
    }

    public final void loadData(SaveReader db)
    {
        // Only the bytes change; a player already built is not rebuilt until reload or create.
        data = TextResources.readBytes(db);
    }
}
