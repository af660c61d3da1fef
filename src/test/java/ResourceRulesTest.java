import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameResources' rules: string tables, record fields, text, the packed file, font strips, sounds. */
public class ResourceRulesTest extends Phone {
    @BeforeClass
    public static void up() throws Exception {
        start();
        LineRider.screen.hideNotify();   // the phone hides the game: no tick or paint runs beside the test
        Thread.sleep(300);
    }

    @Test
    public void recordByte0PicksTheStringTable() {
        String[] exit = {"Exit", "Exit", "Quitter", "Beenden", "Esci", "Salir"};
        String[] langs = {"English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol"};
        byte old = GameResources.recordBuffer[0];
        for (int b = 0; b < 6; b++) {
            GameResources.recordBuffer[0] = (byte) b;
            GameResources.loadStrings();
            assertEquals("byte " + b, exit[b], GameResources.getString(1));
            assertNotNull("all 208 strings", GameResources.getString(207));
            for (int i = 0; i < 5; i++)
                assertEquals(langs[i], GameResources.getString(68 + i));
        }
        GameResources.recordBuffer[0] = old;
        GameResources.loadStrings();
    }

    @Test
    public void recordFieldsKeepToTheir47Bytes() {
        byte[] saved = GameResources.recordBuffer.clone();
        int[] at = {6, 53, 100, 147, 194, 241};
        String e22 = new String(new char[22]).replace('\0', '\u00e9');
        for (int i = 0; i < 6; i++)                   // 45 bytes of UTF-8: the largest that fits
            GameResources.writeRecordString((char) ('A' + i) + e22, at[i]);
        for (int i = 0; i < 6; i++)
            assertEquals("field " + at[i], (char) ('A' + i) + e22, GameResources.readRecordString(at[i]));
        GameResources.writeRecordString("xy" + e22, 53);    // 46 bytes: too long
        assertEquals("the next field is untouched", "C" + e22, GameResources.readRecordString(100));
        GameResources.recordBuffer = saved;
    }

    @Test
    public void replaceTakesEveryOccurrence() {
        assertEquals("xyaxybxy", GameResources.replace("<n>a<n>b<n>", "<n>", "xy"));
        assertEquals("12 of 12", GameResources.replaceAll("<num> of <num>", "<num>", 12));
    }

    @Test
    public void wrapTextBreaksAtSpacesLineBreaksAndInLongWords() {
        int w = GameResources.textWidth("aa bb ", 0);
        assertArrayEquals(new String[] {"aa bb", "cc"}, GameManager.wrapText("aa bb cc", w, 0));
        assertArrayEquals(new String[] {"ab", "cd"}, GameManager.wrapText("ab\ncd", 500, 0));
        w = GameResources.textWidth("abcd", 0);
        String[] l = GameManager.wrapText("abcdefghij", w, 0);
        assertEquals("abcd", l[0]);
        assertEquals("abcdefghij", String.join("", l));
        for (String s : l)
            assertTrue(s, GameResources.textWidth(s, 0) <= w);
    }

    @Test
    public void specialCharactersHaveTheirGlyphs() {
        byte[] m = GameResources.loadResource(5);    // first char, last char, height, widths
        assertEquals(65, GameResources.specialCharIndex('A', 0));
        assertEquals(128, GameResources.specialCharIndex(160, 0));
        assertEquals(151, GameResources.specialCharIndex('\u00e9', 0));
        assertEquals(165, GameResources.specialCharIndex('\u017e', 0));
        assertEquals(-1, GameResources.specialCharIndex(162, 0));
        assertEquals(0, GameResources.charWidth('\u00ff', 0));
        int aw = m[3 + 'A' - m[0]] + m[3 + 151 - m[0]] + GameResources.charSpacing[0];
        assertEquals(aw, GameResources.textWidth("A\u00e9", 0));
        assertEquals("font 2 is font 0", aw, GameResources.textWidth("A\u00e9", 2));
    }

    @Test
    public void packedEntriesFollowTheirOffsets() throws Exception {
        DataInputStream in = new DataInputStream(LineRider.class.getResourceAsStream("/a"));
        int n = in.read() | in.read() << 8;
        assertEquals(78, n);
        int[] size = new int[n - 1];
        for (int i = 0; i < n - 1; i++)
            size[i] = in.read() | in.read() << 8;
        for (int i = 0; i < n - 1; i++) {
            byte[] e = new byte[size[i]];
            in.readFully(e);
            assertArrayEquals("entry " + i, e, GameResources.loadResource(i));
        }
        assertNull(GameResources.loadResource(n - 1));
    }

    @Test
    public void fontStripsDecodeTintedWithTheDrawingColour() throws Exception {
        int[] colour = {0x3a6bc2, 0xc50f39};          // 4 bits a channel: ink 0x3366cc, 0xcc0033
        Graphics g = Image.createImage(8, 8).getGraphics();
        for (int f = 0; f < 2; f++) {
            byte[] m = GameResources.loadResource(5 + f);
            int w = 0;
            for (int i = 3; i < m.length; i++)
                w += m[i];
            g.setColor(colour[f]);
            GameResources.drawText(g, "A", 0, 0, 20, f);
            byte[] png = GameResources.loadPngBytes(43 + f);
            Image im = Image.createImage(png, 0, png.length);
            assertEquals(w, im.getWidth());
            assertEquals(m[2], im.getHeight());
            int[] px = new int[w * m[2]];
            im.getRGB(px, 0, w, 0, 0, w, m[2]);
            int ink = 0;
            for (int p : px) {
                int c = colour[f] & 0xf0f0f0;
                assertTrue(Integer.toHexString(p), p == 0 || p == (0xff000000 | c | c >> 4));
                ink += p != 0 ? 1 : 0;
            }
            assertTrue("font " + f + " has ink", ink > 0);
        }
    }

    @Test
    public void soundFollowsTheSettingAndItsFormat() throws Exception {
        byte[] rb = GameResources.recordBuffer;
        GameResources.stopCurrentSound();
        rb[1] = 1;                                   // sound off
        GameResources.playSoundIfEnabled(0, false);
        assertEquals(-1, GameResources.currentSoundId);
        rb[1] = 0;
        GameResources.playSoundIfEnabled(3, false);
        assertEquals(3, GameResources.currentSoundId);
        assertEquals("WAV", 5, field(field(GameResources.class, "currentSound"), "format"));
        GameResources.playSoundNow(4, true);
        Object tone = field(GameResources.class, "currentSound");
        assertEquals(4, GameResources.currentSoundId);
        assertEquals("tone", 1, field(tone, "format"));
        GameResources.stopSound(3);
        assertEquals("a stale id stops nothing", true, field(tone, "playing"));
        GameResources.stopSound(4);
        assertEquals(false, field(tone, "playing"));
        assertEquals(-1, GameResources.currentSoundId);
    }
}
