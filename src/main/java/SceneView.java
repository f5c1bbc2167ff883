public final class SceneView extends Actor
{
    public MapData view;
    public Tile cursor;

    public final void resetBuffers()
    {
        // The cursor is detached and cleared before the base buffers are reset.
        cursor.attachTo((Sprite) null);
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
        cursor.link(frame);
    }

    public final void onStart()
    {
        super.onStart();
        // Resource 221211 is the same one TitleScreen loads its message from.
        Sprite sprite = TextResources.createSpriteFrom(TextResources.openResource(221211), 81);
        cursor.setSprite(sprite);
        cursor.attachTo(this);
        updateFocus();
    }

    public final int getRange()
    {
        return TextResources.currentRange();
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
}
