import static org.junit.Assert.*;

import org.junit.Test;

/** Leaving the ride of a downloaded track asks for a rating, which goes to the server. */
public class RatingTest extends Phone {
    @Test
    public void backAfterADownloadedRideRatesTheTrack() throws Exception {
        serve();
        http("/linerider/upload.aspx?name=Dune&nick=Ada",   // one line (0, 0)-(100, 50), start (0, -50)
            new byte[] {0, 1, /* low bytes */ 0, 100, 0, 50, /* high */ 0, 0, 0, 0, /* type */ 0, 0, 0, -1, -50});
        toMainMenu();
        openNewest();                         // then the track
        scene(50);
        press(FIRE);
        scene(1);
        assertTrue(LevelLoader.isDownloadedTrack);
        assertEquals("", GameResources.readRecordString(6));

        press(SOFT_RIGHT);                    // scene 47: rate it?
        scene(3);
        assertEquals("Dune", GameManager.title);
        assertEquals("Yes goes to the stars", 48, GameManager.okTarget);
        press(FIRE);
        scene(48);
        press(DOWN);                          // four stars
        press(FIRE);
        waitFor("the thanks page", () -> GameResources.sceneId == 3 && GameManager.okTarget == 1);
        assertEquals("thanks (scene 49)", GameResources.getString(78), String.join(" ", GameManager.textLines));

        String list = new String(http("/linerider/tracks.aspx?sort=1&p=1", null), "UTF-8");
        assertEquals("one rating of four stars", "OK|1|\nDune|Ada|1|4|\n", list);
        assertTrue("the new user id is kept", GameResources.readRecordString(6).matches("[0-9a-f]{16}"));
    }
}
