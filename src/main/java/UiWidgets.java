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
	public int cursor = 0;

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

	public void showChoice(String prompt, String answer0, String answer1,
			int y, boolean flag) {
	}

	// ---- game settings (mode 6) ----

	public void openSettings() {
	}

	public void drawSettings(int style) {
	}

	// ---- honour hall (mode 8) and talk (mode 99) ----

	public void openHonorHall() {
	}

	public void drawHonorHall(Graphics g) {
	}

	public void drawTalk(Graphics g) {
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
