public final class MovableSprite extends Sprite {
	public Sprite    target;
	public boolean         moving;
	public short     speedX;
	public short     speedY;

	public final boolean isAtTarget() {
		final SaveReader state = TextResources.openResource(163860);
		ObjectList2 list = ActionRouter.clockAt(state, 43);
		// True while the scroll runs: its timeline ticks on the clock and its total has not
		// passed the last distance computed in translate.
		return list.total <= speedY && list.isRegistered();
	}

	private void handleMove(boolean flag, Sprite3 point) {
		if (flag) {
			super.setOffset(point.getShortLeft(), point.getShortTop());
			finishMove();
		} else {
			point.setOffset(super.offsetX, super.offsetY);
		}
	}

	public final void onChange(int action, boolean flag, Sprite3 point) {
		if (action == 109)
			handleMove(flag, point);
		else
			super.onChange(action, flag, point);
	}

	/**
	 * Without moving the offset changes at once; otherwise a path from the current offset to the
	 * shifted one is built.
	 */
	public final void translate(short dx, short dy) {
		if (!moving) {
			super.translate(dx, dy);
			return;
		}
		if (dx != 0 || dy != 0) {
			final SaveReader state = TextResources.openResource(163860);
			short points[] = ActionRouter.asShorts(state.getValueAt(45));
			ObjectList2 list = ActionRouter.clockAt(state, 43);
			int coords[] = {
					super.offsetX, super.offsetY
			};
			TextResources.writeKey(0, 0, coords, points);
			coords[0] += dx;
			coords[1] += dy;
			// Distance is speed times the integer root of the length: speed 2, dx 3, dy 4 gives 2
			// * 5 = 10.
			short distance = (short)(speedX * TextResources.sqrtInt(dx * dx + dy * dy));
			speedY = distance;
			TextResources.writeKey(1, distance, coords, points);
			TextResources.getPopup(state, 44).attachTo(this);
			list.register();
			list.reset();
			list.start();
		}
	}

	public final void stopMoving() {
		ActionRouter.clockAt(TextResources.openResource(163860), 43).unregister();
		final Sprite previous = target;
		if (previous != null) {
			// hand every child back to the original sprite
			for (int count = childCount(); --count >= 0; childAt(0).setParent(previous))
				;
			previous.setParent(parent);
			parent.insertAfter(previous, this);
			setParent(null);
		}
		target = null;
	}

	/**
	 * Takes source's place in its container and moves source's children here; stopMoving undoes
	 * this.
	 */
	public final void startMoving(short speed, boolean flag, Sprite source) {
		target = source;
		speedX = speed;
		speedY = 0;
		moving = flag;
		if (source != null) {
			// The owner of source must be a ScrollableItemList, or the cast fails.
			final ScrollableItemList container = (ScrollableItemList) source.parent;
			super.visible = source.visible;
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
