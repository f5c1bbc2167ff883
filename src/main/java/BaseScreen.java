/**
 * Runs one screen's life cycle and routes its input. loadResources opens the layout stream,
 * isReady waits for it, attachSprite reads the root sprite, setupSprites wires the soft keys and
 * menu group, and releaseResources undoes all of this. These calls must come in that order,
 * because attachSprite reads transportStreamStyle and setupSprites does nothing until sprite is
 * set. handleKey passes widget events to ActionRouter, then sends item actions to handleItemAction
 * and key events to dispatchKey. The hooks that do nothing here are left for subclasses to
 * override.
 */
public class BaseScreen extends InputScreen {
	public int                   state;
	public Panel2                 menuGroup;
	public Sprite                      sprite;
	public int                   screenId;
	public BaseScreen                 parent;
	public SaveReader transportStreamStyle;
	public SoftKey                     leftSoftKey;
	public int                   layoutKey;
	public StreamSlot         resource;
	/**
	 * Bit mask read by hasFlag and set by addFlag. The constructor clears it, and subclasses may
	 * replace it whole.
	 */
	public int                   stateFlags;
	public SoftKey                     rightSoftKey;

	public void setupSprites() {
		if (sprite != null) {
			// The soft keys take layout entries 1 and 2 of the stream, so loadResources must
			// already have run.
			leftSoftKey.selectable = ActionRouter.itemAt(transportStreamStyle, 1);
			rightSoftKey.selectable = ActionRouter.itemAt(transportStreamStyle, 2);
			sprite.addFirst(menuGroup);
		}
	}

	public final boolean hasFlag(int mask) {
		if ((stateFlags & mask) != 0)
			return true;
		else
			return false;
	}

	public final void addFlag(int mask) {
		stateFlags |= mask;
	}

	public boolean isKeyAllowed(int action) {
		return Game.getHomeMenu().acceptInput(action);
	}

	public BaseScreen(int screenId, int layoutKey) {
		this.layoutKey = layoutKey;
		stateFlags = 0;
		this.screenId = screenId;
		// Every new screen starts in state 1.
		state = 1;
		leftSoftKey = new SoftKey(1);
		rightSoftKey = new SoftKey(1);
	}

	public void loadResources() {
		resource = TextResources.openStream(layoutKey);
		transportStreamStyle = resource.stream;
	}

	public void attachSprite() {
		SaveReader reader = transportStreamStyle;
		sprite = ActionRouter.spriteAt(reader, 0);
		// After entry 0 is read as the sprite, the shared reader is left at position 3 for later
		// readers.
		reader.position = 3;
	}

	public void createMenuGroup() {
		menuGroup = new Panel2();
	}

	public final void addToMenu(Sprite item) {
		if (menuGroup != null)
			menuGroup.add(item);
	}

	public void clearMenuGroup() {
		menuGroup = null;
	}

	public void onEnter() {
	}

	public boolean isEnterDone() {
		return true;
	}

	public void onEntered() {
	}

	public void updateScreen() {
		// Needs a menu group, so createMenuGroup must have run and clearMenuGroup must not have
		// run since.
		menuGroup.focusFirst();
		TextResources.pointer().flush();
	}

	public void onLeave() {
	}

	public boolean isLeaveDone() {
		return true;
	}

	public boolean handleKey(Widget source, int event, int value) {
		boolean handled = false;
		// These five codes go to ActionRouter first. Code -125 is then also handled by the switch
		// below, so both see it.
		if (event == -127 || event == -126 || event == -128 || event == -125 || event == -122) {
			ActionRouter.handleWidgetEvent(this, source, event, value);
		}
		switch (event) {
			case -125:
				handled = handleItemAction((Selectable) source, value);
				break;

			case -119:
			case -120:
			case -121:
				handled = dispatchKey(event, value);
				break;

			default:
				break;
		}
		return handled;
	}

	public void onResume() {
	}

	public boolean acceptInput(int i) {
		return true;
	}

	public void onKeyPressed(int i) {
	}

	public void onCommand(int i, int j) {
	}

	public boolean handleKeyPress(int key) {
		return false;
	}

	public boolean handleKeyRelease(int key) {
		return false;
	}

	public boolean handleKeyRepeat() {
		return false;
	}

	public static void tickAll() {
		TextResources.getLicense().isPlayerDone();
	}

	public void onTick(int time, int delta) {
	}

	public final boolean checkNetwork() {
		boolean flag = true;
		// While the game setup is paused this returns true without asking the license.
		if (!TextResources.gameSetup.paused)
			flag = TextResources.getLicense().onResume();
		return flag;
	}

	public final void setAllVisible(boolean flag) {
		ActionRouter.itemAt(transportStreamStyle, 1).setVisible(flag);
		ActionRouter.itemAt(transportStreamStyle, 2).setVisible(flag);
	}

	public final boolean handleItemAction(Selectable item, int value) {
		boolean allowed = false;
		// Screen 31 acts on value 1 and every other screen on value 0. For example, screen 5 with
		// value 0 asks isKeyAllowed(item.tag), while screen 31 with value 0 returns false.
		if (value == 0 && screenId != 31 || value == 1 && screenId == 31)
			allowed = isKeyAllowed(item.tag);
		return allowed;
	}

	public void releaseResources() {
		if (menuGroup != null)
			menuGroup.release();
		leftSoftKey.clear();
		rightSoftKey.clear();
		if (sprite != null) {
			sprite.setParent(null);
			sprite = null;
		}
		// The stream is handed back only if one is held, so calling this twice releases nothing
		// the second time.
		if (transportStreamStyle != null) {
			TextResources.releaseStream(resource);
			resource = null;
			transportStreamStyle = null;
		}
	}

	public boolean isReady() {
		// Only the layout resource is checked here. ExtendedScreen adds its own condition on top
		// of this.
		return ActionRouter.isTaskDone(resource);
	}

	/**
	 * Code -121 is treated as a release and -119 (a repeat) skips the hidden-code check (the
	 * CheatCodeHandler); keys 6 and 5 press the right and left soft key, released on -121.
	 */
	public final boolean dispatchKey(int event, int key) {
		boolean released = event == -121;
		boolean handled = false;
		if (event != -119)
			handled = Game.getCheatCodeHandler().handleKey(key, released);
		if (!handled)
			if (released)
				handled = handleKeyRelease(key);
			else if (event == -119)
				handled = handleKeyRepeat();
			else
				handled = handleKeyPress(key);
		// The soft-key fallback runs only when no handler took the key. A repeat (-119) has
		// released false, so it also sets the key pressed.
		if (!handled) {
			if (key == 6) {
				rightSoftKey.setPressed(!released);
				return true;
			}
			if (key == 5) {
				leftSoftKey.setPressed(!released);
				return true;
			}
		}
		return handled;
	}
}
