/*
 * Drives the running MIDlet through the Phone helpers. Each test seeds record entries with
 * GameCanvas.writeBits, opens a menu item and waits for a mode. It then reads UiWidgets fields by
 * name and reads the record back. stopGame runs after every test, so each test starts a fresh
 * game.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** 拉力赛, 大师赛 with its talk screen, and the honour hall, through the real MIDlet. */
public class MatchTest {
	@After
	public void stopGame() {
		Phone.stop();
	}

	private static int record(int packed, int index) {
		return (Integer) Phone.call("GameCanvas", "readBits", packed, index);
	}

	private static void writeRecord(int value, int packed, int index) {
		Phone.call("GameCanvas", "writeBits", value, packed, index);
	}

	/** Plays hands until a side passes A and returns the table's result line. */
	private static String playMatchToEnd(Object ui) {
		// A hand can end without a side passing A, for example when the defenders score exactly
		// two steps and gain 0 levels. So up to six hands are played, and fire on the result
		// screen deals the next one.
		for (int hand = 0; hand < 6; hand++) {
			TableHands.playToResult(ui);
			if ((Boolean) Phone.get(ui, "gameWon")) {
				return (String) Phone.get(ui, "matchResult");
			}
			Phone.press(Phone.FIRE);
		}
		throw new AssertionError("no side passed A");
	}

	@Test
	public void rallyEndShowsItsResultAndKeepsTheBest() {
		Phone.startToMenu(Phone.LEFT_SOFT);
		writeRecord(0, 17, 0);
		// A 拉力赛 in play for 5 hands, both sides at A.
		writeRecord(5, 257, 0);
		// Each level is stored as its index + 1, so 13 gives sideLevels 12, rank A, and any
		// positive gain ends the match.
		writeRecord(13, 321, 0);
		writeRecord(13, 321, 1);
		Phone.openMenuItem(1);
		Phone.waitForMode(5);
		Object ui = Phone.get(Phone.screenObject(), "ui");
		String result = playMatchToEnd(ui);
		if ((Integer) Phone.get(ui, "winningSide") == 0) {
			// The seeded 5 becomes 6 on the first hand, and entry 161 starts at 255, so a won
			// rally sets a new best above 5.
			assertTrue(record(161, 0) > 5);
			assertEquals("新纪录！我方" + record(161, 0) + "盘打过A，胜！", result);
		} else {
			assertTrue(result, result.matches("对方\\d+盘打过A，胜！"));
			assertEquals(255, record(161, 0));
		}
		// A won match writes -1 to entry 0 of 257, which reads back as 255, and saves both sides
		// at 1, which is level 2.
		assertEquals(255, record(257, 0));
		assertEquals(1, record(321, 0));
		assertEquals(1, record(321, 1));
	}

	@Test
	public void masterIsMetOnTheTalkScreenAndAWinEarnsTheTitle() {
		Phone.startToMenu(Phone.LEFT_SOFT);
		writeRecord(0, 17, 0);
		writeRecord(13, 321, 2);
		writeRecord(13, 321, 3);
		Phone.openMenuItem(2);
		// With entry 1 of 257 at 255, the master index is (byte)255 + 1 = 0, so roles[0] gives the
		// greeting.
		Phone.waitForMode(99);
		Object ui = Phone.get(Phone.screenObject(), "ui");
		Object[] roles = (Object[]) Phone.get(Phone.screenObject(), "roles");
		assertSame(roles[0], Phone.get(ui, "talkRole"));
		Object core = Phone.get(ui, "core");
		Phone.press(Phone.FIRE);
		Phone.waitForMode(5);
		// Coming back from mode 99 keeps the same table instead of opening a new one.
		assertSame(core, Phone.get(ui, "core"));
		String result = playMatchToEnd(ui);
		boolean won = (Integer) Phone.get(ui, "winningSide") == 0;
		String[] titles = (String[]) Phone.get("DialogText", "handTypeNames");
		assertEquals(won ? "获得称号：" + titles[0] : "败给" + Phone.get(roles[0], "name"), result);
		assertEquals(won ? 0 : 255, record(257, 1));
		// The next hand meets the next master after a win, the same one after a loss.
		Phone.press(Phone.FIRE);
		Phone.waitForMode(99);
		assertSame(roles[won ? 1 : 0], Phone.get(ui, "talkRole"));
	}

	@Test
	public void honourHallIsEmptyFirstThenListsWhatWasKept() {
		Phone.startToMenu(Phone.LEFT_SOFT);
		Phone.openMenuItem(3);
		Phone.waitForMode(8);
		Object ui = Phone.get(Phone.screenObject(), "ui");
		// A fresh record reads 255 in both entries, so mastersBeaten is (byte)255 + 1 = 0; after 1
		// is written it becomes 2.
		assertEquals(255, Phone.get(ui, "bestRally"));
		assertEquals(0, Phone.get(ui, "mastersBeaten"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMode(2);
		writeRecord(7, 161, 0);
		writeRecord(1, 257, 1);
		Phone.openMenuItem(3);
		Phone.waitForMode(8);
		assertEquals(7, Phone.get(ui, "bestRally"));
		assertEquals(2, Phone.get(ui, "mastersBeaten"));
	}
}
