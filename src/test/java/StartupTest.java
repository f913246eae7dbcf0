/*
 * Two JUnit tests drive the game from launch through the Phone helper. The first walks the startup
 * sequence: screen 5 with a splash image and the first sound player started, then screen 15, then
 * screen 6, whose lines are the six menu entries, with string 1 reading "Memory". The second loads
 * a separate copy of MemEngine through a class loader whose resource streams return at most 100
 * bytes per read. It starts that copy through the emulator's startMidlet by reflection and checks
 * that the same string still loads.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartupTest {

    @Test
    public void titleSplashThenLoadingThenMainMenu() {
        Phone.start();
        assertEquals("title splash", 5, MemEngine.screen);
        assertNotNull(Phone.get("splashImage"));
        // The first slot of the sound players is cast to the MIDP Player so that its state can be
        // compared with Player.STARTED.
        Player intro = (Player) MemEngine.sound.players[0];
        assertEquals("intro sound started", Player.STARTED, intro.getState());

        // Screen 15 comes only after the splash, so the test waits on the condition instead of
        // asserting it at once.
        Phone.waitFor("loading screen", () -> MemEngine.screen == 15);
        Phone.waitScreen(6);
        assertArrayEquals(new String[] {"Play", "Records", "Settings", "Help", "About", "Exit"}, Phone.lines());
        assertEquals("Memory", MemEngine.getString(1));
    }

    /** A phone's resource stream may hand over fewer bytes than a read asks for; the strings load all the same. */
    @Test
    public void stringsLoadFromAStreamThatReadsInPieces() throws Exception {
        Phone.start();
        // Classes that have a file under target/classes are defined here rather than by the
        // parent, so MemEngine belongs to this loader and its resource lookups reach the
        // overridden getResourceAsStream; every other class goes to the parent.
        Class<?> midlet = new ClassLoader(StartupTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Path file = Paths.get("target/classes", name + ".class");
                // Skipping names already loaded avoids a second defineClass for the same name,
                // which the JVM rejects with a LinkageError.
                if (findLoadedClass(name) != null || !Files.exists(file)) {
                    return super.loadClass(name, resolve);
                }
                try {
                    byte[] code = Files.readAllBytes(file);
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    // An unreadable class file is reported as not found, with the I/O error kept
                    // as the cause.
                    throw new ClassNotFoundException(name, e);
                }
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                InputStream in = super.getResourceAsStream(name);
                // A missing resource still comes back as null, so the caller sees the same result
                // as with the parent alone.
                return in == null ? null : new FilterInputStream(in) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // A read of 250 bytes gets at most 100 here, so the strings load only if
                        // the reader keeps reading until it has all it needs.
                        return super.read(b, off, Math.min(len, 100));
                    }
                };
            }
        }.loadClass("MemEngine");

        // the emulator destroys the MIDlet and starts this one, as it starts any MIDlet class
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        // setAccessible lets the reflective call through whatever access startMidlet is declared
        // with.
        start.setAccessible(true);
        assertNotNull("started", start.invoke(MIDletBridge.getMicroEmulator(), midlet, MIDletBridge.getMIDletAccess()));
        // getString is reached by reflection because the loaded copy is a different class from the
        // MemEngine this test compiles against.
        assertEquals("Memory", midlet.getMethod("getString", int.class).invoke(null, 1));
    }
}
