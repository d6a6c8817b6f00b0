/*
 * Shows the world map as a scrolling LayerManager view, in which a player sprite walks between
 * unlocked teleport stops; confirming a stop moves the player to that map. The constructor builds
 * the stops from game flags in loadMap, then starts a thread whose run() moves the marker a few
 * pixels per frame and repaints about every 50 ms. Keys arrive in onResultCode: arrows choose a
 * neighbouring stop and start a walk, -6 opens a yes/no ItemList and pauses the loop, and -7 calls
 * release(). run() holds this object's monitor except inside wait(), so the synchronized
 * onResult(ItemList, int) can only enter while the loop is paused.
 */
package GarraRia;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public class TeleportMap extends Panel implements ResultListener, Runnable {

    /**
     * Set while the confirm dialog is up. run() waits on it, and onResult(ItemList, int) clears it
     * before notifyAll().
     */
    private boolean paused;
    private Image mapImage;
    private Image menuImage;
    private Sprite mapSprite;
    /**
     * Top-left of the view window on the map image, in map pixels; movePlayer scrolls it as the
     * marker nears an edge.
     */
    private int viewX;
    private int viewY;
    private boolean moving;
    public Graphics graphics;
    private LayerManager layers;
    private int mapHeight;
    private int mapWidth;
    /**
     * Set only by release(); run() ends once it sees it.
     */
    private boolean done;
    /**
     * Map id per stop, parallel to points: index i in both describes the same stop.
     */
    private Vector stops;
    private Image playerImage;
    private Sprite playerSprite;
    /**
     * Pixel position {x, y} on the map image for each stop, in the same order as stops.
     */
    private int[][] points;
    private int currentIndex;
    /**
     * Stop the walk started from. The sign of its offset to currentIndex gives movePlayer its
     * direction on each axis.
     */
    private int prevIndex;
    /**
     * Pixels per frame on each axis.
     */
    private int speed;
    private int playerX;
    private int playerY;
    private Thread thread;

    public TeleportMap(int x, int y, int w, int h) {
        super(x, y, w, h);
        graphics = null;
        moving = false;
        done = false;
        playerSprite = null;
        mapSprite = null;
        playerImage = null;
        mapImage = null;
        menuImage = null;
        speed = 3;
        layers = null;
        points = null;
        stops = new Vector();
        paused = false;
        thread = null;
        // All drawing goes into the canvas back buffer shared with the other screens.
        graphics = GameHost.gameCanvas.backGraphics;
        loadMap();
        System.gc();
        // Started last, after loadMap has filled points and the sprites, so the first frame has
        // something to draw.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * done is set first so the frame loop ends after its current pass, and parent.onResult() then
     * takes the screen. stops is not cleared, so onResult can still read the chosen stop after
     * calling this.
     */
    public void release() {
        done = true;
        GameHost.gameCanvas.currentScreen = null;
        layers.remove(playerSprite);
        layers.remove(mapSprite);
        playerSprite = null;
        mapSprite = null;
        playerImage = null;
        mapImage = null;
        layers = null;
        System.gc();
        parent.onResult(null);
    }

    public void confirmTeleport() {
        // Opens the dialog only when the marker stands exactly on its target stop; during a walk
        // the key does nothing.
        if (playerX == points[currentIndex][0] && playerY == points[currentIndex][1]) {
            paused = true;
            ItemList menu = new ItemList(30, 40, 100, 50);
            menu.tag = "confirm";
            menu.paddingX = 25;
            menu.paddingY = 20;
            // 0xFF784000 has alpha byte 255, so Panel.paint fills it with fillRect rather
            // than blending.
            menu.backgroundColor = 0xff784000;
            menu.cursorImage = menuImage;
            menu.showCursor = true;
            menu.hasBackground = true;
            menu.hasBorder = true;
            menu.rowHeight = 40;
            menu.layoutMode = ItemList.LAYOUT_HORIZONTAL;
            menu.addText("", "确定传送吗?", 8, 5, (byte) 0, 0xffffff, 0);
            // The first entry has index 0, which onResult(ItemList, int) treats as confirming the
            // teleport.
            menu.addItem("\u662F", "yes");
            menu.addItem("\u5426", "no");
            menu.toggleSelection();
            menu.listener = this;
            
            // Keys now reach the dialog instead of this map until onResult(ItemList, int) sets the
            // screen back.
            GameHost.gameCanvas.currentScreen = menu;
            // The map is painted first so the dialog appears over it.
            paint();
            menu.paint();
            GameHost.gameCanvas.flushGraphics();
        }
    }

    private void movePlayer() {
        // Each axis moves by speed toward the target only while the marker is short of it;
        // otherwise it snaps onto the target. Going from (37, 73) to (59, 95), x runs 37, 40, …
        // 58, then 61, and the next frame's else branch sets it to 59.
        int offsetX = points[currentIndex][0] - points[prevIndex][0];
        int offsetY = points[currentIndex][1] - points[prevIndex][1];
        if (offsetX > 0 && playerX < points[currentIndex][0]) {
            playerX += speed;
            // Scrolls right once the marker's right side (playerX + 32) passes the view width, as
            // long as that side is still inside the map.
            if (playerX + 32 - viewX > width && playerX + 32 < mapWidth) {
                viewX += speed;
            }
        } else if (offsetX < 0 && playerX > points[currentIndex][0]) {
            playerX -= speed;
            // Scrolls left once the marker's left side nears the view's left edge, as long as
            // viewX is still above the panel's left.
            if (playerX - 16 < viewX && viewX > left) {
                viewX -= speed;
            }
        } else {
            playerX = points[currentIndex][0];
        }
        if (offsetY > 0 && playerY < points[currentIndex][1]) {
            playerY += speed;
            if (playerY + 32 - viewY > height && playerY + 32 < mapHeight) {
                viewY += speed;
            }
        } else if (offsetY < 0 && playerY > points[currentIndex][1]) {
            playerY -= speed;
            if (playerY - 32 < viewY && viewY > top) {
                viewY -= speed;
            }
        } else {
            playerY = points[currentIndex][1];
        }
    }

    public void loadMap() {
        try {
            if (menuImage == null) {
                menuImage = ResourceManager.loadImage("/res/menus.png");
            }
            Vector pointList = new Vector();
            // Each set flag 100 + n adds stop n at a fixed map point, always in the order 1, 4, 5,
            // 6, 8, so stops and points keep the same index order.
            if (ResourceManager.isFlagSet((short) 101)) {
                int[] point = new int[2];
                point[0] = 37;
                point[1] = 73;
                pointList.addElement(point);
                stops.addElement(new Integer(1));
            }
            if (ResourceManager.isFlagSet((short) 104)) {
                int[] point = new int[2];
                point[0] = 59;
                point[1] = 95;
                pointList.addElement(point);
                stops.addElement(new Integer(4));
            }
            if (ResourceManager.isFlagSet((short) 105)) {
                int[] point = new int[2];
                point[0] = 107;
                point[1] = 89;
                pointList.addElement(point);
                stops.addElement(new Integer(5));
            }
            if (ResourceManager.isFlagSet((short) 106)) {
                int[] point = new int[2];
                point[0] = 107;
                point[1] = 139;
                pointList.addElement(point);
                stops.addElement(new Integer(6));
            }
            if (ResourceManager.isFlagSet((short) 108)) {
                int[] point = new int[2];
                point[0] = 139;
                point[1] = 63;
                pointList.addElement(point);
                stops.addElement(new Integer(8));
            }
            // Copies the collected points into the array that movePlayer, paint and the key
            // handlers index.
            points = new int[pointList.size()][2];
            for (int index = 0; index < pointList.size(); index++) {
                points[index][0] = ((int[]) pointList.elementAt(index))[0];
                points[index][1] = ((int[]) pointList.elementAt(index))[1];
            }
            currentIndex = 0;
            // Maps the current place to its stop: places 1–3 to stop 1, 4 to 4, 5 to 5, 6–7 to 6
            // and 8–9 to 8. indexOf then gives that stop's position among the unlocked ones; any
            // other place keeps index 0.
            if (GameHost.player.place >= 1 && GameHost.player.place <= 3) {
                currentIndex = stops.indexOf(new Integer(1));
            } else if (GameHost.player.place == 4) {
                currentIndex = stops.indexOf(new Integer(4));
            } else if (GameHost.player.place == 5) {
                currentIndex = stops.indexOf(new Integer(5));
            } else if (GameHost.player.place >= 6 && GameHost.player.place <= 7) {
                currentIndex = stops.indexOf(new Integer(6));
            } else if (GameHost.player.place >= 8 && GameHost.player.place <= 9) {
                currentIndex = stops.indexOf(new Integer(8));
            }
            // With currentIndex 0 this gives -1, clamped to 0, so both offsets are zero and
            // movePlayer just keeps the marker on its stop.
            prevIndex = currentIndex - 1;
            if (prevIndex < 0) {
                prevIndex = 0;
            }
            layers = new LayerManager();
            playerX = points[currentIndex][0];
            playerY = points[currentIndex][1];
            playerImage = Image.createImage("/res/player1.png");
            // 16×32 frames cycling 0, 1, 2; paint advances one frame per redraw.
            playerSprite = new Sprite(playerImage, 16, 32);
            int[] frames = {0, 1, 2};
            playerSprite.setFrameSequence(frames);
            mapImage = Image.createImage("/res/bmap1.png");
            mapSprite = new Sprite(mapImage);
            mapWidth = mapImage.getWidth();
            mapHeight = mapImage.getHeight();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The player is appended first; LayerManager draws index 0 on top, so the marker appears
        // over the map.
        layers.append(playerSprite);
        layers.append(mapSprite);
    }

    // Clears the moving flag once the player stands on the target point; returns whether it is still moving.
    private boolean isMoving() {
        if (playerX == points[currentIndex][0] && playerY == points[currentIndex][1]) {
            moving = false;
        }
        return moving;
    }

    public void onResult(Object parent) {
    }

    public void onResultCode(int keyCode) {
        // isMoving() is true while a walk is under way, so keys wait until the marker arrives.
        // -1/-3 pick the previous stop and -2/-4 the next, wrapping at either end; -6 asks for
        // confirmation and -7 closes.
        if (isMoving()) {
            return;
        }
        if (keyCode == -1 || keyCode == -3) {
            // With a single stop the message is shown, but the index still wraps back to the same
            // stop, so the walk ends on the next isMoving() check.
            if (points.length == 1) {
                GameUtil.showMessage("只能传送到去过的地方", GameHost.gameCanvas.backGraphics, 2000);
            }
            // The stop being left is saved before the index changes, so movePlayer gets the
            // direction of this step.
            prevIndex = currentIndex;
            currentIndex--;
            moving = true;
            if (currentIndex < 0) {
                currentIndex = points.length - 1;
            }
        } else if (keyCode == -2 || keyCode == -4) {
            if (points.length == 1) {
                GameUtil.showMessage("只能传送到去过的地方", GameHost.gameCanvas.backGraphics, 2000);
            }
            moving = true;
            prevIndex = currentIndex;
            currentIndex++;
            if (currentIndex > points.length - 1) {
                currentIndex = 0;
            }
        } else if (keyCode == -6) {
            confirmTeleport();
        } else if (keyCode == -7) {
            release();
        }
    }

    public synchronized void onResult(ItemList source, int action) {
        if (source.tag.equals("confirm")) {
            if (action == -6) {
                if (source.getSelected() == 0) {
                    release();
                    // Wakes the frame loop, which sees done and ends.
                    notifyAll();
                    // stops still holds its entries after release(), so the chosen stop's map id
                    // can be read here.
                    int mapId = ((Integer) stops.elementAt(currentIndex)).intValue();
                    GameHost.player.place = mapId;
                    // The new map is entered at origin (0, 0) before gameScene reloads and centres
                    // its view.
                    GameHost.player.mapY = 0;
                    GameHost.player.mapX = 0;
                    GameHost.gameScene.loadMap(true);
                    GameHost.gameScene.centerView(GameHost.gameScene.mapLayer.focusCol, GameHost.gameScene.mapLayer.focusRow);
                    GameHost.gameScene.onResult(null);
                } else {
                    // Answering no turns the dialog off, repaints the map over it and wakes the
                    // loop, leaving the marker where it was.
                    source.active = false;
                    paint();
                    paused = false;
                    GameHost.gameCanvas.currentScreen = this;
                    notifyAll();
                }
            } else if (action == -3) {
                source.moveSelection(source.getSelected() - 1);
                source.toggleSelection();
                paint();
                source.paint();
            } else if (action == -4) {
                source.moveSelection(source.getSelected() + 1);
                source.toggleSelection();
                paint();
                source.paint();
            } else if (action == -7) {
                // Backing out of the dialog resumes the loop in the same way as answering no,
                // without changing the dialog's active flag.
                paint();
                paused = false;
                GameHost.gameCanvas.currentScreen = this;
                notifyAll();
            }
        }
        GameHost.gameCanvas.flushGraphics();
    }

    public void paint() {
        graphics.setClip(left, top, width, height);
        graphics.setColor(0);
        graphics.fillRect(left, top, width, height);
        try {
            playerSprite.nextFrame();
            // The 16×32 frame is placed 8 px left and 28 px above the point, so the point falls at
            // the frame's horizontal centre, 4 px above its bottom.
            playerSprite.setPosition(playerX - 8, playerY - 28);
            // Shows the width×height part of the map starting at (viewX, viewY), drawn at the
            // panel's own origin.
            layers.setViewWindow(viewX, viewY, width, height);
            layers.paint(graphics, left, top);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Frame loop: the marker moves only while isMoving() reports a walk, then the panel redraws
     * and flushes, with GameUtil.waitRemaining(50) between passes.
     */
    public synchronized void run() {
        while (!done) {
            try {
                // Blocks here while the confirm dialog is up; onResult's notifyAll() wakes it.
                if (paused) {
                    wait();
                    continue;
                }
            } catch (InterruptedException e) {
            }
            // The marker moves only during a walk, but the frame is repainted every pass, so the
            // walking animation keeps cycling while it stands still.
            if (isMoving()) {
                movePlayer();
            }
            paint();
            GameHost.gameCanvas.flushGraphics();
            GameUtil.waitStartTime = System.currentTimeMillis();
            GameUtil.waitRemaining(50L);
        }
    }
}
