/*
 * Runs the game as a MIDlet. The first startApp creates the game objects and starts a loop thread.
 * Input and lifecycle events reach that thread through post, which packs each event into one long
 * in an eight-slot queue guarded by the queue array. Each pass of the run loop sleeps, drains the
 * queue through processQueue under TextResources.lock, and then either waits while paused or
 * advances the canvas to elapsedTime, renders and ticks. pauseApp marks pauseStart and posts event
 * 5, and a later startApp posts event 6; elapsedTime does not advance while a pause is marked.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class trivialpursuitume 
    extends MIDlet 
    implements Runnable
{
    public trivialpursuitume()
    {
        super();
        // Eight slots; post caps how many of them each event type may fill.
        eventQueue = new long[8];
        rootURL = "";
        // run forces drawing on while the current time is within 2000 ms of this access time.
        accessTime = TextResources.currentTime();
        starting = true;
        TextResources.events = this;
        TextResources.runner = this;
    }

    public final boolean openUrl(String s) throws ConnectionNotFoundException
    {
        return platformRequest(s);
    }

    public void startApp()
    {
        startGame();
    }

    public void pauseApp()
    {
        pauseGame();
    }

    /**
     * The destroyed flag limits this path to one services shutdown. shutdown() sets the same flag,
     * so a later destroyApp does nothing.
     */
    public void destroyApp(boolean unconditional)
    {
        if(!destroyed)
        {
            destroyed = true;
            TextResources.services.shutdown();
        }
    }

    public void run()
    {
        // The canvas is created on the loop thread, and the display is sized to the canvas's
        // screen.
        TextResources.canvas = new GameView();
        TextResources.drawEnabled = false;
        Display.getDisplay(this).setCurrent(TextResources.canvas);
        TextResources.getDisplay().resize(TextResources.canvas.getScreenWidth(), TextResources.canvas.getScreenHeight());
        // While starting is true, pauseGame posts no pause event.
        starting = false;
        do
        {
            if(destroyed)
                break;
            long now = TextResources.currentTime();
            try
            {
                // Sleeps first on every pass; an interrupted sleep is ignored and the loop
                // continues.
                Thread.sleep(ActionRouter.baseDelay());
            }
            catch(Exception e) { }
            processQueue();
            if(paused)
            {
                // While paused, each pass only drains events and sleeps. When a resume is pending
                // and the canvas is shown, it calls startGame, which posts event 6.
                if(resumePending && TextResources.canvas.isShown())
                {
                    resumePending = false;
                    startGame();
                }
                try
                {
                    Thread.sleep(TextResources.pausedDelay());
                }
                catch(Exception e) { }
            } else
            {
                synchronized(TextResources.lock)
                {
                    // Runs under the same lock as processQueue, so queued events are never applied
                    // in the middle of an update.
                    TextResources.canvas.advanceTo(elapsedTime());
                }
                if(destroyed)
                    break;
                // now was taken before the sleep, so the 2000 ms window is measured from the start
                // of the pass.
                if(now - accessTime < 2000L)
                {
                    TextResources.drawEnabled = true;
                    TextResources.getDisplay().invalidate();
                }
                if(TextResources.drawEnabled && TextResources.dirty)
                    TextResources.canvas.renderFrame();
                synchronized(TextResources.lock)
                {
                    TextResources.tick(TextResources.context().frame);
                }
            }
        } while(true);
    }

    public final void processQueue()
    {
        // Nesting order is TextResources.lock outside and eventQueue inside. post takes only
        // eventQueue, so posting threads never wait for a game update to finish; setting
        // abortQueue ends the drain early, and the flag is cleared afterwards.
        synchronized(TextResources.lock)
        {
            while(queueSize > 0 && !abortQueue)
            {
                short type;
                int packed;
                short word1;
                short word2;
                synchronized(eventQueue)
                {
                    // A pause may have emptied the queue since the loop's check.
                    if(queueSize == 0)
                        break;
                    long queue[] = eventQueue;
                    // packed is bits 16 to 47, i.e. the first and second shorts joined. post(type,
                    // 0x00050007) therefore yields packed 0x00050007, word1 5 and word2 7.
                    type = (short)(queue[0] >>> 48);
                    packed = (int)((queue[0] & 0xffffffff0000L) >>> 16);
                    word1 = (short)((queue[0] & 0xffff00000000L) >>> 32);
                    word2 = (short)((queue[0] & 0xffff0000L) >>> 16);
                    if(queueSize > 1)
                    {
                        // All seven moves run whatever the queue size, so the oldest event always
                        // leaves slot 0.
                        for(int i = 0; i < 7; i++)
                            queue[i] = queue[i + 1];

                    }
                    queueSize--;
                }
                switch(type)
                {
                case 1:
                    TextResources.canvas.pressAction(packed);
                    break;

                case 2:
                    TextResources.canvas.releaseAction(packed);
                    break;

                case 3:
                    GameView.pressSlot(packed);
                    break;

                case 4:
                    GameView.releaseSlot(packed);
                    break;

                case 5:
                    // Completes a pause that post started: pausing becomes paused and both clock
                    // calls stop timing.
                    pausing = false;
                    paused = true;
                    TextResources.session.clock.stopTimer();
                    TextResources.session.clock.pauseTimer();
                    break;

                case 6:
                    accessTime = TextResources.currentTime();
                    if(paused)
                    {
                        TextResources.session.clock.startTimer();
                        TextResources.session.clock.resumeTimer();
                        // Restores the sound-enabled state recorded in saveState when the pause
                        // was posted.
                        TextResources.getSoundSystem().setEnabled(savedSoundEnabled);
                        try
                        {
                            Thread.sleep(1L);
                        }
                        catch(InterruptedException e) { }
                        paused = false;
                        resumed = true;
                    }
                    break;
                case 7:
                    TextResources.drawEnabled = true;
                    TextResources.getDisplay().invalidate();
                    break;

                case 8:
                    TextResources.reinitAll();
                    break;

                // Events 9 to 11 carry pointer coordinates, and event 12 a new display size, in
                // word1 and word2.
                case 9:
                    TextResources.pointer().press(word1, word2);
                    break;

                case 10:
                    TextResources.pointer().drag(word1, word2);
                    break;

                case 11:
                    TextResources.pointer().release(word1, word2);
                    break;

                case 12:
                    TextResources.getDisplay().resize(word1, word2);
                    break;
                }
            }
            abortQueue = false;
        }
    }

    public final void post(short type)
    {
        post(type, (short)0, (short)0, (short)0);
    }

    public final void post(short type, int value)
    {
        // The int is split into its high 16 bits as the first argument and its low 16 bits as the
        // second.
        post(type, (short)(value >>> 16), (short)(value & 0xffff), (short)0);
    }

    public final void post(short type, short first, short second)
    {
        post(type, first, second, (short)0);
    }

    public final void post(short type, short first, short second, short third)
    {
        // Once a pause has begun, every event except resume (6) is dropped.
        if((pausing || paused) && type != 6)
            return;
        switch(type)
        {
        case 5:
            // Posting a pause saves state and empties the queue at once, discarding pending events
            // before the pause itself is queued.
            pausing = true;
            saveState();
            synchronized(eventQueue)
            {
                queueSize = 0;
            }
            break;

        case 6:
            TextResources.clearKeys();
            break;
        }
        boolean hasRoom;
        synchronized(eventQueue)
        {
            switch(type)
            {
            // Event types 1 and 9 are queued only while fewer than 5 events wait, and other types
            // below 6, so the last slots stay open for pause and resume. An event that finds no
            // room is dropped silently.
            case 1:
            case 9:
                hasRoom = queueSize < 5;
                break;

            case 5:
            case 6:
                hasRoom = queueSize < 8;
                break;

            default:
                hasRoom = queueSize < 6;
                break;
            }
            if(hasRoom)
            {
                // Each event packs its type and three 16-bit arguments into one long.
                eventQueue[queueSize++] = ((long)type << 48 | ((long)first << 32 & 0xffff00000000L) | ((long)second << 16 & 0xffff0000L) | (long)third & 65535L);
            }
        }
    }

    public final void saveState()
    {
        // The recorded flag is put back when event 6 resumes the game.
        savedSoundEnabled = TextResources.getSoundSystem().isEnabled();
        if(TextResources.getSoundSystem().active)
            TextResources.getSoundSystem().suspend();
        else
            TextResources.getSoundSystem().setEnabled(true);
        TextResources.save(ActionRouter.currentState());
    }

    public final void resumeClock()
    {
        // Moving startTime forward by the paused span keeps elapsedTime continuous. With startTime
        // 1000, a pause at 5000 and a resume at 8000, startTime becomes 4000 and elapsedTime reads
        // 4000, as it did at the pause.
        if(pauseStart != -1L)
        {
            // Paused time is added to startTime so elapsedTime does not advance during a pause.
            startTime += TextResources.currentTime() - pauseStart;
            pauseStart = -1L;
        }
    }

    public final void beginPause()
    {
        markPause(TextResources.currentTime());
    }

    public final void markPause(long millis)
    {
        // Only the first mark counts, so repeated pauses before a resume keep the earliest start.
        if(pauseStart == -1L)
            pauseStart = millis;
    }

    public final int elapsedTime()
    {
        if(pauseStart == -1L)
        {
            // The value is cut to int milliseconds; while a pause is marked, it stays fixed at the
            // pause time.
            return (int)(TextResources.currentTime() - startTime);
        } else
        {
            return (int)(pauseStart - startTime);
        }
    }

    public final void startGame()
    {
        resumeClock();
        if(thread == null && starting)
        {
            thread = new Thread(this);
            // initGame runs before the thread starts, so the session, configuration and services
            // exist when run begins.
            initGame();
            thread.start();
            return;
        }
        if(pausing || paused)
            post((short)6);
    }

    public final void pauseGame()
    {
        // The pause is marked even during startup, so the next startGame's resumeClock makes up
        // for it.
        beginPause();
        if(!pausing && !paused && !starting && !destroyed)
            post((short)5);
    }

    public final void shutdown()
    {
        destroyed = true;
        TextResources.services.shutdown();
        TextResources.getSoundSystem().release();
        System.gc();
        // When openUrlOnExit is set, rootURL is opened after resources are released; any failure
        // is ignored and the MIDlet still reports itself destroyed.
        if(openUrlOnExit)
            try
            {
                openUrl(rootURL);
            }
            catch(Exception e) { }
        notifyDestroyed();
    }

    public final void initGame()
    {
        TextResources.session = new GameSession();
        // The session must exist before the context records the app, and the configuration is
        // installed before services are created.
        TextResources.context().app = this;
        TextResources.install(TextResources.buildConfig(TextResources.defaultConfig(), ActionRouter.getLocale(), TextResources.flags()));
        TextResources.services = TextResources.createServices();
    }

    /**
     * Set at construction, so elapsedTime counts from when the MIDlet object was made.
     */
    public long startTime = TextResources.currentTime();
    public long eventQueue[];
    public Thread thread;
    public boolean resumed;
    public String rootURL;
    /**
     * This flag and destroyed and pausing are read by the loop thread and written from lifecycle
     * callbacks, hence volatile.
     */
    public volatile boolean paused;
    public boolean abortQueue;
    public int queueSize;
    public boolean openUrlOnExit;
    public long accessTime;
    public boolean resumePending;
    public long pauseStart = -1L;
    public volatile boolean destroyed;
    public boolean starting;
    public boolean savedSoundEnabled;
    public volatile boolean pausing;

}
