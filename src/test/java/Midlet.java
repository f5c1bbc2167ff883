import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet through its own start: MicroEmulator's headless mode opens a suite jar of the
 * built classes and data archive (as the start command opens target/boardquiz.jar), and the tests
 * press the device keys. The emulator loads the game in a class loader of its own, so the game's
 * state is read by reflection. The emulator's record store is in memory and lives as long as the
 * test JVM.
 */
class Midlet {

    /**
     * Device key codes as the emulator's display takes them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static ClassLoader game;

    /** Starts the MIDlet, or ends the running one and starts it again; fresh: with no saved data. */
    static void start(boolean fresh) throws Exception {
        // The first call boots the emulator; later calls reuse it and only restart the MIDlet.
        if (game == null) {
            // Set before any AWT class loads, or it has no effect.
            System.setProperty("java.awt.headless", "true");
            // A 360 by 610 screen, the size that lightPixels and PainterTest draw on.
            Headless.main(new String[] { "--resizableDevice", "360", "610", suiteJar().getPath() });
        } else {
            // Paused before it is destroyed, as the MIDP lifecycle runs on a device.
            MIDletBridge.getMIDletAccess().pauseApp();
            MIDletBridge.getMIDletAccess().destroyApp(true);
            if (fresh) {
                // Only a fresh start drops the stores; otherwise saved options and games carry
                // over.
                MIDletBridge.getRecordStoreManager().deleteStores();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // No time limit: if the MIDlet never gets a display this waits forever.
        while (MIDletBridge.getMIDletAccess().getDisplayAccess() == null) {
            Thread.sleep(100);
        }
        // Each start loads the game anew, so classes taken from an earlier loader are stale.
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** A fresh start, the first language (English after one step down) and the main menu. */
    static Object mainMenu() throws Exception {
        start(true);
        shown("LevelSelectScreen");
        key(DOWN);
        key(LEFT_SOFT);
        return shown("ConfirmScreen");
    }

    /** On a setup page: goes down to its start entry, starts the game and gives its match. */
    static Object startGame(int downs) throws Exception {
        for (int i = 0; i < downs; i++) {
            key(DOWN);
        }
        key(LEFT_SOFT);
        shown("GameScene");
        return match();
    }

    /** The match in play (ActionRouter.match()). */
    static Object match() throws Exception {
        return game.loadClass("ActionRouter").getMethod("match").invoke(null);
    }

    /** The title of the results panel that the end of a game opens (BoardScreen.results). */
    static String resultsTitle() throws Exception {
        Object results = get(game.loadClass("TextResources").getMethod("getGameScreen").invoke(null), "results");
        // At most 50 waits of 100 ms; after five seconds the title is read even if not shown.
        for (int i = 0; i < 50 && !(Boolean) get(results, "shown"); i++) {
            Thread.sleep(100);
        }
        return text(get(results, "title"));
    }

    /** Calls a method without arguments. */
    static Object call(Object o, String method) throws Exception {
        return o.getClass().getMethod(method).invoke(o);
    }

    /** Opens entry i of the main menu with the left soft key. */
    static Object open(int i, String screen) throws Exception {
        // Counts steps from entry 0, so the focus must stand on the first entry.
        for (int k = 0; k < i; k++) {
            key(DOWN);
        }
        key(LEFT_SOFT);
        return shown(screen);
    }

    /** The classes and resources of target/classes (the data archive among them) as a MIDlet suite. */
    private static File suiteJar() throws Exception {
        File classes = new File("target/classes");
        File jar = File.createTempFile("boardquiz-", ".jar");
        // Removed only when the test JVM exits.
        jar.deleteOnExit();
        Manifest manifest;
        try (FileInputStream in = new FileInputStream(new File(classes, "META-INF/MANIFEST.MF"))) {
            manifest = new Manifest(in);
        }
        // A version already in the built manifest is kept.
        manifest.getMainAttributes().putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            // Only files at the top of target/classes are packed; META-INF and other folders are
            // skipped, and the manifest goes in by the stream.
            for (File f : classes.listFiles()) {
                if (f.isFile()) {
                    out.putNextEntry(new JarEntry(f.getName()));
                    out.write(java.nio.file.Files.readAllBytes(f.toPath()));
                }
            }
        }
        return jar;
    }

    static Object shown(String screen) throws Exception {
        // 6 is the shown state.
        return waitFor(screen, 6);
    }

    /** Waits for the top screen to be of the class and in the lifecycle state (6: shown). */
    static Object waitFor(String screen, int flags) throws Exception {
        Object top = null;
        // Up to 200 tries of 100 ms, twenty seconds in all.
        for (int i = 0; i < 200; i++) {
            top = top();
            // A state at or past the given one also counts.
            if (top != null && top.getClass().getName().equals(screen) && (Integer) get(top, "state") >= flags) {
                return top;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + screen + " on top, but " + top);
    }

    static Object top() throws Exception {
        Object setup = game.loadClass("TextResources").getField("gameSetup").get(null);
        // The tail of the screen chain is the top screen; before the game's setup exists there is
        // none.
        return setup == null ? null : get(get(setup, "screens"), "tail");
    }

    /** The texts of the labels of a page's list entries. */
    static List<String> labels(Object screen) throws Exception {
        Object list = get(screen, "list");
        List<String> out = new ArrayList<>();
        int n = (Integer) list.getClass().getMethod("getCount").invoke(list);
        for (int i = 0; i < n; i++) {
            Object item = list.getClass().getMethod("getSelectable", int.class).invoke(list, i);
            // Only Slider children count as labels, so an entry can give several texts or none.
            for (Object w = get(item, "firstChild"); w != null; w = get(w, "nextSibling")) {
                if (w.getClass().getName().equals("Slider")) {
                    out.add(text(w));
                }
            }
        }
        return out;
    }

    /** The text of a label (Slider). */
    static String text(Object label) throws Exception {
        StringBuilder b = new StringBuilder();
        for (short c : (short[]) get(get(label, "text"), "chars")) {
            // A 0 ends the text; without one the whole array is read.
            if (c == 0) {
                break;
            }
            b.append((char) c);
        }
        return b.toString();
    }

    /** Value i of the top screen's layout entry. */
    static Object value(Object screen, int i) throws Exception {
        Object reader = get(screen, "transportStreamStyle");
        return reader.getClass().getMethod("getValueAt", int.class).invoke(reader, i);
    }

    /** Light pixels in the band of the screen's title (y 40..80), where only its text is light. */
    static int brightPixels() throws Exception {
        // a page flagged shown may not be painted yet on a busy machine: five seconds are given
        for (int i = 0; i < 50 && lightPixels(0, 40, 360, 40) <= 100; i++) {
            Thread.sleep(100);
        }
        // Read again even if the five seconds ran out, so a test sees the real count.
        return lightPixels(0, 40, 360, 40);
    }

    /** Light pixels in a part of the screen as the game has drawn it. */
    static int lightPixels(int x, int y, int w, int h) throws Exception {
        Image image = Image.createImage(360, 610);
        // the game draws its frame holding the paint lock: a frame half drawn is not read
        synchronized (game.loadClass("TextResources").getField("paintLock").get(null)) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
        }
        int[] rgb = new int[w * h];
        // The scan length w matches the buffer's row width.
        image.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int p : rgb) {
            // Light means all three channels above 200.
            if ((p >> 16 & 255) > 200 && (p >> 8 & 255) > 200 && (p & 255) > 200) {
                n++;
            }
        }
        return n;
    }

    static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        // Held 100 ms, then one second for the game to react before the next key.
        Thread.sleep(100);
        display.keyReleased(code);
        Thread.sleep(1000);
    }

    /** Digit keys (device codes 48 to 57), faster than the code entry's 3 s time-out. */
    static void type(String digits) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (char c : digits.toCharArray()) {
            // A char is passed as its code, so '0' is device code 48.
            display.keyPressed(c);
            Thread.sleep(100);
            display.keyReleased(c);
            // About 300 ms per digit in all.
            Thread.sleep(200);
        }
    }

    /** A tap at screen point (x, y). */
    static void tap(int x, int y) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        Thread.sleep(100);
        display.pointerReleased(x, y);
        Thread.sleep(1000);
    }

    static Object get(Object o, String field) throws Exception {
        // Only public fields, inherited ones among them, are found.
        return o.getClass().getField(field).get(o);
    }
}
