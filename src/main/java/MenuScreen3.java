/**
 * Builds a menu screen from the catalogue in menuData. layoutBody turns each plain entry into an
 * icon tile and each kind 1 entry into a list of sliding text rows, using widgets found at fixed
 * slots of the screen's SaveReader. On the select key, showItem either fills a detail area or
 * passes focus into the entry's own list. The detail area holds a title, images and up to two
 * action rows whose tags come from PurchaseState codes computed from catalogue links. Before those
 * codes are computed, appendQuery adds ctx and lng parameters to the links, and isKeyAllowed maps
 * keys onto the row tags. releaseResources undoes the reparenting that layoutBody does.
 */
public final class MenuScreen3 extends Panel {
    public MenuResources menuData;
    /**
     * A copy of the first sub-list row's slider bounds and fonts, taken in layoutBody; copyLayout
     * gives them to every row it builds after that first row.
     */
    public Slider rowTemplate;
    public short anchorX;
    public SlideAnimation scroller;

    public MenuScreen3(int screenId, int layoutKey) {
        super(screenId, layoutKey, TextResources.pageIndex(-33), false);
        this.scroller = new SlideAnimation();
        setHolder(new ViewHolder());
        this.menuData = new MenuResources();
        this.rowTemplate = new Slider();
    }

    /**
     * The base panel handles the key first, and its result is returned whatever the work below
     * does; with a focus of -1 nothing more happens.
     */
    @Override
    public final boolean handleKey(Widget item, int key, int action) {
        boolean handled = super.handleKey(item, key, action);
        if (key == -127 && action == 1) {
            int focus = this.list.focusIndex;
            if (focus != -1) {
                // The detail area is rebuilt only when the event comes from the focused entry
                // itself.
                if (item == this.list.getSelectable(focus)) {
                    showItem(focus, key, action);
                }
                // For a sub-list entry, the visibility follows whether the alt link of the focused
                // row gives a nonzero fallback code; labelIndex maps the visible row to its
                // catalogue row, because rows with no text were left out.
                if (this.menuData.getKind(focus) == 1) {
                    ListMenu cplx = (ListMenu) this.list.getSelectable(focus).childAt(0);
                    PurchaseState purchase = Game.getSettings();
                    // enabled is set only around computeFallback and is cleared right after it.
                    purchase.enabled = this.menuData.getAltLabel(focus, labelIndex(focus, cplx.focusIndex)) != null;
                    int requirements = purchase.computeFallback();
                    purchase.enabled = false;
                    if (requirements == 0) {
                        setAllVisible(false);
                    } else {
                        setAllVisible(true);
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Fills the detail area for a plain entry: title text, back image and icon come from the
     * catalogue. The action list at reader slot 4 is then rebuilt with the slot 5 row and the slot
     * 6 row, each kept only when its code is nonzero.
     */
    private void layoutItem(int focus) {
        SaveReader reader = this.transportStreamStyle;
        repositionItems(this.list, focus);
        Slider slider = (Slider) ActionRouter.asItem(reader.getValueAt(10)).childAt(0);
        slider.setText(this.menuData.getTitleImage(focus));
        ActionRouter.asLabel(reader.getValueAt(9)).setText(this.menuData.getBackImage(focus));
        this.scroller.stop();
        // Centres the text vertically about the stored title y. For example, anchorX 40, slider
        // height 30 and text height 20 give an anchor of 35.
        this.scroller.anchor = (short)(this.anchorX - (slider.height - slider.textHeight()) / 2);
        // The slide is stopped and refreshed for the new text, and it is started again only if
        // refreshSlide leaves it moving.
        this.scroller.refreshSlide();
        if (this.scroller.moving) {
            this.scroller.begin();
        }
        ActionRouter.asLabel(reader.getValueAt(11)).setText(this.menuData.getIconImage(focus));
        ListMenu cplx = ActionRouter.asList(reader.getValueAt(4));
        Selectable pause = ActionRouter.asItem(reader.getValueAt(5));
        Selectable prev = ActionRouter.asItem(reader.getValueAt(6));
        ActionRouter.asLabel(reader.getValueAt(7)).setText(TextResources.toText(reader.getValueAt(8)));
        PurchaseState purchase = Game.getSettings();
        // Rows marked visible are taken off index 0 before they are inserted again below. The slot
        // 5 row comes first whenever it is present, so two removals at index 0 take off both rows.
        if (pause.itemVisible) {
            ActionRouter.removeItem(cplx, 0);
        }
        if (prev.itemVisible) {
            ActionRouter.removeItem(cplx, 0);
        }
        // With no focus link the code is still computed, with enabled false; either way the code
        // becomes the slot 5 row's tag, which isKeyAllowed compares keys against.
        TextBuffer action = this.menuData.getFocusImage(focus);
        purchase.enabled = action != null;
        int code;
        if (action != null) {
            purchase.appendMain(appendQuery(action));
            code = purchase.computeCode();
            pause.tag = (short)code;
        } else {
            code = purchase.computeCode();
            pause.tag = (short)code;
        }
        purchase.enabled = false;
        // id is where the slot 6 row goes: after the slot 5 row when that row was inserted,
        // otherwise at the front.
        int id = 0;
        if (code != 0) {
            id = 1;
            ActionRouter.insertItem(cplx, pause, 0);
        }
        // The slot 6 row follows the same pattern, using checked, appendSecondary and
        // computeStatus.
        TextBuffer outro = this.menuData.getPressImage(focus);
        purchase.checked = outro != null;
        int code2;
        if (outro != null) {
            purchase.appendSecondary(appendQuery(outro));
            code2 = purchase.computeStatus();
            prev.tag = (short)code2;
        } else {
            code2 = purchase.computeStatus();
            prev.tag = (short)code2;
        }
        purchase.checked = false;
        if (code2 != 0) {
            ActionRouter.insertItem(cplx, prev, id);
        }
        // The first remaining row becomes the active, focused row and any second row is set
        // inactive. With no rows, the holder and the panel's elements are hidden.
        if (cplx.getCount() > 0) {
            cplx.selectIndex(0, false);
            cplx.getSelectable(0).setActive(true);
            if (cplx.getCount() > 1) {
                cplx.getSelectable(1).setActive(false);
            }
            cplx.alignScroll();
            this.holder.moveToRow((Widget) cplx.getSelectable(0));
            this.holder.setVisible(true);
            setAllVisible(true);
        } else {
            this.holder.setVisible(false);
            setAllVisible(false);
        }
    }
    /**
     * Hands focus to a sub-list entry. The first row of the entry's own list is activated,
     * recorded as the entry's target, selected and given the holder. The key event is then routed
     * to that row, and the slot 7 label shows the entry's hint.
     */
    private void activateItem(int focus, int key, int action) {
        SaveReader reader = this.transportStreamStyle;
        repositionItems(this.list, focus);
        Selectable entry = this.list.getSelectable(focus);
        ListMenu cplx = (ListMenu) entry.childAt(0);
        Selectable child = cplx.getSelectable(0);
        child.activate();
        entry.target = child;
        cplx.selectIndex(0, true);
        this.holder.moveToRow(child);
        ActionRouter.handleWidgetEvent(this, child, key, action);
        ActionRouter.asLabel(reader.getValueAt(7)).setText(this.menuData.getHint(focus));
    }
    /**
     * Shows or hides all the detail widgets together, touching them only when the action list's
     * shown state differs from the request; the first row of that list is activated and selected
     * either way.
     */
    private void setEnabledState(boolean enabled) {
        SaveReader reader = this.transportStreamStyle;
        ListMenu cplx = ActionRouter.asList(reader.getValueAt(4));
        if (cplx.shown != enabled) {
            cplx.setVisible(enabled);
            this.holder.setVisible(enabled);
            this.scroller.setVisible(enabled);
            ActionRouter.asLabel(reader.getValueAt(9)).setVisible(enabled);
        }
        Selectable child = cplx.getSelectable(0);
        child.activate();
        cplx.selectIndex(0, true);
        this.holder.moveToRow(child);
    }
    /**
     * Gives a new tile the template entry's tag and type, and points its target at the action
     * list.
     */
    private static void transferItem(Selectable src, Selectable dst, ListMenu parent) {
        dst.tag = src.tag;
        dst.target = parent;
        dst.setType(src.type);
    }

    /**
     * @param source the entry whose layout is copied
     * @param target the entry that receives the layout
     */
    private void copyLayout(Selectable source, Selectable target) {
        // The row takes its frame, type and tag from source, while its slider takes the
        // rowTemplate geometry and fonts; only the icon sprite's bounds come from source's second
        // child.
        target.setBounds(source.x, source.y, source.width, source.height);
        target.setType(source.type);
        target.tag = source.tag;
        target.setSelected(true);

        // Expects the first child to be a SlideAnimation holding the slider and the second to be a
        // Sprite, which is the order layoutBody builds.
        Slider slider = (Slider) ((SlideAnimation) target.childAt(0)).childAt(0);
        Slider copy = this.rowTemplate;
        slider.setBounds(copy.x, copy.y, copy.width, copy.height);
        slider.setPlainFont(copy.plainFont);
        slider.setHighlightFont(copy.highlightFont);
        slider.wrapWidth = copy.width;

        Widget dst = (Sprite) target.childAt(1);
        Widget src = (Sprite) source.childAt(1);
        dst.setBounds(src.x, src.y, src.width, src.height);
    }

    @Override
    public final void layoutBody() {
        SaveReader reader = this.transportStreamStyle;
        Selectable slideItem = ActionRouter.asItem(reader.getValueAt(10));
        Widget srcSprite = slideItem.childAt(0);
        // anchorX keeps the original title y, the base for centering in layoutItem: it is read
        // before startSlide puts the title at the scroller's anchor.
        this.anchorX = srcSprite.y;
        // Reparents the title item under the scroller, which goes on the sprite at reader slot 0;
        // releaseResources puts the item back there and takes the scroller off.
        this.scroller.startSlide(srcSprite, slideItem, 30, 1, 600, 0);

        this.scroller.setPosition(slideItem.x, slideItem.y);
        this.scroller.setParent(TextResources.toSprite(reader.getValueAt(0)));
        slideItem.setParent(this.scroller);
        // The first row of the sub-list at reader slot 14 is the model for all other rows, so its
        // slider geometry and fonts are saved into rowTemplate.
        Selectable selectable = ActionRouter.asItem(reader.getValueAt(14));
        ListMenu itemList = (ListMenu) selectable.childAt(0);
        Selectable it0 = itemList.getSelectable(0);
        Slider slider = (Slider) it0.childAt(0);
        this.rowTemplate.setBounds(slider.x, slider.y, slider.width, slider.height);
        this.rowTemplate.setPlainFont(slider.plainFont);
        this.rowTemplate.setHighlightFont(slider.highlightFont);
        this.rowTemplate.wrapWidth = slider.width;

        ListMenu list = this.list;
        // actionIndex picks the next sub-list slot from 14 upward, spriteIndex counts the icon
        // tiles built, and menuIndex is the next insert position in the main list.
        int actionIndex = 0;
        int spriteIndex = 0;
        int menuIndex = 0;
        // The number of sub-list slots; kind 1 entries beyond it are skipped entirely.
        int count = reader.getInt(12);
        ListMenu cplx = ActionRouter.asList(reader.getValueAt(4));

        int n = this.menuData.itemTotal;
        list.setCapacity(n);
        // Plain entries become icon tiles; entries of kind 1 become a sliding list of text rows.
        for (int i = 0; i < n; i++) {
            if (this.menuData.getKind(i) != 1) {
                // Every tile is modelled on the one entry at reader slot 13: the first tile is
                // that entry itself, and later tiles are new copies of it.
                Selectable entry = ActionRouter.asItem(reader.getValueAt(13));
                TextItem icon = new TextItem();

                ImageSource link = this.menuData.getLargeIcon(i);
                icon.setImage(link);
                // Centres the icon across the tile at a fixed y of 92. For example, tile width 120
                // and icon width 64 give x 28.
                icon.setPosition((short)((entry.width - icon.width) / 2), (short)92);

                Selectable tile;
                if (spriteIndex == 0) {
                    tile = entry;
                    icon.setParent(entry);
                } else {
                    Selectable selected = new Selectable();
                    tile = selected;
                    selected.setSelected(true);
                    icon.setParent(selected);

                    transferItem(entry, selected, cplx);
                    selected.setBounds(entry.x, entry.y, entry.width, entry.height);
                }
                ImageAsset overlay = this.menuData.getSmallIcon(i);
                if (overlay != null) {
                    TextItem overlayText = new TextItem();
                    // The overlay sits at the catalogue offset from the icon. For example, an icon
                    // at 28,92 with offset 5,-4 puts it at 33,88.
                    overlayText.setPosition((short)(this.menuData.getXPos(i) + icon.x), (short)(this.menuData.getYPos(i) + icon.y));
                    overlayText.setImage(overlay);
                    overlayText.setParent(tile);
                    overlayText.layout();
                }
                spriteIndex++;
                ActionRouter.insertItem(list, tile, menuIndex);
                menuIndex++;
            } else if (actionIndex < count && this.menuData.getKind(i) == 1) {
                // Each sub-list entry uses up the next slot whether or not any of its rows are
                // kept.
                Selectable listItem = ActionRouter.asItem(reader.getValueAt(14 + actionIndex));
                ListMenu menu = (ListMenu) listItem.childAt(0);
                int labelCount = this.menuData.getItemCount(i);
                menu.setCapacity(labelCount);
                Selectable firstRow = menu.getSelectable(0);
                short textX = 0;
                short textY = 0;
                short textW = 0;
                short textH = 0;
                // Rows left out for having no text: row j goes in at j - gaps.
                int gaps = 0;
                // Each dropped row lowers labelCount and raises gaps by one, so the bound stays at
                // the original count and every catalogue row j is visited.
                for (int j = 0; j < labelCount + gaps; j++) {
                    Slider slider0;
                    TextItem iconLabel;
                    SlideAnimation slideAnim;
                    // Row 0 reuses the slot's existing row and measures the text area for all
                    // rows. The area starts 4 right of the icon and is the row width less the
                    // icon, that gap and the icon's inset on both sides. For example, row x 0 and
                    // width 200 with icon x 10 and width 40 give textX 54 and textW 136.
                    if (j == 0) {
                        Selectable baseItem = menu.getSelectable(0);
                        slider0 = (Slider) baseItem.childAt(0);

                        Sprite iconSprite = (Sprite) baseItem.childAt(1);
                        iconLabel = new TextItem();
                        iconLabel.setParent(iconSprite);

                        Widget mover = new Sprite();
                        textX = (short)(iconSprite.x + iconSprite.width + 4);
                        textW = (short)(baseItem.width - iconSprite.width - 4 - 2 * (iconSprite.x - baseItem.x));
                        textY = baseItem.y;
                        textH = baseItem.height;
                        mover.setBounds(textX, textY, textW, textH);

                        slideAnim = new SlideAnimation();
                        slideAnim.startSlide(slider0, mover, 25, 0, 600, 0);
                        slideAnim.setPosition(textX, textY);
                        slider0.setParent(slideAnim);
                        // Detaching the icon sprite and adding it back after the slide leaves the
                        // slide as first child and the icon sprite as second, which is the order
                        // copyLayout and releaseResources read.
                        iconSprite.setParent(null);

                        slideAnim.setParent(baseItem);
                        iconSprite.setParent(baseItem);
                        menu.selectIndex(0, false);
                        this.holder.moveToRow(baseItem);
                    } else {
                        // Later rows are built fresh in the same child order; they get their
                        // geometry through copyLayout and reuse the text area measured at j 0.
                        Selectable selectable2 = new Selectable();
                        slider0 = new Slider();
                        Sprite iconSprite = new Sprite();
                        iconLabel = new TextItem();
                        slideAnim = new SlideAnimation();
                        slider0.setParent(slideAnim);
                        slideAnim.setParent(selectable2);
                        iconSprite.setParent(selectable2);
                        iconLabel.setParent(iconSprite);

                        copyLayout(firstRow, selectable2);
                        Widget mover = new Sprite();
                        mover.setBounds(textX, textY, textW, textH);
                        slideAnim.startSlide(slider0, mover, 25, 0, 600, 0);
                        slideAnim.setPosition(textX, textY);
                        ActionRouter.insertItem(menu, selectable2, j - gaps);
                    }
                    // A removal at j - gaps can take out row 0 itself, in which case the next kept
                    // row takes its index.
                    TextBuffer label = this.menuData.getLabel(i, j);
                    // Rows with no text are removed again; the next row takes the place.
                    if (label == null || label.size() == 0) {
                        ActionRouter.removeItem(menu, j - gaps);
                        labelCount--;
                        gaps++;
                    } else {
                        slider0.setText(label);
                        // The slider is widened or narrowed to its full text width, keeping its
                        // height, before the slide is refreshed.
                        slider0.setSize(slider0.textWidth(), slider0.height);
                        iconLabel.setImage(this.menuData.getIcon(i, j));
                        slideAnim.refreshSlide();
                    }
                }
                // Capacity and count are trimmed to the rows kept. An entry with none is left out
                // of the main list.
                menu.setCapacity(labelCount);
                menu.count = labelCount;
                ActionRouter.layoutScrollableList(menu, 0, 0);
                actionIndex++;
                if (labelCount > 0) {
                    ActionRouter.insertItem(list, listItem, menuIndex);
                    menuIndex++;
                }
            }
        }
        // The main list's count is the number of entries inserted, which can be less than
        // itemTotal.
        list.count = menuIndex;
        list.setCapacity(menuIndex);
        cplx.setPosition(cplx.x, cplx.y);
        ActionRouter.layoutScrollableList(cplx, 0, 0);
        // Restores the carousel layout and the selection at savedIndex.
        ActionRouter.layoutCarouselDefault(list, this.savedIndex);
        list.selectIndex(this.savedIndex, false);
    }
    
    /**
     * Lays a list out as a horizontal strip. Its host sprite is one item wide and centred in the
     * list, the items sit side by side inside it, and the two arrows in the list's second child
     * are centred on the slot 7 label. itemIndex only picks the item whose size and y every item
     * takes.
     */
    private void repositionItems(ListMenu complexList, int itemIndex) {
        Sprite rootSprite = complexList.host;
        Widget slider = ActionRouter.asLabel(new SaveReader(this.transportStreamStyle).getValueAt(7));

        Sprite itemSprite = (Sprite) complexList.childAt(1);
        Widget focusItem = complexList.getSelectable(itemIndex);
        Selectable backArrow = (Selectable) itemSprite.childAt(0);
        Selectable forwardArrow = (Selectable) itemSprite.childAt(1);

        short listWidth = complexList.width;
        short listHeight = complexList.height;
        short itemWidth = focusItem.width;
        short itemHeight = focusItem.height;
        short itemY = focusItem.y;
        short arrowWidth = backArrow.width;
        short arrowHeight = backArrow.height;

        // For example, list width 300 and item width 100 put the host at x 100.
        rootSprite.setPosition((short)((listWidth - itemWidth) / 2), (short)0);
        rootSprite.setSize(itemWidth, itemHeight);
        complexList.forwardArrow = forwardArrow;
        complexList.backArrow = backArrow;
        complexList.host = rootSprite;

        // The arrows are centred on the label, relative to the list. For example, label y 500,
        // label height 40, arrow height 20 and list y 480 give 30.
        int arrowY = slider.y + (slider.height - arrowHeight) / 2 - complexList.y;
        itemSprite.setSize(listWidth, listHeight);
        itemSprite.setPosition((short)0, (short)0);
        backArrow.setPosition((short)(slider.x + arrowWidth / 2), (short)arrowY);
        // The back arrow sits half an arrow width in from the label's x, and the forward arrow
        // sits one and a half widths in from the label's width.
        forwardArrow.setPosition((short)(slider.width - arrowWidth - arrowWidth / 2), (short)arrowY);

        int itemCount = complexList.getCount();
        int xOffset = 0;
        for (int i = 0; i < itemCount; i++) {
            Selectable item = complexList.getSelectable(i);
            item.setParent(rootSprite);
            // Each item goes at the next multiple of itemWidth, e.g. 0, 100 and 200 for width 100.
            item.setPosition((short)xOffset, itemY);
            xOffset += itemWidth;
            if (item.childAt(0) instanceof Slider) {
                Widget child = item.childAt(0);
                // Slider children are centred vertically in the item height.
                short childY = (short)((itemHeight - child.height) / 2);
                child.setPosition(child.x, childY);
            }
        }
    }

    @Override
    public final void setupSprites() {
        super.setupSprites();
    }

    /**
     * Undoes layoutBody's reparenting. Each sub-list row's slide is stopped and its widgets are
     * detached, the title item goes back under the slot 0 sprite, and the scroller is taken off,
     * all before the base panel and menuData are released.
     */
    @Override
    public final void releaseResources() {
        Sprite itemParent;
        ListMenu complexMenu;
        int n = this.menuData.itemTotal;
        int j = 0;
        SaveReader reader = this.transportStreamStyle;
        int listCount = reader.getInt(12);

        for (int i = 0; i < n; i++) {
            // j follows the slot order that layoutBody used, so only kind 1 entries that got a
            // slot are visited.
            if (j >= listCount || this.menuData.getKind(i) != 1) continue;
            Selectable listItem = ActionRouter.asItem(reader.getValueAt(14 + j));
            complexMenu = (ListMenu) listItem.childAt(0);
            // The rows that layoutBody kept: those with no text were removed.
            int menuLen = complexMenu.count;
            for (int k = 0; k < menuLen; k++) {
                Sprite sprite = complexMenu.getSelectable(k);
                SlideAnimation slideAnim = (SlideAnimation) sprite.childAt(0);
                slideAnim.stop();

                Widget child = slideAnim.childAt(0);
                // Row 0 is kept for the next layout: its slider goes back directly under the row
                // and only the slide is removed, while every other row is taken apart.
                if (k == 0) {
                    child.setParent(sprite);
                    slideAnim.setParent(null);
                    continue;
                }
                itemParent = (Sprite) sprite.childAt(1);
                ((TextItem) itemParent.childAt(0)).setParent(null);

                itemParent.setParent(null);
                child.setParent(null);
                slideAnim.setParent(null);
            }
            ++j;
        }
        this.scroller.stop();
        Sprite titleParent = TextResources.toSprite(reader.getValueAt(0));
        Selectable selectable = ActionRouter.asItem(reader.getValueAt(10));
        selectable.setParent(titleParent);
        this.scroller.setParent(null);
        super.releaseResources();
        this.menuData.release();
    }

    /**
     * A key of -63, or one equal to a known tag, is mapped onto the tag of the relevant row, and
     * the base panel judges that tag; a key of 0 never takes these paths.
     */
    @Override
    public final boolean isKeyAllowed(int key) {
        boolean result = false;
        PurchaseState purchase = Game.getSettings();
        SaveReader savedata = this.transportStreamStyle;
        Selectable pause = ActionRouter.asItem(savedata.getValueAt(5));
        Selectable pause2 = ActionRouter.asItem(savedata.getValueAt(6));
        int focus = this.list.focusIndex;
        boolean hasAltLabel = this.menuData.getKind(focus) == 1;
        Selectable prev = null;
        ListMenu listMenu = null;
        int index = 0;
        if (hasAltLabel) {
            listMenu = (ListMenu) this.list.getSelectable(focus).childAt(0);
            index = listMenu.focusIndex;
            prev = listMenu.getSelectable(index);
        }
        // For a plain entry, the tag of the action list's focused row decides, and with an empty
        // list the key is refused.
        if (!hasAltLabel && key != 0 && (key == -63 || key == pause.tag || key == pause2.tag)) {
            ListMenu cmplx = ActionRouter.asList(savedata.getValueAt(4));
            if (cmplx.getCount() > 0) {
                result = super.isKeyAllowed(cmplx.getSelectable(cmplx.focusIndex).tag);
            }
        } else if (hasAltLabel && key != 0 && (key == -63 || key == prev.tag)) {
            TextBuffer target = this.menuData.getAltLabel(focus, labelIndex(focus, index));
            purchase.enabled = target != null;
            if (target != null) {
                purchase.appendMain(appendQuery(target));
                prev.tag = (short) purchase.computeFallback();
            } else {
                prev.tag = (short) purchase.computeFallback();
            }
            purchase.enabled = false;
            if (listMenu.getCount() > 0) {
                result = super.isKeyAllowed(prev.tag);
            }
        } else {
            result = super.isKeyAllowed(key);
        }
        return result;
    }

    @Override
    public final short getAreaHeight() {
        return 608;
    }

    /** The catalogue's row of list row row of entry focus: layoutBody leaves out rows with no text. */
    private int labelIndex(int focus, int row) {
        // For example, with labels A, empty and B and row 1: A is kept, the empty label raises row
        // to 2, B is kept, and 2 is returned.
        for (int j = 0; j <= row; j++) {
            TextBuffer label = this.menuData.getLabel(focus, j);
            if (label == null || label.size() == 0) {
                row++;
            }
        }
        return row;
    }

    /**
     * Returns a copy of link with ctx set to the settings' tertiary buffer and lng set to the
     * current language code. For example, a?p=1 becomes a?p=1&ctx=C&lng=L, and a becomes
     * a?ctx=C&lng=L.
     */
    private TextBuffer appendQuery(TextBuffer link) {
        // The query goes on a copy: the catalogue's link stays as it is for the next layout.
        TextBuffer url = new TextBuffer(link, 1);
        PurchaseState purchase = Game.getSettings();
        TextBuffer lp2 = new TextBuffer(TextResources.toText("&"), 1);
        TextBuffer lp3 = new TextBuffer(TextResources.toText("="), 1);
        // 63 is the character code of '?': a link without one starts a query, and otherwise the
        // parameters follow an &.
        if (url.find((short)63) < 0) {
            url.concatenate(TextResources.toText("?"));
        } else {
            url.concatenate(lp2);
        }
        url.concatenate(TextResources.toText("ctx"));
        url.concatenate(lp3);
        url.concatenate(purchase.tertiaryBuffer);
        url.concatenate(lp2);
        int languageIndex = ActionRouter.languageIndex(GameProgress.getLanguage());
        url.concatenate(TextResources.toText("lng"));
        url.concatenate(lp3);
        url.concatenate(TextResources.languageCodes[languageIndex]);
        return url;
    }

    /**
     * Sub-list entries hide the detail area and pass focus into their own list; plain entries show
     * the detail area and fill it.
     */
    private void showItem(int focus, int key, int action) {
        if (this.menuData.getKind(focus) == 1) {
            setEnabledState(false);
            activateItem(focus, key, action);
        } else {
            setEnabledState(true);
            layoutItem(focus);
        }
    }

    @Override
    public final short getAreaTop() {
        return 1;
    }

    /**
     * The catalogue is loaded for the current language after the base panel's resources.
     */
    @Override
    public final void loadResources() {
        super.loadResources();
        short stage = GameProgress.getLanguage();
        this.menuData.load(stage, 12);
    }
}
