import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** A drawing goes to the track server; the nickname comes first; a name can be used once. */
public class UploadTest extends Phone {
    @Test
    public void uploadAsksNicknameThenNameAndKeepsTheId() throws Exception {
        serve();
        toMainMenu();
        toEditor();
        press(FIRE);                          // the pencil starts a line
        assertTrue("drawing a line", LevelLoader.isDragging);
        press(RIGHT, 8);
        press(FIRE);
        assertEquals("one line drawn", 7, LevelLoader.lines.length);
        press(SOFT_RIGHT);                    // side menu, up to its leave item: asks, then the main menu
        press(UP);
        press(FIRE);
        scene(3);
        press(FIRE);
        scene(2);
        ByteArrayOutputStream level = new ByteArrayOutputStream();
        LevelLoader.writeLevel(new DataOutputStream(level));

        press(DOWN, 2);                       // Online -> Upload
        press(FIRE);
        scene(2);
        press(FIRE);
        scene(10);
        for (int k : new int[] {'5', '2', '6'}) press(k);          // "Jam"
        assertEquals("Jam", GameResources.readRecordString(147));
        press(FIRE);
        scene(42);
        for (int k : new int[] {'7', '2', '8', '0', '3', '9'}) press(k); // "Pat dw"
        assertEquals("Pat dw", GameResources.readRecordString(53));
        press(FIRE);
        waitFor("the upload page", () -> GameManager.okTarget == 2 && GameResources.sceneId == 3);
        assertEquals("upload OK (scene 44)", GameResources.getString(56), GameManager.title);
        byte[] held = http("/linerider/track.aspx?name=Pat%20dw", null);
        assertArrayEquals("the server holds the drawing", level.toByteArray(), Arrays.copyOfRange(held, 3, held.length));
        assertTrue(new String(http("/linerider/tracks.aspx?sort=1&p=1", null), "UTF-8").contains("\nPat dw|Jam|0|\n"));
        String id = GameResources.readRecordString(6);
        assertTrue("the user id is kept: " + id, id.matches("[0-9a-f]{16}"));

        press(FIRE);                          // back in the online menu; the same name again
        scene(2);
        press(FIRE);
        scene(42);                            // the nickname is known: straight to the name
        press(FIRE);
        waitFor("the name-taken page", () -> GameManager.okTarget == 42 && GameResources.sceneId == 3);
        assertEquals("name taken (scene 45)", GameResources.getString(80), String.join(" ", GameManager.textLines));
        assertEquals("the id stays", id, GameResources.readRecordString(6));
    }
}
