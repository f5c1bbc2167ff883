/**
 * Runs a scrolling list screen whose items slide sideways when picked, with two scroll arrows
 * placed around the picked item. setupSprites lays out the list, gives each item a popup and a 263
 * by 37 frame, adds the arrows to menuGroup and loads a slot range. releaseResources stops the
 * tracker, unregisters the menu, clears the slots and detaches the frames. Selecting in mode 1
 * starts slot 1 and hides the arrows, and onTick shows them again once slot 1 is done. onEnter and
 * onLeave run slot 0 forward; leaving also starts slot 2, which onTick in state 7 replaces with
 * slot 0 running backward.
 */
public class BoardScene extends ScrollPanel {
   /**
    * Tile last passed to selectTile with a mode other than 1; it sits at x 97 and goes back to x
    * 140 when another tile replaces it.
    */
   public Selectable hovered;
   /**
    * One frame per list item, indexed like the list; it is only non-null between setupSprites and
    * releaseResources.
    */
   public Container[] tileFrames = null;
   /**
    * Tile last selected in mode 1; it sits at x 140 and goes back to x 97 when another tile
    * replaces it.
    */
   public Selectable selected;
   /**
    * Started against the list's first child in setupSprites and stopped in releaseResources.
    */
   public MovableSprite tracker = new MovableSprite();

   public final void loadAnimations() {
      // Reads resource 163860, the same resource that getArrow and setupSprites use.
      SaveReader reader = TextResources.openResource(163860);
      Game.getSlotManager().loadSlotRange(reader, 0, 19, 3);
   }

   public static ItemList getArrow(int id) {
      // The entry is looked up again on every call; ids 41 and 42 are the two arrows that
      // updateArrows places above and below the focused item.
      return ActionRouter.asIcon(TextResources.openResource(163860).getValueAt(id));
   }

   public final void onTick(int time, int delta) {
      super.onTick(time, delta);
      SlotManager slots = Game.getSlotManager();
      // Child 0 of the list is cast to MovableSprite, so it must be one there or every tick throws
      // ClassCastException.
      MovableSprite sprite = (MovableSprite) this.list.childAt(0);
      // Slot 1 is stopped and the arrows are moved only once the tracker's scroll is over; the
      // slot 2 branch is reached only when that does not apply.
      if (slots.isSlotDone(1) && !sprite.isScrolling()) {
         slots.stopSlot(1);
         this.updateArrows();
         return;
      }

      // Slot 2 is started by selectTile in mode 0, which onLeave uses. Once slot 2 is done in
      // state 7, slot 0 runs backward, reversing the forward start in onEnter.
      if (slots.isSlotDone(2) && this.state == 7) {
         slots.stopSlot(2);
         slots.startSlotAt(0, TextResources.backwardDirection(), true);
      }
   }

   public void setupSprites() {
      super.setupSprites();
      SaveReader reader = TextResources.openResource(163860);
      // Both references are cleared so that the first selectTile after a rebuild does not move a
      // tile left over from the previous layout.
      this.selected = null;
      this.hovered = null;
      ListMenu group = this.list;
      MovableSprite sprite = this.tracker;
      sprite.startMoving((short) 6, false, (Sprite) group.childAt(0));
      // Lays the list out from savedIndex, so the frames built below match the restored layout.
      ActionRouter.layoutScrollableList(group, 6, this.savedIndex);
      sprite.animated = true;
      int count = group.getCount();
      Container[] newCells = new Container[count];
      // The array is sized from the list's count, which releaseResources later walks with the same
      // count.
      this.tileFrames = newCells;
      // Makes this scene the owner of the menu group before the arrows are added and it is
      // registered.
      this.menuGroup.owner = this;

      // Detaches popups 27 to 33 from any tile before they are reattached to the current items.
      for (int i = 0; i < 7; i++) {
         TextResources.getPopup(reader, 27 + i).attachTo(null);
      }

      // Each item is moved to x 360 and keeps its y, then gets popup 27 + i. For example, item 2
      // gets popup 29.
      for (int i = count - 1; i >= 0; i--) {
         Selectable tile = group.getSelectable(i);
         tile.setPosition((short) 360, tile.y);
         TextResources.getPopup(reader, 27 + i).attachTo(tile);
         Container cell = new Container(0);
         newCells[i] = cell;
         // The frame image comes from entry 35 plus the page index of the item's type. A page
         // index of 2 gives entry 37.
         cell.setImage(ActionRouter.framesAt(reader, 35 + TextResources.pageIndex(tile.type)));
         // The frame height of 37 matches the offset that updateArrows uses to place the down
         // arrow below the item.
         cell.setBounds((short) 0, (short) 0, (short) 263, (short) 37);
         cell.setParent(tile);
         cell.layout();
      }

      Panel2 menu = this.menuGroup;
      menu.add(getArrow(41));
      menu.add(getArrow(42));
      // The menu is registered only after both arrows are added.
      menu.register();
      this.loadAnimations();
   }

   public final void releaseResources() {
      // The tracker is stopped only if setupSprites built a list; the null guards let release run
      // on a screen that was never set up.
      if (this.list != null) {
         this.tracker.stopMoving();
      }

      if (this.menuGroup != null) {
         this.menuGroup.unregister();
      }

      // Clears slot range 0 to 3, covering slots 0, 1 and 2, which this screen starts.
      Game.getSlotManager().clearRange(0, 3);
      if (this.list != null) {
         // tileFrames must hold at least as many entries as items does; both are set up in
         // setupSprites.
         for (int i = 0; i < this.list.getCount(); i++) {
            // Each frame is detached from its tile and its reference dropped before the array
            // itself is released.
            this.tileFrames[i].setParent(null);
            this.tileFrames[i] = null;
         }
      }

      this.tileFrames = null;
      super.releaseResources();
   }

   public BoardScene(int screenId, int layoutKey) {
      super(screenId, layoutKey);
   }

   /**
    * Mode 1 selects the tile and runs slot 1. Any other mode marks it as hovered and runs slot 2.
    * Each branch stops its slot first so that the start at the end begins afresh.
    */
   public final void selectTile(Selectable tile, int mode) {
      SaveReader reader = TextResources.openResource(163860);
      SlotManager slots = Game.getSlotManager();
      int slot;
      if (mode == 1) {
         slot = 1;
         slots.stopSlot(1);
         Sprite3 popup = TextResources.getPopup(reader, 25);
         popup.attachTo(tile);
         popup.refresh();
         Widget previous = this.selected;
         if (previous != null) {
            // The previously selected tile slides back to x 97 while the new one moves to x 140.
            previous.setPosition((short) 97, previous.y);
         }

         this.selected = tile;
         tile.setPosition((short) 140, tile.y);
         Widget upArrow = getArrow(41);
         Widget downArrow = getArrow(42);
         // The arrows stay hidden while slot 1 runs; onTick calls updateArrows once the slot is
         // done and the first child has stopped scrolling.
         upArrow.setVisible(false);
         downArrow.setVisible(false);
      } else {
         slot = 2;
         slots.stopSlot(2);
         Sprite3 popup = TextResources.getPopup(reader, 26);
         popup.attachTo(tile);
         popup.refresh();
         if (this.hovered != null) {
            // The previous hovered tile returns to x 140 and the new one moves to x 97, the
            // reverse of the mode 1 positions.
            this.hovered.setPosition((short) 140, this.hovered.y);
         }

         this.hovered = tile;
         tile.setPosition((short) 97, tile.y);
      }

      // Starts slot 1 or slot 2, whichever the branch chose, in the forward direction.
      slots.startSlotSimple(slot, TextResources.forwardDirection());
   }

   /**
    * The tile that takes the focus (-127, value 1) is selected.
    */
   public final boolean handleKey(Widget source, int event, int value) {
      // hoverTile acts only in state 6, so focus changes during entering or leaving select
      // nothing. The event is always passed on to the base class, and its result is returned.
      if (event == -127 && value == 1 && source instanceof Selectable) {
         this.hoverTile((Selectable) source, 1);
      }
      return super.handleKey(source, event, value);
   }

   public final void hoverTile(Selectable tile, int mode) {
      // State 6 is the only state in which a hover or focus change moves tiles or starts slots.
      if (this.state == 6) {
         this.selectTile(tile, mode);
      }
   }

   public final void onEnter() {
      // Everything stays hidden while slot 0 runs forward; onEntered shows it again.
      this.setAllVisible(false);
      Game.getSlotManager().startSlotAt(0, TextResources.forwardDirection(), true);
   }

   public final boolean isEnterDone() {
      SlotManager slots = Game.getSlotManager();
      // Entering counts as done once cell 0 is no longer ready and slot 0 reports enabled.
      return !SlotManager.isCellReady(0) && slots.isSlotEnabled(0);
   }

   public final void onEntered() {
      this.setAllVisible(true);
      // Selects the focused item in mode 1, which starts slot 1 and hides the arrows until onTick
      // places them again.
      this.selectTile(this.list.getSelectable(this.list.focusIndex), 1);
   }

   public final ListMenu getItems() {
      return this.list;
   }

   public final void onLeave() {
      SlotManager slots = Game.getSlotManager();
      // Both selection slots are stopped, then the focused item is selected in mode 0, which
      // starts slot 2 for onTick to follow up in state 7.
      slots.stopSlot(1);
      slots.stopSlot(2);
      this.setAllVisible(false);
      getArrow(41).setVisible(false);
      getArrow(42).setVisible(false);
      ListMenu group = this.list;
      this.selectTile(group.getSelectable(group.focusIndex), 0);
   }

   public final boolean isLeaveDone() {
      SlotManager slots = Game.getSlotManager();
      // Same test as isEnterDone, except that slot 0 must report disabled.
      return !SlotManager.isCellReady(0) && slots.isSlotDisabled(0);
   }

   public final void onResume() {
      // Stops only slot 2, so a pending leave animation does not carry on when the screen resumes.
      Game.getSlotManager().stopSlot(2);
   }

   public final void updateArrows() {
      ListMenu group = this.list;
      int index = group.focusIndex;
      // The arrows follow the focused item's y. With top 100, the up arrow goes to y 90 and the
      // down arrow to y 137.
      short top = group.getSelectable(index).y;
      Widget upArrow = getArrow(41);
      Widget downArrow = getArrow(42);
      // place the scroll arrows around the selected item
      upArrow.setPosition((short) 111, (short) (top - 10));
      downArrow.setPosition((short) 111, (short) (top + 37));
      // The up arrow is hidden on the first item and the down arrow on the last. With a single
      // item, both are hidden.
      upArrow.setVisible(index != 0);
      downArrow.setVisible(index != group.getCount() - 1);
   }
}
