/*
 * Runs a seven-card stud card game on a fixed 128 by 160 pixel canvas. It drives the frame loop,
 * turns key events into bit masks, walks the menu screens and animates a table whose betting rules
 * live in the Solitaire engine. Each frame, run() refreshes the key state and then calls
 * updateGame() while inGame or updateState() for menus, and paint() splits the same way into
 * paintGame() and paintScreen(). Menu screens are rebuilt by enterScreen() into one shared static
 * row list; pollList() navigates it and hands the chosen row's target id back to enterScreen().
 * Profiles and option flags live in a single record-store record that saveGame() rewrites after
 * most changes, and all text comes through getText() from a per-locale resource loaded by
 * loadBabble().
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class CardStudCanvas extends Canvas implements Runnable, Player2, CommandListener {
	/**
	 * Table-space anchor of the chip stack at each of the six seat places. paintSeatStack draws
	 * there and a sliding bet starts there; both are shifted by viewX and viewY when drawn.
	 */
	static final int[] seatX = {184, 72, 20, 76, 180, 236};
	static final int[] seatY = {80, 80, 64, 44, 44, 64};
	/**
	 * Pause state. -1 means no frame has run yet, 0 running and 1 paused, during which run() stops
	 * rescheduling itself. keyPressed raises it to 2 while paused, and the next paint() returns it
	 * to 0.
	 */
	static int runState;
	/**
	 * Set when play resumes; run() clears it again one second later.
	 */
	public static long resumeTime;
	/**
	 * Time the pause began. On resume, pausedFor gets the pause length; isIntroDone, paintIntro
	 * and the loading wait add it to introStartTime so paused time never counts toward their
	 * timeouts.
	 */
	public static long pauseStart;
	public static long pausedFor;

	/**
	 * Result text ids indexed by pendingLevel (0 to 6). settleHand uses firstPlaceTexts for place
	 * 1, secondPlaceTexts for place 2, thirdPlaceTexts for place 3 and otherPlaceTexts for every
	 * place below.
	 */
	static final int[] firstPlaceTexts  = {105, 109, 112, 114, 116, 119, 121};
	static final int[] secondPlaceTexts = {106, 110, 113, 115, 117, 120, 122};
	static final int[] thirdPlaceTexts  = {107, 111, 113, 115, 118, 120, 123};
	static final int[] otherPlaceTexts  = {108, 111, 113, 115, 118, 120, 123};
	/**
	 * Row picked on the language screen, used by loadBabble as a direct index into localeCodes. -1
	 * means none chosen yet.
	 */
	static int localeSelected = -1;
	/**
	 * Eight option flags, each on when above zero, stored with the profiles. Flag 0 enables sound,
	 * flag 1 gates the deal, chip and seat-slide animations, flag 2 shows street banners and flag
	 * 4 adds the double-bets option to new tables.
	 */
	static int[] savedFlags = new int[8];
	static final int[] defaultFlags = {1,1,1,1,0,0,0,0};

	/**
	 * 0 waits for a decision, 1 grows the option rows, 2 waits for a digit key, 3 shrinks the rows
	 * and then applies the move.
	 */
	int betPhase = 0;
	int chosenOption = 0;
	int betTimer = 0;
	/**
	 * Move code per option row, slot 0 to 3, or -1 when the slot is unused; setMoveOptions fills
	 * it.
	 */
	int[] optionMoves = new int[4];
	/**
	 * Drawn in front of each option name. Digit key n picks slot n-1 in updateBet.
	 */
	String[] optionKeys = {"1.", "2.", "3.", "4."};
	String[] optionNames = new String[4];
	int optionCount;
	/**
	 * Device font used before fontsLoaded: for the pause notice and for soft-key labels during
	 * startup.
	 */
	private static final Font systemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Soft-key modes. A positive mode shows text id mode+17, and pickAction reads the modes to
	 * decide which keys trigger leftAction and rightAction.
	 */
	private static int softLeftMode = 0;
	private static int softRightMode = 0;
	/**
	 * Copies of the soft modes and hasScroll taken while the in-game panel is open;
	 * restoreSoftKeys puts them back when it closes.
	 */
	private static int stashSoftLeft;
	private static int stashSoftRight;
	private static boolean stashScroll;
	private String leftText;
	private String rightText;
	/**
	 * Current screen id. Its values are the cases of enterScreen, updateState and paintScreen, and
	 * ids below 19 also index screenHistory.
	 */
	static int screen = 0;
	static boolean inGame = false;
	/**
	 * Selected row per screen id below 19. handleTimedInput records it and restoreSelection
	 * selects it again on return.
	 */
	static int[] screenHistory = new int[19];
	/**
	 * 0 to 2 are the stake rows of screen 11, which carry the bankroll onto the table. 3 to 9 are
	 * buy-in events with finishing places and prizes.
	 */
	static int gameKind;
	/**
	 * Seats at the table. Screen 5 sets 6; otherwise screen 15's row labelled n gives n+1.
	 */
	static int seatTotal;

	/**
	 * Exactly three save slots. currentSlot must be reassigned whenever currentSlotIndex or the
	 * array element changes, because the code reads it directly.
	 */
	PlayerProfile[] profiles = new PlayerProfile[3];
	int currentSlotIndex;
	PlayerProfile currentSlot;

	/**
	 * One row per sprite: image index into images, source x, source y, width, height, and a frame
	 * count that updateDealing uses for the dealt card. drawSprite moves frame n right by n
	 * widths.
	 */
	static final int[][] spriteTable =
		{{4, 0, 0, 10, 15, 1},      // 0
		{4, 10, 0, 10, 15, 1},      // 1
		{4, 20, 0, 10, 15, 1},      // 2
		{4, 30, 5, 5, 5, 13},       // 3
		{4, 30, 0, 5, 5, 13},       // 4
		{4, 95, 0, 7, 7, 4},        // 5
		{4, 0, 15, 17, 17, 5},      // 6
		{4, 85, 15, 17, 17, 5},     // 7
		{5, 0, 0, 7, 4, 6},         // 8
		{5, 0, 4, 7, 6, 6},         // 9
		{5, 0, 10, 7, 8, 6},        // 10
		{5, 0, 18, 7, 10, 6},       // 11
		{5, 0, 28, 7, 12, 6},       // 12
		{5, 0, 40, 7, 22, 6},       // 13
		{5, 0, 40, 7, 4, 6},        // 14
		{5, 0, 40, 7, 6, 6},        // 15
		{5, 0, 40, 7, 8, 6},        // 16
		{5, 0, 40, 7, 10, 6},       // 17
		{5, 0, 40, 7, 12, 6},       // 18
		{5, 0, 40, 7, 14, 6},       // 19
		{5, 0, 40, 7, 16, 6},       // 20
		{5, 0, 40, 7, 18, 6},       // 21
		{5, 0, 40, 7, 20, 6},       // 22
		{5, 0, 42, 7, 20, 6},       // 23
		{5, 0, 46, 7, 16, 6},       // 24
		{5, 0, 54, 7, 8, 6},        // 25
		{5, 0, 58, 7, 4, 6},        // 26
	 	{11, 0, 0, 7, 11, 0},       // 27
		{11, 7, 0, 8, 3, 0},        // 28
	 	{11, 15, 0, 8, 3, 0},       // 29
		{11, 8, 0, 8, 3, 0},        // 30
		{13, 0, 0, 62, 11, 0},      // 31
		{13, 62, 0, 3, 8, 0},       // 32
		{13, 65, 0, 4, 4, 4},       // 33
		{13, 81, 0, 8, 3, 0},       // 34
		{14, 0, 0, 10, 15, 1},      // 35
		{14, 10, 0, 5, 5, 13},      // 36
		{14, 10, 5, 7, 7, 4},       // 37
		{45, 0, 0, 10, 6, 2}};      // 38
	// Sprite ids are indexes into spriteTable; some table rows are skipped.
	static short spriteCounter = 0;
	/**
	 * Each id takes the counter's current value and then increments it. Static initialisers run in
	 * textual order, so an id equals its table row, and the extra increments in the static blocks
	 * skip rows. Moving any declaration or block shifts every id after it.
	 */
	static final short spriteCardBack = spriteCounter++;      // 0
	static {
		// Skips row 1 so that spriteCardFace lands on row 2.
		spriteCounter++;
	}
	static final short spriteCardFace = spriteCounter++;      // 2
	static final short spriteRankRed = spriteCounter++;       // 3
	static final short spriteRankBlack = spriteCounter++;     // 4
	static final short spriteSuit = spriteCounter++;          // 5
	static final short spriteDealCard = spriteCounter++;      // 6
	static {
		// Skips row 7 so that the chip pieces start at row 8.
		spriteCounter++;
	}
	static final short spriteStack4 = spriteCounter++;        // 8
	static final short spriteStack6 = spriteCounter++;        // 9
	static final short spriteStack8 = spriteCounter++;        // 10
	static final short spriteStack10 = spriteCounter++;       // 11
	static final short spriteStack12 = spriteCounter++;       // 12
	static final short spriteStack22 = spriteCounter++;       // 13
	static {
		// Skips rows 14 and 15, which no constant names.
		spriteCounter++;
		spriteCounter++;
	}
	static final short spriteStackUpper8 = spriteCounter++;   // 16
	static final short spriteStackUpper10 = spriteCounter++;  // 17
	static final short spriteStackUpper12 = spriteCounter++;  // 18
	static final short spriteStackUpper14 = spriteCounter++;  // 19
	static final short spriteStackUpper16 = spriteCounter++;  // 20
	static final short spriteStackUpper18 = spriteCounter++;  // 21
	static final short spriteStackUpper20 = spriteCounter++;  // 22
	static final short spriteStackLower20 = spriteCounter++;  // 23
	static final short spriteStackLower16 = spriteCounter++;  // 24
	static final short spriteStackLower8 = spriteCounter++;   // 25
	static final short spriteStackLower4 = spriteCounter++;   // 26
	static final short spriteBannerJoin = spriteCounter++;    // 27
	static final short spriteBannerStart = spriteCounter++;   // 28
	static final short spriteBannerEnd = spriteCounter++;     // 29
	static final short spriteBannerFill = spriteCounter++;    // 30
	static final short spritePanelTab = spriteCounter++;      // 31
	static final short spritePanelSide = spriteCounter++;     // 32
	static final short spritePanelCorner = spriteCounter++;   // 33
	static final short spritePanelEdge = spriteCounter++;     // 34
	static final short spriteGhostFace = spriteCounter++;     // 35
	static final short spriteGhostRank = spriteCounter++;     // 36
	static final short spriteGhostSuit = spriteCounter++;     // 37
	static final short spriteArrow = spriteCounter++;         // 38

	/**
	 * Added to the card-back and dealt-card sprite ids when they are drawn.
	 */
	static int spriteOffset = 0;

	/**
	 * Chip pile pieces per chip count (0 to 19), listed bottom up and ended by 0. Piles of 6 to 9
	 * and 11 to 19 chips stack a lower and an upper piece, and row 0 draws nothing. paintChipPile
	 * clamps counts to 18.
	 */
	static final short[][] chipPileSprites =
		{{0},
		{spriteStack4, 0},
		{spriteStack6, 0},
		{spriteStack8, 0},
		{spriteStack10, 0},
		{spriteStack12, 0},
		{spriteStackLower4, spriteStackUpper10, 0},
		{spriteStackLower4, spriteStackUpper12, 0},
		{spriteStackLower8, spriteStackUpper10, 0},
		{spriteStackLower8, spriteStackUpper12, 0},
		{spriteStack22, 0},
		{spriteStackLower16, spriteStackUpper8, 0},
		{spriteStackLower16, spriteStackUpper10, 0},
		{spriteStackLower16, spriteStackUpper12, 0},
		{spriteStackLower16, spriteStackUpper14, 0},
		{spriteStackLower16, spriteStackUpper16, 0},
		{spriteStackLower16, spriteStackUpper18, 0},
		{spriteStackLower16, spriteStackUpper20, 0},
		{spriteStackLower20, spriteStackUpper18, 0},
		{spriteStackLower20, spriteStackUpper20, 0}};
	/**
	 * Chip values by kind, largest first. The trailing 0 makes initStacks' scan stop for any unit
	 * of 0 or more.
	 */
	static final int[] chipValues = {2500, 500, 100, 25, 5, 1, 0};
	/**
	 * Maps a chip kind to the colour column used in the chip image.
	 */
	static final int[] chipKinds = {0, 1, 2, 3, 4, 5};

	/**
	 * Layout shared by every 16-int stack: [0] is the number of piles and [1] is the amount
	 * printed by the stack (0 hides it), then seven (count, kind) pairs at [2+2i] and [3+2i].
	 * potStack is the centre pot, betStack holds chips in flight, and seatStacks has one stack per
	 * table seat.
	 */
	static int[] potStack = new int[16];
	static int[] betStack = new int[16];
	static int[][] seatStacks = new int[6][16];
	static BitmapFont fontLargeWhite, fontLargeRed, fontSmallWhite, fontSmallRed, fontSmallBlack;
	/**
	 * Images by id; the first column of spriteTable and fixed ids in the paint methods index it. A
	 * null entry means the image is not loaded.
	 */
	static Image[] images = new Image[48];
	static GameSoundManager sound = new GameSoundManager();
	static GameSurface surface = new GameSurface();
	public WPTstud7 midlet;
	/**
	 * Image id drawn beside the selected menu row: 17, or 44 once the profile reaches stage 3. -1
	 * until updateImages first runs.
	 */
	static int menuImageId = -1;
	/**
	 * First of six consecutive menu image ids, 21 once set.
	 */
	static int menuImageBase = -1;
	/**
	 * Profile stage updateImages last applied; calling it again with the same stage does nothing.
	 */
	static int lastStage = -1;
	/**
	 * Milliseconds between the last two frames. Every menu timer advances by it; in-game timers
	 * use stepMs instead.
	 */
	static long frameDeltaMs = 50L;
	/**
	 * Running total of frame time. Bit 0x100 flips every 256 ms to blink text, and bits 7 and 8
	 * step the arrow wobble every 128 ms.
	 */
	static long frameTimeAccum = 0L;
	static long lastFrameTime = 0L;
	static long frameCount = 0L;
	/**
	 * Per-frame time for in-game animation. updateGame doubles it while digit 0 is held, so every
	 * table animation runs twice as fast.
	 */
	static int stepMs;
	static boolean quitRequested = false;
	/**
	 * Phase returned by loader.step(). 1 shows image 0 as a splash, 2 shows the menu backdrop with
	 * a progress bar, and a negative value ends loading.
	 */
	int loadPhase;
	/**
	 * Loading progress from 0 to 256, drawn as a bar 0 to 94 pixels wide.
	 */
	int loadProgress = 0;
	ResourceLoader loader = null;
	/**
	 * Position on the event ladder, 0 to 6. It indexes the place text tables, and settleHand moves
	 * it after a good finish; 0 means no follow-on event.
	 */
	int pendingLevel;
	int eventTitleId;
	int placeIndex;
	int resultTextId;
	/**
	 * Stage earned by the last event, 0 for none. When positive, screen 130 becomes the reward
	 * screen 137, and paintList draws the banner instead of the title.
	 */
	int achievedStage;
	int buyIn;
	/**
	 * Result text shown by screens 130 and 137, built by fillTemplate.
	 */
	String pendingMessage;
	private Image introImage;
	private Image casinoImage;
	/**
	 * Start of the intro or splash wait. paintIntro sets introTimeout (4500 ms for the splash,
	 * 4000 ms for the exit screen), so isIntroDone depends on at least one paint having run.
	 */
	public static long introStartTime;
	public int introTimeout;
	/**
	 * Shared list of up to 12 rows: label, text right-aligned at rightX, text right-aligned at
	 * rightValueX, hint text id (-1 for none), target screen (a row is selectable only when this
	 * is above 0), and an argument read by selectedArg.
	 */
	static String[] rowLabels = new String[12];
	static String[] rowRightText = new String[12];
	static String[] rowValueText = new String[12];
	static int[] rowHint = new int[12];
	static int[] rowTarget = new int[12];
	static int[] rowArg = new int[12];
	static String titleText;
	static int rowCount;
	/**
	 * Screen ids that pickAction returns for the left and right soft keys when no row target
	 * applies; 0 means no action.
	 */
	static int leftAction;
	static int rightAction;
	/**
	 * Hint for the selected row, scrolled as a marquee at hintX, which moves 2 pixels left per
	 * frame.
	 */
	static String hintText;
	static int hintX;
	static int hintWidth;
	static int headerHeight;
	static int margin;
	static Font listFont;
	static int rowHeight;
	static int visibleRows;
	static Font smallFont;
	static int smallRowHeight;
	static int visibleLines;
	static int wrapWidth;
	static int rowAnchor;
	static int altAnchor;
	static int valueAnchor;
	static int centerAnchor;
	static int rightX;
	static int rightValueX;
	/**
	 * -1 when the list has no selectable row.
	 */
	static int selectedRow;
	static int hoverRow;
	/**
	 * First visible row or wrapped line.
	 */
	static int scrollTop;
	/**
	 * Bounds used for wrap-around navigation, -1 when no row is selectable.
	 */
	static int firstSelectable;
	static int lastSelectable;
	/**
	 * Stops layoutList from recomputing the spacing twice for the same list.
	 */
	static boolean layoutDone;
	static int listTopY;
	static int rowGap;
	/**
	 * True when more items exist than fit. The showdown summary also uses it for its own scroll.
	 */
	static boolean hasScroll;
	/**
	 * Bit 1 means more content above and bit 2 more below; paintScrollArrows draws the up and down
	 * arrows from these bits.
	 */
	static int scrollFlags;
	/**
	 * Item count and items per page for the current rows or wrapped lines, used to size the
	 * scrollbar.
	 */
	static int itemTotal = 0;
	static int itemsPerPage = 0;
	static int listY;
	static int listBottom;
	static int listHeight;
	static boolean highlightAll;
	static boolean compactHeader;
	static boolean hasHint;
	/**
	 * Lines of a text page. A list holds either rows or wrapped lines, never both: addRowEx
	 * refuses rows once lines exist, and the text adders refuse lines once rows exist.
	 */
	Vector wrappedLines = new Vector();
	/**
	 * 1 snaps the cursor, 2 starts a slide, 3 is sliding and 0 is idle.
	 */
	static int scrollState;
	/**
	 * Cursor target under the selected row. cursorDrawY is eased from cursorFromY to cursorToY
	 * over cursorTimer (200 ms).
	 */
	static int cursorY;
	static int cursorX;
	static int cursorDrawY;
	static int cursorTimer;
	static int cursorFromY;
	static int cursorToY;
	static String versionText;
	boolean fontsLoaded = false;
	static int elapsedMs = 0;
	/**
	 * Characters name entry cycles through, in this order.
	 */
	private static String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-";
	/**
	 * Name buffer of at most 8 characters. Slots past nameLen are 0 or hold characters from before
	 * the name shrank, and growing the name again reuses them.
	 */
	static char[] nameChars = new char[8];
	static int nameLen;
	static int blinkMs = 0;
	static int blinkOn = 0;
	static int charIndex;
	/**
	 * Time since the last repeat step and the current repeat interval, which falls from 200 ms by
	 * 10 per step down to 80 ms.
	 */
	private static long keyRepeatMs;
	private static int keyRepeatDelay;
	/**
	 * The running table engine; null outside a game.
	 */
	Solitaire currentTable = null;
	/**
	 * True when the next between-rounds frame must begin a new round.
	 */
	boolean needSetup = true;
	/**
	 * The table's done flag from the previous frame, so that completion work runs only on its
	 * false-to-true edge.
	 */
	boolean wasDone;
	/**
	 * Work recorded at one completed engine step and started at the next: an action popup for a
	 * seat, or a deal up to a street. -1 means none.
	 */
	int pendingPopupSeat;
	int pendingStreet;
	/**
	 * Table seat drawn in red; -1 for none.
	 */
	int focusSeat = -1;
	/**
	 * Set when the folded player jumps to the summary. Popups, the banner and deal animations are
	 * then cut short.
	 */
	boolean humanOut;
	/**
	 * True while the showdown summary is on screen; roundEnding requests the switch to it.
	 */
	boolean showingHand;
	boolean roundEnding;
	/**
	 * Set once the summary is dismissed. It hides the summary paint and keeps a requested panel
	 * from opening.
	 */
	boolean skipAnim;
	/**
	 * True during an animated first deal that the player may skip with the 0x20000 key.
	 */
	boolean pendingCheck;
	/**
	 * Panel state: 0 closed, 1 requested, 2 opening, 3 open, 4 closing.
	 */
	int panelState = 0;
	/**
	 * Box height, reset to 120 and trimmed by layoutPanel.
	 */
	int panelHeight = 120;
	/**
	 * 0 is the game menu, 1 and 2 are a message text, and 3 is the leave confirmation.
	 */
	int panelKind;
	/**
	 * Opening progress from 0 to 200 ms; the box height is eased from it.
	 */
	int panelAnim;
	String panelText;
	/**
	 * Set when seats were knocked out. updatePanel then shows one knockout message each time the
	 * panel is idle.
	 */
	boolean pendingKnockout = false;
	/**
	 * True while a message panel is up. run() then closes the panel with the 0x20000 key (code -6
	 * or star) instead of the 0x40000 key (code -7 or pound).
	 */
	boolean quickMode = false;
	/**
	 * True while cards are being handed out.
	 */
	boolean dealing;
	/**
	 * Milliseconds into the current card flight; 0 means pick the next place.
	 */
	int dealStep;
	int dealFrame;
	int dealX;
	int dealY;
	/**
	 * Number of card rounds wanted and number completed; a deal runs while currentLevel is below
	 * targetLevel.
	 */
	int targetLevel;
	int currentLevel;
	/**
	 * Place being dealt (0 to 5) and its table seat. dealCount is the number of places visited in
	 * the current round.
	 */
	int dealIndex;
	int dealSeat;
	int dealCount;
	/**
	 * Cards drawn for each table seat.
	 */
	int[] visibleCards = new int[6];
	boolean[] seatFolded = new boolean[6];
	boolean[] seatRaised = new boolean[6];
	/**
	 * Index into viewXs of the view the table is scrolling to.
	 */
	static int viewIndex;
	/**
	 * Horizontal scroll over the two background images, eased from viewFromX to viewTargetX while
	 * viewTimer counts down from 500 ms.
	 */
	static int viewX;
	static int viewTargetX;
	static int viewFromX;
	static int viewTimer;
	/**
	 * Vertical offset of the background; negative when the image is shorter than the 121-pixel
	 * table area.
	 */
	static int viewY = 0;
	static int bgWidth;
	static int[] viewXs = new int[3];
	/**
	 * View position (index into viewXs) that shows each seat place.
	 */
	static int[] seatView =
		{2, 0, 0, 0, 2, 2};
	static boolean messageOpen;
	static String messageTitle;
	static int messageWidth;
	static String messageBody;
	/**
	 * 1 slides in, 2 holds, 3 slides out, 0 is idle.
	 */
	static int messageState = 0;
	static int messageY;
	static int messageTimer;
	/**
	 * Chip kind matching the table unit, set by initStacks. moveChips keeps at least 10 chips of
	 * this kind and lets it pile up to 24 instead of 12.
	 */
	static int stakeIndex;
	/**
	 * Per-kind count scratch arrays. setValue and mergeStacks overwrite them, so no caller may
	 * keep values in them across those calls.
	 */
	int[] tempStackA = new int[6];
	int[] tempStackB = new int[6];
	static boolean popupActive;
	static int popupSeat;
	static int popupPlace;
	static int popupMove;
	static int popupAmount;
	static String popupLabel;
	static int popupX;
	static int popupY;
	static int popupScale;
	/**
	 * 0 idle, 1 waiting for the view to scroll, 2 badge growing, 3 holding, 4 shrinking, 5 moving
	 * chips, 6 chips sliding to the pot.
	 */
	static int popupProgress;
	static int popupTimer;
	static int betFromX;
	static int betFromY;
	/**
	 * Place positions: bettingX/Y while chips are at stake, dealingX/Y during a deal and
	 * offscreenX/Y when parked. slideX/Y hold the live positions; setSlideMode and tickSlide
	 * overwrite their contents, since final only fixes the array reference.
	 */
	static final int[] bettingX = {224, 28, 32, 96, 160, 224};
	static final int[] dealingX = {160, 96, 92, 96, 160, 164};
	static final int[] slideX = {160, 32, 32, 96, 160, 224};
	static final int[] bettingY = {102, 102, 28, 20, 20, 28};
	static final int[] dealingY = {102, 102, 61, 20, 20, 61};
	static final int[] slideY = {102, 102, 28, 20, 20, 28};
	static final int[] offscreenX = {1024, 0, 0, 0, 1024, 1024};
	static final int[] offscreenY = {102, 102, 61, 20, 20, 61};
	/**
	 * Start and end points of the current 500 ms slide.
	 */
	static int[] fromX = new int[6];
	static int[] fromY = new int[6];
	static int[] toX = new int[6];
	static int[] toY = new int[6];
	static int slideMode;
	static int slideTimer;
	/**
	 * Table seat at each place, or -1 when the place is empty.
	 */
	static int[] seatMap = new int[6];
	/**
	 * Suits 1 and 2 use the red rank digits, suits 0 and 3 the black ones.
	 */
	static final int[] rankSpriteBySuit =
		{spriteRankBlack, spriteRankRed, spriteRankRed, spriteRankBlack};
	/**
	 * Easing curve sampled every 32 steps of 1024. The repeated 1024 entries at the end keep
	 * easeTableLookup's index+1 inside the array for an input of exactly 1024.
	 */
	static final int[] easeTable =
		new int[]{0, 50, 100, 150, 200, 249, 297, 345, 392, 438, 483, 526, 569, 610, 650, 688, 724, 759, 792, 822, 851, 878, 903, 926, 946, 964, 980, 993, 1004, 1013, 1019, 1023, 1024, 1024, 1024};
	/**
	 * Showdown list scroll. scrollPos and scrollMax are in 1/256 pixel, so scrolling stays smooth
	 * at small per-frame steps.
	 */
	int bannerHeight;
	int scrollMax;
	int scrollPos;
	/**
	 * Widths of the option rows' columns, set by measureLabels.
	 */
	static int rankColumnW = 0;
	static int numberColumnW = 0;
	/**
	 * Key bit masks from keyToMask. heldKeys holds the keys down now, prevHeldKeys last frame's,
	 * and pressedKeys those newly down this frame. The key callbacks collect pendingKeys and
	 * pendingReleases between frames.
	 */
	public int heldKeys = 0;
	public int prevHeldKeys = 0;
	public int pressedKeys = 0;
	protected int pendingKeys = 0;
	protected int pendingReleases = 0;
	/**
	 * Soft modes saved across a pause; the panel uses its own pair of stash fields.
	 */
	private static int holdSoftLeft;
	private static int holdSoftRight;
	/**
	 * Vertical bob in pixels, stepped every 128 ms.
	 */
	static final int[] wobble = new int[] {0, 1, 0, -1};
	/**
	 * The whole text resource for the locale; babbleStream reads it at random positions with reset
	 * and skip.
	 */
	byte[] babbleData;
	byte localeIndex = 0;
	protected DataInputStream babbleStream;
	/**
	 * Same order as the columns of labels and the rows of the language list.
	 */
	public final String[] localeCodes = {"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES", "cs-CZ"};
	/**
	 * Texts returned for ids 0 and 1.
	 */
	String[] aboutText = {
		"Special Offer",
		"Play for real with WPT and be the next WPT Millionaire.\n\nGo to www.cardroom.example\n\nUse code WRLS1 and get fantastic sign-up bonuses."};
	/**
	 * Built-in texts for ids 2 to 9, one row per id and one column per locale. Row 0 also supplies
	 * the language names listed on screen 2.
	 */
	final String[][] labels = {
       {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "CESKY"},
	   {"SELECT", "S\u00c9LECT.", "W\u00c4HLEN", "SELEZ.", "SELEC.", "VYBRAT"},
	   {"EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR","KONEC"},
	   {"Game Suspended", "Partie arr\u00eat\u00e9e", "Spiel unterbr.", "Partita sospesa", "Juego suspendido", "Hra prerusena"},
	   {"Press Any Key", "Appuyer 1 touche", "Taste dr\u00fccken", "Premi un tasto", "Pulsa una tecla", "Stisk libov. tl."},
	   {"v","v","v","v","v","v"},
	   {"To Continue", "Tchez sur l\u2019\u00e9cran ",  "Zum Fortsetzen ", "To Continue", "Para continuar ", "Pokra\u00e8ovat"},
	   {"Tap Screen", "pour continuer ", "Bildshirm dr\u00fccken ", "Tap Screen", "toca la pantalla ", "Dotek displeje"},
	   };

	/**
	 * Shows this canvas and queues the first run(), which starts the self-rescheduling loop.
	 * runState -1 marks that no frame has run yet.
	 */
	public CardStudCanvas(WPTstud7 inMidlet) {
		midlet = inMidlet;
		setFullScreenMode(true);
		new CardPlayer();
		System.gc();
		runState = -1;
		Display.getDisplay(midlet).setCurrent(this);
		Display.getDisplay(midlet).callSerially(this);
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Runs once, after the locale's texts are loaded. It passes the 15 texts from id 162 to the
	 * engine, then calls initSlots before loadSave so that saved values overwrite the defaults,
	 * and applies the sound flag.
	 */
	private void initGame() {
		String[] labelList = new String[15];
		for (int idx = 0; idx < 15; idx++) {
			labelList[idx] = getText(162 + idx);
		}
		Solitaire.setLabels(labelList);
		initSlots();
		loadSave();
		updateImages(false);
		sound.setListener(surface);
		sound.setSoundEnabled(isToggleOn(0));
	}

	public final void commandAction(Command inCommand, Displayable inDisplayable) {
	}

	/**
	 * Defaults used when nothing is saved: the default flags, and three profiles named with text
	 * 53 plus the slot number, each with a 500 bankroll.
	 */
	private void initSlots() {
		for (int idx = 0; idx < 8; idx++) {
			savedFlags[idx] = defaultFlags[idx];
		}
		for (int idx = 0; idx < 3; idx++) {
			profiles[idx] = new PlayerProfile(getText(53) + (idx+1), 500);
		}
		currentSlotIndex = 0;
		currentSlot = profiles[currentSlotIndex];
	}

	/**
	 * Record 1 holds an int check value, eight flag ints, the slot index and then three profiles
	 * in PlayerProfile's own format. Any failure returns quietly: values read before the failure
	 * stay and the rest keep their initSlots defaults. The finally block closes the store on every
	 * path after a successful open, including the early returns.
	 */
	private void loadSave() {
		RecordStore store = null;
		DataInputStream stream = null;
		try {
			store = RecordStore.openRecordStore("WPTstud7Dat", true);
		} catch (Exception e1) {
			return;
		}
		try {
			if (store.getNumRecords() == 0) {
				return;
			}
			byte[] data = store.getRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			stream = new DataInputStream(bis);
			int magic = stream.readInt();
			// Data whose first int is not the expected value is ignored entirely.
			if (magic != 130206) {
				return;
			}
			for (int idx = 0; idx < 8; idx++) {
				savedFlags[idx] = stream.readInt();
			}
			currentSlotIndex = stream.readInt();
			for (int idx = 0; idx < 3; idx++) {
				profiles[idx].load(stream);
			}
			currentSlot = profiles[currentSlotIndex];
		} catch (Exception e1) {
			return;
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Writes exactly the layout loadSave reads. If the store holds a record, record 1 is replaced;
	 * otherwise the data is added as the first record.
	 */
	private void saveGame() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("WPTstud7Dat", true);
		} catch (Exception e1) {
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bos);
		try {
			stream.writeInt(130206);
			for (int idx = 0; idx < 8; idx++) {
				stream.writeInt(savedFlags[idx]);
			}
			stream.writeInt(currentSlotIndex);
			for (int idx = 0; idx < 3; idx++) {
				profiles[idx].save(stream);
			}
			stream.close();
		} catch (IOException e1) {
			return;
		}
		byte[] data = bos.toByteArray();
		try {
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException e1) {
			return;
		}
	}

	/**
	 * Text id 60 when the flag is on, 61 when it is off.
	 */
	private static int onOffTextId(int idx) {
		if (savedFlags[idx] > 0) {
			return 60;
		}
		return 61;
	}

	private static boolean isToggleOn(int idx) {
		if (savedFlags[idx] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Chooses the menu image for the profile's stage. With reload true, images whose ids changed
	 * are freed and loaded at once through a temporary ResourceLoader. With reload false only the
	 * ids are recorded.
	 */
	private void updateImages(boolean reload) {
		if (lastStage == currentSlot.stage) {
			return;
		}
		lastStage = currentSlot.stage;
		int imageId = 17;
		switch (lastStage) {
			case 3:
				imageId = 44;
				break;
			default:
				break;
		}
		if (reload && (menuImageId != imageId || menuImageBase != 21)) {
			if (loader == null) {
				loader = new ResourceLoader();
			}
			if (menuImageId != imageId) {
				images[menuImageId] = null;
				loader.loadImage(imageId);
			}
			if (menuImageBase != 21) {
				for (int idx = 0; idx < 6; idx++) {
					images[menuImageBase + idx] = null;
					loader.loadImage(21 + idx);
				}
			}
			loader = null;
			System.gc();
		}
		menuImageId = imageId;
		menuImageBase = 21;
	}

	/**
	 * One frame, queued through callSerially so it runs between UI events. It times the frame,
	 * updates either the game or the menus, repaints synchronously, sleeps to keep frames about 50
	 * ms apart and queues itself again unless paused.
	 */
	public final void run() {
		if (runState < 0) {
			runState = 0;
		}
		long now = System.currentTimeMillis();
		frameDeltaMs = now - lastFrameTime;
		lastFrameTime = now;
		frameTimeAccum += frameDeltaMs;
		frameCount++;
		updateKeys();
		if (runState == 0) {
			// Clears the resume marker one second after a resume.
			if (resumeTime != 0L && System.currentTimeMillis() - resumeTime > 1000L) {
				resumeTime = 0L;
			}
			if (inGame) {
				updateGame();
				// During a message panel the 0x20000 key closes it; otherwise the 0x40000 key
				// opens or closes the game menu.
				int quitMask = quickMode ? 131072 : 262144;
				if ((pressedKeys & quitMask) > 0) {
					toggleGameMenu();
				}
			} else {
				updateState();
			}
			// Pauses when the canvas is no longer shown, whether or not the platform called
			// hideNotify.
			if (!isShown()) {
				hideNotify();
			}
		}
		repaint();
		serviceRepaints();
		long elapsed = System.currentTimeMillis() - lastFrameTime;
		try {
			// Sleeps only for the rest of the 50 ms budget. For example, a 30 ms frame sleeps 20
			// ms and a 55 ms frame only yields.
			long sleepMs = 50L - elapsed;
			if (sleepMs > 1L) {
				Thread.sleep(sleepMs);
			} else {
				Thread.yield();
			}
		} catch (Exception e1) {}
		if (quitRequested) {
			sound.stopMusic();
			midlet.quit();
			return;
		}
		// While paused (1) the loop stays stopped until keyPressed queues it again.
		if (runState != 1) {
			Display.getDisplay(midlet).callSerially(this);
		}
	}

	/**
	 * Running or starting: paints the game or the menu screen, then the soft keys. Paused: paints
	 * a notice on black.
	 */
	public final void paint(Graphics g) {
		if (runState <= 0) {
			if (inGame) {
				paintGame(g);
			} else {
				paintScreen(g);
			}
			paintSoftKeys(g);
			return;
		}
		g.setColor(0);
		g.setClip(0, 0, 128, 160);
		g.fillRect(0, 0, 128, 160);
		g.setColor(0xffffff);
		g.setFont(systemFont);
		int lineHeight = systemFont.getHeight();
		// Texts 5 and 6 (label rows 3 and 4) centred around y 80.
		g.drawString(getText(5), 64, (80-lineHeight)-lineHeight/2, Graphics.HCENTER|Graphics.TOP);
		g.drawString(getText(6), 64, 80+lineHeight+lineHeight/2, Graphics.HCENTER|Graphics.TOP);
		// State 2 means a key was pressed while paused. This paint resumes the loop, records how
		// long the pause lasted and restores the soft keys; on the language screen they are
		// rebuilt from the selected row instead.
		if (runState > 1) {
			resumeTime = System.currentTimeMillis();
			runState = 0;
			pausedFor = System.currentTimeMillis() - pauseStart;
			pauseStart = 0L;
			if (screen == 2) {
				setSoftLabels(selectedRow);
				return;
			}
			restoreStash();
		}
	}

	/**
	 * Pauses only a running loop that has done more than 4 frames. It clears keys, blanks the soft
	 * keys after saving them, stops music and, in a game, requests the game menu panel so play
	 * resumes behind it.
	 */
	public final void hideNotify() {
		if (!quitRequested && runState >= 0) {
			if (runState == 0 && frameCount > 4L) {
				runState = 1;
				pauseStart = System.currentTimeMillis();
				clearKeys();
				stashSoftKeys();
				sound.stopMusic();
				if (inGame) {
					beginChoice(0, "");
				}
			}
		}
	}

	/**
	 * Per-frame menu logic. Screens with their own input are handled here; every other screen goes
	 * through handleTimedInput.
	 */
	private void updateState() {
		switch (screen) {
			case 0:
				enterScreen(190);
				return;
			case 1:
				// Any key at all leaves screen 1 for the main menu.
				if ((pressedKeys & ~0) > 0) {
					enterScreen(4);
					return;
				}
				break;
			case 2: {
				int moved = 0;
				// 0x21020 (key -6 or star, fire, digit 5) confirms the language and 0x40000 exits.
				// 0x8100 (down, digit 8) and 0x2004 (up, digit 2) move the selection with
				// wrap-around.
				if ((pressedKeys & 0x21020) != 0) {
					localeSelected = selectedRow;
					setSoftLabels(-1);
					enterScreen(200);
					return;
				}
				if ((pressedKeys & 0x40000) != 0) {
					enterScreen(191);
					return;
				}
				if ((pressedKeys & 0x8100) != 0) {
					if (selectedRow < rowCount-1) {
						selectedRow++;
					} else {
						selectedRow = 0;
					}
					moved = 1;
				}
				if ((pressedKeys & 0x2004) != 0) {
					if (selectedRow > 0) {
						selectedRow--;
					} else {
						selectedRow = rowCount-1;
					}
					moved = 1;
				}
				if (moved != 0) {
					setSoftLabels(selectedRow);
					return;
				}
				break;
			}
			case 3:
				// Phase 1 keeps the splash up for 2 s after introStartTime, pushed back by any
				// pause. A select key zeroes the start time to skip the wait.
				if (loadPhase == 1) {
					if (pausedFor != 0L) {
						introStartTime += pausedFor;
						pausedFor = 0L;
					}
					if ((pressedKeys & 0x21020) > 0) {
						introStartTime = 0L;
					}
					if (System.currentTimeMillis() - introStartTime < 2000L) {
						return;
					}
				}
				// The loader does one chunk per frame, so the progress bar repaints between
				// chunks.
				loadPhase = loader.step();
				loadProgress = loader.getProgress();
				if (loadPhase < 0) {
					// Loading is finished: drop the loader, load the sounds, start the music,
					// build the font metrics and open the main menu.
					loader = null;
					sound.loadAll();
					System.gc();
					sound.playMusicOnce(0);
					setupFonts();
					enterScreen(4);
					return;
				}
				break;
			// Reward screen: update the banner, then fall through to the ordinary list input.
			case 137:
				updateMessage();
			default:
				handleTimedInput();
				break;
			case 142: {
				// Name entry returns the screen pickAction chose, or 0 to stay.
				int key = updateNameEntry();
				if (key > 0) {
					enterScreen(key);
					return;
				}
				break;
			}
			case 190:
				// Splash over: free the intro images, create the loader and open the language
				// list.
				if (isIntroDone()) {
					releaseImages();
					loader = new ResourceLoader();
					loadPhase = 0;
					loadProgress = 0;
					enterScreen(2);
					return;
				}
				break;
			case 191:
				// Exit screen over: run() sees the flag after this frame and quits.
				if (isIntroDone()) {
					quitRequested = true;
					return;
				}
				break;
		}
	}

	/**
	 * pollList gives the target screen for the pressed key. The current selection is stored first
	 * so that returning to this screen reselects it.
	 */
	private void handleTimedInput() {
		int next = pollList();
		if (next > 0) {
			if (screen < 19) {
				screenHistory[screen] = getSelectedIndex();
			}
			enterScreen(next);
		}
	}

	/**
	 * Builds a screen. List screens reset the list through addRowText, which sets the title, the
	 * soft modes (a left, b right) and the leftAction and rightAction screen ids, then add rows
	 * whose target is the screen entered when that row is chosen. Action ids change data and
	 * recurse into another screen. Keys are cleared first so the press that opened the screen is
	 * not handled twice.
	 */
	private void enterScreen(int newScreen) {
		screen = newScreen;
		clearKeys();
		switch (screen) {
			case 2: {
				localeSelected = -1;
				if (localeSelected >= 0 && localeSelected < 0x8000) {
					enterScreen(200);
					return;
				}
				rowCount = labels[0].length;
				for (int idx = 0; idx < rowCount; idx++) {
					rowLabels[idx] = labels[0][idx];
				}
				listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				rowHeight = listFont.getHeight();
				smallRowHeight = smallFont.getHeight();
				// Spreads the language rows over the screen, keeping one small line free. For
				// example, 6 rows of 20 px with a 12 px small line leave 28 px: the gap is
				// min(28/7, 20) = 4 and the top offset is (28-4*5)/2 = 4.
				int freeSpace = 160 - smallRowHeight - rowCount * rowHeight;
				rowGap = Math.min(freeSpace / (rowCount+1), rowHeight);
				listTopY = (freeSpace - rowGap * (rowCount-1)) / 2;
				setSoftLabels(0);
				return;
			}
			case 4:
				achievedStage = 0;
				images[43] = null;
				// Main menu; its right soft key leads to screen 10, the exit confirmation, whose
				// left action 199 saves and quits.
				addRowText(33, 1, 5, 0, 10);
				addRowKey(34, 5);
				setRowHint(177);
				addRowKey(35, 6);
				setRowHint(178);
				addRowKey(36, 7);
				setRowHint(179);
				addRowKey(37, 8);
				setRowHint(180);
				addRowKeyWith(68, 9, 0);
				setRowHint(213);
				restoreSelection();
				return;
			case 5:
				achievedStage = 0;
				seatTotal = 6;
				// A saved event can be resumed: the first row resumes it (134) and the second
				// discards it (136).
				if (currentSlot.savedLevel > 0) {
					pendingLevel = currentSlot.savedLevel;
					gameKind = currentSlot.savedGameKind;
					eventTitleId = 41;
					if (pendingLevel >= 4) {
						eventTitleId = 42;
					}
					addRowText(eventTitleId, 1, 2, 0, 4);
					addRowKeyWith(78, 134, 0);
					setRowHint(222);
					addRowKeyWith(80, 136, 0);
					setRowHint(224);
					layoutList();
					return;
				}
				// With no bankroll left, the player is sent to screen 138 instead of the game
				// list.
				if (currentSlot.bankroll == 0) {
					enterScreen(138);
					return;
				}
				addRowText(34, 1, 2, 0, 4);
				addRowKey(39, 11);
				setRowHint(183);
				addRowKey(40, 12);
				setRowHint(184);
				addRowKey(41, 13);
				setRowHint(185);
				addRowKey(42, 14);
				setRowHint(186);
				restoreSelection();
				return;
			case 6:
				addRowText(35, 1, 2, 0, 4);
				addRowKey(43, 140);
				setRowHint(200);
				addRowKey(44, 16);
				setRowHint(201);
				addRowKey(45, 150);
				setRowHint(202);
				restoreSelection();
				return;
			case 7:
				addRowText(36, 7, 2, 0, 4);
				addRowKeyWith(54, 170, 0);
				addRowLabelText(null, getText(onOffTextId(0)));
				setRowHint(207);
				addRowKeyWith(55, 170, 1);
				addRowLabelText(null, getText(onOffTextId(1)));
				setRowHint(208);
				addRowKeyWith(56, 170, 2);
				addRowLabelText(null, getText(onOffTextId(2)));
				setRowHint(209);
				addRowKeyWith(57, 170, 4);
				addRowLabelText(null, getText(onOffTextId(4)));
				setRowHint(210);
				restoreSelection();
				return;
			case 8:
				addRowText(37, 1, 2, 0, 4);
				addRowKeyWith(66, 17, 0);
				setRowHint(211);
				addRowKeyWith(67, 18, 0);
				setRowHint(212);
				restoreSelection();
				return;
			case 9:
				addRowText(68, 0, 2, 0, 4);
				addTextLine("WPT7CardStud\n");
				addTextLine(versionText+"\n\n");
				addHeaderText(91);
				addHeaderText(90);
				layoutList();
				return;
			case 10:
				addRowText(38, 3, 4, 199, 4);
				addHeaderText(62);
				layoutList();
				return;
			case 11:
				addRowText(39, 1, 2, 0, 5);
				addRowKey(63, 0);
				// The three stake rows lead to the seat count screen 15 with gameKind 0, 1 and 2.
				addRowEx(formatCash(2) + " - " + formatCash(4), 15, 0);
				setRowHint(187);
				addRowEx(formatCash(10) + " - " + formatCash(20), 15, 1);
				setRowHint(187);
				addRowEx(formatCash(20) + " - " + formatCash(40), 15, 2);
				setRowHint(187);
				restoreSelection();
				return;
			case 12:
				pendingLevel = 0;
				eventTitleId = 40;
				addRowText(40, 1, 2, 0, 5);
				addRowKey(64, 0);
				// Buy-in rows; case 121 charges gameKind 3 to 5 from their argument.
				addRowEx(formatCash(80), 121, 3);
				setRowHint(188);
				addRowEx(formatCash(200), 121, 4);
				setRowHint(189);
				addRowEx(formatCash(400), 121, 5);
				setRowHint(190);
				restoreSelection();
				return;
			case 13:
				pendingLevel = 1;
				eventTitleId = 41;
				addRowText(41, 1, 2, 0, 5);
				addRowKey(64, 0);
				addRowEx(formatCash(50), 121, 6);
				setRowHint(191);
				addRowEx(formatCash(150), 121, 7);
				setRowHint(192);
				addRowEx(formatCash(300), 121, 8);
				setRowHint(193);
				restoreSelection();
				return;
			case 14:
				gameKind = 9;
				pendingLevel = 4;
				eventTitleId = 42;
				buyIn = 2000;
				// Entry needs a bankroll of 10000 but charges only the 2000 buy-in.
				if (currentSlot.bankroll < 10000) {
					enterScreen(139);
					return;
				}
				currentSlot.bankroll -= buyIn;
				currentSlot.addToStat(2, 1);
				startHand();
				return;
			case 15:
				gameKind = selectedArg();
				addRowText(65, 1, 2, 0, 11);
				// Rows labelled 5 down to 1; case 20 turns row n into seatTotal n+1.
				for (int idx = 5; idx > 0; idx--) {
					addRowEx("" + idx, 20, idx + 1);
					setRowHint(194 + idx - 1);
				}
				restoreSelection();
				return;
			case 16:
				addRowText(44, 1, 2, 0, 6);
				addRowKey(46, 146);
				setRowHint(205);
				addRowKey(47, 143);
				setRowHint(206);
				addRowKey(48, 145);
				setRowHint(204);
				restoreSelection();
				return;
			case 17:
				addRowText(66, 1, 2, 0, 8);
				addRowKeyWith(70, 160, 0);
				setRowHint(214);
				addRowKeyWith(71, 161, 0);
				setRowHint(215);
				addRowKeyWith(72, 162, 0);
				setRowHint(216);
				addRowKeyWith(77, 167, 0);
				setRowHint(221);
				restoreSelection();
				return;
			case 18:
				addRowText(67, 1, 2, 0, 8);
				addRowKeyWith(73, 163, 0);
				setRowHint(217);
				addRowKeyWith(74, 165, 0);
				setRowHint(219);
				addRowKeyWith(75, 166, 0);
				setRowHint(220);
				addRowKeyWith(76, 168, 0);
				restoreSelection();
				return;
			case 20:
				seatTotal = selectedArg();
				sound.stopMusic();
				startHand();
				return;
			case 121:
				gameKind = selectedArg();
				// Buy-in per event kind. A kind outside 3 to 8 keeps the previous buyIn.
				switch (gameKind) {
					case 3:
						buyIn = 80;
						break;
					case 4:
						buyIn = 200;
						break;
					case 5:
						buyIn = 400;
						break;
					case 6:
						buyIn = 50;
						break;
					case 7:
						buyIn = 150;
						break;
					case 8:
						buyIn = 300;
						break;
					default:
						break;
				}
				// Too little money leads to screen 133, which shows text 125 filled with the
				// buy-in.
				if (currentSlot.bankroll < buyIn) {
					enterScreen(133);
					return;
				}
				currentSlot.bankroll -= buyIn;
				currentSlot.addToStat(2, 1);
				startHand();
				return;
			case 130:
			case 131: {
				// Result screen. Its left action goes to 132 (continue or save) when another
				// ladder event follows (pendingLevel above 0), and to the main menu otherwise. A
				// positive achievedStage sends the player to the reward screen instead.
				int imageKind = 4;
				if (achievedStage > 0) {
					enterScreen(137);
					return;
				}
				if (pendingLevel > 0) {
					imageKind = 132;
				}
				addRowText(eventTitleId, 6, 0, imageKind, 0);
				addTextLine(pendingMessage);
				layoutList();
				return;
			}
			case 132:
				addRowText(eventTitleId, 1, 2, 0, 131);
				addRowKeyWith(78, 134, 0);
				setRowHint(222);
				addRowKeyWith(79, 135, 0);
				setRowHint(223);
				layoutList();
				return;
			case 133: {
				String msg = fillTemplate(125, buyIn, 0);
				addRowText(eventTitleId, 0, 2, 0, 5);
				addTextLine(msg);
				layoutList();
				return;
			}
			case 134:
				// Starts the pending event now and clears any saved one.
				currentSlot.savedLevel = 0;
				currentSlot.savedGameKind = 0;
				startHand();
				return;
			case 135:
				// Saves the ladder position and kind in the profile so that screen 5 can offer to
				// resume later.
				currentSlot.savedLevel = pendingLevel;
				currentSlot.savedGameKind = gameKind;
				pendingLevel = 0;
				saveGame();
				enterScreen(4);
				return;
			case 136:
				currentSlot.savedLevel = 0;
				currentSlot.savedGameKind = 0;
				enterScreen(5);
				return;
			case 137:
				// Stage only ever rises. A new stage reloads the menu images and saves the
				// profile.
				if (achievedStage > currentSlot.stage) {
					currentSlot.stage = achievedStage;
					updateImages(true);
					saveGame();
				}
				// Stage 3 also loads image 43, which paintList draws under the banner.
				if (achievedStage == 3) {
					if (loader == null) {
						loader = new ResourceLoader();
					}
					loader.loadImage(43);
					loader = null;
				}
				messageTitle = getText(98);
				messageWidth = fontLargeWhite.measureWidth(messageTitle);
				messageBody = "";
				messageState = 1;
				messageTimer = 500;
				messageY = 25;
				messageOpen = true;
				beginPanel("", 6, 0, 4, 0);
				addTextLine(pendingMessage);
				layoutList();
				return;
			case 138:
				addHeaderRow(34, 124, 4);
				return;
			case 139:
				addHeaderRow(eventTitleId, 126, 5);
				return;
			case 140:
				addRowText(43, 1, 2, 0, 6);
				// Slot list with each bankroll. The selection starts on the current slot rather
				// than on the stored history.
				for (int idx = 0; idx < 3; idx++) {
					addRowEx(profiles[idx].name, 141, idx);
					addRowLabelText(null, formatCash(profiles[idx].bankroll));
					setRowHint(200);
				}
				selectRow(currentSlotIndex);
				layoutList();
				return;
			case 141:
				// Switches to the chosen slot, saves it and reloads the menu images for that
				// profile's stage.
				currentSlotIndex = getSelectedIndex();
				currentSlot = profiles[currentSlotIndex];
				saveGame();
				updateImages(true);
				enterScreen(6);
				return;
			case 142:
				addRowText(46, 6, 2, 16, 16);
				// A fresh default profile replaces the slot before its name is edited;
				// updateNameEntry saves once the name is confirmed.
				profiles[currentSlotIndex] = null;
				profiles[currentSlotIndex] = new PlayerProfile(getText(53) + (currentSlotIndex+1), 500);
				currentSlot = profiles[currentSlotIndex];
				updateImages(true);
				beginNameEntry();
				layoutList();
				return;
			case 143:
				addRowText(47, 3, 4, 144, 16);
				addHeaderText(49);
				layoutList();
				return;
			case 144:
				profiles[currentSlotIndex] = null;
				profiles[currentSlotIndex] = new PlayerProfile(getText(53) + (currentSlotIndex+1), 500);
				currentSlot = profiles[currentSlotIndex];
				updateImages(true);
				saveGame();
				enterScreen(16);
				return;
			case 145:
				addRowText(48, 0, 2, 0, 16);
				// Tops up only below 50. The bankroll is raised to 500 and the amount added is
				// counted in stat 10.
				if (currentSlot.bankroll < 50) {
					int topUp = 500 - currentSlot.bankroll;
					currentSlot.bankroll = 500;
					currentSlot.addToStat(10, topUp);
					saveGame();
					addTextLine(fillTemplate(51, 500, 0));
				} else {
					addTextLine(fillTemplate(52, 50, 0));
				}
				layoutList();
				return;
			case 146:
				addRowText(46, 3, 4, 142, 16);
				addHeaderText(50);
				layoutList();
				return;
			case 150:
				addRowText(143, 10, 2, 151, 6);
				setHighlightAll();
				addRowKey(144, 0);
				addRowLabelText("", "" + currentSlot.name);
				addRowKey(145, 0);
				addRowLabelText("", formatCash(currentSlot.bankroll));
				addRowKey(146, 0);
				addRowLabelText("", "" + currentSlot.stats[1]);
				layoutList();
				return;
			case 151:
				addRowText(147, 10, 2, 152, 150);
				setHighlightAll();
				addRowKey(148, 0);
				addRowLabelText("", formatCash(currentSlot.stats[3]));
				addRowKey(149, 0);
				addRowLabelText("", "" + currentSlot.stats[2]);
				// Share of each place, truncated. An entry count of 0 is treated as 1 so the
				// division stays valid.
				for (int idx = 0; idx < 6; idx++) {
					int count = currentSlot.placeCounts[idx];
					int total = currentSlot.stats[2];
					if (total == 0) {
						total = 1;
					}
					int pct = count * 100 / total;
					addRowLabel(getText(128 + idx) + getText(150), 0);
					addRowLabelText("" + count, "" + pct + "%");
				}
				layoutList();
				return;
			case 152: {
				addRowText(151, 10, 2, 153, 151);
				setHighlightAll();
				int wins = currentSlot.stats[6];
				int losses = currentSlot.stats[7];
				int folded = currentSlot.stats[8];
				int total = currentSlot.stats[4];
				int wonUncalled = currentSlot.stats[5];
				int winPct = 0;
				int lossPct = 0;
				int foldedPct = 0;
				int wonUncalledPct = 0;
				if (total > 0) {
					// (x*1600/total + 8)/16 rounds x*100/total to the nearest percent. For
					// example, 2 of 3 gives 3200/3 = 1066, plus 8 is 1074, divided by 16 is 67.
					winPct = (wins * 1600 / total + 8) / 16;
					lossPct = (losses * 1600 / total + 8) / 16;
					foldedPct = (folded * 1600 / total + 8) / 16;
					wonUncalledPct = (wonUncalled * 1600 / total + 8) / 16;
				}
				addRowKey(152, 0);
				addRowLabelText("", winPct + "%");
				addRowKey(153, 0);
				addRowLabelText("", lossPct + "%");
				addRowKey(154, 0);
				addRowLabelText("", foldedPct + "%");
				addRowKey(155, 0);
				addRowLabelText("", wonUncalledPct + "%");
				addRowKey(156, 0);
				addRowLabelText("", formatCash(currentSlot.stats[9]));
				addRowKey(157, 0);
				addRowLabelText("", formatCash(currentSlot.stats[0]));
				System.out.println("FormatCash "+ currentSlot.stats[9] + " [" + formatCash(currentSlot.stats[9]) + "]");
				layoutList();
				return;
			}
			case 153:
				addRowText(158, 6, 2, 6, 152);
				setHighlightAll();
				addRowKey(159, 0);
				addRowLabelText(getText(160), getText(161));
				for (int idx = 0; idx < 9; idx++) {
					addRowKey(134 + idx, 0);
					addRowLabelText("" + currentSlot.handTypeWins[idx],
									"" + currentSlot.handTypeLosses[idx]);
				}
				layoutList();
				return;
			case 160:
				addHeaderRow(70, 81, 17);
				return;
			case 161:
				addHeaderRow(71, 82, 17);
				return;
			case 162:
				addHeaderRow(72, 83, 17);
				return;
			case 163:
				addHeaderRow(73, 84, 18);
				return;
			case 165:
				addHeaderRow(74, 85, 18);
				return;
			case 166:
				addHeaderRow(75, 86, 18);
				return;
			case 167:
				addHeaderRow(77, 87, 17);
				return;
			case 168:
				addHeaderRow(76, 88, 18);
				return;
			case 170: {
				int flagIdx = selectedArg();
				// Flips the flag, applies sound at once, saves, then rebuilds screen 7 so the on
				// or off texts show the new state.
				savedFlags[flagIdx] ^= 1;
				if (flagIdx == 0) {
					sound.setSoundEnabled(isToggleOn(0));
				}
				saveGame();
				enterScreen(7);
				return;
			}
			// The exit screen frees every image and then falls into 190, which loads the two intro
			// images and restarts the intro timer.
			case 191:
				for (int idx = 0; idx < 48; idx++) {
					images[idx] = null;
				}
				System.gc();
			case 190:
				applySoftModes(0, 0);
				loadImages();
				return;
			case 199:
				saveGame();
				enterScreen(191);
				return;
			case 200:
				// Loads the chosen language's texts before initGame, which needs getText, then
				// opens the loading screen.
				loadBabble("/language", null, localeSelected);
				initGame();
				enterScreen(3);
				return;
			default:
				break;
		}
	}

	/**
	 * Text-only page: no left soft key, and a right soft key that goes to screen extra.
	 */
	private void addHeaderRow(int textId, int rowValue, int extra) {
		addRowText(textId, 0, 2, 0, extra);
		addHeaderText(rowValue);
		layoutList();
	}

	/**
	 * Starts a game. Stake games (kinds 0 to 2) bring the bankroll to the table, and buy-in events
	 * pass -1. enterScreen(123) only records the screen id and clears keys; the inGame flag routes
	 * the next frames to updateGame.
	 */
	private void startHand() {
		beginPanel(null, 0, 8, 0, 4);
		saveGame();
		int tableLevel = gameKind < 3 ? currentSlot.bankroll : -1;
		currentTable = Solitaire.newGame(seatTotal, gameKind, pendingLevel, 0, tableLevel, currentSlot.name);
		if (isToggleOn(4)) {
			currentTable.options |= Solitaire.OPT_DOUBLE_BETS;
		}
		inGame = true;
		enterScreen(123);
		clearKeys();
		System.gc();
		betPhase = 0;
		showingHand = false;
		needSetup = true;
		panelState = 0;
		updateGame();
	}

	/**
	 * Ends a game and copies its results into the profile. nextAction 2 means an event has
	 * finished: places are assigned, prizes paid and the ladder moved on. Any other value, such as
	 * 999 from the game menu, skips placing. The table is released, the profile saved and
	 * nextScreen entered.
	 */
	private void settleHand(int nextAction) {
		int nextScreen = 4;
		int nextLevel = 0;
		switch (gameKind) {
		case 0:
		case 1:
		case 2:
			currentTable.mergeHumanBankroll();
			currentSlot.bankroll = currentTable.seats[0].chips;
			currentSlot.updateMax(0, currentSlot.bankroll);
			currentSlot.updateMax(9, currentTable.seats[0].biggestPot);
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9: {
			short prize = 0;
			achievedStage = 0;
			if (nextAction == 2) {
				nextScreen = 130;
				currentTable.assignFinishPlaces();
				placeIndex = currentTable.seats[0].finishPlace - 1;
				// Only ladder levels 0, 3 and 6 pay prizes and count places. A place beyond the
				// prize list pays 0.
				if (pendingLevel == 0 || pendingLevel == 3 || pendingLevel == 6) {
					short[] prizes = Player2.prizeTable[gameKind];
					if (placeIndex < prizes.length) {
						prize = prizes[placeIndex];
					}
					currentSlot.bankroll += prize;
					currentSlot.updateMax(0, currentSlot.bankroll);
					currentSlot.placeCounts[placeIndex]++;
				}
				// Ladder moves: level 0 win gives stage 1; level 1 win goes to 3 and second place
				// to 2; level 2 win goes to 3; level 3 win gives stage 2; level 4 win goes to 6
				// and second place to 5; level 5 win goes to 6; level 6 win gives stage 3. Any
				// other result returns pendingLevel to 0.
				switch (placeIndex) {
				case 0:
					resultTextId = firstPlaceTexts[pendingLevel];
					switch (pendingLevel) {
					case 0:
						achievedStage = 1;
						break;
					case 1:
					case 2:
						nextLevel = 3;
						break;
					case 3:
						achievedStage = 2;
						break;
					case 4:
					case 5:
						nextLevel = 6;
						break;
					case 6:
						achievedStage = 3;
						currentSlot.addToStat(1, 1);
						break;
					default:
						break;
					}
					break;
				case 1:
					resultTextId = secondPlaceTexts[pendingLevel];
					switch (pendingLevel) {
					case 1:
						nextLevel = 2;
						break;
					case 4:
						nextLevel = 5;
						break;
					default:
						break;
					}
					break;
				case 2:
					resultTextId = thirdPlaceTexts[pendingLevel];
					break;
				default:
					resultTextId = otherPlaceTexts[pendingLevel];
					break;
				}
				pendingLevel = nextLevel;
				pendingMessage = null;
				// The '$' in the result text gets the prize and the '#' gets the place name text
				// 128+placeIndex.
				if (resultTextId > 0) {
					pendingMessage = fillTemplate(resultTextId, prize, (128 + placeIndex));
				}
			}
			currentSlot.addToStat(3, prize);
			break;
		}
		default:
			break;
		}
		CardPlayer player = currentTable.seats[0];
		currentSlot.updateMax(0, player.peakChips);
		int total = currentTable.handsPlayed;
		int won = player.showdownsWon;
		int lost = player.showdownsLost;
		int folded = player.foldCount;
		// Hands won without a showdown. The total is replaced by the sum of the four categories so
		// the percentages on screen 152 always add up.
		int wonUncalled = player.handsWon - player.showdownsWon;
		int sumTotal = won + lost + folded + wonUncalled;
		if (total != sumTotal) {
			total = sumTotal;
		}
		currentSlot.addToStat(4, total);
		currentSlot.addToStat(5, wonUncalled);
		currentSlot.addToStat(6, won);
		currentSlot.addToStat(7, lost);
		currentSlot.addToStat(8, folded);
		for (int idx = 0; idx < 9; idx++) {
			currentSlot.handTypeWins[idx] += player.winsByHandType[idx];
			currentSlot.handTypeLosses[idx] += player.lossesByHandType[idx];
		}
		currentTable = null;
		saveGame();
		System.gc();
		inGame = false;
		if (nextScreen >= 0) {
			enterScreen(nextScreen);
		}
	}

	/**
	 * Puts amount right after the first '$', keeping the '$', then replaces the first '#' with
	 * text placeholderId. For example, "Won $ for #" with 150 becomes "Won $150 for " followed by
	 * that text.
	 */
	private String fillTemplate(int textId, int amount, int placeholderId) {
		String str = getText(textId);
		int dollar = str.indexOf('$');
		if (dollar >= 0) {
			String fixed = str.substring(0, dollar + 1) + amount;
			if (dollar < str.length() - 1) {
				fixed += str.substring(dollar + 1);
			}
			str = fixed;
		}
		int hash = str.indexOf('#');
		if (hash >= 0) {
			String fixed = str.substring(0, hash) + getText(placeholderId);
			if (hash < str.length() - 1) {
				fixed += str.substring(hash + 1);
			}
			str = fixed;
		}
		return str;
	}

	/**
	 * Up to six digits the result is "$" plus the digits, so 1500 gives "$1500". Longer numbers
	 * keep the leading digits, a point and the digits up to position 4, then a suffix character:
	 * 1234567 gives "$1.234" plus the character with code 109, and ten digits use code 98.
	 */
	private static String formatCash(int amount) {
		String digits = "" + amount;
		int len = digits.length();
		if (len <= 6) {
			return "$" + digits;
		}
		int cut;
		int suffix;
		if (len < 7) {
			cut = len - 3;
			suffix = 107;
		} else if (len < 10) {
			cut = len - 6;
			suffix = 109;
		} else {
			cut = len - 9;
			suffix = 98;
		}
		String str = "$" + digits.substring(0, cut) + "." + digits.substring(cut, 4) + (char)suffix;
		return str;
	}

	/**
	 * Picks the painter for the current menu screen; list screens fall to the default.
	 */
	private void paintScreen(Graphics g) {
		switch (screen) {
			case 0:
				return;
			case 1:
				paintMenuBackdrop(g, true);
				return;
			case 2:
				paintTitleList(g);
				return;
			case 3:
				switch (loadPhase) {
					case 1:
						g.setClip(0, 0, 128, 160);
						g.setColor(0xffffff);
						g.fillRect(0, 0, 128, 160);
						Image image = images[0];
						if (image != null) {
							int y = (160-image.getHeight()) >> 1;
							g.drawImage(image, (128-image.getWidth()) >> 1, y, 20);
						}
						break;
					case 2:
						paintMenuBackdrop(g, false);
						break;
					default:
						break;
				}
				return;
			case 142:
				clearScreen(g);
				paintNameEntry(g, true);
				return;
			case 190:
				paintIntro(g, true);
				return;
			case 191:
				paintIntro(g, false);
				return;
			default:
				clearScreen(g);
				paintList(g);
				return;
		}
	}

	/**
	 * A failed load leaves the images null. The intro timer restarts from now.
	 */
	private void loadImages() {
		try {
			introImage = Image.createImage("/mf0.png");
			casinoImage = Image.createImage("/casino.png");
		} catch (IOException e1) {}
		introStartTime = System.currentTimeMillis();
		pausedFor = 0L;
	}

	private void releaseImages() {
		introImage = null;
		casinoImage = null;
		System.gc();
	}

	/**
	 * Adds the last pause length to the start time, so time spent paused does not count.
	 */
	private boolean isIntroDone() {
		if (pausedFor != 0L) {
			introStartTime += pausedFor;
			pausedFor = 0L;
		}
		if (System.currentTimeMillis()-introStartTime > introTimeout) {
			return true;
		}
		return false;
	}

	/**
	 * Splash (true): during the first 2 s the logo slides in from the right, until 3.5 s its lower
	 * strip opens outward from the centre, then the full logo shows; the timeout is 4.5 s. Exit
	 * (false): the logo and three text lines, with a 4 s timeout.
	 */
	private void paintIntro(Graphics g, boolean splash) {
		int casinoY = (160 - casinoImage.getHeight()) >> 1;
		int casinoX = (128 - casinoImage.getWidth()) >> 1;
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		if (getHeight() > 160 || getWidth() > 128) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.fillRect(0, 0, getWidth(), getHeight());
		} else {
			g.setClip(0, 0, 128, 160);
			g.fillRect(0, 0, 128, 160);
		}
		g.fillRect(0, 0, 128, 160);
		g.drawImage(introImage, (128-introImage.getWidth()) >> 1,
								(160-introImage.getHeight()) >> 1, 20);
		if (pausedFor != 0L) {
			introStartTime += pausedFor;
			pausedFor = 0L;
		}
		int elapsed = (int) (System.currentTimeMillis() - introStartTime);
		if (splash) {
			introTimeout = 4500;
			int casinoW = casinoImage.getWidth() - 9;
			if (elapsed >= 2000) {
				if (elapsed < 3500) {
					g.setClip(casinoX, casinoY, casinoW, 22);
					g.drawImage(casinoImage, casinoX, casinoY, 20);
					int flashX = 0;
					// Reveal width: at 2750 ms, halfW = 750*64/1500 = 32, so a 64-pixel strip
					// centred on x 64 is drawn.
					int halfW = ((elapsed-2000) * 64) / 1500;
					g.setClip(64-halfW-1, casinoY+22, halfW*2+2, 7);
					g.drawImage(casinoImage, casinoX, casinoY, 20);
					g.setColor(0xffffff);
					g.drawRect(64-halfW, casinoY+22, 1, 7);
					g.drawRect(64+halfW, casinoY+22, 1, 7);
					return;
				} else {
					g.setClip(casinoX, casinoY, 128, 29);
					g.drawImage(casinoImage, casinoX, casinoY, 20);
					return;
				}
			} else {
				int slideX0;
				int slideX1;
				// The logo's leading 24-pixel part moves in from x 128. With casinoX 20, at 1000
				// ms slideX0 = 128 - 108*1000/2000 = 74.
				if ((slideX1 = (slideX0 = 128 - (((128-casinoX)*elapsed) / 2000)) + 24) > 128) {
					slideX1 = 128;
				}
				g.setClip(slideX0, casinoY, slideX1-slideX0, 22);
				g.drawImage(casinoImage, slideX0, casinoY, 20);
				int startX = slideX0 + 24;
				// The part right of the moving segment is drawn at its final place.
				int endX = casinoX + casinoW;
				if (startX < endX) {
					g.setClip(startX, casinoY, endX-startX, 22);
					g.drawImage(casinoImage, casinoX, casinoY, 20);
				}
				return;
			}
		} else {
			introTimeout = 4000;
			g.setClip(casinoX, casinoY, 128, 22);
			g.drawImage(casinoImage, casinoX, casinoY, 20);
			g.setClip(0, 0, 128, 160);
			Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			int height = font.getHeight();
			g.setFont(font);
			g.setColor(0xffffff);
			g.drawString("www.publisher.example/cardstud", 64, 120, Graphics.TOP|Graphics.HCENTER);
			g.drawString("\u00a9 2006", 64, 20-(height+1)/2, Graphics.TOP|Graphics.HCENTER);
			g.drawString("Example Publisher, Inc.", 64, 20+(height+1)/2, Graphics.TOP|Graphics.HCENTER);
		}
	}

	private void paintMenuBackdrop(Graphics g, boolean showHint) {
		Image image;
		// The backdrop sits one quarter of the free height from the top.
		if ((image = images[16]) != null) {
			int y = (160-image.getHeight()) >> 2;
			g.drawImage(image, (128-image.getWidth()) >> 1, y, 20);
		}
		paintProgressBar(g);
		// The hint blinks, shown every other 256 ms.
		if (showHint && (frameTimeAccum & 0x100L) != 0L) {
			fontSmallWhite.drawString(g, getText(6), 64, 149, Graphics.HCENTER|Graphics.BOTTOM);
		}
	}

	private void paintProgressBar(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(16, 152, 96, 5);
		g.setColor(180, 0, 0);
		g.drawRect(15, 151, 97, 6);
		// Progress 0 to 256 maps linearly to 0 to 94 pixels; 128 gives 47.
		int barW = lerpEased(0, 94, loadProgress, 0x100, 0);
		g.setColor(213, 45, 50);
		g.fillRect(17, 153, barW, 3);
	}

	private void clearScreen(Graphics g) {
		g.setColor(0x064d70);
		g.fillRect(0, 0, 128, 160);
	}

	private static void setHeaderHeight(int extra) {
		// Title image height plus 2, but at least 15.
		headerHeight = Math.max(images[9].getHeight()+2, 15) + extra;
	}

	private void setupFonts() {
		Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font large = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		setHeaderHeight(0);
		margin = 5;
		// Uses the large device font when 7 rows fit under the header. The bitmap fonts set the
		// row heights, the screen history is cleared, and fontsLoaded switches the soft keys to
		// the bitmap font.
		int fit = (160 - headerHeight) / large.getHeight();
		if (fit >= 7) {
			listFont = large;
			smallFont = plain;
		} else {
			listFont = plain;
			smallFont = small;
		}
		rowHeight = fontLargeWhite.getLineHeight();
		smallRowHeight = fontSmallWhite.getLineHeight()+1;
		versionText = "v: 1.3.4";
		for (int idx = 0; idx < 19; idx++) {
			screenHistory[idx] = 0;
		}
		fontsLoaded = true;
	}

	private void addRowText(int textId, int a, int b, int c, int d) {
		beginPanel(getText(textId), a, b, c, d);
	}

	/**
	 * Clears the list and sets the title, the soft modes (a left, b right) and the leftAction and
	 * rightAction screen ids. Text pages wrap to the screen width minus the margins.
	 */
	private void beginPanel(String text, int a, int b, int c, int d) {
		resetList();
		titleText = text;
		applySoftModes(a, b);
		leftAction = c;
		rightAction = d;
		wrapWidth = 128-2*margin;
		rowAnchor = Graphics.TOP|Graphics.LEFT;
		altAnchor = Graphics.TOP|Graphics.LEFT;
		valueAnchor = Graphics.TOP|Graphics.RIGHT;
		centerAnchor = Graphics.TOP|Graphics.HCENTER;
		rightX = 96;
		rightValueX = 128-margin;
		String statusText = currentSlot.name + ": " + formatCash(currentSlot.bankroll);
	}

	/**
	 * Empties the list. rowArg is left alone because addRowEx writes it for every row it adds.
	 */
	private void resetList() {
		setHeaderHeight(0);
		rowCount = 0;
		layoutDone = false;
		highlightAll = false;
		hasScroll = false;
		hasHint = false;
		compactHeader = false;
		scrollTop = 0;
		selectedRow = -1;
		hoverRow = -1;
		firstSelectable = -1;
		lastSelectable = -1;
		leftAction = 0;
		rightAction = 0;
		for (int idx = 0; idx < 12; idx++) {
	        rowLabels[idx] = null;
	        rowRightText[idx] = null;
	        rowValueText[idx] = null;
	        rowHint[idx] = -1;
	        rowTarget[idx] = 0;
		}
		wrappedLines.removeAllElements();
		System.gc();
	}

	private static void setHighlightAll() {
		highlightAll = true;
	}

	private void addRowKey(int textId, int arg) {
		addRowLabel(getText(textId), arg);
	}

	private void addRowKeyWith(int textId, int value, int extra) {
		addRowEx(getText(textId), value, extra);
	}

	private void addRowLabel(String text, int selectable) {
		addRowEx(text, selectable, 0);
	}

	/**
	 * Does nothing once wrapped text exists or 12 rows are full. The first selectable row becomes
	 * the default selection.
	 */
	private void addRowEx(String text, int selectable, int arg) {
		if (!wrappedLines.isEmpty()) {
			return;
		}
		if (rowCount < 12) {
	        rowLabels[rowCount] = text;
	        rowTarget[rowCount] = selectable;
	        rowArg[rowCount] = arg;
	        if (selectable > 0) {
				if (firstSelectable < 0) {
		            firstSelectable = rowCount;
		            selectedRow = rowCount;
				}
	            lastSelectable = rowCount;
	        }
	        rowCount++;
		}
	}

	/**
	 * Sets the two right-hand texts of the most recent row; null keeps the existing text. A row
	 * must already exist.
	 */
	private static void addRowLabelText(String left, String right) {
		int last = rowCount-1;
	    if (left != null) {
	        rowRightText[last] = left;
		}
	    if (right != null) {
	        rowValueText[last] = right;
		}
	}

	private static void setRowHint(int hint) {
		rowHint[rowCount-1] = hint;
		hasHint = true;
	}

	/**
	 * Text is added only to a page without rows.
	 */
	private void addHeaderText(int textId) {
		if (rowCount > 0) {
			return;
		}
		wrapText(getText(textId));
	}

	private void addTextLine(String text) {
		if (rowCount > 0) {
			return;
		}
		wrapText(text);
	}

	/**
	 * Reselects the stored row (if it is selectable), then lays out the list.
	 */
	private void restoreSelection() {
		selectRow(screenHistory[screen]);
		layoutList();
	}

	/**
	 * Lays out the list between the header and y 149. Half a small line is reserved at top and
	 * bottom, plus a name line unless compactHeader and a hint line when rows have hints. Items
	 * are spread with gaps of at most half a line: for example, a 100 px span with 5 rows of 12
	 * leaves 40, so the gap is min(40/6, 6) = 6 and the top offset is (40-24)/2 = 8.
	 */
	private void layoutList() {
		listY = headerHeight + (smallRowHeight>>1);
		listBottom = 149 - (smallRowHeight>>1);
		if (!compactHeader) {
			listY += smallRowHeight;
		}
		if (hasHint) {
			listBottom -= smallRowHeight;
		}
		if (!layoutDone) {
			int span;
			visibleRows = (span = listBottom-listY)/rowHeight;
			visibleLines = span / smallRowHeight;
			int shown;
			int lineH;
			if (rowCount > 0) {
				itemTotal = rowCount;
				itemsPerPage = visibleRows;
				shown = Math.min(rowCount, visibleRows);
				lineH = rowHeight;
			} else {
				itemTotal = wrappedLines.size();
				itemsPerPage = visibleLines;
				shown = Math.min(wrappedLines.size(), visibleLines);
				lineH = smallRowHeight;
			}
			int gap;
			rowGap = Math.min((gap = span - shown*lineH)/(shown+1), (lineH+1)/2);
			listTopY = (gap - rowGap*(shown-1))/2;
			listY += listTopY;
			listHeight = rowGap*(shown-1) + shown*lineH;
			hasScroll = itemTotal > itemsPerPage;
			scrollFlags = 0;
			layoutDone = true;
		}
		updateHint();
		// Scrolls down until the selected row is on screen, then snaps the cursor there.
		while (selectedRow > scrollTop+visibleRows-1) {
			scrollTop++;
		}
		setScrollState(1);
	}

	/**
	 * Paints a list screen: the header or the reward banner, rows from scrollTop (the selected and
	 * hover rows in red, or all rows small white when highlightAll), the cursor images, scrollbars
	 * and the hint marquee.
	 */
	private void paintList(Graphics g) {
		g.setClip(0, 0, 128, 160);
		if (achievedStage > 0) {
			if (achievedStage == 3 && images[43] != null) {
				g.drawImage(images[43], 64, 147, 33);
			}
			paintMessage(g);
		} else {
			int titleY = headerHeight;
			if (titleText != null) {
				g.drawImage(images[9], 0, 0, 20);
				drawText(g, titleText, margin+0, 0, 532);
			}
			if (!compactHeader) {
				fontSmallRed.drawString(g, currentSlot.name, margin, titleY, 20);
				fontSmallRed.drawString(g, formatCash(currentSlot.bankroll), 128-margin-1, titleY, 24);
			}
		}
		g.setClip(0, 0, 128, 160);
		int rowY = listY;
		if (rowCount > 0) {
			int labelX = margin;
			if (selectedRow >= 0) {
				g.drawImage(images[9], cursorX, cursorDrawY+0, 36);
				labelX = margin+11;
			}
			for (int row = scrollTop; row < scrollTop+visibleRows && row < rowCount; row++) {
				BitmapFont face;
				if (highlightAll) {
					face = fontSmallWhite;
				} else if (row != selectedRow && row != hoverRow) {
					face = fontLargeWhite;
				} else {
					face = fontLargeRed;
				}
				if (row == selectedRow) {
					g.drawImage(images[menuImageId], 2, cursorY, 36);
				}
				face.drawString(g, rowLabels[row], labelX, rowY, rowAnchor);
				if (rowRightText[row] != null) {
					face.drawString(g, rowRightText[row], rightX, rowY, valueAnchor);
				}
				if (rowValueText[row] != null) {
					face.drawString(g, rowValueText[row], rightValueX, rowY, valueAnchor);
				}
				rowY += rowHeight + rowGap;
			}
		} else if (!wrappedLines.isEmpty()) {
			for (int row = scrollTop; row < scrollTop+visibleLines && row < wrappedLines.size(); row++) {
				fontSmallWhite.drawString(g, (String)wrappedLines.elementAt(row), margin, rowY, altAnchor);
				rowY += smallRowHeight + rowGap;
			}
		}
		if (hasScroll) {
			// Scrollbar position and size in proportion to the list. With 12 rows, 6 per page,
			// scrollTop 3 and height 90, the bar starts 22 px down and is 45 px tall.
			int barTop = listY + scrollTop*listHeight/itemTotal;
			int barH = itemsPerPage*listHeight/itemTotal;
			g.setColor(0);
			g.fillRect(0, listY-1, 3, listHeight+2);
			g.fillRect(125, listY-1, 3, listHeight+2);
			g.setColor(248, 163, 176);
			g.fillRect(0, barTop, 2, barH);
			g.fillRect(126, barTop, 2, barH);
		}
		if (hintText.length() > 0) {
			fontSmallWhite.drawString(g, hintText, hintX, 147, 36);
		}
	}

	/**
	 * Language list painted with the device font, using the listTopY and rowGap computed when
	 * screen 2 was entered.
	 */
	private static void paintTitleList(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setFont(listFont);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		int rowY = listTopY;
		for (int idx = 0; idx < rowCount; idx++) {
			g.setColor(0xffffff);
			if (idx == selectedRow) {
				g.setColor(0xff0000);
			}
			g.drawString(rowLabels[idx], 64, rowY, Graphics.HCENTER|Graphics.TOP);
			rowY += rowHeight + rowGap;
		}
	}

	/**
	 * Panel contents, without scrolling. The title sits above the box by the edge sprite's height,
	 * and rows start at the panel's listTopY.
	 */
	private void paintSideList(Graphics g, int x, int y) {
		g.setClip(0, 0, 128, 160);
		fontSmallBlack.drawString(g, titleText, x+4, y-spriteTable[spritePanelEdge][4], 36);
		int rowY = y + listTopY;
		if (rowCount > 0) {
			for (int row = 0; row < itemTotal; row++) {
				BitmapFont face;
				if (row == selectedRow) {
					face = fontSmallRed;
				} else {
					face = fontSmallWhite;
				}
				face.drawString(g, rowLabels[row], x+4, rowY, rowAnchor);
				if (rowValueText[row] != null) {
					face.drawString(g, rowValueText[row], 128-x-4, rowY, valueAnchor);
				}
				rowY += rowHeight + rowGap;
			}
		} else if (!wrappedLines.isEmpty()) {
			for (int row = 0; row < itemTotal; row++) {
				fontSmallWhite.drawString(g, (String)wrappedLines.elementAt(row), 64, rowY, centerAnchor);
				rowY += smallRowHeight + rowGap;
			}
		}
	}

	/**
	 * Applies list keys and returns the screen chosen by pickAction, or 0. Rows step once per
	 * press to the next selectable row, wrapping around, and scrollTop follows. Text pages scroll
	 * one line per frame while a key is held.
	 */
	private int pollList() {
		scrollFlags = 0;
		if (rowCount > 0) {
			if (selectedRow >= 0) {
				int moved = 0;
				if ((pressedKeys & 0x8100) != 0) {
					if (selectedRow < lastSelectable) {
						// The do-while skips rows that are not selectable. It only runs below
						// lastSelectable, so it always stops on a selectable row.
						do {
							selectedRow++;
						} while (rowTarget[selectedRow] <= 0);
						while (selectedRow > scrollTop+visibleRows-1) {
							scrollTop++;
						}
					} else {
						selectedRow = firstSelectable;
						scrollTop = 0;
					}
					moved = 1;
				}
				if ((pressedKeys & 0x2004) != 0) {
					if (selectedRow > firstSelectable) {
						do {
							selectedRow--;
						} while (rowTarget[selectedRow] <= 0);
						while (selectedRow < scrollTop) {
							scrollTop--;
						}
					} else {
						// Wrapping to the end shows the last full page.
						selectedRow = lastSelectable;
						scrollTop = rowCount - visibleRows;
						if (scrollTop < 0) {
							scrollTop = 0;
						}
					}
					moved = 1;
				}
				if (moved != 0) {
					updateHint();
					setScrollState(2);
				}
				if (selectedRow > firstSelectable) {
					scrollFlags |= 1;
				}
				if (selectedRow < lastSelectable) {
					scrollFlags |= 2;
				}
			} else {
				// A list with no selectable row scrolls its view instead.
				if ((pressedKeys & 0x8100) != 0 && scrollTop < rowCount - visibleRows) {
					scrollTop++;
				}
				if ((pressedKeys & 0x2004) != 0 && scrollTop > 0) {
					scrollTop--;
				}
				if (scrollTop > 0) {
					scrollFlags |= 1;
				}
				if (scrollTop < rowCount - visibleRows) {
					scrollFlags |= 2;
				}
			}
		} else if (!wrappedLines.isEmpty()) {
			if ((heldKeys & 0x8100) != 0 && scrollTop < wrappedLines.size() - visibleLines) {
				scrollTop++;
			}
			if ((heldKeys & 0x2004) != 0 && scrollTop > 0) {
				scrollTop--;
			}
			if (scrollTop > 0) {
				scrollFlags |= 1;
			}
			if (scrollTop < wrappedLines.size() - visibleLines) {
				scrollFlags |= 2;
			}
		}
		updateCursor();
		return pickAction();
	}

	/**
	 * Looks up the selected row's hint and restarts the marquee just off the right edge.
	 */
	private void updateHint() {
		int action = 0;
		if (selectedRow >= 0) {
			action = rowHint[selectedRow];
		}
		if (action > 0) {
	        hintText = getText(action);
		} else {
	        hintText = "";
		}
	    hintX = 136;
	    hintWidth = fontSmallRed.measureWidth(hintText);
	}

	/**
	 * The cursor goes 3 px below the selected row. State 1 snaps it there; state 2 starts a 200 ms
	 * slide from the previous target.
	 */
	private static void setScrollState(int state) {
		scrollState = state;
		if (selectedRow < 0) {
			cursorY = -1;
			return;
		}
		if (state == 1 || state == 2) {
			cursorY = listY + (selectedRow-scrollTop)*(rowHeight+rowGap) + rowHeight + 3;
		}
		switch(scrollState) {
			case 1:
				cursorX = 8;
				cursorDrawY = cursorY-1;
				cursorToY = cursorDrawY;
				cursorTimer = 0;
				scrollState = 0;
				return;
			case 2:
				cursorFromY = cursorToY;
				cursorToY = cursorY-1;
				cursorDrawY = cursorFromY;
				cursorTimer = 200;
				scrollState = 3;
				return;
			default:
				scrollState = 0;
				return;
		}
	}

	/**
	 * Advances the cursor slide and the marquee. When the hint has fully left at -4 it wraps back
	 * to 132.
	 */
	private void updateCursor() {
		elapsedMs = (int) (elapsedMs + frameDeltaMs);
		if (scrollState == 3) {
			cursorTimer = (int) (cursorTimer - frameDeltaMs);
			if (cursorTimer <= 0) {
				scrollState = 0;
				cursorDrawY = cursorToY;
			} else {
				// Mode 18 reverses the countdown and eases it. With the timer at 100 of 200, t =
				// 512 becomes 724 of 1024, about 71% of the way.
				cursorDrawY = lerpEased(cursorFromY, cursorToY, cursorTimer, 200, 18);
			}
		}
		hintX -= 2;
		if (hintX < -4-hintWidth) {
			hintX = 132;
		}
	}

	/**
	 * Left soft modes 1, 6, 7 and 10 take the select keys (0x21020) to mean the selected row's
	 * target, or leftAction when the row has none. Other left modes only act on 0x20000. Right
	 * modes 2 and 11 accept 0x40000 or 0x80000, the others only 0x40000. When both sides fire, the
	 * right action wins.
	 */
	private int pickAction() {
		int action = 0;
		switch (softLeftMode) {
			case 1:
			case 6:
			case 7:
			case 10:
				if ((pressedKeys & 0x21020) != 0) {
					if (selectedRow >= 0) {
						action = rowTarget[selectedRow];
					}
					if (action <= 0) {
						action = leftAction;
					}
				}
				break;
			default:
				if ((pressedKeys & 0x20000) != 0) {
					action = leftAction;
				}
				break;
		}
		switch (softRightMode) {
			case 2:
			case 11:
				if ((pressedKeys & 0xc0000) != 0) {
					action = rightAction;
				}
				break;
			default:
				if ((pressedKeys & 0x40000) != 0) {
					action = rightAction;
				}
				break;
		}
		return action;
	}

	private static int getSelectedIndex() {
		return selectedRow;
	}

	private static int selectedArg() {
		return rowArg[selectedRow];
	}

	/**
	 * A row that is not selectable keeps the current selection, so a stored index cannot land on a
	 * label row.
	 */
	private static void selectRow(int row) {
		if (rowTarget[row] > 0) {
			selectedRow = row;
		}
	}

	/**
	 * The trim drops spaces left at a break.
	 */
	private void addWrappedPart(String s, int start, int end) {
		String part = s.substring(start, end);
		wrappedLines.addElement(part.trim());
	}

	/**
	 * Greedy word wrap to wrapWidth, measured in fontSmallWhite. lineStart marks the open line and
	 * lineEnd its last space. At each space the line so far is measured; while it is too wide, it
	 * is cut at the previous space, or here when there is none, so an overlong word takes a line
	 * of its own. Characters below ' ', such as a newline, end a line, and spaces at the start of
	 * a line are skipped.
	 */
	private void wrapText(String s) {
		int lineStart = 0;
		int lineEnd = 0;
		int pos = 0;
		int breakFlag = 0;
		while (pos < s.length()) {
			char ch;
			if ((ch = s.charAt(pos)) <= ' ') {
				if (ch < ' ') {
					breakFlag = 1;
				} else if (pos == lineStart) {
					pos++;
					lineEnd = pos;
					lineStart = pos;
					continue;
				}
				int spaceAt = pos;
				int width = fontSmallWhite.measureWidthRange(s, lineStart, pos - lineStart);
				// Each pass emits one line and re-measures the remainder up to this space.
				while (width > wrapWidth) {
					if (lineStart == lineEnd) {
						lineEnd = pos;
					}
					addWrappedPart(s, lineStart, lineEnd);
					lineStart = lineEnd + 1;
					lineEnd = pos;
					if (pos > lineStart) {
						width = fontSmallWhite.measureWidthRange(s, lineStart, pos- lineStart);
					} else {
						width = 0;
					}
					if (width == 0) {
						breakFlag = 0;
					}
				}
				lineEnd = spaceAt;
				if (breakFlag != 0) {
					addWrappedPart(s, lineStart, pos);
					lineEnd = pos + 1;
					lineStart = pos + 1;
					breakFlag = 0;
				}
			}
			pos++;
		}
		// The tail after the last space gets the same overflow check, then becomes the last line.
		if (pos > lineStart) {
			int lastWidth;
			if ((lastWidth = fontSmallWhite.measureWidthRange(s, lineStart, pos - lineStart)) > wrapWidth) {
				if (lineStart == lineEnd) {
					lineEnd = pos;
				}
				addWrappedPart(s, lineStart, lineEnd);
				lineStart = lineEnd + 1;
			}
			addWrappedPart(s, lineStart, pos);
		}
	}

	/**
	 * Editing always acts on the last character; its charSet position seeds charIndex, or 0 when
	 * it is not in the set.
	 */
	private void beginNameEntry() {
		nameLen = currentSlot.name.length();
		currentSlot.name.getChars(0, nameLen, nameChars, 0);
		charIndex = charSet.indexOf(nameChars[nameLen-1]);
		if (charIndex < 0) {
			charIndex = 0;
		}
		blinkMs = 0;
		blinkOn = 1;
		keyRepeatMs = 200L;
		keyRepeatDelay = 200;
	}

	/**
	 * Held up or down steps the last character through charSet with wrap-around, repeating faster
	 * the longer it is held. Left, key -8 or digit 4 removes the last character but keeps at least
	 * one; right or digit 6 adds one, up to 8. Select stores the name and saves. Returns
	 * pickAction's screen.
	 */
	private int updateNameEntry() {
		keyRepeatMs += frameDeltaMs;
		blinkMs = (int) (blinkMs + frameDeltaMs);
		if (blinkMs >= 150) {
			blinkMs = 0;
			blinkOn ^= 1;
		}
		int last = nameLen-1;
		if (keyRepeatMs >= keyRepeatDelay) {
			if ((heldKeys & 0x8100) != 0) {
				if (charIndex == 0) {
					charIndex = charSet.length()-1;
				} else {
					charIndex--;
				}
				nameChars[last] = charSet.charAt(charIndex);
				keyRepeatMs = 0L;
				if (keyRepeatDelay > 80) {
					keyRepeatDelay -= 10;
				}
			} else if ((heldKeys & 0x2004) != 0) {
				if (charIndex == charSet.length()-1) {
					charIndex = 0;
				} else {
					charIndex++;
				}
				nameChars[last] = charSet.charAt(charIndex);
				keyRepeatMs = 0L;
				if (keyRepeatDelay > 80) {
					keyRepeatDelay -= 10;
				}
			} else {
				// With no key held the timer is reset so the next press acts at once (200 is not
				// below 200).
				keyRepeatMs = 200L;
				keyRepeatDelay = 200;
			}
		}
		if ((pressedKeys & 0x90010) != 0 && last > 0) {
			nameChars[last] = 0;
			last--;
			nameLen--;
			charIndex = charSet.indexOf(nameChars[last]);
			if (charIndex < 0) {
				charIndex = 0;
			}
		} else if ((pressedKeys & 0x4040) != 0 && last < 7) {
			last++;
			nameLen++;
			if (nameChars[last] == 0) {
				nameChars[last] = charSet.charAt(charIndex);
			} else {
				charIndex = charSet.indexOf(nameChars[last]);
			}
			if (charIndex < 0) {
				charIndex = 0;
			}
		}
		if ((pressedKeys & 0x21020) != 0) {
			currentSlot.name = new String(nameChars, 0, nameLen);
			saveGame();
		}
		updateCursor();
		return pickAction();
	}

	/**
	 * Eight slots 14 px apart from x 15, each empty slot shown as '_'. The active character blinks
	 * between white and red, with bobbing arrows above and below it.
	 */
	private void paintNameEntry(Graphics g, boolean showCursor) {
		g.setClip(0, 0, 128, 160);
		int x = 15;
		if (screen == 142) {
			drawText(g, titleText, margin, headerHeight, 20);
		}
		int textX = 0;
		for (int idx = 0; idx < 8; idx++) {
			if (idx < nameLen) {
				if (idx == nameLen-1 && blinkOn > 0) {
					fontLargeWhite.drawChar(g, nameChars[idx], x, 80, 1);
				} else {
					fontLargeRed.drawChar(g, nameChars[idx], x, 80, 1);
				}
			} else {
				fontLargeRed.drawChar(g, '_', x, 80, 1);
			}
			if (idx == nameLen-1) {
				textX = x - spriteTable[spriteArrow][3] / 2;
			}
			x += 14;
		}
		if (showCursor) {
			int wob = wobble[((int) frameTimeAccum >> 7) & 3];
			drawSprite(g, spriteArrow, textX, 80 - (3*rowHeight >> 1) - wob, 0);
			drawSprite(g, spriteArrow, textX, 80 + rowHeight + wob, 1);
		}
		g.setClip(0, 0, 128, 160);
	}

	/**
	 * In-game frame. The panel is updated first, and while it is opening, open or closing the
	 * table is frozen. Then come summary dismissal, summary scroll, the engine step or
	 * between-round work, and the view and slide tweens; finally at most one of message, deal,
	 * popup or the summary switch advances.
	 */
	private void updateGame() {
		stepMs = (int) frameDeltaMs;
		if ((heldKeys & 1) > 0) {
			stepMs *= 2;
		}
		updatePanel();
		if (panelState > 1) {
			return;
		}
		// Dismissing the summary lets the engine continue.
		if (showingHand && (pressedKeys & 0x21020) != 0) {
			clearKeys();
			currentTable.done = false;
			skipAnim = true;
			applySoftModes(0, 8);
		}
		if (hasScroll) {
			scrollFlags = 0;
			if ((heldKeys & 0x8100) != 0) {
				// 8/256 px per ms: a 50 ms frame scrolls 400/256, about 1.6 pixels.
				scrollPos = (int) (scrollPos + (frameDeltaMs << 3));
				if (scrollPos > scrollMax) {
					scrollPos = scrollMax;
				}
			}
			if ((heldKeys & 0x2004) != 0) {
				scrollPos = (int) (scrollPos - (frameDeltaMs << 3));
				if (scrollPos < 0) {
					scrollPos = 0;
				}
			}
			if (scrollPos > 0) {
				scrollFlags |= 1;
			}
			if (scrollPos < scrollMax) {
				scrollFlags |= 2;
			}
		}
		if (currentTable.phase != 0 && currentTable.phase != 13) {
			// A folded player pressing 0x20000 jumps straight to the summary.
			if ((pressedKeys & 0x20000) > 0 && currentTable.seats[0].lastCode == 2) {
				humanOut = true;
				setupScroll();
				applySoftModes(0, 8);
			}
			// Runs once per completed engine step. First the effect recorded at the previous step
			// starts (a deal to a street, or a seat's action popup); then the current phase
			// records the effect for the next step.
			if (currentTable.done && !wasDone) {
				System.gc();
				long freeMemory = Runtime.getRuntime().freeMemory();
				String memoryText = "" + freeMemory;
				if (pendingStreet >= 0) {
					setTargetLevel(pendingStreet);
					pendingStreet = -1;
				} else if (pendingPopupSeat >= 0) {
					startPopup(pendingPopupSeat, currentTable.seats[pendingPopupSeat].lastCode, currentTable.seats[pendingPopupSeat].lastAmount);
					focusSeat = pendingPopupSeat;
					pendingPopupSeat = -1;
				}
				// Phase 2 sets up the hand and its first deal; phases 3, 5, 7 and 9 queue a deal
				// to streets 4 to 7; phases 4, 6, 8 and 10 queue the acting seat's popup; phase 12
				// ends the round.
				switch (currentTable.phase) {
					case 2:
						refreshStacks();
						setTargetLevel(3);
						pendingPopupSeat = currentTable.currentIndex;
						break;
					case 3:
						pendingStreet = 4;
						break;
					case 4:
					case 6:
					case 8:
					case 10:
						pendingPopupSeat = currentTable.currentIndex;
						break;
					case 5:
						pendingStreet = 5;
						break;
					case 7:
						pendingStreet = 6;
						break;
					case 9:
						pendingStreet = 7;
						break;
					case 12:
						roundEnding = true;
						break;
					default:
						break;
				}
			}
			// The view can be scrolled only while the engine waits for the player and no deal is
			// running.
			if (currentTable.needsDecision() && !dealing) {
				checkViewKeys();
			}
			if (!dealing && !popupActive && !roundEnding && !showingHand) {
				updateBet();
				currentTable.done = false;
			}
			// The engine gets whatever remains of the 50 ms frame, measured from the frame's
			// start.
			long remain = 50L - System.currentTimeMillis() + lastFrameTime;
			wasDone = currentTable.done;
			currentTable.runFor(remain);
		} else if (needSetup) {
			// The first between-rounds frame starts a new round and resets the view and all
			// animation state.
			currentTable.beginRound();
			needSetup = false;
			initViewScroll();
			resetRound();
			System.gc();
		} else {
			System.gc();
			// After a round: results for a finished event or a broke player, messages for a rebuy
			// or result 7, or a queue of knockout messages. needSetup makes the following
			// between-rounds frame start another round.
			switch (currentTable.nextAction) {
				case 2:
				case Solitaire.ENGINE_BROKE:
					settleHand(currentTable.nextAction);
					break;
				case Solitaire.ENGINE_REBOUGHT:
					if (beginChoice(1, getText(102))) {
						currentTable.markReady();
					}
					break;
				case 6:
					pendingKnockout = true;
					currentTable.markReady();
					break;
				case 7:
					if (beginChoice(1, getText(101))) {
						currentTable.markReady();
					}
					break;
				default:
					break;
			}
			needSetup = true;
		}
		tickView();
		tickSlide();
		if (panelState > 0) {
			return;
		}
		if (messageOpen) {
			updateMessage();
			return;
		}
		if (dealing) {
			updateDealing();
			return;
		}
		if (popupActive) {
			updatePopup();
			return;
		}
		// Switches to the summary once. Stake games save the bankroll, including off-table chips,
		// right away.
		if (roundEnding) {
			roundEnding = false;
			showingHand = true;
			if (gameKind <= 2) {
				currentSlot.bankroll = currentTable.seats[0].chips + currentTable.seats[0].offTableChips;
				currentSlot.updateMax(0, currentSlot.bankroll);
				currentSlot.updateMax(9, currentTable.seats[0].biggestPot);
				saveGame();
			}
			applySoftModes(6, 8);
			sound.playEffect(2);
			if (!humanOut) {
				setupScroll();
			}
		}
	}

	/**
	 * Right scrolls the view to position 2 and left to position 0.
	 */
	private void checkViewKeys() {
		if ((pressedKeys & 0x4000) > 0) {
			scrollViewTo(2);
			return;
		}
		if ((pressedKeys & 0x10000) > 0) {
			scrollViewTo(0);
		}
	}

	/**
	 * Resets everything for a round. seatMap must be built before the deal and paint code reads
	 * it, and slide mode 0 parks the seat panels offscreen.
	 */
	private void resetRound() {
		currentTable.seats[0].setPending(0);
		resetFlags();
		mapSeats();
		setSlideMode(0);
		initStacks();
		resetSeatState();
		measureLabels();
	}

	private void resetFlags() {
		focusSeat = -1;
		wasDone = false;
		pendingPopupSeat = -1;
		pendingStreet = -1;
		humanOut = false;
		showingHand = false;
		roundEnding = false;
		messageOpen = false;
		dealing = false;
		popupActive = false;
		skipAnim = false;
		hasScroll = false;
		pendingCheck = false;
		quickMode = false;
		betPhase = 0;
		popupProgress = 0;
	}

	/**
	 * Requests a panel of the given kind unless one is opening or open. Callers only mark the
	 * table ready when this returns true.
	 */
	private boolean beginChoice(int choice, String text) {
		if (panelState != 2 && panelState != 3) {
			panelKind = choice;
			panelText = text;
			panelState = 1;
			return true;
		}
		return false;
	}

	/**
	 * Menu key: when the panel is closed, it opens the menu from zero height; when opening or
	 * open, it starts closing and restores the soft keys; when closing, it reopens from the
	 * current height because panelAnim is kept.
	 */
	private void toggleGameMenu() {
		switch (panelState) {
			case 0:
				panelAnim = 0;
				break;
			case 2:
			case 3:
				panelState = 4;
				sound.playEffect(-1);
				quickMode = false;
				restoreSoftKeys();
			default:
				return;
			case 4:
				break;
		}
		panelState = 2;
		panelKind = 0;
		saveSoftKeys();
		showChoices();
		layoutPanel(true);
		sound.playEffect(2);
	}

	/**
	 * Panel state machine. 0 shows the next knocked-out seat's message. 1 opens unless skipAnim. 2
	 * grows over 200 ms. 3 polls the list: 10 switches to the leave confirmation, 170 toggles a
	 * flag and rebuilds the list keeping the selection, 199 leaves the game through
	 * settleHand(999). 4 shrinks and then closes.
	 */
	private void updatePanel() {
		switch (panelState) {
			case 0:
				if (pendingKnockout) {
					for (int idx = 1; idx < currentTable.initialCount; idx++) {
						// Clearing the seat's code means each knockout is announced only once.
						if (currentTable.seats[idx].lastCode == Solitaire.ACTION_KNOCKED_OUT) {
							currentTable.seats[idx].lastCode = 0;
							beginChoice(1, currentTable.seats[idx].label + getText(103));
							return;
						}
					}
					pendingKnockout = false;
				}
				return;
			case 1:
				if (!skipAnim) {
					panelState = 2;
					saveSoftKeys();
					showChoices();
					layoutPanel(true);
					return;
				}
				break;
			case 2:
				panelAnim += stepMs;
				if (panelAnim >= 200) {
					panelAnim = 200;
					panelState = 3;
					return;
				}
				break;
			case 3:
				switch (pollList()) {
					case 10:
						panelKind = 3;
						showChoices();
						layoutPanel(false);
						return;
					case 170: {
						int flagIdx = selectedArg();
						savedFlags[flagIdx] ^= 1;
						if (flagIdx == 0) {
							sound.setSoundEnabled(isToggleOn(0));
						}
						saveGame();
						int sel = getSelectedIndex();
						showChoices();
						selectRow(sel);
						return;
					}
					case 199:
						settleHand(999);
						return;
					default:
						// Toggle rows get soft mode 7 and other rows mode 1, so the left label
						// matches the row.
						if (selectedRow >= 0) {
							int savedPhase = panelState;
							panelState = 0;
							if (rowTarget[selectedRow] == 170) {
								applySoftModes(7, 2);
							} else {
								applySoftModes(1, 2);
							}
							panelState = savedPhase;
						}
						return;
				}
			case 4:
				panelAnim -= stepMs;
				if (panelAnim <= 0) {
					panelAnim = 0;
					panelState = 0;
					panelText = null;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the panel content for panelKind. Text panels wrap to 84 pixels to fit the box, and
	 * pressedKeys is cleared so the key that opened the panel does not act in it.
	 */
	private void showChoices() {
		int savedPhase = panelState;
		panelState = 0;
		switch (panelKind) {
			case 0:
				quickMode = false;
				addRowText(58, 7, 2, 0, 0);
				addRowKeyWith(54, 170, 0);
				addRowLabelText(null, getText(onOffTextId(0)));
				addRowKeyWith(55, 170, 1);
				addRowLabelText(null, getText(onOffTextId(1)));
				addRowKeyWith(56, 170, 2);
				addRowLabelText(null, getText(onOffTextId(2)));
				addRowEx(getText(59), 10, 0);
				break;
			case 1:
			case 2:
				quickMode = true;
				beginPanel("", 6, 0, 0, 0);
				wrapWidth = 84;
				addTextLine(panelText);
				break;
			case 3:
				quickMode = false;
				beginPanel("", 3, 4, 199, 0);
				wrapWidth = 84;
				addHeaderText(104);
				break;
			default:
				break;
		}
		pressedKeys = 0;
		panelState = savedPhase;
	}

	/**
	 * Spacing for the panel box. With reset, the box shrinks so at most four gaps of spare room
	 * remain. For example, 5 rows of 12 leave 120-2-60 = 58: the gap is min(9, 6) = 6, the rest is
	 * 34, the trim is 10, so the height becomes 110 with a top offset of 12. Content taller than
	 * the box gets a negative gap that overlaps lines.
	 */
	private void layoutPanel(boolean reset) {
		if (reset) {
			panelHeight = 120;
		}
		int lineH;
		if (rowCount > 0) {
			itemTotal = rowCount;
			lineH = rowHeight;
		} else {
			itemTotal = wrappedLines.size();
			lineH = smallRowHeight;
		}
		int free;
		if ((free = panelHeight-2-itemTotal*lineH) < 0) {
			rowGap = free / (itemTotal-1);
			listTopY = 0;
			return;
		}
		rowGap = Math.min(free/(itemTotal+1), (lineH+1)/2);
		int rest = free - rowGap*(itemTotal-1);
		int trim;
		if (reset && (trim = rest-4*rowGap) > 0) {
			panelHeight -= trim;
			rest -= trim;
		}
		listTopY = rest / 2;
	}

	/**
	 * The box height is eased from panelAnim and centred vertically; contents are drawn only when
	 * fully open.
	 */
	private void paintPanel(Graphics g) {
		g.setColor(0);
		int boxH = lerpEased(0, panelHeight, panelAnim, 200, 0);
		int boxY = (160-boxH) >> 1;
		paintBox(g, 8, boxY, 112, boxH, panelKind == 0);
		if (panelState == 3) {
			paintSideList(g, 8, boxY);
		}
	}

	/**
	 * Black fill framed by tiled edges and corner sprites. With flag set, a tab sprite replaces
	 * the top-left corner, and the top and left edges start after it.
	 */
	private void paintBox(Graphics g, int x, int y, int w, int h, boolean flag) {
		g.setColor(0, 0, 0);
		g.fillRect(x, y, w, h);
		int tlW = spriteTable[spritePanelCorner][3];
		int topW = spriteTable[spritePanelSide][3];
		int edgeW = tlW - topW;
		int rightEdge = x + edgeW;
		int bottomEdge = y + edgeW;
		if (flag) {
			drawSprite(g, spritePanelTab, x-topW, y-spriteTable[spritePanelTab][4], 0);
			rightEdge = x + spriteTable[spritePanelTab][3] - topW - 2;
			bottomEdge = y-1;
		}
		tileRow(g, spritePanelEdge, rightEdge, y-topW, w - (rightEdge-x) - edgeW);
		tileRow(g, spritePanelEdge, x+edgeW, y+h, w-edgeW-edgeW);
		tileColumn(g, spritePanelSide, x-topW, bottomEdge, h - (bottomEdge-y) - edgeW);
		tileColumn(g, spritePanelSide, x+w, y+edgeW, h-edgeW-edgeW);
		if (!flag) {
			drawSprite(g, spritePanelCorner, x-topW, y-topW, 0);
		}
		drawSprite(g, spritePanelCorner, x+w-edgeW, y-topW, 1);
		drawSprite(g, spritePanelCorner, x-topW, y+h-edgeW, 2);
		drawSprite(g, spritePanelCorner, x+w-edgeW, y+h-edgeW, 3);
		g.setClip(0, 0, 128, 160);
	}

	/**
	 * Turns the engine's wait for the player into a move. Phase 0 builds the options: with none
	 * (or no chips) move 0 is applied, with exactly one that move is applied at once, and with
	 * several the option rows appear and the view scrolls to the player.
	 */
	private void updateBet() {
		switch (betPhase) {
			case 0:
				if (currentTable.needsDecision() && !dealing) {
					int shown = 0;
					int choice = 0;
					if (currentTable.allowedMoves > 0 && currentTable.seats[0].chips > 0) {
						focusSeat = 0;
						setMoveOptions(currentTable.allowedMoves);
						chosenOption = -1;
						if (optionCount == 1) {
							for (int idx = 0; idx < 4; idx++) {
								if (optionMoves[idx] >= 0) {
									choice = optionMoves[idx];
								}
							}
						} else if (optionCount > 1) {
							sound.playEffect(1);
							betPhase = 1;
							scrollViewToSeat(0);
							betTimer = 0;
							shown = 1;
						}
					}
					if (shown == 0) {
						betTimer = 0;
						optionCount = 0;
						currentTable.done = false;
						currentTable.applyMove(choice);
						return;
					}
				}
				break;
			case 1:
				betTimer += stepMs;
				if (betTimer >= 250) {
					betPhase = 2;
					betTimer = 250;
					return;
				}
				break;
			case 2: {
				int bits;
				if ((bits = heldKeys & 0x3ff) != 0) {
					// number keys 1-4 pick the matching option row
					int bitIdx = 0;
					// Finds the lowest held digit. Digit 3 gives 3, then 2 after the decrement,
					// which is slot 2; digit 0 gives -1 and digits 5 to 9 give 4 or more, and both
					// are ignored.
					for (int bit = 1; (bit & bits) == 0; bit = 1 << bitIdx) {
						bitIdx++;
					}
					if (--bitIdx > -1 && bitIdx < 4 && optionMoves[bitIdx] >= 0) {
						chosenOption = bitIdx;
						betPhase = 3;
						return;
					}
				}
				break;
			}
			case 3:
				betTimer -= stepMs;
				if (betTimer <= 0) {
					int chosen = optionMoves[chosenOption];
					currentTable.applyMove(chosen);
					currentTable.done = false;
					betPhase = 0;
					// After a fold, soft mode 9 lets the player jump to the summary.
					switch (chosen) {
						case 2:
							applySoftModes(9, 8);
							sound.playEffect(-1);
							return;
						case 8:
						case 16:
						case 32:
						case 64:
							sound.playEffect(0);
							break;
						default:
							break;
					}
				}
				break;
			default:
				break;
		}
	}

	private void resetSeatState() {
		currentLevel = 0;
		targetLevel = 0;
		dealStep = 0;
		dealCount = 0;
		for (int idx = 0; idx < 6; idx++) {
			visibleCards[idx] = 0;
			seatFolded[idx] = false;
			seatRaised[idx] = false;
		}
	}

	/**
	 * Begins a street. Raise marks and focus are cleared; the banner shows and seat panels park
	 * when flag 2 is on, otherwise the panels slide to their dealing spots. Seat labels are
	 * cleared, and a deal starts when more cards are needed, with the view centred.
	 */
	private void setTargetLevel(int level) {
		if (targetLevel == level) {
			return;
		}
		for (int idx = 0; idx < 6; idx++) {
			seatRaised[idx] = false;
		}
		focusSeat = -1;
		if (isToggleOn(2) && !humanOut) {
			showMessage(level);
			setSlideMode(1);
		} else {
			setSlideMode(2);
		}
		for (int idx = 0; idx < 6; idx++) {
			seatStacks[idx][1] = 0;
		}
		targetLevel = level;
		if (targetLevel > currentLevel) {
			dealing = true;
			dealStep = 0;
			dealIndex = -1;
			dealCount = 0;
			if (isToggleOn(1) || isToggleOn(2)) {
				scrollViewTo(1);
			}
		}
	}

	/**
	 * Visits the six places in turn, starting at place 0; every six visits complete one card
	 * round. Empty and folded places are passed without a card. With flag 1 (and the player still
	 * in), each card flies for 250 ms; otherwise it appears at once.
	 */
	private void updateDealing() {
		if (!dealing) {
			return;
		}
		// Skipping the first deal: every seat shows 3 cards, the panels jump to their betting
		// spots and dealing ends.
		if (pendingCheck && (pressedKeys & 0x20000) > 0) {
			pendingCheck = false;
			applySoftModes(0, 8);
			dealing = false;
			dealStep = 0;
			setSlideMode(3);
			for (int idx = 0; idx < 6; idx++) {
				visibleCards[idx] = 3;
			}
			dealStep = 0;
			currentLevel = targetLevel;
			return;
		}
		// Step 0 picks the next place; dealStep above 0 means a card is in flight.
		if (dealStep == 0) {
			dealIndex++;
			if (dealIndex >= 6) {
				dealIndex = 0;
			}
			if (dealCount >= 6) {
				currentLevel++;
				dealCount = 0;
				if (currentLevel >= targetLevel) {
					if (pendingCheck) {
						applySoftModes(0, 8);
						pendingCheck = false;
					}
					dealing = false;
					dealStep = 0;
					setSlideMode(3);
					return;
				}
			}
			dealCount++;
			dealSeat = seatMap[dealIndex];
			if (dealSeat >= 0 && currentTable.seats[dealSeat].lastCode != 2) {
				if (isToggleOn(1) && !humanOut) {
					if (!pendingCheck && targetLevel == 3) {
						pendingCheck = true;
						applySoftModes(9, 8);
					}
					dealStep = 1;
					dealFrame = 0;
					dealX = slideX[dealIndex];
					dealY = slideY[dealIndex];
					sound.playEffect(-1);
					return;
				}
				visibleCards[dealSeat]++;
				return;
			}
		} else {
			dealStep += stepMs;
			if (++dealFrame >= spriteTable[spriteDealCard][5]) {
				dealFrame = 0;
			}
			if (dealStep > 250) {
				visibleCards[dealSeat]++;
				dealStep = 0;
			}
		}
	}

	/**
	 * The card flies from table point (128, 60) to the place's slide position, eased and offset by
	 * half a card.
	 */
	private void paintDealtCard(Graphics g) {
		if (dealStep > 0) {
			int x = lerpEased(128, dealX, dealStep, 250, 2) - 5 - viewX;
			int y = lerpEased(60, dealY, dealStep, 250, 2) - 7;
			drawSprite(g, spriteDealCard+spriteOffset, x, y, dealFrame);
			g.setClip(0, 0, 128, 160);
		}
	}

	/**
	 * View positions: 0, fully right (two image widths minus the screen) and halfway between.
	 * 128-pixel images give 0, 64 and 128.
	 */
	private static void initViewScroll() {
		bgWidth = images[2].getWidth();
		viewXs[2] = bgWidth + bgWidth - 128;
		viewXs[1] = viewXs[2] >> 1;
		viewXs[0] = 0;
		viewIndex = 1;
		int bgHeight = images[2].getHeight();
		// A background shorter than the 121-pixel table area gets a negative viewY, so its bottom
		// meets y 121; paintTableView fills the strip above it with black.
		if (121 > bgHeight) {
			viewY = bgHeight - 121;
		}
		int startX = viewXs[viewIndex];
        viewX = startX;
        viewTargetX = startX;
        viewFromX = startX;
		viewTimer = 0;
	}

	/**
	 * An index outside 0 to 2, or the current one, is ignored.
	 */
	private static void scrollViewTo(int index) {
		if (index >= 0 && index < 3) {
			if (index == viewIndex) {
				return;
			}
			viewIndex = index;
			viewTargetX = viewXs[index];
			viewFromX = viewX;
			viewTimer = 500;
		}
	}

	private void tickView() {
		if (viewTimer > 0) {
			viewTimer -= stepMs;
			if (viewTimer <= 0) {
				viewTimer = 0;
				viewX = viewTargetX;
				return;
			}
			viewX = lerpEased(viewFromX, viewTargetX, viewTimer, 500, 19);
		}
	}

	private static boolean isViewSeat(int seat) {
		if (viewIndex == seatView[seat]) {
			return true;
		}
		return false;
	}

	private void scrollViewToSeat(int seat) {
		scrollViewTo(seatView[seat]);
	}

	private static boolean isViewSettled() {
		if (viewX == viewTargetX) {
			return true;
		}
		return false;
	}

	/**
	 * Street banner: the title is text 92+kind-3; kind 3 shows text 99, other streets text 100
	 * followed by the current bet.
	 */
	private void showMessage(int kind) {
	    messageTitle = getText(92 + kind - 3);
	    messageWidth = fontLargeWhite.measureWidth(messageTitle);
	    if (kind == 3) {
		    messageBody = getText(99);
	        sound.playEffect(-1);
	    } else {
		    messageBody = getText(100) + formatCash(currentTable.bet);
	     	sound.playEffect(-1);
	    }
	    messageState = 1;
	    messageTimer = 500;
	    messageY = 53;
	    messageOpen = true;
	}

	/**
	 * Banner timeline: 500 ms in, 2000 ms hold, then 500 ms out while the seat panels slide to
	 * their dealing spots. A folded player's banner closes at once.
	 */
	private void updateMessage() {
		if (!messageOpen) {
			return;
		}
	    if (humanOut) {
			messageOpen = false;
			return;
		}
		switch(messageState) {
			case 1:
				messageTimer -= stepMs;
				if (messageTimer <= 0) {
					messageState = 2;
					messageTimer = 2000;
					return;
				}
				break;
			case 2:
			    // On the reward screen (achievedStage above 0) the hold never ends.
			    if (achievedStage == 0) {
					messageTimer -= stepMs;
					if (messageTimer <= 0) {
						messageState = 3;
						messageTimer = 0;
						setSlideMode(2);
						sound.playEffect(-1);
						return;
					}
			    }
				break;
			case 3:
				messageTimer += stepMs;
				if (messageTimer >= 500) {
					messageState = 0;
					messageOpen = false;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Computes every banner part's position from the timer. State 1 eases parts in from the edges,
	 * state 3 slides them left, and the body text shows only while holding.
	 */
	private void paintMessage(Graphics g) {
	    if (!messageOpen) {
			return;
		}
	    int titleX = 28;
	    int titleY = messageY;
	    int ribbonX = 7;
	    int ribbonY = messageY;
		int badgeX = 10;
	    int badgeY = messageY-26;
	    int frameX = 4;
	    int frameY = messageY+5;
	    int showText = 0;
	    switch (messageState) {
			case 1:
				titleY = lerpEased(-24, messageY, messageTimer, 500, 18);
				ribbonX = lerpEased(128, 7, messageTimer, 500, 18);
				badgeX = lerpEased(-64, 10, messageTimer, 500, 18);
				frameY = lerpEased(160, messageY + 5, messageTimer, 500, 18);
				break;
			case 2:
				showText = 1;
				break;
			case 3:
			    titleX = lerpEased(28, 156, messageTimer, 500, 1);
			    badgeX = lerpEased(10, -125, messageTimer, 500, 1);
			    ribbonX = lerpEased(7, -128, messageTimer, 500, 1);
			    frameX = lerpEased(4, -131, messageTimer, 500, 1);
			    break;
			default:
				break;
		}
	    g.drawImage(images[10], ribbonX, ribbonY, 20);
	    g.drawImage(images[12], badgeX, badgeY, 20);
	    paintBannerStripe(g, frameX, frameY);
	    drawText(g, messageTitle, titleX, titleY+2, 68);
	    if (showText != 0 && messageBody != null) {
	      fontSmallBlack.drawString(g, messageBody, 124, titleY+15, Graphics.RIGHT|Graphics.VCENTER);
	    }
	}

	/**
	 * Builds the stripe from a start piece, fill pieces up to 34 px, a join piece and then fill
	 * sized to the title. With 8-pixel start and fill pieces, fills go at 8 to 32, the 7-wide join
	 * at 40, and a 60-pixel title adds 60/8-2 = 5 fills before the end piece.
	 */
	private void paintBannerStripe(Graphics g, int x, int y) {
		int topY = y + spriteTable[spriteBannerJoin][4] - spriteTable[spriteBannerFill][4];
		int stripW = spriteTable[spriteBannerFill][3];
		drawSprite(g, spriteBannerStart, x, topY, 0);
		int run;
		for (run = spriteTable[spriteBannerStart][3]; run < 34; run += stripW) {
			drawSprite(g, spriteBannerFill, x+run, topY, 0);
		}
		drawSprite(g, spriteBannerJoin, x+run, y, 0);
		int endX = x + (run + spriteTable[spriteBannerJoin][3]);
		for (int count = messageWidth/stripW - 2; count > 0; count--) {
			drawSprite(g, spriteBannerFill, endX, y, 0);
			endX += stripW;
		}
		drawSprite(g, spriteBannerEnd, endX, y, 0);
		g.setClip(0, 0, 128, 160);
	}

	/**
	 * stakeIndex becomes the largest chip value not above the table unit; a unit of 5 gives index
	 * 4. Seat stacks show each seat's chips with no label, and the bet and pot stacks are emptied.
	 */
	private void initStacks() {
		stakeIndex = 0;
		while (chipValues[stakeIndex] > currentTable.unit) {
			stakeIndex++;
		}
		for (int idx = 0; idx < 6; idx++) {
			seatStacks[idx][1] = 0;
			int bet = 0;
			if (currentTable.seats[idx] != null) {
				bet = currentTable.seats[idx].chips;
			}
			setValue(seatStacks[idx], bet);
		}
		betStack[1] = 0;
		potStack[1] = 0;
		clearStack(betStack);
		clearStack(potStack);
	}

	/**
	 * Runs once per hand, while the pot label is still 0: the pot stack shows the table pot, and
	 * each seat's stack is reduced through takeChips by the negated handNet.
	 */
	private void refreshStacks() {
		if (potStack[1] == 0) {
			setValue(potStack, currentTable.pot);
			potStack[1] = currentTable.pot;
			for (int idx = 0; idx < 6; idx++) {
				int seatIdx;
				if ((seatIdx = seatMap[idx]) >= 0) {
					CardPlayer player = currentTable.seats[seatIdx];
					takeChips(seatStacks[seatIdx], betStack, -player.handNet);
				}
			}
			clearStack(betStack);
		}
	}

	/**
	 * Greedy split into chip counts, skipping large values until one yields at least 3 chips. For
	 * example, 137 gives five 25s (125), two 5s and two 1s.
	 */
	private static void distributeChips(int[] stack, int amount) {
		for (int idx = 0; idx < 6; idx++) {
			stack[idx] = 0;
		}
		if (amount <= 0) {
			return;
		}
		int firstKind = -1;
		int remaining = amount;
		for (int kind = 0; kind < 6; kind++) {
			int count;
			if ((count = remaining / chipValues[kind]) < 3 && firstKind < 0) {
				continue;
			}
			if (count > 0) {
				remaining -= count * chipValues[kind];
				stack[kind] = count;
				if (firstKind < 0) {
					firstKind = kind;
				}
			}
			if (remaining == 0) {
				return;
			}
		}
	}

	private static void addStacks(int[] stack, int[] other) {
		for (int idx = 0; idx < 6; idx++) {
			stack[idx] += other[idx];
		}
	}

	/**
	 * Totals the chip counts per kind across the piles.
	 */
	private static void stackToCounts(int[] stack, int[] counts) {
		for (int idx = 0; idx < 6; idx++) {
			counts[idx] = 0;
		}
		for (int idx = 0; idx < 7; idx++) {
			int count = stack[2+idx*2];
			int kind = stack[3+idx*2];
			if (count > 0) {
				counts[kind] += count;
			}
		}
	}

	/**
	 * Turns per-kind counts into at most 7 piles in target. With clamp it first reshapes the
	 * counts. For 500 with stakeIndex 4: five 100s become four 100s and four 25s, then two 25s
	 * become ten 5s, giving 4×100, 2×25 and 10×5, laid out as piles 4, 2, 5 and 5.
	 */
	private void moveChips(int[] stack, int[] target, boolean clamp) {
		clearStack(target);
		int topKind = -1;
		for (int idx = 0; idx < 6; idx++) {
			if (stack[idx] > 0) {
				topKind = idx;
				break;
			}
		}
		if (topKind < 0) {
			return;
		}
		if (clamp) {
			int next;
			if ((next = topKind+1) < 6 && stack[next] < 2) {
				int unitValue = chipValues[topKind];
				stack[topKind]--;
				int converted = unitValue / chipValues[next];
				stack[next] += converted;
			}
			// Keeps at least 10 chips of the stake kind by breaking the smallest larger kind that
			// covers the shortfall.
			if (stack[stakeIndex] < 10) {
				int need = (10-stack[stakeIndex])*chipValues[stakeIndex];
				for (int idx = stakeIndex-1; idx >= 0; idx--) {
					if (stack[idx]*chipValues[idx] >= need) {
						int take = need/chipValues[idx];
						stack[idx] -= take;
						int gained;
						int given = (gained = chipValues[idx]*take) / chipValues[stakeIndex];
						stack[stakeIndex] += given;
						break;
					}
				}
			}

			// Above 12 chips (24 for the stake kind), smaller chips are exchanged for the next
			// larger kind.
			for (int idx = 5; idx > 0; idx--) {
				int cap = idx == stakeIndex ? 24 : 12;
				if (stack[idx] > cap) {
					int per = chipValues[idx-1]/chipValues[idx];
					while (stack[idx] > cap) {
						stack[idx] -= per;
						stack[idx-1]++;
					}
				}
			}
		}
		int[] kinds = new int[6];
		int kindCount = 0;
		for (int idx = 0; idx < 6; idx++) {
	        if (stack[idx] > 0) {
				kinds[idx] = 1;
				kindCount++;
	        } else {
				kinds[idx] = 0;
			}
		}
		// Extra piles for the stake kind and the largest kind: one per 5 chips beyond the first 5,
		// keeping the total at 7 or fewer.
		if (clamp) {
			if (stack[stakeIndex] >= 5) {
				int extra = stack[stakeIndex]/5-1;
				if (kindCount+extra > 7) {
					extra = 7-kindCount;
				}
				kinds[stakeIndex] += extra;
				kindCount += extra;
			}
			if (stack[topKind] >= 5) {
				int extra = stack[topKind]/5-1;
				if (kindCount+extra > 7) {
					extra = 7-kindCount;
				}
				kinds[topKind] += extra;
			}
		}
		int slot = 0;
		for (int idx = 0; idx < 6; idx++) {
			if (stack[idx] > 0) {
				int per = stack[idx];
				int rem = 0;
				int parts;
				// Splits a kind evenly across its piles, with the remainder going to the first
				// ones; 11 chips in 2 piles give 6 and 5.
				if ((parts = kinds[idx]) > 1) {
					per = stack[idx]/parts;
					rem = stack[idx] - per*parts;
				}
				int part = 0;
				while (part < parts && slot < 7) {
					int value = per;
					if (rem > 0) {
						value++;
						rem--;
					}
					target[2+slot*2] = value;
					target[3+slot*2] = idx;
					slot++;
					part++;
				}
			}
		}
		target[0] = slot;
	}

	/**
	 * Rebuilds a stack to show an amount; the label at [1] is left alone.
	 */
	private void setValue(int[] stack, int amount) {
		distributeChips(tempStackA, amount);
		moveChips(tempStackA, stack, true);
	}

	private static void clearStack(int[] stack) {
	    for (int idx = 0; idx < 7; idx++) {
			stack[2+idx*2] = 0;
			stack[3+idx*2] = 0;
	    }
	    stack[0] = 0;
	}

	/**
	 * Empty pairs add 0, since their count is 0.
	 */
	private static int stackValue(int[] stack) {
		int total = 0;
		for (int idx = 0; idx < 7; idx++) {
			total += stack[2+idx*2]*chipValues[stack[3+idx*2]];
		}
		return total;
	}

	private void transferChips(int[] from, int[] to, int amount) {
	    int fromValue = stackValue(from);
	    int toValue = stackValue(to);
		setValue(from, fromValue - amount);
		setValue(to, toValue + amount);
	}

	/**
	 * Moves an amount of chips from stack to target using a single chip kind that divides the
	 * amount exactly: the stake kind if it does, otherwise the largest that does. With the stake
	 * kind 5, 30 is six 5s. If the stack holds fewer chips of that kind than needed, both stacks
	 * are rebuilt by value instead. Otherwise target gets piles of at most 5, chips are taken from
	 * the stack's last piles first, and the stack is tidied.
	 */
	private void takeChips(int[] stack, int[] target, int amount) {
		clearStack(target);
		int kindIdx = -1;
		int need = amount / chipValues[stakeIndex];
		if (amount != need*chipValues[stakeIndex]) {
			for (int idx = 0; idx < 6; idx++) {
				need = amount / chipValues[idx];
				if (amount == need*chipValues[idx]) {
					kindIdx = idx;
					break;
				}
			}
		} else {
			kindIdx = stakeIndex;
		}
		int held = 0;
		for (int idx = 0; idx < stack[0]; idx++) {
			if (stack[3+idx*2] == kindIdx) {
				held += stack[2+idx*2];
			}
		}
		if (held < need) {
			transferChips(stack, target, amount);
			return;
		}
		int slot = 0;
		int left = need;
		while (need > 0) {
			int step = Math.min(need, 5);
			target[3+slot*2] = kindIdx;
			target[2+slot*2] = step;
			slot++;
			need -= step;
		}
		target[0] = slot;
		int idx = stack[0]-1;
		while (left > 0 && idx >= 0) {
			if (stack[3+idx*2] == kindIdx) {
				int taken = Math.min(stack[2+idx*2], left);
				stack[2+idx*2] -= taken;
				left -= taken;
			}
			idx--;
		}
		normalizeStack(stack);
	}

	/**
	 * Drops empty piles and splits any pile of 12 or more in halves, so 15 becomes 8 and 7. Seven
	 * or more resulting piles are rebuilt from the total value instead.
	 */
	private void normalizeStack(int[] stack) {
		int[] counts = new int[14];
		int[] kindsArr = new int[14];
		int total = 0;
		int n = 0;
		for (int idx = 0; idx < 7; idx++) {
			int count = stack[2+idx*2];
			int kind = stack[3+idx*2];
			total += count*chipValues[kind];
			if (count > 0) {
				if (count < 12) {
					counts[n] = count;
					kindsArr[n] = kind;
					n++;
				} else {
					int half = count/2;
					counts[n] = count-half;
					kindsArr[n] = kind;
					n++;
					counts[n] = half;
					kindsArr[n] = kind;
					n++;
				}
			}
		}
		if (n >= 7) {
			setValue(stack, total);
			return;
		}
		for (int idx = 0; idx < n; idx++) {
			stack[2+idx*2] = counts[idx];
			stack[3+idx*2] = kindsArr[idx];
		}
		stack[0] = n;
		for (int idx = n; idx < 7; idx++) {
			stack[2+idx*2] = 0;
			stack[3+idx*2] = 0;
		}
	}

	/**
	 * Adds stack's chips into target by kind, lays target out again and empties stack.
	 */
	private void mergeStacks(int[] stack, int[] target) {
	  stackToCounts(target, tempStackA);
	  stackToCounts(stack, tempStackB);
	  addStacks(tempStackA, tempStackB);
	  moveChips(tempStackA, target, true);
	  clearStack(stack);
	}

	/**
	 * Sets up an action badge for a seat. The chip amount is kept only for moves with a bit in
	 * 0xf9, and the label is text 10 plus the highest set bit's index, so move 32 uses text 15.
	 * The badge waits for a view scroll when the seat is off screen.
	 */
	private void startPopup(int seat, int kind, int amount) {
		popupSeat = seat;
		popupPlace = currentTable.seats[seat].tablePlace;
		popupMove = kind;
		clearStack(betStack);
		if ((popupMove & 0xf9) > 0) {
			popupAmount = amount;
		} else {
			popupAmount = 0;
		}
		int bitIdx = -1;
		for (int bits = popupMove; bits > 0; bits >>= 1) {
			bitIdx++;
		}
		popupLabel = getText(10+bitIdx);
		popupX = bettingX[popupPlace] + 1;
		popupY = bettingY[popupPlace] + 9 + 1;
		popupY += 0;
		if (humanOut) {
			popupProgress = 5;
		} else if (isViewSeat(popupPlace)) {
			popupProgress = 2;
		} else {
			scrollViewToSeat(popupPlace);
			popupProgress = 1;
		}
		popupActive = true;
		popupTimer = 0;
	}

	/**
	 * Popup stages: wait for the view, grow over 120 ms, hold 1200 ms, shrink over 120 ms, then
	 * move any chips to the pot, either at once or as a 500 ms slide when flag 1 is on.
	 */
	private void updatePopup() {
		if (humanOut) {
			popupActive = false;
			return;
		}
		switch (popupProgress) {
			case 0:
				popupActive = false;
				return;
			case 1:
				if (isViewSettled()) {
					popupProgress = 2;
					return;
				}
				break;
			case 2:
				// The player's own choice from several rows skips the badge and goes straight to
				// the chips.
				if (popupSeat == 0 && optionCount > 1) {
					if (popupAmount > 0) {
						popupProgress = 5;
						return;
					}
					popupProgress = 0;
					return;
				}
				popupTimer += stepMs;
				// Folds and raises are marked only once the badge has fully grown.
				if (popupTimer >= 120) {
					popupProgress = 3;
					popupTimer = 1200;
					popupScale = 0x100;
					switch (popupMove) {
						case 2:
							seatFolded[popupSeat] = true;
							break;
						case 32:
						case 64:
							seatRaised[popupSeat] = true;
							break;
						default:
							break;
					}
					return;
				}
				// Scale runs from 0 to 256 over the 120 ms growth.
				popupScale = (popupTimer << 8) / 120;
				return;
			case 3:
				popupTimer -= stepMs;
				if (popupTimer <= 0) {
					popupProgress = 4;
					popupTimer = 120;
					return;
				}
				break;
			case 4:
				popupTimer -= stepMs;
				if (popupTimer <= 0) {
					if (popupAmount > 0) {
						popupProgress = 5;
						return;
					}
					popupProgress = 0;
					return;
				}
				popupScale = (popupTimer << 8)/120;
				return;
			case 5:
				if (popupAmount > 0) {
					if (isToggleOn(1)) {
						takeChips(seatStacks[popupSeat], betStack, popupAmount);
						seatStacks[popupSeat][1] = currentTable.seats[popupSeat].roundBet;
						betStack[1] = popupAmount;
						betFromX = seatX[popupPlace];
						betFromY = seatY[popupPlace];
						popupTimer = 75;
						popupProgress = 6;
						return;
					}
					takeChips(seatStacks[popupSeat], betStack, popupAmount);
					mergeStacks(betStack, potStack);
					seatStacks[popupSeat][1] = currentTable.seats[popupSeat].roundBet;
					potStack[1] = currentTable.pot;
					popupProgress = 0;
					return;
				}
				popupProgress = 0;
				return;
			case 6:
				popupTimer += stepMs;
				if (popupTimer >= 500) {
					mergeStacks(betStack, potStack);
					betStack[1] = 0;
					potStack[1] = currentTable.pot;
					popupProgress = 0;
					sound.playEffect(-1);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The sliding bet is drawn before the pot when it starts above y 64 and after the pot
	 * otherwise, so it passes behind or in front.
	 */
	private void paintPopupHighlight(Graphics g, boolean flag) {
		boolean flag1;
		if (popupProgress == 6 && (flag1 = betFromY > 64) == flag) {
			paintStack(g, lerpEased(betFromX, 128, popupTimer, 500, 3), lerpEased(betFromY, 64, popupTimer, 500, 3), 0, betStack);
		}
	}

	/**
	 * rad = 16*scale/512, so full scale gives 8 and a 48 by 16 box centred on the place.
	 */
	private void paintPopupBadge(Graphics g) {
		int baseX = popupX - viewX;
		switch (popupProgress) {
			case 2:
			case 3:
			case 4: {
				int rad = (16 * popupScale) >> 9;
				int half = 16 + rad;
				paintBox(g, baseX - half, popupY - rad, 2 * half, 2 * rad, false);
				break;
			}
			default:
				break;
		}
		if (popupProgress == 3) {
			fontSmallWhite.drawString(g, popupLabel, baseX - 1, popupY + 1, Graphics.HCENTER|Graphics.VCENTER);
		}
	}

	/**
	 * Draws up to 3 piles in one row. With more, the first row has count/2+1 piles and the rest
	 * sit 4 px right and 3 px lower. align -1 right-aligns to x, 0 centres and 1 left-aligns; the
	 * label stack[1] is printed at the piles.
	 */
	private void paintStack(Graphics g, int x, int y, int align, int[] stack) {
		int sx = x - viewX;
		int sy = y - viewY;
		int count = stack[0];
		int centered = 0;
		int lines = count;
		int startX = sx;
		if (count > 3) {
			lines = count / 2 + 1;
		}
		if (lines > 1) {
			switch (align) {
				case -1:
					sx -= (lines-1)*8;
					startX -= (lines-1)*8/2;
					break;
				case 0:
					sx -= (lines-1)*8/2;
					break;
				case 1:
					startX += (lines-1)*8/2;
					break;
				default:
					break;
			}
		}
		int resetX = sx+4;
		for (int idx = 0; idx < 7; idx++) {
			if (stack[2+idx*2] > 0) {
			  paintChipPile(g, sx, sy, stack[2+idx*2], stack[3+idx*2]);
	          sx += 8;
	          if (idx == lines-1) {
	          	sx = resetX;
	            sy += 3;
	          }
			}
		}
		g.setClip(0, 0, 128, 160);
		if (align == 0) {
			centered = 1;
		}
		int total;
		if ((total = stack[1]) > 0) {
			String s = "" + total;
			if (centered != 0) {
				int half = (fontSmallWhite.measureWidth(s) + 1) >> 1;
				if (startX < 0) {
					startX = 0;
				} else if (startX > 128) {
					startX = 128;
				}
				// A centred label is pulled inward near the screen edges: linearly from half its
				// width at x 0 to 128 minus half at x 128, while x 64 stays 64.
				startX = lerpEased(startX + half, startX - half, startX, 128, 0);
			}
			fontSmallWhite.drawString(g, s, startX, sy-1, Graphics.HCENTER|Graphics.BASELINE);
		}
	}

	/**
	 * Stacks up to 18 chips as pieces drawn upward. Drawing stops at the list's terminator or when
	 * a piece is offscreen.
	 */
	private void paintChipPile(Graphics g, int x, int y, int count, int kind) {
		x -= 4;
		if (count > 18) {
			count = 18;
		}
		int colorIdx = chipKinds[kind];
		for (int idx = 0; idx < 4; idx++) {
			short frame;
			if ((frame = chipPileSprites[count][idx]) == 0) {
				return;
			}
			if ((y = drawChipSprite(g, frame, x, y, colorIdx)) == 0) {
				return;
			}
		}
	}

	/**
	 * Built from each seat's tablePlace; places nobody sits at stay -1.
	 */
	private void mapSeats() {
		for (int idx = 0; idx < 6; idx++) {
			seatMap[idx] = -1;
		}
		for (int idx = 0; idx < currentTable.initialCount; idx++) {
			int mapped;
			if ((mapped = currentTable.seats[idx].tablePlace) >= 0) {
				seatMap[mapped] = idx;
			}
		}
	}

	/**
	 * Mode 0 snaps the panels offscreen, 1 slides them offscreen, 2 slides them to the dealing
	 * spots (becoming 3 when flag 1 is off) and 3 slides them to the betting spots. Asking for the
	 * current mode does nothing.
	 */
	private void setSlideMode(int mode) {
		if (mode == 2 && !isToggleOn(1)) {
			mode = 3;
		}
		if (mode == slideMode) {
			return;
		}
		slideMode = mode;
		int[] targetX;
		int[] targetY;
		switch (mode) {
			case 2:
			    targetX = dealingX;
			    targetY = dealingY;
			    break;
			case 3:
			    targetX = bettingX;
			    targetY = bettingY;
			    break;
			default:
				targetX = offscreenX;
			    targetY = offscreenY;
			    break;
		}
		if (mode == 0) {
			for (int idx = 0; idx < 6; idx++) {
				slideX[idx] = targetX[idx];
				slideY[idx] = targetY[idx];
			}
			slideTimer = 0;
			return;
		}
		for (int idx = 0; idx < 6; idx++) {
			fromX[idx] = slideX[idx];
			fromY[idx] = slideY[idx];
			toX[idx] = targetX[idx];
			toY[idx] = targetY[idx];
		}
		slideTimer = 500;
	}

	private void tickSlide() {
		if (slideTimer > 0) {
			slideTimer -= stepMs;
			if (slideTimer <= 0) {
				slideTimer = 0;
				for (int idx = 0; idx < 6; idx++) {
					slideX[idx] = toX[idx];
					slideY[idx] = toY[idx];
				}
			} else {
				for (int idx = 0; idx < 6; idx++) {
					slideX[idx] = lerpEased(fromX[idx], toX[idx], slideTimer, 500, 19);
					slideY[idx] = lerpEased(fromY[idx], toY[idx], slideTimer, 500, 19);
				}
			}
		}
	}

	/**
	 * Draws a seat's panel at its live slide position, with the visible cards 2 to 5 spaced 12 px
	 * apart above it. Panels fully off screen are skipped; folded seats get ghost cards, and the
	 * focus seat gets red text.
	 */
	private void paintSeat(Graphics g, int seat) {
		int table;
		if ((table = seatMap[seat]) < 0) {
			return;
		}
		int x = slideX[seat] - 26 - viewX;
		int y;
		int labelY = (y = slideY[seat] - 19) + 15;
		CardPlayer player;
		if ((player = currentTable.seats[table]) == null) {
			return;
		}
		if (x >= 128) {
			return;
		}
		if (x + 52 < 0) {
			return;
		}
		int visible = visibleCards[table];
		int style1 = 0;
		int style2 = 0;
		if (seatFolded[table]) {
		  style1 = 2;
		  style2 = 1;
		} else if (table == focusSeat) {
			style2 = 2;
		}
		for (int idx = 2; idx < 6; idx++) {
			if (idx < visible) {
				paintCard(g, x+4+(idx-2)*12, y, player.hand[idx], style1);
			}
		}
		paintSeatPanel(g, x, labelY, table, player.chips, style2);
	}

	private void paintSeatStack(Graphics g, int seat) {
		int[] dxs = {-1, 1, 1, 1, -1, -1};
		int table;
		if ((table = seatMap[seat]) < 0) {
			return;
		}
		paintStack(g, seatX[seat], seatY[seat]+0, dxs[seat], seatStacks[table]);
	}

	/**
	 * Style bits: 1 draws the panel image over the text, 2 uses red text, 8 adds a black fill and
	 * a red flash every 256 ms. The name is justified to 46 px, and negative amounts get a leading
	 * '-'.
	 */
	private void paintSeatPanel(Graphics g, int x, int y, int table, int amount, int style) {
		if ((style & 8) != 0) {
			g.setColor(0, 0, 0);
			g.fillRect(x, y, 52, 22);
		}
		if ((style & 1) == 0) {
			g.drawImage(images[6], x, y, 20);
		}
		String s;
		if (amount >= 0) {
			s = formatCash(amount);
		} else {
			s = "-" + formatCash(-amount);
		}
		BitmapFont face = fontSmallWhite;
		if ((style & 2) != 0) {
			face = fontSmallRed;
		}
		if ((style & 8) != 0 && (frameTimeAccum & 0x100L) != 0L) {
			face = fontSmallRed;
		}
		face.drawStringJustified(g, currentTable.seats[table].label, x + 4, y-1, 46);
		face.drawString(g, s, x + 4, y + 22-2, 36);
		if ((style & 1) != 0) {
			g.drawImage(images[6], x, y, 20);
		}
	}

	/**
	 * Mode bit 4 draws a card back and bit 2 a ghost card. A card of -1 draws nothing.
	 */
	private void paintCard(Graphics g, int x, int y, int card, int mode) {
		if (card == -1) {
			return;
		}
		if ((mode & 4) > 0) {
			drawSprite(g, spriteCardBack+spriteOffset, x, y, 0);
			g.setClip(0, 0, 128, 160);
			return;
		}
	    int rank = CardPlayer.rankOfCard(card);
	    int suit = CardPlayer.suitOf(card);
	    if ((mode & 2) > 0) {
			drawSprite(g, spriteGhostFace, x, y, 0);
			drawSprite(g, spriteGhostRank, x+2, y+1, rank);
			drawSprite(g, spriteGhostSuit, x+1, y+6, suit);
	    } else {
			drawSprite(g, spriteCardFace, x, y, 0);
			drawSprite(g, rankSpriteBySuit[suit], x+2, y+1, rank);
			drawSprite(g, spriteSuit, x+1, y+6, suit);
	    }
		g.setClip(0, 0, 128, 160);
	}

	/**
	 * Repeats a sprite along a row, cropping the last tile, and skips rows wholly off screen.
	 */
	private static void tileRow(Graphics g, int kind, int x, int y, int length) {
		if (x >= 128) {
			return;
		}
		if (x+length <= 0) {
			return;
		}
		int frame = spriteTable[kind][0];
		int srcX = spriteTable[kind][1];
		int srcY = spriteTable[kind][2];
		int tileW = spriteTable[kind][3];
		int tileH = spriteTable[kind][4];
		while (length > 0 && x < 128) {
			int step = Math.min(length, tileW);
			g.drawRegion(images[frame], srcX, srcY, step, tileH, 0, x, y, 20);
			x += step;
			length -= step;
		}
	}

	private static void tileColumn(Graphics g, int kind, int x, int y, int length) {
		if (x >= 128) {
			return;
		}
		int frame = spriteTable[kind][0];
		int srcX = spriteTable[kind][1];
		int srcY = spriteTable[kind][2];
		int tileW = spriteTable[kind][3];
		int tileH = spriteTable[kind][4];
		if (x+tileW <= 0) {
			return;
		}
		while (length > 0) {
			int step = Math.min(length, tileH);
			g.drawRegion(images[frame], srcX, srcY, tileW, step, 0, x, y, 20);
			y += step;
			length -= step;
		}
	}

	/**
	 * Frame n moves the source rectangle right by n widths.
	 */
	private static void drawSprite(Graphics g, int kind, int x, int y, int frame) {
		if (x >= 128) {
			return;
		}
		int frameIdx = spriteTable[kind][0];
		int srcX = spriteTable[kind][1];
		int srcY = spriteTable[kind][2];
		int tileW = spriteTable[kind][3];
		int tileH = spriteTable[kind][4];
		if (x + tileW <= 0) {
			return;
		}
		if (frame > 0) {
			srcX += frame * tileW;
		}
		g.drawRegion(images[frameIdx], srcX, srcY, tileW, tileH, 0, x, y, 20);
	}

	/**
	 * Draws one chip piece in its colour column and returns the new top y for the next piece, or 0
	 * when off screen.
	 */
	private static int drawChipSprite(Graphics g, int kind, int x, int y, int colorIdx) {
		if (x >= 128) {
			return 0;
		}
		int srcX = spriteTable[kind][1];
		int srcY = spriteTable[kind][2];
		int tileW = spriteTable[kind][3];
		int tileH = spriteTable[kind][4];
		int nextY = y - tileH;
		if (x + tileW <= 0) {
			return 0;
		}
		g.drawRegion(images[5], srcX + colorIdx * tileW, srcY, tileW, tileH, 0, x, nextY, 20);
		return nextY;
	}

	/**
	 * Flag bit 0x200 picks the small bitmap font and 0x100 red; the low byte is the Graphics
	 * anchor.
	 */
	private static void drawText(Graphics g, String str, int x, int y, int flags) {
		if ((flags & 0x200) != 0) {
			if ((flags & 0x100) != 0) {
				fontSmallRed.drawString(g, str, x, y, flags & 0xff);
				return;
			}
			fontSmallWhite.drawString(g, str, x, y, flags & 0xff);
			return;
		}
		if ((flags & 0x100) != 0) {
			fontLargeRed.drawString(g, str, x, y, flags & 0xff);
			return;
		}
		fontLargeWhite.drawString(g, str, x, y, flags & 0xff);
	}

	/**
	 * Maps 0 to 1024 along the curve in steps of 32 with linear interpolation: 100 gives 150 +
	 * (50*4 >> 5) = 156.
	 */
	private static int easeTableLookup(int value) {
		int whole = value >> 5;
		int frac = value & 0x1f;
		int eased = easeTable[whole];
		if (frac > 0) {
			eased += (easeTable[whole+1]-eased)*frac >> 5;
		}
		return eased;
	}

	/**
	 * Fixed-point interpolation in 1/1024 steps. Bit 0x10 reverses progress for timers that count
	 * down. Mode 2 starts fast and ends slow, mode 1 does the reverse, mode 3 is slow at both
	 * ends, and 0 is linear.
	 */
	private int lerpEased(int from, int to, int elapsed, int duration, int mode) {
		int span = to - from;
		int t = (elapsed << 10) / duration;
		if ((mode & 0x10) > 0) {
			t = 1024-t;
		}
		switch (mode & 0xf) {
			case 1:
				t = 1024-easeTableLookup(1024-t);
				break;
			case 2:
				t = easeTableLookup(t);
				break;
			case 3:
				if (t >= 512) {
					t = 512+easeTableLookup((t-512)*2)/2;
					break;
				}
				t = 512-easeTableLookup((512-t)*2)/2;
				break;
			default:
				break;
		}
		return from+(span*t >> 10);
	}

	/**
	 * Scroll range in 1/256 px: 6 seats with an 18-pixel banner give (150-131) << 8 = 4864. No
	 * scroll when all rows fit.
	 */
	private void setupScroll() {
		bannerHeight = images[9].getHeight() + 3;
		scrollMax = currentTable.seatCount*25 - (149-bannerHeight) << 8;
		scrollPos = 0;
		if (scrollMax > 0) {
			hasScroll = true;
			return;
		}
	    scrollMax = 0;
	}

	/**
	 * One 25-pixel row per seat, with its hand result and seven cards. Extra spacing taken from
	 * the hand type in stats[0] separates card groups, and folded seats show backs. In the
	 * summary, cards 5 and 6 are ghosted; for a folded player watching, cards 0, 1 and 6 stay face
	 * down.
	 */
	private void paintShowdown(Graphics g) {
		int[] counts = new int[7];
		g.setClip(0, 0, 128, 160);
		g.setColor(0x61232e);
		g.fillRect(0, 0, 128, 160);
		int rowY = bannerHeight - (scrollPos >> 8);
		for (int seat = 0; seat < currentTable.seatCount; seat++) {
			int x = 55;
			CardPlayer player;
			if ((player = currentTable.seats[seat]) != null) {
				int flagA = 0;
				int flagB = 0;
				switch (player.lastCode) {
					case 2:
						flagA = 4;
						break;
					case 256:
					case 1024:
					    if (player.handNet > 0) {
							flagB = 8;
					    }
					    break;
					default:
						break;
				}
				int hl = flagA == 0 && showingHand ? 1 : 0;
				for (int idx = 0; idx < 7; idx++) {
					counts[idx] = 0;
				}
				if (hl != 0) {
					switch (player.stats[0]) {
						case 1:
						  counts[1] = 1;
						  counts[5] = 2;
						  break;
						case 2:
						  counts[2] = 1;
						  counts[5] = 2;
						  break;
						case 3:
						  counts[4] = 1;
						  counts[2] = 1;
						  counts[5] = 1;
						  break;
						case 4:
						case 7:
						  counts[3] = 1;
						  counts[5] = 2;
						  break;
						case 8:
						  counts[4] = 1;
						  counts[5] = 2;
						  break;
						default:
						  counts[5] = 3;
						  break;
					}
				}
				paintSeatPanel(g, 3, rowY, seat, player.handNet, flagB);
				for (int idx = 0; idx < 7; idx++) {
					int mode = flagA;
					if (showingHand) {
						if (idx >= 5) {
							mode |= 2;
						}
					} else if (idx < 2 || idx == 6) {
						mode |= 4;
					}
					x += counts[idx];
					paintCard(g, x, rowY+4, player.hand[idx], mode);
					x += 10;
				}
				rowY += 25;
			}
		}
		g.drawImage(images[9], 0, 0, 20);
		drawText(g, getText(97), margin+0, 0, 532);
	}

	/**
	 * The summary or the table, with the panel drawn on top.
	 */
	private void paintGame(Graphics g) {
		if (showingHand || humanOut) {
	        if (!skipAnim) {
				paintShowdown(g);
			}
		} else {
			paintTableView(g);
		}
		if (panelState > 0) {
			paintPanel(g);
		}
	}

	/**
	 * Draws back to front: the two background halves, seat and pot stacks, seat panels, the badge,
	 * the dealt card, the option rows, the player's bar with chips and cards, and finally the
	 * banner.
	 */
	private void paintTableView(Graphics g) {
		g.setClip(0, 0, 128, 121);
		if (viewY < 0) {
			g.setColor(0);
			g.fillRect(0, 0, 128, -viewY);
		}
		if (viewX < bgWidth) {
			g.drawImage(images[2], -viewX, -viewY, 20);
		}
		if (viewX > 0) {
			g.drawImage(images[3], -viewX+bgWidth, -viewY, 20);
		}
		g.setClip(0, 0, 128, 160);
		paintSeatStack(g, 3);
		paintSeatStack(g, 4);
		paintSeatStack(g, 2);
		paintSeatStack(g, 5);
		paintPopupHighlight(g, false);
		paintStack(g, 128, 64, 0, potStack);
		paintPopupHighlight(g, true);
		paintSeatStack(g, 1);
		paintStack(g, seatX[0], seatY[0], -1, seatStacks[0]);
		paintSeat(g, 3);
		paintSeat(g, 4);
		paintSeat(g, 2);
		paintSeat(g, 5);
		paintSeat(g, 1);
		paintPopupBadge(g);
		paintDealtCard(g);
		paintActionRows(g);
		g.setClip(0, 0, 128, 160);
		g.drawImage(images[7], 0, 121, 20);
		CardPlayer player;
		if ((player = currentTable.seats[0]) != null) {
			BitmapFont face;
			if (focusSeat == 0) {
				face = fontSmallRed;
			} else {
				face = fontSmallWhite;
			}
			face.drawStringJustified(g, currentTable.seats[0].label, 1, 122, 50);
			face.drawString(g, formatCash(player.chips), 1, 135, 20);
			// The player's cards 2 to 5 sit 4 px higher than the rest, and mode 3 ghosts them once
			// folded.
			for (int idx = 0; idx < visibleCards[0]; idx++) {
				int y;
				if (idx > 1 && idx < 6) {
					y = 125;
				} else {
					y = 129;
				}
				int mode = 1;
				if (player.lastCode == 2) {
					mode = 3;
				}
				paintCard(g, 51+idx*11, y, player.hand[idx], mode);
			}
		}
		paintMessage(g);
		g.setClip(0, 0, 128, 160);
	}

	/**
	 * Option row columns: a number column sized for "8. " and the widest move label among texts 10
	 * to 17.
	 */
	private void measureLabels() {
		int widest = 0;
		for (int idx = 10; idx <= 17; idx++) {
			String s = getText(idx);
			int w;
			if ((w = fontSmallBlack.measureWidth(s)) > widest) {
				widest = w;
			}
		}
		numberColumnW = fontSmallBlack.measureWidth("8. ");
		rankColumnW = numberColumnW + widest;
	}

	/**
	 * Option rows grow or shrink between 0 and 12 px over 250 ms, stacked upward from y 121.
	 */
	private void paintActionRows(Graphics g) {
		int rowHeightC = 0;
		switch (betPhase) {
			case 0:
				return;
			case 1:
			case 3:
				rowHeightC = 12 * betTimer / 250;
				break;
			case 2:
			  rowHeightC = 12;
			  break;
			default:
				break;
		}
		int labelX = 124 - rankColumnW;
		int rowTop = 121 - optionCount*(rowHeightC + 1);
		for (int idx = 0; idx < 4; idx++) {
			if (optionMoves[idx] >= 0) {
				g.setClip(0, rowTop, 128, rowHeightC);
				g.drawImage(images[9], labelX, rowTop, 20);
				fontSmallBlack.drawString(g, optionKeys[idx], labelX+2, rowTop+0, 20);
				fontSmallBlack.drawString(g, optionNames[idx], labelX+2+numberColumnW, rowTop+0, 20);
				rowTop += rowHeightC + 1;
			}
		}
	}

	/**
	 * Sorts allowed move bits into four rows: 1, 4 or 8 into row 0; 16, 32 or 128 into row 1; 2
	 * into row 2; 64 or 2048 into row 3. A later bit overwrites an earlier one in the same row.
	 * Each row's code from limitMove names it by text 10+log2; only the first all-in result is
	 * kept, and 2048 is labelled as 64.
	 */
	private void setMoveOptions(int mask) {
		int firstSeen = 0;
		for (int idx = 0; idx < 4; idx++) {
			optionMoves[idx] = -1;
		}
		for (int bit = 1; bit <= 2048; bit <<= 1) {
			if ((bit & mask) > 0) {
				switch (bit) {
					case 1:
					case 4:
					case 8:
						optionMoves[0] = bit;
						break;
					case 2:
						optionMoves[2] = bit;
						break;
					case 16:
					case 32:
					case 128:
						optionMoves[1] = bit;
						break;
					case 64:
					case 2048:
						optionMoves[3] = bit;
						break;
					default:
						break;
				}
			}
		}
		optionCount = 0;
		for (int idx = 0; idx < 4; idx++) {
		    optionNames[idx] = null;
		    if (optionMoves[idx] >= 0) {
				int amount;
				if ((amount = currentTable.limitMove(optionMoves[idx], currentTable.seats[0])) == Solitaire.ACTION_ALL_IN) {
					if (firstSeen != 0) {
						amount = 0;
						optionMoves[idx] = -1;
					} else {
						firstSeen = 1;
					}
				}
		        if (amount == 2048) {
					amount = 64;
				}
		        if (amount > 0) {
					int log = -1;
					while (amount > 0) {
						amount >>= 1;
						log++;
					}
					optionCount++;
		          	optionNames[idx] = getText(10+log);
				}
		    }
		}
	}

	/**
	 * Once per frame: bits 0x60000 are dropped before the snapshot, so those keys stay held for
	 * one frame only. pressedKeys are the keys newly held.
	 */
	private void updateKeys() {
		heldKeys &= ~0x60000;
		prevHeldKeys = heldKeys;
		heldKeys |= pendingKeys;
		heldKeys &= ~pendingReleases;
		pressedKeys = heldKeys & ~prevHeldKeys;
		pendingKeys = 0;
		pendingReleases = 0;
	}

	/**
	 * Forgets all key state, so a press made before a screen change or pause has no effect after
	 * it.
	 */
	private void clearKeys() {
		pendingReleases = 0;
	    pendingKeys = 0;
	    prevHeldKeys = 0;
	    pressedKeys = 0;
	    heldKeys = 0;
	}

	/**
	 * Masks: digits 0 to 9 use bits 0 to 9; code -6 and star 0x20000; code -7 and pound 0x40000;
	 * code -8 0x80000. Game actions: UP 0x2000, LEFT 0x10000, RIGHT 0x4000, DOWN 0x8000, FIRE
	 * 0x1000. Anything else gives 0.
	 */
	private final int keyToMask(int keyCode) {
		switch (keyCode) {
			case -8:
				return 524288;
			case -7:
				return 262144;
			case -6:
				return 131072;
			case Canvas.KEY_POUND:
				return 262144;
			case Canvas.KEY_STAR:
				return 131072;
			default:
			    if (keyCode >= 48 && keyCode <= 57) {
					int digitMask;
					return digitMask = 1 << (keyCode-48);
			    }
				int gameAction;
				// When the key has no game action, its code is tried as an action value itself.
				if ((gameAction = getGameAction(keyCode)) == 0) {
					gameAction = keyCode;
				}
				int mask = 0;
				switch (gameAction) {
					case 1:
						mask = 8192;
						break;
					case 2:
						mask = 65536;
						break;
					case 5:
						mask = 16384;
						break;
					case 6:
						mask = 32768;
						break;
					case 8:
						mask = 4096;
						break;
					default:
						break;
				}
				return mask;
		}
	}

	/**
	 * While running and shown, the key is queued. While paused and shown, a resume is requested.
	 * When not shown, the state becomes paused.
	 */
	protected final void keyPressed(int keyCode) {
		if (runState <= 0 && isShown()) {
			pendingKeys |= keyToMask(keyCode);
			return;
	    }
		if (runState == 1 && isShown()) {
			runState++;
			Display.getDisplay(midlet).callSerially(this);
	    } else {
			runState = 1;
	    }
		clearKeys();
	}

	protected final void keyReleased(int keyCode) {
		pendingReleases |= keyToMask(keyCode);
	}

	private static void saveSoftKeys() {
		stashSoftLeft = softLeftMode;
		stashSoftRight = softRightMode;
		stashScroll = hasScroll;
	}

	/**
	 * Setting the modes to -1 forces applySoftModes to refresh both texts.
	 */
	private void restoreSoftKeys() {
		softRightMode = -1;
		softLeftMode = -1;
		applySoftModes(stashSoftLeft, stashSoftRight);
		hasScroll = stashScroll;
	}

	/**
	 * Blanks the soft keys for a pause; restoreStash brings them back.
	 */
	private void stashSoftKeys() {
		holdSoftLeft = softLeftMode;
		holdSoftRight = softRightMode;
		applySoftModes(0, 0);
	}

	private void restoreStash() {
		softRightMode = -1;
		softLeftMode = -1;
		applySoftModes(holdSoftLeft, holdSoftRight);
	}

	/**
	 * Language screen: the soft-key texts come from the selected language's column of labels.
	 */
	private void setSoftLabels(int row) {
		if (row >= 0) {
			softLeftMode = 1;
			softRightMode = 5;
			leftText = labels[1][row];
			rightText = labels[2][row];
			return;
		}
		softLeftMode = 0;
		softRightMode = 0;
		leftText = null;
		rightText = null;
	}

	/**
	 * Mode m shows text m+17 and mode 0 a blank. Only changed sides are updated.
	 */
	private void applySoftModes(int leftMode, int rightMode) {
		if (softLeftMode != leftMode) {
			softLeftMode = leftMode;
			if (softLeftMode > 0) {
	            leftText = getText(softLeftMode + 18 - 1);
			} else {
				leftText = " ";
			}
		}
		if (softRightMode != rightMode) {
			softRightMode = rightMode;
			if (softRightMode > 0) {
				rightText = getText(softRightMode + 18 - 1);
				return;
			}
			rightText = " ";
		}
	}

	/**
	 * Before fontsLoaded the device font is used; afterwards a bar image, the bitmap font and the
	 * scroll arrows.
	 */
	private void paintSoftKeys(Graphics g) {
		if ((softLeftMode | softRightMode) == 0) {
			return;
		}
	    if (!fontsLoaded) {
			g.setFont(systemFont);
			g.setColor(0xffffff);
			if (softLeftMode > 0) {
				g.drawString(leftText, 2, 160, Graphics.BOTTOM|Graphics.LEFT);
			}
			if (softRightMode > 0) {
				g.drawString(rightText, 126, 160, Graphics.BOTTOM|Graphics.RIGHT);
			}
			return;
	    }
		if (images[9] != null) {
            g.drawImage(images[9], 0, 149, 20);
		}
	    paintScrollArrows(g);
	    if (softLeftMode > 0) {
			fontSmallWhite.drawString(g, leftText, 2, 160, Graphics.BOTTOM|Graphics.LEFT);
		}
		if (softRightMode > 0) {
			fontSmallWhite.drawString(g, rightText, 126, 160, Graphics.BOTTOM|Graphics.RIGHT);
		}
	}

	private void paintScrollArrows(Graphics g) {
		if (hasScroll) {
			int wob = wobble[(((int) frameTimeAccum) >> 7) & 3];
	        if ((scrollFlags & 0x01) > 0) {
            	drawSprite(g, spriteArrow, 64-spriteTable[spriteArrow][3], 150-wob, 0);
			}
	        if ((scrollFlags & 0x02) > 0) {
            	drawSprite(g, spriteArrow, 64, 151 + wob, 1);
			}
			g.setClip(0, 0, 128, 160);
		}
	}

	/**
	 * An exact code match returns its index, a match of only the first two letters returns the
	 * index with 0x8000 set, and no match returns -1. A null locale means the microedition.locale
	 * property is used.
	 */
	private int findLocale(String locale) {
		String locId;
		int found = -1;
		try {
			locId = (locale == null) ? System.getProperty("microedition.locale") : locale;
		} catch (Exception e1) {
			locId = null;
		}
		if (locId != null) {
			for (int idx = 0; idx < localeCodes.length; idx++) {
				if (localeCodes[idx].toLowerCase().compareTo(locId.toLowerCase()) == 0) {
					found = idx;
					break;
				}
			}
			if (found == -1) {
				for (int idx = 0; idx < localeCodes.length; idx++) {
					if (localeCodes[idx].toLowerCase().substring(0, 2).compareTo(locId.toLowerCase().substring(0, 2)) == 0) {
						return idx | 0x8000;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Reads base + "." + code, for example "/language.en-GB": a length int, then that many bytes
	 * loaded fully into memory. A negative localeId is looked up with findLocale, falling back to
	 * 0, and the 0x8000 flag is masked off.
	 */
	private void loadBabble(String base, String locale, int localeId) {
		try {
			if (localeId < 0 && (localeId = findLocale(locale)) == -1) {
				localeId = 0;
			}
			localeIndex = (byte) (localeId & 0x7fff);
			InputStream resourceAsStream = Runtime.getRuntime().getClass().getResourceAsStream(base + "." + localeCodes[localeIndex]);
			DataInputStream stream = new DataInputStream(resourceAsStream);
			int length = stream.readInt();
			babbleData = new byte[length];
			int got = 0;
			while ((got += stream.read(babbleData, got, length-got)) < length) {}
			stream.close();
		} catch (IOException e1) {
			System.out.println("ERROR: Couldn't load babble file." + e1);
		}
		babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
	}

	/**
	 * Ids 0 and 1 come from aboutText and ids 2 to 9 from labels row id-2 in the current locale.
	 * Higher ids read the resource: its start holds 4-byte offsets, entry id-10 gives how far to
	 * skip past it, then 2 bytes are skipped and a UTF string read. Id 53 skips 172 bytes first.
	 * Returns null on a read error.
	 */
	private String getText(int textId) {
		try {
			if (textId <= 1) {
				return aboutText[textId];
			} else if (textId <= 9) {
				return labels[textId-2][localeIndex];
			} else {
				textId -= 10;
				babbleStream.reset();
				babbleStream.skip(textId << 2);
				babbleStream.skip(babbleStream.readInt());
				babbleStream.skip(2L);
				String str = babbleStream.readUTF();
				return str;
			}
		} catch (IOException e1) {
			System.out.println("Couldn't find word " + textId + " " + e1);
		}
		return null;
	}

}
