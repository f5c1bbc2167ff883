public final class MovableSprite extends Sprite {
	public Sprite    replaced;
	public boolean         animated;
	public short     scrollSpeed;
	public short     duration;

	public final boolean isScrolling() {
		final SaveReader state = TextResources.openResource(163860);
		ObjectList2 timeline = ActionRouter.clockAt(state, 43);
		// True while the scroll runs: its timeline ticks on the clock and its total has not
		// passed the last distance computed in translate.
		return timeline.total <= duration && timeline.isRegistered();
	}

	private void handleMove(boolean set, Sprite3 channel) {
		if (set) {
			setOffset(channel.getShortLeft(), channel.getShortTop());
			finishMove();
		} else {
			channel.setOffset(offsetX, offsetY);
		}
	}

	public final void onChange(int id, boolean set, Sprite3 channel) {
		if (id == 109)
			handleMove(set, channel);
		else
			super.onChange(id, set, channel);
	}

	/**
	 * When not animated the offset changes at once; otherwise a path from the current offset to
	 * the shifted one is built.
	 */
	public final void translate(short dx, short dy) {
		if (!animated) {
			super.translate(dx, dy);
			return;
		}
		if (dx != 0 || dy != 0) {
			final SaveReader state = TextResources.openResource(163860);
			short points[] = ActionRouter.asShorts(state.getValueAt(45));
			ObjectList2 timeline = ActionRouter.clockAt(state, 43);
			int coords[] = {
					offsetX, offsetY
			};
			TextResources.writeKey(0, 0, coords, points);
			coords[0] += dx;
			coords[1] += dy;
			// Distance is speed times the integer root of the length: speed 2, dx 3, dy 4 gives 2
			// * 5 = 10.
			short distance = (short)(scrollSpeed * TextResources.sqrtInt(dx * dx + dy * dy));
			duration = distance;
			TextResources.writeKey(1, distance, coords, points);
			TextResources.getPopup(state, 44).attachTo(this);
			timeline.register();
			timeline.reset();
			timeline.start();
		}
	}

	public final void stopMoving() {
		ActionRouter.clockAt(TextResources.openResource(163860), 43).unregister();
		final Sprite previous = replaced;
		if (previous != null) {
			// hand every child back to the original sprite
			for (int count = childCount(); --count >= 0; childAt(0).setParent(previous))
				;
			previous.setParent(parent);
			parent.insertAfter(previous, this);
			setParent(null);
		}
		replaced = null;
	}

	/**
	 * Takes source's place in its container and moves source's children here; stopMoving undoes
	 * this.
	 */
	public final void startMoving(short speed, boolean animate, Sprite source) {
		replaced = source;
		scrollSpeed = speed;
		duration = 0;
		animated = animate;
		if (source != null) {
			// The owner of source must be a ScrollableItemList, or the cast fails.
			final ScrollableItemList container = (ScrollableItemList) source.parent;
			clipChildren = source.clipChildren;
			setBounds(source.x, source.y, source.width, source.height);
			setParent(container);
			container.insertAfter(this, source);
			source.setParent(null);
			container.host = this;
			for (int count = source.childCount(); --count >= 0; source.childAt(0).setParent(this))
				;
		}
	}

	/**
	 * The list whose content this sprite scrolls shows its arrows for the new offset.
	 */
	private void finishMove() {
		if (parent instanceof ScrollableItemList)
			((ScrollableItemList) parent).updateScrollArrows();
	}
}
