import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The editor's pencil draws joined lines of the picked type; smooth, undo, erase, leave. */
public class DrawTest extends Phone {
    @Test
    public void pencilDrawsJoinedLinesThenSmoothUndoEraseAndLeave() throws Exception {
        toMainMenu();
        toEditor();
        assertEquals("the editor draws with the pencil", 2, LevelLoader.toolIndex);
        assertEquals(0, LevelLoader.lines.length);

        press(FIRE);                                   // starts a line at the cursor
        int x0 = LevelLoader.cursorX, y0 = LevelLoader.cursorY;
        press('9', 10);                                // down and right
        int x1 = LevelLoader.cursorX, y1 = LevelLoader.cursorY;
        press(FIRE);                                   // adds the line and goes on from its end
        press(RIGHT, 10);
        int x2 = LevelLoader.cursorX, y2 = LevelLoader.cursorY;
        press(FIRE);
        short[] two = LevelLoader.lines.clone();
        // Seven shorts per line. The second line is horizontal, so its length is x2 - x1. End flag
        // 2 marks a joint at the line's second end and 1 at its first.
        assertArrayEquals("two joined lines of type 0 (x1, y1, x2, y2, type, length, end flags)", new short[] {
            (short) x0, (short) y0, (short) x1, (short) y1, 0, (short) Math.round(Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0))), 2,
            (short) x1, (short) y1, (short) x2, (short) y2, 0, (short) (x2 - x1), 1}, two);

        press('*');                                    // smooth, then back to the pencil: the palette
        press('#');
        assertEquals("the palette", 3, LevelLoader.screenState);
        press('2');                                    // a digit that is also an arrow picks its own cell
        assertEquals("line type 1 picked", 1, LevelLoader.toolSlot);
        assertEquals("and the palette closes", 0, LevelLoader.screenState);
        press(LEFT);                                   // near the second line's end, a new line snaps to it
        // One unit off the end still snaps: the third line must start exactly at (x2, y2).
        moveTo(x2 - 1, y2);
        press(FIRE);
        press(DOWN, 10);
        int x3 = LevelLoader.cursorX, y3 = LevelLoader.cursorY;
        press(FIRE);
        short[] three = LevelLoader.lines.clone();
        // The third line starts at short 14, after two lines of 7.
        assertArrayEquals("the third line, of type 1", new short[] {(short) x2, (short) y2, (short) x3, (short) y3, 1},
            Arrays.copyOfRange(three, 14, 19));

        press('*');                                    // smooth the chain under the cursor into a curve
        press(FIRE);
        short[] curve = LevelLoader.lines;
        assertTrue("the chain becomes more, shorter lines", curve.length > three.length);
        assertArrayEquals("from the same start to the same end", new short[] {(short) x0, (short) y0, (short) x3, (short) y3},
            new short[] {curve[0], curve[1], curve[curve.length - 5], curve[curve.length - 4]});
        press('*');                                    // undo
        press(FIRE);
        assertArrayEquals("one-step undo restores the three lines", three, LevelLoader.lines);

        moveTo((x1 + x2) / 2, (y1 + y2) / 2);
        press(CLEAR);                                  // erases the line under the cursor
        // Erasing the middle line clears the flags of both its neighbours.
        assertArrayEquals("the second line is gone, the others lose their joint flags", new short[] {
            two[0], two[1], two[2], two[3], 0, two[5], 0, three[14], three[15], three[16], three[17], 1, three[19], 0},
            LevelLoader.lines);

        press(SOFT_RIGHT);                             // the side menu, on Save
        assertEquals(1, LevelLoader.screenState);
        press(UP);                                     // wraps to the last item, leaving
        // UP from the first item wraps to item 14.
        assertEquals(14, LevelLoader.menuIndex);
        press(FIRE);
        scene(3);
        assertEquals("a changed track: leaving asks first (scene 24)", 104, GameManager.okTarget);
        assertEquals(GameResources.getString(122), String.join(" ", GameManager.textLines));
        press(FIRE);
        scene(2);
    }
}
