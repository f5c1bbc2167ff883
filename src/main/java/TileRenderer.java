/**
 * Builds and caches stream slots for resource keys, where each key has a fixed list of dependency
 * keys produced by listDependencies. openSlot opens each dependency recursively, attaches the
 * dependencies' streams as children of a newly created reader, restores that reader if needed and
 * pushes the slot. releaseSlot pops the slot and releases each dependency's stream. Slots live in
 * TextResources.streamSlots, indexed by the key's low bits, and the shared loadAtOnce flag decides
 * how readers are restored.
 */
public final class TileRenderer {

    private static int identity(int value) {
        return value;
    }

    public TileRenderer() {
        TextResources.loader = null;
        TextResources.loadAtOnce = false;

        // The loader is built from the characters of "gamelib". The slot table has 71 entries, so
        // lowBits must yield an index from 0 to 70.
        short[] templateBytes = TextResources.toShorts("gamelib");
        TextBuffer templateGlyph = new TextBuffer(templateBytes, 1);
        TextResources.loader = TextResources.createLoader(templateGlyph);

        TextResources.streamSlots = new StreamSlot[71];
    }

    /**
     * The first argument is a write position, not a value. For example, encodeFlag(1, w) has
     * encodeEnd write w[1], encodeHeader write w[2] and this method write w[3], then returns 4.
     * Each encode helper returns the next free index.
     */
    private int encodeFlag(int itemId, int[] writer) {
        int index = encodeHeader(itemId, writer);
        writer[index] = 155667;
        return index + 1;
    }

    private int encodeHeader(int itemId, int[] writer) {
        itemId = identity(itemId);
        int index = encodeEnd(itemId, writer);
        writer[index] = 114702;
        return index + 1;
    }

    private static int encodeTerminator(int index, int[] writer) {
        writer[index] = 172053;
        return index + 1;
    }

    public final void releaseSlot(StreamSlot cell) {
        cell.pop();

        // depth and mode are read after the pop. The slot is reset only when depth reaches 0, but
        // its dependencies are released either way.
        int depth = cell.depth;
        int key = cell.mode;
        if (depth == 0)
            cell.reset();

        int[] dependencies = new int[8];
        // Eight entries suffice: the longest list built is 8, for key 229404.
        int tokenCount = listDependencies(key, dependencies);

        // Every dependency of the slot's key gets released one time for each time it is listed.
        for (int i = 0; i < tokenCount; i++) {
            int token = dependencies[i];
            StreamSlot tokenSlot = findSlot(token);
            TextResources.releaseStream(tokenSlot);
        }
    }

    // Builds the slot for a key, building its dependencies first
    public final StreamSlot openSlot(int key, short locale, int context) {
        int[] tokens = new int[8];
        int count = listDependencies(key, tokens);

        StreamSlot cellSlot = findSlot(key);
        boolean isCached = (cellSlot != null && cellSlot.hasStream());

        SaveReader stream;
        if (!isCached) {
            stream = getLoader().createReader(entryOffset(key, locale));
            stream.setChildCount(count);
        } else {
            stream = cellSlot.stream;
        }

        int dirtyCount = 0;

        for (int i = 0; i < count; i++) {
            // Dependencies are opened recursively and pushed even when the parent is cached, which
            // is why releaseSlot releases them on every call.
            StreamSlot subSlot = openSlot(tokens[i], locale, context);
            if (!isCached) {
                stream.setChild(i, subSlot.stream);
            }
            // Dirtiness propagates upward: one dirty dependency marks the result dirty.
            if (subSlot.dirty)
                dirtyCount++;
        }

        if (!stream.isDone() && !stream.isActive()) {
            // fresh is true unless loadAtOnce is set, which setFlagSwitch controls.
            boolean fresh = !TextResources.loadAtOnce;
            stream.restore(fresh);
        }

        StreamSlot result = isCached ? cellSlot : storeSlot(stream, key, locale, context);

        // Every build pushes the slot once, balanced by the pop in releaseSlot.
        result.push();
        if (dirtyCount > 0) {
            result.markDirty();
        }

        return result;
    }

    private int entryOffset(int tokenKey, short locale) {
        // The base comes from maskShift with a fixed mask and a shift of 13. Only keys with a
        // variant add the language offset.
        int baseOffset = ActionRouter.maskShift(tokenKey, 134209536, 13);

        int extraOffset = 0;
        if (TextResources.hasVariant(tokenKey)) {
            // The variant offset depends on the locale, so keys that have a variant read from a
            // different position for each locale.
            extraOffset = Game.getLanguages().offsetOf(locale);
        }

        return baseOffset + extraOffset;
    }

    private StreamSlot storeSlot(SaveReader stream, int tokenKey, short argument, int context) {
        // Slots are keyed only by low bits. An existing slot object is reused and reopened with
        // the new stream and key.
        int index = ActionRouter.lowBits(tokenKey);
        StreamSlot slot = TextResources.streamSlots[index];
        if (slot == null) {
            slot = new StreamSlot();
            TextResources.streamSlots[index] = slot;
        }

        slot.open(stream, tokenKey);
        return slot;
    }

    private static StreamSlot findSlot(int tokenKey) {
        int index = ActionRouter.lowBits(tokenKey);
        return TextResources.streamSlots[index];
    }

    private static LevelLoader getLoader() {
        return TextResources.loader;
    }

    public final boolean isSlotReady(int tokenKey) {
        StreamSlot slot = findSlot(tokenKey);
        return (slot != null && slot.isReady());
    }

    // Returns the previous value
    public static boolean setFlagSwitch(boolean value) {
        // Returning the old value lets a caller restore the flag after a temporary change.
        boolean old = TextResources.loadAtOnce;
        TextResources.loadAtOnce = value;
        return old;
    }

    // Fills tokens with the keys the given key depends on; returns their count
    private int listDependencies(int code, int[] tokens) {
        int count = 0;
        switch (code) {
            case 16386:
            case 24579:
            case 32772:
            case 40965:
            case 49158:
            case 57351:
            case 65544:
            case 73737:
            case 81930:
            case 90123:
            case 106509:
            case 122895:
            case 188439:
            case 196632:
            case 213018:
            case 229404: {
                int index;
                // Trace for these keys: tokens[0] is set, encodeFlag(1) fills 1 to 3, then 4 and 5
                // are written, giving count 6. Key 213018 adds a terminator at 6 for count 7. Key
                // 229404 adds a terminator at 6 plus tokens[7] for count 8. Keys 49158, 188439,
                // 16386 and 24579 add one entry for count 7. All other keys in this group stay at
                // 6.
                tokens[0] = 458808;
                index = encodeFlag(1, tokens);
                tokens[index] = -2146852847;
                index++;
                tokens[index] = 163860;
                count = index + 1;
                if (code == 213018) {
                    count = encodeTerminator(count, tokens);
                } else if (code == 229404) {
                    index = encodeTerminator(count, tokens);
                    tokens[index] = -2146770915;
                    count = index + 1;
                } else if (code == 49158) {
                    tokens[count++] = -2146729926;
                } else if (code == 188439) {
                    tokens[count++] = -2146729926;
                } else if ((code == 16386) || (code == 24579)) {
                    tokens[count++] = 467001;
                }
                break;
            }
            // Builds the same six entries as the group above, with no extra entry.
            case 98316: {
                int index;
                tokens[0] = 458808;
                index = encodeFlag(1, tokens);
                tokens[index] = -2146852847;
                index++;
                tokens[index] = 163860;
                count = index + 1;
                break;
            }
            case 155667:
                // encodeHeader(0) writes indexes 0 and 1, giving count 2.
                count = encodeHeader(0, tokens);
                break;
            case 163860:
                // Key 163860 starts at count 1 and falls through: encodeFlag(1) writes 1 to 3,
                // then tokens[4] is set, giving count 5. Key 172053 alone starts at 0, and
                // encodeFlag(0) writes 0 to 2 for count 3.
                count = 1;
                tokens[0] = 458808;
                // falls through
            case 172053:
                count = encodeFlag(count, tokens);
                if (code == 163860) {
                    tokens[count++] = -2146852847;
                }
                break;
            case 180246:
            case 204825:
            case 221211: {
                int index;
                // encodeFlag(0) writes 0 to 2, then tokens[3] is set and the terminator goes at 4.
                // Count becomes 6, with tokens[5] chosen by key; 221211 also adds tokens[6] for
                // count 7.
                index = encodeFlag(0, tokens);
                tokens[index] = -2146811886;
                index++;
                index = encodeTerminator(index, tokens);
                count = index + 1;
                if (code != 204825 && code != 221211) {
                    tokens[index] = -2146729926;
                } else {
                    tokens[index] = 180246;
                }
                if (code == 221211) {
                    tokens[count++] = -2146770915;
                }
                break;
            }
            default:
                // Other keys have no dependencies, so the count is 0 and openSlot opens them with
                // no children.
                break;
        }
        return count;
    }

    private static int encodeEnd(int index, int[] writer) {
        writer[index] = -2146893808;
        return index + 1;
    }
}
