/**
 * Shows the player's statistics on a three-page list: for six categories, an accuracy bar and a
 * bar of questions seen against the pack size, then several counters and the peak level. refresh
 * builds all bars as fresh containers under sprites from the layout, and releaseResources detaches
 * them again, so the two calls pair. handleKey sends each event to the list menu of the focused
 * page, 4 plus focusIndex, before the panel's own handling.
 */
public final class StatusScreen extends Panel
{
    /**
     * Fill bars, one per category, drawn over the matching accuracyBarBacks entry; their widths
     * show the share answered correctly.
     */
    public Container[] accuracyBars;
    public Container[] accuracyBarBacks = new Container[6];
    public Container[] seenBarBacks = new Container[6];
    /**
     * Fill bars showing how much of each category's pack has been attempted.
     */
    public Container[] seenBars;

    public final boolean handleKey(Widget source, int event, int value)
    {
        if (TextResources.getListMenu(transportStreamStyle, 4 + list.focusIndex).handleEvent(source, event, value))
            return true;

        return super.handleKey(source, event, value);
    }

    private static int questionCount(int category)
    {
        // Number of entries in the profile history for a category.
        return Game.getProfile().history.count(category);
    }

    public StatusScreen(int screenId, int layoutKey)
    {
        super(screenId, layoutKey, TextResources.pageIndex(-37), false);
        accuracyBars = new Container[6];
        seenBars = new Container[6];
        accuracyBarBacks[0] = null;
    }

    public final void refresh()
    {
        SaveReader r = transportStreamStyle;

        Animation barBack = ActionRouter.framesAt(r, 53);
        PlayerStats        player = Game.getProfile().stats;
        final PlayerStats fp = player.totals;
        // Bars and percentages come from the shared stats dp; the counters further down come from
        // the totals fp and from player itself.
        final PlayerStats dp = player.getSharedStats();

        ListMenu pageList = TextResources.getListMenu(r, 4);
        ActionRouter.layoutList(pageList, 19, 0, true, true);
        attachLayer(pageList);
        pageList = TextResources.getListMenu(r, 5);
        ActionRouter.layoutList(pageList, 19, 0, true, true);
        attachLayer(pageList);

        // Find out width needed for left captions
        short width = 0;

        // The caption width is the widest of caption texts 11 to 16, so all bars start at the same
        // x.
        for (int i = 0; i < 6; i++)
        {
            final Slider vt = TextResources.getSlider(r, 11 + i);
            short vw = (short)vt.font.textWidth(vt.text);
            if (vw > width)
                width = vw;
        }

        setScore(dp.getAccuracy());

        for (int i = 0; i < 6; i++)
        {
            final Widget lt = TextResources.getSlider(r, 11 + i);
            lt.setSize(width, lt.height);

            final Sprite barArea = ActionRouter.spriteAt(r, 17 + i);
            // The bar area starts just after the captions and fills 256 pixels minus 9: captions
            // 80 wide give x 81 and width 167.
            barArea.setBounds((short)(width + 1), (short)0, (short)(256 - (width + 9)), (short)38);

            // background bar
            accuracyBarBacks[i] = new Container(0);
            accuracyBarBacks[i].setImage(barBack);
            accuracyBarBacks[i].setSize(barArea.width, barArea.height);
            accuracyBarBacks[i].setParent(barArea);

            // fill bar
            accuracyBars[i] = new Container(0);
            accuracyBars[i].setImage(ActionRouter.framesAt(r, 47 + i));
            accuracyBars[i].setParent(barArea);

            // Check percentage correct
            int hits = 0;
            // Every bar shows at least 60 pixels, and the rest of the area is scaled by the ratio.
            int barWidth = 60;

            short correct = dp.getSuccesses(i);
            short answered = dp.getAttempts(i);
            // No attempts or no successes leaves the bar at 60 and the percentage at 0, and also
            // avoids a division by zero.
            if (answered > 0 && correct > 0)
            {
                // Multiplies before dividing to keep integer precision: an area of 167 with 3 of 4
                // correct gives 60 + 107 * 3 / 4 = 140 pixels and 75 percent.
                barWidth += (barArea.width - 60) * correct / answered;
                hits = correct * 100 / answered;
            }

            accuracyBars[i].setSize((short)barWidth, barArea.height);

            final Slider pt = TextResources.getSlider(r, 23 + i);
            TextBuffer perc = new TextBuffer(hits, 1);
            perc.insertAt(perc.size(), (short)37); // '%'
            pt.setText(perc);
        }

        for (int i = 0; i < 6; i++)
        {
            final Widget it = TextResources.getSlider(r, 29 + i);
            it.setSize(width, it.height);

            final Sprite barArea = ActionRouter.spriteAt(r, 35 + i);
            barArea.setBounds((short)(width + 1), (short)0, (short)(256 - (width + 9)), (short)38);

            // background bar
            seenBarBacks[i] = new Container(0);
            seenBarBacks[i].setImage(barBack);
            seenBarBacks[i].setSize(barArea.width, barArea.height);
            seenBarBacks[i].setParent(barArea);

            // fill bar
            seenBars[i] = new Container(0);
            seenBars[i].setImage(ActionRouter.framesAt(r, 47 + i));
            seenBars[i].setParent(barArea);

            int barWidth = 60;
            // The pack size for row i is the history count of the category that groupMap gives for
            // i.
            final int packSize = questionCount(TextResources.groupMap(i));
            // The attempt count is capped at the pack size, so the bar never exceeds the full
            // width. If the pack size were 0 while seen was positive, the division would fail,
            // but the min keeps seen at 0 in that case.
            final int seen = ActionRouter.min(dp.getAttempts(i), packSize);
            // With 12 attempts and a pack of 10, seen is 10 and the bar is 60 + 107 = 167, the
            // whole area.
            if (seen > 0)
                barWidth += seen * (barArea.width - 60) / packSize;

            seenBars[i].setSize((short)barWidth, barArea.height);

            TextResources.getSlider(r, 41 + i).setText(new TextBuffer(seen, 1));
        }

        TextResources.getSlider(r, 54).setText(new TextBuffer(fp.getCounter(3), 1));
        TextResources.getSlider(r, 55).setText(new TextBuffer(player.getWins(), 1));
        TextResources.getSlider(r, 56).setText(new TextBuffer(fp.getCounter(0), 1));
        TextResources.getSlider(r, 57).setText(new TextBuffer(fp.getCounter(1), 1));

        final Slider peakText = TextResources.getSlider(r, 58);
        int peak = player.getPeak();
        // The shown level is peak + 2, except that -1 shows 1 and 24 shows 25; for example, peak 3
        // shows 5.
        int shownLevel = peak + 2;
        if (peak == -1)
            shownLevel = 1;
        else if (peak == 24)
            shownLevel--;

        peakText.setText(new TextBuffer(shownLevel, 1));

        pageList = TextResources.getListMenu(r, 6);
        // The third page is laid out with 8 where the first two use 19.
        ActionRouter.layoutList(pageList, 8, 0, true, true);
        attachLayer(pageList);

        // Selection returns to the first page before the panel refresh.
        list.selectIndex(0);
        super.refresh();
    }

    public final short getAreaHeight()
    {
        return list.height;
    }

    public final void attachLayer(Widget barLayer)
    {
        // Parents the layer to the focused row, or row 0 when focusIndex is negative; in refresh,
        // all three page lists attach to whichever row is focused at that moment.
        barLayer.setParent(list.getSelectable(ActionRouter.max(list.focusIndex, 0)));
        barLayer.invalidate();
    }

    public final void setupSprites()
    {
        super.setupSprites();
    }

    private void setScore(int score)
    {
        Slider accuracyLabel = TextResources.getSlider(transportStreamStyle, 9);
        // Copies text 10, puts the score into its placeholder 0, then shows the result in slider
        // 9.
        TextBuffer s = new TextBuffer(ActionRouter.textAt(transportStreamStyle, 10), 1);
        ActionRouter.replacePlaceholder(s, 0, new TextBuffer(score, 1));
        accuracyLabel.setText(s);
    }

    public final void releaseResources()
    {
        // The bars exist only after refresh, and the constructor sets accuracyBarBacks[0] to null,
        // so this check means release before refresh does nothing.
        if (accuracyBarBacks[0] != null)
        {
            for (int i = 0; i < 6; i++)
            {
                accuracyBarBacks[i].setParent(null);
                seenBarBacks[i].setParent(null);
                accuracyBars[i].setParent(null);
                seenBars[i].setParent(null);
            }
        }

        // The panel's own release runs whether or not bars were built.
        super.releaseResources();
    }

    public final short getAreaTop()
    {
        // Fixed top of the area, independent of the layout.
        return 193;
    }
}
