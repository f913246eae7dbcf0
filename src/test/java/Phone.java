import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Starts MemEngine in MicroEmulator's Headless, in this JVM, and presses its keys as the phone sends them. */
final class Phone {
    /**
     * Pad and soft-key codes as MicroEmulator sends them; the digit keys use the Canvas.KEY_NUM
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The running MIDlet. start and restart replace it, and get and set read and write its fields.
     */
    static MemEngine engine;

    /** Starts the MIDlet; it stands on its title splash. */
    static MemEngine start() {
        // the MIDlet's descriptor is the jar's manifest
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "MemEngine"});
        // This cast holds only if the MIDlet's MemEngine is the test's own class, as
        // --usesystemclassloader gives. The static fields the tests read are then the game's.
        engine = (MemEngine) MIDletBridge.getCurrentMIDlet();
        return engine;
    }

    /** The emulator destroys the MIDlet and starts a new one; its record stores stay. */
    static MemEngine restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        engine = (MemEngine) MIDletBridge.getCurrentMIDlet();
        return engine;
    }

    /** Starts the MIDlet and skips the splash with a key, as a player would. */
    static MemEngine toMainMenu() {
        start();
        press(SELECT);
        waitScreen(6);
        return engine;
    }

    /**
     * Each key is settled before the next, so every key sees the state the one before it left.
     */
    static void press(int... keys) {
        for (int key : keys) {
            send(key);
            settle();
        }
    }

    /** Sends a key through the display to the GameCanvas, as MicroEmulator does, without waiting. */
    static void send(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // A press and a release make one key tap.
        display.keyPressed(key);
        display.keyReleased(key);
    }

    /** Waits until the event thread has handled all that was sent before. */
    static void settle() {
        // callSerially runs after the events queued before it, so the latch opens only once they
        // are handled.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(engine).callSerially(done::countDown);
        try {
            assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            fail(e.toString());
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every millisecond for up to 15 s. fail throws an AssertionError, not an Exception, so
     * it passes the catch unwrapped; exceptions from the condition are wrapped.
     */
    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what + " on screen " + MemEngine.screen);
                }
                Thread.sleep(1);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the screen is shown and no loading work is left. */
    static void waitScreen(int screen) {
        // Any live GameLoopThread counts as loading work still going on.
        waitFor("screen " + screen, () -> MemEngine.screen == screen && !loading());
        // Once the screen is shown, settle lets the events queued before it be handled.
        settle();
    }

    static boolean loading() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof GameLoopThread && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    static Field field(String name) throws NoSuchFieldException {
        // Only fields declared in MemEngine itself, opened past private access.
        Field field = MemEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String name) {
        try {
            return field(name).get(engine);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(engine, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        // Reads any numeric field, narrowed to int.
        return ((Number) get(name)).intValue();
    }

    /** The lines of the current screen: its items, or the lines of its text. */
    static String[] lines() {
        Vector strings = (Vector) get("strings");
        // List screens keep their items in itemTexts and text screens keep theirs in textLines.
        // Both hold indexes into strings, and entry 0 is not a line.
        Vector ids = (Vector) (get("itemTexts") != null ? get("itemTexts") : get("textLines"));
        String[] lines = new String[ids.size() - 1];
        for (int i = 1; i < ids.size(); i++) {
            lines[i - 1] = (String) strings.elementAt((Integer) ids.elementAt(i));
        }
        return lines;
    }

    /** Main menu -> play -> one or two players. */
    static void toPlayers(boolean twoPlayers) {
        top();
        press(SELECT);
        waitScreen(23);
        // After top(), UP leaves the first item selected and DOWN picks the second.
        press(twoPlayers ? DOWN : UP, SELECT);
        waitScreen(twoPlayers ? 25 : 24);
    }

    /** Main menu -> play -> one or two players -> new game (past the warning) -> the board size at index size. */
    static void newGame(boolean twoPlayers, int size) {
        toPlayers(twoPlayers);
        top();
        press(SELECT);
        // With a saved game a warning comes first, and its left soft key goes on to the sizes.
        if (MemEngine.screen != 28) {
            press(SOFT_LEFT);
        }
        waitScreen(28);
        for (int i = 0; i < size; i++) {
            press(DOWN);
        }
        press(SELECT);
        waitBoard();
    }

    /** Moves the selection to the first item of the list. */
    static void top() {
        // UP must move the selection, or this loop never ends.
        while (num("selected") > 0) {
            press(UP);
        }
    }

    /** Waits until the board takes the next card. */
    static void waitBoard() {
        // Stage 205 is a cleared board. The card animation must have ended as well.
        waitFor("the board", () -> MemEngine.screen == 13 && (engine.stage == 201 || engine.stage == 205)
            && num("animState") == 0 && !loading());
        settle();
    }

    static int[][] board() {
        return (int[][]) get("board");
    }

    static void moveTo(int row, int col) {
        // Moves rows first, then columns, one key at a time. row and col must lie on the board:
        // the cursor stops at the edge, and the loop would not end.
        while (num("cursorRow") != row) {
            press(num("cursorRow") < row ? DOWN : UP);
        }
        while (num("cursorCol") != col) {
            press(num("cursorCol") < col ? RIGHT : LEFT);
        }
    }

    /** Turns the card at row, col, looks at it shown large, and goes back to the board. */
    static void turn(int row, int col) {
        moveTo(row, col);
        press(SELECT);
        look();
    }

    /** Waits until the turned card is shown large, then goes back to the board. */
    static void look() {
        waitFor("the card shown large", () -> engine.cardsRevealed);
        press(SELECT);
    }

    /** Opens the game menu, whose left soft key saves the game and goes to the main menu. */
    static void saveAndLeave() {
        press(SOFT_RIGHT);
        waitScreen(14);
        press(SOFT_LEFT);
        waitScreen(6);
    }

    /** Each line is narrower than width in the font of text screens. */
    static void assertFits(int width, String[] lines) {
        Font font = ((Font[]) get("fonts"))[5];
        for (String line : lines) {
            assertTrue("fits: " + line, font.stringWidth(line) < width);
        }
    }

    /** Turns two cards, then goes on: a pair leaves the board, two different cards turn back. */
    static void move(int[] first, int[] second) {
        turn(first[0], first[1]);
        turn(second[0], second[1]);
        // With two cards up, SELECT goes on: a pair leaves the board, and two different cards turn
        // back.
        press(SELECT);
        waitBoard();
    }

    /** Takes every pair left on the board. */
    static void clearBoard() {
        // The pairs are found once up front; taking one leaves the others where they were.
        for (int[] pair : pairs()) {
            move(card(pair, 0), card(pair, 1));
        }
    }

    /** The face-down pairs on the board, each {row, col, row, col}. */
    static List<int[]> pairs() {
        int[][] board = board();
        int cols = board[0].length;
        List<int[]> pairs = new ArrayList<int[]>();
        for (int i = 0; i < board.length * cols; i++) {
            for (int j = i + 1; j < board.length * cols; j++) {
                int type = board[i / cols][i % cols];
                // Only values from 0 to maxCount-1 count. Each type lies twice, so each pair is
                // listed once.
                if (type >= 0 && type < engine.maxCount && type == board[j / cols][j % cols]) {
                    pairs.add(new int[] {i / cols, i % cols, j / cols, j % cols});
                }
            }
        }
        return pairs;
    }

    static int[] card(int[] pair, int which) {
        // Card 0 is {pair[0], pair[1]} and card 1 is {pair[2], pair[3]}.
        return new int[] {pair[2 * which], pair[2 * which + 1]};
    }
}
