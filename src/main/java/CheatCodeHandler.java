public final class CheatCodeHandler extends InputScreen {
   public int[] expectedKeys = null;
   public int keyIndex;
   public int expectedCount;
   public InputSequence inputState;
   public int[] keyBuffer = null;
   public boolean active;
   public int savedValue;
   public int idleTime;

   public CheatCodeHandler() {
      this.inputState = new InputSequence();
      this.inputState.owner = this;
      this.keyBuffer = new int[14];
   }

   public final void onResize(int time, int delta) {
      this.idleTime += delta;
      // After 3000 time units with no matching key, the sequence resets and any active entry state
      // is rolled back.
      if (this.idleTime >= 3000) {
         this.resetSequence();
      }
   }

   public final boolean handleKey(int i, boolean released) {
      boolean flag = false;
      if (!released) {
         if (this.active) {
            this.idleTime = 0;
            this.matchKey(i);
            flag = true;
         } else if (this.expectedKeys != null && i == this.expectedKeys[this.keyIndex++]) {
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

      return flag;
   }

   public final void setSequence(int[] keys, int count) {
      this.expectedKeys = null;
      this.expectedKeys = new int[count];
      this.expectedCount = count;

      for (int index = 0; index < count; index++) {
         this.expectedKeys[index] = keys[index];
      }
   }

   private void startSequence() {
      // The setting swapped out here is stored so resetSequence can swap it back, but only while
      // the menu mode is 0.
      this.savedValue = Game.getGameMenu().exchangeSetting(0);
      this.active = true;
      this.keyIndex = 0;
      this.idleTime = 0;
   }

   private void resetSequence() {
      if (this.active) {
         EventDispatcher menu = Game.getGameMenu();
         if (menu.getMode() == 0) {
            this.savedValue = menu.exchangeSetting(this.savedValue);
         }

         this.active = false;
      }

      this.keyIndex = 0;
      this.inputState.unregister();
   }

   private void matchKey(int i) {
      boolean flag = true;
      // Only keys 17 to 26 are collected into the buffer; any other key ends the entry.
      if (i >= 17 && i <= 26) {
         this.keyBuffer[this.keyIndex++] = i;
         Slot[] slots = Game.getItems();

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
                  flag = false;
               }
            }
         }
      }

      // Entry ends unless at least one slot still has the typed keys as a prefix.
      if (flag) {
         this.resetSequence();
      }
   }
}
