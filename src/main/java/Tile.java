/**
 * Keeps a sprite in sorted order among sibling tiles by a packed key and places it relative to
 * anchor offsets. packedState holds a sort key above 4 low state bits, and any change to it moves
 * the tile so its parent's children stay in ascending packed order. Positions are read and set as
 * deltas from the anchor offsets, which is how copyFrom and moveTo work. Pictures from board
 * layout resource 204825 are hung on the tile as children, and wedges show through shared layout
 * widgets.
 */
public final class Tile extends Sprite
{
    public byte mode;
    public short anchorOffsetX;
    public short anchorOffsetY;
    public int packedState;
    public int index;

    private void updateLayer(int i) { this.attachTo(i); }
    public final void releasePictures() { this.refresh(); }
    private void reorder(int originalState, int newState) { this.placeSorted(originalState, newState); }
    /**
     * Copies the other tile's anchor-relative position and sort key; this tile's state bits stay.
     */
    private void copyStateFrom(Tile t) { this.moveTo(t.deltaX(), t.deltaY(), t.readSortKey()); }
    public final void copyFrom(Tile t) { this.copyStateFrom(t); }
    private void bindRecord(PlayerState s) { for (int i = 5; i >= 0; i--) { int n = TextResources.orderAt(i); this.applySlotFlag(n, s.hasWedge(n)); } }
    /**
     * Hangs player i's token and takes the state from the player's type. When v is 0, it also
     * moves the anchor and adds picture 78 + i with the wedges.
     */
    private void setupFrom(PlayerState s, int i, int v) { this.index = i; this.updateLayer(33 + i); this.setState(TextResources.toTileState(s.getType())); if (v == 0) { this.storeOffsets((short) -30, (short) -46); ActionRouter.spriteAt(TextResources.openResource(204825), 78 + i).setParent(this); this.showWedges(s); } }
    public final void showWedges(PlayerState s) { this.bindRecord(s); }
    public final void initialize(PlayerState s, int i, int v) { this.setupFrom(s, i, v); }
    /**
     * Mode 1 tiles keep their pictures on refresh.
     */
    private void dispatchIfNeeded() { if (this.mode != 1) { this.dispatch(); } }
    private void applySlotFlag(int n, boolean f) { this.setWedgeVisible(n, f); }
    public final void configure(int i, int v) { this.setupLayout(i, v); }
    private short deltaX() { return this.getDeltaX(); }
    private int readLowNibble() { return this.getLowNibble(); }
    /**
     * Each player owns 6 consecutive layout widgets from 82, so index 1 with wedge 2 uses entry
     * 90; these come from the resource, not from the tile's children.
     */
    private void setWedgeVisible(int n, boolean f) { SaveReader root = TextResources.openResource(204825); int row = 82 + this.index * 6 + n; Widget w = TextResources.getWidget(root, row); w.setVisible(f); }
    private short getDeltaY() { return (short) (this.y - this.anchorOffsetY); }
    /**
     * The sort key is replaced; the state (low 4 bits) is kept.
     */
    private void moveRelative(short dx, short dy, int sortKey) { this.storePacked(sortKey, this.readLowNibble()); final short packedX = (short) (dx + this.anchorOffsetX); final short packedY = (short) (dy + this.anchorOffsetY); if (packedX != this.x || packedY != this.y) { this.setPosition(packedX, packedY); } }
    private int getSortKey() { return this.packedState >> 4; }
    private void setupLayout(int slot, int val) { if (val == 0) { this.storeOffsets((short) -30, (short) -46); } this.updateLayer(37 + slot); this.setState(0); }
    private void setOffsetsWithState(short x, short y, int state) { this.anchorOffsetX = x; this.anchorOffsetY = y; this.storePacked(67108864, state); }
    /**
     * The tile was appended to its parent's children: a key above every other puts it in its
     * sorted place before the picture is hung on it.
     */
    private void linkTo(Widget w) { this.placeSorted(Integer.MAX_VALUE, this.packedState); w.setParent(this); }
    /**
     * The state sits in the low 4 bits, so order follows the sort key first and uses the state
     * only to break ties; sort key 5 with state 3 packs to 83.
     */
    private void setPacked(int sortKey, int state) { final int prev = this.packedState; final int newPacked = (sortKey << 4) | state; this.packedState = newPacked; if (prev != newPacked) { this.reorder(prev, newPacked); } }
    private void dispatch() { this.clear(); }
    private void setOffsets(short x, short y) { this.anchorOffsetX = x; this.anchorOffsetY = y; }
    /**
     * A z 1 change with state set snaps the tile to the edge's top-left, keeping its sort key;
     * anything else goes to the base handler.
     */
    private void renderLayer(int z, boolean state, Sprite3 edge) { if (state && z == 1) { this.moveTo(edge.getShortLeft(), edge.getShortTop(), this.readSortKey()); } else { super.onChange(z, state, edge); } }
    private void loadFromStream(SaveReader reader, int id) { Widget w = ActionRouter.asWidget(reader.getValueAt(id)); this.attach(w); }
    /**
     * Hangs picture o of the board layout on the tile: 33 + i is player i's token, 37 + i its
     * shadow.
     */
    private void attachTo(int o) { this.readStream(TextResources.openResource(204825), o); }
    private void refresh() { this.dispatchIfNeeded(); }
    /**
     * Finds itself by scanning back from the last child. A lower key moves it before the first
     * earlier sibling with a larger packed value, and a higher key moves it after the last later
     * sibling with a smaller one. Every sibling must be a Tile.
     */
    private void placeSorted(int oldKey, int newKey) { Sprite parent = this.parent; if (parent == null) { return; } short total = parent.childCount(); int index = total - 1; while (parent.childAt(index) != this && index > 0) { index--; } if (newKey < oldKey) { for (int k = 0; k < index; k++) { Tile other = (Tile) parent.childAt(k); if (other.getPackedState() > newKey) { parent.insertBefore(this, other); return; } } return; } for (int k = total - 1; k > index; k--) { Tile other = (Tile) parent.childAt(k); if (other.getPackedState() < newKey) { parent.insertAfter(this, other); return; } } }
    private short deltaY() { return this.getDeltaY(); }
    public final void setState(int state) { this.setLowNibble(state); }
    /**
     * Mode 2 starts with anchor (-28, -37) and state 0; any other mode starts with (-28, -45),
     * state 9 and index -1.
     */
    public Tile(int mode) { super(); this.mode = (byte) mode; if (mode != 2) { this.resetIndexed(); } else { this.resetDefaults(); } }
    private void resetDefaults() { this.setOffsetsWithState((short) -28, (short) -37, 0); }
    private void resetIndexed() { this.setOffsetsWithState((short) -28, (short) -45, 9); this.index = -1; }
    private int getLowNibble() { return this.packedState & 0xF; }
    private void setLowNibble(int low) { int sortKey = this.readSortKey(); this.storePacked(sortKey, low); }
    private short getDeltaX() { return (short) (this.x - this.anchorOffsetX); }
    /**
     * Coordinates are the deltas plus the anchor offsets: anchor -28 with dx 100 places the tile
     * at x 72, and unchanged coordinates skip setPosition.
     */
    public final void moveTo(short dx, short dy, int sortKey) { this.moveRelative(dx, dy, sortKey); }
    private int readSortKey() { return this.getSortKey(); }
    public Tile(short offsetX, short offsetY, int state, int mode) { super(); this.mode = (byte) mode; this.setOffsetsWithState(offsetX, offsetY, state); }
    public final void attach(Widget w) { this.linkTo(w); }
    private void storePacked(int sortKey, int state) { this.setPacked(sortKey, state); }
    private void storeOffsets(short x, short y) { this.setOffsets(x, y); }
    public final void onChange(int z, boolean state, Sprite3 edge) { this.renderLayer(z, state, edge); }
    private void readStream(SaveReader r, int id) { this.loadFromStream(r, id); }
    private int getPackedState() { return this.packedState; }
    /** Lets go of the pictures hung on the tile. */
    public final void clear() { while (this.firstChild != null) { this.firstChild.setParent(null); } }
}
