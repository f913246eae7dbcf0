/*
 * Selects the sixth main-menu item and checks that the frame loop thread ends, GameCanvas.running
 * is false and the emulator no longer holds this MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;

public class ExitTest {

    @Test
    public void exitEndsTheMIDlet() {
        MemEngine engine = Phone.toMainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // send does not wait on the event thread, unlike press.
        Phone.send(Phone.SELECT);
        Phone.waitFor("the frame loop to stop", () -> !GameCanvas.thread.isAlive());
        assertFalse(GameCanvas.running);
        Phone.waitFor("the emulator back to its launcher", () -> MIDletBridge.getCurrentMIDlet() != engine);
    }
}
