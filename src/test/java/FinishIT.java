import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J16: the finish of each race type, its banner, prize and banking, the career results screen with
 * its two pages, and the way back to the menus. Cheat key 9 ends a race at once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinishIT {
    @BeforeClass
    public static void boot() throws Exception {
        Game.toMainMenu();
        Game.press(Game.UP); // cheats on, money left at 0
        Game.press(Game.KEY_7);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        assertTrue((Boolean) Game.get("cheatsEnabled"));
    }

    /** Waits for the finish banner and returns whether the race counts as won. */
    private static boolean finishBanner() throws Exception {
        Game.waitUntil("the finish", () -> Game.getInt("lap") > 3 || (Boolean) Game.get("timeUp"), 60000);
        Game.waitUntil("the banner", () -> Game.getInt("lastSound") == 4 || Game.getInt("lastSound") == 5, 3000);
        boolean won = (Boolean) Game.get("raceWon");
        assertEquals(won ? 4 : 5, Game.getInt("lastSound"));
        Thread.sleep(300);
        BufferedImage screen = Game.screen();
        assertEquals(0, screen.getRGB(0, 57) & 0xffffff); // the banner's black stripes
        assertEquals(0, screen.getRGB(127, 69) & 0xffffff);
        return won;
    }

    /** After the banner: banking, teardown and reload; returns the money banked. */
    private static int banked(int moneyBefore) throws Exception {
        Game.waitUntil("teardown", () -> !(Boolean) Game.get("raceLoaded"), 15000);
        Game.waitFor("gameState", 4, 15000);
        assertEquals(moneyBefore + Game.getInt("stats", 13), Game.getInt("money"));
        return Game.getInt("stats", 13);
    }

    @Test
    public void a_quickRaceBanksItsEarningsWithoutPrizeAndReturnsToTheMainMenu() throws Exception {
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 14, 20000);
        Game.set("raceEarnings", 700); // as if earned on the way
        Game.press(Game.KEY_9);
        finishBanner();
        int earned = Game.getInt("raceEarnings");
        assertTrue(earned >= 700);
        assertEquals(earned, banked(0));
        assertEquals(0, Game.getInt("stats", 9));
        assertEquals(2, Game.getInt("menuScreen"));
    }

    @Test
    public void b_sprintPaysItsPlaceAndShowsTwoResultPagesThenTheTrackMenu() throws Exception {
        Game.press(Game.KEY_9); // money for every track
        int money = Game.getInt("money");
        Game.toMenuItem(1);
        Game.toCareerRace(0, 1);
        Game.toRaceStart();
        Game.press(Game.KEY_9); // a random place: 1st or 3rd
        assertTrue(finishBanner());
        int place = Game.getInt("placement");
        int prize = place == 0 ? 5000 : 1000, earned = Game.getInt("raceEarnings");
        assertEquals(earned + prize, banked(money));
        assertEquals(prize, Game.getInt("stats", 9));
        assertEquals(place, Game.getInt("stats", 12));
        assertEquals(13, Game.getInt("menuScreen"));
        Thread.sleep(300);
        BufferedImage first = copy(Game.screen());
        Game.press(Game.RIGHT);
        assertEquals(1, Game.getInt("subCursor"));
        assertFalse(same(first, Game.screen()));
        Game.press(Game.LEFT);
        assertEquals(0, Game.getInt("subCursor"));
        Game.press(Game.SOFT_LEFT); // continue
        Game.waitFor("menuScreen", 5, 3000);
        assertEquals(-1, Game.getInt("playerState", 2));
    }

    @Test
    public void c_timeTrialWonOnTheLineShowsTheFirstPlacePodium() throws Exception {
        int money = Game.getInt("money");
        Game.toCareerRace(0, 2);
        Game.toRaceStart();
        Game.waitFor("lap", 3, 10000); // a time trial is one lap: 0 becomes 3 at the start line
        // near the end of the lap, then over the line
        Object car = Game.get("playerCar");
        for (int segment = 40; segment < Game.getInt("segmentCount"); segment += 40) { // in hops, as if driven
            Game.setField(car, "segment", segment);
            Thread.sleep(200);
        }
        Game.setField(car, "segment", Game.getInt("segmentCount") - 2);
        assertTrue(finishBanner());
        assertEquals(10, Game.getInt("slotSequence", 8)); // the podium's first place
        assertEquals(3000, banked(money));
        assertEquals(13, Game.getInt("menuScreen"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("menuScreen", 5, 3000);
    }

    @Test
    public void d_timeTrialOutOfTimeEarnsNothingAndGoesStraightBackToTheTrackMenu() throws Exception {
        int money = Game.getInt("money");
        Game.toCareerRace(0, 2);
        Game.toRaceStart();
        Game.set("timeRemaining", 300L); // the last moments of the two minutes
        assertFalse(finishBanner());
        assertEquals(0, banked(money));
        assertEquals(5, Game.getInt("menuScreen"));
    }

    @Test
    public void e_takedownPaysByPoints() throws Exception {
        int money = Game.getInt("money");
        Game.toCareerRace(0, 4);
        Game.toRaceStart();
        Game.press(Game.KEY_9); // 7 points
        assertTrue(finishBanner());
        int earned = Game.getInt("raceEarnings");
        assertEquals(earned + 5000, banked(money));
        assertEquals(13, Game.getInt("menuScreen"));
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage copy = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < 128; y++)
            for (int x = 0; x < 128; x++)
                if (a.getRGB(x, y) != b.getRGB(x, y))
                    return false;
        return true;
    }
}
