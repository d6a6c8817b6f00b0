/*
 * Builds and drives the in-game system menu: a 176×208 stats panel over a tiled background,
 * centred vertically on the canvas, beside a five-entry ItemList. buildUi() must run once to
 * create the panel, the list and every text entry. refresh() then rewrites those entries from
 * GameHost.player and repaints, and slideIn() animates the list into place before making this the
 * current screen. Keys go to the list through onResultCode, the list reports back through
 * onResult(ItemList, int), and a chosen entry builds a sub-screen that is handed this menu to
 * return to.
 */
package GarraRia;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class MainMenu implements ResponseListener, ResultListener {

    private ItemList menu;
    /**
     * Shared with every sub-screen opened from here, which receive this same image rather than
     * loading their own.
     */
    public Image menuImage;
    /**
     * Receives onResult(this) when the list reports -7, handing control back out of the menu.
     */
    public ResponseListener returnTo;
    private Panel panel;
    public static final int LABEL_COLOR_DARK = 0x784000;
    public static final int LABEL_COLOR_LIGHT = 0xffc863;
    /**
     * Vertical offset of the 208-pixel layout, set by buildUi; every panel and list y position is
     * relative to it.
     */
    private int topY;
    public static final int COLOR_BLACK = 0;

    public MainMenu() {
        menu = null;
        panel = null;
        topY = 0;
        menuImage = null;
        returnTo = null;
    }

    public void buildUi() {
        // Centres the 208-pixel layout: a canvas 220 high gives (220 - 208) / 2 = 6, and one 200
        // high gives -4, so the top of the layout is cut off.
        topY = (GameHost.gameCanvas.getHeight() - 208) / 2;
        // Starts at x 175, at the right edge of the 176-pixel layout; slideIn moves it to its
        // resting place.
        menu = new ItemList(175, topY + 13, 45, 110);
        panel = new Panel(0, topY, 176, 208);
        menu.hasBackground = true;
        menu.hasBorder = true;
        menuImage = ResourceManager.loadImage("/res/menus.png");
        try {
            // Reads one byte per 16×16 background tile, row by row: 208 / 16 = 13 rows of 176 / 16
            // = 11 tiles, so 143 bytes. If the resource is absent the stream is null and the first
            // read throws. The empty catch then leaves whatever tiles were already added and
            // carries on building the rest of the menu.
            InputStream in = Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
            int tile = 0;
            for (int y = 0; y < 208 / 16; y++) {
                for (int x = 0; x < 176 / 16; x++) {
                    tile = in.read();
                    // read() gives -1 at end of stream, and the mask turns that into tile 255, so
                    // a short file still adds all 143 tiles.
                    tile &= 255;
                    panel.addImage(menuImage, x * 16, y * 16, tile, 16, 16);
                }
            }
            in.close();
        } catch (Exception ex) {
        }
        Image faceImage = ResourceManager.loadImage("/res/face1.png");
        // A tile id of 0 with a 60×60 tile size draws the face as one 60×60 tile at offset (15,
        // 15).
        panel.addImage(faceImage, 15, 15, 0, 60, 60);
        // Panel stores these keys upper-cased. refresh() rewrites the same entries by name, so
        // keys here and there must match.
        panel.addText("name", GameHost.player.name, 70, 25, (byte) 1, LABEL_COLOR_LIGHT, LABEL_COLOR_DARK);
        panel.addText("lvlab", "等级", 70, 48, (byte) 1, LABEL_COLOR_LIGHT, LABEL_COLOR_DARK);
        panel.addText("lv", String.valueOf(GameHost.player.level), 104, 48, (byte) 0, 0, 0);
        panel.addText("explab", "经验值", 32, 75, (byte) 1, LABEL_COLOR_LIGHT, LABEL_COLOR_DARK);
        panel.addText("exp", String.valueOf(GameHost.player.experience), 83, 75, (byte) 0, 0, 0);
        panel.addText("moneylab", "金钱", 32, 95, (byte) 1, LABEL_COLOR_LIGHT, LABEL_COLOR_DARK);
        panel.addText("money", String.valueOf(GameHost.player.money), 67, 95, (byte) 0, 0, 0);
        panel.addText("wqlab", "武器", 32, 115, (byte) 1, LABEL_COLOR_LIGHT, LABEL_COLOR_DARK);
        // A weapon or shield id with no itemsById entry shows an empty name.
        Item weapon = (Item) GameHost.itemsById.get(new Integer(GameHost.player.weaponItem));
        String weaponName = "";
        if (weapon != null) {
            weaponName = weapon.name;
        }
        panel.addText("wq", weaponName, 67, 115, (byte) 0, 0, 0);
        panel.addText("swlab", "防具", 32, 135, (byte) 1, LABEL_COLOR_LIGHT, LABEL_COLOR_DARK);
        Item armor = (Item) GameHost.itemsById.get(new Integer(GameHost.player.armorItem));
        String armorName = "";
        if (armor != null) {
            armorName = armor.name;
        }
        panel.addText("sw", armorName, 67, 135, (byte) 0, 0, 0);
        panel.addText("hplab", "生命", 32, 155, (byte) 1, LABEL_COLOR_LIGHT, LABEL_COLOR_DARK);
        // Shown as current over maximum, e.g. getHp() 45 and getMaxHp() 120 give "45/120";
        // refresh() rebuilds it the same way.
        panel.addText("hp", new StringBuffer().append(GameHost.player.getHp()).append("/").append(GameHost.player.getMaxHp()).toString(), 67, 155, (byte) 0, 0, 0);
        panel.addText("damlab", "攻击", 32, 175, (byte) 1, LABEL_COLOR_LIGHT, LABEL_COLOR_DARK);
        panel.addText("dam", String.valueOf(GameHost.player.getCurDamage()), 67, 175, (byte) 0, 0, 0);
        panel.addText("armorlab", "防御", 100, 175, (byte) 1, LABEL_COLOR_LIGHT, LABEL_COLOR_DARK);
        panel.addText("arm", String.valueOf(GameHost.player.getCurArmor()), 135, 175, (byte) 0, 0, 0);
        // onResult(ItemList, int) acts only on events from a list carrying this tag.
        menu.tag = "systemmenu";
        menu.cursorImage = menuImage;
        menu.cursorGap = 7;
        menu.addItem("道具", "dj");
        menu.addItem("魔法", "mf");
        menu.addItem("装备", "zb");
        menu.addItem("地图", "dt");
        menu.addItem("系统", "xt");
        menu.toggleSelection();
        // Set last, once every entry exists, so from here the list's actions come back to
        // onResult(ItemList, int).
        menu.listener = this;
    }

    /**
     * Called by a closing sub-screen. It takes the screen back and rereads every stat, because the
     * sub-screen may have changed the player, for example the equipped weapon.
     */
    public void onResult(Object parent) {
        GameHost.gameCanvas.currentScreen = this;
        refresh();
        GameHost.gameCanvas.flushGraphics();
    }

    /**
     * Keys go straight to the list, which answers through onResult(ItemList, int) with the action
     * code.
     */
    public void onResultCode(int keyCode) {
        menu.onResultCode(keyCode);
    }

    public void onResult(ItemList source, int action) {
        if (source.tag.equals("systemmenu")) {
            // -6 opens the entry and -7 returns to returnTo. -1 and -2 move the selection and
            // redraw.
            if (action == -6) {
                // The value string of the chosen entry ("dj", "mf", "zb", "dt" or "xt") picks the
                // sub-screen in openSubMenu.
                openSubMenu(source.getCheckedValues()[0]);
            } else if (action == -7) {
                returnTo.onResult(this);
            } else if (action == -1) {
                source.moveSelection(source.getSelected() - 1);
                source.toggleSelection();
                refresh();
            } else if (action == -2) {
                source.moveSelection(source.getSelected() + 1);
                source.toggleSelection();
                refresh();
            }
        }
        // Flushes after every action, including ones from other tags or unhandled codes.
        GameHost.gameCanvas.flushGraphics();
    }

    /**
     * Each branch shares menuImage and stores this menu as the sub-screen's back-reference, under
     * the field name that screen uses (nextScreen, owner, listener or parent). The sub-screen can
     * then hand control back through onResult(Object). The "dj" and "mf" entries both open
     * ShopScreen and differ only in the mode passed to openSubMenu.
     */
    private void openSubMenu(String id) {
        if (id.equals("dj")) {
            ShopScreen shopScreen = new ShopScreen();
            shopScreen.menuImage = menuImage;
            shopScreen.buildLayout();
            shopScreen.openSubMenu(ShopScreen.MODE_ITEM_MENU);
            shopScreen.nextScreen = this;
            shopScreen.redraw();
        } else if (id.equals("mf")) {
            ShopScreen shopScreen = new ShopScreen();
            shopScreen.menuImage = menuImage;
            shopScreen.buildLayout();
            shopScreen.openSubMenu(ShopScreen.MODE_MAGIC);
            shopScreen.nextScreen = this;
            shopScreen.redraw();
        } else if (id.equals("zb")) {
            EquipMenu equipMenu = new EquipMenu();
            equipMenu.menuImage = menuImage;
            equipMenu.buildUi();
            equipMenu.slideIn();
            equipMenu.owner = this;
            equipMenu.refresh();
        } else if (id.equals("zt")) {
            StatusScreen statusScreen = new StatusScreen();
            statusScreen.menuImage = menuImage;
            statusScreen.build();
            statusScreen.drawIcons(null);
            statusScreen.listener = this;
            statusScreen.slideIn();
        } else if (id.equals("dw")) {
            // no action for this entry
        } else if (id.equals("dt")) {
            // For place 9 the message is drawn into the back buffer for 2000 ms, and the method
            // returns before any map is built, so the menu stays current.
            if (GameHost.player.place == 9) {
                GameUtil.showMessage("有结界存在,无法传送", GameHost.gameCanvas.backGraphics, 2000);
                return;
            }
            // TeleportMap covers the whole canvas and starts its own frame thread in its
            // constructor. Setting currentScreen here points the canvas at it.
            TeleportMap teleportMap = new TeleportMap(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
            GameHost.gameCanvas.currentScreen = teleportMap;
            teleportMap.parent = this;
        } else if (id.equals("xt")) {
            SaveLoadScreen saveLoadScreen = new SaveLoadScreen();
            saveLoadScreen.menuImage = menuImage;
            saveLoadScreen.init();
            saveLoadScreen.transitionTo(SaveLoadScreen.MODE_BACK);
            saveLoadScreen.parent = this;
            saveLoadScreen.refreshSaves();
        }
    }

    /**
     * Clears the whole back buffer, then rewrites the stat texts in place through getText(...)[0]
     * before painting. buildUi() must have run first, or getText returns null.
     */
    public void refresh() {
        // The clip is reset to the full canvas first, so the black fill covers everything a
        // sub-screen may have left behind.
        GameHost.gameCanvas.backGraphics.setClip(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
        GameHost.gameCanvas.backGraphics.setColor(0);
        GameHost.gameCanvas.backGraphics.fillRect(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
        panel.getText("name")[0] = GameHost.player.name;
        panel.getText("lv")[0] = String.valueOf(GameHost.player.level);
        panel.getText("exp")[0] = String.valueOf(GameHost.player.experience);
        panel.getText("money")[0] = String.valueOf(GameHost.player.money);
        // Same lookup as in buildUi: an id missing from itemsById leaves the name empty.
        Item weapon = (Item) GameHost.itemsById.get(new Integer(GameHost.player.weaponItem));
        String weaponName = "";
        if (weapon != null) {
            weaponName = weapon.name;
        }
        panel.getText("wq")[0] = weaponName;
        Item armor = (Item) GameHost.itemsById.get(new Integer(GameHost.player.armorItem));
        String armorName = "";
        if (armor != null) {
            armorName = armor.name;
        }
        panel.getText("sw")[0] = armorName;
        panel.getText("hp")[0] = new StringBuffer().append(GameHost.player.getHp()).append("/").append(GameHost.player.getMaxHp()).toString();
        panel.getText("dam")[0] = String.valueOf(GameHost.player.getCurDamage());
        panel.getText("arm")[0] = String.valueOf(GameHost.player.getCurArmor());
        // The panel is painted before the list so the list is drawn over it.
        panel.paint();
        menu.paint();
    }

    /**
     * Slides the menu from x 180 to 136 in two steps of 22, with an 80 ms sleep per step, keeping
     * showCursor off until it lands. At width 45 its right edge reaches 181, past the 176-px
     * layout, and paint clips it at the canvas edge.
     */
    public void slideIn() {
        menu.showCursor = false;
        menu.left = 180;
        for (int step = 0; step < 2; step++) {
            // The start time is stamped before each step, so each 80 ms wait is counted from the
            // start of that step's redraw.
            GameUtil.waitStartTime = System.currentTimeMillis();
            menu.left -= 22;
            refresh();
            GameHost.gameCanvas.flushGraphics();
            GameUtil.waitRemaining(80L);
        }
        menu.showCursor = true;
        refresh();
        GameHost.gameCanvas.currentScreen = this;
        GameHost.gameCanvas.flushGraphics();
    }
}
