/**
 * Measures and draws strings in a glyph font whose records are found by character code, with
 * optional pair kerning. parse must run first: it loads the glyph records sorted by code, a
 * 17-byte header whose first byte is the format version, and, for versions above 3, a sorted list
 * of kerning pairs. textWidth and drawText both normalize characters and find each glyph's record
 * index by binary search. They step x by the glyph's advance plus x offset and add kerning only
 * for versions above 3. The index found here reads the metrics from the Animation's own entries.
 */
public final class KerningTable extends Effect
{
    public short[] entries;
    public byte[] header = null;
    public IntPair[] adjustments;
    public short count;

    public KerningTable()
    {
        adjustments = null;
    }

    public final Effect parse(SaveReader reader)
    {
        // Tag 52 holds the glyph records; the int after them is read and discarded.
        entries = ActionRouter.asShorts(reader.readObject((byte) 52, false, false));
        reader.readIntValue();
        header = reader.readBytes(17);
        if (getVersion() > 3)
        {
            count = reader.readShort();
            // With a zero or negative count, adjustments stays null, and findPair, whose search
            // range is then empty, never reads it.
            if (count > 0)
            {
                adjustments = new IntPair[count];
            }
            for (int i = 0; i < count; i++)
            {
                adjustments[i] = TextResources.toIntPair(reader.readObject((byte) 111, false, false));
            }
        }
        return this;
    }

    // Entries are records of 8 shorts; slot 7 holds the character code.
    private int findEntry(short code)
    {
        // The binary search needs entries sorted by unsigned slot 7; callers treat the 0xFFFF
        // result as not found.
        int lo = 0;
        int hi = TextResources.recordCount(entries) - 1;
        int target = code & 0xFFFF;
        while (lo <= hi)
        {
            int mid = lo + hi >> 1;
            int key = entries[(mid << 3) + 7] & 0xFFFF;
            if (target == key)
            {
                return mid;
            }
            if (target < key)
            {
                hi = mid - 1;
            } else
            {
                lo = mid + 1;
            }
        }
        return 0xFFFF;
    }

    private short drawGlyph(Animation anim, Sprite2 sprite, int entry, short x, short y, boolean first)
    {
        short[] glyphs = anim.entries;
        int base = entry << 3;
        short advance = glyphs[base + 6];
        short offsetX = glyphs[base + 4];
        if (first)
        {
            // The first glyph is drawn one x offset earlier, so with the return below it advances
            // x by its advance alone.
            x = (short) (x - offsetX);
        }
        anim.drawGlyph(entry, sprite, x, y, advance, glyphs[base + 7], false, false);
        // The next x is the advance plus the x offset (slot 4). For example, x 10, advance 6 and
        // offsetX 1 return 17.
        return (short) ((x + advance) + offsetX);
    }

    private short normalizeChar(short ch, boolean last)
    {
        // Codes mapped to 0 are skipped when drawing. 10 and 13 are line breaks, 160 (no-break
        // space) becomes a space, and 173 (soft hyphen) shows as '-' only at the end of the run.
        switch (ch & 0xFFFF)
        {
            case 13:
            case 10:
            case 31:
            case 29:
            case 255:
                ch = 0;
                break;

            case 160: 
            case 30:
                ch = 32;
                break;

            case 173: 
                ch = (short) (last ? 45 : 0);
                break;
        }
        return ch;
    }

    // The pair key holds the left code in the high half and the right code in the low half.
    private int findPair(short left, short right)
    {
        // The comparisons are signed, so adjustments must be sorted by the signed value of
        // first(); a left code of 0x8000 or above gives a negative key.
        int key = (left << 16 & 0xFFFF0000) | right & 0xFFFF;
        int lo = 0;
        int hi = count - 1;
        while (lo <= hi)
        {
            int mid = lo + hi >> 1;
            int pairKey = adjustments[mid].first();
            if (key == pairKey)
            {
                return mid;
            }
            if (key < pairKey)
            {
                hi = mid - 1;
            } else
            {
                lo = mid + 1;
            }
        }
        return -1;
    }

    private byte getVersion()
    {
        return header[0];
    }

    public final byte getLineSpacing()
    {
        return header[2];
    }

    public final int textWidth(Animation anim, TextBuffer text, int offset, int length, boolean glyphWidthAtEnd, boolean first)
    {
        int total = 0;
        if (length < 0)
        {
            length = text.size() - offset;
        }
        if (length > 0)
        {
            short prev;
            // Trailing code 255, code 10 and codes without a glyph are dropped from the measured
            // length; drawText does no such trimming.
            do
            {
                prev = text.getShort((offset + length) - 1);
            } while ((prev == 255 || prev == 10 || findEntry(prev) == 0xFFFF) && --length > 0);
            int idx = offset + 1;
            short cur = text.getShort(offset);
            // The loop update clears first after each character, so only the first measured glyph
            // omits its x offset, as in drawGlyph.
            for (; length-- > 1; first = false)
            {
                short previous = cur;
                cur = text.getShort(idx++);
                total += charWidth(anim, previous, first, false, glyphWidthAtEnd);
                if (getVersion() > 3)
                {
                    short prevNorm = normalizeChar(previous, false);
                    // length has already been decremented, so length 1 marks cur as the final
                    // character.
                    short curNorm = normalizeChar(cur, length == 1);
                    int pairIdx = findPair(prevNorm, curNorm);
                    if (pairIdx != -1)
                    {
                        total += (short) adjustments[pairIdx].second();
                    }
                }
            }

            // The last character is measured with last set, which lets charWidth use slot 2 when
            // glyphWidthAtEnd is set.
            total += charWidth(anim, cur, first, true, glyphWidthAtEnd);
        }
        return total;
    }

    public final void drawText(Animation anim, Sprite2 sprite, TextBuffer text, short x, short y, int offset, int length)
    {
        if (length < 0)
        {
            length = text.size() - offset;
        }
        if (length == 0)
        {
            return;
        }
        int index = offset;
        boolean first = true;
        if (getVersion() > 3)
        {
            // Reads one character ahead so each drawn glyph can be kerned against its normalized
            // successor.
            short raw = text.getShort(index++);
            short curNorm = normalizeChar(raw, length == 1);
            while (length > 1) 
            {
                short prev = curNorm;
                raw = text.getShort(index++);
                curNorm = normalizeChar(raw, length == 2);
                // A skipped or missing glyph gets no kerning either, and first stays true until a
                // glyph is actually drawn.
                if (prev != 0)
                {
                    int entry = findEntry(prev);
                    if (entry != 0xFFFF)
                    {
                        x = drawGlyph(anim, sprite, entry, x, y, first);
                        first = false;
                        int pairIdx = findPair(prev, curNorm);
                        if (pairIdx != -1)
                        {
                            x += adjustments[pairIdx].second();
                        }
                    }
                }
                length--;
            }
            if (curNorm != 0)
            {
                int entry = findEntry(curNorm);
                if (entry != 0xFFFF)
                {
                    drawGlyph(anim, sprite, entry, x, y, first);
                }
            }
        } else
        {
            // Version 3 or lower draws each character with no kerning.
            do
            {
                short raw = text.getShort(index++);
                short curNorm = normalizeChar(raw, length == 1);
                if (curNorm != 0)
                {
                    int entry = findEntry(curNorm);
                    if (entry != 0xFFFF)
                    {
                        x = drawGlyph(anim, sprite, entry, x, y, first);
                        first = false;
                    }
                }
            } while (--length != 0);
        }
    }

    public final byte getLineHeight()
    {
        return header[1];
    }

    public final int charWidth(Animation anim, short ch, boolean skip, boolean last, boolean glyphWidthAtEnd)
    {
        short[] glyphs = anim.entries;
        int entry = findEntry(normalizeChar(ch, last));
        if (entry == 0xFFFF)
        {
            return 0;
        }
        int base = entry << 3;
        // Slot 2 replaces slot 6 as the width only when both last and glyphWidthAtEnd are set.
        int width = (last && glyphWidthAtEnd) ? glyphs[base + 2] : glyphs[base + 6];
        // Without skip the width includes the x offset, matching how drawGlyph advances every
        // glyph but the first.
        if (!skip)
        {
            width += glyphs[base + 4];
        }
        return width;
    }

}
