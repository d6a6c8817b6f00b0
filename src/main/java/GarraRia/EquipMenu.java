package GarraRia;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Equip screen made of a weapon/armor slot list, an item list with parallel quantity and effect
 * columns, and an equip button.
 */
public class EquipMenu implements ActionListener {
    private BackdropPanel background = null;
    private MenuWidget equipSlots = null;
    private MenuWidget equipButton = null;
    private MenuWidget itemList = null;
    private MenuWidget quantityColumn = null;
    private MenuWidget effectColumn = null;

    private int menuTop = 0; // 页的上面
    public Image menuImage = null;

    public static final byte MODE_ATTACK = 2;
    public static final byte DEFAULT_STATE = 0;
    public static final byte MODE_DEFENSE = 1;

    public byte mode = MODE_DEFENSE;
    public GameScreen owner = null;

    public static final int SHADOW_COLOR = 0x784000;
    public static final int TEXT_COLOR = 0xffc863;

    public EquipMenu() {
    }

    /**********************************************构建UI */
    public void buildUi() {
        // Centers the 208 px tall layout vertically. For example, a 320 px screen gives menuTop
        // 56.
        menuTop = (k.canvas.getHeight() - 208) / 2;

        // 按钮
        equipButton = new MenuWidget(175, menuTop + 13, 45, 30);
        equipButton.filled = true;
        equipButton.bordered = true;
        equipButton.addItem("装备", "");
        equipButton.update();

        // 区域
        background = new BackdropPanel(0, menuTop, 176, 208);
        equipSlots = new MenuWidget(18, menuTop + 67, 87, 27);
        equipSlots.name = "curitem";
        equipSlots.image = menuImage;
        // Slot index 0 selects the weapon list (type 2, MODE_ATTACK) and index 1 the armor list
        // (type 1, MODE_DEFENSE).
        equipSlots.addItem("武器", String.valueOf(2));
        equipSlots.addItem("防具", String.valueOf(1));
        equipSlots.addText("wq", "", 37, 6, (byte) 0, 0, 0);
        equipSlots.addText("fj", "", 37, 26, (byte) 0, 0, 0);
        equipSlots.addText("wqeff", "", 97, 6, (byte) 0, 0, 0);
        equipSlots.addText("fjeff", "", 97, 26, (byte) 0, 0, 0);
        equipSlots.parent = this;

        itemList = new MenuWidget(20, menuTop + 110, 52, 72);
        itemList.columns = 5;
        itemList.rows = 4;
        itemList.image = menuImage;
        itemList.name = "item";
        itemList.firstIndex = 0;
        itemList.selected = 0;
        itemList.highlightColor = 0xff0000;
        itemList.parent = this;
        quantityColumn = new MenuWidget(83, menuTop + 110, 25, 72);
        quantityColumn.rows =4;
        quantityColumn.firstIndex = 0;
        quantityColumn.selected = 0;

        effectColumn = new MenuWidget(108, menuTop + 110, 58, 72);
        effectColumn.rows = 4;
        effectColumn.image = menuImage;
        effectColumn.firstIndex = 0;
        effectColumn.selected = 0;
        // The backdrop tiles below draw from menuImage, so it is loaded before them.
        if (menuImage == null)
            menuImage = ResourceLoader.loadImage("/res/menus.png");

        // 背景图块
        InputStream mainBgStream, bg2;
        try {
            mainBgStream = Runtime.getRuntime().getClass().
                getResourceAsStream("/res/mainbg.dat");
            int count = 0;
            // A 13x11 grid of 16 px cells covers the 176x208 backdrop, one tile byte each. A read
            // past the end gives -1, which the mask turns into 255.
            for (int row = 0; row < 13; row++) {
                for (int col = 0; col < 11; col++) {
                    int image = (int)(mainBgStream.read() & 0xff);
                    background.addImage(menuImage, col * 16, row * 16,
                                        image, 16, 16);
                }
            }
            mainBgStream.close();

            bg2 = Runtime.getRuntime().getClass().
               getResourceAsStream("/res/bg2.dat");
            // A 5x9 grid at (17, 111) covers the 144x80 area behind the item columns.
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 9; col++) {
                    int image = (int)(bg2.read() & 0xff);
                    background.addImage(menuImage, 17 + col * 16, 111 + row * 16,
                                        image, 16, 16);
                }
            }
            bg2.close();
        }
        catch (Exception e) {}

        // 头像
        Image face = ResourceLoader.loadImage("/res/face1.png");
        background.addImage(face, 15, 15, 0, 60, 60);

        // 此角色资料
        background.addText("name", k.player.name, 67, 15,
                           (byte) 1, TEXT_COLOR, SHADOW_COLOR);
        background.addText("damlab", "攻击", 67, 35,
                           (byte) 1, TEXT_COLOR, SHADOW_COLOR);
        background.addText("dam", "", 102, 35, (byte) 0, 0, 0);
        background.addText("armorlab", "防御", 67, 55,
                           (byte) 1, TEXT_COLOR, SHADOW_COLOR);
        background.addText("arm", "", 102, 55, (byte) 0, 0, 0);
        // Starts on the weapon list to match slot index 0. This must run after the three list
        // widgets exist.
        setMode(MODE_ATTACK);
    }

    /* 使用条目 */
    private void useSelectedItem() {
        String[] targetIds = null;
        String ids = null;

        targetIds = itemList.getSelectedIds();
        // An empty selection uses nothing.
        if (targetIds.length == 0)
            return;
        ids = targetIds[0];

        // 对玩家使用该物品
        Item item = ((Item)k.itemTable.get(new Integer(Integer.parseInt(ids))));
        item.use(k.player, k.player);
    }

    /******************************************刷新效果 */
    public void refresh() {
        Item item = null;
        // Clears the whole back buffer to black before every panel repaints.
        k.canvas.backGraphics.setClip(0, 0, k.canvas.getWidth(), k.canvas.getHeight());
        k.canvas.backGraphics.setColor(0);
        k.canvas.backGraphics.fillRect(0, 0, k.canvas.getWidth(), k.canvas.getHeight());
        item = (Item)k.itemTable.get(new Integer(k.player.weaponId));
        if (item != null) {
            equipSlots.getText("wq")[0] = item.name;
            equipSlots.getText("wqeff")[0] = "攻+" + String.valueOf(item.bonus);
        } else {
            equipSlots.getText("wq")[0] = "";
            equipSlots.getText("wqeff")[0] = "";
        }

        item = (Item)k.itemTable.get(new Integer(k.player.armorId));
        if (item != null) {
            equipSlots.getText("fj")[0] = item.name;
            equipSlots.getText("fjeff")[0] = "防+" + String.valueOf(item.bonus);
        } else {
            equipSlots.getText("fj")[0] = "";
            equipSlots.getText("fjeff")[0] = "";
        }

        background.getText("dam")[0] = String.valueOf(
            k.player.getAttack());
        background.getText("arm")[0] = String.valueOf(
            k.player.getDefense());

        // 标记当前焦点所在的栏
        equipSlots.highlighted = false;
        itemList.highlighted = false;
        quantityColumn.highlighted = false;
        effectColumn.highlighted = false;
        equipButton.highlighted = false;
        // The slots are also highlighted when this menu itself is the current screen.
        if (equipSlots == k.canvas.currentScreen || this == k.canvas.currentScreen)
            equipSlots.highlighted = true;
        else if (itemList == k.canvas.currentScreen)
            itemList.highlighted = true;

        background.paintAll();
        equipSlots.paintAll();
        itemList.paintAll();
        quantityColumn.paintAll();
        effectColumn.paintAll();
        equipButton.paintAll();
    }

    /*********************************************重设条目类型 */
    public void setMode(byte mode) {
        // 背包所有物品
        Integer tuple = null;
        Item item = null;
        int id = 0;
        int quantity = 0;

        this.mode = mode;

        itemList.clear();
        quantityColumn.clear();
        effectColumn.clear();
        for (int i = 0; i < k.player.inventory.size(); i++) {
            tuple = (Integer)k.player.inventory.elementAt(i);

            // 获取背包物品
            id = (tuple.intValue() >> 16); // id
            quantity = (tuple.intValue() & 0xffff); // 数量
            // Every inventory id must be in itemTable, or item.type throws.
            item = (Item)k.itemTable.get(new Integer(id));
            // All three columns get rows in the same order, so one index names the same item in
            // each.
            switch (mode) {
            case MODE_DEFENSE:
                if (item.type == 1) {
                    itemList.addItem(item.name, String.valueOf(id));
                    quantityColumn.addItem("x" + String.valueOf(quantity), "");
                    effectColumn.addItem("防+" + item.bonus, "");
                }
                break;
            case MODE_ATTACK:
                if (item.type == 2) {
                    itemList.addItem(item.name, String.valueOf(id));
                    quantityColumn.addItem("x" + String.valueOf(quantity), "");
                    effectColumn.addItem("攻+" + item.bonus, "");
                }
                break;
            }
        }
    }

    /************************************************处理按键 */
    public void handleAction(MenuWidget menu, int keyCode) {
        switch (keyCode) {
        case 1: // 上一项
            // Code 1 moves up and 6 moves down; the per-menu handling below also reacts to them.
            menu.setValue(menu.getValue() - 1);
            menu.update();
            break;
        case 6: // 下一项
            menu.setValue(menu.getValue() + 1);
            menu.update();
            break;
        }

        // 当前显示
        if (menu.name.equals("curitem")) {
            switch (keyCode) {
            case 1:
            case 6:
                if (equipSlots.getValue() == 0)
                    setMode(MODE_ATTACK);
                else if (equipSlots.getValue() == 1)
                    setMode(MODE_DEFENSE);
                refresh();
                break;

            // 装备选择
            case 21:
                // Focus moves to the item list only when it has entries.
                if (itemList.itemCount() == 0)
                    break; // 无需选择
                k.canvas.currentScreen = itemList; // 设置当前栏
                itemList.update();
                refresh();
                break;
            case 22: // 返回
                owner.returnTo(this);
                break;
            }
        }

        // 选择条目
        else if (menu.name.equals("item")) {
            switch (keyCode) {
            case 1:
                // Keeps the quantity and effect rows aligned with the item list row.
                quantityColumn.setValue(itemList.getValue());
                effectColumn.setValue(itemList.getValue());
                refresh();
                break;
            case 6:
                quantityColumn.setValue(itemList.getValue());
                effectColumn.setValue(itemList.getValue());
                refresh();
                break;

            // 选择确认 -> 使用当前条目
            case 21:
                useSelectedItem();
                // After use, focus returns to the slots.
                k.canvas.currentScreen = equipSlots;
                refresh();
                break;
            case 22: // 返回装备栏
                itemList.update();
                k.canvas.currentScreen = equipSlots;
                refresh();
                break;
            }
        }
        // Flushes after every key, whichever branch ran.
        k.canvas.flushGraphics();
    }

    public void slideIn() {
        equipButton.highlighted = false;
        equipButton.x = 180;
        // Slides the button in two 22 px steps, 180 to 158 to 136, with waitFrame(80L) after each
        // repaint.
        for (int i = 0; i < 2; i++) {
            FrameTimer.startMillis = System.currentTimeMillis();
            equipButton.x -= 22;
            refresh();
            k.canvas.flushGraphics();
            FrameTimer.waitFrame(80L);
        }
        equipButton.highlighted = true;
        refresh();

        k.canvas.currentScreen = equipSlots;
        equipSlots.update();
        k.canvas.flushGraphics();
    }
}
