/**
 * The turn info box of the board screen. Highlighted while the computer plays: its first child
 * (the computer's mark) is shown only then.
 */
public final class InfoBox extends Sprite
{
	public ChunkReader palette;

	public final void setHighlight(boolean on)
	{
		// A box with no children has no mark, so a highlight changes nothing.
		if (firstChild != null)
		{
			firstChild.setVisible(on);
		}
	}
}
