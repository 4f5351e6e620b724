import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private Graphics graphics;
    private static long lastTime;
    private String storeName = "BRRS";
    private byte[][] recordData = new byte[2][];
    private static byte[] byteBuffer;
    private int[] lookupTable = new int[256];
    private Player[] players = new Player[12];
    private int[] playerStates = new int[12];
    private int[] playerData = new int[12];
    private static int stateFlags;
    private static int screenFlags = 1;
    private static int eventFlags;
    private static byte[] savedItems;
    private static int tickCount;
    private static int saveFlags;
    private static int score;
    private static char[] playerName;
    private static byte selectedSlot = -1;
    private static int stateValue;
    private static int stateTimer;
    private static int stateIndex;
    private static byte optionIndex;
    private static byte stageIndex;
    private static byte pendingFlag;
    private static byte extraIndex;
    private static short[] progressTable = new short[18];
    private static int[] statistics = new int[33];
    private static byte saveVersion;
    private static int[] inventory;
    private static int bonusPoints;
    private static byte itemCount;
    private static int bonusTimer;
    private static byte modeIndex;
    private static byte subState;

    /** Serializes the game progress and stores it in record slot 1. */
    private void saveGame() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(saveVersion);
            writeInt(stream, saveFlags);
            for (int i = 0; i < 33; i++) {
                writeInt(stream, statistics[i]);
            }
            writeInt(stream, score);
            writeChars(stream, playerName);
            stream.write(stageIndex);
            writeInt(stream, bonusPoints);
            for (int i = 0; i < 13; i++) {
                // A null inventory still writes 13 zero ints so the record keeps its fixed layout.
                if (inventory == null) {
                    writeInt(stream, 0);
                } else {
                    writeInt(stream, inventory[i]);
                }
            }
            stream.write(itemCount);
            // The count goes out as a single byte, so the reader sees only the low 8 bits of the
            // length.
            stream.write(savedItems == null ? 0 : savedItems.length);
            if (savedItems != null) {
                for (int i = 0; i < savedItems.length; i++) {
                    stream.write(savedItems[i]);
                }
            }
            // selectedSlot is written as a byte, so its reset value of -1 is stored as 0xff and
            // reads back as -1.
            stream.write(selectedSlot);
            stream.write(modeIndex);
            stream.write(optionIndex);
            stream.write(extraIndex);
            for (int i = 0; i < 18; i++) {
                // Each short is stored as two big-endian bytes; 18 entries add 36 bytes.
                stream.write(progressTable[i] >> 8 & 0xff);
                stream.write(progressTable[i] & 0xff);
            }
            stream.close();
            recordData[1] = stream.toByteArray();
            writeRecord(1);
        } catch (Exception e) {
        }
    }

    /** Reads the game progress from record slot 1, or starts fresh when it is missing or broken. */
    private void loadGame() {
        byte[] data = readRecord(1);
        boolean loaded = false;
        int pos = 0;
        if (data != null) {
            try {
                pos++;
                // The loader relies on this layout matching saveGame field for field; any field
                // added there must be read here at the same position and width.
                saveVersion = data[0];
                saveFlags = readInt(data, 1);
                pos += 4;
                for (int i = 0; i < 33; i++) {
                    statistics[i] = readInt(data, pos);
                    pos += 4;
                }
                score = readInt(data, pos);
                pos += 4;
                int charPos = pos;
                int nameLength = readInt(data, charPos);
                charPos += 4;
                char[] name = new char[nameLength];
                for (int i = 0; i < nameLength; i++) {
                    name[i] = (char) ((data[charPos++] & 0xff) << 8 | data[charPos++] & 0xff);
                }
                playerName = name;
                // Skips the 4-byte length plus two bytes per char; e.g. a 7-char name moves the
                // offset 18 bytes past the score.
                int offset = pos + ((playerName.length << 1) + 4);
                stageIndex = data[offset++];
                bonusPoints = readInt(data, offset);
                offset += 4;
                if (inventory == null) {
                    inventory = new int[13];
                }
                for (int i = 0; i < 13; i++) {
                    inventory[i] = readInt(data, offset);
                    offset += 4;
                }
                itemCount = data[offset++];
                byte savedCount;
                // A count of zero or less leaves savedItems as it was, so an empty list in the
                // record does not clear items already in memory.
                if ((savedCount = data[offset++]) > 0) {
                    savedItems = new byte[savedCount];
                    for (int i = 0; i < savedCount; i++) {
                        savedItems[i] = data[offset++];
                    }
                }
                selectedSlot = data[offset++];
                modeIndex = data[offset++];
                optionIndex = data[offset++];
                extraIndex = data[offset++];
                for (int i = 0; i < 18; i++) {
                    progressTable[i] = (short) ((data[offset++] & 0xff) << 8 | data[offset++] & 0xff);
                }
                // Reached only when every field up to the last progress entry was read; a short or
                // damaged record throws out of the try and leaves loaded false.
                loaded = true;
                saveFlags &= ~4;
            } catch (Exception e) {
            }
        }
        // Fields assigned before a read failed keep their partial values; resetProgress then
        // overwrites the progress fields.
        if (!loaded) {
            saveVersion = -1;
            saveFlags = 0;
            resetProgress();
            // Zeroed after resetProgress incremented it, so a fresh start leaves the reset count
            // at 0.
            statistics[32] = 0;
            saveFlags = 16;
            // Only this final value stays, as the two writes before it are overwritten.
            saveFlags = 0x10 | 2;
        }
    }

    /** Clears all progress values; the last statistics entry counts the resets. */
    private static void resetProgress() {
        int flags = saveFlags;
        // Only when stateFlags, ignoring bit 28, equals 15 are bits 0x17 of the old flags OR'd
        // back in.
        if ((stateFlags & 0xefffffff) == 15) {
            saveFlags |= flags & 0x17;
        }
        score = 0;
        // The name is reset to seven spaces, so a save always has a name to write.
        playerName = new char[7];
        for (int i = 0; i < 7; i++) {
            playerName[i] = ' ';
        }
        inventory = new int[13];
        savedItems = null;
        // Entry 32 is kept out of the clear so it can count resets across calls.
        for (int i = 0; i < 32; i++) {
            statistics[i] = 0;
        }
        statistics[32]++;
        modeIndex = 0;
        optionIndex = 0;
        stageIndex = 0;
        bonusPoints = 0;
        selectedSlot = -1;
        for (int i = 0; i < progressTable.length; i++) {
            progressTable[i] = 0;
        }
        extraIndex = 0;
        bonusTimer = 0;
        subState = 0;
        pendingFlag = 0;
        itemCount = 0;
    }

    /** Writes a big-endian 32-bit integer. */
    private static void writeInt(OutputStream stream, int value) throws IOException {
        stream.write(value >>> 24);
        stream.write(value >> 16 & 0xff);
        stream.write(value >> 8 & 0xff);
        stream.write(value & 0xff);
    }

    /** Reads a big-endian 32-bit integer. */
    private static int readInt(byte[] data, int offset) {
        // Masking each byte with 0xff stops sign extension; e.g. bytes FF FF FF FE give -2.
        return (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 8 | data[offset] & 0xff;
    }

    /** Writes the length followed by each char as two big-endian bytes. */
    private static void writeChars(OutputStream stream, char[] chars) throws IOException {
        writeInt(stream, chars.length);
        for (int i = 0; i < chars.length; i++) {
            stream.write(chars[i] >> 8 & 0xff);
            stream.write(chars[i] & 0xff);
        }
    }

    public final void keyPressed(int keyCode) {
        setKeyState(translateKey(keyCode), true);
        // The extra event bit is raised only while bit 0x10 of screenFlags is set.
        if ((screenFlags & 0x10) != 0) {
            eventFlags |= 0x40000000;
        }
    }

    private void stopSound(int index) {
        if (players[index] != null) {
            try {
                // The state is cleared before stop(), so it is reset even when stop() throws.
                playerStates[index] = 0;
                players[index].stop();
            } catch (Exception e) {
            }
        }
    }
}
