import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Newest lists the shared tracks with their authors, Search finds one, FIRE rides it. */
public class BrowseTest extends Phone {
    /** Sends a track of the given lines to the server as another player would; returns its lines. */
    static short[] share(String name, String nick, int... xy) throws Exception {
        // Empties the lines so each shared track holds only its own lines.
        LevelLoader.lines = new short[0];
        // Consecutive points are joined, so n points give n - 1 lines of type 0.
        for (int i = 0; i + 3 < xy.length; i += 2)
            LevelLoader.addLine(xy[i], xy[i + 1], xy[i + 2], xy[i + 3], 0);
        ByteArrayOutputStream level = new ByteArrayOutputStream();
        LevelLoader.writeLevel(new DataOutputStream(level));
        // Uploads the same bytes the game writes when saving.
        http("/linerider/upload.aspx?name=" + name + "&nick=" + nick, level.toByteArray());
        // Returned so the test can compare the lines after the track is downloaded.
        return LevelLoader.lines;
    }

    static Object author(int i) throws Exception {
        // trackAuthors is read by reflection.
        return ((Object[]) field(GameManager.class, "trackAuthors"))[i];
    }

    @Test
    public void newestListsTracksSearchFindsOneAndFireRidesIt() throws Exception {
        // The local server has to be running before the two uploads.
        serve();
        share("Dune", "Ada", -40, 0, 60, 40, 200, 50);
        short[] mogul = share("Mogul", "Tom", -40, 0, 80, 60, 160, 40, 260, 90);
        toMainMenu();
        openNewest();
        scene(50);
        assertArrayEquals("newest first", new String[] {"Mogul", "Dune"}, GameManager.itemLabels);
        assertEquals("the box shows the author", "Tom", author(0));
        press(DOWN);
        assertEquals("Ada", author(GameManager.listIndex));

        press(SOFT_RIGHT);                    // back to the online menu, then Search
        scene(2);
        press(DOWN);
        press(FIRE);
        scene(43);
        press('6');                           // track name "M"
        press(FIRE);
        scene(50);
        assertArrayEquals("found by name", new String[] {"Mogul"}, GameManager.itemLabels);

        press(FIRE);                          // download and ride at once
        scene(1);
        assertEquals("riding", 2, LevelLoader.screenState);
        assertTrue("riding a downloaded track", LevelLoader.isDownloadedTrack);
        assertArrayEquals("the uploaded lines", mogul, LevelLoader.lines);
        // Record string 100 holds the name of the track being ridden.
        assertEquals("Mogul", GameResources.readRecordString(100));
    }
}
