/**
 * Lazily opens resource streams into the static font, icon and HUD slot arrays of TextResources,
 * and releases them. The constructor allocates those arrays, so it must run before any load call.
 * Each load is guarded by slot 0 being null, so it runs once until the matching release clears the
 * slots.
 */
public final class ResourceCache {
	public final void loadFontOnce() {
		if (TextResources.fontSlots[0] == null) {
			TextResources.fontSlots[0] = TextResources.openStream(-2146893808);
		}
	}

	public final void releaseFonts() {
		// Releases three slots although only slot 0 is loaded, and null slots are skipped.
		releaseSlots(TextResources.fontSlots, 3);
	}

	public final void loadIconsOnce() {
		if (TextResources.iconSlots[0] == null) {
			TextResources.iconSlots[0] = TextResources.openStream(163860);
			TextResources.iconSlots[1] = TextResources.openStream(-2146852847);
			TextResources.iconSlots[2] = TextResources.openStream(0x2001);
		}
	}

	public final void releaseIcons() {
		final SoundPlayer menu = Game.getMainMenu();
		// Sound is stopped and detached before the icon streams are released.
		menu.stopSound();
		menu.detachSound();
		releaseSlots(TextResources.iconSlots, 3);
	}

	public final void loadHudOnce() {
		if (TextResources.hudSlots[0] == null) {
			TextResources.hudSlots[0] = TextResources.openStream(TextResources.getHudCode());
		}
	}

	public final void releaseHud() {
		releaseSlots(TextResources.hudSlots, 1);
	}

	public static int getStaticValue() {
		return TextResources.staticValue;
	}

	public static void setStaticValue(int i) {
		TextResources.staticValue = i;
	}

	private void releaseSlots(StreamSlot[] slots, int count) {
		for (int j = 0; j < count; j++) {
			// Clearing each slot to null lets the matching load run again.
			if (slots[j] != null) {
				TextResources.releaseStream(slots[j]);
				slots[j] = null;
			}
		}
	}

	public ResourceCache() {
		TextResources.fontSlots = new StreamSlot[3];
		TextResources.iconSlots = new StreamSlot[3];
		TextResources.hudSlots = new StreamSlot[1];
	}
}
