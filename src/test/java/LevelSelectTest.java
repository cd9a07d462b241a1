/*
 * Opens the level list and checks two things. With only the first map unlocked, neither down nor
 * up moves the selection. Right soft returns to the main menu, gameState 1, page 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void onlyTheFirstMapIsOpenAtFirstAndRightSoftReturns() {
        Play p = new Play();
        p.press(Play.FIRE);
        assertEquals(1, p.page());
        p.press(Play.DOWN);
        assertEquals(0, p.get("currentLevelSelectIndex"));
        p.press(Play.UP);
        assertEquals(0, p.get("currentLevelSelectIndex"));
        p.press(Play.RSOFT);
        assertEquals(1, p.state());
        assertEquals(0, p.page());
    }
}
