/**
 * Puts buttons of a layout on the soft keys of the current screen.
 */
public final class ButtonBinder
{
	/**
	 * Key 5 is the left soft key and 6 the right one; entry is the button's index in reader.
	 */
	public final void bind(SaveReader reader, int key, int entry)
	{
		BaseScreen screen = Game.getCurrentScreen();
		// Any key other than 5 goes to the right soft key.
		SoftKey softKey = key == 5 ? screen.leftSoftKey : screen.rightSoftKey;
		softKey.selectable = ActionRouter.itemAt(reader, entry);
	}
}
