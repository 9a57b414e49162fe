/*
 * Runs the game's canvas and a frame loop that repaints, advances timed states and handles pause
 * and resume, and it also keeps the save record, high-score table, sound requests and resource
 * loading in static fields shared by all these methods. The run loop calls tickState, which moves
 * timed states on, while hideNotify and showNotify stop and replay sound through playSound and the
 * SoundPlayer queue. Save data is packed into a fixed 144-byte layout by buildSaveData, unpacked
 * by loadSaveData, and written or read through persistRecordStore. Scores go through submitScore
 * into the sorted frameData table, and resource packs are read into cellIndexes and mapData.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
	public static boolean paused2;
	public static boolean running = true;
	public static boolean needsRedraw;
	public static boolean running2 = true;
	public static int baseValue = 13;
	public static boolean needsRedraw2;
	public static boolean exiting;
	public static int stateCounter = 0;
	public static int[] scores = {0, 0};
	public static boolean pendingFlag;
	public static boolean displayFlag;
	public static boolean updateFlag;
	public static String[] textLines;
	/**
	 * Written to and read from save byte 8, masked to 0..255, so a stored -1 comes back as 255.
	 */
	public static int activeSlot = -1;
	public static int difficulty2 = 1;
	public static int phase = 0;
	public static boolean[] levelFlags = {true, false, false, false, false, false, false, false, false};
	public static int[][] positions = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
	public static int roundIndex;
	public static int computerScore;
	public static int animationFrame;
	public static boolean[] achieved;
	public static boolean paintDone;
	public static char inputChar;
	public static long startTime;
	public static final char[][] charTable;
	public static Random random;
	public static char[] charWidths;
	private static Image image;
	private static BitmapFont[] fonts;
	private static BitmapFont smallFont;
	private static BitmapFont cursorSprite5;
	public static int columnCount;
	public static int col1X;
	public static int cellWidth;
	public static int cellHeight;
	public static int cellGap;
	public static int colorIndex;
	public static int padY;
	public static int marginY;
	public static String[] highScoreNames;
	public static int[] highScoreValues;
	public static int[] highLevels;
	public static String playerName;
	public static boolean finished2;
	public static int insertSlot;
	public static int[] turnOrder;
	/**
	 * Score table of 11 rows: bytes 0-5 hold the name, 6-7 the score and 8-9 the level, both
	 * little-endian, and -1 in byte 0 marks an empty row.
	 */
	public static byte[][] frameData;
	public static int lastKey2;
	public static int delayFrames;
	public static int repeatLimit;
	public static int[] cellIndexes;
	public static byte[][] mapData;
	public static InputStream resourceStream;
	public static Graphics graphics;
	/**
	 * Current game state; tickState, hideNotify and resumeSoundAfterInterrupt choose their
	 * behaviour by its value.
	 */
	public static int levelIndex;
	public static boolean aborted;
	public static int lineGap;
	public static String[] messages;
	public static boolean paused;
	public static boolean bonusReady;
	public static boolean answersDone;
	public static boolean forceTick;
	public static long frameStartMillis;
	public static long lastMillis;
	public static long interval;
	public static long lastFrameMillis;
	public static int flashTimer;
	public static boolean stateBusy;
	/**
	 * Indexed by sound number; an entry of -1 makes playSound and stopSound ignore that sound.
	 */
	public static final int[] keyMap;
	public static SoundPlayer pageLoader;
	public static int activeIndex;

	/**
	 * Headers sit at y = columnCount and the rule line at y = colorIndex; row i is drawn at padY +
	 * i * marginY, so with padY 40 and marginY 10 the fifth row lands at 80.
	 */
	private static void drawScoreTable() {

		loadLayout();
		clearScreen();

		drawMessages(0xe1, 0xdd);
		smallFont.setAnchor(0);
		// 0x14 is Graphics.TOP | Graphics.LEFT, the same anchor the table rows use.
		smallFont.drawText(graphics, messages[234], col1X, columnCount, 0x14);
		smallFont.drawText(graphics, messages[235], cellWidth, columnCount, 0x14);
		smallFont.drawText(graphics, messages[268], cellHeight, columnCount, 0x14);
		smallFont.drawText(graphics, messages[269], cellGap, columnCount, 0x14);
		graphics.setColor(0xFFFFFF);
		graphics.drawLine(0, colorIndex, 128, colorIndex);
		smallFont.setAnchor(0);
		for (int i = 0; i < 10; i++) {
			if (highScoreNames[i] != null) {
				smallFont.drawText(graphics, (new StringBuffer()).append("").append(i + 1).toString(), col1X, padY
						+ (i * marginY), Graphics.TOP | Graphics.LEFT);
				smallFont
						.drawText(graphics, (new StringBuffer()).append(highScoreNames[i].toUpperCase()).toString(),
								cellWidth, padY + (i * marginY), Graphics.TOP | Graphics.LEFT);
				smallFont.drawText(graphics, (new StringBuffer()).append("").append(highScoreValues[i]).toString(),
						cellHeight, padY + (i * marginY), Graphics.TOP | Graphics.LEFT);
				smallFont.drawText(graphics, (new StringBuffer()).append("").append(highLevels[i]).toString(),
						cellGap, padY + (i * marginY), Graphics.TOP | Graphics.LEFT);
			} else {
				// An empty slot still shows its rank, with dashes in the other three columns.
				smallFont.drawText(graphics, (new StringBuffer()).append("").append(i + 1).toString(), col1X, padY
						+ (i * marginY), Graphics.TOP | Graphics.LEFT);
				smallFont.drawText(graphics, "----", cellWidth, padY + (i * marginY), Graphics.TOP | Graphics.LEFT);
				smallFont.drawText(graphics, "---", cellHeight, padY + (i * marginY), Graphics.TOP | Graphics.LEFT);
				smallFont.drawText(graphics, "---", cellGap, padY + (i * marginY), Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Keeps only the low 16 bits, low byte first: 300 becomes {0x2C, 0x01}, and 70000 wraps to
	 * 4464.
	 */
	private static byte[] shortToBytes(int shortvalue) {
		byte[] b = new byte[2];
		b[0] = (byte) (shortvalue & 0xff);
		b[1] = (byte) ((shortvalue >> 8) & 0xff);
		return b;
	}

	private static int bytesToShort(byte[] b) {
		int bigVal = 0x0;
		// Both bytes are masked before shifting so that a negative byte does not sign-extend;
		// {0x2C, 0x01} gives 300, and the result always lies in 0..65535.
		bigVal = (bigVal & 0xffffff00) | (((int) b[0]) & 0xff);
		bigVal = (bigVal & 0xffff00ff) | (((int) b[1]) & 0xff) << 8;
		return bigVal;
	}

	/**
	 * Layout: name 6, score 2, activeSlot, difficulty2, animationFrame, turn order, second score
	 * 2, roundIndex, achievement flags, computerScore 2, 110 table bytes, finished flag and
	 * insertSlot; with 7 turn entries and 9 flags this fills all 144 bytes.
	 */
	private static byte[] buildSaveData() {
		byte[] outputbytes = new byte[144];
		int offset = 0;

		byte[] b_playerName = new byte[6];
		// playerName must encode to at most 6 bytes, or the copy into b_playerName throws.
		byte[] x = playerName.getBytes();

		int i = 0;
		for (i = 0; i < x.length; i++)
			b_playerName[i] = x[i];

		// pad the name to 6 bytes
		while (i < 6) {
			b_playerName[i] = '#';
			i++;
		}
		for (i = 0; i < b_playerName.length; i++) {
			outputbytes[offset++] = b_playerName[i];
		}

		byte[] b_score = shortToBytes(scores[0]);

		for (i = 0; i < b_score.length; i++)
			outputbytes[offset++] = b_score[i];

		outputbytes[offset++] = (byte) (activeSlot & 0xFF);
		outputbytes[offset++] = (byte) (difficulty2 & 0xFF);
		outputbytes[offset++] = (byte) (animationFrame & 0xFF);

		for (i = 0; i < turnOrder.length; i++)
			outputbytes[offset++] = (byte) (turnOrder[i] & 0xFF);

		b_score = shortToBytes(scores[1]);

		for (i = 0; i < b_score.length; i++)
			outputbytes[offset++] = b_score[i];

		outputbytes[offset++] = (byte) roundIndex;

		for (i = 0; i < achieved.length; i++)
			outputbytes[offset++] = (byte) ((achieved[i] ? 1 : 0) & 0xFF);

		outputbytes[offset++] = (byte) (computerScore & 0xFF);
		outputbytes[offset++] = (byte) ((computerScore >> 8) & 0xFF);

		// Builds an empty table first, so a save made before any score is submitted still has 110
		// bytes to copy.
		if (frameData == null)
			clearRecordTable();
		// Only columns 0-9 of each row are saved; column 10, which clearRecordTable also fills, is
		// left out.
		for (int row = 0; row < 11; row++)
			for (int col = 0; col < 10; col++)
				outputbytes[offset++] = frameData[row][col];
		if (finished2)
			outputbytes[offset++] = (byte) (0x01);
		else
			outputbytes[offset++] = (byte) (0x00);
		outputbytes[offset] = (byte) insertSlot;
		return outputbytes;
	}

	/**
	 * Must read fields in exactly the order buildSaveData wrote them, and turnOrder, achieved and
	 * frameData must already be allocated.
	 */
	private static void loadSaveData(byte[] inputbytes) {
		int offset = 0;
		int i = 0;
		byte[] b_playerName = new byte[6];
		for (i = 0; i < 6; i++, offset++)
			b_playerName[i] = inputbytes[offset];
		playerName = new String(b_playerName);
		// The name is cut at the '#' padding only when the first '#' is past position 0.
		if (playerName.indexOf('#') > 0)
			playerName = playerName.substring(0, playerName.indexOf('#'));
		byte[] b_score = new byte[2];
		for (i = 0; i < 2; i++, offset++)
			b_score[i] = inputbytes[offset];
		scores[0] = bytesToShort(b_score);
		activeSlot = inputbytes[offset++] & 0xFF;

		difficulty2 = inputbytes[offset++] & 0xFF;
		byte b_phase;
		// Runs once, so it just reads the single animationFrame byte.
		for (b_phase = 0; b_phase < 1; b_phase++, offset++)
			animationFrame = inputbytes[offset] & 0xFF;

		for (i = 0; i < 7; i++, offset++)
			turnOrder[i] = inputbytes[offset] & 0xFF;

		b_score = new byte[2];
		for (i = 0; i < 2; i++, offset++)
			b_score[i] = inputbytes[offset];
		scores[1] = bytesToShort(b_score);

		roundIndex = inputbytes[offset++] & 0xFF;

		int[] x = new int[9];
		for (i = 0; i < achieved.length; i++, offset++) {
			x[i] = inputbytes[offset] & 0xFF;
			if (x[i] == 0)
				achieved[i] = false;
			else
				achieved[i] = true;
		}

		computerScore = inputbytes[offset++] & 0xFF;
		// computerScore is rebuilt little-endian from the two bytes buildSaveData split it into.
		computerScore += (inputbytes[offset++] & 0xFF) << 8;

		for (int row = 0; row < 11; row++)
			for (int col = 0; col < 10; col++)
				frameData[row][col] = inputbytes[offset++];
		if (inputbytes[offset++] == 0x01)
			finished2 = true;
		else
			finished2 = false;
		// The byte is stored signed, so an insertSlot of -1 saved as 0xFF returns as -1.
		insertSlot = inputbytes[offset];
	}

	/**
	 * Allocates the table only when it is missing, then marks every cell -1 so every row reads as
	 * empty.
	 */
	private static void clearRecordTable() {

		if (frameData == null)
			frameData = new byte[11][11];
		for (int row = 0; row < 11; row++)
			for (int col = 0; col < 11; col++)
				frameData[row][col] = -1;

	}

	/**
	 * Empties the bottom row so that the row pushed out of the table by insertIntoTable is an
	 * empty one.
	 */
	private static void clearLastEntry() {
		for (int i = 0; i < 10; i++)
			frameData[10][i] = -1;
	}

	/**
	 * The name is padded with spaces to 6 characters, and score and level are stored low byte
	 * first; while insertSlot is still -1 a new ranked row is added, and otherwise the score is
	 * added to the row this game already holds.
	 */
	private static void submitScore(String playerName, int score, int completedLevel) {
		byte[] newGameData = new byte[10];

		for (int i = 0; i < 6; i++) {
			if (i < playerName.length())
				newGameData[i] = (byte) playerName.charAt(i);
			else
				newGameData[i] = (byte) ' ';
		}
		byte[] temp = shortToBytes(score);
		newGameData[6] = temp[0];
		newGameData[7] = temp[1];

		temp = shortToBytes(completedLevel);
		newGameData[8] = temp[0];
		newGameData[9] = temp[1];

		int surveyCleared = -1;
		if ((surveyCleared = getInsertSlot()) == -1) {
			clearLastEntry();
			insertIntoTable(newGameData);
			return;
		}
		updateEntry(newGameData, surveyCleared);
	}

	/**
	 * Walks down the table and skips occupied rows with a higher score; at the first row with a
	 * lower or equal score, or an empty row, it swaps in the carried row and then carries the
	 * displaced one further down. Scores 500 and 300 with 400 added give 500, 400, 300, with
	 * insertSlot set to 1.
	 */
	private static void insertIntoTable(byte[] newGameData) {
		for (int i = 0; i < 11; i++) {
			byte[] tmp = new byte[2];
			tmp[0] = newGameData[6];
			tmp[1] = newGameData[7];
			int currSurveyScore = bytesToShort(tmp);
			tmp[0] = frameData[i][6];
			tmp[1] = frameData[i][7];
			int surveyScore = bytesToShort(tmp);
			if (frameData[i][0] != -1) {
				if (currSurveyScore < surveyScore)
					continue;
			}

			// Only the first placement is recorded; the later swaps move displaced rows and must
			// not change the player's slot.
			if (insertSlot == -1)
				insertSlot = i;
			for (int j = 0; j < 10; j++) {
				byte saveTmp = frameData[i][j];
				frameData[i][j] = newGameData[j];
				newGameData[j] = saveTmp;
			}

		}
	}

	private static String bytesToString(byte[] tmp) {
		byte[] playerName = new byte[6];
		for (int i = 0; i < 6; i++)
			playerName[i] = tmp[i];
		return new String(playerName);
	}

	private static int getInsertSlot() {

		return insertSlot;
	}

	/**
	 * Adds the new score to the stored one and takes the new name and level; 200 plus 150 gives
	 * 350, and sums above 65535 wrap to 16 bits.
	 */
	private static void updateEntry(byte[] newGameData, int selected_survey_index) {

		String newplayerName = bytesToString(newGameData);
		String oldPlayerName = bytesToString(frameData[selected_survey_index]);
		byte[] tmp = new byte[2];
		tmp[0] = frameData[selected_survey_index][6];
		tmp[1] = frameData[selected_survey_index][7];
		int surveyScore = bytesToShort(tmp);

		tmp[0] = newGameData[6];
		tmp[1] = newGameData[7];
		surveyScore += bytesToShort(tmp);
		byte[] temp = shortToBytes(surveyScore);

		for (int i = 0; i < 10; i++)
			frameData[selected_survey_index][i] = newGameData[i];
		frameData[selected_survey_index][6] = temp[0];
		frameData[selected_survey_index][7] = temp[1];
		// A higher total may outrank the rows above, so the row is moved up and insertSlot follows
		// it.
		bubbleEntryUp(selected_survey_index);
	}

	/**
	 * Swaps the row upward while the row above scores no more than it, so equal scores move up;
	 * insertSlot is set to the new position after each swap.
	 */
	private static void bubbleEntryUp(int currSurveyIndex) {
		for (int i = currSurveyIndex; i > 0; i--) {
			byte[] tmp = new byte[2];
			tmp[0] = frameData[i][6];
			tmp[1] = frameData[i][7];
			int currSurveyScore = bytesToShort(tmp);
			tmp[0] = frameData[i - 1][6];
			tmp[1] = frameData[i - 1][7];
			int prevSurveyScore = bytesToShort(tmp);
			if (prevSurveyScore > currSurveyScore)
				continue;
			for (int j = 0; j < 10; j++) {
				byte saveTmp = frameData[i][j];
				frameData[i][j] = frameData[i - 1][j];
				frameData[i - 1][j] = saveTmp;
			}
			insertSlot = i - 1;
		}

	}

	/**
	 * With levelMap false the last two achievement flags are kept; activeSlot and the score table
	 * are left unchanged.
	 */
	private static void resetSaveData(boolean levelMap) {
		playerName = "";
		scores[0] = 0;
		animationFrame = 0;
		scores[1] = 0;
		difficulty2 = 1;
		int i;
		if (levelMap)
			i = achieved.length;
		else
			i = achieved.length - 2;

		for (int j = 0; j < i; j++)
			achieved[j] = false;
		roundIndex = 0;

		for (int k = 0; k < turnOrder.length; k++)
			turnOrder[k] = -1;

	}

	/**
	 * Keeps one record in the "PLAYER_STATUS" store: saving overwrites the first record found or
	 * adds one, and loading reads the first record. Returns true only if a record was actually
	 * written or read.
	 */
	private static boolean persistRecordStore(boolean saveRecord) {
		boolean status = false;
		RecordStore cloud = null;
		try {
			cloud = RecordStore.openRecordStore("PLAYER_STATUS", true);
			RecordEnumeration recordEnumeration = cloud.enumerateRecords(null, null, false);
			if (saveRecord) {
				byte[] b = buildSaveData();
				if (recordEnumeration.hasNextElement())
					cloud.setRecord(recordEnumeration.nextRecordId(), b, 0, b.length);
				else
					cloud.addRecord(b, 0, b.length);
				status = true;
			} else if (recordEnumeration.hasNextElement()) {
				byte a[] = cloud.getRecord(recordEnumeration.nextRecordId());
				loadSaveData(a);
				status = true;
			}
			recordEnumeration.destroy();

		} catch (Exception exception) {

			exception.printStackTrace();

		}
		try {
			if (cloud != null) {
				cloud.closeRecordStore();
			}
		} catch (Exception exception1) {

		}
		return status;
	}

	/**
	 * Each pass repaints, runs tickState for states below 7 or when stateBusy or forceTick is set,
	 * and runs updateState2 once per request in paused2.
	 */
	public final void run() {
		while (aborted) {
			if (!paused) {
				// A gap of 750 ms or more since the last pass is treated as an interruption and
				// runs the same pause and resume handling as the platform callbacks.
				if ((System.currentTimeMillis() - lastMillis) >= 750) {
					hideNotify();
					showNotify();
				}
				lastMillis = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				if (levelIndex < 7 || stateBusy || forceTick) {
					tickState();
				}
				if (paused2) {
					updateState2();
					paused2 = false;
				}
				try {
					long cm2 = System.currentTimeMillis();
					// Aims for about 83 ms after the previous frame's start, never less than 10
					// ms, and then adds 100 ms: a frame that took 30 ms sleeps 53 + 100 ms.
					long nextTick = 83 + frameStartMillis - cm2;
					frameStartMillis = cm2;
					if (nextTick < 10) {
						nextTick = 10;
					}
					Thread.sleep(nextTick + 100);

				} catch (Exception e3) {
				}
			}
		}
		// Reached once aborted turns false, and closes the application.
		GloftDCDL.midlet.destroyApp(true);
	}

	/**
	 * States 1, 2 and 3 each move to the next state once interval ms have passed since
	 * lastFrameMillis; state 27 only increments flashTimer, once per tick after the interval.
	 */
	private static void tickState() {
		long curTime = System.currentTimeMillis();
		switch (levelIndex) {
			case 0:
			default:
				break;

			case 1:

				if ((curTime - lastFrameMillis) > interval) {
					setState(2);
				}
				break;

			case 2:

				if ((curTime - lastFrameMillis) > interval) {
					setState(3);
				}
				break;

			case 3:

				if ((curTime - lastFrameMillis) > interval) {
					setState(4);
				}
				break;

			case 27:
				if ((curTime - lastFrameMillis) > interval) {
					flashTimer++;
				}
				break;
		}
	}

	public final void hideNotify() {
		paused = true;
		lastKey2 = -1;
		delayFrames = 0;
		// Pausing in states 50-75 or 78 moves the game to state 32, except in state 65, and sets
		// exiting in all of them.
		if ((levelIndex >= 50 && levelIndex < 76) || levelIndex == 78) {
			if (levelIndex != 65)
				setState(32);
			exiting = true;
		}
		if (levelIndex == 76) {
			phase -= 1;
			paintDone = true;
		}
		stopSoundIfPlaying();

	}

	public final void showNotify() {
		paused = false;
		lastKey2 = -1;
		// Moves lastFrameMillis back by the time elapsed since it was set: with 1000 and a current
		// time of 1500 it becomes 500, so timed states measure 1000 ms elapsed.
		lastFrameMillis -= (System.currentTimeMillis() - lastFrameMillis);
		running2 = true;
		needsRedraw = true;
		needsRedraw2 = true;
		resumeSoundAfterInterrupt();
	}

	private static void stopSoundIfPlaying() {
		if (isSoundPlaying()) {
			stopSoundEffect();
		}

	}

	private static void resumeSoundAfterInterrupt() {

		// In these states no sound is replayed on resume.
		if (levelIndex != 32 && levelIndex != 12 && levelIndex != 14 && levelIndex != 15 && levelIndex != 16
				&& levelIndex != 21 && levelIndex != 22 && levelIndex != 23) {
			System.out.println("PLAY SOUND AFTER INTERRUPT" + activeIndex);
			playSound(activeIndex);
		}

	}

	/**
	 * Starts the sound thread at most once; a pageLoader that already exists returns before a
	 * second thread is created.
	 */
	private static void startSoundServer() {
		try {
			System.gc();
			if (pageLoader != null)
				return;
			pageLoader = new SoundPlayer();
			try {
				Thread thread = new Thread(pageLoader);
				thread.start();
			} catch (Exception exception) {
				System.out.println((new StringBuffer()).append("Exception in sound server load  ").append(
						exception).toString());
				return;
			}
		} catch (Exception exception1) {
			System.out.println((new StringBuffer()).append("Exception in sound server load  ").append(
					exception1).toString());
		}
	}

	public static void playSound(int soundindex) {
		if (soundindex < 0)
			return;
		if (keyMap[soundindex] == -1)
			return;
		if (!running)
			return;

		// Sounds 7, 8, 9 and 16 are not restarted while any sound is playing, and sound 20 is
		// handled the same way.
		if (((soundindex == 7) || (soundindex == 16) || (soundindex == 8) || (soundindex == 9))
				&& isSoundPlaying()) {
			System.out.println("title sound is still playing.........");
			return;
		}
		if (soundindex == 20 && (isSoundPlaying() || isSoundPlaying())) {
			System.out.println("applause sound is still playing.........");
			return;
		}

		// Sound 10 sets bonusReady and sound 11 clears it, and both mark answersDone, even when
		// pageLoader is null and nothing is queued afterwards.
		if (soundindex == 10) {
			answersDone = true;
			bonusReady = true;

		} else if (soundindex == 11) {
			answersDone = true;
			bonusReady = false;

		}

		if (running) {
			stopAllSounds();
			setInputDelay(3);
			if (pageLoader == null) {
				return;
			}
			System.out.println("coming inside....");
			SoundPlayer.queueSound(soundindex);
			// Remembers the queued sound so that showNotify can replay it after an interruption.
			activeIndex = SoundPlayer.pendingSound;
		}
	}

	private static void stopAllSounds() {
		System.out.println("StopAllSounds()");
		if (pageLoader == null)
			return;
		SoundPlayer.stopSound();
	}

	private static void stopSound(int soundindex) {
		System.out.println("StopSound(int index)");
		if (soundindex < 0)
			return;
		if (keyMap[soundindex] == -1) {
			return;
		}
		if (isSoundPlaying()) {
			stopSoundEffect();
		}
	}

	private static void stopSoundEffect() {
		if (!running) {
			return;
		}
		setInputDelay(3);
		System.out.println((new StringBuffer()).append("StopSound").toString());
		stopAllSounds();
	}

	private static boolean isSoundPlaying() {
		if (SoundPlayer.isPlayerReady())
			return true;
		else
			return false;
	}

	/**
	 * Format: a 2-byte little-endian count, then for each string a 2-byte length and that many
	 * bytes, each byte mapped to a char from 0 to 255. On failure it returns null or a partly
	 * filled array.
	 */
	private static String[] readStringTable(String path) {
		String arr[] = null;
		InputStream resourceStream1 = null;
		int i = 0;
		try {
			resourceStream1 = (path.getClass()).getResourceAsStream(path);
			byte abyte0[] = new byte[2];
			resourceStream1.read(abyte0);
			int y = readShort(abyte0);
			arr = new String[y];
			for (i = 0; i < y; i++) {
				abyte0 = new byte[2];
				resourceStream1.read(abyte0);
				int value = readShortAt(abyte0, 0);
				byte abyte1[] = new byte[value];
				resourceStream1.read(abyte1);
				StringBuffer regionString = new StringBuffer();
				regionString.setLength(value);
				for (int k = 0; k < value; k++)
					regionString.setCharAt(k, (char) (abyte1[k] & 0xff));

				arr[i] = regionString.toString();
			}
			resourceStream1.close();
		} catch (Exception exception) {
		}
		return arr;
	}

	private static int readShort(byte abyte0[]) {
		int i = abyte0[0] & 0xff | (abyte0[1] & 0xff) << 8;
		return i;
	}

	private static int readShortAt(byte abyte0[], int j) {
		int i = abyte0[j] & 0xff | (abyte0[j + 1] & 0xff) << 8;
		return i;
	}

	/**
	 * Reads a 2-byte count and then count 4-byte little-endian offsets; entry i is offsets[i+1] -
	 * offsets[i] bytes, so the last offset only marks the end. Offsets 0, 10, 10, 25 give entries
	 * of 10, none and 15 bytes.
	 */
	private static void loadResourceIndex(String path) {

		try {
			resourceStream = ("".getClass()).getResourceAsStream(path);
			repeatLimit = resourceStream.read() & 0xff;
			repeatLimit += (resourceStream.read() & 0xff) << 8;
			cellIndexes = new int[repeatLimit];
			for (int i = 0; i < repeatLimit; i++) {
				cellIndexes[i] = resourceStream.read() & 0xff;
				cellIndexes[i] += (resourceStream.read() & 0xff) << 8;
				cellIndexes[i] += (resourceStream.read() & 0xff) << 16;
				cellIndexes[i] += (resourceStream.read() & 0xff) << 24;
			}
			mapData = new byte[repeatLimit][];
			for (int i = 0; i < repeatLimit - 1; i++) {
				int j = cellIndexes[i + 1] - cellIndexes[i];
				// Zero-length entries stay null in mapData.
				if (j > 0) {
					mapData[i] = new byte[j];
					resourceStream.read(mapData[i]);
				}
			}
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the same header as loadResourceIndex but keeps only entry regionIndex, skipping the
	 * bytes of earlier entries; any other slot stays null.
	 */
	private static byte[] loadResourceEntry(String path, int regionIndex) {
		try {
			resourceStream = ("".getClass()).getResourceAsStream(path);
			repeatLimit = resourceStream.read() & 0xff;
			repeatLimit += (resourceStream.read() & 0xff) << 8;
			cellIndexes = new int[repeatLimit];
			for (int i = 0; i < repeatLimit; i++) {
				cellIndexes[i] = resourceStream.read() & 0xff;
				cellIndexes[i] += (resourceStream.read() & 0xff) << 8;
				cellIndexes[i] += (resourceStream.read() & 0xff) << 16;
				cellIndexes[i] += (resourceStream.read() & 0xff) << 24;
			}
			mapData = new byte[repeatLimit][];
			// read only the requested entry, skipping the ones before it
			for (int i = 0; i < repeatLimit - 1; i++) {
				int j = cellIndexes[i + 1] - cellIndexes[i];
				if (i == regionIndex) {
					if (j > 0) {
						mapData[i] = new byte[j];
						resourceStream.read(mapData[i]);
						break;
					}
				} else {
					resourceStream.skip(j);
				}

			}
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {

		}
		// Returns null when the entry is empty or when regionIndex is at or past count - 1.
		return mapData[regionIndex];
	}

	private static void releaseResources() {
		cellIndexes = null;
		mapData = null;
		repeatLimit = 0;
	}

	/**
	 * Only valid after loadResourceIndex and before releaseResources clears mapData.
	 */
	private static byte[] getResourceData(int dataIndex) {
		return mapData[dataIndex];
	}

	private static void showLoadingScreen() {
		String loadingString = messages[206];
		cursorSprite5.setAnchor(3);
		cursorSprite5.spacing = lineGap;

		// Wraps the text to the 128 by 160 area, and it is drawn centred on (64, 80), the centre
		// of that area.
		charWidths = cursorSprite5.wrapText(loadingString, 128, 160);
		clearScreen();
		cursorSprite5.drawWrapped(graphics, loadingString.getBytes(), charWidths, 64, 80, 0, -1, Graphics.VCENTER
				| Graphics.HCENTER);
		drawMessages(227, 228);

	}
}
