/*
 * Runs the in-game menu: a main menu (save, load, help, guide, exit), a four-slot save list drawn
 * over a tiled background, a scrollable guide text, and a yes/no confirm box. Key presses arrive
 * through onResult(ItemList,int), which tells the lists apart by their tag ("menu", "list",
 * "confirm"), and through onResultCode while the guide text is current. Which widget gets keys is
 * set by assigning GameHost.gameCanvas.currentScreen. buildLayout must run before any other
 * method, because every other method dereferences the lists and panels it creates. Confirming a
 * load drops every reference held here and hands control to GameHost.gameScene.
 */
package GarraRia;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SaveMenuScreen implements ResultListener,ResponseListener
{

	private TextPanel slotPanel=null;//存档面版
	private TextPanel textPanel=null;//攻略文本面版
	private ItemList mainMenu=null;    //主菜单,固定
	private ItemList modeMenu=null;	 //模式菜单,可变,根据主菜单项挂载内容
	private ItemList slotList=null;    //菜单项对应存档列表菜单,根据模式挂载
	public static final byte MODE_LOAD=3;//读档模式
	public static final byte MODE_SAVE=2;//保存模式
	public static final byte MODE_MENU=1;//返回主菜单模式
	/**
	 * Changed only by enterMode, and only for load or save, so after sliding back to the main menu
	 * it still holds the last of those two.
	 */
	private byte mode=MODE_MENU;		 //当前模式
	public Image bgImage=null;           //菜单所用背景图片
	public ResponseListener parent=null;       //回到上级窗口
	private int topY=0;					 //主菜单widget的y值	
	/**
	 * While false, refreshSlots skips reading the record stores; enterMode clears it during its
	 * slide so each frame only repaints.
	 */
	private boolean refreshSaves=true;   //是否重新读取存档列表
	/**
	 * Zero until the first enterMode call, which stores that first mode; nothing shown here resets
	 * it.
	 */
	private byte lastMode=0;             //首次进入的模式
	
	public SaveMenuScreen() {
	}
	public void buildLayout()
	{
		
		// Centres the 208-pixel-tall layout vertically, e.g. a 320-pixel canvas gives (320-208)/2
		// = 56.
		topY=(GameHost.gameCanvas.getHeight()-208)/2;
		// Both lists and the tile loops below draw from this image, so it must be loaded before them.
		if(bgImage==null)bgImage=ResourceManager.loadImage("/res/menus.png");
		mainMenu=new ItemList(175,topY+13,150,110);
		mainMenu.hasBorder=true;		
		mainMenu.hasBackground=true;
		mainMenu.tag="menu";		
		mainMenu.cursorImage=bgImage;
		mainMenu.addItem("保存游戏","2");
		mainMenu.addItem("读取游戏","3");
		mainMenu.addItem("游戏帮助","");	
		mainMenu.addItem("游戏攻略","");	
		mainMenu.addItem("退出游戏","4");	
		mainMenu.toggleSelection();
		mainMenu.listener=this;	
				
		textPanel=new TextPanel(0,topY,176,208);
		textPanel.marginTop=15;
		textPanel.marginLeft=15;		
		textPanel.marginRight=15;
		
		
		textPanel.textColor=0x784000;
		
		modeMenu=new ItemList(175,topY+13,100,30);
		modeMenu.active=false;
		modeMenu.hasBorder=true;		
		modeMenu.hasBackground=true;
		
		// Two text lines per slot, keyed "saveNa" and "saveNb". They start as empty strings, and
		// refreshSlots later writes the name and level into the first and the place name into the
		// second.
		slotPanel=new TextPanel(0,topY,176,208);
		slotPanel.addText("save1a","",35,5+41,(byte)0,0xffffff,0);
		slotPanel.addText("save1b","",35,5+59,(byte)0,0xffffff,0);
		slotPanel.addText("save2a","",35,5+77,(byte)0,0xffffff,0);
		slotPanel.addText("save2b","",35,5+95,(byte)0,0xffffff,0);
		slotPanel.addText("save3a","",35,5+114,(byte)0,0xffffff,0);
		slotPanel.addText("save3b","",35,5+130,(byte)0,0xffffff,0);
		slotPanel.addText("save4a","",35,5+150,(byte)0,0xffffff,0);
		slotPanel.addText("save4b","",35,5+166,(byte)0,0xffffff,0);
		
		// The item values "save1" to "save4" are the record store names that refreshSlots looks
		// for and that the confirm step passes to saveGame and loadSave. At 35 pixels per row, the
		// four rows fill 140 pixels.
		slotList=new ItemList(21,topY+51,144,138);
		slotList.cursorGap=5;
		slotList.cursorImage=bgImage;
		slotList.tag="list";
		slotList.rowHeight=35;
		slotList.fontStyle=0;
		
		slotList.normalColor=0x784000;
		slotList.focusColor=0xff0000;
		
		slotList.listener=this;
		
		slotList.addItem("","save1");
		slotList.addItem("","save2");
		slotList.addItem("","save3");
		slotList.addItem("","save4");
		slotList.toggleSelection();
		
		InputStream data=null;
		int col=0,row=0,index=0;
		try{
			// Each byte read is a tile index into bgImage. 11 columns by 13 rows of 16-pixel tiles
			// cover 176 by 208 pixels, the size of slotPanel.
			data=Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
			for(row=0;row<13;row++)
			{
				for(col=0;col<11;col++)
				{
					index=data.read()&0xff;
					slotPanel.addImage(bgImage,col*16,row*16,index,16,16);
				}
			}
			data.close();
			
			// The same 2-by-9 tile strip goes behind each of the four slots, at y 48, 84, 120 and
			// 156, which is 36 pixels apart. The file is reopened each time so every strip reads
			// from its first byte.
			data=Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
			for(row=0;row<2;row++)
			{
				for(col=0;col<9;col++)
				{
					index=data.read()&0xff;
					slotPanel.addImage(bgImage,20+col*16,48+row*16,index,16,16);
				}
			}
			data.close();
			
			data=Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
			for(row=0;row<2;row++)
			{
				for(col=0;col<9;col++)
				{
					index=data.read()&0xff;
					slotPanel.addImage(bgImage,20+col*16,84+row*16,index,16,16);
				}
			}
			data.close();
			
			data=Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
			for(row=0;row<2;row++)
			{
				for(col=0;col<9;col++)
				{
					index=data.read()&0xff;
					slotPanel.addImage(bgImage,20+col*16,120+row*16,index,16,16);
				}
			}
			data.close();
			
			data=Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
			for(row=0;row<2;row++)
			{
				for(col=0;col<9;col++)
				{
					index=data.read()&0xff;
					slotPanel.addImage(bgImage,20+col*16,156+row*16,index,16,16);
				}
			}
			data.close();
			
			// The guide panel gets the same full background as the slot panel, read again from the
			// start of the file.
			data=Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
			for(row=0;row<13;row++)
			{
				for(col=0;col<11;col++)
				{
					index=data.read()&0xff;
					textPanel.addImage(bgImage,col*16,row*16,index,16,16);
				}
			}
			data.close();
		}catch(Exception e){}
	}
	//显示菜单
	public void onResult(Object param)
	{
		// Makes the main menu current again and forces a reread of the saves, so slot text
		// reflects any save made meanwhile.
		GameHost.gameCanvas.currentScreen=mainMenu;
		refreshSaves=true;
		refreshSlots();
		GameHost.gameCanvas.flushGraphics();
	}
	public void onResultCode(int key)
	{
		// Gets keys only while this object is current, which happens while the guide text is
		// shown. -1 and -2 page the text backwards and forwards, and -7 returns to the main menu.
		switch(key)
		{
		case -1:
			textPanel.previousPage();
			textPanel.paint();
			GameHost.gameCanvas.flushGraphics();
			break;
		case -2:
			textPanel.nextPage();
			textPanel.paint();
			GameHost.gameCanvas.flushGraphics();
			break;
		case -7:
			onResult(null);
			break;
		default:
			break;
		}
	}
	public void onResult(ItemList menu,int key)
	{
		// The same handler serves all three lists, so the tag set when each list was built decides
		// which branch runs.
		if(menu.tag.equals("menu"))
		{
			switch(key)
			{
			case -1:	
				// -1 and -2 move the highlight up and down. refreshSlots then repaints the whole
				// screen, with the cursor on whichever list is current.
				menu.moveSelection(menu.getSelected()-1);menu.toggleSelection();refreshSlots();
				break;
			case -2:
				menu.moveSelection(menu.getSelected()+1);menu.toggleSelection();refreshSlots();
				break;
			case -6:
				if(menu.getSelected()==0)
				{
					//保存			
					enterMode(MODE_SAVE);		
				}
				else if(menu.getSelected()==1)
				{
					//读取
					enterMode(MODE_LOAD);		
				}
				else if(menu.getSelected()==2)
				{
					// 帮助
					StoryScreen help = new StoryScreen();
					// The help screen only gets this object as its listener; no screen switch
					// happens in this branch.
					help.setMode(StoryScreen.STATE_ABOUT);
					help.listener = this;
				}
				else if(menu.getSelected()==3)
				{
					// 攻略
					textPanel.setText(
							"          "+
							"<#C10023>"+
							"[简 明 功 略]"+
							"</#C10023>"+
							"\n"+
							"<#6D9130>"+
							"1.千帆镇"+ 
							"</#6D9130>"+
							"\n"+
							"首先和警备队长说话，得到一把剑，建议立即装备上，没有武器不可能打败任何妖怪！　　"+
							"和商店里的老人对话，得知老人的货物丢失了，商店因此无法开门，只好去寻找货物。在一个桶里找到了货物，交还给老人，商店开门了。可以购买最初的武器防具和草药，"+
							"魔法威力和等级有关，低等级的魔法如果主角等级够高也会有很大的威力。"+
							"向下走可以到千帆镇的港口。（建议先去港口，有分支剧情）"+
							"向右走就出城到后山。"+
							"\n"+
							"<#6D9130>"+
							"2.港口"+
							"</#6D9130>"+
							"\n"+
							"  来到港口，发现这里的木桶摆放奇怪。\n"+
							"  和两个站在一起的人对话，得知魔晶石的相关情报，此时需要解答一个迷题：“１和３在一起，２和６在一起，９和谁在一起？”观察木桶，发现桶分九堆，每堆各有１到９个，１个和３个，２个和６个，最后是９个和５个。显然答案是５。调查５个桶中间的那个，得到魔晶石。\n"+
							"  再和两个人对话，加入“魔晶石猎人团”，以后在有的场景可以得到魔晶石的情报。利用魔晶石可以制作强力武器。\n"+
							"<#6D9130>"+
							"3.后山"+
							"</#6D9130>"+
							"\n"+
							"  和离入口最近的人说话，得知魔晶石的消息，总共有５块石头藏在地图里。当然找不到也不影响后面的剧情。\n"+
							"  向右一直走可以到无尽溪谷。"+ 
							"\n"+
							"<#6D9130>"+
							"4.无尽溪谷"+ 
							"</#6D9130>"+
							"\n"+
							"  这里的怪物比较强，准备了足够的草药，练练级再来。路上有路牌指明方向，但是有的路牌是怪物伪装的，调查后会触发战斗。\n"+
							"  从右下脚走出去到那基平原。"+
							"\n"+
							"<#6D9130>"+
							"5.那基平原"+
							"</#6D9130>"+
							"\n"+
							"  希德和他的女儿在地图右上角，他们可以将魔晶石打造成强力装备。"+
							"\n"+
							"  地图中间的商人有不错的装备出售。\n"+
							"  向上走到圣山。"+
							"\n"+
							"  向下走去沙漠，在沙漠可以搜集魔晶石。"+
							"\n"+
							"\n"+
							"<#6D9130>"+
							"6.沙漠"+
							"</#6D9130>\n"+
							"  沙漠分为地表和地下两块，沙丘上的洞就是出入的通道。"+
							"\n<#6D9130>"+
							"7.圣山"+
							"</#6D9130>"+
							"\n"+
							"  最终ＢＯＳＳ在山顶左侧，但是不要急于触发剧情。"+
							"\n"+
							"  先和山腰上的人对话，得知山顶雕像身后藏有魔晶石。"+
							"\n"+
							"  找到足够的魔晶石，整理好足够的药品，可以和ＢＯＳＳ对话触发剧情了。\n"+
							"<#6D9130>"+
							"8.迷宫"+ 
							"</#6D9130>"+
							"\n"+
							"  ＢＯＳＳ把主角传送到迷宫，这里是出不去的。只能一路杀到ＢＯＳＳ面前，战胜后游戏结束。"+
							"\n"+
							"  ＢＯＳＳ实力很强，建议在周围练练级，搜集足够的药品后在去打最终ＢＯＳＳ。");
							textPanel.paint();
					// Makes this object current so onResultCode gets keys to scroll the text.
					GameHost.gameCanvas.currentScreen=this;
					GameHost.gameCanvas.flushGraphics();
				}
				else if(menu.getSelected()==4)
				{
					//退出,开始游戏
					GameHost.exitGame();
				}
				break;
			case -7:
				// The back key hands this screen to the parent listener.
				parent.onResult(this);
				break;
			default:
				break;
			}
		}
		else if(menu.tag.equals("list"))
		{
			switch(key)
			{
			
			case -1:	
				slotList.moveSelection(slotList.getSelected()-1);slotList.toggleSelection();refreshSlots();
				break;
			case -2:
				slotList.moveSelection(slotList.getSelected()+1);slotList.toggleSelection();refreshSlots();
				break;
			case -6:
				if(mode==MODE_LOAD&&slotPanel.getText((slotList.getCheckedValues()[0])+"a")[0]=="")
				{
						//读取时选中空位的不做任何动作
						break;
				}
				// The dialog is rebuilt on every select. Index 0 is "是" and index 1 is "否", and
				// because its layout is horizontal it moves with -3 and -4 instead of -1 and -2.
				ItemList confirmMenu=new ItemList(30,40,100,50);
				confirmMenu.tag="confirm";				
				confirmMenu.paddingX=25;
				confirmMenu.paddingY=20;				
				confirmMenu.backgroundColor=0xff784000;
				confirmMenu.cursorImage=bgImage;
				confirmMenu.showCursor=true;
				confirmMenu.hasBorder=true;		
				confirmMenu.hasBackground=true;
				confirmMenu.rowHeight=40;
				confirmMenu.layoutMode = ItemList.LAYOUT_HORIZONTAL;
				if(mode==MODE_SAVE)confirmMenu.addText("","确定存盘吗?",8,5,(byte)0,0xffffff,0);
				else confirmMenu.addText("","确定读盘吗?",8,5,(byte)0,0xffffff,0);
				confirmMenu.addItem("是","yes");
				confirmMenu.addItem("否","no");
				confirmMenu.toggleSelection();	
				confirmMenu.listener=this;
				
				// The confirm box becomes current, so its keys come back here under tag "confirm".
				GameHost.gameCanvas.currentScreen=confirmMenu;
				// Repaints the screen underneath first so the dialog is drawn on top. Since
				// neither list is current at that point, neither shows its cursor.
				refreshSlots();
				confirmMenu.paint();
				break;
			case -7:	
				// Back slides the main menu in only when the current mode differs from the first
				// mode entered; otherwise it leaves for the parent.
				if(lastMode!=mode)enterMode((byte)MODE_MENU);//由选项菜单返回的话,直接回到菜单
				else parent.onResult(this);
				break;
			default:
				break;
			}
		}
		else if(menu.tag.equals("confirm"))
		{
			switch(key)
			{
			case -3:	
				menu.moveSelection(menu.getSelected()-1);menu.toggleSelection();refreshSlots();menu.paint();
				break;
			case -4:
				menu.moveSelection(menu.getSelected()+1);menu.toggleSelection();refreshSlots();menu.paint();
				break;
			case -6:
				// Only "是" at index 0 acts; "否" falls through and just closes the dialog.
				if(menu.getSelected()==0)
				{
					if(mode==MODE_SAVE)
					{
						ResourceManager.saveGame(slotList.getCheckedValues()[0]);
					}
					else if(mode==MODE_LOAD)
					{
						String saveName=slotList.getCheckedValues()[0];
						mainMenu=null;
						modeMenu=null;
						slotPanel=null;
						textPanel=null;
						bgImage=null;
						parent=null;
						slotList=null;
						ResourceManager.loadSave(saveName);
						GameHost.gameScene.loadMap(true);
						GameHost.gameScene.onResult(null);
						return;
					}					
				}
				// After a save, or a cancel, keys go back to the slot list. refreshSlots rereads
				// the saves because enterMode left refreshSaves true, so a new save shows at once.
				menu.active=false;
				GameHost.gameCanvas.currentScreen=slotList;refreshSlots();
				break;
			case -7:
				GameHost.gameCanvas.currentScreen=slotList;refreshSlots();
				break;
			default:
				break;
			}
		}
		// Reached by every branch except the load path, so each key press ends with one buffer
		// flush.
		GameHost.gameCanvas.flushGraphics();
	}
	//刷新存档列表
	public void refreshSlots()
	{
		try{
		String[] saves=null;
		// A slot with no matching record store keeps its previous text. Before any save exists,
		// that is the empty string from buildLayout.
		if(refreshSaves)saves=RecordStore.listRecordStores();
		if(saves!=null)
		{
			int i=0;
			
			for(i=0;i<saves.length;i++)
			{
				if(saves[i].equals("save1"))
				{
					Player2 player=ResourceManager.loadGame("save1",false);
					// getText returns the panel's own array, so writing element 0 changes what the
					// panel draws. Slot "save1" with a player named A at level 5 shows "A 5".
					slotPanel.getText("save1a")[0]=player.name+" "+player.level;
					slotPanel.getText("save1b")[0]=player.placeName;
				}
				else if(saves[i].equals("save2"))
				{
					Player2 player=ResourceManager.loadGame("save2",false);
					slotPanel.getText("save2a")[0]=player.name+" "+player.level;
					slotPanel.getText("save2b")[0]=player.placeName;
				}
				else if(saves[i].equals("save3"))
				{
					Player2 player=ResourceManager.loadGame("save3",false);
					slotPanel.getText("save3a")[0]=player.name+" "+player.level;
					slotPanel.getText("save3b")[0]=player.placeName;
				}
				else if(saves[i].equals("save4"))
				{
					Player2 player=ResourceManager.loadGame("save4",false);
					slotPanel.getText("save4a")[0]=player.name+" "+player.level;
					slotPanel.getText("save4b")[0]=player.placeName;
				}
			}
		}
		
		// The cursor is shown only on the list receiving keys. The main menu also keeps its cursor
		// while the guide text (this object) is current.
		mainMenu.showCursor=false;
		slotList.showCursor=false;
		if(mainMenu==GameHost.gameCanvas.currentScreen||this==GameHost.gameCanvas.currentScreen)
		{
			mainMenu.showCursor=true;
		}
		else if(slotList==GameHost.gameCanvas.currentScreen)
		{
			slotList.showCursor=true;
		}
		
		// The order sets the layering: the slot panel first, with the menus painted over it.
		slotPanel.paint();
		slotList.paint();
		modeMenu.paint();
		mainMenu.paint();
		}catch(Exception e){}
	}
	//进入某一模式
	public void enterMode(byte aMode)
	{
		refreshSaves=false;		
		// Records only the first mode ever entered; the back handler for the slot list compares
		// against it.
		if(lastMode==0)lastMode=aMode;
		ItemList movedMenu=null;
		mainMenu.active=false;
		modeMenu.active=false;
		if(aMode==MODE_LOAD||aMode==MODE_SAVE)
		{
			modeMenu.active=true;
			mode=aMode;
			movedMenu=modeMenu;
			// Replaces the entry so the mode menu shows only the title of the mode just entered.
			modeMenu.removeItem(0);
			if(aMode==MODE_SAVE)modeMenu.addItem("保存游戏",String.valueOf(aMode));
			else if(aMode==MODE_LOAD)modeMenu.addItem("读取游戏",String.valueOf(aMode));
			modeMenu.toggleSelection();
		}
		else if(aMode==MODE_MENU)
		{
			mainMenu.active=true;
			movedMenu=mainMenu;
		}	
		// Slide-in: starts at 170 and moves left 22 three times, ending at 104, about 80 ms per
		// frame.
		movedMenu.left=170;
		for(int i=0;i<3;i++)
		{
			GameUtil.waitStartTime=System.currentTimeMillis();
			movedMenu.left-=22;
			refreshSlots();
			GameHost.gameCanvas.flushGraphics();
			GameUtil.waitRemaining(80L);			
			
		}
		// Keys go to the slid-in menu only for the main menu. In save or load mode they go to the
		// slot list, while the mode menu is just a title.
		if(aMode==MODE_MENU)GameHost.gameCanvas.currentScreen=mainMenu;
		else GameHost.gameCanvas.currentScreen=slotList;	
		
		// Turning the reread back on only after the slide means the record stores are read once,
		// here, rather than on every frame.
		refreshSaves=true;
		refreshSlots();
		GameHost.gameCanvas.flushGraphics();
	}

}
