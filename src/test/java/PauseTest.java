/*
 * Starts a one-player game, waits for a second on the clock and pauses with key 0, then checks
 * that the clock stands still for half a second. It then checks that any key, here right, only
 * resumes without moving the cursor, and that the clock goes on from the stopped value.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseTest {

    /**
     * The time shown: the stored playTime plus the running part elapsedTime while the timer runs.
     */
    static long clock() {
        return MemEngine.playTime + (MemEngine.timerRunning ? MemEngine.elapsedTime : 0);
    }

    @Test
    public void keyZeroStopsTheClockAndAnyKeyGoesOn() throws Exception {
        Phone.toMainMenu();
        Phone.newGame(false, 0);
        Phone.waitFor("a second on the clock", () -> clock() >= 1000);

        Phone.press(Canvas.KEY_NUM0);
        assertTrue(MemEngine.paused);
        long stopped = clock();
        Thread.sleep(500);
        assertEquals("the clock stands still", stopped, clock());

        Phone.press(Phone.RIGHT);
        assertFalse(MemEngine.paused);
        assertEquals("the key only resumes", 0, Phone.num("cursorCol"));
        Phone.waitFor("the clock to go on", () -> clock() > stopped);
        assertTrue("from where it stopped", clock() < stopped + 500);
    }
}
