import javax.microedition.midlet.MIDlet;

/**
 * The application context behind TextResources.context(): the MIDlet, the frame count of the logic
 * step and the installed configuration.
 */
public final class AppContext {
    public MIDlet app;
    /**
     * frame counts logic steps; settings is the installed AppConfig.
     */
    public int frame;
    public AppConfig settings;
}
