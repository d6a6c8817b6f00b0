/*
 * Runs the map view: loadMap switches the tile map, hero mover, NPC entities and strings to the
 * player's current place, and the other methods place, repaint and hand input to and from panels.
 * loadMap sets a flag picked by place, frees the old map through unloadMap, rebuilds it through
 * initMap, then reloads the place's data. State is shared through GameHost statics: player.place
 * picks the resource files, and gameCanvas.currentScreen decides which screen gets input. matches
 * is registered on the hero mover as its npcSelector, and this class is the listener that MainMenu
 * and TextPanel return to.
 */
package GarraRia;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public class MapScreen implements ResponseListener, Selector
{
   /**
    * Taken once from GameHost.gameCanvas in the constructor; if that was still null then, every
    * initMap call returns false.
    */
   private GameScreen canvas = null;
   public LayerManager layerManager = null;
   /**
    * Null until initMap builds it and nulled again by unloadMap; loadMap uses it being non-null to
    * decide whether an old map must be unloaded first.
    */
   public TileMap mapLayer = null;
   /**
    * getTileX, getTileY, centerView and onResultCode check this for null; refreshMap and unloadMap
    * do not, so they need a loaded map.
    */
   public PlayerMover heroSprite = null;
   /**
    * Loaded once here and drawn after each result code other than -6, while this map is still the
    * current screen.
    */
   private Image hintImage = null;

   public MapScreen()
   {
      canvas = GameHost.gameCanvas;
      layerManager = new LayerManager();
      hintImage = ResourceManager.loadImage("/res/hint.png");
   }

   /**
    * When releaseStores is true the save stores are also cleared before the new place is loaded.
    */
   public void loadMap(boolean releaseStores)
   {
      // clear the resources
      System.gc();
      GameHost.mapStrings = null;

      if(releaseStores)
      {
         ResourceManager.clearSaveStores(false);
      }

      // Places 1 to 3 set the same flag, as do places 6 and 7 and places 8 and 9; any other place
      // sets no flag.
      if(GameHost.player.place == 1)
      {
         ResourceManager.setFlag((short)101, true);
      }
      else if(GameHost.player.place == 2)
      {
         ResourceManager.setFlag((short)101, true);
      }
      else if(GameHost.player.place == 3)
      {
         ResourceManager.setFlag((short)101, true);
      }
      else if(GameHost.player.place == 4)
      {
         ResourceManager.setFlag((short)104, true);
      }
      else if(GameHost.player.place == 5)
      {
         ResourceManager.setFlag((short)105, true);
      }
      else if(GameHost.player.place == 6)
      {
         ResourceManager.setFlag((short)106, true);
      }
      else if(GameHost.player.place == 7)
      {
         ResourceManager.setFlag((short)106, true);
      }
      else if(GameHost.player.place == 8)
      {
         ResourceManager.setFlag((short)108, true);
      }
      else if(GameHost.player.place == 9)
      {
         ResourceManager.setFlag((short)108, true);
      }

      // After unloadMap both mapLayer and heroSprite are null, so initMap below builds new objects
      // instead of reusing them.
      if(mapLayer != null)
      {
         unloadMap();
      }

      // Paths come from the place number: place 4 gives /res/map4.dat and /res/map4.png.
      initMap(GameHost.player, "/res/map" + GameHost.player.place + ".dat",
      	"/res/map" + GameHost.player.place + ".png");
      // Registers this map as the hero mover's selector so it can call matches.
      heroSprite.npcSelector = this;
      GameHost.player.placeName = mapLayer.placeName;

      // load the resources
      ResourceManager.loadEntities(GameHost.npcsByCell, GameHost.player.playerId + 1,
         "mapnpc" + GameHost.player.place + ".dat");
      // mapStrings was cleared at the start and is only refilled once the new map is in place.
      GameHost.mapStrings = ResourceManager.readResource("mapstring" + GameHost.player.place + ".dat");
   }

   /**
    * Returns true only when the sprite's script was run; a sprite with no scripts returns false.
    */
   public boolean matches(Player2 sprite)
   {
      boolean ran = false;
      int scriptId;
      byte[] script;
      // Stays -1 unless the sprite has only a script with id 1.
      int roll = -1;

      if(sprite.scripts.size() > 0)
      {
         script = (byte[])sprite.scripts.elementAt(0);
         // Script id is the first two bytes, low byte first: script[0]=0x01, script[1]=0x00 gives 1.
         scriptId = (((script[1] << 8) & 0xffff) | (script[0] & 0xff));
         // A lone script with id 1 runs only on a random draw of 1, and never within 3000 ms of
         // GameHost.lastBattleTime.
         if(sprite.scripts.size() == 1 && scriptId == 1)
         {
            roll = GameUtil.randomInt(1, 2);

            if( roll != 1)
            {
               return false;
            }
            else
            {
               // too soon after the last trigger
               if( (System.currentTimeMillis() - GameHost.lastBattleTime) < 3000)
               {
                  return false;
               }
            }

            // The map stops taking input while the script runs; onResult sets currentScreen back
            // to this map.
            GameHost.gameCanvas.currentScreen = null;
            this.refreshMap();
            sprite.runScript(GameHost.player);
            ran = true;
         }
         else
         {
            GameHost.gameCanvas.currentScreen = null;
            this.refreshMap();
            sprite.runScript(GameHost.player);
            ran = true;
         }

         script = null;
      }

      return ran;
   }

   /**
    * Pixel x divided by tile width, e.g. x=48 with tileWidth 16 gives column 3; -1 when no hero is
    * loaded.
    */
   public int getTileX()
   {
      if(heroSprite == null)
      {
         return -1;
      }
      return (heroSprite.sprite.getX() / TileMap.tileWidth);
   }

   public int getTileY()
   {
      if(heroSprite == null)
      {
         return -1;
      }
      // offsetY is added before dividing, e.g. y=40, offsetY=10, tileHeight 16 gives (50)/16 = row
      // 3.
      return ((heroSprite.sprite.getY() + heroSprite.offsetY) / TileMap.tileHeight);
   }

   /**
    * Returns false when canvas is null or any step throws; a map built before the failure is kept.
    * When objects exist, only the tile image and hero image are reloaded and mapsrc is not read.
    */
   public boolean initMap(Player2 sprite, String mapsrc, String tsrc)
   {
      Image spriteImage = null;

      if(canvas == null)
      {
         return false;
      }

      try
      {

         // Try retrieving the Image by name
         spriteImage = Image.createImage("/res/" + sprite.imageFile);
         if (mapLayer == null)
         {
            mapLayer = new TileMap(0, 0, canvas.getWidth(), canvas.getHeight(), mapsrc, tsrc);
         }
         else
         {
            mapLayer.loadTiles(tsrc);
         }

         if (heroSprite == null)
         {
            heroSprite = new PlayerMover(0, 0, canvas.getWidth(), canvas.getHeight(), mapLayer, sprite, spriteImage);
         }
         else
         {
            heroSprite.initSprite(spriteImage);
         }

      }
      catch (Exception e)
      {
         return false;
      }

      spriteImage = null;
      return true;
   }

   /**
    * Called when a panel hands control back; the key states read here are discarded before the map
    * takes input again.
    */
   public void onResult(Object caller)
   {
      GameHost.gameCanvas.getKeyStates();
      refreshMap();
      GameHost.gameCanvas.currentScreen = this;
      GameHost.gameCanvas.flushGraphics();
   }

   /**
    * Code -6 opens the main menu with this map as its return target; any other code goes to the
    * hero mover, after which the hint is drawn only if the map is still current.
    */
   public void onResultCode(int code)
   {
      if(heroSprite == null) { return; }
      switch(code)
      {
         case -6:
            GameHost.gameCanvas.currentScreen = null;
            GameUtil.waitRemaining(200);
            MainMenu mainMenu = new MainMenu();
            mainMenu.buildUi();
            mainMenu.returnTo = this;
            mainMenu.slideIn();
            mainMenu = null;
            break;
         default:
            heroSprite.onResultCode(code);
            if(GameHost.gameCanvas.currentScreen == this)
            {
               // Draws a 12 by 8 area of the hint image at x=5, 10 pixels above the bottom, e.g.
               // y=310 on a 320-pixel screen.
               canvas.drawTile(canvas.backGraphics, hintImage, 12,
               8, 5, canvas.getHeight() - 10, 0);
            }
            GameHost.gameCanvas.flushGraphics();
         break;
      }
   }

   /**
    * Layers are removed from layerManager before the references are nulled so the manager no
    * longer holds the old map.
    */
   public void unloadMap()
   {
      mapLayer.tileImage = null;
      heroSprite.image = null;
      layerManager.remove(mapLayer.baseLayer);
      layerManager.remove(mapLayer.maskLayer);
      layerManager.remove(heroSprite.sprite);
      mapLayer.baseLayer = null;
      mapLayer.maskLayer = null;
      heroSprite.sprite = null;

      mapLayer.mapData = null;

      mapLayer = null;
      heroSprite = null;

      System.gc();
   }

   public void refreshMap()
   {
      heroSprite.repaint();
   }

   /**
    * Puts the hero on tile (col, row) and scrolls so it sits near the centre, clamped to the map.
    * With centerColOffset 5, mapCols 40, viewCols 15 and col 38: 33, then 33+15 >= 40 so viewX
    * becomes 25.
    */
   public void centerView(int col, int row)
   {
      if(heroSprite == null) { return; }
      if(mapLayer == null) { return; }

            // clamp the view to the map edges
      mapLayer.viewX = ((col-TileMap.centerColOffset)
                        <= 0) ? 0 : col-TileMap.centerColOffset;
      mapLayer.viewY = ((row-TileMap.centerRowOffset)
                        <= 0) ? 0 : row-TileMap.centerRowOffset;

      if(mapLayer.viewX + TileMap.viewCols >=
         mapLayer.mapCols)
      {
         mapLayer.viewX = mapLayer.mapCols
            - TileMap.viewCols;
      }

      if(mapLayer.viewY + TileMap.viewRows >=
         mapLayer.mapRows)
      {
         mapLayer.viewY = mapLayer.mapRows
            - TileMap.viewRows;
      }

      // Resetting the fine scroll aligns the view on tile edges.
      mapLayer.scrollX = 0;
      mapLayer.scrollY = 0;

      // set the sprite position
      heroSprite.sprite.move((col * TileMap.tileWidth)
         - heroSprite.sprite.getX(),
         (row * TileMap.tileHeight) - heroSprite.sprite.getY());
      // View window in pixels, e.g. viewX 25 and tileWidth 16 start it at x=400.
      layerManager.setViewWindow( (mapLayer.viewX * TileMap.tileWidth) +
                                      mapLayer.scrollX,
                                      (mapLayer.viewY * TileMap.tileHeight) +
                                      mapLayer.scrollY,
                                      mapLayer.width,
                                      mapLayer.height);
      refreshMap();
   }

   /**
    * Paints the place name and description over a background and makes the text panel the current
    * screen; the panel reports back through this listener. Needs a loaded mapLayer.
    */
   public void showMapInfo()
   {
      System.gc();
      TextPanel textPanel = new TextPanel(0, 0,
         GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
      Image background = ResourceManager.loadImage("/res/bmap.png");
      // Centres a 208-pixel-high area: height 320 gives areaTop=56.
      int areaTop = (GameHost.gameCanvas.getHeight() - 208) / 2;

      GameHost.gameCanvas.backGraphics.setClip(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
      GameHost.gameCanvas.backGraphics.setColor(0x00000000);
      GameHost.gameCanvas.backGraphics.fillRect(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());

      GameHost.gameCanvas.drawTile(GameHost.gameCanvas.backGraphics, background, background.getWidth(),
                      background.getHeight(), 0, areaTop, 0);

      textPanel.hasBackground = true;
      textPanel.marginLeft = 30;
      // Body text starts 20 pixels below the title line drawn at areaTop + 30.
      textPanel.marginTop = areaTop + 50;
      textPanel.marginBottom = 5;
      textPanel.marginRight = 30;
      textPanel.textColor = 0x00ffffff;
      textPanel.addText("", mapLayer.placeName, 30, areaTop + 30, (byte)1,
         0x00784000, 0x00ffffff);
      textPanel.setText(mapLayer.description);
      textPanel.listener = this;
      textPanel.paint();
      GameHost.gameCanvas.flushGraphics();

      // Input now goes to the panel until it returns control through this listener.
      GameHost.gameCanvas.currentScreen = textPanel;
      background = null;
      textPanel = null;
   }
}
