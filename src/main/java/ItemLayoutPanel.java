public final class ItemLayoutPanel extends Panel
{
	public ItemLayoutPanel(int i, int j)
	{
		// Height is taken from TextResources.pageIndex(-20); the other two arguments are passed
		// through unchanged.
		super(i, j, TextResources.pageIndex(-20), true);
	}

	public final void refresh()
	{
		PlayerState unitData = TextResources.getSetup();
		ListMenu list1 = this.list;

        ActionRouter.layoutCarouselDefault(TextResources.getListMenu(transportStreamStyle, 4), unitData.difficulty);
        // The list shows the flag count minus 2, floored at 0; isKeyAllowed adds the 2 back.
        ActionRouter.layoutCarouselDefault(TextResources.getListMenu(transportStreamStyle, 5), ActionRouter.max(0, unitData.countLevels(1) - 2));

        TextResources.layoutMenu(list1);

        ActionRouter.layoutScrollableList(list1, 0, savedIndex);

        super.refresh();
    }

	@Override
	public final boolean isKeyAllowed(int i)
	{
		PlayerState unitData = TextResources.getSetup();
		if (i == -16)
		{
			ListMenu menu = TextResources.getListMenu(transportStreamStyle, 4);
			unitData.difficulty = menu.focusIndex;
			menu = TextResources.getListMenu(transportStreamStyle, 5);
			// With focus 1, j is 3, so flags 0 to 2 are set to 1 and flag 3 to 0. Key -16 commits
			// both list choices to the unit.
			int j = 2 + menu.focusIndex;
			for(int i1 = 0; i1 < 4; i1++)
				if(i1 < j)
					unitData.putLevel(i1, 1, 3);
				else
					unitData.putLevel(i1, 0, 3);

		}
		return super.isKeyAllowed(i);
	}
}
