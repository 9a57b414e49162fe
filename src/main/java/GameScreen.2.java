/*
 * Handles key input for a MIDP game canvas by treating the whole interface as a numbered state
 * machine. currentState picks which screen reacts, keyCode holds the last key, and each branch
 * moves on through setState, plays sounds and raises redraw flags. Nearly all state is static and
 * shared, so menus, name entry, character selection, dialogue pages and stage screens all read and
 * write the same fields, such as menuSelection, scriptStep, shownChars and playerName. Input is
 * gated by needsRepaint: while it is set, every key is dropped. Branches that leave the switch
 * with break rather than return end by raising needsRedraw2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas subclass that also implements Runnable. Almost all of its state is static, so every
 * instance shares one set of values; only cheatUnlocked, cheatSequence, cheatProgress and stepDone
 * are kept per instance.
 */
public final class GameScreen extends Canvas implements Runnable {
    public static boolean paused2;
    /**
     * Starts true from the static initializer. State 4 sets it from the first key choice, and the
     * options and pause menus toggle it: turning it off stops musicTrack, and turning it on plays
     * sound 7.
     */
    public static boolean running;
    public static boolean needsRedraw;
    /**
     * While true, handleKeyPress ignores every key. Most branches that change what is shown set
     * it, so input stays blocked until the flag is cleared.
     */
    public static boolean needsRepaint;
    /**
     * First visible row on the text pages of states 21 and 22. It is kept between 0 and the page's
     * row count minus visibleRows, and is reset to 0 when the page changes or the screen is left.
     */
    public static int scrollOffset;
    public static int lineSpacing;
    /**
     * updateAnimation(1) is called on it when a choice is confirmed in states 9, 11, 12, 14 and
     * 20. In state 10 it is called on every key.
     */
    private static Sprite cursorSprite;
    public static boolean needsRedraw2;
    /**
     * Raised whenever the highlight moves in the character grid of state 48. In state 69, a
     * confirm key that finds it set only clears it and does not advance scriptStep.
     */
    public static boolean gameOver;
    public static boolean answer1Correct;
    public static boolean finished3;
    public static boolean canSave;
    public static boolean downHeld;
    public static boolean fireHeld;
    public static boolean evenRound;
    public static boolean hasSeven;
    /**
     * Toggled by keys 6 and 18 in state 58. Going back out of state 58 sets it true.
     */
    public static boolean exiting;
    /**
     * Starts true and is set true again whenever a game type is chosen in state 10.
     */
    public static boolean freshStart = true;
    /**
     * Eight entries, one per cell of the character grid. In quick play the chosen entry,
     * upper-cased, becomes playerName.
     */
    public static String[] characterNames = {"", "", "", "", "", "", "", ""};
    /**
     * Three slots. Slots 0 and 1 are zeroed when a character is confirmed, and slot 1 also
     * whenever the grid highlight moves. Slot 2 is set to 1 by state 58 and to 0 when state 78
     * starts a stage.
     */
    public static int[] counters = {0, 0, 0};
    /**
     * Number of characters of dialogText already revealed. The first confirm jumps it to the full
     * length, and only a press on fully shown text moves on.
     */
    public static int shownChars = 0;
    public static int extraCounter = 0;
    /**
     * Two values that the cheat menu can set 40 apart. For example, with positions[1] at 100,
     * entry 0 sets positions[0] to 140.
     */
    public static int[] positions = {0, 0};
    /**
     * State 58 subtracts 10000 from it on the second confirm, so 25000 becomes 15000.
     */
    public static long timerMillis = 0L;
    public static boolean pendingAction;
    public static boolean extraFlag;
    /**
     * Copied from modeOrder[modeIndex] when play is confirmed in state 11.
     */
    public static int selectedMode = 0;
    /**
     * Stays -1 until a character is confirmed in state 48, then holds the grid index, 0 to 7.
     */
    public static int selectedCharacter = -1;
    /**
     * Reset to 1 when quick play is chosen from the main menu.
     */
    public static int startLevel = 1;
    /**
     * Set to 1 + menuSelection in state 10, so the first row gives 1 and the second gives 2. State
     * 78 branches on exactly these two values and ignores any other.
     */
    public static int gameType = 1;
    public static String dialogText = "";
    /**
     * Position in the scripted dialogue of the current stage state. Dialogue states advance it at
     * fixed values, set it to 1 on confirm, and step it back or reset it to 0 when leaving for
     * state 32.
     */
    public static int scriptStep = 0;
    /**
     * Reset to 0 each time a fully revealed dialogue text is dismissed with a confirm key.
     */
    public static long textTimer = 0L;
    /**
     * Two grid indices that cannot be chosen in state 48 while unlocked[7] or unlocked[8],
     * respectively, is false. Navigation steps over them, and confirming on one plays sound 9
     * instead.
     */
    public static int[] lockedCharacters;
    public static int modeIndex;
    public static int progressIndex;
    public static int animStep;
    /**
     * Indices 7 and 8 decide whether lockedCharacters[0] and lockedCharacters[1] can be selected
     * in the character grid.
     */
    public static boolean[] unlocked;
    /**
     * Number of text rows shown at once. Together with scrollOffset it bounds scrolling against
     * the row count stored in the first char of the page text.
     */
    public static int visibleRows;
    public static boolean resumed;
    public static char currentChar;
    /**
     * Committed characters of the name typed in state 24. nameWithCursor is this text plus
     * currentChar, and that combined text is what becomes playerName.
     */
    public static String nameBuffer;
    public static String nameWithCursor;
    public static int alphaSection;
    /**
     * Decremented each time key 19 removes a committed character from nameBuffer.
     */
    public static int inputLength;
    /**
     * When it is -1, key 19 removes the last character of nameBuffer. Otherwise key 19 only drops
     * the pending currentChar. Either way it is set back to -1 afterwards.
     */
    public static int lastKey;
    public static boolean charPending;
    public boolean stepDone = false;
    public static boolean screenChanged;
    /**
     * State restored when the pause screen of state 32 or the cheat menu of state 79 is left with
     * key 19, or when pause row 0 is confirmed.
     */
    public static int resumeState;
    /**
     * Pause row 3 sets it and later rows clear it before going to state 16. There, key 18 goes to
     * state 8 only if it is set and previousState is 32.
     */
    public static boolean quitFlag;
    public static boolean scrolling;
    /**
     * Its first char is read as a number: the total row count of the page in state 21, against
     * which downward scrolling is clamped.
     */
    public static char[] firstPageText;
    /**
     * Its first char is read as the row count of the page in state 22 and bounds scrolling there.
     */
    public static char[] secondPageText;
    private static Sprite titleSprite;
    private static Image splashImage;
    private static Sprite backgroundSprite;
    private static Sprite introSprite;
    private static Sprite patternSprite;
    private static Sprite iconSprite;
    private static Sprite[] sprites;
    /**
     * Released when state 15 is left with key 19.
     */
    public static String[] scoreLines;
    public static int[] mainMenuItems;
    public static final int[] modeMenuItems;
    public static final int[] playMenuItems;
    public static final int[] levelMenuItems;
    public static final int[] pauseMenuItems;
    public static final int[] optionsMenuItems;
    public static final int[] infoMenuItems;
    public static final int[] cheatMenuItems;
    private static boolean menuItemHidden;
    /**
     * Index of the highlighted row in whichever menu is showing. Every menu shares it, which is
     * why several transitions reset it to 0.
     */
    private static int menuSelection;
    /**
     * Set from the level menu as menuSelection + 3, so rows 0, 1 and 2 give 3, 4 and 5.
     */
    private static int difficulty;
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
    public static boolean returnToPlayMenu;
    public static int auxCounter;
    /**
     * Play can start only when it is longer than two characters. Its char at index 1 being '#'
     * makes state 11 send the player to name entry instead of state 35.
     */
    public static String playerName;
    public static boolean loading;
    public static int[] modeOrder;
    /**
     * A first byte other than -1 in saveData[0] lets options row 1 reach state 35 even without a
     * usable name.
     */
    public static byte[][] saveData;
    /**
     * Last key received, where -1 means none. Name entry, character selection and the stage states
     * set it back to -1 after handling, so one press is acted on once.
     */
    public static int keyCode;
    /**
     * Page shown by the text screens. Key 18 cycles it from 0 to 4, and it is reset to 0 when
     * those screens are left.
     */
    public static int pageIndex;
    /**
     * State 7 resets its clip to the full 128 by 160 area when leaving the intro.
     */
    public static Graphics graphics;
    public static int currentState;
    /**
     * Read by shared screens (14, 15, 16, 23, 21, 22 and 35) to decide where key 19 returns, since
     * each can be opened from more than one place.
     */
    public static int previousState;
    /**
     * Cleared by key 18 in state 16 unless the quit path to state 8 is taken.
     */
    public static boolean confirmPending;
    /**
     * Set once the whole cheatSequence has been entered on the main menu. Afterwards, key 11 in
     * stage states 55, 62, 71, 72 and 73 opens the cheat menu of state 79.
     */
    public boolean cheatUnlocked = false;
    // key sequence that unlocks the cheat menu from the main menu
    public int[] cheatSequence = {11, 2, 10, 8, 4, 12};
    /**
     * Number of sequence keys matched so far; the next expected key is
     * cheatSequence[cheatProgress].
     */
    public int cheatProgress = 0;
    /**
     * Track stopped when running is switched off from the options or pause menu.
     */
    public static int musicTrack;

    static {
        // running starts true and scrollOffset at 0 before any screen reacts to input.
        GameScreen.running = true;
        GameScreen.scrollOffset = 0;
        GameScreen.lineSpacing = 13;
    }

    // Reacts to the last pressed key according to the current screen state.
    private void handleKeyPress() {
        // A branch that sets needsRepaint therefore also blocks every further key until the flag
        // is cleared again.
        if(!GameScreen.needsRepaint) {
            switch(GameScreen.currentState) {
                // State 0 reacts to any key by requesting a redraw only; states 1 and 2 ignore
                // keys.
                case 0:
                    GameScreen.needsRedraw2 = true;
                    return;
                case 1:
                    return;
                case 2:
                    return;
                case 4:
                    // Keys 18 and 19 both lead to state 7 and differ only in whether running is
                    // switched on, which also starts sound 0, or off.
                    if(GameScreen.keyCode == 18) {
                        GameScreen.running = true;
                        GameScreen.setState(7);
                        GameScreen.needsRedraw2 = true;
                        GameScreen.needsRepaint = true;
                        GameScreen.playSound(0);
                    }
                    else if(GameScreen.keyCode == 19) {
                        GameScreen.running = false;
                        GameScreen.setState(7);
                        GameScreen.needsRedraw2 = true;
                        GameScreen.needsRepaint = true;
                    }
                    // Runs for every key that reaches state 4, including keys other than 18 and
                    // 19.
                    GameScreen.configureInput(225, 225);
                    break;
                case 7:
                    // Any key except 20 leaves the intro for the main menu. Sound 0 is started
                    // only if isMusicPlaying reports false, and introSprite is released.
                    if(GameScreen.keyCode != -1 && GameScreen.keyCode != 20) {
                        GameScreen.setState(9);
                        if(!isMusicPlaying()) {
                            GameScreen.playSound(0);
                        }
                        GameScreen.needsRedraw2 = true;
                        GameScreen.introSprite = null;
                        GameScreen.needsRepaint = true;
                        GameScreen.graphics.setClip(0, 0, 128, 160);
                        return;
                    }
                    return;
                case 9:
                    {
                        // When navigateMenu reports true, the key was used to move the highlight,
                        // so only sound 8 plays and nothing else is handled.
                        if(GameScreen.navigateMenu(GameScreen.mainMenuItems)) {
                            GameScreen.playSound(8);
                            return;
                        }
                        // Keys 17, 6 and 18 confirm the highlighted row. Any other key is tested
                        // against the cheat sequence.
                        if(GameScreen.keyCode != 17 && GameScreen.keyCode != 6 && GameScreen.keyCode != 18) {
                            // Keys outside the six sequence values, and every key once the cheat
                            // is unlocked, are ignored without touching cheatProgress.
                            if(GameScreen.keyCode != 11 && GameScreen.keyCode != 2 && GameScreen.keyCode != 10 && GameScreen.keyCode != 8 && GameScreen.keyCode != 4 && GameScreen.keyCode != 12 || this.cheatUnlocked) {
                                return;
                            }
                            // A mismatching sequence key restarts from 0 and is not itself counted
                            // as a first key. For example, 11, 2, 11 leaves cheatProgress at 0,
                            // and the next 11 starts the count again.
                            if(this.cheatSequence[this.cheatProgress] == GameScreen.keyCode) {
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
                        if(GameScreen.titleSprite != null) {
                            GameScreen.titleSprite = null;
                        }
                        GameScreen.cursorSprite.updateAnimation(1);
                        int unused = 0;
                        int selection = GameScreen.menuSelection;
                        // a hidden menu entry shifts the later items by one
                        if(GameScreen.menuItemHidden && selection >= 4) {
                            selection++;
                        }
                        // Rows at positions 0 and 1 get no sound 7 here. Items with values 2 and 3
                        // play it inside their own case.
                        if(selection != 1 && selection != 0) {
                            GameScreen.playSound(7);
                        }
                        // The switch runs on the item value stored at the adjusted position, not
                        // on the position itself, so the order of mainMenuItems decides which
                        // screen a row opens.
                        switch(GameScreen.mainMenuItems[selection]) {
                            // Value 2 starts quick play: the game type menu of state 10, beginning
                            // at level 1.
                            case 2:
                                GameScreen.playSound(7);
                                GameScreen.setState(10);
                                GameScreen.quickPlay = true;
                                GameScreen.startLevel = 1;
                                GameScreen.needsRedraw2 = true;
                                break;
                            case 3:
                                {
                                    GameScreen.playSound(7);
                                    GameScreen.resetFlags(false);
                                    GameScreen.writeGameData(false);
                                    GameScreen.setState(11);
                                    GameScreen.quickPlay = false;
                                    GameScreen.needsRedraw2 = true;
                                    break;
                                }
                            case 4:
                                GameScreen.setState(12);
                                break;
                            case 5:
                                GameScreen.setState(14);
                                GameScreen.menuSelection = 0;
                                break;
                            case 6:
                                {
                                    GameScreen.stopSound(0);
                                    LoadingScreen.show("CHARGEMENT...");
                                    GameScreen.loading = true;
                                    GameScreen.writeGameData(true);
                                    GameScreen.startLoading();
                                    GameScreen.setState(13);
                                    break;
                                }
                            case 7:
                                GameScreen.setState(15);
                                break;
                            case 8:
                                GameScreen.setState(16);
                                break;
                            default:
                                break;
                        }
                        GameScreen.needsRedraw2 = true;
                        return;
                    }
                case 10:
                    // The cursor animation advances on every key in this state, before navigation
                    // is checked.
                    GameScreen.cursorSprite.updateAnimation(1);
                    if(GameScreen.navigateMenu(GameScreen.modeMenuItems)) {
                        GameScreen.playSound(8);
                        return;
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(9);
                        break;
                    }
                    if(GameScreen.keyCode != 17 && GameScreen.keyCode != 6 && GameScreen.keyCode != 18) {
                        return;
                    }
                    GameScreen.needsRedraw2 = true;
                    // Row 0 gives game type 1 and row 1 gives type 2.
                    GameScreen.gameType = 1 + GameScreen.menuSelection;
                    GameScreen.freshStart = true;
                    GameScreen.playSound(7);
                    // Continues to character selection with freshStart and screenChanged raised.
                    GameScreen.setState(48);
                    GameScreen.needsRedraw2 = true;
                    GameScreen.screenChanged = true;
                    break;
                case 11:
                    if(GameScreen.navigateMenu(GameScreen.playMenuItems)) {
                        GameScreen.playSound(8);
                        return;
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(9);
                        break;
                    }
                    if(GameScreen.keyCode != 17 && GameScreen.keyCode != 6 && GameScreen.keyCode != 18) {
                        return;
                    }
                    switch(GameScreen.menuSelection) {
                        case 0:
                            // Play needs a name longer than two characters. With a shorter one,
                            // confirming here only advances the cursor animation.
                            if(GameScreen.playerName.length() > 2) {
                                // The mode is looked up through modeOrder, so modeIndex is a
                                // position in that order rather than a mode value.
                                GameScreen.selectedMode = GameScreen.modeOrder[GameScreen.modeIndex];
                                GameScreen.playSound(7);
                                GameScreen.setState(6);
                                GameScreen.needsRedraw2 = true;
                                // Menu artwork is released before entering state 6.
                                GameScreen.backgroundSprite = null;
                                GameScreen.patternSprite = null;
                                GameScreen.iconSprite = null;
                            }
                            break;
                        case 1:
                            GameScreen.playSound(7);
                            // A name of three or more characters with no '#' at index 1 sends this
                            // row to state 35. Otherwise it goes straight to name entry in state
                            // 24.
                            if(GameScreen.playerName.length() > 2 && GameScreen.playerName.charAt(1) != '#') {
                                GameScreen.setState(35);
                                break;
                            }
                            GameScreen.setState(24);
                            break;
                        case 2:
                            GameScreen.playSound(7);
                            GameScreen.setState(20);
                            break;
                        case 3:
                            GameScreen.playSound(7);
                            GameScreen.setState(23);
                            break;
                        default:
                            break;
                    }
                    GameScreen.cursorSprite.updateAnimation(1);
                    break;
                case 12:
                    if(GameScreen.navigateMenu(GameScreen.infoMenuItems)) {
                        GameScreen.playSound(8);
                        return;
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(9);
                        break;
                    }
                    if(GameScreen.keyCode != 17 && GameScreen.keyCode != 6 && GameScreen.keyCode != 18) {
                        return;
                    }
                    GameScreen.cursorSprite.updateAnimation(1);
                    GameScreen.playSound(7);
                    // Row 0 opens the text of state 21, and any other row opens state 22.
                    if(GameScreen.menuSelection == 0) {
                        GameScreen.setState(21);
                        return;
                    }
                    GameScreen.setState(22);
                    return;
                case 14:
                    if(GameScreen.navigateMenu(GameScreen.optionsMenuItems)) {
                        GameScreen.playSound(8);
                        return;
                    }
                    if(GameScreen.keyCode == 19) {
                        // The options screen is shared by the main menu and the pause menu, and
                        // previousState chooses which one key 19 returns to.
                        if(GameScreen.previousState != 32) {
                            GameScreen.setState(9);
                        }
                        else {
                            GameScreen.setState(32);
                        }
                        GameScreen.needsRedraw2 = true;
                        GameScreen.needsRepaint = true;
                        GameScreen.menuSelection = 0;
                        return;
                    }
                    if(GameScreen.keyCode != 18 && GameScreen.keyCode != 17 && GameScreen.keyCode != 6) {
                        return;
                    }
                    GameScreen.cursorSprite.updateAnimation(1);
                    // Row 0 toggles running: switching it off stops musicTrack, and switching it
                    // on plays sound 7.
                    if(GameScreen.menuSelection == 0) {
                        if(!GameScreen.running) {
                            GameScreen.running = true;
                            GameScreen.playSound(7);
                        }
                        else {
                            GameScreen.stopSound(GameScreen.musicTrack);
                            GameScreen.running = false;
                        }
                    }
                    // Row 1 opens state 35 when there is a name of three or more characters
                    // without '#' at index 1, or when the first save byte is not -1.
                    if(GameScreen.menuSelection == 1 && (GameScreen.playerName.length() >= 3 && GameScreen.playerName.charAt(1) != '#' || GameScreen.saveData[0][0] != -1)) {
                        GameScreen.setState(35);
                    }
                    GameScreen.needsRedraw2 = true;
                    GameScreen.needsRepaint = true;
                    return;
                case 15:
                case 16:
                case 23:
                    // For key 18 the inner test holds only in state 16. There, going to state 8
                    // needs both a pause-menu origin and quitFlag; otherwise confirmPending is
                    // cleared.
                    if(GameScreen.keyCode == 18) {
                        if(GameScreen.currentState != 10 && GameScreen.currentState != 14 && GameScreen.currentState != 13 && GameScreen.currentState != 15 && GameScreen.currentState == 16) {
                            if(GameScreen.previousState == 32 && GameScreen.quitFlag) {
                                GameScreen.setState(8);
                            }
                            else {
                                GameScreen.confirmPending = false;
                            }
                        }
                        GameScreen.needsRedraw2 = true;
                        return;
                    }
                    // Key 19 returns to the main menu or pause menu that opened this screen. State
                    // 23 with another origin returns to the play menu, and scoreLines is released
                    // when state 15 is left.
                    if(GameScreen.keyCode == 19) {
                        if(GameScreen.currentState == 15) {
                            GameScreen.scoreLines = null;
                        }
                        if(GameScreen.currentState == 12) {
                            GameScreen.pageIndex = 0;
                        }
                        if(GameScreen.previousState == 9) {
                            GameScreen.setState(9);
                        }
                        else if(GameScreen.previousState == 32) {
                            GameScreen.setState(32);
                        }
                        else if(GameScreen.currentState == 23) {
                            GameScreen.setState(11);
                        }
                        GameScreen.needsRedraw2 = true;
                        GameScreen.needsRepaint = true;
                        return;
                    }
                    return;
                case 20:
                    if(GameScreen.navigateMenu(GameScreen.levelMenuItems)) {
                        GameScreen.playSound(8);
                        return;
                    }
                    if(GameScreen.keyCode == 19) {
                        // In quick play, key 19 goes back to character selection with needsRedraw
                        // cleared; otherwise it returns to the play menu.
                        if(GameScreen.quickPlay) {
                            GameScreen.setState(48);
                            GameScreen.needsRedraw = false;
                        }
                        else {
                            GameScreen.setState(11);
                        }
                        GameScreen.needsRedraw2 = true;
                        return;
                    }
                    if(GameScreen.keyCode != 17 && GameScreen.keyCode != 6 && GameScreen.keyCode != 18) {
                        return;
                    }
                    GameScreen.cursorSprite.updateAnimation(1);
                    GameScreen.difficulty = GameScreen.menuSelection + 3;
                    GameScreen.playSound(7);
                    // Quick play goes straight to state 6 with the menu art released. The normal
                    // path only stores difficulty and returns to the play menu.
                    if(GameScreen.quickPlay) {
                        GameScreen.setState(6);
                        GameScreen.needsRedraw2 = true;
                        GameScreen.backgroundSprite = null;
                        GameScreen.patternSprite = null;
                        GameScreen.iconSprite = null;
                    }
                    else {
                        GameScreen.setState(11);
                    }
                    GameScreen.needsRedraw2 = true;
                    return;
                case 21:
                case 22:
                    if(GameScreen.keyCode == 18) {
                        // Key 18 cycles pageIndex 0, 1, 2, 3, 4 and back to 0, starting each page
                        // at its first row.
                        if(GameScreen.pageIndex >= 4) {
                            GameScreen.pageIndex = 0;
                        }
                        else {
                            GameScreen.pageIndex++;
                        }
                        GameScreen.needsRepaint = true;
                        GameScreen.scrollOffset = 0;
                        return;
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.pageIndex = 0;
                        // Key 19 returns to the info menu that opened the text: state 12 from the
                        // main menu or state 28 from the pause menu.
                        if(GameScreen.previousState == 12) {
                            GameScreen.setState(12);
                        }
                        else if(GameScreen.previousState == 28) {
                            GameScreen.setState(28);
                        }
                        GameScreen.needsRedraw2 = true;
                        GameScreen.needsRepaint = true;
                        GameScreen.scrollOffset = 0;
                        return;
                    }
                    // Keys 13 and 3 move one row back, clamped at 0. Keys 14 and 9 move one row
                    // forward.
                    if(GameScreen.keyCode != 13 && GameScreen.keyCode != 3) {
                        if(GameScreen.keyCode != 14 && GameScreen.keyCode != 9) {
                            return;
                        }
                        GameScreen.scrollOffset++;
                        // A forward step is undone if it would show rows past the stored count.
                        // With a count of 20 and 8 visible rows, offset 12 becomes 13, 13 + 8 = 21
                        // exceeds 20, and the offset returns to 12.
                        if(GameScreen.currentState == 21 && GameScreen.scrollOffset + GameScreen.visibleRows > GameScreen.firstPageText[0]) {
                            GameScreen.scrollOffset--;
                        }
                        if(GameScreen.currentState == 22 && GameScreen.scrollOffset + GameScreen.visibleRows > GameScreen.secondPageText[0]) {
                            GameScreen.scrollOffset--;
                        }
                        GameScreen.needsRepaint = true;
                        return;
                    }
                    GameScreen.scrollOffset--;
                    if(GameScreen.scrollOffset < 0) {
                        GameScreen.scrollOffset = 0;
                    }
                    GameScreen.needsRepaint = true;
                    return;
                case 24:
                    if(GameScreen.keyCode == 19) {
                        // Key 19 with text present removes or cancels a character; with an empty
                        // buffer it leaves name entry.
                        if(GameScreen.nameBuffer.length() > 0) {
                            GameScreen.charPending = false;
                            if(GameScreen.lastKey == -1) {
                                GameScreen.nameBuffer = GameScreen.nameBuffer.substring(0, GameScreen.nameBuffer.length() - 1);
                                GameScreen.inputLength--;
                            }
                            GameScreen.lastKey = -1;
                            GameScreen.currentChar = ' ';
                            GameScreen.alphaSection = 0;
                            // Rebuilds the displayed name with a blank pending character after the
                            // deletion.
                            GameScreen.nameWithCursor = GameScreen.nameBuffer + GameScreen.currentChar;
                        }
                        else {
                            // Leaving an empty name goes back to the game type menu in quick play,
                            // or to the play menu otherwise.
                            if(GameScreen.quickPlay) {
                                GameScreen.setState(10);
                            }
                            else {
                                GameScreen.setState(11);
                            }
                            GameScreen.clearNameInput();
                            GameScreen.needsRedraw2 = true;
                        }
                    }
                    else if(GameScreen.keyCode == 18) {
                        // Key 18 accepts only at least three committed characters; with "AB"
                        // nothing happens. playerName takes nameWithCursor, so it includes
                        // currentChar.
                        if(GameScreen.nameBuffer.length() >= 3) {
                            GameScreen.setState(48);
                            GameScreen.playerName = GameScreen.nameWithCursor;
                            GameScreen.clearNameInput();
                            GameScreen.needsRedraw2 = true;
                        }
                    }
                    else if(GameScreen.keyCode != -1) {
                        // Every other real key is handed to handleNameKey to build up the name.
                        GameScreen.handleNameKey(GameScreen.keyCode);
                    }
                    GameScreen.keyCode = -1;
                    return;
                case 28:
                    // Same rows as state 12, but reached from the pause menu, so key 19 returns to
                    // state 32.
                    if(GameScreen.navigateMenu(GameScreen.infoMenuItems)) {
                        GameScreen.playSound(8);
                        return;
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        break;
                    }
                    if(GameScreen.keyCode != 17 && GameScreen.keyCode != 6 && GameScreen.keyCode != 18) {
                        return;
                    }
                    GameScreen.playSound(7);
                    if(GameScreen.menuSelection == 0) {
                        GameScreen.setState(21);
                        return;
                    }
                    GameScreen.setState(22);
                    return;
                case 32:
                    // Key 19 resumes the interrupted state, with needsRedraw and resumed raised.
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(GameScreen.resumeState);
                        GameScreen.needsRedraw = true;
                        GameScreen.resumed = true;
                        GameScreen.needsRepaint = true;
                        return;
                    }
                    // Keys 13/3 and 14/9 move through pauseMenuItems with wraparound: stepping
                    // back from 0 gives the last index, and stepping past the last gives 0.
                    if(GameScreen.keyCode != 13 && GameScreen.keyCode != 3) {
                        if(GameScreen.keyCode != 14 && GameScreen.keyCode != 9) {
                            if(GameScreen.keyCode != 17 && GameScreen.keyCode != 6 && GameScreen.keyCode != 18) {
                                return;
                            }
                            GameScreen.needsRepaint = false;
                            int unused = 0;
                            int selection;
                            // Rows 0 and 2 skip sound 7 here; row 2 plays it itself only when
                            // switching running on.
                            if((selection = GameScreen.menuSelection) != 2 && selection != 0) {
                                GameScreen.playSound(7);
                            }
                            System.out.println("pos " + selection);
                            // Row 0 resumes the game, row 1 opens the in-game info menu of state
                            // 28, and row 2 toggles running the same way the options menu does.
                            if(selection == 0) {
                                GameScreen.setState(GameScreen.resumeState);
                                GameScreen.needsRedraw = true;
                                GameScreen.resumed = true;
                            }
                            else if(selection == 1) {
                                GameScreen.setState(28);
                            }
                            else if(selection == 2) {
                                if(!GameScreen.running) {
                                    GameScreen.running = true;
                                    GameScreen.playSound(7);
                                }
                                else {
                                    GameScreen.running = false;
                                    GameScreen.stopSound(GameScreen.musicTrack);
                                }
                            }
                            else if(selection == 3) {
                                System.out.println("MAIN MENU FROM INGAME MENU");
                                GameScreen.quitFlag = true;
                                GameScreen.setState(16);
                                GameScreen.scrolling = true;
                            }
                            else {
                                GameScreen.quitFlag = false;
                                GameScreen.setState(16);
                                GameScreen.scrolling = true;
                            }
                            GameScreen.needsRepaint = true;
                            return;
                        }
                        GameScreen.playSound(8);
                        GameScreen.menuSelection++;
                        if(GameScreen.menuSelection > GameScreen.pauseMenuItems.length - 1) {
                            GameScreen.menuSelection = 0;
                        }
                        GameScreen.needsRepaint = true;
                        return;
                    }
                    GameScreen.playSound(8);
                    GameScreen.menuSelection--;
                    if(GameScreen.menuSelection < 0) {
                        GameScreen.menuSelection = GameScreen.pauseMenuItems.length - 1;
                    }
                    GameScreen.needsRepaint = true;
                    return;
                case 35:
                    // Key 19 returns to the options menu when that is where state 35 was opened
                    // from, and otherwise to the play menu.
                    if(GameScreen.keyCode == 19) {
                        if(GameScreen.previousState != 14) {
                            GameScreen.setState(11);
                        }
                        else {
                            GameScreen.setState(14);
                        }
                    }
                    else if(GameScreen.keyCode == 18 || GameScreen.keyCode == 17 || GameScreen.keyCode == 6) {
                        GameScreen.playSound(7);
                        // From the play menu, confirming resets progress and flags with false,
                        // saves, and opens name entry. From options it also calls resetFlags(true)
                        // and resetSave before saving and returning.
                        if(GameScreen.previousState != 14) {
                            GameScreen.setState(24);
                            GameScreen.progressIndex = 0;
                            GameScreen.resetFlags(false);
                            GameScreen.writeGameData(true);
                        }
                        else {
                            GameScreen.progressIndex = 0;
                            GameScreen.resetFlags(true);
                            GameScreen.resetSave();
                            GameScreen.writeGameData(true);
                            GameScreen.setState(14);
                        }
                    }
                    GameScreen.needsRedraw2 = true;
                    return;
                case 38:
                    if(GameScreen.keyCode != 17 && GameScreen.keyCode != 6 && GameScreen.keyCode != 18) {
                        return;
                    }
                    // Only scriptStep 1 reacts here: key 18 saves outside quick play, and any of
                    // the three confirm keys requests a redraw.
                    if(GameScreen.scriptStep == 1) {
                        if(GameScreen.keyCode == 18 && !GameScreen.quickPlay) {
                            GameScreen.writeGameData(true);
                        }
                        GameScreen.needsRedraw2 = true;
                        return;
                    }
                    if(GameScreen.keyCode == 19) {
                        break;
                    }
                    return;
                case 48:
                    // character selection grid of 8 entries, 4 per row
                    if(GameScreen.keyCode == 19) {
                        // Key 19 returns to name entry in normal play. In quick play it clears
                        // playerName and returns to the game type menu with row 0 highlighted.
                        if(!GameScreen.quickPlay) {
                            GameScreen.setState(24);
                        }
                        else {
                            GameScreen.playerName = "";
                            GameScreen.setState(10);
                            GameScreen.menuSelection = 0;
                        }
                        GameScreen.needsRedraw2 = true;
                    }
                    else if(GameScreen.keyCode != 18 && GameScreen.keyCode != 17 && GameScreen.keyCode != 6) {
                        if(GameScreen.keyCode != 15 && GameScreen.keyCode != 5) {
                            if(GameScreen.keyCode != 16 && GameScreen.keyCode != 7) {
                                if(GameScreen.keyCode != 13 && GameScreen.keyCode != 3) {
                                    if(GameScreen.keyCode == 14 || GameScreen.keyCode == 9) {
                                        // From cell 6, (6 + 4) % 8 gives 2. If cell 2 is locked,
                                        // one more step gives 6 again, so the highlight stays
                                        // where it was.
                                        GameScreen.menuSelection = (GameScreen.menuSelection + 4) % 8;
                                        if(GameScreen.lockedCharacters[0] == GameScreen.menuSelection && !GameScreen.unlocked[7] || GameScreen.lockedCharacters[1] == GameScreen.menuSelection && !GameScreen.unlocked[8]) {
                                            GameScreen.menuSelection = (GameScreen.menuSelection + 4) % 8;
                                        }
                                        GameScreen.gameOver = true;
                                        GameScreen.counters[1] = 0;
                                    }
                                }
                                else {
                                    // Adding 8 before subtracting keeps the value non-negative:
                                    // from cell 1, (1 + 8 - 4) % 8 gives 5.
                                    GameScreen.menuSelection = (GameScreen.menuSelection + 8 - 4) % 8;
                                    if(GameScreen.lockedCharacters[0] == GameScreen.menuSelection && !GameScreen.unlocked[7] || GameScreen.lockedCharacters[1] == GameScreen.menuSelection && !GameScreen.unlocked[8]) {
                                        GameScreen.menuSelection = (GameScreen.menuSelection + 8 - 4) % 8;
                                    }
                                    GameScreen.gameOver = true;
                                    GameScreen.counters[1] = 0;
                                }
                            }
                            else {
                                // From cell 3, (3 + 1) % 8 gives 4, moving into the next row; from
                                // 7 the highlight returns to 0.
                                GameScreen.menuSelection = (GameScreen.menuSelection + 1) % 8;
                                if(GameScreen.lockedCharacters[0] == GameScreen.menuSelection && !GameScreen.unlocked[7] || GameScreen.lockedCharacters[1] == GameScreen.menuSelection && !GameScreen.unlocked[8]) {
                                    GameScreen.menuSelection = (GameScreen.menuSelection + 1) % 8;
                                }
                                GameScreen.gameOver = true;
                                GameScreen.counters[1] = 0;
                            }
                        }
                        else {
                            // From cell 0, (0 + 8 - 1) % 8 gives 7, wrapping to the last cell.
                            GameScreen.menuSelection = (GameScreen.menuSelection + 8 - 1) % 8;
                            if(GameScreen.lockedCharacters[0] == GameScreen.menuSelection && !GameScreen.unlocked[7] || GameScreen.lockedCharacters[1] == GameScreen.menuSelection && !GameScreen.unlocked[8]) {
                                GameScreen.menuSelection = (GameScreen.menuSelection + 8 - 1) % 8;
                            }
                            GameScreen.gameOver = true;
                            GameScreen.counters[1] = 0;
                        }
                    }
                    else if(!GameScreen.unlocked[7] && GameScreen.menuSelection == GameScreen.lockedCharacters[0] || !GameScreen.unlocked[8] && GameScreen.menuSelection == GameScreen.lockedCharacters[1]) {
                        GameScreen.playSound(9);
                    }
                    else {
                        // A valid choice stores the index, applies the character outside quick
                        // play, resets counters 0 and 1, and moves on to state 49.
                        GameScreen.playSound(16);
                        GameScreen.selectedCharacter = GameScreen.menuSelection;
                        if(!GameScreen.quickPlay) {
                            GameScreen.applyCharacter();
                        }
                        GameScreen.needsRedraw2 = true;
                        if(GameScreen.quickPlay) {
                            // In quick play no name was typed, so the character's name,
                            // upper-cased, is used as playerName.
                            GameScreen.playerName = GameScreen.characterNames[GameScreen.selectedCharacter].toUpperCase();
                        }
                        GameScreen.counters[0] = 0;
                        GameScreen.counters[1] = 0;
                        GameScreen.setState(49);
                        GameScreen.screenChanged = true;
                    }
                    GameScreen.keyCode = -1;
                    return;
                case 49:
                    if(GameScreen.keyCode != 18 && GameScreen.keyCode != 6 && GameScreen.keyCode != 17) {
                        // Key 19 either saves and returns to the play menu when returnToPlayMenu
                        // is set, or goes back to the grid. needsRedraw is cleared in both cases.
                        if(GameScreen.keyCode == 19) {
                            if(GameScreen.returnToPlayMenu) {
                                GameScreen.writeGameData(true);
                                GameScreen.setState(11);
                            }
                            else {
                                GameScreen.setState(48);
                            }
                            GameScreen.needsRedraw = false;
                            GameScreen.needsRedraw2 = true;
                            GameScreen.returnToPlayMenu = false;
                            return;
                        }
                        return;
                    }
                    GameScreen.playSound(7);
                    // Confirming in quick play goes on to level choice in state 20. Otherwise the
                    // game is saved and state 6 follows.
                    if(GameScreen.quickPlay) {
                        GameScreen.setState(20);
                    }
                    else {
                        GameScreen.writeGameData(true);
                        GameScreen.setState(6);
                        GameScreen.needsRedraw2 = true;
                    }
                    GameScreen.needsRedraw2 = true;
                    return;
                case 50:
                    if(GameScreen.keyCode == 17 || GameScreen.keyCode == 6) {
                        // The first confirm reveals the rest of dialogText at once. A confirm on
                        // fully shown text requests the next text and restarts textTimer.
                        if(GameScreen.shownChars < GameScreen.dialogText.length()) {
                            GameScreen.shownChars = GameScreen.dialogText.length();
                        }
                        else {
                            GameScreen.needsRedraw2 = true;
                            GameScreen.textTimer = 0L;
                        }
                    }
                    // Key 19 opens the pause menu of state 32 without changing scriptStep.
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        break;
                    }
                    return;
                case 51:
                    if(GameScreen.keyCode == 17 || GameScreen.keyCode == 6) {
                        if(GameScreen.shownChars < GameScreen.dialogText.length()) {
                            GameScreen.shownChars = GameScreen.dialogText.length();
                        }
                        else {
                            GameScreen.needsRedraw2 = true;
                            GameScreen.textTimer = 0L;
                        }
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        break;
                    }
                    return;
                case 52:
                    if(GameScreen.keyCode != 17 && GameScreen.keyCode != 6) {
                        // Key 19 opens the pause menu and steps scriptStep back by one.
                        if(GameScreen.keyCode == 19) {
                            GameScreen.setState(32);
                            GameScreen.scriptStep--;
                            break;
                        }
                        return;
                    }
                    if(GameScreen.shownChars < GameScreen.dialogText.length()) {
                        GameScreen.shownChars = GameScreen.dialogText.length();
                        return;
                    }
                    GameScreen.needsRedraw2 = true;
                    GameScreen.textTimer = 0L;
                    return;
                case 53:
                    if(GameScreen.keyCode == 17 || GameScreen.keyCode == 6) {
                        if(GameScreen.shownChars < GameScreen.dialogText.length()) {
                            GameScreen.shownChars = GameScreen.dialogText.length();
                        }
                        else {
                            GameScreen.needsRedraw2 = true;
                            GameScreen.textTimer = 0L;
                            // On dismissal at steps 3 and 5, the script is advanced one extra step
                            // here.
                            if(GameScreen.scriptStep == 3 || GameScreen.scriptStep == 5) {
                                GameScreen.scriptStep++;
                            }
                        }
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        GameScreen.scriptStep--;
                        break;
                    }
                    return;
                case 54:
                    if(GameScreen.keyCode == 17 || GameScreen.keyCode == 6) {
                        // Any confirm key sets scriptStep to 1. Key 19 pauses and resets the step
                        // to 0.
                        GameScreen.scriptStep = 1;
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        GameScreen.scriptStep = 0;
                        break;
                    }
                    return;
                case 55:
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        GameScreen.needsRedraw2 = true;
                    }
                    else if(GameScreen.keyCode == 11) {
                        if(this.cheatUnlocked) {
                            GameScreen.setState(79);
                            GameScreen.needsRedraw2 = true;
                        }
                    }
                    else if(GameScreen.keyCode != -1) {
                        this.handleStageOneKey(GameScreen.keyCode);
                    }
                    GameScreen.keyCode = -1;
                    return;
                case 56:
                    if(GameScreen.keyCode == 17 || GameScreen.keyCode == 6) {
                        if(GameScreen.shownChars < GameScreen.dialogText.length()) {
                            GameScreen.shownChars = GameScreen.dialogText.length();
                        }
                        else {
                            GameScreen.needsRedraw2 = true;
                            GameScreen.textTimer = 0L;
                        }
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        GameScreen.scriptStep--;
                        break;
                    }
                    return;
                case 57:
                    if(GameScreen.keyCode == 17 || GameScreen.keyCode == 6) {
                        if(GameScreen.shownChars < GameScreen.dialogText.length()) {
                            GameScreen.shownChars = GameScreen.dialogText.length();
                        }
                        else {
                            GameScreen.needsRedraw2 = true;
                            GameScreen.textTimer = 0L;
                        }
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        GameScreen.scriptStep--;
                        break;
                    }
                    return;
                case 58:
                    if(GameScreen.keyCode == 6 || GameScreen.keyCode == 18) {
                        // The first press of key 6 or 18 sets exiting. The second clears it, takes
                        // 10000 ms off timerMillis and sets counters[2] to 1.
                        if(GameScreen.exiting) {
                            GameScreen.exiting = false;
                            GameScreen.timerMillis -= 10000L;
                            GameScreen.counters[2] = 1;
                        }
                        else {
                            GameScreen.exiting = true;
                        }
                    }
                    if(GameScreen.keyCode == 19) {
                        // Leaving for the pause menu sets exiting and resets scriptStep to 0, so
                        // the next key 6 or 18 takes the penalty branch.
                        GameScreen.exiting = true;
                        GameScreen.setState(32);
                        GameScreen.scriptStep = 0;
                        break;
                    }
                    return;
                case 59:
                case 67:
                    // Same reveal-then-advance rule as the other dialogue states, but confirmed
                    // with keys 6 and 18 instead of 17 and 6.
                    if(GameScreen.keyCode == 6 || GameScreen.keyCode == 18) {
                        if(GameScreen.shownChars < GameScreen.dialogText.length()) {
                            GameScreen.shownChars = GameScreen.dialogText.length();
                        }
                        else {
                            GameScreen.needsRedraw2 = true;
                            GameScreen.textTimer = 0L;
                        }
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        GameScreen.scriptStep--;
                        break;
                    }
                    return;
                case 60:
                    if(GameScreen.keyCode == 17 || GameScreen.keyCode == 6) {
                        if(GameScreen.shownChars < GameScreen.dialogText.length()) {
                            GameScreen.shownChars = GameScreen.dialogText.length();
                        }
                        else {
                            GameScreen.needsRedraw2 = true;
                            GameScreen.textTimer = 0L;
                            // At steps 3 and 5 the script advances one extra step on dismissal, as
                            // in state 53.
                            if(GameScreen.scriptStep == 3 || GameScreen.scriptStep == 5) {
                                GameScreen.scriptStep++;
                            }
                        }
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        GameScreen.scriptStep--;
                        break;
                    }
                    return;
                case 61:
                    if(GameScreen.keyCode == 17 || GameScreen.keyCode == 6) {
                        // Confirm sets scriptStep to 1 and requests a redraw; key 19 pauses and
                        // resets the step to 0.
                        GameScreen.scriptStep = 1;
                        GameScreen.needsRedraw2 = true;
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        GameScreen.scriptStep = 0;
                        break;
                    }
                    return;
                case 62:
                    // Stage screen: key 19 pauses, key 11 opens the cheat menu once unlocked, and
                    // other keys go to handleStageTwoKey. Without the cheat, key 11 is dropped.
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        GameScreen.needsRedraw2 = true;
                    }
                    else if(GameScreen.keyCode == 11) {
                        if(this.cheatUnlocked) {
                            GameScreen.setState(79);
                            GameScreen.needsRedraw2 = true;
                        }
                    }
                    else if(GameScreen.keyCode != -1) {
                        handleStageTwoKey(GameScreen.keyCode);
                    }
                    GameScreen.keyCode = -1;
                    return;
                case 63:
                    // Unlike the other stage screens, key 11 has no cheat shortcut here and is
                    // passed to handleStageThreeKey like any other key.
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        GameScreen.needsRedraw2 = true;
                    }
                    else if(GameScreen.keyCode != -1) {
                        this.handleStageThreeKey(GameScreen.keyCode);
                    }
                    GameScreen.keyCode = -1;
                    return;
                case 64:
                    if(GameScreen.keyCode == 17 || GameScreen.keyCode == 6) {
                        if(GameScreen.shownChars < GameScreen.dialogText.length()) {
                            GameScreen.shownChars = GameScreen.dialogText.length();
                        }
                        else {
                            GameScreen.needsRedraw2 = true;
                            GameScreen.textTimer = 0L;
                        }
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        return;
                    }
                    return;
                case 66:
                    if(GameScreen.keyCode == 17 || GameScreen.keyCode == 6) {
                        if(GameScreen.shownChars < GameScreen.dialogText.length()) {
                            GameScreen.shownChars = GameScreen.dialogText.length();
                        }
                        else {
                            // Dismissing fully shown text at steps 4, 7 or 10 sets stepDone on
                            // this instance.
                            if(GameScreen.scriptStep == 4 || GameScreen.scriptStep == 7 || GameScreen.scriptStep == 10) {
                                this.stepDone = true;
                            }
                            GameScreen.needsRedraw2 = true;
                            GameScreen.textTimer = 0L;
                        }
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        return;
                    }
                    return;
                case 68:
                    if(GameScreen.keyCode == 17 || GameScreen.keyCode == 6) {
                        if(GameScreen.shownChars < GameScreen.dialogText.length()) {
                            GameScreen.shownChars = GameScreen.dialogText.length();
                        }
                        else {
                            GameScreen.needsRedraw2 = true;
                            GameScreen.textTimer = 0L;
                            // On dismissal at steps 4 and 6, the script advances one extra step.
                            if(GameScreen.scriptStep == 4 || GameScreen.scriptStep == 6) {
                                GameScreen.scriptStep++;
                            }
                        }
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        GameScreen.scriptStep--;
                        return;
                    }
                    return;
                case 69:
                    if(GameScreen.keyCode != 17 && GameScreen.keyCode != 6) {
                        if(GameScreen.keyCode == 19) {
                            GameScreen.setState(32);
                            GameScreen.scriptStep = 0;
                            return;
                        }
                        return;
                    }
                    // A pending gameOver swallows one confirm press; only the next confirm sets
                    // scriptStep to 1 and reaches the common redraw.
                    if(GameScreen.gameOver) {
                        GameScreen.gameOver = false;
                        return;
                    }
                    GameScreen.scriptStep = 1;
                    break;
                case 70:
                    // All keys except 19 go to handleStageFourKey, including 11.
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                    }
                    else if(GameScreen.keyCode != -1) {
                        handleStageFourKey(GameScreen.keyCode);
                    }
                    GameScreen.keyCode = -1;
                    return;
                case 71:
                case 73:
                    // States 71 and 73 share a handler: key 19 pauses, key 11 opens the cheat menu
                    // once unlocked, and other keys go to handleStageFiveKey.
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        GameScreen.needsRedraw2 = true;
                    }
                    else if(GameScreen.keyCode == 11) {
                        if(this.cheatUnlocked) {
                            GameScreen.setState(79);
                            GameScreen.needsRedraw2 = true;
                        }
                    }
                    else if(GameScreen.keyCode != -1) {
                        this.handleStageFiveKey(GameScreen.keyCode);
                    }
                    GameScreen.keyCode = -1;
                    return;
                case 72:
                    // Same routing as the other stage screens, except that key 19 also resets
                    // scriptStep to 0.
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        GameScreen.scriptStep = 0;
                        GameScreen.needsRedraw2 = true;
                    }
                    else if(GameScreen.keyCode == 11) {
                        if(this.cheatUnlocked) {
                            GameScreen.setState(79);
                            GameScreen.needsRedraw2 = true;
                        }
                    }
                    else if(GameScreen.keyCode != -1) {
                        handleStageSixKey(GameScreen.keyCode);
                    }
                    GameScreen.keyCode = -1;
                    return;
                case 75:
                    if(GameScreen.keyCode == 17 || GameScreen.keyCode == 6) {
                        if(GameScreen.shownChars < GameScreen.dialogText.length()) {
                            GameScreen.shownChars = GameScreen.dialogText.length();
                        }
                        else {
                            // Dismissing fully shown text at steps 3 or 6 sets stepDone.
                            if(GameScreen.scriptStep == 3 || GameScreen.scriptStep == 6) {
                                this.stepDone = true;
                            }
                            GameScreen.needsRedraw2 = true;
                            GameScreen.textTimer = 0L;
                        }
                    }
                    if(GameScreen.keyCode == 19) {
                        GameScreen.setState(32);
                        return;
                    }
                    return;
                case 76:
                    GameScreen.needsRepaint = false;
                    // Reveals the text and then dismisses it with keys 17 and 6 only; key 19 has
                    // no effect here.
                    if(GameScreen.keyCode != 17 && GameScreen.keyCode != 6) {
                        return;
                    }
                    if(GameScreen.shownChars < GameScreen.dialogText.length()) {
                        GameScreen.shownChars = GameScreen.dialogText.length();
                        return;
                    }
                    GameScreen.needsRedraw2 = true;
                    GameScreen.textTimer = 0L;
                    return;
                case 77:
                    // Any of the three confirm keys just reaches the common redraw at the end.
                    if(GameScreen.keyCode != 17 && GameScreen.keyCode != 6 && GameScreen.keyCode != 18) {
                        return;
                    }
                    break;
                case 78:
                    if(GameScreen.keyCode != 6 && GameScreen.keyCode != 17) {
                        if(GameScreen.keyCode == 19) {
                            GameScreen.setState(32);
                            GameScreen.scriptStep = 0;
                            break;
                        }
                        return;
                    }
                    // A confirm starts the stage that matches gameType, with scriptStep at -1 and
                    // counters[2] at 0. Game types other than 1 and 2 leave the key without
                    // effect.
                    if(GameScreen.gameType == 2) {
                        GameScreen.setState(62);
                        GameScreen.scriptStep = -1;
                        GameScreen.needsRedraw2 = true;
                        GameScreen.counters[2] = 0;
                        return;
                    }
                    if(GameScreen.gameType == 1) {
                        GameScreen.setState(54);
                        GameScreen.scriptStep = -1;
                        GameScreen.needsRedraw2 = true;
                        GameScreen.counters[2] = 0;
                        return;
                    }
                    return;
                case 79:
                    // cheat menu
                    if(GameScreen.keyCode == 19) {
                        // Key 19 returns to resumeState without raising resumed, unlike leaving
                        // the pause menu.
                        GameScreen.setState(GameScreen.resumeState);
                        GameScreen.needsRepaint = true;
                        return;
                    }
                    // Keys 13/3 and 14/9 wrap through cheatMenuItems the same way the pause menu
                    // does, but without sounds.
                    if(GameScreen.keyCode != 13 && GameScreen.keyCode != 3) {
                        if(GameScreen.keyCode != 14 && GameScreen.keyCode != 9) {
                            if(GameScreen.keyCode != 17 && GameScreen.keyCode != 6 && GameScreen.keyCode != 18) {
                                return;
                            }
                            int unused = 0;
                            int selection;
                            // Rows 0 and 1 put one position 40 ahead of the other and then enter
                            // state 76 from animStep 0. Row 2 calls unlockAll. Any other row only
                            // repaints.
                            if((selection = GameScreen.menuSelection) == 0) {
                                GameScreen.positions[0] = GameScreen.positions[1] + 40;
                                GameScreen.setState(76);
                                GameScreen.animStep = 0;
                            }
                            else if(selection == 1) {
                                GameScreen.positions[1] = GameScreen.positions[0] + 40;
                                GameScreen.setState(76);
                                GameScreen.animStep = 0;
                            }
                            else if(selection == 2) {
                                GameScreen.unlockAll();
                            }
                            GameScreen.needsRepaint = true;
                            return;
                        }
                        GameScreen.menuSelection++;
                        if(GameScreen.menuSelection > GameScreen.cheatMenuItems.length - 1) {
                            GameScreen.menuSelection = 0;
                        }
                        GameScreen.needsRepaint = true;
                        return;
                    }
                    GameScreen.menuSelection--;
                    if(GameScreen.menuSelection < 0) {
                        GameScreen.menuSelection = GameScreen.cheatMenuItems.length - 1;
                    }
                    GameScreen.needsRepaint = true;
                    return;
                default:
                    return;
            }
            // Reached only by cases that leave the switch with break, so those screens are always
            // redrawn after the key.
            GameScreen.needsRedraw2 = true;
        }
    }
}
