public class BaseScreen extends InputScreen {
	public int                   flags;
	public Panel2                 menuGroup;
	public Sprite                      sprite;
	public int                   screenId;
	public BaseScreen                 parent;
	public SaveReader transportStreamStyle;
	public SoftKey                     frameA;
	public int                   screenIndex;
	public StreamSlot         resource;
	public int                   stateFlags;
	public SoftKey                     frameB;

	/**
	 * Does nothing until attachSprite has set sprite.
	 */
	public void setupSprites() {
		if (sprite != null) {
			Selectable first = ActionRouter.itemAt(transportStreamStyle, 1);
			frameA.selectable = first;
			Selectable second = ActionRouter.itemAt(transportStreamStyle, 2);
			frameB.selectable = second;
			sprite.addFirst(menuGroup);
		}
	}

	public final boolean hasFlag(int i) {
		if ((stateFlags & i) != 0)
			return true;
		else
			return false;
	}

	public final void addFlag(int i) {
		stateFlags |= i;
	}

	public boolean isKeyAllowed(int i) {
		return Game.getHomeMenu().acceptInput(i);
	}

	public BaseScreen(int i, int j) {
		screenIndex = j;
		stateFlags = 0;
		screenId = i;
		flags = 1;
		frameA = new SoftKey(1);
		frameB = new SoftKey(1);
	}

	public void loadResources() {
		resource = TextResources.openStream(screenIndex);
		transportStreamStyle = resource.stream;
	}

	public void attachSprite() {
		SaveReader reader = transportStreamStyle;
		sprite = ActionRouter.spriteAt(reader, 0);
		// Reset after loading so later reads from the reader start at value 3.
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

	public boolean canExit() {
		return true;
	}

	public void onExit() {
	}

	public void updateScreen() {
		menuGroup.focusFirst();
		TextResources.pointer().flush();
	}

	public void onPause() {
	}

	public boolean canReturn() {
		return true;
	}

	/**
	 * These event codes go to ActionRouter first, then are still handled below.
	 */
	public boolean handleKey(Widget source, int i, int j) {
		boolean handled = false;
		if (i == -127 || i == -126 || i == -128 || i == -125 || i == -122) {
			ActionRouter.handleWidgetEvent(this, source, i, j);
		}
		switch (i) {
			case -125:
				handled = checkLevelKey((Selectable) source, j);
				break;

			case -119:
			case -120:
			case -121:
				handled = dispatchKey(i, j);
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

	public boolean isKeyHeld(int i) {
		return false;
	}

	public boolean isKeyReleased(int i) {
		return false;
	}

	public boolean isPlayerDone() {
		return false;
	}

	public static void tickAll() {
		TextResources.getLicense().isPlayerDone();
	}

	public void onResize(int i, int j) {
	}

	public final boolean checkNetwork() {
		boolean flag = true;
		if (!TextResources.gameSetup.paused)
			flag = TextResources.getLicense().onResume();
		return flag;
	}

	public final void setAllVisible(boolean flag) {
		ActionRouter.itemAt(transportStreamStyle, 1).setVisible(flag);
		ActionRouter.itemAt(transportStreamStyle, 2).setVisible(flag);
	}

	public final boolean checkLevelKey(Selectable item, int j) {
		boolean allowed = false;
		// Screen 31 reacts to value 1; every other screen reacts to value 0.
		if (j == 0 && screenId != 31 || j == 1 && screenId == 31)
			allowed = isKeyAllowed(item.tag);
		return allowed;
	}

	public void releaseResources() {
		if (menuGroup != null)
			menuGroup.release();
		frameA.clear();
		frameB.clear();
		if (sprite != null) {
			sprite.setParent(null);
			sprite = null;
		}
		// The stream is released only if loadResources ran; both references are cleared so a
		// second call does nothing.
		if (transportStreamStyle != null) {
			TextResources.releaseStream(resource);
			resource = null;
			transportStreamStyle = null;
		}
	}

	public boolean isReady() {
		return ActionRouter.isTaskDone(resource);
	}

	/**
	 * Code -121 is treated as a release and -119 skips the timer slot check; values 6 and 5 toggle
	 * frameB and frameA, switched off on release.
	 */
	public final boolean dispatchKey(int i, int j) {
		boolean flag = i == -121;
		boolean handled = false;
		if (i != -119)
			handled = Game.getCheatCodeHandler().handleKey(j, flag);
		if (!handled)
			if (flag)
				handled = isKeyReleased(j);
			else if (i == -119)
				handled = isPlayerDone();
			else
				handled = isKeyHeld(j);
		if (!handled) {
			if (j == 6) {
				SoftKey s1 = frameB;
				s1.setActive(!flag);
				return true;
			}
			if (j == 5) {
				SoftKey o = frameA;
				o.setActive(!flag);
				return true;
			}
		}
		return handled;
	}
}
