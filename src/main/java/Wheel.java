/**
 * Die face that draws {@link #points} pips from a frame scaled to its size.
 */
public final class Wheel extends Sprite {
    public Animation pipSheet;
    public Container background;
    /**
     * size is the face width used to scale pip positions; pipFrame is the pipSheet frame chosen
     * for that width.
     */
    public int pipOriginX, pipOriginY, minPipWidth, maxPipWidth, size, pipFrame, points;
    // where draw paints the pips after the children: the face's corner, in its parent's space
    public short cornerX, cornerY;
    private void drawPip(int normX, int normY, Sprite2 canvas) {
        // Positions are fractions of size over 65536, so on a 120-wide face 32768 lands 60 pixels
        // from the pip origin.
        pipSheet.paintFrame(pipFrame, canvas, (short) (pipOriginX + normX * size / 65536), (short) (pipOriginY + normY * size / 65536));
    }
    public final void layout() {
        super.layout();
        cornerX = x;
        cornerY = y;
        background.setBounds((short) 0, (short) 0, this.width, height);
        short faceWidth = this.width;
        size = faceWidth;
        int segmentCount = 9;
        // The target pip width is 13000/65536 (about a fifth) of the face width, mapped linearly
        // between the smallest and largest frame widths onto 0 to 9 and clamped to 0 to 8. A
        // 200-wide face gives 39, and with frame widths 10 to 50 that becomes (39-10)*9/40 = 6.
        pipFrame = ActionRouter.min(8, ActionRouter.max(0, (faceWidth * 13000 / 65536 - minPipWidth) * segmentCount / (maxPipWidth - minPipWidth)));

        // The origin is moved back by half the frame size, so each pip is centred on its computed
        // point.
        pipOriginX = cornerX - pipSheet.frameWidth(pipFrame) / 2;
        pipOriginY = cornerY - pipSheet.frameHeight(pipFrame) / 2;
    }

    public final void setPoints(int value) {
        points = value; 
        invalidate();
    }
    public final void draw(Sprite2 g) {
        super.draw(g);

        // pip centres in units of 1/65536 of the face size
        int m = points;
        // Any count other than 1 gets the top-left and bottom-right pips, and odd counts add the
        // centre, so 5 gives four corners plus the centre and 2 gives one diagonal.
        if (m != 1) {
            drawPip(16994, 16994, g);
            drawPip(48542, 48542, g);
        }
        if (m == 1 || m == 3 || m == 5) {
            drawPip(32768, 32768, g);
        }
        if (m >= 4) {
            drawPip(48542, 16994, g);
            drawPip(16994, 48542, g);
            if (m == 6) {
                drawPip(16994, 32768, g);
                drawPip(48542, 32768, g);
            }
        }
    }

    private void detachBackground() {
        background.setParent(null);
    }

    public final void reset() {
        detachBackground();
    }

    public Wheel(Animation pips, Animation faceImage) {
        super();
        // The face starts showing a single pip.
        points = 1;
        this.background = new Container(0);
        pipSheet = pips;
        minPipWidth = pips.frameWidth(0);
        maxPipWidth = pips.frameWidth(pips.size() - 1);
        Container c = this.background;
        c.setImage(faceImage);
        setPosition((short) 180, (short) 305);
        // cornerX and cornerY are still zero here; layout later sets the background's bounds again
        // from (0,0) with the face's size.
        c.setBounds(cornerX, cornerY, width, height);
        c.setParent(this);
    }
}
