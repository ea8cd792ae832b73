/*
 * Runs a block-sliding puzzle game on one MIDP canvas, where paint() draws whichever screen
 * GameState.screenState names and the pointer and key handlers change that state or set pressed
 * flags that act as highlights. A level's board is sliced from a text resource and its blocks are
 * copied from GameState tables into grid and blockSpecs. A slide only sets a flag; run() animates
 * it and commits the new cell, then checkMatches drops unsupported blocks one row at a time,
 * clears blocks that touch one of their own type, and checkLevelEnd scores or fails the level.
 * Stars, scores and unlocked levels go through ScoreStore, and uploads go through HttpRequest to
 * URLs read from a store settings resource. Much of the layout is computed inside the draw methods
 * and kept in fields that the hit tests read, so a screen must have been painted before its
 * touches are tested.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main game canvas for a MIDP 2.0 device with a fixed 240x320 screen. Painting, input, the block
 * puzzle rules and the menus all live here. GameState.screenState picks the screen: 1 logo, 2 loading, 3
 * main menu, 4 level select, 5 play, 6 level result, 7 help, 8 leaderboard, 9 star objectives, 10
 * about, 12 final congratulations, 13 pause, 14 credits, 15 tutorial. State 11 paints nothing.
 * run() repaints every 50 ms and advances the block animations between frames.
 */
public final class BlockPuzzleCanvas extends Canvas implements Runnable, CommandListener, Callback {

    /**
     * Used for Display lookups when switching to forms and alerts, and for platformRequest
     * whenever a button opens a URL.
     */
    private MIDlet midlet;
    /**
     * Ten by six layer of 24-pixel cells placed at y 96. It shows the board cells from grid as
     * they were before createBlocks wrote block types in, so movable blocks are drawn as separate
     * sprites on top.
     */
    private TiledLayer tileLayer;
    private LayerManager layerManager;
    private Image tileset;
    private Image cursorImage, likeButtonImage;
    /**
     * One BlockState per entry of blockSpecs, at the same index. unloadLevel nulls every entry, so
     * a level must be loaded again before the play screen paints.
     */
    private BlockState[] blocks;
    /**
     * Remaining moves; each accepted slide subtracts one. At 0 the next attempt to select or move
     * sets it to -1, which checkLevelEnd reads as out of moves.
     */
    private int movesLeft;
    /**
     * Per block {column, row, type}, with column and row counted from 1. A cleared block becomes
     * {0, 0, 0}, and the loops below skip entries whose column and row are both 0.
     */
    private int[][] blockSpecs;
    /**
     * Board cells indexed [row][column] from 0. A 0 cell is free to slide or fall into; the cursor
     * searches stop only on values above 1, which is where createBlocks writes block types.
     */
    private int[][] grid;
    /**
     * Top-left corners of the nine main-menu buttons and the four pause items as last drawn; the
     * hit tests read these, so touch areas follow the slide-in animations.
     */
    private int[][] menuSlots, pauseSlots;
    private boolean[] pauseSelected;
    /**
     * Press position, kept until the next press. pointerReleased stores only the release x, so
     * handleBlockPointer compares releaseX with the press x to read a swipe.
     */
    private int pointerX, pointerY, releaseX;
    /**
     * animTicks is shared: on the logo screen it counts frames, during play it is the pixel offset
     * of the sliding or falling block. frameCount times the level-end panel, and scrollOffset
     * shifts the level carousel between 0 and 240.
     */
    private int fallingIndex, animTicks, frameCount, scrollOffset;
    private int gridCols, gridRows;
    /**
     * Play clock advanced by paint while the board shows; checkLevelEnd folds it into
     * elapsedTotalSeconds for the star rating.
     */
    private int elapsedHours, elapsedMinutes, elapsedSeconds, elapsedTotalSeconds;
    private long lastTickMillis;
    /**
     * Index into blocks and blockSpecs of the block the player is acting on.
     */
    private int selectedBlock;
    /**
     * Zero-based, 0 to 29; the player sees currentLevel + 1.
     */
    int currentLevel;
    /**
     * Animation state stepped by run() for slides and falls and by paint for the carousel scroll;
     * while any slide or fall runs, board input is ignored.
     */
    private boolean movingLeft, movingRight, falling, scrollingBack, scrollingForward;
    boolean levelSolved;
    /**
     * Set while the logo shows so run() counts animTicks up to 50 frames.
     */
    private boolean introRunning;
    /**
     * True while the success or failure panel plays over the board; board input is blocked until
     * drawGame clears it.
     */
    private boolean levelEnded;
    private boolean[] menuHighlight;
    /**
     * Sizes taken from the menu sprite sheet in the constructor; nearly every button rectangle and
     * hit test is built from buttonWidth and buttonHeight.
     */
    private int menuRowHeight, buttonHeight, buttonWidth;
    /**
     * Left edge of the level carousel; hitTestLevelNav places its side buttons from this value.
     */
    private int startX, cursorOffsetX;
    private SpriteSheet logoAnim;
    private AnimatedSprite logoSprite;
    private SpriteSheet splashAnim;
    private SpriteSheet levelScreenAnim;
    private SpriteSheet helpAnim;
    private SpriteSheet gameBgAnim;
    private BitmapFont fontStrip;
    private BitmapFont fontWhite;
    private SpriteSheet winLoseAnim;
    private SpriteSheet yellowTilesAnim;
    private SpriteSheet tilesAnim;
    private SpriteSheet menuAnim;
    private SpriteSheet menuObjectsAnim;
    private SpriteSheet colorBlastAnim;
    private SpriteSheet objectiveAnim;
    private SpriteSheet congratsAnim;
    private SpriteSheet aboutAnim;
    private SpriteSheet tileAnim;
    private SpriteSheet bannerAnim;
    /**
     * Highlight animation of the selected block; spawnBlockAnim replaces it on each selection.
     */
    private AnimatedSprite blockAnim;
    /**
     * Burst animation for cleared blocks. One instance is drawn at every matched position, so all
     * bursts run in step and finish together. The tutorial also uses it.
     */
    private AnimatedSprite matchAnim;
    private AnimatedSprite hintAnim;
    /**
     * One animation per result-screen star, revealed in turn by drawLevelResult.
     */
    private AnimatedSprite[] starAnims;
    private AnimatedSprite starAnim;
    private AnimatedSprite congratsStarAnim;

    private ScoreStore recordStorage;
    /**
     * Key-mode cursor cell, counted from 1 like blockSpecs. A block is selected only under the
     * cursor and the cursor follows its slides, so moveBlock reads the block's neighbours from the
     * cursor.
     */
    private int cursorCol, cursorRow;
    /**
     * touchMode is fixed in the constructor and picks pointer or key controls for the whole run.
     */
    private boolean blockSelected, touchMode;
    /**
     * Entry k becomes true once each of the first 3(k + 1) levels has three stars; see
     * countStarCollections.
     */
    private boolean[] starsCollected;

    private HttpRequest httpRequest;
    private String statusMessage, storeText;

    /**
     * Set to this canvas before a mid-game ad is shown.
     */
    Displayable returnDisplay;

    /**
     * Random id made when a name is first entered; ScoreStore keeps it and submitScore appends it
     * to the uid.
     */
    private static long submittedUserId;
    private Form nameForm, feedbackForm;
    private TextField nameField, feedbackNameField, feedbackTextField, emailField;
    private Command okCommand;
    private String playerName;
    /**
     * Tells commandAction which form's OK arrived: false for the name form, true for the feedback
     * form.
     */
    private boolean feedbackMode;
    /**
     * levelText holds the whole level resource; levelRows is the slice for one level, from just
     * after its label to the next '#'.
     */
    private String levelText, levelRows;
    /**
     * Scratch positions shared by the resource parsers; each parse overwrites them.
     */
    private int parseStart, parseEnd;
    private int[][] gridValues;
    private int menuChoice;
    /**
     * pointerHeld is true from press to release in touch mode, so handleBlockPointer selects on
     * press and moves only on release. showingHelp keeps the key-mode help panel up and stops the
     * clock.
     */
    private boolean pointerHeld, showingHelp;

    /**
     * Rank shown on the first of eight leaderboard rows, counted from 1.
     */
    private int leaderboardPage = 1;
    /**
     * First of the five objective rows shown; kept within 0 to 5, so rows 0 to 9 of starsCollected
     * can all be reached.
     */
    private int starPage = 0;
    /**
     * FIRE presses since the last reset; the second press on a selected block deselects it.
     */
    private int clickCount = 0;
    /**
     * Key-mode positions in the main menu (1 to 9), the pause menu (1 to 4) and the result screen
     * (1 to 8 after a win, 1 to 6 after a loss).
     */
    private int menuCursor = 1;
    private int pauseCursor = 1;
    private int overlayCursor = 1;
    /**
     * Indexes of blocks whose bursts are playing; 100 marks an empty slot, and resetInputFlags
     * refills every slot with 100. Eight slots cap how many blocks one pass records.
     */
    private int[] matchIndices = new int[]{100, 100, 100, 100, 100, 100, 100, 100};
    /**
     * animating is true while bursts play; allCleared is set after each clearing pass and makes
     * drawMatchAnims run checkMatches again.
     */
    private boolean animating, allCleared;
    /**
     * Result values set by checkLevelEnd: levelScore is a fixed 1000, bonusScore the time bonus,
     * totalScore their sum, overallScore the sum of all stored level scores and starRating 1 to 3.
     */
    private int totalScore, bonusScore, levelScore, overallScore, starRating;
    /**
     * True while the main-menu buttons slide in; menu presses are not hit-tested during the slide.
     */
    private boolean menuSliding;
    /**
     * Loading-screen frame counter, shown doubled as a percentage.
     */
    private int loadingTicks = 0;
    private boolean loadingActive;
    private int introOffset = 0;
    private int menuGap, menuGapY, menuColX, menuRowY;
    /**
     * Sprite frames of the nine menu buttons in menu order; the first four slide into a column,
     * the other five form the bottom row.
     */
    private int[] menuIcons = {0, 1, 2, 3, 13, 12, 15, 11, 14};
    /**
     * Which of the first four menu buttons is sliding, and the x of the top button being drawn.
     */
    private int menuSlotIndex = 0, menuX;
    /**
     * y at which the sliding button stops: 90 for the first and 40 lower for each next one.
     */
    private int menuSlideTarget = 90;
    /**
     * Current y of the four sliding buttons, starting above the screen.
     */
    private int[] menuY = {-30, -30, -30, -30};
    private boolean backHighlighted;
    /**
     * Back button position on the help, about, congratulations and credits screens, set when paint
     * draws them.
     */
    private int backX, backY;
    private int starSum = 0;
    /**
     * Drop animation on the congratulations screen: the offset grows from 0 to 250 from a start y
     * of -50.
     */
    private int tileDropOffset, tileDropStartY;
    private boolean tileDropping;
    /**
     * Like button position on the congratulations screen, set by paint and read by
     * pointerReleased.
     */
    private int likeX, likeY;
    /**
     * Back, left and right button positions shared by the leaderboard and objectives screens, set
     * by their draw methods.
     */
    private int centerBtnX, centerBtnY, leftBtnX, leftBtnY, rightBtnX, rightBtnY;
    private boolean leftHighlighted, rightHighlighted;
    private String[] tableHeaders = {"RANK", "NAME", "SCORE", "COUNTRY"};
    /**
     * Top-left corner of each level cell as last drawn, carousel shift included; hitTestLevelCell
     * scans these.
     */
    private int[][] levelPositions = new int[30][2];
    private boolean[] levelHighlight = new boolean[30];
    private boolean pressedNext, pressedPrev, pressedBack;
    /**
     * carouselMode 1 shows levels 1 to 15 and 2 shows levels 16 to 30; selectedLevel is the
     * key-mode highlighted level, 0 to 29.
     */
    private int carouselMode = 1, selectedLevel = 0;
    private int carouselX, carouselY, levelCellX, levelCellY, levelTextX, levelTextY, levelCellH, levelCellW;
    /**
     * Set when a level completes a star objective group; drawGame then shows the banner while
     * bonusOffset slides it down 10 pixels per frame to 70.
     */
    private boolean showingBonus;
    private int bonusOffset = 0;
    private boolean pressedPause;
    /**
     * Top-left of the OK button that drawPanel places on its panel; pointerReleased tests OK
     * presses for the help, tutorial and result panels against these.
     */
    private int dialogX, dialogY;
    private boolean pressedFacebook = false;
    private boolean pressedRestart = false;
    private boolean pressedMoreGames = false;
    private boolean pressedSubmit = false;
    private boolean pressedFeedback = false;
    /**
     * Layout scratch values recomputed by each draw method; slideY is the base y of the result
     * panel.
     */
    private int centerX, centerY, slideY;
    private int titleX, titleY, titleW, titleH, padX, padY;
    private int submitBtnX, submitBtnY, feedbackBtnX, feedbackBtnY, scoreX, scoreY, resultBtnX, resultBtnY;
    /**
     * scoreReveal slides the result panel in; scoreCounting then reveals the stars one at a time.
     */
    private boolean scoreReveal, scoreCounting;
    /**
     * slideOffset adds to slideY while the panel slides in; slideTicks counts five frames of pause
     * after the slide before stars and buttons appear.
     */
    private int slideOffset = 0, slideTicks = 0;
    private boolean sliding;
    private int banner1X, banner1Y, banner2X, banner2Y;
    private boolean pressedBanner1, pressedBanner2;
    /**
     * Star currently animating on the result screen.
     */
    private int starIndex = 0;
    /**
     * x of each star that has finished its animation; -50 keeps unreached stars off screen.
     */
    private int[] starX;
    /**
     * True while the pause items slide in; pause input is ignored until drawDialog clears it.
     */
    private boolean dialogOpen;
    /**
     * Frames of the four pause items, in action order: resume, restart, level select, main menu.
     */
    private int[] dialogIcons = new int[]{7, 8, 6, 4};
    /**
     * Current y of each pause item, starting above the screen; resetPauseMenu restores these.
     */
    private int[] dialogYs = new int[]{-50, -50, -50, -50};
    private int pauseItemX;
    private int dialogTargetY = 90;
    private int dialogSpacing;
    private int dialogIndex = 0;

    /**
     * Tutorial animation state: introTicks times the phases, the offsets move the demo block, and
     * introMode 0 runs the rightward demo while 1 runs the leftward one.
     */
    private int introTicks, introOffsetX, introOffsetY, introMode;
    /**
     * introActive lets introTicks switch phases; tutorialDone skips the tutorial once it has been
     * seen in this run.
     */
    private boolean introActive = true, tutorialDone;
    /**
     * Tutorial page shown, 1 to 9.
     */
    private int introPhase;

    /**
     * Loads every sprite sheet, font and image the screens use, builds the board layer and reads
     * the level and store resources. Only the help and about sheets are left empty here; they are
     * loaded when their screens open and cleared when they close.
     */
    public BlockPuzzleCanvas(MIDlet midlet) {
        setFullScreenMode(true); //increase canvas height and width

        // touchMode ends true only for a device with pointer events and no repeat events; any
        // device reporting key repeat uses key controls even if it also has a touch screen.
        DeviceCapabilities deviceCaps = new DeviceCapabilities(this);
        boolean hasPointer = deviceCaps.hasPointerEvents();
        boolean hasRepeat = deviceCaps.hasRepeatEvents();
        if (hasPointer) {
            touchMode = true;
        }
        if (hasRepeat) {
            touchMode = false;
        }
        if (hasRepeat && hasPointer) {
            touchMode = false;
        }

        this.midlet = midlet;
        starX = new int[]{-50, -50, -50};
        this.animTicks = 0;
        this.frameCount = 0;
        this.selectedBlock = 0;
        this.falling = false;
        this.movingLeft = false;
        this.movingRight = false;
        this.scrollingForward = false;
        this.scrollingBack = false;
        this.introRunning = false;
        this.levelEnded = false;

        // Board size used by every grid loop; the tile layer, the row offsets and several checks
        // (column 10, row index 5) assume 10 by 6.
        gridRows = 6;
        gridCols = 10;

        logoAnim = new SpriteSheet();
        logoAnim.load(SpriteSheet.readResource("/logo.AF"), true);
        splashAnim = new SpriteSheet();
        splashAnim.load(SpriteSheet.readResource("/splash.AF"), true);
        logoSprite = new AnimatedSprite(logoAnim, 0);

        gameBgAnim = new SpriteSheet();
        gameBgAnim.load(SpriteSheet.readResource("/gamebg.AF"), true);
        menuObjectsAnim = new SpriteSheet();
        menuObjectsAnim.load(SpriteSheet.readResource("/menuobject.AF"), true);
        menuAnim = new SpriteSheet();
        menuAnim.load(SpriteSheet.readResource("/menu.AF"), true);
        helpAnim = new SpriteSheet();
        levelScreenAnim = new SpriteSheet();
        levelScreenAnim.load(SpriteSheet.readResource("/level screen.AF"), true);
        // The glyph string gives the character order of the font strip, one frame per character.
        fontStrip = new BitmapFont(SpriteSheet.readResource("/fontstrip.AF"),
                "0123456789!@$%&()/,:.+=-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", true);
        fontWhite = new BitmapFont(SpriteSheet.readResource("/fontstripWhite.AF"),
                "0123456789!@$%&()/,:.+=-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", true);
        winLoseAnim = new SpriteSheet();
        winLoseAnim.load(SpriteSheet.readResource("/winANDloose.AF"), true);
        tilesAnim = new SpriteSheet();
        tilesAnim.load(SpriteSheet.readResource("/tiles.AF"), true);
        objectiveAnim = new SpriteSheet();
        objectiveAnim.load(SpriteSheet.readResource("/objective.AF"), true);
        yellowTilesAnim = new SpriteSheet();
        yellowTilesAnim.load(SpriteSheet.readResource("/yellow tiles.AF"), true);
        congratsAnim = new SpriteSheet();
        congratsAnim.load(SpriteSheet.readResource("/congratulation.AF"), true);
        congratsStarAnim = new AnimatedSprite(congratsAnim, 3);
        starAnim = new AnimatedSprite(yellowTilesAnim, 0);
        new AnimatedSprite(menuAnim, 1);
        new AnimatedSprite(menuAnim, 2);
        aboutAnim = new SpriteSheet();
        colorBlastAnim = new SpriteSheet();
        colorBlastAnim.load(SpriteSheet.readResource("/colorblast.AF"), true);
        matchAnim = new AnimatedSprite(colorBlastAnim, 0);
        hintAnim = new AnimatedSprite(winLoseAnim, 7);
        bannerAnim = new SpriteSheet();
        bannerAnim.load(SpriteSheet.readResource("/banner.AF"), true);

        // Three separate instances so each result star can be reset and replayed on its own.
        starAnims = new AnimatedSprite[3];
        for (int i = 0; i < starAnims.length; i++) {
            starAnims[i] = new AnimatedSprite(winLoseAnim, 3);
        }
        tileAnim = new SpriteSheet();
        tileAnim.load(SpriteSheet.readResource("/tiles.AF"), true);
        // Frame 24 of the menu objects sheet sets the size used for every round button.
        menuRowHeight = menuObjectsAnim.frameHeight(0);
        buttonWidth = menuObjectsAnim.frameWidth(24);
        buttonHeight = menuObjectsAnim.frameHeight(24);
        startX = 15;
        cursorOffsetX = 0;

        // Each image is loaded in its own try, so one missing file leaves just that field null
        // while the others still load.
        try {
            tileset = Image.createImage("/tileset.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            cursorImage = Image.createImage("/tile_cursor.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            likeButtonImage = Image.createImage("/facebook-like-btn.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 24-pixel cells at y 96 match the offsets that handleBlockPointer, drawGame and
        // drawMatchAnims use for block positions.
        tileLayer = new TiledLayer(gridCols, gridRows, tileset, 24, 24);
        tileLayer.setPosition(0, 96);
        layerManager = new LayerManager();
        // The view window covers the whole 240 by 320 screen.
        layerManager.setViewWindow(0, 0, 240, 320);
        recordStorage = new ScoreStore();
        // The first level is unlocked on every start.
        ScoreStore.unlockLevel(0, true);

        menuSlots = new int[9][2];
        menuHighlight = new boolean[9];
        pauseSlots = new int[4][2];
        pauseSelected = new boolean[4];
        starsCollected = new boolean[10];

        // The level text must be read before any loadLevel call, and the store settings fill the
        // GameState URLs that the menu, result and banner buttons open.
        loadTileMapText();
        countStarCollections();
        loadStoreSettings();
    }

    /**
     * Starts an HttpRequest to the leaderboard URL and switches to the leaderboard at once;
     * drawHighScores then picks loading, error or table from the GameState flags.
     */
    private void openLeaderboard() {
        httpRequest = new HttpRequest(GameState.leaderUrl, false);
        httpRequest.start(0);
        GameState.screenState = 8;
    }

    /**
     * Shows a one-field form for the player name and routes its OK to the name branch of
     * commandAction by clearing feedbackMode. The field takes up to 9 characters, but
     * commandAction accepts only 3 to 7.
     */
    private void showNameForm() {
        nameForm = new Form("Please enter atleast three Words");
        nameField = new TextField("Your Name:", "", 9, TextField.ANY);
        okCommand = new Command("OK", Command.OK, 1);
        feedbackMode = false;
        nameForm.append(nameField);
        nameForm.addCommand(okCommand);
        nameForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(nameForm);
    }

    /**
     * Shows the three-field feedback form; setting feedbackMode makes commandAction check name,
     * message and email before sending.
     */
    private void showFeedbackForm() {
        feedbackMode = true;
        feedbackForm = new Form("Please Fill The Details");
        feedbackNameField = new TextField("Your Name:", "", 16, TextField.ANY);
        feedbackTextField = new TextField("FEEDBACK:", "", 150, TextField.ANY);
        emailField = new TextField("EMAIL", "", 150, TextField.EMAILADDR);
        okCommand = new Command("OK", Command.OK, 1);
        feedbackForm.append(feedbackNameField);
        feedbackForm.append(feedbackTextField);
        feedbackForm.append(emailField);
        feedbackForm.addCommand(okCommand);
        feedbackForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(feedbackForm);
    }

    private static boolean isValidEmail(String s) {
        // Null, empty, no '@' or any space fails at once.
        if (s == null || s.length() == 0 || s.indexOf("@") == -1 || s.indexOf(" ") != -1) {
            return false;
        }
        int length = s.length();
        int atIndex = s.indexOf("@");
        String localPart = s.substring(0, atIndex);
        String domain = s.substring(atIndex + 1, length);

        if (localPart.length() == 0 || domain.length() == 0) {
            return false;
        }
        // Neither side of the '@' may be a dot; with both parts checked non-empty, these reads
        // stay inside the string.
        if (s.charAt(atIndex - 1) == '.') {
            return false;
        }
        if (s.charAt(atIndex + 1) == '.') {
            return false;
        }
        if (domain.indexOf(".") == -1) {
            return false;
        }

        char prev = 0;
        char ch;
        // Rejects two dots in a row in the domain, such as 'mail..co'.
        for (int i = 0; i < domain.length(); i++) {
            if ((ch = domain.charAt(i)) == '.') {
                if (ch == prev) {
                    return false;
                }
            }
            prev = ch;
        }
        // A second '@' lands in the domain, because indexOf above found the first one.
        if (domain.indexOf("@") != -1) {
            return false;
        }

        // find the last dot of the domain
        int dotIndex, prevDot = 0;
        // Walks prevDot forward dot by dot until no further dot is found, leaving it on the last
        // dot. For 'mail.co.uk' it stops at 4, then 7, so the last label is 'uk'.
        for (; (dotIndex = domain.indexOf(".", prevDot + 1)) != prevDot && dotIndex != -1; prevDot = dotIndex) {
        }
        String tldPart = domain.substring(prevDot + 1);
        // The last label must have 2 to 5 characters.
        if (tldPart.length() <= 1 || tldPart.length() >= 6) {
            return false;
        }

        prev = 0;
        // Only ASCII letters, digits, '.', '-' and '_' are allowed before the '@', and no two dots
        // in a row.
        for (int i = 0; i < localPart.length(); i++) {
            if (((ch = localPart.charAt(i)) < '0' || ch > '9') && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && ch != '.' && ch != '-' && ch != '_') {
                return false;
            }
            if (ch == '.') {
                if (ch == prev) {
                    return false;
                }
            }
            prev = ch;
        }
        return true;
    }

    /**
     * Handles OK from either form. Each failing check shows an alert over the same form with
     * setCurrent(alert, form), so the form returns once the alert is dismissed; only a passing
     * entry brings this canvas back.
     */
    public final void commandAction(Command c, Displayable d) {
        if (!feedbackMode) {
            Alert nameEmptyAlert = new Alert("INFO", "  PLEASE ENTER YOUR NAME  ", null, AlertType.INFO);
            Alert tooLongAlert = new Alert("INFO", "  CHARACTER LIMIT EXCEEDED MAX 7 CHARACTERS ALLOWED  ", null, AlertType.INFO);
            Alert tooShortAlert = new Alert("INFO", "  PLEASE ENTER ATLEAST 3  CHARACTERS ", null, AlertType.INFO);

            playerName = nameField.getString();
            // Checks run in this order: 1 or 2 characters, then more than 7, then empty; only a 3
            // to 7 character name reaches the submit branch.
            if (playerName.length() < 3 && playerName.length() != 0) {
                Display.getDisplay(midlet).setCurrent(tooShortAlert, nameForm);
                tooShortAlert.setTimeout(Alert.FOREVER);
            } else if (playerName.length() > 7) {
                Display.getDisplay(midlet).setCurrent(tooLongAlert, nameForm);
                tooLongAlert.setTimeout(Alert.FOREVER);
            } else if (playerName.length() == 0) {
                Display.getDisplay(midlet).setCurrent(nameEmptyAlert, nameForm);
                nameEmptyAlert.setTimeout(Alert.FOREVER);
            } else if (playerName.length() != 0 && c.getLabel().equals("OK")) {
                playerName = nameField.getString();
                if (!playerName.equals("")) {
                    // nextDouble is below 1.0, so the id falls in 1 to 1000000; a draw of 0.4521
                    // gives 452100 + 1 = 452101.
                    Random random = new Random();
                    random.setSeed(System.currentTimeMillis());
                    submittedUserId = (long) (1000000.0 * random.nextDouble()) + 1L;
                    // The name and id are stored before submitScore, which reads them back from
                    // the store.
                    ScoreStore.open();
                    ScoreStore.saveName(playerName);
                    ScoreStore.saveId(submittedUserId);
                    ScoreStore.close();
                    submitScore();
                    Display.getDisplay(midlet).setCurrent(this);
                }
            }
        } else {
            Alert nameEmptyAlert = new Alert("INFO", " PLEASE ENTER YOUR NAME ", null, AlertType.INFO);
            Alert nameTooShortAlert = new Alert("INFO", " PLEASE ENTER ATLEAST 3 CHARACTERS  ", null, AlertType.INFO);
            Alert nameTooLongAlert = new Alert("INFO", " CHARACTER LIMIT EXCEEDED MAX 15 CHARACTERS ALLOWED ", null, AlertType.INFO);
            Alert invalidEmailAlert = new Alert("INFO", " ENTER A VALID EMAIL ADDRESS ", null, AlertType.INFO);
            Alert feedbackEmptyAlert = new Alert("INFO", " YOU CANT LEAVE FEEDBACK  FIELD EMPTY  ", null, AlertType.INFO);
            Alert feedbackTooLongAlert = new Alert("INFO", " CHARACTER LIMIT EXCEEDED MAX 150  CHARACTERS ALLOWED ", null, AlertType.INFO);

            String commandLabel = c.getLabel();
            // Feedback checks run in order: name of 3 to 15 characters, a message of 1 to 150
            // characters, then a valid email; the first failing check picks the alert.
            if (feedbackNameField.getString().length() < 3 && feedbackNameField.getString().length() != 0) {
                Display.getDisplay(midlet).setCurrent(nameTooShortAlert, feedbackForm);
                nameTooShortAlert.setTimeout(Alert.FOREVER);
            } else if (feedbackNameField.getString().length() > 15) {
                Display.getDisplay(midlet).setCurrent(nameTooLongAlert, feedbackForm);
                nameTooLongAlert.setTimeout(Alert.FOREVER);
            } else if (feedbackNameField.getString().length() == 0) {
                Display.getDisplay(midlet).setCurrent(nameEmptyAlert, feedbackForm);
                nameEmptyAlert.setTimeout(Alert.FOREVER);
            } else if (feedbackTextField.getString().length() == 0) {
                Display.getDisplay(midlet).setCurrent(feedbackEmptyAlert, feedbackForm);
                feedbackEmptyAlert.setTimeout(Alert.FOREVER);
            } else if (feedbackTextField.getString().length() > 150) {
                Display.getDisplay(midlet).setCurrent(feedbackTooLongAlert, feedbackForm);
                feedbackTooLongAlert.setTimeout(Alert.FOREVER);
            } else if (!isValidEmail(emailField.getString())) {
                Display.getDisplay(midlet).setCurrent(invalidEmailAlert, feedbackForm);
                invalidEmailAlert.setTimeout(Alert.FOREVER);
            } else if (feedbackNameField.getString().length() != 0 && commandLabel.equals("OK")) {
                // The values are encoded for the query string, so spaces are sent as %20.
                String feedbackName = HttpRequest.encode(feedbackNameField.getString());
                String feedbackText = HttpRequest.encode(feedbackTextField.getString());
                String feedbackEmail = HttpRequest.encode(emailField.getString());
                // Nothing is sent while GameState.connected is false, yet the canvas still comes
                // back below; feedbackMode is cleared only after a send.
                if (feedbackEmail.length() > 0 && feedbackText.length() > 0 && feedbackName.length() > 0 && GameState.connected) {
                    httpRequest = new HttpRequest("http://www.scorecenter.example/scorecenter2/index.php?gamename=Flummox&&player=" + feedbackName + "&&msg=" + feedbackText + "&&email=" + feedbackEmail + "&&data=feed", false);
                    // feedbackSent lets the result screen show its FEEDBACK SUBMITTED panel, which
                    // also needs GameState.submitDone set and GameState.connected cleared.
                    httpRequest.start(1);
                    GameState.feedbackSent = true;
                    feedbackMode = false;
                }
                Display.getDisplay(midlet).setCurrent(this);
            }
        }
    }

    /**
     * uid is the stored name followed by the stored id, for example name "Sam" and id 4521 give
     * "Sam4521"; the name is encoded for the URL. res is always the fixed 240x320 canvas size.
     * Nothing is sent while another request is running.
     */
    private void submitScore() {
        if (GameState.connected) {
            // The store is opened only around the reads of the name and id and closed once the
            // request has been started.
            ScoreStore.open();
            String url = "http://www.scorecenter.example/scorecenter2/index.php?gamename=Flummox&&player="
                    + HttpRequest.encode(ScoreStore.getName()) + "&&score=" + overallScore
                    + "&&data=submit&&uid=" + HttpRequest.encode(ScoreStore.getName()) + ScoreStore.getId()
                    + "&&store=" + GameState.storeId + "&&res=" + 240 + "x" + 320;
            httpRequest = new HttpRequest(url, false);
            httpRequest.start(1);
            ScoreStore.close();
        }
    }

    /**
     * Reads the store settings resource and cuts six values out of it, each written as KEY-value#;
     * for 'STORE-abc#' the store id is 'abc'. Bytes are taken one per char, so only single-byte
     * text comes through unchanged. A missing resource leaves storeText null, and every key must
     * be present for the slices below to work.
     */
    private void loadStoreSettings() {
        InputStream is = getClass().getResourceAsStream("/store.txt");
        StringBuffer sb = new StringBuffer();
        int ch;
        try {
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }
            storeText = sb.toString();
            is.close();
        } catch (Exception e) {
        }

        // Each value starts right after its key and ends at the next '#'.
        parseStart = storeText.indexOf("STORE-");
        parseStart += "STORE-".length();
        parseEnd = storeText.indexOf("#", parseStart);
        GameState.storeId = storeText.substring(parseStart, parseEnd);
        parseStart = storeText.indexOf("FACEBOOK-");
        parseStart += "FACEBOOK-".length();
        parseEnd = storeText.indexOf("#", parseStart);
        GameState.facebookUrl = storeText.substring(parseStart, parseEnd);
        parseStart = storeText.indexOf("LEADER-");
        parseStart += "LEADER-".length();
        parseEnd = storeText.indexOf("#", parseStart);
        GameState.leaderUrl = storeText.substring(parseStart, parseEnd);
        parseStart = storeText.indexOf("MOREGAMES-");
        parseStart += "MOREGAMES-".length();
        parseEnd = storeText.indexOf("#", parseStart);
        GameState.moreGamesUrl = storeText.substring(parseStart, parseEnd);
        parseStart = storeText.indexOf("SPARKY-");
        parseStart += "SPARKY-".length();
        parseEnd = storeText.indexOf("#", parseStart);
        GameState.sparkyUrl = storeText.substring(parseStart, parseEnd);
        parseStart = storeText.indexOf("GREEDY-");
        parseStart += "GREEDY-".length();
        parseEnd = storeText.indexOf("#", parseStart);
        GameState.greedyUrl = storeText.substring(parseStart, parseEnd);

    }

  /**
   * Reads the whole level resource into levelText once; loadLevel later slices one level out of
   * it, reading bytes one per char as the store settings do.
   */
  private void loadTileMapText() {
        InputStream is = getClass().getResourceAsStream("/Tile_Map.txt");
        StringBuffer sb = new StringBuffer();
        int ch;
        try {
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }
            levelText = sb.toString();
            is.close();
        } catch (Exception e) {
        }
    }

  /**
   * Turns levelRows into gridValues, one digit per cell. Two characters come before each row of
   * 10, so row i starts at 10*i + 2*(i + 1): row 0 at 2, row 1 at 14, row 5 at 62.
   */
  private void parseLevelRows() {
        char[][] charGrid = new char[gridRows][gridCols];
        String[] rows = new String[gridRows];
        for (int i = 0; i < gridRows; i++) {
            rows[i] = levelRows.substring(gridCols * i + 2 * (i + 1), gridCols * i + 2 * (i + 1) + gridCols);
        }
        for (int i = 0; i < charGrid.length; i++) {
            charGrid[i] = rows[i].toCharArray();
        }
        gridValues = new int[gridRows][gridCols];
        for (int i = 0; i < charGrid.length; i++) {
            for (int j = 0; j < charGrid[i].length; j++) {
                // Subtracting 48, the code of '0', turns each digit into its value; '3' becomes 3.
                gridValues[i][j] = charGrid[i][j] - 48;
            }
        }
    }

 /**
  * Rebuilds all per-level state for a zero-based level: clock, hint, board, blocks and moves. The
  * board comes from the 'LEVEL' label for levelIndex + 1 in levelText, so index 4 reads the
  * section after 'LEVEL5' up to the next '#'. Blocks and move count come from
  * GameState.levelBlocks and GameState.levelMoves.
  */
 private void loadLevel(int levelIndex) {
        // Reset some state
        elapsedSeconds = 0;
        elapsedMinutes = 0;
        elapsedHours = 0;
        elapsedTotalSeconds = 0;
        GameState.showHint = false;
        hintAnim.reset();
        levelSolved = false;
        parseStart = levelText.indexOf(new StringBuffer().append("LEVEL").append(levelIndex + 1).toString());
        parseStart += new StringBuffer().append("LEVEL").append(levelIndex + 1).toString().length();
        parseEnd = levelText.indexOf("#", parseStart);
        levelRows = levelText.substring(parseStart, parseEnd);
        parseLevelRows();
        grid = new int[gridRows][gridCols];
        // blockSpecs is a fresh copy, so clearing blocks during play leaves GameState.levelBlocks
        // intact for restarts.
        blockSpecs = new int[GameState.levelBlocks[levelIndex].length][3];
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < gridCols; c++) {
                grid[r][c] = gridValues[r][c];
            }
        }
        for (int b = 0; b < GameState.levelBlocks[levelIndex].length; b++) {
            for (int s = 0; s < GameState.levelBlocks[levelIndex][b].length; s++) {
                blockSpecs[b][s] = GameState.levelBlocks[levelIndex][b][s];
            }
        }
        slideY = 0;
        slideOffset = 0;
        slideTicks = 0;
        movesLeft = GameState.levelMoves[levelIndex];
        // Restarting the reference time here keeps time spent on other screens out of the first
        // second of play.
        lastTickMillis = System.currentTimeMillis();
        blockSelected = false;
        // The tiles sheet is loaded again because unloadLevel clears it.
        tilesAnim.load(SpriteSheet.readResource("/tiles.AF"), true);
        // The layer is filled before createBlocks writes block types into grid, so it shows only
        // the board behind the blocks; drawGame draws the blocks as sprites.
        fillTileLayer();
        createBlocks();
    }

    /**
     * Copies grid into the tile layer; setCell takes column then row, while grid is indexed by row
     * first.
     */
    private void fillTileLayer() {
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                tileLayer.setCell(col, row, grid[row][col]);
            }
        }
    }

/**
 * Builds a BlockState for each spec and marks its cell with its type, converting the 1-based spec
 * to grid indexes: a spec {3, 2, 4} sets grid[1][2] to 4. The key cursor starts on the first
 * block.
 */
private void createBlocks() {
        blocks = new BlockState[blockSpecs.length];
        for (int i = 0; i < blockSpecs.length; i++) {
            blocks[i] = new BlockState(blockSpecs[i][0], blockSpecs[i][1], blockSpecs[i][2]);
            grid[blockSpecs[i][1] - 1][blockSpecs[i][0] - 1] = blockSpecs[i][2];
        }
        cursorCol = blocks[0].col;
        cursorRow = blocks[0].row;
    }

   /**
    * Presses mostly just light a button; the action happens in pointerReleased. Each case tests
    * the rectangles stored by the last paint of its screen.
    */
   public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        switch (GameState.screenState) {
            case 3:
                if (!menuSliding) {
                    // hitTestMenu both returns the item and sets its highlight.
                    menuChoice = hitTestMenu(x, y);
                }
                break;
            case 4:
                if (!scrollingForward && !scrollingBack) {
                    // Button 1 is back on the first page and previous on the second; button 2 is
                    // next and counts only on the first page.
                    menuChoice = hitTestLevelNav(x, y);
                    if (menuChoice == 1) {
                        if (carouselMode == 1) {
                            pressedBack = true;
                        }
                        if (carouselMode == 2) {
                            pressedPrev = true;
                        }
                    }
                    if (menuChoice == 2 && carouselMode == 1) {
                        pressedNext = true;
                    }
                    // Highlights the pressed level cell; the level starts on release.
                    currentLevel = hitTestLevelCell(x, y);
                    return;
                }
                break;
            case 5:
                // In key mode, any press on the board that misses the pause and restart buttons
                // shows the help panel. While it is up, no button on this screen reacts.
                if (!showingHelp && !movingLeft && !movingRight && !falling && !animating && !levelEnded) {
                    if (pointerX > scaleX(2) && pointerX < scaleX(2) + buttonWidth + 15 && pointerY > scaleY(90) - 15 && pointerY < scaleY(90) + buttonHeight + 10) {
                        pressedPause = true;
                    } else if (pointerX > scaleX(87) - 10 && pointerX < scaleX(87) + buttonWidth + 10 && pointerY > scaleY(90) - 15 && pointerY < scaleY(90) + buttonHeight + 10) {
                        pressedRestart = true;
                    } else if (!touchMode) {
                        showingHelp = true;
                    }
                }
                // On press pointerHeld is true, so handleBlockPointer only selects the touched
                // block; the move is decided on release.
                if (touchMode) {
                    pointerHeld = true;
                    if (!levelEnded && !movingLeft && !movingRight && !falling && !animating) {
                        handleBlockPointer();
                    }
                }
                break;
            case 6:
                // While GameState.commError or GameState.submitted is set the result buttons are
                // skipped and the press falls through to the back-button test below.
                if (!GameState.commError && !GameState.submitted) {
                    if (x > banner2X && x < banner2X + bannerAnim.frameWidth(0) && y > banner2Y && y < banner2Y + bannerAnim.frameHeight(0)) {
                        pressedBanner2 = true;
                    }
                    if (x > banner1X && x < banner1X + bannerAnim.frameWidth(0) && y > banner1Y && y < banner1Y + bannerAnim.frameHeight(0)) {
                        pressedBanner1 = true;
                    }
                    int resultIndex = hitTestResult(x, y);
                    switch (resultIndex) {
                        case 3:
                            pressedSubmit = true;
                            break;
                        case 4:
                            pressedFeedback = true;
                            break;
                        case 5:
                            pressedFacebook = true;
                            break;
                        case 6:
                            pressedRestart = true;
                            break;
                        case 7:
                            pressedBack = true;
                            break;
                        case 8:
                            if (levelSolved) {
                                // After every fifth level (currentLevel 4, 9, and so on) the next
                                // button shows an ad on press instead of lighting up;
                                // pointerReleased then skips the advance for those levels.
                                if ((currentLevel + 1) % 5 == 0) {
                                    showMidAd();
                                } else {
                                    pressedNext = true;
                                }
                            } else {
                                pressedMoreGames = true;
                            }
                            break;
                    }
                    return;
                }
                // falls through
            case 7:
                // The back button at top right takes presses in a margin 15 pixels to the left and
                // below its frame.
                if (x > backX - 15 && x < backX + buttonWidth + 5 && y > backY && y < backY + buttonHeight + 15) {
                    backHighlighted = true;
                }
                break;
            case 8:
                // Center, left and right buttons take presses in a 10-pixel margin on every side.
                if (x > centerBtnX - 10 && x < centerBtnX + buttonWidth + 10 && y > centerBtnY - 10 && y < centerBtnY + buttonHeight + 10) {
                    pressedBack = true;
                }
                if (x > leftBtnX - 10 && x < leftBtnX + buttonWidth + 10 && y > leftBtnY - 10 && y < leftBtnY + buttonHeight + 10) {
                    leftHighlighted = true;
                }
                if (x > rightBtnX - 10 && x < rightBtnX + buttonWidth + 10 && y > rightBtnY - 10 && y < rightBtnY + buttonHeight + 10) {
                    rightHighlighted = true;
                }
                break;
            case 9:
                if (x > centerBtnX - 10 && x < centerBtnX + buttonWidth + 10 && y > centerBtnY - 10 && y < centerBtnY + buttonHeight + 10) {
                    pressedBack = true;
                }
                if (x > leftBtnX - 10 && x < leftBtnX + buttonWidth + 10 && y > leftBtnY - 10 && y < leftBtnY + buttonHeight + 10) {
                    leftHighlighted = true;
                }
                if (x > rightBtnX - 10 && x < rightBtnX + buttonWidth + 10 && y > rightBtnY - 10 && y < rightBtnY + buttonHeight + 10) {
                    rightHighlighted = true;
                }
                break;
            case 10:
                if (x > backX - 15 && x < backX + buttonWidth + 5 && y > backY && y < backY + buttonHeight + 15) {
                    backHighlighted = true;
                }
                break;
            case 12:
                if (x > backX - 15 && x < backX + buttonWidth + 5 && y > backY && y < backY + buttonHeight + 15) {
                    backHighlighted = true;
                }
                break;
            case 13:
                if (!dialogOpen) {
                    // Pause items cannot be chosen while they are still sliding in.
                    menuChoice = hitTestPause(x, y);
                }
                break;
            case 14:
                if (x > backX - 15 && x < backX + buttonWidth + 5 && y > backY && y < backY + buttonHeight + 15) {
                    backHighlighted = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows an ad between levels through AdBanner. skipResume lets the next showNotify return
     * without opening the pause menu, and returnDisplay names this canvas as the display to come
     * back to.
     */
    private void showMidAd() {
        GameState.skipResume = true;
        returnDisplay = this;
        Hashtable adParams = new Hashtable();
        adParams.put("showAt", "mid");
        adParams.put("zoneId", "YOUR_ZONE_ID");
        new AdBanner(midlet, adParams);
    }

    /**
     * Shows the closing ad requested by the main menu's last item.
     */
    private void showEndAd() {
        Hashtable adParams = new Hashtable();
        adParams.put("zoneId", "YOUR_ZONE_ID");
        adParams.put("showAt", "end");
        new AdBanner(midlet, adParams);
    }

    /**
     * Carries out the action for a release. The menu, level select and pause cases recompute the
     * hit from the release point, play compares the stored press point with the release x, and
     * cases 6 and 13 fall through to the back-button tests of cases 7 and 14 when their own screen
     * does not take the release.
     */
    public final void pointerReleased(int x, int y) {
        releaseX = x;
        switch (GameState.screenState) {
            case 15:
                // OK on the tutorial panel, placed by drawPanel, marks the tutorial seen and
                // starts the level.
                if (x > dialogX && x < dialogX + buttonWidth && y > dialogY && y < dialogY + buttonHeight) {
                    tutorialDone = true;
                    loadLevel(currentLevel);
                    resetInputFlags();
                    GameState.screenState = 5;
                }
                return;
            case 3:
                // While the menu slides, the choice from the press is kept, so a release still
                // acts on it.
                if (!menuSliding) {
                    menuChoice = hitTestMenu(x, y);
                }
                // 1 levels, 2 leaderboard (only while connected), 3 help, 4 star objectives, 5
                // like page, 6 more games, 7 about, 8 credits, 9 closing ad; 11 from a miss
                // matches nothing.
                switch (menuChoice) {
                    case 1:
                        resetInputFlags();
                        GameState.screenState = 4;
                        break;
                    case 2:
                        resetInputFlags();
                        if (GameState.connected) {
                            openLeaderboard();
                        }
                        break;
                    case 3:
                        resetInputFlags();
                        helpAnim.load(SpriteSheet.readResource("/help.AF"), true);
                        GameState.screenState = 7;
                        break;
                    case 4:
                        resetInputFlags();
                        GameState.screenState = 9;
                        break;
                    case 5:
                        resetInputFlags();
                        try {
                            midlet.platformRequest(GameState.facebookUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;
                    case 6:
                        resetInputFlags();
                        try {
                            midlet.platformRequest(GameState.moreGamesUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;
                    case 7:
                        resetInputFlags();
                        aboutAnim.load(SpriteSheet.readResource("/aboutus.AF"), true);
                        GameState.screenState = 10;
                        break;
                    case 8:
                        resetInputFlags();
                        GameState.screenState = 14;
                        break;
                    case 9:
                        resetInputFlags();
                        showEndAd();
                        break;
                }
                return;
            case 4:
                if (!scrollingForward && !scrollingBack) {
                    resetInputFlags();
                    menuChoice = hitTestLevelNav(x, y);
                    if (menuChoice == 1) {
                        if (carouselMode == 1) {
                            resetCarousel();
                            GameState.screenState = 3;
                        }
                        if (carouselMode == 2) {
                            scrollingBack = true;
                        }
                    }
                    if (menuChoice == 2 && carouselMode == 1) {
                        scrollingForward = true;
                    }
                    currentLevel = hitTestLevelCell(x, y);
                    // hitTestLevelCell returns 30 for a miss, so only a hit on an unlocked level
                    // starts play; the first level goes to the tutorial until it has been seen.
                    if (currentLevel < 30 && ScoreStore.isLevelUnlocked(currentLevel)) {
                        if (currentLevel == 0 && !tutorialDone) {
                            GameState.screenState = 15;
                            return;
                        }
                        loadLevel(currentLevel);
                        resetInputFlags();
                        GameState.screenState = 5;
                        return;
                    }
                }
                break;
            case 5:
                pressedPause = false;
                // OK on the help panel closes it, and the same release then goes on to the pause
                // and restart tests below.
                if (showingHelp && x > dialogX && x < dialogX + buttonWidth && y > dialogY && y < dialogY + buttonHeight) {
                    showingHelp = false;
                }
                if (!showingHelp && !movingLeft && !movingRight && !falling && !animating && !levelEnded) {
                    // Pause and restart test the press point, so a press on the button counts even
                    // if the finger lifts elsewhere.
                    if (pointerX > scaleX(2) && pointerX < scaleX(2) + buttonWidth + 10 && pointerY > scaleY(90) && pointerY < scaleY(90) + buttonWidth + 10) {
                        pressedPause = false;
                        // dialogOpen makes drawDialog slide the pause items in before they
                        // respond.
                        dialogOpen = true;
                        GameState.screenState = 13;
                    }
                    if (pointerX > scaleX(87) - 10 && pointerX < scaleX(87) + buttonWidth + 10 && pointerY > scaleY(90) - 15 && pointerY < scaleY(90) + buttonHeight + 10) {
                        pressedRestart = false;
                        resetPauseMenu();
                        restartLevel();
                    }
                }
                // With pointerHeld cleared, handleBlockPointer now reads the swipe from the press
                // to the release.
                if (touchMode) {
                    pointerHeld = false;
                    pressedPause = false;
                    if (!levelEnded && !movingLeft && !movingRight && !falling && !animating) {
                        handleBlockPointer();
                    }
                }
                break;
            case 6:
                // OK on a communication, submit or feedback panel clears all request flags and
                // sets connected again so the result buttons work once more.
                if (GameState.commError || GameState.submitted || GameState.feedbackSent) {
                    if (x > dialogX && x < dialogX + buttonWidth && y > dialogY && y < dialogY + buttonHeight) {
                        GameState.connected = true;
                        GameState.submitDone = false;
                        GameState.dataLoading = false;
                        GameState.submitted = false;
                        GameState.feedbackSent = false;
                        GameState.commError = false;
                    }
                }
                if (!GameState.commError && !GameState.submitted && !GameState.feedbackSent) {
                    if (x > banner2X && x < banner2X + bannerAnim.frameWidth(0)
                            && y > banner2Y && y < banner2Y + bannerAnim.frameHeight(0)) {
                        try {
                            midlet.platformRequest(GameState.greedyUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                    }
                    if (x > banner1X && x < banner1X + bannerAnim.frameWidth(0)
                            && y > banner1Y && y < banner1Y + bannerAnim.frameHeight(0)) {
                        try {
                            midlet.platformRequest(GameState.sparkyUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                    }
                    resetInputFlags();
                    if (!sliding) {
                        int resultIndex = hitTestResult(x, y);
                        switch (resultIndex) {
                            case 3:
                                // An empty record store means no name has been saved yet, so the
                                // name form opens; otherwise the stored name is submitted
                                // directly.
                                if (GameState.connected) {
                                    ScoreStore.open();
                                    try {
                                        if (ScoreStore.recordStore.getNumRecords() == 0) {
                                            showNameForm();
                                        } else {
                                            playerName = ScoreStore.getName();
                                            submitScore();
                                        }
                                    } catch (RecordStoreNotOpenException e) {
                                        e.printStackTrace();
                                    }
                                    ScoreStore.close();
                                }
                                break;
                            case 4:
                                showFeedbackForm();
                                break;
                            case 5:
                                try {
                                    midlet.platformRequest(GameState.facebookUrl);
                                } catch (ConnectionNotFoundException e) {
                                }
                                break;
                            case 6:
                                restartLevel();
                                break;
                            case 7:
                                unloadLevel();
                                GameState.screenState = 3;
                                break;
                            // Next advances only when the level number is not a multiple of five,
                            // because for those the press already showed the ad.
                            case 8:
                                if (!levelSolved) {
                                    try {
                                        midlet.platformRequest(GameState.moreGamesUrl);
                                    } catch (ConnectionNotFoundException e) {
                                    }
                                } else if ((currentLevel + 1) % 5 != 0) {
                                    if (currentLevel < 29) {
                                        currentLevel++;
                                        restartLevel();
                                    } else {
                                        GameState.screenState = 3;
                                    }
                                }
                                break;
                        }
                        return;
                    }
                }
                // falls through
            case 7:
                backHighlighted = false;
                if (x > backX - 15 && x < backX + buttonWidth + 5
                        && y > backY && y < backY + buttonHeight + 15) {
                    helpAnim.clear();
                    GameState.screenState = 3;
                }
                break;
            case 8:
                resetInputFlags();
                if (x > centerBtnX - 10 && x < centerBtnX + buttonWidth + 10
                        && y > centerBtnY - 10 && y < centerBtnY + buttonHeight + 10) {
                    GameState.connected = true;
                    GameState.dataLoading = false;
                    leaderboardPage = 1;
                    GameState.screenState = 3;
                }
                // Paging works only while the table shows, which drawHighScores does when
                // connected is false. The left button moves down the ranks and the right one back
                // up; ranks advance only while eight rows still fit within rankCount, and the
                // first rank stops at 13.
                if (!GameState.connected) {
                    if (x > leftBtnX - 10 && x < leftBtnX + buttonWidth + 10
                            && y > leftBtnY - 10 && y < leftBtnY + buttonHeight + 10
                            && leaderboardPage + 7 < GameState.rankCount) {
                        if (leaderboardPage <= 12) {
                            leaderboardPage++;
                        }
                    }
                    if (x > rightBtnX - 10 && x < rightBtnX + buttonWidth + 10
                            && y > rightBtnY - 10 && y < rightBtnY + buttonHeight + 10 && leaderboardPage != 1) {
                        leaderboardPage--;
                    }
                }
                break;
            case 9:
                resetInputFlags();
                if (x > centerBtnX - 10 && x < centerBtnX + buttonWidth + 10
                        && y > centerBtnY - 10 && y < centerBtnY + buttonHeight + 10) {
                    starPage = 0;
                    GameState.screenState = 3;
                }
                // The left button shows later objectives and the right one earlier, within pages 0
                // to 5.
                if (x > leftBtnX - 10 && x < leftBtnX + buttonWidth + 10
                        && y > leftBtnY - 10 && y < leftBtnY + buttonHeight + 10 && starPage < 5) {
                    starPage++;
                }
                if (x > rightBtnX - 10 && x < rightBtnX + buttonWidth + 10
                        && y > rightBtnY - 10 && y < rightBtnY + buttonHeight + 10 && starPage > 0) {
                    starPage--;
                }
                break;
            case 10:
                backHighlighted = false;
                if (x > backX - 15 && x < backX + buttonWidth + 5
                        && y > backY && y < backY + buttonHeight + 15) {
                    aboutAnim.clear();
                    GameState.screenState = 3;
                }
                break;
            case 12:
                backHighlighted = false;
                // Buttons on the congratulations screen wait until the tile drop has finished.
                if (!tileDropping) {
                    if (x > backX - 15 && x < backX + buttonWidth + 5
                            && y > backY && y < backY + buttonHeight + 15) {
                        // Going back to the result screen sets scoreCounting so the stars are
                        // revealed there.
                        GameState.screenState = 6;
                        scoreCounting = true;
                    }
                    if (x > likeX && x < likeX + likeButtonImage.getWidth() && y > likeY && y < likeY + likeButtonImage.getHeight()) {
                        try {
                            midlet.platformRequest("http://www.facebook.com/pages/Example-Studio/100000000000000");
                        } catch (ConnectionNotFoundException e) {
                        }
                    }
                }
                break;
            case 13:
                // Items: 1 resume, 2 restart, 3 level select, 4 main menu; each clears its
                // highlight and resets the slide so the next pause animates again.
                if (!dialogOpen) {
                    menuChoice = hitTestPause(x, y);
                    switch (menuChoice) {
                        case 1:
                            pauseSelected[0] = false;
                            resetPauseMenu();
                            GameState.screenState = 5;
                            break;
                        case 2:
                            pauseSelected[1] = false;
                            restartLevel();
                            resetPauseMenu();
                            break;
                        case 3:
                            pauseSelected[2] = false;
                            unloadLevel();
                            resetPauseMenu();
                            GameState.screenState = 4;
                            break;
                        case 4:
                            pauseSelected[3] = false;
                            unloadLevel();
                            resetInputFlags();
                            resetPauseMenu();
                            resetCarousel();
                            GameState.screenState = 3;
                            break;
                    }
                    return;
                }
                // falls through
            case 14:
                backHighlighted = false;
                if (x > backX - 15 && x < backX + buttonWidth + 5
                        && y > backY && y < backY + buttonHeight + 15) {
                    GameState.screenState = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key controls, used only when touchMode is false. Arrows move a cursor or the selected block,
     * FIRE acts, and the soft keys serve as back, pause and restart depending on the screen.
     */
    public final void keyPressed(int key) {
        int action;
        if (!touchMode) {
            action = getGameAction(key);
            switch (GameState.screenState) {
                case 3:
                    if (!menuSliding) {
                        switch (action) {
                            // UP and LEFT step back, RIGHT and DOWN step forward, wrapping between
                            // 1 and 9; the highlight moves with the cursor.
                            case Canvas.UP:
                                menuHighlight[menuCursor - 1] = false;
                                menuCursor--;
                                if (menuCursor == 0) {
                                    menuCursor = 9;
                                }
                                menuHighlight[menuCursor - 1] = true;
                                break;
                            case Canvas.LEFT:
                                menuHighlight[menuCursor - 1] = false;
                                menuCursor--;
                                if (menuCursor == 0) {
                                    menuCursor = 9;
                                }
                                menuHighlight[menuCursor - 1] = true;
                                break;
                            case Canvas.RIGHT:
                                menuHighlight[menuCursor - 1] = false;
                                menuCursor++;
                                if (menuCursor == 10) {
                                    menuCursor = 1;
                                }
                                menuHighlight[menuCursor - 1] = true;
                                break;
                            case Canvas.DOWN:
                                menuHighlight[menuCursor - 1] = false;
                                menuCursor++;
                                if (menuCursor == 10) {
                                    menuCursor = 1;
                                }
                                menuHighlight[menuCursor - 1] = true;
                                break;
                            case Canvas.FIRE:
                                // activateMenuItem runs the same actions as a touch; the cursor
                                // returns to the first item afterwards.
                                activateMenuItem(menuCursor);
                                menuCursor = 1;
                                break;
                        }
                    }
                    break;
                case 4:
                    int maxIndex;
                    int minIndex;
                    if (!scrollingForward && !scrollingBack) {
                        // The right soft key scrolls to the second page and preselects level 16;
                        // the left soft key goes to the menu from page one or scrolls back from
                        // page two.
                        if (key == SoftKeys.rightSoftKey(this) && carouselMode == 1) {
                            levelHighlight[selectedLevel] = false;
                            selectedLevel = 15;
                            scrollingForward = true;
                        }
                        if (key == SoftKeys.leftSoftKey(this)) {
                            if (carouselMode == 1) {
                                levelHighlight[selectedLevel] = false;
                                selectedLevel = 0;
                                resetCarousel();
                                GameState.screenState = 3;
                            } else if (carouselMode == 2) {
                                levelHighlight[selectedLevel] = false;
                                selectedLevel = 0;
                                scrollingBack = true;
                            }
                        }
                        // Levels sit in rows of three, so UP and DOWN step by 3 and LEFT and RIGHT
                        // by 1, never leaving the page or landing on a locked level. On page one
                        // UP needs index 3 or more: index 4 becomes 1.
                        switch (action) {
                            case Canvas.UP:
                                minIndex = carouselMode == 1 ? 2 : 17;
                                if (selectedLevel > minIndex && ScoreStore.isLevelUnlocked(selectedLevel - 3)) {
                                    levelHighlight[selectedLevel] = false;
                                    selectedLevel -= 3;
                                }
                                break;
                            case Canvas.LEFT:
                                minIndex = carouselMode == 1 ? 0 : 15;
                                if (selectedLevel > minIndex && ScoreStore.isLevelUnlocked(selectedLevel - 1)) {
                                    levelHighlight[selectedLevel] = false;
                                    selectedLevel--;
                                }
                                break;
                            case Canvas.RIGHT:
                                maxIndex = carouselMode == 1 ? 14 : 29;
                                if (selectedLevel < maxIndex && ScoreStore.isLevelUnlocked(selectedLevel + 1)) {
                                    levelHighlight[selectedLevel] = false;
                                    selectedLevel++;
                                }
                                break;
                            case Canvas.DOWN:
                                maxIndex = carouselMode == 1 ? 12 : 27;
                                if (selectedLevel < maxIndex && ScoreStore.isLevelUnlocked(selectedLevel + 3)) {
                                    levelHighlight[selectedLevel] = false;
                                    selectedLevel += 3;
                                }
                                break;
                            case Canvas.FIRE:
                                if (ScoreStore.isLevelUnlocked(selectedLevel)) {
                                    levelHighlight[selectedLevel] = false;
                                    currentLevel = selectedLevel;
                                    // The first level goes through the tutorial until it has been
                                    // seen.
                                    if (currentLevel == 0 && !tutorialDone) {
                                        GameState.screenState = 15;
                                    } else {
                                        loadLevel(currentLevel);
                                        resetInputFlags();
                                        GameState.screenState = 5;
                                    }
                                }
                                break;
                        }
                    }
                    break;
                case 5:
                    // Board keys are ignored while a block slides, falls or bursts, after the
                    // level ends and while help is up.
                    if (!(movingLeft || movingRight || falling || animating || levelEnded || showingHelp)) {
                        if (key == SoftKeys.leftSoftKey(this)) {
                            dialogOpen = true;
                            GameState.screenState = 13;
                        }
                        if (key == SoftKeys.rightSoftKey(this)) {
                            restartLevel();
                        }
                        switch (action) {
                            // With nothing selected, UP moves the cursor up its column, wrapping
                            // from the top row to the bottom, and keeps stepping until it reaches
                            // a cell above 1.
                            case Canvas.UP:
                                if (!blockSelected) {
                                    clickCount = 0;
                                    cursorRow--;
                                    if (cursorRow == 0) {
                                        cursorRow = gridRows;
                                    }
                                    while (grid[cursorRow - 1][cursorCol - 1] <= 1) {
                                        cursorRow--;
                                        if (cursorRow == 0) {
                                            cursorRow = gridRows;
                                        }
                                    }
                                }
                                break;
                            case Canvas.LEFT:
                                if (!blockSelected) {
                                    clickCount = 0;
                                    moveCursorLeft();
                                }
                                if (blockSelected) {
                                    moveBlock(1);
                                }
                                break;
                            case Canvas.RIGHT:
                                if (!blockSelected) {
                                    clickCount = 0;
                                    moveCursorRight();
                                }
                                if (blockSelected) {
                                    moveBlock(2);
                                }
                                break;
                            // DOWN works the same way downward, wrapping from the bottom row to
                            // the top.
                            case Canvas.DOWN:
                                if (!blockSelected) {
                                    clickCount = 0;
                                    cursorRow++;
                                    if (cursorRow == gridRows + 1) {
                                        cursorRow = 1;
                                    }
                                    while (grid[cursorRow - 1][cursorCol - 1] <= 1) {
                                        cursorRow++;
                                        if (cursorRow == gridRows + 1) {
                                            cursorRow = 1;
                                        }
                                    }
                                }
                                break;
                            case Canvas.FIRE:
                                // The first FIRE on a block selects it and the next deselects it,
                                // as clickCount reaches 2. With no moves left, trying to select
                                // sets movesLeft to -1 and ends the level.
                                clickCount++;
                                if (!blockSelected) {
                                    for (int i = 0; i < blockSpecs.length; i++) {
                                        if (cursorCol == blockSpecs[i][0] && cursorRow == blockSpecs[i][1]) {
                                            if (movesLeft == 0) {
                                                movesLeft--;
                                                checkLevelEnd();
                                                break;
                                            }
                                            selectedBlock = i;
                                            blockSelected = true;
                                            spawnBlockAnim();
                                            break;
                                        }
                                    }
                                }
                                if (clickCount == 2) {
                                    clickCount = 0;
                                    blockSelected = false;
                                }
                                break;
                        }
                    }
                    break;
                case 6:
                    // Either soft key dismisses a communication, submit or feedback panel.
                    if (GameState.commError || GameState.submitted || GameState.feedbackSent) {
                        if (key == SoftKeys.leftSoftKey(this) || key == SoftKeys.rightSoftKey(this)) {
                            GameState.connected = true;
                            GameState.submitDone = false;
                            GameState.dataLoading = false;
                            GameState.submitted = false;
                            GameState.feedbackSent = false;
                            GameState.commError = false;
                        }
                    }
                    if (!GameState.commError && !GameState.submitted && !GameState.feedbackSent && !sliding) {
                        resetInputFlags();
                        // Eight items after a win, six after a loss, wrapping at both ends.
                        switch (action) {
                            case Canvas.UP:
                                overlayCursor--;
                                if (overlayCursor == 0) {
                                    overlayCursor = levelSolved ? 8 : 6;
                                }
                                break;
                            case Canvas.LEFT:
                                overlayCursor--;
                                if (overlayCursor == 0) {
                                    overlayCursor = levelSolved ? 8 : 6;
                                }
                                break;
                            case Canvas.RIGHT:
                                overlayCursor++;
                                if (overlayCursor == (levelSolved ? 9 : 7)) {
                                    overlayCursor = 1;
                                }
                                break;
                            case Canvas.DOWN:
                                overlayCursor++;
                                if (overlayCursor == (levelSolved ? 9 : 7)) {
                                    overlayCursor = 1;
                                }
                                break;
                            case Canvas.FIRE:
                                activateMenuItem(overlayCursor);
                                overlayCursor = 1;
                                break;
                        }
                    }
                    // The cursor item's pressed flag serves as its highlight; when no panel is
                    // open, resetInputFlags above clears the others first. After a win the order
                    // is like page, restart, back, next, submit, feedback, then the two banners;
                    // after a loss more games replaces next and the banners take 5 and 6.
                    switch (overlayCursor) {
                        case 1:
                            pressedFacebook = true;
                            break;
                        case 2:
                            pressedRestart = true;
                            break;
                        case 3:
                            pressedBack = true;
                            break;
                        case 4:
                            if (levelSolved) {
                                pressedNext = true;
                            } else {
                                pressedMoreGames = true;
                            }
                            break;
                        case 5:
                            if (levelSolved) {
                                pressedSubmit = true;
                            } else {
                                pressedBanner2 = true;
                            }
                            break;
                        case 6:
                            if (levelSolved) {
                                pressedFeedback = true;
                            } else {
                                pressedBanner1 = true;
                            }
                            break;
                        case 7:
                            pressedBanner2 = true;
                            break;
                        case 8:
                            pressedBanner1 = true;
                            break;
                    }
                    break;
                case 7:
                    if (key == SoftKeys.rightSoftKey(this)) {
                        helpAnim.clear();
                        GameState.screenState = 3;
                    }
                    break;
                case 8:
                    if (key == SoftKeys.leftSoftKey(this)) {
                        GameState.connected = true;
                        GameState.dataLoading = false;
                        leaderboardPage = 1;
                        GameState.screenState = 3;
                    }
                    // UP goes back a page and DOWN forward, with the same limits as the touch
                    // buttons; the button highlights clear in keyReleased.
                    switch (action) {
                        case Canvas.UP:
                            leftHighlighted = true;
                            if (leaderboardPage != 1) {
                                leaderboardPage--;
                            }
                            break;
                        case Canvas.DOWN:
                            rightHighlighted = true;
                            if (leaderboardPage + 7 < GameState.rankCount && leaderboardPage <= 12) {
                                leaderboardPage++;
                            }
                            break;
                    }
                    break;
                case 9:
                    if (key == SoftKeys.leftSoftKey(this)) {
                        starPage = 0;
                        GameState.screenState = 3;
                    }
                    switch (action) {
                        case Canvas.UP:
                            leftHighlighted = true;
                            if (starPage > 0) {
                                starPage--;
                            }
                            break;
                        case Canvas.DOWN:
                            rightHighlighted = true;
                            if (starPage < 5) {
                                starPage++;
                            }
                            break;
                    }
                    break;
                case 10:
                    if (key == SoftKeys.rightSoftKey(this)) {
                        GameState.screenState = 3;
                    }
                    break;
                case 12:
                    if (!tileDropping) {
                        if (key == SoftKeys.rightSoftKey(this)) {
                            GameState.screenState = 6;
                            scoreCounting = true;
                        }
                        // FIRE or the 5 key opens the like page.
                        if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
                            try {
                                midlet.platformRequest("http://www.facebook.com/pages/Example-Studio/100000000000000");
                            } catch (ConnectionNotFoundException e) {
                            }
                        }
                    }
                    break;
                case 13:
                    if (!dialogOpen) {
                        switch (action) {
                            case Canvas.UP:
                                pauseSelected[pauseCursor - 1] = false;
                                pauseCursor--;
                                if (pauseCursor == 0) {
                                    pauseCursor = 4;
                                }
                                pauseSelected[pauseCursor - 1] = true;
                                break;
                            case Canvas.DOWN:
                                pauseSelected[pauseCursor - 1] = false;
                                pauseCursor++;
                                if (pauseCursor == 5) {
                                    pauseCursor = 1;
                                }
                                pauseSelected[pauseCursor - 1] = true;
                                break;
                            case Canvas.FIRE:
                                activateMenuItem(pauseCursor);
                                pauseCursor = 1;
                                break;
                        }
                    }
                    break;
                case 14:
                    if (key == SoftKeys.rightSoftKey(this)) {
                        GameState.screenState = 3;
                    }
                    break;
                case 15:
                    if (key == SoftKeys.leftSoftKey(this)) {
                        tutorialDone = true;
                        loadLevel(currentLevel);
                        resetInputFlags();
                        GameState.screenState = 5;
                    }
                    break;
            }
        }
    }

    /**
     * Clears the arrow-button highlights that keyPressed lit on the leaderboard and objectives
     * screens.
     */
    public final void keyReleased(int key) {
        leftHighlighted = false;
        rightHighlighted = false;
    }

    /**
     * Runs a key-mode choice by index for the main menu, result screen and pause menu, matching
     * the touch actions item for item. Unlike the touch path, menu item 2 switches to the
     * leaderboard even when offline.
     */
    private void activateMenuItem(int i) {
        switch (GameState.screenState) {
            case 3:
                switch (i) {
                    case 1:
                        resetInputFlags();
                        GameState.screenState = 4;
                        break;
                    case 2:
                        resetInputFlags();
                        GameState.screenState = 8;
                        if (GameState.connected) {
                            openLeaderboard();
                        }
                        break;
                    case 3:
                        resetInputFlags();
                        helpAnim.load(SpriteSheet.readResource("/help.AF"), true);
                        GameState.screenState = 7;
                        break;
                    case 4:
                        resetInputFlags();
                        GameState.screenState = 9;
                        break;
                    case 5:
                        resetInputFlags();
                        try {
                            midlet.platformRequest(GameState.facebookUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;
                    case 6:
                        resetInputFlags();
                        try {
                            midlet.platformRequest(GameState.moreGamesUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;
                    case 7:
                        resetInputFlags();
                        aboutAnim.load(SpriteSheet.readResource("/aboutus.AF"), true);
                        GameState.screenState = 10;
                        break;
                    case 8:
                        resetInputFlags();
                        GameState.screenState = 14;
                        break;
                    case 9:
                        resetInputFlags();
                        showEndAd();
                        break;
                }
                break;
            case 6:
                switch (i) {
                    case 1:
                        try {
                            midlet.platformRequest(GameState.facebookUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;
                    case 2:
                        restartLevel();
                        break;
                    case 3:
                        resetCarousel();
                        unloadLevel();
                        GameState.screenState = 3;
                        break;
                    case 4:
                        if (!levelSolved) {
                            try {
                                midlet.platformRequest(GameState.moreGamesUrl);
                            } catch (ConnectionNotFoundException e) {
                            }
                        } else if ((currentLevel + 1) % 5 == 0) {
                            showMidAd();
                        } else if (currentLevel < 29) {
                            currentLevel++;
                            restartLevel();
                        }
                        break;
                    case 5:
                        // After a loss items 5 and 6 are the two banners; after a win they are
                        // submit and feedback.
                        if (!levelSolved) {
                            try {
                                midlet.platformRequest(GameState.greedyUrl);
                            } catch (ConnectionNotFoundException e) {
                            }
                        } else if (GameState.connected) {
                            ScoreStore.open();
                            try {
                                if (ScoreStore.recordStore.getNumRecords() == 0) {
                                    showNameForm();
                                } else {
                                    playerName = ScoreStore.getName();
                                    submitScore();
                                }
                            } catch (RecordStoreNotOpenException e) {
                                e.printStackTrace();
                            }
                            ScoreStore.close();
                        }
                        break;
                    case 6:
                        if (!levelSolved) {
                            try {
                                midlet.platformRequest(GameState.sparkyUrl);
                            } catch (ConnectionNotFoundException e) {
                            }
                        } else {
                            showFeedbackForm();
                        }
                        break;
                    case 7:
                        try {
                            midlet.platformRequest(GameState.greedyUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;
                    case 8:
                        try {
                            midlet.platformRequest(GameState.sparkyUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;
                }
                break;
            case 13:
                switch (i) {
                    case 1:
                        pauseSelected[0] = false;
                        resetPauseMenu();
                        GameState.screenState = 5;
                        break;
                    case 2:
                        pauseSelected[1] = false;
                        restartLevel();
                        resetPauseMenu();
                        break;
                    case 3:
                        pauseSelected[2] = false;
                        unloadLevel();
                        resetPauseMenu();
                        GameState.screenState = 4;
                        break;
                    case 4:
                        pauseSelected[3] = false;
                        unloadLevel();
                        resetInputFlags();
                        resetPauseMenu();
                        resetCarousel();
                        GameState.screenState = 3;
                        break;
                }
                break;
        }
    }

    /**
     * Steps the cursor one column right, wrapping from column 10 to 1, and puts it on the topmost
     * cell above 1 in that column. Columns without such a cell are skipped, as the loop repeats
     * while the row search runs off the bottom.
     */
    private void moveCursorRight() {
        int row;
        do {
            cursorCol++;
            if (cursorCol == gridCols + 1) {
                cursorCol = 1;
            }
            for (row = 0; row < gridRows; row++) {
                if (grid[row][cursorCol - 1] > 1) {
                    cursorRow = row + 1;
                    break;
                }
            }
        } while (row == gridRows);
    }

    /**
     * Mirror of moveCursorRight, wrapping from column 1 to 10.
     */
    private void moveCursorLeft() {
        int row;
        do {
            cursorCol--;
            if (cursorCol == 0) {
                cursorCol = gridCols;
            }
            for (row = 0; row < gridRows; row++) {
                if (grid[row][cursorCol - 1] > 1) {
                    cursorRow = row + 1;
                    break;
                }
            }
        } while (row == gridRows);
    }

    /**
     * Starts a one-cell slide of the selected block, 1 for left and 2 for right, using the cursor
     * as the block's cell. A move costs one from movesLeft and only sets the moving flag; run()
     * animates the block and commits it to grid. An occupied neighbour deselects instead, and with
     * no moves left the call sets -1 and ends the level.
     */
    private void moveBlock(int direction) {
        if (movesLeft == 0) {
            movesLeft--;
            checkLevelEnd();
        } else {
            if (direction == 1 && cursorCol != 1) {
                // Any non-zero neighbour cell drops the selection instead of moving.
                if (grid[cursorRow - 1][cursorCol - 2] != 0) {
                    clickCount = 0;
                    blockSelected = false;
                }
                if (blocks[selectedBlock].col - 1 != 0 && grid[cursorRow - 1][cursorCol - 2] == 0) {
                    movesLeft--;
                    movingLeft = true;
                }
            } else if (direction == 2 && cursorCol != gridCols) {
                if (grid[cursorRow - 1][cursorCol] != 0) {
                    clickCount = 0;
                    blockSelected = false;
                }
                if (blocks[selectedBlock].col != 10 && grid[cursorRow - 1][cursorCol] == 0) {
                    movesLeft--;
                    movingRight = true;
                }
            }
        }
    }

   /**
    * Finds the block under the press point, each block covering a 24-pixel cell at ((col - 1) *
    * 24, (row - 1) * 24 + 96); a block at column 3, row 2 covers x 48 to 72 and y 120 to 144,
    * edges excluded. On press it only selects, on release it reads the swipe, and a touch outside
    * every block leaves nothing selected.
    */
   private void handleBlockPointer() {
        blockSelected = false;
        for (int i = 0; i < blockSpecs.length; i++) {
            int blockX = (blockSpecs[i][0] - 1) * 24;
            int blockY = (blockSpecs[i][1] - 1) * 24 + 96;
            if (pointerX > blockX && pointerX < blockX + 24 && pointerY > blockY && pointerY < blockY + 24) {
                selectedBlock = i;
                if (!pointerHeld) {
                    if (movesLeft == 0) {
                        movesLeft--;
                        checkLevelEnd();
                    } else {
                        // Neighbours are read from the block's own cell, since touch mode has no
                        // cursor.
                        int row = blocks[selectedBlock].row;
                        int col = blocks[selectedBlock].col;
                        // a horizontal swipe of more than 20 pixels moves the block
                        if (releaseX < pointerX - 20) {
                            if (blocks[selectedBlock].col - 1 != 0 && grid[row - 1][col - 2] == 0) {
                                movesLeft--;
                                movingLeft = true;
                            }
                        } else if (releaseX > pointerX + 20) {
                            if (blocks[selectedBlock].col != 10 && grid[row - 1][col] == 0) {
                                movesLeft--;
                                movingRight = true;
                            }
                        }
                    }
                }
                spawnBlockAnim();
                return;
            }
        }
    }

    /**
     * Picks the highlight animation of the selected block by its type, mapping 2 to 6 onto tile
     * animations 0, 3, 4, 1 and 2; other types keep the previous animation. It also marks the
     * block selected.
     */
    private void spawnBlockAnim() {
        switch (blocks[selectedBlock].type) {
            case 2:
                blockAnim = new AnimatedSprite(tileAnim, 0);
                break;
            case 3:
                blockAnim = new AnimatedSprite(tileAnim, 3);
                break;
            case 4:
                blockAnim = new AnimatedSprite(tileAnim, 4);
                break;
            case 5:
                blockAnim = new AnimatedSprite(tileAnim, 1);
                break;
            case 6:
                blockAnim = new AnimatedSprite(tileAnim, 2);
                break;
        }
        blockSelected = true;
    }

   /**
    * Settles the board after any change. Gravity comes first: the first live block that is not on
    * the bottom row and has an empty cell below starts falling, and run() calls back here after
    * each one-row drop, so blocks fall one at a time until none can. Only then are matches looked
    * for.
    */
   private void checkMatches() {
        int i;
        for (i = 0; i < blockSpecs.length; i++) {
            // blocks[i].row counts from 1, so grid[row] is the row below the block; a block on row
            // 6 is on the bottom and cannot fall.
            if ((blockSpecs[i][0] == 0 && blockSpecs[i][1] == 0)
                    || blockSpecs[i][1] == gridRows || grid[blocks[i].row][blocks[i].col - 1] != 0) {
                continue;
            } else {
                fallingIndex = i;
                falling = true;
                // In key mode the cursor follows a falling selected block.
                if (i == selectedBlock) {
                    cursorRow++;
                }
                break;
            }
        }
        if (i == blockSpecs.length) {
            int j;
            for (j = 0; j < blockSpecs.length; j++) {
                int row = blocks[j].row - 1;
                int col = blocks[j].col - 1;
                if (blockSpecs[j][0] == 0 && blockSpecs[j][1] == 0) {
                    continue;
                }
                // A block matches when any of its four neighbours holds the same value as its own
                // cell, which is its type; row index 5 is the bottom of six rows.
                if (col != 0 && grid[row][col - 1] == grid[row][col]) {
                    blocks[j].matched = true;
                }
                if (col != gridCols - 1 && grid[row][col + 1] == grid[row][col]) {
                    blocks[j].matched = true;
                }
                if (row != 5 && grid[row + 1][col] == grid[row][col]) {
                    blocks[j].matched = true;
                }
                if (row != 0 && grid[row - 1][col] == grid[row][col]) {
                    blocks[j].matched = true;
                }
            }
            int matchCount = 0;
            // Collects matched blocks not yet cleared, in order, into matchIndices for
            // drawMatchAnims.
            for (j = 0; j < blockSpecs.length; j++) {
                if (blocks[j].matched && !blocks[j].cleared) {
                    matchIndices[matchCount] = j;
                    matchCount++;
                }
            }
            clearMatchedBlocks();
        }
    }

    /**
     * Removes every matched live block: it picks the burst color from the type, empties the cell,
     * zeroes the spec so later loops skip it, and sets animating so paint plays the burst. A
     * cleared block's BlockState keeps its column and row, which drawMatchAnims uses to place the
     * bursts.
     */
    private void clearMatchedBlocks() {
        int j;
        for (j = 0; j < blockSpecs.length; j++) {
            int row = blocks[j].row - 1;
            int col = blocks[j].col - 1;
            if (blockSpecs[j][0] == 0 && blockSpecs[j][1] == 0) {
                continue;
            }
            if (blocks[j].matched) {
                blockSelected = false;
                clickCount = 0;
                switch (blocks[j].type) {
                    case 2:
                        matchAnim = new AnimatedSprite(colorBlastAnim, 0);
                        break;
                    case 3:
                        matchAnim = new AnimatedSprite(colorBlastAnim, 3);
                        break;
                    case 4:
                        matchAnim = new AnimatedSprite(colorBlastAnim, 4);
                        break;
                    case 5:
                        matchAnim = new AnimatedSprite(colorBlastAnim, 1);
                        break;
                    case 6:
                        matchAnim = new AnimatedSprite(colorBlastAnim, 2);
                        break;
                    default:
                        break;
                }
                animating = true;
                grid[row][col] = 0;
                blockSpecs[j][0] = 0;
                blockSpecs[j][1] = 0;
                blockSpecs[j][2] = 0;
                blocks[j].cleared = true;
            }
        }
        // The loop has no early exit, so this runs on every call, setting allCleared and checking
        // for the end of the level whether or not anything matched.
        if (j == blockSpecs.length) {
            allCleared = true;
            checkLevelEnd();
        }
    }

    /**
     * Draws the shared burst at each recorded block and, once it finishes, ends the clearing pass:
     * clearMatchedBlocks runs again and finds the cleared specs zeroed, the key cursor moves to
     * the first live block, and checkMatches lets blocks above the emptied cells fall.
     */
    private void drawMatchAnims(Graphics g) {
        for (int i = 0; i < matchIndices.length; i++) {
            if (matchIndices[i] != 100) {
                this.matchAnim.draw(g,
                        (blocks[matchIndices[i]].col - 1) * 24,
                        (blocks[matchIndices[i]].row - 1) * 24 + 96,
                        0, false);
            }
        }
        if (this.matchAnim.isFinished()) {
            matchAnim.reset();
            animating = false;
            clearMatchedBlocks();
            if (allCleared) {
                matchAnim.reset();
                if (!touchMode) {
                    for (int i = 0; i < blockSpecs.length; i++) {
                        if (blockSpecs[i][0] != 0 && blockSpecs[i][0] != 0) {
                            cursorCol = blockSpecs[i][0];
                            cursorRow = blockSpecs[i][1];
                            break;
                        }
                    }
                }
                checkMatches();
            }
            // resetInputFlags refills matchIndices with 100 and drops any selection.
            resetInputFlags();
        }
    }

   /**
    * Reloads currentLevel from scratch and shows the board; the next-level paths increment
    * currentLevel first and then call this.
    */
   public final void restartLevel() {
        animating = false;
        unloadLevel();
        resetInputFlags();
        loadLevel(currentLevel);
        GameState.screenState = 5;
    }

    /**
     * Releases the current level: the tile layer leaves the layer manager, block objects are
     * dropped, result stars move off screen and the tiles sheet is cleared. loadLevel must run
     * before the board paints again, since drawGame reads blocks.
     */
    private void unloadLevel() {
        layerManager.remove(tileLayer);
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = null;
        }
        starX[0] = -50;
        starX[1] = -50;
        starX[2] = -50;
        starIndex = 0;
        tilesAnim.clear();
        System.gc();
    }

   /**
    * Clears every highlight and pressed flag, empties the burst list, rewinds the star animations
    * and forgets the last menu choice, so highlights do not carry over to the next screen.
    */
   private void resetInputFlags() {
        for (int i = 0; i < levelHighlight.length; i++) {
            levelHighlight[i] = false;
        }
        for (int i = 0; i < menuHighlight.length; i++) {
            menuHighlight[i] = false;
        }
        for (int i = 0; i < matchIndices.length; i++) {
            matchIndices[i] = 100;
        }
        for (int i = 0; i < starAnims.length; i++) {
            starAnims[i].reset();
        }
        pressedNext = false;
        pressedPrev = false;
        pressedBack = false;
        pressedFacebook = false;
        pressedFeedback = false;
        pressedRestart = false;
        pressedMoreGames = false;
        pressedBanner2 = false;
        pressedBanner1 = false;
        pressedSubmit = false;
        backHighlighted = false;
        blockSelected = false;
        rightHighlighted = false;
        leftHighlighted = false;
        menuChoice = 0;
    }

    /**
     * Decides whether the level is won, lost or still going. No live block left means a win: the
     * next level is unlocked, stars and score are stored, and a completed star objective is
     * flagged for the banner. Otherwise a type with exactly one block left, or movesLeft at -1,
     * ends the level as a loss.
     */
    private void checkLevelEnd() {
        int type2Count = 0;
        int type3Count = 0;
        int type4Count = 0;
        int type5Count = 0;
        int type6Count = 0;
        int type7Count = 0;
        int type8Count = 0;
        int i;
        for (i = 0; i < blockSpecs.length; i++) {
            if (blockSpecs[i][0] != 0 && blockSpecs[i][0] != 0) {
                break;
            }
        }
        if (i == blockSpecs.length) {
            if (currentLevel < 29) {
                // The next level is unlocked before scoring, so it stays open whichever button the
                // player takes from the result screen.
                ScoreStore.unlockLevel(currentLevel + 1, true);
            }
            levelSolved = true;
            levelEnded = true;
            totalScore = 0;
            levelScore = 1000;
            bonusScore = 0;
            overallScore = 0;
            // Stars by time against the level's par in GameState.levelTimes: with a par of 40, 35
            // seconds gives 3 stars and 500 bonus, 55 seconds (within 40 + 20) gives 2 and 200,
            // and 70 seconds gives 1 and no bonus. The half par uses integer division, so a par of
            // 45 allows 67.
            elapsedTotalSeconds = elapsedHours * 3600 + elapsedMinutes * 60 + elapsedSeconds;
            if (elapsedTotalSeconds <= GameState.levelTimes[currentLevel]) {
                starRating = 3;
                ScoreStore.saveStars(3, currentLevel);
                bonusScore = 500;
            } else if (elapsedTotalSeconds <= GameState.levelTimes[currentLevel] + (GameState.levelTimes[currentLevel]) / 2) {
                starRating = 2;
                ScoreStore.saveStars(2, currentLevel);
                bonusScore = 200;
            } else {
                starRating = 1;
                ScoreStore.saveStars(1, currentLevel);
                bonusScore = 0;
            }
            totalScore = levelScore + bonusScore;
            ScoreStore.saveScore(currentLevel, totalScore);
            // Overall score is the sum of the stored scores of all 30 levels.
            for (int totalIndex = 0; totalIndex < 30; totalIndex++) {
                overallScore += ScoreStore.scores[totalIndex];
            }
            countStarCollections();
            // Every third level closes a star group: finishing currentLevel 5 checks
            // starsCollected[1], which needs three stars on each of the first six levels.
            if ((currentLevel + 1) % 3 == 0 && starsCollected[(currentLevel + 1) / 3 - 1]) {
                showingBonus = true;
            }
        }
        // Cleared blocks have type 0, so only remaining blocks are counted.
        for (int j = 0; j < blockSpecs.length; j++) {
            if (blockSpecs[j][2] == 2) {
                type2Count++;
            }
            if (blockSpecs[j][2] == 3) {
                type3Count++;
            }
            if (blockSpecs[j][2] == 4) {
                type4Count++;
            }
            if (blockSpecs[j][2] == 5) {
                type5Count++;
            }
            if (blockSpecs[j][2] == 6) {
                type6Count++;
            }
            if (blockSpecs[j][2] == 7) {
                type7Count++;
            }
            if (blockSpecs[j][2] == 8) {
                type8Count++;
            }
        }
        // a single block of a kind can never be matched
        if (type2Count == 1 || type3Count == 1 || type4Count == 1 || type5Count == 1 || type6Count == 1 || type7Count == 1 || type8Count == 1) {
            levelSolved = false;
            animating = false;
            statusMessage = "NO MORE PAIR";
            levelEnded = true;
        }
        // The moves check comes last, so its message replaces the pair message when both hold.
        if (movesLeft == -1) {
            levelSolved = false;
            animating = false;
            statusMessage = "NO MORE MOVES";
            levelEnded = true;
        }
    }

   /**
    * Coming back to the canvas during play (for example after a call) opens the pause menu. A
    * pending adShown flag suppresses one such pause; a return to any other screen clears it.
    */
   public final void showNotify() {
        System.out.println("Show Notify");
        if (GameState.screenState == 5) {
            if (GameState.skipResume) {
                GameState.skipResume = false;
                return;
            }
            dialogOpen = true;
            GameState.screenState = 13;
        }
        GameState.skipResume = false;
    }

    public final void hideNotify() {
        System.out.println("Hide Notify");
    }

    /**
     * Draws the main menu and runs its slide-in. The top four buttons drop one after another 10
     * pixels per frame: the first from -30 to 90, each next one starting where the last stopped
     * and going 40 pixels further. Start and stop positions must differ by multiples of 10 or the
     * equality test never fires. menuY keeps its final values, so later visits show the column in
     * place.
     */
    private void drawMenu(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0, 0, 0);
        menuAnim.drawCell(g, 0, 0, 0, 0, 0);
        if (introOffset != 60) {
            introOffset += 12;
        }
        menuGap = 10;
        menuGapY = 10;
        // menuColX is reset each frame because the bottom-row loop below advances it.
        menuColX = 9;
        // The bottom row sits half a gap above the screen's bottom edge.
        menuRowY = 320 - (menuObjectsAnim.frameHeight(24) + menuGap / 2);
        // In key mode the cursor's button is highlighted on every frame.
        if (!touchMode) {
            menuHighlight[menuCursor - 1] = true;
        }
        for (int i = 3; i >= 0; i--) {
            // Each top button is centred on x 168, scaleX(70), by its own frame width.
            menuX = scaleX(70) - menuObjectsAnim.frameWidth(menuIcons[i]) / 2;
            this.menuObjectsAnim.drawCell(g, menuIcons[i], menuHighlight[i] ? 1 : 0, menuX + menuGap, menuY[i], 0);
            menuSlots[i][0] = menuX;
            menuSlots[i][1] = menuY[i];
        }
        if (menuSliding) {
            if (menuSlotIndex < 4) {
                menuY[menuSlotIndex] += 10;
                // The next button starts at the y where the previous one stopped, so it appears to
                // peel off from it.
                if (menuY[menuSlotIndex] == menuSlideTarget) {
                    menuSlotIndex++;
                    if (menuSlotIndex < 4) {
                        menuY[menuSlotIndex] = menuY[menuSlotIndex - 1];
                        menuSlideTarget = menuSlideTarget + 30 + menuGap;
                    }
                }
            } else {
                menuSliding = false;
            }
        }
        // Items 5 to 8 run left to right from x 9, one button width plus 10 apart; item 9 sits
        // against the right edge, a quarter button in.
        for (int i = 0; i < 5; i++) {
            if (i < 4) {
                menuObjectsAnim.drawCell(g, menuIcons[i + 4], menuHighlight[i + 4] ? 1 : 0, menuColX, menuRowY, 0);
                menuSlots[i + 4][0] = menuColX;
                menuSlots[i + 4][1] = menuRowY;
                menuColX = menuColX + buttonWidth + menuGapY;
            } else {
                menuObjectsAnim.drawCell(g, menuIcons[i + 4], menuHighlight[i + 4] ? 1 : 0, 240 - buttonWidth - buttonWidth / 4, menuRowY, 0);
                menuSlots[i + 4][0] = 240 - buttonWidth - buttonWidth / 4;
                menuSlots[i + 4][1] = menuRowY;
            }
        }
    }

    /**
     * Returns the menu item under the point, 1 to 9, and highlights it; 11 means a miss. The top
     * four are tested with the width of frame 0 or 1 in turn and the row height, the rest with the
     * round button size.
     */
    private int hitTestMenu(int x, int y) {
        for (int i = 0; i < 4; i++) {
            int iconX = menuSlots[i][0];
            int iconY = menuSlots[i][1];
            int iconW = (i % 2 == 0) ? menuObjectsAnim.frameWidth(0) : menuObjectsAnim.frameWidth(1);
            if (x > iconX && x < iconX + iconW && y > iconY && y < iconY + menuRowHeight) {
                menuHighlight[i] = true;
                return i + 1;
            }
        }
        for (int i = 3; i < 9; i++) {
            int iconX = menuSlots[i][0];
            int iconY = menuSlots[i][1];
            if (x > iconX && x < iconX + buttonWidth && y > iconY && y < iconY + buttonHeight) {
                menuHighlight[i] = true;
                return i + 1;
            }
        }
        return 11;
    }

   /**
    * Draws the star objectives page: five rows from starPage, each with its objective frame, a
    * lock overlay while not yet collected, and its text. Row k asks for 9 * (k + 1) stars, so the
    * third objective reads 27. The back, left and right buttons sit 15 pixels below the panel.
    */
   private void drawStarSelect(Graphics g) {
        centerX = 120;
        centerY = 160;
        padY = 5;
        padX = 5;
        centerBtnX = centerX - winLoseAnim.frameWidth(0) / 2;
        centerBtnY = centerY + winLoseAnim.frameHeight(0) / 2 + padY * 3;
        leftBtnX = centerX - buttonWidth;
        leftBtnY = centerY + winLoseAnim.frameHeight(0) / 2 + padY * 3;
        rightBtnX = centerX + buttonWidth;
        rightBtnY = centerY + winLoseAnim.frameHeight(0) / 2 + padY * 3;
        drawBackground(g);
        winLoseAnim.drawCell(g, 0, 0, centerX, centerY, 0);
        objectiveAnim.drawFrame(g, 0, centerX - objectiveAnim.frameWidth(0) / 2, centerY - winLoseAnim.frameHeight(0) / 2 - menuObjectsAnim.frameHeight(1) - padY, 0);
        menuObjectsAnim.drawCell(g, 17, pressedBack ? 1 : 0, centerBtnX, centerBtnY, 0);
        menuObjectsAnim.drawCell(g, 21, leftHighlighted ? 1 : 0, leftBtnX, leftBtnY, 0);
        menuObjectsAnim.drawCell(g, 22, rightHighlighted ? 1 : 0, rightBtnX, rightBtnY, 0);

        for (int i = 0; i < 5; i++) {
            objectiveAnim.drawFrame(g, starPage + i + 2, centerX - winLoseAnim.frameWidth(0) / 2 + padX * 3,
                    centerY - winLoseAnim.frameHeight(0) / 2 + padY + (objectiveAnim.frameHeight(3) + padY) * i, 0);
            if (!starsCollected[starPage + i]) {
                objectiveAnim.drawFrame(g, 1, centerX - winLoseAnim.frameWidth(0) / 2 + (objectiveAnim.frameWidth(3) - objectiveAnim.frameWidth(1)) + padX * 3,
                        centerY - winLoseAnim.frameHeight(0) / 2 + (objectiveAnim.frameHeight(3) - objectiveAnim.frameHeight(1)) + padY + (objectiveAnim.frameHeight(3) + padY) * i, 0);
            }
            if (starsCollected[starPage + i]) {
                fontStrip.drawString(g, new StringBuffer().append("Collected ").append(9 * (starPage + i + 1)).append(" Stars").toString(),
                        centerX - winLoseAnim.frameWidth(0) / 2 + objectiveAnim.frameWidth(3) + padX * 7,
                        centerY - winLoseAnim.frameHeight(0) / 2 + (objectiveAnim.frameHeight(3) / 2 - fontStrip.textHeight("C") / 2) + (objectiveAnim.frameHeight(3) + padY) * i, 0);
            } else {
                fontStrip.drawString(g, new StringBuffer().append("Collect ").append(9 * (starPage + i + 1)).append(" Stars").toString(),
                        centerX - winLoseAnim.frameWidth(0) / 2 + objectiveAnim.frameWidth(3) + padX * 7,
                        centerY - winLoseAnim.frameHeight(0) / 2 + (objectiveAnim.frameHeight(3) / 2 - fontStrip.textHeight("C") / 2) + (objectiveAnim.frameHeight(3) + padY) * i, 0);
            }
            fontStrip.drawString(g, "Consecutively", centerX - winLoseAnim.frameWidth(0) / 2 + objectiveAnim.frameWidth(3) + (padX << 3),
                    centerY - winLoseAnim.frameHeight(0) / 2 + (padY << 1) + (objectiveAnim.frameHeight(3) / 2 - fontStrip.textHeight("C") / 2) + (objectiveAnim.frameHeight(3) + padY) * i, 0);
        }
    }

    /**
     * Recomputes starsCollected from stored stars: group k sums the stars of levels 0 to 3k + 2
     * and counts as collected when the sum is 9(k + 1), three stars on each. Group 1, for example,
     * needs 18 stars from the first six levels.
     */
    private void countStarCollections() {
        for (int level = 0; level < 10; level++) {
            for (int r = 0; r < (level + 1) * 3; r++) {
                starSum += ScoreStore.getStars(r);
            }
            if (starSum == 9 * (level + 1)) {
                starsCollected[level] = true;
            }
            starSum = 0;
        }
    }

    /**
     * Draws the leaderboard. The flags pick the view: connected with dataLoading false shows the
     * error text, dataLoading shows the loading text, and connected false shows the header, eight
     * rows from leaderboardPage and the paging buttons.
     */
    private void drawHighScores(Graphics g) {
        centerX = 120;
        centerY = 160;
        padY = 5;
        padX = 5;
        centerBtnX = centerX - winLoseAnim.frameWidth(0) / 2;
        centerBtnY = centerY + winLoseAnim.frameHeight(0) / 2 + padY * 3;
        leftBtnX = centerX - buttonWidth;
        leftBtnY = centerY + winLoseAnim.frameHeight(0) / 2 + padY * 3;
        rightBtnX = centerX + buttonWidth;
        rightBtnY = centerY + winLoseAnim.frameHeight(0) / 2 + padY * 3;
        drawBackground(g);
        winLoseAnim.drawCell(g, 0, 0, centerX, centerY, 0);
        menuObjectsAnim.drawFrame(g, 1, centerX - menuObjectsAnim.frameWidth(1) / 2,
                centerY - winLoseAnim.frameHeight(0) / 2 - menuObjectsAnim.frameHeight(1) - padY, 0);
        menuObjectsAnim.drawCell(g, 17, pressedBack ? 1 : 0, centerBtnX, centerBtnY, 0);

        if (GameState.connected && !GameState.dataLoading) {
            fontStrip.drawString(g, "COMMUNICATION ERROR", centerX - fontStrip.textWidth("COMMUNICATION ERROR") / 2,
                    centerY - fontStrip.textHeight("COMMUNICATION ERROR"), 0);
        } else if (GameState.dataLoading) {
            fontStrip.drawString(g, "LOADING.....", centerX - fontStrip.textWidth("LOADING.....") / 2,
                    centerY - fontStrip.textHeight("LOADING....."), 0);
        }
        if (!GameState.connected) {
            fontStrip.drawString(g, new StringBuffer().append(tableHeaders[0]).append("  ").append(tableHeaders[1])
                    .append("    ").append(tableHeaders[2]).append("  ").append(tableHeaders[3]).toString(),
                    centerX - winLoseAnim.frameWidth(0) / 2 + (padX << 1), centerY - winLoseAnim.frameHeight(0) / 2 + padX, 0);
            // leaderboardPage is the 1-based rank of the first of 8 visible rows. The Next test
            // (page + 7 < rankCount) and the cap of 13 keep every row within the first rankCount
            // entries and within rank 20.
            for (int index = 0; index < 8; index++) {
                if (index < GameState.rankCount) {
                    // Row values come from the GameState arrays at leaderboardPage + index - 1,
                    // since ranks count from 1.
                    fontStrip.drawString(g, new StringBuffer().append(leaderboardPage + index).append("").toString(),
                            centerX - winLoseAnim.frameWidth(0) / 2 + padX + fontStrip.textWidth(tableHeaders[1]) / 2,
                            centerY - winLoseAnim.frameHeight(0) / 2 + buttonHeight * 3 / 4 + padY * 5 * index, 0);
                    fontStrip.drawString(g, GameState.names[leaderboardPage + index - 1], centerX - menuObjectsAnim.frameWidth(1) / 2,
                            centerY - winLoseAnim.frameHeight(0) / 2 + buttonHeight * 3 / 4 + padY * 5 * index, 0);
                    fontStrip.drawString(g, GameState.scores[leaderboardPage + index - 1], centerX + (padX << 1),
                            centerY - winLoseAnim.frameHeight(0) / 2 + buttonHeight * 3 / 4 + padY * 5 * index, 0);
                    fontStrip.drawString(g, GameState.countries[leaderboardPage + index - 1], centerX + menuObjectsAnim.frameWidth(1) / 2 + padX * 3,
                            centerY - winLoseAnim.frameHeight(0) / 2 + buttonHeight * 3 / 4 + padY * 5 * index, 0);
                }
            }
            menuObjectsAnim.drawCell(g, 21, leftHighlighted ? 1 : 0, leftBtnX, leftBtnY, 0);
            menuObjectsAnim.drawCell(g, 22, rightHighlighted ? 1 : 0, rightBtnX, rightBtnY, 0);
        }
    }

    private void drawBackground(Graphics g) {
        gameBgAnim.drawCell(g, 0, 0, 0, 0, 0);
    }

    /**
     * Returns the level select to page one at offset 0 with the first level selected.
     */
    private void resetCarousel() {
        scrollOffset = 0;
        carouselX = startX;
        carouselY = 0;
        levelCellX = carouselX + 25;
        levelCellY = carouselY + 10;
        levelTextX = levelCellX + levelCellH / 2;
        levelTextY = levelCellY + levelCellH / 4;
        selectedLevel = 0;
        carouselMode = 1;
    }

    /**
     * Draws both carousel pages side by side, 240 pixels apart, shifted left by scrollOffset, and
     * records every cell position for touch. Levels go row by row, three per row and five rows per
     * page, so row r, column c of page p is level 15p + 3r + c + 1.
     */
    private void drawLevelSelect(Graphics g) {
        drawBackground(g);
        carouselX = startX;
        carouselY = 0;
        levelCellX = carouselX + 25;
        levelCellY = carouselY + 10;
        levelCellH = levelScreenAnim.frameHeight(0);
        levelCellW = levelScreenAnim.frameWidth(0);
        levelTextX = levelCellX + levelCellH / 2;
        levelTextY = levelCellY + levelCellH / 4;
        int levelCounter = 0;
        carouselX -= scrollOffset;
        levelCellX -= scrollOffset;
        levelTextX -= scrollOffset;
        // paint adds 40 per frame, so six frames move from 0 to 240; at either end the mode flips
        // and the first level of the new page is selected.
        if (scrollOffset == 240 && scrollingForward) {
            selectedLevel = 15;
            scrollingForward = false;
            carouselMode = 2;
        }
        if (scrollOffset == 0 && scrollingBack) {
            selectedLevel = 0;
            scrollingBack = false;
            carouselMode = 1;
        }
        if (!touchMode) {
            levelHighlight[selectedLevel] = true;
        }
        for (int page = 0; page < 2; ++page) {
            // Page one shows back on the left and next on the right; page two shows previous on
            // the left, and its right button appears only while mode 1 is still set during the
            // scroll.
            menuObjectsAnim.drawCell(g, page == 0 ? 17 : 20, page == 0 ? (pressedBack ? 1 : 0) : (pressedPrev ? 1 : 0),
                    carouselX - buttonWidth / 4, 160 - buttonHeight / 2, 0);
            if (carouselMode == 1) {
                menuObjectsAnim.drawCell(g, page == 0 ? 19 : 17, page == 0 ? (pressedNext ? 1 : 0) : (pressedBack ? 1 : 0),
                        carouselX + (240 - buttonWidth - 20), 160 - buttonHeight / 2, 0);
            }
            for (int row = 0; row < 5; ++row) {
                for (int col = 0; col < 3; ++col) {
                    ++levelCounter;
                    // Locked levels show a plain cell; unlocked ones show the cell, its highlight,
                    // the star slots, the earned stars and the level number.
                    if (!ScoreStore.isLevelUnlocked(levelCounter - 1)) {
                        levelPositions[levelCounter - 1][0] = levelCellX + (levelCellW + 10) * col;
                        levelPositions[levelCounter - 1][1] = levelCellY + (levelCellH + 10) * row;
                        levelScreenAnim.drawCell(g, 3, 0, levelCellX + (levelCellW + 10) * col, levelCellY + (levelCellH + 10) * row, 0);
                    } else {
                        levelPositions[levelCounter - 1][0] = levelCellX + (levelCellW + 10) * col;
                        levelPositions[levelCounter - 1][1] = levelCellY + (levelCellH + 10) * row;
                        levelScreenAnim.drawCell(g, 0, levelHighlight[levelCounter - 1] ? 1 : 0,
                                levelCellX + (levelCellW + 10) * col, levelCellY + (levelCellH + 10) * row, 0);
                        levelScreenAnim.drawCell(g, 1, 0, levelCellX + (levelCellW + 10) * col, levelCellY + (levelCellH + 10) * row, 0);
                        levelScreenAnim.drawCell(g, 1, 1, levelCellX + (levelCellW + 10) * col, levelCellY + (levelCellH + 10) * row, 0);
                        levelScreenAnim.drawCell(g, 1, 2, levelCellX + (levelCellW + 10) * col, levelCellY + (levelCellH + 10) * row, 0);
                        // One star overlay per earned star, as stored in ScoreStore.
                        for (int star = 0; star < ScoreStore.getStars(levelCounter - 1); ++star) {
                            levelScreenAnim.drawCell(g, 2, star, levelCellX + (levelCellW + 10) * col,
                                    levelCellY + (levelCellH + 10) * row, 0);
                        }
                        fontWhite.drawString(g, new StringBuffer().append("").append(levelCounter).toString(),
                                levelTextX + (levelCellW + 10) * col, levelTextY + 5 + (levelCellH + 10) * row, Graphics.HCENTER);
                    }
                }
            }
            // Each pass moves the origin one screen right for the next page.
            carouselX += 240;
            levelCellX += 240;
            levelTextX += 240;
        }
    }

    /**
     * Scans the 30 stored cell positions and returns the index of the first cell containing the
     * point, highlighting it; 30 means no cell was hit.
     */
    private int hitTestLevelCell(int x, int y) {
        int cellH = levelScreenAnim.frameHeight(0);
        int cellW = levelScreenAnim.frameWidth(0);
        int i = 0;
        while (i < 30) {
            int cellX = levelPositions[i][0];
            int cellY = levelPositions[i][1];
            if (x > cellX && x < cellX + cellW && y > cellY && y < cellY + cellH) {
                levelHighlight[i] = true;
                break;
            }
            ++i;
        }
        return i;
    }

    /**
     * Tests the two side buttons at their resting positions, which page one's back and next and
     * page two's previous share once a scroll has finished; returns 1 for left, 2 for right, 3 for
     * neither. Callers test only when no scroll is running.
     */
    private int hitTestLevelNav(int x, int y) {
        int prevBtnX = startX - buttonWidth / 4;
        int prevBtnY = 160 - buttonHeight / 2;
        int nextBtnX = startX + (240 - buttonWidth - 20);
        int nextBtnY = 160 - buttonHeight / 2;
        if (x > prevBtnX - 10 && x < prevBtnX + buttonWidth
                && y > prevBtnY - 10 && y < prevBtnY + buttonHeight + 10) {
            return 1;
        }
        if (x > nextBtnX && x < nextBtnX + buttonWidth + 10
                && y > nextBtnY - 10 && y < nextBtnY + buttonHeight + 10) {
            return 2;
        }
        return 3;
    }

   /**
    * Draws one frame of play: background, blocks, floor tiles, board layer, counters, buttons,
    * cursor, selection, help and the level-end panel.
    */
   private void drawGame(Graphics g) {
        drawBackground(g);
        // append runs every frame; LayerManager removes a layer before adding it again, so the
        // layer is held once.
        layerManager.append(tileLayer);
        for (int i = 0; i < blocks.length; i++) {
            // Only live blocks are drawn; run() updates a block's x and y during slides and falls.
            if (blockSpecs[i][0] != 0 && blockSpecs[i][1] != 0 && blockSpecs[i][2] != 0) {
                tilesAnim.drawCell(g, blocks[i].frame, 0, blocks[i].x, blocks[i].y + 96, 0);
            }
        }

        // Fills rows 10 to 13 of 24-pixel cells, y 240 to 312, below the board.
        for (int col = 0; col < gridCols; col++) {
            for (int row = 0; row < 4; row++) {
                g.drawImage(tileset, scaleX(0) + col * 24, 24 * (row + 10), 0);
            }
        }

        layerManager.paint(g, 0, 0);
        fontWhite.drawString(g, "Moves Left: " + movesLeft, scaleX(20), 295, 0);
        // Minutes and seconds without padding, so 1 minute 5 seconds shows as 1:5.
        fontWhite.drawString(g, "" + elapsedMinutes + ":" + elapsedSeconds, scaleX(68), 295, 0);
        g.setColor(255, 255, 255);
        fontWhite.drawString(g, "Level : " + (currentLevel + 1), scaleX(40), 5, 0);
        // Pause at (4, 288) and restart at (208, 288), from scaleX(2), scaleX(87) and scaleY(90).
        menuObjectsAnim.drawCell(g, 16, pressedPause ? 1 : 0, scaleX(2), scaleY(90), 0);
        menuObjectsAnim.drawCell(g, 18, pressedRestart ? 1 : 0, scaleX(87), scaleY(90), 0);

        if (!touchMode) {
            if (!falling && !movingLeft && !movingRight && !blockSelected) {
                // The cursor frame is drawn two pixels up and left of its cell.
                g.drawImage(cursorImage, (cursorCol - 1) * 24 - 2, (cursorRow - 1) * 24 - 2 + 96, 0);
            }
        }

        if (blockSelected) {
            blockAnim.draw(g, blocks[selectedBlock].x, blocks[selectedBlock].y + 96, 0, true);
        }

        if (!touchMode && showingHelp) {
            drawPanel(g, 120 - scaleX(70) / 2, 160 - scaleY(50) / 2, scaleX(70), scaleY(50), true);
            fontStrip.drawString(g, "Press 2,4,6,8", 120 - fontStrip.textWidth("Press 2,4,6,8") / 2, scaleY(40), 0);
            fontStrip.drawString(g, "To MOVE CURSOR", 120 - fontStrip.textWidth("To MOVE CURSOR") / 2, scaleY(45), 0);
            fontStrip.drawString(g, "Press 5 To SELECT", 120 - fontStrip.textWidth("Press 5 To SELECT") / 2, scaleY(50), 0);
            fontStrip.drawString(g, "the Block", 120 - fontStrip.textWidth("the Block") / 2, scaleY(55), 0);
        }

        // A win shows for 20 frames, with the objective banner sliding down when a star group was
        // just completed; the last level then goes to the congratulations screen, others to the
        // result screen. A loss shows its message with 'LEFT' below, as in NO MORE MOVES LEFT, for
        // 30 frames.
        if (levelEnded) {
            if (levelSolved) {
                frameCount++;
                if (bonusOffset != 70) {
                    bonusOffset = frameCount * 10;
                }
                // isGroupDone keeps a group's banner from showing again on replays.
                if (showingBonus && !ScoreStore.isGroupDone((currentLevel + 1) / 3 - 1)) {
                    drawPanel(g, 0, -70 + bonusOffset, 240, 70, false);
                    objectiveAnim.drawCell(g, (currentLevel + 1) / 3 + 1, 0, scaleX(10), -60 + bonusOffset, 0);
                    fontStrip.drawString(g, "Collected " + (currentLevel + 1) * 3 + " Stars", scaleX(35), -50 + bonusOffset, 0);
                    fontStrip.drawString(g, "Consecutively", scaleX(36), -35 + bonusOffset, 0);
                }
                if (frameCount == 20) {
                    frameCount = 0;
                    animating = false;
                    levelEnded = false;
                    // The group is marked done so its banner appears only once.
                    if (showingBonus) {
                        ScoreStore.setGroupDone((currentLevel + 1) / 3 - 1, true);
                        showingBonus = false;
                    }
                    bonusOffset = 0;
                    if (currentLevel == 29) {
                        tileDropOffset = 0;
                        tileDropStartY = -50;
                        tileDropping = true;
                        scoreReveal = true;
                        GameState.screenState = 12;
                    } else {
                        scoreReveal = true;
                        GameState.screenState = 6;
                    }
                }
            } else {
                frameCount++;
                drawPanel(g, 120 - scaleX(60) / 2, 160 - scaleY(40) / 2, scaleX(60), scaleY(40), false);
                fontStrip.drawString(g, statusMessage, 120 - fontStrip.textWidth(statusMessage) / 2, 160 - (fontStrip.textHeight(statusMessage) << 1), 0);
                fontStrip.drawString(g, "LEFT", 120 - fontStrip.textWidth("LEFT") / 2 - 3, 160 + fontStrip.textHeight("LEFT"), 0);
                if (frameCount == 30) {
                    frameCount = 0;
                    animating = false;
                    levelEnded = false;
                    statusMessage = "";
                    // A loss starts the result panel at its final y, so it appears without
                    // sliding.
                    slideY = 160;
                    GameState.screenState = 6;
                }
            }
        }
    }

    /**
     * Draws an orange rounded panel with a dark 2-pixel rim and records dialogX and dialogY from w
     * and h alone, as if the panel were centred on the screen, putting the OK button on that
     * panel's top-left corner. A panel 168 wide gives dialogX = 36 - buttonWidth / 2. The last
     * panel drawn decides where pointerReleased looks for OK.
     */
    private void drawPanel(Graphics g, int x, int y, int w, int h, boolean withMenu) {
        dialogX = 120 - w / 2 - buttonWidth / 2;
        dialogY = 160 - h / 2 - buttonHeight / 2;
        g.setColor(28, 9, 42);
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(242, 114, 0);
        g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 10, 10);
        g.setColor(255, 148, 8);
        g.fillRoundRect(x + 4, y + 4, w - 8, h - 8, 10, 10);
        if (withMenu) {
            menuObjectsAnim.drawCell(g, 14, backHighlighted ? 1 : 0, dialogX, dialogY, 0);
        }
    }

   /**
    * Draws the result screen and runs its sequence: after a win the panel slides down 40 pixels
    * per frame to 160, then five frames pass before the star slots, stars, scores and buttons
    * appear; after a loss the panel starts in place and the buttons show at once. The layout
    * computed here is what hitTestResult reads.
    */
   private void drawLevelResult(Graphics g) {
        padY = 5;
        padX = 5;
        centerX = 120;
        centerY = 160;
        titleX = scaleX(33);
        titleY = centerY - winLoseAnim.frameHeight(0) / 2 + winLoseAnim.frameHeight(6) / 2 + padY;
        titleW = winLoseAnim.frameWidth(6);
        titleH = winLoseAnim.frameHeight(6);
        submitBtnX = scaleX(20);
        submitBtnY = centerY + winLoseAnim.frameHeight(0) / 2 - padY;
        feedbackBtnX = scaleX(20);
        feedbackBtnY = centerY + winLoseAnim.frameHeight(0) / 2 + menuRowHeight - padY;
        scoreX = titleX - (padX << 1);
        scoreY = titleY + titleH / 2 + (padY << 1);
        // The shift binds after the addition, so the row of four buttons starts 2 * (buttonWidth +
        // 5) left of centre and is spaced buttonWidth + 5 apart.
        resultBtnX = centerX - (buttonWidth + padX << 1);
        resultBtnY = centerY + winLoseAnim.frameHeight(0) / 2 - (padY << 3);
        banner1X = centerX + winLoseAnim.frameWidth(0) / 2 - bannerAnim.frameWidth(0) + padX;
        banner1Y = scaleY(50) - bannerAnim.frameWidth(0);
        banner2X = centerX - winLoseAnim.frameWidth(0) / 2 - bannerAnim.frameWidth(0) / 4;
        banner2Y = scaleY(50) - bannerAnim.frameWidth(0);
        drawBackground(g);
        // In key mode the first result item stays highlighted while the cursor is on it.
        if (!touchMode && overlayCursor == 1) {
            pressedFacebook = true;
        }
        winLoseAnim.drawCell(g, 0, 0, centerX, slideY + slideOffset - (padY << 1), 0);
        winLoseAnim.drawCell(g, levelSolved ? 2 : 1, 0, centerX - winLoseAnim.frameWidth(2) / 2,
                slideY - winLoseAnim.frameHeight(0) / 2 - padY - winLoseAnim.frameHeight(3) + slideOffset, 0);
        if (scoreReveal) {
            if (slideOffset != 160) {
                slideOffset += 40;
            } else {
                scoreReveal = false;
                scoreCounting = true;
                sliding = true;
            }
        }
        if (!scoreReveal) {
            if (sliding) {
                slideTicks++;
            }
            // slideTicks stops at 5 once sliding is cleared, so this block keeps drawing on every
            // later frame.
            if (slideTicks == 5) {
                winLoseAnim.drawCell(g, 4, 0, titleX, titleY, 0);
                winLoseAnim.drawCell(g, 4, 0, titleX + (titleW + 2), titleY, 0);
                winLoseAnim.drawCell(g, 4, 0, titleX + (titleW + 2 << 1), titleY, 0);
                if (levelSolved) {
                    if (scoreCounting) {
                        // Stars animate one after another. Each star that finishes gets a fixed x
                        // in starX and is drawn static from then on. Slots not reached stay at
                        // -50, off screen. The reveal ends when the last star has finished.
                        starAnims[starIndex].draw(g, titleX + (titleW + 2) * starIndex, titleY, 0, false);
                        if (this.starAnims[starIndex].isFinished()) {
                            starX[starIndex] = titleX + (titleW + 2) * starIndex;
                            starAnims[starIndex].reset();
                            // The reveal stops after starRating stars; with a rating of 2, stars 0
                            // and 1 animate and the third slot stays empty.
                            if (starIndex < starRating - 1) {
                                starIndex++;
                            } else {
                                scoreCounting = false;
                            }
                        }
                    }
                    // Finished stars stay drawn at their recorded x.
                    for (int starDraw = 0; starDraw < starRating; starDraw++) {
                        winLoseAnim.drawCell(g, 3, 2, starX[starDraw], titleY, 0);
                    }
                }
                sliding = false;
            }
            if (!sliding) {
                if (levelSolved) {
                    menuObjectsAnim.drawCell(g, 10, pressedSubmit ? 1 : 0, submitBtnX, submitBtnY, 0);
                    menuObjectsAnim.drawCell(g, 9, pressedFeedback ? 1 : 0, feedbackBtnX, feedbackBtnY, 0);
                    fontStrip.drawString(g, new StringBuffer().append("Best Score  ").append(ScoreStore.getBestScore(currentLevel)).toString(), scoreX, scoreY, 0);
                    fontStrip.drawString(g, new StringBuffer().append("Level Score ").append(levelScore).toString(), scoreX, scoreY + padY * 3, 0);
                    fontStrip.drawString(g, new StringBuffer().append("Bonus Score ").append(bonusScore).toString(), scoreX, scoreY + padY * 6, 0);
                    g.setColor(41, 20, 61);
                    g.fillRect(scoreX, scoreY + padY * 9, scaleX(42), 3);
                    fontStrip.drawString(g, new StringBuffer().append("Total Score ").append(totalScore).toString(), scoreX, scoreY + padY * 11, 0);
                    fontStrip.drawString(g, "Overall Score", scoreX + (padX << 1), scoreY + padY * 14, 0);
                    fontStrip.drawString(g, "" + overallScore, scoreX + padX * 7, scoreY + padY * 17, 0);
                    if (GameState.showHint) {
                        hintAnim.draw(g, 0, 20, 20, false);
                    }
                }
                if (levelSolved) {
                    // Request outcome panels draw over the scores with an OK button;
                    // pointerReleased and the soft keys dismiss them.
                    if (GameState.commError) {
                        drawPanel(g, 120 - scaleX(60) / 2, 160 - scaleY(35) / 2, scaleX(60), scaleY(35), true);
                        fontStrip.drawString(g, "COMMUNICATION", centerX - fontStrip.textWidth("COMMUNICATION") / 2,
                                centerY - fontStrip.textHeight("COMMUNICATION ERROR"), 0);
                        fontStrip.drawString(g, "ERROR", centerX - fontStrip.textWidth("ERROR") / 2, centerY + scaleY(3), 0);
                    }
                    if (GameState.screenState == 6 && GameState.submitDone && GameState.submitted && !GameState.connected) {
                        drawPanel(g, 120 - scaleX(60) / 2, 160 - scaleY(35) / 2, scaleX(60), scaleY(35), true);
                        fontStrip.drawString(g, "SCORE SUBMITTED", centerX - fontStrip.textWidth("SCORE SUBMITTED") / 2,
                                centerY - (fontStrip.textHeight("SCORE SUBMITTED") << 1), 0);
                        fontStrip.drawString(g, "SUCCESSFULLY", centerX - fontStrip.textWidth("SUCCESSFULLY") / 2,
                                centerY - fontStrip.textHeight("SUCCESSFULLY") + padY, 0);
                    }
                    if (GameState.screenState == 6 && GameState.submitDone && GameState.feedbackSent && !GameState.connected) {
                        drawPanel(g, 120 - scaleX(60) / 2, 160 - scaleY(35) / 2, scaleX(60), scaleY(35), true);
                        fontStrip.drawString(g, "FEEDBACK SUBMITTED", centerX - fontStrip.textWidth("FEEDBACK SUBMITTED") / 2,
                                centerY - (fontStrip.textHeight("SCORE SUBMITTED") << 1), 0);
                        fontStrip.drawString(g, "SUCCESSFULLY", centerX - fontStrip.textWidth("SUCCESSFULLY") / 2,
                                centerY - fontStrip.textHeight("SUCCESSFULLY") + padY, 0);
                    }
                }
                menuObjectsAnim.drawCell(g, 13, pressedFacebook ? 1 : 0, resultBtnX, resultBtnY, 0);
                menuObjectsAnim.drawCell(g, 18, pressedRestart ? 1 : 0, resultBtnX + (buttonWidth + padX), resultBtnY, 0);
                menuObjectsAnim.drawCell(g, 17, pressedBack ? 1 : 0, resultBtnX + (buttonWidth + padX << 1), resultBtnY, 0);
                // The fourth button is next after a win and more games after a loss.
                menuObjectsAnim.drawCell(g, levelSolved ? 19 : 12, levelSolved ? (pressedNext ? 1 : 0) : (pressedMoreGames ? 1 : 0),
                        resultBtnX + (buttonWidth + padX) * 3, resultBtnY, 0);
                bannerAnim.drawCell(g, 0, pressedBanner1 ? 1 : 0, banner1X, banner1Y, 0);
                bannerAnim.drawCell(g, 1, pressedBanner2 ? 1 : 0, banner2X, banner2Y, 0);
                if (!levelSolved) {
                    fontStrip.drawString(g, "Victory BLOCK-ed!", scaleX(27), scaleY(30), 0);
                    fontStrip.drawString(g, "Infuse Madness", scaleX(30), scaleY(35), 0);
                    fontStrip.drawString(g, "&", scaleX(47), scaleY(40), 0);
                    fontStrip.drawString(g, "Try Again.", scaleX(36), scaleY(45), 0);
                }
            }
        }
    }

    /**
     * Maps a point to a result action using the layout from the last drawLevelResult: 3 submit and
     * 4 feedback (wins only), 5 to 8 for the bottom row left to right, 10 for a miss.
     */
    private int hitTestResult(int x, int y) {
        if (levelSolved) {
            if (x >= submitBtnX && x <= submitBtnX + menuObjectsAnim.frameWidth(10) && y > submitBtnY && y <= submitBtnY + menuRowHeight) {
                return 3;
            }
            if (x >= feedbackBtnX && x <= feedbackBtnX + menuObjectsAnim.frameWidth(10) && y > feedbackBtnY && y <= feedbackBtnY + menuRowHeight) {
                return 4;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (x > resultBtnX + (buttonWidth + padY) * i && x <= resultBtnX + buttonWidth + (buttonWidth + padX) * i
                    && y > resultBtnY && y <= resultBtnY + buttonHeight) {
                return i + 5;
            }
        }
        return 10;
    }

    /**
     * Draws the pause menu and slides its four items down one after another, 10 pixels per frame:
     * the first from -50 to 90, each next one 40 pixels lower. The slide ends by clearing
     * dialogOpen, which lets the items respond.
     */
    private void drawDialog(Graphics g) {
        dialogSpacing = 10;
        drawBackground(g);
        if (!touchMode) {
            pauseSelected[pauseCursor - 1] = true;
        }
        for (int i = 3; i >= 0; i--) {
            pauseItemX = 120 - menuObjectsAnim.frameWidth(dialogIcons[i]) / 2;
            menuObjectsAnim.drawCell(g, dialogIcons[i], pauseSelected[i] ? 1 : 0, pauseItemX, dialogYs[i], 0);
            pauseSlots[i][0] = pauseItemX;
            pauseSlots[i][1] = dialogYs[i];
        }
        if (dialogOpen) {
            if (dialogIndex < 4) {
                dialogYs[dialogIndex] += 10;
                if (dialogYs[dialogIndex] == dialogTargetY) {
                    dialogIndex++;
                    if (dialogIndex < 4) {
                        dialogYs[dialogIndex] = dialogYs[dialogIndex - 1];
                        dialogTargetY = dialogTargetY + 30 + dialogSpacing;
                    }
                }
            } else {
                dialogOpen = false;
            }
        }
    }

   /**
    * Returns the pause item under the point, 1 to 4, and highlights it; 10 means a miss.
    */
   private int hitTestPause(int x, int y) {
        for (int i = 0; i < 4; i++) {
            int btnX = pauseSlots[i][0];
            int btnY = pauseSlots[i][1];
            int btnW = (i % 2 == 0) ? menuObjectsAnim.frameWidth(0) : menuObjectsAnim.frameWidth(1);
            if (x > btnX && x < btnX + btnW && y > btnY && y < btnY + menuRowHeight) {
                pauseSelected[i] = true;
                return i + 1;
            }
        }
        return 10;
    }

    /**
     * Puts the pause items back above the screen so the next pause slides them in again.
     */
    private void resetPauseMenu() {
        dialogYs[0] = -50;
        dialogYs[1] = -50;
        dialogYs[2] = -50;
        dialogYs[3] = -50;
        dialogIndex = 0;
        dialogTargetY = 90;
    }

    /**
     * Converts a percentage of the 240-pixel width to pixels, rounding down: scaleX(87) = 20880 /
     * 100 = 208.
     */
    private static int scaleX(int p) {
        return p * 240 / 100;
    }

    /**
     * Same for the 320-pixel height: scaleY(90) = 288.
     */
    private static int scaleY(int p) {
        return p * 320 / 100;
    }

   /**
    * Draws the current screen and advances the screen timers, so several screen changes happen
    * here rather than in the input handlers or run().
    */
   public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        switch (GameState.screenState) {
            case 1:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0, 0, 0);
                logoSprite.draw(g, (240 - logoAnim.frameWidth(8)) / 2, (320 - logoAnim.frameHeight(0)) / 2, 0, false);
                introRunning = true;
                // run() counts 50 frames, about 2.5 seconds, before the loading screen.
                if (animTicks == 50) {
                    animTicks = 0;
                    introRunning = false;
                    loadingActive = true;
                    logoAnim.clear();
                    GameState.screenState = 2;
                }
                break;
            case 2:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 240, 320);
                splashAnim.drawCell(g, 0, 0, 0, 0, 0);
                // loadingTicks runs 0 to 50 and is shown doubled, so the text reaches 100 %; at 51
                // the menu opens with its slide.
                fontWhite.drawString(g, new StringBuffer().append("Loading.. ").append(loadingTicks << 1).append(" %").toString(), scaleX(30), scaleY(94), 0);
                if (loadingActive) {
                    loadingTicks++;
                }
                if (loadingTicks == 51) {
                    loadingTicks = 0;
                    loadingActive = false;
                    splashAnim.clear();
                    menuSliding = true;
                    GameState.screenState = 3;
                }
                break;
            case 3:
                drawMenu(g);
                break;
            case 4:
                if (scrollingForward || scrollingBack) {
                    if (scrollingForward) {
                        scrollOffset += 40;
                    }
                    if (scrollingBack) {
                        scrollOffset -= 40;
                    }
                }
                drawLevelSelect(g);
                break;
            case 5:
                if (!showingHelp) {
                    long currentMillis = System.currentTimeMillis();
                    // A second is counted once more than 950 ms has passed, and the clock advances
                    // only while the board is painted; coming back from a pause adds at most one
                    // second for the gap.
                    if (currentMillis - lastTickMillis > 950) {
                        elapsedSeconds++;
                        lastTickMillis = currentMillis;
                    }
                    if (elapsedSeconds == 60) {
                        elapsedMinutes++;
                        elapsedSeconds = 0;
                    }
                    if (elapsedMinutes == 60) {
                        elapsedHours++;
                        elapsedMinutes = 0;
                    }
                }
                drawGame(g);
                if (animating) {
                    drawMatchAnims(g);
                }
                break;
            case 6:
                drawLevelResult(g);
                break;
            case 7:
                centerX = 120;
                centerY = 160;
                padY = 5;
                padX = 5;
                backX = 240 - buttonWidth - padX;
                backY = padY;
                drawBackground(g);
                helpAnim.drawCell(g, 1, 0, centerX, centerY, 0);
                helpAnim.drawFrame(g, 0, centerX - helpAnim.frameWidth(0) / 2, centerY - winLoseAnim.frameHeight(0) / 2 - helpAnim.frameHeight(0) - padY, 0);
                menuObjectsAnim.drawCell(g, 17, backHighlighted ? 1 : 0, backX, backY, 0);
                break;
            case 8:
                drawHighScores(g);
                break;
            case 9:
                drawStarSelect(g);
                break;
            case 10:
                centerX = 120;
                centerY = 160;
                padY = 5;
                padX = 5;
                backX = 240 - buttonWidth - padX;
                backY = padY;
                drawBackground(g);
                aboutAnim.drawFrame(g, 1, centerX, centerY + aboutAnim.frameHeight(0) / 2, 0);
                aboutAnim.drawCell(g, 0, 0, centerX - aboutAnim.frameWidth(0) / 2, centerY - aboutAnim.frameHeight(1) / 2 - aboutAnim.frameHeight(0) / 2 - (padY << 1), 0);
                menuObjectsAnim.drawCell(g, 17, backHighlighted ? 1 : 0, backX, backY, 0);
                break;
            case 11:
                break;
            case 12:
                centerX = 120;
                centerY = 160;
                padY = 5;
                padX = 5;
                backX = 240 - buttonWidth - padX;
                backY = padY;
                likeX = scaleX(53);
                likeY = scaleY(67);
                drawBackground(g);
                congratsAnim.drawCell(g, 4, 0, centerX, centerY, 0);
                congratsAnim.drawCell(g, 0, 0, centerX, centerY - congratsAnim.frameHeight(8) / 2 - congratsAnim.frameHeight(0) / 2 - (padY << 1), 0);
                congratsStarAnim.draw(g, scaleX(50), scaleY(60), 0, true);
                congratsStarAnim.draw(g, scaleX(40), scaleY(60), 0, true);
                congratsStarAnim.draw(g, scaleX(50), scaleY(70), 0, true);
                congratsStarAnim.draw(g, scaleX(80), scaleY(70), 0, true);
                fontStrip.drawWrapped(g, "Not an easy task but you made all the blocks crack. Certainly a genius who is very calculative & strategic as well."
                        + "Not all who played, completed the game, but you belong to a league of the exceptional gamers who give us inspiration to make more challenging games.",
                        scaleX(10), scaleY(20), scaleX(65), scaleY(44), 1);
                fontStrip.drawString(g, "Do Like us", scaleX(57), scaleY(60), 0);
                fontStrip.drawString(g, "on Facebook", scaleX(55), scaleY(63), 0);
                g.drawImage(likeButtonImage, likeX, likeY, 0);
                fontStrip.drawString(g, "Press 5/FIRE to LIKE", scaleX(42), scaleY(78), 0);
                fontWhite.drawString(g, "Or TOUCH to LIKE", scaleX(45), scaleY(83), 0);
                if (tileDropping) {
                    // The tile drops 25 pixels per frame from -50 and stops after 10 frames at
                    // 200, where it is then drawn in place.
                    tileDropOffset += 25;
                    starAnim.draw(g, congratsAnim.frameWidth(4) - yellowTilesAnim.frameWidth(0),
                            tileDropStartY + tileDropOffset, 0, true);
                    if (tileDropOffset == 250) {
                        tileDropping = false;
                    }
                }
                if (!tileDropping) {
                    starAnim.draw(g, congratsAnim.frameWidth(4) - yellowTilesAnim.frameWidth(0),
                            tileDropStartY + tileDropOffset, 0, true);
                }
                menuObjectsAnim.drawCell(g, 14, backHighlighted ? 1 : 0, backX, backY, 0);
                break;
            case 13:
                drawDialog(g);
                break;
            case 14:
                padY = 5;
                padX = 5;
                backX = 240 - buttonWidth - padX;
                backY = padY;
                drawBackground(g);
                fontWhite.drawString(g, "CONCEPT BY:", 120 - fontWhite.textWidth("CONCEPT BY:") / 2, buttonHeight, 0);
                g.setColor(255, 255, 255);
                fontWhite.drawString(g, "SAMPLE GAMES STUDIO", 120 - fontWhite.textWidth("SAMPLE GAMES STUDIO ") / 2, buttonHeight + padY * 6, 0);
                fontWhite.drawString(g, "ART & DESIGN BY:", scaleX(50) - fontStrip.textWidth("ART & DESIGN BY:") / 2, buttonHeight * 3 + padY, 0);
                fontWhite.drawString(g, "ARTIST ONE", scaleX(50) - fontStrip.textWidth("ARTIST ONE") / 2, buttonHeight * 3 + padY * 6, 0);
                fontWhite.drawString(g, "ARTIST TWO", scaleX(50) - fontStrip.textWidth("ARTIST TWO") / 2, buttonHeight * 3 + padY * 10, 0);
                fontWhite.drawString(g, "DEVELOPED BY:", scaleX(50) - fontStrip.textWidth("DEVELOPED BY:") / 2, buttonHeight * 6, 0);
                fontWhite.drawString(g, "DEVELOPER ONE", scaleX(50) - fontStrip.textWidth("DEVELOPER ONE") / 2, buttonHeight * 6 + padY * 5, 0);
                fontWhite.drawString(g, "DEVELOPER TWO", scaleX(50) - fontStrip.textWidth("DEVELOPER TWO") / 2, buttonHeight * 6 + padY * 9, 0);
                fontWhite.drawString(g, "DEVELOPER THREE", scaleX(50) - fontStrip.textWidth("DEVELOPER THREE") / 2, buttonHeight * 6 + padY * 13, 0);
                fontWhite.drawString(g, "SPECIAL THANKS TO", scaleX(50) - fontStrip.textWidth("SPECIAL THANKS TO") / 2, buttonHeight * 9 + (padY << 1), 0);
                fontWhite.drawString(g, "SUPPORTER ONE", scaleX(50) - fontStrip.textWidth("SUPPORTER ONE") / 2, buttonHeight * 9 + padY * 5, 0);
                menuObjectsAnim.drawCell(g, 17, backHighlighted ? 1 : 0, backX, backY, 0);
                break;
            case 15:
                // Phase timing: frames 1 to 59 show phase 1, 61 to 119 phase 2, and past 120 phase
                // 3, after which timing stops and introTicks restarts from 0 for the waits inside
                // the phases. introMode picks the rightward (0) or leftward (1) set of phases.
                if (introActive) {
                    introTicks++;
                    if (introTicks > 0 && introTicks < 60) {
                        introPhase = introMode == 0 ? 1 : 5;
                    } else if (introTicks > 60 && introTicks < 120) {
                        introPhase = introMode == 0 ? 2 : 6;
                    } else if (introTicks > 120) {
                        introPhase = introMode == 0 ? 3 : 7;
                        introTicks = 0;
                        introActive = false;
                    }
                }
                drawBackground(g);
                drawPanel(g, scaleX(50) - scaleX(80) / 2, scaleY(50) - scaleY(80) / 2, scaleX(80), scaleY(80), true);
                switch (introPhase) {
                    case 1:
                        g.drawImage(tileset, scaleX(50) - tileset.getWidth() / 2, scaleY(60), 0);
                        for (int dot = 0; dot < 7; dot++) {
                            g.drawImage(tileset, scaleX(17) + 2 + tileset.getWidth() * dot, scaleY(60) + (tileset.getHeight() << 1), 0);
                        }
                        tileAnim.drawCell(g, 0, 0, scaleX(50) - tileset.getWidth() / 2, scaleY(60) - tileset.getHeight(), 0);
                        tileAnim.drawCell(g, 0, 0, scaleX(50) - tileset.getWidth() / 2 + tileset.getWidth(), scaleY(60) + tileset.getHeight(), 0);
                        g.drawImage(cursorImage, scaleX(50) - tileset.getWidth() / 2 - 2, scaleY(60) - tileset.getHeight() - 2, 0);
                        fontStrip.drawString(g, "1. Move the", scaleX(33), scaleY(15), 0);
                        fontStrip.drawString(g, "cursor on the", scaleX(33), scaleY(20), 0);
                        fontStrip.drawString(g, "Block", scaleX(33), scaleY(25), 0);
                        fontStrip.drawString(g, "Use LEFT/4", scaleX(33), scaleY(35), 0);
                        fontStrip.drawString(g, "RIGHT/6, UP/2", scaleX(33), scaleY(40), 0);
                        fontStrip.drawString(g, "DOWN/8", scaleX(33), scaleY(45), 0);
                        break;
                    case 2:
                        g.drawImage(tileset, scaleX(50) - tileset.getWidth() / 2, scaleY(60), 0);
                        for (int dot = 0; dot < 7; dot++) {
                            g.drawImage(tileset, scaleX(17) + 2 + tileset.getWidth() * dot, scaleY(60) + (tileset.getHeight() << 1), 0);
                        }
                        tileAnim.drawCell(g, 0, 0, scaleX(50) - tileset.getWidth() / 2, scaleY(60) - tileset.getHeight(), 0);
                        tileAnim.drawCell(g, 0, 0, scaleX(50) - tileset.getWidth() / 2 + tileset.getWidth(), scaleY(60) + tileset.getHeight(), 0);
                        fontStrip.drawString(g, "2. Press FIRE/5", scaleX(33), scaleY(15), 0);
                        fontStrip.drawString(g, "to select the", scaleX(33), scaleY(20), 0);
                        fontStrip.drawString(g, "Block", scaleX(33), scaleY(25), 0);
                        fontStrip.drawString(g, "3. Press RIGHT/6", scaleX(33), scaleY(35), 0);
                        fontStrip.drawString(g, "to move the", scaleX(33), scaleY(40), 0);
                        fontStrip.drawString(g, "Block", scaleX(33), scaleY(45), 0);
                        break;
                    case 3:
                        g.drawImage(tileset, scaleX(50) - tileset.getWidth() / 2, scaleY(60), 0);
                        for (int dot = 0; dot < 7; dot++) {
                            g.drawImage(tileset, scaleX(17) + 2 + tileset.getWidth() * dot, scaleY(60) + (tileset.getHeight() << 1), 0);
                        }
                        // The demo block moves 6 pixels per frame, 24 right and then 24 down,
                        // waits 10 frames and then bursts in phase 4.
                        if (introOffsetX != 24) {
                            introOffsetX += 6;
                        }
                        tileAnim.drawCell(g, 0, 0, scaleX(50) - tileset.getWidth() / 2 + introOffsetX, scaleY(60) - tileset.getHeight() + introOffsetY, 0);
                        tileAnim.drawCell(g, 0, 0, scaleX(50) - tileset.getWidth() / 2 + tileset.getWidth(), scaleY(60) + tileset.getHeight(), 0);
                        if (introOffsetX == 24) {
                            if (introOffsetY != 24) {
                                introOffsetY += 6;
                            } else {
                                introTicks++;
                                if (introTicks == 10) {
                                    introPhase = 4;
                                }
                            }
                        }
                        break;
                    case 4:
                        g.drawImage(tileset, scaleX(50) - tileset.getWidth() / 2, scaleY(60), 0);
                        for (int dot = 0; dot < 7; dot++) {
                            g.drawImage(tileset, scaleX(17) + 2 + tileset.getWidth() * dot, scaleY(60) + (tileset.getHeight() << 1), 0);
                        }
                        matchAnim.draw(g, scaleX(50) - tileset.getWidth() / 2 + introOffsetX, scaleY(60) - tileset.getHeight() + introOffsetY, 0, false);
                        matchAnim.draw(g, scaleX(50) - tileset.getWidth() / 2 + tileset.getWidth(), scaleY(60) + tileset.getHeight(), 0, false);
                        // After the first burst the leftward demo starts from phase 5 with the
                        // offsets reset and phase timing on again.
                        if (matchAnim.isFinished()) {
                            matchAnim.reset();
                            introPhase = 5;
                            introMode = 1;
                            introOffsetX = 0;
                            introOffsetY = 0;
                            introActive = true;
                        }
                        break;
                    case 5:
                        g.drawImage(tileset, scaleX(50) - tileset.getWidth() / 2, scaleY(60), 0);
                        for (int dot = 0; dot < 7; dot++) {
                            g.drawImage(tileset, scaleX(17) + 2 + tileset.getWidth() * dot, scaleY(60) + (tileset.getHeight() << 1), 0);
                        }
                        tileAnim.drawCell(g, 2, 0, scaleX(50) - tileset.getWidth() / 2, scaleY(60) - tileset.getHeight(), 0);
                        tileAnim.drawCell(g, 2, 0, scaleX(50) - tileset.getWidth() / 2 - tileset.getWidth(), scaleY(60) + tileset.getHeight(), 0);
                        g.drawImage(cursorImage, scaleX(50) - tileset.getWidth() / 2 - 2, scaleY(60) - tileset.getHeight() - 2, 0);
                        fontStrip.drawString(g, "1. Move the", scaleX(33), scaleY(15), 0);
                        fontStrip.drawString(g, "cursor on the", scaleX(33), scaleY(20), 0);
                        fontStrip.drawString(g, "Block", scaleX(33), scaleY(25), 0);
                        fontStrip.drawString(g, "Use LEFT/4", scaleX(33), scaleY(35), 0);
                        fontStrip.drawString(g, "RIGHT/6, UP/2", scaleX(33), scaleY(40), 0);
                        fontStrip.drawString(g, "DOWN/8", scaleX(33), scaleY(45), 0);
                        break;
                    case 6:
                        g.drawImage(tileset, scaleX(50) - tileset.getWidth() / 2, scaleY(60), 0);
                        for (int dot = 0; dot < 7; dot++) {
                            g.drawImage(tileset, scaleX(17) + 2 + tileset.getWidth() * dot, scaleY(60) + (tileset.getHeight() << 1), 0);
                        }
                        tileAnim.drawCell(g, 2, 0, scaleX(50) - tileset.getWidth() / 2, scaleY(60) - tileset.getHeight(), 0);
                        tileAnim.drawCell(g, 2, 0, scaleX(50) - tileset.getWidth() / 2 - tileset.getWidth(), scaleY(60) + tileset.getHeight(), 0);
                        fontStrip.drawString(g, "2. Press FIRE/5", scaleX(33), scaleY(15), 0);
                        fontStrip.drawString(g, "to select the", scaleX(33), scaleY(20), 0);
                        fontStrip.drawString(g, "Block", scaleX(33), scaleY(25), 0);
                        fontStrip.drawString(g, "3. Press LEFT/4", scaleX(33), scaleY(35), 0);
                        fontStrip.drawString(g, "to move the", scaleX(33), scaleY(40), 0);
                        fontStrip.drawString(g, "Block", scaleX(33), scaleY(45), 0);
                        break;
                    case 7:
                        g.drawImage(tileset, scaleX(50) - tileset.getWidth() / 2, scaleY(60), 0);
                        for (int dot = 0; dot < 7; dot++) {
                            g.drawImage(tileset, scaleX(17) + 2 + tileset.getWidth() * dot, scaleY(60) + (tileset.getHeight() << 1), 0);
                        }
                        if (introOffsetX != 24) {
                            introOffsetX += 6;
                        }
                        tileAnim.drawCell(g, 2, 0, scaleX(50) - tileset.getWidth() / 2 - introOffsetX, scaleY(60) - tileset.getHeight() + introOffsetY, 0);
                        tileAnim.drawCell(g, 2, 0, scaleX(50) - tileset.getWidth() / 2 - tileset.getWidth(), scaleY(60) + tileset.getHeight(), 0);
                        if (introOffsetX == 24) {
                            if (introOffsetY != 24) {
                                introOffsetY += 6;
                            } else {
                                introTicks++;
                                if (introTicks == 10) {
                                    introPhase = 8;
                                    // A fresh burst animation is made for the second demo.
                                    matchAnim = new AnimatedSprite(colorBlastAnim, 2);
                                }
                            }
                        }
                        break;
                    case 8:
                        g.drawImage(tileset, scaleX(50) - tileset.getWidth() / 2, scaleY(60), 0);
                        for (int dot = 0; dot < 7; dot++) {
                            g.drawImage(tileset, scaleX(17) + 2 + tileset.getWidth() * dot, scaleY(60) + (tileset.getHeight() << 1), 0);
                        }
                        matchAnim.draw(g, scaleX(50) - tileset.getWidth() / 2 - introOffsetX, scaleY(60) - tileset.getHeight() + introOffsetY, 0, false);
                        matchAnim.draw(g, scaleX(50) - tileset.getWidth() / 2 - tileset.getWidth(), scaleY(60) + tileset.getHeight(), 0, false);
                        if (matchAnim.isFinished()) {
                            matchAnim.reset();
                            introMode = 0;
                            introPhase = 9;
                        }
                        break;
                    case 9:
                        // Final page; it stays until OK or the left soft key starts the level.
                        fontStrip.drawString(g, "Thats All!", scaleX(50) - fontStrip.textWidth("Thats All!     ") / 2, scaleY(35), 0);
                        fontStrip.drawString(g, "Kindly proceed to play", scaleX(50) - fontStrip.textWidth("Kindly proceed to play     ") / 2, scaleY(40), 0);
                        fontStrip.drawString(g, "the Game", scaleX(50) - fontStrip.textWidth("the Game     ") / 2, scaleY(45), 0);
                        break;
                }
                break;
        }
    }

    /**
     * Game loop: every 50 ms it requests a repaint, then steps the slide and fall animations. A
     * slide offsets the block by 0, 8, 16 and 24 pixels over four ticks and commits at 32; a fall
     * uses 0, 12 and 24 and commits at 36. The steps must keep dividing these totals exactly or
     * the commit never happens.
     */
    public final void run() {
        while (true) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            repaint();
            if (introRunning) {
                animTicks++;
            }
            if (movingLeft) {
                int blockRow = blocks[selectedBlock].row;
                int blockCol = blocks[selectedBlock].col;
                // x is measured from the old column, so after the commit it already equals the new
                // column's position.
                int newX = (blockCol - 1) * 24;
                newX -= animTicks;
                blocks[selectedBlock].x = newX;
                animTicks += 8;
                if (animTicks == 32) {
                    // Commit: the old cell empties, the neighbour takes the type, spec and block
                    // move one column, and checkMatches settles the board.
                    grid[blockRow - 1][blockCol - 1] = 0;
                    grid[blockRow - 1][blockCol - 2] = blocks[selectedBlock].type;
                    blockSpecs[selectedBlock][0] = blockCol - 1;
                    blocks[selectedBlock].col--;
                    animTicks = 0;
                    movingLeft = false;
                    if (!touchMode) {
                        cursorCol--;
                    }
                    checkMatches();
                }
            }
            if (movingRight) {
                int blockRow = blocks[selectedBlock].row;
                int blockCol = blocks[selectedBlock].col;
                int newX = (blockCol - 1) * 24;
                newX += animTicks;
                blocks[selectedBlock].x = newX;
                animTicks += 8;
                if (animTicks == 32) {
                    grid[blockRow - 1][blockCol - 1] = 0;
                    grid[blockRow - 1][blockCol] = blocks[selectedBlock].type;
                    blockSpecs[selectedBlock][0] = blockCol + 1;
                    blocks[selectedBlock].col++;
                    animTicks = 0;
                    movingRight = false;
                    if (!touchMode) {
                        cursorCol++;
                    }
                    checkMatches();
                }
            }
            if (falling) {
                // A fall moves one row per pass; checkMatches at the end starts the next fall or
                // the matching.
                int blockRow = blocks[fallingIndex].row;
                int newY = (blockRow - 1) * 24;
                newY += animTicks;
                blocks[fallingIndex].y = newY;
                animTicks += 12;
                if (animTicks == 36) {
                    grid[blocks[fallingIndex].row - 1][blocks[fallingIndex].col - 1] = 0;
                    grid[blocks[fallingIndex].row][blocks[fallingIndex].col - 1] = blocks[fallingIndex].type;
                    blockSpecs[fallingIndex][1]++;
                    blocks[fallingIndex].row++;
                    animTicks = 0;
                    falling = false;
                    checkMatches();
                }
            }
        }
    }

    public final void constructorMainApp() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public final void startMainApp() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public final void resumeMainApp() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
