public final class ChunkReader {

    public byte[] data = null;

    private static int bytesPerEntry() {
        return 3;
    }

    //-------------------------------------------------------------------------
    // Byte length to read for the given token count
    //-------------------------------------------------------------------------
    private int chunkLength(short entryCount) {
        // Four bytes are added on top of the three bytes per token: a token of 2 reads 2 * 3 + 4 =
        // 10 bytes.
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
