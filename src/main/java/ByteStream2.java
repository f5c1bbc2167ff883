/**
 * A fixed-size byte buffer that can be written and read back, tracking
 * whether its contents changed.
 */
public final class ByteStream2
{
    /** The buffer containing the data for the stream. */
    public byte[] data = null;

    /** A flag saved with the stream. */
    public boolean flag;
    /** The position in the stream. */
    public int pos;

    /** <code>true</code> if the stream has been modified since the last transfer. */
    public boolean dirty;

    /** The number of bytes contained in the stream. */
    public int size;

    /**
     * Constructor. Creates a stream with a buffer of a specified size.
     *
     * @param size The size of the buffer to create.
     */
    public ByteStream2(int size)
    {
        this.size = size;
        data = new byte[size];
    }

    /**
     * Sets the flag, marking the stream dirty if it changed.
     *
     * @param flag the new flag
     */
    public final void setFlag(boolean flag)
    {
        dirty = (this.flag != flag) || dirty;
        this.flag = flag;
    }

    /**
     * Returns the number of bytes needed to write this stream.
     *
     * @return the size of the stream
     */
    public final int getSerializedSize()
    {
        return 4 + size;
    }

    /**
     * Reads this stream's flag and data from another stream.
     *
     * @param source the stream to read from
     */
    public final void readFrom(ByteStream source)
    {
        reset();
        setFlag(source.readInt() == 1);
        source.readBytes(data, size);
        dirty = false;
    }

    /**
     * Writes this stream's flag and data to a different stream.
     *
     * @param target the stream to write to
     */
    public final void writeBytesTo(ByteStream target)
    {
        reset();
        target.writeInt( ((flag) ? 1 : 0) );
        target.writeBytes(data, size);
        dirty = false;
    }

    /**
     * Writes a byte to the stream. Always increments the stream pointer. Only
     * sets the data if it is new.
     *
     * @param b The byte to be written
     */
    public final void writeByte(byte b)
    {
        if (data[pos] != b)
        {
            data[pos] = b;
            dirty = true;
        }
        pos++;
    }

    /**
     * Writes a byte to the stream. Always increments the stream pointer. Only
     * sets the data if it is new.
     *
     * @param b The byte to be written
     */
    public final void writeByteValue(int b)
    {
        writeByte((byte) b);
    }

    /**
     * Writes a boolean to the stream. Always increments the stream pointer.
     * Only sets the data if it is new.
     *
     * @param b The boolean to be written
     */
    public final void writeBool(boolean b)
    {
        writeByte((b) ? (byte) 1 : (byte) 0);
    }

    /**
     * Writes a count and an array of bytes to the stream.
     *
     * @param b The bytes to be written
     * @param numBytes the number of bytes to write
     */
    public final void writeBytes(byte[] b, int numBytes)
    {
        writeInt(numBytes);
        for (int i=0; i<numBytes; i++)
        {
            writeByte(b[i]);
        }
    }

    /**
     * Writes a count and an array of booleans to the stream.
     *
     * @param b the booleans to be written
     * @param numBooleans the number of booleans to write
     */
    public final void writeBooleans(boolean[] b, int numBooleans)
    {
        writeInt(numBooleans);
        for (int i=0; i<numBooleans; i++)
        {
            writeBool(b[i]);
        }
    }

    /**
     * Writes a two byte integer to the stream. Always increments the stream
     * pointer. Only sets the data if it is new.
     *
     * @param s The two byte integer to write.
     */
    public final void writeShort(short s)
    {
        writeByte( (byte) (s>>8) );
        writeByte( (byte) (s&0xFF) );
    }

    /**
     * Writes a count and an array of shorts to the stream.
     *
     * @param b the shorts to be written
     * @param numShorts the number of shorts to write
     */
    public final void writeShorts(short[] b, int numShorts)
    {
        writeInt(numShorts);
        for (int i=0; i<numShorts; i++)
        {
            writeShort(b[i]);
        }
    }

    /**
     * Writes a 4 byte integer to the stream. Always increments the stream
     * pointer. Only sets the data if it is new.
     *
     * @param i The integer to write.
     */
    public final void writeInt(int i)
    {
        writeShort( (short) (i>>16) );
        writeShort( (short) (i&0xFFFF) );
    }

    /**
     * Writes a count and an array of integers to the stream.
     *
     * @param b the integers to be written
     * @param numInts the number of integers to write
     */
    public final void writeInts(int[] b, int numInts)
    {
        writeInt(numInts);
        for (int i=0; i<numInts; i++)
        {
            writeInt(b[i]);
        }
    }

    /**
     * Returns the next byte in the stream.
     *
     * @return the byte read
     */
    public final byte readByte()
    {
        return data[pos++];
    }

    /**
     * Returns the next boolean in the stream.
     *
     * @return the boolean read
     */
    public final boolean readBool()
    {
        return readByte() == 1;
    }

    /**
     * Skips a count and reads an array of bytes from the stream.
     *
     * @param b The bytes to be read
     * @param numBytes the number of bytes to read
     */
    public final void readBytes(byte[] b, int numBytes)
    {
        readInt();
        for (int i=0; i<numBytes; i++)
        {
            b[i] = readByte();
        }
    }

    /**
     * Reads a two byte integer from the stream.
     *
     * @return the short read
     */
    public final short readShort()
    {
        return (short) ((readByte()<<8) | (readByte() & 0xFF));
    }

    /**
     * Skips a count and reads an array of integers from the stream.
     *
     * @param i the integers to be read
     * @param numInts the number of integers to read
     */
    public final void readInts(int[] i, int numInts)
    {
        readInt();
        for (int a=0; a<numInts; a++)
        {
            i[a] = readInt();
        }
    }

    /**
     * Skips a count and reads an array of shorts from the stream.
     *
     * @param i the shorts to be read
     * @param numShorts the number of shorts to read
     */
    public final void readShorts(short[] i, int numShorts)
    {
        readInt();
        for (int a=0; a<numShorts; a++)
        {
            i[a] = readShort();
        }
    }

    /**
     * Skips a count and reads an array of booleans from the stream.
     *
     * @param b the booleans to be read
     * @param numBooleans the number of booleans to read
     */
    public final void readBooleans(boolean[] b, int numBooleans)
    {
        readInt();
        for (int i=0; i<numBooleans; i++)
        {
            b[i] = readBool();
        }
    }

    /**
     * Returns the next byte in the stream as an int.
     *
     * @return the byte read
     */
    public final int readByteValue()
    {
        return readByte();
    }

    /**
     * Returns the next integer in the stream.
     *
     * @return the integer read
     */
    public final int readInt()
    {
        return (readShort()<<16) | (readShort() & 0xFFFF);
    }

    /**
     * Resets the current position in the buffer to 0.
     */
    public final void reset()
    {
        pos = 0;
    }
}
