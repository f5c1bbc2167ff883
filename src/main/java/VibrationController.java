/*
 * Vibrates the device for the given time divided by the time scale, only while enabled; turning
 * vibration off first sends a zero-length vibration to stop any running one.
 */
import javax.microedition.lcdui.Display;

public final class VibrationController {

    public final void vibrate(int ms)
    {
        int duration = ms / TextResources.getTimeScale();
        if(enabled)
        {
            Display.getDisplay(TextResources.context().app).vibrate(duration);
            TextResources.onVibrate();
        }
    }

    public final void cancelVibration()
    {
        vibrate(0);
    }

    public final void setEnabled(boolean status)
    {
        // An unchanged status does nothing.
        if(enabled != status)
        {
            if(!status)
                cancelVibration();
            enabled = status;
        }
    }

    public boolean enabled;
}
