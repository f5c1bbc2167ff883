public final class MainScreen extends ChoiceCallback
{
    public ListMenu categoryList;
    public ListPanel panel = new ListPanel(2);

    /**
     * Untagged or non-Selectable widgets go to the category list; a Selectable of type -40 that
     * is selected shows the list's focused category on event -127.
     */
    public final boolean handleEvent(Widget tag, int event, int state) {
        boolean handled = false;
        if (shown) {
            if (tag == null || !(tag instanceof Selectable)) {
                handled = categoryList.handleEvent(tag, event, state);
            }
            else if (event == -127) {
                final Selectable item = (Selectable)tag;
                if (item.type == -40 && item.itemVisible) { showCategory(categoryList.focusIndex); handled = true; }
            }
        }
        // The superclass still sees every event this screen did not consume; true means either
        // side handled it.
        if (!handled && !super.handleEvent(tag, event, state)) return false;
        return true;
    }

    public MainScreen() {
        // Closed until setOpen: the events of the panel's set-up pass on to the superclass.
        shown = false;
        // Sizes the screen before the panel is configured and the category list is parented to it.
        setBounds((short)0, (short)0, (short)360, (short)610);
        initPanel();
        // The panel is framed round text 150 of resource 180246 (the hub's message, which
        // GameScreen.showBonus shows too), the same resource the list and its frames load from.
        panel.setBody(TextResources.toText(TextResources.openResource(180246).getValueAt(150)));
        // The category list is created last because it is parented to the panel, which must
        // already be configured and laid out.
        createCategoryList();
    }

    public final void onChoice(boolean accepted, Container cell) { super.onChoice(accepted, cell); setVisible(accepted); }
    public final void setPaused(boolean paused) { panel.setPaused(paused); }

    private void resetBoard() {
        panel.setParent(null);
        panel.clear();
        // Both are detached; only the panel's content is cleared, and the list reference is kept.
        categoryList.setParent(null);
    }

    public final void restart() {
        resetBoard();
    }

    public final int getCategory() {
        return categoryList.focusIndex;
    }

    public final boolean isClosed() {
        if (!shown) return true; else return false;
    }

    private void showCategory(int category) {
        // The category frames sit at resource entries 115 onward, so category 2 loads entry 117;
        // the same category also picks the panel text.
        final Animation frames = ActionRouter.framesAt(TextResources.openResource(180246), category + 115);
        final Sprite backArrow = categoryList.backArrow;
        final Sprite forwardArrow = categoryList.forwardArrow;
        final ItemList backIcon = (ItemList)backArrow.childAt(0);
        final ItemList forwardIcon = (ItemList)forwardArrow.childAt(0);
        backIcon.setSource(frames);
        forwardIcon.setSource(frames);
        panel.setTitle(ActionRouter.categoryName(category));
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
        shown = open;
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
