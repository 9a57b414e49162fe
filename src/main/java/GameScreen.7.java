/*
 * Draws one frame of a number puzzle and also advances its round state. Six starting numbers and a
 * target sit in a top row, and the player builds "operand operator operand" in a bottom row
 * tracked by flipTable, bottomAvailable and activeRow. renderFrame works in a fixed order:
 * optional reset or resume, background clears, the bottom row with its live result, the top and
 * side tiles, the log, then the clock and end checks. A matching equation is stored as a new
 * pickable number in slots 6 to 10. All state is static and shared with the code that sets these
 * flags and choices.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
  extends Canvas implements Runnable
{
    public static boolean instructionsDisplayed;
    /**
     * Read only when needsRedraw2 is set: false starts a fresh round, true resumes the current one
     * with its clock kept; renderFrame clears it at the end of every frame.
     */
    public static boolean needsRedraw;
    public static int cursorOffset = 11;
    public static int difficulty = 42;
    public static int emptyTileIndex = 12;
    public static int lineSpacing = 13;
    /**
     * Drives the blinking cursor and bobbing arrows; it advances at most once per frame, and only
     * while the focused bottom position is still empty, so the arrows stop moving once that
     * position is filled.
     */
    public static int frameCounter = 0;
    /**
     * When set, the next frame repaints the whole static layout and, depending on needsRedraw,
     * resets or resumes the round; it is cleared after that single repaint.
     */
    public static boolean needsRedraw2;
    /**
     * One-shot flag: the next frame repaints the gradient band and clears it; the success and
     * end-of-round branches set it.
     */
    public static boolean gameOver;
    // Set once the current equation is finished or the round has timed out.
    private static boolean firstPlayerTurn;
    public static String[] lineBuffer = {"", "", "", "", "", "", "", ""};

    /**
     * Rendering and round logic happen together, so each call is what moves the game forward: it
     * evaluates the built equation, accepts it, runs the clock and detects the end. It must be
     * called repeatedly, since the success and time-up branches wait on sprite animation frames
     * that are checked again on later calls.
     */
    private void renderFrame() {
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
            dirty1 = false;
            // Fresh round: slots 0 to 5 become pickable, derived slots 6 to 10 are emptied to -1
            // and made unpickable, no bottom position is chosen and the clock restarts.
            if (!needsRedraw) {
                for (int i = 0; i < 11; i++) {
                    if (i > 5)
                        slotValues[i] = -1;
                    slotFree[i] = i < 6;
                }
                // A pickable slot 10 is the end-of-round signal checked near the end of
                // renderFrame, so it must start false.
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
                flipTable[0] = -1;
                flipTable[1] = -1;
                flipTable[2] = -1;
                // Restarting startTime restarts the round clock; elapsedTime is recomputed from it
                // again after all drawing.
                startTime = System.currentTimeMillis();
                elapsedTime = System.currentTimeMillis() - startTime;
                phaseDuration = 0L;
                // Arms the warning sound that plays once two seconds before the time limit and
                // then disarms itself.
                dirtyFlag = true;
                // Cleared so a finished or timed-out state from the previous round cannot trigger
                // storing an equation.
                firstPlayerTurn = false;
                phase = 0;
                animFrame2 = 0;
            } else {
                // Resume path: the time-up and success animations restart from their first frames,
                // and startTime is moved back by the time already spent so the clock continues;
                // with 30000 ms elapsed, startTime becomes now minus 30000.
                cursorSprite4.resetAnimation(0);
                buttonSprite.resetAnimation(5);
                startTime = System.currentTimeMillis() - elapsedTime;
            }
            buttonSprite2.setPalette(0);
            // Top row: six tiles spaced one pixel less than a tile width so neighbouring borders
            // overlap; with a tile width of 19 they start at x = 1, 19, 37 and so on, and the
            // target tile follows 2 pixels after the sixth, at x = 111.
            for (int i = 0; i < 6; i++)
                buttonSprite.drawFrame(
                        graphics,
                        1,
                        1 + i * (getSpriteWidth(buttonSprite, 1) - 1),
                        4,
                        0);
            buttonSprite.drawFrame(
                    graphics,
                    6,
                    1 + 6 * (
                    getSpriteWidth(buttonSprite, 1) - 1 + 0) + 2,
                    4,
                    0);
            textFont.setPalette(2);
            // The anchor 3 equals the MIDP value of Graphics.HCENTER | Graphics.VCENTER, so the
            // number is centred on the tile centre computed here; every tile label below uses the
            // same anchor.
            textFont.drawString("" + targetValue,
                    1 + 6 * (
                    getSpriteWidth(buttonSprite, 1)
                    - 1 + 0) + 2 + (
                    getSpriteWidth(buttonSprite, 6) >> 1),
                    4
                    + (getSpriteHeight(buttonSprite, 6) >> 1),
                    3);
            textFont.setPalette(0);
            // Fills the band from the bottom of the panel down to y = 91, the row where drawSymbol
            // is placed.
            drawStripes(
                    getSpriteHeight(panelSprite, 0),
                    101
                    - getSpriteHeight(panelSprite, 0)
                    - 10);
            drawPointer();
            drawSymbol(false, 0, 64, 101 - 10, 0, 0, 0);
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
                    fontAnswer.getLineHeight(2) + 4);
            drawAvatar(0);
            drawStripes(
                    getSpriteHeight(panelSprite, 0) + 4 + equationCount * 14,
                    fontAnswer.getLineHeight(2) + 4);
            drawPointer();
            graphics.setClip(
                    95,
                    getSpriteHeight(panelSprite, 0) + equationCount * (
                    getSpriteHeight(buttonSprite, 0) + 0),
                    getSpriteWidth(buttonSprite, 0) + 2,
                    getSpriteHeight(buttonSprite, 0) + 1);
            drawAvatar(0);
            int bannerTop = getSpriteHeight(panelSprite, 0) + equationCount * (
                    getSpriteHeight(buttonSprite, 0) + 0);
            getSpriteWidth(buttonSprite, 0);
            drawStripes(
                    bannerTop,
                    getSpriteHeight(buttonSprite, 0) + 1);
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
                getSpriteHeight(cursorSprite3, 5) + 3),
                118,
                2 * (
                getSpriteHeight(cursorSprite3, 5) + 3)
                + getSpriteHeight(buttonSprite, 6));
        drawSymbol(false, 0, 64, 101 - 10, 0, 0, 0);
        graphics.setClip(
                0,
                0,
                128,
                160);
        // Bottom row: left operand tile at x = 10, then operator and right operand, each placed
        // one pixel less than the previous tile width plus a 2-pixel gap; with operand width 20
        // and operator width 14 they sit at 10, 31 and 46.
        buttonSprite.drawFrame(
                graphics,
                6,
                10,
                118,
                0);
        buttonSprite.drawFrame(
                graphics,
                53,
                10 + (
                getSpriteWidth(buttonSprite, 6) - 1) + 2,
                118,
                0);
        buttonSprite.drawFrame(
                graphics,
                6,
                10 + (
                getSpriteWidth(buttonSprite, 6) - 1) + (
                getSpriteWidth(buttonSprite, 53) - 1) + 4,
                118,
                0);
        Sprite tmpLb1;
        String s;
        // Each position shows its chosen value, a blinking underscore when it has focus and is
        // empty, or "?" otherwise. ++frameCounter % 4 > 1 shows "_" on two frames out of four:
        // counts 1, 2, 3, 4 give blank, "_", "_", blank.
        if (bottomAvailable[0]) {
            tmpLb1 = textFont;
            s = "" + slotValues[flipTable[0]];
        } else if (activeRow == 0) {
            if (++frameCounter % 4 > 1) {
                tmpLb1 = textFont;
                s = "_";
            } else {
                tmpLb1 = textFont;
                s = " ";
            }
        } else {
            tmpLb1 = textFont;
            s = "?";
        }
        tmpLb1.drawString(
                s,
                10 + (
                getSpriteWidth(buttonSprite, 6) >> 1),
                118
                + (getSpriteHeight(buttonSprite, 6) >> 1),
                3);
        if (bottomAvailable[1]) {
            tmpLb1 = textFont;
            // flipTable[1] holds an index into operators, not a slot number.
            s = "" + operators[flipTable[1]];
        } else if (activeRow == 1) {
            if (++frameCounter % 4 > 1) {
                tmpLb1 = textFont;
                s = "_";
            } else {
                tmpLb1 = textFont;
                s = " ";
            }
        } else {
            tmpLb1 = textFont;
            s = "?";
        }
        tmpLb1.drawString(
                s,
                10 + (
                getSpriteWidth(buttonSprite, 6) - 1) + 2 + (
                getSpriteWidth(buttonSprite, 53) >> 1),
                118
                + (getSpriteHeight(buttonSprite, 53) >> 1),
                3);
        if (bottomAvailable[2]) {
            tmpLb1 = textFont;
            s = "" + slotValues[flipTable[2]];
        } else if (activeRow == 2) {
            if (++frameCounter % 4 > 1) {
                tmpLb1 = textFont;
                s = "_";
            } else {
                tmpLb1 = textFont;
                s = " ";
            }
        } else {
            tmpLb1 = textFont;
            s = "?";
        }
        tmpLb1.drawString(
                s,
                10 + (
                getSpriteWidth(buttonSprite, 6) - 1) + (
                getSpriteWidth(buttonSprite, 53) - 1) + 4 + (
                getSpriteWidth(buttonSprite, 6) >> 1),
                118
                + (getSpriteHeight(buttonSprite, 6) >> 1),
                3);
        // Because + binds tighter than <<, the whole operand-width term is doubled: with operand
        // width 20 and operator width 14 the "=" is centred at 10 + 13 + 42 + 3 = 68, just right
        // of the right operand tile that ends at 65.
        textFont.drawString(
                "=",
                10 + (
                getSpriteWidth(buttonSprite, 53) - 1) + (
                getSpriteWidth(buttonSprite, 6) - 1
                + 2 << 1) + 3,
                118
                + (getSpriteHeight(buttonSprite, 6) >> 1),
                3);
        // The result is only computed once all three positions are chosen; slotValues[11] holds it
        // and is not one of the pickable tiles.
        if ((bottomAvailable[0])
                && (bottomAvailable[1])
                && (bottomAvailable[2])) {
            switch (operators[flipTable[1]]) {
                case '-':
                    // subtraction always yields the absolute difference
                    slotValues[11] = (slotValues[flipTable[0]] - slotValues[flipTable[2]]);
                    // For 3 - 8 the difference -5 becomes 5.
                    if (slotValues[11] < 0) {
                        slotValues[11] = (-1 * slotValues[11]);
                    }
                    break;
                case '/':
                    // integer division; if the quotient is below 1 the operands are swapped
                    if (slotValues[flipTable[2]] > 0) {
                        slotValues[11] = (slotValues[flipTable[0]] / slotValues[flipTable[2]]);
                    } else {
                        slotValues[11] = 0;
                    }
                    // For 3 / 8 the quotient 0 is below 1, so 8 / 3 = 2 is used instead; a zero on
                    // either side yields 0 rather than a division by zero.
                    if (slotValues[11] < 1) {
                        if (slotValues[flipTable[0]] > 0) {
                            slotValues[11] = (slotValues[flipTable[2]] / slotValues[flipTable[0]]);
                        } else {
                            slotValues[11] = 0;
                        }
                    }
                    break;
                case '*':
                    slotValues[11] = (slotValues[flipTable[0]] * slotValues[flipTable[2]]);
                    break;
                case '+':
                    slotValues[11] = (slotValues[flipTable[0]] + slotValues[flipTable[2]]);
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
                buttonSprite.drawAnimation(
                        5,
                        graphics,
                        10 + (
                        getSpriteWidth(buttonSprite, 53) - 1) + 2 * (
                        getSpriteWidth(buttonSprite, 6) - 1 + 2) + 6,
                        118,
                        false);
            } else {
                buttonSprite.drawFrame(
                        graphics,
                        6,
                        10 + (
                        getSpriteWidth(buttonSprite, 53) - 1) + 2 * (
                        getSpriteWidth(buttonSprite, 6) - 1 + 2) + 6,
                        118,
                        0);
            }
        } else {
            buttonSprite.drawFrame(
                    graphics,
                    6,
                    10 + (
                    getSpriteWidth(buttonSprite, 53) - 1) + 2 * (
                    getSpriteWidth(buttonSprite, 6) - 1 + 2) + 6,
                    118,
                    0);
        }
        if ((bottomAvailable[0])
                && (bottomAvailable[1])
                && (bottomAvailable[2])) {
            textFont.drawString("" + slotValues[11],
                    10 + (
                    getSpriteWidth(buttonSprite, 53) - 1) + 2 * (
                    getSpriteWidth(buttonSprite, 6) - 1 + 2) + 6 + (
                    getSpriteWidth(buttonSprite, 6) >> 1),
                    118
                    + (getSpriteHeight(buttonSprite, 6) >> 1),
                    3);
        }
        textFont.setPalette(0);
        // The focused position gets arrows above and below that move outward by 0 to 2 pixels with
        // frameCounter % 3; any activeRow other than 0, 1 or 2 draws no arrows.
        switch (activeRow) {
            case 0:
                cursorSprite3.drawFrame(
                        graphics,
                        5,
                        10 + (
                        getSpriteWidth(buttonSprite, 6) >> 1),
                        118
                        - frameCounter % 3, 0);

                cursorSprite3.drawFrame(
                        graphics,
                        6,
                        10 + (
                        getSpriteWidth(buttonSprite, 6) >> 1),
                        118 + getSpriteHeight(buttonSprite, 6)
                        + frameCounter % 3, 0);

                break;
            case 1:
                cursorSprite3.drawFrame(
                        graphics,
                        5,
                        10 + (
                        getSpriteWidth(buttonSprite, 6) - 1) + 2 + (
                        getSpriteWidth(buttonSprite, 53) >> 1),
                        118
                        - frameCounter % 3, 0);

                cursorSprite3.drawFrame(
                        graphics,
                        6,
                        10 + (
                        getSpriteWidth(buttonSprite, 6) - 1) + 2 + (
                        getSpriteWidth(buttonSprite, 53) >> 1),
                        118 + getSpriteHeight(buttonSprite, 6)
                        + frameCounter % 3, 0);

                break;
            case 2:
                cursorSprite3.drawFrame(
                        graphics,
                        5,
                        10 + (
                        getSpriteWidth(buttonSprite, 6) - 1) + (
                        getSpriteWidth(buttonSprite, 53) - 1) + 4 + (
                        getSpriteWidth(buttonSprite, 6) >> 1),
                        118
                        - frameCounter % 3, 0);

                cursorSprite3.drawFrame(
                        graphics,
                        6,
                        10 + (
                        getSpriteWidth(buttonSprite, 6) - 1) + (
                        getSpriteWidth(buttonSprite, 53) - 1) + 4 + (
                        getSpriteWidth(buttonSprite, 6) >> 1),
                        118 + getSpriteHeight(buttonSprite, 6)
                        + frameCounter % 3, 0);
        }
        // Repaints the gradient only inside the top tile row, which starts at y = 4 and is 3
        // pixels taller than a tile to fit tiles lowered to y = 7.
        graphics.setClip(
                1,
                4,
                6 * (getSpriteWidth(buttonSprite, 1) - 1) + 1,
                getSpriteHeight(buttonSprite, 1) + 3);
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
        // gameOver2 marks the end of the round: a dialog in the top 30 pixels, messages 219 to 223
        // and the menu replace the top tile row, and length records the current inputText length.
        if (gameOver2) {
            graphics.setClip(
                    0,
                    0,
                    128,
                    30);

            drawDialog(
                    3);
            length = inputText.length();
            graphics.setClip(
                    0,
                    0,
                    128,
                    160);

            drawMessages(
                    219,
                    223);
            graphics
                    .setClip(
                            0,
                            0,
                            128,
                            160);

            paintMenu();
        } else {
            // Used slots and chosen operands are drawn in palette 1. While focus is on an operand
            // position, the slot under it is drawn 3 pixels lower; while focus is on the operator,
            // both chosen operands are drawn lower.
            for (int i = 0; i < 6; i++) {
                if (!slotFree[i]) {
                    buttonSprite.setPalette(1);
                    textFont.setPalette(1);
                }
                if ((flipTable[0] == i)
                        || (flipTable[2] == i)) {
                    buttonSprite.setPalette(1);
                    textFont.setPalette(1);
                }
                if ((activeRow == 0)
                        || (activeRow == 2)) {
                    if (flipTable[activeRow] == i) {
                        buttonSprite.drawFrame(
                                graphics,
                                1,
                                1 + i * (
                                getSpriteWidth(buttonSprite, 1) - 1),
                                7,
                                0);
                    } else {
                        buttonSprite.drawFrame(
                                graphics,
                                1,
                                1 + i * (
                                getSpriteWidth(buttonSprite, 1) - 1),
                                4,
                                0);
                    }
                } else if ((flipTable[0] == i)
                        || (flipTable[2] == i)) {
                    buttonSprite.drawFrame(
                            graphics,
                            1,
                            1 + i * (
                            getSpriteWidth(buttonSprite, 1) - 1),
                            7,
                            0);
                } else {
                    buttonSprite.drawFrame(
                            graphics,
                            1,
                            1 + i * (
                            getSpriteWidth(buttonSprite, 1) - 1),
                            4,
                            0);
                }
                // Tiles whose value is 0 or less get no label; the label moves 3 pixels down with
                // its tile when the tile is lowered.
                if (slotValues[i] > 0) {
                    if ((activeRow == 0)
                            || (activeRow == 2)) {
                        if (flipTable[activeRow] == i) {
                            textFont.drawString(
                                    "" + slotValues[i],
                                    1
                                    + i * (getSpriteWidth(buttonSprite, 1) - 1) + (
                                    getSpriteWidth(buttonSprite, 1) - 1 >> 1) + 1,
                                    4
                                    + (getSpriteHeight(buttonSprite, 1) >> 1)
                                    + 3,
                                    3);
                        } else {
                            textFont.drawString(
                                    "" + slotValues[i],
                                    1
                                    + i * (getSpriteWidth(buttonSprite, 1) - 1) + (
                                    getSpriteWidth(buttonSprite, 1) - 1 >> 1) + 1,
                                    4
                                    + (getSpriteHeight(buttonSprite, 1) >> 1),
                                    3);
                        }
                    } else if ((flipTable[0] == i)
                            || (flipTable[2] == i)) {
                        textFont.drawString(
                                "" + slotValues[i],
                                1
                                + i * (getSpriteWidth(buttonSprite, 1) - 1) + (
                                getSpriteWidth(buttonSprite, 1) - 1 >> 1) + 1,
                                4 + (getSpriteHeight(buttonSprite, 1) >> 1)
                                + 3,
                                3);
                    } else {
                        textFont.drawString(
                                "" + slotValues[i],
                                1
                                + i * (getSpriteWidth(buttonSprite, 1) - 1) + (
                                getSpriteWidth(buttonSprite, 1) - 1 >> 1) + 1,
                                4 + (getSpriteHeight(buttonSprite, 1) >> 1),
                                3);
                    }
                }
                // Palettes are reset at the end of each iteration so the greyed look of one tile
                // does not carry into the next; the target tile is painted again on the way.
                buttonSprite.setPalette(0);
                buttonSprite.drawFrame(
                        graphics,
                        6,
                        1 + 6 * (
                        getSpriteWidth(buttonSprite, 1)
                        - 1 + 0) + 2,
                        4,
                        0);
                textFont.setPalette(2);
                textFont.drawString(
                        "" + targetValue,
                        1 + 6 * (
                        getSpriteWidth(buttonSprite, 1)
                        - 1 + 0) + 2 + (
                        getSpriteWidth(buttonSprite, 6) >> 1),
                        4
                        + (getSpriteHeight(buttonSprite, 6) >> 1),
                        3);
                textFont.setPalette(0);
            }

            drawMessages(
                    219,
                    223);
        }
        // Side column for derived slots 6 to 9: a value of -1 means empty and is skipped.
        // Otherwise the row is cleared and the tile is drawn at x = 95, or at x = 92 when it is
        // the slot under the focused position, in palette 1 when consumed or chosen as an operand.
        for (int i = 0; i < 4; i++) {
            if ((!slotFree[(6 + i)])
                    && (slotValues[6 + i] >= 0)) {
                buttonSprite.setPalette(1);
                textFont.setPalette(1);
            }
            if (slotValues[(6 + i)] >= 0) {
                graphics.setClip(
                        92,
                        getSpriteHeight(panelSprite, 0) + i * (
                        getSpriteHeight(buttonSprite, 0) + 0),
                        getSpriteWidth(buttonSprite, 0) + 3 + 2,
                        getSpriteHeight(buttonSprite, 0) + 1);

                drawAvatar(0);

                int rowTop = getSpriteHeight(panelSprite, 0) + i * (
                        getSpriteHeight(buttonSprite, 0) + 0);
                getSpriteWidth(buttonSprite, 0);
                drawStripes(
                        rowTop,
                        getSpriteHeight(buttonSprite, 0) + 1);

                drawPointer();

                graphics.setClip(
                        0,
                        0,
                        128,
                        160);
                if ((flipTable[0] == 6 + i)
                        || (flipTable[2] == 6 + i)) {
                    buttonSprite.setPalette(1);
                    textFont.setPalette(1);
                }
                if (flipTable[activeRow] == 6 + i) {
                    buttonSprite.drawFrame(
                            graphics,
                            0,
                            92,
                            getSpriteHeight(panelSprite, 0) + i * (
                            getSpriteHeight(buttonSprite, 0) + 0),
                            0);

                    textFont.drawString(
                            "" + slotValues[(6 + i)],
                            92
                            + (getSpriteWidth(buttonSprite, 6) >> 1),
                            -1 + getSpriteHeight(panelSprite, 0) + i * (
                            getSpriteHeight(buttonSprite, 0) + 0)
                            + (getSpriteHeight(buttonSprite, 0) >> 1),
                            3);
                } else {
                    buttonSprite.drawFrame(
                            graphics,
                            0,
                            95,
                            getSpriteHeight(panelSprite, 0) + i * (
                            getSpriteHeight(buttonSprite, 0) + 0),
                            0);

                    textFont.drawString(
                            "" + slotValues[(6 + i)],
                            95
                            + (getSpriteWidth(buttonSprite, 6) >> 1),
                            -1 + getSpriteHeight(panelSprite, 0) + i * (
                            getSpriteHeight(buttonSprite, 0) + 0)
                            + (getSpriteHeight(buttonSprite, 0) >> 1),
                            3);
                }
            }
            buttonSprite.setPalette(0);
            textFont.setPalette(0);
        }
        // At most four log lines are drawn, 14 pixels apart, starting 4 pixels below the panel.
        for (int i = 0; (i < equationLog.length) && (i < 4); i++)
            fontAnswer.drawString(equationLog[i], 8,
                    getSpriteHeight(panelSprite, 0) + 4 + i * 14, 20);
        // elapsedTime is refreshed after all drawing and feeds slidePanel and both time checks
        // below.
        elapsedTime = System.currentTimeMillis() - startTime;

        // round time limit in seconds shrinks as the difficulty level rises
        slidePanel(
                5,
                96,
                118,
                5,
                (int) (elapsedTime / 1000L),
                75 - 15 * (difficultyLevel - 3),
                false);
        // Two seconds before the limit, sound 2 plays once, and dirtyFlag stops it from repeating.
        // At difficultyLevel 3 the limit is 75 s and the warning comes at 73000 ms; at level 4
        // they are 60 s and 58000 ms. Level 8 or above gives a limit of zero or less.
        if ((elapsedTime
                >= 
                1000
                * (75 - 15 * (difficultyLevel - 3) - 2))
                && (dirtyFlag)) {
            playSound(2);

            dirtyFlag = false;
        }
        // Time-up uses a strict comparison. While the time-up animation is still within its
        // frames, it is drawn with message 278; once it has passed its last frame, the round is
        // wrapped up with much the same resets as an accepted equation, except that nothing is
        // stored and gameOver2 stays false.
        if (elapsedTime
                > 1000 * (75 - 15 * (difficultyLevel - 3))) {
            firstPlayerTurn = true;
            if (cursorSprite4.getCurrentFrame(0) < cursorSprite4.getLastFrame(0) + 1) {
                drawSymbol(false, 0, 64, 101 - 10, 0, 0, 0);

                cursorSprite4.drawAnimation(
                        0,
                        graphics,
                        64,
                        80,
                        false);

                buttonSprite2.drawString(messages[278],
                        64,
                        95,
                        17);
                graphics.setClip(
                        0,
                        0,
                        128,
                        160);
            } else {
                cursorSprite4.resetAnimation(0);
                drawSymbol(false, 0, 64, 101 - 10, 0, 0, 0);
                chooseClosest();
                startTime = System.currentTimeMillis();
                setState(56);
                phase = 0;
                phaseDuration = 0L;
                needsRedraw2 = true;
                gameOver2 = false;
                gameOver = true;
                dirty = false;
                playSound(19);
            }
            drawMessages(
                    225,
                    223);
        } else if (slotFree[10]) {
            chooseClosest();
            gameOver2 = true;
            gameOver = true;
        } else if ((firstPlayerTurn)
                && (buttonSprite.getCurrentFrame(5) > buttonSprite.getLastFrame(5) - 1)) {
            slotValues[(6 + equationCount)] = slotValues[11];
            slotFree[(6 + equationCount)] = true;
            slotFree[flipTable[0]] = false;
            slotFree[flipTable[2]] = false;
            bestScores[equationCount][0] = flipTable[0];
            bestScores[equationCount][1] = flipTable[2];
            equationLog[equationCount] = (""
                    + slotValues[flipTable[0]]
                    + operators[flipTable[1]]
                    + slotValues[flipTable[2]]
                    + "="
                    + slotValues[11]
                    + "");

            // equationCount selects the next derived slot, log line and bestScores row, so it must
            // advance only after all of them are written.
            equationCount += 1;
            chooseClosest();
            startTime = System.currentTimeMillis();
            setState(56);
            phase = 0;
            phaseDuration = 0L;
            needsRedraw2 = true;
            gameOver2 = false;
            gameOver = true;
            buttonSprite.resetAnimation(5);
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
        flipTable[0] = animFrame2;
        animFrame2 = ((animFrame2 + 1) % 11);
        while (!slotFree[animFrame2]) {
            animFrame2 = ((animFrame2 + 1) % 11);
        }
        flipTable[2] = animFrame2;
        // Operator index 0 is "+".
        flipTable[1] = 0;
    }
    /**
     * Round-over state: while set, the top area shows the dialog and menu instead of tiles.
     */
    public static boolean gameOver2;
    public static int length = 0;
    /**
     * Clock origin in milliseconds; moved back on resume and reset on success frames and at round
     * end.
     */
    public static long startTime = 0L;
    public static long elapsedTime = 0L;
    public static boolean buttonHeld;
    public static boolean buttonPressed;
    /**
     * One text line per accepted equation; acceptance writes index equationCount up to 4, so a
     * fifth equation needs five entries, while only four are drawn.
     */
    public static String[] equationLog;
    /**
     * Count of accepted equations; also the row for the next derived slot, log line and banner
     * clear.
     */
    public static int equationCount = 0;
    public static String inputText = "";
    public static int phase = 0;
    public static long phaseDuration = 0L;
    public static int animFrame2 = 0;
    /**
     * Indices 0 to 5 are the starting numbers, 6 to 10 derived results (-1 when empty), and 11 the
     * result of the equation being built.
     */
    public static int[] slotValues = new int[12];
    /**
     * Whether each of slots 0 to 10 can be picked as an operand; a starting slot stays pickable
     * until used, and a derived slot becomes pickable when its result is stored.
     */
    public static boolean[] slotFree = {
        true, true, true, true, true, true, false, false, false, false, false};

    /**
     * True once the matching bottom position (left operand, operator, right operand) has a choice;
     * only indices 0 to 2 are read.
     */
    public static boolean[] bottomAvailable = {
        true, false, false, false, false, false, false, false, false};

    public static boolean clearBanner;
    /**
     * Indexed by flipTable[1]; the evaluation switch handles exactly these four characters.
     */
    public static char[] operators = {
        '+', '-', '/', '*'};

    /**
     * Bottom-row choices: [0] and [2] are slot numbers into slotValues, [1] an index into
     * operators; -1 means unchosen.
     */
    public static int[] flipTable =  {
        0, 0, 1};

    /**
     * Focused bottom position, 0 to 2; it decides the blinking cursor, the arrows and which top or
     * side tile is drawn lowered or shifted.
     */
    public static int activeRow = 0;
    /**
     * Row n holds the left and right operand slots of the nth accepted equation; five rows cover
     * equationCount 0 to 4.
     */
    public static int[][] bestScores = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    public static int animFrame;
    public static boolean dirty1;
    public static boolean dirty;
    public static boolean dirtyFlag;
    public static int targetValue;
    public static int solutionSlot;
    private static Sprite[] sprites;
    private static Sprite panelSprite;
    private static Sprite buttonSprite;
    private static Sprite cursorSprite3;
    private static Sprite cursorSprite4;
    private static Sprite smallFont;
    private static Sprite textFont;
    private static Sprite fontAnswer;
    private static Sprite buttonSprite2;
    /**
     * The time limit is 75 - 15 * (difficultyLevel - 3) seconds: level 1 gives 105 s, level 3
     * gives 75 s and level 5 gives 45 s.
     */
    private static int difficultyLevel;
    /**
     * Target of all drawing and clipping in renderFrame; every partial repaint restores the full
     * 128 by 160 clip on it.
     */
    public static Graphics graphics;
    /**
     * Text table; this screen reads entries 219 to 225 and 278.
     */
    public static String[] messages;
}
