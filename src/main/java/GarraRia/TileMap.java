/*
 * Holds a tile map loaded from resources and shows it on the canvas. The constructor binds to the
 * canvas back buffer and calls loadMap, which fills the map fields, centres the view on the focus
 * cell and builds two TiledLayers: a base layer, and an overlay layer for tiles whose attribute
 * has bit 0x80. scrollBy moves the layer manager's view window within the map, and onResultCode
 * turns direction keys into 4-pixel scrolls. drawTiles and drawOverlayTiles instead paint cells
 * straight onto the back buffer using the same view and scroll offsets.
 */
package GarraRia;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

public class TileMap extends Panel {

    public static final int tileWidth = 16;
    public static final int tileHeight = 16;
    public static final int viewRows = 13;
    public static final int viewCols = 11;
    public static final int centerColOffset = 5;
    public static final int centerRowOffset = 6;
    public Image tileImage;
    public int tileImageRows = 0;
    public int tileImageCols = 0;
    public int viewX = 0;
    public int viewY = 0;
    private Graphics graphics = null; // 双缓存用的画布
    private Image offscreenImage = null;
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * Tile number to attribute, both as Integer; a tile with no entry reads as -1.
     */
    public Hashtable tileAttributes; // 格子属性，0x80 位表示需要覆盖层
    public short mapData[][]; // 地图数据;
    public int mapRows = 0; // 地图大小(单位：格子数）;
    public int frameCount = 0;
    private int tileIndexCache[] = null;
    private Image shadowImage = null;
    private Image overlayImage = null;
    public TiledLayer baseLayer = null;
    public TiledLayer maskLayer = null;
    /**
     * Keyed by (col << 8) + row, e.g. column 3, row 5 is 773; the value is the tile shown beneath
     * an overlay-flagged cell.
     */
    public Hashtable cellOverrides;
    public String placeName = null;
    public String description = null;
    public int mapCols = 0;
    public int focusCol; // 初始视图居中的格子列
    public int focusRow; // 初始视图居中的格子行

    public TileMap(int x, int y, int width, int height, String mapFile, String mapImageFile) {
        super(x, y, width, height);
        this.cellOverrides = new Hashtable();
        this.tileAttributes = new Hashtable();
        this.graphics = GameHost.gameCanvas.backGraphics;
        this.offscreenImage = GameHost.gameCanvas.backBuffer;
        this.loadMap(mapFile, mapImageFile);
    }

    /**
     * A missing entry makes the cast fail on null, which is caught, leaving -1.
     */
    public int getAttribute(int tile) {
        int ret = -1;
        try {
            ret = ((Integer) tileAttributes.get(new Integer(tile))).intValue();
        } catch (Exception e) {
        }
        return ret;
    }

    public int getCellAttribute(int x, int y) // 取得格子属性
    {
        int result = -1;
        if ((y >= mapRows) || (y < 0) || (x >= mapCols) || (x < 0))
            return result;
        result = getAttribute(mapData[y][x]);
        if (result == -1)
            return result;
        // 必须覆盖层时特殊对待
        if ((result & 0x80) != 0) // 第8位
        {
            // An overlay-flagged cell reports the attribute of its override tile when one exists,
            // not that of the overlay tile.
            Object cell = cellOverrides.get(new Integer((x << 8) + y));
            if (cell != null)
                result = getAttribute(((Integer) cell).intValue());
        }
        return result;
    }

    public void loadMap(String mapFile, String mapImageFile) {
        try {
            ResourceManager.loadMap(this, mapFile);
            // centerView and loadTiles read focusCol, focusRow, mapCols and mapRows, so
            // ResourceManager.loadMap must set them first; any exception ends the sequence
            // silently.
            centerView(focusCol, focusRow);
            loadTiles(mapImageFile);
        } catch (Exception e) {
        }
    }

    public void centerView(int x, int y) {
        // Places the given cell 5 columns and 6 rows from the view's top-left, then pulls the view
        // back inside the map: mapCols 20 and x 18 give viewX 13, then 20 - 11 = 9.
        viewX = (x - TileMap.centerColOffset <= 0 ? 0 : x - TileMap.centerColOffset);
        viewY = (y - TileMap.centerRowOffset <= 0 ? 0 : y - TileMap.centerRowOffset);
        // 不予出现无用边边界
        if (viewX + TileMap.viewCols >= mapCols)
            viewX = mapCols - TileMap.viewCols;
        if (viewY + TileMap.viewRows >= mapRows)
            viewY = mapRows - TileMap.viewRows;
    }

    public void loadTiles(String filename) // 读取图块
    {
        int tx;
        int ty;
        short tile;
        try {
            tileImage = Image.createImage(filename);
            if (tileImage != null) {
                tileImageCols = tileImage.getWidth() / tileWidth;
                tileImageRows = tileImage.getHeight() / tileHeight;
                // If the image fails to load these stay null and the first setCell below throws.
                baseLayer = new TiledLayer(mapCols, mapRows, tileImage, tileWidth, tileHeight);
                maskLayer = new TiledLayer(mapCols, mapRows, tileImage, tileWidth, tileHeight);
            }
        } catch (Exception e) {
        }

        for (ty = 0; ty < mapRows; ty++) {
            for (tx = 0; tx < mapCols; tx++) {
                tile = mapData[ty][tx];
                // TiledLayer cells are 1-based with 0 meaning empty, hence the +1; flagged cells
                // put their override tile, or image tile 0 when none exists, on the base layer and
                // the map tile on the overlay.
                if ((getAttribute(tile) & 0x80) != 0) {
                    Object cell = cellOverrides.get(new Integer((tx << 8) + ty));
                    if (cell == null) {
                        baseLayer.setCell(tx, ty, 1); // 没有指定时用第一个图块
                    } else {
                        baseLayer.setCell(tx, ty, ((Integer) cell).intValue() + 1); // 指定的下层图块
                    }
                    maskLayer.setCell(tx, ty, tile + 1); // 原图块放在覆盖层
                } else {
                    baseLayer.setCell(tx, ty, tile + 1); // 无须覆盖直接用baselayer
                    maskLayer.setCell(tx, ty, 0); // 空
                }
            }
        }
        // LayerManager paints index 0 on top, so appending the overlay layer first keeps it above
        // the base layer.
        GameHost.gameScene.layerManager.append(maskLayer);
        GameHost.gameScene.layerManager.append(baseLayer);
    }

    public void onResultCode(int key) {
        long curTime = System.currentTimeMillis();
        // deltaTime is fixed at 20, so each loop runs once and a key press scrolls exactly 4
        // pixels.
        long deltaTime = 20;
        int steps = 0;
        if (key == GameCanvas.RIGHT_PRESSED) {
            for (int i = 0; i < (deltaTime / 20); i++) {
                steps = 4;
                scrollBy(steps, 0);
            }
        }
        if (key == GameCanvas.LEFT_PRESSED) {
            for (int i = 0; i < (deltaTime / 20); i++) {
                steps = 4;
                scrollBy(-steps, 0);
            }
        }
        if (key == GameCanvas.UP_PRESSED) {
            for (int i = 0; i < (deltaTime / 20); i++) {
                steps = 4;
                scrollBy(0, -steps);
            }
        }
        if (key == GameCanvas.DOWN_PRESSED) {
            for (int i = 0; i < (deltaTime / 20); i++) {
                steps = 4;
                scrollBy(0, steps);
            }
        }
    }

    // 整张地图滚动
    public void scrollBy(int moveX, int moveY) {
        if (tileImage == null || baseLayer == null || maskLayer == null)
            return; // 没有成功加载地图和图块，不改变视图

        // Offsets are applied first and undone when the view's pixel edge would leave the map,
        // returning without moving the window: with viewX 0, scrollX 0 and moveX -4 the left edge
        // would be -4, so scrollX returns to 0.
        scrollX += moveX;
        scrollY += moveY;
        if (moveX < 0 && viewX * tileWidth + scrollX < 0) { // 不许滚出地图
            scrollX -= moveX;
            return;
        } else if (moveX > 0 && (viewX + viewCols) * tileWidth + scrollX > mapCols * tileWidth) {
            scrollX -= moveX;
            return;
        }
        if (moveY > 0 && (viewY + viewRows) * tileHeight + scrollY > mapRows * tileHeight) {
            scrollY -= moveY;
            return;
        } else if (moveY < 0 && viewY * tileHeight + scrollY < 0) {
            scrollY -= moveY;
            return;
        }

        // 移动layermanager的视窗，视窗大小为panel大小
        GameHost.gameScene.layerManager.setViewWindow(viewX * tileWidth + scrollX,
                viewY * tileHeight + scrollY, width, height);

        return;
    }

    // 绘制指定范围内的地图格子
    public void drawTiles(int startCol, int endCol, int startRow, int endRow) {
        // Ranges are inclusive and index mapData directly, so they must lie inside the map.
        short tile;
        for (int aY = startRow; aY <= endRow; aY++) {
            for (int aX = startCol; aX <= endCol; aX++) {
                tile = mapData[aY][aX];
                // Screen position is (column - viewX) * 16 - scrollX; aX 12, viewX 9, scrollX 4
                // gives x 44.
                graphics.setClip((aX - viewX) * tileWidth - scrollX, (aY - viewY) * tileHeight
                        - scrollY, tileWidth, tileHeight);
                // Unknown tiles are skipped; flagged cells draw the image unshifted, showing its
                // top-left tile, while others shift it so tile % tileImageCols and tile /
                // tileImageCols pick the source: with 8 tiles per row, tile 19 shifts by -48, -32.
                int attr = getAttribute(tile);
                if (attr == -1)
                    continue;
                if ((attr & 0x80) != 0) // 下限格子覆盖需要处理
                    graphics.drawImage(tileImage, (aX - viewX) * tileWidth - scrollX, (aY - viewY)
                            * tileHeight - scrollY, Graphics.TOP | Graphics.LEFT);
                else
                    graphics.drawImage(tileImage, (tile % tileImageCols * -tileWidth)
                            + (aX - viewX) * tileWidth - scrollX,
                            (tile / tileImageCols * -tileHeight) + (aY - viewY) * tileHeight
                                    - scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // 只绘制需要覆盖的格子
    public void drawOverlayTiles(int startCol, int endCol, int startRow, int endRow) {
        // Run after drawTiles on the same range, it paints each flagged cell's own tile over the
        // top-left tile drawTiles left there.
        short dTile;
        int aX, aY;

        for (aY = startRow; aY <= endRow; aY++) {
            for (aX = startCol; aX <= endCol; aX++) {
                dTile = mapData[aY][aX];
                graphics.setClip((aX - viewX) * tileWidth - scrollX, (aY - viewY) * tileHeight
                        - scrollY, tileWidth, tileHeight);
                int attr = getAttribute(dTile);
                if (attr == -1)
                    continue;
                if ((attr & 0x80) != 0) // 下限格子覆盖需要处理
                    graphics.drawImage(tileImage, (dTile % tileImageCols * -tileWidth)
                            + (aX - viewX) * tileWidth - scrollX,
                            (dTile / tileImageCols * -tileHeight) + (aY - viewY) * tileHeight
                                    - scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
