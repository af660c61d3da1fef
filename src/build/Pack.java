// Writes the packed resource file /a that GameResources.loadResource reads (see
// shared resources.md): 77 entries, strings, fonts, levels, pictures and sounds.
// Usage: java -Djava.awt.headless=true src/build/Pack.java <data dir> <output file>

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

public class Pack {
    /**
     * The header count written below is ENTRIES + 1, so a reader that takes N - 1 sizes gets
     * exactly these 77.
     */
    static final int ENTRIES = 77;
    /**
     * 134 glyphs: 32..127 are themselves and 128..165 map onto SPECIAL's 38 characters, so
     * LAST_CHAR has to stay 127 + SPECIAL.length.
     */
    static final int FIRST_CHAR = 32, LAST_CHAR = 165;
    // Glyphs 128.. are these characters in this order (GameResources.specialChars).
    static final int[] SPECIAL = {160, 161, 169, 180, 191, 192, 193, 196, 199, 201, 202, 205, 211, 214,
        218, 220, 223, 224, 225, 226, 228, 231, 232, 233, 234, 236, 237, 241, 242, 243, 244, 246, 249, 250,
        252, 268, 353, 382};
    static final int STAR = 268; // U+010C shows as '*' in the rating choices: drawn as a star
    static final String[] STAR_SMALL = {"...#...", "...#...", "#######", ".#####.", "..###..", ".##.##.", ".#...#."};
    static final String[] STAR_LARGE = {"....#....", "....#....", "...###...", "#########", ".#######.",
        "..#####..", "..##.##..", ".##...##.", ".#.....#."};
    static final String[] LANGUAGES = {"en", "fr", "de", "it", "es"};

    // Placeholder picture sizes for entries 45..69 (width, height).
    static final int[][] PICTURES = {
        {160, 32}, // 45 title (its height is the menu header)
        {9, 9},    // 46 mark of a finished level (after a name in a font 1 row)
        {9, 9},    // 47 rating star (five in a row)
        {120, 40}, // 48 intro picture, left edge one screen right of the start view
        {120, 40}, // 49 intro picture, one screen further
        {20, 20},  // 50 tool button frame
        {20, 20},  // 51 tool button frame, selected
    };
    static final int ICON = 14;                    // 52..66 tool icons, centred in the frame
    static final int[][] MARKERS = {{11, 11},     // 67 start marker (isAtStart uses half its size)
                                    {10, 16},     // 68 finish marker, bottom left on the finish line
                                    {32, 32}};    // 69 backdrop tile: opaque white, since the
                                                  // editor's buffer is redrawn only under it

    public static void main(String[] args) throws Exception {
        // args[0] is the data directory and args[1] the output file; neither is checked before
        // use.
        File data = new File(args[0]);
        byte[][] e = new byte[ENTRIES][];
        for (int i = 0; i < 5; i++)
            e[i] = strings(new File(data, "strings/" + LANGUAGES[i] + ".txt"));
        // Font 0 is the small font (soft keys, tips, messages), font 1 the large one (menus, titles).
        Font[] fonts = {new Font(Font.SANS_SERIF, Font.PLAIN, 9), new Font(Font.SANS_SERIF, Font.BOLD, 11)};
        // Font f's metrics go to entry 5 + f and its glyph strip to entry 43 + f.
        for (int f = 0; f < 2; f++) {
            byte[][] font = font(fonts[f]);
            e[5 + f] = font[0];
            e[43 + f] = font[1];
        }
        List<Level> levels = Level.parse(new File(data, "levels.txt"));
        for (Level l : levels) {
            // Levels may only fill entries 7..41, each once. A null entry means it is not taken
            // yet.
            if (l.entry < 7 || l.entry > 41 || e[l.entry] != null)
                throw new IOException("level entry " + l.entry + " out of range or repeated");
            e[l.entry] = l.pack();
        }
        // Entry 42 is 30 bytes, each ICON / 2 = 7, half the tool icon size.
        byte[] offsets = new byte[30];
        for (int i = 0; i < 30; i++) offsets[i] = (byte) (ICON / 2);
        e[42] = offsets;
        for (int i = 45; i <= 69; i++) {
            // Entries 45..51 take their size from PICTURES, 52..66 are ICON x ICON, and 67..69
            // come from MARKERS.
            int[] size = i < 52 ? PICTURES[i - 45] : i < 67 ? new int[] {ICON, ICON} : MARKERS[i - 67];
            // Only entry 69 is filled opaque white. Every other picture stays fully transparent.
            e[i] = blankPng(size[0], size[1], i == 69);
        }
        // 70..73 are WAV clips and 74..76 ringing tones.
        for (int i = 70; i <= 73; i++) e[i] = silentWav();
        for (int i = 74; i <= 76; i++) e[i] = silentTone();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Little-endian count: 78 gives the bytes 0x4E, 0x00.
        int n = ENTRIES + 1;
        out.write(n & 0xff);
        out.write(n >> 8);
        for (int i = 0; i < ENTRIES; i++) {
            if (e[i] == null) throw new IOException("entry " + i + " is missing");
            // Sizes are stored in two bytes, so an entry may be at most 65535 bytes.
            if (e[i].length > 0xffff) throw new IOException("entry " + i + " is too large");
        }
        // N - 1 sizes, one per entry.
        for (int i = 0; i < n - 1; i++) {
            // Low byte first. write keeps only the low 8 bits, so length >> 8 is the high byte
            // because length <= 0xffff.
            out.write(e[i].length & 0xff);
            out.write(e[i].length >> 8);
        }
        // The entries follow the 2 + 2 * 77 = 156 header bytes in entry order. Entry i starts at
        // 156 plus the sizes of entries 0..i-1.
        for (byte[] b : e) out.write(b);
        File target = new File(args[1]);
        // getParentFile is null for a bare file name, which is written to the working directory.
        if (target.getParentFile() != null) target.getParentFile().mkdirs();
        Files.write(target.toPath(), out.toByteArray());
        System.out.println("Pack: wrote " + out.size() + " bytes, " + ENTRIES + " entries, "
            + levels.size() + " levels to " + target);
    }

    // A short 0, then 208 strings; line i + 1 of the file is string i, "\n" is a newline.
    static byte[] strings(File file) throws IOException {
        // A missing language file yields 208 empty strings rather than an error.
        List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        for (int i = 0; i < 208; i++) {
            String s = i < lines.size() ? lines.get(i) : "";
            if (i == 0 && s.startsWith("\uFEFF")) s = s.substring(1);
            // The two characters backslash and n become a newline. writeUTF adds a 2-byte length
            // and fails on strings over 65535 encoded bytes.
            out.writeUTF(s.replace("\\n", "\n"));
        }
        return bytes.toByteArray();
    }

    static int charOf(int glyph) {
        return glyph < 128 ? glyph : SPECIAL[glyph - 128];
    }

    // Returns {metrics, strip}: the metrics are first char, last char, height and one width per
    // glyph; the strip is all glyphs side by side in the indexed-image format, 1 bit a pixel,
    // palette entry 0 clear and entry 1 the ink (0xF000) that drawText tints.
    static byte[][] font(Font font) throws IOException {
        // Each glyph is drawn in its own cell twice the font size wide, e.g. 18 px for size 9,
        // starting pad / 2 in, so its ink stays clear of its neighbours.
        int count = LAST_CHAR - FIRST_CHAR + 1, cell = font.getSize() * 2, pad = font.getSize();
        BufferedImage all = new BufferedImage(cell * count, cell * 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = all.createGraphics();
        // Antialiasing off means every pixel is either ink or clear, which is what the 1-bit strip
        // can hold.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.BLACK);
        FontMetrics fm = g.getFontMetrics();
        int base = pad + fm.getAscent();
        int[] left = new int[count], right = new int[count];
        // top and bottom are shared by all glyphs, so every glyph is cropped to the same rows and
        // the font has one height.
        int top = Integer.MAX_VALUE, bottom = 0;
        for (int i = 0; i < count; i++) {
            int c = charOf(FIRST_CHAR + i), x0 = i * cell;
            if (c == STAR) {
                // The star's bottom row sits on the baseline's upper neighbour (base - 1), like
                // the bottom of drawn text.
                String[] star = fm.getAscent() < 11 ? STAR_SMALL : STAR_LARGE;
                for (int y = 0; y < star.length; y++)
                    for (int k = 0; k < star[y].length(); k++)
                        if (star[y].charAt(k) == '#') g.fillRect(x0 + pad / 2 + k, base - star.length + y, 1, 1);
            } else if (c != 127) {
                g.drawString(String.valueOf((char) c), x0 + pad / 2, base);
            }
            // left stays -1 for a glyph with no ink at all, such as a space.
            left[i] = -1;
            for (int x = x0; x < x0 + cell; x++)
                for (int y = 0; y < cell * 2; y++)
                    if ((all.getRGB(x, y) >>> 24) != 0) {
                        if (left[i] < 0) left[i] = x;
                        right[i] = x;
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
        }
        // Inkless glyphs, e.g. 32 and 160, get the space width less one, but at least 2.
        int height = bottom - top + 1, space = Math.max(2, fm.charWidth(' ') - 1), width = 0;
        byte[] metrics = new byte[3 + count];
        metrics[0] = (byte) FIRST_CHAR;
        metrics[1] = (byte) LAST_CHAR;
        metrics[2] = (byte) height;
        for (int i = 0; i < count; i++) {
            int c = charOf(FIRST_CHAR + i);
            // An inked glyph's width is only its inked columns, so the side bearings are dropped.
            int w = c == 127 ? 0 : left[i] < 0 ? space : right[i] - left[i] + 1;
            metrics[3 + i] = (byte) w;
            width += w;
        }
        // Bytes per row, rounded up: a 300 px strip needs 38.
        int stride = (width + 7) / 8;
        // Each row is one 0 byte followed by stride pixel bytes.
        byte[] rows = new byte[height * (stride + 1)];
        int x = 0;
        for (int i = 0; i < count; i++) {
            int w = metrics[3 + i];
            for (int dx = 0; dx < w && left[i] >= 0; dx++)
                for (int y = 0; y < height; y++)
                    if ((all.getRGB(left[i] + dx, top + y) >>> 24) != 0)
                        rows[y * (stride + 1) + 1 + (x + dx) / 8] |= 0x80 >> ((x + dx) % 8);
            x += w;
        }
        ByteArrayOutputStream strip = new ByteArrayOutputStream();
        // The strip header is 1, width, height, 2 palette entries, then colour 0x0000 and colour
        // 0xF000, each two bytes.
        strip.write(new byte[] {1, (byte) width, (byte) height, 2, 0x00, 0x00, (byte) 0xF0, 0x00});
        // DeflaterOutputStream writes zlib-wrapped data at the highest compression level.
        DeflaterOutputStream z = new DeflaterOutputStream(strip, new Deflater(9));
        z.write(rows);
        // close finishes the deflate stream. Without it the strip's data would be cut short.
        z.close();
        return new byte[][] {metrics, strip.toByteArray()};
    }

    static byte[] blankPng(int w, int h, boolean white) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        if (white) {
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
        }
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // 8 kHz, 8 bit, mono, 40 samples of silence.
    static byte[] silentWav() throws IOException {
        int samples = 40;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size covers everything after these 8 bytes: 36 header bytes plus 40 samples =
        // 76.
        le(bytes, 36 + samples, 4);
        bytes.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // fmt chunk: 16 bytes, PCM (1), 1 channel, 8000 Hz, 8000 bytes/s, 1 byte per frame, 8
        // bits.
        le(bytes, 16, 4); le(bytes, 1, 2); le(bytes, 1, 2); le(bytes, 8000, 4); le(bytes, 8000, 4); le(bytes, 1, 2); le(bytes, 8, 2);
        bytes.write("data".getBytes(StandardCharsets.US_ASCII));
        le(bytes, samples, 4);
        // 8-bit PCM is unsigned, so 0x80 is the silent midpoint.
        for (int i = 0; i < samples; i++) bytes.write(0x80);
        return bytes.toByteArray();
    }

    /**
     * Writes the low n bytes of v, little-endian.
     */
    static void le(ByteArrayOutputStream out, int v, int n) {
        for (int i = 0; i < n; i++) out.write(v >> (8 * i));
    }

    // A ringing tone of one short rest: two commands (tone programming, sound), a basic song
    // with no title and one pattern holding one note of value "pause", then the end command.
    static byte[] silentTone() {
        // Bits after the commands: 001 basic song, 0000 no title, 00000001 one pattern; pattern
        // header 000, id 00, loop 0000, 00000001 one instruction; note 001, pause 000, an eighth
        // 011, plain 00; zero padding to the byte, then 0x00 ends the commands.
        return new byte[] {0x02, 0x4A, 0x3A, 0x20, 0x02, 0x00, 0x01, 0x21, (byte) 0x80, 0x00};
    }

    // One entry of levels.txt: lines of x1 y1 x2 y2 type and a start point.
    static class Level {
        int entry, startX, startY;
        boolean hasStart;
        List<int[]> lines = new ArrayList<>();

        // "[entry] name", "start x y", "x1 y1 x2 y2 type", or "chain type x1 y1 x2 y2 x3 y3 ..."
        // for joined lines; '#' starts a comment.
        static List<Level> parse(File file) throws IOException {
            List<Level> levels = new ArrayList<>();
            Level l = null;
            int n = 0;
            for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                n++;
                // A '#' anywhere removes the rest of the line.
                String s = raw.replaceAll("#.*", "").trim();
                if (s.isEmpty()) continue;
                try {
                    if (s.startsWith("[")) {
                        // A level is checked when the next one starts and, for the last one, after
                        // the file ends.
                        if (l != null) l.check();
                        levels.add(l = new Level());
                        // Only the number between '[' and ']' is used, and the name after it is
                        // ignored.
                        l.entry = Integer.parseInt(s.substring(1, s.indexOf(']')).trim());
                        continue;
                    }
                    String[] w = s.split("\\s+");
                    if (w[0].equals("start")) {
                        // A line before the first "[n]" leaves l null. The NullPointerException is
                        // reported with its file line below.
                        l.startX = Integer.parseInt(w[1]);
                        l.startY = Integer.parseInt(w[2]);
                        l.hasStart = true;
                    } else if (w[0].equals("chain")) {
                        int type = Integer.parseInt(w[1]);
                        // Words are "chain", a type and pairs of numbers, at least two points:
                        // "chain 0 0 0 20 0 40 10" gives two lines.
                        if (w.length < 6 || w.length % 2 != 0) throw new IOException("odd chain");
                        // Each point is joined to the next, so neighbouring lines share an end.
                        for (int k = 2; k + 3 < w.length; k += 2)
                            l.add(Integer.parseInt(w[k]), Integer.parseInt(w[k + 1]),
                                  Integer.parseInt(w[k + 2]), Integer.parseInt(w[k + 3]), type);
                    } else if (w.length == 5) {
                        l.add(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                              Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                    } else throw new IOException("unknown line");
                } catch (RuntimeException | IOException ex) {
                    // Number, index and null errors come out as file:line with the raw text.
                    throw new IOException(file + ":" + n + ": " + ex.getMessage() + ": " + raw);
                }
            }
            if (l != null) l.check();
            return levels;
        }

        // readLevel drops lines under 10 units, repeated lines and a second finish line.
        void add(int x1, int y1, int x2, int y2, int type) throws IOException {
            // Squared length under 100: from (0,0), (6,8) is exactly 10 and kept, but (6,7) is
            // rejected.
            if ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) < 100) throw new IOException("line under 10 units");
            if (type < 0 || type > 8) throw new IOException("type " + type);
            // Only the same ends in the same order with the same type count as a repeat, so a
            // reversed line is kept.
            for (int[] o : lines)
                if (o[0] == x1 && o[1] == y1 && o[2] == x2 && o[3] == y2 && o[4] == type) throw new IOException("repeated line");
            if (Math.max(Math.max(Math.abs(x1), Math.abs(y1)), Math.max(Math.abs(x2), Math.abs(y2))) > 11584)
                throw new IOException("outside the drawing area");
            lines.add(new int[] {x1, y1, x2, y2, type});
        }

        void check() throws IOException {
            int finishes = 0, targets = 0;
            for (int[] o : lines) {
                // Type 4 is the finish and type 5 a target.
                if (o[4] == 4) finishes++;
                if (o[4] == 5) targets++;
            }
            if (!hasStart || lines.isEmpty() || finishes > 1)
                throw new IOException("level " + entry + ": needs a start, lines and at most one finish");
            // Entries from 18 on are challenges.
            if (entry >= 18 && (finishes != 1 || targets == 0))
                throw new IOException("level " + entry + ": a challenge needs one finish and a target");
        }

        // Exactly what LevelLoader.writeLevel writes.
        byte[] pack() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A short line count, then each byte column below, then the start point.
            out.writeShort(lines.size());
            // k = 0 writes all low bytes and then k = 8 all high bytes. i = 0 writes x1 and x2 of
            // each line, and i = 1 the y values.
            for (int k = 0; k <= 8; k += 8)
                for (int i = 0; i <= 1; i++) {
                    int b = 0;
                    for (int[] o : lines)
                        for (int v : new int[] {o[i], o[i + 2]}) {
                            // Each byte is stored as the difference from the one before in its
                            // run, starting from 0, taken mod 256. X values 300 and 310 give low
                            // bytes 44 and 10 and high bytes 1 and 0.
                            out.writeByte((v >> k & 0xff) - b);
                            b = v >> k & 0xff;
                        }
                }
            int b = 0;
            for (int[] o : lines) {
                // Line types are stored the same way, as differences from the previous type.
                out.writeByte(o[4] - b);
                b = o[4];
            }
            out.writeShort(startX);
            out.writeShort(startY);
            return bytes.toByteArray();
        }
    }
}
