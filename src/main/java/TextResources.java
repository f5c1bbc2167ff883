import javax.microedition.lcdui.Canvas;

/**
 * The static hub: the application's shared state and the static helpers that the other classes
 * call and that ActionRouter's static part does not hold.
 */
public final class TextResources {

    // App, loop, lifecycle, input, rendering, text.
    /** The MIDlet: its event queue (post, pause, resume) and its lifecycle flags. */
    public static trivialpursuitume events;
    public static Runnable runner;
    public static GameView canvas;

    public static GameSession session;
    public static Services services;
    public static GameSetup gameSetup;
    public static RuntimeState state;
    public static Area area;
    /** Drawing is allowed; the loop renders a frame when dirty is set. */
    public static boolean drawEnabled;
    public static boolean dirty;
    /** Guards the event queue, the time step and the logic step. */
    public static final Object lock = new Object();
    /** Held while a frame is painted. */
    public static final Object paintLock = new Object();
    public static short locale;
    /** The five supported locales: de, en, es, fr, it (the ActionRouter.languageCode order). */
    public static short[] locales = { 9, 11, 12, 14, 19 };
    /** Matched by their first two letters (ActionRouter.languageIndex). */
    public static String[] languageNames = { "de", "en", "es", "fr", "it" };
    public static boolean loggingEnabled;
    public static StringBuffer logBuffer;
    private static AppContext appContext;
    private static Kernel kernel;
    private static GraphicsPainter painter;
    private static KeyHandler pointerHandler;
    private static final License license = new License();
    private static final CanvasSize canvasSize = new CanvasSize();
    /** The 24 animation slots of SlotManager, and the listener told when one ends. */
    public static Slot2[] slots = new Slot2[24];
    public static GameEventListener backend;
    /** The dirty rectangle {x, y, width, height}; an empty width means nothing to repaint. */
    private static short[] dirtyRect = new short[4];

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** How long the loop sleeps per pass while the MIDlet is paused. */
    public static long pausedDelay() {
        return 100L;
    }

    public static AppContext context() {
        if (appContext == null) {
            appContext = new AppContext();
        }
        return appContext;
    }

    public static AppConfig defaultConfig() {
        return new AppConfig();
    }

    public static AppConfig buildConfig(AppConfig base, short localeId, int featureFlags) {
        base.locale = localeId;
        base.flags = featureFlags;
        return base;
    }

    /** The build's feature flags: bit 12 allows the More Games catalogue. */
    public static int flags() {
        // 1 << 12 is 4096; checkFlag(12) tests this bit of the installed config's flags.
        return 1 << 12;
    }

    public static boolean checkFlag(int bit) {
        // 1 << bit is worked out before the &, so this tests exactly that bit. A config must be
        // installed first.
        return (context().settings.flags & 1 << bit) != 0;
    }

    /**
     * Builds the engine for the installed configuration: the kernel with its clock, the runtime
     * state, the screen area, then the root (Game), which builds the game setup and opens the
     * first screen.
     */
    public static void install(AppConfig config) {
        context().settings = config;
        kernel = new Kernel();
        state = new RuntimeState();
        pointerHandler = new KeyHandler();
        pointerHandler.enable();
        // designSize copies the config's array, so the area never shares it. Here both the screen
        // pair and the design pair are the design size.
        int[] design = designSize(config.designSize);
        ActionRouter.loadArea(buildAreaValues(design[0], design[1], design));
        Game root = new Game();
        root.objects.add(kernel.clock);
        // session must be set before install runs, or this assignment fails.
        session.clock = root;
    }

    public static Services createServices() {
        return new Services();
    }

    /**
     * The logic step, run once per loop pass under the lock: counts the frame, loads the queued
     * resources, moves the screens through their lifecycle and hands the posted game events to
     * the top screen.
     */
    public static void tick(int frame) {
        // The frame count stored is one ahead of the value the loop passes in.
        context().frame = frame + 1;
        ActionRouter.processQueue(ActionRouter.loadQueue());
        Game.getHomeMenu().update();
        Game.getGameEvents().flush();
    }

    /** Back to the main menu: every screen is closed and the home screen opened again. */
    public static void reinitAll() {
        Game.getHomeMenu().reset();
    }

    public static Kernel kernel() {
        return kernel;
    }

    /** The display root (the Game), registered by its constructor. */
    public static GameView2 getDisplay() {
        return kernel.owner;
    }

    /** The root that the pointer hit-tests and that holds the focus chain. */
    public static GameView2 getGameView() {
        return kernel.target;
    }

    public static KeyHandler pointer() {
        return pointerHandler;
    }

    /** Drops the held key slot, so no key stays down across a pause. */
    public static void clearKeys() {
        getDisplay().clearSelection();
    }

    /** The licence: this build has no licence server, so the stand-in always answers "not licensed". */
    public static License getLicense() {
        return license;
    }

    /** The painter, made once for the design size (which sets its orientation). */
    public static Sprite2 getPainter() {
        // The painter is made on first use only, at startBounds' 360 by 610; later calls never
        // rebuild it.
        if (painter == null) {
            short[] size = startBounds();
            painter = new GraphicsPainter(new int[] { size[2], size[3] });
        }
        return painter;
    }

    /**
     * Paints the dirty part of the widget tree into the canvas painter, whose clip GameView has set
     * to the dirty rectangle: a pending background fill first, then the tree. The rectangle is
     * handed back (emptied) before the tree is drawn, so what is invalidated while drawing is
     * painted in the next frame.
     */
    public static void finishPaint() {
        Sprite2 target = canvas.renderer;
        // The root is locked before the frame begins and stays locked through the draw.
        getDisplay().locked = true;
        target.beginFrame();
        getDisplay().draw(target);
    }

    /** The dirty rectangle, which is also the area that a background fill covers. */
    public static short[] getClipRect() {
        return dirtyRect;
    }

    /** The bounds of the root at start: the 360 x 610 design area. */
    public static short[] startBounds() {
        return makeRect((short) 0, (short) 0, (short) 360, (short) 610);
    }


    public static int[] designSize(int[] levelData) {
        return copyOf(levelData);
    }

    /** Area values: the screen size, then the design size. */
    public static int[] buildAreaValues(int w, int h, int[] base) {
        // A design of {360, 610} with the same screen size gives {360, 610, 360, 610}.
        int[] values = new int[4];
        values[0] = w;
        values[1] = h;
        values[2] = base[0];
        values[3] = base[1];
        return values;
    }

    public static int[] decodeState(int[] values) {
        return values;
    }

    public static void setSecond(int v, int[] values) {
        values[1] = v;
    }

    public static Area createArea(int[] data) {
        if (data == null) {
            return null;
        }
        return new Area(data);
    }

    /** The canvas size that the root must take on resume. */
    public static CanvasSize getCanvasSize() {
        return canvasSize;
    }


    /** The top screen of a screen stack. */
    public static BaseScreen toScreen(LinkedChain screens) {
        return screens.tail;
    }

    /** The pending dialog of the game setup; none at start. */
    public static int[] initialDialog() {
        return null;
    }

    /** Whether a pending dialog can be closed: one is there. */
    public static boolean isReady(int[] dialog) {
        return dialog != null;
    }

    public static LinkedChain newScreenStack() {
        return new LinkedChain();
    }



    /** Saves the data when the MIDlet pauses (state: the kernel state, which the save does not need). */
    public static void save(byte state) {
        Game.getSaveStore().save();
    }

    /** Moves the focus marks from one view to another; the order delta tells the direction. */
    public static void transferLayout(Widget from, Widget to, int orderDelta) {
        // Nothing is redrawn when the focus stays on the same view.
        if (from != to) {
            from.invalidate();
            to.invalidate();
        }
    }

    /** Posts a command to the top screen (BaseScreen.onCommand) on the next logic step. */
    public static void sendCommand(int command) {
        Game.getGameEvents().post(command, false);
    }


    /** The game time (ms) of the kernel clock, which the animation slots run on. */
    public static int time() {
        return kernel.clock.total;
    }


    /** The kernel state (ActionRouter.currentState, ActionRouter.pushCommand). */
    public static int stateCode() {
        return kernel.state;
    }

    // Input: device key codes (MIDP game keys and soft keys), mapped to key slots by GameView.
    public static int keyCodeForAction1() {
        return -1;
    }

    public static int keyCodeForAction2() {
        return -2;
    }

    public static int keyCodeForAction3() {
        return -3;
    }

    public static int keyCodeForAction4() {
        return -4;
    }

    /** Right soft key. */
    public static int keyCodeForAction9() {
        return -7;
    }

    /** Back key. */
    public static int keyCodeForAction10() {
        return -11;
    }

    /** Send key. */
    public static int keyCodeForAction16() {
        return -10;
    }

    /** End key. */
    public static int keyCodeForAction15() {
        return -12;
    }

    /** Left soft key. */
    public static int keyCodeForAction7() {
        return -6;
    }

    /** Fire (select) key. */
    public static int keyCodeForAction13() {
        return -5;
    }

    /** Clear key. */
    public static int keyCodeForAction14() {
        return -8;
    }

    // Volume, camera and side keys, which the game ignores.
    public static int firstIgnoredKeyCode() {
        return -9;
    }

    public static int secondIgnoredKeyCode() {
        return -13;
    }

    public static int thirdIgnoredKeyCode() {
        return -14;
    }

    public static int fourthIgnoredKeyCode() {
        return -20;
    }

    public static int fifthIgnoredKeyCode() {
        return -21;
    }

    public static int sixthIgnoredKeyCode() {
        return -22;
    }

    /** Digits go to slots 17 to 26, star and pound to 11 and 12; other keys are not used. */
    public static int mapOtherKeyCode(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Canvas.KEY_NUM0 is '0' (48), so '0' maps to slot 17 and '9' to slot 26; digitValue
            // takes the 17 off again.
            return keyCode - 31;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 11;
        }
        return keyCode == Canvas.KEY_POUND ? 12 : 0;
    }

    /** Packs a pointer event: pointer id in bits 30-31, x in bits 15-29, y in bits 0-14. */
    public static int packPointer(short x, short y, byte pointerId) {
        // x and y keep their low 15 bits and the id its low 2 bits; larger values wrap. (x 5, y 7,
        // id 1) packs as 1 << 30 | 5 << 15 | 7.
        return (pointerId & 3) << 30 | (x & 0x7fff) << 15 | y & 0x7fff;
    }

    public static int unpackPointerId(int packed) {
        // The unsigned shift brings the id back as 0..3 even when bit 31 is set.
        return packed >>> 30;
    }

    public static short unpackX(int packed) {
        // Bits 15-29 are moved to the top and shifted back with sign, so any x from -16384 to
        // 16383 survives the round trip. -1 packs to 0x7fff and comes back as -1.
        return (short) (packed << 2 >> 17);
    }

    public static short unpackY(int packed) {
        // Bits 0-14 are sign-extended the same way, so y has the same range as x.
        return (short) (packed << 17 >> 17);
    }

    // Rendering.
    public static int[] copyOf(int[] values) {
        int[] copy = new int[values.length];
        System.arraycopy(values, 0, copy, 0, values.length);
        return copy;
    }

    public static short[] makeRect(short x, short y, short w, short h) {
        short[] rect = new short[4];
        rect[0] = x;
        rect[1] = y;
        rect[2] = w;
        rect[3] = h;
        return rect;
    }

    public static int firstValue(int[] values) {
        return values[0];
    }

    public static short rectHeight(short[] rect) {
        return rect[3];
    }

    /** A hook before the painter origin moves; this build has nothing to do there. */
    public static void beginUpdate() {
    }

    /** A hook before each painter primitive; this build has nothing to do there. */
    public static void beginPaint() {
    }

    /** The MIDP transform bits (16-18) of painter flags. */
    public static int getTransform(int flags) {
        // 0x70000 covers bits 16-18.
        return flags & 0x70000;
    }

    private static final int[] mirrorH = { 2, 3, 0, 1, 5, 4, 7, 6 };
    private static final int[] mirrorV = { 1, 0, 3, 2, 6, 7, 4, 5 };

    /**
     * The MIDP transform of painter flags, in bits 16-18: the transform bits with the mirror bits
     * (19 horizontal, 20 vertical) applied on top, on the screen.
     */
    public static int toTransform(int flags) {
        // t is the 3-bit transform. Each mirror table swaps its entries in pairs, so applying the
        // same mirror twice gives t back. The horizontal mirror is applied before the vertical
        // one.
        int t = flags >>> 16 & 7;
        if ((flags & 0x80000) != 0) {
            t = mirrorH[t];
        }
        if ((flags & 0x100000) != 0) {
            t = mirrorV[t];
        }
        return t << 16;
    }

    public static int unsignedShift(int value) {
        return value >>> 16;
    }

    // Text.
    public static TextBuffer toText(String s) {
        return new TextBuffer(toShorts(s), 1);
    }

    public static TextBuffer toText(Object value) {
        return (TextBuffer) value;
    }

    /** A JAD property as zero-terminated chars; "NULL" when it is not set. */
    public static short[] toChars(TextBuffer name) {
        String value = events.getAppProperty(ActionRouter.asString(name));
        // An unset property becomes the text "NULL", never a null array.
        return toShorts(value == null ? "NULL" : value);
    }

    /** The chars of a string with a 0 terminator. */
    public static short[] toShorts(String s) {
        int n = s.length();
        // The extra last char stays 0 and serves as the terminator.
        short[] chars = new short[n + 1];
        for (int i = 0; i < n; i++) {
            chars[i] = (short) s.charAt(i);
        }
        return chars;
    }

    public static void arrayCopy(short[] dst, short[] src, int dstPos, int srcPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /** Copies all of src to the start of dst. */
    public static void copyInto(short[] dst, short[] src) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** The chars start..end-1 of a text as a string. */
    public static String substring(TextBuffer text, int start, int end) {
        StringBuffer s = new StringBuffer(end - start);
        for (int i = start; i < end; i++) {
            s.append((char) text.getShort(i));
        }
        return s.toString();
    }

    /** The built-in version, which ActionRouter.versionText checks against the JAD's MIDlet-Version. */
    public static short[] versionString() {
        return toShorts("1.0.0");
    }

    /** The folder of the data files (ActionRouter.resolvePath): the device's private file folder. */
    public static TextBuffer dataRoot() {
        String dir = System.getProperty("fileconn.dir.private");
        // Without the property, the root is the empty text.
        return toText(dir == null ? "" : dir);
    }

    /** The URL language codes, in the order of languageNames. */
    public static TextBuffer[] languageCodes = { toText("de"), toText("en"), toText("es"), toText("fr"), toText("it") };

    /**
     * The placeholder char for value in a text: a private-use char whose low byte is the value
     * and whose bits 8-9 are the kind (0 plain, 2 formatted number).
     */
    public static short marker(int value, byte kind) {
        // Only the value's low byte is kept. Value 5 with kind 2 gives 0xe205, and value 261 also
        // ends in 0x05.
        return (short) (0xe000 | kind << 8 | value & 0xff);
    }

    /** A colour {red, green, blue}. */
    public static short[] triple(int r, int g, int b) {
        short[] rgb = new short[3];
        rgb[0] = (short) r;
        rgb[1] = (short) g;
        rgb[2] = (short) b;
        return rgb;
    }

    // Vectors (the timelines' listener lists).
    public static java.util.Vector newVector() {
        return new java.util.Vector();
    }

    public static int size(java.util.Vector v) {
        return v.size();
    }

    public static void setAt(Object o, int index, java.util.Vector v) {
        v.setElementAt(o, index);
    }

    public static void removeAt(int index, java.util.Vector v) {
        v.removeElementAt(index);
    }

    /** A count (vshort), then that many listeners as objects of the reader. */
    public static void readListeners(SaveReader reader, java.util.Vector v) {
        // The count is read as a short. A count of 0 adds nothing and leaves v as it was.
        int n = reader.readShort();
        for (int i = 0; i < n; i++) {
            v.addElement(reader.readObject((byte) 0, true, false));
        }
    }

    // Widgets and layouts: typed lookups in loaded layouts.

    public static ListMenu getListMenu(SaveReader reader, int index) {
        return ActionRouter.asList(reader.getValueAt(index));
    }

    public static ScrollableItemList getList(SaveReader reader, int index) {
        return (ScrollableItemList) reader.getValueAt(index);
    }

    public static Slider getSlider(SaveReader reader, int index) {
        return ActionRouter.asLabel(reader.getValueAt(index));
    }

    public static Widget getWidget(SaveReader reader, int index) {
        return ActionRouter.asWidget(reader.getValueAt(index));
    }

    public static ItemList getItemList(SaveReader reader, int index) {
        return ActionRouter.asIcon(reader.getValueAt(index));
    }

    public static Sprite toSprite(Object value) {
        return (Sprite) value;
    }

    /** A binding of a layout that animates the widget it is attached to. */
    public static Sprite3 getPopup(SaveReader reader, int index) {
        return (Sprite3) reader.getValueAt(index);
    }

    /** The menu group of the game scene. */
    public static GameMenu createGameMenu() {
        return new GameMenu();
    }

    private static final ButtonBinder binder = new ButtonBinder();

    public static ButtonBinder getBinder() {
        return binder;
    }

    /** The in-game answer buttons. */
    public static DialogBox[] newSlotArray(int count) {
        DialogBox[] slots = new DialogBox[count];
        for (int i = 0; i < count; i++) {
            slots[i] = new DialogBox();
        }
        return slots;
    }

    /** The actions that open the menu pages, in the order of their index. */
    public static final byte[] pageActions = { -18, -20, -25, -26, -33, -36, -37 };

    /** The index of the page that an action opens (also the picture of its main-menu tile), or -1. */
    public static int pageIndex(int action) {
        for (int i = 0; i < pageActions.length; i++) {
            if (pageActions[i] == action) {
                return i;
            }
        }
        // An action not in pageActions gives noIndex(), -1; action -18 gives 0.
        return noIndex();
    }

    /** No index: the code of a page that no action opens, or of no category. */
    public static int noIndex() {
        return -1;
    }

    /** 0 is the x axis and 1 the y axis, as scroll directions are stored. */
    public static int toAxis(int direction) {
        return direction;
    }

    public static short getViewSize(Sprite view, int axis) {
        return axis == 0 ? view.width : view.height;
    }

    /**
     * The extent of a sprite's children along an axis: first and end (exclusive) packed with
     * pack(first, end); (0, 0) when it has none.
     */
    public static int getRange(Sprite view, int axis) {
        int first = 0;
        int end = 0;
        for (Widget child = view.firstChild; child != null; child = child.nextSibling) {
            int from = axis == 0 ? child.x : child.y;
            int to = from + (axis == 0 ? child.width : child.height);
            // The first child sets both edges, and later children only widen them. Children at x
            // 10 width 50 and x 40 width 100 give first 10 and end 140.
            if (child == view.firstChild || from < first) {
                first = from;
            }
            if (child == view.firstChild || to > end) {
                end = to;
            }
        }
        // first goes in the high half and end in the low half, which is how ProgressBar reads
        // them.
        return pack((short) first, (short) end);
    }

    /** Moves the content of a sprite by delta along an axis (the scroll offset goes the other way). */
    public static void scrollBy(Sprite view, int axis, short delta) {
        if (axis == 0) {
            // The content moves opposite to the scroll: scrolling by 10 translates by -10.
            view.translate((short) -delta, (short) 0);
        } else {
            view.translate((short) 0, (short) -delta);
        }
    }

    /** Moves the children of view into bar, which scrolls them from then on. */
    public static void bindScrollBar(Sprite view, ProgressBar bar) {
        // bar itself is never moved, so it may be one of view's children. The loop relies on
        // setParent taking each child off view's list.
        while (view.firstChild != null && view.firstChild != bar) {
            view.firstChild.setParent(bar);
        }
    }

    /** Gives the children of bar back to view. */
    public static void unbindScrollBar(ProgressBar bar, Sprite view) {
        while (bar.firstChild != null) {
            bar.firstChild.setParent(view);
        }
    }

    /** The text of a scroll list's first item (a label), sized to its lines, with the scroll realigned. */
    public static void setText(ScrollableItemList list, TextBuffer text) {
        Slider label = ActionRouter.asLabel(list.getItem(0));
        label.setText(text);
        // The label is resized to its lines before the list realigns, so the scroll range covers
        // the whole text.
        label.setSize(label.width, label.textHeight());
        list.alignScroll();
    }

    /** Keeps the focus on an item after items were removed, and lays the list out again. */
    public static void layoutMenu(ListMenu list) {
        // A focus past the end moves to the last item, and an empty list gets index -1.
        if (list.focusIndex >= list.getCount()) {
            list.selectIndex(list.getCount() - 1);
        }
        list.layout();
    }

    /** The widget of an archive type code: 65..73 and 97. */
    public static Widget newWidget(byte type) {
        switch (type) {
        case 65:
            return new TextItem();
        case 66:
            return new ItemList();
        case 68:
            return new Sprite();
        case 69:
            return new ItemSlot();
        case 70:
            return new Slider();
        case 71:
            return new Container(0);
        case 72:
            return new ScrollableItemList();
        case 73:
            return new ListMenu();
        case 97:
            return new Selectable();
        }
        // Every other code, 67 among them, gives a plain Widget.
        return new Widget();
    }

    /** A copy of a button and of the widgets under it, not attached anywhere. */
    public static Selectable cloneItem(Selectable item) {
        return (Selectable) copyWidget(item);
    }

    private static Widget copyWidget(Widget source) {
        Widget copy;
        if (source instanceof Selectable) {
            Selectable item = (Selectable) source;
            Selectable button = new Selectable();
            button.itemVisible = item.itemVisible;
            button.type = item.type;
            button.tag = item.tag;
            button.autoRepeat = item.autoRepeat;
            copy = button;
        } else if (source instanceof Slider) {
            Slider label = (Slider) source;
            Slider text = new Slider();
            // The text and fonts are shared with the source by reference, not duplicated.
            text.plainFont = label.plainFont;
            text.highlightFont = label.highlightFont;
            text.highlighted = label.highlighted;
            text.align = label.align;
            text.wrapWidth = label.wrapWidth;
            text.font = label.font;
            text.text = label.text;
            copy = text;
        } else if (source instanceof ItemList) {
            ItemList icon = new ItemList();
            icon.fillX = ((ItemList) source).fillX;
            icon.fillY = ((ItemList) source).fillY;
            icon.setSource(((ItemList) source).source);
            // The source is set before the index is shown.
            icon.showIndex(((ItemList) source).index);
            copy = icon;
        } else if (source instanceof TextItem) {
            TextItem image = new TextItem();
            image.fillX = ((TextItem) source).fillX;
            image.fillY = ((TextItem) source).fillY;
            image.image = ((TextItem) source).image;
            copy = image;
        } else {
            copy = new Sprite();
        }
        if (source instanceof Sprite) {
            Sprite from = (Sprite) source;
            Sprite to = (Sprite) copy;
            to.clipChildren = from.clipChildren;
            to.alpha = from.alpha;
            for (Widget child = from.firstChild; child != null; child = child.nextSibling) {
                // Children are copied depth first and keep their order.
                copyWidget(child).setParent(to);
            }
        }
        copy.shown = source.shown;
        copy.focusable = source.focusable;
        // Bounds are set last, after the children are in place.
        copy.setBounds(source.x, source.y, source.width, source.height);
        return copy;
    }

    /** Detaches a copy that cloneItem made. */
    public static void releaseItem(Widget item) {
        item.setParent(null);
    }

    public static boolean sameTriple(short[] a, short[] b) {
        return a[0] == b[0] && a[1] == b[1] && a[2] == b[2];
    }

    /** A colour channel kept as a byte, read back unsigned (0..255). */
    public static short unsignedChannel(byte channel) {
        // For example, byte -1 reads back as 255.
        return (short) (channel & 0xff);
    }

    public static void writeThird(short value, short[] values) {
        values[2] = value;
    }

    /**
     * Keyframe tables of the property channels (ShortTable, MovableSprite's path): table[0] = n
     * values per key, then the keys, each 1 + n shorts: time, v0..v(n-1), times ascending.
     * applyValues writes the values at a time into values[0..n-1], linear between two keys and
     * held before the first and after the last.
     */
    public static void applyValues(int time, int[] values, short[] table) {
        int n = table[0];
        int stride = n + 1;
        // last is the index of the last key. A table of 5 shorts with n 1 holds keys 0 and 1, so
        // last is 1.
        int last = (table.length - 1) / stride - 1;
        int k = 0;
        // k ends on the last key whose time is at most time, or on key 0 when time comes before
        // every key.
        while (k < last && table[1 + (k + 1) * stride] <= time) {
            k++;
        }
        int a = 1 + k * stride;
        int span = k < last ? table[a + stride] - table[a] : 0;
        int t = time - table[a];
        for (int j = 0; j < n; j++) {
            int v = table[a + 1 + j];
            // Before the first key (t <= 0) and from the last key on (span 0), the key's values
            // are held. With keys (0, 10) and (100, 20), time 50 gives 10 + 10 * 50 / 100 = 15.
            if (span > 0 && t > 0) {
                // Integer division truncates toward zero, and the product of the difference and t
                // must fit in an int.
                v += (table[a + stride + 1 + j] - v) * t / span;
            }
            values[j] = v;
        }
    }

    /** Writes key number key of a keyframe table (format at applyValues): its time and values. */
    public static void writeKey(int key, int time, int[] coords, short[] table) {
        int n = table[0];
        int a = 1 + key * (n + 1);
        // Times and values are cut to shorts, so they must lie in -32768..32767.
        table[a] = (short) time;
        for (int j = 0; j < n; j++) {
            table[a + 1 + j] = (short) coords[j];
        }
    }

    /**
     * A row of type -16 reports its focus (-127) once more as -128 from itself: its list shows
     * the arrows as active and the screen hears which row has the focus (LevelSelectScreen).
     */
    public static void handleSpecialEvent(BaseScreen screen, Widget widget, int event, int value) {
        if (event == -127) {
            widget.sendEvent(widget, -128, value);
        }
    }

    /** A button's labels follow its highlight (-127): a highlighted button shows them in the highlight font. */
    public static void toggleItem(Selectable item, BaseScreen screen) {
        for (Widget w = item.firstChild; w != null; w = w.nextSibling) {
            if (w instanceof Slider) {
                ((Slider) w).setHighlighted(item.highlighted);
            }
        }
    }

    /** A button that starts with a text label. */
    public static boolean isLabelItem(Selectable item) {
        return item.firstChild instanceof Slider;
    }

    // Game model: board, rules, camera, fixed point.

    /** The match being played; the other mode's match is kept for its own menu. */
    public static BattleState lastMatch;
    public static BattleState[] matches = new BattleState[2];

    /** Turn-state flags and times shared by ActionRouter's states. */
    public static boolean hudDirty, menuShown, pathConfirmed, moveDone;
    public static int pathStage, turnPopupDuration, regroupIndex, menuOpenedAt, stateStartTime;

    /** Rule variant 0: only the headquarters award wedges; any other: every coloured square. */
    public static int currentMode;

    /**
     * Category of each of the 73 squares, 3 bits a square and 10 squares an int: 0..5 the
     * categories, 6 the hub (its category is chosen), 7 the roll-again squares. The six
     * headquarters at 31 + 7c hold category c; spokes and ring mix the colours.
     */
    public static int[] squareCategories = makeSquareCategories();

    /** Percent of par below which a challenge level earns grade 0..3 (see percentRank). */
    public static int[] rankThresholds = { 0, 100, 125, 150 };
    /** Classic end panel: accuracy needed for grades 0..4, highest first. */
    public static short[] accuracyThresholds = { 90, 75, 50, 25, 0 };
    /** Challenge end panel: percent of par above which grades 0..4 are given. */
    public static short[] ratioThresholds = { 0, 100, 125, 150, 200 };
    /** Tags of the three answer buttons: the key slots of the digits 1, 2 and 3 (translateKey: 6, 7 and 8), which pick answers 0, 1 and 2. */
    public static int[] slotTags = { 18, 19, 20 };

    /** The camera state every Walker shares. */
    public static short posX, posY, targetX, targetY, savedX, savedY, savedTargetX, savedTargetY;
    public static short boundLeft, boundTop, boundRight, boundBottom;
    public static int dampX, dampY;
    public static short[] cornerTable = new short[8];
    public static TextBuffer[] placeBuffer;
    public static GameRoot currentRoot;

    /** Fixed-point sine of 0..90 degrees in steps of one degree (16.16). */
    public static int[] sineTable = makeSineTable();

    private static int[] makeSquareCategories() {
        int[] t = new int[8];
        for (int s = 0; s < 73; s++) {
            int c;
            if (s == 0) {
                c = 6;
            } else if (s < 31) {
                // This is the spoke rule: square 7 gives (1 + 1 + 1) % 6 = 3.
                c = ((s - 1) / 5 + (s - 1) % 5 + 1) % 6;
            } else if (stateType((short) s) == 2) {
                c = 7;
            } else {
                // This is the ring rule: the headquarters at 31 + 7c work out to category c, so
                // square 38 gives 1.
                c = ((s - 31) / 7 + (s - 31) % 7) % 6;
            }
            // % and * bind tighter than <<, so square 13 goes into t[1] at bits 9-11. The 73
            // squares need 8 ints, and the highest shift, 27, leaves room for 3 bits.
            t[s / 10] |= c << s % 10 * 3;
        }
        return t;
    }

    private static int[] makeSineTable() {
        int[] t = new int[91];
        for (int i = 0; i <= 90; i++) {
            // sin 90 degrees gives 65536, which is 1.0 in 16.16.
            t[i] = (int) (Math.sin(Math.toRadians(i)) * 65536);
        }
        return t;
    }

    public static BattleState currentMatch() {
        return lastMatch;
    }

    /**
     * The match of the other mode (classic or challenge), built on first use from the profile's
     * setup.
     */
    public static BattleState otherModeMatch() {
        // 1 - kind swaps 0 and 1. The other match is built once and then kept in matches.
        int kind = 1 - lastMatch.kind;
        if (matches[kind] == null) {
            matches[kind] = newMatch(kind);
        }
        return matches[kind];
    }

    /**
     * Builds a match from the profile's setup and makes it the current one: kind 0 classic with
     * the players the setup marks active (type 3 = human), kind 1 the challenge level the setup's
     * bits hold, with its par, for one human player.
     */
    public static BattleState newMatch(int kind) {
        PlayerState setup = Game.getProfile().setup;
        BattleState match;
        if (kind != 1) {
            match = classicMatch();
            // Level 1 marks a human slot, 2 a CPU slot (AudioOptionsScreen); count = wedges to win.
            match.resetPlayers(setup.countLevels(3));
            match.setWedgesToWin(setup.count);
            int n = 0;
            for (int i = 0; i < ActionRouter.maxPlayers(); i++) {
                if (setup.getLevelAt(i) != 0) {
                    // Slots with level 0 are skipped, so the players fill places 0, 1, ... in slot
                    // order with no gaps.
                    match.setPlayer(new PlayerState(6, spread(match.getCount(), n), setup.getLimitAt(i), 2), n++);
                }
            }
        } else {
            int level = setup.bits;
            match = new BattleState(level, Game.getProfile().stats.getPar(level), 1);
            match.setMap(new MapData(6, 6, 3));
            match.resetPlayers(1);
            match.setPlayer(new PlayerState(6, 0, 3, 2), 0);
        }
        // The round begins only after every player is placed, and only then does the match become
        // current.
        match.beginRound();
        lastMatch = match;
        matches[kind] = match;
        return match;
    }

    private static BattleState classicMatch() {
        BattleState match = new BattleState(0);
        match.setMap(new MapData(currentMode, 1));
        return match;
    }

    /** The classic match saved in the game chunk (SaveStore), which the single-player page resumes. */
    public static void loadMatch(ByteStream2 in) {
        BattleState match = classicMatch();
        match.readFrom(in);
        lastMatch = match;
        matches[0] = match;
        // The setup keeps the players of the game it can resume (AudioOptionsScreen).
        PlayerState setup = getSetup();
        for (int i = 0; i < match.getCount(); i++) {
            PlayerState unit = match.getPlayer(i);
            setup.putLevel(i, unit.isHuman() ? 1 : 2, unit.getType());
        }
        setup.setReady(true);
    }

    public static BoardScreen getGameScreen() {
        return BoardScreen.current;
    }

    public static StateMachine newStateMachine() {
        BoardScreen.current = new BoardScreen();
        // BoardScreen.current is replaced before the state machine is made, so getGameScreen gives
        // the new screen from here on.
        return new StateMachine(lastMatch.isChallenge() ? 3 : 1);
    }

    /** The profile's question history, which also loads the question packs. */
    public static History getHistory() {
        return Game.getProfile().history;
    }

    /** The setup being edited: the profile's saved setup. */
    public static PlayerState getSetup() {
        return Game.getProfile().setup;
    }

    /**
     * Square encoding of the standard board: the hub is 0 (type 3); spoke d holds squares
     * 5d+1..5d+5 (type 0, param = distance from the hub, index = 7d, its headquarters' ring
     * position); the ring holds squares 31..72 (param 6, index = ring position 0..41), whose
     * headquarters at every 7th position are type 1 and roll-again squares type 2.
     */
    public static int stateType(short square) {
        if (square == 0) {
            return 3;
        }
        if (square < 31) {
            return 0;
        }
        // Ring squares repeat every 7: square 31 is a headquarters (r 0), 33 and 36 are roll-again
        // squares (r 2 and 5), and the rest are plain.
        int r = (square - 31) % 7;
        if (r == 0) {
            return 1;
        }
        return r == 2 || r == 5 ? 2 : 0;
    }

    public static int stateParam(short square) {
        if (square == 0) {
            return 0;
        }
        // Square 12 is on spoke 2 at distance (11 % 5) + 1 = 2.
        return square < 31 ? (square - 1) % 5 + 1 : 6;
    }

    public static int stateIndex(short square) {
        if (square == 0) {
            return 0;
        }
        // Square 12 gives 11 / 5 * 7 = 14, the ring position of its headquarters.
        return square < 31 ? (square - 1) / 5 * 7 : square - 31;
    }

    /** Steps a ring position by step, wrapping around the 42 ring squares. */
    public static int wrapStep(int index, int step) {
        return ActionRouter.wrap(index + step, 0, 41);
    }

    /**
     * Board x (in thousandths of a board unit) of ring position index at distance param: the ring
     * (param 6) lies at one unit, which the projection puts within the camera's bounds.
     */
    public static int boardX(int index, int param) {
        // Ring position 0 at param 6 gives x = 1000, and param 3 gives half that.
        return (int) (Math.cos(Math.PI * 2 * index / 42) * param * 1000 / 6);
    }

    /** Board y, as boardX. */
    public static int boardY(int index, int param) {
        return (int) (Math.sin(Math.PI * 2 * index / 42) * param * 1000 / 6);
    }

    /** Board units in thousandths to 16.16 fixed point. */
    public static int thousandthsToFixed(int v) {
        // The long product avoids int overflow for v above 32767; 1000 gives 65536 and 500 gives
        // 32768.
        return (int) ((long) v * 65536 / 1000);
    }

    public static int packBits(int high, int low) {
        // low is masked, so a negative low half does not fill the high half with ones.
        return high << 16 | low & 0xffff;
    }

    /** Neighbour classes of a data board square kind: 2 two exits, 1 one exit, 0 none. */
    public static int kindClass(int kind) {
        if (kind == 3) {
            return 2;
        }
        return kind == 0 ? 0 : 1;
    }

    /** The exit a class-1 square offers: the forward one. */
    public static boolean getFlagValue() {
        return true;
    }

    public static boolean defaultKnownFlag() {
        return true;
    }

    public static boolean defaultOpenFlag() {
        return false;
    }

    public static boolean isValidKind(int kind) {
        return kind >= 0 && kind <= 9;
    }

    /** The category of a square whose table value is 6: picked at random for that question. */
    public static int randomCategory() {
        return randomInt(0, 5);
    }

    /** Square kinds that show an event: pass, move on, finish, choice and half the answers. */
    public static boolean isEventField(int kind) {
        return kind == 3 || kind == 4 || kind == 6 || kind == 8 || kind == 9;
    }


    /** Shortcut squares cost less in the CPU's path search: the spokes. */
    public static boolean isShortcut(short square) {
        return ActionRouter.isSpokeField(square);
    }

    /**
     * A CPU player's goal: a headquarters of a category it still lacks, or the hub once it owns
     * every wedge.
     */
    public static boolean isGoal(short square, MapData map, PlayerState player) {
        if (player.hasAllWedges()) {
            return square == map.getGoal();
        }
        // Once every wedge is owned, only the map's goal square counts.
        return map.isWedgeSquare(square) && !player.hasWedge(map.getCategoryAt(square));
    }

    /** A CPU player (type 0, 1 or 2: weak to strong) answers right 40, 60 or 80 times in 100. */
    public static boolean cpuAnswersRight(PlayerState player) {
        // Type 0 needs a roll under 40 out of 0..99, and type 2 needs a roll under 80.
        return randomInt(0, 99) < 40 + 20 * player.getType();
    }

    /**
     * The mercy roll on a spoke or the hub once every wedge is owned: the steps to the hub.
     */
    public static int bonusFor(short square) {
        // On a spoke this is the distance to the hub; on the hub it is 0.
        return stateParam(square);
    }

    public static int lookupKind(short square) {
        return stateType(square);
    }

    /** Stacking slot i of count tokens on one square. */
    public static int spread(int count, int i) {
        return i;
    }

    /** Category display order. */
    public static int orderAt(int i) {
        return i;
    }

    public static TextBuffer[] newTextArray(int n) {
        TextBuffer[] t = new TextBuffer[n];
        for (int i = 0; i < n; i++) {
            t[i] = new TextBuffer(2);
        }
        return t;
    }

    public static TextBuffer[] newPlaceBuffer(int n) {
        return newTextArray(n);
    }

    public static Tile[] makeTileArray(int n) {
        Tile[] t = new Tile[n];
        for (int i = 0; i < n; i++) {
            t[i] = new Tile(2);
        }
        return t;
    }

    /**
     * Lists every path of exactly depth - 1 steps from from that never steps straight back
     * (to is the square came from), one per end square.
     */
    public static int findPaths(MapData map, short from, short previous, TextBuffer[] paths, int depth) {
        short[] stack = new short[depth + 1];
        int[] counters = new int[depth + 1];
        boolean[] extended = new boolean[depth + 1];
        stack[0] = previous;
        stack[1] = from;
        // stack[0] holds the square the token came from, so the first step can exclude it.
        // counters[1] is 0 when depth is 1 or less, so no step is taken.
        counters[1] = depth > 1 ? map.getLevel(from) : 0;
        return ActionRouter.collectPaths(map, depth, paths, stack, counters, extended);
    }

    public static void appendField(short square, TextBuffer path) {
        path.pushInt(square);
    }

    /** The square a path ends on. */
    public static short squareOf(TextBuffer path) {
        return squareAt(path.getCount() - 1, path);
    }

    public static short squareAt(int step, TextBuffer path) {
        return (short) path.getInt(step);
    }

    /** Cuts a path to its first n squares. */
    public static void truncatePath(int n, TextBuffer path) {
        path.resize(n);
    }

    /** Marks the end square of every path on the board. */
    public static void markPathEnds(TextBuffer[] paths, int count, short from, BitGrid grid) {
        grid.setAll(false);
        // The grid is cleared first and flushed once, after every end has been marked.
        for (int i = count - 1; i >= 0; i--) {
            grid.setCell(squareOf(paths[i]), true);
        }
        grid.flushChanges();
    }

    /** Path display time: 250 ms a step. */
    public static int stepDuration(int steps) {
        // For example, four steps take 1000 ms.
        return steps * 250;
    }

    /** Grade 0..3 of the last game at the current challenge level (see percentRank). */
    public static int challengeGrade() {
        BattleState match = currentMatch();
        return ActionRouter.findSegment(match.getPlayer(0).getCategoryStats().getTotalAttempts(), match.levelTable());
    }

    /** A grade good enough: a medal. */
    public static boolean earnsMedal(int grade, int worst) {
        // Lower grades are better, so a grade at or below worst earns the medal.
        return grade <= worst;
    }

    public static int randomInt(int low, int high) {
        return ActionRouter.randomRange((short) low, (short) high);
    }

    /** The three medal limits of a level: questions for gold, silver and bronze. */
    public static int medalLimit(int i, int par) {
        // Par 20 gives 20, 25 and 30 questions for i 0, 1 and 2.
        return par * rankThresholds[i + 1] / 100;
    }

    public static int slotIndex(int i) {
        return i;
    }

    /** Classic grade of an accuracy, 0 best. */
    public static int gradeOf(short accuracy) {
        // Only the first three thresholds are tried. Accuracy 90 gives 0, 60 gives 2, and anything
        // under 50 gives 3.
        for (int g = 0; g < 3; g++) {
            if (accuracy >= accuracyThresholds[g]) {
                return g;
            }
        }
        return 3;
    }

    public static int groupMap(int i) {
        return i;
    }

    /** Token look of a player type. */
    public static int toTileState(int type) {
        return type;
    }

    /** Jump height state of a token: high for a long jump. */
    public static int stateFor(int span) {
        return span > 0 ? 1 : 0;
    }

    // Packing.

    public static int pack(short high, short low) {
        // low is masked to 16 bits, so pack(1, -1) is 0x0001ffff.
        return high << 16 | low & 0xffff;
    }

    public static short lowShort(int packed) {
        return (short) packed;
    }

    /** Projection of x,y onto the line through p and n, packed. */
    public static int projectOnLine(int px, int py, int nx, int ny, int x, int y) {
        int dx = nx - px;
        int dy = ny - py;
        int len = dx * dx + dy * dy;
        // A zero-length line (p equal to n) gives p itself, to avoid dividing by 0.
        if (len == 0) {
            return pack((short) px, (short) py);
        }
        // t is a long and is multiplied before it is divided, so no precision is lost early. p (0,
        // 0), n (10, 0) and point (4, 7) give (4, 0).
        long t = (long) (x - px) * dx + (long) (y - py) * dy;
        return pack((short) (px + t * dx / len), (short) (py + t * dy / len));
    }

    // Fixed point (16.16) and numbers.

    public static void ensureFixedMode() {
    }

    public static int fixedValue(int v) {
        return v;
    }

    public static int normalize(int v) {
        return v;
    }

    public static int toFixed(int v) {
        return v;
    }

    public static int encode(int v) {
        return v;
    }

    public static int clamp(int v) {
        return v;
    }

    /** Integer to fixed point. */
    public static int shiftLeftBy(int v, int bits) {
        return v << bits;
    }

    public static int shiftLeft(int bits, int v) {
        return v << bits;
    }


    /** Fixed point to integer. */
    public static int fixedToInt(int bits, int v) {
        return v >> bits;
    }

    /** The part of b that a is not. */
    public static int mix(int a, int b) {
        return b - a;
    }

    public static boolean sameValue(int a, int b) {
        return a == b;
    }

    public static int epsilon() {
        return 16;
    }

    public static boolean fixedCompare(int limit, int v) {
        return v < limit;
    }

    public static boolean isNegativeFixed(int v) {
        return v < 0;
    }

    public static int fixedSub(int a, int b) {
        return a - b;
    }

    public static int fixedMulConst(int c, int v) {
        // The long product keeps the high bits: 2.0 (131072) times 1.5 (98304) gives 196608, which
        // is 3.0.
        return (int) ((long) c * v >> 16);
    }

    /** A right angle, pi / 2. */
    public static int rightAngle(int precision) {
        // This is pi / 2 in 16.16, rounded.
        return 102944;
    }

    /** Arc tangent of a fixed-point ratio. */
    public static int fixedAtan(int precision, int ratio) {
        // A ratio of 65536 (1.0) gives 51471, which is pi / 4 in 16.16 truncated.
        return (int) (Math.atan(ratio / 65536.0) * 65536);
    }

    /** Index into sineTable of a fixed-point angle in radians, folded into 0..90 degrees. */
    public static int sineIndex(int angle) {
        // 205887 is pi in 16.16, so the angle becomes whole degrees. 135 degrees folds to 45, 200
        // to 20 and 300 to 60.
        int deg = ActionRouter.wrap((int) ((long) angle * 180 / 205887), 0, 359);
        return deg <= 90 ? deg : deg <= 180 ? 180 - deg : deg <= 270 ? deg - 180 : 360 - deg;
    }

    public static boolean sinePositive(int angle) {
        // Angles below 180 degrees count as positive, including 0.
        return ActionRouter.wrap((int) ((long) angle * 180 / 205887), 0, 359) < 180;
    }

    public static int sqrtInt(int v) {
        int r = 0;
        // This counts up from 0, so it takes about sqrt(v) passes. v 10 gives 3, and any v below 1
        // gives 0.
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return r;
    }

    public static int toInt(byte b) {
        return b & 0xff;
    }

    public static int digitValue(int key) {
        // This is the inverse of mapOtherKeyCode's digits: slot 17 gives 0 and slot 26 gives 9.
        return key - 17;
    }


    /** The key code of the given id (ids 0..28), or null. */
    public static Slot findSlot(int id, Slot[] slots) {
        return slots[id];
    }

    /** Puts a key code at its id, where findSlot (StateMachine, leaveAnswerResult: id 20) finds it. */
    public static void registerSlot(Slot slot, Slot[] slots) {
        // A later slot with the same id replaces the earlier one.
        slots[slot.getPhase()] = slot;
    }

    /** The last index in low..high whose square is at most to down the board (see packRange). */
    public static short upperBound(MapData map, short to, short low, short high) {
        while (low <= high) {
            int mid = (low + high) / 2;
            // Groups must not decrease over low..high. When every group is above to, high ends at
            // low - 1.
            if (map.getGroup((short) mid) <= to) {
                low = (short) (mid + 1);
            } else {
                high = (short) (mid - 1);
            }
        }
        return high;
    }

    /** Token scale of a data board (16.16). */
    public static int tokenScale() {
        return 65536;
    }

    /**
     * Where a token is drawn moving from square from to square to: t (16.16) of the way, lifted
     * by lift (16.16 pixels).
     */
    public static int computeViewOffset(MapData map, short from, short to, int t, int lift) {
        BitGrid world = currentRoot.getWorld();
        int a = world.cellCenter(from);
        int b = world.cellCenter(to);
        // t is 16.16, so t 32768 is halfway: going from x 100 to x 200 gives 150.
        int x = ActionRouter.highShort(a) + (int) ((long) (ActionRouter.highShort(b) - ActionRouter.highShort(a)) * t >> 16);
        // The lift in whole pixels is taken off y, so a positive lift draws the token higher.
        int y = lowShort(a) + (int) ((long) (lowShort(b) - lowShort(a)) * t >> 16) - (lift >> 16);
        return pack((short) x, (short) y);
    }

    // Data boards (MapRenderer): a square's word 0 and word 2 are its x and y on the board image,
    // the tiles are 80 by 60 and drawn centred on that point.

    public static int tileTopLeft(int x, int y, int kind) {
        // This is the top left of an 80 by 60 tile centred on (x, y).
        return pack((short) (x - 40), (short) (y - 30));
    }

    public static int cellCenter(int x, int y, int kind) {
        return pack((short) x, (short) y);
    }

    /** Tile size of a square kind, packed w,h. */
    public static int tileSize(int kind) {
        return pack((short) 80, (short) 60);
    }

    public static int dimensionOf(short width, short height) {
        return ActionRouter.max(width, height);
    }

    /** The board y that a search by draw order starts from. */
    public static int rangeStart(short x, short y) {
        return y;
    }

    /** Board corners from the data header: words 4 and 6 the top left, 8 and 10 the bottom right. */
    public static int topLeftCorner(MapData map) {
        return pack((short) map.getLeft(), (short) map.getTop());
    }

    public static int topRightCorner(MapData map) {
        return pack((short) map.getRight(), (short) map.getTop());
    }

    public static int bottomLeftCorner(MapData map) {
        return pack((short) map.getLeft(), (short) map.getBottom());
    }

    public static int bottomRightCorner(MapData map) {
        return pack((short) map.getRight(), (short) map.getBottom());
    }

    /** Visible board area of the painter, widened by a tile. */
    public static int viewMinX(Sprite2 painter) {
        // The area is widened by a tile width (80) and height (60) on each side, so tiles centred
        // just off screen still count.
        return painter.getX() - 80;
    }

    public static int viewMaxX(Sprite2 painter) {
        return painter.getX() + painter.getWidth() + 80;
    }

    public static int viewMinY(Sprite2 painter) {
        return painter.getY() - 60;
    }

    public static int viewMaxY(Sprite2 painter) {
        return painter.getY() + painter.getHeight() + 60;
    }

    /** Tiles: 0 plain, 1..9 a category code 0..8, 10..18 the same on an event square, 19..27 lit. */
    public static int categoryTile(int code) {
        return code + 1;
    }

    public static int eventTile(int tile) {
        return tile + 9;
    }

    public static int mapSpecialIndex(int i) {
        return i;
    }

    public static int highlightTile(int tile) {
        // Tiles below 10 move to the lit range, so category tile 3 becomes 21. Event tiles stay as
        // they are.
        return tile < 10 ? tile + 18 : tile;
    }


    // Board geometry of the standard board in polar form: column = ring position, row = distance.

    public static int fieldColumn(short square) {
        return stateIndex(square);
    }

    public static int fieldRow(short square) {
        return stateParam(square);
    }

    /** Radius (16.16) of a distance from the hub, in board units. */
    public static int radius(int row) {
        // 49152 is 0.75, so row 6, the ring, lies at 4.5.
        return row * 49152;
    }

    /** Size of a square at a column and row: the ring's are larger than the spokes'. */
    public static int dimension(int column, int row) {
        // Ring squares are 1.5 (98304) and spoke squares are 1.0.
        return row == 6 ? 98304 : 65536;
    }

    /** Squared distance between two points. */
    public static int distanceSquared(short x, short y, short x2, short y2) {
        return (x2 - x) * (x2 - x) + (y2 - y) * (y2 - y);
    }

    /** A span from low to high, packed as start and length. */
    public static int range(int low, int high) {
        // The span is packed as start and length, so 10 to 40 gives pack(10, 30).
        return pack((short) low, (short) (high - low));
    }


    /** Distance (16.16) between two points given by angle and radius, each with a size margin. */
    public static int distance(int angle, int size, int angle2, int size2, int first, int second) {
        // The weighted margins are halved before they are subtracted, and any result below 0 gives
        // 0.
        int d = ActionRouter.abs(angle2 - angle) - (size * first + size2 * second >> 1);
        return d > 0 ? d : 0;
    }

    /** Sets the top index of an int stack (stack[12]; stack[11] is its active flag). */
    public static void setTop(int top, int[] stack) {
        stack[12] = top;
    }

    private static TextBuffer[] temps;

    /** n scratch texts, reused from call to call. */
    public static TextBuffer[] tempBuffers(int n) {
        // The array is shared: every call may return the same texts, so a caller must be done with
        // them before the next call. The array only grows when more texts are asked for.
        if (temps == null || temps.length < n) {
            // Texts (kind 1): newTextArray's buffers hold squares.
            temps = new TextBuffer[n];
            for (int i = 0; i < n; i++) {
                temps[i] = new TextBuffer(1);
            }
        }
        return temps;
    }

    /** The play direction of a sliding panel's timeline: forward to show it, backward to hide it. */
    public static int forwardDirection() {
        // 65536 is speed 1.0 in 16.16.
        return 65536;
    }

    public static int backwardDirection() {
        return -65536;
    }

    /** The cursor (speed, 16.16) a timeline runs at for a play direction. */
    public static int resolveMode(int mode) {
        return mode;
    }

    /**
     * The opponent list of the single-player setup (AudioOptionsScreen list 7) in player types:
     * entries 0..2 are the CPU players weak to strong (types 0..2), entry 3 no opponent (3, the
     * human type, which leaves the slot empty).
     */
    public static int mapOption(int option) {
        return option;
    }

    /**
     * A key slot (GameView2.resolveSlot) as the turn states read it: 0 left, 1 right, 2 up,
     * 3 down, 4 select, 5 back, 6..8 the digit keys 1..3 (the answers); 9 for any other.
     */
    public static int translateKey(int key) {
        if (key >= 18 && key <= 20) {
            // Slots 18 to 20 (keys 1 to 3) become 6 to 8; every other slot goes through
            // ActionRouter.mapKeyCode.
            return key - 12;
        }
        return ActionRouter.mapKeyCode(key);
    }

    /** A hook before the game scene takes an input event; this build has nothing to do there. */
    public static void syncInput() {
    }

    /** A hook marking a phase of the game scene (1 left, 3 results); this build has nothing to do there. */
    public static void setPhase(int phase) {
    }

    /** The name of challenge level level: "Level %d" of 221211, as in the level's opening message. */
    public static TextBuffer levelName(int level) {
        TextBuffer name = new TextBuffer(ActionRouter.textAt(openResource(221211), 96), 1);
        // Levels count from 0 but are shown from 1, so level 0 is named with 1.
        ActionRouter.replacePlaceholder(name, 0, new TextBuffer(level + 1, 1));
        return name;
    }

    // Resources, archives, streams, media.

    /** The archive /gamelib.N and its index; TileRenderer makes it. */
    public static LevelLoader loader;

    /** On: openStream loads at once; off: it queues the load for processQueue. */
    public static boolean loadAtOnce;

    /** TileRenderer's open slots, indexed by the low 13 bits of a resource key. */
    public static StreamSlot[] streamSlots;

    public static StreamSlot[] fontSlots;

    public static StreamSlot[] iconSlots;

    public static StreamSlot[] hudSlots;

    public static int staticValue;

    /** Collect garbage before and after each load. */
    public static boolean gcEnabled;

    /** Clips that may hold a prefetched player at once. */
    public static final int channelCount = 2;

    private static final java.util.Vector loads = new java.util.Vector();

    private static final SoundSystem sound = new SoundSystem();

    public static LevelLoader createLoader(TextBuffer name) {
        return new LevelLoader(name);
    }

    /**
     * Opens the slot of a resource key, with its dependencies, in the current language; the slot
     * is ready when its reader is done. Every open is undone by one releaseStream.
     */
    public static StreamSlot openStream(int key) {
        return Game.getTileRenderer().openSlot(key, GameProgress.getLanguage(), 0);
    }

    public static void releaseStream(StreamSlot slot) {
        Game.getTileRenderer().releaseSlot(slot);
    }

    /**
     * The reader of a resource whose values are read at once. Queued loads are finished first, so
     * that no dependency is half loaded; a resource that no slot holds yet is then opened (and
     * kept open) and loaded now.
     */
    public static SaveReader openResource(int key) {
        // This runs until the queue is empty, including any loads queued while it runs.
        while (!loads.isEmpty()) {
            ActionRouter.processQueue(loads);
        }
        // The slot is looked up by the key's low 13 bits.
        StreamSlot slot = streamSlots[ActionRouter.lowBits(key)];
        if (slot == null || !slot.hasStream()) {
            // The load is forced to happen now, and then the caller's setting is put back.
            boolean wasAtOnce = TileRenderer.setFlagSwitch(true);
            slot = openStream(key);
            TileRenderer.setFlagSwitch(wasAtOnce);
        }
        return slot.stream;
    }

    /** Lets go of a resource that openResource opened and kept, if it is open. */
    public static void closeResource(int key) {
        StreamSlot slot = streamSlots[ActionRouter.lowBits(key)];
        if (slot != null && slot.hasStream()) {
            releaseStream(slot);
        }
    }

    /** The resource key of the current screen. */
    public static int resourceId() {
        return Game.getCurrentScreen().layoutKey;
    }

    /** Bit 31 marks a key whose entry depends on the language. */
    public static boolean hasVariant(int key) {
        // A key with bit 31 set is negative, like the font key below.
        return key < 0;
    }

    /** The resource of the in-game hud, which ResourceCache keeps open. */
    public static int getHudCode() {
        return 180246;
    }

    /** The queue of readers waiting to load, oldest first. */
    public static java.util.Vector queue() {
        return loads;
    }

    public static boolean isEmpty(java.util.Vector queue) {
        return queue.isEmpty();
    }

    public static SaveReader removeFirst(int index, java.util.Vector queue) {
        SaveReader reader = (SaveReader) queue.elementAt(index);
        queue.removeElementAt(index);
        return reader;
    }

    public static void cancelLoad(SaveReader reader, java.util.Vector queue) {
        queue.removeElement(reader);
    }

    /**
     * Builds the object stored under a type code and reads its payload from the reader. The codes
     * and payloads are the archive's object format; an unknown code reads nothing and gives null.
     */
    public static Object readEntry(SaveReader reader, byte type) {
        switch (type) {
        case 1:
            // Type 1 is an int32.
            return new Integer(reader.readIntValue());
        case 2: {
            TextBuffer text = new TextBuffer(1);
            text.load(reader);
            return text;
        }
        case 3:
            return readBytes(reader);
        case 21:
        case 22: {
            // Types 21 and 22 give image kinds 1 and 2.
            ImageAsset image = new ImageAsset(type - 20);
            image.load(reader);
            return image;
        }
        case 33:
            return new ChunkReader().readFrom(reader);
        case 52:
        case 89:
            return reader.readShorts(reader.readShort());
        case 111:
            return new IntPair().read(reader);
        case 112:
            return new KerningTable().parse(reader);
        case 113:
        case 114:
        case 115: {
            MediaPlayer media = new MediaPlayer(type == 113 ? 0 : type == 114 ? 3 : 1);
            media.load(reader);
            return media;
        }
        case 37: {
            Animation frames = new Animation(type);
            frames.load(reader);
            return frames;
        }
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
        case 72:
        case 73:
        case 97: {
            Widget widget = newWidget(type);
            widget.load(reader);
            return widget;
        }
        case 74: {
            ObjectList2 timeline = new ObjectList2();
            timeline.loadFrom(reader);
            return timeline;
        }
        case 75: {
            ShortTable channel = new ShortTable();
            channel.load(reader);
            return channel;
        }
        }
        return null;
    }

    /** An int32 count, then that many raw bytes. */
    public static byte[] readBytes(SaveReader reader) {
        // The count is read first, as an int32.
        return reader.readBytes(reader.readIntValue());
    }

    /** Sound data is stored as it is played. */
    public static byte[] decodeBytes(byte[] data) {
        return data;
    }

    /** Called before every primitive read of a SaveReader; reading needs nothing done there. */
    public static void beginRead() {
    }

    public static ChunkReader toChunkReader(Object value) {
        return (ChunkReader) value;
    }

    public static ImageSource toImageSource(Object value) {
        return (ImageSource) value;
    }

    public static Effect toEffect(Object value) {
        return (Effect) value;
    }

    public static IntPair toIntPair(Object value) {
        return (IntPair) value;
    }

    public static MediaPlayer toSound(Object value) {
        return (MediaPlayer) value;
    }

    public static TextItem toPicture(Object value) {
        return (TextItem) value;
    }

    /** Glyph records of 8 shorts each. */
    public static int recordCount(short[] records) {
        // A length that is not a multiple of 8 drops the partial record, so 17 shorts give 2.
        return records.length >> 3;
    }

    /** Regular (value 0) and bold (value 1) font of the language's font resource 16. */
    public static MediaPlayer getFont() {
        return ActionRouter.fontAt(openResource(-2146893808), 0);
    }

    public static MediaPlayer getBoldFont() {
        return ActionRouter.fontAt(openResource(-2146893808), 1);
    }

    /**
     * The icon of question category i (6: none): value 60 + i of resource key 180246, where
     * GameScreen also takes its answer slots' icons.
     */
    public static Animation getImage(int category) {
        // Category 6 gives value 66.
        return ActionRouter.loadFrames(getHudCode(), 60 + category);
    }

    public static SoundSystem getSoundSystem() {
        return sound;
    }

    public static int maxMidiSounds() {
        return 1;
    }

    /** The counts of WAV (maxWavSounds) and AMR (maxAmrSounds) clips at which findChannel reuses one of theirs. */
    public static int maxWavSounds() {
        return 0;
    }

    public static int maxAmrSounds() {
        return 0;
    }

    public static ImageAsset readImage(SaveReader reader, int index) {
        return (ImageAsset) reader.getValueAt(index);
    }

    /*
     * Stand-ins for the packs of the "more games" catalogue, which come from an outside service
     * this build cannot reach: no pack is found (every name gives key 0, the archive's empty
     * entry 0), no locale is known, and nothing is loaded.
     */
    public static int findResource(String name) {
        return 0;
    }

    public static void loadHeader(SaveReader reader) {
    }

    public static int findLocaleIndex(short localeId) {
        return -1;
    }

    public static void selectLocale(int index) {
    }

    public static void openPack(int countryId) {
    }

    public static void closePack(int countryId) {
    }

    /** The texts, links and image names of the more-games catalogue, by id (MoreGamesCatalog). */
    public static java.util.Vector packTexts = new java.util.Vector();

    public static TextBuffer loadText(int id) {
        // A negative id gives null. Any other id must index a String in packTexts.
        return id < 0 ? null : toText((String) packTexts.elementAt(id));
    }

    public static TextBuffer loadString(int id) {
        return loadText(id);
    }

    /** An image of the jar, named by a catalogue text. */
    public static ImageAsset loadImage(int id) {
        return id < 0 ? null : new ImageAsset(loadText(id), 0);
    }

    /** Durations are given in milliseconds and time runs at normal speed. */
    public static int getTimeScale() {
        return 1;
    }

    /** Called after each vibration starts; nothing else has to follow it. */
    public static void onVibrate() {
    }

    /** 0..255 to MMAPI's 0..100. */
    public static int toVolumeLevel(short volume) {
        // 255 gives 100 and 128 gives 50, because the division truncates.
        return volume * 100 / 255;
    }

    /** The kinds of TextBuffer by parent kind (-1: none): 1 text and 2 list of ints stand alone. */
    public static byte[] parents = {-1, -1, -1};
}
