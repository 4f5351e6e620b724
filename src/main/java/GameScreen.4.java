import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   private Graphics graphics;
   private static byte[] blob;
   private static byte[][] packData;
   private static byte[] auxData;
   private int[][] animFrames;
   private static int[] charIndex;
   private static int[] valueTable;
   private int[] colorCache = new int[256];
   private byte[][] chunkCache = new byte[128][];
   private static Font[] fonts = new Font[2];
   private static int[] fontSizes = new int[2];
   private static short[][] shortTables = new short[2][];
   private static int currentFont = -1;
   private static byte[][] actionTable;
   private int[] palette = new int[]{589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1};
   private byte[][] audioData = new byte[12][];
   private int[] playerStates = new int[12];
   public MainMIDlet midlet;
   private static int frameCounter;
   private static String titleText;
   private static String messageText;
   private static int cycleCounter;
   private static int elapsedTicks;
   private static int phase;
   private static int[] sinTable;
   private int[] buffer;
   private int boardX;
   private int boardY;
   private static int fontId;
   private static int ammo;
   private static int actionCounter;
   private static int menuRequest;
   private static int comboCount;
   private static int[] spriteIds = new int[76];
   private static int rowHeight;
   private static byte[] cellMap;
   private static int[] crossingX;
   private static int[] bulletTypes;
   private static int[] columnBottoms;
   private static Image backdrop;
   private static Image backBuffer;
   private static Graphics bufferGraphics;
   private static byte[][] menuBlobs;
   private static byte[][] dialogData;
   private static int scrollPos;
   private static byte alphaLevel;

   private static int mapKey(int keyCode) {
      if(charIndex != null) {
         // charIndex holds (key code, key bit) pairs. Unknown codes map to -1, which setKeyState
         // ignores.
         for(int n = 0; n < charIndex.length; n += 2) {
            if(keyCode == charIndex[n]) {
               return charIndex[n + 1];
            }
         }
      }

      return -1;
   }

   private void setKeyState(int keyBit, boolean pressed) {
      if(keyBit != -1) {
         // This key only pauses on press. Its release is ignored.
         if(keyBit == 8192) {
            if(pressed) {
               this.hideNotify();
            }
         } else if(pressed) {
            // A soft key with no label shown is dropped, so it never enters the held or pressed
            // state.
            if(keyBit == 33554432 && titleText == null) {
               return;
            }

            if(keyBit == 16777216 && messageText == null) {
               return;
            }

            // cycleCounter only gains bits here, while elapsedTicks is also cleared on release, so
            // it tracks keys held now.
            cycleCounter |= keyBit;
            elapsedTicks |= keyBit;
            if((keyBit & '\uffff') != 0) {
               int bitIndex = 0;

               // Finds the index of the lowest set bit. keyBit is non-zero here, so the loop ends.
               while((keyBit & 1) == 0) {
                  keyBit >>= 1;
                  ++bitIndex;
               }

               // recent keys are kept as hex digits and matched against the key sequences
               phase = phase << 4 | bitIndex;
               int[] patterns;
               if(sinTable == null) {
                  patterns = new int[]{0, 492419, 0, 4617271, 0, 1587575, 0, 469383, 0, 603015, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1};

                  // Builds the mask for each sequence from its hex digit count, so only that many
                  // recent keys are compared. Example: a three-digit sequence gets mask 0xFFF.
                  // Entries of -1 keep mask 0 and can never match.
                  for(int n = 0; n < patterns.length; n += 2) {
                     int pattern;
                     if((pattern = patterns[n + 1]) != -1) {
                        int digits = 0;

                        while(pattern != 0) {
                           pattern = pattern >> 4 & 268435455;
                           ++digits;
                        }

                        patterns[n] = (1 << (digits << 2)) - 1;
                     }
                  }

                  // The masks are computed once and cached in sinTable for later presses.
                  sinTable = patterns;
               }

               patterns = sinTable;

               for(int n = 0; n < patterns.length; n += 2) {
                  if((phase & patterns[n]) == patterns[n + 1]) {
                     // Sequence n / 2 sets its own bit and keeps it set. Nothing here clears it.
                     frameCounter |= 1 << (n >> 1);
                  }
               }
            }
         } else {
            elapsedTicks &= ~keyBit;
         }
      }

   }

   public final void keyReleased(int keyCode) {
      this.setKeyState(mapKey(keyCode), false);
   }

   private boolean openPlatformUrl(String url) {
      try {
         return ((MIDlet) this.midlet).platformRequest(url);
      } catch (Exception ex) {
         return false;
      }
   }

   private static String checkNotNull(String text, boolean flag) {
      if(text != null) {
         text.length();
      }

      return text;
   }

   private void selectMenu(int menu, int mask, boolean flag) {
      int index = 0;
      this.buffer = this.animFrames[menu];
      if(this.boardX != menu) {
         // On a real menu change, the menu being left and its selection are packed into the new
         // menu's slot 1 as (menu << 16 | row).
         this.buffer[1] = this.boardX << 16 | this.boardY;
      }

      this.boardX = menu;
      this.boardY = -1;

      // Entries have variable length, and the low byte of the first word is the word count. An
      // entry with a zero low byte would stop the walk from advancing.
      for(int cur = 3; cur < this.buffer.length; cur += this.buffer[cur] & 255) {
         if((this.buffer[cur] & -16777216) == 0) {
            if(this.buffer[cur + 2] != 0) {
               ;
            }
         } else if((this.buffer[cur] & mask) != 0 && this.boardY == -1) {
            this.boardY = index;
         }

         ++index;
      }

      if(this.boardY == -1) {
         this.boardY = 0;
      }

   }

   private int findEntry(int menu, int position) {
      int count = 0;

      for(int offset = 3; offset < this.animFrames[menu].length; offset += this.animFrames[menu][offset] & 255) {
         if(count++ == position) {
            return offset;
         }
      }

      return -1;
   }

   private int entryOffset(int position) {
      return this.findEntry(this.boardX, position);
   }

   private void moveSelection(int steps, int ignored, boolean flag) {
      int index = this.boardY;
      int count = this.buffer[0];
      int direction = steps > 0?1:-1;

      do {
         // Wraps at both ends. The buffer's count must be above zero. Only entries with bit 256
         // use up a step.
         index = (index + direction + count) % count;
         int offset = this.entryOffset(index);
         // only selectable entries count as a step
         if((this.buffer[offset] & 256) != 0 && (steps -= direction) == 0) {
            this.boardY = index;
            return;
         }
      } while(index != this.boardY);

   }

   private int findToggle(boolean enabled) {
      for(int offset = 3; offset < this.buffer.length; offset += this.buffer[offset] & 255) {
         // Entries with a zero top byte are toggles, and their third word is 0 or 1.
         if((this.buffer[offset] & -16777216) == 0 && this.buffer[offset + 2] == (enabled?1:0)) {
            return offset;
         }
      }

      return -1;
   }

   private void appendEntries(int menu, int position, int[] entry) {
      int[] old = this.animFrames[6];
      // The entry's length is ORed into its low byte, so entry[0] must come in with that byte
      // zero.
      entry[0] |= entry.length;
      this.animFrames[6] = new int[old.length + entry.length];
      // Copies the three header words and raises the entry count by one. The new entry goes in as
      // the seventh entry of menu 6, after entries 0 to 5.
      System.arraycopy(old, 0, this.animFrames[6], 0, 3);
      this.animFrames[6][0]++;
      int src = 3;
      int dst = 3;

      for(int n = 0; n < this.animFrames[6][0]; ++n) {
         if(n != 6) {
            int size = old[src] & 255;

            for(int k = 0; k < size; ++k) {
               this.animFrames[6][dst++] = old[src++];
            }
         } else {
            for(int k = 0; k < entry.length; ++k) {
               this.animFrames[6][dst++] = entry[k];
            }
         }
      }

   }

   private static void setClipRect(Graphics graphics, int x, int y, int unusedWidth, int height) {
      graphics.setClip(x, y, 352, height);
   }

   private int getBorderWidth(int index) {
      if(index == -1) {
         return 0;
      }
      return getSpriteProperty(index, 0, 0, 4);
   }

   private int getBorderHeight(int index) {
      if(index == -1) {
         return 0;
      }
      return getSpriteProperty(index, 0, 0, 5);
   }

   private void setSoftLabels(int left, int right) {
      this.setSoftKeyLabels(left >= 0?this.readString2(left):null, right >= 0?this.readString2(right):null);
   }

   private void setSoftKeyLabels(String left, String right) {
      comboCount = this.softKeyCode(left);
      menuRequest = this.softKeyCode(right);
      String leftLabel = checkNotNull(left, true);
      String rightLabel = checkNotNull(right, false);
      // Labels are replaced only when either one differs by reference or by content. null is
      // allowed on both sides.
      if(leftLabel != titleText && (leftLabel == null || !leftLabel.equals(titleText))
            || rightLabel != messageText && (rightLabel == null || !rightLabel.equals(messageText))) {
         titleText = leftLabel;
         messageText = rightLabel;
      }

   }

   private int softKeyCode(String label) {
      if(label == null) {
         return -1;
      }

      if(label.equals(this.readString2(10)) || label.equals(this.readString2(11))) {
         return 3;
      }

      if(!label.equals(this.readString2(14)) && !label.equals(this.readString2(12))
            && !label.equals(this.readString2(9))) {
         if(label.equals(this.readString2(13))) {
            return 2;
         }

         if(label.equals(this.readString2(5))) {
            return 4;
         }

         // Labels not listed give -1. Label 15 gives -2.
         return label.equals(this.readString2(15))?-2:-1;
      }

      return 1;
   }

   private static void allocateBuffers() {
      // Each buffer is created only when absent, so repeated calls reuse the existing ones until
      // releaseBuffers drops them.
      if(cellMap == null) {
         cellMap = new byte[159808];
      }

      if(columnBottoms == null) {
         columnBottoms = new int[352];
      }

      if(backdrop == null) {
         backdrop = Image.createImage(352, 328);
      }

      if(backBuffer == null) {
         backBuffer = Image.createImage(352, 328);
      }

      if(bulletTypes == null) {
         bulletTypes = new int[2048];
      }

      if(crossingX == null) {
         crossingX = new int[128];
      }

   }

   private static void releaseBuffers() {
      cellMap = null;
      columnBottoms = null;
      bufferGraphics = null;
      backdrop = null;
      backBuffer = null;
      bulletTypes = null;
      crossingX = null;
   }

   private int findItemOfType(int first, int second, int third, int fourth, boolean flag) {
      return this.loadSprite(second, third, 1, flag);
   }

   private byte[] getSprite(int id) {
      // Ids 108 to 117 and 66 to 77 come from loaded menu or dialog arrays when they are present,
      // with 72 to 77 at slots 6 to 11. All other ids fall through to getResource.
      if(menuBlobs != null && id >= 108 && id <= 117) {
         return menuBlobs[id - 108];
      } else if(dialogData != null && id >= 66 && id <= 71) {
         return dialogData[id - 66];
      } else if(dialogData != null && id >= 72 && id <= 77) {
         return dialogData[id - 72 + 6];
      }
      return getResource(id);
   }

   private void drawPanel(Graphics graphics, int x, int y, int width, int height, int kind) {
      // The sprite has nine frames, 3 per row: corner, repeated edge and corner. Inner rows draw
      // only the two side frames, and row 2 is pinned to the bottom edge.
      int spriteId = spriteIds[kind];
      int borderW = getBorderWidth(spriteId);
      int borderH = getBorderHeight(spriteId);
      byte row = 0;
      int curY = y;
      byte col = 0;
      if(kind == 26) {
         graphics.setColor(-16777116);
      } else {
         graphics.setColor(-12871457);
      }

      graphics.fillRect(x + borderW, curY + borderH, width - (borderW << 1), height - (borderH << 1));

      while(col < 3) {
         int curX = x;
         drawSpriteFrame(graphics, spriteId, col * 3, curX, curY, 20);

         for(int tmp = curX + borderW; tmp < x + width - borderW; tmp += borderW) {
            if(curY != y && curY != y + height - borderH) {
               break;
            }

            drawSpriteFrame(graphics, spriteId, col * 3 + 1, tmp, curY, 20);
         }

         drawSpriteFrame(graphics, spriteId, col * 3 + 2, x + width - borderW, curY, 20);
         curY += borderH;
         if(col == 0 || curY >= y + height - borderH) {
            ++col;
         }

         if(col == 2) {
            curY = y + height - borderH;
         }
      }

   }

   private void drawList(Graphics graphics, int left, int top, int unused, int height, String[] items) {
      this.drawPanel(graphics, left - 5, 208 - rowHeight, 298, height + rowHeight + 5, 26);
      this.drawPanel(graphics, left, 208, 288, height, 27);
      if(actionCounter > 10000 && (ammo & 7) < 3) {
         drawSpriteFrame(graphics, spriteIds[33], 0, left + 288 + 5, 208 - rowHeight, 24);
      }

      // The high nibble selects sprite slot 39 + n and the low nibble selects the frame. Slot 0
      // always uses frame 0.
      if(alphaLevel != -1) {
         byte alphaIndex = (byte)(alphaLevel >> 4 & 15);
         byte alphaValue = (byte)(alphaLevel & 15);
         if(alphaIndex == 0) {
            alphaValue = 0;
         }

         if(spriteIds[alphaIndex + 39] != -1) {
            drawSpriteFrame(graphics, spriteIds[alphaIndex + 39], alphaValue, left + 6, 208, 36);
         }
      }

      int paddingY = 232;
      int visibleHeight = height - 48;
      int lineHeight = this.getFontHeight(fontId);
      int itemHeight = 0;
      if(items != null) {
         int totalHeight = items.length * lineHeight;
         // scrollPos is 8.8 fixed point, clamped so it lies between (visibleHeight - totalHeight)
         // << 8 and 0. Lists that fit are centred instead.
         if(scrollPos > 0) {
            scrollPos = 0;
         }

         if(scrollPos < visibleHeight - totalHeight << 8) {
            scrollPos = visibleHeight - totalHeight << 8;
         }

         int paddingY2 = scrollPos >> 8;
         if(totalHeight > visibleHeight) {
            drawScrollBar(graphics, left + 288 - 24 - 10, paddingY, visibleHeight, -paddingY2, totalHeight, false);
         } else {
            paddingY2 = visibleHeight - totalHeight >> 1;
         }

         graphics.setClip(left + 24, paddingY, 254, visibleHeight);
         int y = paddingY2 + paddingY;

         for(int n = 0; n < items.length; ++n) {
            // Only lines at least partly inside the clip are drawn.
            if(y >= paddingY - lineHeight && y < height + paddingY - 24 + lineHeight) {
               drawText(graphics, items[n], left + 24, y, 20, -1);
            }

            y += lineHeight;
         }

         graphics.setClip(0, 0, 352, 416);
      }

   }

   // Replaces each segment of the point list by four points of a cubic curve through its ends.
   private static short[] smoothCurve(short[] points) {
      // Works only on lists with more than one point pair after the first 7 entries. Those entries
      // are copied unchanged, and the pairs from index 5 on are points. Shorter lists come back as
      // the same array.
      int last;
      if((last = points.length - 2) > 7) {
         // Each of the (last - 5) / 2 segments becomes 4 points (8 shorts) after the 7 copied
         // entries. Example: length 13 gives last 11, so 3 segments and 3 * 8 + 7 = 31 shorts.
         short[] result = new short[(last - 5 >> 1 << 3) + 7];

         for(int n = 0; n < 7; ++n) {
            result[n] = points[n];
         }

         for(int cur = 7; cur <= last; cur += 2) {
            int prev = cur - 2;
            int end = cur;
            // The neighbour indices wrap modulo the pair span, so the first and last segments take
            // their tangents from the other end of the list, as on a closed outline.
            int beforeStart = 7 + (cur + last - 16) % (last - 5);
            int afterEnd = 7 + (cur - 5) % (last - 5);
            int startX = points[prev];
            int endX = points[end];
            int beforeX = points[beforeStart];
            int afterX = points[afterEnd];
            int startY = points[prev + 1];
            int endY = points[end + 1];
            int beforeY = points[beforeStart + 1];
            int afterY = points[afterEnd + 1];
            int startTangent = integerSqrt((endX - beforeX) * (endX - beforeX) + (endY - beforeY) * (endY - beforeY));
            int endTangent = integerSqrt((startX - afterX) * (startX - afterX) + (startY - afterY) * (startY - afterY));
            int segment = integerSqrt((startX - endX) * (startX - endX) + (startY - endY) * (startY - endY));
            int ctrl1X;
            int ctrl1Y;
            if(startTangent != 0) {
               int dist;
               // The control point moves along the neighbours' chord by min(neighbour distance,
               // segment length) / chord length. That ratio is in 8.8 fixed point, and the >> 9
               // below takes half of it.
               int scale = (((dist = integerSqrt((beforeX - startX) * (beforeX - startX) + (beforeY - startY) * (beforeY - startY))) < segment ? dist : segment) << 8)
                     / startTangent;
               ctrl1X = startX + ((endX - beforeX) * scale >> 9);
               ctrl1Y = startY + ((endY - beforeY) * scale >> 9);
            } else {
               ctrl1X = startX;
               ctrl1Y = startY;
            }

            int ctrl2X;
            int ctrl2Y;
            if(endTangent != 0) {
               int dist;
               int scale = (((dist = integerSqrt((endX - afterX) * (endX - afterX) + (endY - afterY) * (endY - afterY))) < segment ? dist : segment) << 8)
                     / endTangent;
               ctrl2X = endX + ((startX - afterX) * scale >> 9);
               ctrl2Y = endY + ((startY - afterY) * scale >> 9);
            } else {
               ctrl2X = endX;
               ctrl2Y = endY;
            }

            // Polynomial coefficients of the cubic Bezier through start, ctrl1, ctrl2 and end, so
            // that point(t) = start + lin*t + quad*t^2 + cube*t^3.
            int linX = 3 * (ctrl1X - startX);
            int quadX = 3 * (ctrl2X - ctrl1X) - linX;
            int cubeX = endX - startX - linX - quadX;
            int linY = 3 * (ctrl1Y - startY);
            int quadY = 3 * (ctrl2Y - ctrl1Y) - linY;
            int cubeY = endY - startY - linY - quadY;

            // Evaluates at t = 1/4, 2/4, 3/4 and 4/4 with Horner's rule, using >> 2 for each /4.
            // Step 4 lands on the segment end, so the start point is never repeated. The first
            // segment writes result[7..14].
            for(int step = 1; step < 5; ++step) {
               result[(cur - 7 >> 1 << 3) + (step << 1) + 5] = (short)(startX + (step * (linX + (step * (quadX + (step * cubeX >> 2)) >> 2)) >> 2));
               result[(cur - 7 >> 1 << 3) + (step << 1) + 6] = (short)(startY + (step * (linY + (step * (quadY + (step * cubeY >> 2)) >> 2)) >> 2));
            }
         }

         return result;
      } else {
         return points;
      }
   }
}
