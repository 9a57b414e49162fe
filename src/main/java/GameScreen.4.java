/*
 * Draws the game's staged screens one frame at a time: the round-result banner, the six-cell score
 * tally with its counted-up total, the letter-by-letter word entry, the eight-item grid with its
 * selected-item label, and panel wipes and progress bars. Every routine paints through the shared
 * static Graphics g and keeps its progress in the shared counters animData and genAnimData. A
 * caller invokes one routine per frame until it reports completion. Each routine puts the counters
 * back to zero when it finishes, so the next one starts from its first phase. Routines that narrow
 * the clip restore the full 128x160 clip afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Drawing and animation routines for the menus, the word-entry panels and the score tally.
// Members used here but declared in other parts of this class:
//   private static void drawMessages(int left, int right)
//   private static void drawGradient(int i1, int i2, int i3, int i4, int i5, int i6, int i7)
//   private static void drawBackground()
//   private static final void clearScreen()
//   private static int getSpriteWidth(Sprite sprite, int frame)
//   private static int getSpriteHeight(Sprite sprite, int frame)
//   public static void playSound(int sound)
//   private static void stopSoundEffect()
//   private void drawStatusIcon(boolean z1, int i1, boolean z2)
public final class GameScreen extends Canvas implements Runnable {

    public static boolean flipAnim;
    public static boolean needsRedraw;
    public static boolean running = true;
    public static int panelLeft = 11;
    public static int panelRight = 117;
    public static int panelTop = 42;
    public static int panelPadding = 12;
    public static int panelRowHeight = 13;
    private static Sprite overlayRenderer;
    public static boolean highlightActive;
    public static String[] difficultyLabels = {"", "", "", "", "", "", "", ""};
    /**
     * Shared progress state: index 1 is the current phase of whichever staged routine is running
     * and index 0 is the step within that phase; every routine resets both to 0 when it completes.
     */
    public static int[] animData = {0, 0, 0};
    public static int maxDifficulty = 1;
    public static int roundResult = 1;
    /**
     * Per-frame hold counter used alongside animData, for example to keep a banner on screen for
     * 17 calls before the next phase.
     */
    public static int genAnimData = 0;
    /**
     * Only the first six entries are read here, as the values shown in the six tally cells.
     */
    public static int[] gridState = new int[12];
    public static int targetNumber = 2;
    /**
     * Indexed with targetNumber - 2, so targetNumber must be at least 2 whenever roundResult is 5.
     */
    public static String[] numberLabels;
    /**
     * Entry 0 is compared with a column (0-3) of the top grid row and entry 1 with a full item
     * index (4-7) of the bottom row.
     */
    public static int[] disabledButtons;
    /**
     * Entries 7 and 8 decide whether the special cells named by disabledButtons[0] and [1] show
     * their icon (true) or a locked frame (false).
     */
    public static boolean[] numVisible;
    /**
     * Final tally total; the seventh tally cell counts up to it in sixths.
     */
    public static int targetValue;
    /**
     * typeInputChar reads characters 0 to 8, so it must be at least nine characters long.
     */
    public static String purseLabel;
    /**
     * Holds the most recent text layout; updateItemGrid computes it in one phase and reuses it for
     * the wrapped label in later calls.
     */
    public static char[] fontWidth;
    private static Sprite animStruct2;
    private static Sprite panelRenderer;
    private static Sprite[] sprites;
    private static Sprite inputRenderer;
    private static Sprite animStruct;
    private static Sprite barRenderer;
    private static Sprite barFont;
    private static Sprite SUTGame_font2;
    private static Sprite headerRenderer;
    private static Sprite SUTGame_font;
    private static Sprite messageFont;
    private static Sprite headerFont;
    /**
     * Maps a grid selection (0-7) to the gameMessage index of that item's label.
     */
    public static final int[] gridMapping;
    /**
     * Index of the selected grid item, 0-7, in row-major order over a 2x4 grid.
     */
    private static int menuSelection;
    public static boolean firstNameFlag;
    /**
     * Filled by copyBounds in drawSeparatorLines; entries 1 and 3 are read as the top and bottom
     * offsets of the panel frame, so it must hold at least four ints.
     */
    public static int[] cellBounds;
    public static int stepCount;
    /**
     * Target of all drawing in this part; it must be set before any routine runs.
     */
    public static Graphics g;
    /**
     * Extra pixels added between wrapped lines in drawTextPage.
     */
    public static int lineSpacing;
    public static String[] gameMessage;

    // Reveals the six tally cells one after another, then counts up the total in a seventh cell.
    // Returns true once the whole animation has finished.
    private static boolean animateScoreTally() {
        // Stays false in every phase except the last, so the caller keeps calling until phase 3
        // has waited its one extra call.
        boolean complete = false;
        switch(animData[1]) {
            case 0: {
                if (animData[0] < 6) {
                    // The first argument grows with each step: with k = animData[0], 30 * (5 - k)
                    // / 6 gives 25, 20, 15, 10, 5, 0 for k = 0 to 5, so the gradient edge moves
                    // down to height - 1 over six calls.
                    drawGradient(getSpriteHeight(inputRenderer, 0) - 1 - 30 * (5 - animData[0]) / 6, 76, 21, 2, 150, 96, 0);
                    animData[0]++;
                } else {
                    // Timer 0 is restarted here so the first cell's reveal animation begins from
                    // its start in phase 1, and genAnimData is zeroed for the hold count.
                    animData[0] = 0;
                    animData[1]++;
                    animStruct.resetTimer(0);
                    genAnimData = 0;
                }
                break;
            }
            case 1: {
                // On a full repaint, the background and every already finished cell (indices below
                // animData[0]) are redrawn, because only the active cell is drawn otherwise.
                if (needsRedraw) {
                    drawGradient(getSpriteHeight(inputRenderer, 0), 76, 21, 2, 150, 96, 0);
                    for (int k = 0; k < animData[0]; k++) {
                        // Cells are spaced by width - 1 so neighbours share a border column; with
                        // a width of 20 they start at x = 1, 20, 39 and so on.
                        animStruct.draw(g, 1, 1 + k * (getSpriteWidth(animStruct, 1) - 1), 4, 0);
                        SUTGame_font.setColor(0);
                        // Anchor 3 equals Graphics.HCENTER | Graphics.VCENTER, centring the value
                        // inside its cell.
                        SUTGame_font.drawString("" + gridState[k], 1 + k * (getSpriteWidth(animStruct, 1) - 1) + (getSpriteWidth(animStruct, 1) - 1 >> 1) + 1, 4 + (getSpriteHeight(animStruct, 1) >> 1), 3);
                    }
                }
                if (animData[0] < 6) {
                    // While timer 0 is at or below its limit the cell's reveal frames play;
                    // exactly at limit + 1 the cell's value is shown and held.
                    if (animStruct.getTimer(0) < animStruct.getLimit(0) + 1) {
                        animStruct.drawFrame(0, g, 1 + animData[0] * (getSpriteWidth(animStruct, 1) - 1), 4, false);
                    } else if (animStruct.getTimer(0) == animStruct.getLimit(0) + 1) {
                        if (needsRedraw) {
                            animStruct.draw(g, 1, 1 + animData[0] * (getSpriteWidth(animStruct, 1) - 1), 4, 0);
                        }
                        SUTGame_font.setColor(0);
                        SUTGame_font.drawString("" + gridState[animData[0]], 1 + animData[0] * (getSpriteWidth(animStruct, 1) - 1) + (getSpriteWidth(animStruct, 1) - 1 >> 1) + 1, 4 + (getSpriteHeight(animStruct, 1) >> 1), 3);
                        // genAnimData counts calls spent holding at limit + 1: values 0 to 4 give
                        // five calls, and the fifth moves to the next cell.
                        if (genAnimData > 3) {
                            animData[0]++;
                            animStruct.resetTimer(0);
                            // Set to -1 so the increment below leaves it at 0 for the next cell.
                            genAnimData = -1;
                        }
                        genAnimData++;
                    }
                } else {
                    // After the sixth cell, timer 1 is restarted for the total cell's reveal in
                    // phase 2.
                    animData[0] = 0;
                    animData[1]++;
                    animStruct.resetTimer(1);
                }
                break;
            }
            case 2: {
                if (needsRedraw) {
                    drawGradient(getSpriteHeight(inputRenderer, 0), 76, 21, 2, 150, 96, 0);
                    for (int k = 0; k < 6; k++) {
                        animStruct.draw(g, 1, 1 + k * (getSpriteWidth(animStruct, 1) - 1), 4, 0);
                        SUTGame_font.setColor(0);
                        SUTGame_font.drawString("" + gridState[k], 1 + k * (getSpriteWidth(animStruct, 1) - 1) + (getSpriteWidth(animStruct, 1) >> 1), 4 + (getSpriteHeight(animStruct, 1) >> 1), 3);
                    }
                }
                if (animStruct.getTimer(1) < animStruct.getLimit(1) + 1) {
                    // The total cell sits one cell width past the sixth, plus a 2-pixel gap.
                    animStruct.drawFrame(1, g, 1 + 6 * (getSpriteWidth(animStruct, 1) - 1 + 0) + 2, 4, false);
                } else {
                    SUTGame_font.setColor(2);
                    animStruct.draw(g, 6, 1 + 6 * (getSpriteWidth(animStruct, 1) - 1 + 0) + 2, 4, 0);
                    // Integer count-up in sixths: with targetValue 90, calls show 0, 15, 30, 45,
                    // 60, 75 and 90.
                    SUTGame_font.drawString("" + (animData[0] * targetValue / 6), 1 + 6 * (getSpriteWidth(animStruct, 1) - 1 + 0) + 2 + (getSpriteWidth(animStruct, 6) >> 1), 4 + (getSpriteHeight(animStruct, 6) >> 1), 3);
                    SUTGame_font.setColor(0);
                    animData[0]++;
                    // The phase ends on the call after the full total (animData[0] = 6) has been
                    // drawn.
                    if (animData[0] > 6) {
                        animData[0] = 0;
                        animData[1]++;
                    }
                }
                break;
            }
            case 3: {
                // Phase 3 only waits one call before resetting all counters and timer 1 and
                // reporting completion.
                if (animData[0] < 1) {
                    animData[0]++;
                } else {
                    animStruct.resetTimer(1);
                    animData[0] = 0;
                    animData[1] = 0;
                    complete = true;
                }
                break;
            }
        }
        return complete;
    }

    /**
     * Plays the round-result sequence: phase 0 clears the screen, phase 1 slides in a heading,
     * phase 2 plays a sound and flashes the result text, phase 3 ends. It returns false only on
     * the call that leaves phase 3 and true on every other call.
     */
    private boolean updateMenuScreen() {
        if(animData[1]==0) {
            // Phase 0 paints the base screen once and zeroes the counters for the heading slide.
            clearScreen();
            drawOverlay(false);
            animData[1]++;
            animData[0] = 0;
            genAnimData = 0;
        } else if(animData[1]==1) {
            // With firstNameFlag set, message 42 is shown. Otherwise roundResult 1 shows message
            // 41 plus a rising badge, and any other result only waits.
            if (firstNameFlag) {
                if (animData[0] < 7) {
                    // The clip is limited to the heading strip so that redrawing the overlay
                    // erases only the previous heading position.
                    g.setClip(0, 20 - messageFont.getHeight(), 128, messageFont.getHeight());
                    drawOverlay(false);
                    // The heading's x steps by 10 pixels, from 0 to 60, over seven calls, with the
                    // difficulty number appended.
                    headerFont.drawString(gameMessage[42].toUpperCase() + " " + maxDifficulty, animData[0] * 10, 20 - messageFont.getHeight(), 33);
                    animData[0]++;
                } else {
                    // After the slide, the banner stays for 17 more calls before phase 2.
                    genAnimData++;
                    if (genAnimData > 16) {
                        drawOverlay(false);
                        animData[1]++;
                        animData[0] = 0;
                        genAnimData = 0;
                    } else {
                        if (animData[0] > 5) {
                            animData[0]--;
                        }
                    }
                }
            } else if (roundResult == 1) {
                if (animData[0] < 7) {
                    g.setClip(0, 20 - messageFont.getHeight(), 128, messageFont.getHeight());
                    drawOverlay(false);
                    headerFont.drawString(gameMessage[41].toUpperCase() + " " + maxDifficulty, animData[0] * 10, 20 - messageFont.getHeight(), 33);
                    // The clip is set to the box of the difficulty badge frame, 4 + (maxDifficulty
                    // - 1), centred at x 64 and starting at y 120, so only the part of the frame
                    // inside that box shows.
                    g.setClip(64 - (getSpriteWidth(barFont, 4 + (maxDifficulty - 1)) >> 1), 120, getSpriteWidth(barFont, 4 + (maxDifficulty - 1)), getSpriteHeight(barFont, 4 + (maxDifficulty - 1)));
                    drawOverlay(false);
                    // The draw y steps by a sixth of the frame height: for a height of 30 it goes
                    // 90, 95, ..., 120 as animData[0] runs 0 to 6.
                    barFont.draw(g, 4 + (maxDifficulty - 1), 64, 120 - (6 - animData[0]) * (getSpriteHeight(barFont, 4 + (maxDifficulty - 1)) / 6), 0);
                    animData[0]++;
                } else {
                    genAnimData++;
                    if (genAnimData > 16) {
                        g.setClip(0, 40 - messageFont.getHeight(), 128, messageFont.getHeight());
                        drawOverlay(false);
                        animData[1]++;
                        animData[0] = 0;
                        genAnimData = 0;
                    }
                }
            } else {
                // With no heading to animate, the phase is only a 17-call pause.
                genAnimData++;
                if (genAnimData > 16) {
                    drawOverlay(false);
                    animData[1]++;
                    animData[0] = 0;
                    genAnimData = 0;
                }
            }
        } else if(animData[1]==2) {
            // genAnimData is 0 on entry to phase 2 and rises once per call, so the sound starts
            // exactly once, on the second call.
            if (genAnimData == 1) {
                switch (roundResult) {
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
            g.setClip(0, 40, 128, 80);
            drawOverlay(false);
            // The colour cycles every two calls through 2, 1, 0: genAnimData 0-1 gives 2, 2-3
            // gives 1, 4-5 gives 0, then it repeats.
            messageFont.setColor(2 - genAnimData / 2 % 3);
            switch (roundResult) {
            case 1: {
                messageFont.drawString(gameMessage[27], 64, 78 + messageFont.getHeight(), 33);
                messageFont.drawString(gameMessage[28], 64, 82 + messageFont.getHeight(), 17);
                break;
            }
            case 2: {
                messageFont.drawString(gameMessage[29], 64, 78 + messageFont.getHeight(), 33);
                messageFont.drawString(gameMessage[30], 64, 82 + messageFont.getHeight(), 17);
                break;
            }
            case 3: {
                messageFont.drawString(gameMessage[31], 64, 78 + messageFont.getHeight(), 33);
                messageFont.drawString(gameMessage[32], 64, 82 + messageFont.getHeight(), 17);
                break;
            }
            case 4: {
                messageFont.drawString(gameMessage[33], 64, 82 + messageFont.getHeight(), 17);
                break;
            }
            case 5: {
                messageFont.drawString(gameMessage[34], 64, 78 + messageFont.getHeight(), 33);
                // Result 5 also shows the number label, wrapped to the 128-pixel screen width and
                // drawn two font heights below y 82.
                fontWidth = SUTGame_font.layoutText("" + numberLabels[targetNumber - 2], 128, SUTGame_font.getLineHeight(0));
                SUTGame_font.drawWrapped(g, ("" + numberLabels[targetNumber - 2]).getBytes(), fontWidth, 64, 82 + 2 * SUTGame_font.getHeight(), 0, -1, 17);
                break;
            }
            }
            messageFont.setColor(0);
            genAnimData++;
            // Phase 2 lasts 17 calls before the end phase.
            if (genAnimData > 16) {
                animData[1]++;
                genAnimData = 0;
            }
        }else if(animData[1]==3) {
            // The phase moves to 4 and false is returned without drawing.
            animData[1]++;
            animData[0] = 0;
            return false;
        }
        // The full-screen clip is restored after any narrowed clip in the phases above.
        g.setClip(0, 0, 128, 160);
        return true;
    }

    /**
     * Draws a full help or information page: the panel layers, then fr consecutive messages from
     * gameMessage[start], each trimmed, upper-cased and wrapped to 135 pixels. A footer and the
     * soft-key labels follow.
     */
    private static void drawTextPage(int start, int fr) {
        inputRenderer.draw(g, 1, 64, 80, 0);
        inputRenderer.draw(g, 4, 64, 80, 0);
        overlayRenderer.draw(g, 6, 64, 80, 0);
        panelRenderer.draw(g, 2, 12, 20, 0);
        SUTGame_font2.setColor(0);
        // The font's spacing is set first so the wrap layout and the drawing use the same line
        // gap.
        SUTGame_font2.spacing = lineSpacing;
        int lineCount = 0;
        for (int i = 0; i < fr; i++) {
            fontWidth = SUTGame_font2.layoutText(gameMessage[start + i].trim().toUpperCase(), 135, SUTGame_font2.getLineHeight(0) + lineSpacing);
            SUTGame_font2.drawWrapped(g, gameMessage[start + i].trim().toUpperCase().getBytes(), fontWidth, 14, 42 + (lineCount * (SUTGame_font2.getLineHeight(0) + lineSpacing)), 0, -1, 20);
            // Each message moves the next one down by fontWidth[0] + 1 rows; if fontWidth[0] is 2,
            // the next starts 3 * (line height + lineSpacing) pixels lower.
            lineCount = lineCount + (fontWidth[0] + 1);
        }
        // Anchor 33 (HCENTER | BOTTOM) places the footer with its bottom at y 158.
        headerRenderer.drawString(gameMessage[84], 64, 158, 33);
        drawMessages(225, 223);
    }

    /**
     * Types the first nine characters of purseLabel, one per cell, in the row two cell heights
     * below y 98. Each cell plays animation 3 and then shows its letter. It returns true on the
     * call after the ninth letter appears, with timer 3 and animData[0] reset.
     */
    private static boolean typeInputChar() {
        if (animData[0] < 9) {
            if (animStruct.getTimer(3) < animStruct.getLimit(3) + 1) {
                // Cells are spaced by the width of frame 14 minus one, starting at x 6, so
                // neighbours share a border column.
                animStruct.drawFrame(3, g, 6 + animData[0] * (getSpriteWidth(animStruct, 14) - 1), 98 + (2 * (getSpriteHeight(animStruct, 14) + 2)), false);
            } else {
                SUTGame_font.setColor(0);
                SUTGame_font.drawString(("" + purseLabel.charAt(animData[0])).toUpperCase(), 6 + animData[0] * (getSpriteWidth(animStruct, 14) - 1) + (getSpriteWidth(animStruct, 14) >> 1), 98 + 2 * (getSpriteHeight(animStruct, 14) + 2) + (getSpriteHeight(animStruct, 14) >> 1), 3);
                animData[0]++;
                // Timer 3 restarts for every letter so each cell plays its full reveal.
                animStruct.resetTimer(3);
            }
            return false;
        }
        animStruct.resetTimer(3);
        animData[0] = 0;
        return true;
    }

    /**
     * Plays animation 4 centred at (64, 98) until its timer passes the limit, then shows the whole
     * label upper-cased. It returns true only on that call, after resetting timer 4 for the next
     * use.
     */
    private static boolean finishInputEntry() {
        if (animStruct.getTimer(4) < animStruct.getLimit(4) + 1) {
            animStruct.drawFrame(4, g, 64, 98, false);
        } else {
            SUTGame_font.setColor(0);
            SUTGame_font.drawString(("" + purseLabel).toUpperCase(), 64, 98 + (getSpriteHeight(animStruct, 18) >> 1), 3);
            animStruct.resetTimer(4);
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
            g.setColor(0);
            // Optionally blanks the whole bar area with colour 0 first so a shorter bar leaves no
            // old columns.
            g.fillRect(x, y, width, height);
        }
        for (int i = 0; i < current * width / total; i++) {
            barRenderer.draw(g, 4, x + i, y + 1, 0);
        }
    }

    /**
     * Draws frame 1 on each row from startY to startY + rows - 1, alternating x between 64 and 65
     * by row parity to give a one-pixel stagger.
     */
    private static void drawStripes(int startY, int rows) {
        for (int i = startY; i < startY + rows; i++) {
            barRenderer.draw(g, 1, 64 + (i % 2), i, 0);
        }
    }

    // Draws one of six steps of a panel wiping in or out; returns true on the last step.
    private static boolean slidePanel(int x, int y, int width, int height, int step, boolean incoming) {
        // The full clip is set first so an earlier narrowed clip cannot hide part of the wipe.
        g.setClip(0, 0, 128, 160);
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
        g.setColor(0x031C2F);
        // Even rows use the dark colour and odd rows the light one, in opposite directions. With
        // width 120 at step 2, an incoming wipe draws dark from x + 80 to the right edge and light
        // from x to x + 40.
        for (int i = y; i < y + height; i = i + 2) {
            if (incoming) {
                g.drawLine(x + width - step * width / 6, i, x + width, i);
            } else {
                g.drawLine(x, i, x + (width - step * width / 6), i);
            }
        }
        g.setColor(0x4F84BA);
        for (int i = y; i < y + height - 1; i = i + 2) {
            if (incoming) {
                g.drawLine(x, i + 1, x + step * (width) / 6, i + 1);
            } else {
                g.drawLine(x + step * (width) / 6, i + 1, x + width, i + 1);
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
        switch (animData[1]) {
        case 0: {
            animData[0] = 0;
            animStruct2.resetTimer(8);
            // Only three strips are repainted: the bottom panel area, the top icon row and the
            // bottom icon row starting at y 54.
            g.setClip(0, 147 - getSpriteHeight(overlayRenderer, 3), 128, getSpriteHeight(overlayRenderer, 3) + 2);
            drawBackground();
            g.setClip(0, 0, 128, 160);
            g.setClip(0, 48 - getSpriteHeight(panelRenderer, 5) - 6 - 0, 128, getSpriteHeight(panelRenderer, 1) + 0);
            drawBackground();
            g.setClip(0, 0, 128, 160);
            g.setClip(0, 54, 128, getSpriteHeight(panelRenderer, 1) + 0);
            drawBackground();
            g.setClip(0, 0, 128, 160);
            // Items are indexed 4 * i + j; each column is 32 pixels wide and its icon is centred
            // on x 16, 48, 80 or 112.
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 4; j++) {
                    if (4*i+j >= 2 * 4) {
                        break;
                    }
                    // The selected cell is layered as frame 15, the item icon, then frame 1 on
                    // top, and it always shows its icon.
                    if (4*i+j == menuSelection) {
                        if (i == 0) {
                            panelRenderer.draw(g, 15, 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 48 - getSpriteHeight(panelRenderer, 5) - 6 - 0, 0);
                            panelRenderer.draw(g, 5 + (4*i+j), 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 48 - getSpriteHeight(panelRenderer, 5) - 6 - 0, 0);
                            panelRenderer.draw(g, 1, 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 48 - getSpriteHeight(panelRenderer, 5) - 6 - 0, 0);
                        } else {
                            panelRenderer.draw(g, 15, 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 54, 0);
                            panelRenderer.draw(g, 5 + (4*i+j), 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 54, 0);
                            panelRenderer.draw(g, 1, 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 54, 0);
                        }
                    } else {
                        if (i == 0) {
                            // In the top row disabledButtons[0] is compared with the column j,
                            // which equals the item index because i is 0.
                            if (disabledButtons[0] == j) {
                                if (!numVisible[7]) {
                                    // A locked special cell draws frame 16 (17 in the bottom row)
                                    // plus overlay frame 0 instead of its icon.
                                    panelRenderer.draw(g, 16, 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 48 - getSpriteHeight(panelRenderer, 5) - 6, 0);
                                    overlayRenderer.draw(g, 0, 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 48 - getSpriteHeight(panelRenderer, 5) - 6, 0);
                                } else {
                                    panelRenderer.draw(g, 5 + (4*i+j), 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 48 - getSpriteHeight(panelRenderer, 5) - 6, 0);
                                }
                                // Every unselected cell gets frame 0 drawn over it.
                                panelRenderer.draw(g, 0, 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 48 - getSpriteHeight(panelRenderer, 5) - 6, 0);
                            } else {
                                panelRenderer.draw(g, 5 + (4*i+j), 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 48 - getSpriteHeight(panelRenderer, 5) - 6, 0);
                                panelRenderer.draw(g, 0, 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 48 - getSpriteHeight(panelRenderer, 5) - 6, 0);
                            }
                        } else {
                            if (disabledButtons[1] == 4*i+j) {
                                if (!numVisible[8]) {
                                    panelRenderer.draw(g, 17, 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 54, 0);
                                    overlayRenderer.draw(g, 0, 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 54, 0);
                                } else {
                                    panelRenderer.draw(g, 5 + (4*i+j), 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 54, 0);
                                }
                                panelRenderer.draw(g, 0, 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 54, 0);
                            } else {
                                panelRenderer.draw(g, 5 + (4*i+j), 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 54, 0);
                                panelRenderer.draw(g, 0, 16 - (getSpriteWidth(panelRenderer, 5) >> 1) + j * 32, 54, 0);
                            }
                        }
                    }
                }
            }
            // When the selected item is a locked special cell, the lower-left strip is cleared and
            // soft-key pair 225/221 is drawn; otherwise 226/221 is drawn. The same test repeats in
            // every phase.
            if ((!numVisible[7] && menuSelection==disabledButtons[0]) ||(!numVisible[8] && menuSelection==disabledButtons[1])) {
                g.setClip(0, 160 - headerRenderer.getHeight() - 3, 64, headerRenderer.getHeight() + 2);
                drawBackground();
                g.setClip(0, 0, 128, 160);
                drawMessages(225, 221);
            } else {
                drawMessages(226, 221);
            }
            animData[0] = 0;
            animData[1]++;
            break;
        }
        case 1: {
            if (animData[0] < 6) {
                animData[0]++;
                // The clip widens by 21 pixels per call, 21 up to 126, uncovering the bottom panel
                // from left to right over six calls.
                g.setClip(0, 0, animData[0] * 21, 160);
                drawSeparatorLines();
                g.setClip(0, 0, 128, 160);
                if ((!numVisible[7] && menuSelection==disabledButtons[0]) ||(!numVisible[8] && menuSelection==disabledButtons[1])) {
                    g.setClip(0, 160 - headerRenderer.getHeight() - 3, 64, headerRenderer.getHeight() + 2);
                    drawBackground();
                    g.setClip(0, 0, 128, 160);
                    drawMessages(225, 221);
                } else {
                    drawMessages(226, 221);
                }
            } else {
                if ((!numVisible[7] && menuSelection==disabledButtons[0]) ||(!numVisible[8] && menuSelection==disabledButtons[1])) {
                    // Label colour 2 marks a locked selection and colour 1 a normal one.
                    SUTGame_font2.setColor(2);
                } else {
                    SUTGame_font2.setColor(1);
                }
                // The wrap width is 105 - half the width of frame 3 of the item sprite + 20; for a
                // width of 30 that is 110 pixels.
                fontWidth = SUTGame_font2.layoutText(gameMessage[gridMapping[menuSelection]].toUpperCase(), 105 - (getSpriteWidth(sprites[menuSelection], 3) >> 1) - 5 + 25, getSpriteHeight(overlayRenderer, 3) - 2);
                SUTGame_font2.drawWrapped(g, gameMessage[gridMapping[menuSelection]].toUpperCase().getBytes(), fontWidth, 5, 144 - getSpriteHeight(overlayRenderer, 3) / 2 + 2, 0, -1, 6);
                animData[0] = 0;
                animData[1]++;
                // The selected item's timer restarts so phase 2 plays its animation from the
                // start.
                animStruct2.resetTimer(menuSelection);
            }
            break;
        }
        case 2: {
            // Only the right half of the bottom panel is repainted each call, where the item
            // animation sits at (105, 144).
            g.setClip(64, 147 - getSpriteHeight(overlayRenderer, 3), 64, getSpriteHeight(overlayRenderer, 3) + 2);
            drawBackground();
            drawSeparatorLines();
            if ((!numVisible[7] && menuSelection==disabledButtons[0]) ||(!numVisible[8] && menuSelection==disabledButtons[1])) {
                SUTGame_font2.setColor(2);
            } else {
                SUTGame_font2.setColor(1);
            }
            // The layout from phase 1 is reused, so fontWidth must not be overwritten between
            // phase 1 and this phase.
            SUTGame_font2.drawWrapped(g, gameMessage[gridMapping[menuSelection]].toUpperCase().getBytes(), fontWidth, 5, 144 - getSpriteHeight(overlayRenderer, 3) / 2 + 2, 0, -1, 6);
            if ((!numVisible[7] && menuSelection==disabledButtons[0]) ||(!numVisible[8] && menuSelection==disabledButtons[1])) {
                g.setClip(0, 160 - headerRenderer.getHeight() - 3, 64, headerRenderer.getHeight() + 2);
                drawBackground();
                g.setClip(0, 0, 128, 160);
                drawMessages(225, 221);
            } else {
                drawMessages(226, 221);
            }
            // The animation plays until its timer passes the limit; the phase then advances, and
            // frame 0 of the item sprite is still drawn over it on this call.
            if (animStruct2.getTimer(menuSelection) < animStruct2.getLimit(menuSelection) + 1) {
                animStruct2.drawFrame(menuSelection, g, 105, 144, false);
            } else {
                animData[0] = 0;
                animData[1]++;
            }
            sprites[menuSelection].draw(g, 0, 105, 144, 0);
            g.setClip(0, 0, 128, 160);
            break;
        }
        case 3: {
            if ((!numVisible[7] && menuSelection==disabledButtons[0]) ||(!numVisible[8] && menuSelection==disabledButtons[1])) {
                g.setClip(0, 160 - headerRenderer.getHeight() - 3, 64, headerRenderer.getHeight() + 2);
                drawBackground();
                g.setClip(0, 0, 128, 160);
                SUTGame_font2.setColor(2);
                drawMessages(225, 221);
            } else {
                drawMessages(226, 221);
                SUTGame_font2.setColor(1);
            }
            // This final layout uses the width of frame 0 of the item sprite, unlike phase 1,
            // which used frame 3.
            fontWidth = SUTGame_font2.layoutText(gameMessage[gridMapping[menuSelection]].toUpperCase(), 105 - (getSpriteWidth(sprites[menuSelection], 0) >> 1) - 5 + 25, getSpriteHeight(overlayRenderer, 3) - 2);
            SUTGame_font2.drawWrapped(g, gameMessage[gridMapping[menuSelection]].toUpperCase().getBytes(), fontWidth, 5, 144 - getSpriteHeight(overlayRenderer, 3) / 2 + 2, 0, -1, 6);
            sprites[menuSelection].draw(g, 0, 105, 144, 0);
            // The timer and both counters are reset so the next call of this routine starts again
            // at phase 0.
            animStruct2.resetTimer(menuSelection);
            animData[0] = 0;
            animData[1] = 0;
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
        overlayRenderer.draw(g, 3, 64, 147 - getSpriteHeight(overlayRenderer, 3), 0);
        overlayRenderer.copyBounds(cellBounds, 3, 0,0,0);
        g.setColor(0x651700);
        // Each edge is drawn as a two-pixel line: top offset and the row below it, bottom offset
        // and the row above it, all 128 pixels wide.
        g.drawLine(0, 147 - getSpriteHeight(overlayRenderer, 3) + cellBounds[1], 128, 147 - getSpriteHeight(overlayRenderer, 3) + cellBounds[1]);
        g.drawLine(0, 147 - getSpriteHeight(overlayRenderer, 3) + cellBounds[1] + 1, 128, 147 - getSpriteHeight(overlayRenderer, 3) + cellBounds[1] + 1);
        g.drawLine(0, 147 - getSpriteHeight(overlayRenderer, 3) + cellBounds[3], 128, 147 - getSpriteHeight(overlayRenderer, 3) + cellBounds[3]);
        g.drawLine(0, 147 - getSpriteHeight(overlayRenderer, 3) + cellBounds[3] - 1, 128, 147 - getSpriteHeight(overlayRenderer, 3) + cellBounds[3] - 1);
    }

    /**
     * Repaints the status layer behind the animated text by calling drawStatusIcon with the given
     * flag, 0 and true; the callers above clip it first so only the changed strip is redrawn.
     */
    private void drawOverlay(boolean downloadAvailable) {
        drawStatusIcon(downloadAvailable, 0, true);
    }
}
