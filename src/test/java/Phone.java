import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Starts MemEngine in MicroEmulator's Headless, in this JVM, and presses its keys as the phone sends them. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MemEngine engine;

    /** Starts the MIDlet; it stands on its title splash. */
    static MemEngine start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MemEngine"});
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

    static void press(int... keys) {
        for (int key : keys) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(key);
            display.keyReleased(key);
            settle();
        }
    }

    /** Waits until the event thread has handled all that was sent before. */
    static void settle() {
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

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the screen is shown and no loading work is left. */
    static void waitScreen(int screen) {
        waitFor("screen " + screen, () -> MemEngine.screen == screen && !(Boolean) get("busy"));
        settle();
    }

    static Object get(String name) {
        try {
            Field f = MemEngine.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(engine);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    /** The lines of the current screen: its items, or the lines of its text. */
    static String[] lines() {
        Vector strings = (Vector) get("strings");
        Vector ids = (Vector) (get("itemTexts") != null ? get("itemTexts") : get("textLines"));
        String[] lines = new String[ids.size() - 1];
        for (int i = 1; i < ids.size(); i++) {
            lines[i - 1] = (String) strings.elementAt((Integer) ids.elementAt(i));
        }
        return lines;
    }
}
