/*
 * A scrollable list of labelled entries with optional icons and a check state, drawn inside a
 * Panel. Each entry is an Object array of label, value, icon and frame indices, and the checked
 * vector holds references to those same arrays. Because of that, a removed entry has to leave
 * checked as well. Every change to entries goes through moveSelection, which clamps the selected
 * index and shifts scrollTop so that paint, drawing at most visibleRows rows from scrollTop, keeps
 * the selection in view. toggleSelection marks the selected entry according to selectMode.
 */
package GarraRia;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemList extends Panel {
   /**
    * Each element is an Object[4]: the label String, the value String, an icon Image or null, and
    * an int[] of tile frames or null.
    */
   private Vector entries = new Vector();
   public Image cursorImage = null;
   public int iconHeight;
   public int iconWidth;
   public boolean showCursor;
   public int cursorGap;
   public int cursorFlags;
   public int normalColor;
   public int selectedColor;
   /**
    * Either SELECT_SINGLE or SELECT_MULTIPLE; only toggleSelection reads it.
    */
   public byte selectMode;
   public byte rowHeight;
   public byte fontStyle;
   public int shadowColor;
   public int visibleRows;
   /**
    * LAYOUT_VERTICAL stacks rows downward by rowHeight, and LAYOUT_HORIZONTAL steps them to the
    * right by the same rowHeight.
    */
   public byte layoutMode;
   private int selected;
   /**
    * Index of the first entry drawn; paint shows at most visibleRows entries starting here.
    */
   private int scrollTop;
   public int paddingX;
   public int paddingY;
   public int focusColor;
   public static final byte SELECT_SINGLE = 2;
   public static final byte SELECT_MULTIPLE = 3;
   public static final byte LAYOUT_VERTICAL = 4;
   public static final byte LAYOUT_HORIZONTAL = 5;
   /**
    * Holds the same entry arrays as entries, in the order they were checked. Vector.contains and
    * removeElement compare arrays by identity, so two entries with equal labels stay distinct.
    */
   public Vector checked;
   public int marginRight2;
   public ResultListener listener;

   public ItemList(int x, int y, int width, int height) {
      super(x, y, width, height);
      this.showCursor = false;
      this.cursorGap = 10;
      this.cursorFlags = 0;
      this.iconWidth = 16;
      this.iconHeight = 16;
      this.paddingX = 5;
      this.paddingY = 5;
      this.marginRight2 = 5;
      this.focusColor = 0xffffff;
      this.selectedColor = 0x976a24;
      this.normalColor = 0xf8f890;
      this.shadowColor = 0x784000;
      this.fontStyle = 1;
      this.visibleRows = 7;
      this.rowHeight = 18;
      this.selected = 0;
      this.scrollTop = 0;
      this.checked = new Vector();
      this.selectMode = SELECT_SINGLE;
      this.layoutMode = LAYOUT_VERTICAL;
      this.listener = null;
   }

   public void addItem(String label, String value) {
      this.addItemWithIcon(label, value, null, null);
   }

   public void addItemWithIcon(String label, String value, Image icon, int[] frames) {
      Object[] entry = new Object[]{label, value, icon, frames};
      this.entries.addElement(entry);
      // Re-runs the clamp so selected and scrollTop stay consistent after the list grows.
      this.moveSelection(this.selected);
   }

   public int getSelected() {
      return this.selected;
   }

   public Object[] getItem(int index) {
      return (Object[])this.entries.elementAt(index);
   }

   public int getCount() {
      return this.entries.size();
   }

   /**
    * Labels come out in the order the entries were checked, not in list order.
    */
   public String[] getCheckedLabels() {
      String[] labels = new String[this.checked.size()];

      for(int i = 0; i < this.checked.size(); ++i) {
         labels[i] = (String)((Object[])this.checked.elementAt(i))[0];
      }

      return labels;
   }

   public String[] getCheckedValues() {
      String[] values = new String[this.checked.size()];

      for(int i = 0; i < this.checked.size(); ++i) {
         values[i] = (String)((Object[])this.checked.elementAt(i))[1];
      }

      return values;
   }

   /**
    * Forwards any code to the listener with this list as the source; nothing happens when no
    * listener is set.
    */
   public void onResultCode(int code) {
      if(this.listener != null) {
         this.listener.onResult(this, code);
      }

   }

   public void clear() {
      this.entries.removeAllElements();
      this.checked.removeAllElements();
      // With entries empty, moveSelection(0) brings both selected and scrollTop back to 0.
      this.moveSelection(0);
   }

   public void removeItem(int index) {
      if(index >= 0 && index < this.entries.size()) {
         // The entry leaves checked first, so getCheckedLabels and getCheckedValues never report a
         // removed entry.
         if(this.checked.contains(this.entries.elementAt(index))) {
            this.checked.removeElement(this.entries.elementAt(index));
         }

         this.entries.removeElementAt(index);
         // Re-clamps the selection. For example, with 5 entries and selected 4, removing index 4
         // leaves 4 entries, and moveSelection(4) sets selected to 3.
         this.moveSelection(this.selected);
      }
   }

   public void paint() {
      if(this.active) {
         super.paint();
         // Clips to the panel so rows past its edges are cut off.
         this.graphics.setClip(this.left, this.top, this.width, this.height);
         if(this.entries != null && this.entries.size() != 0) {
            int baseX = this.left + this.paddingX;
            int baseY = this.top + this.paddingY;
            int offsetX = 0;
            int offsetY = 0;

            // Draws the entries from scrollTop to scrollTop+visibleRows-1, stopping early at the
            // end of the list.
            for(int index = this.scrollTop; index < this.entries.size() && index - this.scrollTop < this.visibleRows; ++index) {
               // Any layoutMode other than LAYOUT_VERTICAL or LAYOUT_HORIZONTAL leaves both offsets
               // at 0, so every row is drawn at the same spot.
               int row = index - this.scrollTop;
               switch(this.layoutMode) {
               case LAYOUT_VERTICAL:
                  // In vertical mode with rowHeight 18, row 3 is drawn 54 pixels below baseY.
                  offsetY = this.rowHeight * row;
                  break;
               case LAYOUT_HORIZONTAL:
                  offsetX = this.rowHeight * row;
               }

               Object[] entry = (Object[])this.entries.elementAt(index);
               if(index == this.selected && this.showCursor) {
                  if(this.cursorImage != null) {
                     // The cursor tile sits left of the row, with its right edge cursorGap pixels
                     // before the row's x.
                     GameHost.gameCanvas.drawTile(this.graphics, this.cursorImage, this.iconWidth, this.iconHeight, baseX + offsetX - this.cursorGap - this.iconWidth, offsetY + baseY, this.cursorFlags);
                  } else {
                     // Without a cursor image, a '>' glyph is drawn cursorGap pixels left of the
                     // row, with the clip narrowed to the glyph's size.
                     this.graphics.setClip(baseX + offsetX - this.cursorGap, offsetY + baseY, this.font.stringWidth(">"), this.font.getHeight());
                     this.graphics.drawString(">", baseX + offsetX - this.cursorGap, offsetY + baseY, Graphics.TOP | Graphics.LEFT);
                  }
               }

               int iconSpace = 0;
               if(entry[2] != null) {
                  Image icon = (Image)entry[2];
                  int[] frames = (int[])entry[3];
                  if(frames != null) {
                     // Each frame index draws one 16x16 tile from the icon image, side by side.
                     // Frames {3, 7} give two tiles at baseX and baseX+16, and the label then
                     // starts at baseX+32.
                     iconSpace = 16 * frames.length;

                     for(int frame = 0; frame < frames.length; ++frame) {
                        GameHost.gameCanvas.drawTile(this.graphics, icon, 16, 16, frame * 16 + baseX + offsetX, offsetY + baseY, frames[frame]);
                     }
                  } else {
                     // Without frames, the whole image is drawn and the label moves right by the
                     // image's width.
                     iconSpace = icon.getWidth();
                     GameHost.gameCanvas.drawTile(this.graphics, icon, iconSpace, icon.getHeight(), offsetX + baseX, offsetY + baseY, 0);
                  }
               }

               // Checked entries are drawn with focusColor and selectedColor; all other entries
               // use normalColor and shadowColor.
               if(this.checked.contains(entry)) {
                  GameHost.gameCanvas.drawOutlinedText(this.graphics, (String)entry[0], iconSpace + baseX + offsetX, offsetY + baseY, this.fontStyle, this.focusColor, this.selectedColor);
               } else {
                  GameHost.gameCanvas.drawOutlinedText(this.graphics, (String)entry[0], iconSpace + baseX + offsetX, offsetY + baseY, this.fontStyle, this.normalColor, this.shadowColor);
               }
            }
         }
      }
   }

   /**
    * Changes the check state of the selected entry and does nothing on an empty list.
    */
   public void toggleSelection() {
      if(this.entries.size() != 0) {
         switch(this.selectMode) {
         case SELECT_SINGLE:
            // Single choice. Clearing first means the current entry is always added and
            // never toggled off.
            this.checked.removeAllElements();
            if(this.checked.contains(this.entries.elementAt(this.selected))) {
               this.checked.removeElement(this.entries.elementAt(this.selected));
            } else {
               this.checked.addElement(this.entries.elementAt(this.selected));
            }

            return;
         case SELECT_MULTIPLE:
            // This toggles the current entry, so several entries can be checked at once. Any
            // other mode changes nothing.
            if(this.checked.contains(this.entries.elementAt(this.selected))) {
               this.checked.removeElement(this.entries.elementAt(this.selected));
            } else {
               this.checked.addElement(this.entries.elementAt(this.selected));
            }
         default:
         }
      }
   }

   /**
    * Clamps index into 0..size-1, then scrolls so the selection lies within visibleRows rows from
    * scrollTop.
    */
   public void moveSelection(int index) {
      if(index >= this.entries.size() && this.entries.size() != 0) {
         this.selected = this.entries.size() - 1;
      } else if(index < 0) {
         this.selected = 0;
      } else {
         this.selected = index;
      }

      // keep the selected row inside the visible window
      if(this.selected < this.scrollTop) {
         this.scrollTop = this.selected;
      } else if(this.selected - this.scrollTop < 0) {
         this.scrollTop = 0;
      } else if(this.selected - this.scrollTop >= this.visibleRows) {
         // With visibleRows 7, scrollTop 0 and selected 9, scrollTop becomes 3, so rows 3 to 9 are
         // shown with the selection last. Selecting 2 afterwards takes the first branch and sets
         // scrollTop to 2.
         this.scrollTop = this.selected - (this.visibleRows - 1);
      }

   }
}
