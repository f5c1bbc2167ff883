/**
 * Builds a hidden 360 by 610 screen from resource 204825, with an item-list button and a hidden
 * wheel made from two frame sets. A pointer event on this screen is passed to the home menu as its
 * own event. After release the wheel field is null, so applyLevel only works before release.
 */
public final class MenuScreen extends Sprite
{
    public Wheel panel;
    public ItemList button;

    public final boolean handleEvent(Widget tag, int event, int state) {
        boolean handled = false;
        // Only event -117 whose packed pointer id unpacks to 0 becomes event -108 for the home
        // menu; anything not handled falls through to Sprite.
        if (event == -117 && TextResources.unpackPointerId(state) == 0) handled = Game.getHomeMenu().dispatchEvent(-108);
        if (!handled && !super.handleEvent(tag, event, state)) return false;
        return true;
    }

    public MenuScreen() {
        final SaveReader ld = TextResources.openResource(204825);
        setSize((short)360, (short)610);
        focusable = false;
        final Animation hub = ActionRouter.framesAt(ld, 58);
        final Animation button = ActionRouter.framesAt(ld, 57);

        MenuScreen.this.button = TextResources.getItemList(ld, 59);
        MenuScreen.this.button.setParent(MenuScreen.this);

        // The wheel takes the frames of entry 57 first and those of entry 58 second.
        final Wheel panel = new Wheel(button, hub);
        MenuScreen.this.panel = panel;
        panel.setParent(MenuScreen.this);
        panel.setVisible(false);

        setVisible(false);
    }

    public final void release() {
        panel.setParent(null);
        panel.reset();
        panel = null;
        button.setParent(null);
    }

    public final void applyLevel(int level) {
        panel.setPoints(level);
    }
}
