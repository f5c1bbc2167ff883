public final class AudioOptionsScreen extends Panel {
    public AudioOptionsScreen(int screenId, int layoutKey) {
        super(screenId, layoutKey, TextResources.pageIndex(-18), true);
    }

    /**
     * Styles menus 5, 6 and 7 from saved data before layout. When a game can be resumed, its entry
     * (4) is put first and item 2 (the computer, kept from that game) is removed, so menu indices
     * shift before layout.
     */
    public final void refresh() {
        SaveReader reader = this.transportStreamStyle;
        ListMenu list = this.list;
        ListMenu choiceList = TextResources.getListMenu(reader, 5);
        ActionRouter.layoutCarouselDefault(choiceList, 5);
        choiceList = TextResources.getListMenu(reader, 6);
        ActionRouter.layoutCarouselDefault(choiceList, 0);
        choiceList = TextResources.getListMenu(reader, 7);
        ActionRouter.layoutCarouselDefault(choiceList, 1);

        if (TextResources.getSetup().isReady()) {
            Selectable resumeEntry = ActionRouter.itemAt(reader, 4);
            resumeEntry.target = list;
            ActionRouter.removeItem(list, 2);
            // The entry that continues the saved game comes first.
            ActionRouter.insertItem(list, resumeEntry, 0);
        }

        TextResources.layoutMenu(list);
        ActionRouter.layoutScrollableList(list, 0,
                savedIndex);
        super.refresh();
    }

    public final boolean isKeyAllowed(int action) {
        SaveReader reader = this.transportStreamStyle;
        PlayerState setup;

        if (action == -86) {
            setup = TextResources.getSetup();
            // The reset comes before the choices are stored: it sets count back to 6 and level to 0.
            if (!setup.isReady()) {
                setup.resetAll();
            }
            // Menu 5's focus is stored 1-based as the count of wedges to win.
            int wedges = TextResources.getListMenu(reader, 5).focusIndex + 1;
            setup.setCount(wedges);

            int choice = TextResources.getListMenu(reader, 6).focusIndex;
            setup.setLevel(choice);

            // Option 7 is applied only when the player is not ready, after a full reset. Mapped
            // option 3 pairs with 0, and any other mapped value pairs with 2.
            if (!setup.isReady()) {
                choice = TextResources.getListMenu(reader,
                        7).focusIndex;

                choice = TextResources.mapOption(choice);
                int opponentLevel = choice != 3 ? 2 : 0;
                setup.putLevel(1, opponentLevel, choice);
            }
        }

        return super.isKeyAllowed(action);
    }
}
