public final class LevelSelectScreen extends Panel {
	public final boolean isKeyAllowed(int i) {
		boolean flag = super.isKeyAllowed(i);
		// Only keys -107 to -102 that the base refused are mapped to levels.
		if (!flag && i <= -102 && i >= -107) {
			final GameProgress progress = Game.getProgress();
			short s = (short) keyToLevel(i);
			// Screen 8 sets and confirms the language at once; other screens keep a differing
			// language pending in progress.pendingLanguage.
			if (screenId == 8) {
				GameProgress.setLanguage(s);
				GameProgress.setConfirmedLanguage(s);
				flag = super.isKeyAllowed(-94);
			} else if (GameProgress.getLanguage() != s) {
				flag = super.isKeyAllowed(-124);
				progress.pendingLanguage = s;
			} else {
				flag = super.isKeyAllowed(-94);
			}
		}
		return flag;
	}

	public final boolean handleKey(Widget source, int i, int j) {
		boolean flag = super.handleKey(source, i, j);
		if (!flag && i == -128
				&& (source instanceof Selectable)
				&& j == 1) {
			int k = keyToLevel(((Selectable) source).tag);
			selectLevel(k);
			flag = true;
		}
		return flag;
	}

	public final void refresh() {
		savedIndex = findLevelIndex(GameProgress.getLanguage());
		ActionRouter.layoutScrollableList(list, 0, savedIndex);
		if (screenId == 15)
			frameB.postCommand(-81);
		else
			frameB.postCommand(-80);
		Selectable item = (Selectable) list.getItem2(list.focusIndex);
		int i = keyToLevel(item.tag);
		selectLevel(i);
		TextResources.layoutMenu(list);
		super.refresh();
	}

	/**
	 * Any unlisted key maps to level 1.
	 */
	private static int keyToLevel(int i) {
		switch (i) {
			case -107:
				return 12;

			case -105:
				return 19;

			case -103:
				return 14;

			case -102:
				return 11;

			case -104:
				return 9;
		}
		return 1;
	}


	private int findLevelIndex(int i) {
		int j = list.getCount();
		for (int k = 0; k < j; k++) {
			Selectable item = (Selectable) list.getItem2(k);
			int l = keyToLevel(item.tag);
			if (i == l)
				return k;
		}

		// Falls back to index 0 when no item matches.
		return 0;
	}

	private void selectLevel(int i) {
		int j = findLevelIndex(i);
		// Each level takes three text entries from index 4: level index 2 uses entry 10, then 11
		// or, on screen 8, 12.
		j = 4 + 3 * j;
		TextBuffer text = ActionRouter.textAt(transportStreamStyle, j);
		frameA.add(text);
		if (screenId == 8)
			j++;
		text = ActionRouter.textAt(transportStreamStyle, j + 1);
		frameB.add(text);
	}

	public LevelSelectScreen(int i, int j) {
		super(i, j, TextResources.noIndex(), true);
	}
}
