import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sound question answered Yes (J2), then quick races from the main menu (J5). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickRaceIT {
    @Test
    public void a_answeringYesTurnsSoundOn() throws Exception {
        Game.start();
        Game.waitFor("menuScreen", 3, 30000);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 2, 3000);
        assertTrue((Boolean) Game.get("soundOn"));
        Game.press(Game.FIRE);
        Game.waitFor("titleScreen", false, 3000);
    }

    @Test
    public void b_quickRacePicksAnOwnedCarAndTrackAndReturnsToTheMainMenu() throws Exception {
        // Cheats on (up, 7, right, down leaves the cursor on Quick race), so key 9 ends the race.
        Game.press(Game.UP);
        Game.press(Game.KEY_7);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        assertTrue((Boolean) Game.get("cheatsEnabled"));
        quickRace();
    }

    @Test
    public void c_repeatedQuickRacesLeaveTheMenuStackEmpty() throws Exception {
        quickRace();
        assertEquals("menu stack", -1, Game.getInt("menuStackPtr"));
        // The menus still push and pop: career opens and its back key returns here.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 5, 2000);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("menuScreen", 2, 2000);
    }

    /** With no money only car 0 and track 0 are owned; any colour of the car may be picked. */
    private static void quickRace() throws Exception {
        assertEquals(1, Game.getInt("menuCursor"));
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 14, 30000);
        assertEquals(0, Game.getInt("playerState", 2));
        assertEquals("car", 0, Game.getInt("playerState", 0));
        assertEquals("track", 0, Game.getInt("playerState", 1));
        int colour = Game.getInt("playerState", 4);
        assertTrue("colour " + colour, colour >= 0 && colour < 4);
        Game.press(Game.KEY_9);
        Game.waitFor("gameState", 4, 30000);
        assertEquals(2, Game.getInt("menuScreen"));
    }
}
