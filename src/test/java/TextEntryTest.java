import static org.junit.Assert.*;

import org.junit.Test;

/** Scenes 10, 42 and 43: multi-tap text entry, the cursor, clear, changing field, OK once every field is filled. */
public class TextEntryTest extends Phone {
    @Test
    public void nicknameIsTypedOnTheKeypadAndKept() throws Exception {
        toMainMenu();
        press(DOWN, 2);
        press(FIRE);
        scene(2);
        press(FIRE);
        scene(10);
        assertNull("no OK while the field is empty", GameResources.labelPair[0]);
        press(FIRE);
        assertEquals(10, GameResources.sceneId);
        press('2');
        press('2');
        assertEquals("a second tap cycles to an upper-case B", "B", GameResources.readRecordString(147));
        ticks(11);
        press('3');
        press('6');
        assertEquals("Bdm", GameResources.readRecordString(147));
        press(LEFT);
        press(CLEAR);
        assertEquals("clear deletes before the cursor", "Bm", GameResources.readRecordString(147));
        press(RIGHT);
        press('4');
        assertEquals("Bmg", GameResources.readRecordString(147));
        assertNotNull("OK once the field is filled", GameResources.labelPair[0]);
        press(FIRE);
        scene(42);
        assertEquals("Bmg", GameResources.readRecordString(147));

        press(SOFT_RIGHT);
        scene(2);
        press(UP);
        press(FIRE);
        scene(43);
        press('8');
        press(DOWN);
        assertEquals("down moves to the second field", 1, GameManager.listIndex);
        press('9');
        assertEquals("T", GameResources.readRecordString(194));
        assertEquals("W", GameResources.readRecordString(241));
    }
}
