import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartupTest {

    @Test
    public void titleSplashThenLoadingThenMainMenu() {
        Phone.start();
        assertEquals("title splash", 5, MemEngine.screen);
        assertNotNull(Phone.get("splashImage"));
        Player intro = (Player) MemEngine.sound.players[0];
        assertEquals("intro sound started", Player.STARTED, intro.getState());

        Phone.waitFor("loading screen", () -> MemEngine.screen == 15);
        Phone.waitScreen(6);
        assertArrayEquals(new String[] {"Play", "Records", "Settings", "Help", "About", "Exit"}, Phone.lines());
        assertEquals("Memory", MemEngine.getString(1));
    }
}
