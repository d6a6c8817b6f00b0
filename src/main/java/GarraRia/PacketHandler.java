package GarraRia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 包处理静态类
 */
public class PacketHandler {
  public static final short CMD_FACE_DIALOG = 0;
  public static final short CMD_BATTLE = 1;
  public static final short CMD_BRANCH_ITEM = 2;
  public static final short CMD_ADD_ITEM = 3;
  public static final short CMD_SET_POSITION = 4;
  public static final short CMD_OPEN_SHOP = 5;
  public static final short CMD_SET_TARGET = 6;
  public static final short CMD_REFRESH_SCREEN = 7;
  public static final short CMD_SET_STEP = 8;
  public static final short CMD_CHECK_FLAG = 9;
  public static final short CMD_SET_FLAG = 10;
  public static final short CMD_CLOSE_MENU = 11;
  public static final short CMD_OPEN_MENU = 12;

  /**
   * NPC战斗事件
   * @param data byte[]
   * @param args Object
   * @param listener ResponseListener
   */
  private static void startBattle(byte data[], Object args, ResponseListener listener) {
    GameHost.gameCanvas.currentScreen = null;
    Player2 npc = (Player2) ( (Object[]) args)[0];
    Player2 hero = (Player2) ( (Object[]) args)[1];

    // The order is swapped relative to args: element 1 goes first and element 0 second.
    BattleScreen battle = new BattleScreen(hero, npc);
    battle.parent = listener;
    battle.loadSprites();
    battle.redraw();
    GameHost.gameCanvas.flushGraphics();
  }

  /**
   * 显示人脸对话
   * @param data byte[]
   * @param args Object
   * @param listener ResponseListener
   */
  private static void showFaceDialog(byte data[], Object args, ResponseListener listener) {
    // The text id is little-endian in bytes 2 and 3. For example, bytes 0x34, 0x12 give 0x1234.
    // Because & binds tighter than |, the high byte is masked to 16 bits before the low byte is
    // merged in.
    int id = 0xffff & (data[3] << 8) | (0xff & data[2]);
    Image image = null;
    // 对话的NPC
    Player2 npc = (Player2) ( (Object[]) args)[0];
    GameHost.gameScene.refreshMap();
    Image menuImage = ResourceManager.loadImage("/res/menus.png");
    TextPanel pane = new TextPanel(0,
                                   GameHost.gameCanvas.getHeight() -
                                   64,
                                   176,
                                   64);
    pane.hasBackground = true;
    pane.hasBorder = true;
    pane.buffered = true;
    pane.marginLeft = 70;
    pane.marginTop = 5;
    pane.marginBottom = 5;
    pane.marginRight = 10;
    pane.textColor = 0xffffff;
    // A zero in byte 4 shows the first frame of face1.png and no name. Any other value shows the
    // NPC's face and name.
    if (data[4] == 0) {
      image = ResourceManager.loadImage("/res/face1.png");
      pane.addImage(image, 5, 0, 0, 60, 60);
    }
    else {
      String name = npc.name;
      // 显示己方头像
      if (npc.faceIndex < 10) {
        image = ResourceManager.loadImage("/res/face1.png");
        if (npc.faceIndex >= 0) {
          pane.addImage(image,
                        5,
                        0,
                        npc.faceIndex,
                        60,
                        60);
        }
      }
      else {
        image = ResourceManager.loadImage("/res/face2.png");
        pane.addImage(image,
                      28,
                      10,
                      (npc.faceIndex - 10),
                      16,
                      32);
      }

      // 己方名字，居中显示在头像下方
      Font font = Font.getFont(Font.FACE_SYSTEM,
                               Font.STYLE_PLAIN,
                               Font.SIZE_SMALL);
      // The name is centred in the 60 px face box that starts at x 5. A name 24 px wide lands at 5
      // + 18 = 23.
      pane.addText("",
                   name,
                   5 + (60 - font.stringWidth(name)) / 2,
                   40
                   , (byte) 1,
                   0xffc863,
                   0x784000);
    }

    pane.addImage(menuImage, 155, 50, 2, 16, 16);
    pane.setText(ResourceManager.lookupString(id));
    // Closing the dialog reports back to the script owner passed in by dispatch.
    pane.listener = listener;
    pane.paint();
    GameHost.gameCanvas.currentScreen = pane;
    GameHost.gameCanvas.flushGraphics();
  }

  /**
   * args must be an Object[] with the script owner at index 0 and the other character at index 1.
   * Only the owner's script position is advanced and notified.
   */
  public static void dispatch(byte data[], Object args) {
    // The command is little-endian in bytes 0 and 1. For example, {3, 0} is CMD_ADD_ITEM.
    int cmd = 0xffff & (data[1] << 8) | (0xff & data[0]);
    Player2 hero = (Player2) ( (Object[]) args)[1];
    Player2 npc = (Player2) ( (Object[]) args)[0];
    // The index moves to the next step before dispatch, so commands that don't jump go on to the
    // following step. Jump commands overwrite it. An unknown command still advances the index but
    // calls no onResult.
    npc.scriptIndex ++;
    switch (cmd) {
      case CMD_FACE_DIALOG:
        showFaceDialog(data, args, npc);
        break;
      case CMD_BATTLE:
        startBattle(data, args, npc);
        break;
      case CMD_BRANCH_ITEM:
        // Layout: bytes 2-3 are the item, 4-5 the amount, 6 the step on success and 7 the step on
        // failure. A step is one signed byte. A step of -1 moves the index to script.size(), which
        // is past the last step.
        short branchItemId = (short) (0xffff &
                                 (data[3] << 8) | (0xff & data[2]));
        short branchAmount = (short) (0xffff &
                                (data[5] << 8) | (0xff & data[4]));
        if (hero.useItem(branchItemId, branchAmount)) {
          if (data[6] == -1) {
            npc.scriptIndex = (short) npc.scripts.size();
          }
          else {
            npc.scriptIndex = data[6];
          }
        }
        else {
          if (data[7] == -1) {
            npc.scriptIndex = (short) npc.scripts.size();
          }
          else {
            npc.scriptIndex = data[7];
          }
        }
        npc.onResult(hero);
        break;
      case CMD_ADD_ITEM:
        short givenItemId = (short) (0xffff &
                               (data[3] << 8) | (0xff & data[2]));
        short givenAmount = (short) (0xffff &
                                  (data[5] << 8) | (0xff & data[4]));
        // A first value of -1 adds the second value to money; any other id goes to addItem.
        if (givenItemId == -1) {
          hero.money += givenAmount;
        }
        else hero.addItem(givenItemId, givenAmount);
        npc.onResult(hero);
        break;
      case CMD_SET_POSITION:
        // The order is map, then y, then x. CMD_SET_TARGET reads x before y.
        short mapId = (short) (0xffff &
                               (data[3] << 8) | (0xff & data[2]));
        short y = (short) (0xffff &
                           (data[5] << 8) | (0xff & data[4]));
        short x = (short) (0xffff &
                           (data[7] << 8) | (0xff & data[6]));
        // The old map name is read before loadMap replaces mapLayer. showMapInfo runs only when
        // both the old and the new name are non-empty.
        String oldPlaceName = GameHost.gameScene.mapLayer.placeName;
        hero.place = mapId;
        hero.mapX = x;
        hero.mapY = y;
        GameHost.gameScene.loadMap(true);
        if (oldPlaceName.length() != 0 &&
            GameHost.gameScene.mapLayer.placeName.length() !=
            0) {
          GameHost.gameScene.showMapInfo();
        }
        else {
          GameHost.gameScene.onResult(null);
        }
        break;
      case CMD_OPEN_SHOP:

        ShopScreen shopScreen = new ShopScreen();
        Image menuImage = ResourceManager.loadImage("/res/menus.png");
        // The script owner is both the stock and the screen to return to.
        shopScreen.shop = npc;
        shopScreen.menuImage = menuImage;
        shopScreen.buildLayout();
        shopScreen.openSubMenu(ShopScreen.MODE_TRADE_MENU);
        shopScreen.nextScreen = npc;
        shopScreen.redraw();
        GameHost.gameCanvas.flushGraphics();
        break;
      case CMD_SET_TARGET:
        short tx = (short) (0xffff
                            &
                            (data[5] << 8) | (0xff & data[4]));
        short ty = (short) (0xffff
                            &
                            (data[7] << 8) | (0xff & data[6]));
        // Zero in byte 3 moves the script owner without scrolling. Otherwise the other character
        // moves and the view follows.
        if (data[3] == 0) {
          npc.mapX = tx;
          npc.mapY = ty;
        }
        else {
          hero.mapX = tx;
          hero.mapY = ty;
          GameHost.gameScene.centerView(tx, ty);
        }
        npc.onResult(hero);
        break;
      case CMD_REFRESH_SCREEN:
        // 刷新一次屏幕然后继续执行
        GameHost.gameScene.refreshMap();
        GameHost.gameCanvas.flushGraphics();
        npc.onResult(hero);
        break;
      case CMD_SET_STEP:
        // 此命令的步骤号按高字节在前读取
        short stepId = (short) (0xffff
                                &
                                (data[2] << 8) | (0xff & data[3]));
        // -1 ends the script by moving the index past the last step.
        if (stepId == -1) {
          npc.scriptIndex = (short) npc.scripts.size();
        }
        else {
          npc.scriptIndex = stepId;
        }
        npc.onResult(hero);
        break;
      case CMD_SET_FLAG:
        short flagId = (short) (0xffff & (data[3] << 8) |
                                (0xff & data[2]));
        boolean flag = true;
        // Zero in byte 4 sets the flag, and any other value clears it.
        if (data[4] != 0) {
          flag = false;
        }
        ResourceManager.setFlag(flagId, flag);
        npc.onResult(hero);
        break;
      case CMD_CHECK_FLAG:
        // 格式为：CMD_CHECK_FLAG + 标记id(2字节) + 满足之后的step(1字节) + 不满足之后的step(1字节)
        // 如果step为-1则表示退出对话
        short checkedFlagId = (short) (0xffff &
                               (data[3] << 8) | (0xff & data[2]));
        // 获取步骤号
        short step;
        // 标记已设置则跳到前一个步骤，否则跳到后一个
        if (ResourceManager.isFlagSet(checkedFlagId)) {
          step = data[4];
        }
        else {
          step = data[5];
        }
        // -1 moves the index to script.size(), past the last step.
        if (step == -1) {
          npc.scriptIndex = (short) npc.scripts.size();
        }
        else {
          npc.scriptIndex = step;
        }
        npc.onResult(hero);
        break;
      // No onResult is called here, so the script does not continue from this command.
      case CMD_CLOSE_MENU:
        break;
      case CMD_OPEN_MENU:
        // 打开菜单
        StorySceneF finale = new StorySceneF();
        finale.open(StorySceneF.MODE_FINALE);
        break;
    }
  }
}
