/*
 * Takes two fresh games from the main menu to the activation screen, gameState 100, and checks
 * three outcomes. An unpaid send leaves that game on the screen with the loader bar stopped. A
 * paid send moves it on and stores 2 in the MSFST record store, and a game started afterwards goes
 * straight to the shop. The right soft key on the second screen ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ActivationTest {
    /**
     * Fire, then left soft, leads from the main menu to gameState 100; every activation check
     * starts there.
     */
    private static void toActivation(Play p) {
        p.press(Play.FIRE);
        p.press(Play.LSOFT);
        assertEquals(100, p.state());
    }

    @Test
    public void unpaidStaysOnTheScreenPaidUnlocksTheShopAndRightSoftEndsTheGame() throws Exception {
        Play p = new Play();
        Play other = new Play();
        toActivation(p);
        toActivation(other);
        // the notice is wrapped to its last words
        p.frames(1);
        String[] lines = (String[]) p.field("strs");
        // The wrapped notice's last line must end the full title string, so no words are lost in
        // wrapping.
        assertTrue(((String) p.field("titlestr")).endsWith(lines[lines.length - 1]));

        p.press(Play.LSOFT);
        // The send runs outside the paint loop, so this polls up to 100 times, 10 ms apart, for
        // isLoader to reach 2.
        for (int i = 0; i < 100 && p.get("isLoader") != 2; i++) {
            Play.sleep(10);
        }
        int bar = p.get("loaderXY");
        p.frames(5);
        assertEquals(2, p.get("isLoader"));
        assertEquals(bar, p.get("loaderXY"));
        assertEquals(0, p.get("roleLevel"));
        p.press(Play.LSOFT);
        Play.sleep(100);
        p.frames(3);
        assertEquals(100, p.state());

        // sendPaid sets the loader's answer to 0, so only this send succeeds; the earlier unpaid
        // one used the default of 1.
        p.sendPaid();
        p.frames(1);
        assertTrue(p.get("loaderXY") > bar);
        assertEquals(1, p.state());
        RecordStore rs = RecordStore.openRecordStore("MSFST", false);
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt());
        rs.closeRecordStore();

        // A new game reads the stored level back, so it skips the activation screen and opens the
        // shop, page 10.
        Play again = new Play();
        assertEquals(2, again.get("roleLevel"));
        again.press(Play.FIRE);
        again.press(Play.LSOFT);
        assertEquals(1, again.state());
        assertEquals(10, again.page());

        other.press(Play.RSOFT);
        assertTrue(Play.gameEnded());
    }
}
