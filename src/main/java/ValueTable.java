/**
 * The language values (Game.getLanguages()): currentLanguage is the current language,
 * confirmedLanguage the one confirmed on the language screen; both are locale codes, 2 while none
 * is chosen.
 */
public final class ValueTable {
    public short currentLanguage;
    public short confirmedLanguage;

    public ValueTable() {
        currentLanguage = TextResources.context().settings.locale;
    }

    /** Sets the language, which the texts use from now on. */
    public final void setLanguage(short language) {
        currentLanguage = language;
        // TextResources.locale is the setting the texts read, so it changes together with
        // currentLanguage.
        TextResources.locale = language;
    }

    /** The offset of a language among the localised resource entries (de, en, es, fr, it); English by default. */
    public final int offsetOf(short language) {
        for (int i = 0; i < TextResources.locales.length; i++) {
            if (TextResources.locales[i] == language) {
                return i;
            }
        }
        // A code not in TextResources.locales falls back to offset 1, English in the listed order.
        return 1;
    }
}
