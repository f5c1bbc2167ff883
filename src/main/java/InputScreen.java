/**
 * Base handler that accepts every key query and consumes nothing; subclasses override to claim
 * events.
 */
public class InputScreen
{
    public void onResize(int width, int height) {
    }
    
    /**
     * Returning false means the key was not handled, so callers fall through to their own
     * handling.
     */
    public boolean handleKey(Widget tag, int event, int state) {
        return false;
    }

}
