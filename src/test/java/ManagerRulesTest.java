/*
 * Runs the whole MIDlet through Phone's key presses and checks GameManager's menu navigation,
 * multi-tap text entry, track slot records and the server replies it turns down. A small HTTP/1.0
 * server on a loopback port is set as the game's HTTP proxy and answers every request with the
 * bytes stored in reply under the requested page's name, so each test stores a reply before
 * pressing the key that sends the request. The game's state is static and shared by this class's
 * tests, so each test first calls home to get back to the main menu's first item. rejects checks
 * that a reply ends on the connection error page and then dismisses that page.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameManager's rules: menu back, multi-tap entry, track slots and saving, server replies it rejects. */
public class ManagerRulesTest extends Phone {
    static ServerSocket server;
    static final Map<String, byte[]> reply = new ConcurrentHashMap<>();   // by page, e.g. "rate.aspx"
    /**
     * This is added to the declared Content-Length, so a positive value announces more bytes than
     * are sent, and the reply ends short when the socket closes.
     */
    static volatile int extra;                                           // Content-Length beyond the body
    /**
     * Raw bytes that the rate test serves after "OK|" as a downloaded track.
     */
    static final byte[] LEVEL = {0, 1, 0, 100, 0, 50, 0, 0, 0, 0, 0, 0, 0, -1, -50};

    @BeforeClass
    public static void up() throws Exception {   // bare HTTP/1.0: it closes a reply cut short (HttpServer won't)
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Handles one connection at a time; try-with-resources closes each one after the reply,
        // and that close marks where an HTTP/1.0 reply ends.
        Thread t = new Thread(() -> {
            while (true)
                try (Socket c = server.accept()) {
                    InputStream in = c.getInputStream();
                    StringBuilder h = new StringBuilder();
                    // Reads the request head byte by byte up to the blank line, and stops early if
                    // the stream ends.
                    for (int ch; h.indexOf("\r\n\r\n") < 0 && (ch = in.read()) >= 0; )
                        h.append((char) ch);
                    // Through a proxy the request line carries the full URL, which is lowercased
                    // and cut after ".aspx"; the page name is then taken after the last slash,
                    // e.g. "tracks.aspx".
                    String r = h.toString().toLowerCase(), p = r.substring(0, r.indexOf(".aspx") + 5);
                    int n = r.indexOf("content-length:");
                    if (n >= 0)
                        in.readNBytes(Integer.parseInt(r.substring(n + 15, r.indexOf('\r', n)).trim()));
                    // A page with no stored reply gives null, so the write below throws and the
                    // connection closes without a reply.
                    byte[] b = reply.get(p.substring(p.lastIndexOf('/') + 1));
                    OutputStream o = c.getOutputStream();
                    o.write(("HTTP/1.0 200 OK\r\nContent-Length: " + (b.length + extra) + "\r\n\r\n").getBytes());
                    o.write(b);
                } catch (Exception e) {
                    // Any other failure only ends the current connection; down closes the server,
                    // which makes accept throw and ends the thread here.
                    if (server.isClosed())
                        return;
                }
        });
        t.setDaemon(true);
        t.start();
        // Sends the game's HTTP through this server as its proxy; toMainMenu then starts the
        // MIDlet.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getLocalPort());
        toMainMenu();
    }

    @AfterClass
    public static void down() throws Exception { server.close(); }

    static void home() throws Exception {
        // Waits out any scene switch first so that none is overwritten, then resets both indices
        // and asks for scene 2 again.
        waitFor("no pending switch", () -> GameResources.nextSceneId < 0);
        GameManager.menuIndex = GameManager.itemIndex = 0;
        GameResources.nextSceneId = 2;
        scene(2);
    }

    static void at(int menu, int item) {
        // Packs menu and item into one number so a failure names both; e.g. 1/7 expects 107.
        assertEquals(menu + "/" + item, menu * 100 + item, GameManager.menuIndex * 100 + GameManager.itemIndex);
    }

    @Test
    public void backFindsTheItemThatLinksToTheMenu() throws Exception {
        home();
        press(DOWN, 4);                       // Options
        press(FIRE);
        scene(2);
        press(UP);                            // Language
        press(FIRE);
        scene(2);
        at(11, 0);
        assertEquals(GameResources.getString(67), GameManager.title);
        // Back from the language menu (11) lands on item 7 of Options, the item that opens it, and
        // back again lands on item 4 of the main menu, the Options item.
        press(SOFT_RIGHT);
        scene(2);
        at(1, 7);
        press(SOFT_RIGHT);
        scene(2);
        at(0, 4);
        press(UP, 2);                         // Online
        press(FIRE);
        scene(2);
        press(SOFT_RIGHT);
        scene(2);
        at(0, 2);
        press(SOFT_RIGHT);                    // the exit question; its "back" item
        scene(2);
        press(DOWN);
        press(FIRE);
        scene(2);
        // The exit question's back item returns to main menu item 5, the item that leads to the
        // question.
        at(0, 5);
    }

    @Test
    public void multiTapCyclesTogglesCaseAndStopsAt15() throws Exception {
        home();
        // Clears record 194, the search text, so entry starts empty.
        GameResources.writeRecordString("", 194);
        press(DOWN, 2);
        press(FIRE);
        scene(2);
        press(UP);                            // Search
        press(FIRE);
        scene(43);
        press('2');
        assertEquals("upper case at the start", "A", GameResources.readRecordString(194));
        press('2', 4);                        // B, C, 2, then back to a in the other case
        assertEquals("a", GameResources.readRecordString(194));
        // Alternating keys start a new letter on each press, yet the text stops at 15 characters,
        // and scrollOffset ends at 15.
        for (int i = 0; i < 15; i++)
            press(i % 2 == 0 ? '3' : '2');
        assertEquals("adadadadadadada", GameResources.readRecordString(194));
        assertEquals(15, GameManager.scrollOffset);
        // CLEAR deletes the last character only.
        press(CLEAR);
        assertEquals("adadadadadadad", GameResources.readRecordString(194));
    }

    @Test
    public void trackSlotsShowNamesAndSavesGoToTheirStore() throws Exception {
        home();
        // Slots 0 and 1 show string 124, and slots 2 to 11 show strings 171 to 180.
        GameManager.loadTrackRecords();
        assertEquals(GameResources.getString(124), GameManager.trackNames[1]);
        for (int k = 2; k < 12; k++)
            assertEquals(GameResources.getString(169 + k), GameManager.trackNames[k]);
        // saveTrack writes record 53, the track name, as a UTF string at the start of the newest
        // record in store LineRiderTrack3.
        GameResources.writeRecordString("Hill", 53);
        GameManager.saveTrack(3);
        // Record byte 2 is expected to be 4 after a save to slot 3; the refused save to slot 5
        // below checks that it does not become 6.
        assertEquals(4, GameResources.recordBuffer[2]);
        RecordStore rs = RecordStore.openRecordStore("LineRiderTrack3", false);
        byte[] r = rs.getRecord(rs.getNextRecordID() - 1);
        rs.closeRecordStore();
        assertEquals("Hill", new DataInputStream(new ByteArrayInputStream(r)).readUTF());
        GameManager.loadTrackRecords();
        assertEquals("Hill", GameManager.trackNames[3]);
        assertEquals(GameResources.getString(124), GameManager.trackNames[0]);
    }

    @Test
    public void aSaveTheStoreRefusesShowsTheSaveError() throws Exception {
        home();
        RecordStore rs = RecordStore.openRecordStore("LineRiderTrack5", true);
        rs.addRecord(LEVEL, 0, 1);
        rs.deleteRecord(rs.addRecord(LEVEL, 0, 1));   // its newest record is gone: setRecord fails
        rs.closeRecordStore();
        GameManager.saveTrack(5);
        // The error page is reached through a scene switch, so the wait also needs no switch
        // pending before the title and text are read.
        waitFor("the save error", () -> GameResources.sceneId == 3 && GameResources.nextSceneId < 0);
        assertEquals(GameResources.getString(98) + GameResources.getString(101),
            GameManager.title + String.join(" ", GameManager.textLines));
        assertEquals("OK goes to the slots", 19, GameManager.okTarget);
        assertNotEquals(6, GameResources.recordBuffer[2]);
    }

    static void answer(String page, String s) throws Exception { reply.put(page, s.getBytes("ISO-8859-1")); }

    /** FIRE starts the request; its reply must end on the connection error page (scene 11). */
    static void rejects(String what) throws Exception {
        press(FIRE);
        // Scene 50 (the list) or 1 (the editor after a download) also ends the wait, so a reply
        // that is wrongly accepted fails the assertion at once instead of timing out.
        waitFor(what, () -> GameResources.nextSceneId < 0
            && (GameResources.sceneId == 3 || GameResources.sceneId == 50 || GameResources.sceneId == 1));
        assertEquals(what, 3, GameResources.sceneId);
        assertEquals(what, GameResources.getString(98) + GameResources.getString(99),
            GameManager.title + String.join(" ", GameManager.textLines));
        // FIRE on the error page goes back to a menu, scene 2.
        press(FIRE);
        scene(2);
    }

    /**
     * A valid list: OK, a count of 1, then one track line of name, author and a number.
     */
    static final String LIST = "OK|1|\nDune|Ada|0|\n";

    @Test
    public void listAndDownloadRepliesTheClientRejects() throws Exception {
        home();
        press(DOWN, 2);
        press(FIRE);
        scene(2);
        press(DOWN);                          // Top rated
        // rejects presses FIRE on the Top rated item, which requests the list.
        answer("tracks.aspx", "NO|1|\nDune|Ada|0|\n");
        rejects("first word not OK");
        answer("tracks.aspx", "O");
        rejects("short reply");
        answer("tracks.aspx", "OK|x|\n");
        rejects("count not a number");
        answer("tracks.aspx", "OK|2|\nDune|Ada|0|\n");
        rejects("fewer tracks than the count");
        answer("tracks.aspx", LIST);
        extra = 5;
        rejects("shorter than its Content-Length");
        extra = 0;
        // With LIST accepted, this FIRE opens the list (scene 50), and the FIRE inside rejects
        // downloads its track, answered first with a bare OK and then with NO|.
        for (String bad : new String[] {"OK", "NO|"}) {
            answer("track.aspx", bad);
            press(FIRE);
            scene(50);
            rejects("download reply " + bad);
        }
    }

    @Test
    public void rateAndUploadRepliesTheClientRejects() throws Exception {
        home();
        answer("tracks.aspx", LIST);
        // Stored with put instead of answer because the level bytes are not text; ISO-8859-1 maps
        // each byte to one char and back unchanged.
        reply.put("track.aspx", ("OK|" + new String(LEVEL, "ISO-8859-1")).getBytes("ISO-8859-1"));
        press(DOWN, 2);
        press(FIRE);
        scene(2);
        press(DOWN);
        press(FIRE);
        scene(50);
        press(FIRE);
        // The download opens the track in the editor, where SOFT_RIGHT asks whether to rate it.
        scene(1);
        press(SOFT_RIGHT);                    // rate it?
        scene(3);
        press(FIRE);
        scene(48);
        answer("rate.aspx", "NO");
        rejects("rate reply NO");

        // Records 147 and 53 are set to Ada and Dune, the author and name that the list shows.
        GameResources.writeRecordString("Ada", 147);
        GameResources.writeRecordString("Dune", 53);
        press(DOWN, 2);
        press(FIRE);
        scene(2);
        // Each bad upload reply, NO|1| and ER|7, starts from scene 42 and must end on the error
        // page.
        for (String bad : new String[] {"NO|1|", "ER|7"}) {
            press(FIRE);
            scene(42);
            answer("upload.aspx", bad);
            rejects("upload reply " + bad);
        }
    }
}
