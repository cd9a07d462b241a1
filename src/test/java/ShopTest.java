/*
 * Buys in the shop and checks each price against gold and the stock count in column 2 of
 * shopItemPrices. Left soft must then load map 1 in gameState 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
    @Test
    public void buyingTakesThePriceAndTooLittleGoldBuysNothingThenLeftSoftLoadsTheMap() {
        Play p = new Play();
        p.toShop();
        assertEquals(10, p.page());
        int[][] items = (int[][]) p.field("shopItemPrices");
        assertEquals(2000, p.get("gold"));
        p.press(Play.FIRE);
        // Item 0 costs 100: 2000 drops to 1900 and its stock to 1.
        assertEquals(1900, p.get("gold"));
        assertEquals(1, items[0][2]);
        // Up wraps from item 0 to item 4 at 500 each, so 1900 buys three and leaves 400.
        p.press(Play.UP);
        for (int i = 0; i < 4; i++) {
            p.press(Play.FIRE);
        }
        // three at 500 each, the fourth refused with 400 left
        assertEquals(400, p.get("gold"));
        assertEquals(3, items[4][2]);
        p.press(Play.LSOFT);
        p.frames(12);
        assertEquals(2, p.state());
        assertEquals(0, p.page());
        assertEquals(1, p.get("mapIndex"));
    }
}
