import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpgradeTest {
    @Test
    public void upgradeCostsTheNextPriceTakesEffectWhenFinishedAndStopsAtTheTop() {
        Play p = new Play();
        p.toMap();
        p.trapExit(0);
        p.goTo(16, 2);
        p.frames(40);
        // kills at the trapped exit add gold meanwhile: the price comes off the money spent
        int money = p.get("money");
        assertTrue(p.upgrade());
        assertEquals(money - 50, p.get("money"));
        p.frames(30);
        assertEquals(-1, p.towers()[16][2][2]);
        p.frames(10);
        assertEquals(0, p.towers()[16][2][2]);

        // earn the 2299 gold the five upgrades to the top cost, and the 999 of the last one more
        for (int i = 0; i < 9 && p.get("gold") < 2299 + 999; i++) {
            p.playWave();
            p.press(Play.LSOFT);
        }
        for (int level = 1; level <= 5; level++) {
                assertTrue(p.upgrade());
            p.frames(41);
            assertEquals(level, p.towers()[16][2][2]);
        }
        assertTrue(p.get("gold") >= 999);
        assertFalse(p.upgrade());
        assertEquals(5, p.towers()[16][2][2]);
    }
}
