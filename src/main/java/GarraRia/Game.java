/*
 * Starts the game. It creates and shows the canvas, paints a splash screen onto its back buffer,
 * loads assets, the world and item images, and holds the splash for five seconds. It then makes a
 * full-size WorldScreen the canvas's current screen. Every field is static, so any class can reach
 * this shared state, but most fields are null until start has run.
 */
package GarraRia;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Game
{
	public static	GameScreen  canvas           = null;
	public static	World       world            = null;
	public static	Assets      assets           = null;
	public static	Hashtable   items            = new Hashtable();
	public static	long        startTime        = 0;

	public static Hashtable		cache            = new Hashtable();
	public static MIDlet		midlet           = null;
	public static SaveData      player           = null;

	public static void showMainMenu()
	{
        ((ShiningOnlineMIDlet)midlet).showMainMenu();
	}

	/**
	 * The canvas is created and shown first so the splash is visible while the slower loading
	 * runs; loading starts only after the flush.
	 */
	public static void start(final MIDlet midlet)
	{
        try
        {
            Game.midlet = midlet;
            canvas = new GameScreen();
            canvas.start2();
            Display.getDisplay(Game.midlet).setCurrent(canvas);

			int width = canvas.getWidth();
			int height = canvas.getHeight();

			Image img = ImageLoader.load("/res/about.png");

			canvas.backGraphics.setColor(0xf98800);
			canvas.backGraphics.fillRect(0, 0, width, height);
			// Two clips cut strips from one image: here image rows 39 to 91 appear at y 65 to 117,
			// and the next clip shows rows 124 to 135, shifted 22 px right, at y 118 to 129.
			canvas.backGraphics.setClip(0, 65, 176, 53);
			canvas.backGraphics.drawImage(img, 0, 26, Graphics.TOP | Graphics.LEFT);
			canvas.backGraphics.setClip(0, 118, 176, 12);
			canvas.backGraphics.drawImage(img, 22, -6, Graphics.TOP | Graphics.LEFT);

			canvas.flushGraphics();

			assets   = Assets.create();
			world    = new World();

			ImageLoader.loadItems(items);

			// Keeps the splash on screen before the world screen replaces it as the input target.
			Delay.pause(5000L);

            WorldScreen worldScreen = new
							WorldScreen(0, 0, canvas.getWidth(), canvas.getHeight());

            canvas.currentScreen = worldScreen;
		}
		catch (Exception e)
		{
		}
	}

	public static byte[] buffer      = null;
}
