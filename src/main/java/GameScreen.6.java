/*
 * Runs a chain of timed screens on a 128x160 canvas and handles multi-tap name entry, all through
 * static fields that the update methods share. Each update method is a small phase machine:
 * needsRedraw2 asks for the next phase, the switch draws that phase and sets phaseDuration, and
 * the phase ends once the time since startTime passes phaseDuration. needsRedraw asks for a full
 * repaint: phase is stepped back one so the current case draws again, and startTime is rebuilt
 * from elapsedTime so the timer resumes instead of restarting. A default case hands off through
 * setState and sets phase to -1, which the increment after the switch turns into 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {

    public static boolean paused2 = false;
    /**
     * Repaint request; the update methods react by stepping phase back one and restoring
     * startTime, then clear it at the end of the frame.
     */
    public static boolean needsRedraw;
    public static boolean running2 = true;

    public static int cursorOffset = 11;
    public static int emptyTileIndex = 12;
    public static int lineSpacing = 13;
    public static int frameCounter = 0;

    /**
     * Phase-advance request, set once the timer runs out; the switch in each update method runs
     * only while it is true.
     */
    public static boolean needsRedraw2;
    public static boolean answer1Correct;
    public static boolean finished3 = false;
    public static boolean exiting;
    public static boolean firstRun = true;
    public static String[] playerNames = {"", "", "", "", "", "", "", ""};
    /**
     * Index 2 counts panel-slide steps, up to 7 per slide; indexes 0 and 1 are reset on entering
     * name entry and loading.
     */
    public static int[] counters = {0, 0, 0};

    public static int inputLength = 0;
    public static int[] roundPoints = {0, 0};
    public static int[] scores = {0, 0};
    /**
     * Start of the current phase's timer, in System.currentTimeMillis units.
     */
    public static long startTime = 0L;
    /**
     * Refreshed every frame so a repaint can rebuild startTime. Example: 3000 ms into a 5000 ms
     * phase, a repaint at t=9000 sets startTime to 6000, so the phase ends at 11000.
     */
    public static long elapsedTime = 0L;

    public static boolean flagQ;
    public static boolean flagR;
    public static boolean effectsOn;

    public static int currentPlayer = 0;
    public static int difficulty2 = 1;
    public static String inputText = "";

    /**
     * Step of the active update method's switch; the update methods raise it by one after each
     * switch.
     */
    public static int phase = 0;
    public static long phaseDuration = 0L;
    public static int animFrame2 = 0;

    public static int[][] levelData;
    public static int animationFrame;
    public static int displayMode;

    /**
     * Pending multi-tap character, shown after committedText in cursorText; reset to 32, a space,
     * when the pending entry is dropped.
     */
    public static char blankChar;
    /**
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
    public static int charCounter;
    public static int charCount;
    /**
     * Key 1-10 whose character is pending, or -1 when nothing is pending.
     */
    public static int lastKey;
    /**
     * Time of the last character key press; set to -1 when a pending character is committed.
     */
    public static long holdStartTime;
    /**
     * Set once committedText reaches six characters; pressKey ignores keys until a delete clears
     * it.
     */
    public static boolean nameFull;

    // Multi-tap character sets, one row per key 1-10
    public static final char[][] charTable;

    public int choice;

    public static int cycle;

    private static Sprite[] sprites;

    private static Sprite titleSprite;

    private static Sprite panelSprite;

    private static Sprite cursorSprite5;

    private static Sprite buttonSprite2;

    public static boolean fromSaveGame;

    public static int lastKey2;

    public static Graphics graphics;

    public static int currentState;

    public static String[] messages;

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
                    // inputLength is captured only once, on the first repaint that finds it still
                    // 0.
                    if (needsRedraw && inputLength == 0) {
                        inputLength = inputText.length();
                    }
                    if (fromSaveGame) {
                        scores[0] = 0;
                        scores[1] = 0;
                        roundPoints[0] = 0;
                        roundPoints[1] = 0;
                    }

                    // Indexing levelData[difficulty2 - 1] needs difficulty2 to be at least 1 here;
                    // when the saved-game flag is set or animationFrame has passed that row's
                    // length, both are reset to 0.
                    if (fromSaveGame || animationFrame > levelData[difficulty2 - 1].length) {
                        animationFrame = 0;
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
            if (inputText.trim().length() > 0) {
                // Between phases only the strip under the centred title sprite is redrawn: x = 64
                // minus half the sprite width, from 5 pixels above the sprite's offset at y 90
                // down to the bottom edge at 160.
                graphics.setClip(64 - getSpriteWidth(titleSprite, 0) / 2, 90 + titleSprite.getOffsetY(0, 0) - 5, getSpriteWidth(titleSprite, 0), 160 - (90 + titleSprite.getOffsetY(0, 0) - 5));
                drawStatusIcon(true, 0, true);
                panelSprite.drawFrame(graphics, 21, 64, 30, 0);
                graphics.setClip(0, 0, 128, 160);
            } else {
                graphics.setClip(64 - getSpriteWidth(titleSprite, 0) / 2, 90 + titleSprite.getOffsetY(0, 0) - 5, getSpriteWidth(titleSprite, 0), 160 - (90 + titleSprite.getOffsetY(0, 0) - 5));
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
        drawMessages(225, 223);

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
        if (needsRedraw && inputLength == 0) {
            inputLength = inputText.length();
        }

        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            needsRedraw2 = true;
        }

        updateMessage();

        // Phase 3 covers the time that case 2's message is on screen; once sprite 8 stops
        // animating, the choices are drawn in their final form each frame.
        if (phase > 2 && !sprites[8].isAnimating(0)) {
            drawChoices(true, 3, 6, false, false);
        }

        drawMessages(225, 223);

        if (needsRedraw) {
            needsRedraw = false;
        }
    }

    private void updateResult() {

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
                        lastKey2 = -1;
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
                    // displayMode 5 or 6 follows currentPlayer, and the closing message is picked
                    // at random from two.
                    displayMode = 5 + currentPlayer;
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
        if (phase == 3 && sprites[currentPlayer].getCurrentFrame(0) < sprites[currentPlayer].getLastFrame(0) + 1) {
            drawPanel(1);
        }

        if (needsRedraw && inputLength == 0) {
            inputLength = inputText.length();
        }

        updateMessage();
        drawMessages(225, 223);
        if (needsRedraw) {
            needsRedraw = false;
        }

    }

    private void updateNameEntry() {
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
                    buttonSprite2.drawString(messages[27], 64, 78 + buttonSprite2.getLineHeight(), 33);
                    buttonSprite2.drawString(messages[28], 64, 82 + buttonSprite2.getLineHeight(), 17);
                }
            }

            switch (phase) {
                // Resets the game and generates numbers, then picks the next state: 78 on the
                // first run from a save or at difficulty 1 in a new game, otherwise 54.
                // needsRedraw2 is set false here and flipped to true below, so the next state
                // starts with an advance pending.
                default:
                    resetGame();
                    generateNumbers();
                    if (fromSaveGame && firstRun) {
                        setState(78);
                        firstRun = false;
                    } else if (!fromSaveGame && difficulty2 == 1) {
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
                    // levels and later saved runs use messages[83] then messages[81] instead. New
                    // games end with messages[82], saved games with messages[39].
                    counters[2] = 1;
                    // -- Build the prompt message based on difficulty and save state --
                    String baseStr = messages[75];
                    String suffix;
                    if (!fromSaveGame) {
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
                        suffix = diffStr + messages[82];
                    } else if (firstRun) {
                        suffix = baseStr + messages[76] + " " + messages[83] + messages[39];
                    } else {
                        String saveStr = messages[74];
                        suffix = saveStr + messages[83] + " " + messages[81] + messages[39];
                    }
                    setMessage(suffix, 6);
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
                    // While updateMenuScreen returns true, phase-- cancels the increment and case
                    // 3 runs again; a false result moves on to case 4.
                    if (updateMenuScreen()) {
                        setMessage("", 24);
                        phase--;
                    }
                    break;
                case 4:
                    drawOverlay(false);
                    setMessage("", 6);
                    buttonSprite2.drawString(messages[27], 64, 78 + buttonSprite2.getLineHeight(), 33);
                    buttonSprite2.drawString(messages[28], 64, 82 + buttonSprite2.getLineHeight(), 17);
                    break;
                case 5:
                    // Blinks messages[84]: hidden when frameCounter mod 9 is 0-3 and drawn for
                    // 4-8. phase-- cancels the increment, so case 5 repeats each frame.
                    if (frameCounter % 9 < 4) {
                        graphics.setClip(0, getSpriteHeight(panelSprite, 0), 128, cursorSprite5.getHeight(1) + 4);
                        drawOverlay(false);
                        graphics.setClip(0, 0, 128, 160);
                    } else {
                        cursorSprite5.setColor(3);
                        cursorSprite5.drawString(messages[84], 64, getSpriteHeight(panelSprite, 0) + 1, 17);
                    }

                    phase--;
            }

            phase++;
            // The branch is entered only with needsRedraw2 true, so this clears it, except after
            // default, which set it false and so now leaves it true.
            needsRedraw2 = !needsRedraw2;
        } else if (inputText.trim().length() > 0) {
            graphics.setClip(
                    64 - getSpriteWidth(titleSprite, 0) / 2,
                    90 + titleSprite.getOffsetY(0, 0) - 5,
                    getSpriteWidth(titleSprite, 0),
                    160 - (90 + titleSprite.getOffsetY(0, 0) - 5));
            drawStatusIcon(true, 1, true);
            panelSprite.drawFrame(graphics, 21, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        } else if (phase > 0) {
            graphics.setClip(
                    64 - getSpriteWidth(titleSprite, 0) / 2,
                    90 + titleSprite.getOffsetY(0, 0) - 5,
                    getSpriteWidth(titleSprite, 0),
                    160 - (90 + titleSprite.getOffsetY(0, 0) - 5));
            drawOverlay(false);
            panelSprite.drawFrame(graphics, 21, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        }
        elapsedTime = System.currentTimeMillis() - startTime;
        if (System.currentTimeMillis() - startTime > phaseDuration) {
            needsRedraw2 = true;
        }
        updateMessage();
        drawMessages(225, 223);
        needsRedraw = false;
    }

    private void updateLoading() {
        if (needsRedraw2) {
            // Set-up runs once per entry. Counters 0 and 1 survive a repaint but are zeroed on a
            // fresh entry.
            counters[2] = 1;
            if (!needsRedraw) {
                counters[0] = 0;
                counters[1] = 0;
            }
            initScoreScreen(0);
            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            roundPoints[0] = 0;
            roundPoints[1] = 0;
            cursorSprite5.setColor(0);
            needsRedraw2 = false;
        }

        // Leaves for state 55 once animateScoreTally returns true, or when phase is 1.
        if (animateScoreTally() || phase == 1) {
            setState(55);
            phase = 0;
            needsRedraw2 = true;
            counters[2] = 0;

        }

        drawMessages(225, 223);
        needsRedraw = false;
    }

    private static void pressKey(int keyCode) {
        // When lastKey2 is 15 or 20 and there is text, the pending character is dropped. If none
        // was pending, the last committed character is removed too, and nameFull is cleared so
        // input can go on.
        if ((lastKey2 == 15 || lastKey2 == 20) && committedText.length() > 0) {
            nameFull = false;
            if (lastKey == -1) {
                committedText = committedText.substring(0, committedText.length() - 1);
                charCount--;
            }

            lastKey = -1;
            blankChar = 32;
            charCounter = 0;
        }

        if (nameFull) {
            return;
        }

        // A different key commits the pending character
        if (lastKey != keyCode && lastKey > -1 && keyCode >= 1 && keyCode <= 10) {
            cycleLength = 0;
            committedText = "" + committedText + blankChar;
            charCount++;
            charCounter = 0;
            holdStartTime = -1L;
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
            holdStartTime = System.currentTimeMillis();
            if (cycleLength == 0) {
                cycleLength = charTable[keyCode - 1].length;
            }
            // If charCounter is past the end of this key's row, the first character is used.
            try {
                blankChar = charTable[keyCode - 1][charCounter];
            } catch (Exception e) {
                blankChar = charTable[keyCode - 1][0];
            }

            // Repeated presses of one key step through its row and wrap. With a four-character row
            // the presses give indexes 0, 1, 2, 3, then 0.
            charCounter++;
            if (charCounter >= cycleLength) {
                charCounter = 0;
            }
        }
        // The display string is the committed text plus the pending or blank character.
        cursorText = "" + committedText + blankChar;

    }
}
