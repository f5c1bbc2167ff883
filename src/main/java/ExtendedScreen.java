/**
 * Extends the base screen with a ViewHolder that is bound to list menu entry 3. The controller is
 * allocated along with the resources, set up after the base sprites, and released before the base.
 * isReady waits for both.
 */
public final class ExtendedScreen extends BaseScreen {
	public ViewHolder    controller;

	public final boolean isKeyAllowed(int action) {
		boolean flag = super.isKeyAllowed(action);
		// -71 and -72 are answered as -94. -108 is re-asked recursively with the tag of the
		// focused menu item.
		if (action == -71 || action == -72)
			flag = super.isKeyAllowed(-94);
		else if (action == -108) {
			ListMenu menu = TextResources.getListMenu(transportStreamStyle, 3);
			flag = isKeyAllowed(menu.getSelectable(menu.focusIndex).tag);
		}
		return flag;
	}

	public ExtendedScreen(int screenId, int layoutKey) {
		super(screenId, layoutKey);
		controller = new ViewHolder(0);
		// Replaces the base's cleared flags with the single bit 2048.
		stateFlags = 2048;
	}

	public final void loadResources() {
		super.loadResources();
		controller.allocate();
	}

	public final void setupSprites() {
		super.setupSprites();
		ListMenu menu = TextResources.getListMenu(transportStreamStyle, 3);
		menu.selectIndex(0);
		ViewHolder holder = controller;
		holder.load();
		holder.buildSprite();
		holder.attach(menu);
		holder.moveToRow(menu);
		holder.repaint();
	}

	public final void updateScreen() {
		super.updateScreen();
		ListMenu menu = TextResources.getListMenu(transportStreamStyle, 3);
		Widget first = menu.getSelectable(0);
		menu.selectIndex(0, true);
		first.focus();
	}

	public final void releaseResources() {
		controller.release();
		super.releaseResources();
	}

	public final boolean isReady() {
		return super.isReady() && controller.isLoaded();
	}
}
