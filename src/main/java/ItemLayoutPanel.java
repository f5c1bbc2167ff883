public final class ItemLayoutPanel extends Panel
{
	public ItemLayoutPanel(int screenId, int layoutKey)
	{
		// The page of action -20 (TextResources.pageIndex); screen id and layout key are passed
		// through.
		super(screenId, layoutKey, TextResources.pageIndex(-20), true);
	}

	public final void refresh()
	{
		PlayerState setup = TextResources.getSetup();
		ListMenu list1 = this.list;

        ActionRouter.layoutCarouselDefault(TextResources.getListMenu(transportStreamStyle, 4), setup.difficulty);
        // The list shows the flag count minus 2, floored at 0; isKeyAllowed adds the 2 back.
        ActionRouter.layoutCarouselDefault(TextResources.getListMenu(transportStreamStyle, 5), ActionRouter.max(0, setup.countLevels(1) - 2));

        TextResources.layoutMenu(list1);

        ActionRouter.layoutScrollableList(list1, 0, savedIndex);

        super.refresh();
    }

	@Override
	public final boolean isKeyAllowed(int action)
	{
		PlayerState setup = TextResources.getSetup();
		if (action == -16)
		{
			ListMenu menu = TextResources.getListMenu(transportStreamStyle, 4);
			setup.difficulty = menu.focusIndex;
			menu = TextResources.getListMenu(transportStreamStyle, 5);
			// With focus 1, players is 3, so slots 0 to 2 are set to 1 and slot 3 to 0. Key -16
			// commits both list choices to the setup.
			int players = 2 + menu.focusIndex;
			for(int slot = 0; slot < 4; slot++)
				if(slot < players)
					setup.putLevel(slot, 1, 3);
				else
					setup.putLevel(slot, 0, 3);

		}
		return super.isKeyAllowed(action);
	}
}
