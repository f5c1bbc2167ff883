/*
 * Checks GrowableByteArray's growth: append returns each byte's index, and the backing array grows
 * by whole steps of growthStep.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GrowableByteArrayTest {

    @Test
    public void appendGrowsByTheStepAndKeepsEveryByte() {
        GrowableByteArray array = new GrowableByteArray();
        for (int i = 0; i < 33; i++) {
            assertEquals(i, array.append((byte) i));
        }
        assertEquals(33, array.length);
        // From capacity 32, needing 33 grows by the whole step, to 64.
        assertEquals(64, array.data.length);
        byte[] copy = new byte[33];
        array.copyTo(copy);
        for (int i = 0; i < 33; i++) {
            assertEquals(i, copy[i]);
        }
    }

    @Test
    public void aLargeStepIsTakenWholeFromEmpty() {
        GrowableByteArray array = new GrowableByteArray();
        // With growthStep 4, one byte appended to an empty array allocates the full step of four,
        // not just one.
        array.growthStep = 4;
        array.append((byte) 7);
        assertEquals(4, array.data.length);
    }
}
