import java.util.Random;

/** Test helper: plays the person's part of a hand at the card table. */
public class TableHands {
	/**
	 * Calls a public method of the game's rule set. Phone.call's reflection would after some
	 * calls define an accessor class in the MIDlet's class loader, which that loader refuses.
	 */
	static Object call(Object target, String name, Object... args) {
		try {
			for (java.lang.reflect.Method m : target.getClass().getMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					return java.lang.invoke.MethodHandles.publicLookup().unreflect(m).bindTo(target)
							.invokeWithArguments(args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * choosePlay picks seat 0's cards as for a computer seat; the hand is put back and each table
	 * entry is matched to the selection by the mask word and card it marks (rebuildSelection).
	 */
	static boolean[] chooseLikeComputer(Object core, int played, int[] entries) {
		boolean threeDecks = core.getClass().getName().equals("MahjongTable");
		Object[] hands = (Object[]) Phone.get(core, threeDecks ? "handBits" : "slotBits");
		Object hand = threeDecks ? ((long[]) hands[0]).clone() : ((int[]) hands[0]).clone();
		int ledGroup = (Integer) Phone.get(core, "ledGroup");
		int leadSize = (Integer) Phone.get(core, "leadSize");
		call(core, "choosePlay", 0, played);
		int[] wanted = new int[5 * 64];
		int bitsPerCard = threeDecks ? 3 : 2;
		for (int word = 0; word < 5; word++) {
			long mask = (Long) call(core, "selectionWord", 0, word);
			for (int bit = 0; bit < 63; bit++) {
				wanted[word * 64 + bit / bitsPerCard] += (int) (mask >> bit & 1);
			}
		}
		hands[0] = hand;
		Phone.set(core, "ledGroup", ledGroup);
		Phone.set(core, "leadSize", leadSize);
		int count = ((int[]) Phone.get(core, "handCounts"))[0];
		boolean[] chosen = new boolean[count];
		for (int i = 0; i < count; i++) {
			entries[i] = (Integer) call(core, "markEntry", entries[i]);
			call(core, "rebuildSelection", 0);
			entries[i] = (Integer) call(core, "unmarkEntry", entries[i]);
			for (int word = 0; word < 5; word++) {
				long mask = (Long) call(core, "selectionWord", 0, word);
				for (int bit = 0; bit < 63; bit++) {
					if ((mask >> bit & 1) != 0 && wanted[word * 64 + bit / bitsPerCard] > 0) {
						wanted[word * 64 + bit / bitsPerCard]--;
						chosen[i] = true;
					}
				}
			}
		}
		call(core, "clearSelection", 0);
		return chosen;
	}

	private static int intOf(Object target, String name) {
		return (Integer) Phone.get(target, name);
	}

	/**
	 * Plays the hand at the table to its result: the kitty buried and each of the person's turns
	 * marked straight in its hand entries, then taken by the left soft key as a person's play.
	 */
	static void playToResult(Object ui) {
		Phone.waitFor("the deal to end", 20000, new Phone.Check() {
			public boolean ok() {
				return (Integer) Phone.get(Phone.get(Phone.screenObject(), "ui"), "tableState") != 0;
			}
		});
		Object core = Phone.get(ui, "core");
		int[] entries = (int[]) ((Object[]) Phone.get(core, "table"))[0];
		if (intOf(ui, "tableState") == 1) {
			int count = ((int[]) Phone.get(core, "handCounts"))[0];
			for (int i = count - intOf(core, "kittySize"); i < count; i++) {
				entries[i] = (Integer) call(core, "markEntry", entries[i]);
			}
			Phone.press(Phone.LEFT_SOFT);
		}
		Random random = new Random(1);
		while (intOf(ui, "tableState") == 2) {
			int played = intOf(ui, "trickPlayed");
			if (played == 4 || (intOf(ui, "trickLeader") + played) % 4 != 0) {
				Phone.sleep(30);
				continue;
			}
			boolean[] chosen = chooseLikeComputer(core, played, entries);
			int size = played == 0 ? 1 : intOf(core, "leadSize");
			for (int attempt = 0; intOf(ui, "trickPlayed") == played; attempt++) {
				for (int i = 0; i < chosen.length; i++) {
					if (attempt > 0) {
						chosen[i] = false;
					}
				}
				for (int k = 0; attempt > 0 && k < size; k++) {
					chosen[random.nextInt(chosen.length)] = true;
				}
				for (int i = 0; i < chosen.length; i++) {
					entries[i] = (Integer) call(core, chosen[i] ? "markEntry" : "unmarkEntry", entries[i]);
				}
				Phone.press(Phone.LEFT_SOFT);
			}
		}
	}
}
