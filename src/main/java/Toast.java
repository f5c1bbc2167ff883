/**
 * A short message over the whole screen: text value textIndex of resource key resource, shown
 * for duration ms once activated.
 */
public final class Toast extends Screen
{
	public int textIndex;

	public int resource;

	public int duration;

	public int shownAt;

	public Toast(int textIndex, int resource, int duration)
	{
		this.textIndex = textIndex;
		this.resource = resource;
		this.duration = duration;
		Slider text = new Slider(this);
		text.setFont(TextResources.getFont());
		text.align = 1;
		text.setBounds((short)0, (short)290, (short)360, (short)30);
		text.setText(ActionRouter.textAt(TextResources.openResource(resource), textIndex));
		setVisible(false);
	}

	public final void setActive(boolean on)
	{
		// The clock restarts on every call, hiding included, so showing the toast again gives it
		// its full duration.
		shownAt = TextResources.time();
		setVisible(on);
	}

	public final void update()
	{
		if (shown && TextResources.time() - shownAt >= duration)
		{
			setVisible(false);
		}
	}
}
