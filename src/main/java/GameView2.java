/**
 * Root view that sends slot input to the focused widget, tracks app time and keeps the stored
 * canvas area in step with the screen size. selectSlot presses and releases slots, which are
 * mapped through slotMap, as -120 and -121 events to currentView, and updateElapsed sends -119
 * repeats while a slot is held. The timer methods flip running and paused and keep the timings
 * pair. resize rewrites the stored area and calls onLeave. The constructor registers this view
 * with the kernel as owner and target and stamps the start time.
 */
public class GameView2 extends Sprite
{
    /**
     * 0 means no slot is held; it holds the raw slot, not the mapped one.
     */
    public int selectedSlot;
    public ChainNode chain;
    public boolean allowSwitch;
    /**
     * Delta accumulated since the last repeat; 0x7fffffff marks a press that has not yet had a
     * frame.
     */
    public int elapsed;
    public byte state;
    public Widget currentView;
    public boolean active;
    public boolean paused;
    public short[] slotMap;
    public boolean ready;
    public boolean running;
    public ObjectList2 objects;
    /**
     * Index 0 is the start time, pushed forward by each pause; index 1 is the time the current
     * pause began, or 0 when not paused.
     */
    public long timings[];

    public final boolean matchesSize(int width, int height)
    {
        int[] area = TextResources.decodeState(ActionRouter.areaData());
        if (TextResources.firstValue(area) == width && ActionRouter.secondOf(area) == height)
        {
            return true;
        }
        return false;
    }

    public final void attachView(Widget view)
    {
        Widget target = view.getActiveItem();
        Widget previous = currentView;
        currentView = target;
        TextResources.transferLayout(previous, target, target.getDepth() - previous.getDepth());
    }

    public final void stopTimer()
    {
        if (running)
        {
            running = false;
            // Stopping also releases any held slot and cancels pending widget presses.
            refreshTimer();
            clearState();
        }
    }

    public final void startTimer()
    {
        if (!running)
        {
            running = true;
            refreshTimer();
            ActionRouter.clock().start();
        }
    }

    public final void pauseTimer()
    {
        if (!paused)
        {
            paused = true;
            timings[1] = TextResources.currentTime();
            onPause();
        }
    }

    public final void resumeTimer()
    {
        if (paused)
        {
            paused = false;
            // The pause length is added to the start time so that paused time is not counted; a
            // pause at 1000 resumed at 1300 moves timings[0] forward by 300.
            timings[0] += TextResources.currentTime() - timings[1];
            timings[1] = 0L;
            int width = TextResources.getCanvasSize().getWidth();
            int height = TextResources.getCanvasSize().getHeight();
            // The screen may have changed size while paused; the area is rebuilt only when it
            // differs from the stored one.
            if (!matchesSize(width, height))
            {
                resize(width, height);
            }
        }
    }

    public final void updateElapsed(int now, int delta)
    {
        int slot = selectedSlot;
        int time = elapsed;
        if (slot != 0)
        {
            // The first frame after a press starts at -350. A repeat fires once the total passes
            // 150 and then resets to 0, so with a delta of 50 the first repeat comes on the 11th
            // frame and later ones every 4th frame.
            if (time == 0x7fffffff)
            {
                time = -350;
            }
            else
            {
                time += delta;
                if (time > 150)
                {
                    sendKeyRepeat(resolveSlot(slot));
                    time = 0;
                }
            }
        }
        elapsed = time;
        objects.onEvent(now, delta);
    }

    public final Widget hitTest(short x, short y)
    {
        return super.hitTest(x, y);
    }

    public final void resize(int width, int height, boolean notify)
    {
        // The new area values come from the requested size and the design size in the settings;
        // the stored width and height are then overwritten.
        int[] areaValues = TextResources.buildAreaValues(width, height, TextResources.designSize(TextResources.context().settings.designSize));
        int[] fieldState = TextResources.decodeState(ActionRouter.areaData());
        ActionRouter.setFirst(width, fieldState);
        TextResources.setSecond(height, fieldState);
        ActionRouter.loadArea(areaValues);
        setSize((short)width, (short)height);
        TextResources.getCanvasSize().commit();
        // With notify false, or while paused, onLeave is not called.
        if (notify && !paused)
        {
            onLeave();
        }
    }

    public final void sendKeyPress(int slot)
    {
        currentView.sendEvent(currentView, -120, slot);
    }

    public final void sendKeyRelease(int slot)
    {
        currentView.sendEvent(currentView, -121, slot);
    }

    public final void sendKeyRepeat(int slot)
    {
        currentView.sendEvent(currentView, -119, slot);
    }

    public final void resize(int width, int height)
    {
        resize(width, height, true);
    }

    public static boolean isValidSave(TextBuffer text)
    {
        // Both an empty text and the literal NULL count as no save.
        if (text.size() > 0 && !text.isEqualTo(TextResources.toText("NULL")))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    public void onLeave()
    {
    }

    /**
     * Slots 11 and 12 zoom in and out on press only, and 0 means none. Pressing while another slot
     * is held releases it first; without switching the new slot is then pressed.
     */
    public final void selectSlot(int slot, boolean release)
    {
        switch (slot)
        {
        default:
            // The mapped slot goes into the events, while selectedSlot keeps the raw slot so that
            // a later release can match it.
            int resolved = resolveSlot(slot);
            int current = selectedSlot;
            Widget previous = currentView;
            if (release)
            {
                // Releasing a slot that is not held releases the held one when switching is
                // allowed, and otherwise does nothing.
                if (current == slot)
                {
                    selectedSlot = 0;
                    sendKeyRelease(resolved);
                }
                else if (allowSwitch)
                {
                    selectSlot(current, true);
                }
            }
            else if (current != 0)
            {
                // The nested release sets selectedSlot to 0, so the next nested call takes the
                // press branch and the recursion ends there.
                selectSlot(current, true);
                if (!allowSwitch)
                {
                    selectSlot(slot, false);
                }
            }
            else
            {
                selectedSlot = slot;
                // Tells updateElapsed to start the initial repeat delay on its next frame.
                elapsed = 0x7fffffff;
                sendKeyPress(resolved);
                // The immediate repeat is sent only if handling the press left the same widget in
                // charge.
                if (currentView == previous)
                {
                    sendKeyRepeat(resolved);
                }
            }
            return;

        case 11:
            if (!release)
            {
                ActionRouter.zoomIn();
            }
            return;

        case 12:
            if (!release)
            {
                ActionRouter.zoomOut();
            }
            return;

        case 0:
            return;
        }
    }

    public final void releaseSelectedSlot()
    {
        selectSlot(selectedSlot, true);
    }

    public final void clearState()
    {
        releaseSelectedSlot();
        Widget.cancelPresses();
    }

    public final void setSlot(int slot, int mapped)
    {
        // The held slot is dropped without a release event, so it is never released under the new
        // mapping.
        clearSelection();
        // A 0 entry leaves the slot unmapped; the array covers slots 0 to 32.
        slotMap[slot] = (short)mapped;
    }

    public final void clearSelection()
    {
        selectedSlot = 0;
    }

    public final int resolveSlot(int slot)
    {
        // With slotMap[5] set to 7, slot 5 resolves to 7; an entry of 0 returns the slot
        // unchanged.
        if (slotMap[slot] != 0)
        {
            slot = slotMap[slot];
        }
        return slot;
    }

    public GameView2()
    {
        slotMap = new short[33];
        running = true;
        ready = true;
        selectedSlot = 0;
        allowSwitch = true;
        state = 0;
        objects = new ObjectList2();
        // The kernel gets this view as both owner and target before the bounds and area are set.
        TextResources.kernel().owner = this;
        currentView = this;
        short start[] = TextResources.startBounds();
        setBounds(ActionRouter.firstShort(start), ActionRouter.secondShort(start), ActionRouter.thirdShort(start), TextResources.rectHeight(start));
        TextResources.kernel().target = this;
        ActionRouter.refreshArea();
        timings = new long[2];
        timings[0] = TextResources.currentTime();
        timings[1] = 0L;
    }

    /** The widget that holds the focus of the ChainNode focus chain, and how the chain moves it. */
    public Widget focusedWidget;
    public byte focusMode;
    /** Set while a frame is painted (TextResources.finishPaint); Sprite2.beginFrame clears it. */
    public boolean locked;

    /** The root timeline runs only while the app timer runs. */
    public final void refreshTimer()
    {
        objects.stopped = !running;
    }

    /** The painter has taken the dirty rectangle: it is emptied for the next frame. */
    public final void release(Sprite2 painter)
    {
        short[] rect = TextResources.getClipRect();
        rect[2] = 0;
        rect[3] = 0;
    }
}
