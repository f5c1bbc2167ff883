/**
 * Holds one view loaded from a stream resource, with an overlay container drawn over it, and
 * places that view on list rows. The calls go in order: allocate opens the stream, load builds the
 * view once isLoaded reports the stream ready, buildSprite adds the overlay, then moveTo or
 * moveToRow size both together. release undoes these steps.
 */
public final class ViewHolder
{
    public Widget view;
    public Container sprite;
    public StreamSlot resource;
    /**
     * Picks the overlay frames load reads, at index 1 + slotCount; the no-argument constructor
     * uses 6, so index 7.
     */
    public int slotCount;
    public Animation image;

    public ViewHolder(int slotCount)
    {
        this.slotCount = slotCount;
    }

    public ViewHolder()
    {
        this(6);
    }

    public final void buildSprite()
    {
        final Container overlay=new Container(0);
        sprite=overlay;
        overlay.setImage(image);
        overlay.setParent((Sprite)view);
        // Sized to the view as it is now; moveTo and moveToRow resize it later.
        overlay.setSize(view.width,view.height);
    }

    public final void release()
    {
        if (sprite!=null)
            sprite.setParent(null);

        // Cleared whether or not it was attached, so buildSprite can run again after a new load.
        sprite=null;

        if (view!=null)
        {
            view.setParent(null);
            view=null;
        }

        if (resource!=null)
        {
            if (resource.isReady())
            {
                setVisible(false);
                attach(null);
            }

            // The stream is released and forgotten in both cases, so allocate must run again
            // before another load.
            TextResources.releaseStream(resource);
            resource=null;
        }
    }

    public final boolean isLoaded()
    {
        return ActionRouter.isTaskDone(resource);
    }

    public final void moveTo(Sprite parent)
    {
        final Widget pic=view;
        final Widget overlay=sprite;

        final short wd=parent.width;
        // Takes the parent's width but keeps the view's own height.
        final short hd=pic.height;

        pic.setBounds((short)0, (short)0, wd, hd);

        if (overlay!=null)
            overlay.setSize(wd,hd);
    }

    public final void setVisible(boolean shown)
    {
        if (view!=null)
            view.setVisible(shown);
    }

    public final void allocate()
    {
        resource=TextResources.openStream(8193);
    }

    public final void load()
    {
        final SaveReader reader=resource.stream;
        final Widget template=TextResources.getWidget(reader, 0);

        view=new Sprite();
        // The view is a new empty sprite with the template as its only child.
        template.setParent((Sprite) view);

        image = ActionRouter.framesAt(reader, 1 + slotCount);
    }

    public final void repaint()
    {
        if (view!=null)
            view.invalidate();
    }

    public final void attach(Sprite p)
    {
        final Widget view=this.view;
        if (view!=null)
            view.setParent(p);
    }

    public final void moveToRow(Widget row)
    {
        if (!(row instanceof Selectable)) return;
        final byte type=((Selectable)row).type;

        // Only these Selectable type ids move the view to the row. This uses sprite
        // without a null check, so buildSprite must have run first. The view goes under the row,
        // first among its siblings (a list's row in a carousel, or a row of another list).
        if(type==-10 || type==-11 || type==-12 || type==-16 || type==-13)
        {
            final Widget t=view;
            // Reparents only when the view is not already a sibling of the row, so repeated calls
            // do not reorder it.
            if (t.parent!=row.parent)
            {
                t.setParent(row.parent);
                row.parent.addFirst(t);
            }
            final short top=row.y;
            final short rowHeight=row.height;

            final short left=row.x;
            final short w=row.width;
            t.setVisible(true);
            t.setBounds(left,top,w,rowHeight);
            // The overlay follows the row's size; its position stays relative to the view.
            sprite.setSize(w,rowHeight);
        }
    }
}
