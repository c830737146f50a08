/** Key sequences shared by the career and garage tests. */
final class Career {
    private Career() {
    }

    /** Up, 7, right, down in the main menu: cheats on, and the cursor is back where it was. */
    static void enableCheats() throws Exception {
        Game.press(Game.UP);
        Game.press(Game.KEY_7);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        if (!(Boolean) Game.get("cheatsEnabled"))
            throw new AssertionError("cheats stayed off");
    }

    /** From the race loading: past the objective text, then key 9 (cheats on) wins; ends on the results. */
    static void winRace() throws Exception {
        Game.waitFor("gameState", 15, 30000);
        // The objective text takes a key only once it is shown.
        long end = System.currentTimeMillis() + 10000;
        while (Game.getInt("gameState") != 14) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the countdown did not start the race");
            Game.press('0');
        }
        Game.press(Game.KEY_9);
        Game.waitFor("menuScreen", 13, 30000);
    }
}
