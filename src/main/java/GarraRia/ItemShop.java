/*
 * Runs an item and shop screen built from ItemList menus and panels painted onto the canvas back
 * buffer. buildLayout must run first, because every other method uses the lists it creates. The
 * lists send key codes to onResult, which dispatches on each sender's tag and moves focus by
 * setting GameHost.gameCanvas.currentScreen. redraw rebuilds the lists through setMode and
 * repaints everything after each change. The mode decides the source: shop stock for buy and shop
 * view, the player's items for the rest. Confirmed buys and sells change the player's money and
 * items through onItemTrade.
 */
package GarraRia;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ItemShop implements ResultListener, ItemTradeListener
{
	private ItemList     categoryMenu  = null;
	private ItemList     subMenu       = null;
	private Panel    infoPanel     = null;
	private TextPanel    background    = null;
	private ItemList     itemList      = null;
	private ItemList     countList     = null;
	private ItemList     useItemPopup  = null;
	/**
	 * Offset that centres the 208-pixel-high layout; a 220-pixel screen gives 6.
	 */
	private int      topY          = 0;
	/**
	 * Set false after an item is used from the popup, which hides the item list's cursor until the
	 * next item-list event restores it.
	 */
	private boolean  firstVisit    = true;
	public Player2  shopItems     = null;
	public Image     menuImage     = null;
	public final static byte	MODE_MENU		= 1;
	public final static byte	MODE_NORMAL		= 2;
	public final static byte	MODE_SPECIAL	= 3;
	public final static byte	MODE_MAGIC		= 4;
	public final static byte	MODE_SHOP_VIEW	= 5;
	public final static byte	MODE_BUY        = 6;			// 購買
	public final static byte	MODE_SELL       = 7;			// 出賣
	
	private byte			mode			= MODE_MENU;
	/**
	 * Receives onResult(this) when the user backs out of the category menu or the magic list.
	 */
	public ResponseListener	parentScreen	= null;
	/**
	 * While non-null, a confirmed trade is not applied through onItemTrade.
	 */
	public ItemTradeListener     listener        = null;

	public ItemShop()
	{
	}

	public void buildLayout()
	{
		// Clearing the input target stops key events from reaching a half-built screen during
		// loading.
		GameHost.gameCanvas.currentScreen = null;
		topY = (GameHost.gameCanvas.getHeight() - 208) / 2;
		// The menus below take menuImage as their skin, so it is loaded before them.
		if (menuImage == null)
		{
			menuImage = ResourceManager.loadImage("/res/menus.png");
		}

		// Created at x 175, at the right edge of the 176-pixel width; showCategory slides the
		// active menu in from there.
		categoryMenu          = new ItemList(175, topY + 13, 45, 50);
		categoryMenu.hasBackground       = true;
		categoryMenu.hasBorder    = true;
		categoryMenu.tag           = "menu";
		categoryMenu.cursorImage         = menuImage;
		categoryMenu.listener       = this;

		subMenu = new ItemList(175, topY + 13, 45, 30);
		subMenu.active          = false;
		subMenu.hasBackground         = true;
		subMenu.hasBorder      = true;

		infoPanel = new Panel(0, topY, 176, 208);

		// 背景
		background = new TextPanel(0 + 16, topY + 140, 144, 50);
		background.textColor = 0xffffff;

		itemList = new ItemList(20, topY + 53, 48, 91);
		itemList.cursorGap         = 5;
		itemList.visibleRows =	4;
		itemList.cursorImage          = menuImage;
		itemList.tag          = "item";
		itemList.fontStyle      = 0;
		itemList.normalColor  = 0x784000;
		itemList.focusColor = 0xff0000;
		itemList.listener        = this;

		countList = new ItemList(87, topY + 53, 25, 91);
		countList.visibleRows =	4;
		countList.fontStyle      = 0;
		countList.normalColor  = 0x784000;
		countList.focusColor = 0xff0000;

		useItemPopup = new ItemList(55, topY + 65, 87, 50);
		useItemPopup.tag          = "itemuse";
		useItemPopup.active          = false;
		useItemPopup.hasBackground         = true;
		useItemPopup.hasBorder      = true;
		useItemPopup.cursorImage          = menuImage;
		// The popup's only entry is the player, at index 0, which onResult requires before an item
		// is applied.
		useItemPopup.addItem(GameHost.player.name, "1");

		useItemPopup.toggleSelection();
		useItemPopup.rowHeight = 30;
		useItemPopup.listener = this;
		useItemPopup.addText("player1", "HP" + String.valueOf(GameHost.player.getHp()), 4, 21, (byte) 0, 0xFFE7B6, 0);
		useItemPopup.backgroundColor = 0xFFCDA973;

		try
		{
			// Each byte is a tile index into menuImage: 13 rows of 11 tiles make the 176x208
			// backdrop, and 3 rows of 9 make the 144x48 description box. An exception stops adding
			// tiles at that point.
			InputStream in = Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");

			int x = 0;
			int y = 0;

			for (y = 0; y < 13; y++)
			{
				for (x = 0; x < 11; x++)
				{
					int i = (in.read() & 0xff);
					infoPanel.addImage(menuImage, x * 16, y * 16, i, 16, 16);
				}
			}

			in.close();

			in = Runtime.getRuntime().getClass().getResourceAsStream("/res/bg1.dat");

			for (y = 0; y < 3; y++)
			{
				for (x = 0; x < 9; x++)
				{
					int i = (in.read() & 0xff);
					background.addImage(menuImage, 0 + x * 16, 0 + y * 16, i, 16, 16);
				}
			}

			in.close();

		}
		catch (Exception e)
		{
		}

		infoPanel.addText("1", "名称", 24, 36, (byte) 1, 0xFFC863, 0x784000);
		infoPanel.addText("2", "数量", 90, 36, (byte) 1, 0xFFC863, 0x784000);
		// Left blank here; redraw fills the money label and amount only in buy, sell and shop-view
		// modes.
		infoPanel.addText("moneylab", "", 24, 18, (byte) 1, 0xFFC863, 0x784000);
		infoPanel.addText("money", "", 62, 18, (byte) 0, 0x784000, 0);
	}

	public void onItemTrade(Item item)
	{
		if (mode == ItemShop.MODE_BUY)
		{
			// A purchase needs money at least equal to the price and adds one unit; with 100 money
			// and a price of 30, 70 remains.
			if (GameHost.player.money < item.price)
			{
				GameUtil.showMessage("钱不够", GameHost.gameCanvas.backGraphics, 2000);
			}
			else
			{
				GameHost.player.addItem(item.getKey(), 1);
				GameHost.player.money -= item.price;
			}
		}
		else if (mode == ItemShop.MODE_SELL)
		{
			if (item.type == Item.TYPE_SPECIAL) { GameUtil.showMessage("不能卖出特殊道具", GameHost.gameCanvas.backGraphics, 2000);  return; }
			// Removes one unit and pays half the price, rounded down by integer division: a price
			// of 25 gives 12.
			GameHost.player.useItem(item.getKey(), 1);
			GameHost.player.money += item.price / 2;
		}
	}

	/**
	 * The event codes are raw keys: -1 up, -2 down, -7 back, -6 confirm. Every sender is
	 * moved up or down here before the name dispatch.
	 */
	public void onResult(ItemList sender, int ev)
	{
		switch (ev)
		{
			case -1:
				sender.moveSelection(sender.getSelected() - 1);
				sender.toggleSelection();
				break;

			case -2:
				sender.moveSelection(sender.getSelected() + 1);
				sender.toggleSelection();
				break;
		}

		// After the shared movement above, the handling depends on the sender's tag.
		if (sender.tag.equals("menu"))
		{
			switch (ev)
			{
				case -1:
				case -2:
					// Moving through the category menu switches mode at once, so the item list
					// previews the highlighted category; the checked value is the mode number that
					// showCategory stored.
					setMode(Byte.parseByte(categoryMenu.getCheckedValues()[0]));
					redraw();
					break;

				case -7:
					parentScreen.onResult(this);
					break;

				case -6:
					showCategory(Byte.parseByte(categoryMenu.getCheckedValues()[0]));
					break;
			}
		}
		else if (sender.tag.equals("item"))
		{
			// The first event after an item use hides the popup and brings back the item list's
			// cursor.
			if (!firstVisit)
			{
				firstVisit = true;
				useItemPopup.active = false;
				redraw();
			}

			switch (ev)
			{
				case -1:
				case -2:
					// Keeps the count column on the same row as the item list.
					countList.moveSelection(itemList.getSelected());
					redraw();
					break;

				case -6:

					// Confirm on an empty list does nothing.
					if (sender.getCheckedLabels().length == 0) { break; }

					// Buy and sell open a yes/no dialog that takes key focus. Normal mode opens
					// the use popup unless HP is already full. Other modes only show a message.
					if ((itemList.getCheckedValues().length != 0) && ((mode == MODE_BUY) || (mode == MODE_SELL)))
					{
						ItemList confirm = new ItemList(30, 40, 100, 80);
						confirm.tag				= "confirm";
						confirm.paddingX			= 25;
						confirm.paddingY				= 20;
						confirm.backgroundColor		= 0xFF784000;
						confirm.cursorImage			= menuImage;
						confirm.showCursor = true;
						confirm.hasBackground			= true;
						confirm.hasBorder			= true;

						if (mode == MODE_BUY)
						{
							confirm.addText("", "确定购买吗?", 8, 5, (byte) 0, 0xffffff, 0);
						}
						else if (mode == MODE_SELL)
						{
							confirm.addText("", "确定卖出吗?", 8, 5, (byte) 0, 0xffffff, 0);
						}

						confirm.addItem("是", "yes");
						confirm.addItem("否", "no");
						confirm.toggleSelection();
						confirm.listener        = this;
						GameHost.gameCanvas.currentScreen = confirm;
						redraw();
						confirm.paint();
					}
					else if (mode == MODE_NORMAL)
					{
						if (GameHost.player.getMaxHp() == GameHost.player.getHp())
						{
							GameUtil.showMessage("HP已满", GameHost.gameCanvas.backGraphics, 2000);
						}
						else
						{
							useItemPopup.active = true;
							GameHost.gameCanvas.currentScreen = useItemPopup;
							redraw();
						}

					}
					else
					{
						GameUtil.showMessage("不能使用", GameHost.gameCanvas.backGraphics, 2000);

					}
					break;

				case -7:
					// Backing out of the magic list returns straight to the parent; other lists
					// give focus back to the category menu.
					if (mode == ItemShop.MODE_MAGIC)
					{
						parentScreen.onResult(this);
					}
					else
					{
						categoryMenu.active = true;
						subMenu.active       = false;
						GameHost.gameCanvas.currentScreen = categoryMenu;
						redraw();
					}
					break;
			}
		}
		else if (sender.tag.equals("itemuse"))
		{
			// redraw hides the popup's cursor whenever the popup is not the current screen; in
			// that state any key just returns focus to the item list.
			if (!sender.showCursor)
			{
				sender.active = false;
				GameHost.gameCanvas.currentScreen = itemList;
				redraw();
			}
			else
			{
				switch (ev)
				{
					case -1:
					case -2:
						redraw();
						break;
					case -6:
						String[] selected = itemList.getCheckedValues();

						// Using the item applies it from the player to the player, refreshes the
						// HP text, removes one unit and hides the item cursor through firstVisit.
						if (sender.getSelected() == 0)
						{
							// The checked value of the item list is the item id as a string, used
							// to look up the item by Integer key.
							Item item = (Item) GameHost.itemsById.get(new Integer(Integer.parseInt(selected[0])));
							item.use(GameHost.player, GameHost.player);
							useItemPopup.getText("player1")[0] = "HP" + String.valueOf(GameHost.player.getHp());
							GameHost.player.useItem(Integer.parseInt(selected[0]), 1);
							firstVisit = false;
							GameHost.gameCanvas.currentScreen = itemList;
						}
						redraw();
						break;

					case -7:
						sender.active                                  = false;
						GameHost.gameCanvas.currentScreen = itemList;
						redraw();
						break;
                    default:
                        break;
				}
			}
		}
		else if (sender.tag.equals("confirm"))
		{
			switch (ev)
			{
				case -1:
					sender.moveSelection(sender.getSelected() - 1);
					sender.toggleSelection();
					redraw();
					sender.paint();
					break;

				case -2:
					sender.moveSelection(sender.getSelected() + 1);
					sender.toggleSelection();
					redraw();
					sender.paint();
					break;

				case -7:
					GameHost.gameCanvas.currentScreen = itemList;
					redraw();
					break;

				case -6:
					// Index 0 is the first entry added, the one with value "yes"; any other choice
					// just closes the dialog.
					if (sender.getSelected() == 0)
					{
						String[] selected = itemList.getCheckedValues();
						Item item = (Item) GameHost.itemsById.get(new Integer(Integer.parseInt(selected[0])));

						if (listener == null)
						{
							onItemTrade(item);
						}
					}

					sender.active                                  = false;
					GameHost.gameCanvas.currentScreen = itemList;
					redraw();
					break;
			}
		}

		// Every event ends with a flush, so back-buffer changes reach the screen.
		GameHost.gameCanvas.flushGraphics();
	}

	public void redraw()
	{
		// The whole canvas is cleared to black before the panels and lists are repainted.
		GameHost.gameCanvas.backGraphics.setClip(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
		GameHost.gameCanvas.backGraphics.setColor(0x0);
		GameHost.gameCanvas.backGraphics.fillRect(0, 0, GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());

		if ((mode == MODE_BUY) || (mode == MODE_SHOP_VIEW) || (mode == MODE_SELL))
		{
			infoPanel.getText("moneylab")[0] = "金钱";
			infoPanel.getText("money")[0] = String.valueOf(GameHost.player.money);
		}
		else
		{
			infoPanel.getText("moneylab")[0] = "";
			infoPanel.getText("money")[0] = "";
		}

		categoryMenu.showCursor = false;
		itemList.showCursor = false;
		useItemPopup.showCursor = false;

		// setMode clears and refills both lists, so the selected row is saved first and restored
		// afterwards.
		int pos = itemList.getSelected();
		setMode(mode);
		itemList.moveSelection(pos);
		itemList.toggleSelection();
		countList.moveSelection(pos);

		// Only the focused control shows its cursor. The category menu also shows its cursor when
		// the shop itself is the current screen.
		if ((categoryMenu == GameHost.gameCanvas.currentScreen) || (this == GameHost.gameCanvas.currentScreen))
		{
			categoryMenu.showCursor = true;
		}
		else if (itemList == GameHost.gameCanvas.currentScreen)
		{
			if (firstVisit)
			{
				itemList.showCursor = true;
			}
		}
		else if (useItemPopup == GameHost.gameCanvas.currentScreen)
		{
			useItemPopup.showCursor = true;
		}

		infoPanel.paint();

		itemList.paint();
		countList.paint();

		String[] selected = itemList.getCheckedValues();

		// An empty list leaves the description box with its previous text.
		if (selected.length != 0)
		{
			Item item = (Item) GameHost.itemsById.get(new Integer(Integer.parseInt(selected[0])));
			this.background.setText(item.description);

		}

		this.background.paint();

		// The menus and the popup are painted last so they sit on top of the lists and panels.
		categoryMenu.paint();
		subMenu.paint();
		useItemPopup.paint();
	}

	public void setMode(byte mode)
	{
		this.mode = mode;

		// Buy and shop-view modes show prices in the second column; other modes show counts.
		if ((mode == MODE_BUY) || (mode == MODE_SHOP_VIEW))
		{
			infoPanel.getText("2")[0] = "价格";
		}
		else
		{
			infoPanel.getText("2")[0] = "数量";
		}

		// Both lists are rebuilt together, so row i of countList always matches row i of itemList.
		itemList.clear();
		countList.clear();

		Vector v;

		if ((mode == MODE_BUY) || (mode == MODE_SHOP_VIEW)) { v = shopItems.items; }
		else { v = GameHost.player.items; }

		for (int i = 0; i < v.size(); i++)
		{
			Integer itemRawData = (Integer) v.elementAt(i);

			// high 16 bits: item id, low 16 bits: count
			int itemId = itemRawData.intValue() >> 16;
			int count = itemRawData.intValue() & 0xffff;

			Item item = (Item) GameHost.itemsById.get(new Integer(itemId));

			// Sell hides special items to match onItemTrade.
			// MODE_MENU lists nothing.
			switch (mode)
			{
				case MODE_MAGIC:
					{
						if (item.type == Item.TYPE_MAGIC)
						{
							itemList.addItem(item.name, String.valueOf(itemId));
							countList.addItem(String.valueOf(count), "");
						}
						break;
					}
				case MODE_NORMAL:
					{
						if (item.type == Item.TYPE_HEAL)
						{
							itemList.addItem(item.name, String.valueOf(itemId));
							countList.addItem(String.valueOf(count), "");
						}
						break;
					}
				case MODE_SPECIAL:
					{
						if (item.type == Item.TYPE_SPECIAL)
						{
							itemList.addItem(item.name, String.valueOf(itemId));
							countList.addItem(String.valueOf(count), "");
						}
						break;
					}
				case MODE_SHOP_VIEW:
				case MODE_BUY:
					{
						itemList.addItem(item.name, String.valueOf(itemId));
						// The shop column shows the item's price instead of the stock count.
						countList.addItem(String.valueOf(item.price), "");
						break;
					}
				case MODE_SELL:
					{
						if (item.type != Item.TYPE_SPECIAL)
						{
							itemList.addItem(item.name, String.valueOf(itemId));
							countList.addItem(String.valueOf(count), "");
						}
						break;
					}
			}
		}
	}

	public void showCategory(int index)
	{
		ItemList currentMenu = null;

		categoryMenu.active = false;
		subMenu.active        = false;

		// Each item category, and buy and sell, fills the item list and replaces the sub-menu's
		// single label through removeItem(0) followed by addItem.
		if (index == MODE_MAGIC)
		{
			subMenu.active = true;
			setMode(MODE_MAGIC);
			currentMenu = subMenu;
			itemList.toggleSelection();
			subMenu.removeItem(0);
			subMenu.addItem("魔法", String.valueOf(ItemShop.MODE_MAGIC));
			subMenu.toggleSelection();
		}
		else if (index == MODE_NORMAL)
		{
			subMenu.active = true;
			setMode(MODE_NORMAL);
			currentMenu = subMenu;
			itemList.toggleSelection();
			subMenu.removeItem(0);
			subMenu.addItem("普通", String.valueOf(ItemShop.MODE_NORMAL));
			subMenu.toggleSelection();
		}
		else if (index == MODE_SPECIAL)
		{
			subMenu.active = true;
			setMode(MODE_SPECIAL);
			currentMenu = subMenu;
			itemList.toggleSelection();
			subMenu.removeItem(0);
			subMenu.addItem("特殊", String.valueOf(ItemShop.MODE_SPECIAL));
			subMenu.toggleSelection();
		}
		else if (index == MODE_BUY)
		{
			subMenu.active = true;
			setMode(MODE_BUY);
			currentMenu = subMenu;
			itemList.toggleSelection();
			subMenu.removeItem(0);
			subMenu.addItem("买入", String.valueOf(ItemShop.MODE_BUY));
			subMenu.toggleSelection();
		}
		else if (index == MODE_SELL)
		{
			subMenu.active = true;
			setMode(MODE_SELL);
			currentMenu = subMenu;
			itemList.toggleSelection();
			subMenu.removeItem(0);
			subMenu.addItem("卖出", String.valueOf(ItemShop.MODE_SELL));
			subMenu.toggleSelection();
		}
		else if (index == MODE_MENU)
		{
			// Menu and shop-view rebuild the category menu with two choices, item categories or
			// buy/sell, each holding a mode number as its value.
			categoryMenu.active = true;
			categoryMenu.clear();
			categoryMenu.addItem("一般", String.valueOf(ItemShop.MODE_NORMAL));
			categoryMenu.addItem("特殊", String.valueOf(ItemShop.MODE_SPECIAL));
			categoryMenu.toggleSelection();
			currentMenu = categoryMenu;
			setMode(ItemShop.MODE_NORMAL);
		}
		else if (index == MODE_SHOP_VIEW)
		{
			categoryMenu.active = true;
			categoryMenu.clear();
			categoryMenu.addItem("买入", String.valueOf(ItemShop.MODE_BUY));
			categoryMenu.addItem("卖出", String.valueOf(ItemShop.MODE_SELL));
			categoryMenu.toggleSelection();
			currentMenu = categoryMenu;
			setMode(ItemShop.MODE_SHOP_VIEW);
		}

		// The slide starts at x 180 and moves 180/8 = 22 px per frame over two frames, to 158 and
		// then 136, at about 80 ms per frame.
		currentMenu.left = 180;

		for (int i = 0; i < 2; i++)
		{
			GameUtil.waitStartTime = System.currentTimeMillis();
			currentMenu.left = currentMenu.left - (180 / 8);
			redraw();
			GameHost.gameCanvas.flushGraphics();
			GameUtil.waitRemaining(80L);
		}

		// Category menus keep focus on the menu; the other categories put focus on the item list.
		if (((index == MODE_MENU) || (index == MODE_SHOP_VIEW)))
		{
			GameHost.gameCanvas.currentScreen = categoryMenu;
		}
		else
		{
			GameHost.gameCanvas.currentScreen = itemList;
		}

		redraw();
	}
}
