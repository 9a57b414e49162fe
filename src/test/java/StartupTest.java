/*
 * Starts the MIDlet through the harness, waits up to two seconds for GameScreen to be current,
 * then up to five for five more frames, then requires a screenshot and an empty error list.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The MIDlet starts in MicroEmulator: GameScreen becomes the current screen and its frame loop paints. */
public class StartupTest {

	private final MidletHarness h = new MidletHarness();

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void gameScreenBecomesCurrentAndItsFrameLoopPaints() {
		h.start();
		assertTrue(h.waitFor(() -> h.gameClass("GameScreen").isInstance(h.current()), 2000));
		// The baseline is taken after GameScreen is current, so only frames painted from then on
		// count.
		final int frames = h.getInt("GameScreen", "frameCounter");
		assertTrue("frame loop paints", h.waitFor(() -> h.getInt("GameScreen", "frameCounter") >= frames + 5, 5000));
		assertNotNull(h.screenshot());
		assertTrue(MidletHarness.errors.toString(), MidletHarness.errors.isEmpty());
	}
}
