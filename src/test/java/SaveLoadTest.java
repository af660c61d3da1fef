import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save names a track into a slot; New clears; Load brings back the lines and the start. */
public class SaveLoadTest extends Phone {
    @Test
    public void savedTrackComesBackWithItsStartAndEmptyBuiltInSlotsHoldTheirTracks() throws Exception {
        toMainMenu();
        toEditor();
        press(FIRE);
        press(UP, 25);                                 // a line up to where its start marker goes
        press(FIRE);
        press(FIRE);                                   // a second FIRE in place ends the line
        moveTo(LevelLoader.startX, LevelLoader.startY);
        assertEquals("on the start marker FIRE moves it", GameResources.getString(12), GameResources.labelPair[0]);
        press(FIRE);
        press(LEFT, 5);
        press(FIRE);
        int startX = LevelLoader.startX, startY = LevelLoader.startY;
        short[] track = LevelLoader.lines.clone();
        assertTrue("the start moved", startX < track[0] && startY == track[1] - 50);

        sideMenu(10);                                  // Save -> the first slot -> name "Ap" -> OK
        press(FIRE);
        scene(19);
        press(FIRE);
        scene(26);
        press('2');
        press('7');
        press(FIRE);
        scene(1);
        RecordStore rs = RecordStore.openRecordStore("LineRiderTrack0", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(rs.getNextRecordID() - 1)));
        rs.closeRecordStore();
        assertEquals("saved under its name", "Ap", in.readUTF());
        assertEquals("with its one line", 1, in.readShort());
        assertEquals("the slot list shows the name", "Ap", GameManager.trackNames[0]);

        sideMenu(13);                                  // New
        press(FIRE);
        assertEquals("New clears the drawing", 0, LevelLoader.lines.length);

        sideMenu(11);                                  // Load -> the first slot
        press(FIRE);
        scene(20);
        press(FIRE);
        scene(1);
        assertArrayEquals("the lines come back", track, LevelLoader.lines);
        assertEquals("and the start", startX, LevelLoader.startX);
        assertEquals(startY, LevelLoader.startY);

        sideMenu(11);
        press(FIRE);
        scene(20);
        press(DOWN, 2);                                // slot 2: nothing saved there, its built-in track
        assertFalse(GameManager.trackExists[2]);
        press(FIRE);
        scene(1);
        DataInputStream builtIn = new DataInputStream(new ByteArrayInputStream(GameResources.loadResource(8)));
        assertEquals("the built-in track's lines", builtIn.readShort() * 7, LevelLoader.lines.length);
        assertEquals("and name", GameResources.getString(171), GameResources.readRecordString(53));
    }


    /** Opens the side menu if it is not open, and steps down to the item (10 Save .. 14 leave). */
    private static void sideMenu(int item) throws InterruptedException {
        if (LevelLoader.screenState != 1)
            press(SOFT_RIGHT);
        for (int i = 0; i < 5 && LevelLoader.menuIndex != item; i++)
            press(DOWN);
        assertEquals(item, LevelLoader.menuIndex);
    }
}
