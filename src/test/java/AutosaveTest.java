import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Leaving with a changed drawing saves it to slot 12; the next start reloads it. */
public class AutosaveTest extends Phone {
    @Test
    public void changedDrawingIsSavedOnExitAndReloadedAfterTheIntro() throws Exception {
        toMainMenu();
        toEditor();
        // The line starts at the cursor, the cursor moves ten times down-right, and FIRE adds the
        // line, so the drawing is no longer untouched.
        press(FIRE);
        press('9', 10);
        press(FIRE);
        press(FIRE);
        short[] track = LevelLoader.lines.clone();
        assertFalse("the drawing has changed", LevelLoader.isUntouched);

        assertTrue(GameScreen.isRunning);
        // Ending the MIDlet is what writes slot 12 and the main record.
        LineRider.currentApp.destroyApp(true);        // the host ends the MIDlet
        byte[] saved = lastRecord("LineRiderTrack12");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        // Skips the leading string, after which comes the line count. LevelLoader.lines holds 7
        // shorts per line.
        in.readUTF();
        assertEquals("slot 12 holds the drawing", track.length / 7, in.readShort());
        // Record byte 2 holds the slot number plus one.
        assertEquals("the record points at slot 12", 13, GameResources.recordBuffer[2]);
        assertEquals("and is saved", 13, lastRecord("LineRider")[2]);
        int frame = GameResources.frameCounter;
        // An unchanged frame counter after half a second shows the game loop has stopped.
        Thread.sleep(500);
        assertEquals("the MIDlet has ended", frame, GameResources.frameCounter);

        // A second start in this JVM gets a new, empty memory record store (--rms memory), so the
        // phone's kept stores are put back by hand: slot 12's record and record byte 2.
        start();
        scene(2);
        press(FIRE);                                      // language, sound, then the intro
        scene(3);
        press(FIRE);
        scene(0);
        // The record is put back before FIRE ends the intro, since loading happens as the intro
        // ends.
        RecordStore rs = RecordStore.openRecordStore("LineRiderTrack12", true);
        rs.addRecord(saved, 0, saved.length);
        rs.closeRecordStore();
        GameResources.recordBuffer[2] = 13;
        press(FIRE);                                      // the intro ends: through scene 9, slot 12 loads
        waitFor("the editor or the menu", () -> GameResources.nextSceneId < 0
            && (GameResources.sceneId == 1 || GameResources.sceneId == 2));
        assertEquals("scene 9 loaded slot 12", 13, GameManager.pendingLoad);
        assertArrayEquals("the drawing is back", track, LevelLoader.lines);
    }

    private static byte[] lastRecord(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        // The newest record is the one just before the next free ID.
        byte[] b = rs.getRecord(rs.getNextRecordID() - 1);
        rs.closeRecordStore();
        return b;
    }
}
