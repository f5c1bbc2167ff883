/**
 * Builds a modal, framed results panel from resource 180246 and fills it in refreshStatus with
 * stat sliders, a title, an optional level name and a medal for the grade, then opens it. Classic
 * matches use sliders 92 to 94, accuracy titles and accuracy grades; challenge matches use sliders
 * 96 to 100, par-ratio titles and percentRank grades. The reader set in the constructor serves
 * every widget and text lookup, and reset stops the medal animation that refreshStatus starts
 * before closing.
 */
public final class CombatPanel extends ListPanel {

    public SaveReader reader;

    public CombatPanel()
    {
        super(1);
        setModal(true);
        // Every widget, slider and text lookup in this panel goes through this reader.
        SaveReader res = TextResources.openResource(180246);
        reader = res;
        hasFrame = true;
        // The panel height of 249 is also given to widget 91 below, which is then attached as a
        // child.
        setBounds((short) 4, (short) 180, (short) 353, (short) 249, 3);
        Widget winfo = TextResources.getWidget(res, 91);
        winfo.setSize(winfo.width, (short) 249);
        winfo.setParent(this);
    }

    private void showMedal(int grade)
    {
        SlotManager slots = Game.getSlotManager();
        // The medal animation in slot 11 only plays for grades 0 to 2.
        if(grade <= 2) {
            slots.startSlotAt(11, TextResources.forwardDirection(), true);
        }
        TextResources.getWidget(reader, 15).setVisible(grade != 3);
    }

    private static void stopMedalAnimation()
    {
        Game.getSlotManager().stopSlot(11);
    }

    private TextBuffer label(int textId)
    {
        return ActionRouter.textAt(reader, textId);
    }

    public final void refreshStatus()
    {
        TextResources.beginUpdate();
        TextResources.setPhase(3);
        SaveReader res = reader;
        BattleState match = ActionRouter.match();
        boolean inBattle = match.isClassic();
        int activeIndex = match.getActive();
        PlayerState player = match.getPlayer(activeIndex);
        PlayerState shownPlayer;
        // When the active player is a computer, figures come from player 0 instead, so the panel
        // always shows a human's stats.
        if(player.isComputer())
            shownPlayer = match.getPlayer(0);
        else
            shownPlayer = player;
        PlayerStats base = shownPlayer.stats;
        PlayerStats aux = shownPlayer.categoryStats;
        if(inBattle)
        {
            TextResources.getSlider(res, 92).setText(new TextBuffer(aux.getAccuracy(), 1));
            TextResources.getSlider(res, 93).setText(new TextBuffer((int) aux.getTotalAttempts(), 1));
            TextResources.getSlider(res, 94).setText(new TextBuffer(base.getCounter(3), 1));
        } else
        {
            TextResources.getSlider(res, 96).setText(new TextBuffer((int) aux.getTotalAttempts(), 1));
            short samples = aux.total;
            int total = base.getCounter(0);
            Slider averageLabel = TextResources.getSlider(res, 98);
            int whole = 0;
            int tenths = 0;
            // average shown with one decimal place
            if(samples != 0)
            {
                whole = total / samples;
                // With a total of 47 over 10 samples, whole is 4 and tenths is (47 - 40) * 10 / 10
                // = 7, shown as 4.7; with no samples it shows 0.0.
                tenths = ((total - whole * samples) * 10) / samples;
            }
            TextBuffer average = new TextBuffer(whole, 1);
            average.concatenate(TextResources.toText("."));
            average.concatenate(new TextBuffer(tenths, 1));
            averageLabel.setText(average);
            TextResources.getSlider(res, 100).setText(new TextBuffer(base.getCounter(3), 1));
        }
        // Widget 104 is visible only outside classic matches and widget 103 only inside them, so
        // exactly one of the two shows.
        if(!inBattle)
            TextResources.getWidget(res, 104).setVisible(true);
        else
            TextResources.getWidget(res, 104).setVisible(false);
        TextResources.getWidget(res, 103).setVisible(inBattle);
        TextBuffer titleText;
        if(inBattle)
        {
            if(match.hasMultipleHumans())
            {
                // Placeholder 0 of text 162 gets the 1-based active index, so index 1 shows 2.
                titleText = new TextBuffer(label(162), 1);
                ActionRouter.replacePlaceholder(titleText, 0, new TextBuffer(activeIndex + 1, 1));
            } else
            if(activeIndex == 0)
            {
                int grade = 0;
                short accuracy = aux.getAccuracy();
                // Thresholds are tried from index 0 upward, and the first one the accuracy reaches
                // sets the grade; if none is reached the grade stays 0, giving titles 156 to 160.
                for(int g = 0; g < 5; g++)
                {
                    if(accuracy >= TextResources.accuracyThresholds[g])
                    {
                        grade = g;
                        break;
                    }
                }
                titleText = label(156 + grade);
            } else
                titleText = label(160);
        } else
        {
            short questions = aux.getTotalAttempts();
            int par = match.getPar();
            // This text (161) takes priority over the per-unit titles whenever the attempt grade
            // is not 3 and the score is a new record.
            if(ActionRouter.percentRank(questions, par) != 3 && match.isNewRecord())
                titleText = label(161);
            else
            if(match.hasMultipleHumans())
            {
                titleText = new TextBuffer(label(162), 1);
                ActionRouter.replacePlaceholder(titleText, 0, new TextBuffer(activeIndex + 1, 1));
            } else
            if(activeIndex == 0)
            {
                // Percentage of the questions against the par, floored at 1; 30 questions with
                // par 40 give 75. Division throws when the par is 0.
                int ratio = ActionRouter.max(1, (100 * questions) / par);
                int grade = 0;
                // Here the thresholds are tried from index 4 downward and must be strictly
                // exceeded; the first hit sets the grade, otherwise it stays 0.
                for(int g = 4; g >= 0; g--)
                {
                    if(ratio > TextResources.ratioThresholds[g])
                    {
                        grade = g;
                        break;
                    }
                }
                titleText = label(156 + grade);
            } else
                titleText = label(160);
        }
        setTitle(titleText);
        layout();
        if(match.isChallenge())
        {
            // Only challenge matches show the level name, in slider 102.
            Slider aiLabel = TextResources.getSlider(res, 102);
            aiLabel.setText(TextResources.levelName(match.getLevel()));
        }
        int grade;
        if(match.isClassic())
        {
            short accuracy = aux.getAccuracy();
            // The grade follows the active player, not shownPlayer: a non-human active player
            // always gets grade 3, so widget 108 is used, widget 15 is hidden and no animation
            // starts.
            if(player.isHuman())
                grade = TextResources.gradeOf(accuracy);
            else
                grade = 3;
        } else
        {
            // Challenge grades rank the attempts against par, the same rank that decides whether
            // text 161 may be used as the title.
            grade = ActionRouter.percentRank(aux.getTotalAttempts(), match.getPar());
        }
        // Widgets 105 onward are one per grade; grade picks which one is activated.
        // showMedal then hides widget 15 only for grade 3.
        Widget medal = TextResources.getWidget(res, 105 + grade);
        medal.setParent(this);
        medal.register();
        showMedal(grade);
        // The area is reapplied with its current values after the medal widget joins, before the
        // panel is opened.
        setArea(areaX, areaY, this.areaWidth, areaHeight);
        setOpen(true);
    }

    public final void reset()
    {
        // Slot 11 is stopped before closing, so the animation started by showMedal does not keep
        // running.
        stopMedalAnimation();
        setOpen(false);
    }

}
