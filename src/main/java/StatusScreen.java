public final class StatusScreen extends Panel
{
    public Container[] topBars;
    public Container[] leftBars = new Container[6];
    public Container[] rightBars = new Container[6];
    public Container[] bottomBars;

    public final boolean handleKey(Widget sink, int key, int type)
    {
        if (TextResources.getListMenu(transportStreamStyle, 4 + list.focusIndex).handleEvent(sink, key, type))
            return true;

        return super.handleKey(sink, key, type);
    }

    private static int levelFactor(int act)
    {
        return Game.getProfile().history.count(act);
    }

    public StatusScreen(int x, int y)
    {
        super(x, y, TextResources.pageIndex(-37), false);
        topBars = new Container[6];
        bottomBars = new Container[6];
        leftBars[0] = null;
    }

    public final void refresh()
    {
        SaveReader r = transportStreamStyle;

        Animation leftPicImg = ActionRouter.framesAt(r, 53);
        PlayerStats        player = Game.getProfile().stats;
        final PlayerStats fp = player.totals;
        final PlayerStats dp = player.getSharedStats();

        ListMenu ms = TextResources.getListMenu(r, 4);
        // The two list menus are laid out and attached before the bars are built, so they sit
        // under the current menu entry.
        ActionRouter.layoutList(ms, 19, 0, true, true);
        attachLayer(ms);
        ms = TextResources.getListMenu(r, 5);
        ActionRouter.layoutList(ms, 19, 0, true, true);
        attachLayer(ms);

        // Find out width needed for left captions
        short width = 0;

        // The width of the widest of the six captions becomes the shared caption column width, so
        // every bar starts at the same x.
        for (int i = 0; i < 6; i++)
        {
            final Slider vt = TextResources.getSlider(r, 11 + i);
            short vw = (short)vt.font.lengthOf(vt.text);
            if (vw > width)
                width = vw;
        }

        setScore(dp.getAccuracy());

        for (int i = 0; i < 6; i++)
        {
            final Widget lt = TextResources.getSlider(r, 11 + i);
            lt.setSize(width, lt.height);

            final Sprite av = ActionRouter.spriteAt(r, 17 + i);
            // The bar area fills the rest of a 256-pixel row after the caption, a 1-pixel gap and
            // 8 reserved pixels. For example, a width of 40 gives 256 - 49 = 207.
            av.setBounds((short)(width + 1), (short)0, (short)(256 - (width + 9)), (short)38);

            // Level 1 Bar
            leftBars[i] = new Container(0);
            leftBars[i].setImage(leftPicImg);
            leftBars[i].setSize(av.width, av.height);
            leftBars[i].setParent(av);

            // Level 2 Bar
            topBars[i] = new Container(0);
            topBars[i].setImage(ActionRouter.framesAt(r, 47 + i));
            topBars[i].setParent(av);

            // Check percentage correct
            int hits = 0;
            // Bars have a minimum width of 60. The rest of the width scales with correct /
            // answered; for example, 3 of 4 correct on a 207-wide bar gives 60 + 147 * 3 / 4 =
            // 170.
            int barWidth = 60;

            short correct = dp.getSuccesses(i);
            short answered = dp.getAttempts(i);
            // With no attempts or no successes, the bar stays at 60 and shows 0%, which also
            // avoids dividing by zero.
            if (answered > 0 && correct > 0)
            {
                barWidth += (av.width - 60) * correct / answered;
                hits = correct * 100 / answered;
            }

            topBars[i].setSize((short)barWidth, av.height);

            final Slider pt = TextResources.getSlider(r, 23 + i);
            TextBuffer perc = new TextBuffer(hits, 1);
            perc.setShort(perc.size(), (short)37); // '%'
            pt.setText(perc);
        }

        for (int i = 0; i < 6; i++)
        {
            final Widget it = TextResources.getSlider(r, 29 + i);
            it.setSize(width, it.height);

            final Sprite wrap1 = ActionRouter.spriteAt(r, 35 + i);
            wrap1.setBounds((short)(width + 1), (short)0, (short)(256 - (width + 9)), (short)38);

            // Level 1 Bar
            rightBars[i] = new Container(0);
            rightBars[i].setImage(leftPicImg);
            rightBars[i].setSize(wrap1.width, wrap1.height);
            rightBars[i].setParent(wrap1);

            // Level 2 Bar
            bottomBars[i] = new Container(0);
            bottomBars[i].setImage(ActionRouter.framesAt(r, 47 + i));
            bottomBars[i].setParent(wrap1);

            int lvla = 60;
            final int maxActivateCount = levelFactor(TextResources.groupMap(i));
            // The attempt count is capped at the group limit, so the bar never exceeds the full
            // width. If the limit were 0 while activateCount was positive, the division would
            // fail, but the min keeps activateCount at 0 in that case.
            final int activateCount = ActionRouter.min(dp.getAttempts(i), maxActivateCount);
            if (activateCount > 0)
                lvla += activateCount * (wrap1.width - 60) / maxActivateCount;

            bottomBars[i].setSize((short)lvla, wrap1.height);

            final Slider lt = TextResources.getSlider(r, 41 + i);
            lt.setText(new TextBuffer(activateCount, 1));
        }

        TextResources.getSlider(r, 54).setText(new TextBuffer(fp.getCounter(3), 1));
        TextResources.getSlider(r, 55).setText(new TextBuffer(player.getWins(), 1));
        TextResources.getSlider(r, 56).setText(new TextBuffer(fp.getCounter(0), 1));
        TextResources.getSlider(r, 57).setText(new TextBuffer(fp.getCounter(1), 1));

        final Slider peakText = TextResources.getSlider(r, 58);
        int peak = player.getPeak();
        // Displayed level = peak + 2. A peak of -1 shows 1, and a peak of 24 shows 25 instead of
        // 26.
        int ilvl = peak + 2;
        if (peak == -1)
            ilvl = 1;
        else if (peak == 24)
            ilvl--;

        peakText.setText(new TextBuffer(ilvl, 1));

        ms = TextResources.getListMenu(r, 6);
        ActionRouter.layoutList(ms, 8, 0, true, true);
        attachLayer(ms);

        list.selectIndex(0);
        super.refresh();
    }

    public final short computeX()
    {
        return list.height;
    }

    public final void attachLayer(Widget barLayer)
    {
        int h = ActionRouter.max(list.focusIndex, 0);
        barLayer.setParent(list.getItem2(h));
        barLayer.invalidate();
    }

    public final void setupSprites()
    {
        super.setupSprites();
    }

    private void setScore(int score)
    {
        Slider stxt = TextResources.getSlider(transportStreamStyle, 9);
        TextBuffer s = new TextBuffer(ActionRouter.textAt(transportStreamStyle, 10), 1);
        ActionRouter.replacePlaceholder(s, 0, new TextBuffer(score, 1));
        stxt.setText(s);
    }

    public final void releaseResources()
    {
        // The bars exist only after refresh, and the constructor sets leftBars[0] to null, so this
        // check means release before refresh does nothing.
        if (leftBars[0] != null)
        {
            for (int i = 0; i < 6; i++)
            {
                leftBars[i].setParent((Sprite)null);
                rightBars[i].setParent((Sprite)null);
                topBars[i].setParent((Sprite)null);
                bottomBars[i].setParent((Sprite)null);
            }
        }

        super.releaseResources();
    }

    public final short getZ()
    {
        return 193;
    }
}
