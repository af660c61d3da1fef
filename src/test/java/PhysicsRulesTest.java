import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The ride: sliding on lines, push and rough lines, crashes, targets and the level goal. */
public class PhysicsRulesTest {
    static int[] n, p;

    @Before
    public void setUp() {
        GameResources.recordBuffer = new byte[359];
        GameResources.recordBuffer[1] = 1; // sound off
        LevelLoader.lines = new short[0];
        LevelLoader.userLineCount = 0;
        LevelLoader.messageTimer = -1;
    }

    /** Lines as x1, y1, x2, y2, type; then the rider starts at (x, y) and rides the steps. */
    static void ride(int x, int y, int steps, int... v) {
        for (int i = 0; i < v.length; i += 5)
            LevelLoader.addLine(v[i], v[i + 1], v[i + 2], v[i + 3], v[i + 4]);
        LevelLoader.startX = x;
        LevelLoader.startY = y;
        LevelLoader.restartLevel();
        n = LevelLoader.nodePositions;
        p = LevelLoader.prevNodePositions;
        steps(steps);
    }

    static void steps(int k) {
        while (k-- > 0) LevelLoader.stepPhysics();
    }

    /** Speed of node 1 (the sled's back), in tenths a frame. */
    static int vx() { return n[2] - p[2]; }

    @Test
    public void riderSlidesDownASlopeAndKeepsSlidingOnTheFlat() {
        int[][] cases = {{-2000, -500, 3000, 1000}, {-2000, 1000, 3000, -500}, {-500, 250, 3000, 250}}; // a line each
        for (int[] c : cases) {
            setUp();
            ride(500, 239, 60, c[0], c[1], c[2], c[3], 0);
            int v = vx(), x = n[2];
            steps(20);
            int drop = c[3] - c[1];
            assertEquals("on the line", c[1] * 10 + (n[2] / 10 - c[0]) * drop * 10 / (c[2] - c[0]), n[3], 30);
            assertFalse(Constraint.snapped);
            if (drop == 0) assertTrue("no friction on plain lines: 8 a frame", Math.abs(n[2] - x - 160) <= 10 && n[3] == p[3]);
            else assertTrue("faster downhill: " + v, drop * v > 50 * Math.abs(drop) && drop * (vx() - v) > 0 && drop * (n[2] - x) > 0);
        }
    }

    @Test
    public void pushLinesSpeedUpOrBackAndRoughLinesStop() {
        int[] speed = new int[4];
        for (int t = 0; t < 4; t++) {
            setUp();
            ride(0, 89, 20, -500, 100, 3000, 100, t);
            speed[t] = vx();
        }
        assertEquals("plain", 8, speed[0]);
        assertTrue("type 1 pushes forward " + speed[1], speed[1] > 100);
        assertTrue("type 2 pushes back " + speed[2], speed[2] < -100);
        assertTrue("rough stops the rider " + speed[3], Math.abs(speed[3]) <= 1);
    }

    @Test
    public void aHardHitFallingOffOrTurningOverCrashes() {
        for (int v : new int[] {40, 150}) { // tenths a frame into a wall
            setUp();
            ride(0, 89, 0, -500, 100, 3000, 100, 0, 200, 100, 200, -100, 0);
            for (int i = 0; i < p.length; i += 2) p[i] = n[i] - v;
            steps(100);
            assertEquals("speed " + v, v > 100, Constraint.snapped);
        }
        setUp();
        ride(0, 89, 0, -500, 100, 3000, 100, 0);
        n[11] = p[11] = 1000; // the torso tipped under the seat
        steps(1);
        assertTrue("fallen off", Constraint.snapped && !LevelLoader.isUpsideDown);
        setUp();
        ride(0, 0, 0);
        for (int i = 1; i < n.length; i += 2) p[i] = n[i] = -n[i];
        steps(1);
        assertTrue("upside down", LevelLoader.isUpsideDown && Constraint.snapped);
    }

    @Test
    public void aCrossedTargetBreaksIntoDebrisAlongIt() {
        ride(0, 89, 0, -500, 100, 3000, 100, 0, 60, 69, 60, 99, 5, 60, 40, 60, 75, 5); // 30 long: pieces are 10 to 29
        for (int k = 0; k < 80 && LevelLoader.lines[11] == 5; k++) steps(1);
        assertEquals("crossed", 9, LevelLoader.lines[11]);
        assertEquals("passed over", 5, LevelLoader.lines[18]);
        int[] d = LevelLoader.debris;
        int length = 0;
        for (int i = 0; i < d.length; i += 8) {
            assertTrue("a piece on the line", d[i] == 60 && d[i + 1] >= 69 && d[i + 1] < 99);
            length += d[i + 6];
        }
        assertEquals("pieces make up the line", LevelLoader.lines[12], length);
        assertTrue(d.length % 8 == 0 && d.length > 8);
    }

    @Test
    public void theLevelIsWonWhenEveryLevelTargetIsBrokenAndTheRiderRestsOnTheFinish() {
        int[][] cases = { // target line, level lines (offsets below), finish sloped 45 degrees, won
            {15, 70, 15, 99, 14, 0, 1}, {900, 0, 900, 50, 14, 0, 0}, {900, 0, 900, 50, 7, 0, 1}, {15, 70, 15, 99, 0, 0, 0},
            {900, 0, 900, 50, 7, 1, 0}};
        for (int[] c : cases) {
            setUp();
            LevelLoader.levelIndex = 3;
            LevelLoader.addLine(-500, 100 - 500 * c[5], 3000, 100 + 2900 * c[5], 4);
            LevelLoader.addLine(c[0], c[1], c[2], c[3], 5);
            LevelLoader.userLineCount = c[4];
            ride(0, 89, 0);
            for (int k = 0; k < 100 && LevelLoader.messageTimer < 0; k++) steps(1);
            String at = java.util.Arrays.toString(c);
            assertEquals(at, c[6] - 1, LevelLoader.messageTimer);
            assertEquals(at, c[6], GameResources.recordBuffer[338]);
        }
    }
}
