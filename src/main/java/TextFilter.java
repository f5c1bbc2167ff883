/**
 * Translates text into a reusable buffer.
 */
public abstract class TextFilter
{
    /** The buffer returned with each call to this object. */
    public TextBuffer buffer = new TextBuffer(1);

    /**
     * Translates a text.
     *
     * @param text the text to translate
     */
    public abstract String translate(String text);

    /**
     * Applies this TextFilter to the given text, and returns a TextBuffer of the
     * translated text.
     *
     * @param text the text to translate
     * @return the translated text
     */
    public final TextBuffer applyTo(TextBuffer text)
    {
        // Empty the buffer and append the translated version of the string to it.
        String text_string = ActionRouter.asString(text);
        text_string = translate(text_string);
        buffer.assignFrom(TextResources.toText(""));
        buffer.appendText(text_string);
        return buffer;
    }
}
