import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/**
 * 自由开局 through the real MIDlet: a hand dealt with the person's bid, the kitty buried when the
 * person is banker, every trick played by keys (one illegal play refused), the result, the next
 * deal.
 */
public class TableTest {
	private Object ui;
	private Object core;
	private boolean refusalSeen;

	@After
	public void stopGame() {
		Phone.stop();
	}

	@Test
	public void twoDeckHandPlayedByKeys() {
		playHandByKeys(2);
	}

	@Test
	public void threeDeckHandPlayedByKeys() {
		playHandByKeys(3);
	}

	private int intOf(Object target, String name) {
		return (Integer) Phone.get(target, name);
	}

	private void playHandByKeys(int decks) {
		Phone.startToMenu(Phone.LEFT_SOFT, "--resizableDevice", "240", "320");
		Phone.call("GameCanvas", "writeBits", 0, 17, 0);
		Phone.set(Phone.screenObject(), "roleMode", decks);
		ui = Phone.get(Phone.screenObject(), "ui");
		// Deals until the person has a bid to make; each try leaves the table and comes back.
		while (!dealWithPersonBid()) {
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitForMode(2);
		}
		assertEquals(decks == 2 ? "HandSolver" : "MahjongTable", core.getClass().getName());
		int handSize = intOf(core, "handSize");
		int[] counts = (int[]) Phone.get(core, "handCounts");
		if (intOf(ui, "tableState") == 1) {
			// The person took the kitty: bury the last kittySize cards, reached leftwards.
			for (int i = 0; i < intOf(core, "kittySize"); i++) {
				Phone.press(Phone.LEFT);
				Phone.press(Phone.FIRE);
			}
			Phone.press(Phone.LEFT_SOFT);
			assertEquals(handSize, counts[0]);
		}
		assertEquals(2, intOf(ui, "tableState"));
		int[] levels = ((int[]) Phone.get(core, "sideLevels")).clone();
		while (intOf(ui, "tableState") == 2) {
			int played = intOf(ui, "trickPlayed");
			if (played < 4 && (intOf(ui, "trickLeader") + played) % 4 == 0) {
				playTurn(played);
			} else {
				Phone.sleep(30);
			}
		}
		assertTrue(refusalSeen);
		for (int seat = 0; seat < 4; seat++) {
			assertEquals(0, counts[seat]);
			assertEquals(0, TableHands.call(core, "cardsHeld", seat));
		}
		assertEquals(3, intOf(ui, "tableState"));
		int[] moved = (int[]) Phone.get(core, "sideLevels");
		assertEquals(levels[0] + levels[1] + intOf(ui, "levelGain"), moved[0] + moved[1]);
		assertEquals(moved[0] + 1, Phone.call("GameCanvas", "readBits", 177, 0));
		assertEquals(moved[1] + 1, Phone.call("GameCanvas", "readBits", 177, 1));
		Phone.press(Phone.FIRE);
		assertEquals(0, intOf(ui, "tableState"));
		assertTrue(counts[0] > 0 && counts[0] < handSize);
		// Leaving for the menu and coming back starts a fresh table.
		Object left = core;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForMode(2);
		dealWithPersonBid();
		assertNotSame(left, core);
	}

	/** Opens a fresh table and, during its deal, bids as soon as the bid keys are offered. */
	private boolean dealWithPersonBid() {
		Phone.waitForMenuReady();
		Phone.press(Phone.FIRE);
		Phone.waitForMode(5);
		core = Phone.get(ui, "core");
		int[] bids = (int[]) Phone.get(core, "bidMasks");
		boolean bid = false;
		while (intOf(ui, "tableState") == 0) {
			if (!bid && bids[0] != 0) {
				int code = 0;
				while ((bids[0] >> (code == 0 ? 4 : code - 1) & 1) == 0) {
					code++;
				}
				Phone.press(48 + code);
				bid = intOf(core, "bidder") == 0;
			}
			Phone.sleep(20);
		}
		return bid;
	}

	/**
	 * The person's turn: the cards the computer player would choose for seat 0 are marked by keys
	 * and played with the left soft key; on the first turn that follows, one more card is marked
	 * first, and that play must be refused with a message.
	 */
	private void playTurn(int played) {
		int[] entries = (int[]) ((Object[]) Phone.get(core, "table"))[0];
		boolean[] chosen = TableHands.chooseLikeComputer(core, played, entries);
		if (played > 0 && !refusalSeen) {
			int extra = 0;
			while (chosen[extra]) {
				extra++;
			}
			markByKeys(extra);
			markAndPlay(chosen);
			assertEquals(played, intOf(ui, "trickPlayed"));
			assertEquals("不能这样出牌，请重选", Phone.get(Phone.screenObject(), "messageText"));
			refusalSeen = true;
			markByKeys(extra);
			Phone.press(Phone.LEFT_SOFT);
		} else {
			markAndPlay(chosen);
		}
		if (intOf(ui, "trickPlayed") == played && intOf(ui, "tableState") == 2) {
			// The rare choice canPlay refuses: other choices are tried straight on the rule set.
			Random random = new Random(played);
			int size = played == 0 ? 1 : intOf(core, "leadSize");
			do {
				for (int i = 0; i < chosen.length; i++) {
					chosen[i] = false;
					entries[i] = (Integer) TableHands.call(core, "unmarkEntry", entries[i]);
				}
				for (int k = 0; k < size; k++) {
					int i = random.nextInt(chosen.length);
					chosen[i] = true;
					entries[i] = (Integer) TableHands.call(core, "markEntry", entries[i]);
				}
				TableHands.call(core, "rebuildSelection", 0);
			} while (!(Boolean) TableHands.call(core, "canPlay", played));
			for (int i = 0; i < chosen.length; i++) {
				entries[i] = (Integer) TableHands.call(core, "unmarkEntry", entries[i]);
			}
			markAndPlay(chosen);
		}
		assertTrue(intOf(ui, "trickPlayed") > played || intOf(ui, "tableState") != 2);
	}

	private void markAndPlay(boolean[] chosen) {
		for (int i = 0; i < chosen.length; i++) {
			if (chosen[i]) {
				markByKeys(i);
			}
		}
		Phone.press(Phone.LEFT_SOFT);
	}

	/** Moves the cursor the short way round to entry i and presses fire there. */
	private void markByKeys(int i) {
		int count = ((int[]) Phone.get(core, "handCounts"))[0];
		int cursor = intOf(ui, "handCursor");
		int steps = (i - cursor + count) % count;
		for (int k = 0; k < Math.min(steps, count - steps); k++) {
			Phone.press(steps <= count - steps ? Phone.RIGHT : Phone.LEFT);
		}
		assertEquals(i, intOf(ui, "handCursor"));
		Phone.press(Phone.FIRE);
	}
}
