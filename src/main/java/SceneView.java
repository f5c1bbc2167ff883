public final class SceneView extends Actor
{
    public MapData view;
    public Tile cursor;

    public final void resetBuffers()
    {
        // The cursor is detached and cleared before the base buffers are reset.
        cursor.setParent((Sprite) null);
        cursor.clear();
        super.resetBuffers();
    }

    public final int getSpan()
    {
        return 12;
    }

    public final void updateFocus()
    {
        Tile frame = getFrontBuffer(ActionRouter.match().activeIndex);
        cursor.copyFrom(frame);
    }

    public final void onStart()
    {
        super.renderAll();
        // Resource 221211 is the same one TitleScreen loads its message from.
        Sprite sprite = ActionRouter.spriteAt(TextResources.openResource(221211), 81);
        cursor.attach(sprite);
        cursor.setParent(this);
        updateFocus();
    }

    public final int getRange()
    {
        return TextResources.tokenScale();
    }

    public final int computeOffset(short x, short y, int width, int height)
    {
        return TextResources.computeViewOffset(view, x, y, width, height);
    }

    /**
     * The cursor starts off-screen at -80,-80.
     */
    public SceneView(MapData view)
    {
        this.view = view;
        cursor = new Tile((short) -80, (short) -80, 8, 1);
    }

    /** Game clock time at which the wedge animation ends. */
    public static int captureEnd;

    /**
     * A wedge of the category is won: the active token shows it once finish stores it, after
     * the animation time.
     */
    public final void start(int category)
    {
        captureEnd = ActionRouter.clock().total + 1500;
    }

    /** false ends the wedge animation: the token holds the new wedge already. */
    public final void setActive(boolean active)
    {
        if (!active)
        {
            captureEnd = ActionRouter.clock().total;
        }
    }

    public static boolean isBusy()
    {
        return ActionRouter.clock().total < captureEnd;
    }

    /** Shows the player's wedges, the new one included, on its token. */
    public final void finish(PlayerState player, int index)
    {
        getFrontBuffer(ActionRouter.slotOf(index)).showWedges(player);
    }

    /** Marks the square the active player landed on. */
    public final void start()
    {
        BitGrid world = TextResources.getGameScreen().board.getWorld();
        world.setAll(false);
        world.setCell(ActionRouter.match().getActivePlayer().getSquare(), true);
        world.flushChanges();
    }
}
