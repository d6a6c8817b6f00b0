/*
 * Builds its widgets once in buildLayout. After that, each openSubMenu call fills the lists for
 * one mode, slides the chosen menu in and gives focus to it or to the item list. Key actions then
 * arrive in onResult, which changes the mode, the focused widget or the player's inventory and
 * money, and ends by flushing the screen. redraw repaints everything into the canvas back buffer
 * and rebuilds the lists through setMode each time, keeping the selected row. The mode, the canUse
 * flag and GameHost.gameCanvas.currentScreen are the state all handlers share.
 */
package GarraRia;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop and inventory screen. The main menu picks a mode, and the item list and its count or price
 * column are rebuilt for that mode from the shop's or the player's entries. Keys from every child
 * menu come back through onResult. Whichever widget is GameHost.gameCanvas.currentScreen is the
 * one drawn active.
 */
public class ShopScreen
        implements ResultListener, ItemTradeListener
{

    private Panel backgroundLayer;
    private ItemList mainMenu;
    private ItemList subMenu;
    private TextPanel infoPanel;
    /**
     * Second column beside itemList, filled by setMode in step with it, showing the count or the
     * price of the item on the same row.
     */
    private ItemList countList;
    private ItemList itemList;
    /**
     * Popup that applies the selected item to the player; it is opened only from the item list in
     * normal mode.
     */
    private ItemList useItemMenu;
    /**
     * Vertical offset of the 208-pixel design area, computed in buildLayout.
     */
    private int menuTop;
    /**
     * Cleared after an item is used. While false the item list shows no cursor, and the next key
     * reaching the item list sets it again and hides the use popup.
     */
    private boolean canUse;

    /**
     * Mode numbers also travel as menu item value strings and are read back with Byte.parseByte.
     */
    public static final byte MODE_ITEM_MENU = 1;
    public static final byte MODE_NORMAL = 2;
    public static final byte MODE_SPECIAL = 3;
    public static final byte MODE_MAGIC = 4;

    /**
     * MODE_ITEM_MENU and MODE_TRADE_MENU fill mainMenu with choices; the other modes are list
     * filters picked from those choices.
     */
    public static final byte MODE_TRADE_MENU = 5;
    public static final byte MODE_BUY = 6;
    public static final byte MODE_SELL = 7;

    /**
     * Source of the entries listed in buy and trade menu modes, so it must be set before either
     * mode is opened.
     */
    public Player2 shop;
    public Image menuImage;
    private byte mode;
    /**
     * Receives onResult(this) when the screen is left from the main menu, or from the item list in
     * magic mode.
     */
    public ResponseListener nextScreen;
    /**
     * When this is non-null, a confirmed trade is not applied by onItemTrade here.
     */
    public ItemTradeListener listener;

    public ShopScreen()
    {
        backgroundLayer = null;
        infoPanel = null;
        itemList = null;
        countList = null;
        useItemMenu = null;

        menuTop = 0;
        canUse = true;

        shop = null;
        menuImage = null;
        mode = ShopScreen.MODE_ITEM_MENU;
        nextScreen = null;
        listener = null;
    }

    /**
     * The layout is a 176x208 design area centred vertically. If getHeight() is 204, menuTop =
     * (204 - 208) / 2 = -2, so everything sits 2 pixels higher.
     */
    public void buildLayout()
    {
        // While currentScreen is null, GameScreen.keyPressed returns early, so key presses are
        // ignored while the widgets are built.
        GameHost.gameCanvas.currentScreen = null;

        menuTop = (GameHost.gameCanvas.getHeight() - 208) / 2;
        // The menus below take menuImage as their cursor, so it is loaded before them.
          if (menuImage == null)
        {
            menuImage = ResourceManager.loadImage("/res/menus.png");
        }

        // Both side menus are placed at 175, at the right screen edge, and only come into view
        // when openSubMenu slides one in to 136.
        mainMenu = new ItemList(175, 13 + menuTop, 45, 50);
        mainMenu.hasBackground=true;
        mainMenu.hasBorder = true;
        mainMenu.tag = "menu";
        mainMenu.cursorImage = menuImage;
        mainMenu.listener = this;

        subMenu = new ItemList(175, 13 + menuTop, 45, 30);
        subMenu.active = false;
        subMenu.hasBackground = true;
        subMenu.hasBorder = true;

        backgroundLayer = new Panel(0, menuTop, 176, 208);

        infoPanel = new TextPanel(16, menuTop + 140, 144, 50);
        infoPanel.textColor = 0xffffff;

        // itemList and countList share top and height and both show 4 rows, so row n of one lines
        // up with row n of the other.
        itemList = new ItemList(20, menuTop + 53, 48, 91);
        itemList.cursorGap = 5;
        itemList.visibleRows = 4;
        itemList.cursorImage = menuImage;
        itemList.tag = "item";
        itemList.fontStyle = 0;
        itemList.normalColor = 0x784000;
        itemList.focusColor = 0xff0000;
        itemList.listener = this;

        countList = new ItemList(87, menuTop + 53, 25, 91);
        countList.visibleRows = 4;
        countList.fontStyle = 0;
        countList.normalColor = 0x784000;
        countList.focusColor = 0xff0000;

        useItemMenu = new ItemList(55, 65 + menuTop, 87, 50);
        useItemMenu.tag = "itemuse";
        useItemMenu.active = false;
        useItemMenu.hasBackground = true;
        useItemMenu.hasBorder = true;
        useItemMenu.cursorImage = menuImage;
        
        // This menu has a single entry, so onResult treats index 0 as the use action.
        useItemMenu.addItem(GameHost.player.name, "1");
        useItemMenu.toggleSelection();
        useItemMenu.rowHeight = 30;
        useItemMenu.listener = this;
        // The text keyed player1 is rewritten after each use, so the popup shows the player's new
        // HP.
        useItemMenu.addText("player1", "HP" + GameHost.player.getHp(), 4, 21, (byte)0, 0xffe7b6, 0);
        useItemMenu.backgroundColor=0xffcda973;
         try
        {
            // tile maps hold one tile index byte per 16x16 cell
            InputStream input = null;
            input=Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
     
            // 13 rows of 11 cells of 16 pixels cover 176x208, the whole design area.
            for (int j = 0; j < 13; j++)
            {
                for (int i = 0; i < 11; i++)
                {
                    int index = input.read() & 0xff;
                    backgroundLayer.addImage(menuImage, i * 16, j * 16, index, 16, 16);
                }
            }
            input.close();

      input = Runtime.getRuntime().getClass().getResourceAsStream("/res/bg1.dat");
         // 3 rows of 9 cells fill 144x48 of the 144x50 info panel.
         for (int j = 0; j < 3; j++)
            {
                for (int i = 0; i < 9; i++)
                {
                    int index = input.read() & 0xff;
                    infoPanel.addImage(menuImage, i * 16, j * 16, index, 16, 16);
                }
            }
            input.close();
            
        }
        catch (Exception e)
        {
        }
        // These keys are used later: setMode rewrites the header keyed 2 to show price or count,
        // and redraw fills moneylab and money only in buy, sell and trade menu modes.
        backgroundLayer.addText("1", "\u540d\u79f0", 24, 36, (byte)1, 0xffc863, 0x784000);
        backgroundLayer.addText("2", "\u6570\u91cf", 90, 36, (byte)1, 0xffc863, 0x784000);
        backgroundLayer.addText("moneylab", "", 24, 18, (byte)1, 0xffc863, 0x784000);
        backgroundLayer.addText("money", "", 62, 18, (byte)0, 0x784000, 0);

    }
    
    
    /**
     * Applies one unit of a confirmed trade to GameHost.player. Buying with 100 money at a price
     * of 30 adds one item and leaves 70. Selling an item priced 25 removes one and adds 25 / 2 =
     * 12 by integer division. Other modes change nothing.
     */
    public void onItemTrade(Item item)
    {
        if (mode == ShopScreen.MODE_BUY)
        {
            // Money equal to the price is enough; only strictly less is refused, with a two-second
            // message.
            if (GameHost.player.money < item.price)
            {
                GameUtil.showMessage("\u94b1\u4e0d\u591f", GameHost.gameCanvas.backGraphics, 2000);
                return;
            }
            GameHost.player.addItem( item.getKey(), 1);
            GameHost.player.money -= item.price;
        }
        else if (mode == ShopScreen.MODE_SELL)
        {
            // special items cannot be sold
            if (item.type == Item.TYPE_SPECIAL) 
            {
                GameUtil.showMessage("\u4e0d\u80fd\u5356\u51fa\u7279\u6b8a\u9053\u5177", GameHost.gameCanvas.backGraphics, 2000);
                return;
            }
            GameHost.player.useItem(item.getKey(), 1);
            GameHost.player.money += item.price / 2;
        }
    }

    /**
     * Shared handler for every child menu, dispatched by menu.tag: "menu", "item", "itemuse" or
     * "confirm". Up and down move the index of whichever menu sent the action. Every path ends
     * with flushGraphics.
     */
    public void onResult(ItemList menu, int action)
    {


        // This step moves the sending menu before the tag branches run, so those branches already
        // see the new index.
        switch (action)
        {
            case -1:
                menu.moveSelection(menu.getSelected() - 1);
                menu.toggleSelection();
                break;

            case -2:
                menu.moveSelection(menu.getSelected() + 1);
                menu.toggleSelection();
                break;

        }
        if (menu.tag.equals("menu"))
        {
            switch (action)
            {
                case -1:
                case -2:
                    // Moving in the main menu previews the mode under the cursor, parsed from the
                    // mode number stored as that entry's value.
                    setMode(Byte.parseByte(mainMenu.getCheckedValues()[0]));
                    redraw();
                    break;
                case -6:
                    openSubMenu(Byte.parseByte(mainMenu.getCheckedValues()[0]));
                    break;
                case -7:
                    nextScreen.onResult(this);
                    break;
            }
        }     
        else if (menu.tag.equals("item"))
        {
            // The first key after an item use re-enables the cursor and hides the use popup, then
            // is handled as usual below.
            if (!canUse)
            {
                canUse = true;
                useItemMenu.active = false;
                redraw();
            }

            switch (action)
            {
                case -1:
                    // itemList was already moved by the first switch; the count column is set to
                    // the same row.
                    countList.moveSelection(itemList.getSelected());
                    redraw();
                    break;
                case -2:
                    countList.moveSelection(itemList.getSelected());
                    redraw();
                    break;
                case -7:
                    // Magic mode leaves the screen directly; the other modes give focus back to
                    // the main menu.
                    if (mode == ShopScreen.MODE_MAGIC)
                    {
                        nextScreen.onResult(this);
                    }
                    else
                    {
                        mainMenu.active = true;
                        this.subMenu.active = false;
                        GameHost.gameCanvas.currentScreen = mainMenu;
                        redraw();
                    }
                    break;
                case -6:
                    String[] selection = menu.getCheckedLabels();
                    // Nothing checked, as with an empty list, leaves nothing to act on.
                    if (selection.length == 0)
                    {
                        break;
                    }

                    String[] selectedIds = itemList.getCheckedValues();
                    if (selectedIds.length != 0 && (mode == ShopScreen.MODE_BUY || mode == ShopScreen.MODE_SELL))
                    {
                        // The confirmation popup is built fresh each time and is held only through
                        // currentScreen. Its tag routes its keys to the "confirm" branch.
                        ItemList confirmBox = new ItemList(30, 40, 100, 50);
                        confirmBox.tag = "confirm";
                        confirmBox.paddingX = 25;
                        confirmBox.paddingY = 20;
                        confirmBox.backgroundColor = 0xff784000;
                        confirmBox.cursorImage = menuImage;
                        confirmBox.showCursor = true;
                        confirmBox.hasBackground = true;
                        confirmBox.hasBorder = true;
                        confirmBox.rowHeight = 40;
                        confirmBox.layoutMode = ItemList.LAYOUT_HORIZONTAL;
                        if (mode == ShopScreen.MODE_BUY)
                        {
                            confirmBox.addText("", "\u786e\u5b9a\u8d2d\u4e70\u5417?", 8, 5, (byte)0, 0xffffff, 0);
                        }
                        else if (mode == ShopScreen.MODE_SELL)
                        {
                            confirmBox.addText("", "\u786e\u5b9a\u5356\u51fa\u5417?", 8, 5, (byte)0, 0xffffff, 0);
                        }

                        confirmBox.addItem("\u662f","yes");
                        confirmBox.addItem("\u5426","no");
                        confirmBox.toggleSelection();
                        confirmBox.listener = this;

                        GameHost.gameCanvas.currentScreen = confirmBox;
                        redraw();

                        // redraw does not paint this popup, so it is painted after redraw to
                        // appear on top.
                        confirmBox.paint();
                        break;
                    }

                    // Only normal items can be used from this screen.
                    if (mode != ShopScreen.MODE_NORMAL)
                    {
                        GameUtil.showMessage("\u4e0d\u80fd\u4f7f\u7528", GameHost.gameCanvas.backGraphics, 2000);
                        break;
                    }
                    // With HP already at maximum the use popup is not opened.
                    if (GameHost.player.getHp() == GameHost.player.getMaxHp())
                    {
                        GameUtil.showMessage("HP\u5df2\u6ee1", GameHost.gameCanvas.backGraphics, 2000);
                        break;
                    }
                    // Giving the popup focus makes redraw show its cursor.
                    useItemMenu.active = true;
                    GameHost.gameCanvas.currentScreen = useItemMenu;
                    redraw();
                    break;
            }
        }
        else if (menu.tag.equals("itemuse"))
        {
            // redraw sets showCursor on this menu only while it is currentScreen. When it is unset,
            // any key closes it and returns focus to the item list.
            if (!menu.showCursor)
            {
                menu.active = false;
                GameHost.gameCanvas.currentScreen = itemList;
                redraw();
            }
            else
            {
                switch (action)
                {
                    case -1:
                    case -2:
                        redraw();
                        break;
                    case -7:
                        menu.active = false;
                        GameHost.gameCanvas.currentScreen = itemList;
                        redraw();
                        break;
                    case -6:
                        String[] selectedIds = itemList.getCheckedValues();
                        // Only index 0 triggers a use; the item comes from the checked row of
                        // itemList, not from this menu.
                        if (menu.getSelected() == 0)
                        {
                            // itemsById is keyed by Integer item id, parsed from the selected
                            // value string.
                            Item item = (Item) GameHost.itemsById.get(new Integer(Integer.parseInt(selectedIds[0])));
                            // The effect is applied first, the HP text is refreshed, and only then
                            // is one unit removed from the inventory.
                            item.use(GameHost.player, GameHost.player);
                            useItemMenu.getText("player1")[0] = "HP" + GameHost.player.getHp();
                            GameHost.player.useItem(Integer.parseInt(selectedIds[0]), 1);
                            // Focus returns to the item list, but the popup stays active and shows
                            // the new HP until the next key there resets canUse.
                            canUse = false;
                            GameHost.gameCanvas.currentScreen = itemList;

                        }
                        redraw();
                        break;
                }
            }
        }
        else if (menu.tag.equals("confirm"))
        {

            switch (action)
            {

                // The confirm box lays out its two choices horizontally, and these actions step
                // between them.
                case -3:
                    menu.moveSelection(menu.getSelected() - 1);
                    menu.toggleSelection();
                    redraw(); 
                    menu.paint();
                    break;

                case -4:
                    menu.moveSelection(menu.getSelected() + 1);
                    menu.toggleSelection();
                    redraw();
                    menu.paint();
                    break;
                case -6:
                    // Index 0 is the first choice added, the entry with value yes.
                    if (menu.getSelected() == 0)
                    {
                        String[] selectedIds = itemList.getCheckedValues();
                        Item item = (Item) GameHost.itemsById.get(new Integer(Integer.parseInt(selectedIds[0])));
                        // The trade is applied here only when no external listener is set.
                        if (listener == null)
                        {
                            onItemTrade(item);
                        }
                    }
                    // After the choice, focus returns to itemList and nothing else refers to the
                    // box, so the redraw below no longer shows it.
                    menu.active = false;
                    GameHost.gameCanvas.currentScreen = itemList;
                    redraw();
                    break;
                case -7:
                    // The box is not deactivated here, but it vanishes anyway because redraw never
                    // paints it.
                    GameHost.gameCanvas.currentScreen = itemList;
                    redraw();
                    break;

            }


        }

        // Every branch only draws into the back buffer, so this single flush puts the result of
        // any action on the display.
        GameHost.gameCanvas.flushGraphics();

    }
 

    public void redraw()
    {

        Graphics g = GameHost.gameCanvas.backGraphics;
        // The whole back buffer is cleared to black before any widget paints.
        GameHost.gameCanvas.backGraphics.setClip(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());

        // Money is shown only while trading; in other modes both labels are blanked.
        if (mode == ShopScreen.MODE_BUY || mode == ShopScreen.MODE_TRADE_MENU || mode == ShopScreen.MODE_SELL)
        {
            backgroundLayer.getText("moneylab")[0] = "\u91d1\u94b1";
            backgroundLayer.getText("money")[0] = String.valueOf(GameHost.player.money);
        }
        else
        {
            backgroundLayer.getText("moneylab")[0] = "";
            backgroundLayer.getText("money")[0] = "";
        }

        // All showCursor flags are cleared, and only the widget that is currentScreen gets its flag
        // back, so at most one is highlighted.
        mainMenu.showCursor = false;
        itemList.showCursor = false;
        useItemMenu.showCursor = false;

        // rebuild the lists but keep the selected row
        int row = itemList.getSelected();
        // setMode clears and refills both lists, which picks up counts changed by a trade or a
        // use; restoring row keeps the cursor where it was.
        setMode(mode);
        itemList.moveSelection(row);
        itemList.toggleSelection();

        countList.moveSelection(row);

        if (mainMenu == GameHost.gameCanvas.currentScreen || this == GameHost.gameCanvas.currentScreen)
        {
            mainMenu.showCursor = true;
        }
        else if (itemList == GameHost.gameCanvas.currentScreen)
        {
            // After a use, the item list keeps focus without a cursor until canUse is set again.
            if (canUse)
            {
                itemList.showCursor = true;
            }
        }
        else if (useItemMenu == GameHost.gameCanvas.currentScreen)
        {
            useItemMenu.showCursor = true;
        }

        // Paint order decides stacking: background first, then the lists and info text, with the
        // menus and the use popup last, on top.
        backgroundLayer.paint();
        itemList.paint();
        countList.paint();

        // With no row checked, the info panel keeps whatever description it last held.
        String[] selectedIds = itemList.getCheckedValues();
        if (selectedIds.length != 0)
        {
            Item item = (Item) GameHost.itemsById.get(new Integer(Integer.parseInt(selectedIds[0])));
            infoPanel.setText(item.description);
        }
        
        infoPanel.paint();
        mainMenu.paint();
        subMenu.paint();
        useItemMenu.paint();

    }

    /**
     * Sets the mode and refills both lists. Buy and trade menu list the shop's entries with
     * prices. Other modes list the player's entries with counts, filtered by type: normal heal
     * items, magic, special, and sell takes everything except special items. Every id in the
     * entries must be present in GameHost.itemsById.
     */
    public void setMode(byte mode)
    {
        this.mode = mode;
        if (mode == ShopScreen.MODE_BUY || mode == ShopScreen.MODE_TRADE_MENU)
        {
            backgroundLayer.getText("2")[0] = "\u4ef7\u683c";
        }
        else
        {
            backgroundLayer.getText("2")[0] = "\u6570\u91cf";
        }
        itemList.clear();
        countList.clear();
        Vector items;
        if (mode == ShopScreen.MODE_BUY || mode == ShopScreen.MODE_TRADE_MENU)
        {
            items = shop.items;
        }
        else
        {
            items = GameHost.player.items;
        }

        // MODE_ITEM_MENU has no case below, so in that mode both lists stay empty.
        for (int i = 0; i < items.size(); i++)
        {
            // each entry packs the item id in the high 16 bits and the count in the low 16 bits
            Integer entry = (Integer) items.elementAt(i);
            // For example, an entry of 327683 is 5 << 16 | 3, giving id 5 and count 3.
            int id = entry.intValue() >> 16;
            int count = entry.intValue() & 0xffff;
            Item item = (Item) GameHost.itemsById.get(new Integer(id));

            switch (mode)
            {
                case ShopScreen.MODE_NORMAL:
                    if (item.type == Item.TYPE_HEAL)
                    {
                        itemList.addItem(item.name, String.valueOf(id));
                        countList.addItem(String.valueOf(count),"");
                    }
                    break;
                case ShopScreen.MODE_MAGIC:
                    if (item.type == Item.TYPE_MAGIC)
                    {
                        itemList.addItem(item.name, String.valueOf(id));
                        countList.addItem(String.valueOf(count), "");
                    }
                    break;
                case ShopScreen.MODE_SPECIAL:
                    if (item.type == Item.TYPE_SPECIAL)
                    {
                        itemList.addItem(item.name, String.valueOf(id));
                        countList.addItem(String.valueOf(count), "");
                    }
                    break;
                case ShopScreen.MODE_BUY:
                // Shop entries show the price in the second column; their packed count is not
                // shown.
                case ShopScreen.MODE_TRADE_MENU:
                    itemList.addItem(item.name, String.valueOf(id));
                    countList.addItem(String.valueOf(item.price),"");
                    break;
                // Selling lists every owned item except special ones, matching the refusal in
                // onItemTrade.
                case ShopScreen.MODE_SELL:
                    if (item.type != Item.TYPE_SPECIAL)
                    {
                        itemList.addItem(item.name, String.valueOf(id));
                        countList.addItem(String.valueOf(count), "");
                    }
                    break;
            }
        }
    }

    /**
     * Opens a mode picked from the main menu, or one of the two top-level menus. A leaf mode
     * activates subMenu with a single entry naming the mode, fills the lists and ends with focus
     * on itemList. A top-level mode refills mainMenu with its choices and ends with focus on
     * mainMenu.
     */
    public void openSubMenu(int mode)
    {
        ItemList menu = null;

        mainMenu.active = false;
        subMenu.active = false;

        if (mode == ShopScreen.MODE_MAGIC)
        {
            subMenu.active = true;
            this.setMode(ShopScreen.MODE_MAGIC);
            menu = subMenu;

            itemList.toggleSelection();
            // subMenu holds one entry at a time; the old entry is replaced by the label of the
            // mode being opened.
            subMenu.removeItem(0);
            subMenu.addItem("\u9b54\u6cd5",String.valueOf(MODE_MAGIC));
            subMenu.toggleSelection();

        }

        else if (mode == ShopScreen.MODE_NORMAL)
        {
            subMenu.active = true;
            this.setMode(ShopScreen.MODE_NORMAL);
            menu = subMenu;
            itemList.toggleSelection();
            subMenu.removeItem(0);
            subMenu.addItem("\u666e\u901a",String.valueOf(MODE_NORMAL));
            subMenu.toggleSelection();

        }
        else if (mode == ShopScreen.MODE_SPECIAL)
        {
            subMenu.active = true;
            this.setMode(ShopScreen.MODE_SPECIAL);
            menu = subMenu;
            itemList.toggleSelection();
            subMenu.removeItem(0);
            subMenu.addItem("\u7279\u6b8a",String.valueOf(MODE_SPECIAL));
            subMenu.toggleSelection();

        }
        else if (mode == ShopScreen.MODE_BUY)
        {
            subMenu.active = true;
            this.setMode(ShopScreen.MODE_BUY);
            menu = subMenu;
            itemList.toggleSelection();
            subMenu.removeItem(0);
            subMenu.addItem("\u4e70\u5165",String.valueOf(MODE_BUY));
            subMenu.toggleSelection();

        }
        else if (mode == ShopScreen.MODE_SELL)
        {
            subMenu.active = true;
            this.setMode(ShopScreen.MODE_SELL);
            menu = subMenu;
            itemList.toggleSelection();
            subMenu.removeItem(0);
            subMenu.addItem("\u5356\u51fa",String.valueOf(MODE_SELL));
            subMenu.toggleSelection();

        }
        else if (mode == ShopScreen.MODE_ITEM_MENU)
        {

            mainMenu.active = true;
            mainMenu.clear();
            // The list starts on normal items to match the first entry.
            mainMenu.addItem("\u4e00\u822c",String.valueOf(MODE_NORMAL));
            mainMenu.addItem("\u7279\u6b8a",String.valueOf(MODE_SPECIAL));
            mainMenu.toggleSelection();
            menu = mainMenu;
            this.setMode(ShopScreen.MODE_NORMAL);
        }
        else if (mode == ShopScreen.MODE_TRADE_MENU)
        {
            mainMenu.active = true;
            mainMenu.clear();
            mainMenu.addItem("\u4e70\u5165",String.valueOf(MODE_BUY));
            mainMenu.addItem("\u5356\u51fa",String.valueOf(MODE_SELL));
            mainMenu.toggleSelection();
            menu = mainMenu;


            // Trade menu mode lists the shop's stock with prices, as buy does, while the cursor is
            // still in mainMenu.
            this.setMode(ShopScreen.MODE_TRADE_MENU);
        }
        // slide the opened menu in
        menu.left = 180;
        // Two steps of 22 pixels, about 80 ms apart: left goes 180, 158, 136. Each frame is
        // flushed because redraw only fills the back buffer.
        for (int i = 0; i < 2; i++)
        {
            GameUtil.waitStartTime = System.currentTimeMillis();
            menu.left -= 22;
            this.redraw();
            GameHost.gameCanvas.flushGraphics();
            GameUtil.waitRemaining(80);
        }
        if (mode == ShopScreen.MODE_ITEM_MENU || mode == ShopScreen.MODE_TRADE_MENU)
        {
            GameHost.gameCanvas.currentScreen = mainMenu;
        }
        else
        {
            GameHost.gameCanvas.currentScreen = itemList;
        }
        // A last redraw shows the cursor of the newly focused widget; the flush at the end of
        // onResult puts it on the display.
        redraw();
    }
}
