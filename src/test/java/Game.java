import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the built MIDlet suite in a headless MicroEmulator inside the test's JVM (one game per
 * JVM: failsafe forks one for each test class), presses its keys and reads RacingCanvas's statics
 * through the MIDlet's class loader.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Key '9': bit 0x2000, the money and finish key once cheats are on. */
    public static final int KEY_9 = 57;
    /** Key '7': bit 0x1000, the second step of the cheat sequence. */
    public static final int KEY_7 = 55;

    private static Class<?> canvas;

    private Game() {
    }

    /** Starts the jar with its record store in memory. */
    public static void start() throws Exception {
        start("--rms", "memory");
    }

    public static void start(String... options) throws Exception {
        String[] args = new String[options.length + 6];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[]{"--logCallLocation", "false", "--resizableDevice", "128", "128",
                "target/racing-1.0.0.jar"}, 0, args, options.length, 6);
        Headless.main(args);
        long end = System.currentTimeMillis() + 20000;
        while ((MIDletBridge.getCurrentMIDlet() == null
                || DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage() == null)
                && System.currentTimeMillis() < end)
            Thread.sleep(10);
        canvas = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("RacingCanvas");
    }

    /** Boots to the main menu: sound question answered Yes (down from No), title left with a key. */
    public static void toMainMenu() throws Exception {
        start();
        waitFor("menuScreen", 3, 30000);
        press(DOWN);
        press(FIRE);
        waitFor("titleScreen", true, 5000);
        press(FIRE);
        waitFor("titleScreen", false, 5000);
    }

    public static Object get(String field) throws Exception {
        return field(field).get(null);
    }

    public static int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    public static int getInt(String field, int index) throws Exception {
        return ((Number) Array.get(get(field), index)).intValue();
    }

    public static void set(String field, Object value) throws Exception {
        field(field).set(null, value);
    }

    private static Field field(String name) throws Exception {
        return canvas.getField(name);
    }

    public static Class<?> gameClass(String name) throws Exception {
        return canvas.getClassLoader().loadClass(name);
    }

    /** Waits until the static field equals value (compared as numbers where both are numbers). */
    public static void waitFor(String field, Object value, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!matches(get(field), value)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(field + " stayed " + get(field) + ", expected " + value);
            Thread.sleep(20);
        }
    }

    private static boolean matches(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number)
            return ((Number) actual).longValue() == ((Number) expected).longValue();
        return expected.equals(actual);
    }

    /** A tap held over two frames, then two frames of rest. */
    public static void press(int keyCode) throws Exception {
        hold(keyCode, 200);
        Thread.sleep(200);
    }

    public static void hold(int keyCode, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(millis);
        display.keyReleased(keyCode);
    }

    public static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return (BufferedImage) image.getImage();
    }

    /** Reads a public instance field of a game object, e.g. a Car. */
    public static Object field(Object target, String name) throws Exception {
        return target.getClass().getField(name).get(target);
    }

    public static int intField(Object target, String name) throws Exception {
        return ((Number) field(target, name)).intValue();
    }

    /** Sets a public instance field of a game object, converting the number to the field's type. */
    public static void setField(Object target, String name, long value) throws Exception {
        Field f = target.getClass().getField(name);
        Class<?> t = f.getType();
        f.set(target, t == byte.class ? (Object) (byte) value : t == short.class ? (Object) (short) value
                : t == long.class ? (Object) value : (Object) (int) value);
    }

    /** Calls a method of a game object, or a static one when target is a Class, whatever its access. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits until the condition holds (polled every 20 ms). */
    public static void waitUntil(String what, java.util.concurrent.Callable<Boolean> condition, long timeoutMillis)
            throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The saved game: record 1 of the record store "RACING", or null while nothing was saved. */
    public static byte[] record() throws Exception {
        javax.microedition.rms.RecordStore store;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore("RACING", false);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Waits until the MIDlet has ended: gameState -1, run() finished, no current MIDlet left. */
    public static void waitForEnd() throws Exception {
        waitFor("gameState", -1, 5000);
        final Field instance = gameClass("GloftNTSR").getDeclaredField("instance");
        instance.setAccessible(true);
        waitUntil("the run loop to end", () -> instance.get(null) == null, 5000);
        if (MIDletBridge.getCurrentMIDlet() != null)
            throw new AssertionError("the MIDlet is still current");
    }

    /** On the exit question: No goes back to screen back, nothing saved; then Yes saves and ends the MIDlet. */
    public static void answerExitNoThenYes(int back) throws Exception {
        press(FIRE); // No
        waitFor("menuScreen", back, 2000);
        press(FIRE);
        waitFor("menuScreen", 10, 2000);
        if (record() != null)
            throw new AssertionError("saved before Yes");
        press(UP); // Yes
        press(FIRE);
        waitForEnd();
        if (record().length != 69)
            throw new AssertionError("record of " + record().length + " bytes");
    }

    /** From the car menu: Start race, win it with key 9 (cheats on), continue to the track menu. */
    public static void winFromCarMenu() throws Exception {
        waitFor("menuScreen", 7, 2000);
        press(DOWN);
        press(FIRE);
        winRace();
        press(FIRE);
        waitFor("menuScreen", 5, 2000);
    }

    /** Up, 7, right, down in a menu: cheats on, and the cursor is back where it was. */
    public static void enableCheats() throws Exception {
        press(UP);
        press(KEY_7);
        press(RIGHT);
        press(DOWN);
        if (!(Boolean) get("cheatsEnabled"))
            throw new AssertionError("cheats stayed off");
    }

    /** In a menu: cheats on, then key 9 for 10,000,000 money. */
    public static void cheatMoney() throws Exception {
        enableCheats();
        press(KEY_9);
    }

    /** From the race loading: past the objective text, then key 9 (cheats on) wins; ends on the results. */
    public static void winRace() throws Exception {
        waitFor("gameState", 15, 30000);
        // The objective text takes a key only once it is shown.
        long end = System.currentTimeMillis() + 10000;
        while (getInt("gameState") != 14) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the countdown did not start the race");
            press('0');
        }
        press(KEY_9);
        waitFor("menuScreen", 13, 30000);
    }

    /**
     * From the main menu (cursor on its first item) or the track menu, with the tracks unlocked:
     * the track (0..3), the race type (1..4), the first car, start. Returns in the countdown.
     */
    public static void toCareerRace(int track, int type) throws Exception {
        if (getInt("menuScreen") == 2) {
            press(DOWN);
            press(FIRE);
            waitFor("menuScreen", 5, 5000);
        }
        Thread.sleep(200);
        if (getInt("unlockFlags") != 0)
            press(FIRE); // closes the unlock notice
        toMenuItem(track + 1);
        press(FIRE);
        waitFor("menuScreen", 4, 5000);
        toMenuItem(type);
        press(FIRE);
        waitFor("menuScreen", 6, 5000);
        press(FIRE);
        waitFor("menuScreen", 7, 5000);
        toMenuItem(2);
        press(FIRE);
        waitFor("gameState", 15, 20000);
    }

    /** Moves the menu cursor to item n (1 is the first). */
    public static void toMenuItem(int n) throws Exception {
        while (getInt("menuCursor") < n)
            press(DOWN);
        while (getInt("menuCursor") > n)
            press(UP);
    }

    /** In the countdown: waits for the objective text of a career race, closes it and waits for the race. */
    public static void toRaceStart() throws Exception {
        waitUntil("countdown objective", () -> getInt("countdownTime") >= 1200 || getInt("gameState") == 14, 10000);
        if (getInt("playerState", 2) > 0)
            press(FIRE);
        waitFor("gameState", 14, 10000);
    }
}
