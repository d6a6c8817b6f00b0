/*
 * Fixed-size 176x204 game canvas that draws into an off-screen image and copies that image to the
 * display in paint. Screens render into backGraphics and call flushGraphics, which requests a
 * repaint and blocks until paint has copied the buffer. Input reaches the current screen by two
 * routes. A background thread polls the held-key bit mask every 20 ms for the map scene only,
 * while keyPressed forwards debounced key codes to any screen. Helpers draw a single tile cut from
 * a tileset image and draw text with a one-pixel outline.
 */
package GarraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

public class GameView extends GameCanvas implements Runnable
{

    public static final int STATE_NONE = 0;
    public static final int KEY_UP = 1;
    public static final int KEY_RIGHT = 5;
    public static final int KEY_DOWN = 6;
    public static final int KEY_LEFT = 2;
    public static final int KEY_SELECT = 21;
    public static final int KEY_SPECIAL = 8;
    public static final int KEY_BACK = 22;
    public static final int DIR_NONE = 0;
  
    public static final byte STYLE_PLAIN = 0;
    public static final byte STYLE_OUTLINED = 1;
    
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 204;
    public TiledLayer tileLayer;
    public Image backBuffer;
    public Graphics backGraphics;
    public volatile ResponseListener currentScreen;
    public int frameCounter;
    public boolean keyHeld;
    /**
     * Time of the last accepted press, the reference point for the 400 ms debounce in keyPressed.
     */
    private long lastKeyTime;

    public GameView()
    {
        // Passing false leaves key events flowing to keyPressed, so they arrive alongside the
        // getKeyStates polling.
        super(false);
        frameCounter = 0;
        currentScreen = null;
        tileLayer = null;

        keyHeld = false;
        this.setFullScreenMode(true);
        // The back buffer matches the fixed getWidth and getHeight below, not the device's real
        // size.
        backBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        backGraphics = backBuffer.getGraphics();
    }

    public void drawTile(Graphics g, Image tilesetImage, int tile_width, int tile_height, int destX, int destY, int tile_index)
    {
        if (g == null)
        {
            return;
        }
        // Tiles are numbered row by row. With a 64-pixel-wide sheet and 16x16 tiles, tiles_width
        // is 4, so index 6 is column 2, row 1, and the sheet is drawn shifted by -32, -16 so only
        // that tile falls inside the clip.
        int tiles_width = tilesetImage.getWidth() / tile_width;
        int tilesCount = tiles_width * (tilesetImage.getHeight() / tile_height);

        // Indexes outside 0 to tilesCount - 1 draw nothing.
        if (tile_index < 0 || tile_index > tilesCount - 1)
        {
            return;
        }
        g.setClip(destX, destY, tile_width, tile_height);
        g.drawImage(tilesetImage, destX + (tile_index % tiles_width) * -tile_width, destY + (tile_index / tiles_width) * -tile_height, Graphics.TOP | Graphics.LEFT);
    }

    public void drawOutlinedText(Graphics g, String text, int x, int y, byte style, int color, int borderColor)
    {
        // The clip is reset to the full screen first, since drawTile leaves a one-tile clip
        // behind.
        g.setClip(0, 0, getWidth(), getHeight());
        switch (style)
        {
            case STYLE_OUTLINED:
                g.setColor(borderColor);
                g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            // STYLE_OUTLINED falls through here, so the four border copies are drawn under the
            // main text; any other style draws only the main text.
            default:
        }
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);

    }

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
        return SCREEN_HEIGHT;
    }

    public int getWidth()
    {
        return SCREEN_WIDTH;
    }

    /**
     * Runs about every 20 ms on the canvas thread. Only the map scene receives the held key
     * state.
     */
    public void pollKeys()
    {
        if (currentScreen != null)
        {
            // only this screen reads the held key state continuously
            if (currentScreen == GameHost.gameScene)
            {
                int keyState = getKeyStates();
                currentScreen.onResultCode(keyState);
            }
        }
    }

    public void keyPressed(int keyCode)
    {
        
        System.gc();
      // Ignored presses do not move the window: with presses at 1000, 1300 and 1450 ms, only 1000
      // and 1450 are handled.
      long now=System.currentTimeMillis();
      // ignore presses that follow too quickly
      if(now-lastKeyTime<400)
          return;
       // The timestamp is taken before the null check, so a press with no screen set still starts
       // a new 400 ms window.
       lastKeyTime=now;
        try
        {
            keyHeld = true;
            if(currentScreen==null)
                return;
            // The map scene gets its direction keys from pollKeys, so they are dropped here
            // to avoid handling them twice.
            if (currentScreen == GameHost.gameScene && (keyCode == GameView.KEY_LEFT || keyCode == GameView.KEY_RIGHT || keyCode == GameView.KEY_UP || keyCode == GameView.KEY_DOWN))
            {
                return;
            }
             currentScreen.onResultCode(keyCode);
        }
        catch (Exception e)
        {
        }
    }

    public void keyReleased(int keyCode)
    {
        keyHeld = false;
    }

    public void paint(Graphics g)
    {
         g.drawImage(backBuffer, 0, 0, 0);
    }

    public void run()
    {
        while (true)
        {
            pollKeys();

            try
            {
                // The loop has no exit, so this thread keeps polling for the life of the program;
                // each pass takes 20 ms plus the time of the poll.
                Thread.sleep(20);
            }
            catch (Exception e)
            {
            }

        }
    }

    public void startThread()
    {
 
        Thread thread = new Thread(this);
        thread.start();
    }
}
