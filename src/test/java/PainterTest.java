/*
 * Checks GraphicsPainter's clip and origin against recording subclasses that note only fills and
 * image pieces, plus ActionRouter's rectangle and alignment helpers. painterOn gives a painter a
 * Screen as its graphics. Each test sets the dirty rectangle with setRect, may shift the origin
 * with moveBy, draws, and compares the noted calls as strings of "x,y,w,h " or "x,y srcX,srcY
 * wxh;".
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The painter's clip and origin: what reaches the MIDP Graphics, and the rectangle rules. */
public class PainterTest {

    /** Notes the fills made on it. */
    static final class Screen extends Graphics {
        final StringBuffer fills = new StringBuffer();

        public void fillRect(int x, int y, int w, int h) {
            fills.append(x).append(',').append(y).append(',').append(w).append(',').append(h).append(' ');
        }

        /**
         * setClip and setColor record nothing, so only the fills that reach fillRect are compared.
         */
        public void setClip(int x, int y, int w, int h) {
        }

        public void setColor(int r, int g, int b) {
        }
    }

    /** Notes the image pieces it is asked to paint. */
    static final class Pieces extends Sprite2 {
        final StringBuffer painted = new StringBuffer();

        Pieces() {
            // Its size is the same 360 by 610 as the emulated screen in painterOn.
            super(new int[] { 360, 610 });
        }

        public void fillBackground(short[] data) {
        }

        public void drawRect(short x, short y, short w, short h, boolean fill, int r, int g, int b, int alpha) {
        }

        public void paintSegment(ImageSource image, int x, int y, int srcX, int srcY, int w, int h, int alpha) {
            painted.append(x).append(',').append(y).append(' ').append(srcX).append(',').append(srcY).append(' ')
                    .append(w).append('x').append(h).append(';');
        }
    }

    private static GraphicsPainter painterOn(Screen screen) {
        GraphicsPainter painter = new GraphicsPainter(new int[] { 360, 610 });
        painter.graphics = screen;
        return painter;
    }

    @Test
    public void aClippingSpriteCutsItsScrolledChildAndRestoresThePainter() {
        Sprite panel = new Sprite();
        panel.setBounds((short) 10, (short) 20, (short) 50, (short) 40);
        // With clipChildren the panel cuts its children to its own bounds; offsetX 5 shifts them
        // left by 5.
        panel.clipChildren = true;
        panel.offsetX = 5;
        ItemSlot box = new ItemSlot();
        box.setBounds((short) 30, (short) 10, (short) 40, (short) 10);
        box.setParent(panel);
        Screen screen = new Screen();
        GraphicsPainter painter = painterOn(screen);
        // the dirty area of the frame
        painter.setRect((short) 0, (short) 0, (short) 300, (short) 610);

        panel.draw(painter);

        // on the screen the box starts at 10 - 5 + 30 = 35; the panel shows x 10..59
        assertEquals("35,30,25,10 ", screen.fills.toString());
        // After draw the origin and dirty rect are back to their values before the panel moved
        // them.
        assertEquals(0, painter.originX);
        assertEquals(0, painter.originY);
        assertEquals(0, painter.getX());
        assertEquals(300, painter.getWidth());

        // a dirty area left of the panel: its children are not drawn at all
        screen.fills.setLength(0);
        // The dirty area covers x 0..9 and the panel starts at 10: they only touch, so nothing is
        // filled.
        painter.setRect((short) 0, (short) 0, (short) 10, (short) 610);
        panel.draw(painter);
        assertEquals("", screen.fills.toString());
    }

    @Test
    public void anOutlineLeavesOutTheEdgesThatLieOutsideTheClip() {
        Screen screen = new Screen();
        GraphicsPainter painter = painterOn(screen);
        painter.setRect((short) 10, (short) 10, (short) 100, (short) 100);
        painter.drawRect((short) 0, (short) 20, (short) 50, (short) 30, false, 0, 0, 0, 255);
        // The outline spans x 0..49 and y 20..49; its left edge at x 0 is outside the clip at 10,
        // top and bottom are cut to x 10..49 (width 40), and the right edge stays at x 49.
        assertEquals("10,20,40,1 10,49,40,1 49,20,1,30 ", screen.fills.toString());

        screen.fills.setLength(0);
        // With the origin moved by 5 the fill spans 5..54 and is cut to 10..54, width 45.
        painter.moveBy((short) 5, (short) 0);
        painter.drawRect((short) 0, (short) 20, (short) 50, (short) 30, true, 0, 0, 0, 255);
        assertEquals("10,20,45,30 ", screen.fills.toString());
    }

    @Test
    public void anImageIsCutToTheClipAndItsSourceShiftedAlike() {
        Pieces painter = new Pieces();
        painter.setRect((short) 10, (short) 8, (short) 100, (short) 100);
        painter.moveBy((short) 5, (short) 5);
        // getX and getY give the clip relative to the origin: 10 - 5 = 5 and 8 - 5 = 3.
        assertEquals(5, painter.getX());
        assertEquals(3, painter.getY());
        // Drawn at origin 5,5 the piece starts at screen 5,5; the clip at 10,8 cuts 5 and 3
        // pixels, so it lands at 10,8 with source 2+5,1+3 = 7,4 and size 25x17.
        painter.paintFrameDefault(null, (short) 0, (short) 0, (short) 2, (short) 1, (short) 30, (short) 20);
        // At x 200 + 5 = 205 the piece lies right of the clip, which ends at 109, so nothing is
        // painted.
        painter.paintFrameDefault(null, (short) 200, (short) 0, (short) 0, (short) 0, (short) 30, (short) 20);
        assertEquals("10,8 7,4 25x17;", painter.painted.toString());
    }

    @Test
    public void rectanglesThatOnlyTouchDoNotOverlap() {
        assertTrue(ActionRouter.containsRect((short) 0, (short) 0, (short) 10, (short) 10, (short) 2, (short) 2, (short) 8, (short) 8));
        // The right edge 2 + 9 = 11 passes the box end 10, so it is not contained.
        assertFalse(ActionRouter.containsRect((short) 0, (short) 0, (short) 10, (short) 10, (short) 2, (short) 2, (short) 9, (short) 8));
        // 9..13 meets 0..9 at 9, but a rectangle starting at x 10, or ending at y 0, only touches
        // and does not overlap.
        assertTrue(ActionRouter.intersectsRect((short) 0, (short) 0, (short) 10, (short) 10, (short) 9, (short) 9, (short) 5, (short) 5));
        assertFalse(ActionRouter.intersectsRect((short) 0, (short) 0, (short) 10, (short) 10, (short) 10, (short) 0, (short) 5, (short) 5));
        assertFalse(ActionRouter.intersectsRect((short) 0, (short) 0, (short) 10, (short) 10, (short) 0, (short) -5, (short) 5, (short) 5));
        // text alignment inside a box of 100 for a line of 40: left, centre, right
        assertEquals(0, ActionRouter.alignOffset((byte) 0, (short) 100, (short) 40));
        // Centre puts (100 - 40) / 2 = 30 on the left; right puts 100 - 40 = 60.
        assertEquals(30, ActionRouter.alignOffset((byte) 1, (short) 100, (short) 40));
        assertEquals(60, ActionRouter.alignOffset((byte) 2, (short) 100, (short) 40));
    }
}
