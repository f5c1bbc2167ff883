/**
 * Text item that shows one frame of an Animation, sized to that frame unless fillX or fillY keep
 * the item's own width or height. setSource, load and property 7 all go through showIndex, which
 * wraps the index by the frame count and stores it. draw renders the stored frame with the same
 * fill flags.
 */
public final class ItemList extends TextItem
{
    public Animation source;
    /**
     * One-element buffer that is reused for each property 7 read.
     */
    public int[] indices;
    public int index;

    public final void setSource(Animation source)
    {
        this.source = source;
        showIndex(index);
    }

    public final void showIndex(int i)
    {
        Animation anim = source;
        if (anim != null)
        {
            // With 5 frames an index of 7 shows frame 2.
            int wrapped = i % anim.size();
            index = wrapped;
            short w = anim.frameWidth(wrapped);
            short h = anim.frameHeight(wrapped);
            if (fillX)
            {
                w = width;
            }
            if (fillY)
            {
                h = height;
            }
            setSize(w, h);
        }
    }

    public final void draw(Sprite2 canvas)
    {
        if (source != null)
        {
            source.render(index, canvas, this.x, this.y, width, height, fillX, fillY);
        }
    }

    public final void load(SaveReader reader)
    {
        image = null;
        super.load(reader);
        // Tag 37 selects an animation record, the same tag that MediaPlayer reads for its glyph
        // sheet.
        source = ActionRouter.asFrames(reader.readObject((byte) 37, true, false));
        index = reader.readIntValue();
        // Needed because source was assigned directly rather than through setSource, so the size
        // has not been updated yet.
        showIndex(index);
    }

    /**
     * Property 7 is the frame index: set reads one index through the reusable buffer, otherwise
     * the current index is written.
     */
    public final void onChange(int id, boolean set, Sprite3 channel)
    {
        if (id == 7)
        {
            if (set)
            {
                int[] buffer = indices;
                channel.readValues(buffer, 1);
                showIndex(buffer[0]);
                return;
            }
            channel.writeValues(new int[] {
                index
            }, 1);
            return;
        }
        else
        {
            super.onChange(id, set, channel);
            return;
        }
    }

    public ItemList()
    {
        indices = new int[1];
    }
}
