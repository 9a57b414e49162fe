/*
 * Runs a 128x160 MIDP game canvas as a numbered state machine. paint stores the Graphics object
 * and calls paintState, which dispatches the current state to its draw or update routine and
 * counts one frame. setState is the single place where states change; it also resets the per-state
 * counters and timestamps. Startup goes from initSplash to updateSplash, which calls loadNextStep
 * once per animation segment to load sprite packs, fonts, strings and records, and then on to the
 * disclaimer and loading screens. Nearly all data lives in static fields shared by every method,
 * so the draw helpers only work while paint has set graphics.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable
{
	public static boolean running;
	public static boolean messageShown;
	public static boolean fullRedraw;
	/**
	 * updateSplash clears the screen only while this is true, then sets it false, so the splash
	 * background is cleared just once.
	 */
	public static boolean splashFirstFrame = true;
	public static int textStyle = 13;
	private static Sprite loadingSprite;
	public static int frameCounter = 0;
	public static boolean redraw;
	public static boolean showHint;
	public static boolean firstMatched;
	public static boolean secondMatched;
	public static boolean roundOver;
	public static boolean specialMarked;
	public static boolean paused;
	public static boolean soundOn = true;
	/**
	 * Filled in loadStep 2 with every second string from texts[240] on, in upper case.
	 */
	public static String[] menuLabels = {"", "", "", "", "", "", "", ""};
	public static int[] roundStats = {0, 0, 0};
	public static int hintCount = 0;
	public static int[] roundGain = {0, 0};
	public static int[] totalPoints = {0, 0};
	public static long timerStart = 0L;
	public static String firstEntry = "";
	public static String secondEntry = "";
	public static String thirdEntry = "";
	public static String fourthEntry = "";
	public static boolean questionAnswered;
	public static boolean answerCorrect;
	public static boolean timeUp;
	public static boolean bonusActive;
	public static int[] digitSlots = {0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static int tipCounter = 0;
	public static long lastTick = 0L;
	public static int blinkCounter = 0;
	/**
	 * Only the first entry starts unlocked.
	 */
	public static boolean[] levelUnlocked = {true, false, false, false, false, false, false, false, false};
	public static char[] operators = {'+', '-', '/', '*'};
	public static int operatorIndex = 0;
	/**
	 * The digit that findMatchingPair and isSameMarkPair look for inside entry strings.
	 */
	public static int targetMark = 2;
	public static String[] optionLabels;
	public static int cursorX;
	public static int bonusPoints;
	public static int cursorY;
	public static int cursorRow;
	public static int cursorColumn;
	public int selectedItem = 0;
	public static int offsetX;
	public static int offsetY;
	public static int scrollX;
	public static int scrollY;
	public int answerValue;
	public int inputValue = 0;
	public int inputLength = 0;
	public int inputCursor = 0;
	public int drawX = 0;
	public int drawY = 0;
	public static Random random;
	public static int targetValue;
	public static int selectedRound;
	public static int roundCount;
	public String[] entries;
	public static boolean painted;
	public static int lastGameState;
	public static boolean menuNeedsReset;
	public static char[] wrappedText;
	public int loadingTipIndex;
	public static int loadStep;
	private static Sprite introSprite;
	private static Sprite titleSprite;
	private static Image newImage;
	private static Sprite gameSprite;
	private static Sprite splashSprite;
	private static Sprite menuSprite;
	private static Sprite menuIconSprite;
	private static Sprite levelSprite;
	private static Sprite[] levelSprites;
	static Sprite smallFont;
	static Sprite font;
	private static Sprite sceneSprite;
	private static Sprite sceneBackSprite;
	private static Sprite sceneFrontSprite;
	private static Sprite episodeFont;
	public static int menuCount;
	public static int[] mainMenu;
	public static final int[] optionsMenu;
	public static final int[] soundMenu;
	public static final int[] settingsMenu;
	public static final int[] playMenu;
	public static final int[] nameMenu;
	public static final int[] levelMenu;
	public static final int[] messageMenu;
	public static final int[] levelSpriteIds;
	private static int menuIndex;
	public static boolean savedGame;
	public static boolean resumeGame;
	public static int menuTop;
	public static int menuLeft;
	public static int menuWidth;
	public static int menuHeight;
	public static int itemHeight;
	public static int itemSpacing;
	public static int scrollOffset;
	public static int visibleItems;
	public static int pageIndex;
	public static String playerName;
	public static boolean newShown;
	public static int pressedKey;
	public static byte[][] nameInput;
	public static int igpSource;
	public static int paintCountdown;
	public static int keyHeld;
	public static int keyRepeat;
	public static Graphics graphics;
	/**
	 * Read by paintState on every paint. Change it only through setState, so that lastGameState,
	 * previousState, stateFrame, loadStep and stateStartTime stay consistent with it.
	 */
	public static int state;
	public static int previousState;
	public static int stateFrame;
	public static int lineSpacing;
	public static String[] texts;
	/**
	 * Numeric settings kept as strings and parsed with Integer.parseInt on each use by
	 * randomWeightedValue and randomChance.
	 */
	public static String[] config;
	public boolean showDebugMark = false;
	public int tick = 0;
	public static long stateStartTime;
	public static int playScroll;
	public static int currentTrack;

	private static String pairText()
	{
		// Joins the two current names with one space, e.g. "ab" and "cd" give "ab cd".
		return new StringBuffer().append(firstEntry).append(" ").append(secondEntry).toString();
	}

	private static String pairTextCopy()
	{
		return new StringBuffer().append(firstEntry).append(" ").append(secondEntry).toString();
	}

	/**
	 * Picks the last entry marked "1" or "0" and the nearest earlier entry
	 * carrying the other mark.
	 */
	private void findAlternatingPair()
	{
		int index;
		// Walks back from the last entry. At least one entry must contain "0" or "1", because
		// index is reused after the loop to read entries[index].
		for (index = entries.length - 1; index >= 0; index--)
		{
			if (entries[index].indexOf("1") >= 0 || entries[index].indexOf("0") >= 0)
			{
				firstEntry = stripTrailingNumber(entries[index]);
				break;
			}
		}
		// thirdEntry starts as the chosen name. Each entry skipped during the partner search
		// overwrites fourthEntry, so it ends as the entry just after the partner. Example:
		// ["a1","b2","c0"] gives firstEntry "c", fourthEntry "b", secondEntry "a".
		thirdEntry = firstEntry;
		// "0" is tested before "1", so an entry such as "x10" counts as mark 0. If no partner is
		// found, secondEntry keeps its earlier value.
		if (entries[index].indexOf("0") >= 0)
		{
			for (int j = index - 1; j >= 0; j--)
			{
				if (entries[j].indexOf("1") >= 0)
				{
					secondEntry = stripTrailingNumber(entries[j]);
					return;
				}
				fourthEntry = stripTrailingNumber(entries[j]);
			}
		}
		else if (entries[index].indexOf("1") >= 0)
		{
			for (int j = index - 1; j >= 0; j--)
			{
				if (entries[j].indexOf("0") >= 0)
				{
					secondEntry = stripTrailingNumber(entries[j]);
					return;
				}
				fourthEntry = stripTrailingNumber(entries[j]);
			}
		}
	}

	private void findMatchingPair()
	{
		String[] pair = new String[2];
		int length = entries.length;
		int found = 0;
		// Stops at index 1 so that the else branch can still read entries[index - 1].
		for (int index = length - 1; index >= 1; index--)
		{
			if (entries[index].indexOf(new StringBuffer().append("").append(targetMark).toString()) >= 0)
			{
				pair[found++] = stripTrailingNumber(entries[index]);
				if (found >= 2)
				{
					// A second match is kept only while pair[0] contains pair[1] and is exactly
					// one character longer. found then drops back to 1, so the next match replaces
					// pair[1]. Example with mark 2: "abc2" and then "ab2" continue the scan. Any
					// other second match ends it.
					if (pair[0].indexOf(pair[1]) < 0 || pair[0].length() - pair[1].length() != 1)
					{
						break;
					}
					found--;
				}
			}
			else
			{
				// Each non-matching entry records its own name and the name of the entry before
				// it.
				thirdEntry = stripTrailingNumber(entries[index]);
				fourthEntry = stripTrailingNumber(entries[index - 1]);
			}
		}
		// With fewer than two matches, the unfilled slots are null.
		firstEntry = pair[0];
		secondEntry = pair[1];
	}

	/**
	 * True when the first name carries mark "0" or "1" and the second name
	 * carries the opposite mark.
	 */
	private boolean isOppositePair(String first, String second)
	{
		// Stays -1 when the first name carries neither "0" nor "1". In that case firstMatched is
		// false and the method returns false.
		int expectedMark = -1;
		int length = entries.length;
		firstMatched = false;
		secondMatched = false;
		int index = 0;
		while (index < length)
		{
			if (!isNumberedEntry(first, entries[index]))
			{
				index++;
				continue;
			}
			firstMatched = true;
			// Any "7" in a checked entry sets specialMarked. It is never cleared here, so callers
			// must reset it before a new check.
			if (entries[index].indexOf("7") >= 0)
			{
				specialMarked = true;
			}
			// Only the first numbered entry for each name is examined, because of the break. "0"
			// wins over "1" when both occur.
			if (entries[index].indexOf("0") >= 0)
			{
				expectedMark = 1;
			}
			else if (entries[index].indexOf("1") >= 0)
			{
				expectedMark = 0;
			}
			else
			{
				firstMatched = false;
			}
			break;
		}
		int other = 0;
		while (other < length)
		{
			if (!isNumberedEntry(second, entries[other]))
			{
				other++;
				continue;
			}
			if (entries[other].indexOf("7") >= 0)
			{
				specialMarked = true;
			}
			// Example: "ab0" sets expectedMark to 1, so second "cd" passes only if its entry, such
			// as "cd1", contains "1".
			if (entries[other].indexOf(new StringBuffer().append("").append(expectedMark).toString()) >= 0)
			{
				secondMatched = true;
			}
			else
			{
				secondMatched = false;
			}
			break;
		}
		if (firstMatched && secondMatched)
		{
			return true;
		}
		return false;
	}

	/**
	 * True when both names carry the current target mark.
	 */
	private boolean isSameMarkPair(String first, String second)
	{
		int length = entries.length;
		firstMatched = false;
		secondMatched = false;
		int index = 0;
		while (index < length)
		{
			if (!isNumberedEntry(first, entries[index]))
			{
				index++;
				continue;
			}
			if (entries[index].indexOf("7") >= 0)
			{
				specialMarked = true;
			}
			// indexOf tests for containment, so with targetMark 2 both "ab2" and "cd12" count as
			// marked.
			if (entries[index].indexOf(new StringBuffer().append("").append(targetMark).toString()) >= 0)
			{
				firstMatched = true;
			}
			else
			{
				firstMatched = false;
			}
			break;
		}
		int other = 0;
		while (other < length)
		{
			if (!isNumberedEntry(second, entries[other]))
			{
				other++;
				continue;
			}
			if (entries[other].indexOf("7") >= 0)
			{
				specialMarked = true;
			}
			if (entries[other].indexOf(new StringBuffer().append("").append(targetMark).toString()) >= 0)
			{
				secondMatched = true;
			}
			else
			{
				secondMatched = false;
			}
			break;
		}
		if (firstMatched && secondMatched)
		{
			return true;
		}
		return false;
	}

	/**
	 * Picks a value by comparing a roll of 1..100 against the thresholds
	 * in the configuration table.
	 */
	private static int randomWeightedValue()
	{
		int result = 0;
		int roll;
		// roll is randomInt(100) plus one. config[52..56] act as rising cutoffs tested in order,
		// each paired with the value in config[46..50]. Example: cutoffs "30" and "60" return
		// config[46] for roll 10 and config[47] for roll 45.
		if ((roll = randomInt(100) + 1) < Integer.parseInt(config[52]))
		{
			return Integer.parseInt(config[46]);
		}
		if (roll < Integer.parseInt(config[53]))
		{
			return Integer.parseInt(config[47]);
		}
		if (roll < Integer.parseInt(config[54]))
		{
			return Integer.parseInt(config[48]);
		}
		if (roll < Integer.parseInt(config[55]))
		{
			return Integer.parseInt(config[49]);
		}
		if (roll < Integer.parseInt(config[56]))
		{
			return Integer.parseInt(config[50]);
		}
		// Rolls at or above the cutoff in config[56] fall through to the fixed value 8.
		return 8;
	}

	private static boolean randomChance()
	{
		int result = 0;
		int roll;
		// True only when the roll is below the cutoff in config[45].
		if ((roll = randomInt(100) + 1) < Integer.parseInt(config[45]))
		{
			return true;
		}
		return false;
	}

	/**
	 * Cuts the trailing number off an entry such as "name12".
	 */
	private static String stripTrailingNumber(String entry)
	{
		// Finds the rightmost digit that follows a non-digit and keeps the text before it. "abc12"
		// gives "abc". The loop stops at index 2, so an entry such as "a1", or one with no such
		// digit, returns the "NOTPOSSIBLE" marker.
		for (int index = entry.length() - 1; index > 1; index--)
		{
			if (Character.isDigit(entry.charAt(index)) && !Character.isDigit(entry.charAt(index - 1)))
			{
				return entry.substring(0, index);
			}
		}
		return "NOTPOSSIBLE";
	}

	/**
	 * True when the entry is the name directly followed by a digit.
	 */
	private static boolean isNumberedEntry(String name, String entry)
	{
		// The length test keeps charAt in range. "ab" matches "ab3" but not "abc3" or "ab".
		if (name.length() < entry.length() && entry.startsWith(name) && Character.isDigit(entry.charAt(name.length())))
		{
			return true;
		}
		return false;
	}

	private void updateEpisodeEnd()
	{
		// Animates for the first 20 calls. blinkCounter must be under 21 on entry, and
		// drawPressKey also raises it. The palette 2 - (n/2)%3 runs 2,1,1,0,0,2,2… and is reset to
		// 0 so that later text uses the default palette.
		if (++blinkCounter < 21)
		{
			episodeFont.setPalette(2 - blinkCounter / 2 % 3);
			drawBackground(false);
			episodeFont.drawText(texts[290], 64, 46, 17);
			episodeFont.drawText(texts[276], 64, 82, 17);
			episodeFont.setPalette(0);
			return;
		}
		// After the animation, adds 50 to the bonus, submits and saves the score, then clears the
		// bonus before moving to state 8, which paintState forwards to 39.
		bonusPoints += 50;
		submitScore(playerName, totalPoints[0], bonusPoints);
		saveRecords(false);
		bonusPoints = 0;
		syncProgress(true);
		setState(8);
		resumeGame = false;
	}

	private static void drawMessageMenu()
	{
		clearScreen();
		messageShown = true;
		redraw = true;
		for (int index = 0; index < messageMenu.length; index++)
		{
			// Labels are centred at x 64 with rows 15 pixels apart, starting at y 20.
			String label = texts[messageMenu[index]];
			if (index == menuIndex) {}
			font.setPalette(0);
			font.drawString(graphics, label, 64, 20 + index * 15, 3);
			font.setPalette(0);
		}
		drawSoftKeys(226, 221);
	}

	private static void applyRoundBonus()
	{
		// The gain depends on the last in-game state that setState recorded. 55 and 62 give 9 and
		// 6, and 71 to 73 give 5 and 3. Any other state leaves the points and the state unchanged.
		if (lastGameState == 55)
		{
			roundGain[0] = 9;
			roundGain[1] = 6;
			totalPoints[0] += roundGain[0];
			totalPoints[1] += roundGain[1];
			setState(59);
			return;
		}
		if (lastGameState == 62)
		{
			roundGain[0] = 9;
			roundGain[1] = 6;
			totalPoints[0] += roundGain[0];
			totalPoints[1] += roundGain[1];
			setState(59);
			return;
		}
		if (lastGameState == 71 || lastGameState == 73 || lastGameState == 72)
		{
			roundGain[0] = 5;
			roundGain[1] = 3;
			totalPoints[0] += roundGain[0];
			totalPoints[1] += roundGain[1];
			setState(59);
		}
	}

	public final void paint(Graphics g)
	{
		// Helpers draw through this static field, so they only work during a paint call.
		graphics = g;
		if (showDebugMark)
		{
			g.setColor(16711680);
			g.drawString("C", 10, 10, 20);
		}
		// fullRedraw clears painted; the block below then clears fullRedraw, so a full redraw is a
		// one-shot request.
		if (fullRedraw)
		{
			painted = false;
		}
		paintState();
		// Counts down once per paint and stops at zero.
		if (paintCountdown > 0)
		{
			paintCountdown--;
		}
		if (!painted)
		{
			fullRedraw = false;
			painted = true;
		}
	}

	private void paintState()
	{
		// Unlisted state numbers draw nothing but still count a frame.
		switch (state)
		{
			case 0:
				initSplash();
				break;
			case 1:
				drawDisclaimer();
				break;
			case 4:
				updateState4();
				break;
			case 5:
				updateSplash();
				break;
			case 6:
				drawLoadingBackground();
				updateLoading();
				break;
			case 7:
				drawTitle();
				break;
			case 8:
				// State 8 does nothing but hand over to 39, so setState(8) reaches 39 one paint
				// later.
				setState(39);
				break;
			case 9:
				menuNeedsReset = false;
				drawMenu(mainMenu, 1);
				break;
			case 10:
				drawMenu(optionsMenu, 2);
				break;
			case 11:
				drawMenu(soundMenu, 3);
				break;
			case 12:
				drawMenu(levelMenu, 4);
				break;
			case 13:
				{
					boolean exitIgp;
					// Several igpSource values share the same argument to InGamePromotion.update.
					// Its return value decides below whether to leave this state.
					switch (igpSource)
					{
						case 3:
						case 13:
							exitIgp = InGamePromotion.update(21);
							break;
						case 5:
						case 15:
							exitIgp = InGamePromotion.update(23);
							break;
						case 6:
						case 17:
						case 18:
							exitIgp = InGamePromotion.update(25);
							break;
						case 7:
						case 16:
							exitIgp = InGamePromotion.update(24);
							break;
						case 9:
						case 14:
							exitIgp = InGamePromotion.update(32);
							break;
						case 19:
							exitIgp = InGamePromotion.update(26);
							break;
						default:
							exitIgp = InGamePromotion.update(0);
							break;
					}
					try
					{
						System.out.println("IGP Exit");
						InGamePromotion.paint(graphics);
					}
					catch (Exception e)
					{
						System.out.println("Exception Thrown in IGP");
					}
					// When a link has been requested, this calls playTrack(0) and opens the link
					// on a new thread, so the paint call returns without waiting for it.
					if (InGamePromotion.urlPlatformRequest != null)
					{
						System.out.println(new StringBuffer().append("IGP.URLPlatformRequest:   ").append(InGamePromotion.urlPlatformRequest)
								.toString());
						playTrack(0);
						try
						{
							// opens the requested link, then closes the application
							new Thread()
							{
								public final void run()
								{
									try
									{
										((MIDlet) GloftDCDL.instance).platformRequest(InGamePromotion.urlPlatformRequest);
										int i = 0;
										GloftDCDL.instance.destroyApp(true);
										return;
									}
									catch (Exception e)
									{
										return;
									}
								}
							}.start();
						}
						catch (Exception e) {}
					}
					// Leaving goes back through state 8, which then moves to 39.
					if (exitIgp)
					{
						playTrack(0);
						setState(8);
					}
					break;
				}
			case 14:
				drawMenu(nameMenu, 5);
				drawSoftKeys(226, 221);
				// The hint shows only when the second item is highlighted, the name is shorter
				// than 3 characters or has '#' at position 1, and the first input slot is -1. The
				// length test runs first, which keeps charAt(1) in range. The clip limits drawing
				// to the bottom-left strip and is then set back to the full screen.
				if (menuIndex == 1 && (playerName.length() < 3 || playerName.charAt(1) == '#') && nameInput[0][0] == -1)
				{
					graphics.setClip(0, 160 - font.getFontHeight() - 3, 64, font.getFontHeight() + 3);
					drawNameHint();
					graphics.setClip(0, 0, 128, 160);
				}
				break;
			case 15:
				updateState15();
				break;
			case 16:
				updateState16();
				break;
			case 20:
				drawMenu(settingsMenu, 14);
				break;
			case 21:
				updateState21();
				break;
			case 22:
				// States 21 and 22 share one routine, as do 59 and 67, and 71 and 73 below.
				updateState21();
				break;
			case 23:
				updateState23();
				break;
			case 24:
				updateState24();
				break;
			case 28:
				drawScrollMenu(levelMenu, 4);
				break;
			case 32:
				drawScrollMenu(playMenu, 223);
				break;
			case 33:
				updateEpisodeEnd();
				break;
			case 35:
				updateState35();
				break;
			case 38:
				updateState38();
				break;
			case 39:
				updateState39();
				break;
			case 48:
				updateState48();
				break;
			case 49:
				if (resumeGame) {}
				updateState49();
				break;
			case 50:
				updateState50();
				break;
			case 51:
				updateState51();
				break;
			case 52:
				updateState52();
				break;
			case 53:
				updateState53();
				break;
			case 54:
				updateState54();
				break;
			case 55:
				updateState55();
				break;
			case 56:
				updateState56();
				break;
			case 57:
				updateState57();
				break;
			case 58:
				updateState58();
				break;
			case 59:
			case 67:
				updateState59();
				break;
			case 60:
				updateState60();
				break;
			case 62:
				updateState62();
				break;
			case 63:
				updateState63();
				break;
			case 64:
				updateState64();
				break;
			case 65:
				updateState65();
				break;
			case 66:
				updateState66();
				break;
			case 68:
				updateState68();
				break;
			case 69:
				updateState69();
				break;
			case 70:
				updateState70();
				break;
			case 71:
			case 73:
				updateState71();
				break;
			case 72:
				updateState72();
				break;
			case 75:
				updateState75();
				break;
			case 76:
				updateState76();
				break;
			case 77:
				updateState77();
				break;
			case 78:
				updateState78();
				break;
			case 79:
				drawMessageMenu();
				break;
			default:
				break;
		}
		frameCounter++;
	}

	private static final void clearScreen()
	{
		fillScreen(0);
	}

	private static final void fillScreen(int color)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 160);
	}

	private static void setState(int newState)
	{
		// remember the last in-game state
		if (state >= 50 && state <= 76 || state == 78)
		{
			lastGameState = state;
		}
		if (newState == 32)
		{
			playTrack(currentTrack);
		}
		previousState = state;
		state = newState;
		stateFrame = 0;
		// Coming back from state 48 keeps the highlighted menu item; every other transition resets
		// it.
		if (previousState != 48)
		{
			menuIndex = 0;
		}
		loadStep = 0;
		if (state == 32)
		{
			setCountdown(3);
		}
		// playScroll survives only when entering or leaving state 32.
		if (state != 32 && previousState != 32)
		{
			playScroll = 0;
		}
		stateStartTime = System.currentTimeMillis();
	}

	private static void initSplash()
	{
		if (introSprite == null)
		{
			// Loads the title sprite from pack entry 0 and the splash sprite from entry 2.
			openPack("/s");
			titleSprite = new Sprite();
			titleSprite.load(readPackEntry(0), 0);
			splashSprite = new Sprite();
			splashSprite.load(readPackEntry(2), 0);
			closePack();
		}
		clearScreen();
		setState(5);
	}

	private void drawTitle()
	{
		// After one full draw, later frames clip to the strip at y 130–146 and repaint only the
		// prompt area.
		if (redraw)
		{
			titleSprite.paintFrame(graphics, 4, 64, 80, 0);
			drawPressKey();
			redraw = false;
			return;
		}
		graphics.setClip(-36, 130, 200, 16);
		titleSprite.paintFrame(graphics, 4, 64, 80, 0);
		drawPressKey();
	}

	private static void drawPressKey()
	{
		String text = texts[207];
		smallFont.updateStringSize(text.getBytes());
		// blink the prompt
		if (blinkCounter % 9 > 3)
		{
			smallFont.drawString(graphics, text, 64, 131, 17);
		}
		blinkCounter++;
	}

	private static void drawDisclaimer()
	{
		// The text is drawn once when redraw is set, and that also starts the timer. The move to
		// state 4 comes 2.5 seconds later.
		if (redraw)
		{
			clearScreen();
			font.lineSpacing = lineSpacing;
			wrappedText = font.wrapText(texts[291], 108, 160);
			font.drawWrappedText(graphics, texts[291].getBytes(), wrappedText, 64, 80, 0, -1, 3);
			timerStart = System.currentTimeMillis();
			redraw = false;
		}
		if (System.currentTimeMillis() - timerStart > 2500L)
		{
			setState(4);
			redraw = true;
		}
	}

	private void updateSplash()
	{
		if (splashFirstFrame)
		{
			clearScreen();
			splashFirstFrame = false;
		}
		if (loadStep <= 8)
		{
			// Draws loadStep+1 tiles 16 pixels apart, with at most 9 tiles covering x 0 to 128.
			for (int index = 0; index <= loadStep; index++)
			{
				splashSprite.paintFrame(graphics, 29, index * 16, 160 - splashSprite.getFrameHeight(29) - splashSprite.getFrameHeight(0) - 1, 0);
			}
		}
		// load the next chunk in step with the animation
		if (splashSprite.getAnimFrame(0) == loadStep * splashSprite.getAnimLength(0) / 8)
		{
			// Each chunk loads when the animation reaches loadStep/8 of its length; with length 40
			// that is frames 0, 5, 10 and so on. Because loadNextStep raises loadStep, every chunk
			// loads once.
			loadNextStep();
		}
		splashSprite.paintAnim(0, graphics, 64, 160, false);
		// Moves to state 1 once the animation ends.
		if (splashSprite.isAnimDone(0))
		{
			setState(1);
			redraw = true;
		}
	}

	private void updateLoading()
	{
		drawGradient(0, 85, 106, 12, 33, 66);
		smallFont.setPalette(0);
		loadingSprite.paintAnim(0, graphics, 64, 140, false);
		smallFont.drawString(graphics, texts[203], 64, 140, 17);
		graphics.setColor(660007);
		graphics.fillRect(0, 40, 128, 40);
		// When the loading animation completes, it advances to the next tip and restarts.
		if (loadingSprite.getAnimFrame(0) == loadingSprite.getAnimLength(0))
		{
			nextLoadingTip();
			loadingSprite.resetAnim(0);
		}
		// Tip text is drawn only for indices of 282 and above.
		if (loadingTipIndex >= 282)
		{
			wrappedText = smallFont.wrapText(texts[loadingTipIndex].toUpperCase(), 148, 40);
			smallFont.drawWrappedText(graphics, texts[loadingTipIndex].toUpperCase().getBytes(), wrappedText, 10, 60, 0, -1, 6);
		}
		graphics.setColor(16383);
		drawSoftKeys(225, 225);
		// progress bar
		graphics.fillRect(64 - loadStep * 10, 140 + smallFont.getFontHeight() + 3, 2 * loadStep * 10, 2);
		if (loadStep >= 8)
		{
			// A new session goes to state 77; a saved or resumed game goes to state 50. The
			// session counters are reset either way.
			if (!savedGame && !resumeGame)
			{
				setState(77);
			}
			else
			{
				setState(50);
			}
			loadingTipIndex = 0;
			redraw = true;
			messageShown = false;
			timerStart = System.currentTimeMillis();
			roundStats[2] = 0;
			tipCounter = 0;
			resumeGame = false;
		}
	}

	private static void freeMenuSprites()
	{
		if (gameSprite != null)
		{
			gameSprite = null;
		}
		if (menuSprite != null)
		{
			menuSprite = null;
		}
		if (menuIconSprite != null)
		{
			menuIconSprite = null;
		}
		// levelSprites must already be allocated by loadStep 4.
		for (int index = 0; index < 9; index++)
		{
			levelSprites[index] = null;
		}
		levelSprite = null;
	}

	private void loadNextStep()
	{
		// Steps 0, 5 and 8 load nothing, but loadStep still rises after every call.
		switch (loadStep)
		{
			case 1:
				random = new Random();
				openPack("/sc");
				sceneSprite = new Sprite();
				sceneSprite.load(readPackEntry(0), 0);
				sceneBackSprite = new Sprite();
				sceneBackSprite.load(readPackEntry(2), 0);
				sceneFrontSprite = new Sprite();
				sceneFrontSprite.load(readPackEntry(3), 0);
				closePack();
				openPack("/f");
				smallFont = new Sprite();
				smallFont.load(readPackEntry(0), 0);
				font = new Sprite();
				font.load(readPackEntry(1), 0);
				closePack();
				break;
			case 2:
				{
					Object pending = null;
					byte[] fontData = null;
					try
					{
						InputStream resourceAsStream;
						// The whole file is read in a single read sized by available(). If it
						// fails, fontData stays null and both fonts get a null map.
						fontData = new byte[(resourceAsStream = getClass().getResourceAsStream("/font.bin"))
								.available()];
						resourceAsStream.read(fontData);
					}
					catch (Exception e) {}
					// Both fonts share the same map array.
					smallFont.fontMap = fontData;
					font.fontMap = fontData;
					smallFont.lineSpacing = lineSpacing;
					texts = loadStrings("/strings01.str");
					for (int index = 0; index < 8; index++)
					{
						menuLabels[index] = texts[240 + index * 2].toUpperCase();
					}
					optionLabels = new String[5];
					for (int index = 0; index < 5; index++)
					{
						optionLabels[index] = texts[271 + index];
					}
					loadMenuResources();
					break;
				}
			case 3:
				openPack("/m");
				if (menuSprite == null)
				{
					menuSprite = new Sprite();
					menuSprite.load(readPackEntry(0), 0);
				}
				if (menuIconSprite == null)
				{
					menuIconSprite = new Sprite();
					menuIconSprite.load(readPackEntry(1), 0);
				}
				break;
			case 4:
				openPack("/l");
				levelSprites = new Sprite[9];
				for (int index = 0; index < 9; index++)
				{
					levelSprites[index] = new Sprite();
					// Level sprites come from the pack entries named in levelSpriteIds, the
					// loading animation from entry 10 and the level sprite from entry 9.
					levelSprites[index].load(readPackEntry(levelSpriteIds[index]), 0);
				}
				loadingSprite = new Sprite();
				loadingSprite.load(readPackEntry(10), 0);
				levelSprite = new Sprite();
				levelSprite.load(readPackEntry(9), 0);
				closePack();
				break;
			case 6:
				prepareGame();
				break;
			case 7:
				{
					// Records are saved before being reloaded and synced.
					saveRecords(false);
					loadRecords();
					syncProgress(false);
					break;
				}
			default:
				break;
		}
		loadStep++;
	}

	private static void loadMenuResources()
	{
		// The image is loaded once. A load failure is ignored and leaves it null.
		if (!newShown)
		{
			try
			{
				if (newImage == null)
				{
					newImage = Image.createImage("/NEW.png");
				}
			}
			catch (Exception e) {}
		}
		openPack("/m");
		// Sprites are created only when null, so repeated calls reuse the ones already loaded.
		if (menuSprite == null)
		{
			menuSprite = new Sprite();
			menuSprite.load(readPackEntry(0), 0);
		}
		if (menuIconSprite == null)
		{
			menuIconSprite = new Sprite();
			menuIconSprite.load(readPackEntry(1), 0);
		}
	}
}
