/*
 * Drives the running MIDlet through Phone to answer the rule questions, change the settings lines
 * and check that a file record carries them into a second start. Each test reaches the menu, opens
 * an item by number, waits for that item's mode and asserts on game fields read by reflection;
 * stopGame ends the game thread after each test so the next start is seen.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Rule questions, game settings and the record that keeps them across starts. */
public class SettingsTest {
	@After
	public void stopGame() {
		Phone.stop();
	}

	/** Answers 三副, then 带王亮主 否 and 无人亮主时 重新发牌; 2为常主 and 红亮红黑亮黑 are skipped. */
	private void answerRuleQuestions() {
		Phone.openMenuItem(5);
		Phone.waitForMode(7);
		Object ui = Phone.get(Phone.screenObject(), "ui");
		assertEquals(true, Phone.get(ui, "choiceVisible"));
		assertEquals(0, Phone.get(ui, "choice"));
		// Asserts can follow a press directly, because press returns only after the game has run
		// frames with the key.
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.get(ui, "choice"));
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.get(Phone.screenObject(), "roleMode"));
		// After the first answer optionStep is 2 and the next FIRE takes it straight to 4, so the
		// steps between are not asked.
		assertEquals(2, Phone.get(Phone.screenObject(), "optionStep"));
		assertEquals(1, Phone.get(ui, "choice"));
		Phone.press(Phone.FIRE);
		assertEquals(4, Phone.get(Phone.screenObject(), "optionStep"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForMode(2);
		assertEquals(false, Phone.get("GameCore", "bidNeedsJoker"));
		assertEquals(1, Phone.get("GameCore", "noBidRule"));
	}

	@Test
	public void ruleQuestionsSetTheRules() {
		Phone.startToMenu(Phone.LEFT_SOFT);
		answerRuleQuestions();
		assertEquals(0, Phone.call("GameCanvas", "readBits", 17, 0));
	}

	@Test
	public void settingsChangeAllThreeLines() {
		Phone.startToMenu(Phone.LEFT_SOFT);
		Phone.openMenuItem(6);
		Phone.waitForMode(6);
		Object screen = Phone.screenObject();
		// Worked example: three RIGHT presses from level 3 stop at 5, so 5 is the top; at 5
		// GameCanvas.soundLevel reads 255.
		assertEquals(3, Phone.call(screen, "getSoundLevel"));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(5, Phone.call(screen, "getSoundLevel"));
		assertEquals(255, Phone.get("GameCanvas", "soundLevel"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		assertEquals(2, Phone.call(screen, "getMusicSetting"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(true, Phone.call(screen, "isLandscapeSetting"));
		// Two UP presses go back to the sound line, so this LEFT takes sound from 5 to 4.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT);
		assertEquals(4, Phone.call(screen, "getSoundLevel"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMode(2);
	}

	@Test
	public void secondStartReadsTheRecordTheFirstWrote() throws Exception {
		String home = System.getProperty("user.home");
		File dir = Files.createTempDirectory("rms").toFile();
		// The host's file store lives under user.home, so a fresh temporary directory gives both
		// starts one empty record; the finally block restores the old value.
		System.setProperty("user.home", dir.getPath());
		try {
			Phone.startToMenu(Phone.LEFT_SOFT, "--rms", "file");
			answerRuleQuestions();
			Phone.openMenuItem(6);
			Phone.waitForMode(6);
			Phone.pressKeys(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT_SOFT);
			Phone.waitForMode(2);
			Phone.openMenuItem(9);
			Phone.waitForMode(88);
			Phone.pressKeys(Phone.FIRE, Phone.RIGHT_SOFT);
			// 退出 on the more-games page ends the game loop.
			Phone.waitFor("the MIDlet to end", new Phone.Check() {
				public boolean ok() {
					return Phone.ended();
				}
			});

			// The second start with the same options reads what the first wrote, down to the saved
			// rule answer 1.
			Phone.startToMenu(Phone.LEFT_SOFT, "--rms", "file");
			Object screen = Phone.screenObject();
			assertEquals(3, Phone.get(screen, "roleMode"));
			assertEquals(1, Phone.get("GameCore", "noBidRule"));
			assertEquals(1, Phone.call(screen, "getMusicSetting"));
			assertEquals(true, Phone.call(screen, "isLandscapeSetting"));
			Phone.openMenuItem(5);
			Phone.waitForMode(7);
			assertEquals(1, Phone.get(Phone.get(screen, "ui"), "choice"));
		} finally {
			Phone.stop();
			System.setProperty("user.home", home);
		}
	}
}
