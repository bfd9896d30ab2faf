import javax.microedition.lcdui.Graphics;

/**
 * Every widget ModeScreen draws through, and the card table of mode 5.
 */
public class UiWidgets {
	ModeScreen screen;

	// Logo animation of the three logo parts: slot 1 to 3, high byte frames, low byte ticks a frame.
	private int[] buttonStyles = new int[4];
	private int animTick = 0;

	public boolean choiceVisible = false;
	public int choice = 0;
	private String[] choiceTexts = new String[3];
	private int choiceY;
	public int cursor = 0;
	private String[] settingNames = { "音效", "音乐", "横屏" };
	private String[] musicNames = { "关闭", "开启(10)", "开启(50)" };

	public UiWidgets(ModeScreen modeScreen) {
		screen = modeScreen;
	}

	public void reset() {
		for (int i = 0; i < buttonStyles.length; i++) {
			buttonStyles[i] = 0;
		}
		animTick = 0;
		choiceVisible = false;
	}

	public void setButtonStyle(int slot, int style) {
		buttonStyles[slot] = style;
	}

	/**
	 * Draws effect image first + the current frame of the part's animation (setButtonStyle slot
	 * part + 1); mirrored draws it flipped left to right.
	 */
	public void drawLogoPart(Graphics g, int x, int y, int first, int part,
			boolean mirrored) {
		int style = buttonStyles[part + 1];
		int frames = style >> 8;
		int ticks = style & 0xff;
		int frame = (frames > 0 && ticks > 0) ? animTick / ticks % frames : 0;
		screen.effectSheet.loadImage(first + frame);
		if (screen.effectSheet.image == null) {
			return;
		}
		if (mirrored) {
			GameCanvas.drawSpriteMirrored(screen.effectSheet.image, x, y,
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(screen.effectSheet.image, x, y, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	/**
	 * Runs once a frame after every screen but the table and moves the logo animation on.
	 */
	public void drawOverlay(Graphics g) {
		animTick++;
		if (choiceVisible) {
			drawChoice(g);
		}
	}

	/**
	 * A page arrow centred on (x, y): direction 0 points left, 1 right.
	 */
	public void drawPageArrow(int x, int y, int direction) {
		Graphics g = GameCanvas.graphics;
		g.setColor(0xffffff);
		for (int i = 0; i < 6; i++) {
			int dx = direction == 0 ? x - 3 + i : x + 3 - i;
			g.drawLine(dx, y - i, dx, y + i);
		}
	}

	/**
	 * The frame of a one-line message whose text starts 8 pixels below y, centred on x.
	 */
	public void drawMessageFrame(int x, int y) {
		Graphics g = GameCanvas.graphics;
		g.setColor(0x23456A);
		g.fillRoundRect(x - 100, y, 200, 35, 8, 8);
		g.setColor(0xD7F7FF);
		g.drawRoundRect(x - 100, y, 200, 35, 8, 8);
	}

	// ---- rule questions (mode 7) ----

	/**
	 * Shows a question with two answers, starting on answer 0 when flag is true, else on answer 1.
	 * Fire and the right soft key are ModeScreen's; the arrows move the choice here.
	 */
	public void showChoice(String prompt, String answer0, String answer1,
			int y, boolean flag) {
		choiceTexts[0] = prompt;
		choiceTexts[1] = answer0;
		choiceTexts[2] = answer1;
		choiceY = y;
		choice = flag ? 0 : 1;
		choiceVisible = true;
	}

	private void drawChoice(Graphics g) {
		switch (GameCanvas.lastKey) {
		case -1:
		case -2:
		case -3:
		case -4:
		case 50:
		case 52:
		case 54:
		case 56:
			choice = 1 - choice;
			break;
		}
		g.setColor(0x23456A);
		g.fillRoundRect(20, choiceY, 200, 80, 10, 10);
		g.setColor(0xD7F7FF);
		g.drawRoundRect(20, choiceY, 200, 80, 10, 10);
		g.drawString(choiceTexts[0], 120, choiceY + 8, Graphics.TOP
				| Graphics.HCENTER);
		for (int i = 0; i < 2; i++) {
			int x = 70 + i * 100;
			if (choice == i) {
				g.setColor(0xFFCC00);
				g.fillRoundRect(x - 36, choiceY + 42, 72, 24, 8, 8);
				g.setColor(0x000000);
			} else {
				g.setColor(0xFFFFFF);
			}
			g.drawString(choiceTexts[i + 1], x, choiceY + 46, Graphics.TOP
					| Graphics.HCENTER);
		}
	}

	// ---- game settings (mode 6) ----

	public void openSettings() {
		cursor = 0;
	}

	/**
	 * Sound level, music setting and landscape layout: up/down pick a line, left/right change it,
	 * the right soft key goes back to the menu. Style 2 draws it for the landscape layout.
	 */
	public void drawSettings(int style) {
		int key = GameCanvas.lastKey;
		int step = 0;
		switch (key) {
		case -1:
		case 50:
			cursor = GameCanvas.previousIndex(cursor, 3, true);
			break;
		case -2:
		case 56:
			cursor = GameCanvas.nextIndex(cursor, 3, true);
			break;
		case -3:
		case 52:
			step = -1;
			break;
		case -4:
		case 54:
			step = 1;
			break;
		case -7:
			screen.playTrackOnce(screen.backSound);
			screen.requestMode(2);
			break;
		}
		if (step != 0) {
			switch (cursor) {
			case 0:
				ModeScreen.setSoundLevel(Math.max(0, Math.min(5, screen.getSoundLevel() + step)));
				break;
			case 1:
				screen.setMusicSetting((screen.getMusicSetting() + 3 + step) % 3);
				break;
			case 2:
				ModeScreen.setWidescreen(!screen.isLandscapeSetting());
				break;
			}
		}

		Graphics g = GameCanvas.graphics;
		int width = style == 2 ? 320 : 240;
		int height = style == 2 ? 240 : 320;
		g.setColor(0x0b4a2a);
		g.fillRect(0, 0, width, height);
		ModeScreen.drawOutlinedText(g, "游戏设置", width >> 1, 20, Graphics.TOP
				| Graphics.HCENTER, 0xffffff, 0xA5F8);
		String[] values = { "" + screen.getSoundLevel(),
				musicNames[screen.getMusicSetting()],
				screen.isLandscapeSetting() ? "开启" : "关闭" };
		for (int i = 0; i < 3; i++) {
			int y = (style == 2 ? 70 : 100) + i * 40;
			if (i == cursor) {
				g.setColor(0x3a6ea5);
				g.fillRoundRect((width >> 1) - 100, y - 6, 200, 30, 8, 8);
			}
			g.setColor(0xFFFFFF);
			g.drawString(settingNames[i], (width >> 1) - 90, y, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("< " + values[i] + " >", (width >> 1) + 90, y,
					Graphics.TOP | Graphics.RIGHT);
		}
	}

	// ---- honour hall (mode 8) and talk (mode 99) ----

	// What the record keeps of 拉力赛 and 大师赛 (see the table's levelSlot).
	private int bestRally;
	private int mastersBeaten;

	public void openHonorHall() {
		bestRally = GameCanvas.readBits(161, 0);
		mastersBeaten = (byte) GameCanvas.readBits(257, 1) + 1;
	}

	/**
	 * What 拉力赛 and 大师赛 have kept; the right soft key goes back to the menu.
	 */
	public void drawHonorHall(Graphics g) {
		if (GameCanvas.lastKey == -7) {
			screen.playTrackOnce(screen.backSound);
			screen.requestMode(2);
		}
		g.setColor(0x0b4a2a);
		g.fillRect(0, 0, 240, 320);
		ModeScreen.drawOutlinedText(g, "荣誉堂", 120, 12, Graphics.TOP
				| Graphics.HCENTER, 0xffffff, 0xA5F8);
		g.setColor(0xFFCC00);
		g.drawString("拉力赛", 20, 50, Graphics.TOP | Graphics.LEFT);
		g.drawString("大师赛", 20, 110, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(bestRally == 255 ? "暂无" : "最快" + bestRally + "盘打过A",
				40, 74, Graphics.TOP | Graphics.LEFT);
		if (mastersBeaten == 0) {
			g.drawString("暂无", 40, 134, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < mastersBeaten; i++) {
			g.drawString(screen.roles[i].name + "  " + DialogText.handTypeNames[i],
					40, 134 + i * 20, Graphics.TOP | Graphics.LEFT);
		}
	}

	// The talk screen (mode 99): a role's name and line; any key goes back to the table.
	private DialogText talkRole;
	private String talkLine;

	public void showTalk(DialogText role, String line) {
		talkRole = role;
		talkLine = line;
		screen.requestMode(99, false);
	}

	public void drawTalk(Graphics g) {
		if (GameCanvas.lastKey != GameCanvas.noKey) {
			screen.requestMode(5, false);
		}
		g.setColor(0x000000);
		g.fillRect(0, ModeScreen.screenHeight() - 110, ModeScreen.screenWidth(), 110);
		g.setColor(0x23456A);
		g.fillRoundRect(6, ModeScreen.screenHeight() - 104, ModeScreen.screenWidth() - 12, 98, 10, 10);
		ModeScreen.drawOutlinedText(g, talkRole.name, 16, ModeScreen.screenHeight() - 96,
				Graphics.TOP | Graphics.LEFT, 0xFFCC00, 0x000000);
		g.setColor(0xFFFFFF);
		g.drawString(talkLine, 16, ModeScreen.screenHeight() - 66, Graphics.TOP
				| Graphics.LEFT);
	}

	// ---- the card table (mode 5) ----

	// What the table is doing: dealing with bids, the person burying the kitty, tricks, a hand's
	// result.
	private static final int DEALING = 0;
	private static final int BURYING = 1;
	private static final int PLAYING = 2;
	private static final int SETTLED = 3;

	// Frames a computer seat waits before it plays, and a full trick stays on the table.
	private static final int SEAT_PAUSE = 8;
	private static final int TRICK_PAUSE = 16;
	// Frames the deal waits at its end for a last bid, when the person may bid.
	private static final int BID_PAUSE = 25;
	// Frames without a key before a computer seat hurries the person.
	private static final int HURRY_FRAMES = 100;

	// Groups 0 and 2 are red, 1 and 3 black; bid keys 1-4 name them in this order.
	private static final String[] groupNames = { "方块", "梅花", "红桃", "黑桃" };
	private static final String[] groupSymbols = { "♦", "♣", "♥", "♠" };
	private static final String[] seatNames = { "你", "右家", "对家", "左家" };
	// Index 0 is rank 2, the level index the rule sets keep in levelRank - rankBase.
	private static final String[] rankNames = { "2", "3", "4", "5", "6", "7", "8", "9", "10",
			"J", "Q", "K", "A" };

	private GameCore core;
	private int tableState;
	private int stateFrames;
	private int dealtRounds;
	private int trickLeader;
	private int trickPlayed;
	private int handCursor;
	private int heldFrames;
	// The role (index into screen.roles) at each computer seat; entry 0 is unused.
	private int[] seatRoles = new int[4];
	private int winningSide;
	private int levelGain;
	private int kittyPoints;
	private boolean gameWon;
	private String matchResult;
	// 大师赛: the next hand starts a match against the next master.
	private boolean nextMatch;

	/**
	 * Runs the table one frame. A fresh table starts on entering mode 5, except on the way back
	 * from the talk screen (mode 99), which keeps the table as it was.
	 */
	public void update() {
		if (core == null || ModeScreen.frameCounter == 0
				&& ModeScreen.previousMode != 99) {
			openTable();
		}
		stateFrames++;
		switch (tableState) {
		case DEALING:
			dealStep();
			break;
		case PLAYING:
			playStep();
			break;
		}
	}

	private void openTable() {
		if (screen.roleMode == 3) {
			core = new MahjongTable();
		} else {
			core = new HandSolver();
		}
		if (screen.subMode == 1 && GameCanvas.readBits(257, 0) == 255) {
			// A new 拉力赛 from level 2.
			GameCanvas.writeBits(0, 257, 0);
			saveLevels(0, 0);
		}
		core.sideLevels[0] = GameCanvas.readBits(levelSlot(), levelIndex()) - 1;
		core.sideLevels[1] = GameCanvas.readBits(levelSlot(), levelIndex() + 1) - 1;
		pickRoles();
		startHand();
	}

	// Record: the levels in play, each level index + 1 (1 is level 2), at 177 for 自由开局 and at
	// 321 entries 0-1 for 拉力赛 and 2-3 for 大师赛; 257 entry 0 the hands of the 拉力赛 in play
	// (-1 none), entry 1 the last master beaten (-1 none); 161 the fewest hands of a won 拉力赛.
	private int levelSlot() {
		return screen.subMode == 0 ? 177 : 321;
	}

	private int levelIndex() {
		return screen.subMode == 2 ? 2 : 0;
	}

	private void saveLevels(int side0, int side1) {
		GameCanvas.writeBits(side0 + 1, levelSlot(), levelIndex());
		GameCanvas.writeBits(side1 + 1, levelSlot(), levelIndex() + 1);
		GameCanvas.saveRecords();
	}

	/**
	 * The three computer seats' roles: three different roles at random; in 大师赛 the master met
	 * next sits at seat 1 and greets the person on the talk screen.
	 */
	private void pickRoles() {
		int master = Math.min((byte) GameCanvas.readBits(257, 1) + 1, screen.roles.length - 1);
		seatRoles[1] = master;
		for (int seat = screen.subMode == 2 ? 2 : 1; seat < 4; seat++) {
			boolean taken;
			do {
				seatRoles[seat] = GameCanvas.randomInt(0, screen.roles.length - 1);
				taken = false;
				for (int other = 1; other < seat; other++) {
					taken |= seatRoles[other] == seatRoles[seat];
				}
			} while (taken);
		}
		if (screen.subMode == 2) {
			showTalk(screen.roles[master], screen.roles[master].messages[13]);
		}
	}

	/**
	 * A new deal at the level of the banker's side (side 0 before the first banker).
	 */
	private void startHand() {
		if (nextMatch) {
			nextMatch = false;
			pickRoles();
		}
		int side = core.banker == -1 ? 0 : core.banker % 2;
		core.levelRank = core.sideLevels[side] + core.rankBase;
		core.newDeal();
		dealtRounds = 0;
		handCursor = 0;
		kittyPoints = 0;
		setState(DEALING);
	}

	private void setState(int state) {
		tableState = state;
		stateFrames = 0;
	}

	/**
	 * One round of the deal a frame, a card to each seat; a computer seat bids as soon as its
	 * cards allow it.
	 */
	private void dealStep() {
		if (dealtRounds < core.handSize) {
			for (int seat = 0; seat < 4; seat++) {
				core.dealCard(seat);
				core.handCounts[seat]++;
				int holder = core.bidder;
				if (seat != 0 && core.decideBid(seat)) {
					bidMade(seat, holder);
				}
			}
			dealtRounds++;
			stateFrames = 0;
		} else if (stateFrames > (core.bidMasks[0] != 0 ? BID_PAUSE : SEAT_PAUSE)) {
			endBidding();
		}
	}

	/**
	 * After any bid the person's bid mask is worked out again, so it offers only what beats the
	 * new bid.
	 */
	private void bidMade(int seat, int holder) {
		core.bidMasks[0] = core.allowedBids(0);
		if (seat == 0) {
			screen.showMessage("亮主：" + trumpName(), 1, 20);
		} else {
			say(seat, holder == -1 || holder == seat ? 7 : 8);
		}
	}

	private void bidKey(int key) {
		if (key < 48 || key > 52) {
			return;
		}
		int code = key - 48;
		// Key 0 bids with jokers (mask bit 4), keys 1-4 groups 0-3.
		if ((core.bidMasks[0] >> (code == 0 ? 4 : code - 1) & 1) == 0) {
			return;
		}
		int holder = core.bidder;
		core.placeBid(code);
		bidMade(0, holder);
	}

	/**
	 * Without a bid the rule option decides: a random trump, or a new deal. The first hand's
	 * bidder becomes banker; then the banker takes the kitty.
	 */
	private void endBidding() {
		if (core.bidder == -1) {
			if (GameCore.noBidRule == 1) {
				screen.showMessage("无人亮主，重新发牌", 1, 20);
				startHand();
				return;
			}
			core.trumpGroup = GameCanvas.randomInt(0, 3);
			core.bidder = core.banker == -1 ? GameCanvas.randomInt(0, 3)
					: core.banker;
			screen.showMessage("无人亮主，随机定主：" + trumpName(), 1, 20);
		}
		if (core.banker == -1) {
			core.banker = core.bidder;
		}
		core.giveKitty();
		if (core.banker == 0) {
			handCursor = 0;
			setState(BURYING);
			return;
		}
		// A computer banker has set its kitty aside in giveKitty; HandSolver still has to make
		// it the pile.
		if (core.selectedCount(core.banker) > 0) {
			core.buryKitty();
		}
		core.rebuildEntries(0);
		core.handCounts[0] = core.handSize;
		startTrick(core.banker);
	}

	private void buryMarked() {
		core.rebuildSelection(0);
		if (core.selectedCount(0) != core.kittySize) {
			core.clearSelection(0);
			screen.showMessage("请选" + core.kittySize + "张牌扣底", 1, 20);
			return;
		}
		core.removeSelection(0);
		core.buryKitty();
		core.rebuildEntries(0);
		core.handCounts[0] = core.handSize;
		keepCursorInHand();
		startTrick(0);
	}

	private void startTrick(int seat) {
		for (int p = 0; p < 4; p++) {
			core.clearSelection(p);
		}
		core.clearPlayRecords();
		trickLeader = seat;
		trickPlayed = 0;
		setState(PLAYING);
	}

	/**
	 * The seats play in turn from the leader; a computer seat after a short pause, the person
	 * when it presses the left soft key.
	 */
	private void playStep() {
		if (trickPlayed == 4) {
			if (stateFrames > TRICK_PAUSE) {
				endTrick();
			}
			return;
		}
		int seat = (trickLeader + trickPlayed) % 4;
		if (seat == 0) {
			if (stateFrames % HURRY_FRAMES == 0
					&& GameCanvas.idleFrames >= HURRY_FRAMES) {
				say(GameCanvas.randomInt(1, 3), GameCanvas.randomInt(0, 1));
			}
			return;
		}
		if (stateFrames > SEAT_PAUSE) {
			core.choosePlay(seat, trickPlayed);
			core.recordPlay(seat, trickPlayed);
			core.repackHand(seat);
			core.handCounts[seat] -= core.selectedCount(seat);
			trickPlayed++;
			stateFrames = 0;
		}
	}

	private void playMarked() {
		core.rebuildSelection(0);
		if (core.selectedCount(0) == 0) {
			screen.showMessage("请选择要出的牌", 1, 20);
			return;
		}
		if (!core.canPlay(trickPlayed)) {
			core.clearSelection(0);
			screen.showMessage("不能这样出牌，请重选", 1, 20);
			return;
		}
		int count = core.selectedCount(0);
		core.removeSelection(0);
		core.rebuildEntries(0);
		core.handCounts[0] -= count;
		keepCursorInHand();
		trickPlayed++;
		stateFrames = 0;
	}

	/**
	 * The trick's winner takes its points (for the defenders only) and leads next; after the
	 * last trick the defenders also take the kitty's points when they won it.
	 */
	private void endTrick() {
		int winner = core.trickWinner(trickLeader);
		core.trickPoints(winner, true);
		if (core.cardsHeld(0) > 0) {
			startTrick(winner);
			return;
		}
		if (winner % 2 != core.banker % 2) {
			kittyPoints = core.kittyPoints(winner, true, 2);
		}
		settleHand();
		int seat = GameCanvas.randomInt(1, 3);
		say(seat, (seat % 2 == winningSide ? 11 : 14) + GameCanvas.randomInt(0, 2));
		setState(SETTLED);
	}

	/**
	 * The hand's result: the defenders take the bank with two steps of pointsPerLevel points and go up
	 * a level for each further step, and the next seat becomes banker; otherwise the banker's side
	 * goes up 3, 2 or 1 levels (no points, under one step, under two) and the banker's partner
	 * becomes banker. A side past A wins the game, and both sides start again from the record's
	 * first levels.
	 */
	void settleHand() {
		int bankerSide = core.banker % 2;
		if (core.defenderPoints >= core.pointsPerLevel * 2) {
			winningSide = 1 - bankerSide;
			levelGain = (core.defenderPoints - core.pointsPerLevel * 2) / core.pointsPerLevel;
			core.banker = (core.banker + 1) % 4;
		} else {
			winningSide = bankerSide;
			levelGain = core.defenderPoints == 0 ? 3 : (core.defenderPoints < core.pointsPerLevel ? 2 : 1);
			core.banker = (core.banker + 2) % 4;
		}
		core.sideLevels[winningSide] += levelGain;
		gameWon = core.sideLevels[winningSide] > 12;
		int hands = (byte) GameCanvas.readBits(257, 0) + 1;
		if (screen.subMode == 1) {
			GameCanvas.writeBits(gameWon ? -1 : hands, 257, 0);
		}
		if (gameWon) {
			matchEnd(hands);
			core.sideLevels[0] = 0;
			core.sideLevels[1] = 0;
			core.banker = -1;
		}
		saveLevels(core.sideLevels[0], core.sideLevels[1]);
	}

	/**
	 * A side has passed A: 拉力赛 keeps the fewest hands the person's side needed, 大师赛 keeps the
	 * master beaten, whose title the person earns, and meets the next master in the next hand.
	 */
	private void matchEnd(int hands) {
		String side = winningSide == 0 ? "我方" : "对方";
		matchResult = side + "打过A，胜！";
		if (screen.subMode == 1) {
			matchResult = side + hands + "盘打过A，胜！";
			if (winningSide == 0 && hands < GameCanvas.readBits(161, 0)) {
				GameCanvas.writeBits(hands, 161, 0);
				matchResult = "新纪录！" + matchResult;
			}
		}
		if (screen.subMode == 2) {
			int master = seatRoles[1];
			matchResult = "败给" + screen.roles[master].name;
			if (winningSide == 0) {
				GameCanvas.writeBits(master, 257, 1);
				matchResult = "获得称号：" + DialogText.handTypeNames[master];
			}
			nextMatch = true;
		}
	}

	/**
	 * A computer seat says its role's line number index, with '@' as the trump's name.
	 */
	private void say(int seat, int index) {
		DialogText role = screen.roles[seatRoles[seat]];
		String line = DialogText.phrases[index];
		if (role != null && role.messages != null && role.messages[index] != null) {
			line = role.messages[index];
		}
		int at = line.indexOf('@');
		if (at >= 0) {
			line = line.substring(0, at) + trumpName() + line.substring(at + 1);
		}
		screen.showMessage(seatName(seat) + "：" + line, 1, 30);
	}

	private String trumpName() {
		if (core.trumpGroup < 0 || core.trumpGroup > 3) {
			return "无主";
		}
		return groupNames[core.trumpGroup];
	}

	private String seatName(int seat) {
		DialogText role = seat == 0 ? null : screen.roles[seatRoles[seat]];
		if (role != null && role.name != null) {
			return role.name;
		}
		return seatNames[seat];
	}

	public void handleKeyPressed(int key) {
		if (key == -7) {
			core = null;
			screen.requestMode(2);
			return;
		}
		switch (tableState) {
		case DEALING:
			bidKey(key);
			return;
		case SETTLED:
			if (key == -6 || key == -5 || key == 53) {
				startHand();
			}
			return;
		}
		switch (ModeScreen.mapKeyCode(key)) {
		case -3:
		case 52:
			moveCursor(-1);
			break;
		case -4:
		case 54:
			moveCursor(1);
			break;
		case -5:
		case 53:
			int entry = core.table[0][handCursor];
			if (entry != 0) {
				core.table[0][handCursor] = entry < 0 ? core.unmarkEntry(entry)
						: core.markEntry(entry);
			}
			break;
		case -6:
			if (tableState == BURYING) {
				buryMarked();
			} else if (trickPlayed < 4 && (trickLeader + trickPlayed) % 4 == 0) {
				playMarked();
			}
			break;
		}
	}

	/**
	 * A held left or right key keeps moving the cursor after a short wait.
	 */
	public void handleKeyState(int key) {
		int mapped = ModeScreen.mapKeyCode(key);
		if (core == null || tableState == DEALING || tableState == SETTLED
				|| mapped != -3 && mapped != 52 && mapped != -4 && mapped != 54) {
			heldFrames = 0;
			return;
		}
		heldFrames++;
		if (heldFrames > 5) {
			moveCursor(mapped == -3 || mapped == 52 ? -1 : 1);
		}
	}

	private void keepCursorInHand() {
		if (handCursor >= core.handCounts[0]) {
			handCursor = core.handCounts[0] - 1;
		}
		if (handCursor < 0) {
			handCursor = 0;
		}
	}

	private void moveCursor(int step) {
		if (core.handCounts[0] > 0) {
			handCursor = (handCursor + step + core.handCounts[0]) % core.handCounts[0];
		}
	}

	public void endFrame() {
		// ModeScreen zeroes its frame counter on every change of mode; update reads 0 as a fresh
		// entry.
		ModeScreen.frameCounter = 1;
	}

	// Card faces: group << 4 | rank (2..14); group 4 is the small joker, 5 the big one.
	private static final int SMALL_JOKER = 4 << 4;
	private static final int BIG_JOKER = 5 << 4;
	private static final int CARD_W = 22;
	private static final int CARD_H = 34;
	private static final int PLAYED_W = 20;
	private static final int PLAYED_H = 28;

	public void render() {
		Graphics g = GameCanvas.graphics;
		int width = ModeScreen.screenWidth();
		int height = ModeScreen.screenHeight();
		int lineHeight = GameCanvas.font.getHeight();
		g.setClip(0, 0, width, height);
		g.setColor(0x0B6B2E);
		g.fillRect(0, 0, width, height);

		drawTableInfo(g, width, lineHeight);
		int handTop = height - lineHeight - 4 - 30 - CARD_H;
		int bottomPlayY = handTop - 12 - PLAYED_H;
		int topPlayY = lineHeight * 3 + 8;
		int sidePlayY = (topPlayY + bottomPlayY) / 2;

		g.setColor(0xFFFFFF);
		g.drawString(seatLabel(2), width >> 1, topPlayY - 2, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString(seatLabel(3), 4, sidePlayY - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(seatLabel(1), width - 4, sidePlayY - 2, Graphics.BOTTOM | Graphics.RIGHT);

		if (tableState == PLAYING) {
			for (int n = 0; n < trickPlayed; n++) {
				int seat = (trickLeader + n) % 4;
				int[] faces = playedFaces(seat);
				int span = PLAYED_W + (faces.length - 1) * 11;
				switch (seat) {
				case 0:
					drawFaces(g, faces, (width - span) >> 1, bottomPlayY);
					break;
				case 1:
					drawFaces(g, faces, width - 4 - span, sidePlayY);
					break;
				case 2:
					drawFaces(g, faces, (width - span) >> 1, topPlayY);
					break;
				case 3:
					drawFaces(g, faces, 4, sidePlayY);
					break;
				}
			}
			if (trickPlayed < 4 && (trickLeader + trickPlayed) % 4 == 0) {
				g.setColor(0xFFFF66);
				g.drawString("请出牌", width >> 1, bottomPlayY + PLAYED_H, Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else if (tableState == DEALING && core.bidMasks[0] != 0) {
			StringBuffer bids = new StringBuffer("亮主：");
			for (int code = 1; code <= 5; code++) {
				int bit = code == 5 ? 4 : code - 1;
				if ((core.bidMasks[0] >> bit & 1) != 0) {
					bids.append(code == 5 ? " 0王" : " " + code + groupNames[bit]);
				}
			}
			g.setColor(0xFFFF66);
			g.drawString(bids.toString(), width >> 1, bottomPlayY, Graphics.TOP | Graphics.HCENTER);
		} else if (tableState == BURYING) {
			g.setColor(0xFFFF66);
			g.drawString("选" + core.kittySize + "张牌，按左软键扣底", width >> 1, bottomPlayY,
					Graphics.TOP | Graphics.HCENTER);
		} else if (tableState == SETTLED) {
			drawResult(g, width, topPlayY, lineHeight);
		}

		drawHand(g, width, handTop);

		g.setColor(0xFFFFFF);
		String leftLabel = tableState == BURYING ? "扣底" : tableState == SETTLED ? "继续"
				: tableState == PLAYING ? "出牌" : "";
		g.drawString(leftLabel, 4, height - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("返回", width - 4, height - 2, Graphics.BOTTOM | Graphics.RIGHT);

		screen.drawMessage(g);
	}

	/**
	 * Trump and banker, both sides' levels and the defenders' points.
	 */
	private void drawTableInfo(Graphics g, int width, int lineHeight) {
		String level = rankNames[core.levelRank - core.rankBase];
		String trump;
		if (core.bidder == -1) {
			trump = "打" + level + "  未亮主";
		} else {
			trump = "主：" + trumpName() + level + "  亮主：" + seatName(core.bidder);
		}
		String banker = core.banker == -1 ? "" : "  庄：" + seatName(core.banker);
		g.setColor(0xFFFFFF);
		g.drawString(trump + banker, 4, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("我方：" + levelName(0) + "  对方：" + levelName(1) + "  闲家得分：" + core.defenderPoints,
				4, 2 + lineHeight, Graphics.TOP | Graphics.LEFT);
	}

	private String levelName(int side) {
		return rankNames[Math.min(core.sideLevels[side], 12)];
	}

	private String seatLabel(int seat) {
		return (seat == core.banker ? "[庄]" : "") + seatName(seat) + " "
				+ core.handCounts[seat] + "张";
	}

	private void drawResult(Graphics g, int width, int top, int lineHeight) {
		String[] lines = new String[4];
		lines[0] = "闲家得分：" + core.defenderPoints
				+ (kittyPoints > 0 ? "（含底牌" + kittyPoints + "）" : "");
		String side = winningSide == 0 ? "我方" : "对方";
		if (core.defenderPoints < core.pointsPerLevel * 2) {
			lines[1] = side + "升" + levelGain + "级";
		} else {
			lines[1] = side + "上台" + (levelGain > 0 ? "，升" + levelGain + "级" : "");
		}
		lines[2] = gameWon ? matchResult : "我方：" + levelName(0) + "  对方：" + levelName(1);
		lines[3] = "按确认键发下一盘";
		int boxHeight = lineHeight * 4 + 12;
		g.setColor(0x23456A);
		g.fillRoundRect((width >> 1) - 100, top, 200, boxHeight, 8, 8);
		g.setColor(0xD7F7FF);
		g.drawRoundRect((width >> 1) - 100, top, 200, boxHeight, 8, 8);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], width >> 1, top + 6 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * The person's hand from table[0], in one row or, when long, two; marked cards are raised and
	 * the cursor card outlined.
	 */
	private void drawHand(Graphics g, int width, int top) {
		int[] entries = new int[core.table[0].length];
		int count = 0;
		for (int i = 0; i < core.table[0].length; i++) {
			if (core.table[0][i] != 0) {
				entries[count++] = i;
			}
		}
		if (count == 0) {
			return;
		}
		int perRow = count <= 16 ? count : (count + 1) / 2;
		int step = perRow > 1 ? Math.min(16, (width - 8 - CARD_W) / (perRow - 1)) : 0;
		boolean showCursor = tableState == BURYING || tableState == PLAYING;
		for (int k = 0; k < count; k++) {
			int i = entries[k];
			int x = 4 + (k % perRow) * step;
			int y = top + (k / perRow) * 30 - (core.table[0][i] < 0 ? 8 : 0);
			drawCard(g, entryFace(core.table[0][i]), x, y, CARD_W, CARD_H);
		}
		if (showCursor && handCursor < count) {
			int x = 4 + (handCursor % perRow) * step;
			int y = top + (handCursor / perRow) * 30
					- (core.table[0][entries[handCursor]] < 0 ? 8 : 0);
			int visible = handCursor % perRow == perRow - 1 || handCursor == count - 1 ? CARD_W : step;
			g.setColor(0xFF8800);
			g.drawRect(x - 1, y - 1, visible + 1, CARD_H + 1);
			g.drawRect(x - 2, y - 2, visible + 3, CARD_H + 3);
		}
	}

	private void drawFaces(Graphics g, int[] faces, int x, int y) {
		for (int i = 0; i < faces.length; i++) {
			drawCard(g, faces[i], x + i * 11, y, PLAYED_W, PLAYED_H);
		}
	}

	/**
	 * A blank face with the rank and the suit written on it, red for groups 0 and 2 and the big
	 * joker.
	 */
	private void drawCard(Graphics g, int face, int x, int y, int w, int h) {
		int group = face >> 4;
		g.setColor(0xFFFFFF);
		g.fillRoundRect(x, y, w, h, 6, 6);
		g.setColor(0x505050);
		g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
		g.setColor(group == 0 || group == 2 || face == BIG_JOKER ? 0xD00000 : 0x000000);
		int lineHeight = GameCanvas.font.getHeight();
		if (group >= 4) {
			g.drawString(face == BIG_JOKER ? "大" : "小", x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString("王", x + 2, y + lineHeight, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(rankNames[(face & 15) - 2], x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(groupSymbols[group], x + 2, y + lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The face of a table[0] entry: groupOf holds the group and rankNumberOf the rank - 1; jokers are
	 * groupOf 4 and 5 in HandSolver, rankNumberOf 14 with groupOf 1 and 0 in MahjongTable.
	 */
	private int entryFace(int entry) {
		int code = core.unmarkEntry(entry);
		int group = core.groupOf(code);
		int rank = core.rankNumberOf(code);
		if (group >= 4 || rank == 14) {
			return group == 5 || rank == 14 && group == 0 ? BIG_JOKER : SMALL_JOKER;
		}
		return group << 4 | rank + 1;
	}

	/**
	 * The faces of a seat's play, read off its selection words (selectionWord) in the layout of the rule
	 * set's own doc: HandSolver two bits a card, MahjongTable three bits a rank.
	 */
	private int[] playedFaces(int seat) {
		int[] faces = new int[64];
		int count = 0;
		int level = core.levelRank - core.rankBase + 2;
		boolean threeDecks = screen.roleMode == 3;
		for (int word = 0; word < 5; word++) {
			long mask = core.selectionWord(seat, word);
			for (int bit = 0; bit < 63 && count < faces.length; bit++) {
				if ((mask >> bit & 1) == 0) {
					continue;
				}
				int face;
				if (threeDecks) {
					if (word < 4) {
						face = word << 4 | bit / 3 + 2;
					} else if (bit < 39) {
						face = core.trumpGroup << 4 | bit / 3 + 2;
					} else if (bit < 51) {
						face = (bit - 39) / 3 << 4 | level;
					} else if (bit < 54) {
						face = core.trumpGroup << 4 | level;
					} else {
						face = bit < 57 ? SMALL_JOKER : BIG_JOKER;
					}
				} else {
					if (word < 4) {
						face = word == 3 && bit >= 26 ? (bit < 28 ? SMALL_JOKER : BIG_JOKER)
								: word << 4 | (bit >> 1) + 2;
					} else if (bit < 8) {
						face = bit >> 1 << 4 | 2;
					} else if (bit < 10) {
						face = core.trumpGroup << 4 | 2;
					} else if (bit < 18) {
						face = bit - 10 >> 1 << 4 | level;
					} else if (bit < 20) {
						face = core.trumpGroup << 4 | level;
					} else {
						face = bit < 22 ? SMALL_JOKER : BIG_JOKER;
					}
				}
				faces[count++] = face;
			}
		}
		int[] played = new int[count];
		System.arraycopy(faces, 0, played, 0, count);
		return played;
	}
}
