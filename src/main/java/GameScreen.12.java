import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    private Graphics graphics;

    private static byte dataBuffer[];
    private static byte auxData[];
    private static int valueTable[];

    private int lookupTable[] = new int[256];

    private byte audioData[][] = new byte[12][];
    private int audioLengths[] = new int[12];
    private int playerStates[] = new int[12];

    private static int screenState;
    private static int frameCounter;
    private static int pauseFlags = 0x00000001;

    private static String titleText;
    private static String messageText;

    private int buffer[];
    private int menuId;
    private int selectedItem;

    private static int status;
    private static int selection;
    private static char letters[];
    private static byte mode = -1;
    private static int fontSize;
    private static int animTick;
    private static int footerIndex;
    private static int headerIndex;
    private static int images[] = new int[76];
    private static int lineHeight;
    private static byte count;
    private static int[][] layouts;
    private static byte labelIndex;
    private static String[][] labels = new String[16][];
    private static String[] lines;
    private static int highlight;

    private static String[] altLines;
    private static int lastAction = -1;
    private static String[][] entries;
    private static String[] detailLines;
    private static int columnStep;
    private static int rowStep;
    private static int activeLetter;
    private static int[] rowCoords;
    private static int titleImageIndex = -1;
    private static byte deltaA;
    private static byte deltaB;
    private static int spinner;
    private static Image titleImage;

    /**
     * Paints one frame for the current screenState. The clip is reset to the full 352x416 screen
     * first because the helpers and the loading bar narrow it. Screen state 0, or any state with
     * bit 0x10000000 set, shows only the loading bar and returns before the font is selected.
     */
    private synchronized void renderFrame(Graphics graphics)
    {
        graphics.setClip(0, 0, 352, 416);
        if ((screenState & 268435456) != 0 || screenState == 0)
        {
            // loading indicator: a moving gradient inside a framed bar
            int offset = spinner++ % 14 * 10;
            graphics.setColor(-16777216);
            graphics.fillRect(132, 385, 88, 11);
            // The clip is one pixel inside the black bar, so gradient cells that slide past either
            // end are cut off.
            graphics.setClip(133, 385, 86, 11);
            int colors[] = {-16777116, -13814910, -10918240, -7956035, -5059365, -2097159};
            for (int n = 0; n < 6; n++)
            {
                graphics.setColor(colors[n]);
                // Cell n sits n*10 pixels left of the leading cell, so the colours fade from the
                // leading edge backwards. Cells that start left of 133 are clipped.
                graphics.fillRect(offset + 132 - n * 10, 386, 9, 9);
            }
            graphics.setColor(-16774846);
            // The clip is widened again before the border is drawn. Without this, the rectangle
            // drawn at 131 to 220 would be clipped away by the inner clip.
            graphics.setClip(131, 384, 90, 13);
            graphics.drawRect(131, 384, 89, 12);
            return;
        }
        selectFont(graphics, fontSize);
        // Pause flag bit 16 replaces the whole screen with centred text lines. If lines is null,
        // only the black fill is drawn.
        if ((pauseFlags & 16) != 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            int h = getFontHeight(fontSize);
            for (int i = 0; lines != null && i < lines.length; i++)
                drawText(graphics, lines[i], 176, (416 - lines.length * h >> 1) + i * h, 3, -1);

        }
        else
        {
            switch (screenState)
            {
            default:
                break;

            case 2: // 2
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 352, 416);
                drawSpriteAligned(graphics, titleImageIndex, 0, 0, 176, 208, 3);
                break;

            case 12: // 12
                renderScene(graphics);
                break;

            case 4: // 4
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 352, 416);
                drawSpriteAligned(graphics, titleImageIndex, 0, 0, 176, 208, 3);
                break;

            case 6: // 6
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 352, 416);
                break;

                
            case 5: // 5
                int y = 0;
                lineHeight = getFontHeight(fontSize);
                // Menus 4, 25 and 27 draw their plain items as stretched rows that run past the
                // right screen edge.
                boolean fullWidth = menuId == 4 || menuId == 25 || menuId == 27;
                
                // Draw header/background panel for selected menus
                if (menuId == 25 || menuId == 27 || menuId == 26)
                {
                    // draw full panel background
                    renderScene(graphics);
                    // These menus draw the scene behind them, and content begins 22 pixels down
                    // instead of under a banner.
                    y += 22;
                }
                else
                {
                // clear screen to background color
                graphics.setColor(8169964);
                graphics.fillRect(0, 0, 352, 416);
                
                // draw title/banner if buffer present
                if (buffer != null && buffer[2] != 2 && images[9] != 0)
                {
                    drawSpriteFrame(graphics, images[9], 0, 176, 6, 17);
                    // The banner adds a 6-pixel gap above and below its own height to the running
                    // y.
                    y += 6 + getBorderHeight(images[9]) + 6;
                }
                }
                // The buffer layout as read here: index 2 holds the section type. Records start at
                // index 3. Each record's first word holds its kind in the top byte and its own
                // length in the low byte, and pos advances by that length. A record whose low byte
                // is 0 would never advance the loop.
                if (buffer != null)
                {
                    // first pass: find which scroll arrows the section needs
                    boolean showRightArrow = false;
                    boolean showLeftArrow = false;
                    // This first pass must finish before the drawing pass, because the arrows are
                    // drawn with the 0x01000000 header record. That record may come before the
                    // 0x04000000 records that decide them.
                    for (int pos = 3; pos < buffer.length; pos += buffer[pos] & 0xff)
                    {
                        if ((buffer[pos] & 0xff000000) == 67108864)
                        {
                            // For a 0x04000000 record, a value of 1 in the second word means
                            // content continues to the right. Any other value means it continues
                            // to the left.
                            if (buffer[pos + 1] == 1)
                                showRightArrow = true;
                            else
                                showLeftArrow = true;
                        }
                    }
                    // itemIndex counts every record, including non-selectable ones. selectedItem
                    // is compared against this same count.
                    int itemIndex = 0;
                    // main section rendering loop - iterate commands inside buffer
                    for (int pos = 3; pos < buffer.length; pos += buffer[pos] & 0xff)
                    {
                        int advance = 0;

                        // The section backdrop is drawn only once, before the first record, so all
                        // record content lands on top of it.
                        if (itemIndex == 0)
                        {
                            // draw background panel behind section based on section type
                            if (buffer[2] == 4)
                                drawPanel(graphics, 24, 89, 304, 260, 26);
                            else if (buffer[2] == 5)
                            {
                                // Type 5 sections use a box that is four text lines plus 48 pixels
                                // tall, centred vertically.
                                int panelHeight = 4 * lineHeight + 48;
                                drawPanel(graphics, 24, 416 - panelHeight >> 1, 304, panelHeight, 26);
                            }
                        }
                        switch (buffer[pos] & 0xff000000)
                        {
                        default:
                            break;

                        case 33554432: // 0x02000000
                        {
                            // Menu 20's record -1002 shows titleImage when it is loaded. Otherwise
                            // it falls back to the label text. If neither exists, it draws nothing
                            // and does not advance.
                            if (menuId == 20 && buffer[pos + 1] == -1002)
                            {
                                if (titleImage != null)
                                {
                                    graphics.drawImage(titleImage, 352 - titleImage.getWidth() >> 1, y, 20);
                                    advance = titleImage.getHeight();
                                }
                                else if (labels[buffer[pos + 2]] != null)
                                {
                                    advance = labels[buffer[pos + 2]].length * lineHeight + 1;
                                    drawTextLines(graphics, labels[buffer[pos + 2]], 176, y, 17, lineHeight);
                                }
                            }
                            else
                            {
                                advance = labels[buffer[pos + 2]].length * lineHeight + 1;
                                if (buffer[2] == 5)
                                {
                                    int panelHeight = 4 * lineHeight + 48;
                                    // In type 5 sections the text is centred both in the screen
                                    // and inside the panel drawn for itemIndex 0, which has the
                                    // same height. The running y is overwritten here.
                                    y = (416 - panelHeight >> 1) + (panelHeight - advance >> 1); 
                                }
                                drawTextLines(graphics, labels[buffer[pos + 2]], 176, y, 17, lineHeight);
                            }
                        }
                        break;

                        case 16777216: // 0x01000000
                        {
                            // The fourth word packs two values. The low byte is a frame style,
                            // where 255 means no header frame. The next byte is passed to
                            // drawPanelFrame.
                            int lowByte = buffer[pos + 3] & 0xff;
                            int highByte = buffer[pos + 3] >> 8 & 0xff;
                            if (lowByte != 255)
                            {
                                // The header frame always sits at y 22, whatever was drawn before
                                // it.
                                y = 22;
                                int unused = 0;
                                advance = drawPanelFrame(graphics, null, highByte, 16, y, lowByte, 5);
                                if (showRightArrow)
                                    drawSpriteAligned(graphics, images[32], 0, 7, 0 + (351 - absValue(animTick % 6 - 3)), 37, 10);
                                if (showLeftArrow)
                                    drawSpriteAligned(graphics, images[32], 0, 3, 0 + (335 + absValue(animTick % 6 - 3)), 37, 10);
                            }
                            if (buffer[2] == 2)
                            {
                                drawPanel(graphics, 12, 60, 328, 300, 26);
                                y = 72;
                                int unused = 0;
                                // Menu 14, after action 1310720 or 2097152, shows the string 247 +
                                // count instead of the record's label. Menu 13 shows no caption at
                                // all.
                                if (menuId == 14 && (lastAction == 1310720 || lastAction == 2097152))
                                    drawText(graphics, readString2(247 + count), 28, y, 20, -1);
                                else if (menuId != 13)
                                    drawText(graphics, labels[buffer[pos + 2]][0], 28, y, 20, -1);
                                advance = lineHeight + 1;
                            }
                        }
                        break;

                        case 50331648: // 0x03000000
                        {

                            // Bits 8 to 23 of the record word choose the option style. They are
                            // tested in order, so the first matching bit wins.
                            int flags = buffer[pos] & 0xffff00;
                            int labelY = y + 15;
                            // The fourth word's low 16 bits select a bit in status. That bit
                            // decides whether the option shows string 12 or string 13.
                            int enabled = (status & 1 << (buffer[pos + 3] & 0xffff)) == 0 ? 0 : 1;
                            String stateText = enabled == 1 ? readString2(12) : readString2(13);
                            String label = labels[buffer[pos + 2]][0];
                            if ((flags & 0xb000) != 0)
                            {
                                // on/off option
                                drawPanelFrame(graphics, stateText, -1, 176, y, 1 - enabled, 2);
                                advance = 34;
                                drawTiledRow(graphics, 16, y, 160, itemIndex == selectedItem, false);
                                drawText(graphics, label, 96, labelY, 3, -1);
                                if (itemIndex == selectedItem)
                                {
                                    drawSpriteAligned(graphics, images[32], 0, 7, 166 - absValue(animTick % 6 - 3), y + 15, 10);
                                    drawSpriteAligned(graphics, images[32], 0, 3, 26 + absValue(animTick % 6 - 3), y + 15, 6);
                                }
                            }
                            else if ((flags & 0x200) != 0)
                            {
                                // The selection word packs a toggle in bit 8 and a 0-based number
                                // in its low byte. The number is shown 1-based.
                                int toggle = selection >> 8 & 1;
                                drawPanelFrame(graphics, readString2(toggle + 47), -1, 176, y, toggle, 2);
                                advance = 34;
                                drawTiledRow(graphics, 16, y, 164, itemIndex == selectedItem, false);
                                drawText(graphics, label, 98, labelY, 3, -1);
                                if (itemIndex == selectedItem)
                                {
                                    drawSpriteAligned(graphics, images[32], 0, 7, 170 - absValue(animTick % 6 - 3), y + 15, 10);
                                    drawSpriteAligned(graphics, images[32], 0, 3, 26 + absValue(animTick % 6 - 3), y + 15, 6);
                                }
                            }
                            else if ((flags & 0x400) != 0)
                            {
                                int number = selection & 0xff;
                                // The frame style cycles through 0 to 2 as the number grows.
                                drawPanelFrame(graphics, "" + (number + 1), -1, 176, y, number % 3, 3);
                                advance = 34;
                                drawTiledRow(graphics, 16, y, 164, itemIndex == selectedItem, false);
                                drawText(graphics, label, 98, labelY, 3, -1);
                                if (itemIndex == selectedItem)
                                {
                                    drawSpriteAligned(graphics, images[32], 0, 7, 170 - absValue(animTick % 6 - 3), y + 15, 10);
                                    drawSpriteAligned(graphics, images[32], 0, 3, 26 + absValue(animTick % 6 - 3), y + 15, 6);
                                }
                            }
                            else if ((flags & 0x10000) != 0)
                            {

                                // signed numeric value
                                drawPanelFrame(graphics, (deltaA > 0 ? "+" : "") + deltaA, -1, 176, y, 0, 1);
                                advance = 34;
                                drawTiledRow(graphics, 16, y, 160, itemIndex == selectedItem, false);
                                drawText(graphics, label, 96, labelY, 3, -1);
                                if (itemIndex == selectedItem)
                                {
                                drawSpriteAligned(graphics, images[32], 0, 7, 166 - absValue(animTick % 6 - 3), y + 15, 10);
                                drawSpriteAligned(graphics, images[32], 0, 3, 26 + absValue(animTick % 6 - 3), y + 15, 6);
                                }
                            }
                            else if ((flags & 0x20000) != 0)
                            {

                                // signed numeric value
                                drawPanelFrame(graphics, (deltaB > 0 ? "+" : "") + deltaB, -1, 176, y, 0, 1);
                                advance = 34;
                                drawTiledRow(graphics, 16, y, 160, itemIndex == selectedItem, false);
                                drawText(graphics, label, 96, labelY, 3, -1);

                                if (itemIndex == selectedItem)
                                {
                                drawSpriteAligned(graphics, images[32], 0, 7, 166 - absValue(animTick % 6 - 3), y + 15, 10);
                                drawSpriteAligned(graphics, images[32], 0, 3, 26 + absValue(animTick % 6 - 3), y + 15, 6);
                                }
                            }
                            else if ((flags & 0x800) != 0)
                            {

                                // seven-character entry field with cursor
                                y += 6;
                                labelY += 6;
                                // The text is centred vertically in the 30-pixel field.
                                int textY = y + (30 - lineHeight >> 1);
                                int x = 274;
                                drawPanelFrame(graphics, null, -1, 176, y, 0, 0);
                                advance = 34;
                                drawTiledRow(graphics, 16, y, 160, itemIndex == selectedItem, false);
                                drawText(graphics, label, 96, labelY, 3, -1);
                                int totalWidth = 0;
                                int spaceWidth = charAdvance(fontSize, ' ');
                                // first pass measures the text, second pass draws it centred
                                for (int pass = 0; pass < 2; pass++)
                                {
                                    if (pass == 1)
                                        x -= totalWidth >> 1;
                                    // This assumes letters holds at least 7 characters and
                                    // activeLetter lies in 0 to 6.
                                    for (int charIdx = 0; charIdx < 7; charIdx++)
                                    {
                                        int charWidth = charAdvance(fontSize, letters[charIdx]);
                                        if (pass == 0)
                                        {
                                            totalWidth += charWidth;
                                            continue;
                                        }
                                        if (charIdx != activeLetter)
                                            graphics.setColor(8169964);
                                        else
                                            graphics.setColor(-1);
                                        if (letters[charIdx] != ' ')
                                            drawFormattedText(graphics, null, letters, charIdx, 1, x, textY, 20, -1);
                                        else if (charIdx == activeLetter && (animTick & 3) < 2 || charIdx != activeLetter)
                                            graphics.drawLine(x + 1, textY + lineHeight, (x + spaceWidth) - 2, textY + lineHeight);
                                        // (animTick & 3) < 2 makes the cursor underline blink on
                                        // for 2 ticks and off for 2.
                                        if (charIdx == activeLetter && (animTick & 3) < 2)
                                            graphics.drawLine(x, textY + lineHeight, (x + charWidth) - 2, textY + lineHeight);
                                        if (charIdx == activeLetter)
                                        {
                                            drawSpriteAligned(graphics, images[32], 0, 0, x + (charWidth + 1 >> 1) - 1, textY - 3, 33);
                                            drawSpriteAligned(graphics, images[32], 0, 6, x + (charWidth + 1 >> 1) - 1, y + 34 - 1, 17);
                                        }
                                        if (charIdx == 0 && activeLetter > 0)
                                            drawSpriteAligned(graphics, images[32], 0, 3, x - 3, textY + (lineHeight >> 1), 10);
                                        // The right arrow appears only when the first letter is
                                        // filled in. This keeps the cursor from moving past an
                                        // empty name start.
                                        if (charIdx == 6 && activeLetter < 6 && letters[0] != ' ')
                                            drawSpriteAligned(graphics, images[32], 0, 7, x + charWidth + 2, textY + (lineHeight >> 1), 6);
                                        x += charWidth;
                                    }

                                }

                            }
                            else
                            {

                                // plain menu item
                                drawTiledRow(graphics, 16, y, 320, itemIndex == selectedItem, fullWidth);
                                advance = 36;
                                drawText(graphics, labels[buffer[pos + 2]][0], 176, y + 15, 3, -1);
                            }
                        }
                        break;

                        case 83886080: // 0x05000000
                        {
                            if ((buffer[pos] & 0x1000) != 0)
                            {
                                drawSpriteFrame(graphics, images[34], 0, 28, y, 20);
                                y += 99;
                                drawText(graphics, labels[buffer[pos + 2]][0], 28, y, 20, -1);
                                y += 24;
                                int boxHeight = lineHeight * 3 + 48;
                                drawListBox(graphics, 32, y, 288, boxHeight, -1, true);
                                y += 24 + lineHeight + boxHeight;
                            }
                            else if ((buffer[pos] & 0x2000) != 0)
                            {
                                drawSpriteFrame(graphics, images[34], 0, 28, y, 20);
                                y += 99;
                                drawText(graphics, entries[labelIndex][1], 28, y, 20, -1);
                                y += 24;
                                int boxHeight = lineHeight * 3 + 48;
                                drawListBox(graphics, 32, y, 288, boxHeight, -1, false);
                                y += 24 + lineHeight + boxHeight;
                            }
                            else if ((buffer[pos] & 0x20000) != 0)
                            {
                                drawSpriteFrame(graphics, images[35], 0, 28, y, 20);
                                y += 103;
                                drawListBox(graphics, 32, y, 288, (lineHeight << 2) + 48, -1, true);

                            }
                            else if ((buffer[pos] & 0x80000) != 0)
                            {
                                // This box is anchored above y 360 instead of following the
                                // running y.
                                int boxHeight = 1 * lineHeight + 48;
                                drawListBox(graphics, 32, 360 - (boxHeight + 5), 288, boxHeight, -1, true);
                                y += boxHeight;
                            }
                            else if ((buffer[pos] & 0x100000) != 0)
                            {
                                drawSpriteFrame(graphics, images[34], 0, 28, y, 20);
                                y += 123;
                                int boxHeight = lineHeight * 3 + 48;
                                drawListBox(graphics, 32, y, 288, boxHeight, -1, true);
                                y += 24 + lineHeight + boxHeight;
                            }
                            else if ((buffer[pos] & 0x4000) != 0)
                            {
                                int rowsHeight = lineHeight << 2;
                                int unused = 0;

                                drawText(graphics, readString2(43), 32, 72, 20, -1);

                                // highlight the selected cell of the grid
                                int digitWidth = charAdvance(fontSize, '0');
                                graphics.setColor(-15309823);
                                // The highlight x uses four digit widths per column, centred on
                                // the width of the first detail line. The y uses one line per row
                                // below a two-line header.
                                graphics.fillRect(32 + columnStep * (digitWidth << 2) - 1 + (288 - digitWidth * (detailLines[0].length() - 1) >> 1), y + rowStep * lineHeight + 24 + (lineHeight << 1) + 2 - 20, 23, 20);

                                drawCalendarRows(graphics, 32, y, 288);
                                y += rowsHeight;
                            }
                            else if ((buffer[pos] & 0x808000) != 0)
                            {
                                boolean isFirst = (buffer[pos] & 0x800000) != 0;
                                // Mode -1 uses the layout and sprite count given by count. Any
                                // other mode uses entry 12.
                                byte layoutIndex = mode == -1 ? count : 12;
                                int boxY = y;
                                int baseOffset = 0;
                                int slideX = 0;
                                int filled = layouts[layoutIndex][isFirst ? 0 : 1];
                                String text[] = labels[buffer[pos + 2]];
                                if (highlight != 0)
                                {
                                    // For highlight, bits 16 to 23 name the animated slot: slots 1
                                    // to 4 belong to the first box and 5 to 8 to the second. The
                                    // low byte is the animation phase, and it must be above 1 to
                                    // have any effect.
                                    int slot = highlight >> 16 & 0xff;
                                    if ((isFirst && slot >= 1 && slot <= 4 || !isFirst && slot >= 5 && slot <= 8) && (highlight & 0xff) > 1)
                                    {
                                        if ((highlight & 0xff) < 16)
                                        {
                                            filled--;
                                            text = altLines;
                                        }
                                        else if ((highlight & 0xff) < 32)
                                        {
                                            // Phases 16 to 31 slide the box out to the right.
                                            // Phases 32 to 47 slide it back. For example, phase 24
                                            // gives (8*352) >> 4 = 176 pixels. Phases 2 to 31 also
                                            // swap in altLines.
                                            slideX = ((highlight & 0xff) - 16) * 352 >> 4;
                                            filled--;
                                            text = altLines;
                                        }
                                        else if ((highlight & 0xff) < 48)
                                        {
                                            slideX = (48 - (highlight & 0xff)) * 352 >> 4;
                                            filled--;
                                        }
                                        else if ((highlight & 0xff) > 48 && (highlight >> 1 & 1) == 0)
                                            filled--;
                                    }
                                }
                                drawPanel(graphics, 32 + slideX + baseOffset, boxY, 288, 116, 27);
                                int lineCount = text.length;
                                // This centres the text and the icon row, counted as one extra
                                // line, in the 116-pixel box.
                                boxY += (116 - (lineCount + 1) * lineHeight >> 1) + 0;
                                drawTextLines(graphics, text, 32 + baseOffset + slideX + 12, boxY, 20, lineHeight);
                                boxY += lineCount * lineHeight;
                                int iconX = 32 + baseOffset + slideX + 12;
                                for (int n = 0; n < 5; n++)
                                    drawSpriteFrame(graphics, images[n <= filled ? 72 : 71], 0, iconX + n * 19, boxY, 20);

                                advance = 118;
                            }
                            else if ((buffer[pos] & 0x10000) != 0)
                            {
                                // two black rows of up to six sprites each
                                graphics.setColor(0);
                                graphics.fillRect(27, y, 298, 99);
                                graphics.fillRect(27, y + 99 + 8, 298, 99);
                                int x = 27;
                                y += 99;
                                // The anchor 36 places the sprites by their bottom edge. After the
                                // sixth sprite, the next ones wrap to the second black row, 107
                                // pixels lower.
                                for (int n = 0; n < (mode == -1 ? count : 12); n++)
                                {
                                    drawSpriteFrame(graphics, images[n + 44], 0, x, y, 36);
                                    x += getBorderWidth(images[n + 44]);
                                    if (n == 5)
                                    {
                                        x = 27;
                                        y += 107;
                                    }
                                }

                            }
                        }
                        break;

                        case 100663296: // 0x06000000
                        {
                            // The first two entries of entries[0] are not list rows.
                            int rows = entries[0].length - 2;
                            int wanted = 48 + rows * lineHeight;
                            if (menuId == 5)
                                wanted += 14;

                            int boxHeight;
                            if ((buffer[pos] & 0x4000) != 0)
                            {
                                // The box is capped at the space left below y, minus the 85 pixels
                                // reserved in this branch, and then centred in that space.
                                boxHeight = min(wanted, 416 - (y + 48) - lineHeight - ((buffer[pos] & 0x4000) != 0 ? 85 : 0));
                                y += (416 - (y + 48) - boxHeight >> 1) - 20;

                            }
                            else
                            {
                                boxHeight = lineHeight * 6 + 48;
                                // This bottom-anchored box ends 5 pixels above y 349.
                                y = 349 - boxHeight - 5;
                            }

                            drawListBox(graphics, 32, y, 288, boxHeight, -1, false);

                            if ((buffer[pos] & 0x10000) != 0)
                                drawText(graphics, labels[buffer[5]][0], 56, y - lineHeight - 1, 20, -1);
                            else
                                drawText(graphics, entries[labelIndex][1], 56, y - lineHeight - 1, 20, -1);

                            if ((buffer[pos] & 0xa000) != 0)
                            {
                                drawSpriteAligned(graphics, images[32], 0, 3, 294 + absValue(animTick % 6 - 3), y - 3, 36);
                                drawSpriteAligned(graphics, images[32], 0, 7, 320 - absValue(animTick % 6 - 3), y - 3, 40);
                            }

                            advance = boxHeight + 6;
                            if ((buffer[pos] & 0x4000) != 0)
                            {
                            }
                        }
                        break;
                        }
                        // Every record type advances y by its own height. Types that set y
                        // directly leave advance at 0 unless they set it.
                        y += advance;
                        itemIndex++;
                    }

                    if (menuId == 22 || menuId == 21)
                    {

                        int freeHeight = 416 - (122 + getBorderHeight(images[1]));
                        // rowCoords holds two sprites per number: index (number*2 + toggle). For
                        // example, number 3 with the toggle set gives index 7.
                        int sprite = rowCoords[((selection & 0xff) << 1) + (selection >> 8 & 1)];
                        int spriteHeight = getBorderHeight(sprite);

                        // The bar is placed 17 pixels above the bottom edge of the inner panel,
                        // centred on the sprite.
                        int barY = 118 + (freeHeight >> 1) + (spriteHeight >> 1) - 22 + 5;

                        drawPanel(graphics, 99, 118 + (freeHeight >> 1) - (spriteHeight >> 1), 154, spriteHeight + 20, 26);
                        drawPanel(graphics, 119, 118 + (freeHeight >> 1) - (spriteHeight >> 1) + 10, 114, spriteHeight, 27);

                        // The full clip is restored in case the panels narrowed it.
                        graphics.setClip(0, 0, 352, 416);

                        graphics.setColor(-12817047);
                        graphics.fillRect(124, barY, 104, 20);
                        graphics.drawLine(125, barY + 22 - 2, 225 + 1, barY + 22 - 2);
                        graphics.drawLine(126, barY + 22 - 1, 225, barY + 22 - 1);

                        drawSpriteFrame(graphics, sprite, 0, 176, 118 + (freeHeight >> 1), 3);

                    }

                }
                drawFooter(graphics);
                break;

            }
        }
    }

    private void drawFooter(Graphics graphics)
    {
        // tile the footer separator across the screen
        for (int x = 0; x < 352; x += 8)
        {
            drawSpriteFrame(graphics, images[5], 0, x, 375, 20); // 5 - line
        }
        // draw the bottom-right icon if present
        if (titleText != null && headerIndex >= 0)
        {
            // The header icon index must be a valid index into images and is ignored when
            // negative. It is drawn only while titleText is set.
            drawSpriteFrame(graphics, images[headerIndex], 0, 330, 412, 40);
        }
        // draw the bottom-left icon if present
        if (messageText != null && footerIndex >= 0)
        {
            drawSpriteFrame(graphics, images[footerIndex], 0, 22, 412, 36);
        }
    }

    /**
     * Draws a 52-pixel left cap, then 9-pixel middle tiles, then a right cap whose right edge is
     * at x + width. This assumes the caps are 52 and 63 pixels wide. images[10..12] are the normal
     * set and images[13..15] the selected set.
     */
    private void drawTiledRow(Graphics graphics, int x, int y, int width, boolean selected, boolean stretch)
    {
        // selected rows use the next sprite set
        int base = 10;
        if (selected)
            base += 3;
        int px = x;
        if (stretch)
            width = 352 - x + 63 + 1;
        drawSpriteFrame(graphics, images[base], 0, px, y, 20);
        px += 52;
        // For example, x 16 and width 320 give tiles from x 68 while px < 273. The last tile
        // starts at 266.
        for (; px < (width + x) - 63; px += 9)
            drawSpriteFrame(graphics, images[base + 1], 0, px, y, 20);

        if (px < 352)
            drawSpriteFrame(graphics, images[base + 2], 0, (width + x) - 63, y, 20);
    }

}
