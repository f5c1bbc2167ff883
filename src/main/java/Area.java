/**
 * The screen area (ActionRouter.loadArea/areaData): values holds the screen size, then the design
 * size of the layouts. The design area is centred on the screen.
 */
public final class Area {
    public int[] values;

    public Area(int[] values) {
        this.values = values;
    }

    public final short x() {
        // Half the spare width: a 480-wide screen with a 360-wide design gives x = 60.
        return (short) ((values[0] - values[2]) / 2);
    }

    public final short y() {
        return (short) ((values[1] - values[3]) / 2);
    }

    public final short width() {
        return (short) values[2];
    }

    public final short height() {
        return (short) values[3];
    }

    /** Shifts the root's content so the design area sits in the middle of the screen. */
    public final void refresh() {
        TextResources.getDisplay().setOffset((short) -x(), (short) -y());
    }

    public final boolean isCompact() {
        // The screen is shorter than the design height, so y() is negative and the design area
        // overflows it.
        return values[1] < values[3];
    }
}
