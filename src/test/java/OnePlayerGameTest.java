/*
 * Plays one whole game on the smallest board, reached from the main menu through screens 23, 24
 * and 28. It checks that the cursor moves and stops at the board's edges, that a miss costs one
 * move and turns both cards back, and that Select does nothing on a face-up or removed card. It
 * then checks that clearing the board stores the record both in memory and in the BS2 record
 * store.
 */
import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OnePlayerGameTest {

    @Test
    public void clearTheSmallestBoardAndKeepTheRecord() throws Exception {
        MemEngine engine = Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        Phone.waitScreen(23);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(24);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(28);
        assertArrayEquals(new String[] {"Small board", "Medium board", "Large board"}, Phone.lines());
        Phone.press(Phone.SELECT);
        Phone.waitBoard();

        int[][] board = Phone.board();
        // Phone.pairs finds the pairs from the board values, so there must be exactly one pair for
        // every two cards.
        int cards = board.length * board[0].length;
        List<int[]> pairs = Phone.pairs();
        assertEquals("each card type twice", cards / 2, pairs.size());

        // the cursor moves with the pad or 2, 4, 6, 8, and stays on the board
        Phone.press(Canvas.KEY_NUM6, Canvas.KEY_NUM8);
        // From 0,0, keys 6 and 8 give row 1, col 1, read as the two-digit 11; then 4, 2, up and
        // left reach 0,0, and the last two show that the top-left corner stops the cursor.
        assertEquals(11, Phone.num("cursorRow") * 10 + Phone.num("cursorCol"));
        Phone.press(Canvas.KEY_NUM4, Canvas.KEY_NUM2, Phone.UP, Phone.LEFT);
        assertEquals(0, Phone.num("cursorRow") + Phone.num("cursorCol"));
        Phone.moveTo(board.length - 1, board[0].length - 1);
        // Down and right on the last cell leave the cursor where it is.
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(board.length - 1, Phone.num("cursorRow"));
        assertEquals(board[0].length - 1, Phone.num("cursorCol"));

        // two different cards turn back; the face-up card cannot be turned again
        int[] first = Phone.card(pairs.get(0), 0);
        int[] other = Phone.card(pairs.get(1), 0);
        Phone.turn(first[0], first[1]);
        // Stage 203 is one card face up, waiting for the second.
        assertEquals(203, engine.stage);
        Phone.press(Phone.SELECT);
        assertEquals("a face-up card does nothing", 203, engine.stage);
        Phone.turn(other[0], other[1]);
        // This Select after the second card turns the missed pair back: one move is counted and no
        // pair is gone.
        Phone.press(Phone.SELECT);
        Phone.waitBoard();
        assertEquals(1, Phone.num("moveCount"));
        assertEquals(pairs.size(), Phone.pairs().size());

        Phone.move(Phone.card(pairs.get(0), 0), Phone.card(pairs.get(0), 1));
        Phone.moveTo(first[0], first[1]);
        Phone.press(Phone.SELECT);
        // The first pair is gone, so Select on its empty cell leaves the board at stage 201.
        assertEquals("a removed card does nothing", 201, engine.stage);
        for (int[] pair : pairs.subList(1, pairs.size())) {
            Phone.move(Phone.card(pair, 0), Phone.card(pair, 1));
        }
        assertEquals("the board is cleared", 205, engine.stage);
        assertTrue((Boolean) Phone.get("boardCleared"));
        // One miss plus one move per pair.
        assertEquals(1 + pairs.size(), Phone.num("moveCount"));
        assertTrue("the clock counted", MemEngine.playTime > 0);

        int[] moves = (int[]) Phone.get("moves");
        long[] times = (long[]) Phone.get("times");
        int[][] dates = (int[][]) Phone.get("dates");
        assertEquals(1 + pairs.size(), moves[0]);
        assertEquals(MemEngine.playTime, times[0]);
        // Index 2 of the first board's date is checked against the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), dates[0][2]);
        byte[] stored = RecordStore.openRecordStore("BS2", false).getRecord(1);
        // Three 8-byte times fill bytes 0 to 23, so byte 24 of record 1 is the move count of the
        // first board.
        assertEquals("moves stored after the three times", 1 + pairs.size(), stored[24]);

        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
    }
}
