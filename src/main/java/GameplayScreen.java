/**
 * Shows a level list, one cloned template item for each reachable level, plus a detail area for
 * the focused level. refresh builds the items, hides the locked ones, lays out a carousel, and
 * configures a ticker with a scroll bar. selectIndex fills the record text with the best score and
 * three medal limits, then sets the medal image. The key hooks keep that detail area in sync with
 * the menu focus, and releaseResources releases every cloned item before the base cleanup.
 */
public final class GameplayScreen extends Panel {
	public ProgressBar      tickerView;
	public AnimatedScroll           ticker;
	/**
	 * -1 means nothing is shown. selectIndex does nothing when asked for the index already shown,
	 * so refresh resets this to force an update.
	 */
	public int selectedIndex;

	public final boolean isKeyAllowed(int action) {
		PlayerState setup = TextResources.getSetup();
		// Stores the focused level as bits and its par in the setup before the base handles the
		// key.
		if (action == -86) {
			byte level = (byte) TextResources.getListMenu(transportStreamStyle, 3).focusIndex;
			int par = Game.getProfile().stats.getPar(level);
			if (!setup.ready)
				setup.resetAll();
			setup.bits = level;
			setup.level = par;

		}
		if (action == -15) {
			int idx = TextResources.getListMenu(transportStreamStyle, 3).focusIndex;
			if (idx >= 0)
				selectIndex(idx);
		}
		return super.isKeyAllowed(action);
	}

	public final boolean handleKey(Widget source, int event, int value) {
		// Swallows -127 with value 0 from selectable items before the base sees it.
		if ((source instanceof Selectable) && event == -127 && value == 0)
			return true;
		// -125 with value 3 updates the details, then still goes on to the base.
		if (event == -125 && value == 3) {
			int idx = TextResources.getListMenu(transportStreamStyle, 3).focusIndex;
			if (idx >= 0) {
				selectIndex(idx);
			}
		}
		return super.handleKey(source, event, value);
	}

	public GameplayScreen(int screenId, int layoutKey) {
		super(screenId, layoutKey, TextResources.pageIndex(-36), true);
		selectedIndex = -1;
		ticker = new AnimatedScroll();
		tickerView = new ProgressBar();
	}

	public final void refresh() {
		selectedIndex = -1;
		final ListMenu menu = super.list;
		final PlayerState profile = Game.getProfile();
		// Count is the peak plus two, capped at 25. A peak of 5 gives 7 items, and a peak of 40
		// gives 25.
		int count = 2 + profile.stats.getPeak();
		if (count > 25) count = 25;
		menu.setCapacity(count);
		Selectable source = ActionRouter.itemAt(transportStreamStyle, 9);
		TextBuffer template = ActionRouter.textAt(transportStreamStyle, 14);
		for (int level = 0; level < count; level++) {
			Selectable clone = (Selectable) TextResources.cloneItem(source);
			Slider slider = (Slider) clone.childAt(0);
			TextBuffer label = new TextBuffer(template, 1);
			// The label shows level + 1, so level 0 reads 1.
			ActionRouter.replacePlaceholder(label, 0, new TextBuffer(level + 1, 1));
			slider.setText(label);
			boolean unlocked = profile.isWithinRange(level);
			clone.setVisible(unlocked);
			if (unlocked)
				savedIndex = level;
			ActionRouter.insertItem(menu, clone, level);
		}
		// Focus goes to the record index plus one, passed to wrap with the range 0 to 24, which
		// matches the 25-item cap.
		savedIndex = ActionRouter.wrap(Game.getProfile().stats.getRecordIndex() + 1, 0, 24);
		ActionRouter.layoutCarousel(menu, savedIndex, (byte) -15);
		TextItem medal = getMedalView();
		alignTo(medal);
		ticker.configure(0, 1, 22, 1000, 60);
		ProgressBar bar = tickerView;
		bar.configure(false, false, (short) 60, (short) 0);
		bar.active = true;
		// The bar gets a fixed size of 305 by 30.
		bar.setSize((short) 305, (short) 30);
		Sprite holder = ActionRouter.spriteAt(transportStreamStyle, 10);
		TextResources.bindScrollBar(holder, bar);
		bar.setParent(holder);
		// Fills the detail area for the current focus before the base refresh.
		selectIndex(menu.focusIndex);
		super.refresh();
	}

	/**
	 * Fixed height of the area.
	 */
	public final short getAreaHeight() {
		return 345;
	}

	private void selectIndex(int level) {
		PlayerStats stats = Game.getProfile().stats;
		if (level == selectedIndex)
			return;
		selectedIndex = level;
		// Entry 12 is the record template, and entry 13 is the best-score template inserted into
		// it.
		TextBuffer record = new TextBuffer(ActionRouter.textAt(transportStreamStyle, 12), 1);
		TextBuffer bestText = new TextBuffer(1);
		int best = stats.getBest(level);
		// A best of -1 (none yet) leaves bestText empty, so the record text gets no best.
		if (best != -1) {
			bestText.assignFrom(ActionRouter.textAt(transportStreamStyle, 13));
			ActionRouter.replacePlaceholder(bestText, 0, new TextBuffer(best, 1));
		}
		ActionRouter.replacePlaceholder(record, 0, bestText);
		int par = Game.getProfile().stats.getPar(level);
		// Fills placeholders 1 to 3 with the three medal limits computed from the par.
		for (int i = 0; i < 3; i++) {
			int limit = TextResources.medalLimit(i, par);
			ActionRouter.replacePlaceholder(record, TextResources.slotIndex(1 + i), new TextBuffer(limit, 1));
		}
		Slider slider = TextResources.getSlider(transportStreamStyle, 11);
		slider.setText(record);
		slider.setSize(slider.textWidth(), slider.height);
		ActionRouter.centerInParent(slider);
		ticker.attach(tickerView);
		showMedal(level);
	}

	private TextItem getMedalView() {
		return ActionRouter.imageAt(transportStreamStyle, 4);
	}

	private void showMedal(int level) {
		int par = Game.getProfile().stats.getPar(level);
		PlayerStats stats = Game.getProfile().stats;
		int baseIndex = 5;
		// The medal image is entry 5 plus the rank, so rank 2 loads entry 7.
		int gradeIdx = ActionRouter.percentRank(stats.getBest(level), par);
		int resIndex = baseIndex + gradeIdx;
		ImageSource img = TextResources.readImage(transportStreamStyle, resIndex);
		TextItem medal = getMedalView();
		medal.setImage(img);
	}

	public final void releaseResources() {
		SaveReader style = transportStreamStyle;
		ProgressBar bar = tickerView;
		if (style != null) {
			ListMenu v = TextResources.getListMenu(style, 3);
			// Walks from the end and releases each clone, then resets the count to zero.
			for (int i = v.getCount() - 1; i >= 0; i--) {
				Widget cell = v.getSelectable(i);
				TextResources.releaseItem(cell);
			}

			v.count = 0;
			// The ticker and scroll bar are unbound only while a stream is held, but the bar is
			// always detached.
			ticker.attach(null);
			Sprite holder = ActionRouter.spriteAt(style, 10);
			TextResources.unbindScrollBar(bar, holder);
		}
		bar.setParent(null);
		super.releaseResources();
	}
}
