import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsPainter extends Sprite2
{
	public Graphics graphics;

	private void fillRegion(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}

	private void setClipRegion(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	private int getColor()
	{
		return graphics.getColor();
	}
	/* Fastpath drops alpha, then dispatches to the RGB setter. */
	private void setColorRgb(int rgb)
	{
		setColor(rgb & 0x00FFFFFF);
	}

	private void setColor(int color)
	{
		graphics.setColor(color);
	}
	/* Pure forwarder. */
	private void setColorComponents(int red, int green, int blue)
	{
		setColor(red, green, blue);
	}

	private void setColor(int red, int green, int blue)
	{
		graphics.setColor(red, green, blue);
	}

	private void drawImageRegion(Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor)
	{
		graphics.drawRegion(image, srcX, srcY, w, h, TextResources.unsignedShift(transform), x, y, anchor);
	}

	private void setClip(int x, int y, int w, int h)
	{
		setClipRegion(x, y, w, h);
	}

	public final void paintSegment(ImageSource source, int x, int y, int srcX, int srcY, int w, int h, int flags)
	{
		// x and y place the region's top-left corner.
		int anchor = Graphics.TOP | Graphics.LEFT;
		// The clip is set to the destination rectangle, so drawRegion cannot paint outside w by h.
		setClip(x, y, w, h);
		TextResources.beginPaint();
		Image image = source.createImage();
		int transform = TextResources.toTransform(flags);
		drawImageRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
	}

	private void clipAndFill(short x, short y, short w, short h)
	{
		// Clamps the rectangle to the sprite's clip area given by clipLeft, clipTop, clipWidth and
		// clipHeight, then clips and fills what is left. With no overlap, w or h ends up zero or
		// negative.
		int clipX2 = clipLeft + clipWidth;
		int x2 = x + w;
		int clipY2 = clipTop + clipHeight;
		int y2 = y + h;

		if (clipLeft > x) x = clipLeft;
		if (clipTop > y) y = clipTop;
		if (clipX2 < x2) x2 = clipX2;
		if (clipY2 < y2) y2 = clipY2;

		w = (short)(x2 - x);
		h = (short)(y2 - y);

		setClip(x, y, w, h);
		fillRegion(x, y, w, h);
	}
	public final void fillBackground(short[] rgb)
	{
		short x = ActionRouter.firstShort(TextResources.getClipRect());
		short y = ActionRouter.secondShort(TextResources.getClipRect());
		short w = ActionRouter.thirdShort(TextResources.getClipRect());
		short h = TextResources.rectHeight(TextResources.getClipRect());
		// The current colour is saved here and put back by setColorRgb, so filling the background
		// leaves the caller's colour unchanged.
		int oldColor = getColor();
		setClip(x, y, w, h);
		setColorComponents(ActionRouter.firstShort(rgb), ActionRouter.secondShort(rgb), ActionRouter.thirdShort(rgb));
		fillRegion(x, y, w, h);
		setColorRgb(oldColor);
	}
	public GraphicsPainter(int[] size)
	{
		super(size);
	}

	public final void drawRect(short x, short y, short w, short h, boolean filled, int red, int green, int blue, int alpha)
	{
		// Both values are relative to the origin, and the sum is cut down to short, so it wraps
		// past 32767.
		x     = (short)(x + originX);
		y     = (short)(y + originY);

		TextResources.beginPaint();
		setColorComponents(red, green, blue);

		// When not filled, only a one-pixel outline is drawn. Each edge is skipped when it lies
		// outside the clip area, so clipAndFill never receives an edge that would be clamped onto
		// the boundary.
		if (!filled)
		{
// top
			if (clipTop <= y)
				clipAndFill(x, y, w, (short)1);
// left
			if (clipLeft <= x)
				clipAndFill(x, y, (short)1, h);
// bottom
			if (clipTop + clipHeight >= y + h)
				clipAndFill(x, (short)(y + h - 1), w, (short)1);
// right
			if (clipLeft + clipWidth >= x + w)
				clipAndFill((short)(x + w - 1), y, (short)1, h);
		}
		else
			clipAndFill(x, y, w, h);
	}
}
