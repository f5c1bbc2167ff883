/**
 * Holds one SaveReader with a mode, a dirty flag and a push/pop depth; open stores the reader and
 * marks the slot dirty when TextResources.hasVariant accepts the mode.
 */
public final class StreamSlot
{
    public SaveReader stream;
    public int mode;
    public boolean dirty;
    public int depth;

    public StreamSlot()
    {
        mode = 71;
    }

    public final void reset()
    {
        if (stream != null)
        {
            // Only a done or active reader is released, but the reference is dropped either way;
            // mode keeps its value.
            if (stream.isDone() || stream.isActive())
            {
                stream.release();
            }
            stream = null;
        }
        depth = 0;
        dirty = false;
    }

    public final void open(SaveReader reader, int m)
    {
        stream = reader;
        mode = m;
        if (TextResources.hasVariant(m))
        {
            markDirty();
        }
    }

    public final void push()
    {
        depth++;
    }

    public final void pop()
    {
        depth--;
    }

    public final boolean hasStream()
    {
        return stream != null;
    }

    public final void markDirty()
    {
        dirty = true;
    }

    public final boolean isReady()
    {
        return stream != null && stream.isDone();
    }
}
