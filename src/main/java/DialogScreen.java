/**
 * A screen that reports focus changes of its widgets to a listener (flag 2 marks it).
 */
public abstract class DialogScreen extends BaseScreen
{
	public WidgetListener listener;

	public DialogScreen(int screenId, int layoutKey)
	{
		super(screenId, layoutKey);
		// Flag 2 marks the screen as one that reports focus changes to listener.
		addFlag(2);
	}
}
