/**
 * Before the parent sets up its sprites, writes tags -20 and -21 into list items 4 and 5 on
 * compact platforms and leaves them unchanged elsewhere.
 */
public final class StatusIcon extends BoardScene {
    private void setItemTag(int index, int tag) {
        // The byte cast keeps the tag within -128 to 127, so 200 would be stored as -56.
        list.getSelectable(index).tag = (short) (byte) tag;
    }

    public StatusIcon(int screenId, int layoutKey) {
        super(screenId, layoutKey);
    }

    public final void setupSprites() {
        short adjustX = -20;
        short adjustY = -21;
    	int adjX = 0;
        int adjY = 0;
        // The item tags -20 and -21 apply only on compact platforms.
        if(TextResources.area.isCompact()) {
            adjX = adjustX;
            adjY = adjustY;
        }
        if (adjX != 0) {
            setItemTag(4, adjX);
        }
        if (adjY != 0) {
            setItemTag(5, adjY);
        }
        super.setupSprites();
    }
}
