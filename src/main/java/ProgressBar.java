/**
 * A viewport that scrolls its content; for a looping marquee it also draws the content a second
 * time, one content length plus a gap further along the axis it repeats on, so that the scroll
 * can jump back to the start without a visible seam.
 */
public class ProgressBar extends Sprite
{
	public boolean horizontal;

	public boolean vertical;

	public short gapX;

	public short gapY;

	// whether the second copy is drawn
	public boolean repeating;

	public final void configure(boolean horizontal, boolean vertical, short gapX, short gapY)
	{
		this.horizontal = horizontal;
		this.vertical = vertical;
		this.gapX = gapX;
		this.gapY = gapY;
	}

	public final void setHorizontal(boolean on)
	{
		horizontal = on;
		invalidate();
	}

	public final void setVertical(boolean on)
	{
		vertical = on;
		invalidate();
	}

	public final void showCopy()
	{
		repeating = true;
		invalidate();
	}

	public final void hideCopy()
	{
		repeating = false;
		invalidate();
	}

	public final void resetScroll()
	{
		setOffset((short)0, (short)0);
	}

	public void draw(Sprite2 painter)
	{
		super.draw(painter);
		if (repeating && (horizontal || vertical))
		{
			short ox = offsetX;
			short oy = offsetY;
			if (horizontal)
			{
				int range = TextResources.getRange(this, 0);
				// getRange gives the first edge in the high half and the end in the low half, so
				// the copy is shifted by the content length plus the gap. Children spanning 10 to
				// 210 with gapX 20 shift it by 220.
				offsetX -= TextResources.lowShort(range) - ActionRouter.highShort(range) + gapX;
			}
			if (vertical)
			{
				int range = TextResources.getRange(this, 1);
				offsetY -= TextResources.lowShort(range) - ActionRouter.highShort(range) + gapY;
			}
			super.draw(painter);
			// The offsets are put back, so drawing the copy never changes the scroll position.
			offsetX = ox;
			offsetY = oy;
		}
	}
}
