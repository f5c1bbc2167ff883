/**
 * The place buffer is held in shared static state: setup allocates it, while the constructor and
 * onUpdate drop it, so only one applier can be active at a time.
 */
public final class MoveApplier extends Walker {
   public MoveApplier() {
      TextResources.placeBuffer = null;
   }

   private void applySequence(short square, MapData map, BitGrid grid) {
      TextBuffer[] places = TextResources.placeBuffer;
      ActionRouter.clearTexts(places, 14);
      int found = ActionRouter.findPaths(map, square, (short) -1, places, 6);

      // For each step from 1 to 6, the square at that step is removed from every found place, and
      // each step is then committed on its own.
      for (int step = 1; step <= 6; step++) {
         for (int i = found - 1; i >= 0; i--) {
            TextBuffer place = places[i];
            // A place contributes a square at a step only if its length exceeds that step.
            if (ActionRouter.fieldCount(place) > step) {
               this.removePair(TextResources.squareAt(step, place), grid);
            }
         }

         this.snapToTarget();
      }
   }

   private static GameRoot getRoot() {
      return TextResources.currentRoot;
   }

   public final void setup(GameRoot root, short param1, short param2, short param3, short param4, short param5,
         short param6, short param7, short param8, short param9, short param10, short param11, short param12,
         int param13, int param14) {
      TextResources.placeBuffer = TextResources.newPlaceBuffer(14);
      TextResources.currentRoot = root;
      this.reset(param1, param2, param3, param4, param5, param6, param7, param8, param9, param10, param11,
            param12, param13, param14);
   }

   public final void onArrived() {
      getRoot().updateViews();
   }

   public final int computeCost() {
      Sprite focused = getRoot().getFocused();
      // The focused sprite must exist; its column and row are packed into one int.
      return TextResources.pack((short) (focused.offsetX + 180), (short) (focused.offsetY + 305));
   }

   private void applyItem(int index, Actor layout) {
      Widget widget = layout.getWidget(index);
      this.setTarget(widget.x, widget.y, widget.width, widget.height);
   }

   private void applyPair(short square, BitGrid grid) {
      int start = grid.getValue(square);
      int end = grid.getSnapshotValue(square);
      this.setTarget(ActionRouter.highShort(start), TextResources.lowShort(start), ActionRouter.highShort(end), TextResources.lowShort(end));
   }

   private void removeItem(int index, Actor layout) {
      Widget widget = layout.getWidget(index);
      this.moveTowardTarget(widget.x, widget.y, widget.width, widget.height);
   }

   private void removePair(short square, BitGrid grid) {
      int start = grid.getValue(square);
      int end = grid.getSnapshotValue(square);
      this.moveTowardTarget(ActionRouter.highShort(start), TextResources.lowShort(start), ActionRouter.highShort(end), TextResources.lowShort(end));
   }

   public final void onUpdate() {
      super.onUpdate();
      TextResources.placeBuffer = null;
   }

   public final void applyMove(BattleState battle, BitGrid grid) {
      this.applyTurn(battle, grid);
   }

   public final void applyComplexMove(BattleState battle, Actor layout, BitGrid grid) {
      this.applyChain(battle, layout, grid);
   }

   public final void removeMove(BattleState battle, Actor layout, BitGrid grid) {
      this.applySingle(battle, layout, grid);
   }

   public final void applyPairMove(short square, BattleState battle, BitGrid grid) {
      this.applyPairSequence(square, battle, grid);
   }

   public final void applyTurn(BattleState battle, BitGrid grid) {
      short square = battle.getActiveUnit().code;
      this.applyPair(square, grid);
      Walker.copyPosToTarget();
      this.applySequence(square, battle.getMap(), grid);
      this.advance();
   }

   private void applyChain(BattleState battle, Actor layout, BitGrid grid) {
      int index = battle.getSelectedIndex();
      short target = battle.getActiveUnit().savedKind;
      TextBuffer[] path = battle.getSequences();
      int length = battle.getReach();
      // The first path square is applied first, then the remaining squares are removed from last
      // to second.
      this.applyPair(TextResources.squareOf(path[0]), grid);

      for (int i = length - 1; i >= 1; i--) {
         this.removePair(TextResources.squareOf(path[i]), grid);
      }

      boolean atTarget = Walker.isAtTarget();
      // The position is copied only when the walker is already at its target; otherwise the
      // selected item is applied instead.
      if (atTarget) {
         Walker.copyPosToTarget();
      }

      if (!atTarget) {
         this.applyItem(index, layout);
      }

      this.removePair(target, grid);
      Walker.copyPosToTarget();

      // The whole path, including index 0, is removed again before the commit.
      for (int i = length - 1; i >= 0; i--) {
         this.removePair(TextResources.squareOf(path[i]), grid);
      }

      this.snapToTarget();
      this.advance();
   }

   private void applySingle(BattleState battle, Actor layout, BitGrid grid) {
      int index = battle.getSelectedIndex();
      short target = battle.getActiveUnit().savedKind;
      TextBuffer[] path = battle.getSequences();
      int length = battle.getReach();
      this.applyPair(TextResources.squareOf(battle.getCurrentSequence()), grid);
      this.removeItem(index, layout);
      this.removePair(target, grid);
      Walker.copyPosToTarget();

      for (int i = length - 1; i >= 0; i--) {
         this.removePair(TextResources.squareOf(path[i]), grid);
      }

      this.snapToTarget();
      this.advance();
   }

   public final void applyPairSequence(short square, BattleState battle, BitGrid grid) {
      this.applyPair(square, grid);
      this.applySequence(square, battle.getMap(), grid);
      this.advance();
   }
}
