/**
 * Game screen that moves the die between a box placed on the screen and the panel around a
 * countdown. The constructor opens resource 221211, hangs its values 79 and 80 on the die and
 * places sprite 50 at 250,23. startCountdown places that sprite again, moves the die to 295,68 and
 * starts slot 19 when doubleSpeed is set, or slot 18 otherwise, with a delay, plus slot 12. Both
 * slots start from an offset taken from answerTime. stopCountdown stops both countdown slots and
 * returns the die to the panel at 291,6.
 */
public final class TitleScreen extends GameScreen
{
    public SaveReader challengeResources;

    public final void startCountdown()
    {
        BattleState battle = ActionRouter.match();
        SlotManager slots = Game.getSlotManager();
        setEnabled(true);
        moveDieToBox();
        int index = countdownOffset();
        int slot;
        if (battle.doubleSpeed)
        {
            slot = 19;
        }
        else
        {
            slot = 18;
        }
        slots.startSlotDelayed(slot, TextResources.forwardDirection(), index);
        slots.startSlot(12, TextResources.forwardDirection(), index, true);
    }

    /**
     * Both countdown slots are stopped because either may have been started.
     */
    public final void stopCountdown()
    {
        SlotManager slots = Game.getSlotManager();
        slots.stopSlot(19);
        slots.stopSlot(18);
        moveDieToPanel();
    }

    private void moveDieToBox()
    {
        attachDieBox();
        Widget target = die;
        target.setParent(this);
        target.setPosition((short) 295, (short) 68);
    }

    private void moveDieToPanel()
    {
        Widget target = die;
        target.setParent(panel);
        target.setPosition((short) 291, (short) 6);
    }

    private void attachDieBars()
    {
        ActionRouter.asWidget(challengeResources.getValueAt(79)).setParent(die);
        ActionRouter.asWidget(challengeResources.getValueAt(80)).setParent(die);
    }

    public final void setHighlight(boolean highlight)
    {
        // Always passes true, so the highlight stays on whatever is asked.
        super.setHighlight(true);
    }

    private void attachDieBox()
    {
        Widget widget = ActionRouter.spriteAt(challengeResources, 50);
        widget.setParent(this);
        widget.setPosition((short) 250, (short) 23);
    }

    private int countdownOffset()
    {
        BattleState battle = ActionRouter.match();
        int k = battle.answerTime;
        // The offset is answerTime within a 2000 cycle, or a 4000 cycle with double speed; an
        // answerTime of 6500 gives 500 or 2500.
        int i = k % 2000;
        if (battle.doubleSpeed)
        {
            i = k % 4000;
        }
        return i;
    }

    public TitleScreen()
    {
        challengeResources = TextResources.openResource(221211);
        attachDieBars();
        attachDieBox();
    }
}
