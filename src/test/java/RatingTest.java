import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 12: leaving the ride of a downloaded track asks for a rating, which goes to the server. */
public class RatingTest extends Phone {
    HttpServer server;

    @After
    public void stopServer() { if (server != null) server.stop(0); }

    static HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("http.proxyPort") + path).openConnection();
    }

    @Test
    public void backAfterADownloadedRideRatesTheTrack() throws Exception {
        server = TrackServer.start(0, null);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        HttpURLConnection c = open("/linerider/upload.aspx?name=Dune&nick=Ada");
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {   // one line (0, 0)-(100, 50), start (0, -50)
            out.write(new byte[] {0, 1, /* low bytes */ 0, 100, 0, 50, /* high */ 0, 0, 0, 0, /* type */ 0, 0, 0, -1, -50});
        }
        assertEquals(200, c.getResponseCode());
        toMainMenu();
        openNewest();                         // then the track
        scene(50);
        press(FIRE);
        scene(1);
        assertTrue(LevelLoader.isRetrying);
        assertEquals("", GameResources.readRecordString(6));

        press(SOFT_RIGHT);                    // scene 47: rate it?
        scene(3);
        assertEquals("Dune", GameManager.title);
        assertEquals("Yes goes to the stars", 48, GameManager.okTarget);
        press(FIRE);
        scene(48);
        press(DOWN);                          // four stars
        press(FIRE);
        waitFor("the thanks page", () -> GameResources.scratchD == 3 && GameManager.okTarget == 1);
        assertEquals("thanks (scene 49)", GameResources.getString(78), String.join(" ", GameManager.textLines));

        String list;
        try (InputStream in = open("/linerider/tracks.aspx?sort=1&p=1").getInputStream()) {
            list = new String(in.readAllBytes(), "UTF-8");
        }
        assertEquals("one rating of four stars", "OK|1|\nDune|Ada|1|4|\n", list);
        assertTrue("the new user id is kept", GameResources.readRecordString(6).matches("[0-9a-f]{16}"));
    }
}
