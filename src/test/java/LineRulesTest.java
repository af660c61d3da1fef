/*
 * Drives LevelLoader's line editing directly through its static fields and methods, with no game
 * loop running, and checks the shorts it keeps in lines. Each line takes seven shorts: x1, y1, x2,
 * y2, type, a rounded length and the end flags, so the helpers step by seven and the offsets given
 * to removeLine are multiples of seven. setUp resets the shared static state before each test, and
 * tests that run several cases call it again for each case. Only the undo test goes through
 * handleDrawInput, with press setting the pending action first.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The editor's line rules: adding, joints, removing, erasing, bending, undo, and the level format. */
public class LineRulesTest {
    @Before
    public void setUp() {
        // Every test and case starts from an empty track with no level lines (userLineCount 0), no
        // scroll and zoom 32, the zoom at which the eraser's reach below is measured.
        GameResources.screenWidth = 176;
        GameResources.bottomY = 193;
        LevelLoader.lines = LevelLoader.savedLines = new short[0];
        LevelLoader.userLineCount = LevelLoader.scrollX = LevelLoader.scrollY = LevelLoader.screenState = 0;
        LevelLoader.zoomLevel = 32;
    }

    /** Adds lines given as x1, y1, x2, y2, type. */
    static void add(int... v) {
        // Steps by five, so the values must come as whole lines, each added in order.
        for (int i = 0; i < v.length; i += 5)
            LevelLoader.addLine(v[i], v[i + 1], v[i + 2], v[i + 3], v[i + 4]);
    }

    /**
     * Narrows the ints to shorts so that expected arrays can be written as plain literals and
     * compared with lines.
     */
    static short[] s(int... v) {
        short[] r = new short[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (short) v[i];
        return r;
    }

    /** The lines' end flags. */
    static String flags() {
        String f = "";
        // Starts at the seventh short and steps by seven, so it joins each line's flag in order,
        // e.g. "21" for flags 2 and 1; tests parse the result as a number.
        for (int i = 6; i < LevelLoader.lines.length; i += 7) f += LevelLoader.lines[i];
        return f;
    }

    @Test
    public void addLineDropsShortRepeatedAndSecondFinishLines() {
        LevelLoader.startX = LevelLoader.startY = -7;
        add(0, 0, 6, 7, 0);
        assertEquals("under 10 units", 0, LevelLoader.lines.length);
        assertEquals("and no start from it", -7, LevelLoader.startX);
        // The second line repeats the first with the same type and is dropped, while the third has
        // the same ends but type 1 and is kept; of the two type 4 lines only the first stays, and
        // the type 6 line is kept.
        add(10, 60, 16, 68, 0, 10, 60, 16, 68, 0, 10, 60, 16, 68, 1, 100, 0, 200, 0, 4, 300, 0, 400, 0, 4, 0, 0, 0, 300, 6);
        // Each kept line has its length in the sixth short (6 by 8 gives 10, 0 by 300 gives 300)
        // and flag 0, since no kept line starts where another ends.
        assertArrayEquals(s(10, 60, 16, 68, 0, 10, 0, 10, 60, 16, 68, 1, 10, 0, 100, 0, 200, 0, 4, 100, 0, 0, 0, 0, 300, 6, 300, 0),
            LevelLoader.lines);
        assertEquals("the first line sets the start 50 above its start", 10, LevelLoader.startX);
        assertEquals(10, LevelLoader.startY);
        assertTrue("a depth -1 line", LevelLoader.hasBackLines);
    }

    @Test
    public void jointsFlagOnlyValleysBetweenSolidLinesDrawnOneAfterTheOther() {
        // Each row is two lines of five values, then the expected flags of a and b read as one
        // number: a descent into a flat line gives 21; the same valley drawn with b first gives
        // 12, and b's type 3 still counts; a flat line into a descent, b drawn backwards, and b of
        // type 5 all give 0, parsed from "00".
        int[][] cases = { // line a, line b, flags of a and b
            {0, 0, 100, 100, 0, 100, 100, 200, 100, 0, 21}, {100, 100, 200, 100, 0, 0, 0, 100, 100, 3, 12},
            {0, 0, 100, 0, 0, 100, 0, 200, 100, 0, 0}, {0, 0, 100, 100, 0, 200, 100, 100, 100, 0, 0},
            {0, 0, 100, 100, 0, 100, 100, 200, 100, 5, 0}};
        for (int[] c : cases) {
            setUp();
            // copyOf keeps the ten line values and drops the expected flags, so add gets exactly
            // two lines.
            add(Arrays.copyOf(c, 10));
            assertEquals(Arrays.toString(c), c[10], Integer.parseInt(flags()));
        }
        // Two lines are set by hand, flat and then falling to the right, with flags 2 and 1 left
        // over; updateLineJoints at their shared point (100, 0) must recompute both.
        LevelLoader.lines = s(0, 0, 100, 0, 0, 100, 2, 100, 0, 200, 100, 0, 141, 1);
        LevelLoader.updateLineJoints(100, 0);
        assertEquals("stale flags at a ridge are cleared", "00", flags());
    }

    @Test
    public void removeLineRebuildsJointsAndDepthFlags() {
        // Lines a and b meet in a valley, which flags both, and the type 6 line sets hasBackLines.
        add(0, 0, 100, 100, 0, 100, 100, 200, 100, 0, 0, 300, 90, 300, 6);
        // Offset 7 is line b's first short; once b is gone, a's flag drops to 0 and the type 6
        // line moves up to offset 7, so the second call removes it.
        LevelLoader.removeLine(7);
        assertArrayEquals(s(0, 0, 100, 100, 0, 141, 0, 0, 300, 90, 300, 6, 90, 0), LevelLoader.lines);
        LevelLoader.removeLine(7);
        assertFalse("no depth -1 line left", LevelLoader.hasBackLines);
    }

    @Test
    public void eraserTakesPlayerLinesWithinFourPixelsOfTheCursor() {
        // Line a ends at (100, 100), where the flat line b starts and runs to x 200. At zoom 32 a
        // cursor 4 units below b erases it, while 5 units leaves both with flags 21; at zoom 16 a
        // cursor 8 units away still erases b; a cursor on the shared point erases both; with
        // userLineCount 7, line a is a level line and stays although the cursor is 3 units from
        // its end.
        int[][] cases = { // cursor x, y, zoom, userLineCount, lines left, their flags
            {150, 104, 32, 0, 1, 0}, {150, 105, 32, 0, 2, 21}, {150, 108, 16, 0, 1, 0}, {100, 100, 32, 0, 0, 0},
            {103, 100, 32, 7, 1, 0}};
        for (int[] c : cases) {
            setUp();
            add(0, 0, 100, 100, 0, 100, 100, 200, 100, 0);
            LevelLoader.cursorX = c[0];
            LevelLoader.cursorY = c[1];
            LevelLoader.zoomLevel = c[2];
            LevelLoader.userLineCount = c[3];
            LevelLoader.eraseHitLines();
            String at = Arrays.toString(c);
            assertEquals(at, c[4] * 7, LevelLoader.lines.length);
            // With no line left, flags() is empty and parseInt would throw, so the expected 0 is
            // compared directly.
            assertEquals(at, c[5], c[4] == 0 ? 0 : Integer.parseInt(flags()));
            if (c[4] == 1) assertEquals("the first line is left", 0, LevelLoader.lines[0]);
        }
    }

    @Test
    public void bendTurnsAChainOfPlayerLinesIntoACurveThroughTheSameJoints() {
        // Each row holds userLineCount, cursor x and cursor y. The track is a chain of two joined
        // lines from (0,0) through (100,0) to (200,100), plus a lone line; the cursor picks the
        // first chain line, then the second with the first held as a level line, then the lone
        // line.
        for (int[] c : new int[][] {{0, 50, 2}, {7, 150, 52}, {0, 350, 350}}) { // level lines, cursor
            setUp();
            add(0, 0, 100, 0, 0, 100, 0, 200, 100, 0, 300, 300, 400, 400, 0);
            short[] l = LevelLoader.lines.clone();
            // level counts shorts, so 7 marks the first line as the level's.
            int level = LevelLoader.userLineCount = c[0];
            LevelLoader.cursorX = c[1];
            LevelLoader.cursorY = c[2];
            LevelLoader.bendLineChain();
            if (c[1] == 350) {
                assertArrayEquals("a lone line is not bent", l, LevelLoader.lines);
                continue;
            }
            l = LevelLoader.lines;
            assertArrayEquals("the lone line and the level line stay, first", Arrays.copyOf(l, 7),
                level == 0 ? s(300, 300, 400, 400, 0, 141, 0) : s(0, 0, 100, 0, 0, 100, 0));
            // Joined pieces from the chain's start through the old joint (there midway) to its end, each
            // turning at most 90 units; after a level line they leave in its direction (0).
            int x = level == 0 ? 0 : 100, y = 0, last = level == 0 ? 999 : 0, joint = 0, n = 0;
            for (int i = level + 7; i < l.length; i += 7, n++) {
                assertTrue("joined", l[i] == x && l[i + 1] == y && l[i + 4] == 0 && l[i + 5] >= 10);
                x = l[i + 2];
                y = l[i + 3];
                int a = LevelLoader.angleOf(x - l[i], y - l[i + 1]);
                // joint++ only runs for a piece that ends at (100, 0), and only the first such
                // piece has its angle checked.
                if (x == 100 && y == 0 && joint++ == 0) assertEquals("midway at the joint", 100, a, 16);
                assertTrue("turn " + n, last == 999 || Math.abs(a - last) <= (n == 0 ? 30 : 90));
                last = a;
            }
            // n > 8 means the two lines became at least nine pieces; joint must be 1 when the
            // chain starts at (0, 0) and 0 when it starts at the joint itself (level 7 gives 1 -
            // 7/7 = 0).
            assertTrue("to the old end in pieces", x == 200 && y == 100 && n > 8 && joint == 1 - level / 7);
        }
    }

    @Test
    public void undoSwapsLinesAndSavedLinesWhenTheCountChanged() {
        add(0, 0, 100, 100, 0, 100, 100, 200, 100, 0);
        short[] both = LevelLoader.lines.clone();
        // Tool 0 with action -8 erases at the cursor, as the first result shows, and action 8
        // undoes; the cursor at (150, 100) lies on line b.
        LevelLoader.toolIndex = 0;
        LevelLoader.cursorX = 150;
        LevelLoader.cursorY = 100;
        press(-8);
        press(8);
        assertArrayEquals("undo brings the erased line back", both, LevelLoader.lines);
        // A second undo swaps back, so undo exchanges lines and savedLines instead of stepping
        // through a history.
        press(8);
        assertEquals("and undo again takes it away", 7, LevelLoader.lines.length);
        LevelLoader.cursorX = 500;
        // Nothing lies near x 500, so savedLines still holds the two lines from before, and the
        // next undo swaps them in.
        press(-8);
        press(8);
        assertArrayEquals("an erase that hit nothing is not recorded", both, LevelLoader.lines);
    }

    /**
     * Sets the pending action and runs one pass of handleDrawInput, with no game loop or key
     * events involved.
     */
    static void press(int key) {
        GameResources.pendingAction = key;
        LevelLoader.handleDrawInput();
    }

    @Test
    public void levelFormatKeepsLinesAndStartThroughWriteAndRead() throws Exception {
        // One line each of types 0 to 6 and one of type 8, with negative and far off-screen
        // coordinates; the type 5 and type 6 lines share their ends, and both are kept because
        // their types differ.
        add(-3, -300, 250, 257, 0, 250, 257, -11584, 11584, 1, 5, 5, 5, -600, 2, 600, 900, 40, 900, 3,
            -70, 12, 10, 12, 4, 1000, -1000, 1200, -1100, 5, 1000, -1000, 1200, -1100, 6, -1, -1, 300, 20, 8);
        // Offset 39 is the type short of the sixth line (35 + 4); type 9 is expected to be written
        // and read back as 5.
        LevelLoader.lines[39] = 9;
        LevelLoader.startX = -1234;
        LevelLoader.startY = 4321;
        short[] drawn = LevelLoader.lines.clone();
        drawn[39] = 5;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        LevelLoader.writeLevel(new DataOutputStream(b));
        byte[] data = b.toByteArray();
        // Clears lines and the start, so the read must restore them.
        LevelLoader.lines = new short[0];
        LevelLoader.startX = LevelLoader.startY = 0;
        LevelLoader.loadLevelFromBytes(data);
        assertArrayEquals("broken targets are saved whole", drawn, LevelLoader.lines);
        assertEquals(-1234, LevelLoader.startX);
        assertEquals(4321, LevelLoader.startY);
        // Under a loaded level, read lines come after the level's and its start stays.
        LevelLoader.startX = 77;
        // One level line (userLineCount 7) lies under the read, which must keep it first.
        LevelLoader.lines = s(0, 0, 50, 0, 0, 50, 0);
        LevelLoader.userLineCount = 7;
        LevelLoader.loadLevelFromBytes(data);
        assertArrayEquals(s(0, 0, 50, 0, 0, 50, 0), Arrays.copyOf(LevelLoader.lines, 7));
        assertEquals(7 + drawn.length, LevelLoader.lines.length);
        assertEquals(77, LevelLoader.startX);
    }
}
