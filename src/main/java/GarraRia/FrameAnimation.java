/*
 * Plays a short blocking animation inside a 128×128 box on the game canvas. loadAnimation must run
 * first: it reads a resource file into per-frame delays, strip images and, for each frame, a list
 * of 6-byte layer records. drawAnimation snapshots the canvas area under the box, then for each
 * frame repaints that snapshot, draws every layer cell over it, flushes the screen and waits out
 * the frame's delay.
 */
package GarraRia;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameAnimation {
    private int[] frameCounts = null; // 单张大图包含小图数目
    private Image frameImages[] = null;
    private Image bufferImage = null;
    private Vector[] frameSequences; // 每一帧的图层：图片索引、小图编号和坐标
    public int originX = 0; // 固定位置 start 的 x 坐标
    public int originY = 0; // 固定位置 start 的 y 坐标
    private int[] frameDelays;

    public FrameAnimation() {

        originX = 30;
        // On a canvas exactly 208 pixels high this gives 0.
        originY = (GameHost.gameCanvas.getHeight() - 208) / 2;

    }

    public void drawAnimation(Graphics g) {
        // originX，originY占了小矩形框中xy的位置
        System.gc();
        bufferImage = Image.createImage(128, 128); // 缓冲区
        // Drawn at the negative origin so the canvas pixel at (originX, originY) lands at the
        // buffer's top-left; each frame restores this background before drawing its layers.
        bufferImage.getGraphics().drawImage(GameHost.gameCanvas.backBuffer, -originX, -originY,
                Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < frameDelays.length; i++) // 循环次数
        {
            int layerCount = frameSequences[i].size();
            GameUtil.waitStartTime = System.currentTimeMillis();
            g.setClip(originX, originY, 128, 128);
            g.drawImage(bufferImage, originX, originY, Graphics.TOP | Graphics.LEFT);
            for (int j = 0; j < layerCount; j++) {
                byte layer[] = (byte[]) frameSequences[i].elementAt(j);
                int imgWidth = frameImages[layer[0]].getWidth() / frameCounts[layer[0]];
                int imgHeight = frameImages[layer[0]].getHeight();
                // Offsets are unsigned little-endian 16-bit values: bytes 0x10, 0x01 give 16 + 256
                // = 272.
                int offsetX = (layer[2] & 0xff) + (layer[3] & 0xff) * 256;
                int offsetY = (layer[4] & 0xff) + (layer[5] & 0xff) * 256;
                g.setClip(originX + offsetX, originY + offsetY, imgWidth, imgHeight);
                // Shifting the strip left by one cell width per cell number puts that cell under
                // the clip: a 96-wide strip of 3 cells has 32-wide cells, and cell 2 draws the
                // strip at originX - 64 + offsetX.
                g.drawImage(frameImages[layer[0]], originX + -imgWidth * layer[1] + offsetX,
                        originY + offsetY, Graphics.TOP | Graphics.LEFT);
            }
            GameHost.gameCanvas.flushGraphics();
            GameUtil.waitRemaining(frameDelays[i]);
        }
        bufferImage = null;
    }

    public void loadAnimation(String id) {
        try {
            System.gc();
            byte[] bytes = null;
            String imageName = "";
            InputStream dis = Runtime.getRuntime().getClass()
                    .getResourceAsStream("/res/m" + id + ".dat");
            // Layout: 4 skipped bytes, frame count, image count, then per image a cell count, a
            // name length and that many UTF-8 name bytes.
            dis.skip(4);
            frameDelays = new int[dis.read() & 0xff]; // 帧数
            int imageCount = dis.read(); // 大图数量
            frameImages = new Image[imageCount];
            frameCounts = new int[imageCount];

            for (int i = 0; i < imageCount; i++)
            {
                frameCounts[i] = dis.read();
                bytes = new byte[dis.read()];
                dis.read(bytes);
                imageName = new String(bytes, "UTF-8"); // 图片文件名
                frameImages[i] = Image.createImage("/res/" + imageName);
            }
            dis.skip(2);

            frameSequences = new Vector[frameDelays.length];
            for (int i = 0; i < frameDelays.length; i++) // 逐帧读取
            {
                byte[] obj = null;
                frameSequences[i] = new Vector();
                // A frame's size counts its 2 delay bytes plus 6 per layer, so size 20 gives (20 -
                // 2) / 6 = 3 layers.
                int dataSize = (dis.read() & 0xff)
                        + (dis.read() & 0xff) * 256;
                frameDelays[i] = (dis.read() & 0xff)
                        + (dis.read() & 0xff) * 256;
                int layerCount = (dataSize - 2) / 6; // 除去延时的2字节后，每层6字节
                for (int j = 0; j < layerCount; j++) {
                    obj = new byte[6]; // imageIndex, cells, x(low,high), y(low,high)
                    dis.read(obj);
                    frameSequences[i].addElement(obj);
                }
            }

            dis.close();
            return;
        } catch (Exception e) {
        }
    }

}
