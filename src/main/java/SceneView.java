public final class SceneView extends Actor
{
    public MapData map;
    public Tile cursor;

    public final void resetTokens()
    {
        // The cursor is detached and cleared before the tokens and shadows are reset.
        cursor.setParent(null);
        cursor.clear();
        super.resetTokens();
    }

    public final int getSpan()
    {
        return 12;
    }

    public final void updateCursor()
    {
        Tile token = getToken(ActionRouter.match().activeIndex);
        cursor.copyFrom(token);
    }

    public final void onStart()
    {
        super.renderAll();
        // Resource 221211 is the same one TitleScreen loads its message from.
        Sprite sprite = ActionRouter.spriteAt(TextResources.openResource(221211), 81);
        cursor.attach(sprite);
        cursor.setParent(this);
        updateCursor();
    }

    public final int getRange()
    {
        return TextResources.tokenScale();
    }

    public final int positionBetween(short from, short to, int progress, int lift)
    {
        return TextResources.computeViewOffset(map, from, to, progress, lift);
    }

    /**
     * The cursor starts off-screen at -80,-80.
     */
    public SceneView(MapData map)
    {
        this.map = map;
        cursor = new Tile((short) -80, (short) -80, 8, 1);
    }

    /** Game clock time at which the wedge animation ends. */
    public static int wedgeAnimationEnd;

    /**
     * A wedge of the category is won: the active token shows it once finish stores it, after
     * the animation time.
     */
    public final void startWedge(int category)
    {
        wedgeAnimationEnd = ActionRouter.clock().total + 1500;
    }

    /** false ends the wedge animation: the token holds the new wedge already. */
    public final void setActive(boolean active)
    {
        if (!active)
        {
            wedgeAnimationEnd = ActionRouter.clock().total;
        }
    }

    public static boolean isBusy()
    {
        return ActionRouter.clock().total < wedgeAnimationEnd;
    }

    /** Shows the player's wedges, the new one included, on its token. */
    public final void finish(PlayerState player, int index)
    {
        getToken(ActionRouter.slotOf(index)).showWedges(player);
    }

    /** Marks the square the active player landed on. */
    public final void markLandingSquare()
    {
        BitGrid world = TextResources.getGameScreen().board.getWorld();
        world.setAll(false);
        world.setCell(ActionRouter.match().getActivePlayer().getSquare(), true);
        world.flushChanges();
    }
}
