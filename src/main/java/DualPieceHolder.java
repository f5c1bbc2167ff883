/**
 * Keeps two slots that each remember which piece is shown, so a buffer is reloaded only when the
 * piece changes.
 */
public final class DualPieceHolder {
   public int[] pieces;
   public SoftKey[] holders = new SoftKey[2];

   public final void setPiece(int slot, int piece) {
      if (this.pieces[slot] != piece) {
         TextBuffer buffer = loadPiece(piece);
         this.pieces[slot] = piece;
         this.holders[slot].add(buffer);
      }
   }

   public DualPieceHolder(SoftKey first, SoftKey second) {
      this.pieces = new int[2];
      this.holders[0] = first;
      // Both slots start at piece 13, so a first request for 13 loads nothing.
      this.pieces[0] = 13;
      this.holders[1] = second;
      this.pieces[1] = 13;
   }

   private static TextBuffer loadPiece(int piece) {
      // Piece n is read from entry 3 + n of reader 180246.
      return TextResources.toText(TextResources.openResource(180246).getValueAt(3 + piece));
   }
}
