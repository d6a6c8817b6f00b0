/*
 * Holds the program-wide singletons and brings the game up. initialize shows the canvas, draws a
 * splash into its back buffer, creates the network, save and item data, and waits five seconds.
 * Only then does it install the gameplay screen as the canvas's current screen. The key-polling
 * thread is started before any screen exists, so it sees a null currentScreen during the whole
 * splash.
 */
package GarraRia;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameManager
{

    public static GameView canvas =null;
    
    public static SaveData saveData = null;
    public static NetworkManager network;
    public static Hashtable itemTable = new Hashtable();

    public static Hashtable skillTable = new Hashtable();

   public static Player player = null;
   public static byte[] buffer =null;

   public static long startTime=0;
    
    public static MIDlet midlet = null;

    public static void startGame()
    {
        ((ShiningOnlineMIDlet)midlet).startGame();
  
    }

    public static void initialize(MIDlet midlet)
    {
        try
        {

            GameManager.midlet =midlet;
            canvas = new GameView();

            canvas.startThread();

            Display.getDisplay(GameManager.midlet).setCurrent(canvas);
            int w = canvas.getWidth();
            int h = canvas.getHeight();

            Image logo = ResourceLoader.loadImage("/res/about.png");

            // splash screen
            canvas.backGraphics.setColor(0xf98800);
            canvas.backGraphics.fillRect(0, 0, w, h);
            // Clip then offset draws one strip of the logo: the clip covers y 65 to 117 and the
            // image is placed at y 26, so logo rows 39 to 91 appear.
            canvas.backGraphics.setClip(0, 65,176, 53);
            canvas.backGraphics.drawImage(logo, 0, 26, Graphics.LEFT | Graphics.TOP);

            canvas.backGraphics.setClip(0, 118, 176, 12);
            // The second strip covers y 118 to 129 with the image at y -6, showing logo rows 124
            // to 135 shifted 22 pixels right.
            canvas.backGraphics.drawImage(logo, 22, -6, Graphics.LEFT | Graphics.TOP);

            canvas.flushGraphics();
            
            network = NetworkManager.create();
           
            saveData = new SaveData();
            ResourceLoader.loadItems(itemTable);

            // The splash stays visible for these five seconds because the next screen is installed
            // only afterwards.
            FrameTimer.pause(5000);
            GameplayScreen gameplayScreen = new GameplayScreen(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.currentScreen = gameplayScreen;

        }
        catch (Exception e)
        {
        }
    }

}
