public final class VideoOptionsScreen extends Panel {
    /**
     * Options panel whose menus 4, 5 and 6 reflect music, vibration and the display state.
     */
    public VideoOptionsScreen(int x, int y) {
        super(x, y, GameUtil.scaleIndex(-25), true);
    }

    public final void refresh() {
        ListMenu list = this.menu;
        SaveReader saveDataContext = this.saveData;
        ListMenu parent = TextResources.getMenu(saveDataContext, 6);
        GameUtil.applyStyleZero(parent, TextResources.getDisplayState().isActive() ? 1 : 0);

        parent = TextResources.getMenu(saveDataContext, 4);
        GameUtil.applyStyleZero(parent, DeviceSettings.isMusicOn() ? 1 : 0);

        parent = TextResources.getMenu(saveDataContext, 5);
        GameUtil.applyStyleZero(parent, DeviceSettings.isVibrationOn() ? 1 : 0);

        GameUtil.applyCells(list, 0,
                cells);

        BaseScreen parentScreen = this.parentScreen;
        // Screen 16 as the parent drops the entries flagged -56 and -28.
        if (parentScreen != null && parentScreen.screenId == 16) {
            GameUtil.removeItem(list, GameUtil.indexOfFlag(list, -56));
            GameUtil.removeItem(list, GameUtil.indexOfFlag(list, -28));
        }

        // The highlight tracks whether the focused entry is command -11.
        boolean isSelected = list.getSelectable(list.focusIndex).commandId == -11;
        textResources.setHighlighted(isSelected);
        TextResources.layoutMenu(list);
        super.refresh();
    }

    public final boolean handleKey(Widget widget, int event, int value) {
        boolean handled = super.handleKey(widget, event, value);
        // Focus changes in state 6 toggle the highlight for command -11. Activating any other
        // entry runs its tag as an action.
        if (event == -127 && (widget instanceof Selectable) && this.state == 6) {
            Selectable selectable = (Selectable) widget;
            if (selectable.commandId == -11) {
                TextResources textResources = this.textResources;
                textResources.setHighlighted(value == 1);
            }
        }
        else if (event == -104 && value == 1) {
            ListMenu list = (ListMenu) widget;
            Selectable selectable = list.getSelectable(list.focusIndex);
            if (selectable.commandId != -11) {
                handled = isKeyAllowed(selectable.tag);
            }
        }
        return handled;
    }

    /**
     * Focus index 1 of menu 6 turns the display state on. activate() runs only on an off-to-on
     * change.
     */
    public final void releaseResources() {
        if (saveData != null) {
            ListMenu list = TextResources.getMenu(saveData, 6);
            PlayerState saPlayerState = TextResources.getDisplayState();
            boolean wasActive = saPlayerState.isActive();
            boolean enable = list.focusIndex == 1;
            saPlayerState.setActive(enable);
            if (enable && !wasActive) {
                saPlayerState.activate();
            }
        }
        super.releaseResources();
    }

    public final boolean isKeyAllowed(int action) {
        // The toggle target is read before super applies the action. Sound or vibration then fires
        // only when music or vibration has just been switched on.
        boolean musicTurnedOn = false;
        boolean vibrationTurnedOn = false;
        if (action == -71) {
            musicTurnedOn = !DeviceSettings.isMusicOn();
        }
        if (action == -78) {
            vibrationTurnedOn = !DeviceSettings.isVibrationOn();
        }
        boolean allowed = super.isKeyAllowed(action);
        TextResources textResources = Game.getMainMenu();
        if (musicTurnedOn) {
            textResources.playSound(1);
        }
        if (vibrationTurnedOn) {
            textResources.vibrate(700);
        }
        return allowed;
    }
}
