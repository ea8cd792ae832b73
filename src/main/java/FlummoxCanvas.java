/*
 * Drives the game's screens on a fixed 400 by 240 canvas. Behaviour is chosen by
 * GameState.screenState: splash and loading, the main menu, level select, a 10 by 6 board of
 * sliding colour blocks, results, and several side panels. The run loop sleeps 50 ms, requests a
 * repaint and advances the slide and fall animations, while paint draws the current state and
 * switches state when its frame counters run out. Touch handlers record presses as highlight flags
 * and act on release, testing against positions that the previous paint stored in fields, so a
 * screen must be painted once before its taps land. Level layouts come from bundled text
 * resources, star and score progress from ScoreStore, and score or feedback goes out through
 * HttpRequest.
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
 * Only the three Callback methods at the end of the class come from that interface, and each of
 * them throws. Runnable supplies the animation loop in run, and CommandListener receives OK from
 * the name and feedback forms.
 */
public final class FlummoxCanvas extends Canvas implements Callback, Runnable, CommandListener {

    private MIDlet midlet;
    private TiledLayer board;
    private LayerManager layers;
    private Image tileImage;
    private Image facebookImage;
    /**
     * Parallel to blockPositions by index. A Block keeps its column and row after it is cleared,
     * which is where drawClearingBlocks places its blast.
     */
    private Block blocks[];
    private int movesLeft;
    /**
     * One entry per block: column and row, both 1-based, then the colour type. A cleared block
     * becomes 0,0,0, and the loops skip entries whose column and row are both 0.
     */
    private int blockPositions[][];
    /**
     * Board cells as [row][column], 0-based. They hold the terrain digits from the level text,
     * with each block's type written over its own cell. A block may slide or fall only into a cell
     * holding 0.
     */
    private int grid[][];
    /**
     * Top-left of the nine main-menu icons as last drawn, read back by pickMenuItem. Slots 0 to 3
     * are the dropping column and slots 4 to 8 the bottom row.
     */
    private int menuSlots[][];
    private int levelSlots[][];
    /**
     * Pressed highlight for the four side-panel items, indexed like levelSlots.
     */
    private boolean levelSelected[];
    private int pointerX;
    private int pointerY;
    private int lastPointerX;
    /**
     * Index of the block that is falling, set by findMatchingBlocks and advanced by run.
     */
    private int fallingIndex;
    /**
     * Shared counter. During the splash it counts run ticks up to 50; during play it is the pixel
     * offset of the sliding or falling block. Each use resets it to 0 when done, which the other
     * relies on because both only add to it.
     */
    private int animFrame;
    private int frameCounter;
    private int scrollOffset;
    private int boardWidth;
    private int boardHeight;
    private int hours;
    private int minutes;
    private int seconds;
    private int elapsedTime;
    /**
     * Index of the block last hit on the board; the slide animation in run moves this block.
     */
    private int currentBlock;
    /**
     * Time of the last counted second, compared against the clock in paint for the level timer.
     */
    private long lastTickTime;
    /**
     * Level index 0 to 29; the player sees currentLevel + 1.
     */
    int currentLevel;
    private boolean movingLeft;
    private boolean movingRight;
    private boolean fallingBlock;
    private boolean slidingBack;
    private boolean slidingForward;
    boolean levelWon;
    private boolean splashRunning;
    /**
     * Set while the end-of-level overlay is drawn over the board; board taps are then routed to
     * the result handling.
     */
    private boolean showingResult;
    /**
     * Pressed highlight for the nine main-menu icons, indexed like menuSlots.
     */
    private boolean blockSelected[];
    private int rowHeight;
    private int buttonHeight;
    private int buttonWidth;
    private int menuX;
    private int menuY;
    private SpriteSheet logoSprite;
    private AnimatedSprite logoAnim;
    private SpriteSheet splashSprite;
    private SpriteSheet levelSelectSprite;
    private SpriteSheet helpSprite;
    private SpriteSheet backgroundSprite;
    private BitmapFont font;
    private BitmapFont whiteFont;
    private SpriteSheet handSprite;
    private AnimatedSprite tapHandAnim;
    private AnimatedSprite slideHandAnim;
    private AnimatedSprite holdHandAnim;
    private SpriteSheet dialogSprite;
    SpriteSheet menuSprite;
    SpriteSheet menuObjectSprite;
    private SpriteSheet colorBlastSprite;
    private SpriteSheet objectiveSprite;
    private SpriteSheet congratulationSprite;
    private SpriteSheet aboutSprite;
    private SpriteSheet tilesSprite;
    private SpriteSheet yellowTilesSprite;
    private SpriteSheet bannerSprite;
    private SpriteSheet buttonSprite;
    private AnimatedSprite moveAnim;
    private AnimatedSprite clearAnim;
    private AnimatedSprite starAnim;
    private AnimatedSprite[] dropAnims;
    private AnimatedSprite yellowTileAnim;
    private AnimatedSprite stampAnim;
    private ScoreStore scoreStore;
    private int blockColumn;
    private int blockRow;
    private boolean showingHint;
    private boolean touchMode;
    private boolean starGroupDone[];
    private HttpRequest httpRequest;
    private String resultMessage;
    Displayable returnScreen;
    /**
     * Random id stored with the player name; submitScore appends the stored id to the name to form
     * the uid.
     */
    private static long playerId;
    private Form nameForm;
    private Form feedbackForm;
    private TextField nameField;
    private TextField feedbackNameField;
    private TextField feedbackText;
    private TextField emailField;
    private Command okCommand;
    private String playerName;
    /**
     * Chooses which of the two forms commandAction validates.
     */
    private boolean feedbackMode;
    private String tileMapText;
    private String levelText;
    private int searchIndex;
    private int endIndex;
    private String storeText;
    private int levelGrid[][];
    /**
     * Item code from the most recent hit test, read by the release handlers.
     */
    private int pressedButton;
    /**
     * True between press and release on the board, so handleBlockTap only selects on the press and
     * can move only on the release.
     */
    private boolean pointerHeld;
    /**
     * Rank shown in the first leaderboard row, starting at 1.
     */
    private int menuPage = 1;
    /**
     * Objective page, 0 to 7, each page showing three star groups.
     */
    private int objectivePage = 0;
    private int activeMenuItem = 1;
    private int selectedSlot = 1;
    private int introStep = 1;
    /**
     * Indices of blocks whose blast is playing. 100 marks an empty slot because it is no valid
     * block index, and resetInputState refills every slot with 100. Eight slots limit how many
     * blasts one settle can draw.
     */
    private int matchQueue[] = new int[]{100, 100, 100, 100, 100, 100, 100, 100};
    private boolean clearingBlocks;
    private boolean boardCleared;
    private int totalScore;
    private int bonusScore;
    private int timeScore;
    private int levelScore;
    private int starRating;
    private boolean startingLevel;
    /**
     * Frames shown on the loading screen; the percentage drawn is twice this value.
     */
    private int loadProgress = 0;
    private boolean loadingActive;
    private int introOffset = 0;
    private int lineGap;
    private int rowGap;
    private int columnX;
    private int menuBottomY;
    /**
     * Sprite frame ids of the nine menu icons, in slot order.
     */
    private int[] menuIconIds = new int[]{0, 1, 2, 3, 13, 12, 15, 11, 14};
    private int dropIndex = 0;
    private int itemX;
    /**
     * Y at which the dropping menu icon stops; it grows by 40 for each later icon.
     */
    private int dropTargetY = 20;
    /**
     * Icons start at y -50, above the top edge, so they fall into view.
     */
    private int[] itemY = new int[]{-50, -50, -50, -50};
    private boolean backPressed;
    private int backButtonX;
    private int backButtonY;
    /**
     * Scratch sum used by updateStarGroups and reset to 0 after each group.
     */
    private int starSum = 0;
    private int trophyOffset;
    private int trophyY;
    private boolean showingTrophy;
    private int facebookX;
    private int facebookY;
    private int option1X;
    private int option1Y;
    private int option2X;
    private int option2Y;
    private int option3X;
    private int option3Y;
    private boolean option2Pressed;
    private boolean option3Pressed;
    private String[] tableHeaders = new String[]{"RANK", "NAME", "SCORE", "COUNTRY"};
    private int menuBaseX;
    private int menuBaseY;
    private int gridStartX;
    private int gridStartY;
    private int numberX;
    private int numberY;
    private int cellHeight;
    private int cellWidth;
    /**
     * Top-left of each of the 30 level cells as last drawn, including the scroll, read by
     * findLevelSlot.
     */
    private int[][] cellPositions = new int[30][2];
    private boolean[] cellRevealed = new boolean[30];
    private boolean menuItem1Pressed;
    private boolean menuItem2Pressed;
    private boolean leftArrowPressed;
    private int pageIndex = 1;
    private int pageOffset = 0;
    private boolean showingBanner;
    private int bannerY = 0;
    private boolean helpPressed;
    private int dialogX;
    private int dialogY;
    private boolean shareButtonPressed = false;
    private boolean rankButtonPressed = false;
    private boolean sortButtonPressed = false;
    private boolean replayPressed = false;
    private boolean nextLevelPressed = false;
    private int centerX;
    private int centerY;
    private int panelY;
    private int trophyX;
    private int trophyY2;
    private int trophyWidth;
    private int trophyHeight;
    private int padding;
    private int spacing;
    private int rightButtonX;
    private int rightButtonY;
    private int submitX;
    private int submitY;
    private int scoreX;
    private int scoreY;
    private int bottomLeftX;
    private int bottomLeftY;
    /**
     * How far the result panel has slid down, in steps of 30 up to 120.
     */
    private int panelOffset = 0;
    /**
     * Frames since the result panel stopped sliding; the star slots appear when it reaches 5.
     */
    private int panelTicks = 0;
    private boolean panelOpening;
    private boolean trophyReveal;
    private boolean starsAnimating;
    private int facebookBtnX;
    private int facebookBtnY;
    private int moreGamesX;
    private int moreGamesY;
    private boolean facebookPressed;
    private boolean moreGamesPressed;
    /**
     * Star slot whose drop animation is playing, 0 up to starRating - 1.
     */
    private int dropCount = 0;
    /**
     * X of each star after it has dropped. -50 keeps stars that have not dropped off screen.
     */
    private int[] trophyXs = new int[]{-50, -50, -50};
    private boolean sidePanelOpen;
    /**
     * Sprite frame ids of the four side-panel items.
     */
    private int[] sideIconIds = new int[]{7, 8, 6, 4};
    private int[] sideItemY = new int[]{-50, -50, -50, -50};
    private int itemCenterX;
    /**
     * Y at which the dropping side-panel item stops; it grows by 50 for each later item.
     */
    private int dropTarget = 20;
    private int sidePad;
    /**
     * Side-panel item now dropping; 4 means all have landed.
     */
    private int animIndex = 0;
    /**
     * Frame counter for the tutorial steps.
     */
    private int frameTicks;
    private int slideX;
    private int slideY;
    /**
     * True while frameTicks is stepping the tutorial through its timed steps.
     */
    private boolean animating = true;
    private boolean tutorialDone;
    /**
     * Tutorial step 1 to 9, chosen by paint.
     */
    private int animStep;
    /**
     * 0 during the tutorial's first pass (steps 1 to 3) and 1 during the second pass (steps 5 to
     * 7).
     */
    private int reverseFlag;

    /**
     * Loads the sheets and fonts every screen uses and leaves the screen-specific sheets empty for
     * later load calls. It builds the tiled board layer, then reads the level and store text files
     * and works out which star groups are complete. This means the GameState links and
     * starGroupDone are ready before any screen is drawn.
     */
    public FlummoxCanvas(MIDlet mIDlet) {
        setFullScreenMode(true);
        touchMode = true;
        midlet = mIDlet;
        animFrame = 0;
        frameCounter = 0;
        currentBlock = 0;
        fallingBlock = false;
        movingLeft = false;
        movingRight = false;
        slidingBack = false;
        slidingForward = false;
        splashRunning = false;
        showingResult = false;
        boardHeight = 6;
        boardWidth = 10;
        logoSprite = new SpriteSheet();
        logoSprite.load(SpriteSheet.readResource("/logo.AF"), true);
        splashSprite = new SpriteSheet();
        logoAnim = new AnimatedSprite(logoSprite, 0);
        helpSprite = new SpriteSheet();
        backgroundSprite = new SpriteSheet();
        backgroundSprite.load(SpriteSheet.readResource("/gamebg.AF"), true);
        levelSelectSprite = new SpriteSheet();
        font = new BitmapFont(SpriteSheet.readResource("/fontstrip.AF"), "0123456789!@$%&()/,:.+=-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", true);
        whiteFont = new BitmapFont(SpriteSheet.readResource("/fontstripWhite.AF"), "0123456789!@$%&()/,:.+=-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", true);
        dialogSprite = new SpriteSheet();
        dialogSprite.load(SpriteSheet.readResource("/winANDloose.AF"), true);
        buttonSprite = new SpriteSheet();
        buttonSprite.load(SpriteSheet.readResource("/criclebtn.AF"), true);
        menuObjectSprite = new SpriteSheet();
        menuSprite = new SpriteSheet();
        objectiveSprite = new SpriteSheet();
        congratulationSprite = new SpriteSheet();
        yellowTilesSprite = new SpriteSheet();
        yellowTilesSprite.load(SpriteSheet.readResource("/yellow tiles.AF"), true);
        stampAnim = new AnimatedSprite(congratulationSprite, 3);
        yellowTileAnim = new AnimatedSprite(yellowTilesSprite, 0);
        handSprite = new SpriteSheet();
        handSprite.load(SpriteSheet.readResource("/handanimation.AF"), true);
        tapHandAnim = new AnimatedSprite(handSprite, 0);
        slideHandAnim = new AnimatedSprite(handSprite, 1);
        holdHandAnim = new AnimatedSprite(handSprite, 2);
        aboutSprite = new SpriteSheet();
        clearAnim = new AnimatedSprite(colorBlastSprite, 0);
        starAnim = new AnimatedSprite(dialogSprite, 7);
        bannerSprite = new SpriteSheet();
        bannerSprite.load(SpriteSheet.readResource("/banner.AF"), true);
        // Three star-drop animations, one per star slot on the result panel, all from sequence 3
        // of the dialog sheet.
        dropAnims = new AnimatedSprite[3];
        for (int i = 0; i < 3; i++) {
            dropAnims[i] = new AnimatedSprite(dialogSprite, 3);
        }
        colorBlastSprite = new SpriteSheet();
        tilesSprite = new SpriteSheet();
        colorBlastSprite.load(SpriteSheet.readResource("/colorblast.AF"), true);
        tilesSprite.load(SpriteSheet.readResource("/tiles.AF"), true);
        // Height used to hit-test the tall menu, result and side-panel buttons.
        rowHeight = 34;
        buttonWidth = buttonSprite.frameWidth(0);
        buttonHeight = buttonSprite.frameHeight(0);
        menuX = 10;
        menuY = 10;
        // A failed image load is only printed, not rethrown.
        try {
            tileImage = Image.createImage("/tileset.png");
        } catch (IOException e) {

            e.printStackTrace();
        }
        try {
            facebookImage = Image.createImage("/facebook-like-btn.png");
        } catch (IOException e) {

            e.printStackTrace();
        }
        // Ten columns by six rows of 36-pixel cells give a 360 by 216 board at the top-left. The
        // strip below 216 holds the floor row and the counters.
        board = new TiledLayer(boardWidth, boardHeight, tileImage, 36, 36);
        board.setPosition(0, 0);
        layers = new LayerManager();
        // The view window covers the whole screen, so layers paint at screen coordinates.
        layers.setViewWindow(0, 0, 400, 240);
        scoreStore = new ScoreStore();
        // Level 0 is unlocked each time the canvas is built, so the first level can always be
        // chosen.
        ScoreStore.unlockLevel(0, true);
        menuSlots = new int[9][2];
        blockSelected = new boolean[9];
        levelSlots = new int[4][2];
        levelSelected = new boolean[4];
        starGroupDone = new boolean[10];
        // loadTileMap must run before any loadLevel, because loadLevel searches the text it
        // stores.
        loadTileMap();
        updateStarGroups();
        loadStoreConfig();
    }

    private static boolean isValidEmail(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        // The @ and space checks come before any index arithmetic, so atIndex below is never -1.
        if (str.indexOf("@") == -1) {
            return false;
        }
        if (str.indexOf(" ") != -1) {
            return false;
        }
        // atIndex is the first @, so any later @ falls inside the domain and is rejected further
        // down.
        int length = str.length();
        int atIndex = str.indexOf("@");
        String localPart = str.substring(0, atIndex);
        String domain = str.substring(atIndex + 1, length);
        if (localPart.length() == 0 || domain.length() == 0) {
            return false;
        }
        // Both parts are non-empty at this point, so atIndex - 1 and atIndex + 1 are valid
        // indices.
        if (str.charAt(atIndex - 1) == '.') {
            return false;
        }
        if (str.charAt(atIndex + 1) == '.') {
            return false;
        }
        if (domain.indexOf(".") == -1) {
            return false;
        }
        // prev holds the previous domain character, and two dots in a row return false.
        char prev = 0;
        for (int i = 0; i < domain.length(); i++) {
            char ch = domain.charAt(i);
            if (ch == '.') {
                if (ch == prev) {
                    return false;
                }
            }
            prev = ch;
        }
        if (domain.indexOf("@") != -1) {
            return false;
        }
        // Walks forward from index 1 to the last dot of the domain. For mail.co.uk the dots are at
        // 4 and 7, so prevDot ends at 7 and the last label is uk.
        int prevDot = 0;
        while (true) {
            int dotIndex = domain.indexOf(".", prevDot + 1);
            if (dotIndex == prevDot || dotIndex == -1) {
                break;
            }
            prevDot = dotIndex;
        }
        // The last label must be 2 to 5 characters long: com passes, while c and abcdef fail.
        String tldPart = domain.substring(prevDot + 1);
        if (tldPart.length() <= 1 || tldPart.length() >= 6) {
            return false;
        }
        // Each character of the part before the @ must be a digit, an ASCII letter, a dot, a
        // hyphen or an underscore, and a dot may not follow another dot.
        char prevLocalChar = 0;
        for (int i = 0; i < localPart.length(); i++) {
            char localChar = localPart.charAt(i);
            if ((localChar < '0' || localChar > '9') && ((localChar < 'A' || localChar > 'Z') && ((localChar < 'a' || localChar > 'z') && localChar != '.' && localChar != '-' && localChar != '_'))) {
                return false;
            }
            if (localChar == '.' && localChar == prevLocalChar) {
                return false;
            }
            prevLocalChar = localChar;
        }
        return true;
    }

    /**
     * Handles OK on the two forms. In name mode the name must be 3 to 7 characters. In feedback
     * mode the name must be 3 to 15 characters, the feedback 1 to 150 characters, and the email
     * must pass isValidEmail. Each failure shows an alert with timeout Alert.FOREVER and returns
     * to the same form.
     */
    @Override // javax.microedition.lcdui.CommandListener
    public final void commandAction(Command command, Displayable displayable) {
        // In name mode the length checks run in this order: too short (1 or 2 characters), too
        // long (over 7), then empty. Passing the form as the alert's next screen returns the user
        // to that form when the alert is dismissed.
        if (!feedbackMode) {
            Alert nameEmptyAlert = new Alert("INFO", "  PLEASE ENTER YOUR NAME  ", null, AlertType.INFO);
            Alert tooLongAlert = new Alert("INFO", "  CHARACTER LIMIT EXCEEDED MAX 7 CHARACTERS ALLOWED  ", null, AlertType.INFO);
            Alert tooShortAlert = new Alert("INFO", "  PLEASE ENTER ATLEAST 3  CHARACTERS ", null, AlertType.INFO);
            // The name field accepts up to 9 characters, so the 7-character limit is enforced only
            // by this check.
            playerName = nameField.getString();
            if (playerName.length() < 3 && playerName.length() != 0) {
                Display.getDisplay(midlet).setCurrent(tooShortAlert, nameForm);
                tooShortAlert.setTimeout(Alert.FOREVER);
                return;
            } else if (playerName.length() > 7) {
                Display.getDisplay(midlet).setCurrent(tooLongAlert, nameForm);
                tooLongAlert.setTimeout(Alert.FOREVER);
                return;
            } else if (playerName.length() == 0) {
                Display.getDisplay(midlet).setCurrent(nameEmptyAlert, nameForm);
                nameEmptyAlert.setTimeout(Alert.FOREVER);
                return;
            } else if (playerName.length() != 0 && command.getLabel().equals("OK")) {
                playerName = nameField.getString();
                if (!playerName.equals("")) {
                    Random random = new Random();
                    random.setSeed(System.currentTimeMillis());
                    // Random id from 1 to 1000000: the double scaled by one million truncates to 0
                    // to 999999, and the +1 shifts that range up by one.
                    playerId = (long) (1.0E6d * random.nextDouble()) + 1;
                    // The record store is opened around the two saves and closed before
                    // submitScore, which opens it again itself.
                    ScoreStore.open();
                    ScoreStore.saveName(playerName);
                    ScoreStore.saveId(playerId);
                    ScoreStore.close();
                    submitScore();
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
                return;
            } else {
                return;
            }
        }
        // In feedback mode the checks run name first, then the feedback text, then the email, and
        // the first failure shows its alert.
        Alert nameEmptyAlert = new Alert("INFO", " PLEASE ENTER YOUR NAME ", null, AlertType.INFO);
        Alert nameTooShortAlert = new Alert("INFO", " PLEASE ENTER ATLEAST 3 CHARACTERS  ", null, AlertType.INFO);
        Alert nameTooLongAlert = new Alert("INFO", " CHARACTER LIMIT EXCEEDED MAX 15 CHARACTERS ALLOWED ", null, AlertType.INFO);
        Alert invalidEmailAlert = new Alert("INFO", " ENTER A VALID EMAIL ADDRESS ", null, AlertType.INFO);
        Alert feedbackEmptyAlert = new Alert("INFO", " YOU CANT LEAVE FEEDBACK  FIELD EMPTY  ", null, AlertType.INFO);
        Alert feedbackTooLongAlert = new Alert("INFO", " CHARACTER LIMIT EXCEEDED MAX 150  CHARACTERS ALLOWED ", null, AlertType.INFO);
        String label = command.getLabel();
        // An empty name gets past this test and the next one, and is caught by the third.
        if (feedbackNameField.getString().length() < 3 && feedbackNameField.getString().length() != 0) {
            Display.getDisplay(midlet).setCurrent(nameTooShortAlert, feedbackForm);
            nameTooShortAlert.setTimeout(Alert.FOREVER);
            return;
        }
        if (feedbackNameField.getString().length() > 15) {
            Display.getDisplay(midlet).setCurrent(nameTooLongAlert, feedbackForm);
            nameTooLongAlert.setTimeout(Alert.FOREVER);
            return;
        }
        if (feedbackNameField.getString().length() == 0) {
            Display.getDisplay(midlet).setCurrent(nameEmptyAlert, feedbackForm);
            nameEmptyAlert.setTimeout(Alert.FOREVER);
            return;
        }
        if (feedbackText.getString().length() == 0) {
            Display.getDisplay(midlet).setCurrent(feedbackEmptyAlert, feedbackForm);
            feedbackEmptyAlert.setTimeout(Alert.FOREVER);
            return;
        }
        if (feedbackText.getString().length() > 150) {
            Display.getDisplay(midlet).setCurrent(feedbackTooLongAlert, feedbackForm);
            feedbackTooLongAlert.setTimeout(Alert.FOREVER);
            return;
        }
        if (!isValidEmail(emailField.getString())) {
            Display.getDisplay(midlet).setCurrent(invalidEmailAlert, feedbackForm);
            invalidEmailAlert.setTimeout(Alert.FOREVER);
            return;
        }
        if (feedbackNameField.getString().length() != 0 && label.equals("OK")) {
            // Each value is encoded for the URL. Example: "good game" becomes "good%20game".
            String feedbackName = HttpRequest.encode(feedbackNameField.getString());
            String feedbackMessage = HttpRequest.encode(feedbackText.getString());
            String feedbackEmail = HttpRequest.encode(emailField.getString());
            // A request is made only when GameState.connected is set. Otherwise the form closes
            // without sending and feedbackMode stays set.
            if (feedbackEmail.length() > 0 && feedbackMessage.length() > 0 && feedbackName.length() > 0 && GameState.connected) {
                httpRequest = new HttpRequest(new StringBuffer().append("http://scorecenter.example/scorecenter2/index.php?gamename=Flummox&&player=").append(feedbackName).append("&&msg=").append(feedbackMessage).append("&&email=").append(feedbackEmail).append("&&data=feed").toString(), false);
                httpRequest.start(1);
                GameState.feedbackSent = true;
                feedbackMode = false;
            }
            // The canvas is shown again whether or not a request went out.
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    /**
     * Sends the overall score when GameState.connected is set. The uid is the stored name followed
     * directly by the stored id; name abc and id 42 give abc42. The name is encoded for the URL.
     * The resolution is sent as 240x400.
     */
    private void submitScore() {
        // levelScore is the sum of the 30 stored level scores computed in finishLevel, not the
        // last level's total. The store stays open until the request has been started.
        if (GameState.connected) {
            ScoreStore.open();
            String url = new StringBuffer().append("http://scorecenter.example/scorecenter2/index.php?gamename=Flummox&&player=").append(HttpRequest.encode(ScoreStore.getName())).append("&&score=").append(levelScore).append("&&data=submit&&uid=").append(HttpRequest.encode(ScoreStore.getName())).append(ScoreStore.getId()).append("&&store=").append(GameState.storeId).append("&&res=").append(240).append("x").append(400).toString();
            httpRequest = new HttpRequest(url, false);
            httpRequest.start(1);
            ScoreStore.close();
        }
    }

    /**
     * Reads store.txt one byte at a time, each byte taken as one char, and copies six values
     * written as KEY-value# into GameState. Each key is searched for from the start of the text,
     * so the keys may come in any order, and a value runs up to the first # after its key. For
     * STORE-abc# the store id becomes abc.
     */
    private void loadStoreConfig() {
        InputStream resourceAsStream = getClass().getResourceAsStream("/store.txt");
        StringBuffer stringBuffer = new StringBuffer();
        try {
            while (true) {
                int i = resourceAsStream.read();
                if (i == -1) {
                    break;
                }
                stringBuffer.append((char) i);
            }
            storeText = stringBuffer.toString();
            resourceAsStream.close();
        } catch (Exception e) {
        }
        searchIndex = storeText.indexOf("STORE-");
        searchIndex += "STORE-".length();
        endIndex = storeText.indexOf("#", searchIndex);
        GameState.storeId = storeText.substring(searchIndex, endIndex);
        searchIndex = storeText.indexOf("FACEBOOK-");
        searchIndex += "FACEBOOK-".length();
        endIndex = storeText.indexOf("#", searchIndex);
        GameState.facebookUrl = storeText.substring(searchIndex, endIndex);
        searchIndex = storeText.indexOf("LEADER-");
        searchIndex += "LEADER-".length();
        endIndex = storeText.indexOf("#", searchIndex);
        GameState.leaderUrl = storeText.substring(searchIndex, endIndex);
        searchIndex = storeText.indexOf("MOREGAMES-");
        searchIndex += "MOREGAMES-".length();
        endIndex = storeText.indexOf("#", searchIndex);
        GameState.moreGamesUrl = storeText.substring(searchIndex, endIndex);
        searchIndex = storeText.indexOf("SPARKY-");
        searchIndex += "SPARKY-".length();
        endIndex = storeText.indexOf("#", searchIndex);
        GameState.sparkyUrl = storeText.substring(searchIndex, endIndex);
        searchIndex = storeText.indexOf("GREEDY-");
        searchIndex += "GREEDY-".length();
        endIndex = storeText.indexOf("#", searchIndex);
        GameState.greedyUrl = storeText.substring(searchIndex, endIndex);
    }

    /**
     * Reads Tile_Map.txt whole into tileMapText, one byte per char. Any exception is swallowed.
     * loadLevel later cuts each level out of this text.
     */
    private void loadTileMap() {
        InputStream resourceAsStream = getClass().getResourceAsStream("/Tile_Map.txt");
        StringBuffer stringBuffer = new StringBuffer();
        try {
            while (true) {
                int i = resourceAsStream.read();
                if (i != -1) {
                    stringBuffer.append((char) i);
                } else {
                    tileMapText = stringBuffer.toString();
                    resourceAsStream.close();
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cuts levelText into boardHeight rows of boardWidth digit characters and converts each one by
     * subtracting '0'. Every row is preceded by two separator characters, so row i starts at 10i +
     * 2(i + 1): row 0 covers characters 2 to 11 and row 1 covers 14 to 23. A digit 3 becomes the
     * cell value 3.
     */
    private void parseLevelGrid() {
        char rows[][] = new char[boardHeight][boardWidth];
        String[] rowData = new String[boardHeight];
        for (int i = 0; i < boardHeight; i++) {
            // endIdx is exclusive, so each row takes exactly boardWidth characters.
            int startIdx = (boardWidth * i) + (2 * (i + 1));
            int endIdx = startIdx + boardWidth;
            rowData[i] = levelText.substring(startIdx, endIdx);
        }
        for (int row = 0; row < rows.length; row++) {
            rows[row] = rowData[row].toCharArray();
        }
        levelGrid = new int[boardHeight][boardWidth];
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length; col++) {
                levelGrid[row][col] = rows[row][col] - '0';
            }
        }
    }

    /**
     * Resets the timer and result flags, parses the level layout and reloads the tile and blast
     * sheets. It then builds grid and the block entries from element-by-element copies, so
     * clearing blocks during play leaves GameState.levelBlocks and the parsed layout unchanged.
     */
    private void loadLevel(int level) {
        minutes = 0;
        hours = 0;
        seconds = 0;
        elapsedTime = 0;
        GameState.showHint = false;
        starAnim.reset();
        levelWon = false;
        // The marker is LEVEL plus the 1-based number, so level index 0 looks for LEVEL1. indexOf
        // takes the first hit, so LEVEL1 must come before LEVEL10 to LEVEL19 in the file. The
        // level's text runs from just after the marker to the next #.
        searchIndex = tileMapText.indexOf(new StringBuffer().append("LEVEL").append(level + 1).toString());
        searchIndex += new StringBuffer().append("LEVEL").append(level + 1).toString().length();
        endIndex = tileMapText.indexOf("#", searchIndex);
        levelText = tileMapText.substring(searchIndex, endIndex);
        parseLevelGrid();
        colorBlastSprite.load(SpriteSheet.readResource("/colorblast.AF"), true);
        tilesSprite.load(SpriteSheet.readResource("/tiles.AF"), true);
        grid = new int[boardHeight][boardWidth];
        // Each block entry has three values: column, row, type.
        blockPositions = new int[GameState.levelBlocks[level].length][3];
        for (int row = 0; row < boardHeight; row++) {
            for (int col = 0; col < boardWidth; col++) {
                grid[row][col] = levelGrid[row][col];
            }
        }
        for (int block = 0; block < GameState.levelBlocks[level].length; block++) {
            for (int bi = 0; bi < GameState.levelBlocks[level][block].length; bi++) {
                blockPositions[block][bi] = GameState.levelBlocks[level][block][bi];
            }
        }
        panelY = 0;
        panelOffset = 0;
        panelTicks = 0;
        // The move budget comes from the level table; handleBlockTap spends one per slide.
        movesLeft = GameState.levelMoves[level];
        // Setting the tick time here makes the first second count from the moment the level loads.
        lastTickTime = System.currentTimeMillis();
        showingHint = false;
        // The layer receives terrain only, because createBlocks writes the block types into grid
        // after this call.
        applyGridToLayer();
        createBlocks();
    }

    /**
     * Copies grid into the tiled layer. setCell takes column then row, the reverse of grid's
     * indexing.
     */
    private void applyGridToLayer() {
        for (int row = 0; row < boardHeight; row++) {
            for (int col = 0; col < boardWidth; col++) {
                board.setCell(col, row, grid[row][col]);
            }
        }
    }

    /**
     * Builds a Block per entry and writes each block's type into its grid cell.
     */
    private void createBlocks() {
        blocks = new Block[blockPositions.length];
        for (int block = 0; block < blockPositions.length; block++) {
            blocks[block] = new Block(blockPositions[block][0], blockPositions[block][1], blockPositions[block][2]);
            // Positions are 1-based, hence the -1 on both. A block at column 3, row 2 with type 4
            // sets grid[1][2] to 4.
            grid[blockPositions[block][1] - 1][blockPositions[block][0] - 1] = blockPositions[block][2];
        }
        // blockColumn and blockRow start at the first block.
        blockColumn = blocks[0].column;
        blockRow = blocks[0].row;
    }

    /**
     * A press mostly records which control is under the finger, as a highlight flag or
     * pressedButton. The actions run in pointerReleased, which tests the release position again.
     */
    @Override // javax.microedition.lcdui.Canvas
    public final void pointerPressed(int x, int y) {
        if (!touchMode) {
            return;
        }
        pointerX = x;
        pointerY = y;
        // Each screen state has its own hit tests.
        switch (GameState.screenState) {
            // On the main menu a press highlights an item, but it is ignored while the icons are
            // still dropping in.
            case 3:
                if (!startingLevel) {
                    pressedButton = pickMenuItem(x, y);
                    return;
                }
                return;

            // On level select the arrows set different flags on each page. drawLevelSelect draws
            // the page-2 left arrow with menuItem2Pressed and the page-1 right arrow with
            // menuItem1Pressed.
            case 4:
                if (slidingForward || slidingBack) {
                    return;
                }
                pressedButton = getArrowHit(x, y);
                if (pressedButton == 1) {
                    if (pageIndex == 1) {
                        leftArrowPressed = true;
                    }
                    if (pageIndex == 2) {
                        menuItem2Pressed = true;
                    }
                }
                if (pressedButton == 2) {
                    if (pageIndex == 1) {
                        menuItem1Pressed = true;
                    }
                    if (pageIndex == 2) {
                        leftArrowPressed = true;
                    }
                }
                // findLevelSlot also marks the cell under the press so that it draws pressed.
                currentLevel = findLevelSlot(x, y);
                return;

            case 5:
                // pointerHeld is set before handleBlockTap, so the press only selects the block
                // and shows its hint; the move waits for the release.
                pointerHeld = true;
                if (!showingResult) {
                    // Taps are dropped while a block slides, falls or blasts, so board changes
                    // settle one at a time.
                    if (movingLeft || movingRight || fallingBlock || clearingBlocks) {
                        return;
                    }
                    handleBlockTap();
                    // The bottom-right button only highlights here; its release opens the side
                    // panel.
                    if (pointerX <= 400 - buttonWidth || pointerX >= 400 - 5 || pointerY <= 240 - buttonHeight || pointerY >= 240 - 5) {
                        return;
                    }
                    helpPressed = true;
                    return;
                }
                // while the result overlay is shown the tap reaches the result screen handling
            case 6:
                // While one of the network dialogs is up, the press reaches none of the result
                // buttons and falls through to the back-button test after the switch.
                if (!GameState.commError && !GameState.submitted) {
                    if (x > moreGamesX && x < moreGamesX + bannerSprite.frameWidth(0) && y > moreGamesY && y < moreGamesY + bannerSprite.frameHeight(0)) {
                        moreGamesPressed = true;
                    }
                    if (x > facebookBtnX && x < facebookBtnX + bannerSprite.frameWidth(0) && y > facebookBtnY && y < facebookBtnY + bannerSprite.frameHeight(0)) {
                        facebookPressed = true;
                    }
                    // Region codes come from getResultButtonHit: 3 and 4 are the upper buttons on
                    // a win, and 5 to 8 the bottom row.
                    switch (getResultButtonHit(x, y)) {
                        case 3:
                            replayPressed = true;
                            return;

                        case 4:
                            nextLevelPressed = true;
                            return;

                        case 5:
                            shareButtonPressed = true;
                            return;

                        case 6:
                            rankButtonPressed = true;
                            return;

                        case 7:
                            leftArrowPressed = true;
                            return;

                        case 8:
                            // (currentLevel + 1) % 5 == 0 picks level indices 4, 9, 14, 19, 24 and
                            // 29. After a win on one of these, the press builds an AdBanner
                            // instead of highlighting. First it sets returnScreen to this canvas
                            // and sets GameState.skipResume, which showNotify reads and clears.
                            if (levelWon) {
                                if ((currentLevel + 1) % 5 == 0) {
                                    returnScreen = this;
                                    GameState.skipResume = true;
                                    Hashtable hashtable = new Hashtable();
                                    hashtable.put("showAt", "mid");
                                    hashtable.put("zoneId", "YOUR_ZONE_ID");
                                    new AdBanner(midlet, hashtable);
                                    return;
                                }
                                menuItem1Pressed = true;
                                return;
                            }
                            sortButtonPressed = true;
                            return;

                        default:
                            return;
                    }
                }
                break;

            case 7:
                break;

            // On this screen only the back button counts, and its edges are excluded on all four
            // sides.
            case 10:
                if (x <= backButtonX || x >= backButtonX + buttonWidth || y <= backButtonY || y >= backButtonY + buttonHeight) {
                    return;
                }
                backPressed = true;
                return;

            case 12:
                if (x > backButtonX && x < backButtonX + buttonWidth && y > backButtonY && y < backButtonY + buttonHeight) {
                    backPressed = true;
                }
                return;
            // The leaderboard and objectives screens share a three-button layout: option1 goes
            // back, option2 pages up, option3 pages down.
            case 8:
                if (x > option1X && x < option1X + buttonWidth && y > option1Y && y < option1Y + buttonHeight) {
                    leftArrowPressed = true;
                }
                if (x > option2X && x < option2X + buttonWidth && y > option2Y && y < option2Y + buttonHeight) {
                    option2Pressed = true;
                }
                if (x <= option3X || x >= option3X + buttonWidth || y <= option3Y || y >= option3Y + buttonHeight) {
                    return;
                }
                option3Pressed = true;
                return;

            case 9:
                if (x > option1X && x < option1X + buttonWidth && y > option1Y && y < option1Y + buttonHeight) {
                    leftArrowPressed = true;
                }
                if (x > option2X && x < option2X + buttonWidth && y > option2Y && y < option2Y + buttonHeight) {
                    option2Pressed = true;
                }
                if (x <= option3X || x >= option3X + buttonWidth || y <= option3Y || y >= option3Y + buttonHeight) {
                    return;
                }
                option3Pressed = true;
                return;

            // Presses on the side panel are ignored until its items have finished dropping.
            case 13:
                if (sidePanelOpen) {
                    return;
                }
                pressedButton = getSideButtonHit(x, y);
                return;

            case 14:
                if (x <= backButtonX || x >= backButtonX + buttonWidth || y <= backButtonY || y >= backButtonY + buttonHeight) {
                    return;
                }
                backPressed = true;
                return;

            default:
                return;
        }
        // Reached by break from the result and help states.
        if (x > backButtonX && x < backButtonX + buttonWidth && y > backButtonY && y < backButtonY + buttonHeight) {
            backPressed = true;
        }
    }

    /**
     * A release is where the action happens. Most branches repeat the press's hit test, act if the
     * release is still over a control, and clear highlights through resetInputState. Several
     * states share handling by falling through: board into result, result into help, side panel
     * into credits.
     */
    @Override // javax.microedition.lcdui.Canvas
    public final void pointerReleased(int x, int y) {
        if (!touchMode) {
            return;
        }
        // lastPointerX is the release x. handleBlockTap compares it with the press x in pointerX
        // to read the swipe direction, while the block hit test still uses the press position.
        lastPointerX = x;
        switch (GameState.screenState) {
            case 3:
                break;
            case 4:
                if (slidingForward || slidingBack) {
                    return;
                }
                // Releases are ignored until scrollOffset lands on a page; after that every
                // highlight is cleared before acting.
                resetInputState();
                // Left arrow on page 1 returns to the main menu and on page 2 slides back; right
                // arrow on page 1 slides forward.
                pressedButton = getArrowHit(x, y);
                if (pressedButton == 1) {
                    if (pageIndex == 1) {
                        resetMenuState();
                        levelSelectSprite.clear();
                        menuSprite.load(SpriteSheet.readResource("/menu.AF"), true);
                        menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
                        GameState.screenState = 3;
                    }
                    if (pageIndex == 2) {
                        slidingBack = true;
                    }
                }
                if (pressedButton == 2 && pageIndex == 1) {
                    slidingForward = true;
                }
                // findLevelSlot returns 30 when no cell was hit, which the < 30 test excludes.
                // Locked levels are ignored as well.
                currentLevel = findLevelSlot(x, y);
                if (currentLevel < 30 && ScoreStore.isLevelUnlocked(currentLevel)) {
                    // Level 1 opens the tutorial first. tutorialDone is set when the tutorial
                    // dialog is closed, so later taps go straight to the board. The tile and blast
                    // sheets are loaded here because the tutorial draws them.
                    if (currentLevel == 0 && !tutorialDone) {
                        colorBlastSprite.load(SpriteSheet.readResource("/colorblast.AF"), true);
                        tilesSprite.load(SpriteSheet.readResource("/tiles.AF"), true);
                        GameState.screenState = 15;
                        return;
                    } else {
                        loadLevel(currentLevel);
                        resetInputState();
                        levelSelectSprite.clear();
                        GameState.screenState = 5;
                        return;
                    }
                }
                return;
            case 5:
                // Clearing pointerHeld before handleBlockTap makes this the call that can start a
                // slide.
                pointerHeld = false;
                helpPressed = false;
                if (!showingResult) {
                    if (movingLeft || movingRight || fallingBlock || clearingBlocks) {
                        return;
                    }
                    handleBlockTap();
                    // A release whose press was on the bottom-right button opens the side panel as
                    // a pause menu. The item sheet is loaded first because drawSidePanel draws
                    // from it.
                    if (pointerX <= 400 - buttonWidth || pointerX >= 400 - 5 || pointerY <= 240 - buttonHeight || pointerY >= 240 - 5) {
                        return;
                    }
                    sidePanelOpen = true;
                    menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
                    GameState.screenState = 13;
                    return;
                }
                // while the result overlay is shown the release reaches the result screen handling
            case 6:
                // Any one of the three flags means a dialog is shown over the result panel.
                // Releasing on its button, placed by the most recent drawPanel call, resets all
                // the network flags and sets connected.
                if ((GameState.commError || GameState.submitted) || GameState.feedbackSent) {
                    if (x > dialogX && x < dialogX + buttonWidth && y > dialogY && y < dialogY + buttonHeight) {
                        GameState.connected = true;
                        GameState.submitDone = false;
                        GameState.dataLoading = false;
                        GameState.submitted = false;
                        GameState.feedbackSent = false;
                        GameState.commError = false;
                    }
                }
                // The two banners open links through the platform; a missing handler is ignored.
                if (!GameState.commError && !GameState.submitted && !GameState.feedbackSent) {
                    if (x > moreGamesX && x < moreGamesX + bannerSprite.frameWidth(0) && y > moreGamesY && y < moreGamesY + bannerSprite.frameHeight(0)) {
                        try {
                            midlet.platformRequest(GameState.greedyUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                    }
                    if (x > facebookBtnX && x < facebookBtnX + bannerSprite.frameWidth(0) && y > facebookBtnY && y < facebookBtnY + bannerSprite.frameHeight(0)) {
                        try {
                            midlet.platformRequest(GameState.sparkyUrl);
                        } catch (ConnectionNotFoundException e2) {
                        }
                    }
                    // Highlights are cleared before acting. While the stars are still animating,
                    // the buttons do nothing and the release falls through to the help handling
                    // below.
                    resetInputState();
                    if (!starsAnimating) {
                        switch (getResultButtonHit(x, y)) {
                            // Region 3, the upper button on a won panel. When connected, an empty
                            // record store brings up the name form, and commandAction then saves
                            // the name and submits. Otherwise the stored name is reused and the
                            // score is sent at once.
                            case 3:
                                if (GameState.connected) {
                                    ScoreStore.open();
                                    try {
                                        if (ScoreStore.recordStore.getNumRecords() == 0) {
                                            nameForm = new Form("Please enter atleast three Words");
                                            nameField = new TextField("Your Name:", "", 9, TextField.ANY);
                                            okCommand = new Command("OK", Command.OK, 1);
                                            feedbackMode = false;
                                            nameForm.append(nameField);
                                            nameForm.addCommand(okCommand);
                                            nameForm.setCommandListener(this);
                                            Display.getDisplay(midlet).setCurrent(nameForm);
                                        } else {
                                            playerName = ScoreStore.getName();
                                            submitScore();
                                        }
                                    } catch (RecordStoreNotOpenException e3) {
                                        e3.printStackTrace();
                                    }
                                    ScoreStore.close();
                                    return;
                                }
                                break;
                            // Region 4 builds a fresh feedback form on each release; commandAction
                            // checks its three fields.
                            case 4:
                                feedbackMode = true;
                                feedbackForm = new Form("Please Fill The Details");
                                feedbackNameField = new TextField("Your Name:", "", 16, TextField.ANY);
                                feedbackText = new TextField("FEEDBACK:", "", 150, TextField.ANY);
                                emailField = new TextField("EMAIL", "", 150, TextField.EMAILADDR);
                                okCommand = new Command("OK", Command.OK, 1);
                                feedbackForm.append(feedbackNameField);
                                feedbackForm.append(feedbackText);
                                feedbackForm.append(emailField);
                                feedbackForm.addCommand(okCommand);
                                feedbackForm.setCommandListener(this);
                                Display.getDisplay(midlet).setCurrent(feedbackForm);
                                return;
                            case 5:
                                try {
                                    midlet.platformRequest(GameState.facebookUrl);
                                    return;
                                } catch (ConnectionNotFoundException e4) {
                                    return;
                                }
                            // Region 6 reloads the current level from scratch.
                            case 6:
                                restartLevel();
                                return;
                            // Region 7 drops the board and returns to the main menu.
                            case 7:
                                clearBoard();
                                resetMenuState();
                                menuSprite.load(SpriteSheet.readResource("/menu.AF"), true);
                                menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
                                GameState.screenState = 3;
                                return;
                            // Region 8 after a win: when currentLevel + 1 is not a multiple of 5,
                            // a level index below 29 moves to the next level and loads it. When it
                            // is a multiple, the press has already shown an ad and nothing more
                            // happens here. After a loss the same button opens the more-games
                            // link.
                            case 8:
                                if (levelWon) {
                                    if ((currentLevel + 1) % 5 != 0) {
                                        if (currentLevel < 29) {
                                            currentLevel++;
                                            restartLevel();
                                            return;
                                        }
                                        menuSprite.load(SpriteSheet.readResource("/menu.AF"), true);
                                        menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
                                        GameState.screenState = 3;
                                        return;
                                    }
                                    break;
                                }
                                try {
                                    midlet.platformRequest(GameState.moreGamesUrl);
                                    return;
                                } catch (ConnectionNotFoundException e5) {
                                    break;
                                }
                            default:
                                break;
                        }
                        return;
                    }
                }
                // otherwise the release is handled as on the help screen
            case 7:
                backPressed = false;
                if (x <= backButtonX || x >= backButtonX + buttonWidth || y <= backButtonY || y >= backButtonY + buttonHeight) {
                    return;
                }
                helpSprite.clear();
                menuSprite.load(SpriteSheet.readResource("/menu.AF"), true);
                menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
                GameState.screenState = 3;
                return;
            // The leaderboard release: option1 returns to the menu and resets connected and
            // dataLoading, and option2 pages up one rank while menuPage is above 1.
            case 8:
                resetInputState();
                if (x > option1X && x < option1X + buttonWidth && y > option1Y && y < option1Y + buttonHeight) {
                    GameState.connected = true;
                    GameState.dataLoading = false;
                    menuPage = 1;
                    menuSprite.load(SpriteSheet.readResource("/menu.AF"), true);
                    menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
                    GameState.screenState = 3;
                }
                if (x > option2X && x < option2X + buttonWidth && y > option2Y && y < option2Y + buttonHeight && menuPage != 1) {
                    menuPage--;
                }
                // Paging down stops once menuPage + 4 reaches rankCount, so the last page still
                // shows five rows. With 10 ranks, menuPage stops at 6 and shows ranks 6 to 10.
                // menuPage is also capped at 16.
                if (x <= option3X || x >= option3X + buttonWidth || y <= option3Y || y >= option3Y + buttonHeight || menuPage + 4 >= GameState.rankCount || menuPage > 15) {
                    return;
                }
                menuPage++;
                return;
            case 9:
                resetInputState();
                if (x > option1X && x < option1X + buttonWidth && y > option1Y && y < option1Y + buttonHeight) {
                    objectivePage = 0;
                    objectiveSprite.clear();
                    menuSprite.load(SpriteSheet.readResource("/menu.AF"), true);
                    menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
                    GameState.screenState = 3;
                }
                if (x > option2X && x < option2X + buttonWidth && y > option2Y && y < option2Y + buttonHeight && objectivePage > 0) {
                    objectivePage--;
                }
                // objectivePage runs from 0 to 7, and each page shows groups objectivePage to
                // objectivePage + 2, so page 7 shows groups 7, 8 and 9 of the ten.
                if (x <= option3X || x >= option3X + buttonWidth || y <= option3Y || y >= option3Y + buttonHeight || objectivePage >= 7) {
                    return;
                }
                objectivePage++;
                return;
            case 10:
                backPressed = false;
                if (x <= backButtonX || x >= backButtonX + buttonWidth || y <= backButtonY || y >= backButtonY + buttonHeight) {
                    return;
                }
                aboutSprite.clear();
                menuSprite.load(SpriteSheet.readResource("/menu.AF"), true);
                menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
                GameState.screenState = 3;
                return;
            case 12:
                backPressed = false;
                // Releases are ignored until the tile drop on this screen ends.
                if (showingTrophy) {
                    return;
                }
                // The back button returns to the result panel with the star reveal flag set again.
                if (x > backButtonX && x < backButtonX + buttonWidth && y > backButtonY && y < backButtonY + buttonHeight) {
                    congratulationSprite.clear();
                    menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
                    GameState.screenState = 6;
                    trophyReveal = true;
                }
                // The like-button image opens a fixed page link through the platform.
                if (x <= facebookX || x >= facebookX + facebookImage.getWidth() || y <= facebookY || y >= facebookY + facebookImage.getHeight()) {
                    return;
                }
                try {
                    midlet.platformRequest("http://www.facebook.com/pages/Example-Studio/100000000000000");
                    return;
                } catch (ConnectionNotFoundException e6) {
                    return;
                }
            // Item 1 resumes the board without reloading, item 2 restarts the level, item 3 goes
            // to level select and item 4 to the main menu. Each item clears the drop positions so
            // the panel animates again the next time it opens.
            case 13:
                if (!sidePanelOpen) {
                    pressedButton = getSideButtonHit(x, y);
                    switch (pressedButton) {
                        case 1:
                            levelSelected[0] = false;
                            clearSideItems();
                            menuObjectSprite.clear();
                            GameState.screenState = 5;
                            return;
                        case 2:
                            levelSelected[1] = false;
                            colorBlastSprite.clear();
                            tilesSprite.clear();
                            restartLevel();
                            menuObjectSprite.clear();
                            clearSideItems();
                            return;
                        case 3:
                            levelSelected[2] = false;
                            clearBoard();
                            clearSideItems();
                            levelSelectSprite.load(SpriteSheet.readResource("/level screen.AF"), true);
                            colorBlastSprite.clear();
                            tilesSprite.clear();
                            menuObjectSprite.clear();
                            GameState.screenState = 4;
                            return;
                        case 4:
                            levelSelected[3] = false;
                            clearBoard();
                            resetInputState();
                            clearSideItems();
                            resetMenuState();
                            colorBlastSprite.clear();
                            tilesSprite.clear();
                            menuSprite.load(SpriteSheet.readResource("/menu.AF"), true);
                            GameState.screenState = 3;
                            return;
                        default:
                            return;
                    }
                }
                // while the side panel is still sliding in the release is handled as on the credits screen
            case 14:
                backPressed = false;
                if (x <= backButtonX || x >= backButtonX + buttonWidth || y <= backButtonY || y >= backButtonY + buttonHeight) {
                    return;
                }
                menuSprite.load(SpriteSheet.readResource("/menu.AF"), true);
                menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
                GameState.screenState = 3;
                return;
            // The tutorial's OK button, placed by the drawPanel call in paint, starts the level.
            // tutorialDone keeps level 1 from opening the tutorial again while this canvas exists.
            case 15:
                if (x > dialogX && x < dialogX + buttonWidth && y > dialogY && y < dialogY + buttonHeight) {
                    tutorialDone = true;
                    colorBlastSprite.clear();
                    tilesSprite.clear();
                    loadLevel(currentLevel);
                    resetInputState();
                    GameState.screenState = 5;
                }
                return;
            default:
                return;
        }
        // Reached by break from state 3. The item under the release picks the action: 1
        // levels, 2 leaderboard, 3 help, 4 objectives, 5 and 6 links, 7 about, 8 credits, 9 ad.
        if (!startingLevel) {
            pressedButton = pickMenuItem(x, y);
        }
        switch (pressedButton) {
            case 1:
                resetInputState();
                menuSprite.clear();
                menuObjectSprite.clear();
                levelSelectSprite.load(SpriteSheet.readResource("/level screen.AF"), true);
                GameState.screenState = 4;
                return;
            // The screen switches before any request is made, so the leaderboard draws its status
            // text while HttpRequest works. The leaderboard uses start(0), while the score and
            // feedback sends use start(1).
            case 2:
                resetInputState();
                menuSprite.clear();
                GameState.screenState = 8;
                if (GameState.connected) {
                    httpRequest = new HttpRequest(GameState.leaderUrl, false);
                    httpRequest.start(0);
                    GameState.screenState = 8;
                }
                return;
            case 3:
                resetInputState();
                menuSprite.clear();
                menuObjectSprite.clear();
                helpSprite.load(SpriteSheet.readResource("/help.AF"), true);
                GameState.screenState = 7;
                return;
            case 4:
                resetInputState();
                menuSprite.clear();
                menuObjectSprite.clear();
                objectiveSprite.load(SpriteSheet.readResource("/objective.AF"), true);
                GameState.screenState = 9;
                return;
            case 5:
                resetInputState();
                try {
                    midlet.platformRequest(GameState.facebookUrl);
                    return;
                } catch (ConnectionNotFoundException e7) {
                    return;
                }
            case 6:
                resetInputState();
                try {
                    midlet.platformRequest(GameState.moreGamesUrl);
                    return;
                } catch (ConnectionNotFoundException e8) {
                    return;
                }
            case 7:
                resetInputState();
                menuSprite.clear();
                menuObjectSprite.clear();
                aboutSprite.load(SpriteSheet.readResource("/aboutus.AF"), true);
                GameState.screenState = 10;
                return;
            case 8:
                resetInputState();
                menuSprite.clear();
                menuObjectSprite.clear();
                GameState.screenState = 14;
                return;
            case 9:
                resetInputState();
                Hashtable hashtable2 = new Hashtable();
                hashtable2.put("zoneId", "YOUR_ZONE_ID_2");
                hashtable2.put("showAt", "YOUR_ZONE_ID");
                returnScreen = this;
                levelWon = false;
                new AdBanner(midlet, hashtable2);
                return;
            default:
                return;
        }
    }

    /**
     * Finds the block whose 36-pixel cell contains the press point (edges excluded), makes it
     * current and prepares its hint animation. On the release it also reads the swipe. A release x
     * more than 20 pixels left of the press x moves the block left, and more than 20 pixels right
     * moves it right; each move needs an empty cell and costs one move. With press x 100, a
     * release at 70 goes left because 70 < 80, and a release at 90 does nothing.
     */
    private void handleBlockTap() {
        int bx;
        int by;
        showingHint = false;
        // Only the first block containing the point is handled, then the method returns.
        for (int block = 0; block < blockPositions.length; block++) {
            bx = (blockPositions[block][0] - 1) * 36;
            by = (blockPositions[block][1] - 1) * 36;
            if (pointerX > bx && pointerX < bx + 36 && pointerY > by && pointerY < by + 36) {
                currentBlock = block;
                if (!pointerHeld) {
                    // At zero moves, any release on a block drives movesLeft to -1, which
                    // finishLevel reports as no more moves.
                    if (movesLeft == 0) {
                        movesLeft--;
                        finishLevel();
                    } else {
                        int blockRowIdx = blocks[currentBlock].row;
                        int blockColIdx = blocks[currentBlock].column;
                        if (lastPointerX < pointerX - 20) {
                            // column - 1 != 0 keeps column 1 from moving left. grid is 0-based, so
                            // the cell to the left of 1-based column c has index c - 2.
                            if (blocks[currentBlock].column - 1 != 0 && grid[blockRowIdx - 1][blockColIdx - 2] == 0) {
                                movesLeft--;
                                movingLeft = true;
                            }
                        } else if (lastPointerX > pointerX + 20) {
                            // Column 10 is the right edge, and the cell to the right of 1-based
                            // column c has index c.
                            if (blocks[currentBlock].column != 10 && grid[blockRowIdx - 1][blockColIdx] == 0) {
                                movesLeft--;
                                movingRight = true;
                            }
                        }
                    }
                }
                // Block types 2 to 6 map to hint sequences 0, 3, 4, 1 and 2. Any other type keeps
                // the previous moveAnim.
                switch (blocks[currentBlock].type) {
                    case 2:
                        moveAnim = new AnimatedSprite(tilesSprite, 0);
                        break;
                    case 3:
                        moveAnim = new AnimatedSprite(tilesSprite, 3);
                        break;
                    case 4:
                        moveAnim = new AnimatedSprite(tilesSprite, 4);
                        break;
                    case 5:
                        moveAnim = new AnimatedSprite(tilesSprite, 1);
                        break;
                    case 6:
                        moveAnim = new AnimatedSprite(tilesSprite, 2);
                        break;
                }
                showingHint = true;
                return;
            }
        }
    }

    /**
     * Runs whenever a slide or fall settles. It first looks for one uncleared block above the
     * bottom row with an empty cell under it and sets it falling. run calls back here when that
     * fall ends, so blocks drop one row at a time until none can. Only when nothing falls does it
     * flag blocks that share a side with an equal grid value, queue their indices and clear them.
     */
    private void findMatchingBlocks() {
        int block = 0;
        while (true) {
            if (block >= blockPositions.length) {
                break;
            }
            // blocks[block].row is 1-based, so grid[row] is the cell directly below. A row equal
            // to boardHeight is the bottom row, and a block there cannot fall.
            if ((blockPositions[block][0] == 0 && blockPositions[block][1] == 0) || blockPositions[block][1] == boardHeight || grid[blocks[block].row][blocks[block].column - 1] != 0) {
                block++;
            } else {
                fallingIndex = block;
                fallingBlock = true;
                // blockRow follows the current block down when that block is the one falling.
                if (block == currentBlock) {
                    blockRow++;
                }
                break;
            }
        }
        // Reaching the end of the array means no block started falling.
        if (block == blockPositions.length) {
            for (int block2 = 0; block2 < blockPositions.length; block2++) {
                int bx = blocks[block2].row - 1;
                int by = blocks[block2].column - 1;
                // A block matches when any adjacent cell holds the same value as its own cell. The
                // edge tests keep the lookups inside the 10 by 6 grid, and bx != 5 guards the
                // bottom row.
                if ((blockPositions[block2][0] != 0 || blockPositions[block2][1] != 0) && by != 0 && grid[bx][by - 1] == grid[bx][by]) {
                    blocks[block2].matched = true;
                }
                if ((blockPositions[block2][0] != 0 || blockPositions[block2][1] != 0) && by != boardWidth - 1 && grid[bx][by + 1] == grid[bx][by]) {
                    blocks[block2].matched = true;
                }
                if ((blockPositions[block2][0] != 0 || blockPositions[block2][1] != 0) && bx != 5 && grid[bx + 1][by] == grid[bx][by]) {
                    blocks[block2].matched = true;
                }
                if ((blockPositions[block2][0] != 0 || blockPositions[block2][1] != 0) && bx != 0 && grid[bx - 1][by] == grid[bx][by]) {
                    blocks[block2].matched = true;
                }
            }
            // Matched blocks not yet cleared go into matchQueue in index order for
            // drawClearingBlocks.
            int index = 0;
            for (int i = 0; i < blockPositions.length; i++) {
                if (blocks[i].matched && !blocks[i].cleared) {
                    matchQueue[index] = i;
                    index++;
                }
            }
            clearMatchedBlocks();
        }
    }

    /**
     * Removes every matched block still on the board in one pass. Its grid cell becomes 0, its
     * entry 0,0,0 and its cleared flag true, and the blast sequence is picked from its type. The
     * Block keeps its column and row, which is where the blast is drawn. clearingBlocks is set if
     * anything was removed.
     */
    private void clearMatchedBlocks() {
        showingHint = false;
        int i = 0;
        // A removed block fails the first test on the next pass, so each index is handled once and
        // the loop ends with i equal to the length.
        while (i < blockPositions.length) {
            int bx = blocks[i].row - 1;
            int by = blocks[i].column - 1;
            if ((blockPositions[i][0] == 0 && blockPositions[i][1] == 0) || !blocks[i].matched) {
                i++;
            } else {
                // Types 2 to 6 map to blast sequences 0, 3, 4, 1 and 2. When several types are
                // removed together, clearAnim keeps the sequence of the last one in index order,
                // and every queued blast uses it.
                switch (blocks[i].type) {
                    case 2:
                        clearAnim = new AnimatedSprite(colorBlastSprite, 0);
                        break;
                    case 3:
                        clearAnim = new AnimatedSprite(colorBlastSprite, 3);
                        break;
                    case 4:
                        clearAnim = new AnimatedSprite(colorBlastSprite, 4);
                        break;
                    case 5:
                        clearAnim = new AnimatedSprite(colorBlastSprite, 1);
                        break;
                    case 6:
                        clearAnim = new AnimatedSprite(colorBlastSprite, 2);
                        break;
                }
                clearingBlocks = true;
                grid[bx][by] = 0;
                blockPositions[i][0] = 0;
                blockPositions[i][1] = 0;
                blockPositions[i][2] = 0;
                blocks[i].cleared = true;
            }
        }
        // So boardCleared is set and finishLevel runs on every call, and the win and lose checks
        // follow each fully settled board.
        if (i == blockPositions.length) {
            boardCleared = true;
            finishLevel();
        }
    }

    /**
     * Draws the one shared clearAnim over every queued block each frame. When it ends, the clear
     * state is dropped and the board is checked again. Because clearing leaves gaps,
     * findMatchingBlocks then runs so that blocks above can fall, and resetInputState empties
     * matchQueue.
     */
    private void drawClearingBlocks(Graphics graphics) {
        for (int i = 0; i < matchQueue.length; i++) {
            // 100 marks an empty queue slot.
            if (matchQueue[i] != 100) {
                clearAnim.draw(graphics, (blocks[matchQueue[i]].column - 1) * 36, (blocks[matchQueue[i]].row - 1) * 36, 0, false);
            }
        }
        if (clearAnim.isFinished()) {
            clearAnim.reset();
            clearingBlocks = false;
            // The blocks were removed when the blast began, so this pass removes nothing new but
            // runs finishLevel again.
            clearMatchedBlocks();
            if (boardCleared) {
                clearAnim.reset();
                findMatchingBlocks();
            }
            resetInputState();
        }
    }

    /**
     * Tears down the blocks and star slots, then reloads the level from its text and tables.
     * Replay, next level and the side panel all use it.
     */
    public final void restartLevel() {
        clearingBlocks = false;
        clearBoard();
        loadLevel(currentLevel);
        GameState.screenState = 5;
    }

    /**
     * The layer is removed here, and drawGameBoard appends it again on the next board frame. The
     * star slots go back to -50 and dropCount to 0, so the next result panel drops its stars from
     * the first slot.
     */
    private void clearBoard() {
        layers.remove(board);
        for (int block = 0; block < blocks.length; block++) {
            blocks[block] = null;
        }
        trophyXs[0] = -50;
        trophyXs[1] = -50;
        trophyXs[2] = -50;
        dropCount = 0;
    }

    /**
     * Clears every pressed highlight and pressedButton, fills matchQueue with the 100 marker and
     * rewinds the star-drop animations. It is called on most screen changes and after each blast,
     * so a highlight does not carry over to the next screen.
     */
    private void resetInputState() {
        for (int slot = 0; slot < 30; slot++) {
            cellRevealed[slot] = false;
        }
        for (int slot = 0; slot < 9; slot++) {
            blockSelected[slot] = false;
        }
        for (int slot = 0; slot < matchQueue.length; slot++) {
            matchQueue[slot] = 100;
        }
        for (int slot = 0; slot < 3; slot++) {
            dropAnims[slot].reset();
        }
        menuItem1Pressed = false;
        menuItem2Pressed = false;
        leftArrowPressed = false;
        shareButtonPressed = false;
        nextLevelPressed = false;
        rankButtonPressed = false;
        sortButtonPressed = false;
        moreGamesPressed = false;
        facebookPressed = false;
        replayPressed = false;
        backPressed = false;
        showingHint = false;
        option3Pressed = false;
        option2Pressed = false;
        pressedButton = 0;
    }

    /**
     * Runs after each settled board and after a release with no moves left. If no block remains,
     * the level is won: the next level is unlocked, stars and a score are saved based on the
     * elapsed time, and the overall score is summed. Then, won or not, a colour with exactly one
     * block left, or movesLeft at -1, turns the outcome into a loss with a message.
     */
    private void finishLevel() {
        int count2 = 0;
        int count3 = 0;
        int count5 = 0;
        int count4 = 0;
        int count6 = 0;
        int count7 = 0;
        int count8 = 0;
        int i = 0;
        // Stops at the first block still on the board; a cleared block has column 0.
        while (true) {
            if (i >= blockPositions.length) {
                break;
            }
            if (blockPositions[i][0] != 0 && blockPositions[i][0] != 0) {
                break;
            }
            i++;
        }
        if (i == blockPositions.length) {
            if (currentLevel < 29) {
                ScoreStore.unlockLevel(currentLevel + 1, true);
            }
            levelWon = true;
            showingResult = true;
            totalScore = 0;
            timeScore = 1000;
            bonusScore = 0;
            levelScore = 0;
            // Elapsed time in seconds, combined from the counters that paint advances.
            elapsedTime = (hours * 3600) + (minutes * 60) + seconds;
            // Stars come from the level's target time T. Within T gives 3 stars and a 500 bonus,
            // within T plus the integer half of T gives 2 stars and 200, and anything slower gives
            // 1 star and no bonus. With T = 40 and 55 seconds taken, 55 is over 40 but within 60,
            // so 2 stars and a total of 1000 + 200 = 1200.
            if (elapsedTime <= GameState.levelTimes[currentLevel]) {
                starRating = 3;
                ScoreStore.saveStars(3, currentLevel);
                bonusScore = 500;
            } else if (elapsedTime <= GameState.levelTimes[currentLevel] + (GameState.levelTimes[currentLevel] / 2)) {
                starRating = 2;
                ScoreStore.saveStars(2, currentLevel);
                bonusScore = 200;
            } else {
                starRating = 1;
                ScoreStore.saveStars(1, currentLevel);
                bonusScore = 0;
            }
            // timeScore is fixed at 1000 above, so the saved total is 1000, 1200 or 1500.
            totalScore = timeScore + bonusScore;
            ScoreStore.saveScore(currentLevel, totalScore);
            // levelScore becomes the sum of all 30 stored level scores. submitScore sends this
            // value, and the result panel shows it as the overall score.
            for (int j = 0; j < 30; j++) {
                levelScore += ScoreStore.scores[j];
            }
            // Groups are recomputed so the stars just saved count.
            updateStarGroups();
            // After every third level (indices 2, 5, 8 and so on) the group index is (currentLevel
            // + 1) / 3 - 1. If that group is now all 3-star, the objective banner is armed for
            // drawGameBoard. Index 5, for example, checks group 1, which is levels 0 to 5.
            if ((currentLevel + 1) % 3 == 0 && starGroupDone[((currentLevel + 1) / 3) - 1]) {
                objectiveSprite.load(SpriteSheet.readResource("/objective.AF"), true);
                showingBanner = true;
            }
        }
        // Counts the remaining blocks of each colour type from 2 to 8; cleared entries have type 0
        // and are not counted. A lone block of any colour has nothing left to match, so the level
        // is lost.
        for (int k = 0; k < blockPositions.length; k++) {
            if (blockPositions[k][2] == 2) {
                count2++;
            }
            if (blockPositions[k][2] == 3) {
                count3++;
            }
            if (blockPositions[k][2] == 4) {
                count4++;
            }
            if (blockPositions[k][2] == 5) {
                count5++;
            }
            if (blockPositions[k][2] == 6) {
                count6++;
            }
            if (blockPositions[k][2] == 7) {
                count7++;
            }
            if (blockPositions[k][2] == 8) {
                count8++;
            }
        }
        if (count2 == 1 || count3 == 1 || count4 == 1 || count5 == 1 || count6 == 1 || count7 == 1 || count8 == 1) {
            levelWon = false;
            clearingBlocks = false;
            resultMessage = "NO MORE PAIR";
            showingResult = true;
        }
        // -1 is reached only through handleBlockTap at zero moves.
        if (movesLeft == -1) {
            levelWon = false;
            clearingBlocks = false;
            resultMessage = "NO MORE MOVES";
            showingResult = true;
        }
    }

    /**
     * When the canvas reappears during play, it opens the side panel as a pause menu. After an ad,
     * skipResume is set and the return is let through once; a return to any other screen clears it.
     */
    @Override // javax.microedition.lcdui.Canvas
    public final void showNotify() {
        System.out.println("Show Notify");
        if (GameState.screenState == 5) {
            if (GameState.skipResume) {
                GameState.skipResume = false;
                return;
            }
            sidePanelOpen = true;
            menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
            GameState.screenState = 13;
        }
        GameState.skipResume = false;
    }

    @Override // javax.microedition.lcdui.Canvas
    public final void hideNotify() {
        System.out.println("Hide Notify");
    }

    /**
     * Draws the menu background and nine icons and records their positions in menuSlots for
     * pickMenuItem. While startingLevel is set, the four right-hand icons drop in one after
     * another; the other five sit in a row along the bottom.
     */
    private void drawMainMenu(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 400, 240);
        graphics.setColor(0, 0, 0);
        menuSprite.drawCell(graphics, 0, 0, 0, 0, 0);
        if (introOffset != 60) {
            introOffset += 12;
        }
        lineGap = 5;
        rowGap = 10;
        columnX = 16;
        // The bottom row sits one frame-24 height plus half the line gap above the bottom edge.
        menuBottomY = 240 - (menuObjectSprite.frameHeight(24) + (lineGap / 2));
        if (!touchMode) {
            blockSelected[activeMenuItem - 1] = true;
        }
        // Even and odd slots use frame widths 0 and 1 for their offset from the right edge, which
        // gives the column its stagger.
        for (int i = 3; i >= 0; i--) {
            if (i % 2 == 0) {
                itemX = 400 - ((menuObjectSprite.frameWidth(0) * 3) / 2);
            } else {
                itemX = 400 - (menuObjectSprite.frameWidth(1) + (menuObjectSprite.frameWidth(1) / 8));
            }
            menuObjectSprite.drawCell(graphics, menuIconIds[i], blockSelected[i] ? 1 : 0, itemX, itemY[i], 0);
            menuSlots[i][0] = itemX;
            menuSlots[i][1] = itemY[i];
        }
        if (startingLevel) {
            // Each frame moves the current icon 5 pixels down. When it reaches its target, the
            // next icon starts from that spot with a target 40 pixels lower. The targets are 20,
            // 60, 100 and 140: the first icon needs 14 frames from -50 and each later one 8. Every
            // distance is a multiple of 5, which the equality test relies on.
            if (dropIndex < 4) {
                itemY[dropIndex] = itemY[dropIndex] + 5;
                if (itemY[dropIndex] == dropTargetY) {
                    dropIndex++;
                    if (dropIndex < 4) {
                        itemY[dropIndex] = itemY[dropIndex - 1];
                        dropTargetY = dropTargetY + 35 + lineGap;
                    }
                }
            } else {
                startingLevel = false;
            }
        }
        // Four icons are laid out left to right from x 16, buttonWidth + 10 apart; the fifth is
        // pinned near the right edge.
        for (int de = 0; de < 5; de++) {
            if (de < 4) {
                menuObjectSprite.drawCell(graphics, menuIconIds[de + 4], blockSelected[de + 4] ? 1 : 0, columnX, menuBottomY, 0);
                menuSlots[de + 4][0] = columnX;
                menuSlots[de + 4][1] = menuBottomY;
                columnX = columnX + buttonWidth + rowGap;
            } else {
                menuObjectSprite.drawCell(graphics, menuIconIds[de + 4], blockSelected[de + 4] ? 1 : 0, 400 - buttonWidth - (buttonWidth / 4), menuBottomY, 0);
                menuSlots[de + 4][0] = 400 - buttonWidth - (buttonWidth / 4);
                menuSlots[de + 4][1] = menuBottomY;
            }
        }
    }

    /**
     * Draws three nested rounded rectangles, each 2 pixels inside the last, as a bordered dialog.
     * dialogX and dialogY are set on every call to the spot that centres a button on the corner of
     * a panel centred on screen; for a 240 by 120 panel that corner is at 80, 60. The release
     * handlers test the OK button against these fields, so they reflect the most recent call.
     */
    private void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean highlighted) {
        dialogX = (200 - (width / 2)) - (buttonWidth / 2);
        dialogY = (120 - (height / 2)) - (buttonHeight / 2);
        graphics.setColor(28, 9, 42);
        graphics.fillRoundRect(x, y, width, height, 10, 10);
        graphics.setColor(242, 114, 0);
        graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 10, 10);
        graphics.setColor(255, 148, 8);
        graphics.fillRoundRect(x + 4, y + 4, width - 8, height - 8, 10, 10);
        if (highlighted) {
            buttonSprite.drawCell(graphics, 7, backPressed ? 1 : 0, dialogX, dialogY, 0);
        }
    }

    /**
     * Tests the four dropping icons first, using their frame widths and rowHeight, then the round
     * buttons from slot 3 on at buttonWidth by buttonHeight. A hit highlights the slot and returns
     * slot + 1. A miss returns 11, which no menu action handles.
     */
    private int pickMenuItem(int x, int y) {
        for (int slot = 0; slot < 4; slot++) {
            int slotX = menuSlots[slot][0];
            int slotY = menuSlots[slot][1];
            int width = slot % 2 == 0 ? menuObjectSprite.frameWidth(0) : menuObjectSprite.frameWidth(1);
            if (x > slotX && x < slotX + width && y > slotY && y < slotY + rowHeight) {
                blockSelected[slot] = true;
                return slot + 1;
            }
        }
        for (int slot = 3; slot < 9; slot++) {
            int slotX = menuSlots[slot][0];
            int slotY = menuSlots[slot][1];
            if (x > slotX && x < slotX + buttonWidth && y > slotY && y < slotY + buttonHeight) {
                blockSelected[slot] = true;
                return slot + 1;
            }
        }
        return 11;
    }

    /**
     * Lays out the three page buttons from the dialog frame's size: back to the left of centre,
     * page-up at the top right and page-down at the bottom right. It draws three group rows for
     * the current page. Unfinished groups get a lock overlay and "Collect" text, finished ones
     * "Collected", and group g asks for 9 times (g + 1) stars. The option fields set here are what
     * the release handler tests.
     */
    private void drawObjectivePanel(Graphics graphics) {
        centerX = 200;
        centerY = 120;
        spacing = 5;
        padding = 5;
        option1X = ((centerX - (dialogSprite.frameWidth(0) / 2)) - buttonWidth) - padding;
        option1Y = centerY - (buttonHeight / 2);
        option2X = centerX + (dialogSprite.frameWidth(0) / 2) + padding;
        option2Y = centerY - (dialogSprite.frameHeight(0) / 2);
        option3X = centerX + (dialogSprite.frameWidth(0) / 2) + padding;
        option3Y = (centerY + (dialogSprite.frameHeight(0) / 2)) - buttonHeight;
        drawBackground(graphics);
        drawPanel(graphics, 200 - (scaleX(72) / 2), 120 - (scaleY(56) / 2), scaleX(72), scaleY(56), false);
        objectiveSprite.drawFrame(graphics, 0, centerX - (objectiveSprite.frameWidth(0) / 2), (centerY - (dialogSprite.frameHeight(0) / 2)) - menuObjectSprite.frameHeight(1) - spacing, 0);
        buttonSprite.drawCell(graphics, 1, leftArrowPressed ? 1 : 0, option1X, option1Y, 0);
        buttonSprite.drawCell(graphics, 5, option2Pressed ? 1 : 0, option2X, option2Y, 0);
        buttonSprite.drawCell(graphics, 6, option3Pressed ? 1 : 0, option3X, option3Y, 0);
        for (int i = 0; i < 3; i++) {
            objectiveSprite.drawFrame(graphics, objectivePage + i + 2, (centerX - (dialogSprite.frameWidth(0) / 2)) + (padding * 3), (centerY - (dialogSprite.frameHeight(0) / 2)) + spacing + ((objectiveSprite.frameHeight(3) + spacing) * i), 0);
            if (!starGroupDone[objectivePage + i]) {
                objectiveSprite.drawFrame(graphics, 1, (centerX - (dialogSprite.frameWidth(0) / 2)) + (objectiveSprite.frameWidth(3) - objectiveSprite.frameWidth(1)) + (padding * 3), ((centerY - (dialogSprite.frameHeight(0) / 2)) + (objectiveSprite.frameHeight(3) - objectiveSprite.frameHeight(1))) + spacing + ((objectiveSprite.frameHeight(3) + spacing) * i), 0);
            }
            if (starGroupDone[objectivePage + i]) {
                font.drawString(graphics, new StringBuffer().append("Collected ").append((objectivePage + i + 1) * 9).append(" Stars Consecutively").toString(), ((centerX - (dialogSprite.frameWidth(0) / 2)) + objectiveSprite.frameWidth(3)) + (padding * 6), (centerY - (dialogSprite.frameHeight(0) / 2)) + spacing + (((objectiveSprite.frameHeight(3) / 2) - (font.textHeight("C") / 2)) + ((objectiveSprite.frameHeight(3) + spacing) * i)), 0);
            } else {
                font.drawString(graphics, new StringBuffer().append("Collect ").append((objectivePage + i + 1) * 9).append(" Stars Consecutively").toString(), ((centerX - (dialogSprite.frameWidth(0) / 2)) + objectiveSprite.frameWidth(3)) + (padding * 6), (centerY - (dialogSprite.frameHeight(0) / 2)) + spacing + (((objectiveSprite.frameHeight(3) / 2) - (font.textHeight("C") / 2)) + ((objectiveSprite.frameHeight(3) + spacing) * i)), 0);
            }
        }
    }

    /**
     * Group g is complete when levels 0 through 3g + 2 all have 3 stars, because their sum must
     * reach 9(g + 1). Group 0 needs 9 stars over levels 0 to 2, and group 9 needs 90 over all 30
     * levels. This method only ever sets a group, never clears it.
     */
    private void updateStarGroups() {
        for (int group = 0; group < 10; group++) {
            for (int level = 0; level < (group + 1) * 3; level++) {
                starSum += ScoreStore.getStars(level);
            }
            if (starSum == 9 * (group + 1)) {
                starGroupDone[group] = true;
            }
            starSum = 0;
        }
    }

    /**
     * Uses the same button layout as the objectives panel. The status text depends on two
     * GameState flags: connected without dataLoading shows the error text, and dataLoading shows
     * the loading text. The table and its paging buttons are drawn only while connected is clear.
     */
    private void drawLeaderboard(Graphics graphics) {
        centerX = 200;
        centerY = 120;
        spacing = 5;
        padding = 5;
        option1X = ((centerX - (dialogSprite.frameWidth(0) / 2)) - buttonWidth) - padding;
        option1Y = centerY - (buttonHeight / 2);
        option2X = centerX + (dialogSprite.frameWidth(0) / 2) + padding;
        option2Y = centerY - (dialogSprite.frameHeight(0) / 2);
        option3X = centerX + (dialogSprite.frameWidth(0) / 2) + padding;
        option3Y = (centerY + (dialogSprite.frameHeight(0) / 2)) - buttonHeight;
        drawBackground(graphics);
        drawPanel(graphics, 200 - (scaleX(72) / 2), 120 - (scaleY(56) / 2), scaleX(72), scaleY(56), false);
        menuObjectSprite.drawFrame(graphics, 1, centerX - (menuObjectSprite.frameWidth(1) / 2), (centerY - (dialogSprite.frameHeight(0) / 2)) - menuObjectSprite.frameHeight(1) - spacing, 0);
        buttonSprite.drawCell(graphics, 1, leftArrowPressed ? 1 : 0, option1X, option1Y, 0);
        if (GameState.connected && !GameState.dataLoading) {
            font.drawString(graphics, "COMMUNICATION ERROR", centerX - (font.textWidth("COMMUNICATION ERROR") / 2), centerY - font.textHeight("COMMUNICATION ERROR"), 0);
        } else if (GameState.dataLoading) {
            font.drawString(graphics, "LOADING.....", centerX - (font.textWidth("LOADING.....") / 2), centerY - font.textHeight("LOADING....."), 0);
        }
        if (!GameState.connected) {
            font.drawString(graphics, new StringBuffer().append(" ").append(tableHeaders[0]).append("    ").append(tableHeaders[1]).append("        ").append(tableHeaders[2]).append("     ").append(tableHeaders[3]).toString(), (centerX - (dialogSprite.frameWidth(0) / 2)) + (padding << 1), option2Y + padding, 0);
            // Five rows starting at rank menuPage, 20 pixels apart, with rows skipped once the
            // slot index reaches rankCount. The arrays are 0-based, so rank r reads index r - 1.
            for (int slot = 0; slot < 5; slot++) {
                if (slot < GameState.rankCount) {
                    font.drawString(graphics, new StringBuffer().append(menuPage + slot).append("").toString(), (centerX - (dialogSprite.frameWidth(0) / 2)) + (padding * 3) + (font.textWidth(tableHeaders[1]) / 2), option2Y + ((buttonHeight * 3) / 4) + ((spacing << 2) * slot), 0);
                    font.drawString(graphics, GameState.names[(menuPage + slot) - 1], centerX - (menuObjectSprite.frameWidth(1) / 2), option2Y + ((buttonHeight * 3) / 4) + ((spacing << 2) * slot), 0);
                    font.drawString(graphics, GameState.scores[(menuPage + slot) - 1], centerX + (padding << 1), option2Y + ((buttonHeight * 3) / 4) + ((spacing << 2) * slot), 0);
                    font.drawString(graphics, GameState.countries[(menuPage + slot) - 1], centerX + (menuObjectSprite.frameWidth(1) / 2) + (padding * 5), option2Y + ((buttonHeight * 3) / 4) + ((spacing << 2) * slot), 0);
                }
            }
            menuObjectSprite.drawCell(graphics, 21, option2Pressed ? 1 : 0, option2X, option2Y, 0);
            menuObjectSprite.drawCell(graphics, 22, option3Pressed ? 1 : 0, option3X, option3Y, 0);
        }
    }

    private void drawBackground(Graphics graphics) {
        backgroundSprite.drawCell(graphics, 0, 0, 0, 0, 0);
    }

    /**
     * Puts the level select back on page 1 with no scroll, and derives the grid origin from menuX
     * and menuY in the same way drawLevelSelect does.
     */
    private void resetMenuState() {
        scrollOffset = 0;
        menuBaseX = menuX;
        menuBaseY = menuY;
        gridStartX = menuBaseX + 45;
        gridStartY = menuBaseY + 20;
        numberX = gridStartX + (cellHeight / 2);
        numberY = gridStartY + (cellHeight / 4);
        pageOffset = 0;
        pageIndex = 1;
    }

    /**
     * Draws both 15-level pages side by side, the second 400 pixels to the right, shifted left by
     * scrollOffset. paint's 40-pixel steps therefore slide between the pages in 10 frames. Each
     * cell's top-left goes into cellPositions as it is drawn, so findLevelSlot tests against the
     * scrolled positions.
     */
    private void drawLevelSelect(Graphics graphics) {
        drawBackground(graphics);
        menuBaseX = menuX;
        menuBaseY = menuY;
        gridStartX = menuBaseX + 45;
        gridStartY = menuBaseY + 20;
        cellHeight = levelSelectSprite.frameHeight(0);
        cellWidth = levelSelectSprite.frameWidth(0);
        numberX = gridStartX + (cellHeight / 2);
        numberY = gridStartY + (cellHeight / 4);
        int cell = 0;
        menuBaseX -= scrollOffset;
        gridStartX -= scrollOffset;
        numberX -= scrollOffset;
        // A slide ends only on exact equality, which works because 400 is a multiple of 40.
        if (scrollOffset == 400 && slidingForward) {
            slidingForward = false;
            pageIndex = 2;
        }
        if (scrollOffset == 0 && slidingBack) {
            slidingBack = false;
            pageIndex = 1;
        }
        if (!touchMode) {
            cellRevealed[0] = true;
        }
        for (int page = 0; page < 2; page++) {
            // Each page draws its own left arrow at its left edge; the right arrows are drawn only
            // while pageIndex is 1.
            buttonSprite.drawCell(graphics, page == 0 ? 1 : 4, page == 0 ? leftArrowPressed ? 1 : 0 : menuItem2Pressed ? 1 : 0, menuBaseX - (buttonWidth / 4), 120 - (buttonHeight / 2), 0);
            if (pageIndex == 1) {
                buttonSprite.drawCell(graphics, page == 0 ? 3 : 1, page == 0 ? menuItem1Pressed ? 1 : 0 : leftArrowPressed ? 1 : 0, menuBaseX + (400 - buttonWidth) - 10, 120 - (buttonHeight / 2), 0);
            }
            // Cells are numbered 1 to 15 on the first page and 16 to 30 on the second, with a
            // 10-pixel gap between neighbours. Locked levels show frame 3. Unlocked ones show a
            // base that tracks the pressed state, three overlay cells of frame 1, one frame-2 cell
            // per saved star, and the number.
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 5; col++) {
                    cell++;
                    if (!ScoreStore.isLevelUnlocked(cell - 1)) {
                        cellPositions[cell - 1][0] = gridStartX + ((cellWidth + 10) * col);
                        cellPositions[cell - 1][1] = gridStartY + ((cellHeight + 10) * row);
                        levelSelectSprite.drawCell(graphics, 3, 0, gridStartX + ((cellWidth + 10) * col), gridStartY + ((cellHeight + 10) * row), 0);
                    } else {
                        cellPositions[cell - 1][0] = gridStartX + ((cellWidth + 10) * col);
                        cellPositions[cell - 1][1] = gridStartY + ((cellHeight + 10) * row);
                        levelSelectSprite.drawCell(graphics, 0, cellRevealed[cell - 1] ? 1 : 0, gridStartX + ((cellWidth + 10) * col), gridStartY + ((cellHeight + 10) * row), 0);
                        levelSelectSprite.drawCell(graphics, 1, 0, gridStartX + ((cellWidth + 10) * col), gridStartY + ((cellHeight + 10) * row), 0);
                        levelSelectSprite.drawCell(graphics, 1, 1, gridStartX + ((cellWidth + 10) * col), gridStartY + ((cellHeight + 10) * row), 0);
                        levelSelectSprite.drawCell(graphics, 1, 2, gridStartX + ((cellWidth + 10) * col), gridStartY + ((cellHeight + 10) * row), 0);
                        for (int star = 0; star < ScoreStore.getStars(cell - 1); star++) {
                            levelSelectSprite.drawCell(graphics, 2, star, gridStartX + ((cellWidth + 10) * col), gridStartY + ((cellHeight + 10) * row), 0);
                        }
                        whiteFont.drawString(graphics, new StringBuffer().append("").append(cell).toString(), numberX + ((cellWidth + 10) * col), (numberY + 5) + ((cellHeight + 10) * row), Graphics.HCENTER);
                    }
                }
            }
            menuBaseX += 400;
            gridStartX += 400;
            numberX += 400;
        }
    }

    /**
     * Returns the first level cell whose last drawn rectangle contains the point (edges excluded)
     * and marks it pressed, or 30 when none does.
     */
    private int findLevelSlot(int x, int y) {
        int cellHeight = levelSelectSprite.frameHeight(0);
        int cellWidth = levelSelectSprite.frameWidth(0);
        int cell = 0;
        while (true) {
            if (cell >= 30) {
                break;
            }
            int gx = cellPositions[cell][0];
            int gy = cellPositions[cell][1];
            if (x > gx && x < gx + cellWidth && y > gy && y < gy + cellHeight) {
                cellRevealed[cell] = true;
                break;
            }
            cell++;
        }
        return cell;
    }

    /**
     * Tests the two arrows at their unscrolled screen positions: 1 for the left arrow, 2 for the
     * right, 3 for neither. On either settled page, the visible left arrow sits at the first of
     * these positions.
     */
    private int getArrowHit(int x, int y) {
        int sx = menuX - (buttonWidth / 4);
        int sy = 120 - (buttonHeight / 2);
        int sx2 = menuX + (400 - buttonWidth) - 10;
        int sy2 = 120 - (buttonHeight / 2);
        if (x > sx && x < sx + buttonWidth && y > sy && y < sy + buttonHeight) {
            return 1;
        }
        if (x <= sx2 || x >= sx2 + buttonWidth || y <= sy2 || y >= sy2 + buttonHeight) {
            return 3;
        }
        return 2;
    }

    /**
     * Draws one board frame and runs the end-of-level sequence. The order is background, block
     * sprites at their pixel positions, the floor strip, then the tiled layer on top. When
     * showingResult is set, a win plays for 20 frames, drops the objective banner if it is armed,
     * then opens the result screen, or the congratulation screen after level index 29. A loss
     * shows its message for 30 frames and then opens the result screen.
     */
    private void drawGameBoard(Graphics graphics) {
        drawBackground(graphics);
        // Per MIDP, LayerManager.append first removes a layer that is already present, so
        // appending on every frame keeps a single copy.
        layers.append(board);
        // Entries with a zero column, row or type are skipped, which covers cleared blocks.
        for (int b = 0; b < blocks.length; b++) {
            if (blockPositions[b][0] != 0 && blockPositions[b][1] != 0 && blockPositions[b][2] != 0) {
                tilesSprite.drawCell(graphics, blocks[b].tileIndex, 0, blocks[b].pixelX, blocks[b].pixelY, 0);
            }
        }
        // The floor strip is ten tile images across at y 216, just under the six rows of 36
        // pixels.
        for (int hx = 0; hx < boardWidth; hx++) {
            graphics.drawImage(tileImage, scaleX(0) + (hx * 36), scaleY(90), 0);
        }
        layers.paint(graphics, 0, 0);
        whiteFont.drawString(graphics, new StringBuffer().append("Moves Left: ").append(movesLeft).toString(), scaleX(25), scaleY(93), 0);
        // The timer is printed without zero padding, so 1 minute 5 seconds shows as 1:5.
        whiteFont.drawString(graphics, new StringBuffer().append("").append(minutes).append(":").append(seconds).toString(), scaleX(70), scaleY(93), 0);
        whiteFont.drawString(graphics, new StringBuffer().append("Level : ").append(currentLevel + 1).toString(), scaleX(40), 5, 0);
        // Drawn 5 pixels in from the bottom-right corner; the press and release tests use a
        // slightly different box.
        buttonSprite.drawCell(graphics, 0, helpPressed ? 1 : 0, (400 - buttonWidth) - 5, (240 - buttonHeight) - 5, 0);
        if (showingHint) {
            moveAnim.draw(graphics, blocks[currentBlock].pixelX, blocks[currentBlock].pixelY, 0, true);
        }
        if (!showingResult) {
            return;
        }
        if (levelWon) {
            frameCounter++;
            // bannerY grows by 10 per frame with frameCounter and stops at 70 after 7 frames,
            // which slides the 70-pixel banner fully into view.
            if (bannerY != 70) {
                bannerY = frameCounter * 10;
            }
            // isGroupDone reads the stored flag, so the banner shows once per group; the flag is
            // stored when this sequence ends.
            if (showingBanner && !ScoreStore.isGroupDone(((currentLevel + 1) / 3) - 1)) {
                drawPanel(graphics, 0, (-70) + bannerY, 400, 70, false);
                objectiveSprite.drawCell(graphics, ((currentLevel + 1) / 3) + 1, 0, scaleX(10), (-60) + bannerY, 0);
                font.drawString(graphics, new StringBuffer().append("Collected ").append((currentLevel + 1) * 3).append(" Stars Consecutively").toString(), scaleX(27), (-50) + bannerY, 0);
            }
            // About one second at the run loop's 50 ms repaint rate.
            if (frameCounter == 20) {
                frameCounter = 0;
                clearingBlocks = false;
                showingResult = false;
                if (showingBanner) {
                    ScoreStore.setGroupDone(((currentLevel + 1) / 3) - 1, true);
                    showingBanner = false;
                }
                bannerY = 0;
                // Index 29 is the last level, so it goes to the congratulation screen instead.
                if (currentLevel == 29) {
                    trophyOffset = 0;
                    trophyY = -50;
                    showingTrophy = true;
                    panelOpening = true;
                    colorBlastSprite.clear();
                    tilesSprite.clear();
                    objectiveSprite.clear();
                    congratulationSprite.load(SpriteSheet.readResource("/congratulation.AF"), true);
                    GameState.screenState = 12;
                    return;
                }
                panelOpening = true;
                colorBlastSprite.clear();
                tilesSprite.clear();
                objectiveSprite.clear();
                menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
                GameState.screenState = 6;
                return;
            }
            return;
        }
        // A loss draws its message box for 30 frames.
        frameCounter++;
        drawPanel(graphics, 200 - (scaleX(40) / 2), 120 - (scaleY(40) / 2), scaleX(40), scaleY(40), false);
        font.drawString(graphics, resultMessage, 200 - (font.textWidth(resultMessage) / 2), 120 - (font.textHeight(resultMessage) << 1), 0);
        font.drawString(graphics, "LEFT", 200 - (font.textWidth("LEFT") / 2), 120 + font.textHeight("LEFT"), 0);
        // After 30 frames, panelY is set to 120 as the start of the result screen's slide.
        if (frameCounter == 30) {
            frameCounter = 0;
            clearingBlocks = false;
            showingResult = false;
            resultMessage = "";
            panelY = 120;
            colorBlastSprite.clear();
            tilesSprite.clear();
            menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
            GameState.screenState = 6;
        }
    }

    /**
     * Computes the whole result layout each frame into fields that getResultButtonHit and the
     * release handler use, then draws the panel. The panel slides down 30 pixels a frame until its
     * offset reaches 120. Five frames later the three star slots appear, and on a win the stars
     * drop in one at a time up to starRating. After that the buttons, the scores and any network
     * dialog are drawn.
     */
    private void drawLevelResult(Graphics graphics) {
        spacing = 5;
        padding = 5;
        centerX = 200;
        centerY = 120;
        trophyX = centerX - (dialogSprite.frameWidth(0) / 2) + (dialogSprite.frameWidth(6) / 2) + padding;
        trophyY2 = centerY - (dialogSprite.frameHeight(0) / 2) + (dialogSprite.frameHeight(6) / 2) + spacing;
        trophyWidth = dialogSprite.frameWidth(6);
        trophyHeight = dialogSprite.frameHeight(6);
        rightButtonX = centerX - padding;
        rightButtonY = centerY - (dialogSprite.frameHeight(0) / 2) + (spacing << 1);
        submitX = centerX - padding;
        submitY = centerY + (dialogSprite.frameHeight(0) / 2) - menuObjectSprite.frameHeight(9) - (spacing << 1);
        scoreX = trophyX;
        scoreY = trophyY2 + (trophyHeight / 2) + (spacing << 1);
        bottomLeftX = centerX - (dialogSprite.frameWidth(0) / 2);
        bottomLeftY = centerY + (dialogSprite.frameHeight(0) / 2) - (spacing << 1);
        // The two banners sit right of centre, one above the panel and one below it.
        facebookBtnX = centerX + ((bannerSprite.frameWidth(0) * 3) / 2);
        facebookBtnY = centerY - (dialogSprite.frameHeight(0) / 2) - bannerSprite.frameHeight(0) - spacing;
        moreGamesX = facebookBtnX;
        moreGamesY = centerY + (dialogSprite.frameHeight(0) / 2) + spacing;
        drawBackground(graphics);
        // Without touch input, the first result button is highlighted by default.
        if (levelWon) {
            if (!touchMode && introStep == 1) {
                replayPressed = true;
            }
        } else if (!touchMode && introStep == 1) {
            shareButtonPressed = true;
        }
        dialogSprite.drawCell(graphics, 0, 0, centerX, panelY + panelOffset, 0);
        dialogSprite.drawCell(graphics, levelWon ? 2 : 1, 0, centerX - (dialogSprite.frameWidth(2) / 2), panelY - (dialogSprite.frameHeight(0) / 2) - spacing - dialogSprite.frameHeight(3) + panelOffset, 0);
        // the panel slides down in steps of 30 before the stars are shown
        if (panelOpening) {
            if (panelOffset != 120) {
                panelOffset += 30;
            } else {
                panelOpening = false;
                trophyReveal = true;
                starsAnimating = true;
            }
        }
        if (!panelOpening) {
            if (starsAnimating) {
                panelTicks++;
            }
            // panelTicks stops at 5 because this block clears starsAnimating, so the slots and
            // stars are redrawn on every later frame.
            if (panelTicks == 5) {
                dialogSprite.drawCell(graphics, 4, 0, trophyX, trophyY2, 0);
                dialogSprite.drawCell(graphics, 4, 0, trophyX + (trophyWidth + 2), trophyY2, 0);
                dialogSprite.drawCell(graphics, 4, 0, trophyX + ((trophyWidth + 2) << 1), trophyY2, 0);
                if (levelWon) {
                    if (trophyReveal) {
                        // Stars drop one at a time into their slots. Each slot's x is recorded
                        // when its animation ends; until then it stays at -50, off screen.
                        // dropCount stops at starRating - 1, and the reveal ends when that star has
                        // dropped.
                        dropAnims[dropCount].draw(graphics, trophyX + ((trophyWidth + 2) * dropCount), trophyY2, 0, false);
                        if (dropAnims[dropCount].isFinished()) {
                            trophyXs[dropCount] = trophyX + ((trophyWidth + 2) * dropCount);
                            dropAnims[dropCount].reset();
                            if (dropCount < starRating - 1) {
                                dropCount++;
                            } else {
                                trophyReveal = false;
                            }
                        }
                    }
                    // Stars that have not dropped yet sit at x -50, off the left edge.
                    for (int star = 0; star < starRating; star++) {
                        dialogSprite.drawCell(graphics, 3, 2, trophyXs[star], trophyY2, 0);
                    }
                }
                starsAnimating = false;
            }
            // The buttons and scores appear only once the star sequence has started.
            if (!starsAnimating) {
                if (levelWon) {
                    menuObjectSprite.drawCell(graphics, 10, replayPressed ? 1 : 0, rightButtonX, rightButtonY, 0);
                    menuObjectSprite.drawCell(graphics, 9, nextLevelPressed ? 1 : 0, submitX, submitY, 0);
                    font.drawString(graphics, new StringBuffer().append("Best Score  ").append(ScoreStore.getBestScore(currentLevel)).toString(), scoreX, scoreY, 0);
                    font.drawString(graphics, new StringBuffer().append("Level Score ").append(timeScore).toString(), scoreX, scoreY + (spacing * 3), 0);
                    font.drawString(graphics, new StringBuffer().append("Bonus Score ").append(bonusScore).toString(), scoreX, scoreY + (spacing * 6), 0);
                    font.drawString(graphics, new StringBuffer().append("Total Score ").append(totalScore).toString(), scoreX, scoreY + (spacing * 9), 0);
                    font.drawString(graphics, "Overall Score", rightButtonX + (dialogSprite.frameWidth(1) / 4), rightButtonY + rowHeight + (spacing << 1), 0);
                    font.drawString(graphics, new StringBuffer().append("").append(levelScore).toString(), rightButtonX + (dialogSprite.frameWidth(1) / 4) + (padding * 7), rightButtonY + rowHeight + (spacing << 2), 0);
                    if (GameState.showHint) {
                        starAnim.draw(graphics, 0, 20, 20, false);
                    }
                }
                if (levelWon) {
                    // These dialogs use drawPanel with highlighted set, which draws the OK button
                    // at dialogX, dialogY for the release handler. They appear only on a won
                    // level.
                    if (GameState.commError) {
                        drawPanel(graphics, 200 - (scaleX(60) / 2), 120 - (scaleY(50) / 2), scaleX(60), scaleY(50), true);
                        font.drawString(graphics, "COMMUNICATION ERROR", centerX - (font.textWidth("COMMUNICATION ERROR") / 2), centerY - font.textHeight("COMMUNICATION ERROR"), 0);
                    }
                    if (GameState.screenState == 6 && GameState.submitDone && GameState.submitted && !GameState.connected) {
                        drawPanel(graphics, 200 - (scaleX(60) / 2), 120 - (scaleY(50) / 2), scaleX(60), scaleY(50), true);
                        font.drawString(graphics, "SCORE SUBMITTED", centerX - (font.textWidth("SCORE SUBMITTED") / 2), centerY - (font.textHeight("SCORE SUBMITTED") << 1), 0);
                        font.drawString(graphics, "SUCCESSFULLY", centerX - (font.textWidth("SUCCESSFULLY") / 2), centerY - font.textHeight("SUCCESSFULLY") + spacing, 0);
                    }
                    if (GameState.screenState == 6 && GameState.submitDone && GameState.feedbackSent && !GameState.connected) {
                        drawPanel(graphics, 200 - (scaleX(60) / 2), 120 - (scaleY(50) / 2), scaleX(60), scaleY(50), true);
                        font.drawString(graphics, "FEEDBACK SUBMITTED", centerX - (font.textWidth("FEEDBACK SUBMITTED") / 2), centerY - (font.textHeight("SCORE SUBMITTED") << 1), 0);
                        font.drawString(graphics, "SUCCESSFULLY", centerX - (font.textWidth("SUCCESSFULLY") / 2), centerY - font.textHeight("SUCCESSFULLY") + spacing, 0);
                    }
                }
                // The four bottom buttons are buttonWidth + padding apart, matching the slot test
                // in getResultButtonHit. The last one shows frame 19 on a win and frame 12 on a
                // loss.
                menuObjectSprite.drawCell(graphics, 13, shareButtonPressed ? 1 : 0, bottomLeftX, bottomLeftY, 0);
                menuObjectSprite.drawCell(graphics, 18, rankButtonPressed ? 1 : 0, bottomLeftX + (buttonWidth + padding), bottomLeftY, 0);
                buttonSprite.drawCell(graphics, 1, leftArrowPressed ? 1 : 0, bottomLeftX + ((buttonWidth + padding) << 1), bottomLeftY, 0);
                menuObjectSprite.drawCell(graphics, levelWon ? 19 : 12, levelWon ? menuItem1Pressed ? 1 : 0 : sortButtonPressed ? 1 : 0, bottomLeftX + ((buttonWidth + padding) * 3), bottomLeftY, 0);
                bannerSprite.drawCell(graphics, 0, facebookPressed ? 1 : 0, facebookBtnX, facebookBtnY, 0);
                bannerSprite.drawCell(graphics, 1, moreGamesPressed ? 1 : 0, moreGamesX, moreGamesY, 0);
                if (!levelWon) {
                    font.drawString(graphics, "Victory Blocked!", scaleX(36), scaleY(40), 0);
                    font.drawString(graphics, "Infuse Madness", scaleX(38), scaleY(47), 0);
                    font.drawString(graphics, "&", scaleX(48), scaleY(52), 0);
                    font.drawString(graphics, "Try Again.", scaleX(42), scaleY(57), 0);
                }
            }
        }
    }

    /**
     * Returns 3 or 4 for the two upper buttons on a win, 5 to 8 for the bottom row, and 10
     * otherwise. Unlike the other hit tests, some edges are inclusive here. It reads the layout
     * fields written by the last drawLevelResult.
     */
    private int getResultButtonHit(int x, int y) {
        if (levelWon) {
            if (x >= rightButtonX && x <= rightButtonX + menuObjectSprite.frameWidth(10) && y > rightButtonY && y <= rightButtonY + rowHeight) {
                return 3;
            }
            if (x >= submitX && x <= submitX + menuObjectSprite.frameWidth(10) && y > submitY && y <= submitY + rowHeight) {
                return 4;
            }
        }
        // Slot s starts at bottomLeftX + s(buttonWidth + padding); with a 40-pixel button and
        // padding 5, the slots start 0, 45, 90 and 135 pixels past bottomLeftX.
        for (int slot = 0; slot < 4; slot++) {
            if (x > bottomLeftX + ((buttonWidth + padding) * slot) && x <= bottomLeftX + buttonWidth + ((buttonWidth + padding) * slot) && y > bottomLeftY && y <= bottomLeftY + buttonHeight) {
                return slot + 5;
            }
        }
        return 10;
    }

    /**
     * Uses the same drop-in pattern as the main menu, with four centred items falling 10 pixels a
     * frame to targets 20, 70, 120 and 170. The first item takes 7 frames from -50 and each later
     * one 5. sidePanelOpen stays set until all four have landed. Item positions go into levelSlots
     * for getSideButtonHit.
     */
    private void drawSidePanel(Graphics graphics) {
        sidePad = 10;
        drawBackground(graphics);
        if (!touchMode) {
            levelSelected[selectedSlot - 1] = true;
        }
        for (int i = 3; i >= 0; i--) {
            itemCenterX = 200 - (menuObjectSprite.frameWidth(sideIconIds[i]) / 2);
            menuObjectSprite.drawCell(graphics, sideIconIds[i], levelSelected[i] ? 1 : 0, itemCenterX, sideItemY[i], 0);
            levelSlots[i][0] = itemCenterX;
            levelSlots[i][1] = sideItemY[i];
        }
        if (!sidePanelOpen) {
            return;
        }
        if (animIndex < 4) {
            sideItemY[animIndex] = sideItemY[animIndex] + 10;
            if (sideItemY[animIndex] == dropTarget) {
                animIndex++;
                if (animIndex < 4) {
                    sideItemY[animIndex] = sideItemY[animIndex - 1];
                    dropTarget = dropTarget + 40 + sidePad;
                    return;
                }
                return;
            }
            return;
        }
        sidePanelOpen = false;
    }

    private int getSideButtonHit(int x, int y) {
        for (int slot = 0; slot < 4; slot++) {
            int slotX = levelSlots[slot][0];
            int slotY = levelSlots[slot][1];
            // Slots 0 and 1 use frame 0's width and slots 2 and 3 frame 1's, in a box rowHeight
            // tall.
            int width = slot < 2 ? menuObjectSprite.frameWidth(0) : menuObjectSprite.frameWidth(1);
            if (x > slotX && x < slotX + width && y > slotY && y < slotY + rowHeight) {
                levelSelected[slot] = true;
                return slot + 1;
            }
        }
        return 10;
    }

    /**
     * Puts the side items back above the screen so the panel animates again the next time it
     * opens.
     */
    private void clearSideItems() {
        sideItemY[0] = -50;
        sideItemY[1] = -50;
        sideItemY[2] = -50;
        sideItemY[3] = -50;
        animIndex = 0;
        dropTarget = 20;
    }

    /**
     * Percent of the 400-pixel width, truncated: scaleX(72) is 288 and scaleX(25) is 100.
     */
    private static int scaleX(int percent) {
        return (percent * 400) / 100;
    }

    /**
     * Percent of the 240-pixel height, truncated: scaleY(56) is 134 (13440 / 100) and scaleY(93)
     * is 223.
     */
    private static int scaleY(int percent) {
        return (percent * 240) / 100;
    }

    /**
     * Draws the current screen and also advances the per-frame counters, so screen timing follows
     * the repaint rate.
     */
    @Override // javax.microedition.lcdui.Canvas
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 400, 240);
        switch (GameState.screenState) {
            // The logo plays while splashRunning lets run count animFrame. After 50 ticks, about
            // 2.5 seconds, the logo sheet is freed and the loading screen's sheet is loaded.
            case 1:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, 400, 240);
                graphics.setColor(0, 0, 0);
                logoAnim.draw(graphics, (400 - logoSprite.frameWidth(8)) / 2, (240 - logoSprite.frameHeight(0)) / 2, 0, false);
                splashRunning = true;
                if (animFrame >= 50) {
                    animFrame = 0;
                    splashRunning = false;
                    loadingActive = true;
                    logoSprite.clear();
                    splashSprite.load(SpriteSheet.readResource("/splash.AF"), true);
                    GameState.screenState = 2;
                }
                return;
            case 2:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, 400, 240);
                splashSprite.drawCell(graphics, 0, 0, 0, 0, 0);
                // loadProgress counts frames and is drawn doubled, giving 0 to 100 percent over 51
                // frames. At 51 the menu sheets load and startingLevel arms the icon drop.
                whiteFont.drawString(graphics, new StringBuffer().append("Loading.. ").append(loadProgress << 1).append(" %").toString(), scaleX(40), scaleY(94), 0);
                if (loadingActive) {
                    loadProgress++;
                }
                if (loadProgress == 51) {
                    loadProgress = 0;
                    loadingActive = false;
                    splashSprite.clear();
                    menuSprite.load(SpriteSheet.readResource("/menu.AF"), true);
                    menuObjectSprite.load(SpriteSheet.readResource("/menuobject.AF"), true);
                    startingLevel = true;
                    GameState.screenState = 3;
                    return;
                }
                return;
            case 3:
                drawMainMenu(graphics);
                return;
            case 4:
                // Each frame moves the pages 40 pixels until drawLevelSelect sees the offset land
                // on 0 or 400.
                if (slidingForward || slidingBack) {
                    if (slidingForward) {
                        scrollOffset += 40;
                    }
                    if (slidingBack) {
                        scrollOffset -= 40;
                    }
                }
                drawLevelSelect(graphics);
                return;
            case 5:
                long currentTime = System.currentTimeMillis();
                // A second is counted once more than 950 ms have passed since the last one. The
                // check runs in paint, so the clock advances only while this state is painted.
                if (currentTime - lastTickTime > 950) {
                    seconds++;
                    lastTickTime = currentTime;
                }
                // Seconds roll into minutes at 60, and minutes into hours at 60.
                if (seconds == 60) {
                    minutes++;
                    seconds = 0;
                }
                if (minutes == 60) {
                    hours++;
                    minutes = 0;
                }
                drawGameBoard(graphics);
                // The blast is drawn over the board, and it also moves the board on when it
                // finishes.
                if (clearingBlocks) {
                    drawClearingBlocks(graphics);
                    return;
                }
                return;
            case 6:
                drawLevelResult(graphics);
                return;
            // A static instruction page inside a panel, with a back button at the top right.
            case 7:
                centerX = 200;
                centerY = 120;
                spacing = 5;
                padding = 5;
                backButtonX = 400 - buttonWidth - padding;
                backButtonY = spacing;
                drawBackground(graphics);
                drawPanel(graphics, 200 - (scaleX(72) / 2), 120 - (scaleY(56) / 2), scaleX(72), scaleY(56), false);
                helpSprite.drawFrame(graphics, 0, centerX - (helpSprite.frameWidth(0) / 2), (centerY - (dialogSprite.frameHeight(0) / 2)) - helpSprite.frameHeight(0) - spacing, 0);
                helpSprite.drawFrame(graphics, 1, scaleX(16), centerY - (dialogSprite.frameHeight(0) / 2) + spacing, 0);
                helpSprite.drawFrame(graphics, 3, scaleX(16), centerY - (helpSprite.frameHeight(3) / 5), 0);
                helpSprite.drawFrame(graphics, 2, scaleX(45), centerY - (dialogSprite.frameHeight(0) / 2) + spacing, 0);
                helpSprite.drawFrame(graphics, 4, centerX + padding, centerY - (spacing * 6), 0);
                buttonSprite.drawCell(graphics, 1, backPressed ? 1 : 0, backButtonX, backButtonY, 0);
                return;
            case 8:
                drawLeaderboard(graphics);
                return;
            case 9:
                drawObjectivePanel(graphics);
                return;
            case 10:
                centerX = 200;
                centerY = 120;
                spacing = 5;
                padding = 5;
                backButtonX = 400 - buttonWidth - padding;
                backButtonY = spacing;
                drawBackground(graphics);
                aboutSprite.drawCell(graphics, 1, 0, centerX - (aboutSprite.frameWidth(1) / 2), (centerY - (aboutSprite.frameHeight(1) / 2)) + (aboutSprite.frameHeight(0) / 2), 0);
                aboutSprite.drawCell(graphics, 0, 0, centerX - (aboutSprite.frameWidth(0) / 2), ((centerY - (aboutSprite.frameHeight(1) / 2)) - (aboutSprite.frameHeight(0) / 2)) - (spacing << 1), 0);
                buttonSprite.drawCell(graphics, 1, backPressed ? 1 : 0, backButtonX, backButtonY, 0);
                return;
            // State 11 draws nothing.
            case 11:
                return;
            // The yellow tile drops 70 pixels per frame from -50 until its offset reaches 140,
            // then is drawn at a fixed x. Releases are ignored while it drops.
            case 12:
                centerX = 200;
                centerY = 120;
                spacing = 5;
                padding = 5;
                backButtonX = 400 - buttonWidth - padding;
                backButtonY = spacing;
                facebookX = scaleX(43);
                facebookY = scaleY(75);
                drawBackground(graphics);
                congratulationSprite.drawCell(graphics, 5, 0, centerX, centerY, 0);
                congratulationSprite.drawCell(graphics, 0, 0, centerX, ((centerY - (congratulationSprite.frameHeight(8) / 2)) - (congratulationSprite.frameHeight(0) / 2)) - (spacing << 1), 0);
                stampAnim.draw(graphics, scaleX(23), scaleY(26), 0, true);
                stampAnim.draw(graphics, scaleX(35), scaleY(30), 0, true);
                stampAnim.draw(graphics, scaleX(50), scaleY(60), 0, true);
                stampAnim.draw(graphics, scaleX(30), scaleY(60), 0, true);
                stampAnim.draw(graphics, scaleX(80), scaleY(26), 0, true);
                stampAnim.draw(graphics, scaleX(40), scaleY(70), 0, true);
                stampAnim.draw(graphics, scaleX(80), scaleY(70), 0, true);
                stampAnim.draw(graphics, scaleX(60), scaleY(40), 0, true);
                font.drawWrapped(graphics, "Not an easy task but you made all the blocks crack. Certainly a genius who is very calculative & strategic as well.Not all who played, completed the game, but you belong to a league of the exceptional gamers who give us inspiration to make more challenging games. Please do LIKE us on FACEBOOK", scaleX(19), scaleY(27), scaleX(55), scaleY(44), 1);
                graphics.drawImage(facebookImage, facebookX, facebookY, 0);
                if (showingTrophy) {
                    trophyOffset += 70;
                    yellowTileAnim.draw(graphics, scaleX(10), (trophyY + trophyOffset) - 5, 0, true);
                    if (trophyOffset == 140) {
                        showingTrophy = false;
                    }
                }
                if (!showingTrophy) {
                    yellowTileAnim.draw(graphics, (congratulationSprite.frameWidth(4) - yellowTilesSprite.frameWidth(0)) - 20, (trophyY + trophyOffset) - 5, 0, true);
                }
                buttonSprite.drawCell(graphics, 7, backPressed ? 1 : 0, backButtonX, backButtonY, 0);
                return;
            case 13:
                drawSidePanel(graphics);
                return;
            // A static credits page with a back button at the top right.
            case 14:
                spacing = 5;
                padding = 5;
                backButtonX = 400 - buttonWidth - padding;
                backButtonY = spacing;
                drawBackground(graphics);
                graphics.setColor(255, 255, 255);
                whiteFont.drawString(graphics, "CONCEPT BY:", 200 - (whiteFont.textWidth("CONCEPT BY:") / 2), buttonHeight, 0);
                whiteFont.drawString(graphics, "SAMPLE GAMES STUDIO", 200 - (whiteFont.textWidth("SAMPLE GAMES STUDIO   ") / 2), buttonHeight + (spacing * 6), 0);
                whiteFont.drawString(graphics, "ART & DESIGN BY:", scaleX(5), (buttonHeight * 3) - (padding << 1), 0);
                whiteFont.drawString(graphics, "ALEX MORGAN", scaleX(7), (buttonHeight * 3) + (spacing * 3), 0);
                whiteFont.drawString(graphics, "SAM RIVERS", scaleX(9), (buttonHeight * 3) + (spacing * 6), 0);
                whiteFont.drawString(graphics, "DEVELOPED BY:", scaleX(65), (buttonHeight * 3) - (padding << 1), 0);
                whiteFont.drawString(graphics, "JORDAN LEE", scaleX(64), (buttonHeight * 3) + (spacing * 3), 0);
                whiteFont.drawString(graphics, "CASEY BROOKS", scaleX(65), (buttonHeight * 3) + (spacing * 6), 0);
                whiteFont.drawString(graphics, "TAYLOR REED", scaleX(68), (buttonHeight * 3) + ((spacing * 3) * 3), 0);
                whiteFont.drawString(graphics, "SPECIAL THANKS TO", scaleX(50) - (font.textWidth("SPECIAL THANKS TO") / 2), buttonHeight * 5, 0);
                whiteFont.drawString(graphics, "ROBIN HALE", scaleX(50) - (font.textWidth("ROBIN HALE") / 2), (buttonHeight * 5) + (spacing * 3), 0);
                buttonSprite.drawCell(graphics, 1, backPressed ? 1 : 0, backButtonX, backButtonY, 0);
                return;
            // A two-pass demo. Pass one (steps 1 to 4) shows select, slide and the blast of a
            // matching pair moving right. Pass two (steps 5 to 8) shows the same moving left with
            // colour 2, and step 9 shows closing text. frameTicks drives steps 1 to 3 and 5 to 7:
            // ticks 1 to 59 give the first step, 61 to 119 the second, and past 120 the third,
            // which also stops the timer. Ticks 60 and 120 keep the step already set.
            case 15:
                if (animating) {
                    frameTicks++;
                    if (frameTicks > 0 && frameTicks < 60) {
                        animStep = reverseFlag == 0 ? 1 : 5;
                    } else if (frameTicks > 60 && frameTicks < 120) {
                        animStep = reverseFlag == 0 ? 2 : 6;
                    } else if (frameTicks > 120) {
                        animStep = reverseFlag == 0 ? 3 : 7;
                        frameTicks = 0;
                        animating = false;
                    }
                }
                drawBackground(graphics);
                // This call also sets dialogX and dialogY for the OK button that the release
                // handler tests.
                drawPanel(graphics, scaleX(50) - (scaleX(80) / 2), scaleY(50) - (scaleY(80) / 2), scaleX(80), scaleY(80), true);
                switch (animStep) {
                    case 1:
                        graphics.drawImage(tileImage, scaleX(50) - (tileImage.getWidth() / 2), scaleY(30), 0);
                        for (int hx = 0; hx < 7; hx++) {
                            graphics.drawImage(tileImage, scaleX(17) + 2 + (tileImage.getWidth() * hx), scaleY(30) + (tileImage.getHeight() << 1), 0);
                        }
                        tilesSprite.drawCell(graphics, 0, 0, scaleX(50) - (tileImage.getWidth() / 2), scaleY(30) - tileImage.getHeight(), 0);
                        tilesSprite.drawCell(graphics, 0, 0, (scaleX(50) - (tileImage.getWidth() / 2)) + tileImage.getWidth(), scaleY(30) + tileImage.getHeight(), 0);
                        holdHandAnim.draw(graphics, scaleX(50) - (handSprite.frameWidth(2) / 2), scaleY(20) - tileImage.getHeight(), 0, true);
                        font.drawString(graphics, "1. Tap and Hold", scaleX(17), scaleY(20), 0);
                        font.drawString(graphics, "to Select the Block", scaleX(12), scaleY(25), 0);
                        return;
                    case 2:
                        graphics.drawImage(tileImage, scaleX(50) - (tileImage.getWidth() / 2), scaleY(30), 0);
                        for (int hx2 = 0; hx2 < 7; hx2++) {
                            graphics.drawImage(tileImage, scaleX(17) + 2 + (tileImage.getWidth() * hx2), scaleY(30) + (tileImage.getHeight() << 1), 0);
                        }
                        tilesSprite.drawCell(graphics, 0, 0, scaleX(50) - (tileImage.getWidth() / 2), scaleY(30) - tileImage.getHeight(), 0);
                        tilesSprite.drawCell(graphics, 0, 0, (scaleX(50) - (tileImage.getWidth() / 2)) + tileImage.getWidth(), scaleY(30) + tileImage.getHeight(), 0);
                        slideHandAnim.draw(graphics, scaleX(50) - (handSprite.frameWidth(2) / 2), scaleY(35) - tileImage.getHeight(), 0, true);
                        font.drawString(graphics, "2. Slide the block", scaleX(15), scaleY(20), 0);
                        font.drawString(graphics, "On the Same color", scaleX(15), scaleY(25), 0);
                        font.drawString(graphics, "Block", scaleX(18), scaleY(30), 0);
                        return;
                    case 3:
                        graphics.drawImage(tileImage, scaleX(50) - (tileImage.getWidth() / 2), scaleY(30), 0);
                        for (int hx3 = 0; hx3 < 7; hx3++) {
                            graphics.drawImage(tileImage, scaleX(17) + 2 + (tileImage.getWidth() * hx3), scaleY(30) + (tileImage.getHeight() << 1), 0);
                        }
                        // The block slides 9 pixels a frame: 4 frames right to 36, then 4 frames
                        // down to 36, then 10 more frames before the blast.
                        if (slideX != 36) {
                            slideX += 9;
                        }
                        tilesSprite.drawCell(graphics, 0, 0, (scaleX(50) - (tileImage.getWidth() / 2)) + slideX, (scaleY(30) - tileImage.getHeight()) + slideY, 0);
                        tilesSprite.drawCell(graphics, 0, 0, (scaleX(50) - (tileImage.getWidth() / 2)) + tileImage.getWidth(), scaleY(30) + tileImage.getHeight(), 0);
                        if (slideX == 36) {
                            if (slideY != 36) {
                                slideY += 9;
                                return;
                            }
                            frameTicks++;
                            if (frameTicks == 10) {
                                animStep = 4;
                                clearAnim = new AnimatedSprite(colorBlastSprite, 0);
                                return;
                            }
                            return;
                        }
                        return;
                    case 4:
                        graphics.drawImage(tileImage, scaleX(50) - (tileImage.getWidth() / 2), scaleY(30), 0);
                        for (int hx4 = 0; hx4 < 7; hx4++) {
                            graphics.drawImage(tileImage, scaleX(17) + 2 + (tileImage.getWidth() * hx4), scaleY(30) + (tileImage.getHeight() << 1), 0);
                        }
                        clearAnim.draw(graphics, (scaleX(50) - (tileImage.getWidth() / 2)) + slideX, (scaleY(30) - tileImage.getHeight()) + slideY, 0, false);
                        clearAnim.draw(graphics, (scaleX(50) - (tileImage.getWidth() / 2)) + tileImage.getWidth(), scaleY(30) + tileImage.getHeight(), 0, false);
                        // frameTicks is still 10 when the second pass starts, so its step 5 covers
                        // ticks 11 to 59.
                        if (clearAnim.isFinished()) {
                            clearAnim.reset();
                            animStep = 5;
                            reverseFlag = 1;
                            slideX = 0;
                            slideY = 0;
                            animating = true;
                            return;
                        }
                        return;
                    case 5:
                        graphics.drawImage(tileImage, scaleX(50) - (tileImage.getWidth() / 2), scaleY(30), 0);
                        for (int hx5 = 0; hx5 < 7; hx5++) {
                            graphics.drawImage(tileImage, scaleX(17) + 2 + (tileImage.getWidth() * hx5), scaleY(30) + (tileImage.getHeight() << 1), 0);
                        }
                        tilesSprite.drawCell(graphics, 2, 0, scaleX(50) - (tileImage.getWidth() / 2), scaleY(30) - tileImage.getHeight(), 0);
                        tilesSprite.drawCell(graphics, 2, 0, (scaleX(50) - (tileImage.getWidth() / 2)) - tileImage.getWidth(), scaleY(30) + tileImage.getHeight(), 0);
                        holdHandAnim.draw(graphics, scaleX(50) - (handSprite.frameWidth(2) / 2), scaleY(20) - tileImage.getHeight(), 0, true);
                        font.drawString(graphics, "1. Tap and Hold", scaleX(57), scaleY(20), 0);
                        font.drawString(graphics, "to Select the Block", scaleX(57), scaleY(25), 0);
                        return;
                    case 6:
                        graphics.drawImage(tileImage, scaleX(50) - (tileImage.getWidth() / 2), scaleY(30), 0);
                        for (int hx6 = 0; hx6 < 7; hx6++) {
                            graphics.drawImage(tileImage, scaleX(17) + 2 + (tileImage.getWidth() * hx6), scaleY(30) + (tileImage.getHeight() << 1), 0);
                        }
                        tilesSprite.drawCell(graphics, 2, 0, scaleX(50) - (tileImage.getWidth() / 2), scaleY(30) - tileImage.getHeight(), 0);
                        tilesSprite.drawCell(graphics, 2, 0, (scaleX(50) - (tileImage.getWidth() / 2)) - tileImage.getWidth(), scaleY(30) + tileImage.getHeight(), 0);
                        tapHandAnim.draw(graphics, scaleX(45) - (tileImage.getWidth() / 2), scaleY(35) - tileImage.getHeight(), 0, true);
                        font.drawString(graphics, "2. Slide the block", scaleX(57), scaleY(20), 0);
                        font.drawString(graphics, "On the Same color", scaleX(57), scaleY(25), 0);
                        font.drawString(graphics, "Block", scaleX(60), scaleY(30), 0);
                        return;
                    // Mirrors step 3, sliding left instead of right and using colour 2.
                    case 7:
                        graphics.drawImage(tileImage, scaleX(50) - (tileImage.getWidth() / 2), scaleY(30), 0);
                        for (int hx7 = 0; hx7 < 7; hx7++) {
                            graphics.drawImage(tileImage, scaleX(17) + 2 + (tileImage.getWidth() * hx7), scaleY(30) + (tileImage.getHeight() << 1), 0);
                        }
                        if (slideX != 36) {
                            slideX += 9;
                        }
                        tilesSprite.drawCell(graphics, 2, 0, (scaleX(50) - (tileImage.getWidth() / 2)) - slideX, (scaleY(30) - tileImage.getHeight()) + slideY, 0);
                        tilesSprite.drawCell(graphics, 2, 0, (scaleX(50) - (tileImage.getWidth() / 2)) - tileImage.getWidth(), scaleY(30) + tileImage.getHeight(), 0);
                        if (slideX == 36) {
                            if (slideY != 36) {
                                slideY += 9;
                                return;
                            }
                            frameTicks++;
                            if (frameTicks == 10) {
                                animStep = 8;
                                clearAnim = new AnimatedSprite(colorBlastSprite, 2);
                                return;
                            }
                            return;
                        }
                        return;
                    case 8:
                        graphics.drawImage(tileImage, scaleX(50) - (tileImage.getWidth() / 2), scaleY(30), 0);
                        for (int hx8 = 0; hx8 < 7; hx8++) {
                            graphics.drawImage(tileImage, scaleX(17) + 2 + (tileImage.getWidth() * hx8), scaleY(30) + (tileImage.getHeight() << 1), 0);
                        }
                        clearAnim.draw(graphics, (scaleX(50) - (tileImage.getWidth() / 2)) - slideX, (scaleY(30) - tileImage.getHeight()) + slideY, 0, false);
                        clearAnim.draw(graphics, (scaleX(50) - (tileImage.getWidth() / 2)) - tileImage.getWidth(), scaleY(30) + tileImage.getHeight(), 0, false);
                        if (clearAnim.isFinished()) {
                            clearAnim.reset();
                            reverseFlag = 0;
                            animStep = 9;
                            return;
                        }
                        return;
                    // The closing text stays until the OK button is released.
                    case 9:
                        font.drawString(graphics, "Thats All!", scaleX(50) - (font.textWidth("Thats All!     ") / 2), scaleY(35), 0);
                        font.drawString(graphics, "Kindly proceed to play", scaleX(50) - (font.textWidth("Kindly proceed to play     ") / 2), scaleY(40), 0);
                        font.drawString(graphics, "the Game", scaleX(50) - (font.textWidth("the Game     ") / 2), scaleY(45), 0);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Loops without end. Every 50 ms it requests a repaint, counts splash ticks, and advances
     * whichever board animation is active. When an animation completes, it commits the move to
     * grid, blockPositions and the Block. Each commit calls findMatchingBlocks, which may start a
     * fall, so settling chains across ticks.
     */
    @Override // java.lang.Runnable
    public final void run() {
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            repaint();
            if (splashRunning) {
                animFrame++;
            }
            if (movingLeft) {
                int blockRowIdx = blocks[currentBlock].row;
                int blockColIdx = blocks[currentBlock].column;
                // The pixel x is computed before animFrame grows, so the block is drawn at offsets
                // 0, 12, 24 and 36. At 48 the move is committed and the block moves to its new
                // cell, 36 pixels over.
                int newX = ((blocks[currentBlock].column - 1) * 36) - animFrame;
                blocks[currentBlock].pixelX = newX;
                animFrame += 12;
                if (animFrame == 48) {
                    // The old cell is emptied, the new cell gets the type, then the entry and the
                    // Block column change, so findMatchingBlocks sees a consistent board.
                    grid[blockRowIdx - 1][blockColIdx - 1] = 0;
                    grid[blockRowIdx - 1][blockColIdx - 2] = blocks[currentBlock].type;
                    blockPositions[currentBlock][0] = blockColIdx - 1;
                    blocks[currentBlock].column--;
                    animFrame = 0;
                    movingLeft = false;
                    if (!touchMode) {
                        blockColumn--;
                    }
                    findMatchingBlocks();
                }
            }
            if (movingRight) {
                int blockRowIdx2 = blocks[currentBlock].row;
                int blockColIdx2 = blocks[currentBlock].column;
                int newX2 = ((blocks[currentBlock].column - 1) * 36) + animFrame;
                blocks[currentBlock].pixelX = newX2;
                animFrame += 12;
                if (animFrame == 48) {
                    grid[blockRowIdx2 - 1][blockColIdx2 - 1] = 0;
                    grid[blockRowIdx2 - 1][blockColIdx2] = blocks[currentBlock].type;
                    blockPositions[currentBlock][0] = blockColIdx2 + 1;
                    blocks[currentBlock].column++;
                    animFrame = 0;
                    movingRight = false;
                    if (!touchMode) {
                        blockColumn++;
                    }
                    findMatchingBlocks();
                }
            }
            // A fall steps 18 pixels: drawn at offsets 0, 18 and 36, then committed at 54, one row
            // down.
            if (fallingBlock) {
                int newY = ((blocks[fallingIndex].row - 1) * 36) + animFrame;
                blocks[fallingIndex].pixelY = newY;
                animFrame += 18;
                if (animFrame == 54) {
                    grid[blocks[fallingIndex].row - 1][blocks[fallingIndex].column - 1] = 0;
                    // Using the 1-based row as a 0-based index addresses the cell below.
                    grid[blocks[fallingIndex].row][blocks[fallingIndex].column - 1] = blocks[fallingIndex].type;
                    blockPositions[fallingIndex][1] = blockPositions[fallingIndex][1] + 1;
                    blocks[fallingIndex].row++;
                    animFrame = 0;
                    fallingBlock = false;
                    findMatchingBlocks();
                }
            }
        }
    }

    /**
     * Each of the three Callback methods throws UnsupportedOperationException, so any call to them
     * on this canvas fails.
     */
    @Override // Callback
    public final void constructorMainApp() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override // Callback
    public final void startMainApp() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override // Callback
    public final void resumeMainApp() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
