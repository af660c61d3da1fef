import static org.junit.Assert.*;

import org.junit.Test;

/** Key 0 rides the drawn track under gravity; FIRE holds the ride, 0 resumes it, back edits. */
public class RideTest extends Phone {
    @Test
    public void riderSlidesDownTheSlopeAndTheRideCanBeHeldResumedAndLeft() throws Exception {
        toMainMenu();
        toEditor();
        press(FIRE);
        press('9', 30);                                // a long slope down to the right
        press(FIRE);
        short[] track = LevelLoader.lines.clone();
        int x0 = track[0], y0 = track[1], x1 = track[2], y1 = track[3];
        assertEquals("the start is above the line's start", y0 - 50, LevelLoader.startY);

        press('0');
        assertEquals("riding", 2, LevelLoader.screenState);
        assertFalse(LevelLoader.isRidePaused);
        int[] n = LevelLoader.nodePositions;            // tenths of a unit, x and y of each point
        assertEquals("the rider starts at the start point", LevelLoader.startX * 10, n[0], 100);
        assertTrue("and falls", n[1] >= LevelLoader.startY * 10 && n[1] < y0 * 10);
        waitFor("the rider half way down the slope", () -> LevelLoader.nodePositions[0] >= (x0 + x1) * 5);
        n = LevelLoader.nodePositions.clone();
        for (int i = 2; i <= 4; i += 2)                 // the sled's runners rest on the line
            assertEquals("sled point " + i / 2 + " on the line", 0, lineDistance(track, n[i], n[i + 1]), 40);
        ticks(2);
        int[] m = LevelLoader.nodePositions;
        assertTrue("it slides down to the right, faster than it started", m[0] - n[0] > 40 && m[1] - n[1] > 40);

        press(FIRE);                                   // holds the ride
        assertTrue("held", LevelLoader.isRidePaused);
        assertEquals("in the editor", 0, LevelLoader.screenState);
        int[] held = LevelLoader.nodePositions.clone();
        ticks(5);
        assertArrayEquals("the rider stays put while held", held, LevelLoader.nodePositions);

        press('0');                                    // resumes from where it was held
        assertEquals(2, LevelLoader.screenState);
        assertFalse(LevelLoader.isRidePaused);
        ticks(3);
        assertTrue("it goes on down the slope", LevelLoader.nodePositions[0] > held[0] && LevelLoader.nodePositions[1] > held[1]);

        press(SOFT_RIGHT);                             // back to the editor
        assertEquals(0, LevelLoader.screenState);
        assertEquals("with the pencil", 2, LevelLoader.toolIndex);
        assertArrayEquals("the track is unchanged", track, LevelLoader.lines);
        int[] left = LevelLoader.nodePositions.clone();
        ticks(3);
        assertArrayEquals("the ride has stopped", left, LevelLoader.nodePositions);
    }

    /** Distance in tenths from the point (tenths) to the first line. */
    private static int lineDistance(short[] l, int x, int y) {
        double dx = l[2] - l[0], dy = l[3] - l[1];
        return (int) Math.abs(((x / 10.0 - l[0]) * dy - (y / 10.0 - l[1]) * dx) / Math.hypot(dx, dy) * 10);
    }
}
