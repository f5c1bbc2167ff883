import java.util.Vector;

/**
 * A screen's ticker and the group of sprites it gives the focus to: while registered on the clock
 * it passes each tick on to its owner screen.
 */
public class InputSequence extends Widget
{
	public InputScreen owner;

	public Vector sprites = new Vector();

	public final void onEvent(int time, int delta)
	{
		// Ticks that arrive before an owner is set are ignored.
		if (owner != null)
		{
			owner.onTick(time, delta);
		}
	}

	public final void add(Widget sprite)
	{
		sprites.addElement(sprite);
	}

	/**
	 * Gives the focus to the first sprite of the group, once the screen is laid out.
	 */
	public final void focusFirst()
	{
		// An empty group leaves the focus where it is.
		if (sprites.size() > 0)
		{
			((Widget)sprites.elementAt(0)).focus();
		}
	}

	public final void release()
	{
		// The sequence is taken off the clock and the group emptied; owner is kept.
		unregister();
		sprites.removeAllElements();
	}
}
