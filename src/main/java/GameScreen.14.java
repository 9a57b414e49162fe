/*
 * Builds round content for a canvas-based game: nine-letter boards scrambled from word lists,
 * arithmetic expressions over six random numbers with their precedence-correct value, and
 * chance-driven picks of a number or word. The chances come from percentages stored as strings in
 * the shared config table. generateExpression fills numbers, operands and exprOps and folds them
 * into targetValue, which pickResult then reads. buildPuzzle needs answerTypes from resetBoard,
 * and the word helpers need def, colLabels, altLabels, tileData and mediumQuestions loaded first.
 * All randomness goes through the static random field, so it must be set before any helper other
 * than generateExpression runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
	public static boolean paused2;
	public static int lineSpacing=13;
	private static Sprite cursorSprite;
	public static boolean evenRound, hasSeven, exiting;
	private static boolean firstPlayerTurn, backPressed;
	public static String playerNames[] = {"", "", "", "", "", "", "", ""};
	public static int counters[] = {0, 0, 0};
	public static int roundPoints[] = {0, 0}, scores[] = {0, 0};
	public static long startTime = 0, elapsedTime = 0;
	public static String answer1 = "", answer2 = "", player2Answer = "", bonusText = "";
	public static boolean flagQ, flagR, effectsOn, flagT;
	public static int currentPlayer = 0;
	public static int difficulty2 = 1;
	public static String currentWord = "";
	/**
	 * Eleven flags; only the first six start true.
	 */
	public static boolean[] slotFree = {true, true, true, true, true, true, false, false, false, false, false};
	public static boolean[] bottomAvailable = {true, false, false, false, false, false, false, false, false};
	public static char[] operators = {'+', '-', '/', '*'};
	public static int wordBank = 2;
	/**
	 * Per-slot letter type for the nine-slot board: buildPuzzle puts vowels in type 0 slots and
	 * consonants in type 1 slots, and leaves type 2 slots empty.
	 */
	public int answerTypes[];
	public int digitCount = 0, drawX = 0, drawY = 0;
	public boolean awaitingOperand = false;
	public static Random random;
	public int numbers[];
	public static int targetValue;
	public String operators2[] = {"+", "*", "-", "/"};
	public static int cycle;
	public static int bestDistance;
	public String def[], colLabels[], altLabels[];
	/**
	 * Working copy of the six numbers for precedence folding; a -1 after the last live operand
	 * marks its end.
	 */
	public int operands[];
	/**
	 * Operators between consecutive operands; the "" after the last live operator marks its end,
	 * and loops compare it by reference.
	 */
	public String exprOps[];
	public int altNumber = 0;
	public String opTemplate[] = {"+", "*", "-", "/"};
	public static int defaultState;
	public int cellCount;
	public static int scrollPos;
	private static int difficultyLevel;
	public static Graphics graphics;
	public static String[] mediumQuestions;
	/**
	 * Numeric settings stored as strings: 1–12 drive pickFromDictionary, 13–24 drive tierValue,
	 * 27–42 drive pickResult and pickBonusTier, and 60 + currentPlayer holds a per-player
	 * modifier.
	 */
	public static String config[];
	/**
	 * Rows of bytes read as unsigned 0–255 indexes into mediumQuestions; loadWordBanks fills rows
	 * 0–6.
	 */
	public static byte[][] tileData;
	public static SoundPlayer pageLoader;


	/**
	 * Swaps each position only with a strictly earlier one (randomInt(i - 1) gives 0..i-2), so the
	 * last slot of each pass always moves.
	 */
	private void shuffleNumbers() {
		for (int i = numbers.length; i > 1; i--) {
			int i2 = randomInt(i - 1);
			int temp = numbers[i2];
			numbers[i2] = numbers[i - 1];
			numbers[i - 1] = temp;
		}
	}

	private void shuffleOps() {
		for (int i = operators2.length; i > 1; i--) {
			int i2 = randomInt(i - 1);
			String temp = operators2[i2];
			operators2[i2] = operators2[i - 1];
			operators2[i - 1] = temp;
		}
	}

	/**
	 * Matches op by reference, so op must be one of the same string literals held in opTemplate or
	 * exprOps. Division truncates toward zero, and a zero divisor throws ArithmeticException. An
	 * unknown op yields 0.
	 */
	private static int applyOp(int v1, String op, int v2) {
		if (op == "*") {
			return (v1 * v2);
		} else if (op == "+") {
			return (v1 + v2);
		} else if (op == "-") {
			return (v1 - v2);
		} else if (op == "/") {
			return (v1 / v2);
		} else {
			return (0);
		}
	}

	/**
	 * Returns a value in 0..k-1; k must be positive.
	 */
	private static int randomInt(int k) {
		return (Math.abs(random.nextInt()) % k);
	}

	/**
	 * Draws r in 1..100 and returns targetValue exactly when r is below the difficulty's threshold
	 * plus modifier p, otherwise targetValue plus 0..24. Example: config[28] = 60, difficulty2 = 2
	 * and player modifier 1 give p = 10, so r of 1..69 returns the exact value. effectsOn and
	 * flagQ are one-shot adjustments that are cleared once used.
	 */
	private static int pickResult() {
		int r = 0, t = 0, p = 0;
		r = (randomInt(100)) + 1;
		if (Integer.parseInt(config[60 + currentPlayer]) == 1) {
			p += 10;
		} else if (Integer.parseInt(config[60 + currentPlayer]) == 2) {
			p += 20;
		}
		if (effectsOn) {
			p -= 10;
			effectsOn = false;
		}
		if (flagQ) {
			p += 10;
			flagQ = false;
		}
		switch (difficulty2) {
			case 1:
				if (r < (Integer.parseInt(config[27]) + p)) {
					t = 1;
				} else {
					t = 0;
				}
				break;
			case 2:
				if (r < (Integer.parseInt(config[28]) + p)) {
					t = 1;
				} else {
					t = 0;
				}
				break;
			case 3:
				if (r < (Integer.parseInt(config[29]) + p)) {
					t = 1;
				} else {
					t = 0;
				}
				break;
			case 4:
				if (r < (Integer.parseInt(config[30]) + p)) {
					t = 1;
				} else {
					t = 0;
				}
				break;
			default:
				break;
		}
		if (t != 0) {
			return (targetValue);
		} else {
			return ((targetValue + randomInt(25)));
		}
	}

	/**
	 * Uses cumulative thresholds on r in 1..100: below the first returns 3, below the second 4,
	 * below the third 5. Anything higher, or an unknown difficulty2, falls back to 3.
	 */
	private static int pickBonusTier() {
		int r = 0;
		r = (randomInt(100)) + 1;
		switch (difficulty2) {
			case 1:
				if (r < Integer.parseInt(config[31])) {
					return 3;
				}
				if (r < Integer.parseInt(config[35])) {
					return 4;
				}
				if (r < Integer.parseInt(config[39])) {
					return 5;
				}
				break;
			case 2:
				if (r < Integer.parseInt(config[32])) {
					return 3;
				}
				if (r < Integer.parseInt(config[36])) {
					return 4;
				}
				if (r < Integer.parseInt(config[40])) {
					return 5;
				}
				break;
			case 3:
				if (r < Integer.parseInt(config[33])) {
					return 3;
				}
				if (r < Integer.parseInt(config[37])) {
					return 4;
				}
				if (r < Integer.parseInt(config[41])) {
					return 5;
				}
				break;
			case 4:
				if (r < Integer.parseInt(config[34])) {
					return 3;
				}
				if (r < Integer.parseInt(config[38])) {
					return 4;
				}
				if (r < Integer.parseInt(config[42])) {
					return 5;
				}
				break;
			default:
				break;
		}
		return 3;
	}

	/**
	 * Returns 0 or 1 while counting 0s in drawX and 1s in drawY. Once two 0s are given only 1s
	 * follow, and once four 1s are given only 0s follow. When both limits are reached the choice
	 * is random. Below both limits, preferred 0 yields 1 and anything else yields 0.
	 */
	private int balancedBit(int preferred) {
		if ((drawX >= 2) && (drawY >= 4)) {
			int choice = randomInt(2);
			if (choice == 0) {
				drawX++;
			} else {
				drawY++;
			}
			return choice;
		} else if ((drawX >= 2) && (drawY < 4)) {
			drawY++;
			return 1;
		} else if ((drawY >= 4) && (drawX < 2)) {
			drawX++;
			return 0;
		} else if (preferred == 0) {
			drawY++;
			return 1;
		} else {
			drawX++;
			return 0;
		}
	}

	/**
	 * Must run before buildPuzzle and balancedBit, because it clears their counters and sets every
	 * slot to type 2.
	 */
	private void resetBoard()
	{
		counters[0] = 0;

		answerTypes = new int[9];


		awaitingOperand = false;
		digitCount = 0;
		drawX = 0;
		drawY = 0;
		for (int i = 0; i < 9; i++) {
			answerTypes[i] = 2;
		}

		// Every other call marks slot 0 as a consonant slot, and drawY counts it so balancedBit
		// allows one fewer 1.
		evenRound = !evenRound;
		if (evenRound) {
			answerTypes[0] = 1;
			drawY++;
		}
	}

	private void clearWordLists() {
		altLabels = null;
		def = null;
		colLabels = null;
	}

	/**
	 * For i 3 or 5, picks a random row entry from tileData as the mediumQuestions index; any other
	 * i uses entry 0. The chosen index is also stored in bestDistance.
	 */
	private String shuffledWord(int i) {
		int r = 0;
		if (i == 3) {
			int p = randomInt(tileData[0].length);
			bestDistance = r = (tileData[0][p] & 0xff);
		} else if (i == 5) {
			bestDistance = r = (tileData[wordBank][randomInt(tileData[wordBank].length)]) & 0xff;
		}
		int j = 0;
		// The tier alternates between two values: starting at 0 or 2 it runs 2, 4, 2, 4…; starting
		// at 1 or 3 it runs 3, 1, 3, 1…. tierValue's result must not exceed the entry's length.
		cycle = (cycle + 1) % 4 + 1;
		j = tierValue(cycle);
		return new String(shuffleChars(mediumQuestions[r], j));


	}

	/**
	 * Counts vowel slots in answerTypes and picks an entry from a band of mediumQuestions whose
	 * indexes grow with that count; each entry must have at least nine characters. For 2–5 vowel
	 * slots, the entry's vowels and consonants are shuffled separately and dealt into matching
	 * slots. Slots with no letter left stay '\0'. Otherwise the entry is copied in order and only
	 * its first six characters are shuffled.
	 */
	private String buildPuzzle() {
		int v1[] = {0, 1, 0, 0, 1, 1, 0, 1, 1};
		int v2[] = {0, 1, 0, 1, 1, 1, 0, 1, 1};
		int n = 0, index = 0;
		String vow = "";
		String con = "";
		char[] letters;
		// n counts the vowel slots on the board
		for (int v3 = 0; v3 < 9; v3++) {
			if (answerTypes[v3] == 0) {
				n++;
			}
		}
		if (n <= 2) {
			index = randomRange(1, 12);
		} else if (n == 3) {
			index = randomRange(12, 74);
		} else if (n == 4) {
			index = randomRange(74, 198);
		} else if (n >= 5) {
			index = randomRange(198, 249);
		}

		for (int i2 = 0; i2 < 9; i2++) {
			char cat = mediumQuestions[index].charAt(i2);
			if (isVowel(cat)) {
				vow = vow + cat;
			} else {
				con = con + cat;
			}
		}
		vow = new String(shuffleChars(vow, vow.length()));
		con = new String(shuffleChars(con, con.length()));
		letters = new char[9];
		int h = 0, r = 0, hh = 6;
		for (int qr = 0; qr < 9; qr++) {
			if (n <= 5 && n >= 2) {
				if (answerTypes[qr] == 0) {
					if (h < vow.length()) {
						letters[qr] = vow.charAt(h++);
					}
				} else if (answerTypes[qr] == 1) {
					if (r < con.length()) {
						letters[qr] = con.charAt(r++);
					}
				}
			} else {
				letters[qr] = mediumQuestions[index].charAt(qr);
			}
		}
		if ((n) > 5 || (n) < 2) {
			letters = shuffleChars(new String(letters), hh);
		}


		// The unscrambled entry and its index are kept so later code can compare against the full
		// word.
		currentWord = mediumQuestions[index];
		bestDistance = index;
		return new String(letters);
	}

	/**
	 * Chooses a list by word length: def for 2, colLabels for 3, and prefix matching against
	 * altLabels for anything else. These lists must not be null, so this cannot follow
	 * clearWordLists. A matching entry that contains '7' sets hasSeven, which this method never
	 * clears.
	 */
	private boolean isKnownWord(String word) {
		boolean found = false;
		int i;
		if (word.length() == 2) {
			for (i = 0; i < def.length; i++) {
				if (word.equals(def[i])) {
					if (def[i].indexOf("7") >= 0) {
						hasSeven = true;
					}
					found = true;
					break;
				}
			}
		} else if (word.length() == 3) {
			for (i = 0; i < colLabels.length; i++) {
				if (word.equals(colLabels[i])) {
					if (colLabels[i].indexOf("7") >= 0) {
						hasSeven = true;
					}
					found = true;
					break;
				}
			}
		} else {
			for (i = 0; i < altLabels.length; i++) {
				if (startsWithDigit(word, altLabels[i])) {
					if (altLabels[i].indexOf("7") >= 0) {
						hasSeven = true;
					}
					found = true;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Replaces random with a new Random on each call. Four numbers fall in 1..9 (0 is bumped to
	 * 1), the fifth is 25, 50, 75 or 100, and the sixth is either kind. The loop retries until the
	 * precedence-correct value is positive. Example: numbers 3,4,5,20,5,25 with ops + * - / + give
	 * "(3+(4*5)-(20/5)+25)". That folds as 4*5=20, 3+20=23, 20/5=4, 23-4=19, 19+25=44.
	 */
	private String generateExpression() {
		numbers = new int[6];
		random = new Random();
		operands = new int[7];
		exprOps = new String[6];
		int vn = 0, sc = 0;
		String expression;
		for (int k = 0; k < 6; k++) {
			if (k >= 4) {
				if (k == 4) {
					numbers[k] = (randomInt(4) + 1) * 25;
				} else {
					vn = randomInt(2);
					if (vn == 0) {
						numbers[k] = (randomInt(4) + 1) * 25;
					} else {
						numbers[k] = randomInt(10);
					}
				}
			} else {
				numbers[k] = randomInt(10);
			}
			if (numbers[k] == 0) {
				numbers[k]++;
			}
		}
		do {
			opTemplate[0] = "+";
			opTemplate[1] = "*";
			opTemplate[2] = "-";
			opTemplate[3] = "/";
			int i2 = 0;


			String m2 = "(";
			shuffleNumbers();
			sc = randomInt(2);
			// Half the time the operator order becomes - / + * instead of + * - /.
			if (sc == 0) {
				String temp = opTemplate[0];
				opTemplate[0] = opTemplate[2];
				opTemplate[2] = temp;
				temp = opTemplate[1];
				opTemplate[1] = opTemplate[3];
				opTemplate[3] = temp;
			}
			fixDivisions();
			for (int kn = 0; kn < 6; kn++) {
				operands[kn] = numbers[kn];
			}
			// -1 marks the end of the operands
			operands[6] = -1;
			for (int i = 0; i < 4; i++) {
				exprOps[i] = opTemplate[i];
			}
			exprOps[4] = "+";
			// "" marks the end of the operators
			exprOps[5] = "";
			// Each * or / opens a bracket before its left operand, and the next operand closes it.
			for (int i = 0; i < 5; i++) {
				if (exprOps[i].equals("/")) {
					m2 = m2 + "(" + operands[i] + exprOps[i];
				} else if (i > 0 && exprOps[i - 1].equals("/")) {
					m2 = m2 + operands[i] + ")" + exprOps[i];
				} else if (exprOps[i].equals("*")) {
					m2 = m2 + "(" + operands[i] + exprOps[i];
				} else if (i > 0 && exprOps[i - 1].equals("*")) {
					m2 = m2 + operands[i] + ")" + exprOps[i];
				} else {
					m2 = m2 + operands[i] + exprOps[i];
				}
			}

			expression = m2 + "" + operands[5] + ")";
			targetValue = 0;
			// Strict left-to-right value, 28 in the example above, kept apart from targetValue.
			altNumber = operands[0];
			for (int i = 0; i < 5; i++) {
				altNumber = applyOp(altNumber, exprOps[i], operands[i + 1]);
			}


			// evaluate with operator precedence, folding one operation at a time
			while (exprOps[0] != "") {

				// Folds the operator at i2 when the next operator does not bind tighter. After
				// each fold it steps back one place, because the merged operand may now fold with
				// the operator to its left.
				if (canFollow(exprOps[i2], exprOps[i2 + 1])) {
					// A zero divisor leaves targetValue at 0, which makes the outer loop retry.
					if (exprOps[i2].equals("/") && operands[i2 + 1] == 0) {
						targetValue = 0;
						break;
					} else {
						targetValue = applyOp(operands[i2], exprOps[i2], operands[i2 + 1]);
					}
					removeAt(i2);
					if (i2 > 0) i2--;
				} else {
					i2++;
				}
			}
		}
		while (targetValue <= 0);

		return expression;
	}

	/**
	 * For each "/" at position i, makes numbers[i] the larger of the pair. If the division is not
	 * exact, it replaces the pair with a divisor of 2..10 and a dividend of 1..5 times that
	 * divisor. Example: 7/3 leaves remainder 1 and could become 12/4. Numbers are never 0 here, so
	 * the % cannot throw.
	 */
	private void fixDivisions() {
		int r = 0;
		for (int i = 0; i < opTemplate.length; i++) {
			if (opTemplate[i] == "/") {
				if (numbers[i] < numbers[i + 1]) {
					int tem = numbers[i];
					numbers[i] = numbers[i + 1];
					numbers[i + 1] = tem;
				}
				r = numbers[i] % numbers[i + 1];
				if (r != 0) {
					numbers[i + 1] = randomInt(9) + 2;
					numbers[i] = (randomInt(5) + 1) * numbers[i + 1];
				}
			}
		}
	}

	/**
	 * Returns true when op may be applied now: there is no next operator, op is * or /, or both op
	 * and the next operator are + or -. An unrecognised op returns false.
	 */
	private static boolean canFollow(String op, String nexter) {
		if (nexter.equals("")) {
			return true;
		}
		if (op.equals("*") || op.equals("/")) {
			return true;
		} else if (op.equals("+") || op.equals("-")) {
			if (nexter.equals("/") || nexter.equals("*")) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Replaces operands[index] with targetValue and shifts both arrays left by one. This relies on
	 * the "" and -1 markers, so both must be present.
	 */
	private void removeAt(int index) {
		int i = index;
		for (; exprOps[i] != ""; i++) {
			exprOps[i] = exprOps[i + 1];
		}
		operands[index] = targetValue;
		for (int j = index + 1; operands[j] != -1; j++) {
			operands[j] = operands[j + 1];
		}
	}

	/**
	 * tileData must already have at least seven rows; each one is filled from one entry of the
	 * "/dc" resource.
	 */
	private static void loadWordBanks() {

		loadResourceIndex("/dc");
		for (int i = 0; i < 7; i++) {
			tileData[i] = getResourceData(i);
		}
		releaseResources();
	}

	/**
	 * Maps a page number to one of five resources and an index within it. Example: 120 gives
	 * "/di3" entry 21. The data is split at each 0x0a byte into trimmed lines, one char per byte,
	 * with a limit of 700 lines. The text after the last newline is kept as a final entry, so a
	 * trailing newline yields an empty last line.
	 */
	private static String[] loadWordPage(int i) {
		String name = "";
		int localIndex = 0;
		if (i < 49) {
			name = "/di1";
			localIndex = i;
		} else if (i < 99) {
			name = "/di2";
			localIndex = i - 50 + 1;
		} else if (i < 149) {
			name = "/di3";
			localIndex = i - 100 + 1;
		} else if (i < 199) {
			name = "/di4";
			localIndex = i - 150 + 1;
		} else if (i <= 250) {
			name = "/di5";
			localIndex = i - 200 + 1;
		}
		byte[] data = loadResourceEntry(name, localIndex);
		releaseResources();

		byte ch;
		String stt[] = new String[700];
		StringBuffer stringBuffer = new StringBuffer();
		int k2 = 0;
		for (int j = 0; j < data.length; j++) {
			ch = data[j];
			if (ch == 0x0a) {
				stt[k2++] = stringBuffer.toString().trim();
				stringBuffer.delete(0, (stringBuffer.capacity()));
			} else {
				stringBuffer.append((char) ch);
			}
		}
		stt[k2] = stringBuffer.toString().trim();
		stringBuffer.delete(0, (stringBuffer.capacity()));
		String[] ust = new String[k2 + 1];
		for (int p = 0; p < (k2 + 1); p++) {
			ust[p] = stt[p];
		}

		return ust;
	}

	/**
	 * Shuffles only the first j characters, the same way as shuffleNumbers, and leaves the rest in
	 * place; j must not exceed the word's length.
	 */
	private static char[] shuffleChars(String word, int j) {
		char[] chars = word.toCharArray();
		for (int p = j; p > 1; p--) {
			int randomPos = randomInt(p - 1);
			char ch = chars[randomPos];
			chars[randomPos] = chars[p - 1];
			chars[p - 1] = ch;
		}
		return chars;
	}

	/**
	 * The player modifier (3 → +10, 4 → +20) and the one-shot flags flagT and flagR adjust the
	 * config[1..4] chance. On success, config[5..12] thresholds pick a word of the same length as
	 * eqn, one shorter, or 0..(9 - length) longer. Short eqn (4 or fewer characters) always uses
	 * length 6. On failure, a 4-letter result is shuffled.
	 */
	private String pickFromDictionary(int i, String eqn, String dic[]) {
		char[] ss;
		int t = 0, tur = 0, k = 0, d = 0;
		if (Integer.parseInt(config[60 + currentPlayer]) == 3) {
			k += 10;
		} else if (Integer.parseInt(config[60 + currentPlayer]) == 4) {
			k += 20;
		}
		if (flagT) {
			k -= 10;
			flagT = false;
		}
		if (flagR) {
			k += 10;
			flagR = false;
		}
		tur = (randomInt(100)) + 1;
		switch (i) {
			case 1:
				if (tur < (Integer.parseInt(config[1]) + k)) {
					t = 1;
				} else {
					t = 0;
				}
				break;
			case 2:
				if (tur < (Integer.parseInt(config[2]) + k)) {
					t = 1;
				} else {
					t = 0;
				}
				break;
			case 3:
				if (tur < (Integer.parseInt(config[3]) + k)) {
					t = 1;
				} else {
					t = 0;
				}
				break;
			case 4:
				if (tur < (Integer.parseInt(config[4]) + k)) {
					t = 1;
				} else {
					t = 0;
				}
				break;
			default:
				break;
		}
		tur = (randomInt(100)) + 1;
		bonusText = findSubword(eqn.length(), eqn, dic);
		if (t != 0) {
			switch (i) {
				case 1:
					if (tur < Integer.parseInt(config[5])) {
						d = 0;
					} else if (tur < Integer.parseInt(config[9])) {
						d = 1;
					} else {
						d = 2;
					}
					break;
				case 2:
					if (tur < Integer.parseInt(config[6])) {
						d = 0;
					} else if (tur < Integer.parseInt(config[10])) {
						d = 1;
					} else {
						d = 2;
					}
					break;
				case 3:
					if (tur < Integer.parseInt(config[7])) {
						d = 0;
					} else if (tur < Integer.parseInt(config[11])) {
						d = 1;
					} else {
						d = 2;
					}
					break;
				case 4:
					if (tur < Integer.parseInt(config[8])) {
						d = 0;
					} else if (tur < Integer.parseInt(config[12])) {
						d = 1;
					} else {
						d = 2;
					}
					break;
				default:
					break;
			}
			if (eqn.length() <= 4) {
				// These are two separate random lookups, so bonusText can differ from the returned
				// word.
				bonusText = findSubword(6, eqn, dic);
				return findSubword(6, eqn, dic);
			} else {
				switch (d) {
					case 0:
						return findSubword(eqn.length(), eqn, dic);
					case 1:
						return findSubword(eqn.length() - 1, eqn, dic);
					case 2:
						return findSubword(eqn.length() + randomInt((9 - (eqn.length())) + 1), eqn, dic);
					default:
						break;
				}
			}
		} else {
			// The found word must have at least four characters, or the shuffle below throws.
			ss = findSubword(4, eqn, dic).toCharArray();

			for (int j = 4; j > 1; j--) {
				int p = randomInt(j - 1);
				char ch = ss[p];
				ss[p] = ss[j - 1];
				ss[j - 1] = ch;
			}
			return new String(ss);
		}
		return eqn;
	}

	/**
	 * Scans from the last entry down to index 1. A long enough entry is used when its (n+1)th
	 * character is a digit that follows a letter, giving its first n characters. Example: n = 5
	 * and "stone12" give "stone". A result equal to eqn is returned only when sc is 91..99. The
	 * first shorter entry containing a digit returns its text before that digit, which may be "".
	 * If nothing matches, a random entry from 0..length-2 is stripped of digits.
	 */
	private static String findSubword(int n, String eqn, String dic[]) {
		int sc = 0;
		sc = randomInt(100);
		for (int i = dic.length - 1; i > 0; i--) {
			if (dic[i].length() >= n + 1) {
				String sub = dic[i].substring(0, n + 1);
				if (Character.isDigit(sub.charAt(sub.length() - 1))) {
					if (!Character.isDigit(sub.charAt(sub.length() - 2))) {
						if (!sub.substring(0, sub.length() - 1).equals(eqn)) {
							return sub.substring(0, sub.length() - 1);
						} else if (sc > 90) {
							return sub.substring(0, sub.length() - 1);
						}
					}
				}
			} else {
				String fit = "";
				for (int j = 0; j < dic[i].length(); j++) {
					if (Character.isDigit(dic[i].charAt(j))) {
						return fit;
					} else {
						fit = fit + dic[i].charAt(j);
					}
				}
			}
		}
		sc = randomInt(dic.length - 1);
		return stripDigits(dic[sc]);
	}

	/**
	 * Maps tier 1..4 and difficultyLevel 3, 4 or 5 to config[13..16], [17..20] or [21..24].
	 * Example: level 4 and tier 2 read config[18]. Anything else returns 4.
	 */
	private static int tierValue(int t) {
		switch (t) {
			case 1:
				if (difficultyLevel == 3) {
					return Integer.parseInt(config[13]);
				} else if (difficultyLevel == 4) {
					return Integer.parseInt(config[17]);
				} else if (difficultyLevel == 5) {
					return Integer.parseInt(config[21]);
				}
				break;
			case 2:
				if (difficultyLevel == 3) {
					return Integer.parseInt(config[14]);
				} else if (difficultyLevel == 4) {
					return Integer.parseInt(config[18]);
				} else if (difficultyLevel == 5) {
					return Integer.parseInt(config[22]);
				}
				break;
			case 3:
				if (difficultyLevel == 3) {
					return Integer.parseInt(config[15]);
				} else if (difficultyLevel == 4) {
					return Integer.parseInt(config[19]);
				} else if (difficultyLevel == 5) {
					return Integer.parseInt(config[23]);
				}
				break;
			case 4:
				if (difficultyLevel == 3) {
					return Integer.parseInt(config[16]);
				} else if (difficultyLevel == 4) {
					return Integer.parseInt(config[20]);
				} else if (difficultyLevel == 5) {
					return Integer.parseInt(config[24]);
				}
				break;
			default:
				break;
		}
		return 4;
	}

	/**
	 * Only lowercase a, e, i, o, u count as vowels; uppercase letters and 'y' are treated as
	 * consonants.
	 */
	private static boolean isVowel(char cat) {
		if (((cat == 'a') || (cat == 'e') || (cat == 'i')) || (cat == 'o') || (cat == 'u')) {
			return true;
		} else {
			return false;
		}
	}


}
