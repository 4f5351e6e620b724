import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{

  private Graphics g;
  private static byte[] databuf;
  private static int lookupTable[];
  private int res[] = new int[256];
  private static int fcolor[] = new int[2];
  private static int sst;
  private static int sr;
  private static int sr2 = 1;
  private static Thread tt;
  private static int rl;
  private static int stry;
  private static int sinbl[];
  private int ntk;
  private static int nm;
  private static int iii;
  private static int aglen;
  private static int act_ball;
  private static char charab[];
  private static byte cfl = -1;
  private static int ff;
  private static int tmr;
  private static int elapsedMs;
  private static int panelSlide;
  private static int mode;
  private static int leftSoftKey;
  private static int rightSoftKey;
  private static int si[] = new int[76];
  private static byte srt[];
  private static int mapMinX;
  private static int mapMinY;
  private static int mapMaxX;
  private static int mapMaxY;
  private static int mapScale;
  private static int listRows;
  private static Image ic;
  private static Image ih;
  private static int knn;
  private static int aoso;
  private static int camX;
  private static int camY;
  private static int playerSprites[];
  private static int vt[];
  private static int pointerX;
  private static int pointerY;
  private static int panelFrame = -1;
  private static int panelBall = -1;
  private static int panelShadow;
  private static int panelTop;
  private static int panelBottom;
  private static int panelPictureC;
  private static int panelPictureA;
  private static int panelPictureB;
  private static int panelType = 0;
  private static int holeX;
  private static int holeY;
  private static int repdx;
  private static int repdy;
  private static int ballHeight;
  private static int animFrame;
  private static int ballState;
  private static int ballX;
  private static int ballY;
  private static short rt[] = new short[192];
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
  private static int readySprite = -1;
  private static int powerSpriteAlt = -1;
  private static int powerSprite = -1;
  private static int swingFrames[] = {12, 12, 12, 11, 10, 10, 11, 12, 13, 14, 14, 14};
  private static int swingOffset;
  private static int swingType;
  private static byte currentPlayer;
  private static boolean highlightOn;
  private static String mabr[];
  private static int listOffset;
  private static int highlightFlags;
  private static int selectedIndex = -1;
  private static int playerStats[][];
  private static int table2[][];
  private static boolean reducedPower = false;
  private static short bl;
  private static byte oupt;
  private static byte mog;
  private static byte ntla[] = new byte[2];
  private static byte rime;
  private static byte gas;
  private static int plx;
  private static int ply;
  private static byte slpc;
  private static short sugl[] = new short[18];
  private static byte def_ans;

  /**
   * Draws one frame of the play screen in a fixed back-to-front order: sky strip and course
   * backdrop, aiming dots, wind particles, minimap, 3D ball, golfer, stroke box, bottom HUD, list,
   * side panel, and last the soft keys or the dialog. Each later layer may paint over an earlier
   * one, so reordering the blocks changes what stays visible.
   */
  private void draw_niznavroda(Graphics gr)
  {
    applyFont(gr, ff);
    boolean specialMode = mode == 6;
    // Mode 6 and the sst values 5 and 8 hide every HUD element. specialMode also hides the golfer
    // and swaps the soft keys for drawModeScreen.
    boolean hideHud = specialMode || sst == 5 || sst == 8;
    // Stays 0 unless the minimap block runs. The side panel is then drawn from the top edge of the
    // screen.
    int panelY = 0;
    gr.setColor(10070698);
    gr.fillRect(0, 0, 352, 88);
    gr.drawImage(ic, 0, 88, 20);

    // aiming dots in the 3D view
    if ((mode == 0 || mode == 1) && !hideHud)
    {
      // Dot spacing scales with shot power. For example, a power of 100 gives cou = 200 / 5 = 40
      // world units.
      int cou = (shotPower() << 1) / 5;
      for (int i = 0; i < 8; i++)
      {
        int ll = cou;
        if (i > 0)
        {
          ll = 0;
          if (cou > 8)
            ll = (cou >> 3) * (i - 1) + tmr % (cou >> 3);
        }
        // The offset is rotated by the aim angle relative to the camera heading (bl - knn). Both
        // angles are kept at 16x the precision that sin_i/cos_i take, hence the >> 4.
        int ajx = ll * sin_i(bl - knn >> 4);
        // 5120 is the camera's depth offset. The same constant is used for the ball projection
        // below, so the dots and the ball line up.
        int ajz = ll * cos_i(bl - knn >> 4) + 5120;
        int kx2 = (ajx >> 16) + ajx * 422 / ajz + 191;
        // This is a perspective projection with 191,197 as the screen centre. Screen y moves
        // toward the horizon as depth ajz grows.
        int ky2 = 197 + 865280 / ajz;
        // Terrain height is sampled at the dot's world position using the absolute aim angle bl,
        // not the camera-relative one. Otherwise the dots would not sit on the ground.
        int aaa = sampleHeight(camX + (ll * sin_i(bl >> 4) >> 2), camY - (ll * cos_i(bl >> 4) >> 2));
        int scale = 3457024 / ajz;
        // Lifts the dot by its height above the camera reference aoso, scaled by the same
        // perspective factor.
        int ljl = ky2 - ((aaa - aoso) * scale >> 7);
        if (i == 0)
        {
          gr.setColor(10066176);
          gr.drawLine(kx2, ljl, kx2, ljl - (scale * 30 >> 8) - 4);
          gr.setColor(13421568);
          gr.drawLine(kx2 + 1, ljl, kx2 + 1, ljl - (scale * 30 >> 8) - 4);
        }
        else
        {
          gr.setColor(-65536);
          gr.drawLine(kx2, ljl, kx2, ljl - 1);
        }
      }
    }

    // falling particles driven by the wind
    if (rime > 0 && !hideHud)
    {
      // The wind drift vector is computed in screen space. The wind direction ntla[1] is scaled by
      // 4 into the sin_i units and made relative to the camera heading.
      int akx = ntla[0] * sin_i((ntla[1] << 2) - (knn >> 4)) >> 10;
      int aky = -(ntla[0] * cos_i((ntla[1] << 2) - (knn >> 4))) >> 10;
      gr.setColor(12186357);
      setClipArea(gr, 0, 44, 352, 328);
      for (int i = 0; i < 192; i += 3)
      {
        // Each particle takes three shorts: x, height and depth. A particle lives while both
        // height and depth stay positive, and otherwise it is respawned.
        if (rt[i + 1] > 0 && rt[i + 2] > 0)
        {
          rt[i] += akx >> 1;
          rt[i + 1] -= 16 + (ntla[0] >> 2);
          rt[i + 2] += aky >> 1;
        }
        else
        {
          rt[i] = (short) (Random(384) - 192);
          // A height of exactly -64 respawns anywhere in 0..255, which scatters particles on a
          // fresh start. Any other value respawns near the top, at 240..255.
          rt[i + 1] = (short) (rt[i + 1] == -64 ? Random(256) : 240 + Random(16));
          // The nested Random skews depth toward small values. The +1 keeps it above zero, so a
          // respawned particle is drawn at once.
          rt[i + 2] = (short) (Random(Random(512) + 1) + 1);
        }
        if (rt[i + 1] > 0 && rt[i + 2] > 0)
        {
          // akjm is a perspective scale that shrinks with depth. The +16 keeps it above zero for
          // distant particles.
          int akjm = 65536 / (256 + (rt[i + 2] << 3)) + 16;
          int x2 = 176 + (rt[i] * akjm * 352 >> 12);
          int y2 = 153 + (akjm * 328 >> 8) - (rt[i + 1] * akjm * 328 >> 14);
          gr.drawLine(x2, y2, x2 + (akx * akjm * 352 >> 14), y2 + (akjm * 328 >> 11));
          // A particle blown off the side it is drifting toward is zeroed so that it respawns on
          // the next frame.
          if (x2 < 0 && akx < 0 || x2 > 352 && akx > 0)
            rt[i + 1] = 0;
        }
      }
      setClipArea(gr, 0, 0, 352, 416);
    }

    // minimap with flag, ball and aim line
    if (!hideHud && (!highlightOn || (highlightFlags & 0x200000) == 0 || (tmr & 7) <= 3))
    {
      int mapW = (mapMaxX - mapMinX) * mapScale >> 8;
      int mapH = (mapMaxY - mapMinY) * mapScale >> 8;
      int originX = mapMinX * mapScale >> 8;
      int originY = mapMinY * mapScale >> 8;
      // Centres the map in the 352-wide screen, biased 9 pixels to the right by the 18 added
      // before the shift.
      int mapLeft = 18 + (352 - mapW) >> 1;
      gr.drawImage(ih, mapLeft, 2 + (81 - mapH >> 1), 20);
      // World coordinates are scaled by mapScale with 16 fractional bits. The map bounds use only
      // 8, so they are scaled by 8 bits again, making originX the matching offset.
      int flagX = (holeX * mapScale >> 16) - originX + 3 + (mapLeft - 2);
      int flagY = (holeY * mapScale >> 16) - originY + 2 + (81 - mapH >> 1);
      // The side panel is placed just below the minimap.
      panelY = 2 + (81 - mapH >> 1) + mapH + 2;
      drawFrame(gr, playerSprites[5], 0, flagX - 7, flagY - 17, 20);
      if (highlightOn && (highlightFlags & 0x400000) != 0 && (tmr & 7) > 3)
        drawFrame(gr, si[37], 0, flagX, flagY, 3);
      int dotX = (ballX * mapScale >> 16) - originX + 2 + (mapLeft - 2);
      int dotY = (ballY * mapScale >> 16) - originY + 2 + (81 - mapH >> 1);
      if (mode == 0 || mode == 1)
      {
        int len = (shotPower() * mapScale >> 7) / 5;
        int endX = dotX + (len * sin_i(bl >> 4) >> 10);
        int endY = dotY - (len * cos_i(bl >> 4) >> 10);
        gr.setColor(16711680);
        gr.drawLine(dotX, dotY, endX, endY);
        gr.setColor(16776960);
        gr.drawLine(endX, endY, endX, endY);
        gr.drawArc(endX - 3, endY - 3, 6, 6, 0, 360);
        if (highlightOn && (highlightFlags & 0x8000000) != 0 && (tmr & 7) > 3)
          drawFrame(gr, si[37], 0, endX, endY, 3);
      }
      int ground = sampleHeight(ballX, ballY);
      // The ball dot is skipped for ballState -2, when the ball rests on the ground in state 3, or
      // when it sits exactly on the hole.
      if (ballState != -2 && (ballState != 3 || ballHeight >> 1 != ground) && (ballX != holeX || ballY != holeY))
      {
        // shadow on the ground, then the ball lifted by its height
        gr.setColor(4473924);
        gr.drawLine(dotX - 1, dotY - 1, dotX, dotY - 1);
        gr.drawLine(dotX - 2, dotY, dotX + 1, dotY);
        gr.drawLine(dotX - 1, dotY + 1, dotX, dotY + 1);
        // Raises the ball dot above its shadow by the ball's height over the ground. The ground
        // height is doubled, which matches ballHeight >> 1 being compared to ground elsewhere.
        dotY -= (ballHeight - (ground << 1)) * mapScale >> 14;
        // While cfl is set, the ball colour comes from the def_ans entry instead of the current
        // player's entry.
        byte owner = cfl != -1 ? (byte) 12 : currentPlayer;
        int a2 = vt[table2[owner == 12 ? def_ans : owner][0]];
        gr.setColor(8947848);
        gr.drawLine(dotX - 1, dotY - 1, dotX, dotY - 1);
        gr.drawLine(dotX - 2, dotY, dotX - 2, dotY + 1);
        gr.drawLine(dotX + 1, dotY, dotX + 1, dotY + 1);
        gr.drawLine(dotX - 1, dotY + 2, dotX, dotY + 2);
        gr.setColor(a2);
        gr.drawLine(dotX - 1, dotY, dotX, dotY);
        gr.drawLine(dotX - 1, dotY + 1, dotX, dotY + 1);
      }
      if (mode == 0 || mode == 1)
      {
        if (plx <= holeX)
          drawFrame(gr, playerSprites[4], 0, dotX - 1, dotY, 10);
        else
          drawFrame(gr, playerSprites[4], 0, dotX + 1, dotY, 6);
      }
      setClipArea(gr, 0, 0, 352, 416);
    }
    setClipArea(gr, 2, 86, 352, 328);

    // ball in the 3D view
    if ((ballX != holeX || ballY != holeY) && mode != 8 && (ballState != 3 || mode != 11 && mode != 12))
    {
      int dx = ballX - camX;
      int dy = ballY - camY;
      // The apparent ball size falls with distance. Past roughly 20000 - 5120 units away it
      // becomes 0 and the ball is not drawn.
      int size = 20000 / (isqrt(dx * dx + dy * dy) + 5120);
      if (size > 0)
      {
        int sin = sin_i(knn >> 4);
        int negCos = -cos_i(knn >> 4);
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
        int lift = (ballHeight >> 1) - ground;
        // In lie 4 the ball's lift is exaggerated fourfold relative to the normal case.
        if (mog == 4)
          lift = (ballHeight << 1) - (ground << 2);
        gr.setColor(0);
        // The black square drawn first at ground level acts as the ball's shadow.
        gr.fillRect(sx - (size >> 1), sy - ((ground - aoso) * scale >> 7), size, size - 1);
        byte owner = cfl != -1 ? (byte) 12 : currentPlayer;
        int colorIndex = table2[owner == 12 ? def_ans : owner][0];
        int ballTop = sy - ((ground + lift - aoso) * scale >> 7);
        gr.setColor(vt[colorIndex]);
        gr.fillRect(sx - (size >> 1), ballTop - 1, size, size);
        gr.setColor(vt[colorIndex + 5]);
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
      if (mode != 12 && mode != 5 || oupt != 16)
      {
        if (mode != 5 && mode != 11 && mode != 12 && mode != 7 && mode != 23 && mode != 24 && mode != 24 && mode != 8)
        {
          if (animFrame < 11 && oupt == 16)
          {
            // During a putt's first 11 frames, the frame is remapped through swingFrames so the
            // stroke eases back and forth.
            frame = swingFrames[animFrame];
          }
          else
          {
            frame = animFrame - 1;
            if (frame == -1)
            {
              sprite = readySprite;
              frame = 0;
              if (swingOffset != 0)
              {
                sprite = swingType == 2 ? powerSpriteAlt : powerSprite;
                // Before the swing starts, the back-swing pose follows the power offset. For
                // example, an offset of ±320 gives frame 5.
                frame = absValue(swingOffset) << 1 >> 7;
              }
            }
            else if (frame >= 10)
            {
              if (frame < 14)
              {
                // Frames 10 to 13 hold the follow-through pose: frame 14 for the putter, frame 9
                // for other clubs.
                if (oupt == 16)
                  frame = 14;
                else
                  frame = 9;
              }
              else
              {
                sprite = standSprite;
                frame -= 14;
                if (oupt == 16)
                  frame += 4;
              }
            }
          }
        }
        else
        {
          sprite = standSprite;
          // Forces animFrame to 3 as a side effect, so the stand pose resumes there once the mode
          // changes.
          animFrame = 3;
          frame = 3;
        }
      }
      else
      {
        sprite = puttSprite;
        frame = animFrame;
        if (ballX != holeX || ballY != holeY)
          frame += 4;
      }
      // The putter sprite is anchored differently from the full-swing sprites.
      if (oupt == 16)
      {
        gx -= 65;
        gy += 13;
      }
      else
      {
        gx -= 90;
        gy += 14;
      }
      drawFrame(gr, sprite, frame, gx, gy, 36);
    }
    setClipArea(gr, 0, 0, 352, 416);

    // stroke and distance box
    if ((!highlightOn || (highlightFlags & 0x800000) == 0 || (tmr & 7) <= 3) && !hideHud)
    {
      // nm and iii are halved on each draw, so any offset set elsewhere decays toward 0 and slides
      // the box into place.
      nm >>= 1;
      iii >>= 1;
      String distText = formatDistance(distance(holeX - ballX, holeY - ballY), ballState);
      int iconFrames = spriteMetric(infoIconSprite, 0, 0, 2);
      int iconWidth = spriteMetric(infoIconSprite, 0, 0, 4);
      int boxHeight = spriteMetric(infoBoxSprite, 0, 0, 5);
      drawFrame(gr, infoBoxSprite, 0, nm + 22, iii + 8, 20);
      drawFrame(gr, infoIconSprite, elapsedMs / 200 % iconFrames, nm + 22 + 10, iii + 8 + 7, 20);
      // playerStats columns from 2 onward hold the per-hole stroke counts, and slpc selects the
      // hole.
      int stroke = playerStats[currentPlayer][2 + slpc] - 1;
      drawText(gr, "" + (stroke + 1), nm + 22 + (iconWidth >> 1), iii + 8 + (spriteHeight(infoIconSprite) >> 1) + 6, 3, -1);
      if (mode != 4 && mode != 1 && mode != 2 && mode != 3)
      {
        if (ballX != holeX || ballY != holeY)
        {
          String prefix = "";
          if (selectedIndex < 0)
            prefix = "" + (sugl[slpc] + 1);
          drawText(gr, prefix + "(" + srt[stroke] + ") " + distText, nm + 22 + (iconWidth >> 1), iii + 8 + boxHeight + 1, 17, -1);
        }
      }
      else
      {
        drawText(gr, distText, nm + 22 + (iconWidth >> 1), iii + 8 + boxHeight + 1, 17, -1);
      }
    }

    if (!hideHud && (mode == 0 || mode == 1 || mode == 2 || mode == 3))
    {
      for (int i = 0; i < 352; i += 8)
        drawFrame(gr, si[5], 0, i, 375, 20);

      // wind indicator
      if (ballState != 8 && ntla[0] != 0 && (!highlightOn || (highlightFlags & 0x1000000) == 0 || (tmr & 7) <= 3))
      {
        // Halved on each frame in the same way as the stroke box offsets, which eases the wind
        // widget into place.
        aglen >>= 1;
        act_ball >>= 1;
        String str = formatText(4, getText(342), "" + ((ntla[0] * 10 >> 4) + 3));
        // The return value is discarded.
        textWidth(ff, "00");
        drawText(gr, str, 317 + aglen, 58 + act_ball, 17, -1);
        int rrx = (ntla[1] << 2) - (knn >> 4);
        int kk[] = new int[]
                {
                    sin_i(rrx), -cos_i(rrx), sin_i(rrx - 150), -cos_i(rrx - 150), sin_i(rrx + 150), -cos_i(rrx + 150)
                };
        int tu[] = new int[6];
        for (int o = 0; o < 3; o++)
        {
          tu[o << 1] = 317 + (kk[o << 1] * 23 >> 10) + aglen;
          tu[(o << 1) + 1] = 33 + (kk[(o << 1) + 1] * 23 >> 10) + act_ball;
        }
        gr.drawImage(windImage, 292 + aglen, 10 + act_ball, 20);
        for (int uk = 0; uk < 4; uk++)
        {
          gr.setColor(-15050354);
          gr.drawLine(tu[0], tu[1] + 1 + uk, tu[4], tu[5] + 1 + uk);
          gr.drawLine(tu[0], tu[1] + 1 + uk, tu[2], tu[3] + 1 + uk);
          gr.setColor(-14911290);
          gr.drawLine(tu[2], tu[3] + 1 + uk, tu[4], tu[5] + 1 + uk);
        }
        for (int uk = 0; uk <= 32; uk++)
        {
          // Animated gradient stripes. A stronger wind scrolls them faster through the tmr shift.
          // The & ~3 quantises the colour steps.
          gr.setColor(3975935 + 132352 * (absValue((uk + (tmr << (ntla[0] >> 2))) % 32 - 17) & ~3));
          gr.drawLine(tu[0] + ((tu[2] - tu[0]) * uk >> 5), tu[1] + ((tu[3] - tu[1]) * uk >> 5),
                  tu[0] + ((tu[4] - tu[0]) * uk >> 5), tu[1] + ((tu[5] - tu[1]) * uk >> 5));
          gr.drawLine(tu[0] + ((tu[2] - tu[0]) * uk >> 5), tu[1] + ((tu[3] - tu[1]) * uk >> 5) + 1,
                  tu[0] + ((tu[4] - tu[0]) * uk >> 5), tu[1] + ((tu[5] - tu[1]) * uk >> 5) + 1);
          gr.drawLine(tu[0] + ((tu[2] - tu[0]) * uk >> 5) + 1, tu[1] + ((tu[3] - tu[1]) * uk >> 5) + 1,
                  tu[0] + ((tu[4] - tu[0]) * uk >> 5) + 1, tu[1] + ((tu[5] - tu[1]) * uk >> 5) + 1);
        }
      }

      // club, shot power and lie status
      if (!hideHud)
      {
        String str;
        if (oupt <= 4)
          str = formatText(4, getText(344), "" + (oupt + 1));
        else if (oupt <= 13)
          str = formatText(4, getText(345), "" + (oupt + 1 - 5));
        else if (oupt == 14)
          str = getText(346);
        else if (oupt == 15)
          str = getText(347);
        else
          str = getText(348);
        // Selects the club icon frame: 0 for clubs 0 to 4, 2 for the putter (16), and 1 for
        // everything else.
        int m1m = (oupt <= 4) ? 0 : ((oupt == 16) ? 2 : 1);
        String yuy = null;
        if (mog == 2)
          yuy = "Bu";
        else if (mog == 1)
          yuy = "Pu";
        else if (mog == 4)
          yuy = "C";
        else if (mog == 3)
          yuy = "B";
        int power = shotPower();
        String ggg;
        if (oupt == 16 && ballState == 8)
        {
          // Halves twice on top of the ×3 below, so with reducedPower the displayed value is power
          // * 3 / 4.
          if (reducedPower)
            power >>= 2;
          ggg = formatText(4, getText(338), "" + (power * 3));
        }
        else
          ggg = formatText(4, getText(337), "" + power);
        if (!highlightOn || (highlightFlags & 0x4000000) == 0 || (tmr & 7) <= 3)
        {
          drawFrame(gr, clubPanelSprite, 0, 11, 415, 36);
          drawFrame(gr, lieBadgeSprite, 0, 14, 362, 3);
          drawFrame(gr, clubSprite, m1m, 21, 407, 36);
          int akx = (clubSprite == -1 ? 0 : spriteMetric(clubSprite, m1m, 0, 4)) + 11 + 10;
          if (yuy != null)
            drawText(gr, yuy, 15, 362, 3, -1);
          drawText(gr, str + " " + ggg, akx + 8, 390, 6, -1);
        }
        if (!highlightOn || (highlightFlags & 0x2000000) == 0 || (tmr & 7) <= 3)
        {
          drawFrame(gr, statusSprite, 0, 348, 408, 40);
          int po;
          // A position equal to repdx/repdy takes precedence over the ball state.
          if (plx == repdx && ply == repdy)
            po = 1;
          else if (ballState == 2)
            po = 5;
          else if (ballState == 4)
            po = 6;
          else if (ballState == 1)
            po = 2;
          else if (ballState == 8)
            po = 3;
          else
            po = 4;
          if (po != -1)
            drawFrame(gr, statusSprite, po, 348, 408, 40);
          int akx = computeRating(gas);
          // The rating is capped at 100% for display.
          drawText(gr, "" + ((akx > 100) ? 100 : akx) + "%", 352 - spriteMetric(statusSprite, 0, 0, 6) - 11, 390, 10, -1);
        }
      }
      boolean ahs = false;
      if (mode == 1 || mode == 2 || mode == 3)
        ahs = true;
      if (ahs)
        drawPointer(gr, pointerX, pointerY);
    }
    if (!hideHud && mabr != null)
      drawList(gr, 32 + (230 * listOffset >> 4), 208, 288, listRows * 3 + 48, mabr);

    // side panel sliding in from the right
    if (sst != 5)
    {
      if (panelType != 0 && (mode == 4 && panelType == 4 || mode == 12 || mode == 11))
      {
        int slide = 167;
        int drop = 0;
        // The panel slides in 16 pixels per panelSlide step until it reaches full width (167). In
        // modes 12 and 11 (with panel type 4) it is shown fully at once.
        if (panelSlide << 4 < 167 && mode != 12 && (panelType != 4 || mode != 11))
          slide = panelSlide << 4;
        drawFrame(gr, panelFrame, 0, 352 - slide, panelY, 20);
        gr.setClip(388 - slide, panelY + 5, 117, 81);
        switch (panelType)
        {
          case 4:
          {
            drawFrame(gr, panelTop, 0, 388 - slide, panelY + 5, 20);
            drawFrame(gr, panelBottom, 0, 388 - slide, panelY + 91 - 5, 36);
            int cellX = holeX - ballX >> 4;
            int cellY = holeY - ballY >> 4;
            int offX = holeX - ballX >> 1;
            int offY = holeY - ballY >> 2;
            if (cellX != 0 || cellY != 0)
              drawFrame(gr, panelShadow, 0, 352 - slide + 94 + offX, panelY + 52 + offY, 33);
            // When the ball has reached the hole cell, it drops into the cup: it falls further
            // every tick in mode 11 and sits 48 pixels lower in mode 12.
            if (cellX == 0 && cellY == 0)
            {
              if (mode == 11)
              {
                drop = tmr << 3;
                offX += tmr % 2;
              }
              if (mode == 12)
                drop = 48;
            }
            drawFrame(gr, panelBall, mode == 4 ? tmr % 3 : 0, 352 - slide + 94 + offX, panelY + 52 + offY + drop, 33);
            if (cellX == 0 && cellY == 0 && (mode == 12 || mode == 11))
              drawFrame(gr, panelBottom, 0, 388 - slide, panelY + 91 - 5, 36);
            break;
          }
          case 5:
            drawFrame(gr, panelPictureA, 0, 388 - slide, panelY - 2 + 5, 20);
            break;
          case 6:
            drawFrame(gr, panelPictureB, 0, 388 - slide, panelY - 2 + 5, 20);
            break;
          case 7:
            drawFrame(gr, panelPictureC, 0, 388 - slide, panelY - 2 + 5, 20);
            break;
          default:
            break;
        }
      }
      gr.setClip(0, 0, 352, 416);
    }
    if (specialMode)
      drawModeScreen(gr);
    // The dialog is drawn only in special mode or mode 8. In every other case the soft keys are
    // drawn and the method returns early.
    if (!specialMode && mode != 8)
    {
      if (leftSoftKey == -2)
        drawSoftKey(gr, true);
      if (rightSoftKey == -2)
        drawSoftKey(gr, false);
      return;
    }
    drawDialog(gr);
  }

}
