import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Pause menu (32), platform pause and the cheat menu (79), played in quick play. */
public class PauseCheatTest {

	private static final int STAR = 42, POUND = 35;
	private static final int[] CHEAT = {STAR, '1', '9', '7', '3', POUND};

	private final MidletHarness h = new MidletHarness();

	@After
	public void stop() {
		h.stop();
	}

	private int state() {
		return h.getInt("GameScreen", "currentState");
	}

	private void waitState(int s, long ms) {
		assertTrue("state " + s + " expected, at " + state(), h.waitFor(() -> state() == s, ms));
	}

	private void press(int key, int expectedState) {
		h.press(key);
		waitState(expectedState, 3000);
	}

	private long startTime() {
		return ((Number) h.get("GameScreen", "startTime")).longValue();
	}

	private int[] scores() {
		return ((int[]) h.get("GameScreen", "scores")).clone();
	}

	/** Boot with sound off, up to the main menu. */
	private void toMainMenu() {
		h.start();
		waitState(4, 15000);
		press(MidletHarness.SOFT_RIGHT, 7);
		press(MidletHarness.FIRE, 9);
	}

	/** Main menu -> quick play, numbers round -> first character -> versus -> first difficulty -> loading. */
	private void quickPlay() {
		press(MidletHarness.FIRE, 10);
		press(MidletHarness.FIRE, 48);
		press(MidletHarness.FIRE, 49);
		press(MidletHarness.FIRE, 20);
		press(MidletHarness.FIRE, 6);
	}

	/** Confirms through presenter, rules and reveal screens (as an impatient player) until the numbers round (55). */
	private void confirmUntilRound() throws InterruptedException {
		long end = System.currentTimeMillis() + 40000;
		while (state() != 55) {
			assertTrue("no round, at " + state(), System.currentTimeMillis() < end);
			if (state() >= 50 || state() == 38) {
				h.press(MidletHarness.FIRE);
			}
			Thread.sleep(200);
		}
		Thread.sleep(1500); // the round's clock runs
	}

	@Test
	public void pauseMenuRowsAndClock() throws Exception {
		toMainMenu();
		quickPlay();
		confirmUntilRound();

		// without the cheat, '*' does nothing in a round
		h.press(STAR);
		assertEquals(55, state());

		// right soft key pauses; the pause does not count on the round's clock
		long before = startTime();
		press(MidletHarness.SOFT_RIGHT, 32);
		Thread.sleep(1500);
		press(MidletHarness.SOFT_RIGHT, 55);
		assertTrue(h.waitFor(() -> startTime() - before >= 1500, 2000));

		// row 0 resumes too
		press(MidletHarness.SOFT_RIGHT, 32);
		press(MidletHarness.FIRE, 55);

		// row 1: help, and back
		press(MidletHarness.SOFT_RIGHT, 32);
		h.press(MidletHarness.DOWN);
		press(MidletHarness.FIRE, 28);
		press(MidletHarness.SOFT_RIGHT, 32);

		// row 2 switches the sound on and off
		h.press(MidletHarness.DOWN);
		h.press(MidletHarness.DOWN);
		h.press(MidletHarness.FIRE);
		assertTrue((Boolean) h.get("GameScreen", "soundOn"));
		h.press(MidletHarness.FIRE);
		assertFalse((Boolean) h.get("GameScreen", "soundOn"));

		// row 3: main menu after the confirmation (16 -> 8 -> 39 -> 9); "no" goes back to the pause menu
		h.press(MidletHarness.DOWN);
		press(MidletHarness.FIRE, 16);
		press(MidletHarness.SOFT_RIGHT, 32);
		h.press(MidletHarness.DOWN);
		h.press(MidletHarness.DOWN);
		h.press(MidletHarness.DOWN);
		press(MidletHarness.FIRE, 16);
		h.press(MidletHarness.SOFT_LEFT);
		waitState(9, 15000);
		assertFalse(h.destroyed());

		// row 4 (UP wraps from row 0) quits the game after the confirmation; pausing on the presenter
		quickPlay();
		waitState(50, 15000);
		press(MidletHarness.SOFT_RIGHT, 32);
		h.press(MidletHarness.UP);
		press(MidletHarness.FIRE, 16);
		h.press(MidletHarness.SOFT_LEFT);
		assertTrue(h.waitFor(h::destroyed, 3000));
		assertTrue(MidletHarness.errors.isEmpty());
	}

	@Test
	public void platformPause() throws Exception {
		toMainMenu();
		Display display = Display.getDisplay(h.midlet());
		Displayable game = h.current();

		// outside a round an interruption (a call shows another screen) changes nothing
		display.setCurrent(new Form("call"));
		assertTrue(h.waitFor(() -> (Boolean) h.get("GameScreen", "paused"), 3000));
		display.setCurrent(game);
		assertTrue(h.waitFor(() -> !(Boolean) h.get("GameScreen", "paused"), 3000));
		assertEquals(9, state());
		press(MidletHarness.FIRE, 10);
		press(MidletHarness.SOFT_RIGHT, 9);

		// in a round it opens the pause menu, and the round's clock skips the interruption
		quickPlay();
		confirmUntilRound();
		long before = startTime();
		display.setCurrent(new Form("call"));
		waitState(32, 3000);
		Thread.sleep(1500);
		display.setCurrent(game);
		assertTrue(h.waitFor(() -> !(Boolean) h.get("GameScreen", "paused"), 3000));
		assertEquals(32, state());
		press(MidletHarness.SOFT_RIGHT, 55);
		assertTrue(h.waitFor(() -> startTime() - before >= 1500, 2000));

		// a frame loop stalled for 750 ms or more is handled the same way (the last frame's time is put 1 s back)
		h.holdFrameClock = false;
		h.set("GameScreen", "lastMillis", System.currentTimeMillis() - 1000);
		waitState(32, 3000);
		assertFalse((Boolean) h.get("GameScreen", "paused"));
		assertTrue(MidletHarness.errors.isEmpty());
	}

	@Test
	public void cheatMenu() throws Exception {
		toMainMenu();
		// a wrong sequence key on the main menu restarts the count, and is not counted as a first key
		h.press(STAR);
		h.press('1');
		h.press('9');
		assertEquals(3, h.get("GameScreen", "cheatProgress"));
		h.press(STAR);
		h.press('1');
		assertEquals(0, h.get("GameScreen", "cheatProgress"));
		assertFalse((Boolean) h.get("GameScreen", "cheatUnlocked"));
		for (int key : CHEAT) {
			h.press(key);
		}
		assertTrue((Boolean) h.get("GameScreen", "cheatUnlocked"));
		assertEquals(9, state());
		quickPlay();
		confirmUntilRound();

		// '*' opens the menu; UP wraps to the last row; the right soft key goes back to the round
		press(STAR, 79);
		h.press(MidletHarness.UP);
		assertEquals(2, h.getInt("GameScreen", "menuSelection"));
		press(MidletHarness.SOFT_RIGHT, 55);

		// row 2 wins the round: 9 and 6 points from a numbers round, then the round summary
		int[] before = scores();
		press(STAR, 79);
		h.press(MidletHarness.DOWN);
		h.press(MidletHarness.DOWN);
		press(MidletHarness.FIRE, 59);
		assertArrayEquals(new int[] {before[0] + 9, before[1] + 6}, scores());

		// row 1 loses the match: the opponent 40 ahead, match end, back to the main menu
		confirmUntilRound();
		press(STAR, 79);
		h.press(MidletHarness.DOWN);
		press(MidletHarness.FIRE, 76);
		int[] lost = scores();
		assertEquals(lost[0] + 40, lost[1]);
		waitState(9, 20000);

		// row 0 wins the next match: the player 40 ahead
		quickPlay();
		confirmUntilRound();
		press(STAR, 79);
		press(MidletHarness.FIRE, 76);
		int[] won = scores();
		assertEquals(won[1] + 40, won[0]);
		assertTrue(MidletHarness.errors.isEmpty());
	}

	/** Row 2's routine gives the round's points for each state the menu opens from, and nothing elsewhere. */
	@Test
	public void roundBonusByRound() throws Exception {
		h.start();
		waitState(4, 15000);
		h.stop();
		Method bonus = h.gameClass("GameScreen").getDeclaredMethod("applyRoundBonus");
		bonus.setAccessible(true);
		int[][] cases = {{55, 9, 6}, {62, 9, 6}, {71, 5, 3}, {72, 5, 3}, {73, 5, 3}, {63, 0, 0}};
		for (int[] c : cases) {
			h.set("GameScreen", "scores", new int[] {10, 20});
			h.set("GameScreen", "lastGameState", c[0]);
			h.set("GameScreen", "currentState", 79);
			bonus.invoke(null);
			assertArrayEquals("from " + c[0], new int[] {10 + c[1], 20 + c[2]}, scores());
			assertEquals("from " + c[0], c[1] > 0 ? 59 : 79, state());
		}
	}
}
