/**
 * An event queue (Game.getGameEvents() posts the game events, Game.getInputEvents() sets the input
 * mode, Game.getSoftKeyEvents() the soft keys): ids posted during a logic step go to the top screen as
 * commands (BaseScreen.onCommand) when TextResources.tick flushes the queue.
 */
public final class EventDispatcher {
    public int[] queue;
    public int count;
    /** Time before which queued events are held (hold), or 0. */
    public long heldUntil;
    /** 1 while events are delivered, 0 while they are held (exchangeSetting). */
    public int setting = 1;
    public int mode;

    /** capacity: how many events can wait in the queue. */
    public EventDispatcher(int capacity) {
        queue = new int[capacity];
    }

    /** Queues an event, or delivers it at once when now is set. */
    public final void post(int id, boolean now) {
        // While delivery is off, an event meant for now is queued, not dropped.
        if (now && setting != 0) {
            deliver(id);
        } else if (count < queue.length) {
            queue[count++] = id;
        }
    }

    /** Holds the queued events for the given time (ms). */
    public final void hold(int delay) {
        // The hold runs from now and replaces any earlier hold; the two are not added.
        heldUntil = TextResources.currentTime() + delay;
    }

    public final void setSoftkeysVisible(boolean visible) {
        BaseScreen screen = Game.getCurrentScreen();
        if (screen != null && screen.transportStreamStyle != null) {
            screen.setAllVisible(visible);
        }
    }

    /** 1 for screens that take keys only, 2 for screens that also take the pointer. */
    public final void setInputMode(int mode) {
        this.mode = mode;
        if (mode == 1) {
            // Mode 1 turns the pointer off; any other mode turns it on.
            TextResources.pointer().disable();
        } else {
            TextResources.pointer().enable();
        }
    }

    public final int getMode() {
        return mode;
    }

    /** Sets whether events are delivered and returns the previous setting. */
    public final int exchangeSetting(int value) {
        int old = setting;
        setting = value;
        return old;
    }

    /** Delivers the queued events unless they are held. */
    public final void flush() {
        // Held events stay in the queue; they are not lost.
        if (setting == 0 || TextResources.currentTime() < heldUntil) {
            return;
        }
        heldUntil = 0;
        int n = count;
        // count is cleared before delivery, so events queued by a handler wait for the next flush.
        count = 0;
        for (int i = 0; i < n; i++) {
            deliver(queue[i]);
        }
    }

    private static void deliver(int id) {
        BaseScreen screen = Game.getCurrentScreen();
        // Only a shown screen (state 6) gets the command; otherwise the event is lost.
        if (screen != null && screen.state == 6) {
            screen.onCommand(id, 0);
        }
    }

    /** Cancels the hold. */
    public final void cancelHold() {
        heldUntil = 0;
    }

    public final void clear() {
        count = 0;
    }

    public final void release() {
        cancelHold();
        clear();
    }
}
