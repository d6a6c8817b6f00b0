package GarraRia;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ItemShop implements KeyHandler, ShopListener
{
	private Menu     categoryMenu  = null;
	private Menu     subMenu       = null;
	private Panel    infoPanel     = null;
	private Panel    background    = null;
	private Menu     itemList      = null;
	private Menu     countList     = null;
	private Menu     useItemPopup  = null;
	private int      topY          = 0;
	private boolean  firstVisit    = true;
	public SaveData  shopItems     = null;
	public Image     menuImage     = null;
	public final static byte	MODE_MENU		= 1;
	public final static byte	MODE_NORMAL		= 2;
	public final static byte	MODE_SPECIAL	= 3;
	public final static byte	MODE_MAGIC		= 4;
	public final static byte	MODE_SHOP_VIEW	= 5;
	public final static byte	MODE_BUY        = 6;			// 購買
	public final static byte	MODE_SELL       = 7;			// 出賣
	
	private byte			mode			= MODE_MENU;
	public ScreenListener	parentScreen	= null;
	public ShopListener     listener        = null;

	public ItemShop()
	{
	}

	public void buildLayout()
	{
		// Clearing the current screen makes GameScreen.keyPressed drop key presses while the menus
		// are being built.
		Game.canvas.currentScreen = null;
		// Centers the 208-pixel-tall layout vertically. For example, a 220-pixel screen gives topY
		// 6. A screen shorter than 208 gives a negative offset.
		topY = (Game.canvas.getHeight() - 208) / 2;

		categoryMenu          = new Menu(175, topY + 13, 45, 50);
		categoryMenu.drawFrame       = true;
		categoryMenu.drawBackground    = true;
		categoryMenu.name           = "menu";
		categoryMenu.skin         = menuImage;
		categoryMenu.listener       = this;

		subMenu = new Menu(175, topY + 13, 45, 30);
		subMenu.visible          = false;
		subMenu.drawFrame         = true;
		subMenu.drawBackground      = true;

		infoPanel = new Panel(0, topY, 176, 208);

		// 背景
		background = new Panel(0 + 16, topY + 140, 144, 50);
		background.textColor = 0xffffff;

		itemList = new Menu(20, topY + 53, 48, 91);
		itemList.pageSize         = 5;
		itemList.lineSpacing =	4;
		itemList.skin          = menuImage;
		itemList.name          = "item";
		itemList.itemStyle      = 0;
		itemList.textColor  = 0x784000;
		itemList.selectedColor = 0xff0000;
		itemList.listener        = this;

		countList = new Menu(87, topY + 53, 25, 91);
		countList.lineSpacing =	4;
		countList.itemStyle      = 0;
		countList.textColor  = 0x784000;
		countList.selectedColor = 0xff0000;

		useItemPopup = new Menu(55, topY + 65, 87, 50);
		useItemPopup.name          = "itemuse";
		useItemPopup.visible          = false;
		useItemPopup.drawFrame         = true;
		useItemPopup.drawBackground      = true;
		useItemPopup.skin          = menuImage;
		// The popup holds exactly one entry, the player, so index 0 at the use step always means
		// the player.
		useItemPopup.addItem(Game.player.name, "1");

		useItemPopup.refresh();
		useItemPopup.listTop = 30;
		useItemPopup.listener = this;
		// The HP text is set once here and rewritten after each use.
		useItemPopup.addLabel("player1", "HP" + String.valueOf(Game.player.getHp()), 4, 21, (byte) 0, 0xFFE7B6, 0);
		useItemPopup.backgroundColor = 0xFFCDA973;

		if (menuImage == null)
		{
			menuImage = ImageLoader.load("/res/menus.png");
		}

		// If either resource fails, the panel keeps only the tiles added before the failure. The
		// labels below are still added.
		try
		{
			// There are 11 by 13 tiles of 16 pixels, which is 176 by 208 and fills infoPanel. Each
			// byte is one tile index, masked to 0..255. At end of stream read returns -1, which
			// masks to 255.
			InputStream in = Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");

			int x = 0;
			int y = 0;

			for (y = 0; y < 13; y++)
			{
				for (x = 0; x < 11; x++)
				{
					int i = (in.read() & 0xff);
					infoPanel.addTile(menuImage, x * 16, y * 16, i, 16, 16);
				}
			}

			in.close();

			in = Runtime.getRuntime().getClass().getResourceAsStream("/res/bg1.dat");

			// There are 9 by 3 tiles, which is 144 by 48 inside the 144 by 50 text panel.
			for (y = 0; y < 3; y++)
			{
				for (x = 0; x < 9; x++)
				{
					int i = (in.read() & 0xff);
					background.addTile(menuImage, 0 + x * 16, 0 + y * 16, i, 16, 16);
				}
			}

			in.close();

		}
		catch (Exception e)
		{
		}

		// The labels are looked up by these keys: setMode switches header "2" between quantity and
		// price, and redraw fills "moneylab" and "money" only in shop modes.
		infoPanel.addLabel("1", "名称", 24, 36, (byte) 1, 0xFFC863, 0x784000);
		infoPanel.addLabel("2", "数量", 90, 36, (byte) 1, 0xFFC863, 0x784000);
		infoPanel.addLabel("moneylab", "", 24, 18, (byte) 1, 0xFFC863, 0x784000);
		infoPanel.addLabel("money", "", 62, 18, (byte) 0, 0x784000, 0);
	}

	/**
	 * Buying adds one item and takes the full price only when money covers it. Selling removes one
	 * and pays half the price, rounded down: price 25 pays 12. Type 16 items cannot be sold. Other
	 * modes change nothing.
	 */
	public void buyOrSellItem(ItemData item)
	{
		if (mode == ItemShop.MODE_BUY)
		{
			if (Game.player.money < item.price)
			{
				Delay.showMessage("钱不够", Game.canvas.backGraphics, 2000);
			}
			else
			{
				Game.player.addItem(item.getId(), 1);
				Game.player.money -= item.price;
			}
		}
		else if (mode == ItemShop.MODE_SELL)
		{
			if (item.type == 16) { Delay.showMessage("不能卖出特殊道具", Game.canvas.backGraphics, 2000);  return; }
			Game.player.removeItem(item.getId(), 1);
			Game.player.money += item.price / 2;
		}
	}

	/**
	 * The event codes are the Canvas game actions: 1 UP, 6 DOWN, 2 LEFT, 8 FIRE. Every sender is
	 * moved up or down here before the name dispatch.
	 */
	public void onAction(Menu sender, int ev)
	{
		switch (ev)
		{
			case 1:
				sender.setSelected(sender.getSelected() - 1);
				sender.refresh();
				break;

			case 6:
				sender.setSelected(sender.getSelected() + 1);
				sender.refresh();
				break;
		}

		if (sender.name.equals("menu"))
		{
			switch (ev)
			{
				case 1:
				case 6:
					// The entry value is the mode byte as text, so the listing follows the
					// highlight without a confirm.
					setMode(Byte.parseByte(categoryMenu.getSelectedValues()[0]));
					redraw();
					break;

				case 2:
					parentScreen.onChildClosed(this);
					break;

				case 8:
					showCategory(Byte.parseByte(categoryMenu.getSelectedValues()[0]));
					break;
			}
		}
		else if (sender.name.equals("item"))
		{
			// firstVisit is false only after an item was used. The next event on the list hides
			// the popup and lets the list regain focus.
			if (firstVisit == false)
			{
				firstVisit = true;
				useItemPopup.visible = false;
				redraw();
			}

			switch (ev)
			{
				case 1:
				case 6:
					countList.setSelected(itemList.getSelected());
					redraw();
					break;

				case 8:

					// FIRE on an empty list does nothing.
					if (sender.getItems().length == 0) { break; }

					// Buying and selling go through a yes/no menu that becomes the current screen
					// and is drawn over the shop.
					if ((itemList.getSelectedValues().length != 0) && ((mode == MODE_BUY) || (mode == MODE_SELL)))
					{
						Menu confirm = new Menu(30, 40, 100, 80);
						confirm.name				= "confirm";
						confirm.listLeft			= 25;
						confirm.listSpacing				= 20;
						confirm.backgroundColor		= 0xFF784000;
						confirm.skin			= menuImage;
						confirm.focused = true;
						confirm.drawFrame			= true;
						confirm.drawBackground			= true;

						if (mode == MODE_BUY)
						{
							confirm.addLabel("", "确定购买吗?", 8, 5, (byte) 0, 0xffffff, 0);
						}
						else if (mode == MODE_SELL)
						{
							confirm.addLabel("", "确定卖出吗?", 8, 5, (byte) 0, 0xffffff, 0);
						}

						confirm.addItem("是", "yes");
						confirm.addItem("否", "no");
						confirm.refresh();
						confirm.listener        = this;
						Game.canvas.currentScreen = confirm;
						redraw();
						confirm.draw();
					}
					else if (mode == MODE_NORMAL)
					{
						// In normal mode an item is offered for use only when HP is below maximum.
						if (Game.player.getMaxHp() == Game.player.getHp())
						{
							Delay.showMessage("HP已满", Game.canvas.backGraphics, 2000);
						}
						else
						{
							useItemPopup.visible = true;
							Game.canvas.currentScreen = useItemPopup;
							redraw();
						}

					}
					else
					{
						Delay.showMessage("不能使用", Game.canvas.backGraphics, 2000);

					}
					break;

				case 2:
					// Back from magic closes the whole shop. Elsewhere it returns to the category
					// menu.
					if (mode == ItemShop.MODE_MAGIC)
					{
						parentScreen.onChildClosed(this);
					}
					else
					{
						categoryMenu.visible = true;
						subMenu.visible       = false;
						Game.canvas.currentScreen = categoryMenu;
						redraw();
					}
					break;
			}
		}
		else if (sender.name.equals("itemuse"))
		{
			// An unfocused popup treats any event as close.
			if (sender.focused == false)
			{
				sender.visible = false;
				Game.canvas.currentScreen = itemList;
				redraw();
			}
			else
			{
				switch (ev)
				{
					case 1:
					case 6:
						redraw();
						break;
					case 8:
						String[] selected = itemList.getSelectedValues();

						if (sender.getSelected() == 0)
						{
							// The player is both user and target. The HP label is refreshed before
							// one unit is removed.
							ItemData item = (ItemData) Game.items.get(new Integer(Integer.parseInt(selected[0])));
							item.use(Game.player, Game.player);
							useItemPopup.getLabel("player1")[0] = "HP" + String.valueOf(Game.player.getHp());
							Game.player.removeItem(Integer.parseInt(selected[0]), 1);
							firstVisit = false;
							Game.canvas.currentScreen = itemList;
						}
						redraw();
						break;

					case 2:
						sender.visible                                  = false;
						Game.canvas.currentScreen = itemList;
						redraw();
						break;
                    default:
                        break;
				}
			}
		}
		else if (sender.name.equals("confirm"))
		{
			switch (ev)
			{
				case 1:
					sender.setSelected(sender.getSelected() - 1);
					sender.refresh();
					redraw();
					sender.draw();
					break;

				case 6:
					sender.setSelected(sender.getSelected() + 1);
					sender.refresh();
					redraw();
					sender.draw();
					break;

				case 2:
					Game.canvas.currentScreen = itemList;
					redraw();
					break;

				case 8:
					if (sender.getSelected() == 0)
					{
						String[] selected = itemList.getSelectedValues();
						ItemData item = (ItemData) Game.items.get(new Integer(Integer.parseInt(selected[0])));

						// The trade is applied here only when no listener is set. Otherwise the
						// confirm menu just closes.
						if (listener == null)
						{
							buyOrSellItem(item);
						}
					}

					sender.visible                                  = false;
					Game.canvas.currentScreen = itemList;
					redraw();
					break;
			}
		}

		Game.canvas.flushGraphics();
	}

	/**
	 * Repaints everything into the back buffer. The lists are rebuilt on every call, and only the
	 * current screen gets focus.
	 */
	public void redraw()
	{
		Game.canvas.backGraphics.setClip(0, 0, Game.canvas.getWidth(), Game.canvas.getHeight());
		Game.canvas.backGraphics.setColor(0x0);
		Game.canvas.backGraphics.fillRect(0, 0, Game.canvas.getWidth(), Game.canvas.getHeight());

		if ((mode == MODE_BUY) || (mode == MODE_SHOP_VIEW) || (mode == MODE_SELL))
		{
			infoPanel.getLabel("moneylab")[0] = "金钱";
			infoPanel.getLabel("money")[0] = String.valueOf(Game.player.money);
		}
		else
		{
			infoPanel.getLabel("moneylab")[0] = "";
			infoPanel.getLabel("money")[0] = "";
		}

		categoryMenu.focused = false;
		itemList.focused = false;
		useItemPopup.focused = false;

		// setMode clears both lists, so the selection index is saved and put back.
		int pos = itemList.getSelected();
		setMode(mode);
		itemList.setSelected(pos);
		itemList.refresh();
		countList.setSelected(pos);

		if ((categoryMenu == Game.canvas.currentScreen) || (this == Game.canvas.currentScreen))
		{
			categoryMenu.focused = true;
		}
		else if (itemList == Game.canvas.currentScreen)
		{
			if (firstVisit == true)
			{
				itemList.focused = true;
			}
		}
		else if (useItemPopup == Game.canvas.currentScreen)
		{
			useItemPopup.focused = true;
		}

		infoPanel.draw();

		itemList.draw();
		countList.draw();

		String[] selected = itemList.getSelectedValues();

		// With an empty list the text panel keeps its previous description.
		if (selected.length != 0)
		{
			ItemData item = (ItemData) Game.items.get(new Integer(Integer.parseInt(selected[0])));
			this.background.setContent(item.description);

		}

		this.background.draw();

		categoryMenu.draw();
		subMenu.draw();
		useItemPopup.draw();
	}

	/**
	 * Buy and shop view list the shop stock with prices. All other modes list the player's
	 * inventory with counts.
	 */
	public void setMode(byte mode)
	{
		this.mode = mode;

		if ((mode == MODE_BUY) || (mode == MODE_SHOP_VIEW))
		{
			infoPanel.getLabel("2")[0] = "价格";
		}
		else
		{
			infoPanel.getLabel("2")[0] = "数量";
		}

		itemList.clear();
		countList.clear();

		Vector v;

		if ((mode == MODE_BUY) || (mode == MODE_SHOP_VIEW)) { v = shopItems.items; }
		else { v = Game.player.items; }

		for (int i = 0; i < v.size(); i++)
		{
			Integer itemRawData = (Integer) v.elementAt(i);

			// high 16 bits: item id, low 16 bits: count
			int itemId = itemRawData.intValue() >> 16;
			int count = itemRawData.intValue() & 0xffff;

			ItemData item = (ItemData) Game.items.get(new Integer(itemId));

			// Types: 8 magic, 4 normal, 16 special. Sell hides type 16 to match buyOrSellItem.
			// MODE_MENU lists nothing.
			switch (mode)
			{
				case MODE_MAGIC:
					{
						if (item.type == 8)
						{
							itemList.addItem(item.name, String.valueOf(itemId));
							countList.addItem(String.valueOf(count), "");
						}
						break;
					}
				case MODE_NORMAL:
					{
						if (item.type == 4)
						{
							itemList.addItem(item.name, String.valueOf(itemId));
							countList.addItem(String.valueOf(count), "");
						}
						break;
					}
				case MODE_SPECIAL:
					{
						if (item.type == 16)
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
						countList.addItem(String.valueOf(item.price), "");
						break;
					}
				case MODE_SELL:
					{
						if (item.type != 16)
						{
							itemList.addItem(item.name, String.valueOf(itemId));
							countList.addItem(String.valueOf(count), "");
						}
						break;
					}
			}
		}
	}

	/**
	 * index must be one of the MODE_ constants, or currentMenu is still null at the slide. Item
	 * categories show a one-line title and hand input to the item list. MENU and SHOP_VIEW rebuild
	 * the category menu and keep input there.
	 */
	public void showCategory(int index)
	{
		Menu currentMenu = null;

		categoryMenu.visible = false;
		subMenu.visible        = false;

		if (index == MODE_MAGIC)
		{
			subMenu.visible = true;
			setMode(MODE_MAGIC);
			currentMenu = subMenu;
			itemList.refresh();
			subMenu.truncate(0);
			subMenu.addItem("魔法", String.valueOf(ItemShop.MODE_MAGIC));
			subMenu.refresh();
		}
		else if (index == MODE_NORMAL)
		{
			subMenu.visible = true;
			setMode(MODE_NORMAL);
			currentMenu = subMenu;
			itemList.refresh();
			subMenu.truncate(0);
			subMenu.addItem("普通", String.valueOf(ItemShop.MODE_NORMAL));
			subMenu.refresh();
		}
		else if (index == MODE_SPECIAL)
		{
			subMenu.visible = true;
			setMode(MODE_SPECIAL);
			currentMenu = subMenu;
			itemList.refresh();
			subMenu.truncate(0);
			subMenu.addItem("特殊", String.valueOf(ItemShop.MODE_SPECIAL));
			subMenu.refresh();
		}
		else if (index == MODE_BUY)
		{
			subMenu.visible = true;
			setMode(MODE_BUY);
			currentMenu = subMenu;
			itemList.refresh();
			subMenu.truncate(0);
			subMenu.addItem("买入", String.valueOf(ItemShop.MODE_BUY));
			subMenu.refresh();
		}
		else if (index == MODE_SELL)
		{
			subMenu.visible = true;
			setMode(MODE_SELL);
			currentMenu = subMenu;
			itemList.refresh();
			subMenu.truncate(0);
			subMenu.addItem("卖出", String.valueOf(ItemShop.MODE_SELL));
			subMenu.refresh();
		}
		else if (index == MODE_MENU)
		{
			categoryMenu.visible = true;
			categoryMenu.clear();
			categoryMenu.addItem("一般", String.valueOf(ItemShop.MODE_NORMAL));
			categoryMenu.addItem("特殊", String.valueOf(ItemShop.MODE_SPECIAL));
			categoryMenu.refresh();
			currentMenu = categoryMenu;
			setMode(ItemShop.MODE_NORMAL);
		}
		else if (index == MODE_SHOP_VIEW)
		{
			categoryMenu.visible = true;
			categoryMenu.clear();
			categoryMenu.addItem("买入", String.valueOf(ItemShop.MODE_BUY));
			categoryMenu.addItem("卖出", String.valueOf(ItemShop.MODE_SELL));
			categoryMenu.refresh();
			currentMenu = categoryMenu;
			setMode(ItemShop.MODE_SHOP_VIEW);
		}

		// The menu slides in two frames of 22 pixels each (180 / 8): 180 to 158 to 136, with 80 ms
		// per frame.
		currentMenu.slideX = 180;

		for (int i = 0; i < 2; i++)
		{
			Delay.frameStart = System.currentTimeMillis();
			currentMenu.slideX = currentMenu.slideX - (180 / 8);
			redraw();
			Game.canvas.flushGraphics();
			Delay.pause(80L);
		}

		if (((index == MODE_MENU) || (index == MODE_SHOP_VIEW)))
		{
			Game.canvas.currentScreen = categoryMenu;
		}
		else
		{
			Game.canvas.currentScreen = itemList;
		}

		redraw();
	}
}
