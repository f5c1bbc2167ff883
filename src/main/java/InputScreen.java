/**
 * Supplies empty tick handling and a key handler that never consumes keys.
 */
public class InputScreen
{
    public void onTick(int time, int delta) {
    }
    
    public boolean handleKey(Widget source, int event, int value) {
        return false;
    }

}
