/**
 * After the parent updates level, shows icon 0 in child 3 for a score below 1450, icon 1 from 1450
 * to 1549, and icon 2 from 1550 up.
 */
public final class StatusView extends ScoreView {
    public final void updateLevel(int exp, int lvl) {
        super.updateLevel(exp, lvl);
        ItemList pIcon = ActionRouter.asIcon(childAt(3));
        if(score < 1450) {
            pIcon.showIndex(0);
        } else {
            if(score < 1550) {
                pIcon.showIndex(1);
            }
            else {
                pIcon.showIndex(2);
            }		
        }
    }

    public StatusView(int idA, int idB, int idC) {
        super(idA, idB, idC);
    }
}
