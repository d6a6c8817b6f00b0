/*
 * Holds what a rectangular screen area draws: a list of image tiles in insertion order, and a
 * table of text entries keyed by upper-cased names, with fill and border settings. addImage and
 * addText store Object[6] records whose offsets are relative to the panel origin. getText returns
 * the stored record itself, so callers can change a text in place. paintAll draws the fill, the
 * two-line border, every image and then every text through GameHost.gameCanvas helpers. Graphics
 * and font come from the canvas at construction, so a panel built before GameHost.gameCanvas
 * exists has no graphics to paint with.
 */
package GarraRia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiPanel implements ResponseListener {

    public String name;
    public int itemX;
    public int itemY;
    public int textY;
    public int textX;
    public boolean enabled;
    public boolean visible;
    public int x;
    public int y;
    public boolean bordered;
    public int borderColor;
    public int innerBorderColor;
    /**
     * ARGB; the default has alpha 0xff, so paintAll fills it with fillRect.
     */
    public int bgColor;
    public boolean filled;
    public boolean showImages;
    /**
     * Records of {image, x, y, tile id, tile width, tile height}, drawn in the order added.
     */
    protected Vector imageQueue;
    public boolean showTexts;
    public Font font;
    public int height;
    public int width;
    protected Graphics graphics;
    /**
     * Upper-cased key to {text, x, y, align, colour, border colour}.
     */
    protected Hashtable texts;
    public ResponseListener parent;

    public UiPanel(int x, int y, int w, int h) {
        graphics = null;
        enabled = true;
        visible = true;
        borderColor = 0x784000;
        innerBorderColor = 0xffffff;
        bordered = false;
        bgColor = 0xffbb935b;
        filled = false;
        imageQueue = new Vector();
        showImages = true;
        texts = new Hashtable();
        showTexts = true;
        textX = 8;
        itemX = 5;
        itemY = 8;
        textY = 5;
        font = null;
        parent = null;
        this.x = x;
        this.y = y;
        height = h;
        width = w;
        visible = true;
        if (GameHost.gameCanvas != null) {
            graphics = GameHost.gameCanvas.backGraphics;
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font);
        }
    }

    public void addImage(Image image, int x, int y, int tileId, int tileW, int tileH) {
        if (image == null) {
            return;
        }
        Object[] data = new Object[6];
        data[0] = image;
        data[1] = new Integer(x);
        data[2] = new Integer(y);
        // A tile id of -1 draws the whole image as tile 0 of its own size; e.g. a 60×60 image is
        // stored as tile 0, 60, 60.
        if (tileId == -1) {
            data[3] = new Integer(0);
            data[4] = new Integer(image.getWidth());
            data[5] = new Integer(image.getHeight());
        } else {
            data[3] = new Integer(tileId);
            data[4] = new Integer(tileW);
            data[5] = new Integer(tileH);
        }
        imageQueue.addElement(data);
    }

    public void addText(String key, String text, int x, int y, byte align, int color, int borderColor) {
        if (key == null || text == null) {
            return;
        }
        Object[] data = new Object[6];
        data[0] = text;
        data[1] = new Integer(x);
        data[2] = new Integer(y);
        data[3] = new Byte(align);
        data[4] = new Integer(color);
        data[5] = new Integer(borderColor);
        // The key is upper-cased, so lookups ignore case, and adding an existing key replaces its
        // entry.
        texts.put(key.toUpperCase(), data);
    }

    public int imageCount() {
        return imageQueue.size();
    }

    /**
     * Returns the live record, so writing its element 0 changes what the next paint draws. A null
     * key throws NullPointerException at toUpperCase.
     */
    public Object[] getText(String key) {
        if (texts.containsKey(key.toUpperCase())) {
            return (Object[]) texts.get(key.toUpperCase());
        }
        return null;
    }

    public int textCount() {
        return texts.size();
    }

    public void onResult(Object arg) {
    }

    public void onResultCode(int keyCode) {
    }

    public void paint(Graphics g) {
    }

    public void removeImage(int index) {
        // An out-of-range index is ignored rather than thrown.
        if (index < 0 || index >= imageQueue.size()) {
            return;
        }
        imageQueue.removeElementAt(index);
    }

    public void removeText(String key) {
        texts.remove(key.toUpperCase());
    }

    protected void paintAll() {
        int clipWidth = width;
        // Trims the clip at the canvas's right edge: at x 136 with width 45 on a canvas 176 wide,
        // the clip is 40 wide.
        if (x + width > GameHost.gameCanvas.getWidth()) {
            clipWidth = GameHost.gameCanvas.getWidth() - x;
        }
        graphics.setClip(x, y, clipWidth, height);
        if (filled) {
            // a background colour that is not fully opaque is drawn with alpha blending
            if ((bgColor >> 24 & 0xFF) != 255) {
                // Builds one pixel per cell, e.g. 100×50 gives 5000 ints, and drawRGB blends them
                // by their alpha; fillRect below takes only the low 24 bits of the colour.
                int[] colors = new int[width * height];
                for (int c = 0; c < colors.length; c++) {
                    colors[c] = bgColor;
                }
                graphics.drawRGB(colors, 0, width, x, y, width, height, true);
            } else {
                graphics.setColor(bgColor);
                graphics.fillRect(x, y, width, height);
            }
        }
        if (bordered) {
            graphics.setColor(borderColor);
            // Outer outline on the panel's edge pixels in borderColor, with a second outline one
            // pixel inside it in innerBorderColor.
            graphics.drawRect(x, y, width - 1, height - 1);
            graphics.setColor(innerBorderColor);
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
        if (showImages) {
            for (int index = 0; index < imageQueue.size(); index++) {
                Object[] data = (Object[]) imageQueue.elementAt(index);
                Image image = (Image) data[0];
                int offsetX = ((Integer) data[1]).intValue();
                int offsetY = ((Integer) data[2]).intValue();
                int tile = ((Integer) data[3]).intValue();
                int tileWidth = ((Integer) data[4]).intValue();
                int tileHeight = ((Integer) data[5]).intValue();
                GameHost.gameCanvas.drawTile(graphics, image, tileWidth, tileHeight, x + offsetX, y + offsetY, tile);
            }
        }
        if (showTexts) {
            // Hashtable gives keys in no fixed order, so overlapping texts have no guaranteed
            // drawing order.
            Enumeration keys = texts.keys();
            while (keys.hasMoreElements()) {
                Object[] data = (Object[]) texts.get(keys.nextElement());
                String text = (String) data[0];
                int textX = ((Integer) data[1]).intValue() + x;
                int textY = ((Integer) data[2]).intValue() + y;
                byte align = ((Byte) data[3]).byteValue();
                int color = ((Integer) data[4]).intValue();
                int borderColor = ((Integer) data[5]).intValue();
                GameHost.gameCanvas.drawOutlinedText(graphics, text, textX, textY, align, color, borderColor);
            }
        }
    }
}
