/*
 * Wrapping left from the first main menu entry selects the last, Exit; fire opens page 4, and one
 * frame later the MIDlet has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitInTheMenuEndsTheGame() {
        Play p = new Play();
        p.press(Play.LEFT);
        p.press(Play.FIRE);
        assertEquals(4, p.page());
        p.frames(1);
        assertTrue(Play.gameEnded());
    }
}
