/*
 * Boots the MIDlet and checks that it shows a TowerDefenseCanvas in gameState 1, page 0. Pausing
 * and restarting must keep that same canvas on the display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsMainMenuAndResumesSameCanvas() {
        TowerDefenseMidlet midlet = Play.boot();
        Object shown = Play.current();
        assertTrue(shown instanceof TowerDefenseCanvas);
        Play.sleep(500);
        assertEquals(1, ((Number) Play.field(shown, "gameState")).intValue());
        assertEquals(0, ((Number) Play.field(shown, "subState")).intValue());
        // assertSame holds only if startApp, called again after pauseApp, keeps the canvas that
        // was shown.
        midlet.pauseApp();
        midlet.startApp();
        assertSame(shown, Play.current());
    }
}
