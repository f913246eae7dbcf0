/*
 * One test plays two-player games to a draw through Phone, then plays the decider that follows.
 * draw() scores the first half of the pairs for player 1, spends one move on a miss so the turn
 * passes, and lets player 2 take the rest, leaving equal scores. It then expects stage 205 with
 * message 12, and stage 212 after SELECT. Draws are played on the sizes chosen by newGame 0 and 1,
 * with a save and leave between them.
 */
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TwoPlayerGameTest {

    /** Player 1 takes half the pairs and misses; player 2 takes the rest. */
    static void draw() {
        List<int[]> pairs = Phone.pairs();
        // With 4 pairs, half is 2: player 1 takes pairs 0 and 1, and player 2 takes pairs 2 and 3.
        int half = pairs.size() / 2;
        for (int i = 0; i < half; i++) {
            Phone.move(Phone.card(pairs.get(i), 0), Phone.card(pairs.get(i), 1));
            assertEquals("a pair scores for player 1", i + 1, Phone.num("scoreA"));
            assertEquals("who goes again", 1, Phone.num("turn"));
        }
        // The first cards of two different pairs never match, so this move is a sure miss;
        // pairs.get(half + 1) needs at least three pairs.
        Phone.move(Phone.card(pairs.get(half), 0), Phone.card(pairs.get(half + 1), 0));
        assertEquals("a miss passes the turn", 2, Phone.num("turn"));
        // The loop starts again at half, so player 2 takes the pair whose first card was just
        // shown in the miss, and scoreB counts from 1.
        for (int i = half; i < pairs.size(); i++) {
            Phone.move(Phone.card(pairs.get(i), 0), Phone.card(pairs.get(i), 1));
            assertEquals("a pair scores for player 2", i - half + 1, Phone.num("scoreB"));
        }
        assertEquals(205, Phone.engine.stage);
        assertEquals("the draw is shown", 12, Phone.num("messageId"));
        Phone.press(Phone.SELECT);
        assertEquals("the decider is announced", 212, Phone.engine.stage);
    }

    static int cards() {
        // Rows times the first row's length, so the board needs at least one row.
        return Phone.board().length * Phone.board()[0].length;
    }

    @Test
    public void aDrawLeadsToTheDeciderAndItsWinner() {
        MemEngine engine = Phone.toMainMenu();
        Phone.newGame(true, 0);
        assertEquals(true, engine.twoPlayer);
        assertEquals(8, cards());
        draw();

        // left at the announcement, the game is saved; a new game still deals the size chosen
        Phone.saveAndLeave();
        // After the save, option 1 deals 16 cards, twice the 8 that option 0 dealt.
        Phone.newGame(true, 1);
        assertEquals(16, cards());
        draw();

        Phone.press(Phone.SELECT);
        Phone.waitBoard();
        assertEquals("the largest of gridCandidates that fits the screen", 10, cards());
        // The decider deals 10 cards whatever size the drawn game had, and both scores start again
        // at zero.
        assertEquals(0, Phone.num("scoreA") + Phone.num("scoreB"));

        // player 1 takes every pair of the decider and wins
        Phone.clearBoard();
        assertEquals(205, engine.stage);
        // 10 cards make 5 pairs, all taken by player 1, so scoreA is 5.
        assertEquals(5, Phone.num("scoreA"));
        assertEquals("player 1 wins", 58, Phone.num("messageId"));
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
    }
}
