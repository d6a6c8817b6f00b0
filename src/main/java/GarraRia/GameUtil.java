package GarraRia;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil {
   public static final int FORMULA_EXPERIENCE = 1;
   public static final int FORMULA_HP = 2;
   public static final int FORMULA_DAMAGE = 3;
   public static final int FORMULA_ARMOR = 4;
   public static final int FORMULA_ATTACK = 5;
   public static final int FORMULA_SKILL = 6;
   public static long waitStartTime = 0L;

   /**
    * Returns 0 for a formula code other than the six FORMULA_ constants. All divisions truncate.
    */
   public static int computeStat(int formula, int[] args) {
      int result = 0;
      int roll = 0;
      int factor = 0;
      switch (formula) {
         case FORMULA_EXPERIENCE:
            result = 50 * args[0] * args[0] + 50 * args[0];
            break;
         case FORMULA_HP:
            // randomInt(256, 287) yields 256..286, scaling the sum by 1 to about 1.12.
            result = args[0] * args[1] + (args[0] + args[1]) * randomInt(256, 287) / 256;
            break;
         case FORMULA_DAMAGE:
         case FORMULA_ARMOR:
            // Formulas 3 and 4 are identical, and args[3] must not be 0.
            result = args[0] + args[1] * args[2] / args[3];
            break;
         case FORMULA_ATTACK:
            // A roll of 90..109 scales power*factor by about 0.35 to 0.43.
            roll = randomInt(90, 110);
            factor = args[1] - args[2] / 2;
            // Heavy armor still leaves a factor of 1.
            if (factor < 1) {
               factor = 1;
            }

            result = 1 + args[0] * factor * roll / 256;
            break;
         case FORMULA_SKILL:
            factor = args[1] * 4 - args[2] / 2;
            if (factor < 1) {
               factor = 1;
            }

            roll = randomInt(90, 110);
            result = 10 + args[0] * factor * roll / 256;
      }

      return result;
   }

   /**
    * Blocks the calling thread for about duration ms, counted from the start of the call, then
    * restores the covered area.
    */
   public static void showMessage(String text, Graphics graphics, int duration) {
      waitStartTime = System.currentTimeMillis();
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      int width = font.stringWidth(text) + 20;
      int height = font.getHeight() + 12;
      int top = 40;
      // Centered horizontally, 40 pixels from the top, padded 20 wide and 12 high around the text.
      int left = (GameHost.gameCanvas.getWidth() - width) / 2;
      TextPanel panel = new TextPanel(left, top, width, height);
      graphics.setClip(left, top, width, height);
      // Keep a copy of the covered area so it can be restored afterwards
      Image saved = Image.createImage(width, height);
      // Drawing the buffer offset by -left, -top copies just the panel's area.
      saved.getGraphics().drawImage(GameHost.gameCanvas.backBuffer, -left, -top, Graphics.TOP | Graphics.LEFT);
      panel.hasBackground = true;
      panel.hasBorder = true;
      // One line as tall as the font: with the default 18 a small font's line does not fit the box.
      panel.lineHeight = (byte) font.getHeight();
      panel.setText(text);
      panel.paint();
      GameHost.gameCanvas.flushGraphics();
      waitRemaining(duration);
      graphics.setClip(left, top, width, height);
      graphics.drawImage(saved, left, top, Graphics.TOP | Graphics.LEFT);
      GameHost.gameCanvas.flushGraphics();
   }

   /**
    * Time already spent since waitStartTime counts toward duration. Clearing it afterwards
    * makes a later call wait the full duration. An interrupt ends the wait early without notice.
    */
   public static void waitRemaining(long duration) {
      long remaining;
      if (waitStartTime != 0L) {
         remaining = duration - (System.currentTimeMillis() - waitStartTime);
      } else {
         remaining = duration;
      }

      if (remaining > 0L) {
         try {
            Thread.sleep(remaining);
         } catch (InterruptedException e) {
         }
      }

      waitStartTime = 0L;
   }

   /**
    * Odd length throws, and an empty string gives an empty array. "ff" gives byte -1, since 255
    * wraps in the cast.
    */
   public static byte[] hexToBytes(String hex) {
      if (hex.length() % 2 == 1) {
         throw new RuntimeException("Error in HexUtils: string " + hex + " must have even size");
      } else {
         byte[] bytes = new byte[hex.length() / 2];

         for(int i = 0; i < bytes.length; ++i) {
            bytes[i] = parseHexByte(hex.substring(2 * i, 2 * i + 2));
         }

         return bytes;
      }
   }

   /**
    * The value runs from after the first key= up to the next ';'. If no ';' follows, substring
    * throws.
    */
   public static String getFieldValue(String key, String data) {
      int keyIndex = data.indexOf(key + "=");
      int valueStart = data.indexOf("=", keyIndex);
      ++valueStart;
      return data.substring(valueStart, data.indexOf(";", valueStart));
   }

   /**
    * Returns min..max-1 when max - min > 1; for example randomInt(90, 110) gives 90..109. Equal
    * bounds divide by zero. Each call seeds a new generator from the clock and free memory.
    */
   public static int randomInt(int min, int max) {
      Random random = new Random(System.currentTimeMillis() + Runtime.getRuntime().freeMemory());
      int range = max - min;
      int offset = Math.abs(random.nextInt()) % range;
      // A range of one yields either bound
      if (range == 1) {
         offset = Math.abs(random.nextInt()) % 2 == 0 ? 0 : 1;
      }

      return min + offset;
   }

   private static byte parseHexByte(String pair) {
      char high = pair.charAt(0);
      char low = pair.charAt(1);
      int highDigit = Character.digit(high, 16);
      int lowDigit = Character.digit(low, 16);
      if (highDigit < 0) {
         throw new RuntimeException("Error in HexUtils: " + high + " is not a hexadimal digit");
      } else if (lowDigit < 0) {
         throw new RuntimeException("Error in HexUtils: " + low + " is not a hexadimal digit");
      } else {
         return (byte)(16 * highDigit + lowDigit);
      }
   }
}
