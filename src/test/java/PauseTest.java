/*
 * Starts a ride in the editor, then calls the MIDlet's pauseApp and startApp as the platform
 * would. It checks that the game stops ticking, that the ride is held in the editor state and that
 * the record is saved. nodePositions[9] is compared across the pause to show the rider stays put
 * until 0 is pressed again.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** pauseApp / startApp reach hideNotify / showNotify; a ride is held, the record saved. */
public class PauseTest extends Phone {
    @Test
    public void pauseHoldsTheRideAndSavesTheRecord() throws Exception {
        toMainMenu();
        toEditor();
        // '0' starts the ride, which shows as screenState 2 with the ride not paused.
        press('0');
        waitFor("a ride", () -> LevelLoader.screenState == 2 && !LevelLoader.isRidePaused);
        ticks(3);
        assertFalse(LineRider.paused);
        LineRider.currentApp.pauseApp();
        assertTrue("the game stops ticking", LineRider.paused);
        assertTrue("the ride is held, in the editor", LevelLoader.isRidePaused && LevelLoader.screenState == 0);
        RecordStore rs = RecordStore.openRecordStore("LineRider", false);
        // Byte 0 of the newest record is the language, 1 after the first start's English choice.
        assertEquals("the record is saved", 1, rs.getRecord(rs.getNextRecordID() - 1)[0]);
        int y = LevelLoader.nodePositions[9];
        LineRider.currentApp.startApp();
        assertFalse(LineRider.paused);
        ticks(5);
        assertEquals("still held after the return", y, LevelLoader.nodePositions[9]);
        press('0');
        ticks(3);
        // A larger value than before the pause means the ride went on from the held position.
        assertTrue("0 rides on from where it was held", LevelLoader.nodePositions[9] > y);
    }
}
