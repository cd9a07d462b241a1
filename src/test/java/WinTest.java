/*
 * Walls in the exit and fills every empty cell in x 12..18, y 0..5 with type 0 towers so waves die
 * there. It plays up to ten waves until the victory page, 14, and checks level 9, fewer than 20
 * escaped, and a 1 in the first record of the benbendatou store. A second game then finds the
 * second map open in the level list and loads it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class WinTest {
    @Test
    public void clearingTheLastWaveWinsAndUnlocksTheSecondMap() throws Exception {
        Play p = new Play();
        p.toMap();
        p.trapExit(0);
        // fill the cells in range of the trapped exit with towers
        for (int y = 0; y <= 5; y++) {
            for (int x = 12; x <= 18; x++) {
                // -1 in field 0 marks an empty cell; the exit cell (15, 2) stays free for the
                // enemies to appear on.
                if (p.towers()[x][y][0] == -1 && !(x == 15 && y == 2)) {
                    p.goTo(x, y);
                    p.build(0);
                }
            }
        }
        for (int wave = 0; wave < 10 && p.page() != 14; wave++) {
            p.playWave();
            // Page 9 is the between-wave shop, where left soft starts the next wave.
            if (p.page() == 9) {
                p.press(Play.LSOFT);
            }
        }
        assertEquals(14, p.page());
        assertEquals(9, p.get("level"));
        assertTrue(p.get("survivor") < 20);
        RecordStore rs = RecordStore.openRecordStore("benbendatou", false);
        assertEquals(1, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        p.press(Play.FIRE);
        assertEquals(1, p.state());
        assertEquals(1, p.page());

        // A new game reads the stored record, so down can now select the second map.
        Play next = new Play();
        next.press(Play.FIRE);
        next.press(Play.DOWN);
        assertEquals(1, next.get("currentLevelSelectIndex"));
        next.press(Play.LSOFT);
        next.frames(1);
        next.press(Play.LSOFT);
        next.frames(12);
        assertEquals(2, next.get("mapIndex"));
        assertEquals(14, next.get("exitPointX"));
        assertEquals(35, next.get("mapHeight"));
    }
}
