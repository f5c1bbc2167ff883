/**
 * Wraps a copy of a text buffer in an archive reader and reads its offset table once. The
 * constructor calls init, which builds the archive and loads the index only while none exists.
 * createReader hands out readers that point back to this loader with an entry index.
 */
public final class LevelLoader {
   public int[] offsets = null;
   public TextBuffer buffer;
   public ArchiveReader archive;

   public final SaveReader createReader(int index) {
      SaveReader reader = new SaveReader();
      reader.loader = this;
      reader.entryIndex = (short) index;
      return reader;
   }

   private void readOffsets() {
      SaveReader reader = new SaveReader();
      reader.input = this.archive;
      // skip the two header values
      reader.readIntValue();
      reader.readIntValue();
      short count = reader.readShort();
      // The table has count + 1 slots, but only the first count are read, so the last one stays 0.
      this.offsets = new int[count + 1];

      for (int i = 0; i < count; i++) {
         this.offsets[i] = reader.readIntValue();
      }
   }

   private static byte getFormat() {
      return 0;
   }

   public final void init() {
      if (this.archive == null) {
         // The null check makes repeated init calls leave the archive and offsets untouched.
         this.archive = new ArchiveReader(this.buffer, 0);
         this.loadIndex();
      }
   }

   private void loadIndex() {
      if (getFormat() == 0) {
         this.readOffsets();
      }
   }

   public LevelLoader(TextBuffer source) {
      this.buffer = new TextBuffer(source, 1);
      this.init();
   }
}
