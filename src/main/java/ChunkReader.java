public final class ChunkReader {

    public byte[] data = null;

    private static int bytesPerEntry() {
        return 3;
    }

    //-------------------------------------------------------------------------
    // Byte length to read for the given palette entry count
    //-------------------------------------------------------------------------
    private int chunkLength(short entryCount) {
        // The 4-byte CRC follows the three bytes per entry: 2 entries read 2 * 3 + 4 = 10 bytes.
        int crcSize = 4;
        int entrySize = bytesPerEntry();
        return entryCount * entrySize + crcSize;
    }

    public final ChunkReader readFrom(SaveReader reader) {
        // The short is read first, and it alone decides how many bytes follow.
        short entryCount = reader.readShort();

        if (SaveReader.alwaysTrue()) {
            int length = chunkLength(entryCount);
            // The previous byte array is replaced on every read.
            data = reader.readBytes(length);
        }

        return this;
    }
}
