import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cheat sequence is up, 7, right, down in the menus; with cheats on, 9 gives money or ends a race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsIT {
    @BeforeClass
    public static void boot() throws Exception {
        Game.toMainMenu();
    }

    private static void sequence(int... keys) throws Exception {
        for (int key : keys)
            Game.press(key);
    }

    /** A key off the sequence starts it over, and 9 does nothing without cheats. */
    @Test
    public void a_wrongKeyResetsTheSequence() throws Exception {
        sequence(Game.UP, Game.KEY_7, Game.LEFT, Game.RIGHT, Game.DOWN);
        assertEquals(false, Game.get("cheatsEnabled"));
        Game.press(Game.KEY_9);
        assertEquals(0, Game.getInt("money"));
    }

    /** J23: the sequence turns cheats on and saving off; 9 gives money, 9 in a race finishes it; again turns them off. */
    @Test
    public void b_cheatsToggleWithMoneyAndFinishKeys() throws Exception {
        sequence(Game.UP, Game.KEY_7, Game.RIGHT, Game.DOWN);
        Game.waitFor("cheatsEnabled", true, 2000);
        Game.press(Game.KEY_9);
        Game.waitFor("money", 10000000, 2000);
        Game.press(Game.FIRE); // Quick race
        Game.waitFor("gameState", 14, 60000);
        Game.press(Game.KEY_9);
        Game.waitFor("lap", 4, 2000);
        Game.waitFor("gameState", 4, 60000); // banked, back in the menu
        assertNull(Game.record()); // banking saved nothing
        sequence(Game.UP, Game.KEY_7, Game.RIGHT, Game.DOWN);
        Game.waitFor("cheatsEnabled", false, 2000);
        Game.press(Game.UP); // Exit, which saves
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 10, 2000);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForEnd();
        assertEquals(10000000, ByteBuffer.wrap(Game.record()).getInt(1));
    }
}
