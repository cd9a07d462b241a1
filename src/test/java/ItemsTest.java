/*
 * Buys items in the shop, builds a type 0 tower at (17, 8) and equips items into its slots. Each
 * equip must take one from the stock count in column 2 of shopItemPrices. A slot chosen with no
 * item owned is refused and sets showCannotFinish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {
    /** Buys one each of the shop's first items, builds a tower on the map and opens its equip menu. */
    private static Play equipMenu(int kinds) {
        Play p = new Play();
        p.toShop();
        for (int i = 0; i < kinds; i++) {
            p.press(Play.FIRE);
            p.press(Play.DOWN);
        }
        // Left soft leaves the shop; the 12 frames pass the map's opening transition before the
        // build.
        p.press(Play.LSOFT);
        p.frames(12);
        p.build(0);
        // Left soft, right and left soft open the equip menu of the tower under the cursor.
        p.press(Play.LSOFT);
        p.press(Play.RIGHT);
        p.press(Play.LSOFT);
        return p;
    }

    @Test
    public void equippingAnOwnedItemFillsTheSlotAndTakesOneFromStockNoneOwnedIsRefused() {
        Play p = equipMenu(1);
        int[][] items = (int[][]) p.field("shopItemPrices");
        assertEquals(1, items[0][2]);
        p.press(Play.LSOFT);
        assertEquals(0, p.towers()[17][8][5]);
        assertEquals(0, items[0][2]);
        p.press(Play.RIGHT);
        p.press(Play.LSOFT);
        // The second slot stays -1, since no item of the selected kind is left.
        assertEquals(-1, p.towers()[17][8][6]);
        assertTrue(((Boolean) p.field("showCannotFinish")).booleanValue());
    }

    @Test
    public void equippingTheLastOfTheLastEntryMovesTheSelectionToAnItemStillOwned() {
        Play p = equipMenu(2);
        int[][] items = (int[][]) p.field("shopItemPrices");
        // Selecting the second item and using its only copy moves the next slot's selection back
        // to item 0, the one still in stock.
        p.press(Play.DOWN);
        p.press(Play.LSOFT);
        assertEquals(1, p.towers()[17][8][5]);
        p.press(Play.RIGHT);
        p.press(Play.LSOFT);
        assertEquals(0, p.towers()[17][8][6]);
        assertEquals(0, items[0][2]);
        assertEquals(0, items[1][2]);
    }
}
