/*
 * Checks LevelLoader's integer geometry against floating-point maths: isqrt rounds to the nearest
 * root, sinOf and cosOf use a 1608-step turn at amplitude 256, angleOf matches atan2 in those
 * units, and the screen/world mapping round-trips at each depth and zoom. Screen, scroll and zoom
 * are shared static fields, so setUp fixes the screen size and each mapping test sets the rest
 * itself.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** LevelLoader's integer maths: roots, sine tables, angles, and the screen/world mapping per depth and zoom. */
public class GeometryRulesTest {
    static final int[] ZOOMS = {32, 16, 7, 1};

    @Before
    public void setUp() {
        GameResources.screenWidth = 176;
        GameResources.bottomY = 193;
    }

    @Test
    public void isqrtIsTheNearestWholeRoot() {
        for (int i = -3; i < 300000; i++)
            assertEquals("isqrt " + i, i < 0 ? 0 : Math.round(Math.sqrt(i)), LevelLoader.isqrt(i));
        // Steps of r visit r²−r, r² and r²+r, each beside a rounding midpoint: (r−½)² = r²−r+¼, so
        // r²−r rounds to r−1, while r²+r stays under (r+½)² and rounds to r.
        for (int r = 46000; r < 46340; r++)
            for (int i = r * r - r; i <= r * r + r + 1; i += r)
                assertEquals("isqrt " + i, Math.round(Math.sqrt(i)), LevelLoader.isqrt(i));
        // The root of 2³¹−1 is about 46340.95, so it rounds up.
        assertEquals(46341, LevelLoader.isqrt(Integer.MAX_VALUE));
    }

    @Test
    public void sinAndCosTake1608AsAFullTurnScaledBy256() {
        int[][] exact = {{0, 0, 256}, {402, 256, 0}, {804, 0, -256}, {1206, -256, 0}, {-402, -256, 0}, {1608, 0, 256}};
        for (int[] e : exact) {
            assertEquals("sin " + e[0], e[1], LevelLoader.sinOf(e[0]));
            assertEquals("cos " + e[0], e[2], LevelLoader.cosOf(e[0]));
        }
        for (int t = -3216; t <= 3216; t++) {
            double a = 2 * Math.PI * t / 1608;
            assertEquals("sin " + t, 256 * Math.sin(a), LevelLoader.sinOf(t), 3);
            assertEquals("cos " + t, 256 * Math.cos(a), LevelLoader.cosOf(t), 3);
        }
    }

    @Test
    public void angleOfGivesTheDirectionOfDxDy() {
        assertEquals(0, LevelLoader.angleOf(0, 0));
        for (int k : new int[] {1, 97})
            for (int x = -60; x <= 60; x++)
                for (int y = -60; y <= 60; y++) {
                    // Scaling both inputs by 97 must not change the angle. The difference is
                    // wrapped into −804..803, so an offset of 1608 gives (0 + 2412) % 1608 − 804 =
                    // 0.
                    double off = LevelLoader.angleOf(x * k, y * k) - Math.atan2(y, x) * 1608 / (2 * Math.PI);
                    if (x != 0 || y != 0)
                        assertEquals("angle of " + x + ", " + y, 0, (off % 1608 + 2412) % 1608 - 804, 3);
                }
    }

    @Test
    public void depthScrollsAtHalfOneAndOneAndAHalfTimesAndZoomScales() {
        LevelLoader.scrollX = 100;
        LevelLoader.scrollY = -60;
        LevelLoader.zoomLevel = 32;
        for (int d = -1; d <= 1; d++) {
            // The expected values are half the width, 88, minus the depth-scaled scroll: 88 − 50 =
            // 38, 88 − 150 = −62; for y, 96 plus 30, 60 and 90.
            assertEquals(new int[] {38, -12, -62}[d + 1], LevelLoader.toScreenX(0, d));
            assertEquals(new int[] {126, 156, 186}[d + 1], LevelLoader.toScreenY(0, d));
        }
        LevelLoader.zoomLevel = 16;
        assertEquals("half size", 20, LevelLoader.toScreenX(64, 0));
        // At zoom 16, −1 halves to −1 when rounded down, and −1 − 100 + 88 = −13.
        assertEquals("rounded down", -13, LevelLoader.toScreenX(-1, 0));
        // toWorld picks the first world point on a screen point, at every depth and zoom.
        for (int z : ZOOMS)
            for (int d = -1; d <= 1; d++)
                for (int s = -300; s < 400; s++) {
                    LevelLoader.zoomLevel = z;
                    String at = "zoom " + z + " depth " + d + " screen " + s;
                    int wx = LevelLoader.toWorldX(s, d), wy = LevelLoader.toWorldY(s, d);
                    assertEquals(at, s, LevelLoader.toScreenX(wx, d));
                    assertEquals(at, s, LevelLoader.toScreenY(wy, d));
                    // One world unit less must map before s, so toWorld returns the smallest world
                    // point on s.
                    assertTrue(at, LevelLoader.toScreenX(wx - 1, d) < s && LevelLoader.toScreenY(wy - 1, d) < s);
                }
    }

    @Test
    public void setScrollPutsTheWorldPointOnTheScreenPoint() {
        // Depth +1 scrolls 3/2 as fast, so a whole scroll can miss by one pixel there.
        for (int z : ZOOMS)
            for (int d = -1; d <= 1; d++)
                for (int w = -1000; w <= 1000; w += 37) {
                    LevelLoader.zoomLevel = z;
                    int s = Math.floorMod(w * 7, 170);
                    LevelLoader.setScrollX(w, s, d);
                    LevelLoader.setScrollY(-w, s + 3, d);
                    String at = "zoom " + z + " depth " + d + " world " + w;
                    assertEquals(at, s, LevelLoader.toScreenX(w, d), d == 1 ? 1 : 0);
                    assertEquals(at, s + 3, LevelLoader.toScreenY(-w, d), d == 1 ? 1 : 0);
                }
    }
}
