/**
 * Writes an integer into the shared settings object, picking the setter by this slot's phase (14,
 * 15 or 16); other phases ignore it.
 */
public final class ActionHandler extends Slot {
	public final void run() {
	}

	public final void apply(int value) {
		int phase = this.getPhase();
		PurchaseState purchase = Game.getSettings();
		if (phase == 14) {
			purchase.setMode(value);
		} else if (phase == 15) {
			purchase.setStatusB(value);
		} else if (phase == 16) {
			purchase.setStatusA(value);
		}

	}

	public ActionHandler() {
		super(0);
	}
}
