import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J12: race loading (bar, tip for career races) and the countdown (objective, lights, beeps). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceStartIT {
    @BeforeClass
    public static void boot() throws Exception {
        Game.toMainMenu();
    }

    /** The loading screen as drawn in state 6 or 7 (bar at step 1 or 2), taken while the race loads. */
    private static BufferedImage loadingScreen() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            int state = Game.getInt("gameState");
            if (state == 7 || state == 8) {
                BufferedImage shot = Game.screen();
                BufferedImage copy = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
                copy.getGraphics().drawImage(shot, 0, 0, null);
                return copy;
            }
            Thread.yield();
        }
        throw new AssertionError("no loading screen seen");
    }

    /** True when the band where the tip is written holds white text pixels. */
    private static boolean tipShown(BufferedImage screen) {
        for (int y = 24; y < 48; y++)
            for (int x = 0; x < 128; x++)
                if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff)
                    return true;
        return false;
    }

    /** Follows the countdown to the race: the light sequences shown and whether sound 6 played. */
    private static List<Integer> countdownLights(boolean[] beeped) throws Exception {
        List<Integer> lights = new ArrayList<>();
        Object player = Game.get("playerCar");
        long end = System.currentTimeMillis() + 15000;
        while (Game.getInt("gameState") == 15 && System.currentTimeMillis() < end) {
            int light = Game.getInt("slotSequence", 8);
            if (light >= 8 && light <= 11 && (lights.isEmpty() || lights.get(lights.size() - 1) != light))
                lights.add(light);
            if (Game.getInt("lastSound") == 6)
                beeped[0] = true;
            // the world stands still until the start
            assertEquals(0, Game.intField(player, "speed"));
            Thread.sleep(20);
        }
        assertEquals(14, Game.getInt("gameState"));
        return lights;
    }

    @Test
    public void a_quickRaceLoadsWithoutTipThenCountsDownWithLightsAndBeeps() throws Exception {
        if (!(Boolean) Game.get("soundOn")) {
            Game.toMenuItem(3); // sound on
            Game.press(Game.FIRE);
        }
        Game.toMenuItem(1); // quick race
        Game.press(Game.FIRE);
        BufferedImage loading = loadingScreen();
        assertEquals(-1, Game.getInt("loadingTip"));
        assertEquals(0xff0000, loading.getRGB(40, 110) & 0xffffff); // the bar has started
        assertFalse(tipShown(loading));
        Game.waitFor("gameState", 15, 10000);
        boolean[] beeped = {false};
        List<Integer> lights = countdownLights(beeped);
        // red, red, amber, green; a quick race has no objective to wait for
        assertEquals("[8, 9, 10, 11]", lights.toString());
        assertTrue(beeped[0]);
        Game.waitUntil("the car moving", () -> Game.intField(Game.get("playerCar"), "speed") > 0, 3000);
    }

    @Test
    public void b_careerRaceShowsTipAndWaitsOnItsObjective() throws Exception {
        // quit the quick race through the pause menu
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("menuScreen", 12, 3000);
        Game.toMenuItem(4);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 11, 3000);
        Game.toMenuItem(1);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 2, 15000);
        Game.waitFor("gameState", 4, 15000);
        Game.cheatMoney();
        Game.toMenuItem(1);
        // track 1, time trial: tip 1 * 4 + 2 - 1
        new Thread(() -> {
            try {
                Game.toCareerRace(1, 2);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        BufferedImage loading = loadingScreen();
        assertEquals(5, Game.getInt("loadingTip"));
        assertTrue(tipShown(loading));
        Game.waitFor("gameState", 15, 10000);
        Game.waitUntil("objective", () -> Game.getInt("countdownTime") >= 1200, 5000);
        int held = Game.getInt("countdownTime");
        Thread.sleep(1000);
        assertEquals(15, Game.getInt("gameState"));
        assertEquals(held, Game.getInt("countdownTime"));
        Game.press(Game.FIRE);
        boolean[] beeped = {false};
        assertEquals("[8, 9, 10, 11]", countdownLights(beeped).toString());
    }
}
