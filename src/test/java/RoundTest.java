import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;

/**
 * Issue 6: job 8 (a tournament round), job 9 (continue after a restart), job 11 (the pause menu),
 * played with keys through MainMIDlet on the shipped data, and the rules the round rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {
    /**
     * The key code of '#', the character code of the pound key.
     */
    static final int POUND = 35;

    @BeforeClass
    public static void startRound() throws Exception {
        Phone.start();
        toHub(false);
        startFromHub();
    }

    /** A fresh start to the career hub: language, sound off, a new player "A". */
    static void toHub(boolean tutorial) throws Exception {
        Phone.waitFor("menuId", 0, 20000);
        Phone.waitFor("screenState", 5, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 1, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menuId", 6, 15000);
        Phone.waitFor("screenState", 5, 5000);
        if (!tutorial) {
            // The option (job 15) is not this job: the round is played without the tutorial.
            Phone.set("saveFlags", Phone.getInt("saveFlags") & ~0x10);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 22, 5000);
        Phone.waitFor("screenState", 5, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 21, 5000);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 23, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 10, 5000);
        Phone.waitFor("screenState", 5, 5000);
    }

    /** The hub's first message, then its OK: the tournament starts or continues. */
    static void startFromHub() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 14, 5000);
        Phone.press(Phone.FIRE);
        ready();
    }

    /** Play on a loaded hole, past the tournament's intro text on its first hole. */
    static void ready() throws Exception {
        Phone.waitFor("screenState", 12, 20000);
        // Either play (0) or the intro text (30) may come first.
        waitMode(0, 30);
        if (Phone.getInt("mode") == 30) {
            // the tournament's intro text on its first hole
            Phone.press(Phone.FIRE);
            waitMode(0);
        }
    }


    /** Presses the key between two ticks of the game, as soon as the condition holds there. */
    static void pressWhen(int key, Phone.Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The check and the press happen under the screen lock, so no tick falls between them.
            // The key then stays down 150 ms so that a tick sees it.
            synchronized (Phone.screen()) {
                if (c.met()) {
                    Phone.display().keyPressed(key);
                    break;
                }
            }
            assertTrue("key condition", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        Thread.sleep(150);
        Phone.display().keyReleased(key);
        Thread.sleep(150);
    }

    /** Holds the key and lets it go between two ticks, as soon as the condition holds there. */
    static void holdUntil(int key, Phone.Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The key goes down before the loop, and only its release waits for the condition.
        Phone.display().keyPressed(key);
        while (true) {
            synchronized (Phone.screen()) {
                if (c.met()) {
                    Phone.display().keyReleased(key);
                    break;
                }
            }
            assertTrue("key condition", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        Thread.sleep(150);
    }

    static void shot(String name) throws Exception {
        ImageIO.write(Phone.pixels(), "png", new File("target/" + name + ".png"));
    }

    /** Once the pointer has come to rest at the ball, FIRE starts the power meter. */
    static void startSwing() throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                // The pointer comes to rest at 168, 290. FIRE before then does not start the
                // meter.
                return Phone.getInt("pointerX") == 168 && Phone.getInt("pointerY") == 290;
            }
        }, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("mode", 2, 2000);
    }

    /** Address, power to full, accuracy: one swing with keys. */
    static void swing() throws Exception {
        Phone.press(Phone.FIRE);
        startSwing();
        Phone.waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                // The wait also ends if the meter has already left mode 2, so a missed window does
                // not hang the test.
                return Phone.getInt("meterPosition") >= Phone.getInt("meterBase") - 16 || Phone.getInt("mode") != 2;
            }
        }, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                return Phone.getInt("mode") != 2;
            }
        }, 3000);
        if (Phone.getInt("mode") == 3) {
            // + binds before <<, so this is (meterBase + 32) * 2. For example, meterBase 100 gives
            // a centre of 264.
            final int centre = Phone.getInt("meterBase") + 32 << 1;
            Phone.waitFor(new Phone.Condition() {
                public boolean met() throws Exception {
                    return Phone.getInt("meterPosition") >= centre - 8 || Phone.getInt("mode") != 3;
                }
            }, 10000);
            // The mode may have left 3 while waiting, and FIRE then would act on whatever screen
            // followed.
            if (Phone.getInt("mode") == 3) {
                Phone.press(Phone.FIRE);
            }
        }
    }

    static void waitMode(final int... modes) throws Exception {
        waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                // A mode only counts while a hole is shown (state 12), not during loading.
                if (Phone.getInt("screenState") != 12) {
                    return false;
                }
                int m = Phone.getInt("mode");
                for (int x : modes) {
                    if (m == x) {
                        return true;
                    }
                }
                return false;
            }
        }, 30000, "mode");
    }

    static void waitFor(Phone.Condition c, long ms, String field) throws Exception {
        try {
            Phone.waitFor(c, ms);
        } catch (AssertionError e) {
            // The bare timeout is replaced by the field's value and the screen state in hex, to
            // show where the wait stuck.
            throw new AssertionError(field + " is " + Phone.getInt(field) + " state " + Integer.toHexString(Phone.getInt("screenState")));
        }
    }

    /** Waits for the shot to end in one of the modes, closing the opponent comment panel (mode 7) with fire. */
    static void afterShot(int... modes) throws Exception {
        // Mode 7 is added in an extra last slot, so a comment panel also ends the wait.
        int[] with7 = java.util.Arrays.copyOf(modes, modes.length + 1);
        with7[modes.length] = 7;
        while (true) {
            waitMode(with7);
            if (Phone.getInt("mode") != 7) {
                return;
            }
            // After FIRE, the loop waits for mode 7 to be left, so the same panel is not seen and
            // closed twice.
            Phone.press(Phone.FIRE);
            Phone.waitFor(new Phone.Condition() {
                public boolean met() throws Exception {
                    return Phone.getInt("mode") != 7;
                }
            }, 5000);
        }
    }

    static int distanceToHole() throws Exception {
        return (Integer) Phone.call("approximateDistance", Phone.getInt("holeX") - Phone.getInt("ballX"),
                Phone.getInt("holeY") - Phone.getInt("ballY"));
    }

    static short strokes(int hole) throws Exception {
        return ((short[]) Phone.get("strokes"))[hole];
    }

    /** Puts the ball at x, y between two ticks, as the game leaves a new lie after a shot (mode 5). */
    static void placeBall(int x, int y) throws Exception {
        // Everything is changed under the screen lock, so no tick sees the ball moved while the
        // lie, aim or camera are still old.
        synchronized (Phone.screen()) {
            Phone.set("ballX", x);
            Phone.set("ballY", y);
            Phone.set("lieX", x);
            Phone.set("lieY", y);
            // 100 is the tee's lie, so a putt from here is not weakened by the lie.
            Phone.set("ballLie", 100);
            Phone.set("lieLevel", (byte) 100);
            short angle = (Short) Phone.call("computeAim", x, y);
            Phone.set("aimAngle", angle);
            Phone.set("pinAngle", angle);
            Phone.set("camAngle", (int) angle);
            Phone.set("camX", x);
            Phone.set("camY", y);
            Phone.set("backdropStep", 0);
            Phone.call("chooseClub");
            // Loading stage 10 takes the screen out of state 12, and the wait below sees it come
            // back.
            Phone.call("startLoadStage", 10);
        }
        Phone.waitFor("screenState", 12, 10000);
        waitMode(0);
    }

    /** A putt: address, then the power locked once the meter reaches the given position. */
    static void putt(final int power) throws Exception {
        Phone.press(Phone.FIRE);
        startSwing();
        pressWhen(Phone.FIRE, new Phone.Condition() {
            public boolean met() throws Exception {
                return Phone.getInt("meterPosition") >= power;
            }
        });
    }

    /** The ball 1400 units short of the cup on the green, then a putt that drops: on a flat green a
     * putt locked anywhere from 96 to 144 holes out from there; a sloping one may need another try. */
    static void holeOut() throws Exception {
        // The middle of the range 96 to 144 comes first, then powers on either side for a sloping
        // green.
        int[] powers = {120, 104, 136, 96};
        // A retry happens only while the last putt left play in mode 0, that is, not holed.
        for (int n = 0; n < 4 && (n == 0 || Phone.getInt("mode") == 0); n++) {
            placeBall(Phone.getInt("holeX"), Phone.getInt("holeY") + 1400);
            assertEquals(16, Phone.getInt("club"));
            putt(powers[n]);
            afterShot(0, 6, 24);
        }
        if (Phone.getInt("mode") == 24) {
            // after the last hole: the round's result panel, then the scorecard
            shot("round-result");
            Phone.press(Phone.FIRE);
            waitMode(6);
        }
        assertEquals(6, Phone.getInt("mode"));
    }

    @Test
    public void a_job8TheRoundIsPlayedHoleByHoleToTheHub() throws Exception {
        assertEquals(0, Phone.getInt("holeIndex"));
        assertEquals(0, strokes(0));
        shot("round-aim");
        // Aim: left turns the aim.
        int aim = Phone.getInt("aimAngle");
        Phone.hold(Phone.LEFT, 400);
        assertTrue(Phone.getInt("aimAngle") < aim);
        final int left = Phone.getInt("aimAngle");
        holdUntil(Phone.RIGHT, new Phone.Condition() {
            public boolean met() throws Exception {
                return Phone.getInt("aimAngle") > left;
            }
        });
        // One step of RIGHT turns the aim by 16.
        assertEquals(left + 16, Phone.getInt("aimAngle"));
        // Club and shot type.
        int club = Phone.getInt("club");
        Phone.press(Phone.DOWN);
        assertNotEquals(club, Phone.getInt("club"));
        Phone.press(Phone.UP);
        assertEquals(club, Phone.getInt("club"));
        Phone.press(POUND);
        assertEquals(1, Phone.getInt("shotType"));
        // One press gives type 1 and four more give 0 again, so the shot types cycle in five.
        Phone.press(POUND, 4);
        assertEquals(0, Phone.getInt("shotType"));
        int before = distanceToHole();
        swing();
        afterShot(0, 6, 8, 10);
        shot("round-after-drive");
        assertEquals(1, strokes(0));
        // The drive goes up the hole.
        assertTrue(distanceToHole() < before);
        // On the green the putter is the club, and up/down do not change it.
        placeBall(Phone.getInt("holeX"), Phone.getInt("holeY") + 1400);
        assertEquals(16, Phone.getInt("club"));
        Phone.press(Phone.UP);
        assertEquals(16, Phone.getInt("club"));
        putt(120);
        afterShot(0, 6);
        assertEquals(6, Phone.getInt("mode"));
        assertEquals(2, strokes(0));
        shot("round-scorecard");
        Phone.hold(Phone.RIGHT, 500);
        shot("round-scorecard-scrolled");
        Phone.press(Phone.FIRE);
        Phone.waitFor("holeIndex", 1, 20000);
        waitMode(0);
        assertEquals(0, strokes(1));
        // Job 11's Restart hole in the first tournament, with the tutorial off, starts no tutorial.
        pauseAt(4);
        Phone.press(Phone.FIRE);
        ready();
        assertEquals(Boolean.FALSE, Phone.get("tutorialActive"));
        assertEquals(1, Phone.getInt("holeIndex"));
        holeOut();
        Phone.press(Phone.FIRE);
        Phone.waitFor("holeIndex", 2, 20000);
        waitMode(0);
        holeOut();
        shot("round-last-scorecard");
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 10, 20000);
        Phone.waitFor("screenState", 5, 5000);
        System.out.println("after round level " + Phone.getInt("level") + " roundStarted " + Phone.getInt("roundStarted"));
        RecordStore store = RecordStore.openRecordStore("BRRS1", false);
        // Finishing the round saves, and every save replaces the single record.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    /** Opens the pause menu with a soft key and moves its cursor to the row. */
    static void pauseAt(int row) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("menuId", 25, 5000);
        Phone.waitFor("screenState", 5, 5000);
        while (Phone.getInt("selectedItem") != row) {
            Phone.press(Phone.DOWN);
        }
    }

    static int[] store() throws Exception {
        RecordStore store = RecordStore.openRecordStore("BRRS1", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        // Length and content hash are enough to tell whether the saved record changed.
        return new int[] {record.length, java.util.Arrays.hashCode(record)};
    }

    /**
     * Test b sets this, and tests c and e read it. It relies on the name order fixed on the class.
     */
    static short[] firstStrokes;

    @Test
    public void b_job11PauseMenuResumesRestartsAndQuits() throws Exception {
        startFromHub();
        assertEquals(0, Phone.getInt("holeIndex"));
        int x = Phone.getInt("ballX"), y = Phone.getInt("ballY");
        Phone.hold(Phone.LEFT, 300);
        int aim = Phone.getInt("aimAngle");
        // Resume (row 1): the same shot, same lie and aim.
        pauseAt(1);
        shot("pause-menu");
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 12, 5000);
        waitMode(0);
        assertEquals(x, Phone.getInt("ballX"));
        assertEquals(aim, Phone.getInt("aimAngle"));
        // Restart (row 4): after a stroke, the hole is played again from the tee with no strokes.
        swing();
        afterShot(0, 8, 10);
        // Mode 8 or 10 means the shot ended in water or out of bounds, and FIRE plays on from the
        // lie.
        if (Phone.getInt("mode") != 0) {
            Phone.press(Phone.FIRE);
            waitMode(0);
        }
        assertTrue(strokes(0) > 0);
        pauseAt(4);
        Phone.press(Phone.FIRE);
        ready();
        assertEquals(0, Phone.getInt("holeIndex"));
        assertEquals(0, strokes(0));
        assertEquals(x, Phone.getInt("ballX"));
        assertEquals(y, Phone.getInt("ballY"));
        // Quit (row 7) on hole 2: a confirm box, then the save and the hub.
        holeOut();
        Phone.press(Phone.FIRE);
        Phone.waitFor("holeIndex", 1, 20000);
        waitMode(0);
        firstStrokes = ((short[]) Phone.get("strokes")).clone();
        int[] saved = store();
        pauseAt(7);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 26, 5000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("menuId", 10, 20000);
        Phone.waitFor("screenState", 5, 5000);
        // Quitting must write a new save, so the record's hash changes.
        assertNotEquals(saved[1], store()[1]);
    }

    @Test
    public void c_job9TheRoundContinuesAfterARestart() throws Exception {
        Phone.restart();
        // After a restart the language is already chosen, so the phone opens at menu 1, not 0.
        Phone.waitFor("menuId", 1, 20000);
        Phone.waitFor("screenState", 5, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menuId", 6, 15000);
        Phone.waitFor("screenState", 5, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 10, 5000);
        Phone.waitFor("screenState", 5, 5000);
        // The hub's message "continue round" (21), newest first.
        byte[] messages = (byte[]) Phone.get("cardFlags");
        int row = 0;
        // The top bit is masked off and only the message number 21 is compared.
        while ((messages[row] & 127) != 21) {
            row++;
        }
        for (int n = 0; n < 10 && Phone.getInt("listIndex") != row; n++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(row, Phone.getInt("listIndex"));
        startFromHub();
        assertEquals(1, Phone.getInt("holeIndex"));
        assertEquals(firstStrokes[0], strokes(0));
        assertTrue(strokes(0) > 0);
        assertEquals(0, strokes(1));
    }

    /** A world point of the current hole from the stored units of MakeData's hole shapes, mirrored on odd holes. */
    static int[] at(int h, int x, int y) {
        // Odd holes are mirrored across 120 units, and << 8 gives world units. For example, hole 1
        // and x = 13 give (120 - 13) << 8 = 27392.
        return new int[] {(h % 2 == 1 ? 120 - x : x) << 8, y << 8};
    }

    /** The ball comes down at the point as if at the end of a flight, and play goes on from there. */
    static void landAt(int[] p) throws Exception {
        synchronized (Phone.screen()) {
            Phone.set("ballX", p[0]);
            Phone.set("ballY", p[1]);
            Phone.set("velocityX", 0);
            Phone.set("velocityY", 0);
            Phone.set("velocityZ", 0);
            Phone.set("boostCount", 0);
            // The altitude is stored at twice the sampled height.
            Phone.set("altitude", (Integer) Phone.call("sampleHeight", p[0], p[1]) << 1);
            // Mode 4 with tick 10 is where the game ends a flight, so afterShot sees the landing
            // rules applied.
            Phone.set("mode", 4);
            Phone.set("animTick", 10);
        }
    }

    @Test
    public void d_rulesOfTheCourse() throws Exception {
        int k = Phone.getInt("holeIndex");
        int h = ((int[][]) Phone.get("courses"))[Phone.getInt("level")][2 + k] - 1;
        int par = ((byte[]) Phone.get("pars"))[h];
        // The hole length in stored units follows the par: 80, 150 or 210.
        int len = par == 3 ? 80 : par == 4 ? 150 : 210;
        // (h * 7 % 5 - 2) ranges over -2 to 2, so the green centre lies from 48 to 72. For
        // example, h = 3 gives 21 % 5 = 1, so gx = 54.
        int gx = 60 + (h * 7 % 5 - 2) * 6;
        int[] water = par == 3 ? at(h, 60, 64) : at(h, 36, len / 2 + 40);
        // Each surface kind of the hole, the rough where no shape is, and -2 outside the border.
        int[][] points = {at(h, 13, 100), at(h, 60, len / 2 + 10), at(h, gx + 22, 34), water, at(h, 24, 100),
                at(h, 92, 50 + (len - 50) * (h % 3) / 4 + 10), at(h, gx, 36), at(h, 13, 8), at(h, 60, len + 40),
                at(h, 40, len + 40), at(h, 1, 30), at(h, 60, len + 59)};
        int[] kinds = {9, 1, 2, 3, 4, 5, 8, 0, 10, 0, -2, -2};
        for (int n = 0; n < points.length; n++) {
            assertEquals("point " + n, kinds[n], Phone.call("terrainTypeAt", points[n][0], points[n][1]));
        }
        // Into the water: the stroke and a penalty stroke, then FIRE plays again from the lie.
        int lieX = Phone.getInt("lieX"), lieY = Phone.getInt("lieY");
        int before = strokes(k);
        landAt(water);
        afterShot(8);
        // Water costs the stroke plus one penalty stroke.
        assertEquals(before + 2, strokes(k));
        Phone.press(Phone.FIRE);
        waitMode(0);
        assertEquals(lieX, Phone.getInt("ballX"));
        assertEquals(lieY, Phone.getInt("ballY"));
        // Out of bounds: the same, from its own panel.
        landAt(points[10]);
        afterShot(10);
        // Out of bounds adds another two, so the count is four more than before the water.
        assertEquals(before + 4, strokes(k));
        // Its panel takes FIRE once it has slid in.
        Phone.waitFor("panelOffset", 0, 5000);
        Phone.press(Phone.FIRE);
        waitMode(0);
        assertEquals(lieX, Phone.getInt("ballX"));
        assertEquals(lieY, Phone.getInt("ballY"));
        // Into the bunker: the lie is the bunker's (50 to 70 in the data), not the tee's 100.
        landAt(points[2]);
        afterShot(0);
        int lie = Phone.getInt("ballLie");
        assertTrue("lie " + lie, lie >= 50 && lie <= 70);
    }

    @Test
    public void e_theScorecardAddsUpTheRound() throws Exception {
        // The scorecard built for hole 2 shows the player's strokes of hole 1 from before the
        // restart. Row 2 is the player's: slot 20 the sum of all holes, 18 the front nine, 21 the
        // strokes over par on the holes played so far.
        int[] holes = ((int[][]) Phone.get("courses"))[Phone.getInt("level")];
        byte[] pars = (byte[]) Phone.get("pars");
        short[] strokes = (short[]) Phone.get("strokes");
        synchronized (Phone.screen()) {
            // The scorecard is built between two ticks, so the cells below are complete when read.
            Phone.call("changeMode", 6);
        }
        shot("continued-scorecard");
        int[] cells = (int[]) Phone.get("scoreCells");
        // Each scorecard row has 22 slots, and slot 0 of row 2 is hole 1.
        assertEquals(firstStrokes[0], cells[2 * 22]);
        assertEquals(strokes[0] + strokes[1], cells[2 * 22 + 20]);
        assertEquals(strokes[0] + strokes[1], cells[2 * 22 + 18]);
        assertEquals(strokes[0] + strokes[1] - pars[holes[2] - 1] - pars[holes[3] - 1], cells[2 * 22 + 21]);
    }

    /** A bank that rises steeply towards the light (east) is shaded brightest (64), not darkest. */
    @Test
    public void f_aSteepBankIsShadedByItsSlope() throws Exception {
        byte[] shade;
        synchronized (Phone.screen()) {
            int hole = ((int[][]) Phone.get("courses"))[Phone.getInt("level")][2 + Phone.getInt("holeIndex")] - 1;
            // The hole's height map is read from slot 108, here a 3x3 map whose rows run -128, 127, 127.
            ((int[]) Phone.get("holeRecordIds"))[2 * hole + 1] = 108;
            Phone.set("menuBlobs", new byte[][] {{3, 3, -128, 127, 127, -128, 127, 127, -128, 127, 127}});
            Phone.call("loadHole", false);
            shade = (byte[]) Phone.get("shadeMap");
        }
        // Slot 4 is the centre cell of the 3x3 map.
        assertEquals(64, shade[4]);
    }
}
