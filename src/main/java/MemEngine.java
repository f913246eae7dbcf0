/*
 * Runs a card-pairing memory game as a MIDlet. A table of packed screen entries drives the menu,
 * text and option screens, and screen 13 hosts the board itself. startApp shows a GameCanvas and
 * starts a thread for it; the public handleKey, updateFrame and paintFrame entry points then route
 * to menu or board code according to screen. Screens change through setScreen or changeScreen,
 * which run leaveScreen, buildScreen and enterScreen, with a Vector stack for going back and a
 * registry that remembers each list's cursor. Play advances through numeric stages set by
 * setState, and settings, best records and two save slots live in RMS record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Acts as its own CommandListener: commandAction turns a Command's priority into the same command
 * code that soft keys and list items pass to handleCommand.
 */
public final class MemEngine
extends MIDlet
implements CommandListener {

	/**
	 * Canvas size, set once in startApp; layout maths and the full-screen clip restored after each
	 * clipped draw use these values.
	 */
	public static       int        screenWidth       = 0;
	public static       int        screenHeight      = 0;

	// scrolling state of each text box drawn in the current frame:
	// {initialized, pause, delay, offset, text width, level, direction}
	private static int[][] textBoxes = new int[10][7];
	/**
	 * Number of text boxes drawn so far this frame. paintFrame zeroes it, so each drawTextBox call
	 * takes the next slot of textBoxes in draw order, and calls beyond the tenth draw nothing.
	 */
	private static int textBoxCount = 0;

	// screen description pairs: {entry, flags | screen id}
	private int[] screenScript = {
		49152032, 1025,
		49152048, 1026,
		49152064, 1027,
		49152080, 1028,
		49152096, 1029,
		0, 14,
		18, 6,
		-16399116, 1030,
		-16662172, 1030,
		-16465036, 6,
		-16629420, 1030,
		-16613372, 1030,
		-16760588, 6,
		41746451, 6,
		354, 7,
		16875555, 1031,
		41746451, 7,
		353, 30,
		16891939, 1054,
		33751091, 1054,
		353, 31,
		16891939, 1055,
		33751091, 1055,
		353, 32,
		16891939, 1056,
		33751091, 1056,
		81, 12,
		-16776844, 12,
		114707, 12,
		50905091, 12,
		885, 8,
		33703092, 8,
		6534, 8,
		3078, 8,
		196627, 8,
		50544643, 8,
		306, 23,
		328548, 23,
		345380, 23,
		16875555, 1047,
		41746451, 23,
		866, 24,
		361236, 24,
		17154083, 1048,
		41746451, 24,
		1314, 25,
		361236, 25,
		17154083, 1049,
		41746451, 25,
		865, 26,
		900, 26,
		17170435, 1050,
		34013203, 1050,
		1313, 27,
		900, 27,
		17186819, 1051,
		34013203, 1051,
		1314, 28,
		17334307, 28,
		41746451, 28,
		338, 9,
		-16481900, 1033,
		-16465644, 1033,
		-16449404, 1033,
		16875555, 1033,
		41746451, 9,
		401, 18,
		16924707, 1042,
		273, 19,
		16924707, 1043,
		129, 20,
		16924707, 1044,
		1, 10,
		16875555, 1034,
	};

	/**
	 * Id of the current screen: 13 is the board, 14 the in-game menu, 15 the loading message and 1
	 * to 5 the splash screens; it stays -1 until startApp first runs.
	 */
	public static int screen;

	/**
	 * Target of the latest changeScreen call, recorded alongside loading for a deferred switch.
	 */
	public static int nextScreen;

	/**
	 * Header entry of the current screen's script. Its low four bits select a text (1), item list
	 * (2) or option (5) layout, and 0 means a custom-painted screen.
	 */
	private static int layoutType;

	/**
	 * True when changeScreen asked for a deferred switch; enterScreen then starts a GameLoopThread
	 * and shows screen 15 instead of building the target.
	 */
	public static boolean loading;

	/**
	 * Game stage: 200 before play, 201 and 203 wait for the first and second pick, and 202 and 204
	 * turn those cards. 207 checks the pair, 209 waits to clear it or turn it back, 205 is game
	 * over and 212 is the decider board of a drawn two-player game.
	 */
	public int stage;

	// visual effect
	public static int bounceOffset = 0;
	/**
	 * Direction of the selection indicator bounce; paintMenuScreen flips it when bounceOffset
	 * passes 1 or -1, so the offset cycles within -1 to 1.
	 */
	public static int bounceStep = 1;

	// flags
	public static boolean paused;

	// miscellaneous

	private static GameCanvas canvas;

	/**
	 * Per-screen memory of list cursor and scroll position, one packed Integer per screen id,
	 * written by putEntry and read back in enterScreen.
	 */
	private static Vector registry;

	/**
	 * Image of the current splash screen, dropped when a splash screen is left or the main menu is
	 * entered.
	 */
	private static Image splashImage = null;

	// menu
	private static int softKeyLeft;
	/**
	 * Index into softKeyCommands of the command on the right soft key, with softKeyLeft doing the
	 * same for the left key; -1 when the script binds none.
	 */
	private static int softKeyRight;

	// rendering library
	private static boolean screenReady = false;
	/**
	 * Rows in the current list or text: list items added by script entries and enterScreen, or
	 * wrapped text lines added by addWrappedLine.
	 */
	private static int itemCount = 0;
	/**
	 * Rows that fit in the list area, computed in buildScreen from the screen height and the row
	 * height of the layout.
	 */
	private static int visibleRows = 0;

	/**
	 * Interned display strings; textLines and itemTexts hold indices into it, added through
	 * indexOfString.
	 */
	private static Vector strings;
	/**
	 * Interned labels of option values; fixed-choice entries of settingChoices hold indices into
	 * it.
	 */
	private static Vector choiceStrings;

	/**
	 * Cursor index in the current list. itemValues[selected] pairs with itemTexts[selected+1]
	 * because itemTexts starts with the title.
	 */
	private static int selected = 0;

	/**
	 * Index of the first row drawn; the key handlers keep selected between scrollTop and
	 * scrollTop+visibleRows-1.
	 */
	private static int scrollTop = 0;

	private static Random random = new Random();

	/**
	 * RGB colours read by loadPalette; drawing code indexes it by fixed slot numbers.
	 */
	private static int[] palette = null;

	/**
	 * Fonts read by loadFonts; fonts[1] draws list items and fonts[5] text lines.
	 */
	private static Font[] fonts = null;

	/**
	 * Time the current splash image appeared; updateTransition moves on once 3000 ms have passed.
	 */
	private static long splashStart = 0L;

	// lowest scrolling text level to reset on the next frame, -1 for none
	private static int textBoxResetLevel = 0;

	private static int counter = 0;

	/**
	 * Best-record slot (0 to 2, one per board size) that record screens 30 to 32 show and that
	 * command 7 clears.
	 */
	private static int selectedSlot = 0;

	/**
	 * Packed command of each list row, without a title entry. The low 14 bits go to handleCommand,
	 * and in option lists the bits from 14 up hold the setting index.
	 */
	private Vector itemValues;
	/**
	 * Packed soft key commands: the low 14 bits are the command and the bits from 14 up are the
	 * frame of the label image strip.
	 */
	private Vector softKeyCommands;
	/**
	 * String indices of the list rows, with the title at element 0.
	 */
	private Vector itemTexts;
	/**
	 * String indices of wrapped text lines, with the title at element 0.
	 */
	private Vector textLines;

	/**
	 * Language table loaded by loadLanguage: byte 0 picks the text encoding, followed by 16-bit
	 * little-endian offsets and then the string data.
	 */
	static byte[] stringTable;
	/**
	 * How loadLanguage picks a table: 0 none, 1 the default locale, 2 the phone locale, 3 the
	 * phone locale mapped through localeMap.
	 */
	static byte languageMode = 0;
	static String defaultLocale = "";
	/**
	 * Pairs of phone locale and language file code, read only in mode 3.
	 */
	static String[][] localeMap = null;

	/**
	 * Stack of screen ids, pushed when a sub-screen opens and popped by the back command.
	 */
	private static Vector menuStack;

	/**
	 * Eight setting values kept in record slot 1. Index 2 switches sound: sounds play only when it
	 * is 1, and leaving screen 8 with it at 0 stops all sound.
	 */
	public static byte[] settings;
	/**
	 * Copy taken on entering screen 8, so that command 13 can restore the values before saving.
	 */
	public static byte[] settingsBackup;
	/**
	 * Per setting, element 0 is the kind (0 fixed choices, 1 a range from 0 to 100); for fixed
	 * choices the remaining elements are choiceStrings indices.
	 */
	public static byte[][] settingChoices;

	/**
	 * Result of the last readSlot or writeSlot: 0 success, -1 failure, -2 not enough space or a
	 * missing store.
	 */
	int recordStatus = 0;

	protected static SoundPlayer sound = new SoundPlayer();

	// characters after which wrapText may break a line
	private static char[] wordSeparators = {
		'\n',
		' ',
		',',
		'?',
		'-',
		':',
		';',
		'/',
		'.',
		'"',
		'!'
		};

	private static int inputGuard = 888;

	/**
	 * Set while a card turn or board setup is in progress; handleGameKey ignores keys while it is
	 * true.
	 */
	private static boolean busy = false;

	public static Random rng = new Random();

	/**
	 * Frame sizes as {width, height}. Entry 0 is one card frame, and entries 3 to 18 hold the
	 * sizes of misc_00 to misc_15, with strip widths divided down to one frame by loadUiImages.
	 */
	public short[][] layoutMetrics;

	/**
	 * Card counts that computeGridDims tries for the decider board, largest first.
	 */
	public short[] gridCandidates = {18, 10, 6, 4};

	public int cellCount;

	/**
	 * Number of card types read from the /m resource; also the offset added to a cell value while
	 * that card is face up.
	 */
	public short maxCount;

	/**
	 * Card types available; shuffleBoard draws distinct types from 0 to typeCount-1.
	 */
	public short typeCount;

	/**
	 * Number of background images loadBackground picks from; it must be above zero.
	 */
	public short backgroundCount;

	/**
	 * Card count the next board is sized for; resetBoard and readBoard overwrite it with
	 * rows*cols.
	 */
	public short gridSize;

	/**
	 * Even number of cells that fit on screen, capped at two cards per type.
	 */
	public short cardCapacity;

	/**
	 * Cell pitch, one pixel wider and taller than a card, which leaves a one-pixel gap between
	 * cards.
	 */
	public short cellWidth;

	public short cellHeight;

	/**
	 * Size of one card frame from cell_00.png, whose width holds five frames.
	 */
	public short cardWidth;

	public short cardHeight;

	/**
	 * Top-left pixel of the board, set by centerBoard.
	 */
	public short boardX;

	public short boardY;

	/**
	 * Card grid indexed [row][col]: -1 is removed or unused, 0 to maxCount-1 is a face-down card
	 * of that type, and type+maxCount is a face-up card.
	 */
	private int[][] board;

	/**
	 * Board dimensions; board must be rows by cols for every loop that scans it.
	 */
	private int rows;
	private int cols;

	/**
	 * Card strip of the chosen skin: back in frame 0, turning frames 1 to 3, and frame 4 drawn by
	 * drawCardStack.
	 */
	private Image cellImage;

	/**
	 * Full-size face of the last turned card, drawn by paintPreview.
	 */
	private Image previewImage;

	private Image backgroundImage;

	/**
	 * One slot per card type, filled and cleared within a single draw in paintGameBoard.
	 */
	private Image[] minifiedCardImages;

	/**
	 * Images misc_00 to misc_15; the frame size of uiImages[k] is in layoutMetrics[k+3].
	 */
	private Image[] uiImages;

	/**
	 * Board sizes offered in the size menu, from computeGridSizes; the chosen index is stored as
	 * gridIndex.
	 */
	private int[] gridOptions;

	/**
	 * Index of the chosen board size, which is also the best-record slot the game updates.
	 */
	private int gridIndex;

	/**
	 * Number of the cell_NN.png skin picked by startNewGame; it is saved with the game.
	 */
	private int cellIndex;

	/**
	 * Type of the card under the cursor when it was last turned.
	 */
	private int cardValue;

	private int bgIndex;

	/**
	 * Position of the first picked card; -1 when none.
	 */
	private int firstRow = -1;
	private int firstCol = -1;
	/**
	 * Position of the second picked card; -1 when none.
	 */
	private int secondRow = -1;
	private int secondCol = -1;

	/**
	 * Size of the loaded background image, 0 when none loaded.
	 */
	private int bgWidth;

	private int bgHeight;

	/**
	 * Board cell under the cursor, kept within the grid by the arrow keys.
	 */
	private int cursorRow;
	private int cursorCol;

	/**
	 * Pairs tried by player one, or by the single player.
	 */
	private int moveCount;

	/**
	 * Pairs tried by player two.
	 */
	private int moveCountTwo;

	/**
	 * Pairs found by player one, or by the single player; scoreB counts those of player two.
	 */
	private int scoreA;

	private int scoreB;

	/**
	 * Player to move in two-player mode, 1 or 2.
	 */
	private int turn;

	/**
	 * True once the board is finished, when scores or statistics are drawn in place of the cards.
	 */
	private boolean boardCleared;

	/**
	 * Frame of cellImage shown for a card turning over (rising to 3) or turning back (falling to
	 * 1).
	 */
	private int animFrame;

	/**
	 * 1 while a card turns over, -1 while a missed pair turns back, 0 otherwise; handleGameKey
	 * accepts keys only at 0 or once cardsRevealed is set.
	 */
	private byte animState;

	/**
	 * Frame countdown that updateFrame runs down to 0; paintGameBoard shows the preview only when
	 * it is below 1.
	 */
	private int tick;

	/**
	 * 1 if the last pair matched, -1 otherwise; read when stage 209 gets a key.
	 */
	private int matchResult;

	/**
	 * Height of the score bar under the board, set by computeLayout.
	 */
	private short bottomBarHeight = 0;

	/**
	 * Counts 2, 1, 0 and back to 2 each frame while blinking; indicators show their lit frame
	 * while it is above 0.
	 */
	private short blinkTimer = 2;

	/**
	 * Cards shown so far in the growing score stacks; updateFrame adds one per frame while
	 * scrolling is true.
	 */
	private int scrollCount = 1;

	private boolean scrolling = false;

	/**
	 * Top of the result banner, 5% of the area above the score bar.
	 */
	private int yOffset = 0;

	/**
	 * Stack height threshold used by computeScoreBar.
	 */
	private int scrollPos = 0;

	/**
	 * Y position of the bottom card of each score stack.
	 */
	private int scrollLimit = 0;

	/**
	 * Shift that centres a card stack under its score box.
	 */
	private int xOffset = 0;

	/**
	 * String id of the two-player result title: 12 for a draw, 58 when scoreA is higher, 59 when
	 * scoreB is higher.
	 */
	private int messageId = 0;

	/**
	 * Best records, one per board size slot: time in milliseconds, moves, and day, month and year.
	 */
	private long[] times;
	private int[] moves;
	private int[][] dates;

	/**
	 * True once the latest card has finished turning over; saved with the game.
	 */
	public boolean cardsRevealed;

	public boolean twoPlayer;

	/**
	 * Makes loadUiImages run only once.
	 */
	public boolean uiLoaded;

	/**
	 * Stage restored from a saved game
	 */
	public int savedStage;

	/**
	 * True while a player indicator should blink: after a missed pair passes the turn, or when a
	 * two-player game has a winner.
	 */
	public boolean flipped;

	/**
	 * Global external game elapsed time recorder
	 */
	public static long playTime;

	/**
	 * Global game elapsed time start frame
	 */
	public static long startTime;

	/**
	 * Global game elapsed time since start frame
	 */
	public static long elapsedTime;

	/**
	 * Flag to denote whether or not the system clock is active in terms of elapsed time registration
	 */
	public static boolean timerRunning = true;

	/**
	 * Draws one string clipped to a box, keeping marquee state in textBoxes[textBoxCount]. When
	 * scroll is set and the text is wider than the box, the offset moves 4 pixels every third
	 * frame until it reaches text width minus box width, pauses five frames, then runs back to 0.
	 * For example, a width of 120 in a 100-pixel box scrolls through offsets 0, 4 and so on up to
	 * 20. Callers must draw their boxes in the same order every frame, since the slot is chosen by
	 * position.
	 */
	private static void drawTextBox(Graphics g, String text, Font font, int x, int y, int anchor, int color, int clipX, int clipY, int clipWidth, int clipHeight, boolean scroll, int level, int mode) {
		if(textBoxCount < 10) {
			int[] state = textBoxes[textBoxCount];
			// A slot measures its text only on first use, so after the text changes the slot must
			// be cleared with resetTextBoxes, or the old width drives the scrolling.
			if(state[0] == 1) {
				// scroll text that is wider than its box back and forth
				if(scroll && state[4] > clipWidth) {
					if(state[1] == 0) {
						// state[2] is a countdown reset to 2 after each step, so a step happens on
						// every third frame.
						if(state[2] == 0) {
							if(state[6] == 0) {
								state[3] += 4;
								// Reaching the far end flips the direction and sets a five-frame
								// pause before moving back.
								if(state[3] >= state[4] -clipWidth) {
									state[6] = 1;
									state[1] = 5;
								}
							} else {
								state[3] -= 4;
								if(state[3] <= 0) {
									state[6] = 0;
									state[1] = 5;
								}
							}
							state[2] = 2;
						} else {
							state[2]--;
						}
					} else {
						state[1]--;
					}
				}
			} else {
				state[0] = 1;
				state[1] = 5;
				state[4] = font.stringWidth(text);
				state[5] = level;
				state[6] = 0;
			}

			// Anchors are applied by hand because the string itself is always drawn with TOP|LEFT.
			if((anchor & Graphics.HCENTER) != 0) {
				x -= font.stringWidth(text)/2;
			}
			if((anchor & Graphics.RIGHT) != 0) {
				x -= font.stringWidth(text);
			}
			if((anchor & Graphics.VCENTER) != 0) {
				y -= font.getHeight()/2;
			}
			if((anchor & Graphics.BOTTOM) != 0) {
				y -= font.getHeight();
			}

			// Centred or right-aligned text wider than its box starts at the box's left edge, so
			// the marquee begins at the first character.
			if(state[4] > clipWidth && ((anchor & Graphics.HCENTER) != 0 || (anchor & Graphics.RIGHT) != 0)) {
				x = clipX;
			}

			g.setFont(font);
			g.setColor(color);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			// Subtracting the offset slides the text left inside the clip; the clip is then reset
			// to the full screen for later drawing.
			g.drawString(text, x -state[3], y, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);

			textBoxCount++;
		}
	}

	/**
	 * Clears every slot whose level is at least the given level, so level 0 clears all slots and
	 * level 2 spares those drawn at levels 0 and 1. Cleared slots restart from offset 0 with a
	 * freshly measured width.
	 */
	private static void resetTextBoxes(int level) {
		for(int i = 0; i < textBoxes.length; i++) {
			if(textBoxes[i][5] >= level) {
				textBoxes[i] = new int[7];
			}
		}
	}

	/**
	 * Outlines a width by height box and fills value/max of its width from the left; with width
	 * 112 and a value of 50 out of 100, 56 pixels are filled.
	 */
	private static void drawProgressBar(Graphics g, int x, int y, int width, int height, int value, int max) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.drawRect(x, y, width -1, height -1);
		g.fillRect(x, y, width*value/max, height);
		g.setClip(x +width*value/max, y, width -width*value/max, height);
		g.setColor(0xFFFFFF);
		g.setClip(x, y, width*value/max, height);
	}

	/**
	 * Pushes a screen id so that the back command returns to it.
	 */
	public void pushState(int id) {
		menuStack.addElement(new Integer(id));
	}

	/**
	 * Removes and returns the newest screen id; the stack must not be empty.
	 */
	private int popState() {
		int id = ((Integer) menuStack.lastElement()).intValue();
		menuStack.removeElement(menuStack.lastElement());
		return id;
	}

	public void clearState() {
	}

	/**
	 * Reads slot 1 into settings, which is null on failure, and returns the read status (0 on
	 * success).
	 */
	public int loadSettings() {
		settings = readSlot(1);
		return recordStatus;
	}

	/**
	 * Writes settings to slot 1 and returns the write status.
	 */
	public int saveSettings() {
		writeSlot(1, settings);
		return recordStatus;
	}

	/**
	 * Tests for the slot's store by opening it without creating it; any failure counts as absent.
	 */
	private boolean recordExists(int slot) {
		RecordStore s;
		try {
			s = RecordStore.openRecordStore("BS"+ slot, false);
		} catch(Exception e) { return false; }

		if(s != null) {
			try { s.closeRecordStore(); } catch(Exception e) {}
		}

		return true;
	}

	/**
	 * Removes record 1 and then the whole store of the slot; errors are ignored.
	 */
	private void deleteSlot(int slot) {
		if(!recordExists(slot)) {
			return;
		}

		try {
			RecordStore s = RecordStore.openRecordStore("BS"+ slot, false);
			if(s.getNumRecords() == 1) {
				s.deleteRecord(1);
			}

			s.closeRecordStore();

			RecordStore.deleteRecordStore("BS"+ slot);
		} catch(Exception e) {}
	}

	/**
	 * Returns record 1 of the slot's store, or null with recordStatus -1 when the store or record
	 * is missing; the store is closed either way.
	 */
	private byte[] readSlot(int slot) {
		recordStatus = -1;
		RecordStore r = null;
		byte[] s;

		try {
			r = RecordStore.openRecordStore("BS"+ slot, false);
			s = r.getRecord(1);
			recordStatus = 0;
		} catch(Exception e) { s = null; recordStatus = -1; }

		if(r != null) {
			try { r.closeRecordStore(); } catch(Exception e) {}
		}

		return s;
	}

	/**
	 * Writes the bytes as record 1 of the slot's store, creating the store if needed. Returns 0,
	 * -2 when space is short or the store is missing, and -1 on any other error.
	 */
	private int writeSlot(int slot, byte[] s) {
		recordStatus = 0;
		RecordStore r = null;
		boolean deleteFile = false;

		try {
			r = RecordStore.openRecordStore("BS"+ slot, true);
			// overwrite existing record if present, otherwise add
			if(r.getNumRecords() < 1) {
				// A one-byte placeholder creates record 1 so that setRecord(1) has something to
				// replace; deleteFile marks the new store for removal unless the real write below
				// succeeds.
				r.addRecord(s, 0, 1);
				deleteFile = true;
			}

			// Requires free space of twice the data length; the 72 bytes of stats need at least
			// 144 bytes free. When space is short, an existing store keeps its old record.
			if(r.getSizeAvailable() < s.length*2) {
				recordStatus = -2;
			} else {
				r.setRecord(1, s, 0, s.length);
				deleteFile = false;
			}
		} catch(RecordStoreNotFoundException e) { recordStatus = -2; }
		catch(Exception e) { recordStatus = -1; }

		if(r != null) {
			try {
				r.closeRecordStore();

				// drop a freshly created store that could not be filled
				if(deleteFile) {
					deleteSlot(slot);
				}
			} catch(Exception f) {}
		}

		return recordStatus;
	}

	/**
	 * Splits text into lines that fit width pixels, breaking after any wordSeparators character,
	 * and splits single words that are too wide character by character. Tokens are measured
	 * without surrounding spaces, with one space width added back for each trimmed token, and a
	 * newline forces the next token onto a new line. The lines are first built into one
	 * newline-joined string, which is then cut into an array of lines+1 entries, each trimmed and
	 * prefixed by indent spaces.
	 */
	public static String[] wrapText(String s, Font f, int width, int indent) {
		int curLen = 0;
		int lines = 0;

		String cur = "";
		String text = "";

		// Indented lines lose the width of the indent spaces; with indent 1 and an 8-pixel space,
		// a width of 150 becomes 142.
		if(indent > 0) width -= indent*f.charWidth(' ');
		while(s.length() > 0) {
			// Finds the earliest separator; the token keeps it, so the width check treats "word,"
			// as one unit.
			int check = s.length();
			for(int i = 0; i < wordSeparators.length; i++) {
				int pos = s.indexOf(wordSeparators[i]);
				if(pos < check && pos != -1) {
					check = pos;
				}
			}

			String temp;
			// No separator is left, so the rest of the string is the final token.
			if(check == s.length()) {
				temp = s.substring(0, check);
				s = "";
			} else {
				temp = s.substring(0, check+1);
				s = s.substring(check+1, s.length());
			}

			int length;
			if(temp.length() <= 1) {
				length = f.charsWidth(temp.toCharArray(), 0, temp.length());
			} else {
				length = f.charsWidth(temp.trim().toCharArray(), 0, temp.trim().length());
			}
			int adjust = 0;
			if(temp.trim().length() != temp.length()) {
				adjust = f.charWidth(' ');
			}

			// A token joins the current line only if it fits and the line holds no newline yet;
			// otherwise the line is flushed.
			if(curLen+length < width && cur.indexOf('\n') == -1) {
				cur += temp;
				curLen += length+adjust;
			} else {
				int pos = 0;
				// For a token wider than a line, characters are added while they fit, the rest is
				// carried forward, and lines are flushed until the remainder fits.
				if(length > width) {
					// break words wider than a line character by character
					while(pos < temp.length()) {
						if(curLen+f.charWidth(temp.charAt(pos)) < width) {
							curLen += f.charWidth(temp.charAt(pos));
							pos++;
							continue;
						}

						if(pos > 1) {
							cur += temp.substring(0, pos-1);
							temp = temp.substring(pos-1, temp.length());
							length = f.charsWidth(temp.trim().toCharArray(), 0, temp.trim().length());
						}

						if(length < width) {
							if(cur.indexOf('\n') == 0) {
								lines++;
							}

							text += cur;
							if(cur.indexOf('\n') == -1 || cur.indexOf('\n') == 0) {
								text += '\n';
							}

							cur = temp;
							curLen = length+adjust;
							lines++;
							break;
						}

						if(cur.indexOf('\n') == 0) {
							lines++;
						}

						text += cur;
						if(cur.indexOf("\n") == -1 || cur.indexOf('\n') == 0) {
							text += '\n';
						}

						cur = "";
						lines++;
						curLen = 0;
						pos = 0;
					}
				} else {
					// Normal break: flush the current line, adding a newline only when it does not
					// already carry one, and start the next line with this token.
					if(cur.length() > 0) {
						text += cur;
						if(cur.indexOf("\n") == -1) {
							text += '\n';
						}

						lines++;
					}

					cur = temp;
					curLen = length+adjust;
				}
			}

			// The last token has been placed, so the pending line is appended.
			if(s.length() == 0 && temp.length() > 0) {
				text += cur;
			}
		}

		// lines counts the flushed breaks, so lines+1 entries hold every line.
		String[] r = new String[lines+1];
		String leading = "";
		if(indent > 0) {
			for(int i = 0; i < indent; i++) {
				leading += ' ';
			}
		}

		int pos = 0;
		int line;
		// Cuts the text at each newline into r, trimming each piece, and stops at the last piece
		// or when the array is full.
		for(line = 0; pos != -1 && lines+1 != line; line++) {
			pos = text.indexOf("\n");
			String part;
			if(pos == -1) {
				part = text.substring(0, text.length());
			} else {
				part = text.substring(0, pos);
			}

			r[line] = part.trim();
			if(indent > 0) {
				r[line] = leading+ r[line];
			}

			if(pos >= text.length() || pos == -1) {
				text = "";
				break;
			}
			text = text.substring(pos+1, text.length());
		}

		// Any text still left after the loop goes into the current slot, with the indent.
		if(lines > 0 && text.length() > 0) {
			if(indent > 0) {
				r[line] = leading+ text;
			} else {
				r[line] = text;
			}
		}

		return r;
	}

	/**
	 * Reads /ldf: a signature byte, the mode byte, a length-prefixed default locale and, in mode 3
	 * only, a count byte followed by length-prefixed key and value pairs. Returns 0 on success and
	 * -1 when the resource is missing or unreadable; the constructor exits the MIDlet on -1.
	 */
	public int loadLocaleHeader() {
		InputStream in;
		try { in = getClass().getResourceAsStream("/ldf"); } catch(Exception e) { return -1; }
		if(in == null) {
			return -1;
		}

		try {
			DataInputStream dat = new DataInputStream(in);

			// ignore signature
			in.read();

			// set language resolving mode
			languageMode = (byte) in.read();

			// read default locale string
			byte[] buffer = new byte[(byte) in.read()];
			dat.readFully(buffer);
			defaultLocale = new String(buffer);

			// read locale map
			if(languageMode == 3) {
				byte count = (byte) in.read();
				localeMap = new String[count][2];
				for(int j = 0; j < count; j++) {
					// get key
					byte[] key = new byte[(byte) in.read()];
					dat.readFully(key);
					localeMap[j][0] = new String(key);

					// get value
					byte[] value = new byte[(byte) in.read()];
					dat.readFully(value);
					localeMap[j][1] = new String(value);
				}
			}
		} catch(Exception e) { return -1; }

		try {
			in.close();
			return 0;
		} catch(Exception e) { return -1; }
	}

	/**
	 * Picks a language file code from languageMode and loads the table body into stringTable. The
	 * code falls back to defaultLocale when mode 3 finds no mapping, when the phone locale is
	 * null, or when the chosen file is absent. Returns -1 for mode 0, a missing file, a bad length
	 * or a read error.
	 */
	private int loadLanguage(String locale) {
		int retval = 0;

		try {
			String code = null;
			switch(languageMode) {
				case 0:
					// no string table
					retval = -1;
					break;

				case 1:
					// default string table
					code = defaultLocale;
					break;

				case 2:
					// phone-locale based string tables
					code = locale;
					break;

				case 3: {
					// custom code mapping
					boolean looking = true;
					for(int i = 0; i < localeMap.length && looking; i++) {
						if(localeMap[i][0].compareTo(locale) == 0) {
							code = localeMap[i][1];
							looking = false;
						}
					}
				} break;

				default:
					break;
			}

			if(retval == -1) {
				return retval;
			}

			if(code == null) {
				// fall back to default locale
				code = defaultLocale;
			}

			InputStream in = getClass().getResourceAsStream("/"+ code +"."+ "lng");

			// try to fall back to default language if given language pack is missing
			if(in == null && code.compareTo(defaultLocale) != 0) {
				in = getClass().getResourceAsStream("/"+ defaultLocale +"."+ "lng");
			}

			if(in == null) {
				return -1;
			}
			DataInputStream dat = new DataInputStream(in);

			// get table length
			byte[] temp = new byte[2];
			dat.readFully(temp, 0, 2);
			// The first two bytes are the file length, little-endian and including themselves, so
			// 0x10 0x01 gives 272 and a 270-byte table.
			int len = ((temp[1] &0xff) << 8 | (temp[0] &0xff)) -2;
			if(len < 0) {
				return -1;
			}

			byte[] table = new byte[len];
			dat.readFully(table);
			stringTable = table;

			try { in.close(); } catch(Exception e) { }
		} catch(Exception e) { retval = -1; }
		return retval;
	}

	public void exitIfError(int code) {
		if(code < 0) {
			destroyApp(true);
		}
	}

	/**
	 * Looks up string id as entry id+1: offset (id+1)*2 gives a 16-bit little-endian start at
	 * offset+1 and an end at offset+3. For id 0 the offset is 2, the start comes from bytes 3 and
	 * 4 and the end from bytes 5 and 6. Byte 0 of the table selects the encoding, and carriage
	 * returns become newlines. An unknown encoding or an out-of-range id gives an empty string.
	 */
	public static String getString(int id) {
		String s = "";

		// check whether we have a string table to fetch from
		if(languageMode == 0) {
			// Without a string table, every id returns the same fixed placeholder string.
			return "BAADFOOD";
		}

		// fetch data offsets
		id++;
		int offset = id*2;
		if(offset >= 0 && offset < stringTable.length) {
			int end = ((stringTable[offset+4] &0xff) << 8 | (stringTable[offset+3] &0xff));
			int start = ((stringTable[offset+2] &0xff) << 8 | (stringTable[offset+1] &0xff));

			byte[] temp = new byte[end-start];
			System.arraycopy(stringTable, start, temp, 0, temp.length);

			// decode string
			switch(stringTable[0]) {
				case 0:
					// Encoding 0: bytes in the platform default charset.
					s = new String(temp, 0, temp.length).replace('\r', '\n');
					break;

				case 1: {
					// Encoding 1: two bytes per character, low byte first; an odd trailing byte is
					// dropped.
					StringBuffer sb = new StringBuffer(temp.length/2);

					for(int i = 0; i < temp.length-1; i += 2) {
						sb.append((char)(((temp[i+1] &0xff) << 8) | (temp[i] &0xff)));
					}
					s = sb.toString().replace('\r', '\n');
				} break;

				case 2: {
					// Encoding 2: modified UTF-8. A two-byte big-endian length is prefixed so that
					// readUTF can parse the bytes, and a decode error leaves the string empty.
					byte[] utfdata = new byte[temp.length+2];
					utfdata[0] = (byte)(temp.length >>> 8);
					utfdata[1] = (byte)(temp.length);
					System.arraycopy(temp, 0, utfdata, 2, temp.length);

					try {
						s = new DataInputStream(new ByteArrayInputStream(utfdata)).readUTF().replace('\r', '\n');
					} catch(Exception e) { }
				} break;

				default:
					break;
			}

			return s;
		}

		return "";
	}

	/**
	 * Runs setup only on the first start, while the constructor's screen of -1 is still set, so
	 * later resumes keep the existing canvas and thread. The canvas size is read before
	 * setScreen(1) because the layout code needs it.
	 */
	protected void startApp() {
		if(screen == -1) {
			canvas = new GameCanvas(this);

			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();

			setScreen(1);

			if(canvas != null) {
				// start up gameplay handler
				Display.getDisplay(this).setCurrent(canvas);
				GameCanvas.thread = new Thread(canvas);
				GameCanvas.thread.start();
			}
		}
	}

	protected void pauseApp() {
	}

	/**
	 * Drops the canvas, clears GameCanvas.running and notifies the platform that the MIDlet is
	 * done; also called on fatal load errors.
	 */
	protected void destroyApp(boolean unconditional) {
		canvas = null;
		GameCanvas.running = false;
		notifyDestroyed();
	}

	/**
	 * Passes the Command's priority, masked to 14 bits, as the command code, and flags BACK
	 * commands.
	 */
	public void commandAction(Command c, Displayable d) {
		handleCommand(c.getPriority() &0x3FFF, c.getCommandType() == Command.BACK);
	}

	/**
	 * Scans screenScript for pairs whose second value has id in its low 10 bits, and rebuilds the
	 * screen's lists from them in table order. The low four bits of the first value choose the
	 * entry kind: 0, 1, 2 and 5 set layoutType and start a layout, 3 adds a soft key, 4 adds a
	 * text line or list item, and 6 adds a value to the option of the last item. It then counts
	 * the rows that fit for the chosen layout; the return value is always null.
	 */
	private Displayable buildScreen(int id) {
		screenReady = false;

		// item-based layouts
		strings = new Vector();

		selected = 0;
		itemCount = 0;
		softKeyLeft = -1;
		softKeyRight = -1;
		softKeyCommands = new Vector();
		// Setting index of the last item entry; 0xff means none, which the kind 6 case skips
		// because it is not below 8.
		int option = 0xff;
		for(int i = 0; i < screenScript.length; i += 2) {
			int a = screenScript[i];
			int b = screenScript[i+1];
			if(id != (b &0x03FF)) {
				continue;
			}

			switch(a &0x0000000F) {
				case 0x00:
					// no visual layout
					layoutType = a;
					break;

				case 0x01:
					// text layout
					textLines = new Vector();
					// Element 0 of a layout list is its title string, so rows start at element 1.
					textLines.insertElementAt(new Integer(indexOfString(getString((a >> 4) &0x03FF), strings)), 0);

					layoutType = a;
					break;

				case 0x02:
					// vertical item layout
					itemTexts = new Vector();
					itemTexts.insertElementAt(new Integer(indexOfString(getString((a >> 4) &0x03FF), strings)), 0);

					itemValues = new Vector();

					layoutType = a;
					break;

				case 0x03:
					// soft key entry
					softKeyCommands.addElement(new Integer((a >> 14) &0x03FF | (b &0x3C00) | (((a >> 4) &0x03FF) << 14)));
					// Bit 24 selects the key: 0 binds the left soft key and 1 the right; a later
					// entry for the same side replaces an earlier one.
					if(((a >> 24) &1) == 0) {
						softKeyLeft = softKeyCommands.size()-1;
					} else if(((a >> 24) &1) == 1) {
						softKeyRight = softKeyCommands.size()-1;
					}
					break;

				case 0x04:
					// item entry
					if(textLines != null) {
						// In a text layout, a kind 4 entry adds wrapped text instead of a list
						// item.
						addWrappedLine(getString((a >> 4) &0x03FF), -1, 0);
					}

					if(itemTexts != null) {
						// Bits 24 to 31 give the setting index, which is kept in option for the
						// following kind 6 entries and packed from bit 14 up into the item's
						// command.
						option = (a >> 24) &0x000000FF;
						itemTexts.addElement(new Integer(indexOfString(getString((a >> 4) &0x03FF), strings)));

						itemValues.addElement(new Integer((a >> 14) &0x03FF | (b &0x3C00) | (option << 14)));
						itemCount++;
					}

					break;

				case 0x05:
					// option layout
					choiceStrings = new Vector();
					itemTexts = new Vector();
					itemTexts.insertElementAt(new Integer(indexOfString(getString((a >> 4) &0x03FF), strings)), 0);

					itemValues = new Vector();

					settingChoices = new byte[8][];

					layoutType = a;
					break;

				case 0x06:
					// option values of the last item
					if(itemCount > 0 && option < settingChoices.length) {
						byte[] s;
						byte[] t = settingChoices[option];
						// Each value entry grows the array by one; the first creates two bytes,
						// the kind byte and this value.
						if(t == null) {
							s = new byte[2];
						} else {
							byte[] u = new byte[t.length];
							System.arraycopy(t, 0, u, 0, t.length);
							s = new byte[t.length +1];
							System.arraycopy(u, 0, s, 0, u.length);
						}

						// fixed set of choices?
						if(((a >> 4) &0x07) == 0) {
							s[0] = 0;
							s[s.length-1] = (byte) indexOfString(getString((a >> 7) &0x03FF), choiceStrings);

							settingChoices[option] = s;
						}
						// value range
						else if(((a >> 4) &0x07) == 1) {
							s[0] = 1;
							// For a range, the same bits are stored raw.
							s[s.length-1] = (byte) ((a >> 7) &0x03FF);
							settingChoices[option] = s;
						}
					}
					break;

				default:
					break;
			}
		}

		visibleRows = 0;
		switch(layoutType & 0xF) {
			case 0x01:
				// calculate visible lines for text area
				if(textLines != null) {
					// Space between the title bar and the soft key bar, less the borders and half
					// the corner image. Text rows are the fonts[5] height plus 3, so a space of
					// 100 with a 12-pixel font fits 6 rows.
					int space = screenHeight -(layoutMetrics[12][1] +4)-6 -(layoutMetrics[11][1] +4) -(layoutMetrics[15][1] /2 +2 -3);
					int rowHeight = fonts[5].getHeight()+3;
					int ypos = 0;

					while(ypos +rowHeight <= space) {
						ypos += rowHeight;
						visibleRows++;
					}
				}
				break;

			case 0x02:
				// calculate visible rows for item area
				if(itemTexts != null) {
					int space = screenHeight -(layoutMetrics[12][1] +4)-6 -(layoutMetrics[11][1] +4) -(layoutMetrics[15][1] /2 +2 -3);
					// List rows are the item font height plus 6, with 3 pixels between rows. With
					// a space of 100 and a 12-pixel font, 18-pixel rows start at 0, 21, 42 and 63,
					// so 4 rows fit.
					int rowHeight = fonts[1].getHeight()+2+2+2;
					int ypos = 0;

					while(ypos +rowHeight <= space) {
						ypos += rowHeight +3;
						visibleRows++;
					}
				}
				break;

			case 0x05:
				// calculate visible rows for option menu
				if(itemTexts != null) {
					int space = screenHeight -(layoutMetrics[12][1] +4)-6 -(layoutMetrics[11][1] +4) -(layoutMetrics[15][1] /2 +2 -3);
					// An option row holds a label line and a value box, so one row takes both
					// heights plus 6.
					int rowHeight = fonts[5].getHeight()+3+(fonts[1].getHeight()+2+2+2)+6;
					int ypos = 0;

					while(ypos +rowHeight <= space) {
						ypos += rowHeight;
						visibleRows++;
					}
				}
				break;

			default:
				break;
		}

		return null;
	}

	/**
	 * Linear search of registry, matching the low 10 bits of each packed entry.
	 */
	private int indexOfEntry(int screen) {
		for(int i = 0; i < registry.size(); i++) {
			if((((Integer) registry.elementAt(i)).intValue() &0x03FF) == screen) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Packs the screen id in bits 0 to 9, the selection from bit 10 and the scroll top from bit
	 * 18, replacing any entry for the same screen. Screen 7 with selection 2 and scroll 1 packs to
	 * 7 + 2048 + 262144 = 264199.
	 */
	private void putEntry(int screen, int selected, int yoffset) {
		int s = (screen | (selected << 10) | (yoffset << 18));
		int pos = indexOfEntry(screen);

		if(pos == -1) {
			registry.addElement(new Integer(s));
		} else {
			registry.setElementAt(new Integer(s), pos);
		}
	}

	/**
	 * Reads bits 10 to 17, so only selections up to 255 come back intact; returns 0 when the
	 * screen has no entry.
	 */
	private int getEntrySelection(int id) {
		int pos = indexOfEntry(id);
		if(pos == -1) {
			return 0;
		}
		return (((Integer) registry.elementAt(pos)).intValue() >> 10) &0x000000FF;
	}

	/**
	 * The scroll top is everything from bit 18 up; returns 0 when the screen has no entry.
	 */
	private int getEntryScrollTop(int id) {
		int pos = indexOfEntry(id);
		if(pos == -1) {
			return 0;
		}
		return ((Integer) registry.elementAt(pos)).intValue() >> 18;
	}

	/**
	 * Immediate switch. leaveScreen saves and drops the old screen's lists, and layoutType is
	 * cleared so that a screen without layout entries paints as custom; enterScreen then builds
	 * the new screen.
	 */
	public void setScreen(int id) {
		leaveScreen();

		layoutType = 0;

		screen = id;

		enterScreen();
	}

	/**
	 * Same as setScreen, but it records the target in nextScreen and, when deferred is true, sets
	 * loading so that enterScreen starts the load thread and shows screen 15 meanwhile.
	 */
	public void changeScreen(int id, boolean deferred) {
		leaveScreen();
		layoutType = 0;

		loading = deferred;
		nextScreen = id;

		screen = id;

		enterScreen();
	}

	/**
	 * Wraps text to the text box width and adds each line's string index to textLines, appending
	 * when at is negative and inserting at that index otherwise; each line adds one to itemCount.
	 * Does nothing when no text layout is active.
	 */
	private void addWrappedLine(String text, int at, int leadingSpaces) {
		if(textLines == null) {
			return;
		}

		String[] a = wrapText(text, fonts[5], screenWidth -6 -(layoutMetrics[15][0] /2 +2 -3)-2-3-3, leadingSpaces);
		if(at < 0) {
			for(int i = -1; ++i < a.length;) {
				textLines.addElement(new Integer(indexOfString(a[i], strings)));
				itemCount++;
			}
			return;
		}

		for(int i = -1; ++i < a.length;) {
			textLines.insertElementAt(new Integer(indexOfString(a[i], strings)), at);
			itemCount++;
		}
	}

	/**
	 * Switches the stage and runs that stage's entry work in updateScreenState; stage 207 calls
	 * back in, so one call may pass through several stages.
	 */
	public void setState(int nextState) {
		dispatchState();

		stage = nextState;
		updateScreenState();
	}

	/**
	 * Advances splash screens 1 to 4 to the next one after 3 seconds, and takes splash 5 to the
	 * main menu, screen 6, through a deferred load.
	 */
	private void updateTransition() {
		switch(screen) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				if((System.currentTimeMillis() -splashStart) > 3000L) {
					if(screen == 5) {
						changeScreen(6, true);
					} else {
						setScreen(screen +1);
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Draws every screen other than the board. With a layout it fills the background, soft key bar
	 * and title image, and draws the layout's rows from scrollTop; it then adds the double frame,
	 * the corner image, the scroll arrows and the soft key labels. Screens without a layout draw
	 * splash images or the framed message screens 14 and 15.
	 */
	private void paintMenuScreen(Graphics g) {
		if((layoutType & 0xF) != 0) {
			boolean canScrollDown = false;
			boolean canScrollUp = false;

			g.setClip(0, 0, screenWidth, screenHeight);

			// set background to primary colour
			g.setColor(palette[2]);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// draw soft key bar
			g.setColor(palette[4]);
			// The soft key bar is the label frame height plus 4; many positions below subtract it
			// from screenHeight.
			g.fillRect(0, screenHeight -(layoutMetrics[12][1]+4), screenWidth, layoutMetrics[12][1]+4);
			if(uiImages[8] != null) {
				drawImageFrame(g, uiImages[8], 0, layoutMetrics[11][0], layoutMetrics[11][1], 3+(screenWidth -6)/2-layoutMetrics[11][0]/2, 3+(layoutMetrics[11][1]+4)/2-layoutMetrics[11][1]/2, Graphics.TOP | Graphics.LEFT);
			}

			switch(layoutType & 0xF) {
				case 0x01:
					// text layout
					try {
						if(screenReady && textLines != null) {
							int y = 3+(layoutMetrics[11][1]+4);

							g.setClip(0, 0, screenWidth, screenHeight);

							// fill the drop-shadow
							g.setColor(palette[16]);
							g.fillRect(3, 3+(layoutMetrics[11][1]+4)+2, screenWidth -6 -(layoutMetrics[15][0] /2 +2 -3)+2, screenHeight -(layoutMetrics[12][1]+4)-6 -(layoutMetrics[11][1]+4) -(layoutMetrics[15][1] /2 +2 -3));
							// draw the outline
							g.setColor(palette[11]);
							g.fillRect(3, 3+(layoutMetrics[11][1]+4), screenWidth -6 -(layoutMetrics[15][0] /2 +2 -3), screenHeight -(layoutMetrics[12][1]+4)-6 -(layoutMetrics[11][1]+4) -(layoutMetrics[15][1] /2 +2 -3));
							// clear centre of the box
							g.setColor(palette[13]);
							g.fillRect(4, 3+(layoutMetrics[11][1]+4)+1, screenWidth -6 -(layoutMetrics[15][0] /2 +2 -3)-2, screenHeight -(layoutMetrics[12][1]+4)-6 -(layoutMetrics[11][1]+4) -(layoutMetrics[15][1] /2 +2 -3)-2);
							g.setFont(fonts[5]);
							g.setColor(palette[19]);

							// Rows start at index scrollTop+1 of textLines because element 0 is
							// the title.
							int i = scrollTop-1;
							int drawn = 0;

							y += 2;
							while(true) {
								i++;
								if(i +1 >= textLines.size() || drawn >= visibleRows) {
									break;
								}

								g.drawString(textLines != null && i +1 < textLines.size() ? (String) strings.elementAt(((Integer) textLines.elementAt(i +1)).intValue()) : "null", 6, y+1, Graphics.TOP | Graphics.LEFT);

								y += fonts[5].getHeight()+3;

								drawn++;
							}

							// More lines remain below the last drawn row, so a down arrow is
							// shown.
							if(i < textLines.size()-1) {
								canScrollDown = true;
							}

							if(selected > 0) {
								canScrollUp = true;
							}
						}
					} catch(Exception e) { }
					break;

				case 0x02:
					// vertical item layout
					try {
						if(!screenReady || itemTexts == null) {
							break;
						}

						// entry index background
						g.setColor(palette[3]);
						g.fillRect(3, 3+(layoutMetrics[11][1]+4), 30, screenHeight -(layoutMetrics[12][1]+4)-6 -(layoutMetrics[11][1]+4));

						int y = 3+(layoutMetrics[11][1]+4);
						int i = scrollTop -1;

						if(itemTexts != null) {
							for(int row = 0; row < visibleRows; row++) {
								i++;
								if(i +1 >= itemTexts.size()) {
									break;
								}

								// item text background
								g.setColor(palette[16]);
								g.fillRect(33, y+2, screenWidth -6 -(layoutMetrics[15][0] /2 +2)+2 -30, fonts[1].getHeight()+2+2+2);
								// entry index background
								g.setColor(palette[17]);
								g.fillRect(3, y+2, 30, fonts[1].getHeight()+2+2+2);
								if(i == selected) {
									// fill the drop-shadow
									g.setColor(palette[11]);
									g.fillRect(3, y, screenWidth -6 -(layoutMetrics[15][0] /2 +2), fonts[1].getHeight()+2+2+2);
									// draw the outline
									g.setColor(palette[12]);
									g.fillRect(3, y+1, screenWidth -6 -(layoutMetrics[15][0] /2 +2)-1, fonts[1].getHeight()+2+2+2-2);
									// clear centre of the box
									g.setColor(palette[9]);
									g.fillRect(4, y+1+1, screenWidth -6 -(layoutMetrics[15][0] /2 +2)-1-2, fonts[1].getHeight()+2+2+2-2-2);

									// animated selection indicator
									if(uiImages[11] != null) {
										Image indicator = uiImages[11];

										// Three copies of the indicator, each half a frame further
										// right, all shifted by the bouncing offset.
										int x = 3+(screenWidth -6 -(layoutMetrics[15][0] /2 +2))-layoutMetrics[14][0]*3/4;
										int iy = y+(fonts[1].getHeight()+2+2+2)/2-layoutMetrics[14][1]/2;

										x += -bounceOffset;
										drawImageFrame(g, indicator, 0, layoutMetrics[14][0], layoutMetrics[14][1], x, iy, Graphics.TOP | Graphics.LEFT);
										x += layoutMetrics[14][0]/2 -bounceOffset;
										drawImageFrame(g, indicator, 0, layoutMetrics[14][0], layoutMetrics[14][1], x, iy, Graphics.TOP | Graphics.LEFT);
										x += layoutMetrics[14][0]/2 -bounceOffset;
										drawImageFrame(g, indicator, 0, layoutMetrics[14][0], layoutMetrics[14][1], x, iy, Graphics.TOP | Graphics.LEFT);
										bounceOffset += bounceStep;

										if(bounceOffset > 1) {
											bounceOffset = 1;
											bounceStep *= -1;
										} else if(bounceOffset < -1) {
											bounceOffset = -1;
											bounceStep *= -1;
										}
									}

									// The selected row passes scroll=true so that a long label
									// scrolls, while unselected rows stay still; level 2 lets the
									// movement keys reset these slots.
									drawTextBox(g, itemTexts != null && i +1 < itemTexts.size() ? (String) strings.elementAt(((Integer) itemTexts.elementAt(i +1)).intValue()) : "null", fonts[1], 15, y+1+(fonts[1].getHeight()+2+2+2-fonts[1].getHeight())/2-1, Graphics.TOP | Graphics.LEFT, palette[10], 15, y, screenWidth -6 -(layoutMetrics[15][0] /2 +2)-6 -(15+(screenWidth -6 -(layoutMetrics[15][0] /2 +2))-(3+(screenWidth -6 -(layoutMetrics[15][0] /2 +2)))), fonts[1].getHeight()+2+2+2, true, 2, 0);
								} else {
									// draw item background
									g.setColor(palette[15]);
									g.fillRect(3, y, screenWidth -6 -(layoutMetrics[15][0] /2 +2), fonts[1].getHeight()+2+2+2);
									// clear centre of the box
									g.setColor(palette[13]);
									g.fillRect(3, y+1, screenWidth -6 -(layoutMetrics[15][0] /2 +2)-1, fonts[1].getHeight()+2+2+2-2);

									drawTextBox(g, itemTexts != null && i +1 < itemTexts.size() ? (String) strings.elementAt(((Integer) itemTexts.elementAt(i +1)).intValue()) : "null", fonts[1], 15, y+1+(fonts[1].getHeight()+2+2+2-fonts[1].getHeight())/2-1, Graphics.TOP | Graphics.LEFT, palette[14], 15, y, screenWidth -6 -(layoutMetrics[15][0] /2 +2)-6 -(15+(screenWidth -6 -(layoutMetrics[15][0] /2 +2))-(3+(screenWidth -6 -(layoutMetrics[15][0] /2 +2)))), fonts[1].getHeight()+2+2+2, false, 2, 0);
								}

								y += fonts[1].getHeight()+2+2+2+3;
							}

							if(selected < itemTexts.size()-2) {
								canScrollDown = true;
							}

							if(selected > 0) {
								canScrollUp = true;
							}
							break;
						}
						return;
					} catch(Exception e) { }
					break;

				case 0x05:
					// option menu
					try {
						Vector items = itemTexts;
						if(screenReady && items != null && choiceStrings != null) {
							g.setClip(0, 0, screenWidth, screenHeight);

							// fill the drop-shadow
							g.setColor(palette[16]);
							g.fillRect(3, 3+(layoutMetrics[11][1]+4)+2, screenWidth -6 -(layoutMetrics[15][0] /2 +2)+2, screenHeight -(layoutMetrics[12][1]+4)-6 -(layoutMetrics[11][1]+4) -(layoutMetrics[15][1] /2 +2 -3));
							// draw the outline
							g.setColor(palette[11]);
							g.fillRect(3, 3+(layoutMetrics[11][1]+4), screenWidth -6 -(layoutMetrics[15][0] /2 +2), screenHeight -(layoutMetrics[12][1]+4)-6 -(layoutMetrics[11][1]+4) -(layoutMetrics[15][1] /2 +2 -3));
							// clear centre of the box
							g.setColor(palette[13]);
							g.fillRect(4, 3+(layoutMetrics[11][1]+4)+1, screenWidth -6 -(layoutMetrics[15][0] /2 +2)-2, screenHeight -(layoutMetrics[12][1]+4)-6 -(layoutMetrics[11][1]+4) -(layoutMetrics[15][1] /2 +2 -3)-2);

							int y = 3+(layoutMetrics[11][1]+4);
							int i = scrollTop -1;
							int drawn = 0;

							y += 2;

							while(true) {
								i++;
								if(i +1 >= items.size() || drawn >= visibleRows) {
									break;
								}

								// The setting index of row i comes from itemValues[i], which has
								// no title entry, while its label is itemTexts[i+1].
								int a = ((Integer) itemValues.elementAt(i)).intValue() >> 14 &0x000000FF;
								String text = items != null && i +1 < items.size() ? (String) strings.elementAt(((Integer) items.elementAt(i +1)).intValue()) : "null";

								// draw label
								drawTextBox(g, text, fonts[1], 15, y+(fonts[5].getHeight()+3-fonts[1].getHeight())/2, Graphics.TOP | Graphics.LEFT, palette[20], 15, y, screenWidth -6 -(layoutMetrics[15][0] /2 +2)-6 -(15+(screenWidth -6 -(layoutMetrics[15][0] /2 +2))-(3+(screenWidth -6 -(layoutMetrics[15][0] /2 +2)))), fonts[1].getHeight()+2+2+2, true, 2, 0);

								y += fonts[1].getHeight()+3;

								drawn++;

								if(i == selected) {
									if(settingChoices[a][0] == 0) {
										// draw the outline
										g.setColor(palette[23]);
										g.fillRect(3, y, screenWidth -6 -(layoutMetrics[15][0] /2 +2)-3, fonts[1].getHeight()+2+2+2);
										// clear centre of the box
										g.setColor(palette[21]);
										g.fillRect(4, y+1, screenWidth -6 -(layoutMetrics[15][0] /2 +2)-3-2, fonts[1].getHeight()+2+2+2-2);
									} else if(settingChoices[a][0] == 1) {
										drawProgressBar(g, 42, y-1, 112, g.getFont().getHeight(), settings[a], 100);
									}
								} else if(settingChoices[a][0] == 0) {
									// draw the outline
									g.setColor(palette[26]);
									g.fillRect(3, y, screenWidth -6 -(layoutMetrics[15][0] /2 +2)-3, fonts[1].getHeight()+2+2+2);
									// clear centre of the box
									g.setColor(palette[24]);
									g.fillRect(4, y+1, screenWidth -6 -(layoutMetrics[15][0] /2 +2)-3-2, fonts[1].getHeight()+2+2+2-2);
								} else if(settingChoices[a][0] == 1) {
									drawProgressBar(g, 42, y-1, 112, g.getFont().getHeight(), settings[a], 100);
								}

								// A value beyond the listed choices draws no value text.
								if(settings[a] +1 >= settingChoices[a].length) {
									continue;
								}

								// draw value
								if(settingChoices[a][0] == 0) {
									// settingChoices[a][1+value] is the choiceStrings index of the
									// current value, which is shown between angle brackets.
									text = "<"+ choiceStrings.elementAt(settingChoices[a][1 +settings[a]]) +">";
									if(i == selected) {
										drawTextBox(g, text, fonts[2], 15, y+(fonts[1].getHeight()+2+2+2-fonts[1].getHeight())/2, Graphics.TOP | Graphics.LEFT, palette[22], 15, y, screenWidth -6 -(layoutMetrics[15][0] /2 +2)-6 -(15+(screenWidth -6 -(layoutMetrics[15][0] /2 +2))-(3+(screenWidth -6 -(layoutMetrics[15][0] /2 +2)))), fonts[1].getHeight()+2+2+2, true, 2, 0);
									} else {
										drawTextBox(g, text, fonts[2], 15, y+(fonts[1].getHeight()+2+2+2-fonts[1].getHeight())/2, Graphics.TOP | Graphics.LEFT, palette[25], 15, y, screenWidth -6 -(layoutMetrics[15][0] /2 +2)-6 -(15+(screenWidth -6 -(layoutMetrics[15][0] /2 +2))-(3+(screenWidth -6 -(layoutMetrics[15][0] /2 +2)))), fonts[1].getHeight()+2+2+2, false, 2, 0);
									}
								}

								y += fonts[1].getHeight()+2+2+2+3;
							}

							if(selected < items.size()-2) {
								canScrollDown = true;
							}

							if(selected > 0) {
								canScrollUp = true;
							}
						}
					} catch(Exception e) { }
					break;

				default:
					break;
			}

			// An outer frame in colour 5, then a one-pixel inner frame in colour 6, both ending
			// above the soft key bar.
			g.setColor(palette[5]);
			//top line
			g.fillRect(0, 0, screenWidth, 3);
			//bottom line
			g.fillRect(0, screenHeight -(layoutMetrics[12][1]+4)-3, screenWidth, 3);
			//left vertical
			g.fillRect(0, 0, 3, screenHeight -(layoutMetrics[12][1]+4));
			//right vertical
			g.fillRect(screenWidth -3, 0, 3, screenHeight -(layoutMetrics[12][1]+4));

			g.setColor(palette[6]);
			//top line
			g.fillRect(1, 1, screenWidth -2, 1);
			//bottom line
			g.fillRect(1, screenHeight -(layoutMetrics[12][1]+4)-2, screenWidth -2, 1);
			//left vertical
			g.fillRect(1, 1, 1, screenHeight -(layoutMetrics[12][1]+4)-2);
			//right vertical
			g.fillRect(screenWidth -2, 1, 1, screenHeight -(layoutMetrics[12][1]+4)-2);

			if(uiImages[12] != null) {
				drawImageFrame(g, uiImages[12], 0, layoutMetrics[15][0], layoutMetrics[15][1], screenWidth -layoutMetrics[15][0], screenHeight -(layoutMetrics[12][1]+4)-layoutMetrics[15][1], Graphics.TOP | Graphics.LEFT);
			}

			if(uiImages[10] != null) {
				Image scrollIndicators = uiImages[10];

				if(canScrollDown) {
					//down arrow
					int x = 3+((screenWidth -6)/2-layoutMetrics[13][0]);
					int y = 3+(screenHeight -(layoutMetrics[12][1]+4)-6)-layoutMetrics[13][1]/2-3-2;
					drawImageFrame(g, scrollIndicators, 0, layoutMetrics[13][0], layoutMetrics[13][1], x, y, Graphics.TOP | Graphics.LEFT);
				}

				if(canScrollUp) {
					//up arrow
					int x = 3+(screenWidth -6)/2;
					int y = 3+(screenHeight -(layoutMetrics[12][1]+4)-6)-layoutMetrics[13][1]/2-3-2;
					drawImageFrame(g, scrollIndicators, 1, layoutMetrics[13][0], layoutMetrics[13][1], x, y, Graphics.TOP | Graphics.LEFT);
				}
			}

			// draw soft key labels
			if(softKeyCommands != null && uiImages[9] != null) {
				Image commandLabels = uiImages[9];

				if(softKeyLeft > -1) {
					// The label frame number is the packed command shifted right by 14.
					drawImageFrame(g, commandLabels, ((Integer) softKeyCommands.elementAt(softKeyLeft)).intValue() >> 14, layoutMetrics[12][0], layoutMetrics[12][1], 3, screenHeight -(layoutMetrics[12][1]+4)+(layoutMetrics[12][1]+4)/2-layoutMetrics[12][1]/2, Graphics.TOP | Graphics.LEFT);
				}

				if(softKeyRight > -1) {
					drawImageFrame(g, commandLabels, ((Integer) softKeyCommands.elementAt(softKeyRight)).intValue() >> 14, layoutMetrics[12][0], layoutMetrics[12][1], screenWidth -layoutMetrics[12][0]-3, screenHeight -(layoutMetrics[12][1]+4)+(layoutMetrics[12][1]+4)/2-layoutMetrics[12][1]/2, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			// Screens without a layout: splash screens centre their image on a background colour
			// (screen 5 has its own colour), and screens 14 and 15 draw framed messages.
			switch(screen) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					if(screen == 5) {
						g.setColor(palette[1]);
					} else {
						g.setColor(palette[0]);
					}
					g.fillRect(0, 0, screenWidth, screenHeight);

					if(splashImage != null) {
						g.drawImage(splashImage, screenWidth/2, screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
					}
					break;

				case 14:
				case 15:
					paintScreenFrame(g, screen);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * On screen 13, only the listed stages draw the board; all other stages draw nothing.
	 */
	private void paintPlayScreen(Graphics g) {
		switch(screen) {
			case 13:
				switch(stage) {
					case 201:
					case 202:
					case 203:
					case 204:
					case 205:
					case 208:
					case 209:
					case 212:
						paintGameBoard(g);
						return;

					default:
						return;
				}

			default:
				break;
		}
	}

	/**
	 * Routes a key code to the board handler on screen 13 and to the menu handler elsewhere.
	 */
	public void handleKey(int key) {
		if(screen == 13) {
			handleGameKey(key);
		} else {
			handleMenuKey(key);
		}
	}

	public void checkCommand(int key) {
		if(screen == 13 && inputGuard == key) {
		}
	}

	/**
	 * Passes keys to the menu handler on every screen except the board.
	 */
	public void handleNonPlayKey(int key) {
		if(screen != 13) {
			handleMenuKey(key);
		}
	}

	/**
	 * Handles keys outside the board. Any key skips the splash screens, and on screen 14 the soft
	 * keys resume the game or save and leave. Elsewhere the soft keys run their commands, and the
	 * other keys move within the text, list or option layout; the negative codes are paired with
	 * number keys 2, 8, 4, 6 and 5 as alternatives.
	 */
	private void handleMenuKey(int key) {
		switch(screen) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				// skip splash screens
				changeScreen(6, true);
				return;

			case 14:
				switch(key) {
					case -7:
						// resume the game
						textBoxResetLevel = 0;
						// A finished game keeps its timer stopped; otherwise timing restarts from
						// zero, playTime having absorbed the elapsed time when the menu opened.
						if(stage != 205) {
							resetTimer();
						}

						setScreen(13);
						return;

					case -6:
						// save the game and leave
						if(twoPlayer) {
							if(stage == 205 && scoreA != scoreB) {
								deleteSlot(4);
							} else {
								saveSlot(4);
							}
						} else if(stage == 205) {
							deleteSlot(3);
						} else {
							playTime += elapsedTime;
							saveSlot(3);
						}

						setScreen(6);
						return;

					default:
						break;
				}
				break;

			default:
				break;
		}

		// soft keys
		switch(key) {
			case -7:
				// A soft key whose command id is 100 does not run its command here.
				if(softKeyRight > -1 && softKeyCommands != null && (((Integer) softKeyCommands.elementAt(softKeyRight)).intValue() &0x3FFF &0x03FF) != 100) {
					handleCommand(((Integer) softKeyCommands.elementAt(softKeyRight)).intValue() &0x3FFF, false);
					return;
				}
				break;

			case -6:
				if(softKeyLeft > -1 && softKeyCommands != null && (((Integer) softKeyCommands.elementAt(softKeyLeft)).intValue() &0x3FFF &0x03FF) != 100) {
					handleCommand(((Integer) softKeyCommands.elementAt(softKeyLeft)).intValue() &0x3FFF, false);
					return;
				}
				break;

			default:
				break;
		}

		switch(layoutType & 0xF) {
			case 0x01:
				// scrolling text
				switch(key) {
					case -2:
					case Canvas.KEY_NUM8:
						// Text scrolls one line at a time, keeping scrollTop equal to selected and
						// stopping once the last visibleRows lines are on screen.
						if(selected < itemCount -visibleRows) {
							selected++;
							scrollTop = selected;
						}
						break;

					case -1:
					case Canvas.KEY_NUM2:
						if(selected > 0) {
							selected--;
							scrollTop = selected;
						}
						break;

					default:
						break;
				}
				break;

			case 0x02:
				// item list
				switch(key) {
					case -5:
					case Canvas.KEY_NUM5:
						if(itemValues != null) {
							// Select runs the row's command; itemValues has no title entry, so
							// index selected matches the drawn row.
							handleCommand(((Integer) itemValues.elementAt(selected)).intValue() &0x3FFF, false);
						}
						break;

					case -2:
					case Canvas.KEY_NUM8:
						if(selected < itemCount -1) {
							selected++;
							// Moving the cursor resets the level 2 marquees, so the newly selected
							// label starts from its beginning.
							textBoxResetLevel = 2;

							// Keeps the selection on screen: with 4 visible rows and a top of 0,
							// moving to row 4 sets the top to 1.
							if(selected -scrollTop >= visibleRows) {
								scrollTop = selected -visibleRows+1;
							}
						}
						break;

					case -1:
					case Canvas.KEY_NUM2:
						if(selected > 0) {
							selected--;
							textBoxResetLevel = 2;

							if(selected < scrollTop) {
								scrollTop = selected;
							}
						}
						break;

					default:
						break;
				}
				break;

			case 0x05:
				// option list with cycling using left-right
				switch(key) {
					case -5:
					case -4:
					case Canvas.KEY_NUM5:
					case Canvas.KEY_NUM6: {
						int w = ((Integer) itemValues.elementAt(selected)).intValue() >> 14 &0x000000FF;
						if(settingChoices != null && w < settingChoices.length && settingChoices[w] != null) {
							textBoxResetLevel = 2;

							if(settingChoices[w][0] == 0) {
								// Fixed choices wrap: values run from 0 to length-2, so with two
								// choices (length 3) a value of 1 goes back to 0.
								if(settings[w] +1+1 >= settingChoices[w].length) {
									settings[w] = 0;
								} else {
									settings[w]++;
								}
							} else if(settingChoices[w][0] == 1) {
								// Ranges step up by 10 and stop at 100.
								if(settings[w] +10 < 100) {
									settings[w] = (byte) (settings[w] +10);
								} else {
									settings[w] = 100;
								}
							}
						}
					} break;

					case -3:
					case Canvas.KEY_NUM4: {
						int w = ((Integer) itemValues.elementAt(selected)).intValue() >> 14 &0x000000FF;
						if(settingChoices != null && w < settingChoices.length && settingChoices[w] != null) {
							textBoxResetLevel = 2;

							if(settingChoices[w][0] == 0) {
								if(settings[w] -1 < 0) {
									// Moving left from value 0 wraps to the last choice, length-2.
									settings[w] = (byte) (settingChoices[w].length -1 -1);
								} else {
									settings[w]--;
								}
							} else if(settingChoices[w][0] == 1) {
								// Ranges step down by 10 and stop at 0.
								if(settings[w] -10 > 0) {
									settings[w] = (byte) (settings[w] -10);
								} else {
									settings[w] = 0;
								}
							}
						}
					} break;

					case -2:
					case Canvas.KEY_NUM8:
						if(selected < itemCount -1) {
							textBoxResetLevel = 1;

							selected++;
							if(selected -scrollTop >= visibleRows) {
								scrollTop = selected -visibleRows+1;
							}
						}
						break;

					case -1:
					case Canvas.KEY_NUM2:
						if(selected > 0) {
							textBoxResetLevel = 1;

							selected--;

							if(selected < scrollTop) {
								scrollTop = selected;
							}
						}
						break;

					default:
						break;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Handles board keys. The right soft key always opens the in-game menu and key 0 pauses; other
	 * keys are taken only when no setup or turn is running. A paused game resumes on any key and
	 * stage 209 resolves the shown pair; otherwise select advances the stage and the arrows move
	 * the cursor within the grid.
	 */
	private void handleGameKey(int key) {
		switch(key) {
			case -7:
				// open the in-game menu
				if(!twoPlayer) {
					// Single-player time is folded into playTime and the clock stopped, so time in
					// the menu is not counted.
					playTime += elapsedTime;
					stopTimer();
				}

				sound.stopAll();

				textBoxResetLevel = 0;

				setScreen(14);
				return;

			case Canvas.KEY_NUM0:
				if(!paused) {
					pauseGame(true);
					return;
				}
				break;

			default:
				break;
		}

		// Keys are taken only when the game is not busy and either no card is turning or the
		// turned card has finished.
		if(!busy && (animState == 0 || cardsRevealed)) {
			if(screen == 13 && paused) {
				paused = false;

				// Resuming restarts the clock from now unless the game is over; playTime already
				// holds the time before the pause.
				if(stage != 205) {
					timerRunning = true;
					startTime = System.currentTimeMillis();
				}

				textBoxResetLevel = 0;
				return;
			}

			if(stage == 209 && !paused) {
				flipped = false;

				// A match removes both cards; the board is then scanned for any card left, and an
				// empty board ends the game with the clock stopped.
				if(matchResult == 1) {
					// clear the matched pair
					board[firstRow][firstCol] = -1;
					board[secondRow][secondCol] = -1;

					int total = 0;
					for(int j = 0; j < rows; j++) {
						for(int i = 0; i < cols; i++) {
							if(board[j][i] > -1) {
								total++;
							}
						}
					}

					if(total == 0) {
						boardCleared = true;

						animState = 0;

						playTime += elapsedTime;
						stopTimer();

						setState(205);
					} else {
						setState(201);
					}
				} else {
					// turn the cards back
					animFrame = 3;
					animState = -1;
					setState(201);
				}

				return;
			}

			if(stage == 214) {
				setState(201);
			}

			// While a card is shown, on the decider intro and at game over, only select does
			// anything.
			if(cardsRevealed || stage == 212 || stage == 205) {
				switch(key) {
					case -5:
					case Canvas.KEY_NUM5:
						break;

					default:
						return;
				}
			}

			switch(key) {
				case -5:
				case Canvas.KEY_NUM5:
					if(stage == 201) {
						// Only a face-down card (below maxCount and not -1) can be picked; picking
						// starts the turn animation and blocks input until updateScreenState
						// clears busy.
						if(board[cursorRow][cursorCol] < maxCount && board[cursorRow][cursorCol] != -1) {
							animState = 1;
							firstRow = cursorRow;
							firstCol = cursorCol;
							busy = true;

							setState(202);
							break;
						}
						return;
					}

					// Select on a first card that has just turned moves on to picking the second
					// card.
					if(stage == 202) {
						setState(203);
						break;
					}

					if(stage == 203) {
						if(board[cursorRow][cursorCol] < maxCount && board[cursorRow][cursorCol] != -1) {
							animState = 1;
							secondRow = cursorRow;
							secondCol = cursorCol;
							busy = true;

							setState(204);
							break;
						}
						return;
					}

					if(stage == 204) {
						setState(207);
						break;
					}

					if(stage == 205) {
						cardsRevealed = false;
						// a draw leads to a decider board
						if(twoPlayer && scoreA == scoreB) {
							scoreA = 0;
							scoreB = 0;
							setState(212);
							break;
						}
						sound.stopAll();

						setScreen(6);
						break;
					}

					if(stage == 212) {
						// Leaving the decider intro builds the decider board; resetBoard sees
						// stage 212 and uses computeGridDims.
						resetBoard();
						setState(201);
					}
					break;

				case -4:
				case Canvas.KEY_NUM6:
					if(cursorCol < cols-1) {
						cursorCol++;
					}
					break;

				case -3:
				case Canvas.KEY_NUM4:
					if(cursorCol > 0) {
						cursorCol--;
					}
					break;

				case -2:
				case Canvas.KEY_NUM8:
					if(cursorRow < rows-1) {
						cursorRow++;
					}
					break;

				case -1:
				case Canvas.KEY_NUM2:
					if(cursorRow > 0) {
						cursorRow--;
					}
					break;

				default:
					break;
			}

			if(!paused) {
				inputGuard = 0;
			}
		}
	}

	private void updateIdle() {
	}

	/**
	 * Stops sounds, folds elapsed time into playTime and stops the clock before setting paused,
	 * which makes paintGameBoard draw the pause screen.
	 */
	private void pauseGame(boolean real) {
		sound.stopAll();

		playTime += elapsedTime;
		stopTimer();

		paused = true;
	}

	/**
	 * Returns a value from 0 to max-1 for a positive max; a max of 0 throws ArithmeticException.
	 */
	public static int randomInt(int max) {
		return Math.abs(rng.nextInt()) % max;
	}

	/**
	 * Returns the number of cards in a player's score stack, two per point. When scrollPos is at
	 * least both doubled scores, each player gets the full doubled score: scores 2 and 1 give 4
	 * and 2. Otherwise the leader's stack is capped at scrollPos and the other is reduced using
	 * the integer ratio a; with scores 5 and 3 and scrollPos 4, a is 10/6 = 1, so the stacks are 4
	 * and 6-6 = 0.
	 */
	public int computeScoreBar(int player) {
		int w = 0;

		if(scrollPos < scoreA*2 || scrollPos < scoreB*2) {
			if(scoreA > scoreB) {
				int a = (scoreA*2)/(scoreA*2-scrollPos);
				if(player == 1) {
					w = scrollPos;
				} else {
					w = scoreB*2-((scoreB*2)/a);
				}
			} else {
				int a = (scoreB*2)/(scoreB*2-scrollPos);
				if(player == 1) {
					w = scoreA*2-((scoreA*2)/a);
				} else {
					w = scrollPos;
				}
			}
		} else {
			if(player == 1) {
				w = scoreA*2;
			} else {
				w = scoreB*2;
			}
		}

		return w;
	}

	/**
	 * Half of the height left after taking away half a card height; a height of 100 with
	 * cardHeight 20 gives 45.
	 */
	public int centerOffset(int height) {
		return (height-cardHeight/2)/2;
	}

	/**
	 * Starts timing a new stretch from now.
	 */
	public void resetTimer() {
		startTime = System.currentTimeMillis();
		elapsedTime = 0L;
		timerRunning = true;
	}

	/**
	 * Stops the clock and zeroes the current stretch; callers add elapsedTime to playTime first to
	 * keep it.
	 */
	public void stopTimer() {
		startTime = 0L;
		elapsedTime = 0L;
		timerRunning = false;
	}

	/**
	 * Derives the score screen geometry from the UI image sizes and the card size, so loadUiImages
	 * and loadCellImage must run first.
	 */
	public void computeLayout() {
		bottomBarHeight = (short) (layoutMetrics[5][1]+2);

		// base line of the card stacks in the score display
		scrollLimit = screenHeight-bottomBarHeight-cardHeight-5;

		// The integer division comes first, so 178 pixels give 178/100*5 = 5, not 8.
		yOffset = (screenHeight-bottomBarHeight)/100*5;

		scrollPos = centerOffset(screenHeight-(bottomBarHeight+5+yOffset+layoutMetrics[8][1]));

		// The score box width is the player frame, the base frame and two digits with their gaps;
		// half of what exceeds a card width centres the stack.
		xOffset = (layoutMetrics[5][0]+1+layoutMetrics[6][0]+2+layoutMetrics[4][0]*2+1-cardWidth)/2;
	}

	/**
	 * Sets up a continued game. It loads save slot 3 on screen 24 or slot 4 on screen 25, restores
	 * the animation counters unless the save was taken mid-turn, and marks finished two-player
	 * games as cleared; it then centres the board and lays out the score screen.
	 */
	public void prepareLevel() {
		flipped = false;
		busy = true;

		// readState fills savedStage, which the caller copies into stage afterwards.
		if(screen == 24) {
			loadSlot(3);
		} else if(screen == 25) {
			loadSlot(4);
		}

		// A save taken while a card was turning (202 or 204) keeps its frame, so updateScreenState
		// can finish that turn without revealing the card again.
		if(savedStage != 202 && savedStage != 204) {
			tick = 1;
			animFrame = 1;
		}

		if(!twoPlayer) {
			boardCleared = false;
		} else if(savedStage == 212) {
			boardCleared = true;
		} else if(savedStage == 205) {
			boardCleared = true;

			animState = 0;
			scrolling = true;
			scrollCount = 1;
		} else {
			boardCleared = false;
		}

		boardX = 0;
		boardY = bottomBarHeight;

		centerBoard();

		computeLayout();

		busy = false;
	}

	/**
	 * Picks a random card skin and background, reads the card size, works out into gridOptions the
	 * board sizes the screen can hold, and lays out the score screen; busy blocks keys meanwhile.
	 */
	public void startNewGame() {
		busy = true;

		tick = 1;

		matchResult = -1;

		animState = 0;
		animFrame = 1;

		cardValue = 0;

		// get card image
		cellIndex = randomInt(cellCount);
		try {
			// Names are zero-padded to two digits, so index 7 loads /cell_07.png; a missing file
			// leaves the previous image in place.
			cellImage = Image.createImage("/cell_"+ (cellIndex < 10 ? "0" : "") + cellIndex +".png");
		} catch(Exception e) {}

		firstRow = -1;
		firstCol = -1;
		secondRow = -1;
		secondCol = -1;

		boardX = 0;
		boardY = bottomBarHeight;

		// get background and sizings
		loadBackground();

		// layout settings
		loadCellImage(cellCount);
		computeGridSizes(computeCardCount());

		computeLayout();

		busy = false;
	}

	/**
	 * Clears scores, counters and cursor, then sizes the grid: the decider layout on stage 212,
	 * otherwise the largest even grid up to gridSize. It then deals a new shuffled board, centred
	 * on screen.
	 */
	public void resetBoard() {
		busy = true;

		cardsRevealed = false;

		moveCount = 0;
		moveCountTwo = 0;

		flipped = false;

		turn = 1;

		cursorRow = 0;
		cursorCol = 0;

		boardCleared = false;

		scoreA = 0;
		scoreB = 0;

		if(stage == 212) {
			computeGridDims(cellWidth, cellHeight);
		} else {
			computeBoardDims(gridSize, cellWidth, cellHeight);
		}

		shuffleBoard(rows, cols, typeCount);

		centerBoard();

		busy = false;
	}

	/**
	 * Builds up to three board sizes from the even card count: 10 cards, a middle size and the
	 * full count. A count of 30 gives 10, 20 and 30; 16 gives 10 and 16; 8 gives 8 twice; and 0
	 * gives a single option of 0. The size menu offers one entry per option.
	 */
	public void computeGridSizes(short count) {
		short[] grids = {0, 0, 0};

		// keep an even number of cards
		if(count % 2 != 0) {
			count--;
		}

		if(count > 10) {
			grids[0] = 10;
		} else {
			grids[0] = count;
		}

		if(count > grids[0] && count > 20) {
			short half = (short)((count-grids[0])/2);
			grids[1] = (short) (grids[0]+half);
			if(grids[1] % 2 != 0) {
				grids[1]--;
			}
			if(count > grids[1]) {
				grids[2] = count;
			}
		} else if(count <= 20) {
			grids[1] = count;
		}

		// count the used grid sizes
		int f = 0;
		for(int i = 0; i < grids.length; i++) {
			if(grids[i] != 0) {
				f++;
			}
		}

		if(f == 0) {
			f = 1;
			grids[0] = count;
		}

		gridOptions = new int[f];
		for(int i = 0; i < gridOptions.length; i++) {
			gridOptions[i] = grids[i];
		}
	}

	/**
	 * Turns a card face up by adding maxCount; a face-down type 3 with maxCount 12 becomes 15.
	 */
	public void revealCard(int row, int col) {
		board[row][col] += maxCount;
	}

	/**
	 * Compares the types of the two face-up picks. A match scores for the current player; in
	 * two-player mode a miss passes the turn and sets flipped so the new player's indicator
	 * blinks. The move is then counted for the player whose turn it now is, and boardCleared is
	 * set if no card remains. Returns 1 for a match and -1 otherwise.
	 */
	public int checkMatch() {
		int result = -1;

		busy = true;

		if(board[firstRow][firstCol]-maxCount == board[secondRow][secondCol]-maxCount) {
			// score a point
			if(twoPlayer) {
				if(turn == 1) {
					scoreA++;
				} else if(turn == 2) {
					scoreB++;
				}
			} else {
				scoreA++;
			}

			result = 1;
		} else if(twoPlayer) {
			// pass the turn
			if(turn == 1) {
				turn = 2;
			} else if(turn == 2) {
				turn = 1;
			}

			flipped = true;
		}

		// increment move counter
		if(twoPlayer) {
			if(turn == 1) {
				moveCount++;
			} else if(turn == 2) {
				moveCountTwo++;
			}
		} else {
			moveCount++;
		}

		// check for game over
		int a = 0;
		for(int j = 0; j < rows; j++) {
			for(int i = 0; i < cols; i++) {
				if(board[j][i] > -1) {
					a++;
				}
			}
		}

		if(a == 0) {
			boardCleared = true;
		}

		busy = false;

		return result;
	}

	/**
	 * Loads the large face of the card under the cursor, after removing the face-up offset.
	 */
	public void loadCardImage() {
		cardValue = board[cursorRow][cursorCol];
		if(cardValue >= maxCount) {
			cardValue -= maxCount;
		}
		try {
			previewImage = Image.createImage("/b_card_"+ (cardValue < 10 ? "0" : "") + cardValue +".png");
		} catch(Exception e) {}
	}

	/**
	 * Picks index (r+1) mod backgroundCount for a random r below the count, so every index from 0
	 * to count-1 can occur; with 4 backgrounds, r=3 gives 0.
	 */
	public void loadBackground() {
		bgIndex = (randomInt(backgroundCount)+1)%backgroundCount;

		try {
			backgroundImage = Image.createImage("/bg_"+ (bgIndex < 10 ? "0" : "") + bgIndex +".png");
		} catch(Exception e) {}

		// reset to default values
		bgWidth = 0;
		bgHeight = 0;

		if(backgroundImage != null) {
			bgWidth = backgroundImage.getWidth();
			bgHeight = backgroundImage.getHeight();
		}
	}

	/**
	 * Loads misc_00 to misc_15 once and copies each size into layoutMetrics[i+3], then divides the
	 * widths of the image strips by their frame counts.
	 */
	public void loadUiImages() {
		if(uiLoaded) {
			return;
		}

		minifiedCardImages = new Image[typeCount];

		uiImages = loadImages("misc_", 16);

		// get dimensions
		for(int i = 0; i < uiImages.length; i++) {
			if(uiImages[i] != null) {
				layoutMetrics[i +3][0] = (short) uiImages[i].getWidth();
				layoutMetrics[i +3][1] = (short) uiImages[i].getHeight();
			}
		}

		// frame widths of the image strips
		layoutMetrics[4][0] /= 11;
		layoutMetrics[5][0] /= 4;
		layoutMetrics[10][0] /= 11;
		layoutMetrics[12][0] /= 5;
		layoutMetrics[13][0] /= 2;
		layoutMetrics[18][0] /= 2;

		uiLoaded = true;
	}

	/**
	 * Loads file00.png onward for count images, leaving null where loading fails.
	 */
	public Image[] loadImages(String file, int count) {
		Image[] images = new Image[count];

		for(int i = 0; i < count; i++) {
			try {
				images[i] = Image.createImage("/"+ file + (i < 10 ? "0" : "") + i +".png");
			} catch(Exception e) {}
		}

		return images;
	}

	/**
	 * Centres the grid in the area above the score bar; 4 columns of 21 pixels on a 176-pixel
	 * screen make a width of 83, so boardX is 46.
	 */
	public void centerBoard() {
		short w2 = (short) (cols*cellWidth-1);
		short h2 = (short) (rows*cellHeight-1);

		short a = (short) ((screenWidth-w2)/2);
		short b = (short) ((screenHeight-h2-bottomBarHeight)/2);

		boardX = a;
		boardY = b;
	}

	/**
	 * Grows a grid from 1 by 1, adding a row when more rows than columns are still free and a
	 * column otherwise, until it holds count cards or nothing more fits. An overshoot removes one
	 * row or column, and an odd product removes one more. Example: 20 by 20 cards in a 100 by 60
	 * area with count 6 grow to 2 by 4, shrink to 2 by 3, and give 6 cards.
	 */
	public void computeBoardDims(short count, short cw, short ch) {
		if(count < 1) {
			return;
		}

		short gridRows = 1;
		short gridCols = 1;

		short w = (short) screenWidth;
		short h = (short) (screenHeight-layoutMetrics[5][1]-2);

		// grow rows or columns towards the side with more free room
		boolean f = false;
		short total;
		for(total = 1; total < count && !f; total = (short) (gridRows*gridCols)) {
			short w2 = (short) (cw*gridCols);
			short h2 = (short) (ch*gridRows);
			short freeCols = (short) ((w-w2)/cw);
			if((short) ((h-h2)/ch) > freeCols) {
				if(h-h2 >= ch) {
					gridRows++;
				} else {
					f = true;
				}
			} else if(w-w2 >= cw) {
				gridCols++;
			} else {
				f = true;
			}
		}

		short w3 = (short) (cw*gridCols);
		short h3 = (short) (ch*gridRows);
		short freeCols = (short) ((w-w3)/cw);
		short freeRows = (short) ((h-h3)/ch);

		// Overshoot: drop a row if more rows than columns are free, otherwise drop a column.
		if(total > count) {
			if(freeRows > freeCols) {
				gridRows--;
			} else {
				gridCols--;
			}
		}

		short w4 = (short) (cw*gridCols);
		short h4 = (short) (ch*gridRows);
		short freeCols2 = (short) ((w-w4)/cw);
		short freeRows2 = (short) ((h-h4)/ch);

		// keep an even number of cards
		if((short) (gridRows*gridCols) % 2 != 0) {
			if(freeRows2 >= freeCols2) {
				gridRows--;
			} else {
				gridCols--;
			}
		}

		rows = gridRows;
		cols = gridCols;

		gridSize = (short) (gridRows*gridCols);
	}

	/**
	 * Sizes the decider board. For 18, 10, 6 and then 4 cards it tries 2 rows by n/2 columns, then
	 * n/2 rows by 2 columns, and takes the first that fits the screen; if none fits, the board is
	 * 2 by 2. With room for 8 rows and 6 columns, 18 fails both ways and 10 fits as 2 by 5.
	 */
	public void computeGridDims(short cw, short ch) {
		short maxRows = (short) ((screenHeight-layoutMetrics[5][1]-2)/ch);
		short maxCols = (short) (screenWidth/cw);

		boolean f = false;
		int j = 0;
		do {
			for(int i = 2; i <= 2 && !f; i++) {
				int d1 = i;
				int d2 = gridCandidates[j]/d1;

				if(gridCandidates[0] % d1 == 0 && ((d1*d2) %4 == 2 || j == 3)) {
					if(d1 <= maxRows && d2 <= maxCols) {
						rows = d1;
						cols = d2;

						f = true;
					} else if(d2 <= maxRows && d1 <= maxCols) {
						rows = d2;
						cols = d1;

						f = true;
					}
				}
			}
			j++;
		} while(j < gridCandidates.length && !f);

		if(!f) {
			rows = 2;
			cols = 2;
		}

		gridSize = (short) (rows*cols);
	}

	/**
	 * Reads the card frame size from /cell_00.png, whose width holds five frames, and sets the
	 * cell pitch one pixel larger; if the image fails to load, the earlier sizes are kept.
	 */
	public void loadCellImage(int selection) {
		try {
			Image image = Image.createImage("/cell_00.png");
			cardWidth = 1;
			cardHeight = 1;

			cellWidth = 1;
			cellHeight = 1;

			if(image != null) {
				layoutMetrics[0][0] = (short) (image.getWidth()/5);
				layoutMetrics[0][1] = (short) image.getHeight();
				cardWidth = layoutMetrics[0][0];
				cardHeight = layoutMetrics[0][1];

				cellWidth = (short) (cardWidth+1);
				cellHeight = (short) (cardHeight+1);
			}
		} catch(Exception e) {}
	}

	/**
	 * Counts the cells that fit above the score bar, drops one if the total is odd, and caps it at
	 * two cards per type: 8 rows by 8 columns is 64, capped to 40 when maxCount is 20.
	 */
	public short computeCardCount() {
		cardCapacity = (short) ((short) ((screenHeight-bottomBarHeight)/cellHeight)*(short) (screenWidth/cellWidth));

		if(cardCapacity % 2 != 0) {
			cardCapacity--;
		}

		// each card type appears twice at most
		if(cardCapacity > maxCount*2) {
			cardCapacity = (short) (maxCount*2);
		}

		return cardCapacity;
	}

	/**
	 * Counts consecutive resources path00.png, path01.png and so on, stopping at the first missing
	 * one.
	 */
	public short countImages(String path) {
		short i = 0;
		boolean files = true;

		try {
			while(files) {
				InputStream in = getClass().getResourceAsStream("/"+ path + (i < 10 ? "0" : "") + i +".png");
				if(in == null) {
					files = false;
				} else {
					i++;
				}

				try {
					in.close();
				} catch(Exception e) {}
			}
			return i;
		} catch(Exception e) {
			destroyApp(true);
			return 0;
		}
	}

	/**
	 * Fills the grid with -1, then for each pair picks an unused type at random and places both
	 * cards on random empty cells. rows*cols/2 must not exceed types, or the search for an unused
	 * type never ends; an odd cell count leaves one cell at -1.
	 */
	private void shuffleBoard(int rows, int cols, int types) {
		int pairs = rows*cols/2;

		board = new int[rows][cols];
		boolean[] usedTypes = new boolean[types];

		for(int i = 0; i < cols; i++) {
			for(int j = 0; j < rows; j++) {
				board[j][i] = -1;
			}
		}

		for(int k = 0; k < pairs; k++) {
			// pick an unused card type
			int type;
			do {
				type = randomInt(types);
			} while(usedTypes[type]);

			usedTypes[type] = true;

			// scatter it as a pair
			for(int n = 0; n < 2; n++) {
				int row;
				int col;
				do {
					row = randomInt(rows);
					col = randomInt(cols);
				} while(board[row][col] != -1);

				board[row][col] = type;
			}
		}
	}

	/**
	 * Draws the cursor image one pixel up and left of the cell, or two nested rectangles when that
	 * image is missing.
	 */
	private void paintCursor(Graphics g) {
		if(uiImages[6] != null) {
			drawImageFrame(g, uiImages[6], 0, layoutMetrics[9][0], layoutMetrics[9][1], boardX+cursorCol*cellWidth-1, boardY+cursorRow*cellHeight-1, Graphics.TOP | Graphics.LEFT);
		} else {
			// draw frame
			g.setColor(palette[50]);
			g.drawRect(boardX+cursorCol*cellWidth, boardY+cursorRow*cellHeight, cardWidth-1, cardHeight-1);
			g.setColor(palette[53]);
			g.drawRect(boardX+cursorCol*cellWidth+1, boardY+cursorRow*cellHeight+1, cardWidth-3, cardHeight-3);
		}
	}

	/**
	 * Fills the base colour and, once the board is cleared, draws the result banner at yOffset.
	 */
	private void paintBackground(Graphics g) {
		// base color
		g.setColor(palette[44]);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if(boardCleared && uiImages[5] != null) {
			int x = (screenWidth -layoutMetrics[8][0])/2;
			drawImageFrame(g, uiImages[5], 0, layoutMetrics[8][0], layoutMetrics[8][1], x, yOffset, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Centres the large card face above the score bar with a two-pixel outline; a negative top
	 * offset is mirrored to positive.
	 */
	private void paintPreview(Graphics g) {
		int w = previewImage.getWidth();
		int h = previewImage.getHeight();

		int x = (screenWidth -w)/2;
		int y = (screenHeight -h-bottomBarHeight)/2;

		if(y < 0) {
			y *= -1;
		}

		g.drawImage(previewImage, x, y, Graphics.TOP | Graphics.LEFT);

		paintOutline(g, palette[42], x, y, w, h, 2);
	}

	/**
	 * Draws a result title: message 12 is centred vertically, messages 58 and 59 go below a line
	 * of string 87 around the middle, and any other message goes at the top.
	 */
	private void paintTitle(Graphics g, int message) {
		g.setFont(fonts[3]);
		int x = screenWidth/2;
		int y = 0;
		if(message == 12) {
			y = (screenHeight -fonts[3].getHeight())/2;
		} else if(message == 58 || message == 59) {
			int top = (screenHeight-2)/2 -fonts[3].getHeight();
			drawOutlinedString(g, getString(87), x, top, palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
			y = top +(fonts[3].getHeight()+2);
		}

		drawOutlinedString(g, getString(message), x, y, palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Shows the single-player result in three centred lines: a heading, the move count, and the
	 * time as minutes and seconds within the hour, so 754000 ms reads 12 : 34.
	 */
	private void paintStats(Graphics g) {
		int min = (int) (playTime % 3600000L/60000L);
		int sec = (int) (playTime % 3600000L % 60000L/1000L);
		int[] ar = {0, 0};

		ar = splitDigits(min);
		String text = ""+ ar[0]+ar[1];
		ar = splitDigits(sec);
		text += " : "+ ar[0]+ar[1];

		g.setFont(fonts[3]);
		int y = (screenHeight -fonts[3].getHeight()*3-4)/2;

		drawOutlinedString(g, getString(20), screenWidth/2, y, palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);

		y += fonts[3].getHeight()+2;

		drawOutlinedString(g, getString(81)+ " "+ moveCount, screenWidth/2, y, palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
		drawOutlinedString(g, getString(80)+ " "+ text, screenWidth/2, y +(fonts[3].getHeight()+2), palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws a full-screen message: a background colour, then a band through the middle at least
	 * half the screen high or five lines of fonts[6], with lines at its edges, then the menu's
	 * text. Screen 14 also draws a soft key bar with label frames 1 and 0 and centres the band
	 * above that bar; 29 is the pause message.
	 */
	private void paintScreenFrame(Graphics g, int menu) {
		int rgb1 = 0;
		int rgb2 = 0;
		int rgb3 = 0;

		int halfway = screenHeight/2;
		int baseHeight = screenHeight;

		switch(menu) {
			case 14:
				rgb1 = palette[35];
				rgb2 = palette[36];
				rgb3 = palette[37];

				baseHeight = screenHeight -(layoutMetrics[12][1]+4);
				break;

			case 15:
				rgb1 = palette[28];
				rgb2 = palette[29];
				rgb3 = palette[30];
				break;

			case 29:
				rgb1 = palette[39];
				rgb2 = palette[40];
				rgb3 = palette[41];
				break;

			default:
				break;
		}

		g.setColor(rgb1);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(rgb2);

		if(fonts[6].getHeight()*5 > halfway) {
			halfway = fonts[6].getHeight()*5;
		}

		g.fillRect(0, (baseHeight -halfway)/2, screenWidth, halfway);

		g.setColor(rgb3);
		g.fillRect(0, (baseHeight -halfway)/2, screenWidth, 1);
		g.fillRect(0, (baseHeight +halfway)/2, screenWidth, 1);

		switch(menu) {
			case 14:
				drawTextBox(g, getString(68), fonts[7], screenWidth/2, baseHeight/2-fonts[7].getHeight(), Graphics.BOTTOM | Graphics.HCENTER, palette[34], 7, 0, screenWidth-14, baseHeight, true, 0, 1);
				drawTextBox(g, getString(2), fonts[7], screenWidth/2, baseHeight/2+fonts[7].getHeight()*2, Graphics.BOTTOM | Graphics.HCENTER, palette[34], 7, 0, screenWidth-14, baseHeight, true, 0, 1);

				// draw softkey bar
				g.setColor(palette[4]);
				g.fillRect(0, screenHeight -(layoutMetrics[12][1]+4), screenWidth, layoutMetrics[12][1]+4);
				if(uiImages[9] != null) {
					Image commandLabels = uiImages[9];

					// left key
					drawImageFrame(g, commandLabels, 1, layoutMetrics[12][0], layoutMetrics[12][1], 3, screenHeight -(layoutMetrics[12][1]+4)+(layoutMetrics[12][1]+4)/2-layoutMetrics[12][1]/2, Graphics.TOP | Graphics.LEFT);
					// right key
					drawImageFrame(g, commandLabels, 0, layoutMetrics[12][0], layoutMetrics[12][1], screenWidth -layoutMetrics[12][0]-3, screenHeight -(layoutMetrics[12][1]+4)+(layoutMetrics[12][1]+4)/2-layoutMetrics[12][1]/2, Graphics.TOP | Graphics.LEFT);
				}
				break;

			case 15: {
				int x = screenWidth/2;

				drawTextBox(g, getString(60), fonts[6], x, screenHeight/2+fonts[6].getHeight()/2, Graphics.BOTTOM | Graphics.HCENTER, palette[27], 7, 0, screenWidth-14, screenHeight, true, 0, 1);
			} break;

			case 29:
				drawTextBox(g, getString(57), fonts[8], screenWidth/2, screenHeight/2-fonts[8].getHeight(), Graphics.BOTTOM | Graphics.HCENTER, palette[38], 7, 0, screenWidth-14, screenHeight, true, 0, 1);
				drawTextBox(g, getString(66), fonts[8], screenWidth/2, screenHeight/2+fonts[8].getHeight()*2, Graphics.BOTTOM | Graphics.HCENTER, palette[38], 7, 0, screenWidth-14, screenHeight, true, 0, 1);
				break;

			default:
				break;
		}
	}

	/**
	 * Tens and units of a number below 100, so 47 gives {4, 7}; callers cap scores at 99 first.
	 */
	private int[] splitDigits(int num) {
		int[] a = new int[2];

		a[0] = num/10;
		a[1] = num%10;

		return a;
	}

	/**
	 * Draws one player's score box in the bottom bar: indicator, base frame, label and two digits,
	 * plus the menu key icon until the game ends. In single-player mode, type 1 also draws the
	 * clock and the box shows the move count. The spare width is split into quarters: the first
	 * box sits at one quarter, the second at three quarters plus one box width and the remainder.
	 */
	private void paintPlayerScore(Graphics g, int type) {
		int x2;
		int space;

		if(twoPlayer) {
			x2 = (screenWidth -(layoutMetrics[5][0]+1+layoutMetrics[6][0]+2+layoutMetrics[4][0]*2+1)*2 -layoutMetrics[3][0]-2)/4;
			space = (screenWidth -(layoutMetrics[5][0]+1+layoutMetrics[6][0]+2+layoutMetrics[4][0]*2+1)*2 -layoutMetrics[3][0]-2)%4;
		} else {
			x2 = (screenWidth -(layoutMetrics[5][0]+1+layoutMetrics[6][0]+2+layoutMetrics[4][0]*2+1) -(layoutMetrics[10][0]*5) -layoutMetrics[17][0]-1 -layoutMetrics[3][0]-2)/4;
			space = (screenWidth -(layoutMetrics[5][0]+1+layoutMetrics[6][0]+2+layoutMetrics[4][0]*2+1) -(layoutMetrics[10][0]*5) -layoutMetrics[17][0]-1 -layoutMetrics[3][0]-2)%4;
		}
		int y = screenHeight -bottomBarHeight;

		int j = screenHeight -layoutMetrics[4][1]-2;

		int[] digits = {0, 0};

		if(type == 1) {
			int count;
			if(twoPlayer) {
				count = scoreA;
			} else {
				paintTime(g, x2*3+layoutMetrics[5][0]+1+layoutMetrics[6][0]+layoutMetrics[4][0]*2+2+1+space);
				count = moveCount;
			}
			if(count > 99) {
				count = 99;
			}
			digits = splitDigits(count);

			// Indicator frames 0 and 1 show players one and two lit, and frames 2 and 3 show them
			// dimmed; the player to move is lit and blinks after gaining the turn.
			if(stage != 212) {
				// indicate which player is to play
				if(turn == 1) {
					if(flipped) {
						if(blinkTimer > 0) {
							drawImageFrame(g, uiImages[2], 0, layoutMetrics[5][0], layoutMetrics[5][1], x2, y, Graphics.TOP | Graphics.LEFT);
						} else {
							drawImageFrame(g, uiImages[2], 2, layoutMetrics[5][0], layoutMetrics[5][1], x2, y, Graphics.TOP | Graphics.LEFT);
						}
					} else {
						drawImageFrame(g, uiImages[2], 0, layoutMetrics[5][0], layoutMetrics[5][1], x2, y, Graphics.TOP | Graphics.LEFT);
					}
				} else if(turn == 2) {
					drawImageFrame(g, uiImages[2], 2, layoutMetrics[5][0], layoutMetrics[5][1], x2, y, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				drawImageFrame(g, uiImages[2], 0, layoutMetrics[5][0], layoutMetrics[5][1], x2, y, Graphics.TOP | Graphics.LEFT);
			}
		} else if(type == 2) {
			x2 = x2*3+layoutMetrics[5][0]+1+layoutMetrics[6][0]+layoutMetrics[4][0]*2+2+1+space;

			int score = scoreB;
			if(score > 99) {
				score = 99;
			}
			digits = splitDigits(score);

			if(stage != 212) {
				if(turn == 1) {
					drawImageFrame(g, uiImages[2], 3, layoutMetrics[5][0], layoutMetrics[5][1], x2, y, Graphics.TOP | Graphics.LEFT);
				} else if(turn == 2) {
					if(flipped) {
						if(blinkTimer > 0) {
							drawImageFrame(g, uiImages[2], 1, layoutMetrics[5][0], layoutMetrics[5][1], x2, y, Graphics.TOP | Graphics.LEFT);
						} else {
							drawImageFrame(g, uiImages[2], 3, layoutMetrics[5][0], layoutMetrics[5][1], x2, y, Graphics.TOP | Graphics.LEFT);
						}
					} else {
						drawImageFrame(g, uiImages[2], 1, layoutMetrics[5][0], layoutMetrics[5][1], x2, y, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				drawImageFrame(g, uiImages[2], 1, layoutMetrics[5][0], layoutMetrics[5][1], x2, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		// base frame
		if(twoPlayer) {
			drawImageFrame(g, uiImages[3], 0, layoutMetrics[6][0], layoutMetrics[6][1], x2+layoutMetrics[5][0]+1, y, Graphics.TOP | Graphics.LEFT);
		} else {
			drawImageFrame(g, uiImages[13], 0, layoutMetrics[16][0], layoutMetrics[16][1], x2+layoutMetrics[5][0]+1, y, Graphics.TOP | Graphics.LEFT);
		}

		// label
		drawImageFrame(g, uiImages[4], 0, layoutMetrics[7][0], layoutMetrics[7][1], x2+layoutMetrics[5][0]+1, y+layoutMetrics[6][1]+1, Graphics.TOP | Graphics.LEFT);

		// digits
		drawImageFrame(g, uiImages[1], digits[0], layoutMetrics[4][0], layoutMetrics[4][1], x2+layoutMetrics[5][0]+layoutMetrics[6][0]+2, j, Graphics.TOP | Graphics.LEFT);
		drawImageFrame(g, uiImages[1], digits[1], layoutMetrics[4][0], layoutMetrics[4][1], x2+layoutMetrics[5][0]+layoutMetrics[6][0]+2+layoutMetrics[4][0]+1, j, Graphics.TOP | Graphics.LEFT);

		// menu key icon
		if(stage != 205) {
			drawImageFrame(g, uiImages[0], 0, layoutMetrics[3][0], layoutMetrics[3][1], screenWidth -layoutMetrics[3][0]-2, screenHeight -layoutMetrics[3][1]-2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws both score boxes at game end, blinking the leader's indicator, and a growing card
	 * stack above each box; growth stops once scrollCount passes the combined stack height.
	 */
	private void paintScores(Graphics g) {
		int x2 = (screenWidth -(layoutMetrics[5][0]+1+layoutMetrics[6][0]+2+layoutMetrics[4][0]*2+1)*2)/4;
		int space = (screenWidth -(layoutMetrics[5][0]+1+layoutMetrics[6][0]+2+layoutMetrics[4][0]*2+1)*2)%4;

		int y = screenHeight -bottomBarHeight;

		int j = screenHeight -layoutMetrics[4][1]-2;

		int[] digits = {0, 0};
		int score = scoreA;
		if(score > 99) {
			score = 99;
		}
		digits = splitDigits(score);

		// indicate which player has the most points
		if(scoreA > scoreB) {
			if(blinkTimer > 0) {
				drawImageFrame(g, uiImages[2], 0, layoutMetrics[5][0], layoutMetrics[5][1], x2, y, Graphics.TOP | Graphics.LEFT);
			} else {
				drawImageFrame(g, uiImages[2], 2, layoutMetrics[5][0], layoutMetrics[5][1], x2, y, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			drawImageFrame(g, uiImages[2], 0, layoutMetrics[5][0], layoutMetrics[5][1], x2, y, Graphics.TOP | Graphics.LEFT);
		}

		// base frame
		drawImageFrame(g, uiImages[3], 0, layoutMetrics[6][0], layoutMetrics[6][1], x2+layoutMetrics[5][0]+1, y, Graphics.TOP | Graphics.LEFT);

		// label
		drawImageFrame(g, uiImages[4], 0, layoutMetrics[7][0], layoutMetrics[7][1], x2+layoutMetrics[5][0]+1, y+layoutMetrics[6][1]+1, Graphics.TOP | Graphics.LEFT);

		// digits
		drawImageFrame(g, uiImages[1], digits[0], layoutMetrics[4][0], layoutMetrics[4][1], x2+layoutMetrics[5][0]+layoutMetrics[6][0]+2, j, Graphics.TOP | Graphics.LEFT);
		drawImageFrame(g, uiImages[1], digits[1], layoutMetrics[4][0], layoutMetrics[4][1], x2+layoutMetrics[5][0]+layoutMetrics[6][0]+2+layoutMetrics[4][0]+1, j, Graphics.TOP | Graphics.LEFT);

		int sc = computeScoreBar(1);
		drawCardStack(g, sc, x2+xOffset, scrollLimit);

		int x3 = x2*3+layoutMetrics[5][0]+1+layoutMetrics[6][0]+layoutMetrics[4][0]*2+2+1+space;

		score = scoreB;
		if(score > 99) {
			score = 99;
		}
		digits = splitDigits(score);

		if(scoreB > scoreA) {
			if(blinkTimer > 0) {
				drawImageFrame(g, uiImages[2], 1, layoutMetrics[5][0], layoutMetrics[5][1], x3, y, Graphics.TOP | Graphics.LEFT);
			} else {
				drawImageFrame(g, uiImages[2], 3, layoutMetrics[5][0], layoutMetrics[5][1], x3, y, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			drawImageFrame(g, uiImages[2], 1, layoutMetrics[5][0], layoutMetrics[5][1], x3, y, Graphics.TOP | Graphics.LEFT);
		}

		// base frame
		drawImageFrame(g, uiImages[3], 0, layoutMetrics[6][0], layoutMetrics[6][1], x3+layoutMetrics[5][0]+1, y, Graphics.TOP | Graphics.LEFT);
		// label
		drawImageFrame(g, uiImages[4], 0, layoutMetrics[7][0], layoutMetrics[7][1], x3+layoutMetrics[5][0]+1, y+layoutMetrics[6][1]+1, Graphics.TOP | Graphics.LEFT);
		// digits
		drawImageFrame(g, uiImages[1], digits[0], layoutMetrics[4][0], layoutMetrics[4][1], x3+layoutMetrics[5][0]+layoutMetrics[6][0]+2, j, Graphics.TOP | Graphics.LEFT);
		drawImageFrame(g, uiImages[1], digits[1], layoutMetrics[4][0], layoutMetrics[4][1], x3+layoutMetrics[5][0]+layoutMetrics[6][0]+2+layoutMetrics[4][0]+1, j, Graphics.TOP | Graphics.LEFT);

		int sc2 = computeScoreBar(2);
		drawCardStack(g, sc2, x3+xOffset, scrollLimit);

		// stop growing once both stacks are complete
		if(scrollCount > sc2+sc) {
			scrolling = false;
		}
	}

	/**
	 * Draws height cards using frame 4 of the card strip, each 2 pixels above the last; while
	 * scrolling, at most scrollCount cards appear.
	 */
	private void drawCardStack(Graphics g, int height, int x1, int y1) {
		int bar;

		if(scrolling) {
			bar = scrollCount;
			if(bar > height) {
				bar = height;
			}
		} else {
			bar = height;
		}

		for(int i = 0; i < bar; i++) {
			drawImageFrame(g, cellImage, 4, cardWidth, cardHeight, x1, y1-2*i, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the clock as MM:SS from digit strip frames, frame 10 being the separator. A running
	 * clock shows playTime plus the current stretch, and past 59:59 it is pinned there and
	 * stopped.
	 */
	private void paintTime(Graphics g, int x) {
		long elapsed;
		if(timerRunning) {
			elapsed = playTime+elapsedTime;
			// clock stops at 59:59
			if(elapsed > 3599000L) {
				playTime = 3599000L;
				timerRunning = false;

				elapsedTime = 0L;
			}
		} else {
			elapsed = playTime;
		}

		int minutes = (int) (elapsed % 3600000L/60000L);
		int seconds = (int) (elapsed % 3600000L % 60000L/1000L);

		drawImageFrame(g, uiImages[14], 0, layoutMetrics[17][0], layoutMetrics[17][1], x, screenHeight -4-layoutMetrics[17][1], Graphics.TOP | Graphics.LEFT);

		int[] digits = {0, 0};

		int c = screenHeight -layoutMetrics[10][1]-2;

		int p = x+layoutMetrics[17][0]+1;

		digits = splitDigits(minutes);

		drawImageFrame(g, uiImages[7], digits[0], layoutMetrics[10][0], layoutMetrics[10][1], p, c, Graphics.TOP | Graphics.LEFT);

		p += layoutMetrics[10][0];

		drawImageFrame(g, uiImages[7], digits[1], layoutMetrics[10][0], layoutMetrics[10][1], p, c, Graphics.TOP | Graphics.LEFT);

		p += layoutMetrics[10][0];

		// separator
		drawImageFrame(g, uiImages[7], 10, layoutMetrics[10][0], layoutMetrics[10][1], p, c, Graphics.TOP | Graphics.LEFT);

		digits = splitDigits(seconds);

		p += layoutMetrics[10][0];

		drawImageFrame(g, uiImages[7], digits[0], layoutMetrics[10][0], layoutMetrics[10][1], p, c, Graphics.TOP | Graphics.LEFT);

		p += layoutMetrics[10][0];

		drawImageFrame(g, uiImages[7], digits[1], layoutMetrics[10][0], layoutMetrics[10][1], p, c, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws t nested rectangles just outside the given area, each one pixel further out.
	 */
	private void paintOutline(Graphics g, int color, int x, int y, int width, int height, int t) {
		g.setColor(color);
		for(int i = 0; i < t; i++) {
			g.drawRect(x-i-1, y-i-1, width+1+i*2, height+1+i*2);
		}
	}

	/**
	 * Draws the board screen: the pause message when paused, otherwise the background, cards,
	 * score bar, cursor and scores, the large preview of a card that has just turned, and the
	 * end-of-game results for one or two players.
	 */
	private void paintGameBoard(Graphics g) {
		if(paused) {
			paintScreenFrame(g, 29);
			return;
		}

		paintBackground(g);

		if(!boardCleared) {
			for(int j = 0; j < rows; j++) {
				for(int i = 0; i < cols; i++) {
					// A face-down card shows the card back.
					if(board[j][i] < maxCount && board[j][i] > -1) {
						// face-down card
						drawImageFrame(g, cellImage, 0, cardWidth, cardHeight, boardX+cellWidth*i, boardY+cellHeight*j, Graphics.TOP | Graphics.LEFT);
					} else if(board[j][i] >= maxCount || animState == -1) {
						// The turning card is drawn at the cursor because every pick is made
						// there.
						if(cursorRow == j && cursorCol == i && animState == 1) {
							// card being turned over
							drawImageFrame(g, cellImage, animFrame, cardWidth, cardHeight, boardX+cursorCol*cellWidth, boardY+cursorRow*cellHeight, Graphics.TOP | Graphics.LEFT);
						} else if(animState == -1) {
							// pair being turned back
							drawImageFrame(g, cellImage, animFrame, cardWidth, cardHeight, boardX+cursorCol*cellWidth, boardY+cursorRow*cellHeight, Graphics.TOP | Graphics.LEFT);
							drawImageFrame(g, cellImage, animFrame, cardWidth, cardHeight, boardX+firstCol*cellWidth, boardY+firstRow*cellHeight, Graphics.TOP | Graphics.LEFT);
						} else {
							// face-up card, loaded on demand
							int q = board[j][i] -maxCount;

							try {
								// Face images are loaded from the jar on every draw and the slot
								// is cleared afterwards, so only one small face is held at a time.
								minifiedCardImages[q] = Image.createImage("/s_card_"+ (q < 10 ? "0" : "") + q +".png");
							} catch(Exception e) {}

							g.drawImage(minifiedCardImages[q], boardX+cellWidth*i+1, boardY+cellHeight*j+1, Graphics.TOP | Graphics.LEFT);
							minifiedCardImages[q] = null;

							paintOutline(g, palette[43], boardX+cellWidth*i+1, boardY+cellHeight*j+1, cardWidth-2, cardHeight-2, 1);
						}
					}
				}
			}
		}

		// draw background for bottom player score bar
		g.setColor(palette[47]);
		// Score bar strip along the bottom, with its top line and a band near the lower edge.
		g.fillRect(0, screenHeight -(layoutMetrics[5][1]-3-2), screenWidth, layoutMetrics[5][1]-3-2);
		g.setColor(palette[49]);
		g.drawLine(0, screenHeight -(layoutMetrics[5][1]-3-2), screenWidth, screenHeight -(layoutMetrics[5][1]-3-2));
		g.setColor(palette[48]);
		g.fillRect(0, screenHeight -5, screenWidth, 3);

		if(!boardCleared) {
			paintCursor(g);

			// draw player score board
			if(twoPlayer) {
				paintPlayerScore(g, 1);
				paintPlayerScore(g, 2);
			} else {
				paintPlayerScore(g, 1);
			}
		}

		// The large preview appears once the card has finished turning and tick has run down.
		if(cardsRevealed && tick < 1) {
			paintPreview(g);
		}

		// Two-player end: the decider intro shows both boxes and string 16, while a decided game
		// shows the growing stacks and the result title.
		if(boardCleared && twoPlayer) {
			if(stage == 212) {
				paintPlayerScore(g, 1);
				paintPlayerScore(g, 2);

				g.setFont(fonts[3]);
				drawOutlinedString(g, getString(16), screenWidth/2, (screenHeight -fonts[3].getHeight())/2, palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
			} else {
				paintScores(g);
				paintTitle(g, messageId);
			}
		}

		if(boardCleared && !twoPlayer) {
			paintPlayerScore(g, 1);
			paintStats(g);
		}
	}

	/**
	 * Reads one byte from /m as the number of card types, which is also used as maxCount, the
	 * face-up offset.
	 */
	private void loadCardCount() {
		InputStream in = null;

		try {
			in = getClass().getResourceAsStream("/m");

			typeCount = (short) in.read();

			maxCount = typeCount;
		} catch(Exception e) {}

		if(in != null) {
			try { in.close(); } catch(Exception e) {}
		}
	}

	/**
	 * Draws the text in the outline colour at all eight one-pixel offsets, then in the main colour
	 * on top.
	 */
	public void drawOutlinedString(Graphics g, String text, int x, int y, int outline, int color, int anchor) {
		g.setColor(outline);

		g.drawString(text, x-1, y-1, anchor);
		g.drawString(text, x, y-1, anchor);
		g.drawString(text, x+1, y-1, anchor);
		g.drawString(text, x+1, y, anchor);
		g.drawString(text, x+1, y+1, anchor);
		g.drawString(text, x, y+1, anchor);
		g.drawString(text, x-1, y+1, anchor);
		g.drawString(text, x-1, y, anchor);

		g.setColor(color);

		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws one frame of a horizontal strip by clipping to a single fw by fh cell at x,y and
	 * shifting the whole image left by frame*fw; frame 2 with fw 16 draws the image at x-32. The
	 * clip is reset to the full screen afterwards, and a null image draws nothing.
	 */
	void drawImageFrame(Graphics g, Image s, int frame, int fw, int fh, int x, int y, int anchor) {
		if(s != null) {
			if(s.getWidth()/fw < 1) {
			}
			if(s.getHeight()/fh < 1) {
			}

			g.setClip(x, y, fw, fh);

			g.drawImage(s, x-frame*fw, y, anchor);

			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Restores a saved game from slot 3 or 4. readState must run first because readBoard sizes the
	 * board from the rows and cols it reads; errors keep whatever was read so far, and the result
	 * is always 0.
	 */
	private int loadSlot(int slot) {
		byte[] s = readSlot(slot);

		if(s != null) {
			try {
				ByteArrayInputStream byt = new ByteArrayInputStream(s);
				DataInputStream dat = new DataInputStream(byt);

				if(slot == 3) {
					readState(dat);
					readBoard(dat);
				} else if(slot == 4) {
					readState(dat);
					readBoard(dat);
				}
			} catch(Exception e) {}
		}

		return 0;
	}

	/**
	 * Serialises the state and then the board, stores the bytes with writeSlot and returns its
	 * status, or -1 on error.
	 */
	public int saveSlot(int slot) {
		ByteArrayOutputStream b = null;
		DataOutputStream d = null;

		try {
			b = new ByteArrayOutputStream();
			d = new DataOutputStream(b);

			if(slot == 3) {
				writeState(d);
				writeBoard(d);
			} else if(slot == 4) {
				writeState(d);
				writeBoard(d);
			}

			return writeSlot(slot, b.toByteArray());
		} catch(Exception e) {
		} finally {
			try { b.close(); d.close(); } catch(Exception e) {}
		}

		return -1;
	}

	/**
	 * Writes 20 ints in a fixed order that readState mirrors; cardsRevealed is stored as 1 or -1,
	 * and playTime is cut to an int of milliseconds.
	 */
	public void writeState(DataOutputStream d) throws Exception {
		d.writeInt(turn);
		d.writeInt(stage);
		d.writeInt(rows);
		d.writeInt(cols);
		d.writeInt(firstRow);
		d.writeInt(firstCol);
		d.writeInt(secondRow);
		d.writeInt(secondCol);
		d.writeInt(cursorRow);
		d.writeInt(cursorCol);
		d.writeInt(moveCount);
		d.writeInt(moveCountTwo);
		d.writeInt(scoreA);
		d.writeInt(scoreB);
		d.writeInt(animState);
		d.writeInt(matchResult);
		d.writeInt(cellIndex);
		d.writeInt(gridIndex);

		if(cardsRevealed) {
			d.writeInt(1);
		} else {
			d.writeInt(-1);
		}

		d.writeInt((int) playTime);
	}

	/**
	 * Reads the fields in writeState's order, with the saved stage going to savedStage; a short
	 * record stops reading and leaves the remaining fields unchanged.
	 */
	public void readState(DataInputStream d) throws Exception {
		try {
			// player to move
			turn = d.readInt();
			// saved stage
			savedStage = d.readInt();
			// board sizing
			rows = d.readInt();
			cols = d.readInt();
			// selected cards
			firstRow = d.readInt();
			firstCol = d.readInt();
			secondRow = d.readInt();
			secondCol = d.readInt();
			// cursor settings
			cursorRow = d.readInt();
			cursorCol = d.readInt();
			// game stats
			moveCount = d.readInt();
			moveCountTwo = d.readInt();
			scoreA = d.readInt();
			scoreB = d.readInt();
			animState = (byte) d.readInt();
			matchResult = d.readInt();
			cellIndex = d.readInt();
			gridIndex = d.readInt();
			if(d.readInt() == 1) {
				cardsRevealed = true;
			} else {
				cardsRevealed = false;
			}
			playTime = d.readInt();
		} catch(Exception e) {}
	}

	/**
	 * Writes the cells row by row, rows*cols ints in all.
	 */
	public void writeBoard(DataOutputStream d) throws Exception {
		for(int j = 0; j < rows; j++) {
			for(int i = 0; i < cols; i++) {
				d.writeInt(board[j][i]);
			}
		}
	}

	/**
	 * Rebuilds the board as rows by cols from the ints written by writeBoard and sets gridSize to
	 * match.
	 */
	public void readBoard(DataInputStream d) throws Exception {
		try {
			// reload game board
			board = new int[rows][cols];
			for(int j = 0; j < rows; j++) {
				for(int i = 0; i < cols; i++) {
					board[j][i] = d.readInt();
				}
			}

			gridSize = (short) (rows*cols);
		} catch(Exception e) {}
	}

	/**
	 * Loads the best records from slot 2: three 8-byte times, three 4-byte move counts and three
	 * day, month and year triples of 4 bytes each, all little-endian, 72 bytes in all. Missing or
	 * short data leaves zeros in the fresh arrays.
	 */
	private void loadStats() {
		times = new long[3];
		moves = new int[3];
		dates = new int[3][3];

		byte[] s = readSlot(2);

		try {
			if(recordStatus == 0) {
				int ix = 0;
				for(int i = 0; i < times.length; i++) {
					times[i] = ((s[ix +7] &0xFF) << 56) | ((s[ix +6] &0xFF) << 48) | ((s[ix +5] &0xFF) << 40) |
						((s[ix +4] &0xFF) << 32) | ((s[ix +3] &0xFF) << 24) | ((s[ix +2] &0xFF) << 16) | ((s[ix +1] &0xFF) << 8) | (s[ix +0] &0xFF);

					ix += 8;
				}

				for(int i = 0; i < moves.length; i++) {
					moves[i] = ((s[ix +3] &0xFF) << 24) | ((s[ix +2] &0xFF) << 16) | ((s[ix +1] &0xFF) << 8) | (s[ix +0] &0xFF);

					ix += 4;
				}

				for(int i = 0; i < dates.length; i++) {
					dates[i][0] = ((s[ix +3] &0xFF) << 24) | ((s[ix +2] &0xFF) << 16) | ((s[ix +1] &0xFF) << 8) | (s[ix +0] &0xFF);

					ix += 4;
					dates[i][1] = ((s[ix +3] &0xFF) << 24) | ((s[ix +2] &0xFF) << 16) | ((s[ix +1] &0xFF) << 8) | (s[ix +0] &0xFF);

					ix += 4;
					dates[i][2] = ((s[ix +3] &0xFF) << 24) | ((s[ix +2] &0xFF) << 16) | ((s[ix +1] &0xFF) << 8) | (s[ix +0] &0xFF);

					ix += 4;
				}
			}
		} catch(Exception e) {}
	}

	/**
	 * Packs the records in the layout loadStats reads and writes them to slot 2.
	 */
	private void saveStats() {
		if(times == null || moves == null) {
			times = new long[3];
			moves = new int[3];
		}

		byte[] s = new byte[(times.length*8)+(moves.length*4)+(dates.length*4*3)];

		int ix = 0;
		for(int i = 0; i < times.length; i++) {
			s[ix] = (byte) ((times[i] >>> 0) &0xFF);
			s[ix +1] = (byte) ((times[i] >>> 8) &0xFF);
			s[ix +2] = (byte) ((times[i] >>> 16) &0xFF);
			s[ix +3] = (byte) ((times[i] >>> 24) &0xFF);
			s[ix +4] = (byte) ((times[i] >>> 32) &0xFF);
			s[ix +5] = (byte) ((times[i] >>> 40) &0xFF);
			s[ix +6] = (byte) ((times[i] >>> 48) &0xFF);
			s[ix +7] = (byte) ((times[i] >>> 56) &0xFF);

			ix += 8;
		}
		for(int i = 0; i < moves.length; i++) {
			s[ix] = (byte) ((moves[i] >>> 0) &0xFF);
			s[ix +1] = (byte) ((moves[i] >>> 8) &0xFF);
			s[ix +2] = (byte) ((moves[i] >>> 16) &0xFF);
			s[ix +3] = (byte) ((moves[i] >>> 24) &0xFF);

			ix += 4;
		}
		for(int i = 0; i < dates.length; i++) {
			s[ix] = (byte) ((dates[i][0] >>> 0) &0xFF);
			s[ix +1] = (byte) ((dates[i][0] >>> 8) &0xFF);
			s[ix +2] = (byte) ((dates[i][0] >>> 16) &0xFF);
			s[ix +3] = (byte) ((dates[i][0] >>> 24) &0xFF);

			ix += 4;

			s[ix] = (byte) ((dates[i][1] >>> 0) &0xFF);
			s[ix +1] = (byte) ((dates[i][1] >>> 8) &0xFF);
			s[ix +2] = (byte) ((dates[i][1] >>> 16) &0xFF);
			s[ix +3] = (byte) ((dates[i][1] >>> 24) &0xFF);

			ix += 4;

			s[ix] = (byte) ((dates[i][2] >>> 0) &0xFF);
			s[ix +1] = (byte) ((dates[i][2] >>> 8) &0xFF);
			s[ix +2] = (byte) ((dates[i][2] >>> 16) &0xFF);
			s[ix +3] = (byte) ((dates[i][2] >>> 24) &0xFF);

			ix += 4;
		}

		writeSlot(2, s);
	}

	/**
	 * Reads /c: a count byte, then three bytes per colour, with byte 2 as the high byte, so bytes
	 * 11 22 33 (hex) become 0x332211.
	 */
	private void loadPalette() {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream("/c");
			palette = new int[in.read()];

			byte[] b = new byte[3];
			DataInputStream dat = new DataInputStream(in);
			for(int i = -1; ++i < palette.length;) {
				dat.readFully(b);

				palette[i] = (b[2]&0xFF)<<16 |
					(b[1]&0xFF)<<8 |
					(b[0]&0xFF);
			}
		} catch(Exception e) {}

		if(in != null) {
			try { in.close(); } catch(Exception e) {}
		}
	}

	/**
	 * Reads /f: a count byte, then face, style and size bytes for each font, passed to
	 * Font.getFont.
	 */
	private void loadFonts() {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream("/f");
			fonts = new Font[in.read()];

			for(int i = -1; ++i < fonts.length;) {
				fonts[i] = Font.getFont(in.read(), in.read(), in.read());
			}
		} catch(Exception e) {}

		if(in != null) {
			try { in.close(); } catch(Exception e) {}
		}
	}

	/**
	 * Loads the card count, colours and fonts, seeds random, and reads the locale header and
	 * language table, exiting on failure; then reads the settings. A failed settings read installs
	 * defaults (the first three settings 1, the rest 0) and writes them back.
	 */
	public MemEngine() {
		times = null;
		moves = null;
		dates = null;

		cardsRevealed = false;
		twoPlayer = false;

		uiLoaded = false;

		savedStage = 200;

		flipped = false;

		screen = -1;
		stage = 200;

		// load game data parameters
		loadCardCount();
		loadPalette();
		loadFonts();

		random.setSeed(System.currentTimeMillis());

		// The header must be read before loadLanguage, which needs languageMode and defaultLocale.
		exitIfError(loadLocaleHeader());

		// load phone locale to automatically use in resolving language strings
		String locale = System.getProperty("microedition.locale");
		if(locale != null) {
			// The locale is upper-cased before it is matched against file names and localeMap
			// keys.
			locale = locale.toUpperCase();
		}

		exitIfError(loadLanguage(locale));

		menuStack = new Vector();

		registry = new Vector();

		clearState();

		if(loadSettings() != 0) {
			// initialize settings
			settings = new byte[8];
			settingChoices = new byte[8][];

			settings[0] = 1;
			settings[1] = 1;
			settings[2] = 1;
			settings[3] = 0;
			settings[4] = 0;
			settings[5] = 0;
			settings[6] = 0;
			settings[7] = 0;

			saveSettings();
		}
	}

	/**
	 * Returns the index of s in list, appending s first when it is absent, so equal strings share
	 * one index.
	 */
	private int indexOfString(String s, Vector list) {
		int i = 0;

		if(list == null) {
			list = new Vector();
		}

		do {
			i = list.indexOf(s, i);
			if(i == -1) {
				list.addElement(s);

				i = list.size()-1;

				break;
			} else {
				if(((String) list.elementAt(i)).length() == s.length()) {
					break;
				}
			}
		} while(true);

		return i;
	}

	/**
	 * Finishes a screen switch. It builds the scripted lists, or prepares the load thread for a
	 * deferred switch, then runs screen-specific setup that adds dynamic rows. Finally it restores
	 * the saved selection and scroll and marks the screen ready to paint.
	 */
	private void enterScreen() {
		textBoxResetLevel = 0;

		Thread th = null;

		if(loading) {
			th = new GameLoopThread(this);

			// The load thread is created here but started only after the rest of the setup, and
			// screen 15 is shown meanwhile.
			screen = 15;
		} else if(screen != 13) {
			buildScreen(screen);
		}

		switch(screen) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				boolean fault = false;

				try {
					// Splash images are named 65000 plus the screen id; a missing image moves on
					// at once.
					splashImage = Image.createImage("/"+ (65000 +screen) +".png");
				} catch(Exception e) { fault = true; }

				if(fault) {
					if(screen == 5) {
						changeScreen(6, true);
					} else {
						setScreen(screen +1);
					}
				} else {
					splashStart = System.currentTimeMillis();
				}

				// Sound 0 plays with the last splash screen when sound is on.
				if(screen == 5 && settings[2] != 0) {
					sound.playSound(0);
				}
			} break;

			case 6:
				splashImage = null;
				if(menuStack != null) {
					menuStack.removeAllElements();
				}
				break;

			case 7:
				loadStats();

				// One record entry per board size option, with commands 30 to 32; gridOptions must
				// already be set.
				if(gridOptions.length >= 1) {
					itemTexts.addElement(new Integer(indexOfString(getString(13), strings)));
					itemValues.addElement(new Integer(30));
					itemCount++;
				}
				if(gridOptions.length >= 2) {
					itemTexts.addElement(new Integer(indexOfString(getString(47), strings)));
					itemValues.addElement(new Integer(31));
					itemCount++;
				}
				if(gridOptions.length >= 3) {
					itemTexts.addElement(new Integer(indexOfString(getString(11), strings)));
					itemValues.addElement(new Integer(32));
					itemCount++;
				}
				break;

			case 8:
				// keep a copy of the settings for cancelling
				if(settingsBackup == null) {
					settingsBackup = new byte[8];
				}

				// The backup lets command 13 discard the edits made on the settings screen.
				System.arraycopy(settings, 0, settingsBackup, 0, settings.length);
				break;

			case 10: {
				char[] ca = "18-05-2006".toCharArray();

				// build up about screen
				String[] wrap = wrapText("(c) 20"+ ca[8] + ca[9] +", \n"+ getString(83), fonts[5], screenWidth -6 -(layoutMetrics[15][0] /2 +2 -3)-2-3-3, 0);
				for(int i = 0; i < wrap.length; i++) {
					addWrappedLine(wrap[i], -1, 0);
				}

				addWrappedLine(getString(1), -1, 0);
				addWrappedLine("v."+ getAppProperty("MIDlet-Version"), -1, 0);

				String[] wrap2 = wrapText(getString(9), fonts[5], screenWidth -6 -(layoutMetrics[15][0] /2 +2 -3), 0);
				for(int i = 0; i < wrap2.length; i++) {
					addWrappedLine(wrap2[i], -1, 0);
				}
			} break;

			case 18:
				addWrappedLine(getString(26), -1, 0);
				break;

			case 19:
				addWrappedLine(getString(18), -1, 0);
				break;

			case 20:
				addWrappedLine(getString(31)+ ", "+ getString(34)+ ": "+ getString(74)+ "\n"+
					"\n"+ getString(29)+ ", "+ getString(36)+ ": "+ getString(72)+ "\n"+
					"\n"+ getString(30)+ ", "+ getString(38)+ ": "+ getString(73)+ "\n"+
					"\n"+ getString(28)+ ", "+ getString(40)+ ": "+ getString(71)+ "\n"+
					"\n"+ getString(27)+ ", "+ getString(37)+ ": "+ getString(70)+ "\n"+
					"\n"+ getString(32)+ ": "+ getString(57)+ "\n"+
					"\n"+ getString(45)+ ": "+ getString(6), -1, 0);
				break;

			case 24:
				// A continue entry, command 5, appears only when a single-player save exists.
				if(recordExists(3)) {
					itemTexts.addElement(new Integer(indexOfString(getString(7), strings)));
					itemValues.addElement(new Integer(5));
					itemCount++;
				}
				break;

			case 25:
				if(recordExists(4)) {
					itemTexts.addElement(new Integer(indexOfString(getString(7), strings)));
					itemValues.addElement(new Integer(5));
					itemCount++;
				}
				break;

			case 28:
				// add board size entries
				for(int i = 0; i < gridOptions.length; i++) {
					if(i == 0) {
						itemTexts.addElement(new Integer(indexOfString(getString(13), strings)));
						itemValues.addElement(new Integer(2));
						itemCount++;
					}
					if(i == 1) {
						itemTexts.addElement(new Integer(indexOfString(getString(47), strings)));
						itemValues.addElement(new Integer(2));
						itemCount++;
					}
					if(i == 2) {
						itemTexts.addElement(new Integer(indexOfString(getString(11), strings)));
						itemValues.addElement(new Integer(2));
						itemCount++;
					}
				}
				break;

			case 30:
			case 31:
			case 32: {
				// record of the selected board size
				addWrappedLine(getString(81), -1, 0);
				addWrappedLine(""+ moves[selectedSlot], -1, 1);
				addWrappedLine(getString(80), -1, 0);
				// The record time is shown as mm:ss, so 125000 ms gives 125 s, shown as 02:05.
				long val = times[selectedSlot]/1000L;
				int sec = (int) (val%60L);
				int min = (int) ((val -sec)/60L);
				addWrappedLine(""+ (min < 10 ? "0" : "") + min +":"+ (sec < 10 ? "0" : "") + sec, -1, 1);
				addWrappedLine(getString(10), -1, 0);
				addWrappedLine(""+ dates[selectedSlot][0] +"."+ dates[selectedSlot][1] +"."+ dates[selectedSlot][2], -1, 1);
			} break;

			default:
				break;
		}

		if(canvas != null) {
			// restore the remembered selection of this screen
			selected = getEntrySelection(screen);
			if(itemCount <= selected) {
				selected = 0;
			}

			scrollTop = getEntryScrollTop(screen);
		}

		if(th != null) {
			th.start();
		}

		screenReady = true;
	}

	/**
	 * Releases the current screen before a switch: drops the splash image, stops sound if the
	 * settings left it off, stores the list cursor and scroll in registry, and clears the layout's
	 * lists.
	 */
	private void leaveScreen() {
		switch(screen) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				splashImage = null;
				break;

			case 8:
				// stop sound when it was switched off
				if(settings[2] == 0) {
					sound.stopAll();
				}
				break;

			default:
				break;
		}

		switch(layoutType & 0xF) {
			case 0x01:
				textLines = null;
				break;

			case 0x02:
				putEntry(screen, selected, scrollTop);

				itemValues = null;
				itemTexts = null;
				break;

			case 0x05:
				putEntry(screen, selected, scrollTop);

				itemTexts = null;
				choiceStrings = null;
				itemValues = null;
				break;

			default:
				break;
		}

		softKeyCommands = null;
	}

	/**
	 * Runs a 14-bit command code. With bit 0x400 set, the current screen is pushed and the low 10
	 * bits name the screen to open; a low value of 6 stores a cleared cursor for the current
	 * screen and returns to the pushed one. Other ids start or continue games, edit records and
	 * settings, or switch screens.
	 */
	public void handleCommand(int cmd, boolean back) {
		// open a sub-screen
		if((cmd &0x0400) != 0) {
			pushState(screen);

			setScreen(cmd &0x03FF);

			return;
		}

		// go back
		if((cmd &0x03FF) == 6) {
			putEntry(screen, 0, 0);
			layoutType &= ~0xF0;

			setScreen(popState());
			return;
		}

		switch(cmd &0x03FF) {
			// quit
			case 1:
				destroyApp(true);
				return;

			// new game with the selected board size
			case 2: {
				// The selected row of the size menu is the gridOptions index, which is also the
				// record slot of the game.
				short grid = (short) selected;

				gridSize = (short) gridOptions[grid];

				gridIndex = grid;

				// a new game, not the decider of a saved one
				stage = 200;

				// Stage 200 must be set before resetBoard, so that it sizes a normal board rather
				// than the decider.
				resetBoard();

				changeScreen(13, true);
			} break;

			// continue saved game
			case 5:
				// prepareLevel loads the save and sets savedStage, which then becomes the stage.
				prepareLevel();

				stage = savedStage;

				changeScreen(13, true);
				break;

			// record deletion
			case 7:
				moves[selectedSlot] = 0;
				times[selectedSlot] = 0L;
				dates[selectedSlot][0] = 0;
				dates[selectedSlot][1] = 0;
				dates[selectedSlot][2] = 0;

				saveStats();

				switch(selectedSlot) {
					case 0:
						setScreen(30);
						break;

					case 1:
						setScreen(31);
						break;

					case 2:
						setScreen(32);
						break;

					default:
						break;
				}
				break;

			// cancel settings, then store them
			case 13:
				// Case 13 restores the backup and then falls through to case 12, which saves the
				// settings and returns to the main menu.
				System.arraycopy(settingsBackup, 0, settings, 0, settings.length);
			case 12:
				writeSlot(1, settings);
				setScreen(6);
				break;

			case 19:
				setScreen(8);
				break;

			case 20:
				// mark single player state
				twoPlayer = false;

				setScreen(24);
				break;

			case 21:
				// mark two player state
				twoPlayer = true;

				setScreen(25);
				break;

			case 22:
				// New game: when a save is present the player first goes to screen 26 or 27,
				// otherwise straight to the board size menu, screen 28.
				if(screen == 24) {
					if(recordExists(3)) {
						setScreen(26);
						break;
					}
					setScreen(28);
					break;
				}
				if(screen == 25) {
					if(recordExists(4)) {
						setScreen(27);
						break;
					}
					setScreen(28);
				}
				break;

			case 30:
				selectedSlot = 0;
				setScreen(30);
				break;

			case 31:
				selectedSlot = 1;
				setScreen(31);
				break;

			case 32:
				selectedSlot = 2;
				setScreen(32);
				break;

			case 34:
				if(twoPlayer) {
					setScreen(25);
					break;
				}
				setScreen(24);
				break;

			case 35:
				switch(selectedSlot) {
					case 0:
						setScreen(30);
						break;

					case 1:
						setScreen(31);
						break;

					case 2:
						setScreen(32);
						break;

					default:
						break;
				}
				break;

			case 500:
				// act as a key press on the current selection
				if(itemValues != null && itemValues.size() > 0) {
					handleCommand(((Integer) itemValues.elementAt(selected)).intValue() &0x3FFF, false);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Does the entry work of the new stage: turning a card (202, 204), recording results (205),
	 * checking a pair (207) and waiting (209). savedStage stays at 200 except just after a
	 * restore, and the first of these stages entered afterwards resets it.
	 */
	private void updateScreenState() {
		switch(stage) {
			case 201:
			case 203:
				cardsRevealed = false;

				if(savedStage != 200) {
					savedStage = 200;
				}
				break;

			// turn over the first or second card
			case 202:
			case 204:
				animFrame = 1;

				loadCardImage();
				// A fresh pick reveals the card and starts the turn; after a restore the card is
				// already face up in the saved board, so only the marker is cleared.
				if(savedStage == 200) {
					animState = 1;
					tick = 1;

					revealCard(cursorRow, cursorCol);
				} else {
					savedStage = 200;
				}

				if(stage == 202 && settings[2] == 1) {
					sound.playSound(4);
				}

				if(stage == 204) {
					// The match or miss sound plays when the second card turns.
					if(board[firstRow][firstCol]-maxCount == board[secondRow][secondCol]-maxCount) {
						if(settings[2] == 1) {
							sound.playSound(6);
						}
					} else if(settings[2] == 1) {
						sound.playSound(5);
					}
				}

				busy = false;
				break;

			// game over
			case 205:
				if(savedStage != 200 && scoreA != scoreB) {
					savedStage = 200;
				}

				if(!twoPlayer) {
					loadStats();

					Calendar cal = Calendar.getInstance();

					int day = cal.get(Calendar.DATE);
					int month = cal.get(Calendar.MONTH)+1;
					int year = cal.get(Calendar.YEAR);

					// One best record per board size. The first result, fewer moves, or equal
					// moves in less time replaces it, with the time capped at 59:59 and today's
					// date stored; any other result plays a different sound.
					if(moves[gridIndex] == 0) {
						// first record
						moves[gridIndex] = moveCount;
						times[gridIndex] = playTime;
						if(times[gridIndex] > 3599000L) {
							times[gridIndex] = 3599000L;
						}

						dates[gridIndex][0] = day;
						dates[gridIndex][1] = month;
						dates[gridIndex][2] = year;

						if(settings[2] == 1) {
							sound.playSound(8);
						}
					} else if(moves[gridIndex] == moveCount) {
						// same moves, faster time
						if(times[gridIndex] > playTime) {
							times[gridIndex] = playTime;
							if(times[gridIndex] > 3599000L) {
								times[gridIndex] = 3599000L;
							}

							dates[gridIndex][0] = day;
							dates[gridIndex][1] = month;
							dates[gridIndex][2] = year;

							if(settings[2] == 1) {
								sound.playSound(8);
							}
						}
					} else if(moves[gridIndex] > moveCount) {
						// fewer moves
						moves[gridIndex] = moveCount;
						times[gridIndex] = playTime;
						if(times[gridIndex] > 3599000L) {
							times[gridIndex] = 3599000L;
						}

						dates[gridIndex][0] = day;
						dates[gridIndex][1] = month;
						dates[gridIndex][2] = year;

						if(settings[2] == 1) {
							sound.playSound(8);
						}
					} else if(settings[2] == 1) {
						sound.playSound(7);
					}

					// A finished single-player game removes its save.
					if(recordExists(3)) {
						deleteSlot(3);
					}

					// store stats
					saveStats();
					break;
				}

				// Two-player result: the title string follows the outcome, a winner's indicator
				// blinks, and the score stacks start growing.
				if(scoreA == scoreB) {
					messageId = 12;
				} else if(scoreA > scoreB) {
					messageId = 58;
					blinkTimer = 2;

					flipped = true;
				} else {
					messageId = 59;
					blinkTimer = 2;

					flipped = true;
				}

				scrolling = true;
				scrollCount = 1;
				if(settings[2] == 1) {
					sound.playSound(10);
				}

				if(recordExists(4)) {
					deleteSlot(4);
				}
				break;

			// card match processing
			case 207:
				cardsRevealed = false;

				// An emptied board ends the game at once; otherwise the game waits for a key at
				// stage 209.
				matchResult = checkMatch();
				if(boardCleared) {
					animState = 0;
					setState(205);

					break;
				}

				setState(209);
				break;

			// wait for a key press to clear or turn back the pair
			case 209:
				if(savedStage != 200) {
					savedStage = 200;
				}

				blinkTimer = 2;
				break;

			default:
				break;
		}
	}

	private void dispatchState() {
		switch(stage) {
			default:
				return;
		}
	}

	/**
	 * Per-frame update. On the board it advances the clock, stack growth and blink timers, counts
	 * tick down to 0 and steps the card animations. The turn-back animation ends by turning both
	 * picks face down and returning to stage 201. Off the board it only times the splash screens.
	 */
	public void updateFrame() {
		switch(layoutType & 0xF) {
			case 0x02:
				if(screenReady && strings != null && selected +1 < strings.size()) {
					String text = (String) strings.elementAt(selected +1);
					fonts[1].stringWidth(text);
				}
				break;

			case 0x05:
				if(screenReady && strings != null && choiceStrings != null && selected +1 < strings.size()) {
					String text = (String) strings.elementAt(selected +1);
					fonts[1].stringWidth(text);

					((Integer) itemValues.elementAt(selected)).intValue();
				}
				break;

			default:
				break;
		}

		if(screen == 13) {
			if(timerRunning) {
				// The current stretch is measured from startTime, while playTime keeps the earlier
				// stretches.
				elapsedTime = System.currentTimeMillis()-startTime;
			}

			if(scrolling) {
				scrollCount++;
			}

			if((stage == 209 && flipped) || (stage == 205 && flipped)) {
				if(blinkTimer > 0) {
					blinkTimer--;
				} else {
					blinkTimer = 2;
				}
			}

			if(stage == 214) {
				if(blinkTimer > 0) {
					blinkTimer--;
				} else {
					blinkTimer = 2;
				}
			}

			while(tick > 0) {
				tick--;
			}

			if(animState == 1) {
				// turning a card over
				if(animFrame < 3) {
					animFrame++;
				} else {
					animState = 0;

					cardsRevealed = true;
				}

				tick = 1;
			} else if(animState == -1) {
				// turning a pair back
				if(animFrame > 1) {
					animFrame--;
				} else {
					animState = 0;

					// Removing the face-up offset turns each pick face down again.
					if(board[firstRow][firstCol] >= maxCount && board[firstRow][firstCol] > -1) {
						board[firstRow][firstCol] -= maxCount;
					}
					if(board[secondRow][secondCol] >= maxCount && board[secondRow][secondCol] > -1) {
						board[secondRow][secondCol] -= maxCount;
					}

					firstRow = -1;
					firstCol = -1;
					secondRow = -1;
					secondCol = -1;

					setState(201);
				}

				tick = 1;
			} else {
				updateIdle();
			}
		} else {
			updateTransition();
		}
	}

	/**
	 * Paints one frame: zeroes the text box slot counter, applies any pending marquee reset once,
	 * then draws the board or the menu screen.
	 */
	public void paintFrame(Graphics g) {
		textBoxCount = 0;

		if(textBoxResetLevel != -1) {
			resetTextBoxes(textBoxResetLevel);

			textBoxResetLevel = -1;
		}

		if(screen == 13) {
			paintPlayScreen(g);
		} else {
			paintMenuScreen(g);
		}
	}

	/**
	 * Sets the input-blocking flag and returns the value given.
	 */
	static boolean setBusy(boolean value) {
		busy = value;
		return value;
	}

	static int setCounter(int value) {
		counter = value;
		return value;
	}

	static int passThrough(int x) {
		return x;
	}

	static int nextCounter() {
		return ++counter;
	}
}
