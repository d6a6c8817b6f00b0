/*
 * Runs a turn-based battle between the player and one opponent, drawing both sprites, HP bars and
 * three menus onto the canvas back buffer. Menu key codes arrive through onResult(ItemList,int),
 * which either steps the cursor or triggers playerTurn, item use or fleeing, each followed by
 * enemyTurn. Every animation step is a redraw() plus flushGraphics(), and checkBattleEnd decides
 * between the bad-end story and a reward dialog. When that dialog reports back through
 * onResult(Object), saved sprite states are restored and the parent listener is notified.
 * loadSprites must run before the first redraw, because drawStatus reads both sprite images.
 */
package GarraRia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen implements ResponseListener,ResultListener{
	private ItemList mainMenu;
	/**
	 * 物品
	 */
	private ItemList itemMenu;
	private ItemList countMenu;
	private static final byte MODE_MAGIC=2;
	private static final byte MODE_OTHER=3;
	/**
	 * Which filter populateMenu last applied; redraw reapplies it so the item list survives
	 * repainting.
	 */
	private byte menuMode;
	public Image background;
	public ResponseListener parent;
	public boolean ended;
	private Font font;
	private Graphics g;
	public boolean busy;
	/**
	 * Vertical offset that centres the 208-pixel battle layout on the canvas.
	 */
	private int offsetY;
	public Player2 player;
	public Player2 opponent;
	public int playerX;
	public int playerY;
	public Image playerImage;
	public Image opponentImage;
	/**
	 * Status values held from before the battle and written back in onResult once the battle has
	 * ended, since loadSprites overwrites both with 50.
	 */
	public byte opponentSavedState;
	private byte playerSavedState;
	public int opponentX;
	public int opponentY;
	private static final byte MODE_ITEM=1;

	/**
	 * 初始化战斗界面
	 * @param player 玩家
	 * @param opponent 对手
	 */
	public BattleScreen(Player2 player, Player2 opponent) {
		mainMenu=null;
		itemMenu=null;
		countMenu=null;
		background=null;
		playerX=0;
		playerY=0;
		opponentX=0;
		opponentY=0;
		offsetY=0;
		ended=false;
		busy=false;
		parent=null;
		g=null;
		font=null;
		menuMode=MODE_OTHER;
		// For example, a 320-pixel-high canvas gives (320-208)/2 = 56.
		offsetY=(GameHost.gameCanvas.getHeight()-208)/2;
		this.player=player;
		this.opponent=opponent;
		g=GameHost.gameCanvas.backGraphics;
		this.playerSavedState=player.status;
		this.opponentSavedState=opponent.status;
		initialize();
	}

	public void initialize() {
		font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		g.setFont(font);
		playerX=103;		
		playerY=offsetY+41;			
		opponentX=46;		  
		opponentY=offsetY+86;			
		// A place outside 1 to 9 matches no branch below and leaves background null.
		Image image=ResourceManager.loadImage("/res/menus.png");
		// Places 1 to 3 and 5 share fight3.png.
		if(GameHost.player.place==1||GameHost.player.place==2||GameHost.player.place==3){
			background=ResourceManager.loadImage("/res/fight3.png");
		}
		else if(GameHost.player.place==4){
			background=ResourceManager.loadImage("/res/fight4.png");
		}else if(GameHost.player.place==5){
				background=ResourceManager.loadImage("/res/fight3.png");
		}else if(GameHost.player.place==6){
			background=ResourceManager.loadImage("/res/fight6.png");
	}else if(GameHost.player.place==7){
		background=ResourceManager.loadImage("/res/fight7.png");
	}else if(GameHost.player.place==8){
		background=ResourceManager.loadImage("/res/fight8.png");
	}else if(GameHost.player.place==9){
		background=ResourceManager.loadImage("/res/fight9.png");
}
		
		// The item list sits right of the main menu and the count list overlaps its right edge, so
		// row i of each shows an item name and its count.
		itemMenu=new ItemList(58,128+offsetY,116,80);
		itemMenu.cursorGap=2;
		itemMenu.cursorImage=image;
		itemMenu.hasBackground=true;
		itemMenu.hasBorder=true;
		itemMenu.backgroundColor=0xffcda973;
		itemMenu.paddingX=20;
		itemMenu.paddingY=3;
		itemMenu.visibleRows=4;
		itemMenu.tag="item";
		itemMenu.fontStyle=Font.STYLE_PLAIN;
		itemMenu.normalColor=0xffff00;
		itemMenu.focusColor=0xffffff;
		itemMenu.listener=this;
		countMenu=new ItemList(140,128+offsetY,30,80);
		countMenu.paddingY=3;
		countMenu.visibleRows=4;
		countMenu.fontStyle=Font.STYLE_PLAIN;
		countMenu.normalColor=0xffff00;
		countMenu.focusColor=0xffff00;
		mainMenu=new ItemList(2,128+offsetY,55,80);
		mainMenu.tag="systemmenu";
		mainMenu.cursorGap=2;
		mainMenu.cursorImage=image;
		mainMenu.hasBackground=true;
		mainMenu.hasBorder=true;
		mainMenu.backgroundColor=0xffcda973;
		mainMenu.paddingX=20;
		mainMenu.paddingY=3;
		mainMenu.visibleRows=4;
		mainMenu.addItem("攻击","gj");
		mainMenu.addItem("魔法","mf");
		mainMenu.addItem("道具","dj");
		mainMenu.addItem("逃跑","tp");
		// Highlights the first entry so the main menu starts with attack selected.
		mainMenu.toggleSelection();
		mainMenu.listener=this;
		GameHost.gameCanvas.currentScreen = this;
	}

	/**
	 * The item is applied and one unit is taken from the player's stock. Status 51 hides the
	 * player sprite while the effect animation plays.
	 */
	private void useItem(Item item) {
		busy=false;
		GameHost.gameCanvas.currentScreen=this;
		if(ended)
			return;
		player.status=51;
		redraw();
		if(item.type==Item.TYPE_MAGIC){
			// A magic item's animation is named by its subId. The opponent then jolts 5 pixels
			// left and back.
			this.playAnimation(String.valueOf(item.subId));
			opponentX-=5;
			redraw();
			GameHost.gameCanvas.flushGraphics();
			opponentX+=5;
			redraw();
			GameHost.gameCanvas.flushGraphics();
		}else if(item.type==Item.TYPE_HEAL){
			this.playAnimation("hp");
		}
		if(item.type==Item.TYPE_MAGIC)
			showDamage(player.attackWithSkill(opponent,item),opponent);
		else if(item.type==Item.TYPE_HEAL)
			item.use(player, player);
		// Removes one unit for any item type, after the effect has been applied.
		player.useItem(item.getKey(), 1);
		player.status=50;
		redraw();
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(200);
		checkBattleEnd();
	}

	/**
	 * Both sprites are dropped before the frames load and reloaded afterwards. loadSprites also
	 * resets both statuses to 50.
	 */
	private void playAnimation(String name) {
		this.releaseSprites();
		FrameAnimation anim=new FrameAnimation();
		anim.loadAnimation(name);
		anim.drawAnimation(g);
		anim=null;
		this.loadSprites();
	}

	/**
	 * Skipped once the battle has ended, so a win or a successful flee earlier in the same key
	 * press gives the opponent no reply.
	 */
	private void enemyTurn() {
		if(ended||busy)
			return;
		// Opponent lunges 5 pixels right and back, then the player recoils 2 pixels.
		opponentX+=5;
		redraw();
		GameHost.gameCanvas.flushGraphics();
		opponentX-=5;
		redraw();
		GameHost.gameCanvas.flushGraphics();
		playerX+=2;
		redraw();
		GameHost.gameCanvas.flushGraphics();
		playerX-=2;
		redraw();
		GameHost.gameCanvas.flushGraphics();
		showDamage(opponent.attack(player),player);
		checkBattleEnd();
	}

	private void playerTurn() {
		if(ended)
			return;
		// Player steps 5 pixels left and shows frames 52 to 54 before the opponent recoils and the
		// player steps back.
		playerX-=5;
		player.status=52;
		redraw();
		GameHost.gameCanvas.flushGraphics();
		player.status=53;
		redraw();
		GameHost.gameCanvas.flushGraphics();
		player.status=54;
		redraw();
		GameHost.gameCanvas.flushGraphics();
		opponentX-=5;
		redraw();
		GameHost.gameCanvas.flushGraphics();
		opponentX+=5;
		redraw();
		GameHost.gameCanvas.flushGraphics();
		playerX+=5;
		redraw();
		GameHost.gameCanvas.flushGraphics();
		showDamage(player.attack(opponent),opponent);
		GameUtil.waitRemaining(200);
		player.status=50;
		redraw();
		GameHost.gameCanvas.flushGraphics();
		GameUtil.waitRemaining(200);
		checkBattleEnd();
	}

	/**
	 * Acts on the main menu row. Only cases 1 and 2 return before the enemy turn, so attack and
	 * flee always give the opponent a turn unless the battle has ended.
	 */
	private void selectMenuAction() {
		switch(mainMenu.getSelected()){
		case 0:
			playerTurn();
			break;
		case 1:
			// The list was filled for magic or items when the cursor reached this row. If it is
			// empty, nothing happens and the opponent gets no turn.
			if(itemMenu.getCount()==0)
				return;
			GameHost.gameCanvas.currentScreen=itemMenu;
			redraw();
			return;
		case 2:
			if(itemMenu.getCount()==0)
				return;
			GameHost.gameCanvas.currentScreen=itemMenu;
			redraw();
			return;
		case 3:
			// This opponent cannot be fled from, and the break still hands it a turn.
			if(opponent.name.equals("大祭司")){
				GameUtil.showMessage("最终战不能逃跑", g, 1000);
				break;
			}
			// A successful flee restores the opponent's HP and sets ended through the dialog, so
			// the following enemyTurn does nothing.
			if(GameUtil.randomInt(1, 3)==1){
				opponent.setHp(opponent.getMaxHp());
				this.showResultDialog(60, 30,90,30, "逃跑成功");
			}else{
				GameUtil.showMessage("逃跑失败", g, 1000);
			}
			break;
		default:
			break;
		}
		enemyTurn();
	}

	private void checkBattleEnd() {
		if(player.getHp()<=0||opponent.getHp()<=0){
			if(player.getHp()<=0){
				opponent.setHp(opponent.getMaxHp());
				// Flag 2 records whether the last battle was won.
				ResourceManager.setFlag((short)2,false);
				new StorySceneF().open(StorySceneF.MODE_BAD_END);
				return;
			}
			if(opponent.getHp()<=0){
			ResourceManager.setFlag((short)2,true);
			// Status 55 selects the victory frame and hides the opponent sprite in drawStatus.
			player.status=55;
			redraw();
			GameUtil.waitRemaining(500);
			opponent.setHp(opponent.getMaxHp());
			player.experience+=opponent.experience;
			player.money+=opponent.money;
			String msg="获得经验"+opponent.experience;
			msg+="\n获得金钱"+opponent.money;
			// The roll is 0 to 99, so dropChance is the percentage chance that every carried item
			// drops at once.
			if(GameUtil.randomInt(0, 99)<opponent.dropChance&&opponent.items.size()!=0)
				for(int i=0;i<opponent.items.size();i++){
					// Inventory entries pack the item id in the high 16 bits and the count in the
					// low 16. For example, 0x00030002 is item 3, count 2.
					int key=((Integer)opponent.items.elementAt(i)).intValue();
					Item item=(Item)GameHost.itemsById.get(new Integer(key>>16));
					player.addItem(key>>16, key&0xffff);
					msg+="\n获得"+item.name;
				}
			if(player.levelUp())
				msg+="\n等级提升!";
			// Restores half of the missing HP, rounded down. For example, HP 40 of 100 becomes 40
			// + 60/2 = 70.
			player.setHp(player.getHp()+(player.getMaxHp()-player.getHp())/2);
			this.showResultDialog(20, 20, 125, 80, msg);
		}}
	}

	private void drawBackground(Graphics g) {
		// Blackens the whole canvas first so the strips above and below the 208-pixel layout stay
		// empty.
		GameHost.gameCanvas.backGraphics.setClip(0, 0,
				GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
				GameHost.gameCanvas.backGraphics.setColor(0x000000);
				GameHost.gameCanvas.backGraphics.fillRect(0, 0,
						GameHost.gameCanvas.getWidth(), GameHost.gameCanvas.getHeight());
		g.setClip(0,offsetY,GameHost.gameCanvas.getWidth(),GameHost.gameCanvas.getHeight());
		g.drawImage(background,0,offsetY,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Floats the damage number upward 3 pixels per 40 ms frame. A target that is neither fighter
	 * gets zero steps and just a redraw.
	 */
	private void showDamage(int damage, Player2 target) {
		int x=0;
		int y=0;
		int steps=0;
		String msg=String.valueOf(damage);
		int w=font.stringWidth(msg);
		if(target==player){
			// Centred on the 43-pixel player frame. A 43-pixel-high image gives 21/3 + 5 = 12
			// steps, a 36-pixel rise.
			x=playerX+(43-w)/2;
			y=playerY+playerImage.getHeight()/2;
			steps=(playerImage.getHeight()/2)/3;
			steps+=5;
		}else if(target==opponent){
			x=opponentX+(opponentImage.getWidth()-w)/2;
			// opponentY is the sprite's bottom edge, so the number starts 20 pixels above the
			// sprite's middle.
			y=opponentY-opponentImage.getHeight()/2-20;
			steps=(opponentImage.getHeight()/2)/3;
			steps+=2;
		}
		for(int j=0;j<steps;j++){
			redraw();
			GameHost.gameCanvas.drawOutlinedText(g,msg,x,y,(byte)1,0xffff00,0xff0000);
			y-=3;
			GameHost.gameCanvas.flushGraphics();
			GameUtil.waitRemaining(40);
		}
		redraw();
	}

	private void drawStatus(Graphics g) {
		// Maps the player status to a frame in a horizontal strip of 43-pixel frames. Status 51
		// gives -1, which skips drawing, and unlisted statuses keep the previous frame.
		switch(player.status){
		case 50:
			player.imageIndex=0;
			break;
		case 51:
			player.imageIndex=-1;
			break;
		case 52:
			player.imageIndex=1;
			break;
		case 53:
			player.imageIndex=2;
			break;
		case 54:
			player.imageIndex=3;
			break;
		case 55:
			player.imageIndex=4;
			break;
		}
		g.setClip(playerX,playerY,43,43);
		if(player.imageIndex!=-1)
			g.drawImage(playerImage,-43*player.imageIndex+playerX,playerY,Graphics.TOP|Graphics.LEFT);
		//自己血量
		int x=95;
		int y=120+offsetY;
		// Bar width is scaled to 73 pixels. For example, HP 30 of 100 gives 21, drawn 19 wide.
		int w=73*player.getHp()/player.getMaxHp();
		// Any nonzero HP that would round to an empty bar is widened to 4 so a sliver stays
		// visible.
		if(w-2<=0&&player.getHp()!=0)
			w=4;
		g.setClip(x,y,w,8);
		g.setColor(0xff0000);
		g.fillRoundRect(x,y,w-2,6,2,2);
		g.setColor(0xffff00);
		g.drawRoundRect(x,y,w-2,6,2,2);
		g.setClip(x,y-20,font.stringWidth(player.name+"lv"+player.level),font.getHeight());
		g.setColor(0xffffff);
		g.drawString(player.name+"lv"+player.level,x,y-20,Graphics.TOP|Graphics.LEFT);
		switch(opponent.status){
		case 50:
			opponent.imageIndex=0;
			break;
		}
		g.setClip(opponentX,opponentY-opponentImage.getHeight(),opponentImage.getWidth(),opponentImage.getHeight());
		if(player.status!=55){
			g.drawImage(opponentImage,opponentX,opponentY-opponentImage.getHeight(),Graphics.TOP|Graphics.LEFT);
		}
		//对手的血量
		x=5;
		w=73*opponent.getHp()/opponent.getMaxHp();
		if(w-2<=0&&opponent.getHp()!=0)
			w=4;
		g.setClip(x,y,w,8);
		g.setColor(0xff0000);
		g.fillRoundRect(x,y,w-2,6,2,2);
		g.setColor(0xffff00);
		g.drawRoundRect(x,y,w-2,6,2,2);
		g.setClip(x,y-20,font.stringWidth(opponent.name+"lv"+opponent.level),font.getHeight());
		g.setColor(0xffffff);
		g.drawString(opponent.name+"lv"+opponent.level,x,y-20,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Drops every image and requests collection before building the panel. Marking the battle
	 * ended makes the panel's later callback to onResult close the battle.
	 */
	private void showResultDialog(int x, int y, int width, int height, String text) {
		playerImage=null;
		opponentImage=null;
		background=null;
		System.gc();
		TextPanel panel=new TextPanel(x, y, width, height);
		panel.hasBackground=true;
		panel.buffered=true;
		panel.hasBorder=true;
		panel.setText(text);
		panel.listener=this;
		panel.paint();
		GameHost.gameCanvas.currentScreen=panel;
		GameHost.gameCanvas.flushGraphics();
		ended=true;
		GameHost.lastBattleTime=System.currentTimeMillis();
	}

	public void onResult(Object obj) {
		if(ended){
			// Closing path: frees sprites, restores pre-battle statuses, repaints the map, then
			// hands control back to the parent.
			releaseSprites();
			player.status=playerSavedState;
			opponent.status=opponentSavedState;
			GameHost.gameScene.refreshMap();
			GameHost.gameCanvas.flushGraphics();
			parent.onResult(this);
			return;
		}
		busy=false;
		// Only Item results are treated as items; anything else just redraws.
		if(obj instanceof Item){
			redraw();
			GameHost.gameCanvas.flushGraphics();
			GameUtil.waitRemaining(500);
			Item item=(Item)obj;
			// Only magic items are applied here. Any other Item still gives the opponent its turn.
			if(item.type==Item.TYPE_MAGIC)
				useItem(item);
			enemyTurn();
		}
		if(ended)
			return;
		GameHost.gameCanvas.currentScreen=this;
		redraw();
		GameHost.gameCanvas.flushGraphics();
	}

	public void onResultCode(int code) {
		// Raw key codes are forwarded to the main menu, which reports back through
		// onResult(ItemList,int).
		mainMenu.onResultCode(code);
	}

	public void onResult(ItemList source, int code) {
		switch(code){
		// -2 and -1 step any list's selection down or up by one before the list-specific handling
		// below.
		case -2:
			source.moveSelection(source.getSelected()+1);
			source.toggleSelection();
			break;
		case -1:
			source.moveSelection(source.getSelected()-1);
			source.toggleSelection();
		}
		if(source.tag.equals("systemmenu"))
			switch(code){
			case -7:
				GameHost.gameCanvas.currentScreen=this;
				break;
			case -6:
				selectMenuAction();
				break;
			case -2:
			case -1:
				// Moving the main cursor refills the item list with magic, items or nothing, so
				// the side list previews the highlighted row.
				if(mainMenu.getCheckedValues()[0]=="mf"){
					populateMenu(MODE_MAGIC);
				}else if(mainMenu.getCheckedValues()[0]=="dj"){
					populateMenu(MODE_ITEM);
				}else{
					populateMenu(MODE_OTHER);
				}
				redraw();
				break;	
		}else if(source.tag.equals("item"))
			switch(code){
			case -7:
				GameHost.gameCanvas.currentScreen=mainMenu;
				redraw();
				break;
			case -6:
				String[] value=itemMenu.getCheckedValues();
				if(value.length!=0){
					// The checked value is the item id stored as a string by populateMenu.
					Item item=(Item)GameHost.itemsById.get(new Integer(Integer.parseInt(value[0])));
					useItem(item);
					enemyTurn();
				}
				if(!ended)
					redraw();
				break;
			case -2:
				// Keeps the count column's row aligned with the selected item row.
				countMenu.moveSelection(itemMenu.getSelected());
				redraw();
				break;
			case -1:
				countMenu.moveSelection(itemMenu.getSelected());
				redraw();
				break;
			}
		GameHost.gameCanvas.flushGraphics();
	}
	public void loadSprites() {
		playerImage=ResourceManager.loadImage("/res/"+player.battleImageFile);
		byte[] data=ResourceManager.readResourceBytes(opponent.battleImageFile,false);
		opponentImage=Image.createImage(data,0,data.length);
		player.status=50;
		opponent.status=50;
	}
	public void releaseSprites() {
		playerImage=null;
		opponentImage=null;
		System.gc();
	}

	public void redraw() {
		drawBackground(g);
		drawStatus(g);
		mainMenu.showCursor=false;
		itemMenu.showCursor=false;
		// populateMenu clears the lists, so the item selection is saved here and restored
		// afterwards.
		int selected=itemMenu.getSelected();
		populateMenu(menuMode);
		itemMenu.moveSelection(selected);
		itemMenu.toggleSelection();
		countMenu.moveSelection(selected);
		// The main menu shows its cursor while it or the battle screen itself has focus. The item
		// list shows its cursor only while it has focus.
		if(mainMenu==GameHost.gameCanvas.currentScreen||this==GameHost.gameCanvas.currentScreen){
			mainMenu.showCursor=true;
		}
		else if(itemMenu==GameHost.gameCanvas.currentScreen){
				itemMenu.showCursor=true;
		}
		itemMenu.paint();
		countMenu.paint();
		mainMenu.paint();
	}
	/**
	 * Rebuilds both lists from GameHost.player's inventory. MODE_ITEM keeps heal items, MODE_MAGIC
	 * keeps magic items, and any other mode leaves both lists empty.
	 */
	private void populateMenu(byte mode) {
		this.menuMode=mode;
		itemMenu.clear();
		countMenu.clear();
		for(int i=0;i<GameHost.player.items.size();i++){
			Integer key=(Integer)GameHost.player.items.elementAt(i);
			int itemKey=key.intValue()>>16;
			int count=key.intValue()&0xffff;
			Item item=(Item)GameHost.itemsById.get(new Integer(itemKey));
			switch (mode) {
			case MODE_ITEM:
				if (item.type == Item.TYPE_HEAL) {
					itemMenu.addItem(item.name, String.valueOf(itemKey));
					countMenu.addItem("x" + String.valueOf(count), "");
				}
				break;

			case MODE_MAGIC:
				if (item.type == Item.TYPE_MAGIC) {
					itemMenu.addItem(item.name, String.valueOf(itemKey));
					countMenu.addItem("x" + String.valueOf(count), "");
				}
				break;
			default:
				break;
			}
		}
	}
}
