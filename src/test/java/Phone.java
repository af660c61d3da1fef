import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the MIDlet as the emulator does, headless in this JVM, and works it through its own
 * keys. Each test class gets a JVM of its own (surefire reuseForks=false), since the game's
 * state is static.
 */
public abstract class Phone {
    /**
     * Game actions are passed as these negative codes and mapped through keyFor; codes below -5
     * reach keyPressed unchanged.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    /** Starts the MIDlet with the JAD's properties, plus the extra ones given as "Name: value". */
    public static void start(String... extra) throws Exception {
        String jad = "target/LineRider.jad";
        // Extra properties go into a temporary copy of the JAD.
        if (extra.length > 0) {
            java.io.File f = java.io.File.createTempFile("LineRider", ".jad");
            f.deleteOnExit();
            StringBuilder b = new StringBuilder(new String(java.nio.file.Files.readAllBytes(new java.io.File(jad).toPath()), "UTF-8"));
            for (String p : extra)
                b.append(p).append('\n');
            java.nio.file.Files.write(f.toPath(), b.toString().getBytes("UTF-8"));
            jad = f.getPath();
        }
        // Cleared, so the wait below sees this start's screen and not an earlier one.
        LineRider.screen = null;
        // The record stores live in memory, so each JVM begins with empty ones, as on a first
        // start.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "LineRider"});
        waitFor("the game's first scene", () -> LineRider.screen != null && GameScreen.isRunning && GameResources.frameCounter > 2);
    }

    /** A first start: English, sound on, the intro skipped; ends in the main menu. */
    public static void toMainMenu(String... extra) throws Exception {
        start(extra);
        scene(2);
        press(FIRE);
        scene(3);
        press(FIRE);
        scene(0);
        press(FIRE);
        scene(2);
    }

    /** From the main menu: Draw track, through the four hint pages, into the editor (scene 1). */
    public static void toEditor() throws Exception {
        press(FIRE);
        for (int i = 0; i < 4; i++) {
            scene(3);
            press(FIRE);
        }
        scene(1);
    }

    /** From the main menu's first item: Online, then Newest, which asks the server for its list. */
    public static void openNewest() throws Exception {
        press(DOWN, 2);
        press(FIRE);
        scene(2);
        press(DOWN, 2);
        press(FIRE);
    }

    /** Moves the editor's cursor with the arrows and 1 3 7 9 to within two units of the point. */
    public static void moveTo(int x, int y) throws InterruptedException {
        // Stops within 2 units or after 200 presses. It does not fail if the point is never
        // reached.
        for (int i = 0; i < 200 && (Math.abs(x - LevelLoader.cursorX) > 2 || Math.abs(y - LevelLoader.cursorY) > 2); i++) {
            int dx = x - LevelLoader.cursorX, dy = y - LevelLoader.cursorY;
            // When both axes are more than 2 off, one diagonal press is used: 1 up-left, 3
            // up-right, 7 down-left, 9 down-right.
            if (Math.abs(dx) > 2 && Math.abs(dy) > 2)
                press(dy < 0 ? (dx < 0 ? '1' : '3') : (dx < 0 ? '7' : '9'));
            else
                press(Math.abs(dx) > 2 ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
        }
    }

    static HttpServer trackServer;

    /** Starts the track server stand-in on a free port and points the game's HTTP at it, as run.sh does. */
    public static void serve() throws Exception {
        // Port 0 picks a free port; the proxy settings then route the game's HTTP to it.
        trackServer = TrackServer.start(0, null);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + trackServer.getAddress().getPort());
    }

    /**
     * Stops the server after each test, so the next serve() starts a fresh one.
     */
    @After
    public void stopServer() { if (trackServer != null) trackServer.stop(0); }

    /** Asks the track server directly, as another player would: a GET, or a POST of the body; returns the reply. */
    public static byte[] http(String path, byte[] post) throws Exception {
        // http.proxyPort holds the track server's port, which is asked here directly rather than
        // as a proxy.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("http.proxyPort") + path).openConnection();
        if (post != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(post); }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
    }

    /** A private field's value: a static one when o is a class. */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        // Static fields are read with a null instance.
        return f.get(o instanceof Class ? null : o);
    }

    public interface Check { boolean ok(); }

    /** Waits up to twenty seconds for the condition; fails the test if it never holds. */
    public static void waitFor(String what, Check c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (scene " + GameResources.sceneId + ")");
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }

    /** Waits until the scene is running, with no switch or menu change pending. */
    public static void scene(int id) throws InterruptedException {
        waitFor("scene " + id, () -> GameResources.sceneId == id && GameResources.nextSceneId < 0
            && GameManager.pendingMenu < 0);
        // Two more ticks, so the new scene has run before the test acts.
        ticks(2);
    }

    /** Waits n ticks, or less when the scene switches (which restarts frameCounter). */
    public static void ticks(int n) throws InterruptedException {
        int start = GameResources.frameCounter;
        // A switch restarts frameCounter, so a lower count or a pending switch ends the wait
        // early.
        waitFor(n + " ticks", () -> GameResources.frameCounter >= start + n
            || GameResources.frameCounter < start || GameResources.nextSceneId >= 0);
    }

    /** Presses and releases a key, as the phone's keypad does; digits, '*' and '#' by their char. */
    public static void press(int key) throws InterruptedException {
        if (key >= '0' && key <= '9' || key == '*' || key == '#' || key < -5) {
            LineRider.screen.keyPressed(key);
        } else {
            LineRider.screen.keyPressed(keyFor(key));
        }
        // One tick between press and release lets the game see the key held down.
        ticks(1);
        LineRider.screen.keyReleased(key);
        ticks(1);
    }

    /** The emulator's code for a game action: the device's arrow and select keys. */
    static int keyFor(int action) {
        switch (action) {
            case UP: return LineRider.screen.getKeyCode(Canvas.UP);
            case DOWN: return LineRider.screen.getKeyCode(Canvas.DOWN);
            case LEFT: return LineRider.screen.getKeyCode(Canvas.LEFT);
            case RIGHT: return LineRider.screen.getKeyCode(Canvas.RIGHT);
            default: return LineRider.screen.getKeyCode(Canvas.FIRE);
        }
    }

    public static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++)
            press(key);
    }
}
