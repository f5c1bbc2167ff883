/**
 * Reads a saved object graph from an ArchiveReader through a byte state machine in which states 0
 * and 6 count as inactive and 6 as done. finish prepares the owning LevelLoader and seeks to this
 * reader's entry when the state is 1 (pending). It then calls readFrom, which reads a leading
 * flag, skips a short list, sizes values and the back-reference stack, and fills values one by one
 * through readObject. Each object starts with a packed short reference: 0 reads a new object with
 * TextResources.readEntry and records it on the stack, 1 is null, and larger numbers index the
 * children's values and then the stack. restore either runs this at once or hands the reader to a
 * load queue.
 */
public final class SaveReader {
	public byte state;
	public ArchiveReader input;
	public int position;
	/**
	 * Index of the next value to fill; readFrom's loop starts from it.
	 */
	public int valueCursor;
	public Object[] stack;
	public Object[] values;
	public int stackCapacity;
	public int valueIndex;
	public TextBuffer context;
	public int childCount;
	public short entryIndex;
	public short tag;
	public int valueCount;
	/**
	 * References of 2 and above are resolved against these readers' values first, in array order,
	 * before this reader's own stack.
	 */
	public SaveReader[] children;
	public LevelLoader loader;
	public boolean finished;

	public SaveReader() {
		this.state = 0;
	}

	public final void markPending() {
		this.state = 1;
	}

	/**
	 * When pending, the loader's reader seeks to this reader's entry before reading starts.
	 */
	public final void finish() {
		LevelLoader loader = this.loader;
		loader.init();
		ArchiveReader reader = loader.archive;
		// Only a pending reader seeks; otherwise reading continues from the archive's current
		// position.
		if (this.state == 1) {
			reader.seekChunk(loader.offsets[this.entryIndex]);
		}

		this.readFrom(reader);
		if (TextResources.gcEnabled) {
			Runtime.getRuntime().gc();
		}

	}

	private void readFrom(ArchiveReader reader) {
		this.input = reader;
		// A true flag leads to state 2, which skips both blocks below, so such a reader finishes
		// this call in state 2 with no values loaded.
		if (this.state == 1) {
			int next;
			if (this.readFlag()) {
				next = 2;
			} else {
				next = 3;
			}

			this.state = (byte) next;
		}

		int valueCount = 0;
		if (this.state == 3) {
			// A count followed by that many packed shorts, all read and discarded.
			int skipCount = this.readIntValue();

			for (int i = 0; i < skipCount; ++i) {
				this.readShort();
			}

			valueCount = this.readIntValue();
			this.allocateValues(valueCount);
			this.stackCapacity = this.readIntValue();
			this.stack = new Object[this.stackCapacity];
			this.valueIndex = 0;
			this.valueCursor = 0;
			this.state = 4;
		}

		if (this.state == 4) {
			// readType is true, so each top-level value starts with its own type byte.
			for (; this.valueCursor < valueCount; ++this.valueCursor) {
				int slot = this.valueCursor;
				Object value = this.readObject((byte) 0, true, true);
				this.values[slot] = value;
			}

			this.position = 0;
			// The back-reference stack is dropped once all values are read, so references into it
			// resolve only while loading.
			this.stack = null;
			this.state = 6;
		}

		this.input = null;
	}

	public final void release() {
		// An active reader is taken off the load queue, and an inactive one drops its values.
		// Either way it ends in state 0.
		if (this.isActive()) {
			TextResources.cancelLoad(this, ActionRouter.loadQueue());
			this.state = 0;
		} else {
			this.values = null;
			this.state = 0;
		}

	}

	/**
	 * Shares the source's arrays instead of copying them, so writes through one reader show in the
	 * other. The loader is not carried over.
	 */
	public SaveReader(SaveReader other) {
		this.loader = null;
		this.context = other.context;
		this.state = other.state;
		this.input = other.input;
		this.entryIndex = other.entryIndex;
		this.tag = other.tag;
		this.childCount = other.childCount;
		this.children = other.children;
		this.valueCount = other.valueCount;
		this.values = other.values;
		this.valueCursor = other.valueCursor;
		this.position = other.position;
		this.valueIndex = other.valueIndex;
		this.stackCapacity = other.stackCapacity;
		this.stack = other.stack;
		this.finished = other.finished;
	}

	public final boolean isDone() {
		return this.state == 6;
	}

	public final boolean isActive() {
		return this.state != 6 && this.state != 0;
	}

	public final int readRaw(byte[] buffer, int offset, int length) {
		return this.input.read(buffer, offset, length);
	}

	private void allocateValues(int size) {
		this.valueCount = size;
		this.values = new Object[size];
	}

	/**
	 * For example, ref 5 with children holding 2 and 4 values becomes 3, then 1 after the first
	 * child, and resolves to the second child's values[1]. Null children consume no part of the
	 * range. A result past the stack's capacity gives null.
	 */
	private Object readValue(byte type, boolean readType, boolean unused) {
		short ref = this.readShort();
		if (ref == 0) {
			return this.readStored(type, readType);
		} else if (ref == 1) {
			return null;
		} else {
			ref = (short) (ref - 2);
			int total = this.childCount;

			for (int i = 0; i < total; ++i) {
				SaveReader child = this.children[i];
				if (child != null) {
					if (ref < child.valueCount) {
						return child.values[ref];
					}

					ref -= child.valueCount;
				}
			}

			if (ref < this.stackCapacity) {
				return this.stack[ref];
			} else {
				return null;
			}
		}
	}

	private Object readStored(byte type, boolean readType) {
		if (readType) {
			type = this.readByte();
		}

		// The slot is claimed before readEntry runs, so any object that readEntry itself reads
		// through this reader takes a later slot.
		int slot = this.valueIndex++;
		Object[] target = this.stack;
		Object value = TextResources.readEntry(this, type);
		target[slot] = value;
		return value;
	}

	public final boolean readFlag() {
		TextResources.beginRead();
		return this.readFlagRaw();
	}

	private boolean readFlagRaw() {
		TextResources.beginRead();
		return this.readByteRaw() != 0;
	}

	public final int readIntValue() {
		TextResources.beginRead();
		return this.readIntChecked();
	}

	private int readIntChecked() {
		TextResources.beginRead();
		return this.readIntRaw();
	}

	public final void setChildCount(int size) {
		this.childCount = size;
		this.children = new SaveReader[this.childCount];
	}

	public final void setChild(int index, SaveReader child) {
		this.children[index] = child;
	}

	public final int[] readInts(int size) {
		TextResources.beginRead();
		return this.readIntArray(size);
	}

	public final Object getValueAt(int index) {
		int cursor = index;
		// An index of -1 takes the next value in order and advances position, which readFrom
		// resets to 0 after loading.
		if (index == -1) {
			cursor = this.position++;
		}

		return this.values[cursor];
	}

	public final int getInt(int index) {
		// Unboxes the stored value; a non-Integer throws ClassCastException, and null throws
		// NullPointerException.
		return ((Integer) this.getValueAt(index)).intValue();
	}

	public final Object readObject(byte type, boolean readType, boolean unused) {
		return this.readValue(type, readType, unused);
	}

	private int[] readIntArray(int size) {
		// Reads 4 * size bytes in one call. For example, the bytes 00 00 01 02 give 258.
		byte[] bytes = this.readByteArray(size << 2);
		int[] result = new int[size];
		int k = 0;

		// Big-endian 32-bit values.
		for (int pos = 0; pos < result.length << 2; pos += 4) {
			result[k] = bytes[pos] << 24 | (bytes[pos + 1] & 255) << 16 | (bytes[pos + 2] & 255) << 8
					| bytes[pos + 3] & 255;
			++k;
		}

		return result;
	}

	private byte[] readByteArray(int size) {
		ArchiveReader reader = this.input;
		byte[] buffer = new byte[size];
		reader.read(buffer, 0, size);
		return buffer;
	}

	public final byte readByte() {
		TextResources.beginRead();
		return this.readByteChecked();
	}

	private byte readByteChecked() {
		TextResources.beginRead();
		return this.readByteRaw();
	}

	public final byte[] readBytes(int size) {
		TextResources.beginRead();
		return this.readByteArray(size);
	}

	private byte readByteRaw() {
		return this.input.readByte();
	}

	public final short readShort() {
		TextResources.beginRead();
		return this.readShortChecked();
	}

	private short readShortChecked() {
		TextResources.beginRead();
		return this.readShortPacked();
	}

	public final short[] readShorts(int size) {
		TextResources.beginRead();
		return this.readShortArray(size);
	}

	private int readIntRaw() {
		return this.input.readInt();
	}

	private short[] readShortArray(int size) {
		short[] result = new short[size];

		for (int i = 0; i < size; ++i) {
			result[i] = this.readShortPacked();
		}

		return result;
	}

	// Variable-length value: the low bit of each byte flags a following byte.
	private short readShortPacked() {
		byte current = this.readByte();
		// The arithmetic shift keeps the sign when this byte is the last one, so a lone 0xFE gives
		// -1 and a lone 0x0A gives 5.
		int value = current >> 1;
		if ((current & 1) != 0) {
			value &= 127;
			current = this.readByte();
			// The second byte supplies bits 7 and up. For example, 0x03 then 0x04 gives 1 | 256 =
			// 257.
			value |= current << 6 & -128;
			if ((current & 1) != 0) {
				value &= 16383;
				current = this.readByte();
				// The third byte supplies bits 14 and up, above the 14 bits already collected.
				value = current << 13 & -16384 | value;
			}
		}

		return (short) value;
	}

	public final void restore(boolean deferred) {
		if (TextResources.gcEnabled) {
			Runtime.getRuntime().gc();
		}

		// Deferred calls only enqueue the reader. Otherwise it is marked pending and read at once,
		// which makes finish seek to its entry.
		if (deferred) {
			ActionRouter.enqueue(this, ActionRouter.loadQueue());
		} else {
			this.state = 1;
			this.finish();
		}

	}

	public final int readNumber() {
		return TextResources.encode(this.readIntRaw());
	}

	public static boolean alwaysTrue() {
		return true;
	}

}
