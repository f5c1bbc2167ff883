/**
 * Builds a root sprite from a world grid and a token layer, sizes and clips both children to the
 * full 360 by 610 area, and steers them with one MoveApplier. The constructor parents the world
 * and then the token layer, and layoutChildren configures the walker from the world's four corners
 * and middle. updateViews turns the walker's centre into one scroll offset applied to both
 * children. onStart resets the token layer, steps the walker once and then detaches both children.
 */
public final class GameRoot extends Sprite
{
    /**
     * Configured once in layoutChildren; its position is read back by updateViews on each call.
     */
    public MoveApplier walker;

    /**
     * Child 0 is the world and child 1 the token layer, both sized to the full 360 by 610 area.
     */
    public GameRoot(BitGrid world, Actor tokenLayer)
    {
        walker = new MoveApplier();
        setBounds((short)0, (short)0, (short)360, (short)610);
        world.setParent(this);
        tokenLayer.setParent(this);
        // The world was parented first, so the loop covers both children: index 1 is the token
        // layer and index 0 the world.
        for (int i = 1; i >= 0; i--)
        {
            Sprite child = getChild(i);
            child.setBounds((short)0, (short)0, (short)360, (short)610);
            child.clipChildren = true;
        }
        
        // Needs the world already attached, since the walker is set up with this root as its
        // owner.
        layoutChildren(world);
    }

    public final BitGrid getWorld()
    {
        return (BitGrid)getChild(0);
    }

    public final Actor getTokenLayer()
    {
        return (Actor)getChild(1);
    }

    private Sprite getChild(int i)
    {
        return (Sprite)childAt(i);
    }

    private void refreshAll()
    {
        getTokenLayer().reset();
        walker.stepFrame();
        for (int i = 1; i >= 0; i--)
        {
            getChild(i).setParent(null);
        }

    }

    public final void onStart()
    {
        refreshAll();
    }

    private void layoutChildren(BitGrid world)
    {
        // Each packed world point is split into its high and low short and passed on as one
        // coordinate pair.
        int middle = world.getMiddle();
        short midHigh = ActionRouter.highShort(middle);
        short midLow = TextResources.lowShort(middle);
        boolean challenge = ActionRouter.match().isChallenge();
        // The walker's area starts margin pixels down and is 610 - margin - 51 high: 529 pixels
        // normally, 520 in a challenge.
        int margin;
        if (challenge)
        {
            margin = 40;
        }
        else
        {
            margin = 30;
        }
        int topLeft = world.getTopLeft();
        int topRight = world.getTopRight();
        int bottomRight = world.getBottomRight();
        int bottomLeft = world.getBottomLeft();
        walker.setup(this, (short)0, (short)margin, (short)360, (short)(610 - margin - 51), ActionRouter.highShort(topLeft), TextResources.lowShort(topLeft), ActionRouter.highShort(topRight), TextResources.lowShort(topRight), ActionRouter.highShort(bottomRight), TextResources.lowShort(bottomRight), ActionRouter.highShort(bottomLeft), TextResources.lowShort(bottomLeft), midHigh, midLow);
        if (challenge)
        {
            // A challenge uses slower horizontal and faster vertical damping than the default
            // 50,50.
            Walker.setSpeed(25, 90);
        }
    }

    public final void updateViews()
    {
        Walker walker = this.walker;
        // getPosX adds 180 to the stored position, so subtracting it again gives the top-left
        // offset; a stored posX of 140 gives a centre of 320 and scrollX 140.
        short scrollX = (short)(walker.getPosX() - 180);
        short scrollY = (short)(walker.getPosY() - 305);
        for (int i = 1; i >= 0; i--)
        {
            getChild(i).setOffset(scrollX, scrollY);
        }
    }

    /** The view the camera follows: the world, whose scroll offset the walker sets. */
    public final Sprite getFocused()
    {
        return getWorld();
    }
}
