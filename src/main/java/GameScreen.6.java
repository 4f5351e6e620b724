import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private Graphics graphics;
    private static long lastTick;
    private static byte[] dataBuffer;
    private int[] lookupTable = new int[256];
    private static int[] fontSizes = new int[2];
    private int[] palette = { 589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1 };
    private Player[] players = new Player[12];
    private int[] channelLevels = new int[12];
    private int[] playerStates = new int[12];
    private static int flags = 1;
    private static int animFrame;
    private static int cycleCounter;
    private static int elapsedTicks;
    private static int phase;
    private static int[] sinTable;
    private int boardX;
    private static char[] charBuffer;
    private static int mode;
    private static byte[] envelopeA = new byte[2];
    private static byte cursorStep;
    private static int mapWidth;
    private static int mapHeight;
    private static short[][] envelopes;
    private static short[] glyphOffsets = new short[4];
    private static byte[] heightMap;
    private static byte[] shadeMap;
    private static int[] pathNodes;
    private static byte[] cellMap;
    private static int[] crossingX;
    private static int[] bulletTypes;
    private static int[] columnBottoms;
    private static int[] effectTypes;
    private static Image backBuffer;
    private static int lastHitIndex = -1;
    private static Graphics bufferGraphics;
    private static int scrollX;
    private static int cosAngle;
    private static int highlightIndex;
    private static int centerHeight;
    private static int camX;
    private static int camY;
    private static int camAngle;
    private static int[] columnColors = new int[352];
    private static int[] columnTops = new int[352];
    private static int cursorX;
    private static int cursorY;
    private static int[][] animTables;
    private static int[] routeX;
    private static int[] routeY;
    private static int[] keyMap = { 7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 3 };
    private static Image[] iconImages;
    private static Image[] buttonImages;
    private static int aimMode = 0;
    private static int dayPhase;
    private static int targetX2;
    private static int targetY2;
    private static int homeX;
    private static int homeY;
    private static int altitude;
    private static int castTime;
    private static int pivotX;
    private static int rangeY;
    private static int pivotY;
    private static int gravity;
    private static int jumpVelocity;
    private static int holdCounter;
    private static int cellKind;
    private static int targetX;
    private static int targetY;
    private static int actionLevel;
    private static byte aimFlag;
    private static boolean bonusFlag = false;
    private static byte action;
    private static byte assistLevel;
    private static byte cooldown;
    private static byte energy;
    private static int posX;
    private static int posY;
    private static byte[] bonusBytes = new byte[4];

    // Builds the background one step per call: setup, one polygon per call into cellMap,
    // the sky, one terrain row per call, and finally the closing flush.
    private void renderFrame() {
        int i;
        switch( (i= lastHitIndex) ) {
        case 0: {
            GameScreen lb = this;
            System.gc();
            holdCounter = 0;
            // Both angle terms come from camAngle>>4, and the rest of the pass uses them as 8-bit
            // fixed-point factors (note the >>8 after each product).
            scrollX = sinDegrees( camAngle >> 4 );
            cosAngle= -cosDegrees( camAngle >> 4 );
            centerHeight = sampleHeight( camX, camY );
            long l;
            lastTick= l= camX * 7 + camY * 12299;
            // 159808 = 454 rows * 352 columns, so this clears the whole cell grid that the polygon
            // steps fill. It must run before any polygon step.
            for(int i1 = 159808; 0 != (i1--); cellMap[i1]= 0);

            highlightIndex = -1;
            routeX= new int[14];
            routeY= new int[14];
            // The two animTables entries are chosen by whether cooldown is positive, and the
            // choice must be the same for routeX and routeY.
            System.arraycopy( animTables[(cooldown > 0)? 0: 1], 0, routeX, 0, 14 );
            System.arraycopy( animTables[(cooldown > 0)? 2: 3], 0, routeY, 0, 14 );
            for(int i1= 0; i1< routeX.length; i1++) {
                // Turns routeX into a per-channel step from routeY toward the old routeX value,
                // with each of the three 8-bit channels differenced and divided by 16. Line 311
                // then adds routeX times a factor of about 0..16 to routeY, blending between the
                // two colours.
                routeX[i1]= ( ( routeX[i1] & 0xff0000 ) - ( routeY[i1] & 0xff0000 ) >> 20 << 16 ) + ( ( routeX[i1] & 0xff00 ) - ( routeY[i1] & 0xff00 ) >> 12 << 8 ) + ( ( routeX[i1] & 0xff ) - ( routeY[i1] & 0xff ) >> 4 );
            }
            break;
        }
        default: {
            int i1;
            // Steps 1..envelopes.length map to polygon index step-1. Entry [0] is the type, and
            // the vertices start at index 5 as x,y pairs.
            if( ( --i)< envelopes.length) {
                i1= i;
                pathNodes[0]= envelopes[i1][0];
                int i2= envelopes[i1].length;
                for(int i3= 5; i3< i2; i3+= 2) {
                    int i4= ( envelopes[i1][i3]<< 4) - camX;
                    int i5= ( envelopes[i1][i3 + 1]<< 4) - camY;
                    int i6= -i4* cosAngle+ i5* scrollX>> 8;
                    int i7;
                    // A depth at or below zero is forced to 64 so the divisions below never divide
                    // by zero or flip sign.
                    if( 0>=( i7=( i4* scrollX+ i5* cosAngle>> 8)+ 5120)) {
                        i7= 64;
                    }
                    pathNodes[i3]= 191+( i6>> 16)+ ( i6* 422)/ i7;
                    // The projected y is inversely proportional to depth. It is the same depth
                    // measure that line 154 turns back into a row index.
                    pathNodes[i3 + 1]= 221511680/ i7;
                }
                int i3;
                int i4;
                i4= i3= pathNodes[5];
                int i5;
                int i6;
                i5= i6= pathNodes[6];
                int i7;
                // The last x,y pair is skipped in the bounds scan, and the edge loops below also
                // stop before it.
                i2-= 2;
                for(i7= 7; i7< i2; i7+= 2) {
                    if( pathNodes[i7]< i3) {
                        i3= pathNodes[i7];
                    }else if( pathNodes[i7]> i4) {
                        i4= pathNodes[i7];
                    }
                    if( pathNodes[i7 + 1]< i5) {
                        i5= pathNodes[i7 + 1];
                    }else if( pathNodes[i7 + 1]> i6) {
                        i6= pathNodes[i7 + 1];
                    }
                }
                // Type 6 is not filled. Only its top-left cell is recorded, and line 249 stamps it
                // into cellMap after all polygons are drawn.
                if( 6== pathNodes[0]) {
                    // 58112 = 454*454*64/227, the depth of the last row, so polygons lying wholly
                    // beyond it are skipped.
                    if( 0<= i3&& 58112> i5&& 352> i3) {
                        // integerSqrt(d*227)>>3 inverts the row-to-depth mapping at line 263. For
                        // example, d = 58112 gives row 454, just past the last row.
                        highlightIndex = ( integerSqrt( i5* 227)>> 3)* 352+ i3;
                    }
                }else if( 352> i3&& 58112> i5&& 0<= i4&& 7!= pathNodes[0]) {
                    int i8= 0;
                    byte b1= (byte)pathNodes[0];
                    switch( b1) {
                    case 1:
                    case 4:
                    case 5:
                    case 9:
                    case 10:
                        // i8 is the random horizontal jitter added to each filled span. It is 3
                        // for these types, 2 for type 2 and 0 otherwise.
                        i8= 3;
                        break;
                    case 2:
                        i8= 2;
                        break;
                    }

                    if( 0> i3) {
                        i3= 0;
                    }
                    if( 58112<= i6) {
                        i6= 58111;
                    }
                    for(i7= 3; i7< i2; i7+= 2) {
                        // Vertices are shifted so the box minimum is the origin. This shifted copy
                        // is what the row loop scans.
                        bulletTypes[i7 - 1]= pathNodes[i7 + 2] - i3;
                        bulletTypes[i7]= pathNodes[i7 + 3] - i5;
                    }
                    i7= integerSqrt(i5* 227)>> 3;
                    i4= integerSqrt( i6* 227)>> 3;
                    for(int i9= i7; i9<= i4; i9++) {
                        int i10=( i9== i7)? 0:( ( i9- 1)<< 7)/ 227;
                        i5= 0;
                        i6= 0;
                        bulletTypes[3]-= i10;
                        int i11;
                        for(i11= 5; i11< i2; i11+= 2) {
                            bulletTypes[i11]-= i10;
                            // An edge crosses the current row when its endpoint values straddle
                            // zero. Equal values are excluded, so horizontal edges never divide by
                            // zero at line 206.
                            if( ( bulletTypes[i11 - 2]<= 0&& 0<= bulletTypes[i11]|| bulletTypes[i11]<= 0&& 0<= bulletTypes[i11 - 2])&& bulletTypes[i11 - 2]!= bulletTypes[i11]) {
                                int i12= bulletTypes[i11 - 1]- bulletTypes[i11 - 3];
                                int i13= bulletTypes[i11 - 2];
                                int i14= bulletTypes[i11]- bulletTypes[i11 - 2];
                                // Both operands are halved together until they fit in about ±1024,
                                // so i12*i13 cannot overflow int. The loop stops at ±1 so the
                                // divisor never reaches zero.
                                while( ( 1024< i12|| -1024> i12)&& -1!= i14&& 1!= i14) {
                                    i12>>= 1;
                                    i14>>= 1;
                                }
                                while( ( 1024< i13|| -1024> i13)&& -1!= i14&& 1!= i14) {
                                    i13>>= 1;
                                    i14>>= 1;
                                }
                                // A crossing is kept only for the first edge or when the direction
                                // flips. A vertex shared by two edges with the same direction is
                                // then counted once.
                                if( 0== i6|| 0> i14&& 0< i5|| 0> i5&& 0< i14) {
                                    i5= i14;
                                    crossingX[i6++]=( bulletTypes[i11 - 3]- i12* i13/ i14);
                                }
                            }
                        }
                        if( 0!= i6) {
                            int i12= -99999;
                            // Crossings are taken in ascending pairs and each pair is filled as
                            // one span. The -= 1 marks a value as used so the next search moves
                            // past it.
                            for(int i13= 0; i13< i6; i13+= 2) {
                                int i14= 99999;
                                for(int i15= 0; i15< i6; i15++) {
                                    if( crossingX[i15]>= i12&& crossingX[i15]< i14) {
                                        i14= crossingX[i15];
                                        crossingX[i15]-= 1;
                                    }
                                }
                                int i15= 99999;
                                for(int i16= 0; i16< i6; i16++) {
                                    if( crossingX[i16]>= i14&& crossingX[i16]< i15) {
                                        i15= crossingX[i16];
                                        crossingX[i16]-= 1;
                                    }
                                }
                                i12= i15;
                                int i16= i14+( i3- nextRandom(i8));
                                // The span is jittered outward on both ends. It is drawn only if
                                // it overlaps columns 0..351, and it is then clipped to that
                                // range.
                                if( 0<=( i15=( i15+( i3+ nextRandom(i8))))&& 352> i16) {
                                    if( 0> i16) {
                                        i16= 0;
                                    }
                                    if( 352<= i15) {
                                        i15= 351;
                                    }
                                    int i17= i9* 352+ i16;
                                    for(i14= 1+ i15- i16; 0!= (i14--);) {
                                        cellMap[i17]= b1;
                                        i17+= 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }else if( 0 == (i1= i- envelopes.length)) {
                GameScreen lb = this;
                if( -1!= highlightIndex) {
                    cellMap[highlightIndex]= 6;
                }
                Graphics graphics = backBuffer.getGraphics();
                bufferGraphics= graphics;
                graphics.setColor(effectTypes[dayPhase]);
                // The sky covers the top 109 rows. After the translate, terrain row coordinates
                // start at 0 below it.
                graphics.fillRect(0, 0, 352, 109);
                for(int i3= 0; i3< 352; i3++) {
                    columnBottoms[i3]= 0;
                    // columnTops = 999 means no span is pending for that column.
                    columnTops[i3]= 999;
                }
                bufferGraphics.translate(0, 109);
            }else if( 454>( i1-= 1)) {
                int i2= i1;
                GameScreen lb = this;
                // Maps row r to depth via r*r*64/227. Row 0 gives 0 and is special-cased on the
                // next line to avoid dividing by zero.
                int i3=( i2* i2<< 6)/ 227;
                int i6=( i3== 0)? 13844480: 13844480/ i3;
                int i7= -( i6* 191<< 6)/((( i6* 1)>> 10)+ 27008);
                int i8=( i6- 320)* scrollX- i7* cosAngle+( camX<< 8);
                int i9=( i6- 320)* cosAngle+ i7* scrollX+( camY<< 8);
                int i10= i3>> 8;
                int i11= i7* cosAngle/ 191;
                int i12= -i7* scrollX/ 191;
                int i13= 216064/ i6;
                int i14= i13* 84>> 8;
                int i15= i10* 257/ 227;
                int i16= 256-(( 256- i15)*( 256- i15)>> 8);
                // Sample coordinates are clamped to at most (size<<8)-257, so the +1 and +mapWidth
                // neighbour reads stay inside the maps.
                int i17=( mapWidth<< 8)- 257;
                int i18=( mapHeight<< 8)- 257;
                for(int i19= 0; i19< 352; i19++) {
                    int i20= i8>> 11;
                    if( 0> i20) {
                        i20= 0;
                    }else if( i20> i17) {
                        i20= i17;
                    }

                    int i21= i9>> 11;
                    if( 0> i21) {
                        i21= 0;
                    }else if( i21> i18) {
                        i21= i18;
                    }

                    int i22=( i21>> 8)* mapWidth+( i20>> 8);
                    int i23=( heightMap[i22]<< 4)+(( heightMap[i22+ 1]- heightMap[i22])*( i20& 255)>> 4);
                    int i24=( heightMap[i22+ mapWidth]<< 4)+(( heightMap[i22+ mapWidth+ 1]- heightMap[i22+ mapWidth])*( i20& 255)>> 4);
                    int i25=((( i24- i23)*( i21& 255)>> 4)+( i23<< 4)-( centerHeight<< 8))* i13>> 15;
                    // The projected height is floored at i10-218 so the screen position i10-i25
                    // never goes below 218.
                    if( i25< i10- 218) {
                        i25= i10- 218;
                    }

                    int i26= cellMap[i2* 352+ i19];
                    int i27= keyMap[i26];
                    // A column is coloured only where this row rises above everything drawn in it
                    // so far (occlusion), and always on row 0.
                    if( 0== i2|| i10- i25> columnBottoms[i19]) {
                        int i28= shadeMap[i22]+(( shadeMap[i22+ 1]- shadeMap[i22])*( i20& 255)>> 8);
                        int i29= i28+(( shadeMap[i22+ mapWidth]+(( shadeMap[i22+ mapWidth+ 1]- shadeMap[i22+ mapWidth])*( i20& 255)>> 8)- i28)*( i21& 255)>> 8)+ 7;
                        if( 1== i26) {
                            // Type 1 alternates between colour entries 12 and 13 by
                            // world-coordinate parity. Type 8 becomes 10 on a checkerboard of both
                            // parities.
                            i26=( 12+( ( i9>> 16)& 1));
                        }else if( 8== i26&& ( 0== ( ( i9>> 16)& 1)&& 0==( ( i8>> 16)& 1)|| 1== ( ( i9>> 16)& 1)&& 1==( ( i8>> 16)& 1))) {
                            i26= 10;
                        }

                        int i30= routeY[i26]+ routeX[i26]*( i16+ nextRandom( 16)>> 4);
                        if( 3== i26) {
                            // Type 3 gets a random brightening and a fixed shade of 64 in place of
                            // the sampled one.
                            i30+=(( 16777215- i30& ~0xf0f0f)>> 4)*( nextRandom(16)>> 2);
                            i29= 64;
                        }

                        int i31;
                        if( 8!= i26&& 10!= i26) {
                            // Types 8 and 10 keep the flat colour. The others scale each
                            // 4-bit-reduced channel by the shade, minus a random amount bounded by
                            // keyMap.
                            i31=(( i30& 0xf0f0f0)>> 4)*( 8+( i29-( i27- nextRandom(i27+ 1))>> 3));
                        }else {
                            i31= i30;
                        }

                        // The pending span from the previous visible row is drawn only now, once
                        // the next row's top is known.
                        if( columnTops[i19]< ( columnBottoms[i19]+ 1)) {
                            bufferGraphics.setColor(columnColors[i19]);
                            bufferGraphics.drawLine( i19, columnTops[i19], i19, i10- i25);
                        }

                        columnColors[i19]= i31;
                        columnTops[i19]= i10- i25;
                    }

                    if( 6== i26) {
                        bufferGraphics.setColor(columnColors[i19]);
                        bufferGraphics.drawLine( i19, columnTops[i19], i19, i10- i25);
                        // Marker cells draw their pending span immediately and leave none, so the
                        // pole is not painted over by that column's later terrain.
                        columnTops[i19]= 999;
                        int i28= i14* 100>> 8;
                        int i29= i10- i25;
                        if( i29> columnBottoms[i19]) {
                            // When the base is hidden behind nearer terrain, the pole foot is
                            // moved halfway toward the visible edge.
                            i29= i29+ columnBottoms[i19]>> 1;
                        }

                        // pole in shaded strips, a grey foot line and a red pennant
                        Graphics graphics= bufferGraphics;
                        if( 8> i28) {
                            i28= 8;
                        }

                        // The pole width is height/20, at least 1. The strip colours run from
                        // darker to lighter across it.
                        int i32= i28/ 20;
                        if( 0== i32) {
                            i32= 1;
                        }

                        for(int i33= 0; i33< i32; i33++) {
                            graphics.setColor( 1052688*(((( i32- 1- i33)<< 1)+ 1<< 1)/ i32+ 12));
                            graphics.drawLine( i19-( i32>> 1)+ i33, i29, i19-( i32>> 1)+ i33, i29- i28);
                        }

                        if( 1< i32) {
                            graphics.setColor( 6710886);
                            graphics.drawLine( i19-( i32>> 1)- 1, i29, i19-( i32>> 1)+ i32, i29);
                        }

                        int i34=( i28+ 2)/ 5;
                        graphics.setColor(-65536);
                        for(int i35= 0; i35< i34; i35++) {
                            if( i35<=( i34>> 1)) {
                                graphics.drawLine( i19, i29- i28+ i35, i19+( i35* 5>> 1)+ 1, i29- i28+ i35);
                            }else {
                                graphics.drawLine( i19, i29- i28+ i35, i19+(( i34- 1- i35)* 5>> 1)+ 1, i29- i28+ i35);
                            }
                        }

                    }else if( ( 5== i26|| 9== i26)&& 169> i10) {
                        int i28= 0;
                        // Icons are placed at random, with odds that fall as the row's i14 grows,
                        // and only where the row's i10 is below 169.
                        if( 1> nextRandom(( i14* i14<< 14>> 18)+ 12)) {
                            i28= 1;
                        }

                        if( 0!= i28) {
                            int i29=( i14* 128>> 3)*( 240+ nextRandom(32))>> 8;
                            if( 5== i26) {
                                int i30= 0;
                                // Picks a smaller icon index for larger on-screen size by
                                // shrinking 320 by 3/4 until it drops below the size. The result
                                // is then clamped to the array.
                                for(int i31= 320; i31> i29/ 11; i31= i31* 3/ 4) {
                                    i30++;
                                }
                                if( 0> i30) {
                                    i30= 0;
                                }else if( i30>= iconImages.length) {
                                    i30= iconImages.length- 1;
                                }
                                bufferGraphics.drawImage( iconImages[i30], i19, i10- i25, 33);
                            }else {
                                int i30= 0;
                                int i31=( i14* 39>> 3)*( 240+ nextRandom(32))>> 8;
                                for(int i32= 98; i32> i31/ 11; i32= i32* 3/ 4) {
                                    i30++;
                                }

                                if( 0> i30) {
                                    i30= 0;
                                }else if( i30>= buttonImages.length) {
                                    i30= buttonImages.length- 1;
                                }
                                bufferGraphics.drawImage( buttonImages[i30], i19, i10- i25, 33);
                            }
                        }
                    }

                    columnBottoms[i19]= i10- i25;
                    i8+= i11;
                    i9+= i12;
                }
            }else {
                flushColumns();
            }
            break;
        }
        }
        // Progress is reported in steps of roughly 5%, over envelopes.length+457 total steps. The
        // divisor is at least 22, because 457/20 already exceeds zero.
        if( 0<= lastHitIndex) {
            lastHitIndex++;
            if( 0== ( lastHitIndex%( (envelopes.length+457)/20))) {
                animFrame=((lastHitIndex*100)/( (envelopes.length+457)));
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
        lastHitIndex= -2;
    }

    /**
     * Bilinear height at world coordinates, which are reduced by >>3 to map units of 1/256 cell.
     * The clamp keeps the 2x2 neighbour reads in bounds.
     */
    private static int sampleHeight(int i, int i1) {
        if( 0>( i>>= 3)) {
            i= 0;
        }else if( i>((mapWidth<< 8)- 257)) {
            i=( ( mapWidth<< 8)- 257);
        }

        if( 0> ( i1>>= 3)) {
            i1= 0;
        }else if( i1>( ( mapHeight<< 8)- 257)) {
            i1=( ( mapHeight<< 8)- 257);
        }

        int i2=( ( i1>> 8)* mapWidth+( i>> 8));
        int i3=( ( heightMap[i2]<< 4)+( ( heightMap[i2+ 1]- heightMap[i2])* ( i& 255)>> 4));
        return ( i3<< 4)+( ( ( ( heightMap[i2+ mapWidth]<< 4)+( ( heightMap[ i2+ mapWidth+ 1]- heightMap[i2+ mapWidth])* ( i& 255)>> 4))- i3)* ( i1& 255)>> 4)>> 8;
    }

    /**
     * Aims at targetX2/Y2 unless one of cursorStep stored points is more than 12800 (50 in <<8
     * units) closer to the target than the shooter is. Among those points, it uses the one
     * farthest from the target.
     */
    private short computeAim(int i, int i1) {
        int i2= targetX2;
        int i3= targetY2;
        int i4=0;
        int i5=( approximateDistance( i2- i, i3- i1));

        for(int i6= 0; i6< cursorStep; i6++) {
            int i7;
            i7=( approximateDistance( ( glyphOffsets[i6<<1]<< 8)- targetX2, ( glyphOffsets[(i6<<1)+1]<< 8)- targetY2));
            if( i7< ( i5-12800)&& i7> i4) {
                i2= ( glyphOffsets[i6<<1]<< 8);
                i3= ( glyphOffsets[(i6<<1)+1]<< 8);
                i4=i7;
            }
        }

        short s1=((short)approximateAngle( i2- i, i3- i1));
        // Standing on track id 8 forces aimMode 4. Otherwise aimMode resets to 0 unless mode or
        // aimMode is already 4.
        if( 8== trackIdAt( posX, posY)) {
            aimMode= 4;
        }else if( 4!= mode&& 4!= aimMode) {
            aimMode= 0;
        }
        aimFlag= 0;
        return s1;
    }

    /**
     * Scores every action 0..16 except 1, 3 and 5 by how well its rated distance matches the
     * distance to the target, and keeps the best. Overshoot costs half as much per unit as
     * undershoot.
     */
    private void chooseAction() {
        int i;
        i=( approximateDistance( targetX2- posX, targetY2- posY)>> 8);
        cellKind=( trackIdAt( targetX, targetY));
        assistLevel= 0;
        altitude=( sampleHeight( targetX, targetY)<< 1);
        byte b1= 0;
        if(cellKind!=8){
            int i1=-(1000000);
            for(int i2= 0; i2<17; i2++) {
                if( 1!= i2&& 3!= i2&& 5!= i2) {
                    action= (byte)i2;
                    int g_21 = computeRating(actionLevel);
                    int i3;
                    i3= estimateDistance()*g_21/100;
                    int i4;
                    if( i3> i) {
                        i4= ( i-i3>> 1);
                    }else {
                        i4= i3-i;
                    }

                    i4-=( ( 100- g_21)>> 1);
                    // Actions 0..3 are penalised unless the player is at the home position.
                    if( ( posX!= homeX|| posY!= homeY)&& 3>= i2) {
                        i4-= 128;
                    }

                    if(  16== i2) {
                        i4-= 24;
                    }

                    if( i4> i1) {
                        i1= i4;
                        b1= (byte)i2;
                    }

                }

            }

        }else {
            // On cell kind 8 only action 16 is allowed.
            b1= 16;
        }

        // bonusFlag is set only for action 16 within 6 units of the target (8 when there is no
        // cooldown).
        if( b1== 16&& i< (( cooldown>0)? 6:8)) {
            bonusFlag= true;
        }else {
            bonusFlag= false;
        }

        action= (byte)b1;
    }

    private void configureAction() {
        byte k_41;
        if( ( k_41= action)<=4) {
            // For example, action 0 gives jumpVelocity 22 and castTime 23, and action 4 gives 30
            // and 35.
            jumpVelocity=20+(( k_41- -1)<< 1);
            castTime=20+(( k_41+ 1)*3);
        }else if( k_41<=13) {
            jumpVelocity=30+(( k_41- 4)<< 1);
            castTime=40+(( (k_41+ 1)-5)*3);
        }else if( 14== k_41) {
            jumpVelocity=50;
            castTime=75;
        }else if( 15== k_41) {
            jumpVelocity=55;
            castTime=85;
        }else {
            jumpVelocity=30;
            castTime=40;
        }

        if( posX== homeX&& posY== homeY) {
            // At home the gap to 60 keeps 230/256 of its size. For example, 30 becomes 60-26 = 34.
            jumpVelocity=60-( ( ( 60-jumpVelocity)*230)>> 8);
        }

        jumpVelocity=((jumpVelocity>> 1)*( 100+ computeRating(energy))/100);
        // The gap to 90 is scaled by the bonus bytes and envelopeA[1]. Larger bonusBytes[1] or
        // envelopeA[1] shrink the gap and raise castTime.
        castTime=90-( ( 90-castTime)*( 256-( bonusBytes[1]*10)+( bonusBytes[0]<< 1)-( envelopeA[1]*6))/ 256);
        if( posX== homeX&& posY== homeY) {
            castTime=90-(( ( 90-castTime)*240)>> 8);
        }

        castTime=( ( castTime*66)/100);
        // castTime ends up as one of exactly three values: 25, 47 or 68.
        if( castTime< 36) {
            castTime=25;
        }else if( castTime<57) {
            castTime= 47;
        }else {
            castTime= 68;
        }

        int i = 256;
        pivotX=0;
        gravity=i;
        pivotY=0;
        rangeY=-(1);
        cursorY=290;
        cursorX=(168);
    }

}
