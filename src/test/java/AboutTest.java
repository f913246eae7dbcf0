/*
 * Opens the fifth main-menu item and checks its text screen, then leaves it with the right soft
 * key back to the main menu, screen 6.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class AboutTest {

    @Test
    public void showsTheNameAndTheJarVersion() {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitScreen(10);
        String[] lines = Phone.lines();
        assertArrayEquals(new String[] {"(c) 2006,", "the Memory developers.", "Memory", "v.1.0.0"},
            Arrays.copyOf(lines, 4));
        // Every line after the first four is wrapped text of string 9, so joining them with spaces
        // must rebuild that string.
        assertEquals(MemEngine.getString(9), String.join(" ", Arrays.copyOfRange(lines, 4, lines.length)));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(6);
    }
}
