public final class DialogBox extends Selectable
{
    public ItemList leftText;
    public Container background;
    public Container frame;
    public AnimatedScroll focus;
    public MediaPlayer defaultSource;
    public MediaPlayer currentSource;
    public ProgressBar progressBar = new ProgressBar();
    public Animation onImage;
    public Animation offImage;
    public Slider toggle;
    public ItemList rightText;

    public DialogBox()
    {
        focus = new AnimatedScroll();
    }

    public final void updateFrame()
    {
        if (frame != null)
        {
            frame.setSize(width, height);
            // The bar leaves 91 pixels of the frame width for its 81-pixel left offset plus a
            // right margin.
            short barWidth = (short)(width - 91);
            progressBar.setBounds(progressBar.x, progressBar.y, barWidth, (short)30);
        }

        if (background != null)
            background.setSize(width, height);
    }

    public final void build(int width, int height, int x, int y, int start, Animation frameImg, Animation backgroundImg, Animation foregroundImg, int textPalette, MediaPlayer backgroundSound, MediaPlayer foregroundSound)
    {
        final short backWidth  = 213;
        final short backHeight =  30;
        focus.configure(0, 1, x, y, 40);

        this.defaultSource = backgroundSound;
        this.currentSource = foregroundSound;

        this.onImage = frameImg;
        this.offImage = backgroundImg;

        // The height of the toggle text is taken from the foreground sound's position value, then
        // centred in the 30-pixel bar.
        final short tw = (short)foregroundSound.getPosition();

        frame = new Container(0);
        frame.setImage(backgroundImg);
        frame.setBounds((short)((this.width - width) / 2), (short)((this.height - height) / 2), (short)width, (short)height);
        frame.setParent(this);

        leftText = new ItemList();
        leftText.setSource(foregroundImg);
        leftText.showIndex(textPalette);

        leftText.setPosition((short)18, (short)0);

        // The second setPosition overrides the first, so the final offset is (10, 12). The same
        // applies to rightText below.
        leftText.setPosition((short)10, (short)12);

        leftText.setParent(this);

        rightText = new ItemList();
        rightText.showIndex(textPalette);

        rightText.setPosition((short)18, (short)0);

        rightText.setPosition((short)10, (short)12);

        rightText.setParent(this);

        progressBar.setBounds((short)81, (short)23, backWidth, backHeight);
        progressBar.visible = true;
        progressBar.configure(false, false, (short)40, (short)0);
        progressBar.setParent(frame);

        toggle = new Slider(progressBar);
        // One line, whatever its font: the marquee scrolls what does not fit.
        toggle.dirtyWidth = Short.MAX_VALUE;
        toggle.setHighlighted(start == 1);
        toggle.setMedia(currentSource);

        toggle.setBounds((short)0, (short)((backHeight - tw) / 2), backWidth, tw);

        setVisible(true);

        setLevel(0);
    }

    public final void setCurrentSource(MediaPlayer source)
    {
        currentSource = source;
        setToggled(isOn());
    }

    public final void setToggled(boolean on)
    {
        final MediaPlayer snd;
        final Animation img;

        // The requirement is that background is set before this runs, because it is dereferenced
        // without a null check. The same applies to isOn.
        background.setVisible(on);

        if (on)
        {
            snd = currentSource;
            img = onImage;
        }
        else
        {
            snd = defaultSource;
            img = offImage;
        }

        toggle.setMedia(snd);
        frame.setImage(img);

        leftText.setVisible(!on);
        rightText.setVisible(on);
    }

    public final void refresh()
    {
        focus.attach(progressBar);
    }

    private void clearListeners()
    {
        frame.setParent((Sprite)null);

        if (background != null)
            background.setParent((Sprite)null);

        leftText.setParent((Sprite)null);
        rightText.setParent((Sprite)null);
        toggle.setParent((Sprite)null);
        progressBar.setParent((Sprite)null);
        focus.attach(null);
    }

    public final void setIcon(Animation i, int id)
    {
        rightText.setSource(i);
        rightText.showIndex(id);
    }

    /**
     * The background is created once and attached under the frame. Later calls only swap its
     * image.
     */
    public final void setBackground(Animation backgroundImage)
    {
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
        clearListeners();
    }

    public final boolean isOn()
    {
        return background.enabled;
    }

    public final void setValue(TextBuffer text)
    {
        focus.attach(null);

        boolean left;
        short h, y, w;

        final Slider txt = toggle;

        txt.setText(text);

        left = focus.getDirection() == 0;

        h = txt.height;

        // Left-aligned text is shrunk to its measured width. Otherwise the slider keeps its full
        // width. In both cases it is centred vertically.
        w = (left ? txt.textWidth() : txt.width);
        y = (short)((progressBar.height - h) / 2);

        txt.setBounds(txt.x, y, w, h);
    }
}
