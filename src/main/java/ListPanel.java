/**
 * A framed panel: an optional title line with an icon, and a body text in a clipped viewport,
 * inside paddings. Style 0 is a popup that takes the height of its text, 1 a modal result panel,
 * 2 a bar of the in-game display. A choice (fire or, when touch is on, a tap) closes the panel;
 * opening and closing are reported to the listener's onChoice.
 */
public class ListPanel extends Container
{
	public int panelStyle;

	public ChoiceCallback listener;

	// uses the shared panel frame (180246[151]) when no frame was set
	public boolean hasFrame;

	public boolean modal;

	public boolean touchEnabled;

	public boolean scrollable;

	public boolean titleVisible = true;

	public boolean paused;

	// 0 left, 1 right, 2 top, 3 bottom, 4 extra height of the title line, 5 title inset from the left
	public short[] padding = new short[6];

	public short preferredWidth;

	public short preferredHeight;

	// the body area, in the panel's space
	public short areaX;

	public short areaY;

	public short areaWidth;

	public short areaHeight;

	public Slider title = new Slider();

	public ItemList icon = new ItemList();

	public Sprite viewport = new Sprite();

	public Sprite content = new Sprite();

	public Slider body = new Slider();

	public ListPanel(int style)
	{
		// Frame 0 of the panel art is used until setType picks a category.
		super(0);
		this.panelStyle = style;
		// The viewport clips, so only the part of a tall body inside the area shows; scrolling
		// moves content within it.
		viewport.clipChildren = true;
		icon.setParent(this);
		title.setParent(this);
		viewport.setParent(this);
		// content sits in the viewport and body in content, so translating content scrolls the
		// body.
		content.setParent(viewport);
		body.setParent(content);
		title.setFont(TextResources.getBoldFont());
		body.setFont(TextResources.getFont());
	}

	/**
	 * Places the panel in parent, which may be null.
	 */
	public final void configure(short x, short y, short w, short h, int style, Sprite parent)
	{
		setBounds(x, y, w, h, style);
		setParent(parent);
	}

	public final void setBounds(short x, short y, short w, short h, int style)
	{
		this.panelStyle = style;
		setBounds(x, y, w, h);
	}

	public final void setListener(ChoiceCallback listener)
	{
		this.listener = listener;
	}

	public final void setModal(boolean on)
	{
		modal = on;
	}

	public final void setTouchEnabled(boolean on)
	{
		touchEnabled = on;
	}

	public final void setScrollable(boolean on)
	{
		scrollable = on;
	}

	public final void setPaused(boolean on)
	{
		paused = on;
	}

	public final void setPadding(int side, short px)
	{
		padding[side] = px;
		// Every padding change lays the panel out again.
		layout();
	}

	public final short getPadding(int side)
	{
		return padding[side];
	}

	public final void setPreferredSize(short w, short h)
	{
		preferredWidth = w;
		preferredHeight = h;
	}

	public final short getHeaderHeight()
	{
		if (!titleVisible)
		{
			return 0;
		}
		// The title line is the taller of the text line and the icon, plus padding 4: a line of
		// 18, an icon of 24 and padding 4 give 28.
		return (short)(ActionRouter.max(title.getLineHeight(), icon.height) + padding[4]);
	}

	/**
	 * The title line's text, which is the caption of a bar.
	 */
	public final void setTitle(TextBuffer text)
	{
		title.setText(text);
		layout();
	}

	public final void setTitleVisible(boolean on)
	{
		titleVisible = on;
		title.setVisible(on);
		icon.setVisible(on);
		layout();
	}

	public final void setBody(TextBuffer text)
	{
		body.setText(text);
		layout();
	}

	/**
	 * Sets the body and gives its area outright, in the panel's space.
	 */
	public final void setTextBounds(TextBuffer text, short x, short y, short w, short h)
	{
		body.setText(text);
		// No layout follows, so the given area holds until the next layout works it out from the
		// paddings.
		setArea(x, y, w, h);
	}

	/**
	 * Shows a frame of the title icon.
	 */
	public final void setIcon(int frame)
	{
		icon.showIndex(frame);
		layout();
	}

	/**
	 * The frames the title icon shows.
	 */
	public final void setIcon(Animation frames)
	{
		icon.setSource(frames);
		layout();
	}

	/** The sound of what the panel shows (a special square's, GameScreen.showBonus). */
	public MediaPlayer sound;

	/**
	 * Keeps the sound of what the panel shows: the special squares' (media entry 14) are sounds,
	 * not fonts.
	 */
	public final void setSound(MediaPlayer sound)
	{
		this.sound = sound;
	}

	/**
	 * The category (6 = none) picks the frame of the panel's art.
	 */
	public final void setType(int category)
	{
		// The category is used directly as the frame index; 6 picks the frame for no category.
		frame = category;
		invalidate();
	}

	public final void setArea(short x, short y, short w, short h)
	{
		areaX = x;
		areaY = y;
		areaWidth = w;
		areaHeight = h;
		viewport.setBounds(x, y, w, h);
		content.setSize(w, h);
		// A scroll bar bound to the viewport (TextResources.bindScrollBar) holds the content and
		// fills the viewport.
		content.parent.setSize(w, h);
		body.wrapWidth = w;
		body.setSize(w, body.height);
		// The width is applied before textHeight is taken, so the height is that of the text
		// wrapped at w.
		body.setSize(w, body.textHeight());
	}

	/**
	 * Lays out the title line and the body area; a popup without a width takes its preferred
	 * width (300 when none) and every popup grows to the height of its text.
	 */
	public final void layout()
	{
		// The shared frame is loaded once, on the first layout of a framed panel that has no image
		// of its own.
		if (hasFrame && image == null)
		{
			image = ActionRouter.framesAt(TextResources.openResource(180246), 151);
		}
		if (panelStyle == 0 && width <= 0)
		{
			// A popup without a width takes preferredWidth, or 300 when that is 0 or less.
			width = preferredWidth > 0 ? preferredWidth : 300;
		}
		short header = getHeaderHeight();
		short left = padding[0];
		short top = padding[2];
		// The inner width is the panel less its left and right padding: 300 wide with paddings 10
		// and 12 gives 278.
		short w = (short)(width - left - padding[1]);
		short titleLeft = (short)(left + padding[5]);
		icon.setPosition(titleLeft, top);
		// The title text starts after the icon, so without an icon width it starts at the title
		// inset.
		short textLeft = (short)(icon.x + icon.width);
		title.setBounds(textLeft, top, (short)(width - textLeft - padding[1]), title.getLineHeight());
		body.wrapWidth = w;
		body.setSize(w, body.height);
		if (panelStyle == 0)
		{
			// A popup is at least preferredHeight and grows to fit its text: header 28, top 8,
			// text 60 and bottom 8 make 104.
			height = (short)ActionRouter.max(preferredHeight, header + top + body.textHeight() + padding[3]);
		}
		// The body gets what is left below the header and above the bottom padding.
		setArea(left, (short)(header + top), w, (short)(height - header - top - padding[3]));
		invalidate();
	}

	/**
	 * Shows or hides the panel and tells the listener.
	 */
	public final void setOpen(boolean open)
	{
		setVisible(open);
		if (listener != null)
		{
			// The listener hears open and close alike, after the visibility has changed.
			listener.onChoice(open, this);
		}
	}

	/**
	 * Detaches what others put into the panel's content and empties the texts; what hangs on the
	 * panel itself (the info bar's die) stays.
	 */
	public final void clear()
	{
		Widget child = content.firstChild;
		while (child != null)
		{
			// next is read first because setParent(null) takes the child out of the sibling chain.
			Widget next = child.nextSibling;
			// body stays in content; only children that others attached are detached.
			if (child != body)
			{
				child.setParent(null);
			}
			child = next;
		}
		title.setText(null);
		body.setText(null);
	}

	/**
	 * While shown: fire or a tap (when touch is on) makes the choice and closes the panel; up and
	 * down scroll a scrollable body; a modal panel keeps every key and pointer event.
	 */
	public boolean handleEvent(Widget source, int event, int value)
	{
		// An inactive or paused panel lets every event pass.
		if (!active || paused)
		{
			return false;
		}
		// Event -121 with value 5 is fire; -117 is a tap, which counts only when touch is on.
		boolean choice = event == -121 && value == 5 || touchEnabled && event == -117;
		// A choice closes the panel only when it is modal or touch is on; otherwise it falls
		// through.
		if (choice && (modal || touchEnabled))
		{
			setOpen(false);
			return true;
		}
		if (scrollable && event == -119 && (value == 1 || value == 2))
		{
			// Each step moves the content by one body line.
			content.translate((short)0, (short)(value == 1 ? -body.getLineHeight() : body.getLineHeight()));
			return true;
		}
		// A modal panel keeps events -121 to -113 even when it does not use them; other events go
		// to the superclass.
		return modal && event <= -113 && event >= -121 || super.handleEvent(source, event, value);
	}
}
