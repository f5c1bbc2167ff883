public final class ConfirmScreen extends BoardScene
{
    public final void onKeyPressed(int key)
    {
        if (key == 0)
        {
            BaseScreen.tickAll();
        }
    }

    public ConfirmScreen(int screenId, int layoutKey)
    {
        super(screenId, layoutKey);
    }

    /**
     * Without a More Games mode, the menu entry tagged -42 (More Games) is removed before the
     * sprites are built.
     */
    public final void setupSprites()
    {
        if (!Game.getSettings().isModeSet())
        {
            int index = ActionRouter.indexOfTag(list, -42);
            if (index >= 0)
            {
                ActionRouter.removeItem(list, index);
            }
        }
        super.setupSprites();
    }

    /**
     * Key 0 is answered by the network check instead of the base handler.
     */
    public final boolean acceptInput(int key)
    {
        if (key == 0)
        {
            return checkNetwork();
        }
        else
        {
            return super.acceptInput(key);
        }
    }
}
