/**
 * The menu group of the game scene, which is also its in-game menu: open shows it and gives it
 * the key focus, close hides it and gives the focus back to what holds it.
 */
public final class GameMenu extends Panel2
{
	/** The menu starts closed (ActionRouter.isMenuPanelOpen reads shown). */
	public GameMenu()
	{
		shown = false;
	}

	public final void open()
	{
		// Shown first, then given the focus; close undoes the two steps in reverse order.
		setVisible(true);
		focusFirst();
	}

	public final void close()
	{
		setVisible(false);
		releaseFocus();
	}
}
