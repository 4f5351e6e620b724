import java.util.Calendar;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    private Graphics graphics;
    private static long lastTick;
    private static byte[] recordTable;
    private static byte[] dataBuffer;
    private int[] lookupTable = new int[256];
    private byte[][] chunkCache = new byte[128][];
    private int[] palette = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1};
    private String[] mimeTypes = {"audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav"};
    private int[] audioLengths = new int[12];
    private Player[] players = new Player[12];
    private int[] playerStates = new int[12];
    private static int elapsedTicks;
    private static int phase;
    private static int levelIndex;
    private static int pauseFlags2;
    private static int[] spriteOffsets;
    private static int[] bgmOffsets;
    private static byte cursorStep;
    private static int mapWidth;
    private static int mapHeight;
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
    private static int scale;
    private static short[][] envelopes;
    private static short[] borderPoints;
    private static short[] glyphOffsets = new short[4];
    private static byte[] heightMap;
    private static byte[] shadeMap;
    private static int[] pathNodes;
    private static int camAngle;
    private static boolean finished;
    private static int hitFlag = 0;
    private static int aimMode = 0;
    private static int dayPhase;
    private static int targetX2;
    private static int targetY2;
    private static int homeX;
    private static int homeY;
    private static int cellKind;
    private static int targetX;
    private static int targetY;
    private static int actionLevel;
    private static short cellSize;
    private static byte level;
    private static int activeItem = -1;
    private static int[][] itemStats;
    private static short currentValue;
    private static byte[] healthBytes = new byte[2];
    private static byte cooldown;
    private static byte energy;
    private static int posX;
    private static int posY;
    private static byte keyIndex;
    private static byte comboFlag;

    /**
     * A non -1 activeItem picks a random track and records the time. Otherwise the track comes
     * from the level table at column 2 + keyIndex.
     */
    private void loadTrack(boolean sound) {
        int id;
        if (activeItem != -1) {
            lastTick = System.currentTimeMillis();
            keyIndex = (byte) (id = nextRandom(18));
        } else {
            id = itemStats[level][2 + keyIndex] - 1;
        }
        // Tracks 0..8 come from pack 0 and the rest from pack 5. Each track has two sprite
        // entries: its outline record and its map.
        loadPack(id < 9 ? 0 : 5);
        byte[] data = getSprite(spriteOffsets[id << 1]);
        int offset = 0;
        int length = data.length;
        // The final byte of the record is the envelope count. The glyph loop below stops on
        // reaching that byte.
        envelopes = new short[data[length - 1]][];
        borderPoints = null;
        int maxEnvelopeLen = 0;
        cursorStep = 0;
        // header: bounding box as four little-endian 16-bit values
        boundLeft = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
        boundTop = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
        boundRight = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
        boundBottom = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
        for (int i = 0; i < envelopes.length; i++) {
            // The count byte gives the number of points; seven header slots plus two per point. A
            // count of zero still leaves room for the closing pair.
            envelopes[i] = new short[7 + ((data[offset++] & 0xFF) << 1)];
            if (envelopes[i].length > maxEnvelopeLen) {
                maxEnvelopeLen = envelopes[i].length;
            }
            envelopes[i][0] = (short) (data[offset++] & 0xFF);
            for (int j = 5; j < 7; j++) {
                // Coordinates are stored shifted left by 4, so every later delta is in the same
                // 1/16 units.
                envelopes[i][j] = (short) (((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) << 4);
            }
            // 0x88 marks an absolute point, any other byte packs two signed nibble deltas
            for (int j = 7; j < envelopes[i].length - 2; j += 2) {
                int value;
                if ((value = data[offset++] & 0xFF) == 0x88) {
                    envelopes[i][j] = (short) (((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) << 4);
                    envelopes[i][j + 1] = (short) (((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) << 4);
                } else {
                    // Each nibble is biased by 8, so 0x00 moves by -8 and 0xF7 moves by +7 in x
                    // and -1 in y, before the shift by 4.
                    envelopes[i][j] = (short) ((envelopes[i][j - 2] + (((value >> 4) - 8) << 4)));
                    envelopes[i][j + 1] = (short) ((envelopes[i][j - 1] + (((value & 0xF) - 8) << 4)));
                }
            }
            envelopes[i][envelopes[i].length - 2] = envelopes[i][5];
            envelopes[i][envelopes[i].length - 1] = envelopes[i][6];
            // Kind 7 records the home position and kind 6 the second target. The extra shift by 4
            // puts both in a finer unit than the envelope points.
            if (envelopes[i][0] == 7) {
                homeX = envelopes[i][5] << 4;
                homeY = envelopes[i][6] << 4;
            } else if (envelopes[i][0] == 6) {
                targetX2 = envelopes[i][5] << 4;
                targetY2 = envelopes[i][6] << 4;
            }
        }
        byte[] map;
        // Width and height are signed bytes. The heights that follow are read as signed values.
        mapWidth = (map = getSprite(spriteOffsets[(id << 1) + 1]))[0];
        mapHeight = map[1];
        heightMap = new byte[mapWidth * mapHeight];
        shadeMap = new byte[mapWidth * mapHeight];
        System.arraycopy(map, 2, heightMap, 0, heightMap.length);
        int sum = 0;
        for (int i = 0; i < heightMap.length; i++) {
            sum += heightMap[i];
        }
        // Brightness offsets the mean height to 96, so the average lit value in the kernel sits at
        // the clamp ceiling.
        int brightness = 96 - sum / heightMap.length;
        int[] kernel = new int[9];
        for (int i = 0; i < 9; i++) {
            // The kernel weights each neighbour by the cosine of its direction from the centre
            // cell. Index 4, the centre, gives a direction of (0,0).
            kernel[i] = cosDegrees(approximateAngle(i / 3 - 1, 1 - i % 3) >> 4);
        }
        // shade each inner cell from its 3x3 neighbourhood; border cells stay neutral
        int pos = 0;
        for (int y = 0; y < mapHeight; y++) {
            int x = 0;
            while (x < mapWidth) {
                if (y == 0 || x == 0 || y == mapHeight - 1 || x == mapWidth - 1) {
                    shadeMap[pos] = 32;
                } else {
                    int gradient = -heightMap[pos];
                    for (int i = 0; i < 9; i++) {
                        int value;
                        if ((value = brightness + heightMap[pos + (i % 3 - 1) + (i / 3 - 1) * mapWidth]) > 96) {
                            value = 96;
                        }
                        gradient += kernel[i] * value;
                    }
                    // The shift by 12 scales the weighted sum back down, and the result is clamped
                    // to 0..64 around the neutral value 32.
                    shadeMap[pos] = (byte) (32 + (gradient >> 12));
                    if (shadeMap[pos] < 0) {
                        shadeMap[pos] = 0;
                    } else if (shadeMap[pos] > 64) {
                        shadeMap[pos] = 64;
                    }
                    // This squares the distance from 64, which pushes dark values darker while
                    // leaving 64 unchanged. For example 32 becomes 64 - (32*32 >> 6) = 48.
                    shadeMap[pos] = (byte) (64 - (((64 - shadeMap[pos]) * (64 - shadeMap[pos])) >> 6));
                }
                x++;
                pos++;
            }
        }
        // The size allows eight ints for each point of the longest envelope, plus seven.
        pathNodes = new int[(((maxEnvelopeLen - 7) >> 1) << 3) + 7];
        // Whatever sits between the envelope data and the final count byte is read as pairs of
        // 16-bit glyph offsets. Only four shorts exist, so at most two pairs fit.
        while (offset != length - 1) {
            glyphOffsets[cursorStep << 1] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            glyphOffsets[(cursorStep << 1) + 1] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            cursorStep++;
        }
        // smooth each envelope and store its bounding box in slots 1..4
        for (int i = 0; i < envelopes.length; i++) {
            // The bounding box is taken after smoothing, because smoothing can move points outside
            // the raw outline.
            envelopes[i] = smoothCurve(envelopes[i]);
            int end = envelopes[i].length - 2;
            envelopes[i][3] = envelopes[i][5];
            envelopes[i][1] = envelopes[i][3];
            envelopes[i][4] = envelopes[i][6];
            envelopes[i][2] = envelopes[i][4];
            for (int j = 7; j < end; j += 2) {
                if (envelopes[i][j] < envelopes[i][1]) {
                    envelopes[i][1] = envelopes[i][j];
                } else if (envelopes[i][j] > envelopes[i][3]) {
                    envelopes[i][3] = envelopes[i][j];
                }
                if (envelopes[i][j + 1] < envelopes[i][2]) {
                    envelopes[i][2] = envelopes[i][j + 1];
                } else if (envelopes[i][j + 1] > envelopes[i][4]) {
                    envelopes[i][4] = envelopes[i][j + 1];
                }
            }
        }
        // The fit is chosen by aspect ratio: the wider axis relative to 206:81 decides which span
        // the scale divides into.
        if ((boundRight - boundLeft) * 81 > (boundBottom - boundTop) * 206) {
            // A zero span on the chosen axis would throw an ArithmeticException here.
            scale = 52736 / (boundRight - boundLeft);
        } else {
            scale = 20736 / (boundBottom - boundTop);
        }
        byte[] bgm = getSprite(bgmOffsets[id]);
        offset = 0;
        int length2 = bgm[offset++] & 0xFF;
        // The border uses the same point encoding as the envelopes but has no kind byte and no
        // trailing count.
        borderPoints = new short[7 + (length2 << 1)];
        for (int i = 5; i < 7; i++) {
            borderPoints[i] = (short) ((((bgm[offset++] & 0xFF) + ((bgm[offset++] & 0xFF) << 8))) << 4);
        }
        for (int i = 7; i < borderPoints.length - 2; i += 2) {
            int value;
            if ((value = bgm[offset++] & 0xFF) == 0x88) {
                borderPoints[i] = (short) ((((bgm[offset++] & 0xFF) + ((bgm[offset++] & 0xFF) << 8))) << 4);
                borderPoints[i + 1] = (short) ((((bgm[offset++] & 0xFF) + ((bgm[offset++] & 0xFF) << 8))) << 4);
            } else {
                borderPoints[i] = (short) (borderPoints[i - 2] + (((value >> 4) - 8) << 4));
                borderPoints[i + 1] = (short) (borderPoints[i - 1] + (((value & 0xF) - 8) << 4));
            }
        }
        borderPoints[borderPoints.length - 2] = borderPoints[5];
        borderPoints[borderPoints.length - 1] = borderPoints[6];
        borderPoints = smoothCurve(borderPoints);
        if (activeItem == 1) {
            respawnNear();
            hitFlag = 0;
            aimMode = 0;
        } else if (activeItem == 2) {
            respawnOnTarget();
        } else {
            finished = false;
            posX = homeX;
            posY = homeY;
            energy = 100;
            comboFlag = 0;
            aimMode = hitFlag = 0;
            actionLevel = energy;
            targetY = posY;
            targetX = posX;
        }
        camAngle = currentValue = cellSize = computeAim(targetX, targetY);
        chooseAction();
        healthBytes[0] = (byte) (nextRandom(16) + 1);
        healthBytes[1] = (byte) nextRandom(90);
        if (cooldown > 0) {
            cooldown -= 1;
        } else if (cooldown < 0) {
            cooldown += 1;
        }
        // 0x21 has bits 0 and 5 set, so levels 0 and 5 never start a new cooldown.
        if (cooldown == 0 && ((0x21 >> level) & 1) == 0) {
            int probability = 1536;
            Calendar calendar;
            if ((calendar = Calendar.getInstance()) != null) {
                // Calendar field 2 is MONTH, counted from 0, so the cosine term varies through the
                // year.
                probability += cosDegrees(calendar.get(2) * 30 - 60);
            }
            // A hit sets a positive cooldown, and a miss sets a negative one of -1 to -8. Each
            // loaded track moves it one step back toward zero.
            cooldown = (byte)((nextRandom(5000) < probability) ? (nextRandom(2) + ((probability * 3) >> 11)) : (-(nextRandom(8) + 1)));
        }
        if (cooldown > 0 && healthBytes[0] < 12) {
            healthBytes[0] += nextRandom(4);
        }
        if (level == 0) {
            healthBytes[0] = 1;
            healthBytes[1] = 90;
        }
        Calendar calendar;
        int hour;
        // Field 11 is HOUR_OF_DAY. From 18:00 to before 06:00 always gives phase 2, whatever the
        // cooldown.
        if ((hour = (calendar = Calendar.getInstance()).get(11)) >= 18 || hour < 6) {
            dayPhase = 2;
        } else if (cooldown <= 0) {
            dayPhase = 0;
        } else {
            dayPhase = 1;
        }
        cellKind = trackIdAt(posX, posY);
        // This releases the same pack index that was loaded above, so the id must not change in
        // between.
        unloadPack(id < 9 ? 0 : 5);
    }

    private static void releaseBuffers2() {
        if (envelopes != null) {
            for (int i = 0; i < envelopes.length; i++) {
                if (envelopes[i] != null) {
                    envelopes[i] = null;
                }
            }
            envelopes = null;
            pathNodes = null;
        }
        heightMap = null;
        shadeMap = null;
        borderPoints = null;
    }
}
