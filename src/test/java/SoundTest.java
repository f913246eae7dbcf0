/*
 * Checks which sound each event starts by asserting that exactly one entry of the sound player
 * table is in the STARTED state. The events are the title, a first card, a miss, a pair, a game
 * that sets a record, a worse one-player game and the end of a two-player game. With sound
 * switched off, turning a card starts none.
 */
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SoundTest {

    // SoundPlayer's table: index 0 is 0.mid, 1-6 are 10.mid-15.mid
    static void assertPlaying(int index) {
        // Entries may be null; these count as not playing.
        Object[] players = MemEngine.sound.players;
        for (int i = 0; i < players.length; i++) {
            if (i == index) {
                assertEquals("sound " + index + " started", Player.STARTED, ((Player) players[i]).getState());
            } else {
                assertTrue("only sound " + index, players[i] == null || ((Player) players[i]).getState() != Player.STARTED);
            }
        }
    }

    /**
     * The sound is checked right after Select, before look waits for the large card and returns.
     */
    static void turn(int[] card, int sound) {
        Phone.moveTo(card[0], card[1]);
        Phone.press(Phone.SELECT);
        assertPlaying(sound);
        Phone.look();
    }

    /** Clears the board: the game is over with its sound, then back to the main menu. */
    static void finish(int sound) {
        Phone.clearBoard();
        assertEquals(205, Phone.engine.stage);
        assertPlaying(sound);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);
    }

    @Test
    public void eachEventPlaysItsSoundWhileSoundIsOn() {
        Phone.start();
        assertPlaying(0);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(6);

        Phone.newGame(false, 0);
        List<int[]> pairs = Phone.pairs();
        turn(Phone.card(pairs.get(0), 0), 1);
        turn(Phone.card(pairs.get(1), 0), 2);
        Phone.press(Phone.SELECT);
        Phone.waitBoard();
        // After the miss the same card is turned again: sound 1 on the first card, then 3 when its
        // partner makes a pair.
        turn(Phone.card(pairs.get(0), 0), 1);
        turn(Phone.card(pairs.get(0), 1), 3);
        Phone.press(Phone.SELECT);
        Phone.waitBoard();
        // The first finished game, 1 miss plus 4 pairs, sets the record and plays 5.
        finish(5);

        // a worse game: no new record
        Phone.newGame(false, 0);
        pairs = Phone.pairs();
        // Three misses before clearing make 7 moves, more than the record of 5, so the end plays 4
        // instead of 5.
        for (int i = 0; i < 3; i++) {
            Phone.move(Phone.card(pairs.get(0), 0), Phone.card(pairs.get(1), 0));
        }
        finish(4);

        Phone.newGame(true, 0);
        finish(6);

        // sound off: the settings are stored, then no card plays
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitScreen(8);
        Phone.press(Phone.SELECT, Phone.SOFT_LEFT);
        Phone.waitScreen(6);
        assertEquals(0, MemEngine.settings[2]);
        Phone.newGame(false, 0);
        // -1 matches no index, so every player must be stopped or null.
        turn(Phone.card(Phone.pairs().get(0), 0), -1);
    }
}
