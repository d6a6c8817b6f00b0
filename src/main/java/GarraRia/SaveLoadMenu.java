/*
 * Runs the in-game save and load screen: a five-entry main menu, a list of four save slots, a
 * yes/no confirm dialog, a help screen and a paged walkthrough. Each ItemList reports keys to
 * onResult(ItemList,int), which tells the lists apart by their tag ("menu", "list", "confirm").
 * The handler then sets GameHost.gameCanvas.currentScreen to choose which object gets the next
 * keys. initLayout builds every widget that refreshSlots and switchMode use, so it must run first.
 * Closing the screen calls listener.onResult(this).
 */
package GarraRia;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SaveLoadMenu implements ResultListener, ResponseListener {
	private ItemList mainMenu = null;
	private ItemList modeMenu = null;
	private TextPanel saveSlots;
	private TextPanel background;
	private ItemList slotList =null;
	public static final byte MODE_LOAD=3;
	public static final byte MODE_SAVE=2;
	public static final byte MODE_MAIN=1;

	/**
	 * Save or load mode used by the slot-list and confirm handlers; switchMode sets it only for
	 * MODE_SAVE and MODE_LOAD, so going back to the main menu keeps the last value.
	 */
	private byte mode;
	public Image menuImage=null;
	public ResponseListener listener;
	/**
	 * Vertical offset that centres the 208-pixel-high layout on the canvas.
	 */
	private int topY=0;
	/**
	 * When false, refreshSlots repaints without reading the record stores; switchMode clears it
	 * during its slide so animation frames skip reloading the saves.
	 */
	private boolean refreshEnabled;
	// mode the screen was first opened in; 0 until set
	private byte firstMode=0;
	
	public SaveLoadMenu() {	
		mode=MODE_MAIN;
		refreshEnabled=true;
	}
	
	public void initLayout(){
		// For example, a canvas 320 high gives (320-208)/2 = 56.
		topY=(GameHost.gameCanvas.getHeight()-208)/2;
		// Both lists below take menuImage, so it is loaded before them.
		if(menuImage==null)
			menuImage=ResourceManager.loadImage("/res/menus.png");
		// x 175 puts the menu almost off the right edge of the 176-wide layout until switchMode
		// slides it in.
		mainMenu=new ItemList(175,topY+13,150,110);
		mainMenu.hasBackground=true;
		mainMenu.hasBorder=true;
		mainMenu.tag="menu";
		mainMenu.cursorImage=menuImage;
		// The handler picks by selected index (0 save, 1 load, 2 help, 3 walkthrough, 4 exit), not
		// by these values.
		mainMenu.addItem("保存游戏","2");
		mainMenu.addItem("读取游戏","3");
		mainMenu.addItem("游戏帮助","");
		mainMenu.addItem("游戏攻略","");
		mainMenu.addItem("退出游戏","4");		
		mainMenu.toggleSelection();
		mainMenu.listener=this;
		background=new TextPanel(0,topY,176,208);
		background.marginTop=15;
		background.marginLeft=15;
		background.marginRight=15;
		background.textColor=0x784000;
		// Starts empty and inactive; switchMode swaps in a single title item for the chosen mode.
		modeMenu=new ItemList(175,topY+13,100,30);
		modeMenu.active=false;	
		modeMenu.hasBackground=true;
		modeMenu.hasBorder=true;		
		saveSlots=new TextPanel(0,topY,176,208);
		// Each slot has line "a" for name and level and line "b" for place name, filled by
		// refreshSlots; line "a" still empty means the slot holds no save.
		saveSlots.addText("save1a","",35,46,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save1b","",35,64,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save2a","",35,82,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save2b","",35,100,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save3a","",35,119,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save3b","",35,135,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save4a","",35,155,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save4b","",35,171,(byte)0,0xFFFFFF,0);
		// Item values save1..save4 are both record store names and the prefixes of the saveSlots
		// text keys.
		slotList=new ItemList(21,topY+51,144,138);
		slotList.cursorGap=5;
		slotList.cursorImage=menuImage;
		slotList.tag="list";
		slotList.rowHeight=35;
		slotList.fontStyle=0;
		slotList.normalColor=0x784000;
		slotList.focusColor=0xFF0000;
		slotList.listener=this;
		slotList.addItem("","save1");
		slotList.addItem("","save2");
		slotList.addItem("","save3");
		slotList.addItem("","save4");
		slotList.toggleSelection();		
		
			
		// Any exception while reading tiles is swallowed, leaving the panels with whatever tiles
		// were already added.
		try{
			// mainbg.dat supplies 13 rows by 11 columns of one-byte tile indices, each drawn as a
			// 16x16 cell of menuImage, covering 176x208.
			InputStream f=Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
			int tile=0;
			for(int row=0;row<13;row++)
				for(int col=0;col<11;col++)
				{
					tile=f.read()&0xff;
					saveSlots.addImage(menuImage,col*16,row*16,tile,16,16);
				}
			f.close();
			// bg3.dat holds a 2x9 strip drawn behind each slot at y 48, 84, 120 and 156; the file
			// is reopened per slot so every strip starts from its first byte.
			InputStream fBg=Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
			for(int row=0;row<2;row++)
				for(int col=0;col<9;col++)
				{
					tile=fBg.read()&0xff;
					saveSlots.addImage(menuImage,20+col*16,48+row*16,tile,16,16);
				}
			fBg.close();
			fBg=Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
			for(int row=0;row<2;row++)
				for(int col=0;col<9;col++)
				{
					tile=fBg.read()&0xff;
					saveSlots.addImage(menuImage,20+col*16,84+row*16,tile,16,16);
				}
			fBg.close();
			fBg=Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
			for(int row=0;row<2;row++)
				for(int col=0;col<9;col++)
				{
					tile=fBg.read()&0xff;
					saveSlots.addImage(menuImage,20+col*16,120+row*16,tile,16,16);
				}
			fBg.close();
			fBg=Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
			for(int row=0;row<2;row++)
				for(int col=0;col<9;col++)
				{
					tile=fBg.read()&0xff;
					saveSlots.addImage(menuImage,20+col*16,156+row*16,tile,16,16);
				}
			fBg.close();	
			// The same backdrop goes into background, the panel that shows the walkthrough.
			f=Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
			for(int row=0;row<13;row++)
				for(int col=0;col<11;col++)
				{
					tile=f.read()&0xff;
					background.addImage(menuImage,col*16,row*16,tile,16,16);
				}
			f.close();			
		}
		catch(Exception e){}
	}
	
	/**
	 * Reached from the help screen's listener and from key -7 on the walkthrough; hands keys back
	 * to the main menu and repaints with fresh slot data.
	 */
	public void onResult(Object data) {
		GameHost.gameCanvas.currentScreen=mainMenu;
		this.refreshEnabled=true;
		this.refreshSlots();
		GameHost.gameCanvas.flushGraphics();
	}
	
	/**
	 * Key -1 pages the walkthrough text back, -2 pages it on, and -7 goes back to the main menu.
	 */
	public void onResultCode(int keyCode) {
		switch(keyCode)
		{
		case -1:
			background.previousPage();
			background.paint();
			GameHost.gameCanvas.flushGraphics();
			break;
		case -7:
			onResult(null);
			break;
		case -2:
			background.nextPage();
			background.paint();
			GameHost.gameCanvas.flushGraphics();
			break;
		}
	}	
	
	/**
	 * Action codes used here are -1 up, -2 down, -6 select and -7 back.
	 */
	public void onResult(ItemList m,int action) {
		if(m.tag.equals("menu"))
		{
			switch(action)
			{
			// Back on the main menu closes the whole screen.
			case -7:
				listener.onResult(this);
				break;
			case -6:
				if(m.getSelected()==0)
					this.switchMode(MODE_SAVE);
				else if(m.getSelected()==1)
					this.switchMode(MODE_LOAD);
				else if(m.getSelected()==2)//help
				{
					// The help screen reports back through onResult(Object), which restores the
					// main menu.
					StoryScreen help=new StoryScreen();
					help.setMode(StoryScreen.STATE_ABOUT);
					
					help.listener=this;
				}
				else if(m.getSelected()==3)//walkthrough
				{
					this.background.setText(
"          <#C10023>[简 明 功 略]</#C10023>\n"+
"<#6D9130>1.千帆镇</#6D9130>\n"+
"首先和警备队长说话，得到一把剑，建议立即装备上，没有武器不可能打败任何妖怪！\u3000\u3000和商店里的老人对话，得知老人的货物丢失了，商店因此无法开门，只好去寻找货物。在一个桶里找到了货物，交还给老人，商店开门了。可以购买最初的武器防具和草药，魔法威力和等级有关，低等级的魔法如果主角等级够高也会有很大的威力。向下走可以到千帆镇的港口。（建议先去港口，有分支剧情）向右走就出城到后山。\n"+
"<#6D9130>2.港口</#6D9130>\n"+
"  来到港口，发现这里的木桶摆放奇怪。\n"+
"  和两个站在一起的人对话，得知魔晶石的相关情报，此时需要解答一个迷题：“１和３在一起，２和６在一起，９和谁在一起？”观察木桶，发现桶分九堆，每堆各有１到９个，１个和３个，２个和６个，最后是９个和５个。显然答案是５。调查５个桶中间的那个，得到魔晶石。\n"+
"  再和两个人对话，加入“魔晶石猎人团”，以后在有的场景可以得到魔晶石的情报。利用魔晶石可以制作强力武器。\n"+
"<#6D9130>3.后山</#6D9130>\n"+
"  和离入口最近的人说话，得知魔晶石的消息，总共有５块石头藏在地图里。当然找不到也不影响后面的剧情。\n"+
"  向右一直走可以到无尽溪谷。\n"+
"<#6D9130>4.无尽溪谷</#6D9130>\n"+
"  这里的怪物比较强，准备了足够的草药，练练级再来。路上有路牌指明方向，但是有的路牌是怪物伪装的，调查后会触发战斗。\n"+
"  从右下脚走出去到那基平原。\n"+
"<#6D9130>5.那基平原</#6D9130>\n"+
"  希德和他的女儿在地图右上角，他们可以将魔晶石打造成强力装备。\n"+
"  地图中间的商人有不错的装备出售。\n"+
"  向上走到圣山。\n"+
"  向下走去沙漠，在沙漠可以搜集魔晶石。\n"+
"\n"+
"<#6D9130>6.沙漠</#6D9130>\n"+
"  沙漠分为地表和地下两块，沙丘上的洞就是出入的通道。\n"+
"<#6D9130>7.圣山</#6D9130>\n"+
"  最终ＢＯＳＳ在山顶左侧，但是不要急于触发剧情。\n"+
"  先和山腰上的人对话，得知山顶雕像身后藏有魔晶石。\n"+
"  找到足够的魔晶石，整理好足够的药品，可以和ＢＯＳＳ对话触发剧情了。\n"+
"<#6D9130>8.迷宫</#6D9130>\n"+
"  ＢＯＳＳ把主角传送到迷宫，这里是出不去的。只能一路杀到ＢＯＳＳ面前，战胜后游戏结束。\n"+
"  ＢＯＳＳ实力很强，建议在周围练练级，搜集足够的药品后在去打最终ＢＯＳＳ。");
					// The text is set anew on each visit and painted over the full-screen panel.
					this.background.paint();
					// With this object as the current screen, keys go to onResultCode, which pages the
					// walkthrough text or returns to the main menu.
					GameHost.gameCanvas.currentScreen=this;
					GameHost.gameCanvas.flushGraphics();
				}				
				else if(m.getSelected()==4)
					GameHost.exitGame();
				break;
			case -1:
				// refreshSlots repaints every layer so the moved cursor is redrawn.
				m.moveSelection(m.getSelected()-1);
				m.toggleSelection();
				this.refreshSlots();
				break;
			case -2:
				m.moveSelection(m.getSelected()+1);
				m.toggleSelection();
				this.refreshSlots();
				break;
			}		
		}
		else if(m.tag.equals("list"))
		{
			switch(action)
			{
			case -6:
				// A slot with no save is ignored when loading.
				if(mode==MODE_LOAD)
				{
					// nothing to load from an empty slot
					if(this.saveSlots.getText(slotList.getCheckedValues()[0]+"a")[0]=="")
						break;
				}
				// A fresh dialog is built per selection; making it current routes the next keys
				// back here with tag "confirm".
				ItemList confirmMenu=new ItemList(30,40,100,80);
				confirmMenu.tag="confirm";
				confirmMenu.paddingX=25;
				confirmMenu.paddingY=20;
				confirmMenu.backgroundColor=0xFF784000;
				confirmMenu.cursorImage=menuImage;
				confirmMenu.showCursor=true;
				confirmMenu.hasBackground=true;
				confirmMenu.hasBorder=true;			
				if(mode==MODE_SAVE)
					confirmMenu.addText("","确定存盘吗?",8,5,(byte)0,0xFFFFFF,0);
				else
					confirmMenu.addText("","确定读盘吗?",8,5,(byte)0,0xFFFFFF,0);			
				confirmMenu.addItem("是","yes");
				confirmMenu.addItem("否","no");
				confirmMenu.toggleSelection();
				confirmMenu.listener=this;
				GameHost.gameCanvas.currentScreen=confirmMenu;
				// The slots are repainted first so the dialog is drawn on top of them.
				this.refreshSlots();
				confirmMenu.paint();
				break;
			case -7:
				// Back either returns to the main menu or closes, based on firstMode: if firstMode
				// is MODE_LOAD, back from MODE_SAVE goes to the main menu, while back from
				// MODE_LOAD closes the screen.
				if(firstMode!=mode)
					switchMode(MODE_MAIN);
				else
					listener.onResult(this);
				break;
			case -1:
				slotList.moveSelection(slotList.getSelected()-1);
				slotList.toggleSelection();
				this.refreshSlots();
				break;
			case -2:
				slotList.moveSelection(slotList.getSelected()+1);
				slotList.toggleSelection();
				this.refreshSlots();
				break;
			}		
		}
		else if(m.tag.equals("confirm"))
		{
			switch(action)
			{
			// Cancelling makes the slot list current again, and the repaint covers the dialog.
			case -7:
				GameHost.gameCanvas.currentScreen=slotList;
				this.refreshSlots();
				break;
			case -1:
				m.moveSelection(m.getSelected()-1);
				m.toggleSelection();
				this.refreshSlots();
				m.paint();
				break;
			case -2:
				m.moveSelection(m.getSelected()+1);
				m.toggleSelection();
				this.refreshSlots();
				m.paint();
				break;
			case -6:
				if(m.getSelected()==0)
				{
					if(mode==MODE_SAVE)
					{
						// Afterwards control falls through to the slot list, and refreshSlots
						// re-reads the stores so the new summary shows.
						ResourceManager.saveGame(slotList.getCheckedValues()[0]);
					}
					else if(mode==MODE_LOAD)
					{						
						// The slot id is read before slotList is cleared below.
						String id=slotList.getCheckedValues()[0];
						
						// release this screen before the loaded game takes over
						mainMenu=null;
						modeMenu=null;
						saveSlots=null;
						background=null;
						menuImage=null;
						listener=null;
						slotList=null;
						// The return skips the shared code below, which would dereference the
						// cleared fields.
						ResourceManager.loadSave(id);
						GameHost.gameScene.loadMap(true);
						GameHost.gameScene.onResult(null);
						return;
					}
				}
				// Reached after "no" (index 1) or a finished save.
				m.active=false;
				GameHost.gameCanvas.currentScreen=slotList;
				this.refreshSlots();
				break;
			}		
		}
		// One flush covers every branch except a load, which returns early.
		GameHost.gameCanvas.flushGraphics();
	}
	
	/**
	 * Reads a Player2 summary for each record store named save1..save4 and writes "name level" and
	 * the place name into that slot's texts; other stores are ignored and a missing store leaves
	 * its slot text unchanged. Any exception, such as a call before initLayout, is swallowed.
	 */
	public void refreshSlots()
	{
		try
		{
			String[] storeNames=null;
			if(this.refreshEnabled)
				storeNames=RecordStore.listRecordStores();
			if(storeNames!=null)
				for(int i=0;i<storeNames.length;i++)
				{
					if(storeNames[i].equals("save1"))
					{
						Player2 data=ResourceManager.loadGame("save1", false);
						this.saveSlots.getText("save1a")[0]= data.name+" "+data.level;
						this.saveSlots.getText("save1b")[0]=data.placeName;
					}			
					else if(storeNames[i].equals("save2"))
					{
						Player2 data=ResourceManager.loadGame("save2",false);
						this.saveSlots.getText("save2a")[0]= data.name+" "+data.level;
						this.saveSlots.getText("save2b")[0]=data.placeName;
					}
					else if(storeNames[i].equals("save3"))
					{
						Player2 data=ResourceManager.loadGame("save3",false);
						this.saveSlots.getText("save3a")[0]= data.name+" "+data.level;
						this.saveSlots.getText("save3b")[0]=data.placeName;
					}
					else if(storeNames[i].equals("save4"))
					{
						Player2 data=ResourceManager.loadGame("save4",false);
						this.saveSlots.getText("save4a")[0]= data.name+" "+data.level;
						this.saveSlots.getText("save4b")[0]=data.placeName;
					}
				}			
			// At most one list shows a cursor: mainMenu while it or the walkthrough is current,
			// slotList while it is current, and neither while the confirm dialog is up.
			mainMenu.showCursor=false;
			slotList.showCursor=false;
			if(mainMenu==GameHost.gameCanvas.currentScreen)
				mainMenu.showCursor=true;
			else if(this==GameHost.gameCanvas.currentScreen)
				mainMenu.showCursor=true;
			else if(slotList==GameHost.gameCanvas.currentScreen)				
				slotList.showCursor=true;
			// Painted bottom to top so mainMenu ends up over the slots.
			saveSlots.paint();
			slotList.paint();
			modeMenu.paint();
			mainMenu.paint();
			
		}catch(Exception e){}
		
	}
	
	/**
	 * Activates modeMenu for save or load, or mainMenu for main, slides it in, then hands keys to
	 * slotList or mainMenu. The first call also fixes firstMode.
	 */
	public void switchMode(byte mode)
	{
		this.refreshEnabled=false;
		if(this.firstMode==0)
			this.firstMode=mode;
		ItemList m=null;
		mainMenu.active=false;
		modeMenu.active=false;
		if(mode==MODE_LOAD || mode==MODE_SAVE)
		{
			modeMenu.active=true;
			this.mode=mode;
			m=modeMenu;
			// modeMenu holds one title item, replaced to match the new mode.
			modeMenu.removeItem(0);
			if(mode==MODE_SAVE)
				modeMenu.addItem("保存游戏",String.valueOf(mode));
			else if(mode==MODE_LOAD)
				modeMenu.addItem("读取游戏",String.valueOf(mode));
			modeMenu.toggleSelection();
		}	
		else if(mode==MODE_MAIN)
		{
			mainMenu.active=true;
			m=mainMenu;	
		}
        // The menu starts at left 170 and moves left 22 per frame, ending at 170 - 3*22 = 104.
        m.left=170;

		// slide the menu in over three frames
		for(int i=0;i<3;i++)
		{
        	// The start time is stamped before each frame is drawn, then waitRemaining(80L) is
        	// called after the flush.
        	GameUtil.waitStartTime=System.currentTimeMillis();
        	m.left-=22;
			this.refreshSlots();
			GameHost.gameCanvas.flushGraphics();
			GameUtil.waitRemaining(80L);
		}
		// Keys go to slotList, not modeMenu, which only shows the mode title.
		if(mode==MODE_MAIN)
			GameHost.gameCanvas.currentScreen=mainMenu;
		else
			GameHost.gameCanvas.currentScreen=slotList;
		// Reading saves is enabled again, and a full refresh draws the final frame with current
		// slot data.
		this.refreshEnabled=true;
		this.refreshSlots();
		GameHost.gameCanvas.flushGraphics();
	}

}
