public final class GameScene extends BaseScreen {
   public StreamSlot levelEntry;
   public DualPieceHolder pieceHolders;
   public StateMachine controller;

   private StateMachine createController() {
      this.pieceHolders = new DualPieceHolder(this.leftSoftKey, this.rightSoftKey);
      return TextResources.newStateMachine();
   }

   public final void setupSprites() {
      // The scene is registered as pending before the base initialization runs, and
      // releaseResources clears it again as its last step.
      Game.setGameScene(this);
      super.setupSprites();
      // createController also builds pieceHolders, so leftSoftKey and rightSoftKey must be set by
      // the time super.setupSprites returns.
      StateMachine machine = this.createController();
      this.controller = machine;
      machine.updateState();
      this.menuGroup.register();
   }

   public final boolean isKeyAllowed(int action) {
      StateMachine machine = this.controller;
      // Key -19 is handled before the null check on the controller, so it must only arrive once
      // setupSprites has set one; it forces key 4 into the machine and opens the in-game menu.
      if (action == -19) {
         machine.onKey(4);
         this.getGameMenu().open();
         return true;
      } else if (machine != null && machine.onKey(TextResources.translateKey(action))) {
         return true;
      } else {
         return super.isKeyAllowed(action);
      }
   }

   public GameScene(int screenId, int layoutKey) {
      super(screenId, layoutKey);
      this.stateFlags = 4;
   }

   public final void loadResources() {
      BattleState battle = ActionRouter.match();
      // The level's entry is opened only in a challenge; isReady checks the same
      // condition, so the two must stay in step.
      if (battle.isChallenge()) {
         this.levelEntry = TextResources.openStream(ActionRouter.levelResourceKey());
      }

      PaletteState palette = battle.getQuestion();
      // The pack of a saved game's question (loaded; a category of 6 is no question drawn) is
      // loaded, the same test isReady uses to wait for it.
      if (palette.loaded && palette.category != 6) {
         TextResources.getHistory().load(palette.category, palette.questionId);
      }

      super.loadResources();
   }

   public final void createMenuGroup() {
      this.menuGroup = TextResources.createGameMenu();
   }

   public final void clearMenuGroup() {
      this.menuGroup = null;
   }

   public final boolean acceptInput(int key) {
      return super.acceptInput(key);
   }

   public final boolean handleKey(Widget widget, int type, int point) {
      boolean handled = false;
      TextResources.syncInput();
      // Only points with tag 0 reach the controller; x and y are repacked before use.
      if (TextResources.unpackPointerId(point) == 0) {
         if (type == -117) {
            short x = TextResources.unpackX(point);
            short y = TextResources.unpackY(point);
            handled = this.controller.onPointerReleased(TextResources.pack(x, y));
         } else if (type == -116) {
            short x = TextResources.unpackX(point);
            short y = TextResources.unpackY(point);
            handled = this.controller.onPointerPressed(TextResources.pack(x, y));
         }
      }

      // The base screen sees the key only when the controller did not handle it.
      if (!handled && !super.handleKey(widget, type, point)) {
         return false;
      }
      return true;
   }

   public final void onKeyPressed(int key) {
   }

   public final void onCommand(int command, int value) {
      super.onCommand(command, value);
      this.controller.onEvent(command, value);
   }

   public final boolean handleKeyPress(int key) {
      boolean handled = false;
      StateMachine machine = this.controller;
      if (machine != null) {
         handled = machine.onKey(TextResources.translateKey(key));
      }

      return handled;
   }

   public final boolean handleKeyRelease(int key) {
      boolean handled = false;
      StateMachine machine = this.controller;
      if (machine != null) {
         handled = machine.onKeyReleased(TextResources.translateKey(key));
      }

      return handled;
   }

   public final boolean handleKeyRepeat() {
      return false;
   }

   public final void onTick(int time, int delta) {
      super.onTick(time, delta);
      // The controller is stepped on each tick only in state 6, because it can be null before
      // setupSprites or after release.
      if (this.state == 6) {
         this.controller.step();
      }
   }

   public final GameMenu getGameMenu() {
      return (GameMenu) this.menuGroup;
   }

   public final void releaseResources() {
      // The controller is disposed first, before slots and menu are torn down.
      this.disposeController();
      SlotManager slots = Game.getSlotManager();
      SlotManager.setBackend(null);
      slots.resetAll();
      if (this.menuGroup != null) {
         GameMenu menu = this.getGameMenu();
         menu.unregister();
         menu.release();
         menu.setParent(null);
      }

      EventDispatcher events = Game.getGameEvents();
      events.cancelHold();
      events.clear();
      events.flush();
      StreamSlot slot = this.levelEntry;
      if (slot != null) {
         TextResources.releaseStream(slot);
         this.levelEntry = null;
      }

      super.releaseResources();
      // The entries that the board screen's parts read (27 and 25, which depend on 22), opened on
      // first use, go with the scene, so that the next game builds its tabs and panels afresh.
      TextResources.closeResource(221211);
      TextResources.closeResource(204825);
      TextResources.closeResource(180246);
      // Clearing the pending scene comes last, after the base release has run.
      Game.setGameScene(null);
   }

   public final boolean isReady() {
      boolean slotReady = true;
      BattleState battle = ActionRouter.match();
      if (battle.isChallenge()) {
         slotReady = ActionRouter.isTaskDone(this.levelEntry);
      }

      boolean paletteReady = true;
      PaletteState palette = battle.getQuestion();
      if (palette.loaded && palette.category != 6) {
         paletteReady = TextResources.getHistory().isLoaded(palette.category);
      }

      // The screen is ready only when the base, the palette and the level's entry all report
      // ready; any check that does not apply counts as ready.
      return super.isReady() && paletteReady && slotReady;
   }

   private void disposeController() {
      StateMachine machine = this.controller;
      if (machine != null) {
         // The phase is set to 1 before the machine quits, and both the controller and the piece
         // holders are dropped together.
         TextResources.setPhase(1);
         machine.finish();
         this.controller = null;
         this.pieceHolders = null;
      }
   }
}
