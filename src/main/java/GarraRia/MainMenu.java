package GarraRia;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Status screen showing a tiled backdrop with the player's stats and a five-entry side menu. The
 * menu opens the item, magic, equipment, map and system screens.
 */
public class MainMenu implements GameScreen, ActionListener {

    private MenuWidget menu;
    public Image menuImage;
    public GameScreen parentScreen;
    private BackdropPanel panel;
    public static final int LABEL_COLOR_DARK = 7880704;
    public static final int LABEL_COLOR_LIGHT = 16762979;
    private int topY;
    public static final int COLOR_BLACK = 0;

    public MainMenu() {
        menu = null;
        panel = null;
        topY = 0;
        menuImage = null;
        parentScreen = null;
    }

    public void init() {
        // Centres the 176×208 layout vertically; a canvas 220 px high gives topY 6.
        topY = (GameManager.canvas.getHeight() - 208) / 2;
        menu = new MenuWidget(175, topY + 13, 45, 110);
        panel = new BackdropPanel(0, topY, 176, 208);
        menu.filled = true;
        menu.bordered = true;
        menuImage = ResourceLoader.loadImage("/res/menus.png");
        try {
            // mainbg.dat holds one byte per 16×16 tile, row by row: 11 columns by 13 rows, 143
            // bytes. Any failure is swallowed, so the backdrop keeps only the tiles read so far.
            InputStream in = Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
            int tiles = 0;
            for (int y = 0; y < 208 / 16; y++) {
                for (int x = 0; x < 176 / 16; x++) {
                    tiles = in.read();
                    // read() returns -1 at end of stream and the mask turns that into 255, so a
                    // short file still yields a tile index.
                    tiles &= 255;
                    panel.addImage(menuImage, x * 16, y * 16, tiles, 16, 16);
                }
            }
            in.close();
        } catch (Exception ex) {
        }
        Image faceImage = ResourceLoader.loadImage("/res/face1.png");
        panel.addImage(faceImage, 15, 15, 0, 60, 60);
        // UiPanel stores these keys upper-cased. refresh() rewrites the same entries by name, so
        // keys here and there must match.
        panel.addText("name", GameManager.player.name, 70, 25, (byte) 1, 16762979, 7880704);
        panel.addText("lvlab", "等级", 70, 48, (byte) 1, 16762979, 7880704);
        panel.addText("lv", String.valueOf(GameManager.player.level), 104, 48, (byte) 0, 0, 0);
        panel.addText("explab", "经验值", 32, 75, (byte) 1, 16762979, 7880704);
        panel.addText("exp", String.valueOf(GameManager.player.exp), 83, 75, (byte) 0, 0, 0);
        panel.addText("moneylab", "金钱", 32, 95, (byte) 1, 16762979, 7880704);
        panel.addText("money", String.valueOf(GameManager.player.money), 67, 95, (byte) 0, 0, 0);
        panel.addText("wqlab", "武器", 32, 115, (byte) 1, 16762979, 7880704);
        // A weapon or shield id with no itemTable entry shows an empty name.
        Item wq = (Item) GameManager.itemTable.get(new Integer(GameManager.player.weaponId));
        String wqName = "";
        if (wq != null) {
            wqName = wq.itemName;
        }
        panel.addText("wq", wqName, 67, 115, (byte) 0, 0, 0);
        panel.addText("swlab", "防具", 32, 135, (byte) 1, 16762979, 7880704);
        Item sw = (Item) GameManager.itemTable.get(new Integer(GameManager.player.shieldId));
        String swName = "";
        if (sw != null) {
            swName = sw.itemName;
        }
        panel.addText("sw", swName, 67, 135, (byte) 0, 0, 0);
        panel.addText("hplab", "生命", 32, 155, (byte) 1, 16762979, 7880704);
        panel.addText("hp", new StringBuffer().append(GameManager.player.getHp()).append("/").append(GameManager.player.getMaxHp()).toString(), 67, 155, (byte) 0, 0, 0);
        panel.addText("damlab", "攻击", 32, 175, (byte) 1, 16762979, 7880704);
        panel.addText("dam", String.valueOf(GameManager.player.getAttack()), 67, 175, (byte) 0, 0, 0);
        panel.addText("armorlab", "防御", 100, 175, (byte) 1, 16762979, 7880704);
        panel.addText("arm", String.valueOf(GameManager.player.getArmor()), 135, 175, (byte) 0, 0, 0);
        // The second argument of each addItem is the id that openSubMenu() matches on; the first
        // is the label drawn.
        menu.name = "systemmenu";
        menu.menuImage = menuImage;
        menu.maxVisible = 7;
        menu.addItem("道具", "dj");
        menu.addItem("魔法", "mf");
        menu.addItem("装备", "zb");
        menu.addItem("地图", "dt");
        menu.addItem("系统", "xt");
        menu.refresh();
        menu.parent = this;
    }

    public void showMenu(Object parent) {
        GameManager.canvas.currentScreen = this;
        refresh();
        GameManager.canvas.flushGraphics();
    }

    public void handleKey(int keyCode) {
        menu.handleKey(keyCode);
    }

    public void handleAction(MenuWidget source, int action) {
        if (source.name.equals("systemmenu")) {
            // 21 opens the entry and 22 returns to parentScreen. 1 and 6 move the selection and
            // redraw.
            if (action == 21) {
                openSubMenu(source.getItemKeys()[0]);
            } else if (action == 22) {
                parentScreen.showMenu(this);
            } else if (action == 1) {
                source.setSelectedIndex(source.getSelectedIndex() - 1);
                source.refresh();
                refresh();
            } else if (action == 6) {
                source.setSelectedIndex(source.getSelectedIndex() + 1);
                source.refresh();
                refresh();
            }
        }
        GameManager.canvas.flushGraphics();
    }

    private void openSubMenu(String id) {
        if (id.equals("dj")) {
            ShopScreen shopScreen = new ShopScreen();
            shopScreen.menuImage = menuImage;
            shopScreen.buildLayout();
            shopScreen.openSubMenu(1);
            shopScreen.nextScreen = this;
            shopScreen.redraw();
        } else if (id.equals("mf")) {
            ShopScreen shopScreen = new ShopScreen();
            shopScreen.menuImage = menuImage;
            shopScreen.buildLayout();
            shopScreen.openSubMenu(4);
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
            SkillScreen skillScreen = new SkillScreen();
            skillScreen.menuImage = menuImage;
            skillScreen.buildLayout();
            skillScreen.loadSkills();
            skillScreen.owner = this;
            skillScreen.slideIn();
        } else if (id.equals("dw")) {
            // no action for this entry
        } else if (id.equals("dt")) {
            // On map 9 the teleport map is refused with a message.
            if (GameManager.player.mapId == 9) {
                FrameTimer.showMessage("有结界存在,无法传送", GameManager.canvas.backGraphics, 2000);
                return;
            }
            // TeleportMap starts its frame thread inside its constructor. parent is set right
            // afterwards and is only used when it closes.
            TeleportMap teleportMap = new TeleportMap(0, 0, GameManager.canvas.getWidth(), GameManager.canvas.getHeight());
            GameManager.canvas.currentScreen = teleportMap;
            teleportMap.parent = this;
        } else if (id.equals("xt")) {
            SaveMenuScreen saveMenuScreen = new SaveMenuScreen();
            saveMenuScreen.bgImage = menuImage;
            saveMenuScreen.buildLayout();
            saveMenuScreen.enterMode((byte) 1);
            saveMenuScreen.parent = this;
            saveMenuScreen.refreshSlots();
        }
    }

    /**
     * Clears the whole back buffer, then rewrites the stat texts in place through getText(...)[0]
     * before painting. init() must have run first, or getText returns null.
     */
    public void refresh() {
        GameManager.canvas.backGraphics.setClip(0, 0, GameManager.canvas.getWidth(), GameManager.canvas.getHeight());
        GameManager.canvas.backGraphics.setColor(0);
        GameManager.canvas.backGraphics.fillRect(0, 0, GameManager.canvas.getWidth(), GameManager.canvas.getHeight());
        panel.getText("name")[0] = GameManager.player.name;
        panel.getText("lv")[0] = String.valueOf(GameManager.player.level);
        panel.getText("exp")[0] = String.valueOf(GameManager.player.exp);
        panel.getText("money")[0] = String.valueOf(GameManager.player.money);
        Item wq = (Item) GameManager.itemTable.get(new Integer(GameManager.player.weaponId));
        String wqName = "";
        if (wq != null) {
            wqName = wq.itemName;
        }
        panel.getText("wq")[0] = wqName;
        Item sw = (Item) GameManager.itemTable.get(new Integer(GameManager.player.shieldId));
        String swName = "";
        if (sw != null) {
            swName = sw.itemName;
        }
        panel.getText("sw")[0] = swName;
        panel.getText("hp")[0] = new StringBuffer().append(GameManager.player.getHp()).append("/").append(GameManager.player.getMaxHp()).toString();
        panel.getText("dam")[0] = String.valueOf(GameManager.player.getAttack());
        panel.getText("arm")[0] = String.valueOf(GameManager.player.getArmor());
        panel.paintAll();
        menu.paintAll();
    }

    /**
     * Slides the menu from x 180 to 136 in two steps of 22, with an 80 ms sleep per step, keeping
     * interactive off until it lands. At width 45 its right edge reaches 181, past the 176-px
     * layout, and paintAll clips it at the canvas edge.
     */
    public void animateIn() {
        menu.interactive = false;
        menu.x = 180;
        for (int step = 0; step < 2; step++) {
            FrameTimer.lastTime = System.currentTimeMillis();
            menu.x -= 22;
            refresh();
            GameManager.canvas.flushGraphics();
            FrameTimer.sleep(80L);
        }
        menu.interactive = true;
        refresh();
        GameManager.canvas.currentScreen = this;
        GameManager.canvas.flushGraphics();
    }
}
