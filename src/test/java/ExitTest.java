import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

public class ExitTest {

    @Test
    public void exitEndsTheMIDlet() {
        MemEngine engine = Phone.toMainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.send(Phone.SELECT);
        Phone.waitFor("the frame loop to stop", () -> !GameCanvas.thread.isAlive());
        assertFalse(GameCanvas.running);
        assertNotSame("the emulator is back to its launcher", engine, MIDletBridge.getCurrentMIDlet());
    }
}
