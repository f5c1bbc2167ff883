public final class GameplayScreen extends Panel {
	public ProgressBar      trail;
	public AnimatedScroll           counter;
	public int selectedIndex;

	public final boolean isKeyAllowed(int m) {
		PlayerState state = TextResources.getSetup();
		// Stores the focused list index as bits and its level count in the player state before the
		// base handles the key.
		if (m == -86) {
			byte idx = (byte) TextResources.getListMenu(transportStreamStyle, 3).focusIndex;
			int lv = Game.getProfile().stats.getPar(idx);
			if (!state.ready)
				state.resetAll();
			state.bits = idx;
			state.level = lv;

		}
		if (m == -15) {
			int idx = TextResources.getListMenu(transportStreamStyle, 3).focusIndex;
			if (idx >= 0)
				selectIndex(idx);
		}
		return super.isKeyAllowed(m);
	}

	/**
	 * A Selectable event -127 with value 0 is consumed here without reaching the base.
	 */
	public final boolean handleKey(Widget q, int i, int j) {
		if ((q instanceof Selectable) && i == -127 && j == 0)
			return true;
		if (i == -125 && j == 3) {
			int idx = TextResources.getListMenu(transportStreamStyle, 3).focusIndex;
			if (idx >= 0) {
				selectIndex(idx);
			}
		}
		return super.handleKey(q, i, j);
	}

	public GameplayScreen(int i, int j) {
		super(i, j, TextResources.pageIndex(0xffffffdc), true);
		selectedIndex = -1;
		counter = new AnimatedScroll();
		trail = new ProgressBar();
	}

	public final void refresh() {
		selectedIndex = -1;
		final ListMenu menu = super.list;
		final PlayerState state = Game.getProfile();
		// Shows two rows past the peak, capped at 25: peak 30 gives 25 rows.
		int count = 2 + state.stats.getPeak();
		if (count > 25) count = 25;
		menu.setCapacity(count);
		Selectable source = ActionRouter.itemAt(transportStreamStyle, 9);
		TextBuffer template = ActionRouter.textAt(transportStreamStyle, 14);
		for (int j1 = 0; j1 < count; j1++) {
			Selectable clone = (Selectable) TextResources.cloneItem(source);
			Slider slider = (Slider) clone.childAt(0);
			TextBuffer label = new TextBuffer(template, 1);
			ActionRouter.replacePlaceholder(label, 0, new TextBuffer(j1 + 1, 1));
			slider.setText(label);
			boolean unlocked = state.isWithinRange(j1);
			clone.setVisible(unlocked);
			// The focus set in this loop is replaced just below by the record index plus one,
			// wrapped to 0..24.
			if (unlocked)
				savedIndex = j1;
			ActionRouter.insertItem(menu, clone, j1);
		}
		savedIndex = ActionRouter.wrap(Game.getProfile().stats.getRecordIndex() + 1, 0, 24);
		ActionRouter.layoutCarousel(menu, savedIndex, (byte) 0xfffffff1);
		TextItem db = getCounterView();
		alignTo(db);
		AnimatedScroll b = counter;
		b.configure(0, 1, 22, 1000, 60);
		ProgressBar bar = trail;
		bar.configure(false, false, (short) 60, (short) 0);
		bar.active = true;
		bar.setSize((short) 305, (short) 30);
		Sprite holder = ActionRouter.spriteAt(transportStreamStyle, 10);
		TextResources.bindScrollBar(holder, bar);
		bar.setParent(holder);
		selectIndex(menu.focusIndex);
		super.refresh();
	}

	public final short computeX() {
		return 345;
	}

	/**
	 * Repeated calls for the same index are skipped; refresh resets selectedIndex to -1 so the
	 * next call always redraws.
	 */
	private void selectIndex(int idx) {
		PlayerStats stats = Game.getProfile().stats;
		if (idx == selectedIndex)
			return;
		selectedIndex = idx;
		TextBuffer record = new TextBuffer(ActionRouter.textAt(transportStreamStyle, 12), 1);
		TextBuffer value2 = new TextBuffer(1);
		int slot = stats.getBest(idx);
		// A slot of -1 leaves value2 empty, so the record text gets no slot number.
		if (slot != -1) {
			value2.assignFrom(ActionRouter.textAt(transportStreamStyle, 13));
			ActionRouter.replacePlaceholder(value2, 0, new TextBuffer(slot, 1));
		}
		ActionRouter.replacePlaceholder(record, 0, value2);
		int levels = Game.getProfile().stats.getPar(idx);
		// Fills placeholders 1 to 3 with the three fields computed from the level count.
		for (int i = 0; i < 3; i++) {
			int v = TextResources.medalLimit(i, levels);
			ActionRouter.replacePlaceholder(record, TextResources.slotIndex(1 + i), new TextBuffer(v, 1));
		}
		Slider slider = TextResources.getSlider(transportStreamStyle, 11);
		slider.setText(record);
		slider.setSize(slider.textWidth(), slider.height);
		ActionRouter.centerInParent(slider);
		AnimatedScroll b = counter;
		b.attach(trail);
		updateSlot(idx);
	}

	private TextItem getCounterView() {
		return ActionRouter.imageAt(transportStreamStyle, 4);
	}

	private void updateSlot(int index) {
		int levels = Game.getProfile().stats.getPar(index);
		PlayerStats stats = Game.getProfile().stats;
		int baseIndex = 5;
		int gradeIdx = ActionRouter.percentRank(stats.getBest(index), levels);
		// Picks the grade image placed after entry 5.
		int resIndex = baseIndex + gradeIdx;
		ImageSource img = TextResources.readImage(transportStreamStyle, resIndex);
		TextItem db = getCounterView();
		db.setLink(img);
	}

	public final void releaseResources() {
		SaveReader style = transportStreamStyle;
		ProgressBar bar = trail;
		if (style != null) {
			ListMenu v = TextResources.getListMenu(style, 3);
			// Cells are released last to first, then the count is zeroed so the menu holds no
			// released cells.
			for (int i = v.getCount() - 1; i >= 0; i--) {
				Widget cell = v.getItem2(i);
				TextResources.releaseItem(cell);
			}

			v.count = 0;
			AnimatedScroll b = counter;
			b.attach(null);
			Sprite holder = ActionRouter.spriteAt(style, 10);
			TextResources.unbindScrollBar(bar, holder);
		}
		// Runs even with no stream loaded, so the bar never keeps its target.
		bar.setParent(null);
		super.releaseResources();
	}
}
