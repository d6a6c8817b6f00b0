/*
 * Shows one of three full-screen scenes picked by open: a bad-ending panel, a timed scripted
 * finale, or an about screen with credits scrolling on its own thread. All drawing goes into
 * GameHost.gameCanvas.backGraphics and appears on flushGraphics. onResultCode handles input once
 * open has made this the current screen. In about mode it sets state to 2 to end the scroll loop
 * and calls listener, which must be set beforehand. In the other modes it swaps in a new
 * TitleScreen.
 */
package GarraRia;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StorySceneF implements ResponseListener {
	private TextPanel endPanel = null;
	private TextPanel messagePanel;
	public static final byte MODE_BAD_END = 1;
	public static final byte MODE_FINALE = 2;
	public static final byte MODE_ABOUT = 3;
	/**
	 * 1 while the about credits may scroll; onResultCode sets 2, which ends the scrolling thread's
	 * loop.
	 */
	byte state;
	private byte mode;
	private Image backgroundImage;
	ResponseListener listener;
	Graphics graphics;
	private int screenHeight;
	private int faceX;
	/**
	 * Vertical shift that centres the 208-pixel-high layout, e.g. screen height 220 gives (220 -
	 * 208) / 2 = 6.
	 */
	int topOffset;
	private int faceY;
	private Image portraitImage;
	private Image effectImage;
	private int screenWidth;

	public StorySceneF() {
		mode = MODE_BAD_END;
		messagePanel = null;
		topOffset = 0;
		state = 1;
		backgroundImage = null;
		effectImage = null;
		portraitImage = null;
		listener = null;
		// Captured once here, so later drawing targets whatever back buffer the canvas had at
		// construction.
		graphics = GameHost.gameCanvas.backGraphics;
	}

	private void showAbout() {
		// The credits run on a separate thread so open can return and make this scene current
		// while they scroll.
		new Thread() {
			public void run() {
				GameHost.gameCanvas.backGraphics.setClip(0, 0, GameHost.gameCanvas.getWidth(),
						GameHost.gameCanvas.getHeight());
				GameHost.gameCanvas.backGraphics.setColor(0);
				GameHost.gameCanvas.backGraphics.fillRect(0, 0, GameHost.gameCanvas.getWidth(),
						GameHost.gameCanvas.getHeight());
				Image image = ResourceManager.loadImage("/res/about.png");
				GameHost.gameCanvas.drawTile(graphics, image, 176, 204, 0, topOffset, 0);
				TextPanel textPanel = new TextPanel(0, topOffset, 176, 208);
				textPanel.setText("<#C10023>[操 作 方 法]</#C10023>\n<#6D9130>方向键</#6D9130>：控制人物行走，移动光标。\n<#6D9130>左软键：</#6D9130>确定\n<#6D9130>右软键：</#6D9130>取消\n<#C10023>[友 情 提 示]</#C10023>\n出城战斗前一定要记得装备武器和防具！\n按返回键退出\n\n<#C10023>[制 作 人 员 名 单]</#C10023>\n<#6D9130>项目经理:</#6D9130>\n张三\n<#6D9130>策划:</#6D9130>\n李四\n<#6D9130>程序:</#6D9130>\n王五、陈六、周七\n<#6D9130>美术:</#6D9130>\n吴八、郑九、钱十");
				// Starting one screen height down makes the text enter from the bottom edge.
				textPanel.marginTop = GameHost.gameCanvas.getHeight();
				GameHost.gameCanvas.flushGraphics();
				GameUtil.waitRemaining(2000L);
				// scroll the credits upward until they leave the screen or the scene is closed
				while ((textPanel.marginTop > -(textPanel.lineHeight * 10)) && (state == 1)) {
					GameHost.gameCanvas.backGraphics.setClip(0, 0, GameHost.gameCanvas.getWidth(),
							GameHost.gameCanvas.getHeight());
					GameHost.gameCanvas.backGraphics.setColor(0);
					GameHost.gameCanvas.backGraphics.fillRect(0, 0, GameHost.gameCanvas.getWidth(),
							GameHost.gameCanvas.getHeight());
					// Each pass raises text and picture by 10 pixels and then waits 400 ms, until
					// marginTop passes minus ten line heights.
					textPanel.marginTop -= 10;
					// The picture moves with the text: it starts at topOffset, since marginTop
					// equals the screen height at first, and then tracks marginTop.
					GameHost.gameCanvas.drawTile(graphics, image, 176, 204, 0,
							(textPanel.marginTop + topOffset) - GameHost.gameCanvas.getHeight(), 0);
					textPanel.paint();
					GameHost.gameCanvas.flushGraphics();
					GameUtil.waitRemaining(400L);
				}
			}

		}.start();
	}

	private void drawMenuBackground() {
		GameHost.gameCanvas.backGraphics.setClip(0, 0, GameHost.gameCanvas.getWidth(),
				GameHost.gameCanvas.getHeight());
		GameHost.gameCanvas.backGraphics.setColor(0);
		GameHost.gameCanvas.backGraphics.fillRect(0, 0, GameHost.gameCanvas.getWidth(),
				GameHost.gameCanvas.getHeight());
		TextPanel textPanel = new TextPanel(0, topOffset, 176, 208);
		Image image = ResourceManager.loadImage("/res/menus.png");
		try {
			InputStream inputStream = Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
			// Reads 13 rows of 11 tile indices, one byte each, filling a 176 by 208 grid of
			// 16-pixel tiles.
			for (byte j = 0; j < 13; j++) {
				for (byte l = 0; l < 11; l++) {
					// The mask gives 0 to 255; at end of stream read returns -1, which masks to
					// 255.
					int tile = 0xff & inputStream.read();
					textPanel.addImage(image, l * 16, j * 16, tile, 16, 16);
				}

			}

			inputStream.close();
		} catch (Exception exception) {
		}
		textPanel.marginTop = 15;
		textPanel.marginLeft = 15;
		textPanel.marginRight = 15;
		textPanel.textColor = 0x784000;
		textPanel.setText(
				"<#C10023>[操 作 方 法]</#C10023>\n<#6D9130>方向键</#6D9130>：控制人物行走，移动光标。\n<#6D9130>左软键：</#6D9130>确定\n<#6D9130>右软键：</#6D9130>取消\n<#C10023>[友 情 提 示]</#C10023>\n出城战斗前一定要记得装备武器和防具！\n按返回键退出");
		textPanel.paint();
		GameHost.gameCanvas.flushGraphics();
	}

	public void open(byte sceneMode) {
		// currentScreen stays null until drawing ends. For MODE_FINALE that is after the whole
		// finale, since playFinale blocks on its waits.
		GameHost.gameCanvas.currentScreen = null;
		mode = sceneMode;
		Image image = null;
		// Offsets and the panel are set up before the mode branch because the bad-end panel and
		// the about thread both use topOffset.
		topOffset = (GameHost.gameCanvas.getHeight() - 208) / 2;
		endPanel = new TextPanel(0, topOffset, 176, 208);
		if (mode == MODE_BAD_END) {
			image = ResourceManager.loadImage("/res/badend.png");
			endPanel.addImage(image, 0, topOffset + 20, 0, image.getWidth(), image.getHeight());
			endPanel.backgroundColor = 0xff000000;
			endPanel.hasBackground = true;
			endPanel.marginTop = topOffset + 100;
			endPanel.marginLeft = 40;
			endPanel.marginRight = 40;
			endPanel.setText("游戏失败了，这个世界上又多了一座孤坟。");
			endPanel.paint();
			GameHost.gameCanvas.flushGraphics();
		} else if (mode == MODE_FINALE) {
			// Blocks for the whole scripted sequence, about 40 seconds of waits, before
			// currentScreen is set below.
			playFinale();
		} else if (mode == MODE_ABOUT) {
			showAbout();
		}
		GameHost.gameCanvas.currentScreen = this;
	}

	private void playFinale() {
		backgroundImage = ResourceManager.loadImage("/res/fight9.png");
		effectImage = ResourceManager.loadImage("/res/fight.png");
		portraitImage = ResourceManager.loadImage("/res/a13.png");
		screenWidth = GameHost.gameCanvas.getWidth();
		screenHeight = GameHost.gameCanvas.getHeight();
		// faceY is the centred background top raised 30 pixels; faceX centres a 128-pixel-wide
		// block.
		faceY = (screenHeight - backgroundImage.getHeight()) / 2 - 30;
		faceX = (screenWidth - 128) / 2;
		drawBackgroundImage();
		drawFaces(true, true);
		showMessage("就这样结束了？不……！魔女的力量怎么如此软弱！菲尔德！你为什么要骗我！", 1);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000L);
		drawBackgroundImage();
		drawFaces(true, true);
		// Acts on the panel made by the last showMessage, so showMessage must run before any of
		// these calls or messagePanel is null.
		messagePanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000L);
		drawBackgroundImage();
		drawFaces(true, true);
		messagePanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000L);
		drawBackgroundImage();
		drawFaces(true, true);
		showMessage("他说了……父亲的名字，等等！！", 0);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000L);
		drawBackgroundImage();
		// From here the portrait is left out and only the effect frame stays beside the
		// background.
		drawFaces(true, false);
		// The end animation is played at the face origin before the dialogue resumes.
		FrameAnimation frameAnimation = new FrameAnimation();
		frameAnimation.originX = faceX;
		frameAnimation.originY = faceY;
		frameAnimation.loadAnimation("end");
		frameAnimation.drawAnimation(graphics);
		frameAnimation = null;
		drawBackgroundImage();
		drawFaces(true, false);
		showMessage("太迟了吗？……结界……消失了", 0);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000L);
		drawBackgroundImage();
		drawFaces(true, false);
		showMessage("魔女，到底是什么东西，值得人们为她出卖灵魂……这个世界，肯定还有无数的秘密，父亲，你当年到底做了些什么，为什么到处都有你的影子！我的冒险，可能才刚刚开始啊……！", 0);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000L);
		drawBackgroundImage();
		drawFaces(true, false);
		messagePanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000L);
		drawBackgroundImage();
		drawFaces(true, false);
		messagePanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000L);
		drawBackgroundImage();
		drawFaces(true, false);
		messagePanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000L);
		drawBackgroundImage();
		drawFaces(true, false);
		messagePanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000L);
		drawBackgroundImage();
		drawFaces(true, false);
		messagePanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000L);
		// The final picture replaces the background, and no faces or message are drawn over it.
		backgroundImage = ResourceManager.loadImage("/res/WIN.png");
		drawBackgroundImage();
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000L);
	}

	private void drawBackgroundImage() {
		graphics.setColor(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Backgrounds up to 150 pixels high sit 10 pixels lower; e.g. with screen height 208, a
		// 120-pixel image goes at y 10 and a 180-pixel one at y 0.
		int imageY = (screenHeight - 208) / 2 + 10;
		if (backgroundImage.getHeight() > 150) {
			imageY = (screenHeight - 208) / 2;
		}
		GameHost.gameCanvas.drawTile(graphics, backgroundImage, backgroundImage.getWidth(), backgroundImage.getHeight(),
				0, imageY, 0);
	}

	private void drawFaces(boolean showEffect, boolean showPortrait) {
		// Both positions are fixed offsets from faceX and faceY, so moving the face origin moves
		// effect and portrait together.
		int effectX = faceX + 75;
		int effectY = faceY + 40;
		int portraitX = faceX + 17;
		int portraitY = faceY + 16;
		if (showEffect) {
			// Frame 1 of the 43 by 43 effect strip is drawn at the face offset plus (75, 40).
			GameHost.gameCanvas.drawTile(graphics, effectImage, 43, 43, effectX, effectY, 1);
		}
		if (showPortrait) {
			GameHost.gameCanvas.drawTile(graphics, portraitImage, portraitImage.getWidth(), portraitImage.getHeight(),
					portraitX, portraitY, 0);
		}
	}

	public void onResult(Object obj) {
	}

	public void onResultCode(int code) {
		if (mode == MODE_ABOUT) {
			state = 2;
			listener.onResult(null);
		} else {
			TitleScreen titleScreen = new TitleScreen(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
			GameHost.gameCanvas.currentScreen = titleScreen;
		}
	}

	private void showMessage(String text, int speaker) {
		Image menuImage = ResourceManager.loadImage("/res/menus.png");
		// A 64-pixel-high box along the bottom edge; marginLeft 70 keeps text clear of the
		// 60-pixel portrait drawn at x 5.
		messagePanel = new TextPanel(0, GameHost.gameCanvas.getHeight() - 64, 176, 64);
		messagePanel.hasBackground = true;
		messagePanel.hasBorder = true;
		messagePanel.buffered = true;
		messagePanel.marginLeft = 70;
		messagePanel.marginTop = 5;
		messagePanel.marginBottom = 5;
		messagePanel.marginRight = 10;
		messagePanel.textColor = 0xffffff;
		// Speaker 0 uses tile 0 of face1.png; any other value uses tile 3 and adds a name label.
		if (speaker == 0) {
			Image portrait = ResourceManager.loadImage("/res/face1.png");
			messagePanel.addImage(portrait, 5, 0, 0, 60, 60);
		} else {
			String name = "大祭司";
			Image portrait = ResourceManager.loadImage("/res/face1.png");
			messagePanel.addImage(portrait, 5, 0, 3, 60, 60);
			// Centres the name over the 60-pixel portrait, e.g. a name 36 pixels wide gives (60 -
			// 36) / 2 = 12, so it is drawn at x 17.
			int nameX = (60 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(name)) / 2;
			messagePanel.addText("", name, 5 + nameX, 40, (byte) 1, 0xffc863, 0x784000);
		}
		messagePanel.setText(text);
		// Only paints into the back buffer; the caller must flushGraphics for the box to appear.
		messagePanel.paint();
	}
}
