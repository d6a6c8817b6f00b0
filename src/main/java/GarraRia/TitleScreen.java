/*
 * Runs the title sequence on its own thread. Each loop pass sets the cursor bob, calls render,
 * advances the scroll offsets and waits through GameUtil.waitRemaining(50). render draws the view
 * chosen by state. States 0 and 1 draw parallax layers cut from one opening image, with a blinking
 * prompt in state 0 and the menu with its cursor in state 1. State 2 scrolls credits, and state 3
 * shows a map under an intro text panel that rises. onResultCode turns key codes into state
 * changes, a new game, the load or help screen, or exit. onResult brings the menu back with a
 * fresh thread.
 */
package GarraRia;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

/**
 * 标题画面：滚动背景、主菜单、开场文字和制作人员名单
 */
public class TitleScreen
    extends Panel implements Runnable {
  public Graphics screen = null;
  private int groundX, groundY, cloudX, cloudY;
  private int hillX, hillY, treeX, treeY;
  private int waveX, waveY, blinkX, blinkY;
  private int cloudSpeed, hillSpeed, groundSpeed;
  private Vector credits;
  private int creditsX, creditsY;
  private boolean finished;
  private boolean needsCleanup;
  private int tick, idleLimit, cursorOffset;
  private int menuIndex, state, blinkPeriod, blinkCounter;
  private String[] menuItems;
  private LayerManager layers;
  private Image cursorImage;
  private Image menuImage; // 载入的菜单背景图像
  private Image mapImage;
  private Image openingImage = null; // 载入的大背景
  private Thread thread;
  private TextPanel panel;

  public TitleScreen(int x, int y, int theWidth, int theHeight) {
    super(x, y, theWidth, theHeight);
    this.menuImage = null;
    this.cursorImage = null;
    this.mapImage = null;
    this.cursorOffset = 0;
    this.groundY = 0;
    this.groundX = 0;
    this.cloudX = 0;
    this.cloudY = 0;
    this.hillX = 0;
    this.hillY = 0;
    this.treeX = 0;
    this.treeY = 0;
    this.waveX = 0;
    this.waveY = 0;
    this.blinkX = 0;
    this.blinkY = 0;
    this.cloudSpeed = 1;
    this.hillSpeed = 2;
    this.groundSpeed = 3;
    this.tick = 0;
    this.idleLimit = 2000;
    this.menuItems = new String[] {
        "开始游戏", "继续游戏", "帮助说明", "退出游戏"};
    this.menuIndex = 0;
    this.state = 0;
    this.blinkPeriod = 10;
    this.blinkCounter = 0;
    this.credits = new Vector();
    this.creditsX = 0;
    this.creditsY = 0;
    this.layers = null;
    this.finished = false;
    this.needsCleanup = false;
    this.panel = null;
    this.thread = null;

    // Drawing goes to the canvas back buffer, so render must flush before a frame becomes visible.
    screen = GameHost.gameCanvas.backGraphics;
    init();

    // 各层在背景图中的纵向偏移
    cloudY = height - 96 - 151;
    // Each offset moves one band of the opening image into its clip strip; for example, hills clip
    // from height - 113, and the offset -184 puts image row 184 at that line.
    hillY = height - 113 - 184;
    treeY = height - 68 - 248;
    waveY = -391; // 初始为负，随滚动下移后才能看到
    // Puts image row 392 at height - 40, the top of the 16-pixel strip that drawMenuCursor clips
    // for the prompt.
    blinkY = height - 40 - 392;
    layers = new LayerManager();
    GameHost.music.playTrack(0);
    // The thread starts last, after the images, credits and layer manager exist, because run
    // renders at once.
    this.thread = new Thread(this);
    this.thread.start();

  }

  /**
   * 画滚动字幕，上下边缘渐隐
   */
  public void drawCredits(int x, int y, int theWidth, int theHeight,
                          int fadeInBottom, int fadeOutTop, Vector credits) {
    // Clips to the box, and once the whole list (12 pixels per line) has scrolled above min,
    // resets creditsY to the box height. With 11 lines, min is -132.
    screen.setClip(x, y, theWidth, theHeight);
    int min = -credits.size() * 12; // 整篇字
    if (this.creditsY < min) {
      this.creditsY = theHeight;
    }
    int startY = this.creditsY;
    for (int i = 0; i < credits.size(); i++) {
      // Lines from fadeInBottom to fadeOutTop are drawn white. Lines below fadeOutTop dim toward
      // black as they near height, and lines above fadeInBottom dim toward black as they near 0.
      if (startY >= fadeInBottom && startY <= fadeOutTop) {
        screen.setColor(0xffffff);
        screen.drawString((String) credits.elementAt(i),
                          this.creditsX + x, startY + y,
                          Graphics.TOP | Graphics.LEFT);
      }
      else if (startY > fadeOutTop && startY <= height) {
        // Example: with fadeOutTop 100 and height 208, startY 154 gives 255 - 54*255/108 = 128.
        int grey = 255 - (startY - fadeOutTop) * 255 /
            (height - fadeOutTop);
        if (grey > 255) {
          grey = 255;
        }
        if (grey < 0) {
          grey = 0;
        }
        screen.setColor(grey, grey, grey);
        screen.drawString((String) credits.elementAt(i),
                          this.creditsX + x, startY + y,
                          Graphics.TOP | Graphics.LEFT);
      }
      else if (startY >= -12 && startY < fadeInBottom) {
        // Example: with fadeInBottom 60, startY 30 gives 30*255/60 = 127. Lines from -12 to -1
        // clamp to 0 and are drawn black.
        int grey = (startY) * 255 / fadeInBottom;
        if (grey > 255) {
          grey = 255;
        }
        if (grey < 0) {
          grey = 0;
        }
        screen.setColor(grey, grey, grey);
        screen.drawString((String) credits.elementAt(i),
                          this.creditsX + x, startY + y,
                          Graphics.TOP | Graphics.LEFT);
      }
      startY += 12;
    }
    // Moves up one pixel per call, and render calls this once per pass of the run loop.
    this.creditsY--; // 这是滚动的速度
  }

  /**
   * 画几个走动的背景层
   */
  private void drawTitleScene() {
    // Ground scrolls right; a second copy one width to the left fills the gap, and the offset
    // resets to left after it passes width.
    if (this.groundX > width) {
      this.groundX = left;
    }
    screen.setClip(left, top, width, height);
    screen.drawImage(openingImage, this.groundX + left, this.groundY + top, Graphics.LEFT | Graphics.TOP);
    screen.drawImage(openingImage, this.groundX - width + left, this.groundY + top,
                     Graphics.LEFT | Graphics.TOP);

    // 绘制云移动，超过剪切矩形部份的图片内容不会绘制
    screen.setClip(left, height - 96, width, 33);
    // Clouds and hills scroll left and reset after a full width has passed, with a second copy
    // drawn one width to the right.
    if (this.cloudX < -width) {
      this.cloudX = left;
    }
    screen.drawImage(openingImage, this.cloudX + left, this.cloudY + top, Graphics.LEFT | Graphics.TOP);
    screen.drawImage(openingImage, this.cloudX + width + left, this.cloudY + top, Graphics.LEFT | Graphics.TOP);

    // 绘制山动
    screen.setClip(left, height - 113, width, 64);
    if (this.hillX < -width) {
      this.hillX = left;
    }
    screen.drawImage(openingImage, this.hillX + left, this.hillY + top, Graphics.LEFT | Graphics.TOP);
    screen.drawImage(openingImage, this.hillX + width + left, this.hillY + top, Graphics.LEFT | Graphics.TOP);

    // 绘制树
    screen.setClip(left, height - 68, width, 68);
    screen.drawImage(openingImage, this.treeX + left, this.treeY + top, Graphics.LEFT | Graphics.TOP);

    // 下移到位后停住，并开始画菜单
    if (this.waveY > -296) {
      // run adds 3 to waveY after every frame, so once the wave arrives this branch fires on each
      // frame; the menu draws and tick counts only from then on.
      this.waveY = -296;
      drawMenuCursor();
      tick++;
    }
    // The clip follows waveY, so at the resting -296 it shows rows 20 to 96 below top.
    screen.setClip(left, waveY + 316 + top, width, 77);
    screen.drawImage(openingImage, this.waveX + left, this.waveY + top, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * 画闪烁提示，或菜单和光标
   */
  private void drawMenuCursor() {
    // The prompt is drawn while blinkCounter is below blinkPeriod and hidden until the counter
    // passes twice that value. With a period of 10, it shows for 10 frames and hides for 11.
    if (this.state == 0) {
      if (this.blinkCounter < this.blinkPeriod) {
        screen.setClip(left, height - 40, width, 16);
        screen.drawImage(this.openingImage, this.blinkX + left, this.blinkY + top, Graphics.LEFT | Graphics.TOP);
      }
      this.blinkCounter++;
      if (this.blinkCounter > this.blinkPeriod * 2) {
        this.blinkCounter = 0;
      }
    }
    else if (this.state == 1) {
      // Centres the menu image horizontally and puts its bottom 22 pixels above the panel bottom.
      // Items are 16-pixel rows, so the cursor sits 16 * menuIndex below dy and 16 pixels to the
      // left, shifted by cursorOffset.
      int dx = width / 2 - this.menuImage.getWidth() / 2;
      int dy = height - this.menuImage.getHeight() - 22;
      // 绘制图片
      screen.setClip(left, dy, width, this.menuImage.getHeight());
      screen.drawImage(this.menuImage, left + dx, top + dy, Graphics.LEFT | Graphics.TOP);
      // 光标绘制
      screen.setClip(left + dx - 16 + this.cursorOffset, top + dy +
                     (16 * this.menuIndex), 16, 16);
      screen.drawImage(this.cursorImage, left + dx - 16 +
                       this.cursorOffset, top + dy + (16 * this.menuIndex),
                       Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * 初始化数据
   */
  private void init() {
    // The intro text starts at half height; in state 3, render lowers marginTop by 2 on each
    // frame.
    this.panel = new TextPanel(left, top, width, height);
    this.panel.backgroundColor = 0x80784000;
    this.panel.hasBackground = true;
    this.panel.marginTop =  height/2;
    this.panel.marginRight = 5;
    this.panel.setText(
        "数千年来，控制整个巴那迪亚大陆的巴那迪亚联邦一直陷于持久混乱和短暂和平的循环之中。\n" +
        "联邦的每一任统治者都是在杀死他的前任之后登上权力颠峰的，在此之后，他也会象他的前任一样，渐渐的腐化堕落。偶尔也会有不世的名臣挺身而出，匡扶社稷，但人们期待的安定生活永远只是昙花一现……");
    // If a load fails, the exception is swallowed and that image and the ones after it stay null.
    try {
      this.openingImage = Image.createImage("/res/opening.png");
      this.menuImage = Image.createImage("/res/openmenu.png");
      this.cursorImage = Image.createImage("/res/menus.png");
      this.mapImage = Image.createImage("/res/bmap.png");
    }
    catch (IOException e) {}

    this.credits.addElement("DESIGNER");
    this.credits.addElement("aa");
    this.credits.addElement("");

    this.credits.addElement("PROGRAMER");
    this.credits.addElement("bb");
    this.credits.addElement("");

    this.credits.addElement("GRAPHIC");
    this.credits.addElement("cc");
    this.credits.addElement("");
    this.credits.addElement("");
    this.credits.addElement("THANKS");
    // Credits start at the box bottom, so they scroll in from below.
    this.creditsX = width / 2 - 20;
    this.creditsY = height;

  }

  /**
   * Called when a child screen finishes. Its render loop was ended by stopAnimation, so this
   * returns to the menu state, takes back the canvas, restarts the music and starts a new thread.
   */
  public void onResult(Object sender) {
    this.finished = false;
    this.state = 1;
    GameHost.gameCanvas.currentScreen = this;
    GameHost.music.stopMusic();
    GameHost.music.playTrack(0);
    this.thread = new Thread(this);
    this.thread.start();
  }

  /**
   * A nonzero key in state 3 starts the new game. In state 0 or 2 it only opens the menu and the
   * key is consumed. Otherwise tick resets to 0 and the key is handled below.
   */
  public void onResultCode(int value) {
    if (value != 0) {
      if (this.state == 3) { // 新游戏，正在显示大陆背景介绍
        // finished together with needsCleanup makes run leave its loop and call releaseResources
        // on the render thread.
        this.finished = true;
        this.needsCleanup = true;
        ResourceManager.clearSaveStores(true); // 清完存档store
        ResourceManager.loadSave("new");
        GameHost.gameScene.loadMap(true);
        GameHost.gameScene.showMapInfo();
        GameHost.music.stopMusic();
        GameHost.music.playTrack(1);
        return;
      }
      this.tick = 0;
      if (this.state == 0 || this.state == 2) {
        this.state = 1;
        return;
      }
    }
    // Up and left both move up, and down and right both move down, wrapping over the four items;
    // for example, up from 0 goes to 3.
    if (value == -1) { // 上
      this.menuIndex--;
      if (this.menuIndex < 0) {
        this.menuIndex = this.menuItems.length - 1;
      }
    }
    if (value == -2) { // 下
      this.menuIndex++;
      if (this.menuIndex > this.menuItems.length - 1) {
        this.menuIndex = 0;
      }
    }
    if (value == -3) { // 左
      this.menuIndex--;
      if (this.menuIndex < 0) {
        this.menuIndex = this.menuItems.length - 1;
      }
    }
    if (value == -4) { // 右
      this.menuIndex++;
      if (this.menuIndex > this.menuItems.length - 1) {
        this.menuIndex = 0;
      }
    }
    // -6 confirms only while the menu is shown.
    if (value == -6 && this.state == 1) { // 确认
      if (this.menuIndex == 0) { // 开始游戏
        // State 3 first: the render thread must stop drawing the title before its images go.
        this.state = 3;
        this.openingImage = null;
        this.menuImage = null;
        this.cursorImage = null;
        System.gc();
      }
      else if (this.menuIndex == 1) { // 继续游戏，打开存档管理
        // The render loop ends before the next screen takes over the canvas.
        stopAnimation();
        SaveLoadScreen saveDisplay = new SaveLoadScreen();
        saveDisplay.menuImage = ResourceManager.loadImage("/res/menus.png");
        saveDisplay.parent = this;
        saveDisplay.init();
        saveDisplay.transitionTo(SaveLoadScreen.MODE_LOAD);
        GameHost.music.stopMusic();
        GameHost.music.playTrack(1);
      }
      else if (this.menuIndex == 2) { // 帮助说明
        stopAnimation();
        StorySceneF help = new StorySceneF();
        help.open(StorySceneF.MODE_ABOUT);
        help.listener = this;
      }
      else if (this.menuIndex == 3) { // 退出游戏
        GameHost.exitGame();
      }
    }
  }

  public void stopAnimation() {
    this.finished = true;
    GameHost.music.stopMusic();
  }

  /**
   * Clears the panel to black on each frame before drawing the view chosen by state.
   */
  public void render() {
    screen.setColor(0);
    screen.fillRect(left, top, width,
                    height);
    // 制作人员名单滚屏
    if (this.state == 2) {
      screen.setColor(0);
      screen.fillRect(left, top, width, height);
      drawCredits(left, top, width, height,
                  left + 60, top + 100, this.credits);
    }
    else if (this.state == 3) {
      // Draws nothing once releaseResources has cleared the map image or the panel.
      if (this.mapImage != null && this.panel != null) {
        // 开场背景
        int areaTop = (GameHost.gameCanvas.getHeight() -
                    208) / 2;
        screen.setClip(left, top + areaTop, width,
                       height);
        screen.drawImage(this.mapImage, left, top + areaTop, Graphics.TOP |
                         Graphics.LEFT);
        // 开场文字
        this.panel.paint();

        // Raising the text start by 2 pixels per frame scrolls the intro upward.
        this.panel.marginTop -= 2;
      }
    }
    else {
      drawTitleScene();
    }
    this.layers.paint(screen, left, top);
    // The frame shows only after this flush of the back buffer.
    GameHost.gameCanvas.flushGraphics();
  }

  public void run() {
    while ( !this.finished) {
      // The cursor bobs: it is shifted -2 for the first 5 of every 10 ticks and 0 for the rest.
      if (this.tick % 10 < 5) {
        this.cursorOffset = -2;
      }
      else {
        this.cursorOffset = 0;
      }
      render();
      this.groundX = this.groundX + this.groundSpeed;
      this.cloudX = this.cloudX - this.cloudSpeed;
      this.hillX = this.hillX - this.hillSpeed;
      this.waveY = this.waveY + this.groundSpeed;
      GameUtil.waitRemaining(50L);
    }
    // Only the new-game path sets needsCleanup, so resources are freed here after the last frame,
    // on the render thread.
    if (this.needsCleanup) {
      releaseResources();
    }
  }

  /**
   * Drops the images, credits, panel and layer manager and asks for garbage collection; render
   * must not run after this, because it uses these fields.
   */
  public void releaseResources() {
    this.layers = null;
    this.openingImage = null;
    this.menuImage = null;
    this.cursorImage = null;
    this.credits = null;
    this.mapImage = null;
    this.panel = null;
    System.gc();
  }
}
