import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 7: job 23 (the debug menu in a tournament round) and job 10 (practice from the main menu),
 * with keys through MainMIDlet on the shipped data. The tests run in this order on one phone: the
 * debug menu finishes the first tournament under par, which unlocks practice.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeTest {
    /**
     * The key code of the keypad's star key, the character code of '*'.
     */
    static final int STAR = 42;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        // Starts with the tutorial off; the tests that follow need the phone at the hub of a fresh
        // player.
        RoundTest.toHub(false);
        // The hub's back key: the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        menu(6);
    }

    /**
     * The menu id is checked first, then screen state 5, so keys are not pressed before the new
     * menu has been entered.
     */
    static void menu(int scene) throws Exception {
        Phone.waitFor("menuId", scene, 10000);
        Phone.waitFor("screenState", 5, 10000);
    }

    /** Moves the menu's cursor to the row with UP or DOWN, then FIRE. */
    static void choose(int row) throws Exception {
        // At most twelve presses, so a row the menu never reaches fails at the assert below
        // instead of looping forever.
        for (int n = 0; n < 12 && Phone.getInt("selectedItem") != row; n++) {
            Phone.press(Phone.getInt("selectedItem") < row ? Phone.DOWN : Phone.UP);
        }
        assertEquals(row, Phone.getInt("selectedItem"));
        Phone.press(Phone.FIRE);
    }

    static int par(int hole) throws Exception {
        int[][] courses = (int[][]) Phone.get("courses");
        // A course's hole numbers start at slot 2 and count from 1. For example, courses[level][2
        // + hole] = 5 reads pars[4].
        return ((byte[]) Phone.get("pars"))[courses[Phone.getInt("level")][hole + 2] - 1];
    }

    /** Distance of the ball from the cup in stored hole units. */
    static double fromCup() throws Exception {
        // Positions carry 8 fraction bits, so dividing by 256 gives stored hole units. For
        // example, a ball 1400 below the cup is about 5.5 units away.
        return Math.hypot(Phone.getInt("ballX") - Phone.getInt("holeX"), Phone.getInt("ballY") - Phone.getInt("holeY")) / 256;
    }

    @Test
    public void a_job10PracticeIsLockedUntilATournamentIsWon() throws Exception {
        // Level 0 means no tournament has been won yet, so row 1 opens scene 17 rather than the
        // practice menu (18).
        assertEquals(0, Phone.getInt("level"));
        choose(1);
        menu(17);
        Phone.press(Phone.RIGHT_SOFT);
        menu(6);
    }

    @Test
    public void b_job23TheDebugMenuSetsScoresAndShowsTheTexts() throws Exception {
        // Play (the second row is still selected): the hub, then the tournament.
        choose(0);
        menu(10);
        RoundTest.startFromHub();
        // 7-8-3-8-3 while aiming opens the debug menu.
        for (int key : new int[] {'7', '8', '3', '8', '3'}) {
            Phone.press(key);
        }
        menu(27);
        // Row 2: this hole's score at par - 2; the scorecard follows, then the next hole.
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.getInt("selectedItem"));
        // The row starts at 0, so two LEFT presses bring it to -2.
        Phone.press(Phone.LEFT, 2);
        assertEquals(-2, Phone.getInt("secondRowValue"));
        Phone.press(Phone.FIRE);
        RoundTest.waitMode(6);
        assertEquals(par(0) - 2, RoundTest.strokes(0));
        Phone.press(Phone.FIRE);
        Phone.waitFor("holeIndex", 1, 20000);
        RoundTest.waitMode(0);
        assertEquals(0, RoundTest.strokes(1));
        // Now * reopens it. Row 4 runs through the result and comment texts (284 to 336), then
        // play goes on. The first five are read by keys, then the run skips to its last two.
        Phone.press(STAR);
        menu(27);
        choose(4);
        final List<String> texts = new ArrayList<String>();
        RoundTest.waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                int mode = Phone.getInt("mode");
                String[] lines = (String[]) Phone.get("messageLines");
                // A text is read only once its panel has slid fully in (offset 0).
                if (mode == 7 && lines != null && Phone.getInt("panelOffset") == 0) {
                    // The same text stays up for several ticks, so it is recorded only when the
                    // first line changes.
                    if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(lines[0])) {
                        texts.add(lines[0]);
                    }
                    if (texts.size() == 5) {
                        // The timer is set under the screen lock, so no game tick runs between the
                        // check and the jump.
                        synchronized (Phone.screen()) {
                            Phone.set("dialogTimer", 51);
                        }
                    }
                    Phone.press(Phone.FIRE);
                }
                // The run is over once play is back in mode 0.
                return mode == 0;
            }
        }, 30000, "mode");
        assertEquals(java.util.Arrays.asList("You won the round.", "Your team won the round.", "You won the final.",
                "You lost the round.", "Keep going.", "D: Fine shot.", "D: Lovely."), texts);
        assertEquals(1, Phone.getInt("holeIndex"));
        assertEquals(0, RoundTest.strokes(1));
        // Row 3: the round ends at its total par - 5, spread over the holes; the scorecard, then
        // the tournament is won.
        Phone.press(STAR);
        menu(27);
        Phone.press(Phone.DOWN, 2);
        assertEquals(3, Phone.getInt("selectedItem"));
        Phone.press(Phone.LEFT, 5);
        assertEquals(-5, Phone.getInt("thirdRowValue"));
        Phone.press(Phone.FIRE);
        // The round's result panel ("You won the round."), then the scorecard.
        RoundTest.waitMode(24);
        Phone.press(Phone.FIRE);
        RoundTest.waitMode(6);
        // Slot 1 of the first course's row is its hole count. The scorecard must stand on the last
        // hole.
        int holes = ((int[][]) Phone.get("courses"))[0][1];
        int total = 0, sum = 0;
        for (int h = 0; h < holes; h++) {
            total += par(h);
            sum += RoundTest.strokes(h);
        }
        assertEquals(total - 5, sum);
        assertEquals(holes - 1, Phone.getInt("holeIndex"));
        Phone.press(Phone.FIRE);
        menu(10);
        // Winning the first tournament raises the level to 1, which is what test c relies on.
        assertEquals(1, Phone.getInt("level"));
    }

    @Test
    public void c_job10PracticeReplacesTheBallAfterEachShot() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        menu(6);
        // Kinds 0, 1 and 2 are the menu's rows 2, 3 and 4.
        for (int kind = 0; kind < 3; kind++) {
            choose(1);
            menu(18);
            choose(2 + kind);
            Phone.waitFor("screenState", 12, 20000);
            RoundTest.waitMode(0);
            // Practice plays on level 12. Quitting must put back level 1, as checked at the end of
            // the loop.
            assertEquals(12, Phone.getInt("level"));
            assertEquals(kind, Phone.getInt("practiceMode"));
            checkLie(kind);
            int x = Phone.getInt("ballX"), y = Phone.getInt("ballY");
            RoundTest.swing();
            RoundTest.waitMode(4);
            RoundTest.afterShot(0);
            checkLie(kind);
            assertEquals(0, RoundTest.strokes(Phone.getInt("holeIndex")));
            // Only the tee practice puts the ball back on the very same spot. The other kinds may
            // choose a new lie after each shot.
            if (kind == 0) {
                assertEquals(x, Phone.getInt("ballX"));
                assertEquals(y, Phone.getInt("ballY"));
            }
            // Pause, quit (the row above "back"), asked first.
            Phone.press(Phone.RIGHT_SOFT);
            menu(25);
            choose(7);
            menu(7);
            Phone.press(Phone.LEFT_SOFT);
            menu(6);
            assertEquals(1, Phone.getInt("level"));
        }
    }

    /** The ball where the kind of practice puts it: the tee, around the pin off the green, or on the green. */
    static void checkLie(int kind) throws Exception {
        int terrain = Phone.getInt("terrainType");
        double d = fromCup();
        if (kind == 0) {
            assertEquals(Phone.getInt("teeX"), Phone.getInt("ballX"));
            assertEquals(Phone.getInt("teeY"), Phone.getInt("ballY"));
        } else if (kind == 1) {
            // -2 is outside the border and 3 is the kind of the water point in
            // RoundTest.d_rulesOfTheCourse. 8 is the green, as the third kind checks.
            assertTrue("terrain " + terrain, terrain != 8 && terrain != -2 && terrain != 9 && terrain != 5 && terrain != 3);
            // Between 7 and 72 stored units from the cup: off the green but around the pin.
            assertTrue("from the cup " + d, d >= 7 && d <= 72);
        } else {
            assertEquals(8, terrain);
            assertTrue("from the cup " + d, d <= 6);
        }
    }
}
