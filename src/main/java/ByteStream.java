/**
 * One record of the record store read or written as a stream of bytes. Mode 0 reads the record at
 * once; done tells whether a record of at least size bytes was found. Mode 1 collects size bytes
 * and writes them as the store's only record on close; done then tells whether that succeeded.
 */
public final class ByteStream
{
    public TextBuffer name;
    public byte mode;
    public byte[] data;
    public int pos;
    public boolean done;

    public ByteStream(TextBuffer name, byte mode, int size)
    {
        this.name = name;
        this.mode = mode;
        if (mode == 0)
        {
            data = ActionRouter.loadRecord(name);
            // A missing record or one shorter than size leaves done false.
            done = data != null && data.length >= size;
        }
        else
        {
            data = new byte[size];
            // A write starts out as done; close sets the real outcome of the save.
            done = true;
        }
    }

    /** Big-endian, as ByteStream2 writes its ints. */
    public final int readInt()
    {
        // Each byte is masked with 0xff so that no sign extension mixes in: byte -1 counts as 255.
        int value = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
        pos += 4;
        return value;
    }

    /** Raw bytes, with no count before them. */
    public final void readBytes(byte[] b, int n)
    {
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
    }

    public final void writeInt(int value)
    {
        data[pos++] = (byte) (value >> 24);
        data[pos++] = (byte) (value >> 16);
        data[pos++] = (byte) (value >> 8);
        data[pos++] = (byte) value;
    }

    public final void writeBytes(byte[] b, int n)
    {
        System.arraycopy(b, 0, data, pos, n);
        pos += n;
    }

    public final void close()
    {
        if (mode == 1)
        {
            // Only the first pos bytes are saved. A negative result from the save counts as
            // failure.
            done = ActionRouter.saveRecord(name, data, pos) >= 0;
        }
        // data is dropped in both modes, so a read or write after close throws
        // NullPointerException.
        data = null;
    }
}
