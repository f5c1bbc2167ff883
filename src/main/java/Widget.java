/**
 * A node of the widget tree. x and y place the widget in its parent's content space, the space
 * Sprite.draw moves the painter into; a Sprite links its children through nextSibling.
 * shown is the widget's own flag; active is what drawing and hit-testing read, and holds only
 * while the widget and every ancestor are shown. Events go to the widget's own handleEvent
 * first and then up the parent chain, until a handler takes them.
 */
public class Widget extends GameEventListener
{
	public short x;

	public short y;

	public short width;

	public short height;

	public Sprite parent;

	public Widget nextSibling;

	public boolean shown = true;

	public boolean active = true;

	// false passes key focus on to the nearest focusable ancestor
	public boolean focusable = true;

	public Style style;

	/**
	 * Moves the widget to the end of p's children, or only detaches it when p is null.
	 */
	public void setParent(Sprite p)
	{
		if (parent != null)
		{
			// Detaching first keeps the widget from sitting in two child lists at once.
			parent.removeChild(this);
		}
		parent = p;
		if (p != null)
		{
			p.appendChild(this);
		}
		// Without a parent only the widget's own shown flag decides active.
		setVisibleRecursive(p == null || p.active);
	}

	public void setPosition(short px, short py)
	{
		// Invalidating before and after the move repaints both the old and the new area.
		invalidate();
		x = px;
		y = py;
		invalidate();
	}

	/**
	 * A new size lays the widget out again.
	 */
	public void setSize(short w, short h)
	{
		invalidate();
		width = w;
		height = h;
		// Layout runs before the second invalidate, so the repaint covers the parts at their new
		// places.
		layout();
		invalidate();
	}

	public void setBounds(short px, short py, short w, short h)
	{
		setPosition(px, py);
		setSize(w, h);
	}

	/**
	 * Places the widget's parts after a change of size; the base widget has none.
	 */
	public void layout()
	{
	}

	/**
	 * Shows or hides the widget and, through active, everything under it.
	 */
	public void setVisible(boolean on)
	{
		// An unchanged flag does nothing, so no repaint is asked for.
		if (shown != on)
		{
			shown = on;
			setVisibleRecursive(parent == null || parent.active);
			invalidate();
		}
	}

	/**
	 * parentShown tells whether the parent is drawn; Sprite passes it on to its children.
	 */
	public void setVisibleRecursive(boolean parentShown)
	{
		active = parentShown && shown;
	}

	/**
	 * The scroll offset of the content; a plain widget has none.
	 */
	public short getOffsetX()
	{
		return 0;
	}

	public short getOffsetY()
	{
		return 0;
	}


	/**
	 * Merges the widget's area on the screen into the dirty rectangle {x, y, width, height} of
	 * TextResources.getClipRect() (width 0 = nothing dirty) and asks for a frame.
	 */
	public void invalidate()
	{
		int ax = x;
		int ay = y;
		// Adds each ancestor's position less its scroll offset to get screen coordinates: x 10 in
		// a parent at 100 scrolled by 20 gives 90.
		for (Sprite p = parent; p != null; p = p.parent)
		{
			ax += p.x - p.offsetX;
			ay += p.y - p.offsetY;
		}
		// A widget without area leaves the rectangle alone but still asks for a frame.
		if (width > 0 && height > 0)
		{
			short[] rect = TextResources.getClipRect();
			int right = ax + width;
			int bottom = ay + height;
			// An empty rectangle is replaced, not merged, so its old origin cannot stretch the
			// area. Merging 40,40 20x20 into {0, 0, 50, 50} gives {0, 0, 60, 60}.
			if (rect[2] > 0 && rect[3] > 0)
			{
				right = ActionRouter.max(right, rect[0] + rect[2]);
				bottom = ActionRouter.max(bottom, rect[1] + rect[3]);
				ax = ActionRouter.min(ax, rect[0]);
				ay = ActionRouter.min(ay, rect[1]);
			}
			rect[0] = (short)ax;
			rect[1] = (short)ay;
			rect[2] = (short)(right - ax);
			rect[3] = (short)(bottom - ay);
		}
		TextResources.dirty = true;
	}

	/**
	 * The point is in the parent's content space, like x and y.
	 */
	public final boolean contains(short px, short py)
	{
		// The right and bottom edges are outside the widget.
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	/**
	 * True when w is this widget or lies under it.
	 */
	public final boolean contains(Widget w)
	{
		for (; w != null; w = w.parent)
		{
			if (w == this)
			{
				return true;
			}
		}
		return false;
	}

	public Widget hitTest(short px, short py)
	{
		// A widget that is not drawn is never hit.
		if (active && contains(px, py))
		{
			return this;
		}
		return null;
	}

	public void draw(Sprite2 painter)
	{
	}

	/**
	 * Returns true when the event is taken; the base widget takes none.
	 */
	public boolean handleEvent(Widget source, int event, int value)
	{
		return false;
	}

	/**
	 * Offers the event to this widget, then to each ancestor in turn until one takes it.
	 */
	public final void sendEvent(Widget source, int event, int value)
	{
		for (Widget w = this; w != null; w = w.parent)
		{
			if (w.handleEvent(source, event, value))
			{
				return;
			}
		}
	}

	/**
	 * Gives the key focus to this widget or, when it is not focusable, to its nearest focusable
	 * ancestor.
	 */
	public final void focus()
	{
		Widget w = this;
		// Stops at the root even when the root is not focusable.
		while (!w.focusable && w.parent != null)
		{
			w = w.parent;
		}
		TextResources.getGameView().attachView(w);
	}

	public final boolean hasFocus()
	{
		return TextResources.getGameView().currentView == this;
	}

	public final void releaseFocus()
	{
		if (parent != null)
		{
			parent.focus();
		}
	}

	/**
	 * The widget that key events go to when this one gets the focus.
	 */
	public Widget getActiveItem()
	{
		return this;
	}

	/**
	 * The depth in the tree: 0 for a widget without a parent.
	 */
	public final int getDepth()
	{
		int n = 0;
		for (Sprite p = parent; p != null; p = p.parent)
		{
			n++;
		}
		return n;
	}

	/**
	 * The base payload: x, y, width and height as shorts, then the shown flag.
	 */
	public void load(SaveReader reader)
	{
		x = reader.readShort();
		y = reader.readShort();
		width = reader.readShort();
		height = reader.readShort();
		shown = reader.readFlag();
		// The parent is not consulted here, so active follows shown alone until
		// setVisibleRecursive runs again.
		active = shown;
	}

	/**
	 * Cancels every pointer press in progress, so no widget is left pressed.
	 */
	public static void cancelPresses()
	{
		TextResources.pointer().flush();
	}

	/**
	 * Property 1 of an animation channel (a Sprite3) is the position: the channel reads it
	 * (set false) and moves the widget to its values (set true).
	 */
	public void onChange(int id, boolean set, Sprite3 channel)
	{
		if (id == 1)
		{
			if (set)
				setPosition(channel.getShortLeft(), channel.getShortTop());
			else
				channel.setOffset(x, y);
			return;
		}
		// Other properties go to GameEventListener.
		super.onChange(id, set, channel);
	}
}
