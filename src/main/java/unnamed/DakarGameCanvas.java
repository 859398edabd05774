/*
 * Drives a 240 by 320 game canvas whose render call branches on mainState: 0 shows a spinner while
 * initGame loads on a thread, 1 draws the menu screen chosen by screenState, 2 prepares, loads and
 * runs a race, and 96 waits for a key after the app returns to view. Screen changes go through
 * setScreenState, which saves the prior state for restorePreviousScreen. A soft-key press sets
 * okFlag or cancelFlag, drawButtons turns it into confirmFlag or backFlag, and the paint method
 * then acts on that flag. Background threads share fields with render: assetsReady, loadFinished,
 * startCountdown and the locale. Progress lives in gameData and is saved after each change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Subclass of GameScreen, from which it takes the key readers, clearKeys, the frame counter, the
 * hidden flag and the loading flag. The screen size 240 by 320 is written as literals throughout
 * rather than read from the canvas.
 */
public final class DakarGameCanvas extends GameScreen
{
    // -------------------------------------------------------------------------
    // Image dimensions
    // -------------------------------------------------------------------------

    private static int halfTopBgHeight = 0;

    /**
     * Pixel height of bg_top.png, set in loadImages together with halfTopBgHeight, which is half
     * of it rounded down. Both stay 0 if the image is missing, which moves every header, menu and
     * content area up to the top edge.
     */
    private static int topBgHeight = 0;

    /** Extra length added to the selected menu row during its first frames */
    public static final int[] selectBounce = { 8, 26, 24, 20 };

    // -------------------------------------------------------------------------
    // Layout coordinates
    // -------------------------------------------------------------------------

    public int contentHeight = 0;

    /** Y coordinate of content start */
    public int contentY = 0;

    // -------------------------------------------------------------------------
    // State variables
    // -------------------------------------------------------------------------

    /** Race mode: 0 = quick race, 1 = time trial, 2 = championship */
    public byte raceMode;

    /** Current menu screen */
    public byte screenState;

    /** Main game state */
    public byte mainState;

    /** Saved main state for returning from the pause screen */
    public static byte savedMainState;

    /** Menu navigation index */
    public int selectedIndex;

    /**
     * Persistent settings, progress and per-track tables from GameConfig.getInstance, set in
     * initGame. Any change meant to survive a restart is followed by GameStorage.save of
     * gameData.serialize() under the single save key.
     */
    public GameConfig gameData = null;

    /**
     * World of the race being played, created in prepareRace and disposed and nulled by endRace.
     * Between races it is null, so code that reads it runs only from race states or from screens
     * reached from a race.
     */
    public RaceWorld raceRunner = null;

    /**
     * Session for the race in raceRunner. Each row of results holds a car index and that car's
     * time; the row whose car index is 0 is read as the player's. Created and cleared together
     * with raceRunner.
     */
    public RaceSession raceSession = null;

    /** Main text renderer */
    public BitmapTextRenderer textRenderer;

    /**
     * Renderer for the selected menu row, built with style argument 0. applyFont also hands it to
     * RaceWorld.defaultFont, so text drawn by the world follows locale changes.
     */
    public BitmapTextRenderer highlightTextRenderer;

    /**
     * Renderer for screen titles, the race-over labels and the shown player name, built with style
     * argument 1 where textRenderer uses -1.
     */
    public BitmapTextRenderer titleTextRenderer;

    /**
     * Width of bg_mid.png; drawBackground steps its tiles across the screen by this amount.
     */
    public static int midBgWidth;

    /**
     * Value of the MIDlet-Version property, read in initGame and printed on the about screen.
     */
    public String versionText = null;

    /**
     * Race start progress, shared with the progress thread. 0 with no thread means the race must
     * be built; the thread raises it by 5 up to 100; render sets 110 when the thread ends, and
     * anything above 100 shows the press-any-key screen; 200 or more means the race is running.
     * paintLoading also slides its line by it: at 55 the line's right edge sits at 55 * 240 / 110
     * = 120.
     */
    public int startCountdown = 0;

    /**
     * Player's race time in milliseconds, copied from the session results by readPlayerResult and
     * printed through formatTime.
     */
    public int elapsedTime = 10;

    /**
     * Player's finishing place: the index of the player's result row plus one.
     */
    public int position = 10;

    /**
     * Points earned on the last championship stage by rankPointsFor, plus a bonus in one case;
     * applyRankPoints subtracts them from the stored rank.
     */
    public int rankPoints = 0;

    /**
     * Line shown under the loading bar: a random race tip, or for a championship stage the goal
     * text built just before the race is prepared.
     */
    public String statusText = "";

    /**
     * True while the mode's result page replaces the finish view. Set by the continue key after
     * results are processed and cleared by the result page's own continue key.
     */
    public boolean showingResult = false;

    /**
     * Guards the one-time handling at the end of a race (fill results, update records, rank and
     * save). Cleared after it runs and set back to true while the result page shows, so the next
     * race is handled again.
     */
    public boolean resultPending = true;

    /**
     * Set by a debug key on the main menu; it enables the stage-unlock key there and the instant
     * lap-finish key during races. Nothing in this class clears it again.
     */
    public boolean cheatArmed = false;

    /**
     * Adds the total championship time row on the championship result page. Set when a stage is
     * passed and cleared by prepareRace before each race.
     */
    public boolean showExtraRow = false;

    /**
     * Thread running initGame; while it is alive render in mainState 0 shows only the spinner.
     * initGame ends in applyLocale, whose setScreenState moves mainState to 1, so the loader is
     * not started a second time.
     */
    public Thread loaderThread = null;

    /**
     * Set by showNotify; the next render releases the MIDI player before drawing anything.
     */
    public boolean needsRefresh = false;

    /**
     * Thread that advances startCountdown while a race loads. render drops it once it has ended
     * and then moves the countdown to 110.
     */
    public Thread progressThread = null;

    /**
     * Locale code in use. detectLocale leaves it null when nothing matches, which sends the first
     * run to the language list.
     */
    public String localeCode = "";

    /**
     * Locale last applied; the language loader compares it with the new choice to decide whether
     * the fonts must be rebuilt.
     */
    public String currentLocale = "";

    /**
     * Sky box name from menuConfig.cfg, loaded for the menu backdrop and loaded again by
     * reloadRaceAssets after a race.
     */
    public String skyBoxName;

    /**
     * Preview worlds drawn behind the menus, reached through trackTypeIndex so each terrain type
     * maps to one slot; created in loadAssets.
     */
    public RaceWorld[] raceRunners;

    /**
     * Sessions behind raceRunners, built by createRaceSessions with previewMode set.
     */
    public RaceSession[] raceSessions;

    /**
     * Set once loadAssets has built the preview worlds. Together with loadFinished it lets
     * drawScreenHeader draw a world instead of the static background, and lets the main menu read
     * keys.
     */
    public boolean assetsReady;

    /**
     * Cleared by releaseMenuAssets before a race and set again when a load or reload thread
     * finishes, so the menu backdrop waits for the reload.
     */
    public boolean loadFinished;

    /**
     * Thread that loads or reloads menu assets. releaseMenuAssets interrupts it and waits for it
     * to end before the race data is loaded; the exit paths interrupt and drop it.
     */
    public Thread worker;

    /**
     * TextRenderer in color 3411742 on smallFont, used for the more-games page; lightTextFont is
     * its white counterpart.
     */
    public TextRenderer darkTextFont;

    /**
     * Height of the digit 8 in darkTextFont; the more-games page sizes its header and button rows
     * as multiples of it plus 4 pixels.
     */
    public int lineHeight = 0;

    /**
     * Spinner drawn while initGame or the language loader runs, and over menus whose header asks
     * for it.
     */
    public Animation waitingSpinner;

    /**
     * True when a language change moves into or out of the "ru" locale. applyFont then drops the
     * bitmap renderers, which would otherwise be kept because createTextRenderers only fills null
     * ones.
     */
    public boolean localeChanged = false;

    /**
     * Arrow image drawn with a mirrored copy on the help and car select screens.
     */
    public Image leftHelpArrowImage;

    /**
     * Index of the scrolling text entry registered with the text renderer for this screen.
     * setScreenState sets it to 0 and resets the entries; the help screen raises it when the topic
     * changes so the next frame registers the new text.
     */
    public int textEntryIndex = 0;

    /**
     * Top of the help text area, contentY + 40; the upper scroll arrow is drawn just above it.
     */
    public int listTop = 0;

    /**
     * Height of the help text area, contentHeight - 40; the lower scroll arrow is drawn just below
     * it.
     */
    public int listHeight = 0;

    /**
     * Championship rank shown on the result page: the new rank after a passed stage, otherwise the
     * stored one.
     */
    public int rank = 0;

    /**
     * Index into selectBounce for the selected menu row. drawMenuRow raises it each frame up to 3
     * and holds it there; menus set it back to 0 when the selection moves so the bounce plays
     * again.
     */
    public static int menuScrollStep;

    /**
     * Height of a menu row tile, cached by drawMenu while layoutDirty is set.
     */
    public int rowHeight;

    /**
     * Set by setScreenState and restorePreviousScreen; drawMenu then measures the rows again. A
     * list that changes without either call keeps the old measurements.
     */
    public boolean layoutDirty = true;

    /**
     * Width of one row tile, the step between tiles in drawMenuRow.
     */
    public int rowWidth;

    /**
     * Measured pixel width of each menu item, from the bitmap renderer or from smallFont.
     */
    public int[] rowTextWidths;

    /**
     * Measured width of the optional menu title row.
     */
    public int titleWidth;

    /**
     * Number of rows drawn, taken from the item list when the layout is measured.
     */
    public int rowCount;

    /**
     * True only on the language menu with the "pl", "tr" or "ru" locale; rows then draw their text
     * with smallFont through Graphics instead of the bitmap renderer.
     */
    public boolean useNativeFont = false;

    /**
     * Left x of all menu rows; set to 0 in the static initializer and not changed afterwards.
     */
    private static int menuX;

    /**
     * Top bar image tiled by drawHeaderBar; its height drives the layout values.
     */
    public static Image bgTopImage;

    public static Image bgMidImage;

    public static Image bgBottomImage;

    public static Image logoImage;

    /**
     * Row tile for unselected menu rows; tileImage1 is the selected row's tile and the half-circle
     * images cap the row ends.
     */
    public static Image tileImage;

    public static Image tileImage1;

    public static Image halfCircleImage;

    public static Image halfCircleImage1;

    /**
     * Request from drawScreenHeader to draw the spinner over the menu; drawMenu draws it once and
     * clears it.
     */
    public boolean showWaiting = false;

    /**
     * Per-screen frame counter shared by many effects. Rows slide in while it runs from 0 to 4,
     * and menus accept the confirm keys only when it holds at 5. drawButtons reuses it to time the
     * pressed look and resets it to 0 when it converts a press. Blink effects test it modulo 8, 10
     * or 15, and it wraps at 1000.
     */
    public int animTick = 0;

    /**
     * Set by drawButtons when okFlag's pressed animation ends; each screen acts on it and clears
     * it, and setScreenState also clears it.
     */
    public boolean confirmFlag = false;

    /**
     * Set by drawButtons when cancelFlag's pressed animation ends; screens act on it the same way
     * as confirmFlag.
     */
    public boolean backFlag = false;

    /**
     * Set by key handling to start the left button's pressed animation in drawButtons.
     */
    public boolean okFlag = false;

    /**
     * Set by key handling to start the right button's pressed animation in drawButtons.
     */
    public boolean cancelFlag = false;

    /**
     * Tells the confirm dialog to restart the race on OK.
     */
    public boolean restartRaceFlag = false;

    /**
     * Tells the confirm dialog to leave the race for the main menu on OK.
     */
    public boolean mainMenuFlag = false;

    /**
     * Tells the confirm dialog to quit the application on OK; back from that dialog returns to the
     * main menu.
     */
    public boolean exitFlag = false;

    /**
     * Line step for textRenderer: the height of the digit 8 plus 2, measured when textRenderer is
     * created.
     */
    public int lineSpacing = 0;

    /**
     * Car config base names by [carVariant][color]; prepareRace prefixes "/" and appends ".cfg" to
     * build the file path.
     */
    public static final String[][] carConfigNames;

    /**
     * Left soft button image; the images ending in 1 are the pressed forms, and exit and back pair
     * the same way.
     */
    public Image okImage;

    public Image exitImage;

    public Image okImage1;

    public Image exitImage1;

    public Image backImage;

    public Image backImage1;

    /** Menu strings */
    public String[] pauseOptionsItems = null;

    /**
     * Chooses the two-item options list and makes back return to the pause menu instead of the
     * main menu.
     */
    public boolean optionsFromPause = false;

    /**
     * First logo, loaded when its screen starts and dropped when it ends.
     */
    public Image eaLogoImage;

    /**
     * True until a logo screen records its start time; set again after each logo so the next one
     * starts its own timer.
     */
    public boolean logoTimerPending = true;

    /**
     * Time in milliseconds when the current logo screen started; each logo stays until more than
     * 5000 ms have passed.
     */
    public long splashStartMs;

    public long currentMs;

    /**
     * Second logo, loaded and freed the same way as the first.
     */
    public Image spbLogoImage;

    /**
     * Splash image, freed when a key leaves the splash.
     */
    public Image splashImage;

    /**
     * Championship route map, loaded by the map screen and nulled when that screen is left.
     */
    public Image mapImage;

    /**
     * Per-track map images, sized to championshipTrackNum in loadImages and indexed by
     * selectedTrack. Each screen loads one lazily and nulls it when leaving, and render nulls all
     * of them before a race.
     */
    public Image[] trackMapImages;

    /**
     * Arrow image that drawCarouselArrows draws twice, with transforms 5 and 6, above and below
     * the car icons.
     */
    public Image dArrowImage;

    /**
     * Offsets of the red route markers, one [x, y] pair per entry. drawStageMarker uses entries
     * stage and stage + championshipTrackNum, so the 12 entries cover at most 6 stages.
     */
    public static final int[][] tokenPositions;

    /**
     * Width and height of each marker rectangle, paired by index with tokenPositions.
     */
    public static final int[][] tokenSizes;

    /**
     * Visibility of blinking prompts and markers, toggled every few frames by whichever screen is
     * showing.
     */
    public boolean blinkOn = true;

    /**
     * Championship total time printed in the extra result row.
     */
    public int totalTime = 0;

    /**
     * Large car images by [variant][color] for the selected car; smallCarImages holds the others.
     * Both are loaded when car select opens and nulled when it closes.
     */
    public Image[][] bigCarImages;

    public Image[][] smallCarImages;

    /** Car model: 0 = car_*, 1 = s3_car_* */
    public int carVariant = 0;

    /**
     * Four car icons, two per variant: index carVariant * 2 is drawn above the selection and
     * carVariant * 2 + 1 below it.
     */
    public Image[] carIconImages;

    /**
     * White smallFont renderer used on filled more-games rows and for the "ru" about text.
     */
    public TextRenderer lightTextFont = null;

    /**
     * Character counted as blank by isNameBlank.
     */
    public static char spaceChar;

    /**
     * Frame counter for the map screen; the current stage marker toggles when it is a multiple of
     * 15.
     */
    public int mapBlinkTick = 0;

    /**
     * Size of the first track map loaded; kept once both values are nonzero.
     */
    public int trackImageHeight;

    public int trackImageWidth;

    /**
     * Thread applying a chosen language; screen 37 shows a spinner while it runs.
     */
    public Thread languageLoader = null;

    /**
     * Index into LocalizedText.languageCodes picked on either language screen.
     */
    public int chosenLanguageIndex = 0;

    /**
     * mainState before the last setScreenState, used by restorePreviousScreen and the orientation
     * warning.
     */
    private byte prevMainState;

    /**
     * screenState before the last setScreenState; help returns to it and screen 37 branches on it.
     */
    private byte prevScreenState;

    /**
     * selectedIndex before the last setScreenState, restored by restorePreviousScreen.
     */
    private int savedSelectedIndex;

    /** Letters cycled through by each number key */
    private final char[][] letterTable = { { '0' }, { '1' }, { 'A', 'B', 'C', 'a', 'b', 'c', '2' }, { 'D', 'E', 'F', 'd', 'e', 'f', '3' }, { 'G', 'H', 'I', 'g', 'h', 'i', '4' }, { 'J', 'K', 'L', 'j', 'k', 'l', '5' }, { 'M', 'N', 'O', 'm', 'n', 'o', '6' }, { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7' }, { 'T', 'U', 'V', 't', 'u', 'v', '8' }, { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' } };

    /**
     * True while a multi-tap letter is being chosen and not yet added to the name.
     */
    public static boolean letterPending;

    /**
     * Row of letterTable for the key being tapped.
     */
    public static int letterGroup;

    /**
     * Position within that row; -1 makes the next tap land on the first letter.
     */
    public static int letterIndex;

    /**
     * Last nonzero key mask seen in name entry; a different mask with any of the ten low bits
     * resets the letter position.
     */
    public int lastKeyMask = -1;

    /**
     * Time of the last tap; drawLetterChoices commits the letter 450 ms after it.
     */
    public static long letterTimeMs;

    public static long letterNowMs;

    /** Loading step */
    private int loadStep = 0;

    /**
     * Progress counter raised by the loading loops and reset to 0 when they end.
     */
    private int loadProgress = 0;

    /**
     * Car skin resources written as path!palette and indexed by car color; reloadRaceAssets splits
     * them and raceAssetPaths passes them on.
     */
    public String[] carSkinPaths = { "/che!red", "/che!yellow", "/che!blue" };

    /**
     * Number of preview tracks, read from menuConfig.cfg.
     */
    public static int trackCount;

    public static int carCount;

    public String[] carConfigPaths;

    public String[] trackNames;

    /**
     * Track index for the next race, shared by the setup screens, the map and prepareRace.
     */
    public static int selectedTrack;

    /**
     * Player's car color, 0 to 2.
     */
    public static int selectedCar;

    /**
     * Color index for the opponent cars, drawn at random so it differs from selectedCar.
     */
    public int opponentColor = 0;

    public static int charSpacing;

    /**
     * Y of the loading line, set to 213 by paintLoading; loading texts are centred in the area
     * below it.
     */
    public static int bottomLineY;

    public Image lineImage;

    public Animation loadingSpinner;

    public Font smallFont;

    public Font mainFont;

    /**
     * Platform level: 1 by default, 0 under the MIDP-1.0 profile, 2 when a platform-specific class
     * is found. The browser-based more-games modes need a nonzero level.
     */
    private static byte platformLevel;

    /**
     * True when at least one more-games product survives the config filter.
     */
    public boolean mgEnabled = false;

    /**
     * More-games mode from MG_Impl: 0 none, 1 static, 2 wap, 3 wapstatic.
     */
    public byte mgMode = 0;

    /**
     * Number of more-games products; the product arrows are drawn only when it is above 1.
     */
    public static int productCount;

    public Image[] productImages = null;

    /**
     * Product ids from MG_PRODUCTS after filtering; buyUris, catUris, productImages and
     * productEnabled share its indices.
     */
    public String[] productIds = null;

    public String[] buyUris = null;

    public String[] catUris = null;

    /**
     * False for a product with neither URI when MG_Impl is exactly "wap"; the select label is then
     * hidden for it.
     */
    public static boolean[] productEnabled;

    /**
     * URL chosen on the product page and opened when yes is picked on the confirm page.
     */
    private String pendingUrl = null;

    /**
     * Product shown on the more-games page; the product keys wrap around the list.
     */
    private byte productIndex = 0;

    /**
     * Highlighted button on the current more-games page.
     */
    private byte buttonIndex = 0;

    /**
     * More-games page: 0 product, 1 unavailable message, 2 browser confirm; -1 until detectProfile
     * sets 0.
     */
    private byte moreGamesPage = -1;

    /**
     * Set by the previous-product key and passed to the arrow drawer; nothing here clears it.
     */
    private boolean scrollUpFlag = false;

    private boolean scrollDownFlag = false;

    /**
     * Vertical offset added to more-games text positions; it stays 0.
     */
    public int menuY = 0;

    /**
     * Height of the last more-games button row drawn; the second row is placed below it.
     */
    public int rowHeightMg = 0;

    /**
     * Buttons drawn on the product page this frame; paintMoreGames recounts it and the key handler
     * uses it to wrap the selection.
     */
    private byte buttonCount = 0;

    /**
     * Set by sizeChanged for a 320 by 240 view; render then pauses a running race and opens the
     * orientation warning.
     */
    public boolean landscapeFlag = false;

    /**
     * Set by sizeChanged for any other non-square size; the orientation warning then returns to
     * the earlier screen.
     */
    public boolean portraitFlag = false;

    static {
        String[] menuMids = new String[] { "menu.mid", "p.mid", "d.mid", "m.mid", "c.mid" };
        String[] menuMimeTypes = new String[] { "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi" };
        menuScrollStep = 0;
        menuX = 0;
        carConfigNames = new String[][] { { "car_red", "car_yellow", "car_blue" }, { "s3_car_red", "s3_car_yellow", "s3_car_blue" } };
        // Marker rectangle tables for the map: entries from index championshipTrackNum on are the
        // second rectangle of each stage.
        tokenPositions = new int[][] { { 20, 19 }, { 9, 4 }, { 5, 37 }, { 20, 47 }, { 28, 39 }, { 45, 45 }, { 41, 35 }, { 8, 19 }, { 6, 43 }, { 12, 55 }, { 21, 55 }, { 37, 56 } };
        tokenSizes = new int[][] { { 23, 16 }, { 10, 16 }, { 6, 6 }, { 8, 8 }, { 6, 31 }, { 20, 13 }, { 23, 10 }, { 3, 13 }, { 4, 15 }, { 11, 6 }, { 7, 16 }, { 8, 8 } };
        int[][] mapPositions = { { 57, 42 }, { 28, 29 }, { 20, 7 }, { 9, 10 }, { 6, 67 }, { 16, 74 }, { 36, 58 }, { 31, 91 }, { 63, 67 } };
        int[][] mapSizes = { { 40, 24 }, { 32, 10 }, { 8, 24 }, { 11, 53 }, { 9, 23 }, { 18, 19 }, { 16, 33 }, { 30, 17 }, { 35, 31 } };
        spaceChar = ' ';
        letterPending = false;
        letterGroup = 0;
        letterIndex = 0;
        trackCount = 0;
        carCount = 0;
        selectedTrack = 0;
        selectedCar = 0;
        charSpacing = 8;
        bottomLineY = 0;
        // Starts at 1; detectProfile lowers it to 0 for MIDP-1.0 and may raise that to 2.
        platformLevel = 1;
        productCount = 0;
        productEnabled = null;
    }

    /**
     * Stops any music by selecting and releasing track 0 and takes a large bold system font for
     * the wrapped warning text. mainState 0 makes the first render start the loader thread.
     */
    public DakarGameCanvas(MIDlet midlet) {
        super(midlet);
        MidiPlayer.selectTrack(0);
        MidiPlayer.release();
        mainFont = Font.getFont(0, 1, 16);
        mainState = 0;
        waitingSpinner = new Animation("waiting");
        waitingSpinner.setSequence(0);
    }

    /**
     * Screen for mainState 96, shown after the app returns to view; render reads the key that
     * leaves it.
     */
    public final void paintResumePrompt(Graphics graphics) {
        drawHeaderBar(graphics, LocalizedText.pauseTitle, 10, halfTopBgHeight, titleTextRenderer, false, null);
        drawBackground(graphics);
        textRenderer.drawTextInClip(graphics, 120, 200, LocalizedText.pressAnyKey, 1025);
    }

    /**
     * Per-frame entry: handles a pending refresh and an orientation change, then draws by
     * mainState. In the race state startCountdown picks the step: 0 with no progress thread builds
     * the race and starts loading, a live progress thread shows the loading screen, above 100
     * waits for a key, and 200 or more runs the race with its finish and result pages.
     */
    public final void render(Graphics graphics) {
        // The player is released before any music call this frame.
        if (needsRefresh) {
            MidiPlayer.release();
            needsRefresh = false;
        }

        // A switch to landscape freezes a running race, then opens the warning screen;
        // setScreenState records the current main and screen states so the warning can go back to
        // them.
        if (landscapeFlag) {
            if (mainState == 2 && startCountdown >= 200) {
                GameScreen.clearKeys();
                this.raceRunner.paused = true;
            }
            setScreenState((byte) 36);
            landscapeFlag = false;
        }

        graphics.getClipY();
        // Full-screen clip; paint methods narrow it for clipped text and then set it back to the
        // whole screen.
        graphics.setClip(0, 0, 240, 320);

        switch (mainState) {
        case 0:
            // Loader running: draw only the spinner until initGame finishes.
            if (loaderThread != null) {
                if (loaderThread.isAlive()) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    waitingSpinner.draw(graphics, 120, 160);
                    return;
                }
                // Loader finished: wait briefly and drop the thread. initGame has moved mainState
                // on, so startLoader is not reached again.
                try {
                    Thread.yield();
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
                loaderThread = null;
                return;
            }
            // First frame: start initGame on its own thread.
            startLoader();
            return;
        case 1:
            paintCurrentScreen(graphics);
            return;
        case 2:
            if (startCountdown >= 200) {
                // closed is set by a result page just before endRace, so a closed world is neither
                // drawn nor updated.
                if (!this.raceRunner.closed) {
                    this.raceRunner.render(graphics, getKeyStates());

                    if (!GameScreen.hidden) {
                        // Music per terrain is trackTypeIndex + 1, which keeps index 0 for the
                        // menu music; nothing is started while the app is hidden.
                        MidiPlayer.play(trackTypeIndex(selectedTrack) + 1, true);
                    }
                    // In phase 0 the finished player blinks, and the debug finish key and the
                    // pause keys are read.
                    if (this.raceRunner.phase == 0) {
                        // Blink timing once the player's car has finished: toggles when animTick
                        // is a multiple of 15 and wraps at 1000.
                        if (this.raceRunner.playerCar.finished) {
                            this.animTick++;
                            if (this.animTick % 15 == 0) {
                                this.blinkOn = !this.blinkOn;
                            }
                            if (this.animTick >= 1000) {
                                this.animTick = 0;
                            }
                        }

                        // Debug key: finish the current lap at once
                        if (cheatArmed && !this.raceSession.previewMode && (getKeyStates() & 1024) != 0) {
                            // Marks the player finished, ends the lap, and copies playerTime into
                            // the player's result row, whose index is playerIndex.
                            this.raceRunner.playerCar.forceFinish = true;
                            this.raceRunner.finishLap();
                            this.raceSession.results[this.raceRunner.playerIndex][1] = this.raceRunner.playerTime;
                        }

                        // Pause keys: clear keys, stop music, open the pause menu and freeze the
                        // world; resuming from that menu sets mainState back to 2.
                        if ((getKeyStates() & 10485760) != 0) {
                            GameScreen.clearKeys();
                            MidiPlayer.release();
                            setScreenState((byte) 11);
                            this.raceRunner.paused = true;
                        }
                    }

                    // Phase 2 is the result phase; this block runs every frame until the continue
                    // key sets showingResult.
                    if (this.raceRunner.phase == 2 && !showingResult) {
                        // One-time processing: fill results, read the player's row, update the
                        // best-time table, then the championship rank and progress, then a single
                        // save.
                        if (resultPending) {
                            this.raceRunner.fillResults();
                            readPlayerResult();
                            insertBestTime(elapsedTime);

                            if (raceMode == 2) {
                                // Championship: points for the place, then on a pass the new rank,
                                // total time, unlock and stage advance.
                                rankPoints = rankPointsFor(position);
                                if (gameData.timeTrialHelpSeen == 6) {
                                    rankPoints += 10;
                                }
                                // A passed stage adds its time to the running total, marks its
                                // unlock slot, moves to the next stage and lowers the rank number
                                // through applyRankPoints.
                                if (meetsPassCondition(elapsedTime, position)) {
                                    rank = applyRankPoints(position);
                                    showExtraRow = true;
                                    gameData.championshipTime = gameData.championshipTime + elapsedTime;
                                    gameData.stageUnlocked[gameData.championshipStage] = 1;
                                    gameData.championshipStage = gameData.championshipStage + 1;
                                    totalTime = gameData.championshipTime;
                                    // After the last stage the championship starts over: with
                                    // championshipTrackNum 6, passing stage 5 makes the stage 6,
                                    // so stage, time, rank (169) and player name return to their
                                    // start values. The cleared name later sends the result page
                                    // to the won screen.
                                    if (gameData.championshipStage == gameData.championshipTrackNum) {
                                        gameData.championshipStage = 0;
                                        gameData.championshipTime = 0;
                                        gameData.championshipRank = 169;
                                        gameData.playerName = "";
                                    }
                                } else {
                                    // A failed stage keeps the stored rank.
                                    rank = gameData.championshipRank;
                                }
                            }

                            GameStorage.save("DAKAR_DATA", gameData.serialize());
                            resultPending = false;
                        }

                        // The continue key, mask 32 of the pressed-key latch, switches to the
                        // result page from the next frame on.
                        if ((getPressedKeys() & 32) != 0) {
                            GameScreen.clearKeys();
                            showingResult = true;
                        }

                        this.animTick++;
                        if (this.animTick % 15 == 0) {
                            this.blinkOn = !this.blinkOn;
                        }

                        if (this.blinkOn) {
                            if (raceMode == 2) {
                                graphics.setClip(10, 0, 220, 320);
                                textRenderer.drawTextInClip(graphics, 110, 240, LocalizedText.pressToContinue, 2049);
                            } else {
                                // 320 - bottomLineY >> 1 parses as (320 - bottomLineY) >> 1,
                                // because shift binds looser than minus: with bottomLineY 213 the
                                // y argument is 53 inside the rectangle that starts at y 213.
                                textRenderer.drawTextInRect(graphics, 110, 320 - bottomLineY >> 1, LocalizedText.pressToContinue, 1025, 10, bottomLineY, 220, 320 - bottomLineY, 0);
                            }
                            graphics.setClip(0, 0, 240, 320);
                        }

                        if (this.animTick >= 1000) {
                            this.animTick = 0;
                        }
                    }

                    // Phase 5: the finish banner, showing stage passed or failed in a
                    // championship, with a prompt visible on frames where frameCount % 20 is 11 to
                    // 19; a held key ends the finish view.
                    if (this.raceRunner.phase == 5) {
                        String label;
                        if (raceMode == 2) {
                            readPlayerResult();
                            boolean ok = meetsPassCondition(elapsedTime, position);
                            label = ok ? LocalizedText.stagePassed : LocalizedText.stageFailed;
                        } else {
                            label = LocalizedText.raceFinished;
                        }

                        textRenderer.drawTextInRect(graphics, 120, 106, label, 1025, 0, 0, 240, 320, 0);

                        if (GameScreen.frameCount % 20 > 10) {
                            textRenderer.drawTextInClip(graphics, 120, 240, LocalizedText.pressAnyKey, 1025);
                        }

                        if (GameScreen.isKeyHeldTimed(-1, 1)) {
                            this.raceRunner.stopAfterFinish();
                            return;
                        }
                    }

                    // Result page for the mode; resultPending is armed again for the next race
                    // while it shows.
                    if (showingResult) {
                        resultPending = true;

                        switch (raceMode) {
                        case 0:
                            paintQuickRaceResult(graphics);
                            break;
                        case 1:
                            paintTimeTrialResult(graphics);
                            break;
                        case 2:
                            paintChampionshipResult(graphics);
                            break;
                        default:
                            break;
                        }
                        return;
                    }
                }
                break;
            }
            // Loading done: the loading screen stays, with a blinking press-any-key prompt and, in
            // a championship, the goal text.
            if (startCountdown > 100) {
                paintLoading(graphics);

                if (raceMode == 2) {
                    textRenderer.drawTextInRect(graphics, 110, 320 - bottomLineY >> 1, statusText, 1025, 10, bottomLineY, 220, 320 - bottomLineY, 0);
                }

                graphics.setClip(0, 0, 240, 320);
                this.animTick++;
                if (this.animTick % 15 == 0) {
                    this.blinkOn = !this.blinkOn;
                }

                if (this.blinkOn) {
                    graphics.setClip(10, 0, 220, 320);
                    if (raceMode == 2) {
                        textRenderer.drawTextInClip(graphics, 110, 4, LocalizedText.pressAnyKey, 2049);
                    } else {
                        textRenderer.drawTextInRect(graphics, 110, 320 - bottomLineY >> 1, LocalizedText.pressAnyKey, 1025, 10, bottomLineY, 220, 320 - bottomLineY, 0);
                    }
                    graphics.setClip(0, 0, 240, 320);
                }

                if (this.animTick >= 1000) {
                    this.animTick = 0;
                    this.blinkOn = true;
                }

                // Any key starts the race: countdown 200 switches render to the running branch,
                // the world is unfrozen and the loading images are freed.
                if ((getKeyStates() & ~0) != 0) {
                    GameScreen.clearKeys();
                    startCountdown = 200;
                    this.raceRunner.paused = false;
                    releaseLoadingScreen();
                    return;
                }
                break;
            }
            // Race not yet built. This runs once, because startProgress makes progressThread
            // non-null before the next frame.
            if (startCountdown == 0 && progressThread == null) {
                MidiPlayer.release();
                MidiPlayer.currentTrack = 90;

                // Menu map images are dropped before the race data is loaded.
                for (int i = 0; i < trackMapImages.length; i++) {
                    trackMapImages[i] = null;
                }

                // Opponents get a color other than the player's; the draw repeats until the two
                // differ.
                do {
                    this.opponentColor = MathUtil.randomInt(2);
                } while (opponentColor == selectedCar);

                // The menu worker is stopped and resources released before prepareRace loads the
                // race data.
                releaseMenuAssets();
                prepareRace();

                switch (raceMode) {
                case 0:
                    // Quick race and time trial show a random tip under the loading bar.
                    this.statusText = LocalizedText.raceTips[MathUtil.randomInt(1)];
                    break;
                case 1:
                    this.statusText = LocalizedText.raceTips[MathUtil.randomInt(1)];
                    break;
                case 2: {
                    // Stage goal text: a time limit part only when the limit is nonzero, given in
                    // seconds and multiplied by 1000 for formatTime, so 90 becomes 01'30"00. The
                    // place part is winRequired when first place is needed, otherwise the position
                    // format with # replaced.
                    String condStr = gameData.passConditionTime[selectedTrack] == 0 ? "" : (" " + replaceChar(LocalizedText.timeLimitFormat, '$', formatTime(gameData.passConditionTime[selectedTrack] * 1000)));
                    String posStr = gameData.passConditionPos[selectedTrack] == 1 ? LocalizedText.winRequired : replaceChar(LocalizedText.positionFormat, '#', "" + gameData.passConditionPos[selectedTrack]);
                    statusText = posStr + condStr + " " + LocalizedText.stageGoalSuffix;
                    break;
                }
                default:
                    break;
                }

                // The inherited loading flag keeps the progress thread looping until the countdown
                // reaches 100.
                super.loading = true;
                startProgress();
            }

            if (progressThread != null) {
                if (progressThread.isAlive()) {
                    paintLoading(graphics);

                    if (raceMode == 2) {
                        textRenderer.drawTextInRect(graphics, 110, 320 - bottomLineY >> 1, statusText, 1025, 10, bottomLineY, 220, 320 - bottomLineY, 0);
                    }

                    graphics.setClip(0, 0, 240, 320);
                    // Post-increment: the prompt toggles when the count before the step is a
                    // multiple of 10.
                    if (this.animTick++ % 10 == 0) {
                        this.blinkOn = !this.blinkOn;
                    }

                    if (this.blinkOn) {
                        if (raceMode == 2) {
                            textRenderer.drawTextInClip(graphics, 120, 4, LocalizedText.loadingText, 2049);
                            return;
                        }
                        textRenderer.drawTextInRect(graphics, 110, 320 - bottomLineY >> 1, LocalizedText.loadingText, 1025, 10, bottomLineY, 220, 320 - bottomLineY, 0);
                        return;
                    }
                    break;
                }
                // Progress thread ended: wait briefly, drop it and set 110, which selects the
                // press-any-key branch on the next frame.
                try {
                    Thread.yield();
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
                progressThread = null;
                startCountdown = 110;
            }
            break;
        // Resume prompt: music stays released until a key restores savedMainState and restarts the
        // saved track if music had been playing.
        case 96:
            paintResumePrompt(graphics);
            MidiPlayer.release();
            if ((getKeyStates() & ~0) != 0) {
                mainState = savedMainState;
                if (super.musicWasPlaying) {
                    MidiPlayer.play(MidiPlayer.currentTrack, true);
                }
                GameScreen.clearKeys();
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Starts initGame on a new thread; render polls loaderThread and shows only a spinner while it
     * is alive.
     */
    public final void startLoader()
    {
        loaderThread = new Thread(new Runnable()
        {
            private final DakarGameCanvas canvas;
            {
                canvas = DakarGameCanvas.this;
            }

            public final void run()
            {
                canvas.initGame();
            }
        });
        loaderThread.start();
    }

    /**
     * While the inherited loading flag is set, raises startCountdown by 5 per pass and hands it to
     * raceRunner.setProgress. From 0 it takes 20 passes to reach 100; it then runs the garbage
     * collector and clears the flag, ending the loop and the thread.
     */
    public final void startProgress() {
        progressThread = new Thread(new Runnable() {
            private final DakarGameCanvas canvas;

            {
                canvas = DakarGameCanvas.this;
            }

            public final void run() {
                while (canvas.loading) {
                    canvas.startCountdown = canvas.startCountdown + 5;
                    canvas.raceRunner.setProgress(canvas.startCountdown);
                    if (canvas.startCountdown >= 100) {
                        System.gc();
                        canvas.loading = false;
                    }
                }
            }
        });
        progressThread.start();
    }

    /**
     * Replaces the first occurrence of target with replacement; the first and last positions take
     * shorter paths to the same result. replaceChar("# place", '#', "3") gives "3 place".
     */
    public final String replaceChar(String text, char target, String replacement) {
        int index = text.indexOf(target);
        if (index == -1) {
            return "";
        }
        if (index == 0) {
            return replacement + text.substring(1);
        }
        if (index == text.length() - 1) {
            return text.substring(0, text.length() - 1) + replacement;
        }
        return text.substring(0, index) + replacement + text.substring(index + 1);
    }

    /**
     * Looks code up, ignoring case, in LocalizedText.languageCodes and returns the table's own
     * string, so later equals checks against the table succeed. Null input or no match gives null.
     */
    public final String matchLocale(String code) {
        if (code == null) {
            return null;
        }
        for (int i = 0; i < LocalizedText.languageCodes.length; i++) {
            if (code.toLowerCase().equals(LocalizedText.languageCodes[i])) {
                return LocalizedText.languageCodes[i];
            }
        }
        return null;
    }

    /**
     * Matches the first two characters of a locale such as en_US; the code must have at least two
     * characters or substring throws.
     */
    public final String matchLocalePrefix(String code) {
        return matchLocale(code.substring(0, 2));
    }

    /**
     * Sets localeCode from the Force-Locale property (or its lower-case spelling) and the
     * microedition.locale system property. No property: the device locale. "menu": null, so the
     * language list is shown. "auto-xx": the device locale, then xx. Any other value: that value,
     * then the device locale. With auto-de and a device locale that matches no entry, the code
     * tried last is de.
     */
    public final void detectLocale() {
        String forceLocale = GameScreen.midlet.getAppProperty("Force-Locale");
        String fallback = GameScreen.midlet.getAppProperty("force-locale");
        if (forceLocale == null && fallback != null) {
            forceLocale = fallback;
        }
        if (forceLocale != null) {
            forceLocale = forceLocale.toLowerCase();
        }

        String locale = System.getProperty("microedition.locale");
        // A missing device locale is replaced by a fixed ten-character string so the two-character
        // prefix match always has input.
        if (locale == null || locale.equals("")) {
            locale = "1111111111";
        }

        if (forceLocale == null) {
            localeCode = matchLocalePrefix(locale);
            return;
        }

        if (forceLocale.equals("menu")) {
            localeCode = null;
            return;
        }

        if (forceLocale.startsWith("auto")) {
            localeCode = matchLocalePrefix(locale);
            if (localeCode == null) {
                String fallbackCode = forceLocale.substring(forceLocale.indexOf("-") + 1);
                localeCode = matchLocale(fallbackCode);
            }
        } else {
            localeCode = matchLocale(forceLocale);
            if (localeCode == null) {
                localeCode = matchLocalePrefix(locale);
            }
        }
    }

    /**
     * Picks the startup locale. A saved code of "empty", or one no longer in the table, triggers
     * detection; a valid saved code is used as it is. Success loads the texts, sets the fonts and
     * opens the sound prompt (screen 1); no locale opens the language list (screen 0).
     */
    public final void applyLocale() {
        localeCode = gameData.languageCode;
        if (localeCode.equals("empty")) {
            detectLocale();
            if (localeCode != null) {
                // Constructing LocalizedText loads the strings for the code; the instance itself
                // is not kept.
                new LocalizedText(localeCode);
                currentLocale = localeCode;
                applyFont();
                setScreenState((byte) 1);
            } else {
                setScreenState((byte) 0);
            }
            return;
        }
        if (localeCode.equals(matchLocale(localeCode))) {
            new LocalizedText(localeCode);
            currentLocale = localeCode;
            applyFont();
            setScreenState((byte) 1);
        } else {
            detectLocale();
            if (localeCode != null) {
                new LocalizedText(localeCode);
                currentLocale = localeCode;
                applyFont();
                setScreenState((byte) 1);
            } else {
                setScreenState((byte) 0);
            }
        }
    }

    /**
     * Runs on the loader thread. Order matters: gameData must exist before loadImages sizes
     * trackMapImages, loadImages sets the heights computeLayout reads, and applyLocale needs
     * gameData and the images. The slow asset loading is handed to a low-priority worker so the
     * menus can appear first.
     */
    public final void initGame()
    {
        versionText = getAppProperty("MIDlet-Version");
        getAppProperty("MIDlet-Name");
        // Small bold system font, used for native-font text and the more-games renderers.
        smallFont = Font.getFont(0, 1, 8);
        // Reads the profile and the more-games settings from the app properties.
        detectProfile();
        gameData = GameConfig.getInstance();
        // vibrationFlag 0 means vibration on.
        GameScreen.vibrationEnabled = (gameData.vibrationFlag == 0);
        LocalizedText.loadLanguage();
        loadImages();
        computeLayout();
        applyLocale();
        pauseOptionsItems = (new String[] { LocalizedText.soundLabel, LocalizedText.vibrationLabel });
        // This second call keeps the renderers built by applyLocale, because createTextRenderers
        // fills only null ones; it covers the path where no locale was found.
        applyFont();
        worker = new Thread() {
            private final DakarGameCanvas canvas;

            {
                canvas = DakarGameCanvas.this;
            }

            public final void run()
            {
                canvas.loadAssets();
                canvas.assetsReady = true;
                canvas.loadFinished = true;
            }
        };
        // Lowest thread priority so menu frames keep running while the worlds load.
        worker.setPriority(1);
        darkTextFont = new TextRenderer(3411742, smallFont);
        lightTextFont = new TextRenderer(16777215, smallFont);
        lineHeight = darkTextFont.getTextHeight("8");
        worker.start();
    }

    /**
     * Prints trackDistances[track] divided by 1000 with one truncated decimal: 12345 gives "12.3".
     */
    public final String formatDistance(int track) {
        int whole = gameData.trackDistances[track] / 1000;
        return whole + "." + ((gameData.trackDistances[track] - whole * 1000) / 100);
    }

    /**
     * Derives the content area from the header: with a 40-pixel bg_top, halfTopBgHeight is 20,
     * contentHeight = 320 - 80 - 5 = 235 and contentY = 40 + 8 + 5 = 53. Must run after
     * loadImages.
     */
    public final void computeLayout()
    {
        contentHeight = 320 - (halfTopBgHeight << 2) - 5;
        contentY = topBgHeight + 8 + 5;
    }

    /**
     * Loads the shared images, each only when still null, so the method can run again without
     * reloading; a missing image leaves its derived size at 0.
     */
    public final void loadImages()
    {
        short bgPixelsAux[] = {
            0, 0, 0, 50
        };
        if(dArrowImage == null)
            dArrowImage = loadImage("/d_arrow.png");
        if(bgTopImage == null)
            bgTopImage = loadImage("/bg_top.png");
        if(bgTopImage != null)
        {
            topBgHeight = bgTopImage.getHeight();
            halfTopBgHeight = topBgHeight >> 1;
        }
        if(bgMidImage == null)
            bgMidImage = loadImage("/bg_mid.png");
        if(bgMidImage != null)
            midBgWidth = bgMidImage.getWidth();
        if(bgBottomImage == null)
            bgBottomImage = loadImage("/bg_bottom.png");
        if(logoImage == null)
            logoImage = loadImage("/dakar_2009.png");
        if(tileImage == null)
            tileImage = loadImage("/tileImage.png");
        if(tileImage1 == null)
            tileImage1 = loadImage("/tileImage1.png");
        if(halfCircleImage == null)
            halfCircleImage = loadImage("/halfCircle.png");
        if(halfCircleImage1 == null)
            halfCircleImage1 = loadImage("/halfCircle1.png");
        if(okImage == null)
            okImage = loadImage("/ok.png");
        if(okImage1 == null)
            okImage1 = loadImage("/ok1.png");
        if(exitImage == null)
            exitImage = loadImage("/exit.png");
        if(exitImage1 == null)
            exitImage1 = loadImage("/exit1.png");
        if(backImage == null)
            backImage = loadImage("/back_cancel.png");
        if(backImage1 == null)
            backImage1 = loadImage("/back_cancel1.png");
        if(leftHelpArrowImage == null)
            leftHelpArrowImage = loadImage("/leftHelpArrow.png");
        // One slot per championship track, filled lazily by the map screens; gameData must already
        // be loaded.
        trackMapImages = new Image[gameData.championshipTrackNum];
    }

    /**
     * Drops all three bitmap renderers so applyFont builds them again with another font.
     */
    public final void clearTextRenderers() {
        textRenderer = null;
        highlightTextRenderer = null;
        titleTextRenderer = null;
    }

    /**
     * Chooses the bitmap font for the locale, "ru" having its own, and publishes the highlight
     * renderer to RaceWorld. A null or unknown locale falls back to the normal font.
     */
    public final void applyFont()
    {
        if(matchLocale(localeCode) != null)
        {
            if(localeChanged)
            {
                clearTextRenderers();
                localeChanged = false;
            }
            if (localeCode.equals("ru")) {
                createTextRenderers("ru_normal_font");
            } else {
                createTextRenderers("normal_font");
            }
        } else
        {
            createTextRenderers("normal_font");
        }
        RaceWorld.defaultFont = highlightTextRenderer;
    }

    /**
     * Creates only the renderers that are null, with styles -1, 0 and 1; lineSpacing is measured
     * when the main renderer is created.
     */
    private void createTextRenderers(String fontName) {
        if (textRenderer == null) {
            textRenderer = new BitmapTextRenderer(fontName, fontName, -1);
            lineSpacing = textRenderer.getTextHeight("8") + 2;
        }
        if (highlightTextRenderer == null) {
            highlightTextRenderer = new BitmapTextRenderer(fontName, fontName, 0);
        }
        if (titleTextRenderer == null) {
            titleTextRenderer = new BitmapTextRenderer(fontName, fontName, 1);
        }
    }

    /**
     * Finds the player's row, the one whose car index is 0, and copies its time and place (row
     * index + 1). Without a session nothing changes and the previous values stay.
     */
    public final void readPlayerResult()
    {
        if(raceSession != null)
        {
            for(int i = 0; i < raceRunner.resultCount; i++)
            {
                if(raceSession.results[i][0] == 0)
                {
                    elapsedTime = raceSession.results[i][1];
                    position = i + 1;
                }
            }

        }
    }

    /**
     * Help pages: a topic title between two arrows, a scrolling text for the topic and a back
     * button. The topic keys change topic and register a new text entry; the scroll keys move the
     * last registered entry by a page.
     */
    public final void paintHelp(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.helpTitle, 10, halfTopBgHeight, titleTextRenderer, false, null, false);
        drawMirroredPair(graphics, leftHelpArrowImage, 10, topBgHeight + 20);

        textRenderer.drawText(graphics, 120, topBgHeight + 20, LocalizedText.helpTopics[selectedIndex], 1025);

        drawButtons(graphics, null, backImage, null, backImage1);

        // The text area starts 40 pixels below the content top to leave room for the topic title.
        listTop = contentY + 40;
        listHeight = contentHeight - 40;

        if (LocalizedText.helpTexts[selectedIndex] != null) {
            // The text is registered once per entry index and later frames redraw the stored
            // entry.
            short[] entry = BitmapTextRenderer.getEntry(textEntryIndex);
            if (entry == null) {
                BitmapTextRenderer.registerText(LocalizedText.helpTexts[selectedIndex], 10, listTop, 220, listHeight, 110, 0, 2049, 2, 0, 5, textRenderer, false);
                entry = BitmapTextRenderer.getEntry(textEntryIndex);
            }
            entry[11] = 1;
            BitmapTextRenderer.drawEntry(graphics, textEntryIndex);
        }

        graphics.setClip(0, 0, 240, 320);
        // Scroll flags: 1 draws the upper arrow, 2 the lower one, 3 both.
        if (BitmapTextRenderer.getScrollFlags(textEntryIndex) == 1) {
            drawArrow(graphics, 5, 16777215, 1, 120, listTop - 2);
        }
        if (BitmapTextRenderer.getScrollFlags(textEntryIndex) == 2) {
            drawArrow(graphics, 5, 16777215, 2, 120, listTop + listHeight + 2);
        }
        if (BitmapTextRenderer.getScrollFlags(textEntryIndex) == 3) {
            drawArrow(graphics, 5, 16777215, 1, 120, listTop - 2);
            drawArrow(graphics, 5, 16777215, 2, 120, listTop + listHeight + 2);
        }

        // Back returns directly to the screen that opened help, the main menu or the pause menu,
        // without waiting for the button animation.
        if (cancelFlag) {
            setScreenState(prevScreenState);
            cancelFlag = false;
        }

        if ((getKeyStates() & 16400) != 0) {
            GameScreen.clearKeys();
            textEntryIndex++;
            // Wraps backwards: from topic 0 with 5 topics the index becomes (0 - 1 + 5) % 5 = 4.
            selectedIndex = (selectedIndex - 1 + LocalizedText.helpTopics.length) % LocalizedText.helpTopics.length;
        }
        if ((getKeyStates() & 32832) != 0) {
            GameScreen.clearKeys();
            textEntryIndex++;
            selectedIndex = (selectedIndex + 1) % LocalizedText.helpTopics.length;
        }
        if ((getKeyStates() & 4100) != 0) {
            GameScreen.clearKeys();
            BitmapTextRenderer.scrollPage(BitmapTextRenderer.getEntryCount() - 1, false);
        }
        if ((getKeyStates() & 8448) != 0) {
            GameScreen.clearKeys();
            BitmapTextRenderer.scrollPage(BitmapTextRenderer.getEntryCount() - 1, true);
        }
        if ((getKeyStates() & 10485760) != 0) {
            GameScreen.clearKeys();
            cancelFlag = true;
        }
    }

    /**
     * Draws image with its left edge at x, vertically centred on y, and a second copy with
     * transform 2 and anchor 10 at the mirrored x, 240 - x.
     */
    public final void drawMirroredPair(Graphics graphics, Image image, int x, int y) {
        graphics.drawImage(image, x, y, 6);
        Animation.drawRegionAligned(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 2, 240 - x, y, 10);
    }

    /**
     * Draws the arrow image above and below (x, y) at arrowOffset with transforms 5 and 6, and the
     * current variant's two icons at iconOffset; carIconImages must be loaded first.
     */
    public final void drawCarouselArrows(Graphics graphics, Image image, int x, int y, int arrowOffset, int iconOffset) {
        Animation.drawRegionAligned(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 5, x, y - arrowOffset, 17);
        Animation.drawRegionAligned(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 6, x, y + arrowOffset, 33);
        graphics.drawImage(carIconImages[carVariant * 2 + 0], x, y - iconOffset, 3);
        graphics.drawImage(carIconImages[carVariant * 2 + 1], x, y + iconOffset, 3);
    }

    /**
     * A stage is passed when the place is at or better than passConditionPos and, if
     * passConditionTime in seconds is nonzero, the time in milliseconds is within it. With a
     * 120-second limit and third place required, 110000 ms in third passes and 125000 ms fails.
     */
    public final boolean meetsPassCondition(int time, int pos) {
        readPlayerResult();
        // && binds tighter than ||, so the place test applies whether or not a time limit is set.
        if (gameData.passConditionTime[selectedTrack] != 0 && time > gameData.passConditionTime[selectedTrack] * 1000 || pos > gameData.passConditionPos[selectedTrack]) {
            return false;
        }
        return true;
    }

    /**
     * Rank points for a championship place: a fixed 27, 18, 12 or 5 on all but the last three
     * stages, random amounts on those three, and 0 for fifth or lower. With 6 stages, stages 0 to
     * 2 use the fixed table.
     */
    public final int rankPointsFor(int pos) {
        int value = 0;
        if (selectedTrack < gameData.championshipTrackNum - 3) {
            switch (pos) {
            case 1:
                value = 27;
                break;
            case 2:
                value = 18;
                break;
            case 3:
                value = 12;
                break;
            case 4:
                value = 5;
                break;
            default:
                break;
            }
        } else {
            switch (pos) {
            case 1:
                value = 15 + MathUtil.randomInt(13);
                break;
            case 2:
                value = 9 + MathUtil.randomInt(10);
                break;
            case 3:
                value = 1 + MathUtil.randomInt(12);
                break;
            case 4:
                value = MathUtil.randomInt(16) - 10;
                break;
            default:
                break;
            }
        }
        return value;
    }

    /**
     * Lowers the stored rank by rankPoints, a smaller number being a better rank. A result of 1 or
     * less is replaced by fallback, and the rank never goes above 169. From 169 with 27 points the
     * rank becomes 142.
     */
    public final int applyRankPoints(int fallback) {
        gameData.championshipRank = gameData.championshipRank - rankPoints;
        if (gameData.championshipRank <= 1) {
            gameData.championshipRank = fallback;
        }
        if (gameData.championshipRank >= 169) {
            gameData.championshipRank = 169;
        }
        return gameData.championshipRank;
    }

    /**
     * First-run language list drawn with the native small font; confirming stores the index and
     * opens screen 37, which loads the language on a thread.
     */
    public final void paintLanguageSelect(Graphics graphics) {
        drawHeaderBar(graphics, null, 10, halfTopBgHeight, null, true, logoImage);
        drawBackground(graphics);
        drawButtons(graphics, okImage, null, okImage1, null);
        drawStringList(graphics, smallFont, 80, LocalizedText.languageNames, 3411742, 16777215);
        if (confirmFlag) {
            chosenLanguageIndex = selectedIndex;
            setScreenState((byte) 37);
            confirmFlag = false;
        }
        // The selection keys wrap through the list, and each returns so that one move is handled
        // per frame.
        if ((getKeyStates() & 0x1004) != 0) {
            selectedIndex = (selectedIndex - 1 + LocalizedText.languageNames.length) % LocalizedText.languageNames.length;
            GameScreen.clearKeys();
            return;
        }
        if ((getKeyStates() & 0x2100) != 0) {
            selectedIndex = (selectedIndex + 1) % LocalizedText.languageNames.length;
            GameScreen.clearKeys();
            return;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            okFlag = true;
            GameScreen.clearKeys();
        }
    }

    /**
     * Spreads items evenly over the screen minus margin at top and bottom and centres each in its
     * slot. Margin 80 leaves 160 pixels; 8 items give a 20-pixel step; with a 14-pixel font, item
     * 2 sits at 80 + 3 + 40 = 123.
     */
    private void drawStringList(Graphics graphics, Font font, int margin, String[] items, int color, int selectedColor) {
        int areaHeight = 320 - margin * 2;
        int step = areaHeight / items.length;
        graphics.setFont(font);
        for (int i = 0; i < items.length; i++) {
            graphics.setColor(color);
            if (i == selectedIndex) {
                graphics.setColor(selectedColor);
            }
            graphics.drawString(items[i], 120, margin + (step - font.getHeight() >> 1) + step * i, 17);
        }
    }

    /**
     * Shown after a failed championship stage: place and time, the goal text and a two-item menu.
     * Retry sets mainState 2, and since endRace left startCountdown at 0, render builds the race
     * again. The second item returns to the main menu and reloads menu assets.
     */
    public final void paintRaceOverMenu(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.screenTitles[2], 10, halfTopBgHeight, titleTextRenderer, false, null, false);
        drawMenu(graphics, LocalizedText.raceOverMenu, menuX, halfTopBgHeight * 2 + 6, tileImage, tileImage1, halfCircleImage, halfCircleImage1, 4, 2, selectedIndex, textRenderer, highlightTextRenderer, false, null, 0);
        // Bottom-anchored labels sit just above the divider drawn at y 200.
        titleTextRenderer.drawText(graphics, 15, 200 - lineSpacing - 5, LocalizedText.positionLabel, 4098);
        titleTextRenderer.drawText(graphics, 225, 200 - lineSpacing - 5, "" + position, 4100);
        titleTextRenderer.drawText(graphics, 15, 195, LocalizedText.timeLabel, 4098);
        titleTextRenderer.drawText(graphics, 225, 195, "" + formatTime(elapsedTime), 4100);
        graphics.setColor(3411742);
        graphics.fillRect(7, 200, 225, 3);
        titleTextRenderer.drawTextInRect(graphics, 110, 205, statusText, 2049, 10, 0, 220, 320, 0);
        graphics.setClip(0, 0, 240, 320);
        drawButtons(graphics, okImage, null, okImage1, null);
        // animTick counts down, and the chosen item runs once it goes below 0.
        if (confirmFlag) {
            animTick--;
            if (animTick < 0) {
                animTick = 0;
                confirmFlag = false;
                switch (selectedIndex) {
                case 0:
                    mainState = 2;
                    break;
                case 1:
                    setScreenState((byte) 5);
                    startAssetReload();
                    break;
                default:
                    break;
                }
            }
        } else {
            animTick++;
            if (animTick > 4) {
                animTick = 5;
            }
        }
        // Confirm keys count only after the slide-in, once animTick holds at 5.
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            if (animTick == 5) {
                okFlag = true;
                return;
            }
        } else {
            if ((getKeyStates() & 0xa00000) != 0) {
                GameScreen.clearKeys();
                return;
            }
            if ((getKeyStates() & 0x1004) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex - 1 + LocalizedText.raceOverMenu.length) % LocalizedText.raceOverMenu.length;
                menuScrollStep = 0;
                return;
            }
            if ((getKeyStates() & 0x2100) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex + 1) % LocalizedText.raceOverMenu.length;
                menuScrollStep = 0;
            }
        }
    }

    /**
     * Intro text shown once: confirming marks it seen, saves, and moves on to name entry.
     */
    public final void paintChampionshipIntro(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.screenTitles[2], 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        textRenderer.drawTextInRect(graphics, 110, contentHeight >> 1, LocalizedText.championshipIntro, 1025, 10, contentY, 220, contentHeight, 0);
        graphics.setClip(0, 0, 240, 320);
        drawButtons(graphics, okImage, null, okImage1, null);
        if (confirmFlag) {
            gameData.championshipIntroSeen = 1;
            GameStorage.save("DAKAR_DATA", gameData.serialize());
            setScreenState((byte) 24);
            confirmFlag = false;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            okFlag = true;
        }
    }

    /** Returns the record slot a time belongs in, or -1 if it makes no record */
    public final int findBestTimeSlot(int time) {
        // A time of 0 means no result and is never recorded.
        if (time == 0) {
            return -1;
        }
        // Table full and the time no faster than its last entry: no record.
        if (gameData.bestTimes[selectedTrack][gameData.recordCount - 1] != 0 && time >= gameData.bestTimes[selectedTrack][gameData.recordCount - 1]) {
            return -1;
        }
        int slot = -1;
        // bestTimes[track] is kept ascending with 0 for empty slots; scanning from the end leaves
        // slot at the first index that is empty or slower. With [50000, 60000, 0] and 55000 the
        // scan sets 2, then 1, and leaves it at 1.
        for (int i = gameData.recordCount - 1; i >= 0; i--) {
            if (gameData.bestTimes[selectedTrack][i] == 0) {
                slot = i;
            } else if (time < gameData.bestTimes[selectedTrack][i]) {
                slot = i;
            }
        }
        if (slot <= gameData.bestTimes[selectedTrack].length - 1 && slot >= 0) {
            return slot;
        }
        return -1;
    }

    /**
     * Puts time at its slot and shifts the slower entries down one place, dropping the last. The
     * example above yields [50000, 55000, 60000].
     */
    public final void insertBestTime(int time) {
        int slot;
        if ((slot = findBestTimeSlot(time)) == -1) {
            return;
        }
        int count = gameData.recordCount;
        for (int i = count - 1; i > slot; i--) {
            gameData.bestTimes[selectedTrack][i] = gameData.bestTimes[selectedTrack][i - 1];
        }
        gameData.bestTimes[selectedTrack][slot] = time;
    }

    /**
     * Reloads the menu sky box, every car skin and every terrain track resource on the worker
     * thread after a race.
     */
    public final void reloadRaceAssets() {
        SkyBox.load(skyBoxName);
        for (int i = 0; i < carSkinPaths.length; i++) {
            // indexOf(33) finds the '!' separator: "/che!red" gives the path "/che" and the
            // palette "red".
            ResourceCache.acquireWithPalette(carSkinPaths[i].substring(0, carSkinPaths[i].indexOf(33)), carSkinPaths[i].substring(carSkinPaths[i].indexOf(33) + 1));
            loadProgress += 60;
        }
        for (int i = 0; i < gameData.trackIds.length; i++) {
            // Track resources are named by the first letter of the track id followed by 1, so an
            // id starting with d loads "/d1".
            ResourceCache.acquire("/" + gameData.trackIds[i].charAt(0) + "1");
            loadProgress += 60;
        }
        loadProgress = 0;
    }

    /**
     * Shared confirm dialog (screen 27): the flag set before opening it decides whether OK
     * restarts the race, returns to the main menu or quits. Back returns to the pause menu, or to
     * the main menu when the dialog was for quitting.
     */
    public final void paintConfirmDialog(Graphics graphics) {
        drawScreenHeader(graphics, null, 0, 0, null, false, null, false);
        textRenderer.drawText(graphics, 120, 140, LocalizedText.confirmText, 1025);
        drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        if (confirmFlag) {
            if (restartRaceFlag) {
                // Restart: countdown 0 and mainState 2 make render prepare the race again once
                // endRace has freed the old one.
                startCountdown = 0;
                mainState = 2;
                endRace();
                restartRaceFlag = false;
            }
            if (mainMenuFlag) {
                loadProgress = 0;
                endRace();
                startAssetReload();
                setScreenState((byte) 5);
                mainMenuFlag = false;
            }
            if (exitFlag) {
                // Quit: free the race, stop the worker and the music, then stop the application.
                endRace();
                if (worker != null) {
                    worker.interrupt();
                    worker = null;
                }
                MidiPlayer.release();
                stop();
            }
            confirmFlag = false;
        }
        if (backFlag) {
            restartRaceFlag = false;
            mainMenuFlag = false;
            setScreenState((byte) 11);
            backFlag = false;
            if (exitFlag) {
                setScreenState((byte) 5);
                exitFlag = false;
            }
        }
        // The confirm and back masks here are narrower than the ones the menus use.
        if ((getKeyStates() & 0x410000) != 0) {
            GameScreen.clearKeys();
            okFlag = true;
        }
        if ((getKeyStates() & 0xa00000) != 0) {
            GameScreen.clearKeys();
            cancelFlag = true;
        }
    }

    /**
     * Reloads menu assets on a new worker thread at priority 4 and sets loadFinished when done, so
     * the preview world returns behind the menus.
     */
    public final void startAssetReload() {
        worker = new Thread() {
            private final DakarGameCanvas canvas;

            {
                canvas = DakarGameCanvas.this;
            }

            public final void run() {
                canvas.reloadRaceAssets();
                canvas.loadFinished = true;
            }
        };
        worker.setPriority(4);
        worker.start();
    }

    /**
     * Draws one menu row as a run of tiles, a cap image and the text. The run is textWidth + 10
     * tiles long (textWidth + 40 for a title), each tile placed one tile width further. During the
     * first frames of a screen the row slides in; afterwards the selected row gets a short bounce
     * from selectBounce.
     */
    public final void drawMenuRow(Graphics graphics, int x, int y, int height, Image tile, int tileWidth, boolean withCap, Image cap, int textOffset, String text, int textWidth, BitmapTextRenderer font, boolean selected, boolean isTitle) {
        int length;
        if (isTitle) {
            textOffset = 20;
            length = textWidth + 40;
        } else {
            length = textWidth + 10;
        }
        int count = 0;
        // The row slides in during the first frames of a screen
        if (this.animTick <= 4) {
            // Slide-in: animTick 0 to 4 draws none, a quarter, half, three quarters and all of the
            // run, so a 60-tile run at tick 2 draws 30 tiles. No text is drawn until the run is
            // complete.
            switch (this.animTick) {
            case 0:
                count = 0;
                break;
            case 1:
                count = length >> 2;
                break;
            case 2:
                count = length >> 1;
                break;
            case 3:
                count = length * 3 >> 2;
                break;
            case 4:
                count = length;
                break;
            default:
                break;
            }
            // Rounds down to a multiple of four for the unrolled loop, then draws the rest one by
            // one: 30 tiles become 28 in blocks plus 2.
            int blocks = count >> 2 << 2;
            int t;
            for (t = 0; t < blocks; t += 4) {
                graphics.drawImage(tile, x + tile.getWidth() * t, y, 20);
                graphics.drawImage(tile, x + tile.getWidth() * (t + 1), y, 20);
                graphics.drawImage(tile, x + tile.getWidth() * (t + 2), y, 20);
                graphics.drawImage(tile, x + tile.getWidth() * (t + 3), y, 20);
            }
            for (; t < count; t++) {
                graphics.drawImage(tile, x + tile.getWidth() * t, y, 20);
            }
            if (withCap) {
                graphics.drawImage(cap, tile.getWidth() * count, y + 1, 20);
            }
            return;
        }
        int total;
        // Bounce: the selected run grows by selectBounce[menuScrollStep] and the text shifts by
        // half that; the step advances and holds at 3. A 60-tile run draws 68, 86, 84, then 80 on
        // every later frame.
        if (selected) {
            total = length + selectBounce[menuScrollStep];
            textOffset += selectBounce[menuScrollStep] >> 1;
            menuScrollStep++;
            if (menuScrollStep > 3) {
                menuScrollStep = 3;
            }
        } else {
            total = length;
        }
        int blocks = total >> 2 << 2;
        int t;
        for (t = 0; t < blocks; t += 4) {
            graphics.drawImage(tile, x + tileWidth * t, y, 20);
            graphics.drawImage(tile, x + tileWidth * (t + 1), y, 20);
            graphics.drawImage(tile, x + tileWidth * (t + 2), y, 20);
            graphics.drawImage(tile, x + tileWidth * (t + 3), y, 20);
        }
        for (; t < total; t++) {
            graphics.drawImage(tile, x + tileWidth * t, y, 20);
        }
        if (withCap) {
            graphics.drawImage(cap, tileWidth * total, y + 1, 20);
        }
        // The native font path centres smallFont text in rowHeight; the bitmap path centres on the
        // height argument.
        if (useNativeFont) {
            graphics.setFont(smallFont);
            graphics.setColor(16777215);
            graphics.drawString(text, x + textOffset, y + (rowHeight - smallFont.getHeight()) / 2 + 1, 20);
            return;
        }
        font.drawTextInClip(graphics, x + textOffset, y + (height >> 1) + 1, text, 1026);
    }

    /**
     * Draws an optional title row and then one row per item, the selected one with its own tile,
     * cap and font. Widths and row counts are cached until layoutDirty is set again, so a changed
     * item list needs layoutDirty set.
     */
    public final void drawMenu(Graphics graphics, String[] items, int x, int y, Image tile, Image selectedTile, Image cap, Image selectedCap, int textOffset, int gap, int selected, BitmapTextRenderer font, BitmapTextRenderer selectedFont, boolean hasTitle, String title, int titleGap) {
        if (layoutDirty) {
            rowHeight = tile.getHeight();
            rowWidth = tile.getWidth();
            rowCount = items.length;
            rowTextWidths = new int[rowCount];
            // Native font only on the language menu, screen 22, and only for the locales
            // usesNativeFont lists.
            useNativeFont = usesNativeFont() && screenState == 22;
            for (int i = 0; i < rowCount; i++) {
                if (useNativeFont) {
                    rowTextWidths[i] = smallFont.stringWidth(items[i]);
                } else {
                    rowTextWidths[i] = font.measure(items[i]);
                }
            }
            if (hasTitle) {
                titleWidth = font.measure(title);
            }
            layoutDirty = false;
        }
        if (hasTitle) {
            drawMenuRow(graphics, x, y, rowHeight, tile, rowWidth, true, cap, textOffset, title, titleWidth, font, false, true);
            y = y + rowHeight + titleGap;
        }
        for (int i = 0; i < rowCount; i++) {
            if (i == selected) {
                drawMenuRow(graphics, x, y, rowHeight, selectedTile, rowWidth, true, selectedCap, textOffset, items[i], rowTextWidths[i], selectedFont, true, false);
            } else {
                drawMenuRow(graphics, x, y, rowHeight, tile, rowWidth, true, cap, textOffset, items[i], rowTextWidths[i], font, false, false);
            }
            // Rows are stacked with gap pixels between them; the title row is followed by titleGap
            // instead.
            y += rowHeight + gap;
        }
        // A spinner requested by drawScreenHeader is drawn over the rows once.
        if (showWaiting) {
            waitingSpinner.draw(graphics, 120, 160);
            showWaiting = false;
        }
    }

    /**
     * True for "pl", "tr" and "ru"; localeCode must not be null when this runs.
     */
    public final boolean usesNativeFont() {
        if (!localeCode.equals("pl") && !localeCode.equals("tr") && !localeCode.equals("ru")) {
            return false;
        }
        return true;
    }

    /**
     * Terrain index from the first letter of the track id: d gives 0, p gives 1, m gives 2, any
     * other letter 0. It selects the terrain name, the preview world and the race music.
     */
    public final int trackTypeIndex(int track) {
        int index = 0;
        switch (gameData.trackIds[track].charAt(0)) {
        case 'd':
            index = 0;
            break;
        case 'm':
            index = 2;
            break;
        case 'p':
            index = 1;
            break;
        default:
            break;
        }
        return index;
    }

    /**
     * Tiles bg_top from x 0, 240 / width copies (four for a 60-pixel image), then draws either the
     * image with its left edge at x, centred on y - 1, or the title text; the image variant
     * ignores title.
     */
    public static final void drawHeaderBar(Graphics graphics, String title, int x, int y, BitmapTextRenderer font, boolean useImage, Image image) {
        int width = bgTopImage.getWidth();
        int count = 240 / width + 1;
        for (int i = 0; i < count - 1; i++) {
            graphics.drawImage(bgTopImage, i * width, 0, 0);
        }
        if (useImage) {
            graphics.drawImage(image, x, y - 1, 6);
            return;
        }
        if (title != null) {
            font.drawTextInClip(graphics, x, y, title, 1026);
        }
    }

    /**
     * Tiles bg_mid under the header, 240 / width + 1 times so a partial tile covers the right
     * edge, then anchors bg_bottom at the bottom-right corner of the screen.
     */
    public static final void drawBackground(Graphics graphics) {
        for (int i = 0; i <= 240 / bgMidImage.getWidth(); i++) {
            graphics.drawImage(bgMidImage, midBgWidth * i, topBgHeight, 20);
        }
        graphics.drawImage(bgBottomImage, 240, 320, 40);
    }

    /**
     * Backdrop for menu screens: the preview world for the selected track's terrain once assets
     * are loaded, otherwise the static background, with a spinner requested when showSpinner is
     * set. The header bar is drawn on top with x shifted by 2.
     */
    public final void drawScreenHeader(Graphics graphics, String title, int x, int y, BitmapTextRenderer font, boolean useImage, Image image, boolean showSpinner) {
        if (assetsReady && loadFinished) {
            raceRunners[trackTypeIndex(selectedTrack)].render(graphics, getKeyStates());
        } else {
            drawBackground(graphics);
            if (showSpinner) {
                showWaiting = true;
            }
        }
        drawHeaderBar(graphics, title, x + 2, y, font, useImage, image);
    }

    /**
     * Main menu: starts menu music, shows the logo header, and routes items 0 to 6 by raceMode and
     * saved progress. Keys are read only after the assets have loaded.
     */
    public final void paintMainMenu(Graphics graphics) {
        MidiPlayer.play(0, true);
        drawScreenHeader(graphics, null, 10, halfTopBgHeight, titleTextRenderer, true, logoImage, true);
        drawMenu(graphics, LocalizedText.mainMenu, menuX, topBgHeight + 6, tileImage, tileImage1, halfCircleImage, halfCircleImage1, 4, 2, selectedIndex, textRenderer, highlightTextRenderer, false, null, 0);
        drawButtons(graphics, okImage, exitImage, okImage1, exitImage1);
        // drawButtons has just set confirmFlag and reset animTick to 0, so the first decrement
        // takes it below 0 and the choice runs on that frame.
        if (confirmFlag) {
            animTick--;
            if (animTick < 0) {
                animTick = 0;
                confirmFlag = false;
                MidiPlayer.release();
                switch (selectedIndex) {
                case 0:
                    raceMode = 0;
                    // Quick race: the first visit shows its help, later ones go straight to race
                    // setup.
                    if (gameData.quickRaceHelpSeen == 0) {
                        setScreenState((byte) 17);
                        break;
                    }
                    setScreenState((byte) 13);
                    break;
                case 1:
                    raceMode = 1;
                    if (gameData.timeTrialHelpSeen == 0) {
                        setScreenState((byte) 26);
                        break;
                    }
                    setScreenState((byte) 8);
                    break;
                case 2:
                    // Championship: restores the stage, car and variant saved in gameData and
                    // pushes them to the preview worlds, then shows the intro once, name entry
                    // when no name is set, else the championship menu.
                    raceMode = 2;
                    selectedTrack = gameData.championshipStage;
                    selectedCar = gameData.savedCar;
                    carVariant = gameData.savedVariant;
                    applyCarSelection();
                    if (gameData.championshipIntroSeen == 0) {
                        setScreenState((byte) 23);
                        break;
                    }
                    if (gameData.playerName.equals("")) {
                        setScreenState((byte) 24);
                        break;
                    }
                    setScreenState((byte) 25);
                    break;
                case 3:
                    optionsFromPause = false;
                    setScreenState((byte) 6);
                    break;
                case 4:
                    setScreenState((byte) 19);
                    break;
                case 5:
                    setScreenState((byte) 18);
                    break;
                case 6:
                    MidiPlayer.release();
                    setScreenState((byte) 7);
                    break;
                default:
                    break;
                }
            }
        } else {
            animTick++;
            if (animTick > 4) {
                animTick = 5;
            }
        }
        // Until both asset flags are set the menu is drawn but its keys are left unread.
        if (assetsReady && loadFinished) {
            // Back from the main menu opens the confirm dialog set up for quitting.
            if (backFlag) {
                exitFlag = true;
                setScreenState((byte) 27);
                backFlag = false;
            }
            if ((getKeyStates() & 0x410020) != 0) {
                GameScreen.clearKeys();
                if (animTick == 5) {
                    okFlag = true;
                }
            } else if ((getKeyStates() & 0xa00000) != 0) {
                cancelFlag = true;
                GameScreen.clearKeys();
            } else if ((getKeyStates() & 0x1004) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex - 1 + LocalizedText.mainMenu.length) % LocalizedText.mainMenu.length;
                menuScrollStep = 0;
            } else if ((getKeyStates() & 0x2100) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex + 1) % LocalizedText.mainMenu.length;
                menuScrollStep = 0;
            }
            // Debug keys: arm the cheat, then unlock all stages
            if ((getKeyStates() & 0x400) != 0) {
                GameScreen.clearKeys();
                cheatArmed = true;
            }
            if ((getKeyStates() & 0x800) != 0) {
                GameScreen.clearKeys();
                if (cheatArmed) {
                    for (int i = 0; i < gameData.timeTrialHelpSeen; i++) {
                        gameData.stageUnlocked[i] = 1;
                    }
                }
            }
            return;
        }
    }

    /**
     * Quick race setup: the menu, the selected track's map and a text block with route, distance
     * and terrain. The first item starts a quick race; the second draws a new random car, variant
     * and track.
     */
    public final void paintQuickRaceSetup(Graphics graphics) {
        // The map is loaded on first draw; the first map ever loaded also fixes trackImageWidth
        // and trackImageHeight.
        if (trackMapImages[selectedTrack] == null) {
            trackMapImages[selectedTrack] = loadImage("/track_map_" + selectedTrack + ".png");
            if (trackImageHeight == 0 || trackImageWidth == 0) {
                trackImageHeight = trackMapImages[selectedTrack].getHeight();
                trackImageWidth = trackMapImages[selectedTrack].getWidth();
            }
        }
        drawScreenHeader(graphics, LocalizedText.screenTitles[0], 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        drawMenu(graphics, LocalizedText.quickRaceMenu, menuX, topBgHeight + 6, tileImage, tileImage1, halfCircleImage, halfCircleImage1, 4, 2, selectedIndex, textRenderer, highlightTextRenderer, false, null, 0);
        graphics.drawImage(trackMapImages[selectedTrack], 0, 213, 36);
        String info = trackTitle(selectedTrack) + '~' + formatDistance(selectedTrack) + ' ' + LocalizedText.distanceUnit + '~' + LocalizedText.terrainNames[trackTypeIndex(selectedTrack)];
        textRenderer.drawTextInClip(graphics, 4, 216, info, 2050);
        drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        if (confirmFlag) {
            this.animTick--;
            if (this.animTick < 0) {
                this.animTick = 0;
                confirmFlag = false;
                switch (selectedIndex) {
                case 0:
                    raceMode = 0;
                    mainState = 2;
                    trackMapImages[selectedTrack] = null;
                    break;
                case 1:
                    // The old map is dropped before selectedTrack changes, and the new track's map
                    // loads on the next frame.
                    trackMapImages[selectedTrack] = null;
                    randomizeRace();
                    applyCarSelection();
                    break;
                default:
                    break;
                }
            }
        } else {
            this.animTick++;
            if (this.animTick > 4) {
                this.animTick = 5;
            }
        }
        if (backFlag) {
            setScreenState((byte) 5);
            trackMapImages[selectedTrack] = null;
            backFlag = false;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            if (this.animTick == 5) {
                okFlag = true;
                return;
            }
        } else {
            if ((getKeyStates() & 0xa00000) != 0) {
                GameScreen.clearKeys();
                cancelFlag = true;
                return;
            }
            if ((getKeyStates() & 0x1004) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex - 1 + LocalizedText.quickRaceMenu.length) % LocalizedText.quickRaceMenu.length;
                menuScrollStep = 0;
                return;
            }
            if ((getKeyStates() & 0x2100) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex + 1) % LocalizedText.quickRaceMenu.length;
                menuScrollStep = 0;
            }
        }
    }

    /**
     * Pushes the player's choice into the preview worlds: each world reached through
     * trackTypeIndex takes carVariant as its player slot, that slot's car as playerCar, and
     * selectedCar as the color.
     */
    private void applyCarSelection() {
        for (int i = 0; i < trackCount; i++) {
            RaceWorld runner;
            (runner = raceRunners[trackTypeIndex(i)]).playerIndex = carVariant;
            runner.playerCar = runner.cars[carVariant];
            runner.setCar(selectedCar);
        }
    }

    /**
     * Pause menu during a race: resume, restart and main menu (the last two through the confirm
     * dialog), options and help. Back resumes the race as well.
     */
    public final void paintPauseMenu(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.pauseTitle, 10, halfTopBgHeight, titleTextRenderer, false, null, false);
        drawMenu(graphics, LocalizedText.pauseMenu, menuX, topBgHeight + 6, tileImage, tileImage1, halfCircleImage, halfCircleImage1, 4, 2, selectedIndex, textRenderer, highlightTextRenderer, false, null, 0);
        drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        if (confirmFlag) {
            animTick--;
            if (animTick < 0) {
                animTick = 0;
                confirmFlag = false;
                switch (selectedIndex) {
                case 0:
                    mainState = 2;
                    raceRunner.paused = false;
                    break;
                case 1:
                    restartRaceFlag = true;
                    setScreenState((byte) 27);
                    break;
                case 2:
                    mainMenuFlag = true;
                    setScreenState((byte) 27);
                    break;
                case 3:
                    optionsFromPause = true;
                    setScreenState((byte) 6);
                    break;
                case 4:
                    setScreenState((byte) 18);
                    break;
                default:
                    break;
                }
            }
        } else {
            animTick++;
            if (animTick > 4) {
                animTick = 5;
            }
        }
        if (backFlag) {
            mainState = 2;
            raceRunner.paused = false;
            backFlag = false;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            if (animTick == 5) {
                okFlag = true;
                return;
            }
        } else {
            if ((getKeyStates() & 0xa00000) != 0) {
                GameScreen.clearKeys();
                cancelFlag = true;
                return;
            }
            if ((getKeyStates() & 0x1004) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex - 1 + LocalizedText.pauseMenu.length) % LocalizedText.pauseMenu.length;
                menuScrollStep = 0;
                return;
            }
            if ((getKeyStates() & 0x2100) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex + 1) % LocalizedText.pauseMenu.length;
                menuScrollStep = 0;
            }
        }
    }

    /**
     * Best times for selectedTrack, one row per record around y 160, the first two lines above it.
     * Back returns to track select and restores selectedIndex, which setScreenState has just set
     * to 0.
     */
    public final void paintBestTimes(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.bestTimeLabel, 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        for (int i = 0; i < gameData.recordCount; i++) {
            textRenderer.drawText(graphics, 30, 160 + lineSpacing * (i - 2), "" + (i + 1), 2050);
            textRenderer.drawText(graphics, 120, 160 + lineSpacing * (i - 2), formatTime(gameData.bestTimes[selectedTrack][i]), 2050);
        }
        drawButtons(graphics, null, backImage, null, backImage1);
        if (backFlag) {
            setScreenState((byte) 9);
            selectedIndex = selectedTrack;
            backFlag = false;
        }
        if ((getKeyStates() & 0xa00000) != 0) {
            GameScreen.clearKeys();
            cancelFlag = true;
        }
    }

    /**
     * Draws the soft buttons and runs the press animation. While okFlag or cancelFlag is set the
     * pressed image shows and animTick rises; past 4 the flag becomes confirmFlag or backFlag and
     * animTick returns to 0. Screens that leave animTick at 0 get five pressed frames, while menus
     * holding it at 5 convert on the next frame. A null image draws nothing.
     */
    public final void drawButtons(Graphics graphics, Image leftImage, Image rightImage, Image leftPressedImage, Image rightPressedImage) {
        if (okFlag) {
            // Once converted, this call draws neither button until the screen clears confirmFlag.
            if (confirmFlag) {
                return;
            }
            if (leftPressedImage != null) {
                graphics.drawImage(leftPressedImage, 2, 318, 36);
            }
            animTick++;
            if (animTick > 4) {
                okFlag = false;
                confirmFlag = true;
                animTick = 0;
            }
        } else if (leftImage != null) {
            graphics.drawImage(leftImage, 2, 318, 36);
        }
        if (cancelFlag) {
            if (backFlag) {
                return;
            }
            if (rightPressedImage != null) {
                graphics.drawImage(rightPressedImage, 238, 318, 40);
            }
            animTick++;
            if (animTick > 4) {
                cancelFlag = false;
                backFlag = true;
                animTick = 0;
                return;
            }
        } else if (rightImage != null) {
            graphics.drawImage(rightImage, 238, 318, 40);
        }
    }

    /**
     * Sound on or off: selecting the first item plays a preview, and confirming sets
     * MidiPlayer.soundEnabled and returns to options. Unlike vibration, this choice is not written
     * to gameData here.
     */
    public final void paintSoundOption(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.screenTitles[3], 10, halfTopBgHeight, titleTextRenderer, false, null, false);
        drawMenu(graphics, LocalizedText.onOffOptions, menuX, topBgHeight + 6, tileImage, tileImage1, halfCircleImage, halfCircleImage1, 4, 2, selectedIndex, textRenderer, highlightTextRenderer, true, LocalizedText.soundLabel, 10);
        drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        if (confirmFlag) {
            animTick--;
            if (animTick < 0) {
                animTick = 0;
                confirmFlag = false;
                switch (selectedIndex) {
                case 0:
                    MidiPlayer.soundEnabled = true;
                    setScreenState((byte) 6);
                    break;
                case 1:
                    MidiPlayer.soundEnabled = false;
                    setScreenState((byte) 6);
                    break;
                default:
                    break;
                }
            }
        } else {
            animTick++;
            if (animTick > 4) {
                animTick = 5;
            }
        }
        if (backFlag) {
            setScreenState((byte) 6);
            backFlag = false;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            MidiPlayer.release();
            GameScreen.clearKeys();
            if (animTick == 5) {
                okFlag = true;
                return;
            }
        } else {
            if ((getKeyStates() & 0xa00000) != 0) {
                MidiPlayer.release();
                GameScreen.clearKeys();
                cancelFlag = true;
                return;
            }
            if ((getKeyStates() & 0x1004) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex - 1 + LocalizedText.onOffOptions.length) % LocalizedText.onOffOptions.length;
                menuScrollStep = 0;
                if (selectedIndex == 0) {
                    MidiPlayer.playPreview();
                    return;
                }
            } else if ((getKeyStates() & 0x2100) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex + 1) % LocalizedText.onOffOptions.length;
                menuScrollStep = 0;
                if (selectedIndex == 0) {
                    MidiPlayer.playPreview();
                }
            }
        }
    }

    /**
     * Options from the main menu (sound, vibration, language, reset) or the two-item version from
     * pause. Each sub-screen opens with selectedIndex preset to the current value; this must
     * follow setScreenState, which sets it to 0.
     */
    public final void paintOptionsMenu(Graphics graphics) {
        String[] items;
        if (optionsFromPause) {
            items = this.pauseOptionsItems;
        } else {
            items = LocalizedText.optionsMenu;
        }
        drawScreenHeader(graphics, LocalizedText.screenTitles[3], 10, halfTopBgHeight, titleTextRenderer, false, null, false);
        drawMenu(graphics, items, menuX, topBgHeight + 6, tileImage, tileImage1, halfCircleImage, halfCircleImage1, 4, 2, selectedIndex, textRenderer, highlightTextRenderer, false, null, 0);
        drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        if (confirmFlag) {
            animTick--;
            if (animTick < 0) {
                animTick = 0;
                confirmFlag = false;
                if (optionsFromPause) {
                    switch (selectedIndex) {
                    case 0:
                        setScreenState((byte) 20);
                        selectedIndex = MidiPlayer.soundEnabled ? 0 : 1;
                        break;
                    case 1:
                        setScreenState((byte) 21);
                        selectedIndex = gameData.vibrationFlag == 0 ? 0 : 1;
                        break;
                    default:
                        break;
                    }
                } else {
                    switch (selectedIndex) {
                    case 0:
                        setScreenState((byte) 20);
                        selectedIndex = MidiPlayer.soundEnabled ? 0 : 1;
                        break;
                    case 1:
                        setScreenState((byte) 21);
                        selectedIndex = gameData.vibrationFlag == 0 ? 0 : 1;
                        break;
                    case 2:
                        setScreenState((byte) 22);
                        // Preselects the current language; the code treats languageCodes and
                        // languageNames as parallel lists.
                        for (int i = 0; i < LocalizedText.languageCodes.length; i++) {
                            if (localeCode.equals(LocalizedText.languageCodes[i])) {
                                selectedIndex = i;
                                break;
                            }
                        }
                        break;
                    case 3:
                        setScreenState((byte) 35);
                        break;
                    default:
                        break;
                    }
                }
            }
        } else {
            animTick++;
            if (animTick > 4) {
                animTick = 5;
            }
        }
        // Back goes to the pause menu or the main menu, depending on where options were opened.
        if (backFlag) {
            if (optionsFromPause) {
                setScreenState((byte) 11);
            } else {
                setScreenState((byte) 5);
            }
            backFlag = false;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            if (animTick == 5) {
                okFlag = true;
                return;
            }
        } else {
            if ((getKeyStates() & 0xa00000) != 0) {
                GameScreen.clearKeys();
                cancelFlag = true;
                return;
            }
            if ((getKeyStates() & 0x1004) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex - 1 + items.length) % items.length;
                menuScrollStep = 0;
                return;
            }
            if ((getKeyStates() & 0x2100) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex + 1) % items.length;
                menuScrollStep = 0;
            }
        }
    }

    /**
     * Resets all progress on OK: name, unlocks (stage 0 stays open), saved car, best times,
     * championship state and help flags. It saves, deletes the per-track records named by the save
     * key plus each track index, and returns to the main menu.
     */
    public final void paintResetConfirm(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.resetTitle, 10, halfTopBgHeight, titleTextRenderer, false, null, false);
        textRenderer.drawTextInRect(graphics, 110, contentHeight >> 1, LocalizedText.resetWarning, 1025, 10, contentY, 220, contentHeight, 0);
        graphics.setClip(0, 0, 240, 320);
        drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        if (confirmFlag) {
            gameData.playerName = "";
            for (int i = 0; i < gameData.stageUnlocked.length; i++) {
                if (i == 0) {
                    gameData.stageUnlocked[0] = 1;
                } else {
                    gameData.stageUnlocked[i] = 0;
                }
            }
            gameData.championshipStage = 0;
            gameData.savedCar = 0;
            gameData.savedVariant = 0;
            // The vibration choice survives the reset: the flag is rewritten from the current
            // setting.
            gameData.vibrationFlag = GameScreen.vibrationEnabled ? 0 : 1;
            for (int i = 0; i < gameData.bestTimes.length; i++) {
                for (int j = 0; j < gameData.bestTimes[i].length; j++) {
                    gameData.bestTimes[i][j] = 0;
                }
            }
            gameData.championshipTime = 0;
            gameData.championshipIntroSeen = 0;
            gameData.quickRaceHelpSeen = 0;
            gameData.timeTrialHelpSeen = 0;
            gameData.championshipRank = 169;
            GameStorage.save("DAKAR_DATA", gameData.serialize());
            for (int i = 0; i < gameData.championshipTrackNum; i++) {
                GameStorage.delete("DAKAR_DATA" + i);
            }
            setScreenState((byte) 5);
            confirmFlag = false;
        }
        if (backFlag) {
            setScreenState((byte) 6);
            backFlag = false;
        }
        if ((getKeyStates() & 0x410000) != 0) {
            GameScreen.clearKeys();
            okFlag = true;
            return;
        }
        if ((getKeyStates() & 0xa00000) != 0) {
            GameScreen.clearKeys();
            cancelFlag = true;
        }
    }

    /**
     * Startup sound question: the confirm keys turn sound on and the back mask turns it off, and
     * either way the first logo follows (screen 3).
     */
    public final void paintSoundPrompt(Graphics graphics) {
        drawHeaderBar(graphics, null, 10, halfTopBgHeight, null, true, logoImage);
        drawBackground(graphics);
        textRenderer.drawText(graphics, 120, 140, LocalizedText.soundPrompt, 1025);
        drawButtons(graphics, okImage, exitImage, okImage1, exitImage1);
        if (confirmFlag) {
            setScreenState((byte) 3);
            confirmFlag = false;
        }
        if (backFlag) {
            setScreenState((byte) 3);
            backFlag = false;
        }
        if ((getKeyStates() & 0x410000) != 0) {
            GameScreen.clearKeys();
            MidiPlayer.soundEnabled = true;
            okFlag = true;
        }
        if ((getKeyStates() & 0x800000) != 0) {
            MidiPlayer.soundEnabled = false;
            GameScreen.clearKeys();
            cancelFlag = true;
        }
    }

    /**
     * First logo on a grey field until more than 5000 ms have passed, then the second logo; the
     * image is freed when it ends.
     */
    public final void paintPublisherLogo(Graphics graphics) {
        if (eaLogoImage == null) {
            eaLogoImage = loadImage("/ea_logo.png");
        }
        graphics.setColor(8421504);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(eaLogoImage, 120, 160, 3);
        if (logoTimerPending) {
            splashStartMs = System.currentTimeMillis();
            logoTimerPending = false;
        }
        currentMs = System.currentTimeMillis();
        if (currentMs - splashStartMs > 5000L) {
            eaLogoImage = null;
            setScreenState((byte) 4);
            logoTimerPending = true;
        }
    }

    /**
     * Second logo on black until more than 5000 ms have passed, then the splash with menu music;
     * animTick is reset for the splash blink.
     */
    public final void paintDeveloperLogo(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (spbLogoImage == null) {
            spbLogoImage = loadImage("/spb_logo.png");
        }
        graphics.drawImage(spbLogoImage, 120, 160, 3);
        if (logoTimerPending) {
            splashStartMs = System.currentTimeMillis();
            logoTimerPending = false;
        }
        currentMs = System.currentTimeMillis();
        if (currentMs - splashStartMs > 5000L) {
            spbLogoImage = null;
            setScreenState((byte) 2);
            MidiPlayer.play(0, true);
            logoTimerPending = true;
            animTick = 0;
        }
    }

    /**
     * Splash with a prompt that toggles every 15 frames; any key frees the image and opens the
     * main menu.
     */
    public final void paintSplash(Graphics graphics) {
        MidiPlayer.play(0, true);
        if (splashImage == null) {
            splashImage = loadImage("/splash.png");
        }
        graphics.drawImage(splashImage, 0, 0, 20);
        animTick++;
        if (animTick % 15 == 0) {
            blinkOn = !blinkOn;
        }
        if (blinkOn) {
            graphics.setClip(10, 0, 220, 320);
            textRenderer.drawTextInClip(graphics, 110, 240, LocalizedText.pressAnyKey, 1025);
            graphics.setClip(0, 0, 240, 320);
        }
        if (animTick >= 1000) {
            animTick = 0;
            blinkOn = true;
        }
        if ((getKeyStates() & ~0) != 0) {
            GameScreen.clearKeys();
            splashImage = null;
            setScreenState((byte) 5);
            animTick = 0;
        }
    }

    /**
     * Quick race help: confirming marks it seen and saves, then opens race setup.
     */
    public final void paintQuickRaceHelp(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.screenTitles[0], 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        textRenderer.drawTextInRect(graphics, 110, contentHeight >> 1, LocalizedText.quickRaceHelp, 1025, 10, contentY, 220, contentHeight, 0);
        graphics.setClip(0, 0, 240, 320);
        drawButtons(graphics, okImage, null, okImage1, null);
        if (confirmFlag) {
            setScreenState((byte) 13);
            confirmFlag = false;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            gameData.quickRaceHelpSeen = 1;
            GameStorage.save("DAKAR_DATA", gameData.serialize());
            okFlag = true;
        }
    }

    /**
     * Time trial help: confirming marks it seen and saves, then opens car select; setScreenState
     * clears confirmFlag on the way.
     */
    public final void paintTimeTrialHelp(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.screenTitles[1], 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        textRenderer.drawTextInRect(graphics, 110, contentHeight >> 1, LocalizedText.timeTrialHelp, 1025, 10, contentY, 220, contentHeight, 0);
        graphics.setClip(0, 0, 240, 320);
        drawButtons(graphics, okImage, null, okImage1, null);
        if (confirmFlag) {
            setScreenState((byte) 8);
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            gameData.timeTrialHelpSeen = 1;
            GameStorage.save("DAKAR_DATA", gameData.serialize());
            okFlag = true;
        }
    }

    /**
     * Time trial result over the race: route, this run's time, a divider and the best-time table,
     * already updated with this run. The prompt hides on every tenth frame. Continue closes and
     * frees the race and opens the time trial menu.
     */
    public final void paintTimeTrialResult(Graphics graphics) {
        textRenderer.drawText(graphics, 4, topBgHeight + 12, trackTitle(selectedTrack), 4098);
        textRenderer.drawText(graphics, 7, 160 - 3 * lineSpacing, LocalizedText.timeLabel + "   " + formatTime(elapsedTime), 2050);
        graphics.setColor(3411742);
        graphics.fillRect(7, 160 - 3 * lineSpacing / 2 - 5, 225, 3);
        for (int i = 0; i < gameData.recordCount; i++) {
            textRenderer.drawText(graphics, 30, 160 - 3 * lineSpacing / 2 + i * lineSpacing, "" + (i + 1), 2050);
            textRenderer.drawText(graphics, 120, 160 - 3 * lineSpacing / 2 + i * lineSpacing, formatTime(gameData.bestTimes[selectedTrack][i]), 2050);
        }
        animTick++;
        if (animTick % 10 != 0) {
            graphics.setClip(10, 0, 220, 320);
            textRenderer.drawTextInClip(graphics, 110, 265, LocalizedText.pressToContinue, 2049);
            graphics.setClip(0, 0, 240, 320);
        }
        if (animTick >= 1000) {
            animTick = 0;
        }
        if ((getPressedKeys() & 0x20) != 0) {
            GameScreen.clearKeys();
            raceRunner.closed = true;
            showingResult = false;
            endRace();
            setScreenState((byte) 30);
        }
    }

    /**
     * After a time trial: race again on the same track, or go to the main menu and reload menu
     * assets. Back does nothing here.
     */
    public final void paintTimeTrialMenu(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.screenTitles[1], 10, halfTopBgHeight, titleTextRenderer, false, null, false);
        textRenderer.drawTextInClip(graphics, 10, halfTopBgHeight, LocalizedText.screenTitles[1], 1026);
        drawMenu(graphics, LocalizedText.timeTrialMenu, menuX, topBgHeight + 6, tileImage, tileImage1, halfCircleImage, halfCircleImage1, 4, 2, selectedIndex, textRenderer, highlightTextRenderer, false, null, 0);
        drawButtons(graphics, okImage, null, okImage1, null);
        if (confirmFlag) {
            animTick--;
            if (animTick < 0) {
                animTick = 0;
                confirmFlag = false;
                switch (selectedIndex) {
                case 0:
                    raceMode = 1;
                    mainState = 2;
                    break;
                case 1:
                    setScreenState((byte) 5);
                    startAssetReload();
                    break;
                default:
                    break;
                }
            }
        } else {
            animTick++;
            if (animTick > 4) {
                animTick = 5;
            }
        }
        if (backFlag) {
            backFlag = false;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            if (animTick == 5) {
                okFlag = true;
                return;
            }
        } else {
            if ((getKeyStates() & 0x1004) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex - 1 + LocalizedText.timeTrialMenu.length) % LocalizedText.timeTrialMenu.length;
                menuScrollStep = 0;
                return;
            }
            if ((getKeyStates() & 0x2100) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex + 1) % LocalizedText.timeTrialMenu.length;
                menuScrollStep = 0;
            }
        }
    }

    /**
     * Time trial track select: the step keys move between track 0 and maxSelectableTrack, mask 1
     * opens the best times for the shown track, and confirming starts the time trial there. Each
     * arrow shows only when a move in its direction is possible.
     */
    public final void paintTrackSelect(Graphics graphics) {
        if (trackMapImages[selectedTrack] == null) {
            trackMapImages[selectedTrack] = loadImage("/track_map_" + selectedTrack + ".png");
            if (trackImageHeight == 0 || trackImageWidth == 0) {
                trackImageHeight = trackMapImages[selectedTrack].getHeight();
                trackImageWidth = trackMapImages[selectedTrack].getWidth();
            }
        }
        drawScreenHeader(graphics, LocalizedText.trackSelectTitle, 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        textRenderer.drawText(graphics, 120, topBgHeight + lineSpacing + 2, trackTitle(selectedIndex), 1025);
        if (selectedTrack > 0) {
            drawArrow(graphics, 5, 16777215, 3, 10, topBgHeight + lineSpacing + 2);
        }
        if (selectedTrack < maxSelectableTrack()) {
            drawArrow(graphics, 5, 16777215, 4, 228, topBgHeight + lineSpacing + 2);
        }
        graphics.drawImage(trackMapImages[selectedTrack], 0, 198, 36);
        graphics.setClip(0, 0, 240, 320);
        String info = formatDistance(selectedTrack) + LocalizedText.distanceUnit + '~' + LocalizedText.terrainNames[trackTypeIndex(selectedTrack)] + '~' + LocalizedText.selectHint;
        textRenderer.drawTextInClip(graphics, 4, 200, info, 2050);
        drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        if (confirmFlag) {
            selectedTrack = selectedIndex;
            raceMode = 1;
            mainState = 2;
            confirmFlag = false;
            trackMapImages[selectedTrack] = null;
        }
        if (backFlag) {
            setScreenState((byte) 8);
            trackMapImages[selectedTrack] = null;
        }
        // Step back, clamped at 0; the map for the new index is loaded on the next frame if it is
        // missing.
        if ((getKeyStates() & 0x4010) != 0) {
            GameScreen.clearKeys();
            selectedIndex--;
            if (selectedIndex <= 0) {
                selectedIndex = 0;
            }
            selectedTrack = selectedIndex;
        }
        if ((getKeyStates() & 1) != 0) {
            setScreenState((byte) 12);
        }
        if ((getKeyStates() & 0x8040) != 0) {
            GameScreen.clearKeys();
            selectedIndex++;
            if (selectedIndex >= maxSelectableTrack()) {
                selectedIndex = maxSelectableTrack();
            }
            selectedTrack = selectedIndex;
        }
        if ((getKeyStates() & 0xa00000) != 0) {
            GameScreen.clearKeys();
            cancelFlag = true;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            okFlag = true;
        }
    }

    /**
     * Route name from city track to the next city, wrapping at the end: with three cities, track 2
     * joins city 2 to city 0.
     */
    public final String trackTitle(int track) {
        int next = (track + 1) % LocalizedText.cityNames.length;
        return LocalizedText.cityNames[track] + "-" + LocalizedText.cityNames[next];
    }

    /**
     * Fills two red rectangles for a stage, from entry stage and entry stage +
     * championshipTrackNum of the token tables, offset by (x, y).
     */
    public final void drawStageMarker(Graphics graphics, int stage, int x, int y) {
        graphics.setColor(16711680);
        graphics.fillRect(x + tokenPositions[stage][0], y + tokenPositions[stage][1], tokenSizes[stage][0], tokenSizes[stage][1]);
        int mirror = stage + gameData.championshipTrackNum;
        graphics.fillRect(x + tokenPositions[mirror][0], y + tokenPositions[mirror][1], tokenSizes[mirror][0], tokenSizes[mirror][1]);
    }

    /**
     * Championship result over the race: place, rank, time and, after a pass, the total time.
     * Continue frees the race. A pass goes to the map for the next stage, or to the won screen
     * when render has cleared the name after the last stage; a fail goes to the retry menu.
     */
    public final void paintChampionshipResult(Graphics graphics) {
        textRenderer.drawText(graphics, 4, topBgHeight + 12 + lineSpacing, trackTitle(selectedTrack), 1026);
        textRenderer.drawText(graphics, 15, 160 - lineSpacing * 2, LocalizedText.positionLabel, 2050);
        textRenderer.drawText(graphics, 225, 160 - lineSpacing * 2, "" + position, 2052);
        textRenderer.drawText(graphics, 15, 160 - lineSpacing, LocalizedText.rankLabel, 2050);
        textRenderer.drawText(graphics, 225, 160 - lineSpacing, "" + rank, 2052);
        graphics.setColor(3411742);
        graphics.fillRect(7, 160, 225, 3);
        textRenderer.drawText(graphics, 15, 160 + lineSpacing, LocalizedText.timeLabel, 2050);
        textRenderer.drawText(graphics, 225, 160 + lineSpacing, "" + formatTime(elapsedTime), 2052);
        if (showExtraRow) {
            textRenderer.drawText(graphics, 15, 160 + lineSpacing * 2, LocalizedText.totalTimeLabel, 2050);
            textRenderer.drawText(graphics, 225, 160 + lineSpacing * 2, "" + formatTime(totalTime), 2052);
        }
        animTick++;
        if (animTick % 8 == 0) {
            blinkOn = !blinkOn;
        }
        if (blinkOn) {
            graphics.setClip(10, 0, 220, 320);
            textRenderer.drawTextInClip(graphics, 110, 240, LocalizedText.pressToContinue, 2049);
            graphics.setClip(0, 0, 240, 320);
        }
        if (animTick >= 1000) {
            animTick = 0;
            blinkOn = true;
        }
        if ((getPressedKeys() & 0x20) != 0) {
            GameScreen.clearKeys();
            this.raceRunner.closed = true;
            showingResult = false;
            endRace();
            if (meetsPassCondition(elapsedTime, position)) {
                if (gameData.playerName.equals("")) {
                    setScreenState((byte) 33);
                } else {
                    setScreenState((byte) 15);
                }
                startAssetReload();
                // The next race uses the stage just advanced to.
                selectedTrack = gameData.championshipStage;
                GameStorage.save("DAKAR_DATA", gameData.serialize());
                return;
            }
            setScreenState((byte) 34);
        }
    }

    /**
     * Championship won: confirming clears the name, saves and returns to the main menu.
     */
    public final void paintChampionshipWon(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.screenTitles[2], 10, halfTopBgHeight, titleTextRenderer, false, null, false);
        String text = LocalizedText.championshipWon;
        textRenderer.drawTextInRect(graphics, 110, contentHeight >> 1, text, 1025, 10, contentY, 220, contentHeight, 0);
        graphics.setClip(0, 0, 240, 320);
        drawButtons(graphics, okImage, null, okImage1, null);
        if (confirmFlag) {
            gameData.playerName = "";
            GameStorage.save("DAKAR_DATA", gameData.serialize());
            setScreenState((byte) 5);
            confirmFlag = false;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            okFlag = true;
        }
    }

    /**
     * Car select: loads the icons and six car images on entry and frees them when leaving. One key
     * group cycles the color, another toggles the variant, and either spins the preview world for
     * 15 frames. The choice is pushed to the preview worlds every frame.
     */
    public final void paintCarSelect(Graphics graphics) {
        if (carIconImages == null) {
            carIconImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                carIconImages[i] = loadImage("/c" + i + ".png");
            }
            bigCarImages = new Image[2][];
            smallCarImages = new Image[2][];
            for (int i = 0; i < 2; i++) {
                bigCarImages[i] = new Image[3];
                smallCarImages[i] = new Image[3];
                for (int j = 0; j < 3; j++) {
                    // Image files are numbered variant * 3 + color, 0 to 5.
                    bigCarImages[i][j] = loadImage("/big" + (i * 3 + j) + ".png");
                    smallCarImages[i][j] = loadImage("/small" + (i * 3 + j) + ".png");
                }
            }
        }
        drawScreenHeader(graphics, LocalizedText.carSelectTitle, 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        graphics.setClip(0, 0, 240, 320);
        drawCarouselArrows(graphics, dArrowImage, 22, 160, 40, 10);
        drawMirroredPair(graphics, leftHelpArrowImage, 20, 250);
        drawCarRow(graphics, 250, 42, bigCarImages[carVariant], smallCarImages[carVariant], selectedCar);
        drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        // A championship saves the car and goes to the route map; the other modes start track
        // select at track 0.
        if (confirmFlag) {
            if (raceMode == 2) {
                gameData.savedCar = selectedCar;
                gameData.savedVariant = carVariant;
                GameStorage.save("DAKAR_DATA", gameData.serialize());
                setScreenState((byte) 15);
            } else {
                selectedTrack = 0;
                setScreenState((byte) 9);
            }
            bigCarImages = null;
            smallCarImages = null;
            carIconImages = null;
            confirmFlag = false;
        }
        if (backFlag) {
            setScreenState((byte) 5);
            backFlag = false;
            bigCarImages = null;
            smallCarImages = null;
            carIconImages = null;
        }
        if ((getKeyStates() & ~0) != 0) {
            if ((getKeyStates() & 0x410020) != 0) {
                okFlag = true;
            } else if ((getKeyStates() & 0xa00000) != 0) {
                cancelFlag = true;
            } else if ((getKeyStates() & 0xc050) != 0) {
                // Color cycles with wrap: from 0, stepping back gives (0 - 1 + 3) % 3 = 2.
                selectedCar += (getKeyStates() & 0x8040) != 0 ? 1 : -1;
                selectedCar += 3;
                selectedCar %= 3;
            } else if ((getKeyStates() & 0x3104) != 0) {
                // XOR with 1 flips the variant between 0 and 1.
                carVariant ^= 1;
            }
            if ((getKeyStates() & 0xf154) != 0) {
                raceRunners[trackTypeIndex(selectedTrack)].spinFrames = 15;
            }
            GameScreen.clearKeys();
        }
        applyCarSelection();
    }

    /**
     * Draws image with its right edge at x, centred on y, and a copy with transform 2 and anchor 6
     * at the same point.
     */
    public final void drawCarImage(Graphics graphics, int x, int y, Image image) {
        graphics.drawImage(image, x, y, 10);
        Animation.drawRegionAligned(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 6);
    }

    /**
     * Lays cars out around x 120 with the given spacing: 3 cars at spacing 42 sit at 78, 120 and
     * 162, the selected one using its big image.
     */
    public final void drawCarRow(Graphics graphics, int y, int spacing, Image[] bigImages, Image[] smallImages, int selected) {
        for (int i = 0; i < bigImages.length; i++) {
            if (i == selected) {
                drawCarImage(graphics, 120 + (i - 1) * spacing, y, bigImages[i]);
            } else {
                drawCarImage(graphics, 120 + (i - 1) * spacing, y, smallImages[i]);
            }
        }
    }

    /** Draws a filled triangle; direction 1 = up, 2 = down, 3 = left, 4 = right */
    public final void drawArrow(Graphics graphics, int size, int color, int direction, int x, int y) {
        // Draws size lines, each one pixel further from (x, y) and two pixels shorter: size 5
        // gives lengths 9, 7, 5, 3 and 1, so the point faces away from (x, y).
        graphics.setColor(color);
        switch (direction) {
        case 1:
            for (int i = 1; i <= size; i++) {
                graphics.drawLine(x - (size - i), y - i, x + (size - i), y - i);
            }
            return;
        case 2:
            for (int i = 1; i <= size; i++) {
                graphics.drawLine(x - (size - i), y + i, x + (size - i), y + i);
            }
            return;
        case 3:
            for (int i = 1; i <= size; i++) {
                graphics.drawLine(x - i, y - (size - i), x - i, y + (size - i));
            }
            return;
        case 4:
            for (int i = 1; i <= size; i++) {
                graphics.drawLine(x + i, y - (size - i), x + i, y + (size - i));
            }
            break;
        default:
            break;
        }
    }

    /**
     * After a quick race: race again, back to setup with a reload, or to the main menu with a
     * reload. Back does nothing here.
     */
    public final void paintQuickRaceMenu(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.screenTitles[0], 10, halfTopBgHeight, titleTextRenderer, false, null, false);
        drawMenu(graphics, LocalizedText.quickRaceEndMenu, menuX, topBgHeight + 6, tileImage, tileImage1, halfCircleImage, halfCircleImage1, 4, 2, selectedIndex, textRenderer, highlightTextRenderer, false, null, 0);
        drawButtons(graphics, okImage, null, okImage1, null);
        if (backFlag) {
            backFlag = false;
        }
        if (confirmFlag) {
            animTick--;
            if (animTick < 0) {
                animTick = 0;
                confirmFlag = false;
                switch (selectedIndex) {
                case 0:
                    raceMode = 0;
                    mainState = 2;
                    break;
                case 1:
                    setScreenState((byte) 13);
                    startAssetReload();
                    break;
                case 2:
                    setScreenState((byte) 5);
                    startAssetReload();
                    break;
                default:
                    break;
                }
            }
        } else {
            animTick++;
            if (animTick > 4) {
                animTick = 5;
            }
        }
        if (backFlag) {
            backFlag = false;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            if (animTick == 5) {
                okFlag = true;
                return;
            }
        } else {
            if ((getKeyStates() & 0x1004) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex - 1 + LocalizedText.quickRaceEndMenu.length) % LocalizedText.quickRaceEndMenu.length;
                menuScrollStep = 0;
                return;
            }
            if ((getKeyStates() & 0x2100) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex + 1) % LocalizedText.quickRaceEndMenu.length;
                menuScrollStep = 0;
            }
        }
    }

    /**
     * Quick race result: route, place, the track's best time (slot 0, already updated by this
     * race) and this run's time. Continue closes the world, opens the quick race menu and frees
     * the race.
     */
    public final void paintQuickRaceResult(Graphics graphics) {
        int top = topBgHeight + 12;
        textRenderer.drawText(graphics, 4, top, trackTitle(selectedTrack), 1026);
        graphics.setColor(3411742);
        graphics.fillRect(7, 120, 225, 3);
        textRenderer.drawText(graphics, 15, 118, LocalizedText.positionLabel, 4098);
        textRenderer.drawText(graphics, 225, 118, "" + position, 4100);
        textRenderer.drawText(graphics, 15, 125, LocalizedText.bestTimeLabel, 2050);
        textRenderer.drawText(graphics, 225, 125, formatTime(gameData.bestTimes[selectedTrack][0]), 2052);
        textRenderer.drawText(graphics, 15, 125 + lineSpacing + 2, LocalizedText.timeLabel, 2050);
        textRenderer.drawText(graphics, 225, 125 + lineSpacing + 2, formatTime(elapsedTime), 2052);
        animTick++;
        if (animTick % 15 == 0) {
            blinkOn = !blinkOn;
        }
        if (blinkOn) {
            graphics.setClip(10, 0, 220, 320);
            textRenderer.drawTextInClip(graphics, 110, 240, LocalizedText.pressToContinue, 2049);
            graphics.setClip(0, 0, 240, 320);
        }
        if (animTick >= 1000) {
            animTick = 0;
        }
        if ((getPressedKeys() & 0x20) != 0) {
            GameScreen.clearKeys();
            raceRunner.closed = true;
            showingResult = false;
            setScreenState((byte) 29);
            endRace();
        }
    }

    public final void paintAbout(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.screenTitles[4], 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        drawButtons(graphics, null, backImage, null, backImage1);
        String text = LocalizedText.gameTitle + '~' + LocalizedText.versionLabel + ": " + versionText + '~' + LocalizedText.creditsText + '~' + LocalizedText.copyrightText;
        if (localeCode.equals("ru")) {
            if (text != null) {
                short[] entry;
                if ((entry = TextRenderer.getEntry(textEntryIndex)) == null) {
                    TextRenderer.registerText(text, 10, contentY, 220, contentHeight, 110, 0, 2049, 2, 0, 5, lightTextFont, false);
                    entry = TextRenderer.getEntry(textEntryIndex);
                }
                entry[11] = 1;
                TextRenderer.drawEntry(graphics, textEntryIndex);
            }
            graphics.setClip(0, 0, 240, 320);
            // Scroll arrows by flag: 1 the upper arrow, 2 the lower, 3 both.
            if (TextRenderer.getScrollFlags(textEntryIndex) == 1) {
                drawArrow(graphics, 5, 16777215, 1, 120, contentY - 2);
            } else if (TextRenderer.getScrollFlags(textEntryIndex) == 3) {
                drawArrow(graphics, 5, 16777215, 2, 120, contentY + contentHeight + 2);
            }
            if (TextRenderer.getScrollFlags(textEntryIndex) == 2) {
                drawArrow(graphics, 5, 16777215, 2, 120, contentY + contentHeight + 2);
            } else if (TextRenderer.getScrollFlags(textEntryIndex) == 3) {
                drawArrow(graphics, 5, 16777215, 1, 120, contentY - 2);
            }
            if (backFlag) {
                setScreenState((byte) 5);
                backFlag = false;
            }
            if ((getKeyStates() & 0x1004) != 0) {
                GameScreen.clearKeys();
                TextRenderer.scrollPage(TextRenderer.getEntryCount() - 1, false);
            }
            if ((getKeyStates() & 0x2100) != 0) {
                GameScreen.clearKeys();
                TextRenderer.scrollPage(TextRenderer.getEntryCount() - 1, true);
            }
            if ((getKeyStates() & 0xa00000) != 0) {
                GameScreen.clearKeys();
                cancelFlag = true;
                return;
            }
        } else {
            if (text != null) {
                short[] entry;
                if ((entry = BitmapTextRenderer.getEntry(textEntryIndex)) == null) {
                    BitmapTextRenderer.registerText(text, 10, contentY, 220, contentHeight, 110, 0, 2049, 2, 0, 5, textRenderer, false);
                    entry = BitmapTextRenderer.getEntry(textEntryIndex);
                }
                entry[11] = 1;
                BitmapTextRenderer.drawEntry(graphics, textEntryIndex);
            }
            graphics.setClip(0, 0, 240, 320);
            if (BitmapTextRenderer.getScrollFlags(textEntryIndex) == 1) {
                drawArrow(graphics, 5, 16777215, 1, 120, contentY - 2);
            } else if (BitmapTextRenderer.getScrollFlags(textEntryIndex) == 3) {
                drawArrow(graphics, 5, 16777215, 2, 120, contentY + contentHeight + 2);
            }
            if (BitmapTextRenderer.getScrollFlags(textEntryIndex) == 2) {
                drawArrow(graphics, 5, 16777215, 2, 120, contentY + contentHeight + 2);
            } else if (BitmapTextRenderer.getScrollFlags(textEntryIndex) == 3) {
                drawArrow(graphics, 5, 16777215, 1, 120, contentY - 2);
            }
            if (backFlag) {
                setScreenState((byte) 5);
                backFlag = false;
            }
            if ((getKeyStates() & 0x1004) != 0) {
                GameScreen.clearKeys();
                BitmapTextRenderer.scrollPage(BitmapTextRenderer.getEntryCount() - 1, false);
            }
            if ((getKeyStates() & 0x2100) != 0) {
                GameScreen.clearKeys();
                BitmapTextRenderer.scrollPage(BitmapTextRenderer.getEntryCount() - 1, true);
            }
            if ((getKeyStates() & 0xa00000) != 0) {
                GameScreen.clearKeys();
                cancelFlag = true;
            }
        }
    }

    /**
     * Vibration on or off: selecting the first item turns vibration on and vibrates for 50 as a
     * preview. Confirming keeps the choice and saves vibrationFlag (0 on, 1 off); back restores
     * the saved setting.
     */
    public final void paintVibrationOption(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.screenTitles[3], 10, halfTopBgHeight, titleTextRenderer, false, null, false);
        drawMenu(graphics, LocalizedText.onOffOptions, menuX, topBgHeight + 6, tileImage, tileImage1, halfCircleImage, halfCircleImage1, 4, 2, selectedIndex, textRenderer, highlightTextRenderer, true, LocalizedText.vibrationLabel, 10);
        drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        if (confirmFlag) {
            animTick--;
            if (animTick < 0) {
                animTick = 0;
                confirmFlag = false;
                switch (selectedIndex) {
                case 0:
                    GameScreen.vibrationEnabled = true;
                    setScreenState((byte) 6);
                    break;
                case 1:
                    GameScreen.vibrationEnabled = false;
                    setScreenState((byte) 6);
                    break;
                default:
                    break;
                }
                // Saved after either choice, so the setting survives a restart.
                gameData.vibrationFlag = GameScreen.vibrationEnabled ? 0 : 1;
                GameStorage.save("DAKAR_DATA", gameData.serialize());
            }
        } else {
            animTick++;
            if (animTick > 4) {
                animTick = 5;
            }
        }
        if (backFlag) {
            setScreenState((byte) 6);
            backFlag = false;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            if (animTick == 5) {
                okFlag = true;
                return;
            }
        } else {
            if ((getKeyStates() & 0xa00000) != 0) {
                GameScreen.clearKeys();
                GameScreen.vibrationEnabled = gameData.vibrationFlag == 0;
                cancelFlag = true;
                return;
            }
            if ((getKeyStates() & 0x1004) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex - 1 + LocalizedText.onOffOptions.length) % LocalizedText.onOffOptions.length;
                if (selectedIndex == 0) {
                    GameScreen.vibrationEnabled = true;
                    GameScreen.vibrate(50);
                }
                menuScrollStep = 0;
                return;
            }
            if ((getKeyStates() & 0x2100) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex + 1) % LocalizedText.onOffOptions.length;
                if (selectedIndex == 0) {
                    GameScreen.vibrationEnabled = true;
                    GameScreen.vibrate(50);
                }
                menuScrollStep = 0;
            }
        }
    }

    /**
     * Language menu in options: confirming opens screen 37 to load the language, while back
     * returns to options at once, without the button animation.
     */
    public final void paintLanguageMenu(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.languageTitle, 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        drawMenu(graphics, LocalizedText.languageNames, menuX, topBgHeight + 6, tileImage, tileImage1, halfCircleImage, halfCircleImage1, 4, 2, selectedIndex, textRenderer, highlightTextRenderer, false, null, 0);
        drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        if (confirmFlag) {
            animTick--;
            if (animTick < 0) {
                animTick = 0;
                chosenLanguageIndex = selectedIndex;
                setScreenState((byte) 37);
                confirmFlag = false;
            }
        } else {
            animTick++;
            if (animTick > 4) {
                animTick = 5;
            }
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            if (animTick == 5) {
                okFlag = true;
                return;
            }
        } else {
            if ((getKeyStates() & 0xa00000) != 0) {
                GameScreen.clearKeys();
                setScreenState((byte) 6);
                return;
            }
            if ((getKeyStates() & 0x1004) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex - 1 + LocalizedText.languageNames.length) % LocalizedText.languageNames.length;
                menuScrollStep = 0;
                return;
            }
            if ((getKeyStates() & 0x2100) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex + 1) % LocalizedText.languageNames.length;
                menuScrollStep = 0;
            }
        }
    }

    /**
     * Championship name entry: keys are read before drawing, confirm counts only for a non-blank
     * name, and the OK button is hidden while the name is empty or all spaces. Confirming saves
     * and opens car select; back clears the name, saves and returns to the main menu.
     */
    public final void paintNameEntry(Graphics graphics) {
        if ((getKeyStates() & 0x410000) != 0) {
            GameScreen.clearKeys();
            if (!isNameBlank()) {
                okFlag = true;
            }
        }
        if ((getKeyStates() & 0xa00000) != 0) {
            GameScreen.clearKeys();
            cancelFlag = true;
        }
        drawScreenHeader(graphics, LocalizedText.screenTitles[2], 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        textRenderer.drawText(graphics, 120, 80, LocalizedText.enterNameTitle, 2049);
        drawNameInput(graphics, 40, 120, 160, 20);
        String hint = LocalizedText.nameHint1 + '~' + LocalizedText.nameHint2;
        graphics.setClip(10, 0, 220, 320);
        textRenderer.drawTextInClip(graphics, 110, 220, hint, 2049);
        graphics.setClip(0, 0, 240, 320);
        if (!gameData.playerName.equals("") && !gameData.playerName.trim().equals("")) {
            drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        } else {
            drawButtons(graphics, null, backImage, null, backImage1);
        }
        if (confirmFlag) {
            GameStorage.save("DAKAR_DATA", gameData.serialize());
            setScreenState((byte) 8);
        }
        if (backFlag) {
            gameData.playerName = "";
            GameStorage.save("DAKAR_DATA", gameData.serialize());
            setScreenState((byte) 5);
            backFlag = false;
        }
    }

    /**
     * True for a null, empty or all-space name, found by counting spaces and comparing with the
     * length.
     */
    public final boolean isNameBlank() {
        if (gameData.playerName != null && !gameData.playerName.equals("")) {
            int spaces = 0;
            for (int i = 0; i < gameData.playerName.length(); i++) {
                if (gameData.playerName.charAt(i) == spaceChar) {
                    spaces++;
                }
            }
            if (spaces == gameData.playerName.length()) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Championship menu: the current stage's map and route. The first item shows the player name;
     * the second asks to start a new championship, or asks for a name when none is set.
     */
    public final void paintChampionshipMenu(Graphics graphics) {
        if (trackMapImages[selectedTrack] == null) {
            trackMapImages[selectedTrack] = loadImage("/track_map_" + selectedTrack + ".png");
            if (trackImageHeight == 0 || trackImageWidth == 0) {
                trackImageHeight = trackMapImages[selectedTrack].getHeight();
                trackImageWidth = trackMapImages[selectedTrack].getWidth();
            }
        }
        drawScreenHeader(graphics, LocalizedText.screenTitles[2], 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        drawMenu(graphics, LocalizedText.championshipMenu, menuX, topBgHeight + 6, tileImage, tileImage1, halfCircleImage, halfCircleImage1, 4, 2, selectedIndex, textRenderer, highlightTextRenderer, false, null, 0);
        graphics.drawImage(trackMapImages[selectedTrack], 238, 218, 40);
        textRenderer.drawText(graphics, 4, 226 + lineSpacing, trackTitle(selectedTrack), 1026);
        drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        if (confirmFlag) {
            animTick--;
            if (animTick < 0) {
                animTick = 0;
                confirmFlag = false;
                switch (selectedIndex) {
                case 0:
                    setScreenState((byte) 14);
                    break;
                case 1:
                    if (gameData.playerName.equals("")) {
                        setScreenState((byte) 24);
                        break;
                    }
                    setScreenState((byte) 10);
                    break;
                default:
                    break;
                }
                mapImage = null;
            }
        } else {
            animTick++;
            if (animTick > 4) {
                animTick = 5;
            }
        }
        if (backFlag) {
            setScreenState((byte) 5);
            backFlag = false;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            if (animTick == 5) {
                okFlag = true;
                return;
            }
        } else {
            if ((getKeyStates() & 0xa00000) != 0) {
                cancelFlag = true;
                GameScreen.clearKeys();
                return;
            }
            if ((getKeyStates() & 0x1004) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex - 1 + LocalizedText.championshipMenu.length) % LocalizedText.championshipMenu.length;
                menuScrollStep = 0;
                return;
            }
            if ((getKeyStates() & 0x2100) != 0) {
                GameScreen.clearKeys();
                selectedIndex = (selectedIndex + 1) % LocalizedText.championshipMenu.length;
                menuScrollStep = 0;
            }
        }
    }

    /**
     * Championship route map: marks every stage up to the current one, the current one blinking,
     * then draws the map image over them and the stage's details. Confirming starts the stage with
     * the saved car; back returns to the main menu; both free the map images.
     */
    public final void paintChampionshipMap(Graphics graphics) {
        if (trackMapImages[selectedTrack] == null) {
            trackMapImages[selectedTrack] = loadImage("/track_map_" + selectedTrack + ".png");
            if (trackImageHeight == 0 || trackImageWidth == 0) {
                trackImageHeight = trackMapImages[selectedTrack].getHeight();
                trackImageWidth = trackMapImages[selectedTrack].getWidth();
            }
        }
        drawScreenHeader(graphics, LocalizedText.screenTitles[2], 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        int top = topBgHeight + 2;
        if (mapImage == null) {
            mapImage = loadImage("/map.png");
        }
        graphics.setColor(3411742);
        // A field the size of the map goes behind the markers, and the markers are drawn before
        // the map image, so they show only through its transparent parts.
        graphics.fillRect(0, top, mapImage.getWidth(), mapImage.getHeight());
        mapBlinkTick++;
        // Completed stages are marked; the current one blinks
        for (int stage = 0; stage <= gameData.championshipStage; stage++) {
            if (stage == gameData.championshipStage) {
                if (mapBlinkTick % 15 == 0) {
                    blinkOn = !blinkOn;
                }
                if (blinkOn) {
                    drawStageMarker(graphics, stage, 0, top);
                }
            } else {
                drawStageMarker(graphics, stage, 0, top);
            }
        }
        if (mapBlinkTick >= 1000) {
            mapBlinkTick = 0;
        }
        graphics.drawImage(mapImage, 0, top, 20);
        graphics.drawImage(trackMapImages[selectedTrack], 238, 214, 40);
        String info = trackTitle(selectedTrack) + '~' + formatDistance(selectedTrack) + LocalizedText.distanceUnit + '~' + LocalizedText.terrainNames[trackTypeIndex(selectedTrack)];
        textRenderer.drawTextInClip(graphics, 4, 216, info, 2050);
        drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        if (confirmFlag) {
            startCountdown = 0;
            mainState = 2;
            selectedTrack = gameData.championshipStage;
            selectedCar = gameData.savedCar;
            carVariant = gameData.savedVariant;
            confirmFlag = false;
            mapImage = null;
            trackMapImages[selectedTrack] = null;
        }
        if (backFlag) {
            setScreenState((byte) 5);
            backFlag = false;
            mapImage = null;
            trackMapImages[selectedTrack] = null;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            okFlag = true;
            return;
        }
        if ((getKeyStates() & 0xa00000) != 0) {
            GameScreen.clearKeys();
            cancelFlag = true;
        }
    }

    /**
     * Starting a new championship resets name, car, stage, time and rank, saves, and goes to name
     * entry; back returns to the championship menu.
     */
    public final void paintNewChampionshipConfirm(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.screenTitles[2], 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        textRenderer.drawTextInRect(graphics, 110, contentHeight >> 1, LocalizedText.newChampionshipWarning, 1025, 10, contentY, 220, contentHeight, 0);
        graphics.setClip(0, 0, 240, 320);
        drawButtons(graphics, okImage, exitImage, okImage1, exitImage1);
        if (confirmFlag) {
            gameData.playerName = "";
            gameData.savedCar = 0;
            gameData.savedVariant = 0;
            gameData.championshipStage = 0;
            gameData.championshipTime = 0;
            gameData.championshipRank = 169;
            GameStorage.save("DAKAR_DATA", gameData.serialize());
            setScreenState((byte) 24);
            selectedTrack = gameData.championshipStage;
            confirmFlag = false;
        }
        if (backFlag) {
            setScreenState((byte) 25);
            backFlag = false;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            GameScreen.clearKeys();
            okFlag = true;
        }
        if ((getKeyStates() & 0xa00000) != 0) {
            GameScreen.clearKeys();
            cancelFlag = true;
        }
    }

    /**
     * Shows the saved player name above a line, drawn with the native font for "ru". Confirming
     * goes to the route map, back to the championship menu.
     */
    public final void paintPlayerName(Graphics graphics) {
        drawScreenHeader(graphics, LocalizedText.screenTitles[2], 10, halfTopBgHeight, titleTextRenderer, false, null, true);
        titleTextRenderer.drawTextInClip(graphics, 120, 120, LocalizedText.playerNameTitle, 1025);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(3411742);
        graphics.fillRect(30, 240, 180, 3);
        if (localeCode.equals("ru")) {
            graphics.setFont(smallFont);
            graphics.drawString(gameData.playerName, 120, 237, 33);
        } else {
            titleTextRenderer.drawTextSpaced(graphics, 120, 237, gameData.playerName, 4097, 1);
        }
        drawButtons(graphics, okImage, backImage, okImage1, backImage1);
        if (confirmFlag) {
            setScreenState((byte) 15);
            confirmFlag = false;
        }
        if (backFlag) {
            setScreenState((byte) 25);
            backFlag = false;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            okFlag = true;
        }
        if ((getKeyStates() & 0xa00000) != 0) {
            cancelFlag = true;
        }
    }

    /**
     * Black screen with the spinner in the centre.
     */
    public final void paintWaiting(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        waitingSpinner.draw(graphics, 120, 160);
    }

    /**
     * Dispatches the menu screen by screenState; the values match those passed to setScreenState
     * across this class.
     */
    public final void paintCurrentScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        switch (screenState) {
        case 0:
            paintLanguageSelect(graphics);
            return;
        case 1:
            paintSoundPrompt(graphics);
            return;
        case 2:
            paintSplash(graphics);
            return;
        case 3:
            paintPublisherLogo(graphics);
            return;
        case 4:
            paintDeveloperLogo(graphics);
            return;
        case 5:
            paintMainMenu(graphics);
            return;
        case 6:
            paintOptionsMenu(graphics);
            return;
        case 7:
            // The more-games screen draws on a white background.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            paintMoreGames(graphics);
            return;
        case 8:
            paintCarSelect(graphics);
            return;
        case 9:
            paintTrackSelect(graphics);
            return;
        case 10:
            paintNewChampionshipConfirm(graphics);
            return;
        case 11:
            paintPauseMenu(graphics);
            return;
        case 12:
            paintBestTimes(graphics);
            return;
        case 13:
            paintQuickRaceSetup(graphics);
            return;
        case 14:
            paintPlayerName(graphics);
            return;
        case 15:
            paintChampionshipMap(graphics);
            return;
        case 17:
            paintQuickRaceHelp(graphics);
            return;
        case 18:
            paintHelp(graphics);
            return;
        case 19:
            paintAbout(graphics);
            return;
        case 20:
            paintSoundOption(graphics);
            return;
        case 21:
            paintVibrationOption(graphics);
            return;
        case 22:
            paintLanguageMenu(graphics);
            return;
        case 23:
            paintChampionshipIntro(graphics);
            return;
        case 24:
            paintNameEntry(graphics);
            return;
        case 25:
            paintChampionshipMenu(graphics);
            return;
        case 26:
            paintTimeTrialHelp(graphics);
            return;
        case 27:
            paintConfirmDialog(graphics);
            return;
        case 28:
            paintQuickRaceResult(graphics);
            return;
        case 29:
            paintQuickRaceMenu(graphics);
            return;
        case 30:
            paintTimeTrialMenu(graphics);
            return;
        case 31:
            paintTimeTrialResult(graphics);
            return;
        case 32:
            paintChampionshipResult(graphics);
            return;
        case 33:
            paintChampionshipWon(graphics);
            break;
        case 34:
            paintRaceOverMenu(graphics);
            return;
        case 35:
            paintResetConfirm(graphics);
            return;
        case 36:
            paintOrientationWarning(graphics);
            return;
        // Language load: the first frame starts the loader, frames while it runs show a spinner,
        // and afterwards the screen returns to the sound prompt when it came from the first-run
        // list or to options when it came from the language menu.
        case 37:
            if (languageLoader != null) {
                if (languageLoader.isAlive()) {
                    paintWaiting(graphics);
                    return;
                }
                try {
                    Thread.yield();
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
                if (prevScreenState == 0) {
                    setScreenState((byte) 1);
                } else if (prevScreenState == 22) {
                    setScreenState((byte) 6);
                }
                languageLoader = null;
                return;
            }
            paintWaiting(graphics);
            startLanguageLoader();
            return;
        default:
            break;
        }
    }

    /**
     * Applies the chosen language on its own thread: sets the code, loads the texts, rebuilds the
     * pause options list and fonts, stores the code in gameData and saves.
     */
    public final void startLanguageLoader() {
        languageLoader = new Thread(new Runnable() {
            private final DakarGameCanvas canvas;

            {
                canvas = DakarGameCanvas.this;
            }

            public final void run() {
                canvas.localeCode = LocalizedText.languageCodes[canvas.chosenLanguageIndex];
                // XOR is true when exactly one of the new and current codes is "ru": en to ru or
                // ru to de rebuild the fonts, en to de does not.
                canvas.localeChanged = canvas.localeCode.equals("ru") ^ canvas.currentLocale.equals("ru");
                canvas.currentLocale = canvas.localeCode;
                new LocalizedText(canvas.localeCode);
                canvas.pauseOptionsItems = new String[] { LocalizedText.soundLabel, LocalizedText.vibrationLabel };
                canvas.applyFont();
                canvas.gameData.languageCode = canvas.localeCode;
                GameStorage.save("DAKAR_DATA", canvas.gameData.serialize());
            }
        });
        languageLoader.start();
    }

    /**
     * Landscape warning drawn in 320 by 240 coordinates, with a built-in English text when the
     * earlier screen was the first-run language list or the localized text is missing or empty.
     * Back in portrait, a running race goes to the pause menu and anything else returns to the
     * saved screen.
     */
    public final void paintOrientationWarning(Graphics graphics) {
        String message = null;
        if (prevScreenState != 0) {
            message = LocalizedText.orientationWarning;
        }
        if (message == null || message.equals("")) {
            message = "This game does not support this view mode, please switch to default view mode to have the best game experience.";
        }
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(255);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setClip(0, 0, 320, 240);
        drawCenteredText(graphics, message, 280);
        if (portraitFlag) {
            // prevMainState is the state before the warning opened; a started race goes to the
            // pause menu, its world already frozen by render.
            if (prevMainState == 2 && startCountdown >= 200) {
                setScreenState((byte) 11);
            } else {
                restorePreviousScreen();
            }
            portraitFlag = false;
        }
    }

    /**
     * Centres wrapped lines on a 320-wide, 240-high view: three 20-pixel lines start at (240 - 60)
     * >> 1 = 90, each centred on x 160.
     */
    public final void drawCenteredText(Graphics graphics, String text, int maxWidth) {
        Vector lines = wrapText(text, maxWidth);
        int top = 240 - lines.size() * mainFont.getHeight() >> 1;
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                graphics.setColor(0);
                graphics.drawString((String) lines.elementAt(i), 160, top + mainFont.getHeight() * i, 17);
            }
        }
    }

    /**
     * Index of the last stage in the unbroken run of unlocked stages from 0; -1 when stage 0 is
     * locked.
     */
    public final int lastUnlockedStage() {
        int last = -1;
        for (int i = 0; i < gameData.stageUnlocked.length && gameData.stageUnlocked[i] == 1; i++) {
            last = i;
        }
        return last;
    }

    /**
     * Highest track the time trial may pick: one past the last unlocked stage, at least 2 and at
     * most championshipTrackNum - 1. With 6 tracks and stages 0 to 3 unlocked it is 4; with only
     * stage 0 unlocked it is 2.
     */
    public final int maxSelectableTrack() {
        int max;
        if ((max = lastUnlockedStage() + 1) < 2) {
            max = 2;
        } else if (max >= gameData.championshipTrackNum) {
            max = gameData.championshipTrackNum - 1;
        }
        return max;
    }

    /**
     * Draws a new variant, car color and track, each redrawn until it differs from the current
     * one.
     */
    public final void randomizeRace() {
        int variant;
        while ((variant = MathUtil.randomInt(1)) == carVariant) {
        }
        carVariant = variant;
        int car;
        while ((car = MathUtil.randomInt(2)) == selectedCar) {
        }
        selectedCar = car;
        int track;
        while ((track = MathUtil.randomInt(maxSelectableTrack())) == selectedTrack) {
        }
        selectedTrack = track;
    }

    /**
     * Moves to a menu screen: saves the previous main state, screen and selection, forces
     * mainState 1, and resets selection, animation, text entries, layout, the pending letter, keys
     * and the confirm and back flags.
     */
    public final void setScreenState(byte state) {
        prevMainState = mainState;
        prevScreenState = this.screenState;
        savedSelectedIndex = selectedIndex;
        mainState = 1;
        selectedIndex = 0;
        this.screenState = state;
        animTick = 0;
        textEntryIndex = 0;
        BitmapTextRenderer.resetEntries();
        layoutDirty = true;
        letterPending = false;
        GameScreen.clearKeys();
        switch (state) {
        // Entering car select spins the preview world for the selected track's terrain.
        case 8:
            raceRunners[trackTypeIndex(selectedTrack)].spinFrames = 15;
            break;
        default:
            break;
        }
        confirmFlag = false;
        backFlag = false;
    }

    /**
     * Undoes the last setScreenState: main state, screen and selection come back and the menu is
     * measured again; counters and flags are left as they are.
     */
    public final void restorePreviousScreen() {
        mainState = prevMainState;
        screenState = prevScreenState;
        selectedIndex = savedSelectedIndex;
        layoutDirty = true;
    }

    public final Image loadImage(String path) {
        return GameStorage.loadImage(path);
    }

    /**
     * On leaving the screen: records the main state and whether music was playing, stops music,
     * and sends a running race to the pause menu. Later calls do nothing while hidden.
     */
    public final void hideNotify() {
        if (!GameScreen.hidden) {
            if (mainState != 96) {
                savedMainState = mainState;
                if (MidiPlayer.playing) {
                    super.musicWasPlaying = true;
                    MidiPlayer.stopTrack(0);
                    MidiPlayer.release();
                } else {
                    super.musicWasPlaying = false;
                }
            }
            if (mainState == 2 && startCountdown >= 200) {
                GameScreen.clearKeys();
                // A race in phase 2 keeps its result handling and is not sent to the pause menu.
                if (raceRunner != null && raceRunner.phase != 2) {
                    setScreenState((byte) 11);
                    raceRunner.paused = true;
                }
            }
            GameScreen.hidden = true;
        }
    }

    /**
     * On return: schedules a player release and, when music had been playing and the pause menu is
     * not showing, restarts the track and switches to the resume prompt.
     */
    public final void showNotify() {
        if (GameScreen.hidden) {
            needsRefresh = true;
            if (super.musicWasPlaying && screenState != 11) {
                mainState = 96;
            }
            if (super.musicWasPlaying && screenState != 11) {
                MidiPlayer.play(MidiPlayer.currentTrack, true);
            }
            GameScreen.hidden = false;
        }
        GameScreen.clearKeys();
    }

    /**
     * Formats milliseconds as mm'ss"cc: 83456 gives 01'23"45. Zero prints as dashes, or as zeros
     * on the championship menu.
     */
    public final String formatTime(int millis) {
        if (millis == 0) {
            if (screenState == 25) {
                return "00'00\"00";
            }
            return "--'--\"--";
        }
        return twoDigits(millis / 1000 / 60) + "'" + twoDigits(millis / 1000 % 60) + "\"" + twoDigits(millis / 10 % 100);
    }

    /**
     * Two digits with a leading zero below 10, using the absolute value; 100 or more keeps all its
     * digits.
     */
    private String twoDigits(int value) {
        if (value < 0) {
            value = -value;
        }
        if (value < 10) {
            return "0" + value;
        }
        return "" + value;
    }

    /**
     * Reads the multi-tap keys, draws the underline and the name, with a '|' cursor while it is
     * shorter than 8, and the letter choices while a letter is pending. With none pending, the
     * next tap starts at the first letter.
     */
    public final void drawNameInput(Graphics graphics, int x, int y, int width, int offset) {
        handleNameKeys();
        graphics.setFont(smallFont);
        graphics.setColor(3411742);
        graphics.fillRect(x, y + offset, width, 2);
        graphics.setColor(16777215);
        if (gameData.playerName.length() < 8) {
            textRenderer.drawTextSpaced(graphics, 120, y + offset, gameData.playerName + '|', 4097, 1);
        } else {
            textRenderer.drawTextSpaced(graphics, 120, y + offset, gameData.playerName, 4097, 1);
        }
        if (letterPending) {
            drawLetterChoices(graphics, letterGroup, x, y + offset + 2, letterIndex);
            return;
        }
        letterIndex = -1;
    }

    /** Multi-tap text entry: each number key cycles through its letters */
    public final void handleNameKeys() {
        // Multi-tap: masks 1 to 512 select letterTable rows 0 to 9. The same mask again steps
        // through the row; a new one starts at its first letter. Three taps with mask 4 give A, B,
        // then C, committed 450 ms after the last tap.
        int keys;
        if ((keys = getPressedKeys()) != 0) {
            // A changed mask with any of the ten low bits resets the position, so the next step
            // lands on index 0.
            if (lastKeyMask != keys && (keys & 0x3ff) != 0) {
                letterIndex = -1;
            }
            lastKeyMask = keys;
        }
        GameScreen.clearKeys();
        // Letters and spaces are taken only while the name is shorter than 8 characters; deleting
        // works at any length.
        if (gameData.playerName.length() < 8) {
            if ((keys & 1) != 0) {
                letterPending = true;
                letterGroup = 0;
                letterIndex = (letterIndex + 1) % letterTable[letterGroup].length;
                letterTimeMs = System.currentTimeMillis();
            }
            if ((keys & 2) != 0) {
                letterPending = true;
                letterGroup = 1;
                letterIndex = (letterIndex + 1) % letterTable[letterGroup].length;
                letterTimeMs = System.currentTimeMillis();
            }
            if ((keys & 4) != 0) {
                letterPending = true;
                letterGroup = 2;
                letterIndex = (letterIndex + 1) % letterTable[letterGroup].length;
                letterTimeMs = System.currentTimeMillis();
            }
            if ((keys & 8) != 0) {
                letterPending = true;
                letterGroup = 3;
                letterIndex = (letterIndex + 1) % letterTable[letterGroup].length;
                letterTimeMs = System.currentTimeMillis();
            }
            if ((keys & 0x10) != 0) {
                letterPending = true;
                letterGroup = 4;
                letterIndex = (letterIndex + 1) % letterTable[letterGroup].length;
                letterTimeMs = System.currentTimeMillis();
            }
            if ((keys & 0x20) != 0) {
                letterPending = true;
                letterGroup = 5;
                letterIndex = (letterIndex + 1) % letterTable[letterGroup].length;
                letterTimeMs = System.currentTimeMillis();
            }
            if ((keys & 0x40) != 0) {
                letterPending = true;
                letterGroup = 6;
                letterIndex = (letterIndex + 1) % letterTable[letterGroup].length;
                letterTimeMs = System.currentTimeMillis();
            }
            if ((keys & 0x80) != 0) {
                letterPending = true;
                letterGroup = 7;
                letterIndex = (letterIndex + 1) % letterTable[letterGroup].length;
                letterTimeMs = System.currentTimeMillis();
            }
            if ((keys & 0x100) != 0) {
                letterPending = true;
                letterGroup = 8;
                letterIndex = (letterIndex + 1) % letterTable[letterGroup].length;
                letterTimeMs = System.currentTimeMillis();
            }
            if ((keys & 0x200) != 0) {
                letterPending = true;
                letterGroup = 9;
                letterIndex = (letterIndex + 1) % letterTable[letterGroup].length;
                letterTimeMs = System.currentTimeMillis();
            }
            // Mask 2048 adds a space at once and drops any pending letter.
            if ((keys & 0x800) != 0) {
                letterPending = false;
                gameData.playerName = gameData.playerName + ' ';
            }
        }
        // Mask 1024 or mask 0x1000000 deletes the last character and drops any pending letter.
        if ((keys & 0x400) != 0 || (keys & 0x1000000) != 0) {
            letterPending = false;
            if (gameData.playerName.length() != 0) {
                gameData.playerName = gameData.playerName.substring(0, gameData.playerName.length() - 1);
            }
        }
        GameScreen.clearKeys();
    }

    /**
     * Draws the row's letters left to right with 5 pixels between them, the selected one red. Once
     * 450 ms have passed since the last tap, the selected letter is appended and the choice
     * closes.
     */
    public final void drawLetterChoices(Graphics graphics, int group, int x, int y, int selected) {
        int cursorX = x;
        graphics.setFont(smallFont);
        for (int i = 0; i < letterTable[group].length; i++) {
            if (i == selected) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawChar(letterTable[group][i], cursorX, y, 20);
            cursorX = cursorX + smallFont.charWidth(letterTable[group][i]) + 5;
        }
        letterNowMs = System.currentTimeMillis();
        // Commit the letter once the key has not been pressed again for a while
        if (letterNowMs - letterTimeMs >= 450L) {
            gameData.playerName = gameData.playerName + letterTable[group][selected];
            letterPending = false;
        }
    }

    /**
     * Disposes the race world, passes the race's resource paths to ResourceCache.releaseUnused,
     * stops music and collects garbage. startCountdown is reset to 0 in every case, so render
     * builds a new race the next time mainState is 2.
     */
    private void endRace() {
        if (raceRunner != null) {
            raceRunner.dispose();
            ResourceCache.releaseUnused(raceAssetPaths(selectedCar, selectedTrack, opponentColor));
            raceRunner = null;
            raceSession = null;
            MidiPlayer.release();
            System.gc();
        }
        startCountdown = 0;
    }

    /**
     * Runs on the worker: reads the track and car counts, the menu sky box and the file names from
     * menuConfig.cfg, then builds one preview session and world per track. Sets assetsReady when
     * done.
     */
    public final void loadAssets() {
        ConfigFile menuConfig;
        trackCount = (menuConfig = new ConfigFile("/menuConfig.cfg")).getInt("trackNum");
        carCount = menuConfig.getInt("carNum");
        skyBoxName = menuConfig.getString("menuSkyBox");
        SkyBox.load(skyBoxName);
        carConfigPaths = new String[carCount];
        trackNames = new String[trackCount];
        for (int i = 0; i < carCount; i++) {
            if (carConfigPaths[i] == null) {
                // Config path per car from its carName entry, so a carName0 of car_red gives
                // "/car_red.cfg".
                carConfigPaths[i] = "/" + menuConfig.getString("carName" + i) + ".cfg";
            }
        }
        for (int i = 0; i < trackCount; i++) {
            if (trackNames[i] == null) {
                trackNames[i] = menuConfig.getString("trackName" + i);
            }
        }
        raceRunners = new RaceWorld[trackCount];
        raceSessions = new RaceSession[trackCount];
        createRaceSessions();
        for (int i = 0; i < trackCount; i++) {
            if (raceRunners[i] == null) {
                raceRunners[i] = new RaceWorld(raceSessions[i]);
                loadStep = 0;
                // Calls setProgress with 0, 5, ..., 100, twenty-one times per world.
                while (loadStep <= 100) {
                    raceRunners[i].setProgress(loadStep);
                    loadProgress += 5;
                    loadStep += 5;
                }
            }
        }
        assetsReady = true;
        loadProgress = 0;
    }

    /**
     * Resources a race keeps: the player's skin, the opponent skin and the terrain track resource
     * (first letter of the track id plus 1); endRace and releaseMenuAssets pass them to
     * releaseUnused.
     */
    public final String[] raceAssetPaths(int car, int track, int skin) {
        return new String[] { carSkinPaths[car], carSkinPaths[skin], "/" + gameData.trackIds[track].charAt(0) + "1" };
    }

    /**
     * Stops the menu worker (interrupt, then wait for it to end), passes null to SkyBox.load and
     * releases resources other than the race's own. loadFinished is cleared so menus show the
     * static background until a reload finishes.
     */
    public final void releaseMenuAssets() {
        try {
            if (worker != null) {
                worker.interrupt();
                worker.join();
                worker = null;
            }
        } catch (InterruptedException ignored) {
        }
        SkyBox.load(null);
        ResourceCache.releaseUnused(raceAssetPaths(selectedCar, selectedTrack, opponentColor));
        loadFinished = false;
    }

    /**
     * Opens the .level and .cfg files named by trackNames and builds a preview session per track
     * with all car configs and a fixed parameter array.
     */
    public final void createRaceSessions() {
        ConfigFile[] levelFiles = new ConfigFile[trackCount];
        ConfigFile[] trackConfigs = new ConfigFile[trackCount];
        int[] defaults = { 1000000, 0, 1000000, 10, 10 };
        for (int i = 0; i < trackCount; i++) {
            if (levelFiles[i] == null) {
                levelFiles[i] = new ConfigFile(GameStorage.openResource("/" + trackNames[i] + ".level"));
            }
        }
        for (int i = 0; i < trackCount; i++) {
            if (trackConfigs[i] == null) {
                trackConfigs[i] = new ConfigFile(GameStorage.openResource("/" + trackNames[i] + ".cfg"));
            }
        }
        for (int i = 0; i < trackCount; i++) {
            if (raceSessions[i] == null) {
                raceSessions[i] = new RaceSession(levelFiles[i], trackConfigs[i], carConfigPaths, defaults);
                raceSessions[i].previewMode = true;
            }
        }
    }

    /**
     * Builds the race for selectedTrack and raceMode. Every opponent uses the opponentColor config
     * of the player's variant; quick race takes opponent counts and skills from the quick-rally
     * tables, time trial has none, and the championship uses its own tables.
     */
    private void prepareRace() {
        showExtraRow = false;
        endRace();
        ConfigFile level = new ConfigFile(GameStorage.openResource("/" + gameData.trackIds[selectedTrack] + ".level"));
        ConfigFile trackConfig = new ConfigFile(GameStorage.openResource("/" + gameData.trackIds[selectedTrack] + ".cfg"));
        SkyBox.release();
        System.gc();
        String[] carPaths = null;
        int[] levels = null;
        int opponents = 0;
        switch (raceMode) {
        case 0:
        case 1:
            // Time trial shares the quick race path with no opponents, so params has 2 entries and
            // carPaths holds only the player.
            opponents = gameData.quickRallyCarNums[selectedTrack];
            if (raceMode == 1) {
                opponents = 0;
            }
            carPaths = new String[opponents + 1];
            for (int i = 0; i < opponents; i++) {
                carPaths[i + 1] = "/" + carConfigNames[carVariant][opponentColor] + ".cfg";
            }
            levels = new int[opponents + 1];
            for (int i = 0; i < opponents; i++) {
                levels[i + 1] = gameData.quickRallyCarSkills[selectedTrack][i];
            }
            break;
        case 2:
            carPaths = new String[(opponents = gameData.championshipCarNums[selectedTrack]) + 1];
            for (int i = 0; i < opponents; i++) {
                carPaths[i + 1] = "/" + carConfigNames[carVariant][opponentColor] + ".cfg";
            }
            levels = new int[opponents + 1];
            for (int i = 0; i < opponents; i++) {
                levels[i + 1] = gameData.championshipCarSkills[selectedTrack][i];
            }
            break;
        default:
            break;
        }
        // Parameter layout: [0] is trackCycleNums for the track, [1] stays 0, then a triple per
        // opponent of slot number, skill and a random value. Two opponents give 8 entries: cycles,
        // 0, 1, skill1, r, 2, skill2, r.
        int[] params;
        (params = new int[2 + opponents * 3])[0] = gameData.trackCycleNums[selectedTrack];
        for (int i = 0; i < opponents; i++) {
            params[2 + 3 * i] = i + 1;
            params[2 + 3 * i + 1] = levels[i + 1];
            params[2 + 3 * i + 2] = MathUtil.randomInt(5);
        }
        // One opponent picked at random has its skill entry raised by one.
        if (opponents > 0) {
            params[2 + 3 * MathUtil.randomInt(opponents - 1) + 1]++;
        }
        // Slot 0 of the path list is the player's own car.
        carPaths[0] = "/" + carConfigNames[carVariant][selectedCar] + ".cfg";
        levels[0] = gameData.carSkills[selectedCar];
        raceSession = new RaceSession(level, trackConfig, carPaths, params);
        raceSession.mode = raceMode;
        raceSession.trackIndex = selectedTrack;
        raceSession.carIndex = selectedCar;
        raceRunner = new RaceWorld(raceSession);
        System.gc();
    }

    /**
     * Loading screen: a dark fill, the line image sliding in from the left with startCountdown,
     * and the spinner centred above it. Anchored top-right at x = startCountdown * 240 / 110, the
     * line's right edge reaches 240 when the countdown is 110.
     */
    private void paintLoading(Graphics graphics) {
        if (lineImage == null) {
            lineImage = loadImage("/line.png");
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1118481);
        graphics.fillRect(0, 0, 240, 320);
        bottomLineY = 213;
        graphics.drawImage(lineImage, startCountdown * 240 / 110, bottomLineY, 24);
        if (loadingSpinner == null) {
            loadingSpinner = new Animation("loading");
            loadingSpinner.setSequence(0);
        }
        loadingSpinner.draw(graphics, 120, bottomLineY / 2);
    }

    /**
     * Frees the loading line and spinner once the race starts; paintLoading creates them again
     * when needed.
     */
    public final void releaseLoadingScreen() {
        if (lineImage != null) {
            lineImage = null;
        }
        if (loadingSpinner != null) {
            loadingSpinner = null;
        }
    }

    /**
     * Sets platformLevel from the profile property and, for MIDP-1.0, a probe for a
     * platform-specific class that moves it to 2 when found; then reads the more-games settings
     * and publishes whether they are enabled.
     */
    public final void detectProfile() {
        String profile;
        if ((profile = getAppProperty("MicroEdition-Profile")) != null && profile.equals("MIDP-1.0")) {
            platformLevel = 0;
        }
        if (platformLevel == 0) {
            try {
                Class.forName("com.sprintpcs.util.System");
                platformLevel = 2;
            } catch (Exception ignored) {
            }
        }
        readMoreGamesConfig();
        moreGamesPage = 0;
        GameScreen.moreGamesEnabled = mgEnabled;
    }

    /**
     * Reads MG_Impl: static, or wapstatic on level 0, gives mode 1; wap on a nonzero level gives
     * 2; wapstatic on a nonzero level gives 3. Anything else, including off and wap on level 0,
     * leaves more games disabled. Then reads the product list and each product's buy and catalog
     * URIs.
     */
    private void readMoreGamesConfig() {
        String impl;
        if ((impl = getAppProperty("MG_Impl")) != null && !impl.equals("off")) {
            if (!impl.toLowerCase().equals("static") && (!impl.toLowerCase().equals("wapstatic") || platformLevel != 0)) {
                if (impl.toLowerCase().equals("wap") && platformLevel != 0) {
                    mgMode = 2;
                } else {
                    if (!impl.toLowerCase().equals("wapstatic")) {
                        return;
                    }
                    mgMode = 3;
                }
            } else {
                mgMode = 1;
            }
            productIds = splitList(getAppProperty("MG_PRODUCTS"));
            if (productIds != null) {
                // Keep only known products, without duplicates
                String[] known = { "FIFA10", "NFSSH", "TETRIS" };
                // Two passes: mark unknown ids and repeats of earlier ids, then copy the rest in
                // order. The copy writes at filtered.length - kept while kept counts down, which
                // fills indices 0, 1, 2 in order.
                boolean[] skip = new boolean[productIds.length];
                int kept = 0;
                for (int i = 0; i < productIds.length; i++) {
                    boolean drop = false;
                    int k;
                    for (k = 0; k < known.length && !productIds[i].equals(known[k]); k++) {
                    }
                    if (k == known.length) {
                        drop = true;
                    }
                    if (!drop) {
                        for (int j = 0; j < i; j++) {
                            if (productIds[i].equals(productIds[j])) {
                                drop = true;
                                break;
                            }
                        }
                    }
                    if (drop) {
                        skip[i] = true;
                    } else {
                        kept++;
                    }
                }
                String[] filtered = new String[kept];
                for (int i = 0; i < productIds.length; i++) {
                    if (!skip[i]) {
                        filtered[filtered.length - kept] = productIds[i];
                        kept--;
                    }
                }
                productIds = filtered;
            }
            // An empty filtered list disables more games.
            if (productIds != null && productIds.length > 0) {
                productCount = productIds.length;
                mgEnabled = true;
                productImages = new Image[productIds.length];
                buyUris = new String[productIds.length];
                catUris = new String[productIds.length];
                productEnabled = new boolean[productIds.length];
                for (int i = 0; i < productIds.length; i++) {
                    buyUris[i] = getAppProperty("MG_BUYURI_" + productIds[i]);
                    catUris[i] = getAppProperty("MG_CATURI_" + productIds[i]);
                    // impl is compared exactly with "wap", so other spellings keep such products
                    // enabled.
                    if (buyUris[i] == null && catUris[i] == null && impl.equals("wap")) {
                        productEnabled[i] = false;
                    } else {
                        productEnabled[i] = true;
                    }
                }
                return;
            }
            mgEnabled = false;
            return;
        }
    }

    /**
     * Splits on commas and keeps empty parts: "A,,B," gives A, an empty string, B and another
     * empty string. Null or empty input gives null.
     */
    private String[] splitList(String list) {
        if (list != null && !list.equals("")) {
            Vector parts = new Vector();
            do {
                if (list.indexOf(44) != -1) {
                    parts.addElement(list.substring(0, list.indexOf(44)));
                    list = list.substring(list.indexOf(44) + 1);
                } else {
                    parts.addElement(list);
                    list = null;
                }
            } while (list != null);
            String[] result = new String[parts.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (String) parts.elementAt(i);
            }
            return result;
        }
        return null;
    }

    /**
     * Text for the current product: kind 0 is its name, 1 its catalog label, 2 its description;
     * unknown ids give "More".
     */
    private String productLabel(byte kind) {
        if (productIds[productIndex].equals("FIFA10")) {
            if (kind == 0) {
                return LocalizedText.productNames[0];
            }
            if (kind == 1) {
                return LocalizedText.catalogLabel;
            }
            if (kind == 2) {
                return LocalizedText.fifaText;
            }
        }
        if (productIds[productIndex].equals("NFSSH")) {
            if (kind == 0) {
                return LocalizedText.productNames[1];
            }
            if (kind == 1) {
                return LocalizedText.catalogLabel;
            }
            if (kind == 2) {
                return LocalizedText.nfsText;
            }
        }
        if (productIds[productIndex].equals("TETRIS")) {
            if (kind == 0) {
                return LocalizedText.productNames[2];
            }
            if (kind == 1) {
                return LocalizedText.tetrisCatalogLabel;
            }
            if (kind == 2) {
                return LocalizedText.tetrisText;
            }
        }
        return "More";
    }

    /**
     * Switches the more-games page and highlights its first button.
     */
    public final void setMoreGamesPage(byte mode) {
        this.moreGamesPage = mode;
        buttonIndex = 0;
    }

    /**
     * More-games keys, one action per frame: the selection keys move between buttons (wrapping on
     * the product page, toggling yes and no on the confirm page), the confirm keys follow the
     * highlighted button, the product keys change product with wrap, and back leaves the page or
     * the screen.
     */
    private void handleMoreGamesKeys() {
        if ((getKeyStates() & 0x1004) != 0) {
            if (moreGamesPage == 0) {
                buttonIndex = (byte) (buttonIndex > 0 ? buttonIndex - 1 : buttonCount - 1);
            } else if (moreGamesPage == 2) {
                if (buttonIndex == 0) {
                    buttonIndex = 1;
                } else {
                    buttonIndex = 0;
                }
            }
            GameScreen.clearKeys();
            return;
        }
        if ((getKeyStates() & 0x2100) != 0) {
            if (moreGamesPage == 0) {
                buttonIndex = (byte) (buttonIndex > buttonCount - 2 ? 0 : buttonIndex + 1);
            } else if (moreGamesPage == 2) {
                if (buttonIndex == 0) {
                    buttonIndex = 1;
                } else {
                    buttonIndex = 0;
                }
            }
            GameScreen.clearKeys();
            return;
        }
        if ((getKeyStates() & 0x410020) != 0) {
            // Static mode shows the unavailable message. Otherwise the last button opens the
            // catalog URI and the first the buy URI through the confirm page, and wapstatic
            // without a usable URI falls back to the message.
            if (moreGamesPage == 0) {
                if (mgMode != 2 && mgMode != 3) {
                    setMoreGamesPage((byte) 1);
                } else if (buttonIndex == buttonCount - 1 && catUris[productIndex] != null && !catUris[productIndex].equals("")) {
                    pendingUrl = catUris[productIndex];
                    setMoreGamesPage((byte) 2);
                } else if (buttonIndex == 0 && buyUris[productIndex] != null && !buyUris[productIndex].equals("")) {
                    pendingUrl = buyUris[productIndex];
                    setMoreGamesPage((byte) 2);
                } else if (mgMode == 3) {
                    setMoreGamesPage((byte) 1);
                }
            } else if (moreGamesPage == 2) {
                if (buttonIndex == 0) {
                    // Yes opens the URL, which also ends the application.
                    openUrl(pendingUrl);
                } else {
                    setMoreGamesPage((byte) 0);
                }
            }
            GameScreen.clearKeys();
            return;
        }
        if ((getKeyStates() & 0x4010) != 0) {
            scrollUpFlag = true;
            if (moreGamesPage == 0) {
                productIndex = (byte) (productIndex > 0 ? productIndex - 1 : productIds.length - 1);
            }
            GameScreen.clearKeys();
            return;
        }
        if ((getKeyStates() & 0x8040) != 0) {
            scrollDownFlag = true;
            if (moreGamesPage == 0) {
                productIndex = (byte) (productIndex > productIds.length - 2 ? 0 : productIndex + 1);
            }
            GameScreen.clearKeys();
            return;
        }
        // Back from the product page frees the product images, returns to the main menu and
        // restarts its music.
        if ((getKeyStates() & 0xa00000) != 0) {
            if (moreGamesPage == 0) {
                for (int i = 0; i < productImages.length; i++) {
                    productImages[i] = null;
                }
                setScreenState((byte) 5);
                MidiPlayer.play(0, true);
            } else if (moreGamesPage == 2 || moreGamesPage == 1) {
                setMoreGamesPage((byte) 0);
            }
            GameScreen.clearKeys();
        }
    }

    /**
     * Draws the more-games screen each frame: a header sized to the wrapped title, the current
     * page, then the soft-key labels. buttonCount is recounted while drawing, and the key handler
     * called at the end reads it. An exception during drawing is swallowed, so keys are still
     * handled.
     */
    public final void paintMoreGames(Graphics graphics) {
        buttonCount = 0;
        try {
            // layoutText sets the shared TextRenderer.lineCount, which is read right after each
            // call.
            darkTextFont.layoutText(LocalizedText.moreGamesTitle, 240);
            int lines = TextRenderer.lineCount;
            int headerHeight = this.lineHeight * lines + 4;
            graphics.setColor(19855);
            graphics.fillRect(0, 0, 240, headerHeight);
            lightTextFont.drawTextInClip(graphics, 120, 2 + menuY, LocalizedText.moreGamesTitle, 2049);
            int top = headerHeight + 12;
            switch (moreGamesPage) {
            case 0: {
                darkTextFont.layoutText(productLabel((byte) 0), 240);
                int labelLines = TextRenderer.lineCount;
                int labelHeight = labelLines * this.lineHeight;
                for (int i = 0; i < productIds.length; i++) {
                    try {
                        if (productImages[i] == null) {
                            productImages[i] = loadImage("/" + productIds[i].toLowerCase() + ".png");
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Product images missing from earlier frames are loaded here; a failed load is
                // ignored and leaves its slot null.
                graphics.drawImage(productImages[productIndex], 120, top, 17);
                int y = top + productImages[productIndex].getHeight() + 6;
                if (scrollUpFlag && productCount > 1) {
                    drawLeftArrow(graphics, scrollUpFlag, 4, 4, y - productImages[productIndex].getHeight() / 2);
                } else if (productCount > 1) {
                    drawLeftArrow(graphics, scrollUpFlag, 0, 4, y - productImages[productIndex].getHeight() / 2);
                }
                if (scrollDownFlag && productCount > 1) {
                    drawRightArrow(graphics, scrollDownFlag, 4, 234, y - productImages[productIndex].getHeight() / 2);
                } else if (productCount > 1) {
                    drawRightArrow(graphics, scrollDownFlag, 0, 234, y - productImages[productIndex].getHeight() / 2);
                }
                if (productIds[productIndex].equals("LOG")) {
                    darkTextFont.drawTextInClip(graphics, 120, 200 + menuY, LocalizedText.moreGamesLogText, 1025);
                } else {
                    darkTextFont.drawTextInClip(graphics, 120, y, productLabel((byte) 0), 2049);
                }
                int afterLabel = y + labelHeight + 6;
                darkTextFont.layoutText(LocalizedText.buyLabel, 240);
                int buyLines = TextRenderer.lineCount;
                rowHeightMg = this.lineHeight * buyLines + 4;
                // Centres the two button rows between the label and the bottom line: the free
                // height, 320 - lineHeight - afterLabel minus two rows and a 2-pixel gap, is
                // halved.
                int buttonY = afterLabel + (320 - this.lineHeight - afterLabel - (rowHeightMg * 2 + 2)) / 2;
                if (mgMode != 1 && buyUris[productIndex] != null && !buyUris[productIndex].equals("")) {
                    buttonCount++;
                    graphics.setColor(19855);
                    if (buttonIndex == 0) {
                        drawButtonRow(graphics, buttonY, LocalizedText.buyLabel, true);
                    } else {
                        drawButtonRow(graphics, buttonY, LocalizedText.buyLabel, false);
                    }
                } else {
                    // No buy button: move up one row so the catalog button takes the first
                    // position.
                    buttonY -= rowHeightMg;
                }
                // Wap mode without a catalog URI shows only the buy button.
                if (mgMode == 2 && (catUris[productIndex] == null || catUris[productIndex].equals(""))) {
                    break;
                }
                graphics.setColor(19855);
                if (buttonIndex == buttonCount++) {
                    drawButtonRow(graphics, buttonY + rowHeightMg + 2, productLabel((byte) 1), true);
                    break;
                }
                drawButtonRow(graphics, buttonY + rowHeightMg + 2, productLabel((byte) 1), false);
                break;
            }
            case 1: {
                graphics.setClip(10, 0, 220, 320);
                darkTextFont.drawTextInClip(graphics, 110, 200 + menuY, LocalizedText.moreGamesUnavailable, 4097);
                graphics.setClip(0, 0, 240, 320);
                break;
            }
            case 2: {
                darkTextFont.drawTextInClip(graphics, 120, 160 + menuY, LocalizedText.openBrowserPrompt, 4097);
                if (buttonIndex == 0) {
                    drawButtonRow(graphics, 162, LocalizedText.yesLabel, true);
                } else {
                    drawButtonRow(graphics, 162, LocalizedText.yesLabel, false);
                }
                if (buttonIndex == 1) {
                    drawButtonRow(graphics, 164 + rowHeightMg, LocalizedText.noLabel, true);
                    break;
                }
                drawButtonRow(graphics, 164 + rowHeightMg, LocalizedText.noLabel, false);
                break;
            }
            default:
                break;
            }
            graphics.setColor(0);
            // The select label shows on product and confirm pages only for enabled products; the
            // back label is always drawn.
            if (moreGamesPage != 1 && productEnabled[productIndex]) {
                darkTextFont.drawText(graphics, 2, 320, LocalizedText.selectLabel, 4098);
            }
            darkTextFont.drawText(graphics, 238, 320, LocalizedText.backLabel, 4100);
        } catch (Exception ignored) {
        }
        handleMoreGamesKeys();
    }

    /**
     * Draws one full-width button sized to its wrapped text and stores that height in rowHeightMg.
     * The selected form is filled and gets light lines on its top and left edges; the other is
     * only an outline.
     */
    private void drawButtonRow(Graphics graphics, int y, String text, boolean selected) {
        darkTextFont.layoutText(text, 240);
        int lines = TextRenderer.lineCount;
        int height = this.lineHeight * lines + 4;
        rowHeightMg = height;
        if (selected) {
            graphics.setColor(19855);
            graphics.fillRect(1, y, 238, height);
            graphics.setColor(0);
            graphics.drawRect(1, y, 237, height - 1);
            graphics.setColor(7314887);
            graphics.drawLine(1, y + 1, 237, y + 1);
            graphics.drawLine(1, y + 1, 1, y + height - 3);
            lightTextFont.drawTextInClip(graphics, 120, y + rowHeightMg / 2 + 1 + menuY, text, 1025);
            return;
        }
        graphics.setColor(0);
        graphics.drawRect(1, y, 237, height - 1);
        darkTextFont.drawTextInClip(graphics, 120, y + rowHeightMg / 2 + 1 + menuY, text, 1025);
    }

    /**
     * Square sizes are ignored; exactly 320 by 240 flags landscape and any other size flags
     * portrait, for render and the warning screen to act on.
     */
    public final void sizeChanged(int width, int height) {
        if (width == height) {
            return;
        }
        if (width == 320 && height == 240) {
            landscapeFlag = true;
            portraitFlag = false;
            return;
        }
        landscapeFlag = false;
        portraitFlag = true;
    }

    /**
     * Left-pointing triangle five columns wide, with a white inner triangle three columns wide.
     */
    private void drawLeftArrow(Graphics graphics, boolean pressed, int offset, int x, int y) {
        for (int i = 0; i <= 4; i++) {
            graphics.setColor(19855);
            graphics.drawLine(x + i, y - i, x + i, y + i);
        }
        for (int i = 0; i <= 2; i++) {
            graphics.setColor(16777215);
            graphics.drawLine(x + i + 1, y - i, x + i + 1, y + i);
        }
    }

    /**
     * Right-pointing triangle, the mirror of drawLeftArrow.
     */
    private void drawRightArrow(Graphics graphics, boolean pressed, int offset, int x, int y) {
        for (int i = 0; i <= 4; i++) {
            graphics.setColor(19855);
            graphics.drawLine(x - i, y - i, x - i, y + i);
        }
        for (int i = 0; i <= 2; i++) {
            graphics.setColor(16777215);
            graphics.drawLine(x - i - 1, y - i, x - i - 1, y + i);
        }
    }

    /**
     * Hands the URL to the platform, printing any failure, and in every case frees the race, stops
     * the worker and ends the MIDlet.
     */
    public final void openUrl(String url) {
        try {
            GameScreen.midlet.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endRace();
            if (worker != null) {
                worker.interrupt();
                worker = null;
            }
            GameScreen.midlet.notifyDestroyed();
        }
    }

    /**
     * Reads a descriptor or manifest property through the shared MIDlet.
     */
    public final String getAppProperty(String key) {
        return GameScreen.midlet.getAppProperty(key);
    }

    /** Splits text into lines no wider than maxWidth; "~!" forces a line break */
    private Vector wrapText(String text, int maxWidth) {
        // Greedy word wrap with mainFont. "~!" is appended as an end marker and forces a break
        // wherever it appears; words keep their trailing space. "AB CD" becomes "AB CD~!": "AB "
        // fits, "CD~!" holds the marker, so "CD" is added and "AB CD" is emitted, and the empty
        // rest ends the loop without another line.
        String line = "";
        int lineWidth = 0;
        if (!text.endsWith("~!")) {
            text = text + "~!";
        }
        Vector lines = new Vector();
        if (text != null && !text.equals("")) {
            while (text != null) {
                boolean flush = false;
                // Last piece with no space and no marker: a blank rest ends the loop, otherwise it
                // becomes the line when the line is empty.
                if (text.indexOf(32) == -1 && text.indexOf("~!") == -1) {
                    flush = true;
                    if (text.trim().equals("")) {
                        text = null;
                    } else if (line.equals("")) {
                        line = text;
                        text = null;
                    }
                } else {
                    String word;
                    if (text.indexOf(32) != -1) {
                        word = text.substring(0, text.indexOf(32) + 1);
                    } else {
                        word = text;
                    }
                    if (word.indexOf("~!") != -1) {
                        String rest = text.substring(0, text.indexOf("~!"));
                        // Text before the marker joins the line when it fits or the line is empty;
                        // the line is flushed either way, and text not taken is tried again on a
                        // new line.
                        if ((lineWidth += mainFont.stringWidth(rest)) < maxWidth || line.equals("")) {
                            line = line + rest;
                            text = text.substring(text.indexOf("~!") + 2);
                        }
                        flush = true;
                    } else if ((lineWidth += mainFont.stringWidth(word)) >= maxWidth && !line.equals("")) {
                        if (text.trim().equals("")) {
                            flush = true;
                            text = null;
                        } else {
                            flush = true;
                        }
                    } else {
                        line = line + word;
                        text = text.substring(text.indexOf(32) + 1);
                    }
                }
                // An empty line is emitted only while text remains.
                if (flush && (!line.equals("") || text != null)) {
                    lines.addElement(line);
                    line = "";
                    lineWidth = 0;
                }
            }
            return lines;
        }
        return lines;
    }
}
