/*
 * Provides the game's full-screen MIDP canvas. It keeps almost all game, menu, text-input and
 * resource state in static fields and sets their starting values in a static initializer. It also
 * turns device key events into the game's own key numbers. The constructor switches to full-screen
 * mode, lets Config decide the main menu contents, then starts a thread that runs this object. Key
 * presses go from keyPressed to storeKey to mapKeyCode and end in currentKey, and keyDelay drops
 * any press that arrives while it is positive. Because the state is static, every instance and
 * every other class shares the same values.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the Runnable passed to its own thread in the constructor, so the UI key
 * callbacks and that thread both read and write the static fields below.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Set true by every accepted press, including unknown keys; nothing in this class sets it back
     * to false, so whoever handles the press has to clear it.
     */
    public static boolean keyPressedFlag;
    public static boolean repaintNeeded = true;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean soundEnabled = true;
    public static int screenState = 0;
    public static int menuScreen = 11;
    public static int menuTop = 117;
    public static int menuItemHeight = 42;
    public static int menuLeft = 12;
    public static int optionsScreen = 13;
    private static Sprite backgroundSprite;
    public static int menuIndex = 0;
    public static boolean showHelp;
    public static boolean showAbout;
    public static boolean showRecords;
    public static boolean showOptions;
    public static boolean inGame;
    public static boolean roundOver;
    public static boolean roundWon;
    public static boolean roundLost;
    public static boolean showHint;
    public static boolean confirmExit;
    public static boolean musicEnabled = true;
    private static boolean loaded;
    private static boolean initialized;
    public static String[] scoreNames = {"", "", "", "", "", "", "", ""};
    public static int[] scoreValues = {0, 0, 0};
    public static int score = 0;
    public static int totalScore = 0;
    public static int[] playerScores = {0, 0};
    public static int[] roundScores = {0, 0};
    public static long startTime = 0L;
    public static long elapsedTime = 0L;
    public static String playerName = "";
    public static String opponentName = "";
    public static String messageText = "";
    public static String titleText = "";
    public static String statusText = "";
    public static String resultText = "";
    public static String inputText = "";
    public static boolean timerRunning;
    public static int timerValue = 0;
    public static boolean blinkOn;
    public static int blinkCounter = 0;
    public static boolean scrollActive;
    public static int scrollOffset = 0;
    public static boolean animating;
    public static int animFrame = 0;
    public static String[] textLines;
    public static int textLineIndex = 0;
    public static int textLineCount = 0;
    public static int selectedCell = -1;
    public static int[] cellValues = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] cellStates = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int level = 1;
    public static int round = 1;
    public static int roundCount = 1;
    public static String expressionText = "";
    public static int expressionLength = 0;
    public static String answerText = "";
    public static int answerValue = 0;
    public static long lastTick = 0L;
    public static boolean answerCorrect;
    public static int targetValue = 0;
    public static int[] operands = {0, 0};
    public static int[] numberPool = new int[12];
    public static boolean[] numberAvailable = {true, true, true, true, true, true, false, false, false, false, false};
    /**
     * Nine entries, and only index 0 starts true.
     */
    public static boolean[] levelUnlocked = {true, false, false, false, false, false, false, false, false};
    public static boolean lostMessage;
    /**
     * Order here is + - / *, unlike operatorSymbols and operatorOrder (+ * - /), so an index names
     * a different operator depending on the array: index 1 is '-' here but "*" there.
     */
    public static char[] operatorChars = {'+', '-', '/', '*'};
    public static int[] soundSettings = {0, 0, 1};
    public static int operatorIndex = 0;
    /**
     * Five rows of two ints, all starting at zero.
     */
    public static int[][] highScores = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    public static int difficulty = 2;
    public static String[] menuLabels;
    public static int[][] menuLayouts;
    public static int[] menuRowTypes;
    public static int[] sectionStarts;
    public static int[] sectionLengths;
    public static int[] separatorRows;
    public static int menuOffset;
    public static int menuVisibleCount;
    public static int menuScroll;
    public static boolean[] cellLocked;
    private static Random random;
    public static boolean firstStart;
    public static boolean showIntro;
    public static int introStep;
    public static int lastKey;
    public static boolean textInputActive;
    public int cursor = 0;
    public static char currentChar;
    public static String typedText;
    public static String cursorText;
    public static int keyRepeatCount;
    public static int charIndex;
    public static int inputPosition;
    public static int lastInputKey;
    public static long lastInputTime;
    public static boolean inputCommitted;
    /**
     * Final but filled in the static initializer; row n belongs to digit key n, and each row ends
     * with the digit itself, so for example key 1 yields '_' and then '1'.
     */
    public static final char[][] keyChars;
    public int width;
    public static int height;
    public String tempText = "";
    public boolean editing = false;
    public static boolean nameEntered;
    public static boolean nameConfirmed;
    public boolean saving = false;
    public static boolean saveAvailable;
    public static boolean loadRequested;
    public int[] digits;
    public int digitCount = 0;
    public int firstOperand = 0;
    public int secondOperand = 0;
    public int result = 0;
    public int operator = 0;
    public boolean solved = false;
    public boolean canUndo = true;
    public static Random generator;
    public int[] solution;
    public String[] solutionSteps;
    public static int lives;
    public static int hintsUsed;
    public static int mistakes;
    public String[] operatorSymbols = {"+", "*", "-", "/"};
    public static int bonus;
    public static int streak;
    public String[] stepTexts;
    public String[] leftTexts;
    public String[] rightTexts;
    public static String hintText;
    public int[] stepResults;
    public String[] historyTexts;
    public int historyCount = 0;
    public String[] operatorOrder = {"+", "*", "-", "/"};
    public static boolean hintShown;
    public static int hintTimer;
    public static boolean soundPlaying;
    public static boolean vibrating;
    public static char[] nameChars;
    public static char[] bufferChars;
    public static char[] codeChars;
    public int frameCount;
    public static int fadeLevel;
    public static int fadeTarget;
    private static Sprite logoSprite;
    private static Sprite fontSprite;
    private static Image bufferImage;
    private static Sprite menuSprite;
    private static Sprite cursorSprite;
    private static Sprite cellSprite;
    private static Sprite digitSprite;
    private static Sprite operatorSprite;
    private static Sprite[] sprites;
    private static Sprite frameSprite;
    private static Sprite buttonSprite;
    private static Sprite arrowSprite;
    private static Sprite iconSprite;
    private static Sprite starSprite;
    private static Sprite panelSprite;
    private static Sprite titleSprite;
    private static Sprite heartSprite;
    private static Sprite clockSprite;
    private static Sprite bossSprite;
    private static Sprite playerSprite;
    private static Sprite bubbleSprite;
    private static Sprite softkeySprite;
    private static Sprite scrollSprite;
    private static Sprite effectSprite;
    public static String[] texts;
    public static int textAreaTop;
    public static int textScroll;
    /**
     * Not final, unlike the other menu id lists, because the constructor may replace it with a
     * shorter list.
     */
    public static int[] mainMenuItems;
    public static final int[] optionsMenuItems;
    public static final int[] gameMenuItems;
    public static final int[] confirmMenuItems;
    public static final int[] pauseMenuItems;
    public static final int[] exitMenuItems;
    public static final int[] yesNoItems;
    public static final int[] levelTextIds;
    public static final int[] levelTitleIds;
    public static final int[] tipTextIds;
    public static final int[] endTextIds;
    public static final int[] cellOrder;
    private static boolean menuAnimating;
    private static int menuAnimStep;
    private static int menuAnimSteps;
    public static boolean resourcesLoaded;
    public static boolean loadingDone;
    public static int[] softkeyIds;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int fontHeight;
    public static int lineHeight;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static String[] recordNames;
    public static int[] recordScores;
    public static int[] recordLevels;
    public static String errorText;
    public static boolean recordsChanged;
    public static int newRecordIndex;
    public static int[] menuPositions;
    public static byte[][] recordData;
    public static int currentKey;
    public static int keyDelay;
    public static int loadProgress;
    public static int loadTotal;
    public static int[] textOffsets;
    public static byte[][] textData;
    public static InputStream resourceStream;
    public static Graphics graphics;
    public static int tickCount;
    public static int pendingScreen;
    public static int transitionStep;
    public static boolean running;
    public static boolean started;
    public static int speed;
    public static String[] levelNames;
    public static String[] levelDescriptions;
    public static String[] helpPages;
    public static String[] aboutLines;
    public static byte[][] soundData;
    public static boolean musicPlaying;
    public static boolean effectPlaying;
    public static boolean isHidden;
    public static boolean resumed;
    public boolean locked = false;
    public int[] keyLayout = {11, 2, 10, 8, 4, 12};
    public int keyLayoutIndex = 0;
    public static boolean splashShown;
    public static long launchTime;
    public static long splashStart;
    public static long splashDuration;
    public static long lastFrameTime;
    public static int frameDelay;
    public static boolean demoMode;
    public static final int[] cellOwners;
    public static Scene currentScene;
    public static int sceneIndex;

    static {
        int[] sequence = {1, 2, 3, 1, 2, 4, 1, 2, 5, 1, 2};
        // The first three layouts differ only in their fourth entry (3, 4, 5); the last layout is
        // shorter and ends in 7.
        menuLayouts = new int[][]{{1, 2, 6, 3, 6}, {1, 2, 6, 4, 6}, {1, 2, 6, 5, 6}, {1, 2, 7}};
        menuRowTypes = new int[]{0, 1, 1, 2, 0, 1, 0, 2};
        sectionStarts = new int[]{0, 4, 6};
        sectionLengths = new int[]{1, 2, 5};
        // These are exactly the indices where menuRowTypes holds 2 (index 3 and index 7), so the
        // two arrays must be changed together.
        separatorRows = new int[]{3, 7};
        menuScroll = 0;
        // Nine flags, the same count as cellValues, cellStates and cellOrder.
        cellLocked = new boolean[9];
        random = new Random();
        firstStart = true;
        showIntro = true;
        introStep = 0;
        lastKey = -1;
        currentChar = ' ';
        typedText = "";
        cursorText = " ";
        keyRepeatCount = 0;
        charIndex = 0;
        inputPosition = 0;
        lastInputKey = -1;
        lastInputTime = -1L;
        // characters cycled through by each numeric key, from 0 to 9
        keyChars = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        nameEntered = false;
        nameConfirmed = false;
        String[] markers = {"V", "C", ""};
        lives = 3;
        hintsUsed = 0;
        mistakes = 0;
        bonus = 0;
        streak = 0;
        hintShown = false;
        hintTimer = 0;
        soundPlaying = false;
        vibrating = false;
        fadeLevel = 0;
        fadeTarget = 128;
        textAreaTop = 110;
        textScroll = 0;
        // Full list of seven ids; when Config.extendedMenu is false the constructor swaps in {2,
        // 3, 4, 5, 7, 8}, which drops id 6 and keeps the rest in order.
        mainMenuItems = new int[]{2, 3, 4, 6, 5, 7, 8};
        optionsMenuItems = new int[]{16, 17, 18, 19, 20};
        gameMenuItems = new int[]{12, 13, 14, 15};
        confirmMenuItems = new int[]{21, 22, 23};
        pauseMenuItems = new int[]{198, 199, 24, 201, 202};
        exitMenuItems = new int[]{24, 26};
        yesNoItems = new int[]{9, 10};
        levelTextIds = new int[]{139, 145, 151, 157, 163};
        levelTitleIds = new int[]{138, 144, 150, 156, 162};
        tipTextIds = new int[]{241, 243, 245, 247, 249, 251, 253, 255};
        endTextIds = new int[]{262, 263, 264};
        cellOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        menuAnimating = false;
        menuAnimStep = 0;
        menuAnimSteps = 3;
        resourcesLoaded = false;
        loadingDone = false;
        softkeyIds = new int[4];
        errorText = "";
        newRecordIndex = -1;
        // Seven -1 entries, one for each id in the full main menu list.
        menuPositions = new int[]{-1, -1, -1, -1, -1, -1, -1};
        currentKey = -1;
        keyDelay = 0;
        loadProgress = 0;
        graphics = null;
        tickCount = 0;
        pendingScreen = -1;
        transitionStep = 0;
        running = false;
        started = false;
        speed = 1;
        soundData = new byte[7][];
        int[] countdown = {8, 7, 6, 5, 4};
        int[] upperCodes = {58, 57, 56, 55, 54};
        int[] lowerCodes = {33, 32, 31, 30, 29};
        musicPlaying = false;
        effectPlaying = false;
        isHidden = false;
        resumed = false;
        splashShown = false;
        // Taken when the class is initialized, in milliseconds from System.currentTimeMillis, so
        // it comes before any GameScreen is constructed.
        launchTime = System.currentTimeMillis();
        splashStart = -1L;
        splashDuration = 3000L;
        lastFrameTime = 0L;
        frameDelay = 0;
        demoMode = false;
        // Thirty-six entries: indices 0 to 16 hold 0 and indices 17 to 35 hold -1.
        cellOwners = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1};
        int[] cellGroups = {0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                2, 2, 2};
        int[] cellFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0};
        currentScene = null;
        sceneIndex = -1;
    }

    /**
     * Order matters: Config.init runs before Config.extendedMenu is read, and the timing fields
     * are reset before the thread that may use them is started.
     */
    public GameScreen() {
        setFullScreenMode(true);
        Config.init();
        if (!Config.extendedMenu) {
            mainMenuItems = new int[]{2, 3, 4, 5, 7, 8};
        }
        // The field is static, so a new instance would otherwise inherit the count left by an
        // earlier one.
        tickCount = 0;
        // The static initializer set this to 0; setting it to the current time here makes the
        // first frame's elapsed time count from construction rather than from the epoch.
        lastFrameTime = System.currentTimeMillis();
        // The thread is started before started is set to true, so its run method may begin while
        // started still reads false.
        new Thread(this).start();
        started = true;
    }

    /**
     * Apart from the static initializer, this is the only place in the class that writes keyDelay.
     */
    private static void setKeyDelay(int delay) {
        keyDelay = delay;
    }

    public final void keyPressed(int keyCode) {
        // ignore key presses until the delay has run out
        if (keyDelay > 0) {
            return;
        }
        // The mapped key is stored before the flag is raised; an unknown code still stores -1,
        // raises the flag and starts the delay.
        storeKey(keyCode);
        keyPressedFlag = true;
        // Each accepted press locks out the ones after it until keyDelay falls back to 0 or below;
        // for example, two quick presses store only the first while keyDelay is still 3.
        setKeyDelay(3);
    }

    public final void keyReleased(int keyCode) {
        // Releasing any key clears currentKey, whichever key was pressed and regardless of
        // keyDelay; -1 is the same value mapKeyCode gives unknown keys, so a release and an
        // unknown key look alike afterwards.
        currentKey = -1;
    }

    /**
     * Overwrites currentKey, so a key that has not been handled yet is replaced by the newer one.
     */
    private void storeKey(int keyCode) {
        currentKey = mapKeyCode(keyCode);
    }

    // maps device key codes to the game's own key numbers, -1 for unknown keys
    private static int mapKeyCode(int keyCode) {
        // The standard Canvas codes KEY_NUM0 to KEY_NUM9 (48 to 57) become 1 to 10, so digit n
        // maps to n + 1 (53, KEY_NUM5, gives 6). KEY_STAR (42) gives 11 and KEY_POUND (35) gives
        // 12. Negative code -k for k from 1 to 8 gives 12 + k (-1 gives 13, -8 gives 20).
        switch (keyCode) {
            case -8:
                return 20;
            case -7:
                return 19;
            case -6:
                return 18;
            case -5:
                return 17;
            case -4:
                return 16;
            case -3:
                return 15;
            case -2:
                return 14;
            case -1:
                return 13;
            case 35:
                return 12;
            case 42:
                return 11;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            // Any other code, positive or negative, gives -1, the same value keyReleased writes.
            default:
                return -1;
        }
    }
}
