import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/**
 * The buzzer rounds: anagram (mode 3), mental arithmetic (mode 4) and themed words (mode 5), each
 * played in quick play by key codes with a right and a wrong answer, then the rules they rest on.
 */
public class BuzzerRoundsTest {

	private final MidletHarness h = new MidletHarness();

	@After
	public void stop() {
		h.stop();
	}

	private int state() {
		return h.getInt("GameScreen", "currentState");
	}

	private Object get(String name) {
		return h.get("GameScreen", name);
	}

	private int[] scores() {
		return ((int[]) get("scores")).clone();
	}

	private void waitState(int s, long ms) {
		assertTrue("state " + s + " not reached, in " + state(), h.waitFor(() -> state() == s, ms));
	}

	private void noErrors() {
		assertTrue(MidletHarness.errors.toString(), MidletHarness.errors.isEmpty());
	}

	/** Boot, quick play, round type row mode - 1, first character, first level, up to the buzzer (70). */
	private void startQuickPlay(int mode) {
		h.start();
		waitState(4, 20000);
		h.press(MidletHarness.SOFT_RIGHT);
		waitState(7, 5000);
		h.press(MidletHarness.FIRE);
		waitState(9, 5000);
		h.press(MidletHarness.FIRE);
		waitState(10, 5000);
		for (int i = 1; i < mode; i++) {
			h.press(MidletHarness.DOWN);
		}
		h.press(MidletHarness.FIRE);
		waitState(48, 5000);
		assertEquals(mode, get("gameMode"));
		h.press(MidletHarness.FIRE);
		waitState(49, 5000);
		h.press(MidletHarness.FIRE);
		waitState(20, 5000);
		h.press(MidletHarness.FIRE);
		waitState(50, 20000);
		toBuzzer(null);
	}

	/**
	 * Confirms every text with 5 (intro 50-52 or last verdict 75, summary 59 which takes no FIRE,
	 * standings 38, round intro 68, rules 69) and waits for the letters or the expression to appear at
	 * the buzzer (70), not buzzing. opponentRight non-null rigs the opponent (see rigOpponent).
	 */
	private void toBuzzer(Boolean opponentRight) {
		long end = System.currentTimeMillis() + 60000;
		while (state() != 69) {
			assertTrue("stuck in " + state(), System.currentTimeMillis() < end);
			if (state() == 65) {
				h.waitFor(() -> state() != 65, 200);
			} else {
				h.press('5');
				int s = state();
				h.waitFor(() -> state() != s, 300);
			}
		}
		if (opponentRight != null) {
			rigOpponent(opponentRight);
		}
		h.press('5'); // closes the rules page; the reveal ends at the buzzer
		waitState(70, 10000);
		noErrors();
	}

	/** Buzzes first; the entry screen (71 letters, 72 number) opens with empty answers. */
	private void buzz(int entryState) {
		h.press(MidletHarness.FIRE);
		waitState(entryState, 5000);
		assertTrue(h.waitFor(() -> !(Boolean) get("needsRedraw2"), 2000));
	}

	/** Types word on answer row 0 (top) or 1, moving the cursor the shorter way over the row's free tiles. */
	private void type(int row, String word) {
		if (h.getInt("GameScreen", "activeRow") != row) {
			h.press(MidletHarness.DOWN);
		}
		String tiles = (String) get("alphabet");
		for (int k = 0; k < word.length(); k++) {
			boolean[] free = (boolean[]) get(row == 0 ? "slotFree" : "bottomAvailable");
			int right = steps(h.getInt("GameScreen", "animFrame2"), 1, free, tiles, word.charAt(k));
			int left = steps(h.getInt("GameScreen", "animFrame2"), 8, free, tiles, word.charAt(k));
			assertTrue("no free " + word.charAt(k) + " in " + tiles, right >= 0);
			for (int i = 0; i < Math.min(right, left); i++) {
				h.press(right <= left ? MidletHarness.RIGHT : MidletHarness.LEFT);
			}
			h.press(MidletHarness.FIRE);
		}
		assertEquals(word, get(row == 0 ? "answer1" : "answer2"));
	}

	/** Cursor moves (handleWordKey's: step, then skip used tiles) to a free tile holding c, or -1. */
	private static int steps(int cursor, int step, boolean[] free, String tiles, char c) {
		for (int n = 0; n < 10; n++) {
			if (free[cursor] && tiles.charAt(cursor) == c) {
				return n;
			}
			cursor = (cursor + step) % 9;
			for (int i = 0; i < 9 && !free[cursor]; i++) {
				cursor = (cursor + step) % 9;
			}
		}
		return -1;
	}

	private void typeNumber(int value) {
		String digits = "" + value;
		for (int i = 0; i < digits.length(); i++) {
			h.press(digits.charAt(i));
		}
		assertEquals(value, ((int[]) get("chosenValue"))[0]);
	}

	/** The shortest word of the round's page (entries, flags cut) for which the test holds. */
	private String shortestOnPage(java.util.function.Predicate<String> test) {
		String best = null;
		for (String e : (String[]) get("entries")) {
			String w = e.replaceAll("[0-9]+$", "");
			if (w.length() >= 2 && test.test(e) && (best == null || w.length() < best.length())) {
				best = w;
			}
		}
		return best;
	}

	/** Left soft key opens the confirm box, down picks yes, confirm ends the round: the verdict (75) follows. */
	private void submit() {
		h.press(MidletHarness.SOFT_LEFT);
		h.press(MidletHarness.DOWN);
		assertTrue((Boolean) get("fontLoaded"));
		h.press(MidletHarness.FIRE);
		waitState(75, 5000);
	}

	/** Confirms through the verdict to the round summary (59) and checks what the round added to the scores. */
	private void assertScored(int[] before, int player, int opponent) {
		long end = System.currentTimeMillis() + 60000;
		while (state() == 75) {
			assertTrue("verdict stuck", System.currentTimeMillis() < end);
			h.press(MidletHarness.FIRE);
		}
		assertEquals(59, state());
		int[] after = scores();
		assertEquals("player", before[0] + player, after[0]);
		assertEquals("opponent", before[1] + opponent, after[1]);
		noErrors();
	}

	/**
	 * The opponent's rolls (randomInt(100) + 1): 1 makes it buzz after the shortest time (8 s), then
	 * 1 makes it right, 100 wrong. A player would need many rounds to meet both answers by chance.
	 */
	private void rigOpponent(boolean right) {
		final int[] rolls = {0, right ? 0 : 99};
		h.set("GameScreen", "random", new Random() {
			int n;

			public int nextInt() {
				return n < rolls.length ? rolls[n++] : super.nextInt();
			}
		});
	}

	/** Waits at the buzzer until the rigged opponent buzzes, then checks its answer's points. */
	private void letOpponentBuzz(boolean right) {
		int[] before = scores();
		assertTrue(h.waitFor(() -> !(Boolean) get("needsRedraw2"), 2000));
		assertEquals(8, h.getInt("GameScreen", "phaseDuration"));
		waitState(75, 15000);
		assertEquals(right, get("answer1Correct"));
		assertScored(before, right ? 0 : 3, right ? 5 : 0);
	}

	/** Right: the nine-letter word and a word starting with the other kind of letter (5 to the player); wrong: same kind (3 to the opponent). */
	@Test
	public void anagramRound() {
		startQuickPlay(3);
		String nine = (String) get("firstEntry");
		assertEquals(9, nine.length());
		int[] before = scores();
		buzz(71);
		// the word is the answer: the message strip must not show it
		assertFalse((String) get("messageText"), ((String) get("messageText")).toLowerCase().contains(nine));
		type(0, nine);
		type(1, (String) get("secondEntry"));
		submit();
		assertScored(before, 5, 0);

		toBuzzer(null);
		final String word = (String) get("firstEntry");
		String same = shortestOnPage(e -> !e.startsWith(word) && ("aeiou".indexOf(e.charAt(0)) < 0) == ("aeiou".indexOf(word.charAt(0)) < 0));
		before = scores();
		buzz(71);
		type(0, word);
		type(1, same);
		submit();
		assertScored(before, 0, 3);
	}

	/** Right: the expression's value (5 to the player); wrong: one more (3 to the opponent); the opponent buzzes first and is right (5). */
	@Test
	public void arithmeticRound() {
		startQuickPlay(4);
		int[] before = scores();
		buzz(72);
		typeNumber(h.getInt("GameScreen", "targetValue"));
		submit();
		assertScored(before, 5, 0);

		toBuzzer(null);
		int target = h.getInt("GameScreen", "targetValue");
		before = scores();
		buzz(72);
		typeNumber(target + 1 == (Integer) get("altNumber") ? target + 2 : target + 1);
		submit();
		assertScored(before, 0, 3);

		toBuzzer(true);
		letOpponentBuzz(true);
	}

	/** Right: two words of the announced theme (5 to the player); wrong: one off the theme (3 to the opponent); the opponent buzzes first and is wrong (3 to the player). */
	@Test
	public void themedRound() {
		startQuickPlay(5);
		int[] before = scores();
		buzz(71);
		type(0, (String) get("firstEntry"));
		type(1, (String) get("secondEntry"));
		submit();
		assertScored(before, 5, 0);

		toBuzzer(null);
		final String theme = "" + get("themeNumber");
		String off = shortestOnPage(e -> e.indexOf(theme) < 0);
		before = scores();
		buzz(71);
		type(0, (String) get("firstEntry"));
		type(1, off);
		submit();
		assertScored(before, 0, 3);

		toBuzzer(false);
		letOpponentBuzz(false);
	}

	/** The game at its sound prompt (4), no round running, with the config table the round loader reads. */
	private void boot() {
		h.start();
		waitState(4, 20000);
		h.set("GameScreen", "config", h.call("GameScreen", "readStringTable", "/Questions_Hard01.str"));
	}

	/**
	 * The answer checks, on the page of "printemps" (word 1, page 2): "printemps057" (consonant first,
	 * theme 5 nature, nine letters), "item1" (vowel first), "piments0", "mers05" (nature).
	 */
	@Test
	public void anagramAndThemeChecks() {
		boot();
		Object page = h.call("GameScreen", "loadWordPage", 2);
		h.set("GameScreen", "entries", page);
		// anagram: both on the page, one starting with a consonant and one with a vowel, either order
		assertTrue((Boolean) h.call("GameScreen", "isOppositePair", "printemps", "item"));
		assertTrue((Boolean) h.call("GameScreen", "isOppositePair", "item", "printemps"));
		assertFalse((Boolean) h.call("GameScreen", "isOppositePair", "printemps", "piments"));
		assertFalse((Boolean) h.call("GameScreen", "isOppositePair", "printemps", "temps")); // not on the page
		// theme: both words carry the announced theme themeNumber
		h.set("GameScreen", "themeNumber", 5);
		assertTrue((Boolean) h.call("GameScreen", "isSameMarkPair", "mers", "printemps"));
		assertFalse((Boolean) h.call("GameScreen", "isSameMarkPair", "mers", "item"));
		h.set("GameScreen", "themeNumber", 2);
		assertFalse((Boolean) h.call("GameScreen", "isSameMarkPair", "mers", "printemps"));
		// an opponent's miss shows words of this page, none left from an earlier round's page
		h.set("GameScreen", "entries", h.call("GameScreen", "loadWordPage", 8)); // ends "encrons1", "synchrone07"
		h.set("GameScreen", "fourthEntry", "mentir");
		h.call("GameScreen", "findAlternatingPair");
		assertEquals("synchrone", get("fourthEntry"));
	}

	/**
	 * generateExpression: every division exact, targetValue the value with precedence (above 0),
	 * altNumber the plain left-to-right value (the verdict accepts both).
	 */
	@Test
	public void expressionRules() {
		boot();
		for (int n = 0; n < 300; n++) {
			String e = (String) h.call("GameScreen", "generateExpression");
			int[] pos = {0};
			int value = sum(e, pos);
			assertEquals(e, e.length(), pos[0]);
			assertEquals(e, value, h.getInt("GameScreen", "targetValue"));
			assertTrue(e, value > 0);
			String[] tokens = e.replace("(", "").replace(")", "").split("(?<=[-+*/])|(?=[-+*/])");
			int plain = Integer.parseInt(tokens[0]);
			for (int i = 1; i < tokens.length; i += 2) {
				int b = Integer.parseInt(tokens[i + 1]);
				char op = tokens[i].charAt(0);
				plain = op == '+' ? plain + b : op == '-' ? plain - b : op == '*' ? plain * b : plain / b;
			}
			assertEquals(e, plain, get("altNumber"));
		}
	}

	/** Sum of products as a reader takes the bracketed expression; an inexact division fails. */
	private static int sum(String e, int[] pos) {
		int v = product(e, pos);
		while (pos[0] < e.length() && (e.charAt(pos[0]) == '+' || e.charAt(pos[0]) == '-')) {
			char op = e.charAt(pos[0]++);
			int b = product(e, pos);
			v = op == '+' ? v + b : v - b;
		}
		return v;
	}

	private static int product(String e, int[] pos) {
		int v = atom(e, pos);
		while (pos[0] < e.length() && (e.charAt(pos[0]) == '*' || e.charAt(pos[0]) == '/')) {
			char op = e.charAt(pos[0]++);
			int b = atom(e, pos);
			assertTrue(e + ": inexact division", op == '*' || v % b == 0);
			v = op == '*' ? v * b : v / b;
		}
		return v;
	}

	private static int atom(String e, int[] pos) {
		if (e.charAt(pos[0]) == '(') {
			pos[0]++;
			int v = sum(e, pos);
			assertEquals(')', e.charAt(pos[0]++));
			return v;
		}
		int start = pos[0];
		while (pos[0] < e.length() && Character.isDigit(e.charAt(pos[0]))) {
			pos[0]++;
		}
		return Integer.parseInt(e.substring(start, pos[0]));
	}

	/**
	 * The opponent's buzz time in seconds (randomWeightedValue: roll 1..100 under the cutoffs 10, 30,
	 * 60, 85, 101 of config[52..56] gives 8, 12, 16, 20, 25 of config[46..50]) and its answer
	 * (randomChance: right under the 60 of config[45]).
	 */
	@Test
	public void opponentRolls() {
		boot();
		int[][] secondsByRoll = {{1, 8}, {9, 8}, {10, 12}, {29, 12}, {30, 16}, {59, 16}, {60, 20}, {85, 25}, {100, 25}};
		for (int[] t : secondsByRoll) {
			roll(t[0]);
			assertEquals("roll " + t[0], t[1], h.call("GameScreen", "randomWeightedValue"));
		}
		roll(59);
		assertEquals(true, h.call("GameScreen", "randomChance"));
		roll(60);
		assertEquals(false, h.call("GameScreen", "randomChance"));
	}

	/** The game's next randomInt(100) + 1 is r. */
	private void roll(final int r) {
		h.set("GameScreen", "random", new Random() {
			public int nextInt() {
				return r - 1;
			}
		});
	}
}
