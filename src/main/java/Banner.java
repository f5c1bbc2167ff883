/**
 * The banner of the board screen. While active it runs its animation: slot 16 of the
 * animation slots (SlotManager), which the board layout 204825 binds to it.
 */
public final class Banner extends Sprite
{
	public final void setActive(boolean on)
	{
		SlotManager slots = Game.getSlotManager();
		if (on)
		{
			// Slot 16 is started again in the forward direction each time the banner turns on.
			slots.startSlotAt(16, TextResources.forwardDirection(), true);
		}
		else
		{
			slots.stopSlot(16);
		}
	}
}
