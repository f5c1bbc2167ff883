/**
 * A named text store in the record store (ActionRouter.saveText): a text is saved as one record.
 */
public final class Store {
    public TextBuffer name;

    public Store(TextBuffer name) {
        this.name = name;
    }

    /** Saves the text, two bytes per character; with append the old record's text comes first. */
    public final boolean save(TextBuffer text, boolean append) {
        String value = ActionRouter.asString(text);
        if (append) {
            byte[] old = ActionRouter.loadRecord(name);
            if (old != null) {
                StringBuffer joined = new StringBuffer();
                // The old record is read at two bytes per char, high byte first, and an odd last
                // byte is ignored. Bytes 0x00 0x41 give 'A'.
                for (int i = 0; i + 1 < old.length; i += 2) {
                    joined.append((char) ((old[i] & 0xff) << 8 | old[i + 1] & 0xff));
                }
                value = joined.append(value).toString();
            }
        }
        // The buffer allows two bytes per char; writeChars gives the length actually used.
        byte[] data = new byte[value.length() * 2];
        int length = ActionRouter.writeChars(value, data, 0);
        // A negative result from saveRecord gives false.
        return ActionRouter.saveRecord(name, data, length) >= 0;
    }
}
