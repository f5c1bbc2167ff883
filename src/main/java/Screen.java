/**
 * A full-size screen.
 */
public abstract class Screen extends Sprite
{
    /**
     * Constructor.
     */
    public Screen()
    {
        clipChildren = true;
        setSize( (short) 360, (short) 610 );
    }

    public final void tick()
    {
        update();
    }

    /**
     * Override to update the screen. By default this method does nothing.
     */
    public void update()
    {
    }

    /**
     * Sets whether the screen is active.
     *
     * @param active <code>true</code> to activate the screen
     */
    public abstract void setActive(boolean active);

}
