import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files into src/main/resources (the jar root): "resmap" (pack table,
 * resource table, language codes, key table, menu tables), the text page file "en", and one
 * "ur<id>" file per resource. Art is flat placeholder rectangles, texts are short placeholders,
 * sounds are tiny MIDI files and the 19 holes (the 19th for the tutorial) are built from simple
 * shapes.
 *
 * Run from the project root: java src/tools/java/MakeData.java [output directory]
 */
public class MakeData {

    /**
     * Every id 0..376 gets a resmap entry; null or empty ids get length 0 and no file.
     */
    static final int RESOURCES = 377;             // ids 0..376
    static byte[][] res = new byte[RESOURCES][];
    /**
     * All 362 texts must be set, or texts() throws.
     */
    static String[] text = new String[362];        // text ids 0..361
    /**
     * Index is the scene id; resmap writes the tables in this order.
     */
    static int[][] menus = new int[28][];          // scenes 0..27

    public static void main(String[] args) throws IOException {
        String out = args.length > 0 ? args[0] : "src/main/resources";
        art();
        tables();
        holes();
        sounds();
        texts();
        menus();
        write(new File(out));
    }

    // ---------------------------------------------------------------- art

    static void art() {
        // Splash 1 and 2, title, the about logo: plain PNG (their palettes are not loaded).
        res[0] = png(200, 100, 0x203060);
        res[1] = png(200, 100, 0x206030);
        res[2] = png(240, 120, 0x2E7D32);
        res[3] = png(120, 12, 0x888888);
        // Soft key icons OK, No, Back, Menu (spriteIds[1..4]) and the footer line tile.
        res[4] = png(24, 14, 0x43A047);
        res[5] = png(24, 14, 0xE53935);
        res[6] = png(24, 14, 0xFB8C00);
        res[7] = png(24, 14, 0x1E88E5);
        res[8] = png(8, 2, 0x1B3B1B);
        // Menu banner (its height is the gap above the menu rows).
        res[10] = png(320, 4, 0x1B5E20);
        // Menu rows: left cap 52, tile 9, right cap 63 wide; normal and selected.
        res[12] = png(52, 34, 0x2E7D32);
        res[14] = png(9, 34, 0x2E7D32);
        res[16] = png(63, 34, 0x2E7D32);
        res[18] = png(52, 34, 0xE65100);
        res[20] = png(9, 34, 0xE65100);
        res[22] = png(63, 34, 0xE65100);
        // Selected row of a list box: end cap and tile.
        res[24] = png(66, 19, 0xE65100);
        res[26] = png(8, 19, 0xE65100);
        // Tabs: wide tab end, narrow tab.
        res[28] = png(58, 32, 0x43A047);
        res[30] = png(26, 32, 0x1B5E20);
        // Small icons (tab icons and two unused ones).
        res[32] = png(16, 16, 0xFFFFFF);
        res[34] = png(16, 16, 0xFFEB3B);
        res[36] = png(16, 16, 0x90CAF9);
        res[38] = png(16, 16, 0xBDBDBD);
        res[40] = png(16, 16, 0xBDBDBD);
        // Panel frames: 3x3 parts of 6x6, border colour from the palette.
        res[42] = raw(6, 6, 3, 3, true);
        res[43] = pal(0x0D1B4A);
        res[44] = raw(6, 6, 3, 3, true);
        res[45] = pal(0x0D47A1);
        // Sprites built in orientations 0 and 3 (not drawn by the code shown).
        for (int id = 46; id <= 52; id += 2) {
            res[id] = raw(6, 6, 1, 1, false);
            res[id + 1] = pal(0x9E9E9E);
        }
        // Arrows, built in orientations 0, 3, 6 and 7.
        res[54] = raw(8, 14, 1, 1, false);
        res[55] = pal(0xFFEB3B);
        // Blinking marker, two pictures above list boxes.
        res[56] = png(12, 12, 0xFF5252);
        res[58] = png(296, 92, 0x64B5F6);
        res[60] = png(296, 96, 0x81C784);
        // Golfer preview, man and woman (one part); colour from palettes 66..71 and 72..77.
        res[62] = raw(48, 96, 1, 1, true);
        res[64] = raw(48, 96, 1, 1, true);
        int[] men = {0x1565C0, 0xC62828, 0x2E7D32, 0x6A1B9A, 0xEF6C00, 0x37474F};
        int[] women = {0xAD1457, 0x00838F, 0x9E9D24, 0x4527A0, 0xD84315, 0x5D4037};
        for (int v = 0; v < 6; v++) {
            res[66 + v] = pal(men[v]);
            res[72 + v] = pal(women[v]);
        }
        // Opponent portraits, 2 frames each.
        int[] faces = {0x8D6E63, 0xA1887F, 0x795548, 0xBCAAA4};
        for (int k = 0; k < 4; k++) {
            // Portraits at 79, 81, 83, 85 with palettes at 80, 82, 84, 86; two 40x48 frames side
            // by side make an 80x48 image.
            res[79 + 2 * k] = raw(40, 48, 2, 1, true);
            res[80 + 2 * k] = pal(faces[k]);
        }
        // Tutorial marker, an unused small sprite.
        res[87] = png(12, 12, 0xFF4081);
        res[89] = png(8, 8, 0xBDBDBD);
        // Rating icons: empty and filled.
        res[104] = png(16, 16, 0x9E9E9E);
        res[106] = png(16, 16, 0xFFD54F);
        // Ball colours (108..112, also the status panel) and club colours (113..117).
        int[] balls = {0xFFFFFF, 0xFFF176, 0xFFB74D, 0xF48FB1, 0x81D4FA};
        int[] clubs = {0x9E9E9E, 0xB0BEC5, 0x90A4AE, 0xFFCA28, 0xFFD740};
        for (int c = 0; c < 5; c++) {
            res[108 + c] = pal(balls[c]);
            res[113 + c] = pal(clubs[c]);
        }
        // Play screen: club icon (3 frames), club panel, lie badge, minimap golfer, flag.
        res[170] = raw(28, 28, 3, 1, true);
        res[172] = png(230, 34, 0x263238);
        res[174] = png(24, 16, 0x455A64);
        res[176] = raw(4, 6, 1, 1, false);
        res[178] = raw(4, 6, 1, 1, false);
        res[180] = png(10, 17, 0xFF1744);
        // Four unused images, the wind box, the stroke box and its icon (4 frames).
        for (int id = 183; id <= 186; id++) {
            res[id] = png(8, 8, 0x757575);
        }
        res[187] = pal(0x757575);
        res[188] = png(52, 58, 0x37474F);
        res[189] = png(64, 44, 0x263238);
        res[191] = raw(44, 26, 4, 1, true);
        res[192] = pal(0x1E88E5);
        // Lie panel: frame 0 and 6 lie frames.
        res[193] = raw(64, 40, 7, 1, true);
        // Golfer animations, man 195..203 and woman 205..213: swing 15 frames, stand 8, putt 8,
        // and two idle animations of 6.
        int[] frames = {15, 8, 8, 6, 6};
        for (int k = 0; k < 5; k++) {
            res[195 + 2 * k] = raw(48, 96, frames[k], 1, true);
            res[205 + 2 * k] = raw(48, 96, frames[k], 1, true);
        }
        // Side panel: frame, ball (3 frames of one image), cup, foreground, green, and the
        // pictures for rough, sand and water.
        res[215] = png(170, 96, 0x102027);
        res[217] = raw(8, 8, 1, 1, false);
        res[219] = png(10, 6, 0x000000);
        res[221] = png(117, 12, 0x33691E);
        res[223] = png(117, 81, 0x7CB342);
        res[225] = png(117, 81, 0x558B2F);
        res[227] = png(117, 81, 0xE6D690);
        res[229] = png(117, 81, 0x1E88E5);
        // Trophies (list 103), trees (list 155) and bushes (list 169).
        res[340] = png(40, 60, 0xFFD700);
        res[342] = png(40, 60, 0xC0C0C0);
        res[344] = png(40, 60, 0xCD7F32);
        res[346] = png(48, 80, 0x1B5E20);
        res[347] = png(32, 54, 0x1B5E20);
        res[348] = png(20, 34, 0x1B5E20);
        res[349] = png(12, 20, 0x1B5E20);
        res[350] = png(30, 18, 0x2E7D32);
        res[351] = png(18, 11, 0x2E7D32);
        res[352] = png(10, 6, 0x2E7D32);
    }

    /** A 4-byte palette of one opaque colour: alpha, red, green, blue. */
    static byte[] pal(int rgb) {
        // Only the low byte of each shift is kept, so bits above 0xFFFFFF are dropped.
        return new byte[] {(byte) 0xFF, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
    }

    /**
     * A RAW sprite of gx * gy cells of cw x ch pixels, every pixel colour 0 of a one-colour
     * palette (so 1 bit per pixel), run-length coded. With table the cells are listed as parts.
     */
    static byte[] raw(int cw, int ch, int gx, int gy, boolean table) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int w = cw * gx, h = ch * gy;
        // The top bit 0x80 means a part table follows the size.
        b.write(table ? 0x82 : 0x02);
        short16(b, w);
        short16(b, h);
        if (table) {
            short16(b, gx);
            short16(b, gy);
            for (int k = 0; k < gx * gy; k++) {
                // Cell k sits at column k % gx, row k / gx: with gx 2 and cw 40, cell 1 starts at
                // x 40, y 0.
                short16(b, k % gx * cw);
                short16(b, k / gx * ch);
                short16(b, cw);
                short16(b, ch);
            }
        }
        b.write(0);                               // run-length coded
        // A run covers at most 128 pixels: a 6x6 sprite is one byte, 35; 48x96 (4608 pixels) is 36
        // bytes of 127.
        for (int left = w * h; left > 0; left -= 128) {
            b.write(Math.min(128, left) - 1);     // value 0 in the top bit, run - 1 below
        }
        return b.toByteArray();
    }

    /** A plain PNG of w x h pixels of one colour. */
    static byte[] png(int w, int h, int rgb) {
        // Each row is a filter byte, left 0 (no filter), then 3 bytes a pixel: a 200-wide row
        // takes 601 bytes.
        byte[] rows = new byte[(w * 3 + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = y * (w * 3 + 1) + 1 + x * 3;
                rows[p] = (byte) (rgb >> 16);
                rows[p + 1] = (byte) (rgb >> 8);
                rows[p + 2] = (byte) rgb;
            }
        }
        Deflater d = new Deflater(9);
        d.setInput(rows);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // One deflate call need not return all the data, so the loop runs until the deflater is
        // finished.
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, w);
        int32(ihdr, h);
        ihdr.write(8);                            // 8 bits, colour type 2 (RGB)
        ihdr.write(2);
        // Compression method 0, filter method 0, no interlace.
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        chunk(b, "IHDR", ihdr.toByteArray());
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(ByteArrayOutputStream b, String type, byte[] data) {
        int32(b, data.length);
        byte[] t = type.getBytes();
        b.write(t, 0, 4);
        b.write(data, 0, data.length);
        // The CRC covers the chunk type and data, not the length.
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(b, (int) crc.getValue());
    }

    // ---------------------------------------------------------------- tables

    // Par of hole numbers 1..19 (19: the tutorial's hole, tournament 0's first).
    static final int[] PARS = {4, 3, 5, 4, 4, 3, 4, 5, 4, 4, 3, 4, 5, 4, 3, 4, 5, 4, 5};

    // Per tournament 0..11 and the practice row 12: scoring mode, holes played, first hole,
    // opponent ids (one opponent for modes 0..3; two opponents and a partner for modes 4 and 5).
    static final int[][] TOURS = {
        {0, 3, 1, 0}, {2, 3, 4, 1}, {0, 9, 1, 2}, {1, 18, 1, 3},
        {4, 18, 1, 0, 1, 2}, {3, 9, 10, 1}, {0, 18, 1, 2}, {5, 18, 1, 3, 0, 1},
        {2, 9, 1, 2}, {1, 9, 10, 3}, {3, 9, 1, 0}, {0, 18, 1, 3},
        {0, 18, 1, 0},
    };

    // Equipment per tournament row: ball level c0 and club level c1 (0..4).
    static final int[][] GEAR = {
        {0, 0}, {1, 0}, {1, 1}, {2, 1}, {2, 2}, {3, 2}, {3, 3}, {4, 3}, {4, 4}, {4, 4},
        {4, 4}, {4, 4}, {4, 4},
    };

    static void tables() {
        // 78: name entry characters (index 0 is the blank).
        String chars = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        byte[] cs = new byte[chars.length() * 2];
        for (int i = 0; i < chars.length(); i++) {
            // Two bytes a character with the high byte 0: a big-endian 16-bit char.
            cs[2 * i + 1] = (byte) chars.charAt(i);
        }
        res[78] = cs;
        // 103: trophy sprites for the 12 shelf places.
        int[] trophies = new int[12];
        for (int i = 0; i < 12; i++) {
            // Trophy images cycle 340, 342, 344 over the twelve places.
            trophies[i] = 340 + 2 * (i % 3);
        }
        res[103] = ints(trophies);
        // 118: sender text offset (text 193 + value) per message id 0..22; -1 = per tournament.
        res[118] = bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 1, 1, 1, -1, 3, 3, 4);
        // 119: command of the OK key per message id: new round, restart, continue, or none.
        int[] cmds = new int[23];
        for (int i = 0; i < 23; i++) {
            cmds[i] = -1;
        }
        // 0x140000 is the NEW_ROUND menu command.
        cmds[19] = 0x140000;
        cmds[20] = 0x140000;
        cmds[21] = 0x200000;
        res[119] = ints(cmds);
        // 120: per tournament: sender offset of its message, equipment gained (1..4 ball,
        // 5..8 club, 0 none), two message ids granted on a win (-1 none).
        byte[] rewards = new byte[52];
        for (int l = 0; l < 13; l++) {
            rewards[4 * l] = (byte) (l < 12 ? 2 : 0);
            int gain = 0;
            // Ball wins when both levels rise; only 1 or 5 is ever written. Row 0 gains a ball
            // (GEAR[1] raises it to 1), row 1 a club. Row 12 has no next row and gains nothing.
            if (l < 12 && GEAR[l + 1][0] > GEAR[l][0]) {
                gain = 1;
            } else if (l < 12 && GEAR[l + 1][1] > GEAR[l][1]) {
                gain = 5;
            }
            rewards[4 * l + 1] = (byte) gain;
            rewards[4 * l + 2] = (byte) (l < 12 ? l : -1);
            rewards[4 * l + 3] = (byte) (l == 0 ? 12 : l == 11 ? 13 : -1);
        }
        res[120] = rewards;
        // 121: intro portrait of tournaments 1..11 (opponent id in the high nibble).
        byte[] intro = new byte[12];
        for (int l = 1; l < 12; l++) {
            // The id must be below 16 to fit the high nibble; the twelfth byte stays 0.
            intro[l - 1] = (byte) (TOURS[l][3] << 4);
        }
        res[121] = intro;
        // 122..139: for each token %g%, the texts that hold it.
        int[][] tokens = new int[18][];
        for (int g = 0; g < 18; g++) {
            tokens[g] = new int[0];
        }
        // Token 0 appears in text 41 "Play as %0%?" and in text 90 "Profile: %0%".
        tokens[0] = new int[] {41, 90};
        tokens[1] = new int[] {237};
        tokens[2] = new int[] {44};
        tokens[3] = new int[] {74};
        tokens[5] = new int[] {78};
        tokens[6] = new int[] {81};
        tokens[7] = new int[] {80};
        tokens[8] = new int[] {82, 242};
        tokens[16] = new int[] {238};
        tokens[17] = new int[] {238};
        for (int g = 0; g < 18; g++) {
            res[122 + g] = ints(tokens[g]);
        }
        // 155, 169: tree and bush images, largest first.
        res[155] = ints(346, 347, 348, 349);
        res[169] = ints(350, 351, 352);
        // 182: ball colours, fill [c0] and edge [c0 + 5].
        res[182] = ints(0xFFFFFF, 0xFFF176, 0xFFB74D, 0xF48FB1, 0x81D4FA,
                0xBDBDBD, 0xFBC02D, 0xF57C00, 0xC2185B, 0x0288D1);
        // 231: tutorial script, pairs {text, flags}: panel in (2), wait for FIRE (0x80000), panel
        // out (4); the address (0x800), a guided swing (0x80, 0x100, 0x10000200, 0x200), the
        // pointer out and back (0x40, 0x800); then per shot (0x1000 drive, 0x4000 type 1, 0x2000
        // type 2, 0x8000 type 3, 0x10000 type 4, 0x20000 putt) an intro panel, the shot, and the
        // four steps a failed try takes (a panel, then 0x40000000 back to the shot); the last
        // panel ends on 0 or FIRE.
        int[] shots = {349, 0x1000, 351, 0x4000, 352, 0x2000, 353, 0x8000, 353, 0x10000, 354, 0x20000};
        // 126 ints: 26 of guidance, six 16-int shot blocks from 26, and the closing step at 122.
        // In a block the shot step is the pair at offsets 6 and 7, the step back (0x40000000) the
        // pair at 14 and 15.
        int[] script = new int[126];
        int[] guide = {339, 0x2, -1, 0x80000, -1, 0x4, -1, 0x800, 340, 0x2, -1, 0x80, -1, 0x100,
                -1, 0x10000200, -1, 0x200, 343, 0x40, -1, 0x80000, -1, 0x800, -1, 0x4};
        System.arraycopy(guide, 0, script, 0, 26);
        for (int k = 0; k < 6; k++) {
            System.arraycopy(new int[] {shots[2 * k], 0x2, -1, 0x80000, -1, 0x4, -1, shots[2 * k + 1],
                    350, 0x2, -1, 0x80000, -1, 0x4, -1, 0x40000000}, 0, script, 26 + 16 * k, 16);
        }
        System.arraycopy(new int[] {341, 0x2, -1, 0x180000}, 0, script, 122, 4);
        res[231] = ints(script);
        // 232: per surface kind 0..11: roll friction (/256), lie low, lie high, bounce divisor,
        // unused.
        res[232] = bytes(
                200, 80, 90, 3, 0,      // 0 rough
                230, 100, 100, 2, 0,    // 1 fairway
                120, 50, 70, 4, 0,      // 2 sand
                100, 0, 0, 4, 0,        // 3 water
                240, 90, 100, 2, 0,     // 4 path
                150, 40, 60, 4, 0,      // 5 trees
                230, 100, 100, 2, 0,    // 6 hole
                230, 100, 100, 2, 0,    // 7 tee
                232, 100, 100, 2, 0,    // 8 green
                170, 60, 80, 3, 0,      // 9 dark rough
                230, 100, 100, 2, 0,    // 10 tee box
                200, 80, 90, 3, 0);     // 11
        // 235: pars.
        res[235] = bytes(PARS);
        // 236..248: tournaments: mode, holes, hole numbers, then one row of scores relative to
        // par per opponent.
        int[] opponents = new int[0];
        for (int l = 0; l < 13; l++) {
            int[] t = TOURS[l];
            int n = t[1];
            int rows = t.length - 3;
            int[] a = new int[2 + n + rows * n];
            a[0] = t[0];
            a[1] = n;
            for (int k = 0; k < n; k++) {
                // Tournament 0 plays holes 19, 2 and 3: the tutorial hole takes the place of hole
                // 1.
                a[2 + k] = l == 0 && k == 0 ? 19 : t[2] + k;
            }
            for (int r = 0; r < rows; r++) {
                for (int k = 0; k < n; k++) {
                    // -1, 0 or +1; later tournaments have stronger opponents.
                    int v = (l * 7 + r * 5 + k * 3) % 6;
                    // Score rows follow the n hole numbers, so row r, hole k sits at 2 + (r + 1) *
                    // n + k.
                    a[2 + (r + 1) * n + k] = v < 1 + l / 4 ? -1 : v < 4 ? 0 : 1;
                }
            }
            res[236 + l] = ints(a);
            // Grows the list so res[271] holds every row's opponent ids in row order, practice row
            // included.
            int[] o = new int[opponents.length + rows];
            System.arraycopy(opponents, 0, o, 0, opponents.length);
            for (int r = 0; r < rows; r++) {
                o[opponents.length + r] = t[3 + r];
            }
            opponents = o;
        }
        // 249..261: equipment and 8 small skill values per tournament row.
        for (int l = 0; l < 13; l++) {
            int b = GEAR[l][0], c = GEAR[l][1];
            // Ten values: ball and club level, then eight skill values built from the same two
            // levels.
            res[249 + l] = ints(b, c, b, c, c, b, 0, c, b, 0);
        }
        // 262..265: terrain colours per drawn kind 0..13 (far / near, dry / rain).
        int[] near = {0x4C8C2B, 0x6DBE45, 0xE8D9A0, 0x2A7FFF, 0xBDBDBD, 0x1F5E1F, 0x6DBE45,
                0x6DBE45, 0x7FD35A, 0x3A6B22, 0x74C850, 0x4C8C2B, 0x6DBE45, 0x62B03E};
        res[264] = ints(near);
        // Far and rain sets are the near colours blended by mix(); the order of these lines has no
        // effect.
        res[262] = ints(mix(near, 0x9FB8C8, 3));
        res[265] = ints(mix(near, 0x404850, 3));
        res[263] = ints(mix(near, 0x607080, 2));
        // 266: sky by day, rain and night.
        res[266] = ints(0x87CEEB, 0x8A9BA8, 0x1A2340);
        // 271: opponent ids, in tournament order.
        res[271] = ints(opponents);
    }

    /** Each colour moved part/4 of the way toward c. */
    static int[] mix(int[] a, int c, int part) {
        int[] m = new int[a.length];
        for (int i = 0; i < a.length; i++) {
            int v = 0;
            for (int s = 0; s < 24; s += 8) {
                int x = a[i] >> s & 255, y = c >> s & 255;
                // Per channel x + (y - x) * part / 4, truncated toward zero: 0x4C toward 0x9F with
                // part 3 gives 76 + 249 / 4 = 138. Only the low 24 bits are kept.
                v |= (x + (y - x) * part / 4) << s;
            }
            m[i] = v;
        }
        return m;
    }

    // ---------------------------------------------------------------- holes

    static void holes() {
        // Records: outlines 353..370, the shared flat height map 371, borders 372..374 (par 3,
        // 4, 5), and hole 19 with its border 375, 376. Stored units; a par 4 is about 150 units
        // (375 yards) long.
        res[371] = bytes(2, 2, 0, 0, 0, 0);
        int[] outlines = new int[38];
        int[] borders = new int[19];
        // border() does not mirror, so the flag only matters from hole() on.
        mirror = false;
        for (int par = 3; par <= 5; par++) {
            int len = length(par);
            // Borders 372..374 for par 3..5, from (3, 3) to (117, len + 57), inside the 120 x len
            // + 60 hole.
            res[369 + par] = border(3, 3, 117, len + 57);
        }
        for (int h = 0; h < 18; h++) {
            // Outline list pairs: the hole record id, then the shared height map 371.
            res[353 + h] = hole(h, PARS[h]);
            outlines[2 * h] = 353 + h;
            outlines[2 * h + 1] = 371;
            borders[h] = 369 + PARS[h];
        }
        res[375] = tutorialHole();
        res[376] = border(3, 3, 227, 207);
        outlines[36] = 375;
        outlines[37] = 371;
        borders[18] = 376;
        res[327] = ints(outlines);
        res[290] = ints(borders);
    }

    static int length(int par) {
        return par == 3 ? 80 : par == 4 ? 150 : 210;
    }

    /**
     * One hole, 120 units wide, tee at the bottom and green at the top: dark rough bands, a cart
     * path, the fairway, trees, water, a bunker, a tee box, the green, the tee and the cup. Odd
     * holes are mirrored left to right.
     */
    static byte[] hole(int h, int par) {
        mirror = h % 2 == 1;
        int len = length(par);
        int cx = 60;
        // Green x moves by -12..12 with the hole number: hole 0 gives 48, hole 1 gives 60, before
        // mirroring.
        int gx = cx + (h * 7 % 5 - 2) * 6;
        int gy = 36;
        // The tee sits 40 below the hole's length; the record is len + 60 high.
        int ty = len + 40;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le16(b, 0);
        le16(b, 0);
        le16(b, 120);
        le16(b, len + 60);
        env(b, 9, 6, 20, 20, 20, 20, len + 50, 6, len + 50);
        env(b, 9, 100, 20, 114, 20, 114, len + 50, 100, len + 50);
        env(b, 4, 22, 24, 27, 24, 27, len + 50, 22, len + 50);
        env(b, 1, cx - 20, len + 30, cx + 20, len + 30, gx + 22, 52, gx - 22, 52);
        // Trees move up the hole with h % 3: for a par 4 at 50, 75 or 100.
        int t = 50 + (len - 50) * (h % 3) / 4;
        env(b, 5, 86, t, 98, t - 4, 99, t + 20, 87, t + 24);
        if (par == 3) {
            env(b, 3, cx - 26, 58, cx + 26, 58, cx + 26, 70, cx - 26, 70);
        } else {
            int py = len / 2 + 30;
            env(b, 3, 28, py, 42, py + 2, 44, py + 20, 30, py + 18);
        }
        env(b, 2, gx + 16, 26, gx + 28, 28, gx + 28, 42, gx + 16, 40);
        env(b, 10, cx - 6, ty - 6, cx + 6, ty - 6, cx + 6, ty + 6, cx - 6, ty + 6);
        env(b, 8, gx - 6, gy - 11, gx + 6, gy - 11, gx + 14, gy - 4, gx + 14, gy + 4,
                gx + 6, gy + 11, gx - 6, gy + 11, gx - 14, gy + 4, gx - 14, gy - 4);
        // One-point envelopes: the tee (kind 7) and the cup (kind 6).
        env(b, 7, cx, ty);
        env(b, 6, gx, gy);
        if (par == 5) {
            // One aim point on the fairway.
            le16(b, x(cx));
            le16(b, len / 2 + 40);
        }
        // This count follows the envelopes, after the par 5 aim point, and must match the number
        // of env() calls above.
        b.write(11);                              // number of envelopes
        return b.toByteArray();
    }

    /**
     * Hole 19, 230 units wide, for the tutorial (job 13): a fairway from the tee up to the green
     * and across to the trees around (64, 18), the spot the game moves the ball to after the
     * drive; the chips from (188, 40), (169, 51) and (197, 48) land on the green, and the putt
     * from (189, 58) drops in the cup at (189, 64).
     */
    static byte[] tutorialHole() {
        // Clears the mirror left on by hole 17, the last odd hole.
        mirror = false;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le16(b, 0);
        le16(b, 0);
        le16(b, 230);
        le16(b, 210);
        env(b, 1, 60, 6, 150, 14, 176, 36, 176, 90, 140, 196, 90, 196, 90, 90, 50, 30);
        env(b, 5, 56, 10, 72, 10, 72, 26, 56, 26);
        env(b, 10, 109, 179, 121, 179, 121, 191, 109, 191);
        env(b, 8, 183, 53, 195, 53, 203, 60, 203, 68, 195, 75, 183, 75, 175, 68, 175, 60);
        env(b, 7, 115, 185);
        env(b, 6, 189, 64);
        // Matches the six env() calls above.
        b.write(6);                               // number of envelopes
        return b.toByteArray();
    }

    static boolean mirror;

    /** x of the current hole, mirrored on odd holes. */
    static int x(int x) {
        return mirror ? 120 - x : x;
    }

    /**
     * An envelope: vertex count, kind, first vertex, then the other vertices. The outline is
     * closed and smoothed by the game, so its edges are cut into steps of at most 6 units to keep
     * the smoothed shape close to the polygon.
     */
    static void env(ByteArrayOutputStream b, int kind, int... corners) {
        for (int i = 0; i < corners.length; i += 2) {
            // Mirrors the caller's corner array in place before the edges are cut.
            corners[i] = x(corners[i]);
        }
        int[] xy = steps(corners);
        // One byte, so an envelope holds at most 255 points.
        b.write(xy.length / 2);
        b.write(kind);
        points(b, xy);
    }

    /** A border: vertex count and vertices of a rectangle. */
    static byte[] border(int l, int t, int r, int bottom) {
        int[] xy = steps(new int[] {l, t, r, t, r, bottom, l, bottom});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(xy.length / 2);
        points(b, xy);
        return b.toByteArray();
    }

    /** The corners with points added along every edge (the closing one too) every 6 units. */
    static int[] steps(int[] c) {
        int n = c.length / 2;
        // A single point (tee or cup) passes through unchanged.
        if (n < 2) {
            return c;
        }
        // Room for 255 points, the most the one-byte count allows; a longer outline throws
        // ArrayIndexOutOfBoundsException.
        int[] out = new int[2 * 255];
        int k = 0;
        for (int i = 0; i < n; i++) {
            int x0 = c[2 * i], y0 = c[2 * i + 1];
            int x1 = c[(2 * i + 2) % c.length], y1 = c[(2 * i + 3) % c.length];
            // Parts = longest side / 6, rounded up: an edge 20 long gives 4 parts with points at
            // 0, 5, 10 and 15; its end point is the next edge's start. A zero-length edge adds no
            // point.
            int parts = (Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) + 5) / 6;
            for (int s = 0; s < parts; s++) {
                out[k++] = x0 + Math.round((float) (x1 - x0) * s / parts);
                out[k++] = y0 + Math.round((float) (y1 - y0) * s / parts);
            }
        }
        int[] xy = new int[k];
        System.arraycopy(out, 0, xy, 0, k);
        return xy;
    }

    /** Little-endian vertices: the first absolute, the rest as a packed step or 0x88 + absolute. */
    static void points(ByteArrayOutputStream b, int... xy) {
        le16(b, xy[0]);
        le16(b, xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            int dx = xy[i] - xy[i - 2], dy = xy[i + 1] - xy[i - 1];
            // Each step packs dx + 8 and dy + 8 into a nibble each: (3, -2) gives 0xB6. A zero
            // step would pack to 0x88, which is why that byte can mark an absolute point.
            if (dx >= -8 && dx <= 7 && dy >= -8 && dy <= 7 && (dx != 0 || dy != 0)) {
                b.write((dx + 8) << 4 | (dy + 8));
            } else {
                b.write(0x88);
                le16(b, xy[i]);
                le16(b, xy[i + 1]);
            }
        }
    }

    // ---------------------------------------------------------------- sounds

    static void sounds() {
        res[328] = midi(60, 64, 67, 72, 67, 64);   // menu music
        res[329] = midi(57, 60, 64, 69, 64, 60);   // music of panel screens
        res[330] = midi(72, 76, 79, 84);           // hole in one
        res[331] = midi(60, 55, 48);               // round lost
        res[332] = midi(50, 45);                   // out of bounds
        res[333] = midi(67, 72);                   // birdie
        res[334] = midi(48, 43);                   // water
        res[335] = midi(60, 64, 67, 72);           // round won
        res[336] = midi(72, 79, 84);               // four under par
        res[337] = midi(69, 74, 78);               // eagle
        res[338] = midi(60);                       // par or worse
        res[339] = midi(71, 76, 83);               // albatross
    }

    /** A one-track MIDI file playing the notes as eighths. */
    static byte[] midi(int... notes) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(0);
        t.write(0xC0);                            // program 0
        t.write(0);
        for (int n : notes) {
            t.write(0);
            t.write(0x90);
            // Note on at velocity 0x60, held 48 ticks (an eighth at 96 a quarter), then note off;
            // every delta fits one byte.
            t.write(n);
            t.write(0x60);
            t.write(48);                          // 48 ticks later
            t.write(0x80);
            t.write(n);
            t.write(0x40);
        }
        t.write(0);
        // End-of-track meta event, which must close a MIDI track.
        t.write(0xFF);
        t.write(0x2F);
        t.write(0);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write('M');
        b.write('T');
        b.write('h');
        b.write('d');
        int32(b, 6);
        short16(b, 0);                            // format 0, one track, 96 ticks a quarter
        short16(b, 1);
        short16(b, 96);
        b.write('M');
        b.write('T');
        b.write('r');
        b.write('k');
        int32(b, t.size());
        b.write(t.toByteArray(), 0, t.size());
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- texts

    static void texts() {
        String[] plain = {
            "Golf", "Language", "English", "Sound on?", "Main menu", "Main menu", "Play",
            "Practice", "Options", "OK", "Back", "Exit", "Yes", "No", "Done", "Pause", "Help",
            "About", "Statistics", "Calendar", "Trophies", "Profile", "Exit the game?",
            "Quit round", "Resume", "Sound", "Tutorial", "Replay tutorial", "Reset progress",
            "Reset all progress?", "Options", "Note", "Restart hole", "New hole", "Paused",
            "Paused. Press any key.", "Choose your golfer", "Gender", "Look", "Enter your name",
            "Name", "Play as %0%?", "Career", "Victory calendar", "Messages: %2% new", "Message",
            "Tournaments", "Man", "Woman", "Tee shots", "Approach", "Putting",
            "Practice opens after the first win.", "Su  Mo  Tu  We  Th  Fr  Sa ",
        };
        // The plain list fills texts 0..53; the months start at 54.
        if (plain.length != 54) {
            throw new IllegalStateException("texts 0..53 expected");
        }
        set(0, plain);
        String[] months = {"January", "February", "March", "April", "May", "June", "July",
                "August", "September", "October", "November", "December"};
        for (int i = 0; i < 12; i++) {
            text[54 + i] = months[i];
        }
        set(66, "Win a tournament first to replay the tutorial.", "Quit practice?",
                "Quit the tutorial?", "Quit the round? Progress is saved.", "No wins yet",
                "Debug", "Hole score", "Round score", "From %3%", "Show texts", "Back to play",
                "More games", "Win %5%", "Press OK", "Ball: %7%", "Club: %6%", "Hole %8%",
                "Spare", "Spare");
        for (int c = 0; c < 5; c++) {
            text[85 + c] = "Club set " + (c + 1);
            text[91 + c] = "Ball type " + (c + 1);
        }
        // Text 90 sits between the club sets (85..89) and the ball types (91..95).
        text[90] = "Profile: %0%";
        set(96, "Best front nine", "Best back nine", "Best round", "Holes played", "Pars",
                "Birdies", "Eagles", "Albatrosses", "Better", "Bogeys", "Double bogeys",
                "Worse", "Longest shot", "Longest putt", "Holes in one", "Wins", "Losses",
                "Greens in regulation", "Bunkers", "Water", "Straight shots", "Left spin",
                "Right spin", "Chips", "Punches", "Bump runs", "Lob shots", "Putts", "Strokes",
                "Other 1", "Other 2", "Path hits", "Resets");
        for (int i = 129; i <= 134; i++) {
            text[i] = "Spare";
        }
        text[135] = "Quit the round? It will be lost.";
        text[136] = "";                           // an empty line under menu titles
        set(137, "Aiming", "Clubs", "Swing", "Power", "Shot types", "Lie", "Wind", "Spare",
                "Scoring");
        set(146, "Press %LEFT% and %RIGHT% to aim.",
                "Press %UP% and %DOWN% to change the club.",
                "Press %FIRE% to address the ball, %FIRE% to start the swing and %FIRE% again"
                        + " to set the power.",
                "Press %FIRE% in the window to set the accuracy.",
                "The # key changes the shot type.",
                "Rough, sand and trees lower the lie.",
                "Wind moves the ball in flight.",
                "Spare",
                "Beat the other players to win. Press %STAR% for the debug menu.\nPar: even.\n"
                        + "Birdie: one under.\nEagle: two under.\nBogey: one over.\nMatch play: holes.\n"
                        + "Stroke play: strokes.");
        set(155, "About", "Credits", "Golf placeholder build.", "Placeholder art and texts.");
        set(159, "Player A", "Player B", "Player C", "Player D", "Spare");
        set(164, "Tot", "Score", "Out", "In", "Par", "Hole", "You win", "You lose",
                "Your team wins", "Your team loses", "Level par", "over par", "under par",
                "by %4% with %18% to play", "Tied", "Teams tied", "Front", "Back", "Total",
                "Best", "up", "down", "+/-", "All square", "Us", "Them");
        set(190, "Format: ", "match play", "stroke play");
        set(193, "Coach", "Caddie", "Club office", "Scorer", "Press", "Friend");
        for (int m = 0; m < 12; m++) {
            text[199 + 2 * m] = "Tournament " + (m + 1) + " won";
            text[200 + 2 * m] = "Well done. Tournament " + (m + 1) + " is yours.";
        }
        set(223, "Practice open", "Practice is now open in the main menu.",
                "Career complete", "All tournaments won. Play any of them again.",
                "Note", "A short note.", "Late round", "Playing late? Sleep well.",
                "Early round", "Up early? Good morning.", "Special day", "A special date.",
                "Greetings", "A yearly greeting.", "Tournament %1%", "%16%\n%17%",
                "Restart round", "Start the round again from hole 1.", "Continue round",
                "Continue on hole %8%.", "Free play", "Choose any tournament.", "Spare",
                "Spare");
        for (int l = 0; l < 12; l++) {
            text[247 + l] = "Tournament " + (l + 1);
            text[270 + l] = "Course of tournament " + (l + 1) + ".";
        }
        for (int l = 1; l < 12; l++) {
            text[258 + l] = "Welcome to tournament " + (l + 1) + ".";
        }
        set(282, "Out of bounds. One stroke penalty.",
                "Water. One stroke penalty. Play again from the same place?",
                "You won the round.", "Your team won the round.", "You won the final.",
                "You lost the round.", "Keep going.");
        String[] bad = {"Bad luck.", "Hard lie.", "Oh no.", "Not ideal.", "Tough one.",
                "Try again."};
        String[] good = {"Nice shot.", "Well played.", "Good one.", "Great.", "Fine shot.",
                "Lovely."};
        for (int p = 0; p < 4; p++) {
            for (int k = 0; k < 6; k++) {
                // Texts 289..336: twelve lines a player, six bad then six good; player B's first
                // bad line is text 301.
                text[289 + 12 * p + k] = (char) ('A' + p) + ": " + bad[k];
                text[295 + 12 * p + k] = (char) ('A' + p) + ": " + good[k];
            }
        }
        set(337, "%4% yd", "%4% ft", "Tutorial: aim and swing. Press %FIRE%.",
                "%FIRE% swings, %FIRE% again sets the accuracy.",
                "Well done. %ZERO% ends the tutorial.", "Wind %4%",
                "This is the lie. Press %FIRE%.", "Wood %4%", "Iron %4%", "Pitch wedge",
                "Sand wedge", "Putter");
        set(349, "Drive onto the fairway: %LEFT% %RIGHT% aim, %FIRE% swings.",
                "Not there. Press %FIRE% and try again.",
                "Shot type 1 (#) out of the trees onto the fairway.",
                "Chip onto the green: shot type 2 (#).",
                "Onto the green with shot type 3, then type 4 (#).",
                "Putt the ball into the cup.");
        set(355, "0", "Fire", "*", "Left", "Right", "Up", "Down");
        for (int i = 0; i < text.length; i++) {
            if (text[i] == null) {
                throw new IllegalStateException("text " + i + " missing");
            }
        }
    }

    static void set(int first, String... s) {
        for (int i = 0; i < s.length; i++) {
            text[first + i] = s[i];
        }
    }

    // ---------------------------------------------------------------- menus

    // Commands: action << 16 | argument.
    static final int SCENE = 0x10000, SELECT = 0x20000, BACK = 0x30000, QUIT = 0x40000,
            TOGGLE = 0x50000, SOUND_ON = 0x60000, SOUND_OFF = 0x70000, RESET = 0x80000,
            URL = 0x90000, TITLE = 0xA0000, STAGE = 0xC0000, LANGUAGE = 0xD0000,
            GENDER = 0xF0000, LOOK = 0x100000, NAME_DONE = 0x120000, NEW_PLAYER = 0x130000,
            NEW_ROUND = 0x140000, PLAY = 0x150000, RESTART_HOLE = 0x160000,
            PRACTICE = 0x170000, PRACTICE_MENU = 0x190000, QUIT_ROUND = 0x1C0000,
            ASK_QUIT = 0x1D0000, HOLE_SCORE = 0x1E0000, ROUND_SCORE = 0x1F0000,
            CHOOSE_TOUR = 0x210000, REPLAY_TUTORIAL = 0x220000, PAUSED_SCENE = 0x2B0000,
            SHOW_TEXTS = 0x2C0000, QUIT_TUTORIAL = 0x2D0000, EDIT_NAME = 0x2E0000,
            RESUME = STAGE | 7;

    static void menus() {
        // Section types: 0 plain with banner, 2 big panel (music 329), 5 centred box.
        menus[0] = menu(0, text(1), text(136), row(2, LANGUAGE | 0), ok(9, SELECT), back(10, BACK));
        menus[1] = menu(5, text(3), ok(12, SOUND_ON | 0), back(13, SOUND_OFF | 0));
        menus[2] = menu(5, text(29), ok(12, RESET), back(13, BACK));
        menus[3] = menu(0, list(0x2000, 16), ok(9, BACK), back(10, BACK));
        menus[4] = menu(0, text(30), text(136), row(0x8000, 25, TOGGLE | 0), row(0x8000, 26, TOGGLE | 4),
                row(1, SCENE | 0), row(27, REPLAY_TUTORIAL), row(28, SCENE | 2),
                arrow(0, SELECT), arrow(1, SELECT), back(10, SCENE | 6));
        menus[5] = menu(0, list(0x8000, 17), ok(9, BACK), back(10, BACK));
        menus[6] = menu(0, row(6, PLAY), row(7, PRACTICE_MENU), row(8, SCENE | 4),
                row(16, SCENE | 3), row(17, SCENE | 5), row(18, SCENE | 11),
                row(19, SCENE | 13), row(20, SCENE | 9), row(21, SCENE | 12),
                row(11, SCENE | 24), ok(9, SELECT), back(11, SCENE | 24));
        menus[7] = menu(5, text(67), ok(12, SCENE | 6), back(13, BACK));
        menus[8] = menu(5, text(68), ok(12, QUIT_TUTORIAL), back(13, BACK));
        menus[9] = menu(2, head(20), block(0x10000, 20), back(10, BACK));
        menus[10] = menu(2, head(42), block(0x1000, 44), ok(9, SELECT), back(10, SCENE | 6));
        menus[11] = menu(2, head(18), block(0x100000, 18), back(10, BACK));
        menus[12] = menu(2, head(90), block(0x800000, 80), block(0x8000, 81), back(10, BACK));
        menus[13] = menu(2, head(19), block(0x4000, 43), block(0x80000, 19), back(10, BACK));
        menus[14] = menu(2, head(45), block(0x2000, 45), ok(9, -1), back(10, BACK));
        menus[15] = menu(2, head(46), block(0x20000, 46), ok(9, CHOOSE_TOUR), back(10, BACK));
        menus[16] = menu(5, text(66), ok(9, BACK), back(10, BACK));
        menus[17] = menu(5, text(52), ok(9, BACK), back(10, BACK));
        menus[18] = menu(0, text(7), text(136), row(49, PRACTICE | 0), row(50, PRACTICE | 1),
                row(51, PRACTICE | 2), back(10, BACK));
        menus[19] = menu(5, text(-1001), ok(9, URL), back(10, BACK));
        menus[20] = menu(0, text(-1002), text(79), ok(9, TITLE));
        menus[21] = menu(0, text(39), text(136), row(0x800, 40, NAME_DONE), ok(14, NAME_DONE),
                back(10, BACK));
        menus[22] = menu(0, text(36), text(136), row(0x200, 37, GENDER), row(0x400, 38, LOOK),
                arrow(0, SELECT), arrow(1, SELECT), ok(9, SCENE | 21), back(10, BACK));
        menus[23] = menu(5, ok(12, NEW_PLAYER), text(41), back(13, EDIT_NAME));
        menus[24] = menu(5, text(22), ok(12, QUIT), back(13, BACK));
        menus[25] = menu(0, text(82), row(24, RESUME), row(0x8000, 25, TOGGLE | 0),
                row(16, PAUSED_SCENE | 3), row(32, RESTART_HOLE), row(20, PAUSED_SCENE | 9),
                row(21, PAUSED_SCENE | 12), row(23, ASK_QUIT), back(10, RESUME));
        menus[26] = menu(5, ok(12, QUIT_ROUND), text(69), back(13, BACK));
        menus[27] = menu(0, text(71), row(76, RESUME), row(0x10000, 72, HOLE_SCORE),
                row(0x20000, 73, ROUND_SCORE), row(75, SHOW_TEXTS), back(10, RESUME));
    }

    /** A menu: entry count, back link (none), section type, then the 4-word entries. */
    static int[] menu(int type, int[]... entries) {
        int[] m = new int[3 + 4 * entries.length];
        m[0] = entries.length;
        m[1] = 0xFFFF0000;
        m[2] = type;
        for (int i = 0; i < entries.length; i++) {
            // Every entry must be exactly four words.
            System.arraycopy(entries[i], 0, m, 3 + 4 * i, 4);
        }
        return m;
    }

    /** Soft key with the OK role (left key; FIRE runs it too). */
    static int[] ok(int label, int cmd) {
        return new int[] {0x00000004, label, 1, cmd};
    }

    /** Soft key with the back role (right key). */
    static int[] back(int label, int cmd) {
        return new int[] {0x00000004, label, 0, cmd};
    }

    /** Header; the fourth word 255 means no tab bar. */
    static int[] head(int label) {
        return new int[] {0x01000004, label, 0, 255};
    }

    static int[] text(int label) {
        return new int[] {0x02000004, label, 0, 0};
    }

    /** Selectable row. */
    static int[] row(int label, int cmd) {
        return row(0, label, cmd);
    }

    static int[] row(int style, int label, int cmd) {
        // The style bits share the first word with the entry kind in the top byte.
        return new int[] {0x03000104 | style, label, 0, cmd};
    }

    /** LEFT (0) or RIGHT (1) key command of the scene. */
    static int[] arrow(int right, int cmd) {
        return new int[] {0x04000004, right, cmd, 0};
    }

    static int[] block(int style, int label) {
        return new int[] {0x05000004 | style, label, 0, 0};
    }

    static int[] list(int style, int label) {
        return new int[] {0x06000004 | style, label, 0, 0};
    }

    // ---------------------------------------------------------------- files

    static void write(File dir) throws IOException {
        dir.mkdirs();
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            // Removes old "ur" files so ids that are now empty leave none behind.
            if (old[i].getName().matches("ur[0-9]+")) {
                old[i].delete();
            }
        }
        int files = 0;
        long total = 0;
        for (int id = 0; id < RESOURCES; id++) {
            // Null or empty resources get no file; resmap still lists them with length 0.
            if (res[id] != null && res[id].length > 0) {
                total += save(new File(dir, "ur" + id), res[id]);
                files++;
            }
        }
        total += save(new File(dir, "resmap"), resmap());
        total += save(new File(dir, "en"), pages());
        files += 2;
        System.out.println(files + " files, " + total + " bytes in " + dir);
    }

    static int save(File f, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return data.length;
    }

    static byte[] resmap() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(0);
        d.writeByte(6);                           // 6 pack slots, all without a pack file
        d.writeInt(RESOURCES);
        // writeBytes keeps only the low byte of each char.
        d.writeBytes("enenenenen");               // 5 language codes, all the one text file
        for (int i = 0; i < 6; i++) {
            d.writeByte(-1);
            d.writeInt(0);
            d.writeInt(0);
        }
        for (int id = 0; id < RESOURCES; id++) {
            // -1 with offset 0: each resource is read whole from its own file.
            d.writeByte(-1);                      // a file of its own: "ur" + id
            d.writeInt(0);
            d.writeInt(res[id] == null ? 0 : res[id].length);
        }
        // Keys: phone key code -> key bits.
        int[][] keys = {
            {-1, 0x40000}, {-2, 0x80000}, {-3, 0x10000}, {-4, 0x20000}, {-5, 0x100000},
            {-6, 0x1000000}, {-7, 0x2000000}, {42, 0x400}, {35, 0x800}, {-8, 0x2000},
        };
        int[] digitKeys = {0, 0x40000, 0, 0x10000, 0x100000, 0x20000, 0, 0x80000, 0};
        // Ten named keys plus the ten digits.
        d.writeByte(keys.length + 10);
        for (int[] k : keys) {
            d.writeShort(k[0]);
            d.writeInt(k[1]);
        }
        for (int c = 0; c < 10; c++) {
            d.writeShort('0' + c);
            // A digit sets bit 1 << c and, for some digits, a direction or fire bit too: '2' gives
            // 0x4 | 0x40000, the bit of key -1; '0' gives only bit 0.
            d.writeInt(1 << c | (c >= 1 && c <= 9 ? digitKeys[c - 1] : 0));
        }
        // The count is a byte, so at most 255 scenes.
        d.writeByte(menus.length);
        for (int[] m : menus) {
            d.writeInt(m.length);
            for (int v : m) {
                d.writeInt(v);
            }
        }
        d.close();
        return bytes.toByteArray();
    }

    /** Text page file: count, then per text: 1 (one byte a character), length, characters. */
    static byte[] pages() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(text.length);
        for (String s : text) {
            d.writeByte(1);
            d.writeShort(s.length());
            // ISO-8859-1 writes one byte a character, matching the length above; characters
            // outside it become '?'.
            d.write(s.getBytes("ISO-8859-1"));
        }
        d.close();
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- bytes

    static byte[] ints(int... v) {
        byte[] b = new byte[v.length * 4];
        for (int i = 0; i < v.length; i++) {
            b[4 * i] = (byte) (v[i] >> 24);
            b[4 * i + 1] = (byte) (v[i] >> 16);
            b[4 * i + 2] = (byte) (v[i] >> 8);
            b[4 * i + 3] = (byte) v[i];
        }
        return b;
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    static void int32(ByteArrayOutputStream b, int v) {
        b.write(v >> 24);
        b.write(v >> 16);
        b.write(v >> 8);
        b.write(v);
    }

    static void short16(ByteArrayOutputStream b, int v) {
        b.write(v >> 8);
        b.write(v);
    }

    static void le16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }
}
