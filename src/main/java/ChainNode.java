/**
 * Acts as a sprite linked to its successor through next, reacting to four event codes. -111
 * detaches the sending widget from its parent, and -109 unlinks the nodes from the source up to
 * this node, sending -111 at each step. -110 removes this node and takes focus, and -108 travels
 * down the chain. At the end of the chain, -108 makes the last node the focused widget of the game
 * view.
 */
public final class ChainNode extends Sprite {
	public ChainNode next;

	public final boolean handleEvent(Widget source, int event, int arg) {
		switch (event) {
			case -111:
				source.setParent(null);
				return true;

			case -110:
				removeFromChain();
				return true;

			case -109: {
				// unlink every node from the given one up to this node
				ChainNode following;
				for (ChainNode node = (ChainNode) source; node != this; node = following) {
					following = node.next;
					node.next = null;
					// The next node receives -111 with node as the source, which in this class
					// detaches node from its parent.
					following.sendEvent(node, -111, -1);
				}

				return true;
			}

			case -108:
				if (next != null) {
					forwardEvent(source, event, arg);
				} else {
					GameView2 view = TextResources.getGameView();
					sendEvent(view.focusedWidget, -109, -1);
					view.focusedWidget = this;
					view.focusMode = 0;
					TextResources.sendCommand(-3);
				}
				return true;
		}
		return false;
	}

	private void removeFromChain() {
		final GameView2 view = TextResources.getGameView();
		final byte mode = view.focusMode;
		// Focus mode 1 acts on the focused widget, and other modes act on next. Mode 1 unlinks it
		// with -109, while mode 2 only detaches it.
		Widget target = mode != 1 ? next : view.focusedWidget;
		Sprite newParent = null;
		if (target != null) {
			if (parent == null)
				newParent = target.parent;
			if (mode == 1) {
				sendEvent(target, -109, -1);
				view.focusedWidget = this;
			} else if (mode == 2)
				target.setParent(null);
			if (newParent != null)
				setParent(newParent);
		}
		view.clearSelection();
		focus();
		TextResources.pointer().flush();
		view.focusMode = 0;
	}

	private void forwardEvent(Widget source, int event, int value) {
		setParent(null);
		next.sendEvent(source, event, value);
	}
}
