/**
 * Draws a two-state item: a frame whose image, label font and icon switch between an on set and an
 * off set, with the label clipped inside a progress-bar strip and scrolled by a marquee. build
 * creates the frame, both icons, the strip and the label, and must run before the methods that
 * touch those parts. setBackground adds the background that holds the state, since isOn reads its
 * visibility and setToggled shows or hides it. setValue detaches the marquee while it resizes the
 * label, and refresh attaches it again.
 */
public final class DialogBox extends Selectable
{
    public ItemList offIcon;
    public Container background;
    public Container frame;
    public AnimatedScroll marquee;
    public MediaPlayer offFont;
    public MediaPlayer onFont;
    public ProgressBar progressBar = new ProgressBar();
    public Animation onImage;
    public Animation offImage;
    public Slider label;
    public ItemList onIcon;

    public DialogBox()
    {
        marquee = new AnimatedScroll();
    }

    public final void updateFrame()
    {
        if (frame != null)
        {
            frame.setSize(width, height);
            // Keeps the strip's right margin fixed: it starts at x 81, so an item 304 wide gives
            // 213, the strip width build uses.
            short barWidth = (short)(width - 91);
            progressBar.setBounds(progressBar.x, progressBar.y, barWidth, (short)30);
        }

        if (background != null)
            background.setSize(width, height);
    }

    /**
     * The width and height parameters are the frame's size and shadow the fields, which hold the
     * item's own size.
     */
    public final void build(int width, int height, int interval, int delay, int start, Animation onImage, Animation offImage, Animation offIcons, int index, MediaPlayer offFont, MediaPlayer onFont)
    {
        final short backWidth  = 213;
        final short backHeight =  30;
        marquee.configure(0, 1, interval, delay, 40);

        this.offFont = offFont;
        this.onFont = onFont;

        this.onImage = onImage;
        this.offImage = offImage;

        // The height of the label is taken from the on font's line height, then centred in the
        // 30-pixel bar.
        final short tw = (short)onFont.getLineHeight();

        frame = new Container(0);
        frame.setImage(offImage);
        // Centres the frame within the item: an item 300 wide with a frame of 280 puts the frame
        // at x 10.
        frame.setBounds((short)((this.width - width) / 2), (short)((this.height - height) / 2), (short)width, (short)height);
        frame.setParent(this);

        offIcon = new ItemList();
        offIcon.setSource(offIcons);
        offIcon.showIndex(index);

        offIcon.setPosition((short)18, (short)0);

        // The second setPosition overrides the first, so the final offset is (10, 12). The same
        // applies to onIcon below.
        offIcon.setPosition((short)10, (short)12);

        offIcon.setParent(this);

        onIcon = new ItemList();
        // onIcon gets no image source here; setIcon supplies it.
        onIcon.showIndex(index);

        onIcon.setPosition((short)18, (short)0);

        onIcon.setPosition((short)10, (short)12);

        onIcon.setParent(this);

        progressBar.setBounds((short)81, (short)23, backWidth, backHeight);
        progressBar.clipChildren = true;
        progressBar.configure(false, false, (short)40, (short)0);
        progressBar.setParent(frame);

        label = new Slider(progressBar);
        // One line, whatever its font: the marquee scrolls what does not fit.
        label.wrapWidth = Short.MAX_VALUE;
        label.setHighlighted(start == 1);
        label.setFont(this.onFont);

        // Vertically centres the single line: with a line height of 20 the label sits at y 5 in
        // the 30-pixel strip.
        label.setBounds((short)0, (short)((backHeight - tw) / 2), backWidth, tw);

        setVisible(true);

        setType(0);
    }

    public final void setOnFont(MediaPlayer source)
    {
        onFont = source;
        // Reapplies the current state so a new on font shows at once; isOn needs setBackground to
        // have run.
        setToggled(isOn());
    }

    public final void setToggled(boolean on)
    {
        final MediaPlayer font;
        final Animation image;

        // The background's visibility is the state isOn reports, so toggling it is what stores the
        // state.
        background.setVisible(on);

        if (on)
        {
            font = onFont;
            image = onImage;
        }
        else
        {
            font = offFont;
            image = offImage;
        }

        label.setFont(font);
        frame.setImage(image);

        offIcon.setVisible(!on);
        onIcon.setVisible(on);
    }

    public final void refresh()
    {
        marquee.attach(progressBar);
    }

    private void detachParts()
    {
        // Unparents every part; background is checked because it exists only after setBackground.
        frame.setParent(null);

        if (background != null)
            background.setParent(null);

        offIcon.setParent(null);
        onIcon.setParent(null);
        label.setParent(null);
        progressBar.setParent(null);
        marquee.attach(null);
    }

    public final void setIcon(Animation i, int id)
    {
        onIcon.setSource(i);
        onIcon.showIndex(id);
    }

    public final void setBackground(Animation backgroundImage)
    {
        // Created only on the first call; later calls just change the image.
        if (background == null)
        {
            background = new Container(0);
            background.setImage(backgroundImage);
            background.setBounds((short)0, (short)0, width, height);
            background.setParent(frame);
            // Under the text: the frame's other children paint over it.
            frame.addFirst(background);

            progressBar.resetScroll();
        }

        background.setImage(backgroundImage);
    }

    public final void release()
    {
        detachParts();
    }

    public final boolean isOn()
    {
        return background.shown;
    }

    public final void setValue(TextBuffer text)
    {
        // Detached while the label is resized; refresh attaches it again.
        marquee.attach(null);

        boolean left;
        short h, y, w;

        final Slider txt = label;

        txt.setText(text);

        left = marquee.getDirection() == 0;

        h = txt.height;

        // With marquee direction 0 the label takes its full text width so it can scroll past the
        // strip; otherwise it keeps its current width.
        w = (left ? txt.textWidth() : txt.width);
        // Centres the label in the strip, e.g. (30 - 20) / 2 = 5.
        y = (short)((progressBar.height - h) / 2);

        txt.setBounds(txt.x, y, w, h);
    }
}
