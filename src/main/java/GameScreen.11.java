/*
 * Paints and drives the screens of a timed nine-letter word round on a fixed 128 by 160 canvas,
 * with all round state kept in static fields that the paint and key methods share. paintState
 * steps through a pre-round sequence, using latex as a step index and a millisecond timer, then
 * picks the round's letters by gameMode and switches state. paintGame and handleKey2 run the
 * letter-entry screen, where latex instead counts the letters taken. paintEnding and startWin run
 * a timed stop phase that ends in one of several next states, and paintIntro shows mode-specific
 * text and waits for input. Each paint method does its one-time setup while initPending is set and
 * then clears it, and clears resumed on the way out, so a resume shifts the timers only once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
	public static boolean active;
	public static boolean resumed;
	public static boolean running = true;
	public static int initialLow = 11;
	public static int initialHigh = 13;
	public static int frameCount = 0;
	public static boolean initPending;
	public static boolean redrawTop;
	public static boolean goodResult;
	public static boolean auxFlag;
	public static boolean altFlag;
	public static boolean fwait2;
	public static boolean firstAndr = true;
	private static boolean playerStopped;
	private static boolean timeUp;
	public static String[] playerNames = { "", "", "", "", "", "", "", "" };
	public static int[] roundState = { 0, 0, 0 };
	public static int bufPos = 0;
	public static int[] points = { 0, 0 };
	public static long time = 0L;
	public static long deltaTime = 0L;
	public static String answer1 = "";
	public static String answer2 = "";
	public static String answer3 = "";
	public static String winMessage = "";
	public static String loseMessage = "";
	public static String solveWord = "";
	public static boolean queued;
	/**
	 * One slot per entered letter, holding the index of the tile it came from so that backspace
	 * can re-enable that tile; while letters are being entered, latex is the stack depth.
	 */
	public static int[] answerStack = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static int gameMode = 1;
	public static String curWord = "";
	public static String charStr = "";
	public static int latex = 0;
	public static long duration = 0L;
	public static boolean allStagesDone;
	public static int cursor = 0;
	/**
	 * Tile availability by index, where false means the tile is already used; only indices 0 to 8
	 * are read or reset here, and a fresh round sets all nine to true.
	 */
	public static boolean[] letters = { true, true, true, true, true, true,
			false, false, false, false, false };
	public static boolean redrawAnswer;
	public static int overwr = 2;
	public static String[] bnt;
	public static int selection;
	public int choice;
	public static int keyState;
	public static boolean fontLoaded;
	public static boolean dirty;
	public static boolean dirtyFlag;
	public int digitCount = 0;
	public int extraCount = 0;
	public int spareCount = 0;
	public static String alphabet;
	public static char[] upArrow;
	private static Sprite[] sprites;
	private static Sprite titleSprite;
	private static Sprite panelSprite;
	private static Sprite buttonSprite;
	private static Sprite boxSprite;
	private static Sprite smallFont;
	private static Sprite cursorSprite;
	private static Sprite textFont;
	private static Sprite buttonSprite2;
	/**
	 * Sets the round's time limit to 60 - 15 * (difficulty - 3) seconds: 3 gives 60, 4 gives 45
	 * and 2 gives 75.
	 */
	private static int difficulty;
	public static boolean fromSaveGame;
	public static Graphics g;
	public static int lineGap;
	public static String[] messages;
	public boolean hintAvailable = false;

	private void paintGame() {
		// latex indexes answerStack below, so a negative value is clamped to zero first.
		if (latex < 0)
			latex = 0;
		if (initPending) {
			drawAvatar(0);
			cursorSprite.setPalette(1);
			textFont.setPalette(0);
			fontLoaded = false;
			// A fresh round re-enables all nine tiles, empties the answer and restarts the clock;
			// on resume the clock is instead moved back by the saved elapsed time, so the
			// countdown continues where it stopped.
			if (!resumed) {
				for (int i = 0; i < 9; i++) {
					answerStack[i] = 0;
					letters[i] = true;
				}
				fwait2 = false;
				time = System.currentTimeMillis();
				deltaTime = System.currentTimeMillis() - time;
				// Arms the warning sound so that it plays once per round.
				dirtyFlag = true;
				cursor = 0;
				latex = 0;
				answer1 = "";
			} else
				time = System.currentTimeMillis() - deltaTime;
			drawSymbol(false, 0, 64, 91, 0, 0, 0);
			smallFont.setPalette(0);
			smallFont.drawString("# : " + messages[220], 4, 45, 20);
			initPending = false;
		}

		// overlay menu
		if (allStagesDone) {
			// The clip keeps the dialog inside the top strip; it is reset to the full screen
			// before the messages and the menu are drawn.
			g.setClip(0, 0, 128, 30);
			drawDialog(3);
			bufPos = charStr.length();
			g.setClip(0, 0, 128, 160);
			drawMessages(219, 223);
			g.setClip(0, 0, 128, 160);
			paintMenu();
		} else {
			if (redrawTop) {
				g.setClip(0, 0, 128, 32);
				drawAvatar(0);
				g.setClip(0, 0, 128, 160);
				redrawTop = false;
			}
			if (redrawAnswer) {
				// The clip covers only the row of entered letters, just above the tile row at y
				// 128, so a removed letter is erased without repainting the rest.
				g.setClip(3, 128 - getSpriteHeight(buttonSprite, 10) - 2 - 1, 185,
						getSpriteHeight(buttonSprite, 10) + 2);
				drawSymbol(false, 0, 64, 91, 0, 0, 0);
				g.setClip(0, 0, 128, 160);
				redrawAnswer = false;
			}

			// While the hint is toggled on with key 1, curWord is shown in the top area.
			if (fwait2)
				cursorSprite.drawString(curWord.toUpperCase(), 24, 3, 20);
			drawMessages(219, 223);
		}

		// available letters, greyed out once used
		for (int i = 0; i < 9; i++) {
			// Used tiles are drawn with palette 1; both palettes are reset to 0 after every tile,
			// so the greying never carries over to the next tile.
			if (!letters[i]) {
				buttonSprite.setPalette(1);
				textFont.setPalette(1);
			}
			// Neighbouring tiles overlap by one pixel: with a tile width of 14, tile 2 sits at x =
			// 5 + 2 * 13 = 31, and the letter is centred on it with anchor 3.
			buttonSprite.drawFrame(g, 10,
					5 + i * (getSpriteWidth(buttonSprite, 10) - 1), 128, 0);
			textFont.drawString(("" + alphabet.charAt(i)).toUpperCase(),
					5 + i * (getSpriteWidth(buttonSprite, 10) - 1)
							+ (getSpriteWidth(buttonSprite, 10) >> 1),
					128 + (getSpriteHeight(buttonSprite, 10) >> 1), 3);
			buttonSprite.setPalette(0);
			textFont.setPalette(0);
		}
		// Frame 30 is laid over the tile under the cursor to mark it.
		buttonSprite.drawFrame(g, 30, 5 + cursor
				* (getSpriteWidth(buttonSprite, 10) - 1), 128, 0);
		textFont.setPalette(2);
		// letters entered so far
		for (int i = 0; i < answer1.length(); i++) {
			buttonSprite.drawFrame(g, 10,
					5 + i * (getSpriteWidth(buttonSprite, 10) - 1),
					128 - getSpriteHeight(buttonSprite, 10) - 2, 0);
			textFont.drawString(("" + answer1.charAt(i)).toUpperCase(),
					5 + i * (getSpriteWidth(buttonSprite, 10) - 1)
							+ (getSpriteWidth(buttonSprite, 10) >> 1),
					128 - getSpriteHeight(buttonSprite, 10) - 2
							+ (getSpriteHeight(buttonSprite, 10) >> 1), 3);
		}
		textFont.setPalette(0);

		// draw time bar
		deltaTime = System.currentTimeMillis() - time;
		// The bar fills in whole seconds against the same limit that ends the round below.
		drawProgressBar(5, 96, 118, 5, (int) (deltaTime / 1000L),
				60 - 15 * (difficulty - 3), false);
		// warning sound two seconds before the time runs out
		if (deltaTime >= (60 - 15 * (difficulty - 3) - 2) * 1000 && dirtyFlag) {
			playSound(1);
			dirtyFlag = false;
		}
		// When time runs out, the round goes back to state 65 with step 0 and setup pending, which
		// is the same path as choosing the first menu option in handleKey2.
		if (deltaTime > (60 - 15 * (difficulty - 3)) * 1000) {
			time = System.currentTimeMillis();
			setState(65);
			latex = 0;
			initPending = true;
			allStagesDone = false;
			dirty = false;
			redrawTop = true;
			playSound(19);
		}
		resumed = false;
	}

	/**
	 * The selected option is the one drawn in palette 2 with the >> marker on its row: the first
	 * option when fontLoaded is true, the second otherwise. Row n sits at n * (line height +
	 * lineGap) + 3.
	 */
	private void paintMenu() {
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
	private void handleKey2(int codeA) {
		if (allStagesDone) {
			switch (codeA) {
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
					time = System.currentTimeMillis();
					setState(65);
					latex = 0;
					initPending = true;
					dirty = false;
				}
				allStagesDone = false;
				redrawTop = true;
				return;
			default:
				break;
			}
		} else {
			switch (codeA) {
			case 1:
				// Without a hint available, key 1 does nothing.
				if (hintAvailable) {
					fwait2 = !fwait2;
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
					cursor = (cursor + 8) % 9;
					while (!letters[cursor]) {
						cursor = (cursor + 8) % 9;
					}
				}
				break;
			case 6:
			case 17:
				playSound(5);
				// Below 8 letters, at least one free tile remains after this one is taken, so the
				// advance loop ends.
				if (answer1.length() < 8) {
					answer1 = answer1 + alphabet.charAt(cursor);
					letters[cursor] = false;
					answerStack[latex] = cursor;
					latex++;
					cursor = (cursor + 1) % 9;
					while (!letters[cursor]) {
						cursor = (cursor + 1) % 9;
					}
					break;
				}
				// The ninth letter uses the last free tile, so the cursor is not advanced: no free
				// tile is left, and the skip loop would never end.
				if (answer1.length() == 8) {
					answer1 = answer1 + alphabet.charAt(cursor);
					letters[cursor] = false;
					answerStack[latex] = cursor;
					latex++;
					return;
				}
				break;
			case 7:
			case 16:
				if (answer1.length() < 8) {
					playSound(8);
					// move right, skipping used letters
					cursor = (cursor + 1) % 9;
					while (!letters[cursor]) {
						cursor = (cursor + 1) % 9;
					}
				}
				break;
			case 12:
				// remove the last entered letter
				if (latex > 0) {
					latex--;
					answer1 = answer1.substring(0, answer1.length() - 1);
					letters[answerStack[latex]] = true;
					answerStack[latex] = 0;
				}
				redrawAnswer = true;
				return;
			case 18:
				// Code 18 opens the menu during play, while the same code confirms the choice when
				// the menu is open.
				allStagesDone = true;
				redrawTop = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs the pre-round sequence one step per initPending: latex picks the step and is
	 * incremented after it, and a step may arm duration in milliseconds. Once the time since time
	 * exceeds duration, initPending is set again so the next paint runs the next step, and steps
	 * that decrement latex repeat.
	 */
	private void paintState() {
		if (resumed) {
			drawOverlay(false);
			if (latex < 3)
				drawBox(3, true);
			duration = 0L;
			// Moves the step timer back by the saved elapsed time, so a resumed step keeps its
			// remaining wait.
			time = System.currentTimeMillis() - deltaTime;
			if (latex > 4) {
				switch (gameMode) {
				case 3:
					buttonSprite2.drawString(messages[31], 64,
							78 + buttonSprite2.getLineSpacing(), 33);
					buttonSprite2.drawString(messages[32], 64,
							82 + buttonSprite2.getLineSpacing(), 17);
					break;
				case 4:
					buttonSprite2.drawString(messages[33], 64,
							82 + buttonSprite2.getLineSpacing(), 17);
					break;
				case 5:
					buttonSprite2.drawString(messages[34], 64,
							78 + buttonSprite2.getLineSpacing(), 33);
					upArrow = textFont.wrapText(("" + bnt[overwr - 2]).trim().toUpperCase(),
							128, textFont.getLineHeight(0));
					textFont.drawWrapped(g,
							("" + bnt[overwr - 2]).trim().toUpperCase().getBytes(),
							upArrow, 74, 82 + 2 * textFont.getLineSpacing(), 0, -1, 17);
					break;
				default:
					break;
				}
			}
		}
		if (initPending) {
			selection = -1;
			switch (latex) {
			case 0:
				g.setClip(0, 0, 128, 160);
				time = System.currentTimeMillis();
				drawBox(3, true);
				duration = 0L;
				roundState[0] = 0;
				roundState[1] = 0;
				cursor = 0;
				// intro animation, repeated until the counter passes 6
				if (roundState[2] <= 6) {
					drawOverlay(false);
					addLeading("", 24);
					roundState[2]++;
					dim(0, 0, 128, 160, roundState[2], false);
					latex--;
				}
				playerStopped = false;
				break;
			case 1: {
				roundState[2] = 1;
				String tmp = messages[67];
				switch (gameMode) {
				case 3:
					tmp = tmp + messages[68];
					break;
				case 4:
					tmp = tmp + messages[69];
					break;
				case 5:
					tmp = tmp + messages[70] + bnt[overwr - 2] + messages[39];
					break;
				default:
					break;
				}
				// For a saved game, every visit after the first replaces the mode text with the
				// resume message.
				if (fromSaveGame && !firstAndr) {
					String tmp2 = messages[74];
					tmp = tmp2 + messages[83] + " " + messages[81] + messages[39];
				}
				if (firstAndr)
					firstAndr = false;
				addLeading(tmp, 6);
				time = System.currentTimeMillis();
				// Holds this message for 6 seconds, and the next help message for 8.
				duration = 6000L;
				break;
			}
			case 2: {
				drawBox(3, true);
				String nhelp = messages[71];
				switch (gameMode) {
				case 3:
				case 5:
					nhelp = nhelp + messages[72];
					break;
				case 4:
					nhelp = nhelp + messages[73];
					break;
				default:
					break;
				}
				addLeading(nhelp, 6);
				duration = 8000L;
				break;
			}
			case 3:
				addLeading("", 24);
				drawOverlay(false);
				break;
			case 4:
				// Step 4 repeats for as long as updateMenuScreen returns true.
				if (updateMenuScreen()) {
					addLeading("", 24);
					latex--;
				}
				break;
			case 5:
				drawOverlay(false);
				addLeading("", 6);
				switch (gameMode) {
				case 3:
					buttonSprite2.drawString(messages[31], 64,
							78 + buttonSprite2.getLineSpacing(), 33);
					buttonSprite2.drawString(messages[32], 64,
							82 + buttonSprite2.getLineSpacing(), 17);
					break;
				case 4:
					buttonSprite2.drawString(messages[33], 64,
							82 + buttonSprite2.getLineSpacing(), 17);
					break;
				case 5:
					buttonSprite2.drawString(messages[34], 64,
							78 + buttonSprite2.getLineSpacing(), 33);
					upArrow = textFont.wrapText("" + bnt[overwr - 2], 128, textFont.getLineHeight(0));
					textFont.drawWrapped(g, ("" + bnt[overwr - 2]).getBytes(), upArrow,
							64, 82 + 2 * textFont.getLineSpacing(), 0, -1, 17);
					break;
				default:
					break;
				}
				break;
			case 6:
				// blinking prompt
				if (frameCount % 9 < 4) {
					g.setClip(0, getSpriteHeight(panelSprite, 0), 128,
							cursorSprite.getLineHeight(1) + 4);
					drawOverlay(false);
					g.setClip(0, 0, 128, 160);
				} else {
					cursorSprite.setPalette(3);
					cursorSprite.drawString(messages[84], 64,
							getSpriteHeight(panelSprite, 0) + 1, 17);
					cursorSprite.setPalette(0);
				}
				latex--;
				break;
			default:
				// Steps past 6 choose the round's letters by mode and switch state; latex becomes
				// -1 so that the increment below leaves it at 0 for the next screen.
				redrawTop = true;
				if (gameMode == 4) {
					alphabet = pickWord();
					setState(69);
				} else if (gameMode == 3) {
					alphabet = getAnagram(3) + " ";
					setState(65);
				} else if (gameMode == 5) {
					alphabet = getAnagram(5) + " ";
					setState(65);
				}
				latex = -1;
				initPending = true;
				roundState[2] = 0;
				break;
			}
			latex++;
			initPending = false;
		} else if (charStr.trim().length() > 0) {
			g.setClip(64 - getSpriteWidth(titleSprite, 0) / 2,
					90 + titleSprite.getFrameOffsetY(0, 0) - 5,
					getSpriteWidth(titleSprite, 0),
					160 - (90 + titleSprite.getFrameOffsetY(0, 0) - 5));
			drawStatusIcon(true, 1, true);
			panelSprite.drawFrame(g, 21, 64, 30, 0);
			g.setClip(0, 0, 128, 160);
		} else if (latex > 0) {
			g.setClip(64 - getSpriteWidth(titleSprite, 0) / 2,
					90 + titleSprite.getFrameOffsetY(0, 0) - 5,
					getSpriteWidth(titleSprite, 0),
					160 - (90 + titleSprite.getFrameOffsetY(0, 0) - 5));
			drawOverlay(false);
			panelSprite.drawFrame(g, 21, 64, 30, 0);
			g.setClip(0, 0, 128, 160);
		}
		// Advances the sequence once the armed duration has passed.
		if (System.currentTimeMillis() - time > duration)
			initPending = true;
		updateMessage();
		drawMessages(225, 223);
		resumed = false;
	}

	/**
	 * Shows the round's letters and waits up to a picked number of seconds for the player to stop;
	 * a stop or a time-out each runs a 31-frame flash before the state changes.
	 */
	private void paintEnding() {
		if (initPending) {
			drawAvatar(0);
			drawRank(1);
			time = System.currentTimeMillis();
			drawSymbol(false, 0, 64, 91, 0, 0, 0);
			boxSprite.drawFrame(g, 2, 64, 91, 0);
			boxSprite.drawFrame(g, 4, 64, 91, 0);

			switch (gameMode) {
			case 3:
			case 5:
				textFont.setPalette(0);
				for (int i = 0; i < 9; i++) {
					buttonSprite.drawFrame(g, 14,
							6 + i * (getSpriteWidth(buttonSprite, 14) - 1),
							98 + 2 * (getSpriteHeight(buttonSprite, 14) + 2), 0);
					textFont.drawString(("" + alphabet.charAt(i)).toUpperCase(),
							6 + i * (getSpriteWidth(buttonSprite, 14) - 1)
									+ (getSpriteWidth(buttonSprite, 14) >> 1),
							98 + 2 * (getSpriteHeight(buttonSprite, 14) + 2)
									+ (getSpriteHeight(buttonSprite, 14) >> 1), 3);
				}
				break;
			case 4:
				buttonSprite.drawFrame(g, 18, 64, 98, 0);
				textFont.drawString(("" + alphabet).toUpperCase(), 64,
						98 + (getSpriteHeight(buttonSprite, 18) >> 1), 3);
				break;
			default:
				break;
			}

			cursor = 0;

			if (!resumed) {
				timeUp = false;
				// pickResult2 is compared with elapsed whole seconds below, not milliseconds as in
				// paintState.
				duration = pickResult2();
			}

			initPending = false;
		}

		// blinking prompt while waiting for the player
		if (!playerStopped && !timeUp) {
			// The prompt is erased on frames 6 to 8 of every 9 and drawn on the other six.
			if (frameCount % 9 > 5) {
				g.setClip(0, getSpriteHeight(panelSprite, 0) - cursorSprite.getLineHeight(1) - 2,
						128, cursorSprite.getLineHeight(1) + 4);
				drawAvatar(0);
				g.setClip(0, 0, 128, 160);
			} else {
				cursorSprite.setPalette(3);
				cursorSprite.drawString(messages[49], 64,
						getSpriteHeight(panelSprite, 0) - 1, 33);
			}
		}

		if (playerStopped) {
			g.setClip(0, 0, 128, getSpriteHeight(panelSprite, 0));
			drawAvatar(0);
			g.setClip(0, 0, 128, 160);

			// cursor counts frames since the stop; for the first seven, odd frames use the plain
			// symbol to flash it, and after that the highlighted one stays.
			if (frameCount % 2 != 0 && cursor <= 6)
				drawSymbol(false, 0, 64, 91, 0, 0, 0);
			else
				drawSymbol(true, 0, 64, 91, 0, 0, 0);

			boxSprite.drawFrame(g, 3, 64, 91, 0);
			boxSprite.drawFrame(g, 4, 64, 91, 0);

			switch (gameMode) {
			case 3:
			case 5:
				for (int i = 0; i < 9; i++) {
					buttonSprite.drawFrame(g, 14,
							6 + i * (getSpriteWidth(buttonSprite, 14) - 1),
							98 + 2 * (getSpriteHeight(buttonSprite, 14) + 2), 0);
					textFont.drawString(("" + alphabet.charAt(i)).toUpperCase(),
							6 + i * (getSpriteWidth(buttonSprite, 14) - 1)
									+ (getSpriteWidth(buttonSprite, 14) >> 1),
							98 + 2 * (getSpriteHeight(buttonSprite, 14) + 2)
									+ (getSpriteHeight(buttonSprite, 14) >> 1), 3);
				}
				break;
			case 4:
				buttonSprite.drawFrame(g, 18, 64, 98, 0);
				textFont.drawString(("" + alphabet).toUpperCase(), 64,
						98 + (getSpriteHeight(buttonSprite, 18) >> 1), 3);
				break;
			default:
				break;
			}
			cursor++;
		}

		if (timeUp) {
			// The sound is started only on the first time-up frame.
			if (cursor == 0) {
				stopSoundEffect();
				playSound(15);
			}
			g.setClip(0, 0, 128, getSpriteHeight(panelSprite, 0));
			drawAvatar(0);
			g.setClip(0, 0, 128, 160);

			if (frameCount % 2 != 0 && cursor <= 6)
				drawRank(1);
			else
				drawRank(2);

			boxSprite.drawFrame(g, 4, 64, 91, 0);
			cursor++;
		}

		// animation finished
		if (cursor > 30) {
			if (playerStopped) {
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
				cursor = 0;
				latex = 0;
				initPending = true;
				redrawTop = false;
				allStagesDone = false;
				dirty = false;
			} else if (timeUp) {
				// chanceHit decides the outcome: a hit shows answer3 and winMessage and sets
				// points[1] to 5; a miss shows loseMessage and solveWord and sets points[0] to 3.
				goodResult = chanceHit();
				if (goodResult) {
					answer1 = answer3;
					answer2 = winMessage;
					points[1] = 5;
				} else {
					answer1 = loseMessage;
					answer2 = solveWord;
					points[0] = 3;
				}
				setState(75);
				latex = 0;
				roundState[2] = 0;
				duration = 0L;
				initPending = true;
			}
		}
		// Integer division counts whole seconds: with duration 3, 3999 ms gives 3, which is not
		// past the limit, while 4000 ms gives 4, which ends the wait. Once the player has stopped,
		// the time-out can no longer happen.
		if (!playerStopped && (System.currentTimeMillis() - time) / 1000L > duration)
			timeUp = true;

		drawMessages(225, 223);
		if (resumed)
			resumed = false;
	}

	/**
	 * Accepts a select key only while neither the stop nor the time-out has happened, so the first
	 * of the two wins and the other is ignored.
	 */
	private static void startWin(int codeA) {
		if (!timeUp && !playerStopped) {
			switch (codeA) {
			case 6:
			case 17:
				playerStopped = true;
				stopSoundEffect();
				playSound(15);
				break;
			default:
				break;
			}
		}
	}

	private void paintIntro() {
		if (resumed) {
			// Frames 3 and 4 of buttonSprite are reloaded after a resume.
			buttonSprite.loadFrame(3);
			buttonSprite.loadFrame(4);
		}

		// While redrawTop is set, only the mode's text page is drawn: 151, 157 or 163 for modes 3,
		// 4 and 5.
		if (redrawTop) {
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
			if (initPending) {
				resetRound();
				roundState[2] = 1;
				// A resumed round keeps its roundState counters, while a fresh one clears them;
				// the points are cleared either way.
				if (!resumed) {
					roundState[1] = 0;
					roundState[0] = 0;
				}

				drawAvatar(0);
				drawSymbol(false, 0, 64, 91, 0, 0, 0);
				boxSprite.drawFrame(g, 2, 64, 91, 0);
				boxSprite.drawFrame(g, 4, 64, 91, 0);

				points[0] = 0;
				points[1] = 0;
				cursorSprite.setPalette(3);
				initPending = false;
			}

			// && binds tighter than ||, so latex == 1 alone moves on to state 70 in any mode, and
			// each input method is called only when its mode matches.
			if (gameMode == 3 && typeInputChar2() || latex == 1) {
				setState(70);
				latex = 0;
				initPending = true;
			} else if (gameMode == 4 && finishInputEntry() || latex == 1) {
				setState(70);
				latex = 0;
				initPending = true;
			} else if (gameMode == 5 && typeInputChar2() || latex == 1) {
				setState(70);
				latex = 0;
				initPending = true;
			}
			drawMessages(225, 223);
		}
		resumed = false;
	}

}
