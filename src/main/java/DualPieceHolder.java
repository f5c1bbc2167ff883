/**
 * Keeps the two in-game soft keys and the mode each shows, so a label is reloaded only when the
 * mode changes.
 */
public final class DualPieceHolder {
   public int[] modes;
   public SoftKey[] softKeys = new SoftKey[2];

   public final void setMode(int key, int mode) {
      if (this.modes[key] != mode) {
         TextBuffer buffer = loadLabel(mode);
         this.modes[key] = mode;
         this.softKeys[key].setLabel(buffer);
      }
   }

   public DualPieceHolder(SoftKey first, SoftKey second) {
      this.modes = new int[2];
      this.softKeys[0] = first;
      // Both keys start at mode 13, so a first request for 13 loads nothing.
      this.modes[0] = 13;
      this.softKeys[1] = second;
      this.modes[1] = 13;
   }

   private static TextBuffer loadLabel(int mode) {
      // The label of mode n is read from entry 3 + n of reader 180246.
      return TextResources.toText(TextResources.openResource(180246).getValueAt(3 + mode));
   }
}
