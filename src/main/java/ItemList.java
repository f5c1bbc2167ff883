public final class ItemList extends TextItem
{
    public Animation source;
    public int[] indices;
    public int index;

    public final void setSource(Animation source)
    {
        this.source = source;
        showIndex(index);
    }

    /**
     * The index wraps by the animation size, e.g. 7 with 5 frames shows frame 2; an empty
     * animation would divide by zero.
     */
    public final void showIndex(int i)
    {
        Animation anim = source;
        if (anim != null)
        {
            int wrapped = i % anim.size();
            index = wrapped;
            short x = anim.frameWidth(wrapped);
            short y = anim.frameHeight(wrapped);
            if (hasLabel)
            {
                x = width;
            }
            if (hasIcon)
            {
                y = height;
            }
            setSize(x, y);
        }
    }

    public final void draw(Sprite2 canvas)
    {
        if (source == null)
        {
            return;
        } else
        {
            source.render(index, canvas, this.x, this.y, width, height, hasLabel, hasIcon);
            return;
        }
    }

    public final void load(SaveReader reader)
    {
        target = null;
        super.load(reader);
        source = ActionRouter.asFrames(reader.readObject((byte) 37, true, false));
        index = reader.readIntValue();
        showIndex(index);
    }

    /**
     * Command 7 reads one index through the reusable buffer, or writes the current index.
     */
    public final void onChange(int command, boolean reading, Sprite3 stream)
    {
        if (command == 7)
        {
            if (reading)
            {
                int[] buffer = indices;
                stream.readValues(buffer, 1);
                showIndex(buffer[0]);
                return;
            }
            stream.writeValues(new int[] {
                index
            }, 1);
            return;
        }
        else
        {
            super.onChange(command, reading, stream);
            return;
        }
    }

    public ItemList()
    {
        indices = new int[1];
    }
}
