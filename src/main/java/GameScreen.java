/*
 * Provides the game's full-screen MIDP canvas. It keeps almost all game, menu, text-input and
 * resource state in static fields and sets their starting values in a static initializer. It also
 * turns device key events into the game's own key numbers. The constructor switches to full-screen
 * mode, lets InGamePromotion decide the main menu contents, then starts a thread that runs this object. Key
 * presses go from keyPressed to storeKey to mapKeyCode and end in currentKey, and keyDelay drops
 * any press that arrives while it is positive. Because the state is static, every instance and
 * every other class shares the same values.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable passed to its own thread in the constructor, so the UI key
 * callbacks and that thread both read and write the static fields below.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Set true by every accepted press, including unknown keys; run() clears it after
     * handleKeyPress has handled the press.
     */
    // Flags
    public static boolean keyPressedFlag;
    /**
     * Starts true from the static initializer. State 4 sets it from the first key choice, and the
     * options and pause menus toggle it: turning it off stops the sound lastSoundIndex, and turning it
     * on plays sound 7.
     */
    public static boolean soundOn = true;
    /**
     * Set when an interrupted screen is shown again (resuming from the pause menu, showNotify, the
     * pause and cheat menus). While needsRedraw2 is set, the update methods then resume instead of
     * restarting: phase is stepped back one and startTime is moved back by elapsedTime so the clock
     * continues. Each update method clears it at its end.
     */
    public static boolean needsRedraw;
    /**
     * While true, handleKeyPress ignores every key. Most branches that change what is shown set
     * it, so input stays blocked until the flag is cleared.
     */
    public static boolean needsRepaint;
    /**
     * updateSplash clears the screen only while this is true, then sets it false, so the splash
     * background is cleared just once.
     */
    public static boolean running2 = true;
    /**
     * First visible row on the text pages of states 21 and 22. It is kept between 0 and the page's
     * row count minus displayMode, and is reset to 0 when the page changes or the screen is left.
     */
    public static int scrollOffset = 0;
    public static int loadingPanelInset = 11;
    public static int loadingPanelTop = 117;
    public static int loadingPanelHeight = 42;
    /**
     * Used only as the cursorSprite index drawn behind the left message in drawSoftKeyLabels.
     */
    public static int leftMessageFrame = 12;
    /**
     * Used only as the cursorSprite index drawn behind the right message in drawSoftKeyLabels.
     */
    public static int rightMessageFrame = 13;
    /**
     * Its animation 1 is restarted (resetTimer(1)) when a choice is confirmed in states 9, 11, 12,
     * 14 and 20. In state 10 it is restarted on every key.
     */
    private static Sprite cursorSprite;
    /**
     * Drives the blinking cursor and bobbing arrows; paintState advances it on every paint, and the
     * numbers round advances it once more while its focused bottom field is empty and blinks.
     */
    public static int frameCounter = 0;
    /**
     * Next-step request. The update methods run their phase `switch`, and screens such as
     * drawOptionMenu and drawConfirmScreen paint their static parts, only while it is set, and then
     * clear or toggle it. The timer checks set it once the time since startTime passes
     * phaseDuration, and the loaders set it when they change state.
     */
    public static boolean needsRedraw2;
    /**
     * Raised whenever the highlight moves in the character grid of state 48. In state 69, a
     * confirm key that finds it set only clears it and does not advance phase.
     *
     * One-shot flag: the next frame repaints the gradient band and clears it; the success and
     * end-of-round branches set it.
     *
     * Requests a one-off repaint whose kind depends on confirmDialogOpen: the confirm dialog, or the
     * screen under a closing dialog. The update clears it afterwards.
     */
    public static boolean gameOver;
    /**
     * Results of `isKnownWord` for `answer1` and `answer2`. They are recomputed every time the
     * answer-check `switch` runs, so they always match the current answers.
     *
     * Result of the word-round check. It chooses between roundPoints[0] = 5 and roundPoints[1] =
     * 3.
     */
    public static boolean answer1Correct;
    public static boolean answer2Correct;
    public static boolean canSave;
    public static boolean specialMarked;
    /**
     * Toggled by a key and consumed by the next update, which draws a string at the top once and
     * then clears it.
     */
    public static boolean showAnswer;
    public static boolean evenRound;
    public static boolean hasSeven;
    /**
     * Toggled by keys 6 and 18 in state 58. Going back out of state 58 sets it true.
     */
    public static boolean allHintsShown;
    /**
     * Starts true and is set true again whenever a game type is chosen in state 10.
     */
    public static boolean firstRun = true;
    // Set once the current equation is finished or the round has timed out.
    private static boolean firstPlayerTurn;
    private static boolean backPressed;
    /**
     * Eight entries, one per cell of the character grid. In quick play the chosen entry,
     * upper-cased, becomes playerName.
     *
     * Eight names indexed by opponentIndex; setMessage only reads this table when opponentIndex is
     * in 0..7.
     */
    // player names
    /**
     * Filled in loadStep 2 with every second string from messages[240] on, in upper case.
     */
    public static String[] playerNames = {"", "", "", "", "", "", "", ""};
    /**
     * Three slots. Slots 0 and 1 are zeroed when a character is confirmed, and slot 1 also
     * whenever the grid highlight moves. Slot 2 is set to 1 by state 58 and to 0 when state 78
     * starts a stage.
     *
     * Index 0 is a frame counter, either to slow animations to every fourth call or to count up
     * points. Index 1 is the phase of whichever animation is running.
     *
     * Shared progress state: index 1 is the current phase of whichever staged routine is running
     * and index 0 is the step within that phase; every routine resets both to 0 when it completes.
     *
     * Index 2 counts panel-slide steps, up to 7 per slide; indexes 0 and 1 are reset on entering
     * name entry and loading.
     *
     * Entry 2 acts as a per-screen sub-state: the typing-done flag in updateSolutionScreen and the
     * slide-step count in updateMessageScreen.
     *
     * In the paint methods, counters[1] is the animation stage and counters[0] the frame within
     * it; both return to 0 when a stage or animation ends.
     */
    // Scores and counters
    /**
     * Index 2 also serves as the letter count of answer2, which is also the next write index
     * into boardFlags.
     *
     * `counters[0]` counts the letter tiles already revealed; `counters[2]` is a per-pass counter
     * shared by the phase machines (20-pass waits in updateBuzzerVerdict, panel slide steps in updateMatchEnd)
     * and is reset to 0 when they finish.
     */
    public static int[] counters = {0, 0, 0};
    /**
     * Number of characters of messageText already revealed. The first confirm jumps it to the full
     * length, and only a press on fully shown text moves on.
     */
    // position reached in the hint line being typed out
    public static int revealedLength = 0;
    public static int messageX = 0;
    /**
     * Points won this round per player; the result screen first shows scores minus these, then
     * counts them back in.
     */
    // keep track of the points awarded to players per round in the game
    /**
     * Points for side 0 (`answer1`) and side 1 (`answer2`) earned in the current answer check.
     * They are added into `scores` only in the final step of `updateAnswerCheck`.
     *
     * In the buzzer rounds, when the player stops the clock, index 0 receives 5 when the round is
     * won and index 1 receives 3 otherwise; on a time-out paintBuzzerWait gives roundPoints[1] 5
     * on a hit and roundPoints[0] 3 on a miss.
     *
     * Points for the current round, index 0 for the player and 1 for the opponent; they are added
     * into `scores` in updateBuzzerVerdict's final phase and zeroed by updateLetterPicker.
     */
    public static int[] roundPoints = {0, 0};
    /**
     * Two values that the cheat menu can set 40 apart. For example, with scores[1] at 100,
     * entry 0 sets scores[0] to 140.
     *
     * Running totals, fed from roundPoints. A gap of 40 or more either way sends updateMessageScreen
     * to state 76.
     *
     * scores[0] is drawn under playerName on the left and scores[1] under the current opponent on
     * the right.
     *
     * Match totals: index 0 is the player and index 1 is `playerNames[opponentIndex]`; updateMatchEnd
     * compares them to pick the win or loss result.
     */
    public static int[] scores = {0, 0};
    /**
     * State 58 subtracts 10000 from it on the second confirm, so 25000 becomes 15000.
     *
     * Start of the current phase's timer, in System.currentTimeMillis units.
     *
     * Clock origin in milliseconds; moved back on resume and reset on success frames and at round
     * end.
     */
    // time keeping related variables
    /**
     * Start of the current phase's timer in milliseconds. `elapsedTime` is recomputed every frame,
     * so after a repaint `startTime = now - elapsedTime` resumes the timer where it stopped.
     *
     * Clock origin of the round in milliseconds. elapsedTime is computed as now minus this, so
     * moving it shifts the clock.
     */
    public static long startTime = 0L;
    /**
     * Refreshed every frame so a repaint can rebuild startTime. Example: 3000 ms into a 5000 ms
     * phase, a repaint at t=9000 sets startTime to 6000, so the phase ends at 11000.
     */
    // time keeping related variables
    public static long elapsedTime = 0L;
    // Answers
    public static String answer1 = "";
    public static String answer2 = "";
    public static String firstEntry = "";
    public static String secondEntry = "";
    public static String thirdEntry = "";
    public static String fourthEntry = "";
    public static String typedLine = "";
    // Misc
    public static boolean numberOpponentBoost;
    public static int numberHitCount = 0;
    public static boolean wordOpponentBoost;
    public static int wordWinCount = 0;
    public static boolean numberOpponentHandicap;
    public static int numberMissCount = 0;
    public static boolean wordOpponentHandicap;
    public static int wordLossCount = 0;
    /**
     * One text line per accepted equation; acceptance writes index equationCount up to 4, so a
     * fifth equation needs five entries, while only four are drawn.
     *
     * Text of each saved equation, indexed by the equation count at the time it was saved.
     */
    public static String[] equationLog;
    /**
     * Count of accepted equations; also the row for the next derived slot, log line and banner
     * clear.
     */
    public static int equationCount = 0;
    /**
     * Indexes both playerNames and sprites, so it must stay within 0..7 and within the bounds of
     * sprites.
     */
    public static int opponentIndex = 0;
    /**
     * Stays -1 until a character is confirmed in state 48, then holds the grid index, 0 to 7.
     *
     * Starts at -1, so callers must set a valid index before any paint method runs: sprites[-1]
     * throws ArrayIndexOutOfBoundsException.
     *
     * Written to and read from save byte 8, masked to 0..255, so a stored -1 comes back as 255.
     */
    public static int playerCharacter = -1;
    /**
     * One slot per entered letter, holding the index of the tile it came from so that backspace
     * can re-enable that tile; while letters are being entered, phase is the stack depth.
     *
     * Tile index used for each letter of answer1, in order, so that a backspace frees the right
     * tile. phase is the number of entries in use.
     */
    public static int[] boardCells = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Tile index used for each letter of answer2, in order; counters[2] is the number of entries
     * in use.
     */
    public static int[] boardFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Reset to 1 when quick play is chosen from the main menu.
     */
    public static int difficulty2 = 1;
    /**
     * Set to 1 + menuSelection in state 10, so the first row gives 1 and the second gives 2. State
     * 78 branches on exactly these two values and ignores any other.
     */
    public static int gameMode = 1;
    public static int lineIndex = 1;
    public static String messageText = "";
    /**
     * Position in the scripted dialogue of the current stage state. Dialogue states advance it at
     * fixed values, set it to 1 on confirm, and step it back or reset it to 0 when leaving for
     * state 32.
     *
     * Step of the active update method's switch; the update methods raise it by one after each
     * switch.
     *
     * Step counter of the current screen. Steps set it to -1 so the shared phase++ restarts it at 0.
     */
    // Timing and animation
    /**
     * Number of letters in answer1 and the next write index into boardCells, from 0 to 9.
     *
     * Step within the current screen's state machine; a handler holds a step for another pass by
     * decrementing before the shared increment.
     */
    public static int phase = 0;
    /**
     * The round's nine-letter word (mediumQuestions entry), kept apart from the dialogue text; the
     * letters-round hint shows it.
     */
    public static String currentWord = "";
    /**
     * Reset to 0 each time a fully revealed dialogue text is dismissed with a confirm key.
     *
     * Measured from startTime, which is not reset in every step, so some durations are cumulative
     * rather than per step.
     *
     * Milliseconds the current phase lasts, measured from `startTime`. Zero makes the phase end on
     * the next timer check.
     *
     * Stamped with the current time on each handled key and at a full redraw.
     *
     * Milliseconds the current phase lasts, measured from `startTime`.
     */
    public static long phaseDuration = 0L;
    /**
     * Round-over state: while set, the top area shows the dialog and menu instead of tiles.
     *
     * True while the confirm dialog is open; both key handlers then treat keys as dialog choices.
     */
    public static boolean confirmDialogOpen;
    /**
     * Per-frame hold counter used alongside counters, for example to keep a banner on screen for
     * 17 calls before the next phase.
     *
     * Cursor position over the nine tiles, 0 to 8, kept in range with modulo 9.
     */
    public static int animFrame2 = 0;
    /**
     * Entry 0 is the player's answer and entry 1 the opponent's, which updateRound copies from
     * opponentValue.
     *
     * Index 0 holds the number typed in the number round.
     *
     * `chosenValue[0]` holds the slot value nearest `targetValue` as found by chooseClosest, and
     * updateBuzzerVerdict compares it with the target.
     */
    public static int[] chosenValue = {0, 0};
    /**
     * The first six entries are also the values shown in the six tally cells.
     *
     * Indices 0 to 5 are the starting numbers, 6 to 10 derived results (-1 when empty), and 11 the
     * result of the equation being built.
     *
     * Slots 0-5 hold the starting numbers, 6-10 the results of saved equations, and 11 the result of
     * the equation being built.
     *
     * Indices 0 to 5 receive the generated numbers and index 11 is zeroed at generation;
     * chooseClosest scans indices 0 to 10, skipping non-positive entries.
     */
    public static int[] slotValues = new int[12];
    /**
     * In the letter rounds, true means the letter position (0 to 8) is still unmatched.
     *
     * Eleven flags against twelve slotValues entries; resetGame resets indices 0..10 together and
     * sets slotValues[11] on its own.
     *
     * Whether each of slots 0 to 10 can be picked as an operand; a starting slot stays pickable
     * until used, and a derived slot becomes pickable when its result is stored.
     *
     * Covers slots 0-10 only. Every slot search wraps modulo 11, so slot 11 is never selectable.
     *
     * In the word round it is the tile availability of the top answer row by index (0 to 8), where
     * false means the tile is already used, and a fresh round sets all nine to true.
     *
     * Eleven flags; only the first six start true.
     */
    public static boolean[] slotFree = {true, true, true, true, true, true, false, false, false, false, false};
    /**
     * Nine entries, and only index 0 starts true.
     *
     * True once the matching bottom position (left operand, operator, right operand) has a choice;
     * only indices 0 to 2 are read.
     *
     * Entries 0-2 mark whether the left operand, operator and right operand are chosen. An equation
     * can be saved only when all three are set.
     *
     * Marks a tile as still free for the bottom answer row, using the same indexing as slotFree.
     *
     * Only the first entry starts unlocked.
     */
    public static boolean[] bottomAvailable = {true, false, false, false, false, false, false, false, false};
    /**
     * Asks the next update to redraw the active answer row in the word round, or to drop the last
     * digit in the number round.
     */
    public static boolean clearBanner;
    /**
     * Order here is + - / *, unlike shuffledOperators and opTemplate (+ * - /), so an index names
     * a different operator depending on the array: index 1 is '-' here but "*" there.
     *
     * Indexed by equationChoices[1]; the evaluation switch handles exactly these four characters.
     */
    // symbols allowed between operands
    public static char[] operators = {'+', '-', '/', '*'};
    /**
     * Bottom-row choices: [0] and [2] are slot numbers into slotValues, [1] an index into
     * operators; -1 means unchosen.
     */
    // selected left operand slot, operator index and right operand slot
    public static int[] equationChoices = {0, 0, 1};
    /**
     * Index of the next letter to reveal in a stepped animation; reset to 0 whenever a phase
     * starts.
     *
     * Focused bottom position, 0 to 2; it decides the blinking cursor, the arrows and which top or
     * side tile is drawn lowered or shifted.
     *
     * Row of the equation being edited: 0 left operand, 1 operator, 2 right operand.
     *
     * 0 selects the answer1 row and 1 selects the answer2 row. It is switched with (activeRow + 1)
     * % 2.
     */
    public static int activeRow = 0;
    /**
     * Five rows of two ints, all starting at zero.
     *
     * Row n holds the left and right operand slots of the nth accepted equation; five rows cover
     * equationCount 0 to 4.
     */
    // operand slots used by each saved equation
    public static int[][] savedOperands = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * The digit that findMatchingPair and isSameMarkPair look for inside entry strings.
     */
    public static int themeNumber = 2;
    /**
     * Indexed with themeNumber - 2, so themeNumber must be at least 2 whenever gameMode is 5.
     */
    public static String[] themeNames;
    public static int[][] levelData;
    // Game counters
    public static int[] characterGroups;
    public static int[] branchStarts;
    public static int[] branchEnds;
    /**
     * Two grid indices that cannot be chosen in state 48 while achieved[7] or achieved[8],
     * respectively, is false. Navigation steps over them, and confirming on one plays sound 9
     * instead.
     *
     * Entry 0 is compared with a column (0-3) of the top grid row and entry 1 with a full item
     * index (4-7) of the bottom row.
     */
    public static int[] blockedItems;
    public static int roundIndex;
    public static int careerPoints;
    public static int stageNumber;
    /**
     * Indices 7 and 8 decide whether blockedItems[0] and blockedItems[1] can be selected
     * in the character grid.
     *
     * Entries 7 and 8 decide whether the special cells named by blockedItems[0] and [1] show
     * their icon (true) or a locked frame (false).
     */
    public static boolean[] achieved;
    private static Random random2;
    public static boolean playerAltSound;
    public static boolean opponentAltSound;
    /**
     * Number of text rows shown at once. Together with scrollOffset it bounds scrolling against
     * the row count stored in the first char of the page text.
     *
     * Set to -1, 2, 4 or `opponentIndex + 5` by the phases below, one value per kind of screen
     * shown.
     */
    public static int displayMode;
    public static int hintLine;
    public int messageLineStart = 0;
    /**
     * Pending multi-tap character, shown after committedText in cursorText; reset to 32, a space,
     * when the pending entry is dropped.
     */
    public static char pendingChar;
    /**
     * Committed characters of the name typed in state 24. cursorText is this text plus
     * pendingChar, and that combined text is what becomes playerName.
     *
     * Characters already fixed in the name; pressKey stops taking input at six.
     */
    public static String committedText;
    public static String cursorText;
    /**
     * Number of characters in the pending key's charTable row; 0 means it is read again on the
     * next press.
     */
    public static int cycleLength;
    /**
     * Index into the pending key's charTable row for the next press, wrapping at cycleLength.
     */
    public static int cycleIndex;
    /**
     * Decremented each time key 19 removes a committed character from committedText.
     */
    public static int charCount;
    /**
     * When it is -1, key 19 removes the last character of committedText. Otherwise key 19 only drops
     * the pending pendingChar. Either way it is set back to -1 afterwards.
     *
     * Key 1-10 whose character is pending, or -1 when nothing is pending.
     */
    public static int lastKey;
    /**
     * Time of the last character key press; set to -1 when a pending character is committed.
     */
    public static long lastPressTime;
    /**
     * Set once committedText reaches six characters; pressKey ignores keys until a delete clears
     * it.
     */
    public static boolean nameFull;
    /**
     * Final but filled in the static initializer; row n belongs to digit key n, and each row ends
     * with the digit itself, so for example key 1 yields '_' and then '1'.
     */
    // Multi-tap character sets, one row per key 1-10
    public static final char[][] charTable;
    public int choice;
    public static int keyState;
    public String labelText = "";
    public boolean finished = false;
    /**
     * Used in both rounds as the yes/no toggle of the confirm dialog. Keys 3, 9, 13 and 14 flip
     * it, and each full redraw clears it. When it is true, the confirm key ends the round.
     * Resuming from the pause menu sets it, so that updateMessage repaints the dialog.
     */
    public static boolean fontLoaded;
    /**
     * Asks the next update to call paintFinishPrompt once.
     */
    public static boolean dirty;
    /**
     * Asks the next update to repaint the strip left of the answer rows after the active row
     * changes.
     */
    public boolean rowSwitched = false;
    public static boolean soundArmed;
    public static boolean matchLost;
    /**
     * Type of each letter slot: 0 or 1 as picked in handleLetterPickerKey; the value 2 makes updateLetterPicker
     * skip that slot's reveal branch.
     *
     * Per-slot letter type for the nine-slot board: buildPuzzle puts vowels in type 0 slots and
     * consonants in type 1 slots, and leaves type 2 slots empty.
     */
    public int[] answerTypes;
    /**
     * Number of letter slots filled so far; reaching 9 ends the selection and generates the
     * letters.
     */
    public int filledSlotCount = 0;
    /**
     * Which button (0 or 1) was pressed last; it chooses press animation 8 or 9 and is passed to
     * balancedBit.
     */
    public int lastPickType = 0;
    /**
     * `filledSlotCount` at the last accepted press; handleLetterPickerKey accepts the next press only two slots
     * later.
     */
    public int lastPickSlot = 0;
    /**
     * `vowelCount` and `consonantCount` count type-0 and type-1 presses; handleLetterPickerKey keeps their sum at or below
     * `filledSlotCount + 1`.
     */
    public int vowelCount = 0;
    public int consonantCount = 0;
    /**
     * Set by an accepted press and cleared when updateLetterPicker assigns the next slot's type.
     */
    public boolean pickPending = false;
    /**
     * Cleared while a tile reveal animation plays, which blocks key input in handleLetterPickerKey.
     */
    public boolean canAcceptInput = true;
    public static Random random;
    /**
     * The six number tiles: entries 0 to 3 are small numbers, entry 4 is a multiple of 25 up to
     * 100, and entry 5 is either kind; zero is bumped to 1.
     */
    public int[] numbers;
    /**
     * One readable equation per chained step, such as "7 + 25 = 32", in the order the target was
     * built.
     */
    public String[] hintList;
    /**
     * operandCount is the number of hint lines in hintList that updateSolutionScreen shows.
     */
    public static int operandCount;
    /**
     * Final tally total; the seventh tally cell counts up to it in sixths.
     *
     * A typed number equal to either targetValue or altNumber wins the number round.
     *
     * Goal of the number round; generateNumbers only accepts values from 101 to 999.
     */
    public static int targetValue;
    public static int opponentValue;
    public String[] shuffledOperators = {"+", "*", "-", "/"};
    /**
     * Stepped in the quick-play branch of `updateLengthAnnouncement` and in shuffledWord so that it
     * stays in the range 1..4.
     */
    public static int cycle;
    public static int currentWordIndex;
    public String[] twoLetterWords;
    public String[] threeLetterWords;
    public String[] entries;
    /**
     * revealLetterTiles reads characters 0 to 8, so it must be at least nine characters long.
     *
     * In the word round, charAt(0) to charAt(8) give the nine tile letters. In the number round
     * the whole string is drawn above the entry box.
     */
    public static String alphabet;
    /**
     * Working copy of the six numbers for precedence folding; a -1 after the last live operand
     * marks its end.
     */
    public int[] operands;
    /**
     * Operators between consecutive operands; the "" after the last live operator marks its end,
     * and loops compare it by reference.
     */
    public String[] exprOps;
    /**
     * Accepted as an exact answer alongside `targetValue` in updateBuzzerVerdict's mode 4 verdict.
     */
    public int altNumber = 0;
    public String[] opTemplate = {"+", "*", "-", "/"};
    public static boolean painted;
    /**
     * State restored when the pause screen of state 32 or the cheat menu of state 79 is left with
     * key 19, or when pause row 0 is confirmed.
     */
    public static int lastGameState;
    /**
     * Pause row 3 sets it and later rows clear it before going to state 16. There, key 18 goes to
     * state 8 only if it is set and previousState is 32.
     */
    public static boolean quitFlag;
    public static boolean scrolling;
    /**
     * Its first char is read as a number: the total row count of the page in state 21, against
     * which downward scrolling is clamped.
     *
     * Holds the most recent text layout; updateItemGrid computes it in one phase and reuses it for
     * the wrapped label in later calls.
     */
    public static char[] wrapLayout;
    /**
     * Its first char is read as the row count of the page in state 22 and bounds scrolling there.
     */
    public static char[] col1Wrap;
    public static char[] col2Wrap;
    public int loadingTipIndex;
    /**
     * Index of the next loading step. loadStage, unloadStage and loadDictionaryStage each run the
     * work for the current value and then increment it, even when that value has no work;
     * drawLoadingBar also uses it for the bar width and stops at 10.
     */
    public static int loadStep;
    public static int fadeTarget;
    private static Sprite introSprite;
    private static Sprite titleSprite;
    private static Image newImage;
    private static Sprite gameSprite;
    private static Sprite splashSprite;
    private static Sprite menuSprite;
    private static Sprite menuIconSprite;
    // Sprites and fonts
    private static Sprite portraitSprite;
    private static Sprite[] sprites;
    private static Sprite presenterSprite;
    private static Sprite panelSprite;
    private static Sprite tileSprite;
    private static Sprite hudSprite;
    private static Sprite boxSprite;
    private static Sprite digitSprite;
    private static Sprite smallFont;
    private static Sprite menuFont;
    private static Sprite menuLayout;
    private static Sprite versusLayout;
    private static Sprite episodeLayout;
    private static Sprite textFont;
    private static Sprite answerFont;
    private static Sprite bannerFont;
    private static Sprite headerFont;
    /**
     * Released when state 15 is left with key 19.
     */
    public static String[] aboutLines;
    public static int aboutScrollY;
    public static int aboutScrollTicks;
    /**
     * Not final, unlike the other menu id lists, because the constructor may replace it with a
     * shorter list.
     */
    public static int[] mainMenuItems;
    public static final int[] modeMenuItems;
    public static final int[] playMenuItems;
    public static final int[] levelMenuItems;
    public static final int[] pauseMenuItems;
    public static final int[] optionsMenuItems;
    public static final int[] infoMenuItems;
    /**
     * Message index of the first entry on each page of drawInfoPage; the array's length also
     * sets how far the two-column entries sit after the plain ones in messages.
     */
    public static final int[] pageStart;
    public static final int[] pageTitle;
    /**
     * Maps a grid selection (0-7) to the messages index of that item's label.
     */
    public static final int[] descriptionIds;
    public static final int[] cheatMenuItems;
    /**
     * Pack entry numbers for the nine sprites built in step 3 of unloadStage.
     */
    public static final int[] playerResource;
    private static boolean menuItemHidden;
    /**
     * Index of the highlighted row in whichever menu is showing. Every menu shares it, which is
     * why several transitions reset it to 0.
     *
     * Index of the selected grid item, 0-7, in row-major order over a 2x4 grid.
     */
    private static int menuSelection;
    /**
     * Set from the level menu as menuSelection + 3, so rows 0, 1 and 2 give 3, 4 and 5. The numbers
     * round's time limit is 75 - 15 * (difficultyLevel - 3) seconds (level 3 gives 75 s, level 5
     * gives 45 s), the letter entry's is 60 - 15 * (difficultyLevel - 3) seconds (3 gives 60, 4
     * gives 45).
     */
    private static int difficultyLevel;
    /**
     * True when play starts from the main-menu item with value 2. It changes where key 19 and the
     * confirm keys lead in states 20, 24, 48 and 49, and it suppresses the saves made in states 38
     * and 48.
     */
    public static boolean quickPlay;
    /**
     * When set, key 19 in state 49 saves and returns to the play menu instead of the grid. It is
     * cleared after that use.
     */
    public static boolean hasRoundEnded;
    /**
     * Filled by getFrameRect in drawSeparatorLines; entries 1 and 3 are read as the top and bottom
     * offsets of the panel frame, so it must hold at least four ints.
     *
     * Scratch array for getFrameRect results; each size query overwrites it.
     */
    public static int[] cellBounds;
    public static int headerY;
    public static int rankX;
    public static int nameX;
    public static int scoreX;
    public static int lastColumnX;
    public static int ruleY;
    public static int firstRowY;
    public static int secondRowY;
    public static int rowSpacing;
    public static String[] scoreNames;
    public static int[] scoreValues;
    public static int[] scoreTimes;
    /**
     * Play can start only when it is longer than two characters. Its char at index 1 being '#'
     * makes state 11 send the player to name entry instead of state 35.
     */
    public static String playerName;
    public static boolean promotionSeen;
    public static int insertSlot;
    public static int[] turnOrder;
    /**
     * Score table of 11 rows: bytes 0-5 hold the name, 6-7 the score and 8-9 the career points, both
     * little-endian; -1 in byte 0 marks an empty row, and a row starting -1, -1 ends the table when
     * it is read. A first byte other than -1 in scoreTable[0] lets options row 1 reach state 35
     * even without a usable name.
     */
    public static byte[][] scoreTable;
    /**
     * Last key received, where -1 means none. Name entry, character selection and the stage states
     * set it back to -1 after handling, so one press is acted on once.
     */
    public static int currentKey;
    public static int keyDelay;
    /**
     * Page shown by the text screens. Key 18 cycles it from 0 to 4, and it is reset to 0 when
     * those screens are left.
     */
    public static int pageIndex;
    public static int offsetCount;
    public static int[] entryOffsets;
    public static byte[][] entryData;
    public static InputStream resourceStream;
    /**
     * Shared drawing target: every draw helper paints into it and none takes a Graphics argument,
     * so it must be assigned before any of them runs. Partial repaints restore the full 128 by 160
     * clip on it, as state 7 does when leaving the intro.
     */
    public static Graphics graphics;
    /**
     * Read by paintState on every paint. Change it only through setState, so that lastGameState,
     * previousState, stateFrame, loadStep and lastFrameMillis stay consistent with it.
     *
     * Current game state; tickState, hideNotify and resumeSoundAfterInterrupt choose their
     * behaviour by its value.
     */
    public static int currentState;
    /**
     * Read by shared screens (14, 15, 16, 23, 21, 22 and 35) to decide where key 19 returns, since
     * each can be opened from more than one place.
     */
    public static int previousState;
    public static int stateFrame;
    public static boolean continuePending;
    /**
     * Cleared by key 18 in state 16 unless the quit path to state 8 is taken.
     */
    public static boolean started;
    /**
     * Extra pixels added between wrapped lines in drawTextPage.
     */
    public static int lineGap;
    /**
     * Text table, read from /strings01.str by readStringTable.
     */
    public static String[] messages;
    public static String[] aboutRaw;
    public static String[] mediumQuestions;
    /**
     * Numeric settings stored as strings: 1–12 drive pickFromDictionary, 13–24 drive tierValue,
     * 27–42 drive pickResult and pickOperationCount, and 60 + opponentIndex holds a per-player
     * modifier.
     *
     * Numeric settings kept as strings and parsed with Integer.parseInt on each use by
     * randomWeightedValue and randomChance.
     */
    public static String[] config;
    /**
     * Rows of bytes read as unsigned 0–255 indexes into mediumQuestions; loadWordBanks fills rows
     * 0–6.
     */
    public static byte[][] tileData;
    public static volatile boolean paused;
    public static boolean bonusReady;
    public static boolean answersDone;
    public static boolean doubleFlag;
    /**
     * Set once the whole cheatSequence has been entered on the main menu. Afterwards, key 11 in
     * stage states 55, 62, 71, 72 and 73 opens the cheat menu of state 79.
     *
     * Gates the key that toggles showAnswer in both rounds.
     */
    public boolean cheatUnlocked = false;
    // key sequence that unlocks the cheat menu from the main menu
    public int[] cheatSequence = {11, 2, 10, 8, 4, 12};
    /**
     * Number of sequence keys matched so far; the next expected key is
     * cheatSequence[cheatProgress].
     */
    public int cheatProgress = 0;
    public static boolean splashShown;
    public static long frameStartMillis;
    public static long lastMillis;
    public static long interval;
    public static long lastFrameMillis;
    /**
     * Counted once per tick in state 27; setState zeroes it except when entering or leaving state 32.
     */
    public static int musicTrack;
    public static boolean stateBusy;
    /**
     * Indexed by sound number; an entry of -1 makes playSound and stopSound ignore that sound.
     */
    public static final int[] soundFormats;
    public static Scene currentScene;
    /**
     * Sound index stopped when the number round is confirmed, and when soundOn is switched off.
     */
    public static int lastSoundIndex;
    public static SoundPlayer soundServer;

    /**
     * Maximum number of high-score rows; loadHighScores sizes its three arrays with it and decodes
     * at most this many rows.
     */
    private static final int HIGH_SCORE_LIMIT = 11;


    static {
        // The first three layouts differ only in their fourth entry (3, 4, 5); the last layout is
        // shorter and ends in 7.
        levelData = new int[][]{{1, 2, 6, 3, 6}, {1, 2, 6, 4, 6}, {1, 2, 6, 5, 6}, {1, 2, 7}};
        characterGroups = new int[]{0, 1, 1, 2, 0, 1, 0, 2};
        branchStarts = new int[]{0, 4, 6};
        branchEnds = new int[]{1, 2, 5};
        // These are exactly the indices where characterGroups holds 2 (index 3 and index 7), so the
        // two arrays must be changed together.
        blockedItems = new int[]{3, 7};
        stageNumber = 0;
        // Nine flags, the same count as boardCells, boardFlags and playerResource.
        achieved = new boolean[9];
        random2 = new Random();
        playerAltSound = true;
        opponentAltSound = true;
        displayMode = 0;
        hintLine = -1;
        pendingChar = ' ';
        committedText = "";
        cursorText = " ";
        cycleLength = 0;
        cycleIndex = 0;
        charCount = 0;
        lastKey = -1;
        lastPressTime = -1L;
        // characters cycled through by each numeric key, from 0 to 9
        charTable = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        soundArmed = false;
        matchLost = false;
        operandCount = 3;
        targetValue = 0;
        opponentValue = 0;
        cycle = 0;
        currentWordIndex = 0;
        painted = false;
        lastGameState = 0;
        quitFlag = false;
        scrolling = false;
        loadStep = 0;
        fadeTarget = 128;
        aboutScrollY = 110;
        aboutScrollTicks = 0;
        // Full list of seven ids; when InGamePromotion.igpAvailable is false the constructor swaps in {2,
        // 3, 4, 5, 7, 8}, which drops id 6 and keeps the rest in order.
        mainMenuItems = new int[]{2, 3, 4, 6, 5, 7, 8};
        modeMenuItems = new int[]{16, 17, 18, 19, 20};
        playMenuItems = new int[]{12, 13, 14, 15};
        levelMenuItems = new int[]{21, 22, 23};
        pauseMenuItems = new int[]{198, 199, 24, 201, 202};
        optionsMenuItems = new int[]{24, 26};
        infoMenuItems = new int[]{9, 10};
        pageStart = new int[]{139, 145, 151, 157, 163};
        pageTitle = new int[]{138, 144, 150, 156, 162};
        descriptionIds = new int[]{241, 243, 245, 247, 249, 251, 253, 255};
        cheatMenuItems = new int[]{262, 263, 264};
        playerResource = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        menuItemHidden = false;
        menuSelection = 0;
        difficultyLevel = 3;
        quickPlay = false;
        hasRoundEnded = false;
        cellBounds = new int[4];
        playerName = "";
        insertSlot = -1;
        // Seven -1 entries, one for each id in the full main menu list.
        turnOrder = new int[]{-1, -1, -1, -1, -1, -1, -1};
        currentKey = -1;
        keyDelay = 0;
        pageIndex = 0;
        graphics = null;
        currentState = 0;
        previousState = -1;
        stateFrame = 0;
        continuePending = false;
        started = false;
        lineGap = 1;
        tileData = new byte[7][];
        paused = false;
        bonusReady = false;
        answersDone = false;
        doubleFlag = false;
        splashShown = false;
        // Taken when the class is initialized, in milliseconds from System.currentTimeMillis, so
        // it comes before any GameScreen is constructed.
        frameStartMillis = System.currentTimeMillis();
        lastMillis = -1L;
        interval = 3000L;
        lastFrameMillis = 0L;
        musicTrack = 0;
        stateBusy = false;
        // Thirty-six entries: indices 0 to 16 hold 0 and indices 17 to 35 hold -1.
        soundFormats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1};
        currentScene = null;
        lastSoundIndex = -1;
    }


    /**
     * Order matters: InGamePromotion.initialize runs before InGamePromotion.igpAvailable is read, and the timing fields
     * are reset before the thread that may use them is started.
     */
    public GameScreen() {
        setFullScreenMode(true);
        InGamePromotion.initialize();
        if (!InGamePromotion.igpAvailable) {
            mainMenuItems = new int[]{2, 3, 4, 5, 7, 8};
        }
        // The field is static, so a new instance would otherwise inherit the count left by an
        // earlier one.
        currentState = 0;
        // The static initializer set this to 0; setting it to the current time here makes the
        // first frame's elapsed time count from construction rather than from the epoch.
        lastFrameMillis = System.currentTimeMillis();
        // started is set before the thread starts, so its run loop never reads false at once.
        started = true;
        new Thread(this).start();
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

    /*
     * Handles key input for a MIDP game canvas by treating the whole interface as a numbered state
     * machine. currentState picks which screen reacts, currentKey holds the last key, and each branch
     * moves on through setState, plays sounds and raises redraw flags. Nearly all state is static and
     * shared, so menus, name entry, character selection, dialogue pages and stage screens all read and
     * write the same fields, such as menuSelection, phase, revealedLength and playerName. Input is
     * gated by needsRepaint: while it is set, every key is dropped. Branches that leave the switch
     * with break rather than return end by raising needsRedraw2.
     */


    /*
     * Canvas subclass that also implements Runnable. Almost all of its state is static, so every
     * instance shares one set of values.
     */


    // Reacts to the last pressed key according to the current screen state.
    private void handleKeyPress() {
        // A branch that sets needsRepaint therefore also blocks every further key until the flag
        // is cleared again.
        if(!needsRepaint) {
            switch(currentState) {
                // State 0 reacts to any key by requesting a redraw only; states 1 and 2 ignore
                // keys.
                case 0:
                    needsRedraw2 = true;
                    return;
                case 1:
                    return;
                case 2:
                    return;
                case 4:
                    // Keys 18 and 19 both lead to state 7 and differ only in whether soundOn is
                    // switched on, which also starts sound 0, or off.
                    if(currentKey == 18) {
                        soundOn = true;
                        setState(7);
                        needsRedraw2 = true;
                        needsRepaint = true;
                        playSound(0);
                    }
                    else if(currentKey == 19) {
                        soundOn = false;
                        setState(7);
                        needsRedraw2 = true;
                        needsRepaint = true;
                    }
                    // Runs for every key that reaches state 4, including keys other than 18 and
                    // 19.
                    drawSoftKeyLabels(225, 225);
                    break;
                case 7:
                    // Any key except 20 leaves the intro for the main menu. Sound 0 is started
                    // only if isSoundPlaying reports false, and splashSprite is released.
                    if(currentKey != -1 && currentKey != 20) {
                        setState(9);
                        if(!isSoundPlaying()) {
                            playSound(0);
                        }
                        needsRedraw2 = true;
                        splashSprite = null;
                        needsRepaint = true;
                        graphics.setClip(0, 0, 128, 160);
                        return;
                    }
                    return;
                case 9:
                    {
                        // When moveSelection reports true, the key was used to move the highlight,
                        // so only sound 8 plays and nothing else is handled.
                        if(moveSelection(mainMenuItems)) {
                            playSound(8);
                            return;
                        }
                        // Keys 17, 6 and 18 confirm the highlighted row. Any other key is tested
                        // against the cheat sequence.
                        if(currentKey != 17 && currentKey != 6 && currentKey != 18) {
                            // Keys outside the six sequence values, and every key once the cheat
                            // is unlocked, are ignored without touching cheatProgress.
                            if(currentKey != 11 && currentKey != 2 && currentKey != 10 && currentKey != 8 && currentKey != 4 && currentKey != 12 || this.cheatUnlocked) {
                                return;
                            }
                            // A mismatching sequence key restarts from 0 and is not itself counted
                            // as a first key. For example, 11, 2, 11 leaves cheatProgress at 0,
                            // and the next 11 starts the count again.
                            if(this.cheatSequence[this.cheatProgress] == currentKey) {
                                this.cheatProgress++;
                                // The sixth matching key brings progress to the array length of 6,
                                // which unlocks the cheat.
                                if(this.cheatProgress >= this.cheatSequence.length) {
                                    this.cheatUnlocked = true;
                                    return;
                                }
                                return;
                            }
                            this.cheatProgress = 0;
                            return;
                        }
                        titleSprite = null;
                        cursorSprite.resetTimer(1);
                        int selection = menuSelection;
                        // a hidden menu entry shifts the later items by one
                        if(menuItemHidden && selection >= 4) {
                            selection++;
                        }
                        // Rows at positions 0 and 1 get no sound 7 here. Items with values 2 and 3
                        // play it inside their own case.
                        if(selection != 1 && selection != 0) {
                            playSound(7);
                        }
                        // The switch runs on the item value stored at the adjusted position, not
                        // on the position itself, so the order of mainMenuItems decides which
                        // screen a row opens.
                        switch(mainMenuItems[selection]) {
                            // Value 2 starts quick play: the game type menu of state 10, beginning
                            // at level 1.
                            case 2:
                                playSound(7);
                                setState(10);
                                quickPlay = true;
                                difficulty2 = 1;
                                needsRedraw2 = true;
                                break;
                            case 3:
                                {
                                    playSound(7);
                                    resetSaveData(false);
                                    persistRecordStore(false);
                                    setState(11);
                                    quickPlay = false;
                                    needsRedraw2 = true;
                                    break;
                                }
                            case 4:
                                setState(12);
                                break;
                            case 5:
                                setState(14);
                                menuSelection = 0;
                                break;
                            case 6:
                                {
                                    stopSound(0);
                                    InGamePromotion.start("CHARGEMENT...");
                                    // A quick play leaves its own name and stage in the career's
                                    // fields, so the saved career is read back before saving.
                                    persistRecordStore(false);
                                    promotionSeen = true;
                                    persistRecordStore(true);
                                    freeMenuSprites();
                                    setState(13);
                                    break;
                                }
                            case 7:
                                setState(15);
                                break;
                            case 8:
                                setState(16);
                                break;
                            default:
                                break;
                        }
                        needsRedraw2 = true;
                        return;
                    }
                case 10:
                    // The cursor animation restarts on every key in this state, before navigation
                    // is checked.
                    cursorSprite.resetTimer(1);
                    if(moveSelection(modeMenuItems)) {
                        playSound(8);
                        return;
                    }
                    if(currentKey == 19) {
                        setState(9);
                        break;
                    }
                    if(currentKey != 17 && currentKey != 6 && currentKey != 18) {
                        return;
                    }
                    needsRedraw2 = true;
                    // Row 0 gives game type 1 and row 1 gives type 2.
                    gameMode = 1 + menuSelection;
                    firstRun = true;
                    playSound(7);
                    // Continues to character selection with firstRun and soundArmed raised.
                    setState(48);
                    needsRedraw2 = true;
                    soundArmed = true;
                    break;
                case 11:
                    if(moveSelection(playMenuItems)) {
                        playSound(8);
                        return;
                    }
                    if(currentKey == 19) {
                        setState(9);
                        break;
                    }
                    if(currentKey != 17 && currentKey != 6 && currentKey != 18) {
                        return;
                    }
                    switch(menuSelection) {
                        case 0:
                            // Play needs a name longer than two characters. With a shorter one,
                            // confirming here only restarts the cursor animation.
                            if(playerName.length() > 2) {
                                // The opponent is looked up through turnOrder, so roundIndex is a
                                // position in that order rather than a character.
                                opponentIndex = turnOrder[roundIndex];
                                playSound(7);
                                setState(6);
                                needsRedraw2 = true;
                                // Menu artwork is released before entering state 6.
                                gameSprite = null;
                                menuSprite = null;
                                menuIconSprite = null;
                            }
                            break;
                        case 1:
                            playSound(7);
                            // A name of three or more characters with no '#' at index 1 sends this
                            // row to state 35. Otherwise it goes straight to name entry in state
                            // 24.
                            if(playerName.length() > 2 && playerName.charAt(1) != '#') {
                                setState(35);
                                break;
                            }
                            setState(24);
                            break;
                        case 2:
                            playSound(7);
                            setState(20);
                            break;
                        case 3:
                            playSound(7);
                            setState(23);
                            break;
                        default:
                            break;
                    }
                    cursorSprite.resetTimer(1);
                    break;
                case 12:
                    if(moveSelection(infoMenuItems)) {
                        playSound(8);
                        return;
                    }
                    if(currentKey == 19) {
                        setState(9);
                        break;
                    }
                    if(currentKey != 17 && currentKey != 6 && currentKey != 18) {
                        return;
                    }
                    cursorSprite.resetTimer(1);
                    playSound(7);
                    // Row 0 opens the text of state 21, and any other row opens state 22.
                    if(menuSelection == 0) {
                        setState(21);
                        return;
                    }
                    setState(22);
                    return;
                case 14:
                    if(moveSelection(optionsMenuItems)) {
                        playSound(8);
                        return;
                    }
                    if(currentKey == 19) {
                        // The options screen is shared by the main menu and the pause menu, and
                        // previousState chooses which one key 19 returns to.
                        if(previousState != 32) {
                            setState(9);
                        }
                        else {
                            setState(32);
                        }
                        needsRedraw2 = true;
                        needsRepaint = true;
                        menuSelection = 0;
                        return;
                    }
                    if(currentKey != 18 && currentKey != 17 && currentKey != 6) {
                        return;
                    }
                    cursorSprite.resetTimer(1);
                    // Row 0 toggles soundOn: switching it off stops lastSoundIndex, and switching it
                    // on plays sound 7.
                    if(menuSelection == 0) {
                        if(!soundOn) {
                            soundOn = true;
                            playSound(7);
                        }
                        else {
                            stopSound(lastSoundIndex);
                            soundOn = false;
                        }
                    }
                    // Row 1 opens state 35 when there is a name of three or more characters
                    // without '#' at index 1, or when the first save byte is not -1.
                    if(menuSelection == 1 && (playerName.length() >= 3 && playerName.charAt(1) != '#' || scoreTable[0][0] != -1)) {
                        setState(35);
                    }
                    needsRedraw2 = true;
                    needsRepaint = true;
                    return;
                case 15:
                case 16:
                case 23:
                    // For key 18 the inner test holds only in state 16. There, going to state 8
                    // needs both a pause-menu origin and quitFlag; otherwise started is
                    // cleared.
                    if(currentKey == 18) {
                        if(currentState == 16) {
                            if(previousState == 32 && quitFlag) {
                                setState(8);
                            }
                            else {
                                started = false;
                            }
                        }
                        needsRedraw2 = true;
                        return;
                    }
                    // Key 19 returns to the main menu or pause menu that opened this screen. State
                    // 23 with another origin returns to the play menu, and aboutLines is released
                    // when state 15 is left.
                    if(currentKey == 19) {
                        if(currentState == 15) {
                            aboutLines = null;
                        }
                        if(previousState == 9) {
                            setState(9);
                        }
                        else if(previousState == 32) {
                            setState(32);
                        }
                        else if(currentState == 23) {
                            setState(11);
                        }
                        needsRedraw2 = true;
                        needsRepaint = true;
                        return;
                    }
                    return;
                case 20:
                    if(moveSelection(levelMenuItems)) {
                        playSound(8);
                        return;
                    }
                    if(currentKey == 19) {
                        // In quick play, key 19 goes back to character selection with needsRedraw
                        // cleared; otherwise it returns to the play menu.
                        if(quickPlay) {
                            setState(48);
                            needsRedraw = false;
                        }
                        else {
                            setState(11);
                        }
                        needsRedraw2 = true;
                        return;
                    }
                    if(currentKey != 17 && currentKey != 6 && currentKey != 18) {
                        return;
                    }
                    cursorSprite.resetTimer(1);
                    difficultyLevel = menuSelection + 3;
                    playSound(7);
                    // Quick play goes straight to state 6 with the menu art released. The normal
                    // path only stores difficulty and returns to the play menu.
                    if(quickPlay) {
                        setState(6);
                        needsRedraw2 = true;
                        gameSprite = null;
                        menuSprite = null;
                        menuIconSprite = null;
                    }
                    else {
                        setState(11);
                    }
                    needsRedraw2 = true;
                    return;
                case 21:
                case 22:
                    if(currentKey == 18) {
                        // Key 18 cycles pageIndex 0, 1, 2, 3, 4 and back to 0, starting each page
                        // at its first row.
                        if(pageIndex >= 4) {
                            pageIndex = 0;
                        }
                        else {
                            pageIndex++;
                        }
                        needsRepaint = true;
                        scrollOffset = 0;
                        return;
                    }
                    if(currentKey == 19) {
                        pageIndex = 0;
                        // Key 19 returns to the info menu that opened the text: state 12 from the
                        // main menu or state 28 from the pause menu.
                        if(previousState == 12) {
                            setState(12);
                        }
                        else if(previousState == 28) {
                            setState(28);
                        }
                        needsRedraw2 = true;
                        needsRepaint = true;
                        scrollOffset = 0;
                        return;
                    }
                    // Keys 13 and 3 move one row back, clamped at 0. Keys 14 and 9 move one row
                    // forward.
                    if(currentKey != 13 && currentKey != 3) {
                        if(currentKey != 14 && currentKey != 9) {
                            return;
                        }
                        scrollOffset++;
                        // A forward step is undone if it would show rows past the stored count.
                        // With a count of 20 and 8 visible rows, offset 12 becomes 13, 13 + 8 = 21
                        // exceeds 20, and the offset returns to 12.
                        if(currentState == 21 && scrollOffset + displayMode > wrapLayout[0]) {
                            scrollOffset--;
                        }
                        if(currentState == 22 && scrollOffset + displayMode > col1Wrap[0]) {
                            scrollOffset--;
                        }
                        needsRepaint = true;
                        return;
                    }
                    scrollOffset--;
                    if(scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                    needsRepaint = true;
                    return;
                case 24:
                    if(currentKey == 19) {
                        // Key 19 with text present removes or cancels a character; with an empty
                        // buffer it leaves name entry.
                        if(committedText.length() > 0) {
                            nameFull = false;
                            if(lastKey == -1) {
                                committedText = committedText.substring(0, committedText.length() - 1);
                                charCount--;
                            }
                            lastKey = -1;
                            pendingChar = ' ';
                            cycleIndex = 0;
                            cycleLength = 0;
                            // Rebuilds the displayed name with a blank pending character after the
                            // deletion.
                            cursorText = committedText + pendingChar;
                        }
                        else {
                            // Leaving an empty name goes back to the game type menu in quick play,
                            // or to the play menu otherwise.
                            if(quickPlay) {
                                setState(10);
                            }
                            else {
                                setState(11);
                            }
                            resetInput();
                            needsRedraw2 = true;
                        }
                    }
                    else if(currentKey == 18) {
                        // Key 18 accepts only at least three committed characters; with "AB"
                        // nothing happens. playerName takes cursorText, so it includes
                        // pendingChar.
                        if(committedText.length() >= 3) {
                            setState(48);
                            playerName = cursorText;
                            resetInput();
                            needsRedraw2 = true;
                        }
                    }
                    else if(currentKey != -1) {
                        // Every other real key is handed to pressKey to build up the name.
                        pressKey(currentKey);
                    }
                    currentKey = -1;
                    return;
                case 28:
                    // Same rows as state 12, but reached from the pause menu, so key 19 returns to
                    // state 32.
                    if(moveSelection(infoMenuItems)) {
                        playSound(8);
                        return;
                    }
                    if(currentKey == 19) {
                        setState(32);
                        break;
                    }
                    if(currentKey != 17 && currentKey != 6 && currentKey != 18) {
                        return;
                    }
                    playSound(7);
                    if(menuSelection == 0) {
                        setState(21);
                        return;
                    }
                    setState(22);
                    return;
                case 32:
                    // Key 19 resumes the interrupted state, with needsRedraw and fontLoaded raised.
                    if(currentKey == 19) {
                        setState(lastGameState);
                        needsRedraw = true;
                        fontLoaded = true;
                        needsRepaint = true;
                        return;
                    }
                    // Keys 13/3 and 14/9 move through pauseMenuItems with wraparound: stepping
                    // back from 0 gives the last index, and stepping past the last gives 0.
                    if(currentKey != 13 && currentKey != 3) {
                        if(currentKey != 14 && currentKey != 9) {
                            if(currentKey != 17 && currentKey != 6 && currentKey != 18) {
                                return;
                            }
                            needsRepaint = false;
                            int selection = menuSelection;
                            // Rows 0 and 2 skip sound 7 here; row 2 plays it itself only when
                            // switching soundOn on.
                            if(selection != 2 && selection != 0) {
                                playSound(7);
                            }
                            System.out.println("pos " + selection);
                            // Row 0 resumes the game, row 1 opens the in-game info menu of state
                            // 28, and row 2 toggles soundOn the same way the options menu does.
                            if(selection == 0) {
                                setState(lastGameState);
                                needsRedraw = true;
                                fontLoaded = true;
                            }
                            else if(selection == 1) {
                                setState(28);
                            }
                            else if(selection == 2) {
                                if(!soundOn) {
                                    soundOn = true;
                                    playSound(7);
                                }
                                else {
                                    soundOn = false;
                                    stopSound(lastSoundIndex);
                                }
                            }
                            else if(selection == 3) {
                                System.out.println("MAIN MENU FROM INGAME MENU");
                                quitFlag = true;
                                setState(16);
                                scrolling = true;
                            }
                            else {
                                quitFlag = false;
                                setState(16);
                                scrolling = true;
                            }
                            needsRepaint = true;
                            return;
                        }
                        playSound(8);
                        menuSelection++;
                        if(menuSelection > pauseMenuItems.length - 1) {
                            menuSelection = 0;
                        }
                        needsRepaint = true;
                        return;
                    }
                    playSound(8);
                    menuSelection--;
                    if(menuSelection < 0) {
                        menuSelection = pauseMenuItems.length - 1;
                    }
                    needsRepaint = true;
                    return;
                case 35:
                    // Key 19 returns to the options menu when that is where state 35 was opened
                    // from, and otherwise to the play menu.
                    if(currentKey == 19) {
                        if(previousState != 14) {
                            setState(11);
                        }
                        else {
                            setState(14);
                        }
                    }
                    else if(currentKey == 18 || currentKey == 17 || currentKey == 6) {
                        playSound(7);
                        // From the play menu, confirming resets progress and flags with false,
                        // saves, and opens name entry. From options it also calls resetSaveData(true)
                        // and clearRecordTable before saving and returning.
                        if(previousState != 14) {
                            setState(24);
                            careerPoints = 0;
                            resetSaveData(false);
                            persistRecordStore(true);
                        }
                        else {
                            careerPoints = 0;
                            resetSaveData(true);
                            clearRecordTable();
                            persistRecordStore(true);
                            setState(14);
                        }
                    }
                    needsRedraw2 = true;
                    return;
                case 38:
                    if(currentKey != 17 && currentKey != 6 && currentKey != 18) {
                        return;
                    }
                    // Only phase 1 reacts here: key 18 saves outside quick play, and any of
                    // the three confirm keys requests a redraw.
                    if(phase == 1) {
                        if(currentKey == 18 && !quickPlay) {
                            persistRecordStore(true);
                        }
                        needsRedraw2 = true;
                        return;
                    }
                    return;
                case 48:
                    // character selection grid of 8 entries, 4 per row
                    if(currentKey == 19) {
                        // Key 19 returns to name entry in normal play. In quick play it clears
                        // playerName and returns to the game type menu with row 0 highlighted.
                        if(!quickPlay) {
                            setState(24);
                        }
                        else {
                            playerName = "";
                            setState(10);
                            menuSelection = 0;
                        }
                        needsRedraw2 = true;
                    }
                    else if(currentKey != 18 && currentKey != 17 && currentKey != 6) {
                        if(currentKey != 15 && currentKey != 5) {
                            if(currentKey != 16 && currentKey != 7) {
                                if(currentKey != 13 && currentKey != 3) {
                                    if(currentKey == 14 || currentKey == 9) {
                                        // From cell 6, (6 + 4) % 8 gives 2. If cell 2 is locked,
                                        // one more step gives 6 again, so the highlight stays
                                        // where it was.
                                        menuSelection = (menuSelection + 4) % 8;
                                        if(blockedItems[0] == menuSelection && !achieved[7] || blockedItems[1] == menuSelection && !achieved[8]) {
                                            menuSelection = (menuSelection + 4) % 8;
                                        }
                                        gameOver = true;
                                        counters[1] = 0;
                                    }
                                }
                                else {
                                    // Adding 8 before subtracting keeps the value non-negative:
                                    // from cell 1, (1 + 8 - 4) % 8 gives 5.
                                    menuSelection = (menuSelection + 8 - 4) % 8;
                                    if(blockedItems[0] == menuSelection && !achieved[7] || blockedItems[1] == menuSelection && !achieved[8]) {
                                        menuSelection = (menuSelection + 8 - 4) % 8;
                                    }
                                    gameOver = true;
                                    counters[1] = 0;
                                }
                            }
                            else {
                                // From cell 3, (3 + 1) % 8 gives 4, moving into the next row; from
                                // 7 the highlight returns to 0.
                                menuSelection = (menuSelection + 1) % 8;
                                if(blockedItems[0] == menuSelection && !achieved[7] || blockedItems[1] == menuSelection && !achieved[8]) {
                                    menuSelection = (menuSelection + 1) % 8;
                                }
                                gameOver = true;
                                counters[1] = 0;
                            }
                        }
                        else {
                            // From cell 0, (0 + 8 - 1) % 8 gives 7, wrapping to the last cell.
                            menuSelection = (menuSelection + 8 - 1) % 8;
                            if(blockedItems[0] == menuSelection && !achieved[7] || blockedItems[1] == menuSelection && !achieved[8]) {
                                menuSelection = (menuSelection + 8 - 1) % 8;
                            }
                            gameOver = true;
                            counters[1] = 0;
                        }
                    }
                    else if(!achieved[7] && menuSelection == blockedItems[0] || !achieved[8] && menuSelection == blockedItems[1]) {
                        playSound(9);
                    }
                    else {
                        // A valid choice stores the index, applies the character outside quick
                        // play, resets counters 0 and 1, and moves on to state 49.
                        playSound(16);
                        playerCharacter = menuSelection;
                        if(!quickPlay) {
                            buildTurnOrder();
                        }
                        needsRedraw2 = true;
                        if(quickPlay) {
                            // In quick play no name was typed, so the character's name,
                            // upper-cased, is used as playerName.
                            playerName = playerNames[playerCharacter].toUpperCase();
                        }
                        counters[0] = 0;
                        counters[1] = 0;
                        setState(49);
                        soundArmed = true;
                    }
                    currentKey = -1;
                    return;
                case 49:
                    if(currentKey != 18 && currentKey != 6 && currentKey != 17) {
                        // Key 19 either saves and returns to the play menu when hasRoundEnded
                        // is set, or goes back to the grid. needsRedraw is cleared in both cases.
                        if(currentKey == 19) {
                            if(hasRoundEnded) {
                                persistRecordStore(true);
                                setState(11);
                            }
                            else {
                                setState(48);
                            }
                            needsRedraw = false;
                            needsRedraw2 = true;
                            hasRoundEnded = false;
                            return;
                        }
                        return;
                    }
                    playSound(7);
                    // Confirming in quick play goes on to level choice in state 20. Otherwise the
                    // game is saved and state 6 follows.
                    if(quickPlay) {
                        setState(20);
                    }
                    else {
                        persistRecordStore(true);
                        setState(6);
                        needsRedraw2 = true;
                    }
                    needsRedraw2 = true;
                    return;
                case 50:
                    if(currentKey == 17 || currentKey == 6) {
                        // The first confirm reveals the rest of messageText at once. A confirm on
                        // fully shown text requests the next text and restarts phaseDuration.
                        if(revealedLength < messageText.length()) {
                            revealedLength = messageText.length();
                        }
                        else {
                            needsRedraw2 = true;
                            phaseDuration = 0L;
                        }
                    }
                    // Key 19 opens the pause menu of state 32 without changing phase.
                    if(currentKey == 19) {
                        setState(32);
                        break;
                    }
                    return;
                case 51:
                    if(currentKey == 17 || currentKey == 6) {
                        if(revealedLength < messageText.length()) {
                            revealedLength = messageText.length();
                        }
                        else {
                            needsRedraw2 = true;
                            phaseDuration = 0L;
                        }
                    }
                    if(currentKey == 19) {
                        setState(32);
                        break;
                    }
                    return;
                case 52:
                    if(currentKey != 17 && currentKey != 6) {
                        // Key 19 opens the pause menu and steps phase back by one.
                        if(currentKey == 19) {
                            setState(32);
                            phase--;
                            break;
                        }
                        return;
                    }
                    if(revealedLength < messageText.length()) {
                        revealedLength = messageText.length();
                        return;
                    }
                    needsRedraw2 = true;
                    phaseDuration = 0L;
                    return;
                case 53:
                    if(currentKey == 17 || currentKey == 6) {
                        if(revealedLength < messageText.length()) {
                            revealedLength = messageText.length();
                        }
                        else {
                            needsRedraw2 = true;
                            phaseDuration = 0L;
                            // On dismissal at steps 3 and 5, the script is advanced one extra step
                            // here.
                            if(phase == 3 || phase == 5) {
                                phase++;
                            }
                        }
                    }
                    if(currentKey == 19) {
                        setState(32);
                        phase--;
                        break;
                    }
                    return;
                case 54:
                    if(currentKey == 17 || currentKey == 6) {
                        // Any confirm key sets phase to 1. Key 19 pauses and resets the step
                        // to 0.
                        phase = 1;
                    }
                    if(currentKey == 19) {
                        setState(32);
                        phase = 0;
                        break;
                    }
                    return;
                case 55:
                    if(currentKey == 19) {
                        setState(32);
                        needsRedraw2 = true;
                    }
                    else if(currentKey == 11) {
                        if(this.cheatUnlocked) {
                            setState(79);
                            needsRedraw2 = true;
                        }
                    }
                    else if(currentKey != -1) {
                        this.handleEquationKey(currentKey);
                    }
                    currentKey = -1;
                    return;
                case 56:
                    if(currentKey == 17 || currentKey == 6) {
                        if(revealedLength < messageText.length()) {
                            revealedLength = messageText.length();
                        }
                        else {
                            needsRedraw2 = true;
                            phaseDuration = 0L;
                        }
                    }
                    if(currentKey == 19) {
                        setState(32);
                        phase--;
                        break;
                    }
                    return;
                case 57:
                    if(currentKey == 17 || currentKey == 6) {
                        if(revealedLength < messageText.length()) {
                            revealedLength = messageText.length();
                        }
                        else {
                            needsRedraw2 = true;
                            phaseDuration = 0L;
                        }
                    }
                    if(currentKey == 19) {
                        setState(32);
                        phase--;
                        break;
                    }
                    return;
                case 58:
                    if(currentKey == 6 || currentKey == 18) {
                        // The first press of key 6 or 18 sets allHintsShown. The second clears it, takes
                        // 10000 ms off startTime and sets counters[2] to 1.
                        if(allHintsShown) {
                            allHintsShown = false;
                            startTime -= 10000L;
                            counters[2] = 1;
                        }
                        else {
                            allHintsShown = true;
                        }
                    }
                    if(currentKey == 19) {
                        // Leaving for the pause menu sets allHintsShown and resets phase to 0, so
                        // the next key 6 or 18 takes the penalty branch.
                        allHintsShown = true;
                        setState(32);
                        phase = 0;
                        break;
                    }
                    return;
                case 59:
                case 67:
                    // Same reveal-then-advance rule as the other dialogue states, but confirmed
                    // with keys 6 and 18 instead of 17 and 6.
                    if(currentKey == 6 || currentKey == 18) {
                        if(revealedLength < messageText.length()) {
                            revealedLength = messageText.length();
                        }
                        else {
                            needsRedraw2 = true;
                            phaseDuration = 0L;
                        }
                    }
                    if(currentKey == 19) {
                        setState(32);
                        phase--;
                        break;
                    }
                    return;
                case 60:
                    if(currentKey == 17 || currentKey == 6) {
                        if(revealedLength < messageText.length()) {
                            revealedLength = messageText.length();
                        }
                        else {
                            needsRedraw2 = true;
                            phaseDuration = 0L;
                            // At steps 3 and 5 the script advances one extra step on dismissal, as
                            // in state 53.
                            if(phase == 3 || phase == 5) {
                                phase++;
                            }
                        }
                    }
                    if(currentKey == 19) {
                        setState(32);
                        phase--;
                        break;
                    }
                    return;
                case 61:
                    if(currentKey == 17 || currentKey == 6) {
                        // Confirm sets phase to 1 and requests a redraw; key 19 pauses and
                        // resets the step to 0.
                        phase = 1;
                        needsRedraw2 = true;
                    }
                    if(currentKey == 19) {
                        setState(32);
                        phase = 0;
                        break;
                    }
                    return;
                case 62:
                    // Stage screen: key 19 pauses, key 11 opens the cheat menu once unlocked, and
                    // other keys go to handleLetterPickerKey. Without the cheat, key 11 is dropped.
                    if(currentKey == 19) {
                        setState(32);
                        needsRedraw2 = true;
                    }
                    else if(currentKey == 11) {
                        if(this.cheatUnlocked) {
                            setState(79);
                            needsRedraw2 = true;
                        }
                    }
                    else if(currentKey != -1) {
                        handleLetterPickerKey(currentKey);
                    }
                    currentKey = -1;
                    return;
                case 63:
                    // Unlike the other stage screens, key 11 has no cheat shortcut here and is
                    // passed to handleLetterKey like any other key.
                    if(currentKey == 19) {
                        setState(32);
                        needsRedraw2 = true;
                    }
                    else if(currentKey != -1) {
                        this.handleLetterKey(currentKey);
                    }
                    currentKey = -1;
                    return;
                case 64:
                    if(currentKey == 17 || currentKey == 6) {
                        if(revealedLength < messageText.length()) {
                            revealedLength = messageText.length();
                        }
                        else {
                            needsRedraw2 = true;
                            phaseDuration = 0L;
                        }
                    }
                    if(currentKey == 19) {
                        setState(32);
                        return;
                    }
                    return;
                case 66:
                    if(currentKey == 17 || currentKey == 6) {
                        if(revealedLength < messageText.length()) {
                            revealedLength = messageText.length();
                        }
                        else {
                            // Dismissing fully shown text at steps 4, 7 or 10 sets finished on
                            // this instance.
                            if(phase == 4 || phase == 7 || phase == 10) {
                                this.finished = true;
                            }
                            needsRedraw2 = true;
                            phaseDuration = 0L;
                        }
                    }
                    if(currentKey == 19) {
                        setState(32);
                        return;
                    }
                    return;
                case 68:
                    if(currentKey == 17 || currentKey == 6) {
                        if(revealedLength < messageText.length()) {
                            revealedLength = messageText.length();
                        }
                        else {
                            needsRedraw2 = true;
                            phaseDuration = 0L;
                            // On dismissal at steps 4 and 6, the script advances one extra step.
                            if(phase == 4 || phase == 6) {
                                phase++;
                            }
                        }
                    }
                    if(currentKey == 19) {
                        setState(32);
                        phase--;
                        return;
                    }
                    return;
                case 69:
                    if(currentKey != 17 && currentKey != 6) {
                        if(currentKey == 19) {
                            setState(32);
                            phase = 0;
                            return;
                        }
                        return;
                    }
                    // A pending gameOver swallows one confirm press; only the next confirm sets
                    // phase to 1 and reaches the common redraw.
                    if(gameOver) {
                        gameOver = false;
                        return;
                    }
                    phase = 1;
                    break;
                case 70:
                    // All keys except 19 go to handleBuzzerKey, including 11.
                    if(currentKey == 19) {
                        setState(32);
                    }
                    else if(currentKey != -1) {
                        handleBuzzerKey(currentKey);
                    }
                    currentKey = -1;
                    return;
                case 71:
                case 73:
                    // States 71 and 73 share a handler: key 19 pauses, key 11 opens the cheat menu
                    // once unlocked, and other keys go to handleWordKey.
                    if(currentKey == 19) {
                        setState(32);
                        needsRedraw2 = true;
                    }
                    else if(currentKey == 11) {
                        if(this.cheatUnlocked) {
                            setState(79);
                            needsRedraw2 = true;
                        }
                    }
                    else if(currentKey != -1) {
                        this.handleWordKey(currentKey);
                    }
                    currentKey = -1;
                    return;
                case 72:
                    // Same routing as the other stage screens, except that key 19 also resets
                    // phase to 0.
                    if(currentKey == 19) {
                        setState(32);
                        phase = 0;
                        needsRedraw2 = true;
                    }
                    else if(currentKey == 11) {
                        if(this.cheatUnlocked) {
                            setState(79);
                            needsRedraw2 = true;
                        }
                    }
                    else if(currentKey != -1) {
                        handleNumberKey(currentKey);
                    }
                    currentKey = -1;
                    return;
                case 75:
                    if(currentKey == 17 || currentKey == 6) {
                        if(revealedLength < messageText.length()) {
                            revealedLength = messageText.length();
                        }
                        else {
                            // Dismissing fully shown text at steps 3 or 6 sets finished.
                            if(phase == 3 || phase == 6) {
                                this.finished = true;
                            }
                            needsRedraw2 = true;
                            phaseDuration = 0L;
                        }
                    }
                    if(currentKey == 19) {
                        setState(32);
                        return;
                    }
                    return;
                case 76:
                    needsRepaint = false;
                    // Reveals the text and then dismisses it with keys 17 and 6 only; key 19 has
                    // no effect here.
                    if(currentKey != 17 && currentKey != 6) {
                        return;
                    }
                    if(revealedLength < messageText.length()) {
                        revealedLength = messageText.length();
                        return;
                    }
                    needsRedraw2 = true;
                    phaseDuration = 0L;
                    return;
                case 77:
                    // Any of the three confirm keys just reaches the common redraw at the end.
                    if(currentKey != 17 && currentKey != 6 && currentKey != 18) {
                        return;
                    }
                    break;
                case 78:
                    if(currentKey != 6 && currentKey != 17) {
                        if(currentKey == 19) {
                            setState(32);
                            phase = 0;
                            break;
                        }
                        return;
                    }
                    // A confirm starts the stage that matches gameMode, with phase at -1 and
                    // counters[2] at 0. Game types other than 1 and 2 leave the key without
                    // effect.
                    if(gameMode == 2) {
                        setState(62);
                        phase = -1;
                        needsRedraw2 = true;
                        counters[2] = 0;
                        return;
                    }
                    if(gameMode == 1) {
                        setState(54);
                        phase = -1;
                        needsRedraw2 = true;
                        counters[2] = 0;
                        return;
                    }
                    return;
                case 79:
                    // cheat menu
                    if(currentKey == 19) {
                        // Key 19 returns to lastGameState without raising needsRedraw, unlike leaving
                        // the pause menu.
                        setState(lastGameState);
                        needsRepaint = true;
                        return;
                    }
                    // Keys 13/3 and 14/9 wrap through cheatMenuItems the same way the pause menu
                    // does, but without sounds.
                    if(currentKey != 13 && currentKey != 3) {
                        if(currentKey != 14 && currentKey != 9) {
                            if(currentKey != 17 && currentKey != 6 && currentKey != 18) {
                                return;
                            }
                            int selection = menuSelection;
                            // Rows 0 and 1 put one position 40 ahead of the other and then enter
                            // state 76 from stageNumber 0. Row 2 calls applyRoundBonus. Any other row only
                            // repaints.
                            if(selection == 0) {
                                scores[0] = scores[1] + 40;
                                setState(76);
                                stageNumber = 0;
                            }
                            else if(selection == 1) {
                                scores[1] = scores[0] + 40;
                                setState(76);
                                stageNumber = 0;
                            }
                            else if(selection == 2) {
                                applyRoundBonus();
                            }
                            needsRepaint = true;
                            return;
                        }
                        menuSelection++;
                        if(menuSelection > cheatMenuItems.length - 1) {
                            menuSelection = 0;
                        }
                        needsRepaint = true;
                        return;
                    }
                    menuSelection--;
                    if(menuSelection < 0) {
                        menuSelection = cheatMenuItems.length - 1;
                    }
                    needsRepaint = true;
                    return;
                default:
                    return;
            }
            // Reached only by cases that leave the switch with break, so those screens are always
            // redrawn after the key.
            needsRedraw2 = true;
        }
    }

    /*
     * Runs the in-game canvas: it holds shared static match state and draws menus, message labels,
     * letter-tile animations and a score screen through the static graphics field. The animation
     * methods are called once per frame and keep their progress in shared fields: counters[0] slows or
     * counts frames, counters[1] holds the phase, and activeRow is the next letter to reveal. Each
     * returns true on its finishing call and resets counters[1] to 0 so the next animation starts at
     * phase 0. slotFree is shared scratch for findLetterIndex, marking which letter positions of the
     * long word are still unmatched. graphics must be assigned before any drawing method runs.
     */


    /**
     * Moves menuSelection by one step from currentKey (13 or 3 go back, 14 or 9 go forward),
     * wrapping at both ends. It returns true only when a key was handled, after which cursorSprite's
     * animation 1 has restarted and needsRedraw2 is set.
     */
    private static boolean moveSelection(int[] options) {
        if (currentKey != 13 && currentKey != 3) {
            if (currentKey == 14 || currentKey == 9) {
                menuSelection++;
                if (menuSelection > options.length - 1) {
                    menuSelection = 0;
                }
                cursorSprite.resetTimer(1);
                needsRedraw2 = true;
                return true;
            }
        } else {
            menuSelection--;
            // Going back on level 11 skips entry 0 when playerName is under three characters or
            // has '#' second. For example, with three options, moving back from 1 with playerName
            // "AB" gives 0, then -1, which wraps to 2. Moving forward has no such skip.
            if (menuSelection == 0 && currentState == 11 && (playerName.length() < 3 || playerName.charAt(1) == '#')) {
                menuSelection--;
            }
            if (menuSelection < 0) {
                menuSelection = options.length - 1;
            }
            cursorSprite.resetTimer(1);
            needsRedraw2 = true;
            return true;
        }
        return false;
    }


    /**
     * Draws a left and a right label along the bottom edge (y 159), taken from messages by index.
     * The anchors 36 and 40 have the values of Graphics BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private static void drawSoftKeyLabels(int leftIndex, int rightIndex) {
        String leftLabel = messages[leftIndex];
        String rightLabel = messages[rightIndex];
        menuFont.setPalette(0);
        // Strings of length 0 or 1 draw nothing, so a one-character entry leaves that side blank.
        if (leftLabel.length() > 1) {
            // Index 223 draws a hudSprite image bottom-aligned at y 160 instead of text. Index
            // 16 uses smallFont with no background. Any other index uses menuFont over a
            // cursorSprite background.
            if (leftIndex == 223) {
                hudSprite.drawFrame(graphics, 6, 3, 160 - getSpriteHeight(hudSprite, 6), 0);
            } else if (leftIndex == 16) {
                smallFont.setPalette(0);
                smallFont.drawString(leftLabel, 1, 159, 36);
            } else {
                cursorSprite.drawFrame(graphics, leftMessageFrame, 0, 160, 0);
                menuFont.drawString(leftLabel, 1, 159, 36);
            }
        }

        if (rightLabel.length() > 1) {
            if (rightIndex == 223) {
                hudSprite.drawFrame(graphics, 6, 119, 160 - getSpriteHeight(hudSprite, 6), 0);
            } else if (rightIndex == 16) {
                smallFont.setPalette(0);
                smallFont.drawString(rightLabel, 127, 159, 40);
            } else {
                cursorSprite.drawFrame(graphics, rightMessageFrame, 128, 160, 0);
                menuFont.drawString(rightLabel, 127, 159, 40);
            }
        }
    }


    /**
     * Draws mirrored vertical lines at x and 128-x for x 0 to 64, so both halves fade toward the
     * centre column. bottomY is the bottom y of each line.
     */
    private static void drawGradient(int bottomY, int r1, int g1, int b1, int r2, int g2, int b2) {
        for (int x = 0; x <= 64; x++) {
            graphics.setColor(r1, g1, b1);
            // Each step moves the colour by x/64 of the gap still left, using integer division, so
            // the colour changes slowly at the edges and quickly near the centre. For example, red
            // from 0 toward 64 becomes 1 after x=1 and 2 after x=2, since 63*2/64 is 1. The colour
            // is set before this update, so a line never uses the value computed on the same pass.
            r1 += (r2 - r1) * x / 64;
            g1 += (g2 - g1) * x / 64;
            b1 += (b2 - b1) * x / 64;
            graphics.drawLine(x, 0, x, bottomY);
            graphics.drawLine(128 - x, 0, 128 - x, bottomY);
        }
    }


    /**
     * Draws the plain panel, without the panelSprite image.
     */
    private void drawDialog(int arg) {
        drawBox(arg, false);
    }


    /**
     * Draws a blue-outlined white panel across the full 128-pixel width, as tall as panelSprite
     * index 0. When withImage is true, panelSprite index 21 is also drawn at (64, 30).
     */
    private static void drawBox(int arg, boolean withImage) {
        if (withImage) {
            graphics.setColor(0, 103, 254);
            graphics.drawRect(0, 0, 127, getSpriteHeight(panelSprite, 0) - 1);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(1, 1, 126, getSpriteHeight(panelSprite, 0) - 2);
            panelSprite.drawFrame(graphics, 21, 64, 30, 0);
        } else {
            graphics.setColor(0, 103, 254);
            graphics.drawRect(0, 0, 127, getSpriteHeight(panelSprite, 0) - 1);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(1, 1, 126, getSpriteHeight(panelSprite, 0) - 2);
        }

        // Mode 3 adds a ">>" marker at the panel's right edge.
        if (arg == 3) {
            smallFont.setPalette(2);
            smallFont.drawString(">>", 127, 29, 40);
        }
    }


    /**
     * Shows which letters of a nine-letter word are used by input. The input is laid out in a row
     * above y 128, the word in a row at y 128, and matched word letters switch to palette 1. word
     * must have at least nine characters and input at most nine. Both are upper-cased so matching
     * ignores case.
     */
    private boolean animateGuess(String word, String input, boolean isDone) {
        word = word.toUpperCase();
        input = input.toUpperCase();

        // The finished path draws the final picture in one call, for skipping the animation.
        if (isDone) {
            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            tileSprite.setPalette(0);
            textFont.setPalette(0);
            for (int i = 0; i < 9; i++) {
                slotFree[i] = true;
            }
            // Each input letter claims the first unmatched occurrence in word. This is why
            // slotFree is reset to true first.
            for (int i = 0; i < input.length(); i++) {
                int idx = findLetterIndex(input.charAt(i), word, slotFree);
                slotFree[idx] = false;
                tileSprite.drawFrame(graphics, 10, 5 + i * (getSpriteWidth(tileSprite, 10) - 1), 128 - getSpriteHeight(tileSprite, 10) - 2, 0);
                textFont.drawString("" + input.charAt(i), 5 + i * (getSpriteWidth(tileSprite, 10) - 1) + (getSpriteWidth(tileSprite, 10) >> 1), 128 - getSpriteHeight(tileSprite, 10) - 2 + (getSpriteHeight(tileSprite, 10) >> 1), 3);
            }
            // Palette 1 is set only for matched tiles, and both sprites go back to palette 0 after
            // each tile so the highlight does not spread to later tiles.
            for (int i = 0; i < 9; i++) {
                if (!slotFree[i]) {
                    tileSprite.setPalette(1);
                    textFont.setPalette(1);
                }
                tileSprite.drawFrame(graphics, 10, 5 + i * (getSpriteWidth(tileSprite, 10) - 1), 128, 0);
                textFont.drawString("" + word.charAt(i), 5 + i * (getSpriteWidth(tileSprite, 10) - 1) + (getSpriteWidth(tileSprite, 10) >> 1), 128 + (getSpriteHeight(tileSprite, 10) >> 1), 3);
                tileSprite.setPalette(0);
                textFont.setPalette(0);
            }
            counters[1] = 0;
            return true;
        }

        // Only every fourth call advances the animation; the other calls return false without
        // drawing.
        if (++counters[0] % 4 != 0) return false;

        // Phase 0 draws the bare word row. Phase 1 reveals one input letter per step and redraws
        // both rows. A step that reveals a letter falls into default and returns false. The step
        // after the last letter returns true.
        switch (counters[1]) {
            case 0:
                drawSymbol(false, 0, 64, 91, 0, 0, 0);
                tileSprite.setPalette(0);
                textFont.setPalette(0);
                for (int i = 0; i < 9; i++) {
                    slotFree[i] = true;
                    tileSprite.drawFrame(graphics, 10, 5 + i * (getSpriteWidth(tileSprite, 10) - 1), 128, 0);
                    textFont.drawString("" + word.charAt(i), 5 + i * (getSpriteWidth(tileSprite, 10) - 1) + (getSpriteWidth(tileSprite, 10) >> 1), 128 + (getSpriteHeight(tileSprite, 10) >> 1), 3);
                }
                activeRow = 0;
                counters[1]++;
                break;
            case 1:
                if (activeRow < input.length()) {
                    char letter = input.charAt(activeRow);
                    int idx = findLetterIndex(letter, word, slotFree);
                    slotFree[idx] = false;
                    for (int i = 0; i < 9; i++) {
                        if (i <= activeRow) {
                            tileSprite.drawFrame(graphics, 10, 5 + i * (getSpriteWidth(tileSprite, 10) - 1), 128 - getSpriteHeight(tileSprite, 10) - 2, 0);
                            textFont.drawString("" + input.charAt(i), 5 + i * (getSpriteWidth(tileSprite, 10) - 1) + (getSpriteWidth(tileSprite, 10) >> 1), 128 - getSpriteHeight(tileSprite, 10) - 2 + (getSpriteHeight(tileSprite, 10) >> 1), 3);
                        }
                        if (!slotFree[i]) {
                            tileSprite.setPalette(1);
                            textFont.setPalette(1);
                        }
                        tileSprite.drawFrame(graphics, 10, 5 + i * (getSpriteWidth(tileSprite, 10) - 1), 128, 0);
                        textFont.drawString("" + word.charAt(i), 5 + i * (getSpriteWidth(tileSprite, 10) - 1) + (getSpriteWidth(tileSprite, 10) >> 1), 128 + (getSpriteHeight(tileSprite, 10) >> 1), 3);
                        tileSprite.setPalette(0);
                        textFont.setPalette(0);
                    }
                    activeRow++;
                } else {
                    counters[1] = 0;
                    return true;
                }
            default:
                return false;
        }
        return false;
    }


    /**
     * Animates three rows of tiles using tileSprite frame 14: firstAnswer at y 98, secondAnswer one tile height
     * plus 2 lower, and tileLetters at the bottom. The column for character i sits at x 6+i*(w-1); with
     * a 13-pixel tile that gives 6, 18, 30 and so on. firstAnswer and secondAnswer are both matched against
     * tileLetters, which must have at least nine characters.
     */
    private boolean animateRound(String tileLetters, String firstAnswer, String secondAnswer, boolean isDone) {
        tileLetters = tileLetters.toUpperCase();
        firstAnswer = firstAnswer.toUpperCase();
        secondAnswer = secondAnswer.toUpperCase();

        // Draws all three rows at once and clears finished, which the stepped path never touches.
        if (isDone) {
            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            tileSprite.setPalette(0);
            textFont.setPalette(0);
            for (int i = 0; i < firstAnswer.length(); i++) {
                tileSprite.drawFrame(graphics, 14, 6 + i * (getSpriteWidth(tileSprite, 14) - 1), 98, 0);
                textFont.drawString(("" + firstAnswer.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(tileSprite, 14) - 1) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + (getSpriteHeight(tileSprite, 14) >> 1), 3);
            }
            for (int i = 0; i < 9; i++) {
                slotFree[i] = true;
            }
            for (int i = 0; i < secondAnswer.length(); i++) {
                int idx = findLetterIndex(secondAnswer.charAt(i), tileLetters, slotFree);
                slotFree[idx] = false;
                tileSprite.drawFrame(graphics, 14, 6 + i * (getSpriteWidth(tileSprite, 14) - 1), 98 + (getSpriteHeight(tileSprite, 14) + 2), 0);
                textFont.drawString(("" + secondAnswer.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(tileSprite, 14) - 1) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + (getSpriteHeight(tileSprite, 14) + 2) + (getSpriteHeight(tileSprite, 14) >> 1), 3);
            }
            for (int i = 0; i < 9; i++) {
                if (!slotFree[i]) {
                    tileSprite.setPalette(1);
                    textFont.setPalette(1);
                }
                tileSprite.drawFrame(graphics, 14, 6 + i * (getSpriteWidth(tileSprite, 14) - 1), 98 + 2 * (getSpriteHeight(tileSprite, 14) + 2), 0);
                textFont.drawString(("" + tileLetters.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(tileSprite, 14) - 1) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + 2 * (getSpriteHeight(tileSprite, 14) + 2) + (getSpriteHeight(tileSprite, 14) >> 1), 3);
                tileSprite.setPalette(0);
                textFont.setPalette(0);
            }
            counters[1] = 0;
            finished = false;
            return true;
        }

        // While needsRedraw is set, every call steps and counters[0] is not incremented, because
        // || short-circuits. Otherwise only every fourth call steps.
        if (!needsRedraw && ++counters[0] % 4 != 0) return false;

        // Phase 0 draws the bare tileLetters row. Phase 1 reveals firstAnswer, then phase 2 reveals secondAnswer,
        // each one letter per step.
        switch (counters[1]) {
            case 0:
                drawSymbol(false, 0, 64, 91, 0, 0, 0);
                tileSprite.setPalette(0);
                textFont.setPalette(0);
                for (int i = 0; i < 9; i++) {
                    slotFree[i] = true;
                    tileSprite.drawFrame(graphics, 14, 6 + i * (getSpriteWidth(tileSprite, 14) - 1), 98 + 2 * (getSpriteHeight(tileSprite, 14) + 2), 0);
                    textFont.drawString(("" + tileLetters.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(tileSprite, 14) - 1) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + 2 * (getSpriteHeight(tileSprite, 14) + 2) + (getSpriteHeight(tileSprite, 14) >> 1), 3);
                }
                activeRow = 0;
                counters[1]++;
                break;
            case 1:
                // Each revealed firstAnswer letter claims an unmatched tile in tileLetters, and the bottom row
                // is redrawn so matched tiles show palette 1.
                if (activeRow < firstAnswer.length()) {
                    char letter = firstAnswer.charAt(activeRow);
                    int idx = findLetterIndex(letter, tileLetters, slotFree);
                    slotFree[idx] = false;
                    for (int i = 0; i < 9; i++) {
                        if (i <= activeRow) {
                            tileSprite.drawFrame(graphics, 14, 6 + i * (getSpriteWidth(tileSprite, 14) - 1), 98, 0);
                            textFont.drawString(("" + firstAnswer.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(tileSprite, 14) - 1) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + (getSpriteHeight(tileSprite, 14) >> 1), 3);
                        }
                        if (!slotFree[i]) {
                            tileSprite.setPalette(1);
                            textFont.setPalette(1);
                        }
                        tileSprite.drawFrame(graphics, 14, 6 + i * (getSpriteWidth(tileSprite, 14) - 1), 98 + 2 * (getSpriteHeight(tileSprite, 14) + 2), 0);
                        textFont.drawString(("" + tileLetters.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(tileSprite, 14) - 1) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + 2 * (getSpriteHeight(tileSprite, 14) + 2) + (getSpriteHeight(tileSprite, 14) >> 1), 3);
                        tileSprite.setPalette(0);
                        textFont.setPalette(0);
                    }
                    activeRow++;
                } else {
                    // When firstAnswer is finished, this step draws nothing. slotFree is reset so secondAnswer
                    // is matched against all of tileLetters again, while the tileLetters highlights from firstAnswer
                    // stay on screen until the next redraw.
                    counters[1]++;
                    activeRow = 0;
                    for (int i = 0; i < 9; i++) {
                        slotFree[i] = true;
                    }
                }
                break;
            case 2:
                // On a forced redraw the finished firstAnswer row has to be painted again, because phase
                // 2 draws only the secondAnswer and tileLetters rows.
                if (needsRedraw) {
                    for (int i = 0; i < firstAnswer.length(); i++) {
                        tileSprite.drawFrame(graphics, 14, 6 + i * (getSpriteWidth(tileSprite, 14) - 1), 98, 0);
                        textFont.drawString(("" + firstAnswer.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(tileSprite, 14) - 1) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + (getSpriteHeight(tileSprite, 14) >> 1), 3);
                    }
                }
                // Same reveal as phase 1, for the middle row. The call after the last secondAnswer letter
                // ends the animation with true.
                if (activeRow < secondAnswer.length()) {
                    char letter = secondAnswer.charAt(activeRow);
                    int idx = findLetterIndex(letter, tileLetters, slotFree);
                    slotFree[idx] = false;
                    for (int i = 0; i < 9; i++) {
                        if (i <= activeRow) {
                            tileSprite.drawFrame(graphics, 14, 6 + i * (getSpriteWidth(tileSprite, 14) - 1), 98 + (getSpriteHeight(tileSprite, 14) + 2), 0);
                            textFont.drawString(("" + secondAnswer.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(tileSprite, 14) - 1) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + (getSpriteHeight(tileSprite, 14) + 2) + (getSpriteHeight(tileSprite, 14) >> 1), 3);
                        }
                        if (!slotFree[i]) {
                            tileSprite.setPalette(1);
                            textFont.setPalette(1);
                        }
                        tileSprite.drawFrame(graphics, 14, 6 + i * (getSpriteWidth(tileSprite, 14) - 1), 98 + 2 * (getSpriteHeight(tileSprite, 14) + 2), 0);
                        textFont.drawString(("" + tileLetters.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(tileSprite, 14) - 1) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + 2 * (getSpriteHeight(tileSprite, 14) + 2) + (getSpriteHeight(tileSprite, 14) >> 1), 3);
                        tileSprite.setPalette(0);
                        textFont.setPalette(0);
                    }
                    activeRow++;
                } else {
                    counters[1] = 0;
                    return true;
                }
            default:
                return false;
        }
        return false;
    }


    // Returns the position of the next still unused occurrence of the letter in the word.
    private static int findLetterIndex(char letter, String word, boolean[] freeSlots) {
        int pos = -1;
        do {
            // Searches from just after the last position tried. For example, with word "BANANAXYZ"
            // and tile 1 already claimed, 'A' is found at 1, which is claimed, then at 3, which is
            // returned.
            int next = word.indexOf(letter, pos + 1);
            // When no later occurrence exists the search restarts at position 0. A letter missing
            // from word is therefore given tile 0 while tile 0 is unmatched.
            pos = next > -1 ? next : 0;
        } while (!freeSlots[pos]);

        if (pos > -1) return pos;
        return 0;
    }


    /**
     * Plays a 41-call score animation, advancing counters[1] by one per call. The phases are: wipe
     * in the header, slide in two icons, slide up each player's name and previous total, hold,
     * then count the round's points into the totals. It returns true on the call that ends phase
     * 40.
     */
    private boolean stepResultScreen() {
        textFont.setPalette(0);
        // Phase 0 repaints the full screen and clears the point counter used later.
        if (counters[1] == 0) {
            graphics.setClip(0, 0, 128, 160);
            drawOverlay(false);
            counters[0] = 0;
        } else if (counters[1] < 7) {
            // >> binds looser than + and -, so 160 - (80 + h >> 1) means 160 - (80+h)/2. With h
            // 20, that is 110.
            graphics.setClip(0, 160 - (80 + getSpriteHeight(portraitSprite, 5) >> 1) - 3 - textFont.getHeight() - 3, counters[1] * 21, getSpriteHeight(portraitSprite, 5) + 9 + textFont.getHeight() + textFont.getHeight() + 3);
            drawHeader();
            graphics.setClip(0, 0, 128, 160);
        } else if (counters[1] < 12) {
            if (needsRedraw) {
                drawHeader();
            }
            graphics.setClip(0, 160 - (80 + getSpriteHeight(portraitSprite, 5) >> 1) - 3 - textFont.getHeight() - 3, 128, getSpriteHeight(portraitSprite, 5) + 9 + textFont.getHeight() + textFont.getHeight() + 3);
            drawOverlay(false);
            drawHeader();
            graphics.setClip(0, 0, 128, 160);
            // (64 - w) >> 1 centres the icon in the left half and 128 - ((64 + w) >> 1) centres it
            // in the right half. With w 24, that is x 20 and 84.
            portraitSprite.drawFrame(graphics, playerCharacter + 5, (64 - getSpriteWidth(portraitSprite, 5) >> 1) - (11 - counters[1]) * 16, 160 - (80 + getSpriteHeight(portraitSprite, 5) >> 1) - textFont.getHeight() - 3, 0);
            portraitSprite.drawFrame(graphics, opponentIndex + 5, 128 - (64 + getSpriteWidth(portraitSprite, 5) >> 1) + (11 - counters[1]) * 16, 160 - (80 + getSpriteHeight(portraitSprite, 5) >> 1) - textFont.getHeight() - 3, 0);
        } else if (counters[1] < 15) {
            // The clip covers the strip where the totals were drawn on the previous call, so it is
            // cleared before they are drawn higher.
            graphics.setClip(22, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3 + (14 - counters[1] + 1) * 10 - 3, 84, textFont.getHeight() + 6);
            drawOverlay(false);
            drawHeader();
            graphics.setClip(0, 0, 128, 160);
            drawHeader();
            portraitSprite.drawFrame(graphics, playerCharacter + 5, 64 - getSpriteWidth(portraitSprite, 5) >> 1, 160 - (80 + getSpriteHeight(portraitSprite, 5) >> 1) - textFont.getHeight() - 3, 0);
            portraitSprite.drawFrame(graphics, opponentIndex + 5, 128 - (64 + getSpriteWidth(portraitSprite, 5) >> 1), 160 - (80 + getSpriteHeight(portraitSprite, 5) >> 1) - textFont.getHeight() - 3, 0);
            smallFont.setPalette(2);
            smallFont.drawString(answer1.trim().toUpperCase(), 32, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3 - textFont.getHeight() - 3, 17);
            smallFont.drawString(answer2.trim().toUpperCase(), 96, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3 - textFont.getHeight() - 3, 17);
            textFont.drawString("" + (scores[0] - roundPoints[0]), 32, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3 + (14 - counters[1]) * 10, 17);
            textFont.drawString("" + (scores[1] - roundPoints[1]), 96, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3 + (14 - counters[1]) * 10, 17);
        } else if (counters[1] < 25) {
            graphics.setClip(0, 0, 128, 160);
            drawHeader();
            portraitSprite.drawFrame(graphics, playerCharacter + 5, 64 - getSpriteWidth(portraitSprite, 5) >> 1, 160 - (80 + getSpriteHeight(portraitSprite, 5) >> 1) - textFont.getHeight() - 3, 0);
            portraitSprite.drawFrame(graphics, opponentIndex + 5, 128 - (64 + getSpriteWidth(portraitSprite, 5) >> 1), 160 - (80 + getSpriteHeight(portraitSprite, 5) >> 1) - textFont.getHeight() - 3, 0);
            smallFont.setPalette(2);
            smallFont.drawString(answer1.trim().toUpperCase(), 32, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3 - textFont.getHeight() - 3, 17);
            smallFont.drawString(answer2.trim().toUpperCase(), 96, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3 - textFont.getHeight() - 3, 17);
            textFont.drawString("" + (scores[0] - roundPoints[0]), 32, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3, 17);
            textFont.drawString("" + (scores[1] - roundPoints[1]), 96, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3, 17);
            counters[0] = 0;
        } else {
            graphics.setClip(22, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3 - 3, 84, textFont.getHeight() + 6);
            drawOverlay(false);
            drawHeader();
            graphics.setClip(0, 0, 128, 160);
            drawHeader();
            portraitSprite.drawFrame(graphics, playerCharacter + 5, 64 - getSpriteWidth(portraitSprite, 5) >> 1, 160 - (80 + getSpriteHeight(portraitSprite, 5) >> 1) - textFont.getHeight() - 3, 0);
            portraitSprite.drawFrame(graphics, opponentIndex + 5, 128 - (64 + getSpriteWidth(portraitSprite, 5) >> 1), 160 - (80 + getSpriteHeight(portraitSprite, 5) >> 1) - textFont.getHeight() - 3, 0);
            smallFont.setPalette(2);
            smallFont.drawString(answer1.trim().toUpperCase(), 32, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3 - textFont.getHeight() - 3, 17);
            smallFont.drawString(answer2.trim().toUpperCase(), 96, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3 - textFont.getHeight() - 3, 17);
            counters[0]++;
            // The added amount is min(counters[0], roundPoints). For example, with 3 round points
            // the total rises by 1, 2, 3 and then stays. Over the 16 calls of this phase
            // counters[0] runs from 1 to 16.
            textFont.drawString("" + (scores[0] - roundPoints[0] + (counters[0] > roundPoints[0] ? roundPoints[0] : counters[0])), 32, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3, 17);
            textFont.drawString("" + (scores[1] - roundPoints[1] + (counters[0] > roundPoints[1] ? roundPoints[1] : counters[0])), 96, 160 - (80 - getSpriteHeight(portraitSprite, 5) >> 1) + 3, 17);
        }

        // The call that leaves phase 40 resets the phase and reports completion.
        if (++counters[1] > 40) {
            counters[1] = 0;
            return true;
        }
        return false;
    }


    /**
     * Places cursorSprite index 5 centred on x 64, just above the icon row. Its y depends on the
     * height of portraitSprite index 5, so it moves with the icons.
     */
    private static void drawHeader() {
        cursorSprite.drawFrame(graphics, 5, 64, 160 - (80 + getSpriteHeight(portraitSprite, 5) >> 1) - 3, 0);
    }

    /*
     * Draws the game's staged screens one frame at a time: the round-result banner, the six-cell score
     * tally with its counted-up total, the letter-by-letter word entry, the eight-item grid with its
     * selected-item label, and panel wipes and progress bars. Every routine paints through the shared
     * static graphics field and keeps its progress in the shared counters and animFrame2. A
     * caller invokes one routine per frame until it reports completion. Each routine puts the counters
     * back to zero when it finishes, so the next one starts from its first phase. Routines that narrow
     * the clip restore the full 128x160 clip afterwards.
     */


    // Reveals the six tally cells one after another, then counts up the total in a seventh cell.
    // Returns true once the whole animation has finished.
    private static boolean animateScoreTally() {
        // Stays false in every phase except the last, so the caller keeps calling until phase 3
        // has waited its one extra call.
        boolean complete = false;
        switch(counters[1]) {
            case 0: {
                if (counters[0] < 6) {
                    // The first argument grows with each step: with k = counters[0], 30 * (5 - k)
                    // / 6 gives 25, 20, 15, 10, 5, 0 for k = 0 to 5, so the gradient edge moves
                    // down to height - 1 over six calls.
                    drawGradient(getSpriteHeight(panelSprite, 0) - 1 - 30 * (5 - counters[0]) / 6, 76, 21, 2, 150, 96, 0);
                    counters[0]++;
                } else {
                    // Timer 0 is restarted here so the first cell's reveal animation begins from
                    // its start in phase 1, and animFrame2 is zeroed for the hold count.
                    counters[0] = 0;
                    counters[1]++;
                    tileSprite.resetTimer(0);
                    animFrame2 = 0;
                }
                break;
            }
            case 1: {
                // On a full repaint, the background and every already finished cell (indices below
                // counters[0]) are redrawn, because only the active cell is drawn otherwise.
                if (needsRedraw) {
                    drawGradient(getSpriteHeight(panelSprite, 0), 76, 21, 2, 150, 96, 0);
                    for (int k = 0; k < counters[0]; k++) {
                        // Cells are spaced by width - 1 so neighbours share a border column; with
                        // a width of 20 they start at x = 1, 20, 39 and so on.
                        tileSprite.drawFrame(graphics, 1, 1 + k * (getSpriteWidth(tileSprite, 1) - 1), 4, 0);
                        textFont.setPalette(0);
                        // Anchor 3 equals Graphics.HCENTER | Graphics.VCENTER, centring the value
                        // inside its cell.
                        textFont.drawString("" + slotValues[k], 1 + k * (getSpriteWidth(tileSprite, 1) - 1) + (getSpriteWidth(tileSprite, 1) - 1 >> 1) + 1, 4 + (getSpriteHeight(tileSprite, 1) >> 1), 3);
                    }
                }
                if (counters[0] < 6) {
                    // While timer 0 is at or below its limit the cell's reveal frames play;
                    // exactly at limit + 1 the cell's value is shown and held.
                    if (tileSprite.getAnimFrame(0) < tileSprite.getAnimLength(0) + 1) {
                        tileSprite.drawAnimation(0, graphics, 1 + counters[0] * (getSpriteWidth(tileSprite, 1) - 1), 4, false);
                    } else if (tileSprite.getAnimFrame(0) == tileSprite.getAnimLength(0) + 1) {
                        if (needsRedraw) {
                            tileSprite.drawFrame(graphics, 1, 1 + counters[0] * (getSpriteWidth(tileSprite, 1) - 1), 4, 0);
                        }
                        textFont.setPalette(0);
                        textFont.drawString("" + slotValues[counters[0]], 1 + counters[0] * (getSpriteWidth(tileSprite, 1) - 1) + (getSpriteWidth(tileSprite, 1) - 1 >> 1) + 1, 4 + (getSpriteHeight(tileSprite, 1) >> 1), 3);
                        // animFrame2 counts calls spent holding at limit + 1: values 0 to 4 give
                        // five calls, and the fifth moves to the next cell.
                        if (animFrame2 > 3) {
                            counters[0]++;
                            tileSprite.resetTimer(0);
                            // Set to -1 so the increment below leaves it at 0 for the next cell.
                            animFrame2 = -1;
                        }
                        animFrame2++;
                    }
                } else {
                    // After the sixth cell, timer 1 is restarted for the total cell's reveal in
                    // phase 2.
                    counters[0] = 0;
                    counters[1]++;
                    tileSprite.resetTimer(1);
                }
                break;
            }
            case 2: {
                if (needsRedraw) {
                    drawGradient(getSpriteHeight(panelSprite, 0), 76, 21, 2, 150, 96, 0);
                    for (int k = 0; k < 6; k++) {
                        tileSprite.drawFrame(graphics, 1, 1 + k * (getSpriteWidth(tileSprite, 1) - 1), 4, 0);
                        textFont.setPalette(0);
                        textFont.drawString("" + slotValues[k], 1 + k * (getSpriteWidth(tileSprite, 1) - 1) + (getSpriteWidth(tileSprite, 1) >> 1), 4 + (getSpriteHeight(tileSprite, 1) >> 1), 3);
                    }
                }
                if (tileSprite.getAnimFrame(1) < tileSprite.getAnimLength(1) + 1) {
                    // The total cell sits one cell width past the sixth, plus a 2-pixel gap.
                    tileSprite.drawAnimation(1, graphics, 1 + 6 * (getSpriteWidth(tileSprite, 1) - 1) + 2, 4, false);
                } else {
                    textFont.setPalette(2);
                    tileSprite.drawFrame(graphics, 6, 1 + 6 * (getSpriteWidth(tileSprite, 1) - 1) + 2, 4, 0);
                    // Integer count-up in sixths: with targetValue 90, calls show 0, 15, 30, 45,
                    // 60, 75 and 90.
                    textFont.drawString("" + (counters[0] * targetValue / 6), 1 + 6 * (getSpriteWidth(tileSprite, 1) - 1) + 2 + (getSpriteWidth(tileSprite, 6) >> 1), 4 + (getSpriteHeight(tileSprite, 6) >> 1), 3);
                    textFont.setPalette(0);
                    counters[0]++;
                    // The phase ends on the call after the full total (counters[0] = 6) has been
                    // drawn.
                    if (counters[0] > 6) {
                        counters[0] = 0;
                        counters[1]++;
                    }
                }
                break;
            }
            case 3: {
                // Phase 3 only waits one call before resetting all counters and timer 1 and
                // reporting completion.
                if (counters[0] < 1) {
                    counters[0]++;
                } else {
                    tileSprite.resetTimer(1);
                    counters[0] = 0;
                    counters[1] = 0;
                    complete = true;
                }
                break;
            }
        }
        return complete;
    }


    /**
     * Plays the round-title sequence: phase 0 clears the screen, phase 1 slides in a heading,
     * phase 2 plays a sound and flashes the round type's title, phase 3 ends. It returns false only on
     * the call that leaves phase 3 and true on every other call.
     */
    private boolean animateRoundTitle() {
        if(counters[1]==0) {
            // Phase 0 paints the base screen once and zeroes the counters for the heading slide.
            clearScreen();
            drawOverlay(false);
            counters[1]++;
            counters[0] = 0;
            animFrame2 = 0;
        } else if(counters[1]==1) {
            // With quickPlay set, message 42 is shown. Otherwise gameMode 1 shows message
            // 41 plus a rising badge, and any other result only waits.
            if (quickPlay) {
                if (counters[0] < 7) {
                    // The clip is limited to the heading strip so that redrawing the overlay
                    // erases only the previous heading position.
                    graphics.setClip(0, 20 - bannerFont.getHeight(), 128, bannerFont.getHeight());
                    drawOverlay(false);
                    // The heading's x steps by 10 pixels, from 0 to 60, over seven calls, with the
                    // difficulty number appended.
                    headerFont.drawString(messages[42].toUpperCase() + " " + difficulty2, counters[0] * 10, 20 - bannerFont.getHeight(), 33);
                    counters[0]++;
                } else {
                    // After the slide, the banner stays for 17 more calls before phase 2.
                    animFrame2++;
                    if (animFrame2 > 16) {
                        drawOverlay(false);
                        counters[1]++;
                        counters[0] = 0;
                        animFrame2 = 0;
                    } else {
                        if (counters[0] > 5) {
                            counters[0]--;
                        }
                    }
                }
            } else if (gameMode == 1) {
                if (counters[0] < 7) {
                    graphics.setClip(0, 20 - bannerFont.getHeight(), 128, bannerFont.getHeight());
                    drawOverlay(false);
                    headerFont.drawString(messages[41].toUpperCase() + " " + difficulty2, counters[0] * 10, 20 - bannerFont.getHeight(), 33);
                    // The clip is set to the box of the difficulty badge frame, 4 + (difficulty2
                    // - 1), centred at x 64 and starting at y 120, so only the part of the frame
                    // inside that box shows.
                    graphics.setClip(64 - (getSpriteWidth(boxSprite, 4 + (difficulty2 - 1)) >> 1), 120, getSpriteWidth(boxSprite, 4 + (difficulty2 - 1)), getSpriteHeight(boxSprite, 4 + (difficulty2 - 1)));
                    drawOverlay(false);
                    // The draw y steps by a sixth of the frame height: for a height of 30 it goes
                    // 90, 95, ..., 120 as counters[0] runs 0 to 6.
                    boxSprite.drawFrame(graphics, 4 + (difficulty2 - 1), 64, 120 - (6 - counters[0]) * (getSpriteHeight(boxSprite, 4 + (difficulty2 - 1)) / 6), 0);
                    counters[0]++;
                } else {
                    animFrame2++;
                    if (animFrame2 > 16) {
                        graphics.setClip(0, 40 - bannerFont.getHeight(), 128, bannerFont.getHeight());
                        drawOverlay(false);
                        counters[1]++;
                        counters[0] = 0;
                        animFrame2 = 0;
                    }
                }
            } else {
                // With no heading to animate, the phase is only a 17-call pause.
                animFrame2++;
                if (animFrame2 > 16) {
                    drawOverlay(false);
                    counters[1]++;
                    counters[0] = 0;
                    animFrame2 = 0;
                }
            }
        } else if(counters[1]==2) {
            // animFrame2 is 0 on entry to phase 2 and rises once per call, so the sound starts
            // exactly once, on the second call.
            if (animFrame2 == 1) {
                switch (gameMode) {
                case 1: {
                    playSound(25);
                    break;
                }
                case 2: {
                    playSound(26);
                    break;
                }
                case 3: {
                    playSound(27);
                    break;
                }
                case 4: {
                    playSound(24);
                    break;
                }
                case 5: {
                    playSound(28);
                    break;
                }
                }
            }
            graphics.setClip(0, 40, 128, 80);
            drawOverlay(false);
            // The colour cycles every two calls through 2, 1, 0: animFrame2 0-1 gives 2, 2-3
            // gives 1, 4-5 gives 0, then it repeats.
            bannerFont.setPalette(2 - animFrame2 / 2 % 3);
            switch (gameMode) {
            case 1: {
                bannerFont.drawString(messages[27], 64, 78 + bannerFont.getHeight(), 33);
                bannerFont.drawString(messages[28], 64, 82 + bannerFont.getHeight(), 17);
                break;
            }
            case 2: {
                bannerFont.drawString(messages[29], 64, 78 + bannerFont.getHeight(), 33);
                bannerFont.drawString(messages[30], 64, 82 + bannerFont.getHeight(), 17);
                break;
            }
            case 3: {
                bannerFont.drawString(messages[31], 64, 78 + bannerFont.getHeight(), 33);
                bannerFont.drawString(messages[32], 64, 82 + bannerFont.getHeight(), 17);
                break;
            }
            case 4: {
                bannerFont.drawString(messages[33], 64, 82 + bannerFont.getHeight(), 17);
                break;
            }
            case 5: {
                bannerFont.drawString(messages[34], 64, 78 + bannerFont.getHeight(), 33);
                // Result 5 also shows the number label, wrapped to the 128-pixel screen width and
                // drawn two font heights below y 82.
                wrapLayout = textFont.wrapText("" + themeNames[themeNumber - 2], 128, textFont.getLineHeight(0));
                textFont.drawWrapped(graphics, ("" + themeNames[themeNumber - 2]).getBytes(), wrapLayout, 64, 82 + 2 * textFont.getHeight(), 0, -1, 17);
                break;
            }
            }
            bannerFont.setPalette(0);
            animFrame2++;
            // Phase 2 lasts 17 calls before the end phase.
            if (animFrame2 > 16) {
                counters[1]++;
                animFrame2 = 0;
            }
        }else if(counters[1]==3) {
            // The phase moves to 4 and false is returned without drawing.
            counters[1]++;
            counters[0] = 0;
            return false;
        }
        // The full-screen clip is restored after any narrowed clip in the phases above.
        graphics.setClip(0, 0, 128, 160);
        return true;
    }


    /**
     * Draws a full help or information page: the panel layers, then messageCount consecutive messages from
     * messages[start], each trimmed, upper-cased and wrapped to 135 pixels. A footer and the
     * soft-key labels follow.
     */
    private static void drawTextPage(int start, int messageCount) {
        panelSprite.drawFrame(graphics, 1, 64, 80, 0);
        panelSprite.drawFrame(graphics, 4, 64, 80, 0);
        cursorSprite.drawFrame(graphics, 6, 64, 80, 0);
        portraitSprite.drawFrame(graphics, 2, 12, 20, 0);
        smallFont.setPalette(0);
        // The font's spacing is set first so the wrap layout and the drawing use the same line
        // gap.
        smallFont.spacing = lineGap;
        int lineCount = 0;
        for (int i = 0; i < messageCount; i++) {
            wrapLayout = smallFont.wrapText(messages[start + i].trim().toUpperCase(), 135, smallFont.getLineHeight(0) + lineGap);
            smallFont.drawWrapped(graphics, messages[start + i].trim().toUpperCase().getBytes(), wrapLayout, 14, 42 + (lineCount * (smallFont.getLineHeight(0) + lineGap)), 0, -1, 20);
            // Each message moves the next one down by wrapLayout[0] + 1 rows; if wrapLayout[0] is 2,
            // the next starts 3 * (line height + lineGap) pixels lower.
            lineCount = lineCount + (wrapLayout[0] + 1);
        }
        // Anchor 33 (HCENTER | BOTTOM) places the footer with its bottom at y 158.
        menuFont.drawString(messages[84], 64, 158, 33);
        drawSoftKeyLabels(225, 223);
    }


    /**
     * Types the first nine characters of alphabet, one per cell, in the row two cell heights
     * below y 98. Each cell plays animation 3 and then shows its letter. It returns true on the
     * call after the ninth letter appears, with timer 3 and counters[0] reset.
     */
    private static boolean revealLetterTiles() {
        if (counters[0] < 9) {
            if (tileSprite.getAnimFrame(3) < tileSprite.getAnimLength(3) + 1) {
                // Cells are spaced by the width of frame 14 minus one, starting at x 6, so
                // neighbours share a border column.
                tileSprite.drawAnimation(3, graphics, 6 + counters[0] * (getSpriteWidth(tileSprite, 14) - 1), 98 + (2 * (getSpriteHeight(tileSprite, 14) + 2)), false);
            } else {
                textFont.setPalette(0);
                textFont.drawString(("" + alphabet.charAt(counters[0])).toUpperCase(), 6 + counters[0] * (getSpriteWidth(tileSprite, 14) - 1) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + 2 * (getSpriteHeight(tileSprite, 14) + 2) + (getSpriteHeight(tileSprite, 14) >> 1), 3);
                counters[0]++;
                // Timer 3 restarts for every letter so each cell plays its full reveal.
                tileSprite.resetTimer(3);
            }
            return false;
        }
        tileSprite.resetTimer(3);
        counters[0] = 0;
        return true;
    }


    /**
     * Plays animation 4 centred at (64, 98) until its timer passes the limit, then shows the whole
     * label upper-cased. It returns true only on that call, after resetting timer 4 for the next
     * use.
     */
    private static boolean revealExpression() {
        if (tileSprite.getAnimFrame(4) < tileSprite.getAnimLength(4) + 1) {
            tileSprite.drawAnimation(4, graphics, 64, 98, false);
        } else {
            textFont.setPalette(0);
            textFont.drawString(("" + alphabet).toUpperCase(), 64, 98 + (getSpriteHeight(tileSprite, 18) >> 1), 3);
            tileSprite.resetTimer(4);
            return true;
        }
        return false;
    }


    /**
     * Fills the bar with one-pixel columns from frame 4, current * width / total of them; for
     * example, current 3 of total 4 on a width of 40 gives 30 columns. Total must not be zero,
     * since integer division by zero throws ArithmeticException.
     */
    private static void drawProgressBar(int x, int y, int width, int height, int current, int total, boolean clearFirst) {
        if (clearFirst) {
            graphics.setColor(0);
            // Optionally blanks the whole bar area with colour 0 first so a shorter bar leaves no
            // old columns.
            graphics.fillRect(x, y, width, height);
        }
        for (int i = 0; i < current * width / total; i++) {
            hudSprite.drawFrame(graphics, 4, x + i, y + 1, 0);
        }
    }


    /**
     * Draws frame 1 on each row from startY to startY + rows - 1, alternating x between 64 and 65
     * by row parity to give a one-pixel stagger.
     */
    private static void drawStripes(int startY, int rows) {
        for (int i = startY; i < startY + rows; i++) {
            hudSprite.drawFrame(graphics, 1, 64 + (i % 2), i, 0);
        }
    }


    // Draws one of six steps of a panel wiping in or out; returns true on the last step.
    private static boolean slidePanel(int x, int y, int width, int height, int step, boolean incoming) {
        // The full clip is set first so an earlier narrowed clip cannot hide part of the wipe.
        graphics.setClip(0, 0, 128, 160);
        // The start sound plays only on step 1, after any current effect is stopped, so later
        // steps stay silent.
        if (step == 1) {
            if (incoming) {
                stopSoundEffect();
                playSound(17);
            } else {
                stopSoundEffect();
                playSound(18);
            }
        }
        graphics.setColor(0x031C2F);
        // Even rows use the dark colour and odd rows the light one, in opposite directions. With
        // width 120 at step 2, an incoming wipe draws dark from x + 80 to the right edge and light
        // from x to x + 40.
        for (int i = y; i < y + height; i = i + 2) {
            if (incoming) {
                graphics.drawLine(x + width - step * width / 6, i, x + width, i);
            } else {
                graphics.drawLine(x, i, x + (width - step * width / 6), i);
            }
        }
        graphics.setColor(0x4F84BA);
        for (int i = y; i < y + height - 1; i = i + 2) {
            if (incoming) {
                graphics.drawLine(x, i + 1, x + step * (width) / 6, i + 1);
            } else {
                graphics.drawLine(x + step * (width) / 6, i + 1, x + width, i + 1);
            }
        }
        // Only step 6 reports completion; steps 1 to 5 return false.
        if (step == 6) {
            return true;
        }
        return false;
    }


    /**
     *
     * Draws the item grid screen step by step: the two rows of icons, the
     * background and the label and animation of the selected item.  Returns
     * true once the last step has been drawn.
     *
     */
    private static boolean updateItemGrid() {
        // Phase 0 draws the whole grid, phase 1 reveals the bottom panel in six strips and lays
        // out the label, phase 2 plays the selected item's animation, and phase 3 draws the final
        // state and resets.
        switch (counters[1]) {
        case 0: {
            counters[0] = 0;
            menuIconSprite.resetTimer(8);
            // Only three strips are repainted: the bottom panel area, the top icon row and the
            // bottom icon row starting at y 54.
            graphics.setClip(0, 147 - getSpriteHeight(cursorSprite, 3), 128, getSpriteHeight(cursorSprite, 3) + 2);
            drawBackground();
            graphics.setClip(0, 0, 128, 160);
            graphics.setClip(0, 48 - getSpriteHeight(portraitSprite, 5) - 6, 128, getSpriteHeight(portraitSprite, 1));
            drawBackground();
            graphics.setClip(0, 0, 128, 160);
            graphics.setClip(0, 54, 128, getSpriteHeight(portraitSprite, 1));
            drawBackground();
            graphics.setClip(0, 0, 128, 160);
            // Items are indexed 4 * i + j; each column is 32 pixels wide and its icon is centred
            // on x 16, 48, 80 or 112.
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 4; j++) {
                    // The selected cell is layered as frame 15, the item icon, then frame 1 on
                    // top, and it always shows its icon.
                    if (4*i+j == menuSelection) {
                        if (i == 0) {
                            portraitSprite.drawFrame(graphics, 15, 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 48 - getSpriteHeight(portraitSprite, 5) - 6, 0);
                            portraitSprite.drawFrame(graphics, 5 + (4*i+j), 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 48 - getSpriteHeight(portraitSprite, 5) - 6, 0);
                            portraitSprite.drawFrame(graphics, 1, 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 48 - getSpriteHeight(portraitSprite, 5) - 6, 0);
                        } else {
                            portraitSprite.drawFrame(graphics, 15, 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 54, 0);
                            portraitSprite.drawFrame(graphics, 5 + (4*i+j), 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 54, 0);
                            portraitSprite.drawFrame(graphics, 1, 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 54, 0);
                        }
                    } else {
                        if (i == 0) {
                            // In the top row blockedItems[0] is compared with the column j,
                            // which equals the item index because i is 0.
                            if (blockedItems[0] == j) {
                                if (!achieved[7]) {
                                    // A locked special cell draws frame 16 (17 in the bottom row)
                                    // plus overlay frame 0 instead of its icon.
                                    portraitSprite.drawFrame(graphics, 16, 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 48 - getSpriteHeight(portraitSprite, 5) - 6, 0);
                                    cursorSprite.drawFrame(graphics, 0, 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 48 - getSpriteHeight(portraitSprite, 5) - 6, 0);
                                } else {
                                    portraitSprite.drawFrame(graphics, 5 + (4*i+j), 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 48 - getSpriteHeight(portraitSprite, 5) - 6, 0);
                                }
                                // Every unselected cell gets frame 0 drawn over it.
                                portraitSprite.drawFrame(graphics, 0, 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 48 - getSpriteHeight(portraitSprite, 5) - 6, 0);
                            } else {
                                portraitSprite.drawFrame(graphics, 5 + (4*i+j), 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 48 - getSpriteHeight(portraitSprite, 5) - 6, 0);
                                portraitSprite.drawFrame(graphics, 0, 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 48 - getSpriteHeight(portraitSprite, 5) - 6, 0);
                            }
                        } else {
                            if (blockedItems[1] == 4*i+j) {
                                if (!achieved[8]) {
                                    portraitSprite.drawFrame(graphics, 17, 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 54, 0);
                                    cursorSprite.drawFrame(graphics, 0, 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 54, 0);
                                } else {
                                    portraitSprite.drawFrame(graphics, 5 + (4*i+j), 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 54, 0);
                                }
                                portraitSprite.drawFrame(graphics, 0, 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 54, 0);
                            } else {
                                portraitSprite.drawFrame(graphics, 5 + (4*i+j), 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 54, 0);
                                portraitSprite.drawFrame(graphics, 0, 16 - (getSpriteWidth(portraitSprite, 5) >> 1) + j * 32, 54, 0);
                            }
                        }
                    }
                }
            }
            // When the selected item is a locked special cell, the lower-left strip is cleared and
            // soft-key pair 225/221 is drawn; otherwise 226/221 is drawn. The same test repeats in
            // every phase.
            if ((!achieved[7] && menuSelection==blockedItems[0]) ||(!achieved[8] && menuSelection==blockedItems[1])) {
                graphics.setClip(0, 160 - menuFont.getHeight() - 3, 64, menuFont.getHeight() + 2);
                drawBackground();
                graphics.setClip(0, 0, 128, 160);
                drawSoftKeyLabels(225, 221);
            } else {
                drawSoftKeyLabels(226, 221);
            }
            counters[0] = 0;
            counters[1]++;
            break;
        }
        case 1: {
            if (counters[0] < 6) {
                counters[0]++;
                // The clip widens by 21 pixels per call, 21 up to 126, uncovering the bottom panel
                // from left to right over six calls.
                graphics.setClip(0, 0, counters[0] * 21, 160);
                drawSeparatorLines();
                graphics.setClip(0, 0, 128, 160);
                if ((!achieved[7] && menuSelection==blockedItems[0]) ||(!achieved[8] && menuSelection==blockedItems[1])) {
                    graphics.setClip(0, 160 - menuFont.getHeight() - 3, 64, menuFont.getHeight() + 2);
                    drawBackground();
                    graphics.setClip(0, 0, 128, 160);
                    drawSoftKeyLabels(225, 221);
                } else {
                    drawSoftKeyLabels(226, 221);
                }
            } else {
                if ((!achieved[7] && menuSelection==blockedItems[0]) ||(!achieved[8] && menuSelection==blockedItems[1])) {
                    // Label colour 2 marks a locked selection and colour 1 a normal one.
                    smallFont.setPalette(2);
                } else {
                    smallFont.setPalette(1);
                }
                // The wrap width is 105 - half the width of frame 3 of the item sprite + 20; for a
                // width of 30 that is 110 pixels.
                wrapLayout = smallFont.wrapText(messages[descriptionIds[menuSelection]].toUpperCase(), 105 - (getSpriteWidth(sprites[menuSelection], 3) >> 1) - 5 + 25, getSpriteHeight(cursorSprite, 3) - 2);
                smallFont.drawWrapped(graphics, messages[descriptionIds[menuSelection]].toUpperCase().getBytes(), wrapLayout, 5, 144 - getSpriteHeight(cursorSprite, 3) / 2 + 2, 0, -1, 6);
                counters[0] = 0;
                counters[1]++;
                // The selected item's timer restarts so phase 2 plays its animation from the
                // start.
                menuIconSprite.resetTimer(menuSelection);
            }
            break;
        }
        case 2: {
            // Only the right half of the bottom panel is repainted each call, where the item
            // animation sits at (105, 144).
            graphics.setClip(64, 147 - getSpriteHeight(cursorSprite, 3), 64, getSpriteHeight(cursorSprite, 3) + 2);
            drawBackground();
            drawSeparatorLines();
            if ((!achieved[7] && menuSelection==blockedItems[0]) ||(!achieved[8] && menuSelection==blockedItems[1])) {
                smallFont.setPalette(2);
            } else {
                smallFont.setPalette(1);
            }
            // The layout from phase 1 is reused, so wrapLayout must not be overwritten between
            // phase 1 and this phase.
            smallFont.drawWrapped(graphics, messages[descriptionIds[menuSelection]].toUpperCase().getBytes(), wrapLayout, 5, 144 - getSpriteHeight(cursorSprite, 3) / 2 + 2, 0, -1, 6);
            if ((!achieved[7] && menuSelection==blockedItems[0]) ||(!achieved[8] && menuSelection==blockedItems[1])) {
                graphics.setClip(0, 160 - menuFont.getHeight() - 3, 64, menuFont.getHeight() + 2);
                drawBackground();
                graphics.setClip(0, 0, 128, 160);
                drawSoftKeyLabels(225, 221);
            } else {
                drawSoftKeyLabels(226, 221);
            }
            // The animation plays until its timer passes the limit; the phase then advances, and
            // frame 0 of the item sprite is still drawn over it on this call.
            if (menuIconSprite.getAnimFrame(menuSelection) < menuIconSprite.getAnimLength(menuSelection) + 1) {
                menuIconSprite.drawAnimation(menuSelection, graphics, 105, 144, false);
            } else {
                counters[0] = 0;
                counters[1]++;
            }
            sprites[menuSelection].drawFrame(graphics, 0, 105, 144, 0);
            graphics.setClip(0, 0, 128, 160);
            break;
        }
        case 3: {
            if ((!achieved[7] && menuSelection==blockedItems[0]) ||(!achieved[8] && menuSelection==blockedItems[1])) {
                graphics.setClip(0, 160 - menuFont.getHeight() - 3, 64, menuFont.getHeight() + 2);
                drawBackground();
                graphics.setClip(0, 0, 128, 160);
                smallFont.setPalette(2);
                drawSoftKeyLabels(225, 221);
            } else {
                drawSoftKeyLabels(226, 221);
                smallFont.setPalette(1);
            }
            // This final layout uses the width of frame 0 of the item sprite, unlike phase 1,
            // which used frame 3.
            wrapLayout = smallFont.wrapText(messages[descriptionIds[menuSelection]].toUpperCase(), 105 - (getSpriteWidth(sprites[menuSelection], 0) >> 1) - 5 + 25, getSpriteHeight(cursorSprite, 3) - 2);
            smallFont.drawWrapped(graphics, messages[descriptionIds[menuSelection]].toUpperCase().getBytes(), wrapLayout, 5, 144 - getSpriteHeight(cursorSprite, 3) / 2 + 2, 0, -1, 6);
            sprites[menuSelection].drawFrame(graphics, 0, 105, 144, 0);
            // The timer and both counters are reset so the next call of this routine starts again
            // at phase 0.
            menuIconSprite.resetTimer(menuSelection);
            counters[0] = 0;
            counters[1] = 0;
            return true;
        }
        }
        return false;
    }


    /**
     * Draws the bottom panel and a double horizontal line across the screen at
     * the top and at the bottom edge of the panel's frame bounds.
     */
    private static void drawSeparatorLines() {
        // The panel top is y = 147 - height of frame 3, keeping the panel's bottom at y 147.
        cursorSprite.drawFrame(graphics, 3, 64, 147 - getSpriteHeight(cursorSprite, 3), 0);
        cursorSprite.getFrameRect(cellBounds, 3, 0,0,0);
        graphics.setColor(0x651700);
        // Each edge is drawn as a two-pixel line: top offset and the row below it, bottom offset
        // and the row above it, all 128 pixels wide.
        graphics.drawLine(0, 147 - getSpriteHeight(cursorSprite, 3) + cellBounds[1], 128, 147 - getSpriteHeight(cursorSprite, 3) + cellBounds[1]);
        graphics.drawLine(0, 147 - getSpriteHeight(cursorSprite, 3) + cellBounds[1] + 1, 128, 147 - getSpriteHeight(cursorSprite, 3) + cellBounds[1] + 1);
        graphics.drawLine(0, 147 - getSpriteHeight(cursorSprite, 3) + cellBounds[3], 128, 147 - getSpriteHeight(cursorSprite, 3) + cellBounds[3]);
        graphics.drawLine(0, 147 - getSpriteHeight(cursorSprite, 3) + cellBounds[3] - 1, 128, 147 - getSpriteHeight(cursorSprite, 3) + cellBounds[3] - 1);
    }


    /**
     * Repaints the status layer behind the animated text by calling drawPresenter with the given
     * flag, 0 and true; the callers clip it first so only the changed strip is redrawn.
     */
    private void drawOverlay(boolean useAnimation) {
        drawPresenter(useAnimation, 0, true);
    }

    /*
     * Draws a two-player word and number game on a 128x160 canvas and keeps its state in static fields
     * shared by every method, with all drawing going into the static graphics context. Sprite helpers
     * paint panels, avatars, badges and sprite-based digits. setMessage fills placeholders in a prompt
     * and wraps it, and updateMessage then reveals that text two characters per frame across at most
     * three lines before starting a fresh page. resetGame and resetRound clear the per-game and
     * per-round tables, advanceStage walks levelData to choose the next mode, and buildTurnOrder
     * decides who plays next. Name entry adds a typed character to the committed text only after a
     * one-second pause, checked each frame by commitPendingChar.
     */


  /**
   * Paints the panel, then either animation animIndex (mirrored when flip is set) or still frame 7 in
   * the same place.
   */
  private static void drawPresenter(boolean animatePresenter, int animIndex, boolean flip)
  {
    panelSprite.drawFrame(graphics, 1, 64, 80, 0);
    if (animatePresenter)
    {
      presenterSprite.drawAnimation(animIndex, graphics, 64, 90, flip);
    }
    else
    {
      presenterSprite.drawFrame(graphics, 7, 64, 90, 0);
    }
  }


  /**
   * With full set, both choice animations are clipped to the band that ends at y=110; when firstAnimation
   * is 1 or secondAnimation is 7 only the upper half shows. For a 20-pixel sprite the clip runs from y=90
   * with height 10 instead of 20.
   */
  private void drawChoices(boolean full, int firstAnimation, int secondAnimation, boolean flipFirst, boolean flipSecond)
  {
    if (full)
    {
      int clipHeight = 0;
      if (firstAnimation != 1 && secondAnimation != 7)
      {
        clipHeight = getSpriteHeight(sprites[8], 0);
      }
      else
      {
        clipHeight = getSpriteHeight(sprites[8], 0) >> 1;
      }

      graphics.setClip(0, 110 - getSpriteHeight(sprites[8], 0), 128, clipHeight);
      panelSprite.drawFrame(graphics, 1, 64, 80, 0);
      sprites[8].drawAnimation(firstAnimation, graphics, 64, 110, flipFirst);
      sprites[8].drawAnimation(secondAnimation, graphics, 64, 110, flipSecond);
    }
    else
    {
      panelSprite.drawFrame(graphics, 1, 64, 80, 0);
      sprites[8].drawFrame(graphics, 0, 64, 110, 0);
      sprites[8].drawFrame(graphics, 1, 64, 110, 0);
    }

    drawFrame(64, 110);
    // Restores the full-screen clip so later drawing in the same frame is not cut to the choice
    // band.
    graphics.setClip(0, 0, 128, 160);
  }


  private static void drawFrame(int x, int y)
  {
    boxSprite.drawFrame(graphics, 3, x, y, 0);
  }


  private void drawMenu()
  {
    setMessage("", 24);

    panelSprite.drawFrame(graphics, 2, 64, 30, 0);

    sprites[8].drawFrame(graphics, 0, 64, 81, 0);
    sprites[8].drawFrame(graphics, 1, 64, 81, 0);
    drawFrame(64, 81);
    drawSymbol(false, 0, 64, 91, 0, 0, 0);
  }


  private void drawPanel(int panelType)
  {
    drawAvatar(panelType);
    drawSymbol(false, 0, 64, 91, 0, 0, 0);
  }


  /**
   * Type 0 paints still frame 0 and rewinds both animations so the next animated call starts from
   * the first frame. Types 1 and 2 play animation 0 or 1 clipped to the rows 30..90. Any other
   * type skips the panel but still draws the badge, name and score.
   */
  private void drawAvatar(int panelType)
  {
    if (panelType == 0)
    {
      panelSprite.drawFrame(graphics, 2, 64, 30, 0);
      sprites[opponentIndex].drawFrame(graphics, 0, 64, 83, 0);
      sprites[opponentIndex].resetTimer(0);
      sprites[opponentIndex].resetTimer(1);
    }
    else if (panelType == 1)
    {
      graphics.setClip(0, 30, 128, 61);
      panelSprite.drawFrame(graphics, 2, 64, 30, 0);
      sprites[opponentIndex].drawAnimation(0, graphics, 64, 83, false);
    }
    else if (panelType == 2)
    {
      graphics.setClip(0, 30, 128, 61);
      panelSprite.drawFrame(graphics, 2, 64, 30, 0);
      sprites[opponentIndex].drawAnimation(1, graphics, 64, 83, false);
    }

    drawBadge(64, 81);
    smallFont.setPalette(1);
    smallFont.drawString(playerNames[opponentIndex].toUpperCase(), 64, 73, 17);

    // The score shown here is always scores[1], whoever opponentIndex is.
    smallFont.drawString("" + scores[1], 64, 82, 17);

    graphics.setClip(0, 0, 128, 160);
  }


  private static void drawBadge(int x, int y)
  {
    boxSprite.drawFrame(graphics, 2, x, y, 0);
  }


  private static void drawRank(int rank)
  {
    // Ranks 0, 1 and 2 use badge frames 9, 8 and 7; any other rank draws only the name.
    switch (rank)
    {
    case 0:
      boxSprite.drawFrame(graphics, 9, 64, 81, 0);
      break;
    case 1:
      boxSprite.drawFrame(graphics, 8, 64, 81, 0);
      break;
    case 2:
      boxSprite.drawFrame(graphics, 7, 64, 81, 0);
      break;
    }

    smallFont.setPalette(1);
    smallFont.drawString(playerNames[opponentIndex].toUpperCase(), 64, 73, 17);
  }


  private static void drawSymbol(boolean small, int symbolType, int x, int y, int flags, int reserved, int reserved2)
  {
    if (small)
    {
      digitSprite.drawFrame(graphics, symbolType, x, y, flags);
    }
    else
    {
      boxSprite.drawFrame(graphics, symbolType, x, y, flags);
    }
  }


  /**
   * For 305 at x=64: digitX starts at 47, frame 6 goes at 41, then the 5 goes at 47, the 0 at 41
   * (over frame 6) and the 3 at 35. Frame 6 is the same frame the loop uses for digit 0, so zero
   * shows one zero and a single digit gets a zero frame on its left.
   */
  private static void drawNumber(int number, int x, int y, boolean withBackground)
  {
    if (withBackground)
    {
      digitSprite.drawFrame(graphics, 5, x, y, 0);
    }

    int value = number;
    int digitX = x - 13 - 4;
    digitSprite.drawFrame(graphics, 6, digitX - 6, y + 6, 0);

    // Digits are drawn right to left, least significant first.
    for (; value > 0; value /= 10)
    {
      digitSprite.drawFrame(graphics, 6 + value % 10, digitX, y + 6, 0);
      digitX -= 6;
    }
  }


  private static void drawRuledBox(int x, int y, int width, int height)
  {
    graphics.setColor(16777215);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(24575);
    graphics.drawRect(x, y, width, height);
    graphics.setColor(15975095);
    graphics.drawLine(x + 10, y + 1, x + 10, y + height - 2);
    graphics.setColor(11730942);
    // Ten ruled lines eight pixels apart, from y+10 down to y+82, between the margin line and the
    // right edge.
    for (int line = 0; line < 10; line++)
    {
      graphics.drawLine(x + 3, y + 10 + line * 8, x + width - 6, y + 10 + line * 8);
    }
  }


  private static void resetGame()
  {
    counters[0] = 0;
    counters[1] = 0;
    roundPoints[0] = 0;
    roundPoints[1] = 0;

    // When equationLog is missing the first pass creates it, and the later passes fill entries
    // with empty strings.
    for (int i = 0; i < 5; i++)
    {
      if (equationLog != null)
      {
        equationLog[i] = "";
      }
      else
      {
        equationLog = new String[5];
      }
    }

    equationCount = 0;

    // Slots 0..5 start free with value 0; slots 6..10 start taken and hold -1.
    for (int i = 0; i < 11; i++)
    {
      slotValues[i] = i < 6 ? 0 : -1;
      slotFree[i] = i < 6;
    }

    slotValues[11] = 0;

    chosenValue[0] = 0;
    chosenValue[1] = 0;
    targetValue = 0;
    opponentValue = 0;

    bottomAvailable[0] = false;
    bottomAvailable[1] = false;
    bottomAvailable[2] = false;

    // -1 in every equationChoices entry stands for no choice made yet.
    equationChoices[0] = -1;
    equationChoices[1] = -1;
    equationChoices[2] = -1;

    activeRow = 0;

    for (int i = 0; i < 4; i++)
    {
      for (int j = 0; j < 2; j++)
      {
        savedOperands[i][j] = 0;
      }
    }

    clearBanner = false;
    animFrame2 = 0;

    // resetGame may run before sprites load, hence the null check; resetRound has no such check
    // and needs tileSprite already loaded.
    if (tileSprite != null)
    {
      tileSprite.resetTimer(1);
      tileSprite.resetTimer(0);
    }

    keyState = 0;

  }


  private static void resetRound()
  {
    counters[0] = 0;
    counters[1] = 0;
    roundPoints[0] = 0;
    roundPoints[1] = 0;
    animFrame2 = 0;

    answer1 = "";
    answer2 = "";

    for (int i = 0; i < 9; i++)
    {
      boardCells[i] = 0;
      slotFree[i] = true;
    }

    answer1Correct = false;
    answer2Correct = false;

    tileSprite.resetTimer(2);
  }


  /**
   * Placeholders are filled in a fixed order. Names are upper-cased, so their letters cannot match
   * the lowercase placeholders handled after them. The wrap width is 128 - xOffset + 25, which is
   * 129 for xOffset 24.
   */
  private void setMessage(String text, int xOffset)
  {
    messageText = text;
    messageText = replacePlaceholder(messageText, 'p', playerName.toUpperCase());

    if (opponentIndex > -1 && opponentIndex < 8)
    {
      messageText = replacePlaceholder(messageText, 'c', playerNames[opponentIndex].toUpperCase());
    }

    messageText = replacePlaceholder(messageText, 'l', Integer.toString(answer1.length()));
    messageText = replacePlaceholder(messageText, 'n', Integer.toString(answer2.length()));
    messageText = replacePlaceholder(messageText, 't', Integer.toString(scores[0]));
    messageText = replacePlaceholder(messageText, 'u', Integer.toString(scores[1]));
    messageText = replacePlaceholder(messageText, 'r', Integer.toString(roundPoints[0]));
    messageText = replacePlaceholder(messageText, 'w', answer1);
    messageText = replacePlaceholder(messageText, 'v', answer2);
    messageText = messageText.replace('|', ' ');
    smallFont.spacing = lineGap;
    wrapLayout = smallFont.wrapText(messageText, 128 - xOffset + 25, 30);
    lineIndex = 0;
    // messageX keeps the left margin that updateMessage uses to draw and rewrap this text.
    messageX = xOffset;

    // When needsRedraw is set, the revealed count carries over instead of restarting the reveal
    // from zero.
    if (!needsRedraw)
    {
      revealedLength = 0;
    }

    messageLineStart = 0;
  }


  // Puts value at the first placeholder; every other occurrence of the placeholder becomes a space.
  private static String replacePlaceholder(String text, char placeholder, String value)
  {
    // Tracing "c vs c" with value "ANA": index is 0, spacing gives "  vs  ", and the result is
    // "ANA vs  ". When the placeholder is absent the text comes back unchanged.
    int index = text.indexOf(placeholder);
    if (index > 0)
    {
      String spaced = text.replace(placeholder, ' ');
      text = spaced.substring(0, index) + value + spaced.substring(index + 1, spaced.length());
    }
    else if (index == 0)
    {
      String spaced = text.replace(placeholder, ' ');
      text = value + spaced.substring(index + 1, spaced.length());
    }

    return text;
  }


  private void updateMessage()
  {
    // Each flag is cleared only once its sound has started, so a queued sound waits across frames
    // until the previous one ends.
    if (answersDone)
    {
      if (bonusReady)
      {
        if (!isSoundPlaying())
        {
          if (gameMode == 3 || gameMode == 5 || gameMode == 2)
          {
            playSound(29);
          }
          else
          {
            playSound(25);
          }

          answersDone = false;
        }
      }
      else if (!isSoundPlaying())
      {
        playSound(30);
        answersDone = false;
      }

    }

    if (doubleFlag)
    {
      if (!isSoundPlaying())
      {
        playSound(35);
        doubleFlag = false;
      }

    }

    // needsRedraw2 shows the whole message at once instead of revealing it gradually.
    if (needsRedraw2)
    {
      revealedLength = messageText.length();
    }

    if (messageText.trim().length() > 0)
    {
      if (displayMode >= 0)
      {
        portraitSprite.drawFrame(graphics, 18, 2, 4, 0);
        portraitSprite.drawFrame(graphics, displayMode, 2, 4, 0);
      }

      // Reveals the text two characters per frame.
      if (revealedLength < messageText.length())
      {
        revealedLength += 2;
      }

      // Stepping by two can overshoot an odd length, so the count is clamped back to the text
      // length.
      if (revealedLength > messageText.length())
      {
        revealedLength = messageText.length();
      }

      smallFont.setPalette(1);

      if (painted)
      {
        wrapLayout = smallFont.wrapText(messageText, 128 - messageX + 25, 30);
        painted = false;
      }

      if (revealedLength == messageText.length())
      {
        smallFont.drawWrapped(graphics, messageText.substring(0, revealedLength).getBytes(), wrapLayout, messageX, 3, 0, 3, 20);
      }
      else if (wrapLayout[lineIndex * 2 + 1] >= revealedLength)
      {
        // fontLoaded forces a repaint of the top 28-pixel dialog and every finished line, then
        // resets messageLineStart to the start of the current line.
        if (fontLoaded)
        {
          graphics.setClip(0, 0, 128, 28);
          drawDialog(3);
          graphics.setClip(0, 0, 128, 160);

          for (int line = 0; line < lineIndex; line++)
          {
            int lineStart = line > 0 ? wrapLayout[(line - 1) * 2 + 1] : 0;
            int lineEnd = wrapLayout[line * 2 + 1];
            smallFont.drawString(messageText.substring(lineStart, lineEnd), messageX, line * (smallFont.getLineHeight(0) + lineGap) + 3, 20);
          }

          messageLineStart = lineIndex > 0 ? wrapLayout[(lineIndex - 1) * 2 + 1] : 0;

          fontLoaded = false;
        }

        smallFont.drawString(messageText.substring(messageLineStart, revealedLength).trim(), messageX, lineIndex * (smallFont.getLineHeight(0) + lineGap) + 3, 20);
      }
      else if (lineIndex < wrapLayout[0])
      {
        // The count has already passed the line end by at most two, so messageLineStart is stepped back by
        // two to begin the next line. Nothing is drawn on this frame.
        messageLineStart = revealedLength - 2;
        lineIndex++;

        // After three lines the remaining text restarts at the top.
        if (lineIndex >= 3)
        {
          messageText = messageText.substring(messageLineStart).trim();
          setMessage(messageText, messageX);

          graphics.setClip(0, 0, 128, 28);
          drawDialog(3);
          graphics.setClip(0, 0, 128, 160);
        }
      }
    }
  }


  /**
   * Returns a value from min up to max - 1, or min itself when max is not greater than min.
   */
  private static int randomRange(int min, int max)
  {
    int range = max - min;
    if (range <= 0)
    {
      return min;
    }

    return min + Math.abs(random2.nextInt()) % range;
  }


  private static void drawRowGradient(int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue)
  {
    // Rows 0 through 160 inclusive are blended linearly with integer division. For reds going from
    // 0 to 160, row 80 gets red 80.
    for (int row = 0; row <= 160; row++)
    {
      int red = startRed + row * (endRed - startRed) / 160;
      int green = startGreen + row * (endGreen - startGreen) / 160;
      int blue = startBlue + row * (endBlue - startBlue) / 160;
      graphics.setColor(red, green, blue);
      graphics.drawLine(0, row, 128, row);
    }

  }


  private static void drawBackground()
  {
    menuSprite.drawFrame(graphics, 0, 64, 80, 0);
  }


  private static void scorePoints(boolean allCorrect)
  {
    // An all-correct round counts only when roundPoints[0] is positive. It marks the mode's flag
    // and scores 1 in modes 1 and 2, or 2 otherwise.
    if (allCorrect)
    {
      if (roundPoints[0] > 0)
      {
        achieved[gameMode - 1] = true;

        if (gameMode == 1 || gameMode == 2)
        {
          careerPoints += 1;
        }
        else
        {
          careerPoints += 2;
        }
      }
    }
    else if (!matchLost && (!achieved[5] || !achieved[6]))
    {
      if (characterGroups[playerCharacter] == 1)
      {
        if (characterGroups[turnOrder[roundIndex + 1]] == 0 && !achieved[5])
        {
          achieved[5] = true;
          achieved[7] = true;
          careerPoints += 35;
        }
      }
      else if (characterGroups[turnOrder[roundIndex + 1]] == 1 && !achieved[5])
      {
        achieved[5] = true;
        achieved[7] = true;
        careerPoints += 35;
      }

      if (characterGroups[turnOrder[roundIndex + 1]] == 2)
      {
        achieved[6] = true;
        achieved[8] = true;
        careerPoints += 45;
      }
    }
  }


  private static void advanceStage()
  {
    // stageNumber is a 1-based position in the current levelData row. With a row of length 3,
    // moving from 3 to 4 steps to the next difficulty row at position 1 and takes that row's first
    // mode.
    if (!quickPlay)
    {
      stageNumber += 1;

      if (stageNumber > levelData[difficulty2 - 1].length)
      {
        difficulty2 += 1;
        stageNumber = 1;
      }

      gameMode = levelData[difficulty2 - 1][stageNumber - 1];
    }
    else
    {
      difficulty2 += 1;
    }

    switch (gameMode)
    {
    case 1:
      setState(53);
      break;
    case 2:
      setState(60);
      break;
    // Modes 3, 4 and 5 share state 68; mode 5 also picks a new themeNumber.
    case 3:
      setState(68);
      break;
    case 4:
      setState(68);
      break;
    case 5:
      setState(68);
      themeNumber = randomInt(5) + 2;
      break;
    case 6:
      setState(38);
      break;
    case 7:
      setState(76);
    }
  }


  private static boolean isFinalLevel()
  {
    if (roundIndex == 6 && !matchLost)
    {
      return true;
    }

    return false;
  }


  /**
   * The active slot is always left out. With a count of 0 the order is the other starts, all ends,
   * then both blocked items. With 1 it is the other ends, all starts, then both blocked. With 2 it
   * is starts, ends, then the blocked item that is not active.
   */
  private static void buildTurnOrder()
  {
    int next = 0;

    if (characterGroups[playerCharacter] == 0)
    {
      for (int i = 0; i < branchStarts.length; i++)
      {
        if (branchStarts[i] != playerCharacter)
        {
          turnOrder[next++] = branchStarts[i];
        }
      }

      for (int i = 0; i < branchEnds.length; i++)
      {
        turnOrder[next++] = branchEnds[i];
      }

      turnOrder[next++] = blockedItems[0];
      turnOrder[next] = blockedItems[1];

      roundIndex = 0;
    }

    if (characterGroups[playerCharacter] == 1)
    {
      for (int i = 0; i < branchEnds.length; i++)
      {
        if (branchEnds[i] != playerCharacter)
        {
          turnOrder[next++] = branchEnds[i];
        }
      }

      for (int i = 0; i < branchStarts.length; i++)
      {
        turnOrder[next++] = branchStarts[i];
      }

      turnOrder[next++] = blockedItems[0];
      turnOrder[next] = blockedItems[1];

      roundIndex = 0;
    }

    if (characterGroups[playerCharacter] == 2)
    {
      for (int i = 0; i < branchStarts.length; i++)
      {
        turnOrder[next++] = branchStarts[i];
      }

      for (int i = 0; i < branchEnds.length; i++)
      {
        turnOrder[next++] = branchEnds[i];
      }

      if (playerCharacter == blockedItems[0])
      {
        turnOrder[next] = blockedItems[1];
      }
      else
      {
        turnOrder[next] = blockedItems[0];
      }

      roundIndex = 0;
    }

    // For counts other than 0..2 the order and roundIndex are left as they were, and the first
    // entry still becomes the current player.
    opponentIndex = turnOrder[0];
  }


  private static void pickNewOpponent()
  {
    do
    {
      // Draws players 0..7 until one differs from playerCharacter, so it needs at least one other index
      // in that range.
      opponentIndex = Math.abs(random.nextInt()) % 8;
    }
    while (opponentIndex == playerCharacter);
  }


  private static void resetInput()
  {
    pendingChar = ' ';
    committedText = "";
    cursorText = " ";
    cycleLength = 0;
    cycleIndex = 0;
    charCount = 0;
    // -1 in both lastKey and lastPressTime means no character is pending.
    lastKey = -1;
    lastPressTime = -1L;
    nameFull = false;
  }


  private static void drawNameInput()
  {
    // The full-screen setup runs on the first frame, and again on any frame after the else branch
    // below sets needsRedraw2.
    if (needsRedraw2)
    {
      clearScreen();

      if (!quickPlay)
      {
        resetSaveData(false);

        insertSlot = -1;

        persistRecordStore(true);
      }

      menuFont.setPalette(0);

      menuFont.spacing = lineGap;

      wrapLayout = menuFont.wrapText(messages[230], 128, 160);

      menuFont.setPalette(3);

      drawBackground();

      menuFont.drawString(messages[48], 64, 20, 3);

      needsRedraw2 = false;
    }

    // Each frame repaints only the band behind the name field before drawing the current text over
    // it.
    graphics.setClip(0, 110, 128, 20);
    drawBackground();

    graphics.setClip(0, 0, 128, 160);

    graphics.setColor(6625024);
    graphics.fillRect(32, 120 - Sprite.textHeight, 64, 2 * Sprite.textHeight);

    menuFont.drawString(cursorText, 64, 120, 3);

    commitPendingChar();

    if (committedText.length() < 6)
    {
      menuFont.prepareText(committedText.getBytes());
      graphics.setColor(16776960);

      // Blinking underline below the character being entered.
      if (frameCounter % 4 > 1)
      {
        // When no character is pending, the underline sits after the committed text. Otherwise it
        // sits under the last character, centred on it.
        if (committedText.equals(cursorText))
        {
          graphics.drawLine(64 + Sprite.textWidth / 2, 120 + Sprite.textHeight / 2 + 2 - 1, 64 + Sprite.textWidth / 2 + menuFont.getCharWidth(2), 120 + Sprite.textHeight / 2 + 2 - 1);
          graphics.drawLine(64 + Sprite.textWidth / 2, 120 + Sprite.textHeight / 2 + 3 - 1, 64 + Sprite.textWidth / 2 + menuFont.getCharWidth(2), 120 + Sprite.textHeight / 2 + 3 - 1);
        }
        else
        {
          graphics.drawLine(64 + Sprite.textWidth / 2 - menuFont.getCharWidth(2) / 2, 120 + Sprite.textHeight / 2 + 2 - 1, 64 + Sprite.textWidth / 2 - menuFont.getCharWidth(2) / 2 + menuFont.getCharWidth(2), 120 + Sprite.textHeight / 2 + 2 - 1);

          graphics.drawLine(64 + Sprite.textWidth / 2 - menuFont.getCharWidth(2) / 2, 120 + Sprite.textHeight / 2 + 3 - 1, 64 + Sprite.textWidth / 2 - menuFont.getCharWidth(2) / 2 + menuFont.getCharWidth(2), 120 + Sprite.textHeight / 2 + 3 - 1);
        }

      }

    }

    // Once at least three characters are committed, the 219 prompt replaces 225.
    if (committedText.length() >= 3)
    {
      drawSoftKeyLabels(219, 221);
    }
    else
    {
      graphics.setClip(0, 160 - menuFont.getHeight() - 3, 64, menuFont.getHeight() + 3);

      drawBackground();

      graphics.setClip(0, 0, 128, 160);

      needsRedraw2 = true;

      drawSoftKeyLabels(225, 221);
    }

    menuFont.setPalette(3);
  }


  // Commits the pending character once its key has not been pressed again for a second.
  private static void commitPendingChar()
  {
    // The length check keeps commits from going past six characters.
    if (lastKey > -1 && System.currentTimeMillis() - lastPressTime > 1000L && committedText.length() != 6)
    {
      cycleIndex = 0;
      cycleLength = 0;

      committedText = committedText + pendingChar;

      pendingChar = ' ';

      charCount++;
      lastKey = -1;

      // charCount reaches 6 on the sixth commit, and nameFull is set at that point.
      if (charCount > 5)
      {
        nameFull = true;
      }

      lastPressTime = -1L;
    }
  }

    /*
     * Runs a chain of timed screens on a 128x160 canvas and handles multi-tap name entry, all through
     * static fields that the update methods share. Each update method is a small phase machine:
     * needsRedraw2 asks for the next phase, the switch draws that phase and sets phaseDuration, and
     * the phase ends once the time since startTime passes phaseDuration. needsRedraw asks for a full
     * repaint: phase is stepped back one so the current case draws again, and startTime is rebuilt
     * from elapsedTime so the timer resumes instead of restarting. A default case hands off through
     * setState and sets phase to -1, which the increment after the switch turns into 0.
     */


    private void updateIntro() {
        // A repaint steps back one phase so the case that was showing runs again; the case skips
        // its startTime reset because needsRedraw is still set.
        if (needsRedraw) {
            phase--;
            startTime = System.currentTimeMillis() - elapsedTime;
            needsRedraw2 = true;
        }

        if (needsRedraw2) {
            displayMode = -1;
            switch (phase) {
                case 0:
                    // Case 0 sets a five-second phase; the next advance reaches default and moves
                    // to the state after currentState.
                    graphics.setClip(0, 0, 128, 160);
                    drawOverlay(false);
                    drawBox(3, true);
                    setMessage(messages[66], 6);
                    // revealedLength is captured only once, on the first repaint that finds it still
                    // 0.
                    if (needsRedraw && revealedLength == 0) {
                        revealedLength = messageText.length();
                    }
                    if (quickPlay) {
                        scores[0] = 0;
                        scores[1] = 0;
                        roundPoints[0] = 0;
                        roundPoints[1] = 0;
                    }

                    // Indexing levelData[difficulty2 - 1] needs difficulty2 to be at least 1 here;
                    // when quickPlay is set or stageNumber has passed that row's
                    // length, both are reset to 0.
                    if (quickPlay || stageNumber > levelData[difficulty2 - 1].length) {
                        stageNumber = 0;
                        difficulty2 = 0;
                    }

                    if (!needsRedraw) {
                        startTime = System.currentTimeMillis();
                        playSound(21);
                    }
                    phaseDuration = 5000L;
                    break;
                default:
                    setState(currentState + 1);
                    phase = -1;
                    needsRedraw2 = true;
                    counters[2] = 0;
            }
            phase++;
            needsRedraw2 = false;
        } else {
            if (messageText.trim().length() > 0) {
                // Between phases only the strip under the centred title sprite is redrawn: x = 64
                // minus half the sprite width, from 5 pixels above the sprite's offset at y 90
                // down to the bottom edge at 160.
                graphics.setClip(64 - getSpriteWidth(presenterSprite, 0) / 2, 90 + presenterSprite.getPartY(0, 0) - 5, getSpriteWidth(presenterSprite, 0), 160 - (90 + presenterSprite.getPartY(0, 0) - 5));
                drawPresenter(true, 0, true);
                panelSprite.drawFrame(graphics, 21, 64, 30, 0);
                graphics.setClip(0, 0, 128, 160);
            } else {
                graphics.setClip(64 - getSpriteWidth(presenterSprite, 0) / 2, 90 + presenterSprite.getPartY(0, 0) - 5, getSpriteWidth(presenterSprite, 0), 160 - (90 + presenterSprite.getPartY(0, 0) - 5));
                drawOverlay(false);
                panelSprite.drawFrame(graphics, 21, 64, 30, 0);
                graphics.setClip(0, 0, 128, 160);
            }
        }
        // elapsedTime is stored each frame so that a later repaint can restore startTime from it.
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            needsRedraw2 = true;
        }

        updateMessage();

        needsRedraw = false;
        drawSoftKeyLabels(225, 223);

    }


    private void updateStart() {
        // Repaint: the dialog is redrawn first, then the phase rewind lets the current case
        // repaint its message.
        if (needsRedraw) {
            drawChoices(false, 0, 0, false, false);
            drawDialog(3);
            phase--;
            needsRedraw2 = true;
            startTime = System.currentTimeMillis() - elapsedTime;
        }

        if (needsRedraw2) {
            switch (phase) {
                // Case 0 falls through into case 1 without a break, and the shared increment then
                // adds one more, so phase goes 0 to 2 in one frame. Case 1 runs on its own only
                // when a repaint rewinds phase from 2.
                case 0:
                    drawChoices(false, 0, 0, false, false);
                    drawDialog(3);
                    // choice selects both displayMode, 3 or 4, and which of the two messages case
                    // 2 shows.
                    choice = randomInt(2);
                    phase++;
                case 1:
                    if (!needsRedraw) {
                        startTime = System.currentTimeMillis();
                    }
                    displayMode = 2;
                    setMessage(messages[118], 24);
                    phaseDuration = 4000L;
                    break;
                case 2:
                    drawDialog(3);
                    displayMode = choice == 0 ? 3 : 4;
                    drawChoices(true, 0, 6, false, false);
                    if (!needsRedraw) {
                        playSound(20);
                    }
                    setMessage(choice == 0 ? messages[119] : messages[120], 24);
                    phaseDuration = 7000L;
                    break;
                // Reached at phase 3, after case 2's seven seconds.
                default:
                    setState(currentState + 1);
                    phase = -1;
                    needsRedraw2 = true;
                    counters[2] = 0;
            }
            phase++;
            needsRedraw2 = false;

        }
        if (needsRedraw && revealedLength == 0) {
            revealedLength = messageText.length();
        }

        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            needsRedraw2 = true;
        }

        updateMessage();

        // Phase 3 covers the time that case 2's message is on screen; once sprite 8 stops
        // animating, the choices are drawn in their final form each frame.
        if (phase > 2 && !sprites[8].isAnimDone(0)) {
            drawChoices(true, 3, 6, false, false);
        }

        drawSoftKeyLabels(225, 223);

        needsRedraw = false;
    }


    private void updateOpponentIntro() {

        if (needsRedraw2) {
            // Here a repaint is handled only while an advance is pending.
            if (needsRedraw) {
                drawPanel(0);
                drawDialog(3);
                phase--;
                startTime = System.currentTimeMillis() - elapsedTime;
            }

            switch (phase) {
                // Slides the panel over seven frames. startTime is not reset, so the expired timer
                // sets needsRedraw2 again every frame and phase keeps landing in default until
                // counters[2] passes 6; then advanceStage runs and phase returns to 0.
                default:
                    graphics.setClip(0, 0, 128, 160);
                    if (counters[2] <= 6) {
                        setMessage("", 24);
                        counters[2]++;
                        slidePanel(0, 0, 128, 160, counters[2], true);
                    } else {

                        advanceStage();
                        phase = -1;
                        needsRedraw2 = true;
                        counters[2] = 0;
                        currentKey = -1;
                    }
                    break;
                case 0:
                    // As in the start screen, case 0 falls through to case 1 and phase goes from 0
                    // to 2 in one frame.
                    drawPanel(0);
                    drawDialog(3);
                    phase++;
                case 1:
                    displayMode = 2;
                    setMessage(messages[50], 24);
                    if (!needsRedraw) {
                        startTime = System.currentTimeMillis();
                    }

                    phaseDuration = 3500L;
                    break;
                case 2:
                    drawDialog(3);
                    // displayMode 5 or 6 follows opponentIndex, and the closing message is picked
                    // at random from two.
                    displayMode = 5 + opponentIndex;
                    setMessage(randomInt(2) == 0 ? messages[51] : messages[52], 24);
                    phaseDuration = 8000L;
            }

            phase++;
            needsRedraw2 = false;

        }

        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime >= phaseDuration) {
            needsRedraw2 = true;
        }

        // During case 2's eight seconds (phase 3), panel 1 is drawn while the current player's
        // sprite is still below its last frame plus one.
        if (phase == 3 && sprites[opponentIndex].getAnimFrame(0) < sprites[opponentIndex].getAnimLength(0) + 1) {
            drawPanel(1);
        }

        if (needsRedraw && revealedLength == 0) {
            revealedLength = messageText.length();
        }

        updateMessage();
        drawSoftKeyLabels(225, 223);
        needsRedraw = false;

    }


    private void updateNumbersIntro() {
        if (needsRedraw2) {
            displayMode = -1;

            if (needsRedraw) {
                drawOverlay(false);
                if (phase < 2) {
                    drawBox(3, true);
                }

                phaseDuration = 0L;
                startTime = System.currentTimeMillis() - elapsedTime;
                if (phase > 3) {
                    bannerFont.drawString(messages[27], 64, 78 + bannerFont.getHeight(), 33);
                    bannerFont.drawString(messages[28], 64, 82 + bannerFont.getHeight(), 17);
                }
            }

            switch (phase) {
                // Resets the game and generates numbers, then picks the next state: 78 on the
                // first run of quick play or at difficulty 1 in a career, otherwise 54.
                // needsRedraw2 is set false here and flipped to true below, so the next state
                // starts with an advance pending.
                default:
                    resetGame();
                    generateNumbers();
                    if (quickPlay && firstRun) {
                        setState(78);
                        firstRun = false;
                    } else if (!quickPlay && difficulty2 == 1) {
                        setState(78);
                    } else {
                        setState(54);
                    }
                    phase = -1;
                    needsRedraw2 = false;
                    counters[2] = 0;
                    break;
                case 0:
                    // Slide-in: phase-- cancels the increment below, so case 0 repeats until
                    // counters[2] passes 6. phaseDuration 0 makes the timer expire after one
                    // millisecond, so each frame advances one step.
                    graphics.setClip(0, 0, 128, 160);
                    startTime = System.currentTimeMillis();
                    drawBox(3, true);
                    phaseDuration = 0L;
                    counters[0] = 0;
                    counters[1] = 0;
                    animFrame2 = 0;
                    if (counters[2] <= 6) {
                        drawOverlay(false);
                        setMessage("", 24);
                        counters[2]++;
                        slidePanel(0, 0, 128, 160, counters[2], false);
                        phase--;
                    }
                    break;
                case 1:
                    // The prompt is messages[75] plus a difficulty word for levels 1-5. Other
                    // levels and later quick-play runs use messages[83] then messages[81] instead.
                    // Careers end with messages[82], quick play with messages[39].
                    counters[2] = 1;
                    String baseStr = messages[75];
                    String promptText;
                    if (!quickPlay) {
                        // Difficulty-specific message variants
                        String diffStr;
                        switch (difficulty2) {
                            case 1:
                                diffStr = baseStr + messages[76] + " " + messages[83];
                                break;
                            case 2:
                                diffStr = baseStr + messages[77] + " " + messages[83];
                                break;
                            case 3:
                                diffStr = baseStr + messages[78] + " " + messages[83];
                                break;
                            case 4:
                                diffStr = baseStr + messages[79] + " " + messages[83];
                                break;
                            case 5:
                                diffStr = baseStr + messages[80] + " " + messages[83];
                                break;
                            default:
                                diffStr = baseStr + messages[83] + " " + messages[81];
                                break;
                        }
                        promptText = diffStr + messages[82];
                    } else if (firstRun) {
                        promptText = baseStr + messages[76] + " " + messages[83] + messages[39];
                    } else {
                        promptText = messages[74] + messages[83] + " " + messages[81] + messages[39];
                    }
                    setMessage(promptText, 6);
                    startTime = System.currentTimeMillis();
                    phaseDuration = 7000L;
                    break;
                // startTime is not reset here, so case 1's elapsed seven seconds move the machine
                // on to case 3 on the next frame.
                case 2:
                    setMessage("", 24);
                    drawOverlay(false);
                    break;
                case 3:
                    // While animateRoundTitle returns true, phase-- cancels the increment and case
                    // 3 runs again; a false result moves on to case 4.
                    if (animateRoundTitle()) {
                        setMessage("", 24);
                        phase--;
                    }
                    break;
                case 4:
                    drawOverlay(false);
                    setMessage("", 6);
                    bannerFont.drawString(messages[27], 64, 78 + bannerFont.getHeight(), 33);
                    bannerFont.drawString(messages[28], 64, 82 + bannerFont.getHeight(), 17);
                    break;
                case 5:
                    // Blinks messages[84]: hidden when frameCounter mod 9 is 0-3 and drawn for
                    // 4-8. phase-- cancels the increment, so case 5 repeats each frame.
                    if (frameCounter % 9 < 4) {
                        graphics.setClip(0, getSpriteHeight(panelSprite, 0), 128, menuFont.getLineHeight(1) + 4);
                        drawOverlay(false);
                        graphics.setClip(0, 0, 128, 160);
                    } else {
                        menuFont.setPalette(3);
                        menuFont.drawString(messages[84], 64, getSpriteHeight(panelSprite, 0) + 1, 17);
                    }

                    phase--;
            }

            phase++;
            // The branch is entered only with needsRedraw2 true, so this clears it, except after
            // default, which set it false and so now leaves it true.
            needsRedraw2 = !needsRedraw2;
        } else if (messageText.trim().length() > 0) {
            graphics.setClip(
                    64 - getSpriteWidth(presenterSprite, 0) / 2,
                    90 + presenterSprite.getPartY(0, 0) - 5,
                    getSpriteWidth(presenterSprite, 0),
                    160 - (90 + presenterSprite.getPartY(0, 0) - 5));
            drawPresenter(true, 1, true);
            panelSprite.drawFrame(graphics, 21, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        } else if (phase > 0) {
            graphics.setClip(
                    64 - getSpriteWidth(presenterSprite, 0) / 2,
                    90 + presenterSprite.getPartY(0, 0) - 5,
                    getSpriteWidth(presenterSprite, 0),
                    160 - (90 + presenterSprite.getPartY(0, 0) - 5));
            drawOverlay(false);
            panelSprite.drawFrame(graphics, 21, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            needsRedraw2 = true;
        }
        updateMessage();
        drawSoftKeyLabels(225, 223);
        needsRedraw = false;
    }


    private void updateNumberReveal() {
        if (needsRedraw2) {
            // Set-up runs once per entry. Counters 0 and 1 survive a repaint but are zeroed on a
            // fresh entry.
            counters[2] = 1;
            if (!needsRedraw) {
                counters[0] = 0;
                counters[1] = 0;
            }
            drawAvatar(0);
            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            roundPoints[0] = 0;
            roundPoints[1] = 0;
            menuFont.setPalette(0);
            needsRedraw2 = false;
        }

        // Leaves for state 55 once animateScoreTally returns true, or when phase is 1.
        if (animateScoreTally() || phase == 1) {
            setState(55);
            phase = 0;
            needsRedraw2 = true;
            counters[2] = 0;

        }

        drawSoftKeyLabels(225, 223);
        needsRedraw = false;
    }


    private static void pressKey(int keyCode) {
        // When currentKey is 15 or 20 and there is text, the pending character is dropped. If none
        // was pending, the last committed character is removed too, and nameFull is cleared so
        // input can go on.
        if ((currentKey == 15 || currentKey == 20) && committedText.length() > 0) {
            nameFull = false;
            if (lastKey == -1) {
                committedText = committedText.substring(0, committedText.length() - 1);
                charCount--;
            }

            lastKey = -1;
            pendingChar = ' ';
            cycleIndex = 0;
            cycleLength = 0;
        }

        if (nameFull) {
            return;
        }

        // A different key commits the pending character
        if (lastKey != keyCode && lastKey > -1 && keyCode >= 1 && keyCode <= 10) {
            cycleLength = 0;
            committedText = committedText + pendingChar;
            charCount++;
            cycleIndex = 0;
            lastPressTime = -1L;
        }
        // This check comes after the commit, so a sixth committed character sets nameFull, and the
        // key that caused it starts no new pending character.
        if (committedText.length() >= 6) {
            lastKey = -1;
            nameFull = true;
            return;
        }
        if (keyCode >= 1 && keyCode <= 10) {
            lastKey = keyCode;
            lastPressTime = System.currentTimeMillis();
            if (cycleLength == 0) {
                cycleLength = charTable[keyCode - 1].length;
            }
            // If cycleIndex is past the end of this key's row, the first character is used.
            try {
                pendingChar = charTable[keyCode - 1][cycleIndex];
            } catch (Exception e) {
                pendingChar = charTable[keyCode - 1][0];
            }

            // Repeated presses of one key step through its row and wrap. With a four-character row
            // the presses give indexes 0, 1, 2, 3, then 0.
            cycleIndex++;
            if (cycleIndex >= cycleLength) {
                cycleIndex = 0;
            }
        }
        // The display string is the committed text plus the pending or blank character.
        cursorText = committedText + pendingChar;

    }

    /*
     * Draws one frame of a number puzzle and also advances its round state. Six starting numbers and a
     * target sit in a top row, and the player builds "operand operator operand" in a bottom row
     * tracked by equationChoices, bottomAvailable and activeRow. updateNumbersRound works in a fixed order:
     * optional reset or resume, background clears, the bottom row with its live result, the top and
     * side tiles, the log, then the clock and end checks. A matching equation is stored as a new
     * pickable number in slots 6 to 10. All state is static and shared with the code that sets these
     * flags and choices.
     */


    /**
     * Rendering and round logic happen together, so each call is what moves the game forward: it
     * evaluates the built equation, accepts it, runs the clock and detects the end. It must be
     * called repeatedly, since the success and time-up branches wait on sprite animation frames
     * that are checked again on later calls.
     */
    private void updateNumbersRound() {
        if (gameOver) {
            drawGradient(
                    getSpriteHeight(panelSprite, 0),
                    76,
                    21,
                    2,
                    150,
                    96,
                    0);
            gameOver = false;
        }
        if (needsRedraw2) {
            drawAvatar(0);
            drawGradient(
                    getSpriteHeight(panelSprite, 0),
                    76,
                    21,
                    2,
                    150,
                    96,
                    0);
            fontLoaded = false;
            // Fresh round: slots 0 to 5 become pickable, derived slots 6 to 10 are emptied to -1
            // and made unpickable, no bottom position is chosen and the clock restarts.
            if (!needsRedraw) {
                for (int i = 0; i < 11; i++) {
                    if (i > 5)
                        slotValues[i] = -1;
                    slotFree[i] = i < 6;
                }
                // A pickable slot 10 is the end-of-round signal checked near the end of
                // updateNumbersRound, so it must start false.
                slotFree[10] = false;
                pickOperands();
                activeRow = 0;
                clearBanner = false;
                bottomAvailable[0] = false;
                bottomAvailable[1] = false;
                bottomAvailable[2] = false;
                // -1 marks each bottom position as unchosen; the operand and operator reads in the
                // bottom row and the evaluation are guarded by bottomAvailable, so these values
                // are never used as array indices there.
                equationChoices[0] = -1;
                equationChoices[1] = -1;
                equationChoices[2] = -1;
                // Restarting startTime restarts the round clock; elapsedTime is recomputed from it
                // again after all drawing.
                startTime = System.currentTimeMillis();
                elapsedTime = System.currentTimeMillis() - startTime;
                phaseDuration = 0L;
                // Arms the warning sound that plays once two seconds before the time limit and
                // then disarms itself.
                soundArmed = true;
                // Cleared so a finished or timed-out state from the previous round cannot trigger
                // storing an equation.
                firstPlayerTurn = false;
                phase = 0;
                animFrame2 = 0;
            } else {
                // Resume path: the time-up and success animations restart from their first frames,
                // and startTime is moved back by the time already spent so the clock continues;
                // with 30000 ms elapsed, startTime becomes now minus 30000.
                boxSprite.resetTimer(0);
                tileSprite.resetTimer(5);
                startTime = System.currentTimeMillis() - elapsedTime;
            }
            bannerFont.setPalette(0);
            // Top row: six tiles spaced one pixel less than a tile width so neighbouring borders
            // overlap; with a tile width of 19 they start at x = 1, 19, 37 and so on, and the
            // target tile follows 2 pixels after the sixth, at x = 111.
            for (int i = 0; i < 6; i++)
                tileSprite.drawFrame(
                        graphics,
                        1,
                        1 + i * (getSpriteWidth(tileSprite, 1) - 1),
                        4,
                        0);
            tileSprite.drawFrame(
                    graphics,
                    6,
                    1 + 6 * (
                    getSpriteWidth(tileSprite, 1) - 1) + 2,
                    4,
                    0);
            textFont.setPalette(2);
            // The anchor 3 equals the MIDP value of Graphics.HCENTER | Graphics.VCENTER, so the
            // number is centred on the tile centre computed here; every tile label below uses the
            // same anchor.
            textFont.drawString("" + targetValue,
                    1 + 6 * (
                    getSpriteWidth(tileSprite, 1)
                    - 1) + 2 + (
                    getSpriteWidth(tileSprite, 6) >> 1),
                    4
                    + (getSpriteHeight(tileSprite, 6) >> 1),
                    3);
            textFont.setPalette(0);
            // Fills the band from the bottom of the panel down to y = 91, the row where drawSymbol
            // is placed.
            drawStripes(
                    getSpriteHeight(panelSprite, 0),
                    91
                    - getSpriteHeight(panelSprite, 0));
            drawDivider();
            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            smallFont.setPalette(0);
            // Hint line along the bottom edge; anchor 20 equals Graphics.TOP | Graphics.LEFT.
            smallFont.drawString("# : "
                    + messages[220], 4, 101, 20);
            needsRedraw2 = false;
        }
        // Erases the log line and the right-hand result tile for row equationCount by clipping to
        // each and repainting the background; the log line uses the same 14-pixel step as the log
        // drawing further down.
        if (clearBanner) {
            graphics.setClip(
                    8,
                    getSpriteHeight(panelSprite, 0) + 4 + equationCount * 14,
                    75,
                    answerFont.getLineHeight(2) + 4);
            drawAvatar(0);
            drawStripes(
                    getSpriteHeight(panelSprite, 0) + 4 + equationCount * 14,
                    answerFont.getLineHeight(2) + 4);
            drawDivider();
            graphics.setClip(
                    95,
                    getSpriteHeight(panelSprite, 0) + equationCount * (
                    getSpriteHeight(tileSprite, 0)),
                    getSpriteWidth(tileSprite, 0) + 2,
                    getSpriteHeight(tileSprite, 0) + 1);
            drawAvatar(0);
            int bannerTop = getSpriteHeight(panelSprite, 0) + equationCount * (
                    getSpriteHeight(tileSprite, 0));
            drawStripes(
                    bannerTop,
                    getSpriteHeight(tileSprite, 0) + 1);
            graphics.setClip(
                    0,
                    0,
                    128,
                    160);
            clearBanner = false;
        }
        // The band around the bottom equation row, including the arrows above and below it, is
        // cleared by redrawing the background symbol inside a clip; the full 128 by 160 clip is
        // then restored so later drawing is not cut off.
        graphics.setClip(
                9,
                118 - (
                getSpriteHeight(hudSprite, 5) + 3),
                118,
                2 * (
                getSpriteHeight(hudSprite, 5) + 3)
                + getSpriteHeight(tileSprite, 6));
        drawSymbol(false, 0, 64, 91, 0, 0, 0);
        graphics.setClip(
                0,
                0,
                128,
                160);
        // Bottom row: left operand tile at x = 10, then operator and right operand, each placed
        // one pixel less than the previous tile width plus a 2-pixel gap; with operand width 20
        // and operator width 14 they sit at 10, 31 and 46.
        tileSprite.drawFrame(
                graphics,
                6,
                10,
                118,
                0);
        tileSprite.drawFrame(
                graphics,
                53,
                10 + (
                getSpriteWidth(tileSprite, 6) - 1) + 2,
                118,
                0);
        tileSprite.drawFrame(
                graphics,
                6,
                10 + (
                getSpriteWidth(tileSprite, 6) - 1) + (
                getSpriteWidth(tileSprite, 53) - 1) + 4,
                118,
                0);
        String s;
        // Each position shows its chosen value, a blinking underscore when it has focus and is
        // empty, or "?" otherwise. ++frameCounter % 4 > 1 shows "_" on two frames out of four:
        // counts 1, 2, 3, 4 give blank, "_", "_", blank.
        if (bottomAvailable[0]) {
            s = "" + slotValues[equationChoices[0]];
        } else if (activeRow == 0) {
            if (++frameCounter % 4 > 1) {
                s = "_";
            } else {
                s = " ";
            }
        } else {
            s = "?";
        }
        textFont.drawString(
                s,
                10 + (
                getSpriteWidth(tileSprite, 6) >> 1),
                118
                + (getSpriteHeight(tileSprite, 6) >> 1),
                3);
        if (bottomAvailable[1]) {
            // equationChoices[1] holds an index into operators, not a slot number.
            s = "" + operators[equationChoices[1]];
        } else if (activeRow == 1) {
            if (++frameCounter % 4 > 1) {
                s = "_";
            } else {
                s = " ";
            }
        } else {
            s = "?";
        }
        textFont.drawString(
                s,
                10 + (
                getSpriteWidth(tileSprite, 6) - 1) + 2 + (
                getSpriteWidth(tileSprite, 53) >> 1),
                118
                + (getSpriteHeight(tileSprite, 53) >> 1),
                3);
        if (bottomAvailable[2]) {
            s = "" + slotValues[equationChoices[2]];
        } else if (activeRow == 2) {
            if (++frameCounter % 4 > 1) {
                s = "_";
            } else {
                s = " ";
            }
        } else {
            s = "?";
        }
        textFont.drawString(
                s,
                10 + (
                getSpriteWidth(tileSprite, 6) - 1) + (
                getSpriteWidth(tileSprite, 53) - 1) + 4 + (
                getSpriteWidth(tileSprite, 6) >> 1),
                118
                + (getSpriteHeight(tileSprite, 6) >> 1),
                3);
        // Because + binds tighter than <<, the whole operand-width term is doubled: with operand
        // width 20 and operator width 14 the "=" is centred at 10 + 13 + 42 + 3 = 68, just right
        // of the right operand tile that ends at 65.
        textFont.drawString(
                "=",
                10 + (
                getSpriteWidth(tileSprite, 53) - 1) + (
                getSpriteWidth(tileSprite, 6) - 1
                + 2 << 1) + 3,
                118
                + (getSpriteHeight(tileSprite, 6) >> 1),
                3);
        // The result is only computed once all three positions are chosen; slotValues[11] holds it
        // and is not one of the pickable tiles.
        if ((bottomAvailable[0])
                && (bottomAvailable[1])
                && (bottomAvailable[2])) {
            switch (operators[equationChoices[1]]) {
                case '-':
                    // subtraction always yields the absolute difference
                    slotValues[11] = (slotValues[equationChoices[0]] - slotValues[equationChoices[2]]);
                    // For 3 - 8 the difference -5 becomes 5.
                    if (slotValues[11] < 0) {
                        slotValues[11] = -slotValues[11];
                    }
                    break;
                case '/':
                    // integer division; if the quotient is below 1 the operands are swapped
                    if (slotValues[equationChoices[2]] > 0) {
                        slotValues[11] = (slotValues[equationChoices[0]] / slotValues[equationChoices[2]]);
                    } else {
                        slotValues[11] = 0;
                    }
                    // For 3 / 8 the quotient 0 is below 1, so 8 / 3 = 2 is used instead; a zero on
                    // either side yields 0 rather than a division by zero.
                    if (slotValues[11] < 1) {
                        if (slotValues[equationChoices[0]] > 0) {
                            slotValues[11] = (slotValues[equationChoices[2]] / slotValues[equationChoices[0]]);
                        } else {
                            slotValues[11] = 0;
                        }
                    }
                    break;
                case '*':
                    slotValues[11] = (slotValues[equationChoices[0]] * slotValues[equationChoices[2]]);
                    break;
                case '+':
                    slotValues[11] = (slotValues[equationChoices[0]] + slotValues[equationChoices[2]]);
            }
            // On a match the clock is restarted every frame, so the round cannot time out while
            // the success animation plays.
            if (slotValues[11] == targetValue) {
                firstPlayerTurn = true;
                startTime = System.currentTimeMillis();
                if (frameCounter % 2 == 0) {
                    textFont.setPalette(2);
                } else {
                    textFont.setPalette(0);
                }
                // Animation 5 plays on the result tile; the acceptance branch near the end waits
                // until it reaches its last frame.
                tileSprite.drawAnimation(
                        5,
                        graphics,
                        10 + (
                        getSpriteWidth(tileSprite, 53) - 1) + 2 * (
                        getSpriteWidth(tileSprite, 6) - 1 + 2) + 6,
                        118,
                        false);
            } else {
                tileSprite.drawFrame(
                        graphics,
                        6,
                        10 + (
                        getSpriteWidth(tileSprite, 53) - 1) + 2 * (
                        getSpriteWidth(tileSprite, 6) - 1 + 2) + 6,
                        118,
                        0);
            }
        } else {
            tileSprite.drawFrame(
                    graphics,
                    6,
                    10 + (
                    getSpriteWidth(tileSprite, 53) - 1) + 2 * (
                    getSpriteWidth(tileSprite, 6) - 1 + 2) + 6,
                    118,
                    0);
        }
        if ((bottomAvailable[0])
                && (bottomAvailable[1])
                && (bottomAvailable[2])) {
            textFont.drawString("" + slotValues[11],
                    10 + (
                    getSpriteWidth(tileSprite, 53) - 1) + 2 * (
                    getSpriteWidth(tileSprite, 6) - 1 + 2) + 6 + (
                    getSpriteWidth(tileSprite, 6) >> 1),
                    118
                    + (getSpriteHeight(tileSprite, 6) >> 1),
                    3);
        }
        textFont.setPalette(0);
        // The focused position gets arrows above and below that move outward by 0 to 2 pixels with
        // frameCounter % 3; any activeRow other than 0, 1 or 2 draws no arrows.
        switch (activeRow) {
            case 0:
                hudSprite.drawFrame(
                        graphics,
                        5,
                        10 + (
                        getSpriteWidth(tileSprite, 6) >> 1),
                        118
                        - frameCounter % 3, 0);

                hudSprite.drawFrame(
                        graphics,
                        6,
                        10 + (
                        getSpriteWidth(tileSprite, 6) >> 1),
                        118 + getSpriteHeight(tileSprite, 6)
                        + frameCounter % 3, 0);

                break;
            case 1:
                hudSprite.drawFrame(
                        graphics,
                        5,
                        10 + (
                        getSpriteWidth(tileSprite, 6) - 1) + 2 + (
                        getSpriteWidth(tileSprite, 53) >> 1),
                        118
                        - frameCounter % 3, 0);

                hudSprite.drawFrame(
                        graphics,
                        6,
                        10 + (
                        getSpriteWidth(tileSprite, 6) - 1) + 2 + (
                        getSpriteWidth(tileSprite, 53) >> 1),
                        118 + getSpriteHeight(tileSprite, 6)
                        + frameCounter % 3, 0);

                break;
            case 2:
                hudSprite.drawFrame(
                        graphics,
                        5,
                        10 + (
                        getSpriteWidth(tileSprite, 6) - 1) + (
                        getSpriteWidth(tileSprite, 53) - 1) + 4 + (
                        getSpriteWidth(tileSprite, 6) >> 1),
                        118
                        - frameCounter % 3, 0);

                hudSprite.drawFrame(
                        graphics,
                        6,
                        10 + (
                        getSpriteWidth(tileSprite, 6) - 1) + (
                        getSpriteWidth(tileSprite, 53) - 1) + 4 + (
                        getSpriteWidth(tileSprite, 6) >> 1),
                        118 + getSpriteHeight(tileSprite, 6)
                        + frameCounter % 3, 0);
        }
        // Repaints the gradient only inside the top tile row, which starts at y = 4 and is 3
        // pixels taller than a tile to fit tiles lowered to y = 7.
        graphics.setClip(
                1,
                4,
                6 * (getSpriteWidth(tileSprite, 1) - 1) + 1,
                getSpriteHeight(tileSprite, 1) + 3);
        drawGradient(
                getSpriteHeight(panelSprite, 0),
                76,
                21,
                2,
                150,
                96,
                0);
        graphics.setClip(
                0,
                0,
                128,
                160);
        // confirmDialogOpen marks the end of the round: a dialog in the top 30 pixels, messages 219 to 223
        // and the menu replace the top tile row, and revealedLength records the current messageText length.
        if (confirmDialogOpen) {
            graphics.setClip(
                    0,
                    0,
                    128,
                    30);

            drawDialog(
                    3);
            revealedLength = messageText.length();
            graphics.setClip(
                    0,
                    0,
                    128,
                    160);

            drawSoftKeyLabels(
                    219,
                    223);
            graphics
                    .setClip(
                            0,
                            0,
                            128,
                            160);

            paintFinishPrompt();
        } else {
            // Used slots and chosen operands are drawn in palette 1. While focus is on an operand
            // position, the slot under it is drawn 3 pixels lower; while focus is on the operator,
            // both chosen operands are drawn lower.
            for (int i = 0; i < 6; i++) {
                if (!slotFree[i]) {
                    tileSprite.setPalette(1);
                    textFont.setPalette(1);
                }
                if ((equationChoices[0] == i)
                        || (equationChoices[2] == i)) {
                    tileSprite.setPalette(1);
                    textFont.setPalette(1);
                }
                if ((activeRow == 0)
                        || (activeRow == 2)) {
                    if (equationChoices[activeRow] == i) {
                        tileSprite.drawFrame(
                                graphics,
                                1,
                                1 + i * (
                                getSpriteWidth(tileSprite, 1) - 1),
                                7,
                                0);
                    } else {
                        tileSprite.drawFrame(
                                graphics,
                                1,
                                1 + i * (
                                getSpriteWidth(tileSprite, 1) - 1),
                                4,
                                0);
                    }
                } else if ((equationChoices[0] == i)
                        || (equationChoices[2] == i)) {
                    tileSprite.drawFrame(
                            graphics,
                            1,
                            1 + i * (
                            getSpriteWidth(tileSprite, 1) - 1),
                            7,
                            0);
                } else {
                    tileSprite.drawFrame(
                            graphics,
                            1,
                            1 + i * (
                            getSpriteWidth(tileSprite, 1) - 1),
                            4,
                            0);
                }
                // Tiles whose value is 0 or less get no label; the label moves 3 pixels down with
                // its tile when the tile is lowered.
                if (slotValues[i] > 0) {
                    if ((activeRow == 0)
                            || (activeRow == 2)) {
                        if (equationChoices[activeRow] == i) {
                            textFont.drawString(
                                    "" + slotValues[i],
                                    1
                                    + i * (getSpriteWidth(tileSprite, 1) - 1) + (
                                    getSpriteWidth(tileSprite, 1) - 1 >> 1) + 1,
                                    4
                                    + (getSpriteHeight(tileSprite, 1) >> 1)
                                    + 3,
                                    3);
                        } else {
                            textFont.drawString(
                                    "" + slotValues[i],
                                    1
                                    + i * (getSpriteWidth(tileSprite, 1) - 1) + (
                                    getSpriteWidth(tileSprite, 1) - 1 >> 1) + 1,
                                    4
                                    + (getSpriteHeight(tileSprite, 1) >> 1),
                                    3);
                        }
                    } else if ((equationChoices[0] == i)
                            || (equationChoices[2] == i)) {
                        textFont.drawString(
                                "" + slotValues[i],
                                1
                                + i * (getSpriteWidth(tileSprite, 1) - 1) + (
                                getSpriteWidth(tileSprite, 1) - 1 >> 1) + 1,
                                4 + (getSpriteHeight(tileSprite, 1) >> 1)
                                + 3,
                                3);
                    } else {
                        textFont.drawString(
                                "" + slotValues[i],
                                1
                                + i * (getSpriteWidth(tileSprite, 1) - 1) + (
                                getSpriteWidth(tileSprite, 1) - 1 >> 1) + 1,
                                4 + (getSpriteHeight(tileSprite, 1) >> 1),
                                3);
                    }
                }
                // Palettes are reset at the end of each iteration so the greyed look of one tile
                // does not carry into the next; the target tile is painted again on the way.
                tileSprite.setPalette(0);
                tileSprite.drawFrame(
                        graphics,
                        6,
                        1 + 6 * (
                        getSpriteWidth(tileSprite, 1)
                        - 1) + 2,
                        4,
                        0);
                textFont.setPalette(2);
                textFont.drawString(
                        "" + targetValue,
                        1 + 6 * (
                        getSpriteWidth(tileSprite, 1)
                        - 1) + 2 + (
                        getSpriteWidth(tileSprite, 6) >> 1),
                        4
                        + (getSpriteHeight(tileSprite, 6) >> 1),
                        3);
                textFont.setPalette(0);
            }

            drawSoftKeyLabels(
                    219,
                    223);
        }
        // Side column for derived slots 6 to 9: a value of -1 means empty and is skipped.
        // Otherwise the row is cleared and the tile is drawn at x = 95, or at x = 92 when it is
        // the slot under the focused position, in palette 1 when consumed or chosen as an operand.
        for (int i = 0; i < 4; i++) {
            if ((!slotFree[(6 + i)])
                    && (slotValues[6 + i] >= 0)) {
                tileSprite.setPalette(1);
                textFont.setPalette(1);
            }
            if (slotValues[(6 + i)] >= 0) {
                graphics.setClip(
                        92,
                        getSpriteHeight(panelSprite, 0) + i * (
                        getSpriteHeight(tileSprite, 0)),
                        getSpriteWidth(tileSprite, 0) + 3 + 2,
                        getSpriteHeight(tileSprite, 0) + 1);

                drawAvatar(0);

                int rowTop = getSpriteHeight(panelSprite, 0) + i * (
                        getSpriteHeight(tileSprite, 0));
                drawStripes(
                        rowTop,
                        getSpriteHeight(tileSprite, 0) + 1);

                drawDivider();

                graphics.setClip(
                        0,
                        0,
                        128,
                        160);
                if ((equationChoices[0] == 6 + i)
                        || (equationChoices[2] == 6 + i)) {
                    tileSprite.setPalette(1);
                    textFont.setPalette(1);
                }
                if (equationChoices[activeRow] == 6 + i) {
                    tileSprite.drawFrame(
                            graphics,
                            0,
                            92,
                            getSpriteHeight(panelSprite, 0) + i * (
                            getSpriteHeight(tileSprite, 0)),
                            0);

                    textFont.drawString(
                            "" + slotValues[(6 + i)],
                            92
                            + (getSpriteWidth(tileSprite, 6) >> 1),
                            -1 + getSpriteHeight(panelSprite, 0) + i * (
                            getSpriteHeight(tileSprite, 0))
                            + (getSpriteHeight(tileSprite, 0) >> 1),
                            3);
                } else {
                    tileSprite.drawFrame(
                            graphics,
                            0,
                            95,
                            getSpriteHeight(panelSprite, 0) + i * (
                            getSpriteHeight(tileSprite, 0)),
                            0);

                    textFont.drawString(
                            "" + slotValues[(6 + i)],
                            95
                            + (getSpriteWidth(tileSprite, 6) >> 1),
                            -1 + getSpriteHeight(panelSprite, 0) + i * (
                            getSpriteHeight(tileSprite, 0))
                            + (getSpriteHeight(tileSprite, 0) >> 1),
                            3);
                }
            }
            tileSprite.setPalette(0);
            textFont.setPalette(0);
        }
        // At most four log lines are drawn, 14 pixels apart, starting 4 pixels below the panel.
        for (int i = 0; (i < equationLog.length) && (i < 4); i++)
            answerFont.drawString(equationLog[i], 8,
                    getSpriteHeight(panelSprite, 0) + 4 + i * 14, 20);
        // elapsedTime is refreshed after all drawing and feeds slidePanel and both time checks
        // below.
        elapsedTime = System.currentTimeMillis() - startTime;

        // round time limit in seconds shrinks as the difficulty level rises
        drawProgressBar(
                5,
                96,
                118,
                5,
                (int) (elapsedTime / 1000L),
                75 - 15 * (difficultyLevel - 3),
                false);
        // Two seconds before the limit, sound 2 plays once, and soundArmed stops it from repeating.
        // At difficultyLevel 3 the limit is 75 s and the warning comes at 73000 ms; at level 4
        // they are 60 s and 58000 ms. Level 8 or above gives a limit of zero or less.
        if ((elapsedTime
                >= 
                1000
                * (75 - 15 * (difficultyLevel - 3) - 2))
                && (soundArmed)) {
            playSound(2);

            soundArmed = false;
        }
        // Time-up uses a strict comparison. While the time-up animation is still within its
        // frames, it is drawn with message 278; once it has passed its last frame, the round is
        // wrapped up with much the same resets as an accepted equation, except that nothing is
        // stored and confirmDialogOpen stays false.
        if (elapsedTime
                > 1000 * (75 - 15 * (difficultyLevel - 3))) {
            firstPlayerTurn = true;
            if (boxSprite.getAnimFrame(0) < boxSprite.getAnimLength(0) + 1) {
                drawSymbol(false, 0, 64, 91, 0, 0, 0);

                boxSprite.drawAnimation(
                        0,
                        graphics,
                        64,
                        80,
                        false);

                bannerFont.drawString(messages[278],
                        64,
                        95,
                        17);
                graphics.setClip(
                        0,
                        0,
                        128,
                        160);
            } else {
                boxSprite.resetTimer(0);
                drawSymbol(false, 0, 64, 91, 0, 0, 0);
                chooseClosest();
                startTime = System.currentTimeMillis();
                setState(56);
                phase = 0;
                phaseDuration = 0L;
                needsRedraw2 = true;
                confirmDialogOpen = false;
                gameOver = true;
                dirty = false;
                playSound(19);
            }
            drawSoftKeyLabels(
                    225,
                    223);
        } else if (slotFree[10]) {
            chooseClosest();
            confirmDialogOpen = true;
            gameOver = true;
        } else if ((firstPlayerTurn)
                && (tileSprite.getAnimFrame(5) > tileSprite.getAnimLength(5) - 1)) {
            slotValues[(6 + equationCount)] = slotValues[11];
            slotFree[(6 + equationCount)] = true;
            slotFree[equationChoices[0]] = false;
            slotFree[equationChoices[2]] = false;
            savedOperands[equationCount][0] = equationChoices[0];
            savedOperands[equationCount][1] = equationChoices[2];
            equationLog[equationCount] = (""
                    + slotValues[equationChoices[0]]
                    + operators[equationChoices[1]]
                    + slotValues[equationChoices[2]]
                    + "="
                    + slotValues[11]
                    + "");

            // equationCount selects the next derived slot, log line and savedOperands row, so it must
            // advance only after all of them are written.
            equationCount += 1;
            chooseClosest();
            startTime = System.currentTimeMillis();
            setState(56);
            phase = 0;
            phaseDuration = 0L;
            needsRedraw2 = true;
            confirmDialogOpen = false;
            gameOver = true;
            tileSprite.resetTimer(5);
            playSound(19);
        }
        // Clearing needsRedraw here means a resume request only affects the first frame that
        // handles needsRedraw2.
        needsRedraw = false;
    }


    // Selects the first two free slots as left and right operand and resets the operator.
    private static void pickOperands() {
        // Scans slots 0 to 10 cyclically for pickable ones. With slotFree true only at 1 and 3,
        // the left operand becomes 1 and the right 3; with a single pickable slot both get it, and
        // with none the scan never ends.
        animFrame2 = 0;
        while (!slotFree[animFrame2]) {
            animFrame2 = ((animFrame2 + 1) % 11);
        }
        equationChoices[0] = animFrame2;
        animFrame2 = ((animFrame2 + 1) % 11);
        while (!slotFree[animFrame2]) {
            animFrame2 = ((animFrame2 + 1) % 11);
        }
        equationChoices[2] = animFrame2;
        // Operator index 0 is "+".
        equationChoices[1] = 0;
    }

    /*
     * Drives the in-game screens of a number puzzle: the player combines six starting numbers with + -
     * / * into saved equations that try to reach targetValue, and an opponent's value is then compared
     * against it. handleEquationKey edits the shared selection state (activeRow, equationChoices, bottomAvailable,
     * slotFree, slotValues) and, through confirmDialogOpen, switches between building equations and a yes/no
     * confirmation. The update methods run one screen each as a timed phase machine: a step runs when
     * needsRedraw2 is set, picks its message and phaseDuration, and the per-frame tail sets
     * needsRedraw2 again once the time since startTime exceeds phaseDuration. Almost all state is
     * static, so every method reads and writes the same values, and the order in which they are
     * changed matters.
     */

  
  /**
   * Maps a key number to an action. While confirmDialogOpen is false, keys change the equation selection,
   * save it, undo it or open the confirmation. While it is true, they answer that yes/no prompt.
   */
  private void handleEquationKey(int keyNum) {
    if( ! confirmDialogOpen) {
	// controls for equation bank 
	if( ! firstPlayerTurn) {
	    switch(keyNum) {
	    case 3:
	    case 13:
		try{
		playSound( 6);
		
		bottomAvailable[activeRow] = true;
		switch(activeRow) {
		case 0:
		
		    // Once slot 9 is selectable and no operator is chosen, choosing a new left operand
		    // drops any right operand. This forces the pair to be picked again.
		    if( slotFree[9] && ! bottomAvailable[1]) {
			if( equationChoices[2] !=  - 1) {
			
			    equationChoices[2] =  - 1;
			    bottomAvailable[2] = false;
			}
		    }
		    
		    // find previous available (ie unused) slot 
		    animFrame2 = (equationChoices[activeRow] + 10) % 11;
		    // Adding 10 modulo 11 steps back one slot with wraparound. From -1 (nothing chosen)
		    // the first candidate is 9, and from 0 it is 10.
		    while( ! slotFree[animFrame2])
			animFrame2 = (animFrame2 + 10) % 11;
		    
		    // The two operands must be different slots, so the right operand's slot is stepped
		    // over.
		    if( equationChoices[2] == animFrame2) {	// move further
		    
			animFrame2 = (animFrame2 + 10) % 11;
			while( ! slotFree[animFrame2])
			    animFrame2 = (animFrame2 + 10) % 11;
		    }
		    
		    equationChoices[0] = animFrame2;
		    
		    break;
		case 1:
		    
		    // Steps back through the four operators with wraparound. From -1, -1 + 3 is 2, so '/'
		    // is chosen first.
		    equationChoices[activeRow] = (equationChoices[activeRow] + 3) % 4;
		    
		    break;
		    
		case 2:
		    
		    if( slotFree[9] && ! bottomAvailable[1]) {
			if( equationChoices[0] !=  - 1) {
			
			    equationChoices[0] =  - 1;
			    bottomAvailable[0] = false;
			}
		    }
		    animFrame2 = (equationChoices[activeRow] + 10) % 11;
		    while( ! slotFree[animFrame2])
			animFrame2 = (animFrame2 + 10) % 11;
		    
		    if( animFrame2 == equationChoices[0]) {
		    
			animFrame2 = (animFrame2 + 10) % 11;
			while( ! slotFree[animFrame2])
			    animFrame2 = (animFrame2 + 10) % 11;
		    }
		    equationChoices[2] = animFrame2;
		    
		    break;
		default:
		    break;
		}
		
		// A product above 9999 unmarks the operator, e.g. 120 * 90 = 10800.
		if( equationChoices[1] > - 1) {
		
		    if( operators[equationChoices[1]] == '*') {
			if( equationChoices[0] >  - 1 && equationChoices[2] >  - 1) {
			
			    if( (slotValues[equationChoices[0]] * slotValues[equationChoices[2]]) > 9999)
				bottomAvailable[1] = false;
			}
		    }
		}
		
		if( equationChoices[1] > - 1) {
		
		    if( operators[equationChoices[1]] == '/') {
			if( equationChoices[0] >  - 1 && equationChoices[2] >  - 1) {
			
			    // Division is kept only when it is exact and not below 1. The zero test comes
			    // first, so short-circuiting avoids dividing by zero. For 7 / 2, 7 / 2 * 2 = 6,
			    // not 7, so the operator is unmarked.
			    if( slotValues[equationChoices[2]] == 0 || slotValues[equationChoices[0]] < slotValues[equationChoices[2]] || ! ((slotValues[equationChoices[0]] / slotValues[equationChoices[2]]) * slotValues[equationChoices[2]] == slotValues[equationChoices[0]])) {
				bottomAvailable[1] = false;
				
			    }
			}
		    }
		}
		}catch(Exception e) {
		e.printStackTrace();
		}
		break;
	    case 5:
	    case 15:
		playSound( 8);
		activeRow -- ;
		if( activeRow < 0)
		    activeRow = 0;
		
		break;
	    case 6:
	    case 17:
		if( activeRow < 2)
		    activeRow ++ ;
		else if( activeRow == 2) {
		    // From the last row, a complete equation is saved. With only the operands chosen, the
		    // cursor jumps to the operator row instead.
		    if( bottomAvailable[0] && bottomAvailable[1] && bottomAvailable[2]) {
			// The result goes into the next result slot, 6 + equationCount, and becomes selectable
			// as an operand.
			slotValues[6 + equationCount] = slotValues[ 11];
			slotFree[6 + equationCount] = true;
			
			// The remaining bookkeeping runs only while slot 10 is still not free after the store
			// above.
			if( ! slotFree[10 ]) {
			
			    // The two operands are used up. Their slots are recorded so undo can release them.
			    slotFree[equationChoices[0]] = slotFree[equationChoices[2]] = false;
			    
			    // save fragment 
			    savedOperands[equationCount][0] = equationChoices[0];
			    savedOperands[equationCount][1] = equationChoices[2];
			    
			    // Builds text such as "12*5=60" from the operand values, the operator character
			    // and slot 11.
			    equationLog[equationCount] = "" + slotValues[equationChoices[0]] + operators[equationChoices[1]] + slotValues[equationChoices[2]] + "=" + slotValues[11];
			    equationCount ++ ;
			    activeRow = 0;
			    pickOperands();
			    
			    bottomAvailable[0] = false;
			    bottomAvailable[1] = false;
			    bottomAvailable[2] = false;
			    equationChoices[0] = -1;
			    equationChoices[1] = -1;
			    equationChoices[2] = -1;
			}
		    } else if( bottomAvailable[0] && bottomAvailable[2])
			activeRow = 1;
		}
		break;
	    case 7:
	    case 16:
		playSound( 8);
		activeRow ++ ;
		if( activeRow > 2)
		    activeRow = 2;
		
		break;
	    case 9:
	    case 14:
		try{
		playSound( 6);
		
		bottomAvailable[activeRow] = true;
		switch(activeRow) {
		case 0:
		
		    if( slotFree[9] && ! bottomAvailable[1]) {
			if( equationChoices[2] !=  - 1) {
			
			    equationChoices[2] =  - 1;
			    bottomAvailable[2] = false;
			}
		    }
		    
		    // find next available (ie unused) slot 
		    animFrame2 = (equationChoices[activeRow] + 1) % 11;
		    while( ! slotFree[animFrame2])
			animFrame2 = (animFrame2 + 1) % 11;
		    
		    if( equationChoices[2] == animFrame2) {	// move further
		    
			animFrame2 = (animFrame2 + 1) % 11;
			while( ! slotFree[animFrame2])
			    animFrame2 = (animFrame2 + 1) % 11;
		    }
		    
		    equationChoices[0] = animFrame2;
		    
		    break;
		case 1:
		    
		    equationChoices[activeRow] = (equationChoices[activeRow] + 1) % 4;
		    
		    break;
		    
		case 2:
		    
		    if( slotFree[9] && ! bottomAvailable[1]) {
			if( equationChoices[0] !=  - 1) {
			
			    equationChoices[0] =  - 1;
			    bottomAvailable[0] = false;
			}
		    }
		    animFrame2 = (equationChoices[activeRow] + 1) % 11;
		    while( ! slotFree[animFrame2])
			animFrame2 = (animFrame2 + 1) % 11;
		    
		    if( animFrame2 == equationChoices[0]) {
		    
			animFrame2 = (animFrame2 + 1) % 11;
			while( ! slotFree[animFrame2])
			    animFrame2 = (animFrame2 + 1) % 11;
		    }
		    equationChoices[2] = animFrame2;
		    
		    break;
		default:
		    break;
		}
		
		if( equationChoices[1] > - 1) {
		
		    if( operators[equationChoices[1]] == '*') {
			if( equationChoices[0] >  - 1 && equationChoices[2] >  - 1) {
			
			    if( (slotValues[equationChoices[0]] * slotValues[equationChoices[2]]) > 9999)
				bottomAvailable[1] = false;
			}
		    }
		}
		
		if( equationChoices[1] > - 1) {
		
		    if( operators[equationChoices[1]] == '/') {
			
			if( equationChoices[0] >  - 1 && equationChoices[2] >  - 1) {
			
			    if( slotValues[equationChoices[2]] == 0 || slotValues[equationChoices[0]] < slotValues[equationChoices[2]] || ! ((slotValues[equationChoices[0]] / slotValues[equationChoices[2]]) * slotValues[equationChoices[2]] == slotValues[equationChoices[0]])) {
				bottomAvailable[1] = false;
				
			    }
			}
		    }
		}
		}catch(Exception e) {
		e.printStackTrace();
		}
		break;
	    case 12:
	    
		// undo the last saved equation 
		if( equationCount > 0) {
		    // Reverses a save in the opposite order: it frees the recorded operand slots, disables
		    // the result slot, marks its value -1 and clears the current selection.
		    equationCount -- ;
		    equationLog[equationCount] = "";
		    slotFree[savedOperands[equationCount][0]] = true;
		    slotFree[savedOperands[equationCount][1]] = true;
		    savedOperands[equationCount][0] = savedOperands[equationCount][1] = 0;
		    slotFree[6 + equationCount] = false;
		    slotValues[6 + equationCount] =  - 1;
		    
		    pickOperands();
		    bottomAvailable[0] = false;
		    bottomAvailable[1] = false;
		    bottomAvailable[2] = false;
		    equationChoices[0] =  - 1;
		    equationChoices[1] =  - 1;
		    equationChoices[2] =  - 1;
		    clearBanner = true;
		    activeRow = 0;
		    
		}
		break;
	    case 18:
		// Opens the confirmation prompt: the next keys go to the else branch below.
		confirmDialogOpen = true;
		gameOver = true;
		break;
	    default:
		break;
	    } // end inner switch
	} // end 1st if firstPlayerTurn==false
	else if(( keyNum == 6) || ( keyNum == 17))
	    tileSprite.setAnimFrame(5, tileSprite.getAnimLength(5));
	
      } else {
	// Confirmation keys: four codes toggle the yes/no choice, three codes accept it.
	switch(keyNum) {
	case 3:
	case 9:
	case 13:
	case 14:
	    // user choices: true:yes, false:no
	    fontLoaded = ! fontLoaded;
	    dirty = true;
	    break;
	case 6:
	case 17:
	case 18:
	    // On yes, chooseClosest runs and the timer and phase are reset before setState(56). On no,
	    // only backPressed is set.
	    if( fontLoaded) {
	    
		playSound( 19);
		
		chooseClosest();
		
		startTime = System.currentTimeMillis();
		
		// reset vars 
		setState( 56);
		phase = 0;
		phaseDuration = 0;
		needsRedraw2 = true;
		dirty = false;
		
	    } else
		backPressed = true;
	    
	    // Slot 10 is made unavailable whether the answer was yes or no.
	    slotFree[10] = false;
	    confirmDialogOpen = false;
	    
	    gameOver = true;
	    break;
	default:
	    break;
	}
      }
  }

  
  /**
   * Draws a two-pixel orange vertical bar at x 85-86 from just below frame 0 of panelSprite down
   * to y 89, with a black line at x 87 offset one pixel lower as its shadow.
   */
  private static void drawDivider() {
    graphics.setColor( 0xF2AC43);
    graphics.drawLine( 85, getSpriteHeight(panelSprite, 0) + 1, 85, 89);
    graphics.drawLine( 86, getSpriteHeight(panelSprite, 0) + 1, 86, 89);
    
    graphics.setColor( 0x000000);
    graphics.drawLine( 87, getSpriteHeight(panelSprite, 0) + 2, 87, 90);
  }

  
  /**
   * Reveals the round result in timed steps. Phase 0 scores and announces the player's answer,
   * phase 1 introduces the opponent, phase 2 shows the opponent's value, and the default step adds
   * roundPoints to scores and moves on via setState(currentState + 1).
   */
  private void updateRound() {
    if( needsRedraw) {
	drawPanel( 0);
	
	drawDialog( 3);
	// Subtracting the elapsed time makes the phase timer continue from where it was before the
	// repaint.
	startTime = System.currentTimeMillis() - elapsedTime;
    }
    if( needsRedraw2) {
    
	switch(phase) {
	case 1:
	    counters[2] = 1;
	    drawDialog( 3);
	    displayMode = 2;
	    
	    setMessage(playerNames[opponentIndex].toUpperCase() + messages[40], 24);
	    
	    // startTime was last reset in phase 0, so this step ends 5500 ms after phase 0 began, i.e.
	    // 2300 ms after its own 3200 ms slot. Phase 2 ends at 9000 ms.
	    phaseDuration = 5500;
	    break;
	case 2:
	
	    drawDialog( 3);
	    portraitSprite.drawFrame(graphics, opponentIndex + 5, 2, 4, 0);
	    displayMode = opponentIndex + 5;
	    
	    if( chosenValue[1] == targetValue)
		setMessage(messages[55], 24) ;
	    else
		setMessage(messages[56] + '[' + chosenValue[1] + ']' + messages[39], 24);
	    
	    phaseDuration = 9000;
	    break;
	    
	case 0:
	
	    drawPanel( 0);
	    drawDialog( 3);
	    
	    displayMode = 2;
	    
	    // The opponent's value is taken from opponentValue, which the comparisons below use.
	    chosenValue[1] = opponentValue;
	    
	    // allocate points 
	    
	    // opponent hit the target exactly 
	    if( chosenValue[1] == targetValue) {
	    
		roundPoints[1] = 9;
	} else if( chosenValue[0] != targetValue) {
	
	    // closest to target wins 
	    if( Math.abs(chosenValue[0] - targetValue) < Math.abs(chosenValue[1] - targetValue)) {
	    
		roundPoints[0] = 6;
	    } else {
	    
		// Also reached on ties, because the test is strict. With target 500, answers 490 and 510
		// both miss by 10, so the opponent gets 6.
		roundPoints[1] = 6;
	    }
	}
	
	// user has the correct answer ... 
	if( chosenValue[0] == targetValue) {
	
	    // happy sound 
	    playSound( 10);
	    answersDone = true;
	    
	    // Counts exact answers 0, 1, 2, 3. On the next one the count is above 2, so it resets and
	    // numberOpponentBoost is set, i.e. on every fourth hit from zero.
	    if( numberHitCount <= 2)
		numberHitCount ++ ;
	    else {
		numberHitCount = 0;
		numberOpponentBoost = true;
	    }
	    
	    setMessage( playerName.toUpperCase() + messages[53], 24);
	    
	} else {
	
	    playSound( 11);
	    answersDone = true;
	    
	    // Same four-step cycle for misses, setting numberOpponentHandicap.
	    if( numberMissCount <= 2)
		numberMissCount ++ ;
	    else {
		numberMissCount = 0;
		numberOpponentHandicap = true;
	    }
	    
	    setMessage(playerName.toUpperCase() + messages[54] + '[' + chosenValue[0] + ']' + messages[39], 24);
	}
	
	startTime = System.currentTimeMillis();
	phaseDuration = 3200;
	
	break;
	
	default:
	
	    // Runs once phase reaches 3. phase = -1 plus the phase++ below restarts at 0 for the next
	    // round.
	    scores[0] += roundPoints[0];
	    scores[1] += roundPoints[1];
	    
	    // reset vars 
	    setState( currentState + 1);
	    phase =  - 1;
	    needsRedraw2 = true;
	    
	    counters[2] = 0;
	    break;
	}
	
	phase ++ ;
	
	needsRedraw2 = false;
    }
    
    // local time-keeping 
    elapsedTime = System.currentTimeMillis() - startTime;
    
    if( System.currentTimeMillis() - startTime > phaseDuration)
	needsRedraw2 = true;
    
    // While phase 3 waits, panel 1 is redrawn as long as the current opponent's sprite frame is
    // below its frame count plus one.
    if( phase == 3 && sprites[opponentIndex].getAnimFrame(0) < sprites[opponentIndex].getAnimLength(0) + 1)
	drawPanel( 1);
    
    //drawing the message to players
    updateMessage();
    
    drawSoftKeyLabels( 225, 223);
    
    needsRedraw = false;
  }
 // end round
  
  // presents choices made by the players and select the closest
  
  private void updateResults() {
    if( needsRedraw2) {
    
	if( needsRedraw) {
	
	    drawChoices( false, 0, 0, false, false);
	    drawDialog( 3);
	    
	    startTime = System.currentTimeMillis() - elapsedTime;
	}
	
	switch(phase) {
	case 0:
	
	    drawChoices( false, 0, 0, false, false);
	    drawDialog( 3);
	    phase ++ ;
	    // falls through
	case 1:
	
	    displayMode = 3;
	
	    drawChoices( true, 3, 7, false, true);
	    // The four branches cover every combination of the two answers matching targetValue, so
	    // exactly one message is set.
	    if( chosenValue[0] == targetValue && chosenValue[1] == targetValue) {	// both players
	    
		setMessage(messages[93], 24);
	    
	} else if( chosenValue[0] != targetValue && chosenValue[1] == targetValue)	// opponent only
	{
	    setMessage(messages[94] + playerNames[opponentIndex].toUpperCase() + messages[95], 24);
	} else if( chosenValue[0] == targetValue && chosenValue[1] != targetValue)	// player only
	{
	    
	    if( quickPlay)
		
		setMessage(messages[94] + playerNames[ playerCharacter].toUpperCase() + messages[95], 24);
	    else
		
		setMessage(messages[94] + playerName.toUpperCase() + messages[95], 24) ;
	    
	} else if( chosenValue[0] != targetValue && chosenValue[1] != targetValue)	// none
	{
	    setMessage(messages[96], 24);
	}
	
	startTime = System.currentTimeMillis();
	phaseDuration = 5000;
	
	break;
	case 2:
	
	    drawDialog( 3);
	    displayMode = 3;
	    sprites[8].resetTimer(3);
	    
	    drawChoices( true, 3, 7, false, true);
	    if( chosenValue[1] == targetValue)
		setMessage(messages[97] + playerNames[opponentIndex].toUpperCase() + messages[98], 24);
	    else
		setMessage(messages[99], 24);
	    
	    // Measured from phase 1's reset of startTime, so this step lasts 3000 ms beyond phase 1's
	    // 5000 ms.
	    phaseDuration = 8000;
	    
	    break;
	    
	default:
	
	    setState( currentState + 1);
	    startTime = System.currentTimeMillis();
	    phase =  - 1;
	    
	    counters[2] = 0;	
	    
	    needsRedraw2 = false;
	    
	    break;
	}
	
	// progress
	needsRedraw2 = !needsRedraw2;
	
	// The preceding toggle normally clears needsRedraw2 after a step. Because the default step
	// sets it false first, the toggle turns it true, so the restarted phase 0 runs on the very
	// next frame.
	phase ++ ;
    }
    
    // local time-keeping 
    elapsedTime = System.currentTimeMillis() - startTime;
    
    if( System.currentTimeMillis() - startTime > phaseDuration)
	needsRedraw2 = true;
    
    // After phase 1 has run, the choices are redrawn every frame so messages do not leave them
    // overdrawn.
    if( phase >  1) {
	drawChoices( true, 3, 7, false, true);
    }
    
    //drawing the message to players
    updateMessage();
    drawSoftKeyLabels( 225, 223);
    
    needsRedraw = false;
  }

  
  /** Types out the solution steps (hintList) of the numbers round. */
  private void updateSolutionScreen() {
    // Initial draw: clears the number frames, draws the six starting numbers and the target, opens
    // the hint frame and resets typing to the first line.
    if( needsRedraw2) {
    
	hintLine = 0;
	
	// (mainly) to clear numbers frames 
	drawChoices( false, 0, 0, false, false);
	
	drawDialog( 0);
	for( int j = 0; j < 6; j ++ ) {
	    // Buttons are placed one pixel narrower than their frame so neighbours share an edge. Each
	    // number is drawn at the centre of its button.
	    tileSprite.drawFrame(graphics, 1, 1 + j * (getSpriteWidth(tileSprite, 1 ) - 1), 4, 0);
	    textFont.drawString("" + slotValues[j], 1 + j * (getSpriteWidth(tileSprite, 1) - 1) + ((getSpriteWidth(tileSprite, 1) - 1) >> 1) + 1,
	    4 + (getSpriteHeight(tileSprite, 6) >> 1), 3);
	}
	
	// target value box 
	tileSprite.drawFrame(graphics, 6, 99, 4, 0);
	
	textFont.setPalette( 2);
	textFont.drawString( "" + targetValue, 112, 4 + (getSpriteHeight(tileSprite, 6) >> 1),
	3);
	
	textFont.setPalette( 0);
	
	// show help dialog
	drawRuledBox( 1, 42, 90, 90);
	// Shows the opponent's icon when the opponent hit the target, otherwise frame 3.
	portraitSprite.drawFrame(graphics,  ( chosenValue[1] == targetValue) ? opponentIndex + 5 : 3, 2, 42 - (getSpriteHeight(portraitSprite, 5) >> 1), 0);
	
	drawSoftKeyLabels( 222, 225);
	
	startTime = System.currentTimeMillis();
	
	counters[2] = 0;	// reset counter
	needsRedraw2 = false;
	
	// On a fresh entry the hints are typed out. On a repaint, allHintsShown keeps its value, so hints
	// already shown in full stay that way.
	if( ! needsRedraw)
	    allHintsShown = false;
    }
    
    // either show all lines at once or type them out word by word
    if( allHintsShown)
    	for (int p=0;p<operandCount;p++){
    		// Spaces become char 0 before drawing. Rows are spaced by the width of glyph 2 plus 4
    		// pixels.
    		answerFont.drawString(hintList[p].replace(' ',(char)0),8,42 + getSpriteHeight(portraitSprite, 5)  + (p) * (answerFont.getCharWidth(2) + 4),Graphics.TOP|Graphics.LEFT);
    	}
    else
	if( counters[2] == 0) {
	    // One word is revealed every 300 ms. Because startTime is reset on each tick, the 5000 ms
	    // exit below counts from the last tick.
	    if( (System.currentTimeMillis() - startTime) > 300) {
		startTime = System.currentTimeMillis();
		
		if(  counters[2] == 0) {
		
		    if( hintLine < operandCount)
		{
		    if( revealedLength < hintList[hintLine].length()) {
			// advance to the next word, ignoring the last char
			int spaceIndex;
			// The search skips the last character and starts at revealedLength. For "ADD TWO
			// NUMBERS." from 0 it finds 3, then from 4 it finds 3 again (7), then no space, so the
			// whole 16 characters are taken.
			if(( spaceIndex = hintList[hintLine].substring( revealedLength, hintList[hintLine].length() - 1).trim().indexOf(' ')) > 0)	// found space 
			    revealedLength += spaceIndex;
			else	// no space
			    revealedLength = hintList[hintLine].length();
		    }
		    
		    if( revealedLength > hintList[hintLine].length())
		    	revealedLength = hintList[ hintLine].length() ;
		    
		    // The post-increment moves revealedLength past the space just reached, so the next search
		    // starts at the next word.
		    answerFont.drawString( hintList[hintLine].substring( 0, revealedLength ++ ).replace(' ',(char)0),8,42 + getSpriteHeight(portraitSprite, 5)  + hintLine * (answerFont.getCharWidth(2) + 4),Graphics.TOP|Graphics.LEFT);
		    
		} else {
		    counters[2] = 1;
		    
		    revealedLength = 0;
		}
		
		// Once the whole line is shown (revealedLength 17 > 16 in the example), typing moves to the
		// next line from 0.
		if( hintLine<operandCount && revealedLength >= hintList[hintLine].length()) {
		
		    hintLine++;
		    
		    revealedLength = 0;
		}
	    }
	}
    }
    
    // Five seconds after the last typing tick, or after the initial draw, the screen hands over to
    // state 59 and resets its phase and counters.
    if( (System.currentTimeMillis() - startTime) > 5000) {
    
	setState( 59);
	
	phase = 0;
	counters[2] = 0;
	counters[1] = 0;
	needsRedraw2 = true;
    }
    
    drawSoftKeyLabels( 225, 223);
    
    needsRedraw = false;
  }

  
  /* dialog that summarizes the points awarded in the round */
  
  private void updateMessageScreen() {
    // Summarises round points, then steps through result-screen updates, a slide-out and the next
    // state. Steps run when needsRedraw2 is set. Between steps only the region under the title is
    // refreshed.
    if( needsRedraw) {
    
	drawOverlay( false);
	
	if( phase < 2)	
	    drawBox( 3, true);
    }
    
    if( needsRedraw2) {
    
	displayMode =  -1;
	    
	// displayMode is set to -1 before any step.
	switch(phase) {
	case 0:
	
	    graphics.setClip(0, 0, 128, 160);
	    drawOverlay(false);
	    
	    drawBox( 3, true);
	    
	    counters[1] = 0;
	    gameOver = false;
	    
	    // Points are scored only in a career, not in quick play.
	    if( ! quickPlay) {
	    scorePoints(true);}
	    
	    if( gameMode != 2) {
	    
		answer1 = "";
		answer2 = "";
	    }
	    
	    phase ++ ;
	    // falls through
	case 1:
	
	    answersDone = false;
	    
	    // Sound 14 plays once per hasSeven, which is then cleared. Otherwise a bonus plays 13 and
	    // no bonus plays 12.
	    if( bonusReady) {
		if( hasSeven){
		
		    playSound(14);
		    hasSeven = false;
		}//end if
		else{
		
		    playSound(13);
		}
	    } else
		playSound(12);
	    
	    // display point awards summary 
	    
	    if( (( roundPoints[0]) >  0) && (( roundPoints[ 1] ) > 0))
		setMessage(messages[85], 6);
	    else {
	    
		// When both or neither player scored, the shared message is used. Otherwise the scorer's
		// name and points are shown.
		if(( roundPoints[0]) > 0)
		    setMessage(playerName.toUpperCase() + messages[87] + '[' + roundPoints[0] + ']' + messages[86], 6);
		else if(( roundPoints[1]) > 0) {
		
		    setMessage(playerNames[opponentIndex].toUpperCase() + messages[87] + '[' + roundPoints[1] + ']' + messages[86], 6);
		} else
		    setMessage(messages[85], 6);
		
	    }
	    
	    startTime = System.currentTimeMillis();
	    phaseDuration = 3200;
	    
	    break;
	case 2:
	
	    // When stageNumber + 1 exceeds the level count for the current difficulty (difficulty2
	    // is 1-based), an extra message holds the screen until 7700 ms after phase 1 began.
	    if( ! quickPlay)
	    	if( (stageNumber + 1) > levelData[difficulty2 - 1].length) {
			
			drawBox( 3, true);
			
			setMessage(messages[88], 6);
			phaseDuration = 7700;	
			
	    	}
	    
	    break;
	
	default:
	    
	    // phase-- cancels the shared phase++, so stepResultScreen is called on each due step until
	    // it returns true.
	    if( ! gameOver) {
		
		setMessage("", 24);
		
		gameOver = stepResultScreen( );
		
		// repeat this step
		phase --;
		
	    } else if(counters[2] <= 6) {
	    	
	    	// After the result steps, the panel slides in seven steps, counters[2] 1 to 7, then
	    	// the final branch runs.
	    	setMessage( "", 24);
	    	counters[2]++ ;
	    	slidePanel(0, 0, 128, 160, counters[2], true);
	    	
	    }//end else
	    else {
	    	
	    	// A score gap of 40 overrides the state chosen here. For example, 52 against 10 is a
	    	// gap of 42, which sets state 76 and resets stageNumber.
	    	if( quickPlay) {
	    	    setState( 38);
	    	} else {
	    	
	    	    advanceStage();}
	    	
	    	if( (( scores[0] - scores[1]) >= 40) || (( scores[1] - scores[0]) >= 40)) {
	    	    
	    	    setState( 76);
	    	    stageNumber = 0;
	    	}
		
		answer1 = "";
		answer2 = "";
	    	phase =  - 1;
	    	needsRedraw2 = true;	
			
	    	counters[2] = 0;
	    	
	    }
	    break;
	} // end step
	
	phase ++ ;
	needsRedraw2 = false;
    } // next level
    else {
    
	if( messageText.trim().length() > 0) {
	    // Clips to the strip under the title: centred on x 64, the width of title frame 0, from 5
	    // pixels above the title's bottom at y 90 down to the screen bottom at 160.
	    graphics.setClip( 64 - getSpriteWidth(presenterSprite, 0)/2 , 90 + presenterSprite.getPartY(0, 0) - 5,getSpriteWidth(presenterSprite, 0),160-(90 + presenterSprite.getPartY(0, 0) - 5));
	    drawPresenter(true,2, false);
	    panelSprite.drawFrame(graphics, 21,  64, 30, 0);
	    
	} else {
	    
	    graphics.setClip(64 - getSpriteWidth(presenterSprite, 0)/2 , 90 + presenterSprite.getPartY(0, 0) - 5,getSpriteWidth(presenterSprite, 0),160-( 90 + presenterSprite.getPartY(0, 0) - 5));
	    drawOverlay(false);
	    
	    if( phase < 3)
		panelSprite.drawFrame( graphics, 21,  64, 30, 0);
	    
	}
	
	// Restores the full 128x160 clip so messages drawn afterwards are not cut off.
	graphics.setClip(0, 0, 128, 160);
    }
    
    // startTime is not reset in the default step, so once the time has passed, each later frame
    // runs one more step.
    if( (System.currentTimeMillis() - startTime) > phaseDuration)
	needsRedraw2 = true;
    
    updateMessage();
    drawSoftKeyLabels( 225, 223);
    
    needsRedraw = false;
  }

    /*
     * Draws three screens of a turn-based game on a 128x160 Canvas: an eight-item selection grid, a
     * turn intro that animates two players into place over several calls, and a match screen with both
     * names, scores and a difficulty line. Each paint method is meant to be called repeatedly.
     * needsRedraw2 triggers a one-time full layout, and needsRedraw marks a repaint request that must
     * not reset progress; each method clears the flags it consumes. Multi-call animations step through
     * counters[1] as the stage and counters[0] as the frame within that stage, with gameOver keeping
     * them running. All state is static and shared through public fields.
     */


    /*
     * Almost every field and method is static, so one set of screen state is shared by the whole game
     * rather than held per instance.
     */


    /**
     * Paints the eight-item grid when needsRedraw2 is set, then keeps calling updateItemGrid on
     * each call until it returns true.
     */
    private static void paintSelection() {
        if(needsRedraw2) {
            clearScreen();
            drawBackground();
            menuFont.setPalette(0);
            menuFont.drawString(messages[44], 64, 8, 3);
            // A repaint request keeps the current selection; only a fresh entry with needsRedraw
            // false moves it back to the first item.
            if(!needsRedraw)
                menuSelection = 0;
            counters[0] = 0;
            counters[1] = 0;
            // gameOver is the running flag for updateItemGrid further down; the full paint always
            // restarts it.
            gameOver = true;
            // two rows of four items
            for(int i = 0; i < 2; i++) {
                for(int j = 0; j < 4; j++) {
                    // Unselected items get frame 0 drawn over the icon, while the selected item
                    // gets frame 15 underneath it instead.
                    if(j + 4 * i != menuSelection) {
                        if(i == 0) {
                            // Row 0 compares blockedItems[0] with the column j alone, while row 1
                            // compares blockedItems[1] with the full index, so blockedItems[1]
                            // must be 4..7 to match anything.
                            if(blockedItems[0] == j) {
                                // Until achieved[7] is set, the row-0 blocked slot shows frame 16
                                // with cursorSprite frame 0 in place of its item icon. Row 1 does
                                // the same with frame 17 and achieved[8].
                                if(!achieved[7]) {
                                    // x centres the frame-5-width icon in a 32-pixel column,
                                    // putting the centres at 16, 48, 80 and 112. Row 0 sits so its
                                    // bottom edge lands 6 pixels above y = 48; row 1 starts at y =
                                    // 54.
                                    portraitSprite.drawFrame(graphics, 16, (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (48 - getSpriteHeight(portraitSprite, 5) - 6), 0);
                                    cursorSprite.drawFrame(graphics, 0, (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (48 - getSpriteHeight(portraitSprite, 5) - 6), 0);
                                } else {
                                    portraitSprite.drawFrame(graphics, j + ((4 * i) + 5), (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (48 - getSpriteHeight(portraitSprite, 5) - 6), 0);
                                }
                                portraitSprite.drawFrame(graphics, 0, (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (48 - getSpriteHeight(portraitSprite, 5) - 6), 0);
                            } else {
                                portraitSprite.drawFrame(graphics, j + ((4 * i) + 5), (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (48 - getSpriteHeight(portraitSprite, 5) - 6), 0);
                                portraitSprite.drawFrame(graphics, 0, (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (48 - getSpriteHeight(portraitSprite, 5) - 6), 0);
                            }
                        } else {
                            if(blockedItems[1] == j + (4 * i)) {
                                if(!achieved[8]) {
                                    portraitSprite.drawFrame(graphics, 17, (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (54), 0);
                                    cursorSprite.drawFrame(graphics, 0, (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (54), 0);
                                } else {
                                    portraitSprite.drawFrame(graphics, j + ((4 * i) + 5), (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (54), 0);
                                }
                                portraitSprite.drawFrame(graphics, 0, (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (54), 0);
                            } else {
                                portraitSprite.drawFrame(graphics, j + ((4 * i) + 5), (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (54), 0);
                                portraitSprite.drawFrame(graphics, 0, (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (54), 0);
                            }
                        }
                    } else {
                        // The selected slot always shows its normal item icon, even when it is a
                        // blocked one still not unlocked.
                        if(i == 0) {
                            portraitSprite.drawFrame(graphics, 15, (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (48 - getSpriteHeight(portraitSprite, 5) - 6), 0);
                            portraitSprite.drawFrame(graphics, j + ((4 * i) + 5), (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (48 - getSpriteHeight(portraitSprite, 5) - 6), 0);
                        } else {
                            portraitSprite.drawFrame(graphics, 15, (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (54), 0);
                            portraitSprite.drawFrame(graphics, j + ((4 * i) + 5), (16 - (getSpriteWidth(portraitSprite, 5) >> 1)) + j * 32, (54), 0);
                        }
                    }
                }
            }
            // Picking a still-locked item clears a strip one font line high along the bottom-left
            // 64 pixels, then draws with 225 instead of 226. The screen-wide clip is restored
            // before drawing, because drawBackground runs under the narrowed clip.
            if((!achieved[7] && menuSelection == blockedItems[0]) || (!achieved[8] && menuSelection == blockedItems[1])) {
                graphics.setClip(0, 160 - menuFont.getHeight() - 3, 64, menuFont.getHeight() + 2);
                drawBackground();
                graphics.setClip(0, 0, 128, 160);
                drawSoftKeyLabels(225, 221);
            } else
                drawSoftKeyLabels(226, 221);
            needsRedraw2 = false;
        }
        // This wrap runs after painting, so a selection moved past 7 elsewhere is folded back
        // before the next full paint; 9 becomes 1, for example.
        if(menuSelection >= 8)
            menuSelection %= 8;
        // Once updateItemGrid returns true, gameOver becomes false and the call stops.
        if(gameOver)
            gameOver = !updateItemGrid();
        needsRedraw = false;
    }


    /**
     * Runs the turn intro in three stages over many calls: both players slide in, the frame-3
     * overlay drops into place, and then the player frames blink. Positions are offsets from
     * versusLayout.getPartX/getPartY added to the screen centre (64, 80).
     */
    private static void paintTurn() {
        if(needsRedraw2) {
            clearScreen();
            drawBackground();
            // Only a fresh entry restarts the animation. A repaint during it keeps counters[1] and
            // gameOver, so the sequence resumes where it was.
            if(!needsRedraw) {
                counters[1] = 0;
                gameOver = true;
                firstPlayerTurn = false;
            }
            // Once matchLost is set, the opponent is no longer taken from turnOrder and keeps its
            // last value.
            if(!matchLost)
                opponentIndex = turnOrder[roundIndex];
            // Runs after opponentIndex is read from turnOrder, and only on a fresh entry in quick
            // play.
            if(quickPlay && !needsRedraw) {
                pickNewOpponent();
            }
            menuFont.setPalette(0);
            menuFont.drawString(messages[47], 64, 8, 3);
            drawSoftKeyLabels(222, 221);
            smallFont.setPalette(0);
            needsRedraw2 = false;
        }
        // Draws the final still layout in one go when a repaint arrives with no animation running.
        // It also ends any pending first-turn state, so the stage switch below is skipped until
        // gameOver is set again.
        if((needsRedraw && !gameOver) || firstPlayerTurn) {
            clearScreen();
            drawBackground();
            menuFont.drawString(messages[47], 64, 8, 3);
            sprites[playerCharacter].drawFrame(graphics,
                    0,
                    64 + versusLayout.getPartX(0, 2) + (getSpriteWidth(menuSprite, 4) >> 1),
                    80 + versusLayout.getPartY(0, 2) + getSpriteHeight(menuSprite, 4),
                    0);
            menuSprite.drawFrame(graphics,
                    4,
                    (64 + versusLayout.getPartX(0, 2) + (getSpriteWidth(menuSprite, 4) >> 1)),
                    (80 + versusLayout.getPartY(0, 2) + getSpriteHeight(menuSprite, 4)),
                    0);
            sprites[opponentIndex].drawFrame(graphics,
                    0,
                    (64 + versusLayout.getPartX(0, 4) + (getSpriteWidth(menuSprite, 4) >> 1)),
                    (80 + versusLayout.getPartY(0, 4) + getSpriteHeight(sprites[opponentIndex], 0)),
                    0);
            menuSprite.drawFrame(graphics,
                    4,
                    (64 + versusLayout.getPartX(0, 4) + (getSpriteWidth(menuSprite, 4) >> 1)),
                    (80 + versusLayout.getPartY(0, 4) + getSpriteHeight(sprites[opponentIndex], 0)),
                    0);
            smallFont.drawString(playerName.toUpperCase(),
                    64 + versusLayout.getPartX(0, 3),
                    80 + versusLayout.getPartY(0, 3),
                    20);
            smallFont.drawString(playerNames[opponentIndex].toUpperCase(),
                    64 + versusLayout.getPartX(0, 5),
                    80 + versusLayout.getPartY(0, 5),
                    20);
            menuSprite.drawFrame(graphics,
                    3,
                    64 + versusLayout.getPartX(0, 6),
                    (80 + versusLayout.getPartY(0, 6)),
                    0);
            drawSoftKeyLabels(222, 221);
            gameOver = false;
            firstPlayerTurn = false;
        } else if(gameOver) {
            switch(counters[1]) {
                default:
                    break;
                case 0:
                    // slide both players in from the sides
                    if(counters[0] < 3) {
                        // The clip covers the band from the right-hand name down through the
                        // left-hand name plus 3 pixels, so only that band is cleared before each
                        // slide frame.
                        graphics.setClip(0, 80 + versusLayout.getPartY(0, 5), 128, versusLayout.getPartY(0, 3) - versusLayout.getPartY(0, 5) + versusLayout.getPartHeight(0, 5) + 3);
                        drawBackground();
                        graphics.setClip(0, 0, 128, 160);
                        sprites[playerCharacter].drawFrame(graphics,
                                0,
                                (64 + versusLayout.getPartX(0, 2) + (getSpriteWidth(menuSprite, 4) >> 1) - (2 - counters[0]) * 21),
                                (80 + versusLayout.getPartY(0, 2) + getSpriteHeight(menuSprite, 4)),
                                0);
                        menuSprite.drawFrame(graphics,
                                4,
                                (64 + versusLayout.getPartX(0, 2) + (getSpriteWidth(menuSprite, 4) >> 1) - (2 - counters[0]) * 21),
                                (80 + versusLayout.getPartY(0, 2) + getSpriteHeight(menuSprite, 4)),
                                0);
                        sprites[opponentIndex].drawFrame(graphics,
                                0,
                                (64 + versusLayout.getPartX(0, 4) + (getSpriteWidth(menuSprite, 4) >> 1) + (2 - counters[0]) * 21),
                                (80 + versusLayout.getPartY(0, 4) + getSpriteHeight(sprites[opponentIndex], 0)),
                                0);
                        menuSprite.drawFrame(graphics,
                                4,
                                (64 + versusLayout.getPartX(0, 4) + (getSpriteWidth(menuSprite, 4) >> 1) + (2 - counters[0]) * 21),
                                (80 + versusLayout.getPartY(0, 4) + getSpriteHeight(sprites[opponentIndex], 0)),
                                0);
                        smallFont.drawString(playerName.toUpperCase(),
                                (64 + versusLayout.getPartX(0, 3) - (2 - counters[0]) * 21),
                                80 + versusLayout.getPartY(0, 3),
                                20);
                        smallFont.drawString(playerNames[opponentIndex].toUpperCase(),
                                64 + versusLayout.getPartX(0, 5) + (2 - counters[0]) * 21,
                                80 + versusLayout.getPartY(0, 5),
                                20);
                        counters[0]++;
                    } else {
                        counters[0] = 0;
                        counters[1]++;
                    }
                    break;

                case 1:
                    // A repaint during stage 1 first rebuilds the settled players and names, which
                    // stage 0 has already placed.
                    if(needsRedraw) {
                        sprites[playerCharacter].drawFrame(graphics,
                                0,
                                64 + versusLayout.getPartX(0, 2) + (getSpriteWidth(menuSprite, 4) >> 1),
                                80 + versusLayout.getPartY(0, 2) + getSpriteHeight(menuSprite, 4),
                                0);
                        menuSprite.drawFrame(graphics,
                                4,
                                64 + versusLayout.getPartX(0, 2) + (getSpriteWidth(menuSprite, 4) >> 1),
                                80 + versusLayout.getPartY(0, 2) + getSpriteHeight(menuSprite, 4),
                                0);
                        sprites[opponentIndex].drawFrame(graphics,
                                0,
                                64 + versusLayout.getPartX(0, 4) + (getSpriteWidth(menuSprite, 4) >> 1),
                                80 + versusLayout.getPartY(0, 4) + getSpriteHeight(sprites[opponentIndex], 0),
                                0);
                        menuSprite.drawFrame(graphics,
                                4,
                                64 + versusLayout.getPartX(0, 4) + (getSpriteWidth(menuSprite, 4) >> 1),
                                80 + versusLayout.getPartY(0, 4) + getSpriteHeight(sprites[opponentIndex], 0),
                                0);
                        smallFont.drawString(playerName.toUpperCase(),
                                64 + versusLayout.getPartX(0, 3),
                                80 + versusLayout.getPartY(0, 3),
                                20);
                        smallFont.drawString(playerNames[opponentIndex].toUpperCase(),
                                64 + versusLayout.getPartX(0, 5),
                                80 + versusLayout.getPartY(0, 5),
                                20);
                    }
                    // drop in the frame 3 overlay from below
                    if(counters[0] < 2) {
                        graphics.setClip(64 + versusLayout.getPartX(0, 6), 80 + versusLayout.getPartY(0, 6) + 40, getSpriteWidth(menuSprite, 3), getSpriteHeight(menuSprite, 3));
                        drawBackground();
                        graphics.setClip(0, 0, 128, 160);
                        // The names are drawn again after drawBackground, because the cleared
                        // rectangle may overlap them.
                        smallFont.drawString(playerName.toUpperCase(),
                                64 + versusLayout.getPartX(0, 3),
                                80 + versusLayout.getPartY(0, 3),
                                20);
                        smallFont.drawString(playerNames[opponentIndex].toUpperCase(),
                                64 + versusLayout.getPartX(0, 5),
                                80 + versusLayout.getPartY(0, 5),
                                20);
                        menuSprite.drawFrame(graphics,
                                3,
                                (64 + versusLayout.getPartX(0, 6)),
                                (80 + versusLayout.getPartY(0, 6) + (1 - counters[0]) * 40),
                                0);
                        counters[0]++;
                    } else {
                        counters[0] = 0;
                        counters[1]++;
                    }
                    break;

                case 2:
                    // A repaint during stage 2 restores everything, including the overlay that is
                    // now in place.
                    if(needsRedraw) {
                        sprites[playerCharacter].drawFrame(graphics,
                                0,
                                (64 + versusLayout.getPartX(0, 2) + (getSpriteWidth(menuSprite, 4) >> 1)),
                                (80 + versusLayout.getPartY(0, 2) + getSpriteHeight(menuSprite, 4)),
                                0);
                        menuSprite.drawFrame(graphics,
                                4,
                                (64 + versusLayout.getPartX(0, 2) + (getSpriteWidth(menuSprite, 4) >> 1)),
                                (80 + versusLayout.getPartY(0, 2) + getSpriteHeight(menuSprite, 4)),
                                0);
                        sprites[opponentIndex].drawFrame(graphics,
                                0,
                                (64 + versusLayout.getPartX(0, 4) + (getSpriteWidth(menuSprite, 4) >> 1)),
                                (80 + versusLayout.getPartY(0, 4) + getSpriteHeight(sprites[opponentIndex], 0)),
                                0);
                        menuSprite.drawFrame(graphics,
                                4,
                                (64 + versusLayout.getPartX(0, 4) + (getSpriteWidth(menuSprite, 4) >> 1)),
                                (80 + versusLayout.getPartY(0, 4) + getSpriteHeight(sprites[opponentIndex], 0)),
                                0);
                        smallFont.drawString(playerName.toUpperCase(),
                                64 + versusLayout.getPartX(0, 3),
                                80 + versusLayout.getPartY(0, 3),
                                20);
                        smallFont.drawString(playerNames[opponentIndex].toUpperCase(),
                                64 + versusLayout.getPartX(0, 5),
                                80 + versusLayout.getPartY(0, 5),
                                20);
                        menuSprite.drawFrame(graphics,
                                3,
                                (64 + versusLayout.getPartX(0, 6)),
                                (80 + versusLayout.getPartY(0, 6)),
                                0);
                    }
                    // blink the player frames
                    if(counters[0] < 9) {
                        // Only even frames draw, so each state holds for two calls. counters[0] /
                        // 2 % 2 gives 0, 1, 0, 1, 0 for frames 0, 2, 4, 6 and 8. The sequence
                        // therefore ends on the full players, and frame 9 finishes the animation.
                        if(counters[0] % 2 == 0) {
                            if(counters[0] / 2 % 2 == 0) {
                                // Clears the band spanning both player positions with 2 pixels of
                                // margin, then redraws both players and the overlay in full.
                                graphics.setClip(0, 80 + versusLayout.getPartY(0, 4) - 2, 128, versusLayout.getPartY(0, 2) - versusLayout.getPartY(0, 4) + versusLayout.getPartHeight(0, 4) + 4);
                                drawBackground();
                                graphics.setClip(0, 0, 128, 160);
                                sprites[playerCharacter].drawFrame(graphics,
                                        0,
                                        (64 + versusLayout.getPartX(0, 2) + (getSpriteWidth(menuSprite, 4) >> 1)),
                                        (80 + versusLayout.getPartY(0, 2) + getSpriteHeight(menuSprite, 4)),
                                        0);
                                menuSprite.drawFrame(graphics,
                                        4,
                                        (64 + versusLayout.getPartX(0, 2) + (getSpriteWidth(menuSprite, 4) >> 1)),
                                        (80 + versusLayout.getPartY(0, 2) + getSpriteHeight(menuSprite, 4)),
                                        0);
                                sprites[opponentIndex].drawFrame(graphics,
                                        0,
                                        (64 + versusLayout.getPartX(0, 4) + (getSpriteWidth(menuSprite, 4) >> 1)),
                                        (80 + versusLayout.getPartY(0, 4) + getSpriteHeight(sprites[opponentIndex], 0)),
                                        0);
                                menuSprite.drawFrame(graphics,
                                        4,
                                        (64 + versusLayout.getPartX(0, 4) + (getSpriteWidth(menuSprite, 4) >> 1)),
                                        (80 + versusLayout.getPartY(0, 4) + getSpriteHeight(sprites[opponentIndex], 0)),
                                        0);
                                menuSprite.drawFrame(graphics,
                                        3,
                                        (64 + versusLayout.getPartX(0, 6)),
                                        (80 + versusLayout.getPartY(0, 6)),
                                        0);
                            } else {
                                // On the alternate state, menuSprite frame 5 is drawn at
                                // both player positions instead of the players.
                                menuSprite.drawFrame(graphics,
                                        5,
                                        (64 + versusLayout.getPartX(0, 2) + (getSpriteWidth(menuSprite, 4) >> 1)),
                                        (80 + versusLayout.getPartY(0, 2) + getSpriteHeight(menuSprite, 4)),
                                        0);
                                menuSprite.drawFrame(graphics,
                                        5,
                                        (64 + versusLayout.getPartX(0, 4) + (getSpriteWidth(menuSprite, 4) >> 1)),
                                        (80 + versusLayout.getPartY(0, 4) + getSpriteHeight(sprites[opponentIndex], 0)),
                                        0);
                            }
                        }
                        counters[0]++;
                    } else {
                        // Finishing stage 2 clears gameOver, which stops the switch. Later
                        // repaints then take the still-layout path above.
                        counters[1] = counters[0] = 0;
                        gameOver = false;
                    }
                    break;
            }
        }
        needsRedraw = false;
    }


    /**
     * Steps through phase once per call while needsRedraw2 is set: phase 0 paints the match
     * screen, and phase 1 calls advanceStage.
     */
    private static void paintMatchScreen() {
        if(needsRedraw2) {
            // phase was already advanced after the last paint, so a repaint steps it back and the
            // same phase is drawn again.
            if(needsRedraw)
                phase--;
            switch(phase) {
                case 0:
                    clearScreen();
                    // The names are drawn at x = 32 and x = 96, the quarter points of the
                    // 128-pixel width, under sprites placed one third of their height below the
                    // centre line. For a sprite 30 pixels high, the sprites sit at y = 90 and the
                    // names at y = 92.
                    panelSprite.drawFrame(graphics, 1, 64, 80, 0);
                    menuFont.setPalette(1);
                    panelSprite.drawFrame(graphics, 4, 64, 80, 0);
                    cursorSprite.drawFrame(graphics, 6, 64, 80, 0);
                    // Puts hudSprite frame 6 above the left player. Its bottom lies 2 pixels
                    // above the point two thirds of the sprite height above y = 80.
                    hudSprite.drawFrame(graphics, 6, 32, (80 - (getSpriteHeight(sprites[playerCharacter], 0) * 2) / 3) - getSpriteHeight(hudSprite, 6) - 2, 0);
                    sprites[playerCharacter].drawFrame(graphics, 0, 32, 80 + getSpriteHeight(sprites[playerCharacter], 0) / 3, 0);
                    sprites[opponentIndex].drawFrame(graphics, 0, 96, 80 + getSpriteHeight(sprites[playerCharacter], 0) / 3, 0);
                    if(quickPlay)
                        menuFont.drawString(messages[42].toUpperCase() + " " + difficulty2, 64, 24, 3);
                    else
                        menuFont.drawString(messages[41].toUpperCase() + " " + difficulty2, 64, 24, 3);
                    menuFont.drawString(playerName.toUpperCase(), 32, 80 + getSpriteHeight(sprites[playerCharacter], 0) / 3 + 2, 17);
                    menuFont.drawString(playerNames[opponentIndex].toUpperCase(), 96, 80 + getSpriteHeight(sprites[playerCharacter], 0) / 3 + 2, 17);
                    bannerFont.drawString("" + scores[0], 32, 80 + getSpriteHeight(sprites[playerCharacter], 0) / 3 + ((3 * menuFont.getLineHeight(2))), 33);
                    bannerFont.drawString("" + scores[1], 96, 80 + getSpriteHeight(sprites[playerCharacter], 0) / 3 + ((3 * menuFont.getLineHeight(2))), 33);
                    if(!quickPlay) {
                        // Shows 4 - difficulty2 with messages[267] while that count is above 1.
                        // Otherwise it shows the fixed text "1 " with messages[266], so
                        // difficulty2 = 1 gives "3 " and difficulty2 = 3 or 4 gives "1 ".
                        menuFont.drawString((4 - difficulty2) > 1 ? (4 - difficulty2) + " " + messages[267] : "1 " + messages[266], 64, 136, 3);
                    }
                    // The text drawn after setPalette(1) earlier used palette 1 of menuFont;
                    // palette 0 is restored before later drawing.
                    menuFont.setPalette(0);
                    if(!quickPlay) {
                        // promotionSeen is cleared before persistRecordStore(true) runs, so that
                        // call sees it false. Quick play skips both steps.
                        promotionSeen = false;
                        persistRecordStore(true);
                    }
                    drawSoftKeyLabels(222, 225);
                    break;

                case 1:
                    // Setting phase to -1 and needsRedraw2 to false here is undone by the shared
                    // steps after the switch. phase ends at 0 and needsRedraw2 ends true, so the
                    // next call paints phase 0 again.
                    advanceStage();
                    phase = -1;
                    needsRedraw2 = false;
                    break;

                default:
                    break;
            }
            phase++;
            menuFont.setPalette(0);
            // After phase 0, this toggle turns needsRedraw2 off, so the screen stays put until
            // something sets the flag again.
            needsRedraw2 = !needsRedraw2;
        }
        needsRedraw = false;
    }

    /*
     * Drives the per-frame screen sequences of a word game: an intro, a hint sequence that picks the
     * second answer, an answer check that scores the round, and a two-page level summary. Each update
     * method is called once per frame and runs a `switch` on the shared static `phase` only while
     * `needsRedraw2` is set. Afterwards it increments `phase` and restarts the timer from `startTime`
     * and `phaseDuration`. `needsRedraw` asks for a full repaint, after which `startTime` is rebased
     * from `elapsedTime` so that time already spent in the phase is kept. A sequence ends by passing
     * the next state number to `setState` and setting `phase` to -1, which the trailing increment
     * turns into 0 for the next screen. All drawing goes through the static `graphics` with a 128x160
     * clip.
     */


    /*
     * Screen progress lives in static fields, so every update method reads and writes the same
     * `phase`, timers and `counters`. Only one of these sequences can be in progress at a time without
     * corrupting the others.
     */


	/**
	 * Shows the rules page of `gameMode` 2 (letters) or 1 (numbers); any other mode draws nothing.
	 */
	private void drawRulesPage() {
		if (gameMode == 2) {
			drawTextPage(139, 3);
		} else if (gameMode == 1) {
			drawTextPage(145, 3);
		}
	}


	/**
	 * The phases run in order: 0 slides the panel in, 1 shows the opening text for 6 s, 2 clears
	 * it, 3 repeats while `animateRoundTitle()` returns true, 4 draws the two prompts, and 5 blinks
	 * a prompt. Phase 5 always steps back, so this method never moves past it by itself. Any
	 * higher phase reaches `default`, which resets the round and board and picks the next state.
	 */
	private void updateIntroScreen() {
		continuePending = true;
		if (needsRedraw) {
			drawOverlay(false);
			if (phase == 1) {
				drawBox(3, true);
			}

			// Zeroing the duration on a repaint makes the current phase expire at the next check,
			// so a repaint moves the intro on instead of resuming its timer.
			phaseDuration = 0;
			startTime = System.currentTimeMillis() - elapsedTime;
			// The overlay drawn above erases the two prompts of phase 4, so they are drawn again
			// once that phase has been reached.
			if (phase > 3) {
				bannerFont.drawString(messages[29], 64, 78 + bannerFont.getHeight(), 33);
				bannerFont.drawString(messages[30], 64, 82 + bannerFont.getHeight(), 17);
			}
		}

		if (needsRedraw2) {

			displayMode = -1;
			switch (phase) {
			default:
				resetRound();
				resetBoard();
				// State 78 is chosen on the first resumed game (`firstRun` is then cleared) and
				// for a new game at `difficulty2` 1. Every other case goes to state 62.
				if (quickPlay && firstRun) {
					setState(78);
					firstRun = false;
				} else if (!quickPlay && difficulty2 == 1) {
					setState(78);
				} else {
					setState(62);
				}
				phase = -1;
				needsRedraw2 = true;
				counters[2] = 0;
				break;
			case 0:
				graphics.setClip(0, 0, 128, 160);
				startTime = System.currentTimeMillis();
				drawBox(3, true);
				phaseDuration = 0;
				counters[0] = 0;
				counters[1] = 0;
				animFrame2 = 0;
				// Slide the panel in over several frames
				if (counters[2] <= 6) {
					drawOverlay(false);
					setMessage("", 24);
					counters[2]++;
					slidePanel(0, 0, 128, 160, counters[2], false);
					phase--;
				}
				break;

			case 1: {
				counters[2] = 1;
				String text;
				if (!quickPlay) {
					text = messages[92];
				} else if (firstRun) {
					text = messages[75] + messages[76] + " " + messages[83] + messages[39];
				} else {
					text = messages[74] + messages[83] + " " + messages[81] + messages[39];
				}
				setMessage(text, 6);
				startTime = System.currentTimeMillis();
				phaseDuration = 6000;
				break;
			}

			case 2:
				setMessage("", 24);
				drawOverlay(false);
				break;
			case 3:
				if (animateRoundTitle()) {
					setMessage("", 24);
					phase--;
				}
				break;

			case 4:
				drawOverlay(false);
				setMessage("", 6);
				bannerFont.drawString(messages[29], 64, 78 + bannerFont.getHeight(), 33);
				bannerFont.drawString(messages[30], 64, 82 + bannerFont.getHeight(), 17);
				break;
			// Blinking prompt
			case 5:
				// With `frameCounter % 9 >= 4` the text shows on 5 of every 9 frames. On the other
				// 4 frames only the prompt strip below the panel is cleared with the overlay.
				if (frameCounter % 9 >= 4) {
					menuFont.setPalette(3);
					menuFont.drawString(messages[84], 64, 1 + getSpriteHeight(panelSprite, 0), 17);
					menuFont.setPalette(0);

				} else {
					graphics.setClip(0, getSpriteHeight(panelSprite, 0), 128,
							menuFont.getLineHeight(1) + 4);
					drawOverlay(false);
					graphics.setClip(0, 0, 128, 160);

				}
				phase--;
				break;
			}
			phase++;
			needsRedraw2 = false;
		} else if (!(messageText.trim().length() > 0)) {
			if (phase > 0) {
				// The clip is the title frame's width centred on x = 64. It spans from 5 px above
				// the title's top (90 plus its y offset) down to the bottom edge at 160.
				graphics.setClip(64 - getSpriteWidth(presenterSprite, 0) / 2, 90 + presenterSprite.getPartY(0, 0) - 5,
						getSpriteWidth(presenterSprite, 0), 160 - (90 + presenterSprite.getPartY(0, 0) - 5));
				drawOverlay(false);
				panelSprite.drawFrame(graphics, 21, 64, 30, 0);
				graphics.setClip(0, 0, 128, 160);
			}
		} else {
			graphics.setClip(64 - getSpriteWidth(presenterSprite, 0) / 2, 90 + presenterSprite.getPartY(0, 0) - 5,
					getSpriteWidth(presenterSprite, 0), 160 - (90 + presenterSprite.getPartY(0, 0) - 5));
			drawPresenter(true, 1, true);
			panelSprite.drawFrame(graphics, 21, 64, 30, 0);
			graphics.setClip(0, 0, 128, 160);
		}
		// Recomputed every frame so that a later repaint can rebase `startTime` from it.
		elapsedTime = System.currentTimeMillis() - startTime;
		if (System.currentTimeMillis() - startTime > phaseDuration)
			needsRedraw2 = true;
		updateMessage();
		drawSoftKeyLabels(225, 223);
		needsRedraw = false;
	}


	/**
	 * Phases 0, 1 and 2 show three messages, then `default` moves to state 66. Phase 1 and 2 do
	 * not reset `startTime`, so their durations are totals from the start of phase 0. Phase 1 ends
	 * 5.5 s and phase 2 ends 9 s after phase 0 began.
	 */
	private void updateLengthAnnouncement() {
		if (needsRedraw) {
			drawPanel(0);

			// `phase` was already incremented after the last step ran. Stepping it back makes the
			// next run of the `switch` replay the step that was on screen before the repaint. At
			// phase 0 no step has run yet, so the repaint is dropped and case 0 runs as a first pass.
			if (phase > 0)
				phase--;
			else
				needsRedraw = false;
			startTime = System.currentTimeMillis() - elapsedTime;

		}
		if (needsRedraw2) {
			switch (phase) {

			default:
				setMessage("", 24);
				setState(66);
				phase = -1;
				needsRedraw2 = true;
				counters[2] = 0;
				break;
			case 0:
				drawPanel(0);
				drawDialog(3);
				displayMode = 2;
				setMessage(messages[57], 24);
				// During a replay after a repaint the answer already picked is kept.
				// `pickFromDictionary` is called only on the normal first pass.
				if (!needsRedraw) {
					if (!quickPlay) {
						answer2 = pickFromDictionary(difficulty2, answer1, entries);
					} else {
						// Steps `cycle` as ((cycle + 1) % 4) + 1, which always lands in 1..4. For
						// example, 1 becomes 3, 3 becomes 1, and 4 becomes 2.
						cycle = (cycle + 1) % 4 + 1;
						answer2 = pickFromDictionary(cycle, answer1, entries);
					}
				}

				startTime = System.currentTimeMillis();
				phaseDuration = 3200;
				break;
			case 1:
				counters[2] = 1;
				drawDialog(3);
				displayMode = 2;
				setMessage(messages[59], 24);
				phaseDuration = 5500;
				break;
			case 2:
				drawDialog(3);
				portraitSprite.drawFrame(graphics, opponentIndex + 5, 2, 4, 0);
				displayMode = opponentIndex + 5;

				setMessage(messages[60], 24);
				phaseDuration = 9000;
				break;

			}
			phase++;
			needsRedraw2 = false;
		}
		elapsedTime = System.currentTimeMillis() - startTime;
		if (System.currentTimeMillis() - startTime > phaseDuration)
			needsRedraw2 = true;

		// After the last message (phase 3), panel 1 is redrawn for as long as the current player's
		// sprite position 0 is below its size 0 plus one.
		if ((phase == 3) && (sprites[opponentIndex].getAnimFrame(0) < sprites[opponentIndex].getAnimLength(0) + 1)) {
			drawPanel(1);
		}
		updateMessage();
		drawSoftKeyLabels(225, 223);
		needsRedraw = false;

	}


	/**
	 * Normal path: 0 falls through to 1 (scoring, 1.5 s), then 2 (announce, 5 s), 3 (menu), 4
	 * (animation), 5 (first verdict), 6, 7, 8 (second verdict), 9 and 10. `phase += 7` in a
	 * verdict skips ahead: from 5 to 13 and from 8 to 16 after the increment, both reaching
	 * `default`. `default` waits, adds `roundPoints` into `scores` and moves to state `currentState
	 * + 1`.
	 */
	private void updateAnswerCheck() {
		if (needsRedraw) {
			// The phase is stepped back one so the last step replays over the redrawn choices. If
			// that lands on an animation phase (4, 7, 10), the animation had already finished, so
			// the phase is restored and only the menu is redrawn.
			if (phase > 0) {
				phase--;
			}
			if (phase == 4 || phase == 7 || phase == 10) {
				phase++;
				drawMenu();
			} else {
				drawChoices(false, 0, 0, false, false);
				drawDialog(3);
			}
			startTime = System.currentTimeMillis() - elapsedTime;
		}
		if (needsRedraw2) {
			answer1Correct = isKnownWord(answer1);
			answer2Correct = isKnownWord(answer2);
			switch (phase) {
			case 5:
				// This phase runs every frame because its timer has already expired. `phase--`
				// holds it here until `counters[2]` passes 10, giving ten extra frames before the
				// verdict.
				counters[2] += 1;
				if (counters[2] <= 10) {
					phase--;
					break;
				}
				counters[2] = 0;
				drawChoices(false, 0, 0, false, false);
				drawDialog(3);
				displayMode = 4;
				// The longer answer is judged first. If it is a known word, the round skips to the
				// end; if not, the other side's name appears in the message and `labelText` takes
				// the other answer for the next animation. With equal lengths, different answers
				// that are both known also name the current player.
				if (answer1.length() > answer2.length()) {
					if (answer1Correct) {
						playSound(10);
						answersDone = true;
						setMessage(messages[124], 24);
						phase += 7;
					} else {
						playSound(11);
						answersDone = true;
						setMessage(messages[125] + messages[126] + playerNames[opponentIndex].toUpperCase() + messages[39],
							24);
						labelText = answer2;
					}
				} else {
					if (answer2.length() > answer1.length()) {
						if (answer2Correct) {
							setMessage(messages[124], 24);
							phase += 7;
						} else {
							setMessage(messages[125] + messages[126] + playerName.toUpperCase() + messages[39], 24);
							labelText = answer1;
						}
					} else {
						// Same length
						if (answer1Correct) {
							if (answer1.length() == answer2.length()) {
								if (!answer1.equals(answer2) && answer2Correct) {
									setMessage(messages[124] + messages[126]
											+ playerNames[opponentIndex].toUpperCase() + messages[39], 24);
									labelText = answer2;
									playSound(10);
									answersDone = true;
								} else {
									setMessage(messages[124], 24);
									phase += 7;
									phaseDuration = 8000;
									startTime = System.currentTimeMillis();
									break;
								}
							} else {
								playSound(10);
								answersDone = true;
							}
						} else {
							playSound(11);
							answersDone = true;
							setMessage(
									messages[125] + messages[126]
											+ playerNames[opponentIndex].toUpperCase() + messages[39],
									24);
							labelText = answer2;
						}
					}
				}
				drawDialog(3);
				phaseDuration = 8000;
				startTime = System.currentTimeMillis();
				break;

			case 6:
				graphics.setClip(0, 0, 128, 160);
				drawMenu();
				break;
			case 7:
				// `animateGuess` returns false while the animation is still running. `phase--`
				// then repeats this step on the next frame.
				if (!animateGuess(alphabet, labelText, finished))
					phase--;
				break;

			case 8:
				counters[2] += 1;
				if (counters[2] <= 10) {
					phase--;
					break;
				}
				counters[2] = 0;
				drawChoices(false, 0, 0, false, false);
				drawDialog(3);
				displayMode = 4;
				if (answer1.length() > answer2.length()) {
					if (answer2Correct) {
						setMessage(messages[124], 24);
						phase += 7;
					} else
						setMessage(messages[135] + " " + messages[99], 24);
				} else if (answer2.length() > answer1.length()) {
					if (answer1Correct) {
						setMessage(messages[124], 24);
						phase += 7;
					} else
						setMessage(messages[135] + " " + messages[99], 24);
				} else if (answer1Correct) {
					if (answer2Correct) {
						setMessage(messages[124], 24);
						phase += 7;
					} else {
						setMessage(messages[125], 24);
						phase += 7;
					}
				} else if (answer2Correct) {
					setMessage(messages[124], 24);
					phase += 7;
				} else {
					setMessage(messages[135] + " " + messages[99], 24);
				}
				drawDialog(3);
				phaseDuration = 8000;
				startTime = System.currentTimeMillis();
				break;

			case 9:
				drawMenu();
				break;

			case 0:
				finished = false;
				drawChoices(false, 0, 0, false, false);
				drawDialog(3);
				counters[1] = 0;
				// Moves the phase by hand because the code falls through into case 1. Together
				// with the increment after the `switch`, phase 0 leaves the phase at 2.
				phase++;
				// falls through to the scoring step
			case 1:
				drawDialog(3);
				displayMode = 2;
				setMessage(messages[121], 24);
				// Points equal the word's length with a minimum of 2. For example, a known longer
				// "HOUSE" gives 5 to its side, and a known "AT" or a one-letter word gives 2. When
				// the longer answer is unknown, a known shorter answer scores instead.
				// Equal-length known answers give both sides the same points.
				if (answer1.length() > answer2.length()) {
					if (answer1Correct) {
						// `wordWinCount` goes 0→1→2→3. The fourth such win resets it to 0 and sets
						// `wordOpponentBoost`; `wordLossCount` and `wordOpponentHandicap` below follow the same cycle for side 1.
						if (wordWinCount <= 2) {
							wordWinCount++;
						} else {
							wordWinCount = 0;
							wordOpponentBoost = true;
						}
						roundPoints[0] = (answer1.length() > 2 ? answer1.length() : 2);
					}

					else if (answer2Correct) {
						if (wordLossCount > 2) {
							wordLossCount = 0;
							wordOpponentHandicap = true;
						} else {
							wordLossCount++;
						}

						roundPoints[1] = (answer2.length() > 2 ? answer2.length() : 2);
					}
				} else if (answer2.length() > answer1.length()) {
					if (answer2Correct) {
						roundPoints[1] = (answer2.length() > 2 ? answer2.length() : 2);
					} else if (answer1Correct) {
						roundPoints[0] = (answer1.length() > 2 ? answer1.length() : 2);
					}
				} else {
					if (answer1Correct && answer2Correct) {
						roundPoints[0] = (answer1.length() > 2 ? answer1.length() : 2);
						roundPoints[1] = roundPoints[0];
					} else if (answer1Correct) {
						roundPoints[0] = (answer1.length() > 2 ? answer1.length() : 2);
					} else if (answer2Correct) {
						roundPoints[1] = (answer2.length() > 2 ? answer2.length() : 2);
					}
				}
				phaseDuration = 1500;
				startTime = System.currentTimeMillis();
				break;

			case 2:
				drawDialog(3);
				displayMode = 4;
				drawChoices(true, 2, 9, true, false);
				// The announced word is the longer answer, or `answer1` when both have the same
				// length. That word becomes `labelText` for the phase-4 animation.
				if (answer1.length() > answer2.length()) {
					labelText = answer1;
					setMessage(messages[122] + playerName.toUpperCase() + messages[39], 24);
				} else if (answer2.length() > answer1.length()) {
					labelText = answer2;
					setMessage(messages[122] + playerNames[opponentIndex].toUpperCase() + messages[39], 24);
				} else {
					labelText = answer1;
					setMessage(messages[136], 24);
				}
				phaseDuration = 5000;
				startTime = System.currentTimeMillis();
				break;

			case 4:
				if (!animateGuess(alphabet, labelText, finished))
					phase--;
				break;
			case 3:
				drawMenu();
				break;
			case 10:
				if (!animateGuess(alphabet, secondEntry, finished))
					phase--;
				break;
			default:
				// `phase--` holds the sequence here for ten frames. After that it clears the word
				// lists and banks this round's points.
				counters[2] += 1;
				if (counters[2] <= 10) {
					phase--;
					break;
				}

				counters[2] = 0;
				setMessage("", 24);
				drawChoices(false, 0, 0, false, false);
				clearWordLists();
				scores[0] = scores[0] + roundPoints[0];
				scores[1] = scores[1] + roundPoints[1];
				setState(currentState + 1);
				phase = -1;
				needsRedraw2 = true;
				counters[2] = 0;
				break;

			}
			phase++;
			needsRedraw2 = false;
		}
		elapsedTime = System.currentTimeMillis() - startTime;
		if (System.currentTimeMillis() - startTime > phaseDuration)
			needsRedraw2 = true;
		// While idle after a menu step (phases 3, 6 and 9) the choices are redrawn every frame.
		if ((!needsRedraw2) && ((phase == 3) || (phase == 6) || (phase == 9))) {
			drawChoices(true, 2, 9, true, false);

		}
		// The message is not updated during animation phases, so the animation is not drawn over.
		if (phase != 4 && phase != 7 && phase != 10) {
			updateMessage();
		}

		needsRedraw = false;
		drawSoftKeyLabels(225, 223);
		finished = false;
	}


	/**
	 * Shows two pages, one per phase. Phase 0 shows the option rows with markers, the score and
	 * the round number; phase 1 shows five lettered tiles, each covered by frame 17 when its
	 * `achieved` entry is set. Phase 2 leaves: to state 8 when coming from state 76, otherwise to
	 * state 50. No timer is used here, so each page stays until `needsRedraw2` is set again.
	 */
	private static void drawLevelScreen() {
		if (needsRedraw2) {
			// When a repaint is also requested after a page was shown, `phase` is stepped back so
			// that page is drawn again instead of the next one.
			if (needsRedraw && phase > 0) {
				phase--;
			}
			switch (phase) {
			default:
				break;

			case 2:
				if (previousState == 76)
					setState(8);
				else {
					setState(50);
				}
				phase = -1;
				needsRedraw2 = false;
				break;

			case 0:
				clearScreen();
				panelSprite.drawFrame(graphics, 1, 64, 80, 0);
				panelSprite.drawFrame(graphics, 4, 64, 80, 0);
				cursorSprite.drawFrame(graphics, 6, 64, 80, 0);
				smallFont.setPalette(0);
				menuFont.setPalette(1);
				smallFont.drawString(messages[258], 64, 80 + episodeLayout.getPartY(0, 1), 17);

				// The two option rows swap places by slot value. When `characterGroups[playerCharacter]` is
				// neither 0 nor 2, text 260 goes in the upper row; otherwise text 259 does.
				if (characterGroups[playerCharacter] != 0 && characterGroups[playerCharacter] != 2) {
					panelSprite.drawFrame(graphics, 16, 64, 80 + episodeLayout.getPartY(0, 5), 0);
					panelSprite.drawFrame(graphics, 22, 64 + (getSpriteWidth(panelSprite, 16) >> 1),
							80 + episodeLayout.getPartY(0, 5), 0);
					menuFont.drawString(messages[260], 64, 80 + episodeLayout.getPartY(0, 2), 17);

					panelSprite.drawFrame(graphics, 16, 64, 80 + episodeLayout.getPartY(0, 6), 0);
					menuFont.drawString(messages[259], 64, 80 + episodeLayout.getPartY(0, 3), 17);
				} else {
					panelSprite.drawFrame(graphics, 16, 64, 80 + episodeLayout.getPartY(0, 5), 0);
					panelSprite.drawFrame(graphics, 22, 64 + (getSpriteWidth(panelSprite, 16) >> 1),
							80 + episodeLayout.getPartY(0, 5), 0);
					menuFont.drawString(messages[259], 64, 80 + episodeLayout.getPartY(0, 2), 17);

					panelSprite.drawFrame(graphics, 16, 64, 80 + episodeLayout.getPartY(0, 6), 0);
					menuFont.drawString(messages[260], 64, 80 + episodeLayout.getPartY(0, 3), 17);
				}

				// Each lower row gets a marker placed half the width of frame 16 to the right of x
				// = 64. The marker is frame 18 when the matching `achieved` entry is unset, and
				// frame 22, aligned to the row's top, when it is set.
				if (!(achieved[5])) {
					panelSprite.drawFrame(graphics, 18, 64 + (getSpriteWidth(panelSprite, 16) >> 1),
							80 + episodeLayout.getPartY(0, 6) + (episodeLayout.getPartHeight(0, 6) >> 1), 0);
				} else {
					panelSprite.drawFrame(graphics, 22, 64 + (getSpriteWidth(panelSprite, 16) >> 1),
							80 + episodeLayout.getPartY(0, 6), 0);
				}
				panelSprite.drawFrame(graphics, 16, 64, 80 + episodeLayout.getPartY(0, 7), 0);
				menuFont.drawString(messages[261], 64, 80 + episodeLayout.getPartY(0, 4), 17);

				if (!(achieved[6])) {
					panelSprite.drawFrame(graphics, 18, 64 + (getSpriteWidth(panelSprite, 16) >> 1),
							80 + episodeLayout.getPartY(0, 7) + (episodeLayout.getPartHeight(0, 7) >> 1), 0);
				} else {
					panelSprite.drawFrame(graphics, 22, 64 + (getSpriteWidth(panelSprite, 16) >> 1),
							80 + episodeLayout.getPartY(0, 7), 0);
				}
				panelSprite.drawFrame(graphics, 19, 64 + episodeLayout.getPartX(0, 17),
						80 + episodeLayout.getPartY(0, 17), 0);

				// The score is shown as `careerPoints * 10`, so 7 is shown as "70". The round
				// number is shown one-based.
				smallFont.drawString("" + (careerPoints * 10), 64 + episodeLayout.getPartX(0, 18),
						80 + episodeLayout.getPartY(0, 18), 20);

				menuFont.drawString(messages[280] + " " + (roundIndex + 1), 64 + episodeLayout.getPartX(0, 16),
						80 + episodeLayout.getPartY(0, 16), 20);

				drawSoftKeyLabels(222, 225);
				break;
			case 1:
				clearScreen();
				panelSprite.drawFrame(graphics, 1, 64, 80, 0);
				panelSprite.drawFrame(graphics, 4, 64, 80, 0);
				cursorSprite.drawFrame(graphics, 6, 64, 80, 0);
				smallFont.setPalette(0);
				menuFont.setPalette(1);
				smallFont.drawString(messages[258], 64, 80 + episodeLayout.getPartY(1, 1), 17);
				panelSprite.drawFrame(graphics, 15, 64 + episodeLayout.getPartX(1, 11), 80 + episodeLayout.getPartY(1, 11),
						0);
				if (achieved[0]) {
					panelSprite.drawFrame(graphics, 17, 64 + episodeLayout.getPartX(1, 11),
							80 + episodeLayout.getPartY(1, 11), 0);
				}
				smallFont.drawString("C", 64 + episodeLayout.getPartX(1, 11) + (getSpriteWidth(panelSprite, 15) >> 1),
						80 + episodeLayout.getPartY(1, 11) + (getSpriteHeight(panelSprite, 15) >> 1), 3);
				panelSprite.drawFrame(graphics, 15, 64 + episodeLayout.getPartX(1, 12), 80 + episodeLayout.getPartY(1, 12),
						0);
				if (achieved[1]) {
					panelSprite.drawFrame(graphics, 17, 64 + episodeLayout.getPartX(1, 12),
							80 + episodeLayout.getPartY(1, 12), 0);
				}
				smallFont.drawString("L", 64 + episodeLayout.getPartX(1, 12) + (getSpriteWidth(panelSprite, 15) >> 1),
						80 + episodeLayout.getPartY(1, 12) + (getSpriteHeight(panelSprite, 15) >> 1), 3);
				panelSprite.drawFrame(graphics, 15, 64 + episodeLayout.getPartX(1, 13), 80 + episodeLayout.getPartY(1, 13),
						0);
				if (achieved[2]) {
					panelSprite.drawFrame(graphics, 17, 64 + episodeLayout.getPartX(1, 13),
							80 + episodeLayout.getPartY(1, 13), 0);
				}
				smallFont.drawString("D", 64 + episodeLayout.getPartX(1, 13) + (getSpriteWidth(panelSprite, 15) >> 1),
						80 + episodeLayout.getPartY(1, 13) + (getSpriteHeight(panelSprite, 15) >> 1), 3);
				panelSprite.drawFrame(graphics, 15, 64 + episodeLayout.getPartX(1, 14), 80 + episodeLayout.getPartY(1, 14),
						0);
				if (achieved[3]) {
					panelSprite.drawFrame(graphics, 17, 64 + episodeLayout.getPartX(1, 14),
							80 + episodeLayout.getPartY(1, 14), 0);
				}
				smallFont.drawString("D", 64 + episodeLayout.getPartX(1, 14) + (getSpriteWidth(panelSprite, 15) >> 1),
						80 + episodeLayout.getPartY(1, 14) + (getSpriteHeight(panelSprite, 15) >> 1), 3);
				panelSprite.drawFrame(graphics, 15, 64 + episodeLayout.getPartX(1, 15), 80 + episodeLayout.getPartY(1, 15),
						0);
				if (achieved[4]) {
					panelSprite.drawFrame(graphics, 17, 64 + episodeLayout.getPartX(1, 15),
							80 + episodeLayout.getPartY(1, 15), 0);
				}
				smallFont.drawString("D", 64 + episodeLayout.getPartX(1, 15) + (getSpriteWidth(panelSprite, 15) >> 1),
						80 + episodeLayout.getPartY(1, 15) + (getSpriteHeight(panelSprite, 15) >> 1), 3);
				panelSprite.drawFrame(graphics, 19, 64 + episodeLayout.getPartX(0, 17),
						80 + episodeLayout.getPartY(0, 17), 0);

				smallFont.drawString("" + (careerPoints * 10), 64 + episodeLayout.getPartX(0, 18),
						80 + episodeLayout.getPartY(0, 18), 20);

				menuFont.drawString(messages[280] + " " + (roundIndex + 1), 64 + episodeLayout.getPartX(0, 16),
						80 + episodeLayout.getPartY(0, 16), 20);

				drawSoftKeyLabels(222, 225);
				break;

			}
			phase++;
			menuFont.setPalette(0);
			// This runs only when the flag was true, so pages 0 and 1 leave it false. Phase 2 has
			// already cleared it, so the toggle sets it true, and with `phase` now 0 the next
			// screen's first step runs at once.
			needsRedraw2 = !needsRedraw2;
		}
		needsRedraw = false;
	}

    /*
     * Paints and drives the screens of a timed nine-letter word round on a fixed 128 by 160 canvas,
     * with all round state kept in static fields that the paint and key methods share. paintRoundIntro
     * steps through a pre-round sequence, using phase as a step index and a millisecond timer, then
     * picks the round's letters by gameMode and switches state. paintLetterEntry and handleLetterKey run the
     * letter-entry screen, where phase instead counts the letters taken. paintBuzzerWait and handleBuzzerKey run
     * a timed stop phase that ends in one of several next states, and paintIntro shows mode-specific
     * text and waits for input. Each paint method does its one-time setup while needsRedraw2 is set and
     * then clears it, and clears needsRedraw on the way out, so a resume shifts the timers only once.
     */


	private void paintLetterEntry() {
		// phase indexes boardCells below, so a negative value is clamped to zero first.
		if (phase < 0)
			phase = 0;
		if (needsRedraw2) {
			drawAvatar(0);
			menuFont.setPalette(1);
			textFont.setPalette(0);
			fontLoaded = false;
			// A fresh round re-enables all nine tiles, empties the answer and restarts the clock;
			// on resume the clock is instead moved back by the saved elapsed time, so the
			// countdown continues where it stopped.
			if (!needsRedraw) {
				for (int i = 0; i < 9; i++) {
					boardCells[i] = 0;
					slotFree[i] = true;
				}
				showAnswer = false;
				startTime = System.currentTimeMillis();
				elapsedTime = System.currentTimeMillis() - startTime;
				// Arms the warning sound so that it plays once per round.
				soundArmed = true;
				animFrame2 = 0;
				phase = 0;
				answer1 = "";
			} else
				startTime = System.currentTimeMillis() - elapsedTime;
			drawSymbol(false, 0, 64, 91, 0, 0, 0);
			smallFont.setPalette(0);
			smallFont.drawString("# : " + messages[220], 4, 45, 20);
			needsRedraw2 = false;
		}

		// overlay menu
		if (confirmDialogOpen) {
			// The clip keeps the dialog inside the top strip; it is reset to the full screen
			// before the messages and the menu are drawn.
			graphics.setClip(0, 0, 128, 30);
			drawDialog(3);
			revealedLength = messageText.length();
			graphics.setClip(0, 0, 128, 160);
			drawSoftKeyLabels(219, 223);
			graphics.setClip(0, 0, 128, 160);
			paintFinishPrompt();
		} else {
			if (gameOver) {
				graphics.setClip(0, 0, 128, 32);
				drawAvatar(0);
				graphics.setClip(0, 0, 128, 160);
				gameOver = false;
			}
			if (clearBanner) {
				// The clip covers only the row of entered letters, just above the tile row at y
				// 128, so a removed letter is erased without repainting the rest.
				graphics.setClip(3, 128 - getSpriteHeight(tileSprite, 10) - 2 - 1, 185,
						getSpriteHeight(tileSprite, 10) + 2);
				drawSymbol(false, 0, 64, 91, 0, 0, 0);
				graphics.setClip(0, 0, 128, 160);
				clearBanner = false;
			}

			// While the hint is toggled on with key 1, currentWord is shown in the top area.
			if (showAnswer)
				menuFont.drawString(currentWord.toUpperCase(), 24, 3, 20);
			drawSoftKeyLabels(219, 223);
		}

		// available letters, greyed out once used
		for (int i = 0; i < 9; i++) {
			// Used tiles are drawn with palette 1; both palettes are reset to 0 after every tile,
			// so the greying never carries over to the next tile.
			if (!slotFree[i]) {
				tileSprite.setPalette(1);
				textFont.setPalette(1);
			}
			// Neighbouring tiles overlap by one pixel: with a tile width of 14, tile 2 sits at x =
			// 5 + 2 * 13 = 31, and the letter is centred on it with anchor 3.
			tileSprite.drawFrame(graphics, 10,
					5 + i * (getSpriteWidth(tileSprite, 10) - 1), 128, 0);
			textFont.drawString(("" + alphabet.charAt(i)).toUpperCase(),
					5 + i * (getSpriteWidth(tileSprite, 10) - 1)
							+ (getSpriteWidth(tileSprite, 10) >> 1),
					128 + (getSpriteHeight(tileSprite, 10) >> 1), 3);
			tileSprite.setPalette(0);
			textFont.setPalette(0);
		}
		// Frame 30 is laid over the tile under the cursor to mark it.
		tileSprite.drawFrame(graphics, 30, 5 + animFrame2
				* (getSpriteWidth(tileSprite, 10) - 1), 128, 0);
		textFont.setPalette(2);
		// letters entered so far
		for (int i = 0; i < answer1.length(); i++) {
			tileSprite.drawFrame(graphics, 10,
					5 + i * (getSpriteWidth(tileSprite, 10) - 1),
					128 - getSpriteHeight(tileSprite, 10) - 2, 0);
			textFont.drawString(("" + answer1.charAt(i)).toUpperCase(),
					5 + i * (getSpriteWidth(tileSprite, 10) - 1)
							+ (getSpriteWidth(tileSprite, 10) >> 1),
					128 - getSpriteHeight(tileSprite, 10) - 2
							+ (getSpriteHeight(tileSprite, 10) >> 1), 3);
		}
		textFont.setPalette(0);

		// draw time bar
		elapsedTime = System.currentTimeMillis() - startTime;
		// The bar fills in whole seconds against the same limit that ends the round below.
		drawProgressBar(5, 96, 118, 5, (int) (elapsedTime / 1000L),
				60 - 15 * (difficultyLevel - 3), false);
		// warning sound two seconds before the time runs out
		if (elapsedTime >= (60 - 15 * (difficultyLevel - 3) - 2) * 1000 && soundArmed) {
			playSound(1);
			soundArmed = false;
		}
		// When time runs out, the round goes back to state 65 with step 0 and setup pending, which
		// is the same path as choosing the first menu option in handleLetterKey.
		if (elapsedTime > (60 - 15 * (difficultyLevel - 3)) * 1000) {
			startTime = System.currentTimeMillis();
			setState(65);
			phase = 0;
			needsRedraw2 = true;
			confirmDialogOpen = false;
			dirty = false;
			gameOver = true;
			playSound(19);
		}
		needsRedraw = false;
	}


	/**
	 * The selected option is the one drawn in palette 2 with the >> marker on its row: the first
	 * option when fontLoaded is true, the second otherwise. Row n sits at n * (line height +
	 * lineGap) + 3.
	 */
	private void paintFinishPrompt() {
		drawDialog(0);
		smallFont.setPalette(1);
		smallFont.drawString(messages[63], 64, 3, 17);
		if (fontLoaded) {
			smallFont.drawString(">>", 24, smallFont.getLineHeight(0) + lineGap + 3, 20);
			smallFont.setPalette(2);
			smallFont.drawString(messages[227], 64, smallFont.getLineHeight(0) + lineGap + 3, 17);
			smallFont.setPalette(1);
			smallFont.drawString(messages[228], 64, 2 * (smallFont.getLineHeight(0) + lineGap) + 3, 17);
		} else {
			smallFont.drawString(">>", 24, 2 * (smallFont.getLineHeight(0) + lineGap) + 3, 20);
			smallFont.drawString(messages[227], 64, smallFont.getLineHeight(0) + lineGap + 3, 17);
			smallFont.setPalette(2);
			smallFont.drawString(messages[228], 64, 2 * (smallFont.getLineHeight(0) + lineGap) + 3, 17);
		}
		smallFont.setPalette(2);
	}


	/**
	 * While the overlay menu is open, keys toggle and confirm the menu choice; otherwise they move
	 * the cursor and take or return letters.
	 */
	private void handleLetterKey(int pressedKey) {
		if (confirmDialogOpen) {
			switch (pressedKey) {
			case 3:
			case 9:
			case 13:
			case 14:
				// fontLoaded serves as the two-way menu selection here.
				fontLoaded = !fontLoaded;
				dirty = true;
				break;
			case 6:
			case 17:
			case 18:
				// Confirming the first option ends the round back at state 65; confirming either
				// option closes the menu and repaints the top.
				if (fontLoaded) {
					playSound(19);
					startTime = System.currentTimeMillis();
					setState(65);
					phase = 0;
					needsRedraw2 = true;
					dirty = false;
				}
				confirmDialogOpen = false;
				gameOver = true;
				return;
			default:
				break;
			}
		} else {
			switch (pressedKey) {
			case 1:
				// Without a hint available, key 1 does nothing.
				if (cheatUnlocked) {
					showAnswer = !showAnswer;
					return;
				}
				break;
			case 5:
			case 15:
				// The cursor moves only while fewer than 8 letters are taken, so at least two
				// tiles are free and the skip loop always finds one.
				if (answer1.length() < 8) {
					playSound(8);
					// move left, skipping used letters
					animFrame2 = (animFrame2 + 8) % 9;
					while (!slotFree[animFrame2]) {
						animFrame2 = (animFrame2 + 8) % 9;
					}
				}
				break;
			case 6:
			case 17:
				playSound(5);
				// Below 8 letters, at least one free tile remains after this one is taken, so the
				// advance loop ends.
				if (answer1.length() < 8) {
					answer1 = answer1 + alphabet.charAt(animFrame2);
					slotFree[animFrame2] = false;
					boardCells[phase] = animFrame2;
					phase++;
					animFrame2 = (animFrame2 + 1) % 9;
					while (!slotFree[animFrame2]) {
						animFrame2 = (animFrame2 + 1) % 9;
					}
					break;
				}
				// The ninth letter uses the last free tile, so the cursor is not advanced: no free
				// tile is left, and the skip loop would never end.
				if (answer1.length() == 8) {
					answer1 = answer1 + alphabet.charAt(animFrame2);
					slotFree[animFrame2] = false;
					boardCells[phase] = animFrame2;
					phase++;
					return;
				}
				break;
			case 7:
			case 16:
				if (answer1.length() < 8) {
					playSound(8);
					// move right, skipping used letters
					animFrame2 = (animFrame2 + 1) % 9;
					while (!slotFree[animFrame2]) {
						animFrame2 = (animFrame2 + 1) % 9;
					}
				}
				break;
			case 12:
				// remove the last entered letter
				if (phase > 0) {
					phase--;
					answer1 = answer1.substring(0, answer1.length() - 1);
					slotFree[boardCells[phase]] = true;
					boardCells[phase] = 0;
				}
				clearBanner = true;
				return;
			case 18:
				// Code 18 opens the menu during play, while the same code confirms the choice when
				// the menu is open.
				confirmDialogOpen = true;
				gameOver = true;
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Runs the pre-round sequence one step per needsRedraw2: phase picks the step and is
	 * incremented after it, and a step may arm phaseDuration in milliseconds. Once the time since
	 * startTime exceeds phaseDuration, needsRedraw2 is set again so the next paint runs the next step, and steps
	 * that decrement phase repeat.
	 */
	private void paintRoundIntro() {
		if (needsRedraw) {
			drawOverlay(false);
			if (phase < 3)
				drawBox(3, true);
			phaseDuration = 0L;
			// Moves the step timer back by the saved elapsed time, so a resumed step keeps its
			// remaining wait.
			startTime = System.currentTimeMillis() - elapsedTime;
			if (phase > 4) {
				switch (gameMode) {
				case 3:
					bannerFont.drawString(messages[31], 64,
							78 + bannerFont.getHeight(), 33);
					bannerFont.drawString(messages[32], 64,
							82 + bannerFont.getHeight(), 17);
					break;
				case 4:
					bannerFont.drawString(messages[33], 64,
							82 + bannerFont.getHeight(), 17);
					break;
				case 5:
					bannerFont.drawString(messages[34], 64,
							78 + bannerFont.getHeight(), 33);
					wrapLayout = textFont.wrapText(("" + themeNames[themeNumber - 2]).trim().toUpperCase(),
							128, textFont.getLineHeight(0));
					textFont.drawWrapped(graphics,
							("" + themeNames[themeNumber - 2]).trim().toUpperCase().getBytes(),
							wrapLayout, 74, 82 + 2 * textFont.getHeight(), 0, -1, 17);
					break;
				default:
					break;
				}
			}
		}
		if (needsRedraw2) {
			displayMode = -1;
			switch (phase) {
			case 0:
				graphics.setClip(0, 0, 128, 160);
				startTime = System.currentTimeMillis();
				drawBox(3, true);
				phaseDuration = 0L;
				counters[0] = 0;
				counters[1] = 0;
				animFrame2 = 0;
				// intro animation, repeated until the counter passes 6
				if (counters[2] <= 6) {
					drawOverlay(false);
					setMessage("", 24);
					counters[2]++;
					slidePanel(0, 0, 128, 160, counters[2], false);
					phase--;
				}
				firstPlayerTurn = false;
				break;
			case 1: {
				counters[2] = 1;
				String introText = messages[67];
				switch (gameMode) {
				case 3:
					introText = introText + messages[68];
					break;
				case 4:
					introText = introText + messages[69];
					break;
				case 5:
					introText = introText + messages[70] + themeNames[themeNumber - 2] + messages[39];
					break;
				default:
					break;
				}
				// In quick play, every visit after the first replaces the mode text with the
				// resume message.
				if (quickPlay && !firstRun) {
					introText = messages[74] + messages[83] + " " + messages[81] + messages[39];
				}
				firstRun = false;
				setMessage(introText, 6);
				startTime = System.currentTimeMillis();
				// Holds this message for 6 seconds, and the next help message for 8.
				phaseDuration = 6000L;
				break;
			}
			case 2: {
				drawBox(3, true);
				String helpText = messages[71];
				switch (gameMode) {
				case 3:
				case 5:
					helpText = helpText + messages[72];
					break;
				case 4:
					helpText = helpText + messages[73];
					break;
				default:
					break;
				}
				setMessage(helpText, 6);
				phaseDuration = 8000L;
				break;
			}
			case 3:
				setMessage("", 24);
				drawOverlay(false);
				break;
			case 4:
				// Step 4 repeats for as long as animateRoundTitle returns true.
				if (animateRoundTitle()) {
					setMessage("", 24);
					phase--;
				}
				break;
			case 5:
				drawOverlay(false);
				setMessage("", 6);
				switch (gameMode) {
				case 3:
					bannerFont.drawString(messages[31], 64,
							78 + bannerFont.getHeight(), 33);
					bannerFont.drawString(messages[32], 64,
							82 + bannerFont.getHeight(), 17);
					break;
				case 4:
					bannerFont.drawString(messages[33], 64,
							82 + bannerFont.getHeight(), 17);
					break;
				case 5:
					bannerFont.drawString(messages[34], 64,
							78 + bannerFont.getHeight(), 33);
					wrapLayout = textFont.wrapText("" + themeNames[themeNumber - 2], 128, textFont.getLineHeight(0));
					textFont.drawWrapped(graphics, ("" + themeNames[themeNumber - 2]).getBytes(), wrapLayout,
							64, 82 + 2 * textFont.getHeight(), 0, -1, 17);
					break;
				default:
					break;
				}
				break;
			case 6:
				// blinking prompt
				if (frameCounter % 9 < 4) {
					graphics.setClip(0, getSpriteHeight(panelSprite, 0), 128,
							menuFont.getLineHeight(1) + 4);
					drawOverlay(false);
					graphics.setClip(0, 0, 128, 160);
				} else {
					menuFont.setPalette(3);
					menuFont.drawString(messages[84], 64,
							getSpriteHeight(panelSprite, 0) + 1, 17);
					menuFont.setPalette(0);
				}
				phase--;
				break;
			default:
				// Steps past 6 choose the round's letters by mode and switch state; phase becomes
				// -1 so that the increment below leaves it at 0 for the next screen.
				gameOver = true;
				if (gameMode == 4) {
					alphabet = generateExpression();
					setState(69);
				} else if (gameMode == 3) {
					alphabet = shuffledWord(3) + " ";
					setState(65);
				} else if (gameMode == 5) {
					alphabet = shuffledWord(5) + " ";
					setState(65);
				}
				phase = -1;
				needsRedraw2 = true;
				counters[2] = 0;
				break;
			}
			phase++;
			needsRedraw2 = false;
		} else if (messageText.trim().length() > 0) {
			graphics.setClip(64 - getSpriteWidth(presenterSprite, 0) / 2,
					90 + presenterSprite.getPartY(0, 0) - 5,
					getSpriteWidth(presenterSprite, 0),
					160 - (90 + presenterSprite.getPartY(0, 0) - 5));
			drawPresenter(true, 1, true);
			panelSprite.drawFrame(graphics, 21, 64, 30, 0);
			graphics.setClip(0, 0, 128, 160);
		} else if (phase > 0) {
			graphics.setClip(64 - getSpriteWidth(presenterSprite, 0) / 2,
					90 + presenterSprite.getPartY(0, 0) - 5,
					getSpriteWidth(presenterSprite, 0),
					160 - (90 + presenterSprite.getPartY(0, 0) - 5));
			drawOverlay(false);
			panelSprite.drawFrame(graphics, 21, 64, 30, 0);
			graphics.setClip(0, 0, 128, 160);
		}
		// Advances the sequence once the armed duration has passed.
		if (System.currentTimeMillis() - startTime > phaseDuration)
			needsRedraw2 = true;
		updateMessage();
		drawSoftKeyLabels(225, 223);
		needsRedraw = false;
	}


	/**
	 * Shows the round's letters and waits up to a picked number of seconds for the player to stop;
	 * a stop or a time-out each runs a 31-frame flash before the state changes.
	 */
	private void paintBuzzerWait() {
		if (needsRedraw2) {
			drawAvatar(0);
			drawRank(1);
			startTime = System.currentTimeMillis();
			drawSymbol(false, 0, 64, 91, 0, 0, 0);
			boxSprite.drawFrame(graphics, 2, 64, 91, 0);
			boxSprite.drawFrame(graphics, 4, 64, 91, 0);

			switch (gameMode) {
			case 3:
			case 5:
				textFont.setPalette(0);
				for (int i = 0; i < 9; i++) {
					tileSprite.drawFrame(graphics, 14,
							6 + i * (getSpriteWidth(tileSprite, 14) - 1),
							98 + 2 * (getSpriteHeight(tileSprite, 14) + 2), 0);
					textFont.drawString(("" + alphabet.charAt(i)).toUpperCase(),
							6 + i * (getSpriteWidth(tileSprite, 14) - 1)
									+ (getSpriteWidth(tileSprite, 14) >> 1),
							98 + 2 * (getSpriteHeight(tileSprite, 14) + 2)
									+ (getSpriteHeight(tileSprite, 14) >> 1), 3);
				}
				break;
			case 4:
				tileSprite.drawFrame(graphics, 18, 64, 98, 0);
				textFont.drawString(("" + alphabet).toUpperCase(), 64,
						98 + (getSpriteHeight(tileSprite, 18) >> 1), 3);
				break;
			default:
				break;
			}

			animFrame2 = 0;

			if (!needsRedraw) {
				backPressed = false;
				// randomWeightedValue is compared with elapsed whole seconds below, not milliseconds as in
				// paintRoundIntro.
				phaseDuration = randomWeightedValue();
			}

			needsRedraw2 = false;
		}

		// blinking prompt while waiting for the player
		if (!firstPlayerTurn && !backPressed) {
			// The prompt is erased on frames 6 to 8 of every 9 and drawn on the other six.
			if (frameCounter % 9 > 5) {
				graphics.setClip(0, getSpriteHeight(panelSprite, 0) - menuFont.getLineHeight(1) - 2,
						128, menuFont.getLineHeight(1) + 4);
				drawAvatar(0);
				graphics.setClip(0, 0, 128, 160);
			} else {
				menuFont.setPalette(3);
				menuFont.drawString(messages[49], 64,
						getSpriteHeight(panelSprite, 0) - 1, 33);
			}
		}

		if (firstPlayerTurn) {
			graphics.setClip(0, 0, 128, getSpriteHeight(panelSprite, 0));
			drawAvatar(0);
			graphics.setClip(0, 0, 128, 160);

			// animFrame2 counts frames since the stop; for the first seven, odd frames use the plain
			// symbol to flash it, and after that the highlighted one stays.
			if (frameCounter % 2 != 0 && animFrame2 <= 6)
				drawSymbol(false, 0, 64, 91, 0, 0, 0);
			else
				drawSymbol(true, 0, 64, 91, 0, 0, 0);

			boxSprite.drawFrame(graphics, 3, 64, 91, 0);
			boxSprite.drawFrame(graphics, 4, 64, 91, 0);

			switch (gameMode) {
			case 3:
			case 5:
				for (int i = 0; i < 9; i++) {
					tileSprite.drawFrame(graphics, 14,
							6 + i * (getSpriteWidth(tileSprite, 14) - 1),
							98 + 2 * (getSpriteHeight(tileSprite, 14) + 2), 0);
					textFont.drawString(("" + alphabet.charAt(i)).toUpperCase(),
							6 + i * (getSpriteWidth(tileSprite, 14) - 1)
									+ (getSpriteWidth(tileSprite, 14) >> 1),
							98 + 2 * (getSpriteHeight(tileSprite, 14) + 2)
									+ (getSpriteHeight(tileSprite, 14) >> 1), 3);
				}
				break;
			case 4:
				tileSprite.drawFrame(graphics, 18, 64, 98, 0);
				textFont.drawString(("" + alphabet).toUpperCase(), 64,
						98 + (getSpriteHeight(tileSprite, 18) >> 1), 3);
				break;
			default:
				break;
			}
			animFrame2++;
		}

		if (backPressed) {
			// The sound is started only on the first time-up frame.
			if (animFrame2 == 0) {
				stopSoundEffect();
				playSound(15);
			}
			graphics.setClip(0, 0, 128, getSpriteHeight(panelSprite, 0));
			drawAvatar(0);
			graphics.setClip(0, 0, 128, 160);

			if (frameCounter % 2 != 0 && animFrame2 <= 6)
				drawRank(1);
			else
				drawRank(2);

			boxSprite.drawFrame(graphics, 4, 64, 91, 0);
			animFrame2++;
		}

		// animation finished
		if (animFrame2 > 30) {
			if (firstPlayerTurn) {
				switch (gameMode) {
				case 3:
				case 5:
					setState(71);
					break;
				case 4:
					setState(72);
					break;
				default:
					break;
				}
				animFrame2 = 0;
				phase = 0;
				needsRedraw2 = true;
				gameOver = false;
				confirmDialogOpen = false;
				dirty = false;
			} else if (backPressed) {
				// randomChance decides the outcome: a hit shows firstEntry and secondEntry and sets
				// roundPoints[1] to 5; a miss shows thirdEntry and fourthEntry and sets roundPoints[0] to 3.
				answer1Correct = randomChance();
				if (answer1Correct) {
					answer1 = firstEntry;
					answer2 = secondEntry;
					roundPoints[1] = 5;
				} else {
					answer1 = thirdEntry;
					answer2 = fourthEntry;
					roundPoints[0] = 3;
				}
				setState(75);
				phase = 0;
				counters[2] = 0;
				phaseDuration = 0L;
				needsRedraw2 = true;
			}
		}
		// Integer division counts whole seconds: with phaseDuration 3, 3999 ms gives 3, which is not
		// past the limit, while 4000 ms gives 4, which ends the wait. Once the player has stopped,
		// the time-out can no longer happen.
		if (!firstPlayerTurn && (System.currentTimeMillis() - startTime) / 1000L > phaseDuration)
			backPressed = true;

		drawSoftKeyLabels(225, 223);
		needsRedraw = false;
	}


	/**
	 * Accepts a select key only while neither the stop nor the time-out has happened, so the first
	 * of the two wins and the other is ignored.
	 */
	private static void handleBuzzerKey(int pressedKey) {
		if (!backPressed && !firstPlayerTurn) {
			switch (pressedKey) {
			case 6:
			case 17:
				firstPlayerTurn = true;
				stopSoundEffect();
				playSound(15);
				break;
			default:
				break;
			}
		}
	}


	private void paintIntro() {
		if (needsRedraw) {
			// Frames 3 and 4 of tileSprite are reloaded after a resume.
			tileSprite.resetTimer(3);
			tileSprite.resetTimer(4);
		}

		// While gameOver is set, only the mode's text page is drawn: 151, 157 or 163 for modes 3,
		// 4 and 5.
		if (gameOver) {
			switch (gameMode) {
			case 3:
				drawTextPage(151, 3);
				break;
			case 4:
				drawTextPage(157, 3);
				break;
			case 5:
				drawTextPage(163, 3);
				break;
			default:
				break;
			}
		} else {
			if (needsRedraw2) {
				resetRound();
				counters[2] = 1;
				// A resumed round keeps its counters, while a fresh one clears them;
				// the points are cleared either way.
				if (!needsRedraw) {
					counters[1] = 0;
					counters[0] = 0;
				}

				drawAvatar(0);
				drawSymbol(false, 0, 64, 91, 0, 0, 0);
				boxSprite.drawFrame(graphics, 2, 64, 91, 0);
				boxSprite.drawFrame(graphics, 4, 64, 91, 0);

				roundPoints[0] = 0;
				roundPoints[1] = 0;
				menuFont.setPalette(3);
				needsRedraw2 = false;
			}

			// && binds tighter than ||, so phase == 1 alone moves on to state 70 in any mode, and
			// each input method is called only when its mode matches.
			if (gameMode == 3 && revealLetterTiles() || phase == 1) {
				setState(70);
				phase = 0;
				needsRedraw2 = true;
			} else if (gameMode == 4 && revealExpression() || phase == 1) {
				setState(70);
				phase = 0;
				needsRedraw2 = true;
			} else if (gameMode == 5 && revealLetterTiles() || phase == 1) {
				setState(70);
				phase = 0;
				needsRedraw2 = true;
			}
			drawSoftKeyLabels(225, 223);
		}
		needsRedraw = false;
	}

    /*
     * Runs two timed puzzle rounds on a 128 by 160 canvas. Each round has an update method that
     * repaints and checks the clock, and a key handler that changes the shared static state the update
     * reads next. In the word round the player builds two answers from nine letter tiles. In the
     * number round the player types a number with the digit keys. The key handlers mostly set flags
     * such as clearBanner, showAnswer, rowSwitched, dirty and gameOver, and the next update does the
     * drawing and clears them. A round ends after 90 seconds or through a confirm dialog; it then
     * scores into roundPoints, calls setState(75) and sets needsRedraw2 so the next entry redraws
     * everything.
     */


    /** Draws and updates the word round: two answer rows built from nine letter tiles, 90 seconds long. */
    private void updateWordScreen() {
        // A full redraw either starts a fresh round, resetting tiles, answers and cursor, or
        // resumes one, keeping them and shifting the clock.
        if (needsRedraw2) {
            drawAvatar(0);
            menuFont.setPalette(1);

            fontLoaded = false;
            if (!needsRedraw) {
                drawNumber(0, 122, 6, true);
                startTime = System.currentTimeMillis();
                // Makes elapsedTime about 0, so the first timer draw shows 90.
                elapsedTime = System.currentTimeMillis() - startTime;
                confirmDialogOpen = false;
                gameOver = false;
                // Only tiles 0 to 8 are reset, and all of them become available to both rows
                // again.
                for (int i = 0; i < 9; i++) {
                    boardCells[i] = 0;
                    slotFree[i] = true;
                    bottomAvailable[i] = true;
                    boardFlags[i] = 0;
                }
                showAnswer = false;
                activeRow = 0;
                animFrame2 = 0;
                phase = 0;
                counters[2] = 0;
                answer1 = "";
                answer2 = "";

            } else {
                // When resuming, gameOver makes this same update repaint the overlay chosen by
                // confirmDialogOpen. Example: with 30,000 ms elapsed at exit, startTime = now - 30,000, so
                // the timer continues from 60.
                gameOver = true;
                startTime = System.currentTimeMillis() - elapsedTime;
            }

            textFont.setPalette(0);
            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            boxSprite.drawFrame(graphics, 3, 64, 91, 0);
            drawSymbol(true, 0, 64, 91, 0, 0, 0);
            tileSprite.drawFrame(graphics, 14, 6, 98, 0);
            // Empty placeholder tiles start each answer row. The second row sits one tile height
            // plus 2 pixels lower.
            tileSprite.drawFrame(graphics, 14, 6, 98 + (getSpriteHeight(tileSprite, 14) + 2), 0);
            smallFont.setPalette(0);
            smallFont.drawString("# : " + messages[220], 4, 45, 20);

            phaseDuration = System.currentTimeMillis();

            needsRedraw2 = false;
            drawSoftKeyLabels(219, 223);

        }
        // Repaints only the active answer row after a backspace. The clip limits the background
        // redraw to that row's box, then the remaining letters are drawn over it, so the removed
        // letter disappears.
        if (clearBanner) {
            if (activeRow == 0) {
                // The clip covers nine overlapping tiles plus 2 pixels: with tile width w, that is
                // 9 * (w - 1) + 2.
                graphics.setClip(6, 98, 9 * (getSpriteWidth(tileSprite, 14) - 1) + 2, getSpriteHeight(tileSprite, 14) + 2);
                drawSymbol(true, 0, 64, 91, 0, 0, 0);

                if (answer1.length() == 0) {
                    tileSprite.drawFrame(graphics, 14, 6, 98, 0);
                }
                for (int i = 0; i < answer1.length(); i++) {
                    // Tiles step by width minus one, so neighbours share a border pixel: with w =
                    // 13, letter 3 sits at x = 6 + 3 * 12 = 42. Anchor 3 centres the letter both
                    // ways at half the tile width and height.
                    tileSprite.drawFrame(graphics, 14, 6 + (i * (getSpriteWidth(tileSprite, 14) - 1)), 98, 0);
                    textFont.drawString(("" + answer1.charAt(i)).toUpperCase(), 6 + (i * (getSpriteWidth(tileSprite, 14) - 1)) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + (getSpriteHeight(tileSprite, 14) >> 1), 3);
                }
                graphics.setClip(0, 0, 128, 160);
            } else {
                graphics.setClip(6, 98 + (getSpriteHeight(tileSprite, 14) + 2), 9 * (getSpriteWidth(tileSprite, 14) - 1) + 2, getSpriteHeight(tileSprite, 14) + 2);
                drawSymbol(true, 0, 64, 91, 0, 0, 0);

                if (answer2.length() == 0) {
                    tileSprite.drawFrame(graphics, 14, 6, 98 + (getSpriteHeight(tileSprite, 14) + 2), 0);
                }
                for (int i = 0; i < answer2.length(); i++) {
                    tileSprite.drawFrame(graphics, 14, 6 + (i * (getSpriteWidth(tileSprite, 14) - 1)), 98 + (getSpriteHeight(tileSprite, 14) + 2), 0);
                    textFont.drawString(("" + answer2.charAt(i)).toUpperCase(), 6 + (i * (getSpriteWidth(tileSprite, 14) - 1)) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + (getSpriteHeight(tileSprite, 14) + 2) + (getSpriteHeight(tileSprite, 14) >> 1), 3);
                }
                graphics.setClip(0, 0, 128, 160);
            }
            clearBanner = false;
        }

        // Draws pairText at the top once per toggle.
        if (showAnswer) {
            menuFont.drawString(pairText().toUpperCase(), 6, 3, 20);
            showAnswer = false;
        }
        // With confirmDialogOpen set, the confirm dialog is drawn in the top 30 pixels and the menu is
        // painted. Otherwise the dialog is closing, so the top panel, timer, answer rows and
        // bottom strip are repainted to cover it.
        if (gameOver) {
            if (confirmDialogOpen) {
                graphics.setClip(0, 0, 128, 30);
                drawDialog(3);
                revealedLength = messageText.length();
                graphics.setClip(0, 0, 128, 160);
                drawSoftKeyLabels(219, 223);
                graphics.setClip(0, 0, 128, 160);
                paintFinishPrompt();
            } else {

                graphics.setClip(0, 0, 128, getSpriteHeight(panelSprite, 0) + 1);
                setMessage("", 6);
                drawAvatar(0);
                drawNumber(0, 122, 6, true);

                graphics.setClip(6, 97, 122, 2 * (getSpriteHeight(tileSprite, 14) + 2));
                tileSprite.drawFrame(graphics, 14, 6, 98, 0);
                tileSprite.drawFrame(graphics, 14, 6, 98 + (getSpriteHeight(tileSprite, 14) + 2), 0);

                graphics.setClip(0, 150, 128, 10);
                drawSymbol(false, 0, 64, 91, 0, 0, 0);
                drawSoftKeyLabels(219, 223);

                graphics.setClip(0, 0, 128, 160);

            }
            gameOver = false;
        }

        updateMessage();
        // Redraws the background in the strip from x = -1 to 5 across both answer rows after a row
        // switch.
        if (rowSwitched) {
            graphics.setClip(-1, 98, 7, 2 * getSpriteHeight(tileSprite, 14) + 2);
            drawSymbol(true, 0, 64, 91, 0, 0, 0);

            graphics.setClip(0, 0, 128, 160);

            rowSwitched = false;
        }

        // In the tile row, tiles the active row has already used are drawn with mode 1 on both
        // sprites. Both modes then go back to 0 so later drawing is unaffected.
        for (int i = 0; i < 9; i++) {

            if (((activeRow == 0) && (!slotFree[i])) || ((activeRow == 1) && (!bottomAvailable[i]))) {
                tileSprite.setPalette(1);
                textFont.setPalette(1);
            }
            tileSprite.drawFrame(graphics, 14, 6 + (i * (getSpriteWidth(tileSprite, 14) - 1)), 98 + (2 * (getSpriteHeight(tileSprite, 14) + 2)), 0);
            textFont.drawString(("" + alphabet.charAt(i)).toUpperCase(), 6 + (i * (getSpriteWidth(tileSprite, 14) - 1)) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + (2 * (getSpriteHeight(tileSprite, 14) + 2)) + (getSpriteHeight(tileSprite, 14) >> 1), 3);

            tileSprite.setPalette(0);

            textFont.setPalette(0);
        }

        // Cursor frame 31 over tile animFrame2 in the tile row.
        tileSprite.drawFrame(graphics, 31, 6 + (animFrame2 * (getSpriteWidth(tileSprite, 14) - 1)), 98 + (2 * (getSpriteHeight(tileSprite, 14) + 2)), 0);
        // Both answers are redrawn on every update in text mode 2, and mode 0 is restored
        // afterwards.
        textFont.setPalette(2);
        for (int i = 0; i < answer1.length(); i++) {
            tileSprite.drawFrame(graphics, 14, 6 + (i * (getSpriteWidth(tileSprite, 14) - 1)), 98, 0);
            textFont.drawString(("" + answer1.charAt(i)).toUpperCase(), 6 + (i * (getSpriteWidth(tileSprite, 14) - 1)) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + (getSpriteHeight(tileSprite, 14) >> 1), 3);
        }

        for (int i = 0; i < answer2.length(); i++) {
            tileSprite.drawFrame(graphics, 14, 6 + (i * (getSpriteWidth(tileSprite, 14) - 1)), 98 + (getSpriteHeight(tileSprite, 14) + 2), 0);
            textFont.drawString(("" + answer2.charAt(i)).toUpperCase(), 6 + (i * (getSpriteWidth(tileSprite, 14) - 1)) + (getSpriteWidth(tileSprite, 14) >> 1), 98 + (getSpriteHeight(tileSprite, 14) + 2) + (getSpriteHeight(tileSprite, 14) >> 1), 3);
        }
        if (answer1.length() == 0) {
            tileSprite.drawFrame(graphics, 14, 6, 98, 0);
        }
        if (answer2.length() == 0) {
            tileSprite.drawFrame(graphics, 14, 6, 98 + (getSpriteHeight(tileSprite, 14) + 2), 0);
        }
        textFont.setPalette(0);

        // Row marker at x = 64, beside the active answer row.
        if (activeRow == 0) {
            hudSprite.drawFrame(graphics, 10, 64, 100 + (getSpriteHeight(tileSprite, 14) >> 1), 0);
        } else {
            hudSprite.drawFrame(graphics, 10, 64, 98 + (getSpriteHeight(tileSprite, 14) + 2) + (getSpriteHeight(tileSprite, 14) >> 1), 0);
        }
        // Shows the remaining seconds from the elapsedTime of the previous update, since it is
        // recomputed just below. With 12,500 ms elapsed it shows 90 - 12 = 78. It is not drawn
        // while the dialog is open.
        if (!confirmDialogOpen) {
            drawNumber((int) (90L - elapsedTime / 1000L), 122, 6, true);
        }
        // The clock keeps running while the dialog is open, so the round can time out behind it.
        elapsedTime = System.currentTimeMillis() - startTime;
        // the round ends after 90 seconds
        if (elapsedTime > 90000L) {
            playSound(19);
            // Mode 3 calls isOppositePair only when one answer uses all nine letters (length over 8)
            // and the other has at least two. Mode 5 calls isSameMarkPair when both have at least
            // two. Example: in mode 3, lengths 9 and 3 are checked, while lengths 8 and 5 count as
            // wrong.
            switch (gameMode) {
                case 3:
                    if (((answer1.length() > 8) && (answer2.length() > 1)) || ((answer2.length() > 8) && (answer1.length() > 1))) {
                        answer1Correct = isOppositePair(answer1, answer2);
                    } else {
                        answer1Correct = false;
                    }
                    break;
                case 5:
                    if ((answer1.length() > 1) && (answer2.length() > 1)) {
                        answer1Correct = isSameMarkPair(answer1, answer2);
                    } else {
                        answer1Correct = false;
                    }
                    break;
                default:
                    break;
            }
            if (answer1Correct) {
                roundPoints[0] = 5;
            } else {
                roundPoints[1] = 3;
            }

            // Ends the round: it restarts the clock origin, switches to state 75 and leaves
            // needsRedraw2 set, so the next entry does a full redraw.
            startTime = System.currentTimeMillis();
            setState(75);
            phase = 0;
            counters[2] = 0;
            needsRedraw2 = true;
            dirty = false;
            confirmDialogOpen = false;
            gameOver = true;
            drawSoftKeyLabels(219, 223);
        }
        if (dirty) {
            paintFinishPrompt();
            dirty = false;
        }

        // Cleared on every update, so a resume applies only if needsRedraw is set again before the
        // next full redraw.
        needsRedraw = false;

    }


    /**
     * Maps a key code to word-round actions. With the dialog open, only the choice toggle and the
     * confirm keys act. Otherwise keys move the cursor, add or remove letters, switch rows or open
     * the dialog. State changes here, and updateWordScreen draws the result.
     */
    private void handleWordKey(int key) {
        if (confirmDialogOpen) {
            switch (key) {
                case 6:
                case 17:
                case 18:
                    // Confirming with the toggle set scores the round and ends it, the same way
                    // the 90-second timeout does. With the toggle clear the dialog just closes,
                    // and gameOver repaints the screen under it.
                    if (fontLoaded) {
                        playSound(19);
                        switch (gameMode) {
                            case 3:
                                if (((answer1.length() > 8) && (answer2.length() > 1)) || ((answer2.length() > 8) && (answer1.length() > 1))) {
                                    answer1Correct = isOppositePair(answer1, answer2);
                                } else {
                                    answer1Correct = false;
                                }
                                break;
                            case 5:
                                if ((answer1.length() > 1) && (answer2.length() > 1)) {
                                    answer1Correct = isSameMarkPair(answer1, answer2);
                                } else {
                                    answer1Correct = false;
                                }
                                break;
                            default:
                                break;
                        }
                        if (answer1Correct) {
                            roundPoints[0] = 5;
                        } else {
                            roundPoints[1] = 3;
                        }

                        startTime = System.currentTimeMillis();
                        setState(75);
                        phase = 0;
                        counters[2] = 0;
                        needsRedraw2 = true;
                        dirty = false;
                        confirmDialogOpen = false;
                        gameOver = true;

                    } else {
                        confirmDialogOpen = false;
                        gameOver = true;
                    }
                    break;
                case 3:
                case 9:
                case 13:
                case 14:
                    // dirty makes the next update repaint the menu so the new choice shows.
                    fontLoaded = !fontLoaded;
                    dirty = true;
                    break;
                default:

            }

        } else {
            switch (key) {
                // Key 1 toggles showAnswer only when cheatUnlocked is set.
                case 1:
                    if (cheatUnlocked) {
                        showAnswer = !showAnswer;
                    }
                    break;
                case 2:
                case 4:
                case 8:
                case 10:
                case 11:
                default:
                    break;
                case 14:
                case 13:
                case 9:
                case 3:
                    playSound(8);
                    rowSwitched = true;
                    // Switches rows. rowSwitched repaints the marker strip, and the cursor keeps its
                    // tile index.
                    activeRow = (activeRow + 1) % 2;
                    phaseDuration = System.currentTimeMillis();
                    break;
                // Backspace removes the last letter of the active row and frees the tile recorded
                // for it. Example: answer1 "ab" taken from tiles 4 and 0 has phase 2; backspace
                // leaves phase 1, answer1 "a" and slotFree[0] true. Nothing happens on an empty
                // row.
                case 12:
                    if (activeRow == 0) {
                        if (phase > 0) {
                            phase -= 1;
                            answer1 = answer1.substring(0, answer1.length() - 1);

                            slotFree[boardCells[phase]] = true;
                            boardCells[phase] = 0;

                        }
                    } else if (counters[2] > 0) {
                        counters[2] -= 1;
                        answer2 = answer2.substring(0, answer2.length() - 1);

                        bottomAvailable[boardFlags[counters[2]]] = true;
                        boardFlags[counters[2]] = 0;
                    }
                    phaseDuration = System.currentTimeMillis();
                    // The next update redraws the shortened row under a clip, since the per-frame
                    // pass only paints the letters that remain.
                    clearBanner = true;
                    break;
                case 15:
                case 5:
                    // move the cursor one tile left, skipping used tiles
                    playSound(8);
                    if (activeRow == 0) {
                        // Adding 8 modulo 9 steps back one tile with wrap-around: 0 becomes 8 and
                        // 5 becomes 4.
                        animFrame2 = (animFrame2 + 8) % 9;
                        // Used tiles are skipped only if some tile is free. With all nine used the
                        // while loop would never end, so the cursor stays on the tile it stepped
                        // to.
                        if (hasAnyTrue(slotFree, 9)) {
                            while (!slotFree[animFrame2]) {
                                animFrame2 = (animFrame2 + 8) % 9;
                            }
                        }
                    } else {
                        animFrame2 = (animFrame2 + 8) % 9;
                        if (hasAnyTrue(bottomAvailable, 9)) {
                            while (!bottomAvailable[animFrame2]) {
                                animFrame2 = (animFrame2 + 8) % 9;
                            }
                        }
                    }
                    phaseDuration = System.currentTimeMillis();
                    break;
                case 16:
                case 7:
                    playSound(8);
                    if (activeRow == 0) {
                        // Stepping right wraps 8 to 0, then skips used tiles under the same guard.
                        animFrame2 = (animFrame2 + 1) % 9;
                        if (hasAnyTrue(slotFree, 9)) {
                            while (!slotFree[animFrame2]) {
                                animFrame2 = (animFrame2 + 1) % 9;
                            }
                        }
                    } else {
                        animFrame2 = (animFrame2 + 1) % 9;
                        if (hasAnyTrue(bottomAvailable, 9)) {
                            while (!bottomAvailable[animFrame2]) {
                                animFrame2 = (animFrame2 + 1) % 9;
                            }
                        }
                    }
                    phaseDuration = System.currentTimeMillis();
                    break;
                case 17:
                case 6:
                    playSound(5);
                    // In the top row, a free tile is appended while answer1 has fewer than 8
                    // letters, and the cursor moves on to the next free tile. The ninth letter is
                    // appended without moving the cursor and switches to the bottom row, so
                    // answer1 holds at most nine letters.
                    if (activeRow == 0) {
                        if (slotFree[animFrame2]) {
                            if (answer1.length() < 8) {
                                answer1 = answer1 + alphabet.charAt(animFrame2);
                                slotFree[animFrame2] = false;
                                boardCells[phase] = animFrame2;
                                phase += 1;

                                animFrame2 = (animFrame2 + 1) % 9;
                                if (hasAnyTrue(slotFree, 9)) {
                                    while (!slotFree[animFrame2]) {
                                        animFrame2 = (animFrame2 + 1) % 9;
                                    }
                                }

                            } else if (answer1.length() == 8) {
                                answer1 = answer1 + alphabet.charAt(animFrame2);
                                slotFree[animFrame2] = false;
                                boardCells[phase] = animFrame2;
                                rowSwitched = true;
                                activeRow = (activeRow + 1) % 2;
                                phase += 1;
                            }
                        }
                    } else if (activeRow == 1) {
                        // The bottom row accepts a letter while answer2 has at most 8, so it can
                        // reach nine letters, and input stays on that row.
                        if ((bottomAvailable[animFrame2]) && (answer2.length() <= 8)) {
                            answer2 = answer2 + alphabet.charAt(animFrame2);
                            bottomAvailable[animFrame2] = false;
                            boardFlags[counters[2]] = animFrame2;
                            counters[2] += 1;

                            animFrame2 = (animFrame2 + 1) % 9;
                            if (hasAnyTrue(bottomAvailable, 9)) {
                                while (!bottomAvailable[animFrame2]) {
                                    animFrame2 = (animFrame2 + 1) % 9;
                                }
                            }

                        }
                    }
                    phaseDuration = System.currentTimeMillis();
                    break;
                // Opens the confirm dialog; gameOver makes the next update draw it.
                case 18:
                    confirmDialogOpen = true;
                    gameOver = true;
                    break;
            }
        }
    }


    /** Returns true if any of the first {@code flagCount} entries is set. */
    private static boolean hasAnyTrue(boolean[] freeFlags, int flagCount) {
        // Called before the cursor-skip loops so they never spin when no tile is free. flagCount
        // must not exceed freeFlags.length.
        for (int i = 0; i < flagCount; i++) {
            if (freeFlags[i]) {
                return true;
            }
        }

        return false;
    }


    /** Draws and updates the number round: the player types a number within 90 seconds. */
    private void updateNumberScreen() {
        // A full redraw on a fresh round clears the typed number and restarts the clock. On a
        // resume it keeps the number and shifts startTime back by the stored elapsed time.
        if (needsRedraw2) {

            menuFont.setPalette(1);

            drawAvatar(0);

            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            drawSymbol(true, 0, 64, 91, 0, 0, 0);
            boxSprite.drawFrame(graphics, 3, 64, 91, 0);

            tileSprite.drawFrame(graphics, 18, 64, 98, 0);

            fontLoaded = false;

            if (!needsRedraw) {

                drawNumber(0, 122, 6, true);
                startTime = System.currentTimeMillis();
                elapsedTime = System.currentTimeMillis() - startTime;
                confirmDialogOpen = false;

                chosenValue[0] = 0;
                gameOver = false;

            } else {
                gameOver = true;
                startTime = System.currentTimeMillis() - elapsedTime;

            }
            phaseDuration = System.currentTimeMillis();
            // Draws the whole alphabet string centred above the entry box.
            textFont.drawString(("" + alphabet).toUpperCase(), 64, 98 + (getSpriteHeight(tileSprite, 18) >> 1), 3);

            smallFont.setPalette(0);
            smallFont.drawString("# : " + messages[220], 4, 45, 20);

            needsRedraw2 = false;
            drawSoftKeyLabels(219, 223);

        }
        // Applies the backspace deferred from key 12: integer division drops the last digit, so
        // 427 becomes 42 and 0 stays 0.
        if (clearBanner) {

            chosenValue[0] /= 10;
            clearBanner = false;
        }
        if (showAnswer) {

            // Shows targetValue at the top once per toggle.
            menuFont.drawString("" + targetValue, 24, 3, 20);
            showAnswer = false;
        }
        // The entry box is drawn 6 pixels below the header sprite, with the typed number centred
        // inside it in text mode 2.
        tileSprite.drawFrame(graphics, 6, 64 - (getSpriteWidth(tileSprite, 6) >> 1), 98 + getSpriteHeight(tileSprite, 18) + 6, 0);
        textFont.setPalette(2);
        textFont.drawString("" + chosenValue[0], 64, 98 + getSpriteHeight(tileSprite, 18) + 6 + (getSpriteHeight(tileSprite, 6) >> 1), 3);

        textFont.setPalette(0);
        if (!confirmDialogOpen) {
            drawNumber((int) ((90L - (elapsedTime / 1000L))), 122, 6, true);
        }
        // Handles the overlay as the word round does. dirty is cleared on the dialog path because
        // paintFinishPrompt has just run.
        if (gameOver) {
            if (confirmDialogOpen) {
                graphics.setClip(0, 0, 128, 30);
                drawDialog(0);
                revealedLength = messageText.length();
                graphics.setClip(0, 0, 128, 160);
                drawSoftKeyLabels(219, 223);
                graphics.setClip(0, 0, 128, 160);
                paintFinishPrompt();
                dirty = false;
            } else {
                graphics.setClip(0, 0, 128, getSpriteHeight(panelSprite, 0));
                setMessage("", 6);
                drawAvatar(0);
                drawNumber(0, 122, 6, true);
                graphics.setClip(0, 0, 128, 160);

                graphics.setClip(0, 150, 128, 10);
                drawSymbol(false, 0, 64, 91, 0, 0, 0);
                drawSoftKeyLabels(219, 223);
                graphics.setClip(0, 0, 128, 160);

            }
            gameOver = false;

        }
        updateMessage();

        // The clock keeps running under the dialog, so a timeout can end the round while it is
        // open.
        elapsedTime = System.currentTimeMillis() - startTime;
        // the round ends after 90 seconds
        if (elapsedTime > 90000L) {
            // The round is won if the typed number equals targetValue or altNumber. The typed
            // value never exceeds 10000, because handleNumberKey caps it.
            if ((chosenValue[0] == targetValue) || (chosenValue[0] == altNumber)) {
                roundPoints[0] = 5;
            } else {
                roundPoints[1] = 3;
            }

            setState(75);
            phase = 0;
            counters[2] = 0;
            needsRedraw2 = true;
            dirty = false;
            confirmDialogOpen = false;
            gameOver = true;
        }
        if (dirty) {
            paintFinishPrompt();
            dirty = false;

        }
        needsRedraw = false;
    }


    /**
     * Maps key codes to number-round actions. With the dialog open, it toggles and confirms as
     * handleWordKey does. Otherwise keys 1 to 10 append digits 0 to 9, key 12 deletes, key 14
     * toggles the shown value and key 18 opens the dialog.
     */
    private void handleNumberKey(int numberKey) {
        if (confirmDialogOpen) {
            switch (numberKey) {
                case 6:
                case 17:
                case 18:

                    // Confirming with the toggle set scores the typed number, stops the sound at
                    // lastSoundIndex and ends the round. With the toggle clear, the typed number
                    // resets to 0 and the dialog closes.
                    if (fontLoaded) {
                        if ((chosenValue[0] == targetValue) || (chosenValue[0] == altNumber)) {
                            roundPoints[0] = 5;
                        } else {
                            roundPoints[1] = 3;

                        }
                        stopSound(lastSoundIndex);
                        playSound(19);
                        setState(75);
                        phase = 0;
                        counters[2] = 0;
                        needsRedraw2 = true;
                        dirty = false;
                        confirmDialogOpen = false;
                        gameOver = true;
                    } else {
                        chosenValue[0] = 0;
                        phaseDuration = System.currentTimeMillis();
                        confirmDialogOpen = false;
                        gameOver = true;
                    }
                    break;
                case 3:
                case 9:
                case 13:
                case 14:
                    fontLoaded = !fontLoaded;
                    dirty = true;
                    break;
                case 1:
                case 4:
                case 5:
                default:

            }

        } else {
            // Only the digit keys 1 to 10 play sound 5; other keys are silent here.
            if ((numberKey >= 1) && (numberKey <= 10)) {
                playSound(5);
            }
            switch (numberKey) {
                case 18:
                    confirmDialogOpen = true;
                    gameOver = true;
                    break;

                case 14:
                    if (cheatUnlocked) {
                        showAnswer = !showAnswer;
                    }
                    break;
                case 12:
                    // Only flags the deletion; updateNumberScreen divides by 10 on its next run.
                    // Two presses before one update therefore delete a single digit.
                    clearBanner = true;
                    phaseDuration = System.currentTimeMillis();

                    break;
                // Key k appends digit k - 1: with 4 typed, key 3 gives 10 * 4 + 2 = 42.
                case 1:
                    chosenValue[0] = 10 * chosenValue[0];

                    phaseDuration = System.currentTimeMillis();

                    break;
                case 2:
                    chosenValue[0] = 10 * chosenValue[0];
                    chosenValue[0] += 1;

                    phaseDuration = System.currentTimeMillis();
                    break;
                case 3:
                    chosenValue[0] = 10 * chosenValue[0];
                    chosenValue[0] += 2;

                    phaseDuration = System.currentTimeMillis();
                    break;
                case 4:
                    chosenValue[0] = 10 * chosenValue[0];
                    chosenValue[0] += 3;

                    phaseDuration = System.currentTimeMillis();
                    break;
                case 5:
                    chosenValue[0] = 10 * chosenValue[0];
                    chosenValue[0] += 4;

                    phaseDuration = System.currentTimeMillis();
                    break;
                case 6:
                    chosenValue[0] = 10 * chosenValue[0];
                    chosenValue[0] += 5;

                    phaseDuration = System.currentTimeMillis();
                    break;
                case 7:
                    chosenValue[0] = 10 * chosenValue[0];
                    chosenValue[0] += 6;

                    phaseDuration = System.currentTimeMillis();
                    break;
                case 8:
                    chosenValue[0] = 10 * chosenValue[0];
                    chosenValue[0] += 7;

                    phaseDuration = System.currentTimeMillis();
                    break;
                case 9:
                    chosenValue[0] = 10 * chosenValue[0];
                    chosenValue[0] += 8;

                    phaseDuration = System.currentTimeMillis();
                    break;
                case 10:
                    chosenValue[0] = 10 * chosenValue[0];
                    chosenValue[0] += 9;

                    phaseDuration = System.currentTimeMillis();
                    break;
                default:

            }
            // Caps the entry: a value over 10000 loses the digit just added. So 1234 followed by 9
            // gives 12349, which drops back to 1234. 1000 followed by 0 gives exactly 10000, which
            // is kept. This also keeps 10 times the value well inside int range.
            if (chosenValue[0] > 10000) {

                chosenValue[0] /= 10;
            }
        }
    }

    /*
     * A per-frame game canvas for a letters-and-numbers round game, built as small state machines.
     * Each handler reads a shared `phase` counter and the flags `needsRedraw` and `needsRedraw2`, does
     * one step, then usually increments `phase`. `startTime` plus `phaseDuration` acts as a timer:
     * once it runs out, `needsRedraw2` is set again and the next pass moves on. `updateLetterPicker` and
     * `handleLetterPickerKey` share the tile-selection fields to build nine letter tiles. `generateNumbers`
     * chains random operations over six numbers until it reaches a target, and `chooseClosest` finds
     * the stored value nearest that target.
     */


    /*
     * A Canvas that also implements Runnable; its frame handlers draw through the static `graphics`
     * field rather than a paint argument, so that field must be set before any handler runs.
     */


    /**
     * Runs one frame of a round's phase sequence for modes 3, 4 and 5. The sequence is: announce
     * whose turn it is, show the choices menu, animate the answer, wait 20 passes, give the
     * verdict, then add up the round. The `announce` label lets phases 0 and 1 fall through into
     * the announcement, while every other phase skips it and goes straight to the shared
     * `phase++`.
     */
    private void updateBuzzerVerdict() {
        if (needsRedraw) {
            // Phases 3 and 6 are answer animations, so a repaint during them advances the phase
            // and redraws the menu instead of the choices and dialog.
            if (phase == 3 || phase == 6) {
                phase++;
                drawMenu();
            } else {
                drawChoices(false, 0, 0, false, false);
                drawDialog(3);
            }
            // Outside mode 4, any phase past 1 steps back one on a repaint.
            if (phase > 1 && gameMode != 4) {
                phase--;
            }
            // Rebases the timer so time already spent still counts. For example, with
            // `elapsedTime` 1200 and `phaseDuration` 3500, the phase ends 2300 ms after the
            // repaint.
            startTime = System.currentTimeMillis() - elapsedTime;
            // Passed to animateRound during this frame and reset at the end of the frame.
            finished = true;
        }
        if (needsRedraw2) {
            // phases 0 and 1 go on to the announcement below, the others only advance
            announce:
            {
                switch (phase) {
                    // Phase 0 increments here and again at the shared increment, so after the
                    // announcement it lands on 2: 0 → 1 → 2.
                    case 0:
                        finished = false;
                        drawChoices(false, 0, 0, false, false);
                        drawDialog(3);
                        if (gameMode == 3 || gameMode == 5) {
                            clearWordLists();
                        }
                        phase++;
                        break;
                    case 1:
                        break;
                    // The menu phase: drawMenu, then the shared increment moves to the animation
                    // phase 3.
                    case 2:
                        drawMenu();
                        break announce;
                    case 3:
                        // While animateRound returns false, the decrement cancels the shared
                        // increment, so the phase stays at 3.
                        if (!animateRound(alphabet, answer1, answer2, finished)) {
                            phase--;
                        }
                        break announce;
                    case 4:
                        // The verdict waits until this phase has run more than 20 times; until
                        // then the decrement holds phase 4.
                        if (++counters[2] > 20) {
                            counters[2] = 0;
                            drawChoices(false, 0, 0, false, false);
                            switch (gameMode) {
                                case 3:
                                case 5:
                                    displayMode = 4;
                                    if (answer1Correct) {
                                        if (!backPressed) {
                                            playSound(10);
                                            answersDone = true;
                                        }
                                        setMessage(messages[109], 24);
                                        // A correct first answer jumps from 4 through `+= 5` and
                                        // the shared increment to 10, the default scoring phase,
                                        // which skips the second answer's phases 5 and 6.
                                        phase += 5;
                                    } else {
                                        if (!backPressed) {
                                            playSound(11);
                                            answersDone = true;
                                        }
                                        setMessage(messages[281], 24);
                                    }
                                    drawDialog(3);
                                    break;
                                case 4:
                                    displayMode = 3;
                                    if (firstPlayerTurn) {
                                        // Either `targetValue` or `altNumber` counts as an exact
                                        // answer.
                                        if (chosenValue[0] == targetValue || chosenValue[0] == altNumber) {
                                            playSound(10);
                                            answersDone = true;
                                            setMessage(messages[111], 24);
                                        } else {
                                            playSound(11);
                                            answersDone = true;
                                            setMessage(messages[112] + "[" + chosenValue[0] + "]" + messages[113] + "[" + targetValue + "]" + messages[39], 24);
                                        }
                                    } else if (backPressed) {
                                        if (answer1Correct) {
                                            setMessage(messages[111], 24);
                                        } else {
                                            setMessage(messages[112] + "[" + (targetValue + 10) + "]" + messages[113] + "[" + targetValue + "]" + messages[39], 24);
                                        }
                                    }
                                    drawDialog(3);
                                    // Mode 4 goes from 4 through `+= 7` and the shared increment
                                    // to 12, straight into the scoring branch.
                                    phase += 7;
                                    break;
                                default:
                                    break;
                            }
                            // The verdict stays on screen for 5000 ms before the timer fires
                            // again.
                            phaseDuration = 5000;
                            startTime = System.currentTimeMillis();
                            break announce;
                        }
                        phase--;
                        break announce;
                    case 5:
                        drawMenu();
                        break announce;
                    case 6:
                        if (!animateRound(alphabet, firstEntry, secondEntry, finished)) {
                            phase--;
                        }
                        break announce;
                    // Scoring phase, reached from any phase at 7 or above: after 20 passes it adds
                    // the round points to `scores`, clears both answers and sets `phase` to -1, so
                    // the shared increment restarts at 0.
                    default:
                        if (++counters[2] > 20) {
                            drawChoices(false, 0, 0, false, false);
                            scores[0] += roundPoints[0];
                            scores[1] += roundPoints[1];
                            answer1 = "";
                            answer2 = "";
                            setState(59);
                            phase = -1;
                            needsRedraw2 = true;
                            counters[2] = 0;
                            break announce;
                        }
                        phase--;
                        break announce;
                }
                // The announcement, reached only from phases 0 and 1: modes 3 and 5 use choice
                // layout 1..9 and modes 3 or 4 use 3..7, naming either the player or the opponent.
                switch (gameMode) {
                    case 3:
                    case 5:
                        displayMode = 4;
                        drawChoices(true, 1, 9, false, false);
                        if (firstPlayerTurn) {
                            setMessage(messages[122] + playerName.toUpperCase() + messages[39], 24);
                            break;
                        }
                        if (backPressed) {
                            setMessage(messages[122] + playerNames[opponentIndex].toUpperCase() + messages[39], 24);
                        }
                        break;
                    case 4:
                        displayMode = 3;
                        drawChoices(true, 3, 7, false, true);
                        if (firstPlayerTurn) {
                            setMessage(playerName.toUpperCase() + messages[105] + "[" + chosenValue[0] + "]" + messages[39], 24);
                            // Setting `phase` to 3 makes the shared increment land on 4, so mode 4
                            // skips the menu and animation phases and goes to the verdict wait.
                            phase = 3;
                        } else if (backPressed) {
                            if (answer1Correct) {
                                setMessage(playerNames[opponentIndex].toUpperCase() + messages[105] + "[" + targetValue + "]" + messages[39], 24);
                            } else {
                                setMessage(playerNames[opponentIndex].toUpperCase() + messages[105] + "[" + (targetValue + 10) + "]" + messages[39], 24);
                            }
                            phase = 3;
                        }
                        break;
                    default:
                        break;
                }
                // The announcement lasts 3500 ms.
                phaseDuration = 3500;
                startTime = System.currentTimeMillis();
            }
            phase++;
            needsRedraw2 = false;
        }
        // Once the phase's time is up, the next frame runs the `needsRedraw2` branch and advances.
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            needsRedraw2 = true;
        }
        // In menu phases 2 and 5, while no advance is pending, the choices are redrawn every frame
        // with the layout for the current mode.
        if (gameMode == 3 || gameMode == 5) {
            if ((phase == 2 || phase == 5) && !needsRedraw2) {
                drawChoices(true, 1, 9, true, false);
            }
        } else if ((phase == 2 || phase == 5) && !needsRedraw2) {
            drawChoices(true, 3, 7, false, true);
        }
        // Messages are not updated during the animation phases 3 and 6.
        if (phase != 3 && phase != 6) {
            updateMessage();
        }
        needsRedraw = false;
        drawSoftKeyLabels(225, 223);
        finished = false;
    }


    /**
     * Runs one frame of the end-of-match screen. Phase 0 slides a panel in one step per frame,
     * phase 1 shows both scores for 4000 ms, and later phases play a win or loss animation and
     * then record the result. The `roundEnd` block is left early by its inner breaks, so one
     * animation frame is drawn per pass.
     */
    private void updateMatchEnd() {
        if (needsRedraw) {
            drawOverlay(false);
            if (phase < 2) {
                drawBox(3, true);
            }
        }
        if (needsRedraw2) {
            displayMode = -1;
            switch (phase) {
                case 0:
                    drawOverlay(false);
                    drawBox(3, true);
                    // A `phaseDuration` of 0 makes the timer set `needsRedraw2` again on the very
                    // next frame, so each frame does one slide step.
                    startTime = System.currentTimeMillis();
                    phaseDuration = 0;
                    animFrame2 = 0;
                    soundArmed = true;
                    // With `counters[2]` starting at 0, it steps through 1 to 7 over seven frames,
                    // holding phase 0 each time; the next pass then finds 7 and moves on to phase
                    // 1.
                    if (counters[2] <= 6) {
                        setMessage("", 24);
                        counters[2]++;
                        slidePanel(0, 0, 128, 160, counters[2], false);
                        phase--;
                    }
                    break;
                case 1:
                    counters[2] = 1;
                    setMessage(messages[91] + playerName.toUpperCase() + messages[89] + scores[0] + messages[90] + playerNames[opponentIndex].toUpperCase() + messages[89] + scores[1] + messages[86], 6);
                    startTime = System.currentTimeMillis();
                    phaseDuration = 4000;
                    break;
                default:
                    setMessage("", 24);
                    // `soundArmed` is set in phase 0, so the win or loss sound plays only once per
                    // result screen: sound 4 when the player is behind, otherwise sound 3.
                    if (soundArmed) {
                        if (scores[0] < scores[1]) {
                            stopSoundEffect();
                            playSound(4);
                        } else {
                            stopSoundEffect();
                            playSound(3);
                        }
                        soundArmed = false;
                    }
                    // an unlabelled break below ends the frame while the result animation still runs
                    roundEnd:
                    {
                        if (scores[0] < scores[1]) {
                            matchLost = true;
                            // Flashing text for frames 1 to 20. The palette is `2 - (animFrame2/2)
                            // % 3`, so frames 1, 2, 4 and 6 give palettes 2, 1, 0 and 2, a
                            // six-frame cycle.
                            if (++animFrame2 < 21) {
                                bannerFont.setPalette(2 - (animFrame2 / 2) % 3);
                                drawOverlay(false);
                                bannerFont.drawString(messages[277], 64, 82, 17);
                                bannerFont.setPalette(0);
                                break;
                            }
                        } else {
                            matchLost = false;
                            // On the final level, outside quick play, the win goes to state 33
                            // and skips the bookkeeping below.
                            if (isFinalLevel() && !quickPlay) {
                                setState(33);
                                animFrame2 = 0;
                                break roundEnd;
                            }
                            if (++animFrame2 < 21) {
                                bannerFont.setPalette(2 - (animFrame2 / 2) % 3);
                                drawOverlay(false);
                                if (boxSprite != null) {
                                    boxSprite.drawAnimation(1, graphics, 48, 80, true);
                                }
                                bannerFont.drawString(messages[276], 64, 82, 17);
                                bannerFont.setPalette(0);
                                break;
                            }
                            if (++animFrame2 < 40) {
                                // After the flash, and only in a normal game with `roundIndex`
                                // below 6, frame 18 and then frame `turnOrder[roundIndex + 1] + 5`
                                // are drawn at the same spot, centred near x 110, y 120.
                                if (!quickPlay && roundIndex < 6) {
                                    graphics.setClip(0, 0, 128, 160);
                                    menuFont.setPalette(1);
                                    menuFont.drawString(messages[289], 52, 120, 33);
                                    portraitSprite.drawFrame(graphics, 18, 96 - (getSpriteWidth(portraitSprite, 5) >> 1) + 14, 120 - (getSpriteHeight(portraitSprite, 5) >> 1), 0);
                                    portraitSprite.drawFrame(graphics, turnOrder[roundIndex + 1] + 5, 96 - (getSpriteWidth(portraitSprite, 5) >> 1) + 14, 120 - (getSpriteHeight(portraitSprite, 5) >> 1), 0);
                                }
                                break;
                            }
                            if (++animFrame2 < 55) {
                                break;
                            }
                        }
                        // Bookkeeping once the animation is over. In a normal game it scores,
                        // submits the total (0 on a loss), advances `roundIndex` only on a win,
                        // persists the record store and goes to state 77. In quick play it goes
                        // to state 8. Both paths zero the scores.
                        if (quickPlay || !isFinalLevel()) {
                            stageNumber = 0;
                            difficulty2 = 1;
                            if (!quickPlay) {
                                scorePoints(false);
                                if (!matchLost) {
                                    roundIndex++;
                                    submitScore(playerName, scores[0], careerPoints);
                                } else {
                                    submitScore(playerName, 0, careerPoints);
                                }
                                persistRecordStore(true);
                                hasRoundEnded = true;
                                setState(77);
                                boxSprite = null;
                                startTime = System.currentTimeMillis();
                            } else {
                                setState(8);
                                boxSprite = null;
                                startTime = System.currentTimeMillis();
                            }
                            scores[0] = 0;
                            scores[1] = 0;
                        }
                    }
                    // Restarts the machine at phase 0 after the increment; the `needsRedraw2`
                    // false set here is flipped to true by the toggle below, so phase 0 runs on
                    // the next frame.
                    phase = -1;
                    needsRedraw2 = false;
                    counters[2] = 0;
                    break;
            }
            phase++;
            // Toggled rather than cleared, so an early break out of `roundEnd`, which leaves the
            // flag true, ends the pass with it false until the timer sets it again.
            needsRedraw2 = !needsRedraw2;
        } else if (messageText.trim().length() > 0) {
            graphics.setClip(64 - getSpriteWidth(presenterSprite, 0) / 2, 90 + presenterSprite.getPartY(0, 0) - 5, getSpriteWidth(presenterSprite, 0), 160 - (90 + presenterSprite.getPartY(0, 0) - 5));
            drawPresenter(true, 2, false);
            panelSprite.drawFrame(graphics, 21, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        } else if (phase > 0) {
            graphics.setClip(64 - getSpriteWidth(presenterSprite, 0) / 2, 90 + presenterSprite.getPartY(0, 0) - 5, getSpriteWidth(presenterSprite, 0), 160 - (90 + presenterSprite.getPartY(0, 0) - 5));
            drawOverlay(false);
            panelSprite.drawFrame(graphics, 21, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        }
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            needsRedraw2 = true;
        }
        updateMessage();
        needsRedraw = false;
    }


    /**
     * Runs one frame of the letter-choice screen. Presses from handleLetterPickerKey set the next slot's
     * type, the matching tile reveal (animation 2 or 10) starts 500 ms after the last one, and a
     * sound plays once it finishes. After nine tiles, the letters are generated and revealed
     * together, then state 63 follows.
     */
    private void updateLetterPicker() {
        if (needsRedraw2) {
            drawAvatar(0);
            startTime = 0;
            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            roundPoints[0] = 0;
            roundPoints[1] = 0;
            menuFont.setPalette(0);
            needsRedraw2 = false;
        }
        // The clip covers the two buttons, which play press animation 8 or 9 depending on
        // `lastPickType`, under the vowel and consonant labels.
        graphics.setClip(10, 107 - (getSpriteHeight(tileSprite, 36) >> 1) - 2, 118, getSpriteHeight(tileSprite, 36) + 12);
        drawSymbol(false, 0, 64, 91, 0, 0, 0);
        tileSprite.drawAnimation(7, graphics, 27, 107 - (getSpriteHeight(tileSprite, 36) >> 1), true);
        if (lastPickType == 0 && tileSprite.getAnimFrame(8) < tileSprite.getAnimLength(8) + 1) {
            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            tileSprite.drawAnimation(8, graphics, 27, 107 - (getSpriteHeight(tileSprite, 36) >> 1), false);
        }
        if (lastPickType == 1 && tileSprite.getAnimFrame(9) < tileSprite.getAnimLength(9) + 1) {
            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            tileSprite.drawAnimation(9, graphics, 27, 107 - (getSpriteHeight(tileSprite, 36) >> 1), false);
        }
        textFont.setPalette(0);
        smallFont.setPalette(0);
        smallFont.drawString("VOYELLE", 35, 120, 3);
        smallFont.drawString("CONSONNE", 94, 120, 3);
        graphics.setClip(0, 0, 128, 160);
        if (needsRedraw) {
            // On a repaint, tiles already revealed are redrawn: type 0 uses frame 49 and others
            // frame 10. Each tile is at x = 5 + i*(w-1), so neighbours overlap by one pixel; with
            // w = 14, tile 3 is at x 44.
            for (int i = 0; i < counters[0]; i++) {
                if (answerTypes[i] == 0) {
                    tileSprite.drawFrame(graphics, 49, 5 + i * (getSpriteWidth(tileSprite, 10) - 1), 128, 0);
                } else {
                    tileSprite.drawFrame(graphics, 10, 5 + i * (getSpriteWidth(tileSprite, 10) - 1), 128, 0);
                }
            }
        }
        // All nine filled: each tile but the last steps animation 2 back one frame, so the whole
        // row is drawn from one shared frame. When the animation has ended, each tile shows its
        // letter from `alphabet`, centred, and the last tile moves to state 63.
        if (filledSlotCount == 9) {
            for (int i = 0; i < filledSlotCount; i++) {
                if (tileSprite.getAnimFrame(2) < tileSprite.getAnimLength(2) + 1) {
                    tileSprite.drawAnimation(2, graphics, 5 + i * (getSpriteWidth(tileSprite, 10) - 1), 128, false);
                    if (i < filledSlotCount - 1) {
                        tileSprite.setAnimFrame(2, tileSprite.getAnimFrame(2) - 1);
                    }
                } else {
                    textFont.setPalette(0);
                    textFont.drawString(("" + alphabet.charAt(i)).toUpperCase(), 5 + i * (getSpriteWidth(tileSprite, 10) - 1) + (getSpriteWidth(tileSprite, 10) >> 1), 128 + (getSpriteHeight(tileSprite, 10) >> 1), 3);
                    if (i >= filledSlotCount - 1) {
                        setState(63);
                        needsRedraw2 = true;
                    }
                }
            }
        } else if (answerTypes[filledSlotCount] == 2) { //do nothing
        } else if (answerTypes[filledSlotCount] == 1 && tileSprite.getAnimFrame(2) < tileSprite.getAnimLength(2) + 1) {
            if (System.currentTimeMillis() - startTime > 500) {
                tileSprite.drawAnimation(2, graphics, 5 + counters[0] * (getSpriteWidth(tileSprite, 10) - 1), 128, false);
            }
            canAcceptInput = false;
        } else if (answerTypes[filledSlotCount] == 0 && tileSprite.getAnimFrame(10) < tileSprite.getAnimLength(10) + 1) {
            if (System.currentTimeMillis() - startTime > 500) {
                tileSprite.drawAnimation(10, graphics, 5 + counters[0] * (getSpriteWidth(tileSprite, 10) - 1), 128, false);
            }
            canAcceptInput = false;
        } else {
            // Runs when the reveal has finished. It picks sound 33 or 34 for type 0 and 31 or 32
            // for type 1: `opponentAltSound` decides when no press is pending, otherwise `playerAltSound`
            // decides.
            if (answerTypes[filledSlotCount] == 0) {
                if (!pickPending) {
                    if (opponentAltSound) {
                        playSound(34);
                    } else {
                        playSound(33);
                    }
                } else if (playerAltSound) {
                    playSound(34);
                } else {
                    playSound(33);
                }
            } else if (!pickPending) {
                if (opponentAltSound) {
                    playSound(32);
                } else {
                    playSound(31);
                }
            } else if (playerAltSound) {
                playSound(32);
            } else {
                playSound(31);
            }
            // Restarts the 500 ms delay and moves to the next slot.
            startTime = System.currentTimeMillis();
            filledSlotCount++;
            counters[0]++;
            if (filledSlotCount == 9) {
                lastPickSlot = 0;
                alphabet = buildPuzzle();
            } else if (pickPending) {
                answerTypes[filledSlotCount] = balancedBit(lastPickType);
                pickPending = false;
            }
            tileSprite.resetTimer(2);
            tileSprite.resetTimer(10);
            canAcceptInput = true;
        }
        drawSoftKeyLabels(225, 223);
        needsRedraw = false;
    }


    /**
     * Handles one key press on the letter screen. Keys 5 or 15 choose type 0 and keys 7 or 16
     * choose type 1. A press is taken only when no reveal is running, no press is pending, and the
     * number of picks stays at most one ahead of the filled slots.
     */
    private void handleLetterPickerKey(int key) {
        if (canAcceptInput && !pickPending && vowelCount + consonantCount <= filledSlotCount + 1) {
            switch (key) {
                case 5:
                case 15:
                    // A press needs two slots since the last accepted one, or fewer than two slots
                    // filled; for example, a press at `filledSlotCount` 3 sets `lastPickSlot` 3, and the
                    // next is accepted at 5. Type 0 is also refused when slot 0 is type 0 and
                    // `filledSlotCount` is 1.
                    if ((filledSlotCount - lastPickSlot == 2 || filledSlotCount <= 1) && !(answerTypes[0] == 0 && filledSlotCount == 1)) {
                        answerTypes[filledSlotCount] = 0;
                        vowelCount++;
                        pickPending = true;
                        lastPickType = 0;
                        tileSprite.resetTimer(8);
                        lastPickSlot = filledSlotCount;
                    }
                    break;
                case 7:
                case 16:
                    if (filledSlotCount - lastPickSlot == 2 || filledSlotCount <= 1) {
                        answerTypes[filledSlotCount] = 1;
                        consonantCount++;
                        pickPending = true;
                        lastPickType = 1;
                        tileSprite.resetTimer(9);
                        lastPickSlot = filledSlotCount;
                    }
                    break;
            }
        }
    }


    /**
     * Draws six numbers, then retries until chaining `operandCount` operations over a shuffled
     * order gives a target from 101 to 999. The target must not be an earlier step's result, must
     * not equal a tile value, and must not be reachable by adding one tile to, or multiplying one
     * tile by, `numbers[4]`. `hintList` records each step's equation.
     */
    private void generateNumbers() {
        numbers = new int[6];
        random = new Random();
        String ops[] = new String[5];
        equationLog = new String[5];
        for (int i = 0; i < 5; i++) {
            equationLog[i] = "";
        }
        // One operation fewer for `difficultyLevel` 4 or below.
        operandCount = pickOperationCount();
        if (difficultyLevel <= 4) {
            operandCount--;
        }
        hintList = new String[operandCount];
        for (int i = 0; i < 6; i++) {
            if (i < 4) {
                numbers[i] = randomInt(10);
            } else {
                if (i == 4) {
                    numbers[i] = (randomInt(4) + 1) * 25;
                } else {
                    if (randomInt(2) == 0) {
                        numbers[i] = (randomInt(4) + 1) * 25;
                    } else {
                        numbers[i] = randomInt(10);
                    }
                }
            }
            if (numbers[i] == 0) {
                numbers[i]++;
            }
            slotValues[i] = numbers[i];
        }
        slotValues[11] = 0;
        // A rejected attempt sets `targetValue` to 0, which forces another pass with a fresh
        // shuffle.
        while (targetValue < 101 || targetValue > 999) {
            shuffleNumbers();
            shuffleOps();
            for (int i = 0; i < shuffledOperators.length; i++) {
                ops[i] = shuffledOperators[i];
            }
            // `shuffledOperators` has only four entries, so the fifth operator slot is always
            // multiplication.
            ops[4] = "*";
            targetValue = numbers[0];
            int previous = targetValue;
            int[] results = new int[operandCount];
            for (int step = 0; step < operandCount; step++) {
                // Division is kept only when it divides exactly and neither side is 1. Otherwise
                // the larger running value is replaced by the absolute difference (for example, 7
                // with 3 gives 4, hint "-"), and a smaller running value is added to the number.
                // For example, 6 with 3 divides to 2.
                if (ops[step] == "/") {
                    if (targetValue > numbers[step + 1]) {
                        if (targetValue == 1 || numbers[step + 1] == 1 || targetValue % numbers[step + 1] != 0) {
                            targetValue = Math.abs(applyOp(targetValue, "-", numbers[step + 1]));
                            hintList[step] = "-";
                        } else {
                            targetValue = applyOp(targetValue, ops[step], numbers[step + 1]);
                            hintList[step] = "" + ops[step];
                        }
                    } else {
                        if (targetValue <= 1 || numbers[step + 1] == 1 || numbers[step + 1] % targetValue != 0) {
                            targetValue = applyOp(numbers[step + 1], "+", targetValue);
                            hintList[step] = "+";
                        } else {
                            targetValue = applyOp(numbers[step + 1], ops[step], targetValue);
                            hintList[step] = "" + ops[step];
                        }
                    }
                } else if (ops[step] == "*" && targetValue == 1 || ops[step] == "*" && numbers[step + 1] == 1) {
                    targetValue = applyOp(targetValue, "+", numbers[step + 1]);
                    hintList[step] = "+";
                } else {
                    targetValue = applyOp(targetValue, ops[step], numbers[step + 1]);
                    hintList[step] = "" + ops[step];
                }
                targetValue = Math.abs(targetValue);//EXCLUDES NEGATIVES
                // For subtraction and division, the hint puts the larger operand first: previous 4
                // and next 9 read "9 ... 4 = result".
                if (ops[step].equals("-") || ops[step].equals("/")) {
                    if (previous < numbers[step + 1]) {
                        hintList[step] = "" + numbers[step + 1] + " " + hintList[step] + " " + previous + " = " + targetValue;
                    } else {
                        hintList[step] = "" + previous + " " + hintList[step] + " " + numbers[step + 1] + " = " + targetValue;
                    }
                } else {
                    hintList[step] = "" + previous + " " + hintList[step] + " " + numbers[step + 1] + " = " + targetValue;
                }
                previous = targetValue;
                results[step] = targetValue;
                int repeat = 0;
                // Rejects the attempt when a step's result equals any tile or any earlier step's
                // result.
                for (int k = 0; k < numbers.length; k++) {
                    if (targetValue == numbers[k]) {
                        repeat = 1;
                        break;
                    }
                }
                for (int k = 0; k < step; k++) {
                    if (targetValue == results[k]) {
                        repeat = 1;
                        break;
                    }
                }
                if (repeat != 0) {
                    targetValue = 0;
                    break;
                }
            }
            // The final target must also differ from each earlier step's result.
            int duplicate = 0;
            for (int k = 0; k < operandCount - 1; k++) {
                if (targetValue == results[k]) {
                    duplicate = 1;
                    break;
                }
            }
            if (duplicate != 0) {
                targetValue = 0;
            }
            // reject targets reachable with a single operation on the large number
            if (targetValue > 100) {
                for (int k = 0; k < 6; k++) {
                    if (k != 4) {
                        if (numbers[4] * numbers[k] == targetValue || numbers[4] + numbers[k] == targetValue) {
                            targetValue = 0;
                            break;
                        }
                    }
                }
            }
        }
        opponentValue = pickResult();
    }


    /**
     * Scans slots 0 to 10 for positive values and keeps in `chosenValue[0]` the one nearest
     * `targetValue`. An exact match takes that value, gives 9 round points and stops the scan. The
     * comparison is strict, so a tie keeps the earlier value: with target 250, a held 240 is not
     * replaced by 260.
     */
    private static void chooseClosest() {
        for (int i = 0; i < 11; i++) {
            if (slotValues[i] > 0) {
                if (slotValues[i] == targetValue) {
                    chosenValue[0] = slotValues[i];
                    roundPoints[0] = 9;
                    break;
                } else if (Math.abs(slotValues[i] - targetValue) < Math.abs(chosenValue[0] - targetValue)) {
                    chosenValue[0] = slotValues[i];
                }
            }
        }
    }

    /*
     * Builds round content for a canvas-based game: nine-letter boards scrambled from word lists,
     * arithmetic expressions over six random numbers with their precedence-correct value, and
     * chance-driven picks of a number or word. The chances come from percentages stored as strings in
     * the shared config table. generateExpression fills numbers, operands and exprOps and folds them
     * into targetValue, which pickResult then reads. buildPuzzle needs answerTypes from resetBoard,
     * and the word helpers need twoLetterWords, threeLetterWords, entries, tileData and mediumQuestions loaded first.
     * All randomness goes through the static random field, so it must be set before any helper other
     * than generateExpression runs.
     */



	/**
	 * Swaps each position only with a strictly earlier one (randomInt(i - 1) gives 0..i-2), so the
	 * last slot of each pass always moves.
	 */
	private void shuffleNumbers() {
		for (int i = numbers.length; i > 1; i--) {
			int swapWith = randomInt(i - 1);
			int temp = numbers[swapWith];
			numbers[swapWith] = numbers[i - 1];
			numbers[i - 1] = temp;
		}
	}


	private void shuffleOps() {
		for (int i = shuffledOperators.length; i > 1; i--) {
			int swapWith = randomInt(i - 1);
			String temp = shuffledOperators[swapWith];
			shuffledOperators[swapWith] = shuffledOperators[i - 1];
			shuffledOperators[i - 1] = temp;
		}
	}


	/**
	 * Matches op by reference, so op must be one of the same string literals held in opTemplate or
	 * exprOps. Division truncates toward zero, and a zero divisor throws ArithmeticException. An
	 * unknown op yields 0.
	 */
	private static int applyOp(int v1, String op, int v2) {
		if (op == "*") {
			return (v1 * v2);
		} else if (op == "+") {
			return (v1 + v2);
		} else if (op == "-") {
			return (v1 - v2);
		} else if (op == "/") {
			return (v1 / v2);
		} else {
			return (0);
		}
	}


	/**
	 * Returns a value in 0..k-1; k must be positive.
	 */
	private static int randomInt(int k) {
		return (Math.abs(random.nextInt()) % k);
	}


	/**
	 * Draws r in 1..100 and returns targetValue exactly when r is below the difficulty's threshold
	 * plus modifier p, otherwise targetValue plus 0..24. Example: config[28] = 60, difficulty2 = 2
	 * and player modifier 1 give p = 10, so r of 1..69 returns the exact value. numberOpponentHandicap and
	 * numberOpponentBoost are one-shot adjustments that are cleared once used.
	 */
	private static int pickResult() {
		int r = 0, exactHit = 0, p = 0;
		r = randomInt(100) + 1;
		if (Integer.parseInt(config[60 + opponentIndex]) == 1) {
			p += 10;
		} else if (Integer.parseInt(config[60 + opponentIndex]) == 2) {
			p += 20;
		}
		if (numberOpponentHandicap) {
			p -= 10;
			numberOpponentHandicap = false;
		}
		if (numberOpponentBoost) {
			p += 10;
			numberOpponentBoost = false;
		}
		switch (difficulty2) {
			case 1:
				if (r < (Integer.parseInt(config[27]) + p)) {
					exactHit = 1;
				} else {
					exactHit = 0;
				}
				break;
			case 2:
				if (r < (Integer.parseInt(config[28]) + p)) {
					exactHit = 1;
				} else {
					exactHit = 0;
				}
				break;
			case 3:
				if (r < (Integer.parseInt(config[29]) + p)) {
					exactHit = 1;
				} else {
					exactHit = 0;
				}
				break;
			case 4:
				if (r < (Integer.parseInt(config[30]) + p)) {
					exactHit = 1;
				} else {
					exactHit = 0;
				}
				break;
			default:
				break;
		}
		if (exactHit != 0) {
			return (targetValue);
		} else {
			return ((targetValue + randomInt(25)));
		}
	}


	/**
	 * Uses cumulative thresholds on r in 1..100: below the first returns 3, below the second 4,
	 * below the third 5. Anything higher, or an unknown difficulty2, falls back to 3.
	 */
	private static int pickOperationCount() {
		int r = randomInt(100) + 1;
		switch (difficulty2) {
			case 1:
				if (r < Integer.parseInt(config[31])) {
					return 3;
				}
				if (r < Integer.parseInt(config[35])) {
					return 4;
				}
				if (r < Integer.parseInt(config[39])) {
					return 5;
				}
				break;
			case 2:
				if (r < Integer.parseInt(config[32])) {
					return 3;
				}
				if (r < Integer.parseInt(config[36])) {
					return 4;
				}
				if (r < Integer.parseInt(config[40])) {
					return 5;
				}
				break;
			case 3:
				if (r < Integer.parseInt(config[33])) {
					return 3;
				}
				if (r < Integer.parseInt(config[37])) {
					return 4;
				}
				if (r < Integer.parseInt(config[41])) {
					return 5;
				}
				break;
			case 4:
				if (r < Integer.parseInt(config[34])) {
					return 3;
				}
				if (r < Integer.parseInt(config[38])) {
					return 4;
				}
				if (r < Integer.parseInt(config[42])) {
					return 5;
				}
				break;
			default:
				break;
		}
		return 3;
	}


	/**
	 * Returns 0 or 1 while counting 0s in vowelCount and 1s in consonantCount. Once two 0s are given only 1s
	 * follow, and once four 1s are given only 0s follow. When both limits are reached the choice
	 * is random. Below both limits, lastPick 0 yields 1 and anything else yields 0.
	 */
	private int balancedBit(int lastPick) {
		if ((vowelCount >= 2) && (consonantCount >= 4)) {
			int choice = randomInt(2);
			if (choice == 0) {
				vowelCount++;
			} else {
				consonantCount++;
			}
			return choice;
		} else if ((vowelCount >= 2) && (consonantCount < 4)) {
			consonantCount++;
			return 1;
		} else if ((consonantCount >= 4) && (vowelCount < 2)) {
			vowelCount++;
			return 0;
		} else if (lastPick == 0) {
			consonantCount++;
			return 1;
		} else {
			vowelCount++;
			return 0;
		}
	}


	/**
	 * Must run before buildPuzzle and balancedBit, because it clears their counters and sets every
	 * slot to type 2.
	 */
	private void resetBoard()
	{
		counters[0] = 0;

		answerTypes = new int[9];


		pickPending = false;
		filledSlotCount = 0;
		vowelCount = 0;
		consonantCount = 0;
		for (int i = 0; i < 9; i++) {
			answerTypes[i] = 2;
		}

		// Every other call marks slot 0 as a consonant slot, and consonantCount counts it so balancedBit
		// allows one fewer 1.
		evenRound = !evenRound;
		if (evenRound) {
			answerTypes[0] = 1;
			consonantCount++;
		}
	}


	private void clearWordLists() {
		entries = null;
		twoLetterWords = null;
		threeLetterWords = null;
	}


	/**
	 * For i 3 or 5, picks a random row entry from tileData as the mediumQuestions index; any other
	 * i uses entry 0. The chosen index is also stored in currentWordIndex.
	 */
	private String shuffledWord(int i) {
		int r = 0;
		if (i == 3) {
			int p = randomInt(tileData[0].length);
			currentWordIndex = r = (tileData[0][p] & 0xff);
		} else if (i == 5) {
			currentWordIndex = r = (tileData[themeNumber][randomInt(tileData[themeNumber].length)]) & 0xff;
		}
		// The tier alternates between two values: starting at 0 or 2 it runs 2, 4, 2, 4…; starting
		// at 1 or 3 it runs 3, 1, 3, 1…. tierValue's result must not exceed the entry's length.
		cycle = (cycle + 1) % 4 + 1;
		return new String(shuffleChars(mediumQuestions[r], tierValue(cycle)));


	}


	/**
	 * Counts vowel slots in answerTypes and picks an entry from a band of mediumQuestions whose
	 * indexes grow with that count; each entry must have at least nine characters. For 2–5 vowel
	 * slots, the entry's vowels and consonants are shuffled separately and dealt into matching
	 * slots. Slots with no letter left stay '\0'. Otherwise the entry is copied in order and only
	 * its first six characters are shuffled.
	 */
	private String buildPuzzle() {
		int n = 0, index = 0;
		String vowelLetters = "";
		String consonantLetters = "";
		char[] letters;
		// n counts the vowel slots on the board
		for (int v3 = 0; v3 < 9; v3++) {
			if (answerTypes[v3] == 0) {
				n++;
			}
		}
		if (n <= 2) {
			index = randomRange(1, 12);
		} else if (n == 3) {
			index = randomRange(12, 74);
		} else if (n == 4) {
			index = randomRange(74, 198);
		} else if (n >= 5) {
			index = randomRange(198, 249);
		}

		for (int charIndex = 0; charIndex < 9; charIndex++) {
			char sourceChar = mediumQuestions[index].charAt(charIndex);
			if (isVowel(sourceChar)) {
				vowelLetters = vowelLetters + sourceChar;
			} else {
				consonantLetters = consonantLetters + sourceChar;
			}
		}
		vowelLetters = new String(shuffleChars(vowelLetters, vowelLetters.length()));
		consonantLetters = new String(shuffleChars(consonantLetters, consonantLetters.length()));
		letters = new char[9];
		int h = 0, r = 0;
		for (int qr = 0; qr < 9; qr++) {
			if (n <= 5 && n >= 2) {
				if (answerTypes[qr] == 0) {
					if (h < vowelLetters.length()) {
						letters[qr] = vowelLetters.charAt(h++);
					}
				} else if (answerTypes[qr] == 1) {
					if (r < consonantLetters.length()) {
						letters[qr] = consonantLetters.charAt(r++);
					}
				}
			} else {
				letters[qr] = mediumQuestions[index].charAt(qr);
			}
		}
		if ((n) > 5 || (n) < 2) {
			letters = shuffleChars(new String(letters), 6);
		}


		// The unscrambled entry and its index are kept so later code can compare against the full
		// word.
		currentWord = mediumQuestions[index];
		currentWordIndex = index;
		return new String(letters);
	}


	/**
	 * Chooses a list by word length: twoLetterWords for 2, threeLetterWords for 3, and prefix matching against
	 * entries for anything else. These lists must not be null, so this cannot follow
	 * clearWordLists. A matching entry that contains '7' sets hasSeven, which this method never
	 * clears.
	 */
	private boolean isKnownWord(String word) {
		boolean found = false;
		int i;
		if (word.length() == 2) {
			for (i = 0; i < twoLetterWords.length; i++) {
				if (word.equals(twoLetterWords[i])) {
					if (twoLetterWords[i].indexOf("7") >= 0) {
						hasSeven = true;
					}
					found = true;
					break;
				}
			}
		} else if (word.length() == 3) {
			for (i = 0; i < threeLetterWords.length; i++) {
				if (word.equals(threeLetterWords[i])) {
					if (threeLetterWords[i].indexOf("7") >= 0) {
						hasSeven = true;
					}
					found = true;
					break;
				}
			}
		} else {
			for (i = 0; i < entries.length; i++) {
				if (isNumberedEntry(word, entries[i])) {
					if (entries[i].indexOf("7") >= 0) {
						hasSeven = true;
					}
					found = true;
					break;
				}
			}
		}

		return found;
	}


	/**
	 * Replaces random with a new Random on each call. Four numbers fall in 1..9 (0 is bumped to
	 * 1), the fifth is 25, 50, 75 or 100, and the sixth is either kind. The loop retries until the
	 * precedence-correct value is positive. Example: numbers 3,4,5,20,5,25 with ops + * - / + give
	 * "(3+(4*5)-(20/5)+25)". That folds as 4*5=20, 3+20=23, 20/5=4, 23-4=19, 19+25=44.
	 */
	private String generateExpression() {
		numbers = new int[6];
		random = new Random();
		operands = new int[7];
		exprOps = new String[6];
		String expression;
		for (int k = 0; k < 6; k++) {
			if (k >= 4) {
				if (k == 4) {
					numbers[k] = (randomInt(4) + 1) * 25;
				} else {
					if (randomInt(2) == 0) {
						numbers[k] = (randomInt(4) + 1) * 25;
					} else {
						numbers[k] = randomInt(10);
					}
				}
			} else {
				numbers[k] = randomInt(10);
			}
			if (numbers[k] == 0) {
				numbers[k]++;
			}
		}
		do {
			opTemplate[0] = "+";
			opTemplate[1] = "*";
			opTemplate[2] = "-";
			opTemplate[3] = "/";
			int opIndex = 0;


			String exprText = "(";
			shuffleNumbers();
			// Half the time the operator order becomes - / + * instead of + * - /.
			if (randomInt(2) == 0) {
				String temp = opTemplate[0];
				opTemplate[0] = opTemplate[2];
				opTemplate[2] = temp;
				temp = opTemplate[1];
				opTemplate[1] = opTemplate[3];
				opTemplate[3] = temp;
			}
			fixDivisions();
			for (int numIndex = 0; numIndex < 6; numIndex++) {
				operands[numIndex] = numbers[numIndex];
			}
			// -1 marks the end of the operands
			operands[6] = -1;
			for (int i = 0; i < 4; i++) {
				exprOps[i] = opTemplate[i];
			}
			exprOps[4] = "+";
			// "" marks the end of the operators
			exprOps[5] = "";
			// Each * or / opens a bracket before its left operand, and the next operand closes it.
			for (int i = 0; i < 5; i++) {
				if (exprOps[i].equals("/")) {
					exprText = exprText + "(" + operands[i] + exprOps[i];
				} else if (i > 0 && exprOps[i - 1].equals("/")) {
					exprText = exprText + operands[i] + ")" + exprOps[i];
				} else if (exprOps[i].equals("*")) {
					exprText = exprText + "(" + operands[i] + exprOps[i];
				} else if (i > 0 && exprOps[i - 1].equals("*")) {
					exprText = exprText + operands[i] + ")" + exprOps[i];
				} else {
					exprText = exprText + operands[i] + exprOps[i];
				}
			}

			expression = exprText + operands[5] + ")";
			targetValue = 0;
			// Strict left-to-right value, 28 in the example above, kept apart from targetValue.
			altNumber = operands[0];
			for (int i = 0; i < 5; i++) {
				altNumber = applyOp(altNumber, exprOps[i], operands[i + 1]);
			}


			// evaluate with operator precedence, folding one operation at a time
			while (exprOps[0] != "") {

				// Folds the operator at opIndex when the next operator does not bind tighter. After
				// each fold it steps back one place, because the merged operand may now fold with
				// the operator to its left.
				if (canFollow(exprOps[opIndex], exprOps[opIndex + 1])) {
					// A zero divisor leaves targetValue at 0, which makes the outer loop retry.
					if (exprOps[opIndex].equals("/") && operands[opIndex + 1] == 0) {
						targetValue = 0;
						break;
					} else {
						targetValue = applyOp(operands[opIndex], exprOps[opIndex], operands[opIndex + 1]);
					}
					removeAt(opIndex);
					if (opIndex > 0) opIndex--;
				} else {
					opIndex++;
				}
			}
		}
		while (targetValue <= 0);

		return expression;
	}


	/**
	 * For each "/" at position i, makes numbers[i] the larger of the pair. If the division is not
	 * exact, it replaces the pair with a divisor of 2..10 and a dividend of 1..5 times that
	 * divisor. Example: 7/3 leaves remainder 1 and could become 12/4. Numbers are never 0 here, so
	 * the % cannot throw.
	 */
	private void fixDivisions() {
		int r = 0;
		for (int i = 0; i < opTemplate.length; i++) {
			if (opTemplate[i] == "/") {
				if (numbers[i] < numbers[i + 1]) {
					int tem = numbers[i];
					numbers[i] = numbers[i + 1];
					numbers[i + 1] = tem;
				}
				r = numbers[i] % numbers[i + 1];
				if (r != 0) {
					numbers[i + 1] = randomInt(9) + 2;
					numbers[i] = (randomInt(5) + 1) * numbers[i + 1];
				}
			}
		}
	}


	/**
	 * Returns true when op may be applied now: there is no next operator, op is * or /, or both op
	 * and the next operator are + or -. An unrecognised op returns false.
	 */
	private static boolean canFollow(String op, String nextOp) {
		if (nextOp.equals("")) {
			return true;
		}
		if (op.equals("*") || op.equals("/")) {
			return true;
		} else if (op.equals("+") || op.equals("-")) {
			if (nextOp.equals("/") || nextOp.equals("*")) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}


	/**
	 * Replaces operands[index] with targetValue and shifts both arrays left by one. This relies on
	 * the "" and -1 markers, so both must be present.
	 */
	private void removeAt(int index) {
		for (int i = index; exprOps[i] != ""; i++) {
			exprOps[i] = exprOps[i + 1];
		}
		operands[index] = targetValue;
		for (int j = index + 1; operands[j] != -1; j++) {
			operands[j] = operands[j + 1];
		}
	}


	/**
	 * tileData must already have at least seven rows; each one is filled from one entry of the
	 * "/dc" resource.
	 */
	private static void loadWordBanks() {

		loadResourceIndex("/dc");
		for (int i = 0; i < 7; i++) {
			tileData[i] = getResourceData(i);
		}
		releaseResources();
	}


	/**
	 * Maps a page number to one of five resources and an index within it. Example: 120 gives
	 * "/di3" entry 21. The data is split at each 0x0a byte into trimmed lines, one char per byte,
	 * with a limit of 700 lines. The text after the last newline is kept as a final entry, so a
	 * trailing newline yields an empty last line.
	 */
	private static String[] loadWordPage(int i) {
		String name = "";
		int localIndex = 0;
		if (i < 49) {
			name = "/di1";
			localIndex = i;
		} else if (i < 99) {
			name = "/di2";
			localIndex = i - 50 + 1;
		} else if (i < 149) {
			name = "/di3";
			localIndex = i - 100 + 1;
		} else if (i < 199) {
			name = "/di4";
			localIndex = i - 150 + 1;
		} else if (i <= 250) {
			name = "/di5";
			localIndex = i - 200 + 1;
		}
		byte[] data = loadResourceEntry(name, localIndex);
		releaseResources();

		byte ch;
		String allLines[] = new String[700];
		StringBuffer stringBuffer = new StringBuffer();
		int newlineCount = 0;
		for (int j = 0; j < data.length; j++) {
			ch = data[j];
			if (ch == 0x0a) {
				allLines[newlineCount++] = stringBuffer.toString().trim();
				stringBuffer.delete(0, (stringBuffer.capacity()));
			} else {
				stringBuffer.append((char) ch);
			}
		}
		allLines[newlineCount] = stringBuffer.toString().trim();
		stringBuffer.delete(0, (stringBuffer.capacity()));
		String[] pageLines = new String[newlineCount + 1];
		for (int p = 0; p < (newlineCount + 1); p++) {
			pageLines[p] = allLines[p];
		}

		return pageLines;
	}


	/**
	 * Shuffles only the first j characters, the same way as shuffleNumbers, and leaves the rest in
	 * place; j must not exceed the word's length.
	 */
	private static char[] shuffleChars(String word, int j) {
		char[] chars = word.toCharArray();
		for (int p = j; p > 1; p--) {
			int randomPos = randomInt(p - 1);
			char ch = chars[randomPos];
			chars[randomPos] = chars[p - 1];
			chars[p - 1] = ch;
		}
		return chars;
	}


	/**
	 * The player modifier (3 → +10, 4 → +20) and the one-shot flags wordOpponentHandicap and wordOpponentBoost adjust the
	 * config[1..4] chance. On success, config[5..12] thresholds pick a word of the same length as
	 * playerWord, one shorter, or 0..(9 - length) longer. Short playerWord (4 or fewer characters) always uses
	 * length 6. On failure, a 4-letter result is shuffled.
	 */
	private String pickFromDictionary(int i, String playerWord, String dic[]) {
		char[] shuffledLetters;
		int t = 0, percentRoll = 0, k = 0, d = 0;
		if (Integer.parseInt(config[60 + opponentIndex]) == 3) {
			k += 10;
		} else if (Integer.parseInt(config[60 + opponentIndex]) == 4) {
			k += 20;
		}
		if (wordOpponentHandicap) {
			k -= 10;
			wordOpponentHandicap = false;
		}
		if (wordOpponentBoost) {
			k += 10;
			wordOpponentBoost = false;
		}
		percentRoll = randomInt(100) + 1;
		switch (i) {
			case 1:
				if (percentRoll < (Integer.parseInt(config[1]) + k)) {
					t = 1;
				} else {
					t = 0;
				}
				break;
			case 2:
				if (percentRoll < (Integer.parseInt(config[2]) + k)) {
					t = 1;
				} else {
					t = 0;
				}
				break;
			case 3:
				if (percentRoll < (Integer.parseInt(config[3]) + k)) {
					t = 1;
				} else {
					t = 0;
				}
				break;
			case 4:
				if (percentRoll < (Integer.parseInt(config[4]) + k)) {
					t = 1;
				} else {
					t = 0;
				}
				break;
			default:
				break;
		}
		percentRoll = randomInt(100) + 1;
		secondEntry = findSubword(playerWord.length(), playerWord, dic);
		if (t != 0) {
			switch (i) {
				case 1:
					if (percentRoll < Integer.parseInt(config[5])) {
						d = 0;
					} else if (percentRoll < Integer.parseInt(config[9])) {
						d = 1;
					} else {
						d = 2;
					}
					break;
				case 2:
					if (percentRoll < Integer.parseInt(config[6])) {
						d = 0;
					} else if (percentRoll < Integer.parseInt(config[10])) {
						d = 1;
					} else {
						d = 2;
					}
					break;
				case 3:
					if (percentRoll < Integer.parseInt(config[7])) {
						d = 0;
					} else if (percentRoll < Integer.parseInt(config[11])) {
						d = 1;
					} else {
						d = 2;
					}
					break;
				case 4:
					if (percentRoll < Integer.parseInt(config[8])) {
						d = 0;
					} else if (percentRoll < Integer.parseInt(config[12])) {
						d = 1;
					} else {
						d = 2;
					}
					break;
				default:
					break;
			}
			if (playerWord.length() <= 4) {
				// These are two separate random lookups, so secondEntry can differ from the returned
				// word.
				secondEntry = findSubword(6, playerWord, dic);
				return findSubword(6, playerWord, dic);
			} else {
				switch (d) {
					case 0:
						return findSubword(playerWord.length(), playerWord, dic);
					case 1:
						return findSubword(playerWord.length() - 1, playerWord, dic);
					case 2:
						return findSubword(playerWord.length() + randomInt((9 - (playerWord.length())) + 1), playerWord, dic);
					default:
						break;
				}
			}
		} else {
			// The found word must have at least four characters, or the shuffle below throws.
			shuffledLetters = findSubword(4, playerWord, dic).toCharArray();

			for (int j = 4; j > 1; j--) {
				int p = randomInt(j - 1);
				char ch = shuffledLetters[p];
				shuffledLetters[p] = shuffledLetters[j - 1];
				shuffledLetters[j - 1] = ch;
			}
			return new String(shuffledLetters);
		}
		return playerWord;
	}


	/**
	 * Scans from the last entry down to index 1. A long enough entry is used when its (n+1)th
	 * character is a digit that follows a letter, giving its first n characters. Example: n = 5
	 * and "stone12" give "stone". A result equal to playerWord is returned only when sc is 91..99. The
	 * first shorter entry containing a digit returns its text before that digit, which may be "".
	 * If nothing matches, a random entry from 0..length-2 is stripped of digits.
	 */
	private static String findSubword(int n, String playerWord, String dic[]) {
		int sc = randomInt(100);
		for (int i = dic.length - 1; i > 0; i--) {
			if (dic[i].length() >= n + 1) {
				String sub = dic[i].substring(0, n + 1);
				if (Character.isDigit(sub.charAt(sub.length() - 1))) {
					if (!Character.isDigit(sub.charAt(sub.length() - 2))) {
						if (!sub.substring(0, sub.length() - 1).equals(playerWord)) {
							return sub.substring(0, sub.length() - 1);
						} else if (sc > 90) {
							return sub.substring(0, sub.length() - 1);
						}
					}
				}
			} else {
				String fit = "";
				for (int j = 0; j < dic[i].length(); j++) {
					if (Character.isDigit(dic[i].charAt(j))) {
						return fit;
					} else {
						fit = fit + dic[i].charAt(j);
					}
				}
			}
		}
		sc = randomInt(dic.length - 1);
		return stripTrailingNumber(dic[sc]);
	}


	/**
	 * Maps tier 1..4 and difficultyLevel 3, 4 or 5 to config[13..16], [17..20] or [21..24].
	 * Example: level 4 and tier 2 read config[18]. Anything else returns 4.
	 */
	private static int tierValue(int t) {
		switch (t) {
			case 1:
				if (difficultyLevel == 3) {
					return Integer.parseInt(config[13]);
				} else if (difficultyLevel == 4) {
					return Integer.parseInt(config[17]);
				} else if (difficultyLevel == 5) {
					return Integer.parseInt(config[21]);
				}
				break;
			case 2:
				if (difficultyLevel == 3) {
					return Integer.parseInt(config[14]);
				} else if (difficultyLevel == 4) {
					return Integer.parseInt(config[18]);
				} else if (difficultyLevel == 5) {
					return Integer.parseInt(config[22]);
				}
				break;
			case 3:
				if (difficultyLevel == 3) {
					return Integer.parseInt(config[15]);
				} else if (difficultyLevel == 4) {
					return Integer.parseInt(config[19]);
				} else if (difficultyLevel == 5) {
					return Integer.parseInt(config[23]);
				}
				break;
			case 4:
				if (difficultyLevel == 3) {
					return Integer.parseInt(config[16]);
				} else if (difficultyLevel == 4) {
					return Integer.parseInt(config[20]);
				} else if (difficultyLevel == 5) {
					return Integer.parseInt(config[24]);
				}
				break;
			default:
				break;
		}
		return 4;
	}


	/**
	 * Only lowercase a, e, i, o, u count as vowels; uppercase letters and 'y' are treated as
	 * consonants.
	 */
	private static boolean isVowel(char letterChar) {
		if (((letterChar == 'a') || (letterChar == 'e') || (letterChar == 'i')) || (letterChar == 'o') || (letterChar == 'u')) {
			return true;
		} else {
			return false;
		}
	}

    /*
     * Runs a 128x160 MIDP game canvas as a numbered state machine. paint stores the Graphics object
     * and calls paintState, which dispatches the current state to its draw or update routine and
     * counts one frame. setState is the single place where states change; it also resets the per-state
     * counters and timestamps. Startup goes from initSplash to updateSplash, which calls loadNextStep
     * once per animation segment to load sprite packs, fonts, strings and records, and then on to the
     * disclaimer and loading screens. Nearly all data lives in static fields shared by every method,
     * so the draw helpers only work while paint has set graphics.
     */


	private static String pairText()
	{
		// Joins the two current names with one space, e.g. "ab" and "cd" give "ab cd".
		return firstEntry + " " + secondEntry;
	}


	/**
	 * Picks the last entry marked "1" or "0" and the nearest earlier entry
	 * carrying the other mark.
	 */
	private void findAlternatingPair()
	{
		int index;
		// Walks back from the last entry. At least one entry must contain "0" or "1", because
		// index is reused after the loop to read entries[index].
		for (index = entries.length - 1; index >= 0; index--)
		{
			if (entries[index].indexOf("1") >= 0 || entries[index].indexOf("0") >= 0)
			{
				firstEntry = stripTrailingNumber(entries[index]);
				break;
			}
		}
		// thirdEntry and fourthEntry start as the chosen name. Each entry skipped during the
		// partner search overwrites fourthEntry, so it ends as the entry just after the partner, or
		// stays the chosen name when the partner comes right before it. Example:
		// ["ab1","cd2","ef0"] gives firstEntry "ef", fourthEntry "cd", secondEntry "ab".
		thirdEntry = firstEntry;
		fourthEntry = firstEntry;
		// "0" is tested before "1", so an entry such as "x10" counts as mark 0. If no partner is
		// found, secondEntry keeps its earlier value.
		if (entries[index].indexOf("0") >= 0)
		{
			for (int j = index - 1; j >= 0; j--)
			{
				if (entries[j].indexOf("1") >= 0)
				{
					secondEntry = stripTrailingNumber(entries[j]);
					return;
				}
				fourthEntry = stripTrailingNumber(entries[j]);
			}
		}
		else if (entries[index].indexOf("1") >= 0)
		{
			for (int j = index - 1; j >= 0; j--)
			{
				if (entries[j].indexOf("0") >= 0)
				{
					secondEntry = stripTrailingNumber(entries[j]);
					return;
				}
				fourthEntry = stripTrailingNumber(entries[j]);
			}
		}
	}


	private void findMatchingPair()
	{
		String[] pair = new String[2];
		int length = entries.length;
		int found = 0;
		// Stops at index 1 so that the else branch can still read entries[index - 1].
		for (int index = length - 1; index >= 1; index--)
		{
			if (entries[index].indexOf("" + themeNumber) >= 0)
			{
				pair[found++] = stripTrailingNumber(entries[index]);
				if (found >= 2)
				{
					// A second match is kept only while pair[0] contains pair[1] and is exactly
					// one character longer. found then drops back to 1, so the next match replaces
					// pair[1]. Example with mark 2: "abc2" and then "ab2" continue the scan. Any
					// other second match ends it.
					if (pair[0].indexOf(pair[1]) < 0 || pair[0].length() - pair[1].length() != 1)
					{
						break;
					}
					found--;
				}
			}
			else
			{
				// Each non-matching entry records its own name and the name of the entry before
				// it.
				thirdEntry = stripTrailingNumber(entries[index]);
				fourthEntry = stripTrailingNumber(entries[index - 1]);
			}
		}
		// With fewer than two matches, the unfilled slots are null.
		firstEntry = pair[0];
		secondEntry = pair[1];
	}


	/**
	 * True when the first name carries mark "0" or "1" and the second name
	 * carries the opposite mark.
	 */
	private boolean isOppositePair(String first, String second)
	{
		// Stays -1 when the first name carries neither "0" nor "1". In that case answer1Correct is
		// false and the method returns false.
		int expectedMark = -1;
		int length = entries.length;
		answer1Correct = false;
		answer2Correct = false;
		int index = 0;
		while (index < length)
		{
			if (!isNumberedEntry(first, entries[index]))
			{
				index++;
				continue;
			}
			answer1Correct = true;
			// Any "7" in a checked entry sets hasSeven. It is never cleared here, so callers
			// must reset it before a new check.
			if (entries[index].indexOf("7") >= 0)
			{
				hasSeven = true;
			}
			// Only the first numbered entry for each name is examined, because of the break. "0"
			// wins over "1" when both occur.
			if (entries[index].indexOf("0") >= 0)
			{
				expectedMark = 1;
			}
			else if (entries[index].indexOf("1") >= 0)
			{
				expectedMark = 0;
			}
			else
			{
				answer1Correct = false;
			}
			break;
		}
		int other = 0;
		while (other < length)
		{
			if (!isNumberedEntry(second, entries[other]))
			{
				other++;
				continue;
			}
			if (entries[other].indexOf("7") >= 0)
			{
				hasSeven = true;
			}
			// Example: "ab0" sets expectedMark to 1, so second "cd" passes only if its entry, such
			// as "cd1", contains "1".
			if (entries[other].indexOf("" + expectedMark) >= 0)
			{
				answer2Correct = true;
			}
			else
			{
				answer2Correct = false;
			}
			break;
		}
		if (answer1Correct && answer2Correct)
		{
			return true;
		}
		return false;
	}


	/**
	 * True when both names carry the current target mark.
	 */
	private boolean isSameMarkPair(String first, String second)
	{
		int length = entries.length;
		answer1Correct = false;
		answer2Correct = false;
		int index = 0;
		while (index < length)
		{
			if (!isNumberedEntry(first, entries[index]))
			{
				index++;
				continue;
			}
			if (entries[index].indexOf("7") >= 0)
			{
				hasSeven = true;
			}
			// indexOf tests for containment, so with themeNumber 2 both "ab2" and "cd12" count as
			// marked.
			if (entries[index].indexOf("" + themeNumber) >= 0)
			{
				answer1Correct = true;
			}
			else
			{
				answer1Correct = false;
			}
			break;
		}
		int other = 0;
		while (other < length)
		{
			if (!isNumberedEntry(second, entries[other]))
			{
				other++;
				continue;
			}
			if (entries[other].indexOf("7") >= 0)
			{
				hasSeven = true;
			}
			if (entries[other].indexOf("" + themeNumber) >= 0)
			{
				answer2Correct = true;
			}
			else
			{
				answer2Correct = false;
			}
			break;
		}
		if (answer1Correct && answer2Correct)
		{
			return true;
		}
		return false;
	}


	/**
	 * Picks a value by comparing a roll of 1..100 against the thresholds
	 * in the configuration table.
	 */
	private static int randomWeightedValue()
	{
		// roll is randomInt(100) plus one. config[52..56] act as rising cutoffs tested in order,
		// each paired with the value in config[46..50]. Example: cutoffs "30" and "60" return
		// config[46] for roll 10 and config[47] for roll 45.
		int roll = randomInt(100) + 1;
		if (roll < Integer.parseInt(config[52]))
		{
			return Integer.parseInt(config[46]);
		}
		if (roll < Integer.parseInt(config[53]))
		{
			return Integer.parseInt(config[47]);
		}
		if (roll < Integer.parseInt(config[54]))
		{
			return Integer.parseInt(config[48]);
		}
		if (roll < Integer.parseInt(config[55]))
		{
			return Integer.parseInt(config[49]);
		}
		if (roll < Integer.parseInt(config[56]))
		{
			return Integer.parseInt(config[50]);
		}
		// Rolls at or above the cutoff in config[56] fall through to the fixed value 8.
		return 8;
	}


	private static boolean randomChance()
	{
		// True only when the roll is below the cutoff in config[45].
		if (randomInt(100) + 1 < Integer.parseInt(config[45]))
		{
			return true;
		}
		return false;
	}


	/**
	 * Cuts the trailing number off an entry such as "name12".
	 */
	private static String stripTrailingNumber(String entry)
	{
		// Finds the rightmost digit that follows a non-digit and keeps the text before it. "abc12"
		// gives "abc". The loop stops at index 2, so an entry such as "a1", or one with no such
		// digit, returns the "NOTPOSSIBLE" marker.
		for (int index = entry.length() - 1; index > 1; index--)
		{
			if (Character.isDigit(entry.charAt(index)) && !Character.isDigit(entry.charAt(index - 1)))
			{
				return entry.substring(0, index);
			}
		}
		return "NOTPOSSIBLE";
	}


	/**
	 * True when the entry is the name directly followed by a digit.
	 */
	private static boolean isNumberedEntry(String name, String entry)
	{
		// The length test keeps charAt in range. "ab" matches "ab3" but not "abc3" or "ab".
		if (name.length() < entry.length() && entry.startsWith(name) && Character.isDigit(entry.charAt(name.length())))
		{
			return true;
		}
		return false;
	}


	private void updateEpisodeEnd()
	{
		// Animates for the first 20 calls. animFrame2 must be under 21 on entry, and
		// drawPressKey also raises it. The palette 2 - (n/2)%3 runs 2,1,1,0,0,2,2… and is reset to
		// 0 so that later text uses the default palette.
		if (++animFrame2 < 21)
		{
			bannerFont.setPalette(2 - animFrame2 / 2 % 3);
			drawOverlay(false);
			bannerFont.drawString(messages[290], 64, 46, 17);
			bannerFont.drawString(messages[276], 64, 82, 17);
			bannerFont.setPalette(0);
			return;
		}
		// After the animation, adds 50 to the bonus, submits and saves the score, then clears the
		// bonus before moving to state 8, which paintState forwards to 39.
		careerPoints += 50;
		submitScore(playerName, scores[0], careerPoints);
		resetSaveData(false);
		careerPoints = 0;
		persistRecordStore(true);
		setState(8);
		hasRoundEnded = false;
	}


	private static void drawCheatMenu()
	{
		clearScreen();
		needsRedraw = true;
		needsRedraw2 = true;
		for (int index = 0; index < cheatMenuItems.length; index++)
		{
			// Labels are centred at x 64 with rows 15 pixels apart, starting at y 20.
			String label = messages[cheatMenuItems[index]];
			if (index == menuSelection) {}
			menuFont.setPalette(0);
			menuFont.drawString(graphics, label, 64, 20 + index * 15, 3);
			menuFont.setPalette(0);
		}
		drawSoftKeyLabels(226, 221);
	}


	private static void applyRoundBonus()
	{
		// The gain depends on the last in-game state that setState recorded. 55 and 62 give 9 and
		// 6, and 71 to 73 give 5 and 3. Any other state leaves the points and the state unchanged.
		if (lastGameState == 55)
		{
			roundPoints[0] = 9;
			roundPoints[1] = 6;
			scores[0] += roundPoints[0];
			scores[1] += roundPoints[1];
			setState(59);
			return;
		}
		if (lastGameState == 62)
		{
			roundPoints[0] = 9;
			roundPoints[1] = 6;
			scores[0] += roundPoints[0];
			scores[1] += roundPoints[1];
			setState(59);
			return;
		}
		if (lastGameState == 71 || lastGameState == 73 || lastGameState == 72)
		{
			roundPoints[0] = 5;
			roundPoints[1] = 3;
			scores[0] += roundPoints[0];
			scores[1] += roundPoints[1];
			setState(59);
		}
	}


	public final void paint(Graphics g)
	{
		// Helpers draw through this static field, so they only work during a paint call.
		graphics = g;
		if (cheatUnlocked)
		{
			g.setColor(16711680);
			g.drawString("C", 10, 10, 20);
		}
		// needsRepaint clears painted; the block below then clears needsRepaint, so a full redraw is a
		// one-shot request.
		if (needsRepaint)
		{
			painted = false;
		}
		paintState();
		// Counts down once per paint and stops at zero.
		if (keyDelay > 0)
		{
			keyDelay--;
		}
		if (!painted)
		{
			needsRepaint = false;
			painted = true;
		}
	}


	private void paintState()
	{
		// Unlisted state numbers draw nothing but still count a frame.
		switch (currentState)
		{
			case 0:
				initSplash();
				break;
			case 1:
				drawDisclaimer();
				break;
			case 4:
				showLoadingScreen();
				break;
			case 5:
				updateSplash();
				break;
			case 6:
				drawLoadingBackground();
				updateLoading();
				break;
			case 7:
				drawTitle();
				break;
			case 8:
				// State 8 does nothing but hand over to 39, so setState(8) reaches 39 one paint
				// later.
				setState(39);
				break;
			case 9:
				quitFlag = false;
				drawOptionMenu(mainMenuItems, 1);
				break;
			case 10:
				drawOptionMenu(modeMenuItems, 2);
				break;
			case 11:
				drawOptionMenu(playMenuItems, 3);
				break;
			case 12:
				drawOptionMenu(infoMenuItems, 4);
				break;
			case 13:
				{
					boolean exitIgp;
					// Several currentKey values share the same argument to InGamePromotion.update.
					// Its return value decides below whether to leave this state.
					switch (currentKey)
					{
						case 3:
						case 13:
							exitIgp = InGamePromotion.update(21);
							break;
						case 5:
						case 15:
							exitIgp = InGamePromotion.update(23);
							break;
						case 6:
						case 17:
						case 18:
							exitIgp = InGamePromotion.update(25);
							break;
						case 7:
						case 16:
							exitIgp = InGamePromotion.update(24);
							break;
						case 9:
						case 14:
							exitIgp = InGamePromotion.update(32);
							break;
						case 19:
							exitIgp = InGamePromotion.update(26);
							break;
						default:
							exitIgp = InGamePromotion.update(0);
							break;
					}
					try
					{
						System.out.println("IGP Exit");
						InGamePromotion.paint(graphics);
					}
					catch (Exception e)
					{
						System.out.println("Exception Thrown in IGP");
					}
					// When a link has been requested, this calls stopSound(0) and opens the link
					// on a new thread, so the paint call returns without waiting for it.
					if (InGamePromotion.urlPlatformRequest != null)
					{
						System.out.println("IGP.URLPlatformRequest:   " + InGamePromotion.urlPlatformRequest);
						stopSound(0);
						try
						{
							// opens the requested link, then closes the application
							new Thread()
							{
								public final void run()
								{
									try
									{
										GloftDCDL.midlet.platformRequest(InGamePromotion.urlPlatformRequest);
										GloftDCDL.midlet.destroyApp(true);
										return;
									}
									catch (Exception e)
									{
										return;
									}
								}
							}.start();
						}
						catch (Exception e) {}
					}
					// Leaving goes back through state 8, which then moves to 39.
					if (exitIgp)
					{
						stopSound(0);
						setState(8);
					}
					break;
				}
			case 14:
				drawOptionMenu(optionsMenuItems, 5);
				drawSoftKeyLabels(226, 221);
				// The hint shows only when the second item is highlighted, the name is shorter
				// than 3 characters or has '#' at position 1, and the first input slot is -1. The
				// length test runs first, which keeps charAt(1) in range. The clip limits drawing
				// to the bottom-left strip and is then set back to the full screen.
				if (menuSelection == 1 && (playerName.length() < 3 || playerName.charAt(1) == '#') && scoreTable[0][0] == -1)
				{
					graphics.setClip(0, 160 - menuFont.getHeight() - 3, 64, menuFont.getHeight() + 3);
					drawBackground();
					graphics.setClip(0, 0, 128, 160);
				}
				break;
			case 15:
				updateAboutScreen();
				break;
			case 16:
				drawQuitConfirm();
				break;
			case 20:
				drawOptionMenu(levelMenuItems, 14);
				break;
			case 21:
				drawInfoPage();
				break;
			case 22:
				// States 21 and 22 share one routine, as do 59 and 67, and 71 and 73 below.
				drawInfoPage();
				break;
			case 23:
				drawScoreTable();
				break;
			case 24:
				drawNameInput();
				break;
			case 28:
				drawChoiceMenu(infoMenuItems, 4);
				break;
			case 32:
				drawChoiceMenu(pauseMenuItems, 223);
				break;
			case 33:
				updateEpisodeEnd();
				break;
			case 35:
				drawConfirmScreen();
				break;
			case 38:
				paintMatchScreen();
				break;
			case 39:
				drawLoadingBar();
				break;
			case 48:
				paintSelection();
				break;
			case 49:
				if (hasRoundEnded) {}
				paintTurn();
				break;
			case 50:
				updateIntro();
				break;
			case 51:
				updateStart();
				break;
			case 52:
				updateOpponentIntro();
				break;
			case 53:
				updateNumbersIntro();
				break;
			case 54:
				updateNumberReveal();
				break;
			case 55:
				updateNumbersRound();
				break;
			case 56:
				updateRound();
				break;
			case 57:
				updateResults();
				break;
			case 58:
				updateSolutionScreen();
				break;
			case 59:
			case 67:
				updateMessageScreen();
				break;
			case 60:
				updateIntroScreen();
				break;
			case 62:
				updateLetterPicker();
				break;
			case 63:
				paintLetterEntry();
				break;
			case 64:
				updateLengthAnnouncement();
				break;
			case 65:
				drawDictionaryLoading();
				break;
			case 66:
				updateAnswerCheck();
				break;
			case 68:
				paintRoundIntro();
				break;
			case 69:
				paintIntro();
				break;
			case 70:
				paintBuzzerWait();
				break;
			case 71:
			case 73:
				updateWordScreen();
				break;
			case 72:
				updateNumberScreen();
				break;
			case 75:
				updateBuzzerVerdict();
				break;
			case 76:
				updateMatchEnd();
				break;
			case 77:
				drawLevelScreen();
				break;
			case 78:
				drawRulesPage();
				break;
			case 79:
				drawCheatMenu();
				break;
			default:
				break;
		}
		frameCounter++;
	}


	private static final void clearScreen()
	{
		fillScreen(0);
	}


	private static final void fillScreen(int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 160);
	}


	private static void setState(int newState)
	{
		// remember the last in-game state
		if (currentState >= 50 && currentState <= 76 || currentState == 78)
		{
			lastGameState = currentState;
		}
		if (newState == 32)
		{
			stopSound(lastSoundIndex);
		}
		previousState = currentState;
		currentState = newState;
		stateFrame = 0;
		// Coming back from state 48 keeps the highlighted menu item; every other transition resets
		// it.
		if (previousState != 48)
		{
			menuSelection = 0;
		}
		loadStep = 0;
		if (currentState == 32)
		{
			setKeyDelay(3);
		}
		// musicTrack survives only when entering or leaving state 32.
		if (currentState != 32 && previousState != 32)
		{
			musicTrack = 0;
		}
		lastFrameMillis = System.currentTimeMillis();
	}


	private static void initSplash()
	{
		if (introSprite == null)
		{
			// Loads the title sprite from pack entry 0 and the splash sprite from entry 2.
			loadResourceIndex("/s");
			titleSprite = new Sprite();
			titleSprite.load(getResourceData(0), 0);
			splashSprite = new Sprite();
			splashSprite.load(getResourceData(2), 0);
			releaseResources();
		}
		clearScreen();
		setState(5);
	}


	private void drawTitle()
	{
		// After one full draw, later frames clip to the strip at y 130–146 and repaint only the
		// prompt area.
		if (needsRedraw2)
		{
			titleSprite.drawFrame(graphics, 4, 64, 80, 0);
			drawPressKey();
			needsRedraw2 = false;
			return;
		}
		graphics.setClip(-36, 130, 200, 16);
		titleSprite.drawFrame(graphics, 4, 64, 80, 0);
		drawPressKey();
	}


	private static void drawPressKey()
	{
		String text = messages[207];
		smallFont.prepareText(text.getBytes());
		// blink the prompt
		if (animFrame2 % 9 > 3)
		{
			smallFont.drawString(graphics, text, 64, 131, 17);
		}
		animFrame2++;
	}


	private static void drawDisclaimer()
	{
		// The text is drawn once when redraw is set, and that also starts the timer. The move to
		// state 4 comes 2.5 seconds later.
		if (needsRedraw2)
		{
			clearScreen();
			menuFont.spacing = lineGap;
			wrapLayout = menuFont.wrapText(messages[291], 108, 160);
			menuFont.drawWrapped(graphics, messages[291].getBytes(), wrapLayout, 64, 80, 0, -1, 3);
			startTime = System.currentTimeMillis();
			needsRedraw2 = false;
		}
		if (System.currentTimeMillis() - startTime > 2500L)
		{
			setState(4);
			needsRedraw2 = true;
		}
	}


	private void updateSplash()
	{
		if (running2)
		{
			clearScreen();
			running2 = false;
		}
		if (loadStep <= 8)
		{
			// Draws loadStep+1 tiles 16 pixels apart, with at most 9 tiles covering x 0 to 128.
			for (int index = 0; index <= loadStep; index++)
			{
				splashSprite.drawFrame(graphics, 29, index * 16, 160 - splashSprite.getFrameHeight(29) - splashSprite.getFrameHeight(0) - 1, 0);
			}
		}
		// load the next chunk in step with the animation
		if (splashSprite.getAnimFrame(0) == loadStep * splashSprite.getAnimLength(0) / 8)
		{
			// Each chunk loads when the animation reaches loadStep/8 of its length; with length 40
			// that is frames 0, 5, 10 and so on. Because loadNextStep raises loadStep, every chunk
			// loads once.
			loadNextStep();
		}
		splashSprite.drawAnimation(0, graphics, 64, 160, false);
		// Moves to state 1 once the animation ends.
		if (splashSprite.isAnimDone(0))
		{
			setState(1);
			needsRedraw2 = true;
		}
	}


	private void updateLoading()
	{
		drawRowGradient(0, 85, 106, 12, 33, 66);
		smallFont.setPalette(0);
		cursorSprite.drawAnimation(0, graphics, 64, 140, false);
		smallFont.drawString(graphics, messages[203], 64, 140, 17);
		graphics.setColor(660007);
		graphics.fillRect(0, 40, 128, 40);
		// When the loading animation completes, it advances to the next tip and restarts.
		if (cursorSprite.getAnimFrame(0) == cursorSprite.getAnimLength(0))
		{
			loadStage();
			cursorSprite.resetTimer(0);
		}
		// Tip text is drawn only for indices of 282 and above.
		if (loadingTipIndex >= 282)
		{
			wrapLayout = smallFont.wrapText(messages[loadingTipIndex].toUpperCase(), 148, 40);
			smallFont.drawWrapped(graphics, messages[loadingTipIndex].toUpperCase().getBytes(), wrapLayout, 10, 60, 0, -1, 6);
		}
		graphics.setColor(16383);
		drawSoftKeyLabels(225, 225);
		// progress bar
		graphics.fillRect(64 - loadStep * 10, 140 + smallFont.getHeight() + 3, 2 * loadStep * 10, 2);
		if (loadStep >= 8)
		{
			// A career goes to state 77; quick play or an ended round goes to state 50. The
			// session counters are reset either way.
			if (!quickPlay && !hasRoundEnded)
			{
				setState(77);
			}
			else
			{
				setState(50);
			}
			loadingTipIndex = 0;
			needsRedraw2 = true;
			needsRedraw = false;
			startTime = System.currentTimeMillis();
			counters[2] = 0;
			phase = 0;
			hasRoundEnded = false;
		}
	}


	private static void freeMenuSprites()
	{
		gameSprite = null;
		menuSprite = null;
		menuIconSprite = null;
		// sprites must already be allocated by loadStep 4.
		for (int index = 0; index < 9; index++)
		{
			sprites[index] = null;
		}
		portraitSprite = null;
	}


	private void loadNextStep()
	{
		// Steps 0, 5 and 8 load nothing, but loadStep still rises after every call.
		switch (loadStep)
		{
			case 1:
				random = new Random();
				loadResourceIndex("/sc");
				menuLayout = new Sprite();
				menuLayout.load(getResourceData(0), 0);
				versusLayout = new Sprite();
				versusLayout.load(getResourceData(2), 0);
				episodeLayout = new Sprite();
				episodeLayout.load(getResourceData(3), 0);
				releaseResources();
				loadResourceIndex("/f");
				smallFont = new Sprite();
				smallFont.load(getResourceData(0), 0);
				menuFont = new Sprite();
				menuFont.load(getResourceData(1), 0);
				releaseResources();
				break;
			case 2:
				{
					byte[] fontData = null;
					try
					{
						// The whole file is read in a single read sized by available(). If it
						// fails, fontData stays null and both fonts get a null map.
						InputStream resourceAsStream = getClass().getResourceAsStream("/font.bin");
						fontData = new byte[resourceAsStream.available()];
						resourceAsStream.read(fontData);
					}
					catch (Exception e) {}
					// Both fonts share the same map array.
					smallFont.fontData = fontData;
					menuFont.fontData = fontData;
					smallFont.spacing = lineGap;
					messages = readStringTable("/strings01.str");
					for (int index = 0; index < 8; index++)
					{
						playerNames[index] = messages[240 + index * 2].toUpperCase();
					}
					themeNames = new String[5];
					for (int index = 0; index < 5; index++)
					{
						themeNames[index] = messages[271 + index];
					}
					loadMenuResources();
					break;
				}
			case 3:
				loadResourceIndex("/m");
				if (menuSprite == null)
				{
					menuSprite = new Sprite();
					menuSprite.load(getResourceData(0), 0);
				}
				if (menuIconSprite == null)
				{
					menuIconSprite = new Sprite();
					menuIconSprite.load(getResourceData(1), 0);
				}
				break;
			case 4:
				loadResourceIndex("/l");
				sprites = new Sprite[9];
				for (int index = 0; index < 9; index++)
				{
					sprites[index] = new Sprite();
					// Level sprites come from the pack entries named in playerResource, the
					// loading animation from entry 10 and the level sprite from entry 9.
					sprites[index].load(getResourceData(playerResource[index]), 0);
				}
				cursorSprite = new Sprite();
				cursorSprite.load(getResourceData(10), 0);
				portraitSprite = new Sprite();
				portraitSprite.load(getResourceData(9), 0);
				releaseResources();
				break;
			case 6:
				startSoundServer();
				break;
			case 7:
				{
					// Records are saved before being reloaded and synced.
					resetSaveData(false);
					clearRecordTable();
					persistRecordStore(false);
					break;
				}
			default:
				break;
		}
		loadStep++;
	}


	private static void loadMenuResources()
	{
		// The image is loaded once. A load failure is ignored and leaves it null.
		if (!promotionSeen)
		{
			try
			{
				if (newImage == null)
				{
					newImage = Image.createImage("/NEW.png");
				}
			}
			catch (Exception e) {}
		}
		loadResourceIndex("/m");
		// Sprites are created only when null, so repeated calls reuse the ones already loaded.
		if (menuSprite == null)
		{
			menuSprite = new Sprite();
			menuSprite.load(getResourceData(0), 0);
		}
		if (menuIconSprite == null)
		{
			menuIconSprite = new Sprite();
			menuIconSprite.load(getResourceData(1), 0);
		}
	}

    /*
     * Drives a 128 by 160 MIDP canvas. It runs loading sequences one step at a time, draws option and
     * choice menus, a scrolling credits list, paged text screens and a confirmation screen, and reads
     * the high-score table. Almost all state is static and shared, so the methods pass data through
     * fields such as loadStep, drawn, menuSelection, currentState and graphics rather than through
     * parameters. Each loader runs the work for the current loadStep and then increments it, and
     * callers run a step only when cursorSprite's animation reaches its last frame, which keeps the
     * spinner moving between heavy loads. A resource pack must be opened with loadResourceIndex before
     * getResourceData and closed with releaseResources, and some steps leave a pack open for later steps.
     */


    /*
     * Canvas whose static fields hold the whole screen state; every drawing method here paints through
     * the shared graphics field, which must be set before any of them runs.
     */


    // Performs one loading step per call; loadStep advances each time.
    private void loadStage()
    {
        // Steps share pack state. Step 0 leaves the "/i" pack open so steps 1 and 3 can read
        // entries 2, 4 and 1 from it, step 5 closes it and opens "/f", and step 8 closes that;
        // steps 4 and 7 only advance the counter. Running steps out of order would read from the
        // wrong pack or from none.
        switch (loadStep)
        {
            case 0:
                this.loadingTipIndex = randomRange(282, 288);
                newImage = null;
                // Releases every player sprite except the two indexed by playerCharacter and
                // opponentIndex, so those stay drawable; this loop only visits indices 0 to 7.
                for (int i = 0; i < 8; i++)
                {
                    if ((i != playerCharacter) && (i != opponentIndex))
                    {
                        sprites[i] = null;
                    }
                }
                gameSprite = null;
                menuSprite = null;
                splashSprite = null;
                menuIconSprite = null;
                // Indices 0, 1, 6 and 7 clear the flag and any other index sets it, so playerCharacter
                // 3 gives playerAltSound true; opponentIndex maps to opponentAltSound by the
                // same rule below.
                if ((playerCharacter == 0) || (playerCharacter == 1) || (playerCharacter == 6) || (playerCharacter == 7))
                {
                    playerAltSound = false;
                }
                else
                {
                    playerAltSound = true;
                }
                if ((opponentIndex == 0) || (opponentIndex == 1) || (opponentIndex == 6) || (opponentIndex == 7))
                {
                    opponentAltSound = false;
                }
                else
                {
                    opponentAltSound = true;
                }
                loadResourceIndex("/w");

                // Each sprite is loaded only while its field is null, so a sprite kept from an
                // earlier run is reused and its entry is not read again; "/w" is closed at once
                // because only entry 0 is read from it.
                if (digitSprite == null)
                {
                    digitSprite = new Sprite();
                    digitSprite.load(getResourceData(0), 0);
                }
                releaseResources();
                loadResourceIndex("/i");
                if (presenterSprite == null)
                {
                    presenterSprite = new Sprite();
                    presenterSprite.load(getResourceData(0), 0);
                }
                if (hudSprite == null)
                {
                    hudSprite = new Sprite();
                    hudSprite.load(getResourceData(3), 0);
                }
                break;
            case 1:
                if (tileSprite == null)
                {
                    tileSprite = new Sprite();
                    tileSprite.load(getResourceData(2), 0);
                }
                if (boxSprite == null)
                {
                    boxSprite = new Sprite();
                    boxSprite.load(getResourceData(4), 0);
                }
                break;
            case 2:
                config = readStringTable("/Questions_Hard01.str");
                mediumQuestions = readStringTable("/Questions_Medium01.str");
                break;
            case 3:
                if (panelSprite == null)
                {
                    panelSprite = new Sprite();
                    panelSprite.load(getResourceData(1), 0);
                }
                break;
            case 5:
                releaseResources();

                loadWordBanks();
                loadResourceIndex("/f");

                if (bannerFont == null)
                {
                    bannerFont = new Sprite();
                    bannerFont.load(getResourceData(4), 0);
                }
                if (headerFont == null)
                {
                    headerFont = new Sprite();
                    headerFont.load(getResourceData(5), 0);
                }
                if (textFont == null)
                {
                    textFont = new Sprite();
                    textFont.load(getResourceData(2), 0);
                }
                if (answerFont == null)
                {
                    answerFont = new Sprite();
                    answerFont.load(getResourceData(3), 0);
                }
                break;
            case 6:
                // Reads the whole "/font.bin" resource into one array sized by available() and
                // gives the same array to all four font sprites. This needs step 5 to have created
                // them. If the read fails, the empty catch leaves fontData null, and the sprites
                // get null.
                byte[] fontData = null;
                try
                {
                    InputStream is = getClass().getResourceAsStream("/font.bin");
                    fontData = new byte[is.available()];
                    is.read(fontData);
                }
                catch (Exception e)
                {
                }
                bannerFont.fontData = fontData;
                headerFont.fontData = fontData;
                textFont.fontData = fontData;
                answerFont.fontData = fontData;
                break;
            case 8:
                releaseResources();
                break;
            default:
                break;
        }
        loadStep++;
    }


    /**
     * Paints one frame of the loading screen. Each time cursorSprite's animation 0 reaches its
     * last frame, it runs the next unloadStage step and restarts the animation, so one step runs
     * per animation cycle.
     */
    private void drawLoadingBar()
    {
        clearScreen();
        cursorSprite.drawAnimation(0, graphics, 64, 140, false);
        smallFont.setPalette(0);
        smallFont.drawString(graphics, messages[203], 64, 140, 17);
        if (cursorSprite.getAnimFrame(0) == cursorSprite.getAnimLength(0))
        {
            unloadStage();
            cursorSprite.resetTimer(0);
        }
        graphics.setColor(16383);
        // The bar grows out from x 64 by 10 pixels per side per step: at loadStep 3 it starts at x
        // 34 and is 60 wide. It sits 3 pixels below the text line.
        graphics.fillRect(64 - loadStep * 10, 140 + smallFont.getHeight() + 3, 2 * loadStep * 10, 2);
        // After ten steps a finished round goes to state 49 with the first two counters reset;
        // otherwise sound 0 plays and state 9 follows. needsRedraw2 is set in both branches so the next
        // screen paints in full.
        if (loadStep >= 10)
        {
            if (hasRoundEnded)
            {
                needsRedraw2 = true;
                counters[0] = 0;
                counters[1] = 0;
                setState(49);
                return;
            }
            playSound(0);
            setState(9);
            needsRedraw2 = true;
        }
    }


    private void unloadStage()
    {
        // Step 0 drops the in-game sprites and word lists and resets session flags before
        // System.gc(), step 2 reloads the menu resources, and step 3 rebuilds the player and board sprites
        // from "/l"; every other step only advances loadStep.
        switch (loadStep)
        {
            case 0:
                hudSprite = null;
                clearWordLists();
                boxSprite = null;
                presenterSprite = null;
                tileSprite = null;
                panelSprite = null;
                digitSprite = null;
                textFont = null;
                answerFont = null;
                continuePending = false;
                if (quickPlay)
                {
                    playerName = "";
                }
                // Both flags are forced true, the value loadStage gives them for indices outside
                // 0, 1, 6 and 7.
                playerAltSound = true;
                opponentAltSound = true;
                System.gc();
                break;
            case 2:
                loadMenuResources();
                break;
            case 3:
                loadResourceIndex("/l");
                // All nine slots are filled here, slot i from pack entry playerResource[i],
                // whereas loadStage only visits slots 0 to 7.
                for (int i = 0; i < 9; i++)
                {
                    sprites[i] = new Sprite();
                    sprites[i].load(getResourceData(playerResource[i]), 0);
                }
                portraitSprite = new Sprite();
                portraitSprite.load(getResourceData(9), 0);
                releaseResources();
                break;
            default:
                break;
        }
        loadStep++;
    }


    /**
     * Paints the dictionary loading panel. The choice lists are drawn once per needsRedraw2 request; then
     * every frame the panel band and spinner are painted, and each finished spinner cycle runs one
     * loadDictionaryStage step.
     */
    private void drawDictionaryLoading()
    {
        if (needsRedraw2)
        {
            drawChoices(false, 0, 0, false, false);
            smallFont.setPalette(0);
            drawChoices(true, 2, 9, true, false);
            needsRedraw2 = false;
        }

        graphics.setColor(1847656);
        // With the defaults loadingPanelInset 11, loadingPanelTop 117 and loadingPanelHeight 42, this
        // fills x 11 to 117 and y 117 to 158, a width of 128 - 22 + 1 = 107.
        graphics.fillRect(loadingPanelInset, loadingPanelTop, 128 - 2 * loadingPanelInset + 1, loadingPanelHeight);
        cursorSprite.drawAnimation(0, graphics, 64, 150, false);
        smallFont.drawString(graphics, messages[270], 64, 150, 17);
        if (cursorSprite.getAnimFrame(0) == cursorSprite.getAnimLength(0))
        {
            loadDictionaryStage();
            cursorSprite.resetTimer(0);
        }
    }


    private void loadDictionaryStage()
    {
        // Four steps, one per spinner cycle: step 0 uses currentWordIndex as the word index, steps 1
        // and 2 load pages 0 and 1, and step 3 picks the next state from gameMode.
        switch (loadStep)
        {
            case 0:
                // currentWordIndex selects both the word from mediumQuestions and page 1 +
                // currentWordIndex, then is reset to 0; for currentWordIndex 4 the word is
                // mediumQuestions[4] and page 5 is loaded.
                currentWord = mediumQuestions[currentWordIndex];
                System.out.println("Dictionary                         " + currentWordIndex);
                entries = loadWordPage(1 + currentWordIndex);
                currentWordIndex = 0;
                break;
            case 1:
                twoLetterWords = loadWordPage(0);
                break;
            case 2:
                threeLetterWords = loadWordPage(1);
                break;
            case 3:
                // Runs only after all three pages are loaded. Modes 3 and 5 run their own
                // preparation and go to state 69, and any other mode goes straight to state 64.
                if (gameMode == 3)
                {
                    findAlternatingPair();
                    setState(69);
                }
                else if (gameMode == 5)
                {
                    findMatchingPair();
                    setState(69);
                }
                else
                {
                    setState(64);
                }
                needsRedraw2 = true;
                break;
            default:
                break;
        }
        loadStep++;
    }


    private void updateAboutScreen()
    {
        // State 0 loads the text and places it at y 110, inside the clip band from 25 to 135 that
        // drawAboutText uses. State 1 scrolls, and it moves to state 9 once the block's bottom
        // (lines × 12 + aboutScrollY) reaches the band's top. With 156 lines that needs
        // aboutScrollY ≤ 25 - 1872 = -1847, reached after 490 moves of 4 pixels from 110.
        switch (stateFrame)
        {
            case 0:
                loadAboutText();
                stateFrame = 1;
                aboutScrollY = 110;
                aboutScrollTicks = 0;
                break;
            case 1:
                drawAboutText();
                int bottom = aboutLines.length * 12 + aboutScrollY;
                if (bottom <= 25)
                {
                    needsRedraw2 = true;
                    setState(9);
                    aboutLines = null;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Copies entries 1 to 156 of the table into slots 0 to 155, dropping entry 0, so the table
     * must hold at least 157 strings; the raw table is released afterwards and only the copy is
     * kept.
     */
    private static void loadAboutText()
    {
        aboutRaw = readStringTable("/aboutmaster01.str");
        aboutLines = new String[156];
        for (int i = 1; i < 157; i++)
        {
            aboutLines[i - 1] = aboutRaw[i];
        }
        aboutRaw = null;
    }


    /**
     * Lines are 12 pixels apart starting at aboutScrollY. They are clipped to y 25 to 135, so
     * lines outside the band are drawn but not visible. The clip is restored to the full screen
     * before the soft-key labels are drawn.
     */
    private static void drawAboutText()
    {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setClip(0, 25, 128, 110);
        String version = GloftDCDL.midlet.getAppProperty("MIDlet-Version");
        for (int j = 0; j < aboutLines.length; j++)
        {
            int lineY = aboutScrollY + j * 12;
            String lineText = aboutLines[j];
            if (j == 8)
            {
                lineText = lineText + version;
            }
            // A trailing '~' marks a highlighted line
            if (aboutLines[j].endsWith("~"))
            {
                menuFont.setPalette(3);
                lineText = lineText.substring(0, lineText.length() - 1);
            }
            else
            {
                menuFont.setPalette(1);
            }
            if (j == 6)
            {
                smallFont.setPalette(0);
                smallFont.drawString(graphics, lineText, 64, lineY, 17);
            }
            else
            {
                menuFont.drawString(graphics, lineText, 64, lineY, 17);
            }
        }
        graphics.setClip(0, 0, 128, 160);
        drawSoftKeyLabels(225, 221);
        // aboutScrollTicks starts at 0 and this branch sets it back to 0, so each call moves the
        // text up 4 pixels.
        if (aboutScrollTicks == 0)
        {
            aboutScrollY -= 4;
            aboutScrollTicks = 0;
        }
        else
        {
            aboutScrollTicks++;
        }
    }


    /**
     * Rows sit at y 80 plus menuLayout's frame offset 2 + i. The title and all rows paint only on
     * a needsRedraw2 request, while the selected row repaints every frame while animation 1 runs or
     * running2 is set. Level 9 adds a blinking image.
     */
    private static void drawOptionMenu(int[] options, int titleMessage)
    {
        if (needsRedraw2)
        {
            needsRedraw2 = false;
            needsRepaint = false;
            continuePending = false;
            cursorSprite.resetTimer(1);
            drawBackground();
            // Level 9 shows no title line; other levels draw messages[titleMessage] at frame
            // offset 1.
            if (currentState != 9)
            {
                menuFont.setPalette(0);
            }
            if (currentState != 9)
            {
                menuFont.drawString(graphics, messages[titleMessage], 64, 80 + menuLayout.getPartY(0, 1), 3);
            }
            // Skip the first entry when there is no valid player name
            int firstItem = 0;
            // A name shorter than 3 characters fails the length test first, so charAt(1) is only
            // reached for names of at least 3 characters. When row 0 is hidden, a selection of 0
            // moves to row 1 so the cursor never rests on the hidden row.
            if ((currentState == 11) && ((playerName.length() < 3) || (playerName.charAt(1) == '#')))
            {
                firstItem = 1;
            }
            for (int i = firstItem; i < options.length; i++)
            {
                if ((menuSelection == 0) && (currentState == 11) && ((playerName.length() < 3) || (playerName.charAt(1) == '#')))
                {
                    menuSelection = 1;
                }
                String text = messages[options[i]];
                // On level 14, row 0 is an on/off item: messages[227] or messages[228] is appended
                // depending on soundOn. The per-frame redraw below repeats this rule so both
                // passes show the same label.
                if ((i == 0) && (currentState == 14))
                {
                    if (soundOn)
                    {
                        text = text + "     " + messages[227];
                    }
                    else
                    {
                        text = text + "     " + messages[228];
                    }
                }
                // The selected row is framed with guillemets, and prepareText receives the plain
                // label before the framed string is drawn.
                if (i == menuSelection)
                {
                    smallFont.setPalette(2);
                    menuFont.setPalette(2);
                    menuFont.prepareText(text.getBytes());
                    menuFont.drawString(graphics, "\u00AB  " + text + "  \u00BB", 64, 80 + menuLayout.getPartY(0, 2 + i), 3);
                }
                else
                {
                    smallFont.setPalette(1);
                    menuFont.setPalette(0);
                    menuFont.drawString(graphics, text, 64, 80 + menuLayout.getPartY(0, 2 + i), 3);
                }
                smallFont.setPalette(2);
            }
            // When the list passed in is mainMenuItems, soft keys 226 and 225 are drawn;
            // otherwise 226 and 221.
            if (mainMenuItems == options)
            {
                drawSoftKeyLabels(226, 225);
            }
            else
            {
                drawSoftKeyLabels(226, 221);
            }
        }
        // The frame test holds while animation 1 is at or before its last frame. Each pass clips
        // to a band as tall as module 11, centred on the selected row, and repaints the background
        // there to erase the previous frame. Then it paints the animation and label on top.
        if ((cursorSprite.getAnimFrame(1) < (cursorSprite.getAnimLength(1) + 1)) || (running2))
        {
            for (int i = 0; i < options.length; i++)
            {
                int itemY = 80 + menuLayout.getPartY(0, 2 + i);
                if (i == menuSelection)
                {
                    graphics.setClip(0, itemY - (cursorSprite.getFrameHeight(11) >> 1), 128, cursorSprite.getFrameHeight(11));
                    drawBackground();
                    graphics.setClip(0, 0, 128, 160);
                    cursorSprite.drawAnimation(1, graphics, 64, itemY, false);
                    menuFont.setPalette(2);
                    String text = messages[options[i]];
                    if ((i == 0) && (currentState == 14))
                    {
                        if (soundOn)
                        {
                            text = text + "     " + messages[227];
                        }
                        else
                        {
                            text = text + "     " + messages[228];
                        }
                    }
                    menuFont.prepareText(text.getBytes());
                    menuFont.drawString(graphics, "\u00AB  " + text + "  \u00BB", 64, itemY, 3);
                }
            }
        }
        if ((currentState == 9) && (InGamePromotion.isLoading) && (!promotionSeen))
        {
            // The blink repeats every 9 calls. For animFrame2 % 9 from 4 to 8 the image is drawn
            // right-aligned at x 128 and vertically centred; for 0 to 3 that area is redrawn with
            // background. For example, animFrame2 13 gives 4 and shows the image.
            if (animFrame2 % 9 > 3)
            {
                graphics.drawImage(newImage, 128, 80 + menuLayout.getPartY(0, 12), 10);
            }
            else
            {
                graphics.setClip(128 - menuLayout.getPartWidth(0, 12), 80 + menuLayout.getPartY(0, 12) - (menuLayout.getPartHeight(0, 12) >> 1), menuLayout.getPartWidth(0, 12), menuLayout.getPartHeight(0, 12));
                drawBackground();
                // When row 3 is selected, its highlight and label are repainted inside the current
                // clip after the background redraw.
                if (menuSelection == 3)
                {
                    cursorSprite.drawFrame(graphics, 11, 64, 80 + menuLayout.getPartY(0, 2 + menuSelection), 0);
                    menuFont.drawString(graphics, "\u00AB  " + messages[options[menuSelection]] + "  \u00BB", 64, 80 + menuLayout.getPartY(0, 2 + menuSelection), 3);
                }
            }
            animFrame2++;
        }
    }


    /**
     * Builds a page from up to five message entries starting at pageStart[pageIndex] and draws it
     * as scrollable wrapped text. Level 21 shows one upper-cased column, and level 22 splits each
     * entry into a term column 40 wide and a definition column 64 wide. A blank entry ends the
     * page early, and entries are separated by two newlines.
     */
    private static void drawInfoPage()
    {
        clearScreen();
        graphics.setColor(16759413);
        graphics.fillRect(9, 22, 111, 115);
        graphics.setColor(11088896);
        graphics.drawLine(5, 23, 123, 23);
        graphics.drawLine(10, 18, 10, 140);
        graphics.drawLine(118, 18, 118, 140);
        graphics.drawLine(5, 135, 123, 135);
        int lineOffset = 0;
        // Integer division: with a line height of 10 this gives 110 / 10 - 4 = 7 visible lines.
        displayMode = 110 / smallFont.getLineHeight(0) - 4;
        String text = "";
        String termColumn = "";
        String definitionColumn = "";
        for (int i = pageStart[pageIndex]; i < pageStart[pageIndex] + 5; i++)
        {
            if (currentState == 21)
            {
                if (messages[i].trim().equals(""))
                {
                    break;
                }
                text = text + messages[i].toUpperCase();
            }
            if (currentState == 22)
            {
                // Two-column entries sit pageStart.length × 6 entries after the plain ones, so
                // with 4 pages entry i is read from messages[i + 24].
                if (messages[i + pageStart.length * 6].trim().equals(""))
                {
                    break;
                }
                // Entries are "term-definition"
                int dashIndex = messages[i + pageStart.length * 6].indexOf('-');
                String termText = messages[i + pageStart.length * 6].substring(0, dashIndex);
                String definitionText = messages[i + pageStart.length * 6].substring(dashIndex + 1);
                col1Wrap = smallFont.wrapText(termText.trim().toUpperCase(), 40, smallFont.getLineHeight(0));
                col2Wrap = smallFont.wrapText(definitionText.trim().toUpperCase(), 64, smallFont.getLineHeight(0));
                definitionColumn += definitionText.trim().toUpperCase();
                termColumn += termText.trim().toUpperCase();
                // The first element of the wrap result is used as the line count. The term gets
                // one newline fewer than the definition's wrapped lines, plus the separators
                // below, so each term starts on the same row as its definition. A definition
                // wrapping to 3 lines adds 2 newlines.
                for (int j = 0; j < col2Wrap[0] - 1; j++)
                {
                    termColumn += '\n';
                }
            }
            if (currentState == 21)
            {
                text += '\n';
                text += '\n';
            }
            if (currentState == 22)
            {
                termColumn += '\n';
                termColumn += '\n';
                definitionColumn += '\n';
                definitionColumn += '\n';
            }
        }
        if (currentState == 21)
        {
            smallFont.setPalette(1);
            wrapLayout = smallFont.wrapText(text, 98, smallFont.getLineHeight(0));
            // Drawing starts at y 38, skips scrollOffset lines and shows at most displayMode;
            // lineOffset is still 0 here, so it adds nothing to the start.
            smallFont.drawWrapped(graphics, text.getBytes(), wrapLayout, 14 + 1, 38 + lineOffset * (smallFont.getLineHeight(0) + lineGap), scrollOffset, displayMode, 20);
            lineOffset += wrapLayout[0] + 1;
        }
        if (currentState == 22)
        {
            smallFont.setPalette(0);
            // Term column at x 12 and definition column at x 52 use the same line height, so their
            // rows stay level.
            col1Wrap = smallFont.wrapText(termColumn, 40, smallFont.getLineHeight(0));
            smallFont.drawWrapped(graphics, termColumn.getBytes(), col1Wrap, 13 - 1, 38 + lineOffset * (smallFont.getLineHeight(0) + lineGap), scrollOffset, displayMode, 20);
            smallFont.setPalette(1);
            col2Wrap = smallFont.wrapText(definitionColumn, 64, smallFont.getLineHeight(0));
            smallFont.drawWrapped(graphics, definitionColumn.getBytes(), col2Wrap, 53 - 1, 38 + lineOffset * (smallFont.getLineHeight(0) + lineGap), scrollOffset, displayMode, 20);
        }
        String title = messages[pageTitle[pageIndex]];
        menuFont.setPalette(3);
        menuFont.drawString(graphics, title, 64, 8, 3);
        // Up arrow when scrolled down
        if (scrollOffset > 0)
        {
            graphics.setColor(16777215);
            for (int k = 0; k <= 4; k++)
            {
                graphics.drawLine(64 - k, 15 + k, 64 + k, 15 + k);
            }
        }
        // Down arrow when more lines follow
        if (currentState == 22)
        {
            // The down arrow shows while lines remain below the window. With 12 lines, 7 visible
            // and scrollOffset 4, 4 + 7 = 11 < 12 draws it; level 22 counts the definition column.
            if (scrollOffset + displayMode < col2Wrap[0])
            {
                graphics.setColor(16777215);
                for (int l = 4; l >= 0; l--)
                {
                    graphics.drawLine(64 - l, 150 - l, 64 + l, 150 - l);
                }
            }
        }
        else
        {
            if (scrollOffset + displayMode < wrapLayout[0])
            {
                graphics.setColor(16777215);
                for (int i2 = 4; i2 >= 0; i2--)
                {
                    graphics.drawLine(64 - i2, 150 - i2, 64 + i2, 150 - i2);
                }
            }
        }
        drawSoftKeyLabels(222, 221);
    }


    /**
     * Chooses one of three texts. messages[279] shows when a continue is pending outside a saved
     * game; otherwise messages[205] shows when quitFlag is set; otherwise messages[204] is drawn on
     * one line. The first two are wrapped to the screen and centred on (64, 80).
     */
    private static void drawQuitConfirm()
    {
        clearScreen();
        menuFont.setPalette(3);
        if (!quickPlay && continuePending)
        {
            wrapLayout = menuFont.wrapText(messages[279], 128, 160);
            menuFont.drawWrapped(graphics, messages[279].getBytes(), wrapLayout, 64, 80, 0, -1, 3);
        }
        else if (quitFlag)
        {
            wrapLayout = menuFont.wrapText(messages[205], 128, 160);
            menuFont.drawWrapped(graphics, messages[205].getBytes(), wrapLayout, 64, 80, 0, -1, 3);
        }
        else
        {
            menuFont.drawString(graphics, messages[204], 64, 80, 17);
        }
        drawSoftKeyLabels(227, 228);
    }


    /**
     * Redraws the whole list on every call. Rows are 15 pixels apart from y 40, so row 2 is at y
     * 70, and the selected row gets frame 11 of cursorSprite behind its label.
     */
    private static void drawChoiceMenu(int[] menuItems, int titleIndex)
    {
        clearScreen();
        needsRedraw = true;
        needsRedraw2 = true;
        menuFont.setPalette(0);
        menuFont.drawString(graphics, messages[titleIndex], 64, 138 - 148, 3);
        for (int i = 0; i < menuItems.length; i++)
        {
            String text = messages[menuItems[i]];
            // On level 32, row 2 is an on/off item labelled from soundOn, like row 0 of level 14
            // in drawOptionMenu.
            if ((i == 2) && (currentState == 32))
            {
                if (soundOn)
                {
                    text = text + "  " + messages[227];
                }
                else
                {
                    text = text + "  " + messages[228];
                }
            }
            if (i == menuSelection)
            {
                smallFont.setPalette(0);
                menuFont.setPalette(2);
                cursorSprite.drawFrame(graphics, 11, 64, 40 + i * 15, 0);
            }
            else
            {
                smallFont.setPalette(2);
                menuFont.setPalette(3);
            }
            menuFont.drawString(graphics, text, 64, 40 + i * 15, 3);
            smallFont.setPalette(0);
        }
        drawSoftKeyLabels(226, 221);
    }


    /**
     * Reads a frame's bounding rectangle into cellBounds as x1, y1, x2, y2 and returns the
     * absolute horizontal extent, which stays positive even if the corners come back reversed.
     */
    private static int getSpriteWidth(Sprite sprite, int frame)
    {
        sprite.getFrameRect(cellBounds, frame, 0, 0, 0);
        return Math.abs(cellBounds[2] - cellBounds[0]);
    }


    /**
     * Same rectangle query as getSpriteWidth, using elements 3 and 1 for the vertical extent.
     */
    private static int getSpriteHeight(Sprite sprite, int frame)
    {
        sprite.getFrameRect(cellBounds, frame, 0, 0, 0);
        return Math.abs(cellBounds[3] - cellBounds[1]);
    }


    /**
     * Paints the wrapped confirmation text once per needsRedraw2 request and leaves the screen untouched
     * on later calls; menuFont.spacing is set from lineGap before wrapping.
     */
    private static void drawConfirmScreen()
    {
        if (needsRedraw2)
        {
            fillScreen(0);
            menuFont.setPalette(0);
            menuFont.spacing = lineGap;
            wrapLayout = menuFont.wrapText(messages[233], 128, 160);
            menuFont.drawWrapped(graphics, messages[233].getBytes(), wrapLayout, 64, 80, 0, -1, 3);
            drawSoftKeyLabels(227, 228);
            needsRedraw2 = false;
        }
    }


    /**
     * Calls persistRecordStore(false) first, then decodes up to HIGH_SCORE_LIMIT rows of
     * scoreTable into fresh arrays. Reading stops at the first end marker, which leaves later
     * names null and later numbers 0.
     */
    private static void loadHighScores()
    {
        persistRecordStore(false);
        scoreNames = new String[HIGH_SCORE_LIMIT];
        scoreValues = new int[HIGH_SCORE_LIMIT];
        scoreTimes = new int[HIGH_SCORE_LIMIT];
        for (int i = 0; i < HIGH_SCORE_LIMIT; i++)
        {
            // An entry starting with -1, -1 marks the end of the table
            if ((scoreTable[i][0] == -1) && (scoreTable[i][1] == -1))
            {
                return;
            }
            byte[] nameBytes = new byte[6];
            for (int j = 0; j < 6; j++)
            {
                nameBytes[j] = scoreTable[i][j];
            }
            // The name is always 6 bytes, decoded with the default charset, so any trailing bytes
            // stay in the string.
            scoreNames[i] = new String(nameBytes);
            byte[] bytes = new byte[2];
            bytes[0] = scoreTable[i][6];
            bytes[1] = scoreTable[i][7];
            // Bytes 6 and 7 hold the score and bytes 8 and 9 the career points, each converted by
            // bytesToShort; the points are scaled by 10, so a stored 25 becomes 250.
            scoreValues[i] = bytesToShort(bytes);
            bytes[0] = scoreTable[i][8];
            bytes[1] = scoreTable[i][9];
            scoreTimes[i] = (10 * bytesToShort(bytes));
        }
    }


    /**
     * Reads screen positions from frame 0 of entry 1 in "/sc". X offsets are added to 64 and y
     * offsets to 80, so an x offset of -20 gives rankX 44. The pack is closed before the high
     * scores are loaded.
     */
    private static void loadLayout()
    {
        loadResourceIndex("/sc");
        Sprite layout = new Sprite();
        layout.load(getResourceData(1), 0);
        headerY = 80 + layout.getPartY(0, 1);
        rankX = 64 + layout.getPartX(0, 1);
        nameX = 64 + layout.getPartX(0, 2);
        scoreX = 64 + layout.getPartX(0, 3);
        // lastColumnX is an x position from offset 4. ruleY, firstRowY and secondRowY are y positions
        // from offsets 5, 6 and 7, and rowSpacing is secondRowY - firstRowY, for example 130 - 100 = 30.
        lastColumnX = 64 + layout.getPartX(0, 4);
        ruleY = 80 + layout.getPartY(0, 5);
        firstRowY = 80 + layout.getPartY(0, 6);
        secondRowY = 80 + layout.getPartY(0, 7);
        rowSpacing = secondRowY - firstRowY;
        releaseResources();
        loadHighScores();
    }

    /*
     * Runs the game's canvas and a frame loop that repaints, advances timed states and handles pause
     * and resume, and it also keeps the save record, high-score table, sound requests and resource
     * loading in static fields shared by all these methods. The run loop calls tickState, which moves
     * timed states on, while hideNotify and showNotify stop and replay sound through playSound and the
     * SoundPlayer queue. Save data is packed into a fixed 144-byte layout by buildSaveData, unpacked
     * by loadSaveData, and written or read through persistRecordStore. Scores go through submitScore
     * into the sorted scoreTable table, and resource packs are read into entryOffsets and entryData.
     */


	/**
	 * Headers sit at y = headerY and the rule line at y = ruleY; row i is drawn at firstRowY +
	 * i * rowSpacing, so with firstRowY 40 and rowSpacing 10 the fifth row lands at 80.
	 */
	private static void drawScoreTable() {

		loadLayout();
		clearScreen();

		drawSoftKeyLabels(225, 221);
		smallFont.setPalette(0);
		smallFont.drawString(graphics, messages[234], rankX, headerY, Graphics.TOP | Graphics.LEFT);
		smallFont.drawString(graphics, messages[235], nameX, headerY, Graphics.TOP | Graphics.LEFT);
		smallFont.drawString(graphics, messages[268], scoreX, headerY, Graphics.TOP | Graphics.LEFT);
		smallFont.drawString(graphics, messages[269], lastColumnX, headerY, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xFFFFFF);
		graphics.drawLine(0, ruleY, 128, ruleY);
		smallFont.setPalette(0);
		for (int i = 0; i < 10; i++) {
			if (scoreNames[i] != null) {
				smallFont.drawString(graphics, "" + (i + 1), rankX, firstRowY
						+ (i * rowSpacing), Graphics.TOP | Graphics.LEFT);
				smallFont
						.drawString(graphics, scoreNames[i].toUpperCase(),
								nameX, firstRowY + (i * rowSpacing), Graphics.TOP | Graphics.LEFT);
				smallFont.drawString(graphics, "" + scoreValues[i],
						scoreX, firstRowY + (i * rowSpacing), Graphics.TOP | Graphics.LEFT);
				smallFont.drawString(graphics, "" + scoreTimes[i],
						lastColumnX, firstRowY + (i * rowSpacing), Graphics.TOP | Graphics.LEFT);
			} else {
				// An empty slot still shows its rank, with dashes in the other three columns.
				smallFont.drawString(graphics, "" + (i + 1), rankX, firstRowY
						+ (i * rowSpacing), Graphics.TOP | Graphics.LEFT);
				smallFont.drawString(graphics, "----", nameX, firstRowY + (i * rowSpacing), Graphics.TOP | Graphics.LEFT);
				smallFont.drawString(graphics, "---", scoreX, firstRowY + (i * rowSpacing), Graphics.TOP | Graphics.LEFT);
				smallFont.drawString(graphics, "---", lastColumnX, firstRowY + (i * rowSpacing), Graphics.TOP | Graphics.LEFT);
			}
		}
	}


	/**
	 * Keeps only the low 16 bits, low byte first: 300 becomes {0x2C, 0x01}, and 70000 wraps to
	 * 4464.
	 */
	private static byte[] shortToBytes(int shortvalue) {
		byte[] b = new byte[2];
		b[0] = (byte) (shortvalue & 0xff);
		b[1] = (byte) ((shortvalue >> 8) & 0xff);
		return b;
	}


	private static int bytesToShort(byte[] b) {
		int bigVal = 0x0;
		// Both bytes are masked before shifting so that a negative byte does not sign-extend;
		// {0x2C, 0x01} gives 300, and the result always lies in 0..65535.
		bigVal = (bigVal & 0xffffff00) | (b[0] & 0xff);
		bigVal = (bigVal & 0xffff00ff) | (b[1] & 0xff) << 8;
		return bigVal;
	}


	/**
	 * Layout: name 6, score 2, playerCharacter, difficulty2, stageNumber, turn order, second score
	 * 2, roundIndex, achievement flags, careerPoints 2, 110 table bytes, finished flag and
	 * insertSlot; with 7 turn entries and 9 flags this fills all 144 bytes.
	 */
	private static byte[] buildSaveData() {
		byte[] outputbytes = new byte[144];
		int offset = 0;

		byte[] paddedName = new byte[6];
		// playerName must encode to at most 6 bytes, or the copy into paddedName throws.
		byte[] rawName = playerName.getBytes();

		int i = 0;
		for (i = 0; i < rawName.length; i++)
			paddedName[i] = rawName[i];

		// pad the name to 6 bytes
		while (i < 6) {
			paddedName[i] = '#';
			i++;
		}
		for (i = 0; i < paddedName.length; i++) {
			outputbytes[offset++] = paddedName[i];
		}

		byte[] scoreData = shortToBytes(scores[0]);

		for (i = 0; i < scoreData.length; i++)
			outputbytes[offset++] = scoreData[i];

		outputbytes[offset++] = (byte) (playerCharacter & 0xFF);
		outputbytes[offset++] = (byte) (difficulty2 & 0xFF);
		outputbytes[offset++] = (byte) (stageNumber & 0xFF);

		for (i = 0; i < turnOrder.length; i++)
			outputbytes[offset++] = (byte) (turnOrder[i] & 0xFF);

		scoreData = shortToBytes(scores[1]);

		for (i = 0; i < scoreData.length; i++)
			outputbytes[offset++] = scoreData[i];

		outputbytes[offset++] = (byte) roundIndex;

		for (i = 0; i < achieved.length; i++)
			outputbytes[offset++] = (byte) ((achieved[i] ? 1 : 0) & 0xFF);

		outputbytes[offset++] = (byte) (careerPoints & 0xFF);
		outputbytes[offset++] = (byte) ((careerPoints >> 8) & 0xFF);

		// Builds an empty table first, so a save made before any score is submitted still has 110
		// bytes to copy.
		if (scoreTable == null)
			clearRecordTable();
		// Only columns 0-9 of each row are saved; column 10, which clearRecordTable also fills, is
		// left out.
		for (int row = 0; row < HIGH_SCORE_LIMIT; row++)
			for (int col = 0; col < 10; col++)
				outputbytes[offset++] = scoreTable[row][col];
		if (promotionSeen)
			outputbytes[offset++] = (byte) (0x01);
		else
			outputbytes[offset++] = (byte) (0x00);
		outputbytes[offset] = (byte) insertSlot;
		return outputbytes;
	}


	/**
	 * Must read fields in exactly the order buildSaveData wrote them, and turnOrder, achieved and
	 * scoreTable must already be allocated.
	 */
	private static void loadSaveData(byte[] inputbytes) {
		int offset = 0;
		int i = 0;
		byte[] nameData = new byte[6];
		for (i = 0; i < 6; i++, offset++)
			nameData[i] = inputbytes[offset];
		playerName = new String(nameData);
		// The name is cut at the '#' padding only when the first '#' is past position 0.
		if (playerName.indexOf('#') > 0)
			playerName = playerName.substring(0, playerName.indexOf('#'));
		byte[] scoreData = new byte[2];
		for (i = 0; i < 2; i++, offset++)
			scoreData[i] = inputbytes[offset];
		scores[0] = bytesToShort(scoreData);
		playerCharacter = inputbytes[offset++] & 0xFF;

		difficulty2 = inputbytes[offset++] & 0xFF;
		stageNumber = inputbytes[offset++] & 0xFF;

		for (i = 0; i < 7; i++, offset++)
			turnOrder[i] = inputbytes[offset] & 0xFF;

		scoreData = new byte[2];
		for (i = 0; i < 2; i++, offset++)
			scoreData[i] = inputbytes[offset];
		scores[1] = bytesToShort(scoreData);

		roundIndex = inputbytes[offset++] & 0xFF;

		for (i = 0; i < achieved.length; i++, offset++) {
			if ((inputbytes[offset] & 0xFF) == 0)
				achieved[i] = false;
			else
				achieved[i] = true;
		}

		careerPoints = inputbytes[offset++] & 0xFF;
		// careerPoints is rebuilt little-endian from the two bytes buildSaveData split it into.
		careerPoints += (inputbytes[offset++] & 0xFF) << 8;

		for (int row = 0; row < HIGH_SCORE_LIMIT; row++)
			for (int col = 0; col < 10; col++)
				scoreTable[row][col] = inputbytes[offset++];
		if (inputbytes[offset++] == 0x01)
			promotionSeen = true;
		else
			promotionSeen = false;
		// The byte is stored signed, so an insertSlot of -1 saved as 0xFF returns as -1.
		insertSlot = inputbytes[offset];
	}


	/**
	 * Allocates the table only when it is missing, then marks every cell -1 so every row reads as
	 * empty.
	 */
	private static void clearRecordTable() {

		if (scoreTable == null)
			scoreTable = new byte[HIGH_SCORE_LIMIT][11];
		for (int row = 0; row < HIGH_SCORE_LIMIT; row++)
			for (int col = 0; col < 11; col++)
				scoreTable[row][col] = -1;

	}


	/**
	 * Empties the bottom row so that the row pushed out of the table by insertIntoTable is an
	 * empty one.
	 */
	private static void clearLastEntry() {
		for (int i = 0; i < 10; i++)
			scoreTable[HIGH_SCORE_LIMIT - 1][i] = -1;
	}


	/**
	 * The name is padded with spaces to 6 characters, and score and career points are stored low
	 * byte first; while insertSlot is still -1 a new ranked row is added, and otherwise the score is
	 * added to the row this game already holds.
	 */
	private static void submitScore(String playerName, int score, int careerTotal) {
		byte[] newGameData = new byte[10];

		for (int i = 0; i < 6; i++) {
			if (i < playerName.length())
				newGameData[i] = (byte) playerName.charAt(i);
			else
				newGameData[i] = (byte) ' ';
		}
		byte[] temp = shortToBytes(score);
		newGameData[6] = temp[0];
		newGameData[7] = temp[1];

		temp = shortToBytes(careerTotal);
		newGameData[8] = temp[0];
		newGameData[9] = temp[1];

		int playerRow = getInsertSlot();
		if (playerRow == -1) {
			clearLastEntry();
			insertIntoTable(newGameData);
			return;
		}
		updateEntry(newGameData, playerRow);
	}


	/**
	 * Walks down the table and skips occupied rows with a higher score; at the first row with a
	 * lower or equal score, or an empty row, it swaps in the carried row and then carries the
	 * displaced one further down. Scores 500 and 300 with 400 added give 500, 400, 300, with
	 * insertSlot set to 1.
	 */
	private static void insertIntoTable(byte[] newGameData) {
		for (int i = 0; i < HIGH_SCORE_LIMIT; i++) {
			byte[] tmp = new byte[2];
			tmp[0] = newGameData[6];
			tmp[1] = newGameData[7];
			int carriedScore = bytesToShort(tmp);
			tmp[0] = scoreTable[i][6];
			tmp[1] = scoreTable[i][7];
			int rowScore = bytesToShort(tmp);
			if (scoreTable[i][0] != -1) {
				if (carriedScore < rowScore)
					continue;
			}

			// Only the first placement is recorded; the later swaps move displaced rows and must
			// not change the player's slot.
			if (insertSlot == -1)
				insertSlot = i;
			for (int j = 0; j < 10; j++) {
				byte saveTmp = scoreTable[i][j];
				scoreTable[i][j] = newGameData[j];
				newGameData[j] = saveTmp;
			}

		}
	}


	private static int getInsertSlot() {

		return insertSlot;
	}


	/**
	 * Adds the new score to the stored one and takes the new name and career points; 200 plus 150
	 * gives 350, and sums above 65535 wrap to 16 bits.
	 */
	private static void updateEntry(byte[] newGameData, int entryRow) {

		byte[] tmp = new byte[2];
		tmp[0] = scoreTable[entryRow][6];
		tmp[1] = scoreTable[entryRow][7];
		int totalScore = bytesToShort(tmp);

		tmp[0] = newGameData[6];
		tmp[1] = newGameData[7];
		totalScore += bytesToShort(tmp);
		byte[] temp = shortToBytes(totalScore);

		for (int i = 0; i < 10; i++)
			scoreTable[entryRow][i] = newGameData[i];
		scoreTable[entryRow][6] = temp[0];
		scoreTable[entryRow][7] = temp[1];
		// A higher total may outrank the rows above, so the row is moved up and insertSlot follows
		// it.
		bubbleEntryUp(entryRow);
	}


	/**
	 * Swaps the row upward while the row above scores no more than it, so equal scores move up;
	 * insertSlot is set to the new position after each swap.
	 */
	private static void bubbleEntryUp(int startRow) {
		for (int i = startRow; i > 0; i--) {
			byte[] tmp = new byte[2];
			tmp[0] = scoreTable[i][6];
			tmp[1] = scoreTable[i][7];
			int movingScore = bytesToShort(tmp);
			tmp[0] = scoreTable[i - 1][6];
			tmp[1] = scoreTable[i - 1][7];
			int aboveScore = bytesToShort(tmp);
			if (aboveScore > movingScore)
				break;
			for (int j = 0; j < 10; j++) {
				byte saveTmp = scoreTable[i][j];
				scoreTable[i][j] = scoreTable[i - 1][j];
				scoreTable[i - 1][j] = saveTmp;
			}
			insertSlot = i - 1;
		}

	}


	/**
	 * With clearUnlocks false the last two achievement flags are kept; playerCharacter and the score table
	 * are left unchanged.
	 */
	private static void resetSaveData(boolean clearUnlocks) {
		playerName = "";
		scores[0] = 0;
		stageNumber = 0;
		scores[1] = 0;
		difficulty2 = 1;
		int i;
		if (clearUnlocks)
			i = achieved.length;
		else
			i = achieved.length - 2;

		for (int j = 0; j < i; j++)
			achieved[j] = false;
		roundIndex = 0;

		for (int k = 0; k < turnOrder.length; k++)
			turnOrder[k] = -1;

	}


	/**
	 * Keeps one record in the "PLAYER_STATUS" store: saving overwrites the first record found or
	 * adds one, and loading reads the first record. Returns true only if a record was actually
	 * written or read.
	 */
	private static boolean persistRecordStore(boolean saveRecord) {
		boolean status = false;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("PLAYER_STATUS", true);
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
			if (saveRecord) {
				byte[] b = buildSaveData();
				if (recordEnumeration.hasNextElement())
					recordStore.setRecord(recordEnumeration.nextRecordId(), b, 0, b.length);
				else
					recordStore.addRecord(b, 0, b.length);
				status = true;
			} else if (recordEnumeration.hasNextElement()) {
				byte a[] = recordStore.getRecord(recordEnumeration.nextRecordId());
				loadSaveData(a);
				status = true;
			}
			recordEnumeration.destroy();

		} catch (Exception exception) {

			exception.printStackTrace();

		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception exception1) {

		}
		return status;
	}


	/**
	 * Each pass repaints, runs tickState for states below 7 or when stateBusy or doubleFlag is set,
	 * and runs handleKeyPress once per request in keyPressedFlag.
	 */
	public final void run() {
		while (started) {
			if (!paused) {
				// A gap of 750 ms or more since the last pass is treated as an interruption and
				// runs the same pause and resume handling as the platform callbacks.
				if ((System.currentTimeMillis() - lastMillis) >= 750) {
					hideNotify();
					showNotify();
				}
				lastMillis = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				if (currentState < 7 || stateBusy || doubleFlag) {
					tickState();
				}
				if (keyPressedFlag) {
					handleKeyPress();
					keyPressedFlag = false;
				}
				try {
					long nowMillis = System.currentTimeMillis();
					// Aims for about 83 ms after the previous frame's start, never less than 10
					// ms, and then adds 100 ms: a frame that took 30 ms sleeps 53 + 100 ms.
					long sleepMillis = 83 + frameStartMillis - nowMillis;
					frameStartMillis = nowMillis;
					if (sleepMillis < 10) {
						sleepMillis = 10;
					}
					Thread.sleep(sleepMillis + 100);

				} catch (Exception e3) {
				}
			}
		}
		// Reached once started turns false, and closes the application.
		GloftDCDL.midlet.destroyApp(true);
	}


	/**
	 * States 1, 2 and 3 each move to the next state once interval ms have passed since
	 * lastFrameMillis; state 27 only increments musicTrack, once per tick after the interval.
	 */
	private static void tickState() {
		long curTime = System.currentTimeMillis();
		switch (currentState) {
			case 0:
			default:
				break;

			case 1:

				if ((curTime - lastFrameMillis) > interval) {
					setState(2);
				}
				break;

			case 2:

				if ((curTime - lastFrameMillis) > interval) {
					setState(3);
				}
				break;

			case 3:

				if ((curTime - lastFrameMillis) > interval) {
					setState(4);
				}
				break;

			case 27:
				if ((curTime - lastFrameMillis) > interval) {
					musicTrack++;
				}
				break;
		}
	}


	public final void hideNotify() {
		paused = true;
		currentKey = -1;
		keyDelay = 0;
		// Pausing in states 50-75 or 78 moves the game to state 32, except in state 65, and sets
		// allHintsShown in all of them.
		if ((currentState >= 50 && currentState < 76) || currentState == 78) {
			if (currentState != 65)
				setState(32);
			allHintsShown = true;
		}
		if (currentState == 76) {
			phase -= 1;
			fontLoaded = true;
		}
		stopSoundIfPlaying();

	}


	public final void showNotify() {
		paused = false;
		currentKey = -1;
		// Moves lastFrameMillis back by the time elapsed since it was set: with 1000 and a current
		// time of 1500 it becomes 500, so timed states measure 1000 ms elapsed.
		lastFrameMillis -= (System.currentTimeMillis() - lastFrameMillis);
		running2 = true;
		needsRedraw = true;
		needsRedraw2 = true;
		resumeSoundAfterInterrupt();
	}


	private static void stopSoundIfPlaying() {
		if (isSoundPlaying()) {
			stopSoundEffect();
		}

	}


	private static void resumeSoundAfterInterrupt() {

		// In these states no sound is replayed on resume.
		if (currentState != 32 && currentState != 12 && currentState != 14 && currentState != 15 && currentState != 16
				&& currentState != 21 && currentState != 22 && currentState != 23) {
			System.out.println("PLAY SOUND AFTER INTERRUPT" + lastSoundIndex);
			playSound(lastSoundIndex);
		}

	}


	/**
	 * Starts the sound thread at most once; a soundServer that already exists returns before a
	 * second thread is created.
	 */
	private static void startSoundServer() {
		try {
			System.gc();
			if (soundServer != null)
				return;
			soundServer = new SoundPlayer();
			try {
				new Thread(soundServer).start();
			} catch (Exception exception) {
				System.out.println("Exception in sound server load  " + exception);
				return;
			}
		} catch (Exception exception1) {
			System.out.println("Exception in sound server load  " + exception1);
		}
	}


	public static void playSound(int soundindex) {
		if (soundindex < 0)
			return;
		if (soundFormats[soundindex] == -1)
			return;
		if (!soundOn)
			return;

		// Sounds 7, 8, 9 and 16 are not restarted while any sound is playing, and sound 20 is
		// handled the same way.
		if (((soundindex == 7) || (soundindex == 16) || (soundindex == 8) || (soundindex == 9))
				&& isSoundPlaying()) {
			System.out.println("title sound is still playing.........");
			return;
		}
		if (soundindex == 20 && isSoundPlaying()) {
			System.out.println("applause sound is still playing.........");
			return;
		}

		// Sound 10 sets bonusReady and sound 11 clears it, and both mark answersDone, even when
		// soundServer is null and nothing is queued afterwards.
		if (soundindex == 10) {
			answersDone = true;
			bonusReady = true;

		} else if (soundindex == 11) {
			answersDone = true;
			bonusReady = false;

		}

		if (soundOn) {
			stopAllSounds();
			setKeyDelay(3);
			if (soundServer == null) {
				return;
			}
			System.out.println("coming inside....");
			SoundPlayer.queueSound(soundindex);
			// Remembers the queued sound so that showNotify can replay it after an interruption.
			lastSoundIndex = SoundPlayer.pendingSound;
		}
	}


	private static void stopAllSounds() {
		System.out.println("StopAllSounds()");
		if (soundServer == null)
			return;
		SoundPlayer.stopSound();
	}


	private static void stopSound(int soundindex) {
		System.out.println("StopSound(int index)");
		if (soundindex < 0)
			return;
		if (soundFormats[soundindex] == -1) {
			return;
		}
		if (isSoundPlaying()) {
			stopSoundEffect();
		}
	}


	private static void stopSoundEffect() {
		if (!soundOn) {
			return;
		}
		setKeyDelay(3);
		System.out.println("StopSound");
		stopAllSounds();
	}


	private static boolean isSoundPlaying() {
		return SoundPlayer.isPlayerReady();
	}


	/**
	 * Format: a 2-byte little-endian count, then for each string a 2-byte length and that many
	 * bytes, each byte mapped to a char from 0 to 255. On failure it returns null or a partly
	 * filled array.
	 */
	private static String[] readStringTable(String path) {
		String stringTable[] = null;
		InputStream stream = null;
		int i = 0;
		try {
			stream = (path.getClass()).getResourceAsStream(path);
			byte lengthBytes[] = new byte[2];
			stream.read(lengthBytes);
			int stringCount = bytesToShort(lengthBytes);
			stringTable = new String[stringCount];
			for (i = 0; i < stringCount; i++) {
				lengthBytes = new byte[2];
				stream.read(lengthBytes);
				int stringLength = bytesToShort(lengthBytes);
				byte stringBytes[] = new byte[stringLength];
				stream.read(stringBytes);
				StringBuffer textBuffer = new StringBuffer();
				textBuffer.setLength(stringLength);
				for (int k = 0; k < stringLength; k++)
					textBuffer.setCharAt(k, (char) (stringBytes[k] & 0xff));

				stringTable[i] = textBuffer.toString();
			}
			stream.close();
		} catch (Exception exception) {
		}
		return stringTable;
	}


	/**
	 * Reads a 2-byte count and then count 4-byte little-endian offsets; entry i is offsets[i+1] -
	 * offsets[i] bytes, so the last offset only marks the end. Offsets 0, 10, 10, 25 give entries
	 * of 10, none and 15 bytes.
	 */
	private static void loadResourceIndex(String path) {

		try {
			resourceStream = ("".getClass()).getResourceAsStream(path);
			offsetCount = resourceStream.read() & 0xff;
			offsetCount += (resourceStream.read() & 0xff) << 8;
			entryOffsets = new int[offsetCount];
			for (int i = 0; i < offsetCount; i++) {
				entryOffsets[i] = resourceStream.read() & 0xff;
				entryOffsets[i] += (resourceStream.read() & 0xff) << 8;
				entryOffsets[i] += (resourceStream.read() & 0xff) << 16;
				entryOffsets[i] += (resourceStream.read() & 0xff) << 24;
			}
			entryData = new byte[offsetCount][];
			for (int i = 0; i < offsetCount - 1; i++) {
				int entrySize = entryOffsets[i + 1] - entryOffsets[i];
				// Zero-length entries stay null in entryData.
				if (entrySize > 0) {
					entryData[i] = new byte[entrySize];
					resourceStream.read(entryData[i]);
				}
			}
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
	}


	/**
	 * Reads the same header as loadResourceIndex but keeps only entry entryIndex, skipping the
	 * bytes of earlier entries; any other slot stays null.
	 */
	private static byte[] loadResourceEntry(String path, int entryIndex) {
		try {
			resourceStream = ("".getClass()).getResourceAsStream(path);
			offsetCount = resourceStream.read() & 0xff;
			offsetCount += (resourceStream.read() & 0xff) << 8;
			entryOffsets = new int[offsetCount];
			for (int i = 0; i < offsetCount; i++) {
				entryOffsets[i] = resourceStream.read() & 0xff;
				entryOffsets[i] += (resourceStream.read() & 0xff) << 8;
				entryOffsets[i] += (resourceStream.read() & 0xff) << 16;
				entryOffsets[i] += (resourceStream.read() & 0xff) << 24;
			}
			entryData = new byte[offsetCount][];
			// read only the requested entry, skipping the ones before it
			for (int i = 0; i < offsetCount - 1; i++) {
				int entryLength = entryOffsets[i + 1] - entryOffsets[i];
				if (i == entryIndex) {
					if (entryLength > 0) {
						entryData[i] = new byte[entryLength];
						resourceStream.read(entryData[i]);
						break;
					}
				} else {
					resourceStream.skip(entryLength);
				}

			}
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {

		}
		// Returns null when the entry is empty or when entryIndex is at or past count - 1.
		return entryData[entryIndex];
	}


	private static void releaseResources() {
		entryOffsets = null;
		entryData = null;
		offsetCount = 0;
	}


	/**
	 * Only valid after loadResourceIndex and before releaseResources clears entryData.
	 */
	private static byte[] getResourceData(int dataIndex) {
		return entryData[dataIndex];
	}


	private static void showLoadingScreen() {
		String loadingString = messages[206];
		menuFont.setPalette(3);
		menuFont.spacing = lineGap;

		// Wraps the text to the 128 by 160 area, and it is drawn centred on (64, 80), the centre
		// of that area.
		wrapLayout = menuFont.wrapText(loadingString, 128, 160);
		clearScreen();
		menuFont.drawWrapped(graphics, loadingString.getBytes(), wrapLayout, 64, 80, 0, -1, Graphics.VCENTER
				| Graphics.HCENTER);
		drawSoftKeyLabels(227, 228);

	}

	/**
	 * Clears the screen before state 6's loading screen draws over it.
	 */
	private void drawLoadingBackground() {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
	}
}
