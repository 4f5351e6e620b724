import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 13: the tutorial on a fresh player's first tournament (level 0), played with keys through
 * MainMIDlet on the shipped data: the panels, the guided swing and pointer, the six guided shots
 * at the spots the game moves the ball to, a failed putt replayed, and the scorecard at the end.
 */
public class TutorialTest {
    /**
     * Key code of the '0' key, a key of its own in resmap's key table.
     */
    static final int ZERO = 48;

    static int flags() throws Exception {
        return Phone.getInt("tutorialFlags");
    }

    static int[] ballAt() throws Exception {
        // Ball coordinates carry 8 fractional bits; the shift drops them to the hole's units, so
        // 189, 58 below is the putt spot of MakeData's hole 19.
        return new int[] {Phone.getInt("ballX") >> 8, Phone.getInt("ballY") >> 8};
    }

    /** From aiming or the address: the power locked once the meter reaches the position (or near its top), then the accuracy at the centre. */
    static void swing(final int power) throws Exception {
        if (Phone.getInt("mode") == 0) {
            Phone.press(Phone.FIRE);
        }
        RoundTest.startSwing();
        RoundTest.pressWhen(Phone.FIRE, new Phone.Condition() {
            public boolean met() throws Exception {
                // The lock fires at the requested position, capped 16 below meterBase, or as soon
                // as the game leaves mode 2 by itself.
                return Phone.getInt("meterPosition") >= Math.min(power, Phone.getInt("meterBase") - 16) || Phone.getInt("mode") != 2;
            }
        });
        RoundTest.waitMode(0, 3, 4, 5, 11, 12);
        if (Phone.getInt("mode") == 3) {
            // + binds before <<, so this is (meterBase + 32) * 2: a base of 100 gives 264, and the
            // press comes at 262 or later.
            final int centre = Phone.getInt("meterBase") + 32 << 1;
            RoundTest.pressWhen(Phone.FIRE, new Phone.Condition() {
                public boolean met() throws Exception {
                    return Phone.getInt("meterPosition") >= centre - 2 || Phone.getInt("mode") != 3;
                }
            });
        }
        // the script leaves the shot's step, on to the next shot or back to the same one
        final int shot = flags();
        // Returns only once the script has left the shot's flags, so callers can read stepIndex at
        // once.
        Phone.waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                return flags() != shot;
            }
        }, 30000);
    }

    /** Answers the script with keys until its flags ask for the shot, which it then returns. */
    static int untilShot(int shot) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Bits 0x3f000 hold the six shot flags; the loop also waits for mode 0 or 1 before the
        // shot.
        while ((flags() & 0x3f000) == 0 || Phone.getInt("mode") > 1) {
            assertTrue("script at step " + Phone.getInt("stepIndex"), System.currentTimeMillis() < end);
            int f = flags(), m = Phone.getInt("mode");
            String[] lines = (String[]) Phone.get("messageLines");
            for (int i = 0; lines != null && i < lines.length; i++) {
                // Every %token% in a shown line must already be filled in.
                assertFalse(lines[i], lines[i].indexOf('%') >= 0);
            }
            // FIRE answers a wait step only once its panel has slid fully in.
            if ((f & 0x80000) != 0 && Phone.getInt("panelOffset") == 0) {
                Phone.press(Phone.FIRE);
            } else if ((f & 0x800) != 0 && m == 0 || (f & 0x10000080) != 0) {
                Phone.press(Phone.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(shot, flags());
        // Shot type per script flag, as resource 231 lists them: drive and putt 0, 0x4000 type 1,
        // 0x2000 type 2, 0x8000 type 3, 0x10000 type 4.
        int type = shot == 0x4000 ? 1 : shot == 0x2000 ? 2 : shot == 0x8000 ? 3 : shot == 0x10000 ? 4 : 0;
        // POUND steps the shot type; five presses are enough to reach each of the types 0..4.
        for (int n = 0; n < 5 && Phone.getInt("shotType") != type; n++) {
            Phone.press(RoundTest.POUND);
        }
        assertEquals(type, Phone.getInt("shotType"));
        return Phone.getInt("stepIndex");
    }

    @Test
    public void job13TheTutorialGuidesTheFirstHoleToTheScorecard() throws Exception {
        Phone.start();
        RoundTest.toHub(true);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 14, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 12, 20000);
        assertEquals(Boolean.TRUE, Phone.get("tutorialActive"));
        // The first panel slides in with the key names filled in.
        Phone.waitFor("panelOffset", 0, 5000);
        RoundTest.shot("tutorial-panel");
        String text = java.util.Arrays.toString((String[]) Phone.get("messageLines"));
        assertTrue(text, text.contains("Fire"));
        // Guided swing and pointer, then the drive onto the fairway.
        int step = untilShot(0x1000);
        swing(1000);
        // stepIndex counts script ints, two per step. A shot step sits at offset 6 of its 16-int
        // block, so success lands 10 later on the next block's intro, e.g. 32 to 42.
        assertEquals(step + 10, Phone.getInt("stepIndex"));
        RoundTest.waitMode(0);
        assertEquals(64, ballAt()[0]);
        assertEquals(18, ballAt()[1]);
        assertEquals(5, Phone.getInt("terrainType"));
        // Shot type 1 out of the trees onto the fairway.
        step = untilShot(0x4000);
        swing(1000);
        assertEquals(step + 10, Phone.getInt("stepIndex"));
        RoundTest.waitMode(0);
        assertEquals(188, ballAt()[0]);
        // The chips, shot types 2, 3 and 4, onto the green.
        int[][] next = {{169, 51}, {196, 47}, {189, 58}};
        int[] shots = {0x2000, 0x8000, 0x10000};
        for (int k = 0; k < 3; k++) {
            step = untilShot(shots[k]);
            swing(1000);
            assertEquals("shot " + k, step + 10, Phone.getInt("stepIndex"));
            RoundTest.waitMode(0);
            assertEquals(next[k][0], ballAt()[0]);
            assertEquals(next[k][1], ballAt()[1]);
        }
        assertEquals(16, Phone.getInt("club"));
        // A putt far too weak: the script steps back and the putt is replayed from the same spot.
        short strokes = RoundTest.strokes(0);
        step = untilShot(0x20000);
        swing(40);
        // A failed try moves one step on, to the "Not there" panel; that block's last step leads
        // back to the shot step itself.
        assertEquals(step + 2, Phone.getInt("stepIndex"));
        RoundTest.waitMode(0);
        // The failed putt adds no stroke, so the six guided shots make up the scorecard's six.
        assertEquals(strokes, RoundTest.strokes(0));
        assertEquals(189, ballAt()[0]);
        assertEquals(58, ballAt()[1]);
        // Then one that drops.
        assertEquals(step, untilShot(0x20000));
        swing(92);
        assertEquals(step + 10, Phone.getInt("stepIndex"));
        // Raw values with the fraction, so the ball must rest exactly on the cup.
        assertEquals(Phone.getInt("holeX"), Phone.getInt("ballX"));
        assertEquals(Phone.getInt("holeY"), Phone.getInt("ballY"));
        // The last panel; ZERO closes it and the scorecard shows the tutorial's six strokes.
        Phone.waitFor("tutorialFlags", 0x180000, 10000);
        Phone.press(ZERO);
        RoundTest.waitMode(6);
        assertEquals(Boolean.FALSE, Phone.get("tutorialActive"));
        assertEquals(6, RoundTest.strokes(0));
        Thread.sleep(500);
        RoundTest.shot("tutorial-scorecard");
        assertEquals(6, Phone.getInt("mode"));
    }
}
