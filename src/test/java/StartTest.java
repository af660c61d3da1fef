import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The first start asks the language, then sound, shows the intro, then the main menu. */
public class StartTest extends Phone {
    @Test
    public void firstStartPicksLanguageThenSoundThenIntroThenMenu() throws Exception {
        start();
        scene(2);
        assertEquals("the first start shows the language menu", 11, GameManager.menuIndex);
        press(DOWN);
        press(FIRE);
        scene(3);
        assertEquals("French picked", 2, GameResources.recordBuffer[0]);
        assertEquals("the sound question", GameResources.getString(102), GameManager.title);
        press(FIRE);
        scene(0);
        assertEquals("sound on", 0, GameResources.recordBuffer[1]);
        press(FIRE);
        scene(2);
        assertEquals("the main menu", 0, GameManager.menuIndex);
        assertTrue(GameManager.menuVisited);
        GameScreen.isRunning = true;
        LineRider.screen.hideNotify();
        RecordStore rs = RecordStore.openRecordStore("LineRider", false);
        byte[] rec = rs.getRecord(rs.getNextRecordID() - 1);
        assertEquals("the language is kept in the record store", 2, rec[0]);
    }
}
