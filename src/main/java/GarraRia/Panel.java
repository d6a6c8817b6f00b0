/*
 * A rectangular on-screen panel that keeps lists of images and tagged texts and draws them, offset
 * by its own position, onto the game canvas's shared back-buffer graphics. Callers set the layout
 * and style fields, add or remove items, then call paint, which clips to the panel and draws in a
 * fixed order: background, border, images, texts. The constructor picks up the back-buffer
 * graphics only when GameHost.gameCanvas already exists, and paint relies on both being set.
 * Result and paint callbacks from ResponseListener are empty here.
 */
package GarraRia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Panel implements ResponseListener {
	protected Vector images;

	public Font font;

	protected Graphics graphics = null;

	public String tag;

	public ResponseListener parent;

	public int left;

	protected Hashtable texts;

	public boolean visible;

	public boolean active = true;

	public int marginLeft;

	public int innerBorderColor;

	public int backgroundColor;

	public int height;

	public boolean hasBackground;

	public boolean hasBorder;

	public int borderColor;

	public boolean drawImages;

	public boolean drawTexts;

	public int top;

	public int width;

	public int marginRight;

	public int marginBottom;

	public int marginTop;

	/**
	 * Sets the small system font on the back buffer shared with the rest of the canvas, not on a
	 * private context.
	 */
	public Panel(int x, int y, int w, int h) {
		visible = true;
		borderColor = 0x784000;
		innerBorderColor = 0xffffff;
		hasBorder = false;
		// Its alpha byte is 0x80, so by default the background takes the blended path in paint.
		this.backgroundColor = 0x80784000;
		hasBackground = false;
		images = new Vector();
		drawImages = true;
		texts = new Hashtable();
		drawTexts = true;
		marginLeft = 8;
		marginTop = 5;
		marginRight = 8;
		marginBottom = 5;
		font = null;
		parent = null;

		left = x;
		top = y;
		height = h;
		width = w;
		visible = true;
		if (GameHost.gameCanvas != null) {
			graphics = GameHost.gameCanvas.backGraphics;
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			this.graphics.setFont(font);
		}
	}

	/**
	 * With frameNumber -1 the whole image becomes frame 0; a 32x16 image is stored as frame 0, 32
	 * by 16, and the width and height arguments are ignored. Each entry is an Object[6] that paint
	 * unpacks in the same order. Null images are dropped.
	 */
	public void addImage(Image image, int x, int y, int frameNumber, int width,
			int height) {
		if (image == null) {
			return;
		}
		Object[] item = new Object[6];
		item[0] = image;
		item[1] = new Integer(x);
		item[2] = new Integer(y);
		if (frameNumber == -1) {
			item[3] = new Integer(0);
			item[4] = new Integer(image.getWidth());
			item[5] = new Integer(image.getHeight());
		} else {
			item[3] = new Integer(frameNumber);
			item[4] = new Integer(width);
			item[5] = new Integer(height);
		}
		images.addElement(item);
	}

	/**
	 * Tags are upper-cased, so "Score" and "SCORE" name one entry and a repeat replaces the
	 * earlier text. Null tag or text is ignored.
	 */
	public void addText(String tag, String text, int x, int y, byte style,
			int color, int outlineColor) {
		if (tag == null || text == null) {
			return;
		}
		Object[] item = new Object[6];
		item[0] = text;
		item[1] = new Integer(x);
		item[2] = new Integer(y);
		item[3] = new Byte(style);
		item[4] = new Integer(color);
		item[5] = new Integer(outlineColor);
		texts.put(tag.toUpperCase(), item);
	}

	public int imageCount() {
		return images.size();
	}

	/**
	 * Lookup is case-insensitive like addText. It returns null for an unknown tag, and a null tag
	 * throws NullPointerException.
	 */
	public Object[] getText(String tag) {
		if (texts.containsKey(tag.toUpperCase())) {
			return (Object[]) texts.get(tag.toUpperCase());
		}
		return null;
	}

	public int textCount() {
		return texts.size();
	}

	public void onResult(Object result) {
	}

	public void onResultCode(int code) {
	}

	public void onPaint(Graphics g) {
	}

	/**
	 * Out-of-range indexes are ignored. Later images shift down by one, so stored indexes go
	 * stale.
	 */
	public void removeImage(int index) {
		if (index < 0 || index >= images.size()) {
			return;
		}
		images.removeElementAt(index);
	}

	public void removeText(String tag) {
		texts.remove(tag.toUpperCase());
	}

	protected void paint() {
		int w = width;
		// With left 200, width 60 and a 240-wide canvas, w becomes 40.
		if (left + width > GameHost.gameCanvas.getWidth()) {
			w = GameHost.gameCanvas.getWidth() - left;
		}
		graphics.setClip(left, top, w, height);
		if (hasBackground) {
			// a translucent colour is blended pixel by pixel
			if (((backgroundColor >> 24) & 0xff) != 255) {
				int[] bfr = new int[width * height];
				for (int i = 0; i < width * height; i++) {
					bfr[i] = backgroundColor;
				}
				// Cut to w as well: MicroEmulator's drawRGB ignores the clip and throws past the edge.
				graphics.drawRGB(bfr, 0, width, left, top, w, height, true);
			} else {
				graphics.setColor(backgroundColor);
				graphics.fillRect(left, top, width, height);
			}
		}
		if (hasBorder) {
			graphics.setColor(borderColor);
			// drawRect spans one pixel more than its size, so width-1 outlines exactly the panel.
			// The inner line is inset one pixel.
			graphics.drawRect(left, top, width - 1, height - 1);
			graphics.setColor(innerBorderColor);
			graphics.drawRect(left + 1, top + 1, width - 3, height - 3);
		}
		if (drawImages) {
			// Images draw in insertion order, so later ones cover earlier ones.
			for (int i = 0; i < images.size(); i++) {
				Object[] item = (Object[]) images.elementAt(i);
				Image image = (Image) item[0];
				int x = ((Integer) item[1]).intValue();
				int y = ((Integer) item[2]).intValue();
				int frameNumber = ((Integer) item[3]).intValue();
				int imgWidth = ((Integer) item[4]).intValue();
				int imgHeight = ((Integer) item[5]).intValue();
				GameHost.gameCanvas.drawTile(graphics, image, imgWidth, imgHeight,
						left + x, top + y, frameNumber);
			}
		}
		if (drawTexts) {
			// Hashtable key order is unspecified, so overlapping texts have no fixed stacking.
			Enumeration it = texts.keys();
			while (it.hasMoreElements()) {
				Object[] item = (Object[]) texts.get(it.nextElement());
				String text = (String) item[0];
				int x = ((Integer) item[1]).intValue();
				x += left;
				int y = ((Integer) item[2]).intValue();
				y += top;
				byte style = ((Byte) item[3]).byteValue();
				int color = ((Integer) item[4]).intValue();
				int outlineColor = ((Integer) item[5]).intValue();
				GameHost.gameCanvas.drawOutlinedText(graphics, text, x, y, style,
						color, outlineColor);
			}
		}
	}
}
