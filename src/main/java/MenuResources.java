/**
 * Loads a catalog of menu entries for a locale and country into parallel arrays and serves them by
 * entry index. load reads the header resource and picks the matching locale, or locale 0 when none
 * matches. It then opens the country pack, parses the catalog and, for each entry, loads either a
 * fixed set of texts, images and a position (kind 0) or a variable list of icons and labels (kind
 * 1), then closes the pack. The flat images and icons arrays are slot-major, so an entry's slot
 * lives at entry + itemTotal * slot; every getter uses that same stride. Getters are only valid
 * between load and release, which drops all references and sets itemTotal to 0.
 */
public final class MenuResources {

    public ImageAsset[] icons;
    public TextBuffer[] images;
    public byte[] kinds;
    public int[] itemCounts;
    public short[] xPositions;
    public short[] yPositions;
    public int itemTotal;
    public ImageAsset[][] iconSets;
    public TextBuffer[][] labels;
    public TextBuffer[][] altLabels;

    public MenuResources() {
        images = null;
        kinds = null;
        icons = null;
        xPositions = null;
        yPositions = null;
        itemCounts = null;
        iconSets = null;
        labels = null;
        altLabels = (TextBuffer[][]) null;
    }

    public final void load(short localeId, int countryId) {
        TextResources.loadHeader(TextResources.openResource(TextResources.findResource("hdr")));
        int index = TextResources.findLocaleIndex(localeId);
        if (index >= 0) {
            TextResources.selectLocale(index);
        }
        else {
            TextResources.selectLocale(0);
        }

        TextResources.openPack(countryId);

        MoreGamesCatalog source = new MoreGamesCatalog();
        source.load(TextResources.openResource(TextResources.findResource("moregames")));
        source.parse();

        // itemTotal fixes the stride of every slot-major lookup, including those in release.
        itemTotal = source.entries.length;
        int itemCount = itemTotal;

        kinds = new byte[itemCount];

        // six image slots and two icon slots per entry, grouped by slot
        images = new TextBuffer[itemCount * 6];
        icons = new ImageAsset[itemCount * 2];

        xPositions = new short[itemCount];
        yPositions = new short[itemCount];
        itemCounts = new int[itemCount];
        iconSets = new ImageAsset[itemCount][];
        labels = new TextBuffer[itemCount][];
        altLabels = new TextBuffer[itemCount][];

        for (int i = 0; i < itemCount; i++) {
            source.select(i);

            // Kind 0 entries leave their itemCounts at 0 and their jagged rows null; kind 1
            // entries leave image slots 0 to 4, both icon slots and the position at their
            // defaults.
            if (source.kind == 0) {
                kinds[i] = 0;

                // Example: with 4 entries, entry 1's back image goes to 1 + 4 * 2 = 9.
                images[i + itemCount * 0] =
                        TextResources.loadText(source.titleId);

                images[i + itemCount * 1] =
                        TextResources.loadText(source.iconId);

                images[i + itemCount * 2] =
                        TextResources.loadText(source.backId);

                images[i + itemCount * 3] =
                        TextResources.loadString(source.focusIds[i]);

                images[i + itemCount * 4] =
                        TextResources.loadString(source.pressIds[i]);

                icons[i + itemCount * 0] =
                        TextResources.loadImage(source.largeIconId);

                icons[i + itemCount * 1] =
                        TextResources.loadImage(source.smallIconId);

                xPositions[i] = source.posX;
                yPositions[i] = source.posY;
            }
            else {
                kinds[i] = 1;

                iconSets[i] = new ImageAsset[source.itemCount];

                labels[i] = new TextBuffer[source.itemCount];

                altLabels[i] =
                        new TextBuffer[source.itemCount];

                itemCounts[i] = source.itemCount;

                for (int j = 0; j < source.itemCount; j++) {
                    iconSets[i][j] =
                            TextResources.loadImage(source.itemIconIds[j]);

                    labels[i][j] =
                            TextResources.loadText(source.itemLabelIds[j]);

                    altLabels[i][j] =
                            TextResources.loadString(source.itemAltLabelIds[j]);
                }

                // Slot 5 is only filled for kind 1 entries, so getHint returns null for kind 0.
                images[i + itemCount * 5] =
                        TextResources.loadText(source.disabledId);
            }
        }

        // The pack stays open until every entry's assets are loaded.
        TextResources.closePack(countryId);
    }

    public final void release() {
        // Sizes come from itemTotal, which is only reset at the end, so each loop covers what load
        // filled.
        int imageCount = itemTotal * 6;
        int iconCount = itemTotal * 2;

        for (int i = 0; i < imageCount; i++) {
            images[i] = null;
        }

        for (int i = 0; i < iconCount; i++) {
            icons[i] = null;
        }

        int j = 0;
        while (j < itemTotal) {
            // For kind 0 entries itemCounts is 0, so the inner loop is skipped and only the null
            // rows are reassigned.
            for (int k = 0; k < itemCounts[j]; k++) {
                iconSets[j][k] = null;

                labels[j][k] = null;

                altLabels[j][k] = null;
            }

            iconSets[j] = null;

            labels[j] = null;

            altLabels[j] = null;

            j++;
        }
        kinds = null;
        images = null;
        icons = null;
        iconSets = null;

        labels = null;

        altLabels = (TextBuffer[][]) null;
        iconSets = null;
        xPositions = null;
        yPositions = null;
        itemCounts = null;
        itemTotal = 0;
    }

    public final byte getKind(int index) {
        return kinds[index];
    }

    public final TextBuffer getTitleImage(int index) {
        return images[index + itemTotal * 0];
    }

    public final TextBuffer getIconImage(int index) {
        return images[index + itemTotal * 1];
    }

    public final TextBuffer getBackImage(int index) {
        return images[index + itemTotal * 2];
    }

    public final TextBuffer getFocusImage(int index) {
        return images[index + itemTotal * 3];
    }

    public final TextBuffer getPressImage(int index) {
        return images[index + itemTotal * 4];
    }

    public final TextBuffer getHint(int index) {
        return images[index + itemTotal * 5];
    }

    public final short getXPos(int index) {
        return xPositions[index];
    }

    public final short getYPos(int index) {
        return yPositions[index];
    }

    public final int getItemCount(int index) {
        return itemCounts[index];
    }

    public final TextBuffer getLabel(int index, int subIndex) {
        return labels[index][subIndex];
    }

    public final TextBuffer getAltLabel(int index, int subIndex) {
        return altLabels[index][subIndex];
    }

    public final ImageAsset getIcon(int index, int subIndex) {
        return iconSets[index][subIndex];
    }

    /**
     * Slot 1 of icons; getLargeIcon reads slot 0.
     */
    public final ImageAsset getSmallIcon(int index) {
        return icons[index + itemTotal * 1];
    }

    public final ImageAsset getLargeIcon(int index) {
        return icons[index + itemTotal * 0];
    }
}
