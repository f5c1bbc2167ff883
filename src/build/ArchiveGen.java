/*
 * Turns a line-based text description into encoded entry bodies and packs them into one archive
 * file with a fixed-size offset index. main first parses every line into Entry objects holding
 * trees of Node objects. While parsing, it records each character of quoted text in usedChars, and
 * it adds the characters of the moregames file before any encoding. That order matters because
 * Writer.font renders glyphs only for usedChars, and Writer reads the global entries map to count
 * dependency values. A separate Writer encodes each entry body; a localised key gets five bodies,
 * one per language, and any slot left without a body gets emptyEntry.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build tool (not part of the MIDlet): writes the data archive /gamelib.0 from its plain text
 * description, in the format that the game's readers read: the chunk header and entry index of
 * ArchiveReader and LevelLoader, the entries and values of SaveReader, and the objects of
 * TextResources.readEntry and the load methods of the classes it builds. Entries that the
 * description leaves out are written empty.
 *
 * usage: java ArchiveGen.java DESCRIPTION OUTPUT_DIRECTORY
 *
 * The description is read line by line; '#' starts a comment. An entry starts with
 * "entry KEY title...", KEY being the entry number or a localised base (16L, 17L, 18L, 29L, 58L),
 * whose block is written for each of the five languages; "entry KEY like OTHER" writes OTHER's
 * body into KEY too. A text of a localised entry gives its five strings, in the order de en es fr
 * it, on its line or on the lines below it that start with a quote. "deps K1 K2 ..." lists the keys the game loads
 * before the entry (TileRenderer.listDependencies), in that order: "K:i" refers to value i of
 * dependency K. Every other line is an object: "[role:] [@name] kind args...". Top-level objects
 * are the entry's values 0, 1, 2, ... in order; an object's children are the lines indented below
 * it. An object field is given as field=REF (@name, K:i or null), as an inline text
 * (field="..."), or as a child line "field: kind args...".
 *
 * The plain file "moregames" beside the description (the More games page's catalogue, read by
 * MoreGamesCatalog) is copied into the output directory as it is.
 */
public class ArchiveGen {

    /**
     * Directory that font() loads the two TrueType files from; if a file is missing there, font()
     * throws and the whole run stops.
     */
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";
    /**
     * Maps each localised base key to the first of its five consecutive entry numbers, with the
     * language index added. For example, "17L" fills entries 77..81, and "58L" ends at 96, the
     * last slot below ENTRIES.
     */
    static final Map<String, Integer> LOCALISED = Map.of("16L", 72, "17L", 77, "18L", 82, "29L", 87, "58L", 92);
    /**
     * Number of index slots. A numeric entry key must lie in 0..96, or the bodies array rejects
     * it. Since 97 exceeds 63, its packed count takes two bytes.
     */
    static final int ENTRIES = 97;

    /**
     * One object line of the description. role is the token before a trailing colon and name the
     * token after '@'. pos holds numbers and quoted strings in order, with their quotes kept. opt
     * holds key=value tokens and bare words, which map to "". kids holds the lines indented below
     * it. line is kept only for error messages.
     */
    static class Node {
        String role, name, kind;
        List<String> pos = new ArrayList<>();
        /**
         * Insertion order matters here: palette writes its colours in the order their keys appear,
         * and firstKey takes the first bare word as a reference target.
         */
        Map<String, String> opt = new LinkedHashMap<>();
        List<Node> kids = new ArrayList<>();
        int line, indent;
    }

    /**
     * like names another entry whose values and deps are encoded in this entry's slot. The order
     * of deps fixes how references are numbered (see Writer.ref).
     */
    static class Entry {
        String key, like;
        List<String> deps = new ArrayList<>();
        List<Node> values = new ArrayList<>();
    }

    /**
     * Filled completely by parse before any Writer runs, because each Writer looks up its
     * dependencies' value counts here.
     */
    static final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Code units of every quoted string read; font() draws glyphs only for these, plus space and
     * the digits.
     */
    static final TreeSet<Integer> usedChars = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        // Parsing must finish first, so that entries and usedChars are complete before moregames
        // adds to usedChars and before any font is rendered.
        parse(Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8));
        // The plain "moregames" file beside the description goes into the jar as it is; the fonts
        // take its characters too.
        File games = new File(new File(args[0]).getAbsoluteFile().getParentFile(), "moregames");
        for (String line : Files.readAllLines(games.toPath(), StandardCharsets.UTF_8)) {
            // Lines starting with '#' become "", which noteText ignores because it does not start
            // with a quote; any other line is wrapped in quotes so that noteText records its
            // characters.
            noteText(line.startsWith("#") ? "" : "\"" + line + "\"");
        }
        new File(args[1]).mkdirs();
        // REPLACE_EXISTING lets repeated runs overwrite the copy left by an earlier run.
        Files.copy(games.toPath(), new File(args[1], "moregames").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Indexed by entry number; slots still null after the loop get emptyEntry when the index
        // is built.
        byte[][] bodies = new byte[ENTRIES][];
        for (Entry e : entries.values()) {
            // The body comes from src, but the slot and the language follow e's own key. A numeric
            // key that is "like" a localised entry is therefore encoded with lang -1, so
            // five-string texts in src fail there.
            Entry src = e.like != null ? entries.get(e.like) : e;
            if (LOCALISED.containsKey(e.key)) {
                for (int lang = 0; lang < 5; lang++) {
                    // Each language gets a fresh Writer, so object numbering and named slots
                    // restart in every one of the five bodies.
                    bodies[LOCALISED.get(e.key) + lang] = new Writer(src, lang).entry();
                }
            } else {
                // A key that is neither localised nor numeric throws NumberFormatException here.
                bodies[Integer.parseInt(e.key)] = new Writer(src, -1).entry();
            }
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        // The header is a 4-byte first field, a 4-byte total, the packed entry count and one
        // 4-byte offset per entry: 8 + 2 + 4*97 = 398 bytes.
        int headerSize = 8 + vshortBytes(ENTRIES).length + 4 * ENTRIES;
        // Offsets are absolute file positions, so the first body starts at 398.
        int offset = headerSize;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        index.write(vshortBytes(ENTRIES));
        for (int i = 0; i < ENTRIES; i++) {
            byte[] body = bodies[i] != null ? bodies[i] : emptyEntry();
            index.write(int32(offset));
            data.write(body);
            offset += body.length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(int32(0)); // first = 0: one file holds the whole stream
        // After the loop, offset is the total file length: the header plus all bodies.
        out.write(int32(offset));
        out.write(index.toByteArray());
        out.write(data.toByteArray());
        File dir = new File(args[1]);
        dir.mkdirs();
        try (FileOutputStream f = new FileOutputStream(new File(dir, "gamelib.0"))) {
            f.write(out.toByteArray());
        }
        System.out.println("ArchiveGen: gamelib.0, " + offset + " bytes, " + entries.size() + " entries described");
    }

    // ---- description -------------------------------------------------------------------------

    static void parse(List<String> lines) {
        // cur is the entry being filled. stack holds the chain of open nodes, from a top-level
        // value down to the last object line read, each one more deeply indented than the one
        // before it.
        Entry cur = null;
        List<Node> stack = new ArrayList<>();
        for (int n = 0; n < lines.size(); n++) {
            // Comments are removed before the blank check, so a line holding only a comment is
            // skipped.
            String raw = stripComment(lines.get(n));
            if (raw.trim().isEmpty()) {
                continue;
            }
            int indent = 0;
            // Only spaces count as indent. raw is not blank at this point, so the loop stops
            // before the end of the string.
            while (raw.charAt(indent) == ' ') {
                indent++;
            }
            List<String> tok = tokens(raw.trim(), n + 1);
            if (tok.get(0).equals("entry")) {
                cur = new Entry();
                cur.key = tok.get(1);
                // Tokens after the key are the title and are ignored, unless the third token is
                // "like" and a fourth one follows.
                cur.like = tok.size() > 3 && tok.get(2).equals("like") ? tok.get(3) : null;
                if (entries.put(cur.key, cur) != null) {
                    fail(n + 1, "entry " + cur.key + " twice");
                }
                // Clearing the stack makes the new entry's first object a top-level value instead
                // of a child of the previous entry's last node.
                stack.clear();
                continue;
            }
            if (cur == null) {
                fail(n + 1, "object outside an entry");
            }
            // A line starting with a quote adds more strings to the last object line read (the top
            // of the stack), whatever its indent; this is how five-language texts run across
            // several lines.
            if (tok.get(0).startsWith("\"") && !stack.isEmpty()) {
                // more strings of the text above (its other languages)
                for (String t : tok) {
                    stack.get(stack.size() - 1).pos.add(t);
                    noteText(t);
                }
                continue;
            }
            if (tok.get(0).equals("deps")) {
                // Several deps lines append to one list, in the order they appear.
                cur.deps.addAll(tok.subList(1, tok.size()));
                continue;
            }
            Node node = new Node();
            node.line = n + 1;
            node.indent = indent;
            int i = 0;
            // Only the first token can be a role; replace removes every colon in it.
            if (tok.get(i).endsWith(":")) {
                node.role = tok.get(i++).replace(":", "");
            }
            if (tok.get(i).startsWith("@")) {
                node.name = tok.get(i++).substring(1);
            }
            node.kind = tok.get(i++);
            for (; i < tok.size(); i++) {
                String t = tok.get(i);
                int eq = t.indexOf('=');
                // Example: text="Play" stores opt text -> "\"Play\"", quotes kept, so that field()
                // sees it as inline text; noteText records its characters.
                if (eq > 0 && !t.startsWith("\"")) {
                    node.opt.put(t.substring(0, eq), t.substring(eq + 1));
                    noteText(t.substring(eq + 1));
                } else if (t.matches("-?[0-9]+") || t.startsWith("\"")) {
                    node.pos.add(t);
                    noteText(t);
                } else {
                    // Bare words become flags with an empty value. They also carry reference
                    // targets and colours: "ref @logo" gives opt {@logo=""}, and "palette 255,0,0
                    // 0,0,255" gives two colour keys.
                    node.opt.put(t, "");
                }
            }
            // Popping every node at the same or a deeper indent leaves the nearest shallower line
            // on top as the parent. With lines at indents 0, 2, 2, the second indent-2 line pops
            // the first and attaches to the indent-0 line.
            while (!stack.isEmpty() && stack.get(stack.size() - 1).indent >= indent) {
                stack.remove(stack.size() - 1);
            }
            if (stack.isEmpty()) {
                // A top-level role must equal the value's index; for example "2: text ..." is
                // accepted only as the third value. On child lines a role names a field instead.
                if (node.role != null && !node.role.equals(String.valueOf(cur.values.size()))) {
                    fail(n + 1, "value " + node.role + " where value " + cur.values.size() + " comes");
                }
                cur.values.add(node);
            } else {
                stack.get(stack.size() - 1).kids.add(node);
            }
            // Every node is pushed, children included, so that more deeply indented lines nest
            // under it.
            stack.add(node);
        }
    }

    /**
     * Only tokens starting with a quote are recorded. Characters are taken as UTF-16 code units
     * after unquote, so "\n" adds a newline, which font() later drops.
     */
    static void noteText(String t) {
        if (t.startsWith("\"")) {
            for (char c : unquote(t).toCharArray()) {
                usedChars.add((int) c);
            }
        }
    }

    /**
     * A '#' counts only outside quotes; every '"' toggles the quoted state, since there is no
     * escape for a quote.
     */
    static String stripComment(String s) {
        boolean q = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                q = !q;
            } else if (c == '#' && !q) {
                return s.substring(0, i);
            }
        }
        return s;
    }

    /**
     * Splits on spaces outside quotes, with the quotes kept in the token: text="Hello world" stays
     * one token, and runs of spaces produce no empty tokens. An odd number of quotes fails.
     */
    static List<String> tokens(String s, int line) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        boolean q = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                q = !q;
            }
            if (c == ' ' && !q) {
                if (b.length() > 0) {
                    out.add(b.toString());
                }
                b.setLength(0);
            } else {
                b.append(c);
            }
        }
        if (q) {
            fail(line, "unclosed quote");
        }
        if (b.length() > 0) {
            out.add(b.toString());
        }
        return out;
    }

    /**
     * Takes the text between the first and the last quote, so field="x" yields x; the only escape
     * translated is backslash-n to a newline.
     */
    static String unquote(String t) {
        int a = t.indexOf('"');
        return t.substring(a + 1, t.lastIndexOf('"')).replace("\\n", "\n");
    }

    static void fail(int line, String msg) {
        // The exception stops the run at the first error, so the return values written after
        // fail() calls are never used.
        throw new IllegalArgumentException("description line " + line + ": " + msg);
    }

    // ---- encoding -----------------------------------------------------------------------------

    static byte[] emptyEntry() {
        // This is the same layout that entry() writes, with every field zero: 1 flag byte plus
        // three 4-byte ints, 13 bytes.
        return new byte[13]; // flag 0, n 0, valueCount 0, objectCount 0
    }

    /** Encodes one entry: its values and their objects, numbered in reading order. */
    static class Writer {
        final Entry e;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Map<String, Integer> slots = new HashMap<>();
        final int lang; // 0..4 (de en es fr it) in a localised entry, else -1
        /**
         * depValues is the total value count of all dependencies; this body's own objects are
         * referenced from that offset upward. objects counts the objects written so far, including
         * those written without value().
         */
        int depValues, objects;

        Writer(Entry e, int lang) {
            this.e = e;
            this.lang = lang;
            for (String d : e.deps) {
                // A dependency that is not described counts as zero values.
                depValues += depEntry(d).values.size();
            }
        }

        Entry depEntry(String key) {
            Entry d = entries.get(key);
            return d != null ? d : new Entry(); // an entry not described is empty
        }

        byte[] entry() {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The values are encoded into out first, so that the object count is known before the
            // header is written ahead of them. Top-level values are always typed.
            for (Node v : e.values) {
                value(v, -1, true);
            }
            body.write(0);
            body.writeBytes(int32(0));
            body.writeBytes(int32(e.values.size()));
            body.writeBytes(int32(objects));
            body.writeBytes(out.toByteArray());
            return body.toByteArray();
        }

        /** A VALUE: a reference, null, or an inline object (with its type byte when typed). */
        void value(Node n, int code, boolean typed) {
            if (n == null || n.kind.equals("null")) {
                vshort(1);
            } else if (n.kind.equals("ref")) {
                // The target comes from the first positional token if there is one, otherwise from
                // the first bare word. Example: if @logo has slot 3 and depValues is 5, this
                // writes vshort(10).
                vshort(2 + ref(n.pos.isEmpty() ? firstKey(n) : n.pos.get(0), n.line));
            } else {
                int c = code(n);
                if (code >= 0 && !typed && c != code) {
                    fail(n.line, n.kind + " where code " + code + " is read");
                }
                vshort(0);
                if (typed) {
                    out.write(c);
                }
                // The slot is taken before the payload, so an object's children get higher numbers
                // (pre-order), and a child can reference its ancestors by name but not objects
                // read after it.
                int slot = objects++;
                if (n.name != null) {
                    slots.put(n.name, slot);
                }
                payload(n, c);
            }
        }

        String firstKey(Node n) {
            return n.opt.keySet().iterator().next();
        }

        /** The reference index of @name (own objects) or K:i (value i of dependency K). */
        int ref(String r, int line) {
            // Own objects are numbered after all dependency values. Example: with deps "16L 3",
            // where 16L has 2 values and 3 has 4, "3:1" gives 2+1=3 and own slot 0 gives 6.
            if (r.startsWith("@")) {
                Integer s = slots.get(r.substring(1));
                if (s == null) {
                    fail(line, "no object " + r + " read before this point");
                }
                return depValues + s;
            }
            // Splitting at the last colon lets the key itself contain colons.
            int colon = r.lastIndexOf(':');
            String key = r.substring(0, colon);
            int i = Integer.parseInt(r.substring(colon + 1));
            int base = 0;
            for (String d : e.deps) {
                if (d.equals(key)) {
                    if (i >= depEntry(d).values.size()) {
                        fail(line, r + ": no such value");
                    }
                    return base + i;
                }
                base += depEntry(d).values.size();
            }
            fail(line, r + ": " + key + " is not a dependency of entry " + e.key);
            return 0;
        }

        /** An object field: field=REF, field="text", a child line "field: ...", or null. */
        void field(Node n, String name, int code, boolean typed) {
            // An option takes precedence over a child line: a quoted value becomes an inline text,
            // "null" becomes null, and anything else becomes a reference. If neither an option nor
            // a child with that role exists, the field is written as null.
            String v = n.opt.get(name);
            if (v != null && v.startsWith("\"")) {
                // A synthetic node lets inline text go through value(), so the text gets its own
                // object number and the untyped kind check still applies.
                Node t = new Node();
                t.kind = "text";
                t.pos.add(v);
                t.line = n.line;
                value(t, code, typed);
                return;
            }
            if (v != null) {
                if (v.equals("null")) {
                    vshort(1);
                } else {
                    vshort(2 + ref(v, n.line));
                }
                return;
            }
            for (Node k : n.kids) {
                if (name.equals(k.role)) {
                    value(k, code, typed);
                    return;
                }
            }
            vshort(1);
        }

        int code(Node n) {
            // These are the type bytes written for typed values. "null" and "ref" never get here,
            // because value() handles them first.
            switch (n.kind) {
            case "int": return 1;
            case "text": return 2;
            case "bytes": return 3;
            case "image": return 21;
            case "palette": return 33;
            case "shorts": return 89;
            case "font": return 113;
            case "frames": return 37;
            case "box": return 67;
            case "sprite": return 68;
            case "picture": return 65;
            case "icon": return 66;
            case "fill": return 69;
            case "label": return 70;
            case "tile": return 71;
            case "scroller": return 72;
            case "menu": return 73;
            case "button": return 97;
            case "timeline": return 74;
            case "channel": return 75;
            case "sound": return 115;
            }
            fail(n.line, "unknown kind " + n.kind);
            return 0;
        }

        void payload(Node n, int c) {
            // Each case writes its fields in a fixed order. Multi-byte ints are big-endian through
            // int32w, and shorts go through the packed format of vshortBytes.
            switch (c) {
            case 1:
                int32w(num(n, 0));
                break;
            case 2: {
                String s = textOf(n);
                // The count is the characters plus a terminator. For example, "Hi" writes
                // vshort(3), 72 and 105 as two bytes each (both above 63), then a one-byte 0: six
                // bytes in all.
                vshort(s.length() + 1);
                for (char ch : s.toCharArray()) {
                    vshort((short) ch);
                }
                vshort(0);
                break;
            }
            case 3: {
                int32w(n.pos.size());
                for (String b : n.pos) {
                    // write keeps only the low 8 bits, so 255 and -1 give the same byte.
                    out.write(Integer.parseInt(b));
                }
                break;
            }
            case 21:
                image(n);
                break;
            case 33: {
                List<int[]> colours = new ArrayList<>();
                // Every option key is read as a colour, so every token on a palette line other
                // than numbers and strings must be R,G,B.
                for (String k : n.opt.keySet()) {
                    colours.add(rgb(k));
                }
                palette(colours);
                break;
            }
            case 89:
                // Values outside the short range wrap, because vshortBytes casts to short.
                vshort(n.pos.size());
                for (String s : n.pos) {
                    vshort(Integer.parseInt(s));
                }
                break;
            case 113:
                font(n);
                break;
            case 37:
                field(n, "image", 21, true);
                List<Node> frames = new ArrayList<>();
                for (Node k : n.kids) {
                    if (k.kind.equals("frame")) {
                        frames.add(k);
                    }
                }
                vshort(frames.size());
                for (Node f : frames) {
                    for (int i = 0; i < 8; i++) {
                        // Each frame has exactly eight shorts: missing numbers are written as 0,
                        // and numbers beyond the eighth are ignored.
                        vshort(i < f.pos.size() ? num(f, i) : 0);
                    }
                }
                break;
            case 67:
                widget(n);
                break;
            case 68:
                sprite(n);
                break;
            case 65:
                widget(n);
                field(n, "image", 21, true);
                out.write(optNum(n, "repeat", 0));
                break;
            case 66:
                widget(n);
                // A constant packed 1, the same code value() writes for null, comes before the
                // keep byte.
                vshort(1);
                out.write(optNum(n, "keep", 0));
                field(n, "frames", 37, true);
                int32w(optNum(n, "frame", 0));
                break;
            case 69: {
                widget(n);
                // Each component keeps only its low byte when written.
                int[] c3 = rgb(n.opt.get("rgb"));
                out.write(c3[0]);
                out.write(c3[1]);
                out.write(c3[2]);
                break;
            }
            case 70: {
                widget(n);
                field(n, "text", 2, true);
                field(n, "font", 113, true);
                // Without hfont, the font field is encoded a second time; an inline font child
                // then becomes a second, separate object with its own number, while a font
                // reference just points to the same target again.
                field(n, n.opt.containsKey("hfont") ? "hfont" : "font", 113, true);
                String a = n.opt.getOrDefault("align", "left");
                out.write(a.equals("centre") ? 1 : a.equals("right") ? 2 : 0);
                out.write(n.opt.containsKey("highlighted") ? 1 : 0);
                vshort(optNum(n, "wrap", 0));
                break;
            }
            case 71:
                sprite(n);
                field(n, "frames", 37, true);
                vshort(optNum(n, "frame", 0));
                break;
            case 97:
                sprite(n);
                field(n, "target", 67, true);
                out.write(n.opt.containsKey("noinput") ? 0 : 1);
                // With no type option the default -1 is written as the byte 0xFF.
                out.write(optNum(n, "type", -1));
                vshort(optNum(n, "command", 0));
                out.write(n.opt.containsKey("repeat") ? 1 : 0);
                break;
            case 72:
            case 73: {
                sprite(n);
                field(n, "forward", 97, true);
                field(n, "back", 97, true);
                field(n, "host", 68, true);
                out.write(n.opt.containsKey("horizontal") ? 0 : 1);
                out.write(n.opt.containsKey("centred") ? 1 : 0);
                String[] items = n.opt.getOrDefault("items", "").split(",");
                // "".split(",") returns one empty string, so a missing items option gives a count
                // of 0. Example: items=@a,@b capacity=5 writes 2 and 5; capacity=1 writes 2 and 2.
                int count = items[0].isEmpty() ? 0 : items.length;
                int32w(count);
                int32w(Math.max(count, optNum(n, "capacity", count)));
                for (int i = 0; i < count; i++) {
                    vshort(2 + ref(items[i], n.line));
                }
                if (c == 73) {
                    int32w(optNum(n, "focus", 0));
                    out.write(optNum(n, "flags", 0));
                }
                break;
            }
            case 74: {
                int32w(optNum(n, "start", 0));
                out.write(n.opt.containsKey("stopped") ? 1 : 0);
                int32w(optNum(n, "speed", 65536));
                List<Node> ls = new ArrayList<>();
                for (Node k : n.kids) {
                    if ("listener".equals(k.role)) {
                        ls.add(k);
                    }
                }
                vshort(ls.size());
                for (Node k : ls) {
                    // Listeners are typed, so code 0 is never checked against their kind.
                    value(k, 0, true);
                }
                break;
            }
            case 115: {
                // MediaPlayer: the format (0: audio/x-wav), then the clip's bytes
                byte[] wav = wav(optNum(n, "ms", 200), optNum(n, "hz", 440));
                int32w(0);
                int32w(wav.length);
                out.writeBytes(wav);
                break;
            }
            case 75: {
                // Typed, so the owner may be any kind.
                field(n, "owner", 0, true);
                int32w(optNum(n, "prop", 0));
                out.write(n.opt.containsKey("absolute") ? 1 : 0);
                // keys=n, then per key: time v0 .. v(n-1), all in the positional list; or a
                // short table of its own (table=REF or a "table:" child)
                if (n.pos.isEmpty()) {
                    // Untyped here, so an inline table child must be of kind shorts, while a
                    // reference or null skips that check.
                    field(n, "table", 89, false);
                    break;
                }
                int per = optNum(n, "keys", 1);
                // The inline short table is written by hand: the 0 marks an inline object and
                // takes an object number without a name. Example: keys=2 with six numbers writes
                // vshort(7), vshort(2), then the six shorts.
                vshort(0);
                objects++;
                vshort(n.pos.size() + 1);
                vshort(per);
                for (String s : n.pos) {
                    vshort(Integer.parseInt(s));
                }
                break;
            }
            default:
                fail(n.line, "no payload for code " + c);
            }
        }

        String textOf(Node n) {
            List<String> q = new ArrayList<>();
            for (String p : n.pos) {
                if (p.startsWith("\"")) {
                    q.add(unquote(p));
                }
            }
            // Five strings pick the body's language. A single string is used for all five
            // languages, and any other count, or five in a non-localised body, fails.
            if (q.size() == 5 && lang >= 0) {
                return q.get(lang);
            }
            if (q.size() != 1) {
                fail(n.line, "a text takes one string, or five (de en es fr it) in a localised entry");
            }
            return q.get(0);
        }

        /** W: x, y, width, height, shown. */
        void widget(Node n) {
            // The first four positional numbers are x, y, width and height and are required.
            // "hidden" writes 0 into the shown byte.
            for (int i = 0; i < 4; i++) {
                vshort(num(n, i));
            }
            out.write(n.opt.containsKey("hidden") ? 0 : 1);
        }

        /** S: W, scroll x/y, clip, alpha, then the children (lines without a role). */
        void sprite(Node n) {
            widget(n);
            // scroll is given as "x,y" and defaults to 0,0; alpha defaults to 255.
            int[] scroll = n.opt.containsKey("scroll") ? pair(n.opt.get("scroll")) : new int[2];
            vshort(scroll[0]);
            vshort(scroll[1]);
            out.write(n.opt.containsKey("clip") ? 1 : 0);
            out.write(optNum(n, "alpha", 255));
            List<Node> kids = new ArrayList<>();
            for (Node k : n.kids) {
                // Frame lines and role-bearing children (fields) are skipped here. The remaining
                // children are typed values, so any kind passes the code-67 position, and they are
                // written after the node's own fields, which gives them higher slot numbers.
                if (k.role == null && !k.kind.equals("frame")) {
                    kids.add(k);
                }
            }
            vshort(kids.size());
            for (Node k : kids) {
                value(k, 67, true);
            }
        }

        /** A placeholder sound: a WAV (8 kHz, 8-bit mono PCM) of a plain square tone. */
        static byte[] wav(int ms, int hz) {
            // 8000 samples per second means 8 per millisecond: 200 ms gives 1600 data bytes and a
            // 1644-byte file (44-byte header), with a RIFF size of 36+n.
            int n = 8 * ms;
            ByteArrayOutputStream w = new ByteArrayOutputStream();
            w.writeBytes("RIFF".getBytes());
            w.writeBytes(le(36 + n, 4));
            w.writeBytes("WAVEfmt ".getBytes());
            w.writeBytes(le(16, 4));
            w.writeBytes(le(1, 2)); // PCM
            w.writeBytes(le(1, 2)); // mono
            w.writeBytes(le(8000, 4));
            w.writeBytes(le(8000, 4));
            w.writeBytes(le(1, 2));
            w.writeBytes(le(8, 2));
            w.writeBytes("data".getBytes());
            w.writeBytes(le(n, 4));
            for (int i = 0; i < n; i++) {
                // The integer quotient changes parity every 8000/(2*hz) samples, about every 9
                // samples at 440 Hz. 8-bit PCM is unsigned around 128, so 160 and 96 form a square
                // wave around the midpoint.
                w.write(i * hz * 2 / 8000 % 2 == 0 ? 160 : 96);
            }
            return w.toByteArray();
        }

        /**
         * Little-endian, as the RIFF fields require, unlike the big-endian int32.
         */
        static byte[] le(int v, int bytes) {
            byte[] b = new byte[bytes];
            for (int i = 0; i < bytes; i++) {
                b[i] = (byte) (v >> 8 * i);
            }
            return b;
        }

        /** A blank placeholder image: width, height, one colour (rgb=R,G,B, or transparent). */
        void image(Node n) {
            int w = num(n, 0), h = num(n, 1);
            boolean clear = n.opt.containsKey("transparent");
            int[] c = clear ? new int[3] : rgb(n.opt.getOrDefault("rgb", "128,128,128"));
            // Every row is a 0 filter byte and w zero bytes, so every pixel uses palette index 0.
            // For example, a 4x2 image has 10 row bytes.
            byte[] rows = new byte[(w + 1) * h]; // filter 0, one palette index (0) per pixel
            // Colour type 3 is indexed. With "transparent", a one-entry tRNS of 0 makes index 0
            // fully transparent, and the colour becomes 0,0,0.
            pngImage(w, h, 3, rows, 1, clear ? new byte[] { 0 } : null, n.opt.containsKey("keep"));
            List<int[]> pal = new ArrayList<>();
            pal.add(c);
            // The palette is written after the image data as an untyped inline object, so the
            // object counter is advanced by hand.
            vshort(0); // VALUE(33) inline, no type byte
            objects++;
            palette(pal);
        }

        /** ImageAsset(1): the PNG's chunk bodies, without the palette value. */
        void pngImage(int w, int h, int colourType, byte[] rows, int paletteSize, byte[] trns, boolean keep) {
            // Only width, height, bit depth 8 and the colour type are set; compression, filter and
            // interlace stay 0.
            byte[] ihdr = new byte[13];
            System.arraycopy(int32(w), 0, ihdr, 0, 4);
            System.arraycopy(int32(h), 0, ihdr, 4, 4);
            ihdr[8] = 8;
            ihdr[9] = (byte) colourType;
            Deflater d = new Deflater(9);
            d.setInput(rows);
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!d.finished()) {
                // Deflater produces a zlib stream, as PNG IDAT data requires.
                z.write(buf, 0, d.deflate(buf));
            }
            byte[] idat = z.toByteArray();
            int t = trns == null ? 0 : trns.length;
            // This counts the chunk bytes after the keep byte: 13 IHDR + 4 CRC + 4 IDAT length + 4
            // IDAT CRC = 25, plus the IDAT data, plus t+4 when a tRNS chunk is present.
            int32w(idat.length + 25 + (t > 0 ? t + 4 : 0));
            vshort(paletteSize);
            vshort(t);
            out.write(keep ? 1 : 0);
            out.writeBytes(ihdr);
            out.writeBytes(crc("IHDR", ihdr));
            if (t > 0) {
                // No length precedes the tRNS data; the vshort t written above gives it.
                out.writeBytes(trns);
                out.writeBytes(crc("tRNS", trns));
            }
            out.writeBytes(int32(idat.length));
            out.writeBytes(idat);
            out.writeBytes(crc("IDAT", idat));
        }

        /** ChunkReader: vshort n, 3n bytes RGB, CRC of "PLTE" + RGB. */
        void palette(List<int[]> colours) {
            byte[] p = new byte[colours.size() * 3];
            for (int i = 0; i < colours.size(); i++) {
                for (int k = 0; k < 3; k++) {
                    // Components keep only their low byte.
                    p[3 * i + k] = (byte) colours.get(i)[k];
                }
            }
            vshort(colours.size());
            out.writeBytes(p);
            out.writeBytes(crc("PLTE", p));
        }

        /**
         * A font (MediaPlayer 0): its metrics (KerningTable: glyph table, header) and its glyph
         * sheet (Animation over an RGBA image), rendered from DejaVu Sans for the characters that
         * the description's texts use.
         */
        void font(Node n) {
            // Defaults are a size of 16 and the colour white.
            int size = optNum(n, "size", 16);
            int[] c = rgb(n.opt.getOrDefault("rgb", "255,255,255"));
            Font f;
            try {
                f = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR
                        + (n.opt.containsKey("bold") ? "DejaVuSans-Bold.ttf" : "DejaVuSans.ttf"))).deriveFont((float) size);
            } catch (Exception ex) {
                throw new RuntimeException("font: " + ex, ex);
            }
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D pg = probe.createGraphics();
            pg.setFont(f);
            FontMetrics fm = pg.getFontMetrics();
            int lineHeight = fm.getAscent() + fm.getDescent();
            // A copy, so adding space and the digits leaves the shared set unchanged; the TreeSet
            // orders glyphs by character code.
            TreeSet<Integer> chars = new TreeSet<>(usedChars);
            chars.add(32);
            // the digits, for the numbers that the game writes
            for (int ch = '0'; ch <= '9'; ch++) {
                chars.add(ch);
            }
            // Control characters, such as the newline from "\n", get no glyph.
            chars.removeIf(ch -> ch < 32);
            int[] widths = new int[chars.size()];
            int sheetW = 0, k = 0;
            for (int ch : chars) {
                // A width of at least 1 keeps zero-width glyphs in their own cell. For example,
                // widths 5, 9 and 7 give sheetW 27 and x positions 0, 7 and 18.
                widths[k] = Math.max(1, fm.charWidth(ch));
                sheetW += widths[k++] + 2; // a gap, so that no glyph reaches into the next one
            }
            BufferedImage sheet = new BufferedImage(sheetW, lineHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(f);
            g.setColor(new Color(c[0], c[1], c[2]));
            short[] table = new short[chars.size() * 8];
            int x = 0;
            k = 0;
            for (int ch : chars) {
                // Drawing at the ascent puts the baseline so that each glyph fits within
                // lineHeight rows.
                g.drawString(String.valueOf((char) ch), x, fm.getAscent());
                // Eight shorts per glyph: its x on the sheet, 0, width, line height, 0, 0, width
                // and the character code.
                short[] e = { (short) x, 0, (short) widths[k], (short) lineHeight, 0, 0, (short) widths[k], (short) ch };
                System.arraycopy(e, 0, table, k * 8, 8);
                x += widths[k++] + 2;
            }
            g.dispose();
            pg.dispose();
            // MediaPlayer: VALUE(112*) metrics
            vshort(0);
            out.write(112);
            objects++;
            vshort(0); // VALUE(52) glyph table
            objects++;
            // The length is counted in shorts, 8 per glyph.
            vshort(table.length);
            for (short s : table) {
                vshort(s);
            }
            int32w(0);
            byte[] header = new byte[17];
            header[0] = 3; // version 3: no pair kerning
            // Only the version and line height are set; the remaining header bytes stay zero.
            header[1] = (byte) lineHeight;
            header[2] = 0;
            out.writeBytes(header);
            // VALUE(37*) glyph sheet: VALUE(21*) image, no frames of its own
            vshort(0);
            out.write(37);
            objects++;
            vshort(0);
            out.write(21);
            objects++;
            // Each row is a 0 filter byte, then the pixel ints converted from ARGB to R,G,B,A
            // bytes, four per pixel.
            byte[] rows = new byte[(sheetW * 4 + 1) * lineHeight];
            int p = 0;
            for (int yy = 0; yy < lineHeight; yy++) {
                rows[p++] = 0;
                for (int xx = 0; xx < sheetW; xx++) {
                    int argb = sheet.getRGB(xx, yy);
                    rows[p++] = (byte) (argb >> 16);
                    rows[p++] = (byte) (argb >> 8);
                    rows[p++] = (byte) argb;
                    rows[p++] = (byte) (argb >>> 24);
                }
            }
            // Colour type 6 is RGBA, with no palette entries and no tRNS.
            pngImage(sheetW, lineHeight, 6, rows, 0, null, false);
            vshort(1); // no palette
            // A frame count of zero, which completes the case-37 layout after its image.
            vshort(0);
        }

        int num(Node n, int i) {
            // Fails if the numbers are too few; a quoted string at that index throws
            // NumberFormatException.
            if (i >= n.pos.size()) {
                fail(n.line, n.kind + ": number " + (i + 1) + " missing");
            }
            return Integer.parseInt(n.pos.get(i));
        }

        int optNum(Node n, String key, int dflt) {
            String v = n.opt.get(key);
            // The default applies only when the key is absent; a flag given without a value parses
            // "" and throws.
            return v == null ? dflt : Integer.parseInt(v);
        }

        int[] rgb(String s) {
            // Exactly the first three comma-separated parts are used; fewer throws.
            String[] p = s.split(",");
            return new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]) };
        }

        int[] pair(String s) {
            String[] p = s.split(",");
            return new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]) };
        }

        void vshort(int v) {
            out.writeBytes(vshortBytes(v));
        }

        void int32w(int v) {
            out.writeBytes(int32(v));
        }
    }

    static byte[] crc(String type, byte[] data) {
        // The CRC-32 covers the chunk type name and then its data, as the PNG chunk CRC does.
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.ISO_8859_1));
        c.update(data);
        return int32((int) c.getValue());
    }

    static byte[] int32(int v) {
        // Big-endian, as PNG chunk lengths and CRCs require.
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    /** The archive's packed short, as SaveReader.readShortPacked reads it. */
    static byte[] vshortBytes(int v) {
        // Truncated to 16 bits first. Each byte carries 7 value bits above a low continuation bit,
        // where 1 means another byte follows. The last byte keeps the sign through the arithmetic
        // shift.
        v = (short) v;
        if (v >= -64 && v <= 63) {
            // One byte for -64..63: 5 gives 0x0A and -1 gives 0xFE.
            return new byte[] { (byte) ((v << 1) & 0xFF) };
        }
        if (v >= -8192 && v <= 8191) {
            // Two bytes for -8192..8191. Example: 1000 gives (104<<1)|1 = 0xD1, then 7<<1 = 0x0E,
            // and 97 gives 0xC3, 0x00.
            return new byte[] { (byte) (((v & 127) << 1) | 1), (byte) (((v >> 7) << 1) & 0xFF) };
        }
        // Three bytes for the rest. Example: 20000 gives (32<<1)|1 = 0x41, then (28<<1)|1 = 0x39,
        // then 1<<1 = 0x02.
        return new byte[] { (byte) (((v & 127) << 1) | 1), (byte) ((((v >> 7) & 127) << 1) | 1), (byte) (((v >> 14) << 1) & 0xFF) };
    }
}
