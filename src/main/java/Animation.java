/**
 * A sheet of frames cut from one image: a font's glyphs or a widget's pictures. entries holds 8
 * shorts per frame: source x, source y, width, height, x offset, y offset, then the advance and
 * the character code that fonts use (KerningTable reads the same table).
 */
public class Animation
{
	public ImageSource image;

	public short[] entries;

	public Animation(int kind)
	{
	}

	public final int size()
	{
		// Each frame takes 8 shorts, so 24 shorts make 3 frames.
		return entries.length >> 3;
	}

	public final short frameWidth(int i)
	{
		return entries[(i << 3) + 2];
	}

	public final short frameHeight(int i)
	{
		return entries[(i << 3) + 3];
	}

	public final short getFrameX(int i)
	{
		return entries[(i << 3) + 4];
	}

	public final short getFrameY(int i)
	{
		return entries[(i << 3) + 5];
	}

	/**
	 * Draws frame i with its offset added to (x, y).
	 */
	public final void paintFrame(int i, Sprite2 painter, short x, short y)
	{
		int base = i << 3;
		painter.paintFrame(image, (short)(x + entries[base + 4]), (short)(y + entries[base + 5]), entries[base], entries[base + 1], entries[base + 2], entries[base + 3], 255);
	}

	/**
	 * Fills the box (x, y, w, h) with frame i: repeated along each axis whose flag is set, drawn
	 * once at its own size along the others.
	 */
	public final void render(int i, Sprite2 painter, short x, short y, short w, short h, boolean fillX, boolean fillY)
	{
		int base = i << 3;
		short fw = entries[base + 2];
		short fh = entries[base + 3];
		// A frame with no width or no height draws nothing.
		if (fw > 0 && fh > 0)
		{
			painter.paintTile(image, entries[base], entries[base + 1], fw, fh, x, y, fillX ? w : fw, fillY ? h : fh, 255);
		}
	}

	/**
	 * Draws glyph entry with its top at y plus its y offset; the two flags mirror it.
	 */
	public final void drawGlyph(int entry, Sprite2 painter, short x, short y, short advance, short code, boolean mirrorX, boolean mirrorY)
	{
		int base = entry << 3;
		// Only the y offset is added; x is used as given, unlike paintFrame.
		painter.paintFrame(image, x, (short)(y + entries[base + 5]), entries[base], entries[base + 1], entries[base + 2], entries[base + 3], ActionRouter.setMirrorFlags(255, mirrorX, mirrorY));
	}

	/**
	 * The payload: the image (a value), then the frame count as a short and 8 shorts per frame.
	 * A font's sheet stores no frames: MediaPlayer gives it the glyph table of its metrics.
	 */
	public void load(SaveReader reader)
	{
		image = TextResources.toImageSource(reader.readObject((byte)21, true, false));
		// The count short comes before the entries and is multiplied by 8: a count of 10 reads 80
		// shorts.
		entries = reader.readShorts(reader.readShort() << 3);
	}
}
