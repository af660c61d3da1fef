/**
 * Distance link between two nodes stored in LevelLoader.nodePositions, a flat array holding x at
 * an index and y at the next index. The constructor records the nodes' current distance as the
 * rest length, halved in mode 2, and relax() moves the nodes back toward it. Mode 1 corrects until
 * stretched too far and then snaps, mode 2 only pushes nodes apart, mode 3 moves only pointB, and
 * any other mode splits the correction equally.
 */
public final class Constraint {
    public int pointA;
    public int pointB;
    public int restLength;
    /**
     * Shared by every Constraint: each new constraint resets it to false, and once any mode-1 link
     * snaps, all mode-1 links stop correcting.
     */
    public static boolean snapped;
    public int mode;

    public Constraint(int a, int b, int mode) {
        this.pointA = a;
        this.pointB = b;
        this.mode = mode;
        // a and b index x coordinates, so a + 1 and b + 1 index the matching y values.
        int dx = LevelLoader.nodePositions[a] - LevelLoader.nodePositions[b];
        int dy = LevelLoader.nodePositions[a + 1] - LevelLoader.nodePositions[b + 1];
        this.restLength = LevelLoader.isqrt((dx * dx) + (dy * dy));
        if (mode == 2) {
            this.restLength /= 2;
        }
        snapped = false;
    }

    public final void relax() {
        int dx = LevelLoader.nodePositions[pointA] - LevelLoader.nodePositions[pointB];
        int dy = LevelLoader.nodePositions[pointA + 1] - LevelLoader.nodePositions[pointB + 1];
        int dist = LevelLoader.isqrt((dx * dx) + (dy * dy));
        // A zero distance would divide by zero in the corrections below; forcing 1 keeps the
        // division valid.
        if (dist <= 0) {
            dx = 1;
            dy = 1;
            dist = 1;
        }
        if (mode == 1) {
            // Breakable link: once stretched too far it snaps for good
            if (!snapped && (((dist - restLength) * 1000) <= ((((47 * restLength) * dist) / 2) / 10))) {
                // The correction is the target vector minus the current one, shared half per node:
                // dx 30, rest 20, dist 30 gives 20 - 30 = -10, so each node moves 5 toward the
                // other.
                int corrX = (dx * restLength / dist) - dx;
                int corrY = (dy * restLength / dist) - dy;
                LevelLoader.nodePositions[pointA] += corrX / 2;
                LevelLoader.nodePositions[pointB] -= corrX / 2;
                LevelLoader.nodePositions[pointA + 1] += corrY / 2;
                LevelLoader.nodePositions[pointB + 1] -= corrY / 2;
                return;
            }
            // Reached when the stretch test fails or a link has already snapped: rest 100 and dist
            // 110 give 10000 <= 25850 and correct, while dist 200 gives 100000 > 47000 and snaps.
            snapped = true;
        } else if (mode == 2) {
            // Mode 2 acts only while compressed, pushing the nodes apart and never pulling them
            // together.
            if (dist >= restLength) {
                return;
            }
            int corrX = (dx * restLength / dist) - dx;
            int corrY = (dy * restLength / dist) - dy;
            LevelLoader.nodePositions[pointA] += corrX / 2;
            LevelLoader.nodePositions[pointB] -= corrX / 2;
            LevelLoader.nodePositions[pointA + 1] += corrY / 2;
            LevelLoader.nodePositions[pointB + 1] -= corrY / 2;
        } else if (mode == 3) {
            int corrX = (dx * restLength / dist) - dx;
            int corrY = (dy * restLength / dist) - dy;
            // Mode 3 applies the full correction to pointB alone and leaves pointA fixed.
            LevelLoader.nodePositions[pointB] -= corrX;
            LevelLoader.nodePositions[pointB + 1] -= corrY;
        } else {
            int corrX = (dx * restLength / dist) - dx;
            int corrY = (dy * restLength / dist) - dy;
            LevelLoader.nodePositions[pointA] += corrX / 2;
            LevelLoader.nodePositions[pointB] -= corrX / 2;
            LevelLoader.nodePositions[pointA + 1] += corrY / 2;
            LevelLoader.nodePositions[pointB + 1] -= corrY / 2;
        }
    }
}
