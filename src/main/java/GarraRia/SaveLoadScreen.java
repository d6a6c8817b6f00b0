/*
 * Builds and runs the save/load menu: a main menu of five entries, a one-entry mode label, four
 * save slots and a yes/no confirm box. init must run first, because it creates every list and
 * panel that the other methods paint. Key codes reach onResult(ItemList, int), which picks a
 * branch by the list's tag ("menu", "list" or "confirm"), or reach onResultCode while the
 * walkthrough text is shown. refreshSaves reads the record stores into the slot labels and
 * repaints every layer. transitionTo slides the mode label in and hands keys to the slot list. The
 * fields mode, initialMode and scanEnabled carry state between these calls.
 */
package GarraRia;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SaveLoadScreen
    implements ResultListener, ResponseListener {
    private TextPanel saveSlots = null;
    /**
     * Full-screen tiled panel that also shows the walkthrough text, paged by onResultCode.
     */
    private TextPanel backgroundPanel = null;
    private ItemList mainMenu = null;
    /**
     * Holds a single entry naming the current mode; transitionTo swaps that entry on each change.
     */
    private ItemList modeMenu = null;
    private ItemList saveList = null;
    public static final byte MODE_LOAD = 3;
    public static final byte MODE_SAVE = 2;
    public static final byte MODE_BACK = 1;
    /**
     * Last save or load mode chosen (MODE_SAVE or MODE_LOAD); MODE_BACK only sets it in the
     * constructor, because transitionTo never stores MODE_BACK here.
     */
    private byte mode;
    /**
     * Receives this screen through onResult when the user leaves the menu.
     */
    public ResponseListener parent =null;
    private int menuTop = 0;
    public Image menuImage = null;
    /**
     * Zero until the first transitionTo call, which stores that call's target for good; the back
     * key on the slot list compares it with mode.
     */
    private byte initialMode = 0;
    /**
     * When false, refreshSaves skips the record store scan and only repaints; transitionTo clears
     * it during its slide frames.
     */
    private boolean scanEnabled;
    public SaveLoadScreen() {
        mode = MODE_BACK;
        scanEnabled = true;
    }

    public void init() {
        
        // Centres the 208-pixel-tall panels vertically, e.g. a canvas 240 high gives (240 - 208) /
        // 2 = 16.
        menuTop = (GameHost.gameCanvas.getHeight() - 208) / 2;
        // Both lists below take menuImage as their cursor, so it is loaded before them.
        if (this.menuImage==null) this.menuImage = ResourceManager.loadImage("/res/menus.png");
        mainMenu = new ItemList(175, menuTop + 13, 150, 23 * 3 + 36);
        mainMenu.hasBackground=true;
        mainMenu.hasBorder=true;
        mainMenu.tag = "menu";
        mainMenu.cursorImage = this.menuImage;
        mainMenu.addItem("\u4fdd\u5b58\u6e38\u620f", "2");
        mainMenu.addItem("\u8bfb\u53d6\u6e38\u620f", "3");
        mainMenu.addItem("\u6e38\u620f\u5e2e\u52a9", "");
        mainMenu.addItem("\u6e38\u620f\u653b\u7565", "");
        mainMenu.addItem("\u9000\u51fa\u6e38\u620f", "4");
        // The item values "2" and "3" equal MODE_SAVE and MODE_LOAD, but onResult picks the action
        // from the selected index, not from these values.
        mainMenu.toggleSelection();
        mainMenu.listener = this;
        backgroundPanel = new TextPanel(0,menuTop,176,208);
        backgroundPanel.marginTop = 15;
        backgroundPanel.marginLeft = backgroundPanel.marginRight= 15;
        backgroundPanel.textColor=0x784000;
        modeMenu = new ItemList(175, menuTop + 13, 100, 30);
        modeMenu.active = false;
        modeMenu.hasBackground=true;
        modeMenu.hasBorder=true;
        saveSlots = new TextPanel(0, menuTop, 176, 208);
        // Each slot has two lines: "a" holds name and level, "b" holds the place. The keys are the
        // record names from saveList plus "a" or "b", and the load check in onResult builds them
        // the same way.
        saveSlots.addText("save1a", "", 20 + 15, 22 + 24, (byte) 0,
                              0xffffff, 0);
        saveSlots.addText("save1b", "", 20 + 15, 22 + 42, (byte) 0,
                              0xffffff, 0);
        saveSlots.addText("save2a", "", 20 + 15, 22 + 60, (byte) 0,
                              0xffffff, 0);
        saveSlots.addText("save2b", "", 20 + 15, 22 + 78, (byte) 0,
                              0xffffff, 0);
        saveSlots.addText("save3a", "", 20 + 15, 22 + 97, (byte) 0,
                              0xffffff, 0);
        saveSlots.addText("save3b", "", 20 + 15, 22 + 113, (byte) 0,
                              0xffffff, 0);
        saveSlots.addText("save4a", "", 20 + 15, 22 + 133, (byte) 0,
                              0xffffff, 0);
        saveSlots.addText("save4b", "", 20 + 15, 22 + 149, (byte) 0,
                              0xffffff, 0);
        saveList = new ItemList(21, menuTop + 51, 144, 23 * 6);
        saveList.cursorGap = 5;
        saveList.cursorImage = this.menuImage;
        saveList.tag = "list";
        saveList.rowHeight = 35;
        saveList.fontStyle = Font.STYLE_PLAIN;
        saveList.normalColor = 0x784000;
        saveList.focusColor = 0xff0000;
        saveList.listener = this;
        saveList.addItem("", "save1");
        saveList.addItem("", "save2");
        saveList.addItem("", "save3");
        saveList.addItem("", "save4");
        saveList.toggleSelection();

        try {
            // screen and slot frames are built from 16x16 tiles indexed by the .dat files
            InputStream is  = Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
            int tile = 0;
            // 13 rows of 11 tiles at 16 pixels each give 176 x 208, the same size as the panel;
            // each byte, masked to 0–255, is the tile argument for menuImage.
            for (int j=0;j<13;j++) {
                for (int i=0;i<11;i++) {
                    tile =  (is.read()) & 0xff;
                    saveSlots.addImage(menuImage,i*16,j*16,tile,16,16 );
                }
            }
            is.close();
            is = Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
            for (int j=0;j<2;j++) {
                for (int i=0;i<9;i++) {
                    tile =  (is.read()) & 0xff;
                    saveSlots.addImage(menuImage,20 + i*16,24+24 + j*16,tile,16,16 );
                }
            }
            is.close();
            is = Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
            for (int j=0;j<2;j++) {
                for (int i=0;i<9;i++) {
                    tile =  (is.read()) & 0xff;
                    saveSlots.addImage(menuImage,20 + i*16,24+24+36 + j*16,tile,16,16 );
                }
            }
            is.close();
            is = Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
            for (int j=0;j<2;j++) {
                for (int i=0;i<9;i++) {
                    tile =  (is.read()) & 0xff;
                    saveSlots.addImage(menuImage,20 + i*16,24+24+72 + j*16,tile,16,16 );
                }
            }
            is.close();
            is = Runtime.getRuntime().getClass().getResourceAsStream("/res/bg3.dat");
            for (int j=0;j<2;j++) {
                for (int i=0;i<9;i++) {
                    tile =  (is.read()) & 0xff;
                    saveSlots.addImage(menuImage,20 + i*16,24+24+108 + j*16,tile,16,16 );
                }
            }
            is.close();
            
            is  = Runtime.getRuntime().getClass().getResourceAsStream("/res/mainbg.dat");
            tile = 0;
            for (int j=0;j<13;j++) {
                for (int i=0;i<11;i++) {
                    tile =  (is.read()) & 0xff;
                    backgroundPanel.addImage(menuImage,i*16,j*16,tile,16,16 );
                }
            }
            is.close();
        }catch (Exception e) {

        }
        
    }

    /**
     * Return point for child screens such as the help scene, which gets this as its listener. It
     * puts the main menu back in front and turns scanning back on, so the refresh re-reads the
     * saves.
     */
    public void onResult(Object returnData) {
        GameHost.gameCanvas.currentScreen = mainMenu;
        scanEnabled = true;
        this.refreshSaves();
        GameHost.gameCanvas.flushGraphics();
    }

    public void onResultCode(int code) {
        // Handles keys while this screen itself is current, which is the case only when the
        // walkthrough text is showing.
        switch (code) {
            // Back key: returns to the main menu in the same way as a finished child screen.
            case -7:
                 this.onResult(null);
               break;
            //up
            case -1:
                backgroundPanel.previousPage();
                backgroundPanel.paint();
                GameHost.gameCanvas.flushGraphics();
              break;
            //down
            case -2:
                backgroundPanel.nextPage();
                 backgroundPanel. paint();
                 GameHost.gameCanvas.flushGraphics();
               break;
        }
    }

    public void onResult(ItemList list, int code) {
        // Main menu keys: -7 closes the whole screen through parent, -6 acts on the selected
        // index, and -1/-2 move the selection by one.
        if (list.tag.equals("menu")) {
            switch (code) {
                case -7:
                     this.parent.onResult(this);
                     break;
                case -6:
                     // Index 0 goes to save mode and index 1 to load mode; both slide in the mode
                     // label and pass keys to the slot list.
                     if (list.getSelected()==0) this.transitionTo(MODE_SAVE);
                     else
                     if (list.getSelected()==1) this.transitionTo(MODE_LOAD);
                     else
                     if (list.getSelected()==2) {
                       StorySceneF help = new StorySceneF();
                       help.open((byte) 3);
                       help.listener = this;

                     }else   
                     
                     if (list.getSelected()==3) {
                       // Tags such as <#C10023> inside the text are passed on to TextPanel as they
                       // are.
                       backgroundPanel.setText(
                           "          <#C10023>[简 明 功 略]</#C10023>\n" +
                           "<#6D9130>1.千帆镇</#6D9130>\n" +
                           "首先和警备队长说话，得到一把剑，建议立即装备上，没有武器不可能打败任何妖怪！　　和商店里的老人对话，得知老人的货物丢失了，商店因此无法开门，只好去寻找货物。在一个桶里找到了货物，交还给老人，商店开门了。可以购买最初的武器防具和草药，魔法威力和等级有关，低等级的魔法如果主角等级够高也会有很大的威力。向下走可以到千帆镇的港口。（建议先去港口，有分支剧情）向右走就出城到后山。\n" +
                           "<#6D9130>2.港口</#6D9130>\n" +
                           "  来到港口，发现这里的木桶摆放奇怪。\n" +
                           "  和两个站在一起的人对话，得知魔晶石的相关情报，此时需要解答一个迷题：“１和３在一起，２和６在一起，９和谁在一起？”观察木桶，发现桶分九堆，每堆各有１到９个，１个和３个，２个和６个，最后是９个和５个。显然答案是５。调查５个桶中间的那个，得到魔晶石。\n" +
                           "  再和两个人对话，加入“魔晶石猎人团”，以后在有的场景可以得到魔晶石的情报。利用魔晶石可以制作强力武器。\n" +
                           "<#6D9130>3.后山</#6D9130>\n" +
                           "  和离入口最近的人说话，得知魔晶石的消息，总共有５块石头藏在地图里。当然找不到也不影响后面的剧情。\n" +
                           "  向右一直走可以到无尽溪谷。\n" +
                           "<#6D9130>4.无尽溪谷</#6D9130>\n" +
                           "  这里的怪物比较强，准备了足够的草药，练练级再来。路上有路牌指明方向，但是有的路牌是怪物伪装的，调查后会触发战斗。\n" +
                           "  从右下脚走出去到那基平原。\n" +
                           "<#6D9130>5.那基平原</#6D9130>\n" +
                           "  希德和他的女儿在地图右上角，他们可以将魔晶石打造成强力装备。\n" +
                           "  地图中间的商人有不错的装备出售。\n" +
                           "  向上走到圣山。\n" +
                           "  向下走去沙漠，在沙漠可以搜集魔晶石。\n\n" +
                           "<#6D9130>6.沙漠</#6D9130>\n" +
                           "  沙漠分为地表和地下两块，沙丘上的洞就是出入的通道。\n" +
                           "<#6D9130>7.圣山</#6D9130>\n" +
                           "  最终ＢＯＳＳ在山顶左侧，但是不要急于触发剧情。\n" +
                           "  先和山腰上的人对话，得知山顶雕像身后藏有魔晶石。\n" +
                           "  找到足够的魔晶石，整理好足够的药品，可以和ＢＯＳＳ对话触发剧情了。\n" +
                           "<#6D9130>8.迷宫</#6D9130>\n" +
                           "  ＢＯＳＳ把主角传送到迷宫，这里是出不去的。只能一路杀到ＢＯＳＳ面前，战胜后游戏结束。\n" +
                           "  ＢＯＳＳ实力很强，建议在周围练练级，搜集足够的药品后在去打最终ＢＯＳＳ。");
                        backgroundPanel.paint();
                        // Making this screen current sends the next keys to onResultCode, so up
                        // and down page through the text.
                        GameHost.gameCanvas.currentScreen = this;
                        GameHost.gameCanvas.flushGraphics();
                     }
                     else
                     if (list.getSelected()==4) {
                         GameHost.exitGame();

                     }
                     break;
                case -2:
                     // After the move, toggleSelection is called on the new index, and
                     // refreshSaves repaints so the cursor shows in its new place.
                     list.moveSelection(list.getSelected() + 1);
                     list.toggleSelection();
                     this.refreshSaves();
                     break;
                case -1:
                     list.moveSelection(list.getSelected() - 1);
                     list.toggleSelection();
                     this.refreshSaves();
                     break;
            }
        }
        else
        if (list.tag.equals("list")) {
            switch (code) {
                case -7:
                     // If the current mode is the one the first transition chose, back closes the
                     // whole screen through parent. Otherwise it slides back to the main menu.
                     // Example: the first transition was MODE_LOAD (3) and the user later chose
                     // save, so mode is 2; 3 != 2, so back returns to the main menu.
                     if (this.initialMode != this.mode) this.transitionTo(MODE_BACK);
                     else {
                         this.parent.onResult(this);
                     }
                     break;
                case -6:
                   // an empty slot cannot be loaded
                   if (mode == MODE_LOAD && saveSlots.getText(saveList.getCheckedValues()[0]+"a")[0]=="") break;
                   // A new confirm box is built on every confirm key; the slot list keeps
                   // listening only through the box's tag "confirm".
                   ItemList confirmBox = new ItemList(30, 40, 100, 40);
                   confirmBox.tag = "confirm";
                   confirmBox.paddingY = confirmBox.paddingX = 20;
                   confirmBox.backgroundColor = 0xFF784000;
                   confirmBox.cursorImage = this.menuImage;
                   confirmBox.showCursor = true;
                   confirmBox.hasBackground = true;
                   confirmBox.hasBorder = true;
                   confirmBox.rowHeight = 40;
                   confirmBox.layoutMode = ItemList.LAYOUT_HORIZONTAL;
                   if (this.mode == MODE_SAVE)
                      confirmBox.addText("", "\u786e\u5b9a\u5b58\u76d8\u5417?", 8, 5,
                                        (byte) 0,
                                        0xffffff, 0);
                   else
                   confirmBox.addText("", "\u786e\u5b9a\u8bfb\u76d8\u5417?", 8, 5,
                                    (byte) 0,
                                    0xffffff, 0);
                    confirmBox.
                        addItem("\u662f", "yes");
                    confirmBox.
                        addItem("\u5426", "no");
                    confirmBox.
                        toggleSelection();
                    confirmBox.listener = this;
                   // The box becomes current before refreshSaves, so the slot list's cursor is
                   // hidden. The box is painted last so that it sits above the repainted slots.
                   GameHost.gameCanvas.currentScreen = confirmBox;
                   this.refreshSaves();
                   confirmBox.paint();
                     break;
                case -2:
                     saveList.moveSelection(saveList.getSelected() + 1);
                     saveList.toggleSelection();
                     this.refreshSaves();
                     break;
                case -1:
                     saveList.moveSelection(saveList.getSelected() - 1);
                     saveList.toggleSelection();
                     this.refreshSaves();
                     break;

            }
        }
        else
        if (list.tag.equals("confirm")) {
            switch (code) {
                // Cancel drops the box by making the slot list current again; the refresh repaints
                // over the box.
                case -7:
                     GameHost.gameCanvas.currentScreen = saveList;
                     this.refreshSaves();
                    break;
                case -6:
                    int choice = list.getSelected();
                    // Index 0 is the first item added, "yes"; any other choice falls through and
                    // just closes the box.
                    if (choice == 0) {
                        if (this.mode == MODE_SAVE) {
                            // After a save, the refresh below re-scans the record stores, so the
                            // slot shows the new name, level and place at once.
                            ResourceManager.saveGame(saveList.getCheckedValues()[0]);

                        }
                        else
                        if (this.mode == MODE_LOAD) {
                            // Loading passes control to the game scene; the early return skips the
                            // closing of the box and the final flush, so nothing from this menu is
                            // repainted over the loaded map.
                            ResourceManager.loadSave(saveList.getCheckedValues()[0]);
                            GameHost.gameScene.loadMap(true);
                            GameHost.gameScene.onResult(null);

                            return;
                        }
                    }

                    // Shared exit for "no" and for a finished save: the box is made inactive and
                    // keys go back to the slot list.
                    list.active = false;
                    GameHost.gameCanvas.currentScreen = saveList;
                    this.refreshSaves();
                    break;
                case -4:
                    // The confirm box is laid out horizontally, so -4 and -3 move between "yes"
                    // and "no", and the box is painted again above the refreshed slots.
                    list.moveSelection(list.getSelected() + 1);
                    list.toggleSelection();
                    this.refreshSaves();
                    list.paint();
                    break;
                case -3:
                    list.moveSelection(list.getSelected() - 1);
                    list.toggleSelection();
                    this.refreshSaves();
                    list.paint();
                     break;
            }

        }
        GameHost.gameCanvas.flushGraphics();
    }

    /**
     * Repaints all layers. When scanning is on, it first copies each existing save's data into its
     * slot labels.
     */
    public void refreshSaves() {
        try {
            Player2 p = null;
            String[] saves = null;
            // When scanning is off, saves stays null and the loop is skipped, so the labels keep
            // their last text.
            if (scanEnabled) saves = RecordStore.listRecordStores();
            if (saves != null)
            for (int i = 0; i < saves.length; i++) {
                // Only record stores named save1 to save4 are read. A slot with no store keeps its
                // label, which is the empty string set in init until a save exists.
                if (saves[i].equals("save1")) {
                    p = ResourceManager.loadGame("save1", false);
                    // The first line joins name and level with a space, e.g. a level 5 save shows
                    // the name followed by " 5".
                    saveSlots.getText("save1a")[0] = p.name + " " + p.level;
                    saveSlots.getText("save1b")[0] = p.placeName;
                }
                else if (saves[i].equals("save2")) {
                    p = ResourceManager.loadGame("save2", false);
                    saveSlots.getText("save2a")[0] = p.name + " " + p.level;
                    saveSlots.getText("save2b")[0] = p.placeName;
                }
                else if (saves[i].equals("save3")) {
                    p = ResourceManager.loadGame("save3", false);
                    saveSlots.getText("save3a")[0] = p.name + " " + p.level;
                    saveSlots.getText("save3b")[0] = p.placeName;
                }
                else if (saves[i].equals("save4")) {
                    p = ResourceManager.loadGame("save4", false);
                    saveSlots.getText("save4a")[0] = p.name + " " + p.level;
                    saveSlots.getText("save4b")[0] = p.placeName;
                }
            }
            // Both cursors are hidden first; then only the list that takes keys shows its cursor.
            // While the walkthrough is showing (this is current), the main menu cursor is shown.
            this.mainMenu.showCursor=false;
            saveList.showCursor=false;
            if ((mainMenu == GameHost.gameCanvas.currentScreen) || (this == GameHost.gameCanvas.currentScreen)) mainMenu.showCursor=true;
            else
            if (saveList == GameHost.gameCanvas.currentScreen) saveList.showCursor=true;
            // The paint order puts the tiled slot panel at the back and the menus on top.
            saveSlots.paint();
            saveList.paint();
            modeMenu.paint();
            mainMenu.paint();
        }
        catch (Exception e) {}
    }

    /**
     * Switches between the main menu and a save or load mode. It slides the chosen list in from
     * the right over three frames, then makes the right list current.
     */
    public void transitionTo(byte targetMode) {
        // During the slide frames the refresh only repaints, so the record stores are not read
        // three times.
        scanEnabled = false;

        if (initialMode == 0) initialMode = targetMode;
        ItemList list = null;
        mainMenu.active = false;
        modeMenu.active = false;
        if (targetMode==MODE_SAVE || targetMode == MODE_LOAD) {
            modeMenu.active = true;
            list = modeMenu;
            mode = targetMode;
            // Removing index 0 before adding keeps the mode label at one entry, whichever mode was
            // shown before.
            modeMenu.removeItem(0);
            if (targetMode == MODE_SAVE) {
                modeMenu.addItem("\u4fdd\u5b58\u6e38\u620f",
                                    String.valueOf(targetMode));
            }
            else
            if (targetMode == MODE_LOAD) {
                modeMenu.addItem("\u8bfb\u53d6\u6e38\u620f",
                                    String.valueOf(targetMode));
            }
            modeMenu.toggleSelection();

        }
        else
        if (targetMode == MODE_BACK) {
            mainMenu.active = true;
            list = mainMenu;
        }
        // The slide starts at x = 170 and moves 22 pixels per frame: 148, 126, then 104.
        list.left = 170;
        for (int i = 0; i < 3; i++) {
           // The start time is taken before each frame's work, so waitRemaining(80L) paces the
           // frames from that time, not from the end of the drawing.
           GameUtil.waitStartTime = System.currentTimeMillis();
           list.left -= 22;
           this.refreshSaves();
           GameHost.gameCanvas.flushGraphics();
           GameUtil.waitRemaining(80L);

        }

        // Save and load hand keys to the slot list; MODE_BACK hands them to the main menu.
        if (targetMode == MODE_BACK) {
            GameHost.gameCanvas.currentScreen =mainMenu;
        }
        else {
            GameHost.gameCanvas.currentScreen = saveList;
        }
        // Scanning is turned back on before the last refresh, so the slot labels are read again
        // once the slide ends.
        scanEnabled = true;
        this.refreshSaves();
        GameHost.gameCanvas.flushGraphics();
   }

}
