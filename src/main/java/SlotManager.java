/**
 * Manages 24 entries of TextResources.slots; each entry pairs a cell with a length that acts as
 * the upper bound for its total.
 */
public final class SlotManager extends Sprite3 {

    /**
     * Clears the shared backend and every slot, so creating a second manager wipes the state of
     * the first.
     */
    public SlotManager() {
        TextResources.backend = null;
        setAbsolute(false);
        for (int i = 0; i < TextResources.slots.length; i++) {
            TextResources.slots[i] = null;
        }
    }

    public final void loadSlotRange(SaveReader reader, int start, int offset, int count) {
        reader.position = offset;
        // Fills slots start through start+count-1 inclusive; count 0 writes nothing.
        int end = (start + count) - 1;
        for (int i = start; i <= end; i++) {
            // Each slot reads its cell and length in turn from the reader, so the order must match
            // the saved layout.
            TextResources.slots[i] = createSlot(reader);
        }
    }

    public final void loadSlot(SaveReader reader, int slot, int offset) {
        loadSlotRange(reader, slot, offset, 1);
    }

    public final void clearRange(int start, int count) {
        for (int i = start; i < start + count; i++) {
            clearIfPresent(i);
        }
    }
    private void clearIfPresent(int slot) {
        if (TextResources.slots[slot] != null) {
            freeSlot(slot);
        }
    }

    public static void setBackend(GameEventListener backend) {
        TextResources.backend = backend;
    }

    public static void setSlotLength(int slot, int length) {
        // Throws if the slot is empty; callers must load it first.
        TextResources.slots[slot].length = length;
    }

    public final void stopSlot(int slot) {
        stopCell(TextResources.slots[slot].owner);
    }
    public final void refreshSlot(int slotId) {
        stopSlot(slotId);
        resetSlot(slotId);
    }
    public final void applySlot(int slotId) {
        Slot2 slot = TextResources.slots[slotId];
        ObjectList2 cell = slot.owner;
        int slotValue = slot.length;
        int total = 0;
        // Blocked cells get a total of 0 rather than the slot length.
        if (ActionRouter.isNonNegative(cell.getRate())) {
            total = slotValue;
        }
        cell.total = total;
        cell.onEvent(total, 0);
        stopSlot(slotId);
    }
    public final boolean isSlotDone(int slotId) {
        return checkSlotDone(slotId);
    }
    public final void prepareSlot(int slotId) {
        Slot2 slot = TextResources.slots[slotId];
        ObjectList2 cell = slot.owner;
        int slotValue = ActionRouter.isNonNegative(cell.getRate()) ? slot.length : 0;
        cell.total = slotValue;
        cell.onEvent(0, 0);
    }

    public final void finishSlot(int slotId) {
        Slot2 slot = TextResources.slots[slotId];
        ObjectList2 cell = slot.owner;
        cell.start();
        int slotValue = ActionRouter.isNonNegative(cell.getRate()) ? slot.length : 0;
        cell.total = slotValue;
        cell.onEvent(0, 0);
        cell.reset();
    }
    
    public static boolean isCellReady(int slot) {
        return TextResources.slots[slot].owner.isRegistered();
    }
    public final boolean isSlotPlaying(int slotId) {
        Slot2 slot = TextResources.slots[slotId];
        ObjectList2 cell = slot.owner;
        int total = cell.total;
        // True only strictly between 0 and the length, the open interval isSlotDone treats as not
        // finished.
        return cell.isRegistered() && total > 0 && total < slot.length;
    }

    private void resetSlot(int slotId) {
        Slot2 slot = TextResources.slots[slotId];
        ObjectList2 cell = slot.owner;
        int slotValue = 0;
        // The inverse of applySlot: a blocked cell gets the length, any other cell gets 0.
        if (!ActionRouter.isNonNegative(cell.getRate())) {
            slotValue = slot.length;
        }
        cell.total = slotValue;
        cell.onEvent(0, 0);
    }
    
    public final boolean isSlotEnabled(int slot) {
        return ActionRouter.isNonNegative(getSlotState(slot));
    }
    public final boolean isSlotDisabled(int slot) {
        return !isSlotEnabled(slot);
    }
    private Slot2 createSlot(SaveReader reader) {
        ObjectList2 owner = ActionRouter.clockAt(reader, -1);
        int length = ActionRouter.intAt(reader, -1);
        Slot2 s = new Slot2();
        s.owner = owner;
        s.length = length;
        s.autoStop = false;
        return s;
    }
    private void freeSlot(int slot) {
        stopSlot(slot);
        TextResources.slots[slot] = null;
    }
    private void flushCell(ObjectList2 cell) {
        cell.register();
        register();
    }
    private static void stopCell(ObjectList2 cell) {
        cell.unregister();
    }

    private boolean checkSlotDone(int slot) {
        Slot2 s = TextResources.slots[slot];
        ObjectList2 cell = s.owner;
        int total = cell.total;
        int length = s.length;
        // A length of -1 means the slot never finishes; otherwise it is done at either end, total
        // <= 0 or total >= length.
        return length != -1 && cell.isRegistered() && (total <= 0 || total >= length);
    }
    public final void resetAll() {
        clearFrom(0);
    }
    private void clearFrom(int start) {
        clearRange(start, TextResources.slots.length);
    }

    public final void onEvent(int eventType, int data) {
        boolean active = false;
        // Only auto-stop slots that have reached an end are stopped; a slot still running keeps
        // the manager registered.
        for (int slot = 0; slot < TextResources.slots.length; slot++) {
            Slot2 s = TextResources.slots[slot];
            if (s != null && isCellReady(slot)) {
                if (s.autoStop && checkSlotDone(slot)) {
                    stopSlot(slot);
                    if (TextResources.backend != null) {
                        // The finished slot number goes into values[4] before the backend is told
                        // with event 108.
                        setValue(slot);
                        TextResources.backend.onChange(108, true, this);
                    }
                } else {
                    active = true;
                }
            }
        }
        // Unregisters once no cell is still running, so ticks stop until startSlot registers
        // again.
        if (!active) {
            unregister();
        }
    }
    public final void startSlot(int slotId, int state, int threshold, boolean autoStop) {
        // A slot of -1 is ignored without any change.
        if (slotId == -1) {
            return;
        }
        Slot2 slot = TextResources.slots[slotId];
        slot.autoStop = autoStop;
        ObjectList2 cell = slot.owner;
        // A started state counts up from the threshold; otherwise the total is the length minus the
        // threshold, e.g. length 10 and threshold 3 give 7.
        int remaining = ActionRouter.isNonNegative(state) ? threshold : slot.length - threshold;
        cell.total = remaining;
        cell.setRate(state);
        // Puts the cell on the clock and registers this manager, so onEvent polls it.
        flushCell(cell);
        cell.start();
        cell.onEvent(remaining, 1);
    }
    public final void startSlotAt(int slotId, int state, boolean autoStop) {
        startSlot(slotId, state, 0, autoStop);
    }
    
    private static int getSlotState(int slot) {
        return TextResources.slots[slot].owner.getRate();
    }

    public static void setSlotState(int slot, int state) {
        TextResources.slots[slot].owner.setRate(state);
    }

    public final void startSlotDelayed(int slotId, int state, int threshold) {
        startSlot(slotId, state, threshold, false);
    }

    public final void startSlotSimple(int slotId, int state) {
        startSlotAt(slotId, state, false);
    }
}
