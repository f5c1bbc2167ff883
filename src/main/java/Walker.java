/**
 * Camera logic whose state lives in TextResources statics, so every Walker shares one position,
 * one target size, one saved copy, one set of bounds, one damping pair and one four-corner
 * polygon. reset installs the bounds, corners and a start position. moveBy and advance shift the
 * position, pull it back inside the polygon with solveSegment and then run checkDone, which calls
 * onMoved when the centre is 3 or more units from computeFocus. setTarget, includeBox and
 * snapToTarget build and apply the saved view box. Subclasses supply computeFocus and may override
 * onMoved and onUpdate.
 */
public abstract class Walker
{
    public static short getTableY(int i)
    {
        // Corners are stored as x,y pairs, so corner i sits at indices 2i and 2i+1.
        return TextResources.cornerTable[i * 2 + 1];
    }

    public final void refresh()
    {
        checkDone();
    }

    public void onMoved()
    {
    }

    public abstract int computeFocus();

    public static void setBounds(short boundLeft, short boundTop, short boundRight, short boundBottom)
    {
        TextResources.boundLeft = boundLeft;
        TextResources.boundTop = boundTop;
        TextResources.boundRight = boundRight;
        TextResources.boundBottom = boundBottom;
    }

    public static void setSpeed(int dampX, int dampY)
    {
        TextResources.dampX = dampX;
        TextResources.dampY = dampY;
    }

    public static boolean canMove()
    {
        return false;
    }

    public final short getPosX()
    {
        return getBaseX();
    }

    public final short getPosY()
    {
        return getBaseY();
    }

    public final void stepFrame()
    {
        onUpdate();
    }

    public static short getBaseX()
    {
        // The stored position is offset by half the 360 by 610 view, so a posX of 100 reports a
        // centre of 280.
        return (short) (TextResources.posX + 180);
    }

    public static short getBaseY()
    {
        return (short) (TextResources.posY + 305);
    }

    /**
     * Order matters: the shifted position is first pulled back inside the corner polygon, then
     * checkDone compares it against computeFocus.
     */
    public final void moveBy(int dx, int dy)
    {
        TextResources.posX += dx;
        TextResources.posY += dy;
        moveAlongPath();
        refresh();
    }

    public final void reset(short left, short top, short right, short bottom, short v0, short v1, short v2, short v3, short v4, short v5, short v6, short v7, int baseX, int baseY)
    {
        setBounds(left, top, right, bottom);
        short[] table = TextResources.cornerTable;
        table[0] = v0;
        table[1] = v1;
        table[2] = v2;
        table[3] = v3;
        table[4] = v4;
        table[5] = v5;
        table[6] = v6;
        table[7] = v7;
        // Stores the position so that the 360 by 610 view is centred on baseX,baseY.
        TextResources.posX = (short) (baseX - 180);
        TextResources.posY = (short) (baseY - 305);
        TextResources.targetX = 360;
        TextResources.targetY = 610;
        // Restores the default damping; GameRoot sets a challenge damping only after this setup.
        setSpeed(50, 50);
        onMoved();
    }

    public final void setTarget(short x, short y, short width, short height)
    {
        TextResources.posX = x;
        TextResources.posY = y;
        TextResources.targetX = width;
        TextResources.targetY = height;
        saveView();
    }

    public final void includeBox(short x, short y, short width, short height)
    {
        // The result packs the merged start in its high short and the merged length in its low
        // short.
        int px = mergeSpans(TextResources.savedX, TextResources.savedTargetX, x, width, TextResources.boundRight);
        int py = mergeSpans(TextResources.savedY, TextResources.savedTargetY, y, height, TextResources.boundBottom);
        TextResources.savedX = ActionRouter.highShort(px);
        TextResources.savedY = ActionRouter.highShort(py);
        TextResources.savedTargetX = TextResources.lowShort(px);
        TextResources.savedTargetY = TextResources.lowShort(py);
    }

    public final void snapToTarget()
    {
        // An axis is applied only when the saved box is narrower than its bound; otherwise that
        // axis keeps its current position and size.
        if (TextResources.savedTargetX < TextResources.boundRight)
        {
            TextResources.posX = TextResources.savedX;
            TextResources.targetX = TextResources.savedTargetX;
        }
        if (TextResources.savedTargetY < TextResources.boundBottom)
        {
            TextResources.posY = TextResources.savedY;
            TextResources.targetY = TextResources.savedTargetY;
        }
        saveView();
    }

    public static boolean isAtTarget()
    {
        if (TextResources.savedTargetX < TextResources.boundRight && TextResources.savedTargetY < TextResources.boundBottom)
        {
            return true;
        }
        return false;
    }

    public static void restoreSavedView()
    {
        TextResources.posX = TextResources.savedX;
        TextResources.posY = TextResources.savedY;
        TextResources.targetX = TextResources.savedTargetX;
        TextResources.targetY = TextResources.savedTargetY;
    }

    public static void saveView()
    {
        TextResources.savedX = TextResources.posX;
        TextResources.savedY = TextResources.posY;
        TextResources.savedTargetX = TextResources.targetX;
        TextResources.savedTargetY = TextResources.targetY;
    }

    public final void advance()
    {
        // Each step starts again from the saved view rather than from the last adjusted position.
        restoreSavedView();
        applyGravity();
        moveAlongPath();
        checkDone();
    }

    public void onUpdate()
    {
    }

    public static int mergeSpans(short pos, short size, short pos2, short size2, int limit)
    {
        // With pos 0, size 100, pos2 300, size2 100 and a limit of 360, the span 0 to 400 is too
        // long. lo equals pos, so hi becomes 360 and the result is start 0, length 360. Otherwise
        // the end is kept and lo moves up.
        int lo = ActionRouter.min(pos, pos2);
        int hi = ActionRouter.max(pos + size, pos2 + size2);
        if (hi - lo > limit)
        {
            if (lo == pos)
            {
                hi = lo + limit;
            }
            else
            {
                lo = hi - limit;
            }
        }
        return TextResources.pack((short) lo, (short) (hi - lo));
    }

    public final void moveAlongPath()
    {
        int packed = solveSegment(TextResources.posX, TextResources.posY);
        TextResources.posX = ActionRouter.highShort(packed);
        TextResources.posY = TextResources.lowShort(packed);
    }

    public final int solveSegment(short x, short y)
    {
        short prevX = getTableX(3);
        short prevY = getTableY(3);
        // Walks the four edges, starting with the one from corner 3 to corner 0. When
        // ActionRouter.isBetween is false for the point, the edge's projection replaces it, so
        // later edges test the corrected point.
        for (int i = 0; i < 4; i++)
        {
            short nextX = getTableX(i);
            short nextY = getTableY(i);
            int packed = TextResources.projectOnLine(prevX, prevY, nextX, nextY, x, y);
            short outX = ActionRouter.highShort(packed);
            short outY = TextResources.lowShort(packed);
            if (!ActionRouter.isBetween(x, y, prevX, prevY, nextX, nextY, outX, outY))
            {
                x = outX;
                y = outY;
            }
            prevX = nextX;
            prevY = nextY;
        }
        return TextResources.pack(x, y);
    }

    public static void applyGravity()
    {
        // The position is reduced by the bound's left edge and by the damped share of the gap
        // between bound and target. With boundLeft 0, boundRight 360, targetX 200 and dampX 50,
        // posX drops by 80. The division truncates.
        TextResources.posX = (short) (TextResources.posX - TextResources.boundLeft - ((TextResources.boundRight - TextResources.targetX) * TextResources.dampX) / 100);
        TextResources.posY = (short) (TextResources.posY - TextResources.boundTop - (TextResources.dampY * (TextResources.boundBottom - TextResources.targetY)) / 100);
        // The target size falls back to the full view for the next step.
        TextResources.targetX = 360;
        TextResources.targetY = 610;
    }

    /**
     * Within 2 units on both axes counts as matching, and onMoved is skipped; a larger gap on
     * either axis calls it.
     */
    public final void checkDone()
    {
        short baseX = getBaseX();
        short baseY = getBaseY();
        int cost = computeFocus();
        short costX = ActionRouter.highShort(cost);
        // computeFocus packs the focus x in its high short and y in its low short.
        int diffY = baseY - TextResources.lowShort(cost);
        if (ActionRouter.abs(baseX - costX) < 3 && ActionRouter.abs(diffY) < 3)
        {
            return;
        }
        onMoved();
    }

    public static short getTableX(int i)
    {
        return TextResources.cornerTable[i * 2];
    }
}
