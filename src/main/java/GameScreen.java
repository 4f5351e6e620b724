import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is its own game loop (Runnable) and also listens for media player events, so player
 * state changes can arrive while the game is running.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	private final static byte NO_IMAGE = 0, PNG_IMAGE = 1, RAW_IMAGE = 2;


	private final static short RAW_IMAGE_EXTENDED = 128;

	private final static int MAX_SPRITES = 128;

	private final static byte MAX_PLAYERS = 12;

    private static final int GAMELOOP_INTERVAL = 100;
    private Graphics graphics;
    private static long seed;
	// Record store prefix
    private String storeName = "BRRS";
    
    // Session/save data buffers
    private byte[][] saveData = new byte[2][];
    
    // Asset tables
    private static byte[] resourceTable;
    private static byte[] packTable;
    private static byte[][] packData;
    private static byte[] languageCodes;
    private int[][] menus;
    
    private static int[] keyTable;
    private static Class ownerClass;
    private static int[] crcTable;
    
    private int[] spriteKeys = new int[256];
    private int[] spriteSizes = new int[256];
    
    private Image[][] imageCache = new Image[MAX_SPRITES][];
    private byte[][] spriteParts = new byte[MAX_SPRITES][];
    private boolean[] cutIntoParts = new boolean[MAX_SPRITES];
    
    // Text rendering
    private static Font[] fonts = new Font[2];
    private static int[] fontColors = new int[2];
    private static short[][] shortTables = new short[2][];
    private static int fontToUse = -1;
    
    private static byte[][] texts;
    
    private int soundVolume = 40;
    
    private int[] audioSignatures = {0x2321414D, 0xFFFFFFFF, 0x4D546864, 0xFFFFFFFF,
    						0xFFFB0000, 0xFFFF0000, 0x52494646,  0xFFFFFFFF,};
    
    // Audio/MIDP
    private String[] mimeTypes = {"audio/amr", "audio/midi",
    								"audio/mpeg", "audio/x-wav"};
    private byte[][] audioData = new byte[MAX_PLAYERS][];
    private int[] soundIds = new int[MAX_PLAYERS];
    private Player[] players = new Player[MAX_PLAYERS];
    private int[] loopCounts = new int[MAX_PLAYERS];
    private int[] playerStates = new int[MAX_PLAYERS];
    
    public MainMIDlet midlet;
    
    private static int screenState;
    private static int keysPressed;
    private static int keysHeld;
    private static int cheatFlags;
    private static int pauseFlags = 1;
    private static String rightSoftLabel;
    private static String leftSoftLabel;
    private static Thread gameThread;
    private static long startTime;
    private static long lastTime;
    private static int animFrame;
    private static int newKeyPresses;
    private static int keysDown;
    private static int keyHistory;
    private static int[] cheatPatterns;
    private int[] currentMenu;
    private int menuId;
    private int selectedItem;
    private static byte[] cardFlags;
    private static int strokeBoxOffsetX;
    private static int strokeBoxOffsetY;
    private static int windBoxOffsetX;
    private static int windBoxOffsetY;
    private static int saveFlags;
    private static int golferChoice;
    private static char[] playerName;
    private static int lastSoundId = -1;
    private static int currentTrack = -1;
    private static byte activeSlot = -1;
    private static int fontSize;
    private static int animTick;
    private static int actionCounter;
    private static int splashTimer;
    private static int stateTimer;
    private static int panelSlide;
    private static int splashCount;
    private static int mode;
    private static int leftSoftIcon;
    private static int rightSoftIcon;
    private static int[] spriteIds = new int[76];
    private static int[] holeRecordIds;
    private static int[] borderRecordIds;
    private static byte[] pars;
    private static byte[] physicsTable;
    private static byte[] bonusBytes2 = new byte[2];
    private static byte[] bonusBytes3 = new byte[2];
    private static byte waypointCount;
    private static int mapWidth;
    private static int mapHeight;
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
    private static int mapScale;
    private static short[][] envelopes;
    private static short[] borderPoints;
    private static short[] waypoints = new short[4];
    private static byte[] heightMap;
    private static byte[] shadeMap;
    private static int lineHeight;
    private static int[] projectedPolygon;
    private static byte[] cellMap;
    private static int[] crossingX;
    private static int[] polygonPoints;
    private static int[] columnBottoms;
    private static int[] skyColors;
    private static Image backdrop;
    private static Image backBuffer;
    private static Image minimapImage;
    private static int backdropStep = -1;
    private static Graphics bufferGraphics;
    private static int backdropAngle;
    private static int backdropHeight;
    private static int backdropX;
    private static int backdropY;
    private static int sinAngle;
    private static int cosAngle;
    private static int markerCell;
    private static int centerHeight;
    private static int camX;
    private static int camY;
    private static int camAngle;
    private static int[] columnColors = new int[352];
    private static int[] columnTops = new int[352];
    private static byte[][] scriptBlobs;
    private static int[] minimapSprites;
    private static int[] ballColors;
    private static int pointerX;
    private static int pointerY;
    private static int[][] terrainColors;
    private static int[] colorSteps;
    private static int[] baseColors;
    private static int[] terrainNoise = {7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 3};
    private static Image[] treeImages;
    private static Image[] roughImages;
    private static int dialogTimer = -1;
    private static boolean finished;
    private static int animIdE = -1;
    private static int panelBall = -1;
    private static int panelShadow;
    private static int panelTop;
    private static int panelBottom;
    private static int roughPicture;
    private static int waterPicture;
    private static int sandPicture;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int hitFlag = 0;
    private static int panelPicture = 0;
    private static int dayPhase;
    private static int holeX;
    private static int holeY;
    private static int teeX;
    private static int teeY;
    private static int altitude;
    private static int accuracyWindow;
    private static int meterPosition;
    private static int meterPower;
    private static int sideSpin;
    private static int meterBase;
    private static int meterTime;
    private static int spinFactor;
    private static int velocityX;
    private static int velocityY;
    private static int velocityZ;
    private static int spinControl;
    private static int holdCounter;
    private static int swingFrame;
    private static int ballElevation;
    private static int terrainType;
    private static int chosenCell;
    private static int choice;
    private static int gravity = 256;
    private static int boostCount = 0;
    private static int boostX;
    private static int boostY;
    private static int hudWidth;
    private static int boxRight;
    private static int ballX;
    private static int ballY;
    private static int mapWidth2;
    private static int dropX;
    private static int dropY;
    private static int fadeLevel;
    private static int ballLie;
    private static short pinAngle;
    private static boolean soundOn;
    private static boolean useDropPoint;
    private static short[] particles = new short[192];
    private static int infoBoxSprite;
    private static int infoIconSprite;
    private static Image windImage;
    private static int clubSprite = -1;
    private static int clubPanelSprite;
    private static int lieBadgeSprite;
    private static int statusSprite = -1;
    private static int swingSprite = -1;
    private static int standSprite = -1;
    private static int puttSprite = -1;
    private static int characterSprite = -1;
    private static int animIdF = -1;
    private static int animIdG = -1;
    private static int scrollX;
    private static int scrollY;
    private static int roundResult;
    private static int scorecardWidth;
    private static int scorecardHeight;
    private static int scorecardViewHeight;
    private static int scorecardViewWidth;
    private static int blinkTimer;
    private static String[] labelNames;
    private static int[] scoreCells;
    private static byte[] codeBytes;
    private static int[] swingFrames = {12, 12, 12, 11, 10, 10, 11, 12, 13, 14, 14, 14};
    private static int idleAnimFrame;
    private static int idleAnimDelay;
    private static int idleAnimType;
    private static int hitPower;
    private static int curveDrift;
    private static Image[] hudImages = new Image[4];
    private static byte[] hudData;
    private static byte[][] menuBlobs;
    private static byte[][] dialogData;
    private static byte slotIndex;
    private static byte scoringMode;
    private static byte level;
    private static boolean hasLanded;
    private static byte animMode;
    private static byte[] equipmentBytes = new byte[8];
    private static boolean tutorialActive;
    private static String[] messageLines;
    private static int scrollPos;
    private static int panelOffset;
    private static int stepIndex;
    private static int tutorialFlags;
    private static int lastStepId;
    private static byte dialogIcon;
    private static byte commentTone;
    private static byte messageVariant;
    private static int[] tutorialScript;
    private static int practiceMode = -1;
    private static int[][] courses;
    private static int[][] equipment;
    private static int[][] opponentIds;
    private static byte[] levelTypes;
    private static int resultSound;
    private static byte listIndex;
    private static boolean reducedPower = false;
    private static short aimAngle;
    private static byte club;
    private static byte shotType;
    private static byte[] wind = new byte[2];
    private static byte rainCountdown;
    private static byte lieLevel;
    private static int lieX;
    private static int lieY;
    private static byte holeIndex;
    private static short[] strokes = new short[18];
    private static byte[] bonusBytes = new byte[4];
    private static byte chapter = 0;
    private static byte stage = 0;
    private static byte savedLevel;
    private static byte savedHoleIndex;
    private static boolean hasBonus;
    private static byte greenInRegulation;
    private static int[] statCounters = new int[33];
    private static byte languageIndex;
    private static String[][] labels = new String[16][];
    private static String[] dialogLines;
    private static int[][] placeholderTexts;
    private static int cardTextId;
    private static byte[] subTable;
    private static byte[] levelRewards;
    private static int[] cardCommands;
    private static int[] winDates;
    private static int recordNumber;
    private static int bonusesGranted;
    private static int bonusPopup;
    private static String[] popupLines;
    private static byte horizontalDir;
    private static int cardCommand = -1;
    private static boolean pauseState;
    private static byte awardBits;
    private static String[][] entries;
    private static String[] calendarRows;
    private static String monthName;
    private static int day;
    private static int month;
    private static int year;
    private static int calendarColumn;
    private static int calendarRow;
    private static int pageNumber;
    private static char[] charSet;
    private static int cursorPos;
    private static int[] golferSprites;
    private static int heldKey = -1;
    private static int splashSprite = -1;
    private static int aboutSprite = -1;
    private static byte hintState;
    private static byte roundStarted;
    private static byte secondRowValue;
    private static byte thirdRowValue;
    private static int spinner;
    private static byte operatorMode;
    private static Image operatorLogo;
    private static String[] operatorMessage;
    private static String[] operatorPrompt;
    private static String operatorMenu;
    private static String operatorUrl;
    private static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    
    // Class constructor
    public GameScreen() {
    	// Passing false keeps the normal key events, so keyPressed and keyReleased are still
    	// called as well as getKeyStates.
    	super(false);
		setFullScreenMode(true);
    }

	/**
	 * A system repaint shows the off-screen buffer that run() draws; the phone's flushGraphics
	 * paints through here too.
	 */
	public final void paint(Graphics g) {
		super.paint(g);
	}
	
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
    private boolean saveRecord(int slot) {
		// Returns false when the slot has no data or the record store fails. Each slot has its own
		// store, so slot 1 is saved as "BRRS1".
		boolean result = false;
		String fileName = storeName + slot;
		
		if(saveData[slot] != null) {
			RecordStore rs = null;
			try {
					
				rs = RecordStore.openRecordStore(fileName, true);
				
				if(rs != null) {
					int oldRecordId = -1;
					RecordEnumeration re = null;
					// Only the first record id is remembered, since each slot store is expected to
					// hold a single record.
					if (rs.getNumRecords() > 0)
						if ((re = rs.enumerateRecords(null, null, false)) != null) {
							oldRecordId = re.nextRecordId();
							re.destroy();
						}
					// The new record is added before the old one is deleted. If the add fails, the
					// old save is kept.
					rs.addRecord(saveData[slot], 0,
							saveData[slot].length);
					if (oldRecordId != -1)
						rs.deleteRecord(oldRecordId);
					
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
	private byte[] loadRecord(int slot) {
		RecordStore rs = null;
		byte[] record = null;
		String fileName = storeName + slot;
	
		try {
		        rs = RecordStore.openRecordStore(fileName, false);
	
		        if (rs != null) {
		        	RecordEnumeration re;
		        	if ((re = rs.enumerateRecords(null, null, false)) != null) {
			        	if (re.hasNextElement())
			        		record = re.nextRecord();
			        	re.destroy();
		        	}
		        }
		} catch (Exception e) {}
		// As in saveRecord, the store is closed in a separate step so that it also closes after
		// an exception in the block above.
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception ignored) {}
	
		return record;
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
	 * Each packTable entry is 9 bytes: the bank number, then the big-endian offset and length
	 * inside resource "pk" + bank. A bank of -1 means the entry has no pack, and nothing is
	 * loaded.
	 */
	private void loadPack(int packId) {
		if (packData[packId] != null)
			return;
	
		byte bank;
		if ((bank = packTable[packId * 9]) != -1) {
			String name = "pk" + bank;
	
			int seek = readInt(packTable, packId * 9 + 1);
			int size = readInt(packTable, packId * 9 + 5);
	
			DataInputStream dis = openResource(name);
			try {
				// skip may move on fewer bytes than asked for, so it is called until the offset
				// is reached or the stream ends.
				long skipped;
				while (seek > 0 && (skipped = dis.skip(seek)) > 0)
					seek -= skipped;
	
				int r = 0;
				int totalRead = 0;
				packData[packId] = new byte[size];
				// read may return fewer bytes than asked for, so the loop runs until the whole
				// length has arrived or the stream ends.
				while ((r = dis.read(packData[packId], totalRead, size - totalRead)) > 0)
					totalRead += r;
				dis.close();
			} catch (IOException e) {}
		}
	
		System.gc();
	}
	
	private static void unloadPack(int packId) {
		if (packData[packId] != null) {
			packData[packId] = null;
			System.gc();
		}
	}
	
	/**
	 * resourceTable uses the same 9-byte layout: the pack id, the offset inside that pack, and the
	 * length. The pack must already be loaded with loadPack. Otherwise this returns null.
	 */
	private byte[] getResource(int resourceId) {
		byte[] b = null;
		int offset = -1;
		byte packId = resourceTable[resourceId * 9];
		int length = readInt(resourceTable, resourceId * 9 + 5);
	
		if (packId != -1) {
			offset = readInt(resourceTable, resourceId * 9 + 1);
	
			if (packData[packId] != null) {
				b = new byte[length];
				System.arraycopy(packData[packId], offset, b, 0, length);
			}
		} else
			b = readResource("ur" + resourceId, length);
	
		return b;
	}

	private int[] readIntArray(int id) {
		int[] values = null;
		byte[] data;
		if ((data = getCachedResource(id)) != null) {
			// The length is divided by 4, so any trailing bytes that do not make a full int are
			// ignored.
			values = new int[data.length >> 2];
			for (int idx = 0; idx < values.length; idx++)
				values[idx] = readInt(data, idx << 2);
		}
	
		return values;
	}

	private static String languageCode(int si) {
		// Reads two bytes at index si * 2, decoded with the platform default encoding.
		return new String(languageCodes, si << 1, 2);
	}
	
	// builds an indexed-colour PNG from a palette and raw or deflated pixel rows
	private static Image buildPng(int width, int height, int bitDepth, byte[] palette, byte[] data, boolean compressed) {
		// With an 8-bit depth this is simply width. For example, width = 100 gives 100 bytes per row.
		int bpl = ((width << 3) + 7) >> 3;
		int dataSize = compressed ? data.length : (bpl + 1) * height;
		// The stored-block size is rounded down to whole filtered rows (row plus filter byte) and
		// stays under the 65535-byte limit. For bpl = 100: 64000 / 101 = 633, and 633 * 101 =
		// 63933.
		int maxBlockSize = 64000 / (bpl + 1);
		maxBlockSize = maxBlockSize * (bpl + 1);
	
		int colorCount = palette.length >> 2;
	
		int pos = 0;
	
		// The 87 fixed bytes are: 8 signature, 25 IHDR, 12 each for the PLTE, tRNS, IDAT and IEND
		// overheads, 2 zlib header and 4 Adler-32. Each stored block adds a 5-byte header.
		byte[] b = new byte[87 + colorCount * 4 + 5 * ((dataSize + maxBlockSize - 1) / maxBlockSize) + dataSize];
		pos = writeInt(b, pos, 0x89504e47);
		pos = writeInt(b, pos, 0x0d0a1a0a);
		pos = writeInt(b, pos, 13);
		pos = writeInt(b, pos, 0x49484452);
	
		pos = writeInt(b, pos, width);
		pos = writeInt(b, pos, height);
		b[pos++] = 8;
		// colour type 3 (indexed), compression, filter and interlace 0
		pos = writeInt(b, pos, 0x03000000);
	
		// The CRC covers the chunk type and the 13 data bytes, which are the 17 bytes just
		// written.
		pos = writeInt(b, pos, crc32(b, pos, 17)); // CRC
	
		// Palette
		pos = writeInt(b, pos, colorCount * 3);
		// Header text
		pos = writeInt(b, pos, 0x504c5445);
		for (int x = 0; x < colorCount; x++) {
			// Alpha is skipped here. PLTE takes only the RGB bytes, and tRNS takes the alpha
			// below.
			b[pos++] = palette[(x << 2) + 1];
			b[pos++] = palette[(x << 2) + 2];
			b[pos++] = palette[(x << 2) + 3];
		}
		pos = writeInt(b, pos, crc32(b, pos, colorCount * 3 + 4)); // CRC
	
		// Alpha channel
		pos = writeInt(b, pos, colorCount);
		// Header text
		pos = writeInt(b, pos, 0x74524e53);
		for (int x = 0; x < colorCount; x++)
			b[pos++] = palette[x << 2];
		pos = writeInt(b, pos, crc32(b, pos, colorCount + 4)); // CRC
	
		// Data
		if (compressed) {
			pos = writeInt(b, pos, dataSize);
			// Header text
			pos = writeInt(b, pos, 0x49444154);
	
			System.arraycopy(data, 0, b, pos, data.length);
			pos += dataSize;
			pos = writeInt(b, pos, crc32(b, pos, 4 + data.length)); // CRC
		} else {
			// zipped data length
			pos = writeInt(b, pos, dataSize + 6 + 5 * ((dataSize + maxBlockSize - 1) / maxBlockSize));
			// Header text
			pos = writeInt(b, pos, 0x49444154);
			// 0x78, 0xda - header
			b[pos++] = (byte) 0x78;
			b[pos++] = (byte) 0xda;
	
			/*
			 * stored (uncompressed) block header: last-block flag, length
			 * low and high byte, one's complement of the length low and
			 * high byte
			 */
			int blockSize = maxBlockSize;
			for (int blockStart = 0; blockStart < dataSize; blockStart += maxBlockSize) {
				// Check if last block
				blockSize = dataSize - blockStart;
				blockSize = blockSize > maxBlockSize ? maxBlockSize : blockSize;
	
				// Only the block that reaches dataSize sets the final-block bit.
				b[pos++] = (byte) (blockStart + blockSize == dataSize ? 1 : 0);
				b[pos++] = (byte) blockSize;
				b[pos++] = (byte) (blockSize >> 8);
	
				// The stored-block header requires the length followed by its one's complement,
				// both low byte first.
				b[pos++] = (byte) ~blockSize;
				b[pos++] = (byte) (~blockSize >> 8);
	
				for (int y = blockStart / (bpl + 1); y < (blockStart + blockSize) / (bpl + 1); y++) {
					// Filter type 0 (None) comes before each row. maxBlockSize is a multiple of bpl + 1, so
					// rows never span two blocks.
					b[pos++] = 0;
					System.arraycopy(data, y * bpl, b, pos, bpl);
					pos += bpl;
				}
	
			}
	
			// Adler-32 over the block contents, skipping the block headers
			int adlerLen = dataSize + 5 * ((dataSize - 1) / maxBlockSize);
			int a1 = 1;
			int a2 = 0;
			int left = maxBlockSize;
			for (int n = pos - adlerLen; n < pos; n++) {
				a1 = (a1 + (b[n] & 0xff)) % 65521;
				a2 = (a2 + a1) % 65521;
				if (--left == 0) {
					n += 5;
					left = maxBlockSize;
				}
			}
	
			pos = writeInt(b, pos, (a2 << 16) + a1);
	
			// This CRC covers the IDAT type, the zlib header, the blocks and the Adler-32 value.
			pos = writeInt(b, pos, crc32(b, pos, dataSize + 15 + 5 * ((dataSize - 1) / maxBlockSize)));
		}
	
		// Write trailer
		pos = writeInt(b, pos, 0x00000000);
		pos = writeInt(b, pos, 0x49454e44);
		// An IEND chunk has no data, so its CRC is always this fixed value.
		pos = writeInt(b, pos, 0xae426082);
	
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

	private int loadSprite(int resourceId, int paletteId, int availableMask, boolean useFrames) {
		byte[] imageBytes;
		int cacheIndex = -1;
		if (paletteId == -1)
			paletteId = resourceId + 1;

		// Cache hit requires both the sprite id and the palette id to match, so one bitmap with
		// two palettes takes two slots.
		for (int i = 0; i < MAX_SPRITES; i++)
			if (imageCache[i] != null && spriteKeys[i << 1] == resourceId && spriteKeys[(i << 1) + 1] == paletteId)
				return i;

		// Setting i to MAX_SPRITES ends the loop at the first free slot. If every slot is full,
		// cacheIndex stays -1 and the array writes below throw.
		for (int i = 0; i < MAX_SPRITES; i++) {
			if (imageCache[i] == null) {
				cacheIndex = i;
				spriteKeys[i << 1] = resourceId;
				spriteKeys[(i << 1) + 1] = paletteId;
				// cutIntoParts true marks a sprite cut into per-part images; false means one sheet
				// drawn through a clip rectangle.
				cutIntoParts[i] = useFrames;
				i = MAX_SPRITES;
			}
		}

		if ((imageBytes = getCachedResource(resourceId)) != null) {
			byte format = 0;
			int offset = 0;
			// A file that starts with the PNG signature has no format byte and no size header and
			// is decoded directly by the platform.
			if ((imageBytes[0] != (byte) 0x89) || (imageBytes[1] != 0x50) || (imageBytes[2] != 0x4E) || (imageBytes[3] != 0x47)) {
				format = imageBytes[0];
				offset = 1;
			}

			// A nonzero format byte is followed by the image width and height as two shorts.
			if (format != 0) {
				spriteSizes[cacheIndex << 1] = readShort(imageBytes, offset);
				spriteSizes[(cacheIndex << 1) + 1] = readShort(imageBytes, offset + 2);
				offset += 4;
			}

			if ((format & RAW_IMAGE_EXTENDED) != 0) {
				short parts = readShort(imageBytes, offset);
				short frames = readShort(imageBytes, offset + 2);
				int partTableSize = (parts * frames) << 3;
				// Sprite header is 4 bytes (parts, frames) plus 8 bytes per part per frame; for 2
				// parts and 3 frames that is 4 + 48 = 52 bytes copied out.
				spriteParts[cacheIndex] = new byte[partTableSize + 4];
				System.arraycopy(imageBytes, offset, spriteParts[cacheIndex], 0, spriteParts[cacheIndex].length);
				offset += spriteParts[cacheIndex].length;
			}

			byte[] palette;
			switch (format & (PNG_IMAGE | RAW_IMAGE)) {
			case NO_IMAGE:
				imageCache[cacheIndex] = new Image[1];
				try {
					imageCache[cacheIndex][0] = Image.createImage(imageBytes, offset, imageBytes.length - offset);
					spriteSizes[cacheIndex << 1] = imageCache[cacheIndex][0].getWidth();
					spriteSizes[(cacheIndex << 1) + 1] = imageCache[cacheIndex][0].getHeight();
				} catch (Exception e) {}
				break;
			case PNG_IMAGE:
				palette = getCachedResource(paletteId);
				imageCache[cacheIndex] = new Image[1];
				byte[] imageData = new byte[imageBytes.length - offset];
				System.arraycopy(imageBytes, offset, imageData, 0, imageData.length);
				imageCache[cacheIndex][0] = buildPng(spriteSizes[cacheIndex << 1], spriteSizes[(cacheIndex << 1) + 1], 8, palette, imageData, true);
				break;
			default:
				palette = getCachedResource(paletteId);
				int tileWidth = spriteSizes[cacheIndex << 1];
				int tileHeight = spriteSizes[(cacheIndex << 1) + 1];
				// Each palette entry takes four bytes, so a 64-byte palette gives 16 colors and 4
				// bits per pixel.
				int colorCount = palette.length >> 2;
				// fewer palette entries pack more pixels into a byte
				int bits = 8;
				if (colorCount <= 2)
					bits = 1;
				else if (colorCount <= 4)
					bits = 2;
				else if (colorCount <= 16)
					bits = 4;
				int pixelCount = tileWidth * tileHeight;
				byte encoding = imageBytes[offset++];
				byte[] bitmap = new byte[pixelCount];
				if (encoding == 0) {
					// run-length encoded pixels
					for (int i = 0; i < pixelCount;) {
						byte value;
						int runLength;
						if (bits == 8) {
							value = imageBytes[offset++];
							// In 8-bit runs a value byte is followed by a count byte, so each pair
							// covers 1 to 256 pixels.
							runLength = (imageBytes[offset++] & 0xff) + 1;
						} else {
							// In packed runs the value sits in the top bits and the run length
							// minus one in the remaining low bits; with 2 bits a byte holds a
							// value and a run of up to 64.
							value = (byte) ((imageBytes[offset] & 0xff) >> (8 - bits));
							runLength = (imageBytes[offset++] & ((1 << (8 - bits)) - 1)) + 1;
						}
						for (int j = 0; j < runLength; j++)
							bitmap[i++] = value;
					}
				} else {
					int valueMask = (1 << bits) - 1;
					for (int i = 0; i < pixelCount; i++)
						bitmap[i] = (byte) ((imageBytes[offset + ((i * bits) >> 3)] >> ((i * bits) & 7)) & valueMask);
				}

				int partCount;
				int w, h;
				byte rotIndex;

				// Grid width times grid height gives the number of parts; with no frame data both
				// are 1.
				partCount = getSpriteProperty(cacheIndex, 0, 0, 2) * getSpriteProperty(cacheIndex, 0, 0, 3);
				if (!useFrames)
					partCount = 1;
				// Eight image slots are reserved per part, one for each orientation, indexed as
				// part * 8 + orientation.
				imageCache[cacheIndex] = new Image[partCount << 3];

				for (int part = 0; part < partCount; part++) {
					w = useFrames ? getSpriteProperty(cacheIndex, part, 0, 6) : tileWidth;
					h = useFrames ? getSpriteProperty(cacheIndex, part, 0, 7) : tileHeight;

					// Parts with zero width are skipped and keep null images.
					if (w == 0)
						continue;

					int xOffset = 0;
					int yOffset = 0;
					if (useFrames) {
						xOffset = getSpriteProperty(cacheIndex, part, 0, 8);
						yOffset = getSpriteProperty(cacheIndex, part, 0, 9);
					}
					byte[] tempBitmap = new byte[w * h];

					// start, step and row step for each of the 8 orientations
					int[] rotations = {
						0, 1, w, h - 1,
						h, -1, w * h - 1, -1,
						-w, h * (w - 1), -h, 1,
						w - 1, -1, w, 0,
						h, 1, w * (h - 1), 1,
						-w, h * w - 1, -h, -1,
					};

					for (rotIndex = 0; rotIndex < 8; rotIndex++) {
						// Only orientations whose bit is set in availableMask are built; the rest
						// stay null and must not be drawn.
						if ((availableMask & (1 << rotIndex)) == 0)
							continue;
						int pos = rotations[rotIndex * 3],
							step = rotations[rotIndex * 3 + 1],
							rowStep = rotations[rotIndex * 3 + 2];
						for (int y = 0; y < h; y++) {
							for (int x = 0; x < w; x++) {
								tempBitmap[pos] = bitmap[((yOffset + y) * tileWidth) + xOffset + x];
								pos += step;
							}
							// Undoes the step taken across the row and moves to the next
							// destination row.
							pos += rowStep - (w * step);
						}
						imageCache[cacheIndex][(part << 3) + rotIndex] =
							buildPng(rotIndex % 2 == 0 ? w : h, rotIndex % 2 == 0 ? h : w, 8, palette, tempBitmap, false);
					}
				}
				break;
			}
		}
		return cacheIndex;
	}

	private void drawSpriteAligned(Graphics graphics, int spriteId, int animId, int orientation, int x, int y, int alignment) {
		int w = getSpriteProperty(spriteId, 0, orientation, 4);
		int h = getSpriteProperty(spriteId, 0, orientation, 5);

		if ((alignment & Graphics.HCENTER) != 0)
			x -= w >> 1;
		else if ((alignment & Graphics.RIGHT) != 0)
			x -= w;

		if ((alignment & Graphics.VCENTER) != 0)
			y -= h >> 1;
		else if ((alignment & Graphics.BOTTOM) != 0)
			y -= h;

		if (spriteParts[spriteId] != null) {
			// With frame data the part offset is applied, wrapped to the cell size.
			x += getSpriteProperty(spriteId, 0, orientation, 8) % w;
			y += getSpriteProperty(spriteId, 0, orientation, 9) % h;
		}

		drawSpritePart(graphics, spriteId, 0, orientation, x, y);
	}

	private void drawSpriteFrame(Graphics graphics, int spriteId, int frameId, int x, int y, int alignment) {
		short columns = 1, rows = 1;
		if (spriteParts[spriteId] != null) {
			columns = readShort(spriteParts[spriteId], 0);
			rows = readShort(spriteParts[spriteId], 2);
		}
		int w = spriteSizes[spriteId << 1] / columns;
		int h = spriteSizes[(spriteId << 1) + 1] / rows;

		if ((alignment & Graphics.HCENTER) != 0)
			x -= w >> 1;
		else if ((alignment & Graphics.RIGHT) != 0)
			x -= w;

		if ((alignment & Graphics.VCENTER) != 0)
			y -= h >> 1;
		else if ((alignment & Graphics.BOTTOM) != 0)
			y -= h;

		if (spriteParts[spriteId] != null) {
			x += readShort(spriteParts[spriteId], 4 + (frameId << 3)) % w;
			y += readShort(spriteParts[spriteId], 6 + (frameId << 3)) % h;
		}

		drawSpritePart(graphics, spriteId, frameId, 0, x, y);
	}

	// ids: 0/1 image size, 2/3 grid size, 4/5 cell size, 6/7 part size, 8/9 part offset
	private int getSpriteProperty(int spriteId, int part, int orientation, int property) {
		short columns = 1, rows = 1;

		switch (property) {
		case 0: case 1:
			return spriteSizes[(spriteId << 1) + ((property + orientation) & 1)];
		case 2: case 3:
			if (spriteParts[spriteId] != null)
				return readShort(spriteParts[spriteId], (property & 1) << 1);
			else
				return 1;
		default:
			if (spriteParts[spriteId] != null) {
				columns = readShort(spriteParts[spriteId], 0);
				rows = readShort(spriteParts[spriteId], 2);
			}

			switch (property) {
			case 4: case 5:
				if (((property + orientation) & 1) == 0)
					return spriteSizes[spriteId << 1] / columns;
				else
					return spriteSizes[(spriteId << 1) + 1] / rows;
			case 6: case 7:
				if (spriteParts[spriteId] != null)
					return readShort(spriteParts[spriteId], 8 + (part << 3) + (((property + orientation) & 1) << 1));
				else
					return spriteSizes[(spriteId << 1) + ((property + orientation) & 1)];
			case 8: case 9:
				if (spriteParts[spriteId] != null) {
					// Offsets 0 and 1 read the stored top and left edges; 2 and 3 measure the
					// bottom and right margins left after the part, as size minus offset minus
					// part size.
					int edge = ((orientation + 1 - (property & 1)) & 0x03);
					// For orientation above 3 the x offset uses the opposite edge, giving the mirrored
					// orientations.
					if ((property == 8) && (orientation > 3))
						edge = (edge + 2) & 0x03;
					if (edge == 0)
						return readShort(spriteParts[spriteId], 6 + (part << 3));
					else if (edge == 1)
						return readShort(spriteParts[spriteId], 4 + (part << 3));
					else if (edge == 2)
						return spriteSizes[(spriteId << 1) + 1] -
									readShort(spriteParts[spriteId], 6 + (part << 3)) -
									readShort(spriteParts[spriteId], 10 + (part << 3));
					else
						return spriteSizes[spriteId << 1] -
									readShort(spriteParts[spriteId], 4 + (part << 3)) -
									readShort(spriteParts[spriteId], 8 + (part << 3));
				}
				return 0;
			}
			break;
		}
		return -1;
	}

	private void drawSpritePart(Graphics graphics, int spriteId, int part, int orientation, int x, int y) {
		// Single-sheet sprites are drawn by clipping to the part and shifting the sheet back by
		// the part offset; the old clip is restored afterwards.
		if (!cutIntoParts[spriteId]) {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			graphics.clipRect(x, y, getSpriteProperty(spriteId, part, orientation, 6), getSpriteProperty(spriteId, part, orientation, 7));
			graphics.drawImage(imageCache[spriteId][orientation], x - getSpriteProperty(spriteId, part, orientation, 8), y - getSpriteProperty(spriteId, part, orientation, 9), Graphics.LEFT | Graphics.TOP);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		} else {
			graphics.drawImage(imageCache[spriteId][(part << 3) + orientation], x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void loadPageTable(int pageId) {
		byte[] pageData;
		short pageCount, actionCount, entryCount;
		int offset, mask;

		texts = null;

		if ((pageData = readResource(languageCode(pageId), -1)) != null) {
			texts = new byte[pageCount = readShort(pageData, 0)][];
			offset = 2;

			for (short pageIndex = 0; pageIndex < pageCount; pageIndex++) {
				// A zero mask byte marks an empty page, which takes one byte and leaves a null
				// entry.
				if ((mask = pageData[offset]) != 0) {
					actionCount = ((mask & 0x04) != 0) ? readShort(pageData, offset + 3) : 0;
					int size = (mask & 0x03);
					entryCount = readShort(pageData, offset + 1);
					// An entry block is 3 header bytes, entryCount * size data bytes and, when bit
					// 2 is set, a 2-byte action count plus one index per action, two bytes when
					// there are more than 255 entries.
					int length = 3 + (entryCount * size) + (actionCount != 0 ? 2 + (actionCount * (entryCount > 255 ? 2 : 1)) : 0);
					texts[pageIndex] = new byte[length];
					System.arraycopy(pageData, offset, texts[pageIndex], 0, length);
					offset += length;
				} else {
					offset++;
				}
			}
		}
	}

	private static byte[] packString(String s) {
		byte[] data;
		int strLen = s.length();
		// Packed layout: type byte 2 for 16-bit chars, a 2-byte length, then each char big-endian;
		// "ab" becomes 7 bytes.
		data = new byte[3 + (strLen << 1)];
		data[0] = 0x02;
		data[1] = (byte) (strLen >> 8);
		data[2] = (byte) strLen;
		for (int i = 0; i < strLen; i++) {
			char c = s.charAt(i);
			data[3 + (i << 1)] = (byte) (c >> 8);
			data[4 + (i << 1)] = (byte) c;
		}
		return data;
	}

	private String getText(int id) {
		byte[] data;
		if ((data = expandText(id)) != null) {
			int offset;
			short strLen;

			strLen = readShort(data, 1);
			// Flag bit 2 adds two bytes to the header before the characters.
			offset = ((data[0] & 0x04) != 0) ? 5 : 3;
			char[] chars = new char[strLen];

			// Type 1 holds one byte per char; any other type holds two.
			if ((data[0] & 0x03) == 1) {
				for (int i = 0; i < strLen; i++)
					chars[i] = (char) (data[offset + i] & 0x00ff);

			} else {
				for (int i = 0; i < strLen; i++)
					chars[i] = (char) readShort(data, offset + (i << 1));
			}

			return new String(chars);
		}
		return null;
	}

	private String[] splitText(String s, int fontId, int maxWidth) {
		return wrapText(packString(s), fontId, maxWidth);
	}

	private static String replaceBreaks(String s) {
		int pos;
		String breakChar = "\u00ac";
		while ((pos = s.indexOf(breakChar)) != -1) {
			String str = s.substring(0, pos) + " ";
			if (pos != s.length() - breakChar.length()) {
				str = str + s.substring(pos + breakChar.length());
			}

			s = str;
		}

		return s;
	}

	private int measureText(int fontId, String s) {
		int totalWidth = 0;
		for (int i = 0, len = s.length(); i < len; i++) {
			totalWidth += charWidth(fontId, s.charAt(i));
		}
		return totalWidth;
	}

	private static void selectFont(Graphics graphics, int fontId) {
		if (fonts[fontId] != null) {
			graphics.setFont(fonts[fontId]);
		}
		fontToUse = fontId;
	}

	private void drawText(Graphics graphics, String s, int x, int y, int anchor, int spacing) {
		drawText(graphics, s, null, 0, s.length(), x, y, anchor, spacing);
	}

	private void drawTextLines(Graphics graphics, String[] lines, int x, int y, int anchor, int lineHeight) {
		int len = lines.length;

		if ((anchor & Graphics.VCENTER) != 0)
			y -= (lineHeight * len) >> 1;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= lineHeight * len;

		anchor = (anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT)) | Graphics.TOP;
		for (int i = 0; i < len; i++) {
			drawText(graphics, lines[i], x, y + (lineHeight * i), anchor, -1);
		}
	}

	private int acquireSound(int id) {
		if (id < 0) {
			return -1;
		}

		for (int i = 0; i < MAX_PLAYERS; i++) {
			// A slot is reused while it still holds data or a player for the same sound id, stored
			// in soundIds.
			if ((audioData[i] != null || players[i] != null) && soundIds[i] == id) {
				return i;
			}
		}

		for (int i = 0; i < MAX_PLAYERS; i++) {
			if (audioData[i] == null && players[i] == null) {
				audioData[i] = getCachedResource(id);
				if (audioData[i] != null) {
					soundIds[i] = id;
					startPlayer(i);
					return i;
				}
			}
		}
		return -1;
	}

	private void stopAllSounds() {
		for (int i = 0; i < MAX_PLAYERS; i++) {
			stopSound(i);
		}
	}

	private void releasePlayer(int i) {
		if (players[i] != null) {
			players[i].close();
			players[i] = null;
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		for (int i = 0; i < MAX_PLAYERS; i++) {
			if (players[i] == player) {
				// A player that reports started while it is only prefetched is stopped and freed.
				if (event.equals(PlayerListener.STARTED) && player.getState() == Player.PREFETCHED) {
					stopSound(i);
					releasePlayer(i);
					break;
				} else if (event.equals(PlayerListener.END_OF_MEDIA) ||
							event.equals(PlayerListener.STOPPED)) {
					// -1 loops forever; a positive count repeats until it reaches zero.
					if (loopCounts[i] == -1 || (--loopCounts[i] > 0)) {
						try {
							players[i].setMediaTime(0);
						} catch (Exception e) {}
						try {
							players[i].start();
							break;
						} catch (Exception e) {
							break;
						}
					}
				}
			}
		}
	}

	private static boolean isPlayingState(int state) {
		if (state != Player.PREFETCHED && state != Player.STARTED) {
			return false;
		}
		return true;
	}

	private void startPlayer(int slot) {
		if (audioData[slot] != null && players[slot] == null) {
			int typeIndex = -1;
			int header = (audioData[slot][0] & 0xff) << 24 | (audioData[slot][1] & 0xff) << 16
					| (audioData[slot][2] & 0xff) << 8 | (audioData[slot][3] & 0xff);
			// The last matching signature wins; a header matching none leaves the sound unplayed.
			for (int i = 0; i < audioSignatures.length; i += 2) {
				if ((header & audioSignatures[i + 1]) == audioSignatures[i]) {
					typeIndex = i >> 1;
				}
			}
			if (typeIndex != -1) {
				ByteArrayInputStream stream = new ByteArrayInputStream(audioData[slot]);
				try {
					players[slot] = Manager.createPlayer(stream, mimeTypes[typeIndex]);
					players[slot].addPlayerListener(this);
					// Only one prefetched or started player is kept: before prefetching, the
					// playing player with the lowest rank is released; if none can be freed, the
					// new player is closed.
					if (!isPlayingState(players[slot].getState())) {
						// free the lowest ranked prepared player before prefetching another one
						int lowest = Integer.MAX_VALUE;
						int victim = -1;
						int active = 0;
						for (int i = 0; i < MAX_PLAYERS; i++) {
							if (players[i] != null && isPlayingState(players[i].getState())) {
								active++;
								if (lowest > playerStates[i]) {
									victim = i;
									lowest = playerStates[i];
								}
							}
						}
						boolean canPrefetch = true;
						if (active >= 1) {
							if (victim != -1) {
								releasePlayer(victim);
							} else {
								canPrefetch = false;
							}
						}
						if (canPrefetch) {
							players[slot].prefetch();
							return;
						}
						releasePlayer(slot);
					}
					return;
				} catch (Exception e) {
					// a player that fails to prefetch is closed, so it keeps no slot
					releasePlayer(slot);
					return;
				}
			}
		}
	}

	private void setScreenState(int newState) {
		// While the 0x10000000 bit is set, another state with that bit is ignored so only one
		// worker thread runs for it.
		if ((screenState & 0x10000000) != 0 && (newState & 0x10000000) != 0) {
			return;
		}
		screenState = newState;
		keysDown = 0;
		keysHeld = 0;
		if ((screenState & 0x10000000) != 0) {
			Thread thread;
			(thread = new Thread(this)).setPriority(Thread.NORM_PRIORITY);
			thread.start();
		}
	}

	public final void startGameThread() {
		// Only one game thread is started; stopGameThread clears the field so the running loop can
		// notice and exit.
		if (gameThread == null) {
			(gameThread = new Thread(this)).setPriority(Thread.MIN_PRIORITY);
			gameThread.start();
			lastTime = startTime = System.currentTimeMillis();
		}
	}

	public static void stopGameThread() {
		gameThread = null;
	}

	public final void hideNotify() {
		// Sound stops only once per hide, while a screen is active; bit 0 stays set until
		// showNotify.
		if (screenState != 0 && (pauseFlags & 1) == 0) {
			pauseFlags |= 0x11;
			stopAllSounds();
		}
	}

	public final void showNotify() {
		pauseFlags &= ~1;
		// Timing counters are reset so time spent hidden is not counted as elapsed.
		newKeyPresses = 0;
		animFrame = 0;
	}

	private void destroyGame() {
		gameThread = null;
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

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
                // while the canvas is shown and bit 0 of pauseFlags is clear.
                if (!this.isShown()) {
                    this.hideNotify();
                } else if ((pauseFlags & 1) == 0) {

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
                            // Per-step counters are latched here before newKeyPresses is cleared,
                            // so updateTimers() and updateFrame() see the values gathered during the
                            // previous step.
                            keysPressed = newKeyPresses;
                            keysHeld = keysDown | newKeyPresses;
                            newKeyPresses = 0;

                            this.updateTimers(stepMillis);
                            this.updateFrame();

                            // startTime advances by exactly one interval, which keeps steps on a
                            // fixed 100 ms grid. lastTime advances only by the time actually
                            // consumed.
                            startTime += GAMELOOP_INTERVAL;
                            lastTime += stepMillis;
                            gameFrameMillis -= stepMillis;
                            continue;
                        }
                        // The remainder, shorter than a full step, still reaches updateTimers() so motion
                        // can interpolate. It does not move the step grid.
                        this.updateTimers(gameFrameMillis);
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
                            this.renderFrame(this.graphics);
                            this.flushGraphics();
                        } catch (Exception ex) {
                            // Any drawing failure drops the cached Graphics, so the next frame
                            // fetches a fresh one through getGraphics() instead of reusing a
                            // possibly stale one.
                            this.graphics = null;
                        }
                    }
                } else if (this.isShown()) {
                    // The canvas is shown while bit 0 of pauseFlags is still set, so showNotify() runs.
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
                    this.menuId = -1;
                    // State is loaded first, because languageIndex and the courses/equipment caches
                    // below depend on it.
                    this.loadGame();

                    byte[] resmap = this.readResource("resmap", -1);
                    // Resource map layout: byte 1 holds the count packCount, the int at offset 2 holds the
                    // count recordCount, and offsets 6 to 15 hold 10 bytes of aux data. After that come packCount
                    // nine-byte records, then recordCount nine-byte records, then the variable sections.
                    final int packCount = resmap[1] & 0xFF;
                    final int recordCount = readInt(resmap, 2);
                    languageCodes = new byte[10];
                    System.arraycopy(resmap, 6, languageCodes, 0, 10);
                    packTable = new byte[packCount * 9];
                    System.arraycopy(resmap, 16, packTable, 0, packCount * 9);
                    int idx = 16 + packCount * 9;
                    resourceTable = new byte[recordCount * 9];
                    System.arraycopy(resmap, idx, resourceTable, 0, recordCount * 9);
                    idx += recordCount * 9;
                    int keyPairCount;
                    // Each entry takes 6 bytes: a 16-bit value followed by an int. The 16-bit
                    // value is cast to short, so values of 0x8000 and above are stored as negative
                    // numbers.
                    if ((keyPairCount = resmap[idx++] & 0xFF) != 0) {
                        keyTable = new int[keyPairCount << 1];
                        int i = 0;
                        while (i < keyPairCount) {
                            keyTable[i << 1] = (short) ((resmap[idx] & 0xFF) << 8 | resmap[idx + 1] & 0xFF);
                            keyTable[(i << 1) + 1] = readInt(resmap, idx + 2);
                            i++;
                            idx += 6;
                        }
                    }
                    int frameListCount;
                    // Each sub-array is written as a length int followed by that many ints. A
                    // length of 0 leaves its slot null.
                    if ((frameListCount = resmap[idx++] & 0xFF) != 0) {
                        this.menus = new int[frameListCount][];
                        for (int i = 0; i < frameListCount; i++) {
                            int subLen = readInt(resmap, idx);
                            idx += 4;
                            if (subLen != 0) {
                                this.menus[i] = new int[subLen];
                                int n = 0;
                                while (n < subLen) {
                                    this.menus[i][n] = readInt(resmap, idx);
                                    n++;
                                    idx += 4;
                                }
                            }
                        }
                    }

                    // There is one pack slot per nine-byte record in packTable. Packs are then
                    // opened and closed around each group of reads.
                    packData = new byte[packCount][];
                    actionCounter = 0;
                    this.loadPack(4);

                    // reuse a matching small proportional font, else take a free slot
                    int fontIdx = -1;
                    for (int i = 0; i < 2; i++) {
                        if (fonts[i] != null && fonts[i].getFace() == Font.FACE_PROPORTIONAL
                                && fonts[i].getStyle() == Font.STYLE_PLAIN
                                && fonts[i].getSize() == Font.SIZE_SMALL
                                && fontColors[i] == -1) {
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
                                fontColors[i] = -1;
                                fontIdx = i;
                                break;
                            }
                        }
                    }
                    fontSize = fontIdx;

                    menuBlobs = new byte[10][];
                    for (int i = 0; i < 10; i++) {
                        menuBlobs[i] = this.getResource(i + 108);
                    }

                    dialogData = new byte[12][];
                    // Entries 0 to 5 come from resources 66 onward and entries 6 to 11 from
                    // resources 72 onward. This matches the two 66 and 72 bases chosen by bit 8 of
                    // golferChoice elsewhere.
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

                    // A languageIndex of -1 means no page was saved. In that case page 0 is loaded and
                    // operator settings are not restored.
                    if (languageIndex == -1) {
                        this.loadPageTable(0);
                    } else {
                        this.loadPageTable(languageIndex);
                        this.loadOperatorSettings();
                    }
                    unloadPack(4);

                    this.loadPack(1);

                    tutorialScript = this.readIntArray(231);
                    pars = this.getCachedResource(235);
                    physicsTable = this.getCachedResource(232);

                    terrainColors = new int[4][];
                    skyColors = this.readIntArray(266);
                    terrainColors[0] = this.readIntArray(265);
                    terrainColors[1] = this.readIntArray(264);
                    terrainColors[2] = this.readIntArray(263);
                    terrainColors[3] = this.readIntArray(262);

                    // The result is discarded. The call still reads the array while pack 1 is
                    // open.
                    this.readIntArray(267);

                    scriptBlobs = new byte[3][];
                    scriptBlobs[0] = this.getCachedResource(268);
                    scriptBlobs[1] = this.getCachedResource(269);
                    scriptBlobs[2] = this.getCachedResource(270);

                    int[] ids = this.readIntArray(155);
                    treeImages = new Image[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        treeImages[i] = this.getImage(ids[i]);
                    }

                    ids = this.readIntArray(169);
                    roughImages = new Image[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        roughImages[i] = this.getImage(ids[i]);
                    }

                    // These tables are built only when they are still null, so they survive
                    // repeated start-up loads.
                    if (courses == null) {
                        courses = new int[13][];
                        for (int i = 0; i < 13; i++) {
                            courses[i] = this.readIntArray(i + 236);
                        }
                    }

                    if (equipment == null) {
                        equipment = new int[13][];
                        for (int i = 0; i < 13; i++) {
                            equipment[i] = this.readIntArray(i + 249);
                        }
                    }

                    ids = this.readIntArray(271);
                    opponentIds = new int[13][];
                    // Entries of array 271 are handed out in order to each level. Level i takes
                    // (courses[i].length - 2) / (courses[i][1] + 1) of them. For example, a
                    // length of 14 with [1] = 3 gives 12 / 4 = 3 entries, and idOffset advances by 3.
                    for (int lvl = 0, idOffset = 0; lvl < opponentIds.length; lvl++) {
                        int opponentCount = (courses[lvl].length - 2) / (courses[lvl][1] + 1);
                        opponentIds[lvl] = new int[opponentCount];
                        for (int j = 0; j < opponentCount; j++) {
                            opponentIds[lvl][j] = ids[idOffset + j];
                        }
                        idOffset += opponentCount;
                    }

                    // Only index 5 is loaded here. Index 4 is filled by the level load, and the
                    // rest stay -1.
                    minimapSprites = new int[6];
                    for (int i = 0; i < 6; i++) {
                        minimapSprites[i] = -1;
                    }

                    minimapSprites[5] = this.loadSprite(180, -1, 1, true);
                    ballColors = this.readIntArray(182);

                    hudImages[0] = this.getImage(183);
                    hudImages[1] = this.getImage(184);
                    hudImages[2] = this.getImage(185);
                    hudImages[3] = this.getImage(186);

                    hudData = this.getCachedResource(187);

                    windImage = this.getImage(188);

                    infoBoxSprite = this.loadSprite(189, -1, 1, true);
                    infoIconSprite = this.loadSprite(191, -1, 1, true);

                    clubPanelSprite = this.loadSprite(172, -1, 1, true);
                    lieBadgeSprite = this.loadSprite(174, -1, 1, true);

                    holeRecordIds = this.readIntArray(327);
                    borderRecordIds = this.readIntArray(290);

                    unloadPack(1);
                    // This runs after pack 1 is closed. It is not bracketed by a pack.
                    loadEquipment();

                    this.loadPack(2);
                    splashSprite = this.loadSprite(0, -1, 1, true);
                    unloadPack(2);

                    // Stage 1 ends by queuing stage 2 through setScreenState().
                    this.setScreenState(2);

                    actionCounter = 0;
                    animTick = 0;
                    stateTimer = 0;
                    this.initDate();
                    break;
                }

                case 2:
                    this.loadPack(2);
                    // Pack 2 resource 0 is offset by splashCount.
                    splashSprite = this.loadSprite(0 + splashCount, -1, 1, true);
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

                    subTable = this.getCachedResource(118);
                    cardCommands = this.readIntArray(119);
                    levelRewards = this.getCachedResource(120);
                    levelTypes = this.getCachedResource(121);

                    placeholderTexts = new int[18][];
                    for (int i = 0; i < 18; i++) {
                        placeholderTexts[i] = this.readIntArray(i + 122);
                    }

                    this.loadSpriteSet(9);
                    this.loadSpriteSet(-1);
                    this.loadSpriteSet(12);

                    aboutSprite = this.loadSprite(3, -1, 1, true);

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
                    splashSprite = this.loadSprite(2, -1, 1, true);
                    unloadPack(2);
                    break;
                }

                case 5:
                    // This runs only when menuId is 21 or 22. Stage 1 sets menuId to -1, so this
                    // stage does nothing right after start-up.
                    if (this.menuId == 22 || this.menuId == 21) {
                        this.loadPack(4);

                        // When the sign bit of golferChoice is clear, all twelve character variants are
                        // loaded as 66+i and 72+i pairs. When it is set, only the one variant
                        // chosen by bit 8 and the low byte is loaded.
                        if ((golferChoice & 0x80000000) == 0) {
                            golferSprites = new int[24];
                            for (int i = 0; i < 6; i++) {
                                golferSprites[i << 1] = this.loadSprite(62, i + 66, 1, true);
                                golferSprites[(i << 1) + 1] = this.loadSprite(64, i + 72, 1, true);
                            }
                            characterSprite = golferSprites[0];
                        } else {
                            characterSprite = this.loadSprite(((golferChoice >> 8) & 1) == 0 ? 62 : 64,
                                    (((golferChoice >> 8) & 1) == 0 ? 66 : 72) + (golferChoice & 0xFF), 1, true);
                        }
                        final byte[] charInfo = this.getCachedResource(78);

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
                // the level's sprites, hole and character.
                case 6: {
                    int keptCount = 0;

                    // keep only the flagged cards
                    if (cardFlags != null) {
                        for (int i = 0; i < cardFlags.length; i++) {
                            if ((cardFlags[i] & 0x80) != 0) {
                                keptCount++;
                            }
                        }
                        if (keptCount == 0) {
                            cardFlags = null;
                        } else if (keptCount != cardFlags.length) {
                            byte[] keptCards = new byte[keptCount];
                            int keptIndex = 0;
                            for (int i = 0; i < cardFlags.length; i++) {
                                if ((cardFlags[i] & 0x80) != 0) {
                                    keptCards[keptIndex++] = cardFlags[i];
                                }
                            }
                            cardFlags = keptCards;
                        }
                    }

                    releaseBuffers();
                    releaseHoleData();

                    this.loadPack(1);
                    // Counters are reset only for a fresh start: roundStarted is 0, an item is
                    // active, or this is a bonus round. Otherwise a retry keeps holeIndex and
                    // strokes.
                    if (roundStarted == 0 || practiceMode != -1 || hasBonus) {
                        if (practiceMode != -1) {
                            scoringMode = 1;
                        } else {
                            scoringMode = (byte) courses[level][0];
                        }

                        holeIndex = 0;
                        for (int i = 0; i < 18; i++) {
                            strokes[i] = 0;
                        }

                        clearTutorial();

                        if (level == 0 && ((saveFlags & 0x10) != 0 || hasBonus)) {
                            this.startTutorial();
                        }
                        if (practiceMode == -1 && !hasBonus) {
                            // This marks the run as started, so later entries to this stage skip
                            // the reset.
                            roundStarted = 1;
                        }
                    }
                    // The colour row is 12 while activeSlot is set. Level 12 without a slot
                    // borrows the row of savedLevel.
                    int colorRow = (activeSlot != -1) ? 12 : level;
                    colorRow = (level == 12) ? (activeSlot != -1) ? 12 : savedLevel : colorRow;
                    clubSprite = this.reloadSprite(clubSprite, 170, 113 + equipment[colorRow][1], 1, true);
                    statusSprite = this.reloadSprite(statusSprite, 193, 108 + equipment[colorRow][0], 1, true);

                    // The five character animations are loaded together, once, when swingSprite is
                    // still -1. Bit 8 of golferChoice selects the resource pair, and the low byte
                    // selects the variant offset from 66 or 72.
                    if (swingSprite == -1) {
                        standSprite = this.reloadSprite(standSprite, ((golferChoice >> 8) & 1) == 0 ? 197 : 207,
                                (((golferChoice >> 8) & 1) == 0 ? 66 : 72) + (golferChoice & 0xFF), 1, true);
                        puttSprite = this.reloadSprite(puttSprite, ((golferChoice >> 8) & 1) == 0 ? 199 : 209,
                                (((golferChoice >> 8) & 1) == 0 ? 66 : 72) + (golferChoice & 0xFF), 1, true);
                        animIdF = this.reloadSprite(animIdF, ((golferChoice >> 8) & 1) == 0 ? 201 : 211,
                                (((golferChoice >> 8) & 1) == 0 ? 66 : 72) + (golferChoice & 0xFF), 1, true);
                        animIdG = this.reloadSprite(animIdG, ((golferChoice >> 8) & 1) == 0 ? 203 : 213,
                                (((golferChoice >> 8) & 1) == 0 ? 66 : 72) + (golferChoice & 0xFF), 1, true);
                        swingSprite = this.reloadSprite(swingSprite, ((golferChoice >> 8) & 1) == 0 ? 195 : 205,
                                (((golferChoice >> 8) & 1) == 0 ? 66 : 72) + (golferChoice & 0xFF), 1, true);
                    }

                    minimapSprites[4] = this.reloadSprite(minimapSprites[4], ((golferChoice >> 8) & 1) == 0 ? 176 : 178,
                            (((golferChoice >> 8) & 1) == 0 ? 66 : 72) + (golferChoice & 0xFF), 1, false);
                    animIdE = this.loadSprite(215, -1, 1, true);
                    panelBall = this.reloadSprite(panelBall, 217,
                            108 + equipment[(level == 12) ? savedLevel : colorRow][0], 1, false);

                    panelShadow = this.loadSprite(219, -1, 1, true);
                    panelTop = this.loadSprite(223, -1, 1, true);
                    panelBottom = this.loadSprite(221, -1, 1, true);
                    roughPicture = this.loadSprite(225, -1, 1, true);
                    sandPicture = this.loadSprite(227, -1, 1, true);
                    waterPicture = this.loadSprite(229, -1, 1, true);

                    unloadPack(1);

                    // The hole is loaded and started before pack 4 is opened for the character
                    // sprite.
                    this.loadHole(true);
                    allocateBuffers();
                    this.loadPack(4);

                    characterSprite = this.loadSprite(((golferChoice >> 8) & 1) == 0 ? 62 : 64,
                            (((golferChoice >> 8) & 1) == 0 ? 66 : 72) + (golferChoice & 0xFF), 1, true);

                    unloadPack(4);

                    this.setScreenState(9);
                    break;
                }

                // Rasterises the level polygons into cellMap and then turns the covered area into
                // minimapImage.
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
                    for (int envelopeIndex = 0; envelopeIndex < envelopes.length; envelopeIndex++) {
                        int x1 = (envelopes[envelopeIndex][1] - originX) * mapScale >> 12;
                        int y1 = (envelopes[envelopeIndex][2] - originY) * mapScale >> 12;
                        int x2 = (envelopes[envelopeIndex][3] - originX) * mapScale >> 12;
                        int y2 = (envelopes[envelopeIndex][4] - originY) * mapScale >> 12;
                        // Type 6 writes a single cell at the first corner. No bounds check is done
                        // here.
                        if (envelopes[envelopeIndex][0] == 6) {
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
                            int len = envelopes[envelopeIndex].length - 2;
                            for (int i = 3; i < len; i += 2) {
                                // Vertices are stored relative to the box at double resolution,
                                // with x - 1 and y + 1. Because of the odd offsets, a scan line
                                // sampled at even positions never passes exactly through a vertex,
                                // so the edge products below are never 0.
                                polygonPoints[i - 1] = (((envelopes[envelopeIndex][i + 2] - originX) * mapScale >> 12) - x1 << 1) - 1;
                                polygonPoints[i] = (((envelopes[envelopeIndex][i + 3] - originY) * mapScale >> 12) - y1 << 1) + 1;
                            }
                            for (int polygonRow = y1; polygonRow <= y2; polygonRow++) {
                                int right = 999;
                                int num = 0;
                                // Each row moves every vertex y up by 2, which is one cell at
                                // double resolution, so the sign tests below are against the
                                // current row.
                                polygonPoints[3] -= 2;
                                for (int i = 5; i < len; i += 2) {
                                    polygonPoints[i] -= 2;
                                    int crossX;
                                    // An edge crosses the row when its endpoints' y values have
                                    // opposite signs. The crossing x is interpolated, and only
                                    // crossings to the right of the box start (x > 0) are kept.
                                    // right tracks the nearest one.
                                    if (polygonPoints[i - 2] * polygonPoints[i] < 0
                                            && (polygonPoints[i - 3] > 0 || polygonPoints[i - 1] > 0)
                                            && (crossX = polygonPoints[i - 3] - (polygonPoints[i - 1] - polygonPoints[i - 3])
                                            * polygonPoints[i - 2] / (polygonPoints[i] - polygonPoints[i - 2])) > 0) {
                                        crossingX[num] = crossX;
                                        num++;
                                        if (crossX < right) {
                                            right = crossX;
                                        }
                                    }
                                }
                                if (num != 0) {
                                    final int crossingCount = num;
                                    for (int x = x1; x <= x2; x++) {
                                        int startNearest = right;
                                        int startX = x;
                                        // An odd number of crossings to the right means the cell
                                        // is inside, so cells are filled up to the next crossing.
                                        // Each cell consumes 2 double-resolution units.
                                        if ((num & 1) == 1) {
                                            for (; right >= 0 && x <= x2; x++, right -= 2) {
                                                cellMap[polygonRow * 206 + x] = (byte) envelopes[envelopeIndex][0];
                                            }
                                        }
                                        x += right + 1 >> 1;
                                        if (num == 1) {
                                            x = x2;
                                        } else {
                                            right = 999;
                                            for (int i = 0; i < crossingCount; i++) {
                                                int nx = crossingX[i] - (x + 1 - x1 << 1);
                                                if (nx > 0 && nx < right) {
                                                    right = nx;
                                                } else if (nx <= 0 && nx >= startNearest + (startX - x - 1 << 1)) {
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
                        polygonPoints[j - 1] = ((borderPoints[j + 2] - originX) * mapScale >> 12 << 1) - 1;
                        polygonPoints[j] = ((borderPoints[j + 3] - originY) * mapScale >> 12 << 1) + 1;
                    }
                    for (int borderRow = 0; borderRow < mapH; borderRow++) {
                        int min = 999;
                        int num = 0;
                        polygonPoints[3] -= 2;
                        for (int j = 5; j < len; j += 2) {
                            polygonPoints[j] -= 2;
                            int crossX;
                            if (polygonPoints[j - 2] * polygonPoints[j] < 0
                                    && (polygonPoints[j - 3] > 0 || polygonPoints[j - 1] > 0)
                                    && (crossX = polygonPoints[j - 3] - (polygonPoints[j - 1] - polygonPoints[j - 3])
                                    * polygonPoints[j - 2] / (polygonPoints[j] - polygonPoints[j - 2])) > 0) {
                                crossingX[num] = crossX;
                                num++;
                                if (crossX < min) {
                                    min = crossX;
                                }
                            }
                        }
                        final int crossingCount = num;
                        for (int x = 0; x < mapW; x++) {
                            final int startNearest = min;
                            final int startX = x;
                            if ((num & 1) == 0) {
                                for (; min >= 0 && x <= mapW; x++, min -= 2) {
                                    cellMap[borderRow * 206 + x] = -2;
                                }
                            }
                            x += min + 1 >> 1;
                            min = 999;
                            for (int j = 0; j < crossingCount; j++) {
                                int nx = crossingX[j] - (x + 1 << 1);
                                if (nx > 0 && nx < min) {
                                    min = nx;
                                } else if (nx <= 0 && nx >= startNearest + (startX - x - 1 << 1)) {
                                    num--;
                                }
                            }
                        }
                    }

                    // build an indexed-colour image from the cell map
                    final int[] rgb = new int[256];
                    rgb[1] = (skyColors[dayPhase] & 0xfefefe) >> 1;
                    int paletteSize = 2;
                    minimapImage = null;
                    // The image has a 1-pixel frame on every side, so outline pixels can sit
                    // outside the map area.
                    byte[] pixels = new byte[(mapW + 2) * (mapH + 2)];
                    int cell = 0;
                    for (int row = 0; row < mapH; row++) {
                        int fairwayColor = 5609813;
                        for (int column = 0; column < mapW; column++) {
                            int color = 0;
                            int c = -1;
                            switch (cellMap[cell]) {
                                case 0:
                                    c = 2254387;
                                    // cell - 207 is the cell one row up and one column left. It is
                                    // read only when row and column are both above 0, so it stays in
                                    // range.
                                    if (row > 0 && column > 0 && cellMap[cell - 207] == 5) {
                                        c = 1592100;
                                    }
                                    break;
                                case 1:
                                    c = fairwayColor;
                                    break;
                                case 2:
                                    c = 16777198;
                                    if (row != 0 && column != 0 && cellMap[cell - 207] == 2) {
                                        break;
                                    }
                                    c = 14277067;
                                    break;
                                case 3: {
                                    int water;
                                    if (nextRandom(8) == 6) {
                                        int shade = nextRandom(256);
                                        water = 41 + (shade * 87 >> 8) << 16 | 137 + (shade * 55 >> 8) << 8 | 0xff;
                                    } else {
                                        water = 2722303;
                                    }
                                    if (row > 0 && column > 0 && cellMap[cell - 207] != 3) {
                                        // Water cells on an edge are darkened to three quarters.
                                        // The 0xfcfcfc mask keeps the * 3 from carrying between
                                        // channels.
                                        water = (water & 0xfcfcfc) * 3 >> 2;
                                    }
                                    color = water;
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
                                    color = 1127185;
                                    break;
                                case 6:
                                    c = 0;
                                    break;
                                case 8:
                                    c = 5622869;
                                    break;
                                case 9:
                                    color = 3359795;
                                    break;
                                case 10:
                                    c = 5605427;
                                    break;
                                default:
                                    break;
                            }
                            if (c != -1) {
                                color = c;
                            }
                            if (cellMap[cell] != -2) {
                                // Colours are reduced to 4 bits per channel and spread back out.
                                // For example, 0xABCDEF becomes 0xAACCEE. This merges near shades
                                // so the palette stays within 256 entries.
                                c = ((color & 0xf0f0f0) >> 4) * 17;
                                int j;
                                for (j = 0; j < paletteSize; j++) {
                                    if (c == rgb[j]) {
                                        pixels[(row + 1) * (mapW + 2) + column + 1] = (byte) j;
                                        // Setting j to 512 ends the search and makes j differ from
                                        // paletteSize, so no new entry is added.
                                        j = 512;
                                    }
                                }
                                // Once the palette is full, unmatched cells keep index 0 and draw
                                // as transparent.
                                if (j == paletteSize && paletteSize < 256) {
                                    pixels[(row + 1) * (mapW + 2) + column + 1] = (byte) paletteSize;
                                    rgb[paletteSize++] = c;
                                }
                                // Any side that touches the map edge or an outside (-2) cell gets
                                // an outline pixel (index 1) in the frame position next to it.
                                if (column == 0 || cellMap[cell - 1] == -2) {
                                    pixels[(row + 1) * (mapW + 2) + column] = 1;
                                }
                                if (column == mapW - 1 || cellMap[cell + 1] == -2) {
                                    pixels[(row + 1) * (mapW + 2) + column + 2] = 1;
                                }
                                if (row == 0 || cellMap[cell - 206] == -2) {
                                    pixels[row * (mapW + 2) + column + 1] = 1;
                                }
                                if (row == mapH - 1 || cellMap[cell + 206] == -2) {
                                    pixels[(row + 2) * (mapW + 2) + column + 1] = 1;
                                }
                            }
                            cell++;
                        }
                        // Load progress runs from 10 to 100 across the rows and is updated every
                        // fourth row.
                        if ((row & 3) == 0) {
                            animFrame = 10 + row * 90 / (mapH - 1);
                        }
                        // This skips the unused tail of the 206-wide row.
                        cell += 206 - mapW;
                    }

                    // Palette entries are 4 bytes each: alpha, then red, green and blue. Entry 0
                    // keeps alpha 0.
                    final byte[] paletteBytes = new byte[1024];
                    for (int i = 0; i < paletteSize; i++) {
                        if (i != 0) {
                            paletteBytes[i << 2] = -1;
                        }
                        for (int channel = 0; channel < 3; channel++) {
                            paletteBytes[(i << 2) + channel + 1] = (byte) (rgb[i] >> 16 - (channel << 3));
                        }
                    }

                    minimapImage = buildPng(mapW + 2, mapH + 2, 8, paletteBytes, pixels, false);
                    // The camera snaps to the target, and backdropStep = 0 makes stage 10 render
                    // until it turns negative.
                    camAngle = pinAngle;
                    camX = ballX;
                    camY = ballY;
                    backdropStep = 0;
                    this.setScreenState(10);
                    break;
                }

                case 10: {
                    // Rendering runs until renderBackdropStep() sets backdropStep below 0. Then the front
                    // and back images are swapped, so the finished frame becomes the backdrop.
                    while (backdropStep >= 0) {
                        this.renderBackdropStep();
                    }
                    final Image oldBackdrop = backdrop;
                    backdrop = backBuffer;
                    backBuffer = oldBackdrop;
                    backdropHeight = centerHeight;
                    backdropX = camX;
                    backdropY = camY;
                    backdropAngle = camAngle;
                    for (int i = 0; i < 64; i++) {
                        // Each of the 64 triples of particles has its middle value reset to -64.
                        particles[i * 3 + 1] = -64;
                    }
                    messageVariant = 0;

                    this.setScreenState(12);
                    this.changeMode(30);
                    this.setSoftLabels(15, 15);
                    break;
                }

                case 11:
                    holeIndex++;

                    // A roundResult of 0 restarts the same round with a fresh hole. A positive
                    // result is a win, and a negative one is a loss.
                    if (roundResult == 0) {
                        releaseBuffers();
                        releaseHoleData();
                        this.loadHole(true);
                        allocateBuffers();
                        this.setSoftLabels(15, 15);
                        break;
                    }
                    roundStarted = 0;
                    if (roundResult > 0) {
                        if (!hasBonus) {
                            // The record packs year into the top 16 bits, the low 8 bits of
                            // month next, and day in the low byte. Bonus rounds do
                            // not write a record.
                            winDates[level] = (year & 0xFFFF) << 16 | (month & 0xFF) << 8 | day & 0xFF;
                        }
                        statCounters[15]++;
                        if (activeSlot == -1 && !hasBonus) {
                            // Each level has 4 reward bytes. Bytes 2 and 3 are granted only on a
                            // normal, non-slot, non-bonus win.
                            this.addCard(levelRewards[(level << 2) + 2], false, -1);
                            this.addCard(levelRewards[(level << 2) + 3], false, -1);
                        }
                        // Levels stop at 11. Winning level 11 turns on slot mode instead of moving
                        // past the end.
                        if (level + 1 > 11) {
                            activeSlot = 0;
                            level = 11;
                        } else {
                            level++;
                        }
                        // A bonus round returns to the level and holeIndex saved before it, then
                        // goes to scene 4 rather than event 10.
                        if (hasBonus) {
                            level = savedLevel;
                            holeIndex = savedHoleIndex;
                            this.saveGame();
                            hasBonus = false;
                            this.changeScene(4, 256);
                            break;
                        }
                        this.saveGame();
                        this.enterScene(10, 256);
                        break;
                    }
                    statCounters[16]++;
                    if (hasBonus) {
                        level = savedLevel;
                        holeIndex = savedHoleIndex;
                        this.saveGame();
                        hasBonus = false;
                        this.changeScene(4, 256);
                        break;
                    }
                    this.saveGame();
                    this.enterScene(10, 256);
                    break;

                case 13:
                    this.saveGame();
                    this.changeScene(10, 256);
                    break;

                case 14:
                    strokes[holeIndex] = 0;
                    this.saveGame();
                    this.enterScene(10, 256);
                    break;

                case 15:
                    resetProgress();
                    this.saveGame();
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

   private static int mapKey(int keyCode) {
      if(keyTable != null) {
         // keyTable holds (key code, key bit) pairs. Unknown codes map to -1, which setKeyState
         // ignores.
         for(int n = 0; n < keyTable.length; n += 2) {
            if(keyCode == keyTable[n]) {
               return keyTable[n + 1];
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
            if(keyBit == 33554432 && rightSoftLabel == null) {
               return;
            }

            if(keyBit == 16777216 && leftSoftLabel == null) {
               return;
            }

            // newKeyPresses only gains bits here, while keysDown is also cleared on release, so
            // it tracks keys held now.
            newKeyPresses |= keyBit;
            keysDown |= keyBit;
            if((keyBit & '\uffff') != 0) {
               int bitIndex = 0;

               // Finds the index of the lowest set bit. keyBit is non-zero here, so the loop ends.
               while((keyBit & 1) == 0) {
                  keyBit >>= 1;
                  ++bitIndex;
               }

               // recent keys are kept as hex digits and matched against the key sequences
               keyHistory = keyHistory << 4 | bitIndex;
               int[] patterns;
               if(cheatPatterns == null) {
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

                  // The masks are computed once and cached in cheatPatterns for later presses.
                  cheatPatterns = patterns;
               }

               patterns = cheatPatterns;

               for(int n = 0; n < patterns.length; n += 2) {
                  if((keyHistory & patterns[n]) == patterns[n + 1]) {
                     // Sequence n / 2 sets its own bit and keeps it set. Nothing here clears it.
                     cheatFlags |= 1 << (n >> 1);
                  }
               }
            }
         } else {
            keysDown &= ~keyBit;
         }
      }

   }

   public final void keyReleased(int keyCode) {
      this.setKeyState(mapKey(keyCode), false);
   }

   private boolean openPlatformUrl(String url) {
      try {
         return this.midlet.platformRequest(url);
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
      this.currentMenu = this.menus[menu];
      if(this.menuId != menu) {
         // On a real menu change, the menu being left and its selection are packed into the new
         // menu's slot 1 as (menu << 16 | row).
         this.currentMenu[1] = this.menuId << 16 | this.selectedItem;
      }

      this.menuId = menu;
      this.selectedItem = -1;

      // Entries have variable length, and the low byte of the first word is the word count. An
      // entry with a zero low byte would stop the walk from advancing.
      for(int cur = 3; cur < this.currentMenu.length; cur += this.currentMenu[cur] & 255) {
         if((this.currentMenu[cur] & -16777216) == 0) {
            if(this.currentMenu[cur + 2] != 0) {
               ;
            }
         } else if((this.currentMenu[cur] & mask) != 0 && this.selectedItem == -1) {
            this.selectedItem = index;
         }

         ++index;
      }

      if(this.selectedItem == -1) {
         this.selectedItem = 0;
      }

   }

   private int findEntry(int menu, int position) {
      int count = 0;

      for(int offset = 3; offset < this.menus[menu].length; offset += this.menus[menu][offset] & 255) {
         if(count++ == position) {
            return offset;
         }
      }

      return -1;
   }

   private int entryOffset(int position) {
      return this.findEntry(this.menuId, position);
   }

   private void updateSelection(int steps, int ignored, boolean flag) {
      int index = this.selectedItem;
      int count = this.currentMenu[0];
      int direction = steps > 0?1:-1;

      do {
         // Wraps at both ends. The currentMenu's count must be above zero. Only entries with bit 256
         // use up a step.
         index = (index + direction + count) % count;
         int offset = this.entryOffset(index);
         // only selectable entries count as a step
         if((this.currentMenu[offset] & 256) != 0 && (steps -= direction) == 0) {
            this.selectedItem = index;
            return;
         }
      } while(index != this.selectedItem);

   }

   private int findSoftKeyEntry(boolean enabled) {
      for(int offset = 3; offset < this.currentMenu.length; offset += this.currentMenu[offset] & 255) {
         // Entries with a zero top byte are toggles, and their third word is 0 or 1.
         if((this.currentMenu[offset] & -16777216) == 0 && this.currentMenu[offset + 2] == (enabled?1:0)) {
            return offset;
         }
      }

      return -1;
   }

   private void appendEntries(int menu, int position, int[] entry) {
      int[] old = this.menus[6];
      // The entry's length is ORed into its low byte, so entry[0] must come in with that byte
      // zero.
      entry[0] |= entry.length;
      this.menus[6] = new int[old.length + entry.length];
      // Copies the three header words and raises the entry count by one. The new entry goes in as
      // the seventh entry of menu 6, after entries 0 to 5.
      System.arraycopy(old, 0, this.menus[6], 0, 3);
      this.menus[6][0]++;
      int src = 3;
      int dst = 3;

      for(int n = 0; n < this.menus[6][0]; ++n) {
         if(n != 6) {
            int size = old[src] & 255;

            for(int k = 0; k < size; ++k) {
               this.menus[6][dst++] = old[src++];
            }
         } else {
            for(int k = 0; k < entry.length; ++k) {
               this.menus[6][dst++] = entry[k];
            }
         }
      }

   }

   private static void setClipRect(Graphics graphics, int x, int y, int unusedWidth, int height) {
      graphics.setClip(x, y, 352, height);
   }

   private int getBorderWidth(int spriteId) {
      if(spriteId == -1) {
         return 0;
      }
      return getSpriteProperty(spriteId, 0, 0, 4);
   }

   private int getBorderHeight(int spriteId) {
      if(spriteId == -1) {
         return 0;
      }
      return getSpriteProperty(spriteId, 0, 0, 5);
   }

   private void setSoftLabels(int right, int left) {
      this.setSoftKeyLabels(right >= 0?this.getText(right):null, left >= 0?this.getText(left):null);
   }

   private void setSoftKeyLabels(String right, String left) {
      rightSoftIcon = this.softKeyIcon(right);
      leftSoftIcon = this.softKeyIcon(left);
      String rightLabel = checkNotNull(right, true);
      String leftLabel = checkNotNull(left, false);
      // Labels are replaced only when either one differs by reference or by content. null is
      // allowed on both sides.
      if(rightLabel != rightSoftLabel && (rightLabel == null || !rightLabel.equals(rightSoftLabel))
            || leftLabel != leftSoftLabel && (leftLabel == null || !leftLabel.equals(leftSoftLabel))) {
         rightSoftLabel = rightLabel;
         leftSoftLabel = leftLabel;
      }

   }

   private int softKeyIcon(String label) {
      if(label == null) {
         return -1;
      }

      if(label.equals(this.getText(10)) || label.equals(this.getText(11))) {
         return 3;
      }

      if(!label.equals(this.getText(14)) && !label.equals(this.getText(12))
            && !label.equals(this.getText(9))) {
         if(label.equals(this.getText(13))) {
            return 2;
         }

         if(label.equals(this.getText(5))) {
            return 4;
         }

         // Labels not listed give -1. Label 15 gives -2.
         return label.equals(this.getText(15))?-2:-1;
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

      if(polygonPoints == null) {
         polygonPoints = new int[2048];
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
      polygonPoints = null;
      crossingX = null;
   }

   private int reloadSprite(int previousId, int spriteId, int maskId, int availableMask, boolean useFrames) {
      return this.loadSprite(spriteId, maskId, 1, useFrames);
   }

   private byte[] getCachedResource(int id) {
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
      int curY = y;
      byte row = 0;
      if(kind == 26) {
         graphics.setColor(-16777116);
      } else {
         graphics.setColor(-12871457);
      }

      graphics.fillRect(x + borderW, curY + borderH, width - (borderW << 1), height - (borderH << 1));

      while(row < 3) {
         drawSpriteFrame(graphics, spriteId, row * 3, x, curY, 20);

         for(int tileX = x + borderW; tileX < x + width - borderW; tileX += borderW) {
            if(curY != y && curY != y + height - borderH) {
               break;
            }

            drawSpriteFrame(graphics, spriteId, row * 3 + 1, tileX, curY, 20);
         }

         drawSpriteFrame(graphics, spriteId, row * 3 + 2, x + width - borderW, curY, 20);
         curY += borderH;
         if(row == 0 || curY >= y + height - borderH) {
            ++row;
         }

         if(row == 2) {
            curY = y + height - borderH;
         }
      }

   }

   private void drawList(Graphics graphics, int left, int top, int unused, int height, String[] items) {
      this.drawPanel(graphics, left - 5, 208 - lineHeight, 298, height + lineHeight + 5, 26);
      this.drawPanel(graphics, left, 208, 288, height, 27);
      if(actionCounter > 10000 && (animTick & 7) < 3) {
         drawSpriteFrame(graphics, spriteIds[33], 0, left + 288 + 5, 208 - lineHeight, 24);
      }

      // The high nibble selects sprite slot 39 + n and the low nibble selects the frame. Slot 0
      // always uses frame 0.
      if(dialogIcon != -1) {
         byte iconSlot = (byte)(dialogIcon >> 4 & 15);
         byte iconFrame = (byte)(dialogIcon & 15);
         if(iconSlot == 0) {
            iconFrame = 0;
         }

         if(spriteIds[iconSlot + 39] != -1) {
            drawSpriteFrame(graphics, spriteIds[iconSlot + 39], iconFrame, left + 6, 208, 36);
         }
      }

      int textTop = 232;
      int visibleHeight = height - 48;
      int rowHeight = this.fontHeight(fontSize);
      if(items != null) {
         int totalHeight = items.length * rowHeight;
         // scrollPos is 8.8 fixed point, clamped so it lies between (visibleHeight - totalHeight)
         // << 8 and 0. Lists that fit are centred instead.
         if(scrollPos > 0) {
            scrollPos = 0;
         }

         if(scrollPos < visibleHeight - totalHeight << 8) {
            scrollPos = visibleHeight - totalHeight << 8;
         }

         int textOffset = scrollPos >> 8;
         if(totalHeight > visibleHeight) {
            drawScrollBar(graphics, left + 288 - 24 - 10, textTop, visibleHeight, -textOffset, totalHeight, false);
         } else {
            textOffset = visibleHeight - totalHeight >> 1;
         }

         graphics.setClip(left + 24, textTop, 254, visibleHeight);
         int y = textOffset + textTop;

         for(int n = 0; n < items.length; ++n) {
            // Only lines at least partly inside the clip are drawn.
            if(y >= textTop - rowHeight && y < height + textTop - 24 + rowHeight) {
               drawText(graphics, items[n], left + 24, y, 20, -1);
            }

            y += rowHeight;
         }

         graphics.setClip(0, 0, 352, 416);
      }

   }

   /**
    * A scroll bar of the given length at x, y: the track, and a thumb whose size and place show
    * the visible part (length) of the content at offset. Vertical, or horizontal when horizontal is set.
    */
   private void drawScrollBar(Graphics graphics, int x, int y, int length, int offset, int contentLength, boolean horizontal) {
      int thumbLength = max(12, length * length / contentLength);
      int thumbPos = offset * (length - thumbLength) / (contentLength - length);
      graphics.setColor(0x203040);
      if(horizontal) {
         graphics.fillRect(x, y, length, 6);
         graphics.setColor(0xF0F0F0);
         graphics.fillRect(x + thumbPos, y, thumbLength, 6);
      } else {
         graphics.fillRect(x, y, 6, length);
         graphics.setColor(0xF0F0F0);
         graphics.fillRect(x, y + thumbPos, 6, thumbLength);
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

    /**
     * A non -1 practiceMode picks a random hole and records the time. Otherwise the hole comes
     * from the level table at column 2 + holeIndex.
     */
    private void loadHole(boolean sound) {
        int id;
        if (practiceMode != -1) {
            seed = System.currentTimeMillis();
            holeIndex = (byte) (id = nextRandom(18));
        } else {
            id = courses[level][2 + holeIndex] - 1;
        }
        // Holes 0..8 come from pack 0 and the rest from pack 5. Each hole has two sprite
        // entries: its outline record and its map.
        loadPack(id < 9 ? 0 : 5);
        byte[] data = getCachedResource(holeRecordIds[id << 1]);
        int offset = 0;
        int length = data.length;
        // The final byte of the record is the envelope count. The glyph loop below stops on
        // reaching that byte.
        envelopes = new short[data[length - 1]][];
        borderPoints = null;
        int maxEnvelopeLen = 0;
        waypointCount = 0;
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
                teeX = envelopes[i][5] << 4;
                teeY = envelopes[i][6] << 4;
            } else if (envelopes[i][0] == 6) {
                holeX = envelopes[i][5] << 4;
                holeY = envelopes[i][6] << 4;
            }
        }
        byte[] map;
        // Width and height are signed bytes. The heights that follow are read as signed values.
        mapWidth = (map = getCachedResource(holeRecordIds[(id << 1) + 1]))[0];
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
                    int shade = -heightMap[pos];
                    for (int i = 0; i < 9; i++) {
                        int value;
                        if ((value = brightness + heightMap[pos + (i % 3 - 1) + (i / 3 - 1) * mapWidth]) > 96) {
                            value = 96;
                        }
                        shade += kernel[i] * value;
                    }
                    // The shift by 12 scales the weighted sum back down, and the result is clamped
                    // to 0..64 around the neutral value 32 before it is stored in a byte.
                    shade = 32 + (shade >> 12);
                    if (shade < 0) {
                        shade = 0;
                    } else if (shade > 64) {
                        shade = 64;
                    }
                    shadeMap[pos] = (byte) shade;
                    // This squares the distance from 64, which pushes dark values darker while
                    // leaving 64 unchanged. For example 32 becomes 64 - (32*32 >> 6) = 48.
                    shadeMap[pos] = (byte) (64 - (((64 - shadeMap[pos]) * (64 - shadeMap[pos])) >> 6));
                }
                x++;
                pos++;
            }
        }
        // The size allows eight ints for each point of the longest envelope, plus seven.
        projectedPolygon = new int[(((maxEnvelopeLen - 7) >> 1) << 3) + 7];
        // Whatever sits between the envelope data and the final count byte is read as pairs of
        // 16-bit glyph offsets. Only four shorts exist, so at most two pairs fit.
        while (offset != length - 1) {
            waypoints[waypointCount << 1] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            waypoints[(waypointCount << 1) + 1] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            waypointCount++;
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
            mapScale = 52736 / (boundRight - boundLeft);
        } else {
            mapScale = 20736 / (boundBottom - boundTop);
        }
        byte[] borderData = getCachedResource(borderRecordIds[id]);
        offset = 0;
        int pointCount = borderData[offset++] & 0xFF;
        // The border uses the same point encoding as the envelopes but has no kind byte and no
        // trailing count.
        borderPoints = new short[7 + (pointCount << 1)];
        for (int i = 5; i < 7; i++) {
            borderPoints[i] = (short) ((((borderData[offset++] & 0xFF) + ((borderData[offset++] & 0xFF) << 8))) << 4);
        }
        for (int i = 7; i < borderPoints.length - 2; i += 2) {
            int value;
            if ((value = borderData[offset++] & 0xFF) == 0x88) {
                borderPoints[i] = (short) ((((borderData[offset++] & 0xFF) + ((borderData[offset++] & 0xFF) << 8))) << 4);
                borderPoints[i + 1] = (short) ((((borderData[offset++] & 0xFF) + ((borderData[offset++] & 0xFF) << 8))) << 4);
            } else {
                borderPoints[i] = (short) (borderPoints[i - 2] + (((value >> 4) - 8) << 4));
                borderPoints[i + 1] = (short) (borderPoints[i - 1] + (((value & 0xF) - 8) << 4));
            }
        }
        borderPoints[borderPoints.length - 2] = borderPoints[5];
        borderPoints[borderPoints.length - 1] = borderPoints[6];
        borderPoints = smoothCurve(borderPoints);
        if (practiceMode == 1) {
            respawnNear();
            hitFlag = 0;
            panelPicture = 0;
        } else if (practiceMode == 2) {
            respawnOnTarget();
        } else {
            finished = false;
            lieX = teeX;
            lieY = teeY;
            lieLevel = 100;
            greenInRegulation = 0;
            panelPicture = hitFlag = 0;
            ballLie = lieLevel;
            ballY = lieY;
            ballX = lieX;
        }
        camAngle = aimAngle = pinAngle = computeAim(ballX, ballY);
        chooseClub();
        wind[0] = (byte) (nextRandom(16) + 1);
        wind[1] = (byte) nextRandom(90);
        if (rainCountdown > 0) {
            rainCountdown -= 1;
        } else if (rainCountdown < 0) {
            rainCountdown += 1;
        }
        // 0x21 has bits 0 and 5 set, so levels 0 and 5 never start a new rainCountdown.
        if (rainCountdown == 0 && ((0x21 >> level) & 1) == 0) {
            int probability = 1536;
            Calendar calendar;
            if ((calendar = Calendar.getInstance()) != null) {
                // The month counts from 0, so the cosine term varies through the year.
                probability += cosDegrees(calendar.get(Calendar.MONTH) * 30 - 60);
            }
            // A hit sets a positive rainCountdown, and a miss sets a negative one of -1 to -8. Each
            // loaded hole moves it one step back toward zero.
            rainCountdown = (byte)((nextRandom(5000) < probability) ? (nextRandom(2) + ((probability * 3) >> 11)) : (-(nextRandom(8) + 1)));
        }
        if (rainCountdown > 0 && wind[0] < 12) {
            wind[0] += nextRandom(4);
        }
        if (level == 0) {
            wind[0] = 1;
            wind[1] = 90;
        }
        int hour;
        // From 18:00 to before 06:00 always gives phase 2, whatever the rainCountdown.
        if ((hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) >= 18 || hour < 6) {
            dayPhase = 2;
        } else if (rainCountdown <= 0) {
            dayPhase = 0;
        } else {
            dayPhase = 1;
        }
        terrainType = terrainTypeAt(lieX, lieY);
        // This releases the same pack index that was loaded above, so the id must not change in
        // between.
        unloadPack(id < 9 ? 0 : 5);
    }

    private static void releaseHoleData() {
        if (envelopes != null) {
            for (int i = 0; i < envelopes.length; i++) {
                if (envelopes[i] != null) {
                    envelopes[i] = null;
                }
            }
            envelopes = null;
            projectedPolygon = null;
        }
        heightMap = null;
        shadeMap = null;
        borderPoints = null;
    }

    // Builds the background one step per call: setup, one polygon per call into cellMap,
    // the sky, one terrain row per call, and finally the closing flush.
    private void renderBackdropStep() {
        int step;
        switch( (step= backdropStep) ) {
        case 0: {
            System.gc();
            holdCounter = 0;
            // Both angle terms come from camAngle>>4, and the rest of the pass uses them as 8-bit
            // fixed-point factors (note the >>8 after each product).
            sinAngle = sinDegrees( camAngle >> 4 );
            cosAngle= -cosDegrees( camAngle >> 4 );
            centerHeight = sampleHeight( camX, camY );
            seed= camX * 7 + camY * 12299;
            // 159808 = 454 rows * 352 columns, so this clears the whole cell grid that the polygon
            // steps fill. It must run before any polygon step.
            for(int index = 159808; 0 != (index--); cellMap[index]= 0);

            markerCell = -1;
            colorSteps= new int[14];
            baseColors= new int[14];
            // The two terrainColors entries are chosen by whether rainCountdown is positive, and the
            // choice must be the same for colorSteps and baseColors.
            System.arraycopy( terrainColors[(rainCountdown > 0)? 0: 1], 0, colorSteps, 0, 14 );
            System.arraycopy( terrainColors[(rainCountdown > 0)? 2: 3], 0, baseColors, 0, 14 );
            for(int index= 0; index< colorSteps.length; index++) {
                // Turns colorSteps into a per-channel step from baseColors toward the old colorSteps value,
                // with each of the three 8-bit channels differenced and divided by 16. The row step
                // then adds colorSteps times a factor of about 0..16 to baseColors, blending between the
                // two colours.
                colorSteps[index]= ( ( colorSteps[index] & 0xff0000 ) - ( baseColors[index] & 0xff0000 ) >> 20 << 16 ) + ( ( colorSteps[index] & 0xff00 ) - ( baseColors[index] & 0xff00 ) >> 12 << 8 ) + ( ( colorSteps[index] & 0xff ) - ( baseColors[index] & 0xff ) >> 4 );
            }
            break;
        }
        default: {
            int index;
            // Steps 1..envelopes.length map to polygon index step-1. Entry [0] is the type, and
            // the vertices start at index 5 as x,y pairs.
            if( ( --step)< envelopes.length) {
                index= step;
                projectedPolygon[0]= envelopes[index][0];
                int vertexEnd= envelopes[index].length;
                for(int vertexOffset= 5; vertexOffset< vertexEnd; vertexOffset+= 2) {
                    int deltaX= ( envelopes[index][vertexOffset]<< 4) - camX;
                    int deltaY= ( envelopes[index][vertexOffset + 1]<< 4) - camY;
                    int vertexLateral= -deltaX* cosAngle+ deltaY* sinAngle>> 8;
                    int vertexDepth;
                    // A depth at or below zero is forced to 64 so the divisions below never divide
                    // by zero or flip sign.
                    if( 0>=( vertexDepth=( deltaX* sinAngle+ deltaY* cosAngle>> 8)+ 5120)) {
                        vertexDepth= 64;
                    }
                    projectedPolygon[vertexOffset]= 191+( vertexLateral>> 16)+ ( vertexLateral* 422)/ vertexDepth;
                    // The projected y is inversely proportional to depth. It is the same depth
                    // measure that the code below turns back into a row index.
                    projectedPolygon[vertexOffset + 1]= 221511680/ vertexDepth;
                }
                int polyMinX;
                int i4;
                i4= polyMinX= projectedPolygon[5];
                int i5;
                int i6;
                i5= i6= projectedPolygon[6];
                int i7;
                // The last x,y pair is skipped in the bounds scan, and the edge loops below also
                // stop before it.
                vertexEnd-= 2;
                for(i7= 7; i7< vertexEnd; i7+= 2) {
                    if( projectedPolygon[i7]< polyMinX) {
                        polyMinX= projectedPolygon[i7];
                    }else if( projectedPolygon[i7]> i4) {
                        i4= projectedPolygon[i7];
                    }
                    if( projectedPolygon[i7 + 1]< i5) {
                        i5= projectedPolygon[i7 + 1];
                    }else if( projectedPolygon[i7 + 1]> i6) {
                        i6= projectedPolygon[i7 + 1];
                    }
                }
                // Type 6 is not filled. Only its top-left cell is recorded, and the sky step stamps it
                // into cellMap after all polygons are drawn.
                if( 6== projectedPolygon[0]) {
                    // 58112 = 454*454*64/227, the depth of the last row, so polygons lying wholly
                    // beyond it are skipped.
                    if( 0<= polyMinX&& 58112> i5&& 352> polyMinX) {
                        // integerSqrt(d*227)>>3 inverts the row-to-depth mapping of the row step. For
                        // example, d = 58112 gives row 454, just past the last row.
                        markerCell = ( integerSqrt( i5* 227)>> 3)* 352+ polyMinX;
                    }
                }else if( 352> polyMinX&& 58112> i5&& 0<= i4&& 7!= projectedPolygon[0]) {
                    int spanJitter= 0;
                    byte type= (byte)projectedPolygon[0];
                    switch( type) {
                    case 1:
                    case 4:
                    case 5:
                    case 9:
                    case 10:
                        // spanJitter is the random horizontal jitter added to each filled span. It is 3
                        // for these types, 2 for type 2 and 0 otherwise.
                        spanJitter= 3;
                        break;
                    case 2:
                        spanJitter= 2;
                        break;
                    }

                    if( 0> polyMinX) {
                        polyMinX= 0;
                    }
                    if( 58112<= i6) {
                        i6= 58111;
                    }
                    for(i7= 3; i7< vertexEnd; i7+= 2) {
                        // Vertices are shifted so the box minimum is the origin. This shifted copy
                        // is what the row loop scans.
                        polygonPoints[i7 - 1]= projectedPolygon[i7 + 2] - polyMinX;
                        polygonPoints[i7]= projectedPolygon[i7 + 3] - i5;
                    }
                    i7= integerSqrt(i5* 227)>> 3;
                    i4= integerSqrt( i6* 227)>> 3;
                    for(int polyRow= i7; polyRow<= i4; polyRow++) {
                        int depthStep=( polyRow== i7)? 0:( ( polyRow- 1)<< 7)/ 227;
                        i5= 0;
                        i6= 0;
                        polygonPoints[3]-= depthStep;
                        int edgeIndex;
                        for(edgeIndex= 5; edgeIndex< vertexEnd; edgeIndex+= 2) {
                            polygonPoints[edgeIndex]-= depthStep;
                            // An edge crosses the current row when its endpoint values straddle
                            // zero. Equal values are excluded, so horizontal edges never divide by
                            // zero below.
                            if( ( polygonPoints[edgeIndex - 2]<= 0&& 0<= polygonPoints[edgeIndex]|| polygonPoints[edgeIndex]<= 0&& 0<= polygonPoints[edgeIndex - 2])&& polygonPoints[edgeIndex - 2]!= polygonPoints[edgeIndex]) {
                                int edgeDx= polygonPoints[edgeIndex - 1]- polygonPoints[edgeIndex - 3];
                                int edgeStartY= polygonPoints[edgeIndex - 2];
                                int edgeDy= polygonPoints[edgeIndex]- polygonPoints[edgeIndex - 2];
                                // Both operands are halved together until they fit in about ±1024,
                                // so edgeDx*edgeStartY cannot overflow int. The loop stops at ±1 so the
                                // divisor never reaches zero.
                                while( ( 1024< edgeDx|| -1024> edgeDx)&& -1!= edgeDy&& 1!= edgeDy) {
                                    edgeDx>>= 1;
                                    edgeDy>>= 1;
                                }
                                while( ( 1024< edgeStartY|| -1024> edgeStartY)&& -1!= edgeDy&& 1!= edgeDy) {
                                    edgeStartY>>= 1;
                                    edgeDy>>= 1;
                                }
                                // A crossing is kept only for the first edge or when the direction
                                // flips. A vertex shared by two edges with the same direction is
                                // then counted once.
                                if( 0== i6|| 0> edgeDy&& 0< i5|| 0> i5&& 0< edgeDy) {
                                    i5= edgeDy;
                                    crossingX[i6++]=( polygonPoints[edgeIndex - 3]- edgeDx* edgeStartY/ edgeDy);
                                }
                            }
                        }
                        if( 0!= i6) {
                            int searchFloor= -99999;
                            // Crossings are taken in ascending pairs and each pair is filled as
                            // one span. The -= 1 marks a value as used so the next search moves
                            // past it.
                            for(int pairIndex= 0; pairIndex< i6; pairIndex+= 2) {
                                int i14= 99999;
                                for(int leftScan= 0; leftScan< i6; leftScan++) {
                                    if( crossingX[leftScan]>= searchFloor&& crossingX[leftScan]< i14) {
                                        i14= crossingX[leftScan];
                                        crossingX[leftScan]-= 1;
                                    }
                                }
                                int spanRight= 99999;
                                for(int rightScan= 0; rightScan< i6; rightScan++) {
                                    if( crossingX[rightScan]>= i14&& crossingX[rightScan]< spanRight) {
                                        spanRight= crossingX[rightScan];
                                        crossingX[rightScan]-= 1;
                                    }
                                }
                                searchFloor= spanRight;
                                int spanLeft= i14+( polyMinX- nextRandom(spanJitter));
                                // The span is jittered outward on both ends. It is drawn only if
                                // it overlaps columns 0..351, and it is then clipped to that
                                // range.
                                if( 0<=( spanRight=( spanRight+( polyMinX+ nextRandom(spanJitter))))&& 352> spanLeft) {
                                    if( 0> spanLeft) {
                                        spanLeft= 0;
                                    }
                                    if( 352<= spanRight) {
                                        spanRight= 351;
                                    }
                                    int cellIndex= polyRow* 352+ spanLeft;
                                    for(i14= 1+ spanRight- spanLeft; 0!= (i14--);) {
                                        cellMap[cellIndex]= type;
                                        cellIndex+= 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }else if( 0 == (index= step- envelopes.length)) {
                if( -1!= markerCell) {
                    cellMap[markerCell]= 6;
                }
                Graphics graphics = backBuffer.getGraphics();
                bufferGraphics= graphics;
                graphics.setColor(skyColors[dayPhase]);
                // The sky covers the top 109 rows. After the translate, terrain row coordinates
                // start at 0 below it.
                graphics.fillRect(0, 0, 352, 109);
                for(int clearColumn= 0; clearColumn< 352; clearColumn++) {
                    columnBottoms[clearColumn]= 0;
                    // columnTops = 999 means no span is pending for that column.
                    columnTops[clearColumn]= 999;
                }
                bufferGraphics.translate(0, 109);
            }else if( 454>( index-= 1)) {
                int row= index;
                // Maps row r to depth via r*r*64/227. Row 0 gives 0 and is special-cased on the
                // next line to avoid dividing by zero.
                int rowDepth=( row* row<< 6)/ 227;
                int distance=( rowDepth== 0)? 13844480: 13844480/ rowDepth;
                int lateralOffset= -( distance* 191<< 6)/(( distance>> 10)+ 27008);
                int worldX=( distance- 320)* sinAngle- lateralOffset* cosAngle+( camX<< 8);
                int worldY=( distance- 320)* cosAngle+ lateralOffset* sinAngle+( camY<< 8);
                int groundY= rowDepth>> 8;
                int columnStepX= lateralOffset* cosAngle/ 191;
                int columnStepY= -lateralOffset* sinAngle/ 191;
                int perspectiveScale= 216064/ distance;
                int decorScale= perspectiveScale* 84>> 8;
                int rowFraction= groundY* 257/ 227;
                int blendWeight= 256-(( 256- rowFraction)*( 256- rowFraction)>> 8);
                // Sample coordinates are clamped to at most (size<<8)-257, so the +1 and +mapWidth
                // neighbour reads stay inside the maps.
                int maxSampleX=( mapWidth<< 8)- 257;
                int maxSampleY=( mapHeight<< 8)- 257;
                for(int column= 0; column< 352; column++) {
                    int sampleX= worldX>> 11;
                    if( 0> sampleX) {
                        sampleX= 0;
                    }else if( sampleX> maxSampleX) {
                        sampleX= maxSampleX;
                    }

                    int sampleY= worldY>> 11;
                    if( 0> sampleY) {
                        sampleY= 0;
                    }else if( sampleY> maxSampleY) {
                        sampleY= maxSampleY;
                    }

                    int mapIndex=( sampleY>> 8)* mapWidth+( sampleX>> 8);
                    int topHeight=( heightMap[mapIndex]<< 4)+(( heightMap[mapIndex+ 1]- heightMap[mapIndex])*( sampleX& 255)>> 4);
                    int bottomHeight=( heightMap[mapIndex+ mapWidth]<< 4)+(( heightMap[mapIndex+ mapWidth+ 1]- heightMap[mapIndex+ mapWidth])*( sampleX& 255)>> 4);
                    int projectedHeight=((( bottomHeight- topHeight)*( sampleY& 255)>> 4)+( topHeight<< 4)-( centerHeight<< 8))* perspectiveScale>> 15;
                    // The projected height is floored at groundY-218 so the screen position groundY-projectedHeight
                    // never goes below 218.
                    if( projectedHeight< groundY- 218) {
                        projectedHeight= groundY- 218;
                    }

                    int cellType= cellMap[row* 352+ column];
                    int shadeNoise= terrainNoise[cellType];
                    // A column is coloured only where this row rises above everything drawn in it
                    // so far (occlusion), and always on row 0.
                    if( 0== row|| groundY- projectedHeight> columnBottoms[column]) {
                        int topShade= shadeMap[mapIndex]+(( shadeMap[mapIndex+ 1]- shadeMap[mapIndex])*( sampleX& 255)>> 8);
                        int shade= topShade+(( shadeMap[mapIndex+ mapWidth]+(( shadeMap[mapIndex+ mapWidth+ 1]- shadeMap[mapIndex+ mapWidth])*( sampleX& 255)>> 8)- topShade)*( sampleY& 255)>> 8)+ 7;
                        if( 1== cellType) {
                            // Type 1 alternates between colour entries 12 and 13 by
                            // world-coordinate parity. Type 8 becomes 10 on a checkerboard of both
                            // parities.
                            cellType=( 12+( ( worldY>> 16)& 1));
                        }else if( 8== cellType&& ( 0== ( ( worldY>> 16)& 1)&& 0==( ( worldX>> 16)& 1)|| 1== ( ( worldY>> 16)& 1)&& 1==( ( worldX>> 16)& 1))) {
                            cellType= 10;
                        }

                        int tileColor= baseColors[cellType]+ colorSteps[cellType]*( blendWeight+ nextRandom( 16)>> 4);
                        if( 3== cellType) {
                            // Type 3 gets a random brightening and a fixed shade of 64 in place of
                            // the sampled one.
                            tileColor+=(( 16777215- tileColor& ~0xf0f0f)>> 4)*( nextRandom(16)>> 2);
                            shade= 64;
                        }

                        int finalColor;
                        if( 8!= cellType&& 10!= cellType) {
                            // Types 8 and 10 keep the flat colour. The others scale each
                            // 4-bit-reduced channel by the shade, minus a random amount bounded by
                            // terrainNoise.
                            finalColor=(( tileColor& 0xf0f0f0)>> 4)*( 8+( shade-( shadeNoise- nextRandom(shadeNoise+ 1))>> 3));
                        }else {
                            finalColor= tileColor;
                        }

                        // The pending span from the previous visible row is drawn only now, once
                        // the next row's top is known.
                        if( columnTops[column]< ( columnBottoms[column]+ 1)) {
                            bufferGraphics.setColor(columnColors[column]);
                            bufferGraphics.drawLine( column, columnTops[column], column, groundY- projectedHeight);
                        }

                        columnColors[column]= finalColor;
                        columnTops[column]= groundY- projectedHeight;
                    }

                    if( 6== cellType) {
                        bufferGraphics.setColor(columnColors[column]);
                        bufferGraphics.drawLine( column, columnTops[column], column, groundY- projectedHeight);
                        // Marker cells draw their pending span immediately and leave none, so the
                        // pole is not painted over by that column's later terrain.
                        columnTops[column]= 999;
                        int poleHeight= decorScale* 100>> 8;
                        int poleFootY= groundY- projectedHeight;
                        if( poleFootY> columnBottoms[column]) {
                            // When the base is hidden behind nearer terrain, the pole foot is
                            // moved halfway toward the visible edge.
                            poleFootY= poleFootY+ columnBottoms[column]>> 1;
                        }

                        // pole in shaded strips, a grey foot line and a red pennant
                        Graphics graphics= bufferGraphics;
                        if( 8> poleHeight) {
                            poleHeight= 8;
                        }

                        // The pole width is height/20, at least 1. The strip colours run from
                        // darker to lighter across it.
                        int poleWidth= poleHeight/ 20;
                        if( 0== poleWidth) {
                            poleWidth= 1;
                        }

                        for(int strip= 0; strip< poleWidth; strip++) {
                            graphics.setColor( 1052688*(((( poleWidth- 1- strip)<< 1)+ 1<< 1)/ poleWidth+ 12));
                            graphics.drawLine( column-( poleWidth>> 1)+ strip, poleFootY, column-( poleWidth>> 1)+ strip, poleFootY- poleHeight);
                        }

                        if( 1< poleWidth) {
                            graphics.setColor( 6710886);
                            graphics.drawLine( column-( poleWidth>> 1)- 1, poleFootY, column-( poleWidth>> 1)+ poleWidth, poleFootY);
                        }

                        int pennantHeight=( poleHeight+ 2)/ 5;
                        graphics.setColor(-65536);
                        for(int pennantRow= 0; pennantRow< pennantHeight; pennantRow++) {
                            if( pennantRow<=( pennantHeight>> 1)) {
                                graphics.drawLine( column, poleFootY- poleHeight+ pennantRow, column+( pennantRow* 5>> 1)+ 1, poleFootY- poleHeight+ pennantRow);
                            }else {
                                graphics.drawLine( column, poleFootY- poleHeight+ pennantRow, column+(( pennantHeight- 1- pennantRow)* 5>> 1)+ 1, poleFootY- poleHeight+ pennantRow);
                            }
                        }

                    }else if( ( 5== cellType|| 9== cellType)&& 169> groundY) {
                        int placeIcon= 0;
                        // Icons are placed at random, with odds that fall as the row's decorScale grows,
                        // and only where the row's groundY is below 169.
                        if( 1> nextRandom(( decorScale* decorScale<< 14>> 18)+ 12)) {
                            placeIcon= 1;
                        }

                        if( 0!= placeIcon) {
                            int iconSize=( decorScale* 128>> 3)*( 240+ nextRandom(32))>> 8;
                            if( 5== cellType) {
                                int treeIcon= 0;
                                // Picks a smaller icon index for larger on-screen size by
                                // shrinking 320 by 3/4 until it drops below the size. The result
                                // is then clamped to the array.
                                for(int treeThreshold= 320; treeThreshold> iconSize/ 11; treeThreshold= treeThreshold* 3/ 4) {
                                    treeIcon++;
                                }
                                if( 0> treeIcon) {
                                    treeIcon= 0;
                                }else if( treeIcon>= treeImages.length) {
                                    treeIcon= treeImages.length- 1;
                                }
                                bufferGraphics.drawImage( treeImages[treeIcon], column, groundY- projectedHeight, 33);
                            }else {
                                int roughIcon= 0;
                                int roughSize=( decorScale* 39>> 3)*( 240+ nextRandom(32))>> 8;
                                for(int roughThreshold= 98; roughThreshold> roughSize/ 11; roughThreshold= roughThreshold* 3/ 4) {
                                    roughIcon++;
                                }

                                if( 0> roughIcon) {
                                    roughIcon= 0;
                                }else if( roughIcon>= roughImages.length) {
                                    roughIcon= roughImages.length- 1;
                                }
                                bufferGraphics.drawImage( roughImages[roughIcon], column, groundY- projectedHeight, 33);
                            }
                        }
                    }

                    columnBottoms[column]= groundY- projectedHeight;
                    worldX+= columnStepX;
                    worldY+= columnStepY;
                }
            }else {
                flushColumns();
            }
            break;
        }
        }
        // Progress is reported in steps of roughly 5%, over envelopes.length+457 total steps. The
        // divisor is at least 22, because 457/20 already exceeds zero.
        if( 0<= backdropStep) {
            backdropStep++;
            if( 0== ( backdropStep%( (envelopes.length+457)/20))) {
                animFrame=((backdropStep*100)/( (envelopes.length+457)));
            }
        }
    }

    /**
     * Draws every column's last pending span, fills below each terrain bottom down to 218 with a
     * fixed colour, and undoes the sky translate. Setting -2 ends the step sequence.
     */
    private static void flushColumns() {
        int i= 0;
        do {
            bufferGraphics.setColor(columnColors[i]);
            bufferGraphics.drawLine(i, columnTops[i], i, columnBottoms[i]);
            if( 218> columnBottoms[i]) {
                Graphics graphics= bufferGraphics;
                graphics.setColor( 3182608);
                graphics.drawLine( i, 1+ columnBottoms[i], i, 218);
            }

        }while(++i<352);
        bufferGraphics.translate( 0, -109);
        backdropStep= -2;
    }

    /**
     * Drops a backdrop render that has not finished before a new one starts: once it passed the
     * sky step, its translate is still set on bufferGraphics.
     */
    private static void clearBackdropTranslate() {
        if (bufferGraphics != null) {
            bufferGraphics.translate(0, -bufferGraphics.getTranslateY());
        }
    }

    /**
     * Bilinear height at world coordinates, which are reduced by >>3 to map units of 1/256 cell.
     * The clamp keeps the 2x2 neighbour reads in bounds.
     */
    private static int sampleHeight(int x, int y) {
        if( 0>( x>>= 3)) {
            x= 0;
        }else if( x>((mapWidth<< 8)- 257)) {
            x=( ( mapWidth<< 8)- 257);
        }

        if( 0> ( y>>= 3)) {
            y= 0;
        }else if( y>( ( mapHeight<< 8)- 257)) {
            y=( ( mapHeight<< 8)- 257);
        }

        int mapIndex=( ( y>> 8)* mapWidth+( x>> 8));
        int topHeight=( ( heightMap[mapIndex]<< 4)+( ( heightMap[mapIndex+ 1]- heightMap[mapIndex])* ( x& 255)>> 4));
        return ( topHeight<< 4)+( ( ( ( heightMap[mapIndex+ mapWidth]<< 4)+( ( heightMap[ mapIndex+ mapWidth+ 1]- heightMap[mapIndex+ mapWidth])* ( x& 255)>> 4))- topHeight)* ( y& 255)>> 4)>> 8;
    }

    /**
     * Surface kind under the world point (x, y): -2 outside the border outline, otherwise the
     * kind of the last envelope that holds the point (the hole marker, kind 6, is a single point
     * and is skipped), or 0, the rough, where none does. The test is the even-odd rule on the
     * smoothed outlines, in envelope units (world >> 4).
     */
    private static int terrainTypeAt(int x, int y) {
        x >>= 4;
        y >>= 4;
        // Index envelopes.length stands for the border and is tested first.
        for (int i = envelopes.length; i >= 0; i--) {
            short[] e = i == envelopes.length ? borderPoints : envelopes[i];
            if (i < envelopes.length && (e[0] == 6 || x < e[1] || x > e[3] || y < e[2] || y > e[4])) {
                continue;
            }
            boolean inside = false;
            for (int j = 7; j < e.length; j += 2) {
                if ((e[j + 1] > y) != (e[j - 1] > y)
                        && x < e[j - 2] + (e[j] - e[j - 2]) * (y - e[j - 1]) / (e[j + 1] - e[j - 1])) {
                    inside = !inside;
                }
            }
            if (i == envelopes.length) {
                if (!inside) {
                    return -2;
                }
            } else if (inside) {
                return e[0];
            }
        }
        return 0;
    }

    /**
     * Aims at holeX/Y unless one of waypointCount stored points is more than 12800 (50 in <<8
     * units) closer to the target than the shooter is. Among those points, it uses the one
     * farthest from the target.
     */
    private short computeAim(int x, int y) {
        int aimX= holeX;
        int aimY= holeY;
        int bestDistance=0;
        int shooterDistance=( approximateDistance( aimX- x, aimY- y));

        for(int point= 0; point< waypointCount; point++) {
            int distance;
            distance=( approximateDistance( ( waypoints[point<<1]<< 8)- holeX, ( waypoints[(point<<1)+1]<< 8)- holeY));
            if( distance< ( shooterDistance-12800)&& distance> bestDistance) {
                aimX= ( waypoints[point<<1]<< 8);
                aimY= ( waypoints[(point<<1)+1]<< 8);
                bestDistance=distance;
            }
        }

        short angle=((short)approximateAngle( aimX- x, aimY- y));
        // Standing on terrain type 8 forces panelPicture 4. Otherwise panelPicture resets to 0 unless mode or
        // panelPicture is already 4.
        if( 8== terrainTypeAt( lieX, lieY)) {
            panelPicture= 4;
        }else if( 4!= mode&& 4!= panelPicture) {
            panelPicture= 0;
        }
        commentTone= 0;
        return angle;
    }

    /**
     * Scores every club 0..16 except 1, 3 and 5 by how well its rated distance matches the
     * distance to the target, and keeps the best. Overshoot costs half as much per unit as
     * undershoot.
     */
    private void chooseClub() {
        int holeDistance;
        holeDistance=( approximateDistance( holeX- lieX, holeY- lieY)>> 8);
        terrainType=( terrainTypeAt( ballX, ballY));
        shotType= 0;
        altitude=( sampleHeight( ballX, ballY)<< 1);
        byte bestClub= 0;
        if(terrainType!=8){
            int bestScore=-(1000000);
            for(int candidate= 0; candidate<17; candidate++) {
                if( 1!= candidate&& 3!= candidate&& 5!= candidate) {
                    club= (byte)candidate;
                    int rating = computeRating(ballLie);
                    int distance;
                    distance= estimateDistance()*rating/100;
                    int score;
                    if( distance> holeDistance) {
                        score= ( holeDistance-distance>> 1);
                    }else {
                        score= distance-holeDistance;
                    }

                    score-=( ( 100- rating)>> 1);
                    // Actions 0..3 are penalised unless the player is at the home position.
                    if( ( lieX!= teeX|| lieY!= teeY)&& 3>= candidate) {
                        score-= 128;
                    }

                    if(  16== candidate) {
                        score-= 24;
                    }

                    if( score> bestScore) {
                        bestScore= score;
                        bestClub= (byte)candidate;
                    }

                }

            }

        }else {
            // On cell kind 8 only club 16 is allowed.
            bestClub= 16;
        }

        // reducedPower is set only for club 16 within 6 units of the target (8 when there is no
        // rainCountdown).
        if( bestClub== 16&& holeDistance< (( rainCountdown>0)? 6:8)) {
            reducedPower= true;
        }else {
            reducedPower= false;
        }

        club= bestClub;
    }

    private void configureSwingMeter() {
        if( club<=4) {
            // For example, club 0 gives spinControl 22 and accuracyWindow 23, and club 4 gives 30
            // and 35.
            spinControl=20+(( club+ 1)<< 1);
            accuracyWindow=20+(( club+ 1)*3);
        }else if( club<=13) {
            spinControl=30+(( club- 4)<< 1);
            accuracyWindow=40+(( (club+ 1)-5)*3);
        }else if( 14== club) {
            spinControl=50;
            accuracyWindow=75;
        }else if( 15== club) {
            spinControl=55;
            accuracyWindow=85;
        }else {
            spinControl=30;
            accuracyWindow=40;
        }

        if( lieX== teeX&& lieY== teeY) {
            // At home the gap to 60 keeps 230/256 of its size. For example, 30 becomes 60-26 = 34.
            spinControl=60-( ( ( 60-spinControl)*230)>> 8);
        }

        spinControl=((spinControl>> 1)*( 100+ computeRating(lieLevel))/100);
        // The gap to 90 is scaled by the bonus bytes and bonusBytes2[1]. Larger bonusBytes[1] or
        // bonusBytes2[1] shrink the gap and raise accuracyWindow.
        accuracyWindow=90-( ( 90-accuracyWindow)*( 256-( bonusBytes[1]*10)+( bonusBytes[0]<< 1)-( bonusBytes2[1]*6))/ 256);
        if( lieX== teeX&& lieY== teeY) {
            accuracyWindow=90-(( ( 90-accuracyWindow)*240)>> 8);
        }

        accuracyWindow=( ( accuracyWindow*66)/100);
        // accuracyWindow ends up as one of exactly three values: 25, 47 or 68.
        if( accuracyWindow< 36) {
            accuracyWindow=25;
        }else if( accuracyWindow<57) {
            accuracyWindow= 47;
        }else {
            accuracyWindow= 68;
        }

        meterPosition=0;
        meterBase=256;
        sideSpin=0;
        meterPower=-(1);
        pointerY=290;
        pointerX=(168);
    }

    /**
     * Lie percentage for the selected club: the lie value of the surface (100 = clean), which
     * the woods feel twice as much and the wedges half as much; the putter is not affected.
     */
    private int computeRating(int lie) {
        if (club == 16) {
            return 100;
        }
        if (club <= 4) {
            lie -= 100 - lie;
        } else if (club >= 14) {
            lie += 100 - lie >> 1;
        }
        return lie < 0 ? 0 : lie;
    }

    /**
     * Nominal length of a full shot with the current club and shot type, in display units
     * (approximateDistance >> 8): the launch of computeLaunch(false) flown with the real
     * flight's air drag and gravity, then rolled out on the fairway (the green for the putter).
     * Display units are 5/2 of world units, as the launch speeds without the 2/5 of a real shot.
     */
    private int estimateDistance() {
        int savedTurn = velocityX, savedScore = velocityY, savedAcceleration = velocityZ;
        int savedBoostX = boostX, savedBoostY = boostY;
        computeLaunch(false);
        int speed = integerSqrt((velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8) * (velocityY >> 8)) << 8;
        // A real shot keeps 1/5 of the vertical speed.
        int climb = velocityZ / 5;
        int height = 0;
        int length = 0;
        do {
            length += speed;
            speed = speed * 250 >> 8;
            climb -= gravity;
            height += climb >> 8;
        } while (height > 0);
        int friction = physicsTable[(club == 16 ? 8 : 1) * 5] & 255;
        // Rolling keeps friction/256 of the speed each step; the real roll stops once the speed
        // of the real ball (2/5 of this one) is below 16 units a step.
        while (speed * 2 / 5 >= 4096 && friction < 256) {
            length += speed;
            speed = speed * friction >> 8;
        }
        velocityX = savedTurn;
        velocityY = savedScore;
        velocityZ = savedAcceleration;
        boostX = savedBoostX;
        boostY = savedBoostY;
        return length >> 16;
    }

   private void changeMode(int command) {
      int value;
      switch(command) {
      case 0:
         idleAnimDelay = 2000;
         holdCounter = 0;
         break;
      case 1:
         configureSwingMeter();
         break;
      case 3:
         if (club == 16) {
            if (terrainType == 8) {
               ++statCounters[27];
            }

            this.changeMode(4);
            return;
         }

         meterPosition += nextRandom(7) - 3;
         break;
      case 4:
         // sideSpin is scaled to 1/64 units of spinControl, then squared with its sign kept; for
         // example sideSpin 32 with spinControl 64 gives 32, then 32 * 32 >> 6 = 16. spinControl
         // must not be zero.
         sideSpin = (sideSpin << 6) / spinControl;
         if (sideSpin < 0) {
            sideSpin = -(sideSpin * sideSpin) >> 6;
         } else {
            sideSpin = sideSpin * sideSpin >> 6;
         }

         if (meterPosition < 256) {
            sideSpin >>= 1;
         }

         // The bonus factor is 256ths: with all bonuses zero it is 70 * 256 >> 8 = 70, so sideSpin
         // becomes 70 percent of itself.
         sideSpin = sideSpin * (70 * (256 + (bonusBytes[1] << 1) + bonusBytes[2] * 7 + (bonusBytes3[1] << 1)) >> 8) / 100;
         // seed is saved here and restored after the simulated run, so the dry run of
         // stepSimulation does not advance game time.
         long savedSeed = seed;
         animMode = 1;
         boxRight = 0;
         prepareLaunch();

         // Steps the simulation until it reports it has finished; choice and hitFlag hold the
         // outcome afterwards.
         do {
            ;
         } while(stepSimulation());

         animMode = 0;
         chosenCell = choice;
         panelPicture = hitFlag;
         hitFlag = 0;
         if (chosenCell != -2 && (ballX != holeX || ballY != holeY)) {
            pinAngle = computeAim(ballX, ballY);
            camAngle = pinAngle;
            camX = ballX;
            camY = ballY;
            backdropStep = 0;
            renderBackdropStep();
         }

         // animMode and boxRight are reset and the state is snapshotted again, so the next real
         // step starts from the restored time.
         seed = savedSeed;
         animMode = 0;
         boxRight = 0;
         prepareLaunch();
         break;
      case 6:
         if (holeIndex == 8 && (level == 2 || level == 4 || level == 5 || level == 7 || level == 9 || level == 11)) {
            value = 0;

            for(int hole = 0; hole < 9; ++hole) {
               value += strokes[hole];
            }

            // A stored value of zero means no record yet, so the first total is always kept; after
            // that only a lower total replaces it.
            if (statCounters[0] == 0 || value < statCounters[0]) {
               statCounters[0] = value;
            }
         }

         if (holeIndex == 17 && (level == 3 || level == 4 || level == 6 || level == 7 || level == 11)) {
            value = 0;

            for(int hole = 9; hole < 18; ++hole) {
               value += strokes[hole];
            }

            if (statCounters[1] == 0 || value < statCounters[1]) {
               statCounters[1] = value;
            }
         }

         if (holeIndex == 17 && (level == 4 || level == 7 || level == 11)) {
            value = 0;

            for(int hole = 0; hole < 18; ++hole) {
               value += strokes[hole];
            }

            if (statCounters[2] == 0 || value < statCounters[2]) {
               statCounters[2] = value;
            }
         }

         if (greenInRegulation != 0) {
            ++statCounters[17];
         }

         int n = courses[level][1];
         // Each layout row holds n values plus one leading entry after the two header ints, so
         // rows = (length - 2) / (n + 1); for example length 20 with n 8 gives 2 rows.
         int rows = (courses[level].length - 2) / (n + 1);
         splashTimer = 0;
         // Slots 0..14 hold the fixed headings and status line, and slots from 15 on hold one name
         // per layout row.
         labelNames = new String[rows + 15];
         labelNames[1] = readName();
         labelNames[2] = this.getText(165);
         labelNames[3] = this.getText(164);
         labelNames[4] = this.getText(166);
         labelNames[5] = this.getText(167);
         labelNames[6] = this.getText(186);
         labelNames[7] = this.getText(188);
         labelNames[8] = this.getText(189);
         labelNames[9] = this.getText(180);
         labelNames[10] = this.getText(181);
         labelNames[11] = this.getText(183);
         labelNames[12] = this.getText(182);
         labelNames[13] = this.getText(168);
         labelNames[14] = this.getText(169);

         for(int row = 0; row < rows; ++row) {
            labelNames[row + 15] = this.getText(159 + opponentIds[level][row]);
         }

         int nameWidth = this.measureText(fontSize, labelNames[1]);
         int headingWidth = this.measureText(fontSize, labelNames[7]);
         headingWidth = max(nameWidth, headingWidth);

         for(int i = 15; i < rows + 15; ++i) {
            headingWidth = max(headingWidth, this.measureText(fontSize, labelNames[i]));
         }

         scoreCells = new int[154];
         // The high bit marks the last code in a group; with more than one row each group gets two
         // extra codes first.
         codeBytes = new byte[]{(byte)(rows + 2 | 128), (byte)(rows + 3 | 128)};
         if (rows > 1) {
            codeBytes = new byte[]{1, 2, (byte)(rows + 2 | 128), 3, 4, (byte)(rows + 3 | 128)};
         }

         int cellWidth = this.measureText(fontSize, "00") + 4;
         int labelWidth = this.measureText(fontSize, labelNames[3]) + 4;
         int signWidth = this.measureText(fontSize, "+/-") + 2;
         int focusX = 0;
         // One extra pair of line heights is added when there are exactly three rows.
         scorecardHeight = (rows + 2 + (rows == 3 ? 2 : 0)) * lineHeight;
         // Nine columns add one subtotal column and more add two, matching the columns count
         // below: n < 9 gives n + 1, 9 gives 11, more gives 21.
         scorecardWidth = (n < 9 ? 1 : (n == 9 ? 2 : 3)) * labelWidth + n * cellWidth + signWidth;
         scorecardViewHeight = 304 - (33 + lineHeight * 5 + 6);
         scorecardViewWidth = 320 - (headingWidth + 33 + 2 + 6);
         if (scorecardHeight <= scorecardViewHeight) {
            // When the table fits vertically, the narrower margin of 22 is used instead of 33 + 6.
            scorecardViewWidth = 320 - (headingWidth + 22 + 2) + 1;
         }

         int x = 0;
         int t = 0;
         int columns = n < 9 ? n + 1 : (n == 9 ? 11 : 21);
         int col = 0;
         int holeByHole = courses[level][0] == 2 || courses[level][0] == 4 ? 1 : 0;
         int teams = courses[level][0] == 4 || courses[level][0] == 5 ? 1 : 0;
         scrollY = 0;
         scrollX = 0;

         int r;
         // Columns holding a cell are numbered by col, which advances only on cell columns, so col
         // and column diverge after the first subtotal column; holeNumber and strokes are indexed by col.
         for(int column = 0; column < columns; ++column) {
            // subtotal columns take up space but hold no cell
            if (n < 9 && column == columns - 1 || column == 9 || n == 9 && column == 10 || column == 19 || column == 20) {
               x += labelWidth + signWidth;
            } else {
               int holeNumber = courses[level][col + 2];
               byte par = pars[holeNumber - 1];
               setCellValue(0, col, par);
               int score;
               if (col <= holeIndex) {
                  for(r = 0; r < rows; ++r) {
                     score = courses[level][2 + (r + 1) * n + col] + par;
                     setCellValue(r + 1, col, score);
                  }
               }

               if (col == holeIndex) {
                  t = scoreCells[20];
                  focusX = x;
               }

               setCellValue(rows + 1, col, strokes[col]);
               score = teams != 0 ? min(scoreCells[col + 22], scoreCells[col + 44]) : scoreCells[col + 22];
               int secondScore = teams != 0 ? min(scoreCells[col + 66], scoreCells[col + 88]) : scoreCells[col + 44];
               setCellValue(rows + 2, col, score);
               setCellValue(rows + 3, col, secondScore);
               x += cellWidth;
               ++col;
            }
         }

         if (scorecardWidth > scorecardViewWidth) {
            // The horizontal scroll is kept in 8.8 fixed point, centred on the holeIndex column and
            // clamped to the range 0 .. (scorecardWidth - scorecardViewWidth) << 8.
            scrollX = (focusX - (scorecardViewWidth >> 1)) << 8;
            if (scrollX < 0) {
               scrollX = 0;
            }

            if (scrollX > (scorecardWidth - scorecardViewWidth) << 8) {
               scrollX = (scorecardWidth - scorecardViewWidth) << 8;
            }
         }

         if (scorecardHeight > scorecardViewHeight) {
            scrollY = scorecardViewHeight << 8;
            if (scrollY < 0) {
               scrollY = 0;
            }

            if (scrollY > (scorecardHeight - scorecardViewHeight) << 8) {
               scrollY = (scorecardHeight - scorecardViewHeight) << 8;
            }
         }

         int firstSide = 0;
         int secondSide = 0;
         boolean decided = false;
         int hole;
         if (holeByHole != 0) {
            for(hole = 0; hole < n; ++hole) {
               // In this scoring mode each column is won or lost on its own, and firstSide and
               // secondSide move in opposite directions per column.
               if (scoreCells[22 * (rows + 2) + hole] < scoreCells[22 * (rows + 3) + hole]) {
                  ++firstSide;
                  --secondSide;
               } else if (scoreCells[22 * (rows + 2) + hole] > scoreCells[22 * (rows + 3) + hole]) {
                  --firstSide;
                  ++secondSide;
               }
            }

            // The result is decided early once half the lead exceeds the number of columns left to
            // play.
            if (max(firstSide, secondSide) - min(firstSide, secondSide) >> 1 > n - (holeIndex + 1)) {
               decided = true;
            }
         } else {
            for(hole = 0; hole < n; ++hole) {
               firstSide += scoreCells[22 * (rows + 2) + hole];
               secondSide += scoreCells[22 * (rows + 3) + hole];
            }
         }

         // While columns remain and nothing is decided, the status line shows the current
         // standing, and roundResult 0 marks it as unfinished.
         if (holeIndex + 1 < courses[level][1] && !decided) {
            if (holeByHole != 0) {
               if (secondSide < 0) {
                  labelNames[0] = (new StringBuffer()).append(-secondSide).append(" ").append(this.getText(185)).toString();
               } else if (secondSide > 0) {
                  labelNames[0] = (new StringBuffer()).append(secondSide).append(" ").append(this.getText(184)).toString();
               } else {
                  labelNames[0] = this.getText(187);
               }
            } else if ((r = scoreCells[22 * (rows + 1) + 20] - t) < 0) {
               labelNames[0] = (new StringBuffer()).append(-r).append(" ").append(this.getText(176)).toString();
            } else if (r > 0) {
               labelNames[0] = (new StringBuffer()).append(r).append(" ").append(this.getText(175)).toString();
            } else {
               labelNames[0] = this.getText(174);
            }

            roundResult = 0;
         } else {
            // Kinds 2 and 4 reverse the winning direction relative to the others; a lower total
            // wins for 0, 1, 3 and 5.
            switch(courses[level][0]) {
            case 0:
            case 1:
            case 3:
            case 5:
               if (secondSide < firstSide) {
                  labelNames[0] = this.getText(teams != 0 ? 172 : 170);
                  roundResult = 1;
               } else if (secondSide > firstSide) {
                  labelNames[0] = this.getText(teams != 0 ? 173 : 171);
                  roundResult = -1;
               } else {
                  labelNames[0] = this.getText(teams != 0 ? 179 : 178);
                  roundResult = -2;
               }
               break;
            case 2:
            case 4:
               if (secondSide > firstSide) {
                  labelNames[0] = this.getText(teams != 0 ? 172 : 170);
                  roundResult = 1;
               } else if (secondSide < firstSide) {
                  labelNames[0] = this.getText(teams != 0 ? 173 : 171);
                  roundResult = -1;
               } else {
                  labelNames[0] = this.getText(teams != 0 ? 179 : 178);
                  roundResult = -2;
               }

               if (decided) {
                  if (secondSide < 0) {
                     labelNames[0] = (new StringBuffer()).append(labelNames[0]).append(" ").append(replacePlaceholder(4, this.getText(177), String.valueOf(-secondSide))).toString();
                  } else if (secondSide > 0) {
                     labelNames[0] = (new StringBuffer()).append(labelNames[0]).append(" ").append(replacePlaceholder(4, this.getText(177), String.valueOf(secondSide))).toString();
                  }

                  labelNames[0] = replacePlaceholder(18, labelNames[0], String.valueOf(n - (holeIndex + 1)));
               }
               break;
            default:
               break;
            }
         }

         blinkTimer = 1;
         if (roundResult != 0) {
            int textId = 284;
            dialogIcon = 1;
            if (teams != 0) {
               if (level == 11) {
                  textId = 286;
               } else {
                  textId = 285;
               }
            }

            if (roundResult == -1) {
               textId = 287;
               dialogIcon = 2;
            } else if (roundResult == -2) {
               textId = 287;
               dialogIcon = 2;
            }

            messageLines = this.wrapText(this.expandText(textId), fontSize, 218);
            panelOffset = -16;
            // The reassigned command becomes the stored mode at the end, so this case hands over
            // to mode 24 when an ending text is shown.
            command = 24;
         } else {
            setSoftLabels(-1, 9);
         }
         break;
      case 7:
         if (practiceMode < 0) {
            value = -1;
            if (dialogTimer != -1) {
               value = 284 + dialogTimer;
               // The high nibble holds the stage from (dialogTimer - 5) / 12 and the low bit
               // alternates every 6 ticks; past 53 the dialog ends with -2 and dialogIcon -1.
               dialogIcon = (byte)((dialogTimer > 4 ? (dialogTimer - 5) / 12 : 0) << 4);
               if (dialogTimer > 4) {
                  dialogIcon = (byte)(dialogIcon | (dialogTimer - 5) / 6 & 1);
               }

               ++dialogTimer;
               if (dialogTimer > 53) {
                  dialogTimer = -2;
                  value = -1;
                  dialogIcon = -1;
               }
            } else {
               n = courses[level][1];
               int pick = nextRandom((courses[level].length - 2) / (n + 1));
               int[] baseIds = new int[]{289, 301, 313, 325};
               if (baseIds[opponentIds[level][pick]] != -1) {
                  if (commentTone == 0) {
                     x = approximateDistance(ballX - lieX, ballY - lieY);
                     t = approximateDistance(ballX - holeX, ballY - holeY);
                     // Distances use the same fixed-point scale as the positions; commentTone is set
                     // once and stays until reset elsewhere, so later calls reuse it.
                     if (x > 30720 && t < 768) {
                        commentTone = 1;
                     }

                     if (x > 81920 && (terrainType == 1 || terrainType == 8)) {
                        commentTone = 1;
                     }

                     if (terrainType == 2 || terrainType == 9 || terrainType == 5) {
                        commentTone = -1;
                     }

                     if (x < 5120 && terrainType == 0) {
                        commentTone = -1;
                     }
                  }

                  if (commentTone != 0) {
                     byte variant;
                     // Picks a new random index different from the last one, so the same line is
                     // never repeated twice in a row.
                     for(variant = (byte)nextRandom(6); variant == messageVariant; variant = (byte)nextRandom(6)) {
                     }

                     messageVariant = variant;
                     value = baseIds[opponentIds[level][pick]] + variant + (commentTone < 0 ? 0 : 6);
                     dialogIcon = (byte)(opponentIds[level][pick] << 4 | (commentTone < 0 ? 0 : 1));
                  }
               }
            }

            if (value != -1) {
               messageLines = this.wrapText(this.expandText(value), fontSize, 218);
               panelOffset = -16;
            } else if (dialogTimer == -2) {
               dialogTimer = -1;
               command = 0;
            } else {
               this.changeMode(5);
               command = 5;
            }
         } else {
            this.changeMode(5);
            command = 5;
         }
         break;
      case 8:
         ++statCounters[19];
         ++strokes[holeIndex];
         panelOffset = -16;
         dialogIcon = 2;
         messageLines = this.wrapText(this.expandText(283), fontSize, 218);
         setSoftLabels(13, 12);
         break;
      case 10:
         panelOffset = -16;
         dialogIcon = 3;
         messageLines = this.wrapText(this.expandText(282), fontSize, 218);
         ++strokes[holeIndex];
         ballX = lieX;
         ballY = lieY;
         ballLie = lieLevel;
         aimAngle = pinAngle = computeAim(ballX, ballY);
         camAngle = pinAngle;
         camX = ballX;
         camY = ballY;
         backdropStep = 0;
         renderBackdropStep();
         break;
      case 12:
         if (resultSound != -1) {
            stopAllSounds();
            currentTrack = -1;
            lastSoundId = -1;
            playSound(resultSound, 0, 1);
            resultSound = -1;
         }
         break;
      case 30:
         if (practiceMode < 0) {
            // The level intro text is shown only once, on the first slot before any count is
            // recorded, and finished blocks repeats.
            if (holeIndex == 0 && strokes[holeIndex] == 0 && level > 0 && !finished) {
               dialogIcon = levelTypes[level - 1];
               messageLines = this.wrapText(this.expandText(259 + level - 1), fontSize, 218);
               panelOffset = -16;
               finished = true;
            } else {
               this.changeMode(0);
               command = 0;
            }
         } else {
            this.changeMode(0);
            command = 0;
         }
         break;
      default:
         break;
      }

      // Whatever command ends up being, it becomes the new mode, and the per-mode counters are
      // cleared.
      mode = command;
      stateTimer = 0;
      animTick = 0;
      actionCounter = 0;
   }

   private static void setCellValue(int row, int col, int value) {
      // scoreCells is laid out as rows of 22 ints: slots 0..17 hold per-column values, 18 and 19
      // hold the two half sums, 20 the row total and 21 the running difference from the card
      // values; row r starts at r * 22.
      scoreCells[row * 22 + col] = value;
      scoreCells[row * 22 + 20] += value;
      if (col <= holeIndex) {
         // Only columns up to holeIndex add to slot 21, so it tracks the difference from the card
         // values over the columns played so far.
         scoreCells[row * 22 + 21] += value - pars[courses[level][col + 2] - 1];
      }

      // Card indices 0..8 add to slot 18 and the rest to slot 19, so courses entries must hold
      // indices from 1 up to pars.length.
      if (courses[level][col + 2] - 1 < 9) {
         scoreCells[row * 22 + 18] += value;
      } else {
         scoreCells[row * 22 + 19] += value;
      }

   }

   private void startLoadStage(int code) {
      this.setScreenState(code | 268435456);
   }

   private static void clearTutorial() {
      tutorialFlags = 0;
      stepIndex = -2;
      lastStepId = -2;
      dialogIcon = 0;
      messageLines = null;
      tutorialActive = false;
   }

   // Ends the tutorial script on its closing slide and shows the scorecard.
   private void finishTutorial() {
      clearTutorial();
      this.changeMode(6);
   }

   private void startTutorial() {
      clearTutorial();
      advanceTutorial(1);
      tutorialActive = true;
   }

   private void advanceTutorial(int step) {
      // Script entries are pairs (text id, flags), so the step is doubled; running past the end
      // finishes the session through command 6.
      this.stepIndex += step << 1;
      if (this.stepIndex >= tutorialScript.length) {
         clearTutorial();
         this.changeMode(6);
      } else {
         this.tutorialFlags = tutorialScript[this.stepIndex + 1];
         int id = tutorialScript[this.stepIndex];
         if (this.lastStepId != id) {
            this.lastStepId = id;
            // An id of -1 keeps the previous text on screen while the flags still change.
            if (this.lastStepId != -1) {
               this.messageLines = this.splitText(this.expandTokens(this.lastStepId), fontSize, 218);
               this.actionCounter = 0;
               this.scrollPos = 0;
               if ((this.tutorialFlags & 2) != 0) {
                  this.panelOffset = -16;
               }
            }
         }
      }
   }

   private String expandTokens(int id) {
      String text = this.getText(id);
      String[] toks = new String[]{"%ZERO%", "%FIRE%", "%STAR%", "%LEFT%", "%RIGHT%", "%UP%", "%DOWN%"};

      // Loops until no percent sign is left, so text holding a percent sign that matches no token
      // never leaves this loop.
      while(text.indexOf("%") != -1) {
         for(int t = 0; t < toks.length; ++t) {
            int pos = text.indexOf(toks[t]);
            if (pos != -1) {
               int len = toks[t].length();
               String next = (new StringBuffer()).append(text.substring(0, pos)).append(this.getText(t + 355)).toString();
               if (pos != text.length() - len) {
                  next = (new StringBuffer()).append(next).append(text.substring(pos + len)).toString();
               }

               text = next;
            }
         }
      }

      return text;
   }

   private String[] wrapText(byte[] data, int fontId, int maxWidth) {
      if (data == null) {
         return null;
      } else {
         String[] lines = null;
         short count = readShort(data, 1);
         // Header layout: byte 0 holds the encoding in bits 0..1 and a break-table flag in bit 2;
         // a short count follows, then an optional short break count.
         short breaks = (data[0] & 4) != 0 ? readShort(data, 3) : 0;
         int offset = breaks != 0 ? 5 : 3;
         int enc = data[0] & 3;
         char[] chars = new char[count + 1];
         int[] widths = new int[count + 1];
         int k;
         if (enc == 1) {
            for(k = 0; k < count; ++k) {
               chars[k] = (char)(data[offset + k] & 255);
            }
         } else {
            for(k = 0; k < count; ++k) {
               chars[k] = (char)readShort(data, offset + (k << 1));
            }
         }

         // A trailing newline makes the last line flush through the same path as an explicit one.
         chars[count] = '\n';
         int total = 0;

         int i;
         for(int j = 0; j < count; ++j) {
            widths[j] = charWidth(fontId, chars[j]);
            total += widths[j];
         }

         // Short text with no newline is returned as a single line without measuring breaks.
         if (total <= maxWidth) {
            int hasBreak = 0;

            for(k = 0; k < count; ++k) {
               if (chars[k] == '\n') {
                  hasBreak = 1;
               }
            }

            if (hasBreak == 0) {
               lines = new String[1];
               lines[0] = replaceBreaks(new String(chars, 0, count));
               return lines;
            }
         }

         int[] breakIdx = null;
         if (breaks != 0) {
            breakIdx = new int[breaks];
            // Break positions are stored as bytes when the text is under 256 chars, otherwise as
            // shorts.
            if (count < 256) {
               for(i = 0; i < breaks; ++i) {
                  breakIdx[i] = data[offset + count * enc + i] & 255;
               }
            } else {
               for(i = 0; i < breaks; ++i) {
                  breakIdx[i] = readShort(data, offset + count * enc + (i << 1));
               }
            }
         }

         int spaceW = charWidth(fontId, ' ');
         int dashW = charWidth(fontId, '-');

         // The first pass only counts lines to size the array; the second pass fills it with the
         // same logic.
         for(int pass = 0; pass < 2; ++pass) {
            int line = 0;
            int start = 0;
            int lineW = 0;
            int charsOnLine = 0;
            int curW = 0;
            k = 0;

            int end;
            for(int p = 0; p <= count; ++p) {
               char c = chars[p];
               boolean isBreak = k < breaks && p == breakIdx[k];
               if (c == ' ' || c == '\n' || isBreak) {
                  if (curW + lineW + (isBreak ? dashW : 0) > maxWidth) {
                     end = p - charsOnLine;
                     if (curW != 0) {
                        if (pass == 1) {
                           // A trailing space before the break is dropped from the line.
                           lines[line] = new String(chars, start, end - start - (chars[end - 1] == ' ' ? 1 : 0));
                           // A line ending at a break position gets a hyphen added.
                           if (breaks != 0 && k != 0 && breakIdx[k - 1] == end) {
                              lines[line] = (new StringBuffer()).append(lines[line]).append("-").toString();
                           }
                        }

                        ++line;
                     }

                     curW = 0;
                     start = end;
                  }

                  if (c == ' ') {
                     curW += spaceW;
                  }

                  curW += lineW;
                  if (isBreak) {
                     charsOnLine = 1;
                     lineW = widths[p];
                  } else {
                     charsOnLine = 0;
                     lineW = 0;
                  }

                  if (c == '\n') {
                     if (pass == 1) {
                        lines[line] = new String(chars, start, p - start);
                     }

                     ++line;
                     start = p + 1;
                     curW = 0;
                  }
               } else {
                  // '\u00ac' is measured as a space but never breaks the line
                  if (c == '\u00ac') {
                     lineW += spaceW;
                  } else {
                     lineW += widths[p];
                  }

                  if (!isBreak) {
                     ++charsOnLine;
                  }
               }

               if (isBreak) {
                  ++k;
               }
            }

            if (pass == 0) {
               lines = new String[line];
            }
         }

         for(int j = 0; j < lines.length; ++j) {
            lines[j] = replaceBreaks(lines[j]);
         }

         return lines;
      }
   }

   private void scrollText(int speed, long elapsed) {
      // The step is font height times speed in 8.8 fixed point, doubled, divided by elapsed;
      // elapsed must not be zero.
      int step = (int)((speed * this.fontHeight(fontSize) << 8 << 1) / elapsed);
      if ((keysHeld & 262144) != 0) {
         scrollPos += step;
      } else if ((keysHeld & 524288) != 0) {
         scrollPos -= step;
      }

   }

  /**
   * Draws one frame of the play screen in a fixed back-to-front order: sky strip and course
   * backdrop, aiming dots, wind particles, minimap, 3D ball, golfer, stroke box, bottom HUD, list,
   * side panel, and last the soft keys or the dialog. Each later layer may paint over an earlier
   * one, so reordering the blocks changes what stays visible.
   */
  private void drawPlayScreen(Graphics gr)
  {
    selectFont(gr, fontSize);
    boolean specialMode = mode == 6;
    // Mode 6 and the screenState values 5 and 8 hide every HUD element. specialMode also hides the golfer
    // and swaps the soft keys for drawScorecard.
    boolean hideHud = specialMode || screenState == 5 || screenState == 8;
    // Stays 0 unless the minimap block runs. The side panel is then drawn from the top edge of the
    // screen.
    int panelY = 0;
    gr.setColor(10070698);
    gr.fillRect(0, 0, 352, 88);
    gr.drawImage(backdrop, 0, 88, 20);

    // aiming dots in the 3D view
    if ((mode == 0 || mode == 1) && !hideHud)
    {
      // Dot spacing scales with shot power. For example, a power of 100 gives reach = 200 / 5 = 40
      // world units.
      int reach = (estimateDistance() << 1) / 5;
      for (int i = 0; i < 8; i++)
      {
        int dist = reach;
        if (i > 0)
        {
          dist = 0;
          if (reach > 8)
            dist = (reach >> 3) * (i - 1) + animTick % (reach >> 3);
        }
        // The offset is rotated by the aim angle relative to the camera heading (aimAngle - backdropAngle). Both
        // angles are kept at 16x the precision that sinDegrees/cosDegrees take, hence the >> 4.
        int dotSide = dist * sinDegrees(aimAngle - backdropAngle >> 4);
        // 5120 is the camera's depth offset. The same constant is used for the ball projection
        // below, so the dots and the ball line up.
        int dotDepth = dist * cosDegrees(aimAngle - backdropAngle >> 4) + 5120;
        int markX = (dotSide >> 16) + dotSide * 422 / dotDepth + 191;
        // This is a perspective projection with 191,197 as the screen centre. Screen y moves
        // toward the horizon as depth dotDepth grows.
        int baseY = 197 + 865280 / dotDepth;
        // Terrain height is sampled at the dot's world position using the absolute aimAngle,
        // not the camera-relative one. Otherwise the dots would not sit on the ground.
        int terrainZ = sampleHeight(backdropX + (dist * sinDegrees(aimAngle >> 4) >> 2), backdropY - (dist * cosDegrees(aimAngle >> 4) >> 2));
        int scale = 3457024 / dotDepth;
        // Lifts the dot by its height above the camera reference backdropHeight, scaled by the same
        // perspective factor.
        int markY = baseY - ((terrainZ - backdropHeight) * scale >> 7);
        if (i == 0)
        {
          gr.setColor(10066176);
          gr.drawLine(markX, markY, markX, markY - (scale * 30 >> 8) - 4);
          gr.setColor(13421568);
          gr.drawLine(markX + 1, markY, markX + 1, markY - (scale * 30 >> 8) - 4);
        }
        else
        {
          gr.setColor(-65536);
          gr.drawLine(markX, markY, markX, markY - 1);
        }
      }
    }

    // falling particles driven by the wind
    if (rainCountdown > 0 && !hideHud)
    {
      // The wind drift vector is computed in screen space. The wind direction wind[1] is scaled by
      // 4 into the sinDegrees units and made relative to the camera heading.
      int driftX = wind[0] * sinDegrees((wind[1] << 2) - (backdropAngle >> 4)) >> 10;
      int driftDepth = -(wind[0] * cosDegrees((wind[1] << 2) - (backdropAngle >> 4))) >> 10;
      gr.setColor(12186357);
      setClipRect(gr, 0, 44, 352, 328);
      for (int i = 0; i < 192; i += 3)
      {
        // Each particle takes three shorts: x, height and depth. A particle lives while both
        // height and depth stay positive, and otherwise it is respawned.
        if (particles[i + 1] > 0 && particles[i + 2] > 0)
        {
          particles[i] += driftX >> 1;
          particles[i + 1] -= 16 + (wind[0] >> 2);
          particles[i + 2] += driftDepth >> 1;
        }
        else
        {
          particles[i] = (short) (nextRandom(384) - 192);
          // A height of exactly -64 respawns anywhere in 0..255, which scatters particles on a
          // fresh start. Any other value respawns near the top, at 240..255.
          particles[i + 1] = (short) (particles[i + 1] == -64 ? nextRandom(256) : 240 + nextRandom(16));
          // The nested nextRandom skews depth toward small values. The +1 keeps it above zero, so a
          // respawned particle is drawn at once.
          particles[i + 2] = (short) (nextRandom(nextRandom(512) + 1) + 1);
        }
        if (particles[i + 1] > 0 && particles[i + 2] > 0)
        {
          // particleScale is a perspective scale that shrinks with depth. The +16 keeps it above zero for
          // distant particles.
          int particleScale = 65536 / (256 + (particles[i + 2] << 3)) + 16;
          int px = 176 + (particles[i] * particleScale * 352 >> 12);
          int py = 153 + (particleScale * 328 >> 8) - (particles[i + 1] * particleScale * 328 >> 14);
          gr.drawLine(px, py, px + (driftX * particleScale * 352 >> 14), py + (particleScale * 328 >> 11));
          // A particle blown off the side it is drifting toward is zeroed so that it respawns on
          // the next frame.
          if (px < 0 && driftX < 0 || px > 352 && driftX > 0)
            particles[i + 1] = 0;
        }
      }
      setClipRect(gr, 0, 0, 352, 416);
    }

    // minimap with flag, ball and aim line
    if (!hideHud && (!tutorialActive || (tutorialFlags & 0x200000) == 0 || (animTick & 7) <= 3))
    {
      int mapW = (boundRight - boundLeft) * mapScale >> 8;
      int mapH = (boundBottom - boundTop) * mapScale >> 8;
      int originX = boundLeft * mapScale >> 8;
      int originY = boundTop * mapScale >> 8;
      // Centres the map in the 352-wide screen, biased 9 pixels to the right by the 18 added
      // before the shift.
      int mapLeft = 18 + (352 - mapW) >> 1;
      gr.drawImage(minimapImage, mapLeft, 2 + (81 - mapH >> 1), 20);
      // World coordinates are scaled by mapScale with 16 fractional bits. The map bounds use only
      // 8, so they are scaled by 8 bits again, making originX the matching offset.
      int flagX = (holeX * mapScale >> 16) - originX + 3 + (mapLeft - 2);
      int flagY = (holeY * mapScale >> 16) - originY + 2 + (81 - mapH >> 1);
      // The side panel is placed just below the minimap.
      panelY = 2 + (81 - mapH >> 1) + mapH + 2;
      drawSpriteFrame(gr, minimapSprites[5], 0, flagX - 7, flagY - 17, 20);
      if (tutorialActive && (tutorialFlags & 0x400000) != 0 && (animTick & 7) > 3)
        drawSpriteFrame(gr, spriteIds[37], 0, flagX, flagY, 3);
      int dotX = (ballX * mapScale >> 16) - originX + 2 + (mapLeft - 2);
      int dotY = (ballY * mapScale >> 16) - originY + 2 + (81 - mapH >> 1);
      if (mode == 0 || mode == 1)
      {
        int len = (estimateDistance() * mapScale >> 7) / 5;
        int endX = dotX + (len * sinDegrees(aimAngle >> 4) >> 10);
        int endY = dotY - (len * cosDegrees(aimAngle >> 4) >> 10);
        gr.setColor(16711680);
        gr.drawLine(dotX, dotY, endX, endY);
        gr.setColor(16776960);
        gr.drawLine(endX, endY, endX, endY);
        gr.drawArc(endX - 3, endY - 3, 6, 6, 0, 360);
        if (tutorialActive && (tutorialFlags & 0x8000000) != 0 && (animTick & 7) > 3)
          drawSpriteFrame(gr, spriteIds[37], 0, endX, endY, 3);
      }
      int ground = sampleHeight(ballX, ballY);
      // The ball dot is skipped for terrainType -2, when the ball rests on the ground in state 3, or
      // when it sits exactly on the hole.
      if (terrainType != -2 && (terrainType != 3 || altitude >> 1 != ground) && (ballX != holeX || ballY != holeY))
      {
        // shadow on the ground, then the ball lifted by its height
        gr.setColor(4473924);
        gr.drawLine(dotX - 1, dotY - 1, dotX, dotY - 1);
        gr.drawLine(dotX - 2, dotY, dotX + 1, dotY);
        gr.drawLine(dotX - 1, dotY + 1, dotX, dotY + 1);
        // Raises the ball dot above its shadow by the ball's height over the ground. The ground
        // height is doubled, which matches altitude >> 1 being compared to ground elsewhere.
        dotY -= (altitude - (ground << 1)) * mapScale >> 14;
        // While activeSlot is set, the ball colour comes from the savedLevel entry instead of the current
        // player's entry.
        byte owner = activeSlot != -1 ? 12 : level;
        int ballColor = ballColors[equipment[owner == 12 ? savedLevel : owner][0]];
        gr.setColor(8947848);
        gr.drawLine(dotX - 1, dotY - 1, dotX, dotY - 1);
        gr.drawLine(dotX - 2, dotY, dotX - 2, dotY + 1);
        gr.drawLine(dotX + 1, dotY, dotX + 1, dotY + 1);
        gr.drawLine(dotX - 1, dotY + 2, dotX, dotY + 2);
        gr.setColor(ballColor);
        gr.drawLine(dotX - 1, dotY, dotX, dotY);
        gr.drawLine(dotX - 1, dotY + 1, dotX, dotY + 1);
      }
      if (mode == 0 || mode == 1)
      {
        if (lieX <= holeX)
          drawSpriteFrame(gr, minimapSprites[4], 0, dotX - 1, dotY, 10);
        else
          drawSpriteFrame(gr, minimapSprites[4], 0, dotX + 1, dotY, 6);
      }
      setClipRect(gr, 0, 0, 352, 416);
    }
    setClipRect(gr, 2, 86, 352, 328);

    // ball in the 3D view
    if ((ballX != holeX || ballY != holeY) && mode != 8 && (terrainType != 3 || mode != 11 && mode != 12))
    {
      int dx = ballX - backdropX;
      int dy = ballY - backdropY;
      // The apparent ball size falls with distance. Past roughly 20000 - 5120 units away it
      // becomes 0 and the ball is not drawn.
      int size = 20000 / (integerSqrt(dx * dx + dy * dy) + 5120);
      if (size > 0)
      {
        int sin = sinDegrees(backdropAngle >> 4);
        int negCos = -cosDegrees(backdropAngle >> 4);
        int depth = (dx * sin + dy * negCos >> 8) + 5120;
        int side = -dx * negCos + dy * sin >> 8;
        // Clamps depth so that the divisions below never reach zero or flip sign for a ball behind
        // the camera.
        if (depth <= 0)
          depth = 64;
        int sx = 191 + (side >> 16) + side * 422 / depth;
        int sy = 197 + 865280 / depth;
        int scale = 3457024 / depth;
        int ground = sampleHeight(ballX, ballY);
        int lift = (altitude >> 1) - ground;
        // In lie 4 the ball's lift is exaggerated fourfold relative to the normal case.
        if (shotType == 4)
          lift = (altitude << 1) - (ground << 2);
        gr.setColor(0);
        // The black square drawn first at ground level acts as the ball's shadow.
        gr.fillRect(sx - (size >> 1), sy - ((ground - backdropHeight) * scale >> 7), size, size - 1);
        byte owner = activeSlot != -1 ? 12 : level;
        int colorIndex = equipment[owner == 12 ? savedLevel : owner][0];
        int ballTop = sy - ((ground + lift - backdropHeight) * scale >> 7);
        gr.setColor(ballColors[colorIndex]);
        gr.fillRect(sx - (size >> 1), ballTop - 1, size, size);
        gr.setColor(ballColors[colorIndex + 5]);
        if (size == 2)
        {
          gr.drawRect(sx, ballTop - 1, 0, 0);
          gr.drawRect(sx - 1, ballTop, 0, 0);
        }
        else if (size > 2)
        {
          gr.drawRect(sx - (size >> 1), ballTop - 1, 0, 0);
          // (size + 1 & 1) is 1 for even sizes. This pulls the right-hand corner pixels in by one
          // so they stay inside the square.
          gr.drawRect(sx + (size >> 1) - (size + 1 & 1), ballTop - 1, 0, 0);
          gr.drawRect(sx - (size >> 1), ballTop - 2 + size, 0, 0);
          gr.drawRect(sx + (size >> 1) - (size + 1 & 1), ballTop - 2 + size, 0, 0);
        }
      }
    }

    // golfer
    if (!specialMode)
    {
      int gx = 191;
      int gy = 366;
      int sprite = swingSprite;
      int frame;
      // Club 16 draws with the putt sprite only in modes 5 and 12. Every other combination goes
      // through the swing logic.
      if (mode != 12 && mode != 5 || club != 16)
      {
        if (mode != 5 && mode != 11 && mode != 12 && mode != 7 && mode != 23 && mode != 24 && mode != 8)
        {
          if (swingFrame < 11 && club == 16)
          {
            // During a putt's first 11 frames, the frame is remapped through swingFrames so the
            // stroke eases back and forth.
            frame = swingFrames[swingFrame];
          }
          else
          {
            frame = swingFrame - 1;
            if (frame == -1)
            {
              sprite = characterSprite;
              frame = 0;
              if (idleAnimFrame != 0)
              {
                sprite = idleAnimType == 2 ? animIdF : animIdG;
                // Before the swing starts, the back-swing pose follows the power offset. For
                // example, an offset of ±320 gives frame 5.
                frame = absValue(idleAnimFrame) << 1 >> 7;
              }
            }
            else if (frame >= 10)
            {
              if (frame < 14)
              {
                // Frames 10 to 13 hold the follow-through pose: frame 14 for the putter, frame 9
                // for other clubs.
                if (club == 16)
                  frame = 14;
                else
                  frame = 9;
              }
              else
              {
                sprite = standSprite;
                frame -= 14;
                if (club == 16)
                  frame += 4;
              }
            }
          }
        }
        else
        {
          sprite = standSprite;
          // Forces swingFrame to 3 as a side effect, so the stand pose resumes there once the mode
          // changes.
          swingFrame = 3;
          frame = 3;
        }
      }
      else
      {
        sprite = puttSprite;
        frame = swingFrame;
        if (ballX != holeX || ballY != holeY)
          frame += 4;
      }
      // The putter sprite is anchored differently from the full-swing sprites.
      if (club == 16)
      {
        gx -= 65;
        gy += 13;
      }
      else
      {
        gx -= 90;
        gy += 14;
      }
      drawSpriteFrame(gr, sprite, frame, gx, gy, 36);
    }
    setClipRect(gr, 0, 0, 352, 416);

    // stroke and distance box
    if ((!tutorialActive || (tutorialFlags & 0x800000) == 0 || (animTick & 7) <= 3) && !hideHud)
    {
      // strokeBoxOffsetX and strokeBoxOffsetY are halved on each draw, so any offset set elsewhere decays toward 0 and slides
      // the box into place.
      strokeBoxOffsetX >>= 1;
      strokeBoxOffsetY >>= 1;
      String distText = formatDistance(approximateDistance(holeX - ballX, holeY - ballY), terrainType);
      int iconFrames = getSpriteProperty(infoIconSprite, 0, 0, 2);
      int iconWidth = getSpriteProperty(infoIconSprite, 0, 0, 4);
      int boxHeight = getSpriteProperty(infoBoxSprite, 0, 0, 5);
      drawSpriteFrame(gr, infoBoxSprite, 0, strokeBoxOffsetX + 22, strokeBoxOffsetY + 8, 20);
      drawSpriteFrame(gr, infoIconSprite, stateTimer / 200 % iconFrames, strokeBoxOffsetX + 22 + 10, strokeBoxOffsetY + 8 + 7, 20);
      // courses columns from 2 onward hold the hole numbers, and holeIndex selects the
      // hole.
      int hole = courses[level][2 + holeIndex] - 1;
      drawText(gr, "" + (hole + 1), strokeBoxOffsetX + 22 + (iconWidth >> 1), strokeBoxOffsetY + 8 + (getBorderHeight(infoIconSprite) >> 1) + 6, 3, -1);
      if (mode != 4 && mode != 1 && mode != 2 && mode != 3)
      {
        if (ballX != holeX || ballY != holeY)
        {
          String prefix = "";
          if (practiceMode < 0)
            prefix = "" + (strokes[holeIndex] + 1);
          drawText(gr, prefix + "(" + pars[hole] + ") " + distText, strokeBoxOffsetX + 22 + (iconWidth >> 1), strokeBoxOffsetY + 8 + boxHeight + 1, 17, -1);
        }
      }
      else
      {
        drawText(gr, distText, strokeBoxOffsetX + 22 + (iconWidth >> 1), strokeBoxOffsetY + 8 + boxHeight + 1, 17, -1);
      }
    }

    if (!hideHud && (mode == 0 || mode == 1 || mode == 2 || mode == 3))
    {
      for (int i = 0; i < 352; i += 8)
        drawSpriteFrame(gr, spriteIds[5], 0, i, 375, 20);

      // wind indicator
      if (terrainType != 8 && wind[0] != 0 && (!tutorialActive || (tutorialFlags & 0x1000000) == 0 || (animTick & 7) <= 3))
      {
        // Halved on each frame in the same way as the stroke box offsets, which eases the wind
        // widget into place.
        windBoxOffsetX >>= 1;
        windBoxOffsetY >>= 1;
        String str = replacePlaceholder(4, getText(342), "" + ((wind[0] * 10 >> 4) + 3));
        // The return value is discarded.
        measureText(fontSize, "00");
        drawText(gr, str, 317 + windBoxOffsetX, 58 + windBoxOffsetY, 17, -1);
        int windDir = (wind[1] << 2) - (backdropAngle >> 4);
        int vectors[] = new int[]
                {
                    sinDegrees(windDir), -cosDegrees(windDir), sinDegrees(windDir - 150), -cosDegrees(windDir - 150), sinDegrees(windDir + 150), -cosDegrees(windDir + 150)
                };
        int points[] = new int[6];
        for (int pt = 0; pt < 3; pt++)
        {
          points[pt << 1] = 317 + (vectors[pt << 1] * 23 >> 10) + windBoxOffsetX;
          points[(pt << 1) + 1] = 33 + (vectors[(pt << 1) + 1] * 23 >> 10) + windBoxOffsetY;
        }
        gr.drawImage(windImage, 292 + windBoxOffsetX, 10 + windBoxOffsetY, 20);
        for (int k = 0; k < 4; k++)
        {
          gr.setColor(-15050354);
          gr.drawLine(points[0], points[1] + 1 + k, points[4], points[5] + 1 + k);
          gr.drawLine(points[0], points[1] + 1 + k, points[2], points[3] + 1 + k);
          gr.setColor(-14911290);
          gr.drawLine(points[2], points[3] + 1 + k, points[4], points[5] + 1 + k);
        }
        for (int k = 0; k <= 32; k++)
        {
          // Animated gradient stripes. A stronger wind scrolls them faster through the animTick shift.
          // The & ~3 quantises the colour steps.
          gr.setColor(3975935 + 132352 * (absValue((k + (animTick << (wind[0] >> 2))) % 32 - 17) & ~3));
          gr.drawLine(points[0] + ((points[2] - points[0]) * k >> 5), points[1] + ((points[3] - points[1]) * k >> 5),
                  points[0] + ((points[4] - points[0]) * k >> 5), points[1] + ((points[5] - points[1]) * k >> 5));
          gr.drawLine(points[0] + ((points[2] - points[0]) * k >> 5), points[1] + ((points[3] - points[1]) * k >> 5) + 1,
                  points[0] + ((points[4] - points[0]) * k >> 5), points[1] + ((points[5] - points[1]) * k >> 5) + 1);
          gr.drawLine(points[0] + ((points[2] - points[0]) * k >> 5) + 1, points[1] + ((points[3] - points[1]) * k >> 5) + 1,
                  points[0] + ((points[4] - points[0]) * k >> 5) + 1, points[1] + ((points[5] - points[1]) * k >> 5) + 1);
        }
      }

      // club, shot power and lie status
      if (!hideHud)
      {
        String str;
        if (club <= 4)
          str = replacePlaceholder(4, getText(344), "" + (club + 1));
        else if (club <= 13)
          str = replacePlaceholder(4, getText(345), "" + (club + 1 - 5));
        else if (club == 14)
          str = getText(346);
        else if (club == 15)
          str = getText(347);
        else
          str = getText(348);
        // Selects the club icon frame: 0 for clubs 0 to 4, 2 for the putter (16), and 1 for
        // everything else.
        int clubFrame = (club <= 4) ? 0 : ((club == 16) ? 2 : 1);
        String shotLabel = null;
        if (shotType == 2)
          shotLabel = "Bu";
        else if (shotType == 1)
          shotLabel = "Pu";
        else if (shotType == 4)
          shotLabel = "C";
        else if (shotType == 3)
          shotLabel = "B";
        int power = estimateDistance();
        String powerText;
        if (club == 16 && terrainType == 8)
        {
          // Halves twice on top of the ×3 below, so with reducedPower the displayed value is power
          // * 3 / 4.
          if (reducedPower)
            power >>= 2;
          powerText = replacePlaceholder(4, getText(338), "" + (power * 3));
        }
        else
          powerText = replacePlaceholder(4, getText(337), "" + power);
        if (!tutorialActive || (tutorialFlags & 0x4000000) == 0 || (animTick & 7) <= 3)
        {
          drawSpriteFrame(gr, clubPanelSprite, 0, 11, 415, 36);
          drawSpriteFrame(gr, lieBadgeSprite, 0, 14, 362, 3);
          drawSpriteFrame(gr, clubSprite, clubFrame, 21, 407, 36);
          int clubRightX = (clubSprite == -1 ? 0 : getSpriteProperty(clubSprite, clubFrame, 0, 4)) + 11 + 10;
          if (shotLabel != null)
            drawText(gr, shotLabel, 15, 362, 3, -1);
          drawText(gr, str + " " + powerText, clubRightX + 8, 390, 6, -1);
        }
        if (!tutorialActive || (tutorialFlags & 0x2000000) == 0 || (animTick & 7) <= 3)
        {
          drawSpriteFrame(gr, statusSprite, 0, 348, 408, 40);
          int lieFrame;
          // A position equal to teeX/teeY takes precedence over the ball state.
          if (lieX == teeX && lieY == teeY)
            lieFrame = 1;
          else if (terrainType == 2)
            lieFrame = 5;
          else if (terrainType == 4)
            lieFrame = 6;
          else if (terrainType == 1)
            lieFrame = 2;
          else if (terrainType == 8)
            lieFrame = 3;
          else
            lieFrame = 4;
          if (lieFrame != -1)
            drawSpriteFrame(gr, statusSprite, lieFrame, 348, 408, 40);
          int liePercent = computeRating(lieLevel);
          // The rating is capped at 100% for display.
          drawText(gr, "" + ((liePercent > 100) ? 100 : liePercent) + "%", 352 - getSpriteProperty(statusSprite, 0, 0, 6) - 11, 390, 10, -1);
        }
      }
      boolean showPointer = false;
      if (mode == 1 || mode == 2 || mode == 3)
        showPointer = true;
      if (showPointer)
        drawPointer(gr, pointerX, pointerY);
    }
    if (!hideHud && messageLines != null)
      drawList(gr, 32 + (230 * panelOffset >> 4), 208, 288, lineHeight * 3 + 48, messageLines);

    // side panel sliding in from the right
    if (screenState != 5)
    {
      if (panelPicture != 0 && (mode == 4 && panelPicture == 4 || mode == 12 || mode == 11))
      {
        int slide = 167;
        int drop = 0;
        // The panel slides in 16 pixels per panelSlide step until it reaches full width (167). In
        // modes 12 and 11 (with panel type 4) it is shown fully at once.
        if (panelSlide << 4 < 167 && mode != 12 && (panelPicture != 4 || mode != 11))
          slide = panelSlide << 4;
        drawSpriteFrame(gr, animIdE, 0, 352 - slide, panelY, 20);
        gr.setClip(388 - slide, panelY + 5, 117, 81);
        switch (panelPicture)
        {
          case 4:
          {
            drawSpriteFrame(gr, panelTop, 0, 388 - slide, panelY + 5, 20);
            drawSpriteFrame(gr, panelBottom, 0, 388 - slide, panelY + 91 - 5, 36);
            int cellX = holeX - ballX >> 4;
            int cellY = holeY - ballY >> 4;
            int offX = holeX - ballX >> 1;
            int offY = holeY - ballY >> 2;
            if (cellX != 0 || cellY != 0)
              drawSpriteFrame(gr, panelShadow, 0, 352 - slide + 94 + offX, panelY + 52 + offY, 33);
            // When the ball has reached the hole cell, it drops into the cup: it falls further
            // every tick in mode 11 and sits 48 pixels lower in mode 12.
            if (cellX == 0 && cellY == 0)
            {
              if (mode == 11)
              {
                drop = animTick << 3;
                offX += animTick % 2;
              }
              if (mode == 12)
                drop = 48;
            }
            drawSpriteFrame(gr, panelBall, mode == 4 ? animTick % 3 : 0, 352 - slide + 94 + offX, panelY + 52 + offY + drop, 33);
            if (cellX == 0 && cellY == 0 && (mode == 12 || mode == 11))
              drawSpriteFrame(gr, panelBottom, 0, 388 - slide, panelY + 91 - 5, 36);
            break;
          }
          case 5:
            drawSpriteFrame(gr, waterPicture, 0, 388 - slide, panelY - 2 + 5, 20);
            break;
          case 6:
            drawSpriteFrame(gr, sandPicture, 0, 388 - slide, panelY - 2 + 5, 20);
            break;
          case 7:
            drawSpriteFrame(gr, roughPicture, 0, 388 - slide, panelY - 2 + 5, 20);
            break;
          default:
            break;
        }
      }
      gr.setClip(0, 0, 352, 416);
    }
    if (specialMode)
      drawScorecard(gr);
    // The dialog is drawn only in special mode or mode 8. In every other case the soft keys are
    // drawn and the method returns early.
    if (!specialMode && mode != 8)
    {
      if (leftSoftIcon == -2)
        drawSoftKey(gr, true);
      if (rightSoftIcon == -2)
        drawSoftKey(gr, false);
      return;
    }
    drawFooter(gr);
  }

  // Draws the label of a soft key that has no icon (code -2, the in-game menu key) in its corner.
  private void drawSoftKey(Graphics gr, boolean left)
  {
    if (left)
      drawText(gr, leftSoftLabel, 22, 412, 36, -1);
    else
      drawText(gr, rightSoftLabel, 330, 412, 40, -1);
  }

  /**
   * The swing pointer at (x, y) and, once the swing runs, the meter under it: the power part up
   * to full power (meterBase) and the extra past it, the accuracy window around
   * 2 * (meterBase + 32), the locked power and the moving position.
   */
  private void drawPointer(Graphics gr, int x, int y)
  {
    gr.setColor(0xFFFFFF);
    gr.drawArc(x - 6, y - 6, 12, 12, 0, 360);
    gr.drawLine(x - 9, y, x + 9, y);
    gr.drawLine(x, y - 9, x, y + 9);
    if (mode == 1)
      return;
    int centre = meterBase + 32 << 1;
    int window = (accuracyWindow << 8) / 180;
    int range = centre + window;
    gr.setColor(0x202020);
    gr.fillRect(40, 330, 272, 10);
    gr.setColor(0x40C040);
    gr.fillRect(40, 330, meterBase * 272 / range, 10);
    gr.setColor(0xE0A000);
    gr.fillRect(40 + meterBase * 272 / range, 330, 33 * 272 / range, 10);
    gr.setColor(0x4080FF);
    gr.fillRect(40 + (centre - window) * 272 / range, 330, window * 272 / range, 10);
    gr.setColor(0xFFFFFF);
    gr.drawLine(40 + centre * 272 / range, 326, 40 + centre * 272 / range, 343);
    if (mode == 3)
      gr.drawLine(40 + meterPower * 272 / range, 328, 40 + meterPower * 272 / range, 341);
    gr.setColor(0xFF2020);
    gr.fillRect(40 + min(meterPosition, range) * 272 / range - 1, 326, 3, 18);
  }

  /**
   * The scorecard of play mode 6, built by changeMode(6): the status line, the hole numbers, then
   * the par row and the rows of codeBytes (a set high bit ends a group, drawn as its summary row)
   * with the names in a fixed left column. The table is clipped to the scorecardViewWidth x scorecardViewHeight
   * view and scrolled by scrollX and scrollY (8.8); the current hole's column blinks.
   */
  private void drawScorecard(Graphics gr)
  {
    int n = courses[level][1];
    int rows = (courses[level].length - 2) / (n + 1);
    int columns = n < 9 ? n + 1 : (n == 9 ? 11 : 21);
    int cell = measureText(fontSize, "00") + 4;
    int subtotal = measureText(fontSize, labelNames[3]) + 4;
    boolean tall = scorecardHeight > scorecardViewHeight;
    int viewX = 336 - 6 - scorecardViewWidth;
    int viewY = 40 + 33 + lineHeight * 3;
    drawPanel(gr, 16, 40, 320, 320, 27);
    drawText(gr, labelNames[0], 176, 52, 17, -1);
    int dy = viewY - (scrollY >> 8);
    // left column: the row names, scrolled only vertically
    gr.setClip(16, viewY, viewX - 16, scorecardViewHeight);
    drawText(gr, labelNames[13], viewX - 2, dy, 24, -1);
    for (int k = 0; k < codeBytes.length; k++)
    {
      int r = codeBytes[k] & 127;
      String name;
      if (r <= rows)
        name = labelNames[15 + r - 1];
      else if (r == rows + 1)
        name = labelNames[1];
      else if (rows == 1)
        name = labelNames[r == rows + 2 ? 15 : 1];
      else
        name = labelNames[r == rows + 2 ? 7 : 8];
      drawText(gr, name, viewX - 2, dy + (k + 1) * lineHeight, 24, -1);
    }
    int x = viewX - (scrollX >> 8);
    int col = 0;
    for (int column = 0; column <= columns; column++)
    {
      int slot;
      int width = cell;
      String heading;
      if (column == columns)
      {
        slot = 21;
        width = measureText(fontSize, "+/-") + 2;
        heading = labelNames[6];
      }
      else if (n < 9 && column == columns - 1 || n == 9 && column == 10 || column == 20)
      {
        slot = 20;
        width = subtotal;
        heading = labelNames[3];
      }
      else if (column == 9 || column == 19)
      {
        slot = column == 9 ? 18 : 19;
        width = subtotal;
        heading = labelNames[column == 9 ? 4 : 5];
      }
      else
      {
        slot = col++;
        heading = "" + (slot + 1);
      }
      gr.setClip(viewX, viewY - lineHeight - 4, scorecardViewWidth, scorecardViewHeight + lineHeight + 4);
      if (slot == holeIndex && (animTick & 4) != 0)
      {
        gr.setColor(0x305090);
        gr.fillRect(x, viewY - lineHeight - 4, width, scorecardViewHeight + lineHeight + 4);
      }
      drawText(gr, heading, x + (width >> 1), viewY - lineHeight - 4, 17, -1);
      gr.setClip(viewX, viewY, scorecardViewWidth, scorecardViewHeight);
      // The par row, then the rows of the groups; holes not played yet stay empty.
      for (int k = -1; k < codeBytes.length; k++)
      {
        int r = k < 0 ? 0 : codeBytes[k] & 127;
        if (k < 0 || slot >= 18 || slot <= holeIndex)
        {
          int value = scoreCells[r * 22 + slot];
          drawText(gr, slot == 21 && value > 0 ? "+" + value : "" + value, x + (width >> 1), dy + (k + 1) * lineHeight, 17, -1);
        }
      }
      x += width;
    }
    gr.setClip(0, 0, 352, 416);
    if (tall)
      drawScrollBar(gr, 24, viewY, scorecardViewHeight, scrollY >> 8, scorecardHeight, false);
    if (scorecardWidth > scorecardViewWidth)
      drawScrollBar(gr, viewX, viewY + scorecardViewHeight + 4, scorecardViewWidth, scrollX >> 8, scorecardWidth, true);
  }

    /**
     * Calculates the starting velocity of the ball from shot strength and accuracy.
     * High accuracy yields lower variance; low accuracy yields wild deviations.
     * 
     * @param wasShot true for a real shot, where strength, accuracy and miss chance are applied
     */
    private void computeLaunch(boolean wasShot) {
        // Starting strength from bonus and envelope bytes; with all of them zero it is 1300.
        int base = 1300 + (bonusBytes[0] * 12 + bonusBytes2[1] * 10 + (bonusBytes3[0] << 3));

        if (wasShot) {
            if (hitPower <= 256 && club != 16) {
                // Timing penalty grows with the square of the miss: hitPower 128 gives penalty 64 and
                // keeps 192/256 of base, while 256 keeps all of it.
                int penalty = (256 - hitPower) * (256 - hitPower) >> 8;
                base = base * (256 - penalty) >> 8;
            } else {
                // Past 256 (or on club 16) hitPower scales base directly, so values above 256
                // raise it.
                base = base * hitPower >> 8;
            }
            if (reducedPower) {
                base = base >> 2;
            }
        } else {
            if (club != 16) {
                if (shotType == 1) {
                    base = base * 244 >> 8;
                } else if (shotType == 2) {
                    base = base * 228 >> 8;
                } else if (shotType == 4) {
                    base = base >> 1;
                }
            }
        }

        if (wasShot) {
            int acc = computeRating(ballLie);
            // Rating loss is squared: a rating of 80 keeps 96% of base, a rating of 50 keeps 75%.
            base = base * (100 - (100 - acc) * (100 - acc) / 100) / 100;
        }

        if (rainCountdown > 0 && club != 16) {
            base = base * 254 >> 8;
        }

        int power, angle;
        if (club <= 4) {
            angle = 11 + club * 3;
            // Action 0 to 4 gives angle 11 to 23; power uses the cosine of about twice that angle
            // minus 5, then the angle is pulled halfway toward 15.
            power = base * 350 * cosDegrees((angle << 1) - 5) >> 18;
            angle = 15 + (angle - 15 >> 1);
        } else if (club != 16) {
            if (club <= 13) {
                // Clubs 5 to 13 give angle 15 to 47; higher clubs give club*6 - 32, for
                // example 15 gives 58.
                angle = (club << 2) - 5;
            } else {
                angle = club * 6 - 32;
            }
            power = base * 280 * cosDegrees(angle + 5) >> 18;
            angle = 25 + (angle - 25 >> 1);
        } else {
            angle = 0;
            power = base * 200 >> 8;
        }

        if (club != 16) {
            if (shotType == 1) {
                angle = angle >> 1;
            } else if (shotType == 2) {
                // Assist level 2 moves the angle one eighth of the way toward 50.
                angle = 50 - ((50 - angle) * 7 >> 3);
            }
        }

        if (shotType == 4 && wasShot) {
            angle = 5;
            power = power * 320 >> 8;
        }

        if (shotType == 3 && wasShot) {
            angle = angle * 288 >> 8;
        }

        int direction;
        if (wasShot) {
            // aimAngle holds the direction in sixteenths of a degree; when not shot a fixed
            // 180 is used.
            direction = aimAngle >> 4;
        } else {
            direction = 180;
        }

        if (wasShot) {
            int accuracy = computeRating(ballLie);
            boolean pardon = false;
            // When this pardon applies the accuracy check is forced, so any roll counts as a miss
            // and the weaker 40% penalty below replaces the random spread.
            if (tutorialActive && (tutorialFlags & 8192) != 0 && shotType != 2) {
                pardon = true;
                accuracy = 0;
            }
            if (accuracy != 100) {
                if (hitPower > 256) {
                    accuracy = accuracy * (512 - hitPower) >> 8;
                }
                // Roll is 0..100 minus twice bonusBytes[3], so that byte lowers the miss chance.
                int dice = nextRandom(101) - (bonusBytes[3] << 1); 
                if (dice >= accuracy) {
                    if (pardon) {
                        power = power * 40 / 100;
                        angle = angle * 40 / 100;
                        direction += 16;
                        curveDrift += 8;
                    } else {
                        // The worse the roll, the more power and angle fall: dice 100 against
                        // accuracy 60 keeps 20/60 of the power. The divisors stay positive while
                        // accuracy is below 120 and 150.
                        power = power * (120 - dice) / (120 - accuracy);
                        angle = angle * (150 - dice) / (150 - accuracy);
                        // Direction spread is half-width in degrees; with both bonus bytes zero it
                        // is 16, so drift is -16..16.
                        int spread = 16 - ((bonusBytes[2] << 1) - bonusBytes[3] >> 1);
                        int drift = nextRandom((spread << 1) + 1) - spread;
                        direction += drift;
                        curveDrift += drift >> 1;
                    }
                }
            }
        }

        if (shotType == 3 && wasShot) {
            boostCount = 4; 
        }

        // Splits power into horizontal x/y by direction and elevation, with vertical speed taken
        // from the elevation sine; values are 8.8 fixed point.
        velocityX = (power * sinDegrees(direction) >> 2) * cosDegrees(angle) >> 10;
        velocityY = (power * -cosDegrees(direction) >> 2) * cosDegrees(angle) >> 10;
        velocityZ = (power * sinDegrees(angle) >> 2) / 3;

        if (boostCount != 0) {
            int force = (angle - 31) * 29 + 654;
            // Boost force grows with elevation: angle 31 gives 654.
            boostX = ((force * sinDegrees(direction) >> 2) * cosDegrees(angle)) >> 14;
            boostY = ((force * -cosDegrees(direction) >> 2) * cosDegrees(angle)) >> 14;
        }

        if (wasShot) {
            // Real shots keep 2/5 of horizontal speed and 1/5 of vertical; the local slope in the
            // shot direction is then added as vertical speed.
            velocityX = (velocityX << 1) / 5;
            velocityY = (velocityY << 1) / 5;
            velocityZ = velocityZ / 5;
            int slope = sampleHeight(lieX + (velocityX >> 8), lieY + (velocityY >> 8)) - sampleHeight(lieX, lieY);
            velocityZ += slope << 8;
        }
    }

    /**
     * Puts the ball back on its lie and launches it with the locked power (meterPosition) and
     * side spin (sideSpin). changeMode(4) calls it twice with the same seed, so both calls give the
     * same launch.
     */
    private void prepareLaunch() {
        ballX = dropX = lieX;
        ballY = dropY = lieY;
        altitude = sampleHeight(lieX, lieY) << 1;
        hasLanded = false;
        boostCount = 0;
        choice = terrainType;
        resultSound = -1;
        hitFlag = 0;
        hitPower = meterPosition;
        curveDrift = sideSpin;
        computeLaunch(true);
    }

    /**
     * Main simulation step for ball physics.
     * Handles velocity updates, ground contact, the hole and special surfaces.
     * Returns true if the ball is still moving, false if it has stopped or scored.
     */
    private boolean stepSimulation() {
        int startAcceleration = velocityZ;
        boolean moving = true;

        // Two substeps per call unless mapWidth2 is 16 or assist level is 4, so fast shots move in
        // half-size steps.
        int substeps = mapWidth2 != 16 && shotType != 4 ? 2 : 1;
        while (substeps-- != 0 && moving) {
            
            ballX += velocityX >> 8;
            ballY += velocityY >> 8;
            velocityZ -= 256 * gravity >> 8;
            altitude += velocityZ >> 8;

            choice = terrainTypeAt(ballX, ballY);
            // terrainTypeAt returning -2 ends the shot at once with resultSound 332; the last known
            // position is left unchanged.
            if (choice == -2) {
                resultSound = 332;
                moving = false;
                break;
            }

            int groundZ = sampleHeight(ballX, ballY);
            // Distance to the target is measured in 1/16 units to keep distSq within int range.
            int dx = holeX - ballX >> 4;
            int dy = holeY - ballY >> 4;
            int distSq = dx * dx + dy * dy;

            // altitude holds twice the height, hence the shift before comparing with the ground.
            if (altitude >> 1 <= groundZ) {
                int prevVelX = velocityX;
                int prevVelY = velocityY;

                altitude = groundZ << 1;

                if (!hasLanded) {
                    hasLanded = true;
                    // Counted only on the first landing of a shot, and only for a hard drop onto
                    // surface 4.
                    if (velocityZ >> 8 < -5 && choice == 4) {
                        statCounters[31]++;
                    }
                }

                if (boostCount != 0) {
                    moving = true;
                    velocityX -= (boostX * (4 - boostCount)) / 4;
                    velocityY -= (boostY * (4 - boostCount)) / 4;
                    velocityZ = velocityZ >> 1;
                    boostCount--;
                    
                    if (boxRight == 0 && animMode != 0) {
                        boxRight = ballX;
                    }
                }

                if (distSq < 150) {
                    hitFlag = 4;
                }

                // Inside this radius a slow ball snaps onto the target and ends the shot; a fast
                // one gets pulled toward the centre and bounced up instead.
                if (distSq < 6) {
                    int speedSq = (velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8) * (velocityY >> 8);
                    if (speedSq < 16384) {
                        moving = false;
                        ballX = holeX;
                        ballY = holeY;
                        
                        // The result code depends on how the count in strokes compares with
                        // the par of the hole played (pars by its hole number): 4 below it
                        // down to 1 below it, then anything else.
                        short holeStrokes = strokes[holeIndex];
                        if (holeStrokes == 0) {
                            resultSound = 330;
                            commentTone = 1;
                        } else if (holeStrokes == pars[courses[level][holeIndex + 2] - 1] - 4) {
                            resultSound = 336;
                            commentTone = 1;
                        } else if (holeStrokes == pars[courses[level][holeIndex + 2] - 1] - 3) {
                            resultSound = 339;
                            commentTone = 1;
                        } else if (holeStrokes == pars[courses[level][holeIndex + 2] - 1] - 2) {
                            resultSound = 337;
                            commentTone = 1;
                        } else if (holeStrokes == pars[courses[level][holeIndex + 2] - 1] - 1) {
                            resultSound = 333;
                        } else {
                            resultSound = 338;
                            commentTone = -1;
                        }
                    } else {
                        velocityX = (velocityX >> 1) + (holeX - ballX << 7);
                        velocityY = (velocityY >> 1) + (holeY - ballY << 7);
                        velocityZ += (((velocityX + velocityY) & 1) + 1) << 8;
                    }
                } else if (choice == 3) {
                    moving = false;
                    resultSound = 334;
                } else {
                    // Each surface has 5 bytes in physicsTable: rolling friction, two landing
                    // values, a bounce divisor at offset 3, and one more.
                    int friction = physicsTable[choice * 5] & 255;
                    if (rainCountdown > 0 && friction > 16) {
                        friction -= 16;
                    }
                    velocityX = velocityX * friction >> 8;
                    velocityY = velocityY * friction >> 8;
                    
                    int z1 = sampleHeight(ballX + (velocityX >> 8), ballY + (velocityY >> 8));
                    int z0 = sampleHeight(ballX, ballY);
                    
                    // Bounce divisor comes from physicsTable; a zero byte there would divide by
                    // zero.
                    velocityZ = (z1 - z0) + (z1 - z0 - (velocityZ >> 8)) / physicsTable[choice * 5 + 3] << 8;
                    // The ground gradient, sampled 128 units either side, pushes the ball
                    // downhill; surface 8 pushes twice as hard.
                    velocityX -= (sampleHeight(ballX + 128, ballY) - sampleHeight(ballX - 128, ballY)) * 3 << (choice == 8 ? 7 : 6);
                    velocityY -= (sampleHeight(ballX, ballY + 128) - sampleHeight(ballX, ballY - 128)) * 3 << (choice == 8 ? 7 : 6);
                }

                int diffX = prevVelX - velocityX;
                int diffY = prevVelY - velocityY;
                // The ball stops once it is slow and its speed barely changed in this step.
                if ((velocityX >> 6) * (velocityX >> 6) + (velocityY >> 6) * (velocityY >> 6) < 4096 &&
                    (diffX >> 6) * (diffX >> 6) + (diffY >> 6) * (diffY >> 6) < 16) {
                    moving = false;
                }
            } else {
                velocityX = velocityX * 250 >> 8;
                velocityY = velocityY * 250 >> 8;
                
                // Wind grows with altitude and is weakened by bonusBytes3[1]; its direction is
                // wind[1] times 4 degrees.
                int windForce = wind[0] * (((altitude >> 6) + 128) * (512 - (bonusBytes3[1] << 5)) >> 7);
                velocityX += sinDegrees(wind[1] << 2) * windForce >> 14;
                velocityY -= cosDegrees(wind[1] << 2) * windForce >> 14;

                if (sideSpin != 0) {
                    // A small rotation of the velocity by curveDrift gives curve while in the air.
                    int rotX = velocityX - (3 * curveDrift * velocityY >> 13);
                    int rotY = velocityY + (3 * curveDrift * velocityX >> 13);
                    velocityX = rotX;
                    velocityY = rotY;
                }

                int clearance = (altitude >> 1) - groundZ;
                
                if (distSq < 5 && clearance < 100) {
                    velocityX -= holeX - ballX << 8;
                    velocityY -= holeY - ballY << 8;
                    velocityZ -= ((velocityX + velocityY) & 7) << 8;
                } else if (choice == 5 && clearance < 128) {
                    boolean shielded = false;
                    if (tutorialActive && (tutorialFlags & 16384) != 0 && shotType != 1) {
                        shielded = true;
                    }

                    // Pseudo-random pass through made from the velocity sum; shielded or lucky
                    // balls bounce off instead of losing speed.
                    if (!shielded && (velocityX + velocityY) % 40 != 16) {
                        if (clearance > 32) {
                            velocityX = (velocityX * 240 >> 8) + ((velocityX % 9 - 4) << 8);
                            velocityY = (velocityY * 240 >> 8) + ((velocityY % 9 - 4) << 8);
                            velocityZ -= ((velocityX + velocityY) & 1) << 8;
                            commentTone = -1;
                        }
                    } else {
                        int bounceSpeed = integerSqrt((velocityX >> 8) * (velocityX >> 8) + (velocityY >> 8) * (velocityY >> 8)) >> 1;
                        int bounceAngle = (velocityX + velocityY) % 360;
                        velocityX = bounceSpeed * cosDegrees(bounceAngle) >> 2;
                        velocityY = bounceSpeed * sinDegrees(bounceAngle) >> 2;
                        velocityZ -= (8 + ((velocityX + velocityY) & 15)) << 8;
                        statCounters[29]++;
                        commentTone = -1;
                    }
                } else if (choice == 9 && clearance < 32) {
                    velocityX = (velocityX * 240 >> 8) + ((velocityX % 33 - 16) << 8);
                    velocityY = (velocityY * 240 >> 8) + ((velocityY % 33 - 16) << 8);
                    velocityZ -= ((velocityX + velocityY) & 3) << 8;
                    commentTone = -1;
                }
            }

            // Landing on surface 3 keeps the last valid position for the respawn.
            if (choice != 3) {
                dropX = ballX;
                dropY = ballY;
            }
        }

        if (animMode == 0) {
            terrainType = choice;
        }

        // computeLie reads terrainType, so in play the lie is that of the surface the ball
        // stopped on.
        if (!moving && choice != -2 && choice != 3) {
            ballLie = computeLie(startAcceleration >> 8);
        }

        if (boostCount != 0 && choice != 3 && choice != -2) {
            moving = true;
        }

        return moving;
    }

    // Places the ball at a random spot around (holeX, holeY), avoiding surface types 3, 5, 8, 9 and -2
    private void respawnNear() {
        int attempts = 0;
        int theta = nextRandom(360);

        do {
            // After 10 failed tries a new direction is chosen.
            if (++attempts >= 10) {
                theta = nextRandom(360);
                attempts = 0;
            }
            
            int r = nextRandom(160) + 20;
            // Radius is 20..179 scaled by 2/5, about 8..71, and it is shifted by 2 more because
            // the sine is scaled by 1024.
            r = (r << 1) / 5;
            
            lieX = holeX + (cosDegrees(theta) * r >> 2);
            lieY = holeY + (sinDegrees(theta) * r >> 2);
        } while ((terrainType = terrainTypeAt(lieX, lieY)) == 8 || terrainType == -2 || terrainType == 9 || terrainType == 5 || terrainType == 3);

        lieLevel = (byte) computeLie(velocityZ >> 8);
        ballX = lieX;
        ballY = lieY;
        ballLie = lieLevel;
    }

    // Places the ball at a random spot close to (holeX, holeY) on surface type 8
    private void respawnOnTarget() {
        int attempts = 0;
        int theta = nextRandom(360);

        // Loops until a spot of surface 8 is found; with no such spot nearby it never returns.
        while (true) {
            if (++attempts >= 10) {
                theta = nextRandom(360);
                attempts = 0;
            }
            
            int r = nextRandom(20) + 2;
            lieX = holeX + (cosDegrees(theta) * r >> 4);
            lieY = holeY + (sinDegrees(theta) * r >> 4);
            
            if (terrainTypeAt(lieX, lieY) == 8) {
                lieLevel = 100;
                ballX = lieX;
                ballY = lieY;
                ballLie = lieLevel;
                return;
            }
        }
    }

    /**
     * Interpolates between the two table values of the current surface,
     * based on the given vertical speed and a pseudo-random term from the velocity.
     */
    private static int computeLie(int verticalSpeed) {
        // Pseudo-random 0..256 taken from the velocity, minus twice the vertical speed, then
        // clamped to a 0..256 blend weight.
        int weight = (velocityX + velocityY) % 257 - (verticalSpeed << 1);
        
        if (weight < 0) {
            weight = 0;
        } else if (weight > 256) {
            weight = 256;
        }

        int lie = physicsTable[terrainType * 5 + 1] + ((physicsTable[terrainType * 5 + 2] - physicsTable[terrainType * 5 + 1]) * weight >> 8);
        
        if (rainCountdown > 0 && lie != 100) {
            lie = lie * 224 >> 8;
        }
        
        return lie;
    }

    /**
     * Distance approximation scaled by 5/2 using integer math.
     * Large inputs are shifted down first to avoid overflow.
     */
    private static int approximateDistance(int dx, int dy) {
        // Below 2048 squares cannot overflow; larger values are divided by 8 and the result
        // multiplied by 8 back, giving 5/2 times the length in both cases.
        if (dx < 2048 && dx > -2048 && dy < 2048 && dy > -2048) {
            return 5 * integerSqrt(dx * dx + dy * dy) >> 1;
        }
        return 5 * integerSqrt((dx >> 3) * (dx >> 3) + (dy >> 3) * (dy >> 3)) << 2;
    }

    // Plays a sound unless it is the one played last.
    // If other sounds are playing, one of them is stopped first; if none may be stopped, the new sound is not started.
    private void playSound(int soundId, int level, int loopCount) {
        // Sounds only play when bit 0 of saveFlags is set; repeating the last id is ignored until
        // stopSoundsById clears lastSoundId.
        if ((saveFlags & 1) > 0 && lastSoundId != soundId) {
            if (soundId >= 0) {
                int oldestState = 1;
                int oldestIndex = -1;
                int activeCount = 0;

                // Find a playing sound that may be replaced
                for (int j = 0; j < MAX_PLAYERS; j++) {
                    if (players[j] != null && isPlayingState(players[j].getState())) {
                        activeCount++;
                        // Only players whose playerStates value is below 1 can be chosen to be
                        // replaced.
                        if (oldestState > playerStates[j]) {
                            oldestState = playerStates[j];
                            oldestIndex = j;
                        }
                    }
                }

                int slot = acquireSound(soundId);
                if (slot != -1) {
                    startPlayer(slot);
                    boolean shouldPlay = true;

                    // Stop if necessary
                    if (activeCount >= 1) {
                        if (oldestIndex != -1) {
                            stopSound(oldestIndex);
                        } else {
                            shouldPlay = false;
                        }
                    }

                    if (shouldPlay) {
                        // A loopCount of 0 is stored as -1; the level actually applied is soundVolume.
                        loopCounts[slot] = loopCount == 0 ? -1 : loopCount;
                        try {
                            if (players[slot].getState() == Player.STARTED) {
                                players[slot].stop();
                            }
                            try {
                                ((VolumeControl) players[slot].getControl("VolumeControl")).setLevel(soundVolume);
                            } catch (Exception ignore) {}
                            
                            try {
                                players[slot].setMediaTime(0);
                            } catch (Exception ignore) {}
                            
                            players[slot].start();
                        } catch (Exception ignore) {}
                    }
                }
            }
            lastSoundId = soundId;
        }
    }

    private void stopSoundsById(int audioId) {
        for (int i = 0; i < MAX_PLAYERS; i++) {
            if (players[i] != null && soundIds[i] == audioId) {
                stopSound(i);
            }
        }
        currentTrack = -1;
        lastSoundId = -1;
    }

    /**
     * Inserts a string value into a placeholder of the form %index% within the original string.
     */
    private static String replacePlaceholder(int index, String original, String replacement) {
        int offset;
        if (original.indexOf("%") == -1) {
            return original;
        }
        
        // Placeholder "%n%" is 3 characters for one digit and 4 for two; it assumes the
        // placeholder is present once another % appears.
        int placeholderLength = index < 10 ? 3 : 4;
        
        offset = original.indexOf("%" + index + "%");
        String result = (new StringBuffer()).append(original.substring(0, offset)).append(replacement).toString();
        
        if (offset != original.length() - placeholderLength) {
            result = (new StringBuffer()).append(result).append(original.substring(offset + placeholderLength)).toString();
        }
        
        return result;
    }

    // A distance from approximateDistance as text: feet on the green (kind 8), otherwise yards.
    private String formatDistance(int dist, int surface) {
        if (surface == 8) {
            return replacePlaceholder(4, getText(338), "" + ((dist >> 8) * 3));
        }
        return replacePlaceholder(4, getText(337), "" + (dist >> 8));
    }

    public final void pointerPressed(int x, int y) {}
    public final void pointerReleased(int x, int y) {}
    public final void pointerDragged(int x, int y) {}

    // Integer square root using Newton's method
    private static int integerSqrt(int value) {
        int result;
        result = value;

        if (value > 0) {
            do {
                int previous = result;
                // Newton step; it stops as soon as the guess stops falling, which returns the
                // floor of the root. Zero and negative values are returned unchanged.
                result = (result + value / result) >> 1;
                if (result >= previous) break;
            } while (result > 0);
            return result;
        }
        return result;
    }

    // Fixed-point approximation of the angle of the vector (x, y)
    private static int approximateAngle(int x, int y) {
        int absX;
        int slope;
        int angle;
        int absY;

        if (x == 0 && y == 0) {
            return 0;
        }

        // Scale into a fixed magnitude range
        while (x < 2048 && y < 2048 && x > -2048 && y > -2048) {
            x <<= 1;
            y <<= 1;
        }
        while (x > 4096 || y > 4096 || x < -4096 || y < -4096) {
            x >>= 1;
            y >>= 1;
        }

        absX = x > 0 ? x : -x;
        absY = y > 0 ? y : -y;

        // Result is in eighths of a degree: 2880 is 360 degrees and 1440 is 180.
        angle = absY > absX ? 0 : -1440;

        slope = (absY > absX ? x : y) << 10;
        slope /= integerSqrt(x * x + y * y);

        if (absY > absX) {
            if (y > 0) {
                angle += 2880;
            } else {
                slope = -slope;
            }
        } else if (x > 0) {
            angle += 2880;
        } else {
            slope = -slope;
        }
        
        // Arcsine series on the normalized component; dividing by 1144 turns the 1024 scale into
        // eighths of a degree.
        angle += (absY > absX ? -1 : 1)
                * ((slope * (1024 + (slope * slope * (171 + (slope * slope * (77 + slope * slope * 46 >> 20) >> 20)) >> 20)) + 9150) / 1144);
        
        return angle;
    }

    // Fixed-point sine of an angle in degrees, scaled by 1024
    private static int sinDegrees(int deg) {
        // Folds any angle into -180..180 so the octant tests below cover every input; large values
        // loop once per 360.
        while (deg > 180) {
            deg -= 360;
        }

        while (deg < -180) {
            deg += 360;
        }

        // Outer octants recurse through cosDegrees or sinDegrees with an argument inside -45..45,
        // so recursion is at most two calls deep.
        if (deg > 135) {
            return sinDegrees(180 - deg);
        } else if (deg > 45) {
            return cosDegrees(deg - 90);
        } else if (deg < -135) {
            return -sinDegrees(deg + 180);
        } else if (deg < -45) {
            return -cosDegrees(deg + 90);
        } else {
            int x, cubic;

            // 143/8 is about 17.9, so x is the angle in radians scaled by 1024 (1 degree gives
            // 17); the Taylor terms below only stay close because deg was folded into -45..45.
            x = deg * 143 >> 3;

            // Cubic term x^3/6 in 1024 fixed point, split into two shifts so x * x * x cannot
            // overflow an int.
            cubic = (x * x >> 11) * x / 3 >> 10;

            return x - cubic + ((cubic * x >> 12) * x / 5 >> 10);
        }
    }

    // Fixed-point cosine of an angle in degrees, scaled by 1024
    private static int cosDegrees(int deg) {
        while (deg > 180) {
            deg -= 360;
        }

        while (deg < -180) {
            deg += 360;
        }

        if (deg > 135) {
            return -cosDegrees(180 - deg);
        } else if (deg > 45) {
            return sinDegrees(90 - deg);
        } else if (deg < -135) {
            return -cosDegrees(deg + 180);
        } else if (deg < -45) {
            return sinDegrees(deg + 90);
        } else {
            int x, square;

            // Same radian conversion as sinDegrees; 45 degrees gives x = 804, so square stays near
            // 315 and the series keeps within int range.
            x = deg * 143 >> 3;

            square = x * x >> 11;

            // Series 1 - x^2/2 + x^4/24 in 1024 fixed point; square already holds x^2/2 because it
            // is shifted by 11, not 10.
            return 1024 - square + ((square * x / 3 >> 10) * x >> 12);
        }
    }

    private static int absValue(int val) {
        if (val < 0) {
            return -val;
        }
        return val;
    }

    private static int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    private static int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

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
                    // two shift x, measured with measureText over the whole text.
                    switch (anchor & 0xd) {
                        case 1:
                            x -= measureText(fontToUse, text) >> 1;
                            break;
                        case 8:
                            x -= measureText(fontToUse, text);
                            break;
                        default:
                            break;
                    }
                    while (lowerLigature != -1 || upperLigature != -1) {
                        if (lowerLigature != -1) {
                            graphics.drawString(text.substring(start, lowerLigature), x, y, 20);
                            x += measureText(fontToUse, text.substring(start, lowerLigature));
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
                            x += measureText(fontToUse, text.substring(start, upperLigature));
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
        String path = readAppProperty("Operator-Logo");
        if (path != null) {
            // Property paths without a leading slash get one so createImage resolves them from the
            // jar root; an empty value becomes "/", which loads no image.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
        } else {
            path = "/gmg.png";
        }

        try {
            // A missing or unreadable image leaves operatorLogo unchanged, so callers must cope
            // with null.
            operatorLogo = Image.createImage(path);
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
                ret = splitText(str, fontSize, 240);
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
                // A negative languageIndex falls back to string 0 for the suffix.
                code = base + "-" + languageCode(languageIndex < 0 ? 0 : languageIndex);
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

    private void loadSpriteSet(int spriteSet)
    {
        if (spriteSet == 12)
        {
            spriteIds[71] = loadSprite(104, -1, 1, true);
            spriteIds[72] = loadSprite(106, -1, 1, true);
            return;
        }
        // Index -1 passes this test but loads nothing; only 9 fills slots 44 onward.
        if (spriteSet == 9 || spriteSet == -1)
        {
            if (spriteSet == 9)
            {
                int[] resourceIds = readIntArray(103);
                for (int j = 0; j < resourceIds.length; j++)
                {
                    if (resourceIds[j] != -1)
                    {
                        // Table 103 entries of -1 mark empty slots and are stored as -1 instead of
                        // loading a sprite.
                        spriteIds[j + 44] = loadSprite(resourceIds[j], -1, 1, false);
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
        if (currentTrack != track || (pauseFlags & 0x10) != 0) {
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
        if (screenState == 2 && (splashTimer = (int) (splashTimer + elapsed)) >= 2000)
        {
            // Two splash screens are shown; after the second, the scene depends on whether a game
            // index is set.
            if (++splashCount < 2)
            {
                setScreenState(268435458);
                splashTimer = 0;
            }
            else if (languageIndex == -1)
            {
                changeScene(0, 256);
            }
            else
            {
                changeScene(1, 256);
            }
        }
        if (screenState == 12)
        {
            boolean frozen = tutorialActive && (tutorialFlags & 0x30000000) != 0;
            if (!frozen)
            {
                if (mode == 2)
                {
                    // Scroll speed is 32 units per 200 ms, e.g. 100 ms adds (3200 + 1) / 200 = 16;
                    // position is capped one past meterBase + 32. The loop calls this every few
                    // ms, so the remainder below one unit carries over in meterTime.
                    int pos = meterPosition + (meterTime += 32 * (int) elapsed + 1) / 200;
                    meterTime %= 200;
                    if (pos > meterBase + 32)
                    {
                        pos = meterBase + 33;
                    }
                    meterPosition = pos;
                    meterPower = pos;
                }
                else if (mode == 3)
                {
                    // The angle in degrees is scaled by 256/180, so 90 degrees adds 128 to the
                    // limit.
                    int extra = (accuracyWindow << 8) / 180;
                    // Speed depends on where the previous mode peaked: above base it is peak/2 -
                    // 96, otherwise peak/32 + 32.
                    int speed = meterPower > meterBase ? (meterPower >> 1) - 96 : (meterPower >> 5) + 32;
                    int pos = meterPosition + (meterTime += speed * (int) elapsed + 1) / 200;
                    meterTime %= 200;
                    if (pos > ((meterBase + 32) << 1) + extra)
                    {
                        pos = ((meterBase + 32) << 1) + extra;
                    }
                    meterPosition = pos;
                }
            }
            if ((screenState & 0x10000000) == 0)
            {
                // At most three queued actions are processed per update, checking each time that
                // one is still pending.
                for (int n = 0; n < 3; n++)
                {
                    if (backdropStep >= 0)
                    {
                        renderBackdropStep();
                    }
                }
            }
        }
    }

    // Per-tick update: pause animation, dialog, then the current state's logic.
    private synchronized void updateFrame() {
        if ((screenState & 0x10000000) != 0) {
            animFrame = (animFrame + 1) % 20;
            // While the pause bit (0x10000000) is set, only the pause animation advances, cycling
            // 0..19; no timers, input or state logic run, so the game is frozen in place.
            return;
        }
        // The dialog overlay blocks everything below it. It is built lazily on the first tick and
        // any key press dismisses it, then starts the track that was queued while it was open.
        if ((pauseFlags & 0x10) != 0) {
            if (dialogLines == null) {
                dialogLines = wrapText(expandText(35), fontSize, 352);
            }
            if (keysPressed != 0) {
                dialogLines = null;
                if (currentTrack != -1) {
                    switchTrack(currentTrack);
                }
                // The overlay bit is cleared only after the queued track has been started, so the
                // track still plays on the tick the dialog closes.
                pauseFlags &= ~0x10;
            }
            return;
        }
        // Each tick counts as 100 ms, so stateTimer and actionCounter are in milliseconds only while
        // the tick length stays at 100 ms; the 500 and 2000 thresholds below depend on that.
        stateTimer += GAMELOOP_INTERVAL;
        actionCounter += GAMELOOP_INTERVAL;
        animTick++;
        // panelSlide stops counting while a menu (state 5) is open.
        if (screenState != 5) {
            panelSlide++;
        }
        switch (screenState) {
            case 0:
                // A value with bit 0x10000000 set is passed to setScreenState, which is the same bit
                // that freezes updateFrame above.
                setScreenState(268435457);
                return;
            case 3:
                return;
            case 4:
                // Gives 2000 ms, about 20 ticks at 100 ms each, before fading to state 6.
                if (actionCounter >= 2000) {
                    changeScene(6, 256);
                    return;
                }
                break;
            case 5:
                {
                    // The low byte of bonusPopup drives the popup animation for menu 12 and the
                    // upper bits are kept. It rises by 2 each tick until it passes 64, then resets
                    // to 1 and the popup text is dropped. While it runs, no menu input is handled.
                    if (menuId == 12 && (bonusPopup & 0xff) > 1) {
                        if (((bonusPopup += 2) & 0xff) > 64) {
                            bonusPopup = bonusPopup & ~0xff | 1;
                            popupLines = null;
                        }
                        break;
                    }
                    if ((keysPressed & 0x100000) != 0) {
                        int item;
                        if ((item = findSoftKeyEntry(true)) != -1) {
                            // currentMenu is read in records addressed relative to a row start.
                            // Offset +3 holds the action for the softkey or select, and offset +2
                            // holds the side-arrow action.
                            handleCommand(currentMenu[item + 3]);
                        } else {
                            // If no item matches the select key, the fallback action 131072 is
                            // used. Its high byte, 0x02, is the same action class that the
                            // left/right check below treats specially.
                            handleCommand(131072);
                        }
                    } else if ((keysPressed & 0x1000000) != 0) {
                        int item;
                        if ((item = findSoftKeyEntry(true)) != -1) {
                            handleCommand(currentMenu[item + 3]);
                        }
                    } else if ((keysPressed & 0x2000000) != 0) {
                        int item;
                        if ((item = findSoftKeyEntry(false)) != -1) {
                            handleCommand(currentMenu[item + 3]);
                        }
                    } else if ((keysPressed & 0x40000) != 0) {
                        if (menuId == 21) {
                            moveNameCursor(0, 1);
                        } else if (menuId != 10 && menuId != 11 && menuId != 15) {
                            updateSelection(-1, 256, true);
                        } else if (--listIndex < 0) {
                            listIndex = 0;
                        }
                        // Resetting both timers on a fresh press means auto-repeat only starts
                        // after the key has been held a further 500 ms.
                        actionCounter = 0;
                        stateTimer = 0;
                    } else if ((keysPressed & 0x80000) != 0) {
                        if (menuId == 21) {
                            moveNameCursor(0, -1);
                        } else if (menuId == 10) {
                            // With no record list the index is not moved at all. Otherwise it is
                            // held to the last entry, for example a list of 5 stops at 4.
                            if (cardFlags != null && ++listIndex >= cardFlags.length) {
                                listIndex = (byte) (cardFlags.length - 1);
                            }
                        } else if (menuId == 11) {
                            // Menu 11 lists the 33 entries of statCounters, so its index is capped at 32.
                            if (++listIndex >= 33) {
                                listIndex = 32;
                            }
                        } else if (menuId == 15) {
                            // Menu 15 has 12 rows, so its index is capped at 11.
                            if (++listIndex >= 12) {
                                listIndex = 11;
                            }
                        } else {
                            updateSelection(1, 256, true);
                        }
                        actionCounter = 0;
                        stateTimer = 0;
                    } else if ((keysPressed & 0x10000) != 0) {
                        horizontalDir = -1;
                        if (menuId == 21) {
                            moveNameCursor(-1, 0);
                        } else if (menuId == 27) {
                            // In menu 27, left changes only the value of the selected row, row 2
                            // or row 3; other rows are left as they are.
                            secondRowValue -= selectedItem == 2 ? 1 : 0;
                            thirdRowValue -= selectedItem == 3 ? 1 : 0;
                        } else if (menuId == 3) {
                            handleCommand(1769472);
                        } else if (menuId == 5) {
                            handleCommand(2752512);
                        } else {
                            int item;
                            if ((item = findSideEntry(false)) != -1) {
                                int sideAction = currentMenu[item + 2];
                                // Side actions whose class byte is 0x02 only fire in menu 22, or
                                // when the selected row's own action has class 0x05. This keeps
                                // left/right from triggering them on ordinary rows.
                                if (menuId == 22 || (sideAction & 0xff0000) != 131072
                                        || (currentMenu[entryOffset(selectedItem) + 3] & 0xff0000) == 327680) {
                                    handleCommand(sideAction);
                                }
                            }
                        }
                    } else if ((keysPressed & 0x20000) != 0) {
                        horizontalDir = 1;
                        if (menuId == 21) {
                            moveNameCursor(1, 0);
                        } else if (menuId == 27) {
                            secondRowValue += selectedItem == 2 ? 1 : 0;
                            thirdRowValue += selectedItem == 3 ? 1 : 0;
                        } else if (menuId == 3) {
                            handleCommand(1703936);
                        } else if (menuId == 5) {
                            handleCommand(2686976);
                        } else {
                            int item;
                            if ((item = findSideEntry(true)) != -1) {
                                int sideAction = currentMenu[item + 2];
                                if (menuId == 22 || (sideAction & 0xff0000) != 131072
                                        || (currentMenu[entryOffset(selectedItem) + 3] & 0xff0000) == 327680) {
                                    handleCommand(sideAction);
                                }
                            }
                        }
                    }
                    // The grid menu auto-repeats vertical movement after 500 ms. The
                    // held-but-not-newly-pressed test keeps a fresh press from moving the cursor
                    // twice on one tick.
                    if (menuId == 21) {
                        // key auto-repeat
                        if (actionCounter > 500) {
                            if ((keysHeld & 0x40000) != 0 && (keysPressed & 0x40000) == 0) {
                                moveNameCursor(0, 1);
                                break;
                            }
                            if ((keysHeld & 0x80000) != 0 && (keysPressed & 0x80000) == 0) {
                                moveNameCursor(0, -1);
                                break;
                            }
                            // When no direction is held, the repeat timer is rearmed so the next
                            // hold waits the full 500 ms again.
                            actionCounter = 0;
                            break;
                        }
                    } else if (menuId != 10 && menuId != 11 && menuId != 15) {
                        if (menuId != 14 && menuId != 3 && menuId != 5 && menuId != 26 && menuId != 23 && menuId != -1
                                && menuId != 17 && menuId != 16) {
                            // This comparison is always true here, because -1 was already excluded
                            // by the enclosing test; the else branch below cannot be reached.
                            if (menuId != -1) {
                                if (menuId == 13) {
                                    // Only nonzero entries count, so zero entries are expected to
                                    // come after all used ones; listIndex is used directly as an
                                    // array index.
                                    int count = 0;
                                    if (winDates != null) {
                                        for (int n = 0; n < winDates.length; n++) {
                                            if (winDates[n] != 0) {
                                                count++;
                                            }
                                        }
                                    }
                                    if (count > 0) {
                                        if ((keysPressed & 0x80000) != 0) {
                                            if (++listIndex >= count) {
                                                listIndex = (byte) (count - 1);
                                            }
                                        } else if ((keysPressed & 0x40000) != 0 && --listIndex < 0) {
                                            listIndex = 0;
                                        }
                                        // 0xc0000 is the up and down bits together, so the record
                                        // view is refreshed whenever the cursor moves.
                                        if ((keysPressed & 0xc0000) != 0) {
                                            // entry packs year (16 bits), month (8 bits) and day (8 bits)
                                            int entryYear = winDates[listIndex] >> 16 & 0xffff;
                                            int entryMonth = winDates[listIndex] >> 8 & 0xff;
                                            int entryDay = winDates[listIndex] & 0xff;
                                            // A zero value means the slot is empty, so the default
                                            // record is shown in its place.
                                            if (entryYear == 0) {
                                                entryYear = year;
                                                entryMonth = month;
                                                entryDay = day;
                                            }
                                            monthName = getText(entryMonth + 54);
                                            buildMonthGrid(entryDay, entryMonth, entryYear);
                                        }
                                    }
                                }
                            } else if (entries != null) {
                                listIndex = 0;
                                scrollText(entries[0].length - 2, GAMELOOP_INTERVAL);
                                break;
                            }
                        } else if (entries != null) {
                            // Text menus reuse listIndex as a page number and fall back to page 0
                            // when it is past the last page.
                            if (listIndex >= entries.length) {
                                listIndex = 0;
                            }
                            // The scroll length is the page's line count minus 2, which appears to
                            // be lines that stay fixed on screen.
                            scrollText(entries[listIndex].length - 2, GAMELOOP_INTERVAL);
                            break;
                        }
                    } else if (actionCounter > 500) {
                        if ((keysHeld & 0x40000) != 0) {
                            if (--listIndex < 0) {
                                listIndex = 0;
                            }
                            stateTimer = 0;
                            break;
                        }
                        if ((keysHeld & 0x80000) != 0) {
                            if (menuId == 10) {
                                if (cardFlags != null && ++listIndex >= cardFlags.length) {
                                    listIndex = (byte) (cardFlags.length - 1);
                                }
                            } else if (++listIndex >= 33) {
                                listIndex = 32;
                            }
                            stateTimer = 0;
                            break;
                        }
                        actionCounter = 0;
                        break;
                    }
                    return;
                }
            case 7:
                // Softkeys are set before entering play state 12, so the first frame of play draws
                // them.
                setSoftLabels(15, 15);
                setScreenState(12);
                return;
            case 9:
                setScreenState(268435465);
                return;
            case 10:
                setScreenState(268435466);
                return;
            case 11:
                setScreenState(268435465);
                break;
            case 12:
                {
                    long frameMs = GAMELOOP_INTERVAL;
                    // The guided swing is the tutorial stage, with flag bits 0x100 or 0x200, where
                    // the meter runs without the player confirming.
                    boolean guidedSwing = tutorialActive && (tutorialFlags & 0x300) != 0;
                    playLogic: {
                        if (mode == 2) {
                            if (guidedSwing) {
                                if (meterPosition >= meterBase && (tutorialFlags & 0x100) != 0) {
                                    meterPower = meterPosition;
                                    // The meter turns back at its peak: the return point is
                                    // mirrored around 2*(meterBase+32). For example, with
                                    // meterBase 100 and position 140, the new position is 264-140
                                    // = 124.
                                    meterPosition = (meterBase + 32 << 1) - meterPosition;
                                    advanceTutorial(1);
                                }
                            } else if ((keysPressed & 0x100000) != 0 || meterPosition > meterBase + 32) {
                                changeMode(3);
                                meterPower = meterPosition;
                                if (club != 16) {
                                    // Club 16 does not mirror the meter, so the accuracy phase
                                    // starts from where the power was locked.
                                    meterPosition = (meterBase + 32 << 1) - meterPosition;
                                }
                                break playLogic;
                            }
                        } else if (mode == 3 && guidedSwing && meterPosition >= meterBase + 32 << 1) {
                            advanceTutorial(1);
                            mode = 1;
                            // The tutorial resets the meter to just below the sweet spot,
                            // 2*(meterBase+32) - 2, and returns to state 1 so the accuracy stroke
                            // can be retried.
                            meterPosition = (meterBase + 32 << 1) - 2;
                        }
                        if (tutorialActive && mode == 1) {
                            if ((tutorialFlags & 0x40) != 0) {
                                // The tutorial pointer moves halfway toward its target each tick,
                                // then snaps onto it within 5 pixels. Without the snap it would
                                // never reach the target exactly, because halving stalls.
                                pointerX = pointerX + 240 >> 1;
                                pointerY = pointerY + 128 >> 1;
                                if (absValue(pointerX - 240) < 5 && absValue(pointerY - 128) < 5) {
                                    pointerX = 240;
                                    pointerY = 128;
                                    advanceTutorial(1);
                                }
                                break playLogic;
                            }
                            if ((tutorialFlags & 0x800) != 0) {
                                pointerX = pointerX + 168 >> 1;
                                pointerY = pointerY + 290 >> 1;
                                if (absValue(pointerX - 168) < 5 && absValue(pointerY - 290) < 5) {
                                    configureSwingMeter();
                                    advanceTutorial(1);
                                }
                                break playLogic;
                            }
                        }
                        if ((tutorialFlags & 2) != 0) {
                            // The panel slides in 2 units per tick from a negative offset; the
                            // tutorial advances when it reaches exactly 0, so the offset must stay
                            // even.
                            if ((panelOffset += 2) == 0) {
                                advanceTutorial(1);
                            }
                        } else if ((tutorialFlags & 4) != 0) {
                            // The panel slides out until offset 16. On the last tutorial step
                            // (0x100000) the tutorial ends; otherwise the message is cleared and a
                            // random tip from 0..4 is chosen.
                            if ((panelOffset += 2) == 16) {
                                if ((tutorialFlags & 0x100000) != 0) {
                                    finishTutorial();
                                } else {
                                    lastStepId = -1;
                                    messageLines = null;
                                    messageVariant = (byte) nextRandom(5);
                                    advanceTutorial(1);
                                }
                            }
                        } else if ((tutorialFlags & 0x40000000) != 0) {
                            advanceTutorial(-4);
                        } else if ((tutorialFlags & 0x80000) != 0) {
                            // On the final step, key bit 1 starts the closing slide, and select
                            // moves to the next step instead.
                            if ((tutorialFlags & 0x100000) != 0 && (keysPressed & 1) != 0) {
                                tutorialFlags |= 4;
                            } else if ((keysPressed & 0x100000) != 0) {
                                advanceTutorial(1);
                            }
                        } else if ((tutorialFlags & 0x80) != 0) {
                            if ((keysPressed & 0x100000) != 0) {
                                changeMode(2);
                                advanceTutorial(1);
                            }
                        } else if ((tutorialFlags & 0x10000000) != 0) {
                            if ((keysPressed & 0x100000) != 0) {
                                changeMode(3);
                                advanceTutorial(1);
                            }
                        } else if ((tutorialFlags & 0x20000000) != 0 && (keysPressed & 0x100000) != 0) {
                            advanceTutorial(1);
                        }
                        if (mode != 10 && mode != 8) {
                            // Result panels for states 7, 24 and 30 slide from either side toward
                            // 16; an offset of exactly 0 stays put until select starts it with
                            // offset 2.
                            if (mode == 7 || mode == 24 || mode == 30) {
                                if (panelOffset < 0) {
                                    panelOffset += 2;
                                } else if (panelOffset > 0) {
                                    panelOffset += 2;
                                }
                                if (panelOffset == 16) {
                                    messageLines = null;
                                    if (mode == 7) {
                                        // With no pending result state 7 goes to 5 and scores the
                                        // shot; otherwise state 7 is entered again.
                                        if (dialogTimer == -1) {
                                            changeMode(5);
                                        } else {
                                            changeMode(7);
                                        }
                                    } else if (mode == 30) {
                                        changeMode(0);
                                    } else {
                                        // End of hole: all sounds and music are stopped, and the
                                        // queued and current tracks are cleared so nothing
                                        // resumes, before the result jingle plays.
                                        setSoftLabels(-1, 9);
                                        stateTimer = 0;
                                        mode = 6;
                                        stopAllSounds();
                                        currentTrack = -1;
                                        lastSoundId = -1;
                                        resultSound = -1;
                                        playSound(roundResult > 0 ? 335 : 331, 0, 1);
                                    }
                                } else if ((keysPressed & 0x100000) != 0 && panelOffset < 2) {
                                    panelOffset = 2;
                                }
                            }
                        } else {
                            if (panelOffset < 0) {
                                panelOffset += 2;
                            } else if (panelOffset > 0) {
                                panelOffset += 2;
                            }
                            if (mode == 10) {
                                if (panelOffset == 16) {
                                    messageLines = null;
                                    chooseClub();
                                    startLoadStage(10);
                                } else if (panelOffset == 0 && (keysPressed & 0x100020) != 0) {
                                    panelOffset = 2;
                                }
                            } else if (mode == 8) {
                                // While the drop prompt is shown, the ball is held at the last
                                // lie.
                                ballX = lieX;
                                ballY = lieY;
                                if (panelOffset == 16) {
                                    messageLines = null;
                                    if (useDropPoint) {
                                        ballX = dropX;
                                        ballY = dropY;
                                    } else {
                                        ballX = lieX;
                                        ballY = lieY;
                                    }
                                    lieX = ballX;
                                    lieY = ballY;
                                    lieLevel = (byte) ballLie;
                                    // Aim, pin bearing and camera are all reset to face the hole
                                    // from the new ball position.
                                    aimAngle = pinAngle = computeAim(ballX, ballY);
                                    camAngle = pinAngle;
                                    camX = ballX;
                                    camY = ballY;
                                    if (backdropStep != -2) {
                                        clearBackdropTranslate();
                                    }
                                    backdropStep = 0;
                                    renderBackdropStep();
                                    chooseClub();
                                    startLoadStage(10);
                                } else if ((keysPressed & 0x3100000) != 0) {
                                    panelOffset = 2;
                                    if ((keysPressed & 0x2000000) != 0) {
                                        useDropPoint = true;
                                    } else {
                                        useDropPoint = false;
                                    }
                                }
                            }
                        }
                        if (messageLines != null) {
                            scrollText(messageLines.length, frameMs);
                        } else {
                            switch (mode) {
                                case 0:
                                    if (idleAnimFrame > 0 && idleAnimFrame <= 120) {
                                        // The idle animation moves by 128*frameMs/400 per tick,
                                        // which is 32 at 100 ms, so a half cycle lasts 400 ms.
                                        // Type 0 holds at 128, and other types continue into the
                                        // negative half.
                                        if ((idleAnimFrame = (int) (idleAnimFrame + 128L * frameMs / 400L)) >= 128) {
                                            idleAnimFrame = idleAnimType != 0 ? -128 : 128;
                                        }
                                    } else if (idleAnimFrame < 0
                                            && (idleAnimFrame = (int) (idleAnimFrame + 128L * frameMs / 400L)) >= 0) {
                                        idleAnimFrame = 0;
                                        // Type 2 is followed by type 3 once its cycle ends.
                                        if (idleAnimType == 2) {
                                            idleAnimType = 3;
                                            idleAnimFrame = 8;
                                        }
                                    }
                                    // A new random idle animation, type 1 or 2, starts after a
                                    // random delay of 2000 to 3999 ms.
                                    if (idleAnimFrame == 0 && (idleAnimDelay = (int) (idleAnimDelay - frameMs)) < 0) {
                                        idleAnimType = 1 + nextRandom(2);
                                        idleAnimFrame = 8;
                                        idleAnimDelay = 2000 + nextRandom(2000);
                                    }
                                    if ((keysPressed & 0x100000) != 0) {
                                        changeMode(1);
                                        break;
                                    }
                                    // Aiming is free in normal camera modes. In mode -2 it is
                                    // limited to ±368 units around backdropAngle, and past that limit
                                    // the camera returns to mode 0 and is re-aimed.
                                    if (aimAngle >= backdropAngle - 368 && aimAngle <= backdropAngle + 368 || backdropStep != -2) {
                                        if ((keysHeld & 0x10000) != 0) {
                                            aimAngle -= 16;
                                        } else if ((keysHeld & 0x20000) != 0) {
                                            aimAngle += 16;
                                        }
                                        if (terrainType != 8) {
                                            int step;
                                            if ((step = ((keysPressed & 0x80000) != 0 ? 1 : 0)
                                                    - ((keysPressed & 0x40000) != 0 ? 1 : 0)) != 0) {
                                                // clubs 1, 3 and 5 are skipped
                                                while ((club = (byte) ((club + 17 + step) % 17)) == 1
                                                        || club == 3 || club == 5) {}
                                            }
                                            // Club 16 has only shot type 0; for other clubs the
                                            // key cycles shot types 0..4.
                                            if (club != 16 && (keysPressed & 0x800) != 0 && ++shotType >= 5) {
                                                shotType = 0;
                                            }
                                        }
                                        // Wind direction drifts randomly by -1, 0 or +1 each tick.
                                        wind[1] += (nextRandom(384) >> 7) - 1;
                                        break;
                                    }
                                    backdropStep = 0;
                                    camAngle = pinAngle = aimAngle;
                                    startLoadStage(10);
                                    break;
                                case 1:
                                    // The swing can only start once the pointer has arrived
                                    // exactly at its rest point, 168,290.
                                    if ((keysPressed & 0x100000) != 0 && pointerX == 168 && pointerY == 290) {
                                        changeMode(2);
                                        break;
                                    }
                                    // This mask is every key bit except the two softkeys; any
                                    // other key cancels the address and returns to aiming.
                                    if ((keysPressed & 0xfcffffff) != 0) {
                                        changeMode(0);
                                    }
                                    break;
                                case 3:
                                    {
                                        // The accuracy window scales with accuracyWindow: 180 gives
                                        // 256 units on each side of the centre, and 90 gives 128.
                                        int window = (accuracyWindow << 8) / 180;
                                        if (meterPosition > (meterBase + 32 << 1) - window
                                                && ((keysPressed & 0x100000) != 0
                                                        || meterPosition >= (meterBase + 32 << 1) + window)) {
                                            sideSpin = meterPosition - (meterBase + 32 << 1);
                                            // Side spin is the meter's offset from centre scaled
                                            // to the window, times spinFactor. For example, offset
                                            // 64 in a 256 window with spinFactor 10 gives 2.
                                            sideSpin = (sideSpin << 8) * spinFactor / window >> 8;
                                            meterPosition = meterPower;
                                            if (club != 16) {
                                                if (shotType == 1) {
                                                    // Shot types 1, 2 and 4 cut power to 200/256,
                                                    // 170/256 and 1/2. Type 3 keeps full power and is
                                                    // only counted.
                                                    meterPosition = meterPower * 200 >> 8;
                                                    statCounters[24]++;
                                                } else if (shotType == 2) {
                                                    meterPosition = meterPower * 170 >> 8;
                                                    statCounters[25]++;
                                                } else if (shotType == 4) {
                                                    meterPosition = meterPower >> 1;
                                                    statCounters[23]++;
                                                } else if (shotType == 3) {
                                                    statCounters[26]++;
                                                }
                                            }
                                            if (sideSpin > 0) {
                                                statCounters[22]++;
                                            } else if (sideSpin < 0) {
                                                statCounters[21]++;
                                            } else {
                                                statCounters[20]++;
                                            }
                                            changeMode(4);
                                        }
                                        break;
                                    }
                                case 4:
                                    {
                                        if (swingFrame < 18) {
                                            swingFrame = animTick % 19;
                                        }
                                        // Results are checked once the ball has stopped after a
                                        // minimum of 4 or 6 frames, so a ball still at rest on its
                                        // first frame is not read as landed.
                                        if (animTick > (shotType == 4 ? 4 : 6) && !stepSimulation()) {
                                            panelSlide = 0;
                                            if (choice == 3) {
                                                panelPicture = 5;
                                            } else if (choice == 2) {
                                                panelPicture = 6;
                                            } else if (choice == 0 || choice == 5 || choice == -2) {
                                                panelPicture = 7;
                                            }
                                            if (ballX == holeX && ballY == holeY || panelPicture != 0) {
                                                changeMode(11);
                                                swingFrame = 0;
                                                break;
                                            }
                                            swingFrame = 0;
                                            changeMode(12);
                                        }
                                        break;
                                    }
                                case 5:
                                    {
                                        // The stroke is counted first. The hazard and drop
                                        // branches then leave it counted and return here later
                                        // with practiceMode set, where a choice may take it back.
                                        strokes[holeIndex]++;
                                        statCounters[28]++;
                                        if (terrainType == -2 && practiceMode < 0 && !tutorialActive) {
                                            changeMode(10);
                                            break;
                                        }
                                        if (terrainType == 3 && practiceMode < 0) {
                                            changeMode(8);
                                            break;
                                        }
                                        int shotDistance;
                                        // statCounters[12] holds the longest shot measured from the lie.
                                        if ((shotDistance = approximateDistance(lieX - ballX, lieY - ballY)) > statCounters[12]) {
                                            statCounters[12] = shotDistance;
                                        }
                                        boolean moved = false;
                                        int nextClub = -1;
                                        if (tutorialActive) {
                                            moved = true;
                                            if ((tutorialFlags & 0x1000) != 0) {
                                                if (terrainType == 1) {
                                                    advanceTutorial(5);
                                                    // Each tutorial stage either advances and moves the
                                                    // ball to the next stage's fixed spot, or steps
                                                    // back, uncounts the stroke and replaces the ball
                                                    // for a retry.
                                                    ballX = 16406;
                                                    ballY = 4636;
                                                    nextClub = 8;
                                                    terrainType = 5;
                                                    ballLie = computeLie(ballElevation >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    swingFrame = 0;
                                                    strokes[holeIndex]--;
                                                    ballX = teeX;
                                                    ballY = teeY;
                                                    ballLie = 100;
                                                }
                                            } else if ((tutorialFlags & 0x4000) != 0) {
                                                if (terrainType == 1) {
                                                    advanceTutorial(5);
                                                    ballX = 48187;
                                                    ballY = 10293;
                                                    terrainType = 8;
                                                    ballLie = computeLie(ballElevation >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    strokes[holeIndex]--;
                                                    ballX = 16406;
                                                    ballY = 4636;
                                                    nextClub = 8;
                                                    terrainType = 5;
                                                    ballLie = computeLie(ballElevation >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x2000) != 0) {
                                                if (terrainType == 8 && shotType == 2) {
                                                    advanceTutorial(5);
                                                    ballX = 43313;
                                                    ballY = 13191;
                                                    nextClub = 14;
                                                    terrainType = 1;
                                                    ballLie = computeLie(ballElevation >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    strokes[holeIndex]--;
                                                    ballX = 48187;
                                                    ballY = 10293;
                                                    terrainType = 8;
                                                    ballLie = computeLie(ballElevation >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x8000) != 0) {
                                                if (terrainType == 8 && shotType == 3) {
                                                    advanceTutorial(5);
                                                    ballX = 50428;
                                                    ballY = 12261;
                                                    nextClub = 11;
                                                    terrainType = 11;
                                                    ballLie = computeLie(ballElevation >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    strokes[holeIndex]--;
                                                    ballX = 43313;
                                                    ballY = 13191;
                                                    nextClub = 14;
                                                    terrainType = 1;
                                                    ballLie = computeLie(ballElevation >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x10000) != 0) {
                                                if (terrainType == 8 && shotType == 4) {
                                                    advanceTutorial(5);
                                                    ballX = 48393;
                                                    ballY = 14899;
                                                    terrainType = 8;
                                                    ballLie = computeLie(ballElevation >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    strokes[holeIndex]--;
                                                    ballX = 50428;
                                                    ballY = 12261;
                                                    nextClub = 11;
                                                    terrainType = 11;
                                                    ballLie = computeLie(ballElevation >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x20000) != 0) {
                                                if (ballX == holeX && ballY == holeY) {
                                                    advanceTutorial(5);
                                                    break;
                                                }
                                                advanceTutorial(1);
                                                strokes[holeIndex]--;
                                                ballX = 48393;
                                                ballY = 14899;
                                                terrainType = 8;
                                                ballLie = computeLie(ballElevation >> 8);
                                            }
                                        } else if (practiceMode >= 0) {
                                            moved = true;
                                            hitFlag = 0;
                                            if (practiceMode == 0) {
                                                strokes[holeIndex]--;
                                                ballX = teeX;
                                                ballY = teeY;
                                                ballLie = 100;
                                            }
                                            if (practiceMode == 1) {
                                                strokes[holeIndex]--;
                                                respawnNear();
                                            }
                                            if (practiceMode == 2) {
                                                strokes[holeIndex]--;
                                                respawnOnTarget();
                                            }
                                        }
                                        // courses[level] stores hole numbers from index 2, and they
                                        // start at 1, so the par index is the hole number minus 1.
                                        byte par = pars[courses[level][holeIndex + 2] - 1];
                                        short holeStrokes = strokes[holeIndex];
                                        if (ballX == holeX && ballY == holeY) {
                                            statCounters[3]++;
                                            if (holeStrokes == 1) {
                                                statCounters[14]++;
                                            }
                                            int underPar;
                                            // underPar is par minus strokes, so 0 is par, 1 is one
                                            // under and so on; 4 or more under all go into
                                            // statCounters[8].
                                            if ((underPar = par - holeStrokes) >= 0) {
                                                switch (underPar) {
                                                    case 0:
                                                        statCounters[4]++;
                                                        break;
                                                    case 1:
                                                        statCounters[5]++;
                                                        break;
                                                    case 2:
                                                        statCounters[6]++;
                                                        break;
                                                    case 3:
                                                        statCounters[7]++;
                                                        break;
                                                    default:
                                                        statCounters[8]++;
                                                        break;
                                                }
                                            } else {
                                                // Over par: -1 goes to statCounters[9], -2 to statCounters[10],
                                                // and worse to statCounters[11].
                                                switch (underPar) {
                                                    case -2:
                                                        statCounters[10]++;
                                                        break;
                                                    case -1:
                                                        statCounters[9]++;
                                                        break;
                                                    default:
                                                        statCounters[11]++;
                                                        break;
                                                }
                                            }
                                            // statCounters[13] records the longest holed shot with club
                                            // 16.
                                            if (club == 16 && shotDistance > statCounters[13]) {
                                                statCounters[13] = shotDistance;
                                            }
                                            changeMode(6);
                                            break;
                                        }
                                        // Reaching terrain 8 within par-2 strokes sets
                                        // greenInRegulation.
                                        if (terrainType == 8 && holeStrokes <= par - 2) {
                                            greenInRegulation = 1;
                                        }
                                        if (terrainType == 2) {
                                            statCounters[18]++;
                                        }
                                        lieX = ballX;
                                        lieY = ballY;
                                        lieLevel = (byte) ballLie;
                                        aimAngle = pinAngle = computeAim(ballX, ballY);
                                        camAngle = pinAngle;
                                        camX = ballX;
                                        camY = ballY;
                                        // The camera is reset only when the ball was moved by the
                                        // tutorial or a penalty rather than by the shot itself.
                                        if (moved) {
                                            if (backdropStep != -2) {
                                                clearBackdropTranslate();
                                            }
                                            backdropStep = 0;
                                            renderBackdropStep();
                                        }
                                        chooseClub();
                                        // The tutorial's club is applied after chooseClub, so it
                                        // overrides whatever club chooseClub chose.
                                        if (nextClub != -1) {
                                            club = (byte) nextClub;
                                        }
                                        startLoadStage(10);
                                        break;
                                    }
                                case 6:
                                case 29:
                                    {
                                        // Scroll positions are kept in 1/256 pixel units. Each
                                        // held tick moves half a column or half a line, and the
                                        // position is held between 0 and (content-view)*256.
                                        int step = measureText(fontSize, "00") + 4;
                                        if (scorecardWidth > scorecardViewWidth) {
                                            if ((keysHeld & 0x10000) != 0 && scrollX > 0) {
                                                scrollX -= step << 7;
                                            } else if ((keysHeld & 0x20000) != 0) {
                                                scrollX += step << 7;
                                            }
                                            if (scrollX < 0) {
                                                scrollX = 0;
                                            }
                                            if (scrollX > scorecardWidth - scorecardViewWidth << 8) {
                                                scrollX = scorecardWidth - scorecardViewWidth << 8;
                                            }
                                        }
                                        if (scorecardHeight > scorecardViewHeight) {
                                            if ((keysHeld & 0x40000) != 0 && scrollY > 0) {
                                                scrollY -= lineHeight << 7;
                                            } else if ((keysHeld & 0x80000) != 0) {
                                                scrollY += lineHeight << 7;
                                            }
                                            if (scrollY < 0) {
                                                scrollY = 0;
                                            }
                                            if (scrollY > scorecardHeight - scorecardViewHeight << 8) {
                                                scrollY = scorecardHeight - scorecardViewHeight << 8;
                                            }
                                        }
                                        // blinkTimer runs from -5000 to 5000 ms and wraps, so its
                                        // sign can drive a blink of about 5 seconds on and 5
                                        // seconds off.
                                        if ((blinkTimer = (int) (blinkTimer + frameMs)) > 5000) {
                                            blinkTimer = -5000;
                                        }
                                        if ((keysPressed & 0x1100400) != 0) {
                                            labelNames = null;
                                            startLoadStage(11);
                                        }
                                        break;
                                    }
                                case 11:
                                    if (animTick > 4) {
                                        changeMode(12);
                                        // Every result except code 4 sets panelSlide to 5.
                                        if (panelPicture != 4) {
                                            panelSlide = 5;
                                        }
                                    }
                                    break;
                                case 12:
                                    if (swingFrame < 3) {
                                        swingFrame = animTick % 4;
                                    }
                                    if (animTick > 20) {
                                        // The tutorial skips the result panel (state 7) and scores
                                        // the shot directly.
                                        changeMode(tutorialActive ? 5 : 7);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // A softkey opens the pause menu (state 25), except on the scorecard and the
                    // drop prompt, which use the softkeys themselves.
                    if ((keysPressed & 0x3000000) != 0 && mode != 6 && mode != 8) {
                        changeScene(25, 256);
                    }
                    // A pending event or the hint key while aiming opens the hint screen once. It
                    // is suppressed while a penalty choice is active, and the event flag is
                    // cleared either way.
                    if (mode == 0 && ((cheatFlags & 1) != 0 || hintState == 1 && (keysPressed & 0x400) != 0)) {
                        if (practiceMode < 0) {
                            changeScene(27, 256);
                        }
                        cheatFlags = 0;
                        hintState = 1;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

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
        // Pause flag bit 16 replaces the whole screen with centred text lines. If dialogLines is null,
        // only the black fill is drawn.
        if ((pauseFlags & 16) != 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 352, 416);
            int h = fontHeight(fontSize);
            for (int i = 0; dialogLines != null && i < dialogLines.length; i++)
                drawText(graphics, dialogLines[i], 176, (416 - dialogLines.length * h >> 1) + i * h, 3, -1);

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
                drawSpriteAligned(graphics, splashSprite, 0, 0, 176, 208, 3);
                break;

            case 12: // 12
                drawPlayScreen(graphics);
                break;

            case 4: // 4
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 352, 416);
                drawSpriteAligned(graphics, splashSprite, 0, 0, 176, 208, 3);
                break;

            case 6: // 6
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 352, 416);
                break;

                
            case 5: // 5
                int y = 0;
                lineHeight = fontHeight(fontSize);
                // Menus 4, 25 and 27 draw their plain items as stretched rows that run past the
                // right screen edge.
                boolean fullWidth = menuId == 4 || menuId == 25 || menuId == 27;
                
                // Draw header/background panel for selected menus
                if (menuId == 25 || menuId == 27 || menuId == 26)
                {
                    // draw full panel background
                    drawPlayScreen(graphics);
                    // These menus draw the scene behind them, and content begins 22 pixels down
                    // instead of under a banner.
                    y += 22;
                }
                else
                {
                // clear screen to background color
                graphics.setColor(8169964);
                graphics.fillRect(0, 0, 352, 416);
                
                // draw title/banner if currentMenu present
                if (currentMenu != null && currentMenu[2] != 2 && spriteIds[9] != 0)
                {
                    drawSpriteFrame(graphics, spriteIds[9], 0, 176, 6, 17);
                    // The banner adds a 6-pixel gap above and below its own height to the running
                    // y.
                    y += 6 + getBorderHeight(spriteIds[9]) + 6;
                }
                }
                // The currentMenu layout as read here: index 2 holds the section type. Records start at
                // index 3. Each record's first word holds its kind in the top byte and its own
                // length in the low byte, and pos advances by that length. A record whose low byte
                // is 0 would never advance the loop.
                if (currentMenu != null)
                {
                    // first pass: find which scroll arrows the section needs
                    boolean showRightArrow = false;
                    boolean showLeftArrow = false;
                    // This first pass must finish before the drawing pass, because the arrows are
                    // drawn with the 0x01000000 header record. That record may come before the
                    // 0x04000000 records that decide them.
                    for (int pos = 3; pos < currentMenu.length; pos += currentMenu[pos] & 0xff)
                    {
                        if ((currentMenu[pos] & 0xff000000) == 67108864)
                        {
                            // For a 0x04000000 record, a value of 1 in the second word means
                            // content continues to the right. Any other value means it continues
                            // to the left.
                            if (currentMenu[pos + 1] == 1)
                                showRightArrow = true;
                            else
                                showLeftArrow = true;
                        }
                    }
                    // itemIndex counts every record, including non-selectable ones. selectedItem
                    // is compared against this same count.
                    int itemIndex = 0;
                    // main section rendering loop - iterate commands inside currentMenu
                    for (int pos = 3; pos < currentMenu.length; pos += currentMenu[pos] & 0xff)
                    {
                        int advance = 0;

                        // The section backdrop is drawn only once, before the first record, so all
                        // record content lands on top of it.
                        if (itemIndex == 0)
                        {
                            // draw background panel behind section based on section type
                            if (currentMenu[2] == 4)
                                drawPanel(graphics, 24, 89, 304, 260, 26);
                            else if (currentMenu[2] == 5)
                            {
                                // Type 5 sections use a box that is four text lines plus 48 pixels
                                // tall, centred vertically.
                                int panelHeight = 4 * lineHeight + 48;
                                drawPanel(graphics, 24, 416 - panelHeight >> 1, 304, panelHeight, 26);
                            }
                        }
                        switch (currentMenu[pos] & 0xff000000)
                        {
                        default:
                            break;

                        case 33554432: // 0x02000000
                        {
                            // Menu 20's record -1002 shows operatorLogo when it is loaded. Otherwise
                            // it falls back to the label text. If neither exists, it draws nothing
                            // and does not advance.
                            if (menuId == 20 && currentMenu[pos + 1] == -1002)
                            {
                                if (operatorLogo != null)
                                {
                                    graphics.drawImage(operatorLogo, 352 - operatorLogo.getWidth() >> 1, y, 20);
                                    advance = operatorLogo.getHeight();
                                }
                                else if (labels[currentMenu[pos + 2]] != null)
                                {
                                    advance = labels[currentMenu[pos + 2]].length * lineHeight + 1;
                                    drawTextLines(graphics, labels[currentMenu[pos + 2]], 176, y, 17, lineHeight);
                                }
                            }
                            else
                            {
                                advance = labels[currentMenu[pos + 2]].length * lineHeight + 1;
                                if (currentMenu[2] == 5)
                                {
                                    int panelHeight = 4 * lineHeight + 48;
                                    // In type 5 sections the text is centred both in the screen
                                    // and inside the panel drawn for itemIndex 0, which has the
                                    // same height. The running y is overwritten here.
                                    y = (416 - panelHeight >> 1) + (panelHeight - advance >> 1); 
                                }
                                drawTextLines(graphics, labels[currentMenu[pos + 2]], 176, y, 17, lineHeight);
                            }
                        }
                        break;

                        case 16777216: // 0x01000000
                        {
                            // The fourth word packs two values. The low byte is a frame style,
                            // where 255 means no header frame. The next byte is passed to
                            // drawTabStrip.
                            int selectedTab = currentMenu[pos + 3] & 0xff;
                            int tabIcon = currentMenu[pos + 3] >> 8 & 0xff;
                            if (selectedTab != 255)
                            {
                                // The header frame always sits at y 22, whatever was drawn before
                                // it.
                                y = 22;
                                advance = drawTabStrip(graphics, null, tabIcon, 16, y, selectedTab, 5);
                                if (showRightArrow)
                                    drawSpriteAligned(graphics, spriteIds[32], 0, 7, 351 - absValue(animTick % 6 - 3), 37, 10);
                                if (showLeftArrow)
                                    drawSpriteAligned(graphics, spriteIds[32], 0, 3, 335 + absValue(animTick % 6 - 3), 37, 10);
                            }
                            if (currentMenu[2] == 2)
                            {
                                drawPanel(graphics, 12, 60, 328, 300, 26);
                                y = 72;
                                // Menu 14, after action 1310720 or 2097152, shows the string 247 +
                                // level instead of the record's label. Menu 13 shows no caption at
                                // all.
                                if (menuId == 14 && (cardCommand == 1310720 || cardCommand == 2097152))
                                    drawText(graphics, getText(247 + level), 28, y, 20, -1);
                                else if (menuId != 13)
                                    drawText(graphics, labels[currentMenu[pos + 2]][0], 28, y, 20, -1);
                                advance = lineHeight + 1;
                            }
                        }
                        break;

                        case 50331648: // 0x03000000
                        {

                            // Bits 8 to 23 of the record word choose the option style. They are
                            // tested in order, so the first matching bit wins.
                            int flags = currentMenu[pos] & 0xffff00;
                            int labelY = y + 15;
                            // The fourth word's low 16 bits select a bit in saveFlags. That bit
                            // decides whether the option shows string 12 or string 13.
                            int enabled = (saveFlags & 1 << (currentMenu[pos + 3] & 0xffff)) == 0 ? 0 : 1;
                            String stateText = enabled == 1 ? getText(12) : getText(13);
                            String label = labels[currentMenu[pos + 2]][0];
                            if ((flags & 0xb000) != 0)
                            {
                                // on/off option
                                drawTabStrip(graphics, stateText, -1, 176, y, 1 - enabled, 2);
                                advance = 34;
                                drawTiledRow(graphics, 16, y, 160, itemIndex == selectedItem, false);
                                drawText(graphics, label, 96, labelY, 3, -1);
                                if (itemIndex == selectedItem)
                                {
                                    drawSpriteAligned(graphics, spriteIds[32], 0, 7, 166 - absValue(animTick % 6 - 3), y + 15, 10);
                                    drawSpriteAligned(graphics, spriteIds[32], 0, 3, 26 + absValue(animTick % 6 - 3), y + 15, 6);
                                }
                            }
                            else if ((flags & 0x200) != 0)
                            {
                                // The selection word packs a toggle in bit 8 and a 0-based number
                                // in its low byte. The number is shown 1-based.
                                int toggle = golferChoice >> 8 & 1;
                                drawTabStrip(graphics, getText(toggle + 47), -1, 176, y, toggle, 2);
                                advance = 34;
                                drawTiledRow(graphics, 16, y, 164, itemIndex == selectedItem, false);
                                drawText(graphics, label, 98, labelY, 3, -1);
                                if (itemIndex == selectedItem)
                                {
                                    drawSpriteAligned(graphics, spriteIds[32], 0, 7, 170 - absValue(animTick % 6 - 3), y + 15, 10);
                                    drawSpriteAligned(graphics, spriteIds[32], 0, 3, 26 + absValue(animTick % 6 - 3), y + 15, 6);
                                }
                            }
                            else if ((flags & 0x400) != 0)
                            {
                                int number = golferChoice & 0xff;
                                // The frame style cycles through 0 to 2 as the number grows.
                                drawTabStrip(graphics, "" + (number + 1), -1, 176, y, number % 3, 3);
                                advance = 34;
                                drawTiledRow(graphics, 16, y, 164, itemIndex == selectedItem, false);
                                drawText(graphics, label, 98, labelY, 3, -1);
                                if (itemIndex == selectedItem)
                                {
                                    drawSpriteAligned(graphics, spriteIds[32], 0, 7, 170 - absValue(animTick % 6 - 3), y + 15, 10);
                                    drawSpriteAligned(graphics, spriteIds[32], 0, 3, 26 + absValue(animTick % 6 - 3), y + 15, 6);
                                }
                            }
                            else if ((flags & 0x10000) != 0)
                            {

                                // signed numeric value
                                drawTabStrip(graphics, (secondRowValue > 0 ? "+" : "") + secondRowValue, -1, 176, y, 0, 1);
                                advance = 34;
                                drawTiledRow(graphics, 16, y, 160, itemIndex == selectedItem, false);
                                drawText(graphics, label, 96, labelY, 3, -1);
                                if (itemIndex == selectedItem)
                                {
                                drawSpriteAligned(graphics, spriteIds[32], 0, 7, 166 - absValue(animTick % 6 - 3), y + 15, 10);
                                drawSpriteAligned(graphics, spriteIds[32], 0, 3, 26 + absValue(animTick % 6 - 3), y + 15, 6);
                                }
                            }
                            else if ((flags & 0x20000) != 0)
                            {

                                // signed numeric value
                                drawTabStrip(graphics, (thirdRowValue > 0 ? "+" : "") + thirdRowValue, -1, 176, y, 0, 1);
                                advance = 34;
                                drawTiledRow(graphics, 16, y, 160, itemIndex == selectedItem, false);
                                drawText(graphics, label, 96, labelY, 3, -1);

                                if (itemIndex == selectedItem)
                                {
                                drawSpriteAligned(graphics, spriteIds[32], 0, 7, 166 - absValue(animTick % 6 - 3), y + 15, 10);
                                drawSpriteAligned(graphics, spriteIds[32], 0, 3, 26 + absValue(animTick % 6 - 3), y + 15, 6);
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
                                drawTabStrip(graphics, null, -1, 176, y, 0, 0);
                                advance = 34;
                                drawTiledRow(graphics, 16, y, 160, itemIndex == selectedItem, false);
                                drawText(graphics, label, 96, labelY, 3, -1);
                                int totalWidth = 0;
                                int spaceWidth = charWidth(fontSize, ' ');
                                // first pass measures the text, second pass draws it centred
                                for (int pass = 0; pass < 2; pass++)
                                {
                                    if (pass == 1)
                                        x -= totalWidth >> 1;
                                    // This assumes playerName holds at least 7 characters and
                                    // cursorPos lies in 0 to 6.
                                    for (int charIdx = 0; charIdx < 7; charIdx++)
                                    {
                                        int charWidth = charWidth(fontSize, playerName[charIdx]);
                                        if (pass == 0)
                                        {
                                            totalWidth += charWidth;
                                            continue;
                                        }
                                        if (charIdx != cursorPos)
                                            graphics.setColor(8169964);
                                        else
                                            graphics.setColor(-1);
                                        if (playerName[charIdx] != ' ')
                                            drawText(graphics, null, playerName, charIdx, 1, x, textY, 20, -1);
                                        else if (charIdx == cursorPos && (animTick & 3) < 2 || charIdx != cursorPos)
                                            graphics.drawLine(x + 1, textY + lineHeight, (x + spaceWidth) - 2, textY + lineHeight);
                                        // (animTick & 3) < 2 makes the cursor underline blink on
                                        // for 2 ticks and off for 2.
                                        if (charIdx == cursorPos && (animTick & 3) < 2)
                                            graphics.drawLine(x, textY + lineHeight, (x + charWidth) - 2, textY + lineHeight);
                                        if (charIdx == cursorPos)
                                        {
                                            drawSpriteAligned(graphics, spriteIds[32], 0, 0, x + (charWidth + 1 >> 1) - 1, textY - 3, 33);
                                            drawSpriteAligned(graphics, spriteIds[32], 0, 6, x + (charWidth + 1 >> 1) - 1, y + 34 - 1, 17);
                                        }
                                        if (charIdx == 0 && cursorPos > 0)
                                            drawSpriteAligned(graphics, spriteIds[32], 0, 3, x - 3, textY + (lineHeight >> 1), 10);
                                        // The right arrow appears only when the first letter is
                                        // filled in. This keeps the cursor from moving past an
                                        // empty name start.
                                        if (charIdx == 6 && cursorPos < 6 && playerName[0] != ' ')
                                            drawSpriteAligned(graphics, spriteIds[32], 0, 7, x + charWidth + 2, textY + (lineHeight >> 1), 6);
                                        x += charWidth;
                                    }

                                }

                            }
                            else
                            {

                                // plain menu item
                                drawTiledRow(graphics, 16, y, 320, itemIndex == selectedItem, fullWidth);
                                advance = 36;
                                drawText(graphics, labels[currentMenu[pos + 2]][0], 176, y + 15, 3, -1);
                            }
                        }
                        break;

                        case 83886080: // 0x05000000
                        {
                            if ((currentMenu[pos] & 0x1000) != 0)
                            {
                                drawSpriteFrame(graphics, spriteIds[34], 0, 28, y, 20);
                                y += 99;
                                drawText(graphics, labels[currentMenu[pos + 2]][0], 28, y, 20, -1);
                                y += 24;
                                int boxHeight = lineHeight * 3 + 48;
                                drawListBox(graphics, 32, y, 288, boxHeight, -1, true);
                                y += 24 + lineHeight + boxHeight;
                            }
                            else if ((currentMenu[pos] & 0x2000) != 0)
                            {
                                drawSpriteFrame(graphics, spriteIds[34], 0, 28, y, 20);
                                y += 99;
                                drawText(graphics, entries[listIndex][1], 28, y, 20, -1);
                                y += 24;
                                int boxHeight = lineHeight * 3 + 48;
                                drawListBox(graphics, 32, y, 288, boxHeight, -1, false);
                                y += 24 + lineHeight + boxHeight;
                            }
                            else if ((currentMenu[pos] & 0x20000) != 0)
                            {
                                drawSpriteFrame(graphics, spriteIds[35], 0, 28, y, 20);
                                y += 103;
                                drawListBox(graphics, 32, y, 288, (lineHeight << 2) + 48, -1, true);

                            }
                            else if ((currentMenu[pos] & 0x80000) != 0)
                            {
                                // This box is anchored above y 360 instead of following the
                                // running y.
                                int boxHeight = 1 * lineHeight + 48;
                                drawListBox(graphics, 32, 360 - (boxHeight + 5), 288, boxHeight, -1, true);
                                y += boxHeight;
                            }
                            else if ((currentMenu[pos] & 0x100000) != 0)
                            {
                                drawSpriteFrame(graphics, spriteIds[34], 0, 28, y, 20);
                                y += 123;
                                int boxHeight = lineHeight * 3 + 48;
                                drawListBox(graphics, 32, y, 288, boxHeight, -1, true);
                                y += 24 + lineHeight + boxHeight;
                            }
                            else if ((currentMenu[pos] & 0x4000) != 0)
                            {
                                int rowsHeight = lineHeight << 2;

                                drawText(graphics, getText(43), 32, 72, 20, -1);

                                // highlight the selected cell of the grid
                                int digitWidth = charWidth(fontSize, '0');
                                graphics.setColor(-15309823);
                                // The highlight x uses four digit widths per column, centred on
                                // the width of the first detail line. The y uses one line per row
                                // below a two-line header.
                                graphics.fillRect(32 + calendarColumn * (digitWidth << 2) - 1 + (288 - digitWidth * (calendarRows[0].length() - 1) >> 1), y + calendarRow * lineHeight + 24 + (lineHeight << 1) + 2 - 20, 23, 20);

                                drawCalendarRows(graphics, 32, y, 288);
                                y += rowsHeight;
                            }
                            else if ((currentMenu[pos] & 0x808000) != 0)
                            {
                                boolean isFirst = (currentMenu[pos] & 0x800000) != 0;
                                // activeSlot -1 uses the layout and sprite count given by level. Any
                                // other mode uses entry 12.
                                byte layoutIndex = activeSlot == -1 ? level : 12;
                                int boxY = y;
                                int slideX = 0;
                                int filled = equipment[layoutIndex][isFirst ? 0 : 1];
                                String text[] = labels[currentMenu[pos + 2]];
                                if (bonusPopup != 0)
                                {
                                    // For bonusPopup, bits 16 to 23 name the animated slot: slots 1
                                    // to 4 belong to the first box and 5 to 8 to the second. The
                                    // low byte is the animation phase, and it must be above 1 to
                                    // have any effect.
                                    int slot = bonusPopup >> 16 & 0xff;
                                    if ((isFirst && slot >= 1 && slot <= 4 || !isFirst && slot >= 5 && slot <= 8) && (bonusPopup & 0xff) > 1)
                                    {
                                        if ((bonusPopup & 0xff) < 16)
                                        {
                                            filled--;
                                            text = popupLines;
                                        }
                                        else if ((bonusPopup & 0xff) < 32)
                                        {
                                            // Phases 16 to 31 slide the box out to the right.
                                            // Phases 32 to 47 slide it back. For example, phase 24
                                            // gives (8*352) >> 4 = 176 pixels. Phases 2 to 31 also
                                            // swap in popupLines.
                                            slideX = ((bonusPopup & 0xff) - 16) * 352 >> 4;
                                            filled--;
                                            text = popupLines;
                                        }
                                        else if ((bonusPopup & 0xff) < 48)
                                        {
                                            slideX = (48 - (bonusPopup & 0xff)) * 352 >> 4;
                                            filled--;
                                        }
                                        else if ((bonusPopup & 0xff) > 48 && (bonusPopup >> 1 & 1) == 0)
                                            filled--;
                                    }
                                }
                                drawPanel(graphics, 32 + slideX, boxY, 288, 116, 27);
                                int lineCount = text.length;
                                // This centres the text and the icon row, counted as one extra
                                // line, in the 116-pixel box.
                                boxY += 116 - (lineCount + 1) * lineHeight >> 1;
                                drawTextLines(graphics, text, 32 + slideX + 12, boxY, 20, lineHeight);
                                boxY += lineCount * lineHeight;
                                int iconX = 32 + slideX + 12;
                                for (int n = 0; n < 5; n++)
                                    drawSpriteFrame(graphics, spriteIds[n <= filled ? 72 : 71], 0, iconX + n * 19, boxY, 20);

                                advance = 118;
                            }
                            else if ((currentMenu[pos] & 0x10000) != 0)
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
                                for (int n = 0; n < (activeSlot == -1 ? level : 12); n++)
                                {
                                    drawSpriteFrame(graphics, spriteIds[n + 44], 0, x, y, 36);
                                    x += getBorderWidth(spriteIds[n + 44]);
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
                            if ((currentMenu[pos] & 0x4000) != 0)
                            {
                                // The box is capped at the space left below y, minus the 85 pixels
                                // reserved in this branch, and then centred in that space.
                                boxHeight = min(wanted, 416 - (y + 48) - lineHeight - ((currentMenu[pos] & 0x4000) != 0 ? 85 : 0));
                                y += (416 - (y + 48) - boxHeight >> 1) - 20;

                            }
                            else
                            {
                                boxHeight = lineHeight * 6 + 48;
                                // This bottom-anchored box ends 5 pixels above y 349.
                                y = 349 - boxHeight - 5;
                            }

                            drawListBox(graphics, 32, y, 288, boxHeight, -1, false);

                            if ((currentMenu[pos] & 0x10000) != 0)
                                drawText(graphics, labels[currentMenu[5]][0], 56, y - lineHeight - 1, 20, -1);
                            else
                                drawText(graphics, entries[listIndex][1], 56, y - lineHeight - 1, 20, -1);

                            if ((currentMenu[pos] & 0xa000) != 0)
                            {
                                drawSpriteAligned(graphics, spriteIds[32], 0, 3, 294 + absValue(animTick % 6 - 3), y - 3, 36);
                                drawSpriteAligned(graphics, spriteIds[32], 0, 7, 320 - absValue(animTick % 6 - 3), y - 3, 40);
                            }

                            advance = boxHeight + 6;
                            if ((currentMenu[pos] & 0x4000) != 0)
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

                        int freeHeight = 416 - (122 + getBorderHeight(spriteIds[1]));
                        // golferSprites holds two sprites per number: index (number*2 + toggle). For
                        // example, number 3 with the toggle set gives index 7.
                        int sprite = golferSprites[((golferChoice & 0xff) << 1) + (golferChoice >> 8 & 1)];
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
            drawSpriteFrame(graphics, spriteIds[5], 0, x, 375, 20); // 5 - line
        }
        // draw the bottom-right icon if present
        if (rightSoftLabel != null && rightSoftIcon >= 0)
        {
            // The header icon index must be a valid index into spriteIds and is ignored when
            // negative. It is drawn only while rightSoftLabel is set.
            drawSpriteFrame(graphics, spriteIds[rightSoftIcon], 0, 330, 412, 40);
        }
        // draw the bottom-left icon if present
        if (leftSoftLabel != null && leftSoftIcon >= 0)
        {
            drawSpriteFrame(graphics, spriteIds[leftSoftIcon], 0, 22, 412, 36);
        }
    }

    /**
     * Draws a 52-pixel left cap, then 9-pixel middle tiles, then a right cap whose right edge is
     * at x + width. This assumes the caps are 52 and 63 pixels wide. spriteIds[10..12] are the normal
     * set and spriteIds[13..15] the selected set.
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
        drawSpriteFrame(graphics, spriteIds[base], 0, px, y, 20);
        px += 52;
        // For example, x 16 and width 320 give tiles from x 68 while px < 273. The last tile
        // starts at 266.
        for (; px < (width + x) - 63; px += 9)
            drawSpriteFrame(graphics, spriteIds[base + 1], 0, px, y, 20);

        if (px < 352)
            drawSpriteFrame(graphics, spriteIds[base + 2], 0, (width + x) - 63, y, 20);
    }

	// selectedDay and month are zero based
	private void buildMonthGrid(int selectedDay, int month, int year) {
		int shiftedYear = year;
		int monthNumber = month+1;
		int firstWeekday;
		// A month outside 1..12 gives -1, so no column is ever skipped and the first row starts
		// with day 1 in column 0.
		if(monthNumber<1 || monthNumber>12) {
			firstWeekday = -1;
		} else {
			// months are counted from March, so January and February belong to the previous year
			int shiftedMonth;
			if(monthNumber==1) {
				shiftedMonth = 11;

				--shiftedYear;
			} else if(monthNumber==2) {
				shiftedMonth = 12;

				--shiftedYear;
			} else {
				shiftedMonth = monthNumber-2;
			}
			int century = shiftedYear/100;
			int yearOfCentury = shiftedYear%100;
			// fixed-point form of the month term floor(2.6 * month - 0.2)
			int weekday = (1 + (2662*(shiftedMonth<<10)-205>>20) - (century<<1) + yearOfCentury + (yearOfCentury>>2) + (century>>2))%7;
			// Java's % keeps the sign of the dividend, so the -2*century term can leave a negative
			// remainder; adding 7 maps -2 to 5, which the grid uses as the column of the first
			// day.
			if(weekday<0) {
				weekday += 7;
			}
			firstWeekday = weekday;
		}
		int offset = firstWeekday;
		calendarRows = new String[7];
		calendarRows[0] = getText(53);
		int day = 0;
		int daysMonth = month + 1;
		// Gregorian leap rule: every 4th year, except centuries that are not divisible by 400, so
		// 2000 has a 29-day February and 1900 does not.
		boolean leapYear = year%4==0 && (year%100!=0 || year%400==0);
		int days;
		if(daysMonth<1 || daysMonth>12) {
			days = -1;
		} else if(leapYear && daysMonth==2) {
			days = 29;
		} else {
			days = daysInMonth[daysMonth-1];
		}
		// Six rows of seven cells hold at most 42 days, enough for a 31-day month that starts in
		// the last column. Row 0 of calendarRows is the header, so day rows are stored at row+1.
		for(int row = 0; row<6; row++) {
			// Each cell writes four chars, so 7 cells fill 28. The line is sized from the header
			// length plus one, and a header shorter than 27 chars would overflow it.
			char line[] = new char[calendarRows[0].length()+1];
			int pos = 0;
			for(int col = 0; col<7; col++) {
				// Only the first row uses offset. Cells before it are leading blanks, and later
				// rows print "--" once the days run out.
				if(row==0) {
					if(col>=offset) {
						// Records the grid position of the selected day: the column in
						// calendarColumn and the day row, counted from 0 without the header, in
						// calendarRow.
						if(day==selectedDay) {
							calendarColumn = col;
							calendarRow = row;
						}
						pos += writeDayCell(line, pos, day+1);
						day++;
					} else {
						line[pos++] = '-';
						line[pos++] = ' ';
						line[pos++] = ' ';
						line[pos++] = ' ';
					}
				} else if(day>=days) {
					line[pos++] = '-';
					line[pos++] = '-';
					line[pos++] = ' ';
					line[pos++] = ' ';
				} else {
					if(day==selectedDay) {
						calendarColumn = col;
						calendarRow = row;
					}

					pos += writeDayCell(line, pos, day+1);
					day++;
				}
			}
			calendarRows[row+1] = new String(line);
		}
	}

	/**
	 * Writes day as a left-aligned four-char cell, e.g. 7 -> "7   " and 23 -> "23  ", and always
	 * returns the width 4. Days are assumed to be below 100.
	 */
	private static int writeDayCell(char[] line, int pos, int day) {
		if(day<10) {
			line[pos++] = (char)(day+48);
			line[pos++] = ' ';
			line[pos++] = ' ';
			line[pos] = ' ';
		} else {
			line[pos++] = (char)(48+day/10);
			line[pos++] = (char)(48+(day%10));
			line[pos++] = ' ';
			line[pos] = ' ';
		}
		return 4;
	}
	private void drawCalendarRows(Graphics graphics, int x, int y, int width) {
		y += 24;
		int spacing = charWidth(fontSize, '0');
		// Width of the header in advance units of '0', used to centre the rows inside the
		// 288-pixel panel.
		int headerWidth = spacing*(calendarRows[0].length()-1);
		for(int row = 0; row<calendarRows.length; row++) {
			drawText(graphics, calendarRows[row], x+(288 -headerWidth >> 1), y, 20, spacing);
			y += lineHeight;
			if(row==0) {
				// After the header row a separator line is drawn, and y moves down one pixel so
				// the following rows stay below it.
				graphics.setColor(-8607252);
				graphics.drawLine(x+10+12, y, x+288-48, y);
				y++;
			}
		}
	}
	// Draws a scrolling list panel: fullList shows the first entry of every group,
	// otherwise the entries of the selected group from its third element on.
	private void drawListBox(Graphics graphics, int x, int y, int width, int height, int reserved, boolean fullList) {
		if(height<70) {
			height = 70;
		}
		drawPanel(graphics, x, y, 288, height, 27);
		int viewHeight = height-48;
		if(entries!=null&&entries.length!=0) {
			// The content height counts one row per group in full mode. Otherwise it counts the
			// group's entries minus its first two elements, which are not drawn.
			int contentHeight = (fullList?entries.length:entries[listIndex].length-2)*lineHeight;
			if(menuId==5) {
				contentHeight += 10+4;
			}
			// scrollPos is kept in 1/256 pixel units; the full list is centred on the cursor
			if(fullList) {
				if(listIndex*lineHeight>(viewHeight>>1)) {
					// The cursor row is placed half a view above the top: with lineHeight 20 and
					// viewHeight 100, cursor 6 gives -(6-2)*20 = -80 px, stored as -20480.
					scrollPos = -(listIndex-(viewHeight/lineHeight>>1))*lineHeight<<8;
				} else {
					scrollPos = 0;
				}
			}
			// Clamps the scroll position between 0 and viewHeight-contentHeight, both in 1/256 px
			// units, so the list never scrolls past either end.
			if(scrollPos>0) {
				scrollPos = 0;
			}
			if(scrollPos<viewHeight-contentHeight<<8) {
				scrollPos = viewHeight-contentHeight<<8;
			}
			int scrollOffset = scrollPos>>8;
			// When everything fits, no scroll bar is drawn and the offset is forced to 0, whatever
			// the stored position.
			if(contentHeight>viewHeight) {
				drawScrollBar(graphics, (x+288)-24-10, y+24, viewHeight, -scrollOffset, contentHeight, false);
			} else {
				scrollOffset = 0;
			}
			int startY = y+24+scrollOffset;
			int firstRow = fullList?0:2;
			for(int row = firstRow; row<(fullList?entries.length:entries[listIndex].length); row++) {
				// Only rows within one lineHeight of the visible band are measured and drawn.
				if(startY>=(y+24)-lineHeight&&startY<(y+24)+height - 24+lineHeight) {
					String text = fullList?entries[row][0]:entries[listIndex][row];
					int marqueeShift = 0, textWidth = measureText(fontSize, text);
					int clipWidth=fullList?242:288 -36;
					graphics.setClip(x, y+24,
						 clipWidth, viewHeight+2);
					if(fullList&&row==listIndex&&(entries!=null&&entries.length>0)) {
						graphics.setClip(x,y+24,288 -36, viewHeight+2);
						for(int tx = x; tx<x+252-66; tx += 8) {
							drawSpriteFrame(graphics, spriteIds[17], 0, tx , startY, 20);
						}
						drawSpriteFrame(graphics, spriteIds[16], 0, x+252-66, startY, 20);
						// computeMarqueeShift gives the horizontal shift of the selected row's text from
						// the clip width and the text width plus margin.
						marqueeShift = computeMarqueeShift(clipWidth, textWidth+24);
						graphics.setClip(x,startY,clipWidth, lineHeight);
					}
					drawText(graphics, text, x+24-marqueeShift, startY, 20, -1);
				}
				startY += lineHeight;
			}
			if(menuId==5) {
				drawSpriteFrame(graphics, aboutSprite, 0, x+24, startY, 20);
			}
		}
		// Restores the full-screen clip that the row drawing narrowed.
		graphics.setClip(0, 0, 352, 416);
	}

	/**
	 * Marquee shift of a row that is wider than its clip: it rests for a second, slides left at
	 * 40 pixels a second until its end shows, rests a second and starts again. stateTimer counts
	 * the milliseconds since the cursor last moved.
	 */
	private static int computeMarqueeShift(int clipWidth, int contentWidth) {
		int overflow = contentWidth - clipWidth;
		if(overflow <= 0) {
			return 0;
		}
		int t = stateTimer % (2000 + overflow * 25) - 1000;
		return t < 0 ? 0 : min(overflow, t / 25);
	}

	/**
	 * Draws count tabs across the top. The tab at cursor is wide, 120 px with its sprite and label
	 * centred, and the others are 26 px. The row is then filled to the right edge. The return
	 * value is the fixed bar height.
	 */
	private int drawTabStrip(Graphics gfx, String label, int iconId, int x, int y, int cursor, int count) {
		for(int i = 0; i<count; i++) {
			if(i==cursor) {
				int tabEnd = x+120;
				drawSpriteFrame(gfx, spriteIds[10], 0, x, y, 20);
				x += 12+12+12+16;
				while(x<tabEnd-36-32) {
					drawSpriteFrame(gfx, spriteIds[11], 0, x, y, 20);
					x += 9;
				}
				drawSpriteFrame(gfx, spriteIds[18], 0, tabEnd-36-32, y, 20);
				if(iconId!=-1) {
					drawSpriteFrame(gfx, spriteIds[iconId], 0, tabEnd-60, y+30, 33);
				}
				if(label!=null) {
					drawText(gfx, label, tabEnd-60, y+15, 3, -1);
				}
				x = tabEnd-10;
			} else {
				drawSpriteFrame(gfx, spriteIds[19], 0, x, y, 20);
				x += 26;
			}
		}
		drawSpriteFrame(gfx, spriteIds[10], 0, x, y, 20);
		for(x += 12+12+12+16; x<352; x += 9) {
			drawSpriteFrame(gfx, spriteIds[11], 0, x, y, 20);
		}
		return 32;
	}
	// Dispatches a menu command: bits 16-23 select the action, the low 16 bits carry its argument.
	private void handleCommand(int command) {
		// The top byte of command is ignored by this switch but can still carry data: the 720896
		// case reads bits 28-31 into selectedItem.
		switch(command&16711680) {
			// After optionally stopping track 6, this case falls into the scene-change case below
			// on purpose.
			case 65536: {
				if((command&65535)==6) {
					stopTrack();
				}
			}
			// fallthrough
			case 720896:
			case 2818048: {
				// Level 12 is the temporary state set by the 1507328 case. Leaving through a scene
				// change restores the saved level and key index first.
				if(level==12) {
					level = savedLevel;
					holeIndex = savedHoleIndex;
				}
				pauseState = (command&16711680)==2818048;
				if(menuId==4) {
					saveGame();
				}
				changeScene(command&65535, 256);
				if((command&16711680)==720896) {
					// The arithmetic shift of the top nibble makes selectedItem negative when bit 31 is
					// set.
					selectedItem = (command&-16777216)>>28;
				}
				break;
			}
			case 131072: {
				if(menuId==10) {
					if(cardFlags!=null) {
						cardFlags[listIndex] = (byte)((cardFlags[listIndex]&127) /*0111 1111*/);
						if((cardFlags[listIndex]&127)==22) {
							changeScene(15, 256);
							return;
						}
						changeScene(14, 256);
					}
					break;
				}
				// Outside menu 10, the command is forwarded to the fourth word of the entry
				// selected by selectedItem.
				handleCommand(currentMenu[entryOffset(selectedItem)+3]);
				break;
			}
			case 196608: {
				goBack();
				break;
			}
			case 262144: {
				saveGame();
				destroyGame();
				break;
			}
			case 327680: {
				saveFlags = saveFlags^(1<<(command&65535));
				if((command&65535)==0) {
					stopTrack();
				}
				break;
			}
			case 393216: {
				saveFlags = saveFlags|(1<<(command&65535));
				actionCounter = 0;
				animTick = 0;
				setSoftKeyLabels(null, null);
				setScreenState(268435456|(operatorMode==3?3:4));
				break;
			}
			case 458752: {
				saveFlags = saveFlags&~(1<<(command&65535));
				actionCounter = 0;
				animTick = 0;
				setSoftKeyLabels(null, null);
				setScreenState(268435456|(operatorMode==3?3:4));
				break;
			}
			case 524288: {
				setScreenState(268435471);
				break;
			}
			case 589824: {
				boolean opened = false;
				if(operatorUrl != null)
					opened = openPlatformUrl(operatorUrl);
				if(opened) {
					if(operatorMode==1) {
						destroyGame();
						return;
					}
					changeScene(6, 256);
					break;
				}
				// When no URL could be opened, that entry's command is rewritten to 65542 (action
				// 1, argument 6) before the flags are applied.
				menus[20][findEntry(20, 2)+3] = 65542;
				setScreenState(268435459);
				return;
			}
			case 655360: {
				actionCounter = 0;
				setScreenState(268435460);
				operatorLogo = null;
				break;
			}
			case 786432: {
				setScreenState((command&65535)|268435456);
				break;
			}
			case 851968: {
				loadPageTable(command&65535);
				if(languageIndex==-1) {
					changeScene(1, 256);
				} else {
					goBack();
				}
				languageIndex = (byte)(command&65535);
				initDate();
				loadOperatorSettings();
				break;
			}
			case 983040: {
				// Bit 8 of golferChoice is toggled: adding 1 or 255 at bit 8 modulo 512 flips it either
				// way. The bits above 15 are kept.
				golferChoice = (golferChoice&~0xff00)+((golferChoice&0xff00)+((horizontalDir<0?255:1)<<8))%512;
				// golferSprites holds two entries per column, picked by bit 8 of golferChoice.
				animIdE = golferSprites[((golferChoice&255)<<1) +((golferChoice>>8)&1)] ;
				break;
			}
			case 1048576: {
				// The low byte is a column from 0 to 5 that wraps both ways. Moving back from 0
				// gives 5.
				int col = (golferChoice&255) + horizontalDir;
				if(col < 0)
					col = 5;
				golferChoice = (golferChoice&-256) + ((col%6));
				animIdE = golferSprites[((golferChoice&255)<<1) +((golferChoice>>8)&1)];
				break;
			}
			case 1179648: {
				if(playerName[0]!=' ') {
					// Sets the sign bit of golferChoice, which the 1376256 case tests to pick scene 10
					// instead of 22.
					golferChoice = golferChoice| (-2147483647 - 1);
					changeScene(23, 256);
					return;
				}
				break;
			}
			case 1245184: {
				golferSprites = null;
				setScreenState(268435469);
				break;
			}
			case 1310720: {
				roundStarted = 0;
			}
			// fallthrough
			case 2097152: {
				scrollPos = 0;
				practiceMode = -1;
				stopTrack();
				if(cardFlags!=null&&cardFlags.length>=1) {
					if((cardFlags[0]&127)==19||(cardFlags[0]&127)==20||(cardFlags[0]&127)==21||(cardFlags[0]&127)==22) {
						cardFlags[0] = (byte)((cardFlags[0]&127));
					}
				}
				if(cardFlags!=null&&cardFlags.length>=2) {
					if((cardFlags[1]&127)==19||(cardFlags[1]&127)==20||(cardFlags[1]&127)==21||(cardFlags[1]&127)==22) {
						cardFlags[1] = (byte)((cardFlags[1]&127));
					}
				}
				loadEquipment();
				splitEquipment();
				setScreenState(268435462); // 0x10000006
				break;
			}
			case 1376256: {
				if((golferChoice&0x80000000)==0) {
					changeScene(22, 256);
					return;
				}
				changeScene(10, 256);
				break;
			}
			case 1441792: {
				scrollPos = 0;
				if(practiceMode==-1) {
					roundStarted = 1;
				}
				messageLines = null;
				if(level==0 && tutorialActive) {
					startTutorial();
				}
				if(practiceMode==-1) {
					strokes[holeIndex] = 0;
				}
				setScreenState(268435462); // 0x10000006
				break;
			}
			case 1507328: {
				savedLevel = level;
				savedHoleIndex = holeIndex;
				level = 12;
				holeIndex = 0;
				practiceMode = command&65535;
				stopTrack();
				loadEquipment();
				splitEquipment();
				setScreenState(268435462); // 0x10000006
				break;
			}
			case 1638400: {
				if(level>0) {
					changeScene(18, 256);
					return;
				}
				changeScene(17, 256);
				break;
			}
			case 1703936: {
				scrollPos = 0;
				// The month index runs from 0 to 8 and skips 7 in both directions.
				if(++pageNumber==7) {
					pageNumber++;
				}
				if(pageNumber>=9) {
					pageNumber = 0;
				}
				updateLabels();
				break;
			}
			case 1769472: {
				scrollPos = 0;
				if((--pageNumber)==7) {
					pageNumber--;
				}
				if(pageNumber<0) {
					pageNumber = 8;
				}
				updateLabels();
				break;
			}
			case 1835008: {
				if(holeIndex==0) {
					roundStarted = 0;
					changeScene(10, 256);
					return;
				}
				setScreenState(268435470); // 0x1000000e
				break;
			}
			case 1900544: {
				if(practiceMode>=0) {
					changeScene(7, 256);
				} else if(hasBonus) {
					changeScene(8, 256);
				} else {
					changeScene(26, 256);
				}
				break;
			}
			case 1966080: {
				byte value = pars[courses[level][holeIndex+2]-1];
				strokes[holeIndex] = (short)(value+secondRowValue);
				setSoftLabels(15, 15);
				changeMode(6);
				setScreenState(12);
				break;
			}
			case 2031616: {
				int count = courses[level][1];
				int sum = 0;
				for(int k = 0; k<count; k++) {
					sum += pars[courses[level][k+2]-1];
				}
				// Splits the total evenly across count slots and gives the remainder to the last
				// slot. A sum of 10 over 3 gives 3, 3, 4. A count of 0 would divide by zero.
				int share = (sum+thirdRowValue)/count;
				int assigned = 0;
				for(int j = 0; j<count; j++) {
					strokes[j] = (short)share;
					assigned += share;
				}
				strokes[count-1] += sum+thirdRowValue-assigned;
				holeIndex = (byte)(count-1);
				setSoftLabels(15, 15);
				changeMode(6);
				setScreenState(12);
				break;
			}
			case 2162688: {
				level = activeSlot = listIndex;
				changeScene(14, 256);
				break;
			}
			case 2228224: {
				if(level>0) {
					savedLevel = level;
					savedHoleIndex = holeIndex;
					hasBonus = true;
					level = 0;
					holeIndex = 0;
					practiceMode = -1;
					stopTrack();
					splitEquipment();
					setScreenState(268435462); // 0x10000006
					break;
				}
				changeScene(16, 256);
				break;
			}
			case 2621440: {
				break;
			}
			case 2686976: {
				scrollPos = 0;
				if(++pageNumber>=2) {
					pageNumber = 0;
				}
				updateLabels();
				break;
			}
			case 2752512: {
				scrollPos = 0;
				if((--pageNumber)<0) {
					pageNumber = 1;
				}
				updateLabels();
				break;
			}
			case 2883584: {
				dialogTimer = 0;
				changeMode(7);
				handleCommand(786439);
				break;
			}
			case 2949120: {
				hasBonus = false;
				level = savedLevel;
				holeIndex = savedHoleIndex;
				clearTutorial();
				// Re-enters the dispatcher with action 1, argument 6, and top nibble 4. Action 1
				// ignores the top nibble, so this stops track 6 and changes the scene.
				handleCommand(1074462726);
				break;
			}
			case 3014656: {
				golferChoice = golferChoice & 0x7fffffff;
				changeScene(21, 256);
				break;
			}
			default:
				break;
		}
	}

	// Moves the name entry cursor by key and cycles the character under it by delta.
	private void moveNameCursor(int key, int delta) {
		int currentIndex= -1;
		for(int i = 0; i<charSet.length; i++) {
			if(charSet[i]==playerName[cursorPos]) {
				currentIndex = i;
				break;
			}
		}
		int len;
		for(len = 0; len<playerName.length; len++) {
			if(playerName[len]==' ') {
				break;
			}
		}
		// The cursor moves by key but stays within the typed text plus one position and never
		// reaches the buffer end. A move that breaks this is undone.
		if((cursorPos += key)<0) {
			cursorPos = 0;
		}
		if(cursorPos>0&&(len==0||cursorPos>len||cursorPos==playerName.length)) {
			cursorPos -= key;
		}
		int next;
		if((next = currentIndex+delta)<0) {
			next = charSet.length-1;
		}
		if(next>=charSet.length) {
			next = 0;
		}
		// Index 0 of charSet is skipped except at the last typed character, so only the end of the
		// name can be blanked.
		if(next==0&&len>0&&cursorPos!=len-1) {
			next += delta;
		}
		if(next<0) {
			next = charSet.length-1;
		}
		if(next>=charSet.length) {
			next = 0;
		}
		// A key of 0 means cycle the character under the cursor. Any other key only moves the
		// cursor.
		if(key==0) {
			playerName[cursorPos] = charSet[next];
		}
		// The right soft key is offered only once the name has at least one character.
		if(playerName[0]==' ') {
			setSoftKeyLabels(rightSoftLabel, null);
			return;
		}
		setSoftKeyLabels(rightSoftLabel, getText(14));
	}

	// Walks the entries of currentMenu (each sized by its low byte) for one of type 4 whose flag matches toggle.
	private int findSideEntry(boolean toggle) {
		int i = 3;
		while(i<currentMenu.length) {
			// The top byte is the entry type. The word after the header is the flag to match.
			if((currentMenu[i]&-16777216)==67108864&&currentMenu[i+1]==(toggle?1:0)) {
				return i;
			} else {
				// An entry length of 0 in the low byte would keep i from advancing and loop
				// forever.
				i += currentMenu[i]&255;
			}
		}
		return -1;
	}

    // Replaces "%n%" placeholders in a packed text with their current values, one group at a time.
    private byte[] expandText(int id) {
        int groupIndex = 0;
        int group = 0;
        if(id == -1000) return packString(operatorMenu);
        byte[] result = texts[id];
        // Text lookups use slot 12 while a slot is active, otherwise the current level; cases 6
        // and 7 index equipment with it.
        byte slot = activeSlot != -1 ? 12 : level;
        while(group != -1) {
            group = -1;
            String replacement = null;
            if(placeholderTexts != null) {
                // groupIndex is kept across passes of the outer loop, so each of the 18 groups is
                // tried at most once per call and the loop ends when no later group lists this id.
                search: for(; groupIndex < 18; groupIndex++) {

                    for(int k = 0; k < placeholderTexts[groupIndex].length; k++) {
                        if(placeholderTexts[groupIndex][k] == id) {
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
                        replacement = getText(cardTextId);
                        break;
                    case 4:
                    default:
                        break;
                    case 5:
                        replacement = recordNumber + 1 + "";
                        break;
                    case 6:
                        replacement = getText(85 + equipment[slot][1]);
                        break;
                    case 7:
                        replacement = getText(91 + equipment[slot][0]);
                        break;
                    case 8:
                        replacement = courses[level][2 + holeIndex] + "";
                        break;
                    case 15:
                        replacement = monthName;
                        break;
                    case 16:
                        replacement = getText(247 + level);
                        break;
                    case 17:
                        String levelText = getText(270 + level);
                        int pick;
                        if (courses[level][0] == 2 || courses[level][0] == 4) {
                            pick = 1;
                        } else {
                            pick = 0;
                        }

                        // This inverts the choice: item types 2 and 4 end up with pick 0 (text
                        // 191), all other types with pick 1 (text 192).
                        pick = pick != 0 ? 0 : 1;
                        replacement = getText(190) + getText(191 + pick) + "\n\n" + levelText;
                        break;
                }

                if(token != null && replacement != null) {
                    byte[] repBytes = packString(replacement);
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

                    short repLen = readShort(repBytes, 1);

                    int repSpecCount = (repBytes[0] & 4) != 0 ? readShort(repBytes, 3) : 0;
                    int repOffset = repSpecCount != 0 ? 5 : 3;
                    int repMode = repBytes[0] & 3;
                    char[] repChars = new char[repLen];
                    if(repMode == 1) {
                        for(int k = 0; k < repLen; k++) {
                            repChars[k] = (char)(repBytes[repOffset + k] & 255);
                        }
                    } else {
                        for(int k = 0; k < repLen; k++) {
                            repChars[k] = (char)readShort(repBytes, repOffset + (k << 1));
                        }
                    }

                    int[] repSpecTable = null;
                    if(repSpecCount != 0) {
                        repSpecTable = new int[repSpecCount];
                        if(repLen < 256) {
                            for(int k = 0; k < repSpecCount; k++) {
                                repSpecTable[k] = repBytes[repOffset + repMode * repLen + k] & 255;
                            }
                        } else {
                            for(int k = 0; k < repSpecCount; k++) {
                                repSpecTable[k] = readShort(repBytes, repOffset + repMode * repLen + (k << 1));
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
        int i, count = 0;
        // Entries start at index 3, and the low byte of each entry's first word is its length in
        // ints. An entry of length 0 would make this loop run forever.
        for(i = 3; i < currentMenu.length; i += currentMenu[i] & 255) {
            count++;
        }
        return count;
    }
    private boolean hasEntry(int scene, int command) {
        // The same entry walk as countEntries, but over menus[6], matching on the entry's
        // fourth word. The scene argument is not used.
        for(int k = 3; k < menus[6].length; k += menus[6][k] & 255) {
            if(menus[6][k + 3] == command) {
                return true;
            }
        }

        return false;
    }
    private void changeScene(int scene, int option) {
        enterScene(scene, option);
        scrollPos = 0;
    }
    private void goBack() {
        // currentMenu[1] packs the scene in the high 16 bits and a saved y position in the low 16 bits.
        int scene = currentMenu[1] >> 16;
        int savedY = currentMenu[1] & 0xffff;
        int savedValue = menus[scene][1];

        // changeScene resets scroll and rebuilds state, so selectedItem and currentMenu[1] are set again
        // afterwards.
        changeScene(scene, 0);
        selectedItem = savedY;
        currentMenu[1] = savedValue;
    }
    private void enterScene(int scene, int option) {

        if(scene == -1) {
            // Scene -1 unloads pack 4.
            unloadPack(4);
        }

        if(scene == 10) {
            Calendar now;
            int hour;
            // MONTH counts from 0.
            if((hour = (now = Calendar.getInstance()).get(Calendar.HOUR_OF_DAY)) >= 0 && hour <= 4) {
                addCard(15, false, 1);
            }

            if(hour >= 5 && hour <= 7) {
                addCard(16, false, 2);
            }

            if(now.get(Calendar.YEAR) == 2008 && now.get(Calendar.MONTH) == 8 && now.get(Calendar.DAY_OF_MONTH) == 16) {
                addCard(17, false, 3);
            }

            if(now.get(Calendar.MONTH) == 9 && now.get(Calendar.DAY_OF_MONTH) == 17) {
                addCard(18, false, 4);
            }

            if(swingSprite != -1) {
                swingSprite = -1;
            }

            // The flags added here depend on roundStarted and on whether a slot is active. addCard
            // ignores ids already held.
            if(roundStarted == 1) {
                if(activeSlot == -1) {
                    addCard(21, false, -1);
                    addCard(20, false, -1);
                } else {
                    addCard(22, false, -1);
                    addCard(20, false, -1);
                }
            } else if(activeSlot == -1) {
                addCard(19, false, -1);
            } else {
                addCard(22, false, -1);
            }

            this.listIndex = 0;
            if(cardFlags == null) {
                entries = null;
            } else {
                entries = new String[cardFlags.length][];
                for(int k = 0; k < cardFlags.length; k++) {
                    int textId;
                    // The low 7 bits of a card flag are its id and bit 7 marks it as new. Ids past
                    // the end of subTable fall back to text 197.
                    if((textId = cardFlags[k] & 127) < subTable.length) {
                        textId = 193 + subTable[textId];
                    } else {
                        textId = 193 + 4;
                    }

                    // A subTable entry of -1 gives 192. The text id is then taken from this
                    // level's levelRewards row instead.
                    if((cardTextId = textId) == 192) {
                        cardTextId = 193 + levelRewards[level << 2];
                    }

                    String[] wrapped;
                    String label = getText(74);
                    // textId is reused as id * 2: the card title is text 199 + 2*id and its body
                    // is the text right after it.
                    String title = getText(199 + (textId = (cardFlags[k] & 127) << 1));
                    wrapped = wrapText(expandText(199 + textId + 1), fontSize, 218);
                    entries[k] = new String[wrapped.length + 2];
                    // New cards get a "* " prefix on their title.
                    if((cardFlags[k] & 128) != 0) {
                        title = "* " + title;
                    }

                    entries[k][0] = title;
                    entries[k][1] = label;

                    for(int line = 2; line < entries[k].length; line++) {
                        entries[k][line] = wrapped[line - 2];
                    }
                }
            }
        }

        if(scene == 14) {
            if(this.menuId == 15) {
                cardCommand = 1310720;
            } else {
                cardCommand = cardCommands[cardFlags[listIndex] & 127];
            }
        }

        if(scene == 15) {
            buildSlots();
        }

        if(scene == 6) {
            pageNumber = 0;
            if((operatorMode == 1 || operatorMode == 2) && !hasEntry(6, 65555)) {
                // The appended entry's fourth word, 65555, is what hasEntry checks, so it is added
                // only once.
                int[] entry = {0x3000000 | 0x100, -1000, -1, 65555};
                appendEntries(6, 6, entry);
            }

            operatorLogo = null;
        }

        selectMenu(scene, option, false);
        byte slot = activeSlot != -1 ? 12 : level;

        bonusPopup = 0;
        if(scene == 12 && slot > 0) {
            byte bonus;
            // levelRewards has 4 bytes per level, and byte 1 is the bonus. Bit (slot - 1) of bonusesGranted
            // records that the bonus was already granted, so it fires at most once per level.
            if((bonus = levelRewards[(slot - 1 << 2) + 1]) != 0 && (bonusesGranted >> slot - 1 & 1) == 0) {

                bonusesGranted |= 1 << slot - 1;
                // The bonus is kept in the upper 16 bits and the phase in the low bits. For
                // example, bonus 3 gives 0x30002.
                bonusPopup = (bonus << 16) + 2;
                boolean early;
                if(bonus >= 1 && bonus <= 4) {
                    early = true;
                } else {
                    early = false;
                }

                popupLines = splitText(getText((early ? 91 : 85) + equipment[slot - 1][early ? 0 : 1]), fontSize, 148);
            }
        }

        int extraFlags = 0;
        if(scene == 22) {
            extraFlags = 268435456;
        }

        if(scene == 25) {
            if(practiceMode >= 0) {
                // These scenes rewrite the action of their fifth and second-to-last entries
                // according to the item or bonus state.
                currentMenu[entryOffset(4) + 1] = 33;
                currentMenu[entryOffset(countEntries() - 2) + 1] = 5;
            } else if(hasBonus) {
                currentMenu[entryOffset(4) + 1] = 32;
                currentMenu[entryOffset(countEntries() - 2) + 1] = 5;
            } else {
                currentMenu[entryOffset(4) + 1] = 32;
                currentMenu[entryOffset(countEntries() - 2) + 1] = 23;
            }
        } else if(scene == 26 && this.holeIndex == 0) {
            currentMenu[entryOffset(1) + 1] = 135;
        }

        updateLabels();
        actionCounter = 0;
        animTick = 0;
        splashTimer = 0;
        if(scene == 13) {
            this.listIndex = 0;
            int recordYear = winDates[this.listIndex] >> 16 & 0xffff;
            int recordMonth = winDates[this.listIndex] >> 8 & 0xff;
            int recordDay = winDates[this.listIndex] & 0xff;
            if(recordYear == 0) {
                recordYear = year;
                recordMonth = month;
                recordDay = day;
            }

            monthName = getText(recordMonth + 54);
            buildMonthGrid(recordDay, recordMonth, recordYear);
        }

        if(scene == 11) {
            buildStats();
        }

        if(scene == 13) {
            listWinDates();
        }

        setScreenState(5 | extraFlags);
        pauseFlags &= ~0x10;
        // The music track is left unchanged for these scenes.
        if(scene != 1 && scene != 8 && scene != 0 && scene != 25 && scene != 27 && scene != 26 && scene != 7) {
            switch(currentMenu[2]) {
                case 2:
                    switchTrack(329);
                    break;
                default:
                    switchTrack(328);
            }
        }

        int leftId = -1;
        int rightId = -1;

        for(int index = 3; index < currentMenu.length; index += currentMenu[index] & 255) {
            // Entries with a zero top byte define soft keys. A third word of 0 means the left key,
            // anything else the right key.
            if((currentMenu[index] & -16777216) == 0) {
                if(currentMenu[index + 2] == 0) {
                    leftId = currentMenu[index + 1];
                } else {
                    rightId = currentMenu[index + 1];
                }
            }
        }

        String leftLabel = null;
        String rightLabel = null;
        if(leftId != -1) {
            leftLabel = getText(leftId);
        }

        if(rightId != -1) {
            rightLabel = getText(rightId);
        }

        setSoftKeyLabels(leftLabel, rightLabel);
        // The back key is shown on scene 0 only when no previous scene is stored in currentMenu[1].
        if(scene == 0 && currentMenu[1] >> 16 == -1) {
            setSoftLabels(-1, 9);
        }

        if(this.menuId == 21 && playerName[0] == ' ') {
            setSoftKeyLabels(rightSoftLabel, null);
        }
        if(scene == 14) {
            // findSoftKeyEntry(true) locates the toggle entry, and its fourth word receives the
            // remembered selection.
            menus[scene][findSoftKeyEntry(true) + 3] = cardCommand;
            setSoftLabels(10, cardCommand != -1 ? 9 : -1);
        }
        if(scene == 9 || scene == 12) {
            // 3 << 16 and 65542 (1 << 16 | 6) are the two toggle values written for the pause
            // state.
            currentMenu[findSoftKeyEntry(false) + 3] = pauseState ? 3 << 16 : 65542;
            setSoftLabels(pauseState ? 10 : 5, -1);
        }
    }
    private void updateLabels() {
        int count = 0;
        int index = 3;

        while(index < currentMenu.length) {
            // The top byte of an entry's first word is its type. Text types record their
            // labels index in the entry's third word.
            switch(currentMenu[index] & -16777216) {
                case 16777216:
                case 33554432:
                case 50331648:
                case 83886080:
                    currentMenu[index + 2] = count;
                    // -1001 and -1002 select the prepared hint and help lines instead of a stored
                    // text.
                    if(currentMenu[index + 1] == -1001) {
                        labels[count++] = operatorPrompt;
                    } else if(currentMenu[index + 1] == -1002) {
                        labels[count++] = operatorMessage;
                    } else {
                        int wrapWidth;
                        // Entries with any of these bits set wrap to 148 pixels, the others to
                        // 240.
                        if((currentMenu[index] & 8421376) != 0) {
                            wrapWidth = 148;
                        } else {
                            wrapWidth = 240;
                        }
                        labels[count++] = wrapText(expandText(currentMenu[index + 1]), fontSize, wrapWidth);
                    }
                    break;
                case 100663296:
                    if((currentMenu[index] & 8192) != 0) {
                        setDisplayRow(146 + pageNumber, 137 + pageNumber);
                    } else if((currentMenu[index] & 0x8000) != 0) {
                        setDisplayRow(157 + pageNumber, 155 + pageNumber);
                    } else {
                        setDisplayRow(currentMenu[index + 1], -1);
                    }
                    break;
                default:
                    break;
            }

            index += currentMenu[index] & 255;
        }

    }
    private static void loadEquipment() {
        // Slot 11 is used here while a slot is active, unlike the 12 used in expandText.
        byte curLevel = activeSlot != -1 ? 11 : level;

        // equipment rows hold 2 leading values, and the rest are copied into equipmentBytes. equipmentBytes
        // has 8 bytes, so a row may hold at most 10 values.
        for (int k = 2; k < equipment[curLevel].length; k++) {
            equipmentBytes[k - 2] = (byte)equipment[curLevel][k];
        }
    }

    /**
     * splitEquipment then splits the 8 equipment bytes into bonusBytes (4), bonusBytes2 (2) and bonusBytes3 (2).
     */
    private static void splitEquipment() {
        bonusBytes[0] = equipmentBytes[0];
        bonusBytes[1] = equipmentBytes[1];
        bonusBytes[2] = equipmentBytes[2];
        bonusBytes[3] = equipmentBytes[3];
        bonusBytes2[0] = equipmentBytes[4];
        bonusBytes2[1] = equipmentBytes[5];
        bonusBytes3[0] = equipmentBytes[6];
        bonusBytes3[1] = equipmentBytes[7];
    }
    /**
     * Adds card id baseId once. A non-negative bit also records it in awardBits, so that card
     * is never granted twice, even after it leaves cardFlags. A bit of -1 skips that record.
     */
    private static void addCard(int baseId, boolean lock, int bit) {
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
                if((awardBits & (1 << bit)) != 0) {
                    exists = true;
                }

                awardBits |= 1 << bit;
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
            lines = operatorPrompt;
        } else if(rowId == -1002) {
            lines = operatorMessage;
        } else {
            String rawText;
            // Board 3 expands tokens in its row text, and other boards use the raw string.
            if(menuId == 3) {
                rawText = expandTokens(rowId);
            } else {
                rawText = getText(rowId);
            }
            lines = splitText(rawText, fontSize, 218);
        }

        // Each entry is laid out as title, label, then the wrapped lines, the same layout enterScene
        // builds for cards.
        entries = new String[1][lines.length + 2];
        entries[0][0] = "";
        entries[0][1] = labelId != -1 ? getText(labelId) : "";

        for(int i = 2; i < entries[0].length; i++) {
            entries[0][i] = lines[i - 2];
        }

    }
    private void buildStats() {
        String label;
        byte stat = 0;
        listIndex = stat;
        this.entries = new String[33][];

        for(stat = 0; stat < 33; stat++) {
            label = getText(stat + 96);
            String value = statCounters[stat] + "";
            // Stats 12 and 13 are shown through formatDistance with modes 1 and 8. Those two, and the
            // first three stats, show "--" when zero.
            if(stat == 10 + 2) {
                if(statCounters[stat] == 0) {
                    value = "--";
                } else {
                    value = formatDistance(statCounters[stat], 1) + "";
                }
            } else if(stat == 10 + 3) {
                if(statCounters[stat] == 0) {
                    value = "--";
                } else {
                    value = formatDistance(statCounters[stat], 8) + "";
                }
            } else if(stat < 3 && statCounters[stat] == 0) {
                value = "--";
            }
            this.entries[stat] = new String[1];
            this.entries[stat][0] = label + " : " + value;
        }
    }
    private void listWinDates() {
        int count = 0;
        this.listIndex = 0;
        if(this.winDates != null) {
            for(int k = 0; k < this.winDates.length; k++) {
                if(this.winDates[k] != 0) {
                    count++;
                }
            }
        }

        if(count == 0) {
            this.entries = new String[1][1];
            this.entries[0][0] = getText(70);
        } else {
            this.entries = new String[count][1];

            // recordNumber is left equal to count after this loop, and expandText group 5 shows
            // recordNumber + 1.
            this.recordNumber = 0;
            while(this.recordNumber < count) {
                this.entries[this.recordNumber][0] = getText(78);
                this.recordNumber++;
            }
        }

    }
    private void buildSlots() {
        byte oldLevel = level;
        this.entries = new String[12][];

        // level is changed for each slot because expandText and getText read it. It is set
        // back to oldLevel after the loop.
        for(byte levelIndex = 0; levelIndex < this.entries.length; levelIndex++) {
            this.level = levelIndex;
            int textId;
            // This uses fixed index 19 with the same fallback to 197 and the same handling of 192
            // as the cards in enterScene.
            if((textId = 19) < subTable.length) {
                textId = 193 + subTable[textId];
            } else {
                textId = 193 + 4;
            }

            if((this.cardTextId = textId) == 192) {
                this.cardTextId = 193 + this.levelRewards[this.level << 2];
            }

            String label = getText(74);
            String name = getText(237);
            String[] wrapped = wrapText(expandText(238), fontSize, 218);
            this.entries[levelIndex] = new String[wrapped.length + 2];
            this.entries[levelIndex][0] = name;
            this.entries[levelIndex][1] = label;

            for(int j = 2; j < this.entries[levelIndex].length; j++) {
                this.entries[levelIndex][j] = wrapped[j - 2];
            }
        }

        this.level = oldLevel;
    }
    private static String readName() {
        int length = 0;

        // The name ends at the first space or at the end of playerName. A leading space gives an
        // empty name.
        for(int pos = 0; pos < playerName.length && playerName[pos] != 32; pos++) {
            length++;
        }

        return length == 0 ? "" : new String(playerName, 0, length);
    }

    /** Serializes the game progress and stores it in record slot 1. */
    private void saveGame() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(languageIndex);
            writeInt(stream, saveFlags);
            for (int i = 0; i < 33; i++) {
                writeInt(stream, statCounters[i]);
            }
            writeInt(stream, golferChoice);
            writeChars(stream, playerName);
            stream.write(level);
            writeInt(stream, bonusesGranted);
            for (int i = 0; i < 13; i++) {
                // A null winDates still writes 13 zero ints so the record keeps its fixed layout.
                if (winDates == null) {
                    writeInt(stream, 0);
                } else {
                    writeInt(stream, winDates[i]);
                }
            }
            stream.write(awardBits);
            // The count goes out as a single byte, so the reader sees only the low 8 bits of the
            // length.
            stream.write(cardFlags == null ? 0 : cardFlags.length);
            if (cardFlags != null) {
                for (int i = 0; i < cardFlags.length; i++) {
                    stream.write(cardFlags[i]);
                }
            }
            // activeSlot is written as a byte, so its reset value of -1 is stored as 0xff and
            // reads back as -1.
            stream.write(activeSlot);
            stream.write(roundStarted);
            stream.write(scoringMode);
            stream.write(holeIndex);
            for (int i = 0; i < 18; i++) {
                // Each short is stored as two big-endian bytes; 18 entries add 36 bytes.
                stream.write(strokes[i] >> 8 & 0xff);
                stream.write(strokes[i] & 0xff);
            }
            stream.close();
            saveData[1] = stream.toByteArray();
            saveRecord(1);
        } catch (Exception e) {
        }
    }

    /** Reads the game progress from record slot 1, or starts fresh when it is missing or broken. */
    private void loadGame() {
        byte[] data = loadRecord(1);
        boolean loaded = false;
        int pos = 0;
        if (data != null) {
            try {
                pos++;
                // The loader relies on this layout matching saveGame field for field; any field
                // added there must be read here at the same position and width.
                languageIndex = data[0];
                saveFlags = readInt(data, 1);
                pos += 4;
                for (int i = 0; i < 33; i++) {
                    statCounters[i] = readInt(data, pos);
                    pos += 4;
                }
                golferChoice = readInt(data, pos);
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
                // offset 18 bytes past golferChoice.
                int offset = pos + ((playerName.length << 1) + 4);
                level = data[offset++];
                bonusesGranted = readInt(data, offset);
                offset += 4;
                if (winDates == null) {
                    winDates = new int[13];
                }
                for (int i = 0; i < 13; i++) {
                    winDates[i] = readInt(data, offset);
                    offset += 4;
                }
                awardBits = data[offset++];
                byte savedCount;
                // A count of zero or less leaves cardFlags as it was, so an empty list in the
                // record does not clear items already in memory.
                if ((savedCount = data[offset++]) > 0) {
                    cardFlags = new byte[savedCount];
                    for (int i = 0; i < savedCount; i++) {
                        cardFlags[i] = data[offset++];
                    }
                }
                activeSlot = data[offset++];
                roundStarted = data[offset++];
                scoringMode = data[offset++];
                holeIndex = data[offset++];
                for (int i = 0; i < 18; i++) {
                    strokes[i] = (short) ((data[offset++] & 0xff) << 8 | data[offset++] & 0xff);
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
            languageIndex = -1;
            saveFlags = 0;
            resetProgress();
            // Zeroed after resetProgress incremented it, so a fresh start leaves the reset count
            // at 0.
            statCounters[32] = 0;
            saveFlags = 16;
            // Only this final value stays, as the two writes before it are overwritten.
            saveFlags = 0x10 | 2;
        }
    }

    /** Clears all progress values; the last statistics entry counts the resets. */
    private static void resetProgress() {
        int oldFlags = saveFlags;
        // Only when screenState, ignoring bit 28, equals 15 are bits 0x17 of the old flags OR'd
        // back in.
        if ((screenState & 0xefffffff) == 15) {
            saveFlags |= oldFlags & 0x17;
        }
        golferChoice = 0;
        // The name is reset to seven spaces, so a save always has a name to write.
        playerName = new char[7];
        for (int i = 0; i < 7; i++) {
            playerName[i] = ' ';
        }
        winDates = new int[13];
        cardFlags = null;
        // Entry 32 is kept out of the clear so it can count resets across calls.
        for (int i = 0; i < 32; i++) {
            statCounters[i] = 0;
        }
        statCounters[32]++;
        roundStarted = 0;
        scoringMode = 0;
        level = 0;
        bonusesGranted = 0;
        activeSlot = -1;
        for (int i = 0; i < strokes.length; i++) {
            strokes[i] = 0;
        }
        holeIndex = 0;
        cursorPos = 0;
        thirdRowValue = 0;
        lieLevel = 0;
        awardBits = 0;
    }

    /** Writes a big-endian 32-bit integer. */
    private static void writeInt(OutputStream stream, int value) throws IOException {
        stream.write(value >>> 24);
        stream.write(value >> 16 & 0xff);
        stream.write(value >> 8 & 0xff);
        stream.write(value & 0xff);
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
        setKeyState(mapKey(keyCode), true);
        // The extra event bit is raised only while bit 0x10 of pauseFlags is set.
        if ((pauseFlags & 0x10) != 0) {
            newKeyPresses |= 0x40000000;
        }
    }

    private void stopSound(int index) {
        if (players[index] != null) {
            try {
                // The state is cleared before stop(), so it is reset even when stop() throws.
                loopCounts[index] = 0;
                players[index].stop();
            } catch (Exception e) {
            }
        }
    }
}
