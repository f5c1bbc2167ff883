public final class VideoOptionsScreen extends Panel {
    /**
     * Options panel whose menus 4, 5 and 6 reflect music, vibration and the display state.
     */
    public VideoOptionsScreen(int x, int y) {
        super(x, y, TextResources.pageIndex(-25), true);
    }

    public final void refresh() {
        ListMenu list = this.list;
        SaveReader saveDataContext = this.transportStreamStyle;
        ListMenu parent = TextResources.getListMenu(saveDataContext, 6);
        ActionRouter.layoutCarouselDefault(parent, Game.getProfile().hasReady() ? 1 : 0);

        parent = TextResources.getListMenu(saveDataContext, 4);
        ActionRouter.layoutCarouselDefault(parent, GameProgress.isMusicOn() ? 1 : 0);

        parent = TextResources.getListMenu(saveDataContext, 5);
        ActionRouter.layoutCarouselDefault(parent, GameProgress.isVibrationOn() ? 1 : 0);

        ActionRouter.layoutScrollableList(list, 0,
                savedIndex);

        BaseScreen parentScreen = this.parent;
        // Screen 16 as the parent drops the entries flagged -56 and -28.
        if (parentScreen != null && parentScreen.screenId == 16) {
            ActionRouter.removeItem(list, ActionRouter.indexOfTag(list, -56));
            ActionRouter.removeItem(list, ActionRouter.indexOfTag(list, -28));
        }

        // The highlight tracks whether the focused entry is command -11.
        boolean isSelected = list.getItem2(list.focusIndex).level == -11;
        frameA.setHighlighted(isSelected);
        TextResources.layoutMenu(list);
        super.refresh();
    }

    public final boolean handleKey(Widget widget, int event, int value) {
        boolean handled = super.handleKey(widget, event, value);
        // Focus changes in state 6 toggle the highlight for command -11. Activating any other
        // entry runs its tag as an action.
        if (event == -127 && (widget instanceof Selectable) && this.flags == 6) {
            Selectable selectable = (Selectable) widget;
            if (selectable.level == -11) {
                SoftKey textResources = this.frameA;
                textResources.setHighlighted(value == 1);
            }
        }
        else if (event == -104 && value == 1) {
            ListMenu list = (ListMenu) widget;
            Selectable selectable = list.getItem2(list.focusIndex);
            if (selectable.level != -11) {
                handled = isKeyAllowed(selectable.tag);
            }
        }
        return handled;
    }

    /**
     * Focus index 1 of menu 6 turns the profile's hints on. The hints already shown are cleared
     * (so they show again) only on an off-to-on change.
     */
    public final void releaseResources() {
        if (transportStreamStyle != null) {
            ListMenu list = TextResources.getListMenu(transportStreamStyle, 6);
            PlayerState saPlayerState = Game.getProfile();
            boolean wasActive = saPlayerState.hasReady();
            boolean enable = list.focusIndex == 1;
            saPlayerState.setReady(enable);
            if (enable && !wasActive) {
                saPlayerState.clearBits();
            }
        }
        super.releaseResources();
    }

    public final boolean isKeyAllowed(int action) {
        // The toggle target is read before super applies the action. Sound or vibration then fires
        // only when music or vibration has just been switched on.
        boolean musicTurnedOn = false;
        boolean vibrationTurnedOn = false;
        Widget values = action == -108 ? list.getItem2(list.focusIndex).target : null;
        if (values instanceof ListMenu) {
            // Select on an on/off row steps its list (the row's target), as its arrows do.
            ((ListMenu) values).selectIndex(1 - ((ListMenu) values).focusIndex);
            values.sendEvent(values, -104, 1);
            return true;
        }
        if (action == -71) {
            musicTurnedOn = !GameProgress.isMusicOn();
        }
        if (action == -78) {
            vibrationTurnedOn = !GameProgress.isVibrationOn();
        }
        boolean allowed = super.isKeyAllowed(action);
        SoundPlayer textResources = Game.getMainMenu();
        if (musicTurnedOn) {
            textResources.playSound(1);
        }
        if (vibrationTurnedOn) {
            textResources.vibrate(700);
        }
        return allowed;
    }
}
