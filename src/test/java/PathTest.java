/*
 * Builds a tower at (15, 10) and checks that enemies walk around it. They never enter its cell,
 * pass through row 10 beside it, and go on until field 13 of the first enemy becomes 1. A second
 * test walls in the exit: enemies must stay on (15, 2) with survivor at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathTest {
    @Test
    public void enemiesGoAroundATowerInTheirWay() {
        Play p = new Play();
        p.toMap();
        p.goTo(15, 10);
        assertTrue(p.build(0));
        int[] first = p.enemies()[0];
        boolean aside = false;
        // Runs at most 2000 frames, and stops once field 13 of the first enemy turns nonzero.
        for (int i = 0; i < 2000 && first[13] == 0; i++) {
            p.frames(1);
            assertFalse(first[7] == 15 && first[8] == 10);
            // Being on row 10 in any other column shows the enemy went round the tower, not back.
            aside |= first[8] == 10;
        }
        assertTrue(aside);
        assertEquals(1, first[13]);
    }

    @Test
    public void enemiesWithNoWayOutStayAtTheExit() {
        Play p = new Play();
        p.toMap();
        p.trapExit(0);
        // After 300 frames every one of the ten enemies must still be on the exit cell.
        p.frames(300);
        int[][] e = p.enemies();
        for (int i = 0; i < 10; i++) {
            assertEquals(15, e[i][7]);
            assertEquals(2, e[i][8]);
        }
        assertEquals(0, p.get("survivor"));
    }
}
