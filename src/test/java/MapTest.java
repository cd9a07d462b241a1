/*
 * Loads the first map and checks its 30 by 35 size, the cursor starting at (17, 8), and a blocked
 * cell at (5, 10). The cursor must stop at the top right corner. It then checks the pause menu's
 * pages, and that hiding the canvas opens that menu, from which the main menu is reached.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest {
    @Test
    public void mapLoadsCursorStopsAtTheEdgeAndPauseMenuWorks() {
        Play p = new Play();
        p.toMap();
        assertEquals(30, p.get("mapWidth"));
        assertEquals(35, p.get("mapHeight"));
        assertEquals(17, p.get("characterX"));
        assertEquals(8, p.get("characterY"));
        assertEquals(1, ((byte[][]) p.field("collisionGrid"))[5][10]);
        p.goTo(29, 0);
        // (29, 0) is the last column of the top row, so right and up leave the cursor where it is.
        p.move(Play.RIGHT);
        p.move(Play.UP);
        assertEquals(29, p.get("characterX"));
        assertEquals(0, p.get("characterY"));

        p.press(Play.RSOFT);
        assertEquals(2, p.page());
        p.press(Play.DOWN);
        p.press(Play.LSOFT);
        assertEquals(5, p.page());
        p.press(Play.RSOFT);
        assertEquals(2, p.page());
        p.press(Play.UP);
        p.press(Play.LSOFT);
        assertEquals(0, p.page());

        // hideNotify alone must open the pause menu, page 2.
        p.canvas.hideNotify();
        assertEquals(2, p.page());
        p.press(Play.UP);
        p.press(Play.FIRE);
        assertEquals(1, p.state());
        assertEquals(0, p.page());
    }
}
