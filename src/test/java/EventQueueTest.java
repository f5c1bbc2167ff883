/*
 * Drives the MIDlet's event queue directly: setUp builds a root widget and session with Host, then
 * tests post events, drain them with processQueue and read queueSize and eventQueue. They cover
 * pointer delivery to the widget under the point, how a key code is packed, how many events of
 * each kind fit in the eight slots, and how pausing clears and locks the queue.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The MIDlet's event queue: eight packed events, drained in order by the loop. */
public class EventQueueTest {

    private trivialpursuitume midlet;
    private GameView2 root;

    /** A widget on the root that notes the pointer events it gets. */
    static final class Target extends Widget {
        final StringBuffer seen = new StringBuffer();

        /**
         * Returns true so the event counts as handled; each one is noted as its code, '@' and its
         * value.
         */
        public boolean handleEvent(Widget source, int event, int value) {
            seen.append(event).append('@').append(value).append(' ');
            return true;
        }
    }

    @Before
    public void setUp() {
        root = Host.start();
        Host.saving();
        TextResources.session = new GameSession();
        TextResources.session.clock = root;
        midlet = new trivialpursuitume();
        // as run() does once the loop is going
        midlet.starting = false;
    }

    @Test
    public void pointerEventsReachTheWidgetUnderThePointInOrder() {
        Target target = new Target();
        target.setBounds((short) 40, (short) 50, (short) 20, (short) 20);
        target.setParent(root);
        // Kinds 9, 10 and 11 reach the widget as -116, -115 and -117 with the point packed by
        // packPointer; all three points lie inside its 40..60 by 50..70 bounds.
        midlet.post((short) 9, (short) 45, (short) 55);
        midlet.post((short) 10, (short) 47, (short) 56);
        midlet.post((short) 11, (short) 46, (short) 57);
        midlet.processQueue();

        assertEquals(0, midlet.queueSize);
        int press = TextResources.packPointer((short) 45, (short) 55, (byte) 0);
        int drag = TextResources.packPointer((short) 47, (short) 56, (byte) 0);
        int release = TextResources.packPointer((short) 46, (short) 57, (byte) 0);
        assertEquals("-116@" + press + " -115@" + drag + " -117@" + release + " ", target.seen.toString());
    }

    @Test
    public void aKeyCodeIsSplitIntoTheTwoMiddleWords() {
        midlet.post((short) 1, -6);
        // The kind fills the top 16 bits and the int key code the next 32, so -6 shows as 0xffff
        // then 0xfffa, with the low word 0.
        assertEquals(1L << 48 | 0xffffL << 32 | 0xfffaL << 16, midlet.eventQueue[0]);
    }

    @Test
    public void pressesKeepRoomForOtherEventsAndResumesForEveryOther() {
        for (int k = 0; k < 7; k++) {
            midlet.post((short) 1, k);
        }
        // Only five of seven key presses are kept, and a pointer press (9) is refused after them
        // too, leaving slots for other kinds.
        assertEquals(5, midlet.queueSize);
        midlet.post((short) 9, (short) 0, (short) 0);
        assertEquals(5, midlet.queueSize);
        midlet.post((short) 2, 0);
        midlet.post((short) 11, (short) 0, (short) 0);
        assertEquals(6, midlet.queueSize);
        midlet.post((short) 6);
        midlet.post((short) 6);
        midlet.post((short) 6);
        // Of the three kind-6 events only two fit before the queue reaches its eight slots.
        assertEquals(8, midlet.queueSize);
    }

    @Test
    public void aPauseDropsWhatIsQueuedAndOnlyAResumeGetsInUntilItRuns() {
        midlet.post((short) 1, 5);
        midlet.post((short) 2, 5);
        midlet.pauseGame();
        // Pausing drops both queued keys and leaves only the kind-5 event; later posts are refused
        // until it runs, and once paused even a pointer press is.
        assertEquals(1, midlet.queueSize);
        assertEquals(5L, midlet.eventQueue[0] >>> 48);
        midlet.post((short) 1, 5);
        midlet.post((short) 7);
        assertEquals(1, midlet.queueSize);
        midlet.processQueue();
        assertTrue(midlet.paused);
        midlet.post((short) 9, (short) 1, (short) 1);
        assertEquals(0, midlet.queueSize);

        midlet.startGame();
        assertEquals(1, midlet.queueSize);
        assertEquals(6L, midlet.eventQueue[0] >>> 48);
    }

    @Test
    public void aPauseRunsThePauseHookOfTheClock() {
        final StringBuffer hooks = new StringBuffer();
        TextResources.session.clock = new GameView2() {
            public void onPause() {
                hooks.append("pause ");
            }

            public void onResume() {
                hooks.append("resume ");
            }
        };
        // Only the pause hook runs; processing the pause does not call onResume.
        midlet.pauseGame();
        midlet.processQueue();
        assertEquals("pause ", hooks.toString());
    }
}
