/**
 * Two integers read from a {@link SaveReader}.
 */
public final class IntPair {

    /**
     * Returns the first element.
     *
     * @return the first element in the list
     */
    public int first() {
        return pair[0];
    }

    /**
     * Returns the second element.
     *
     * @return the second element in the list
     */
    public int second() {
        return pair[1];
    }

    /**
     * Reads both elements from the given reader.
     *
     * @param dataIn <code>SaveReader</code> to read integers from
     * @return this object
     */
    public IntPair read(SaveReader dataIn) {
        // Both values are read at once into one two-element array.
        pair = dataIn.readInts(2);
        return this;
    }

    public int[] pair = null;
}
