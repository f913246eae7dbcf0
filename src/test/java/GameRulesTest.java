/*
 * Calls the engine's board, grid and scoring methods directly on one running MIDlet, setting and
 * reading its private fields through Phone, and checks the rules they keep. Boards must be even,
 * fit the screen and never exceed the cards asked for. A pair scores and keeps the turn, while a
 * miss passes it. A board's record is replaced only by fewer moves, or by equal moves in less
 * time. The engine starts once for the class, so each test overwrites the fields it relies on.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameRulesTest {

    static MemEngine engine;

    @BeforeClass
    public static void start() {
        // One MIDlet serves every test; Phone.engine is the same instance, and it is what
        // Phone.get and Phone.set act on.
        engine = Phone.toMainMenu();
    }

    /** Deals a board for count cards: an even number, no more than asked, inside the screen above the score bar. */
    static int deal(int count) {
        // Room for the board: screenHeight less layoutMetrics[5][1] and 2 more pixels; rows times
        // cellHeight must fit in it.
        int height = MemEngine.screenHeight - ((short[][]) Phone.get("layoutMetrics"))[5][1] - 2;
        // Asks for count cards at the engine's current cell size; the chosen rows and cols are
        // then read back from the private fields.
        engine.computeBoardDims((short) count, engine.cellWidth, engine.cellHeight);
        int rows = Phone.num("rows");
        int cols = Phone.num("cols");
        assertEquals(rows * cols, engine.gridSize);
        assertTrue(count + " even", rows * cols % 2 == 0 && rows * cols > 0);
        assertTrue(count + " at most asked", rows * cols <= count);
        assertTrue(count + " fits", cols * engine.cellWidth <= MemEngine.screenWidth && rows * engine.cellHeight <= height);
        return engine.gridSize;
    }

    @Test
    public void boardsAreEvenFitTheScreenAndHoldNoMorePairsThanCardTypes() {
        engine.computeGridSizes(engine.computeCardCount());
        int[] offered = (int[]) Phone.get("gridOptions");
        assertTrue("no more pairs than card types", offered[offered.length - 1] <= 2 * engine.typeCount);
        // deal returns gridSize, so these are the card counts actually laid out for the three
        // offered sizes.
        assertArrayEquals("the three boards", new int[] {8, 16, 20}, new int[] {deal(offered[0]), deal(offered[1]), deal(offered[2])});
        // An odd request must still give an even board, here 8 or fewer for 9, and a request far
        // beyond the screen must be cut down until it fits.
        deal(9);
        deal(200);
    }

    @Test
    public void gridSizesGrowWithTheCards() {
        // 24 cards give 10, 16 and 24; 15 is cut to the even 14 and gives only two sizes, 10 and
        // 14; 8 gives 8 twice.
        engine.computeGridSizes((short) 24);
        assertArrayEquals(new int[] {10, 16, 24}, (int[]) Phone.get("gridOptions"));
        engine.computeGridSizes((short) 15);
        assertArrayEquals("odd counts lose a card", new int[] {10, 14}, (int[]) Phone.get("gridOptions"));
        engine.computeGridSizes((short) 8);
        assertArrayEquals(new int[] {8, 8}, (int[]) Phone.get("gridOptions"));
    }

    /**
     * Lays out a one-row board of four cards, the compared pair in columns 0 and 1, and returns
     * checkMatch's result: 1 for a pair, -1 for a miss, as the test below expects.
     */
    static int match(boolean twoPlayer, int turn, int first, int second) {
        engine.twoPlayer = twoPlayer;
        // Phone.pairs counts only values below maxCount as face-down, so adding maxCount marks the
        // two compared cards as not face-down; the two 3s fill the rest of the row.
        Phone.set("board", new int[][] {{first + engine.maxCount, second + engine.maxCount, 3, 3}});
        Phone.set("rows", 1);
        Phone.set("cols", 4);
        Phone.set("firstRow", 0);
        Phone.set("firstCol", 0);
        Phone.set("secondRow", 0);
        Phone.set("secondCol", 1);
        // turn is 1 or 2 for the player to move; scores and moveCount start from zero on every
        // call.
        Phone.set("turn", turn);
        Phone.set("scoreA", 0);
        Phone.set("scoreB", 0);
        Phone.set("moveCount", 0);
        return engine.checkMatch();
    }

    @Test
    public void aPairScoresForThePlayerOnTurnAndAMissPassesTheTurn() {
        // Two players, player 2 on turn, types 1 and 1: a pair, so scoreB becomes 1 and turn stays
        // 2.
        assertEquals(1, match(true, 2, 1, 1));
        assertEquals(1, Phone.num("scoreB"));
        assertEquals(0, Phone.num("scoreA"));
        assertEquals("the scorer goes again", 2, Phone.num("turn"));

        // Types 1 and 2: a miss, so turn goes from 2 to 1; scoreB is 0 because match reset it.
        assertEquals(-1, match(true, 2, 1, 2));
        assertEquals(0, Phone.num("scoreB"));
        assertEquals("the turn passes", 1, Phone.num("turn"));

        // One player: a miss keeps turn at 1 but counts one move, and a pair scores for player A.
        assertEquals(-1, match(false, 1, 1, 2));
        assertEquals(1, Phone.num("turn"));
        assertEquals(1, Phone.num("moveCount"));
        assertEquals(1, match(false, 1, 2, 2));
        assertEquals(1, Phone.num("scoreA"));
    }

    /**
     * Ends a one-player game on board index 1 with the given moves and time by entering stage 205,
     * the stage OnePlayerGameTest reaches when the board is cleared.
     */
    static void finish(int moves, long time) {
        engine.twoPlayer = false;
        Phone.set("gridIndex", 1);
        Phone.set("moveCount", moves);
        MemEngine.playTime = time;
        engine.setState(205);
    }

    static void assertRecord(String why, int moves, long time) {
        // Slot 1 of moves and times belongs to gridIndex 1, the board that finish uses.
        assertEquals(why, moves, ((int[]) Phone.get("moves"))[1]);
        assertEquals(why, time, ((long[]) Phone.get("times"))[1]);
    }

    @Test
    public void aRecordIsKeptUntilABetterGame() {
        // Trace: 20 moves in 90 s is the first record; 18 moves beats it even though slower; at 18
        // moves, 100 s beats 120 s but 110 s does not; 25 moves never beats 18, even in 50 s.
        finish(20, 90000);
        assertRecord("the first", 20, 90000);
        finish(18, 120000);
        assertRecord("fewer moves", 18, 120000);
        finish(18, 100000);
        assertRecord("the same moves faster", 18, 100000);
        finish(18, 110000);
        assertRecord("the same moves slower", 18, 100000);
        finish(25, 50000);
        assertRecord("more moves", 18, 100000);
    }
}
