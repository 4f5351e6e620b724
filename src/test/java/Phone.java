import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The phone for the tests: MicroEmulator run headless in this JVM with MainMIDlet, keys sent to
 * the canvas, and the game's state read by reflection. Each start loads the game's classes anew
 * (the emulator's MIDlet class loader), as a phone does, while the record store stays in the
 * emulator's memory.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Object emulator;

    /** Starts MainMIDlet with the JAD's properties and waits for its canvas. */
    public static void start(String jad) throws Exception {
        // The pixel tests depend on this 352 x 416 device size.
        final String[] args = {"--resizableDevice", "352", "416", "MainMIDlet", "--propertiesjad", jad};
        Thread thread = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        // The thread is a daemon so the emulator cannot keep the JVM running after the tests.
        thread.setDaemon(true);
        thread.start();
        waitFor(new Condition() {
            public boolean met() throws Exception {
                return emulator() != null && display() != null && screen() != null;
            }
        }, 20000);
        Field instance = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
        instance.setAccessible(true);
        // restart needs this to call initMIDlet.
        emulator = instance.get(null);
    }

    public static void start() throws Exception {
        start("target/game.jad");
    }

    /** Closes the MIDlet as the phone does, unless it closed itself, and starts it again, with fresh classes. */
    public static void restart() throws Exception {
        final Object old = screen();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet != null) {
            // A null static screen field is taken to mean the MIDlet closed itself, and then
            // destroyApp is not called.
            Field running = midlet.getClass().getDeclaredField("screen");
            running.setAccessible(true);
            midlet = running.get(null);
        }
        if (midlet != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        // The wait ends only on a new GameScreen. The old one may still be current for a moment.
        emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
        waitFor(new Condition() {
            public boolean met() throws Exception {
                Object now = screen();
                return now != null && now != old;
            }
        }, 20000);
    }

    private static Object emulator() throws Exception {
        Field instance = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
        instance.setAccessible(true);
        return instance.get(null);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The GameScreen on the phone's display. */
    public static Object screen() {
        DisplayAccess display = display();
        Object current = display == null ? null : display.getCurrent();
        // The class is matched by name because each start loads GameScreen through a new class
        // loader.
        return current != null && current.getClass().getName().equals("GameScreen") ? current : null;
    }

    /** A key press of one game tick, then its release. */
    public static void press(int keyCode) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        Thread.sleep(150);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    public static void press(int keyCode, int times) throws Exception {
        for (int n = 0; n < times; n++) {
            press(keyCode);
        }
    }

    public static void hold(int keyCode, long ms) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    private static Field field(String name) throws Exception {
        // The field is looked up on the current screen's class on every call, since a restart
        // brings a new class. Only fields declared in GameScreen itself are found.
        Field f = screen().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of the GameScreen, static or not. */
    public static Object get(String name) throws Exception {
        // For a static field the instance argument is ignored.
        return field(name).get(screen());
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        field(name).set(screen(), value);
    }

    /** Calls a GameScreen method by name and argument count. */
    public static Object call(String name, Object... args) throws Exception {
        for (Method m : screen().getClass().getDeclaredMethods()) {
            // Methods are matched by name and argument count only, and the first match wins. Boxed
            // Integer arguments are unboxed for int parameters.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(screen(), args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The game's own exception is rethrown in place of the reflection wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** What the canvas shows now. */
    public static BufferedImage pixels() throws Exception {
        // offscreenBuffer is GameCanvas's private buffer and is live, so callers copy it before
        // comparing.
        Field buffer = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        Object image = buffer.get(screen());
        return (BufferedImage) image.getClass().getMethod("getImage").invoke(image);
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Waits until the condition holds, failing after ms milliseconds. */
    public static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked at least once, even with ms 0, and then every 50 ms.
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the int field has the value. */
    public static void waitFor(final String name, final int value, long ms) throws Exception {
        try {
            waitFor(new Condition() {
                public boolean met() throws Exception {
                    return getInt(name) == value;
                }
            }, ms);
        } catch (AssertionError e) {
            // The failure message names the field's last value instead of a bare timeout.
            throw new AssertionError(name + " stayed " + getInt(name) + ", not " + value);
        }
    }
}
