/**
 * Provides an append-only byte buffer where length counts the bytes used. data may be longer than
 * length, and it is null until the first append.
 */
public final class GrowableByteArray {
	public byte[] data;
	public int growthStep;
	public int length;

	/**
	 * The destination must hold at least length bytes.
	 */
	public final void copyTo(byte bytes[]) {
		for (int i = 0; i < length; i++)
			bytes[i] = data[i];

	}

	public final int append(byte value) {
		int index = length;
		int newLength = index + 1;
		ensureCapacity(newLength);
		data[index] = value;
		length = newLength;
		return index;
	}

	private void ensureCapacity(int minCapacity) {
		int current = capacity();
		if (current >= minCapacity)
			return;
		// Grows by at least growthStep. With capacity 0 and need 1 it allocates 32, and at
		// capacity 32 it grows to 64.
		if (minCapacity - current < growthStep)
			minCapacity = current + growthStep;
		byte grown[] = new byte[minCapacity];
		for (int k = 0; k < length; k++)
			grown[k] = data[k];

		data = grown;
	}

	private int capacity() {
		if (data == null)
			return 0;
		else
			return data.length;
	}

	public GrowableByteArray() {
		data = null;
		growthStep = 32;
	}
}
