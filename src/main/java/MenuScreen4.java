public final class MenuScreen4 extends ChoiceCallback {

    public ListPanel panel;     // main panel widget
    /**
     * Message 20 comes from start, 22 from showWedgeWon, and below 20 from layoutMessage.
     */
    public int message;           // current message index (21 while inactive)

    public MenuScreen4() {
        message = 21;               // inactive
        panel = new ListPanel(0);

        // These bounds match the 360x610 screen used by centerPanel.
        setBounds((short) 0, (short) 0, (short) 360, (short) 610);
        buildPanel();
        setActive(false);
    }

    //=========================================================================
    // PANEL LAYOUT & RENDERING
    //=========================================================================

    public final void start(TextBuffer text) {
        message = 20;
        showIntro(text);
        setActive(true);
    }

    // Shows body text without a title
    private void showIntro(TextBuffer body) {
        ListPanel p = this.panel;

        int rightPadding = 24;
        p.setPadding(1, (short) rightPadding);

        layoutPanel(false);

        p.setBody(body);

        centerPanel();
    }

    // Shows body text under a title read from resource 180246
    private void showOutro(TextBuffer body) {
        ListPanel p = this.panel;

        p.setIcon(0);

        int rightPadding = 24;
        p.setPadding(1, (short) rightPadding);

        SaveReader tl2 = TextResources.openResource(180246);
        // Resource entry 140 holds the title text.
        TextBuffer title = TextResources.toText(tl2.getValueAt(140));

        layoutPanel(true);

        p.setTitle(title);

        p.setBody(body);
        p.layout();

        centerPanel();
    }

    //=========================================================================
    // EVENT DISPATCH
    //=========================================================================

    // The panel gets the touch first while shown
    public final boolean handleEvent(Widget source, int event, int value) {
        boolean handled = false;

        // While the panel is shown it may take the touch first; the base handler runs only if the
        // panel did not handle it.
        if (active) {
            handled = panel.handleEvent(source, event, value);
        }

        if (!handled) {
            handled = super.handleEvent(source, event, value);
        }

        return handled;
    }

    //-------------------------------------------------------------------------
    // CALLBACK HANDLER
    //-------------------------------------------------------------------------

    public final void onChoice(boolean released, Container container) {
        // Every choice closes the menu, whatever container it came from.
        setActive(false);
    }

    //=========================================================================
    // ACCESSORS & MUTATORS — Message control
    //=========================================================================

    public final void showMessage(int id, int icon) {
        ListPanel p = this.panel;

        p.setIcon(icon);

        layoutMessage(id);

        setActive(true);
    }

    // Shows a won wedge with its square; a non-zero count still to win goes into the header text
    public final void showWedgeWon(int category, int remaining) {
        // Header text key: 113 if remaining is 0, else 112
        int headerIndex = 112;
        if (remaining == 0) {
            headerIndex = 113;
        }

        SaveReader tl2 = TextResources.openResource(204825);
        TextBuffer title = TextResources.toText(tl2.getValueAt(111));
        TextBuffer headerTemplate = TextResources.toText(tl2.getValueAt(headerIndex));

        TextBuffer remainingText = new TextBuffer(remaining, 1);
        TextBuffer headerLine = new TextBuffer(headerTemplate, 1);

        if (remaining != 0) {
            // Position 0 of the header line is replaced by the count text.
            ActionRouter.replacePlaceholder(headerLine, 0, remainingText);
        }

        ListPanel p = this.panel;

        int rightPadding = 189;
        p.setPadding(1, (short) rightPadding);

        p.setIcon(category);

        layoutPanel(true);

        p.setTitle(title);

        p.setBody(headerLine);
        p.layout();

        // Every wedge is detached first, so only this category's wedge remains attached to the
        // panel.
        clearWedges();

        // Get the wedge of this category
        int wedgeIndex = 114 + category;
        Widget wedge = TextResources.getWidget(tl2, wedgeIndex);

        wedge.setParent(panel);

        // Calculate total panel height needed
        int widgetHeight = wedge.height;
        // The panel's required height is the widget plus the header and the top and bottom
        // padding.
        short totalHeight = (short) (widgetHeight + panel.getHeaderHeight() + panel.getPadding(2) + panel.getPadding(3));

        // Expand panel if needed
        if (panel.height < totalHeight) {
            panel.setSize(panel.width, totalHeight);
            panel.setPreferredSize(panel.width, totalHeight);

            int textY = panel.getHeaderHeight() + panel.getPadding(2);
            int textW = panel.width - panel.getPadding(0) - panel.getPadding(1);
            int textH = panel.height - panel.getHeaderHeight() - panel.getPadding(2) - panel.getPadding(3);

            panel.setTextBounds(headerLine, panel.getPadding(0), (short) textY, (short) textW, (short) textH);
        }

        // The wedge sits 181 pixels in from the panel's right edge.
        int slotX = panel.width - 181;

        // The widget is centred vertically in the area below the header.
        int slotY = (panel.height - panel.getHeaderHeight() - widgetHeight) / 2;
        slotY += panel.getHeaderHeight();

        wedge.setPosition((short) slotX, (short) slotY);

        centerPanel();

        setActive(true);

        // Set last, since setActive(true) leaves the message unchanged.
        this.message = 22;
    }

    private void clearWidgets() {
        ListPanel p = this.panel;
        p.setParent(null);
        p.clear();
    }

    // Deactivating returns to message 21 (inactive)
    public final void setActive(boolean active) {
        ListPanel p = this.panel;
        p.setVisible(active);
        // The popup covers the screen: hidden with its panel, it lets touches through.
        setVisible(active);
        if (!active) {
            message = 21;  // inactive
        }
    }

    //=========================================================================
    // STATE QUERIES
    //=========================================================================

    public final boolean isPanelEnabled() {
        return panel.shown;
    }

    public final void reset() {
        clearWidgets();
    }

    public final boolean isPanelActive() {
        return panel.active;
    }

    // Whether message is within 8-18
    public final boolean isInRange() {
        if (message >= 19) {
            return false;  // message >= 19: no
        }
        if (message < 8) {
            return false;  // message < 8: no
        }
        return true;
    }

    //=========================================================================
    // HELPERS
    //=========================================================================

    // Top padding is 9 with a title, 18 without
    private void layoutPanel(boolean withTitle) {
        ListPanel p = this.panel;

        int topPadding = 9;
        // Without a title the top padding doubles to make up for the missing header.
        if (!withTitle) {
            topPadding = 18;
        }

        p.setPadding(2, (short) topPadding);

        p.setTitleVisible(withTitle);
    }

    private void buildPanel() {
        ListPanel p = this.panel;

        this.panel.setTouchEnabled(true);

        p.configure((short) 0, (short) 0, (short) 0, (short) 0, 0, this);

        p.setListener(this);

        // Padding indexes: 0 left, 1 right, 2 top, 3 bottom, going by how showWedgeWon uses them.
        p.setPadding(0, (short) 24);
        p.setPadding(1, (short) 24);
        p.setPadding(2, (short) 9);
        p.setPadding(3, (short) 18);
    }

    // Detaches the 6 wedges (114-119)
    private void clearWedges() {
        SaveReader tl2 = TextResources.openResource(204825);

        for (int i = 0; i < 6; i++) {
            int slotIndex = 114 + i;
            Widget slot = TextResources.getWidget(tl2, slotIndex);
            slot.setParent(null);
        }
    }

    // Centers the panel on the 360x610 screen
    private void centerPanel() {
        ListPanel p = this.panel;

        int screenW = 360;
        // With a panel 300 wide the margin is 30; a panel wider than the screen gives a negative
        // x.
        int x = (screenW - p.width) / 2;

        int screenH = 610;
        int remainingH = screenH - p.height;
        int y = remainingH / 2;

        p.setPosition((short) x, (short) y);
    }

    // Body text key is 121 + id
    private void layoutMessage(int id) {
        int key = 121 + id;

        SaveReader tl2 = TextResources.openResource(180246);
        TextBuffer bodyText = TextResources.toText(tl2.getValueAt(key));

        BattleState battle = ActionRouter.match();
        if (battle.isClassic()) {
            clearWedges();
        }

        // Messages up to 7 show no title; messages 8 to 19 show one, and higher messages change no
        // layout but are still stored.
        if (id <= 7) {
            showIntro(bodyText);
        } else {
            if (id <= 19) {
                showOutro(bodyText);
            }
        }

        // The message is stored after the layout, whatever id was.
        message = id;
    }

    public final void showMessage(int id) {
        showMessage(id, 0);
    }

}
