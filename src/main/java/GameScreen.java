import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is its own game loop (Runnable) and also listens for media player events, so player
 * state changes can arrive while the game is running.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private Graphics screenGraphics;
    private static long seed;
	// Record store prefix
    private String magic = "BRRS";
    
    // Session/save data buffers
    private byte[][] rawChunks = new byte[2][];
    
    // Asset tables
    private static byte[] recordTable;
    private static byte[] dataBuffer;
    private static byte[][] packData;
    private static byte[] auxData;
    private int[][] animFrames;
    
    private static int[] charIndex;
    private static Class ownerClass;
    private static int[] crcTable;
    
    private int[] colorCache = new int[256];
    private int[] lookupTable = new int[256];
    
    private Image[][] imageCache = new Image[128][];
    private byte[][] chunkCache = new byte[128][];
    private boolean[] imageLoaded = new boolean[128];
    
    // Text rendering
    private static Font[] fonts = new Font[2];
    private static int[] fontSizes = new int[2];
    private static short[][] shortTables = new short[2][];
    private static int currentFont = -1;
    
    private static byte[][] actionTable;
    
    private int frameDelay = 40;
    
    private int[] palette = {0x2321414D, 0xFFFFFFFF, 0x4D546864, 0xFFFFFFFF,
    						0xFFFB0000, 0xFFFF0000, 0x52494646,  0xFFFFFFFF,};
    
    // Audio/MIDP
    private String[] mimeTypes = {"audio/amr", "audio/midi",
    								"audio/mpeg", "audio/x-wav"};
    private byte[][] audioData = new byte[12][];
    private int[] audioLengths = new int[12];
    private Player[] players = new Player[12];
    private int[] channelLevels = new int[12];
    private int[] playerStates = new int[12];
    
    public MainMIDlet midlet;
    
    private static int screenState;
    private static int clipMode;
    private static int cameraX;
    private static int cameraY;
    private static int pauseFlags = 1;
    private static String titleText;
    private static String messageText;
    private static Thread gameThread;
    private static long startTime;
    private static long lastTime;
    private static int animFrame;
    private static int cycleCounter;
    private static int elapsedTicks;
    private static int phase;
    private static int[] sinTable;
    private int[] buffer;
    private int boardX;
    private int boardY;
    private static byte[] cardFlags;
    private static int chunkCount;
    private static int levelIndex;
    private static int pauseFlags2;
    private static int cursorRow;
    private static int flagBits2;
    private static int health;
    private static char[] charBuffer;
    private static int lastKey = -1;
    private static int currentTrack = -1;
    private static byte activeSlot = -1;
    private static int fontId;
    private static int ammo;
    private static int actionCounter;
    private static int menuIndex;
    private static int pendingFlags;
    private static int elapsedMs;
    private static int bulletCount;
    private static int mode;
    private static int menuRequest;
    private static int comboCount;
    private static int[] spriteIds = new int[76];
    private static int[] spriteOffsets;
    private static int[] bgmOffsets;
    private static byte[] cardValues;
    private static byte[] physicsTable;
    private static byte[] envelopeA = new byte[2];
    private static byte[] colOffsets = new byte[2];
    private static byte cursorStep;
    private static int mapWidth;
    private static int mapHeight;
    private static int tx1;
    private static int ty1;
    private static int tx2;
    private static int ty2;
    private static int scale;
    private static short[][] envelopes;
    private static short[] borderPoints;
    private static short[] glyphOffsets = new short[4];
    private static byte[] heightMap;
    private static byte[] shadeMap;
    private static int rowHeight;
    private static int[] pathNodes;
    private static byte[] cellMap;
    private static int[] crossingX;
    private static int[] bulletTypes;
    private static int[] columnBottoms;
    private static int[] effectTypes;
    private static Image backdrop;
    private static Image backBuffer;
    private static Image bgImage;
    private static int lastHitIndex = -1;
    private static Graphics bufferGraphics;
    private static int centerX;
    private static int horizonY;
    private static int centerX2;
    private static int rowSpan;
    private static int scrollX;
    private static int cosAngle;
    private static int highlightIndex;
    private static int centerHeight;
    private static int camX;
    private static int camY;
    private static int camAngle;
    private static int[] columnColors = new int[352];
    private static int[] columnTops = new int[352];
    private static byte[][] tileRows;
    private static int[] trackX;
    private static int[] trackY;
    private static int trackLength;
    private static int trackIndex;
    private static int[][] objectTable;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] levelModes = {7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 3};
    private static Image[] spriteImages;
    private static Image[] iconImages;
    private static int selectedObject = -1;
    private static boolean objectsReady;
    private static int targetIndex = -1;
    private static int pendingIndex = -1;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int viewWidth;
    private static int viewHeight;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int deltaX = 0;
    private static int deltaY = 0;
    private static int posX;
    private static int posY;
    private static int posZ;
    private static int speed;
    private static int heading;
    private static int turnRate;
    private static int accel;
    private static int brake;
    private static int jumpHeight;
    private static int jumpSpeed;
    private static int fallSpeed;
    private static int lapCount;
    private static int lapTime;
    private static int bestTime;
    private static int raceTime;
    private static int distance;
    private static int progress;
    private static int rank;
    private static int bonus;
    private static int penalty;
    private static int zoom = 256;
    private static int zoomStep = 0;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int barValue;
    private static int barMax;
    private static int blinkTimer;
    private static int shakeTimer;
    private static int flashTimer;
    private static int fadeLevel;
    private static int fadeStep;
    private static short statusValue;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static short[] pointBuffer = new short[192];
    private static int pointCount;
    private static int pointStart;
    private static Image overlayImage;
    private static int overlayIndex = -1;
    private static int overlayX;
    private static int overlayY;
    private static int softKeyLeft = -1;
    private static int softKeyRight = -1;
    private static int menuTop = -1;
    private static int menuCursor = -1;
    private static int menuFirst = -1;
    private static int menuLast = -1;
    private static int menuSelection = -1;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int lineCount;
    private static int lineHeight;
    private static int scrollLine;
    private static int scrollMax;
    private static String[] textLines;
    private static int[] lineWidths;
    private static byte[] textData;
    private static int[] waveOffsets = {12, 12, 12, 11, 10, 10, 11, 12, 13, 14, 14, 14};
    private static int waveIndex;
    private static int waveTimer;
    private static int waveSpeed;
    private static Image[] arrowImages = new Image[4];
    private static byte[] settings;
    private static byte[][] slotNames;
    private static byte[][] slotData;
    private static byte slotIndex;
    private static byte slotCount;
    private static byte slotState;
    private static byte slotAction;
    private static byte[] inputBuffer = new byte[8];
    private static boolean inputActive;
    private static String[] menuItems;
    private static int itemX;
    private static int itemY;
    private static int itemWidth;
    private static int itemHeight;
    private static int itemCount;
    private static byte difficulty;
    private static byte carType;
    private static byte trackType;
    private static int[] scoreTable;
    private static int newRecordIndex = -1;
    private static int[][] routePoints;
    private static int[][] routeAngles;
    private static int[][] routeSpeeds;
    private static byte[] routeFlags;
    private static int routeCount;
    private static byte routeState;
    private static boolean paused = false;
    private static short bonusScore;
    private static byte lives;
    private static byte level;
    private static byte[] keyStates = new byte[2];
    private static byte gameMode;
    private static byte subMode;
    private static int countdown;
    private static int countdownStep;
    private static byte gear;
    private static short[] statValues = new short[18];
    private static byte[] unlockFlags = new byte[4];
    private static byte chapter = 0;
    private static byte stage = 0;
    private static byte nextChapter;
    private static byte nextStage;
    private static boolean stageCleared;
    private static byte resultType;
    private static int[] resultValues = new int[33];
    private static byte resultIndex;
    private static String[][] textPages = new String[16][];
    private static String[] currentPage;
    private static int[][] pageLayouts;
    private static int pageIndex;
    private static byte[] charWidths;
    private static byte[] charOffsets;
    private static int[] fontColors;
    private static int[] fontOutlines;
    private static int fontHeight;
    private static int fontSpacing;
    private static int fontBaseline;
    private static String[] dialogLines;
    private static byte dialogType;
    private static int dialogResult = -1;
    private static boolean dialogOpen;
    private static byte dialogCursor;
    private static String[][] helpPages;
    private static String[] creditLines;
    private static String versionText;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupColor;
    private static char[] nameChars;
    private static int nameLength;
    private static int[] keyMap;
    private static int heldKey = -1;
    private static int pressedKey = -1;
    private static int releasedKey = -1;
    private static byte dateDay;
    private static byte dateMonth;
    private static byte dateYear;
    private static byte dateField;
    private static int dateValue;
    private static byte dateCursor;
    private static Image logoImage;
    private static String[] monthNames;
    private static String[] dayNames;
    private static String dateText;
    private static String timeText;
    private static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    
    // Class constructor
    public GameScreen() {
    	// Passing false keeps the normal key events, so keyPressed and keyReleased are still
    	// called as well as getKeyStates.
    	super(false);
		setFullScreenMode(true);
    }

	/**
	 * Deliberately empty, so a system repaint draws nothing here.
	 */
	public final void paint(Graphics g) {}
	
	// 48-bit linear congruential generator
	private static int nextRandom(int i) {
		// This keeps the seed to 48 bits with the same multiplier and addend as java.util.Random.
		// Dropping the low 17 bits leaves 31 bits, so sd is never negative.
		seed = (seed * 25214903917L + 11) & ((1L << 48) - 1);
		int sd = (int)(seed >>> 17);
		
		// The seed still advances when i is 0. Returning early avoids a division by zero.
		if (i == 0) {
			return 0;
		}
		
		// For a positive i the result lies in 0 to i-1. For a negative i it lies in 0 to -i-1,
		// because the remainder takes the sign of sd.
		return sd % i;
	}
	
	// save a data slot to the record store
    private boolean saveRecord(int sel) {
		// Returns false when the slot has no data or the record store fails. Each slot has its own
		// store, so slot 1 is saved as "BRRS1".
		boolean result = false;
		String fileName = magic + sel;
		
		if(rawChunks[sel] != null) {
			RecordStore rs = null;
			try {
					
				rs = RecordStore.openRecordStore(fileName, true);
				
				if(rs != null) {
					int saved = -1;
					RecordEnumeration re = null;
					// Only the first record id is remembered, since each slot store is expected to
					// hold a single record.
					if (rs.getNumRecords() > 0)
						if ((re = rs.enumerateRecords(null, null, false)) != null) {
							saved = re.nextRecordId();
							re.destroy();
						}
					// The new record is added before the old one is deleted. If the add fails, the
					// old save is kept.
					rs.addRecord(rawChunks[sel], 0,
							rawChunks[sel].length);
					if (saved != -1)
						rs.deleteRecord(saved);
					
					result = true;
				}
				
			} catch (Exception e) {}
			// The store is closed in a separate step so that it also closes after an exception in
			// the block above.
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception ignored) {}
		}
		return result;
    }

	/**
	 * Returns the first record of the slot, or null when the store does not exist or cannot be
	 * read. Opening with false never creates a store.
	 */
	private byte[] loadRecord(int sel) {
		RecordStore rs = null;
		byte[] b = null;
		String fileName = magic + sel;
	
		try {
		        rs = RecordStore.openRecordStore(fileName, false);
	
		        if (rs != null) {
		        	RecordEnumeration re;
		        	if ((re = rs.enumerateRecords(null, null, false)) != null)
			        	if (re.hasNextElement())
			        		b = re.nextRecord();
	
			        rs.closeRecordStore();
		        }
		} catch (Exception e) {}
	
		return b;
	}

	// helper functions
	private static short readShort(byte[] b, int offset) {
		// Big-endian: bytes 0x12 and 0x34 give 0x1234. The cast to short keeps the sign.
		return (short) (((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF));
	}
	
	/**
	 * Big-endian four-byte read: 01 02 03 04 gives 0x01020304.
	 */
	private static int readInt(byte[] b, int offset) {
		return (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 |
				(b[offset + 2] & 0xFF) << 8 | (b[offset + 3] & 0xFF);
	}
	
	/**
	 * Big-endian write. Returns offset + 4 so that calls can be chained.
	 */
	private static int writeInt(byte[] b, int offset, int val) {
		b[offset++] = (byte)(val >> 24);
		b[offset++] = (byte)(val >> 16);
		b[offset++] = (byte)(val >> 8);
		b[offset++] = (byte)(val);
	
		return offset;
	}
	
	/**
	 * The leading slash makes the name relative to the root of the JAR, not to the package.
	 */
	private DataInputStream openResource(String name) {
		if (ownerClass == null)
			ownerClass = getClass();
	
		return new DataInputStream(ownerClass.getResourceAsStream("/" + name));
	}
	
	private byte[] readResource(String name, int size) {
		byte[] b = null;
	
		DataInputStream dis;
		
		dis = openResource(name);
		try {
			// A size of -1 means the length is unknown, so the stream is read byte by byte until
			// end of file. Any other size must match the resource exactly.
			if (size == -1) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int value;
				while ((value = dis.read()) != -1)
					baos.write(value);
	
				b = baos.toByteArray();
				baos.close();
			} else {
				b = new byte[size];
				dis.readFully(b);
			}
			dis.close();
		} catch (Exception e) {}
	
		return b;
	}

	/**
	 * Each dataBuffer entry is 9 bytes: the bank number, then the big-endian offset and length
	 * inside resource "pk" + bank. A bank of -1 means the entry has no pack, and nothing is
	 * loaded.
	 */
	private void loadPack(int i) {
		if (packData[i] != null)
			return;
	
		byte bank;
		if ((bank = dataBuffer[i * 9]) != -1) {
			String name = "pk" + bank;
	
			int seek = readInt(dataBuffer, i * 9 + 1);
			int size = readInt(dataBuffer, i * 9 + 5);
	
			DataInputStream dis = openResource(name);
			try {
				dis.skip(seek);
	
				int r = 0;
				int totalRead = 0;
				packData[i] = new byte[size];
				// read may return fewer bytes than asked for, so the loop runs until the whole
				// length has arrived or the stream ends.
				while ((r = dis.read(packData[i], totalRead, size - totalRead)) > 0)
					totalRead += r;
				dis.close();
			} catch (IOException e) {}
		}
	
		System.gc();
	}
	
	private static void unloadPack(int i) {
		if (packData[i] != null) {
			packData[i] = null;
			System.gc();
		}
	}
	
	/**
	 * recordTable uses the same 9-byte layout: the pack id, the offset inside that pack, and the
	 * length. The pack must already be loaded with loadPack. Otherwise this returns null.
	 */
	private byte[] getResource(int i) {
		byte[] b = null;
		int si = -1;
		byte id = recordTable[i * 9];
		int uncomSize = readInt(recordTable, i * 9 + 5);
	
		if (id != -1) {
			si = readInt(recordTable, i * 9 + 1);
	
			if (packData[id] != null) {
				b = new byte[uncomSize];
				System.arraycopy(packData[id], si, b, 0, uncomSize);
			}
		} else
			b = readResource("ur" + i, uncomSize);
	
		return b;
	}

	private int[] readIntArray(int i) {
		int[] ia = null;
		byte[] seg;
		if ((seg = getSprite(i)) != null) {
			// The length is divided by 4, so any trailing bytes that do not make a full int are
			// ignored.
			ia = new int[seg.length >> 2];
			for (int idx = 0; idx < ia.length; idx++)
				ia[idx] = readInt(seg, idx << 2);
		}
	
		return ia;
	}

	private static String readString(int si) {
		// Reads two bytes at index si * 2, decoded with the platform default encoding.
		return new String(auxData, si << 1, 2);
	}
	
	// builds an indexed-colour PNG from a palette and raw or deflated pixel rows
	private static Image buildPng(int wi, int hi, int fx, byte[] pal, byte[] rd, boolean pascom) {
		// With an 8-bit depth this is simply wi. For example, wi = 100 gives 100 bytes per row.
		int bpl = ((wi << 3) + 7) >> 3;
		int fz = pascom ? rd.length : (bpl + 1) * hi;
		// The stored-block size is rounded down to whole filtered rows (row plus filter byte) and
		// stays under the 65535-byte limit. For bpl = 100: 64000 / 101 = 633, and 633 * 101 =
		// 63933.
		int ri = 64000 / (bpl + 1);
		ri = ri * (bpl + 1);
	
		int numPal = pal.length >> 2;
	
		int fi = 0;
	
		// The 87 fixed bytes are: 8 signature, 25 IHDR, 12 each for the PLTE, tRNS, IDAT and IEND
		// overheads, 2 zlib header and 4 Adler-32. Each stored block adds a 5-byte header.
		byte[] b = new byte[87 + numPal * 4 + 5 * ((fz + ri - 1) / ri) + fz];
		fi = writeInt(b, fi, 0x89504e47);
		fi = writeInt(b, fi, 0x0d0a1a0a);
		fi = writeInt(b, fi, 13);
		fi = writeInt(b, fi, 0x49484452);
	
		fi = writeInt(b, fi, wi);
		fi = writeInt(b, fi, hi);
		b[fi++] = (byte) 8;
		// colour type 3 (indexed), compression, filter and interlace 0
		fi = writeInt(b, fi, 0x03000000);
	
		// The CRC covers the chunk type and the 13 data bytes, which are the 17 bytes just
		// written.
		fi = writeInt(b, fi, crc32(b, fi, 17)); // CRC
	
		// Palette
		fi = writeInt(b, fi, numPal * 3);
		// Header text
		fi = writeInt(b, fi, 0x504c5445);
		for (int x = 0; x < numPal; x++) {
			// Alpha is skipped here. PLTE takes only the RGB bytes, and tRNS takes the alpha
			// below.
			b[fi++] = pal[(x << 2) + 1];
			b[fi++] = pal[(x << 2) + 2];
			b[fi++] = pal[(x << 2) + 3];
		}
		fi = writeInt(b, fi, crc32(b, fi, numPal * 3 + 4)); // CRC
	
		// Alpha channel
		fi = writeInt(b, fi, numPal);
		// Header text
		fi = writeInt(b, fi, 0x74524e53);
		for (int x = 0; x < numPal; x++)
			b[fi++] = pal[x << 2];
		fi = writeInt(b, fi, crc32(b, fi, numPal + 4)); // CRC
	
		// Data
		if (pascom) {
			fi = writeInt(b, fi, fz);
			// Header text
			fi = writeInt(b, fi, 0x49444154);
	
			System.arraycopy(rd, 0, b, fi, rd.length);
			fi += fz;
			fi = writeInt(b, fi, crc32(b, fi, 4 + rd.length)); // CRC
		} else {
			// zipped data length
			fi = writeInt(b, fi, fz + 6 + 5 * ((fz + ri - 1) / ri));
			// Header text
			fi = writeInt(b, fi, 0x49444154);
			// 0x78, 0xda - header
			b[fi++] = (byte) 0x78;
			b[fi++] = (byte) 0xda;
	
			/*
			 * stored (uncompressed) block header: last-block flag, length
			 * low and high byte, one's complement of the length low and
			 * high byte
			 */
			int blockSize = ri;
			for (int offst = 0; offst < fz; offst += ri) {
				// Check if last block
				blockSize = fz - offst;
				blockSize = blockSize > ri ? ri : blockSize;
	
				// Only the block that reaches fz sets the final-block bit.
				b[fi++] = (byte) (offst + blockSize == fz ? 1 : 0);
				b[fi++] = (byte) blockSize;
				b[fi++] = (byte) (blockSize >> 8);
	
				// The stored-block header requires the length followed by its one's complement,
				// both low byte first.
				b[fi++] = (byte) ~blockSize;
				b[fi++] = (byte) (~blockSize >> 8);
	
				for (int y = offst / (bpl + 1); y < (offst + blockSize) / (bpl + 1); y++) {
					// Filter type 0 (None) comes before each row. ri is a multiple of bpl + 1, so
					// rows never span two blocks.
					b[fi++] = 0;
					System.arraycopy(rd, y * bpl, b, fi, bpl);
					fi += bpl;
				}
	
			}
	
			// Adler-32 over the block contents, skipping the block headers
			int adlerLen = fz + 5 * ((fz - 1) / ri);
			int a1 = 1;
			int a2 = 0;
			int left = ri;
			for (int n = fi - adlerLen; n < fi; n++) {
				a1 = (a1 + (b[n] & 0xff)) % 65521;
				a2 = (a2 + a1) % 65521;
				if (--left == 0) {
					n += 5;
					left = ri;
				}
			}
	
			fi = writeInt(b, fi, (a2 << 16) + a1);
	
			// This CRC covers the IDAT type, the zlib header, the blocks and the Adler-32 value.
			fi = writeInt(b, fi, crc32(b, fi, fz + 15 + 5 * ((fz - 1) / ri)));
		}
	
		// Write trailer
		fi = writeInt(b, fi, 0x00000000);
		fi = writeInt(b, fi, 0x49454e44);
		// An IEND chunk has no data, so its CRC is always this fixed value.
		fi = writeInt(b, fi, 0xae426082);
	
		return Image.createImage(b, 0, b.length);
	}

	// CRC-32 of the size bytes that end at off
	private static int crc32(byte[] b, int off, int size) {
		int crc = 0xffffffff;
	
		if (crcTable == null) {
	
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++)
					if ((c & 1) == 1)
						c = 0xedb88320 ^ (c >>> 1);
					else
						c = c >>> 1;
	
				crcTable[n] = c;
			}
		}
	
		// off marks the end of the range, so the bytes hashed are off - size up to off - 1.
		for (int n = off - size; n < off; n++)
			crc = crcTable[(crc ^ b[n]) & 0xff] ^ (crc >>> 8);
	
		return crc ^ 0xffffffff;
	}

	// get an spriteSet as a memory image
	private Image getImage(int spriteSet) {
		// Only the first image of the cache entry returned by loadSprite is used.
		return imageCache[loadSprite(spriteSet, -1, 1, false)][0];
	}


}
