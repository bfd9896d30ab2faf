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
			screen.dispatchCommandAlt(screen.cmdBack);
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
				ModeScreen.setWidescreen(!screen.isSoundEnabled());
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
				screen.isSoundEnabled() ? "开启" : "关闭" };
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

	// Record slots: 161 the fewest hands of a won 拉力赛 (-1 none), 257 the last master beaten
	// in 大师赛 (-1 none).
	private int bestRally;
	private int mastersBeaten;

	public void openHonorHall() {
		bestRally = GameCanvas.readBits(161, 0);
		mastersBeaten = (byte) GameCanvas.readBits(257, 0) + 1;
	}

	/**
	 * What 拉力赛 and 大师赛 have kept; the right soft key goes back to the menu.
	 */
	public void drawHonorHall(Graphics g) {
		if (GameCanvas.lastKey == -7) {
			screen.dispatchCommandAlt(screen.cmdBack);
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
		if (GameCanvas.lastKey != 268435455) {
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

	public void update() {
	}

	public void render() {
	}

	public void handleKeyPressed(int key) {
	}

	public void handleKeyState(int key) {
	}

	public void endFrame() {
	}
}
