import java.util.Calendar;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private Graphics g;
    private static byte[] resourceData;
    private static byte[] resourceIndex;
    private int[][] intTables;
    private static int[] tableOffsets;
    private static int[] tableLengths;
    private static Font[] fonts = new Font[2];
    private static int[] fontColors = new int[2];
    private static int fontToUse = -1;
    // Audio header magic numbers with their masks: "#!AM", MP3 frame sync, "MThd", "RIFF"
    private int[] audioSignatures = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1};
    private int[] channelValues = new int[12];
    private int[] channelStates = new int[12];
    public MainMIDlet midlet;
    private static int gameState;
    private static int optionFlags = 1;
    private static String statusMessage;
    private static int frameCount;
    private int[] loadedResources;
    private int menuIndex;
    private static int cursorX;
    private static int cursorY;
    private static int selection;
    private static int lastSelection = -1;
    private static int currentTrack = -1;
    private static int messageFont;
    private static int splashTimer;
    private static int splashCount;
    private static int scrollMode;
    private static int[] spriteIds = new int[76];
    private static short[] shortValues;
    private static int lineHeight;
    private static int queuedAction = -1;
    private static int scrollAngle;
    private static int scrollPos;
    private static int scrollPeak;
    private static int scrollBase;
    private static boolean paused;
    private static int pauseFlags;
    private static byte gameIndex;
    private static String monthName;
    private static int day;
    private static int month;
    private static int year;
    private static byte operatorMode;
    private static Image operatorLogo;
    private static String[] operatorMessage;
    private static String[] operatorPrompt;
    private static String operatorMenu;
    private static String operatorUrl;

    private void drawText(Graphics graphics, String text, char[] chars, int offset, int length, int x, int y, int anchor, int spacing) {
        // Rows outside -104..520 are skipped entirely, so text far off screen costs nothing and
        // nothing is drawn.
        if (y >= -104 && y <= 520) {
            // Vertical centering and bottom alignment are resolved here, drawing then uses TOP
            if ((anchor & 0x22) != 0) {
                int height = fontHeight(fontToUse);
                if ((anchor & 2) != 0) {
                    y -= height >> 1;
                } else if ((anchor & 0x20) != 0) {
                    y -= height;
                }
                anchor = (anchor & ~0x22) | 0x10;
            }
            graphics.setColor(fontColors[fontToUse]);
            // Every string is pushed down 5 pixels from the requested position, after anchor
            // resolution, so callers pass the unshifted y.
            y += 5;
            if (spacing != -1) {
                // Fixed pitch: every character advances by the same spacing
                if ((anchor & 9) != 0) {
                    // The block width is length times spacing, e.g. 4 characters at spacing 10
                    // span 40 pixels, so centring moves x left by 20.
                    int width = length * spacing;
                    if ((anchor & 1) != 0) {
                        x -= width >> 1;
                    } else if ((anchor & 8) != 0) {
                        x -= width;
                    }
                }
                int n = 0;
                while (n < length) {
                    // Each character is drawn with TOP|LEFT (20) because horizontal anchoring has
                    // already been applied to x.
                    graphics.drawChar(text != null ? text.charAt(offset + n) : chars[offset + n], x, y, 20);
                    n++;
                    x += spacing;
                }
                return;
            }
            if (text != null) {
                // The ligatures \u009c and \u008c are drawn as two overlapping letters
                int lowerLigature = text.indexOf(156);
                int upperLigature = text.indexOf(140);
                int start = 0;
                if (lowerLigature != -1 || upperLigature != -1) {
                    // Only the nearer ligature is kept each round; the other index is cleared so
                    // the loop handles one ligature at a time in text order.
                    if (lowerLigature > -1 && (lowerLigature < upperLigature || upperLigature == -1)) {
                        upperLigature = -1;
                    } else {
                        lowerLigature = -1;
                    }
                    // Bottom alignment here subtracts lineHeight rather than the font height used
                    // above; the 0x20 bit is normally already cleared by then.
                    if ((anchor & 0x20) != 0) {
                        y -= lineHeight;
                    }
                    // Masking with 0xd keeps HCENTER (1), RIGHT (8) and LEFT (4); only the first
                    // two shift x, measured with stringWidth over the whole text.
                    switch (anchor & 0xd) {
                        case 1:
                            x -= stringWidth(fontToUse, text) >> 1;
                            break;
                        case 8:
                            x -= stringWidth(fontToUse, text);
                            break;
                        default:
                            break;
                    }
                    while (lowerLigature != -1 || upperLigature != -1) {
                        if (lowerLigature != -1) {
                            graphics.drawString(text.substring(start, lowerLigature), x, y, 20);
                            x += stringWidth(fontToUse, text.substring(start, lowerLigature));
                            graphics.drawString("c", x, y, 20);
                            // The second letter overlaps the first by 3 pixels for the lower-case
                            // ligature; charWidth must use the same 3 or measured widths drift.
                            x += charWidth(fontToUse, 'c') - 3;
                            graphics.drawString("e", x, y, 20);
                            x += charWidth(fontToUse, 'e');
                            start = lowerLigature + 1;
                            lowerLigature = text.indexOf(156, start);
                            upperLigature = text.indexOf(140, start);
                        } else {
                            graphics.drawString(text.substring(start, upperLigature), x, y, 20);
                            x += stringWidth(fontToUse, text.substring(start, upperLigature));
                            graphics.drawString("C", x, y, 20);
                            // The upper-case ligature overlaps by 2 pixels, matching the -2 in
                            // charWidth.
                            x += charWidth(fontToUse, 'C') - 2;
                            graphics.drawString("E", x, y, 20);
                            x += charWidth(fontToUse, 'E');
                            start = upperLigature + 1;
                            lowerLigature = text.indexOf(156, start);
                            upperLigature = text.indexOf(140, start);
                        }
                        if (lowerLigature > -1 && (lowerLigature < upperLigature || upperLigature == -1)) {
                            upperLigature = -1;
                            continue;
                        }
                        lowerLigature = -1;
                    }
                    // After the last ligature the remaining tail, possibly empty, is drawn from
                    // start to the end.
                    graphics.drawString(text.substring(start, text.length()), x, y, 20);
                    return;
                }
                graphics.drawString(text, x, y, anchor);
            } else {
                // Character-array text is not pre-aligned, so the anchor is passed through and
                // every glyph, ligature halves included, advances x by its own width.
                for (int n = offset; n < offset + length; n++) {
                    if (chars[n] == '\u009c') {
                        graphics.drawChar('c', x, y, anchor);
                        x += charWidth(fontToUse, 'c') - 3;
                        graphics.drawChar('e', x, y, anchor);
                        x += charWidth(fontToUse, 'e');
                    } else if (chars[n] == '\u008c') {
                        graphics.drawChar('C', x, y, anchor);
                        x += charWidth(fontToUse, 'C') - 2;
                        graphics.drawChar('E', x, y, anchor);
                        x += charWidth(fontToUse, 'E');
                    } else {
                        graphics.drawChar(chars[n], x, y, anchor);
                        x += charWidth(fontToUse, chars[n]);
                    }
                }
            }
            return;
        }
    }

    /**
     * Returns the drawn width of one character, counting a ligature as both letters minus their
     * overlap, e.g. width('c') + width('e') - 3.
     */
    private static int charWidth(int font, char c) {
        int extra = 0;
        if (c == '\u009c') {
            extra = -3 + fonts[font].charWidth('e');
            c = 'c';
        } else if (c == '\u008c') {
            extra = -2 + fonts[font].charWidth('E');
            c = 'C';
        }
        return fonts[font].charWidth(c) + extra;
    }

    private int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    private void initDate() {
        Calendar calendar = Calendar.getInstance();
        // Day is kept zero-based, unlike the one-based calendar value, while the month is already
        // zero-based and picks text 54 + month.
        day = calendar.get(Calendar.DAY_OF_MONTH) - 1;
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
        monthName = getText(54 + month);
    }

    private void loadOperatorSettings() {
        try {
            operatorMode = (byte) Integer.parseInt(readAppProperty("Operator-Mode"));
        } catch (Exception e) {
            // missing or malformed value: the mode stays as it was
        }
        operatorMessage = loadStringList("Operator-Message");
        operatorPrompt = loadStringList("Operator-Prompt");
        operatorMenu = decodeUnicodeEscapes(readAppProperty("Operator-Menu"));
        operatorUrl = readAppProperty("Operator-URL");
    }

    private void loadOperatorLogo() {
        String img = readAppProperty("Operator-Logo");
        if (img != null) {
            // Property paths without a leading slash get one so createImage resolves them from the
            // jar root; an empty value would throw here.
            if (img.charAt(0) != '/') {
                img = "/" + img;
            }
        } else {
            img = "/gmg.png";
        }

        try {
            // A missing or unreadable image leaves operatorLogo unchanged, so callers must cope
            // with null.
            operatorLogo = Image.createImage(img);
        } catch (Exception e) {
        }
    }

    private String[] loadStringList(String code) {
        String ret[] = null;
        String str = readAppProperty(code);
        if (str != null) {
            str = decodeUnicodeEscapes(str);
            if (str != null) {
                // Decoded text is wrapped to 240 pixels using the message font; a malformed escape
                // yields null and so no list.
                ret = splitText(str, messageFont, 240);
            }
        }
        return ret;
    }

    // Looks up the property plainly, then with the game's suffix, then with "-gn"
    private String readAppProperty(String base) {
        String ret = null;
        String code = null;
        try {
            ret = midlet.getAppProperty(base);
            if (ret == null) {
                // A negative gameIndex falls back to string 0 for the suffix.
                code = base + "-" + readString(gameIndex < 0 ? 0 : (int) gameIndex);
                ret = midlet.getAppProperty(code);
                if (ret == null) {
                    code = base + "-gn";
                    ret = midlet.getAppProperty(code);
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    private static String decodeUnicodeEscapes(String str) {
        if (str == null) {
            return null;
        }
        int i = 0;
        int len = str.length();
        char result[] = new char[len];
        int j = 0;
        try {
            while (i < len) {
                char c = str.charAt(i);
                if (c == '\\' && i + 6 <= len && str.charAt(i + 1) == 'u') {
                    c = (char) Integer.parseInt(str.substring(i + 2, i + 6), 16);
                    result[j++] = c;
                    i += 6;
                } else {
                    result[j++] = c;
                    i++;
                }
            }
        } catch (Exception e) {
            result = null;
        }
        String ret = null;
        if (result != null) {
            // The decoded text is never longer than the input, so j characters of the buffer are
            // used.
            ret = new String(result, 0, j);
        }
        return ret;
    }

    private void initGlyphTable(int i)
    {
        if (i == 12)
        {
            spriteIds[71] = loadSprite(104, -1, 1, true);
            spriteIds[72] = loadSprite(106, -1, 1, true);
            return;
        }
        // Index -1 passes this test but loads nothing; only 9 fills slots 44 onward.
        if (i == 9 || i == -1)
        {
            if (i == 9)
            {
                int[] aux = readIntArray(103);
                for (int j = 0; j < aux.length; j++)
                {
                    if (aux[j] != -1)
                    {
                        // Table 103 entries of -1 mark empty slots and are stored as -1 instead of
                        // loading a sprite.
                        spriteIds[j + 44] = loadSprite(aux[j], -1, 1, false);
                    }
                    else
                    {
                        spriteIds[j + 44] = -1;
                    }
                }
            }
        }
    }

    private void switchTrack(int track) {
        if (track == -1) {
            return;
        }
        // With option bit 0x10 set the same track is restarted rather than left playing.
        if (currentTrack != track || (optionFlags & 0x10) != 0) {
            stopSoundsById(currentTrack);
            playSound(track, 0, 0);
            currentTrack = track;
        }
    }

    private void stopTrack() {
        if (currentTrack == -1) {
            return;
        }
        stopSoundsById(currentTrack);
        currentTrack = -1;
    }

    private synchronized void updateTimers(long elapsed)
    {
        // The splash timer accumulates milliseconds and acts once it reaches 2000, i.e. every two
        // seconds.
        if (gameState == 2 && (splashTimer = (int) (splashTimer + elapsed)) >= 2000)
        {
            // Two splash screens are shown; after the second, the scene depends on whether a game
            // index is set.
            if (++splashCount < 2)
            {
                applyFlags(268435458);
                splashTimer = 0;
            }
            else if (gameIndex == -1)
            {
                changeScene(0, 256);
            }
            else
            {
                changeScene(1, 256);
            }
        }
        if (gameState == 12)
        {
            boolean frozen = paused && (pauseFlags & 0x30000000) != 0;
            if (!frozen)
            {
                if (scrollMode == 2)
                {
                    // Scroll speed is 32 units per 200 ms, e.g. 100 ms adds (3200 + 1) / 200 = 16;
                    // position is capped one past scrollBase + 32.
                    int pos = scrollPos + (32 * (int) elapsed + 1) / 200;
                    if (pos > scrollBase + 32)
                    {
                        pos = scrollBase + 33;
                    }
                    scrollPos = pos;
                    scrollPeak = pos;
                }
                else if (scrollMode == 3)
                {
                    // The angle in degrees is scaled by 256/180, so 90 degrees adds 128 to the
                    // limit.
                    int extra = (scrollAngle << 8) / 180;
                    // Speed depends on where the previous mode peaked: above base it is peak/2 -
                    // 96, otherwise peak/32 + 32.
                    int speed = scrollPeak > scrollBase ? (scrollPeak >> 1) - 96 : (scrollPeak >> 5) + 32;
                    int pos = scrollPos + (speed * (int) elapsed + 1) / 200;
                    if (pos > ((scrollBase + 32) << 1) + extra)
                    {
                        pos = ((scrollBase + 32) << 1) + extra;
                    }
                    scrollPos = pos;
                }
            }
            if ((gameState & 0x10000000) == 0)
            {
                // At most three queued actions are processed per update, checking each time that
                // one is still pending.
                for (int n = 0; n < 3; n++)
                {
                    if (queuedAction >= 0)
                    {
                        processQueuedAction();
                    }
                }
            }
        }
    }
}
