/**
 * Mode 0 builds the large form (the profile) with stats, history and a nested mode 1 setup; any
 * other mode uses the level and limit arrays. Mode 2 also selects the compact stream layout.
 */
public final class PlayerState {
   /**
    * Mode 0 builds this as PlayerStats(0); the stream and count constructors build PlayerStats(1);
    * PlayerState(int) with a mode other than 0 builds none.
    */
   public PlayerStats stats;
   /**
    * Wedges still to win. winWedge lowers it, hasAllWedges is true at 0 or below, and getWedgesWon
    * subtracts it from the match's target.
    */
   public int count;
   public short previousSquare;
   /**
    * Nested mode 1 state, built only by initLarge and reset along with the profile.
    */
   public PlayerState setup;
   public int type;
   /**
    * Current square. snapshot copies nextSquare into it, and isNextSquareCurrent compares the two.
    */
   public short square;
   public History history;
   public int level;
   public int[] levels;
   public int[] limits;
   public short nextSquare;
   /**
    * One flag per category, six in all; allocated only by the stream and count constructors.
    */
   public boolean[] wedges;
   public boolean ready;
   public byte mode;
   /**
    * Flag set where bit n is 1 << n. Hints test their own bit, and snapshot and clearBits set it
    * to 0.
    */
   public int bits;
   /**
    * Level that snapshot commits into level; setLevel sets both at once.
    */
   public int targetLevel;
   public PlayerStats categoryStats;
   public boolean finished;

   public final boolean canShowHint(BattleState match, int hint) {
      return this.isHintDue(match, hint);
   }

   /**
    * Mode 2 reads the compact layout that writeLevel writes. Any other mode reads the layout that
    * writeFull writes, through readLevel.
    */
   public final void load(ByteStream2 in) {
      if (this.mode != 2) {
         this.readLevel(in);
         return;
      }
      this.readState(in);
   }

   /**
    * Pairs with load. Mode 2 writes the compact layout, and any other mode writes the full one.
    */
   public final void writeState(ByteStream2 out) {
      if (this.mode != 2) {
         this.writeFull(out);
         return;
      }
      this.writeLevel(out);
   }

   public final boolean isWithinRange(int value) {
      // True for values up to one above the stats' peak. With a peak of 4, the value 5 passes and
      // 6 fails.
      return this.checkRange(value);
   }

   public final boolean hasBit(int bit) {
      return this.hasBitInternal(bit);
   }

   public final void setBit(int bit) {
      this.setBitInternal(bit);
   }

   /**
    * Only mode 0 creates history, setup and stats; the small form does not, so calls such as
    * resetState must not reach it.
    */
   public PlayerState(int mode) {
      this.mode = (byte) mode;
      // The small form allocates only levels and limits, then resets them through resetAllState.
      if (mode != 0) {
         this.initSmall();
         return;
      }
      this.initLarge();
   }

   public final void markFinished() {
      this.markFinishedInternal();
   }

   public final boolean isFinished() {
      return this.finished;
   }

   public final void setReady(boolean ready) {
      this.ready = ready;
   }

   public final boolean hasReady() {
      return this.ready;
   }

   public final void clearBits() {
      this.clearBitsInternal();
   }

   private boolean isHintDue(BattleState match, int hint) {
      // singleMode holds only in a classic match when the session's rules report mode 1.
      boolean singleMode = match.isClassic() && TextResources.session.getRules().getMode() == 1;
      boolean firstHint = hint == 1;
      // Hint 12 (none) is never shown, and neither is a hint whose bit is already set. In a classic
      // match under rules mode 1, hint 1 is also refused.
      return hint != 12 && !this.hasBit(hint) && !TextResources.session.isSuspended()
            && match.getActivePlayer().isHuman() && this.ready && (!singleMode || !firstHint);
   }

   private void winWedgeInternal(int category) {
      // count drops only the first time a category is won. Starting from 6, winning category 2
      // twice leaves 5.
      if (!this.wedges[category]) {
         this.count--;
      }

      this.wedges[category] = true;
   }

   private boolean isHumanType() {
      // Type 3 is human; every other type counts as computer.
      return this.getType() == 3;
   }

   private int levelAt(int index) {
      return this.levels[index];
   }

   private void setLevelInternal(int level) {
      this.targetLevel = level;
      this.level = level;
   }

   private void recordAnswerInternal(boolean wedgeWon, int category, boolean right, boolean onGoal) {
      // Needs both stats objects, so it only works on forms that built them.
      this.stats.recordOutcome(wedgeWon, right);
      this.categoryStats.recordAttempt(category, right, onGoal);
   }

   private int limitAt(int index) {
      return this.limits[index];
   }

   private boolean isNextSquareCurrentInternal() {
      return this.nextSquare == this.square;
   }

   private boolean hasWedgeInternal(int category) {
      return this.wedges[category];
   }

   private boolean checkRange(int value) {
      return value <= this.stats.getPeak() + 1;
   }

   private void initDefaults() {
      // Index 0 gets level 1 and the slots for 1 to 3 get level 0, each with limit 3.
      this.putLevel(0, 1, 3);

      for (int i = 1; i < 4; i++) {
         this.putLevel(ActionRouter.slotOf(i), 0, 3);
      }
   }

   private void writeLevel(ByteStream2 out) {
      // The field order here must match readState exactly: squares and levels, previous square,
      // bits, count, six wedges, type, then stats for a human.
      out.writeShort(this.square);
      out.writeByte((byte) this.level);
      out.writeShort(this.nextSquare);
      out.writeByte((byte) this.targetLevel);
      out.writeShort(this.previousSquare);
      out.writeByteValue(this.bits);
      out.writeByteValue(this.count);
      out.writeBooleans(this.wedges, 6);
      out.writeByteValue(this.type);
      // Stats follow only when type is 3 (human); readState tests the same condition after
      // decoding type.
      if (this.isHuman()) {
         this.stats.save(out);
         this.categoryStats.save(out);
      }
   }

   private void writeFull(ByteStream2 out) {
      out.writeInt(this.bits);
      out.writeBool(this.ready);
      this.stats.save(out);
      this.history.write(out);
      this.categoryStats.save(out);
      // The flag is set after writing; readLevel and readState skip everything when the stream's
      // flag is false.
      out.setFlag(true);
   }

   private void markFinishedInternal() {
      this.finished = true;
   }

   private void snapshotState() {
      // Commits the pending move by making the next square and target level current, and clears
      // all bits.
      this.square = this.nextSquare;
      this.level = this.targetLevel;
      this.bits = 0;
   }

   private History getHistoryRecorder() {
      return this.history.getTrack().getRecorder();
   }

   private void restartInternal(int count, int level) {
      this.restartWith(count, level, this.type);
   }

   private void initLarge() {
      // The large form starts ready and has no wedges, levels or limits.
      this.ready = true;
      this.stats = new PlayerStats(0);
      this.setup = new PlayerState(1);
      this.history = new History(0);
      // The profile's answers per category over all games (PlayerStats.getSharedStats).
      this.categoryStats = new PlayerStats(2);
   }

   private void initSmall() {
      this.levels = new int[4];
      this.limits = new int[4];
      this.resetAllState();
   }

   private static int rollInternal() {
      // Draws from randomRange with the bounds 1 and 6.
      return ActionRouter.randomRange((short) 1, (short) 6);
   }

   private void readFull(ByteStream2 in) {
      // wedges and both stats objects must exist before load reads into them.
      this.wedges = new boolean[6];
      this.stats = new PlayerStats(1);
      this.categoryStats = new PlayerStats(2);
      this.load(in);
   }

   private boolean isCountZeroInternal() {
      return this.getCount() == 0;
   }

   private void resetState() {
      // Mode 0 only, since it resets the nested setup and history that only initLarge builds.
      this.stats.reset();
      this.setup.resetAllState();
      this.finished = false;
      this.history.clear();
      this.categoryStats.reset();
      this.ready = true;
      this.bits = 0;
   }

   public void resetAll() {
      this.level = 0;
      this.bits = 0;
      this.targetLevel = 0;
      // The small form starts with count 6, one for each of the six wedges.
      this.count = 6;
      // Squares and wedges are not touched here; index 0 gets level 1, the others 0, and every
      // limit is 3.
      this.ready = false;
      this.levels[0] = 1;
      this.limits[0] = 3;

      for (int i = 1; i < 4; i++) {
         this.levels[i] = 0;
         this.limits[i] = 3;
      }
   }

   private boolean isComputerInternal() {
      return !this.isHuman();
   }

   private byte computeWedgesWon(BattleState match) {
      // With 6 wedges to win and a count of 4, this gives 2.
      return (byte) (match.getWedgesToWin() - this.count);
   }

   private void setLevelAndLimit(int count, int level, int type) {
      // Needs wedges and both stats to exist, which initWith provides. Both squares, bits and all
      // six wedges are cleared, and level and targetLevel start equal.
      this.square = 0;
      this.previousSquare = 0;
      this.level = level;
      this.nextSquare = 0;
      this.targetLevel = level;
      this.bits = 0;
      this.count = count;

      for (int i = 0; i < 6; i++) {
         this.wedges[i] = false;
      }

      this.type = type;
      this.stats.reset();
      this.categoryStats.reset();
   }

   private void readState(ByteStream2 in) {
      // With the flag unset, nothing is read and every field keeps its value.
      if (in.flag) {
         this.square = in.readShort();
         this.level = in.readByte();
         this.nextSquare = in.readShort();
         this.targetLevel = in.readByte();
         this.previousSquare = in.readShort();
         this.bits = in.readByteValue();
         this.count = in.readByteValue();
         in.readBooleans(this.wedges, 6);
         this.type = in.readByteValue();
         if (this.isHuman()) {
            this.stats.load(in);
            this.categoryStats.load(in);
         }
      }
   }

   private void readLevel(ByteStream2 in) {
      // Reads the full layout in writeFull's order, and only when the stream's flag is set.
      if (in.flag) {
         this.bits = in.readInt();
         this.ready = in.readBool();
         this.stats.load(in);
         this.history.read(in);
         this.categoryStats.load(in);
      }
   }

   private void setBitInternal(int bit) {
      // Bit 3 sets bits to bits | 8.
      this.bits |= 1 << bit;
   }

   private void setNextSquareInternal(short next, short previous, int targetLevel) {
      if (ActionRouter.match().isClassic()) {
         // In a classic match the previous square is the next one.
         previous = next;
      }

      this.previousSquare = previous;
      this.nextSquare = next;
      this.targetLevel = targetLevel;
   }

   private int pickCategoryInternal() {
      // Picks a random category among those whose wedge is not won yet; with two of them
      // remaining, remaining is drawn from 1 to 2.
      int remaining = TextResources.randomInt(1, 6 - this.getWedgesWon(ActionRouter.match()));
      // Falls back to the first category in the order when the loop picks nothing.
      int picked = TextResources.orderAt(0);

      // take the n-th category whose wedge is not won yet
      for (int i = 0; i < 6; i++) {
         // Won categories are skipped and each unwon one lowers remaining. With remaining 2, order
         // 0 won and orders 1 and 2 unwon, order 2 is picked.
         if (!this.hasWedge(TextResources.orderAt(i)) && --remaining <= 0) {
            picked = TextResources.orderAt(i);
            break;
         }
      }

      return picked;
   }

   private boolean hasBitInternal(int bit) {
      // Bit 3 is set when bits & 8 is non-zero.
      return (this.bits & 1 << bit) != 0;
   }

   private boolean hasAllWedgesInternal() {
      return this.count <= 0;
   }

   private void setLevelAt(int index, int level, int limit) {
      this.levels[index] = level;
      this.limits[index] = limit;
   }

   private void clearBitsInternal() {
      this.bits = 0;
   }

   private int countLevelsInternal(int mask) {
      byte found = 0;

      for (int i = 0; i < 4; i++) {
         // Counts the four levels that share any bit with the mask. With mask 1 and levels 1, 0,
         // 3, 2, the result is 2.
         if ((this.levels[i] & mask) != 0) {
            found++;
         }
      }

      return found;
   }

   private void initWith(int count, int level, int type) {
      // Allocates what setLevelAndLimit writes into before restarting; levels and limits are not
      // allocated.
      this.wedges = new boolean[6];
      this.stats = new PlayerStats(1);
      this.categoryStats = new PlayerStats(2);
      this.restartWith(count, level, type);
   }

   public final PlayerStats getStats() {
      return this.stats;
   }

   public final int getLevelAt(int index) {
      return this.levelAt(index);
   }

   public final PlayerStats getStatsAux() {
      // This returns stats, not categoryStats; getCategoryStats returns categoryStats.
      return this.stats;
   }

   public final int getLimitAt(int index) {
      return this.limitAt(index);
   }

   public final boolean isReady() {
      return this.ready;
   }

   public final void resetLevels() {
      this.initDefaults();
   }

   public final History getCurrentRecorder() {
      return this.getHistoryRecorder();
   }

   public PlayerState(ByteStream2 in, int mode) {
      this.mode = (byte) mode;
      // Builds wedges and both stats, then reads from the stream in the layout that this mode
      // selects.
      this.readFull(in);
   }

   public final PlayerStats getCategoryStats() {
      return this.categoryStats;
   }

   public final void resetAllState() {
      // Any mode other than 0 takes the small reset; mode 0 resets the profile and its nested
      // setup.
      if (this.mode != 0) {
         this.resetAll();
         return;
      }
      this.resetState();
   }

   public final void setCount(int count) {
      this.count = count;
   }

   public final void setType(int type) {
      this.type = type;
   }

   public final History getHistory() {
      return this.history;
   }

   public final void putLevel(int index, int level, int limit) {
      this.setLevelAt(index, level, limit);
   }

   public final int countLevels(int mask) {
      return this.countLevelsInternal(mask);
   }

   private void restartWith(int count, int level, int type) {
      this.setLevelAndLimit(count, level, type);
   }

   public final void restart(int count, int level) {
      this.restartInternal(count, level);
   }

   public final void setNextSquare(short next, short previous, int targetLevel) {
      this.setNextSquareInternal(next, previous, targetLevel);
   }

   public final void snapshot() {
      this.snapshotState();
   }

   public final boolean isHuman() {
      return this.isHumanType();
   }

   public final boolean isComputer() {
      return this.isComputerInternal();
   }

   public final short getNextSquare() {
      return this.nextSquare;
   }

   public final int getTargetLevel() {
      return this.targetLevel;
   }

   public final short getSquare() {
      return this.square;
   }

   public final int getLevel() {
      return this.level;
   }

   public final void setLevel(int level) {
      this.setLevelInternal(level);
   }

   public final int getType() {
      return this.type;
   }

   public final boolean isNextSquareCurrent() {
      return this.isNextSquareCurrentInternal();
   }

   public final boolean hasWedge(int category) {
      return this.hasWedgeInternal(category);
   }

   public final void winWedge(int category) {
      this.winWedgeInternal(category);
   }

   public final int pickCategory() {
      return this.pickCategoryInternal();
   }

   public final int roll() {
      return rollInternal();
   }

   public final void setBits(int bits) {
      this.bits = bits;
   }

   public final int getBits() {
      return this.bits;
   }

   public final boolean hasAllWedges() {
      return this.hasAllWedgesInternal();
   }

   public final boolean isCountZero() {
      return this.isCountZeroInternal();
   }

   public PlayerState(int count, int level, int type, int mode) {
      this.mode = (byte) mode;
      // Starts with the given count, level and type, with squares, bits and wedges cleared.
      this.initWith(count, level, type);
   }

   public final void recordAnswer(boolean wedgeWon, int category, boolean right, boolean onGoal) {
      this.recordAnswerInternal(wedgeWon, category, right, onGoal);
   }

   private int getCount() {
      return this.count;
   }

   public final byte getWedgesWon(BattleState match) {
      return this.computeWedgesWon(match);
   }

   /** Setup: the difficulty chosen (0 easy; a challenge on easy has no wildcard categories). */
   public int difficulty;

   public final boolean isEasy() {
      // Only difficulty 0 counts as easy.
      return this.difficulty == 0;
   }

   public final byte getMode() {
      return this.mode;
   }

   /**
    * A profile that has played no game and seen no hint has nothing to save.
    */
   public final boolean isDefault() {
      // Reads stats, so it needs a form that built stats.
      return this.stats.metrics[0] == 0 && this.bits == 0;
   }
}
