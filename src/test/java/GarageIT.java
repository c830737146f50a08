/*
 * Checks the car screen, car menu and garage in one game that has cheats on and exactly 9000$.
 * Tests run in name order and share that state. The budget sets which garage levels the cursor can
 * reach: engine stage 2 but not 3, and race tyres but not slicks. The chosen parts are then
 * checked in the displayed stats, in a Car built through reflection, and again after a race
 * started from the garage and from the car menu. The paint and pixel helpers compare the screen
 * with the colour table in carData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Car choice (J8), car menu (J9), garage (J10) and starting a career race from both (J11). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GarageIT {
    @BeforeClass
    public static void toCarScreen() throws Exception {
        Game.toMainMenu();
        Game.enableCheats();
        Game.set("money", 9000);
        // DOWN and FIRE open Career; at 9000$ an unlock notice shows and '0' closes it.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 5, 2000);
        Game.press('0'); // the unlock notice
        // FIRE picks track 1, then FIRE picks race type 1, which leads to the car screen.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 6, 2000);
    }

    @Test
    public void a_carScreenPicksAColourAndAnOwnedCarOnly() throws Exception {
        Game.press(Game.DOWN);
        assertEquals("colour", 1, Game.getInt("playerState", 4));
        assertEquals("preview painted", paint(0, 1), pixel(39, 46));
        Game.press(Game.RIGHT);
        assertEquals(1, Game.getInt("playerState", 0));
        // FIRE and the left soft key on car 1 keep screen 6, since that car costs 30000$.
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        assertEquals("car 1 locked below 30000$", 6, Game.getInt("menuScreen"));
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 7, 2000);
        assertEquals("car", 0, Game.getInt("playerState", 0));
        assertEquals("colour kept", 1, Game.getInt("playerState", 4));
    }

    @Test
    public void b_carMenuOpensTheGarageAndBack() throws Exception {
        // FIRE on the car menu's first item opens the garage.
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 8, 2000);
        assertEquals("paint group first", 0, Game.getInt("subCursor"));
        assertEquals("car shown in its colour", paint(0, 1), pixel(64, 26));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("menuScreen", 7, 2000);
        assertEquals(1, Game.getInt("menuCursor"));
    }

    @Test
    public void c_garageSellsLevelsUpToTheMoneyAndComparesStats() throws Exception {
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 8, 2000);
        Game.press(Game.RIGHT);
        assertEquals("engine", 1, Game.getInt("subCursor"));
        // Three DOWNs stop at item 3, because stage 3 at 18000$ is beyond 9000$.
        for (int i = 0; i < 3; i++)
            Game.press(Game.DOWN);
        assertEquals("stage 2 costs 9000$, stage 3 18000$", 3, Game.getInt("menuCursor"));
        assertEquals(2, Game.getInt("playerState", 5));
        Game.press(Game.RIGHT);
        assertEquals("tyres", 2, Game.getInt("subCursor"));
        for (int i = 0; i < 3; i++)
            Game.press(Game.DOWN);
        assertEquals("race tyres cost 7000$, slicks 14000$", 3, Game.getInt("menuCursor"));
        assertEquals(2, Game.getInt("playerState", 6));
        // 160 km/h plus 10% (engine) and 6% (tyres), shown as better; the engine's longer
        // acceleration time as worse.
        assertTrue(((String[]) Game.get("menuText"))[0].startsWith("185"));
        assertEquals(4, Game.getInt("statColors", 0));
        assertEquals(1, Game.getInt("statColors", 1));
        // in a race the engine's 10% is of the car's own acceleration figure, 3072
        Object car = Game.gameClass("Car").getConstructor(int.class, int.class).newInstance(1, 0);
        Game.call(Game.gameClass("RacingCanvas"), "loadCar", 0, car, true);
        // 10% of 3072 is 307.2; the integer result keeps 307.
        assertEquals(3072 + 307, ((int[]) Game.field(car, "accelTable"))[1]);
        // RIGHT from the tyres group wraps back to the paint group.
        Game.press(Game.RIGHT);
        assertEquals("back to paint", 0, Game.getInt("subCursor"));
    }

    @Test
    public void d_raceStartsFromTheGarage() throws Exception {
        // The left soft key in the garage starts the race, and winRace carries it through to the
        // results screen.
        Game.press(Game.SOFT_LEFT);
        Game.winRace();
        assertEquals("sprint", 1, Game.getInt("playerState", 2));
        // FIRE on the results returns to the track menu, where the engine level must still be 2.
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 5, 2000);
        assertEquals("engine kept", 2, Game.getInt("playerState", 5));
    }

    @Test
    public void e_raceStartsFromTheCarMenu() throws Exception {
        // The sprint win paid at least 1000$, so an unlock notice appears and '0' closes it.
        Game.press('0'); // the unlock notice: the win paid 1000$ at least
        // Three FIREs pick the track, the race type and the car screen, reaching the car menu.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.winFromCarMenu();
    }

    private static int paint(int car, int colour) throws Exception {
        // Masks off alpha so the value compares directly with pixel.
        return ((int[][][]) Game.get("carData"))[car][33][colour] & 0xffffff;
    }

    private static int pixel(int x, int y) throws Exception {
        // Waits for a repaint so the sampled pixel reflects the last key press.
        Thread.sleep(200);
        return Game.screen().getRGB(x, y) & 0xffffff;
    }
}
