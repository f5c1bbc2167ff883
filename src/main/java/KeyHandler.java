public final class KeyHandler {
	public short           keyCodes[];
	public Widget         activeItems[];
	public ObjectList  pressedSet;
	public boolean           armed;
	public boolean           enabled;


	public final void press(short s, short s1) {
		pressAt(s, s1, (byte) 0);
	}

	public KeyHandler() {
		enabled = true;
		pressedSet = new ObjectList();
		keyCodes = new short[2];
		activeItems = new Widget[1];
		for (int i = 0; i < 1; i++) {
			activeItems[i] = null;
		}

	}


	private void sendEvent(Widget target, byte event, int i) {
		sendEventTo(target, event, i, (byte) 0);
	}

	/**
	 * Only when armed: disable clears the active items, then enable rearms.
	 */
	private void reapply() {
		if (armed) {
			disable();
			enable();
		}
	}

	public final void disable() {
		armed = false;
		flushCells((byte) 0);
	}

	public final void enable() {
		armed = true;
	}


	public final void release(short s, short s1) {
		releaseAt(s, s1, (byte) 0);
	}

	public final void repeat(short s, short s1) {
		repeatAt(s, s1, (byte) 0);
	}

	/**
	 * keyCodes holds x and y for a slot at slot and slot+1, so only slot 0 fits the two-element
	 * array.
	 */
	private void pressAt(short s, short s1, byte slot) {
		int code = TextResources.packPointer(s, s1, slot);
		if (armed) {
			keyCodes[slot] = s;
			keyCodes[slot + 1] = s1;
			activeItems[slot] = TextResources.getGameView().hitTest(s, s1);
			sendEvent(activeItems[slot], (byte) -116, code);
		}
	}

	private void releaseAt(short s, short s1, byte slot) {
		if (armed) {
			sendEvent(activeItems[slot], (byte) -117, TextResources.packPointer(s, s1, slot));
			activeItems[slot] = null;
		}
	}

	private void repeatAt(short s, short s1, byte slot) {
		if (armed) {
			int arrayOffset = slot + 1;
			// Runs only when the position changed; a new widget gets -114 for the old one before
			// -115 goes to the new one.
			if (keyCodes[slot] != s || keyCodes[arrayOffset] != s1) {
				keyCodes[slot] = s;
				keyCodes[arrayOffset] = s1;
				Widget item = TextResources.getGameView().hitTest(s, s1);
				Widget oldItem = activeItems[slot];
				int code = TextResources.packPointer(s, s1, slot);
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

	/**
	 * Modes 0 and 2 also drop the active item after notifying it.
	 */
	private void flushCells(byte mode) {
		for (int i = 0; i < 1; i++) {
			sendEventTo(activeItems[i], (byte) -113, TextResources.packPointer((short) -1, (short) -1, (byte) i), mode);
			if (mode == 0 || mode == 2) {
				activeItems[i] = null;
			}
		}

	}

	// mode 0 notifies the item and all listeners, 1 only the listeners, 2 only the item
	private void sendEventTo(Widget target, byte event, int i, byte mode) {
		if ((mode == 0 || mode == 2) && target != null && enabled) {
			target.sendEvent(target, event, i);
		}
		if (mode == 0 || mode == 1) {
			// Listeners are counted from the default capacity rather than from 0.
			for (int j = ObjectList.defaultCapacity(); j < pressedSet.size(); j++) {
				pressedSet.getItem(j).sendEvent(target, event, i);
			}
		}
	}
}
