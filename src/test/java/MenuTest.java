/*
 * Walks the main menu with Phone's key presses after a first start: Help and its topics, About
 * from Options, the scrolling text page, then back to the exit question, whose Exit ends the
 * MIDlet. Each step waits for its scene before it checks GameManager's menu index, title or text
 * lines. page joins the text lines with spaces so the About text can be searched as one string.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu, its submenus and back, Help, About, the scrolling text and Exit. */
public class MenuTest extends Phone {
    static String page() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < GameManager.textLines.length; i++)
            b.append(GameManager.textLines[i]).append(' ');
        return b.toString();
    }

    @Test
    public void helpAboutScrollingTextAndExit() throws Exception {
        toMainMenu();
        // Item 3 of the main menu opens Help, menu 6.
        press(DOWN, 3);
        press(FIRE);
        scene(2);
        assertEquals("Help lists six topics", 6, GameManager.itemLabels.length);
        press(DOWN, 5);
        press(FIRE);
        scene(3);
        assertEquals("the sixth topic", GameResources.getString(52), GameManager.title);
        press(FIRE);
        scene(2);
        assertEquals("OK returns to Help", 6, GameManager.menuIndex);
        press(SOFT_RIGHT);
        scene(2);
        assertEquals("back returns to the main menu", 0, GameManager.menuIndex);
        assertEquals("on the Help item", 3, GameManager.itemIndex);

        // Item 4 opens Options; its item 5 is About, and item 6 opens the scrolling text in scene
        // 5.
        press(DOWN);
        press(FIRE);
        scene(2);
        assertEquals("Options", 1, GameManager.menuIndex);
        press(DOWN, 5);
        press(FIRE);
        scene(3);
        assertEquals(GameResources.getString(45), GameManager.title);
        assertTrue(page(), page().indexOf("LineRider") >= 0 && page().indexOf("1.0.0") >= 0);
        press(FIRE);
        scene(2);

        press(DOWN);
        press(FIRE);
        scene(5);
        // scrollOffset is read before and after five ticks, so any increase shows the text moving.
        int offset = GameManager.scrollOffset;
        ticks(5);
        assertTrue("the text scrolls", GameManager.scrollOffset > offset);
        press(FIRE);
        scene(2);

        // Back from Options lands in the main menu, and back there opens the exit question (menu
        // 2), whose first item exits.
        press(SOFT_RIGHT);
        scene(2);
        press(SOFT_RIGHT);
        scene(2);
        assertEquals("back in the main menu asks to exit", 2, GameManager.menuIndex);
        press(FIRE);
        waitFor("the MIDlet to end", () -> LineRider.exiting);
    }
}
