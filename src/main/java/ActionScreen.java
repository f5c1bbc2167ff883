public final class ActionScreen extends Panel
{
    public int mode;
    public int scoreIndex;
    public int baseIndex;
    public int lineIndex;

    public final boolean handleKey(Widget sink, int key, int type)
    {
        if (TextResources.getList(transportStreamStyle, 4).handleEvent(sink, key, type))
            return true;
        return super.handleKey(sink, key, type);
    }

    public final void refresh()
    {
        super.refresh();
        final SaveReader r = transportStreamStyle;
        final ListMenu m = list;
        Selectable medals;

        medals = ActionRouter.itemAt(r, 8);
        medals.tag = (short)(byte)scoreIndex;

        ((Slider) medals.childAt(0)).setText(ActionRouter.textAt(r, baseIndex));

        medals = ActionRouter.itemAt(r, 9);
        medals.tag = (short)(byte)mode;

        ActionRouter.layoutCarouselDefault(m, savedIndex);

        // In mode 0, the selectable is moved into the menu and item 1 is removed from it.
        if (mode == 0)
        {
            medals.setParent(m);
            ActionRouter.removeItem(m, 1);
        }
        else
        {
            ((Slider) medals.childAt(0)).setText(ActionRouter.textAt(r, baseIndex + 1));
        }

        final TextBuffer r0 = findPanel(r, lineIndex);

        final ScrollableItemList panel = TextResources.getList(r, 4);
        Slider title;

        title = (Slider) panel.getItem(0);
        title.setText(r0);

        final short height = title.height;

        // Content at most 270 high is shrunk to fit. The scroll sprite 6 is disabled, and the menu
        // moves to sit just below, at 262 + height.
        if (height <= 270)
        {
            panel.setSize((short)305, height);
            ActionRouter.spriteAt(r, 5).setSize((short)305, height);

            ActionRouter.spriteAt(r, 6).setVisible(false);

            list.setPosition(list.x, (short)(262 + height));
        }

        panel.alignScroll();

        attachLayer(panel);
        return;
    }

    private static TextBuffer findPanel(SaveReader r, int index)
    {
        return TextResources.toText(r.getValueAt(index));
    }

    private ActionScreen(int x, int y, int scoreIndex, int mode, int titleIndex, int page, int s)
    {
        // s == 6 is replaced by noIndex(). The public constructor already passes
        // noIndex(), so this applies only to direct calls.
        super(x, y, s == 6 ? TextResources.noIndex() : s, true);

        this.scoreIndex = scoreIndex;
        this.mode = mode;
        this.lineIndex = titleIndex;
        this.baseIndex = page;
        flags |= 0x10;
    }

    public ActionScreen(int x, int y, int scoreIndex, int mode, int titleIndex)
    {
        this(x, y, scoreIndex, mode, titleIndex, 20);
    }

    private ActionScreen(int x, int y, int scoreIndex, int mode, int titleIndex, int page)
    {
        this(x, y, scoreIndex, mode, titleIndex, page, TextResources.noIndex());
    }

    public final short computeX()
    {
        final short rx = list.y;
        // The menu y of 523 maps to 416 as a special case. Any other y is offset by -133.
        return (short)(rx == 523 ? 416 : rx - 133);
    }
}
