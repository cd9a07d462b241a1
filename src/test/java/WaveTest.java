/*
 * Plays waves on the first map without towers. After one wave the between-wave shop must show 10
 * escaped, a 20 gold bonus, the next level, and field 1 of each enemy reset to 300. A third wave
 * must bring the failure page 13, and fire from there returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WaveTest {
    @Test
    public void waveEndOpensTheShopWithTheNextBonusAndLeftSoftStartsTheNextWave() {
        Play p = new Play();
        p.toMap();
        p.playWave();
        assertEquals(2, p.state());
        assertEquals(9, p.page());
        assertEquals(10, p.get("survivor"));
        // Only the 20 bonus is added, since no tower killed anything.
        assertEquals(2000 + 20, p.get("gold"));
        p.press(Play.LSOFT);
        assertEquals(0, p.page());
        assertEquals(1, p.get("level"));
        assertEquals(2020, p.get("gold"));
        assertEquals(300, p.enemies()[0][1]);
    }

    @Test
    public void twentyEscapedShowTheFailureAndFireReturnsToTheMenu() {
        Play p = new Play();
        p.toMap();
        p.playWave();
        p.press(Play.LSOFT);
        p.playWave();
        assertEquals(9, p.page());
        // 10 escaped in the first wave and 15 after two, so the third wave passes the limit of 20.
        assertEquals(15, p.get("survivor"));
        p.press(Play.LSOFT);
        p.playWave();
        assertEquals(13, p.page());
        p.press(Play.FIRE);
        assertEquals(1, p.state());
        assertEquals(0, p.page());
    }
}
