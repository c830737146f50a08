import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules a circuit race (track 0, type 3) rests on. Collisions, placement and spawns are called
 * on the game's own Car and RacingCanvas methods while the race stands in its pause menu; laps and
 * the prize come from driving the race to its end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesIT {
    private static Object player, opponent;
    private static int[][] slots;

    @BeforeClass
    public static void race() throws Exception {
        Game.toMainMenu();
        Game.cheatMoney();
        Game.toCareerRace(0, 3);
        Game.toRaceStart();
        Game.waitFor("lap", 1, 10000);
        Game.press(Game.SOFT_LEFT); // the pause menu: the race stands still
        Game.waitFor("menuScreen", 12, 3000);
        player = Game.get("playerCar");
        opponent = ((Object[]) Game.get("opponents"))[0];
        setActive(((Object[]) Game.get("opponents"))[1], false);
        slots = (int[][]) Game.gameClass("Car").getField("slotStats").get(null);
    }

    private static void set(Object car, String field, long value) throws Exception {
        Game.setField(car, field, value);
    }

    private static void setActive(Object car, boolean value) throws Exception {
        car.getClass().getField("active").set(car, value);
    }

    /** Both cars level and grounded on segment 5, the opponent `ahead` in front, sideways at x and ox. */
    private static void line(int ahead, int x, int ox) throws Exception {
        Object[][] cars = {{player, 0, x}, {opponent, ahead, ox}};
        for (Object[] c : cars) {
            Object car = c[0];
            for (String f : new String[]{"segment", "prevSegment"})
                set(car, f, 5);
            for (String f : new String[]{"progress", "prevProgress"})
                set(car, f, 300 + (Integer) c[1]);
            for (String f : new String[]{"lateralPos", "prevLateralPos"})
                set(car, f, (Integer) c[2]);
            for (String f : new String[]{"state", "flags", "steer", "lastOffset", "gear", "lateralDir"})
                set(car, f, 0);
        }
        setActive(opponent, true);
        set(opponent, "mode", 0);
        int slot = Game.intField(opponent, "slot");
        slots[slot][4] = slots[slot][5];
        set(player, "speed", 5000);
        set(opponent, "speed", 3000);
        Game.set("boostTime", 1000);
    }

    private static int health() throws Exception {
        return slots[Game.intField(opponent, "slot")][4];
    }

    @Test
    public void a_collisionsHitFromBehindAndSideWreckAndCollectOnce() throws Exception {
        // from behind: 8 damage, the opponent shoved on at the player's speed, the player slowed 10%
        line(100, 0, 0);
        int earnings = Game.getInt("raceEarnings"), hits = Game.getInt("stats", 4), nitro = Game.getInt("nitro");
        int full = health();
        assertTrue((Boolean) Game.call(opponent, "handleCollision", player));
        assertEquals(full - 8, health());
        assertEquals(1, Game.intField(opponent, "state"));
        assertEquals(5000, Game.intField(opponent, "speed"));
        assertEquals(2, Game.intField(player, "state"));
        assertEquals(4500, Game.intField(player, "speed"));
        assertEquals(earnings + 200, Game.getInt("raceEarnings"));
        assertEquals(hits + 1, Game.getInt("stats", 4));
        assertEquals(nitro + 15, Game.getInt("nitro"));

        // just after a boost the hit does 25
        line(100, 0, 0);
        set(player, "gear", 1);
        Game.set("boostTime", 0);
        Game.call(opponent, "handleCollision", player);
        assertEquals(full - 25, health());

        // from the side: the car steering into the other pushes it away, doing up to 15 damage
        line(0, 0, 100);
        set(player, "steer", 32768);
        set(player, "lastOffset", 20);
        earnings = Game.getInt("raceEarnings");
        assertTrue((Boolean) Game.call(opponent, "handleCollision", player));
        assertEquals(full - 15, health());
        assertEquals(3, Game.intField(opponent, "state"));
        assertEquals(4, Game.intField(player, "state"));
        assertEquals(0 + 180 + 10, Game.intField(opponent, "lateralPos"));
        assertEquals(earnings + 200, Game.getInt("raceEarnings"));

        // out of health: a wreck, with slow motion, 400, 45 on the meter and two multiplier steps
        line(100, 0, 0);
        slots[Game.intField(opponent, "slot")][4] = 5;
        earnings = Game.getInt("raceEarnings");
        int wrecks = Game.getInt("stats", 0), multiplier = Game.getInt("multiplier");
        nitro = Game.getInt("nitro");
        Game.call(opponent, "handleCollision", player);
        assertEquals(0, health());
        int state = Game.intField(opponent, "state");
        assertTrue(state == 7 || state == 8);
        assertEquals(1800, Game.getInt("slowMotionTimer"));
        assertEquals(earnings + 400, Game.getInt("raceEarnings"));
        assertEquals(wrecks + 1, Game.getInt("stats", 0));
        assertEquals(nitro + 45, Game.getInt("nitro"));
        assertEquals(multiplier >= 8 ? 8 : multiplier + 2, Game.getInt("multiplier"));
        Game.set("slowMotionTimer", 0);

        // a cash pickup pays once
        line(2000, 0, 0);
        Object pickup = ((Object[]) Game.get("roadObjects"))[0];
        setActive(pickup, true);
        for (String f : new String[]{"segment", "prevSegment"})
            set(pickup, f, 5);
        for (String f : new String[]{"progress", "prevProgress"})
            set(pickup, f, 300);
        for (String f : new String[]{"lateralPos", "prevLateralPos", "flags", "ticks"})
            set(pickup, f, 0);
        set(pickup, "verticalVel", 1);
        set(pickup, "steerRate", 33);
        earnings = Game.getInt("raceEarnings");
        int pickups = Game.getInt("stats", 6);
        assertTrue((Boolean) Game.call(pickup, "handleCollision", player));
        assertFalse((Boolean) Game.call(pickup, "handleCollision", player));
        assertEquals(earnings + 1000, Game.getInt("raceEarnings"));
        assertEquals(pickups + 1, Game.getInt("stats", 6));
        assertEquals((short) 0xf000, ((short[]) Game.get("segmentFlags"))[33]);
        setActive(pickup, false);
    }

    @Test
    public void b_placementCountsTheRacersAheadOfThePlayer() throws Exception {
        Class<?> canvas = Game.gameClass("RacingCanvas");
        int racers = Game.getInt("racerCount");
        set(opponent, "slot", racers - 2);
        line(2000, 0, 400); // the last-but-one racer 2000 ahead
        Game.call(canvas, "updateWorld", 0);
        assertEquals(racers - 1, Game.getInt("placement")); // behind it: last
        line(-2000, 0, 400);
        Game.call(canvas, "updateWorld", 0);
        assertEquals(racers - 2, Game.getInt("placement")); // past it: its place
        slots[0][6] = -2; // a racer ahead has finished: the ranks close up
        Game.call(canvas, "updateWorld", 0);
        assertEquals(racers - 3, Game.getInt("placement"));
        slots[0][6] = 0;
    }

    @Test
    public void b_spawnsTakeTheLineOfTheFreeLaneNearestTheLeft() throws Exception {
        int left = Game.getInt("firstLaneOffset");
        line(2000, 0, 0);
        Object traffic = ((Object[]) Game.get("trafficCars"))[0];
        set(traffic, "segment", 2); // behind every car: it blocks no lane
        // the rival, called in behind the player, takes the left lane's line
        Object rival = Game.get("rivalCar");
        Game.call(Game.gameClass("Car"), "callPolice");
        assertEquals(left, Game.intField(rival, "lateralPos"));
        setActive(rival, false);
        // a new chaser for the racer just ahead of the player does too
        Object chaser = ((Object[]) Game.get("opponents"))[1];
        set(opponent, "slot", 0);
        set(chaser, "slot", 3);
        Game.set("placement", (byte) 2);
        Game.call(opponent, "assignChaser");
        assertEquals(1, Game.intField(chaser, "slot"));
        assertEquals(left, Game.intField(chaser, "lateralPos"));
        setActive(chaser, false);
    }

    @Test
    public void c_threeLapsEndTheCircuitAndThePlacePaysItsPrize() throws Exception {
        line(-3000, 0, 400);
        Game.toMenuItem(1); // resume
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 14, 3000);
        int count = Game.getInt("segmentCount");
        for (int lap = 2; lap <= 4; lap++) {
            // round the track in hops (less than half a lap, as driving would), over the line
            for (int segment = 40; segment < count + 40; segment += 40) {
                Game.setField(player, "segment", Math.min(segment, count + 5) % count);
                Thread.sleep(250);
            }
            Game.waitFor("lap", lap, 3000);
        }
        Game.waitUntil("banked and torn down", () -> !(Boolean) Game.get("raceLoaded"), 15000);
        int place = Game.getInt("placement");
        assertEquals(place, Game.getInt("stats", 12));
        assertEquals(place <= 2 ? new int[]{5000, 3000, 1000}[place] : 0, Game.getInt("stats", 9));
    }
}
