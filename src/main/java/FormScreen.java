/**
 * A screen of input fields: the focus changes of its field buttons (types -18 to -30) come to
 * onItem.
 */
public abstract class FormScreen extends BaseScreen
{
	public FormScreen(int screenId, int layoutKey)
	{
		super(screenId, layoutKey);
	}

	/**
	 * Called for each focus change of a field button; each form must implement it.
	 */
	public abstract void onItem(Selectable item, int value);
}
