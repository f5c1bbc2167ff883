/**
 * Told by a dialog screen when one of its widgets gets the focus.
 */
public interface WidgetListener
{
	/**
	 * Receives the widget that has just got the focus.
	 */
	void onSelect(Widget widget);
}
