import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	private final static byte NO_IMAGE = 0, PNG_IMAGE = 1, RAW_IMAGE = 2;
	private final static short RAW_IMAGE_EXTENDED = 128;

	private final static int MAX_SPRITES = 128;

	private final static byte MAX_PLAYERS = 12;

	private Graphics graphics;
	private static byte[] auxData;
	private static byte[] extraData;
	private static int[] primaryTable;
	private static int[] secondaryTable;
	private int[] colorCache = new int[256];
	private int[] lookupTable = new int[256];
	private Image[][] imageCache = new Image[MAX_SPRITES][];
	private byte[][] frameData = new byte[MAX_SPRITES][];
	private boolean[] imageLoaded = new boolean[MAX_SPRITES];
	private static Font[] fonts = new Font[2];
	private static int[] fontMetrics = new int[2];
	private static int currentFont = -1;
	private static byte[][] actionTable;
	private int frameDelay = 40;
	// pairs of header value and mask, matched against the first four bytes of a sound
	private int[] audioSignatures = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1};
	private String[] audioTypes = {"audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav"};
	private byte[][] audioData = new byte[MAX_PLAYERS][];
	private int[] audioLengths = new int[MAX_PLAYERS];
	private Player[] players = new Player[MAX_PLAYERS];
	private int[] channelLevels = new int[MAX_PLAYERS];
	private int[] playerStates = new int[MAX_PLAYERS];

	public MainMIDlet midlet;

	private static int screenState;
	private static int frameCounter;
	private static int stateTimer;
	private static int flags = 1;
	private static String statusText;

	private static Thread gameThread;

	private static long startTime, lastTime;
	private static int frameTime, cycleCounter, elapsedTicks;

	private static int phase;

	private int loadSprite(int spriteId, int maskId, int availableMask, boolean useFrames) {
		byte[] imageBytes;
		int cacheIndex = -1;
		if (maskId == -1)
			maskId = spriteId + 1;

		// Cache hit requires both the sprite id and the palette id to match, so one bitmap with
		// two palettes takes two slots.
		for (int i = 0; i < MAX_SPRITES; i++)
			if (imageCache[i] != null && colorCache[i << 1] == spriteId && colorCache[(i << 1) + 1] == maskId)
				return i;

		// Setting i to MAX_SPRITES ends the loop at the first free slot. If every slot is full,
		// cacheIndex stays -1 and the array writes below throw.
		for (int i = 0; i < MAX_SPRITES; i++) {
			if (imageCache[i] == null) {
				cacheIndex = i;
				colorCache[i << 1] = spriteId;
				colorCache[(i << 1) + 1] = maskId;
				// imageLoaded true marks a sprite cut into per-part images; false means one sheet
				// drawn through a clip rectangle.
				imageLoaded[i] = useFrames;
				i = MAX_SPRITES;
			}
		}

		if ((imageBytes = getSprite(spriteId)) != null) {
			byte magic = 0;
			int offset = 0;
			// A file that starts with the PNG signature has no format byte and no size header and
			// is decoded directly by the platform.
			if ((imageBytes[0] != (byte) 0x89) || (imageBytes[1] != 0x50) || (imageBytes[2] != 0x4E) || (imageBytes[3] != 0x47)) {
				magic = imageBytes[0];
				offset = 1;
			}

			// A nonzero format byte is followed by the image width and height as two shorts.
			if (magic != 0) {
				lookupTable[cacheIndex << 1] = readShort(imageBytes, offset);
				lookupTable[(cacheIndex << 1) + 1] = readShort(imageBytes, offset + 2);
				offset += 4;
			}

			if ((magic & RAW_IMAGE_EXTENDED) != 0) {
				short parts = readShort(imageBytes, offset);
				short frames = readShort(imageBytes, offset + 2);
				int parseOffset = (parts * frames) << 3;
				// Sprite header is 4 bytes (parts, frames) plus 8 bytes per part per frame; for 2
				// parts and 3 frames that is 4 + 48 = 52 bytes copied out.
				frameData[cacheIndex] = new byte[parseOffset + 4];
				System.arraycopy(imageBytes, offset, frameData[cacheIndex], 0, frameData[cacheIndex].length);
				offset += frameData[cacheIndex].length;
			}

			byte[] palette;
			switch (magic & (PNG_IMAGE | RAW_IMAGE)) {
			case NO_IMAGE:
				imageCache[cacheIndex] = new Image[1];
				try {
					imageCache[cacheIndex][0] = Image.createImage(imageBytes, offset, imageBytes.length - offset);
					lookupTable[cacheIndex << 1] = imageCache[cacheIndex][0].getWidth();
					lookupTable[(cacheIndex << 1) + 1] = imageCache[cacheIndex][0].getHeight();
				} catch (Exception e) {}
				break;
			case PNG_IMAGE:
				palette = getSprite(maskId);
				imageCache[cacheIndex] = new Image[1];
				byte[] imageData = new byte[imageBytes.length - offset];
				System.arraycopy(imageBytes, offset, imageData, 0, imageData.length);
				imageCache[cacheIndex][0] = buildPng(lookupTable[cacheIndex << 1], lookupTable[(cacheIndex << 1) + 1], 8, palette, imageData, true);
				break;
			default:
				palette = getSprite(maskId);
				int tileWidth = lookupTable[cacheIndex << 1];
				int tileHeight = lookupTable[(cacheIndex << 1) + 1];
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
						int counter;
						if (bits == 8) {
							value = imageBytes[offset++];
							// In 8-bit runs a value byte is followed by a count byte, so each pair
							// covers 1 to 256 pixels.
							counter = (imageBytes[offset++] & 0xff) + 1;
						} else {
							// In packed runs the value sits in the top bits and the run length
							// minus one in the remaining low bits; with 2 bits a byte holds a
							// value and a run of up to 64.
							value = (byte) ((imageBytes[offset] & 0xff) >> (8 - bits));
							counter = (imageBytes[offset++] & ((1 << (8 - bits)) - 1)) + 1;
						}
						for (int j = 0; j < counter; j++)
							bitmap[i++] = value;
					}
				} else {
					int valueMask = (1 << bits) - 1;
					for (int i = 0; i < pixelCount; i++)
						bitmap[i] = (byte) ((imageBytes[offset + ((i * bits) >> 3)] >> ((i * bits) & 7)) & valueMask);
				}

				int offsetIndex;
				int w, h;
				byte[] rawBitmap = bitmap;
				byte rotIndex;

				boolean swap = useFrames;
				int mask = availableMask;

				// Grid width times grid height gives the number of parts; with no frame data both
				// are 1.
				offsetIndex = getSpriteProperty(cacheIndex, 0, 0, 2) * getSpriteProperty(cacheIndex, 0, 0, 3);
				if (!useFrames)
					offsetIndex = 1;
				// Eight image slots are reserved per part, one for each orientation, indexed as
				// part * 8 + orientation.
				imageCache[cacheIndex] = new Image[offsetIndex << 3];

				for (int part = 0; part < offsetIndex; part++) {
					w = swap ? getSpriteProperty(cacheIndex, part, 0, 6) : tileWidth;
					h = swap ? getSpriteProperty(cacheIndex, part, 0, 7) : tileHeight;

					// Parts with zero width are skipped and keep null images.
					if (w == 0)
						continue;

					int xOffset = 0;
					int yOffset = 0;
					if (swap) {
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
						if ((mask & (1 << rotIndex)) == 0)
							continue;
						int pos = rotations[rotIndex * 3],
							step = rotations[rotIndex * 3 + 1],
							rowStep = rotations[rotIndex * 3 + 2];
						for (int y = 0; y < h; y++) {
							for (int x = 0; x < w; x++) {
								tempBitmap[pos] = rawBitmap[((yOffset + y) * tileWidth) + xOffset + x];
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

	private void drawSpriteAligned(Graphics graphics, int spriteId, int animId, int frameId, int x, int y, int alignment) {
		int w = getSpriteProperty(spriteId, 0, frameId, 4);
		int h = getSpriteProperty(spriteId, 0, frameId, 5);

		if ((alignment & Graphics.HCENTER) != 0)
			x -= w >> 1;
		else if ((alignment & Graphics.RIGHT) != 0)
			x -= w;

		if ((alignment & Graphics.VCENTER) != 0)
			y -= h >> 1;
		else if ((alignment & Graphics.BOTTOM) != 0)
			y -= h;

		if (frameData[spriteId] != null) {
			// With frame data the part offset is applied, wrapped to the cell size.
			x += getSpriteProperty(spriteId, 0, frameId, 8) % w;
			y += getSpriteProperty(spriteId, 0, frameId, 9) % h;
		}

		drawSpritePart(graphics, spriteId, 0, frameId, x, y);
	}

	private void drawSpriteFrame(Graphics graphics, int spriteId, int frameId, int x, int y, int alignment) {
		short aqNumMemX = 1, aqNumMemY = 1;
		if (frameData[spriteId] != null) {
			aqNumMemX = readShort(frameData[spriteId], 0);
			aqNumMemY = readShort(frameData[spriteId], 2);
		}
		int w = lookupTable[spriteId << 1] / aqNumMemX;
		int h = lookupTable[(spriteId << 1) + 1] / aqNumMemY;

		if ((alignment & Graphics.HCENTER) != 0)
			x -= w >> 1;
		else if ((alignment & Graphics.RIGHT) != 0)
			x -= w;

		if ((alignment & Graphics.VCENTER) != 0)
			y -= h >> 1;
		else if ((alignment & Graphics.BOTTOM) != 0)
			y -= h;

		if (frameData[spriteId] != null) {
			x += readShort(frameData[spriteId], 4 + (frameId << 3)) % w;
			y += readShort(frameData[spriteId], 6 + (frameId << 3)) % h;
		}

		drawSpritePart(graphics, spriteId, frameId, 0, x, y);
	}

	// ids: 0/1 image size, 2/3 grid size, 4/5 cell size, 6/7 part size, 8/9 part offset
	private int getSpriteProperty(int spriteId, int animId, int frameId, int id) {
		short aqNumMemX = 1, aqNumMemY = 1;

		switch (id) {
		case 0: case 1:
			return lookupTable[(spriteId << 1) + ((id + frameId) & 1)];
		case 2: case 3:
			if (frameData[spriteId] != null)
				return readShort(frameData[spriteId], (id & 1) << 1);
			else
				return 1;
		default:
			if (frameData[spriteId] != null) {
				aqNumMemX = readShort(frameData[spriteId], 0);
				aqNumMemY = readShort(frameData[spriteId], 2);
			}

			switch (id) {
			case 4: case 5:
				if (((id + frameId) & 1) == 0)
					return lookupTable[spriteId << 1] / aqNumMemX;
				else
					return lookupTable[(spriteId << 1) + 1] / aqNumMemY;
			case 6: case 7:
				if (frameData[spriteId] != null)
					return readShort(frameData[spriteId], 8 + (animId << 3) + (((id + frameId) & 1) << 1));
				else
					return lookupTable[(spriteId << 1) + ((id + frameId) & 1)];
			case 8: case 9:
				if (frameData[spriteId] != null) {
					// Offsets 0 and 1 read the stored top and left edges; 2 and 3 measure the
					// bottom and right margins left after the part, as size minus offset minus
					// part size.
					int off = ((frameId + 1 - (id & 1)) & 0x03);
					// For frameId above 3 the x offset uses the opposite edge, giving the mirrored
					// orientations.
					if ((id == 8) && (frameId > 3))
						off = (off + 2) & 0x03;
					if (off == 0)
						return readShort(frameData[spriteId], 6 + (animId << 3));
					else if (off == 1)
						return readShort(frameData[spriteId], 4 + (animId << 3));
					else if (off == 2)
						return lookupTable[(spriteId << 1) + 1] -
									readShort(frameData[spriteId], 6 + (animId << 3)) -
									readShort(frameData[spriteId], 10 + (animId << 3));
					else
						return lookupTable[spriteId << 1] -
									readShort(frameData[spriteId], 4 + (animId << 3)) -
									readShort(frameData[spriteId], 8 + (animId << 3));
				}
				return 0;
			}
			break;
		}
		return -1;
	}

	private void drawSpritePart(Graphics graphics, int spriteId, int animId, int frameId, int x, int y) {
		// Single-sheet sprites are drawn by clipping to the part and shifting the sheet back by
		// the part offset; the old clip is restored afterwards.
		if (!imageLoaded[spriteId]) {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			graphics.clipRect(x, y, getSpriteProperty(spriteId, animId, frameId, 6), getSpriteProperty(spriteId, animId, frameId, 7));
			graphics.drawImage(imageCache[spriteId][frameId], x - getSpriteProperty(spriteId, animId, frameId, 8), y - getSpriteProperty(spriteId, animId, frameId, 9), Graphics.LEFT | Graphics.TOP);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		} else {
			graphics.drawImage(imageCache[spriteId][(animId << 3) + frameId], x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void loadPageTable(int pageId) {
		byte[] pageData;
		short pageCount, actionCount, entryCount;
		int offset, mask;

		actionTable = null;

		if ((pageData = readResource(readString(pageId), -1)) != null) {
			actionTable = new byte[pageCount = readShort(pageData, 0)][];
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
					actionTable[pageIndex] = new byte[length];
					System.arraycopy(pageData, offset, actionTable[pageIndex], 0, length);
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

	private String readString2(int id) {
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

	private String[] splitText(String s, int width, int height) {
		return wrapText(packString(s), width, height);
	}

	private static String replaceBreaks(String s) {
		int pos;
		String combChar = "\u00ac";
		while ((pos = s.indexOf(combChar)) != -1) {
			String str = s.substring(0, pos) + " ";
			if (pos != s.length() - combChar.length()) {
				str = str + s.substring(pos + combChar.length());
			}

			s = str;
		}

		return s;
	}

	private int measureText(int fontId, String s) {
		int totalWidth = 0;
		for (int i = 0, len = s.length(); i < len; i++) {
			totalWidth += charAdvance(fontId, s.charAt(i));
		}
		return totalWidth;
	}

	private static void selectFont(Graphics graphics, int fontId) {
		if (fonts[fontId] != null) {
			graphics.setFont(fonts[fontId]);
		}
		currentFont = fontId;
	}

	private void drawText(Graphics graphics, String s, int x, int y, int anchor, int color) {
		drawFormattedText(graphics, s, null, 0, s.length(), x, y, anchor, color);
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
			// in audioLengths.
			if ((audioData[i] != null || players[i] != null) && audioLengths[i] == id) {
				return i;
			}
		}

		for (int i = 0; i < MAX_PLAYERS; i++) {
			if (audioData[i] == null && players[i] == null) {
				audioData[i] = getSprite(id);
				if (audioData[i] != null) {
					audioLengths[i] = id;
					startPlayer(i);
					return i;
				}
			}
		}
		return -1;
	}

	private void stopAllSounds() {
		for (int i = 0; i < MAX_PLAYERS; i++) {
			stopPlayer(i);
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
				// State 300 is REALIZED; a player that reports started while still realized is
				// stopped and freed.
				if (event.equals(PlayerListener.STARTED) && player.getState() == 300) {
					stopPlayer(i);
					releasePlayer(i);
					break;
				} else if (event.equals(PlayerListener.END_OF_MEDIA) ||
							event.equals(PlayerListener.STOPPED)) {
					// -1 loops forever; a positive count repeats until it reaches zero.
					if (channelLevels[i] == -1 || (--channelLevels[i] > 0)) {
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
		// 300 and 400 are the REALIZED and PREFETCHED player states.
		if (state != 300 && state != 400) {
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
					players[slot] = Manager.createPlayer(stream, audioTypes[typeIndex]);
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
						if (active >= 1 || active >= 1) {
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
					return;
				}
			}
		}
	}

	private void applyFlags(int newFlags) {
		// While the 0x10000000 bit is set, another state with that bit is ignored so only one
		// worker thread runs for it.
		if ((screenState & 0x10000000) != 0 && (newFlags & 0x10000000) != 0) {
			return;
		}
		screenState = newFlags;
		elapsedTicks = 0;
		stateTimer = 0;
		if ((screenState & 0x10000000) != 0) {
			Thread thread;
			(thread = new Thread(this)).setPriority(5);
			thread.start();
		}
	}

	public final void startGameThread() {
		// Only one game thread is started; stopGameThread clears the field so the running loop can
		// notice and exit.
		if (gameThread == null) {
			(gameThread = new Thread(this)).setPriority(1);
			gameThread.start();
			lastTime = startTime = System.currentTimeMillis();
		}
	}

	public static void stopGameThread() {
		gameThread = null;
	}

	public final void hideNotify() {
		// Sound stops only once per hide, while a screen is active; bit 1 stays set until
		// showNotify.
		if (screenState != 0 && (flags & 1) == 0) {
			flags |= 0x11;
			stopAllSounds();
		}
	}

	public final void showNotify() {
		flags &= ~1;
		// Timing counters are reset so time spent hidden is not counted as elapsed.
		cycleCounter = 0;
		frameTime = 0;
	}

	private void destroyGame() {
		gameThread = null;
		midlet.destroyApp(true);
		((MIDlet) midlet).notifyDestroyed();
	}

}
