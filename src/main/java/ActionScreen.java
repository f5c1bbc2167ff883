/**
 * Builds a yes/no prompt: refresh tags two buttons with command ids, takes their labels from
 * consecutive text entries starting at labelIndex, and puts the message at lineIndex into a
 * scrolling text area. When the message is at most 270 pixels tall, the text area shrinks to fit
 * and the button list moves up to sit just below it, which getAreaHeight then reports. handleKey
 * offers every event to the scrolling list first and passes it to the panel only when the list
 * does not take it.
 */
public final class ActionScreen extends Panel
{
    /**
     * Command id tagged on item 9; zero selects the branch that moves that button into the menu
     * instead of giving it a second label.
     */
    public int noCommand;
    public int yesCommand;
    /**
     * Text index of the first button label; the second button uses the next index, so the public
     * constructor's 20 gives labels 20 and 21.
     */
    public int labelIndex;
    /**
     * Text index of the message, filled from the constructor's titleIndex.
     */
    public int lineIndex;

    public final boolean handleKey(Widget source, int event, int value)
    {
        if (TextResources.getList(transportStreamStyle, 4).handleEvent(source, event, value))
            return true;
        return super.handleKey(source, event, value);
    }

    public final void refresh()
    {
        super.refresh();
        final SaveReader r = transportStreamStyle;
        final ListMenu m = list;
        Selectable button;

        button = ActionRouter.itemAt(r, 8);
        // The cast keeps only the low 8 bits, sign-extended: a command of 200 becomes the tag -56.
        button.tag = (short)(byte)yesCommand;

        ((Slider) button.childAt(0)).setText(ActionRouter.textAt(r, labelIndex));

        button = ActionRouter.itemAt(r, 9);
        button.tag = (short)(byte)noCommand;

        ActionRouter.layoutCarouselDefault(m, savedIndex);

        // With a noCommand of 0, the no button is moved into the menu and item 1 is removed.
        if (noCommand == 0)
        {
            button.setParent(m);
            ActionRouter.removeItem(m, 1);
        }
        else
        {
            ((Slider) button.childAt(0)).setText(ActionRouter.textAt(r, labelIndex + 1));
        }

        final TextBuffer message = textAt(r, lineIndex);

        final ScrollableItemList scroller = TextResources.getList(r, 4);
        Slider title;

        title = (Slider) scroller.getItem(0);
        title.setText(message);

        final short height = title.height;

        // Taller messages keep the laid-out size and scroll; shorter ones shrink the area, so a
        // height of 100 moves the button list to y 362.
        if (height <= 270)
        {
            scroller.setSize((short)305, height);
            ActionRouter.spriteAt(r, 5).setSize((short)305, height);

            ActionRouter.spriteAt(r, 6).setVisible(false);

            list.setPosition(list.x, (short)(262 + height));
        }

        scroller.alignScroll();

        attachLayer(scroller);
        return;
    }

    private static TextBuffer textAt(SaveReader r, int index)
    {
        return TextResources.toText(r.getValueAt(index));
    }

    private ActionScreen(int screenId, int layoutKey, int yesCommand, int noCommand, int titleIndex,
            int labelIndex, int pageIndex)
    {
        // pageIndex == 6 is replaced by noIndex(). The public constructor already passes
        // noIndex(), so this applies only to direct calls.
        super(screenId, layoutKey, pageIndex == 6 ? TextResources.noIndex() : pageIndex, true);

        this.yesCommand = yesCommand;
        this.noCommand = noCommand;
        this.lineIndex = titleIndex;
        this.labelIndex = labelIndex;
        state |= 0x10;
    }

    public ActionScreen(int screenId, int layoutKey, int yesCommand, int noCommand, int titleIndex)
    {
        this(screenId, layoutKey, yesCommand, noCommand, titleIndex, 20);
    }

    private ActionScreen(int screenId, int layoutKey, int yesCommand, int noCommand, int titleIndex,
            int labelIndex)
    {
        this(screenId, layoutKey, yesCommand, noCommand, titleIndex, labelIndex, TextResources.noIndex());
    }

    public final short getAreaHeight()
    {
        final short rx = list.y;
        // A list at y 523 gives 416; any other y gives y - 133, so a list moved to 362 by refresh
        // gives 229.
        return (short)(rx == 523 ? 416 : rx - 133);
    }
}
