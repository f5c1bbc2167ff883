/**
 * Builds one tab per player on a backdrop from layout resource 204825. Each tab shows that
 * player's wedges, and the selected tab is slid out. select moves the tabs and highlights the
 * sliders, keeping selected so the previous shift can be undone first. setActive and refreshPanel
 * drive animation slot 17 through the slot manager, and update detaches the tabs before the base
 * update runs.
 */
public final class TabPanel extends Screen
{
    public Sprite[] tabs = new Sprite[4];
    public int selected = -1;
    public int playerCount = ActionRouter.match().getCount();

    public TabPanel()
    {
        SaveReader reader = TextResources.openResource(204825);
        BattleState match = ActionRouter.match();
        int last = playerCount - 1;
        Sprite backdrop = createBackdrop();
        backdrop.setParent(this);
        // tabs has room for only 4, so a count above 4 throws.
        for (int i = 0; i < playerCount; i++)
        {
            Sprite tab = TextResources.toSprite(reader.getValueAt(i + 41));
            setTab(i, tab);
            tab.setParent(backdrop);
            // Tabs are 40 wide with 2 between and right-aligned to 360: with 4 players, tab 0 sits
            // at 194 and tab 3 at 320.
            tab.setPosition(
                (short) (360 - (playerCount - i) * 40 - (last - i) * 2), 
                (short) 0);
            PlayerState state = match.getPlayer(i);
            if (state.isComputer())
            {
                // A computer player's slider gets the text of entry 49.
                getSlider(i).setText(ActionRouter.textAt(reader, 49));
            }
            showWedges(state, i);
        }

        select(match.getActive());
        refreshPanel();
    }

    public final void select(int slot)
    {
        // The old selection's 37-unit shift is undone before the new one is applied, so shifts
        // never stack; with selected at -1, nothing is undone.
        int prev = selected;
        if (prev != -1)
        {
            shiftRight(prev);
        }
        selected = slot;
        // Every tab up to and including slot moves left, so selecting 2 shifts tabs 0, 1 and 2.
        for (int i = 0; i <= slot; i++)
        {
            Widget cell = getTab(i);
            cell.setPosition(
                (short) (cell.x - 37), 
                cell.y);
        }

        for (int i = 0; i < 4; i++)
        {
            // Always sets 4 sliders, whatever playerCount is.
            getSlider(i).setHighlighted(i == slot);
        }

    }

    public final void refreshPanel()
    {
        SaveReader reader = TextResources.openResource(204825);
        Game.getSlotManager().loadSlot(reader, 17, 55);
    }

    private static Sprite createBackdrop()
    {
        return ActionRouter.spriteAt(TextResources.openResource(204825), 54);
    }

    private void shiftRight(int slot)
    {
        for (int i = 0; i <= slot; i++)
        {
            Widget cell = getTab(i);
            cell.setPosition(
                (short) (cell.x + 37), 
                cell.y);
        }
    }

    public final void update()
    {
        // Tabs are detached from the backdrop, last first, before the screen updates.
        for (int i = playerCount - 1; i >= 0; i--)
        {
            getTab(i).setParent(null);
        }
        super.update();
    }

    private void setTab(int idx, Sprite s)
    {
        tabs[idx] = s;
    }

    private Sprite getTab(int idx)
    {
        return tabs[idx];
    }

    private static Slider getSlider(int i)
    {
        SaveReader reader = TextResources.openResource(204825);
        return TextResources.getSlider(reader, 50 + i);
    }

    public final void showWedges(PlayerState player, int tab)
    {
        for (int i = 0; i < 6; i++)
        {
            // Tab children 3 to 8 show wedges 0 to 5.
            getTab(tab).childAt(3 + i).setVisible(player.hasWedge(i));
        }
    }

    public final void setActive(boolean active)
    {
        int mode = TextResources.resolveMode(active ? TextResources.forwardDirection() : TextResources.backwardDirection());
        SlotManager sm = Game.getSlotManager();
        // If slot 17 is already playing, only its state switches to the new direction; otherwise
        // it starts in that mode.
        if (sm.isSlotPlaying(17))
        {
            SlotManager.setSlotState(17, mode);
        } else
        {
            sm.startSlotAt(17, mode, true);
        }
    }


    /**
     * Slides the tabs in or out and shows what the active player's square does.
     */
    public static void open(int kind, boolean shown)
    {
        BattleState match = ActionRouter.match();
        BoardScreen screen = TextResources.getGameScreen();
        screen.sidebar().setActive(shown);
        screen.hud.showSquare(match.getMap(), match.getActivePlayer().getSquare(), match);
    }
}
