package GarraRia;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop and inventory screen. The main menu picks a mode, and the item list and its count or price
 * column are rebuilt for that mode from the shop's or the player's entries. Keys from every child
 * menu come back through handleAction. Whichever widget is GameManager.canvas.currentScreen is the
 * one drawn active.
 */
public class ShopScreen
        implements ActionListener, ItemListener
{

    private BackdropPanel backgroundLayer;
    private MenuWidget mainMenu;
    private MenuWidget subMenu;
    private BackdropPanel infoPanel;
    private MenuWidget countList;
    private MenuWidget itemList;
    private MenuWidget useItemMenu;
    private int menuTop;
    private boolean canUse;

    /**
     * Mode numbers also travel as menu item value strings and are read back with Byte.parseByte,
     * so the values "2", "3", "6" and "7" in openSubMenu must equal these constants.
     */
    public static final byte MODE_ITEM_MENU = 1;
    public static final byte MODE_NORMAL = 2;
    public static final byte MODE_SPECIAL = 3;
    public static final byte MODE_MAGIC = 4;

    public static final byte MODE_TRADE_MENU = 5;
    public static final byte MODE_BUY = 6;
    public static final byte MODE_SELL = 7;

    public Player shop;
    public Image menuImage;
    private byte mode;
    public GameScreen nextScreen;
    public ItemListener listener;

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
     * The layout is a 176x208 design area centred vertically. With getHeight() at 204, menuTop =
     * (204 - 208) / 2 = -2, so everything sits 2 pixels higher.
     */
    public void buildLayout()
    {
        // While currentScreen is null, GameView.keyPressed returns early, so key presses are
        // ignored while the widgets are built.
        GameManager.canvas.currentScreen = null;

        menuTop = (GameManager.canvas.getHeight() - 208) / 2;

        mainMenu = new MenuWidget(175, 13 + menuTop, 45, 50);
        mainMenu.focusable=true;
        mainMenu.cyclic = true;
        mainMenu.name = "menu";
        mainMenu.image = menuImage;
        mainMenu.actionListener = this;

        subMenu = new MenuWidget(175, 13 + menuTop, 45, 30);
        subMenu.shown = false;
        subMenu.focusable = true;
        subMenu.cyclic = true;

        backgroundLayer = new BackdropPanel(0, menuTop, 176, 208);

        infoPanel = new BackdropPanel(16, menuTop + 140, 144, 50);
        infoPanel.color = 0xffffff;

        // The item list and countList share the same top and 4 rows, so row i of one lines up with
        // row i of the other. countList's index is kept in step by hand.
        itemList = new MenuWidget(20, menuTop + 53, 48, 91);
        itemList.columns = 5;
        itemList.rows = 4;
        itemList.image = menuImage;
        itemList.name = "item";
        itemList.style = GameView.STYLE_PLAIN;
        itemList.normalColor = 0x784000;
        itemList.selectedColor = 0xff0000;
        itemList.actionListener = this;

        countList = new MenuWidget(87, menuTop + 53, 25, 91);
        countList.rows = 4;
        countList.style = GameView.STYLE_PLAIN;
        countList.normalColor = 0x784000;
        countList.selectedColor = 0xff0000;

        useItemMenu = new MenuWidget(55, 65 + menuTop, 87, 50);
        useItemMenu.name = "itemuse";
        useItemMenu.shown = false;
        useItemMenu.focusable = true;
        useItemMenu.cyclic = true;
        useItemMenu.image = menuImage;
        
        // This menu has a single entry, so handleAction treats index 0 as the use action.
        useItemMenu.addItem(GameManager.player.useLabel, "1");
        useItemMenu.layout();
        useItemMenu.spacing = 30;
        useItemMenu.actionListener = this;
        // The "player1" text is rewritten after an item is used, so the key must stay the same in
        // both places.
        useItemMenu.addText("player1", "HP" + GameManager.player.getMaxHp(), 4, 21, GameView.STYLE_PLAIN, 0xffe7b6, 0);
        useItemMenu.backColor=0xffcda973;
          if (menuImage == null)
        {
            menuImage = ResourceLoader.loadImage("/res/menus.png");
        }
         try
        {
            // tile maps hold one tile index byte per 16x16 cell
            InputStream input = null;
            input=Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
     
            // 11 columns by 13 rows of 16-pixel tiles is 143 bytes, covering 176x208.
            for (int j = 0; j < 13; j++)
            {
                for (int i = 0; i < 11; i++)
                {
                    // read() returns -1 at end of stream, and the mask turns that into index 255.
                    int index = input.read() & 0xff;
                    backgroundLayer.drawTile(menuImage, i * 16, j * 16, index, 16, 16);
                }
            }
            input.close();

      input = Runtime.getRuntime().getClass().getResourceAsStream("/res/bg1.dat");
         // 9 columns by 3 rows is 27 bytes, covering 144x48 inside the 144x50 info panel.
         for (int j = 0; j < 3; j++)
            {
                for (int i = 0; i < 9; i++)
                {
                    int index = input.read() & 0xff;
                    infoPanel.drawTile(menuImage, i * 16 + 5-5, j * 16 +2-2, index, 16, 16);
                }
            }
            input.close();
            
        }
        catch (Exception e)
        {
        }
        // setMode rewrites label "2", and redraw rewrites "moneylab" and "money", so these keys
        // must match there.
        backgroundLayer.addLabel("1", "\u540d\u79f0", 24, 36, GameView.STYLE_OUTLINED, 0xffc863, 0x784000);
        backgroundLayer.addLabel("2", "\u6570\u91cf", 90, 36, GameView.STYLE_OUTLINED, 0xffc863, 0x784000);
        backgroundLayer.addLabel("moneylab", "", 24, 18, GameView.STYLE_OUTLINED, 0xffc863, 0x784000);
        backgroundLayer.addLabel("money", "", 62, 18, GameView.STYLE_PLAIN, 0x784000, 0);

    }
    
    
    /**
     * Buying adds one unit at full price; money equal to the price is allowed and leaves 0.
     * Selling removes one unit for half price with integer division, e.g. price 15 gives 7. Any
     * other mode does nothing.
     */
    public void tradeItem(Item item)
    {
        if (mode == ShopScreen.MODE_BUY)
        {
            if (GameManager.player.money < item.price)
            {
                FrameTimer.showMessage("\u94b1\u4e0d\u591f", GameManager.canvas.backGraphics, 2000);
                return;
            }
            GameManager.player.addItem( item.getId(), 1);
            GameManager.player.money -= item.price;
        }
        else if (mode == ShopScreen.MODE_SELL)
        {
            // special items (category 16) cannot be sold
            if (item.category == 16) 
            {
                FrameTimer.showMessage("\u4e0d\u80fd\u5356\u51fa\u7279\u6b8a\u9053\u5177", GameManager.canvas.backGraphics, 2000);
                return;
            }
            GameManager.player.removeItem(item.getId(), 1);
            GameManager.player.money += item.price / 2;
        }
    }

    /**
     * Shared handler for every child menu, dispatched by menu.name: "menu", "item", "itemuse" or
     * "confirm". Up and down move the index of whichever menu sent the action. Every path ends
     * with flushGraphics.
     */
    public void handleAction(MenuWidget menu, int action)
    {


        switch (action)
        {
            case GameView.KEY_UP:
                menu.setIndex(menu.getIndex() - 1);
                menu.layout();
                break;

            case GameView.KEY_DOWN:
                menu.setIndex(menu.getIndex() + 1);
                menu.layout();
                break;

        }
        if (menu.name.equals("menu"))
        {
            switch (action)
            {
                case GameView.KEY_UP:
                case GameView.KEY_DOWN:
                    // The selected value is a mode number, so moving the cursor previews that
                    // mode's list.
                    setMode(Byte.parseByte(mainMenu.getValues()[0]));
                    redraw();
                    break;
                case GameView.KEY_SELECT:
                    openSubMenu(Byte.valueOf(mainMenu.getValues()[0]).byteValue());
                    break;
                case GameView.KEY_BACK:
                    // nextScreen must be set before keys reach this screen.
                    nextScreen.activate(this);
                    break;
            }
        }     
        else if (menu.name.equals("item"))
        {
            // After an item is used, canUse is false and redraw keeps the list inactive. The next
            // key on the list hides the use menu and restores the highlight.
            if (canUse == false)
            {
                canUse = true;
                useItemMenu.shown = false;
                redraw();
            }

            switch (action)
            {
                case GameView.KEY_UP:
                    // Keeps the count row on the same line as the item row.
                    countList.setIndex(itemList.getIndex());
                    redraw();
                    break;
                case GameView.KEY_DOWN:
                    countList.setIndex(itemList.getIndex());
                    redraw();
                    break;
                case GameView.KEY_BACK:
                    // Magic mode is opened without the main menu, so back leaves the screen
                    // instead of returning to it.
                    if (mode == ShopScreen.MODE_MAGIC)
                    {
                        nextScreen.activate(this);
                    }
                    else
                    {
                        mainMenu.shown = true;
                        this.subMenu.shown = false;
                        GameManager.canvas.currentScreen = mainMenu;
                        redraw();
                    }
                    break;
                case GameView.KEY_SELECT:
                    String[] selection = menu.getSelection();
                    // An empty list has no selection, so select does nothing.
                    if (selection.length == 0)
                    {
                        break;
                    }

                    String[] items = itemList.getValues();
                    if (items.length != 0 && (mode == ShopScreen.MODE_BUY || mode == ShopScreen.MODE_SELL))
                    {
                        // The confirmation popup is built fresh each time and is held only through
                        // currentScreen. Its name routes its keys to the "confirm" branch.
                        MenuWidget menu2 = new MenuWidget(30, 40, 100, 50);
                        menu2.name = "confirm";
                        menu2.textX = 25;
                        menu2.textY = 20;
                        menu2.backColor = 0xff784000;
                        menu2.image = menuImage;
                        menu2.active = true;
                        menu2.focusable = true;
                        menu2.cyclic = true;
                        menu2.spacing = 40;
                        menu2.cornerRadius = 5;
                        if (mode == ShopScreen.MODE_BUY)
                        {
                            menu2.addText("", "\u786e\u5b9a\u8d2d\u4e70\u5417?", 8, 5, GameView.STYLE_PLAIN, 0xffffff, 0);
                        }
                        else if (mode == ShopScreen.MODE_SELL)
                        {
                            menu2.addText("", "\u786e\u5b9a\u5356\u51fa\u5417?", 8, 5, GameView.STYLE_PLAIN, 0xffffff, 0);
                        }

                        // The confirm branch treats index 0 as acceptance, so the first item added
                        // must be the accepting one.
                        menu2.addItem("\u662f","yes");
                        menu2.addItem("\u5426","no");
                        menu2.layout();
                        menu2.actionListener = this;

                        GameManager.canvas.currentScreen = menu2;
                        redraw();

                        // Painted after redraw so the popup lands on top. redraw does not know
                        // about this widget.
                        menu2.paint();
                        break;
                    }

                    // Only normal items, category 4, can be used from this screen.
                    if (mode != ShopScreen.MODE_NORMAL)
                    {
                        FrameTimer.showMessage("\u4e0d\u80fd\u4f7f\u7528", GameManager.canvas.backGraphics, 2000);
                        break;
                    }
                    // An item is refused at full HP before the use menu opens.
                    if (GameManager.player.getHp() == GameManager.player.getMaxHp())
                    {
                        FrameTimer.showMessage("HP\u5df2\u6ee1", GameManager.canvas.backGraphics, 2000);
                        break;
                    }
                    useItemMenu.shown = true;
                    GameManager.canvas.currentScreen = useItemMenu;
                    redraw();
                    break;
            }
        }
        else if (menu.name.equals("itemuse"))
        {
            // redraw marks this menu active only while it is currentScreen. When it is inactive,
            // any key closes it and returns focus to the item list.
            if (menu.active == false)
            {
                menu.shown = false;
                GameManager.canvas.currentScreen = itemList;
                redraw();
            }
            else
            {
                switch (action)
                {
                    case GameView.KEY_UP:
                    case GameView.KEY_DOWN:
                        redraw();
                        break;
                    case GameView.KEY_BACK:
                        menu.shown = false;
                        GameManager.canvas.currentScreen = itemList;
                        redraw();
                        break;
                    case GameView.KEY_SELECT:
                        String[] items2 = itemList.getValues();
                        if (menu.getIndex() == 0)
                        {
                            // itemTable is keyed by Integer item id, parsed from the selected
                            // value string.
                            Item item = (Item) GameManager.itemTable.get(new Integer(Integer.parseInt(items2[0])));
                            // The item is applied to the player, the HP text is refreshed, and one
                            // unit is removed. canUse then stays false until the next key on the
                            // list.
                            item.tradeItem(GameManager.player, GameManager.player);
                            useItemMenu.getTexts("player1")[0] = "HP" + GameManager.player.getMaxHp();
                            GameManager.player.removeItem(Integer.parseInt(items2[0]), 1);
                            canUse = false;
                            GameManager.canvas.currentScreen = itemList;

                        }
                        redraw();
                        break;
                }
            }
        }
        else if (menu.name.equals("confirm"))
        {

            switch (action)
            {

                // The popup lies horizontally, so left and right move it. It is repainted after
                // redraw because redraw alone would cover it.
                case GameView.KEY_LEFT:
                    menu.setIndex(menu.getIndex() - 1);
                    menu.layout();
                    redraw(); 
                    menu.paint();
                    break;

                case GameView.KEY_RIGHT:
                    menu.setIndex(menu.getIndex() + 1);
                    menu.layout();
                    redraw();
                    menu.paint();
                    break;
                case GameView.KEY_SELECT:
                    if (menu.getIndex() == 0)
                    {
                        String[] items3 = itemList.getValues();
                        Item item = (Item) GameManager.itemTable.get(new Integer(Integer.parseInt(items3[0])));
                        // A trade happens only when no listener is set. With a listener set,
                        // confirming just closes the popup.
                        if (listener == null)
                        {
                            tradeItem(item);
                        }
                    }
                    // Whatever the choice, focus returns to the item list.
                    menu.shown = false;
                    GameManager.canvas.currentScreen = itemList;
                    redraw();
                    break;
                case GameView.KEY_BACK:
                    GameManager.canvas.currentScreen = itemList;
                    redraw();
                    break;

            }


        }

        // The back buffer reaches the screen only through this flush.
        GameManager.canvas.flushGraphics();

    }
 

    /**
     * Full repaint into the back buffer: clear to black, then paint layers in a fixed order so
     * that later ones cover earlier ones and the use menu ends on top. Each call also rebuilds the
     * lists through setMode.
     */
    public void redraw()
    {

        Graphics g = GameManager.canvas.backGraphics;
        GameManager.canvas.backGraphics.setClip(0, 0, GameManager.canvas.getWidth(), GameManager.canvas.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, GameManager.canvas.getWidth(), GameManager.canvas.getHeight());

        // Money is shown only in the trade modes; in item modes both labels are blanked.
        if (mode == ShopScreen.MODE_BUY || mode == ShopScreen.MODE_TRADE_MENU || mode == ShopScreen.MODE_SELL)
        {
            backgroundLayer.getTexts("moneylab")[0] = "\u91d1\u94b1";
            backgroundLayer.getTexts("money")[0] = String.valueOf(GameManager.player.money);
        }
        else
        {
            backgroundLayer.getTexts("moneylab")[0] = "";
            backgroundLayer.getTexts("money")[0] = "";
        }

        // All active flags are cleared, and only the widget that is currentScreen gets its flag
        // back, so at most one is highlighted.
        mainMenu.active = false;
        itemList.active = false;
        useItemMenu.active = false;

        // rebuild the lists but keep the selected row
        int row = itemList.getIndex();
        // Re-reading the entries makes purchases, sales and uses show at once.
        setMode(mode);
        itemList.setIndex(row);
        itemList.layout();

        countList.setIndex(row);

        if (mainMenu == GameManager.canvas.currentScreen || this == GameManager.canvas.currentScreen)
        {
            mainMenu.active = true;
        }
        else if (itemList == GameManager.canvas.currentScreen)
        {
            if (canUse)
            {
                itemList.active = true;
            }
        }
        else if (useItemMenu == GameManager.canvas.currentScreen)
        {
            useItemMenu.active = true;
        }

        backgroundLayer.paint();
        itemList.paint();
        countList.paint();

        String[] ids4 = itemList.getValues();
        // With an empty list, the info panel keeps its previous description.
        if (ids4.length != 0)
        {
            Item item = (Item) GameManager.itemTable.get(new Integer(Integer.parseInt(ids4[0])));
            infoPanel.setDescription(item.description);
        }
        
        infoPanel.paint();
        mainMenu.paint();
        subMenu.paint();
        useItemMenu.paint();

    }

    /**
     * Sets the mode and refills both lists. Buy and trade menu list the shop's entries with
     * prices. Other modes list the player's entries with counts, filtered by category: normal 4,
     * magic 8, special 16, and sell takes everything except 16. Every id in the entries must be
     * present in GameManager.itemTable.
     */
    public void setMode(byte mode)
    {
        this.mode = mode;
        if (mode == ShopScreen.MODE_BUY || mode == ShopScreen.MODE_TRADE_MENU)
        {
            // The second column header switches between the price label and the count label.
            backgroundLayer.getTexts("2")[0] = "\u4ef7\u683c";
        }
        else
        {
            backgroundLayer.getTexts("2")[0] = "\u6570\u91cf";
        }
        itemList.clear();
        countList.clear();
        Vector items;
        if (mode == ShopScreen.MODE_BUY || mode == ShopScreen.MODE_TRADE_MENU)
        {
            items = shop.itemEntries;
        }
        else
        {
            items = GameManager.player.itemEntries;
        }

        for (int i = 0; i < items.size(); i++)
        {
            // each entry packs the item id in the high 16 bits and the count in the low 16 bits
            Integer entry = (Integer) items.elementAt(i);
            // Example: 0x00030005 gives id 3 and count 5. The shift is signed, so ids must stay
            // below 32768; counts range from 0 to 65535.
            int id = entry.intValue() >> 16;
            int count = entry.intValue() & 0xffff;
            Item item3 = (Item) GameManager.itemTable.get(new Integer(id));

            switch (mode)
            {
                case ShopScreen.MODE_NORMAL:
                    if (item3.category == 4)
                    {
                        itemList.addItem(item3.icon, String.valueOf(id));
                        countList.addItem(String.valueOf(count),"");
                    }
                    break;
                case ShopScreen.MODE_MAGIC:
                    if (item3.category == 8)
                    {
                        itemList.addItem(item3.icon, String.valueOf(id));
                        countList.addItem(String.valueOf(count), "");
                    }
                    break;
                case ShopScreen.MODE_SPECIAL:
                    if (item3.category == 16)
                    {
                        itemList.addItem(item3.icon, String.valueOf(id));
                        countList.addItem(String.valueOf(count), "");
                    }
                    break;
                case ShopScreen.MODE_BUY:
                case ShopScreen.MODE_TRADE_MENU:
                    itemList.addItem(item3.icon, String.valueOf(id));
                    countList.addItem(String.valueOf(item3.price),"");
                    break;
                case ShopScreen.MODE_SELL:
                    if (item3.category != 16)
                    {
                        itemList.addItem(item3.icon, String.valueOf(id));
                        countList.addItem(String.valueOf(count), "");
                    }
                    break;
            }
        }
    }

    /**
     * Hides both menus, then shows the one for the given mode, loads its list, slides it in, and
     * gives it focus. The two menu modes fill mainMenu with two mode choices; the others show a
     * one-entry subMenu as a title. mode must be one of the seven constants, or menu stays null.
     */
    public void openSubMenu(int mode)
    {
        MenuWidget menu = null;

        mainMenu.shown = false;
        subMenu.shown = false;

        if (mode == ShopScreen.MODE_MAGIC)
        {
            subMenu.shown = true;
            this.setMode(ShopScreen.MODE_MAGIC);
            menu = subMenu;

            itemList.layout();
            subMenu.setScrollOffset(0);
            subMenu.addItem("\u9b54\u6cd5","4");
            subMenu.layout();

        }

        else if (mode == ShopScreen.MODE_NORMAL)
        {
            subMenu.shown = true;
            this.setMode(ShopScreen.MODE_NORMAL);
            menu = subMenu;
            itemList.layout();
            subMenu.setScrollOffset(0);
            subMenu.addItem("\u666e\u901a","2");
            subMenu.layout();

        }
        else if (mode == ShopScreen.MODE_SPECIAL)
        {
            subMenu.shown = true;
            this.setMode(ShopScreen.MODE_SPECIAL);
            menu = subMenu;
            itemList.layout();
            subMenu.setScrollOffset(0);
            subMenu.addItem("\u7279\u6b8a",String.valueOf(MODE_SPECIAL));
            subMenu.layout();

        }
        else if (mode == ShopScreen.MODE_BUY)
        {
            subMenu.shown = true;
            this.setMode(ShopScreen.MODE_BUY);
            menu = subMenu;
            itemList.layout();
            subMenu.setScrollOffset(0);
            subMenu.addItem("\u4e70\u5165",String.valueOf(MODE_BUY));
            subMenu.layout();

        }
        else if (mode == ShopScreen.MODE_SELL)
        {
            subMenu.shown = true;
            this.setMode(ShopScreen.MODE_SELL);
            menu = subMenu;
            itemList.layout();
            subMenu.setScrollOffset(0);
            subMenu.addItem("\u5356\u51fa",String.valueOf(MODE_SELL));
            subMenu.layout();

        }
        else if (mode == ShopScreen.MODE_ITEM_MENU)
        {

            mainMenu.shown = true;
            mainMenu.clear();
            // The values are MODE_NORMAL and MODE_SPECIAL as strings; the list starts on normal
            // items to match the first entry.
            mainMenu.addItem("\u4e00\u822c","2");
            mainMenu.addItem("\u7279\u6b8a","3");
            mainMenu.layout();
            menu = mainMenu;
            this.setMode(ShopScreen.MODE_NORMAL);
        }
        else if (mode == ShopScreen.MODE_TRADE_MENU)
        {
            mainMenu.shown = true;
            mainMenu.clear();
            // The values are MODE_BUY and MODE_SELL as strings.
            mainMenu.addItem("\u4e70\u5165","6");
            mainMenu.addItem("\u5356\u51fa","7");
            mainMenu.layout();
            menu = mainMenu;


            this.setMode(ShopScreen.MODE_TRADE_MENU);
        }
        // slide the opened menu in
        menu.offsetY = 180;
        // Two steps of 22 pixels, about 80 ms apart: offsetY goes 180, 158, 136. Each frame is
        // flushed because redraw only fills the back buffer.
        for (int i = 0; i < 2; i++)
        {
            FrameTimer.lastTime = System.currentTimeMillis();
            menu.offsetY -= 22;
            this.redraw();
            GameManager.canvas.flushGraphics();
            FrameTimer.pause(80);
        }
        // Menus with choices keep focus on mainMenu. Single-category modes send focus straight to
        // the item list.
        if (mode == ShopScreen.MODE_ITEM_MENU || mode == ShopScreen.MODE_TRADE_MENU)
        {
            GameManager.canvas.currentScreen = mainMenu;
        }
        else
        {
            GameManager.canvas.currentScreen = itemList;
        }
        redraw();
    }
}
