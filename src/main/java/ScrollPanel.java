/**
 * A screen built around a list menu: attachSprite fetches the list, releaseResources keeps its
 * focus index in savedIndex and drops it, and updateScreen re-selects and focuses that index once
 * the list has items again.
 */
public class ScrollPanel extends BaseScreen
{
	public boolean isKeyAllowed(int action) {
		boolean handled = false;
		if(action == -108) {
			// Action -108 is passed on again as the focused item's tag; when that call returns
			// false, the base class still decides on -108.
			handled = isKeyAllowed(list.getSelectable(list.focusIndex).tag);
		}

		if(!handled && !super.isKeyAllowed(action))
			return false;
		return true;
	}

	public static MediaPlayer createRoot()
	{
		return TextResources.getFont();
	}

	public final void attachSprite()
	{
		super.attachSprite();
		list = TextResources.getListMenu(transportStreamStyle, -1);
	}

	public MediaPlayer createDefault()
	{
		return TextResources.getFont();
	}

	public final void updateScreen()
	{
		super.updateScreen();
		if(list.getCount() > 0)
		{
			Widget item = list.getSelectable(savedIndex);
			list.selectIndex(savedIndex, true);
			item.focus();
		}
	}

	public ListMenu list;
	public int savedIndex;

	public ScrollPanel(int screenId, int layoutKey) {
		super(screenId, layoutKey);
		state |= 0x20;
	}

	public void releaseResources()
	{
		if(list != null)
		{
			savedIndex = list.focusIndex;
			list = null;
		}
		super.releaseResources();
	}


}
