import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * J15 on track 0, which holds every kind of segment: a roadside sign (14), the right wall (20..27),
 * the crest and drop (35/36), pickups (flags at 30 and 33), barriers with posts (42..51), the
 * bridge (54), the 0x7000 segment (66) and the tunnel (72..83).
 */
public class TrackIT {
    private static Object car;

    /** Puts the player at the start of a segment, at a sideways position, and waits for it to drive on. */
    private static void place(int segment, int lateralPos) throws Exception {
        place(segment, 0, lateralPos);
    }

    private static void place(int segment, int progress, int lateralPos) throws Exception {
        Game.waitUntil("the car driving", () -> Game.intField(car, "state") == 0, 5000);
        for (String f : new String[]{"segment", "prevSegment"})
            Game.setField(car, f, segment);
        for (String f : new String[]{"progress", "prevProgress"})
            Game.setField(car, f, progress);
        for (String f : new String[]{"lateralPos", "prevLateralPos"})
            Game.setField(car, f, lateralPos);
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        Game.waitUntil(what, condition, 8000);
    }

    private static Callable<Boolean> message(int id) {
        return () -> Game.getInt("messageId") == id + 149;
    }

    private static Callable<Boolean> state(int... states) {
        return () -> {
            int s = Game.intField(car, "state");
            for (int t : states)
                if (s == t)
                    return true;
            return false;
        };
    }

    @Test
    public void pickupsObjectsSceneryWallsBridgeTunnelJumpAndAward() throws Exception {
        Game.toMainMenu();
        Game.cheatMoney();
        Game.toCareerRace(0, 1); // sprint: one lap, so cash pickups always come
        Game.toRaceStart();
        car = Game.get("playerCar");

        place(13, 650); // the sign stands at 650: straight into it crashes, scored as id 7
        waitFor("the sign hit", message(7));
        waitFor("the crash", state(9));

        place(21, 480); // the right wall puts the car back at its edge
        waitFor("the wall hit", state(6));
        assertTrue(Game.intField(car, "lateralPos") <= 500);

        Game.press(Game.UP); // spend one multiplier, so the pickup has room to give it back
        assertEquals(7, Game.getInt("multiplier"));
        place(33, 0); // passing the flags at 30 and 33 puts pickups 20 segments on
        Game.waitUntil("a jump from the crest", () -> (Game.intField(car, "flags") & 2) != 0, 15000);
        waitFor("the jump scored", message(3));
        Object[] objects = (Object[]) Game.get("roadObjects");
        for (int kind = 0; kind < 2; kind++) {
            Object pickup = null;
            for (Object o : objects)
                if ((Boolean) Game.field(o, "active") && Game.intField(o, "verticalVel") == kind)
                    pickup = o;
            assertTrue("pickup " + kind + " on the road", pickup != null);
            Object p = pickup;
            // just behind it, in its line
            int segment = Game.intField(p, "segment") - 1;
            place(segment < 0 ? segment + Game.getInt("segmentCount") : segment, 500, Game.intField(p, "lateralPos"));
            waitFor("pickup " + kind, () -> Game.intField(p, "flags") == 1);
            if (kind == 0) {
                assertEquals(8, Game.getInt("multiplier"));
            } else {
                assertEquals(1, Game.getInt("stats", 6));
                assertEquals(1000, Game.getInt("stats", 7)); // paid into the race earnings
            }
        }

        place(44, 470); // touching the barrier from the road: the car bounces back
        waitFor("the barrier hit", state(6));
        assertTrue(Game.intField(car, "lateralPos") < 560);

        place(53, 700); // off the road into the bridge: a crash
        waitFor("the bridge ahead", () -> contains((int[]) Game.get("tunnelTypes"), 1));
        waitFor("the bridge crash", state(9));

        place(55, 0); // the 0x7000 segment 66, once it is 10 segments ahead
        waitFor("the award", message(4));

        place(73, -700); // off the road in the tunnel: put back at the edge
        waitFor("the tunnel around", () -> contains((int[]) Game.get("tunnelTypes"), 2));
        waitFor("the tunnel wall", state(5));
        assertTrue(Game.intField(car, "lateralPos") >= -500);
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values)
            if (v == value)
                return true;
        return false;
    }
}
