/*
 * A full-screen GameCanvas that owns a 176-pixel-wide off-screen image. Other code draws into
 * backGraphics and calls flushGraphics, and paint copies that image to the display. Input reaches
 * currentScreen in two ways: keyPressed forwards raw key codes, throttled to one every 400 ms, and
 * the thread started by startThread polls the held-key bitmask every 20 ms. Polling only happens
 * while the current screen is GameHost.gameScene, and keyPressed drops direction keys on that
 * scene, so its movement comes only from polling. currentScreen is volatile because the polling
 * thread and the key event thread both read it.
 */
package GarraRia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

public class GameScreen extends GameCanvas implements Runnable
{
	public static final int LAYER_BACK                                         = 0;
	/**
	 * Starts at 8, the value of Font.SIZE_SMALL, and the constructor may raise it.
	 */
	public static int fontSize                                          = 8;
	public TiledLayer tileLayer                                 = null;
	public Image backBuffer                                     = null;
	public Graphics backGraphics                                = null;
	public static final int ACTION_NONE                                = 0;
	public static final int ACTION_UP                                  = Canvas.UP;
	public static final int ACTION_DOWN                                = Canvas.DOWN;
	public static final int ACTION_LEFT                                = Canvas.LEFT;
	public static final int ACTION_RIGHT                               = Canvas.RIGHT;
	public static final int ACTION_FIRE                                = Canvas.FIRE;
	public static final byte MODE_DEFAULT                               = 0;
	public static final byte MODE_ALT                                   = 1;
	/**
	 * The input target; setting it to null stops both key paths from delivering anything.
	 */
	public volatile ResponseListener currentScreen                      = null;
	public int frame                                                   = 0;
	public static final int SCREEN_WIDTH                               = 176;
	public boolean keyHeld                                             = false;
	/**
	 * Time of the last accepted key press, used by the 400 ms throttle.
	 */
	private long lastKeyTime                                           = 0;

	public GameScreen()
	{
		// false keeps keyPressed and keyReleased events arriving as well as the polled key states.
		super(false);
		setFullScreenMode(true);

		// The buffer uses the fixed design width of 176 and the real screen height.
		backBuffer = Image.createImage(SCREEN_WIDTH, super.getHeight());

		// Moves from small to medium when the small system font is under 18 px tall, then to large
		// when medium is also under 18 px, whatever large's height is.
		if (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize).getHeight() < 18)
		{
			fontSize = Font.SIZE_MEDIUM;
			if (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize).getHeight() < 18)
			{
				fontSize = Font.SIZE_LARGE;
			}
		}

		backGraphics = backBuffer.getGraphics();
	}

	/**
	 * Tiles are read row by row from a sheet. With a 64x32 sheet and 16x16 tiles there are 4
	 * columns and 8 tiles. Tile 5 is column 1, row 1, so the sheet is drawn at (x-16, y-16),
	 * clipped to the tile's rectangle. Indices outside 0 to 7 draw nothing, and the clip is left
	 * set afterwards.
	 */
	public void drawTile(Graphics g, Image tileImage, int tileWidth, int tileHeight, int x, int y, int tile)
	{
		if (g == null)
		{
			return;
		}

		int imageCountX = tileImage.getWidth() / tileWidth;
		int imageCountY = tileImage.getHeight() / tileHeight;
		int totalTile = imageCountX * imageCountY;
		if ((tile < 0) || (tile > (totalTile - 1)))
		{
			return;
		}

		g.setClip(x, y, tileWidth, tileHeight);
		g.drawImage(tileImage, x + (tile % imageCountX) * -tileWidth, y + (tile / imageCountX) * -tileHeight, Graphics.TOP | Graphics.LEFT);
	}

	public void drawOutlinedText(Graphics g, String text, int x, int y, byte style, int color, int outlineColor)
	{
		// The clip is reset first because earlier drawing such as drawTile leaves a narrow clip
		// behind.
		g.setClip(0, 0, getWidth(), getHeight());
		switch (style)
		{
			// 1 draws a one-pixel outline around the text
			case 1:
			{
				g.setColor(outlineColor);

				// Four copies offset by one pixel up, left, down and right form the outline before
				// the main text is drawn on top.
				g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);

				break;
			}
		} // switch

		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Both overloads repaint and then serviceRepaints, so paint has copied backBuffer to the
	 * display before the call returns.
	 */
	public void flushGraphics(int x, int y, int width, int height)
	{
		repaint(x, y, width, height);
		serviceRepaints();
	}

	public void flushGraphics()
	{
		repaint();
		serviceRepaints();
	}

	public int getHeight()
	{
		return super.getHeight();
	}

	/**
	 * Always reports the design width of 176, so layouts use that width whatever the real screen
	 * is.
	 */
	public int getWidth()
	{
		return SCREEN_WIDTH;
	}

	public void pollKeys()
	{

		ResponseListener screen = currentScreen;
		// Held-key polling feeds only the game scene; other screens rely on keyPressed.
		if ((screen == null) || (screen != GameHost.gameScene))
		{
			return;
		}

		int keyState = getKeyStates();
		screen.onResultCode(keyState);
	}

	/**
	 * Collects garbage on every press, then ignores presses within 400 ms of the last accepted
	 * one. With an accepted press at 1000 ms, a press at 1300 is dropped and one at 1450 is taken.
	 * Dropped presses do not move lastKeyTime.
	 */
	public void keyPressed(int key)
	{

		System.gc();

		long currentTime = System.currentTimeMillis();
		if (currentTime - lastKeyTime < 400)
		{
			return;
		}

		lastKeyTime = currentTime;

		try
		{
			int action = getGameAction(key);
			ResponseListener screen = currentScreen;

			// Set before the null and direction checks, so keyHeld turns true even when the key is
			// not forwarded.
			keyHeld = true;

			if (screen == null)
			{

				return;
			}

			// Direction keys on the game scene are left to pollKeys so they are not handled twice.
			if ((screen == GameHost.gameScene) && ((action == ACTION_LEFT) || (action == ACTION_RIGHT) || (action == ACTION_UP) || (action == ACTION_DOWN)))
			{

				return;
			}

			// Screens compare the raw key code: -1 to -4 are directions, -6 and -7 the soft keys.
			screen.onResultCode(key);

		}
		catch (Exception e)
		{

		}
	}

	public void keyReleased(int key)
	{
		keyHeld = false;

	}

	public void paint(Graphics g)
	{

		// An anchor of 0 is treated as TOP|LEFT.
		g.drawImage(backBuffer, 0, 0, 0);

	}

	public void run()
	{

		// Never exits; each pass polls keys and then sleeps about 20 ms.
		while (true)
		{
			pollKeys();

			try
			{

				Thread.sleep(20);
			}
			catch (Exception e)
			{
			}
		}
	}

	public void startThread()
	{
		Thread t = new Thread(this);
		t.start();
	}
}
