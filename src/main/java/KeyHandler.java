/**
 * Turns pointer press, drag and release events into widget events for a single pointer slot. Each
 * call hit-tests the game view, remembers the active widget and last point, and sends the event to
 * that widget and to the listeners. Nothing happens unless armed, and disable cancels the active
 * widget with -113.
 */
public final class KeyHandler {
	public short           lastPoint[];
	public Widget         activeItems[];
	public ObjectList  listeners;
	/**
	 * armed gates every pointer event, while enabled gates only direct delivery to the widget.
	 */
	public boolean           armed;
	public boolean           enabled;


	public final void press(short x, short y) {
		pressAt(x, y, (byte) 0);
	}

	public KeyHandler() {
		enabled = true;
		listeners = new ObjectList();
		lastPoint = new short[2];
		activeItems = new Widget[1];
		for (int i = 0; i < 1; i++) {
			activeItems[i] = null;
		}

	}


	private void sendEvent(Widget target, byte event, int value) {
		sendEventTo(target, event, value, (byte) 0);
	}

	/**
	 * Cancels and clears the active widget but stays armed. When not armed it does nothing.
	 */
	private void reapply() {
		if (armed) {
			disable();
			enable();
		}
	}

	public final void disable() {
		armed = false;
		cancelAll((byte) 0);
	}

	public final void enable() {
		armed = true;
	}


	public final void release(short x, short y) {
		releaseAt(x, y, (byte) 0);
	}

	public final void drag(short x, short y) {
		dragAt(x, y, (byte) 0);
	}

	/**
	 * lastPoint holds x and y for a slot at slot and slot+1, so only slot 0 fits the two-element
	 * array.
	 */
	private void pressAt(short x, short y, byte slot) {
		int code = TextResources.packPointer(x, y, slot);
		if (armed) {
			lastPoint[slot] = x;
			lastPoint[slot + 1] = y;
			activeItems[slot] = TextResources.getGameView().hitTest(x, y);
			sendEvent(activeItems[slot], (byte) -116, code);
		}
	}

	private void releaseAt(short x, short y, byte slot) {
		if (armed) {
			sendEvent(activeItems[slot], (byte) -117, TextResources.packPointer(x, y, slot));
			// Clearing the slot means a later cancel reaches only the listeners with a null
			// target.
			activeItems[slot] = null;
		}
	}

	private void dragAt(short x, short y, byte slot) {
		if (armed) {
			int arrayOffset = slot + 1;
			// A drag to the same point is ignored. A press at (10,20) followed by a drag to
			// (10,20) sends nothing.
			if (lastPoint[slot] != x || lastPoint[arrayOffset] != y) {
				lastPoint[slot] = x;
				lastPoint[arrayOffset] = y;
				Widget item = TextResources.getGameView().hitTest(x, y);
				Widget oldItem = activeItems[slot];
				int code = TextResources.packPointer(x, y, slot);
				// When the pointer moves to another widget, the old one alone gets -114 and the
				// new one becomes active. Then -115 goes to the new widget and the listeners.
				if (item != oldItem) {
					sendEventTo(oldItem, (byte) -114, code, (byte) 2);
					activeItems[slot] = item;
				}
				sendEvent(item, (byte) -115, code);
			}
		}
	}

	public final void flush() {
		reapply();
	}

	private void cancelAll(byte mode) {
		for (int i = 0; i < 1; i++) {
			sendEventTo(activeItems[i], (byte) -113, TextResources.packPointer((short) -1, (short) -1, (byte) i), mode);
			if (mode == 0 || mode == 2) {
				activeItems[i] = null;
			}
		}

	}

	// mode 0 notifies the item and all listeners, 1 only the listeners, 2 only the item
	private void sendEventTo(Widget target, byte event, int value, byte mode) {
		if ((mode == 0 || mode == 2) && target != null && enabled) {
			target.sendEvent(target, event, value);
		}
		if (mode == 0 || mode == 1) {
			// Starts at ObjectList.defaultCapacity() rather than 0, and each listener gets the
			// event with target as the source.
			for (int j = ObjectList.defaultCapacity(); j < listeners.size(); j++) {
				listeners.getItem(j).sendEvent(target, event, value);
			}
		}
	}
}
