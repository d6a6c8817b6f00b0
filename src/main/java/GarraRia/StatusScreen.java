/*
 * Builds and shows a status screen made of two parts: a TextPanel with a tiled background,
 * labelled text fields and three icon images, and a one-entry ItemList beside it. build must run
 * before refresh, onResultCode or slideIn, because all three use the panel and list that build
 * creates. slideIn animates the list into place and then makes this the canvas's current screen.
 * After that, onResultCode redraws on -1 and -2 and hands control to listener on -7.
 */
package GarraRia;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class StatusScreen implements ResponseListener {
   private TextPanel panel;
   private ItemList itemList = null;
   public Image menuImage = null;
   public ResponseListener listener = null;

   public StatusScreen() {
      this.panel = null;
   }

   public void build() {
      this.itemList = new ItemList(175, 13, 45, 30);
      this.itemList.active = true;
      this.itemList.hasBackground = true;
      this.itemList.hasBorder = true;
      this.itemList.addItem("\u72b6\u6001", "1");
      // Checking the only entry makes the list paint it in its checked colours.
      this.itemList.toggleSelection();
      this.panel = new TextPanel(0, 0, 160, 208);
      // The menu sheet is loaded once and kept for later builds.
      if (this.menuImage == null) {
         this.menuImage = ResourceManager.loadImage("/res/menus.png");
      }

      try {
         // An exception while reading is caught here, so build still goes on to add the text
         // fields with whatever tiles were read.
         InputStream in = Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");

         // one tile index per byte, 11 columns by 13 rows of 16x16 tiles
         for(int row = 0; row < 13; ++row) {
            for(int col = 0; col < 11; ++col) {
               int tile = in.read() & 255;
               // The 11 by 13 grid of 16-pixel tiles covers 176 by 208 pixels from the panel
               // origin.
               this.panel.addImage(this.menuImage, col * 16, row * 16, tile, 16, 16);
            }
         }

         in.close();
      } catch (Exception e) {
      }

      // Each text is keyed by an id. Entries with style 1 are labels with second colour 0x784000,
      // and entries with style 0 are fixed values beside them with second colour 0.
      this.panel.addText("name", "\u540d\u79f0", 64, 35, (byte)1, 0xffc863, 0x784000);
      this.panel.addText("job", "\u5723\u9a91\u58eb", 64, 51, (byte)1, 0xffc863, 0x784000);
      this.panel.addText("lvlab", "\u7b49\u7ea7", 108, 51, (byte)1, 0xffc863, 0x784000);
      this.panel.addText("lv", "99", 130, 51, (byte)0, 0xffc863, 0);
      this.panel.addText("explab", "\u7ecf\u9a8c\u503c", 32, 72, (byte)1, 0xffc863, 0x784000);
      this.panel.addText("exp", "200000", 79, 72, (byte)0, 0xffc863, 0);
      this.panel.addText("nexplab", "\u4e0b\u4e00\u7ea7", 32, 88, (byte)1, 0xffc863, 0x784000);
      this.panel.addText("nexp", "214564", 79, 88, (byte)0, 0xffc863, 0);
      this.panel.addText("wqlab", "\u6b66\u5668", 32, 112, (byte)1, 0xffc863, 0x784000);
      this.panel.addText("wq", "Sword", 68, 112, (byte)0, 0xffc863, 0);
      this.panel.addText("swlab", "\u9632\u5177", 32, 128, (byte)1, 0xffc863, 0x784000);
      this.panel.addText("sw", "Ring", 68, 128, (byte)0, 0xffc863, 0);
      this.panel.addText("hplab", "\u751f\u547d", 32, 150, (byte)1, 0xffc863, 0x784000);
      this.panel.addText("hp", "9999", 79, 150, (byte)0, 0xffc863, 0);
      this.panel.addText("damlab", "\u653b\u51fb", 32, 166, (byte)1, 0xffc863, 0x784000);
      this.panel.addText("dam", "9999", 79, 166, (byte)0, 0xffc863, 0);
      this.panel.addText("armorlab", "\u9632\u5fa1", 32, 182, (byte)1, 0xffc863, 0x784000);
      this.panel.addText("arm", "9999", 79, 182, (byte)0, 0xffc863, 0);
      this.drawIcons(null);
   }

   public void onResult(Object response) {
   }

   public void onResultCode(int code) {
      switch(code) {
      case -7:
         // Hands this screen back to the listener.
         this.listener.onResult(this);
         break;
      case -2:
         this.drawIcons(null);
         this.refresh();
         break;
      case -1:
         this.drawIcons(null);
         this.refresh();
      }

      // Flushes for every code, including codes that change nothing.
      GameHost.gameCanvas.flushGraphics();
   }

   public void refresh() {
      this.itemList.showCursor = false;
      // The panel is painted first so the list is drawn over it.
      this.panel.paint();
      this.itemList.paint();
   }

   public void drawIcons(Player2 player) {
      this.panel.addImage(this.menuImage, 9, 21, 19, 16, 48);
      this.panel.addImage(this.menuImage, 25, 21, 20, 16, 48);
      this.panel.addImage(this.menuImage, 41, 21, 21, 16, 48);
   }

   public void slideIn() {
      this.itemList.left = 180;

      // Four steps of 11 pixels move the list from x 180 to 136. Each frame is held for about 80
      // ms, counted from waitStartTime.
      for(int step = 0; step < 4; ++step) {
         GameUtil.waitStartTime = System.currentTimeMillis();
         this.itemList.left -= 11;
         this.refresh();
         GameHost.gameCanvas.flushGraphics();
         GameUtil.waitRemaining(80L);
      }

      this.refresh();
      // The screen becomes current only after the animation has finished.
      GameHost.gameCanvas.currentScreen = this;
      GameHost.gameCanvas.flushGraphics();
   }
}
