import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The start through the MIDlet's own code: MicroEmulator's headless mode opens a suite jar of the
 * built classes and data archive (as the start command opens target/boardquiz.jar), and the device
 * keys take it from the first screen to the main menu and into one of its pages. The emulator
 * loads the game in a class loader of its own, so the game's state is read by reflection.
 */
public class StartTest {

    static final int DOWN = -2, LEFT_SOFT = -6;
    static ClassLoader game;

    @Test
    public void startShowsTheLanguageScreenThenTheMainMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--resizableDevice", "360", "610", suiteJar().getPath() });
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();

        // First start, no saved options, Force-Locale "menu": the language screen.
        Object top = shown("LevelSelectScreen");
        assertEquals(8, get(top, "screenId"));
        assertEquals(Arrays.asList("Deutsch", "English", "Español", "Français", "Italiano"), labels(top));
        assertTrue("the title is drawn in the font", brightPixels() > 100);

        key(DOWN);
        key(LEFT_SOFT);
        top = shown("ConfirmScreen");
        assertEquals((short) 11, game.loadClass("GameProgress").getMethod("getStage").invoke(null));
        // More games is left out: no More Games mode is set.
        assertEquals(Arrays.asList("Single player", "Pass and play", "Challenge", "Options", "Statistics", "Help"),
                labels(top));
        Object list = get(top, "list");
        assertEquals(0, get(list, "focusIndex"));
        key(DOWN);
        assertEquals(1, get(list, "focusIndex"));
        assertTrue("the menu is drawn", brightPixels() > 100);

        // Pass and play opens its page.
        key(LEFT_SOFT);
        shown("ItemLayoutPanel");
    }

    /** Starts the MIDlet on a fresh profile and takes it through the language screen to the main menu. */
    static void startToMainMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--resizableDevice", "360", "610", suiteJar().getPath() });
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        shown("LevelSelectScreen");
        key(DOWN);
        key(LEFT_SOFT);
        shown("ConfirmScreen");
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

    /** Calls a method without arguments. */
    static Object call(Object o, String method) throws Exception {
        return o.getClass().getMethod(method).invoke(o);
    }

    /** The classes and resources of target/classes (the data archive among them) as a MIDlet suite. */
    static File suiteJar() throws Exception {
        File classes = new File("target/classes");
        File jar = File.createTempFile("boardquiz-", ".jar");
        jar.deleteOnExit();
        Manifest manifest;
        try (FileInputStream in = new FileInputStream(new File(classes, "META-INF/MANIFEST.MF"))) {
            manifest = new Manifest(in);
        }
        manifest.getMainAttributes().putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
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
        return waitFor(screen, 6);
    }

    /** Waits for the top screen to be of the class and in the lifecycle state (6: shown). */
    static Object waitFor(String screen, int flags) throws Exception {
        Object top = null;
        for (int i = 0; i < 200; i++) {
            Object setup = game.loadClass("TextResources").getField("gameSetup").get(null);
            top = setup == null ? null : get(get(setup, "imageLoader"), "tail");
            if (top != null && top.getClass().getName().equals(screen) && (Integer) get(top, "flags") >= flags) {
                return top;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + screen + " on top, but " + top);
    }

    /** The texts of the labels of a page's list entries. */
    static List<String> labels(Object screen) throws Exception {
        Object list = get(screen, "list");
        List<String> out = new ArrayList<>();
        int n = (Integer) list.getClass().getMethod("getCount").invoke(list);
        for (int i = 0; i < n; i++) {
            Object item = list.getClass().getMethod("getItem2", int.class).invoke(list, i);
            for (Object w = get(item, "firstChild"); w != null; w = get(w, "nextSibling")) {
                if (w.getClass().getName().equals("Slider")) {
                    StringBuilder b = new StringBuilder();
                    for (short c : (short[]) get(get(w, "text"), "chars")) {
                        if (c == 0) {
                            break;
                        }
                        b.append((char) c);
                    }
                    out.add(b.toString());
                }
            }
        }
        return out;
    }

    /** Light pixels in the band of the screen's title (y 40..80), where only its text is light. */
    static int brightPixels() {
        Image image = Image.createImage(360, 610);
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
        int[] rgb = new int[360 * 40];
        image.getRGB(rgb, 0, 360, 0, 40, 360, 40);
        int n = 0;
        for (int p : rgb) {
            if ((p >> 16 & 255) > 200 && (p >> 8 & 255) > 200 && (p & 255) > 200) {
                n++;
            }
        }
        return n;
    }

    static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(100);
        display.keyReleased(code);
        Thread.sleep(1000);
    }

    static Object get(Object o, String field) throws Exception {
        return o.getClass().getField(field).get(o);
    }
}
