package GarraRia;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SaveLoadMenu implements KeyHandler, ScreenCallback {
	private Menu mainMenu = null;
	private Menu modeMenu = null;
	private Panel saveSlots;
	private Panel background;
	private Menu slotList =null;
	public static final byte MODE_LOAD=3;
	public static final byte MODE_SAVE=2;
	public static final byte MODE_MAIN=1;

	private byte mode;
	public Image menuImage=null;
	public ScreenCallback listener;
	private int topY=0;
	private boolean refreshEnabled;
	// mode the screen was first opened in; 0 until set
	private byte firstMode=0;
	
	public SaveLoadMenu() {	
		mode=MODE_MAIN;
		refreshEnabled=true;
	}
	
	public void initLayout(){
		// This centres the 208 px layout vertically. For example, a 320 px screen gives
		// (320-208)/2 = 56.
		topY=(Game.canvas.getHeight()-208)/2;
		mainMenu=new Menu(175,topY+13,150,110);
		mainMenu.hasBackground=true;
		mainMenu.hasBorder=true;
		mainMenu.id="menu";
		mainMenu.image=menuImage;
		mainMenu.addItem("保存游戏","2");
		mainMenu.addItem("读取游戏","3");
		mainMenu.addItem("游戏帮助","");
		mainMenu.addItem("游戏攻略","");
		mainMenu.addItem("退出游戏","4");		
		mainMenu.layout();
		mainMenu.actionListener=this;
		background=new Panel(0,topY,176,208);
		background.paddingX=15;
		background.paddingY=15;
		background.lineSpacing=15;
		background.bgColor=0x784000;
		modeMenu=new Menu(175,topY+13,100,30);
		modeMenu.visible=false;	
		modeMenu.hasBackground=true;
		modeMenu.hasBorder=true;		
		saveSlots=new Panel(0,topY,176,208);
		saveSlots.addText("save1a","",35,46,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save1b","",35,64,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save2a","",35,82,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save2b","",35,100,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save3a","",35,119,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save3b","",35,135,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save4a","",35,155,(byte)0,0xFFFFFF,0);
		saveSlots.addText("save4b","",35,171,(byte)0,0xFFFFFF,0);
		slotList=new Menu(21,topY+51,144,138);
		slotList.maxVisible=5;
		slotList.image=menuImage;
		slotList.id="list";
		slotList.itemHeight=35;
		slotList.scrollOffset=0;
		slotList.textColor=0x784000;
		slotList.selectedColor=0xFF0000;
		slotList.actionListener=this;
		slotList.addItem("","save1");
		slotList.addItem("","save2");
		slotList.addItem("","save3");
		slotList.addItem("","save4");
		slotList.layout();		
		
			
		if(menuImage==null)
			menuImage=Storage.loadImage("/res/menus.png");
		try{
			InputStream f=Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
			int tile=0;
			// mainbg.dat holds one byte per tile, 13 rows by 11 columns of 16 px tiles, giving
			// 176x208 to match the panel size.
			for(int row=0;row<13;row++)
				for(int col=0;col<11;col++)
				{
					// read() returns -1 at end of stream, and the mask turns that into tile 255.
					tile=f.read()&0xff;
					saveSlots.addTile(menuImage,col*16,row*16,tile,16,16);
				}
			f.close();
			// bg3.dat is a 2x9 tile strip drawn behind each of the four slots, at y 48, 84, 120
			// and 156. It is reopened each time so every strip starts from its first byte.
			InputStream fBg=Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
			for(int row=0;row<2;row++)
				for(int col=0;col<9;col++)
				{
					tile=fBg.read()&0xff;
					saveSlots.addTile(menuImage,20+col*16,48+row*16,tile,16,16);
				}
			fBg.close();
			fBg=Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
			for(int row=0;row<2;row++)
				for(int col=0;col<9;col++)
				{
					tile=fBg.read()&0xff;
					saveSlots.addTile(menuImage,20+col*16,84+row*16,tile,16,16);
				}
			fBg.close();
			fBg=Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
			for(int row=0;row<2;row++)
				for(int col=0;col<9;col++)
				{
					tile=fBg.read()&0xff;
					saveSlots.addTile(menuImage,20+col*16,120+row*16,tile,16,16);
				}
			fBg.close();
			fBg=Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
			for(int row=0;row<2;row++)
				for(int col=0;col<9;col++)
				{
					tile=fBg.read()&0xff;
					saveSlots.addTile(menuImage,20+col*16,156+row*16,tile,16,16);
				}
			fBg.close();	
			f=Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
			for(int row=0;row<13;row++)
				for(int col=0;col<11;col++)
				{
					tile=f.read()&0xff;
					background.addTile(menuImage,col*16,row*16,tile,16,16);
				}
			f.close();			
		}
		catch(Exception e){}
	}
	
	/**
	 * Runs when a sub-screen hands control back, and on the back key in the walkthrough.
	 */
	public void onEvent(Object data) {
		Game.canvas.currentScreen=mainMenu;
		this.refreshEnabled=true;
		this.refreshSlots();
		Game.canvas.flushGraphics();
	}
	
	/**
	 * Key 1 hides the walkthrough text, 6 shows it, and 2 goes back to the main menu.
	 */
	public void onKey(int keyCode) {
		switch(keyCode)
		{
		case 1:
			background.hideText();
			background.repaint();
			Game.canvas.flushGraphics();
			break;
		case 2:
			onEvent(null);
			break;
		case 6:
			background.showText();
			background.repaint();
			Game.canvas.flushGraphics();
			break;
		}
	}	
	
	public void onAction(Menu m,int action) {
		if(m.id.equals("menu"))
		{
			switch(action)
			{
			case 2:
				listener.onEvent(this);
				break;
			case 8:
				// Indices follow the addItem order: save, load, help, walkthrough, exit.
				if(m.getSelected()==0)
					this.switchMode(MODE_SAVE);
				else if(m.getSelected()==1)
					this.switchMode(MODE_LOAD);
				else if(m.getSelected()==2)//help
				{
					StoryScreen sc=new StoryScreen();
					sc.setMode((byte)3);
					
					sc.listener=this;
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
					this.background.repaint();
					// With this object as the current screen, keys go to onKey, which toggles the
					// walkthrough text or returns to the main menu.
					Game.canvas.currentScreen=this;
					Game.canvas.flushGraphics();
				}				
				else if(m.getSelected()==4)
					Game.showMainMenu();
				break;
			case 1:
				m.setSelected(m.getSelected()-1);
				m.layout();
				this.refreshSlots();
				break;
			case 6:
				m.setSelected(m.getSelected()+1);
				m.layout();
				this.refreshSlots();
				break;
			}		
		}
		else if(m.id.equals("list"))
		{
			switch(action)
			{
			case 8:
				if(mode==MODE_LOAD)
				{
					// nothing to load from an empty slot
					if(this.saveSlots.getText(slotList.getValues()[0]+"a")[0]=="")
						break;
				}
				Menu confirmMenu=new Menu(30,40,100,80);
				confirmMenu.id="confirm";
				confirmMenu.paddingX=25;
				confirmMenu.paddingY=20;
				confirmMenu.borderColor=0xFF784000;
				confirmMenu.image=menuImage;
				confirmMenu.focused=true;
				confirmMenu.hasBackground=true;
				confirmMenu.hasBorder=true;			
				if(mode==MODE_SAVE)
					confirmMenu.addText("","确定存盘吗?",8,5,(byte)0,0xFFFFFF,0);
				else
					confirmMenu.addText("","确定读盘吗?",8,5,(byte)0,0xFFFFFF,0);			
				confirmMenu.addItem("是","yes");
				confirmMenu.addItem("否","no");
				confirmMenu.layout();
				confirmMenu.actionListener=this;
				Game.canvas.currentScreen=confirmMenu;
				// The confirm menu is already current, so this refresh unfocuses both lists before
				// the dialog is drawn over them.
				this.refreshSlots();
				confirmMenu.repaint();
				break;
			case 2:
				// Back goes to the main menu only when the current mode differs from the one this
				// screen first switched into. Otherwise control passes to the listener.
				if(firstMode!=mode)
					switchMode(MODE_MAIN);
				else
					listener.onEvent(this);
				break;
			case 1:
				slotList.setSelected(slotList.getSelected()-1);
				slotList.layout();
				this.refreshSlots();
				break;
			case 6:
				slotList.setSelected(slotList.getSelected()+1);
				slotList.layout();
				this.refreshSlots();
				break;
			}		
		}
		else if(m.id.equals("confirm"))
		{
			switch(action)
			{
			case 2:
				Game.canvas.currentScreen=slotList;
				this.refreshSlots();
				break;
			case 1:
				m.setSelected(m.getSelected()-1);
				m.layout();
				this.refreshSlots();
				m.repaint();
				break;
			case 6:
				m.setSelected(m.getSelected()+1);
				m.layout();
				this.refreshSlots();
				m.repaint();
				break;
			case 8:
				// Item 0 is "yes". Choosing "no" just closes the dialog.
				if(m.getSelected()==0)
				{
					if(mode==MODE_SAVE)
					{
						// After saving, control falls through to close the dialog, and the refresh
						// shows the new save in its slot.
						Storage.saveGame(slotList.getValues()[0]);
					}
					else if(mode==MODE_LOAD)
					{						
						// The slot id is read before slotList is set to null below.
						String id=slotList.getValues()[0];
						
						// release this screen before the loaded game takes over
						mainMenu=null;
						modeMenu=null;
						saveSlots=null;
						background=null;
						menuImage=null;
						listener=null;
						slotList=null;
						Storage.loadGame(id);
						Game.world.setActive(true);
						Game.world.enter(null);
						// Returning here skips the refresh and flush at the end, which would use
						// the fields just set to null.
						return;
					}
				}
				m.visible=false;
				Game.canvas.currentScreen=slotList;
				this.refreshSlots();
				break;
			}		
		}
		Game.canvas.flushGraphics();
	}
	
	public void refreshSlots()
	{
		try
		{
			String[] storeNames=null;
			// When refresh is off, storeNames stays null and the slot text is left as it is. Focus
			// and repaint still run.
			if(this.refreshEnabled)
				storeNames=RecordStore.listRecordStores();
			if(storeNames!=null)
				for(int i=0;i<storeNames.length;i++)
				{
					// Only stores named save1 to save4 fill a slot. A slot with no store keeps its
					// text, which starts as "", and the load check above relies on that.
					if(storeNames[i].equals("save1"))
					{
						SaveData data=Storage.loadSave("save1", false);
						this.saveSlots.getText("save1a")[0]= data.name+" "+data.level;
						this.saveSlots.getText("save1b")[0]=data.details;
					}			
					else if(storeNames[i].equals("save2"))
					{
						SaveData data=Storage.loadSave("save2",false);
						this.saveSlots.getText("save2a")[0]= data.name+" "+data.level;
						this.saveSlots.getText("save2b")[0]=data.details;
					}
					else if(storeNames[i].equals("save3"))
					{
						SaveData data=Storage.loadSave("save3",false);
						this.saveSlots.getText("save3a")[0]= data.name+" "+data.level;
						this.saveSlots.getText("save3b")[0]=data.details;
					}
					else if(storeNames[i].equals("save4"))
					{
						SaveData data=Storage.loadSave("save4",false);
						this.saveSlots.getText("save4a")[0]= data.name+" "+data.level;
						this.saveSlots.getText("save4b")[0]=data.details;
					}
				}			
			mainMenu.focused=false;
			slotList.focused=false;
			// The walkthrough screen (this) also keeps focus on the main menu.
			if(mainMenu==Game.canvas.currentScreen)
				mainMenu.focused=true;
			else if(this==Game.canvas.currentScreen)
				mainMenu.focused=true;
			else if(slotList==Game.canvas.currentScreen)				
				slotList.focused=true;
			saveSlots.repaint();
			slotList.repaint();
			modeMenu.repaint();
			mainMenu.repaint();
			
		}catch(Exception e){}
		
	}
	
	public void switchMode(byte mode)
	{
		this.refreshEnabled=false;
		if(this.firstMode==0)
			this.firstMode=mode;
		Menu m=null;
		mainMenu.visible=false;
		modeMenu.visible=false;
		if(mode==MODE_LOAD || mode==MODE_SAVE)
		{
			modeMenu.visible=true;
			this.mode=mode;
			m=modeMenu;
			modeMenu.setScroll(0);
			if(mode==MODE_SAVE)
				modeMenu.addItem("保存游戏",String.valueOf(mode));
			else if(mode==MODE_LOAD)
				modeMenu.addItem("读取游戏",String.valueOf(mode));
			modeMenu.layout();
		}	
		else if(mode==MODE_MAIN)
		{
			mainMenu.visible=true;
			m=mainMenu;	
		}
        // The menu starts at slideY 170 and moves up 22 per frame, ending at 170 - 3*22 = 104.
        m.slideY=170;

		// slide the menu in over three frames
		for(int i=0;i<3;i++)
		{
        	TimeUtil.frameStart=System.currentTimeMillis();
        	m.slideY-=22;
			this.refreshSlots();
			Game.canvas.flushGraphics();
			TimeUtil.waitFrame(80L);
		}
		if(mode==MODE_MAIN)
			Game.canvas.currentScreen=mainMenu;
		else
			Game.canvas.currentScreen=slotList;
		this.refreshEnabled=true;
		this.refreshSlots();
		Game.canvas.flushGraphics();
	}

}
