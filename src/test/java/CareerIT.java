/*
 * Follows one cheat-enabled game through the career menus, with tests run in name order on shared
 * state. The game moves from the track menu (screen 5) to the race-type menu (screen 4), the car
 * screen (6) and back. Money is changed by direct writes to RacingCanvas statics or by key 9. The
 * unlockFlags, lastMoney and completedRaces fields are checked as the game sets and clears them.
 * backTo and softKeyLit are the navigation and pixel probes these steps rely on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Career: the track menu (J6) with its unlock notices and ending, the race-type menu (J7). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerIT {
    @BeforeClass
    public static void boot() throws Exception {
        Game.toMainMenu();
        Game.enableCheats();
    }

    @Test
    public void a_trackMenuOpensOnlyOwnedTracks() throws Exception {
        // DOWN moves from Quick race to Career, and FIRE opens the track menu.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 5, 2000);
        assertTrue("left soft key shown", softKeyLit());
        // The second track is locked while money is 0, because enableCheats does not press 9.
        Game.press(Game.DOWN);
        assertTrue("left soft key blanked on a locked track", !softKeyLit());
        // FIRE followed by the left soft key on a locked track must leave screen 5 unchanged.
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        assertEquals(5, Game.getInt("menuScreen"));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 4, 2000);
        // playerState[1] holds the chosen track index.
        assertEquals("track", 0, Game.getInt("playerState", 1));
    }

    @Test
    public void b_raceTypeMenuOpensOnlyUnlockedTypesAndBacksOutOfALockedOne() throws Exception {
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        assertEquals("type 2 locked below 10000$", 4, Game.getInt("menuScreen"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("menuScreen", 5, 2000);
        // The cursor is still on the first track: one FIRE reopens it and a second picks type 1,
        // which playerState[2] records.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 6, 2000);
        assertEquals("type", 1, Game.getInt("playerState", 2));
        backTo(2);
    }

    @Test
    public void c_quickRaceWinIsNoCareerWin() throws Exception {
        // UP moves from Career back to Quick race.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 14, 30000);
        // With cheats on, key 9 ends the race, so lap goes past 3.
        Game.press(Game.KEY_9);
        Game.waitFor("lap", 4, 2000);
        // Forcing placement 0 (first place) makes the quick race count as won.
        Game.set("placement", (byte) 0);
        Game.waitFor("raceWon", true, 2000);
        Game.waitFor("gameState", 4, 30000);
        assertEquals(0, Game.getInt("completedRaces"));
    }

    @Test
    public void d_moneyPassingPricesShowsANoticeAndUnlocksByTrack() throws Exception {
        Game.set("money", 27000);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 5, 2000);
        // New tracks, parts and races; the first car to buy costs 30000$.
        assertEquals(1 | 4 | 8, Game.getInt("unlockFlags"));
        Thread.sleep(200);
        assertEquals("notice drawn over the backdrop", 0, Game.screen().getRGB(64, 20) & 0xffffff);
        Game.press('0');
        assertEquals(0, Game.getInt("unlockFlags"));
        assertEquals(27000, Game.getInt("lastMoney"));
        // Track 2 costs 27000$; its race types 27000$ and 37000$.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 4, 2000);
        assertEquals("track", 1, Game.getInt("playerState", 1));
        // Type 2 costs 37000$, more than the 27000$ held, so FIRE leaves the menu on screen 4.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("type 2 of track 2 locked", 4, Game.getInt("menuScreen"));
        // Type 1 costs exactly 27000$, so an equal balance is enough to open it.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 6, 2000);
        backTo(5);
        assertEquals("the notice shows once", 0, Game.getInt("unlockFlags"));
    }

    @Test
    public void e_endingShowsOnceAfterAllSixteenCareerWins() throws Exception {
        // Fifteen career races already won; the sixteenth is the sprint of track 1.
        Game.set("completedRaces", Game.getInt("completedRaces") | 0xfffe);
        // Key 9 gives money and '0' closes the unlock notice it triggers.
        Game.press(Game.KEY_9);
        Game.press('0');
        Game.press(Game.UP);
        // The three FIREs pick the track, race type 1 and the car screen, leaving the car menu
        // that winFromCarMenu expects.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.winFromCarMenu();
        Thread.sleep(200);
        assertEquals("ending drawn over the backdrop", 0, Game.screen().getRGB(64, 20) & 0xffffff);
        Game.press('0');
        // 65536 is 0x10000: the win bits 0 to 15 are all clear and only bit 16 is set.
        assertEquals("shown once", 65536, Game.getInt("completedRaces"));
        Thread.sleep(200);
        assertTrue("track menu back", (Game.screen().getRGB(64, 20) & 0xffffff) != 0);
    }

    /** Right soft (back) until the screen is reached. */
    private static void backTo(int screen) throws Exception {
        // Capped at four presses, so a menu that never backs out fails the assertion instead of
        // looping forever.
        for (int i = 0; i < 4 && Game.getInt("menuScreen") != screen; i++)
            Game.press(Game.SOFT_RIGHT);
        assertEquals(screen, Game.getInt("menuScreen"));
    }

    /** Some white of the left soft key label at the bottom left. */
    private static boolean softKeyLit() throws Exception {
        // Waits for a repaint, then scans x 2 to 39 and y 118 to 127 for pure white.
        Thread.sleep(200);
        for (int x = 2; x < 40; x++)
            for (int y = 118; y < 128; y++)
                if ((Game.screen().getRGB(x, y) & 0xffffff) == 0xffffff)
                    return true;
        return false;
    }
}
