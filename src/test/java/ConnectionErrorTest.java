/*
 * Points the HTTP proxy at a local port where nothing listens, so opening Newest fails; the test
 * checks that the error page shows strings 98 and 99 and that OK returns to the online menu.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

/** No track server: an online request ends on the connection error page (scene 11). */
public class ConnectionErrorTest extends Phone {
    @Test
    public void newestWithoutAServerShowsTheConnectionError() throws Exception {
        int closed;
        // The socket is closed as soon as its free port is read, so connections to that port are
        // refused.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + closed);
        toMainMenu();
        openNewest();
        waitFor("the error page", () -> GameResources.sceneId == 3 && GameResources.nextSceneId < 0);
        assertEquals(GameResources.getString(98), GameManager.title);
        assertEquals(GameResources.getString(99), String.join(" ", GameManager.textLines));
        assertEquals("OK goes to the menu", 2, GameManager.okTarget);
        press(FIRE);
        scene(2);
        assertEquals("the online menu", 5, GameManager.menuIndex);
    }
}
