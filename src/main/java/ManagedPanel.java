/**
 * Adds a scroll list to the base panel, created on attach and refreshed or updated with the base
 * sprites.
 */
public class ManagedPanel extends BaseScreen
{
    public ScrollableItemList panel;

    public void setupSprites() {
        super.setupSprites();
        panel.refresh();
    }
    public final void attachSprite() {
        super.attachSprite();
        // The list is created only after the base attach, so transportStreamStyle is set first.
        panel = TextResources.getList(transportStreamStyle, -1);
    }
    public final void updateScreen() {
        super.updateScreen();
        panel.focus();
    }
    public final void releaseResources() {
        // Dropped before the base release; setupSprites or updateScreen after this need a new
        // attach.
        panel = null;
        super.releaseResources();
    }

    public ManagedPanel(int screenId, int layoutKey) { super(screenId, layoutKey); }
}
