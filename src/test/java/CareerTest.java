/*
 * Drives the running game through Phone's simulated keys and reads or writes GameScreen fields by
 * reflection to check the career screens. One game instance is shared by all tests, and
 * NAME_ASCENDING makes them run a, then b, then z in name order, so the player created in a06 is
 * what the later tests find. Writes to game fields are made while holding the screen object's
 * monitor. Tests that leave the game outside the main menu restart it or press back so that the
 * next test starts from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 5: creating a player (job 6), the career hub (7), replaying a tournament (14),
 * statistics (19), the victory calendar (20), trophies and profile (21, 22), on the shipped data.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // Uses target/game.jad and answers the sound prompt with yes on the way to the main menu.
        Phone.start();
        toMainMenu();
    }

    static void toMainMenu() throws Exception {
        MenusTest.toMainMenu(true);
    }

    static void open(int row, int scene) throws Exception {
        // Counts DOWN presses on a ten-row wrapping menu, for example from row 7 to row 0 it is (0
        // - 7 + 10) % 10 = 3 presses, through rows 8 and 9.
        Phone.press(Phone.DOWN, (row - Phone.getInt("selectedItem") + 10) % 10);
        assertEquals(row, Phone.getInt("selectedItem"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", scene, 3000);
    }

    static String[][] entries() throws Exception {
        return (String[][]) Phone.get("entries");
    }

    static String name() throws Exception {
        // playerName is held as a char array, seven characters padded with spaces.
        return new String((char[]) Phone.get("playerName"));
    }

    /** Job 6: golfer select, name entry (an empty name is refused), confirm: no goes back, yes saves and opens the hub. */
    @Test
    public void a06CreateAPlayer() throws Exception {
        // With no saved player, row 0 opens golfer select (scene 22) rather than the hub.
        open(0, 22);
        Phone.waitFor("screenState", 5, 5000);
        int preview = Phone.getInt("animIdE");
        Phone.press(Phone.RIGHT);
        // RIGHT sets bit 0x100 of golferChoice, and the preview animation must change with it.
        assertEquals(0x100, Phone.getInt("golferChoice") & 0x100);
        assertNotEquals(preview, Phone.getInt("animIdE"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals(5, Phone.getInt("golferChoice") & 0xff);
        Phone.press(Phone.RIGHT, 2);
        // Two RIGHT presses from 5 land on 1, so the choice in the low byte wraps.
        assertEquals(1, Phone.getInt("golferChoice") & 0xff);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("menuId", 21, 3000);
        // FIRE with the still blank name must leave name entry (scene 21) open.
        Phone.press(Phone.FIRE);
        assertEquals(21, Phone.getInt("menuId"));
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        // The UP, RIGHT, LEFT and DOWN presses before this have built the name "9B" followed by
        // five spaces.
        assertEquals("9B     ", name());
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 23, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menuId", 21, 3000);
        // Bit 31 of golferChoice marks a saved player and is still clear after answering no.
        assertEquals(0, Phone.getInt("golferChoice") & 0x80000000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 23, 3000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("menuId", 10, 5000);
        Phone.restart();
        toMainMenu();
        assertEquals("9B     ", name());
        // After the restart the saved value combines the saved bit, the 0x100 bit and low byte 1.
        assertEquals(0x80000101, Phone.getInt("golferChoice"));
        // Now that a player is saved, row 0 leads to the hub (scene 10).
        open(0, 10);
    }

    /** Job 7: the hub lists messages, new ones marked; a long list scrolls; a message opens; the tournament message starts it. */
    @Test
    public void a07CareerHub() throws Exception {
        synchronized (Phone.screen()) {
            // Bit 0x80 of a card byte marks it as new and the low seven bits hold its id, so this
            // puts card 19, the tournament, first and new.
            Phone.set("cardFlags", new byte[] {(byte) (19 | 0x80), 1, 2, 3, 4});
        }
        // Leaving and reopening the hub rebuilds its list from the card bytes set above.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menuId", 6, 3000);
        open(0, 10);
        String[][] list = entries();
        assertTrue(list.length >= 5);
        int tournament = -1;
        byte[] cards = (byte[]) Phone.get("cardFlags");
        for (int k = 0; k < cards.length; k++) {
            // A row is prefixed with "* " exactly when its card has the new bit.
            assertEquals((cards[k] & 0x80) != 0, list[k][0].startsWith("* "));
            if ((cards[k] & 127) == 19) {
                tournament = k;
            }
        }
        // Pressing DOWN once per row ends on the last row without wrapping, and the list has
        // scrolled by then, so scrollPos is negative.
        Phone.press(Phone.DOWN, list.length);
        assertEquals(list.length - 1, Phone.getInt("listIndex"));
        Thread.sleep(200);
        assertTrue(Phone.getInt("scrollPos") < 0);
        Phone.press(Phone.UP, list.length - 1 - tournament);
        assertEquals(tournament, Phone.getInt("listIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 14, 3000);
        // Opening the message clears its new bit, leaving the plain id 19.
        assertEquals(19, ((byte[]) Phone.get("cardFlags"))[tournament]);
        assertEquals(0x140000, Phone.getInt("cardCommand"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menuId", 10, 3000);
        assertFalse(entries()[tournament][0].startsWith("* "));
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 14, 3000);
        Phone.press(Phone.LEFT_SOFT);
        // LEFT_SOFT starts the tournament, which moves screenState away from 5, the menu state.
        Phone.waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                return Phone.getInt("screenState") != 5;
            }
        }, 3000);
        assertEquals(0, Phone.getInt("level"));
        // Restarting returns to the main menu and discards the started round, which was not saved.
        Phone.restart();
        toMainMenu();
    }

    /** Job 19: 33 rows of label and value; the longest shot and putt show as distances. */
    @Test
    public void a19Statistics() throws Exception {
        // Counter 3 is holes played; 12 and 13 are read back as the longest shot and putt.
        synchronized (Phone.screen()) {
            ((int[]) Phone.get("statCounters"))[12] = 2000;
            ((int[]) Phone.get("statCounters"))[13] = 300;
            ((int[]) Phone.get("statCounters"))[3] = 18;
        }
        open(5, 11);
        String[][] rows = entries();
        assertEquals(33, rows.length);
        assertEquals("Holes played : 18", rows[3][0]);
        // Best round has no value yet, so it shows "--".
        assertEquals("Best round : --", rows[2][0]);
        assertTrue(rows[12][0], rows[12][0].matches("Longest shot : \\d+ yd"));
        assertTrue(rows[13][0], rows[13][0].matches("Longest putt : \\d+ ft"));
        Phone.hold(Phone.DOWN, 5000);
        // Holding DOWN reaches index 32, the last of the 33 rows.
        assertEquals(32, Phone.getInt("listIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menuId", 6, 3000);
    }

    static String[] grid() throws Exception {
        return (String[]) Phone.get("calendarRows");
    }

    /** Job 20: the month of each win with its day; UP/DOWN step through the wins. */
    @Test
    public void a20VictoryCalendar() throws Exception {
        int[] wins = new int[13];
        // Each win packs the year above bit 16, the zero-based month in bits 8 to 15 and the day
        // in the low byte, so months 1 and 9 show as February and October.
        wins[0] = 2024 << 16 | 1 << 8 | 28;
        wins[1] = 2023 << 16 | 9 << 8 | 4;
        Phone.set("winDates", wins);
        open(6, 13);
        assertEquals("February", Phone.get("monthName"));
        assertEquals(2, entries().length);
        // Grid row 1 is the first week and columns start on Sunday, so four dashes put the 1st on
        // a Thursday.
        assertEquals("-   -   -   -   1   2   3", grid()[1].trim());
        Phone.press(Phone.DOWN);
        assertEquals("October", Phone.get("monthName"));
        assertEquals("1   2   3   4   5   6   7", grid()[1].trim());
        Phone.press(Phone.DOWN);
        // With two wins a further DOWN stays on index 1.
        assertEquals(1, Phone.getInt("listIndex"));
        Phone.press(Phone.UP);
        assertEquals("February", Phone.get("monthName"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menuId", 6, 3000);
    }

    /** Jobs 21 and 22: the trophies won so far, the profile's equipment texts; back returns to the main menu. */
    @Test
    public void a21TrophiesAndProfile() throws Exception {
        // Level 3 decides which trophies and which equipment texts show, as checked below.
        Phone.set("level", (byte) 3);
        open(7, 9);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menuId", 6, 3000);
        open(8, 12);
        // Label rows can be null and are skipped; the texts are joined with '|' so one search
        // covers all of them.
        String[][] labels = (String[][]) Phone.get("labels");
        StringBuilder all = new StringBuilder();
        for (String[] l : labels) {
            if (l != null) {
                for (String s : l) {
                    all.append(s).append('|');
                }
            }
        }
        assertTrue(all.toString(), all.indexOf("Ball: Ball type 3") >= 0);
        assertTrue(all.toString(), all.indexOf("Club: Club set 2") >= 0);
        // Back is pressed only after the bonus popup's low byte drops to 1 or less.
        Phone.waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                return (Phone.getInt("bonusPopup") & 0xff) <= 1;
            }
        }, 8000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menuId", 6, 3000);
    }

    /** The month grid: first weekday and length, a leap February and a century that is not leap. */
    @Test
    public void b20MonthGridFirstWeekdayAndLength() throws Exception {
        synchronized (Phone.screen()) {
            // Month 1 is February; 2024 is a leap year (29 days), 1900 is not because it is a
            // century not divisible by 400 (28 days), and 2000 is (29 days).
            Phone.call("buildMonthGrid", 0, 1, 2024);
        }
        assertEquals("-   -   -   -   1   2   3", grid()[1].trim());
        assertTrue(grid()[5].trim().startsWith("25  26  27  28  29  --"));
        synchronized (Phone.screen()) {
            Phone.call("buildMonthGrid", 0, 1, 1900);
        }
        assertEquals("-   -   -   -   1   2   3", grid()[1].trim());
        assertTrue(grid()[5].trim().startsWith("25  26  27  28  --"));
        synchronized (Phone.screen()) {
            Phone.call("buildMonthGrid", 0, 1, 2000);
        }
        assertEquals("-   -   1   2   3   4   5", grid()[1].trim());
        assertTrue(grid()[5].trim().startsWith("27  28  29  --"));
    }

    /** A selected row wider than its clip rests a second, then slides 40 px a second until its end shows. */
    @Test
    public void b07LongRowSlidesSideways() throws Exception {
        // The first argument acts as the clip and the second as the row width, so a 300 px row
        // leaves 58 px to slide. Pairs give stateTimer and the expected shift: at 900 it is still
        // resting; at 1500 the shift is (1500 - 1000) * 40 / 1000 = 20; at 3300 the formula gives
        // 92, held at 58; at 3500 it starts over at 0.
        int[][] timeShift = {{900, 0}, {1500, 20}, {3300, 58}, {3500, 0}};
        synchronized (Phone.screen()) {
            // A 200 px row fits inside the 242 px clip, so it never moves.
            assertEquals(0, Phone.call("computeMarqueeShift", 242, 200));
            for (int[] t : timeShift) {
                Phone.set("stateTimer", t[0]);
                assertEquals(t[1], Phone.call("computeMarqueeShift", 242, 300));
            }
        }
    }

    /** Job 14: a completed career lists the 12 tournaments and the chosen one starts. */
    @Test
    public void z14ReplayATournament() throws Exception {
        synchronized (Phone.screen()) {
            // Level 11 with no active round makes the hub's first card the replay card, id 22, and
            // this test's name makes it run last because it changes the level.
            Phone.set("level", (byte) 11);
            Phone.set("activeSlot", (byte) 0);
            Phone.set("roundStarted", (byte) 0);
        }
        open(0, 10);
        assertEquals(22, ((byte[]) Phone.get("cardFlags"))[0] & 127);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 15, 3000);
        assertEquals(12, entries().length);
        // Fourteen DOWN presses stop on index 11, the last of the 12 tournaments, and eight UP
        // presses then select index 3.
        Phone.press(Phone.DOWN, 14);
        assertEquals(11, Phone.getInt("listIndex"));
        Phone.press(Phone.UP, 8);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 14, 3000);
        // Choosing a tournament sets level to its index, and starting it keeps that level.
        assertEquals(3, Phone.getInt("level"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                return Phone.getInt("screenState") != 5;
            }
        }, 3000);
        assertEquals(3, Phone.getInt("level"));
    }
}
