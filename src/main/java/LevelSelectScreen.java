public final class LevelSelectScreen extends Panel {
	public final boolean isKeyAllowed(int action) {
		boolean handled = super.isKeyAllowed(action);
		// Only keys -107 to -102 that the base refused are mapped to locales.
		if (!handled && action <= -102 && action >= -107) {
			final GameProgress progress = Game.getProgress();
			short locale = (short) localeOf(action);
			// Screen 8 sets and confirms the language at once; other screens keep a differing
			// language pending in progress.pendingLanguage.
			if (screenId == 8) {
				GameProgress.setLanguage(locale);
				GameProgress.setConfirmedLanguage(locale);
				handled = super.isKeyAllowed(-94);
			} else if (GameProgress.getLanguage() != locale) {
				handled = super.isKeyAllowed(-124);
				progress.pendingLanguage = locale;
			} else {
				handled = super.isKeyAllowed(-94);
			}
		}
		return handled;
	}

	public final boolean handleKey(Widget source, int event, int value) {
		boolean handled = super.handleKey(source, event, value);
		if (!handled && event == -128
				&& (source instanceof Selectable)
				&& value == 1) {
			showSoftKeyLabels(localeOf(((Selectable) source).tag));
			handled = true;
		}
		return handled;
	}

	public final void refresh() {
		savedIndex = indexOfLocale(GameProgress.getLanguage());
		ActionRouter.layoutScrollableList(list, 0, savedIndex);
		if (screenId == 15)
			rightSoftKey.setCommand(-81);
		else
			rightSoftKey.setCommand(-80);
		Selectable item = list.getSelectable(list.focusIndex);
		showSoftKeyLabels(localeOf(item.tag));
		TextResources.layoutMenu(list);
		super.refresh();
	}

	/**
	 * Any unlisted key maps to locale 1.
	 */
	private static int localeOf(int i) {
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


	private int indexOfLocale(int i) {
		int j = list.getCount();
		for (int k = 0; k < j; k++) {
			Selectable item = list.getSelectable(k);
			int l = localeOf(item.tag);
			if (i == l)
				return k;
		}

		// Falls back to index 0 when no item matches.
		return 0;
	}

	private void showSoftKeyLabels(int i) {
		int j = indexOfLocale(i);
		// Each language takes three text entries from index 4: language index 2 uses entry 10, then
		// 11 or, on screen 8, 12.
		j = 4 + 3 * j;
		TextBuffer text = ActionRouter.textAt(transportStreamStyle, j);
		leftSoftKey.setLabel(text);
		if (screenId == 8)
			j++;
		text = ActionRouter.textAt(transportStreamStyle, j + 1);
		rightSoftKey.setLabel(text);
	}

	public LevelSelectScreen(int screenId, int layoutKey) {
		super(screenId, layoutKey, TextResources.noIndex(), true);
	}
}
