// This file is an excerpt: part 14 of 16 of the class GameScreen. The other parts hold the
// rest of its members, so a member that looks unassigned, unused or undeclared here may be
// assigned, used or declared there. This part covers the month calendar grid, the text and
// list drawing helpers, the name entry cursor and the command dispatcher.
// Members used here that are declared in other parts:
//   void drawPanel(Graphics graphics, int x, int y, int width, int height, int style)
//   void drawText(Graphics graphics, String text, int x, int y, int anchor, int spacing)
//   void drawSpriteFrame(Graphics graphics, int spriteId, int frame, int x, int y, int anchor)
//   void drawScrollBar(Graphics graphics, int x, int y, int height, int offset, int length, boolean flag)
//   int findEntry(int a, int b)
//   int entryOffset(int index)
//   int measureText(int font, String text)
//   int charAdvance(int font, char c)
//   static int calcPoints(int a, int b)
//   void setSoftKeyLabels(String left, String right)
//   String readString2(int index)
//   void loadPageTable(int index)
//   void changeScene(int scene, int param)
//   void stopTrack()
//   void restoreState()
//   void saveState()
//   void initDate()
//   void loadOperatorSettings()
//   static void loadTable()
//   static void splitTable()
//   void startSession()
//   void destroyGame()
//   void applyFlags(int flags)
//   void runCommand(int command)
//   void setSoftLabels(int a, int b)
//   boolean openPlatformUrl(String url)
//   static void resetState2()
//   void refreshCalendar()
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
	private Graphics graphics;
	private static byte[] dataBuffer;
	private static byte[] auxData;
	private int[][] animFrames;
	private static int[] charCodes;
	private int[] lookupTable = new int[256];
	private static Font[] fonts = new Font[2];
	private static short[][] shortTables = new short[2][];
	private static byte[][] actionTable;
	private int[] palette = new int[]{ 589381965, - 1, 1297377380, - 1, - 327680, - 65536, 1380533830, - 1 };
	private int[] audioLengths = new int[12];
	private int[] playerStates = new int[12];
	private static String titleText;
	private static String messageText;
	private static long startTime;
	private int[] buffer;
	private int boardX;
	private int boardY;
	private static byte[] cardFlags;
	private static int cursorRow;
	private static int flagBits2;
	private static int health;
	private static char[] charBuffer;
	private static int lastKey = - 1;
	private static byte activeSlot = - 1;
	private static int fontId;
	private static int ammo;
	private static int actionCounter;
	private static int menuIndex;
	private static int mode;
	private static int spriteIds[] = new int[76];
	private static int[] spriteOffsets;
	private static byte[] cardValues;
	private static byte cursorStep;
	private static int rowHeight;
	private static int dialogTimer = - 1;
	private static int animIdE = - 1;
	private static byte level;
	private static String[] labelArray;
	private static int scrollPos;
	private static int activeItem = - 1;
	private static int[][] itemStats;
	private static byte cursorIndex;
	private static byte keyIndex;
	private static short[] slotCounts = new short[18];
	private static byte defaultColor;
	private static byte savedLevel;
	private static boolean hasBonus;
	private static byte lastCommand;
	private static byte direction;
	private static boolean pauseState;
	private static String[][] animationFrames;
	private static String[] calendarRows;
	private static int selectedColumn;
	private static int chainCount;
	private static int monthIndex;
	private static char charSet[];
	private static int cursorPos;
	private static int[] slotTable;
	private static int dragIndex = - 1;
	private static byte ammo2;
	private static byte bonusValue;
	private static byte attackFlag;
	private static byte difficulty;
	private static Image cachedImage;
	private static String pendingSound;
	private static int[] daysInMonth = new int[]{ 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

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
		calendarRows[0] = readString2(53);
		int day = 0;
		int daysMonth = month + 1;
		// Gregorian leap rule: every 4th year, except centuries that are not divisible by 400, so
		// 2000 has a 29-day February and 1900 does not.
		boolean flag = year%4==0 && (year%100!=0 || year%400==0);
		int days;
		if(daysMonth<1 || daysMonth>12) {
			days = -1;
		} else if(flag && daysMonth==2) {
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
						// selectedColumn and the day row, counted from 0 without the header, in
						// chainCount.
						if(day==selectedDay) {
							selectedColumn = col;
							chainCount = row;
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
						selectedColumn = col;
						chainCount = row;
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
	private static int writeDayCell(char[] values, int pos, int day) {
		if(day<10) {
			values[pos++] = (char)(day+48);
			values[pos++] = ' ';
			values[pos++] = ' ';
			values[pos] = ' ';
		} else {
			values[pos++] = (char)(48+day/10);
			values[pos++] = (char)(48+(day%10));
			values[pos++] = ' ';
			values[pos] = ' ';
		}
		return 4;
	}
	private void drawCalendarRows(Graphics graphics, int x, int y, int width) {
		y += 24;
		int spacing = charAdvance(fontId, '0');
		// Width of the header in advance units of '0', used to centre the rows inside the
		// 288-pixel panel.
		int local7 = spacing*(calendarRows[0].length()-1);
		for(int row = 0; row<calendarRows.length; row++) {
			drawText(graphics, calendarRows[row], x+(288 -local7 >> 1), y, 20, spacing);
			y += rowHeight;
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
		if(animationFrames!=null&&animationFrames.length!=0) {
			// The content height counts one row per group in full mode. Otherwise it counts the
			// group's entries minus its first two elements, which are not drawn.
			int contentHeight = (fullList?animationFrames.length:animationFrames[cursorIndex].length-2)*rowHeight;
			if(boardX==5) {
				contentHeight += 10+4;
			}
			// scrollPos is kept in 1/256 pixel units; the full list is centred on the cursor
			if(fullList) {
				if(cursorIndex*rowHeight>(viewHeight>>1)) {
					// The cursor row is placed half a view above the top: with rowHeight 20 and
					// viewHeight 100, cursor 6 gives -(6-2)*20 = -80 px, stored as -20480.
					scrollPos = -(cursorIndex-(viewHeight/rowHeight>>1))*rowHeight<<8;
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
			int offSetY = scrollPos>>8;
			// When everything fits, no scroll bar is drawn and the offset is forced to 0, whatever
			// the stored position.
			if(contentHeight>viewHeight) {
				drawScrollBar(graphics, (x+288)-24-10, y+24, viewHeight, -offSetY, contentHeight, false);
			} else {
				offSetY = 0;
			}
			int startY = y+24+offSetY;
			int offset = fullList?0:2;
			for(int row = offset; row<(fullList?animationFrames.length:animationFrames[cursorIndex].length); row++) {
				// Only rows within one rowHeight of the visible band are measured and drawn.
				if(startY>=(y+24)-rowHeight&&startY<(y+24)+height - 24+rowHeight) {
					String text = fullList?animationFrames[row][0]:animationFrames[cursorIndex][row];
					int ran = 0, w23 = measureText(fontId, text);
					int widthInit=fullList?242:288 -36;
					graphics.setClip(x, y+24,
						 widthInit, viewHeight+2);
					if(fullList&&row==cursorIndex&&(animationFrames!=null&&animationFrames.length>0)) {
						graphics.setClip(x,y+24,288 -36, viewHeight+2);
						for(int tx = x; tx<x+252-66; tx += 8) {
							drawSpriteFrame(graphics, spriteIds[17], 0, tx , startY, 20);
						}
						drawSpriteFrame(graphics, spriteIds[16], 0, x+252-66, startY, 20);
						// calcPoints gives the horizontal shift of the selected row's text from
						// the clip width and the text width plus margin.
						ran = calcPoints(widthInit, w23+24);
						graphics.setClip(x,startY,widthInit, rowHeight);
					}
					drawText(graphics, text, x+24-ran, startY, 20, -1);
				}
				startY += rowHeight;
			}
			if(boardX==5) {
				drawSpriteFrame(graphics, dragIndex, 0, x+24, startY, 20);
			}
		}
		// Restores the full-screen clip that the row drawing narrowed.
		graphics.setClip(0, 0, 352, 416);
	}

	/**
	 * Draws count tabs across the top. The tab at cursor is wide, 120 px with its sprite and label
	 * centred, and the others are 26 px. The row is then filled to the right edge. The return
	 * value is the fixed bar height.
	 */
	private int drawPanelFrame(Graphics gfx, String s, int key, int x, int y, int cursor, int count) {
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
				if(key!=-1) {
					drawSpriteFrame(gfx, spriteIds[key], 0, tabEnd-60, y+30, 33);
				}
				if(s!=null) {
					drawText(gfx, s, tabEnd-60, y+15, 3, -1);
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
		// case reads bits 28-31 into boardY.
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
					level = defaultColor;
					keyIndex = savedLevel;
				}
				pauseState = (command&16711680)==2818048;
				if(boardX==4) {
					saveState();
				}
				changeScene(command&65535, 256);
				if((command&16711680)==720896) {
					// The arithmetic shift of the top nibble makes boardY negative when bit 31 is
					// set.
					boardY = (command&-16777216)>>28;
				}
				break;
			}
			case 131072: {
				if(boardX==10) {
					if(cardFlags!=null) {
						cardFlags[cursorIndex] = (byte)((cardFlags[cursorIndex]&127) /*0111 1111*/);
						if((cardFlags[cursorIndex]&127)==22) {
							changeScene(15, 256);
							return;
						}
						changeScene(14, 256);
					}
					break;
				}
				// Outside board 10, the command is forwarded to the fourth word of the entry
				// selected by boardY.
				handleCommand(buffer[entryOffset(boardY)+3]);
				break;
			}
			case 196608: {
				restoreState();
				break;
			}
			case 262144: {
				saveState();
				destroyGame();
				break;
			}
			case 327680: {
				flagBits2 = flagBits2^(1<<(command&65535));
				if((command&65535)==0) {
					stopTrack();
				}
				break;
			}
			case 393216: {
				flagBits2 = flagBits2|(1<<(command&65535));
				actionCounter = 0;
				ammo = 0;
				setSoftKeyLabels(null, null);
				applyFlags(268435456|(difficulty==3?3:4));
				break;
			}
			case 458752: {
				flagBits2 = flagBits2&~(1<<(command&65535));
				actionCounter = 0;
				ammo = 0;
				setSoftKeyLabels(null, null);
				applyFlags(268435456|(difficulty==3?3:4));
				break;
			}
			case 524288: {
				applyFlags(268435471);
				break;
			}
			case 589824: {
				boolean found = false;
				if(pendingSound != null)
					found = openPlatformUrl(pendingSound);
				if(found) {
					if(difficulty==1) {
						destroyGame();
						return;
					}
					changeScene(6, 256);
					break;
				}
				// When no URL could be opened, that entry's command is rewritten to 65542 (action
				// 1, argument 6) before the flags are applied.
				animFrames[20][findEntry(20, 2)+3] = 65542;
				applyFlags(268435459);
				return;
			}
			case 655360: {
				actionCounter = 0;
				applyFlags(268435460);
				cachedImage = null;
				break;
			}
			case 786432: {
				applyFlags((command&65535)|268435456);
				break;
			}
			case 851968: {
				loadPageTable(command&65535);
				if(lastCommand==-1) {
					changeScene(1, 256);
				} else {
					restoreState();
				}
				lastCommand = (byte)(command&65535);
				initDate();
				loadOperatorSettings();
				break;
			}
			case 983040: {
				// Bit 8 of health is toggled: adding 1 or 255 at bit 8 modulo 512 flips it either
				// way. The bits above 15 are kept.
				health = (health&~0xff00)+((health&0xff00)+((direction<0?255:1)<<8))%512;
				// slotTable holds two entries per column, picked by bit 8 of health.
				animIdE = slotTable[((health&255)<<1) +((health>>8)&1)] ;
				break;
			}
			case 1048576: {
				// The low byte is a column from 0 to 5 that wraps both ways. Moving back from 0
				// gives 5.
				int col = (health&255) + direction;
				if(col < 0)
					col = 5;
				health = (health&-256) + ((col%6));
				animIdE = slotTable[((health&255)<<1) +((health>>8)&1)];
				break;
			}
			case 1179648: {
				if(charBuffer[0]!=' ') {
					// Sets the sign bit of health, which the 1376256 case tests to pick scene 10
					// instead of 22.
					health = health| (-2147483647 - 1);
					changeScene(23, 256);
					return;
				}
				break;
			}
			case 1245184: {
				int slot = 0;
				slotTable = null;
				applyFlags(268435469);
				break;
			}
			case 1310720: {
				ammo2 = 0;
			}
			// fallthrough
			case 2097152: {
				scrollPos = 0;
				activeItem = -1;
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
				loadTable();
				splitTable();
				applyFlags(268435462); // 0x10000006
				break;
			}
			case 1376256: {
				if((health&0x80000000)==0) {
					changeScene(22, 256);
					return;
				}
				changeScene(10, 256);
				break;
			}
			case 1441792: {
				scrollPos = 0;
				if(activeItem==-1) {
					ammo2 = 1;
				}
				labelArray = null;
				if(level==0) {
					startSession();
				}
				if(activeItem==-1) {
					slotCounts[keyIndex] = 0;
				}
				applyFlags(268435462); // 0x10000006
				break;
			}
			case 1507328: {
				defaultColor = level;
				savedLevel = keyIndex;
				level = 12;
				keyIndex = 0;
				activeItem = command&65535;
				stopTrack();
				loadTable();
				splitTable();
				applyFlags(268435462); // 0x10000006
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
				if(++monthIndex==7) {
					monthIndex++;
				}
				if(monthIndex>=9) {
					monthIndex = 0;
				}
				refreshCalendar();
				break;
			}
			case 1769472: {
				scrollPos = 0;
				if((--monthIndex)==7) {
					monthIndex--;
				}
				if(monthIndex<0) {
					monthIndex = 8;
				}
				refreshCalendar();
				break;
			}
			case 1835008: {
				if(keyIndex==0) {
					ammo2 = 0;
					changeScene(10, 256);
					return;
				}
				applyFlags(268435470); // 0x1000000e
				break;
			}
			case 1900544: {
				if(activeItem>=0) {
					changeScene(7, 256);
				} else if(hasBonus) {
					changeScene(8, 256);
				} else {
					changeScene(26, 256);
				}
				break;
			}
			case 1966080: {
				byte value = cardValues[itemStats[level][keyIndex+2]-1];
				slotCounts[keyIndex] = (short)(value+bonusValue);
				setSoftLabels(15, 15);
				runCommand(6);
				applyFlags(12);
				break;
			}
			case 2031616: {
				int count = itemStats[level][1];
				int sum = 0;
				for(int k = 0; k<count; k++) {
					sum += cardValues[itemStats[level][k+2]-1];
				}
				// Splits the total evenly across count slots and gives the remainder to the last
				// slot. A sum of 10 over 3 gives 3, 3, 4. A count of 0 would divide by zero.
				int share = (sum+attackFlag)/count;
				int assigned = 0;
				for(int j = 0; j<count; j++) {
					slotCounts[j] = (short)share;
					assigned += share;
				}
				slotCounts[count-1] += sum+attackFlag-assigned;
				keyIndex = (byte)(count-1);
				setSoftLabels(15, 15);
				runCommand(6);
				applyFlags(12);
				break;
			}
			case 2162688: {
				level = activeSlot = cursorIndex;
				changeScene(14, 256);
				break;
			}
			case 2228224: {
				if(level>0) {
					defaultColor = level;
					savedLevel = keyIndex;
					hasBonus = true;
					level = 0;
					keyIndex = 0;
					activeItem = -1;
					stopTrack();
					splitTable();
					applyFlags(268435462); // 0x10000006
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
				if(++monthIndex>=2) {
					monthIndex = 0;
				}
				refreshCalendar();
				break;
			}
			case 2752512: {
				scrollPos = 0;
				if((--monthIndex)<0) {
					monthIndex = 1;
				}
				refreshCalendar();
				break;
			}
			case 2883584: {
				dialogTimer = 0;
				runCommand(7);
				handleCommand(786439);
				break;
			}
			case 2949120: {
				hasBonus = false;
				level = defaultColor;
				keyIndex = savedLevel;
				resetState2();
				// Re-enters the dispatcher with action 1, argument 6, and top nibble 4. Action 1
				// ignores the top nibble, so this stops track 6 and changes the scene.
				handleCommand(1074462726);
				break;
			}
			case 3014656: {
				health = health & 0x7fffffff;
				changeScene(21, 256);
				break;
			}
			default:
				break;
		}
	}

	// Moves the name entry cursor by key and cycles the character under it by delta.
	private void moveSelection(int key, int delta) {
		int found= -1;
		for(int i = 0; i<charSet.length; i++) {
			if(charSet[i]==charBuffer[cursorPos]) {
				found = i;
				break;
			}
		}
		int curIdx = found;
		int len;
		for(len = 0; len<charBuffer.length; len++) {
			if(charBuffer[len]==' ') {
				break;
			}
		}
		// The cursor moves by key but stays within the typed text plus one position and never
		// reaches the buffer end. A move that breaks this is undone.
		if((cursorPos += key)<0) {
			cursorPos = 0;
		}
		if(cursorPos>0&&(len==0||cursorPos>len||cursorPos==charBuffer.length)) {
			cursorPos -= key;
		}
		int next;
		if((next = curIdx+delta)<0) {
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
			charBuffer[cursorPos] = charSet[next];
		}
		// The right soft key is offered only once the name has at least one character.
		if(charBuffer[0]==' ') {
			setSoftKeyLabels(titleText, null);
			return;
		}
		setSoftKeyLabels(titleText, readString2(14));
	}

	// Walks the entries of buffer (each sized by its low byte) for one of type 4 whose flag matches toggle.
	private int findTaggedIndex(boolean toggle) {
		int i = 3;
		while(i<buffer.length) {
			// The top byte is the entry type. The word after the header is the flag to match.
			if((buffer[i]&-16777216)==67108864&&buffer[i+1]==(toggle?1:0)) {
				return i;
			} else {
				// An entry length of 0 in the low byte would keep i from advancing and loop
				// forever.
				i += buffer[i]&255;
			}
		}
		return -1;
	}
}
