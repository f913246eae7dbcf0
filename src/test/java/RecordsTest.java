/*
 * Clears the small board, opens its record through the second main-menu item, and checks the
 * moves, mm:ss time and day.month.year date shown. It then asks to delete and keeps the record,
 * asks again and deletes it, and checks that the zeroed record is still there after the emulator
 * restarts the MIDlet with its record stores.
 */
import java.util.Calendar;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class RecordsTest {

    static void toRecord() {
        Phone.top();
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitScreen(7);
        assertArrayEquals(new String[] {"Small board", "Medium board", "Large board"}, Phone.lines());
        Phone.top();
        Phone.press(Phone.SELECT);
        Phone.waitScreen(30);
    }

    @Test
    public void aRecordIsShownThenKeptOrDeletedForGood() {
        Phone.toMainMenu();
        Phone.newGame(false, 0);
        Phone.clearBoard();
        long seconds = MemEngine.playTime / 1000;
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);

        toRecord();
        Calendar today = Calendar.getInstance();
        // The 8-card board is cleared in 4 moves, one per pair, and the time is playTime in whole
        // seconds as two-digit minutes and seconds: 75 s shows as 01:15.
        String[] record = {"Moves", " 4", "Time", String.format(" %02d:%02d", seconds / 60, seconds % 60), "Date",
            " " + today.get(Calendar.DATE) + "." + (today.get(Calendar.MONTH) + 1) + "." + today.get(Calendar.YEAR)};
        assertArrayEquals(record, Phone.lines());

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(12);
        assertEquals("Delete this record? Left key: delete. Right key: keep.", String.join(" ", Phone.lines()));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(30);
        assertArrayEquals("kept", record, Phone.lines());

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(12);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(30);
        String[] none = {"Moves", " 0", "Time", " 00:00", "Date", " 0.0.0"};
        assertArrayEquals("deleted", none, Phone.lines());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(7);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(6);

        // restart keeps the record stores, so the deletion must have been written to them.
        Phone.restart();
        // Select skips the title splash.
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
        toRecord();
        assertArrayEquals("still deleted after a restart", none, Phone.lines());
    }
}
