/*
 * Holds a tile map and its tileset and shows it either through two MIDP TiledLayers appended to
 * k.saveData.layerManager or by drawing tiles straight into the canvas back buffer. The
 * constructor calls loadMap, which passes this view to ResourceLoader.loadMapInto, centers the
 * view on focusCol/focusRow and then builds the layers from tileMap, mapRows and mapCols; layer
 * cells hold tile number plus one. Tiles whose attribute has bit 0x80 go into overlayLayer, while
 * groundLayer shows the tile recorded in cellOverrides for that cell, or tile 0 when none is
 * recorded. viewCol/viewRow give the tile at the view's top-left and scrollX/scrollY add a pixel
 * offset that scroll bounds at the map edges.
 */
package GarraRia;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

public class TileMapView extends UiPanel {
    public static final int TILE_WIDTH = 16;
    public static final int TILE_HEIGHT = 16;

    /**
     * The view spans 11 columns by 13 rows of 16-pixel tiles, 176 by 208 pixels; CURSOR_OFFSET_X/Y
     * are where centerView places the focus tile inside that window.
     */
    public static final int VIEW_ROWS = 13;
    public static final int VIEW_COLS = 11;
    public static final int CURSOR_OFFSET_X = 5;
    public static final int CURSOR_OFFSET_Y = 6;

    private Graphics graphics = null; // 屏幕buffer的
    private Image bgBuffer = null; // 背景图片buffer的

    public int tilesetRows; // 图块集中的行数
    public int tilesetCols; // 图块集中的列数
    public int viewCol; // 视图左上角显示图块,列,在地图中的xy坐标
    public int viewRow;
    /**
     * Pixel offsets added to the position of tile viewCol, viewRow; scroll changes these and never
     * viewCol or viewRow.
     */
    public int scrollX; // 像素滚动偏移
    public int scrollY;
    public int mapRows; // 地图行数
    public int mapCols; // 地图列数
    public int mapState;
    public short[][] tileMap; // 地图图块数据

    public int focusCol; // 焦点坐标, 视图以其为中心
    public int focusRow;

    public Hashtable tileAttrs; // 图块标号 -> 属性值
    public String mapName; // 地图名
    public String tileSetName; // 图块集名

    private int[] cellCache = null;
    private Image groundImage = null;
    private Image overlayImage = null;

    /**
     * The key packs column and row: column 3, row 5 gives (3 << 8) + 5 = 773.
     */
    public Hashtable cellOverrides; // (x<<8)+y -> 该位置下层的图块标号

    /* TiledLayer的格子标号为图块标号+1, 0为空格 */
    public TiledLayer groundLayer = null; // 地表层
    public TiledLayer overlayLayer = null; // 属性含0x80的图块, 显示在地表层之上
    public Image tileImage = null;

    public TileMapView(int x, int y, int width, int height, String mapFile,
            String imageFile) {
        super(x, y, width, height);

        mapName = null;
        tileSetName = null;
        mapState = 0;
        mapCols = 0;
        mapRows = 0;
        tileMap = null; // 地图图块数据
        cellOverrides = new Hashtable();
        tileAttrs = new Hashtable(); // 图块属性
        tileImage = null;

        tilesetCols = 0; // 图块在图块集中的列数、行数
        tilesetRows = 0;

        viewCol = 0; // 视图左上角显示图块,列,在地图中的xy坐标
        viewRow = 0;

        scrollX = 0; // 像素偏移
        scrollY = 0;
        focusCol = 0; // 焦点列号、行号
        focusRow = 0;

        graphics = k.canvas.backGraphics;
        bgBuffer = k.canvas.backBuffer;

        loadMap(mapFile, imageFile);
    }

    /****************************************** 地图的读取、建立 */
    public int getTileAttr(int tile) {
        // Returns -1 for a tile with no entry: the null lookup fails on intValue and the exception
        // is caught.
        int ret = -1;
        try {
            ret = ((Integer)tileAttrs.get(new Integer(tile))).intValue();
        }
        catch (Exception e) {
            return -1;
        }
        return ret;
    }

    /**
     * Returns the cell's attribute, not its tile number, or -1 off the map; for a 0x80 tile with a
     * recorded override, the override tile's attribute is returned instead.
     */
    public int getCell(int col, int row) {
        if (row >= mapRows || row < 0)
            return -1;
        if (col >= mapCols || col < 0)
            return -1;

        int cell = tileMap[row][col];
        int attr = getTileAttr(cell);
        if (attr != -1 && (attr & 0x80) != 0) {
            Object obj = cellOverrides.get(new Integer((col << 8) + row));
            if (obj != null) {
                cell = ((Integer)obj).intValue();
                attr = getTileAttr(cell);
            }
        }
        return attr;
    }

    /* 加载地图数据并刷新 */
    public void loadMap(String mapFile, String imageFile) {
        // Order matters: centerView needs mapCols and mapRows, and buildLayers reads tileMap; any
        // exception in the three is dropped, leaving the view partly built.
        try {
            ResourceLoader.loadMapInto(this, mapFile);
            centerView(focusCol, focusRow); // 放在视图中间
            buildLayers(imageFile);

        } catch (Exception ue) {
        }
    }

    /************************************************ UI方面 */
    /* 居中视图 */
    public void centerView(int col, int row) {
       // Puts the focus tile CURSOR_OFFSET_X columns and CURSOR_OFFSET_Y rows in from the
       // top-left: on a 40 by 30 map, focus 20,3 gives viewCol 15 and viewRow 0, since 3 - 6 is
       // clamped to 0.
       viewCol = ((col - CURSOR_OFFSET_X) <= 0 ? 0 : col - CURSOR_OFFSET_X);
       viewRow = ((row - CURSOR_OFFSET_Y) <= 0 ? 0 : row - CURSOR_OFFSET_Y);

       // 焦点靠近地图边缘时进行调整
       if (viewCol + VIEW_COLS >= mapCols)
           viewCol = mapCols - VIEW_COLS;
       // Near the far edge the window is pulled back: with mapCols 20 and focus column 18, viewCol
       // 13 gives 13 + 11 >= 20, so it becomes 20 - 11 = 9.
       if (viewRow + VIEW_ROWS >= mapRows)
           viewRow = mapRows - VIEW_ROWS;
    }

    /***********************************************创建图层 ,每运行一次走完一遍*/
    public void buildLayers(String imageFile) {
        int cell = 0, attr = 0;

        try {
            // tilesetCols is how many 16-pixel tiles fit across the image; drawTiles and
            // drawOverlay use it to find a tile's column and row in the tileset.
            tileImage = Image.createImage(imageFile);
            if (tileImage != null) {
                tilesetCols = tileImage.getWidth() / TILE_WIDTH;
                tilesetRows = tileImage.getHeight() / TILE_HEIGHT;
                groundLayer = new TiledLayer(
                    mapCols, mapRows, tileImage, TILE_WIDTH, TILE_HEIGHT);
                overlayLayer = new TiledLayer(
                    mapCols, mapRows, tileImage, TILE_WIDTH, TILE_HEIGHT);
            }
        }
        catch (Exception e) {
        }

        /* 属性含0x80的图块放入上层, 地表层放其下层图块 */
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                cell = tileMap[y][x];
                attr = getTileAttr(cell);

                // 若为透明图块则地表层显示下层图块
                if ((attr & 0x80) != 0) {
                    // A tile with no attribute gets -1 from getTileAttr, and -1 & 0x80 is nonzero,
                    // so it also takes this branch; the ground cell is the override tile plus one,
                    // or 1 for tile 0.
                    Object obj = cellOverrides.get(new Integer((x << 8) + y));
                    if (obj == null)
                        groundLayer.setCell(x, y, 1);
                    else // 使用记录的下层图块标号
                        groundLayer.setCell(x, y, ((Integer)obj).intValue() + 1);
                    overlayLayer.setCell(x, y, cell + 1);
                }
                else { // 另图块不透明则进行转换！
                    // Other tiles go only into groundLayer, with overlay cell 0 leaving that spot
                    // empty.
                    groundLayer.setCell(x, y, cell + 1);
                    overlayLayer.setCell(x, y, 0);
                }
            }
        }

        graphics.setClip(0, 0, width, height);

        // 先加入的层显示在上面
        k.saveData.layerManager.append(overlayLayer);
        k.saveData.layerManager.append(groundLayer);
    }

    /************************************************ 操作界面 */
    public void handleKey(int keyCode) {
        System.currentTimeMillis();
        long wait = 20L;
        // Each arrow press scrolls one quarter tile, 4 pixels; keyCode must equal one GameCanvas
        // key bit exactly, so combined bits match none.
        if (keyCode == GameCanvas.RIGHT_PRESSED) {
            for (int j = 0; j < 1; j++) {
                scroll(TILE_WIDTH / 4, 0);
            }
        }
        if (keyCode == GameCanvas.LEFT_PRESSED) {
            for (int j = 0; j < 1; j++) {
                scroll(-(TILE_WIDTH / 4), 0);
            }
        }
        if (keyCode == GameCanvas.UP_PRESSED) {
            for (int j = 0; j < 1; j++) {
                scroll(0, -(TILE_HEIGHT / 4));
            }
        }
        if (keyCode == GameCanvas.DOWN_PRESSED) {
            for (int j = 0; j < 1; j++) {
                scroll(0, TILE_HEIGHT / 4);
            }
        }
    }

    /* 滚屏方法 */
    public void scroll(int x, int y) {
        int offX = 0;
        int offY = 0;
        int prevColOff = x;
        int prevRowOff = y;

        // Nothing can scroll until buildLayers has made the image and both layers.
        if (tileImage == null || groundLayer == null || overlayLayer == null)
            return;

        // 滚动图块
        scrollX += x;
        scrollY += y;

        // The step is applied first and undone if it passes the edge it moves toward: at viewCol 0
        // and scrollX 0, a step of -4 gives -4 < 0, so scrollX returns to 0 and the window stays.
        if (x < 0 && viewCol * TILE_WIDTH + scrollX < 0) {
            scrollX -= x;
            return;
        }
        // The right edge may meet the map edge exactly, and so may the bottom edge below.
        if (x > 0 && (viewCol + VIEW_COLS) * TILE_WIDTH + scrollX > mapCols * TILE_WIDTH) {
            scrollX -= x;
            return;
        }
        if (y > 0 && (viewRow + VIEW_ROWS) * TILE_HEIGHT + scrollY > mapRows * TILE_HEIGHT) {
            scrollY -= y;
            return;
        }
        if (y < 0 && viewRow * TILE_HEIGHT + scrollY < 0) {
            scrollY -= y;
            return;
        }
        graphics.setClip(0, 0, width, height);
        // The view window is in map pixels, the top-left tile's position plus the scroll offset,
        // sized to this panel.
        k.saveData.layerManager.setViewWindow(
            viewCol * TILE_WIDTH + scrollX, viewRow * TILE_HEIGHT + scrollY, width, height);
    }

    /* 绘制图块 */
    public void drawTiles(
            int minTileX, int maxTileX, int minTileY, int maxTileY) {
        // Draws tiles in an inclusive range straight into the back buffer, each clipped to its
        // 16-pixel screen cell; the range must lie inside tileMap, and tiles with attribute -1 are
        // skipped.
        int g3 = 0, g4 = 0;
        int tile = -1;
        int attr = -1;

        /* 绘制指定范围内的图块 */
        for (int y = minTileY; y <= maxTileY; y++) {
            for (int x = minTileX; x <= maxTileX; x++) {
                // The tileset is shifted so the tile's cell lands in the clip: with tilesetCols 8,
                // tile 19 sits at tileset column 3, row 2, so the image moves 48 left and 32 up.
                tile = tileMap[y][x];
                graphics.setClip(
                    (x - viewCol) * TILE_WIDTH - scrollX,
                    (y - viewRow) * TILE_HEIGHT - scrollY,
                    TILE_WIDTH, TILE_HEIGHT);

                attr = getTileAttr(tile);
                if (attr == -1)
                    continue;
                // 如果为灵活图块
                if ((attr & 0x80) != 0) {
                    graphics.drawImage(tileImage,
                        (x - viewCol) * TILE_WIDTH - scrollX,
                        (y - viewRow) * TILE_HEIGHT - scrollY,
                        Graphics.LEFT | Graphics.TOP); //按视图查看地图图块
                    continue;
                }
                // 如果为固定图块
                graphics.drawImage(tileImage,
                    (x - viewCol) * TILE_WIDTH - scrollX + (tile % tilesetCols) * -TILE_WIDTH,
                    (y - viewRow) * TILE_HEIGHT - scrollY + (tile / tilesetCols) * -TILE_HEIGHT,
                    Graphics.LEFT | Graphics.TOP
                    );
            }
        }
    }

    /***********************************************绘制属性含0x80的图块 */
    public void drawOverlay(int minTileX, int maxTileX, int minTileY, int maxTileY ) {
        // Draws only tiles whose attribute has bit 0x80, with the same clipping and tileset shift
        // as drawTiles, so when called after it they appear on top.
        int g3 = 0, g4 = 0;
        int tile = -1; // tile为图片格子编号
        int attr = -1;

        /* 绘制指定范围内的图块 */
        for (int y = minTileY; y <= maxTileY; y++) {
            for (int x = minTileX; x <= maxTileX; x++) {
                tile = tileMap[y][x];
                graphics.setClip(
                  (x - viewCol) * TILE_WIDTH - scrollX,
                  (y - viewRow) * TILE_HEIGHT - scrollY,
                  TILE_WIDTH, TILE_HEIGHT);

                attr = getTileAttr(tile);
                if (attr == -1)
                    continue;

                // 只画灵活图块
                if ((attr & 0x80) == 0)
                    continue;

                // Anchor 20 is Graphics.LEFT | Graphics.TOP, 4 + 16.
                graphics.drawImage(tileImage,
                    (x - viewCol) * TILE_WIDTH - scrollX + (tile % tilesetCols) * -TILE_WIDTH,
                    (y - viewRow) * TILE_HEIGHT - scrollY + (tile / tilesetCols) * -TILE_HEIGHT,
                    20
                    );
            }
        }
    }
}
