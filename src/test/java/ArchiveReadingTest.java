/*
 * Builds a data archive byte by byte with Out, splits it into numbered chunk files next to the
 * test classes, and reads entries back through LevelLoader and SaveReader. The class setup swaps
 * System.out so the loader finds those files, and the teardown deletes every chunk file counted in
 * the shared files field. Each test checks one part of the entry format: values and references,
 * packed shorts, queued loads, absent entries and wrapped images.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data archive: chunk files read as one stream, the index,
 * entries of values in the object codec, packed shorts and references.
 */
public class ArchiveReadingTest {

    private static final String NAME = "archivetest";
    /**
     * Small enough that even a short archive spans several files, so reads must cross file
     * boundaries.
     */
    private static final int CHUNK = 16;
    private static PrintStream savedOut;
    private static File dir;
    /**
     * Highest chunk file count any test has written; archiveOf only raises it, so restore also
     * deletes files left by a longer archive.
     */
    private static int files;

    /** Writes the primitives of the codec (section 5). */
    static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        /**
         * Only the low eight bits are written, so callers may pass shifted ints unmasked, as i
         * does for its top byte.
         */
        Out b(int v) {
            bytes.write(v);
            return this;
        }

        Out i(int v) {
            return b(v >>> 24).b(v >>> 16 & 255).b(v >>> 8 & 255).b(v & 255);
        }

        /**
         * Packs a value in 7-bit groups, each shifted left one place, with the low bit set on
         * every byte but the last. One byte covers -64..63 (-1 gives 254), two cover -8192..8191
         * (129 gives 3 then 2), and anything else takes three.
         */
        Out s(int v) {
            if (v >= -64 && v <= 63) {
                return b(v << 1 & 255);
            }
            if (v >= -8192 && v <= 8191) {
                return b((v & 127) << 1 | 1).b((v >> 7) << 1 & 255);
            }
            return b((v & 127) << 1 | 1).b(((v >> 7) & 127) << 1 | 1).b((v >> 14) << 1 & 255);
        }

        /**
         * The length plus one, each character as a packed value, then a packed zero: "Quiz" takes
         * six packed values.
         */
        Out text(String t) {
            s(t.length() + 1);
            for (int k = 0; k < t.length(); k++) {
                s(t.charAt(k));
            }
            return s(0);
        }

        int size() {
            return bytes.size();
        }
    }

    @BeforeClass
    public static void openResourcesFromTestClassPath() throws Exception {
        // ActionRouter.openResource looks files up through System.out's class (MicroEmulator
        // redirects that lookup into the MIDlet jar); a PrintStream subclass of the test makes it
        // the test class path.
        savedOut = System.out;
        System.setOut(new PrintStream(savedOut, true) { });
        dir = new File(ArchiveReadingTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @AfterClass
    public static void restore() {
        System.setOut(savedOut);
        for (int k = 0; k < files; k++) {
            new File(dir, NAME + "." + k).delete();
        }
    }

    /**
     * Writes the index and the entries as one logical stream, split into chunk files of CHUNK
     * bytes (the first holding the 8-byte header), and opens it.
     */
    private static LevelLoader archiveOf(Out... entries) throws Exception {
        // The first entry starts after the 8-byte header, the packed entry count and one 4-byte
        // offset per entry: with two entries that is 8 + 1 + 8 = 17, already inside the second
        // chunk file.
        int offset = 8 + new Out().s(entries.length).size() + 4 * entries.length;
        Out all = new Out();
        all.i(CHUNK).i(0); // the total is filled in below
        all.s(entries.length);
        for (int k = 0; k < entries.length; k++) {
            all.i(offset);
            offset += entries[k].size();
        }
        for (int k = 0; k < entries.length; k++) {
            all.bytes.write(entries[k].bytes.toByteArray());
        }
        byte[] stream = all.bytes.toByteArray();
        for (int k = 0; k < 4; k++) {
            // The shift parses as 24 - 8 * k, so the total length lands big-endian in header bytes
            // 4..7.
            stream[4 + k] = (byte) (stream.length >>> 24 - 8 * k);
        }
        for (int at = 0; at < stream.length; at += CHUNK) {
            FileOutputStream f = new FileOutputStream(new File(dir, NAME + "." + at / CHUNK));
            f.write(stream, at, Math.min(CHUNK, stream.length - at));
            f.close();
            files = Math.max(files, at / CHUNK + 1);
        }
        return new LevelLoader(TextResources.toText(NAME));
    }

    @Test
    public void entriesAreReadAcrossChunkFilesThroughTheIndex() throws Exception {
        // entry 1: an Integer, a text, a palette, a reference to the text, null, a short table
        Out e1 = new Out();
        // Each inline value is s(0) followed by a type byte: 1 an Integer, 2 a text, 33 a palette,
        // 89 a short table.
        e1.b(0).i(1).s(99).i(6).i(4);
        e1.s(0).b(1).i(-5);
        e1.s(0).b(2).text("Quiz");
        // Two colours of three bytes plus a 4-byte int make the 10 bytes checked below: data[0] is
        // 255 read as the signed byte -1, and data[9] is the int's last byte 0x78.
        e1.s(0).b(33).s(2).b(255).b(0).b(0).b(0).b(0).b(255).i(0x12345678);
        // A packed value n of 2 or more refers to value n - 2, so 3 points back at the text (value
        // 1) and must yield the same object; the packed 1 that follows stands for null.
        e1.s(2 + 1);
        e1.s(1);
        e1.s(0).b(89).s(3).s(-1).s(200).s(-9000);
        // entry 0: one Integer
        Out e0 = new Out();
        e0.b(0).i(0).i(1).i(1).s(0).b(1).i(42);
        LevelLoader loader = archiveOf(e0, e1);
        assertTrue("the test needs several chunk files", files > 4);

        // Entry 1 first, then entry 0: the reader seeks back into the first chunk.
        SaveReader later = loader.createReader(1);
        later.restore(false);
        SaveReader earlier = loader.createReader(0);
        earlier.restore(false);

        assertTrue(later.isDone());
        assertEquals(-5, later.getInt(0));
        TextBuffer text = TextResources.toText(later.getValueAt(1));
        assertEquals("Quiz", ActionRouter.asString(text));
        ChunkReader palette = (ChunkReader) later.getValueAt(2);
        assertEquals(2 * 3 + 4, palette.data.length);
        assertEquals(-1, palette.data[0]);
        assertEquals(0x78, palette.data[9]);
        assertSame(text, later.getValueAt(3));
        assertNull(later.getValueAt(4));
        assertArrayEquals(new short[] { -1, 200, -9000 }, (short[]) later.getValueAt(5));
        assertEquals(42, earlier.getInt(0));
    }

    @Test
    public void packedShortsFollowTheSevenBitGroups() throws Exception {
        // The values sit on both sides of each packed width's bounds and at the ends of the short
        // range.
        short[] values = { 0, 1, -1, 63, -64, 64, -65, 8191, -8192, 8192, -8193, 32767, -32768, 129 };
        Out entry = new Out();
        entry.b(0).i(0).i(1).i(1).s(0).b(89).s(values.length);
        for (int k = 0; k < values.length - 1; k++) {
            entry.s(values[k]);
        }
        // 129 packed by hand: [(1 << 1) | 1, 1 << 1].
        entry.b(3).b(2);
        SaveReader reader = archiveOf(entry).createReader(0);
        reader.restore(false);
        assertArrayEquals(values, (short[]) reader.getValueAt(0));
    }

    @Test
    public void referencesIndexTheChildrensValuesBeforeTheOwnStack() throws Exception {
        SaveReader child = new SaveReader();
        child.valueCount = 2;
        child.values = new Object[] { "c0", "c1" };
        Out data = new Out();
        data.b(0).i(0).i(3).i(1);
        data.s(0).b(1).i(7);
        // With one child of two values, references count the child's values first: 3 picks c1 and
        // 4 picks index 2, the reader's own first value, the Integer 7.
        data.s(2 + 1);
        data.s(2 + 2);
        SaveReader reader = archiveOf(data).createReader(0);
        reader.setChildCount(1);
        reader.setChild(0, child);
        reader.restore(false);
        assertEquals("c1", reader.getValueAt(1));
        assertEquals(7, ((Integer) reader.getValueAt(2)).intValue());
    }

    @Test
    public void queuedLoadsAreAllReadInOnePass() throws Exception {
        Out entry = new Out();
        entry.b(0).i(0).i(1).i(1).s(0).b(1).i(42);
        LevelLoader loader = archiveOf(entry, entry);
        SaveReader first = loader.createReader(0);
        SaveReader second = loader.createReader(1);
        java.util.Vector queue = new java.util.Vector();
        // processQueue reads both queued readers in one pass and leaves the queue empty.
        ActionRouter.enqueue(first, queue);
        ActionRouter.enqueue(second, queue);
        ActionRouter.processQueue(queue);
        assertTrue(queue.isEmpty());
        assertEquals(42, second.getInt(0));
    }

    @Test
    public void anEntryMarkedAbsentReadsNothing() throws Exception {
        // A leading 1 marks the entry absent: restore reads no values, leaves values null and the
        // reader not done.
        SaveReader reader = archiveOf(new Out().b(1).i(0).i(1).i(1)).createReader(0);
        reader.restore(false);
        assertFalse(reader.isDone());
        assertNull(reader.values);
    }

    @Test
    public void aWrappedImageWithoutItsOwnPaletteIsACopyOfItsSource() throws Exception {
        // Registers the desktop device so the PNG bytes can be turned into an MIDP image.
        Host.images();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        SaveReader child = new SaveReader();
        child.valueCount = 1;
        child.values = new Object[] { new ImageAsset(1) };
        ((ImageAsset) child.values[0]).imageData = png.toByteArray();
        // the wrapped image (22): its source is the child's value, its palette null
        SaveReader reader = archiveOf(new Out().b(0).i(0).i(1).i(1).s(0).b(22).s(2).s(1)).createReader(0);
        reader.setChildCount(1);
        reader.setChild(0, child);
        reader.restore(false);
        assertEquals(3, ((ImageAsset) reader.getValueAt(0)).image.getWidth());
    }
}
