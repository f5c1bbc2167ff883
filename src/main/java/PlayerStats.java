/**
 * Holds game statistics in one of three layouts, chosen by the constructor's type, and dispatches
 * reset, load and save on that type. Type 0 keeps per-level bests and game counts plus a type 1
 * totals object. Type 2 keeps per-category successes and attempts. Any other type keeps four
 * running tallies. Each method uses only its own layout's arrays, so it must be called on the
 * matching type. Player 0's answers and moves feed totals and the profile's shared category stats,
 * and nothing is recorded while the session is suspended.
 */
public final class PlayerStats {
    /**
     * Type 0 holds 25 per-level best question counts, -1 when unplayed. The four-tally type holds
     * the advance total, hit count, current streak and best streak.
     */
    public int[] tallies;
    /**
     * Type 0 only: games played, games won, highest medal level and last medal level; the last two
     * are -1 when unset.
     */
    public int[] metrics;
    public short[] successes;
    public short[] attempts;
    public short total;
    public PlayerStats totals;
    public byte type;
    
    public final void recordOutcome(boolean hit, boolean success) { this.updateOutcome(hit, success); }
    public final int getWins() { return this.readWins(); }
    public final int getPeak() { return this.readPeak(); }
    public final void reset() { byte t = this.type; if (t != 0) { if (t != 2) { this.resetMedium(); return; } this.resetSmall(); return; } this.resetLarge(); }
    public final int getBest(int level) { return this.readBest(level); }
    public final void unlockAllLevels() { this.setPeakToLastLevel(); }
    public final void recordLevelResult(int level, int questions, boolean medal) { this.recordLevelResultInternal(level, questions, medal); }
    public final void recordGame(boolean won) { this.recordGameInternal(won); }
    public final int getRecordIndex() { return this.readRecordIndex(); }
    public final int getCounter(int i) { return this.readCounter(i); }
    public final void recordAnswer(boolean wedgeWon, int category, boolean right, int player, boolean onGoal) { this.recordAnswerInternal(wedgeWon, category, right, player, onGoal); }
    public final PlayerStats getSharedStats() { return fetchShared(); }
    public final void recordMove(TextBuffer path, int player) { this.recordMoveInternal(path, player); }
    public final TextBuffer getLine(int i) { return this.createLine(i); }
    public final void advance(TextBuffer l) { this.advanceBy(l); }
    public final void load(ByteStream2 s) { byte t = this.type; if (t != 0) { if (t != 2) { this.loadMedium(s); return; } this.loadSmall(s); return; } this.loadLarge(s); }
    public final void save(ByteStream2 s) { byte t = this.type; if (t != 0) { if (t != 2) { this.saveMedium(s); return; } this.saveSmall(s); return; } this.saveLarge(s); }
    public final short getAccuracy() { return this.computeAccuracy(); }
    public final short getSuccesses(int i) { return this.readSuccesses(i); }
    public final short getAttempts(int i) { return this.readAttempts(i); }
    public final int getBestCategory() { return this.findBestCategory(); }
    public final int getWorstCategory() { return this.findWorstCategory(); }
    public final void recordAttempt(int i, boolean s, boolean r) { this.updateAttempt(i, s, r); }
    public final int getPar(int level) { return fetchPar(level); }

    private void updateOutcome(boolean hit, boolean success) {
        // A success extends the streak in tallies[2] and raises the best in tallies[3], and a miss
        // resets the streak; hit is counted separately in tallies[1].
        if (success) { this.tallies[2]++; if (this.tallies[2] > this.tallies[3]) { this.tallies[3] = this.tallies[2]; } if (this.tallies[2] > this.tallies[3]) { this.tallies[3] = this.tallies[2]; } }
        else { this.tallies[2] = 0; }
        if (hit) { this.tallies[1]++; }
    }
    private void initSmall() { this.successes = new short[6]; this.attempts = new short[6]; this.reset(); }
    private void initLarge() { this.metrics = new int[4]; this.tallies = new int[25]; this.totals = new PlayerStats(1); this.clearCounters(); }
    private void initMedium() { this.tallies = new int[4]; this.reset(); }
    private int readWins() { return this.metrics[1]; }
    private int readPeak() { return this.metrics[2]; }
    private void resetSmall() { for (int i = 0; i < 6; i++) { this.successes[i] = 0; this.attempts[i] = 0; } this.total = 0; }
    private void resetLarge() { this.totals.reset(); this.clearCounters(); }
    private void resetMedium() { for (int i = 0; i < 4; i++) { this.tallies[i] = 0; } }
    private int readBest(int level) { return this.tallies[level]; }
    private int findBestCategory() { return this.findBestIndex(false); }
    private short readAttempts(int i) { return this.attempts[i]; }
    private void loadSmall(ByteStream2 s) { if (s.flag) { s.readShorts(this.successes, 6); s.readShorts(this.attempts, 6); this.total = s.readShort(); } else { this.reset(); } }
    /**
     * Reads in saveLarge's order: totals first, then 4 metrics, then 25 tallies. When the stream
     * flag is clear, only this object's counters are cleared.
     */
    private void loadLarge(ByteStream2 s) { if (s.flag) { this.totals.load(s); s.readInts(this.metrics, 4); s.readInts(this.tallies, 25); } else { this.clearCounters(); } }
    private void loadMedium(ByteStream2 s) { if (s.flag) { s.readInts(this.tallies, 4); } else { this.reset(); } }
    /**
     * 24 is the last index of the 25 per-level tallies.
     */
    private void setPeakToLastLevel() { this.metrics[2] = 24; }
    private static int fetchPar(int level) { return TextResources.openResource(-2146729926).getInt(6 + level); }
    /**
     * Keeps the fewest questions, capped at 99: stored 12 and questions 9 store 9, and unset (-1)
     * with questions 150 stores 99. Only a medal raises the peak or moves the record index.
     */
    private void recordLevelResultInternal(int level, int questions, boolean medal) { if (questions < this.tallies[level] || this.tallies[level] == -1) { this.tallies[level] = ActionRouter.min(questions, 99); } if (level > this.metrics[2] && medal) { this.metrics[2] = level; } if (medal) { this.markRecord(level); } }
    private void recordGameInternal(boolean won) { int[] m = this.metrics; if (!TextResources.session.isSuspended()) { m[0]++; if (won) { m[1]++; } } }
    /**
     * Integer percentage of all successes over all attempts: 7 of 9 gives 77, and no attempts
     * gives 0.
     */
    private short computeAccuracy() { short t = this.getTotalAttempts(); short s = this.getSuccessTotal(); short r = 0; if (t != 0) { r = (short) (s * 100 / t); } return r; }
    /**
     * The loop zeroes metrics[2] and [3] and the lines after it set them to -1, so peak and record
     * index read as unset.
     */
    private void resetCounters() { int[] m = this.metrics; for (int i = 0; i < 4; i++) { m[i] = 0; } for (int i = 0; i < 25; i++) { this.tallies[i] = -1; } m[2] = -1; m[3] = -1; }
    private int readRecordIndex() { return this.metrics[3]; }
    private int readCounter(int i) { return this.tallies[i]; }
    /**
     * Every save sets the stream flag, which load checks before reading; with the flag clear, load
     * resets instead.
     */
    private void saveSmall(ByteStream2 s) { s.writeShorts(this.successes, 6); s.writeShorts(this.attempts, 6); s.writeShort(this.total); s.setFlag(true); }
    private void saveLarge(ByteStream2 s) { this.totals.save(s); s.writeInts(this.metrics, 4); s.writeInts(this.tallies, 25); s.setFlag(true); }
    private void saveMedium(ByteStream2 s) { s.writeInts(this.tallies, 4); s.setFlag(true); }
    private short sumSuccesses() { short r = 0; for (int i = 0; i < 6; i++) { r += this.successes[i]; } return r; }
    /**
     * Scans the categories in display order (TextResources.orderAt) from 5 down; on a tie the later
     * checked category wins. Rates are per mille, and when no category has attempts noIndex() is
     * returned.
     */
    private int searchBestIndex(boolean low) { int w = TextResources.noIndex(); int b = low ? 1000 : 0; int i = 5; while (i >= 0) { int idx = TextResources.orderAt(i); short t = this.getAttempts(idx); short s = this.getSuccesses(idx); if (t > 0) { int a = s * 1000 / t; if (low && a <= b || !low && a >= b) { w = idx; b = a; } } i--; } return w; }
    private short sumAttempts() { short r = 0; for (int i = 0; i < 6; i++) { r += this.attempts[i]; } return r; }
    private short readSuccesses(int i) { return this.successes[i]; }
    /**
     * Only player 0's answers count. The totals take wedgeWon as the hit and right as the success,
     * and the profile's shared stats, which must be type 2, record the category attempt.
     */
    private void recordAnswerInternal(boolean wedgeWon, int category, boolean right, int player, boolean onGoal) { if (!TextResources.session.isSuspended()) { if (player == 0) { this.totals.recordOutcome(wedgeWon, right); PlayerStats ps = this.getSharedStats(); ps.recordAttempt(category, right, onGoal); } } }
    private void setRecordIndex(int i) { this.metrics[3] = i; }
    /**
     * The totals object built in initLarge has type 1 and so uses the four-tally layout.
     */
    public PlayerStats(int t) { this.type = (byte) t; if (t != 0) { if (t != 2) { this.initMedium(); return; } this.initSmall(); return; } this.initLarge(); }
    private void clearCounters() { this.resetCounters(); }
    /**
     * An unset count shows the text of resource entry 48; any other count is shown capped at 99.
     */
    private TextBuffer createLine(int i) { TextBuffer l; if (this.tallies[i] == -1) { l = ActionRouter.textAt(TextResources.openResource(155667), 48); } else { l = new TextBuffer(ActionRouter.min(this.tallies[i], 99), 1); } return l; }
    /**
     * Adds one less than the path's field count, so a path of 4 fields advances by 3.
     */
    private void advanceBy(TextBuffer l) { this.tallies[0] += ActionRouter.fieldCount(l) - 1; }
    private void recordMoveInternal(TextBuffer path, int player) { if (!TextResources.session.isSuspended()) { if (player == 0) { this.totals.advance(path); } } }
    private static PlayerStats fetchShared() { return Game.getProfile().getCategoryStats(); }
    private int findBestIndex(boolean low) { return this.searchBestIndex(low); }
    /**
     * When r is true, total stays unchanged, so total counts only attempts recorded with r false.
     */
    private void updateAttempt(int i, boolean s, boolean r) { if (s) { this.successes[i]++; } this.attempts[i]++; if (!r) { this.total++; } }
    private int findWorstCategory() { return this.findBestIndex(true); }
    private void markRecord(int i) { this.setRecordIndex(i); }
    private short getSuccessTotal() { return this.sumSuccesses(); }
    public final short getTotalAttempts() { return this.sumAttempts(); }
}
