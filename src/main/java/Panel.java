/**
 * The base of the menu pages: a ScrollPanel whose page list is entry 3 of its layout, with an
 * optional highlight bar (a ViewHolder) that follows the focused row. A page fills in its
 * layout in layoutBody and its values in refresh, both run when its sprites are set up.
 */
public abstract class Panel extends ScrollPanel
{
	// the page's index (TextResources.pageIndex), or TextResources.noIndex() for none
	public int pageIndex;

	public ViewHolder holder;

	/**
	 * withHolder creates the default highlight bar; a page may set its own with setHolder.
	 */
	public Panel(int screenId, int layoutKey, int pageIndex, boolean withHolder)
	{
		super(screenId, layoutKey);
		this.pageIndex = pageIndex;
		if (withHolder)
		{
			holder = new ViewHolder(0);
		}
	}

	public final void setHolder(ViewHolder holder)
	{
		this.holder = holder;
	}

	/**
	 * The height of the page's area; the full page by default.
	 */
	public short getAreaHeight()
	{
		return 608;
	}

	/**
	 * The top of the page's area.
	 */
	public short getAreaTop()
	{
		return 1;
	}

	public void loadResources()
	{
		super.loadResources();
		if (holder != null)
		{
			holder.allocate();
		}
	}

	public boolean isReady()
	{
		// The page is ready only once its highlight bar, if it has one, has loaded too.
		return super.isReady() && (holder == null || holder.isLoaded());
	}

	public void setupSprites()
	{
		super.setupSprites();
		// The bar comes first: a page's layoutBody may put it on a row (MenuScreen3).
		if (holder != null)
		{
			holder.load();
			holder.buildSprite();
			holder.attach(list.host);
			holder.moveTo(list.host);
		}
		// layoutBody runs before refresh, so refresh puts the bar on the rows the page has just
		// built.
		layoutBody();
		refresh();
	}

	/**
	 * Builds the page's widgets; most pages have their layout ready as loaded.
	 */
	public void layoutBody()
	{
	}

	/**
	 * Puts the highlight bar on the focused row.
	 */
	public void refresh()
	{
		// With no rows the bar stays where it is, so getSelectable is only asked for an index that
		// exists.
		if (holder != null && list.getCount() > 0)
		{
			// A focusIndex below 0 means no focus yet; it is raised to 0, so the bar starts on the
			// first row.
			holder.moveToRow(list.getSelectable(ActionRouter.max(list.focusIndex, 0)));
		}
	}

	/**
	 * The highlight bar follows the focus.
	 */
	public boolean handleKey(Widget source, int event, int value)
	{
		// Event -127 with value 1 is a row taking the focus. The bar moves to that row, and the
		// event still goes on to the base class.
		if (event == -127 && value == 1 && holder != null)
		{
			holder.moveToRow(source);
		}
		return super.handleKey(source, event, value);
	}

	/**
	 * Puts a content widget on the page (a page may put it under its list's focused entry).
	 */
	public void attachLayer(Widget layer)
	{
		layer.setParent(sprite);
	}

	/**
	 * Centres the item horizontally in its parent, at its own y.
	 */
	public final void alignTo(Widget item)
	{
		// This uses integer halving: a parent 360 wide and an item 101 wide give x = 129. An item
		// wider than its parent gets a negative x.
		item.setPosition((short)((item.parent.width - item.width) / 2), item.y);
	}

	public void releaseResources()
	{
		if (holder != null)
		{
			// The bar is released before the base class, the reverse of the order in
			// loadResources.
			holder.release();
		}
		super.releaseResources();
	}
}
