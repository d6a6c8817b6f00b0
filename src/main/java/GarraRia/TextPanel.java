/*
 * Draws paged text inside a Panel one character at a time, breaking lines at any character that
 * would pass the inner width, with support for inline colour tags. layout is shared by painting
 * and paging: it lays out one page from pageStart, records where it stopped in pageEnd, and draws
 * only when asked. nextPage, previousPage and onResultCode move pageStart using pageEnd, so
 * onResultCode relies on an earlier paint having set pageEnd for the current page. When buffered
 * is set, the first draw snapshots the canvas behind the panel, and each later draw restores that
 * snapshot before drawing the page.
 */
package GarraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPanel extends Panel {
   /**
    * The full text; pageStart and pageEnd are character indices into it.
    */
   private String text = "";
   private int pageStart;
   private int pageEnd;
   public boolean buffered;
   private Image backBuffer;
   ResponseListener listener;
   public int textColor;
   public byte lineHeight;

   public TextPanel(int x, int y, int width, int height) {
      super(x, y, width, height);
      this.textColor = 0xffffff;
      this.pageStart = 0;
      this.pageEnd = 0;
      this.buffered = false;
      this.backBuffer = null;
      this.lineHeight = 18;
      this.listener = null;
   }

   public int nextPage() {
      // A layout pass without drawing sets pageEnd. The start moves only when text remains past
      // that point, so on the last page the same start is returned.
      this.layout(false);
      if(this.pageEnd < this.text.length()) {
         this.pageStart = this.pageEnd;
      }

      return this.pageStart;
   }

   public void onResultCode(int code) {
      // On the last page, the listener is told instead of the page turning.
      if(this.pageEnd < this.text.length()) {
         this.pageStart = this.pageEnd;
         this.paint();
         GameHost.gameCanvas.flushGraphics();
      } else {
         if(this.listener != null) {
            this.listener.onResult(this);
         }

      }
   }

   // Returns the start of the first page that ends at or after the current start position: the
   // page holding it, or the page before when that position begins a page, so it pages back.
   public int previousPage() {
      int target = this.pageStart;

      // Rescans pages from the beginning, because page breaks depend on layout and are not stored.
      this.pageStart = 0;
      do {
         this.layout(false);
         if(this.pageEnd >= target) {
            return this.pageStart;
         }

         this.pageStart = this.pageEnd;
      } while(this.pageEnd < target);

      return this.pageStart;
   }

   public void paint() {
      if(this.active) {
         this.layout(true);
      }
   }

   // Lays out one page from pageStart and sets pageEnd; draws only when draw is true.
   private void layout(boolean draw) {
      if(this.buffered && this.backBuffer == null && draw) {
         this.graphics.setClip(this.left, this.top, this.width, this.height);
         // Takes a snapshot of the canvas back buffer under this panel, once, before the panel is
         // first drawn.
         this.backBuffer = Image.createImage(this.width, this.height);
         this.backBuffer.getGraphics().drawImage(GameHost.gameCanvas.backBuffer, -this.left, -this.top, Graphics.TOP | Graphics.LEFT);
      }

      if(this.backBuffer != null && draw) {
         this.graphics.setClip(this.left, this.top, this.width, this.height);
         // Restores the snapshot so the previous page's text is wiped before redrawing.
         this.graphics.drawImage(this.backBuffer, this.left, this.top, Graphics.TOP | Graphics.LEFT);
      }

      if(draw) {
         super.paint();
      }

      int pos = this.pageStart;
      if(draw) {
         this.graphics.setClip(this.left, this.top, this.width, this.height);
      }

      int lineStartX = this.left + this.marginLeft;
      int charX = lineStartX;
      int nextX = lineStartX;
      int lineY = this.top + this.marginTop;
      int innerWidth = this.width - this.marginLeft - this.marginRight;
      int innerHeight = this.height - this.marginTop - this.marginBottom;
      boolean wrapped = false;
      String colorCode = "";
      if(draw) {
         this.graphics.setColor(this.textColor);
      }

      // Continues while another line fits above the bottom margin; the first line that would cross
      // it ends the page.
      while(pos < this.text.length() && lineY + this.lineHeight <= this.top + this.marginTop + innerHeight) {
         // a newline directly after an automatic wrap is skipped
         if(wrapped && this.text.charAt(pos) == '\n') {
            ++pos;
         }

         wrapped = false;
         // color tags: <#RRGGBB> opens, </#RRGGBB> closes
         if(this.text.indexOf("<#", pos) == pos) {
            // The six characters after '<#' go through GameUtil.hexToBytes, and the first three
            // bytes set the colour. The 9-character tag is then skipped, so the character drawn
            // next is the first one after it.
            colorCode = this.text.substring(pos + 2, pos + 8).toUpperCase();
            byte[] rgb = GameUtil.hexToBytes(colorCode);
            if(draw) {
               this.graphics.setColor(rgb[0] & 255, rgb[1] & 255, rgb[2] & 255);
            }

            pos += 9;
         } else if(this.text.indexOf("</#" + colorCode.toUpperCase() + ">", pos) == pos) {
            if(draw) {
               this.graphics.setColor(this.textColor);
            }

            pos += 10;
         }

         // Consumes the character at pos-1; a newline moves nothing forward and is not drawn.
         ++pos;
         if(this.text.charAt(pos - 1) != '\n') {
            nextX += this.font.charWidth(this.text.charAt(pos - 1));
            if(draw) {
               this.graphics.drawSubstring(this.text, pos - 1, 1, charX, lineY, Graphics.TOP | Graphics.LEFT);
            }
         }

         charX = nextX;
         if(pos >= this.text.length()) {
            // The text ran out inside this page, so pageEnd equals the text length and nextPage
            // will not advance.
            this.pageEnd = pos;
            return;
         }

         // Breaks the line after a newline, or when the next character would reach the right
         // margin. Only the width case sets wrapped, so a newline that follows a wrap does not
         // produce an empty line.
         if(this.text.charAt(pos - 1) == '\n' || nextX + this.font.charWidth(this.text.charAt(pos)) >= lineStartX + innerWidth) {
            if(nextX + this.font.charWidth(this.text.charAt(pos)) >= lineStartX + innerWidth) {
               wrapped = true;
            }

            charX = lineStartX;
            nextX = lineStartX;
            lineY += this.lineHeight;
         }
      }

      // pageEnd is the first character not drawn, which is where the next page starts.
      this.pageEnd = pos;
   }

   public void setText(String text) {
      // Resets paging to the first page; pageEnd stays 0 until the next layout.
      this.text = text;
      this.pageStart = 0;
      this.pageEnd = 0;
   }
}
