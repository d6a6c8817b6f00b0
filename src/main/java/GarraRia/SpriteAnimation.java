/*
 * Plays a frame-by-frame animation described by a /res/m<name>.dat file over a 128 by 128 area of
 * the screen. load reads the frame count, the strip images with how many cells each holds, and for
 * each frame a delay and a list of 6-byte layers; draw must come after it. draw snapshots the
 * backdrop from GameHost.gameCanvas.backBuffer, then for each frame restores that snapshot, draws
 * every layer's cell, flushes and waits the frame's delay, so it blocks until all frames have
 * played.
 */
package GarraRia;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
    private int[] frameCounts = null;
    private int[] frameDelays = null;
    private Image[] frameImages = null;
    private Image buffer = null;
    private Vector[] animations = null;
    public int offsetX = 0;
    public int offsetY = 0;

    /**
     * offsetY centers the same 208-pixel-high area as the menus; the 128 by 128 play area starts
     * at these offsets.
     */
    public SpriteAnimation() {
        offsetX = 30;
        offsetY = (GameHost.gameCanvas.getHeight() - 208) / 2;
    }

    public void draw(Graphics g) {
        int size = 0;
        byte[] layer = null;
        int frame = 0;
        int imageIndex = 0;
        int width = 0;
        int height = 0;
        int x = 0;
        int y = 0;

        Runtime.getRuntime().gc();
        // The buffer is made per play and released afterwards; drawing backBuffer at
        // -offsetX,-offsetY copies the screen square under the play area into it, and each frame
        // first repaints that copy to erase the previous frame.
        buffer = Image.createImage(128, 128);

        // 把背景复制到缓冲图
        buffer.getGraphics().drawImage(
            GameHost.gameCanvas.backBuffer, -offsetX, -offsetY, Graphics.LEFT | Graphics.TOP);

        for (int count = 0; count < frameDelays.length; count++) {
            size = animations[count].size();
            GameUtil.waitStartTime = System.currentTimeMillis();

            /******************************序列帧动画************************/
            // 设置裁剪区并恢复背景
            g.setClip(offsetX, offsetY, 128, 128);
            g.drawImage(buffer, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);

            // 设置物件
            for (int index = 0; index < size; index++) {
                layer = (byte[])animations[count].elementAt(index);
                // A layer is 6 bytes: image index, cell within that image's strip, then x and y as
                // little-endian 16-bit values; x bytes 0x10, 0x01 give 16 + 256 = 272.
                frame = layer[1];
/**********************************************单帧宽度 **/
                imageIndex = layer[0];
                width = frameImages[imageIndex].getWidth() / frameCounts[imageIndex];
                height = frameImages[imageIndex].getHeight();
                x = (layer[2] & 0xff) + ((layer[3] & 0xff) << 8);
                y = (layer[4] & 0xff) + ((layer[5] & 0xff) << 8);
                g.setClip(offsetX + x, offsetY + y, width, height);
                // The strip is drawn shifted left by cell times width and clipped to one cell: a
                // 96-pixel strip of 3 cells gives width 32, so cell 2 is drawn 64 pixels left of
                // x.
                g.drawImage(frameImages[imageIndex],
                            offsetX + frame * -width + x, offsetY + y,
                            Graphics.LEFT | Graphics.TOP);
            }

            GameHost.gameCanvas.flushGraphics();
            GameUtil.waitRemaining(frameDelays[count]);
        }
        buffer = null;
        Runtime.getRuntime().gc();
    }

    public void load(String animationName) {
        try {
            Runtime.getRuntime().gc();
            InputStream in = null;
            int frameCount = 0;
            int imageCount = 0;

            in = Runtime.getRuntime().getClass().
                getResourceAsStream("/res/m" + animationName + ".dat");
            in.skip(4); // 跳过文件头

            // 帧数
            frameDelays = new int[in.read() & 0xff];
            // The byte before this one gave the frame count that sized frameDelays; this one gives
            // the number of strip images, and each image entry then holds its cell count, a name
            // length byte and the UTF-8 name.
            imageCount = in.read();
            frameImages = new Image[imageCount];
            frameCounts = new int[imageCount];
            for (int index = 0; index < imageCount; index++) {
                frameCounts[index] = in.read();

                // 读入图片文件名(先读字节数)
                byte[] imageNameBytes = new byte[in.read()];
                in.read(imageNameBytes);

                // 字节转字符串(编码方式)
                String imageName = new String(imageNameBytes, "UTF-8");
                // 载入该动画对应图片
                frameImages[index] = Image.createImage("/res/" + imageName);
            }

            // 读取帧动画信息
            in.skip(2);

            // 每帧: 数据长度、延时、若干6字节的物件
            animations = new Vector[frameDelays.length];
            for (int index = 0; index < frameDelays.length; index++) {
                animations[index] = new Vector(); // 装载每个序列帧

                // Each frame starts with a 16-bit little-endian length that counts its 2-byte
                // delay plus the layers: length 14 gives (14 - 2) / 6 = 2 layers.
                frameCount = ((in.read() & 0xff) + ((in.read() & 0xff) << 8) - 2) / 6;
                frameDelays[index] = (in.read() & 0xff) + ((in.read() & 0xff) << 8);
                for (int count = 0; count < frameCount; count++) {
                    byte[] layer = new byte[6];
                    in.read(layer);
                    animations[index].addElement(layer);
                }
            }

            in.close();
        } catch (Exception ue) {
        }
        Runtime.getRuntime().gc();
    }
}
