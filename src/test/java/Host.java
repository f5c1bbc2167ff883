import java.io.InputStream;
import java.lang.reflect.Field;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * What the tests run the code on: the parts of TextResources.install without the Game (which opens
 * the data archive), the parts of the game setup that saving uses, and MicroEmulator's in-memory
 * record store, which works in-process once an emulator is registered.
 */
final class Host {

    /** Kernel, pointer handler, runtime state and screen area as install builds them, and a root. */
    static GameView2 start() {
        set("kernel", new Kernel());
        KeyHandler pointer = new KeyHandler();
        // Enabled so that pointer events are handled.
        pointer.enable();
        set("pointerHandler", pointer);
        TextResources.state = new RuntimeState();
        TextResources.context().settings = TextResources.defaultConfig();
        // The screen area is 360 x 610, the size the tests' taps and bounds assume.
        ActionRouter.loadArea(TextResources.buildAreaValues(360, 610, new int[] { 360, 610 }));
        GameView2 root = new GameView2();
        // Whatever the steps above set, the root starts with dirty false and clip entry 2 at 0.
        TextResources.getClipRect()[2] = 0;
        TextResources.dirty = false;
        return root;
    }

    /** The setup members that GameSetup.initialize builds for saving, over an empty record store. */
    static GameSetup saving() {
        emptyRecordStore();
        return setup();
    }

    static void emptyRecordStore() {
        // A new empty store on each call; setup() alone keeps the store already registered.
        final RecordStoreManager records = new MemoryRecordStoreManager();
        // Only the record store getter matters; the other members return null or do nothing.
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return records;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String key) {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return null;
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                // Grants every permission, so record store access is never refused.
                return 1;
            }

            public boolean platformRequest(String url) {
                // No URL is ever opened; reports false to the caller.
                return false;
            }
        });
    }

    /** A new start's setup over the same record store. */
    static GameSetup setup() {
        // Settings are reset for each new start, as a fresh launch would have them.
        TextResources.context().settings = TextResources.defaultConfig();
        GameSetup setup = new GameSetup();
        TextResources.gameSetup = setup;
        setup.languages = new ValueTable();
        setup.soundPlayer = new SoundPlayer();
        setup.progress = new GameProgress();
        setup.profile = new PlayerState(0);
        setup.saveStore = new SaveStore(3);
        return setup;
    }

    /** MicroEmulator's desktop device, whose display makes the MIDP images. */
    static void images() {
        J2SEDevice device = new J2SEDevice();
        device.init(new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return new J2SEInputMethod();
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return new J2SEFontManager();
            }

            public InputStream getResourceAsStream(String name) {
                return null;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        // MIDP image creation goes through the device set here.
        DeviceFactory.setDevice(device);
    }

    /**
     * Writes a private static field of TextResources by reflection.
     */
    private static void set(String field, Object value) {
        try {
            Field f = TextResources.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            // Wraps the checked reflection errors, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
