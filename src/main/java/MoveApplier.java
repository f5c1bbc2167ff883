/**
 * The place buffer is held in shared static state: setup allocates it, while the constructor and
 * onUpdate drop it, so only one applier can be active at a time.
 */
public final class MoveApplier extends Walker {
   /**
    * setup must run after construction and before any sequence, because applySequence reads the
    * buffer that setup allocates.
    */
   public MoveApplier() {
      TextResources.placeBuffer = null;
   }

   private void applySequence(short square, MapData map, BitGrid grid) {
      TextBuffer[] places = TextResources.placeBuffer;
      ActionRouter.clearTexts(places, 14);
      // Fills up to six of the cleared place buffers with paths from the square, where -1 is
      // passed as the second square. It returns how many were found, and only that many are read
      // below.
      int found = ActionRouter.findPaths(map, square, (short) -1, places, 6);

      // For each step from 1 to 6, the square at that step of every found place is added to the
      // view, and each step is then committed on its own.
      for (int step = 1; step <= 6; step++) {
         for (int i = found - 1; i >= 0; i--) {
            TextBuffer place = places[i];
            // Only places with more than step fields contribute at that step. A place of 3 fields
            // adds squares at steps 1 and 2 only.
            if (ActionRouter.fieldCount(place) > step) {
               this.includeSquare(TextResources.squareAt(step, place), grid);
            }
         }

         this.snapToTarget();
      }
   }

   private static GameRoot getRoot() {
      return TextResources.currentRoot;
   }

   public final void setup(GameRoot root, short left, short top, short right, short bottom, short v0,
         short v1, short v2, short v3, short v4, short v5, short v6, short v7,
         int baseX, int baseY) {
      // The buffer holds 14 entries, matching the count that applySequence clears.
      TextResources.placeBuffer = TextResources.newPlaceBuffer(14);
      // Stores the root that getRoot returns, so onMoved and computeFocus work only after setup.
      TextResources.currentRoot = root;
      this.reset(left, top, right, bottom, v0, v1, v2, v3, v4, v5, v6,
            v7, baseX, baseY);
   }

   public final void onMoved() {
      getRoot().updateViews();
   }

   public final int computeFocus() {
      Sprite focused = getRoot().getFocused();
      // The focus point is the focused sprite's offset shifted by 180 and 305, packed into one
      // int. An offset of (20, -5) gives (200, 300).
      return TextResources.pack((short) (focused.offsetX + 180), (short) (focused.offsetY + 305));
   }

   private void frameItem(int index, Actor layout) {
      Widget widget = layout.getWidget(index);
      this.setTarget(widget.x, widget.y, widget.width, widget.height);
   }

   private void frameSquare(short square, BitGrid grid) {
      // The grid returns the cell's position and size each packed in one int. The high short gives
      // x or width and the low short gives y or height.
      int start = grid.getCellPosition(square);
      int end = grid.getCellSize(square);
      this.setTarget(ActionRouter.highShort(start), TextResources.lowShort(start), ActionRouter.highShort(end), TextResources.lowShort(end));
   }

   private void includeItem(int index, Actor layout) {
      Widget widget = layout.getWidget(index);
      // Unlike frameItem, this grows the current view to take in the widget's box instead of
      // replacing the target.
      this.includeBox(widget.x, widget.y, widget.width, widget.height);
   }

   private void includeSquare(short square, BitGrid grid) {
      int start = grid.getCellPosition(square);
      int end = grid.getCellSize(square);
      // Same decoding as frameSquare, but the cell is added to the view instead of replacing it.
      this.includeBox(ActionRouter.highShort(start), TextResources.lowShort(start), ActionRouter.highShort(end), TextResources.lowShort(end));
   }

   public final void onUpdate() {
      super.onUpdate();
      // The shared buffer is dropped only after the base update has run.
      TextResources.placeBuffer = null;
   }

   public final void applyMove(BattleState battle, BitGrid grid) {
      this.applyTurn(battle, grid);
   }

   public final void applyComplexMove(BattleState battle, Actor layout, BitGrid grid) {
      this.applyChain(battle, layout, grid);
   }

   public final void removeMove(BattleState battle, Actor layout, BitGrid grid) {
      // Delegates to applySingle.
      this.applySingle(battle, layout, grid);
   }

   public final void applyPairMove(short square, BattleState battle, BitGrid grid) {
      this.applyPairSequence(square, battle, grid);
   }

   public final void applyTurn(BattleState battle, BitGrid grid) {
      // Frames the player's next square, restores the saved view, then adds the step-by-step
      // squares of the paths from that square before advancing.
      short square = battle.getActivePlayer().nextSquare;
      this.frameSquare(square, grid);
      Walker.restoreSavedView();
      this.applySequence(square, battle.getMap(), grid);
      this.advance();
   }

   private void applyChain(BattleState battle, Actor layout, BitGrid grid) {
      int index = battle.getSelectedIndex();
      short target = battle.getActivePlayer().square;
      TextBuffer[] path = battle.getSequences();
      int length = battle.getPathCount();
      // The view is first set to the first path square, then the remaining squares are added from
      // last to second.
      this.frameSquare(TextResources.squareOf(path[0]), grid);

      for (int i = length - 1; i >= 1; i--) {
         this.includeSquare(TextResources.squareOf(path[i]), grid);
      }

      // The answer is read once. At the target, the saved view is restored; otherwise the selected
      // item is framed instead.
      boolean atTarget = Walker.isAtTarget();
      if (atTarget) {
         Walker.restoreSavedView();
      }

      if (!atTarget) {
         this.frameItem(index, layout);
      }

      this.includeSquare(target, grid);
      Walker.restoreSavedView();

      // The whole path, including index 0, is added again before the commit.
      for (int i = length - 1; i >= 0; i--) {
         this.includeSquare(TextResources.squareOf(path[i]), grid);
      }

      this.snapToTarget();
      this.advance();
   }

   private void applySingle(BattleState battle, Actor layout, BitGrid grid) {
      int index = battle.getSelectedIndex();
      short target = battle.getActivePlayer().square;
      TextBuffer[] path = battle.getSequences();
      int length = battle.getPathCount();
      // Starts from the square of the current sequence, then adds the selected item and the
      // player's square before restoring the saved view.
      this.frameSquare(TextResources.squareOf(battle.getCurrentSequence()), grid);
      this.includeItem(index, layout);
      this.includeSquare(target, grid);
      Walker.restoreSavedView();

      // Every path square from the last down to index 0 is added before the single commit.
      for (int i = length - 1; i >= 0; i--) {
         this.includeSquare(TextResources.squareOf(path[i]), grid);
      }

      this.snapToTarget();
      this.advance();
   }

   public final void applyPairSequence(short square, BattleState battle, BitGrid grid) {
      // Same as applyTurn, but for a given square and without restoring the saved view first.
      this.frameSquare(square, grid);
      this.applySequence(square, battle.getMap(), grid);
      this.advance();
   }
}
