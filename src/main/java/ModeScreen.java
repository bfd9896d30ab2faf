/*
 * Drives the front-end screens as a state machine keyed by an integer mode. requestMode only
 * records a pending mode. updateMode applies it on its next call, running leaveMode for the old
 * mode and then the per-mode setup, and paint draws the current mode and reacts to
 * GameCanvas.lastKey. The screens include a blinking title, a main menu row, paged help text, a
 * sound prompt, a chain of rule questions, settings and an exit path through confirm and promotion
 * screens. startScreen must run before initResources, because loading the roles reads from a sheet
 * that createSheets builds. frameCounter and shakeOffset are animation counters that each mode
 * uses in its own way, and every applied mode change resets them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ModeScreen  {
	public int menuIndex;

	/**
	 * The mode being drawn by paint. The constructor sets it to -1, which no case handles, until a
	 * first request is applied.
	 */
	static int currentMode;
	/**
	 * -1 means no request is waiting. Any other value is applied, and then reset to -1, by the
	 * next updateMode.
	 */
	static int pendingMode = -1;
	/**
	 * Set from currentMode on each applied change. leaveMode releases resources according to it,
	 * and the help pages return to it on the back key.
	 */
	static int previousMode = -1;
	static int frameCounter = 0;
	static int shakeOffset = 0;
	UiWidgets ui;
	public GameCanvas canvas;

	ImageCache bgSheet;
	ImageCache iconSheet;
	ImageCache pieceSheet;
	ImageCache effectSheet;
	ImageCache backdropSheet;

	/**
	 * Consumed by updateMode and restored to true there, so a false value affects only one
	 * request.
	 */
	private boolean runModeSetup = true;
	/**
	 * Set when the title mode starts its looping track. drawMainMenu clears it after stopping that
	 * track on the first key press.
	 */
	private boolean titleMusicStarted = true;
	private boolean pendingExit = false;
	private int helpScrollTimer = 0;
	/**
	 * Read in groups of three by showOptionQuestion: a question followed by its first and second
	 * answer. Step k uses entries 3k to 3k+2, so the five steps use all 15 entries.
	 */
	private String[] optionLabels = new String[] { "打几副牌？", "两副", "三副", "2为常主？",
			"是", "否", "带王亮主？", "是", "否", "红亮红黑亮黑", "是", "否",
			"无人亮主时？", "随机亮主", "重新发牌" };
	private int optionStep = 0;
	public int stepState = 0;
	public int pageIndex2 = 0;
	private int textTimer = 0;
	private String messageText = "";
	private byte[] lineLengths;
	private int textDelay = 10;

	public boolean persistent = false;

	public int textStyle = 0;

	private boolean hasText = false;
	public static int wrapWidth = 170;
	private int slideProgress = 0;

	private static int textMarginX = 8;
	private static int textMarginY = 5;
	public byte drawStyle = 0;

	private TextLines textPages;
	private int pageCount;
	private int pageIndex;
	private int lineCount;
	private StringBuffer titleBuffer = new StringBuffer("自由开局拉力 赛大师 赛游戏设置退出游戏");
	public int subMode = 0;
	private int menuChoice = 0;
	private String[] menuLabels = { "自由开局", "拉力赛", "大师赛", "荣誉堂", "规则设定", "关于",
			"游戏设置", "游戏帮助", "退出游戏", "回主菜单", "继续游戏", "保存退出", "使用道具", "更多游戏" };
	private int shakeDir = 1;
	private int pageArrowDir = 1;
	public DialogText[] roles = new DialogText[9];
	private Image moreGameImage;
	private Image lastImage;
	private boolean exitRequested;
	private boolean exitDone;

	public int visibleRows = 5;
	public int roleMode = 2;

	private static int soundLevel = 0;
	private int musicSetting = 0;
	private static boolean widescreen = true;
	private static boolean landscapeSetting = false;
	public static boolean sfxOn = true;
	public static boolean musicOn = true;
	private static int musicVolume = 5;
	SoundPlayer titleMusic;
	SoundPlayer moveSound;
	SoundPlayer confirmSound;
	SoundPlayer sound103;
	SoundPlayer sound104;
	SoundPlayer sound105;
	SoundPlayer sound107;
	SoundPlayer music13;
	SoundPlayer sound106;
	SoundPlayer music11;
	SoundPlayer backSound;

	public ModeScreen(GameCanvas gameCanvas) {
		canvas = gameCanvas;
		currentMode = -1;
	}

	public void startScreen() {
		createSheets();
	}

	public void initResources() {
		loadAssets();
	}
	public void releaseResources() {
	}

	/**
	 * Loads the help text from bgSheet entry 5 and derives the page count at 12 lines per page,
	 * rounding up. For example, 30 lines give 30 / 12 = 2, and the remainder of 6 adds a third
	 * page. Zero lines give zero pages. On failure the exception is only logged.
	 */
	private void prepareTextPages() {
		clearSheets();
		menuIndex = 0;
		frameCounter = 0;
		shakeOffset = 0;
		try {
			pageIndex = 0;
			bgSheet.openEntry(5);
			textPages = new TextLines(bgSheet.getStream());
			lineCount = textPages.lineCount;
			pageCount = textPages.lineCount / 12;

			if (lineCount % 12 != 0) {
				pageCount++;
			}
			bgSheet.close();
		} catch (Exception ex) {
			GameLog.logMessage("error in change mode:Mode_Help" + ex);
		}
	}

	public void clearSheets() {
		pieceSheet.clearCache();
		bgSheet.clearCache();
		backdropSheet.clearCache();
		iconSheet.clearCache();
		effectSheet.clearCache();
	}

	public void updateMode() {
		loadPendingImages();

		// Images are loaded, and in mode 90 exitGame runs, from the current mode before any
		// pending request is looked at.
		if (pendingMode < 0) {
			return;
		}

		previousMode = currentMode;
		currentMode = pendingMode;
		pendingMode = -1;
		// A message still showing from the old screen is dropped so it does not carry over.
		if (hasText) {
			clearMessage();
		}
		frameCounter = 0;
		shakeOffset = 0;
		GameCanvas.stopSoundTrack();

		// A request made with runSetup false changes mode but skips leaveMode and the per-mode
		// setup below. The flag goes back to true for the next request.
		if (!runModeSetup) {
			runModeSetup = true;
			return;
		}
		leaveMode();
		switch (currentMode) {
		case 0:
			ui.reset();
			widescreen = false;
			ui.setButtonStyle(1, 1032);
			ui.setButtonStyle(2, 515);
			ui.setButtonStyle(3, 1032);
			playTrackLooped(titleMusic);
			titleMusicStarted = true;
			break;
		case 2:
			ui.reset();
			ui.setButtonStyle(1, 1032);
			ui.setButtonStyle(2, 515);
			ui.setButtonStyle(3, 1032);
			menuIndex = 0;
			frameCounter = 0;
			shakeOffset = 0;
			widescreen = false;

			break;
		case 3:
			clearSheets();
			pageIndex = 0;
			prepareTextPages();
			break;

		// When pendingExit is set, mode 10 is requested and the nested updateMode applies it at
		// once, with previousMode becoming 4, before pendingExit is cleared.
		case 4:
			if (pendingExit) {
				requestMode(10);
				updateMode();
				pendingExit = false;
				return;
			}
			clearSheets();
			System.gc();
			break;
		case 5:
			clearSheets();
			// Restores the layout from landscapeSetting, which setWidescreen keeps equal to
			// widescreen.
			setWidescreen(isLandscapeSetting());

			break;

		case 6:
			stepState = 1;
			ui.cursor = 0;
			ui.openSettings();

			break;
		case 7:
			optionStep = 0;
			showOptionQuestion();
			break;

		case 8:
			clearSheets();
			ui.openHonorHall();

			break;

		case 10:
			helpScrollTimer = 0;
			break;
		}
	} 
	/**
	 * Tells showChoice whether the first answer matches the current setting, so the question opens
	 * with the present value selected. Step 0 tests roleMode against 2, steps 1 to 3 test the
	 * GameCore flags, and step 4 tests noBidRule against 0.
	 */
	private boolean isFirstChoiceSet() {
		switch (optionStep) {
		case 0:
			return roleMode == 2;
		case 1:
			return GameCore.twosAreTrump;
		case 2:
			return GameCore.bidNeedsJoker;
		case 3:
			return GameCore.jokerMatchesColour;
		case 4:
			return GameCore.noBidRule == 0;
		default:
			return true;
		}
	}
	 
	/**
	 * Releases what the mode being left held. Only modes 3, 5 and 8 need it, and mode 3 also drops
	 * the help text.
	 */
	public void leaveMode() {
		switch (previousMode) {
		case 3:
			textPages = null;
			clearSheets();

			break;

		case 5:
			clearSheets();
			break;

		case 8:
			clearSheets();
			break;
		}
	}  
	public void requestMode(int mode) {
		requestMode(mode, true);
	} 
	public void requestMode(int mode, boolean runSetup) {
		pendingMode = mode;
		runModeSetup = runSetup;
	}

	public void resetSlide() {
		slideProgress = 0;
	}

	public void showMessage(String text, int delay) {
		showMessage(text, 0, delay);
	}

	/**
	 * Style 0 shows the banner after the slide-in animation of drawSlideIn, which resetSlide
	 * restarts. Style 1 draws a framed single line at once.
	 */
	public void showMessage(String text, int style, int delay) {
		textStyle = style;
		hasText = true;
		textTimer = 1;
		messageText = text;
		// The text is counted from 1 up to textDelay. A delay of 20 gives textDelay 30, so it is
		// cleared after 29 drawn frames. A delay of -1 keeps it until clearMessage.
		textDelay = delay == -1 ? -1 : delay + 10;

		// lineLengths[0] holds the number of wrapped lines and lineLengths[k] the character count of
		// line k. drawMessage relies on this layout.
		lineLengths = TextLines.computeBreaks(messageText, wrapWidth, wrapWidth / 18);
		if (delay == -1) {
			persistent = true;
		}

		if (style == 0) {
			resetSlide();
		}
	}

	public void clearMessage() {
		textTimer = 0;
		lineLengths = null;
		textDelay = 10;
		persistent = false;
	}

	/**
	 * Opens the banner over several frames and returns false until it is fully open. Each call
	 * below the limit draws the two end caps slideProgress * 4 pixels either side of centre and
	 * fills between them with tiles every 4 pixels, then adds 5. In portrait the limit is 20, so
	 * progress runs 0, 5, 10 and 15 on four frames, and the fifth call draws the finished image 67
	 * and returns true.
	 */
	public boolean drawSlideIn(Graphics graphics) {
		int top = isWidescreen() ? 74 : 111;
		int slideLimit = isWidescreen() ? 24 : 20;

		if (slideProgress < slideLimit) {

			iconSheet.loadImage(64);
			graphics.drawImage(iconSheet.image,
					(screenWidth() >> 1) - slideProgress * 4, top, Graphics.RIGHT | Graphics.TOP);

			iconSheet.loadImage(65);
			graphics.drawImage(iconSheet.image,
					(screenWidth() >> 1) + slideProgress * 4, top, Graphics.LEFT | Graphics.TOP);

			iconSheet.loadImage(66);
			for (int step = 0; step < slideProgress * 2 + 1; step++) {
				graphics.drawImage(iconSheet.image,
						(screenWidth() >> 1) - slideProgress * 4 + step * 4, top,
						Graphics.LEFT | Graphics.TOP);
			}

			slideProgress += 5;
			if (slideProgress > slideLimit) {
				slideProgress = slideLimit;
			}
			return false;
		}

		iconSheet.loadImage(isWidescreen() ? 68 : 67);
		graphics.drawImage(iconSheet.image, (screenWidth() >> 1), top,
				Graphics.TOP | Graphics.HCENTER);
		return true;

	}

	public void drawMessage(Graphics graphics) {
		if (textTimer <= 0) {
			return;
		}

		// Style 1 draws the whole text as one line inside the frame, ignoring lineLengths.
		if (textStyle == 1) {
			ui.drawMessageFrame(screenWidth() >> 1,
					(screenHeight() - 35 - 5) / 2);

			graphics.setColor(0xffffff);

			graphics.drawString(
					messageText,
					screenWidth() >> 1,
					(screenHeight() - 35 - 5) / 2 + 8, Graphics.TOP | Graphics.HCENTER);
		} else {

			// Text is drawn only once the banner is open, and this return also skips the timer
			// step below, so the display time counts only from that point.
			if (!drawSlideIn(graphics)) {
				return;

			}

			int lineGap = 50;
			int baseY = isWidescreen() ? 74 : 111;

			// One line is centred in the 50-pixel band: baseY + (50 - 18) / 2 = baseY + 16.
			if (lineLengths[0] == 1) {
				drawOutlinedText(
						graphics,
						messageText,
						screenWidth() >> 1,
						baseY + (lineGap - 18) / 2,
						Graphics.TOP | Graphics.HCENTER, 0xD7F7FF, 0x23456A);
			} else {
				int offset = 0;
				for (int lineIndex = 0; lineIndex < 2
						&& lineIndex < lineLengths[0]; lineIndex++) {
					if (lineIndex == 0) {
						offset = 0;
					} else {
						offset += lineLengths[lineIndex];
					}
					int lineEnd;
					if (lineIndex + 1 >= lineLengths[0]) {
						lineEnd = messageText.length();
					} else {
						lineEnd = offset + lineLengths[lineIndex + 1];
					}
					if (lineEnd >= messageText.length()) {
						lineEnd = messageText.length();
					}

					drawOutlinedText(
							graphics,
							messageText.substring(offset, lineEnd),
							screenWidth() >> 1,
							baseY + lineGap / 2
									* lineIndex
									+ (lineGap / 2 - 18) / 2, Graphics.TOP | Graphics.HCENTER,
							0xD7F7FF, 0x23456A);
				}

			}

		}
		// A persistent message keeps textTimer as it is, so it stays until clearMessage.
		if (textDelay == -1) {
			return;
		}

		textTimer++;
		if (textTimer >= textDelay) {
			textTimer = 0;
		}
	}

	/**
	 * Draws the text at the four diagonal one-pixel offsets in the outline colour and then in the
	 * main colour on top, which gives a one-pixel border.
	 */
	public static void drawOutlinedText(Graphics graphics, String text, int x,
			int y, int anchor, int mainColor, int outlineColor) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y + 1,
				anchor);
		graphics.setColor(outlineColor);
		graphics.drawString(text, x + 1, y - 1,
				anchor);
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y - 1,
				anchor);
		graphics.setColor(mainColor);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Splits str at each occurrence of sequence and draws the pieces left to right, switching
	 * between the two colours for each piece. The character at each match position is dropped. For
	 * example, "a|b|c" with "|" draws "a" in the first colour, "b" in the second and "c" in the
	 * first, and returns "abc". Empty pieces are not drawn but still switch the colour.
	 */
	public String drawColoredText(Graphics g, String str, int x, int y,
			String sequence, int firstColor, int secondColor) {
		String plainText = "";
		int index = str.indexOf(sequence);
		boolean useFirstColor = true;
		while (index >= 0) {
			g.setColor(useFirstColor ? firstColor : secondColor);
			useFirstColor = !useFirstColor;
			if (index > 0) {
				String piece = str.substring(0, index);
				g.drawString(piece, x, y,
						Graphics.TOP | Graphics.LEFT);
				plainText += piece;
				x += stringWidth(piece);
			}
			str = str.substring(index + 1, str.length());

			index = str.indexOf(sequence);
		}

		g.setColor(useFirstColor ? firstColor : secondColor);
		useFirstColor = !useFirstColor;
		g.drawString(str, x, y,
				Graphics.TOP | Graphics.LEFT);
		plainText += str;
		return plainText;
	}

	/**
	 * These corner helpers use fixed 240 by 320 positions whatever the layout.
	 */
	public static void drawBottomRightColored(String label, int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(label, 240 - textMarginX,
				320 - textMarginY, Graphics.BOTTOM
						| Graphics.RIGHT);
	}

	public static void drawBottomLeftColored(String text, int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(text, textMarginX, 320 - textMarginY,
				Graphics.LEFT | Graphics.BOTTOM);
	}

	public static void drawBottomLeft(String text) {
		drawOutlinedText(GameCanvas.graphics, text, textMarginX,
				320 - textMarginY, Graphics.LEFT
						| Graphics.BOTTOM, 0xffffff, 0xA5F8);
	}

	public  static void drawBottomRight(String text) {
		drawOutlinedText(GameCanvas.graphics, text, 240 - textMarginX,
				320 - textMarginY, Graphics.RIGHT
						| Graphics.BOTTOM, 0xffffff, 0xA5F8);
	}

	/**
	 * The mark goes in the bottom-right corner of a 320 by 240 screen when landscape is true,
	 * otherwise of a 240 by 320 screen.
	 */
	public void drawCornerMark(boolean landscape) {
		iconSheet.loadImage(16);
		GameCanvas.graphics.drawImage(iconSheet.image, (landscape ? 320 : 240) - 2,
				(landscape ? 240 : 320) - 2,
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Each sheet is built and then closed. Images are fetched later through loadImage and dropped
	 * again by clearSheets.
	 */
	private void createSheets() {

		ui = new UiWidgets(this);

		bgSheet = new ImageCache('r', 6, 3);

		bgSheet.close();
		backdropSheet = new ImageCache('b', 3, 1);

		backdropSheet.close();
		iconSheet = new ImageCache('s', 98, 30);
		iconSheet.close();

		pieceSheet = new ImageCache('p', 96, 30);
		pieceSheet.close();
		effectSheet = new ImageCache('e', 8, 10);
		effectSheet.close();

	}

	/**
	 * loadSettings runs after GameCanvas.loadRecords, because it decides between defaults and
	 * stored values from slot 1 of those records.
	 */
	private void loadAssets() {
		loadRoles();
		GameCanvas.loadRecords();
		loadSettings();

		titleMusic = new SoundPlayer(0);
		moveSound = new SoundPlayer(101);
		confirmSound = new SoundPlayer(102);
		sound103 = new SoundPlayer(103);
		sound104 = new SoundPlayer(104);
		sound105 = new SoundPlayer(105);
		sound106 = new SoundPlayer(106);

		sound107 = new SoundPlayer(107);

		music11 = new SoundPlayer(11);

		backSound = new SoundPlayer(12);
		music13 = new SoundPlayer(13);
	}

	/**
	 * Exit screens are drawn before the mode switch, so in modes 88 to 90 they run even though no
	 * case below handles those modes.
	 */
	public void paint(Graphics graphics) {
		drawExitScreens(graphics);

		modes: switch (currentMode) {
		case 0:

			drawPressAnyKey();
			break;
		case 2:
			drawMainMenu(graphics);
			break;
		case 3:
			drawListPage(graphics);
			drawCornerMark(false);
			break;
		case 4:
			drawSoundPrompt(graphics);
			break;

		case 5:
			// Mode 5 hands the whole frame, including key handling, to ui. The message banner and
			// overlay below are not drawn in this mode.
			ui.update();

			ui.render();
			ui.handleKeyPressed(GameCanvas.lastKey);
			ui.handleKeyState(GameCanvas.pressedKey);
			ui.endFrame();

			break;
		case 6:
			ui.drawSettings(drawStyle);

			drawCornerMark(drawStyle == 2 && isWidescreen());

			break;

		case 7:
			// Keys -6, -5 and 53 confirm the shown answer. 4097 and 4098 select answer 0 or 1, and
			// choosing the answer that is already selected confirms it. -7 abandons the questions
			// and returns to the menu. Other keys leave the question waiting.
			if (ui.choiceVisible) {
				switch (GameCanvas.lastKey) {
				case -7:
					requestMode(2);
					playTrackOnce(backSound);
					break modes;

				case -6:
				case -5:
				case 53:
					break;
				case 4097:
				case 4098:
					if (ui.choice != GameCanvas.lastKey
							- 4097) {
						ui.choice = GameCanvas.lastKey
								- 4097;
						// Changing the selection returns at once, so the banner and overlay are
						// not drawn on this frame.
						return;
					}
					break;
				default:
					break modes;
				}
				playTrackOnce(backSound);

				switch (optionStep) {
				case 0:
					roleMode = ui.choice == 0
							? 2
							: 3;
					break;
				case 1:
					GameCore.twosAreTrump = ui.choice == 0;
					break;

				case 2:
					GameCore.bidNeedsJoker = ui.choice == 0;
					break;

				case 3:
					GameCore.jokerMatchesColour = ui.choice == 0;
					break;
				// The request for mode 2 made here stands unless setSubMode below replaces it with
				// mode 5, which it does only for menu choices 0 to 2.
				case 4:
					requestMode(2);
					GameCore.noBidRule = ui.choice;
					break;
				}
				optionStep++;

				// Step 1 is skipped when step 0 set roleMode to 3. Step 3 is skipped when step 2
				// left GameCore.bidNeedsJoker false. With both, only steps 0, 2 and 4 are asked.
				if (optionStep == 1 && roleMode == 3) {
					optionStep++;
				}
				if (optionStep == 3 && !GameCore.bidNeedsJoker) {
					optionStep++;
				}

				// Writing 0 to slot 17 and saving stops the main menu from routing the next game
				// start through these questions again.
				if (optionStep > 4) {
					ui.choiceVisible = false;
					GameCanvas.writeBits(0, 17, 0);
					GameCanvas.saveRecords();
					if (menuChoice == 4) {
						requestMode(2);
					} else {
						setSubMode(menuChoice);
					}
				} else {
					showOptionQuestion();
				}

			}

			break;
		case 8:

			clearSheets();
			ui.drawHonorHall(graphics);
			drawCornerMark(false);
			break;

		case 9:
			if (GameCanvas.lastKey == -7) {
				playTrackOnce(backSound);
				requestMode(2);
			}
			drawMenuBackground(graphics);
			iconSheet.loadImage(10);
			graphics.drawImage(iconSheet.image, 120, 207, Graphics.TOP | Graphics.HCENTER);
			drawCornerMark(false);
			break;

		case 99:
			ui.drawTalk(graphics);
			break;
		}
		// Any exception from the banner or the overlay is swallowed so the rest of the frame still
		// finishes.
		if (currentMode != 5) {
			try {
				drawMessage(graphics);
				ui.drawOverlay(GameCanvas.graphics);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * The last argument preselects the answer that matches the current setting. See
	 * isFirstChoiceSet.
	 */
	private void showOptionQuestion() {
		ui.showChoice(optionLabels[optionStep * 3],
				optionLabels[optionStep * 3 + 1],
				optionLabels[optionStep * 3 + 2], 197,
				isFirstChoiceSet());
	}

	private void drawPressAnyKey() {
		// Any lastKey other than noKey counts as a key press.
		if (GameCanvas.lastKey != GameCanvas.noKey) {
			requestMode(2);
		}
		drawMenuBackground(GameCanvas.graphics);

		// frameCounter cycles 0 to 7 through the mask, so the prompt is shown for 4 frames and
		// hidden for 4.
		if (frameCounter < 4) {
			drawOutlinedText(GameCanvas.graphics, "按任意键开始", 120, 300,
					Graphics.BOTTOM | Graphics.HCENTER, 0xffffff,
					0xA5F8);
		}
		frameCounter++;
		frameCounter &= 0x07;
	}

	private void drawMenuBackground(Graphics graphics) {

		backdropSheet.loadImage(0);
		graphics.drawImage(backdropSheet.image, 0, 0,
				Graphics.TOP | Graphics.LEFT);

		ui.drawLogoPart(graphics, 65, 48, 4, 0,
				true);

		ui.drawLogoPart(graphics, 131, 49,
				1, 1, false);

		ui.drawLogoPart(graphics, 100, 42,
				0, 2, false);
		bgSheet.loadImage(3);
		graphics.drawImage(bgSheet.image, 70, 41, Graphics.TOP
				| Graphics.LEFT);
	}

	private void drawMainMenu(Graphics graphics) {
		// iconCount is how many cells drawOptionRow draws for this entry: 3 for choices 1 to 3, 2
		// for choice 8, and 4 otherwise.
		int iconCount = 0;
		if (menuChoice == 1 || menuChoice == 2 || menuChoice == 3) {
			iconCount = 0x3;
		} else {
			iconCount = 0x4;
		}
		if (menuChoice == 8) {
			iconCount = 0x2;
		}
		if (titleMusicStarted && GameCanvas.lastKey != GameCanvas.noKey) {
			// Stops the track started on entering mode 0. This runs once, on the first frame with
			// a key after titleMusicStarted was set.
			stopTrack();
			titleMusicStarted = false;
		}
		// Keys are ignored until drawOptionRow has raised frameCounter to its limit of 5. Moving
		// the cursor resets the counter, which replays the cell animation.
		if (frameCounter >= 5) {
			switch (GameCanvas.lastKey) {
			case -6:
			case -5:
			case 53:
				playTrackOnce(confirmSound);
				switch (menuChoice) {
				case 0:
				case 1:
				case 2:
					// While slot 17 holds 1, as loadSettings writes when no record existed,
					// starting any of the first three entries goes through the rule questions of
					// mode 7 first.
					if (GameCanvas.readBits(17, 0) == 1) {
						requestMode(7);
					} else {
						setSubMode(menuChoice);

					}
					break;
				case 3:
					requestMode(8);
					break;
				// Mode 90 causes the next updateMode to run exitGame through loadPendingImages.
				case 4:
					requestMode(90);
					break;
				case 5:
					requestMode(7);
					break;
				case 6:
					drawStyle = 0;
					requestMode(6);
					break;
				case 7:
					requestMode(3);
					break;
				case 8:

					requestMode(9);
					break;
				case 9:
					// Settings are saved before the exit confirmation so they are not lost if the
					// user confirms.
					saveSettings();
					requestMode(88);
					break;

				}
				break;
			case -4:
			case 54:
				int choiceBeforeNext = menuChoice;
				menuChoice = GameCanvas.nextIndex(menuChoice, 10, true);
				if (choiceBeforeNext != menuChoice) {
					playTrackOnce(moveSound);
				}
				frameCounter = 0;
				break;
			case -3:
			case 52:
				int choiceBeforePrevious = menuChoice;
				menuChoice = GameCanvas.previousIndex(menuChoice, 10, true);
				if (choiceBeforePrevious != menuChoice) {
					playTrackOnce(moveSound);
				}
				frameCounter = 0;
				break;
			}
		}

		drawMenuBackground(graphics);
		drawOptionRow(graphics, 260, iconCount, 90, 5,
				mapMenuIcon(menuChoice), false);

	}

	/**
	 * Picks the icon strip drawn for a menu entry. drawOptionRow draws icon 13 from moreGameImage
	 * and every other value from iconSheet at 32 + icon.
	 */
	private int mapMenuIcon(int choice) {
		switch (choice) {
		case 1:
		case 2:
		case 0:
		case 3:
			return choice;
		case 8:
			return 5;
		case 7:
			return 7;
		case 4:
			return 13;
		case 5:
			return 4;
		case 6:
			return 6;
		case 9:
			return 8;
		default:
			return 0;
		}
	}

	/**
	 * startX centres the row: ((240 - 90) / 2) = 75 for width 90 in the fixed layout. Cell centres
	 * are spaced width / count apart, starting half a cell in. With count 4 this gives 75 + 11 +
	 * 22k, that is 86, 108, 130 and 152. Each cell shows an 18 by 19 slice taken from column cell
	 * * 18 of its icon strip.
	 */
	public void drawOptionRow(Graphics graphics, int y, int count, int width,
			int arrowGap, int icon, boolean centred) { 
		int startX = ((centred ? screenWidth() : 240) - width) / 2;

		int lastAnimFrame = 0x05;

		for (int cell = 0; cell < count; cell++) {

			// Frames 0 to 3 pick the four opening background images. Later frames use image 72,
			// and the icons appear from frame 4 on.
			switch (frameCounter) {
			case 0:
				iconSheet.loadImage(75);
				break;
			case 1:
				iconSheet.loadImage(76);
				break;
			case 2:
				iconSheet.loadImage(74);
				break;
			case 3:
				iconSheet.loadImage(73);
				break;
			default:
				iconSheet.loadImage(72);
			}
			int cellX = startX + width / (count << 1) + cell * (width / count);

			graphics.drawImage(iconSheet.image, cellX, y, Graphics.TOP | Graphics.HCENTER); // 背景
			if (frameCounter > 3) {
				if (icon == 13) {

					GameCanvas.drawClipped(moreGameImage, cellX - 9, y + 2, cell * 18, 0, 18,
							19);
				} else {
					iconSheet.loadImage(32 + icon);
					GameCanvas.drawClipped(iconSheet.image, cellX - 9, y + 2,
							cell * 18, 0, 18, 19);
				}
			}
		}
		// Once the animation has settled, the side arrows move by shakeOffset, which bounces
		// between -1 and 4. The left arrow moves right as the right one moves left, so the two
		// move together in and out.
		if (frameCounter >= lastAnimFrame) {
			iconSheet.loadImage(77);
			graphics.drawImage(iconSheet.image,
					startX - arrowGap + shakeOffset, y + 4, Graphics.RIGHT
							| Graphics.TOP);
			GameCanvas.drawSpriteMirrored(iconSheet.image,
					startX + width + arrowGap - shakeOffset, y + 4, Graphics.LEFT
							| Graphics.TOP);

			shakeOffset += shakeDir;
			if (shakeOffset > 3) {
				shakeDir = -1;
			}
			if (shakeOffset < 0) {
				shakeDir = 1;
			}
		}
		// frameCounter stops at 5, which is the value drawMainMenu waits for before it accepts
		// keys.
		frameCounter++;
		if (frameCounter > lastAnimFrame) {
			frameCounter = lastAnimFrame;
		}
	}

	/**
	 * Values 0 to 2 request mode 5. Any other value is only stored in subMode.
	 */
	private void setSubMode(int mode) {
		subMode = mode;
		switch (subMode) {
		case 0:
			requestMode(5);
			break;
		case 1:
			requestMode(5);
			break;
		case 2:
			requestMode(5);
			break;

		}
	}

	private void drawListPage(Graphics graphics) {
		switch (GameCanvas.lastKey) {
		case -7:
			requestMode(previousMode);
			playTrackOnce(backSound);
			break;
		case -4:
		case 54:
			int pageBeforeNext = pageIndex;
			pageIndex = GameCanvas.nextIndex(pageIndex, pageCount, false);
			if (pageBeforeNext != pageIndex) {
				playTrackOnce(moveSound);
			}
			break;
		case -3:
		case 52:
			int pageBeforePrevious = pageIndex;
			pageIndex = GameCanvas.previousIndex(pageIndex, pageCount, false);
			if (pageBeforePrevious != pageIndex) {
				playTrackOnce(moveSound);
			}
			break;
		}
		bgSheet.loadImage(0);
		graphics.drawImage(bgSheet.image, 0, 0, Graphics.TOP
				| Graphics.LEFT);
		// Up to 12 lines per page are drawn from y 17, 18 pixels apart, starting at line pageIndex
		// * 12. The last page stops at lineCount.
		int lineY = 0x11;

		graphics.setColor(0xffffff);
		if (pageIndex > 0) {
			ui.drawPageArrow(3+frameCounter, 0x99, 0);
		}
		if (pageIndex < pageCount - 1) {
			ui.drawPageArrow(233-frameCounter, 0x99, 1);
		}
		int drawY = lineY;
		graphics.setClip(0, 0, 240, 320);
		int lineIndex = pageIndex * 12;
    	for(int row = 0; row < 12 && lineIndex < lineCount; row++,lineIndex++) {
    		graphics.drawString(textPages.getLine(lineIndex), 20, drawY, Graphics.TOP | Graphics.LEFT);
    		drawY += 18;
    	}
		graphics.drawString("- " + (pageIndex + 1) + "/" + pageCount
				+ " -", 120, 0x129, Graphics.TOP | Graphics.HCENTER);

		// Here frameCounter bounces between -1 and 3, which moves the page arrows, placed at 3 +
		// frameCounter and 233 - frameCounter, in and out together.
		if (frameCounter > 2) {
			pageArrowDir = -1;
		}
		if (frameCounter < 0) {
			pageArrowDir = 1;
		}
		frameCounter += pageArrowDir;

	}

	private void drawSoundPrompt(Graphics graphics) {
		backdropSheet.loadImage(0);
		graphics.drawImage(backdropSheet.image, 0, 0, Graphics.TOP
				| Graphics.LEFT);
		switch (GameCanvas.lastKey) {
		case -7:
			GameCanvas.soundLevel = 0;
			requestMode(0);
			setSoundLevel(0);
			break;
		case -6:
		case -5:
		case 53:
			// setSoundLevel(3) then overwrites GameCanvas.soundLevel with 255 * 3 / 5 = 153.
			GameCanvas.soundLevel = 255;
			requestMode(0);
			setSoundLevel(3);
			break;
		}

		drawOutlinedText(GameCanvas.graphics, "要打开音效吗？", 120, 0xeb,
				Graphics.TOP | Graphics.HCENTER, 0xffffff, 0xA5F8);
		drawBottomLeft("打开");
		drawBottomRight("关闭");
	}

	/**
	 * These clip helpers show only the w by h rectangle at (srcX, srcY) of the image, placed at
	 * (x, y), by clipping to the target and drawing the whole image shifted back by the source
	 * offset. Afterwards they restore a clip that covers the whole screen.
	 */
	public static void drawClippedImage(Graphics graphics, Image image, int x,
			int y, int srcX, int srcY, int w, int h) {
		graphics.setClip(x, y, w, h);
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth(), screenHeight());
	}

	public static void drawClipped(Image image, int x, int y, int srcX,
			int srcY, int w, int h) {
		GameCanvas.graphics.setClip(x, y, w, h);
		GameCanvas.graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
	}

	/**
	 * For example, a 20 by 10 slice placed at (100, 50) with HCENTER | VCENTER gets its top-left
	 * corner at (90, 45).
	 */
	public static void drawImageAligned(Image image, int x, int y, int srcX,
			int srcY, int w, int h, int align) {
		int drawX = x;
		int drawY = y;

		// The align bits are the Graphics anchors. They move the top-left corner before the clip is
		// set.
		if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
			drawX -= w;
		}
		if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {
			drawY -= h;
		}
		if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
			drawX -= w >> 1;
		}
		if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
			drawY -= h >> 1;
		}

		GameCanvas.graphics.setClip(drawX, drawY, w, h);
		GameCanvas.graphics.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.setClip(0, 0, screenWidth(), screenHeight());
	}

	/**
	 * Unlike the helpers above, this one restores the fixed 240 by 320 clip and not the current
	 * screen size.
	 */
	public static void drawClippedTile(Graphics graphics, Image image, int x, int y, int srcX,
			int srcY, int w, int h) {
		graphics.setClip(x, y, w, h);
		GameCanvas.drawSpriteMirrored(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Rotates the directional keys while the landscape layout is active.
	 */
	public static int mapKeyCode(int keyCode) {
		// Each directional code and its digit twin map to the same digit: right to up, left to
		// down, down to right and up to left, as in (-4, 54) to 50. Keys pass through unchanged in
		// the portrait layout.
		if (!widescreen) {
			return keyCode;
		}
		switch (keyCode) {
		case -4:
		case 54:
			return 50;
		case -3:
		case 52:
			return 56;
		case -2:
		case 56:
			return 54;
		case -1:
		case 50:
			return 52;
		default:
			return keyCode;
		}
	}

	public static void drawPausedScreen(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);

		graphics.setColor(0xFFFFFF);
		graphics.drawString("游戏暂停中...", 120, 150, Graphics.TOP
				| Graphics.HCENTER);
		graphics.drawString("继续游戏", 1, 319, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Reads bgSheet entry 4, skips one leading byte and then reads nine records in order. If
	 * reading fails partway, the error is logged, the entry being read is left partly filled and
	 * the later entries stay null.
	 */
	public void loadRoles() {
		try {
			DataInputStream stream = bgSheet.openEntry(4);
			stream.readByte();
			for (int i = 0; i < roles.length; i++) {
				roles[i] = new DialogText();
				roles[i].readFrom(stream);
			}
			stream.close();
		} catch (Exception ex) {
			GameLog.logPair("in loadRole error:", ex.getMessage());

		}
	}

	public int stringWidth(String s) {
		return GameCanvas.font.stringWidth(s);
	}

	/**
	 * These sizes swap between 320 by 240 in landscape and 240 by 320 in portrait.
	 */
	public static int screenWidth() {
		return widescreen ? 320 : 240;
	}

	public static int screenHeight() {
		return widescreen ? 240 : 320;
	}

	private void loadSettings() {
		// slot 1 marks that settings have been saved before
		boolean recordExists = GameCanvas.readBits(1, 0) == 1;
		// On first run the defaults are written, and slot 17 is set to 1 so that the first game
		// start asks the rule questions. saveSettings already saves the records, and they are
		// saved once more after it.
		if (!recordExists) {
			if (GameCanvas.soundLevel > 0) {
				setSoundLevel(3);
			} else {
				setSoundLevel(0);
			}
			setMusicSetting(0);
			setLandscapeSetting(false);
			roleMode = 2;
			GameCore.twosAreTrump = true;
			GameCore.bidNeedsJoker = false;
			GameCore.jokerMatchesColour = false;
			GameCore.noBidRule = 0;
			GameCanvas.writeBits(1, 17, 0);
			GameCanvas.writeBits(1, 1, 0);
			GameCanvas.writeBits(-1, 161, 0);

			for (int index = 0; index < 4; index++) {
				GameCanvas.writeBits(-1, 257, index);
			}

			GameCanvas.writeBits(1, 177, 0);

			GameCanvas.writeBits(1, 177, 1);

			for (int index = 0; index < 4; index++) {

				GameCanvas.writeBits(1, 321, 0 + index * 2);

				GameCanvas.writeBits(1, 321, 1 + index * 2);
			}

			saveSettings();

			GameCanvas.saveRecords();
		} else {
			
			// Music, layout, role mode and rule values are read back from the slots saveSettings
			// writes them to. setLandscapeSetting does not switch the layout here, because mode 5
			// applies it later through setWidescreen.
			setMusicSetting(GameCanvas.readBits(129, 0));
				setLandscapeSetting(GameCanvas.readBits(145, 0) == 1);
				roleMode = GameCanvas.readBits(33, 0);
				GameCore.twosAreTrump = GameCanvas.readBits(49, 0) == 1;
				GameCore.bidNeedsJoker = GameCanvas.readBits(65, 0) == 1;
				GameCore.jokerMatchesColour = GameCanvas.readBits(81, 0) == 1;
				GameCore.noBidRule = GameCanvas.readBits(97, 0);
		}
	}

	/**
	 * Each setting has its own slot: 113 sound, 129 music, 145 layout, 33 role mode, and 49 to 97
	 * the four GameCore rules.
	 */
	private void saveSettings() {
		GameCanvas.writeBits(getSoundLevel(), 113, 0);
		GameCanvas.writeBits(getMusicSetting(), 129, 0);
		GameCanvas.writeBits(isLandscapeSetting() ? 1 : 0, 145, 0);
		GameCanvas.writeBits(roleMode, 33, 0);
		GameCanvas.writeBits(GameCore.twosAreTrump ? 1 : 0, 49, 0);
		GameCanvas.writeBits(GameCore.bidNeedsJoker ? 1 : 0, 65, 0);
		GameCanvas.writeBits(GameCore.jokerMatchesColour ? 1 : 0, 81, 0);
		GameCanvas.writeBits(GameCore.noBidRule, 97, 0);
		GameCanvas.saveRecords();
	}

	/**
	 * landscapeSetting and widescreen are set together. Slot 145, saved from isLandscapeSetting, therefore
	 * also carries the layout that mode 5 restores.
	 */
	public static void setWidescreen(boolean ws) {
		landscapeSetting = ws;
		widescreen = ws;
	}

	public static int getMusicVolume() {
		return musicVolume;
	}

	public boolean isWidescreen() {
		return widescreen;
	}

	public boolean isLandscapeSetting() {
		return landscapeSetting;
	}

	public void setLandscapeSetting(boolean enabled) {
		landscapeSetting = enabled;
	}

	public int getSoundLevel() {
		return soundLevel;
	}
	/**
	 * Keeps the 0 to 5 level here and pushes the matching 0 to 255 volume into GameCanvas.
	 */
	public static void setSoundLevel(int level) {
		soundLevel = level;
		GameCanvas.soundLevel = levelToVolume();
	}

	/**
	 * Integer scaling of the 0 to 5 level onto 0 to 255. For example, level 3 gives 765 / 5 = 153
	 * and level 5 gives 255.
	 */
	private static int levelToVolume() {
		return 255*soundLevel/5;
	}

	public int getMusicSetting() {
		return musicSetting;
	}

	/**
	 * Setting 0 turns music off and leaves musicVolume unchanged. Settings 1 and 2 turn it on with
	 * limits 10 and 50. Other values change only musicSetting.
	 */
	public void setMusicSetting(int setting) {
		musicSetting = setting;

		switch (setting) {
		case 0:
			musicOn = false;
			break;
		case 1:
			musicOn = true;
			musicVolume = 10;
			break;
		case 2:
			musicOn = true;
			musicVolume = 50;
			break;
		}
	}

	private void openMoreGames() throws IOException {
		Gamelet.instance
				.platformRequest("http://moregames.example/go");
	}

	private boolean isStandalone() {
		return true; 
	}

	private boolean isBlockedDevice() {
		return  "sonyericsson".equals("Samsung");
	}

	/**
	 * Tries to open the external page and then ends the application with notifyDestroyed. A
	 * failure to open is ignored in all branches except the third, which ends the application only
	 * when exitRequested is set. exitDone records whether notifyDestroyed was reached.
	 */
	private void exitGame() {
		exitDone = false;
		if (isStandalone()) {
			try {
				openMoreGames();
			} catch (Exception _ex) {
			}

			exitDone = true;
			Gamelet.instance.notifyDestroyed();

		} else if (isBlockedDevice()) {
			try {
				openMoreGames();
			} catch (Exception _ex) {
			}

			if (exitRequested) {
				exitDone = true;
				Gamelet.instance.notifyDestroyed();
			}
		} else if ("sonyericsson".equals("sonyericsson")) {
			try {
				openMoreGames();
			} catch (Exception ioexception) {
				if (exitRequested) {
					exitDone = true;
					Gamelet.instance.notifyDestroyed();
				}
				return;
			}

			exitDone = true;
			Gamelet.instance.notifyDestroyed();
		} else {
			try {
				openMoreGames();
			} catch (Exception _ex) {
			}

			exitDone = true;
			Gamelet.instance.notifyDestroyed();
		}
	}

	/**
	 * Runs from updateMode before any pending request is applied, so it acts on the mode that is
	 * current at that moment. Entering the menu loads moreGameImage once and clears the exit
	 * state. Mode 89 loads lastImage once, leaving it null on failure so that drawMoreGames skips
	 * it.
	 */
	private void loadPendingImages() {
		switch (currentMode) {
		case 2:
			if (moreGameImage == null) {
				try {
					moreGameImage = Image.createImage("/logo/moreGame.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			exitRequested = false;
			lastImage = null;
			break;
		case 89:
			if (lastImage == null) {
				try {
					lastImage = Image.createImage("/logo/last.png");
				} catch (Exception _ex) {
				}
			}
			break;
		case 90:
			exitGame();
			break;
		}
	}

	private void drawExitScreens(Graphics graphics) {
		switch (currentMode) {
		case 88:
			drawExitConfirm(graphics);
			break;

		case 89:
			drawMoreGames(graphics);
			break;

		// While mode 90 is current, the menu is requested each frame. The next updateMode first
		// runs exitGame through loadPendingImages and then applies that request.
		case 90:
			requestMode(2);
			break;
		}
	}

	private void drawExitConfirm(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("确认退出？", 120, 151, Graphics.TOP | Graphics.HCENTER);

		drawBottomLeftColored("是", 0xFFFFFF);
		drawBottomRightColored("否", 0xFFFFFF);

		switch (GameCanvas.lastKey) {
		case -7:
			requestMode(2);
			break;
		case -6:
		case -5:
		case 53:
			requestMode(89);
			break;
		}
	}

	private void drawMoreGames(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);

		if (lastImage != null) {
			graphics.drawImage(lastImage, 120, 160, Graphics.HCENTER
					| Graphics.VCENTER);
		}
		graphics.setColor(0xFFFFFF);

		String line1 = "更多精彩游戏";
		String line2 = "尽在游戏频道";

		graphics.drawString("wap.portal.example", 120, 161, Graphics.TOP
				| Graphics.HCENTER);
		graphics.drawString(line2, 120, 133, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(line1, 120, 115, Graphics.TOP | Graphics.HCENTER);

		drawBottomLeftColored("确认", 0xFFFFFF);
		drawBottomRightColored("退出", 0xFFFFFF);

		// -7 asks GameCanvas to stop, while confirming marks exitRequested and goes to mode 90 to
		// run exitGame.
		switch (GameCanvas.lastKey) {
		case -7:
			GameCanvas.requestStop();
			break;
		case -6:
		case -5:
		case 53:
			exitRequested = true;
			requestMode(90);
			break;
		}
	}

	public void playTrackLooped(SoundPlayer aSound) {
		GameCanvas.playTrackLooped(aSound);
	}

	public void playTrackOnce(SoundPlayer aSound) {
		GameCanvas.playTrackOnce(aSound);
	}

	public void stopTrack() {
		GameCanvas.stopSoundTrack();
    }
}
