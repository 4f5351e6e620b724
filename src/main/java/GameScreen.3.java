import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that drives a fixed-step update loop and performs the staged resource loads
 * requested through screenState.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    private static final int GAMELOOP_INTERVAL = 100;

    private Graphics graphics;
    private byte[][] rawChunks = new byte[2][];
    private static byte[] recordTable;
    private static byte[] dataBuffer;
    private static byte[][] packData;
    private static byte[] auxData;
    private int[][] animFrames;
    private static int[] charIndex;
    private static Class ownerClass;
    private byte[][] chunkCache = new byte[128][];
    private static Font[] fonts = new Font[2];
    private static int[] fontSizes = new int[2];
    private static short[][] shortTables = new short[2][];
    private int frameDelay = 40;
    // header signature / mask pairs, one pair per entry of mimeTypes
    private int[] audioSignatures = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1};
    private String[] mimeTypes = {"audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav"};
    private int[] audioLengths = new int[12];
    private int[] channelLevels = new int[12];
    private int[] playerStates = new int[12];
    private static int screenState;
    private static int clipMode;
    private static int cameraX;
    private static int flags = 1;
    private static String messageText;
    private static Thread gameThread;
    private static long startTime;
    private static long lastTime;
    private static int animFrame;
    private static int cycleCounter;
    private static int elapsedTicks;
    private int[] workBuffer;
    private int boardX;
    private int boardY;
    private static byte[] cardFlags;
    private static int mode;
    private static int flagBits2;
    private static int health;
    private static int currentTrack = -1;
    private static byte activeSlot = -1;
    private static int fontId;
    private static int ammo;
    private static int actionCounter;
    private static int pendingFlags;
    private static int bulletCount;
    private static int blinkMask;
    private static int typeMask1;
    private static int typeMask2;
    private static int[] spriteIds = new int[76];
    private static int[] spriteOffsets;
    private static int[] bgmOffsets;
    private static byte[] cardValues;
    private static byte[] physicsTable;
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
    private static int mapScale;
    private static short[][] envelopes;
    private static short[] borderPoints;
    private static byte[] cellMap;
    private static int[] crossingX;
    private static int[] bulletTypes;
    private static int[] effectTypes;
    private static Image backdrop;
    private static Image backBuffer;
    private static Image bgImage;
    private static int lastHitIndex = -1;
    private static int centerX;
    private static int horizonY;
    private static int centerX2;
    private static int centerY2;
    private static int centerHeight;
    private static int camX;
    private static int camY;
    private static int camAngle;
    private static byte[][] scriptBlobs;
    private static int[] iconIds;
    private static int[] musicIds;
    private static int[][] animTables;
    private static Image[] iconImages;
    private static Image[] buttonImages;
    private static int animIdE = -1;
    private static int animIdH = -1;
    private static int ammoImage;
    private static int bodyImage;
    private static int soundSlotC;
    private static int boostImage;
    private static int brakeImage;
    private static int soundSlotF;
    private static int dayPhase;
    private static int targetX;
    private static int targetY;
    private static short cellSize;
    private static short[] paletteCache = new short[192];
    private static int enemyKills;
    private static int bestTime;
    private static Image img_compass;
    private static int animIdX = -1;
    private static int animIdY;
    private static int animIdZ;
    private static int animIdA = -1;
    private static int animIdB = -1;
    private static int animIdC = -1;
    private static int animIdD = -1;
    private static int characterSprite = -1;
    private static int animIdF = -1;
    private static int animIdG = -1;
    private static int roundResult;
    private static Image[] carImages = new Image[4];
    private static byte[] hudData;
    private static byte[][] menuBlobs;
    private static byte[][] dialogData;
    private static byte currentMode;
    private static byte level;
    private static byte levelPoints;
    private static int[] enemyStats;
    private static int activeItem = -1;
    private static int[][] itemStats;
    private static int[][] colorList;
    private static int[][] levelLayouts;
    private static byte[] levelTypes;
    private static byte keyIndex;
    private static short[] slotCounts = new short[18];
    private static byte defaultColor;
    private static byte savedLevel;
    private static boolean hasBonus;
    private static int[] statCounters = new int[33];
    private static byte savedPage;
    private static int[][] comboTable;
    private static byte[] subTable;
    private static byte[] levelRewards;
    private static int[] levelParams;
    private static int[] bestRecords;
    private static int dayOfMonth;
    private static int defaultGreen;
    private static int defaultBlue;
    private static char[] charSet;
    private static int[] slotTable;
    private static int focusIndex = -1;
    private static int dragIndex = -1;
    private static byte lastCommand;

    /**
     * On gameThread this loops until gameThread becomes null. On any other thread it runs the load
     * case chosen by screenState, but only when bit 0x10000000 is set. Without that bit the call
     * does nothing.
     */
    public final void run() {

        // Every other thread skips the loop and falls through to the load cases below.
        if (Thread.currentThread() == gameThread) {

            do {

                // A hidden canvas gets hideNotify() on each pass. Updates and drawing happen only
                // while the canvas is shown and bit 0 of flags is clear.
                if (!this.isShown()) {
                    this.hideNotify();
                } else if ((flags & 1) == 0) {

                    final long currTime = System.currentTimeMillis();
                    // Real time since the previous pass. It is spent in whole steps of
                    // GAMELOOP_INTERVAL, plus one partial tick for any remainder.
                    long gameFrameMillis = currTime - lastTime;
                    int numberOfTimesFrameUpdated = 0;

                    while (gameFrameMillis > 0L) {
                        // Time left until the next whole step boundary. For example, with
                        // startTime 1000 and lastTime 1040, the step is 1000 + 100 - 1040 = 60 ms.
                        long stepMillis = startTime + GAMELOOP_INTERVAL - lastTime;
                        if (gameFrameMillis >= stepMillis) {
                            // At most two full steps run per pass. On the third, the backlog is
                            // discarded and the step grid is re-anchored to the current time, so a
                            // long stall never makes the game run many updates in a row.
                            if (++numberOfTimesFrameUpdated > 2) {
                                // too far behind: drop the backlog
                                startTime = currTime;
                                gameFrameMillis = 0L;
                                continue;
                            }
                            // Per-step counters are latched here before cycleCounter is cleared,
                            // so tick() and updateFrame() see the values gathered during the
                            // previous step.
                            clipMode = cycleCounter;
                            cameraX = elapsedTicks | cycleCounter;
                            cycleCounter = 0;

                            this.tick(stepMillis);
                            this.updateFrame();

                            // startTime advances by exactly one interval, which keeps steps on a
                            // fixed 100 ms grid. lastTime advances only by the time actually
                            // consumed.
                            startTime += GAMELOOP_INTERVAL;
                            lastTime += stepMillis;
                            gameFrameMillis -= stepMillis;
                            continue;
                        }
                        // The remainder, shorter than a full step, still reaches tick() so motion
                        // can interpolate. It does not move the step grid.
                        this.tick(gameFrameMillis);
                        gameFrameMillis = 0L;
                    }

                    // This resynchronises lastTime after a backlog drop, which leaves lastTime
                    // behind currTime.
                    lastTime = currTime;

                    // Nothing is drawn while screenState is 0.
                    if (screenState != 0) {
                        try {
                            if (this.graphics == null) {
                                this.graphics = this.getGraphics();
                            }
                            this.drawScreen(this.graphics);
                            this.flushGraphics();
                        } catch (Exception ex) {
                            // Any drawing failure drops the cached Graphics, so the next frame
                            // fetches a fresh one through getGraphics() instead of reusing a
                            // possibly stale one.
                            this.graphics = null;
                        }
                    }
                } else if (this.isShown()) {
                    // The canvas is shown while bit 0 of flags is still set, so showNotify() runs.
                    // It is expected to clear that bit so updating can resume.
                    this.showNotify();
                }

                try {
                    // This short sleep yields the CPU on every pass, even when no step was due.
                    Thread.sleep(5);
                } catch (Exception ex) {
                }

            } while (gameThread != null);
            return;
        }

        // Bit 0x10000000 marks a pending load request. The low bits choose the stage, and the bit
        // is cleared after the switch.
        if ((screenState & 0x10000000) != 0) {

            switch (screenState & 0xefffffff) {

                // Full start-up load. It parses the resource map, fonts and all shared sprites,
                // tables and images.
                case 1: {
                    this.boardX = -1;
                    // State is loaded first, because savedPage and the itemStats/colorList caches
                    // below depend on it.
                    this.loadState();

                    byte[] resmap = this.readResource("resmap", -1);
                    // Resource map layout: byte 1 holds the count w, the int at offset 2 holds the
                    // count h, and offsets 6 to 15 hold 10 bytes of aux data. After that come w
                    // nine-byte records, then h nine-byte records, then the variable sections.
                    final int w = resmap[1] & 0xFF;
                    final int h = readInt(resmap, 2);
                    auxData = new byte[10];
                    System.arraycopy(resmap, 6, auxData, 0, 10);
                    dataBuffer = new byte[w * 9];
                    System.arraycopy(resmap, 16, dataBuffer, 0, w * 9);
                    int idx = 16 + w * 9;
                    recordTable = new byte[h * 9];
                    System.arraycopy(resmap, idx, recordTable, 0, h * 9);
                    idx += h * 9;
                    int numPeriods;
                    // Each entry takes 6 bytes: a 16-bit value followed by an int. The 16-bit
                    // value is cast to short, so values of 0x8000 and above are stored as negative
                    // numbers.
                    if ((numPeriods = resmap[idx++] & 0xFF) != 0) {
                        charIndex = new int[numPeriods << 1];
                        int i = 0;
                        while (i < numPeriods) {
                            charIndex[i << 1] = (short) ((resmap[idx] & 0xFF) << 8 | resmap[idx + 1] & 0xFF);
                            charIndex[(i << 1) + 1] = readInt(resmap, idx + 2);
                            i++;
                            idx += 6;
                        }
                    }
                    int numPeriods3;
                    // Each sub-array is written as a length int followed by that many ints. A
                    // length of 0 leaves its slot null.
                    if ((numPeriods3 = resmap[idx++] & 0xFF) != 0) {
                        this.animFrames = new int[numPeriods3][];
                        for (int i = 0; i < numPeriods3; i++) {
                            int subLen = readInt(resmap, idx);
                            idx += 4;
                            if (subLen != 0) {
                                this.animFrames[i] = new int[subLen];
                                int n = 0;
                                while (n < subLen) {
                                    this.animFrames[i][n] = readInt(resmap, idx);
                                    n++;
                                    idx += 4;
                                }
                            }
                        }
                    }

                    // There is one pack slot per nine-byte record in dataBuffer. Packs are then
                    // opened and closed around each group of reads.
                    packData = new byte[w][];
                    actionCounter = 0;
                    this.loadPack(4);

                    // reuse a matching small proportional font, else take a free slot
                    int fontIdx = -1;
                    for (int i = 0; i < 2; i++) {
                        if (fonts[i] != null && fonts[i].getFace() == Font.FACE_PROPORTIONAL
                                && fonts[i].getStyle() == Font.STYLE_PLAIN
                                && fonts[i].getSize() == Font.SIZE_SMALL
                                && fontSizes[i] == -1) {
                            fontIdx = i;
                            break;
                        }
                    }
                    if (fontIdx == -1) {
                        for (int i = 0; i < 2; i++) {
                            // A slot counts as free only when it holds neither a system font nor a
                            // glyph table in shortTables.
                            if (fonts[i] == null && shortTables[i] == null) {
                                fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                // The value -1 marks a slot that holds a system font rather than a
                                // bitmap font.
                                fontSizes[i] = -1;
                                fontIdx = i;
                                break;
                            }
                        }
                    }
                    fontId = fontIdx;

                    menuBlobs = new byte[10][];
                    for (int i = 0; i < 10; i++) {
                        menuBlobs[i] = this.getResource(i + 108);
                    }

                    dialogData = new byte[12][];
                    // Entries 0 to 5 come from resources 66 onward and entries 6 to 11 from
                    // resources 72 onward. This matches the two 66 and 72 bases chosen by bit 8 of
                    // health elsewhere.
                    for (int i = 0; i < 6; i++) {
                        dialogData[i] = this.getResource(i + 66);
                        dialogData[i + 6] = this.getResource(i + 72);
                    }

                    // Every slot starts at -1, so the indices that are never loaded (0, 6 to 8,
                    // 23, 36 and 43 and above) read as "no sprite".
                    for (int i = 0; i < spriteIds.length; i++) {
                        spriteIds[i] = -1;
                    }

                    spriteIds[1] = this.loadSprite(4, -1, 1, false);
                    spriteIds[2] = this.loadSprite(5, -1, 1, false);
                    spriteIds[3] = this.loadSprite(6, -1, 1, false);
                    spriteIds[4] = this.loadSprite(7, -1, 1, false);
                    spriteIds[5] = this.loadSprite(8, -1, 1, false);
                    spriteIds[9] = this.loadSprite(10, -1, 1, false);
                    spriteIds[10] = this.loadSprite(12, -1, 1, false);
                    spriteIds[11] = this.loadSprite(14, -1, 1, false);
                    spriteIds[12] = this.loadSprite(16, -1, 1, false);
                    spriteIds[13] = this.loadSprite(18, -1, 1, false);
                    spriteIds[14] = this.loadSprite(20, -1, 1, false);
                    spriteIds[15] = this.loadSprite(22, -1, 1, false);
                    spriteIds[16] = this.loadSprite(24, -1, 1, false);
                    spriteIds[17] = this.loadSprite(26, -1, 1, false);
                    spriteIds[18] = this.loadSprite(28, -1, 1, false);
                    spriteIds[19] = this.loadSprite(30, -1, 1, false);
                    spriteIds[20] = this.loadSprite(32, -1, 1, false);
                    spriteIds[21] = this.loadSprite(34, -1, 1, false);
                    spriteIds[22] = this.loadSprite(36, -1, 1, false);
                    spriteIds[24] = this.loadSprite(38, -1, 1, false);
                    spriteIds[25] = this.loadSprite(40, -1, 1, false);
                    spriteIds[27] = this.loadSprite(44, -1, 1, false);
                    spriteIds[26] = this.loadSprite(42, -1, 1, false);

                    // These sprites are loaded with 9, and the one below with 201, in the third
                    // argument instead of 1.
                    spriteIds[28] = this.loadSprite(46, -1, 9, false);
                    spriteIds[29] = this.loadSprite(48, -1, 9, false);
                    spriteIds[30] = this.loadSprite(50, -1, 9, false);
                    spriteIds[31] = this.loadSprite(52, -1, 9, false);

                    spriteIds[32] = this.loadSprite(54, -1, 201, false);

                    spriteIds[33] = this.loadSprite(56, -1, 1, false);
                    spriteIds[34] = this.loadSprite(58, -1, 1, false);
                    spriteIds[35] = this.loadSprite(60, -1, 1, false);
                    spriteIds[37] = this.loadSprite(87, -1, 1, false);
                    spriteIds[38] = this.loadSprite(89, -1, 1, false);

                    spriteIds[39] = this.loadSprite(79, -1, 1, true);
                    spriteIds[40] = this.loadSprite(81, -1, 1, true);
                    spriteIds[41] = this.loadSprite(83, -1, 1, true);
                    spriteIds[42] = this.loadSprite(85, -1, 1, true);

                    // A savedPage of -1 means no page was saved. In that case page 0 is loaded and
                    // operator settings are not restored.
                    if (savedPage == -1) {
                        this.loadPageTable(0);
                    } else {
                        this.loadPageTable(savedPage);
                        this.loadOperatorSettings();
                    }
                    unloadPack(4);

                    this.loadPack(1);

                    enemyStats = this.readIntArray(231);
                    cardValues = this.getSprite(235);
                    physicsTable = this.getSprite(232);

                    animTables = new int[4][];
                    effectTypes = this.readIntArray(266);
                    animTables[0] = this.readIntArray(265);
                    animTables[1] = this.readIntArray(264);
                    animTables[2] = this.readIntArray(263);
                    animTables[3] = this.readIntArray(262);

                    // The result is discarded. The call still reads the array while pack 1 is
                    // open.
                    this.readIntArray(267);

                    scriptBlobs = new byte[3][];
                    scriptBlobs[0] = this.getSprite(268);
                    scriptBlobs[1] = this.getSprite(269);
                    scriptBlobs[2] = this.getSprite(270);

                    int[] imgIds = this.readIntArray(155);
                    iconImages = new Image[imgIds.length];
                    for (int i = 0; i < imgIds.length; i++) {
                        iconImages[i] = this.getImage(imgIds[i]);
                    }

                    imgIds = this.readIntArray(169);
                    buttonImages = new Image[imgIds.length];
                    for (int i = 0; i < imgIds.length; i++) {
                        buttonImages[i] = this.getImage(imgIds[i]);
                    }

                    // These tables are built only when they are still null, so they survive
                    // repeated start-up loads.
                    if (itemStats == null) {
                        itemStats = new int[13][];
                        for (int i = 0; i < 13; i++) {
                            itemStats[i] = this.readIntArray(i + 236);
                        }
                    }

                    if (colorList == null) {
                        colorList = new int[13][];
                        for (int i = 0; i < 13; i++) {
                            colorList[i] = this.readIntArray(i + 249);
                        }
                    }

                    imgIds = this.readIntArray(271);
                    levelLayouts = new int[13][];
                    // Entries of array 271 are handed out in order to each level. Level i takes
                    // (itemStats[i].length - 2) / (itemStats[i][1] + 1) of them. For example, a
                    // length of 14 with [1] = 3 gives 12 / 4 = 3 entries, and m advances by 3.
                    for (int i3 = 0, m = 0; i3 < levelLayouts.length; i3++) {
                        int wwww = (itemStats[i3].length - 2) / (itemStats[i3][1] + 1);
                        levelLayouts[i3] = new int[wwww];
                        for (int j = 0; j < wwww; j++) {
                            levelLayouts[i3][j] = imgIds[m + j];
                        }
                        m += wwww;
                    }

                    // Only index 5 is loaded here. Index 4 is filled by the level load, and the
                    // rest stay -1.
                    iconIds = new int[6];
                    for (int i = 0; i < 6; i++) {
                        iconIds[i] = -1;
                    }

                    iconIds[5] = this.loadSprite(180, -1, 1, true);
                    musicIds = this.readIntArray(182);

                    carImages[0] = this.getImage(183);
                    carImages[1] = this.getImage(184);
                    carImages[2] = this.getImage(185);
                    carImages[3] = this.getImage(186);

                    hudData = this.getSprite(187);

                    img_compass = this.getImage(188);

                    enemyKills = this.loadSprite(189, -1, 1, true);
                    bestTime = this.loadSprite(191, -1, 1, true);

                    animIdY = this.loadSprite(172, -1, 1, true);
                    animIdZ = this.loadSprite(174, -1, 1, true);

                    spriteOffsets = this.readIntArray(327);
                    bgmOffsets = this.readIntArray(290);

                    unloadPack(1);
                    // This runs after pack 1 is closed. It is not bracketed by a pack.
                    loadTable();

                    this.loadPack(2);
                    focusIndex = this.loadSprite(0, -1, 1, true);
                    unloadPack(2);

                    // Stage 1 ends by queuing stage 2 through applyFlags().
                    this.applyFlags(2);

                    actionCounter = 0;
                    ammo = 0;
                    pendingFlags = 0;
                    this.initDate();
                    break;
                }

                case 2:
                    this.loadPack(2);
                    // Pack 2 resource 0 is offset by bulletCount.
                    focusIndex = this.loadSprite(0 + bulletCount, -1, 1, true);
                    unloadPack(2);
                    break;

                case 3:
                    this.loadOperatorLogo();
                    this.changeScene(20, 256);
                    break;

                // Loads the level-select data, the glyph tables and the twelve sounds 328 to 339,
                // each group inside its own pack.
                case 4: {
                    this.loadPack(4);

                    subTable = this.getSprite(118);
                    levelParams = this.readIntArray(119);
                    levelRewards = this.getSprite(120);
                    levelTypes = this.getSprite(121);

                    comboTable = new int[18][];
                    for (int i = 0; i < 18; i++) {
                        comboTable[i] = this.readIntArray(i + 122);
                    }

                    this.initGlyphTable(9);
                    this.initGlyphTable(-1);
                    this.initGlyphTable(12);

                    dragIndex = this.loadSprite(3, -1, 1, true);

                    unloadPack(4);
                    this.loadPack(3);

                    this.acquireSound(328);
                    this.acquireSound(329);
                    this.acquireSound(330);
                    this.acquireSound(331);
                    this.acquireSound(332);
                    this.acquireSound(333);
                    this.acquireSound(334);
                    this.acquireSound(335);
                    this.acquireSound(336);
                    this.acquireSound(337);
                    this.acquireSound(338);
                    this.acquireSound(339);
                    unloadPack(3);

                    this.loadPack(2);
                    focusIndex = this.loadSprite(2, -1, 1, true);
                    unloadPack(2);
                    break;
                }

                case 5:
                    // This runs only when boardX is 21 or 22. Stage 1 sets boardX to -1, so this
                    // stage does nothing right after start-up.
                    if (this.boardX == 22 || this.boardX == 21) {
                        this.loadPack(4);

                        // When the sign bit of health is clear, all twelve character variants are
                        // loaded as 66+i and 72+i pairs. When it is set, only the one variant
                        // chosen by bit 8 and the low byte is loaded.
                        if ((health & 0x80000000) == 0) {
                            slotTable = new int[24];
                            for (int i = 0; i < 6; i++) {
                                slotTable[i << 1] = this.loadSprite(62, i + 66, 1, true);
                                slotTable[(i << 1) + 1] = this.loadSprite(64, i + 72, 1, true);
                            }
                            characterSprite = slotTable[0];
                        } else {
                            characterSprite = this.loadSprite(((health >> 8) & 1) == 0 ? 62 : 64,
                                    (((health >> 8) & 1) == 0 ? 66 : 72) + (health & 0xFF), 1, true);
                        }
                        final byte[] charInfo = this.getSprite(78);

                        // Characters are stored as big-endian 16-bit pairs. An odd trailing byte
                        // is ignored.
                        charSet = new char[charInfo.length >> 1];
                        for (int i = 0; i < charSet.length; i++) {
                            charSet[i] = (char) (((charInfo[i << 1] & 0xFF) << 8) + (charInfo[(i << 1) + 1] & 0xFF));
                        }
                    }
                    unloadPack(4);
                    break;

                // Level start. It compacts the card list, resets counters for a new run and loads
                // the level's sprites, track and character.
                case 6: {
                    int tmp = 0;

                    // keep only the flagged cards
                    if (cardFlags != null) {
                        for (int i = 0; i < cardFlags.length; i++) {
                            if ((cardFlags[i] & 0x80) != 0) {
                                tmp++;
                            }
                        }
                        if (tmp == 0) {
                            cardFlags = null;
                        } else if (tmp != cardFlags.length) {
                            byte[] tmpCards = new byte[tmp];
                            int m2 = 0;
                            for (int i = 0; i < cardFlags.length; i++) {
                                if ((cardFlags[i] & 0x80) != 0) {
                                    tmpCards[m2++] = cardFlags[i];
                                }
                            }
                            cardFlags = tmpCards;
                        }
                    }

                    releaseBuffers();
                    releaseBuffers2();

                    this.loadPack(1);
                    // Counters are reset only for a fresh start: lastCommand is 0, an item is
                    // active, or this is a bonus round. Otherwise a retry keeps keyIndex and
                    // slotCounts.
                    if (lastCommand == 0 || activeItem != -1 || hasBonus) {
                        if (activeItem != -1) {
                            currentMode = 1;
                        } else {
                            currentMode = (byte) itemStats[level][0];
                        }

                        keyIndex = 0;
                        for (int i = 0; i < 18; i++) {
                            slotCounts[i] = 0;
                        }

                        resetState2();

                        if (level == 0 && ((flagBits2 & 0x10) != 0 || hasBonus)) {
                            this.startSession();
                        }
                        if (activeItem == -1 && !hasBonus) {
                            // This marks the run as started, so later entries to this stage skip
                            // the reset.
                            lastCommand = 1;
                        }
                    }
                    // The colour row is 12 while activeSlot is set. Level 12 without a slot
                    // borrows the row of defaultColor.
                    int tmpLevel = (activeSlot != -1) ? (byte) 12 : level;
                    tmpLevel = (level == 12) ? (activeSlot != -1) ? (byte) 12 : defaultColor : tmpLevel;
                    animIdX = this.findItemOfType(animIdX, 170, 113 + colorList[tmpLevel][1], 1, true);
                    animIdA = this.findItemOfType(animIdA, 193, 108 + colorList[tmpLevel][0], 1, true);

                    // The five character animations are loaded together, once, when animIdB is
                    // still -1. Bit 8 of health selects the resource pair, and the low byte
                    // selects the variant offset from 66 or 72.
                    if (animIdB == -1) {
                        animIdC = this.findItemOfType(animIdC, ((health >> 8) & 1) == 0 ? 197 : 207,
                                (((health >> 8) & 1) == 0 ? 66 : 72) + (health & 0xFF), 1, true);
                        animIdD = this.findItemOfType(animIdD, ((health >> 8) & 1) == 0 ? 199 : 209,
                                (((health >> 8) & 1) == 0 ? 66 : 72) + (health & 0xFF), 1, true);
                        animIdF = this.findItemOfType(animIdF, ((health >> 8) & 1) == 0 ? 201 : 211,
                                (((health >> 8) & 1) == 0 ? 66 : 72) + (health & 0xFF), 1, true);
                        animIdG = this.findItemOfType(animIdG, ((health >> 8) & 1) == 0 ? 203 : 213,
                                (((health >> 8) & 1) == 0 ? 66 : 72) + (health & 0xFF), 1, true);
                        animIdB = this.findItemOfType(animIdB, ((health >> 8) & 1) == 0 ? 195 : 205,
                                (((health >> 8) & 1) == 0 ? 66 : 72) + (health & 0xFF), 1, true);
                    }

                    iconIds[4] = this.findItemOfType(iconIds[4], ((health >> 8) & 1) == 0 ? 176 : 178,
                            (((health >> 8) & 1) == 0 ? 66 : 72) + (health & 0xFF), 1, false);
                    animIdE = this.loadSprite(215, -1, 1, true);
                    animIdH = this.findItemOfType(animIdH, 217,
                            108 + colorList[(level == 12) ? defaultColor : tmpLevel][0], 1, false);

                    ammoImage = this.loadSprite(219, -1, 1, true);
                    bodyImage = this.loadSprite(223, -1, 1, true);
                    soundSlotC = this.loadSprite(221, -1, 1, true);
                    boostImage = this.loadSprite(225, -1, 1, true);
                    soundSlotF = this.loadSprite(227, -1, 1, true);
                    brakeImage = this.loadSprite(229, -1, 1, true);

                    unloadPack(1);

                    // The track is loaded and started before pack 4 is opened for the character
                    // sprite.
                    this.loadTrack(true);
                    startTrack();
                    this.loadPack(4);

                    characterSprite = this.loadSprite(((health >> 8) & 1) == 0 ? 62 : 64,
                            (((health >> 8) & 1) == 0 ? 66 : 72) + (health & 0xFF), 1, true);

                    unloadPack(4);

                    this.applyFlags(9);
                    break;
                }

                // Rasterises the level polygons into cellMap and then turns the covered area into
                // the minimap image bgImage.
                case 9: {
                    // Map size in cells. mapScale is 8.8 fixed point, so a span of 400 with a
                    // mapScale of 128 gives 200 cells.
                    final int mapW = (boundRight - boundLeft) * mapScale >> 8;
                    final int mapH = (boundBottom - boundTop) * mapScale >> 8;
                    // Bounds are shifted up by 4 to envelope units. The >> 12 below removes those
                    // 4 bits together with the 8 fraction bits of mapScale.
                    final int originX = boundLeft << 4;
                    final int originY = boundTop << 4;

                    // 16686 = 206 * 81, which is the whole cell map.
                    for (int n = 0; n < 16686; n++) {
                        cellMap[n] = 0;
                    }

                    // rasterise each polygon into the 206 x 81 cell map
                    for (int j2 = 0; j2 < envelopes.length; j2++) {
                        int x1 = (envelopes[j2][1] - originX) * mapScale >> 12;
                        int y1 = (envelopes[j2][2] - originY) * mapScale >> 12;
                        int x2 = (envelopes[j2][3] - originX) * mapScale >> 12;
                        int y2 = (envelopes[j2][4] - originY) * mapScale >> 12;
                        // Type 6 writes a single cell at the first corner. No bounds check is done
                        // here.
                        if (envelopes[j2][0] == 6) {
                            cellMap[y1 * 206 + x1] = 6;
                        } else if (x1 < 206 && y1 < 81 && x2 >= 0 && y2 >= 0) {
                            if (x1 < 0) {
                                x1 = 0;
                            }
                            if (y1 < 0) {
                                y1 = 0;
                            }
                            if (x2 >= 206) {
                                x2 = 205;
                            }
                            if (y2 >= 81) {
                                y2 = 80;
                            }
                            int len = envelopes[j2].length - 2;
                            for (int i = 3; i < len; i += 2) {
                                // Vertices are stored relative to the box at double resolution,
                                // with x - 1 and y + 1. Because of the odd offsets, a scan line
                                // sampled at even positions never passes exactly through a vertex,
                                // so the edge products below are never 0.
                                bulletTypes[i - 1] = (((envelopes[j2][i + 2] - originX) * mapScale >> 12) - x1 << 1) - 1;
                                bulletTypes[i] = (((envelopes[j2][i + 3] - originY) * mapScale >> 12) - y1 << 1) + 1;
                            }
                            for (int m2 = y1; m2 <= y2; m2++) {
                                int right = 999;
                                int num = 0;
                                // Each row moves every vertex y up by 2, which is one cell at
                                // double resolution, so the sign tests below are against the
                                // current row.
                                bulletTypes[3] -= 2;
                                for (int i = 5; i < len; i += 2) {
                                    bulletTypes[i] -= 2;
                                    int dx;
                                    // An edge crosses the row when its endpoints' y values have
                                    // opposite signs. The crossing x is interpolated, and only
                                    // crossings to the right of the box start (x > 0) are kept.
                                    // right tracks the nearest one.
                                    if (bulletTypes[i - 2] * bulletTypes[i] < 0
                                            && (bulletTypes[i - 3] > 0 || bulletTypes[i - 1] > 0)
                                            && (dx = bulletTypes[i - 3] - (bulletTypes[i - 1] - bulletTypes[i - 3])
                                            * bulletTypes[i - 2] / (bulletTypes[i] - bulletTypes[i - 2])) > 0) {
                                        crossingX[num] = dx;
                                        num++;
                                        if (dx < right) {
                                            right = dx;
                                        }
                                    }
                                }
                                if (num != 0) {
                                    final int tmpNum = num;
                                    for (int x = x1; x <= x2; x++) {
                                        int tmpMin = right;
                                        int tmpX = x;
                                        // An odd number of crossings to the right means the cell
                                        // is inside, so cells are filled up to the next crossing.
                                        // Each cell consumes 2 double-resolution units.
                                        if ((num & 1) == 1) {
                                            for (; right >= 0 && x <= x2; x++, right -= 2) {
                                                cellMap[m2 * 206 + x] = (byte) envelopes[j2][0];
                                            }
                                        }
                                        x += right + 1 >> 1;
                                        if (num == 1) {
                                            x = x2;
                                        } else {
                                            right = 999;
                                            for (int i = 0; i < tmpNum; i++) {
                                                int nx = crossingX[i] - (x + 1 - x1 << 1);
                                                if (nx > 0 && nx < right) {
                                                    right = nx;
                                                } else if (nx <= 0 && nx >= tmpMin + (tmpX - x - 1 << 1)) {
                                                    num--;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // mark the cells outside the border outline
                    int len = borderPoints.length - 2;
                    for (int j = 3; j < len; j += 2) {
                        bulletTypes[j - 1] = ((borderPoints[j + 2] - originX) * mapScale >> 12 << 1) - 1;
                        bulletTypes[j] = ((borderPoints[j + 3] - originY) * mapScale >> 12 << 1) + 1;
                    }
                    for (int k2 = 0; k2 < mapH; k2++) {
                        int min = 999;
                        int num = 0;
                        bulletTypes[3] -= 2;
                        for (int j = 5; j < len; j += 2) {
                            bulletTypes[j] -= 2;
                            int dx;
                            if (bulletTypes[j - 2] * bulletTypes[j] < 0
                                    && (bulletTypes[j - 3] > 0 || bulletTypes[j - 1] > 0)
                                    && (dx = bulletTypes[j - 3] - (bulletTypes[j - 1] - bulletTypes[j - 3])
                                    * bulletTypes[j - 2] / (bulletTypes[j] - bulletTypes[j - 2])) > 0) {
                                crossingX[num] = dx;
                                num++;
                                if (dx < min) {
                                    min = dx;
                                }
                            }
                        }
                        final int tmpNum = num;
                        for (int x = 0; x < mapW; x++) {
                            final int tmpMin = min;
                            final int tmpX = x;
                            if ((num & 1) == 0) {
                                for (; min >= 0 && x <= mapW; x++, min -= 2) {
                                    cellMap[k2 * 206 + x] = -2;
                                }
                            }
                            x += min + 1 >> 1;
                            min = 999;
                            for (int j = 0; j < tmpNum; j++) {
                                int nx = crossingX[j] - (x + 1 << 1);
                                if (nx > 0 && nx < min) {
                                    min = nx;
                                } else if (nx <= 0 && nx >= tmpMin + (tmpX - x - 1 << 1)) {
                                    num--;
                                }
                            }
                        }
                    }

                    // build an indexed-colour image from the cell map
                    final int[] rgb = new int[256];
                    rgb[1] = (effectTypes[dayPhase] & 0xfefefe) >> 1;
                    int k = 2;
                    bgImage = null;
                    // The image has a 1-pixel frame on every side, so outline pixels can sit
                    // outside the map area.
                    byte[] img_data = new byte[(mapW + 2) * (mapH + 2)];
                    int d = 0;
                    for (int i2 = 0; i2 < mapH; i2++) {
                        int cLeft2 = 5609813;
                        for (int j2 = 0; j2 < mapW; j2++) {
                            int cLeft = 0;
                            int c = -1;
                            switch (cellMap[d]) {
                                case 0:
                                    c = 2254387;
                                    // d - 207 is the cell one row up and one column left. It is
                                    // read only when i2 and j2 are both above 0, so it stays in
                                    // range.
                                    if (i2 > 0 && j2 > 0 && cellMap[d - 207] == 5) {
                                        c = 1592100;
                                    }
                                    break;
                                case 1:
                                    c = cLeft2;
                                    break;
                                case 2:
                                    c = 16777198;
                                    if (i2 != 0 && j2 != 0 && cellMap[d - 207] == 2) {
                                        break;
                                    }
                                    c = 14277067;
                                    break;
                                case 3: {
                                    int water;
                                    if (nextRandom(8) == 6) {
                                        int trand = nextRandom(256);
                                        water = 41 + (trand * 87 >> 8) << 16 | 137 + (trand * 55 >> 8) << 8 | 0xff;
                                    } else {
                                        water = 2722303;
                                    }
                                    if (i2 > 0 && j2 > 0 && cellMap[d - 207] != 3) {
                                        // Water cells on an edge are darkened to three quarters.
                                        // The 0xfcfcfc mask keeps the * 3 from carrying between
                                        // channels.
                                        water = (water & 0xfcfcfc) * 3 >> 2;
                                    }
                                    cLeft = water;
                                    c = -1;
                                    break;
                                }
                                case 4:
                                    if (nextRandom(4) == 3) {
                                        c = 8947848 + 1118481 * (nextRandom(256) >> 3 & 3);
                                        break;
                                    }
                                    c = 13421772;
                                    break;
                                case 5:
                                    cLeft = 1127185;
                                    break;
                                case 6:
                                    c = 0;
                                    break;
                                case 8:
                                    c = 5622869;
                                    break;
                                case 9:
                                    cLeft = 3359795;
                                    break;
                                case 10:
                                    c = 5605427;
                                    break;
                                default:
                                    break;
                            }
                            if (c != -1) {
                                cLeft = c;
                            }
                            if (cellMap[d] != -2) {
                                // Colours are reduced to 4 bits per channel and spread back out.
                                // For example, 0xABCDEF becomes 0xAACCEE. This merges near shades
                                // so the palette stays within 256 entries.
                                c = ((cLeft & 0xf0f0f0) >> 4) * 17;
                                int j;
                                for (j = 0; j < k; j++) {
                                    if (c == rgb[j]) {
                                        img_data[(i2 + 1) * (mapW + 2) + j2 + 1] = (byte) j;
                                        // Setting j to 512 ends the search and makes j differ from
                                        // k, so no new entry is added.
                                        j = 512;
                                    }
                                }
                                // Once the palette is full, unmatched cells keep index 0 and draw
                                // as transparent.
                                if (j == k && k < 256) {
                                    img_data[(i2 + 1) * (mapW + 2) + j2 + 1] = (byte) k;
                                    rgb[k++] = c;
                                }
                                // Any side that touches the map edge or an outside (-2) cell gets
                                // an outline pixel (index 1) in the frame position next to it.
                                if (j2 == 0 || cellMap[d - 1] == -2) {
                                    img_data[(i2 + 1) * (mapW + 2) + j2] = 1;
                                }
                                if (j2 == mapW - 1 || cellMap[d + 1] == -2) {
                                    img_data[(i2 + 1) * (mapW + 2) + j2 + 2] = 1;
                                }
                                if (i2 == 0 || cellMap[d - 206] == -2) {
                                    img_data[i2 * (mapW + 2) + j2 + 1] = 1;
                                }
                                if (i2 == mapH - 1 || cellMap[d + 206] == -2) {
                                    img_data[(i2 + 2) * (mapW + 2) + j2 + 1] = 1;
                                }
                            }
                            d++;
                        }
                        // Load progress runs from 10 to 100 across the rows and is updated every
                        // fourth row.
                        if ((i2 & 3) == 0) {
                            animFrame = 10 + i2 * 90 / (mapH - 1);
                        }
                        // This skips the unused tail of the 206-wide row.
                        d += 206 - mapW;
                    }

                    // Palette entries are 4 bytes each: alpha, then red, green and blue. Entry 0
                    // keeps alpha 0.
                    final byte[] trgb = new byte[1024];
                    for (int i = 0; i < k; i++) {
                        if (i != 0) {
                            trgb[i << 2] = -1;
                        }
                        for (int k3 = 0; k3 < 3; k3++) {
                            trgb[(i << 2) + k3 + 1] = (byte) (rgb[i] >> 16 - (k3 << 3));
                        }
                    }

                    bgImage = buildPng(mapW + 2, mapH + 2, 8, trgb, img_data, false);
                    // The camera snaps to the target, and lastHitIndex = 0 makes stage 10 render
                    // until it turns negative.
                    camAngle = cellSize;
                    camX = targetX;
                    camY = targetY;
                    lastHitIndex = 0;
                    this.applyFlags(10);
                    break;
                }

                case 10: {
                    // Rendering runs until renderFrame() sets lastHitIndex below 0. Then the front
                    // and back images are swapped, so the finished frame becomes the backdrop.
                    while (lastHitIndex >= 0) {
                        this.renderFrame();
                    }
                    final Image bgb = backdrop;
                    backdrop = backBuffer;
                    backBuffer = bgb;
                    horizonY = centerHeight;
                    centerX2 = camX;
                    centerY2 = camY;
                    centerX = camAngle;
                    for (int i = 0; i < 64; i++) {
                        // Every 64th triple of paletteCache has its middle value reset to -64.
                        paletteCache[i * 3 + 1] = -64;
                    }
                    levelPoints = 0;

                    this.applyFlags(12);
                    this.runCommand(30);
                    this.setSoftLabels(15, 15);
                    break;
                }

                case 11:
                    keyIndex++;

                    // A roundResult of 0 restarts the same round with a fresh track. A positive
                    // result is a win, and a negative one is a loss.
                    if (roundResult == 0) {
                        releaseBuffers();
                        releaseBuffers2();
                        this.loadTrack(true);
                        startTrack();
                        this.setSoftLabels(15, 15);
                        break;
                    }
                    lastCommand = 0;
                    if (roundResult > 0) {
                        if (!hasBonus) {
                            // The record packs defaultBlue into the top 16 bits, the low 8 bits of
                            // defaultGreen next, and dayOfMonth in the low byte. Bonus rounds do
                            // not write a record.
                            bestRecords[level] = (defaultBlue & 0xFFFF) << 16 | (defaultGreen & 0xFF) << 8 | dayOfMonth & 0xFF;
                        }
                        statCounters[15]++;
                        if (activeSlot == -1 && !hasBonus) {
                            // Each level has 4 reward bytes. Bytes 2 and 3 are granted only on a
                            // normal, non-slot, non-bonus win.
                            this.addFlag(levelRewards[(level << 2) + 2], false, -1);
                            this.addFlag(levelRewards[(level << 2) + 3], false, -1);
                        }
                        // Levels stop at 11. Winning level 11 turns on slot mode instead of moving
                        // past the end.
                        if (level + 1 > 11) {
                            activeSlot = 0;
                            level = 11;
                        } else {
                            level++;
                        }
                        // A bonus round returns to the level and keyIndex saved before it, then
                        // goes to scene 4 rather than event 10.
                        if (hasBonus) {
                            level = defaultColor;
                            keyIndex = savedLevel;
                            this.saveState();
                            hasBonus = false;
                            this.changeScene(4, 256);
                            break;
                        }
                        this.saveState();
                        this.onEvent(10, 256);
                        break;
                    }
                    statCounters[16]++;
                    if (hasBonus) {
                        level = defaultColor;
                        keyIndex = savedLevel;
                        this.saveState();
                        hasBonus = false;
                        this.changeScene(4, 256);
                        break;
                    }
                    this.saveState();
                    this.onEvent(10, 256);
                    break;

                case 13:
                    this.saveState();
                    this.changeScene(10, 256);
                    break;

                case 14:
                    slotCounts[keyIndex] = 0;
                    this.saveState();
                    this.onEvent(10, 256);
                    break;

                case 15:
                    resetState();
                    this.saveState();
                    this.changeScene(6, 256);
                    break;

                default:
                    break;
            }
            // The load-request bit is cleared on every path, including unknown stages, so the same
            // stage never runs twice.
            screenState &= 0xefffffff;
        }
    }
}
