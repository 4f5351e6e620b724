import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 21 and 22 opened from the pause menu (action 43): trophies and profile over play, their
 * back key returns to the pause menu, and resume goes on with the same hole.
 */
public class PauseScreensTest {
    @BeforeClass
    public static void startRound() throws Exception {
        Phone.start();
        RoundTest.toHub(false);
        RoundTest.startFromHub();
    }

    static void menu(int scene) throws Exception {
        Phone.waitFor("menuId", scene, 10000);
        Phone.waitFor("screenState", 5, 10000);
    }

    @Test
    public void jobs21And22FromThePauseMenu() throws Exception {
        // These are taken before pausing so that resuming can be shown to keep the same hole and
        // ball.
        int level = Phone.getInt("level"), hole = Phone.getInt("holeIndex");
        int x = Phone.getInt("ballX"), y = Phone.getInt("ballY");
        // Rows 5 and 6 of the pause menu: trophies (scene 9) and profile (scene 12).
        Phone.press(Phone.LEFT_SOFT);
        for (int[] row : new int[][] {{5, 9}, {6, 12}}) {
            menu(25);
            while (Phone.getInt("selectedItem") != row[0]) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            menu(row[1]);
            assertEquals(level, Phone.getInt("level"));
            // Back (RSK, text 10): the pause menu again, on the same row.
            Phone.press(Phone.RIGHT_SOFT);
            menu(25);
            // Back from the trophy or profile screen returns to the pause menu on the row that
            // opened it.
            assertEquals(row[0], Phone.getInt("selectedItem"));
        }
        // The pause menu's own back key resumes.
        Phone.press(Phone.RIGHT_SOFT);
        // Resume is confirmed by screenState 12 and mode 0 before the hole and ball are compared.
        Phone.waitFor("screenState", 12, 5000);
        RoundTest.waitMode(0);
        assertEquals(level, Phone.getInt("level"));
        assertEquals(hole, Phone.getInt("holeIndex"));
        assertEquals(x, Phone.getInt("ballX"));
        assertEquals(y, Phone.getInt("ballY"));
    }
}
