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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen progress lives in static fields, so every update method reads and writes the same
 * `phase`, timers and `counters`. Only one of these sequences can be in progress at a time without
 * corrupting the others.
 */
public final class GameScreen extends Canvas implements Runnable {

	// Flags
	public static boolean enabledFlag;
	/**
	 * Set when the whole screen must be repainted. Each update method repaints what its current
	 * phase needs and then clears this flag before returning.
	 */
	public static boolean needsRedraw;
	public static boolean running2 = true;
	public static int difficulty = 42;

	public static int lineSpacing = 13;

	private static Sprite cursorSprite;

	public static int frameCounter = 0;

	/**
	 * True when the current phase's time has run out. The update methods run their phase `switch`
	 * only while this is set and clear it right after the step.
	 */
	public static boolean needsRedraw2;
	/**
	 * Results of `isKnownWord` for `answer1` and `answer2`. They are recomputed every time the
	 * answer-check `switch` runs, so they always match the current answers.
	 */
	public static boolean answer1Correct;
	public static boolean finished3;
	public static boolean firstRun = true;
	private static boolean holdFlag;
	private static boolean skipFlag;

	public static String[] playerNames = { "", "", "", "", "", "", "", "" };

	// Scores and counters
	public static int[] counters = { 0, 0, 0 };
	/**
	 * Points for side 0 (`answer1`) and side 1 (`answer2`) earned in the current answer check.
	 * They are added into `scores` only in the final step of `updateAnswerCheck`.
	 */
	public static int[] roundPoints = { 0, 0 };
	public static int[] scores = { 0, 0 };
	/**
	 * Start of the current phase's timer in milliseconds. `elapsedTime` is recomputed every frame,
	 * so after a repaint `startTime = now - elapsedTime` resumes the timer where it stopped.
	 */
	public static long startTime = 0;
	public static long elapsedTime = 0;

	// Answers
	public static String answer1 = "";
	public static String answer2 = "";
	public static String bonusText = "";

	// Misc
	public static boolean flagQ;
	public static boolean flagR;
	public static int optionCount = 0;
	public static boolean flagT;
	public static int menuIndex = 0;
	public static int currentPlayer = 0;
	public static int activeSlot = -1;
	public static int difficulty2 = 1;
	public static int gameMode = 1;
	public static String inputText = "";

	// Timing and animation
	public static int phase = 0;
	/**
	 * Milliseconds the current phase lasts, measured from `startTime`. Zero makes the phase end on
	 * the next timer check.
	 */
	public static long phaseDuration = 0;
	public static int animFrame2 = 0;

	// Game counters
	public static int[] itemCounts;
	public static int roundIndex;
	public static int computerScore;
	public static boolean[] achieved;

	/**
	 * Set to -1, 2, 4 or `currentPlayer + 5` by the phases below, one value per kind of screen
	 * shown.
	 */
	public static int displayMode;
	public int viewIndex = 0;
	public static int storedValue;
	public static int cachedValue;
	public static int pendingValue;
	public static int lastValue;
	public String labelText = "";
	public boolean finished = false;
	/**
	 * Used only in the save-game branch of `updateHintScreen`. There it is stepped so that it
	 * stays in the range 1..4.
	 */
	public static int cycle;
	public String[] altLabels;
	public static String alphabet;

	// Sprites and fonts
	private static Sprite iconSprite2;
	private static Sprite[] sprites;
	private static Sprite titleSprite;
	private static Sprite panelSprite;
	private static Sprite smallFont;
	private static Sprite cursorSprite5;
	private static Sprite cursorSprite6;
	private static Sprite buttonSprite2;

	public static boolean fromSaveGame;
	public static int auxCounter;
	public static String playerName;
	public static Graphics graphics;
	public static int levelIndex;
	public static int previousState;
	public static boolean paused2;
	public static String[] messages;
	public static boolean answersDone;

	/**
	 * Only `gameMode` 1 and 2 start music; any other mode plays nothing.
	 */
	private void startSessionMusic() {
		if (gameMode == 2) {
			playMusic(139, 3);
		} else if (gameMode == 1) {
			playMusic(145, 3);
		}
	}

	/**
	 * The phases run in order: 0 slides the panel in, 1 shows the opening text for 6 s, 2 clears
	 * it, 3 repeats while `updateMenuScreen()` returns true, 4 draws the two prompts, and 5 blinks
	 * a prompt. Phase 5 always steps back, so this method never moves past it by itself. Any
	 * higher phase reaches `default`, which resets the round and board and picks the next state.
	 */
	private void updateIntroScreen() {
		paused2 = true;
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
				buttonSprite2.drawText(messages[29], 64, 78 + buttonSprite2.getHeight(), 33);
				buttonSprite2.drawText(messages[30], 64, 82 + buttonSprite2.getHeight(), 17);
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
				if (fromSaveGame && firstRun) {
					setState(78);
					firstRun = false;
				} else if (!fromSaveGame && difficulty2 == 1) {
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
				String prefix = messages[74];
				String text;
				if (!fromSaveGame) {
					text = messages[92];
				} else if (firstRun) {
					String firstRunPrefix = messages[75];
					text = firstRunPrefix + messages[76] + " " + messages[83] + messages[39];
				} else {
					text = prefix + messages[83] + " " + messages[81] + messages[39];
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
				if (updateMenuScreen()) {
					setMessage("", 24);
					phase--;
				}
				break;

			case 4:
				drawOverlay(false);
				setMessage("", 6);
				buttonSprite2.drawText(messages[29], 64, 78 + buttonSprite2.getHeight(), 33);
				buttonSprite2.drawText(messages[30], 64, 82 + buttonSprite2.getHeight(), 17);
				break;
			// Blinking prompt
			case 5:
				// With `frameCounter % 9 >= 4` the text shows on 5 of every 9 frames. On the other
				// 4 frames only the prompt strip below the panel is cleared with the overlay.
				if (frameCounter % 9 >= 4) {
					cursorSprite5.setFrame(3);
					cursorSprite5.drawText(messages[84], 64, 1 + getSpriteHeight(panelSprite, 0), 17);
					cursorSprite5.setFrame(0);

				} else {
					graphics.setClip(0, getSpriteHeight(panelSprite, 0), 128,
							cursorSprite5.getLineHeight(1) + 4);
					drawOverlay(false);
					graphics.setClip(0, 0, 128, 160);

				}
				phase--;
				break;
			}
			phase++;
			needsRedraw2 = false;
		} else if (!(inputText.trim().length() > 0)) {
			if (phase > 0) {
				// The clip is the title frame's width centred on x = 64. It spans from 5 px above
				// the title's top (90 plus its y offset) down to the bottom edge at 160.
				graphics.setClip(64 - getSpriteWidth(titleSprite, 0) / 2, 90 + titleSprite.getOffsetY(0, 0) - 5,
						getSpriteWidth(titleSprite, 0), 160 - (90 + titleSprite.getOffsetY(0, 0) - 5));
				drawOverlay(false);
				panelSprite.draw(graphics, 21, 64, 30, 0);
				graphics.setClip(0, 0, 128, 160);
			}
		} else {
			graphics.setClip(64 - getSpriteWidth(titleSprite, 0) / 2, 90 + titleSprite.getOffsetY(0, 0) - 5,
					getSpriteWidth(titleSprite, 0), 160 - (90 + titleSprite.getOffsetY(0, 0) - 5));
			drawStatusIcon(true, 1, true);
			panelSprite.draw(graphics, 21, 64, 30, 0);
			graphics.setClip(0, 0, 128, 160);
		}
		// Recomputed every frame so that a later repaint can rebase `startTime` from it.
		elapsedTime = System.currentTimeMillis() - startTime;
		if (System.currentTimeMillis() - startTime > phaseDuration)
			needsRedraw2 = true;
		updateMessage();
		drawMessages(225, 223);
		needsRedraw = false;
	}

	/**
	 * Phases 0, 1 and 2 show three messages, then `default` moves to state 66. Phase 1 and 2 do
	 * not reset `startTime`, so their durations are totals from the start of phase 0. Phase 1 ends
	 * 5.5 s and phase 2 ends 9 s after phase 0 began.
	 */
	private void updateHintScreen() {
		if (needsRedraw) {
			drawPanel(0);

			// `phase` was already incremented after the last step ran. Stepping it back makes the
			// next run of the `switch` replay the step that was on screen before the repaint.
			phase--;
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
					if (!fromSaveGame) {
						answer2 = pickFromDictionary(difficulty2, answer1, altLabels);
					} else {
						// Steps `cycle` as ((cycle + 1) % 4) + 1, which always lands in 1..4. For
						// example, 1 becomes 3, 3 becomes 1, and 4 becomes 2.
						cycle = cycle + 1;
						cycle = cycle % 4;
						cycle = cycle + 1;
						answer2 = pickFromDictionary(cycle, answer1, altLabels);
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
				iconSprite2.draw(graphics, currentPlayer + 5, 2, 4, 0);
				displayMode = currentPlayer + 5;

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
		if ((phase == 3) && (sprites[currentPlayer].getPosition(0) < sprites[currentPlayer].getSize(0) + 1)) {
			drawPanel(1);
		}
		updateMessage();
		drawMessages(225, 223);
		needsRedraw = false;

	}

	/**
	 * Normal path: 0 falls through to 1 (scoring, 1.5 s), then 2 (announce, 5 s), 3 (menu), 4
	 * (animation), 5 (first verdict), 6, 7, 8 (second verdict), 9 and 10. `phase += 7` in a
	 * verdict skips ahead: from 5 to 13 and from 8 to 16 after the increment, both reaching
	 * `default`. `default` waits, adds `roundPoints` into `scores` and moves to state `levelIndex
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
			finished3 = isKnownWord(answer2);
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
						setMessage(messages[125] + messages[126] + playerNames[currentPlayer].toUpperCase() + messages[39],
							24);
						labelText = answer2;
					}
				} else {
					if (answer2.length() > answer1.length()) {
						if (finished3) {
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
								if (!answer1.equals(answer2) && finished3) {
									setMessage(messages[124] + messages[126]
											+ playerNames[currentPlayer].toUpperCase() + messages[39], 24);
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
											+ playerNames[currentPlayer].toUpperCase() + messages[39],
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
					if (finished3) {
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
					if (finished3) {
						setMessage(messages[124], 24);
						phase += 7;
					} else {
						setMessage(messages[125], 24);
						phase += 7;
					}
				} else if (finished3) {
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
						// `optionCount` goes 0→1→2→3. The fourth such win resets it to 0 and sets
						// `flagR`; `menuIndex` and `flagT` below follow the same cycle for side 1.
						if (optionCount <= 2) {
							optionCount++;
						} else {
							optionCount = 0;
							flagR = true;
						}
						roundPoints[0] = (answer1.length() > 2 ? answer1.length() : 2);
					}

					else if (finished3) {
						if (menuIndex > 2) {
							menuIndex = 0;
							flagT = true;
						} else {
							menuIndex++;
						}

						roundPoints[1] = (answer2.length() > 2 ? answer2.length() : 2);
					}
				} else if (answer2.length() > answer1.length()) {
					if (finished3) {
						roundPoints[1] = (answer2.length() > 2 ? answer2.length() : 2);
					} else if (answer1Correct) {
						roundPoints[0] = (answer1.length() > 2 ? answer1.length() : 2);
					}
				} else {
					if (answer1Correct && finished3) {
						roundPoints[0] = (answer1.length() > 2 ? answer1.length() : 2);
						roundPoints[1] = roundPoints[0];
					} else if (answer1Correct) {
						roundPoints[0] = (answer1.length() > 2 ? answer1.length() : 2);
					} else if (finished3) {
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
					setMessage(messages[122] + playerNames[currentPlayer].toUpperCase() + messages[39], 24);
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
				if (!animateGuess(alphabet, bonusText, finished))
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
				setState(levelIndex + 1);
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

		if (needsRedraw) {
			needsRedraw = false;
		}
		drawMessages(225, 223);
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
			// When a repaint is also requested, `phase` is stepped back so the page already shown
			// is drawn again instead of the next one.
			if (needsRedraw) {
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
				panelSprite.draw(graphics, 1, 64, 80, 0);
				panelSprite.draw(graphics, 4, 64, 80, 0);
				cursorSprite.draw(graphics, 6, 64, 80, 0);
				smallFont.setFrame(0);
				cursorSprite5.setFrame(1);
				smallFont.drawText(messages[258], 64, 80 + cursorSprite6.getOffsetY(0, 1), 17);

				// The two option rows swap places by slot value. When `itemCounts[activeSlot]` is
				// neither 0 nor 2, text 260 goes in the upper row; otherwise text 259 does.
				if (itemCounts[activeSlot] != 0 && itemCounts[activeSlot] != 2) {
					panelSprite.draw(graphics, 16, 64, 80 + cursorSprite6.getOffsetY(0, 5), 0);
					panelSprite.draw(graphics, 22, 64 + (getSpriteWidth(panelSprite, 16) >> 1),
							80 + cursorSprite6.getOffsetY(0, 5), 0);
					cursorSprite5.drawText(messages[260], 64, 80 + cursorSprite6.getOffsetY(0, 2), 17);

					panelSprite.draw(graphics, 16, 64, 80 + cursorSprite6.getOffsetY(0, 6), 0);
					cursorSprite5.drawText(messages[259], 64, 80 + cursorSprite6.getOffsetY(0, 3), 17);
				} else {
					panelSprite.draw(graphics, 16, 64, 80 + cursorSprite6.getOffsetY(0, 5), 0);
					panelSprite.draw(graphics, 22, 64 + (getSpriteWidth(panelSprite, 16) >> 1),
							80 + cursorSprite6.getOffsetY(0, 5), 0);
					cursorSprite5.drawText(messages[259], 64, 80 + cursorSprite6.getOffsetY(0, 2), 17);

					panelSprite.draw(graphics, 16, 64, 80 + cursorSprite6.getOffsetY(0, 6), 0);
					cursorSprite5.drawText(messages[260], 64, 80 + cursorSprite6.getOffsetY(0, 3), 17);
				}

				// Each lower row gets a marker placed half the width of frame 16 to the right of x
				// = 64. The marker is frame 18 when the matching `achieved` entry is unset, and
				// frame 22, aligned to the row's top, when it is set.
				if (!(achieved[5])) {
					panelSprite.draw(graphics, 18, 64 + (getSpriteWidth(panelSprite, 16) >> 1),
							80 + cursorSprite6.getOffsetY(0, 6) + (cursorSprite6.getFrameHeight(0, 6) >> 1), 0);
				} else {
					panelSprite.draw(graphics, 22, 64 + (getSpriteWidth(panelSprite, 16) >> 1),
							80 + cursorSprite6.getOffsetY(0, 6), 0);
				}
				panelSprite.draw(graphics, 16, 64, 80 + cursorSprite6.getOffsetY(0, 7), 0);
				cursorSprite5.drawText(messages[261], 64, 80 + cursorSprite6.getOffsetY(0, 4), 17);

				if (!(achieved[6])) {
					panelSprite.draw(graphics, 18, 64 + (getSpriteWidth(panelSprite, 16) >> 1),
							80 + cursorSprite6.getOffsetY(0, 7) + (cursorSprite6.getFrameHeight(0, 7) >> 1), 0);
				} else {
					panelSprite.draw(graphics, 22, 64 + (getSpriteWidth(panelSprite, 16) >> 1),
							80 + cursorSprite6.getOffsetY(0, 7), 0);
				}
				panelSprite.draw(graphics, 19, 64 + cursorSprite6.getOffsetX(0, 17),
						80 + cursorSprite6.getOffsetY(0, 17), 0);

				// The score is shown as `computerScore * 10`, so 7 is shown as "70". The round
				// number is shown one-based.
				smallFont.drawText("" + (computerScore * 10), 64 + cursorSprite6.getOffsetX(0, 18),
						80 + cursorSprite6.getOffsetY(0, 18), 20);

				cursorSprite5.drawText(messages[280] + " " + (roundIndex + 1), 64 + cursorSprite6.getOffsetX(0, 16),
						80 + cursorSprite6.getOffsetY(0, 16), 20);

				drawMessages(222, 225);
				break;
			case 1:
				clearScreen();
				panelSprite.draw(graphics, 1, 64, 80, 0);
				panelSprite.draw(graphics, 4, 64, 80, 0);
				cursorSprite.draw(graphics, 6, 64, 80, 0);
				smallFont.setFrame(0);
				cursorSprite5.setFrame(1);
				smallFont.drawText(messages[258], 64, 80 + cursorSprite6.getOffsetY(1, 1), 17);
				panelSprite.draw(graphics, 15, 64 + cursorSprite6.getOffsetX(1, 11), 80 + cursorSprite6.getOffsetY(1, 11),
						0);
				if (achieved[0]) {
					panelSprite.draw(graphics, 17, 64 + cursorSprite6.getOffsetX(1, 11),
							80 + cursorSprite6.getOffsetY(1, 11), 0);
				}
				smallFont.drawText("C", 64 + cursorSprite6.getOffsetX(1, 11) + (getSpriteWidth(panelSprite, 15) >> 1),
						80 + cursorSprite6.getOffsetY(1, 11) + (getSpriteHeight(panelSprite, 15) >> 1), 3);
				panelSprite.draw(graphics, 15, 64 + cursorSprite6.getOffsetX(1, 12), 80 + cursorSprite6.getOffsetY(1, 12),
						0);
				if (achieved[1]) {
					panelSprite.draw(graphics, 17, 64 + cursorSprite6.getOffsetX(1, 12),
							80 + cursorSprite6.getOffsetY(1, 12), 0);
				}
				smallFont.drawText("L", 64 + cursorSprite6.getOffsetX(1, 12) + (getSpriteWidth(panelSprite, 15) >> 1),
						80 + cursorSprite6.getOffsetY(1, 12) + (getSpriteHeight(panelSprite, 15) >> 1), 3);
				panelSprite.draw(graphics, 15, 64 + cursorSprite6.getOffsetX(1, 13), 80 + cursorSprite6.getOffsetY(1, 13),
						0);
				if (achieved[2]) {
					panelSprite.draw(graphics, 17, 64 + cursorSprite6.getOffsetX(1, 13),
							80 + cursorSprite6.getOffsetY(1, 13), 0);
				}
				smallFont.drawText("D", 64 + cursorSprite6.getOffsetX(1, 13) + (getSpriteWidth(panelSprite, 15) >> 1),
						80 + cursorSprite6.getOffsetY(1, 13) + (getSpriteHeight(panelSprite, 15) >> 1), 3);
				panelSprite.draw(graphics, 15, 64 + cursorSprite6.getOffsetX(1, 14), 80 + cursorSprite6.getOffsetY(1, 14),
						0);
				if (achieved[3]) {
					panelSprite.draw(graphics, 17, 64 + cursorSprite6.getOffsetX(1, 14),
							80 + cursorSprite6.getOffsetY(1, 14), 0);
				}
				smallFont.drawText("D", 64 + cursorSprite6.getOffsetX(1, 14) + (getSpriteWidth(panelSprite, 15) >> 1),
						80 + cursorSprite6.getOffsetY(1, 14) + (getSpriteHeight(panelSprite, 15) >> 1), 3);
				panelSprite.draw(graphics, 15, 64 + cursorSprite6.getOffsetX(1, 15), 80 + cursorSprite6.getOffsetY(1, 15),
						0);
				if (achieved[4]) {
					panelSprite.draw(graphics, 17, 64 + cursorSprite6.getOffsetX(1, 15),
							80 + cursorSprite6.getOffsetY(1, 15), 0);
				}
				smallFont.drawText("D", 64 + cursorSprite6.getOffsetX(1, 15) + (getSpriteWidth(panelSprite, 15) >> 1),
						80 + cursorSprite6.getOffsetY(1, 15) + (getSpriteHeight(panelSprite, 15) >> 1), 3);
				panelSprite.draw(graphics, 19, 64 + cursorSprite6.getOffsetX(0, 17),
						80 + cursorSprite6.getOffsetY(0, 17), 0);

				smallFont.drawText("" + (computerScore * 10), 64 + cursorSprite6.getOffsetX(0, 18),
						80 + cursorSprite6.getOffsetY(0, 18), 20);

				cursorSprite5.drawText(messages[280] + " " + (roundIndex + 1), 64 + cursorSprite6.getOffsetX(0, 16),
						80 + cursorSprite6.getOffsetY(0, 16), 20);

				drawMessages(222, 225);
				break;

			}
			phase++;
			cursorSprite5.setFrame(0);
			// This runs only when the flag was true, so pages 0 and 1 leave it false. Phase 2 has
			// already cleared it, so the toggle sets it true, and with `phase` now 0 the next
			// screen's first step runs at once.
			needsRedraw2 = !needsRedraw2;
		}
		if (needsRedraw) {
			needsRedraw = false;
		}
	}
}
