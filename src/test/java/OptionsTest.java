/*
 * Toggles each of the first four items in Options and checks that the record buffer and the item's
 * label change on the same press, then picks a language and checks both the string table and the
 * saved record. gridPixels renders the editor's view off screen, so the effect of the grid toggle
 * can be counted without entering the editor. A single MIDlet run carries the state from one step
 * to the next.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The option toggles, their labels, the editor's grid and backdrop, and the language. */
public class OptionsTest extends Phone {
    @Test
    public void togglesShowAtOnceAndLanguageReloadsTheStrings() throws Exception {
        toMainMenu();
        press(DOWN, 4);
        press(FIRE);
        scene(2);
        assertTrue("the editor shows the grid", gridPixels() > 0);
        // Items 0 to 3 set record bytes 1, 5, 4 and 3 to 1 and show labels 37, 43, 41 and 38; item
        // 2, byte 4, also turns the grid off.
        int[] bytes = {1, 5, 4, 3};
        int[] labels = {37, 43, 41, 38};
        for (int i = 0; i < 4; i++) {
            press(FIRE);
            assertEquals("record byte " + bytes[i], 1, GameResources.recordBuffer[bytes[i]]);
            assertEquals(GameResources.getString(labels[i]), GameManager.itemLabels[i]);
            if (i == 2)
                assertEquals("grid off: the editor shows none", 0, gridPixels());
            press(DOWN);
        }

        // The loop ends on item 4, so three more presses reach item 7, Language.
        press(DOWN, 3);
        press(FIRE);
        scene(2);
        assertEquals("the language menu", 11, GameManager.menuIndex);
        // Item 2 of menu 11 is German, language 3.
        press(DOWN, 2);
        press(FIRE);
        scene(2);
        assertEquals("German", 3, GameResources.recordBuffer[0]);
        assertEquals("Deutsch", GameResources.getString(70));
        assertFalse("another table", GameResources.getString(35).equals("Options"));
        // hideNotify is called with isRunning set, as it is while the game runs; the newest record
        // in store LineRider then starts with language byte 3 and the toggled bytes.
        GameScreen.isRunning = true;
        LineRider.screen.hideNotify();
        RecordStore rs = RecordStore.openRecordStore("LineRider", false);
        byte[] rec = rs.getRecord(rs.getNextRecordID() - 1);
        assertArrayEquals(new byte[] {3, 1, 0, 1, 1, 1}, java.util.Arrays.copyOf(rec, 6));
    }

    /** Draws the editor's view into its back buffer and counts the grid's pixels. */
    static int gridPixels() {
        LevelLoader.ensureBackBuffer();
        LevelLoader.collectNearbyLines();
        LevelLoader.renderRegion(LevelLoader.cameraWorldX, LevelLoader.cameraWorldY, GameResources.screenWidth, GameResources.screenHeight);
        int[] rgb = new int[GameResources.screenWidth * GameResources.screenHeight];
        LevelLoader.backBuffer.getRGB(rgb, 0, GameResources.screenWidth, 0, 0, GameResources.screenWidth, GameResources.screenHeight);
        int n = 0;
        for (int i = 0; i < rgb.length; i++)
            if ((rgb[i] & 0xffffff) == 0xebebeb)
                n++;
        return n;
    }
}
