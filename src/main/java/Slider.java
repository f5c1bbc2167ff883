/**
 * A text label. The text is broken into lines at spaces and line feeds where it would pass
 * wrapWidth (the widget's width when 0), and each line is aligned in the widget's width.
 * plainFont and highlightFont are the fonts for the plain and the highlighted state; font is the
 * one in use.
 */
public class Slider extends Widget
{
	public TextBuffer text;

	public MediaPlayer font;

	public MediaPlayer plainFont;

	public MediaPlayer highlightFont;

	public boolean highlighted;

	// 0 left, 1 centred, 2 right, as ActionRouter.alignOffset takes it
	public byte align;

	public short wrapWidth;

	// per line: the index of its last character << 16 | the index of its first
	public int[] lines = new int[4];

	public short[] lineWidths = new short[4];

	public int lineCount;

	public Slider()
	{
	}

	public Slider(Sprite parent)
	{
		setParent(parent);
	}

	public final void setText(TextBuffer text)
	{
		this.text = text;
		breakLines();
	}

	public final void setFont(MediaPlayer font)
	{
		this.font = font;
		breakLines();
	}

	public final void setPlainFont(MediaPlayer font)
	{
		plainFont = font;
		if (!highlighted)
		{
			setFont(font);
		}
	}

	public final void setHighlightFont(MediaPlayer font)
	{
		highlightFont = font;
		if (highlighted)
		{
			setFont(font);
		}
	}

	public final void setHighlighted(boolean on)
	{
		highlighted = on;
		// The other font may measure text differently, so setFont breaks the lines again.
		setFont(on ? highlightFont : plainFont);
	}

	public final void layout()
	{
		breakLines();
	}

	/**
	 * The width of the widest line.
	 */
	public final short textWidth()
	{
		int widest = 0;
		for (int i = 0; i < lineCount; i++)
		{
			widest = ActionRouter.max(widest, lineWidths[i]);
		}
		return (short)widest;
	}

	/**
	 * The height of all lines.
	 */
	public final short textHeight()
	{
		return (short)(lineCount * getLineHeight());
	}

	/**
	 * The line height: how far a list scrolls a label per step.
	 */
	public final short getLineHeight()
	{
		return font == null ? 0 : (short)font.getLineHeight();
	}

	private void breakLines()
	{
		// With no text or no font there are zero lines, and draw then paints nothing.
		lineCount = 0;
		if (text != null && font != null)
		{
			// A limit of 0 or less turns wrapping off: lines then end only at line feeds and at
			// the end of the text.
			int limit = wrapWidth > 0 ? wrapWidth : width;
			int n = text.size();
			int start = 0;
			while (start < n)
			{
				int end = start;
				int space = -1;
				// A line takes characters while it fits; its first character always fits.
				while (end < n && text.getShort(end) != 10 && (limit <= 0 || end == start || font.textWidth(text, start, end - start + 1, true) <= limit))
				{
					if (text.getShort(end) == 32)
					{
						// The last space seen is where an overflowing line will be broken.
						space = end;
					}
					end++;
				}
				int next = end;
				// A line feed ends the line and is skipped, so it is drawn on neither line.
				if (end < n && text.getShort(end) == 10)
				{
					next = end + 1;
				}
				else if (end < n && space > start)
				{
					// The line ends before the last space, and the space itself is dropped. A
					// space at the line's start is not used, so this break always leaves a
					// non-empty line. With no such space, the word is cut where it overflowed.
					end = space;
					next = space + 1;
				}
				addLine(start, end);
				start = next;
			}
		}
		invalidate();
	}

	private void addLine(int start, int end)
	{
		if (lineCount == lines.length)
		{
			// Capacity doubles. It starts at 4, so it never doubles from 0.
			int[] moreLines = new int[lineCount * 2];
			short[] moreWidths = new short[lineCount * 2];
			System.arraycopy(lines, 0, moreLines, 0, lineCount);
			System.arraycopy(lineWidths, 0, moreWidths, 0, lineCount);
			lines = moreLines;
			lineWidths = moreWidths;
		}
		// A line is packed as last index << 16 | first index: characters 3 to 7 give 7 << 16 | 3.
		// An empty line (end == start) stores start - 1 as its last index.
		lines[lineCount] = (end - 1) << 16 | start;
		// An empty line, such as the one between two line feeds in a row, measures 0 without
		// asking the font.
		lineWidths[lineCount] = (short)(end > start ? font.textWidth(text, start, end - start, true) : 0);
		lineCount++;
	}

	public void draw(Sprite2 painter)
	{
		if (lineCount > 0)
		{
			painter.drawTextLines(text, lines, lineCount, x, y, width, height, 0, font, align, lineWidths);
		}
	}

	/**
	 * The payload: the Widget payload, the text, the plain and the highlighted font (values),
	 * the alignment as a byte, the highlight flag and the wrap width as a short.
	 */
	public void load(SaveReader reader)
	{
		super.load(reader);
		text = TextResources.toText(reader.readObject((byte)2, true, false));
		plainFont = TextResources.toSound(reader.readObject((byte)113, true, false));
		highlightFont = TextResources.toSound(reader.readObject((byte)113, true, false));
		align = reader.readByte();
		highlighted = reader.readFlag();
		wrapWidth = reader.readShort();
		// The font is chosen after the flag is read, so the font in use matches the loaded state
		// and the lines are broken with it.
		setFont(highlighted ? highlightFont : plainFont);
	}
}
