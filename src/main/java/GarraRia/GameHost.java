/*
 * Holds the game's shared state in static fields and runs startup. launch must run first: it
 * stores the MIDlet, creates and shows the canvas, and plays a fade-in splash. It then builds the
 * music player and map scene, loads the item table, and gives the canvas a title screen. exitGame
 * relies on the MIDlet stored there.
 */
package GarraRia;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameHost {
    public static GameScreen gameCanvas = null;
    public static MIDlet midlet = null;
    public static MapScreen gameScene = null;
    public static Hashtable npcsByCell = new Hashtable();
    /**
     * Maps an Integer item id to its Item. It is filled by loadItemInfo during launch.
     */
    public static Hashtable itemsById = new Hashtable();
    public static Player2 player = null;
    public static MusicPlayer music = null;
    public static byte[] mapStrings = null;
    public static long lastBattleTime = 0;

    /**
     * Assumes launch stored a ShiningOnlineMIDlet in midlet; any other MIDlet type fails the cast,
     * and a null midlet fails the call.
     */
    public static void exitGame() {
        ((ShiningOnlineMIDlet) GameHost.midlet).exit();
    }

    public static void launch(MIDlet app) {
        try {
            midlet = app;
            gameCanvas = new GameScreen();
            gameCanvas.startThread();
            Display.getDisplay(app).setCurrent(gameCanvas);
            int backgroundColor = 0xf98800;
            int width = gameCanvas.getWidth();
            int height = gameCanvas.getHeight();
            Image aboutImage = ResourceManager.loadImage("/res/about.png");
            gameCanvas.backGraphics.setColor(backgroundColor);
            gameCanvas.backGraphics.fillRect(0, 0, width, height);
            int alpha = 0;
            int[] argb = new int[width * height];
            for (int i = 0; i < 20; i++) {
                // Alpha falls by 12 per step, from 240 at i=0 to 12 at i=19, so the orange overlay
                // thins and the splash image shows through more on each frame.
                alpha = ((20 - i) * 12) << 24 | backgroundColor;
                for (int j = 0; j < width * height; j++) {
                    argb[j] = alpha;
                }
                // Two clipped draws place bands of the same image at fixed spots, and the clip is
                // reset to the full screen before the overlay.
                gameCanvas.backGraphics.setClip(0, 65, 176, 53);
                gameCanvas.backGraphics.drawImage(aboutImage, 0, 26, 20);
                gameCanvas.backGraphics.setClip(0, 118, 176, 12);
                gameCanvas.backGraphics.drawImage(aboutImage, 22, -6, 20);
                gameCanvas.backGraphics.setClip(0, 0, width, height);
                gameCanvas.backGraphics.drawRGB(argb, 0, width, 0, 0, width, height, true);
                gameCanvas.flushGraphics();
                GameUtil.waitRemaining(100);
            }
            GameUtil.waitRemaining(1000);
            music = MusicPlayer.getInstance();
            gameScene = new MapScreen();
            ResourceManager.loadItemInfo(itemsById);
            GameUtil.waitRemaining(5000);
            TitleScreen titleScreen = new TitleScreen(0, 0, gameCanvas.getWidth(), gameCanvas.getHeight());
            gameCanvas.currentScreen = titleScreen;
        } catch (Exception e) {
        }
    }
}
