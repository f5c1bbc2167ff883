public final class MainScreen extends ChoiceCallback
{
    public ListMenu board;
    public ListPanel commandQueue = new ListPanel(2);

    /**
     * Untagged or non-Selectable widgets go to the board; a Selectable of type -40 that is
     * selected shows the effect for the board's focused slot on event -127.
     */
    public final boolean handleEvent(Widget tag, int event, int state) {
        boolean handled = false;
        if (enabled) {
            if (tag == null || !(tag instanceof Selectable)) {
                handled = board.handleEvent(tag, event, state);
            }
            else if (event == -127) {
                final Selectable item = (Selectable)tag;
                if (item.level == -40 && item.visible2) { showEffect(board.focusIndex); handled = true; }
            }
        }
        // The superclass still sees every event this screen did not consume; true means either
        // side handled it.
        if (!handled && !super.handleEvent(tag, event, state)) return false;
        return true;
    }

    public MainScreen() {
        // Closed until setOpen: the events of the queue's set-up pass on to the superclass.
        enabled = false;
        // Sizes the screen before the queue is configured and the board is parented to it.
        setBounds((short)0, (short)0, (short)360, (short)610);
        initQueue();
        // The queue is framed round text 150 of resource 180246 (the hub's message, which
        // GameScreen.showBonus shows too), the same resource the board and effects load from.
        final TextBuffer msg = TextResources.toText(TextResources.openResource(180246).getValueAt(150));
        commandQueue.setBody(msg);
        // The board is created last because it is parented to the queue, which must already be
        // configured and laid out.
        createBoardView();
    }

    public final void onChoice(boolean msg, Container widget) { super.onChoice(msg, widget); setVisible(msg); }
    public final void setPaused(boolean paused) { commandQueue.setPaused(paused); }

    private void resetBoard() {
        commandQueue.setParent((Sprite)null);
        commandQueue.clear();
        // Both are detached; only the queue's content is cleared, and the board reference is kept.
        board.setParent((Sprite)null);
    }

    public final void restart() {
        resetBoard();
    }

    public final int getLevel() {
        return board.focusIndex;
    }

    public final boolean isStopped() {
        if (!enabled) return true; else return false;
    }

    private void showEffect(int slot) {
        // Effect animations sit at resource entries 115 onward, so slot 2 loads entry 117; the
        // same slot also picks the queue text.
        final Animation tbl = ActionRouter.framesAt(TextResources.openResource(180246), slot + 115);
        final Sprite panel = board.backArrow;
        // This local shadows the field, so the outer board is reached through MainScreen.this.
        final Sprite board = MainScreen.this.board.forwardArrow;
        final ItemList panelBox = (ItemList)panel.childAt(0);
        final ItemList boardBox = (ItemList)board.childAt(0);
        panelBox.setSource(tbl);
        boardBox.setSource(tbl);
        commandQueue.setText(ActionRouter.categoryName(slot));
    }

    private void initQueue() {
        commandQueue.configure((short)4, (short)250, (short)353, (short)109, 0, this);
        commandQueue.setListener(this);
    }

    private void createBoardView() {
        final ListMenu view = TextResources.getListMenu(TextResources.openResource(180246), 48);
        board = view;
        view.setParent(commandQueue);
        ActionRouter.layoutCarouselDefault(view, 0);
    }

    /**
     * Opens the category chooser, or closes it and gives the focused category to the question.
     */
    public final void setOpen(boolean open) {
        enabled = open;
        setVisible(open);
        if (!open && isConfirmed()) {
            ActionRouter.match().assignCategory(getLevel());
        }
    }

    /** A category is focused. */
    public final boolean isConfirmed() {
        return getLevel() >= 0 && getLevel() < 6;
    }
}
