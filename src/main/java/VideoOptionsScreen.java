/**
 * Options panel that shows profile and progress switches as two-state carousels and writes the
 * hints switch back when it closes. refresh sets each carousel's focus (1 for on), lays the list
 * out, removes two tagged rows when opened from screen 16, and highlights the left soft key when
 * the focused row has type -11. handleKey keeps that highlight in step with focus changes and
 * sends -104 notifications from non -11 rows to isKeyAllowed by their tag. isKeyAllowed flips an
 * on/off row when -108 arrives, and after the base handling plays sound 1 or vibrates when music
 * or vibration was off before.
 */
public final class VideoOptionsScreen extends Panel {
    /**
     * Options panel whose menus 4, 5 and 6 reflect music, vibration and hints.
     */
    public VideoOptionsScreen(int screenId, int layoutKey) {
        super(screenId, layoutKey, TextResources.pageIndex(-25), true);
    }

    public final void refresh() {
        ListMenu list = this.list;
        SaveReader reader = this.transportStreamStyle;
        ListMenu switchList = TextResources.getListMenu(reader, 6);
        ActionRouter.layoutCarouselDefault(switchList, Game.getProfile().hasReady() ? 1 : 0);

        switchList = TextResources.getListMenu(reader, 4);
        ActionRouter.layoutCarouselDefault(switchList, GameProgress.isMusicOn() ? 1 : 0);

        switchList = TextResources.getListMenu(reader, 5);
        ActionRouter.layoutCarouselDefault(switchList, GameProgress.isVibrationOn() ? 1 : 0);

        ActionRouter.layoutScrollableList(list, 0,
                savedIndex);

        BaseScreen parentScreen = this.parent;
        if (parentScreen != null && parentScreen.screenId == 16) {
            // Rows are removed after layoutScrollableList, so the menu layout below sees the
            // shortened list.
            ActionRouter.removeItem(list, ActionRouter.indexOfTag(list, -56));
            ActionRouter.removeItem(list, ActionRouter.indexOfTag(list, -28));
        }

        boolean isSelected = list.getSelectable(list.focusIndex).type == -11;
        leftSoftKey.setHighlighted(isSelected);
        TextResources.layoutMenu(list);
        super.refresh();
    }

    public final boolean handleKey(Widget widget, int event, int value) {
        boolean handled = super.handleKey(widget, event, value);
        // Focus changes update the soft-key highlight only while the screen is in state 6.
        if (event == -127 && (widget instanceof Selectable) && this.state == 6) {
            Selectable selectable = (Selectable) widget;
            if (selectable.type == -11) {
                leftSoftKey.setHighlighted(value == 1);
            }
        }
        else if (event == -104 && value == 1) {
            ListMenu menu = (ListMenu) widget;
            Selectable selectable = menu.getSelectable(menu.focusIndex);
            // Rows of type -11 are left to the base handling.
            if (selectable.type != -11) {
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
            ListMenu hintsSwitch = TextResources.getListMenu(transportStreamStyle, 6);
            PlayerState profile = Game.getProfile();
            boolean wasActive = profile.hasReady();
            boolean enable = hintsSwitch.focusIndex == 1;
            profile.setReady(enable);
            if (enable && !wasActive) {
                profile.clearBits();
            }
        }
        super.releaseResources();
    }

    public final boolean isKeyAllowed(int action) {
        boolean musicTurnedOn = false;
        boolean vibrationTurnedOn = false;
        Widget target = action == -108 ? list.getSelectable(list.focusIndex).target : null;
        if (target instanceof ListMenu) {
            // Select on an on/off row steps its list (the row's target), as its arrows do.
            ((ListMenu) target).selectIndex(1 - ((ListMenu) target).focusIndex);
            target.sendEvent(target, -104, 1);
            return true;
        }
        if (action == -71) {
            // Checked before the base handling runs, so the feedback after it only fires for a
            // switch from off.
            musicTurnedOn = !GameProgress.isMusicOn();
        }
        if (action == -78) {
            vibrationTurnedOn = !GameProgress.isVibrationOn();
        }
        boolean allowed = super.isKeyAllowed(action);
        SoundPlayer sound = Game.getMainMenu();
        if (musicTurnedOn) {
            sound.playSound(1);
        }
        if (vibrationTurnedOn) {
            sound.vibrate(700);
        }
        return allowed;
    }
}
