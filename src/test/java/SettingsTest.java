/*
 * Checks that the sound setting, settings[2], changes with left, right and Select, is dropped when
 * leaving with the right soft key and kept with the left, and is read back from storage when the
 * MIDlet restarts.
 */
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

public class SettingsTest {

    static void toSettings() {
        Phone.top();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitScreen(8);
    }

    @Test
    public void soundIsSwitchedThenStoredOrDropped() {
        Phone.toMainMenu();
        toSettings();
        assertArrayEquals(new String[] {"Sound"}, Phone.lines());
        Vector values = (Vector) Phone.get("choiceStrings");
        // settingChoices[2] holds string indexes after its first entry, so value v is shown by the
        // string at index 1 + v.
        assertEquals("On", values.elementAt(MemEngine.settingChoices[2][1 + MemEngine.settings[2]]));

        // Right gives 0 and left gives 1 back; Select then switches the value to Off.
        Phone.press(Phone.RIGHT);
        assertEquals(0, MemEngine.settings[2]);
        Phone.press(Phone.LEFT);
        assertEquals(1, MemEngine.settings[2]);
        Phone.press(Phone.SELECT);
        assertEquals("Off", values.elementAt(MemEngine.settingChoices[2][1 + MemEngine.settings[2]]));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(6);
        assertEquals("dropped", 1, MemEngine.settings[2]);

        toSettings();
        Phone.press(Phone.SELECT, Phone.SOFT_LEFT);
        Phone.waitScreen(6);
        assertEquals("stored", 0, MemEngine.settings[2]);

        byte[] stored = MemEngine.settings;
        Phone.restart();
        // A new array after the restart shows the value was read from storage, not kept from the
        // old object.
        assertNotSame("read again", stored, MemEngine.settings);
        assertEquals("still off after a restart", 0, MemEngine.settings[2]);
    }
}
