/*
 * A per-frame game canvas for a letters-and-numbers round game, built as small state machines.
 * Each handler reads a shared `phase` counter and the flags `needsRedraw` and `needsRedraw2`, does
 * one step, then usually increments `phase`. `startTime` plus `phaseDuration` acts as a timer:
 * once it runs out, `needsRedraw2` is set again and the next pass moves on. `drawWordScreen` and
 * `handleKey3` share the tile-selection fields to build nine letter tiles. `generateNumbers`
 * chains random operations over six numbers until it reaches a target, and `chooseClosest` finds
 * the stored value nearest that target.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also implements Runnable; its frame handlers draw through the static `graphics`
 * field rather than a paint argument, so that field must be set before any handler runs.
 */
public final class GameScreen extends Canvas implements Runnable {
    public static boolean paused = false;
    /**
     * Requests a full repaint of the current screen; every handler clears it at the end of its
     * frame after using it.
     */
    public static boolean needsRedraw = false;
    public static int cursorOffset = 11;
    public static int difficulty = 42;
    public static int emptyTileIndex = 12;
    public static int lineSpacing = 13;
    public static int frameCounter = 0;
    /**
     * Phase-advance trigger: the timer checks set it when the current phase's time is up, and the
     * handlers step `phase` and then clear or toggle it.
     */
    public static boolean needsRedraw2 = false;
    public static boolean gameOver = false;
    public static boolean answer1Correct = false;
    public static boolean hasSeven = false;
    private static boolean firstPlayerTurn = false;
    private static boolean backPressed = false;
    public static String[] playerNames = {"", "", "", "", "", "", "", ""};
    /**
     * `counters[0]` counts the letter tiles already revealed; `counters[2]` is a per-pass counter
     * shared by the phase machines (20-pass waits in updateState, panel slide steps in drawState)
     * and is reset to 0 when they finish.
     */
    public static int[] counters = {0, 0, 0};
    /**
     * Points for the current round, index 0 for the player and 1 for the opponent; they are added
     * into `scores` in updateState's final phase and zeroed by drawWordScreen.
     */
    public static int[] roundPoints = {0, 0};
    /**
     * Match totals: index 0 is the player and index 1 is `playerNames[currentPlayer]`; drawState
     * compares them to pick the win or loss result.
     */
    public static int[] scores = {0, 0};
    public static long startTime = 0;
    public static long elapsedTime = 0;
    public static String answer1 = "";
    public static String answer2 = "";
    public static String firstLine = "";
    public static String player2Answer = "";
    public static boolean flagQ = false;
    public static String[] equationLog;
    public static int currentPlayer = 0;
    public static int difficulty2 = 1;
    public static int gameMode = 1;
    public static String inputText = "";
    /**
     * Step within the current screen's state machine; a handler holds a step for another pass by
     * decrementing before the shared increment.
     */
    public static int phase = 0;
    /**
     * Milliseconds the current phase lasts, measured from `startTime`.
     */
    public static long phaseDuration = 0;
    public static int animFrame2 = 0;
    /**
     * `chosenValue[0]` holds the slot value nearest `targetValue` as found by chooseClosest, and
     * updateState compares it with the target.
     */
    public static int chosenValue[] = {0, 0};
    /**
     * Indices 0 to 5 receive the generated numbers and index 11 is zeroed at generation;
     * chooseClosest scans indices 0 to 10, skipping non-positive entries.
     */
    public static int slotValues[] = new int[12];
    public static int roundIndex;
    public static int computerScore;
    public static int roundCounter;
    public static boolean leftEnabled;
    public static boolean musicDone;
    public static int displayMode;
    public boolean finished = false;
    public static boolean dirtyFlag;
    public static boolean endGame;
    /**
     * Type of each letter slot: 0 or 1 as picked in handleKey3; the value 2 makes drawWordScreen
     * skip that slot's reveal branch.
     */
    public int[] answerTypes;
    /**
     * Number of letter slots filled so far; reaching 9 ends the selection and generates the
     * letters.
     */
    public int digitCount = 0;
    /**
     * Which button (0 or 1) was pressed last; it chooses press animation 8 or 9 and is passed to
     * balancedBit.
     */
    public int instanceL = 0;
    /**
     * `digitCount` at the last accepted press; handleKey3 accepts the next press only two slots
     * later.
     */
    public int instanceM = 0;
    /**
     * `drawX` and `drawY` count type-0 and type-1 presses; handleKey3 keeps their sum at or below
     * `digitCount + 1`.
     */
    public int drawX = 0;
    public int drawY = 0;
    /**
     * Set by an accepted press and cleared when drawWordScreen assigns the next slot's type.
     */
    public boolean awaitingOperand = false;
    /**
     * Cleared while a tile reveal animation plays, which blocks key input in handleKey3.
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
    public static int operandCount;
    /**
     * Goal of the number round; generateNumbers only accepts values from 101 to 999.
     */
    public static int targetValue;
    public static int resultValue;
    public String[] operators2 = {"+", "*", "-", "/"};
    public static int cycle;
    public static int bestDistance;
    public static String alphabet;
    /**
     * Accepted as an exact answer alongside `targetValue` in updateState's mode 4 verdict.
     */
    public int altNumber = 0;
    public static int defaultState;

    private static Image backgroundImage;
    private static Sprite iconSprite2;
    private static Sprite[] sprites;
    private static Sprite titleSprite;
    private static Sprite panelSprite;
    private static Sprite buttonSprite;
    private static Sprite cursorSprite4;
    private static Sprite smallFont;
    private static Sprite cursorSprite5;
    private static Sprite textFont;
    private static Sprite buttonSprite2;
    private static int difficultyLevel;
    public static boolean fromSaveGame;
    public static boolean hasRoundEnded;
    public static String playerName;
    public static int[] turnOrder;
    public static Graphics graphics;
    public static String[] messages;
    public static boolean answersDone;

    /**
     * Runs one frame of a round's phase sequence for modes 3, 4 and 5. The sequence is: announce
     * whose turn it is, show the choices menu, animate the answer, wait 20 passes, give the
     * verdict, then add up the round. The `announce` label lets phases 0 and 1 fall through into
     * the announcement, while every other phase skips it and goes straight to the shared
     * `phase++`.
     */
    private void updateState() {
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
                        if (!animateRound(alphabet, firstLine, player2Answer, finished)) {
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
                            setMessage(messages[122] + playerNames[currentPlayer].toUpperCase() + messages[39], 24);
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
                                setMessage(playerNames[currentPlayer].toUpperCase() + messages[105] + "[" + targetValue + "]" + messages[39], 24);
                            } else {
                                setMessage(playerNames[currentPlayer].toUpperCase() + messages[105] + "[" + (targetValue + 10) + "]" + messages[39], 24);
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
            if ((phase == 2 || phase == 5) && needsRedraw2 == false) {
                drawChoices(true, 1, 9, true, false);
            }
        } else if ((phase == 2 || phase == 5) && needsRedraw2 == false) {
            drawChoices(true, 3, 7, false, true);
        }
        // Messages are not updated during the animation phases 3 and 6.
        if (phase != 3 && phase != 6) {
            updateMessage();
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
        drawMessages(225, 223);
        finished = false;
    }

    /**
     * Runs one frame of the end-of-match screen. Phase 0 slides a panel in one step per frame,
     * phase 1 shows both scores for 4000 ms, and later phases play a win or loss animation and
     * then record the result. The `roundEnd` block is left early by its inner breaks, so one
     * animation frame is drawn per pass.
     */
    private void drawState() {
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
                    dirtyFlag = true;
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
                    setMessage(messages[91] + playerName.toUpperCase() + messages[89] + scores[0] + messages[90] + playerNames[currentPlayer].toUpperCase() + messages[89] + scores[1] + messages[86], 6);
                    startTime = System.currentTimeMillis();
                    phaseDuration = 4000;
                    break;
                default:
                    setMessage("", 24);
                    // `dirtyFlag` is set in phase 0, so the win or loss sound plays only once per
                    // result screen: sound 4 when the player is behind, otherwise sound 3.
                    if (dirtyFlag) {
                        if (scores[0] < scores[1]) {
                            stopSoundEffect();
                            playSound(4);
                        } else {
                            stopSoundEffect();
                            playSound(3);
                        }
                        dirtyFlag = false;
                    }
                    // an unlabelled break below ends the frame while the result animation still runs
                    roundEnd:
                    {
                        if (scores[0] < scores[1]) {
                            endGame = true;
                            // Flashing text for frames 1 to 20. The palette is `2 - (animFrame2/2)
                            // % 3`, so frames 1, 2, 4 and 6 give palettes 2, 1, 0 and 2, a
                            // six-frame cycle.
                            if (++animFrame2 < 21) {
                                buttonSprite2.setPalette(2 - (animFrame2 / 2) % 3);
                                drawOverlay(false);
                                buttonSprite2.drawString(messages[277], 64, 82, 17);
                                buttonSprite2.setPalette(0);
                                break;
                            }
                        } else {
                            endGame = false;
                            // On the final level, outside a saved game, the win goes to state 33
                            // and skips the bookkeeping below.
                            if (isFinalLevel() && !fromSaveGame) {
                                setState(33);
                                animFrame2 = 0;
                                break roundEnd;
                            }
                            if (++animFrame2 < 21) {
                                buttonSprite2.setPalette(2 - (animFrame2 / 2) % 3);
                                drawOverlay(false);
                                if (cursorSprite4 != null) {
                                    cursorSprite4.drawAnimation(1, graphics, 48, 80, true);
                                }
                                buttonSprite2.drawString(messages[276], 64, 82, 17);
                                buttonSprite2.setPalette(0);
                                break;
                            }
                            if (++animFrame2 < 40) {
                                // After the flash, and only in a normal game with `roundIndex`
                                // below 6, frame 18 and then frame `turnOrder[roundIndex + 1] + 5`
                                // are drawn at the same spot, centred near x 110, y 120.
                                if (!fromSaveGame && roundIndex < 6) {
                                    graphics.setClip(0, 0, 128, 160);
                                    cursorSprite5.setPalette(1);
                                    cursorSprite5.drawString(messages[289], 52, 120, 33);
                                    iconSprite2.drawFrame(graphics, 18, 96 - (getSpriteWidth(iconSprite2, 5) >> 1) + 14, 120 - (getSpriteHeight(iconSprite2, 5) >> 1), 0);
                                    iconSprite2.drawFrame(graphics, turnOrder[roundIndex + 1] + 5, 96 - (getSpriteWidth(iconSprite2, 5) >> 1) + 14, 120 - (getSpriteHeight(iconSprite2, 5) >> 1), 0);
                                }
                                break;
                            }
                            if (++animFrame2 < 55) {
                                break;
                            }
                        }
                        // Bookkeeping once the animation is over. In a normal game it scores,
                        // submits the total (0 on a loss), advances `roundIndex` only on a win,
                        // persists the record store and goes to state 77. In a saved game it goes
                        // to state 8. Both paths zero the scores.
                        if (!isFinalLevel()) {
                            roundCounter = 0;
                            difficulty2 = 1;
                            if (!fromSaveGame) {
                                scorePoints(false);
                                if (!endGame) {
                                    roundIndex++;
                                    submitScore(playerName, scores[0], computerScore);
                                } else {
                                    submitScore(playerName, 0, computerScore);
                                }
                                persistRecordStore(true);
                                hasRoundEnded = true;
                                setState(77);
                                cursorSprite4 = null;
                                startTime = System.currentTimeMillis();
                            } else {
                                setState(8);
                                cursorSprite4 = null;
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
        } else if (inputText.trim().length() > 0) {
            graphics.setClip(64 - getSpriteWidth(titleSprite, 0) / 2, 90 + titleSprite.getFrameY(0, 0) - 5, getSpriteWidth(titleSprite, 0), 160 - (90 + titleSprite.getFrameY(0, 0) - 5));
            drawStatusIcon(true, 2, false);
            panelSprite.drawFrame(graphics, 21, 64, 30, 0);
            graphics.setClip(0, 0, 128, 160);
        } else if (phase > 0) {
            graphics.setClip(64 - getSpriteWidth(titleSprite, 0) / 2, 90 + titleSprite.getFrameY(0, 0) - 5, getSpriteWidth(titleSprite, 0), 160 - (90 + titleSprite.getFrameY(0, 0) - 5));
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
     * Runs one frame of the letter-choice screen. Presses from handleKey3 set the next slot's
     * type, the matching tile reveal (animation 2 or 10) starts 500 ms after the last one, and a
     * sound plays once it finishes. After nine tiles, the letters are generated and revealed
     * together, then state 63 follows.
     */
    private void drawWordScreen() {
        if (needsRedraw2) {
            drawAvatar(0);
            startTime = 0;
            drawPanel(false, 0, 64, 91, 0, 0, 0);
            roundPoints[0] = 0;
            roundPoints[1] = 0;
            cursorSprite5.setPalette(0);
            needsRedraw2 = false;
        }
        // The clip covers the two buttons, which play press animation 8 or 9 depending on
        // `instanceL`, under the vowel and consonant labels.
        graphics.setClip(10, 107 - (getSpriteHeight(buttonSprite, 36) >> 1) - 2, 118, getSpriteHeight(buttonSprite, 36) + 12);
        drawPanel(false, 0, 64, 91, 0, 0, 0);
        buttonSprite.drawAnimation(7, graphics, 27, 107 - (getSpriteHeight(buttonSprite, 36) >> 1), true);
        if (instanceL == 0 && buttonSprite.getAnimFrame(8) < buttonSprite.getAnimLength(8) + 1) {
            drawPanel(false, 0, 64, 91, 0, 0, 0);
            buttonSprite.drawAnimation(8, graphics, 27, 107 - (getSpriteHeight(buttonSprite, 36) >> 1), false);
        }
        if (instanceL == 1 && buttonSprite.getAnimFrame(9) < buttonSprite.getAnimLength(9) + 1) {
            drawPanel(false, 0, 64, 91, 0, 0, 0);
            buttonSprite.drawAnimation(9, graphics, 27, 107 - (getSpriteHeight(buttonSprite, 36) >> 1), false);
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
                    buttonSprite.drawFrame(graphics, 49, 5 + i * (getSpriteWidth(buttonSprite, 10) - 1), 128, 0);
                } else {
                    buttonSprite.drawFrame(graphics, 10, 5 + i * (getSpriteWidth(buttonSprite, 10) - 1), 128, 0);
                }
            }
        }
        // All nine filled: each tile but the last steps animation 2 back one frame, so the whole
        // row is drawn from one shared frame. When the animation has ended, each tile shows its
        // letter from `alphabet`, centred, and the last tile moves to state 63.
        if (digitCount == 9) {
            for (int i = 0; i < digitCount; i++) {
                if (buttonSprite.getAnimFrame(2) < buttonSprite.getAnimLength(2) + 1) {
                    buttonSprite.drawAnimation(2, graphics, 5 + i * (getSpriteWidth(buttonSprite, 10) - 1), 128, false);
                    if (i < digitCount - 1) {
                        buttonSprite.setAnimFrame(2, buttonSprite.getAnimFrame(2) - 1);
                    }
                } else {
                    textFont.setPalette(0);
                    textFont.drawString(("" + alphabet.charAt(i)).toUpperCase(), 5 + i * (getSpriteWidth(buttonSprite, 10) - 1) + (getSpriteWidth(buttonSprite, 10) >> 1), 128 + (getSpriteHeight(buttonSprite, 10) >> 1), 3);
                    if (i >= digitCount - 1) {
                        setState(63);
                        needsRedraw2 = true;
                    }
                }
            }
        } else if (answerTypes[digitCount] == 2) { //do nothing
        } else if (answerTypes[digitCount] == 1 && buttonSprite.getAnimFrame(2) < buttonSprite.getAnimLength(2) + 1) {
            if (System.currentTimeMillis() - startTime > 500) {
                buttonSprite.drawAnimation(2, graphics, 5 + counters[0] * (getSpriteWidth(buttonSprite, 10) - 1), 128, false);
            }
            canAcceptInput = false;
        } else if (answerTypes[digitCount] == 0 && buttonSprite.getAnimFrame(10) < buttonSprite.getAnimLength(10) + 1) {
            if (System.currentTimeMillis() - startTime > 500) {
                buttonSprite.drawAnimation(10, graphics, 5 + counters[0] * (getSpriteWidth(buttonSprite, 10) - 1), 128, false);
            }
            canAcceptInput = false;
        } else {
            // Runs when the reveal has finished. It picks sound 33 or 34 for type 0 and 31 or 32
            // for type 1: `musicDone` decides when no press is pending, otherwise `leftEnabled`
            // decides.
            if (answerTypes[digitCount] == 0) {
                if (!awaitingOperand) {
                    if (musicDone) {
                        playSound(34);
                    } else {
                        playSound(33);
                    }
                } else if (leftEnabled) {
                    playSound(34);
                } else {
                    playSound(33);
                }
            } else if (!awaitingOperand) {
                if (musicDone) {
                    playSound(32);
                } else {
                    playSound(31);
                }
            } else if (leftEnabled) {
                playSound(32);
            } else {
                playSound(31);
            }
            // Restarts the 500 ms delay and moves to the next slot.
            startTime = System.currentTimeMillis();
            digitCount++;
            counters[0]++;
            if (digitCount == 9) {
                instanceM = 0;
                alphabet = generateLetters();
            } else if (awaitingOperand) {
                int balanced = balancedBit(instanceL);
                answerTypes[digitCount] = balanced;
                awaitingOperand = false;
            }
            buttonSprite.resetAnim(2);
            buttonSprite.resetAnim(10);
            canAcceptInput = true;
        }
        drawMessages(225, 223);
        if (needsRedraw) {
            needsRedraw = false;
        }
    }

    /**
     * Handles one key press on the letter screen. Keys 5 or 15 choose type 0 and keys 7 or 16
     * choose type 1. A press is taken only when no reveal is running, no press is pending, and the
     * number of picks stays at most one ahead of the filled slots.
     */
    private void handleKey3(int key) {
        if (canAcceptInput && !awaitingOperand && drawX + drawY <= digitCount + 1) {
            switch (key) {
                case 5:
                case 15:
                    // A press needs two slots since the last accepted one, or fewer than two slots
                    // filled; for example, a press at `digitCount` 3 sets `instanceM` 3, and the
                    // next is accepted at 5. Type 0 is also refused when slot 0 is type 0 and
                    // `digitCount` is 1.
                    if ((digitCount - instanceM == 2 || digitCount <= 1) && !(answerTypes[0] == 0 && digitCount == 1)) {
                        answerTypes[digitCount] = 0;
                        drawX++;
                        awaitingOperand = true;
                        instanceL = 0;
                        buttonSprite.resetAnim(8);
                        instanceM = digitCount;
                    }
                    break;
                case 7:
                case 16:
                    if (digitCount - instanceM == 2 || digitCount <= 1) {
                        answerTypes[digitCount] = 1;
                        drawY++;
                        awaitingOperand = true;
                        instanceL = 1;
                        buttonSprite.resetAnim(9);
                        instanceM = digitCount;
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
        operandCount = pickBonusTier();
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
                    int someInt;
                    if ((someInt = randomInt(2)) == 0) {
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
            for (int i = 0; i < operators2.length; i++) {
                ops[i] = operators2[i];
            }
            // `operators2` has only four entries, so the fifth operator slot is always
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
                targetValue = Math.abs(targetValue);//EXCLUDES NEGATIVES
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
        resultValue = pickResult();
    }

    /**
     * Scans slots 0 to 10 for positive values and keeps in `chosenValue[0]` the one nearest
     * `targetValue`. An exact match takes that value, gives 9 round points and stops the scan. The
     * comparison is strict, so a tie keeps the earlier value: with target 250, a held 240 is not
     * replaced by 260.
     */
    private static void chooseClosest() {
        if (chosenValue[0] != targetValue && resultValue != targetValue && Math.abs(slotValues[11] - targetValue) <= Math.abs(resultValue - targetValue)) {
            Math.abs(slotValues[11] - targetValue);
            Math.abs(resultValue - targetValue);
        }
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

}
