import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.IntPredicate;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 7: quick play, career, name entry, character select, save and continue, high scores,
 * played through the real MIDlet by key codes, then the rules these rest on.
 */
public class CareerTest {

	private static final int FIRE = MidletHarness.FIRE, LS = MidletHarness.SOFT_LEFT, RS = MidletHarness.SOFT_RIGHT;

	private final MidletHarness h = new MidletHarness();

	@After
	public void stop() {
		h.stop();
	}

	private int state() {
		return h.getInt("GameScreen", "currentState");
	}

	private Object get(String field) {
		return h.get("GameScreen", field);
	}

	private int getInt(String field) {
		return h.getInt("GameScreen", field);
	}

	private void waitState(int s, long ms) {
		assertTrue("state " + s + " not reached, at " + state() + " " + MidletHarness.errors,
				h.waitFor(() -> state() == s, ms));
	}

	/** Starts the MIDlet and goes to the main menu with the sound off. */
	private void boot() {
		h.start();
		waitState(4, 20000);
		h.press(RS);
		waitState(7, 3000);
		h.press(FIRE);
		waitState(9, 3000);
	}

	private void press(int... keys) {
		for (int k : keys) {
			h.press(k);
		}
	}

	/** Types a name on the digit keys, waiting after each letter until it is committed. */
	private void type(String taps) throws InterruptedException {
		for (String letter : taps.split(" ")) {
			for (char c : letter.toCharArray()) {
				h.press(c);
			}
			Thread.sleep(1300);
		}
	}

	/**
	 * Plays on until the state passes the test: skips texts, ends each numbers round at once with
	 * "finished? yes" and lets the opponent buzz first, as a player who gives up would.
	 */
	private void play(IntPredicate until, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		int s;
		while (!until.test(s = state())) {
			assertTrue("stuck in state " + s, System.currentTimeMillis() < end);
			assertTrue(MidletHarness.errors.toString(), MidletHarness.errors.isEmpty());
			if (s == 55) {
				h.press(LS);
				if (!(Boolean) get("fontLoaded")) {
					h.press(MidletHarness.UP);
				}
				h.press(FIRE);
			} else if (s == 32) {
				h.press(RS); // a frame gap of 750 ms pauses the game, as an incoming call would
			} else if (s == 58 || s == 59) {
				h.press(LS); // the solution and the summary take LS, not FIRE
			} else if (s >= 50 && s <= 69 || s == 75 || s == 76 || s == 77 || s == 78) {
				h.press(FIRE);
			}
			Thread.sleep(100);
		}
	}

	private int[] scores() {
		return (int[]) get("scores");
	}

	/** The one record of RecordStore PLAYER_STATUS. */
	private static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("PLAYER_STATUS", false);
		try {
			assertEquals(1, rs.getNumRecords());
			return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Starts and stops the MIDlet, for tests of the game's routines on its initial statics. */
	private void loaded() {
		h.start();
		h.stop();
	}

	@Test
	public void quickPlayMatchEndsAtMainMenu() throws Exception {
		boot();
		press(FIRE); // main menu row 0: quick play
		waitState(10, 3000);
		press(FIRE); // numbers
		waitState(48, 3000);
		press(FIRE);
		waitState(49, 3000);
		assertEquals(1, getInt("gameMode"));
		assertFalse(getInt("opponentIndex") == getInt("playerCharacter"));
		press(FIRE);
		waitState(20, 3000);
		press(MidletHarness.DOWN, MidletHarness.DOWN, FIRE); // difficult: 45 s a numbers round
		assertEquals(5, getInt("difficultyLevel"));
		play(s -> s == 55, 30000);
		// the clock is put 40 s and then 46 s on, as if the player had thought that long
		h.set("GameScreen", "startTime", System.currentTimeMillis() - 40000);
		Thread.sleep(1500);
		assertEquals(55, state());
		h.set("GameScreen", "startTime", System.currentTimeMillis() - 46000);
		waitState(56, 5000);
		play(s -> s == 38, 60000); // standings, then a second round of the same type
		press(FIRE);
		waitState(53, 5000);
		assertEquals(1, getInt("gameMode"));
		scores()[0] = scores()[1] + 50; // a lead the player would need many rounds for
		h.set("GameScreen", "roundIndex", 6); // a saved career at its last opponent
		play(s -> s == 76, 60000);
		play(s -> s == 9, 30000);
		assertEquals("", get("playerName"));
		assertTrue(MidletHarness.errors.toString(), MidletHarness.errors.isEmpty());
	}

	@Test
	public void careerOfTwoMatchesContinuesAfterRestart() throws Exception {
		boot();
		press(MidletHarness.DOWN, FIRE);
		waitState(11, 3000);
		assertEquals("row 0 (continue) hidden without a name", 1, getInt("menuSelection"));
		press(FIRE);
		waitState(24, 3000);
		type("2 22 222");
		press(LS);
		waitState(48, 3000);
		assertEquals("ABC", get("playerName"));
		press(MidletHarness.RIGHT, MidletHarness.RIGHT, FIRE);
		waitState(49, 3000);
		int[] order = ((int[]) get("turnOrder")).clone();
		assertEquals(order[0], getInt("opponentIndex"));
		press(FIRE);
		waitState(6, 3000);
		byte[] saved = record();
		assertEquals(144, saved.length);
		assertEquals("ABC###", new String(saved, 0, 6));
		assertEquals(2, saved[8]);
		waitState(77, 15000);
		play(s -> s == 59, 60000);
		scores()[0] = scores()[1] + 60; // a lead the player would need many rounds for
		play(s -> s == 77, 60000);
		assertEquals(1, getInt("roundIndex"));
		assertTrue((Boolean) get("hasRoundEnded"));
		play(s -> s == 49, 20000); // versus the next opponent; RS saves and leaves
		assertTrue(h.waitFor(() -> getInt("opponentIndex") == order[1], 2000));
		press(RS);
		waitState(11, 3000);
		assertFalse((Boolean) get("hasRoundEnded"));
		assertEquals(1, record()[20]);

		// restart: the save is read at start, the score is in the table, Continue resumes
		h.stop();
		boot();
		press(MidletHarness.DOWN, FIRE);
		waitState(11, 3000);
		assertEquals("ABC", get("playerName"));
		press(MidletHarness.UP, FIRE);
		waitState(23, 3000);
		h.waitFor(() -> get("scoreNames") != null, 2000);
		assertEquals("ABC   ", ((String[]) get("scoreNames"))[0]);
		assertTrue(((int[]) get("scoreValues"))[0] >= 60);
		assertEquals(null, ((String[]) get("scoreNames"))[1]);
		press(RS);
		waitState(11, 3000);
		press(FIRE);
		waitState(6, 3000);
		waitState(77, 15000);
		play(s -> s == 50, 10000);
		assertEquals(2, getInt("playerCharacter"));
		assertEquals(order[1], getInt("opponentIndex"));
		h.set("GameScreen", "stageNumber", 3); // the match is put at its 4th stage, a buzzer round
		play(s -> s == 68, 15000);
		play(s -> s == 59, 60000);
		scores()[1] = scores()[0] + 60; // a lead the opponent would need many rounds for
		play(s -> s == 49, 60000);
		assertEquals("a loss keeps the opponent", 1, getInt("roundIndex"));
		assertEquals(order[1], getInt("opponentIndex"));
		assertFalse("a loss unlocks nothing", ((boolean[]) get("achieved"))[7]);
		press(FIRE);
		play(s -> s == 50, 15000);
		// "main menu" from the pause menu after a finished match goes to the main menu
		press(RS);
		waitState(32, 3000);
		press(MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.DOWN, FIRE);
		waitState(16, 3000);
		press(LS);
		assertTrue(h.waitFor(() -> state() == 9 || state() == 49, 15000));
		assertEquals(9, state());
		// a new career asks before erasing this one
		press(MidletHarness.DOWN, FIRE);
		waitState(11, 3000);
		press(MidletHarness.DOWN, FIRE);
		waitState(35, 3000);
		press(LS); // erase: the career goes, the score table stays
		waitState(24, 3000);
		byte[] erased = record();
		assertEquals("######", new String(erased, 0, 6));
		assertEquals("ABC   ", new String(erased, 32, 6));
		assertTrue(MidletHarness.errors.toString(), MidletHarness.errors.isEmpty());
	}

	@Test
	public void lastOpponentBeatenWinsTheCampaign() throws Exception {
		boot();
		press(MidletHarness.DOWN, FIRE, FIRE);
		waitState(24, 3000);
		type("2 3 4");
		press(LS);
		waitState(48, 3000);
		press(FIRE);
		waitState(49, 3000);
		// the last opponent, reached after six won matches
		h.set("GameScreen", "roundIndex", 6);
		h.set("GameScreen", "opponentIndex", ((int[]) get("turnOrder"))[6]);
		for (int lead : new int[] {-20, 20}) { // lost, then won
			press(FIRE);
			play(s -> s == 50, 15000);
			// the match is put at its last stage, with the given lead
			h.set("GameScreen", "difficulty2", 4);
			h.set("GameScreen", "stageNumber", 2);
			scores()[0] = 20 + lead;
			scores()[1] = 20;
			play(s -> s == 76, 20000);
			play(s -> s == 49 || s == 33, 30000);
		}
		assertEquals(6, getInt("roundIndex"));
		play(s -> s == 9, 30000);
		assertEquals("######", new String(record(), 0, 6));
		assertEquals("ADG 40,-", row(0) + "," + row(1));
		assertEquals(50, ((byte[][]) get("scoreTable"))[0][8]); // career points: +50 for the campaign
	}

	private String pending() {
		String shown = (String) get("cursorText");
		return shown.substring(shown.length() - 1);
	}

	/** Presses the key once per letter, each time checking the pending letter the multi-tap shows. */
	private void cycles(char key, String... letters) {
		for (String letter : letters) {
			h.press(key);
			assertEquals(letter, pending());
		}
	}

	@Test
	public void nameEntryRules() throws Exception {
		boot();
		press(MidletHarness.DOWN, FIRE, FIRE);
		waitState(24, 3000);
		cycles('2', "A", "B", "C", "2", "A"); // multi-tap on key 2
		assertEquals("", get("committedText"));
		Thread.sleep(1300); // committed after the key pause
		assertEquals("A", get("committedText"));
		press('3', '4'); // another key commits the pending letter at once
		assertEquals("AD", get("committedText"));
		assertEquals("G", pending());
		press(LS); // fewer than 3 letters: refused
		assertEquals(24, state());
		press(RS); // drops the pending letter
		assertEquals("AD ", get("cursorText"));
		cycles('7', "P", "Q", "R", "S", "7"); // the next key cycles its own row
		h.press(MidletHarness.LEFT); // drops it too
		cycles('2', "A", "B", "C", "2", "A", "B");
		press(RS); // drops the pending B
		press(RS); // deletes the last letter
		assertEquals("A", get("committedText"));
		type("567 8 9 2"); // at most 6 letters: the last key is refused
		assertEquals("AJMPTW", get("committedText"));
		press(LS);
		waitState(48, 3000);
		assertEquals("AJMPTW", get("playerName"));
	}

	@Test
	public void lockedCharactersAreRefused() throws Exception {
		h.start();
		waitState(4, 20000);
		h.press(LS); // sound on
		waitState(7, 3000);
		press(FIRE);
		waitState(9, 3000);
		press(FIRE, FIRE); // quick play, numbers
		waitState(48, 3000);
		press(MidletHarness.LEFT);
		assertEquals("the arrows skip the locked cell 7", 6, getInt("menuSelection"));
		press(MidletHarness.RIGHT, MidletHarness.RIGHT, MidletHarness.RIGHT, MidletHarness.RIGHT);
		assertEquals("and the locked cell 3", 4, getInt("menuSelection"));
		Thread.sleep(1500);
		int locked = h.screenshot().getRGB(112, 30);
		// the highlight is put on the locked cell, which the arrows never reach
		h.set("GameScreen", "menuSelection", 3);
		// the emulator's MIDI player never ends, so the music is stopped as it would end on a phone
		h.gameClass("SoundPlayer").getMethod("stopSound").invoke(null);
		h.set("GameScreen", "lastSoundIndex", -1);
		press(FIRE);
		assertEquals(48, state());
		assertEquals(9, getInt("lastSoundIndex"));
		((boolean[]) get("achieved"))[7] = true; // unlocked by a special win
		press(MidletHarness.LEFT, MidletHarness.RIGHT);
		Thread.sleep(1500);
		assertFalse("cell 3 drawn locked, then unlocked", locked == h.screenshot().getRGB(112, 30));
		press(FIRE);
		waitState(49, 3000);
		assertEquals(3, getInt("playerCharacter"));
	}

	@Test
	public void difficultyRowsGive345() {
		boot();
		press(MidletHarness.DOWN, FIRE);
		waitState(11, 3000);
		for (int row = 0; row < 3; row++) {
			press(MidletHarness.DOWN, FIRE); // career menu row 2
			waitState(20, 3000);
			for (int i = 0; i < row; i++) {
				h.press(MidletHarness.DOWN);
			}
			press(FIRE);
			waitState(11, 3000);
			assertEquals(3 + row, getInt("difficultyLevel"));
		}
	}

	@Test
	public void saveRecordRoundTrip() throws Throwable {
		loaded();
		h.set("GameScreen", "playerName", "ABCD");
		h.set("GameScreen", "scores", new int[] {12, 345});
		h.set("GameScreen", "playerCharacter", 5);
		h.set("GameScreen", "difficulty2", 3);
		h.set("GameScreen", "stageNumber", 2);
		h.set("GameScreen", "turnOrder", new int[] {1, 2, 0, 4, 6, 3, 7});
		h.set("GameScreen", "roundIndex", 4);
		((boolean[]) get("achieved"))[7] = true;
		h.set("GameScreen", "careerPoints", 300);
		h.call("GameScreen", "clearRecordTable");
		h.set("GameScreen", "insertSlot", -1);
		h.call("GameScreen", "submitScore", "ABCD", 77, 30);
		byte[] saved = (byte[]) h.call("GameScreen", "buildSaveData");
		assertEquals(144, saved.length);
		assertEquals("ABCD##", new String(saved, 0, 6));
		h.call("GameScreen", "resetSaveData", true);
		h.call("GameScreen", "clearRecordTable");
		h.set("GameScreen", "careerPoints", 0);
		h.set("GameScreen", "insertSlot", -1);
		h.call("GameScreen", "loadSaveData", (Object) saved);
		assertEquals("ABCD", get("playerName"));
		assertArrayEquals(new int[] {1, 2, 0, 4, 6, 3, 7}, (int[]) get("turnOrder"));
		assertArrayEquals(saved, (byte[]) h.call("GameScreen", "buildSaveData"));
	}

	private String row(int i) {
		byte[] r = ((byte[][]) get("scoreTable"))[i];
		return r[0] == -1 ? "-" : new String(r, 0, 6).trim() + " " + ((r[6] & 0xFF) | (r[7] & 0xFF) << 8);
	}

	@Test
	public void scoreTableInsertsInOrder() throws Throwable {
		loaded();
		h.call("GameScreen", "clearRecordTable");
		String[] names = {"AAA", "BBB", "CCC"};
		int[] points = {300, 500, 400};
		for (int i = 0; i < 3; i++) { // three careers
			h.set("GameScreen", "insertSlot", -1);
			h.call("GameScreen", "submitScore", names[i], points[i], 0);
		}
		assertEquals("BBB 500,CCC 400,AAA 300,-", row(0) + "," + row(1) + "," + row(2) + "," + row(3));
		assertEquals(1, getInt("insertSlot"));
		h.call("GameScreen", "submitScore", "CCC", 250, 0); // CCC's next match adds up and moves up
		assertEquals("CCC 650,BBB 500,AAA 300,-", row(0) + "," + row(1) + "," + row(2) + "," + row(3));
		assertEquals(0, getInt("insertSlot"));
		h.set("GameScreen", "insertSlot", -1);
		h.call("GameScreen", "submitScore", "DDD", 500, 0);
		h.set("GameScreen", "insertSlot", 3);
		h.call("GameScreen", "submitScore", "AAA", 10, 0); // still below the two rows of 500
		assertEquals("CCC 650,DDD 500,BBB 500,AAA 310", row(0) + "," + row(1) + "," + row(2) + "," + row(3));
		assertEquals(3, getInt("insertSlot"));
	}

	@Test
	public void advanceStageWalksTheLevelTable() throws Throwable {
		loaded();
		h.set("GameScreen", "random", new java.util.Random()); // made while loading, for mode 5
		h.set("GameScreen", "quickPlay", false);
		h.set("GameScreen", "difficulty2", 1);
		h.set("GameScreen", "stageNumber", 0);
		StringBuilder walk = new StringBuilder();
		for (int i = 0; i < 18; i++) {
			h.call("GameScreen", "advanceStage");
			walk.append(getInt("gameMode")).append(':').append(state()).append(' ');
		}
		assertEquals("1:53 2:60 6:38 3:68 6:38 1:53 2:60 6:38 4:68 6:38 1:53 2:60 6:38 5:68 6:38 1:53 2:60 7:76 ",
				walk.toString());
		h.set("GameScreen", "quickPlay", true); // quick play: the same round type again
		h.set("GameScreen", "gameMode", 2);
		h.call("GameScreen", "advanceStage");
		assertEquals(60, state());
		assertEquals(2, getInt("gameMode"));
	}

	@Test
	public void turnOrderFollowsTheCharactersGroup() throws Throwable {
		loaded();
		int[][] expected = {{4, 6, 1, 2, 5, 3, 7}, null, {1, 5, 0, 4, 6, 3, 7}, {0, 4, 6, 1, 2, 5, 7}};
		for (int slot : new int[] {0, 2, 3}) {
			h.set("GameScreen", "playerCharacter", slot);
			h.set("GameScreen", "roundIndex", 3);
			h.call("GameScreen", "buildTurnOrder");
			assertArrayEquals(expected[slot], (int[]) get("turnOrder"));
			assertEquals(0, getInt("roundIndex"));
			assertEquals(expected[slot][0], getInt("opponentIndex"));
		}
	}
}
