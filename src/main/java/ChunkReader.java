public final class ChunkReader {

    public byte[] data = null;

    private static int headerSize() {
        return 3;
    }

    //-------------------------------------------------------------------------
    // Byte length to read for the given token count
    //-------------------------------------------------------------------------
    private int offsetOf(short token) {
        // Four bytes are added on top of the three bytes per token: a token of 2 reads 2 * 3 + 4 =
        // 10 bytes.
        int headerSz = 4;
        int entrySize = headerSize();
        return token * entrySize + headerSz;
    }

    public final ChunkReader readFrom(SaveReader reader) {
        // The short is read first, and it alone decides how many bytes follow.
        short token = reader.readShort();

        if (SaveReader.alwaysTrue()) {
            int offset = offsetOf(token);
            // The previous byte array is replaced on every read.
            data = reader.readBytes(offset);
        }

        return this;
    }
}
