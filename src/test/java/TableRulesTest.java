/*
 * Checks the two rule sets, HandSolver and MahjongTable, by building a GameCore directly, writing
 * hands into its bit masks and playing tricks through three helpers in order: startTrick clears
 * selections and play records, computerPlays lets a seat choose and records the play, and
 * personTries marks the person's cards and asks canPlay. Two tests drive UiWidgets for the hand
 * result and the no-bid rule. freshRules resets the shared static state before each test.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the table rests on, called in TABLE.md's order on hands laid out in the rule sets'
 * masks: groups 0 (♦, trump here) to 3; HandSolver two bits a card, MahjongTable three a rank.
 */
public class TableRulesTest {
	private static final int DIAMONDS = 0, CLUBS = 1, HEARTS = 2;

	@Before
	public void freshRules() throws Exception {
		// The random source and the rule flags are static, so without this reset a seed or rule
		// left by another test would carry over.
		Field random = GameCanvas.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(null, new Random(7));
		GameCore.twosAreTrump = true;
		GameCore.bidNeedsJoker = false;
		GameCore.jokerMatchesColour = false;
		GameCore.noBidRule = 0;
	}

	/**
	 * Two bits a card, rank 2 at bit 0: card(5) is 1 << 6, and card(5) * 3 sets both bits, a pair
	 * of fives.
	 */
	private static int card(int rank) {
		return 1 << (rank - 2) * 2;
	}

	/**
	 * Three bits a rank: tile(5) is 1L << 9, and tile(5) * 3 sets two of them, two copies.
	 */
	private static long tile(int rank) {
		return 1L << (rank - 2) * 3;
	}

	/** Two decks at level 3, ♦ trump, seat 1 banker; hands are set by the test. */
	private static HandSolver twoDecks() {
		HandSolver core = new HandSolver();
		core.newDeal();
		core.trumpGroup = DIAMONDS;
		core.bidder = 1;
		core.banker = 1;
		return core;
	}

	/** Three decks at level 2, ♦ trump merged into word 4, seat 1 banker. */
	private static MahjongTable threeDecks() {
		MahjongTable core = new MahjongTable();
		core.newDeal();
		core.trumpGroup = DIAMONDS;
		core.bidder = 1;
		core.banker = 1;
		return core;
	}

	private static void startTrick(GameCore core) {
		for (int seat = 0; seat < 4; seat++) {
			core.clearSelection(seat);
		}
		core.clearPlayRecords();
	}

	private static void computerPlays(GameCore core, int seat, int played) {
		core.choosePlay(seat, played);
		core.recordPlay(seat, played);
		core.repackHand(seat);
		// handCounts drops by the selected count after repacking, keeping the count in step with
		// the hand for later turns.
		core.handCounts[seat] -= core.selectedCount(seat);
	}

	/** The person marks the given cards of one group and asks canPlay; a refusal clears it. */
	private static boolean personTries(GameCore core, int played, int group, int... ranks) {
		core.rebuildEntries(0);
		for (int rank : ranks) {
			int i = 0;
			// Entries of 0 or less are passed over; rankNumberOf runs one below the face rank used
			// here, so rank 5 matches rankNumberOf 4.
			while (core.table[0][i] <= 0 || core.groupOf(core.table[0][i]) != group
					|| core.rankNumberOf(core.table[0][i]) + 1 != rank) {
				i++;
			}
			core.table[0][i] = core.markEntry(core.table[0][i]);
		}
		core.rebuildSelection(0);
		if (core.canPlay(played)) {
			core.removeSelection(0);
			return true;
		}
		core.clearSelection(0);
		return false;
	}

	@Test
	public void twoDecksRefuseSinglesOnAPairWhenThePersonHoldsAPair() {
		HandSolver core = twoDecks();
		// Seat 3 leads a pair of queens as play 0, so the person answers as play 1.
		core.slotBits[3][CLUBS] = card(12) * 3;
		core.slotBits[0][CLUBS] = card(5) * 3 | card(7) | card(9);
		startTrick(core);
		computerPlays(core, 3, 0);
		assertFalse(personTries(core, 1, CLUBS, 7, 9));
		assertTrue(personTries(core, 1, CLUBS, 5, 5));
	}

	@Test
	public void twoDecksTrickGoesToTheLowTrumpOverTheLedAce() {
		HandSolver core = twoDecks();
		core.slotBits[1][CLUBS] = card(14);
		core.slotBits[2][DIAMONDS] = card(4);
		core.slotBits[3][CLUBS] = card(13);
		core.slotBits[0][CLUBS] = card(5);
		startTrick(core);
		// Seats 1 to 3 give plays 0 to 2: club ace, ♦4, club king; after the person's club 5, seat
		// 2's trump ♦4 takes the trick.
		for (int seat = 1; seat < 4; seat++) {
			computerPlays(core, seat, seat - 1);
		}
		assertTrue(personTries(core, 3, CLUBS, 5));
		assertEquals(2, core.trickWinner(1));
	}

	@Test
	public void twoDecksPointsGoOnlyToTheDefenders() {
		HandSolver core = twoDecks();
		core.slotBits[1][CLUBS] = card(14);
		core.slotBits[1][HEARTS] = card(4);
		core.slotBits[2][CLUBS] = card(13);
		core.slotBits[2][HEARTS] = card(14);
		core.slotBits[3][CLUBS] = card(6);
		core.slotBits[3][HEARTS] = card(10);
		core.slotBits[0][CLUBS] = card(5);
		core.slotBits[0][HEARTS] = card(6);
		for (int seat = 0; seat < 4; seat++) {
			core.handCounts[seat] = 2;
		}
		// Worked example: trick one, club A, K, 6, 5, goes to banker seat 1 for 15 points, the
		// king's 10 and the five's 5, which the defenders do not score; trick two, heart 4, A, 10,
		// 6, goes to defender seat 2 for the ten's 10, so the score checked after each call with
		// true reads 0, then 10.
		int[] trickPoints = { 15, 10 };
		int[] winners = { 1, 2 };
		int[] scores = { 0, 10 };
		int[] personCards = { CLUBS, 5, HEARTS, 6 };
		for (int trick = 0; trick < 2; trick++) {
			startTrick(core);
			for (int seat = 1; seat < 4; seat++) {
				computerPlays(core, seat, seat - 1);
			}
			assertTrue(personTries(core, 3, personCards[trick * 2], personCards[trick * 2 + 1]));
			assertEquals(winners[trick], core.trickWinner(1));
			assertEquals(trickPoints[trick], core.trickPoints(winners[trick], false));
			core.trickPoints(winners[trick], true);
			assertEquals(scores[trick], core.defenderPoints);
		}
	}

	/** A computer banker takes the kitty and buries singles first, then the rest of the same rows. */
	@Test
	public void twoDecksComputerBankerBuriesEightCardsItHolds() {
		HandSolver core = twoDecks();
		// A fresh slotBits[4] makes the kitty just clubs 4 and 6; the eight buried are those two,
		// the club nines and the heart jack and queen pairs, leaving the ace pair.
		core.slotBits[4] = new int[5];
		core.slotBits[4][CLUBS] = card(4) | card(6);
		core.slotBits[1][CLUBS] = card(9) * 3;
		core.slotBits[1][HEARTS] = card(11) * 3 | card(12) * 3 | card(14) * 3;
		core.giveKitty();
		assertEquals(8, core.selectedCount(1));
		assertEquals(0, core.slotBits[1][CLUBS]);
		assertEquals(card(14) * 3, core.slotBits[1][HEARTS]);
	}

	/** With two cards left a computer leads its trump pair, and the person must answer in trumps. */
	@Test
	public void twoDecksLastTrumpPairLeadIsFollowedInTrumps() {
		HandSolver core = twoDecks();
		core.slotBits[1][DIAMONDS] = card(9) * 3;
		// handCounts[1] of 2 makes the ♦9 pair seat 1's last two cards.
		core.handCounts[1] = 2;
		core.slotBits[0][DIAMONDS] = card(4) | card(6);
		core.slotBits[0][CLUBS] = card(9) | card(10);
		startTrick(core);
		computerPlays(core, 1, 0);
		assertFalse(personTries(core, 3, CLUBS, 9, 10));
		assertTrue(personTries(core, 3, DIAMONDS, 4, 6));
	}

	@Test
	public void twoDecksTheSecondCopyOfATrumpTiesWithTheFirst() {
		HandSolver core = twoDecks();
		// Bits 18 and 19 of word 4 are the two copies of one card at two bits a card; seat 1 leads
		// the first, seat 2 follows with the second and seat 1 keeps the trick.
		core.slotBits[1][4] = 1 << 18;
		core.slotBits[2][4] = 1 << 19;
		core.slotBits[3][CLUBS] = card(5);
		core.slotBits[0][CLUBS] = card(6);
		startTrick(core);
		for (int seat = 1; seat < 4; seat++) {
			computerPlays(core, seat, seat - 1);
		}
		assertTrue(personTries(core, 3, CLUBS, 6));
		assertEquals(1, core.trickWinner(1));
	}

	/** A trump pair run led; the followers hold more trumps than it and must answer with pairs. */
	@Test
	public void twoDecksFollowersAnswerATrumpPairRunWithTheirPairs() {
		HandSolver core = twoDecks();
		core.slotBits[0][DIAMONDS] = card(7) * 3 | card(8) * 3;
		core.slotBits[1][DIAMONDS] = card(6) | card(11) * 3 | card(12) * 3;
		core.slotBits[2][DIAMONDS] = card(4) | card(5) | card(6) | card(9) * 3;
		startTrick(core);
		assertTrue(personTries(core, 0, DIAMONDS, 7, 7, 8, 8));
		computerPlays(core, 1, 1);
		// Seat 1 answers with its jack and queen pairs, not the single ♦6; seat 2 has one pair, so
		// it gives the nines plus two singles, and the last check shows all four came from its
		// diamonds.
		assertEquals(card(11) * 3 | card(12) * 3, core.takenBits[1][DIAMONDS]);
		computerPlays(core, 2, 2);
		assertEquals(4, core.selectedCount(2));
		assertEquals(card(9) * 3, core.takenBits[2][DIAMONDS] & card(9) * 3);
		assertEquals(card(4) | card(5) | card(6) | card(9) * 3,
				core.slotBits[2][DIAMONDS] | core.takenBits[2][DIAMONDS]);
	}

	/** The deal stops at a full hand, and marks made before a trump is chosen are taken. */
	@Test(timeout = 30000)
	public void dealingStopsAtAFullHandBeforeATrump() {
		GameCore[] cores = { new HandSolver(), new MahjongTable() };
		for (GameCore core : cores) {
			core.newDeal();
			for (int round = 0; round < core.handSize; round++) {
				core.dealCard(0);
				core.handCounts[0]++;
			}
			// The hand is already full at handSize when this extra dealCard comes, for both rule
			// sets.
			core.dealCard(0);
			core.rebuildEntries(0);
			core.table[0][0] = core.markEntry(core.table[0][0]);
			core.rebuildSelection(0);
			assertEquals(1, core.selectedCount(0));
		}
	}

	@Test
	public void handResultMovesLevelsAndBanker() throws Exception {
		// UiWidgets gets a ModeScreen built with null, and its core and a 71-byte saveData are put
		// in by reflection, giving settleHand a record to write to.
		UiWidgets table = new UiWidgets(new ModeScreen(null));
		HandSolver core = new HandSolver();
		Field field = UiWidgets.class.getDeclaredField("core");
		field.setAccessible(true);
		field.set(table, core);
		Field record = GameCanvas.class.getDeclaredField("saveData");
		record.setAccessible(true);
		record.set(null, new byte[71]);
		core.sideLevels[0] = 1;
		core.sideLevels[1] = 1;
		// No points: the banker's side goes up 3 and the banker's partner deals.
		core.banker = 1;
		core.defenderPoints = 0;
		table.settleHand();
		assertArrayEquals(new int[] { 1, 4 }, core.sideLevels);
		assertEquals(3, core.banker);
		// 125 points: the defenders take the bank, 1 level past the 80, the next seat deals.
		core.defenderPoints = 125;
		table.settleHand();
		assertArrayEquals(new int[] { 2, 4 }, core.sideLevels);
		assertEquals(0, core.banker);
		assertEquals(5, GameCanvas.readBits(177, 1));
		// Past A the game is won and both sides start again from level 2.
		core.sideLevels[0] = 12;
		core.defenderPoints = 35;
		table.settleHand();
		assertArrayEquals(new int[] { 0, 0 }, core.sideLevels);
		assertEquals(-1, core.banker);
	}

	@Test
	public void noBidDealsAgainOrPicksATrump() throws Exception {
		Field record = GameCanvas.class.getDeclaredField("saveData");
		record.setAccessible(true);
		record.set(null, new byte[71]);
		// Messages from the table are dropped here.
		ModeScreen screen = new ModeScreen(null) {
			public void showMessage(String text, int style, int delay) {
			}
		};
		UiWidgets table = new UiWidgets(screen);
		ModeScreen.frameCounter = 0;
		table.update();
		table.endFrame();
		Field field = UiWidgets.class.getDeclaredField("core");
		field.setAccessible(true);
		GameCore core = (GameCore) field.get(table);
		Field state = UiWidgets.class.getDeclaredField("tableState");
		state.setAccessible(true);
		GameCore.noBidRule = 1;
		// Trace: rule 1 leaves state 0 with the person's hand emptied and one update deals a card
		// again; rule 0 leaves state 0 with a trump from 0 to 3, and a person banker holds
		// handSize plus kittySize.
		assertEquals(0, dealWithoutBid(table, core, state));
		assertEquals(0, core.handCounts[0]);
		table.update();
		assertEquals(1, core.handCounts[0]);
		GameCore.noBidRule = 0;
		assertTrue(dealWithoutBid(table, core, state) != 0);
		assertTrue(core.trumpGroup >= 0 && core.trumpGroup < 4);
		assertEquals(core.bidder, core.banker);
		assertEquals(core.banker == 0 ? core.handSize + core.kittySize : core.handSize, core.handCounts[0]);
	}

	/** Deals to the end, takes back every bid and runs the table until it decides; its state. */
	private static int dealWithoutBid(UiWidgets table, GameCore core, Field state) throws Exception {
		while (core.handCounts[3] < core.handSize) {
			table.update();
		}
		// Bids are wiped only once seat 3's hand is full; the loop below stops when the person's
		// count changes or the state leaves 0.
		core.bidder = -1;
		core.trumpGroup = -1;
		core.bidStrength = 10;
		core.bidMasks[0] = 0;
		while (core.handCounts[0] == core.handSize && state.getInt(table) == 0) {
			table.update();
		}
		return state.getInt(table);
	}

	@Test
	public void threeDecksRefuseSinglesOnAPairWhenThePersonHoldsAPair() {
		MahjongTable core = threeDecks();
		core.handBits[3][CLUBS] = tile(12) * 3;
		core.handBits[0][CLUBS] = tile(5) * 3 | tile(7) | tile(9);
		startTrick(core);
		computerPlays(core, 3, 0);
		assertFalse(personTries(core, 1, CLUBS, 7, 9));
		assertTrue(personTries(core, 1, CLUBS, 5, 5));
	}

	@Test
	public void threeDecksTrickGoesToTheLowTrumpOverTheLedAce() {
		MahjongTable core = threeDecks();
		core.handBits[1][CLUBS] = tile(14);
		// Seat 2's trump ♦4 goes into word 4.
		core.handBits[2][4] = tile(4);
		core.handBits[3][CLUBS] = tile(13);
		core.handBits[0][CLUBS] = tile(5);
		startTrick(core);
		for (int seat = 1; seat < 4; seat++) {
			computerPlays(core, seat, seat - 1);
		}
		assertTrue(personTries(core, 3, CLUBS, 5));
		assertEquals(2, core.trickWinner(1));
	}

	/** A throw of two pairs leads though others hold the group; a higher trump throw takes it. */
	@Test
	public void threeDecksThrowOfPairsLeadsAndTheHigherTrumpThrowTakesIt() {
		MahjongTable core = threeDecks();
		core.handBits[0][CLUBS] = tile(14) * 3 | tile(9) * 3;
		core.handBits[3][CLUBS] = tile(5);
		startTrick(core);
		assertTrue(personTries(core, 0, CLUBS, 14, 14, 9, 9));
		// The follows are written straight into meldBits and recorded without choosePlay: trump
		// pairs 5 and 8, higher trump pairs 6 and 10, and seat 3's club 5 with heart singles; seat
		// 2's throw takes the trick.
		core.meldBits[1][4] = tile(5) * 3 | tile(8) * 3;
		core.meldBits[2][4] = tile(6) * 3 | tile(10) * 3;
		core.meldBits[3][CLUBS] = tile(5);
		core.meldBits[3][HEARTS] = tile(3) | tile(4) | tile(6);
		for (int seat = 1; seat < 4; seat++) {
			core.recordPlay(seat, seat);
		}
		assertEquals(2, core.trickWinner(0));
	}

	@Test
	public void threeDecksTrumpPairRunFollowsAPlainOneOnlyWhenVoid() {
		MahjongTable core = threeDecks();
		core.handBits[3][CLUBS] = tile(12) * 3 | tile(13) * 3;
		core.handBits[0][CLUBS] = tile(5);
		core.handBits[0][DIAMONDS] = tile(7) * 3 | tile(8) * 3;
		startTrick(core);
		computerPlays(core, 3, 0);
		// Seat 3 leads club pairs Q and K; while the person holds club 5 the ♦ pairs are refused,
		// and once clubs are emptied they are allowed.
		assertFalse(personTries(core, 1, DIAMONDS, 7, 7, 8, 8));
		core.handBits[0][CLUBS] = 0;
		assertTrue(personTries(core, 1, DIAMONDS, 7, 7, 8, 8));
	}

	@Test
	public void threeDecksKittyBuriedByThePersonScoresTwiceForTheDefenders() {
		MahjongTable core = threeDecks();
		core.banker = 0;
		core.handBits[0][CLUBS] = tile(13) | tile(9);
		core.handBits[0][HEARTS] = tile(5);
		core.rebuildEntries(0);
		// Of the three entries all but the 9 are marked, the club king and heart five, and removed
		// before buryKitty, leaving one card held.
		for (int i = 0; i < 3; i++) {
			if (core.rankNumberOf(core.table[0][i]) + 1 != 9) {
				core.table[0][i] = core.markEntry(core.table[0][i]);
			}
		}
		core.rebuildSelection(0);
		core.removeSelection(0);
		core.buryKitty();
		assertEquals(1, core.cardsHeld(0));
		// Worked example: the buried king and five make 15; the call with true and 2 gives 30,
		// twice that, and adds it to defenderPoints.
		assertEquals(15, core.kittyPoints(1, false, 0));
		assertEquals(30, core.kittyPoints(1, true, 2));
		assertEquals(30, core.defenderPoints);
	}
}
