/*
 * Tests the widget tree placed under the root that setUp gets from Host.start before each test. It
 * covers hit-testing through scrolled and hidden sprites, and joining invalidated areas into the
 * clip rectangle from TextResources.getClipRect. It also covers focus moves in ListMenu and
 * ScrollableItemList by key actions and pointer presses, the centring of vertical lists, and a
 * Tile moved by a tracker. The helpers box and panel place children by bounds and parent. The menu
 * helper builds a horizontal list whose host sprite scrolls by offsetX, and key sends a press, a
 * repeat and a release through the root.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Hit-testing, the dirty rectangle and focus moves in lists. */
public class WidgetTreeTest {

    private GameView2 root;

    @Before
    public void setUp() {
        root = Host.start();
    }

    private static Widget box(Sprite parent, int x, int y, int w, int h) {
        Widget widget = new Widget();
        widget.setBounds((short) x, (short) y, (short) w, (short) h);
        widget.setParent(parent);
        return widget;
    }

    private static Sprite panel(Sprite parent, int x, int y, int w, int h) {
        Sprite sprite = new Sprite();
        sprite.setBounds((short) x, (short) y, (short) w, (short) h);
        sprite.setParent(parent);
        return sprite;
    }

    @Test
    public void aPressGoesToTheTopmostShownWidgetUnderThePoint() {
        Sprite list = panel(root, 100, 100, 100, 100);
        list.offsetY = 50;
        Widget lower = box(list, 0, 60, 100, 40);
        Widget upper = box(list, 0, 80, 100, 40);
        // screen y 140 is content y 90 in the scrolled panel: both boxes, the later drawn on top
        assertSame(upper, root.hitTest((short) 150, (short) 140));
        upper.setVisible(false);
        assertSame(lower, root.hitTest((short) 150, (short) 140));
        // Screen y 105 is content y 55 (5 + 50), above both boxes, so the panel itself is hit.
        assertSame(list, root.hitTest((short) 150, (short) 105));
        // box content y 60..99 lies on screen at 110..149, but the panel ends at screen x 199
        assertSame(root, root.hitTest((short) 200, (short) 140));
        list.setVisible(false);
        // Hiding the panel also hides its children from hit-testing.
        assertSame(root, root.hitTest((short) 150, (short) 140));
    }

    @Test
    public void invalidatedAreasAreJoinedOnTheScreen() {
        Sprite list = panel(root, 100, 100, 100, 100);
        list.offsetX = 30;
        Widget first = box(list, 40, 10, 20, 10);
        Widget second = box(list, 90, 60, 5, 5);
        short[] rect = TextResources.getClipRect();
        // With the width at 0, the assertion after the first invalidate shows its rectangle
        // replaces what was there rather than joining it.
        rect[2] = 0;
        TextResources.dirty = false;

        first.invalidate();
        // Box x 40 in a panel scrolled by offsetX 30 at screen x 100 lands at 100 + 40 - 30 = 110;
        // y is 100 + 10 = 110.
        assertArrayEquals(new short[] { 110, 110, 20, 10 }, rect);
        assertTrue(TextResources.dirty);
        second.invalidate();
        // The second box is at screen 160..164 on both axes, so the join runs from 110 to 165: 55
        // by 55.
        assertArrayEquals(new short[] { 110, 110, 55, 55 }, rect);
        // A widget with no parent leaves the rectangle unchanged.
        new Widget().invalidate();
        assertArrayEquals(new short[] { 110, 110, 55, 55 }, rect);
    }

    /** A horizontal ListMenu of n buttons 50 wide in a host 100 wide, as layouts load it. */
    private ListMenu menu(int n) {
        ListMenu list = new ListMenu();
        list.setBounds((short) 0, (short) 0, (short) 100, (short) 40);
        list.setParent(root);
        // The items go into this host panel, not the list itself, so scrolling moves offsetX on
        // the host.
        list.host = panel(list, 0, 0, 100, 40);
        list.capacity = n;
        list.items = list.createItemArray();
        for (int k = 0; k < n; k++) {
            Selectable item = new Selectable();
            item.setBounds((short) (50 * k), (short) 0, (short) 50, (short) 40);
            item.itemVisible = true;
            item.setParent(list.host);
            list.setItem(k, item);
        }
        list.setCount(n);
        // Focus starts on item 0.
        list.selectIndex(0, true);
        return list;
    }

    /** A key press, its first repeat and its release, as the root sends them to the focus. */
    private void key(int action) {
        root.sendKeyPress(action);
        root.sendKeyRepeat(action);
        root.sendKeyRelease(action);
    }

    @Test
    public void keysMoveTheFocusPastHiddenItemsAndStopAtTheEnds() {
        ListMenu list = menu(4);
        list.getSelectable(1).setVisible(false);
        list.getSelectable(3).setVisible(false);
        // Action 4 steps forward and passes hidden item 1.
        key(4);
        assertEquals(2, list.focusIndex);
        assertTrue(list.getSelectable(2).highlighted);
        assertFalse(list.getSelectable(0).highlighted);
        // Item 2 spans 100..149 in the 100-wide host, so the host scrolls by 150 - 100 = 50.
        assertEquals(50, list.host.offsetX);
        // the last item is hidden: the focus stays
        key(4);
        assertEquals(2, list.focusIndex);
        key(3);
        // The first step back passes hidden item 1 to reach item 0; the second stops there.
        key(3);
        assertEquals(0, list.focusIndex);
        assertEquals(0, list.host.offsetX);
        // up and down do not move a horizontal list
        key(2);
        assertEquals(0, list.focusIndex);
    }

    @Test
    public void aWrappingListGoesRoundAndATouchSelectsTheTouchedItem() {
        ListMenu list = menu(3);
        list.setWrapped(true);
        // With wrapping on, stepping back from item 0 goes to the last item, 2.
        key(3);
        assertEquals(2, list.focusIndex);
        key(4);
        assertEquals(0, list.focusIndex);
        // The focus is back on 0 with offsetX 0, so x 75 falls in item 1 (50..99). A press alone
        // focuses it and leaves it held.
        TextResources.pointer().press((short) 75, (short) 20);
        assertEquals(1, list.focusIndex);
        assertTrue(list.getSelectable(1).held);
    }

    @Test
    public void theArrowsShowWhereMoreItemsLieAndATouchOnOneSteps() {
        ListMenu list = menu(3);
        // A 140-wide list with the host moved to x 20 leaves 20-pixel strips at x 0 and x 120 for
        // the arrows.
        list.setBounds((short) 0, (short) 0, (short) 140, (short) 40);
        list.host.setPosition((short) 20, (short) 0);
        list.backArrow = new Selectable();
        list.forwardArrow = new Selectable();
        Selectable[] arrows = { list.backArrow, list.forwardArrow };
        for (int k = 0; k < 2; k++) {
            arrows[k].setBounds((short) (120 * k), (short) 0, (short) 20, (short) 40);
            arrows[k].itemVisible = true;
            arrows[k].setParent(list);
        }
        // At item 0 there is nothing before, so only the forward arrow is shown.
        list.selectIndex(0);
        assertFalse(list.backArrow.itemVisible);
        assertTrue(list.forwardArrow.itemVisible);

        // x 130 falls on the forward arrow (120..139); a press and release step the focus by one.
        TextResources.pointer().press((short) 130, (short) 20);
        TextResources.pointer().release((short) 130, (short) 20);
        assertEquals(1, list.focusIndex);
        assertTrue(list.backArrow.itemVisible);
        TextResources.pointer().press((short) 130, (short) 20);
        TextResources.pointer().release((short) 130, (short) 20);
        assertEquals(2, list.focusIndex);
        assertFalse(list.forwardArrow.itemVisible);
        // the hidden arrow is no longer hit: the touch lands on the list
        TextResources.pointer().press((short) 130, (short) 20);
        assertEquals(2, list.focusIndex);
        // The back arrow is shown again once the focus leaves item 0; a press alone on it steps
        // the focus from 2 back to 1.
        TextResources.pointer().press((short) 10, (short) 20);
        assertEquals(1, list.focusIndex);
    }

    @Test
    public void aPlainListScrollsToTheNextItemOutOfView() {
        ScrollableItemList list = new ScrollableItemList();
        list.setBounds((short) 0, (short) 0, (short) 100, (short) 100);
        list.setParent(root);
        list.host = panel(list, 0, 0, 100, 100);
        list.capacity = 4;
        list.items = list.createItemArray();
        for (int k = 0; k < 4; k++) {
            list.setItem(k, box(list.host, 0, 40 * k, 100, 40));
        }
        list.count = 4;
        list.focus();
        key(2);
        // Items are 40 high from y 0 in a 100-high host. The offsets 20 and 60 are the bottoms of
        // items 2 and 3 (120, 160) minus 100.
        assertEquals(20, list.host.offsetY);
        key(2);
        assertEquals(60, list.host.offsetY);
        key(2);
        // There is no item after the last, so the offset stays at 60.
        assertEquals(60, list.host.offsetY);
        key(1);
        // Stepping back scrolls to 40, the top of item 1.
        assertEquals(40, list.host.offsetY);
    }

    /** A centred vertical list in a host of w x h, of items 100 x 40 from y first down. */
    private ScrollableItemList centred(int w, int h, int first, int n) {
        ScrollableItemList list = new ScrollableItemList();
        // Only the host is placed under the root; the list itself gets no bounds or parent here.
        list.host = panel(root, 0, 0, w, h);
        list.centered = true;
        list.capacity = n;
        list.items = list.createItemArray();
        for (int k = 0; k < n; k++) {
            list.setItem(k, box(list.host, 0, first + 40 * k, 100, 40));
        }
        list.count = n;
        list.alignScroll();
        return list;
    }

    @Test
    public void aVerticalListTallerThanItsHostIsNotCentred() {
        // rows 0..119 in a host 300 wide and 100 high: the list starts at its first row
        assertEquals(0, centred(300, 100, 0, 3).host.offsetY);
    }

    @Test
    public void aCentredListThatFitsStandsInTheMiddleOfItsHost() {
        // rows 20..99 in a host 200 high: 120 to spare, the first row is drawn at 60
        assertEquals(20 - 60, centred(200, 200, 20, 2).host.offsetY);
    }

    @Test
    public void aPieceMovedToItsTrackerKeepsItsSortKey() {
        Tile piece = new Tile(2);
        int key = piece.packedState;
        ShortTable tracker = new ShortTable();
        tracker.values[0] = 100;
        tracker.values[1] = 50;
        // The tracker's values 100 and 50 feed the move; afterwards packedState is compared with
        // the value read before the move.
        piece.onChange(1, true, tracker);
        assertEquals(key, piece.packedState);
        assertEquals(72, piece.x);
    }
}
