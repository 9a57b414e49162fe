import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The numbers round, the letters round and the round summary, played in quick play (issue 8, items 1, 2, 4; issue 12). */
public class NumbersLettersTest {

	private static final int UP = MidletHarness.UP, DOWN = MidletHarness.DOWN, LEFT = MidletHarness.LEFT,
			RIGHT = MidletHarness.RIGHT, FIRE = MidletHarness.FIRE, LS = MidletHarness.SOFT_LEFT;

	private final MidletHarness h = new MidletHarness();

	@After
	public void stop() {
		h.stop();
	}

	// ---- access to the running game (instance fields through the GameScreen on screen) ----

	private Object get(String name) {
		return h.get("GameScreen", name);
	}

	private int num(String name) {
		return ((Number) get(name)).intValue();
	}

	private int[] ints(String name) {
		return (int[]) get(name);
	}

	private void set(String name, Object value) {
		h.set("GameScreen", name, value);
	}

	private int state() {
		return num("currentState");
	}

	/** A text colour of one of the game's fonts. */
	private int ink(String font, int palette) {
		try {
			Field f = h.gameClass("Sprite").getDeclaredField("palettes");
			f.setAccessible(true);
			return ((int[]) f.get(get(font)))[palette];
		} catch (Exception e) {
			throw new IllegalArgumentException(font, e);
		}
	}

	private int lineHeight() throws Throwable {
		Method m = h.gameClass("Sprite").getDeclaredMethod("getLineHeight", int.class);
		m.setAccessible(true);
		return (Integer) MethodHandles.lookup().unreflect(m).invokeWithArguments(get("smallFont"), 0);
	}

	/** The host's dialogue (state 50, shown in full): its second line lies one line height plus lineGap under the first. */
	private void hostLinesOneLineApart() throws Throwable {
		assertTrue(h.waitFor(() -> state() == 50 && ((String) get("messageText")).length() > 0
				&& num("revealedLength") == ((String) get("messageText")).length(), 15000));
		h.waitFor(() -> false, 300);
		int ink = ink("smallFont", 1);
		BufferedImage s = h.screenshot();
		List<Integer> tops = new ArrayList<Integer>();
		for (int y = 0, last = -9; y < 60; y++) {
			for (int x = 28; x < 128; x++) {
				if ((s.getRGB(x, y) & 0xFFFFFF) == ink) {
					if (y - last > 2) {
						tops.add(y);
					}
					last = y;
					break;
				}
			}
		}
		int pitch = lineHeight() + num("lineGap");
		assertTrue(tops + ", pitch " + pitch, tops.size() >= 2 && Math.abs(tops.get(1) - tops.get(0) - pitch) <= 3);
	}

	/** Waits for state s and its first frame (which sets up the screen's fields). */
	private void enter(int s) {
		advanceTo(s);
		assertTrue(h.waitFor(() -> !(Boolean) get("needsRedraw2"), 3000));
	}

	/** Presses '5' through presenter, reveal, result and summary screens until the game is in state s. */
	private void advanceTo(int s) {
		long end = System.currentTimeMillis() + 90000;
		while (state() != s) {
			int c = state();
			assertTrue("stuck in state " + c + " on the way to " + s, System.currentTimeMillis() < end);
			if (c >= 50 && c <= 54 || c >= 56 && c <= 60 || c == 38 || c == 64 || c == 66 || c == 67 || c == 78) {
				h.press('5');
			} else {
				h.waitFor(() -> false, 20);
			}
		}
	}

	/** Boots, answers the sound prompt, picks quick play, round type row, first character and difficulty. */
	private void quickPlay(int row) {
		h.start();
		assertTrue(h.waitFor(() -> state() == 4, 20000));
		h.press(MidletHarness.SOFT_RIGHT);
		int[][] steps = {{7, FIRE}, {9, FIRE}, {10, 0}, {48, FIRE}, {49, FIRE}, {20, FIRE}};
		for (int[] step : steps) {
			assertTrue("state " + step[0], h.waitFor(() -> state() == step[0], 5000));
			if (step[0] == 10) {
				for (int i = 0; i < row; i++) {
					h.press(DOWN);
				}
				h.press(FIRE);
			} else {
				h.press(step[1]);
			}
		}
	}

	/** Plays a round on to the standings (38); the summary (59/67) must add the round's points to the totals. */
	private void finishRound(int summary) {
		int[] before = ints("scores").clone();
		long end = System.currentTimeMillis() + 90000;
		while (state() != summary) {
			assertTrue("no summary", System.currentTimeMillis() < end);
			h.press('5');
		}
		int[] points = ints("roundPoints").clone();
		assertArrayEquals("points banked once, before the summary", new int[] {before[0] + points[0], before[1] + points[1]}, ints("scores"));
		advanceTo(38);
		assertArrayEquals(new int[] {before[0] + points[0], before[1] + points[1]}, ints("scores"));
		assertTrue(MidletHarness.errors.toString(), MidletHarness.errors.isEmpty());
	}

	// ---- numbers round (state 55) ----

	/** Moves the focus to field r (0 left number, 1 operator, 2 right number). */
	private void row(int r) {
		while (num("activeRow") != r) {
			h.press(num("activeRow") < r ? RIGHT : LEFT);
		}
	}

	/** Presses up or down in field r (0 or 2) until it holds slot, the shorter way round (as handleEquationKey cycles). */
	private void pick(int r, int slot) {
		row(r);
		boolean[] free = (boolean[]) get("slotFree");
		int[] flip = ints("equationChoices");
		int best = 99, key = DOWN;
		for (int step : new int[] {1, 10}) {
			int cur = flip[r], n = 0;
			do {
				do {
					cur = (cur + step) % 11;
				} while (!free[cur] || cur == flip[2 - r]);
				n++;
			} while (cur != slot && n < 12);
			if (cur == slot && n < best) {
				best = n;
				key = step == 1 ? DOWN : UP;
			}
		}
		for (int i = 0; i < 11 && (i < best || ints("equationChoices")[r] != slot); i++) {
			h.press(key);
		}
		assertEquals(slot, ints("equationChoices")[r]);
	}

	/** Sets the operator field to op the shorter way round; an operator already shown but refused is pressed away and back. */
	private void op(char op) {
		row(1);
		char[] ops = (char[]) get("operators");
		int cur = ints("equationChoices")[1];
		if (cur >= 0 && ops[cur] == op) {
			if (!opAccepted()) {
				h.press(UP);
				h.press(DOWN);
			}
		} else {
			int down = 1, up = 1;
			while (ops[(cur + down) % 4] != op) {
				down++;
			}
			while (ops[(cur - up + 8) % 4] != op) {
				up++;
			}
			for (int i = Math.min(down, up); i > 0; i--) {
				h.press(down <= up ? DOWN : UP);
			}
		}
		assertEquals(op, ops[ints("equationChoices")[1]]);
	}

	private boolean opAccepted() {
		return ((boolean[]) get("bottomAvailable"))[1];
	}

	private int freeSlot(int value, int not) {
		int[] v = ints("slotValues");
		boolean[] free = (boolean[]) get("slotFree");
		for (int i = 10; i >= 0; i--) {
			if (free[i] && v[i] == value && i != not) {
				return i;
			}
		}
		throw new AssertionError("no free " + value + " in " + Arrays.toString(v));
	}

	/** Whether the "finished?" dialog highlights yes (row 1): the highlighted answer is drawn in palette 2, the rest in palette 1. */
	private boolean yesHighlighted() {
		h.waitFor(() -> false, 200);
		BufferedImage s = h.screenshot();
		int chosen = ink("smallFont", 2), other = ink("smallFont", 1), topChosen = 99, bottomOther = -1;
		for (int y = 0; y < 60; y++) {
			for (int x = 40; x < 88; x++) {
				int c = s.getRGB(x, y) & 0xFFFFFF;
				topChosen = c == chosen ? Math.min(topChosen, y) : topChosen;
				bottomOther = c == other ? y : bottomOther;
			}
		}
		assertTrue("no highlighted answer", topChosen < 99);
		return topChosen < bottomOther;
	}

	/** Ends the numbers round with "finished? yes"; the dialog acts on the answer it highlights (no at first). */
	private void finishNumbers() {
		h.press(LS);
		assertFalse(yesHighlighted());
		h.press(FIRE);
		assertEquals(55, state());
		h.press(LS);
		h.press(UP);
		assertTrue(yesHighlighted());
		h.press(FIRE);
		assertTrue(h.waitFor(() -> state() == 56, 3000));
	}

	@Test
	public void numbersRoundRightThenWrongAnswers() throws Throwable {
		quickPlay(0);
		hostLinesOneLineApart();
		enter(55);
		int target = num("targetValue");
		assertTrue(target >= 101 && target <= 999);
		// Right answer: the solution's steps ("a op b = c") entered by keys; reaching the target ends the round.
		String[] steps = (String[]) get("hintList");
		for (String step : steps) {
			String[] t = step.split(" ");
			int a = freeSlot(Integer.parseInt(t[0]), -1);
			pick(0, a);
			pick(2, freeSlot(Integer.parseInt(t[2]), a));
			op(t[1].charAt(0));
			assertTrue(step, opAccepted());
			assertEquals(step, Integer.parseInt(t[4]), ints("slotValues")[11]);
			if (Integer.parseInt(t[4]) == target) {
				break;
			}
			int count = num("equationCount");
			row(2);
			h.press(FIRE);
			assertEquals(count + 1, num("equationCount"));
		}
		while (state() == 55) {
			h.press(FIRE);
		}
		assertEquals(target, ints("chosenValue")[0]);
		int opponent = num("opponentValue");
		assertTrue(opponent >= target && opponent < target + 25);
		finishRound(59);
		assertArrayEquals(new int[] {9, opponent == target ? 9 : 0}, ints("roundPoints"));

		// Wrong answer, after trying the operations. The draw is set so that the product limit can be reached.
		enter(55);
		target = num("targetValue");
		int[] v = ints("slotValues");
		System.arraycopy(new int[] {100, 75, 7, 3, 8, 2}, 0, v, 0, 6);
		pick(0, 2);
		pick(2, 1);
		op('-');
		assertEquals("7 - 75 gives the difference", 68, v[11]);
		op('/');
		assertFalse("7 / 75 refused", opAccepted());
		pick(2, 3);
		pick(0, 1);
		op('/');
		assertTrue(opAccepted());
		assertEquals(25, v[11]);
		pick(2, 4);
		assertFalse("75 / 8 is not exact", opAccepted());
		pick(0, 0);
		pick(2, 1);
		op('*');
		assertEquals(7500, v[11]);
		row(2);
		h.press(FIRE);
		assertEquals(7500, v[6]);
		assertEquals("100*75=7500", ((String[]) get("equationLog"))[0]);
		pick(0, 6);
		pick(2, 3);
		op('*');
		assertFalse("7500 * 3 is over 9999", opAccepted());
		h.press('#');
		assertEquals(0, num("equationCount"));
		assertEquals(-1, v[6]);
		assertTrue(((boolean[]) get("slotFree"))[0] && ((boolean[]) get("slotFree"))[1]);
		// The player holds 100 at best; the opponent is set one further off: the closer side gets 6.
		set("opponentValue", Integer.valueOf(2 * target - 100 + 1));
		finishNumbers();
		assertEquals(100, ints("chosenValue")[0]);
		finishRound(59);
		assertArrayEquals(new int[] {6, 0}, ints("roundPoints"));

		// Wrong answer at once, the opponent as far off on the other side: a tie goes to the opponent.
		enter(55);
		target = num("targetValue");
		int best = 0;
		for (int i = 0; i < 6; i++) {
			best = Math.max(best, ints("slotValues")[i]);
		}
		set("opponentValue", Integer.valueOf(2 * target - best));
		finishNumbers();
		assertEquals(best, ints("chosenValue")[0]);
		finishRound(59);
		assertArrayEquals(new int[] {0, 6}, ints("roundPoints"));
	}

	// ---- letters round (states 62, 63) ----

	/** Answers the vowel/consonant prompts (LEFT vowel, RIGHT consonant, alternating) until the nine letters are drawn. */
	private void drawLetters() {
		advanceTo(62);
		int picks = 0;
		while (state() == 62) {
			int at = num("filledSlotCount");
			if (at < 9 && (Boolean) get("canAcceptInput") && !(Boolean) get("pickPending")
					&& (at - num("lastPickSlot") == 2 || at <= 1) && ints("answerTypes")[at] == 2) {
				// a vowel is refused in slot 1 after a vowel in slot 0
				int pick = picks % 2 == 0 && !(at == 1 && ints("answerTypes")[0] == 0) ? 0 : 1;
				h.press(pick == 0 ? LEFT : RIGHT);
				assertEquals("the player's pick fills the slot", pick, ints("answerTypes")[at]);
				picks++;
			} else {
				h.waitFor(() -> false, 20);
			}
		}
		enter(63);
		assertTrue(picks >= 3);
		String letters = (String) get("alphabet");
		int[] types = ints("answerTypes");
		int vowels = 0;
		for (int i = 0; i < 9; i++) {
			vowels += types[i] == 0 ? 1 : 0;
		}
		if (vowels >= 2 && vowels <= 5) {
			for (int i = 0; i < 9; i++) {
				assertEquals(letters + " " + Arrays.toString(types), types[i] == 0, "aeiou".indexOf(letters.charAt(i)) >= 0);
			}
		}
		assertEquals(sorted((String) get("currentWord")), sorted(letters));
	}

	private static String sorted(String s) {
		char[] c = s.toCharArray();
		Arrays.sort(c);
		return new String(c);
	}

	/** Takes the tiles spelling word (moving the cursor the shorter way), then validates. */
	private void typeWord(String word) {
		while (((String) get("answer1")).length() > 0) {
			h.press('#');
		}
		String letters = (String) get("alphabet");
		for (char ch : word.toCharArray()) {
			boolean[] free = (boolean[]) get("slotFree");
			int cur = num("animFrame2"), right = 0, left = 0;
			for (int c = cur; letters.charAt(c) != ch || !free[c]; c = next(c, 1, free)) {
				right++;
			}
			for (int c = cur; letters.charAt(c) != ch || !free[c]; c = next(c, 8, free)) {
				left++;
			}
			for (int i = Math.min(left, right); i > 0; i--) {
				h.press(right <= left ? RIGHT : LEFT);
			}
			assertEquals(ch, letters.charAt(num("animFrame2")));
			h.press(FIRE);
		}
		assertEquals(word, get("answer1"));
		h.press(LS);
		h.press(UP);
		h.press(FIRE);
		assertTrue(h.waitFor(() -> state() == 65, 3000));
	}

	private static int next(int c, int step, boolean[] free) {
		do {
			c = (c + step) % 9;
		} while (!free[c]);
		return c;
	}

	/** State 64 once the opponent's word is chosen (its first step). */
	private void waitForOpponent() {
		assertTrue("no opponent's word: state " + state() + ", phase " + num("phase"), h.waitFor(() -> state() == 64 && num("phase") >= 1, 15000));
	}

	private static boolean fromLetters(String word, String letters) {
		StringBuffer rest = new StringBuffer(letters);
		for (char c : word.toCharArray()) {
			int i = rest.toString().indexOf(c);
			if (i < 0) {
				return false;
			}
			rest.deleteCharAt(i);
		}
		return true;
	}

	private boolean known(String word) {
		return (Boolean) h.call("GameScreen", "isKnownWord", word);
	}

	@Test
	public void lettersRoundRightThenWrongAnswers() {
		quickPlay(1);
		// Right answer: the nine-letter word the letters were drawn from, which is on its page: 9 points.
		drawLetters();
		String word = (String) get("currentWord");
		typeWord(word);
		waitForOpponent();
		String opponent = (String) get("answer2");
		assertTrue(known(word));
		int[] expected = {9, known(opponent) && opponent.length() == 9 ? 9 : 0};
		finishRound(67);
		assertArrayEquals(expected, ints("roundPoints"));

		// Wrong answer: consonants only, never a word; the opponent's word scores its length if it is on the page.
		drawLetters();
		String letters = (String) get("alphabet"), junk = "";
		for (int i = 0; i < 9 && junk.length() < 4; i++) {
			if ("aeiouy".indexOf(letters.charAt(i)) < 0) {
				junk += letters.charAt(i);
			}
		}
		typeWord(junk);
		waitForOpponent();
		opponent = (String) get("answer2");
		assertFalse(known(junk));
		assertTrue(opponent + " from " + letters, fromLetters(opponent, letters));
		expected = new int[] {0, known(opponent) ? Math.max(2, opponent.length()) : 0};
		finishRound(67);
		assertArrayEquals(expected, ints("roundPoints"));
	}

	// ---- rules, called on a game paused at the presenter (round data loaded, no round running) ----

	private void pausedGame() {
		quickPlay(0);
		assertTrue(h.waitFor(() -> state() == 50, 15000));
		h.press(MidletHarness.SOFT_RIGHT);
		assertEquals(32, state());
	}

	@Test
	public void numbersRules() {
		pausedGame();
		// chooseClosest: the positive value nearest the target; a tie keeps the earlier slot; exact scores 9.
		int[] v = ints("slotValues");
		System.arraycopy(new int[] {3, 240, 25, 260, 7, 100, 0, -1, -1, -1, -1, 0}, 0, v, 0, 12);
		set("targetValue", 250);
		ints("chosenValue")[0] = 0;
		ints("roundPoints")[0] = 0;
		h.call("GameScreen", "chooseClosest");
		assertEquals(240, ints("chosenValue")[0]);
		assertEquals(0, ints("roundPoints")[0]);
		v[7] = 250;
		h.call("GameScreen", "chooseClosest");
		assertEquals(250, ints("chosenValue")[0]);
		assertEquals(9, ints("roundPoints")[0]);

		// updateRound, phase 0: every fourth miss weakens the numbers opponent (numberOpponentHandicap, used up by pickResult), not the letters one.
		ints("chosenValue")[0] = 240;
		for (int miss = 1; miss <= 4; miss++) {
			set("phase", 0);
			set("needsRedraw2", true);
			h.call("GameScreen", "updateRound");
			assertEquals("miss " + miss, miss == 4, get("numberOpponentHandicap"));
		}
		assertFalse((Boolean) get("wordOpponentBoost") || (Boolean) get("wordOpponentHandicap"));
		h.call("GameScreen", "pickResult");
		assertFalse((Boolean) get("numberOpponentHandicap"));

		// pickResult: exact when 1..100 falls under the level's chance plus the opponent's own modifier, else target + 0..24.
		String[] config = (String[]) get("config");
		set("difficulty2", 2);
		set("opponentIndex", 5);
		set("numberOpponentHandicap", false);
		set("numberOpponentBoost", false);
		config[28] = "81";
		config[60] = "0";
		config[65] = "2";
		for (int i = 0; i < 100; i++) {
			assertEquals("81 + 20 for opponent 5", 250, h.call("GameScreen", "pickResult"));
		}
		config[28] = "1";
		config[65] = "0";
		boolean off = false;
		for (int i = 0; i < 100; i++) {
			int r = (Integer) h.call("GameScreen", "pickResult");
			assertTrue(r >= 250 && r < 275);
			off |= r > 250;
		}
		assertTrue(off);
	}

	@Test
	public void letterRules() {
		pausedGame();
		// buildPuzzle: three vowel slots take a word of the three-vowel band (12..73), its vowels in those slots.
		int[] types = {1, 0, 1, 0, 1, 1, 0, 1, 1};
		set("answerTypes", types);
		String letters = (String) h.call("GameScreen", "buildPuzzle");
		int index = num("currentWordIndex");
		String[] words = (String[]) get("mediumQuestions");
		assertTrue(index >= 12 && index < 74);
		assertEquals(words[index], get("currentWord"));
		assertEquals(sorted(words[index]), sorted(letters));
		for (int i = 0; i < 9; i++) {
			assertEquals(letters, types[i] == 0, "aeiou".indexOf(letters.charAt(i)) >= 0);
		}

		// isKnownWord: 2- and 3-letter words from their pages, longer ones from the page of the nine letters.
		set("entries", h.call("GameScreen", "loadWordPage", 1 + index));
		set("twoLetterWords", h.call("GameScreen", "loadWordPage", 0));
		set("threeLetterWords", h.call("GameScreen", "loadWordPage", 1));
		String[] page = (String[]) get("entries");
		assertTrue(known(words[index]));
		assertTrue(known(page[0].replaceAll("[0-9]", "")));
		assertTrue(known(((String[]) get("twoLetterWords"))[0]) && known(((String[]) get("threeLetterWords"))[0]));
		assertFalse("not a word", known(words[index].replaceAll("[aeiouy]", "")));
		assertFalse("a word, but not from these letters", known(words[200]));
		assertTrue(MidletHarness.errors.toString(), MidletHarness.errors.isEmpty());
	}
}
