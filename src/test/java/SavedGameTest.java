/*
 * Saves a medium one-player game with one pair taken and one card face up, then a two-player game,
 * and checks that Continue restores each one. For the one-player game that means the board, moves,
 * clock, the face-up card and the cursor. It also checks that New game over a saved game asks
 * first, that the right soft key backs out of that warning, and that finishing the restored game
 * removes the save and its Continue entry.
 */
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SavedGameTest {

    /**
     * Copies each row, so later changes to the engine's board do not alter the one kept for
     * comparison.
     */
    static int[][] copy(int[][] board) {
        int[][] copy = new int[board.length][];
        for (int i = 0; i < board.length; i++) {
            copy[i] = board[i].clone();
        }
        return copy;
    }

    @Test
    public void theGameMenuResumesOrSavesAndContinueRestores() {
        MemEngine engine = Phone.toMainMenu();
        Phone.newGame(false, 1);
        List<int[]> pairs = Phone.pairs();
        Phone.move(Phone.card(pairs.get(0), 0), Phone.card(pairs.get(0), 1));
        int[] half = Phone.card(pairs.get(1), 0);
        Phone.turn(half[0], half[1]);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(14);
        // The game menu's right soft key resumes with the card still face up.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(13);
        assertEquals("resumed", 203, engine.stage);
        int[][] board = copy(Phone.board());
        Phone.saveAndLeave();
        // playTime is read after saving, and Continue must restore exactly this value.
        long time = MemEngine.playTime;

        // a two-player game in between, saved too
        Phone.newGame(true, 0);
        List<int[]> twoPairs = Phone.pairs();
        Phone.move(Phone.card(twoPairs.get(0), 0), Phone.card(twoPairs.get(0), 1));
        int[][] twoBoard = copy(Phone.board());
        Phone.saveAndLeave();

        Phone.toPlayers(false);
        assertArrayEquals(new String[] {"New game", "Continue"}, Phone.lines());
        Phone.press(Phone.DOWN, Phone.SELECT);
        // Stage 203 after Continue shows the face-up card came back.
        Phone.waitFor("the saved game", () -> MemEngine.screen == 13 && engine.stage == 203);
        assertArrayEquals(board, Phone.board());
        assertEquals(1, Phone.num("moveCount"));
        assertEquals(time, MemEngine.playTime);
        assertEquals(half[0], Phone.num("firstRow"));
        assertEquals(half[1], Phone.num("firstCol"));
        // The cursor is restored onto the face-up card.
        assertEquals(half[0] * 100 + half[1], Phone.num("cursorRow") * 100 + Phone.num("cursorCol"));
        int[] other = Phone.card(pairs.get(1), 1);
        Phone.turn(other[0], other[1]);
        Phone.press(Phone.SELECT);
        Phone.waitBoard();
        // Two pairs are gone: the one from the first move and this one.
        assertEquals("the turned card made its pair", pairs.size() - 2, Phone.pairs().size());
        Phone.saveAndLeave();

        // a new game over a saved one asks first
        Phone.toPlayers(false);
        // Screen 26 is the warning: its right soft key goes back to screen 24, and its left goes
        // on to the board sizes on screen 28, where the right soft key also goes back to 24.
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitScreen(26);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(24);
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitScreen(26);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(28);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(24);

        // a finished game deletes its saved game
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitBoard();
        Phone.clearBoard();
        assertEquals(205, engine.stage);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
        Phone.toPlayers(false);
        // Only New game is offered, so the one-player save is gone; the two-player save is still
        // restored below.
        assertArrayEquals(new String[] {"New game"}, Phone.lines());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(23);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(6);

        Phone.toPlayers(true);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitBoard();
        assertEquals(true, engine.twoPlayer);
        assertArrayEquals(twoBoard, Phone.board());
        // scoreA is 1 from the pair taken before that game was saved.
        assertEquals(1, Phone.num("scoreA"));
    }
}
