import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TwoPlayerGameTest {

    @Test
    public void aDrawLeadsToTheDeciderAndItsWinner() {
        MemEngine engine = Phone.toMainMenu();
        Phone.newGame(true, 0);
        assertEquals(true, engine.twoPlayer);
        List<int[]> pairs = Phone.pairs();
        assertEquals(4, pairs.size());

        // player 1 takes two pairs, then misses: the turn passes
        Phone.move(Phone.card(pairs.get(0), 0), Phone.card(pairs.get(0), 1));
        Phone.move(Phone.card(pairs.get(1), 0), Phone.card(pairs.get(1), 1));
        Phone.move(Phone.card(pairs.get(2), 0), Phone.card(pairs.get(3), 0));
        assertEquals(2, Phone.num("scoreA"));
        assertEquals(2, Phone.num("turn"));

        // player 2 takes the other two: a draw
        Phone.move(Phone.card(pairs.get(2), 0), Phone.card(pairs.get(2), 1));
        assertEquals(1, Phone.num("scoreB"));
        Phone.move(Phone.card(pairs.get(3), 0), Phone.card(pairs.get(3), 1));
        assertEquals(205, engine.stage);
        assertEquals(2, Phone.num("scoreB"));
        assertEquals("the draw is shown", 12, Phone.num("messageId"));

        Phone.press(Phone.SELECT);
        assertEquals("the decider is announced", 212, engine.stage);
        Phone.press(Phone.SELECT);
        Phone.waitBoard();
        int[][] board = Phone.board();
        int rows = board.length;
        int cols = board[0].length;
        assertEquals("the largest of gridCandidates that fits the screen", 10, rows * cols);
        assertEquals(0, Phone.num("scoreA") + Phone.num("scoreB"));

        // player 1 takes every pair of the decider and wins
        for (int[] pair : Phone.pairs()) {
            Phone.move(Phone.card(pair, 0), Phone.card(pair, 1));
        }
        assertEquals(205, engine.stage);
        assertEquals(rows * cols / 2, Phone.num("scoreA"));
        assertEquals("player 1 wins", 58, Phone.num("messageId"));
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
    }
}
