import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J14 on track 2 (lanes 0 and 1 oncoming): traffic in its lanes, opponents placed on the HUD, hits
 * and a wreck paying money and meter, the rival called by the meter, and "busted" halving the
 * earnings.
 */
public class OpponentsIT {
    private static Object car;

    private static boolean active(Object o) throws Exception {
        return (Boolean) Game.field(o, "active");
    }

    /** Puts the player just behind the opponent, in its line: touching it. */
    private static void behind(Object opponent) throws Exception {
        int segment = Game.intField(opponent, "segment");
        int progress = Game.intField(opponent, "progress") - 50;
        if (progress < 0) {
            progress += 1024;
            segment = segment == 0 ? Game.getInt("segmentCount") - 1 : segment - 1;
        }
        Game.setField(car, "segment", segment);
        Game.setField(car, "progress", progress);
        Game.setField(car, "lateralPos", Game.intField(opponent, "lateralPos"));
    }

    @Test
    public void opponentsTrafficHitsWreckRivalAndBusted() throws Exception {
        Game.toMainMenu();
        Game.cheatMoney();
        Game.toCareerRace(2, 3);
        Game.toRaceStart();
        car = Game.get("playerCar");

        // an opponent races ahead; passing it moves the player up, and the HUD shows the place
        Object opponent = ((Object[]) Game.get("opponents"))[0];
        assertTrue(active(opponent));
        int place = Game.getInt("placement");
        assertEquals(Game.getInt("racerCount"), place);
        Game.setField(car, "segment", Game.intField(opponent, "segment") + 1);
        Game.waitUntil("passed", () -> Game.getInt("placement") < place, 2000);
        Game.waitUntil("place shown", () -> Game.getInt("shownPlacement") == Game.getInt("placement"), 2000);

        // traffic: each car in a lane in use, oncoming (reversed) ones only in the oncoming lanes
        Object traffic = ((Object[]) Game.get("trafficCars"))[0];
        int lanes = Game.getInt("laneCount"), first = Game.getInt("firstLaneOffset"), spacing = Game.getInt("laneSpacing");
        int used = Game.getInt("laneMask"), oncoming = Game.getInt("laneDirectionMask");
        boolean[] seen = new boolean[2];
        for (int launch = 0; launch < 20 && !(seen[0] && seen[1]); launch++) {
            // trafficAllowed lets traffic launch, whatever the opponents do; a launch into a lane
            // still cooling down is dropped, so it is set until one takes
            Game.waitUntil("traffic", () -> {
                Game.set("trafficAllowed", true);
                return active(traffic);
            }, 5000);
            int x = Game.intField(traffic, "lateralPos");
            boolean reversed = (Boolean) Game.field(traffic, "reversed");
            int lane = lanes - 1 - (x - first) / spacing;
            assertEquals(x, first + spacing * (lanes - 1 - lane));
            assertTrue((used >> lane & 1) != 0);
            assertEquals(reversed, (oncoming >> lane & 1) != 0);
            assertTrue("the lane cools down", Game.getInt("laneTimers", lane) > 0);
            seen[reversed ? 1 : 0] = true;
            // drive on past it, so it leaves the road ahead
            Game.setField(car, "segment", (Game.intField(car, "segment") + 20) % Game.getInt("segmentCount"));
            Game.waitUntil("traffic gone or back near the player", () -> {
                int count = Game.getInt("segmentCount");
                int d = (Game.intField(traffic, "segment") - Game.intField(car, "segment") + count) % count;
                return !active(traffic) || d <= 12 || d >= count - 8;
            }, 5000);
        }
        assertTrue("traffic both ways", seen[0] && seen[1]);

        // a hit from behind pays 200 and 15 on the meter; hits wear the opponent down to a wreck
        Game.setField(car, "segment", Game.intField(opponent, "segment") - 3);
        Game.waitUntil("opponent ahead", () -> Game.intField(opponent, "mode") == 0, 10000);
        int multiplier = Game.getInt("multiplier");
        boolean slowMotion = false;
        for (int hits = 0; Game.getInt("stats", 0) == 0 && hits < 20; hits++) {
            int earned = Game.getInt("raceEarnings"), hitCount = Game.getInt("stats", 4);
            behind(opponent);
            Game.waitUntil("a hit", () -> Game.getInt("stats", 4) > hitCount || Game.getInt("stats", 0) > 0, 5000);
            if (hits == 0) {
                assertEquals(earned + 200, Game.getInt("raceEarnings"));
                assertEquals(15, Game.getInt("nitro"));
            }
            slowMotion |= Game.getInt("slowMotionTimer") > 0;
            Game.waitUntil("opponent back ahead", () -> active(opponent) && Game.intField(opponent, "state") == 0
                    && Game.intField(opponent, "mode") == 0, 10000);
        }
        assertEquals(1, Game.getInt("stats", 0));
        assertEquals(400, Game.getInt("stats", 1));
        assertTrue(slowMotion);
        assertEquals(multiplier + 2, Game.getInt("multiplier"));

        // the meter calls the rival at 190
        Object rival = Game.get("rivalCar");
        assertTrue(!active(rival));
        Game.set("nitro", 185);
        int hitCount = Game.getInt("stats", 4);
        behind(opponent);
        Game.waitUntil("a hit", () -> Game.getInt("stats", 4) > hitCount, 5000);
        Game.waitUntil("the rival", () -> active(rival), 2000);

        // caught crawling off the road with the rival out: busted, and half the earnings go
        Game.waitUntil("the rival out a while", () -> Game.getInt("rivalOutTime") > 1500, 5000);
        Game.setField(car, "lateralPos", 800);
        Game.waitUntil("busted", () -> (Boolean) Game.get("isPaused"), 5000);
        int earnings = Game.getInt("raceEarnings");
        Game.press(Game.FIRE);
        Game.waitUntil("back on", () -> !(Boolean) Game.get("isPaused"), 5000);
        assertEquals(earnings / 2, Game.getInt("raceEarnings"));
        assertEquals(1, Game.getInt("stats", 10));
        assertEquals(-(earnings / 2), Game.getInt("stats", 11));
        assertTrue(!active(rival));
    }
}
