/*
 * Runs the MIDlet in the headless host through Phone and checks the sound question, menu movement,
 * help, about, exit and pausing. One test instead builds TextLines on a split stream with no
 * MIDlet, where stopGame returns at once.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.SequenceInputStream;

import org.junit.After;
import org.junit.Test;

/** Start, main menu, help, about, exit and pause: the MIDlet as the phone host runs it. */
public class StartTest {
	@After
	public void stopGame() {
		Phone.stop();
	}

	@Test
	public void soundQuestionSetsLevelThenPressAnyKeyOpensMenu() {
		Phone.start();
		assertEquals("TitleScreen", Phone.access().getDisplayAccess().getCurrent().getClass().getName());
		// RIGHT_SOFT answers the sound question with soundLevel 0; startToMenu's LEFT_SOFT, used
		// elsewhere, leaves it above 0.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMode(0);
		assertEquals(0, Phone.get("GameCanvas", "soundLevel"));
		Phone.press(Phone.FIRE);
		Phone.waitForMode(2);
	}

	@Test
	public void menuMovesBothWaysAndWraps() {
		Phone.startToMenu(Phone.LEFT_SOFT);
		assertTrue((Integer) Phone.get("GameCanvas", "soundLevel") > 0);
		// Each move first waits for the menu animation; from item 0 one RIGHT gives 1, then two
		// LEFT presses pass 0 and wrap to 9.
		Phone.waitForMenuReady();
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.get(Phone.screenObject(), "menuChoice"));
		Phone.waitForMenuReady();
		Phone.press(Phone.LEFT);
		Phone.waitForMenuReady();
		Phone.press(Phone.LEFT);
		assertEquals(9, Phone.get(Phone.screenObject(), "menuChoice"));
	}

	@Test
	public void helpPagesTurnAndGoBack() {
		Phone.startToMenu(Phone.LEFT_SOFT);
		Phone.openMenuItem(7);
		Phone.waitForMode(3);
		Object screen = Phone.screenObject();
		assertTrue((Integer) Phone.get(screen, "pageCount") >= 2);
		Object pages = Phone.get(screen, "textPages");
		assertTrue(((String) Phone.call(pages, "getLine", 0)).length() > 0);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.get(screen, "pageIndex"));
		Phone.press(Phone.LEFT);
		// Two LEFT presses from page 1 still end on page 0, so turning left stops at the first
		// page.
		Phone.press(Phone.LEFT);
		assertEquals(0, Phone.get(screen, "pageIndex"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMode(2);
	}

	/** Help text whose stream hands its bytes on in two reads, as a stream from a jar may. */
	@Test
	public void helpTextIsWholeWhenItsStreamHandsItOnInParts() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] text = "游戏帮助按键".getBytes("UTF-8");
		out.writeShort(2);
		out.writeByte(4);
		out.writeByte(2);
		out.writeInt(text.length);
		out.write(text);
		byte[] all = bytes.toByteArray();
		// The stream holds a short 2, bytes 4 and 2, which match the two lines' lengths in
		// characters, the byte count and the UTF-8 text: 2 + 1 + 1 + 4 + 18 = 26 bytes, cut at 20,
		// so the second read brings only the last 6 bytes, the second line's two characters.
		int cut = all.length - 6;
		TextLines lines = new TextLines(new DataInputStream(new SequenceInputStream(
				new ByteArrayInputStream(all, 0, cut), new ByteArrayInputStream(all, cut, 6))));
		assertEquals("游戏帮助", lines.getLine(0));
		assertEquals("按键", lines.getLine(1));
	}

	@Test
	public void aboutPageGoesBack() {
		Phone.startToMenu(Phone.LEFT_SOFT);
		Phone.openMenuItem(8);
		Phone.waitForMode(9);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMode(2);
	}

	@Test
	public void exitAsksThenShowsMoreGamesThenEnds() {
		Phone.startToMenu(Phone.LEFT_SOFT);
		Phone.openMenuItem(9);
		Phone.waitForMode(88);
		Phone.press(Phone.FIRE);
		Phone.waitForMode(89);
		Phone.press(Phone.FIRE);
		// The MIDlet's end shows as its host context going away.
		Phone.waitFor("the host to destroy the MIDlet", new Phone.Check() {
			public boolean ok() {
				return org.microemu.MIDletBridge.getMIDletContext(Phone.game) == null;
			}
		});
	}

	@Test
	public void pauseShowsPausedScreenAndLeftSoftKeyResumes() {
		Phone.startToMenu(Phone.LEFT_SOFT);
		Phone.access().pauseApp();
		assertEquals(true, Phone.get("GameCanvas", "hidden"));
		// While hidden, press sends keys without waiting for frames; FIRE leaves the game paused
		// and only LEFT_SOFT resumes it.
		Phone.press(Phone.FIRE);
		assertEquals(true, Phone.get("GameCanvas", "hidden"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(false, Phone.get("GameCanvas", "hidden"));
		Phone.waitForMode(2);
	}
}
