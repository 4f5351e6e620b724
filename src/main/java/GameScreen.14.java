import java.util.Calendar;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
        implements Runnable, PlayerListener {

    private Graphics graphics;

    private static byte[] dataBuffer;
    private static byte[] auxData;

    private int[][] animFrames;

    private static byte[] indexTable;
    private static int[] charCodes;

    private Image[][] imageCache = new Image[128][];

    private static short[][] shortTables = new short[2][];
    private static byte[][] actionTable;

    private int[] palette = {
            0x2321414D, 0xffffffff, 0x4D546864, 0xffffffff,
            0xfffb0000, 0xffff0000, 0x52494646, 0xffffffff
    };
    private int[] playerStates = new int[12];

    public MainMIDlet midlet;

    private static int flags;
    private static int clipMode;
    private static int cameraX;
    private static int pauseFlags = 1;
    private static String titleText;
    private static String messageText;
    private static Thread gameThread;
    private int[] buffer;


    private int boardX;
    private int boardY;

    private static byte[] cardFlags;

    private static char[] charBuffer;

    private static byte activeSlot = -1;

    private static int fontId;
    private static int ammo;

    private static int actionCounter;
    private static int menuIndex;
    private static int pendingFlags;
    private static int elapsedMs;
    private static int bulletCount;
    private static int[] spriteIds = new int[76];
    private static byte[] envelopeA = new byte[2];
    private static byte[] colOffsets = new byte[2];
    private static short[][] envelopes;
    private static Image backdrop;
    private static Image[] iconImages;
    private static int animIdB = -1;
    private static byte level;
    private static byte[] keyStates = new byte[8];
    private static int scrollPos;
    private static int activeItem = -1;
    private static int[][] itemStats;
    private static int[][] colorIndex;
    private static byte cursorIndex;
    private static byte keyIndex;
    private static byte[] bonusBytes = new byte[4];
    private static boolean hasBonus;


    private static int[] statCounters = new int[33];
    private static String[][] dialogLines = new String[16][];
    private static int[][] comboTable;
    private static int loadingProgress;

    private static byte[] actionTable2;
    private static int[] colorTable;
    private static int[] defenseTable;

    private static int listIndex;


    private static int gold;


    private static int blinkPhase;


    private static String[] helpLines;
    private static int lastMenu = -1;
    private static boolean pauseState;

    private static byte fadeDirection;

    private static String[][] entries;

    private static String creditTitle;

    private static int dayOfMonth;
    private static int defaultGreen;
    private static int defaultBlue;
    private static int monthIndex;

    private static byte ammo2;

    private static byte difficulty;

    private static Image cachedImage;

    private static String[] helpTexts;
    private static String[] menuHints;
    private static String introName;

    // Replaces "%n%" placeholders in a packed text with their current values, one group at a time.
    private byte[] expandText(int id) {
        int groupIndex = 0;
        int group = 0;
        if(id == -1000) return packString(introName);
        byte[] result = actionTable[id];
        // Text lookups use slot 12 while a slot is active, otherwise the current level; cases 6
        // and 7 index colorIndex with it.
        byte slot = activeSlot != -1 ? 12 : level;
        while(group != -1) {
            group = -1;
            String replacement = null;
            if(comboTable != null) {
                // groupIndex is kept across passes of the outer loop, so each of the 18 groups is
                // tried at most once per call and the loop ends when no later group lists this id.
                search: for(; groupIndex < 18; groupIndex++) {

                    for(int k = 0; k < comboTable[groupIndex].length; k++) {
                        if(comboTable[groupIndex][k] == id) {
                            // The post-increment makes the next pass resume after this group
                            // instead of finding it again.
                            group = groupIndex++;
                            break search;
                        }
                    }
                }
            }

            if(group != -1) {
                String token = "%" + group + "%";
                int marked;
                switch(group) {
                    case 0:
                        replacement = readName();
                        break;
                    case 1:
                        replacement = level + 1 + "";
                        break;
                    case 2:
                        marked = 0;
                        if(cardFlags != null) {
                            for(int k = 0; k < cardFlags.length; k++) {
                                if((cardFlags[k] & 128) == 128) {
                                    marked++;
                                }
                            }
                        }

                        replacement = marked + "";
                        break;
                    case 3:
                        replacement = readString2(loadingProgress);
                        break;
                    case 4:
                    default:
                        break;
                    case 5:
                        replacement = listIndex + 1 + "";
                        break;
                    case 6:
                        replacement = readString2(85 + colorIndex[slot][1]);
                        break;
                    case 7:
                        replacement = readString2(91 + colorIndex[slot][0]);
                        break;
                    case 8:
                        replacement = itemStats[level][2 + keyIndex] + "";
                        break;
                    case 15:
                        replacement = creditTitle;
                        break;
                    case 16:
                        replacement = readString2(247 + level);
                        break;
                    case 17:
                        String levelText = readString2(270 + level);
                        int pick;
                        if (itemStats[level][0] == 2 || itemStats[level][0] == 4) {
                            pick = 1;
                        } else {
                            pick = 0;
                        }

                        // This inverts the choice: item types 2 and 4 end up with pick 0 (text
                        // 191), all other types with pick 1 (text 192).
                        pick = pick != 0 ? 0 : 1;
                        String text = readString2(190) + readString2(191 + pick) + "\n\n" + levelText;
                        replacement = text;
                        break;
                }

                if(token != null && replacement != null) {
                    byte[] src = packString(replacement);
                    byte[] srcBytes = result;
                    // Packed text layout: byte 0 has the char width in bits 0-1 (1 means one byte
                    // per char, otherwise two) and bit 2 set when a spec table follows. Bytes 1-2
                    // hold the char count, and bytes 3-4 hold the spec count when bit 2 is set.
                    short srcLen = readShort(srcBytes, 1);

                    int srcSpecCount;
                    int srcOff;
                    if ((srcBytes[0] & 4) != 0) {
                        srcSpecCount = readShort(srcBytes, 3);
                    } else {
                        srcSpecCount = 0;
                    }

                    if(srcSpecCount != 0) srcOff = 5;
                    else srcOff = 3;

                    int srcMode = srcBytes[0] & 3;
                    char[] srcChars = new char[srcLen];

                    if(srcMode == 1) {
                        for(int k = 0; k < srcLen; k++) {
                            srcChars[k] = (char)(srcBytes[srcOff + k] & 255);
                        }
                    } else {
                        for(int k = 0; k < srcLen; k++) {
                            srcChars[k] = (char)readShort(srcBytes, srcOff + (k << 1));
                        }
                    }

                    int[] srcSpecTable = null;
                    if(srcSpecCount != 0) {
                        srcSpecTable = new int[srcSpecCount];
                        // Spec offsets are one byte each for texts under 256 chars and two bytes
                        // otherwise. They sit right after the char data.
                        if(srcLen < 256) {
                            for(int k = 0; k < srcSpecCount; k++) {
                                srcSpecTable[k] = srcBytes[srcOff + srcMode * srcLen + k] & 255;
                            }
                        } else {
                            for(int k = 0; k < srcSpecCount; k++) {
                                srcSpecTable[k] = readShort(srcBytes, srcOff + srcMode * srcLen + (k << 1));
                            }
                        }
                    }

                    short repLen = readShort(src, 1);

                    int repSpecCount = (src[0] & 4) != 0 ? readShort(src, 3) : 0;
                    int repOffset = repSpecCount != 0 ? 5 : 3;
                    int repMode = src[0] & 3;
                    char[] repChars = new char[repLen];
                    if(repMode == 1) {
                        for(int k = 0; k < repLen; k++) {
                            repChars[k] = (char)(src[repOffset + k] & 255);
                        }
                    } else {
                        for(int k = 0; k < repLen; k++) {
                            repChars[k] = (char)readShort(src, repOffset + (k << 1));
                        }
                    }

                    int[] repSpecTable = null;
                    if(repSpecCount != 0) {
                        repSpecTable = new int[repSpecCount];
                        if(repLen < 256) {
                            for(int k = 0; k < repSpecCount; k++) {
                                repSpecTable[k] = src[repOffset + repMode * repLen + k] & 255;
                            }
                        } else {
                            for(int k = 0; k < repSpecCount; k++) {
                                repSpecTable[k] = readShort(src, repOffset + repMode * repLen + (k << 1));
                            }
                        }
                    }

                    char[] tokenChars = token.toCharArray();
                    int tokenLen = tokenChars.length;
                    int matchPos = -1;
                    // The scan does not stop at the first hit, so when the token occurs more than
                    // once only the last occurrence is replaced.
                    for(int i = 0; i < srcLen - tokenLen + 1; i++) {
                        int j;
                        for(j = 0; j < tokenLen && srcChars[i + j] == tokenChars[j]; j++);
                        if(j == tokenLen) {
                            matchPos = i;
                        }
                    }

                    if(matchPos != -1) {
                        int newLen = srcLen - tokenLen + repLen;
                        int newSpecCount = srcSpecCount + repSpecCount;

                        // The rebuilt text always uses two-byte chars (mode 2). For example, a
                        // 10-char source with "%1%" replaced by "12" gives newLen 9 and, with no
                        // specs, 3 + 18 = 21 bytes.
                        byte[] packed = new byte[3 + (newSpecCount == 0 ? 0 : 2) + (newLen << 1)
                                + (newSpecCount << (newLen < 256 ? 0 : 1))];
                        packed[0] = (byte)(2 | (newSpecCount == 0 ? 0 : 4));
                        packed[1] = (byte)(newLen >> 8);
                        packed[2] = (byte)newLen;
                        int pos = 3;
                        if(newSpecCount != 0) {
                            packed[pos++] = (byte)(newSpecCount >> 8);
                            packed[pos++] = (byte)newSpecCount;
                        }

                        for(int k = 0; k < matchPos; k++) {
                            char c = srcChars[k];
                            packed[pos++] = (byte)(c >> 8);
                            packed[pos++] = (byte)c;
                        }

                        for(int k = 0; k < repLen; k++) {
                            char c2 = repChars[k];
                            packed[pos++] = (byte)(c2 >> 8);
                            packed[pos++] = (byte)c2;
                        }

                        for(int k = matchPos + tokenLen; k < srcLen; k++) {
                            char c3 = srcChars[k];
                            packed[pos++] = (byte)(c3 >> 8);
                            packed[pos++] = (byte)c3;
                        }

                        if(newSpecCount != 0) {
                            boolean inserted = false;

                            // This merges both spec tables in order. Replacement offsets are
                            // shifted by matchPos and go in before the first source offset at or
                            // after the match. Source offsets written after them are moved by
                            // repLen - tokenLen.
                            for(int n = 0; n <= srcSpecCount; n++) {
                                if(!inserted && (n == srcSpecCount || matchPos <= srcSpecTable[n])) {
                                    for(int r = 0; r < repSpecCount; r++) {
                                        int shifted = repSpecTable[r] + matchPos;
                                        if(newLen < 256) {
                                            packed[pos++] = (byte)shifted;
                                        } else {
                                            packed[pos++] = (byte)(shifted >> 8);
                                            packed[pos++] = (byte)shifted;
                                        }
                                    }

                                    inserted = true;
                                }

                                if(n != srcSpecCount) {
                                    int offset = srcSpecTable[n];
                                    if(inserted) {
                                        offset += repLen - tokenLen;
                                    }

                                    if(newLen < 256) {
                                        packed[pos++] = (byte)offset;
                                    } else {
                                        packed[pos++] = (byte)(offset >> 8);
                                        packed[pos++] = (byte)offset;
                                    }
                                }
                            }
                        }

                        result = packed;
                    } else {
                        // With no match the text is left as it was. The group is still used up for
                        // this call.
                        result = srcBytes;
                    }
                }
            }
        }

        return result;

    }

    private int countEntries() {
        int i, j = 0;
        // Entries start at index 3, and the low byte of each entry's first word is its length in
        // ints. An entry of length 0 would make this loop run forever.
        for(i = 3; i < buffer.length; i += buffer[i] & 255) {
            j++;
        }
        return j;
    }
    private boolean hasEntry(int i, int j) {
        boolean flag = false;
        // The same entry walk as countEntries, but over animFrames[6], matching on the entry's
        // fourth word. The i argument is not used.
        for(int k = 3; k < animFrames[6].length; k += animFrames[6][k] & 255) {
            if(animFrames[6][k + 3] == j) {
                return true;
            }
        }

        return flag;
    }
    private void changeScene(int i, int j) {
        onEvent(i, j);
        scrollPos = 0;
    }
    private void restoreState() {
        GameScreen gs = this;
        // buffer[1] packs the scene in the high 16 bits and a saved y position in the low 16 bits.
        int scene = buffer[1] >> 16;
        int savedY = gs.buffer[1] & 0xffff;
        int savedValue = gs.animFrames[scene][1];

        // changeScene resets scroll and rebuilds state, so boardY and buffer[1] are set again
        // afterwards.
        gs.changeScene(scene, 0);
        gs.boardY = savedY;
        gs.buffer[1] = savedValue;
    }
    private void onEvent(int scene, int option) {

        if(scene == -1) {
            // Scene -1 unloads pack 4.
            unloadPack(4);
        }

        if(scene == 10) {
            Calendar now;
            int hour;
            // Calendar field 11 is HOUR_OF_DAY, 1 is YEAR, 2 is the zero-based MONTH and 5 is
            // DAY_OF_MONTH.
            if((hour = (now = Calendar.getInstance()).get(11)) >= 0 && hour <= 4) {
                addFlag(15, false, 1);
            }

            if(hour >= 5 && hour <= 7) {
                addFlag(16, false, 2);
            }

            if(now.get(1) == 2008 && now.get(2) == 8 && now.get(5) == 16) {
                addFlag(17, false, 3);
            }

            if(now.get(2) == 9 && now.get(5) == 17) {
                addFlag(18, false, 4);
            }

            if(animIdB != -1) {
                animIdB = -1;
            }

            // The flags added here depend on ammo2 and on whether a slot is active. addFlag
            // ignores ids already held.
            if(ammo2 == 1) {
                if(activeSlot == -1) {
                    addFlag(21, false, -1);
                    addFlag(20, false, -1);
                } else {
                    addFlag(22, false, -1);
                    addFlag(20, false, -1);
                }
            } else if(activeSlot == -1) {
                addFlag(19, false, -1);
            } else {
                addFlag(22, false, -1);
            }

            GameScreen screen = this;
            this.cursorIndex = 0;
            if(cardFlags == null) {
                entries = null;
            } else {
                screen.entries = new String[cardFlags.length][];
                for(int k = 0; k < cardFlags.length; k++) {
                    int textId;
                    // The low 7 bits of a card flag are its id and bit 7 marks it as new. Ids past
                    // the end of indexTable fall back to text 197.
                    if((textId = cardFlags[k] & 127) < indexTable.length) {
                        textId = 193 + indexTable[textId];
                    } else {
                        textId = 193 + 4;
                    }

                    // An indexTable entry of -1 gives 192. The text id is then taken from this
                    // level's actionTable2 row instead.
                    if((screen.loadingProgress = textId) == 192) {
                        screen.loadingProgress = 193 + screen.actionTable2[screen.level << 2];
                    }

                    String[] wrapped;
                    String s = screen.readString2(74);
                    // textId is reused as id * 2: the card title is text 199 + 2*id and its body
                    // is the text right after it.
                    String s2 = screen.readString2(199 + (textId = (cardFlags[k] & 127) << 1));
                    wrapped = screen.wrapText(screen.expandText(199 + textId + 1), fontId, 218);
                    screen.entries[k] = new String[wrapped.length + 2];
                    // New cards get a "* " prefix on their title.
                    if((cardFlags[k] & 128) != 0) {
                        s2 = "* " + s2;
                    }

                    screen.entries[k][0] = s2;
                    screen.entries[k][1] = s;

                    for(int line = 2; line < screen.entries[k].length; line++) {
                        screen.entries[k][line] = wrapped[line - 2];
                    }
                }
            }
        }

        if(scene == 14) {
            if(this.boardX == 15) {
                lastMenu = 1310720;
            } else {
                lastMenu = colorTable[cardFlags[cursorIndex] & 127];
            }
        }

        if(scene == 15) {
            buildSlots();
        }

        if(scene == 6) {
            monthIndex = 0;
            if((difficulty == 1 || difficulty == 2) && !hasEntry(6, 65555)) {
                // The appended entry's fourth word, 65555, is what hasEntry checks, so it is added
                // only once.
                int[] entry = {0x3000000 | 0x100, -1000, -1, 65555};
                appendEntries(6, 6, entry);
            }

            cachedImage = null;
        }

        selectMenu(scene, option, false);
        byte slot = activeSlot != -1 ? (byte)12 : level;

        blinkPhase = 0;
        if(scene == 12 && slot > 0) {
            byte bonus;
            // actionTable2 has 4 bytes per level, and byte 1 is the bonus. Bit (slot - 1) of gold
            // records that the bonus was already granted, so it fires at most once per level.
            if((bonus = actionTable2[(slot - 1 << 2) + 1]) != 0 && (gold >> slot - 1 & 1) == 0) {

                gold |= 1 << slot - 1;
                // The bonus is kept in the upper 16 bits and the phase in the low bits. For
                // example, bonus 3 gives 0x30002.
                blinkPhase = (bonus << 16) + 2;
                boolean early;
                if(bonus >= 1 && bonus <= 4) {
                    early = true;
                } else {
                    early = false;
                }

                helpLines = splitText(readString2((early ? 91 : 85) + colorIndex[slot - 1][early ? 0 : 1]), fontId, 148);
            }
        }

        int extraFlags = 0;
        if(scene == 22) {
            extraFlags = 268435456;
        }

        if(scene == 25) {
            if(activeItem >= 0) {
                // These scenes rewrite the action of their fifth and second-to-last entries
                // according to the item or bonus state.
                buffer[entryOffset(4) + 1] = 33;
                buffer[entryOffset(countEntries() - 2) + 1] = 5;
            } else if(hasBonus) {
                buffer[entryOffset(4) + 1] = 32;
                buffer[entryOffset(countEntries() - 2) + 1] = 5;
            } else {
                buffer[entryOffset(4) + 1] = 32;
                buffer[entryOffset(countEntries() - 2) + 1] = 23;
            }
        } else if(scene == 26 && this.keyIndex == 0) {
            buffer[entryOffset(1) + 1] = 135;
        }

        updateLabels();
        actionCounter = 0;
        ammo = 0;
        menuIndex = 0;
        if(scene == 13) {
            this.cursorIndex = 0;
            int high = defenseTable[this.cursorIndex] >> 16 & 0xffff;
            int mid = defenseTable[this.cursorIndex] >> 8 & 0xff;
            int low = defenseTable[this.cursorIndex] & 0xff;
            if(high == 0) {
                high = defaultBlue;
                mid = defaultGreen;
                low = dayOfMonth;
            }

            creditTitle = readString2(mid + 54);
            buildMonthGrid(low, mid, high);
        }

        if(scene == 11) {
            buildStats();
        }

        if(scene == 13) {
            buildInventory();
        }

        applyFlags(5 | extraFlags);
        pauseFlags &= ~0x10;
        // The music track is left unchanged for these scenes.
        if(scene != 1 && scene != 8 && scene != 0 && scene != 25 && scene != 27 && scene != 26 && scene != 7) {
            switch(buffer[2]) {
                case 2:
                    switchTrack(329);
                    break;
                default:
                    switchTrack(328);
            }
        }

        int leftId = -1;
        int rightId = -1;

        for(int index = 3; index < buffer.length; index += buffer[index] & 255) {
            // Entries with a zero top byte define soft keys. A third word of 0 means the left key,
            // anything else the right key.
            if((buffer[index] & -16777216) == 0) {
                if(buffer[index + 2] == 0) {
                    leftId = buffer[index + 1];
                } else {
                    rightId = buffer[index + 1];
                }
            }
        }

        String leftLabel = null;
        String rightLabel = null;
        if(leftId != -1) {
            leftLabel = readString2(leftId);
        }

        if(rightId != -1) {
            rightLabel = readString2(rightId);
        }

        setSoftKeyLabels(leftLabel, rightLabel);
        // The back key is shown on scene 0 only when no previous scene is stored in buffer[1].
        if(scene == 0 && buffer[1] >> 16 == -1) {
            setSoftLabels(-1, 9);
        }

        if(this.boardX == 21 && charBuffer[0] == ' ') {
            setSoftKeyLabels(titleText, null);
        }
        if(scene == 14) {
            // findToggle(true) locates the toggle entry, and its fourth word receives the
            // remembered selection.
            animFrames[scene][findToggle(true) + 3] = lastMenu;
            setSoftLabels(10, lastMenu != -1 ? 9 : -1);
        }
        if(scene == 9 || scene == 12) {
            // 3 << 16 and 65542 (1 << 16 | 6) are the two toggle values written for the pause
            // state.
            buffer[findToggle(false) + 3] = pauseState ? 3 << 16 : 65542;
            setSoftLabels(pauseState ? 10 : 5, -1);
        }
    }
    private void updateLabels() {
        int count = 0;
        int index = 3;

        while(index < buffer.length) {
            // The top byte of an entry's first word is its type. Text types record their
            // dialogLines index in the entry's third word.
            switch(buffer[index] & -16777216) {
                case 16777216:
                case 33554432:
                case 50331648:
                case 83886080:
                    buffer[index + 2] = count;
                    // -1001 and -1002 select the prepared hint and help lines instead of a stored
                    // text.
                    if(buffer[index + 1] == -1001) {
                        dialogLines[count++] = menuHints;
                    } else if(buffer[index + 1] == -1002) {
                        dialogLines[count++] = helpTexts;
                    } else {
                        int wrapWidth;
                        // Entries with any of these bits set wrap to 148 pixels, the others to
                        // 240.
                        if((buffer[index] & 8421376) != 0) {
                            wrapWidth = 148;
                        } else {
                            wrapWidth = 240;
                        }
                        dialogLines[count++] = wrapText(expandText(buffer[index + 1]), fontId, wrapWidth);
                    }
                    break;
                case 100663296:
                    if((buffer[index] & 8192) != 0) {
                        setDisplayRow(146 + monthIndex, 137 + monthIndex);
                    } else if((buffer[index] & 0x8000) != 0) {
                        setDisplayRow(157 + monthIndex, 155 + monthIndex);
                    } else {
                        setDisplayRow(buffer[index + 1], -1);
                    }
                    break;
                default:
                    break;
            }

            index += buffer[index] & 255;
        }

    }
    private static void loadTable() {
        // Slot 11 is used here while a slot is active, unlike the 12 used in expandText.
        byte curLevel = activeSlot != -1 ? (byte)11 : level;

        // colorIndex rows hold 2 leading values, and the rest are copied into keyStates. keyStates
        // has 8 bytes, so a row may hold at most 10 values.
        for (int k = 2; k < colorIndex[curLevel].length; k++) {
            keyStates[k - 2] = (byte)colorIndex[curLevel][k];
        }
    }

    /**
     * splitTable then splits the 8 key bytes into bonus (4), envelope (2) and column offsets (2).
     */
    private static void splitTable() {
        bonusBytes[0] = keyStates[0];
        bonusBytes[1] = keyStates[1];
        bonusBytes[2] = keyStates[2];
        bonusBytes[3] = keyStates[3];
        envelopeA[0] = keyStates[4];
        envelopeA[1] = keyStates[5];
        colOffsets[0] = keyStates[6];
        colOffsets[1] = keyStates[7];
    }
    /**
     * Adds card id baseId once. A non-negative bit also records it in fadeDirection, so that card
     * is never granted twice, even after it leaves cardFlags. A bit of -1 skips that record.
     */
    private static void addFlag(int baseId, boolean lock, int bit) {
        boolean exists;
        if(baseId == -1) {
            return;
        }
        exists = false;

        int i;
        if(cardFlags != null) {
            for(i = 0; i < cardFlags.length; i++) {
                if((cardFlags[i] & 127) == baseId) {
                    exists = true;
                }
            }
        }

        if(!exists) {
            if(bit >= 0) {
                if((fadeDirection & (1 << bit)) != 0) {
                    exists = true;
                }

                fadeDirection |= 1 << bit;
            }
        }

        if(exists) {
            return;
        }
        // The new card is put first and marked new with bit 7, so the newest cards come first.
        byte[] newFlags = new byte[(i = cardFlags != null ? cardFlags.length : 0) + 1];
        if(i != 0) {
            System.arraycopy(cardFlags, 0, newFlags, 1, i);
        }

        cardFlags = newFlags;
        cardFlags[0] = (byte)(baseId | 0x80);
    }
    private void setDisplayRow(int rowId, int labelId) {
        String[] lines;
        if(rowId == -1001) {
            lines = menuHints;
        } else if(rowId == -1002) {
            lines = helpTexts;
        } else {
            String rawText;
            // Board 3 expands tokens in its row text, and other boards use the raw string.
            if(boardX == 3) {
                rawText = expandTokens(rowId);
            } else {
                rawText = readString2(rowId);
            }
            lines = splitText(rawText, fontId, 218);
        }

        // Each entry is laid out as title, label, then the wrapped lines, the same layout onEvent
        // builds for cards.
        entries = new String[1][lines.length + 2];
        entries[0][0] = "";
        entries[0][1] = labelId != -1 ? readString2(labelId) : "";

        for(int i = 2; i < entries[0].length; i++) {
            entries[0][i] = lines[i - 2];
        }

    }
    private void buildStats() {
        String label;
        byte stat = 0;
        cursorIndex = stat;
        this.entries = new String[33][];

        for(stat = 0; stat < 33; stat++) {
            label = readString2(stat + 96);
            String value = statCounters[stat] + "";
            // Stats 12 and 13 are shown through formatValue with modes 1 and 8. Those two, and the
            // first three stats, show "--" when zero.
            if(stat == 10 + 2) {
                if(statCounters[stat] == 0) {
                    value = "--";
                } else {
                    value = formatValue(statCounters[stat], 1) + "";
                }
            } else if(stat == 10 + 3) {
                if(statCounters[stat] == 0) {
                    value = "--";
                } else {
                    value = formatValue(statCounters[stat], 8) + "";
                }
            } else if(stat < 3 && statCounters[stat] == 0) {
                value = "--";
            }
            this.entries[stat] = new String[1];
            this.entries[stat][0] = label + " : " + value;
        }
    }
    private void buildInventory() {
        int count = 0;
        this.cursorIndex = 0;
        if(this.defenseTable != null) {
            for(int k = 0; k < this.defenseTable.length; k++) {
                if(this.defenseTable[k] != 0) {
                    count++;
                }
            }
        }

        if(count == 0) {
            this.entries = new String[1][1];
            this.entries[0][0] = readString2(70);
        } else {
            this.entries = new String[count][1];

            // listIndex is left equal to count after this loop, and expandText group 5 shows
            // listIndex + 1.
            this.listIndex = 0;
            while(this.listIndex < count) {
                this.entries[this.listIndex][0] = readString2(78);
                this.listIndex++;
            }
        }

    }
    private void buildSlots() {
        byte savedLevel = level;
        this.entries = new String[12][];

        // level is changed for each slot because expandText and readString2 read it. It is set
        // back to savedLevel after the loop.
        for(byte levelIndex = 0; levelIndex < this.entries.length; levelIndex++) {
            this.level = levelIndex;
            int iconValue;
            // This uses fixed index 19 with the same fallback to 197 and the same handling of 192
            // as the cards in onEvent.
            if((iconValue = 19) < indexTable.length) {
                iconValue = 193 + indexTable[iconValue];
            } else {
                iconValue = 193 + 4;
            }

            if((this.loadingProgress = iconValue) == 192) {
                this.loadingProgress = 193 + this.actionTable2[this.level << 2];
            }

            String label = readString2(74);
            String name = readString2(237);
            String[] wrapped = wrapText(expandText(238), fontId, 218);
            this.entries[levelIndex] = new String[wrapped.length + 2];
            this.entries[levelIndex][0] = name;
            this.entries[levelIndex][1] = label;

            for(int j = 2; j < this.entries[levelIndex].length; j++) {
                this.entries[levelIndex][j] = wrapped[j - 2];
            }
        }

        this.level = savedLevel;
    }
    private static String readName() {
        int length = 0;

        // The name ends at the first space or at the end of charBuffer. A leading space gives an
        // empty name.
        for(int pos = 0; pos < charBuffer.length && charBuffer[pos] != 32; pos++) {
            length++;
        }

        return length == 0 ? "" : new String(charBuffer, 0, length);
    }
}
