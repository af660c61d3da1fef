import static org.junit.Assert.*;

import org.junit.Test;

/** Constraint's four modes, on points in LevelLoader.nodePositions (tenths of a unit). */
public class ConstraintRulesTest {
    static int[] n;

    /** A link of the mode from (0,0) to (120,160), 200 apart; B then moves to (bx, by) and it relaxes once. */
    static int[] pull(int mode, int bx, int by) {
        // (120, 160) is 200 from (0, 0): 3-4-5 scaled by 40.
        LevelLoader.nodePositions = n = new int[] {0, 0, 120, 160};
        Constraint c = new Constraint(0, 2, mode);
        n[2] = bx;
        n[3] = by;
        c.relax();
        return n;
    }

    @Test
    public void mode0KeepsTheLengthMovingBothEndsHalfway() {
        // 100 too long: each end moves 50 along (0.6, 0.8), giving (30, 40) and (150, 200).
        assertArrayEquals("stretched to 300", new int[] {30, 40, 150, 200}, pull(0, 180, 240));
        assertArrayEquals("squeezed to 100", new int[] {-30, -40, 90, 120}, pull(0, 60, 80));
    }

    @Test
    public void mode3MovesOnlyTheSecondEnd() {
        assertArrayEquals(new int[] {0, 0, 120, 160}, pull(3, 180, 240));
        assertArrayEquals(new int[] {0, 0, 120, 160}, pull(3, 60, 80));
    }

    @Test
    public void mode2OnlyPushesApartDownToHalfTheStartSeparation() {
        // Half the start length of 200 is 100. At 60 apart, each end is pushed out 20, giving
        // (-12, -16) and (48, 64).
        assertArrayEquals("150 apart: left alone", new int[] {0, 0, 90, 120}, pull(2, 90, 120));
        assertArrayEquals("300 apart: never pulled", new int[] {0, 0, 180, 240}, pull(2, 180, 240));
        assertArrayEquals("60 apart: pushed back to 100", new int[] {-12, -16, 48, 64}, pull(2, 36, 48));
    }

    @Test
    public void mode1SnapsPastItsStretchAndStaysSnappedUntilANewLink() {
        // 200 long, it holds up to 377 (like mode 0) and snaps at 378, leaving the points as they are.
        assertArrayEquals(new int[] {0, 88, 0, 289}, pull(1, 0, 377));
        assertFalse(Constraint.snapped);
        assertArrayEquals(new int[] {0, 0, 0, 378}, pull(1, 0, 378));
        assertTrue(Constraint.snapped);
        // Two mode 1 links in a row. b is stretched from 200 to 780 and snaps, so a, stretched to
        // 250, is left as it is.
        LevelLoader.nodePositions = n = new int[] {0, 0, 0, 200, 0, 400};
        Constraint a = new Constraint(0, 2, 1), b = new Constraint(2, 4, 1);
        n[5] = 780;
        b.relax();
        n[3] = 250;
        a.relax();
        assertTrue(Constraint.snapped);
        assertArrayEquals("a snapped link holds no other mode 1 link", new int[] {0, 0, 0, 250, 0, 780}, n);
        // Making any new link resets the shared snapped flag.
        new Constraint(0, 2, 0);
        assertFalse("a new link clears it", Constraint.snapped);
    }
}
