public final class ItemSlot extends Widget
{
    public short[] color = ActionRouter.emptyTriple();

    private void paintAt(Sprite2 painter, short x, short y, short width, short height)
    {
        painter.drawRectDefault(x, y, width, height, true, ActionRouter.firstShort(color), ActionRouter.secondShort(color), ActionRouter.thirdShort(color));
    }

    public final void draw(Sprite2 painter)
    {
        paintAt(painter, x, y, width, height);
    }

    public final void setColor(short[] color)
    {
        // The colour is copied and a repaint requested only when the values really change, which
        // avoids redundant invalidation.
        if (!TextResources.sameTriple(color, this.color))
        {
            ActionRouter.copyTriple(color, this.color);
            invalidate();
        }
    }

    public final void load(SaveReader reader)
    {
        super.load(reader);
        ActionRouter.readHeader(reader, color);
    }

    public final void onChange(int id, boolean set, Sprite3 channel)
    {
        switch (id)
        {
            // Property 8 is the colour: set takes the channel's colour, otherwise the channel
            // reads this one.
            case 8:
                if (set)
                    setColor(channel.getColor());
                else
                    channel.setColor(color);

                break;
            default:
                super.onChange(id, set, channel);
                break;
        }
    }
}
