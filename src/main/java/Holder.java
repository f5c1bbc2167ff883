/**
 * Holds the screen that a screen stack entry stands for.
 */
public final class Holder
{
	public BaseScreen screen;
}
