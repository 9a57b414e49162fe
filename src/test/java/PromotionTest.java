import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

/** "More games" (main-menu item 6, state 13) run by the promotion stand-in, available when IGP-URL names a link. */
public class PromotionTest {

	private static final String LINK = "http://localhost/more";

	private MidletHarness h = new MidletHarness();

	@After
	public void stop() {
		h.stop();
		assertTrue(MidletHarness.errors.toString(), MidletHarness.errors.isEmpty());
	}

	private int state() {
		return h.getInt("GameScreen", "currentState");
	}

	private void press(int key, int expectedState) {
		h.press(key);
		assertTrue("state " + state() + ", expected " + expectedState, h.waitFor(() -> state() == expectedState, 2000));
	}

	/** Whether the menu's NEW tag (/NEW.png, red, right-aligned beside row 3) is painted within a second. */
	private boolean newTagShows() {
		return h.waitFor(() -> (h.screenshot().getRGB(124, 88) & 0xFFFFFF) == 0xE02020, 1000);
	}

	/** Boots with the link set, to the sound prompt (4). */
	private void boot() {
		h.property("IGP-URL", LINK).start();
		assertTrue(h.waitFor(() -> state() == 4, 20000));
	}

	/** Opens main-menu row 3, "more games", holding fire for some frames as a player does; the NEW tag blinks until then. */
	private void openMoreGames() {
		press(MidletHarness.SOFT_RIGHT, 7);
		press(MidletHarness.FIRE, 9);
		assertTrue(newTagShows());
		for (int i = 0; i < 3; i++) {
			press(MidletHarness.DOWN, 9);
		}
		h.call("GameScreen", "keyPressed", MidletHarness.FIRE);
		assertTrue(h.waitFor(() -> state() == 13, 2000));
		h.waitFor(() -> false, 300);
		h.call("GameScreen", "keyReleased", MidletHarness.FIRE);
		h.waitFor(() -> false, 400); // a frame or two with no key
		assertTrue(h.waitFor(() -> (h.screenshot().getRGB(2, 2) & 0xFFFFFF) == 0, 2000));
		assertTrue(!h.destroyed() && h.platformRequest() == null);
	}

	@Test
	public void itemSixOnlyWhenTheSettingNamesALink() {
		h.start();
		assertArrayEquals(new int[] { 2, 3, 4, 5, 7, 8 }, (int[]) h.get("GameScreen", "mainMenuItems"));
		h.stop();
		h = new MidletHarness().property("IGP-URL", "");
		h.start();
		assertArrayEquals(new int[] { 2, 3, 4, 5, 7, 8 }, (int[]) h.get("GameScreen", "mainMenuItems"));
		h.stop();
		h = new MidletHarness().property("IGP-URL", LINK);
		h.start();
		assertArrayEquals(new int[] { 2, 3, 4, 6, 5, 7, 8 }, (int[]) h.get("GameScreen", "mainMenuItems"));
	}

	@Test
	public void backLeavesThroughStates8And39ToTheMenu() throws Exception {
		boot();
		openMoreGames();
		final List<Integer> states = new CopyOnWriteArrayList<Integer>();
		Thread watch = new Thread() {
			public void run() {
				while (!isInterrupted() && (states.isEmpty() || states.get(states.size() - 1) != 9)) {
					int s = state();
					if (states.isEmpty() || states.get(states.size() - 1) != s) {
						states.add(s);
					}
				}
			}
		};
		watch.start();
		h.press(MidletHarness.SOFT_RIGHT);
		watch.join(10000);
		watch.interrupt();
		assertEquals("[13, 8, 39, 9]", states.toString());
		assertTrue(!h.destroyed() && h.platformRequest() == null);
		assertFalse(newTagShows());
	}

	@Test
	public void okRequestsTheLinkAndClosesTheMidlet() throws Exception {
		boot();
		openMoreGames();
		// given to the canvas directly: the MIDlet ends before h.press would have released the key
		h.call("GameScreen", "keyPressed", MidletHarness.FIRE);
		assertTrue(h.waitFor(() -> h.destroyed(), 3000));
		assertEquals(LINK, h.platformRequest());
	}

	@Test
	public void openingKeepsTheSavedCareer() {
		boot();
		h.set("GameScreen", "playerName", "ABC");
		h.call("GameScreen", "persistRecordStore", true); // a saved career
		h.set("GameScreen", "playerName", ""); // as a quick play leaves the career's fields
		openMoreGames();
		h.call("GameScreen", "persistRecordStore", false); // what the career menu reads
		assertEquals("ABC", h.get("GameScreen", "playerName"));
	}
}
