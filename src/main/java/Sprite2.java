/**
 * Abstract drawing surface that keeps a translation origin and a clip rectangle and does clipping
 * and tiling itself, leaving raw drawing to subclasses through drawRect, fillBackground and
 * paintSegment. Callers pass coordinates relative to the origin; moveBy shifts the origin,
 * setBounds and setRect set the clip in relative and absolute terms, and getX and getY give the
 * clip back in relative terms. The alreadyClipped flag lets the text and tiling code tell
 * paintFrame that a piece lies inside the clip, so paintFrame skips its own trimming; the methods
 * that set the flag clear it again when done.
 */
public abstract class Sprite2 {
   public int[] screenSize;
   public short[] screenRect;
   public short originX;
   public short originY;
   public short clipWidth;
   public short clipHeight;
   public short clipLeft;
   public short clipTop;
   /**
    * Each beginFrame or fillPendingBackground call uses up one of these fills.
    */
   public int pendingBackgroundFills;
   public boolean alreadyClipped;

   public Sprite2(int[] size) {
      this.screenSize = TextResources.copyOf(size);
      this.screenRect = TextResources.makeRect((short)0, (short)0, (short)TextResources.firstValue(size), (short)ActionRouter.secondOf(size));
   }

   public final void drawText(TextBuffer text, short x, short y, short width, short height, MediaPlayer font, byte align, int start, int length, short lineWidth) {
      this.drawTextClipped(text, x, y, width, height, font, align, start, length, lineWidth);
   }

   public final void drawTextLines(TextBuffer text, int[] lineRanges, int lineCount, short x, short y, short width, short height, int firstLine, MediaPlayer font, byte align, short[] lineWidths) {
      this.drawTextRows(text, lineRanges, lineCount, x, y, width, height, firstLine, font, align, lineWidths);
   }

   public final void drawTextClipped(TextBuffer text, short x, short y, short width, short height, MediaPlayer font, byte align, int start, int length, short lineWidth) {
      // Nothing is drawn when the character at start is 0. The box is tested in absolute
      // coordinates: fully inside the clip skips trimming, fully outside returns, and a partial
      // overlap is drawn with trimming.
      if (text.getShort(start) != 0) {
         short displayX = (short)(x + this.originX);
         short displayY = (short)(y + this.originY);
         short outerX = this.clipLeft;
         short outerY = this.clipTop;
         short outerW = this.clipWidth;
         short outerH = this.clipHeight;
         if (ActionRouter.containsRect(outerX, outerY, outerW, outerH, displayX, displayY, width, height)) {
            this.alreadyClipped = true;
         } else if (!ActionRouter.intersectsRect(outerX, outerY, outerW, outerH, displayX, displayY, width, height)) {
            return;
         }

         font.renderTo(this, text, (short)(x + ActionRouter.alignOffset(align, width, lineWidth)), y, start, length);
         // The alreadyClipped flag covers only this draw call.
         this.alreadyClipped = false;
      }
   }

   /**
    * Draws only the lines that meet the visible band, starting below any part of the box hidden
    * above the clip.
    */
   public final void drawTextRows(TextBuffer text, int[] lineRanges, int lineCount, short x, short y, short width, short height, int firstLine, MediaPlayer font, byte align, short[] lineWidths) {
      if (font != null) {
         int lineHeight = font.getLineHeight();
         int firstLineHeight = lineHeight - font.getLineSpacing();
         short left = (short)(x + this.originX);
         short baseY = this.originY;
         short top = (short)(y + baseY);
         boolean fitsHorizontally = left >= this.clipLeft && (short)(left + width - 1) <= (short)(this.clipLeft + this.clipWidth - 1);
         short clipTopEdge = this.clipTop;
         short clipBottomEdge = (short)(this.clipTop + this.clipHeight - 1);
         short bottom = (short)(top + height - 1);
         int hidden = clipTopEdge - top;
         int line = firstLine;
         int visibleTop = top;
         // The first line counts lineHeight minus spacing, later lines a full lineHeight. With
         // lineHeight 20, spacing 4 and 50 pixels hidden, lines take rows 0-15, 16-35 and 36-55,
         // so drawing starts at firstLine + 1 + (50 - 16) / 20 = firstLine + 2.
         if (hidden > 0) {
            visibleTop = top + hidden;
            if (hidden > firstLineHeight) {
               line = firstLine + 1 + (hidden - firstLineHeight) / lineHeight;
               firstLineHeight = lineHeight;
            }
         }

         // Returns when the hidden part covers every line, since the loop below always draws at
         // least one.
         if (line > lineCount - 1) {
            return;
         }

         short visibleBottom = bottom;
         if (bottom > clipBottomEdge) {
            visibleBottom = clipBottomEdge;
         }

         int skipped = (line - firstLine) * lineHeight;
         short drawY = (short)(top - this.originY + skipped);
         int limitTop = visibleTop - baseY;
         int limitBottom = visibleBottom - baseY;
         int index = line;
         int lineTop = y + skipped;
         int lineBottom = lineTop + firstLineHeight;

         do {
            // A line is drawn without trimming only when it fits the clip width and lies wholly
            // inside the visible band.
            this.alreadyClipped = fitsHorizontally && lineTop >= limitTop && lineBottom - 1 <= limitBottom;
            // each entry packs the last character index in the high half and the first in the low half
            int end = lineRanges[index] >> 16;
            int begin = lineRanges[index] & 0xffff;
            // Ranges are inclusive, so an entry holding end 12 and begin 3 draws 10 characters.
            font.renderTo(this, text, (short)(x + ActionRouter.alignOffset(align, width, lineWidths[index])), drawY, begin, end - begin + 1);
            drawY = (short)(drawY + lineHeight);
            ++index;
            lineTop = lineBottom;
            lineBottom += lineHeight;
         } while (index < lineCount && lineTop <= limitBottom);

         this.alreadyClipped = false;
      }
   }

   public abstract void fillBackground(short[] rgb);

   /**
    * Moves accumulate, so a caller that shifts the origin for one draw must move back by the
    * opposite amount afterwards.
    */
   public final void moveBy(short dx, short dy) {
      TextResources.beginUpdate();
      this.originX += dx;
      this.originY += dy;
   }

   /**
    * Does one pending background fill, hands this surface back to the display and unlocks the
    * display.
    */
   public final void beginFrame() {
      this.fillPendingBackground();
      TextResources.getDisplay().release(this);
      TextResources.getDisplay().locked = false;
   }

   public final boolean matchesOrientation(byte orientation) {
      return this.getOrientation() == orientation;
   }

   public final byte getOrientation() {
      int[] size = this.screenSize;
      // 0 when the width is at most the height, 1 when the surface is wider.
      return (byte)(TextResources.firstValue(size) <= ActionRouter.secondOf(size) ? 0 : 1);
   }

   public final short getX() {
      // Clip edges are stored in absolute coordinates, so subtracting the origin gives them in the
      // caller's terms.
      return (short)(this.clipLeft - this.originX);
   }

   public final short getY() {
      return (short)(this.clipTop - this.originY);
   }

   public final short getWidth() {
      return this.clipWidth;
   }

   public final short getHeight() {
      return this.clipHeight;
   }

   public final void setRect(short left, short top, short width, short height) {
      this.clipLeft = left;
      this.clipTop = top;
      this.clipWidth = width;
      this.clipHeight = height;
   }

   public final void setBounds(short x, short y, short width, short height) {
      this.setRect((short)(x + this.originX), (short)(y + this.originY), width, height);
   }

   public final void fillPendingBackground() {
      if (this.pendingBackgroundFills > 0) {
         --this.pendingBackgroundFills;
         this.fillBackground(ActionRouter.emptyTriple());
      }
   }

   public final void drawRectDefault(short x, short y, short width, short height, boolean filled, int red, int green, int blue) {
      this.drawRect(x, y, width, height, filled, red, green, blue, 255);
   }

   public abstract void drawRect(short x, short y, short width, short height, boolean filled, int red, int green, int blue, int alpha);

   /**
    * Converts to absolute coordinates, trims to the clip unless alreadyClipped is set, and moves
    * the source corner by the amount trimmed. Drawing at x 10 with clipLeft 14 draws from x 14 and
    * from srcX + 4; for a quarter-turn the trimmed x moves the source y and the trimmed y moves
    * the source x.
    */
   public final void paintFrame(ImageSource image, short dstX, short dstY, short srcX, short srcY, short width, short height, int flags) {
      short screenX = (short)(dstX + this.originX);
      short screenY = (short)(dstY + this.originY);
      int transform = TextResources.getTransform(flags);
      // quarter-turn transforms swap the drawn width and height
      boolean isRotated = transform == 327680 || transform == 393216 || transform == 458752 || transform == 262144;
      short clippedX = screenX;
      short clippedY = screenY;
      if (isRotated) {
         short rotatedWidth = height;
         height = width;
         width = rotatedWidth;
      }

      if (!this.alreadyClipped) {
         int clipRight = this.clipLeft + this.clipWidth;
         int right = clippedX + width;
         int clipBottom = this.clipTop + this.clipHeight;
         int bottom = clippedY + height;
         if (this.clipLeft > clippedX) {
            clippedX = this.clipLeft;
         }

         if (this.clipTop > clippedY) {
            clippedY = this.clipTop;
         }

         if (clipRight < right) {
            right = clipRight;
         }

         if (clipBottom < bottom) {
            bottom = clipBottom;
         }

         width = (short)(right - clippedX);
         height = (short)(bottom - clippedY);
      }

      // A piece wholly outside the clip ends up with zero or negative size and is not drawn.
      if (width > 0 && height > 0) {
         int sourceX;
         int sourceY;
         if (isRotated) {
            sourceX = srcX + (clippedY - screenY);
            sourceY = srcY + (clippedX - screenX);
         } else {
            sourceX = srcX + (clippedX - screenX);
            sourceY = srcY + (clippedY - screenY);
         }

         this.paintSegment(image, clippedX, clippedY, sourceX, sourceY, width, height, flags);
      }
   }

   public final void paintFrameDefault(ImageSource image, short dstX, short dstY, short srcX, short srcY, short width, short height) {
      this.paintFrame(image, dstX, dstY, srcX, srcY, width, height, 255);
   }

   /**
    * Fills the area with copies of a cell of cellWidth by cellHeight whose only drawn content is
    * the part partWidth by partHeight at cellOffsetX, cellOffsetY, taken from srcX, srcY; cells
    * are counted from dstX, dstY, and the area is trimmed to the clip first.
    */
   public final void paintRegion(ImageSource image, short cellWidth, short cellHeight, short cellOffsetX, short cellOffsetY, short srcX, short srcY, short partWidth, short partHeight, short dstX, short dstY, short areaWidth, short areaHeight, int flags) {
      short left = (short)(dstX + this.originX);
      short top = (short)(dstY + this.originY);
      int clipRight = this.clipLeft + this.clipWidth;
      int right = left + areaWidth;
      int clipBottom = this.clipTop + this.clipHeight;
      int bottom = top + areaHeight;
      if (this.clipLeft > left) {
         left = this.clipLeft;
      }

      if (this.clipTop > top) {
         top = this.clipTop;
      }

      if (clipRight < right) {
         right = clipRight;
      }

      if (clipBottom < bottom) {
         bottom = clipBottom;
      }

      short visibleWidth = (short)(right - left);
      short visibleHeight = (short)(bottom - top);
      if (visibleWidth > 0 && visibleHeight > 0) {
         int startX = left - this.originX;
         int endX = startX + visibleWidth;
         int rowY = top - this.originY;
         int endY = rowY + visibleHeight;
         int rowStep;

         // repeat the cell over the visible area, one clipped piece at a time
         for (; rowY < endY; rowY += rowStep) {
            // Each row band runs to the end of its cell or of the visible area. In a tall area
            // with cellHeight 10, cellOffsetY 2 and partHeight 5, a band starting at cell row 3
            // has padTop 0, skipTop 1 and partRows min(5, 10 - 2) - 1 = 4, the part's rows 1 to 4.
            int cellRow = (rowY - dstY) % cellHeight;
            int rowEnd = ActionRouter.min(cellHeight, endY - rowY + cellRow);
            rowStep = rowEnd - cellRow;
            int padTop = ActionRouter.max(0, cellOffsetY - cellRow);
            int skipTop = ActionRouter.max(0, cellRow - cellOffsetY);
            int partRows = ActionRouter.max(0, ActionRouter.min(partHeight, rowEnd - cellOffsetY) - skipTop);
            int columnStep;

            for (int columnX = startX; columnX < endX; columnX += columnStep) {
               int cellColumn = (columnX - dstX) % cellWidth;
               int columnEnd = ActionRouter.min(cellWidth, endX - columnX + cellColumn);
               columnStep = columnEnd - cellColumn;
               int padLeft = ActionRouter.max(0, cellOffsetX - cellColumn);
               int skipLeft = ActionRouter.max(0, cellColumn - cellOffsetX);
               int partColumns = ActionRouter.max(0, ActionRouter.min(partWidth, columnEnd - cellOffsetX) - skipLeft);
               // Each piece already lies inside the trimmed area, so paintFrame need not trim it;
               // an empty piece has zero size and is skipped there.
               this.alreadyClipped = true;
               this.paintFrame(image, (short)(columnX + padLeft), (short)(rowY + padTop), (short)(srcX + skipLeft), (short)(srcY + skipTop), (short)partColumns, (short)partRows, flags);
            }
         }

         this.alreadyClipped = false;
      }
   }

   public final void paintTile(ImageSource image, short srcX, short srcY, short srcWidth, short srcHeight, short dstX, short dstY, short width, short height, int flags) {
      // The part is the whole cell with no offset, so the source rectangle simply repeats across
      // the area.
      this.paintRegion(image, srcWidth, srcHeight, (short)0, (short)0, srcX, srcY, srcWidth, srcHeight, dstX, dstY, width, height, flags);
   }

   public final void paintTileDefault(ImageSource image, short srcX, short srcY, short srcWidth, short srcHeight, short dstX, short dstY, short width, short height) {
      this.paintTile(image, srcX, srcY, srcWidth, srcHeight, dstX, dstY, width, height, 255);
   }

   public abstract void paintSegment(ImageSource image, int dstX, int dstY, int srcX, int srcY, int width, int height, int flags);
}
