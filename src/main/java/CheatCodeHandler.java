/**
 * Watches key presses for a trigger sequence given to setSequence and, once it has been typed,
 * enters an active mode in which handleKey consumes every press and matchKey checks the collected
 * keys against the game's pattern slots. keyIndex counts trigger keys while inactive and fills
 * keyBuffer while active. startSequence swaps the input setting to 0 and keeps the old value for
 * resetSequence to put back. Each accepted key sets idleTime to 0, and onTick calls resetSequence
 * whenever idleTime reaches 3000.
 */
public final class CheatCodeHandler extends InputScreen {
   public int[] expectedKeys = null;
   public int keyIndex;
   public int expectedCount;
   public InputSequence inputState;
   public int[] keyBuffer = null;
   public boolean active;
   public int savedSetting;
   public int idleTime;

   public CheatCodeHandler() {
      this.inputState = new InputSequence();
      this.inputState.owner = this;
      this.keyBuffer = new int[14];
   }

   public final void onTick(int time, int delta) {
      this.idleTime += delta;
      if (this.idleTime >= 3000) {
         this.resetSequence();
      }
   }

   /**
    * Only presses count. Trigger keys return false, so other handlers still see them, while every
    * press in active mode returns true. A wrong key restarts the trigger from its first key, and
    * the reset to 0 also undoes the keyIndex++ in the test.
    */
   public final boolean handleKey(int key, boolean released) {
      boolean handled = false;
      if (!released) {
         if (this.active) {
            this.idleTime = 0;
            this.matchKey(key);
            handled = true;
         } else if (this.expectedKeys != null && key == this.expectedKeys[this.keyIndex++]) {
            this.idleTime = 0;
            this.inputState.register();
            if (this.keyIndex == this.expectedCount) {
               this.startSequence();
               this.keyIndex = 0;
            }
         } else {
            this.keyIndex = 0;
            this.inputState.unregister();
         }
      }

      return handled;
   }

   public final void setSequence(int[] keys, int count) {
      this.expectedKeys = new int[count];
      this.expectedCount = count;

      for (int index = 0; index < count; index++) {
         this.expectedKeys[index] = keys[index];
      }
   }

   private void startSequence() {
      this.savedSetting = Game.getInputEvents().exchangeSetting(0);
      this.active = true;
      this.keyIndex = 0;
      this.idleTime = 0;
   }

   /**
    * The saved setting is put back only when getMode() returns 0; keyIndex and inputState are
    * reset in every case.
    */
   private void resetSequence() {
      if (this.active) {
         EventDispatcher menu = Game.getInputEvents();
         if (menu.getMode() == 0) {
            this.savedSetting = menu.exchangeSetting(this.savedSetting);
         }

         this.active = false;
      }

      this.keyIndex = 0;
      this.inputState.unregister();
   }

   private void matchKey(int key) {
      boolean noPrefix = true;
      // Only keys 17 to 26 extend the buffer, and any other key ends the active mode. The first
      // slot that fully matches wins and ends the mode; if no slot has the typed keys even as a
      // prefix, the mode ends as well.
      if (key >= 17 && key <= 26) {
         this.keyBuffer[this.keyIndex++] = key;
         Slot[] slots = Game.getPatterns();

         for (int index = 0; index < 29; index++) {
            Slot slot = TextResources.findSlot(index, slots);
            if (slot != null) {
               // 2 means the typed keys match completely, 1 means they are a prefix
               int match = ActionRouter.matchPattern(slot, this.keyBuffer, this.keyIndex);
               if (match == 2) {
                  if (slot.isDone()) {
                     slot.run();
                  } else {
                     slot.apply(ActionRouter.patternValue(slot, this.keyBuffer, this.keyIndex));
                  }

                  this.resetSequence();
                  return;
               }

               if (match == 1) {
                  noPrefix = false;
               }
            }
         }
      }

      if (noPrefix) {
         this.resetSequence();
      }
   }
}
