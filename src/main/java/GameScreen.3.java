/*
 * Runs the in-game canvas: it holds shared static match state and draws menus, message labels,
 * letter-tile animations and a score screen through the static graphics field. The animation
 * methods are called once per frame and keep their progress in shared fields: counters[0] slows or
 * counts frames, counters[1] holds the phase, and activeRow is the next letter to reveal. Each
 * returns true on its finishing call and resets counters[1] to 0 so the next animation starts at
 * phase 0. tileState is shared scratch for findLetterIndex, marking which letter positions of the
 * long word are still unmatched. graphics must be assigned before any drawing method runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
    public static boolean dataReady;
    public static boolean needsRedraw;
    public static int scrollOffset = 0;
    /**
     * Used only as the cursorSprite index drawn behind the left message in drawMessages.
     */
    public static int emptyTileIndex = 12;
    /**
     * Used only as the cursorSprite index drawn behind the right message in drawMessages.
     */
    public static int lineSpacing = 13;
    private static Sprite cursorSprite;
    public static boolean needsRedraw2;
    public static String[] playerNames = {
        "", "", "", "", "", "", "", ""
    };
    /**
     * Index 0 is a frame counter, either to slow animations to every fourth call or to count up
     * points. Index 1 is the phase of whichever animation is running.
     */
    public static int[] counters = {0, 0, 0};
    /**
     * Points won this round per player; the result screen first shows scores minus these, then
     * counts them back in.
     */
    public static int[] roundPoints = {0, 0};
    public static int[] scores = {0, 0};
    public static String answer1 = "";
    public static String answer2 = "";
    public static int currentPlayer = 0;
    public static int selectedTile = -1;
    /**
     * true means the letter position is still unmatched. Only indices 0 to 8 are read or written
     * in this class.
     */
    public static boolean[] tileState = {
        true, true, true, true, true, true, false,
        false, false, false, false
    };
    /**
     * Index of the next letter to reveal in a stepped animation; reset to 0 whenever a phase
     * starts.
     */
    public static int activeRow = 0;
    public boolean finished = false;
    private static Sprite iconSprite2;
    private static Sprite panelSprite;
    private static Sprite buttonSprite;
    private static Sprite cursorSprite3;
    private static Sprite smallFont;
    private static Sprite cursorSprite5;
    private static Sprite textFont;
    private static int menuSelection;
    public static String playerName;
    public static int lastKey2;
    /**
     * Shared drawing target for every method here; none of them takes a Graphics argument.
     */
    public static Graphics graphics;
    public static int levelIndex;
    public static String[] messages;

    /**
     * Moves menuSelection by one step from lastKey2 (13 or 3 go back, 14 or 9 go forward),
     * wrapping at both ends. It returns true only when a key was handled, after which cursorSprite
     * has advanced once and needsRedraw2 is set.
     */
    private static boolean moveSelection(int[] options) {
        if (lastKey2 != 13 && lastKey2 != 3) {
            if (lastKey2 == 14 || lastKey2 == 9) {
                menuSelection++;
                if (menuSelection > options.length - 1) {
                    menuSelection = 0;
                }
                cursorSprite.advance(1);
                needsRedraw2 = true;
                return true;
            }
        } else {
            menuSelection--;
            // Going back on level 11 skips entry 0 when playerName is under three characters or
            // has '#' second. For example, with three options, moving back from 1 with playerName
            // "AB" gives 0, then -1, which wraps to 2. Moving forward has no such skip.
            if (menuSelection == 0 && levelIndex == 11 && (playerName.length() < 3 || playerName.charAt(1) == '#')) {
                menuSelection--;
            }
            if (menuSelection < 0) {
                menuSelection = options.length - 1;
            }
            cursorSprite.advance(1);
            needsRedraw2 = true;
            return true;
        }
        return false;
    }

    /**
     * Draws a left and a right label along the bottom edge (y 159), taken from messages by index.
     * The anchors 36 and 40 have the values of Graphics BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private static void drawMessages(int idx1, int idx2) {
        String msg1 = messages[idx1];
        String msg2 = messages[idx2];
        cursorSprite5.setFrame(0);
        // Strings of length 0 or 1 draw nothing, so a one-character entry leaves that side blank.
        if (msg1.length() > 1) {
            // Index 223 draws a cursorSprite3 image bottom-aligned at y 160 instead of text. Index
            // 16 uses smallFont with no background. Any other index uses cursorSprite5 over a
            // cursorSprite background.
            if (idx1 == 223) {
                cursorSprite3.draw(graphics, 6, 3, 160 - getSpriteHeight(cursorSprite3, 6), 0);
            } else if (idx1 == 16) {
                smallFont.setFrame(0);
                smallFont.drawText(msg1, 1, 159, 36);
            } else {
                cursorSprite.draw(graphics, emptyTileIndex, 0, 160, 0);
                cursorSprite5.drawText(msg1, 1, 159, 36);
            }
        }

        if (msg2.length() > 1) {
            if (idx2 == 223) {
                cursorSprite3.draw(graphics, 6, 119, 160 - getSpriteHeight(cursorSprite3, 6), 0);
            } else if (idx2 == 16) {
                smallFont.setFrame(0);
                smallFont.drawText(msg2, 127, 159, 40);
            } else {
                cursorSprite.draw(graphics, lineSpacing, 128, 160, 0);
                cursorSprite5.drawText(msg2, 127, 159, 40);
            }
        }
    }

    /**
     * Draws mirrored vertical lines at x and 128-x for x 0 to 64, so both halves fade toward the
     * centre column. width is used as the bottom y of each line.
     */
    private static void drawGradient(int width, int r1, int g1, int b1, int r2, int g2, int b2) {
        for (int x = 0; x <= 64; x++) {
            graphics.setColor(r1, g1, b1);
            // Each step moves the colour by x/64 of the gap still left, using integer division, so
            // the colour changes slowly at the edges and quickly near the centre. For example, red
            // from 0 toward 64 becomes 1 after x=1 and 2 after x=2, since 63*2/64 is 1. The colour
            // is set before this update, so a line never uses the value computed on the same pass.
            r1 += (r2 - r1) * x / 64;
            g1 += (g2 - g1) * x / 64;
            b1 += (b2 - b1) * x / 64;
            graphics.drawLine(x, 0, x, width);
            graphics.drawLine(128 - x, 0, 128 - x, width);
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
     * index 0. When arg2b is true, panelSprite index 21 is also drawn at (64, 30).
     */
    private static void drawBox(int arg, boolean arg2b) {
        if (arg2b) {
            graphics.setColor(0, 103, 254);
            graphics.drawRect(0, 0, 127, getSpriteHeight(panelSprite, 0) - 1);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(1, 1, 126, getSpriteHeight(panelSprite, 0) - 2);
            panelSprite.draw(graphics, 21, 64, 30, 0);
        } else {
            graphics.setColor(0, 103, 254);
            graphics.drawRect(0, 0, 127, getSpriteHeight(panelSprite, 0) - 1);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(1, 1, 126, getSpriteHeight(panelSprite, 0) - 2);
        }

        // Mode 3 adds a ">>" marker at the panel's right edge.
        if (arg == 3) {
            smallFont.setFrame(2);
            smallFont.drawText(">>", 127, 29, 40);
        }
    }

    /**
     * Shows which letters of a nine-letter word are used by input. The input is laid out in a row
     * above y 128, the word in a row at y 128, and matched word letters switch to frame 1. word
     * must have at least nine characters and input at most nine. Both are upper-cased so matching
     * ignores case.
     */
    private boolean animateGuess(String word, String input, boolean isDone) {
        word = word.toUpperCase();
        input = input.toUpperCase();

        // The finished path draws the final picture in one call, for skipping the animation.
        if (isDone) {
            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            buttonSprite.setFrame(0);
            textFont.setFrame(0);
            for (int i = 0; i < 9; i++) {
                tileState[i] = true;
            }
            // Each input letter claims the first unmatched occurrence in word. This is why
            // tileState is reset to true first.
            for (int i = 0; i < input.length(); i++) {
                int idx = findLetterIndex(input.charAt(i), word, tileState);
                tileState[idx] = false;
                buttonSprite.draw(graphics, 10, 5 + i * (getSpriteWidth(buttonSprite, 10) - 1), 128 - getSpriteHeight(buttonSprite, 10) - 2, 0);
                textFont.drawText("" + input.charAt(i), 5 + i * (getSpriteWidth(buttonSprite, 10) - 1) + (getSpriteWidth(buttonSprite, 10) >> 1), 128 - getSpriteHeight(buttonSprite, 10) - 2 + (getSpriteHeight(buttonSprite, 10) >> 1), 3);
            }
            // Frame 1 is set only for matched tiles, and both sprites go back to frame 0 after
            // each tile so the highlight does not spread to later tiles.
            for (int i = 0; i < 9; i++) {
                if (!tileState[i]) {
                    buttonSprite.setFrame(1);
                    textFont.setFrame(1);
                }
                buttonSprite.draw(graphics, 10, 5 + i * (getSpriteWidth(buttonSprite, 10) - 1), 128, 0);
                textFont.drawText("" + word.charAt(i), 5 + i * (getSpriteWidth(buttonSprite, 10) - 1) + (getSpriteWidth(buttonSprite, 10) >> 1), 128 + (getSpriteHeight(buttonSprite, 10) >> 1), 3);
                buttonSprite.setFrame(0);
                textFont.setFrame(0);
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
                buttonSprite.setFrame(0);
                textFont.setFrame(0);
                for (int i = 0; i < 9; i++) {
                    tileState[i] = true;
                    buttonSprite.draw(graphics, 10, 5 + i * (getSpriteWidth(buttonSprite, 10) - 1), 128, 0);
                    textFont.drawText("" + word.charAt(i), 5 + i * (getSpriteWidth(buttonSprite, 10) - 1) + (getSpriteWidth(buttonSprite, 10) >> 1), 128 + (getSpriteHeight(buttonSprite, 10) >> 1), 3);
                }
                activeRow = 0;
                counters[1]++;
                break;
            case 1:
                if (activeRow < input.length()) {
                    char letter = input.charAt(activeRow);
                    int idx = findLetterIndex(letter, word, tileState);
                    tileState[idx] = false;
                    for (int i = 0; i < 9; i++) {
                        if (i <= activeRow) {
                            buttonSprite.draw(graphics, 10, 5 + i * (getSpriteWidth(buttonSprite, 10) - 1), 128 - getSpriteHeight(buttonSprite, 10) - 2, 0);
                            textFont.drawText("" + input.charAt(i), 5 + i * (getSpriteWidth(buttonSprite, 10) - 1) + (getSpriteWidth(buttonSprite, 10) >> 1), 128 - getSpriteHeight(buttonSprite, 10) - 2 + (getSpriteHeight(buttonSprite, 10) >> 1), 3);
                        }
                        if (!tileState[i]) {
                            buttonSprite.setFrame(1);
                            textFont.setFrame(1);
                        }
                        buttonSprite.draw(graphics, 10, 5 + i * (getSpriteWidth(buttonSprite, 10) - 1), 128, 0);
                        textFont.drawText("" + word.charAt(i), 5 + i * (getSpriteWidth(buttonSprite, 10) - 1) + (getSpriteWidth(buttonSprite, 10) >> 1), 128 + (getSpriteHeight(buttonSprite, 10) >> 1), 3);
                        buttonSprite.setFrame(0);
                        textFont.setFrame(0);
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
     * Animates three rows of tiles using button index 14: word2 at y 98, word3 one tile height
     * plus 2 lower, and word1 at the bottom. The column for character i sits at x 6+i*(w-1); with
     * a 13-pixel tile that gives 6, 18, 30 and so on. word2 and word3 are both matched against
     * word1, which must have at least nine characters.
     */
    private boolean animateRound(String word1, String word2, String word3, boolean isDone) {
        word1 = word1.toUpperCase();
        word2 = word2.toUpperCase();
        word3 = word3.toUpperCase();

        // Draws all three rows at once and clears finished, which the stepped path never touches.
        if (isDone) {
            drawSymbol(false, 0, 64, 91, 0, 0, 0);
            buttonSprite.setFrame(0);
            textFont.setFrame(0);
            for (int i = 0; i < word2.length(); i++) {
                buttonSprite.draw(graphics, 14, 6 + i * (getSpriteWidth(buttonSprite, 14) - 1), 98, 0);
                textFont.drawText(("" + word2.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(buttonSprite, 14) - 1) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + (getSpriteHeight(buttonSprite, 14) >> 1), 3);
            }
            for (int i = 0; i < 9; i++) {
                tileState[i] = true;
            }
            for (int i = 0; i < word3.length(); i++) {
                int idx = findLetterIndex(word3.charAt(i), word1, tileState);
                tileState[idx] = false;
                buttonSprite.draw(graphics, 14, 6 + i * (getSpriteWidth(buttonSprite, 14) - 1), 98 + (getSpriteHeight(buttonSprite, 14) + 2), 0);
                textFont.drawText(("" + word3.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(buttonSprite, 14) - 1) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + (getSpriteHeight(buttonSprite, 14) + 2) + (getSpriteHeight(buttonSprite, 14) >> 1), 3);
            }
            for (int i = 0; i < 9; i++) {
                if (!tileState[i]) {
                    buttonSprite.setFrame(1);
                    textFont.setFrame(1);
                }
                buttonSprite.draw(graphics, 14, 6 + i * (getSpriteWidth(buttonSprite, 14) - 1), 98 + 2 * (getSpriteHeight(buttonSprite, 14) + 2), 0);
                textFont.drawText(("" + word1.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(buttonSprite, 14) - 1) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + 2 * (getSpriteHeight(buttonSprite, 14) + 2) + (getSpriteHeight(buttonSprite, 14) >> 1), 3);
                buttonSprite.setFrame(0);
                textFont.setFrame(0);
            }
            counters[1] = 0;
            finished = false;
            return true;
        }

        // While needsRedraw is set, every call steps and counters[0] is not incremented, because
        // || short-circuits. Otherwise only every fourth call steps.
        if (!needsRedraw && ++counters[0] % 4 != 0) return false;

        // Phase 0 draws the bare word1 row. Phase 1 reveals word2, then phase 2 reveals word3,
        // each one letter per step.
        switch (counters[1]) {
            case 0:
                drawSymbol(false, 0, 64, 91, 0, 0, 0);
                buttonSprite.setFrame(0);
                textFont.setFrame(0);
                for (int i = 0; i < 9; i++) {
                    tileState[i] = true;
                    buttonSprite.draw(graphics, 14, 6 + i * (getSpriteWidth(buttonSprite, 14) - 1), 98 + 2 * (getSpriteHeight(buttonSprite, 14) + 2), 0);
                    textFont.drawText(("" + word1.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(buttonSprite, 14) - 1) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + 2 * (getSpriteHeight(buttonSprite, 14) + 2) + (getSpriteHeight(buttonSprite, 14) >> 1), 3);
                }
                activeRow = 0;
                counters[1]++;
                break;
            case 1:
                // Each revealed word2 letter claims an unmatched tile in word1, and the bottom row
                // is redrawn so matched tiles show frame 1.
                if (activeRow < word2.length()) {
                    char letter = word2.charAt(activeRow);
                    int idx = findLetterIndex(letter, word1, tileState);
                    tileState[idx] = false;
                    for (int i = 0; i < 9; i++) {
                        if (i <= activeRow) {
                            buttonSprite.draw(graphics, 14, 6 + i * (getSpriteWidth(buttonSprite, 14) - 1), 98, 0);
                            textFont.drawText(("" + word2.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(buttonSprite, 14) - 1) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + (getSpriteHeight(buttonSprite, 14) >> 1), 3);
                        }
                        if (!tileState[i]) {
                            buttonSprite.setFrame(1);
                            textFont.setFrame(1);
                        }
                        buttonSprite.draw(graphics, 14, 6 + i * (getSpriteWidth(buttonSprite, 14) - 1), 98 + 2 * (getSpriteHeight(buttonSprite, 14) + 2), 0);
                        textFont.drawText(("" + word1.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(buttonSprite, 14) - 1) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + 2 * (getSpriteHeight(buttonSprite, 14) + 2) + (getSpriteHeight(buttonSprite, 14) >> 1), 3);
                        buttonSprite.setFrame(0);
                        textFont.setFrame(0);
                    }
                    activeRow++;
                } else {
                    // When word2 is finished, this step draws nothing. tileState is reset so word3
                    // is matched against all of word1 again, while the word1 highlights from word2
                    // stay on screen until the next redraw.
                    counters[1]++;
                    activeRow = 0;
                    for (int i = 0; i < 9; i++) {
                        tileState[i] = true;
                    }
                }
                break;
            case 2:
                // On a forced redraw the finished word2 row has to be painted again, because phase
                // 2 draws only the word3 and word1 rows.
                if (needsRedraw) {
                    for (int i = 0; i < word2.length(); i++) {
                        buttonSprite.draw(graphics, 14, 6 + i * (getSpriteWidth(buttonSprite, 14) - 1), 98, 0);
                        textFont.drawText(("" + word2.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(buttonSprite, 14) - 1) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + (getSpriteHeight(buttonSprite, 14) >> 1), 3);
                    }
                }
                // Same reveal as phase 1, for the middle row. The call after the last word3 letter
                // ends the animation with true.
                if (activeRow < word3.length()) {
                    char letter = word3.charAt(activeRow);
                    int idx = findLetterIndex(letter, word1, tileState);
                    tileState[idx] = false;
                    for (int i = 0; i < 9; i++) {
                        if (i <= activeRow) {
                            buttonSprite.draw(graphics, 14, 6 + i * (getSpriteWidth(buttonSprite, 14) - 1), 98 + (getSpriteHeight(buttonSprite, 14) + 2), 0);
                            textFont.drawText(("" + word3.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(buttonSprite, 14) - 1) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + (getSpriteHeight(buttonSprite, 14) + 2) + (getSpriteHeight(buttonSprite, 14) >> 1), 3);
                        }
                        if (!tileState[i]) {
                            buttonSprite.setFrame(1);
                            textFont.setFrame(1);
                        }
                        buttonSprite.draw(graphics, 14, 6 + i * (getSpriteWidth(buttonSprite, 14) - 1), 98 + 2 * (getSpriteHeight(buttonSprite, 14) + 2), 0);
                        textFont.drawText(("" + word1.charAt(i)).toUpperCase(), 6 + i * (getSpriteWidth(buttonSprite, 14) - 1) + (getSpriteWidth(buttonSprite, 14) >> 1), 98 + 2 * (getSpriteHeight(buttonSprite, 14) + 2) + (getSpriteHeight(buttonSprite, 14) >> 1), 3);
                        buttonSprite.setFrame(0);
                        textFont.setFrame(0);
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
    private static int findLetterIndex(char letter, String word, boolean[] state) {
        int pos = -1;
        do {
            // Searches from just after the last position tried. For example, with word "BANANAXYZ"
            // and tile 1 already claimed, 'A' is found at 1, which is claimed, then at 3, which is
            // returned.
            int next = word.indexOf(letter, pos + 1);
            // When no later occurrence exists the search restarts at position 0. A letter missing
            // from word is therefore given tile 0 while tile 0 is unmatched.
            pos = next > -1 ? next : 0;
        } while (!state[pos]);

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
        textFont.setFrame(0);
        // Phase 0 repaints the full screen and clears the point counter used later.
        if (counters[1] == 0) {
            graphics.setClip(0, 0, 128, 160);
            drawOverlay(false);
            counters[0] = 0;
        } else if (counters[1] < 7) {
            // >> binds looser than + and -, so 160 - (80 + h >> 1) means 160 - (80+h)/2. With h
            // 20, that is 110.
            graphics.setClip(0, 160 - (80 + getSpriteHeight(iconSprite2, 5) >> 1) - 3 - textFont.getHeight() - 3, counters[1] * 21, getSpriteHeight(iconSprite2, 5) + 9 + textFont.getHeight() + textFont.getHeight() + 3);
            drawHeader();
            graphics.setClip(0, 0, 128, 160);
        } else if (counters[1] < 12) {
            if (needsRedraw) {
                drawHeader();
            }
            graphics.setClip(0, 160 - (80 + getSpriteHeight(iconSprite2, 5) >> 1) - 3 - textFont.getHeight() - 3, 128, getSpriteHeight(iconSprite2, 5) + 9 + textFont.getHeight() + textFont.getHeight() + 3);
            drawOverlay(false);
            drawHeader();
            graphics.setClip(0, 0, 128, 160);
            // (64 - w) >> 1 centres the icon in the left half and 128 - ((64 + w) >> 1) centres it
            // in the right half. With w 24, that is x 20 and 84.
            iconSprite2.draw(graphics, selectedTile + 5, (64 - getSpriteWidth(iconSprite2, 5) >> 1) - (11 - counters[1]) * 16, 160 - (80 + getSpriteHeight(iconSprite2, 5) >> 1) - textFont.getHeight() - 3, 0);
            iconSprite2.draw(graphics, currentPlayer + 5, 128 - (64 + getSpriteWidth(iconSprite2, 5) >> 1) + (11 - counters[1]) * 16, 160 - (80 + getSpriteHeight(iconSprite2, 5) >> 1) - textFont.getHeight() - 3, 0);
        } else if (counters[1] < 15) {
            // The clip covers the strip where the totals were drawn on the previous call, so it is
            // cleared before they are drawn higher.
            graphics.setClip(22, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3 + (14 - counters[1] + 1) * 10 - 3, 84, textFont.getHeight() + 6);
            drawOverlay(false);
            drawHeader();
            graphics.setClip(0, 0, 128, 160);
            drawHeader();
            iconSprite2.draw(graphics, selectedTile + 5, 64 - getSpriteWidth(iconSprite2, 5) >> 1, 160 - (80 + getSpriteHeight(iconSprite2, 5) >> 1) - textFont.getHeight() - 3, 0);
            iconSprite2.draw(graphics, currentPlayer + 5, 128 - (64 + getSpriteWidth(iconSprite2, 5) >> 1), 160 - (80 + getSpriteHeight(iconSprite2, 5) >> 1) - textFont.getHeight() - 3, 0);
            smallFont.setFrame(2);
            smallFont.drawText("" + answer1.trim().toUpperCase(), 32, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3 - textFont.getHeight() - 3, 17);
            smallFont.drawText("" + answer2.trim().toUpperCase(), 96, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3 - textFont.getHeight() - 3, 17);
            textFont.drawText("" + (scores[0] - roundPoints[0]), 32, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3 + (14 - counters[1]) * 10, 17);
            textFont.drawText("" + (scores[1] - roundPoints[1]), 96, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3 + (14 - counters[1]) * 10, 17);
        } else if (counters[1] < 25) {
            graphics.setClip(0, 0, 128, 160);
            drawHeader();
            iconSprite2.draw(graphics, selectedTile + 5, 64 - getSpriteWidth(iconSprite2, 5) >> 1, 160 - (80 + getSpriteHeight(iconSprite2, 5) >> 1) - textFont.getHeight() - 3, 0);
            iconSprite2.draw(graphics, currentPlayer + 5, 128 - (64 + getSpriteWidth(iconSprite2, 5) >> 1), 160 - (80 + getSpriteHeight(iconSprite2, 5) >> 1) - textFont.getHeight() - 3, 0);
            smallFont.setFrame(2);
            smallFont.drawText("" + answer1.trim().toUpperCase(), 32, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3 - textFont.getHeight() - 3, 17);
            smallFont.drawText("" + answer2.trim().toUpperCase(), 96, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3 - textFont.getHeight() - 3, 17);
            textFont.drawText("" + (scores[0] - roundPoints[0]), 32, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3, 17);
            textFont.drawText("" + (scores[1] - roundPoints[1]), 96, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3, 17);
            counters[0] = 0;
        } else {
            graphics.setClip(22, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3 - 3, 84, textFont.getHeight() + 6);
            drawOverlay(false);
            drawHeader();
            graphics.setClip(0, 0, 128, 160);
            drawHeader();
            iconSprite2.draw(graphics, selectedTile + 5, 64 - getSpriteWidth(iconSprite2, 5) >> 1, 160 - (80 + getSpriteHeight(iconSprite2, 5) >> 1) - textFont.getHeight() - 3, 0);
            iconSprite2.draw(graphics, currentPlayer + 5, 128 - (64 + getSpriteWidth(iconSprite2, 5) >> 1), 160 - (80 + getSpriteHeight(iconSprite2, 5) >> 1) - textFont.getHeight() - 3, 0);
            smallFont.setFrame(2);
            smallFont.drawText("" + answer1.trim().toUpperCase(), 32, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3 - textFont.getHeight() - 3, 17);
            smallFont.drawText("" + answer2.trim().toUpperCase(), 96, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3 - textFont.getHeight() - 3, 17);
            counters[0]++;
            // The added amount is min(counters[0], roundPoints). For example, with 3 round points
            // the total rises by 1, 2, 3 and then stays. Over the 16 calls of this phase
            // counters[0] runs from 1 to 16.
            textFont.drawText("" + (scores[0] - roundPoints[0] + (counters[0] > roundPoints[0] ? roundPoints[0] : counters[0])), 32, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3, 17);
            textFont.drawText("" + (scores[1] - roundPoints[1] + (counters[0] > roundPoints[1] ? roundPoints[1] : counters[0])), 96, 160 - (80 - getSpriteHeight(iconSprite2, 5) >> 1) + 3, 17);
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
     * height of iconSprite2 index 5, so it moves with the icons.
     */
    private static void drawHeader() {
        cursorSprite.draw(graphics, 5, 64, 160 - (80 + getSpriteHeight(iconSprite2, 5) >> 1) - 3, 0);
    }
}
