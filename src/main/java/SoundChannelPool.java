/**
 * Tracks which media clip holds each of TextResources.channelCount sound channels and the order in
 * which the channels were filled. It also picks a channel for a new sound and stops the clip it
 * takes over. setChannel stamps each filled slot with a rising counter under this object's lock,
 * and releaseChannel empties the first slot holding that clip. findChannel locks the sound system
 * instead and leaves the chosen slot filled, for the caller's next setChannel. The static pair
 * reads and sets the sound system's enabled flag and resumes all sound when it is turned on.
 */
public final class SoundChannelPool
{
    public MediaClip[] channels = new MediaClip[TextResources.channelCount];
    public int[] startOrder = new int[TextResources.channelCount];
    public int counter = 0;

    public final void setChannel(MediaClip sound, int channelIndex) {
        synchronized (this) {
            channels[channelIndex] = sound;
            startOrder[channelIndex] = counter++;
            return;
        }
    }

    public final void releaseChannel(MediaClip sound) {
        synchronized (this) {
            for(int i = 0; i < TextResources.channelCount; i++) {
                if (channels[i] == sound) {
                    channels[i] = null;
                    return;
                }
            }
        }
    }

    public final int findChannel(boolean preferFree, String mimeType) {
        int earliestStart = Integer.MAX_VALUE;
        int earliestIndex = -1;
        boolean reassignOk = false;
        final MediaClip[] channels = this.channels;
        int earliestOfTypeStart = Integer.MAX_VALUE;
        int earliestOfTypeIndex = -1;
        short numSoundsOfType = 0;
        synchronized (TextResources.getSoundSystem()) {
            for (int i = 0; i < TextResources.channelCount; i++) {
                if (channels[i] == null) {
                    // A free slot is returned at once only when free slots are preferred and the
                    // per-type limit was not reached earlier in the scan; after that point, free
                    // slots are passed over.
                    if (preferFree && !reassignOk) { return i; }
                }
                else if (channels[i].contentType == mimeType) {
                    numSoundsOfType++;
                }

                // Clips are counted by comparing content types by reference. Once the count
                // reaches the type's maximum, the oldest clip of that type is taken. For example,
                // with one wav allowed and a wav in slot 0, slot 0 is returned and its clip
                // stopped.
                if (mimeType.equals("audio/midi")) {
                    if (numSoundsOfType == TextResources.maxMidiSounds()) { reassignOk = true; }
                }
                else if (mimeType.equals("audio/x-wav")) {
                    if (numSoundsOfType == TextResources.maxWavSounds()) { reassignOk = true; }
                }
                else if (mimeType.equals("audio/amr")) {
                    if (numSoundsOfType == TextResources.maxAmrSounds()) { reassignOk = true; }
                }

                if (channels[i] != null && channels[i].contentType == mimeType) {
                    if (startOrder[i] < earliestOfTypeStart) { earliestOfTypeStart = startOrder[i];
                    earliestOfTypeIndex = i; }
                }
                if (startOrder[i] < earliestStart && !reassignOk && channels[i] != null) {
                    earliestStart = startOrder[i];
                    earliestIndex = i;
                }
            }
            // Returns -1 only when no slot qualifies, such as when every slot is free and free
            // slots are not preferred.
            if (reassignOk) { earliestIndex = earliestOfTypeIndex; }
            if (earliestIndex != -1) {
                final MediaClip toSteal = channels[earliestIndex];
                // Only player 0 is checked; a clip it is playing is deallocated rather than
                // closed.
                for (int i = 0; i < 1; i++) {
                    if (TextResources.getSoundSystem().players[i].getTrack().clip == toSteal) { toSteal.deallocate(); return earliestIndex; }
                }
                toSteal.close();
                return earliestIndex;
            }
            return earliestIndex;
        }
    }

    public final static void setSoundEnabled(boolean enabled) {
        TextResources.getSoundSystem().soundEnabled = enabled;
        if (enabled) { TextResources.getSoundSystem().resumeAll(); }
    }
    public final static boolean isSoundEnabled() { return TextResources.getSoundSystem().soundEnabled; }
}
