/**
 * Container widget that keeps its children in a singly linked list, running from firstChild
 * through nextSibling with lastChild as the tail, and holds a scroll offset that is subtracted
 * from child positions. draw moves the painter to the sprite's origin minus the offset, can clip
 * to the overlap of the current clip and the sprite's area, draws active children first to last,
 * and moves back. hitTest walks the list from last to first, so the child drawn on top is tested
 * first. Every relink starts with removeChild, and findPrevious is a linear scan, so moves cost
 * time in proportion to the child count. load reads the offsets, the clip flag, alpha and a
 * counted list of children.
 */
public class Sprite extends Widget
{
	/**
	 * -1 is the byte with all bits set; setAlpha keeps only the low 8 bits of its argument.
	 */
	public byte alpha = -1;

	// when set, children are clipped to this sprite's bounds while drawing
	public boolean clipChildren;

	/**
	 * Subtracted from child coordinates in draw and hitTest, so raising offsetX shifts the content
	 * left.
	 */
	public short offsetX;

	public short offsetY;

	public Widget firstChild;

	public Widget lastChild;

	public final void setOffset(short ox, short oy)
	{
		offsetX = ox;
		offsetY = oy;
		super.invalidate();
	}
	
	public final void scrollIntoView(Widget child, boolean alignEnd)
	{
		short[] pair = ActionRouter.newPair();
		// translate adds the computed amounts, so a child that is already fully visible leaves the
		// offset unchanged.
		computeOffset(pair, child, alignEnd);
		short dx = ActionRouter.firstShort(pair);
		short dy = ActionRouter.secondShort(pair);
		translate(dx, dy);
	}

	public final void setAlpha(int alphaValue)
	{
		alpha = (byte)alphaValue;
	}

	public void translate(short dx, short dy)
	{
		offsetX += dx;
		offsetY += dy;
		super.invalidate();
	}

	public final void drawChildren(Sprite2 painter)
	{
		Widget child = firstChild;
		while (child != null)
		{
			if (child.active)
			{
				child.draw(painter);
			}
			child = child.nextSibling;
		}
	}

	public Widget hitTest(short px, short py)
	{
		if (!(active && contains(px, py)))
		{
			return null;
		}
		// Converts the point to child space: for example, a sprite at x 10 with offsetX 5 turns px
		// 30 into 25.
		short localX = (short)(px - x + offsetX);
		short localY = (short)(py - y + offsetY);
		// topmost child first, walking back from the last one
		for (Widget child = lastChild; child != null; child = findPrevious(child))
		{
			Widget hit = child.hitTest(localX, localY);
			if (hit != null)
			{
				return hit;
			}
		}
		// When no child claims the point, the widget-level test decides.
		return super.hitTest(px, py);
	}

	public final void addFirst(Widget child)
	{
		if (lastChild == firstChild)
		{
			return;
		}
		removeChild(child);
		child.nextSibling = firstChild;
		firstChild = child;
	}

	public final void addLast(Widget child)
	{
		if (lastChild == firstChild)
		{
			return;
		}
		removeChild(child);
		appendChild(child);
	}
	
	public final void insertAfter(Widget child, Widget anchor)
	{
		if (lastChild == firstChild || child == anchor)
		{
			return;
		}
		removeChild(child);
		Widget next = anchor.nextSibling;
		// When the anchor was the tail, the inserted child becomes lastChild.
		if (next == null)
		{
			lastChild = child;
		}
		child.nextSibling = next;
		anchor.nextSibling = child;
	}
	
	public final void insertBefore(Widget child, Widget anchor)
	{
		if (lastChild == firstChild || child == anchor)
		{
			return;
		}
		removeChild(child);
		Widget prev = findPrevious(anchor);
		child.nextSibling = anchor;
		// A null prev means the anchor was first, so the child becomes the new head.
		if (prev != null)
		{
			prev.nextSibling = child;
		}
		else
		{
			firstChild = child;
		}
	}

	/**
	 * Children are updated before this sprite, and event -122 is posted last with 1 or 0 for
	 * parentShown.
	 */
	public final void setVisibleRecursive(boolean parentShown)
	{
		Widget child = firstChild;
		while (child != null)
		{
			child.setVisibleRecursive(parentShown);
			child = child.nextSibling;
		}
		super.setVisibleRecursive(parentShown);
		sendEvent(this, -122, parentShown ? 1 : 0);
	}

	public final short childCount()
	{
		short n = 0;
		for (Widget child = firstChild; child != null; child = child.nextSibling)
		{
			n++;
		}
		return n;
	}

	/**
	 * target must be below childCount(); one step past the end makes child null, and the next step
	 * throws NullPointerException.
	 */
	public final Widget childAt(int target)
	{
		Widget child = firstChild;
		for (int i = 0; i < target; i++)
		{
			child = child.nextSibling;
		}
		return child;
	}

	public void draw(Sprite2 painter)
	{
		// The painter origin moves to x - offsetX, so children draw at their own coordinates
		// inside the scrolled content.
		short moveX = (short)(x - offsetX);
		short moveY = (short)(y - offsetY);
		painter.moveBy(moveX, moveY);
		if (clipChildren)
		{
			short ox = painter.getX();
			short oy = painter.getY();
			short ow = painter.getWidth();
			short oh = painter.getHeight();
			// The clip is worked out in content space. For example, a painter clip of 0,0,360,610
			// with offset (0, 10) and size 353 by 222 gives 0,10,353,222.
			short cx = offsetX;
			short cy = offsetY;
			int right = ox + ow;
			int bottom = oy + oh;
			int cright = cx + width;
			int cbottom = cy + height;
			// intersect the current clip with this sprite's visible area
			if (ox > cx)
			{
				cx = ox;
			}
			if (oy > cy)
			{
				cy = oy;
			}
			if (right < cright)
			{
				cright = right;
			}
			if (bottom < cbottom)
			{
				cbottom = bottom;
			}
			short visibleWidth = (short)(cright - cx);
			short visibleHeight = (short)(cbottom - cy);
			// An empty overlap draws nothing; otherwise the previous clip is restored after the
			// children draw.
			if (visibleWidth > 0 && visibleHeight > 0)
			{
				painter.setBounds(cx, cy, visibleWidth, visibleHeight);
				drawChildren(painter);
				painter.setBounds(ox, oy, ow, oh);
			}
		}
		else
		{
			drawChildren(painter);
		}
		// Undoing the move lets siblings that draw next use the parent's coordinates.
		painter.moveBy((short)-moveX, (short)-moveY);
	}

	// Computes the scroll needed to bring a descendant into view; zero if it is not a descendant.
	public final void computeOffset(short[] out, Widget child, boolean alignEnd)
	{
		Sprite ancestor = child.parent;
		int dx = 0;
		int dy = 0;
		// Adds each ancestor's position minus its offset, walking up until this sprite is reached
		// or the chain runs out.
		while (ancestor != null && ancestor != this)
		{
			dx += ancestor.x - ancestor.offsetX;
			dy += ancestor.y - ancestor.offsetY;
			ancestor = ancestor.parent;
		}
		if (ancestor == null)
		{
			ActionRouter.setFirstShort((short)0, out);
			ActionRouter.setSecond(0, out);
			return;
		}
		// A negative left offset means the child starts before the visible area, and a positive
		// right offset means it ends past it. For example, width 100 with a child at 90 of width
		// 30 gives a right offset of 20, so the view scrolls 20.
		int leftOffset = dx + child.x - offsetX;
		int topOffset = dy + child.y - offsetY;
		int rightOffset = leftOffset + child.width - width;
		int bottomOffset = topOffset + child.height - height;
		int resultX = 0;
		int resultY = 0;
		if (child.width > width)
		{
			if (alignEnd)
			{
				resultX = rightOffset;
			}
			else
			{
				resultX = leftOffset;
			}
		}
		else
		{
			if (leftOffset < 0)
			{
				resultX = leftOffset;
			}
			if (rightOffset > 0)
			{
				resultX = rightOffset;
			}
		}
		if (child.height > height)
		{
			if (alignEnd)
			{
				resultY = bottomOffset;
			}
			else
			{
				resultY = topOffset;
			}
		}
		else
		{
			if (topOffset < 0)
			{
				resultY = topOffset;
			}
			if (bottomOffset > 0)
			{
				resultY = bottomOffset;
			}
		}
		ActionRouter.setFirstShort((short)resultX, out);
		ActionRouter.setSecond(resultY, out);
	}

	public final void appendChild(Widget child)
	{
		Widget tail = lastChild;
		// The link is cleared first so the child does not carry an old chain of siblings.
		child.nextSibling = null;
		if (tail != null)
		{
			tail.nextSibling = child;
		}
		else
		{
			firstChild = child;
		}
		lastChild = child;
		child.invalidate();
	}

	public final void removeChild(Widget child)
	{
		Widget next = child.nextSibling;
		Widget prev = findPrevious(child);
		if (next == null)
		{
			// Removing the tail moves lastChild back to prev, which is null once the list is
			// empty.
			lastChild = prev;
		}
		if (prev != null)
		{
			prev.nextSibling = next;
		}
		else
		{
			firstChild = next;
		}
		child.nextSibling = null;
		child.invalidate();
	}

	public final Widget findPrevious(Widget target)
	{
		Widget prev = null;
		// Returns null when target is the first child.
		for (Widget child = firstChild; child != null && target != child; child = child.nextSibling)
		{
			prev = child;
		}
		return prev;
	}

	public void load(SaveReader reader)
	{
		super.load(reader);
		// Fields are read in a fixed order after the widget's own fields, and the children follow
		// their count.
		offsetX = reader.readShort();
		offsetY = reader.readShort();
		clipChildren = reader.readFlag();
		alpha = reader.readByte();
		short n = reader.readShort();
		for (int i = 0; i < n; i++)
		{
			ActionRouter.asWidget(reader.readObject((byte)67, true, false)).setParent(this);
		}
	}

	/**
	 * Id 14 when set applies new bounds and scrolls by the same amount the position moved, so the
	 * content stays put on screen; when not set it reports the current bounds.
	 */
	public void onChange(int id, boolean set, Sprite3 channel)
	{
		if (set)
		{
			switch (id)
			{
				case 14:
					short[] bounds = channel.getBounds();
					short bx = ActionRouter.firstShort(bounds);
					short by = ActionRouter.secondShort(bounds);
					short bw = ActionRouter.thirdShort(bounds);
					short bh = TextResources.rectHeight(bounds);
					short oldx = x;
					short oldy = y;
					setBounds(bx, by, bw, bh);
					// Scrolling by the move keeps content fixed on screen: moving from x 10 to 30
					// adds 20 to offsetX, and x - offsetX stays the same.
					short dx = (short)(bx - oldx);
					short dy = (short)(by - oldy);
					translate(dx, dy);
					return;
			}
		}
		else
		{
			switch (id)
			{
				case 14:
					channel.setBounds(x, y, width, height);
					return;
			}
		}
		// Other ids, and id 14 in neither branch, go to the widget's own handler.
		super.onChange(id, set, channel);
	}

	public final short getOffsetX()
	{
		return offsetX;
	}

	public final short getOffsetY()
	{
		return offsetY;
	}
}
