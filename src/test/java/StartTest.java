import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 with jobs 2 and 3: the start up to the main menu on a fresh record store, and the start after a save. */
public class StartTest {
    @Test
    public void aFreshStartReachesTheMainMenuAndTheNextSkipsTheLanguageList() throws Exception {
        Phone.start();
        // loading bar, two splashes, then the language list (scene 0)
        Phone.waitFor("menuId", 0, 20000);
        Phone.waitFor("screenState", 5, 5000);
        Phone.press(Phone.FIRE);
        // the sound prompt
        Phone.waitFor("menuId", 1, 5000);
        Phone.waitFor("screenState", 5, 5000);
        Phone.press(Phone.FIRE);
        // the title, then the main menu
        Phone.waitFor("screenState", 4, 10000);
        Phone.waitFor("menuId", 6, 10000);
        Phone.waitFor("screenState", 5, 5000);
        assertEquals(0, Phone.getInt("languageIndex"));
        assertTrue((Phone.getInt("saveFlags") & 1) != 0);
        // Exit, the main menu's last row, asks, then saves and closes the MIDlet.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 24, 5000);
        Phone.waitFor("screenState", 5, 5000);
        Phone.press(Phone.FIRE);
        Phone.restart();
        Phone.waitFor("screenState", 5, 20000);
        // The first run set bit 0 of saveFlags, so the restarted game skips the language list and
        // its first menu is the sound prompt (scene 1).
        assertEquals(1, Phone.getInt("menuId"));
    }
}
