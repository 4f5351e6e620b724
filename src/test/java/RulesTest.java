/*
 * Checks rules that need no data files on the emulated phone, started once for the class. Each
 * test reaches game fields and methods by name through Phone. It covers a save and load round
 * trip, a damaged save record falling back to defaults, PNG building from a palette, and the bound
 * of the random numbers. Tests that change game state hold the screen's lock so no game tick runs
 * between their steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on that need no data files: the save record, the PNG builder, the random numbers. */
public class RulesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void saveThenLoadGivesBackTheProgress() throws Exception {
        // Holding the screen's lock keeps a game tick from running between the sets, the save, the
        // reset and the load, which could change the fields being checked.
        synchronized (Phone.screen()) {
            ((int[]) Phone.get("statCounters"))[12] = 4321;
            Phone.set("level", (byte) 3);
            Phone.set("scoringMode", (byte) 2);
            Phone.set("playerName", "ACE".toCharArray());
            Phone.set("golferChoice", 0x80000102);
            Phone.set("cardFlags", new byte[] {(byte) 0x93, 4});
            Phone.set("holeIndex", (byte) 5);
            ((short[]) Phone.get("strokes"))[4] = 6;
            Phone.call("saveGame");
            Phone.call("resetProgress");
            // Clearing cardFlags by hand means the later check can only pass if loadGame reads
            // them back from the record.
            Phone.set("cardFlags", null);
            assertEquals(0, Phone.getInt("level"));
            Phone.call("loadGame");
        }
        assertEquals(4321, ((int[]) Phone.get("statCounters"))[12]);
        assertEquals(3, Phone.getInt("level"));
        assertEquals(2, Phone.getInt("scoringMode"));
        assertEquals("ACE", new String((char[]) Phone.get("playerName")));
        assertEquals(0x80000102, Phone.getInt("golferChoice"));
        assertEquals(0x93, ((byte[]) Phone.get("cardFlags"))[0] & 0xff);
        assertEquals(5, Phone.getInt("holeIndex"));
        assertEquals(6, ((short[]) Phone.get("strokes"))[4]);
        // Each save replaces the record, so the store holds one.
        RecordStore store = RecordStore.openRecordStore("BRRS1", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void aDamagedRecordStartsFresh() throws Exception {
        synchronized (Phone.screen()) {
            Phone.set("level", (byte) 3);
            // Record 1 is given just six bytes; the assertions expect loadGame to drop it and
            // leave the fresh-start values.
            Phone.set("saveData", new byte[][] {null, {2, 0, 0, 0, 1, 9}});
            Phone.call("saveRecord", 1);
            Phone.call("loadGame");
        }
        assertEquals(-1, Phone.getInt("languageIndex"));
        assertEquals(0x12, Phone.getInt("saveFlags"));
        assertEquals(0, Phone.getInt("level"));
        assertEquals("       ", new String((char[]) Phone.get("playerName")));
    }

    @Test
    public void buildPngGivesAnImageOfThePaletteColours() throws Exception {
        // Two palette entries of four bytes; the expected colours read the last three of each as
        // red, green, blue: 10, 20, 30 gives 0xff0a141e, and 200, 0, 100 gives 0xffc80064.
        byte[] palette = {(byte) 0xff, 10, 20, 30, (byte) 0xff, (byte) 200, 0, 100};
        byte[] pixels = {0, 1, 1, 1, 0, 0};
        Image image = (Image) Phone.call("buildPng", 3, 2, 8, palette, pixels, false);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        int[] argb = new int[6];
        // A scan length of 3, the image width, fills argb row by row, so argb[n] lines up with
        // pixels[n].
        image.getRGB(argb, 0, 3, 0, 0, 3, 2);
        for (int n = 0; n < 6; n++) {
            assertEquals(pixels[n] == 0 ? 0xff0a141e : 0xffc80064, argb[n]);
        }
    }

    @Test
    public void nextRandomStaysWithinItsBound() throws Exception {
        boolean[] seen = new boolean[7];
        for (int n = 0; n < 500; n++) {
            int value = (Integer) Phone.call("nextRandom", 7);
            assertTrue(value >= 0 && value < 7);
            seen[value] = true;
            // A negative bound is expected to give values from 0 to 2, as if its magnitude were
            // used.
            int negative = (Integer) Phone.call("nextRandom", -3);
            assertTrue(negative >= 0 && negative < 3);
        }
        // Five hundred draws over seven values should hit every one, so this checks the spread as
        // well as the range.
        for (int n = 0; n < 7; n++) {
            assertTrue(seen[n]);
        }
        assertEquals(0, Phone.call("nextRandom", 0));
    }
}
