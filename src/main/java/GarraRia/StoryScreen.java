/*
 * Shows three non-interactive story screens on the game canvas: a failure screen, the scripted
 * finale, and scrolling help and credits. Each screen draws straight into the canvas back buffer
 * and flushes it. setMode picks the screen: the failure screen is painted once, the finale plays
 * frame by frame on the caller's thread with a pause after each frame, and the credits scroll on
 * their own thread, which checks phase on each frame. onResultCode is the way out: in about mode
 * it stops the scroll and notifies listener, and in the other modes it replaces the canvas screen
 * with a new title screen.
 */
package GarraRia;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StoryScreen implements ResponseListener
{
	/**
	 * Starts equal to STATE_BAD_END and is matched against the three constants in setMode and
	 * onResultCode.
	 */
	private byte mode = 1;
	public static final byte STATE_BAD_END = 1;
	public static final byte STATE_FINALE = 2;
	public static final byte STATE_ABOUT = 3;
	private TextPanel dialogPanel = null;

	/**
	 * Stays 1 while the credits are scrolling, and onResultCode sets it to 2 so the credits thread
	 * leaves its loop.
	 */
	byte phase = 1;

	private TextPanel panel = null;
	private int canvasWidth;
	private int canvasHeight;
	private int offsetX;
	private int spriteY;

	private Image background = null;
	private Image fightImage = null;
	private Image faceImage = null;

	int offsetY = 0;
	/**
	 * Assigned from outside; onResultCode calls it in about mode.
	 */
	ResponseListener listener = null;

	/**
	 * Captured once in the constructor, so it is the back buffer the canvas held at that moment.
	 */
	Graphics graphics;
	
	public StoryScreen()
	{
		graphics = GameHost.gameCanvas.backGraphics;
	}
	
	// Scrolls the help text and credits over the about image until it has passed or the screen is left
	private void runCredits()
	{
		Thread creditsThread = new Thread()
		{
			public void run()
			{
				GameHost.gameCanvas.backGraphics.setClip(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
				GameHost.gameCanvas.backGraphics.setColor(0);
				GameHost.gameCanvas.backGraphics.fillRect(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
				Image img = ResourceManager.loadImage("/res/about.png");
				GameHost.gameCanvas.drawTile(graphics, img, 176, 204, 0, offsetY, 0);
				TextPanel p = new TextPanel(0, offsetY, 176, 176 + 32);
				p.setText(
						"<#C10023>[操 作 方 法]</#C10023>\n<#6D9130>方向键</#6D9130>：控制人物行走，移动光标。\n<#6D9130>左软键：</#6D9130>确定\n<#6D9130>右软键：</#6D9130>取消\n"
								+ "<#C10023>[友 情 提 示]</#C10023>\n出城战斗前一定要记得装备武器和防具！\n按返回键退出\n\n"
								+ "<#C10023>[制 作 人 员 名 单]</#C10023>\n<#6D9130>项目经理:</#6D9130>\n张一\n<#6D9130>策划:</#6D9130>\n王二\n<#6D9130>程序:</#6D9130>\n陈三、林四、周五\n<#6D9130>美术:</#6D9130>\n吴六、郑七、黄八");
				p.marginTop = GameHost.gameCanvas.getHeight();
				// The panel is not painted before this flush, so the first frame shows only the
				// about image at offsetY, held for 2 s before scrolling starts.
				GameHost.gameCanvas.flushGraphics();
				GameUtil.waitRemaining(2000);
				// Stops once the text has scrolled past -lineHeight * 10, or as soon as onResultCode
				// moves phase off 1. marginTop starts at the canvas height and drops 10 every 400
				// ms.
				while(p.marginTop > -p.lineHeight * 10 && phase == 1)
				{
					GameHost.gameCanvas.backGraphics.setClip(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
					GameHost.gameCanvas.backGraphics.setColor(0);
					GameHost.gameCanvas.backGraphics.fillRect(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
					p.marginTop -= 10;
					// The image's y equals marginTop + offsetY - height, so it starts near offsetY
					// and scrolls up with the text.
					GameHost.gameCanvas.drawTile(graphics, img, 176, 204, 0, p.marginTop + offsetY - GameHost.gameCanvas.getHeight(), 0);					
					p.paint();
					GameHost.gameCanvas.flushGraphics();
					GameUtil.waitRemaining(400);
				}
			}
		};
		creditsThread.start();
	}

	/**
	 * Builds a full 176-wide tiled background from menus.png and paints the help text over it in
	 * one static frame.
	 */
	private void drawControlsHelp()
	{
		GameHost.gameCanvas.backGraphics.setClip(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
		GameHost.gameCanvas.backGraphics.setColor(0);
		GameHost.gameCanvas.backGraphics.fillRect(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
		TextPanel p = new TextPanel(0, offsetY, 176, 176 + 32);
		Image menus = ResourceManager.loadImage("/res/menus.png");
		try
		{
			// 13 x 11 grid of 16px tiles, one tile index byte per cell
			InputStream mainBgs = Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
			for(int i = 0; i < 13; i++)
			{
				for(int j = 0; j < 11; j++)
				{
					// read returns -1 at the end of the stream, and the mask turns that into tile
					// 255, so a short file still fills every cell.
					p.addImage(menus, j * 16, i * 16, mainBgs.read() & 0XFF, 16, 16);
				}
			}
			mainBgs.close();
		}
		catch(Exception e)
		{

		}
		p.marginTop = 15;
		p.marginLeft = 15;
		p.marginRight = 15;
		p.textColor = 0x784000;
		p.setText(
				"<#C10023>[操 作 方 法]</#C10023>\n<#6D9130>方向键</#6D9130>：控制人物行走，移动光标。\n<#6D9130>左软键：</#6D9130>确定\n<#6D9130>右软键：</#6D9130>取消\n"
						+ "<#C10023>[友 情 提 示]</#C10023>\n出城战斗前一定要记得装备武器和防具！\n按返回键退出");
		p.paint();
		GameHost.gameCanvas.flushGraphics();
	}

	public void setMode(byte mode)
	{
		// The current screen stays null until the content is drawn. For STATE_FINALE that is after
		// the whole ending, about 36 s of pauses.
		GameHost.gameCanvas.currentScreen = null;
		this.mode = mode;
		// Centres the 176 by 208 content area vertically: a 220 px canvas gives offsetY = 6, and a
		// 208 px canvas gives 0.
		offsetY = (GameHost.gameCanvas.getHeight() - 176 - 32) / 2;
		panel = new TextPanel(0, offsetY, 176, 176 + 32);
		if(this.mode == STATE_BAD_END)
		{
			Image img = ResourceManager.loadImage("/res/badend.png");

			panel.addImage(img, 0, offsetY + 20, 0, img.getWidth(), img.getHeight());
			panel.backgroundColor = 0xff000000;
			panel.hasBackground = true;
			panel.marginTop = offsetY+100;
			// Margins of 40 on each side of the 176 px panel narrow the failure message to a
			// central column.
			panel.marginLeft = 40;
			panel.marginRight = 40;
			panel.setText("游戏失败了，这个世界上又多了一座孤坟。");
			panel.paint();
			GameHost.gameCanvas.flushGraphics();
		}
		else if(this.mode == STATE_FINALE)
		{
			// Blocks until the whole scripted ending has been drawn.
			playEnding();
		}
		else if(this.mode == STATE_ABOUT)
		{
			// Returns at once, because the scrolling runs on its own thread.
			runCredits();
		}
		GameHost.gameCanvas.currentScreen = this;
	}

	private void playEnding()
	{
		background = ResourceManager.loadImage("/res/fight9.png");
		fightImage = ResourceManager.loadImage("/res/fight.png");
		faceImage = ResourceManager.loadImage("/res/a13.png");
		canvasWidth = GameHost.gameCanvas.getWidth();
		canvasHeight = GameHost.gameCanvas.getHeight();
		// spriteY sits 30 px above the point that would centre the backdrop; offsetX centres a 128
		// px stage, giving 24 on a 176 px canvas.
		spriteY = (canvasHeight - background.getHeight()) / 2 - 30;
		offsetX = (canvasWidth - 128) / 2;
		drawBackdrop();
		drawFighters(true, true);
		showDialog("就这样结束了？不……！魔女的力量怎么如此软弱！菲尔德！你为什么要骗我！", 1);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000);

		// Each frame starts with drawBackdrop because it fills the whole canvas with black, so the
		// fighters and dialog must be drawn again after it.
		drawBackdrop();
		drawFighters(true, true);
		// onResultCode acts on the panel made by the last showDialog, so a showDialog call must come
		// before it.
		dialogPanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000);

		drawBackdrop();
		drawFighters(true, true);
		dialogPanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000);

		drawBackdrop();
		drawFighters(true, true);
		showDialog("他说了……父亲的名字，等等！！", 0);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000);

		drawBackdrop();
		// From here on only the player is drawn, and the animation below plays at the stage
		// origin.
		drawFighters(true, false);
		FrameAnimation anim = new FrameAnimation();
		anim.originX = offsetX;
		anim.originY = spriteY;
		anim.loadAnimation("end");
		anim.drawAnimation(graphics);
		anim = null;

		drawBackdrop();
		drawFighters(true, false);
		showDialog("太迟了吗？……结界……消失了", 0);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000);

		drawBackdrop();
		drawFighters(true, false);
		showDialog("魔女，到底是什么东西，值得人们为她出卖灵魂……这个世界，肯定还有无数的秘密，父亲，你当年到底做了些什么，为什么到处都有你的影子！我的冒险，可能才刚刚开始啊……！", 0);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000);

		drawBackdrop();
		drawFighters(true, false);
		// Later frames send code 10 to the same panel instead of making a new one, so the panel
		// keeps the text from the last showDialog.
		dialogPanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000);

		drawBackdrop();
		drawFighters(true, false);
		dialogPanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000);

		drawBackdrop();
		drawFighters(true, false);
		dialogPanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000);

		drawBackdrop();
		drawFighters(true, false);
		dialogPanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000);

		drawBackdrop();
		drawFighters(true, false);
		dialogPanel.onResultCode(10);
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000);

		// The last frame swaps the backdrop and draws no fighters; drawBackdrop picks the image's
		// y from its height.
		background = ResourceManager.loadImage("/res/WIN.png");
		drawBackdrop();
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(3000);
	}

	private void drawBackdrop()
	{
		graphics.setColor(0);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		// With a 208 px canvas, a backdrop up to 150 px tall is drawn at y = 10, and a taller one
		// at y = 0.
		int locY = (canvasHeight - 208) / 2 + 10;
		if(background.getHeight() > 150)
			locY = (canvasHeight - 208) / 2;
		GameHost.gameCanvas.drawTile(graphics, background, background.getWidth(), background.getHeight(), 0, locY, 0);
	}

	private void drawFighters(boolean player, boolean monster)
	{
		// On a 176 px canvas, offsetX is 24, which puts the player at x = 99 and the second figure
		// at x = 41; both are placed relative to spriteY.
		int playerX = offsetX + 75, playerY = spriteY + 40, monsterX = offsetX + 17, monsterY = spriteY + 16;
		if(player)
			GameHost.gameCanvas.drawTile(graphics, fightImage, 43, 43, playerX, playerY, 1);
		if(monster)
			GameHost.gameCanvas.drawTile(graphics, faceImage, faceImage.getWidth(), faceImage.getHeight(), monsterX, monsterY, 0);
	}

	public void onResult(Object param)
	{

	}

	public void onResultCode(int exitCode)
	{
		// Setting phase ends the credits loop. The listener must be set
		// before this exit, or the call fails.
		if(mode == STATE_ABOUT)
		{
			phase = 2;
			listener.onResult(null);
		}
		else
		{
			// The failure and finale screens both leave to a new full-canvas title screen, which
			// replaces this one as the current screen.
			TitleScreen titleScreen = new TitleScreen(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
			GameHost.gameCanvas.currentScreen = titleScreen;
		}
	}

	private void showDialog(String text, int who)
	{
		Image image = null;
		String name = null;
		image = ResourceManager.loadImage("/res/menus.png");
		// A 64 px strip along the bottom edge; the left margin of 70 leaves room for the 60 px
		// face drawn at x = 5.
		dialogPanel = new TextPanel(0, GameHost.gameCanvas.getHeight() - 64, 176, 64);
		dialogPanel.hasBackground = true;
		dialogPanel.hasBorder = true;
		dialogPanel.buffered = true;
		dialogPanel.marginLeft = 70;
		dialogPanel.marginTop = 5;
		dialogPanel.marginBottom = 5;
		dialogPanel.marginRight = 10;
		dialogPanel.textColor = 0xFFFFFF;
		// who 0 shows face frame 0. Any other value shows frame 3 together with the fixed name
		// label.
		if(who == 0)
		{
			name = GameHost.player.name;
			image = ResourceManager.loadImage("/res/face1.png");
			dialogPanel.addImage(image, 5, 0, 0, 60, 60);

		}
		else
		{
			name = "大祭司";
			image = ResourceManager.loadImage("/res/face1.png");
			dialogPanel.addImage(image, 5, 0, 3, 60, 60);

			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, GameScreen.fontSize);
			// Centres the name under the 60 px face. A 36 px name gives nameX = 12, drawn at x = 17.
			int nameX = (60 - font.stringWidth(name)) / 2;
			// Draws the name at y = 40 within the panel, using two colours.
			dialogPanel.addText("", name, 5 + nameX, 40, (byte)1, 0xFFC863, 0x784000);
		}
		dialogPanel.setText(text);
		dialogPanel.paint();
	}
}
