/*
 * Runs every screen of a 128x128 team match game outside the match itself, as one state machine
 * keyed by the static screenState. run() repeats a fixed 60 ms frame: it paints, then calls
 * updateScreen(), and both dispatch on screenState to paired paint and update methods. State
 * changes go through helpers such as openMenu, showMenu, openTeamPicker and showLevelSetup, which
 * set the shared fields that the next paint and update read. Assets come from packed archives
 * through openResource and readResource, and team data from the ti.bin entry. Settings, the custom
 * team and cup progress are kept in the record stores FF0, FF1 and FF2, and highscores are posted
 * over HTTP on a second thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The Runnable side has two roles: the first run() call becomes the game loop, and any later
 * thread started on this object performs one highscore request. The CommandListener side receives
 * the OK command of the text-entry form.
 */
public class GameCanvas extends MainCanvas implements Runnable, CommandListener {
    /** Parent midlet instance */
    private static GameMidlet midlet;
    /**
     * Display used to swap between this canvas and the text-entry Form that showTextInput builds.
     */
    private Display display;

    /**
     * Every piece of menu text goes through this font, so the centring sums, the 103 px wrap width
     * and the name rows all depend on its metrics.
     */
    private static final Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Set by hideNotify only while this canvas is the current displayable; this class never clears
     * it.
     */
    public static boolean wasHidden;
    /**
     * Toggle memory for match and text screens when altMode is off: a press whose low nine
     * keyFlags bits equal the stored value clears it, and any other non-zero value replaces it.
     * showMenu resets it to 0.
     */
    public static int lastKeyCode;
    /**
     * Selects the second control scheme; it is shown as " 1" or " 2" in the options menu and
     * persisted in FF0, and when it is on keyPressed skips the lastKeyCode toggle.
     */
    public static boolean altMode;
    /**
     * Head and tail of the key ring buffer: queued keys run from keyCount up to, but not
     * including, keyTail, wrapping after index 2, and equal values mean the queue is empty.
     */
    private static short keyCount, keyTail;
    /**
     * Ring storage for queued key bits; pushKey keeps the two newest keys once it fills.
     */
    private static int[] keyQueue = new int[3];
    private static Random random = new Random();
    /**
     * Set by the first run() call; a later run() on a new thread sees it set and sends the
     * highscore request instead of starting a second loop.
     */
    public boolean running;
    private PixelImage[] scrollArrows;
    private PixelImage[] flagImages;
    private PixelImage[] navButtons;
    /**
     * Kit-coloured player frames for the two preview sides, rebuilt by loadPieceSprites whenever
     * the team or kit on that side changes.
     */
    private PixelImage[] leftPieces, rightPieces;
    private PixelImage spareSprite;
    private PixelImage splashSprite;
    private PixelImage cupSprite;
    private PixelImage introSprite;
    /**
     * True while the two swap markers slide to their new slots; lineup button presses are ignored
     * until updatePairing clears it.
     */
    private boolean pairSelected;
    private Sprite firstCursor, secondCursor;
    /**
     * Reused across screens: the intro uses leftX and rightX as reveal widths, the versus screen
     * uses them as row X positions, and the lineup swap keeps each marker's target coordinates
     * here.
     */
    private int leftX, endY, rightX, startY;
    /**
     * Frame indices into the piece sprites, cycled to animate the preview player; frames for
     * animFrame above 4 are drawn 1 px further left.
     */
    private static final short[] frameOffsets = new short[] {0, 16, 6, 10, 3, 13, 8, 19};
    /**
     * Overloaded by screen: an index into frameOffsets on the picker and colour screens, the first
     * chosen lineup slot on the pairing screen (-1 for none), and a plain counter on the champions
     * screen.
     */
    private int animFrame;
    /**
     * During the intro drop, velocity and offsetY are 8.8 fixed point; during the splash reveal
     * they are plain pixels, and offsetY then also places the splash on the main menu.
     */
    private int velocity, revealCount, offsetY, countdown;
    /**
     * Menus are told apart by comparing this reference with the menu arrays, so each menu must
     * stay its own array instance even when two hold the same strings.
     */
    private String[] currentMenu;
    /**
     * Order matters: selectMenuItem maps indices 0 to 8 to the friendly picker, the cup, training,
     * the colour editor, results or highscores, options, two text screens and exit.
     */
    private String[] mainMenu = { GameMidlet.strings[8], GameMidlet.strings[76], GameMidlet.strings[12], GameMidlet.strings[9], GameMidlet.strings[69], GameMidlet.strings[11], GameMidlet.strings[13], GameMidlet.strings[14], GameMidlet.strings[15] };
    /**
     * Rebuilt by showCupMenu, with a second entry only when an FF2 save can be loaded.
     */
    private String[] cupMenu;
    /**
     * Shown after the group draw: index 0 plays the drawn opponent and index 1 draws the group
     * again.
     */
    private String[] groupDrawMenu = { GameMidlet.strings[83], GameMidlet.strings[86] };
    /**
     * Shown between group matches: index 0 plays the next unplayed team or ends the group stage,
     * and index 1 returns to the main menu.
     */
    private String[] groupMenu = { GameMidlet.strings[85], GameMidlet.strings[87] };
    private String[] optionsMenu, lineupMenu, colorMenu, settingsMenu, trainingMenu, highscoreMenu;
    /**
     * Raw pl.png bytes kept so each recolouring starts from them; openMenu drops them when a
     * top-level menu opens, and loadPieceSprites reloads them on demand.
     */
    public byte[] spriteBytes;
    /**
     * Overloaded: the item index in button menus, the flag grid index on the team picker, and the
     * pixel scroll offset on text screens.
     */
    private short selectedIndex;
    /**
     * cursorPulse bounces between 100 and 170 by pulseStep to animate the highlighted button's
     * green, and pulseStep is also the growing scroll step on text screens. flashTicks counts the
     * paints that outline a just-chosen button, and itemWidth is the button width.
     */
    private int cursorPulse, pulseStep, flashTicks, itemWidth;
    /**
     * Cycled 2, 3, 5, 10 in the settings menu and persisted in FF0; it is printed in front of a
     * label string.
     */
    public static int timeLimit = 3;
    /**
     * Name lists filled for each match; showNameList prints the left list, a blank line, then the
     * right list.
     */
    public Vector leftNames, rightNames;
    /**
     * Five colours per team from ti.bin: slots 0 and 1 are the home kit, slots 2 and 3 the away
     * kit reached with colorOffset 2, and slot 4 is the extra colour. The CUSTOM_TEAM row is
     * edited by the colour editor and saved in FF1.
     */
    public static int[][] paletteTable;
    /**
     * Positions in paletteColors (indices 1 and 2) and extraPalette (index 3) for the colour
     * editor; they are not saved, so each run starts at 0, 1 and 0.
     */
    private int paletteIndex1 = 0, paletteIndex2 = 1, paletteIndex3 = 0;
    /**
     * Team indices chosen on the picker; -1 means not yet chosen, and the cup sets secondPick to
     * -2 so that a single pick counts as complete.
     */
    private short firstPick, secondPick;
    /**
     * Lineup slot under the cursor, from 0 to 10.
     */
    private int pairIndex;
    /**
     * Whether each preview side shows the away kit (palette offset 2); startLevel passes them on
     * to the match.
     */
    private boolean firstAwayKit, secondAwayKit;
    private TextField inputField;
    private Command okCommand;
    /**
     * tickCounter paces animations and blinking; animTimer blinks picker titles and, on the lineup
     * screen, counts down the notice shown after trying to swap slot 0.
     */
    private int tickCounter, animTimer;
    /**
     * subState picks the phase inside the intro and the sub-screen inside the cup states, and also
     * carries the chosen training drill; lastSelectedSlot remembers the last first pick so the
     * picker reopens on it.
     */
    private short subState, lastSelectedSlot;
    /**
     * 0 picks dry or not dry at random for each match, 1 always dry, 2 never; persisted in FF0.
     */
    private static int weather;
    /**
     * Cycled 0 to 3 in the settings menu; 0 shows its own label, the others a label followed by
     * the number.
     */
    public static int pitch;
    /** Index of the user-editable team */
    private static final int CUSTOM_TEAM = 23;
    /**
     * Screen states stored in screenState; the non-private ones can be set by other classes in the
     * same package.
     */
    private static final short STATE_MENU = 0;
    static final short STATE_BOARD = 1;
    private static final short STATE_FRIENDLY = 2;
    private static final short STATE_PENALTIES = 3;
    private static final short STATE_COLOR = 4;
    private static final short STATE_REVEAL = 5;
    private static final short STATE_PAIR = 6;
    private static final short STATE_VERSUS = 7;
    private static final short STATE_CUP_GROUP = 9;
    private static final short STATE_CUP_FINALS = 10;
    private static final short STATE_MESSAGE = 11;
    private static final short STATE_INTRO = 12;
    private static final short STATE_BRIEFING = 13;
    private static final short STATE_PAUSE_MENU = 14;
    private static final short STATE_PAUSE_HELP = 15;
    static final short STATE_NAMELIST = 16;
    static final short STATE_ABANDONED = 17;
    static final short STATE_BACK_TRAINING = 18;
    private static final short STATE_LAUNCHER = 19;
    private static final short STATE_LOADING = 20;
    private static final short STATE_BACK_MENU = 21;
    private static final short STATE_OPEN_COLOR = 22;
    private static final short STATE_PREPARE = 23;
    private static final short STATE_PUBLISH = 24;
    static final short STATE_NAME_ENTRY = 25;
    static final short STATE_NAME_DONE = 26;
    /**
     * Bit flags queued by pushKey and tested by consumeKey; KEY_KIT and above lie outside the 511
     * mask keyPressed applies to keyFlags.
     */
    private static final int KEY_UP = 2;
    private static final int KEY_DOWN = 4;
    private static final int KEY_LEFT = 8;
    private static final int KEY_RIGHT = 16;
    static final int KEY_KIT = 512;
    static final int KEY_FIRE = 1024;
    private static final int KEY_BACK = 2048;
    /**
     * The eight kit colours the editor cycles through; each menu label shows the index plus 1.
     */
    private static final int[] paletteColors = {0xffffff, 0xde0021, 0x00c000, 0x0000ff, 0x000000, 0x808080, 0xffff40, 0xc000c0};
    /**
     * The three choices for palette slot 4 of the custom team.
     */
    private static final int[] extraPalette = {0xf5b57f, 0x94613c, 0xcaa95a};
    /**
     * Per-team averages of the player stats, filled by loadTeams and dropped by startLevel.
     */
    private short[] speedValues, attackValues, defenseValues;
    /**
     * Team names from ti.bin; startLevel sets this to null, so loadAssets must reload it before
     * any menu reads it again.
     */
    private static String[] teamNames;
    /**
     * Compared by reference with string-table entries to tell which text screen is showing, so
     * titles must be passed as those same entries.
     */
    private String menuTitle;
    /**
     * Largest pixel scroll of a text screen: 10 px for each line beyond what the panel shows,
     * never below 0.
     */
    private int maxScroll;
    /**
     * The live match; it is kept while the pause states are showing and released by loadAssets.
     */
    private MatchScreen board;
    public static short screenState;
    /**
     * One archive is open at a time for all loaders: resourceName is its path, each entry has an
     * absolute offset and a size, and resourceCursor is the stream's byte position, used to skip
     * forward without reopening.
     */
    private static DataInputStream resourceStream;
    private static String resourceName = "";
    private static String[] resourceNames;
    private static int[] resourceOffsets;
    private static short[] resourceSizes;
    private static int resourceCursor;
    /**
     * highscoreEnabled comes from an app property; highscoreLoaded caches the fetched list so
     * later views skip the network.
     */
    private boolean highscoreEnabled, highscoreLoaded;
    /**
     * Checked before a score is sent and cleared once a submit thread starts, so each score is
     * sent once; persisted in FF0.
     */
    public static boolean scoreSubmitted;
    /**
     * URL and codes read from app properties only when upload is on; highscoreText holds the last
     * list built from a reply.
     */
    private String highscoreUrl, highscoreGameCode, highscorePortalCode, highscoreText;
    /**
     * Request body built by submitHighscore and read by sendHighscore on the other thread.
     */
    private ByteArrayOutputStream requestBuffer;
    private DataOutputStream requestWriter;
    /**
     * Byte count of the plain header; sendHighscore scrambles only the bytes after it.
     */
    private int headerLength;
    private static final int SCORE_SUBMIT = 1;
    private static final int SCORE_LIST = 2;
    /**
     * Its bytes are XORed, repeating, over the request past headerLength.
     */
    private static final String XOR_KEY = "HIGHSCORE_XOR_KEY";

    /**
     * Creates new game canvas
     * @param midlet Parent midlet instance
     */
    public GameCanvas(GameMidlet midlet) {
        // Kept static because the static openResource and readResource load their streams through
        // the midlet's class.
        GameCanvas.midlet = midlet;
        display = Display.getDisplay(midlet);
        setBacklight(true);

        MatchScreen.fontGlyphs = null;
        // The real loading waits for the first updateScreen call, so the loading text is painted
        // before the slow startup work.
        screenState = STATE_LAUNCHER;
        display.setCurrent(this);
    }

    /**
     * Restores the menu-side assets after a match: it releases the board, reloads team data and
     * the custom team, then loads flags and nav buttons if they are missing.
     */
    private void loadAssets() {
        //Free match board memory
        if (board != null) {
            // Player names are dropped along with the board so the next team setup reloads them.
            MatchScreen.pieceNames = null;
            board.release();
            board = null;
        }
        System.gc();

        // Must run before loadGame("FF1"), which writes into teamNames and paletteTable.
        loadTeams();
        loadGame("FF1", 0);

        // Flags live in res.bin and buttons in gui.bin, so the archive is switched in between;
        // openResource returns at once if the path is already open.
        openResource("/res.bin");
        //Load assets
        if (flagImages == null) {
            flagImages = (new PixelImage("flags.png")).split(17, 12);
        }

        openResource("/gui.bin");
        //Load assets
        if (navButtons == null) {
            navButtons = (new PixelImage("b.png")).split(10, 9);
        }
    }

    /**
     * Frees menu graphics, loads both sides' players and hands control to a new MatchScreen. Modes
     * 0, 12 and 13 come from the settings menu, where showLevelSetup already loaded the players
     * and the lineup screen may have reordered them, so they skip loadPlayers to keep that order.
     */
    private void startLevel(int homeIndex, int awayIndex, int mode, int matchCount) {
        // Paints the loading screen synchronously before the slow work below starts.
        screenState = STATE_LOADING;
        repaint();
        serviceRepaints();
        //Free memory
        cupSprite = null;
        flagImages = null;
        leftPieces = rightPieces = null;
        spareSprite = null;
        splashSprite = null;
        System.gc();
        //Load graphics
        if (spriteBytes == null) {
            //Open resource file
            openResource("/res.bin");
            spriteBytes = readResource("pl.png");
        }
        // Other modes, such as penalties (10) and drills (14), load fresh player data here.
        if (mode != 0 && mode != 12 && mode != 13) {
            loadPlayers(homeIndex, 0);
            loadPlayers(awayIndex, 1);
        }
        leftNames = new Vector();
        rightNames = new Vector();
        leftNames.addElement(teamNames[homeIndex]);
        rightNames.addElement(teamNames[awayIndex]);
        speedValues = null;
        defenseValues = null;
        attackValues = null;
        // The match needs only the two names kept above; the tables are dropped to free memory and
        // reloaded by loadAssets.
        teamNames = null;
        //Initialize board
        if (weather == 0) {
            MatchScreen.dryWeather = (randomIndex(2) == 0);
        } else {
            MatchScreen.dryWeather = (weather == 1);
        }
        // Clears keyFlags so the board's first update does not see input left over from the menu.
        keyFlags = 0;
        screenState = STATE_BOARD;
        // Away kits use palette offset 2, home kits 0.
        board = new MatchScreen(this, homeIndex, awayIndex, firstAwayKit ? 2 : 0, secondAwayKit ? 2 : 0, mode, matchCount);
        MainCanvas.stopSound();
        MainCanvas.playSound(2);
    }

    /**
     * Sets up the logo drop: offsetY starts one sprite height above the screen in 8.8 fixed point,
     * leftX uncovers the lower part from both edges, and rightX is the width used by the later
     * split.
     */
    private void initIntro() {
        introSprite = new PixelImage("ms.png");
        subState = 0;
        countdown = 10;
        leftX = 0;
        rightX = 63;
        offsetY = -(introSprite.height << 8);
        velocity = 0;
        screenState = STATE_INTRO;
    }

    /**
     * Phase 0 drops the logo with gravity 300 per tick and bounces it on the centre line; once
     * leftX passes half the sprite width, 10 more ticks pass before phase 1. Phase 1 shrinks
     * rightX by 2 px per tick, and either FIRE or rightX reaching 0 moves on to the splash.
     */
    private void updateIntro() {
        if (subState == 0) {
            velocity += 300;
            offsetY += velocity;
            // Compares whole pixels with the resting y; for a 40 px logo the rest is (128 - 40) /
            // 2 = 44, stored as 44 << 8.
            if ((offsetY >> 8) > ((128 - introSprite.height) >> 1)) {
                offsetY = (((128 - introSprite.height) >> 1) << 8);
                // Halving and reversing the speed gives a damped bounce that settles on the rest
                // line.
                velocity >>= 1;
                velocity = -velocity;
            }
            if (leftX <= (introSprite.width >> 1)) {
                leftX++;
            } else {
                if (--countdown == 0) {
                    // Drops keys pressed during the drop so they cannot skip phase 1 at once.
                    clearKeys();
                    subState = 1;
                }
            }
        } else if (subState == 1) {
            if (consumeKey(KEY_FIRE) || rightX <= 0) {
                introSprite = null;
                initReveal();
                return;
            }
            rightX -= 2;
        }
    }

    /**
     * Phase 0 draws the top 28 rows at the falling position and the rest at the centre, uncovered
     * leftX pixels in from each side. Phase 1 draws two white panels over the background that
     * shrink toward the edges, each carrying a copy of the logo centred on its inner edge.
     */
    private void paintIntro(Graphics graphics) {
        if (subState == 0) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 128, 128);
            // Horizontal centring: (128 - width) / 2.
            int x = (128 - introSprite.width) >> 1;
            int y = offsetY >> 8;
            graphics.setClip(x, y, 128, 28);
            introSprite.drawWithTransform(graphics, x, y);
            y = (128 - introSprite.height) >> 1;
            graphics.setClip(x, y + 28, leftX, introSprite.height);
            introSprite.drawWithTransform(graphics, x, y);
            graphics.setClip(x + introSprite.width - leftX, y + 28, introSprite.width, introSprite.height);
            introSprite.drawWithTransform(graphics, x, y);
        } else if (subState == 1) {
            int y = (128 - introSprite.height) >> 1;
            paintBackground(graphics);
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, rightX, 128);
            graphics.fillRect(0, 0, 128, 128);
            introSprite.drawWithTransform(graphics, rightX - (introSprite.width >> 1), y);
            graphics.setClip(128 - rightX, 0, 128, 128);
            graphics.fillRect(0, 0, 128, 128);
            introSprite.drawWithTransform(graphics, 128 - rightX - (introSprite.width >> 1), y);
        }
    }

    /**
     * Sets up the splash reveal: velocity starts at half the splash height and counts down each
     * tick while revealCount grows, so the image opens from its middle.
     */
    private void initReveal() {
        splashSprite = new PixelImage("s.png");
        MainCanvas.playSound(1);
        revealCount = 0;
        velocity = splashSprite.height >> 1;
        offsetY = (128 - splashSprite.height) >> 1;
        tickCounter = 3;
        keyFlags = 0;
        screenState = STATE_REVEAL;
    }

    /**
     * keyFlags serves as the reveal phase here: 0 animates, 1 shows the full splash with a
     * blinking prompt, 2 slides it up and 3 opens the main menu; keyPressed moves 0 to 1 and 1 to
     * 2.
     */
    private void paintReveal(Graphics graphics) {
        paintBackground(graphics);
        if (keyFlags == 0 && velocity > 0) {
            graphics.setClip(0, offsetY + velocity, 128, revealCount);
            splashSprite.drawWithTransform(graphics, (128 - splashSprite.width) >> 1, offsetY + velocity);
            graphics.setClip(0, offsetY + (splashSprite.height >> 1), 128, splashSprite.height >> 1);
            splashSprite.drawWithTransform(graphics, (128 - splashSprite.width) >> 1, offsetY - velocity);
        } else if (keyFlags > 0) {
            graphics.setClip(0, 0, 128, 128);
            splashSprite.drawWithTransform(graphics, (128 - splashSprite.width) >> 1, offsetY);
            // Bit 3 of tickCounter blinks the prompt, 8 ticks on and 8 off, and it shows only in
            // phase 1.
            if ((tickCounter & 8) != 0 && keyFlags == 1) {
                drawShadowText(graphics, GameMidlet.strings[4], 64, 115, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * The reveal lasts half the splash height in ticks; a 60 px splash takes 30 ticks before the
     * prompt appears.
     */
    private void updateReveal() {
        if (velocity > 0 && keyFlags == 0) {
            revealCount++;
            if (--velocity == 0) {
                keyFlags = 1;
            }
        } else if (keyFlags == 2) {
            // Slides up 3 px per tick, then snaps so the splash bottom sits exactly on y 64, where
            // the menu buttons begin.
            if (offsetY + splashSprite.height > 64) {
                offsetY -= 3;
            }
            if (offsetY + splashSprite.height <= 64) {
                offsetY = 64 - splashSprite.height;
                keyFlags = 3;
            }
        } else if (keyFlags == 3) {
            // openMenu replaces screenState, so this branch runs only once.
            openMenu(mainMenu, STATE_MENU);
        }
        // Drives the prompt blink in paintReveal.
        tickCounter++;
    }

    /**
     * Swaps the display to a Form with one text field limited to maxSize characters; commandAction
     * writes the result back and returns to this canvas. The OK command has type Command.BACK and
     * priority 1.
     */
    private void showTextInput(String title, String text, int maxSize) {
        Form form = new Form(title);
        inputField = new TextField(null, text, maxSize, TextField.ANY);
        form.append(inputField);
        okCommand = new Command(GameMidlet.strings[5], Command.BACK, 1);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Where the text goes depends on state: name entry sets the default player name, the colour
     * menu renames the custom team, and otherwise the selected player of side 0 is renamed. Input
     * is trimmed first.
     */
    public void commandAction(Command command, Displayable parent) {
        if (command == okCommand) {
            String input = inputField.getString().trim();
            if (screenState == STATE_NAME_ENTRY) {
                MatchScreen.defaultPlayerName = input;
                // Moves on to STATE_NAME_DONE, which updateScreen handles on its next tick.
                screenState = STATE_NAME_DONE;
            } else {
                if (currentMenu == colorMenu) {
                    teamNames[CUSTOM_TEAM] = input;
                } else {
                    MatchScreen.pieceNames[0][selectedIndex] = input;
                }
            }
            display.setCurrent(this);
            // Clearing inputField lets updateScreen open the form again only when needed.
            okCommand = null;
            inputField = null;
        }
    }

    /**
     * Builds the five-line match settings menu from the current weather, time and pitch, loads
     * both sides' players if none are loaded, and computes the centred row positions paintVersus
     * uses.
     */
    private void showLevelSetup(short nextState) {
        settingsMenu = new String[] {
            GameMidlet.strings[23],
            GameMidlet.strings[24],
            null,
            timeLimit + GameMidlet.strings[27],
            null
        };
        // The weather label must agree with the cycle in selectMenuItem: 0, 1, 2.
        if (weather == 0) {
            settingsMenu[2] = GameMidlet.strings[29];
        } else if (weather == 1) {
            settingsMenu[2] = GameMidlet.strings[25];
        } else if (weather == 2) {
            settingsMenu[2] = GameMidlet.strings[26];
        }
        if (pitch == 0) {
            settingsMenu[4] = GameMidlet.strings[30];
        } else {
            settingsMenu[4] = GameMidlet.strings[28] + pitch;
        }
        if (nextState == STATE_CUP_GROUP || nextState == STATE_CUP_FINALS) {
            //Away kit uses the alternative colors when it matches the home kit
            secondAwayKit = (paletteTable[secondPick][0] == paletteTable[firstPick][0 + (firstAwayKit ? 2 : 0)]);
        }
        //Free memory
        firstCursor = null;
        // Lineup markers and slot rectangles are freed; startPairing makes new markers when the
        // lineup opens again.
        secondCursor = null;
        MatchScreen.pocketRects = null;
        //Load team names
        if (MatchScreen.pieceNames == null) {
            loadPlayers(firstPick, 0);
            loadPlayers(secondPick, 1);
        }
        String homeName = teamNames[firstPick];
        String awayName = teamNames[secondPick];
        // Row width is the 17 px flag, a 5 px gap and the name, and halving it centres the row on
        // x 64; a 50 px name gives 64 - (72 >> 1) = 28.
        leftX = 64 - (22 + FONT_SMALL.charsWidth(homeName.toCharArray(), 0, homeName.length()) >> 1);
        rightX = 64 - (22 + FONT_SMALL.charsWidth(awayName.toCharArray(), 0, awayName.length()) >> 1);
        //Open menu
        openMenu(settingsMenu, nextState);
    }

    /**
     * Draws the home row, a centre line, the away row with their flags, and the settings buttons
     * from y 64.
     */
    private void paintVersus(Graphics graphics) {
        paintBackground(graphics);
        paintTitleBar(graphics, GameMidlet.strings[21]);
        int y = 19;
        drawShadowText(graphics, teamNames[firstPick], leftX + 17 + 5, y + 1, Graphics.LEFT | Graphics.TOP);
        y += 10;
        drawShadowText(graphics, GameMidlet.strings[22], 64, y, Graphics.HCENTER | Graphics.TOP);
        y += 10;
        drawShadowText(graphics, teamNames[secondPick], rightX + 17 + 5, y + 1, Graphics.LEFT | Graphics.TOP);
        flagImages[firstPick].draw(graphics, leftX, 19);
        flagImages[secondPick].draw(graphics, rightX, y);
        paintMenuItems(graphics, 64 - (itemWidth >> 1), 64);
    }

    /**
     * Puts the picker in its first state: both picks cleared, previews reloaded, cursor on the
     * last first pick. Showing STATE_PREPARE first keeps the loading text on screen while the
     * sprites load.
     */
    private void openTeamPicker(short nextState) {
        screenState = STATE_PREPARE;
        repaint();
        serviceRepaints();
        //Return values to defaults
        firstAwayKit = secondAwayKit = false;
        //Free memory
        MatchScreen.pieceNames = null;
        splashSprite = null;
        MatchScreen.fontGlyphs = null;
        leftPieces = rightPieces = null;
        cupSprite = null;
        System.gc();
        //Load graphics
        leftPieces = loadPieceSprites(lastSelectedSlot, 0);
        // The second preview starts as team 0 in its home kit and is replaced when the cursor
        // moves during the second pick.
        rightPieces = loadPieceSprites(0, 0);
        animFrame = 0;
        selectedIndex = lastSelectedSlot;
        firstPick = -1;
        secondPick = -1;
        animTimer = 0;
        screenState = nextState;
    }

    /**
     * Draws a grid of six flags per row in 18x13 cells, centred with a (128 - 108) / 2 = 10 px
     * margin and starting at y 128 - 52 - 12 = 64. The title alternates every 32 ticks while a
     * pick is pending, and the team under the cursor shows its name and averaged stats.
     */
    private void paintTeamPicker(Graphics graphics) {
        int w = 18;
        int h = 13;
        int boardX = (128 - (w * 6)) >> 1;
        paintBackground(graphics);
        String title;
        if (firstPick == -1) {
            title = ((animTimer & 32) != 0) ? GameMidlet.strings[31] : GameMidlet.strings[33];
        } else if (secondPick == -1) {
            title = ((animTimer & 32) != 0) ? GameMidlet.strings[31] : GameMidlet.strings[34];
        } else {
            title = GameMidlet.strings[32];
        }
        paintTitleBar(graphics, title);
        drawShadowText(graphics, teamNames[selectedIndex], 64, 116, Graphics.HCENTER | Graphics.TOP);
        int statsX = boardX + (w * 6) - 22 - 4;
        int statsY = 16;
        statsY += 5;
        // Stats are doubled because the bar's inner area is 20 px wide, so a value of 10 fills it.
        paintStatBars(graphics, statsX, statsY, attackValues[selectedIndex] << 1, defenseValues[selectedIndex] << 1, speedValues[selectedIndex] << 1);
        drawShadowText(graphics, GameMidlet.strings[35], boardX + 16 + 3, statsY, Graphics.LEFT | Graphics.TOP);
        if (firstPick != -1 && screenState != STATE_CUP_GROUP) {
            drawShadowText(graphics, GameMidlet.strings[36], boardX + 16 + 3, statsY + 20, Graphics.LEFT | Graphics.TOP);
        }
        int col = 0;
        int row = 0;
        int gridY = 128 - (h * 4) - 10 - 2;
        for (int i = 0; i < flagImages.length; i++) {
            flagImages[i].drawOpaque(graphics, boardX + col * w, gridY + row * h);
            // The blinking frame is shown only while a selection is still open.
            if (i == selectedIndex && secondPick == -1) {
                graphics.setColor((animTimer & 2) != 0 ? 0xe8641b : 0xf8f400);
                graphics.drawRect(boardX + col * w - 1, gridY + row * h - 1, 18, 13);
            }
            if (++col == 6) {
                col = 0;
                row++;
            }
        }
        int playerY = statsY - 3;
        if (firstPick != -1 && secondPick != -1) {
            leftPieces[0].draw(graphics, boardX, playerY);
            if (screenState != STATE_CUP_GROUP) {
                rightPieces[0].draw(graphics, boardX, 20 + playerY);
            }
        } else if (firstPick != -1) {
            leftPieces[0].draw(graphics, boardX, playerY);
            // Only the side being chosen is animated; the confirmed side shows frame 0.
            rightPieces[frameOffsets[animFrame]].draw(graphics, boardX - ((animFrame > 4) ? 1 : 0), 20 + playerY);
        } else {
            leftPieces[frameOffsets[animFrame]].draw(graphics, boardX - ((animFrame > 4) ? 1 : 0), playerY);
        }
        paintNavArrows(graphics, true, true);
    }

    /**
     * BACK undoes the latest pick or leaves the picker, key 0 toggles the kit of the side being
     * chosen, the arrows move in a six-wide grid, and FIRE confirms the first pick, the second
     * pick, then moves on. Each change of team or kit reloads only the preview it affects.
     */
    private void updateTeamPicker() {
        if (consumeKey(KEY_BACK)) {
            if (secondPick != -1) {
                // In the cup only one team is picked (secondPick holds -2), so BACK clears the
                // first pick as well.
                if (screenState == STATE_CUP_GROUP) {
                    selectedIndex = firstPick;
                    firstPick = -1;
                } else {
                    selectedIndex = secondPick;
                }
                secondPick = -1;
            } else if (firstPick != -1) {
                selectedIndex = firstPick;
                firstPick = -1;
            } else {
                if (screenState == STATE_PENALTIES) {
                    openMenu(trainingMenu, STATE_MENU);
                } else if (screenState == STATE_CUP_GROUP) {
                    showCupMenu();
                } else {
                    openMenu(mainMenu, STATE_MENU);
                }
                return;
            }
        }
        // 1 - first team's kit toggled, 2 - second team's kit toggled
        int toggled = 0;
        if (consumeKey(KEY_KIT)) {
            if (firstPick == -1) {
                firstAwayKit = !firstAwayKit;
                toggled = 1;
            } else if (secondPick == -1) {
                secondAwayKit = !secondAwayKit;
                toggled = 2;
            }
        }
        short previous = selectedIndex;
        if (secondPick == -1) {
            if (consumeKey(KEY_UP)) {
                // Up and down keep the column and left and right stop at row edges; from 7, LEFT
                // goes to 6, and a further LEFT stays because 6 % 6 == 0.
                if (selectedIndex - 6 >= 0) {
                    selectedIndex -= 6;
                }
            } else if (consumeKey(KEY_DOWN)) {
                if (selectedIndex + 6 < flagImages.length) {
                    selectedIndex += 6;
                }
            } else if (consumeKey(KEY_LEFT)) {
                if (selectedIndex % 6 != 0) {
                    selectedIndex--;
                }
            } else if (consumeKey(KEY_RIGHT)) {
                if ((selectedIndex + 1) % 6 != 0) {
                    selectedIndex++;
                }
            }
        }
        if (consumeKey(KEY_FIRE)) {
            if (firstPick == -1) {
                firstPick = selectedIndex;
                lastSelectedSlot = selectedIndex;
                if (screenState == STATE_CUP_GROUP) {
                    // Cup: the -2 sentinel marks the pick complete so the next FIRE draws the
                    // group.
                    secondPick = -2;
                } else if (++selectedIndex > 23) {
                    selectedIndex = 0;
                }
            } else if (secondPick != -1) {
                // The step after two picks depends on the mode: friendly goes to settings,
                // penalties start match mode 10 at once, and the cup draws the group.
                if (screenState == STATE_FRIENDLY) {
                    showLevelSetup(STATE_VERSUS);
                } else if (screenState == STATE_PENALTIES) {
                    startLevel(firstPick, secondPick, 10, -1);
                } else if (screenState == STATE_CUP_GROUP) {
                    MatchScreen.initGroupTable();
                    MatchScreen.drawGroup(firstPick);
                    openMenu(groupDrawMenu, STATE_CUP_GROUP);
                    subState = 2;
                }
                return;
            } else {
                secondPick = selectedIndex;
            }
        }
        // Reloads a preview only when its team or kit changed, freeing the old frames first to
        // keep peak memory low.
        if (previous != selectedIndex || toggled != 0) {
            if (firstPick != -1 && toggled != 1) {
                if (secondPick == -1 || toggled == 2) {
                    if (toggled == 0) {
                        // Moving to a new second team selects its away kit automatically when its
                        // home shirt colour equals the first side's current shirt colour.
                        secondAwayKit = (paletteTable[selectedIndex][0] == paletteTable[firstPick][0 + (firstAwayKit ? 2 : 0)]);
                    }
                    rightPieces = null;
                    System.gc();
                    rightPieces = loadPieceSprites(selectedIndex, secondAwayKit ? 2 : 0);
                }
            } else {
                if (toggled == 0) {
                    // Moving to a new first team resets it to the home kit.
                    firstAwayKit = false;
                }
                leftPieces = null;
                System.gc();
                leftPieces = loadPieceSprites(selectedIndex, firstAwayKit ? 2 : 0);
            }
        }
        // Advances the preview animation every third tick.
        if (++tickCounter > 2) {
            if (++animFrame >= frameOffsets.length) {
                animFrame = 0;
            }
            tickCounter = 0;
        }
        animTimer++;
    }

    /**
     * Draws three labelled 22x7 bars with a 20 px fill area. The loop runs i = 2, 1, 0, so attack
     * is drawn at the top, then defence, then speed, 11 px apart.
     */
    private void paintStatBars(Graphics graphics, int x, int y, int attack, int defense, int speed) {
        int h = 11;
        drawShadowText(graphics, GameMidlet.strings[37], x, y, Graphics.TOP | Graphics.RIGHT);
        drawShadowText(graphics, GameMidlet.strings[38], x, y + h, Graphics.TOP | Graphics.RIGHT);
        drawShadowText(graphics, GameMidlet.strings[39], x, y + (h << 1), Graphics.TOP | Graphics.RIGHT);
        x += 3;
        y += 2;
        for (int i = 3; i-->0;) {
            graphics.setColor(0);
            graphics.fillRect(x, y, 22, 7);
            graphics.setColor(0x52443c);
            graphics.fillRect(x + 1, y + 1, 20, 5);
            graphics.setColor(0xdf0024);
            if (i == 2) {
                graphics.fillRect(x + 1, y + 1, attack, 5);
            } else if (i == 1) {
                graphics.fillRect(x + 1, y + 1, defense, 5);
            } else if (i == 0) {
                graphics.fillRect(x + 1, y + 1, speed, 5);
            }
            y += h;
        }
    }

    /**
     * Seeds the custom team's home colours from the editor indices, then loadPlayers and
     * loadGame("FF1") overwrite all five colours when a save exists. It then builds the menu and
     * loads both kit previews.
     */
    private void openColorEditor() {
        splashSprite = null;
        System.gc();
        firstAwayKit = secondAwayKit = false;
        animFrame = 0;
        paletteTable[CUSTOM_TEAM][0] = paletteColors[paletteIndex1];
        paletteTable[CUSTOM_TEAM][1] = paletteColors[paletteIndex2];
        loadPlayers(CUSTOM_TEAM, 0);
        loadGame("FF1", 0);
        colorMenu = new String[] {
            GameMidlet.strings[40],
            GameMidlet.strings[42] + (paletteIndex1 + 1),
            GameMidlet.strings[43] + (paletteIndex2 + 1),
            GameMidlet.strings[44] + (paletteIndex3 + 1),
            GameMidlet.strings[45],
            GameMidlet.strings[47]
        };
        // Home kit on the left and away kit on the right, so both can be compared while editing.
        leftPieces = loadPieceSprites(CUSTOM_TEAM, 0);
        rightPieces = loadPieceSprites(CUSTOM_TEAM, 2);
        openMenu(colorMenu, STATE_COLOR);
    }

    /**
     * The kit being edited is animated and the other drawn still: home on the left, away on the
     * right, under the team's centred name and flag.
     */
    private void paintColorEditor(Graphics graphics) {
        paintBackground(graphics);
        paintTitleBar(graphics, GameMidlet.strings[9]);
        String teamName = teamNames[CUSTOM_TEAM];
        int teamX = 64 - (22 + FONT_SMALL.charsWidth(teamName.toCharArray(), 0, teamName.length()) >> 1);
        drawShadowText(graphics, teamNames[CUSTOM_TEAM], teamX + 17 + 5, 22, Graphics.LEFT | Graphics.TOP);
        int y = 39;
        paintMenuItems(graphics, 64 - (itemWidth >> 1), 64);
        flagImages[CUSTOM_TEAM].draw(graphics, teamX, 21);
        if (firstAwayKit) {
            leftPieces[0].draw(graphics, 64 - (itemWidth >> 1), y);
            rightPieces[frameOffsets[animFrame]].draw(graphics, 64 + (itemWidth >> 1) - 16 - ((animFrame > 4) ? 1 : 0), y);
        } else {
            leftPieces[frameOffsets[animFrame]].draw(graphics, 64 - (itemWidth >> 1) - ((animFrame > 4) ? 1 : 0), y);
            rightPieces[0].draw(graphics, 64 + (itemWidth >> 1) - 16, y);
        }
    }

    /**
     * Opens the lineup screen with four buttons, a 60x90 board, no slot held and no swap running.
     * In cup states subState picks the lineup sub-screen so paintCupGroup and paintCupFinals draw
     * it.
     */
    private void startPairing(short nextState) {
        firstCursor = new Sprite(null);
        secondCursor = new Sprite(null);
        lineupMenu = new String[] {
            GameMidlet.strings[49],
            GameMidlet.strings[50],
            GameMidlet.strings[51],
            GameMidlet.strings[52]
        };
        MatchScreen.setBoardSize(60, 90);
        pairIndex = 0;
        animFrame = -1;
        animTimer = 0;
        pairSelected = false;
        if (nextState == STATE_CUP_GROUP) {
            subState = 4;
        } else if (nextState == STATE_CUP_FINALS) {
            subState = 2;
        }
        openMenu(lineupMenu, nextState);
    }

    /**
     * Shows the cursor player's name in the title (or a notice for 20 ticks after trying to swap
     * slot 0), the pitch, a line from the held slot to the cursor slot, the slot markers with the
     * cursor in yellow, and the cursor player's stats.
     */
    private void paintPairing(Graphics graphics) {
        paintBackground(graphics);
        paintTitleBar(graphics, (animTimer == 0) ? MatchScreen.pieceNames[0][pairIndex] : GameMidlet.strings[54]);
        graphics.setColor(0x008000);
        int boardX = 3;
        int boardY = 16;
        boardY += 5;
        graphics.fillRect(boardX, boardY, MatchScreen.worldW, MatchScreen.worldH);
        MatchScreen.paintPitchLines(graphics, boardX, boardY, false);
        if (!pairSelected && animFrame != -1) {
            // A slot's centre is its rectangle's x plus half its width, and likewise for y.
            int x = (MatchScreen.pocketRects[pairIndex][0] + (MatchScreen.pocketRects[pairIndex][2] >> 1));
            int y = (MatchScreen.pocketRects[pairIndex][1] + (MatchScreen.pocketRects[pairIndex][3] >> 1));
            graphics.setColor(0xf8f400);
            graphics.drawLine(firstCursor.posX + boardX, firstCursor.posY + boardY, x + boardX, y + boardY);
        }
        graphics.setColor(0xff0000);
        if (pairSelected) {
            graphics.fillRect(boardX + firstCursor.posX - 1, boardY + firstCursor.posY - 1, 3, 3);
            graphics.fillRect(boardX + secondCursor.posX - 1, boardY + secondCursor.posY - 1, 3, 3);
        }
        for (int i = 11; i-->0;) {
            // During a swap the two moving slots are drawn by the markers instead.
            if (!(pairSelected && (i == animFrame || i == pairIndex))) {
                int x = MatchScreen.pocketRects[i][0] + (MatchScreen.pocketRects[i][2] >> 1);
                int y = MatchScreen.pocketRects[i][1] + (MatchScreen.pocketRects[i][3] >> 1);
                graphics.setColor((i == pairIndex) ? 0xf8f400 : 0xff0000);
                graphics.fillRect(boardX + x - 1, boardY + y - 1, 3, 3);
            }
        }
        paintStatBars(graphics, 100, boardY, MatchScreen.pieceAttack[0][pairIndex] << 1, MatchScreen.pieceDefense[0][pairIndex] << 1, MatchScreen.pieceSpeeds[0][pairIndex] << 1);
        paintMenuItems(graphics, MatchScreen.worldW + boardX + 10, 64);
    }

    /**
     * Moves both markers 3 px per step toward their targets; when both moveToward calls return
     * false the swap ends and the held slot is released. Menu input runs every tick either way.
     */
    private void updatePairing() {
        if (pairSelected) {
            boolean firstMoving = firstCursor.moveToward(3, leftX, endY);
            if (!secondCursor.moveToward(3, rightX, startY) && !firstMoving) {
                pairSelected = false;
                animFrame = -1;
            }
        }
        updateMenu();
        tickCounter++;
        if (animTimer > 0) animTimer--;
    }

    private void showTrainingMenu() {
        trainingMenu = new String[] {
            GameMidlet.strings[55],
            GameMidlet.strings[59],
            GameMidlet.strings[57],
            GameMidlet.strings[10]
        };
        openMenu(trainingMenu, STATE_MENU);
        subState = 0;
    }

    /**
     * A text screen with two uses, told apart by its title. On the results screen FIRE starts mode
     * 14 with count 3 and BACK returns to the highscore or main menu. On a drill briefing FIRE
     * starts mode 14 with the drill index held in subState, and BACK returns to training.
     */
    private void updateBriefing() {
        updateMenuScroll();
        if (menuTitle == GameMidlet.strings[69]) {
            if (consumeKey(KEY_BACK)) {
                openMenu(highscoreEnabled ? highscoreMenu : mainMenu, STATE_MENU);
            }
            if (consumeKey(KEY_FIRE)) {
                startLevel(CUSTOM_TEAM, CUSTOM_TEAM, 14, 3);
            }
        } else {
            if (consumeKey(KEY_BACK)) {
                showTrainingMenu();
            }
            if (consumeKey(KEY_FIRE)) {
                startLevel(CUSTOM_TEAM, CUSTOM_TEAM, 14, subState);
            }
        }
    }

    private void showResults() {
        showWrappedMessage(GameMidlet.strings[69], GameMidlet.strings[71] + "\n" + MatchScreen.defaultPlayerName + ": " + MatchScreen.bestScore + "\n\n" + GameMidlet.strings[70], STATE_BRIEFING);
    }

    /**
     * Draws eleven 12 px bands whose green falls by 16 per band from 208 to 48; c << 8 puts the
     * value in the green channel.
     */
    private void paintBackground(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        for (int y = 0, c = 208; y < 128; y += 12, c -= 16) {
            graphics.setColor(c << 8);
            graphics.fillRect(0, y, 128, 12);
        }
    }

    /**
     * A 16 px orange bar with two yellow lines and a dark line just below, with the title centred.
     */
    private void paintTitleBar(Graphics graphics, String title) {
        graphics.setColor(0xe8641b);
        graphics.fillRect(0, 0, 128, 16);
        graphics.setColor(0xf8f400);
        graphics.fillRect(0, 1, 128, 1);
        graphics.fillRect(0, 14, 128, 1);
        graphics.setColor(0x3f5b13);
        graphics.fillRect(0, 16, 128, 1);
        drawShadowText(graphics, title, 64, 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws text with a shadow under it
     * @param graphics Screen graphics
     * @param text Text to display
     * @param x Text X coord
     * @param y Text Y coord
     * @param anchor Text anchor type
     */
    public static void drawShadowText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont(FONT_SMALL);
        graphics.setColor(0);
        // The black copy sits 1 px right of and 1 px lower than the white one.
        graphics.drawString(text, x + 1, y + 2, anchor);
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y + 1, anchor);
    }

    public int textWidth(String text) {
        return FONT_SMALL.stringWidth(text);
    }

    /**
     * A dark drop shadow 3 px down and right, an orange fill and a yellow inner border.
     */
    private void paintPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0x3f5b13);
        graphics.fillRect(x + 3, y + 3, w, h);
        graphics.setColor(0xe8641b);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0xf8f400);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * Wraps at 103 px, the width of the text clip in paintMenu.
     */
    private void showWrappedMessage(String title, String text, short nextState) {
        showMenu(title, wrapText(text, 103, FONT_SMALL), nextState);
    }

    /**
     * Sets up a text screen, where selectedIndex is a pixel scroll; maxScroll works out to lines *
     * 10 - 74, so 12 lines give 46 px and 5 lines give 0.
     */
    private void showMenu(String title, String[] items, short nextState) {
        menuTitle = title;
        currentMenu = items;
        selectedIndex = 0;
        maxScroll = currentMenu.length * 10 - 87 + 10 + 3;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        keyFlags = 0;
        lastKeyCode = 0;
        screenState = nextState;
    }

    /**
     * The panel fits the lines plus 20 px, capped at 87 px, and is centred in the area under the
     * title bar: y = (144 - h) / 2. Lines are 10 px apart and shifted up by the scroll.
     */
    private void paintMenu(Graphics graphics) {
        paintTitleBar(graphics, menuTitle);
        int h = (currentMenu.length * 10 < 77 ? currentMenu.length * 10 + (5 << 2) : 87);
        int x = 7;
        int y = (144 - h) >> 1;
        paintPanel(graphics, x, y, 113, h);
        // The down arrow shows while text lies below, the up arrow once scrolled.
        if (selectedIndex < maxScroll) {
            scrollArrows[0].draw(graphics, 62 - 4, y + h + 1);
        }
        if (selectedIndex > 0) {
            scrollArrows[1].draw(graphics, 62 - 4, y - 8 - 1);
        }
        graphics.setColor(0xffffff);
        x += 5;
        y += 5;
        graphics.setClip(x, y, 103, h - 10);
        int ty = y - selectedIndex;
        for (int i = 0; i < currentMenu.length; i++) {
            // Draws only the lines near the clip window to save drawing time.
            if (ty >= y - 10 && ty <= y + h - 10) {
                graphics.drawString(currentMenu[i], 64, ty, Graphics.HCENTER | Graphics.TOP);
            }
            ty += 10;
        }
        paintNavArrows(graphics, true, screenState != STATE_MESSAGE && screenState != STATE_PAUSE_HELP);
    }

    /**
     * Scrolls while UP or DOWN is held in keyFlags, speeding up 3, 6, 9 then 12 px per tick. At
     * the top the step resets to 3; at the bottom it becomes 0, so the next held tick adds nothing
     * before it grows again.
     */
    private void updateMenuScroll() {
        if ((keyFlags & KEY_UP) != 0) {
            selectedIndex -= pulseStep;
            if (pulseStep <= 9) {
                pulseStep += 3;
            }
            if (selectedIndex < 0) {
                selectedIndex = 0;
                pulseStep = 3;
            }
        } else if ((keyFlags & KEY_DOWN) != 0) {
            selectedIndex += pulseStep;
            if (pulseStep <= 9) {
                pulseStep += 3;
            }
            if (selectedIndex > maxScroll) {
                pulseStep = 0;
                selectedIndex = (short) maxScroll;
            }
        } else {
            pulseStep = 3;
        }
    }

    /**
     * Switches to a button menu: it loads the scroll arrows once, frees match and preview memory
     * when a top-level menu opens (reloading the splash), and loads the board font for the group
     * menus. It then resets keys, the pulse and the selection.
     */
    private void openMenu(String[] items, short nextState) {
        if (scrollArrows == null) {
            openResource("/gui.bin");
            scrollArrows = (new PixelImage("a.png")).split(12, 8);
        }
        if (items == mainMenu || items == trainingMenu || items == highscoreMenu) {
            spriteBytes = null;
            leftPieces = rightPieces = null;
            cupSprite = null;
            MatchScreen.fontGlyphs = null;
            MatchScreen.pieceNames = null;
            MatchScreen.gameType = 0;
            System.gc();
            if (splashSprite == null) {
                openResource("/gui.bin");
                splashSprite = new PixelImage("s.png");
            }
        } else if (items == groupDrawMenu || items == groupMenu) {
            openResource("/res.bin");
            // paintTeamTable draws numbers with this font, so group menus must load it first.
            MatchScreen.loadFont();
            closeResource(true);
        }
        keyFlags = 0;
        clearKeys();
        // Lineup buttons are narrower to leave room for the pitch on the left.
        itemWidth = items == lineupMenu ? 50 : 90;
        flashTicks = 0;
        selectedIndex = 0;
        cursorPulse = 0;
        pulseStep = 10;
        currentMenu = items;
        screenState = nextState;
    }

    /**
     * Shows three buttons around the selection, 19 px apart, shifting the window at the ends; with
     * 9 items and selection 8, start 7 and end 10 become end 9 and start 6.
     */
    private void paintMenuItems(Graphics graphics, int x, int y) {
        int start = selectedIndex - 1;
        if (start < 0) start = 0;
        int end = start + 3;
        if (end >= currentMenu.length) {
            end = currentMenu.length;
            start = currentMenu.length - 3;
            if (start < 0) start = 0;
        }
        // Selected item color pulses in its green component
        int color = 0xe80000 + (cursorPulse << 8) + 0x1b;
        // 5 >> 1 is 2, so each label sits 2 px inside its 16 px button.
        int ty = y + (5 >> 1);
        for (int i = start, j = 0; i < end; i++, j++) {
            // Draws a yellow outline for the first flashTicks paints after FIRE.
            if (selectedIndex == i && flashTicks > 0) {
                flashTicks--;
                graphics.setColor(0xf8f400);
                graphics.fillRoundRect(x - 1, y + j * 19 - 1, itemWidth + 2, 16 + 2, 5, 5);
            }
            graphics.setColor((selectedIndex == i) ? color : 0x9a9a9a);
            graphics.fillRoundRect(x, y + (j * 19), itemWidth, 16, 5, 5);
            drawShadowText(graphics, currentMenu[i], x + (itemWidth >> 1), ty, Graphics.HCENTER | Graphics.TOP);
            ty += 19;
        }
        if (selectedIndex < currentMenu.length - 1) {
            scrollArrows[0].draw(graphics, x + ((itemWidth - 12) >> 1), y + (end - start) * 19 - 2);
        }
        if (selectedIndex > 0) {
            scrollArrows[1].draw(graphics, x + ((itemWidth - 12) >> 1), y - 8 - 1);
        }
        // The right nav button is hidden on the main and group menus.
        paintNavArrows(graphics, true, ((currentMenu != mainMenu) && (currentMenu != groupMenu)));
    }

    /**
     * The pause options: the main-menu options plus a help entry and an entry that leaves the
     * match through STATE_BACK_MENU.
     */
    public void showOptionsMenu() {
        optionsMenu = new String[] {
            MainCanvas.soundEnabled ? GameMidlet.strings[16] : GameMidlet.strings[17],
            MainCanvas.vibrationEnabled ? GameMidlet.strings[18] : GameMidlet.strings[19],
            GameMidlet.strings[20] + (altMode ? " 2" : " 1"),
            GameMidlet.strings[13],
            GameMidlet.strings[87]
        };
        openMenu(optionsMenu, STATE_PAUSE_MENU);
    }

    /**
     * Buttons are 10x9, so y 119 sets them on the bottom edge, one in each corner.
     */
    public void paintNavArrows(Graphics graphics, boolean left, boolean right) {
        if (left) navButtons[0].draw(graphics, 0, 119);
        if (right) navButtons[1].draw(graphics, 128 - 10, 119);
    }

    /**
     * Shared input for button menus: BACK steps back by state and current menu, UP and DOWN move
     * without wrapping, and FIRE plays a sound and calls selectMenuItem. The highlight pulse then
     * advances.
     */
    private void updateMenu() {
        if (consumeKey(KEY_BACK)) {
            switch (screenState) {
                case STATE_MENU:
                    if (currentMenu != mainMenu) {
                        openMenu(mainMenu, STATE_MENU);
                    }
                    break;
                case STATE_COLOR:
                    // The colour editor's player-name list runs in this same state, so BACK from
                    // it returns to the colour menu instead of saving and leaving.
                    if (MatchScreen.pieceNames != null && currentMenu == MatchScreen.pieceNames[0]) {
                        selectedIndex = 0;
                        currentMenu = colorMenu;
                        break;
                    }
                    // Leaving the colour editor saves the custom team to FF1.
                    saveGame("FF1");
                    openMenu(mainMenu, STATE_MENU);
                    break;
                case STATE_PAIR:
                    showLevelSetup(STATE_VERSUS);
                    break;
                case STATE_VERSUS:
                    openTeamPicker(STATE_FRIENDLY);
                    break;
                case STATE_CUP_GROUP:
                    if (currentMenu == cupMenu) {
                        openMenu(mainMenu, STATE_MENU);
                    } else if (currentMenu == settingsMenu) {
                        // Goes back to the draw menu if row 0 has played no games yet, else to the
                        // group menu.
                        openMenu(MatchScreen.groupTable[0][MatchScreen.STAT_GAMES] == 0 ? groupDrawMenu : groupMenu, STATE_CUP_GROUP);
                        subState = 2;
                    } else if (currentMenu == groupDrawMenu) {
                        openTeamPicker(STATE_CUP_GROUP);
                        subState = 1;
                    } else if (currentMenu == lineupMenu) {
                        showLevelSetup(STATE_CUP_GROUP);
                        subState = 3;
                    }
                    break;
                case STATE_CUP_FINALS:
                    if (currentMenu == settingsMenu) {
                        showBracket();
                    } else if (currentMenu == lineupMenu) {
                        showLevelSetup(STATE_CUP_FINALS);
                        subState = 1;
                    }
                    break;
                case STATE_PAUSE_MENU:
                    // Resumes the match; board was kept alive during the pause.
                    screenState = STATE_BOARD;
                    break;
                default:
                    openMenu(mainMenu, STATE_MENU);
                    break;
            }
        }
        if (consumeKey(KEY_UP)) {
            if (selectedIndex > 0) selectedIndex--;
        } else if (consumeKey(KEY_DOWN)) {
            if (selectedIndex < currentMenu.length - 1) selectedIndex++;
        } else if (consumeKey(KEY_FIRE)) {
            MainCanvas.playSound(11);
            selectMenuItem();
        }
        // With pulseStep 10 from 100 the pulse reaches 170 in 7 ticks, then turns back.
        cursorPulse += pulseStep;
        if (cursorPulse > 170) {
            cursorPulse = 170;
            pulseStep = -pulseStep;
        } else if (cursorPulse < 100) {
            cursorPulse = 100;
            pulseStep = -pulseStep;
        }
    }

    /**
     * Acts on FIRE for the current menu, found by array reference; flashTicks = 2 outlines the
     * chosen button for two paints.
     */
    private void selectMenuItem() {
        flashTicks = 2;
        if (currentMenu == mainMenu) {
            switch (selectedIndex) {
                case 0:
                    openTeamPicker(STATE_FRIENDLY);
                    break;
                case 1:
                    showCupMenu();
                    break;
                case 2:
                    showTrainingMenu();
                    break;
                case 3:
                    // Deferred to updateScreen so the loading text is painted before the editor
                    // loads.
                    screenState = STATE_OPEN_COLOR;
                    break;
                case 4:
                    if (highscoreEnabled) {
                        highscoreMenu = new String[] {
                            GameMidlet.strings[62],
                            GameMidlet.strings[63],
                            GameMidlet.strings[64]
                        };
                        openMenu(highscoreMenu, STATE_MENU);
                    } else {
                        showResults();
                    }
                    break;
                case 5:
                    // Main-menu options lack the two pause-only entries, and since optionsMenu now
                    // holds this array, the branch below handles it.
                    optionsMenu = new String[] {
                        MainCanvas.soundEnabled ? GameMidlet.strings[16] : GameMidlet.strings[17],
                        MainCanvas.vibrationEnabled ? GameMidlet.strings[18] : GameMidlet.strings[19],
                        GameMidlet.strings[20] + (altMode ? " 2" : " 1")
                    };
                    openMenu(optionsMenu, STATE_MENU);
                    break;
                case 6:
                    showWrappedMessage(GameMidlet.strings[13], GameMidlet.strings[0], STATE_MESSAGE);
                    break;
                case 7:
                    showWrappedMessage(GameMidlet.strings[14], GameMidlet.strings[3], STATE_MESSAGE);
                    break;
                case 8:
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                    break;
            }
        } else if (currentMenu == optionsMenu) {
            switch (selectedIndex) {
                case 0:
                    MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
                    optionsMenu[selectedIndex] = MainCanvas.soundEnabled ? GameMidlet.strings[16] : GameMidlet.strings[17];
                    if (!MainCanvas.soundEnabled) {
                        MainCanvas.stopSound();
                    }
                    break;
                case 1:
                    MainCanvas.vibrationEnabled = !MainCanvas.vibrationEnabled;
                    optionsMenu[selectedIndex] = MainCanvas.vibrationEnabled ? GameMidlet.strings[18] : GameMidlet.strings[19];
                    break;
                case 2:
                    altMode = !altMode;
                    optionsMenu[selectedIndex] = GameMidlet.strings[20] + (altMode ? " 2" : " 1");
                    break;
                case 3:
                    showWrappedMessage(GameMidlet.strings[13], GameMidlet.strings[0], STATE_PAUSE_HELP);
                    break;
                case 4:
                    // Deferred to updateScreen so loadAssets runs after the loading text is
                    // painted.
                    screenState = STATE_BACK_MENU;
                    break;
            }
        } else if (currentMenu == colorMenu) {
            // 1 - one kit changed, 2 - both kits need reloading
            int changed = 0;
            switch (selectedIndex) {
                case 0:
                    // Switches which kit the colour entries edit and which preview animates.
                    firstAwayKit = !firstAwayKit;
                    colorMenu[selectedIndex] = !firstAwayKit ? GameMidlet.strings[40] : GameMidlet.strings[41];
                    animFrame = 0;
                    break;
                case 1:
                    // The index wraps from the last colour back to 0.
                    if (paletteIndex1 < paletteColors.length - 1) {
                        paletteIndex1++;
                    } else {
                        paletteIndex1 = 0;
                    }
                    colorMenu[selectedIndex] = GameMidlet.strings[42] + (paletteIndex1 + 1);
                    // Writes the home shirt slot 0 or the away shirt slot 2, by the current
                    // toggle.
                    paletteTable[CUSTOM_TEAM][firstAwayKit ? 2 : 0] = paletteColors[paletteIndex1];
                    changed = 1;
                    break;
                case 2:
                    if (paletteIndex2 < paletteColors.length - 1) {
                        paletteIndex2++;
                    } else {
                        paletteIndex2 = 0;
                    }
                    colorMenu[selectedIndex] = GameMidlet.strings[43] + (paletteIndex2 + 1);
                    paletteTable[CUSTOM_TEAM][firstAwayKit ? 3 : 1] = paletteColors[paletteIndex2];
                    changed = 1;
                    break;
                case 3:
                    if (paletteIndex3 < extraPalette.length - 1) {
                        paletteIndex3++;
                    } else {
                        paletteIndex3 = 0;
                    }
                    colorMenu[selectedIndex] = GameMidlet.strings[44] + (paletteIndex3 + 1);
                    paletteTable[CUSTOM_TEAM][4] = extraPalette[paletteIndex3];
                    // Slot 4 is shared by both kits, so both previews reload.
                    changed = 2;
                    break;
                case 4:
                    showTextInput(GameMidlet.strings[46], teamNames[CUSTOM_TEAM], 15);
                    break;
                case 5:
                    // The player-name list reuses STATE_COLOR; the branch below opens a text form
                    // for the chosen name.
                    currentMenu = MatchScreen.pieceNames[0];
                    selectedIndex = 0;
                    break;
            }
            if (changed != 0) {
                // Reloads only the preview whose kit changed, or both when slot 4 changed.
                if (!firstAwayKit || changed == 2) {
                    leftPieces = null;
                    System.gc();
                    leftPieces = loadPieceSprites(CUSTOM_TEAM, 0);
                }
                if (firstAwayKit || changed == 2) {
                    rightPieces = null;
                    System.gc();
                    rightPieces = loadPieceSprites(CUSTOM_TEAM, 2);
                }
            }
        } else if (screenState == STATE_COLOR && currentMenu == MatchScreen.pieceNames[0]) {
            showTextInput(GameMidlet.strings[48], MatchScreen.pieceNames[0][selectedIndex], 16);
        } else if (currentMenu == lineupMenu) {
            // Lineup buttons: next slot, previous slot, hold or swap, and reset.
            if (pairSelected) {
                return;
            }
            switch (selectedIndex) {
                case 0:
                    // While a slot is held, slot 0 leaves the cycle, so from 10 the next slot is
                    // 1.
                    if (++pairIndex > 10) {
                        pairIndex = (animFrame == -1) ? 0 : 1;
                    }
                    break;
                case 1:
                    if (--pairIndex < ((animFrame == -1) ? 0 : 1)) {
                        pairIndex = 10;
                    }
                    break;
                case 2:
                    // Slot 0 cannot be swapped; animTimer shows a notice in the title for 20
                    // ticks.
                    if (pairIndex == 0) {
                        animTimer = 20;
                    } else {
                        if (animFrame == -1) {
                            // First choice: hold the slot, move the cursor on, relabel the button
                            // and put the first marker at the slot centre.
                            animFrame = pairIndex;
                            if (++pairIndex > 10) {
                                pairIndex = 1;
                            }
                            lineupMenu[selectedIndex] = GameMidlet.strings[53];
                            firstCursor.posX = MatchScreen.pocketRects[animFrame][0] + (MatchScreen.pocketRects[animFrame][2] >> 1);
                            firstCursor.posY = MatchScreen.pocketRects[animFrame][1] + (MatchScreen.pocketRects[animFrame][3] >> 1);
                            break;
                        } else if (animFrame != pairIndex) {
                            // Second choice: start the markers toward each other's slot and swap
                            // the two players' data at once.
                            pairSelected = true;
                            secondCursor.posX = MatchScreen.pocketRects[pairIndex][0] + (MatchScreen.pocketRects[pairIndex][2] >> 1);
                            secondCursor.posY = MatchScreen.pocketRects[pairIndex][1] + (MatchScreen.pocketRects[pairIndex][3] >> 1);
                            leftX = secondCursor.posX;
                            endY = secondCursor.posY;
                            rightX = firstCursor.posX;
                            startY = firstCursor.posY;
                            MatchScreen.swapPlayers(animFrame, pairIndex);
                        } else {
                            // Choosing the held slot again cancels the hold.
                            animFrame = -1;
                        }
                        lineupMenu[selectedIndex] = GameMidlet.strings[51];
                    }
                    break;
                case 3:
                    animFrame = -1;
                    lineupMenu[2] = GameMidlet.strings[51];
                    // Reset reloads side 0's original order from ti.bin, and from FF1 for the
                    // custom team.
                    loadPlayers(firstPick, 0);
                    break;
            }
        } else if (currentMenu == settingsMenu) {
            switch (selectedIndex) {
                case 0:
                    // Mode 0 is the friendly, 12 a group match and 13 a knockout tie.
                    if (screenState == STATE_VERSUS) {
                        startLevel(firstPick, secondPick, 0, -1);
                    } else if (screenState == STATE_CUP_GROUP) {
                        startLevel(firstPick, secondPick, 12, -1);
                    } else if (screenState == STATE_CUP_FINALS) {
                        startLevel(firstPick, secondPick, 13, -1);
                    }
                    break;
                case 1:
                    if (screenState == STATE_VERSUS) {
                        // The friendly lineup has its own state; cup states keep theirs and switch
                        // subState.
                        startPairing(STATE_PAIR);
                    } else {
                        startPairing(screenState);
                    }
                    break;
                case 2:
                    if (++weather == 3) {
                        weather = 0;
                    }
                    if (weather == 0) {
                        settingsMenu[selectedIndex] = GameMidlet.strings[29];
                    } else if (weather == 1) {
                        settingsMenu[selectedIndex] = GameMidlet.strings[25];
                    } else if (weather == 2) {
                        settingsMenu[selectedIndex] = GameMidlet.strings[26];
                    }
                    break;
                case 3:
                    // Cycles 2, 3, 5, 10 and back to 2.
                    if (timeLimit == 2) {
                        timeLimit = 3;
                    } else if (timeLimit == 3) {
                        timeLimit = 5;
                    } else if (timeLimit == 5) {
                        timeLimit = 10;
                    } else if (timeLimit == 10) {
                        timeLimit = 2;
                    }
                    settingsMenu[selectedIndex] = timeLimit + GameMidlet.strings[27];
                    break;
                case 4:
                    if (++pitch == 4) {
                        pitch = 0;
                    }
                    if (pitch == 0) {
                        settingsMenu[selectedIndex] = GameMidlet.strings[30];
                    } else {
                        settingsMenu[selectedIndex] = GameMidlet.strings[28] + pitch;
                    }
                    break;
            }
        } else if (currentMenu == trainingMenu) {
            // Keeps the drill index in subState for updateBriefing to pass to startLevel.
            subState = selectedIndex;
            switch (selectedIndex) {
                case 0:
                    showWrappedMessage(GameMidlet.strings[55], GameMidlet.strings[56], STATE_BRIEFING);
                    break;
                case 1:
                    showWrappedMessage(GameMidlet.strings[59], GameMidlet.strings[60], STATE_BRIEFING);
                    break;
                case 2:
                    showWrappedMessage(GameMidlet.strings[57], GameMidlet.strings[58], STATE_BRIEFING);
                    break;
                case 3:
                    openTeamPicker(STATE_PENALTIES);
                    break;
            }
        } else if (currentMenu == highscoreMenu) {
            switch (selectedIndex) {
                case 0:
                    showResults();
                    break;
                case 1:
                    // A loaded list is shown from memory; otherwise a request starts.
                    if (highscoreLoaded) {
                        showWrappedMessage(GameMidlet.strings[63], highscoreText, STATE_MESSAGE);
                    } else {
                        screenState = STATE_PUBLISH;
                        // STATE_PUBLISH shows the waiting text until the request thread sets a
                        // message screen.
                        submitHighscore(SCORE_LIST, highscoreGameCode, highscorePortalCode, "", "");
                    }
                    break;
                case 2:
                    if (scoreSubmitted) {
                        screenState = STATE_PUBLISH;
                        submitHighscore(SCORE_SUBMIT, highscoreGameCode, highscorePortalCode, MatchScreen.defaultPlayerName, String.valueOf(MatchScreen.bestScore));
                    } else {
                        showWrappedMessage(GameMidlet.strings[63], GameMidlet.strings[68], STATE_MESSAGE);
                    }
                    break;
            }
        } else if (currentMenu == cupMenu) {
            switch (selectedIndex) {
                case 0:
                    // A new cup discards any saved progress.
                    deleteRecord("FF2");
                    openTeamPicker(STATE_CUP_GROUP);
                    subState = 1;
                    break;
                case 1:
                    // A successful load sets screenState to the saved stage, which chooses the
                    // group menu or the bracket.
                    if (loadGame("FF2", 0)) {
                        if (screenState == STATE_CUP_GROUP) {
                            cupSprite = null;
                            System.gc();
                            // Our team is column 0 of our row in groupTable.
                            firstPick = MatchScreen.groupTable[MatchScreen.ourSlot][0];
                            openMenu(groupMenu, STATE_CUP_GROUP);
                            subState = 2;
                        } else {
                            showBracket();
                        }
                    } else {
                        openTeamPicker(STATE_CUP_GROUP);
                        subState = 1;
                    }
                    break;
            }
        } else if (currentMenu == groupDrawMenu) {
            switch (selectedIndex) {
                case 0:
                    secondPick = MatchScreen.groupTable[MatchScreen.opponentSlot][0];
                    showLevelSetup(STATE_CUP_GROUP);
                    MatchScreen.fontGlyphs = null;
                    subState = 3;
                    break;
                case 1:
                    MatchScreen.drawGroup(firstPick);
                    break;
            }
        } else if (currentMenu == groupMenu) {
            switch (selectedIndex) {
                case 0:
                    secondPick = -1;
                    // Searches from the last row; the first row found with STAT_SEEN 0 becomes the
                    // opponent.
                    for (int i = MatchScreen.groupTable.length; i-->0;) {
                        if (MatchScreen.groupTable[i][MatchScreen.STAT_SEEN] == 0) {
                            MatchScreen.opponentSlot = i;
                            secondPick = MatchScreen.groupTable[i][0];
                            break;
                        }
                    }
                    if (secondPick != -1) {
                        showLevelSetup(STATE_CUP_GROUP);
                        subState = 3;
                    } else if (MatchScreen.groupTable[0][MatchScreen.STAT_GAMES] == 3 && MatchScreen.groupTable[MatchScreen.ourSlot][MatchScreen.STAT_POINTS] == MatchScreen.groupTable[0][MatchScreen.STAT_POINTS]) {
                        // screenState is set before saveGame so the bracket layout is what FF2
                        // stores.
                        MatchScreen.drawSemiFinals();
                        screenState = STATE_CUP_FINALS;
                        saveGame("FF2");
                        showBracket();
                    } else {
                        // The cup ends here: the save is removed and an end text shown in subState
                        // 5.
                        deleteRecord("FF2");
                        showWrappedMessage(GameMidlet.strings[77], GameMidlet.strings[78], STATE_CUP_GROUP);
                        subState = 5;
                    }
                    break;
                case 1:
                    openMenu(mainMenu, STATE_MENU);
                    break;
            }
        }
    }

    /**
     * Shows the cup menu with the cup image, offering the second entry only when an FF2 save
     * loads.
     */
    private void showCupMenu() {
        splashSprite = null;
        System.gc();
        openResource("/gui.bin");
        if (cupSprite == null) {
            cupSprite = new PixelImage("cup.png");
        }
        subState = 0;
        if (loadGame("FF2", 0)) {
            cupMenu = new String[] {
                GameMidlet.strings[82],
                GameMidlet.strings[84]
            };
        } else {
            cupMenu = new String[] {
                GameMidlet.strings[82]
            };
        }
        openMenu(cupMenu, STATE_CUP_GROUP);
    }

    /**
     * subState chooses the sub-screen: 0 cup menu, 1 team picker, 2 group table with menu, 3 match
     * settings, 4 lineup, 5 end text.
     */
    private void paintCupGroup(Graphics graphics) {
        switch (subState) {
            case 0:
                paintBackground(graphics);
                paintTitleBar(graphics, GameMidlet.strings[76]);
                cupSprite.draw(graphics, 64 - (cupSprite.width >> 1), 26);
                paintMenuItems(graphics, 64 - (itemWidth >> 1), 83);
                break;
            case 1:
                paintTeamPicker(graphics);
                break;
            case 2:
                paintTeamTable(graphics);
                paintMenuItems(graphics, 64 - (itemWidth >> 1), 83);
                break;
            case 3:
                paintVersus(graphics);
                break;
            case 4:
                paintPairing(graphics);
                break;
            case 5:
                paintBackground(graphics);
                paintMenu(graphics);
                break;
        }
    }

    /**
     * Mirrors paintCupGroup's sub-screens; in subState 5 FIRE returns to the main menu and other
     * keys scroll the text.
     */
    private void updateCupGroup() {
        switch (subState) {
            case 0:
                updateMenu();
                break;
            case 1:
                updateTeamPicker();
                break;
            case 2:
                updateMenu();
                break;
            case 3:
                updateMenu();
                break;
            case 4:
                updatePairing();
                break;
            case 5:
                if (consumeKey(KEY_FIRE)) {
                    openMenu(mainMenu, STATE_MENU);
                } else {
                    updateMenuScroll();
                }
                break;
        }
    }

    /**
     * 0 shows the bracket, where FIRE starts the next tie between the bracket entries at ourSlot
     * and opponentSlot; 1 is match settings, 2 the lineup, 3 the champions screen.
     */
    private void updateCupFinals() {
        switch (subState) {
            case 0:
                if (consumeKey(KEY_FIRE)) {
                    cupSprite = null;
                    subState = 1;
                    firstPick = MatchScreen.bracket[MatchScreen.ourSlot];
                    secondPick = MatchScreen.bracket[MatchScreen.opponentSlot];
                    showLevelSetup(STATE_CUP_FINALS);
                } else if (consumeKey(KEY_BACK)) {
                    openMenu(mainMenu, STATE_MENU);
                }
                break;
            case 1:
                updateMenu();
                break;
            case 2:
                updatePairing();
                break;
            case 3:
                animFrame++;
                if (consumeKey(KEY_FIRE)) {
                    openMenu(mainMenu, STATE_MENU);
                }
                break;
        }
    }

    private void paintCupFinals(Graphics graphics) {
        switch (subState) {
            case 0:
                paintBracket(graphics);
                break;
            case 1:
                paintVersus(graphics);
                break;
            case 2:
                paintPairing(graphics);
                break;
            case 3:
                paintChampions(graphics);
                break;
        }
    }

    /**
     * Loads the cup image and the kit of the team in bracket[0] for the champions screen.
     */
    private void showChampions() {
        openResource("/gui.bin");
        if (cupSprite == null) {
            cupSprite = new PixelImage("cup.png");
        }
        openResource("/res.bin");
        leftPieces = loadPieceSprites(MatchScreen.bracket[0], 0);
        subState = 3;
    }

    /**
     * A panel with the cup above two rows of players: six frame-0 figures with odd positions 1 px
     * lower, then five frame-30 figures 8 px lower. The rows are centred at (128 - 72) / 2 = 28
     * and (128 - 60) / 2 = 34.
     */
    private void paintChampions(Graphics graphics) {
        paintBackground(graphics);
        paintTitleBar(graphics, GameMidlet.strings[79]);
        int w = 96, h = cupSprite.height + 32 + 10;
        int rectX = (128 - w) >> 1;
        int rectY = 16;
        rectY += 5;
        paintPanel(graphics, rectX, rectY, w, h);
        rectY += 4;
        final int separatorSize = 12;
        cupSprite.draw(graphics, (128 - cupSprite.width) >> 1, rectY);
        int firstIconX = (128 - (separatorSize * 6)) >> 1;
        int secondIconX = (128 - (separatorSize * 5)) >> 1;
        int iconX = firstIconX;
        int y = rectY + (cupSprite.height + 5);
        for (int i = 0; i < 6; i++) {
            leftPieces[0].draw(graphics, iconX, y + (i & 1));
            iconX += separatorSize;
        }
        iconX = secondIconX;
        y += 8;
        for (int i = 0; i < 5; i++) {
            leftPieces[30].draw(graphics, iconX, y);
            iconX += separatorSize;
        }
        paintNavArrows(graphics, true, false);
    }

    /**
     * Returns to bracket view, loading the cup image if needed.
     */
    private void showBracket() {
        subState = 0;
        openResource("/gui.bin");
        if (cupSprite == null) {
            cupSprite = new PixelImage("cup.png");
        }
    }

    /**
     * Draws the cup, the connector lines, the two finalists from bracket[4] and bracket[5] (grey
     * boxes while bracket[4] is -1) and four flags from bracket[0..3] spaced 29 px apart from x
     * 12.
     */
    private void paintBracket(Graphics graphics) {
        paintBackground(graphics);
        int finalX = 27;
        int rowX = 12;
        int cupY = 21;
        cupSprite.draw(graphics, (128 - cupSprite.width) >> 1, cupY);
        int bracketX = 27;
        int step = rowX + 17;
        int finalY = cupY + (cupSprite.height + 12);
        graphics.setColor(0xffffff);
        graphics.fillRect(64, finalY - 12, 1, 6);
        bracketX += 8;
        graphics.fillRect(bracketX, finalY - 6, 1, 24);
        graphics.fillRect(bracketX, finalY - 6, step * 2, 1);
        graphics.fillRect(bracketX + (step << 1), finalY - 6, 1, 24);
        int tickX = rowX;
        graphics.fillRect(tickX + 8, finalY + 6 + 12, step * 3, 1);
        for (int i = 0; i < 4; i++) {
            graphics.fillRect(tickX + 8, finalY + 6 + 12, 1, 6);
            tickX += step;
        }
        if (MatchScreen.bracket[4] == -1) {
            graphics.setColor(0);
            graphics.fillRect(finalX, finalY, 17, 12);
            graphics.fillRect(finalX + (step << 1), finalY, 17, 12);
            graphics.setColor(0x808080);
            graphics.fillRect(finalX + 1, finalY + 1, 15, 10);
            graphics.fillRect(finalX + (step << 1) + 1, finalY + 1, 15, 10);
        } else {
            flagImages[MatchScreen.bracket[4]].drawOpaque(graphics, finalX, finalY);
            flagImages[MatchScreen.bracket[5]].drawOpaque(graphics, finalX + (step << 1), finalY);
        }
        finalY += 24;
        for (int i = 0; i < 4; i++) {
            flagImages[MatchScreen.bracket[i]].draw(graphics, rowX, finalY);
            rowX += step;
        }
        // The title changes once the finalists are known.
        paintTitleBar(graphics, (MatchScreen.bracket[4] == -1) ? GameMidlet.strings[81] : GameMidlet.strings[80]);
        paintNavArrows(graphics, true, true);
    }

    /**
     * Lists four rows from groupTable: the flag from column 0, then games, wins, draws, losses and
     * points in columns 15 px apart. The numbers use the match font, centred in the 12 px row.
     */
    private void paintTeamTable(Graphics graphics) {
        paintBackground(graphics);
        int teamTableX = 9;
        int teamTableY = 1;
        graphics.setColor(0x3f5b13);
        graphics.fillRect(teamTableX + 3, teamTableY + 3, 110, 70);
        graphics.setColor(0xe8641b);
        graphics.fillRect(teamTableX, teamTableY, 110, 70);
        graphics.setColor(0xf8f400);
        graphics.drawRect(teamTableX + 1, teamTableY + 1, 107, 67);
        graphics.fillRect(teamTableX + 1, teamTableY + 10 + 3, 107, 1);
        int col1X = teamTableX + 4;
        int headerY = teamTableY + 2;
        int col2X = teamTableX + 35;
        int col3X = col2X + 15;
        int col4X = col3X + 15;
        int col5X = col4X + 15;
        int col6X = col5X + 15;
        drawShadowText(graphics, GameMidlet.strings[88], col1X, headerY, Graphics.LEFT | Graphics.TOP);
        drawShadowText(graphics, GameMidlet.strings[89], col2X, headerY, Graphics.LEFT | Graphics.TOP);
        drawShadowText(graphics, GameMidlet.strings[90], col3X, headerY, Graphics.LEFT | Graphics.TOP);
        drawShadowText(graphics, GameMidlet.strings[91], col4X, headerY, Graphics.LEFT | Graphics.TOP);
        drawShadowText(graphics, GameMidlet.strings[92], col5X, headerY, Graphics.LEFT | Graphics.TOP);
        drawShadowText(graphics, GameMidlet.strings[93], col6X, headerY, Graphics.LEFT | Graphics.TOP);
        int rowY = teamTableY + 10 + 5;
        int textOffsetY = (12 - MatchScreen.fontGlyphs[0].height) >> 1;
        for (int i = 0; i < 4; i++) {
            flagImages[MatchScreen.groupTable[i][0]].drawOpaque(graphics, col1X, rowY);
            MatchScreen.drawText(graphics, String.valueOf(MatchScreen.groupTable[i][MatchScreen.STAT_GAMES]), col2X, rowY + textOffsetY);
            MatchScreen.drawText(graphics, String.valueOf(MatchScreen.groupTable[i][MatchScreen.STAT_WINS]), col3X, rowY + textOffsetY);
            MatchScreen.drawText(graphics, String.valueOf(MatchScreen.groupTable[i][MatchScreen.STAT_DRAWS]), col4X, rowY + textOffsetY);
            MatchScreen.drawText(graphics, String.valueOf(MatchScreen.groupTable[i][MatchScreen.STAT_LOSSES]), col5X, rowY + textOffsetY);
            MatchScreen.drawText(graphics, String.valueOf(MatchScreen.groupTable[i][MatchScreen.STAT_POINTS]), col6X, rowY + textOffsetY);
            rowY += 13;
        }
    }

    /**
     * After a match, reloads the menu assets and shows leftNames, a blank line, then rightNames on
     * a text screen.
     */
    private void showNameList() {
        loadAssets();
        leftNames.addElement("");
        String[] items = new String[rightNames.size() + leftNames.size()];
        int offset = 0;
        for (int i = 0; i < leftNames.size(); i++) {
            items[offset++] = (String) leftNames.elementAt(i);
        }
        for (int i = 0; i < rightNames.size(); i++) {
            items[offset++] = (String) rightNames.elementAt(i);
        }
        showMenu(GameMidlet.strings[94], items, STATE_MESSAGE);
    }

    private void showMatchAbandoned() {
        loadAssets();
        showWrappedMessage(GameMidlet.strings[95], GameMidlet.strings[96], STATE_MESSAGE);
    }

    /**
     * Decides what FIRE leads to on a text screen. Highscore screens return to the highscore menu,
     * a group match saves and shows the table, and other modes besides 11 and 13 go to the main
     * menu. A tie goes on when bracket[4] equals bracket[0] and, for ourSlot 6, bracket[6] does
     * too; otherwise the save is deleted.
     */
    private void updateMessage() {
        updateMenuScroll();
        if (menuTitle == GameMidlet.strings[63]) {
            if (consumeKey(KEY_FIRE)) {
                openMenu(highscoreMenu, STATE_MENU);
            }
        } else if (consumeKey(KEY_FIRE)) {
            if (MatchScreen.gameType == 12) {
                openMenu(groupMenu, STATE_CUP_GROUP);
                saveGame("FF2");
                subState = 2;
            } else if (MatchScreen.gameType != 13 && MatchScreen.gameType != 11) {
                openMenu(mainMenu, STATE_MENU);
            } else if (MatchScreen.bracket[4] == MatchScreen.bracket[0] && (MatchScreen.ourSlot != 6 || MatchScreen.bracket[4] == MatchScreen.bracket[6])) {
                screenState = STATE_CUP_FINALS;
                // Slot 6 leads to the champions screen and ends the saved cup; earlier rounds save
                // and return to the bracket.
                if (MatchScreen.ourSlot == 6) {
                    deleteRecord("FF2");
                    showChampions();
                } else {
                    saveGame("FF2");
                    showBracket();
                }
            } else {
                deleteRecord("FF2");
                openMenu(mainMenu, STATE_MENU);
            }
        }
    }

    /**
     * Parses ti.bin: a count byte, then per team a UTF name, five int colours and 11 players, each
     * a UTF name and attack, defence and speed bytes. Any read error leaves the tables partly
     * filled.
     */
    private void loadTeams() {
        openResource("/gui.bin");
        try {
            DataInputStream dais = new DataInputStream(new ByteArrayInputStream(readResource("ti.bin")));
            byte count = dais.readByte();
            defenseValues = new short[count];
            attackValues = new short[count];
            speedValues = new short[count];
            teamNames = new String[count];
            paletteTable = new int[count][];
            for (int i = 0; i < count; i++) {
                teamNames[i] = dais.readUTF();
                paletteTable[i] = new int[5];
                paletteTable[i][0] = dais.readInt();
                paletteTable[i][1] = dais.readInt();
                paletteTable[i][2] = dais.readInt();
                paletteTable[i][3] = dais.readInt();
                paletteTable[i][4] = dais.readInt();
                short att = 0, def = 0, spd = 0;
                // Team stats are the averages of its 11 players
                for (int p = 0; p < 11; p++) {
                    dais.readUTF();
                    att += dais.readByte();
                    def += dais.readByte();
                    spd += dais.readByte();
                }
                // Integer division truncates: a total of 60 gives 5.
                defenseValues[i] = (short) (def / 11);
                attackValues[i] = (short) (att / 11);
                speedValues[i] = (short) (spd / 11);
            }
            dais.close();
        } catch (Exception e) {
        }
    }

    /**
     * Loads one team's 11 player names and stats into MatchScreen's arrays for side 0 or 1,
     * creating the outer arrays on first use. The custom team then takes its saved names from FF1.
     */
    private void loadPlayers(int index, int side) {
        openResource("/gui.bin");
        if (MatchScreen.pieceNames == null) {
            MatchScreen.pieceNames = new String[2][];
        }
        MatchScreen.pieceNames[side] = new String[11];
        if (MatchScreen.pieceDefense == null) {
            MatchScreen.pieceDefense = new short[2][];
        }
        if (MatchScreen.pieceAttack == null) {
            MatchScreen.pieceAttack = new short[2][];
        }
        if (MatchScreen.pieceSpeeds == null) {
            MatchScreen.pieceSpeeds = new short[2][];
        }
        MatchScreen.pieceDefense[side] = new short[11];
        MatchScreen.pieceAttack[side] = new short[11];
        MatchScreen.pieceSpeeds[side] = new short[11];
        try {
            DataInputStream dais = new DataInputStream(new ByteArrayInputStream(readResource("ti.bin")));
            dais.readByte();
            // Skip the teams before the requested one
            for (int i = 0; index != i; i++) {
                dais.readUTF();
                // 20 bytes are the five colour ints, and 3 are each player's stat bytes.
                dais.skip(20);
                for (int p = 0; p < 11; p++) {
                    dais.readUTF();
                    dais.skip(3);
                }
            }
            dais.readUTF();
            dais.skip(20);
            for (int i = 0; i < 11; i++) {
                MatchScreen.pieceNames[side][i] = dais.readUTF();
                MatchScreen.pieceAttack[side][i] = dais.readByte();
                MatchScreen.pieceDefense[side][i] = dais.readByte();
                MatchScreen.pieceSpeeds[side][i] = dais.readByte();
            }
            dais.close();
        } catch (Exception e) {
        }
        if (index == CUSTOM_TEAM) {
            this.loadGame("FF1", side);
        }
    }

    private void readHighscoreSettings() {
        // Upload is on only when this app property equals 1; the URL and codes are read only then.
        String a = midlet.getAppProperty("ms-highscoreUpload");
        if (a != null) {
            highscoreEnabled = a.trim().equals("1");
        }
        if (highscoreEnabled) {
            a = midlet.getAppProperty("ProvisionX-Highscore-Url");
            if (a != null) {
                highscoreUrl = a.trim();
            }
            a = midlet.getAppProperty("ProvisionX-Highscore-gameCode");
            if (a != null) {
                highscoreGameCode = a.trim();
            }
            a = midlet.getAppProperty("ProvisionX-Highscore-portalCode");
            if (a != null) {
                highscorePortalCode = a.trim();
            }
        }
    }

    /**
     * Builds the request: an action int, then the portal and game codes as the plain header, then
     * name and value pairs for player name and score, empty for SCORE_LIST. A new thread sends it.
     */
    private void submitHighscore(int action, String game, String portal, String playerName, String score) {
        try {
            requestBuffer = new ByteArrayOutputStream();
            requestWriter = new DataOutputStream(requestBuffer);
            requestWriter.writeInt(action);
            requestWriter.writeUTF(portal);
            requestWriter.writeUTF(game);
            headerLength = requestBuffer.size();
            requestWriter.writeUTF("playerName");
            requestWriter.writeUTF(playerName);
            requestWriter.writeUTF("score");
            requestWriter.writeUTF(score);
            (new Thread(this)).start();
            if (action == SCORE_SUBMIT) {
                scoreSubmitted = false;
            }
        } catch (Exception e) {
            showWrappedMessage(GameMidlet.strings[63], GameMidlet.strings[66], STATE_MESSAGE);
        }
    }

    /**
     * Runs on the request thread: it XORs the bytes past the header with the repeating key, POSTs
     * them, and reads a long, a status int (1 is success), a rank (-1 for none), a string, a count
     * capped at 10 and that many name and score pairs. Every failure shows the same error message.
     */
    private void sendHighscore() {
        HttpConnection httpConnection = null;
        DataInputStream dis = null;
        try {
            byte[] requestBytes = requestBuffer.toByteArray();
            // Everything after the header is XOR-obfuscated
            if (XOR_KEY != null && XOR_KEY.length() > 0) {
                byte[] keyBytes = XOR_KEY.getBytes();
                for (int i = headerLength; i < requestBytes.length; i++) {
                    // The key index follows the absolute byte position; with a 4-byte key, byte 10
                    // uses key byte 2.
                    requestBytes[i] ^= keyBytes[i % keyBytes.length];
                }
            }
            requestBuffer.close();
            requestWriter.close();
            httpConnection = (HttpConnection) Connector.open(highscoreUrl);
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
            httpConnection.setRequestProperty("Connection", "close");
            OutputStream dos = httpConnection.openOutputStream();
            dos.write(requestBytes);
            dos.flush();
            dos.close();
            dis = httpConnection.openDataInputStream();
            if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                for (int ch = 0; (ch = dis.read()) != -1; ) {
                    bos.write(ch);
                }
                byte[] responseBytes = bos.toByteArray();
                bos.close();
                ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes);
                if (bais != null) {
                    DataInputStream dais = new DataInputStream(bais);
                    // timestamp
                    dais.readLong();
                    int server = dais.readInt();
                    if (server == 1) {
                        int rank = dais.readInt();
                        dais.readUTF();
                        int size = dais.readInt();
                        if (size > 10) {
                            size = 10;
                        }
                        if (rank != -1) {
                            highscoreText = GameMidlet.strings[67] + rank + "\n\n";
                        } else {
                            highscoreText = "";
                        }
                        for (int i = 0; i < size; i++) {
                            highscoreText += (i + 1) + ". " + dais.readUTF() + " " + dais.readUTF() + "\n";
                        }
                        highscoreLoaded = true;
                        // The screen state changes from this thread, and the game loop draws it on
                        // its next frame.
                        showWrappedMessage(GameMidlet.strings[63], highscoreText, STATE_MESSAGE);
                    } else {
                        showWrappedMessage(GameMidlet.strings[63], GameMidlet.strings[66], STATE_MESSAGE);
                    }
                }
            } else {
                showWrappedMessage(GameMidlet.strings[63], GameMidlet.strings[66], STATE_MESSAGE);
            }
        } catch (Exception e) {
            showWrappedMessage(GameMidlet.strings[63], GameMidlet.strings[66], STATE_MESSAGE);
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (httpConnection != null) {
                    httpConnection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens an archive and reads its table: a short base offset, a short entry count, then per
     * entry a UTF name, an int offset relative to the base and a short size. The same path returns
     * at once; a different one closes the old archive first.
     */
    public static void openResource(String path) {
        try {
            if (resourceName.equals(path)) {
                return;
            }
            closeResource(true);
            //Open resource for reading
            resourceName = path;
            resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(resourceName));
            short offset = resourceStream.readShort();
            resourceNames = new String[resourceStream.readShort()];
            resourceOffsets = new int[resourceNames.length];
            resourceSizes = new short[resourceNames.length];
            for (int i = 0; i < resourceNames.length; i++) {
                resourceNames[i] = resourceStream.readUTF();
                resourceOffsets[i] = resourceStream.readInt() + offset;
                resourceSizes[i] = resourceStream.readShort();
            }
            // The cursor starts at the base offset, the position readResource measures skips from.
            resourceCursor = offset;
        } catch (Exception e) {
        }
    }

    /**
     * Finds the entry by name, skips forward from the cursor or reopens the archive when the entry
     * lies behind it, reads the bytes and moves the cursor past them. Returns null if the name is
     * missing or a read fails.
     */
    public static byte[] readResource(String entry) {
        try {
            for (int i = 0; i < resourceNames.length; i++) {
                if (entry.equals(resourceNames[i])) {
                    if (resourceStream == null || resourceCursor > resourceOffsets[i]) {
                        // Reopen the archive when the entry lies behind the current position
                        closeResource(false);
                        resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(resourceName));
                        resourceStream.skipBytes(resourceOffsets[i]);
                    } else if (resourceCursor <= resourceOffsets[i]) {
                        resourceStream.skip(resourceOffsets[i] - resourceCursor);
                    }
                    byte[] data = new byte[resourceSizes[i]];
                    resourceStream.readFully(data);
                    // Entries read in archive order avoid reopening the stream.
                    resourceCursor = resourceOffsets[i] + resourceSizes[i];
                    return data;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * With free set, the table is dropped too, so the next openResource reads it again; without it
     * readResource can reopen by name.
     */
    public static void closeResource(boolean free) {
        if (resourceStream != null) {
            if (free) {
                resourceName = "";
                resourceNames = null;
                resourceOffsets = null;
                resourceSizes = null;
            }
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads record 1 of a store into static fields and returns true only when a record was parsed:
     * FF0 settings, FF1 the custom team, FF2 cup progress. For FF1, player names go to side param
     * only if pieceNames exists.
     */
    private boolean loadGame(String storeName, int param) {
        boolean success = false;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dais = new DataInputStream(bais);
                // Store names are compared by reference; callers pass literals, which Java
                // interns, so they match.
                if (storeName == "FF0") {
                    //Load settings
                    MainCanvas.soundEnabled = dais.readBoolean();
                    MainCanvas.vibrationEnabled = dais.readBoolean();
                    timeLimit = dais.readInt();
                    weather = dais.readInt();
                    pitch = dais.readInt();
                    MatchScreen.bestScore = dais.readInt();
                    MatchScreen.defaultPlayerName = dais.readUTF();
                    scoreSubmitted = dais.readBoolean();
                    altMode = dais.readBoolean();
                } else if (storeName == "FF1") {
                    teamNames[CUSTOM_TEAM] = dais.readUTF();
                    if (MatchScreen.pieceNames != null) {
                        // Indices are read from high to low, the same order saveGame writes them.
                        for (int n = 11; n-->0; ) {
                            MatchScreen.pieceNames[param][n] = dais.readUTF();
                        }
                    } else {
                        for (int n = 11; n-->0; ) {
                            dais.readUTF();
                        }
                    }
                    for (int n = 5; n-->0;) {
                        paletteTable[CUSTOM_TEAM][n] = dais.readInt();
                    }
                } else if (storeName == "FF2") {
                    boolean cup = dais.readBoolean();
                    // The saved stage sets screenState, which showCupMenu's callers use to choose
                    // the screen.
                    screenState = cup ? STATE_CUP_FINALS : STATE_CUP_GROUP;
                    if (cup) {
                        MatchScreen.bracket = new short[7];
                        for (int n = 7; n-->0;) {
                            MatchScreen.bracket[n] = dais.readShort();
                        }
                    } else {
                        MatchScreen.groupTable = new short[4][7];
                        for (int n = 4; n-->0;) {
                            for (int m = 7; m-->0;) {
                                MatchScreen.groupTable[n][m] = dais.readShort();
                            }
                        }
                    }
                    MatchScreen.ourSlot = dais.readInt();
                    MatchScreen.opponentSlot = dais.readInt();
                }
                dais.close();
                bais.close();
                success = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Writes the layouts loadGame reads, in the same order, to record 1, adding it when the store
     * is empty; returns false on any error.
     */
    public boolean saveGame(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (storeName == "FF0") {
                //Save settings
                dos.writeBoolean(MainCanvas.soundEnabled);
                dos.writeBoolean(MainCanvas.vibrationEnabled);
                dos.writeInt(timeLimit);
                dos.writeInt(weather);
                dos.writeInt(pitch);
                dos.writeInt(MatchScreen.bestScore);
                dos.writeUTF(MatchScreen.defaultPlayerName);
                dos.writeBoolean(scoreSubmitted);
                dos.writeBoolean(altMode);
            } else if (storeName == "FF1") {
                dos.writeUTF(teamNames[CUSTOM_TEAM]);
                for (int n = 11; n-->0;) {
                    dos.writeUTF(MatchScreen.pieceNames[0][n]);
                }
                for (int n = 5; n-->0;) {
                    dos.writeInt(paletteTable[CUSTOM_TEAM][n]);
                }
            } else if (storeName == "FF2") {
                // The stage comes from screenState, so callers set STATE_CUP_FINALS before saving
                // a bracket.
                dos.writeBoolean(screenState == STATE_CUP_FINALS);
                if (screenState == STATE_CUP_FINALS) {
                    for (int n = 7; n-->0;) {
                        dos.writeShort(MatchScreen.bracket[n]);
                    }
                } else {
                    for (int n = 4; n-->0;) {
                        for (int m = 7; m-->0;) {
                            dos.writeShort(MatchScreen.groupTable[n][m]);
                        }
                    }
                }
                dos.writeInt(MatchScreen.ourSlot);
                dos.writeInt(MatchScreen.opponentSlot);
            }
            byte[] sdata = baos.toByteArray();
            dos.close();
            baos.close();
            if (store.getNumRecords() <= 0) {
                store.addRecord(sdata, 0, sdata.length);
            } else {
                store.setRecord(1, sdata, 0, sdata.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a team's 16x16 player frames from pl.png in the chosen kit, 0 for home and 2 for
     * away. When MainCanvas.frameCodes is set, the frames are rebuilt in that order.
     */
    public PixelImage[] loadPieceSprites(int teamIndex, int colorOffset) {
        if (spriteBytes == null) {
            openResource("/res.bin");
            spriteBytes = readResource("pl.png");
            closeResource(true);
        }
        PixelImage[] pieces = (new PixelImage(spriteBytes, teamIndex, colorOffset)).split(16, 16);
        if (MainCanvas.frameCodes == null) {
            return pieces;
        }
        // Each code byte picks a frame (low 6 bits) and optionally mirrors it (bit 6)
        PixelImage[] spareFrames = new PixelImage[MainCanvas.frameCodes.length];
        for (int i = 0; i < spareFrames.length; i++) {
            byte code = MainCanvas.frameCodes[i];
            // Code 69 takes frame 5 with bit 6 set, so 8192 is passed.
            spareFrames[i] = new PixelImage(pieces[(code & 63)], (code & 64) != 0 ? 8192 : 0);
        }
        return spareFrames;
    }

    /**
     * Replaces the template colors in the PLTE chunk of a PNG with the team's colors
     * and recomputes the chunk CRC.
     */
    public static byte[] recolorPng(byte[] data, int teamIndex, int colorOffset) {
        // Used when no PLTE tag is found.
        int offset = 37;
        for (int i = 0; i < data.length - 4; i++) {
            if (data[i] == 'P' && data[i + 1] == 'L' && data[i + 2] == 'T' && data[i + 3] == 'E') {
                offset = i;
                break;
            }
        }
        // Steps back to the chunk's 4-byte big-endian length just before the tag.
        offset -= 4;
        int chunkLen = (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | (data[offset + 3] & 255);
        offset += 4;
        // The PNG chunk CRC covers the type tag and data, starts at all ones and is inverted at
        // the end.
        int crc = -1;
        for (int j = 0; j < 4; j++) {
            crc = updateCrc(data[offset + j], crc);
        }
        offset += 4;
        int t;
        // Each palette entry is 3 bytes; four template colours are replaced, and the CRC runs over
        // the bytes as written.
        for (int p = offset; p < offset + chunkLen; p += 3) {
            int r = data[p] & 255, g = data[p + 1] & 255, b = data[p + 2] & 255;
            if (r == 222 && g == 0 && b == 33) {
                t = paletteTable[teamIndex][0 + colorOffset];
                data[p + 2] = (byte) t;
                data[p + 1] = (byte) (t >> 8);
                data[p] = (byte) (t >> 16);
            } else if (r == 255 && g == 255 && b == 255) {
                t = paletteTable[teamIndex][1 + colorOffset];
                data[p + 2] = (byte) t;
                data[p + 1] = (byte) (t >> 8);
                data[p] = (byte) (t >> 16);
            } else if (r == 181 && g == 181 && b == 181) {
                // Shade: three quarters of the second color
                t = paletteTable[teamIndex][1 + colorOffset];
                r = t & 255;
                g = (t >> 8) & 255;
                b = (t >> 16) & 255;
                // Each channel becomes c/2 + c/4; for 255 that is 127 + 63 = 190.
                data[p + 2] = (byte) ((r >> 1) + (r >> 2));
                data[p + 1] = (byte) ((g >> 1) + (g >> 2));
                data[p] = (byte) ((b >> 1) + (b >> 2));
            } else if (r == (247) && g == (181) && b == (123)) {
                t = paletteTable[teamIndex][4];
                data[p + 2] = (byte) t;
                data[p + 1] = (byte) (t >> 8);
                data[p] = (byte) (t >> 16);
            }
            crc = updateCrc(data[p], crc);
            crc = updateCrc(data[p + 1], crc);
            crc = updateCrc(data[p + 2], crc);
        }
        crc = ~crc;
        int p = offset + chunkLen;
        // The new CRC is stored big-endian right after the chunk data.
        data[p] = (byte) (crc >> 24);
        data[p + 1] = (byte) (crc >> 16);
        data[p + 2] = (byte) (crc >> 8);
        data[p + 3] = (byte) crc;
        return data;
    }

    /**
     * One byte of the reflected CRC-32 with polynomial 0xedb88320, done bit by bit.
     */
    private static int updateCrc(byte value, int crc) {
        // & binds tighter than ^, so only the byte's low 8 bits are mixed in.
        int c = crc ^ value & 0xff;
        for (int i = 0; i < 8; i++) {
            if ((c & 1) != 0) {
                c = c >>> 1 ^ 0xedb88320;
            } else {
                c >>>= 1;
            }
        }
        return c;
    }

    /**
     * Breaks text greedily: each line grows word by word until it passes width, then falls back to
     * the last fit. A newline ends a line, and a single word too wide is cut at its longest
     * fitting prefix.
     */
    private static String[] wrapText(String text, int width, Font font) {
        String[] lines;
        Vector result = new Vector();
        int offset = 0, lineCount = 0;
        int len = text.length(), i, breakPos, lastBreakPos = 0, maxIndex;
        do {
            String line = null;
            breakPos = offset;
            int newlinePos = text.indexOf('\n', offset);
            do {
                lastBreakPos = breakPos;
                String prevLine = line;
                breakPos = nextWordBreak(text, breakPos);
                // A newline before the next break ends the line there.
                if (newlinePos > -1 && newlinePos < breakPos) {
                    breakPos = newlinePos;
                }
                line = text.substring(offset, breakPos).trim();
                if (font.stringWidth(line) > width) {
                    if (lastBreakPos == offset) {
                        // A single word is too wide: cut it
                        for (maxIndex = line.length() - 1, i = maxIndex; i > 0; i--) {
                            String cropLine = line.substring(0, i);
                            if (font.stringWidth(cropLine) <= width) {
                                breakPos = lastBreakPos + i;
                                line = cropLine;
                                break;
                            }
                        }
                    } else {
                        // The latest word did not fit: this line ends before it.
                        breakPos = lastBreakPos;
                        line = prevLine;
                    }
                    break;
                } else if (breakPos == newlinePos) {
                    // Steps over the newline so the next line starts after it.
                    breakPos++;
                    break;
                }
            } while (breakPos < len);
            result.addElement(line);
            offset = breakPos;
            lineCount++;
        } while (offset < len);
        lines = new String[lineCount];
        result.copyInto(lines);
        return lines;
    }

    /**
     * Returns the index after the next space, or the text end, stopping before any wide character
     * so each can wrap alone; a wide character at position breaks right after itself.
     */
    private static int nextWordBreak(String text, int position) {
        if (isWideChar(text.charAt(position))) {
            return position + 1;
        }
        while (text.indexOf(' ', position) == 0) {
            position++;
        }
        int p = text.indexOf(' ', position);
        if (p == -1) {
            p = text.length();
        } else {
            p++;
        }
        for (int i = position + 1; i < p; i++) {
            if (isWideChar(text.charAt(i))) {
                return i;
            }
        }
        return p;
    }

    /** CJK and full-width characters can break a line anywhere */
    private static boolean isWideChar(int ch) {
        return (ch >= 11904 && ch < 44032) || (ch >= 63744 && ch < 64256) || (ch >= 65280 && ch < 65504);
    }

    /**
     * Match and text screens pass the raw code to MainCanvas's held-key handling, the splash
     * advances its phase, and all other screens map number keys, codes -6 and -7, and game actions
     * to queued key bits.
     */
    public void keyPressed(int code) {
        switch (screenState) {
            case STATE_BOARD:
            case STATE_MESSAGE:
            case STATE_BRIEFING:
            case STATE_PAUSE_HELP:
                pressHeldKey(code);
                if (!altMode) {
                    // A repeat of the same low-nine-bit value clears lastKeyCode, so each press
                    // toggles it.
                    if ((code = (keyFlags & 511)) != 0) {
                        if (code == lastKeyCode) {
                            lastKeyCode = 0;
                        } else {
                            lastKeyCode = code;
                        }
                    }
                }
                break;
            case STATE_REVEAL:
                if (keyFlags == 0) {
                    keyFlags = 1;
                } else if (keyFlags == 1) {
                    keyFlags = 2;
                }
                break;
            default:
                switch (code) {
                    case Canvas.KEY_NUM2:
                        pushKey(KEY_UP);
                        break;
                    case Canvas.KEY_NUM8:
                        pushKey(KEY_DOWN);
                        break;
                    case Canvas.KEY_NUM4:
                        pushKey(KEY_LEFT);
                        break;
                    case Canvas.KEY_NUM6:
                        pushKey(KEY_RIGHT);
                        break;
                    case Canvas.KEY_NUM0:
                        pushKey(KEY_KIT);
                        break;
                    case -7:
                        pushKey(KEY_BACK);
                        break;
                    case Canvas.KEY_NUM5:
                    case -6:
                        pushKey(KEY_FIRE);
                        break;
                    default:
                        switch (getGameAction(code)) {
                            case Canvas.UP:
                                pushKey(KEY_UP);
                                break;
                            case Canvas.DOWN:
                                pushKey(KEY_DOWN);
                                break;
                            case Canvas.LEFT:
                                pushKey(KEY_LEFT);
                                break;
                            case Canvas.RIGHT:
                                pushKey(KEY_RIGHT);
                                break;
                            case Canvas.FIRE:
                                pushKey(KEY_FIRE);
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Only screens using held-key state need releases; queued keys act on press.
     */
    public void keyReleased(int code) {
        switch (screenState) {
            case STATE_BOARD:
            case STATE_MESSAGE:
            case STATE_BRIEFING:
            case STATE_PAUSE_HELP:
                releaseHeldKey(code);
                break;
        }
    }

    /** Adds a key to the three-slot ring buffer, dropping the oldest when full */
    public static void pushKey(int key) {
        keyQueue[keyTail++] = key;
        if (keyTail >= 3) {
            keyTail = 0;
        }
        // When the tail meets the head the oldest key is dropped; three pushes into an empty queue
        // leave the two newest, with the head at 1 and the tail at 0.
        if (keyTail == keyCount && ++keyCount >= 3) {
            keyCount = 0;
        }
    }

    /**
     * Scans from head to tail, wrapping after index 2; a match empties the whole queue, so other
     * pending keys are lost too.
     */
    public static boolean consumeKey(int key) {
        for (int i = keyCount; i != keyTail; i++) {
            if (keyQueue[i] == key) {
                keyTail = keyCount = 0;
                return true;
            }
            // i becomes -1 so the increment moves it to 0.
            if (i == 2) {
                i = -1;
            }
        }
        return false;
    }

    public static void clearKeys() {
        keyTail = keyCount = 0;
    }

    /**
     * One logic step per frame, chosen by screenState. Loading-type states do their heavy work
     * here after the loading text was painted, then switch to a real screen.
     */
    private void updateScreen() {
        switch (screenState) {
            case STATE_MENU:
            case STATE_COLOR:
                // Animates the preview players on the menu and colour screens every third tick.
                if (++tickCounter > 2) {
                    if (++animFrame >= frameOffsets.length) {
                        animFrame = 0;
                    }
                    tickCounter = 0;
                }
                // fall through
            case STATE_VERSUS:
                updateMenu();
                break;
            case STATE_BOARD:
                board.update(keyFlags);
                break;
            case STATE_FRIENDLY:
            case STATE_PENALTIES:
                updateTeamPicker();
                break;
            case STATE_REVEAL:
                updateReveal();
                break;
            case STATE_PAIR:
                updatePairing();
                break;
            case STATE_CUP_GROUP:
                updateCupGroup();
                break;
            case STATE_CUP_FINALS:
                updateCupFinals();
                break;
            case STATE_MESSAGE:
                updateMessage();
                break;
            case STATE_INTRO:
                updateIntro();
                break;
            case STATE_BRIEFING:
                updateBriefing();
                break;
            case STATE_PAUSE_MENU:
                updateMenu();
                break;
            case STATE_PAUSE_HELP:
                updateMenuScroll();
                if (consumeKey(KEY_FIRE)) {
                    openMenu(optionsMenu, STATE_PAUSE_MENU);
                }
                break;
            case STATE_NAMELIST:
                showNameList();
                break;
            case STATE_ABANDONED:
                showMatchAbandoned();
                break;
            case STATE_BACK_TRAINING:
                loadAssets();
                showTrainingMenu();
                break;
            case STATE_LAUNCHER:
                // Runs once at startup: settings first, then highscore properties, resources,
                // assets and sounds; initIntro leaves this state.
                loadGame("FF0", 0);
                readHighscoreSettings();
                loadResources();
                loadAssets();
                loadSounds();
                initIntro();
                break;
            case STATE_BACK_MENU:
                loadAssets();
                openMenu(mainMenu, STATE_MENU);
                break;
            case STATE_OPEN_COLOR:
                openColorEditor();
                break;
            case STATE_NAME_ENTRY:
                // Opens the name form once; commandAction clears inputField when it closes.
                if (inputField == null) {
                    showTextInput(GameMidlet.strings[71] + "\n" + MatchScreen.bestScore, MatchScreen.defaultPlayerName, 10);
                }
                break;
            case STATE_NAME_DONE:
                loadAssets();
                if (highscoreEnabled) {
                    openMenu(highscoreMenu, STATE_MENU);
                } else {
                    showResults();
                }
                break;
        }
    }

    /**
     * Draws the frame for screenState. The pause states draw the match under their menus, and
     * loading-type states show black with centred text, which differs while publishing.
     */
    public void paint(Graphics graphics) {
        switch (screenState) {
            case STATE_MENU:
                paintBackground(graphics);
                splashSprite.draw(graphics, (128 - splashSprite.width) >> 1, offsetY);
                paintMenuItems(graphics, 64 - (itemWidth >> 1), 64);
                break;
            case STATE_BOARD:
                board.paint(graphics);
                break;
            case STATE_FRIENDLY:
            case STATE_PENALTIES:
                paintTeamPicker(graphics);
                break;
            case STATE_COLOR:
                paintColorEditor(graphics);
                break;
            case STATE_REVEAL:
                paintReveal(graphics);
                break;
            case STATE_PAIR:
                paintPairing(graphics);
                break;
            case STATE_VERSUS:
                paintVersus(graphics);
                break;
            case STATE_CUP_GROUP:
                paintCupGroup(graphics);
                break;
            case STATE_CUP_FINALS:
                paintCupFinals(graphics);
                break;
            case STATE_MESSAGE:
            case STATE_BRIEFING:
                paintBackground(graphics);
                paintMenu(graphics);
                break;
            case STATE_INTRO:
                paintIntro(graphics);
                break;
            case STATE_PAUSE_MENU:
                board.paint(graphics);
                paintMenuItems(graphics, 64 - (itemWidth >> 1), 64);
                break;
            case STATE_PAUSE_HELP:
                board.paint(graphics);
                paintMenu(graphics);
                break;
            case STATE_NAMELIST:
            case STATE_ABANDONED:
            case STATE_BACK_TRAINING:
            case STATE_LAUNCHER:
            case STATE_LOADING:
            case STATE_BACK_MENU:
            case STATE_OPEN_COLOR:
            case STATE_PREPARE:
            case STATE_PUBLISH:
            case STATE_NAME_DONE:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                drawShadowText(graphics, screenState == STATE_PUBLISH ? GameMidlet.strings[65] : GameMidlet.strings[6], 64, 59, Graphics.HCENTER | Graphics.TOP);
                break;
        }
    }

    public void hideNotify() {
        if (display.getCurrent() == this) {
            wasHidden = true;
        }
    }

    public void showNotify() {
    }

    public void run() {
        // A second thread started while the game loop runs performs the highscore request
        if (running) {
            sendHighscore();
            return;
        }
        running = true;
        long startTime;
        // A fixed 60 ms frame: paint and wait for it, update, then sleep the rest; 45 ms of work
        // sleeps 15 ms, and a slower frame starts the next at once.
        while (running) {
            startTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            updateScreen();
            if ((startTime = (System.currentTimeMillis() - startTime)) < 60) {
                try {
                    Thread.sleep(60 - startTime);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The result lies from -(range - 1) to range - 1, since % keeps the sign of nextInt.
     */
    public static int randomInt(int range) {
        return random.nextInt() % range;
    }

    /**
     * Gives 0 to range - 1 for a positive range; randomIndex(2) returns 0 or 1.
     */
    public static int randomIndex(int range) {
        return Math.abs(random.nextInt() % range);
    }
}
