public final class AudioOptionsScreen extends Panel {
    public AudioOptionsScreen(int posX, int posY) {
        super(posX, posY, TextResources.pageIndex(-18), true);
    }

    /**
     * Styles menus 5, 6 and 7 from saved data before layout. When a game can be resumed, its entry
     * (4) is put first and item 2 (the computer, kept from that game) is removed, so menu indices
     * shift before layout.
     */
    public final void refresh() {
        SaveReader dataSaver = this.transportStreamStyle;
        ListMenu list = this.list;
        ListMenu hdrListMenu = TextResources.getListMenu(dataSaver, 5);
        ActionRouter.layoutCarouselDefault(hdrListMenu, 5);
        hdrListMenu = TextResources.getListMenu(dataSaver, 6);
        ActionRouter.layoutCarouselDefault(hdrListMenu, 0);
        hdrListMenu = TextResources.getListMenu(dataSaver, 7);
        ActionRouter.layoutCarouselDefault(hdrListMenu, 1);

        if (TextResources.getSetup().isReady()) {
            Selectable userName = ActionRouter.itemAt(dataSaver, 4);
            userName.target = list;
            ActionRouter.removeItem(list, 2);
            // The entry that continues the saved game comes first.
            ActionRouter.insertItem(list, userName, 0);
        }

        TextResources.layoutMenu(list);
        ActionRouter.layoutScrollableList(list, 0,
                savedIndex);
        super.refresh();
    }

    public final boolean isKeyAllowed(int action) {
        SaveReader dataSaver = this.transportStreamStyle;
        PlayerState saPlayerState;

        if (action == -86) {
            saPlayerState = TextResources.getSetup();
            // The reset comes before the choices are stored: it sets count back to 6 and level to 0.
            if (!saPlayerState.isReady()) {
                saPlayerState.resetAll();
            }
            // Menu 5's focus is stored 1-based as the count of wedges to win.
            int mode = TextResources.getListMenu(dataSaver, 5).focusIndex + 1;
            saPlayerState.setCount(mode);

            int nickname = TextResources.getListMenu(dataSaver, 6).focusIndex;
            saPlayerState.setLevel(nickname);

            // Option 7 is applied only when the player is not ready, after a full reset. Mapped
            // option 3 pairs with 0, and any other mapped value pairs with 2.
            if (!saPlayerState.isReady()) {
                nickname = TextResources.getListMenu(dataSaver,
                        7).focusIndex;

                nickname = TextResources.mapOption(nickname);
                int other = nickname != 3 ? 2 : 0;
                saPlayerState.putLevel(1, other, nickname);
            }
        }

        return super.isKeyAllowed(action);
    }
}
