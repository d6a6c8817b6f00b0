/*
 * Shows the equipment screen: a tiled backdrop with a portrait and the player's attack and
 * defense, a two-row slot list (weapon, armor), and three aligned columns listing matching
 * inventory items by name, quantity and effect. buildUi creates all six widgets and must run
 * first. setMode refills the columns for one item type, and refresh clears the back buffer and
 * repaints everything from the current player state. Key presses arrive through onResult, which
 * moves focus between equipSlots and itemList by setting GameHost.gameCanvas.currentScreen;
 * slideIn animates the button in and hands focus to the slot list.
 */
package GarraRia;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class EquipMenu implements ResultListener {
    private Panel background = null;
    private ItemList equipSlots = null;
    private ItemList equipButton = null;
    /**
     * itemList, quantityColumn and effectColumn are parallel: setMode adds one row to all three
     * for each matching inventory entry, so a row index names the same item in each, which lets
     * onResult move the other two to itemList's selection.
     */
    private ItemList itemList = null;
    private ItemList quantityColumn = null;
    private ItemList effectColumn = null;

    /**
     * Centers the 208-pixel-tall panel vertically; on a 240-pixel canvas it is (240 - 208) / 2 =
     * 16, and every widget's y is measured from it.
     */
    private int menuTop = 0; // 页的上面
    public Image menuImage = null;

    /**
     * setMode keeps Item.TYPE_WEAPON entries for MODE_ATTACK and Item.TYPE_ARMOR entries for
     * MODE_DEFENSE; any other value, DEFAULT_STATE included, leaves the columns empty.
     */
    public static final byte MODE_ATTACK = 2;
    public static final byte DEFAULT_STATE = 0;
    public static final byte MODE_DEFENSE = 1;

    public byte mode = MODE_DEFENSE;
    public ResponseListener owner = null;

    public static final int SHADOW_COLOR = 0x784000;
    public static final int TEXT_COLOR = 0xffc863;

    public EquipMenu() {
    }

    /**********************************************构建UI */
    public void buildUi() {
        // Must run before setMode, refresh, onResult or slideIn, which all use the widgets made
        // here; it ends by filling the columns with weapons to match slot 0.
        menuTop = (GameHost.gameCanvas.getHeight() - 208) / 2;
        // The widgets and the backdrop tiles below draw from menuImage, so it is loaded before them.
        if (menuImage == null)
            menuImage = ResourceManager.loadImage("/res/menus.png");

        // 按钮
        equipButton = new ItemList(175, menuTop + 13, 45, 30);
        equipButton.hasBackground = true;
        equipButton.hasBorder = true;
        equipButton.addItem("装备", "");
        equipButton.toggleSelection();

        // 区域
        background = new Panel(0, menuTop, 176, 208);
        equipSlots = new ItemList(18, menuTop + 67, 87, 27);
        equipSlots.tag = "curitem";
        equipSlots.cursorImage = menuImage;
        // Slot index 0 selects the weapon list (MODE_ATTACK) and index 1 the armor list
        // (MODE_DEFENSE).
        equipSlots.addItem("武器", String.valueOf(Item.TYPE_WEAPON));
        equipSlots.addItem("防具", String.valueOf(Item.TYPE_ARMOR));
        // Placeholder texts for the equipped weapon and armor names (x 37) and their bonuses (x
        // 97), at y 6 and 26 inside the slot list; refresh fills them.
        equipSlots.addText("wq", "", 37, 6, (byte) 0, 0, 0);
        equipSlots.addText("fj", "", 37, 26, (byte) 0, 0, 0);
        equipSlots.addText("wqeff", "", 97, 6, (byte) 0, 0, 0);
        equipSlots.addText("fjeff", "", 97, 26, (byte) 0, 0, 0);
        equipSlots.listener = this;

        itemList = new ItemList(20, menuTop + 110, 52, 72);
        itemList.cursorGap = 5;
        itemList.visibleRows = 4;
        itemList.cursorImage = menuImage;
        // onResult tells the two focusable lists apart by tag, "curitem" for the slots and "item"
        // here; each row's value is the item id as a decimal string.
        itemList.tag = "item";
        itemList.fontStyle = 0;
        itemList.normalColor = 0;
        itemList.focusColor = 0xff0000;
        itemList.listener = this;
        quantityColumn = new ItemList(83, menuTop + 110, 25, 72);
        quantityColumn.visibleRows =4;
        quantityColumn.fontStyle = 0;
        quantityColumn.normalColor = 0;

        effectColumn = new ItemList(108, menuTop + 110, 58, 72);
        effectColumn.visibleRows = 4;
        effectColumn.cursorImage = menuImage;
        effectColumn.fontStyle = 0;
        effectColumn.normalColor = 0;

        // 背景图块
        InputStream mainBgStream, bg2Stream;
        // A missing resource gives a null stream, and that or any read failure ends the tiling
        // silently, keeping only the tiles added so far.
        try {
            mainBgStream = Runtime.getRuntime().getClass().
                getResourceAsStream("/res/mainbg.dat");
            int count = 0;
            // 13 rows of 11 tiles at 16 pixels make 176 by 208, the whole panel; each byte is a
            // tile index into menuImage, read row by row, and a short file gives read() -1, which
            // the mask turns into 255.
            for (int row = 0; row < 13; row++) {
                for (int col = 0; col < 11; col++) {
                    int tile = mainBgStream.read() & 0xff;
                    background.addImage(menuImage, col * 16, row * 16,
                                        tile, 16, 16);
                }
            }
            mainBgStream.close();

            bg2Stream = Runtime.getRuntime().getClass().
               getResourceAsStream("/res/bg2.dat");
            // A second 9 by 5 block, 144 by 80 pixels, is laid at 17,111, the same area as the
            // item, quantity and effect columns that begin at x 20 and menuTop + 110.
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 9; col++) {
                    int tile = bg2Stream.read() & 0xff;
                    background.addImage(menuImage, 17 + col * 16, 111 + row * 16,
                                        tile, 16, 16);
                }
            }
            bg2Stream.close();
        }
        catch (Exception e) {}

        // 头像
        Image face = ResourceManager.loadImage("/res/face1.png");
        background.addImage(face, 15, 15, 0, 60, 60);

        // 此角色资料
        background.addText("name", GameHost.player.name, 67, 15,
                           (byte) 1, TEXT_COLOR, SHADOW_COLOR);
        background.addText("damlab", "攻击", 67, 35,
                           (byte) 1, TEXT_COLOR, SHADOW_COLOR);
        background.addText("dam", "", 102, 35, (byte) 0, 0, 0);
        background.addText("armorlab", "防御", 67, 55,
                           (byte) 1, TEXT_COLOR, SHADOW_COLOR);
        background.addText("arm", "", 102, 55, (byte) 0, 0, 0);
        setMode(MODE_ATTACK);
    }

    /* 使用条目 */
    private void useSelectedItem() {
        // Takes the first checked row's value, the item id string set by setMode, and applies that
        // item with the player as both user and target; with no row checked it returns without
        // effect.
        String[] targetIds = null;
        String id = null;

        targetIds = itemList.getCheckedValues();
        if (targetIds.length == 0)
            return;
        id = targetIds[0];

        // 对玩家使用该物品
        Item item = (Item)GameHost.itemsById.get(new Integer(Integer.parseInt(id)));
        item.use(GameHost.player, GameHost.player);
    }

    /******************************************刷新效果 */
    public void refresh() {
        Item item = null;
        // The whole back buffer is cleared to black each time, so every widget must be repainted
        // below.
        GameHost.gameCanvas.backGraphics.setClip(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
        GameHost.gameCanvas.backGraphics.setColor(0);
        GameHost.gameCanvas.backGraphics.fillRect(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
        // player.weaponItem is an item id; when itemsById has no entry for it, both slot texts are
        // blanked instead of keeping old values.
        item = (Item)GameHost.itemsById.get(new Integer(GameHost.player.weaponItem));
        if (item != null) {
            equipSlots.getText("wq")[0] = item.name;
            equipSlots.getText("wqeff")[0] = "攻+" + String.valueOf(item.value);
        } else {
            equipSlots.getText("wq")[0] = "";
            equipSlots.getText("wqeff")[0] = "";
        }

        item = (Item)GameHost.itemsById.get(new Integer(GameHost.player.armorItem));
        if (item != null) {
            equipSlots.getText("fj")[0] = item.name;
            equipSlots.getText("fjeff")[0] = "防+" + String.valueOf(item.value);
        } else {
            equipSlots.getText("fj")[0] = "";
            equipSlots.getText("fjeff")[0] = "";
        }

        background.getText("dam")[0] = String.valueOf(
            GameHost.player.getCurDamage());
        background.getText("arm")[0] = String.valueOf(
            GameHost.player.getCurArmor());

        // 标记当前焦点所在的栏
        equipSlots.showCursor = false;
        itemList.showCursor = false;
        quantityColumn.showCursor = false;
        effectColumn.showCursor = false;
        equipButton.showCursor = false;
        // At most one of equipSlots or itemList shows a cursor; the slots also count as focused
        // while currentScreen is this menu itself.
        if (equipSlots == GameHost.gameCanvas.currentScreen || this == GameHost.gameCanvas.currentScreen)
            equipSlots.showCursor = true;
        else if (itemList == GameHost.gameCanvas.currentScreen)
            itemList.showCursor = true;

        background.paint();
        equipSlots.paint();
        itemList.paint();
        quantityColumn.paint();
        effectColumn.paint();
        equipButton.paint();
    }

    /*********************************************重设条目类型 */
    public void setMode(byte mode) {
        // 背包所有物品
        Integer entry = null;
        Item item = null;
        int id = 0;
        int quantity = 0;

        // Rebuilds the three columns from scratch and does not repaint, so callers follow it with
        // refresh.
        this.mode = mode;

        itemList.clear();
        quantityColumn.clear();
        effectColumn.clear();
        for (int i = 0; i < GameHost.player.items.size(); i++) {
            entry = (Integer)GameHost.player.items.elementAt(i);

            // 获取背包物品
            id = (entry.intValue() >> 16); // id
            // Each inventory entry packs the item id in the high 16 bits and the count in the low
            // 16: 0x00050003 gives id 5, quantity 3.
            quantity = (entry.intValue() & 0xffff); // 数量
            // Every inventory id must be in itemsById, or item.type throws.
            item = (Item)GameHost.itemsById.get(new Integer(id));
            switch (mode) {
            case MODE_DEFENSE:
                if (item.type == Item.TYPE_ARMOR) {
                    itemList.addItem(item.name, String.valueOf(id));
                    quantityColumn.addItem("x" + String.valueOf(quantity), "");
                    effectColumn.addItem("防+" + item.value, "");
                }
                break;
            case MODE_ATTACK:
                if (item.type == Item.TYPE_WEAPON) {
                    itemList.addItem(item.name, String.valueOf(id));
                    quantityColumn.addItem("x" + String.valueOf(quantity), "");
                    effectColumn.addItem("攻+" + item.value, "");
                }
                break;
            }
        }
    }

    /************************************************处理按键 */
    public void onResult(ItemList menu, int keyCode) {
        // The sending list's selection moves before the tag-specific handling runs, so that
        // handling already sees the new index.
        switch (keyCode) {
        case -1: // 上一项
            // Code -1 moves up and -2 moves down; the per-menu handling below also reacts to them.
            menu.moveSelection(menu.getSelected() - 1);
            menu.toggleSelection();
            break;
        case -2: // 下一项
            menu.moveSelection(menu.getSelected() + 1);
            menu.toggleSelection();
            break;
        }

        // 当前显示
        if (menu.tag.equals("curitem")) {
            switch (keyCode) {
            case -1:
            case -2:
                // Slot 0 switches the columns to weapons and slot 1 to armor, then the screen is
                // redrawn with the new lists.
                if (equipSlots.getSelected() == 0)
                    setMode(MODE_ATTACK);
                else if (equipSlots.getSelected() == 1)
                    setMode(MODE_DEFENSE);
                refresh();
                break;

            // 装备选择
            case -6:
                // Focus moves to itemList only when it has rows; an empty list keeps focus on the
                // slots.
                if (itemList.getCount() == 0)
                    break; // 无需选择
                GameHost.gameCanvas.currentScreen = itemList; // 设置当前栏
                itemList.toggleSelection();
                refresh();
                break;
            case -7: // 返回
                owner.onResult(this);
                break;
            }
        }

        // 选择条目
        else if (menu.tag.equals("item")) {
            switch (keyCode) {
            case -1:
                // Keeps the quantity and effect columns on the same row as itemList, whose
                // selection has already moved.
                quantityColumn.moveSelection(itemList.getSelected());
                effectColumn.moveSelection(itemList.getSelected());
                refresh();
                break;
            case -2:
                quantityColumn.moveSelection(itemList.getSelected());
                effectColumn.moveSelection(itemList.getSelected());
                refresh();
                break;

            // 选择确认 -> 使用当前条目
            case -6:
                // The chosen item is applied and focus returns to the slots; the columns are not
                // rebuilt here.
                useSelectedItem();
                GameHost.gameCanvas.currentScreen = equipSlots;
                refresh();
                break;
            case -7: // 返回装备栏
                itemList.toggleSelection();
                GameHost.gameCanvas.currentScreen = equipSlots;
                refresh();
                break;
            }
        }
        // Every key ends with a flush, so the back buffer drawn by refresh reaches the screen.
        GameHost.gameCanvas.flushGraphics();
    }

    /**
     * Runs after buildUi: animates the button in from x 180, then shows its cursor and gives the
     * slot list focus.
     */
    public void slideIn() {
        equipButton.showCursor = false;
        equipButton.left = 180;
        // Slides the button in two 22 px steps, 180 to 158 to 136, with waitRemaining(80L) after each
        // repaint.
        for (int i = 0; i < 2; i++) {
            GameUtil.waitStartTime = System.currentTimeMillis();
            equipButton.left -= 22;
            refresh();
            GameHost.gameCanvas.flushGraphics();
            GameUtil.waitRemaining(80L);
        }
        equipButton.showCursor = true;
        refresh();

        GameHost.gameCanvas.currentScreen = equipSlots;
        equipSlots.toggleSelection();
        GameHost.gameCanvas.flushGraphics();
    }
}
