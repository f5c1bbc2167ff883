public final class MainScreen extends ChoiceCallback
{
    public ListMenu categoryList;
    public ListPanel panel = new ListPanel(2);

    /**
     * Untagged or non-Selectable widgets go to the board; a Selectable of type -40 that is
     * selected shows the effect for the board's focused slot on event -127.
     */
    public final boolean handleEvent(Widget tag, int event, int state) {
        boolean handled = false;
        if (enabled) {
            if (tag == null || !(tag instanceof Selectable)) {
                handled = categoryList.handleEvent(tag, event, state);
            }
            else if (event == -127) {
                final Selectable item = (Selectable)tag;
                if (item.level == -40 && item.visible2) { showCategory(categoryList.focusIndex); handled = true; }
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
        initPanel();
        // The queue is framed round text 150 of resource 180246 (the hub's message, which
        // GameScreen.showBonus shows too), the same resource the board and effects load from.
        final TextBuffer msg = TextResources.toText(TextResources.openResource(180246).getValueAt(150));
        panel.setBody(msg);
        // The board is created last because it is parented to the queue, which must already be
        // configured and laid out.
        createCategoryList();
    }

    public final void onChoice(boolean accepted, Container cell) { super.onChoice(accepted, cell); setVisible(accepted); }
    public final void setPaused(boolean paused) { panel.setPaused(paused); }

    private void resetBoard() {
        panel.setParent((Sprite)null);
        panel.clear();
        // Both are detached; only the queue's content is cleared, and the board reference is kept.
        categoryList.setParent((Sprite)null);
    }

    public final void restart() {
        resetBoard();
    }

    public final int getCategory() {
        return categoryList.focusIndex;
    }

    public final boolean isClosed() {
        if (!enabled) return true; else return false;
    }

    private void showCategory(int category) {
        // Effect animations sit at resource entries 115 onward, so slot 2 loads entry 117; the
        // same slot also picks the queue text.
        final Animation frames = ActionRouter.framesAt(TextResources.openResource(180246), category + 115);
        final Sprite backArrow = categoryList.backArrow;
        // This local shadows the field, so the outer board is reached through MainScreen.this.
        final Sprite forwardArrow = MainScreen.this.categoryList.forwardArrow;
        final ItemList backIcon = (ItemList)backArrow.childAt(0);
        final ItemList forwardIcon = (ItemList)forwardArrow.childAt(0);
        backIcon.setSource(frames);
        forwardIcon.setSource(frames);
        panel.setText(ActionRouter.categoryName(category));
    }

    private void initPanel() {
        panel.configure((short)4, (short)250, (short)353, (short)109, 0, this);
        panel.setListener(this);
    }

    private void createCategoryList() {
        final ListMenu view = TextResources.getListMenu(TextResources.openResource(180246), 48);
        categoryList = view;
        view.setParent(panel);
        ActionRouter.layoutCarouselDefault(view, 0);
    }

    /**
     * Opens the category chooser, or closes it and gives the focused category to the question.
     */
    public final void setOpen(boolean open) {
        enabled = open;
        setVisible(open);
        if (!open && isConfirmed()) {
            ActionRouter.match().assignCategory(getCategory());
        }
    }

    /** A category is focused. */
    public final boolean isConfirmed() {
        return getCategory() >= 0 && getCategory() < 6;
    }
}
