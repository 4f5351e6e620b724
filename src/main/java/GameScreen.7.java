import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
   private Graphics graphics;
   private static long lastTick;

   private static byte[] dataBuffer;

   private static byte[] auxData;
   private static int[] valueTable;
   private boolean[] imageLoaded = new boolean[128];

   private static int[] fontSizes = new int[2];
   private static short[][] shortTables = new short[2][];

   private int[] palette = new int[]{589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1};

   private int[] audioLengths = new int[12];
   private Player[] players = new Player[12];
   private int[] channelLevels = new int[12];
   private int[] playerStates = new int[12];

   public MainMIDlet midlet;
   private static int screenState;
   private static int clipMode;
   private static int cameraX;
   private static int phase;
   private int boardX;
   private int boardY;
   private static int chunkCount;
   private static int lastKey = -1;
   private static int currentTrack = -1;
   private static byte activeSlot = -1;
   private static int fontSize;
   private static int animTick;
   private static int actionCounter;
   private static int menuIndex;

   private static int pendingFlags;

   private static int mode;
   private static byte[] cardValues;
   private static byte[] colOffsets = new byte[2];
   private static int lineHeight;
   private static int lastHitIndex = -1;
   private static int camX;
   private static int camY;
   private static int camAngle;
   private static Image[] iconImages;
   private static int dialogTimer = -1;
   private static boolean finished;
   private static int hitFlag = 0;
   private static int aimMode = 0;
   private static int targetX2;
   private static int targetY2;
   private static int pivotX;
   private static int pivotY;
   private static int jumpVelocity;
   private static int holdCounter;
   private static int cellKind;
   private static int chosenCell;
   private static int choice;
   private static int boxRight;
   private static int targetX;
   private static int targetY;
   private static int actionLevel;
   private static short cellSize;
   private static int flashTimer;
   private static int offsetX;
   private static int animIdH;
   private static int bulletSpeed;
   private static int bulletLife;
   private static int barThickness;
   private static int coinValue;
   private static int autoScrollTimer;
   private static String[] labelNames;
   private static int[] cellStats;
   private static byte[] codeBytes;
   private static int bounceTimer;
   private static byte level;
   private static byte animMode;
   private static boolean flashing;
   private static String[] labelArray;
   private static int scrollPos;
   private static int caretTimer;
   private static int stepIndex;
   private static int flagBits;
   private static int lastStepId;
   private static byte alphaLevel;
   private static byte aimFlag;
   private static byte blendMode;
   private static int[] enemyStats;
   private static int activeItem = -1;
   private static int[][] itemStats;
   private static int[][] levelLayouts;
   private static byte[] levelTypes;
   private static int checkpoint;
   private static short currentValue;
   private static byte action;
   private static byte energy;
   private static int posX;
   private static int posY;
   private static byte keyIndex;
   private static short[] slotCounts = new short[18];
   private static byte[] bonusBytes = new byte[4];
   private static byte comboFlag;
   private static int[] statCounters = new int[33];

   private void runCommand(int command) {
      int chance;
      switch(command) {
      case 0:
         bounceTimer = 2000;
         holdCounter = 0;
         break;
      case 1:
         configureAction();
         break;
      case 3:
         if (action == 16) {
            if (cellKind == 8) {
               ++statCounters[27];
            }

            this.runCommand(4);
            return;
         }

         pivotX += nextRandom(7) - 3;
         break;
      case 4:
         // pivotY is scaled to 1/64 units of jumpVelocity, then squared with its sign kept; for
         // example pivotY 32 with jumpVelocity 64 gives 32, then 32 * 32 >> 6 = 16. jumpVelocity
         // must not be zero.
         pivotY = (pivotY << 6) / jumpVelocity;
         if (pivotY < 0) {
            pivotY = -(pivotY * pivotY) >> 6;
         } else {
            pivotY = pivotY * pivotY >> 6;
         }

         if (pivotX < 256) {
            pivotY >>= 1;
         }

         // The bonus factor is 256ths: with all bonuses zero it is 70 * 256 >> 8 = 70, so pivotY
         // becomes 70 percent of itself.
         pivotY = pivotY * (70 * (256 + (bonusBytes[1] << 1) + bonusBytes[2] * 7 + (colOffsets[1] << 1)) >> 8) / 100;
         // lastTick is saved here and restored after the simulated run, so the dry run of
         // stepSimulation does not advance game time.
         long actualTime = lastTick;
         animMode = 1;
         boxRight = 0;
         snapshotState();

         // Steps the simulation until it reports it has finished; choice and hitFlag hold the
         // outcome afterwards.
         do {
            ;
         } while(stepSimulation());

         animMode = 0;
         chosenCell = choice;
         aimMode = hitFlag;
         hitFlag = 0;
         if (chosenCell != -2 && (targetX != targetX2 || targetY != targetY2)) {
            cellSize = computeAim(targetX, targetY);
            camAngle = cellSize;
            camX = targetX;
            camY = targetY;
            lastHitIndex = 0;
            renderFrame();
         }

         // animMode and boxRight are reset and the state is snapshotted again, so the next real
         // step starts from the restored time.
         lastTick = actualTime;
         animMode = 0;
         boxRight = 0;
         snapshotState();
         break;
      case 6:
         if (keyIndex == 8 && (level == 2 || level == 4 || level == 5 || level == 7 || level == 9 || level == 11)) {
            chance = 0;

            for(int e = 0; e < 9; ++e) {
               chance += slotCounts[e];
            }

            // A stored value of zero means no record yet, so the first total is always kept; after
            // that only a lower total replaces it.
            if (statCounters[0] == 0 || chance < statCounters[0]) {
               statCounters[0] = chance;
            }
         }

         if (keyIndex == 17 && (level == 3 || level == 4 || level == 6 || level == 7 || level == 11)) {
            chance = 0;

            for(int e = 9; e < 18; ++e) {
               chance += slotCounts[e];
            }

            if (statCounters[1] == 0 || chance < statCounters[1]) {
               statCounters[1] = chance;
            }
         }

         if (keyIndex == 17 && (level == 4 || level == 7 || level == 11)) {
            chance = 0;

            for(int e = 0; e < 18; ++e) {
               chance += slotCounts[e];
            }

            if (statCounters[2] == 0 || chance < statCounters[2]) {
               statCounters[2] = chance;
            }
         }

         if (comboFlag != 0) {
            ++statCounters[17];
         }

         GameScreen e1 = this;
         int n = itemStats[level][1];
         // Each layout row holds n values plus one leading entry after the two header ints, so
         // rows = (length - 2) / (n + 1); for example length 20 with n 8 gives 2 rows.
         int rows = (itemStats[level].length - 2) / (n + 1);
         menuIndex = 0;
         // Slots 0..14 hold the fixed headings and status line, and slots from 15 on hold one name
         // per layout row.
         labelNames = new String[rows + 15];
         labelNames[1] = readName();
         labelNames[2] = this.readString2(165);
         labelNames[3] = this.readString2(164);
         labelNames[4] = this.readString2(166);
         labelNames[5] = this.readString2(167);
         labelNames[6] = this.readString2(186);
         labelNames[7] = this.readString2(188);
         labelNames[8] = this.readString2(189);
         labelNames[9] = this.readString2(180);
         labelNames[10] = this.readString2(181);
         labelNames[11] = this.readString2(183);
         labelNames[12] = this.readString2(182);
         labelNames[13] = this.readString2(168);
         labelNames[14] = this.readString2(169);

         for(int title = 0; title < rows; ++title) {
            labelNames[title + 15] = e1.readString2(159 + levelLayouts[level][title]);
         }

         int titleWidth = e1.measureText(fontSize, labelNames[1]);
         int w = e1.measureText(fontSize, labelNames[7]);
         w = max(titleWidth, w);

         for(int w2 = 15; w2 < rows + 15; ++w2) {
            w = max(w, e1.measureText(fontSize, labelNames[w2]));
         }

         cellStats = new int[154];
         // The high bit marks the last code in a group; with more than one row each group gets two
         // extra codes first.
         codeBytes = new byte[]{(byte)(rows + 2 | 128), (byte)(rows + 3 | 128)};
         if (rows > 1) {
            codeBytes = new byte[]{1, 2, (byte)(rows + 2 | 128), 3, 4, (byte)(rows + 3 | 128)};
         }

         int row = e1.measureText(fontSize, "00") + 4;
         int labelWidth = e1.measureText(fontSize, labelNames[3]) + 4;
         int signWidth = e1.measureText(fontSize, "+/-") + 2;
         int focusX = 0;
         // One extra pair of line heights is added when there are exactly three rows.
         bulletLife = (rows + 2 + (rows == 3 ? 2 : 0)) * lineHeight;
         // Nine columns add one subtotal column and more add two, matching the columns count
         // below: n < 9 gives n + 1, 9 gives 11, more gives 21.
         bulletSpeed = (n < 9 ? 1 : (n == 9 ? 2 : 3)) * labelWidth + n * row + signWidth;
         barThickness = 304 - (33 + lineHeight * 5 + 6);
         coinValue = 320 - (w + 33 + 2 + 6);
         if (bulletLife <= barThickness) {
            // When the table fits vertically, the narrower margin of 22 is used instead of 33 + 6.
            coinValue = 320 - (w + 22 + 2) + 1;
         }

         int x = 0;
         int t = 0;
         int columns = n < 9 ? n + 1 : (n == 9 ? 11 : 21);
         int col = 0;
         int base = itemStats[level][0] == 2 || itemStats[level][0] == 4 ? 1 : 0;
         int diff = itemStats[level][0] == 4 || itemStats[level][0] == 5 ? 1 : 0;
         offsetX = 0;
         flashTimer = 0;

         int r;
         // Columns holding a cell are numbered by col, which advances only on cell columns, so col
         // and rw diverge after the first subtotal column; hVal and slotCounts are indexed by col.
         for(int rw = 0; rw < columns; ++rw) {
            // subtotal columns take up space but hold no cell
            if (n < 9 && rw == columns - 1 || rw == 9 || n == 9 && rw == 10 || rw == 19 || rw == 20) {
               x += labelWidth + signWidth;
            } else {
               int hVal = itemStats[level][col + 2];
               byte cardValue = cardValues[hVal - 1];
               setCellValue(0, col, cardValue);
               int startingX;
               if (col <= keyIndex) {
                  for(r = 0; r < rows; ++r) {
                     startingX = itemStats[level][2 + (r + 1) * n + col] + cardValue;
                     setCellValue(r + 1, col, startingX);
                  }
               }

               if (col == keyIndex) {
                  t = cellStats[20];
                  focusX = x;
               }

               setCellValue(rows + 1, col, slotCounts[col]);
               startingX = diff != 0 ? min(cellStats[col + 22], cellStats[col + 44]) : cellStats[col + 22];
               int heightVal = diff != 0 ? min(cellStats[col + 66], cellStats[col + 88]) : cellStats[col + 44];
               setCellValue(rows + 2, col, startingX);
               setCellValue(rows + 3, col, heightVal);
               x += row;
               ++col;
            }
         }

         if (bulletSpeed > coinValue) {
            // The horizontal scroll is kept in 8.8 fixed point, centred on the keyIndex column and
            // clamped to the range 0 .. (bulletSpeed - coinValue) << 8.
            flashTimer = (focusX - (coinValue >> 1)) << 8;
            if (flashTimer < 0) {
               flashTimer = 0;
            }

            if (flashTimer > (bulletSpeed - coinValue) << 8) {
               flashTimer = (bulletSpeed - coinValue) << 8;
            }
         }

         if (bulletLife > barThickness) {
            offsetX = barThickness << 8;
            if (offsetX < 0) {
               offsetX = 0;
            }

            if (offsetX > (bulletLife - barThickness) << 8) {
               offsetX = (bulletLife - barThickness) << 8;
            }
         }

         int minTeam = 0;
         int maxTeam = 0;
         boolean winner = false;
         int enemy;
         if (base != 0) {
            for(enemy = 0; enemy < n; ++enemy) {
               // In this scoring mode each column is won or lost on its own, and minTeam and
               // maxTeam move in opposite directions per column.
               if (cellStats[22 * (rows + 2) + enemy] < cellStats[22 * (rows + 3) + enemy]) {
                  ++minTeam;
                  --maxTeam;
               } else if (cellStats[22 * (rows + 2) + enemy] > cellStats[22 * (rows + 3) + enemy]) {
                  --minTeam;
                  ++maxTeam;
               }
            }

            // The result is decided early once half the lead exceeds the number of columns left to
            // play.
            if (max(minTeam, maxTeam) - min(minTeam, maxTeam) >> 1 > n - (keyIndex + 1)) {
               winner = true;
            }
         } else {
            for(enemy = 0; enemy < n; ++enemy) {
               minTeam += cellStats[22 * (rows + 2) + enemy];
               maxTeam += cellStats[22 * (rows + 3) + enemy];
            }
         }

         // While columns remain and nothing is decided, the status line shows the current
         // standing, and animIdH 0 marks it as unfinished.
         if (keyIndex + 1 < itemStats[level][1] && !winner) {
            if (base != 0) {
               if (maxTeam < 0) {
                  labelNames[0] = (new StringBuffer()).append(-maxTeam).append(" ").append(e1.readString2(185)).toString();
               } else if (maxTeam > 0) {
                  labelNames[0] = (new StringBuffer()).append(maxTeam).append(" ").append(e1.readString2(184)).toString();
               } else {
                  labelNames[0] = e1.readString2(187);
               }
            } else if ((r = cellStats[22 * (rows + 1) + 20] - t) < 0) {
               labelNames[0] = (new StringBuffer()).append(-r).append(" ").append(e1.readString2(176)).toString();
            } else if (r > 0) {
               labelNames[0] = (new StringBuffer()).append(r).append(" ").append(e1.readString2(175)).toString();
            } else {
               labelNames[0] = e1.readString2(174);
            }

            animIdH = 0;
         } else {
            // Kinds 2 and 4 reverse the winning direction relative to the others; a lower total
            // wins for 0, 1, 3 and 5.
            switch(itemStats[level][0]) {
            case 0:
            case 1:
            case 3:
            case 5:
               if (maxTeam < minTeam) {
                  labelNames[0] = e1.readString2(diff != 0 ? 172 : 170);
                  animIdH = 1;
               } else if (maxTeam > minTeam) {
                  labelNames[0] = e1.readString2(diff != 0 ? 173 : 171);
                  animIdH = -1;
               } else {
                  labelNames[0] = e1.readString2(diff != 0 ? 179 : 178);
                  animIdH = -2;
               }
               break;
            case 2:
            case 4:
               if (maxTeam > minTeam) {
                  labelNames[0] = e1.readString2(diff != 0 ? 172 : 170);
                  animIdH = 1;
               } else if (maxTeam < minTeam) {
                  labelNames[0] = e1.readString2(diff != 0 ? 173 : 171);
                  animIdH = -1;
               } else {
                  labelNames[0] = e1.readString2(diff != 0 ? 179 : 178);
                  animIdH = -2;
               }

               if (winner) {
                  if (maxTeam < 0) {
                     labelNames[0] = (new StringBuffer()).append(labelNames[0]).append(" ").append(replacePlaceholder(4, e1.readString2(177), String.valueOf(-maxTeam))).toString();
                  } else if (maxTeam > 0) {
                     labelNames[0] = (new StringBuffer()).append(labelNames[0]).append(" ").append(replacePlaceholder(4, e1.readString2(177), String.valueOf(maxTeam))).toString();
                  }

                  labelNames[0] = replacePlaceholder(18, labelNames[0], String.valueOf(n - (keyIndex + 1)));
               }
               break;
            default:
               break;
            }
         }

         autoScrollTimer = 1;
         if (animIdH != 0) {
            int caption = diff != 0 ? 1 : 0;
            int s = 284;
            alphaLevel = 1;
            if (caption != 0) {
               if (level == 11) {
                  s = 286;
               } else {
                  s = 285;
               }
            }

            if (animIdH == -1) {
               s = 287;
               alphaLevel = 2;
            } else if (animIdH == -2) {
               s = 287;
               alphaLevel = 2;
            }

            labelArray = this.wrapText(this.expandText(s), fontSize, 218);
            caretTimer = -16;
            // The reassigned command becomes the stored mode at the end, so this case hands over
            // to mode 24 when an ending text is shown.
            command = 24;
         } else {
            setSoftLabels(-1, 9);
         }
         break;
      case 7:
         if (activeItem < 0) {
            chance = -1;
            if (dialogTimer != -1) {
               chance = 284 + dialogTimer;
               // The high nibble holds the stage from (dialogTimer - 5) / 12 and the low bit
               // alternates every 6 ticks; past 53 the dialog ends with -2 and alphaLevel -1.
               alphaLevel = (byte)((dialogTimer > 4 ? (dialogTimer - 5) / 12 : 0) << 4);
               if (dialogTimer > 4) {
                  alphaLevel = (byte)(alphaLevel | (dialogTimer - 5) / 6 & 1);
               }

               ++dialogTimer;
               if (dialogTimer > 53) {
                  dialogTimer = -2;
                  chance = -1;
                  alphaLevel = -1;
               }
            } else {
               n = itemStats[level][1];
               int pick = nextRandom((itemStats[level].length - 2) / (n + 1));
               int[] baseIds = new int[]{289, 301, 313, 325};
               if (baseIds[levelLayouts[level][pick]] != -1) {
                  if (aimFlag == 0) {
                     x = approximateDistance(targetX - posX, targetY - posY);
                     t = approximateDistance(targetX - targetX2, targetY - targetY2);
                     // Distances use the same fixed-point scale as the positions; aimFlag is set
                     // once and stays until reset elsewhere, so later calls reuse it.
                     if (x > 30720 && t < 768) {
                        aimFlag = 1;
                     }

                     if (x > 81920 && (cellKind == 1 || cellKind == 8)) {
                        aimFlag = 1;
                     }

                     if (cellKind == 2 || cellKind == 9 || cellKind == 5) {
                        aimFlag = -1;
                     }

                     if (x < 5120 && cellKind == 0) {
                        aimFlag = -1;
                     }
                  }

                  if (aimFlag != 0) {
                     byte adjust;
                     // Picks a new random index different from the last one, so the same line is
                     // never repeated twice in a row.
                     for(adjust = (byte)nextRandom(6); adjust == blendMode; adjust = (byte)nextRandom(6)) {
                     }

                     blendMode = adjust;
                     chance = baseIds[levelLayouts[level][pick]] + adjust + (aimFlag < 0 ? 0 : 6);
                     alphaLevel = (byte)(levelLayouts[level][pick] << 4 | (aimFlag < 0 ? 0 : 1));
                  }
               }
            }

            if (chance != -1) {
               labelArray = this.wrapText(this.expandText(chance), fontSize, 218);
               caretTimer = -16;
            } else if (dialogTimer == -2) {
               dialogTimer = -1;
               command = 0;
            } else {
               this.runCommand(5);
               command = 5;
            }
         } else {
            this.runCommand(5);
            command = 5;
         }
         break;
      case 8:
         ++statCounters[19];
         ++slotCounts[keyIndex];
         caretTimer = -16;
         alphaLevel = 2;
         labelArray = this.wrapText(this.expandText(283), fontSize, 218);
         setSoftLabels(13, 12);
         break;
      case 10:
         caretTimer = -16;
         alphaLevel = 3;
         labelArray = this.wrapText(this.expandText(282), fontSize, 218);
         ++slotCounts[keyIndex];
         targetX = posX;
         targetY = posY;
         actionLevel = energy;
         currentValue = cellSize = computeAim(targetX, targetY);
         camAngle = cellSize;
         camX = targetX;
         camY = targetY;
         lastHitIndex = 0;
         renderFrame();
         break;
      case 12:
         if (checkpoint != -1) {
            stopAllSounds();
            currentTrack = -1;
            lastKey = -1;
            playSound(checkpoint, 0, 1);
            checkpoint = -1;
         }
         break;
      case 30:
         if (activeItem < 0) {
            // The level intro text is shown only once, on the first slot before any count is
            // recorded, and finished blocks repeats.
            if (keyIndex == 0 && slotCounts[keyIndex] == 0 && level > 0 && !finished) {
               alphaLevel = levelTypes[level - 1];
               labelArray = this.wrapText(this.expandText(259 + level - 1), fontSize, 218);
               caretTimer = -16;
               finished = true;
            } else {
               this.runCommand(0);
               command = 0;
            }
         } else {
            this.runCommand(0);
            command = 0;
         }
         break;
      default:
         break;
      }

      // Whatever command ends up being, it becomes the new mode, and the per-mode counters are
      // cleared.
      mode = command;
      pendingFlags = 0;
      animTick = 0;
      actionCounter = 0;
   }

   private static void setCellValue(int row, int col, int value) {
      // cellStats is laid out as rows of 22 ints: slots 0..17 hold per-column values, 18 and 19
      // hold the two half sums, 20 the row total and 21 the running difference from the card
      // values; row r starts at r * 22.
      cellStats[row * 22 + col] = value;
      cellStats[row * 22 + 20] += value;
      if (col <= keyIndex) {
         // Only columns up to keyIndex add to slot 21, so it tracks the difference from the card
         // values over the columns played so far.
         cellStats[row * 22 + 21] += value - cardValues[itemStats[level][col + 2] - 1];
      }

      // Card indices 0..8 add to slot 18 and the rest to slot 19, so itemStats entries must hold
      // indices from 1 up to cardValues.length.
      if (itemStats[level][col + 2] - 1 < 9) {
         cellStats[row * 22 + 18] += value;
      } else {
         cellStats[row * 22 + 19] += value;
      }

   }

   private void postCommand(int code) {
      this.applyFlags(code | 268435456);
   }

   private static void resetState2() {
      flagBits = 0;
      stepIndex = -2;
      lastStepId = -2;
      alphaLevel = 0;
      labelArray = null;
      flashing = false;
   }

   private void startSession() {
      resetState2();
      GameScreen e = this;
      advanceScript(1);
      flashing = true;
   }

   private void advanceScript(int step) {
      // Script entries are pairs (text id, flags), so the step is doubled; running past the end
      // finishes the session through command 6.
      this.stepIndex += step << 1;
      if (this.stepIndex >= enemyStats.length) {
         resetState2();
         this.runCommand(6);
      } else {
         this.flagBits = enemyStats[this.stepIndex + 1];
         int id = enemyStats[this.stepIndex];
         if (this.lastStepId != id) {
            this.lastStepId = id;
            // An id of -1 keeps the previous text on screen while the flags still change.
            if (this.lastStepId != -1) {
               this.labelArray = (String[])this.splitText(this.expandTokens(this.lastStepId), fontSize, 218);
               this.actionCounter = 0;
               this.scrollPos = 0;
               if ((this.flagBits & 2) != 0) {
                  this.caretTimer = -16;
               }
            }
         }
      }
   }

   private String expandTokens(int id) {
      String text = this.readString2(id);
      String[] toks = new String[]{"%ZERO%", "%FIRE%", "%STAR%", "%LEFT%", "%RIGHT%", "%UP%", "%DOWN%"};

      // Loops until no percent sign is left, so text holding a percent sign that matches no token
      // never leaves this loop.
      while(text.indexOf("%") != -1) {
         for(int t = 0; t < toks.length; ++t) {
            int pos = text.indexOf(toks[t]);
            if (pos != -1) {
               int len = toks[t].length();
               String next = (new StringBuffer()).append(text.substring(0, pos)).append(this.readString2(t + 355)).toString();
               if (pos != text.length() - len) {
                  next = (new StringBuffer()).append(next).append(text.substring(pos + len)).toString();
               }

               text = next;
            }
         }
      }

      return text;
   }

   private String[] wrapText(byte[] data, int font, int width) {
      int maxWidth = width;
      int fontId = font;
      byte[] bytes = data;
      GameScreen screen = this;
      if (data == null) {
         return null;
      } else {
         String[] lines = null;
         short count = readShort(data, 1);
         // Header layout: byte 0 holds the encoding in bits 0..1 and a break-table flag in bit 2;
         // a short count follows, then an optional short break count.
         short breaks = (short)((data[0] & 4) != 0 ? readShort(data, 3) : 0);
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
            widths[j] = screen.charAdvance(fontId, chars[j]);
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

         int spaceW = screen.charAdvance(fontId, ' ');
         int dashW = screen.charAdvance(fontId, '-');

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

   private void applySpeed(int speed, long elapsed) {
      // The step is font height times speed in 8.8 fixed point, doubled, divided by elapsed;
      // elapsed must not be zero.
      int step = (int)((speed * this.getFontHeight(fontSize) << 8 << 1) / elapsed);
      if ((cameraX & 262144) != 0) {
         scrollPos += step;
      } else if ((cameraX & 524288) != 0) {
         scrollPos -= step;
      }

   }
}
