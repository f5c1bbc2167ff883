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

	/**
	 * Returns the index the byte was stored at.
	 */
	public final int append(byte value) {
		int l = length;
		int i1 = l + 1;
		ensureCapacity(i1);
		data[l] = value;
		length = i1;
		return l;
	}

	private void ensureCapacity(int i) {
		int j = capacity();
		if (j >= i)
			return;
		// Grows by at least growthStep: from capacity 32, needing 33 allocates 64.
		if (i - j < growthStep)
			i = j + growthStep;
		byte byteArray[] = new byte[i];
		for (int l = 0; l < length; l++)
			byteArray[l] = data[l];

		data = byteArray;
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
