/*
 * Presents a resource split into numbered chunk files as one continuous byte stream, and also
 * saves and loads an array of ByteStream2 records as a single block. The path constructor builds a
 * base name in buffer and opens chunk 0. It reads an 8-byte header giving chunk size and total
 * length, then seeks to 0. After that, readInt, readByte and read cross chunk boundaries by
 * closing input and opening the next numbered chunk. The records constructor instead fills chunks,
 * and loadOrStore reads or writes them all through a ByteStream named by buffer. Every read and
 * seek updates the shared position, chunkIndex, chunkEnd and input.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ArchiveReader extends AbstractRecord {

    public ByteStream2[] chunks;
    /**
     * Total byte length of the chunked resource in the path mode; number of records in chunks in
     * the records mode.
     */
    public int chunkCount;
    public int chunkSize;
    public TextBuffer buffer;
    public byte mode;
    /**
     * Read offset inside the current chunk; in the records mode it also holds the sequence number
     * of the last block read or written.
     */
    public int position;
    public int chunkIndex;
    /**
     * Length of the current chunk; reads open the next chunk once position reaches it.
     */
    public int chunkEnd;
    public InputStream input;
    /**
     * Four-byte buffer shared by readInt and readByte.
     */
    public byte[] scratch;

    public ArchiveReader(TextBuffer path, int mode) {
        this.mode = (byte) mode;
        initStream(path);
    }


    private void initStream(TextBuffer path) {
        scratch = new byte[4];
        buffer = new TextBuffer(1);
        initFrom(path);
    }

    private void initFrom(TextBuffer path) {
        parseHeader(path);
    }

    private void parseHeader(TextBuffer path) {
        buffer.assignFrom(ActionRouter.singleCharText((short) 47)
                .withAppended(path)
                .withAppended(ActionRouter.singleCharText((short) 46)));
        loadChunk(0);
        if (hasChunks()) {
            // Before the header is read chunkSize is 0, so openChunk did not set chunkEnd; these
            // large values let the two header ints be read from chunk 0 without switching chunks.
            chunkEnd = chunkCount = 4096;
            int first = readInt();
            int second = readInt();
            position += 8;
            // A zero or oversized chunk size falls back to the total length, so the resource is
            // one chunk. Example: header 4096 and 10000 gives chunks of 4096; header 0 and 10000
            // gives one chunk of 10000.
            chunkEnd = first = (first == 0 || second < first) ? second : first;
            chunkCount = second;
            chunkSize = first;
            // Reopens chunk 0 at offset 0 now that chunkSize and chunkCount are known.
            seekChunk(0);
        }
    }

    private boolean hasChunks() {
        return hasInput();
    }

    public ArchiveReader(TextBuffer path, ByteStream2[] chunks, int chunkCount, int mode) {
        this.mode = (byte) mode;
        initChunks(path, chunks, chunkCount);
    }

    private void initChunks(TextBuffer path, ByteStream2[] chunks, int chunkCount) {
        this.chunks = null;
        this.buffer = new TextBuffer(path, 1);
        // Here chunkCount counts records, not bytes.
        this.chunkCount = chunkCount;
        this.chunks = chunks;
    }

    public final void clearFlags() {
        clearChunkFlags();
    }

    private boolean tryDispatch(int event) {
        // Event 0 loads; any other value stores. Both paths report true.
        return event == 0 ? loadRecord() : storeRecord();
    }

    private boolean loadRecord() {
        return tryLoad();
    }

    private boolean storeRecord() {
        return tryStore();
    }

    private boolean tryLoad() {
        // Loads only when a record named by buffer exists; otherwise the chunks keep their current
        // contents.
        if (ActionRouter.hasRecord(getBuffer())) {
            ByteStream block = new ByteStream(getBuffer(), (byte) 0,
                    chunkLimit());
            loadBlock(block);
            block.close();
        }
        return true;
    }

    private boolean tryStore() {
        // Writes only when at least one record is dirty.
        if (isDirty()) {
            ByteStream block = new ByteStream(getBuffer(), (byte) 1,
                    chunkLimit());
            saveBlock(block);
            block.close();
        }

        return true;
    }

    private void loadBlock(ByteStream stream) {
        readBlock(stream);
    }

    private void saveBlock(ByteStream stream) {
        writeBlock(stream);
    }

    private int chunkLimit() {
        // In mode 1 the block size is derived from the records; otherwise chunkCount is used as
        // the size.
        return mode != 1 ? chunkCount : computeSize();
    }

    private void clearChunkFlags() {
        for (int i = 0; i < chunkCount; ++i) {
            chunks[i].setFlag(false);
        }
    }

    private boolean isDirty() {
        return anyChunkDirty();
    }

    private void readBlock(ByteStream stream) {
        clearFlags();

        // a stored block starts with a fixed marker followed by its sequence number
        if (stream.done && stream.readInt() == -1877157888) {
            // The stored sequence number replaces position, so the next write continues from it.
            position = stream.readInt();
            int i = 0;

            while (i < chunkCount) {
                chunks[i].readFrom(stream);

                i++;
            }
        }
    }

    private int computeSize() {
        // 8 bytes for the marker and sequence number. Example: records of 20 and 30 bytes give 58.
        int size = 8;
        int i = 0;
        while (i < chunkCount) {
            size += chunks[i].getSerializedSize();

            i++;
        }
        return size;
    }

    private void writeBlock(ByteStream stream) {
        stream.writeInt(-1877157888);
        // Each write stores one more than the last sequence number read or written.
        stream.writeInt(++position);

        for (int i = 0; i < chunkCount; i++) {
            chunks[i].writeBytesTo(stream);
        }
    }

    private boolean hasInput() {
        return input != null;
    }

    public final int readInt() {
        return readRawInt();
    }

    private int readRawInt() {
        byte[] bytes = scratch;

        read(bytes, 0, 4);

        int hi = (bytes[0] & 0xff) << 24;
        int b1 = (bytes[1] & 0xff) << 16;
        int b2 = (bytes[2] & 0xff) << 8;
        int lo = bytes[3] & 0xff;

        return hi | b1 | b2 | lo;
    }

    public final byte readByte() {
        return readRawByte();
    }

    private byte readRawByte() {
        // Reaching the end of the current chunk opens the next one at offset 0.
        if (position >= chunkEnd) {
            closeStream();
            loadChunk(++chunkIndex);
        }

        byte[] bytes = scratch;

        done: {
            try {
                int v;

                do {
                    // A read of zero bytes retries; end of stream throws, and the exception is
                    // caught, leaving the loop.
                    if ((v = input.read(bytes, 0, 1)) < 1) {
                        if (v >= 0)
                            continue;
                        throw new IOException();
                    }

                    break done;
                } while (true);
            }
            catch (Exception exception1) {
                break done;
            }
        }

        position += 1;

        return bytes[0];
    }

    public final int read(byte[] data, int offset, int count) {
        return readBytes(data, offset, count);
    }

    private int readBytes(byte[] data, int offset, int requested) {
        int remaining = requested;
        int end = offset + requested;

        do {
            int maxToRead = chunkEnd - position;

            if (maxToRead <= 0) {
                closeStream();
                chunkIndex++;
                loadChunk(chunkIndex);
                // After opening the next chunk position is 0, so the whole chunk is available.
                maxToRead = chunkEnd;
            }

            // Each pass copies no further than the current chunk's end. Example: requesting 10
            // with position 4090 and chunkEnd 4096 reads 6 here, then 4 from the next chunk into
            // data[6..9].
            int toRead = ActionRouter.min(remaining, maxToRead);

            try {
                int read = 0;
                while (true) {
                    // Writes after the bytes copied in earlier passes and in earlier reads of this
                    // pass.
                    read += input.read(data,
                            end - remaining + read, toRead - read);
                    if (read == toRead) {
                        break;

                    }
                    if (read >= 0)
                        continue;
                    throw new IOException();
                }
            }
            catch (Exception exception) { }

            position += toRead;
            remaining -= toRead;
        } while (remaining > 0);

        // Always reports the requested count.
        return requested;
    }

    private void closeStream() {
        closeInput();
    }

    private void loadChunk(int chunk) {
        openChunk(chunk);
    }

    private void openChunk(int chunk) {
        if (chunkSize > 0) {
            // All chunks but the last are chunkSize long; the last holds the remainder. Example:
            // total 10000 and size 4096 give 4096, 4096 and 1808 for chunks 0 to 2.
            int last = chunk < chunkCount / chunkSize
                    ? chunkSize
                    : chunkCount -
                      chunkSize *
                      (chunkCount / chunkSize);

            chunkEnd = last;
        }
        position = 0;

        InputStream stream = openChunkFor(chunk);

        if (stream == null) {
            input = null;

        }
        else {
            input = stream;
        }
    }

    private InputStream openChunkFor(int chunk) {
        return openChunkStream(chunk);
    }

    private InputStream openChunkStream(int chunk) {
        // The chunk name is the base name with the chunk number appended.
        return ActionRouter.openResource(ActionRouter.asString(buffer.withAppended(new TextBuffer(chunk, 1))));
    }

    public final void seekChunk(int target) {
        seek(target);
    }

    private void seek(int target) {
        int limit = chunkLimit();

        int chunkSize = this.chunkSize;

        int chunk;
        int offset;

        // A target at or past the end lands at the end of the last chunk. Example: limit 10000 and
        // size 4096 give chunk 2, offset 1808; target 5000 gives chunk 1, offset 904.
        if (target >= limit) {
            chunk = (limit - 1) / chunkSize;
            offset = limit - chunk * chunkSize;
        }
        else {
            chunk = target / chunkSize;
            offset = target % chunkSize;
        }

        // A forward seek in the open chunk only skips the difference; any other seek reopens the
        // chunk from offset 0.
        if (chunk == chunkIndex && offset >= position) {
            offset -= position;
        }
        else {
            chunkIndex = chunk;
            closeStream();
            loadChunk(chunkIndex);
        }

        int skipped = 0;
        int n = -1;

        try {
            // skip may return fewer bytes, so it repeats until the offset is reached or skip
            // returns 0.
            while (skipped < offset && n != 0) {
                n = (int) input.skip(offset - skipped);
                skipped += n;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        position += skipped;
    }

    private void closeInput() {
        try {
            input.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        // input is cleared even when close fails.
        input = null;
    }

    public final ByteStream2 getChunk(int index, int arg) {
        return selectChunk(index);
    }

    private ByteStream2 selectChunk(int index) {
        ByteStream2 chunk = chunks[index];
        // Each record is reset before it is handed out.
        chunk.reset();
        return chunk;
    }

    private boolean anyChunkDirty() {
        int i = 0;
        while (i < chunkCount) {
            if (chunks[i].dirty) {
                return true;
            }
            i++;

        }
        return false;
    }

    public final boolean loadOrStore(int event) {
        return tryDispatch(event);
    }

    public final void setBuffer(TextBuffer path) {
        appendBuffer(path);
    }

    private void appendBuffer(TextBuffer path) {
        buffer.assignFrom(path);
    }

    public final TextBuffer getBuffer() {
        return buffer;
    }
}
