import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saves go to a file record store under a fresh user.home, so a second start in this JVM reads them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadIT {
    /** playerState after the choices below: car 1, track 1, race type 1; car 1 in colour 1 with engine 1, tyres 2. */
    private static final int[] CHOSEN = {1, 1, 1, 0, 0, 0, 0, 1, 1, 2, 0, 0, 0, 0, 0, 0};

    @BeforeClass
    public static void startWithFileStore() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toAbsolutePath().toString());
        boot();
    }

    private static void boot() throws Exception {
        Game.start("--rms", "file");
        Game.waitFor("menuScreen", 3, 30000);
        Game.press(Game.FIRE); // no sound
        Game.waitFor("titleScreen", true, 5000);
        Game.press(Game.FIRE);
        Game.waitFor("titleScreen", false, 5000);
    }

    private static void menuItem(int item) throws Exception {
        for (int i = 0; i < 6 && Game.getInt("menuCursor") != item; i++)
            Game.press(Game.DOWN);
    }

    private static void go(int key, int screen) throws Exception {
        Game.press(key);
        Game.waitFor("menuScreen", screen, 2000);
    }

    /** The garage's back key saves 69 bytes: km/h flag, money, then playerState[0..15], big-endian. */
    @Test
    public void a_recordLayout() throws Exception {
        for (int i = 0; i < 2; i++) { // cheats on, money key, cheats off
            Game.press(Game.UP);
            Game.press(Game.KEY_7);
            Game.press(Game.RIGHT);
            Game.press(Game.DOWN);
            if (i == 0)
                Game.press(Game.KEY_9);
        }
        menuItem(2);
        go(Game.FIRE, 5); // Career: track screen
        Game.press(Game.DOWN); // closes the unlock notice
        Game.press(Game.DOWN); // track 1
        go(Game.FIRE, 4);
        go(Game.FIRE, 6); // race type 1
        Game.press(Game.RIGHT); // car 1
        Game.press(Game.DOWN); // colour 1
        go(Game.FIRE, 7);
        go(Game.FIRE, 8); // Upgrade car
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN); // engine 1
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN); // tyres 2
        go(Game.SOFT_RIGHT, 7);
        ByteBuffer record = ByteBuffer.wrap(Game.record());
        assertEquals(69, record.capacity());
        assertEquals(1, record.get());
        assertEquals(10000000, record.getInt());
        int[] saved = new int[16];
        for (int i = 0; i < 16; i++)
            saved[i] = record.getInt();
        assertArrayEquals(CHOSEN, saved);
    }

    /** J22: Exit saves, and the next start loads money, car, track, colours and upgrades. */
    @Test
    public void b_nextStartLoadsTheSave() throws Exception {
        for (int i = 0; i < 6 && Game.getInt("menuScreen") != 2; i++)
            Game.press(Game.SOFT_RIGHT);
        menuItem(6);
        go(Game.FIRE, 10); // Exit
        Game.press(Game.UP);
        Game.press(Game.FIRE); // Yes
        Game.waitForEnd();
        boot();
        assertEquals(10000000, Game.getInt("money"));
        int[] loaded = ((int[]) Game.get("playerState")).clone();
        assertEquals(-1, loaded[2]); // the race type is not kept
        loaded[2] = CHOSEN[2];
        assertArrayEquals(CHOSEN, loaded);
    }
}
