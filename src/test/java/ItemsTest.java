import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {
    @Test
    public void equippingAnOwnedItemFillsTheSlotAndTakesOneFromStockNoneOwnedIsRefused() {
        Play p = new Play();
        p.toShop();
        p.press(Play.FIRE);
        p.press(Play.LSOFT);
        p.frames(12);
        p.build(0);
        int[][] items = (int[][]) p.field("shopItemPrices");
        assertEquals(1, items[0][2]);
        p.press(Play.LSOFT);
        p.press(Play.RIGHT);
        p.press(Play.LSOFT);
        p.press(Play.LSOFT);
        assertEquals(0, p.towers()[17][8][5]);
        assertEquals(0, items[0][2]);
        p.press(Play.RIGHT);
        p.press(Play.LSOFT);
        assertEquals(-1, p.towers()[17][8][6]);
        assertTrue(((Boolean) p.field("showCannotFinish")).booleanValue());
    }
}
