/**
 * Die face that draws {@link #mode} pips from a frame scaled to its size.
 */
public final class Wheel extends Sprite {
    public Animation ring;
    public Container spinner;
    public int offsetX3, offsetY3, minIndex, maxIndex, size, segment, mode;
    // where draw paints the pips after the children: the face's corner, in its parent's space
    public short centerX, centerY;
    private void drawSegment(int normX, int normY, Sprite2 canvas) {
        // Pip positions are fractions of the face size: 32768 is the centre.
        ring.paintFrame(segment, canvas, (short) (offsetX3 + normX * size / 65536), (short) (offsetY3 + normY * size / 65536));
    }
    public final void layout() {
        super.layout();
        centerX = x;
        centerY = y;
        spinner.setBounds((short) 0, (short) 0, this.width, height);
        short i = this.width;
        size = i;
        int segmentCount = 9;
        // Picks one of nine frames, 0 to 8, by where the scaled width falls between the smallest
        // and largest frame widths.
        segment = ActionRouter.min(8, ActionRouter.max(0, (i * 13000 / 65536 - minIndex) * segmentCount / (maxIndex - minIndex)));

        offsetX3 = centerX - ring.frameWidth(segment) / 2;
        offsetY3 = centerY - ring.frameHeight(segment) / 2;
    }

    public final void setMode(int i) {
        mode = i; 
        invalidate();
    }
    public final void draw(Sprite2 g) {
        super.draw(g);

        // pip centres in units of 1/65536 of the face size
        int m = mode;
        // Every face but one has the two diagonal pips; odd faces add the centre, 4 and up the
        // other diagonal, 6 the middle pair.
        if (m != 1) {
            drawSegment(16994, 16994, g);
            drawSegment(48542, 48542, g);
        }
        if (m == 1 || m == 3 || m == 5) {
            drawSegment(32768, 32768, g);
        }
        if (m >= 4) {
            drawSegment(48542, 16994, g);
            drawSegment(16994, 48542, g);
            if (m == 6) {
                drawSegment(16994, 32768, g);
                drawSegment(48542, 32768, g);
            }
        }
    }

    private void detachSpinner() {
        spinner.setParent((Sprite) null);
    }

    public final void reset() {
        detachSpinner();
    }

    public Wheel(Animation wheel, Animation spin) {
        super();
        mode = 1;
        this.spinner = new Container(0);
        ring = wheel;
        minIndex = wheel.frameWidth(0);
        maxIndex = wheel.frameWidth(wheel.size() - 1);
        Container c = this.spinner;
        c.setImage(spin);
        setPosition((short) 180, (short) 305);
        c.setBounds(centerX, centerY, width, height);
        c.setParent(this);
    }
}
