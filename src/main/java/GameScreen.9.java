/*
 * Draws three screens of a turn-based game on a 128x160 Canvas: an eight-item selection grid, a
 * turn intro that animates two players into place over several calls, and a match screen with both
 * names, scores and a difficulty line. Each paint method is meant to be called repeatedly.
 * needsRedraw2 triggers a one-time full layout, and needsRedraw marks a repaint request that must
 * not reset progress; each method clears the flags it consumes. Multi-call animations step through
 * counters[1] as the stage and counters[0] as the frame within that stage, with gameOver keeping
 * them running. All state is static and shared through public fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method shown is static, so one set of screen state is shared by the whole game
 * rather than held per instance.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * needsRedraw and needsRedraw2 form the redraw protocol: needsRedraw2 asks for the full
     * one-time layout, and needsRedraw marks the call as a repaint of a screen already in
     * progress.
     */
    public static boolean downHeld;
    public static boolean needsRedraw;
    public static int lineSpacing = 13;

    public static boolean answer1Correct;
    public static boolean needsRedraw2;
    public static boolean paused2;
    public static boolean finished3;

    public static boolean fromSaveGame;

    private static Image backgroundImage;
    private static Sprite backgroundSprite;
    private static Sprite cursorSprite;
    private static Sprite panelSprite;
    private static Sprite cursorSprite3;
    private static Sprite cursorSprite5;
    private static Sprite smallFont;
    private static Sprite arrowSprite;
    private static Sprite iconSprite2;
    private static Sprite fontSubtitle;

    private static Sprite[] sprites;

    public static String[] messages;
    public static String[] playerNames = {"", "", "", "", "", "", "", ""};
    public static boolean hasAnswered;
    public static int phase = 0;

    public static int blockedItems[];
    public static boolean gameOver;

    public static Graphics graphics;

    /**
     * In the paint methods, counters[1] is the animation stage and counters[0] the frame within
     * it; both return to 0 when a stage or animation ends.
     */
    public static int counters[] = {0,  0,  0};

    public static int roundIndex;

    /**
     * scores[0] is drawn under playerName on the left and scores[1] under the current opponent on
     * the right.
     */
    public static int scores[] = {0,  0};

    /**
     * Indexes both playerNames and sprites, so it must stay within 0..7 and within the bounds of
     * sprites.
     */
    public static int currentPlayer = 0;

    private static boolean firstPlayerTurn;

    /**
     * Starts at -1, so callers must set a valid index before any paint method runs: sprites[-1]
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int activeSlot = -1;
    public static int animationFrame;

    public static boolean achieved[];

    public static int difficulty2 = 1;
    public static int colorIndex;
    public static int flagB;
    public static int displayMode;
    public static boolean endGame;

    public static int[] turnOrder;
    public static String playerName;

    private static int menuSelection;

    /**
     * Paints the eight-item grid when needsRedraw2 is set, then keeps calling updateItemGrid on
     * each call until it returns true.
     */
    private static void paintSelection() {
        if(needsRedraw2) {
            clearScreen();
            drawBackground();
            cursorSprite5.setFrame(0);
            cursorSprite5.drawString(messages[44], 64, 8, 3);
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
                    if(j + 4 * i >= 8) {
                        break;
                    }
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
                                    iconSprite2.drawFrame(graphics, 16, (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (48 - getSpriteHeight(iconSprite2, 5) - 6), 0);
                                    cursorSprite.drawFrame(graphics, 0, (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (48 - getSpriteHeight(iconSprite2, 5) - 6), 0);
                                } else {
                                    iconSprite2.drawFrame(graphics, j + ((4 * i) + 5), (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (48 - getSpriteHeight(iconSprite2, 5) - 6), 0);
                                }
                                iconSprite2.drawFrame(graphics, 0, (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (48 - getSpriteHeight(iconSprite2, 5) - 6), 0);
                            } else {
                                iconSprite2.drawFrame(graphics, j + ((4 * i) + 5), (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (48 - getSpriteHeight(iconSprite2, 5) - 6), 0);
                                iconSprite2.drawFrame(graphics, 0, (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (48 - getSpriteHeight(iconSprite2, 5) - 6), 0);
                            }
                        } else {
                            if(blockedItems[1] == j + (4 * i)) {
                                if(!achieved[8]) {
                                    iconSprite2.drawFrame(graphics, 17, (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (54), 0);
                                    cursorSprite.drawFrame(graphics, 0, (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (54), 0);
                                } else {
                                    iconSprite2.drawFrame(graphics, j + ((4 * i) + 5), (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (54), 0);
                                }
                                iconSprite2.drawFrame(graphics, 0, (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (54), 0);
                            } else {
                                iconSprite2.drawFrame(graphics, j + ((4 * i) + 5), (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (54), 0);
                                iconSprite2.drawFrame(graphics, 0, (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (54), 0);
                            }
                        }
                    } else {
                        // The selected slot always shows its normal item icon, even when it is a
                        // blocked one still not unlocked.
                        if(i == 0) {
                            iconSprite2.drawFrame(graphics, 15, (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (48 - getSpriteHeight(iconSprite2, 5) - 6 - 0), 0);
                            iconSprite2.drawFrame(graphics, j + ((4 * i) + 5), (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (48 - getSpriteHeight(iconSprite2, 5) - 6 - 0), 0);
                        } else {
                            iconSprite2.drawFrame(graphics, 15, (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (54), 0);
                            iconSprite2.drawFrame(graphics, j + ((4 * i) + 5), (16 - (getSpriteWidth(iconSprite2, 5) >> 1)) + j * 32, (54), 0);
                        }
                    }
                }
            }
            // Picking a still-locked item clears a strip one font line high along the bottom-left
            // 64 pixels, then draws with 225 instead of 226. The screen-wide clip is restored
            // before drawing, because drawBackground runs under the narrowed clip.
            if((!achieved[7] && menuSelection == blockedItems[0]) || (!achieved[8] && menuSelection == blockedItems[1])) {
                graphics.setClip(0, 160 - cursorSprite5.getFontHeight() - 3, 64, cursorSprite5.getFontHeight() + 2);
                drawBackground();
                graphics.setClip(0, 0, 128, 160);
                drawMessages(225, 221);
            } else
                drawMessages(226, 221);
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
     * arrowSprite.getPartX/getPartY added to the screen centre (64, 80).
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
            // Once endGame is set, the opponent is no longer taken from turnOrder and keeps its
            // last value.
            if(!endGame)
                currentPlayer = turnOrder[roundIndex];
            // Runs after currentPlayer is read from turnOrder, and only on a fresh entry from a
            // saved game.
            if(fromSaveGame && !needsRedraw) {
                pickNewOpponent();
            }
            cursorSprite5.setFrame(0);
            cursorSprite5.drawString(messages[47], 64, 8, 3);
            drawMessages(222, 221);
            smallFont.setFrame(0);
            needsRedraw2 = false;
        }
        // Draws the final still layout in one go when a repaint arrives with no animation running.
        // It also ends any pending first-turn state, so the stage switch below is skipped until
        // gameOver is set again.
        if((needsRedraw && !gameOver) || firstPlayerTurn) {
            clearScreen();
            drawBackground();
            cursorSprite5.drawString(messages[47], 64, 8, 3);
            sprites[activeSlot].drawFrame(graphics,
                    0,
                    64 + arrowSprite.getPartX(0, 2) + (getSpriteWidth(backgroundSprite, 4) >> 1),
                    80 + arrowSprite.getPartY(0, 2) + getSpriteHeight(backgroundSprite, 4),
                    0);
            backgroundSprite.drawFrame(graphics,
                    4,
                    (64 + arrowSprite.getPartX(0, 2) + (getSpriteWidth(backgroundSprite, 4) >> 1)),
                    (80 + arrowSprite.getPartY(0, 2) + getSpriteHeight(backgroundSprite, 4)),
                    0);
            sprites[currentPlayer].drawFrame(graphics,
                    0,
                    (64 + arrowSprite.getPartX(0, 4) + (getSpriteWidth(backgroundSprite, 4) >> 1)),
                    (80 + arrowSprite.getPartY(0, 4) + getSpriteHeight(sprites[currentPlayer], 0)),
                    0);
            backgroundSprite.drawFrame(graphics,
                    4,
                    (64 + arrowSprite.getPartX(0, 4) + (getSpriteWidth(backgroundSprite, 4) >> 1)),
                    (80 + arrowSprite.getPartY(0, 4) + getSpriteHeight(sprites[currentPlayer], 0)),
                    0);
            smallFont.drawString(playerName.toUpperCase(),
                    64 + arrowSprite.getPartX(0, 3),
                    80 + arrowSprite.getPartY(0, 3),
                    20);
            smallFont.drawString(playerNames[currentPlayer].toUpperCase(),
                    64 + arrowSprite.getPartX(0, 5),
                    80 + arrowSprite.getPartY(0, 5),
                    20);
            backgroundSprite.drawFrame(graphics,
                    3,
                    64 + arrowSprite.getPartX(0, 6),
                    (80 + arrowSprite.getPartY(0, 6)),
                    0);
            drawMessages(222, 221);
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
                        graphics.setClip(0, 80 + arrowSprite.getPartY(0, 5), 128, arrowSprite.getPartY(0, 3) - arrowSprite.getPartY(0, 5) + arrowSprite.getPartHeight(0, 5) + 3);
                        drawBackground();
                        graphics.setClip(0, 0, 128, 160);
                        sprites[activeSlot].drawFrame(graphics,
                                0,
                                (64 + arrowSprite.getPartX(0, 2) + (getSpriteWidth(backgroundSprite, 4) >> 1) - (2 - counters[0]) * 21),
                                (80 + arrowSprite.getPartY(0, 2) + getSpriteHeight(backgroundSprite, 4)),
                                0);
                        backgroundSprite.drawFrame(graphics,
                                4,
                                (64 + arrowSprite.getPartX(0, 2) + (getSpriteWidth(backgroundSprite, 4) >> 1) - (2 - counters[0]) * 21),
                                (80 + arrowSprite.getPartY(0, 2) + getSpriteHeight(backgroundSprite, 4)),
                                0);
                        sprites[currentPlayer].drawFrame(graphics,
                                0,
                                (64 + arrowSprite.getPartX(0, 4) + (getSpriteWidth(backgroundSprite, 4) >> 1) + (2 - counters[0]) * 21),
                                (80 + arrowSprite.getPartY(0, 4) + getSpriteHeight(sprites[currentPlayer], 0)),
                                0);
                        backgroundSprite.drawFrame(graphics,
                                4,
                                (64 + arrowSprite.getPartX(0, 4) + (getSpriteWidth(backgroundSprite, 4) >> 1) + (2 - counters[0]) * 21),
                                (80 + arrowSprite.getPartY(0, 4) + getSpriteHeight(sprites[currentPlayer], 0)),
                                0);
                        smallFont.drawString(playerName.toUpperCase(),
                                (64 + arrowSprite.getPartX(0, 3) - (2 - counters[0]) * 21),
                                80 + arrowSprite.getPartY(0, 3),
                                20);
                        smallFont.drawString(playerNames[currentPlayer].toUpperCase(),
                                64 + arrowSprite.getPartX(0, 5) + (2 - counters[0]) * 21,
                                80 + arrowSprite.getPartY(0, 5),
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
                        sprites[activeSlot].drawFrame(graphics,
                                0,
                                64 + arrowSprite.getPartX(0, 2) + (getSpriteWidth(backgroundSprite, 4) >> 1),
                                80 + arrowSprite.getPartY(0, 2) + getSpriteHeight(backgroundSprite, 4),
                                0);
                        backgroundSprite.drawFrame(graphics,
                                4,
                                64 + arrowSprite.getPartX(0, 2) + (getSpriteWidth(backgroundSprite, 4) >> 1),
                                80 + arrowSprite.getPartY(0, 2) + getSpriteHeight(backgroundSprite, 4),
                                0);
                        sprites[currentPlayer].drawFrame(graphics,
                                0,
                                64 + arrowSprite.getPartX(0, 4) + (getSpriteWidth(backgroundSprite, 4) >> 1),
                                80 + arrowSprite.getPartY(0, 4) + getSpriteHeight(sprites[currentPlayer], 0),
                                0);
                        backgroundSprite.drawFrame(graphics,
                                4,
                                64 + arrowSprite.getPartX(0, 4) + (getSpriteWidth(backgroundSprite, 4) >> 1),
                                80 + arrowSprite.getPartY(0, 4) + getSpriteHeight(sprites[currentPlayer], 0),
                                0);
                        smallFont.drawString(playerName.toUpperCase(),
                                64 + arrowSprite.getPartX(0, 3),
                                80 + arrowSprite.getPartY(0, 3),
                                20);
                        smallFont.drawString(playerNames[currentPlayer].toUpperCase(),
                                64 + arrowSprite.getPartX(0, 5),
                                80 + arrowSprite.getPartY(0, 5),
                                20);
                    }
                    // drop in the frame 3 overlay from below
                    if(counters[0] < 2) {
                        graphics.setClip(64 + arrowSprite.getPartX(0, 6), 80 + arrowSprite.getPartY(0, 6) + 40, getSpriteWidth(backgroundSprite, 3), getSpriteHeight(backgroundSprite, 3));
                        drawBackground();
                        graphics.setClip(0, 0, 128, 160);
                        // The names are drawn again after drawBackground, because the cleared
                        // rectangle may overlap them.
                        smallFont.drawString(playerName.toUpperCase(),
                                64 + arrowSprite.getPartX(0, 3),
                                80 + arrowSprite.getPartY(0, 3),
                                20);
                        smallFont.drawString(playerNames[currentPlayer].toUpperCase(),
                                64 + arrowSprite.getPartX(0, 5),
                                80 + arrowSprite.getPartY(0, 5),
                                20);
                        backgroundSprite.drawFrame(graphics,
                                3,
                                (64 + arrowSprite.getPartX(0, 6)),
                                (80 + arrowSprite.getPartY(0, 6) + (1 - counters[0]) * 40),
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
                        sprites[activeSlot].drawFrame(graphics,
                                0,
                                (64 + arrowSprite.getPartX(0, 2) + (getSpriteWidth(backgroundSprite, 4) >> 1)),
                                (80 + arrowSprite.getPartY(0, 2) + getSpriteHeight(backgroundSprite, 4)),
                                0);
                        backgroundSprite.drawFrame(graphics,
                                4,
                                (64 + arrowSprite.getPartX(0, 2) + (getSpriteWidth(backgroundSprite, 4) >> 1)),
                                (80 + arrowSprite.getPartY(0, 2) + getSpriteHeight(backgroundSprite, 4)),
                                0);
                        sprites[currentPlayer].drawFrame(graphics,
                                0,
                                (64 + arrowSprite.getPartX(0, 4) + (getSpriteWidth(backgroundSprite, 4) >> 1)),
                                (80 + arrowSprite.getPartY(0, 4) + getSpriteHeight(sprites[currentPlayer], 0)),
                                0);
                        backgroundSprite.drawFrame(graphics,
                                4,
                                (64 + arrowSprite.getPartX(0, 4) + (getSpriteWidth(backgroundSprite, 4) >> 1)),
                                (80 + arrowSprite.getPartY(0, 4) + getSpriteHeight(sprites[currentPlayer], 0)),
                                0);
                        smallFont.drawString(playerName.toUpperCase(),
                                64 + arrowSprite.getPartX(0, 3),
                                80 + arrowSprite.getPartY(0, 3),
                                20);
                        smallFont.drawString(playerNames[currentPlayer].toUpperCase(),
                                64 + arrowSprite.getPartX(0, 5),
                                80 + arrowSprite.getPartY(0, 5),
                                20);
                        backgroundSprite.drawFrame(graphics,
                                3,
                                (64 + arrowSprite.getPartX(0, 6)),
                                (80 + arrowSprite.getPartY(0, 6)),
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
                                graphics.setClip(0, 80 + arrowSprite.getPartY(0, 4) - 2, 128, arrowSprite.getPartY(0, 2) - arrowSprite.getPartY(0, 4) + arrowSprite.getPartHeight(0, 4) + 4);
                                drawBackground();
                                graphics.setClip(0, 0, 128, 160);
                                sprites[activeSlot].drawFrame(graphics,
                                        0,
                                        (64 + arrowSprite.getPartX(0, 2) + (getSpriteWidth(backgroundSprite, 4) >> 1)),
                                        (80 + arrowSprite.getPartY(0, 2) + getSpriteHeight(backgroundSprite, 4)),
                                        0);
                                backgroundSprite.drawFrame(graphics,
                                        4,
                                        (64 + arrowSprite.getPartX(0, 2) + (getSpriteWidth(backgroundSprite, 4) >> 1)),
                                        (80 + arrowSprite.getPartY(0, 2) + getSpriteHeight(backgroundSprite, 4)),
                                        0);
                                sprites[currentPlayer].drawFrame(graphics,
                                        0,
                                        (64 + arrowSprite.getPartX(0, 4) + (getSpriteWidth(backgroundSprite, 4) >> 1)),
                                        (80 + arrowSprite.getPartY(0, 4) + getSpriteHeight(sprites[currentPlayer], 0)),
                                        0);
                                backgroundSprite.drawFrame(graphics,
                                        4,
                                        (64 + arrowSprite.getPartX(0, 4) + (getSpriteWidth(backgroundSprite, 4) >> 1)),
                                        (80 + arrowSprite.getPartY(0, 4) + getSpriteHeight(sprites[currentPlayer], 0)),
                                        0);
                                backgroundSprite.drawFrame(graphics,
                                        3,
                                        (64 + arrowSprite.getPartX(0, 6)),
                                        (80 + arrowSprite.getPartY(0, 6)),
                                        0);
                            } else {
                                // On the alternate state, backgroundSprite frame 5 is drawn at
                                // both player positions instead of the players.
                                backgroundSprite.drawFrame(graphics,
                                        5,
                                        (64 + arrowSprite.getPartX(0, 2) + (getSpriteWidth(backgroundSprite, 4) >> 1)),
                                        (80 + arrowSprite.getPartY(0, 2) + getSpriteHeight(backgroundSprite, 4)),
                                        0);
                                backgroundSprite.drawFrame(graphics,
                                        5,
                                        (64 + arrowSprite.getPartX(0, 4) + (getSpriteWidth(backgroundSprite, 4) >> 1)),
                                        (80 + arrowSprite.getPartY(0, 4) + getSpriteHeight(sprites[currentPlayer], 0)),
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
    private static void paintMainMenu() {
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
                    cursorSprite5.setFrame(1);
                    panelSprite.drawFrame(graphics, 4, 64, 80, 0);
                    cursorSprite.drawFrame(graphics, 6, 64, 80, 0);
                    // Puts cursorSprite3 frame 6 above the left player. Its bottom lies 2 pixels
                    // above the point two thirds of the sprite height above y = 80.
                    cursorSprite3.drawFrame(graphics, 6, 32, (80 - (getSpriteHeight(sprites[activeSlot], 0) * 2) / 3) - getSpriteHeight(cursorSprite3, 6) - 2, 0);
                    sprites[activeSlot].drawFrame(graphics, 0, 32, 80 + getSpriteHeight(sprites[activeSlot], 0) / 3, 0);
                    sprites[currentPlayer].drawFrame(graphics, 0, 96, 80 + getSpriteHeight(sprites[activeSlot], 0) / 3, 0);
                    if(fromSaveGame)
                        cursorSprite5.drawString(messages[42].toUpperCase() + " " + difficulty2, 64, 24, 3);
                    else
                        cursorSprite5.drawString(messages[41].toUpperCase() + " " + difficulty2, 64, 24, 3);
                    cursorSprite5.drawString(playerName.toUpperCase(), 32, 80 + getSpriteHeight(sprites[activeSlot], 0) / 3 + 2, 17);
                    cursorSprite5.drawString(playerNames[currentPlayer].toUpperCase(), 96, 80 + getSpriteHeight(sprites[activeSlot], 0) / 3 + 2, 17);
                    fontSubtitle.drawString("" + scores[0], 32, 80 + getSpriteHeight(sprites[activeSlot], 0) / 3 + ((3 * cursorSprite5.getLineHeight(2))), 33);
                    fontSubtitle.drawString("" + scores[1], 96, 80 + getSpriteHeight(sprites[activeSlot], 0) / 3 + ((3 * cursorSprite5.getLineHeight(2))), 33);
                    if(!fromSaveGame) {
                        // Shows 4 - difficulty2 with messages[267] while that count is above 1.
                        // Otherwise it shows the fixed text "1 " with messages[266], so
                        // difficulty2 = 1 gives "3 " and difficulty2 = 3 or 4 gives "1 ".
                        cursorSprite5.drawString((4 - difficulty2) > 1 ? (4 - difficulty2) + " " + messages[267] : "1 " + messages[266], 64, 136, 3);
                    }
                    // The text drawn after setFrame(1) earlier used frame 1 of cursorSprite5;
                    // frame 0 is restored before later drawing.
                    cursorSprite5.setFrame(0);
                    if(!fromSaveGame) {
                        // hasAnswered is cleared before persistRecordStore(true) runs, so that
                        // call sees it false. A saved-game entry skips both steps.
                        hasAnswered = false;
                        persistRecordStore(true);
                    }
                    drawMessages(222, 225);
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
            cursorSprite5.setFrame(0);
            // After phase 0, this toggle turns needsRedraw2 off, so the screen stays put until
            // something sets the flag again.
            needsRedraw2 = !needsRedraw2;
        }
        if(needsRedraw)
            needsRedraw = false;
    }

}
