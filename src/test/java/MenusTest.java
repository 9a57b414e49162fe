import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** Start-up and the menus (main menu, options, help, credits, high scores, quit), played by keys. */
public class MenusTest {

	private static final int UP = MidletHarness.UP, DOWN = MidletHarness.DOWN, FIRE = MidletHarness.FIRE,
			LEFT_SOFT = MidletHarness.SOFT_LEFT, RIGHT_SOFT = MidletHarness.SOFT_RIGHT;

	private final MidletHarness h = new MidletHarness().property("MIDlet-Version", "1.0.0");

	@After
	public void stop() {
		h.stop();
		assertTrue(MidletHarness.errors.toString(), MidletHarness.errors.isEmpty());
	}

	private int state() {
		return h.getInt("GameScreen", "currentState");
	}

	private int selection() {
		return h.getInt("GameScreen", "menuSelection");
	}

	private int sound() {
		h.waitFor(() -> h.getInt("SoundPlayer", "pendingSound") == -1, 1000);
		return h.getInt("SoundPlayer", "currentSound");
	}

	private void press(int key, int expectedState) {
		h.press(key);
		assertTrue("state " + state() + ", expected " + expectedState, h.waitFor(() -> state() == expectedState, 2000));
	}

	/** Splash and disclaimer, the sound prompt answered with the given soft key, title, main menu. */
	private void startToMainMenu(int soundKey) {
		h.start();
		assertTrue("disclaimer", h.waitFor(() -> state() == 1, 15000));
		assertTrue("sound prompt", h.waitFor(() -> state() == 4, 10000));
		press(soundKey, 7);
		press(FIRE, 9);
	}

	/** A key that ends the MIDlet, given to the canvas without waiting for the key lock that will not run out. */
	private void pressLast(int key) throws Exception {
		h.call("GameScreen", "keyPressed", key);
	}

	@Test
	public void startsToMainMenuWithTheSoundThreadPlayingTheMusic() {
		startToMainMenu(LEFT_SOFT);
		assertNotNull("sound thread", h.get("GameScreen", "soundServer"));
		assertTrue((Boolean) h.get("SoundPlayer", "playing"));
		assertTrue((Boolean) h.get("GameScreen", "soundOn"));
		assertEquals("menu music", 0, sound());
		assertArrayEquals(new int[] { 2, 3, 4, 5, 7, 8 }, (int[]) h.get("GameScreen", "mainMenuItems"));
	}

	/** Sound off at the prompt: no sound is queued until the options switch it on; off again stops it. */
	@Test
	public void soundSwitchGatesEverySound() throws Exception {
		startToMainMenu(RIGHT_SOFT);
		assertFalse((Boolean) h.get("GameScreen", "soundOn"));
		h.call("GameScreen", "playSound", 8);
		assertEquals(-1, sound());
		press(DOWN, 9);
		press(DOWN, 9);
		press(DOWN, 9);
		press(FIRE, 14);
		assertEquals(-1, sound());
		press(FIRE, 14);
		assertTrue((Boolean) h.get("GameScreen", "soundOn"));
		assertEquals(7, sound());
		press(FIRE, 14);
		assertFalse((Boolean) h.get("GameScreen", "soundOn"));
		assertEquals(-1, sound());
		assertNull(h.get("SoundPlayer", "player"));
	}

	@Test
	public void optionsStopTheMusicAndResetTheProfileThroughItsConfirmation() throws Exception {
		startToMainMenu(LEFT_SOFT);
		// A score in the table, as a finished career match leaves it (minutes of play).
		h.call("GameScreen", "submitScore", "ABC", 120, 3);
		h.call("GameScreen", "persistRecordStore", true);
		press(UP, 9);
		press(UP, 9);
		press(UP, 9);
		press(FIRE, 14);
		assertEquals(0, sound());
		press(FIRE, 14);
		assertFalse((Boolean) h.get("GameScreen", "soundOn"));
		assertEquals("music stopped", -1, sound());
		press(FIRE, 14);
		assertTrue((Boolean) h.get("GameScreen", "soundOn"));
		press(DOWN, 14);
		press(FIRE, 35);
		press(RIGHT_SOFT, 14);
		assertEquals("no keeps the table", 'A', ((byte[][]) h.get("GameScreen", "scoreTable"))[0][0]);
		press(DOWN, 14);
		press(FIRE, 35);
		press(LEFT_SOFT, 14);
		assertEquals(-1, ((byte[][]) h.get("GameScreen", "scoreTable"))[0][0]);
		h.call("GameScreen", "persistRecordStore", false);
		assertEquals("saved empty", -1, ((byte[][]) h.get("GameScreen", "scoreTable"))[0][0]);
		press(RIGHT_SOFT, 9);
	}

	/** Up/down wrap at both ends; the career menu skips its hidden first row (no name yet). */
	@Test
	public void menusWrapAroundAndLeadToQuickPlayAndHighScores() {
		startToMainMenu(RIGHT_SOFT);
		press(UP, 9);
		assertEquals(5, selection());
		press(DOWN, 9);
		assertEquals(0, selection());
		press(FIRE, 10);
		press(RIGHT_SOFT, 9);
		press(DOWN, 9);
		press(FIRE, 11);
		assertEquals(1, selection());
		press(UP, 11);
		assertEquals(3, selection());
		press(FIRE, 23);
		assertNull("empty table read", ((String[]) h.get("GameScreen", "scoreNames"))[0]);
		press(RIGHT_SOFT, 11);
		press(RIGHT_SOFT, 9);
	}

	@Test
	public void keysAreIgnoredWhileTheKeyDelayRuns() throws Exception {
		startToMainMenu(RIGHT_SOFT);
		Method keyPressed = h.gameClass("GameScreen").getMethod("keyPressed", int.class);
		keyPressed.invoke(h.current(), DOWN);
		keyPressed.invoke(h.current(), DOWN);
		assertTrue(h.waitFor(() -> !(Boolean) h.get("GameScreen", "keyPressedFlag")
				&& h.getInt("GameScreen", "keyDelay") <= 0, 3000));
		assertEquals("second press dropped", 1, selection());
		keyPressed.invoke(h.current(), DOWN);
		assertTrue(h.waitFor(() -> selection() == 2, 3000));
	}

	/** Five pages that wrap, scrolling clamped at the top and at the last line, back to the help menu. */
	@Test
	public void helpPagesTurnScrollAndReturn() {
		startToMainMenu(RIGHT_SOFT);
		press(DOWN, 9);
		press(DOWN, 9);
		press(FIRE, 12);
		press(FIRE, 21);
		press(UP, 21);
		assertEquals(0, h.getInt("GameScreen", "scrollOffset"));
		press(DOWN, 21);
		assertEquals(1, h.getInt("GameScreen", "scrollOffset"));
		// The last lines of the page, a score of presses away.
		int last = ((char[]) h.get("GameScreen", "wrapLayout"))[0] - h.getInt("GameScreen", "displayMode");
		h.set("GameScreen", "scrollOffset", last - 1);
		press(DOWN, 21);
		press(DOWN, 21);
		assertEquals(last, h.getInt("GameScreen", "scrollOffset"));
		for (int page = 1; page <= 5; page++) {
			press(LEFT_SOFT, 21);
			assertEquals(page % 5, h.getInt("GameScreen", "pageIndex"));
			assertEquals(0, h.getInt("GameScreen", "scrollOffset"));
		}
		press(RIGHT_SOFT, 12);
		press(DOWN, 12);
		press(FIRE, 22);
		press(DOWN, 22);
		assertEquals(1, h.getInt("GameScreen", "scrollOffset"));
		press(RIGHT_SOFT, 12);
		assertEquals(0, h.getInt("GameScreen", "scrollOffset"));
		press(RIGHT_SOFT, 9);
	}

	@Test
	public void creditsScrollAndReturnToTheMainMenu() {
		startToMainMenu(RIGHT_SOFT);
		press(UP, 9);
		press(UP, 9);
		press(FIRE, 15);
		String[] lines = (String[]) h.get("GameScreen", "aboutLines");
		assertEquals(156, lines.length);
		assertEquals("VERSION ", lines[8]);
		int y = h.getInt("GameScreen", "aboutScrollY");
		assertTrue("scrolls", h.waitFor(() -> h.getInt("GameScreen", "aboutScrollY") < y - 8, 2000));
		press(RIGHT_SOFT, 9);
		assertNull(h.get("GameScreen", "aboutLines"));
		press(UP, 9);
		press(UP, 9);
		press(FIRE, 15);
		// Near the end of the text, which takes about 90 s to scroll by.
		h.set("GameScreen", "aboutScrollY", -1800);
		assertTrue("ends by itself", h.waitFor(() -> state() == 9, 5000));
	}

	@Test
	public void quitAsksAndYesEndsTheFrameLoopAndTheMidlet() throws Exception {
		startToMainMenu(RIGHT_SOFT);
		press(UP, 9);
		press(FIRE, 16);
		press(RIGHT_SOFT, 9);
		assertFalse(h.destroyed());
		press(UP, 9);
		press(FIRE, 16);
		pressLast(LEFT_SOFT);
		assertTrue("destroyApp", h.waitFor(() -> h.destroyed(), 3000));
		int frames = h.getInt("GameScreen", "frameCounter");
		assertFalse("frame loop ended", h.waitFor(() -> h.getInt("GameScreen", "frameCounter") != frames, 1000));
	}
}
