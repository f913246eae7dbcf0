/*
 * Checks three helpers with the MIDlet on its main menu: where wrapText breaks lines, what
 * getString reads from the string table, and how the selection and scrollTop follow the up and
 * down keys.
 */
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuRulesTest {

    @BeforeClass
    public static void start() {
        Phone.toMainMenu();
    }

    @Test
    public void wrapTextBreaksAtSeparatorsSplitsLongWordsAndKeepsNewLines() {
        // fonts[5] is the text-screen font that Phone.assertFits also measures with.
        Font font = ((Font[]) Phone.get("fonts"))[5];
        String text = "one two, three-four five";
        // assertFits needs each line strictly narrower than width, so "one two, three" itself
        // cannot be a line and the first break falls after the comma.
        int width = font.stringWidth("one two, three");
        String[] lines = MemEngine.wrapText(text, font, width, 0);
        Phone.assertFits(width, lines);
        assertEquals(text, String.join(" ", lines));
        assertEquals("one two,", lines[0]);

        String word = "abcdefghijklmnopqrstuvwxyz";
        width = font.stringWidth("abcdefgh");
        lines = MemEngine.wrapText(word, font, width, 0);
        assertTrue("a word wider than the line is split", lines.length > 2);
        assertEquals(word, String.join("", lines));
        Phone.assertFits(width, lines);

        // A newline forces a break even at width 1000, where both words would fit on one line.
        assertArrayEquals(new String[] {"one", "two"}, MemEngine.wrapText("one\ntwo", font, 1000, 0));
    }

    @Test
    public void getStringReadsTheTable() {
        assertEquals("Memory", MemEngine.getString(1));
        assertEquals("Exit", MemEngine.getString(15));
        assertEquals("Game over", MemEngine.getString(87));
        // Index 3 is an empty entry and 1000 lies past the table; both give the empty string.
        assertEquals("an empty entry", "", MemEngine.getString(3));
        assertEquals("past the table", "", MemEngine.getString(1000));
    }

    @Test
    public void theSelectionStaysInTheListAndScrollsIt() {
        // On the six-item main menu: up at the top stays at 0, eight downs stop at 5, and all
        // items fit, so scrollTop stays 0.
        Phone.top();
        Phone.press(Phone.UP);
        assertEquals(0, Phone.num("selected"));
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("the last of six", 5, Phone.num("selected"));
        assertEquals("all six shown", 0, Phone.num("scrollTop"));

        Phone.top();
        // With three visible rows: item 3 scrolls to 1, the last item 5 gives 3, and three ups
        // back to item 2 pull scrollTop to 2, keeping the selection the top visible row.
        Phone.set("visibleRows", 3);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(1, Phone.num("scrollTop"));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(3, Phone.num("scrollTop"));
        Phone.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(2, Phone.num("selected"));
        assertEquals(2, Phone.num("scrollTop"));
    }
}
