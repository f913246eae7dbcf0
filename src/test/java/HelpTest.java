/*
 * Opens the fourth main-menu item, a list of three help pages, and checks how each page's text
 * starts and that it is wrapped to the screen width less six pixels. It also checks that the key
 * page is longer than the screen and scrolls.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest {

    /**
     * Moves to the top of the current list, selects its item-th entry, and returns the lines of
     * the page screen it opens after checking each one fits.
     */
    static String[] page(int item, int screen) {
        Phone.top();
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitScreen(screen);
        String[] lines = Phone.lines();
        Phone.assertFits(MemEngine.screenWidth - 6, lines);
        return lines;
    }

    static void back(int screen) {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(screen);
    }

    @Test
    public void threePagesWrappedAndScrolled() {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitScreen(9);
        assertArrayEquals(new String[] {"How to play", "Two players", "Keys"}, Phone.lines());

        assertTrue(String.join(" ", page(0, 18)).startsWith("All cards lie face down."));
        back(9);
        assertTrue(String.join(" ", page(1, 19)).startsWith("Two players take turns."));
        back(9);

        String keys = String.join(" ", page(2, 20));
        for (String key : new String[] {"Up, 2: move up", "Down, 8: move down", "Left, 4: move left",
            "Right, 6: move right", "Select, 5: turn a card", "0: Pause", "Right soft key: opens the game menu"}) {
            assertTrue(key, keys.contains(key));
        }
        int lines = Phone.num("itemCount");
        int rows = Phone.num("visibleRows");
        assertTrue("longer than the screen", lines > rows);
        // One down per line is more than enough to reach the end; scrollTop then stops at
        // itemCount minus visibleRows, the last full screen of lines.
        for (int i = 0; i < lines; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("scrolled to the last line", lines - rows, Phone.num("scrollTop"));
        // From the bottom, one up moves scrollTop back by exactly one.
        Phone.press(Phone.UP);
        assertEquals(lines - rows - 1, Phone.num("scrollTop"));
        back(9);
        back(6);
    }
}
