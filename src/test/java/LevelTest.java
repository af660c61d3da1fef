/*
 * Plays level 1 from the main menu through its hint page, draws one line, rides it with '0', and
 * checks that every target breaks, record byte 335 marks the level done and the list then moves to
 * level 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 1 is won with one drawn line: targets broken, finish reached, level marked done. */
public class LevelTest extends Phone {
    @Test
    public void levelOneIsWonWithOneLineAndMarkedDone() throws Exception {
        toMainMenu();
        press(DOWN);
        press(FIRE);
        scene(22);
        assertEquals("24 levels", 24, GameManager.itemLabels.length);
        press(FIRE);
        scene(3);
        assertEquals("hints on: the level help comes first", GameResources.getString(50), GameManager.title);
        press(FIRE);
        scene(1);
        int levelLines = LevelLoader.userLineCount;
        // userLineCount counts shorts, seven per line, so here it equals the whole array length.
        assertTrue("the level's lines are fixed", levelLines > 0 && LevelLoader.lines.length == levelLines);
        int targets = count(5);
        assertTrue("at least one target", targets > 0);

        moveTo(10, 20);
        press(FIRE);
        moveTo(140, 95);
        press(FIRE);
        press(FIRE);
        assertEquals("one line drawn", levelLines + 7, LevelLoader.lines.length);
        press('0');
        waitFor("the level won", () -> LevelLoader.messageTimer >= 0);
        assertEquals("every target broken", 0, count(5));
        // Each broken target turns from type 5 to type 9.
        assertEquals(targets, count(9));
        assertEquals("level 1 marked done", 1, GameResources.recordBuffer[335]);

        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(UP);
        assertEquals("leave", 14, LevelLoader.menuIndex);
        press(FIRE);
        scene(3);
        press(FIRE);
        scene(22);
        assertEquals("the list moves on to level 2", 1, GameManager.listIndex);
    }

    static int count(int type) {
        int n = 0;
        // Offset 4 is the type within each seven-short line; stopping at userLineCount leaves
        // drawn lines out of the count.
        for (int i = 4; i < LevelLoader.userLineCount; i += 7)
            if (LevelLoader.lines[i] == type)
                n++;
        return n;
    }
}
