import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 4: the main menu and the screens it opens (jobs 5, 15-18), pause (12), the operator
 * screens (4, 24), exit with save and load (25, 26) and sound (27), on the shipped data.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static File jad;
    static final List<String> requests = new ArrayList<String>();
    static boolean requestResult;

    @BeforeClass
    public static void startPhone() throws Exception {
        // A temporary JAD lets each test rewrite the operator properties that a restart reads.
        jad = File.createTempFile("menus", ".jad");
        jad.deleteOnExit();
        writeJad("");
        Phone.start(jad.getPath());
        toMainMenu(true);
    }

    /** The shipped JAD plus the given operator properties. */
    static void writeJad(String extra) throws Exception {
        String base = new String(Files.readAllBytes(new File("target/game.jad").toPath()), "UTF-8");
        FileWriter w = new FileWriter(jad);
        // The newline keeps the first added property off the last shipped line.
        w.write(base + (base.endsWith("\n") ? "" : "\n") + extra);
        w.close();
    }

    /** From the start (language list or sound prompt) to the main menu, answering the prompt. */
    static void toMainMenu(boolean sound) throws Exception {
        // A start ends on either the language list (0) or the sound prompt (1). The wait accepts
        // both.
        Phone.waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                return Phone.getInt("screenState") == 5 && (Phone.getInt("menuId") == 0 || Phone.getInt("menuId") == 1);
            }
        }, 20000);
        if (Phone.getInt("menuId") == 0) {
            Phone.press(Phone.FIRE);
            Phone.waitFor("menuId", 1, 5000);
        }
        // FIRE answers the sound prompt with on, and RIGHT_SOFT answers it with off.
        Phone.press(sound ? Phone.FIRE : Phone.RIGHT_SOFT);
        Phone.waitFor("menuId", 6, 15000);
        Phone.waitFor("screenState", 5, 5000);
    }

    /** Moves the main menu's highlight to the row by DOWN presses. */
    static void toRow(int row) throws Exception {
        // This assumes ten rows. With the operator row there are eleven, so a24 presses by count
        // instead.
        Phone.press(Phone.DOWN, (row - Phone.getInt("selectedItem") + 10) % 10);
        assertEquals(row, Phone.getInt("selectedItem"));
    }

    static void open(int row, int scene) throws Exception {
        toRow(row);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", scene, 3000);
    }

    static void back() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menuId", 6, 3000);
    }

    static String[][] entries() throws Exception {
        return (String[][]) Phone.get("entries");
    }

    /** Job 5: UP/DOWN wrap round the rows, FIRE or the left soft key runs a row, every row reaches its screen. */
    @Test
    public void a05MainMenuRowsWrapAndEachReachesItsScreen() throws Exception {
        toRow(0);
        Phone.press(Phone.UP);
        assertEquals(9, Phone.getInt("selectedItem"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.getInt("selectedItem"));
        // Play (no player yet: golfer select), practice (locked: note), options, help, about,
        // statistics, calendar, trophies, profile, exit (asks first).
        int[] scenes = {22, 17, 4, 3, 5, 11, 13, 9, 12, 24};
        for (int row = 0; row < scenes.length; row++) {
            toRow(row);
            // FIRE and LEFT_SOFT alternate so that both keys are shown to run a row.
            Phone.press(row % 2 == 0 ? Phone.FIRE : Phone.LEFT_SOFT);
            Phone.waitFor("menuId", scenes[row], 3000);
            back();
        }
    }

    /** Job 15: an on/off row changes at once, is saved on leaving and comes back after a restart; sound off stops the music. */
    @Test
    public void a15OptionsToggleAtOnceAndPersist() throws Exception {
        open(2, 4);
        assertEquals(2, Phone.getInt("selectedItem"));
        // 328 is the menu music.
        assertEquals(328, Phone.getInt("currentTrack"));
        int before = Phone.getInt("saveFlags");
        Phone.press(Phone.FIRE);
        // The first row clears bit 0 and stops the music at once. The second row clears 0x10.
        assertEquals(before & ~1, Phone.getInt("saveFlags"));
        assertEquals(-1, Phone.getInt("currentTrack"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(before & ~0x11, Phone.getInt("saveFlags"));
        back();
        Phone.restart();
        Phone.waitFor("menuId", 1, 20000);
        // loaded before the sound prompt answers bit 0 again
        assertEquals(before & ~0x11, Phone.getInt("saveFlags"));
        toMainMenu(true);
        open(2, 4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // This turns 0x10 back on; bit 0 came back through the sound prompt. The flags end as they
        // began, which the later tests rely on.
        assertEquals(before, Phone.getInt("saveFlags"));
        back();
    }

    /** Job 16: reset clears career, name and statistics, keeps the settings; Play then creates a player. */
    @Test
    public void a16ResetProgressKeepsSettings() throws Exception {
        synchronized (Phone.screen()) {
            Phone.set("level", (byte) 4);
            Phone.set("golferChoice", 0x80000102);
            Phone.set("playerName", "ACE    ".toCharArray());
            ((int[]) Phone.get("statCounters"))[3] = 9;
        }
        int settings = Phone.getInt("saveFlags");
        open(2, 4);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 2, 3000);
        // LEFT_SOFT answers the reset question with yes.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("menuId", 6, 5000);
        assertEquals(0, Phone.getInt("level"));
        assertEquals(0, Phone.getInt("golferChoice") & 0x80000000);
        assertEquals("       ", new String((char[]) Phone.get("playerName")));
        assertEquals(0, ((int[]) Phone.get("statCounters"))[3]);
        assertEquals(settings, Phone.getInt("saveFlags"));
        // With bit 31 of golferChoice clear, Play goes to golfer select.
        open(0, 22);
        back();
    }

    /** Jobs 17 and 18: pages turn with LEFT/RIGHT (help: 8 pages, 7 skipped; about: 2), UP/DOWN scroll a tall page with its bar, back returns. */
    @Test
    public void a17HelpAndAboutPagesTurnAndScroll() throws Exception {
        open(3, 3);
        // Help skips page 7 and wraps from 8 to 0. LEFT from 0 wraps back to 8.
        int[] pages = {1, 2, 3, 4, 5, 6, 8, 0};
        for (int page : pages) {
            Phone.press(Phone.RIGHT);
            assertEquals(page, Phone.getInt("pageNumber"));
        }
        Phone.press(Phone.LEFT);
        assertEquals(8, Phone.getInt("pageNumber"));
        String[] page = entries()[0];
        assertTrue(page[page.length - 1].startsWith("Stroke"));
        BufferedImage flat = copy(Phone.pixels());
        Phone.hold(Phone.DOWN, 1200);
        assertTrue(Phone.getInt("scrollPos") < 0);
        BufferedImage scrolled = copy(Phone.pixels());
        // the scroll bar's thumb moved down the bar's column
        assertFalse(column(flat, 32 + 288 - 34).equals(column(scrolled, 32 + 288 - 34)));
        Phone.hold(Phone.UP, 1500);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                return Phone.getInt("scrollPos") == 0;
            }
        }, 2000);
        Phone.press(Phone.LEFT);
        assertEquals(6, Phone.getInt("pageNumber"));
        back();
        open(4, 5);
        assertEquals("About", entries()[0][1]);
        Phone.press(Phone.RIGHT);
        assertEquals("Credits", entries()[0][1]);
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.getInt("pageNumber"));
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.getInt("pageNumber"));
        back();
    }

    /**
     * The canvas buffer keeps being drawn, so a copy freezes the frame for comparison.
     */
    static BufferedImage copy(BufferedImage image) {
        BufferedImage c = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        c.getGraphics().drawImage(image, 0, 0, null);
        return c;
    }

    /**
     * One pixel column as a string, so two frames are compared with equals.
     */
    static String column(BufferedImage image, int x) {
        StringBuilder s = new StringBuilder();
        for (int y = 0; y < image.getHeight(); y++) {
            s.append(Integer.toHexString(image.getRGB(x, y) & 0xffffff)).append(',');
        }
        return s.toString();
    }

    /** Job 12: pauseApp and the pause key show the black pause screen with its text, time stands still, any key brings the screen back. */
    @Test
    public void a12PauseOnInterruption() throws Exception {
        toRow(3);
        // pauseApp sets both bits of 0x11.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(0x11, Phone.getInt("pauseFlags") & 0x11);
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                return Phone.get("dialogLines") != null;
            }
        }, 2000);
        Thread.sleep(300);
        // actionCounter standing still over 600 ms shows that time is stopped while paused.
        int timer = Phone.getInt("actionCounter");
        Thread.sleep(600);
        assertEquals(timer, Phone.getInt("actionCounter"));
        BufferedImage shot = Phone.pixels();
        assertEquals(0, shot.getRGB(5, 5) & 0xffffff);
        boolean text = false;
        // The row is scanned across the full 352-pixel width, at half of the 416-pixel height.
        for (int x = 0; x < 352; x++) {
            text |= (shot.getRGB(x, 208) & 0xffffff) != 0;
        }
        assertTrue("the pause text", text);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.getInt("pauseFlags") & 0x10);
        assertEquals(6, Phone.getInt("menuId"));
        assertEquals(3, Phone.getInt("selectedItem"));
        // the pause key
        Phone.press(-8);
        assertEquals(0x10, Phone.getInt("pauseFlags") & 0x10);
        Phone.call("showNotify");
        // The key that ends the pause is not also acted on: the row stays 3.
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.getInt("pauseFlags") & 0x10);
        assertEquals(3, Phone.getInt("selectedItem"));
    }

    /** Job 27: with sound on the sounds are created through the media API and the menu music is started; with sound off none is started. */
    @Test
    public void a27SoundOnStartsMusicSoundOffStartsNone() throws Exception {
        // All twelve sounds are loaded; one player at a time is kept prefetched: the menu music's.
        Phone.waitFor("lastSoundId", 328, 3000);
        // Sound ids 328 to 339 are the twelve sounds.
        Object[] players = (Object[]) Phone.get("players");
        Object[] data = (Object[]) Phone.get("audioData");
        int[] ids = (int[]) Phone.get("soundIds");
        int loaded = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] != null && ids[i] >= 328 && ids[i] <= 339) {
                loaded++;
            }
            if (ids[i] == 328) {
                assertTrue(players[i] instanceof javax.microedition.media.Player);
            }
        }
        assertEquals(12, loaded);
        // Bit 0 is the sound setting. Answering the prompt with off clears it, and then no sound
        // starts, not even on help.
        assertEquals(1, Phone.getInt("saveFlags") & 1);
        Phone.restart();
        toMainMenu(false);
        assertEquals(0, Phone.getInt("saveFlags") & 1);
        assertEquals(-1, Phone.getInt("lastSoundId"));
        open(3, 3);
        assertEquals(-1, Phone.getInt("lastSoundId"));
        back();
        Phone.restart();
        toMainMenu(true);
    }

    /** Jobs 25 and 26: Exit asks, saves and closes; the progress comes back after a restart. */
    @Test
    public void a25ExitSavesAndTheProgressComesBack() throws Exception {
        synchronized (Phone.screen()) {
            ((int[]) Phone.get("statCounters"))[5] = 77;
            Phone.set("level", (byte) 2);
        }
        open(9, 24);
        // RIGHT_SOFT on the exit question is "no" and returns to the menu. FIRE is "yes" and
        // closes the MIDlet, which replaces the screen.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("menuId", 6, 3000);
        open(9, 24);
        final Object old = Phone.screen();
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                return Phone.screen() != old;
            }
        }, 5000);
        Phone.restart();
        // The values are read before the sound prompt is answered, so they come from the saved
        // record.
        Phone.waitFor("menuId", 1, 20000);
        assertEquals(77, ((int[]) Phone.get("statCounters"))[5]);
        assertEquals(2, Phone.getInt("level"));
        toMainMenu(true);
    }

    /** Stands in for the phone's browser: records the URL and answers as told. */
    static void catchPlatformRequests() throws Exception {
        Object common = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
        Field instance = (Field) common;
        instance.setAccessible(true);
        final Object emulator = instance.get(null);
        final Field context = emulator.getClass().getDeclaredField("emulatorContext");
        context.setAccessible(true);
        final Object real = context.get(emulator);
        // Returns early if the proxy is already there, so calling this again does not wrap one
        // proxy in another.
        if (Proxy.isProxyClass(real.getClass())) {
            return;
        }
        Class<?> type = Class.forName("org.microemu.EmulatorContext");
        context.set(emulator, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("platformRequest")) {
                    requests.add((String) args[0]);
                    // The game's platformRequest call receives whatever the test set in
                    // requestResult. Every other call goes on to the real context.
                    return requestResult;
                }
                return m.invoke(real, args);
            }
        }));
    }

    static final String OPERATOR = "Operator-Menu: More games\nOperator-Prompt: Get more games?\nOperator-URL: http://127.0.0.1/games\n";

    /** Jobs 24 and 4: Operator-Mode 2 adds the row; a request that succeeds returns to the menu, one that fails shows the operator screen; mode 1 exits; mode 3 shows the logo screen at start. */
    @Test
    public void a24MoreGamesAndOperatorScreens() throws Exception {
        catchPlatformRequests();
        writeJad("Operator-Mode: 2\n" + OPERATOR);
        Phone.restart();
        toMainMenu(true);
        assertEquals(2, Phone.getInt("operatorMode"));
        // the row goes in as the seventh of eleven: UP from the first wraps to the last, Exit
        Phone.press(Phone.UP);
        assertEquals(10, Phone.getInt("selectedItem"));
        Phone.press(Phone.DOWN, 7);
        assertEquals(6, Phone.getInt("selectedItem"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 19, 3000);
        requestResult = true;
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 6, 3000);
        assertEquals("http://127.0.0.1/games", requests.get(requests.size() - 1));
        Phone.press(Phone.DOWN, 6);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 19, 3000);
        requestResult = false;
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 20, 5000);
        // The list is static and keeps the URLs across restarts, so the count goes on rising: 2
        // here, 3 after mode 1.
        assertEquals(2, requests.size());
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 6, 3000);

        writeJad("Operator-Mode: 1\n" + OPERATOR);
        Phone.restart();
        toMainMenu(true);
        final Object old = Phone.screen();
        Phone.press(Phone.DOWN, 6);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 19, 3000);
        requestResult = true;
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() throws Exception {
                return Phone.screen() != old;
            }
        }, 5000);
        assertEquals(3, requests.size());

        // Mode 3 shows the operator screen (20) after the language list and before the sound
        // prompt's menu.
        writeJad("Operator-Mode: 3\nOperator-Message: Operator text\n");
        Phone.restart();
        Phone.waitFor("menuId", 1, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 20, 5000);
        assertNotNull(Phone.get("operatorMessage"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuId", 6, 15000);
        Phone.press(Phone.UP);
        // The menu is back to ten rows, so UP from row 0 lands on 9.
        assertEquals(9, Phone.getInt("selectedItem"));
        // This puts back the plain JAD for any later restart.
        writeJad("");
    }
}
