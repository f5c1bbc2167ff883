/*
 * Tests the text helpers that the screens rely on. It covers numbers written in decimal into
 * TextBuffer placeholders, finding the device language from the microedition.locale property, case
 * folding, appending, filters, and drawing from a text's end. After each test, restoreLocale puts
 * back the property value captured in savedLocale and sets TextResources.locale to 0, so a locale
 * one test sets is not seen by the next.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The text rules the screens rest on: numbers written into messages, and the language chosen at start. */
public class TextRulesTest {

    /**
     * JUnit builds a new instance for each test method, so this holds the property as it was
     * before that test.
     */
    private final String savedLocale = System.getProperty("microedition.locale");

    @After
    public void restoreLocale() {
        if (savedLocale == null) {
            System.clearProperty("microedition.locale");
        } else {
            System.setProperty("microedition.locale", savedLocale);
        }
        // Set to 0 just as localeFor does before each lookup.
        TextResources.locale = 0;
    }

    private static String text(TextBuffer t) {
        return ActionRouter.asString(t);
    }

    @Test
    public void numbersAreWrittenInDecimalIntoTheirPlaceholders() {
        assertEquals("0", text(new TextBuffer(0, 1)));
        assertEquals("-40", text(new TextBuffer(-40, 1)));
        TextBuffer message = TextResources.toText("Level %Z: %Y questions");
        assertTrue(ActionRouter.replacePlaceholder(message, 0, new TextBuffer(7, 1)));
        assertTrue(ActionRouter.replacePlaceholder(message, 1, new TextBuffer(1250, 1)));
        assertEquals("Level 7: 1250 questions", text(message));
        // Placeholder 0 has already been filled with 7, so replacing it again finds nothing and
        // returns false.
        assertFalse(ActionRouter.replacePlaceholder(message, 0, new TextBuffer(1, 1)));
    }

    private static short localeFor(String device) {
        System.setProperty("microedition.locale", device);
        TextResources.locale = 0;
        return ActionRouter.getLocale();
    }

    @Test
    public void theDeviceLanguageIsFoundWhateverItsCaseAndSeparator() {
        Host.emptyRecordStore();
        new trivialpursuitume();
        // The separators differ case by case: underscore, hyphen, none, and a space. Letter case
        // is mixed as well.
        assertEquals(11, localeFor("EN_gb"));
        assertEquals(9, localeFor("De-AT"));
        assertEquals(14, localeFor("FR"));
        assertEquals(19, localeFor("it IT"));
        // an unsupported language leaves the choice to the language screen
        assertEquals(2, localeFor("ja-JP"));

        TextBuffer capitals = TextResources.toText("QU\u00c0\u00c9\u00d6\u00d7\u00d8\u00de");
        // Latin-1 capitals fold to their small letters. The multiplication sign U+00D7, which sits
        // among them, stays as it is.
        capitals.normalizeCase();
        assertEquals("qu\u00e0\u00e9\u00f6\u00d7\u00f8\u00fe", text(capitals));
    }

    @Test
    public void appendTextAddsToTheText() {
        assertEquals("Level 7", text(TextResources.toText("Level ").appendText("7")));
    }

    @Test
    public void aFilterGivesOnlyTheLatestTranslation() {
        TextFilter upper = new TextFilter() {
            public String translate(String t) {
                return t.toUpperCase();
            }
        };
        upper.applyTo(TextResources.toText("yes"));
        // The result of the first applyTo is dropped. Only the second call's text, NO, is
        // expected, with nothing of YES.
        assertEquals("NO", text(upper.applyTo(TextResources.toText("no"))));
    }

    @Test
    public void drawingTheRestOfATextFromItsEndDrawsNothing() {
        KerningTable font = new KerningTable();
        font.header = new byte[17];
        // Drawing starts at index 2, the length of "ab", with null arguments. The test passes only
        // if this throws nothing.
        font.drawText(null, null, TextResources.toText("ab"), (short) 0, (short) 0, 2, -1);
    }
}
