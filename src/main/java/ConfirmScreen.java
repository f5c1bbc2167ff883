public final class ConfirmScreen extends BoardScene
{
    public final void onKeyPressed(int key)
    {
        if (key == 0)
        {
            BaseScreen.tickAll();
        }
    }

    public ConfirmScreen(int itemSlot, int indicatorSlot)
    {
        super(itemSlot, indicatorSlot);
    }

    /**
     * With invalid settings, a non-negative combined index is graded before sprites are built; -1
     * or lower skips it.
     */
    public final void setupSprites()
    {
        if (!Game.getSettings().isModeSet())
        {
            int index = ActionRouter.indexOfTag(selection, -42);
            if (index >= 0)
            {
                ActionRouter.removeItem(selection, index);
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
