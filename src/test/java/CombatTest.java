/*
 * Checks enemy movement and tower effects on the first map by reading the enemyInfo rows frame by
 * frame. It covers the first enemy leaving the exit after the countdown, and gold per kill, with
 * extra for type 4. It also covers type 1 damage going on out of range, a type 2 slowdown that
 * wears off, and type 3 damage chained to both neighbours. Helpers build a tower beside the path,
 * wait for a field to reach a value and count dead enemies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {
    /** A tower beside the enemies' way down from the exit, out of the exit's range. */
    private static Play withTower(int type, int x) {
        Play p = new Play();
        p.toMap();
        p.goTo(x, 12);
        assertTrue(p.build(type));
        return p;
    }

    /**
     * Steps at most 3000 frames, then asserts the value, so a timeout fails instead of passing
     * silently.
     */
    private static void until(Play p, int enemy, int field, int value) {
        for (int i = 0; i < 3000 && p.enemies()[enemy][field] != value; i++) {
            p.frames(1);
        }
        assertEquals(value, p.enemies()[enemy][field]);
    }

    /**
     * An enemy counts as dead when its field 1 is zero or less; only the first ten rows are read.
     */
    private static int dead(Play p) {
        int n = 0;
        for (int i = 0; i < 10; i++) {
            n += p.enemies()[i][1] <= 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void enemiesLeaveTheExitAfterTheCountdownTowardsTheCrystal() {
        Play p = new Play();
        p.toMap();
        // Stops at frameCount 199, one frame before the enemy is expected to leave (15, 2).
        while (p.get("frameCount") < 199) {
            p.frames(1);
        }
        int[] first = p.enemies()[0];
        assertEquals(0, first[5]);
        assertEquals(15, first[7]);
        assertEquals(2, first[8]);
        p.frames(40);
        assertEquals(1, first[5]);
        assertEquals(15, first[7]);
        assertTrue(first[8] > 8);
    }

    /** Towers of the type around the exit kill the enemies waiting there; each kill pays the gold given. */
    private static void trappedKillsPay(int type, int goldPerKill) {
        Play p = new Play();
        p.toMap();
        p.trapExit(type);
        int gold = p.get("gold");
        // At most 1000 frames until three enemies are dead.
        for (int i = 0; i < 1000 && dead(p) < 3; i++) {
            p.frames(1);
        }
        // the gold counts the kills from the next frame on
        p.frames(1);
        assertEquals(gold + goldPerKill * 3, p.get("gold"));
    }

    @Test
    public void towersHurtEnemiesInRangeAndKillsGiveGold() {
        trappedKillsPay(0, 10);
    }

    @Test
    public void goldTowerAddsGoldForItsKills() {
        // Type 4 pays 5 more than the plain 10 for each kill, so three kills add 45.
        trappedKillsPay(4, 10 + 5);
    }

    @Test
    public void fireBurnsOnOutOfRange() {
        Play p = withTower(1, 16);
        // Waits until the first enemy reaches row 19, past the tower at (16, 12); its field 1 must
        // still drop within 8 frames.
        until(p, 0, 8, 19);
        int hp = p.enemies()[0][1];
        assertTrue(p.enemies()[0][16] != 0);
        p.frames(8);
        assertTrue(p.enemies()[0][1] < hp);
    }

    @Test
    public void waterSlowsUntilItWearsOff() {
        Play p = withTower(2, 19);
        // Field 12 falls to 2 while slowed and must be back at 4 once field 17 reaches 0.
        until(p, 0, 12, 2);
        until(p, 0, 17, 0);
        assertEquals(4, p.enemies()[0][12]);
    }

    @Test
    public void flashChainsToTheNeighbours() {
        Play p = withTower(3, 16);
        for (int f = 0; f < 3000; f++) {
            int[][] e = p.enemies();
            for (int i = 1; i < 9; i++) {
                // Looks for an enemy inside the first and last rows whose chain fields are set,
                // with both neighbours alive; each neighbour must lose 3 in the next frame.
                if (e[i][19] != 0 && e[i][20] == 2 && e[i][0] == 1 && e[i - 1][1] > 0 && e[i + 1][1] > 0) {
                    int before = e[i - 1][1];
                    int after = e[i + 1][1];
                    p.frames(1);
                    assertEquals(before - 3, e[i - 1][1]);
                    assertEquals(after - 3, e[i + 1][1]);
                    return;
                }
            }
            p.frames(1);
        }
        // 3000 frames without such an enemy fail the test.
        throw new AssertionError("no chain");
    }
}
