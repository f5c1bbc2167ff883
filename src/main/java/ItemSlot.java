public final class ItemSlot extends Widget
{
    public short[] state = ActionRouter.emptyTriple();

    private void paintAt(Sprite2 shapes, short x, short y, short width, short height)
    {
        shapes.drawAt(x, y, width, height, true, ActionRouter.firstShort(state), ActionRouter.secondShort(state), ActionRouter.thirdShort(state));
    }

    public final void draw(Sprite2 shapes)
    {
        paintAt(shapes, x, y, width, height);
    }

    public final void setState(short[] state)
    {
        // The state is copied and a repaint requested only when the values really change, which
        // avoids redundant invalidation.
        if (!TextResources.sameTriple(state, this.state))
        {
            ActionRouter.copyTriple(state, this.state);
            invalidate();
        }
    }

    public final void load(SaveReader db)
    {
        super.load(db);
        ActionRouter.readHeader(db, state);
    }

    public final void onChange(int key, boolean pressed, Sprite3 c)
    {
        switch (key)
        {
            // Key 8 works in both directions: a press pulls points from c into state, and a
            // release pushes state back out to c.
            case 8:
                if (pressed)
                    setState(c.getPoints());
                else
                    c.loadFrom(state);

                break;
            default:
                super.onChange(key, pressed, c);
                break;
        }

        return;
    }
}
