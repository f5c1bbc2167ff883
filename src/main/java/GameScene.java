public final class GameScene extends BaseScreen {
   public StreamSlot hud;
   public DualPieceHolder pieceHolders;
   public StateMachine controller;

   private StateMachine createController() {
      this.pieceHolders = new DualPieceHolder(this.frameA, this.frameB);
      return TextResources.newStateMachine();
   }

   public final void initialize() {
      // The scene is registered as pending before the base initialization runs, and
      // releaseResources clears it again as its last step.
      GameRegistry.setPending(this);
      super.initialize();
      // createController also builds pieceHolders, so frameA and frameB must be set by the time
      // super.initialize returns.
      StateMachine machine = this.createController();
      this.controller = machine;
      machine.updateState();
      this.menuGroup.register();
   }

   public final boolean handleTouch(int key) {
      StateMachine machine = this.controller;
      // Key -19 is handled before the null check on the controller, so it must only arrive once
      // initialize has set one; it forces key 4 into the machine and opens the board.
      if (key == -19) {
         machine.processKey(4);
         this.getBoard().open();
         return true;
      } else if (machine != null && machine.processKey(TextResources.translateKey(key))) {
         return true;
      } else {
         return super.handleTouch(key);
      }
   }

   public GameScene(int width, int height) {
      super(width, height);
      this.stateFlags = 4;
   }

   public final void loadResources() {
      BattleState battle = GameHelper.getBattleState();
      // The hud slot is opened only when the battle has a life counter; isReady checks the same
      // condition, so the two must stay in step.
      if (battle.getLifeCounter()) {
         this.hud = TextResources.openSlot(GameHelper.computeLimit());
      }

      PaletteState palette = battle.getEffects();
      // The palette is loaded only when it is both loaded and locked, the same test isReady uses
      // to wait for it.
      if (palette.loaded && palette.locked) {
         GameHelper.getPaletteLoader().load(palette.limit, palette.selected);
      }

      super.loadResources();
   }

   public final void createMenuGroup() {
      this.menuGroup = GameHelper.createGameMenu();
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
      if (TextResources.unpackTag(point) == 0) {
         if (type == -117) {
            short x = TextResources.unpackX(point);
            short y = GameHelper.unpackId(point);
            handled = this.controller.pressAt(TextResources.packPoint(x, y));
         } else if (type == -116) {
            short x = TextResources.unpackX(point);
            short y = GameHelper.unpackId(point);
            handled = this.controller.releaseAt(TextResources.packPoint(x, y));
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

   public final boolean isKeyHeld(int key) {
      boolean handled = false;
      StateMachine machine = this.controller;
      if (machine != null) {
         handled = machine.processKey(GameHelper.remapCode(key));
      }

      return handled;
   }

   public final boolean isKeyReleased(int key) {
      boolean handled = false;
      StateMachine machine = this.controller;
      if (machine != null) {
         handled = machine.releaseKey(GameHelper.remapCode(key));
      }

      return handled;
   }

   public final boolean isPlayerDone() {
      return false;
   }

   public final void resize(int width, int height) {
      super.resize(width, height);
      // The controller is refreshed on resize only in state 6, because it can be null before
      // initialize or after release.
      if (this.flags == 6) {
         this.controller.update();
      }
   }

   public final GameMenu getBoard() {
      return (GameMenu) this.menuGroup;
   }

   public final void releaseResources() {
      // The controller is disposed first, before slots and menu are torn down.
      this.disposeController();
      SlotManager slots = TextResources.getSlotManager();
      SlotManager.bind(null);
      slots.resetAll();
      if (this.menuGroup != null) {
         GameMenu menu = this.getBoard();
         menu.unregister();
         menu.reset();
         menu.setTarget((Sprite) null);
      }

      TextResources resources = GameRegistry.getResources();
      resources.stop();
      resources.clear();
      resources.flush();
      StreamSlot slot = this.hud;
      if (slot != null) {
         TextResources.releaseSlot(slot);
         this.hud = null;
      }

      super.releaseResources();
      // Clearing the pending scene comes last, after the base release has run.
      GameRegistry.setPending((GameScene) null);
   }

   public final boolean isReady() {
      boolean slotReady = true;
      BattleState battle = GameHelper.getBattleState();
      if (battle.getLifeCounter()) {
         slotReady = GameHelper.isOk(this.hud);
      }

      boolean paletteReady = true;
      PaletteState palette = battle.getEffects();
      if (palette.loaded && palette.locked) {
         paletteReady = GameHelper.getPaletteLoader().isLoaded(palette.limit);
      }

      // The screen is ready only when the base, the palette and the hud slot all report ready; any
      // check that does not apply counts as ready.
      return super.isReady() && paletteReady && slotReady;
   }

   private void disposeController() {
      StateMachine machine = this.controller;
      if (machine != null) {
         // The phase is set to 1 before the machine quits, and both the controller and the piece
         // holders are dropped together.
         TextResources.setPhase(1);
         machine.quit();
         this.controller = null;
         this.pieceHolders = null;
      }
   }
}
