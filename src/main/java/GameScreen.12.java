/*
 * Runs two timed puzzle rounds on a 128 by 160 canvas. Each round has an update method that
 * repaints and checks the clock, and a key handler that changes the shared static state the update
 * reads next. In the word round the player builds two answers from nine letter tiles. In the
 * number round the player types a number with the digit keys. The key handlers mostly set flags
 * such as clearBanner, fireHeld, selected, dirty and gameOver, and the next update does the
 * drawing and clears them. A round ends after 90 seconds or through a confirm dialog; it then
 * scores into roundPoints, calls setState(75) and sets needsRedraw2 so the next entry redraws
 * everything.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {

    public static boolean ready;
    /**
     * When true at a full redraw, the round resumes instead of restarting: startTime is moved back
     * by elapsedTime so the clock continues. Every update clears it at its end.
     */
    public static boolean needsRedraw;
    public static int lineSpacing = 13;
    public static int frameCounter = 0;
    /**
     * Requests a full repaint of the round screen on the next update. It is set again when a round
     * ends, so the following entry redraws everything.
     */
    public static boolean needsRedraw2;

    /**
     * Requests a one-off repaint whose kind depends on gameOver2: the confirm dialog, or the
     * screen under a closing dialog. The update clears it afterwards.
     */
    public static boolean gameOver;
    /**
     * Result of the word-round check. It chooses between roundPoints[0] = 5 and roundPoints[1] =
     * 3.
     */
    public static boolean answer1Correct;
    /**
     * Toggled by a key and consumed by the next update, which draws a string at the top once and
     * then clears it.
     */
    public static boolean fireHeld;

    public static boolean evenRound;

    public static String[] playerNames = {"", "", "", "", "", "", "", ""};

    /**
     * Only index 2 is used here: the letter count of answer2, which is also the next write index
     * into boardFlags.
     */
    public static int[] counters = {0, 0, 0};
    public static int inputLength = 0;
    /**
     * Index 0 receives 5 when the round is won and index 1 receives 3 otherwise. Neither is reset
     * here.
     */
    public static int[] roundPoints = {0, 0};
    /**
     * Clock origin of the round in milliseconds. elapsedTime is computed as now minus this, so
     * moving it shifts the clock.
     */
    public static long startTime = 0L;
    public static long elapsedTime = 0L;
    public static String answer1 = "";
    public static String answer2 = "";

    public static String firstLine = "";
    public static boolean flagQ;
    public static boolean effectsOn;
    /**
     * Tile index used for each letter of answer1, in order, so that a backspace frees the right
     * tile. phase is the number of entries in use.
     */
    public static int[] boardCells = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Tile index used for each letter of answer2, in order; counters[2] is the number of entries
     * in use.
     */
    public static int[] boardFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int gameMode = 1;
    public static String inputText = "";
    /**
     * Number of letters in answer1 and the next write index into boardCells, from 0 to 9.
     */
    public static int phase = 0;
    /**
     * Stamped with the current time on each handled key and at a full redraw.
     */
    public static long phaseDuration = 0L;
    /**
     * True while the confirm dialog is open; both key handlers then treat keys as dialog choices.
     */
    public static boolean gameOver2;
    /**
     * Cursor position over the nine tiles, 0 to 8, kept in range with modulo 9.
     */
    public static int animFrame2 = 0;

    /**
     * Index 0 holds the number typed in the number round.
     */
    public static int[] chosenValue = {0, 0};

    /**
     * Marks a tile as still free for the top answer row. Only the first nine entries are reset and
     * read here.
     */
    public static boolean[] slotFree = {true, true, true, true, true, true, false, false, false, false, false};

    /**
     * Marks a tile as still free for the bottom answer row, using the same indexing as slotFree.
     */
    public static boolean[] bottomAvailable = {true, false, false, false, false, false, false, false, false};

    /**
     * Asks the next update to redraw the active answer row in the word round, or to drop the last
     * digit in the number round.
     */
    public static boolean clearBanner;
    /**
     * 0 selects the answer1 row and 1 selects the answer2 row. It is switched with (activeRow + 1)
     * % 2.
     */
    public static int activeRow = 0;
    public static int keyState;
    /**
     * Used in both rounds as the yes/no toggle of the confirm dialog. Keys 3, 9, 13 and 14 flip
     * it, and each full redraw clears it. When it is true, the confirm key ends the round.
     */
    public static boolean fontLoaded;
    /**
     * Asks the next update to call paintMenu once.
     */
    public static boolean dirty;

    /**
     * Asks the next update to repaint the strip left of the answer rows after the active row
     * changes.
     */
    public boolean selected = false;
    public int drawX = 0;
    public int drawY = 0;
    /**
     * A typed number equal to either targetValue or altNumber wins the number round.
     */
    public static int targetValue;
    /**
     * In the word round, charAt(0) to charAt(8) give the nine tile letters. In the number round
     * the whole string is drawn above the entry box.
     */
    public static String alphabet;
    public int altNumber = 0;
    private static SpriteSheet[] sprites;
    private static SpriteSheet panelSprite;
    private static SpriteSheet buttonSprite;
    private static SpriteSheet cursorSprite3;
    private static SpriteSheet boxSprite2;
    private static SpriteSheet smallFont;
    private static SpriteSheet cursorSprite5;
    private static SpriteSheet textFont;
    public static Graphics graphics;
    public static String[] messages;
    /**
     * Gates the key that toggles fireHeld in both rounds.
     */
    public boolean altEnabled = false;
    /**
     * Sound index stopped when the number round is confirmed.
     */
    public static int activeIndex;

    /** Draws and updates the word round: two answer rows built from nine letter tiles, 90 seconds long. */
    private void updateWordScreen() {
        // A full redraw either starts a fresh round, resetting tiles, answers and cursor, or
        // resumes one, keeping them and shifting the clock.
        if (needsRedraw2) {
            drawAvatar(0);
            cursorSprite5.setMode(1);

            fontLoaded = false;
            if (!needsRedraw) {
                drawNumber(0, 122, 6, true);
                startTime = System.currentTimeMillis();
                // Makes elapsedTime about 0, so the first timer draw shows 90.
                elapsedTime = System.currentTimeMillis() - startTime;
                gameOver2 = false;
                gameOver = false;
                // Only tiles 0 to 8 are reset, and all of them become available to both rows
                // again.
                for (int i = 0; i < 9; i++) {
                    boardCells[i] = 0;
                    slotFree[i] = true;
                    bottomAvailable[i] = true;
                    boardFlags[i] = 0;
                }
                fireHeld = false;
                activeRow = 0;
                animFrame2 = 0;
                phase = 0;
                counters[2] = 0;
                answer1 = "";
                answer2 = "";

            } else {
                // When resuming, gameOver makes this same update repaint the overlay chosen by
                // gameOver2. Example: with 30,000 ms elapsed at exit, startTime = now - 30,000, so
                // the timer continues from 60.
                gameOver = true;
                startTime = System.currentTimeMillis() - elapsedTime;
            }

            textFont.setMode(0);
            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            boxSprite2.paint(graphics, 3, 64, 91, 0);
            drawSymbol(true, 0, 64, 91, 0, 0, 0);
            buttonSprite.paint(graphics, 14, 6, 98, 0);
            // Empty placeholder tiles start each answer row. The second row sits one tile height
            // plus 2 pixels lower.
            buttonSprite.paint(graphics, 14, 6, 98 + (getSpriteHeight(buttonSprite, 14) + 2), 0);
            smallFont.setMode(0);
            smallFont.drawString(new StringBuffer().append("# : ").append(messages[220]).toString(), 4, 45, 20);

            phaseDuration = System.currentTimeMillis();

            needsRedraw2 = false;
            drawMessages(219, 223);

        }
        // Repaints only the active answer row after a backspace. The clip limits the background
        // redraw to that row's box, then the remaining letters are drawn over it, so the removed
        // letter disappears.
        if (clearBanner) {
            if (activeRow == 0) {
                // The clip covers nine overlapping tiles plus 2 pixels: with tile width w, that is
                // 9 * (w - 1) + 2.
                graphics.setClip(6, 98, 9 * (getSpriteWidth(buttonSprite, 14) - 1) + 2, getSpriteHeight(buttonSprite, 14) + 2);
                drawSymbol(true, 0, 64, 91, 0, 0, 0);

                if (answer1.length() == 0) {
                    buttonSprite.paint(graphics, 14, 6, 98, 0);
                }
                for (int i = 0; i < answer1.length(); i++) {
                    // Tiles step by width minus one, so neighbours share a border pixel: with w =
                    // 13, letter 3 sits at x = 6 + 3 * 12 = 42. Anchor 3 centres the letter both
                    // ways at half the tile width and height.
                    buttonSprite.paint(graphics, 14, 6 + (i * (getSpriteWidth(buttonSprite, 14) - 1)), 98, 0);
                    textFont.drawString(new StringBuffer().append("").append(answer1.charAt(i)).toString().toUpperCase(), 6 + (i * (getSpriteWidth(buttonSprite, 14) - 1)) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + (getSpriteHeight(buttonSprite, 14) >> 1), 3);
                }
                graphics.setClip(0, 0, 128, 160);
            } else {
                graphics.setClip(6, 98 + (getSpriteHeight(buttonSprite, 14) + 2), 9 * (getSpriteWidth(buttonSprite, 14) - 1) + 2, getSpriteHeight(buttonSprite, 14) + 2);
                drawSymbol(true, 0, 64, 91, 0, 0, 0);

                if (answer2.length() == 0) {
                    buttonSprite.paint(graphics, 14, 6, 98 + (getSpriteHeight(buttonSprite, 14) + 2), 0);
                }
                for (int i = 0; i < answer2.length(); i++) {
                    buttonSprite.paint(graphics, 14, 6 + (i * (getSpriteWidth(buttonSprite, 14) - 1)), 98 + (getSpriteHeight(buttonSprite, 14) + 2), 0);
                    textFont.drawString(new StringBuffer().append("").append(answer2.charAt(i)).toString().toUpperCase(), 6 + (i * (getSpriteWidth(buttonSprite, 14) - 1)) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + (getSpriteHeight(buttonSprite, 14) + 2) + (getSpriteHeight(buttonSprite, 14) >> 1), 3);
                }
                graphics.setClip(0, 0, 128, 160);
            }
            clearBanner = false;
        }

        // Draws a string at the top once per toggle: currentPair in mode 3 and currentPairAlt in
        // any other mode.
        if (fireHeld) {
            if (gameMode == 3) {
                cursorSprite5.drawString(currentPair().toUpperCase(), 6, 3, 20);
            } else {
                cursorSprite5.drawString(currentPairAlt().toUpperCase(), 6, 3, 20);
            }
            fireHeld = false;
        }
        // With gameOver2 set, the confirm dialog is drawn in the top 30 pixels and the menu is
        // painted. Otherwise the dialog is closing, so the top panel, timer, answer rows and
        // bottom strip are repainted to cover it.
        if (gameOver) {
            if (gameOver2) {
                graphics.setClip(0, 0, 128, 30);
                drawDialog(3);
                inputLength = inputText.length();
                graphics.setClip(0, 0, 128, 160);
                drawMessages(219, 223);
                graphics.setClip(0, 0, 128, 160);
                paintMenu();
            } else {

                graphics.setClip(0, 0, 128, getSpriteHeight(panelSprite, 0) + 1);
                setMessage("", 6);
                drawAvatar(0);
                drawNumber(0, 122, 6, true);

                graphics.setClip(6, 97, 122, 2 * (getSpriteHeight(buttonSprite, 14) + 2));
                buttonSprite.paint(graphics, 14, 6, 98, 0);
                buttonSprite.paint(graphics, 14, 6, 98 + (getSpriteHeight(buttonSprite, 14) + 2), 0);

                graphics.setClip(0, 150, 128, 10);
                drawSymbol(false, 0, 64, 91, 0, 0, 0);
                drawMessages(219, 223);

                graphics.setClip(0, 0, 128, 160);

            }
            gameOver = false;
        }

        updateMessage();
        // Redraws the background in the strip from x = -1 to 5 across both answer rows after a row
        // switch.
        if (selected) {
            graphics.setClip(-1, 98, 7, 2 * getSpriteHeight(buttonSprite, 14) + 2);
            drawSymbol(true, 0, 64, 91, 0, 0, 0);

            graphics.setClip(0, 0, 128, 160);

            selected = false;
        }

        // In the tile row, tiles the active row has already used are drawn with mode 1 on both
        // sprites. Both modes then go back to 0 so later drawing is unaffected.
        for (int i = 0; i < 9; i++) {

            if (((activeRow == 0) && (!slotFree[i])) || ((activeRow == 1) && (!bottomAvailable[i]))) {
                buttonSprite.setMode(1);
                textFont.setMode(1);
            }
            buttonSprite.paint(graphics, 14, 6 + (i * (getSpriteWidth(buttonSprite, 14) - 1)), 98 + (2 * (getSpriteHeight(buttonSprite, 14) + 2)), 0);
            textFont.drawString(new StringBuffer().append("").append(alphabet.charAt(i)).toString().toUpperCase(), 6 + (i * (getSpriteWidth(buttonSprite, 14) - 1)) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + (2 * (getSpriteHeight(buttonSprite, 14) + 2)) + (getSpriteHeight(buttonSprite, 14) >> 1), 3);

            buttonSprite.setMode(0);

            textFont.setMode(0);
        }

        // Cursor frame 31 over tile animFrame2 in the tile row.
        buttonSprite.paint(graphics, 31, 6 + (animFrame2 * (getSpriteWidth(buttonSprite, 14) - 1)), 98 + (2 * (getSpriteHeight(buttonSprite, 14) + 2)), 0);
        // Both answers are redrawn on every update in text mode 2, and mode 0 is restored
        // afterwards.
        textFont.setMode(2);
        for (int i = 0; i < answer1.length(); i++) {
            buttonSprite.paint(graphics, 14, 6 + (i * (getSpriteWidth(buttonSprite, 14) - 1)), 98, 0);
            textFont.drawString(new StringBuffer().append("").append(answer1.charAt(i)).toString().toUpperCase(), 6 + (i * (getSpriteWidth(buttonSprite, 14) - 1)) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + (getSpriteHeight(buttonSprite, 14) >> 1), 3);
        }

        for (int i = 0; i < answer2.length(); i++) {
            buttonSprite.paint(graphics, 14, 6 + (i * (getSpriteWidth(buttonSprite, 14) - 1)), 98 + (getSpriteHeight(buttonSprite, 14) + 2), 0);
            textFont.drawString(new StringBuffer().append("").append(answer2.charAt(i)).toString().toUpperCase(), 6 + (i * (getSpriteWidth(buttonSprite, 14) - 1)) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + (getSpriteHeight(buttonSprite, 14) + 2) + (getSpriteHeight(buttonSprite, 14) >> 1), 3);
        }
        if (answer1.length() == 0) {
            buttonSprite.paint(graphics, 14, 6, 98, 0);
        }
        if (answer2.length() == 0) {
            buttonSprite.paint(graphics, 14, 6, 98 + (getSpriteHeight(buttonSprite, 14) + 2), 0);
        }
        textFont.setMode(0);

        // Row marker at x = 64, beside the active answer row.
        if (activeRow == 0) {
            cursorSprite3.paint(graphics, 10, 64, 100 + (getSpriteHeight(buttonSprite, 14) >> 1), 0);
        } else {
            cursorSprite3.paint(graphics, 10, 64, 98 + (getSpriteHeight(buttonSprite, 14) + 2) + (getSpriteHeight(buttonSprite, 14) >> 1), 0);
        }
        // Shows the remaining seconds from the elapsedTime of the previous update, since it is
        // recomputed just below. With 12,500 ms elapsed it shows 90 - 12 = 78. It is not drawn
        // while the dialog is open.
        if (!gameOver2) {
            drawNumber((int) (90L - elapsedTime / 1000L), 122, 6, true);
        }
        // The clock keeps running while the dialog is open, so the round can time out behind it.
        elapsedTime = System.currentTimeMillis() - startTime;
        // the round ends after 90 seconds
        if (elapsedTime > 90000L) {
            playSound(19);
            // Mode 3 calls matchesFirst only when one answer uses all nine letters (length over 8)
            // and the other has at least two. Mode 5 calls matchesSecond when both have at least
            // two. Example: in mode 3, lengths 9 and 3 are checked, while lengths 8 and 5 count as
            // wrong.
            switch (gameMode) {
                case 3:
                    if (((answer1.length() > 8) && (answer2.length() > 1)) || ((answer2.length() > 8) && (answer1.length() > 1))) {
                        answer1Correct = matchesFirst(answer1, answer2);
                    } else {
                        answer1Correct = false;
                    }
                    break;
                case 5:
                    if ((answer1.length() > 1) && (answer2.length() > 1)) {
                        answer1Correct = matchesSecond(answer1, answer2);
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
            gameOver2 = false;
            gameOver = true;
            drawMessages(219, 223);
        }
        if (dirty) {
            paintMenu();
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
        if (gameOver2) {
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
                                    answer1Correct = matchesFirst(answer1, answer2);
                                } else {
                                    answer1Correct = false;
                                }
                                break;
                            case 5:
                                if ((answer1.length() > 1) && (answer2.length() > 1)) {
                                    answer1Correct = matchesSecond(answer1, answer2);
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
                        gameOver2 = false;
                        gameOver = true;

                    } else {
                        gameOver2 = false;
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
                // Key 1 toggles fireHeld only when altEnabled is set.
                case 1:
                    if (altEnabled) {
                        fireHeld = !fireHeld;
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
                    selected = true;
                    // Switches rows. selected repaints the marker strip, and the cursor keeps its
                    // tile index.
                    activeRow = (++activeRow) % 2;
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
                                answer1 = new StringBuffer().append(answer1).append(alphabet.charAt(animFrame2)).toString();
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
                                answer1 = new StringBuffer().append(answer1).append(alphabet.charAt(animFrame2)).toString();
                                slotFree[animFrame2] = false;
                                boardCells[phase] = animFrame2;
                                selected = true;
                                activeRow = (++activeRow) % 2;
                                phase += 1;
                            }
                        }
                    } else if (activeRow == 1) {
                        // The bottom row accepts a letter while answer2 has at most 8, so it can
                        // reach nine letters, and input stays on that row.
                        if ((bottomAvailable[animFrame2]) && (answer2.length() <= 8)) {
                            answer2 = new StringBuffer().append(answer2).append(alphabet.charAt(animFrame2)).toString();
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
                    gameOver2 = true;
                    gameOver = true;
                    break;
            }
        }
    }

    /** Returns true if any of the first {@code i} entries is set. */
    private static boolean hasAnyTrue(boolean[] zs, int i) {
        // Called before the cursor-skip loops so they never spin when no tile is free. i must not
        // exceed zs.length.
        for (int i2 = 0; i2 < i; i2++) {
            if (zs[i2]) {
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

            cursorSprite5.setMode(1);

            drawAvatar(0);

            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            drawSymbol(true, 0, 64, 91, 0, 0, 0);
            boxSprite2.paint(graphics, 3, 64, 91, 0);

            buttonSprite.paint(graphics, 18, 64, 98, 0);

            fontLoaded = false;

            if (!needsRedraw) {

                drawNumber(0, 122, 6, true);
                startTime = System.currentTimeMillis();
                elapsedTime = System.currentTimeMillis() - startTime;
                gameOver2 = false;

                chosenValue[0] = 0;
                gameOver = false;

            } else {
                gameOver = true;
                startTime = System.currentTimeMillis() - elapsedTime;

            }
            phaseDuration = System.currentTimeMillis();
            // Draws the whole alphabet string centred above the entry box.
            textFont.drawString(new StringBuffer().append("").append(alphabet).toString().toUpperCase(), 64, 98 + (getSpriteHeight(buttonSprite, 18) >> 1), 3);

            smallFont.setMode(0);
            smallFont.drawString(new StringBuffer().append("# : ").append(messages[220]).toString(), 4, 45, 20);

            needsRedraw2 = false;
            drawMessages(219, 223);

        }
        // Applies the backspace deferred from key 12: integer division drops the last digit, so
        // 427 becomes 42 and 0 stays 0.
        if (clearBanner) {

            chosenValue[0] /= 10;
            clearBanner = false;
        }
        if (fireHeld) {

            // Shows targetValue at the top once per toggle.
            cursorSprite5.drawString(new StringBuffer().append("").append(targetValue).toString(), 24, 3, 20);
            fireHeld = false;
        }
        // The entry box is drawn 6 pixels below the header sprite, with the typed number centred
        // inside it in text mode 2.
        buttonSprite.paint(graphics, 6, 64 - (getSpriteWidth(buttonSprite, 6) >> 1), 98 + getSpriteHeight(buttonSprite, 18) + 6, 0);
        textFont.setMode(2);
        textFont.drawString(new StringBuffer().append("").append(chosenValue[0]).toString(), 64, 98 + getSpriteHeight(buttonSprite, 18) + 6 + (getSpriteHeight(buttonSprite, 6) >> 1), 3);

        textFont.setMode(0);
        if (!gameOver2) {
            drawNumber((int) ((90L - (elapsedTime / 1000L))), 122, 6, true);
        }
        // Handles the overlay as the word round does. dirty is cleared on the dialog path because
        // paintMenu has just run.
        if (gameOver) {
            if (gameOver2) {
                graphics.setClip(0, 0, 128, 30);
                drawDialog(0);
                inputLength = inputText.length();
                graphics.setClip(0, 0, 128, 160);
                drawMessages(219, 223);
                graphics.setClip(0, 0, 128, 160);
                paintMenu();
                dirty = false;
            } else {
                graphics.setClip(0, 0, 128, getSpriteHeight(panelSprite, 0));
                setMessage("", 6);
                drawAvatar(0);
                drawNumber(0, 122, 6, true);
                graphics.setClip(0, 0, 128, 160);

                graphics.setClip(0, 150, 128, 10);
                drawSymbol(false, 0, 64, 91, 0, 0, 0);
                drawMessages(219, 223);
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
            gameOver2 = false;
            gameOver = true;
        }
        if (dirty) {
            paintMenu();
            dirty = false;

        }
        needsRedraw = false;
    }

    /**
     * Maps key codes to number-round actions. With the dialog open, it toggles and confirms as
     * handleWordKey does. Otherwise keys 1 to 10 append digits 0 to 9, key 12 deletes, key 14
     * toggles the shown value and key 18 opens the dialog.
     */
    private void handleNumberKey(int state) {
        if (gameOver2) {
            switch (state) {
                case 6:
                case 17:
                case 18:

                    // Confirming with the toggle set scores the typed number, stops the sound at
                    // activeIndex and ends the round. With the toggle clear, the typed number
                    // resets to 0 and the dialog closes.
                    if (fontLoaded) {
                        if ((chosenValue[0] == targetValue) || (chosenValue[0] == altNumber)) {
                            roundPoints[0] = 5;
                        } else {
                            roundPoints[1] = 3;

                        }
                        stopSound(activeIndex);
                        playSound(19);
                        setState(75);
                        phase = 0;
                        counters[2] = 0;
                        needsRedraw2 = true;
                        dirty = false;
                        gameOver2 = false;
                        gameOver = true;
                    } else {
                        chosenValue[0] = 0;
                        phaseDuration = System.currentTimeMillis();
                        gameOver2 = false;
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
            if ((state >= 1) && (state <= 10)) {
                playSound(5);
            }
            switch (state) {
                case 18:
                    gameOver2 = true;
                    gameOver = true;
                    break;

                case 14:
                    if (altEnabled) {
                        fireHeld = !fireHeld;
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
                    chosenValue[0] += 0;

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

}
