/*
 * Checks that the main menu's four entries wrap at both ends. It also checks the help and about
 * dialogs, paged with fire, up, down and left soft. The page index stops at the first and last
 * pages and starts again at 0 when a dialog reopens.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    @Test
    public void leftAndRightWrapThroughTheFourEntries() {
        Play p = new Play();
        assertEquals(0, p.get("currentSelectedOptionIndex"));
        // Left from entry 0 wraps to entry 3, and right from entry 3 back to 0.
        p.press(Play.LEFT);
        assertEquals(3, p.get("currentSelectedOptionIndex"));
        p.press(Play.RIGHT);
        assertEquals(0, p.get("currentSelectedOptionIndex"));
        p.press(Play.RIGHT);
        p.press(Play.RIGHT);
        assertEquals(2, p.get("currentSelectedOptionIndex"));
    }

    @Test
    public void helpAndAboutOpenPageAndReturn() {
        Play p = new Play();
        p.press(Play.RIGHT);
        // Entry 1 opens page 2, the help text, whose pages fire advances.
        p.press(Play.FIRE);
        assertEquals(2, p.page());
        p.press(Play.FIRE);
        assertEquals(1, p.get("dialogPageIndex"));
        p.press(Play.UP);
        assertEquals(0, p.get("dialogPageIndex"));
        p.press(Play.RSOFT);
        assertEquals(0, p.page());
        p.press(Play.RIGHT);
        p.press(Play.FIRE);
        assertEquals(3, p.page());
        // the about text fits one page: paging on stays on it
        p.press(Play.LSOFT);
        assertEquals(0, p.get("dialogPageIndex"));
        p.press(Play.RSOFT);
        assertEquals(1, p.state());
        assertEquals(0, p.page());
    }

    @Test
    public void dialogPagesStopAtBothEndsAndReopenAtTheFirst() {
        Play p = new Play();
        p.press(Play.RIGHT);
        p.press(Play.FIRE);
        // The six downs try to move past the last page; the index must stay at 2.
        for (int i = 0; i < 6; i++) {
            p.press(Play.DOWN);
        }
        // 257 characters, 10 a line, 9 lines a page: three pages
        assertEquals(2, p.get("dialogPageIndex"));
        // The four ups go past page 0, which must hold as the lower bound.
        for (int i = 0; i < 4; i++) {
            p.press(Play.UP);
        }
        assertEquals(0, p.get("dialogPageIndex"));
        // Fire moves on a page; right soft closes the dialog and fire reopens it at page 0.
        p.press(Play.FIRE);
        p.press(Play.RSOFT);
        p.press(Play.FIRE);
        assertEquals(2, p.page());
        assertEquals(0, p.get("dialogPageIndex"));
    }
}
