import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** J13: steering (normal, held and fast keys), brake, boost from the multiplier, speed on the HUD. */
public class DrivingIT {
    @Test
    public void steersBrakesBoostsAndShowsSpeed() throws Exception {
        Game.toMainMenu();
        Game.press(Game.FIRE); // quick race: with no money, car 0 on track 0
        Game.waitFor("gameState", 14, 20000);
        Object car = Game.get("playerCar");
        short[] stats = (short[]) Game.field(car, "stats");

        int x = Game.intField(car, "lateralPos");
        Game.hold(Game.LEFT, 300);
        assertTrue(Game.intField(car, "lateralPos") < x);
        assertEquals(stats[2], Game.intField(car, "steerRate"));
        Thread.sleep(300); // the wheel back to centre
        x = Game.intField(car, "lateralPos");
        Game.hold(Game.RIGHT, 1000); // held past 600 ms: the fast rate
        assertTrue(Game.intField(car, "lateralPos") > x);
        assertEquals(stats[3], Game.intField(car, "steerRate"));
        Thread.sleep(300); // the wheel back to centre
        x = Game.intField(car, "lateralPos");
        Game.hold(49, 500); // key 1: fast left at once, scored as a swerve
        assertTrue(Game.intField(car, "lateralPos") < x);
        assertEquals(stats[3], Game.intField(car, "steerRate"));
        assertEquals(6 + 149, Game.getInt("messageId"));
        Game.hold(Game.LEFT, 300);
        assertEquals(stats[2], Game.intField(car, "steerRate"));
        Thread.sleep(300); // the wheel back to centre
        x = Game.intField(car, "lateralPos");
        Game.hold(51, 500); // key 3: fast right
        assertTrue(Game.intField(car, "lateralPos") > x);
        assertEquals(stats[3], Game.intField(car, "steerRate"));

        while (Game.intField(car, "lateralPos") > 280) // back onto the road
            Game.hold(Game.LEFT, 100);
        int cruise = ((int[]) Game.field(car, "gearTable"))[1];
        Game.waitUntil("cruising speed", () -> Game.intField(car, "speed") >= cruise, 15000);
        Game.hold(Game.DOWN, 700);
        assertTrue(Game.intField(car, "speed") < cruise * 3 / 4);

        assertEquals(2, Game.getInt("multiplier"));
        Game.press(Game.UP);
        assertEquals(1, Game.intField(car, "gear"));
        assertEquals(1, Game.getInt("multiplier"));
        Game.press(Game.FIRE);
        assertEquals(2, Game.intField(car, "gear"));
        assertEquals(0, Game.getInt("multiplier"));
        Game.waitUntil("boosted speed", () -> Game.intField(car, "speed") > cruise, 5000);
        Game.press(Game.UP); // nothing left to spend
        assertEquals(0, Game.getInt("multiplier"));

        // the HUD shows the speed: 72 km/h per 2560, right-aligned at the bottom right
        Game.waitUntil("speed shown", () -> Game.getInt("shownSpeed") == Game.intField(car, "speed"), 2000);
        BufferedImage screen = Game.screen();
        int lit = 0;
        for (int y = 106; y < 114; y++)
            for (int px = 78; px < 123; px++)
                if ((screen.getRGB(px, y) & 0xffffff) != 0)
                    lit++;
        assertTrue(lit > 10);
    }
}
