/**
 * The board zoom: level 0..255 in steps of 51 (keys 11 and 12), factor the 16.16 scale, from 1.0 at
 * level 0 to about 2.0 at level 255.
 */
public final class Zoom {
    public short level;
    public int factor = 0x10000;

    public final void setLevel(short value) {
        if (value < 0) {
            value = 0;
        } else if (value > 255) {
            value = 255;
        }
        level = value;
        // Each level adds 1/256 to the scale; level 255 gives 0x1FF00, about 1.996.
        factor = 0x10000 + (value << 8);
    }
}
