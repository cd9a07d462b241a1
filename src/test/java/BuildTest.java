/*
 * Builds towers on the first map through the Play helper and checks gold, the tower grid and the
 * collision grid. It covers a refused build on a taken cell, and one whose price is above the gold
 * held. It also checks that the type 5 preview marks cells free only when all four are clear, and
 * that a type 5 tower keeps its four cells blocked after another wave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildTest {
    /**
     * The colour the build preview paints on a free cell, compared without alpha as rgb returns
     * it.
     */
    private static final int GREEN = 0x339900;

    @Test
    public void towerCostsItsPriceAndBlocksItsCellTakenCellsAndTooLittleGoldAreRefused() {
        Play p = new Play();
        p.toMap();
        assertTrue(p.build(0));
        // The starting 2000 less the 25 for a type 0 tower leaves 1975.
        assertEquals(1975, p.get("gold"));
        assertEquals(0, p.towers()[17][8][0]);
        assertEquals(1, ((byte[][]) p.field("collisionGrid"))[17][8]);

        // (17, 8) is the cursor's starting cell and already holds the tower, so a second build
        // there is refused and takes no gold.
        assertFalse(p.build(1));
        assertEquals(0, p.towers()[17][8][0]);
        assertEquals(1975, p.get("gold"));

        // the big tower costs 3000
        p.goTo(19, 8);
        assertFalse(p.build(5));
        assertEquals(-1, p.towers()[19][8][0]);
        assertEquals(1975, p.get("gold"));
    }

    @Test
    public void bigTowerNeedsTwoByTwoFreeCells() {
        Play p = new Play();
        p.toMap();
        p.build(0);
        p.goTo(16, 7);
        p.press(Play.LSOFT);
        p.press(Play.LSOFT);
        while (p.get("selectedTowerType") != 5) {
            p.press(Play.DOWN);
        }
        // The +8 aims inside the first 16-pixel cell of the preview; +16 further reaches the
        // diagonal cell.
        int x = p.get("cursorScreenX") + 8;
        int y = p.get("cursorScreenY") + 8;
        // (17, 8) under the lower right quarter holds a tower: no cell is marked free
        assertFalse(p.rgb(x, y) == GREEN);
        p.press(Play.RSOFT);
        p.press(Play.RSOFT);
        // Both cancels return to the map first, so the next move reaches (18, 7), where the 2x2
        // area is clear.
        p.goTo(18, 7);
        p.press(Play.LSOFT);
        p.press(Play.LSOFT);
        assertEquals(5, p.get("selectedTowerType"));
        x = p.get("cursorScreenX") + 8;
        y = p.get("cursorScreenY") + 8;
        assertEquals(GREEN, p.rgb(x, y));
        assertEquals(GREEN, p.rgb(x + 16, y + 16));
    }

    @Test
    public void bigTowerBlocksAllFourCellsAlsoForTheNextWave() {
        Play p = new Play();
        p.toMap();
        p.trapExit(0);
        // Waves at the trapped exit pay for kills until gold reaches 3000, for at most nine waves.
        for (int i = 0; i < 9 && p.get("gold") < 3000; i++) {
            p.playWave();
            p.press(Play.LSOFT);
        }
        p.goTo(18, 7);
        assertTrue(p.build(5));
        p.playWave();
        p.press(Play.LSOFT);
        byte[][] cells = (byte[][]) p.field("collisionGrid");
        int[][][] blocked = (int[][][]) p.field("enemyPathBlocked");
        // All four cells, x 18..19 and y 7..8, must be marked in both grids after the wave.
        for (int x = 18; x <= 19; x++) {
            for (int y = 7; y <= 8; y++) {
                assertEquals(1, cells[x][y]);
                assertEquals(1, blocked[x][y][0]);
            }
        }
    }
}
